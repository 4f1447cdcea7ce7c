/*
 * Plays level 0 of the running game through Driver and reads the board, private fields included,
 * to check spins, picks, scoring, markers, flags, the end panel and saving. Every test first calls
 * startLevelZero, which sets the static game and board and returns to the level select from
 * wherever the previous test left off. The tests pick with pickFirstOffered or Driver.pick, and
 * choose settles the end panel before it moves to a choice.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Level 0 played from the first spin to the end-of-level panel and its choices. */
public class LevelPlayTest {

    static Game game;
    static GameScreen b;

    /**
     * Reads a GameScreen field of the current board b by name, so b must already be set; any
     * reflection failure is rethrown unchecked.
     */
    static Object field(String name) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(b);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts level 0 from the level select and waits for the first spin. */
    static void startLevelZero() {
        game = Driver.start();
        b = Driver.board();
        if (game.currentScreen() != Game.LEVEL_SELECT) {
            if (b.endPanelShown) {
                choose(0);
            } else if (game.rightSoftKey == game.backLabel()) {
                Driver.key(-7);
            } else {
                // Otherwise the left soft key (-6) opens the menu, and DOWN then FIRE leave it for
                // the level select.
                Driver.key(-6);
                Driver.action(Canvas.DOWN);
                Driver.fire();
            }
        }
        Driver.waitFor(() -> game.currentScreen() == Game.LEVEL_SELECT);
        Driver.startLevel(0);
        Driver.reach(0);
    }

    /** Picks the first cell the board offers. */
    static void pickFirstOffered() {
        int cell = 0;
        // A value of -1 marks a cell that no slot matches. The scan has no bound, so at least one
        // cell must be offered.
        while (b.cellMatches[cell] == -1) {
            cell++;
        }
        Driver.pick(cell);
    }

    /** Picks the first cell the board offers, closing boxes, until the end-of-level panel shows. */
    static void playToPanel() {
        // Unlike Driver.waitFor, this loop has no timeout, so the level must reach its panel.
        while (!b.endPanelShown) {
            if (b.hasSelection() || b.textBoxShown || b.waitingForKey) {
                Driver.fire();
            } else if (b.state == 1 && b.events.isEmpty()) {
                pickFirstOffered();
            } else {
                Driver.frames(1);
            }
        }
    }

    /** Confirms the panel (through screen 4 the first time) with the given choice. */
    static void choose(int choice) {
        Driver.waitFor(() -> b.endPanelShown);
        // Keeps pressing FIRE until the panel has settled on the board, with its scores opened, no
        // other screen such as the online one in front, and no text box. Before each FIRE it waits
        // for the game to stop being busy and then 25 more frames.
        while (b.endPanelShown && (!b.scoresOpened || game.currentScreen() != Game.BOARD || b.textBoxShown)) {
            Driver.waitFor(() -> !game.busy);
            Driver.frames(25);
            Driver.fire();
        }
        while (b.endPanelChoice != choice) {
            Driver.action(Canvas.RIGHT);
        }
        Driver.fire();
    }

    /** Wild spin (#1138: five 101 slots), waiting for the picks. */
    static void wildSpin() {
        Driver.code("#1138");
        Driver.reach(1);
    }

    @Test
    public void twentySpinsEndOnThePanelWithTheScoreEqualToWhatWasPaid() {
        startLevelZero();
        Driver.code("#4260"); // a token, so every spin price is asked in the dialog
        // A one-element array lets the lambdas change the total, and it is also the lock shared
        // with the popup thread.
        long[] paid = { 0 };
        // An identity set counts each popup object once, however often the scan meets it.
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        boolean[] playing = { true };
        // Every frame, scans the board's popup animations and adds the number before the first
        // space of each new popup's text, so a text starting "250 " adds 250.
        Thread popups = new Thread(() -> {
            while (playing[0]) {
                for (Object o : ((Vector<?>) field("animations")).toArray()) {
                    synchronized (paid) {
                        if (seen.add(o)) {
                            paid[0] += Integer.parseInt(new String((char[]) ((GameScreen) o).getObject(1)).split(" ")[0]);
                        }
                    }
                }
                Driver.frames(1);
            }
        });
        popups.start();
        int spins = 0;
        while (!b.endPanelShown) {
            ScriptEvent shown = null;
            // A type-13 event while the board has a selection is an open dialog; its code tells
            // which one.
            for (Object o : b.events.toArray()) {
                if (((ScriptEvent) o).getType() == 13 && b.hasSelection()) {
                    shown = (ScriptEvent) o;
                    break;
                }
            }
            if (shown != null) {
                synchronized (paid) {
                    if (shown.getCode() == 232) { // a 103 loss
                        paid[0] -= shown.getDestination();
                    } else if (shown.getCode() == 236) { // a 103 doubling
                        paid[0] *= 2;
                    } else if (shown.getCode() == 178) { // the spin price: pay it
                        int[] options = (int[]) shown.getObject(1);
                        int pay = 0;
                        // Options come in pairs, and pay is the index of the first pair whose
                        // second value is 30. For example, {a, 10, b, 30} gives 1, which RIGHT
                        // then selects.
                        while (options[2 * pay + 1] != 30) {
                            pay++;
                        }
                        while ((Integer) field("selectedOption") != pay) {
                            Driver.action(Canvas.RIGHT);
                        }
                        paid[0] -= shown.getDestination();
                    }
                }
                // A final copy for the wait below, which holds until the dialog has left the
                // events so it is not handled twice.
                ScriptEvent closed = shown;
                Driver.fire();
                Driver.waitFor(() -> !b.events.contains(closed));
            } else if (b.textBoxShown || b.waitingForKey) {
                Driver.fire();
            } else if (b.state == 0 && b.events.isEmpty()) {
                assertTrue("no spin after the twentieth", spins < 20);
                spins++;
                Driver.fire();
                // Waits for the spin to start, so the next pass does not press FIRE again in state
                // 0.
                Driver.waitFor(() -> b.state != 0);
            } else if (b.state == 1 && b.events.isEmpty()) {
                pickFirstOffered();
            } else {
                Driver.frames(1);
            }
        }
        Driver.frames(15);
        playing[0] = false;
        assertEquals(20, spins);
        assertEquals(20, b.baseIndex);
        synchronized (paid) {
            assertEquals(paid[0], b.getScore(0));
        }
        assertTrue(game.getBestScore(0) >= b.getScore(0));
        choose(0);
    }

    @Test
    public void wildColumnsFillTheCardAndTheLastPickPaysItsLinesDoubling() {
        startLevelZero();
        wildSpin();
        for (int cell = 0; cell < 25; cell++) {
            assertEquals("101 matches any cell of its column", cell % 5, b.cellMatches[cell]);
        }
        // rows 0, 1, 3, 4, then row 2 ending on cell 12, which closes row 2, column 2 and both diagonals
        int[] order = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 10, 11, 13, 14, 12 };
        for (int i = 0; i < 25; i++) {
            // Each spin gives one slot per column, so a new wild spin starts every fifth pick.
            if (i > 0 && i % 5 == 0) {
                wildSpin();
            }
            int cell = order[i];
            Driver.pick(cell);
            // Cell 12 completes the card, so no pick state is waited for after it.
            if (cell == 12) {
                break;
            }
            // After the fifth pick of a spin the board is back in state 0; before that it stays in
            // state 1.
            Driver.reach(i % 5 == 4 ? 0 : 1);
            assertTrue("daubed", b.isCellFree(cell));
        }
        List<Integer> lines = new ArrayList<>();
        int[] card = { 0 };
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // Collects the points of each type-5 event once, in order, and keeps the latest type-21
        // points, firing through boxes until the panel shows.
        Driver.waitFor(() -> {
            for (Object o : b.events.toArray()) {
                ScriptEvent e = (ScriptEvent) o;
                if (seen.add(e) && e.getType() == 5) {
                    lines.add(e.getPoints());
                } else if (e.getType() == 21) {
                    card[0] = e.getPoints();
                }
            }
            if (b.hasSelection() || b.textBoxShown || b.waitingForKey) {
                Driver.fire();
            }
            return b.endPanelShown;
        });
        // The four lines closed by cell 12 score double the one before: 1000, 2000, 4000, 8000.
        assertEquals(java.util.Arrays.asList(1000, 2000, 4000, 8000), lines);
        // The card is worth 10000 plus 2500 for each of the 20 - 4 = 16 spins after the four used,
        // 50000 in all.
        assertEquals(10000 + 2500 * (20 - 4), card[0]);
        assertEquals(4, b.baseIndex);
        assertTrue(b.cardDone());
        assertTrue(game.isPerfect(0));
        choose(0);
    }

    @Test
    public void aPickAnySlotDaubsAnyCellAndIsUsedUp() {
        startLevelZero();
        Driver.code("#1428"); // the middle slot is a 102
        Driver.reach(1);
        assertEquals(102, b.slotValues[2]);
        int cell = 0;
        // Steps down column 0 to a cell whose number slot 0 does not show, so only the 102 slot
        // can take it; the loop assumes such a cell exists.
        while (b.cellNumbers[cell] == b.slotValues[0]) {
            cell += 5;
        }
        for (int c = 0; c < 25; c++) {
            assertEquals(2, b.cellMatches[c]);
        }
        Driver.pick(cell);
        int picked = cell;
        Driver.waitFor(() -> b.slotUsed[2]);
        assertTrue(b.isCellFree(picked));
        assertFalse(b.slotUsed[0]);
        Driver.waitFor(() -> (Integer) field("activeCount") == 0); // the daub's sparks all land
    }

    @Test
    public void aMarkerAddsFiveThousandToItsDaubAndGoesAway() {
        startLevelZero();
        wildSpin();
        // The first marker's cell is picked; after the wild spin its column's slot matches it.
        byte[] markers = (byte[]) field("markerCells");
        int cell = markers[0];
        int v = b.multiplierOf(0);
        Driver.pick(cell);
        int bonus = cell == 12 ? 2000 : 0; // the hidden bonus cell, spin 0
        Driver.waitFor(() -> b.slotUsed[cell % 5]);
        // The base 200, plus 5000 for the marker and any bonus, is multiplied by the multiplier,
        // and the combo value is added. With multiplier 2 and no bonus that is 10400 plus the
        // combo value.
        int expected = (200 + 5000 + bonus) * v + GameScreen.comboValues[b.comboLevel];
        boolean shown = false;
        // Each popup's object 2 holds its cell first, and object 1 holds its text.
        for (Object o : ((Vector<?>) field("animations")).toArray()) {
            GameScreen popup = (GameScreen) o;
            shown |= ((int[]) popup.getObject(2))[0] == cell
                    && new String((char[]) popup.getObject(1)).equals(String.valueOf(expected));
        }
        assertTrue("daub of " + expected + " shown", shown);
        Driver.reach(1);
        for (int i = 0; i < 5; i++) {
            assertNotEquals(cell, markers[i]);
        }
    }

    @Test
    public void panelChoiceOneReplaysTheLevelAndChoiceZeroSavesAndLeaves() throws Exception {
        startLevelZero();
        Driver.code("#1224"); // to the last spin
        Driver.reach(0);
        assertEquals(19, b.baseIndex);
        Driver.fire();
        playToPanel();
        // Choice 1 replays the level: spin 0, score 0 and no daubed cell.
        choose(1);
        Driver.reach(0);
        assertFalse(b.endPanelShown);
        assertEquals(Game.BOARD, game.currentScreen());
        assertEquals(0, b.baseIndex);
        assertEquals(0, b.getScore(0));
        for (int cell = 0; cell < 25; cell++) {
            assertFalse(b.isCellFree(cell));
        }
        Driver.code("#1224");
        Driver.reach(0);
        Driver.fire();
        playToPanel();
        assertFalse("no next level in the restricted game", b.nextLevelOffered);
        choose(0);
        Driver.waitFor(() -> game.currentScreen() == Game.LEVEL_SELECT);
        assertFalse(b.endPanelShown);
        // The save record's first two ints are level 0's best score and best time.
        RecordStore store = RecordStore.openRecordStore("save", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(game.getBestScore(0), saved.readInt());
        assertTrue(saved.readInt() > 0); // best time
    }

    @Test
    public void eachShownFlagIsDrawnWithTheImageOfItsOwnState() {
        startLevelZero();
        int first = 0;
        while (!b.isFlagSet(first)) {
            first++;
        }
        int later = first + 1;
        while (!b.isFlagSet(later)) {
            later++;
        }
        int[] intervals = (int[]) field("flagBlinkInterval");
        intervals[first] = intervals[later] = Integer.MAX_VALUE; // both hold still
        Driver.frames(2);
        boolean[] enabled = (boolean[]) field("flagLit");
        enabled[first] = true;
        enabled[later] = false;
        Driver.Recorder g = Driver.paint();
        int[] ys = (int[]) field("cellYs");
        // Anchor 3 is HCENTER | VCENTER. A lit flag must draw image 8 and an unlit one image 7,
        // each alone at its cell's point.
        assertEquals(Collections.singletonList(game.getImage(8)), g.at(b.cellXs[first], ys[first], 3));
        assertEquals(Collections.singletonList(game.getImage(7)), g.at(b.cellXs[later], ys[later], 3));
    }

    @Test
    public void endPanelListsItsEntriesUnderTheIntroWithEachIconAtTheEndOfItsBar() {
        startLevelZero();
        Driver.finishLevel();
        Driver.Recorder g = Driver.paint();
        List<int[]> bars = new ArrayList<>();
        for (int[] f : g.fills) {
            if (f[4] == 7356948) {
                bars.add(f);
            }
        }
        assertEquals(5, bars.size());
        int iconsY = 0;
        List<Object[]> icons = new ArrayList<>();
        List<Image> entryImages = new ArrayList<>(Arrays.asList(b.resultIcons));
        entryImages.addAll(Arrays.asList(b.previousIcons));
        for (Object[] d : g.images) {
            // Anchor 20 is TOP | LEFT and marks the row of result icons; anchor 6, LEFT | VCENTER,
            // marks each entry's icon.
            if (d[0] == b.resultIcons[0] && (Integer) d[3] == 20) {
                iconsY = (Integer) d[2];
            } else if (entryImages.contains(d[0]) && (Integer) d[3] == 6) {
                icons.add(d);
            }
        }
        // the intro below the row of icons wraps to one line at least: the list starts under it
        int introY = iconsY + b.resultIcons[0].getWidth() + b.borderWidth;
        assertEquals(introY + game.font.lineHeight() + 3, bars.get(0)[1]);
        assertEquals(5, icons.size());
        for (int entry = 0; entry < 5; entry++) {
            int[] bar = bars.get(entry);
            // Each icon's right edge meets the right end of its bar.
            assertEquals(bar[0] + bar[2], (Integer) icons.get(entry)[1] + b.resultIcons[entry].getWidth());
        }
        choose(0);
    }
}

package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Tutorial popups, level 0's forced spins, achievements and option popups; the tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {

    /** Popups ("k" kind ":" text) and achievements ("a" number) shown since the last clear. */
    static final List<String> seen = new ArrayList<>();

    /** The popup or achievement the board shows, or null. */
    static String shown() {
        GameScreen b = Driver.board();
        for (Object o : b.events.toArray()) {
            ScriptEvent e = (ScriptEvent) o;
            // A type 13 event counts only while a selection is shown, and a type 20 event only
            // while the board waits for a key.
            if (b.hasSelection() && e.getType() == 13 || b.waitingForKey && e.getType() == 20) {
                return e.getType() == 13 ? "k" + e.getCount() + ":" + e.getCode() : "a" + e.getCount();
            }
        }
        return null;
    }

    /** Records what the board shows and closes it with FIRE. */
    static boolean show() {
        GameScreen b = Driver.board();
        String s = shown();
        if (s != null) {
            seen.add(s);
        }
        if (b.hasSelection() || b.textBoxShown) {
            Driver.fire();
        }
        // Always true, so waitFor conditions can start with it and record and close a popup on
        // every poll.
        return true;
    }

    /** Closes everything shown until the board waits for a spin or a pick. */
    static void settle() {
        GameScreen b = Driver.board();
        Driver.waitFor(() -> show() && b.events.isEmpty() && !b.hasSelection() && !b.textBoxShown
                && (b.state == 0 || b.state == 1));
    }

    /** Spins with FIRE, or with the code typed, and returns the slots once they are set. */
    static int[] spin(String code) {
        GameScreen b = Driver.board();
        settle();
        // The spin is over once picks are awaited (state 1) or the turn ended without any and
        // baseIndex moved on.
        int spin = b.baseIndex;
        if (code == null) {
            Driver.fire();
        } else {
            Driver.code(code);
        }
        Driver.waitFor(() -> show() && (b.state == 1 || b.baseIndex > spin));
        // Cloned so later board changes do not alter the returned slots.
        return b.slotValues.clone();
    }

    /** Picks cells until the turn ends. */
    static void turn() {
        GameScreen b = Driver.board();
        for (settle(); b.state == 1; settle()) {
            int cell = 0;
            // Cells go row by row, five to a row; this takes the first one whose cellMatch is not
            // -1.
            while (b.cellMatch(cell / 5, cell % 5) == -1) {
                cell++;
            }
            Driver.pick(cell);
        }
    }

    @Test
    public void a_levelZeroForcesItsFirstSpinsAndTeachesLongThenShort() {
        Game game = Driver.start();
        Driver.startLevel(0);
        GameScreen b = Driver.board();
        settle();
        assertEquals(Arrays.asList("k2:288", "k7:241"), seen);
        // Cells 10 to 14 are the middle row, and level 0's first spin must set exactly these as
        // the slots.
        int[] middle = Arrays.copyOfRange(b.cellNumbers, 10, 15);
        assertArrayEquals(middle, spin(null));
        turn();
        // spins 1-5: column, forced outcome, the flag of its tutorial and the tutorial's text
        int[] cols = { 2, 0, 3, 1, 4 }, forced = { 100, 101, 102, 104, 107 };
        int[] flags = { 16, 4, 32, 1024, 256 }, texts = { 292, 290, 294, 297, 295 };
        List<String> round = new ArrayList<>(seen);
        for (int s = 0; s < 5; s++) {
            // Read before the spin, because a forced outcome applies only while its tutorial flag
            // is unset (see test b).
            boolean taught = game.isTutorialShown(flags[s]);
            seen.clear();
            int[] costs = spin(null);
            turn();
            round.addAll(seen);
            assertTrue(game.isTutorialShown(flags[s]));
            if (!taught) {
                assertEquals(forced[s], costs[cols[s]]);
                assertTrue(seen.toString(), seen.contains("k4:" + texts[s]));
            }
        }
        // one-shot: the pick pointer and the first-pick message, though many cells were picked
        assertEquals(1, Collections.frequency(round, "k3:289"));
        assertEquals(1, Collections.frequency(round, "k1:213"));
        // level 0 again: the short form of the round-start message
        Driver.key(-7);
        Driver.fire();
        seen.clear();
        settle();
        assertEquals(Arrays.asList("k1:212", "k7:241"), seen);
    }

    @Test
    public void b_forcedOutcomeStopsOnceItsTutorialFlagIsSet() {
        GameScreen b = Driver.board();
        settle();
        // The tests run in name order, so this continues on the level 0 that test a restarted.
        assertEquals(0, b.baseIndex);
        int[] middle = Arrays.copyOfRange(b.cellNumbers, 10, 15);
        assertFalse(Arrays.equals(middle, spin(null)));
        turn();
    }

    @Test
    public void c_achievementIsAwardedOnceShownWithItsIconAndKeptOverARestart() {
        Game game = Driver.start();
        GameScreen b = Driver.board();
        seen.clear();
        settle();
        Driver.code("#1138");
        // Any selection shown meanwhile is recorded and closed. The achievement box is up once a
        // key is awaited and the left soft key shows the select label.
        Driver.waitFor(() -> (!b.hasSelection() || show()) && b.waitingForKey
                && game.leftSoftKey == game.selectLabel());
        assertEquals("a3", shown());
        assertTrue(b.textBoxShown);
        assertSame(game.getImage(19), b.textBoxIcon);
        Driver.key(-6);
        assertFalse(b.textBoxShown || b.waitingForKey);
        turn();
        // restart: the level select's back key saves and ends the MIDlet, a new Game loads the record
        Driver.key(-7);
        // The first back leaves the board and the second leaves the level select, which clears
        // Game.instance.
        Driver.key(-7);
        assertNull(Game.instance);
        new Game();
        Driver.start();
        Driver.startLevel(0);
        seen.clear();
        settle();
        assertEquals(Arrays.asList("k1:212", "k7:241"), seen);
        spin("#1138");
        turn();
        // The achievement was saved before the restart, so it is not awarded again.
        assertFalse(seen.toString(), seen.contains("a3"));
    }

    @Test
    public void d_optionPopupSelectionWrapsAndFireQueuesTheChosenEvent() {
        GameScreen b = Driver.board();
        settle();
        // Two "#4260" give two tokens, and "#1224" ends spin 18 with the option popup 178.
        Driver.code("#4260#4260#1224");
        Driver.waitFor(() -> b.hasSelection());
        assertEquals("k5:178", shown());
        assertEquals(2, b.tokens[0]);
        Driver.action(Canvas.UP);
        // UP then DOWN lands back on the first option, so FIRE spends one token (2 to 1) and spin
        // 19 follows.
        Driver.action(Canvas.DOWN);
        Driver.fire();
        Driver.waitFor(() -> b.tokens[0] == 1);
        settle();
        assertEquals(19, b.baseIndex);
    }

    @Test
    public void e_forcedMiddleRowSlotOfAClearedCellTakesAPlainNumber() throws Exception {
        Game game = Driver.start();
        GameScreen b = Driver.board();
        Driver.key(-7);
        Driver.fire();
        settle();
        Field bits = Game.class.getDeclaredField("tutorialShownBits");
        bits.setAccessible(true);
        // Clearing bit 2 makes the middle-row spin forced again.
        bits.setInt(game, bits.getInt(game) & ~2); // the middle-row spin not taught yet
        int[] middle = Arrays.copyOfRange(b.cellNumbers, 10, 15);
        // Cell 12 is column 2 of the middle row. Once it is cleared, its forced slot must be a
        // plain number.
        b.cellNumbers[12] = -1;
        int[] costs = spin(null);
        assertTrue("a plain number of column 2: " + costs[2], costs[2] >= 31 && costs[2] <= 45);
        // Every other column still copies the middle row.
        costs[2] = middle[2];
        assertArrayEquals(middle, costs);
    }
}

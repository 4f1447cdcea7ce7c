package unnamed;

import static org.junit.Assert.*;

import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Versus levels (level 3: dual, duel cells 9 and 16): the player (side 0) against the opponent (side 1). */
public class VersusTest {

    static Game g;
    static GameScreen b;

    /** Licensed, levels 0 to 2 are passed with the card-filling code and "next level" leads to level 3. */
    @BeforeClass
    public static void reachLevel3() {
        // Levels above 0 are reached only through the "next level" choice, which this setup relies
        // on.
        Game.licensed = true;
        g = Driver.start();
        b = Driver.board();
        Driver.startLevel(0);
        while (g.currentLevel < 3) {
            int level = g.currentLevel;
            Driver.reach(0);
            Driver.code("#2273");
            Driver.waitFor(() -> {
                // FIRE only when the game is not busy, so a press is not lost during loading.
                if (!g.busy) {
                    Driver.fire();
                }
                return g.currentLevel != level;
            });
        }
        assertTrue(g.isDual(3));
    }

    @Test
    public void playsAVersusLevelToItsEndWithBothSidesScoring() {
        startVersus();
        assertEquals(2, b.scores.length);
        assertEquals(2, b.tokens.length);
        play(() -> myTurn() && b.scores[0] > 0 && b.scores[1] > 0);
        int opponent = b.scores[1];
        Driver.code("#1224"); // spin 18 ends: the opponent has no token and pays 40 %
        Driver.waitFor(() -> g.player == 1);
        assertEquals(19, b.baseIndex);
        assertEquals(0, b.tokens[1]);
        // The penalty rounds down. For example, 255 gold pays 4 * 255 / 10 = 102 and keeps 153.
        assertEquals(opponent - 4 * opponent / 10, b.scores[1]);
        play(() -> b.baseIndex == 20 && shownText() >= 0);
        int mine = b.scores[0];
        int other = b.scores[1];
        // Text 311 is shown for a player win, 310 for a loss and 192 for a tie.
        assertEquals(mine == other ? 192 : mine > other ? 311 : 310, shownText());
        play(() -> b.endPanelShown);
        assertEquals(mine > other, b.nextLevelOffered); // "next level" only for a won versus level
    }

    @Test
    public void turnsAlternateUnlessATokenBuysAnotherTurn() {
        startVersus();
        Driver.code("#4260");
        play(() -> shownText() == 187);
        assertEquals(1, b.baseIndex);
        Driver.fire(); // option 188: the token is spent, the player spins again
        Driver.waitFor(() -> b.state == 0);
        assertEquals(0, g.player);
        assertEquals(0, b.tokens[0]);
        play(() -> g.player == 1);
        assertEquals(2, b.baseIndex);
        play(VersusTest::myTurn);
        assertEquals(3, b.baseIndex);
    }

    @Test
    public void theOpponentSpinsAndPicksByItself() {
        startVersus();
        int picks = 0;
        while (picks == 0) {
            // This waits until the opponent's turn is idle with only its own event queued, so the
            // FIRE below can be shown to change nothing.
            play(() -> g.player == 1 && b.state == 0 && !popup() && b.events.size() == 1);
            int[] before = b.cellNumbers.clone();
            Driver.fire(); // does nothing on the opponent's turn
            assertEquals(0, b.state);
            assertEquals(32, ((ScriptEvent) b.events.firstElement()).getType());
            assertEquals(1, b.events.size());
            play(VersusTest::myTurn);
            for (int cell = 0; cell < 25; cell++) {
                // Values of 100 and above (such as 114 and 115 after a duel) are not numbers a
                // pick replaces. Any other changed cell was picked by the opponent. The loop
                // repeats until a turn has at least one pick.
                if (before[cell] < 100 && before[cell] != b.cellNumbers[cell]) {
                    picks++;
                }
            }
        }
    }

    @Test
    public void aTokenIsSpentInsteadOfThePenalty() {
        startVersus();
        Driver.code("#4260");
        Driver.code("#4260");
        play(() -> shownText() == 187);
        Driver.action(Canvas.RIGHT);
        Driver.fire(); // option 189: the turn passes, the tokens are kept
        Driver.waitFor(() -> shownText() == 299);
        assertEquals(1, g.player);
        assertEquals(2, b.tokens[0]);
        Driver.code("#1224"); // the opponent's turn becomes spin 18; its end asks the player
        play(() -> shownText() == 178);
        assertEquals(19, b.baseIndex);
        int gold = b.scores[0];
        Driver.fire(); // option 177: a token instead of the penalty
        Driver.waitFor(() -> b.tokens[0] == 1);
        assertEquals(gold, b.scores[0]);
    }

    @Test
    public void aWonDuelDoublesTheGoldAndALostOneHalvesIt() {
        startVersus();
        Driver.code("#1138"); // every slot is a joker: any cell can be picked
        Driver.reach(1);
        Driver.pick(0);
        assertEquals(185, duel(9, 1182));
        assertEquals(114, b.cellNumbers[9]);
        assertEquals(186, duel(16, 933));
        assertEquals(115, b.cellNumbers[16]);
    }

    /** Picks a duel cell, stakes the player's gold (option 181) on a gamble seeded so; returns the text shown. */
    private static int duel(int cell, long seed) {
        Driver.reach(1);
        Driver.pick(cell);
        Driver.waitFor(() -> shownText() == 180);
        assertEquals(cell, b.cellStack[0]);
        // direction2 stays 1 while the gamble is pending and returns to 0 once it is settled.
        assertEquals(1, b.direction2);
        int gold = b.scores[0];
        g.random = new Random(seed); // seed 1182 draws ten even numbers (won), 933 ten odd ones (lost)
        Driver.fire();
        Driver.waitFor(() -> b.direction2 == 0 && shownText() != 180);
        assertEquals(-1, b.cellStack[0]);
        // A lost duel keeps the rounded-up half. For example, 75 gold leaves 38.
        assertEquals(seed == 1182 ? 2 * gold : gold - gold / 2, b.scores[0]);
        Driver.waitFor(() -> shownText() > 180);
        return shownText();
    }

    /** Leaves the end panel by its first choice, or the board by the menu, and starts level 3. */
    private static void startVersus() {
        Driver.waitFor(() -> {
            if (g.screenId == Game.ONLINE) {
                if (!g.busy) {
                    Driver.fire();
                }
            } else if (g.screenId == Game.BOARD && b.endPanelShown) {
                // LEFT moves the end panel toward its first choice, and FIRE takes that choice
                // once it is selected.
                Driver.action(b.endPanelChoice != 0 ? Canvas.LEFT : Canvas.FIRE);
            } else if (g.screenId == Game.MENU) {
                Driver.action(Canvas.DOWN);
                Driver.fire();
            } else if (g.screenId == Game.BOARD && g.leftSoftKey == g.menuLabel()) {
                Driver.key(-6);
            } else if (g.screenId == Game.BOARD && g.rightSoftKey == g.backLabel()) {
                Driver.key(-7);
            }
            return g.screenId == Game.LEVEL_SELECT;
        });
        Driver.startLevel(3);
        Driver.reach(0);
        assertEquals(3, g.currentLevel);
    }

    /**
     * Runs the level until done holds: FIRE closes every message and takes a dialog's first
     * choice, spins on the player's turn, and the player picks the first pickable cell.
     */
    private static void play(BooleanSupplier done) {
        // Each call gets 90 seconds before the test fails.
        long end = System.currentTimeMillis() + 90000;
        while (true) {
            boolean popup = popup();
            boolean idle = g.player == 0 && b.events.isEmpty() && !popup;
            int state = b.state;
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            int cell = 0;
            // If this reaches 25, no cell can be picked.
            while (cell < 25 && b.cellMatch(cell / 5, cell % 5) == -1) {
                cell++;
            }
            // FIRE both closes popups and spins on an idle player turn. A pick needs an idle turn
            // with picks awaited.
            if (popup || idle && state == 0) {
                Driver.fire();
            } else if (idle && state == 1 && cell < 25) {
                Driver.pick(cell);
            } else {
                // On the opponent's turn or during animations, only time passes.
                Driver.frames(1);
            }
        }
    }

    private static boolean popup() {
        return b.hasSelection() || b.textBoxShown || b.waitingForKey;
    }

    /** The player's turn, waiting for the spin. */
    private static boolean myTurn() {
        return g.player == 0 && b.state == 0 && b.events.isEmpty() && !popup();
    }

    /** The text id of the message or dialog on show, or -1. */
    private static int shownText() {
        if (b.hasSelection()) {
            for (Object o : b.events.toArray()) {
                if (((ScriptEvent) o).getType() == 13) {
                    return ((ScriptEvent) o).getCode();
                }
            }
        }
        return -1;
    }
}

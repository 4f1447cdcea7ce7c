/*
 * Drives the real MIDlet through Driver and checks typed codes by what they change: slot values,
 * spin index, score, cursor and unlock flags. The tests share one running game and board and run
 * in name order, so each starts where the last stopped. Test b goes on from the state-1 board that
 * a reached, c fills the card from state 0, and d returns to the level select through
 * LevelPlayTest.startLevelZero.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Codes typed on the board ('#' then digits); the tests run in name order on level 0. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatCodeTest {

    @Test
    public void a_forcingCodeSpinsWithItsOutcome() {
        Driver.start();
        Driver.startLevel(0);
        GameScreen b = Driver.board();
        Driver.reach(0);
        Driver.code("#1138");
        Driver.reach(1);
        // The forced spin still counts as spin index 0.
        assertEquals(0, b.baseIndex);
        assertArrayEquals(new int[] { 101, 101, 101, 101, 101 }, b.slotValues);
    }

    @Test
    public void b_codeDoesNothingOutsideStateZeroOrOnceAnotherKeyEndedIt() {
        GameScreen b = Driver.board();
        Driver.reach(1);
        // Cursor and score are read before the code, which is typed in state 1, where it must not
        // act.
        int row = b.cursorRow2, col = b.cursorColumn, score = b.getScore(0);
        Driver.code("#0971");
        assertEquals(score, b.getScore(0));
        // 9, 7 and 1 still move the cursor: down-right, down-left, up-left
        assertEquals((row + 1) % 5, b.cursorRow2);
        // Keys 9, 7 and 1 move the rows by +1, +1, -1 and the columns by +1, -1, -1, a net of one
        // down and one left. Left is written as +4 modulo 5, so column 0 ends on 4.
        assertEquals((col + 4) % 5, b.cursorColumn);
        for (int cell = 0; cell < 5; cell++) {
            Driver.reach(1);
            Driver.pick(cell);
        }
        Driver.reach(0);
        score = b.getScore(0);
        // Each time another key cuts "#09" off from "71": first LEFT, then the left soft key -6.
        // So "#0971" is never typed whole, and the score must stay.
        Driver.code("#09");
        Driver.action(Canvas.LEFT);
        Driver.code("71#09");
        Driver.key(-6);
        Driver.code("71");
        assertEquals(score, b.getScore(0));
    }

    @Test
    public void c_fullCardCodeEndsTheLevelAndUnlocksNothing() {
        Game game = Driver.start();
        GameScreen b = Driver.board();
        Driver.reach(0);
        Driver.code("#2273");
        Driver.waitFor(() -> {
            if (b.textBoxShown || b.hasSelection()) {
                Driver.fire();
            }
            return b.endPanelShown;
        });
        for (int cell = 0; cell < 25; cell++) {
            assertEquals(-1, b.cellNumbers[cell]);
        }
        // The game is still restricted, so filling the card neither unlocks level 1 nor raises
        // highestLevel.
        assertTrue(Game.isTrial());
        assertFalse(game.levelFlags[1]);
        assertEquals(0, game.highestLevel);
    }

    @Test
    public void d_oneWildSlotCodeRollsTheOtherWildSlotsAgain() {
        LevelPlayTest.startLevelZero();
        Game game = Driver.game;
        GameScreen b = Driver.board();
        Driver.code("#1138");
        for (int cell : new int[] { 1, 8, 10, 19, 22 }) { // one a column, no line
            Driver.reach(1);
            Driver.pick(cell);
        }
        Driver.reach(0);
        game.markTutorialShown(16); // spin 1's forced 100 is taught: all five slots roll
        b.flagBits = 0; // no blinking flag draws from the random meanwhile
        game.random = new Random(1) {
            // two wild slots (roll 16), three plain ones, then column 2 (plain) is drawn first
            final int[] rolls = { 16, 16, 0, 0, 0, 2 };
            int next;

            public int nextInt() {
                return next < rolls.length ? rolls[next++] : super.nextInt();
            }
        };
        Driver.code("#1313");
        Driver.reach(1);
        int wild = 0;
        for (int cost : b.slotValues) {
            wild += cost == 101 ? 1 : 0;
        }
        assertEquals(1, wild);
    }
}

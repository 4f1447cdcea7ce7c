/*
 * Plays the opening of level 0 through Driver, starting from screen 15 after start and going to
 * the board, then makes one spin with FIRE and picks a cell that an unused slot matches; the pick
 * clears the cell to -1 and scores.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class GameTest {

    @Test
    public void startsLevelZeroSpinsAndDaubsAMatchingCell() {
        Game game = Driver.start();
        assertEquals(15, game.currentScreen());
        Driver.startLevel(0);
        assertEquals(Game.BOARD, game.currentScreen());
        GameScreen b = Driver.board();
        Driver.reach(0);
        Driver.fire();
        Driver.reach(1);
        int cell = Driver.matchingCell();
        assertTrue(cell >= 0);
        int col = cell % 5;
        Driver.pick(cell);
        Driver.waitFor(() -> b.slotUsed[col]);
        assertEquals(-1, b.cellNumbers[cell]);
        Driver.waitFor(() -> b.getScore(0) > 0);
    }
}

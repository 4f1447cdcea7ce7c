package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Soft keys, the in-game menu (screen 6) and pausing, as users run the game (restricted). */
public class MenuTest {

    @Test
    public void pauseOpensTheMenuAndTheBoardWaitsUntilResume() {
        Game game = Driver.start();
        GameScreen b = Driver.board();
        Driver.startLevel(0);
        Driver.reach(0);
        Driver.fire();
        Driver.reach(1);
        int[] cells = b.cellNumbers.clone();
        // hideNotify pauses the game into the menu screen.
        game.hideNotify();
        assertEquals(Game.MENU, game.currentScreen());
        int time = b.levelTime;
        Driver.frames(10);
        // While the menu shows, the level time stands still.
        assertEquals(time, b.levelTime);
        Driver.fire();
        assertEquals(Game.BOARD, game.currentScreen());
        assertEquals(1, b.state);
        assertArrayEquals(cells, b.cellNumbers);
        // After the resume the time runs again and the card is unchanged.
        assertTrue(b.levelTime > time);
        // Back on the board leads to the level select.
        Driver.key(-7);
        assertEquals(Game.LEVEL_SELECT, game.currentScreen());
    }

    @Test
    public void softKeysActByTheirLabelsAndLeavingStartsANewRound() {
        Game game = Driver.start();
        GameScreen b = Driver.board();
        Driver.startLevel(0);
        Driver.reach(0);
        // In state 0 the left soft key has no label, so -6 below leaves the board as it is.
        assertNull(game.leftSoftKey);
        assertSame(game.backLabel(), game.rightSoftKey);
        Driver.key(-6);
        assertEquals(Game.BOARD, game.currentScreen());
        // The first card fill raises an achievement box: the left soft key ("select") closes it as key 21.
        Driver.code("#2273");
        Driver.waitFor(() -> {
            if (b.hasSelection()) {
                Driver.fire();
            }
            return b.waitingForKey;
        });
        // Two frames let the soft key labels update.
        Driver.frames(2);
        assertSame(game.selectLabel(), game.leftSoftKey);
        Driver.key(-6);
        // The select key closes the box at once, with no frame in between.
        assertFalse(b.waitingForKey);
        Driver.waitFor(() -> {
            if (b.hasSelection() || b.waitingForKey) {
                Driver.fire();
            }
            return b.endPanelShown;
        });
        // On the end panel the left soft key ("menu") opens screen 6; back resumes.
        Driver.frames(2);
        assertSame(game.menuLabel(), game.leftSoftKey);
        int choice = b.endPanelChoice;
        Driver.key(-6);
        // On the end panel the left soft key opens the menu, and back resumes with the same
        // choice.
        assertEquals(Game.MENU, game.currentScreen());
        Driver.key(-7);
        assertEquals(Game.BOARD, game.currentScreen());
        assertTrue(b.endPanelShown);
        assertEquals(choice, b.endPanelChoice);
        // Leave to the level select and start the level again: a new round.
        Driver.key(-6);
        // The second menu entry leaves for the level select.
        Driver.action(Canvas.DOWN);
        Driver.fire();
        assertEquals(Game.LEVEL_SELECT, game.currentScreen());
        Driver.fire();
        Driver.reach(0);
        assertFalse(b.endPanelShown);
        assertEquals(0, b.getScore(0));
        Driver.key(-7);
    }
}

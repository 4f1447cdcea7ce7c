package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Screen 4, the online score screen, opened from the results panel. Every request fails here. */
public class OnlineScreenTest {

    /** From the state-0 board: the full-card code, then FIRE on popups until the results panel. */
    private static void toPanel(GameScreen b) {
        // Canvas.KEY_POUND is '#', the same key Driver.code sends.
        Driver.key(Canvas.KEY_POUND);
        for (char c : "2273".toCharArray()) {
            Driver.key(c);
        }
        Driver.waitFor(() -> {
            if (b.hasSelection() || b.textBoxShown || b.waitingForKey) {
                Driver.fire();
            }
            return b.endPanelShown;
        });
    }

    /** FIRE (the panel reads keys once it has settled) until the given screen shows. */
    private static void confirmUntil(Game game, int screen) {
        Driver.waitFor(() -> {
            // FIRE is pressed every frame, because the panel ignores keys until it has settled.
            Driver.fire();
            return game.currentScreen() == screen;
        });
    }

    private static GameScreen levelZeroPanel() {
        Driver.start();
        Driver.startLevel(0);
        GameScreen b = Driver.board();
        Driver.reach(0);
        toPanel(b);
        return b;
    }

    @Test
    public void confirmingThePanelOpensScreenFourOnceWhichFailsAndGoesBack() {
        GameScreen b = levelZeroPanel();
        Game game = Driver.game;
        confirmUntil(game, Game.ONLINE);
        // Screen 4 goes back to the board, so the panel is still shown after the failure.
        assertEquals(Game.BOARD, game.backScreen);
        Driver.waitFor(() -> !game.busy);
        // The failure stays on screen 4 until FIRE is pressed.
        Driver.frames(5);
        assertEquals(Game.ONLINE, game.currentScreen());
        Driver.fire();
        assertEquals(Game.BOARD, game.currentScreen());
        assertTrue(b.endPanelShown);
        // The second confirm goes to the level select without opening screen 4 again.
        Driver.fire();
        Driver.waitFor(() -> game.currentScreen() == Game.LEVEL_SELECT);
    }

    @Test
    public void aReplayedLevelOpensScreenFourAgainAtItsEnd() {
        GameScreen b = levelZeroPanel();
        Game game = Driver.game;
        confirmUntil(game, Game.ONLINE);
        Driver.waitFor(() -> !game.busy);
        Driver.fire();
        // RIGHT selects choice 1, the replay.
        Driver.action(Canvas.RIGHT);
        assertEquals(1, b.endPanelChoice);
        Driver.fire();
        Driver.reach(0);
        toPanel(b);
        // The replayed level opens screen 4 again at its end.
        confirmUntil(game, Game.ONLINE);
        Driver.waitFor(() -> !game.busy);
        Driver.fire();
        confirmUntil(game, Game.LEVEL_SELECT);
    }
}

/*
 * Runs the licensed game, with the flag set once before the MIDlet starts, and checks progress
 * across levels. The tests share one running game. Instead of playing up to a level, they unlock
 * it with setUnlocked and highestLevel, end it with Driver.finishLevel and follow the panel with
 * Driver.confirmPanel. Levels are numbered world * 6 + stage, as Driver.startLevel steps them, so
 * level 58 is world 9, stage 4.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Progress in the full version (set by the test, never by the game): unlocking, saving, chapters, stories, the end. */
public class ProgressTest {

    @BeforeClass
    public static void fullVersion() {
        Game.licensed = true;
        Driver.start();
    }

    @Test
    public void finishedLevelUnlocksTheNextWhichARestartKeeps() throws Exception {
        // An unreadable record gives the first-start state.
        Driver.exit();
        RecordStore store = RecordStore.openRecordStore("save", false);
        // Record 1 becomes three bytes before the MIDlet starts again on the same record store.
        store.setRecord(1, new byte[] { 1, 2, 3 }, 0, 3);
        store.closeRecordStore();
        Game game = Driver.relaunch();
        assertTrue(game.levelFlags[0]);
        assertFalse(game.levelFlags[1]);
        assertEquals(0, game.getBestScore(0));
        GameScreen b = Driver.board();
        Driver.startLevel(0);
        Driver.finishLevel();
        assertTrue(game.levelFlags[1]);
        // With level 1 unlocked the panel preselects choice 2, which confirmPanel follows on to
        // level 1.
        assertEquals(2, b.endPanelChoice);
        Driver.confirmPanel();
        assertEquals(Game.BOARD, game.currentScreen());
        assertEquals(1, game.currentLevel);
        int best = game.getBestScore(0);
        assertTrue(best > 0);
        // Goes back to the level select, then exits, which saves; the relaunch must restore the
        // unlock, highestLevel, the best score and the shown story.
        Driver.key(-7);
        Driver.exit();
        game = Driver.relaunch();
        assertTrue(game.levelFlags[1]);
        assertEquals(1, game.highestLevel);
        assertEquals(best, game.getBestScore(0));
        assertTrue(game.isStoryShown(0));
    }

    @Test
    public void chapterEndAnnouncesOnceAndOpensTheNextChapter() {
        Game game = Driver.game;
        game.setUnlocked(4, true);
        game.highestLevel = 4;
        Driver.startLevel(4);
        Driver.finishLevel();
        // The bonus level 5 opens with level 6, and play skips past it.
        assertTrue(game.levelFlags[5] && game.levelFlags[6]);
        assertEquals(6, game.highestLevel);
        Driver.confirmPanel();
        // World 1, stage 0 is level 6.
        assertEquals(Game.LEVEL_SELECT, game.currentScreen());
        assertEquals(1, game.world);
        assertEquals(0, game.stage);
        // Two announcements queue on the level select, and each FIRE dismisses one.
        assertEquals(2, game.messages.size());
        Driver.fire();
        assertEquals(1, game.messages.size());
        Driver.fire();
        assertEquals(0, game.messages.size());
        assertEquals(Game.LEVEL_SELECT, game.currentScreen());
        // Once each: the same end again goes straight on to level 6 and its story.
        Driver.startLevel(4);
        Driver.finishLevel();
        Driver.confirmPanel();
        assertEquals(0, game.messages.size());
        assertEquals(Game.BOARD, game.currentScreen());
        assertEquals(6, game.currentLevel);
        Driver.waitFor(() -> Driver.board().textBoxShown);
        // State 3 with a text box is level 6's story.
        assertEquals(3, Driver.board().state);
        Driver.key(-7);
    }

    @Test
    public void storyShowsOnceBeforeTheFirstRound() {
        Game game = Driver.game;
        GameScreen b = Driver.board();
        game.setUnlocked(12, true);
        Driver.startLevel(12);
        Driver.waitFor(() -> b.textBoxShown);
        assertEquals(3, b.state);
        assertTrue(game.isStoryShown(12));
        // Leave from the story with the back key; the next start has no story and no box.
        Driver.key(-7);
        assertEquals(Game.LEVEL_SELECT, game.currentScreen());
        Driver.fire();
        assertEquals(Game.BOARD, game.currentScreen());
        assertFalse(b.textBoxShown);
        Driver.waitFor(() -> b.state == -1);
        assertFalse(b.textBoxShown);
        Driver.key(-7);
    }

    @Test
    public void lastLevelEndsTheGame() {
        Game game = Driver.game;
        GameScreen b = Driver.board();
        game.setUnlocked(58, true);
        game.highestLevel = 58;
        Driver.startLevel(58);
        Driver.finishLevel();
        Driver.confirmPanel();
        // Chapter 9 complete, then the announcement after the last chapter (text 144).
        assertEquals(Game.LEVEL_SELECT, game.currentScreen());
        assertEquals(2, game.messages.size());
        Driver.fire();
        Driver.fire();
        // World 9, stage 5 is level 59, the one after 58.
        assertEquals(9, game.world);
        assertEquals(5, game.stage);
        Driver.fire();
        Driver.finishLevel();
        Driver.confirmPanel();
        // After level 59 the board is in state 2 with background image 126, and the level select
        // stays on level 59.
        assertEquals(2, b.state);
        assertSame(game.getImage(126), b.background);
        assertEquals(Game.LEVEL_SELECT, game.currentScreen());
        assertEquals(9, game.world);
        assertEquals(5, game.stage);
    }
}

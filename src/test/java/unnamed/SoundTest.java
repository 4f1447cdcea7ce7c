package unnamed;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

    /**
     * A reel stop makes MicroEmulator's player of pair 6 of soundFiles, a daub that of pair 5. No
     * MIDI line opens here (MicroEmulator prints MidiUnavailableException), so none of them can be
     * played: the daub goes on all the same.
     */
    @Test
    public void reelStopAndDaubPlayTheirPairsEvenWhenNoSoundCanBePlayed() {
        Game game = Driver.start();
        Driver.startLevel(0);
        GameScreen b = Driver.board();
        Driver.reach(0);
        // Kept before FIRE so the wait below notices the player that the reel stop puts in place
        // of this one.
        Player before = game.sounds[6];
        Driver.fire();
        Driver.waitFor(() -> game.sounds[6] != before);
        Player first = game.sounds[6];
        assertEquals(GameScreen.soundFiles[13], first.getContentType());
        // The next reel stop replaces this player, and by then it has been closed.
        Driver.waitFor(() -> game.sounds[6] != first);
        assertEquals(Player.CLOSED, first.getState());
        Driver.reach(1);

        Player daub = game.sounds[5];
        int cell = Driver.matchingCell();
        Driver.pick(cell);
        // A daubed cell holds -1.
        Driver.waitFor(() -> b.cellNumbers[cell] == -1);
        assertNotSame(daub, game.sounds[5]);
        assertEquals(GameScreen.soundFiles[11], game.sounds[5].getContentType());
    }
}

package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: configures the board's network access, creates the game once and shows it.
 */
public class GameMIDlet extends MIDlet {

    /**
     * startApp runs again after every pause; the null check keeps the game from being configured
     * and created a second time.
     */
    protected void startApp() {
        if (Game.instance == null) {
            // The second value is hidden and stays blank.
            GameScreen.configure(this, "");
            new Game();
        }
        Display.getDisplay(this).setCurrent(Game.instance);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (Game.instance != null) {
            // Saving only happens when a game exists, so a destroy before the first start writes
            // nothing.
            Game.instance.save();
        }
    }
}

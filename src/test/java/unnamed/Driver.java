package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator without a display and presses its keys. */
final class Driver {

    /**
     * Set by start and relaunch; every other helper acts on this game.
     */
    static Game game;

    private Driver() {
    }

    static Game start() {
        if (Game.instance == null) {
            // The 240x320 device matches the Recorder's default clip.
            Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320",
                    "unnamed.GameMIDlet", "--propertiesjad", "game.jad" });
            // The instance is assigned before the game runs, so both have to hold before keys are
            // sent.
            waitFor(() -> Game.instance != null && Game.isRunning());
        }
        game = Game.instance;
        return game;
    }

    static GameScreen board() {
        return GameScreen.board;
    }

    static void key(int keyCode) {
        game.keyPressed(keyCode);
        // Two frames (90 ms) let the game loop handle the key before the next one arrives.
        frames(2);
    }

    static void action(int gameAction) {
        // The game action is mapped to this device's key code.
        key(game.getKeyCode(gameAction));
    }

    static void fire() {
        action(Canvas.FIRE);
    }

    /** Types a key sequence such as a cheat code ("#1224"). */
    static void code(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            // Characters go in as key codes: '#' is 35, which is Canvas.KEY_POUND, and '0' to '9'
            // are 48 to 57, which are KEY_NUM0 to KEY_NUM9.
            key(keys.charAt(i));
        }
    }

    /** Moves the level select's cursor to the level and starts it with FIRE. */
    static void startLevel(int level) {
        // There are six stages per world, so level 13 is world 2, stage 1.
        while (game.world != level / 6) {
            action(Canvas.DOWN);
        }
        while (game.stage != level % 6) {
            action(Canvas.RIGHT);
        }
        fire();
    }

    /** Closes popups and text boxes with FIRE until the board waits in the given state. */
    static void reach(int state) {
        GameScreen b = board();
        waitFor(() -> {
            // One FIRE per frame closes whatever is blocking the board.
            if (b.hasSelection() || b.textBoxShown || b.waitingForKey) {
                fire();
            }
            // The state alone is not enough, because queued events or an open box can still change
            // it.
            return b.state == state && b.events.isEmpty() && !b.hasSelection() && !b.textBoxShown;
        });
    }

    /** Moves the board's cursor with the arrow keys to the cell and picks it. */
    static void pick(int cell) {
        GameScreen b = board();
        // The card is 5x5 with cell = row * 5 + column, so cell 12 is row 2, column 2.
        while (b.cursorRow2 != cell / 5) {
            action(Canvas.DOWN);
        }
        while (b.cursorColumn != cell % 5) {
            action(Canvas.RIGHT);
        }
        fire();
    }

    /** A cell whose number an unused slot of its column shows, or -1. */
    static int matchingCell() {
        GameScreen b = board();
        for (int cell = 0; cell < 25; cell++) {
            int col = cell % 5;
            // The slot of a column serves only the cells of that column.
            if (!b.slotUsed[col] && b.cellNumbers[cell] == b.slotValues[col]) {
                return cell;
            }
        }
        return -1;
    }

    /** Fills the card with the cheat code and closes popups until the end panel is up. */
    static void finishLevel() {
        GameScreen b = board();
        reach(0);
        code("#2273");
        waitFor(() -> {
            if (b.hasSelection() || b.waitingForKey) {
                fire();
            }
            return b.endPanelShown;
        });
    }

    /** Confirms the end panel's choice, passing through the online screen 4 once. */
    static void confirmPanel() {
        GameScreen b = board();
        waitFor(() -> {
            // FIRE is pressed every frame, because the panel reads keys only once it has settled.
            fire();
            return game.currentScreen() != Game.BOARD || !b.endPanelShown;
        });
        if (game.currentScreen() == Game.ONLINE) {
            // FIRE is sent only after the request finishes, and it leaves screen 4 for the panel
            // again.
            waitFor(() -> !game.busy);
            fire();
            waitFor(() -> {
                fire();
                return !b.endPanelShown;
            });
        }
        frames(3);
    }

    /** Leaves the game from the level select (right soft key): it saves and ends the MIDlet. */
    static void exit() {
        // -7 is the right soft key.
        key(-7);
        waitFor(() -> Game.instance == null);
    }

    /** Starts the MIDlet again in this JVM through MicroEmulator's own start path (same RMS). */
    static Game relaunch() throws Exception {
        // The emulator's instance field is private, so it is read by reflection.
        java.lang.reflect.Field common = org.microemu.app.Common.class.getDeclaredField("instance");
        common.setAccessible(true);
        ((org.microemu.app.Common) common.get(null)).initMIDlet(true);
        waitFor(() -> Game.instance != null && Game.isRunning());
        return game = Game.instance;
    }

    /** Lets the game loop run n frames. */
    static void frames(int n) {
        try {
            // One frame is taken as 45 ms.
            Thread.sleep(45L * n);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        // The 30 s deadline is checked once per frame, so a wait never ends less than a frame past
        // it.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            frames(1);
        }
    }

    /** A Graphics that draws nothing and lists the images and filled rectangles asked of it. */
    static final class Recorder extends Graphics {
        final List<Object[]> images = new ArrayList<>(); // image, x, y, anchor
        final List<int[]> fills = new ArrayList<>(); // x, y, width, height, colour
        /**
         * The clip defaults to the whole 240x320 screen.
         */
        int color, clipX, clipY, clipWidth = 240, clipHeight = 320;

        /**
         * Alpha is masked off, so recorded colours compare equal to plain RGB values.
         */
        public void setColor(int rgb) { color = rgb & 0xFFFFFF; }
        public int getColor() { return color; }
        public void fillRect(int x, int y, int w, int h) { fills.add(new int[] { x, y, w, h, color }); }
        public void drawImage(Image image, int x, int y, int anchor) { images.add(new Object[] { image, x, y, anchor }); }
        public void setClip(int x, int y, int w, int h) { clipX = x; clipY = y; clipWidth = w; clipHeight = h; }
        public void clipRect(int x, int y, int w, int h) { }
        public int getClipX() { return clipX; }
        public int getClipY() { return clipY; }
        public int getClipWidth() { return clipWidth; }
        public int getClipHeight() { return clipHeight; }
        public void drawRect(int x, int y, int w, int h) { }
        public void drawLine(int x1, int y1, int x2, int y2) { }
        public void drawString(String s, int x, int y, int anchor) { }
        public void drawRegion(Image i, int x, int y, int w, int h, int t, int dx, int dy, int anchor) { }

        /** The images drawn at the point with the anchor, in order. */
        List<Image> at(int x, int y, int anchor) {
            List<Image> found = new ArrayList<>();
            for (Object[] d : images) {
                // d holds boxed Integers, so each one is cast and unboxed before the == compare.
                if ((Integer) d[1] == x && (Integer) d[2] == y && (Integer) d[3] == anchor) {
                    found.add((Image) d[0]);
                }
            }
            return found;
        }
    }

    /** Paints the game's screen once into a Recorder. */
    static Recorder paint() {
        Recorder g = new Recorder();
        game.paint(g);
        return g;
    }
}

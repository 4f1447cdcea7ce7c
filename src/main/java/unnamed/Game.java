/*
 * The Canvas that runs the whole game. The constructor loads saved progress and the per-level
 * table, builds the fonts and the sprite set, creates the board, then starts a thread that every
 * 40 ms takes the keys latched by keyPressed, steps the board on the board and online screens, and
 * repaints. Key events arrive on their own thread and are folded into a bit mask under this
 * object's lock, which run() takes over once per frame. paint draws the level select grid, or the
 * board with the menu or online panel over it, then the first queued message. Progress lives in
 * arrays indexed by level and goes to and from one record in a fixed field order that save() and
 * load() share.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The Canvas and main game object: screens, keys, the game loop, texts, images, fonts, sounds,
 * the per-level data and the saved progress. The board is the GameScreen built once from here.
 */
public class Game extends Canvas implements Runnable {

    /**
     * Set first thing in the constructor and cleared by exit(); getTimeLimit, getLevelStory and
     * coinFlip read through it, so they need a constructed Game.
     */
    public static Game instance;
    /** The sprite set of the spin button and the character. */
    public static GameScreen spriteData;
    /**
     * True from the end of the constructor until exit(); run() checks it once per frame.
     */
    private static boolean running;
    /**
     * Licence state, read by isTrial, isRestricted and progressLocked. Nothing in the program
     * sets it: the game runs restricted.
     */
    static boolean licensed;

    /** Screen ids: the board, the online score screen, the in-game menu, the level select. */
    static final int BOARD = 1, ONLINE = 4, MENU = 6, LEVEL_SELECT = 15;
    /**
     * Levels form 10 worlds of 6 stages, index = world * 6 + stage; for example world 2, stage 3
     * is level 15.
     */
    static final int LEVELS = 60;

    /**
     * Source of coinFlip's results.
     */
    public Random random = new Random();
    /**
     * Cleared at the start of every paint.
     */
    public boolean needsRepaint;
    /**
     * True while the online thread of startOnline runs; screen 4 ignores keys until it is false
     * again.
     */
    public boolean busy;
    public int labelMode = 1;
    /**
     * keyPressed tests the soft key labels by reference against selectLabel(), menuLabel() and
     * backLabel(), so a label only acts when it is that very array from menuStrings, not an equal
     * copy.
     */
    public char[] leftSoftKey;
    public char[] rightSoftKey;
    /**
     * One of the screen ids; it picks the key handling in keyPressed, whether run() steps the
     * board, and what paint draws.
     */
    public int screenId;
    /**
     * Where the menu (choice 0 or the right soft key) and the online screen return to.
     */
    public int backScreen;
    /**
     * Cursor row (0..9) and column (0..5) of the level select grid; selectLevel also derives them
     * from a level index.
     */
    public int world;
    public int stage;
    /**
     * Index into every per-level table; set by selectLevel.
     */
    public int currentLevel;
    public int player;
    public GameScreen font;
    public GameScreen smallFont;
    /**
     * Text table 10, whose array is indexed by global id, so the menu, back and select labels sit
     * at 373, 374 and 375.
     */
    public char[][] menuStrings;
    /**
     * The current level's special cells as flat (cell, code) byte pairs; null when the level's
     * field is '-'.
     */
    public byte[] actionPairs;
    public char[] opponentName;

    // progress, kept by save()
    public boolean[] levelFlags = new boolean[LEVELS + 1];
    /**
     * These counters follow the per-level values and levelFlags in the saved record; levelFlags
     * has LEVELS + 1 entries, one more than the per-level arrays.
     */
    public int highestLevel;
    public int starCount;
    public int bonusCount;
    public int totalGold;
    public int totalPicks;
    public int totalPatterns;
    public Object pendingState;
    public Object resumeState;
    /**
     * Per-level results, indexed 0..59; save() writes the six values of each level together, level
     * by level.
     */
    private int[] bestScores = new int[LEVELS];
    private int[] bestTimes = new int[LEVELS];
    private int[] bestCompleted = new int[LEVELS];
    private boolean[] perfect = new boolean[LEVELS];
    private boolean[] bonusFound = new boolean[LEVELS];
    private boolean[] storyShown = new boolean[LEVELS];
    /**
     * Bit k is set once achievement k has been shown; an int holds k from 0 to 31.
     */
    private int achievementBits;
    private int tutorialShownBits;
    private int chapterCompletionBits;
    private int chapterAnnouncedBits;
    /**
     * -1 means none; both are kept in the saved record.
     */
    private int pendingLevel = -1;
    private int pendingChapter = -1;

    // per-level data, read once from /levels.txt
    private int[][] levelData;
    /**
     * Per level: special cell pairs and the 100-entry chance script; null when the line gives '-'.
     */
    private byte[][] levelPairs;
    private byte[][] chanceScripts;

    /**
     * Eleven text tables, built on first use by getTextLines.
     */
    private final char[][][] textTables = new char[11][][];
    /**
     * Image cache, one slot per image id, filled by getImage.
     */
    private final Image[] images = new Image[132];

    /** Keys pressed since the last frame (latch) and those the board reads this frame. */
    private int latched;
    /**
     * Bits 0..9 are the number keys, 14 FIRE, 15 UP, 16 DOWN, 17 LEFT, 18 RIGHT, 21 the select
     * soft key.
     */
    private int keys;
    /**
     * The '#' code being typed, or null when none is in progress.
     */
    private StringBuffer code;
    /** Modal messages (char[][] lines each), shown one at a time, first first. */
    final java.util.Vector messages = new java.util.Vector();
    /**
     * 0 resumes the screen the menu was opened from, 1 goes to the level select.
     */
    private int menuChoice;
    /**
     * -1 while pending or after a failure; otherwise the result of readEntries.
     */
    private int onlineResult;
    private StringBuffer onlineReply;
    private GameScreen entries;

    public Game() {
        // Set before loading so that the static helpers reading instance already work from here
        // on.
        instance = this;
        setFullScreenMode(true);
        // Saved progress is read first; level 0 is then unlocked whatever the record held, so a
        // new or reset save still has one playable level.
        load();
        loadLevels();
        levelFlags[0] = true;
        // Needs levelPairs, so it must follow loadLevels; it also puts the level select cursor on
        // world 0, stage 0.
        selectLevel(0);
        // Loaded before any soft key label is looked up, since the label getters index this table.
        menuStrings = getTextLines(10);
        // The ids 0..9 passed here are the same ids the ten font objects below are built with.
        GameScreen.loadFont(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }, "/f");
        GameScreen.cellFont = new GameScreen(0, true);
        GameScreen.slotFont = new GameScreen(1, true);
        GameScreen.dimmedSlotFont = new GameScreen(2, true);
        GameScreen.hudFont = new GameScreen(3, true);
        GameScreen.markedCellFont = new GameScreen(4, true);
        GameScreen.accentFont = new GameScreen(5, true);
        GameScreen.dialogFont = new GameScreen(6, true);
        GameScreen.calledStyle = new GameScreen(7, true);
        font = new GameScreen(8, true);
        smallFont = new GameScreen(9, true);
        GameScreen.allocFrameData(64);
        GameScreen.setFrameDataEnd(0);
        spriteData = GameScreen.load("/sprite.bin", "", null, null, false, false);
        // Built after the fonts and sprite set; run() and paint() reach the board through
        // GameScreen.board.
        new GameScreen(this);
        // The screen and running are set before the thread starts; with running still false, run()
        // would leave at once.
        screenId = LEVEL_SELECT;
        running = true;
        new Thread(this).start();
    }

    public static boolean isRunning() {
        return running;
    }

    /** The game loop: one board step and one repaint every 40 ms. */
    public void run() {
        // The loop ends when exit() clears running or the sleep is interrupted.
        while (running) {
            long start = System.currentTimeMillis();
            // keyPressed is synchronized on this same object, so taking and clearing the latch is
            // one step and no key pressed in between is lost.
            synchronized (this) {
                keys = latched;
                latched = 0;
                // While a message is up or on the online screen, the frame's keys are dropped;
                // keyPressed handles those screens by itself.
                if (!messages.isEmpty() || screenId == ONLINE) {
                    keys = 0;
                }
            }
            // Any failure in a board step is printed and the loop carries on with the next frame.
            try {
                if (screenId == BOARD || screenId == ONLINE) {
                    GameScreen.board.update();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // Cleared after the step, so isKeyPressed reports each key during exactly one board
            // update.
            keys = 0;
            repaint();
            serviceRepaints();
            // Sleeps for the rest of the 40 ms frame, at least 5 ms: a 30 ms frame sleeps 10 ms, a
            // 38 ms frame sleeps 5.
            long rest = 40 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // ------------------------------------------------------------------ keys

    public boolean isKeyPressed(int key) {
        // The key bits are those of the keys field; isKeyPressed(14) asks for FIRE.
        return (keys & (1 << key)) != 0;
    }

    protected synchronized void keyPressed(int keyCode) {
        // 0..9 for the number keys, -1 for any other key.
        int key = -1;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            key = keyCode - KEY_NUM0;
        }
        int action = 0;
        try {
            // MIDP's getGameAction throws IllegalArgumentException for a code that is not a valid
            // key; such keys keep action 0.
            action = getGameAction(keyCode);
        } catch (Exception e) {
            // soft keys have no game action
        }
        // A code typed on the board ends with any key that does not grow it.
        StringBuffer typed = code;
        // Every key ends the code in progress; only a key that extends it, further down, puts it
        // back.
        code = null;
        // A message takes all keys: FIRE or the left soft key (-6) dismisses the first one,
        // anything else is ignored.
        if (!messages.isEmpty()) {
            if (action == FIRE || keyCode == -6) {
                messages.removeElementAt(0);
            }
            return;
        }
        switch (screenId) {
        case LEVEL_SELECT:
            levelSelectKey(keyCode, action);
            return;
        case MENU:
            if (action == UP || action == DOWN) {
                // Two entries, so XOR flips 0 and 1 and UP and DOWN both move to the other entry.
                menuChoice ^= 1;
            } else if (action == FIRE || keyCode == -6) {
                setScreen(menuChoice == 0 ? backScreen : LEVEL_SELECT);
            } else if (keyCode == -7) {
                setScreen(backScreen);
            }
            return;
        case ONLINE:
            // Once the online thread is done, any key leaves the screen.
            if (!busy) {
                setScreen(backScreen);
            }
            return;
        default:
            break;
        }
        if (keyCode == -6) {
            // Keys -6 and -7 are the left and right soft keys, whose labels drawSoftKeys draws at
            // the bottom corners.
            if (leftSoftKey != null && leftSoftKey == selectLabel()) {
                latched |= 1 << 21;
            } else if (leftSoftKey != null && leftSoftKey == menuLabel()) {
                openMenu();
            }
            return;
        }
        if (keyCode == -7) {
            if (rightSoftKey != null && rightSoftKey == backLabel()) {
                setScreen(LEVEL_SELECT);
            }
            return;
        }
        // Number keys set bits 0..9, direction and FIRE keys bits 14..18, for the board to read
        // through isKeyPressed.
        if (key >= 0) {
            latched |= 1 << key;
        }
        switch (action) {
        case FIRE:
            latched |= 1 << 14;
            break;
        case UP:
            latched |= 1 << 15;
            break;
        case DOWN:
            latched |= 1 << 16;
            break;
        case LEFT:
            latched |= 1 << 17;
            break;
        case RIGHT:
            latched |= 1 << 18;
            break;
        default:
            break;
        }
        // '#' starts a code, each digit grows it up to '#' and nine digits.
        if (keyCode == KEY_POUND) {
            // Each later digit appends and sends the whole code so far: '#', '4', '2' dispatches
            // "#4", then "#42". At ten characters no digit is added and the code ends.
            code = new StringBuffer("#");
        } else if (typed != null && key >= 0 && typed.length() < 10) {
            code = typed.append((char) keyCode);
            GameScreen.board.dispatchAction(code.toString());
        }
    }

    private void levelSelectKey(int keyCode, int action) {
        if (action == LEFT) {
            // Adding 5 and 6 steps back with wrap-around: stage 0 goes to 5; world 0 likewise goes
            // to 9 with the added 9.
            stage = (stage + 5) % 6;
        } else if (action == RIGHT) {
            stage = (stage + 1) % 6;
        } else if (action == UP) {
            world = (world + 9) % 10;
        } else if (action == DOWN) {
            world = (world + 1) % 10;
        } else if (action == FIRE) {
            // Only an unlocked level starts; the flag index is the level number world * 6 + stage.
            if (levelFlags[world * 6 + stage]) {
                // A board left while its end panel or a text box was up (back key, screen 6)
                // would keep showing them over the new round.
                GameScreen board = GameScreen.board;
                // Queued events, the end panel, the text box and the wait for a key are all
                // cleared before the board is shown again.
                board.events.removeAllElements();
                board.hideEndPanel();
                board.textBoxShown = board.waitingForKey = false;
                board.resetView();
                setScreen(BOARD);
            }
        } else if (keyCode == -7) {
            exit();
        }
    }

    protected void hideNotify() {
        // On the board the game moves to the menu when the Canvas is hidden; run() only steps the
        // board on screens 1 and 4, so play stops there.
        if (screenId == BOARD) {
            openMenu();
        }
    }

    private void openMenu() {
        // The menu returns to this screen, with the cursor on its first entry.
        backScreen = screenId;
        menuChoice = 0;
        setScreen(MENU);
    }

    /** Saves and ends the MIDlet. */
    public void exit() {
        // Progress is saved before the loop is stopped and the MIDlet ends; the game thread stops
        // at its next check of running.
        save();
        running = false;
        instance = null;
        GameScreen.midlet.notifyDestroyed();
    }

    // --------------------------------------------------------------- screens

    public void setScreen(int id) {
        screenId = id;
        // Entering screen 4 starts a new submission each time.
        if (id == ONLINE) {
            startOnline();
        }
    }

    public int currentScreen() {
        return screenId;
    }

    public void showLevelSelect(int world, int stage) {
        // Worlds past 9 land on the last level: (12, 2) gives world 9, stage 5.
        this.world = Math.min(world, 9);
        this.stage = world > 9 ? 5 : stage;
    }

    public void showMessage(char[] text, char[] title) {
        showMessages(new char[][] { text }, title);
    }

    public void showMessages(char[][] lines, char[] title) {
        // Queued behind any earlier ones; while the queue is not empty, run() gives the board no
        // keys.
        messages.addElement(lines);
    }

    /** Online service configured: the MIDlet has handed over its properties. */
    public boolean isReady() {
        return GameScreen.midlet != null;
    }

    /** Screen 4: submits the level's score, then reads the level's list, on its own thread. */
    private void startOnline() {
        // The state the worker thread fills in is reset first, so paint shows a busy indicator and
        // no old list.
        busy = true;
        onlineResult = -1;
        onlineReply = new StringBuffer();
        entries = null;
        // Level and score are read here, on the calling thread, before the worker starts.
        final int level = currentLevel;
        final int points = GameScreen.board.getScore(0);
        new Thread() {
            public void run() {
                try {
                    // A negative result is a failure, and the list is then not fetched.
                    onlineResult = GameScreen.submitHighScore(level, String.valueOf(points), null, onlineReply);
                    if (onlineResult >= 0) {
                        DataInputStream in = GameScreen.fetchHighScore(level, 1, null);
                        if (in != null) {
                            GameScreen list = new GameScreen();
                            // The result of readEntries replaces the submission result.
                            onlineResult = list.readEntries(in);
                            entries = list;
                        } else {
                            onlineResult = -1;
                        }
                    }
                } finally {
                    // In finally, so busy clears even after a failure and a key can leave the
                    // screen.
                    busy = false;
                }
            }
        }.start();
    }

    // ------------------------------------------------------------------ paint

    public int getScreenWidth() {
        return getWidth();
    }

    public int getScreenHeight() {
        return getHeight();
    }

    public int getTextWidth() {
        return getScreenWidth();
    }

    protected void paint(Graphics g) {
        // The board paint and the menu draw over the board; screen 15 replaces it.
        needsRepaint = false;
        int w = getWidth();
        int h = getHeight();
        if (screenId == LEVEL_SELECT) {
            paintLevelSelect(g, w, h);
        } else {
            GameScreen.board.paint(g);
            if (screenId == MENU) {
                // The menu panel is w/2 wide and 60 high, centred; the highlight moves 24 pixels
                // per entry: with h = 320 it is at y 138 or 162.
                drawPanel(g, w / 2, 60, w / 4, h / 2 - 30, true);
                g.setColor(0xFFFF00);
                g.drawRect(w / 4 + 8, h / 2 - 22 + menuChoice * 24, w / 2 - 17, 20);
            } else if (screenId == ONLINE) {
                paintOnline(g, w, h);
            }
            // Screen 6 shows its own labels: FIRE/left soft key chooses, the right one resumes.
            drawSoftKeys(g, w, h, screenId == MENU ? selectLabel() : leftSoftKey,
                    screenId == MENU ? backLabel() : rightSoftKey);
        }
        // Messages are drawn last, over everything, and only the first queued one.
        if (!messages.isEmpty()) {
            int size = w * 7 / 8;
            // The box is 7/8 of the screen width and square, for example 210 pixels on a 240-pixel
            // screen.
            drawTextBox(g, size, null, new char[][][] { (char[][]) messages.firstElement() }, -15, 0);
        }
    }

    private void drawSoftKeys(Graphics g, int w, int h, char[] left, char[] right) {
        if (left != null) {
            // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, so the labels sit in the bottom
            // corners.
            font.drawText(g, left, 0, left.length, 2, h - 2, 36);
        }
        if (right != null) {
            font.drawText(g, right, 0, right.length, w - 2, h - 2, 40);
        }
    }

    private void paintLevelSelect(Graphics g, int w, int h) {
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        // A 6 by 10 grid: level i is in column i % 6 and row i / 6, so level 14 (shown as 15) is
        // column 2, row 2, matching the cursor's stage and world.
        int cw = w / 6;
        int ch = h / 10;
        for (int i = 0; i < LEVELS; i++) {
            int x = (i % 6) * cw;
            int y = (i / 6) * ch;
            g.setColor(levelFlags[i] ? 0x2060C0 : 0x303030);
            g.fillRect(x + 2, y + 2, cw - 4, ch - 4);
            g.setColor(0xFFFFFF);
            g.drawString(String.valueOf(i + 1), x + cw / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(0xFFFF00);
        g.drawRect(stage * cw + 1, world * ch + 1, cw - 3, ch - 3);
    }

    private void paintOnline(Graphics g, int w, int h) {
        drawPanel(g, w * 7 / 8, h / 2, w / 16, h / 4, true);
        int y = h / 4 + 20;
        // Yellow while busy, then red on failure or green on success.
        g.setColor(busy ? 0xFFFF00 : onlineResult < 0 ? 0xFF0000 : 0x00FF00);
        g.fillRect(w / 2 - 5, y, 10, 10);
        if (entries != null) {
            // entries.flagBits is the number of rows drawn from entryNames and entryValues.
            for (int i = 0; i < entries.flagBits; i++) {
                y += 14;
                g.drawString(entries.entryNames[i] + " " + entries.entryValues[i], w / 8, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public int drawLines(Graphics g, GameScreen font, char[][] lines, int x, int y, int width, int first, int count,
            boolean centre) {
        // Draws at most count lines from first; nothing when first is past the end.
        int n = Math.min(count, lines.length - first);
        int lineH = font.lineHeight();
        int yi = y;
        for (int i = 0; i < n; i++) {
            char[] line = lines[first + i];
            // Anchor 17 is TOP|HCENTER around the middle of width, 20 is TOP|LEFT at x.
            font.drawText(g, line, 0, line.length, centre ? x + width / 2 : x, yi, centre ? 17 : 20);
            yi += lineH + 3;
        }
        return n <= 0 ? y : y + n * lineH + (n - 1) * 3;
    }

    /** A square box centred on the screen: title, then the body paragraphs from line scroll. */
    public int drawTextBox(Graphics g, int size, char[][] title, char[][][] body, int p, int scroll) {
        int x = (getWidth() - size) / 2;
        int y = (getHeight() - size) / 2;
        drawPanel(g, size, size, x, y, true);
        Image side = getImage(29);
        Image band = getImage(30);
        // The side image's width gives the text margin and the band's height the top offset;
        // without them the margin is 1 and the offset 0.
        int margin = side == null ? 1 : side.getWidth();
        int top = y + (band == null ? 0 : band.getHeight());
        int lineH = font.lineHeight() + 3;
        // With size 210, a 10-pixel band and 15-pixel lines, (210 - 20) / 15 = 12 lines fit.
        int visible = Math.max(1, (size - 2 * (top - y)) / lineH);
        int total = 0;
        for (int i = 0; body != null && i < body.length; i++) {
            total += body[i] == null ? 0 : body[i].length;
        }
        // scroll is clamped to 0..total - visible and returned so the caller can keep the clamped
        // value: 20 lines with 12 visible allow up to 8.
        int max = Math.max(0, total - visible);
        scroll = Math.max(0, Math.min(scroll, max));
        // The caller's clip is saved here and restored after drawing, so the box's clip does not
        // leak out.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, top, size, size - 2 * (top - y));
        if (title != null) {
            top = drawLines(g, font, title, x + margin, top, size - 2 * margin, 0, title.length, true) + 3;
        }
        int line = 0;
        // Body lines are counted across all paragraphs; those before scroll are skipped and the
        // clip hides the ones below the box.
        for (int i = 0; body != null && i < body.length; i++) {
            for (int j = 0; body[i] != null && j < body[i].length; j++, line++) {
                if (line >= scroll) {
                    top = drawLines(g, font, body[i], x + margin, top, size - 2 * margin, j, 1, true) + 3;
                }
            }
        }
        g.setClip(cx, cy, cw, ch);
        return scroll;
    }

    /** A framed panel: image 29 gives the sides, image 30 the top and bottom band. */
    public void drawPanel(Graphics g, int w, int h, int x, int y, boolean fill) {
        // The images only give sizes; the frame is drawn as grey bars that thick, 1 pixel when an
        // image is missing.
        if (fill) {
            g.setColor(0x101040);
            g.fillRect(x, y, w, h);
        }
        Image side = getImage(29);
        Image band = getImage(30);
        g.setColor(0xC0C0C0);
        int sw = side == null ? 1 : side.getWidth();
        int bh = band == null ? 1 : band.getHeight();
        g.fillRect(x, y, w, bh);
        g.fillRect(x, y + h - bh, w, bh);
        g.fillRect(x, y, sw, h);
        g.fillRect(x + w - sw, y, sw, h);
    }

    // ---------------------------------------------------------------- images

    /** Image id 0..131, loaded on first use; null for -1 and for any image that is missing. */
    public Image getImage(int id) {
        // Ids outside 0..131 give null without loading.
        if (id < 0 || id >= images.length) {
            return null;
        }
        if (images[id] == null) {
            try {
                // A failed load is not cached, so the next call tries again.
                images[id] = Image.createImage("/i/" + id + ".png");
            } catch (Exception e) {
                return null;
            }
        }
        return images[id];
    }

    // ----------------------------------------------------------------- sounds

    /** The last player of each sound, closed when that sound plays again. */
    final Player[] sounds = new Player[GameScreen.soundFiles.length / 2];

    /** Plays pair id of GameScreen.soundFiles; a sound that cannot be played is skipped. */
    public void playSound(int id, int loops) {
        try {
            // The previous player of this sound is closed before a new one replaces it in its
            // slot.
            if (sounds[id] != null) {
                sounds[id].close();
            }
            // soundFiles holds pairs: resource path at 2 * id and content type at 2 * id + 1.
            InputStream in = getClass().getResourceAsStream(GameScreen.soundFiles[2 * id]);
            sounds[id] = Manager.createPlayer(in, GameScreen.soundFiles[2 * id + 1]);
            sounds[id].start();
        } catch (Throwable t) {
            // no sound
        }
    }

    // ------------------------------------------------------------------ texts

    /** First and last global text id of each table; the texts themselves are hidden. */
    private static final int[] TEXT_IDS = { 92, 157, 175, 210, -1, -1, 212, 238, 241, 287, 288, 297, 298, 311,
            312, 331, -1, -1, -1, -1, 373, 376 };

    /**
     * Table t uses the pair of TEXT_IDS at 2t and 2t + 1; a pair of -1 gives an empty table.
     */
    public char[][] getTextLines(int table) {
        if (textTables[table] == null) {
            int first = TEXT_IDS[2 * table];
            int last = TEXT_IDS[2 * table + 1];
            // Indexed by global id, so table 10 has 377 entries and only 373..376 are filled; the
            // ids below first stay null.
            char[][] texts = new char[last + 1][];
            for (int id = Math.max(first, 0); id <= last; id++) {
                texts[id] = new char[0];
            }
            textTables[table] = texts;
        }
        return textTables[table];
    }

    public char[] getText(int id, char[][] table, int tableNo) {
        // A given table is used as is; otherwise table tableNo is built or taken from the cache.
        return (table != null ? table : getTextLines(tableNo))[id];
    }

    public char[] menuLabel() {
        return menuStrings[373];
    }

    public char[] backLabel() {
        return menuStrings[374];
    }

    public char[] selectLabel() {
        return menuStrings[375];
    }

    /**
     * Puts args into the '%' places of text, one each in order, then breaks the result into lines
     * no wider than maxWidth, at spaces and line breaks. Always at least one line.
     */
    public static char[][] wrapText(GameScreen font, char[] text, int maxWidth, char[][] args) {
        // A '%' with no argument left is copied as is: "Hello %" with {"Bob"} gives "Hello Bob".
        StringBuffer filled = new StringBuffer();
        int arg = 0;
        for (int i = 0; text != null && i < text.length; i++) {
            if (text[i] == '%' && args != null && arg < args.length) {
                filled.append(args[arg++]);
            } else {
                filled.append(text[i]);
            }
        }
        char[] all = filled.toString().toCharArray();
        java.util.Vector lines = new java.util.Vector();
        int start = 0;
        while (start <= all.length) {
            int end = start;
            int lastSpace = -1;
            while (end < all.length && all[end] != '\n') {
                if (all[end] == ' ') {
                    lastSpace = end;
                }
                // The line grows until it gets wider than maxWidth; its first character always
                // fits, so a single wide character still makes a line.
                if (font.measureText(all, start, end + 1 - start) > maxWidth && end > start) {
                    // Breaks at the last space after start; a word wider than the line with no
                    // such space is cut at that character.
                    if (lastSpace > start) {
                        end = lastSpace;
                    }
                    break;
                }
                end++;
            }
            char[] line = new char[end - start];
            System.arraycopy(all, start, line, 0, line.length);
            lines.addElement(line);
            // Skips the space or line break the line ended on; a cut inside a word restarts at
            // end, so that character is not lost.
            start = end + 1;
            // Text ending in a line break gives a last empty line, and empty text gives one empty
            // line.
            if (end == all.length) {
                break;
            }
            if (all[end] != ' ' && all[end] != '\n') {
                start = end;
            }
        }
        char[][] result = new char[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    // ------------------------------------------------------------- level data

    /**
     * Reads /levels.txt: one line per level, fields separated by blanks: time limit (s), score
     * target, completed target, feature bits, dual (0/1), pattern flag bits, shape mask, marker
     * count, hidden bonus cell, story title and text ids, special cells (cell:code,... or -), and
     * the chance script (100 characters, '.' = none, or -).
     */
    private void loadLevels() {
        // Levels with no line, or after a line that fails to parse, keep zero data and no pairs or
        // script.
        levelData = new int[LEVELS][11];
        levelPairs = new byte[LEVELS][];
        chanceScripts = new byte[LEVELS][];
        try {
            InputStream in = getClass().getResourceAsStream("/levels.txt");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1) {
                bytes.write(c);
            }
            in.close();
            String text = new String(bytes.toByteArray());
            int level = 0;
            int pos = 0;
            // Blank lines and lines starting with '#' are skipped and do not count as levels;
            // lines after the sixtieth level are ignored.
            while (pos < text.length() && level < LEVELS) {
                int end = text.indexOf('\n', pos);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(pos, end).trim();
                pos = end + 1;
                if (line.length() == 0 || line.charAt(0) == '#') {
                    continue;
                }
                // Runs of blanks count as one separator, since split drops empty parts.
                String[] fields = split(line, ' ');
                for (int i = 0; i < 11; i++) {
                    levelData[level][i] = Integer.parseInt(fields[i]);
                }
                if (!fields[11].equals("-")) {
                    String[] pairs = split(fields[11], ',');
                    levelPairs[level] = new byte[pairs.length * 2];
                    for (int i = 0; i < pairs.length; i++) {
                        int colon = pairs[i].indexOf(':');
                        // "12:3,40:1" becomes the bytes 12, 3, 40, 1.
                        levelPairs[level][2 * i] = (byte) Integer.parseInt(pairs[i].substring(0, colon));
                        levelPairs[level][2 * i + 1] = (byte) Integer.parseInt(pairs[i].substring(colon + 1));
                    }
                }
                if (!fields[12].equals("-")) {
                    chanceScripts[level] = new byte[100];
                    for (int i = 0; i < 100; i++) {
                        char ch = fields[12].charAt(i);
                        // A digit becomes its value ('7' gives 7) and '.' becomes -1, the "none"
                        // lookupChance returns.
                        chanceScripts[level][i] = (byte) (ch == '.' ? -1 : ch - '0');
                    }
                }
                level++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String[] split(String text, char separator) {
        // Empty parts are dropped: "a  b" gives "a" and "b", and an empty text gives no part.
        java.util.Vector parts = new java.util.Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf(separator, start);
            if (end < 0) {
                end = text.length();
            }
            if (end > start) {
                parts.addElement(text.substring(start, end));
            }
            start = end + 1;
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static int getTimeLimit(int level) {
        return instance.levelData[level][0];
    }

    public int getScoreTarget(int level) {
        return levelData[level][1];
    }

    public int getCompletedTarget(int level) {
        return levelData[level][2];
    }

    public boolean hasFeature(int level, int bit) {
        return (levelData[level][3] & (1 << bit)) != 0;
    }

    public boolean isDual(int level) {
        return levelData[level][4] != 0;
    }

    public int getPatternFlags(int level) {
        return levelData[level][5];
    }

    public int getShapeMask(int level) {
        return levelData[level][6];
    }

    public int getMarkerCount(int level) {
        return levelData[level][7];
    }

    public int getBonusCell(int level) {
        return levelData[level][8];
    }

    public static boolean getLevelStory(int level, int[] ids) {
        int[] data = instance.levelData[level];
        // A negative title id means the level has no story; otherwise ids, when given, gets the
        // title and text ids.
        if (data[9] < 0) {
            return false;
        }
        if (ids != null) {
            ids[0] = data[9];
            ids[1] = data[10];
        }
        return true;
    }

    public int lookupChance(int level, int call, int column) {
        byte[] script = chanceScripts[level];
        // The script is 20 calls of 5 columns: call 3, column 2 reads entry 17. -1 for no script,
        // calls past 19 or a '.' entry.
        return script == null || call >= 20 ? -1 : script[call * 5 + column];
    }

    public void selectLevel(int level) {
        // world and stage follow from the level: level 27 is world 4, stage 3.
        currentLevel = level;
        world = level / 6;
        stage = level % 6;
        actionPairs = levelPairs[level];
    }

    public boolean unlockNextLevel() {
        // No flag is changed here: the game moves on to the next level only when it is already
        // unlocked, exists and isTrial() is false.
        if (isTrial() || currentLevel + 1 >= LEVELS || !levelFlags[currentLevel + 1]) {
            return false;
        }
        selectLevel(currentLevel + 1);
        return true;
    }

    // ------------------------------------------------------- licence checks

    public static boolean isTrial() {
        return !licensed;
    }

    public static boolean isRestricted() {
        return !licensed;
    }

    public static boolean progressLocked() {
        return !licensed;
    }

    /** The outcome of a gamble: a random yes or no. */
    public static boolean coinFlip() {
        // Only the lowest bit of the random int decides.
        return (instance.random.nextInt() & 1) == 0;
    }

    // --------------------------------------------------------------- progress

    public void setUnlocked(int level, boolean unlocked) {
        // Level 60 is the extra flag past the last level; save() and load() keep it too.
        levelFlags[level] = unlocked;
    }

    public int getBestScore(int level) {
        return bestScores[level];
    }

    public void setBestScore(int level, int value) {
        bestScores[level] = value;
    }

    public int getBestTime(int level) {
        return bestTimes[level];
    }

    public void setBestTime(int level, int value) {
        bestTimes[level] = value;
    }

    public int getBestCompleted(int level) {
        return bestCompleted[level];
    }

    public void setBestCompleted(int level, int value) {
        bestCompleted[level] = value;
    }

    public boolean isPerfect(int level) {
        return perfect[level];
    }

    public void setPerfect(int level, boolean value) {
        perfect[level] = value;
    }

    public boolean hasBonus(int level) {
        return bonusFound[level];
    }

    public void setBonus(int level, boolean value) {
        bonusFound[level] = value;
    }

    public boolean isStoryShown(int level) {
        return storyShown[level];
    }

    public void markStoryShown(int level) {
        storyShown[level] = true;
    }

    public void countPick() {
        totalPicks++;
    }

    public void countPattern() {
        totalPatterns++;
    }

    public boolean isAchievementShown(int k) {
        return (achievementBits & (1 << k)) != 0;
    }

    public void markAchievementShown(int k) {
        achievementBits |= 1 << k;
    }

    /**
     * True when any bit of mask is set.
     */
    public boolean isTutorialShown(int mask) {
        return (tutorialShownBits & mask) != 0;
    }

    public void markTutorialShown(int mask) {
        tutorialShownBits |= mask;
    }

    /** A chapter is complete once its bonus level is unlocked. */
    public boolean isChapterComplete(int chapter) {
        // The stage 5 flag of the chapter: chapter 2 looks at level 17.
        return levelFlags[chapter * 6 + 5];
    }

    public boolean isChapterCompletionShown(int chapter) {
        return (chapterCompletionBits & (1 << chapter)) != 0;
    }

    public void markChapterCompletionShown(int chapter) {
        chapterCompletionBits |= 1 << chapter;
    }

    public boolean isChapterAnnounced(int chapter) {
        return (chapterAnnouncedBits & (1 << chapter)) != 0;
    }

    public void markChapterAnnounced(int chapter) {
        chapterAnnouncedBits |= 1 << chapter;
    }

    public void setPendingLevel(int level) {
        pendingLevel = level;
    }

    public void setPendingChapter(int chapter) {
        pendingChapter = chapter;
    }

    public Object captureState() {
        // Only the current level number, boxed.
        return new Integer(currentLevel);
    }

    /** Writes the progress to one record. */
    public void save() {
        // Record layout: 60 levels of three ints and three booleans (900 bytes), 61 level flags,
        // then 12 ints (48 bytes), 1009 bytes in all; load() must read the same order.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < LEVELS; i++) {
                out.writeInt(bestScores[i]);
                out.writeInt(bestTimes[i]);
                out.writeInt(bestCompleted[i]);
                out.writeBoolean(perfect[i]);
                out.writeBoolean(bonusFound[i]);
                out.writeBoolean(storyShown[i]);
            }
            for (int i = 0; i <= LEVELS; i++) {
                out.writeBoolean(levelFlags[i]);
            }
            int[] counters = { highestLevel, starCount, bonusCount, totalGold, totalPicks, totalPatterns, achievementBits,
                    tutorialShownBits, chapterCompletionBits, chapterAnnouncedBits, pendingLevel, pendingChapter };
            for (int i = 0; i < counters.length; i++) {
                out.writeInt(counters[i]);
            }
            byte[] data = bytes.toByteArray();
            // The store is created when missing; the progress is record 1, added on the first save
            // and overwritten after that.
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads the record written by save(); without one, the first-start state stays. */
    private void load() {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            // Without a record nothing changes, so the field defaults stay, with pendingLevel and
            // pendingChapter at -1.
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            if (data == null) {
                return;
            }
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
            for (int i = 0; i < LEVELS; i++) {
                bestScores[i] = in.readInt();
                bestTimes[i] = in.readInt();
                bestCompleted[i] = in.readInt();
                perfect[i] = in.readBoolean();
                bonusFound[i] = in.readBoolean();
                storyShown[i] = in.readBoolean();
            }
            for (int i = 0; i <= LEVELS; i++) {
                levelFlags[i] = in.readBoolean();
            }
            highestLevel = in.readInt();
            starCount = in.readInt();
            bonusCount = in.readInt();
            totalGold = in.readInt();
            totalPicks = in.readInt();
            totalPatterns = in.readInt();
            achievementBits = in.readInt();
            tutorialShownBits = in.readInt();
            chapterCompletionBits = in.readInt();
            chapterAnnouncedBits = in.readInt();
            pendingLevel = in.readInt();
            pendingChapter = in.readInt();
        } catch (Exception e) {
            // an unreadable record starts from the first-start state
            levelFlags = new boolean[LEVELS + 1];
            // Fields read before the failure are reset too, so a short or damaged record never
            // leaves half-loaded progress.
            bestScores = new int[LEVELS];
            bestTimes = new int[LEVELS];
            bestCompleted = new int[LEVELS];
            perfect = new boolean[LEVELS];
            bonusFound = new boolean[LEVELS];
            storyShown = new boolean[LEVELS];
            highestLevel = starCount = bonusCount = totalGold = totalPicks = totalPatterns = 0;
            achievementBits = tutorialShownBits = chapterCompletionBits = chapterAnnouncedBits = 0;
            pendingLevel = pendingChapter = -1;
        }
    }
}

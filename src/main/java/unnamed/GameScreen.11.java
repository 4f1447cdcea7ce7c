package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameScreen {
    private static final int[] BASE_TABLE;
    public static final int[][] ENTRY_TABLE;
    public static final String[] STRINGS;
    public static final int[] FIRST_TABLE;
    public static final int[] SECOND_TABLE;
    public static final int[] LEVEL_VALUES;
    private int[] ranks;
    private byte[] cellSlots;
    private GameScreen[] children;
    private int[] slotData;
    private int heightFixed;
    private boolean[] cellStates;
    private int[] intArr6;
    private int[] values6;
    private int[] intArr7;
    private int[] values7;
    private int[] intArr8;
    private int[] values8;
    private int[] intArr9;
    private int top;
    private int cellSizeFixed;
    public Vector entries;
    private static int counter;
    private static int[] lookupTable;
    private static int[] tableValues;
    private static int baseTick;
    public static short[] frameData;
    public static GameScreen aboutScreen;
    public static MIDlet midlet;
    public static GameScreen activeView;
    public static String appProperty = "";
    public static GameScreen menuScreen;
    public static GameScreen current;
    public static GameScreen helpMenu;
    public static GameScreen pauseScreen;
    public static GameScreen optionsScreen;
    public static GameScreen infoScreen;
    public static GameScreen gridSprite;
    private int cachedCount;
    private int[] markers;
    private long startTime;
    private boolean loaded;
    private char[][] textLines;
    private int[] columnWidths;
    private long lastTick;
    private int moveToX;
    private Game game;
    public Image image;
    public int amount;
    public int[] stats;
    public GameScreen parent;
    public boolean[] enabled;
    public int[] counts;
    public int changeTimer;
    public boolean statsChanged;
    public int total;
    public boolean[] entryFlags;
    public int[] costs;
    public boolean[] activeFlags;
    public GameScreen primaryScreen;
    public GameScreen secondaryScreen;
    public boolean running;
    public int anchor;
    public int index;
    public Object[] objects;
    public int cursorColumn;
    public int depth;
    public int[] limits;
    public int childIndex;
    public int[] bonusValues;
    public boolean visible;
    public int cursorRow;
    public int selection;
    public int step;
    public GameScreen owner;
    public int position;
    public GameScreen previous;
    public int maxX;
    public boolean finished;
    public int flagBits;
    public int tick;
    public int[] baseValues;
    public int[] gridValues;
    public int width;
    public int height;
    public boolean marked;
    public GameScreen linkedScreen;
    public boolean[] unlocked;
    public int scrollPos;
    public boolean attached;
    public int cellSize;
    public boolean busy;
    public boolean closing;
    public Game ownerGame;
    public int elapsed;
    public GameScreen ownerScreen;
    public boolean modeActive;
    public int mode;
    public int level;
    public int pendingIndex;
    public GameScreen nextScreen;
    public boolean measured;

    public void addStat(int stat, int delta) {
        stats[stat] += delta;
        if (!Game.instance.isStageCleared(Game.instance.currentStage) && !statsChanged) {
            statsChanged = true;
            changeTimer = 0;
        }
    }

    public int[] getAvailableIndices() {
        Vector vector = new Vector();
        for (int i = 0; i < 25; i++) {
            if (isAvailable(Game.instance.currentStage, i)) {
                vector.addElement(new Integer(i));
            }
        }
        if (!vector.isEmpty()) {
            int[] result = new int[vector.size()];
            for (int i = 0; i < vector.size(); i++) {
                result[i] = ((Integer) vector.elementAt(i)).intValue();
            }
            return result;
        }
        return null;
    }

    public boolean allAvailableDone() {
        for (int i = 0; i < 25; i++) {
            if (isAvailable(Game.instance.currentStage, i) && !isDone(i)) {
                return false;
            }
        }
        return true;
    }

    public boolean allDone() {
        for (int i = 0; i < 25; i++) {
            if (!isDone(i)) {
                return false;
            }
        }
        return true;
    }

    public static short readValue(DataInputStream stream, int type) throws IOException {
        switch (type) {
            case 0:
                return (short) stream.readUnsignedByte();
            case 1:
                return (short) stream.readUnsignedShort();
            case 2:
                return (short) stream.readByte();
            case 3:
                return stream.readShort();
            default:
                return 0;
        }
    }

    /** Parses a decimal string (dot or comma as separator) into a 20.12 fixed-point value; returns 0 on bad input. */
    public static int parseFixed(String s) {
        int negative = 0;
        int dotSeen = 0;
        long intPart = 0L;
        long fracPart = 0L;
        int scale = 1;
        for (int pos = 0; pos < s.length(); pos++) {
            switch (s.charAt(pos)) {
                case ',':
                case '.':
                    if (dotSeen == 0) {
                        dotSeen = 1;
                        break;
                    }
                    return 0;
                case '-':
                    if (pos == 0) {
                        negative = 1;
                        break;
                    }
                    return 0;
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    if (dotSeen == 0) {
                        intPart = intPart * 10 + (s.charAt(pos) - 48);
                        break;
                    }
                    scale *= 10;
                    fracPart = fracPart * 10 + (s.charAt(pos) - 48);
                    break;
                default:
                    return 0;
            }
        }
        int result = (int) (intPart << 12 | (fracPart << 12) / scale);
        if (negative == 0) {
            return result;
        }
        return -result;
    }

    public static int mapFlagToIndex(int flag) {
        switch (flag) {
            case 2:
                return 5;
            case 4:
                return 3;
            case 8:
                return 6;
            case 16:
                return 2;
            case 32:
                return 7;
            case 64:
                return 1;
            case 128:
                return 4;
            default:
                return 0;
        }
    }

    /** Advances the current mode and returns the level value it yields, or 0. */
    public int stepMode() {
        if (modeActive) {
            switch (mode) {
                case 0:
                    setMode(2);
                    break;
                case 1:
                    {
                        int value = LEVEL_VALUES[level];
                        setMode(2);
                        return value;
                    }
                case 2:
                    {
                        if (level + 1 < 9) {
                            level++;
                        }
                        int value = LEVEL_VALUES[level];
                        pendingIndex = -1;
                        return value;
                    }
                default:
                    break;
            }
        }
        return 0;
    }

    /** Looks up the id in the game's flag pairs (id, marker). */
    public static boolean isSpecial(int id) {
        byte[] flags = Game.instance.flagData;
        if (flags != null) {
            for (int pos = 0; pos < flags.length; pos += 2) {
                if (id == flags[pos] && flags[pos + 1] == 103) {
                    return true;
                }
            }
        }
        return false;
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public GameScreen(String path, int kind) {
        this(loadImage(path));
    }

    public GameScreen(boolean flag0, boolean flag1) {
        this(false, false, false);
        lookupTable = toIntArray(221,
                "");
        tableValues = toIntArray(172,
                "");
        intArr6 = new int[counter];
        values6 = new int[counter];
        intArr7 = new int[counter];
        values7 = new int[counter];
        intArr8 = new int[counter];
        values8 = new int[counter];
        intArr9 = new int[counter];
        heightFixed = height << 12;
        cellSizeFixed = cellSize << 12;
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9) {
        this(false, false, false, false, false);
        linkedScreen = pauseScreen;
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10) {
        this(false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12) {
        this(false, false, false, false, false, false, false, false, false, false, false);
    }

    public void start() {
        elapsed = 0;
        running = true;
        selection = -1;
    }

    public void finish() {
        finished = true;
        elapsed = 0;
    }

    public void clearBusy() {
        busy = false;
    }

    public void resetStep() {
        step = 0;
    }

    public void mark() {
        marked = true;
    }

    public void requestClose() {
        closing = true;
    }

    public void resetNextScreen() {
        nextScreen.reset(0, 0, 0, true);
    }

    public int measureText(char[] text, int offset, int length) {
        return drawText(null, text, offset, length, 0, 0, 0);
    }

    public int getBaseValue(int slot) {
        return baseValues[slot];
    }

    public int getBonusValue(int slot) {
        return bonusValues[slot];
    }

    public int getRank(int slot) {
        return ranks[slot];
    }

    public int getStat(int stat) {
        return stats[stat];
    }

    public int getCost(int slot) {
        return costs[slot];
    }

    public boolean isUnlocked(int slot) {
        return unlocked[slot];
    }

    public boolean isActive(int slot) {
        return activeFlags[slot];
    }

    public boolean isEnabled(int slot) {
        return enabled[slot];
    }

    public final Object getObject(int slot) {
        return objects[slot];
    }

    public static void allocFrameData(int size) {
        frameData = new short[size];
    }

    public static void setBaseTick(int baseTick) {
        GameScreen.baseTick = baseTick;
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
            boolean flag18, boolean flag19) {}

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17) {}

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false);
        moveToX = toInt(mulFixed(2457, Game.instance.getScreenWidth() << 12));
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false);
        maxX = mulFixed(1957, Game.instance.getScreenHeight() << 12);
        top = mulFixed(2490, Game.instance.getScreenHeight() << 12);
        measured = true;
    }

    public GameScreen(Game game) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false);
        attached = true;
        gridSprite = this;
        this.game = game;
        scrollPos = -1;
        ownerGame = this.game;
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
        this(false, false, false, false, false, false, false, false, false);
        costs = new int[5];
        activeFlags = new boolean[5];
        anchor = -1;
        primaryScreen = activeView;
        secondaryScreen = menuScreen;
        clearPressed();
    }

    public GameScreen(boolean flag0) {
        this(false, false, false, false);
        entryFlags = new boolean[ENTRY_TABLE.length];
        resetEntries();
    }

    /** Removes a slot by moving the last one into its place. */
    public void removeCellSlot(int slot) {
        cellSlots[slot] = cellSlots[cachedCount - 1];
        cellSlots[cachedCount - 1] = -1;
        cachedCount--;
    }

    public void clearFlagBit(int bit) {
        flagBits &= ~(1 << bit);
    }

    public void setCursor(int cursorRow, int cursorColumn) {
        this.cursorRow = cursorRow;
        this.cursorColumn = cursorColumn;
        updateCursor();
    }

    public static void configure(MIDlet midlet, String appProperty) {
        GameScreen.midlet = midlet;
        GameScreen.appProperty = appProperty;
    }

    public void queueMessage(int first, int second, int third) {
        showMessage(first, second, third, null);
    }

    /** Converts 20.12 fixed point to int, rounding to nearest. */
    public static int toInt(int fixed) {
        return fixed + 2048 >> 12;
    }

    public static int toFixed(int value) {
        return value << 12;
    }

    public int headerValue() {
        return ((int[]) ((Object[]) objects[0])[0])[1];
    }

    public int firstChildValue() {
        return getChild().getValues()[0];
    }

    public int countFocusable() {
        return countCellsBefore(getLevelData().length);
    }

    public GameScreen getChild() {
        return children[childIndex];
    }

    public void advanceStep() {
        step++;
    }

    public int gridValue(int row, int column) {
        return gridValues[row * 5 + column];
    }

    public int scaledStat(int stat, int grade) {
        return (5 - grade) * 1 * stats[stat] / 10;
    }

    public static int divFixed(int dividend, int divisor) {
        return (int) (((long) dividend << 24) / divisor >> 12);
    }

    public static int mulFixed(int first, int second) {
        return (int) ((long) first * second >> 12);
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
        initLayout();
        parent = current;
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11) {
        this(false, false, false, false, false, false);
        ownerScreen = linkedScreen;
    }

    public static DataInputStream openResource(String path) {
        InputStream resourceAsStream = path.getClass().getResourceAsStream(path);
        return new DataInputStream(resourceAsStream);
    }

    public static HttpConnection openConnection() throws IOException {
        return (HttpConnection) Connector.open(midlet.getAppProperty("").trim());
    }

    public static Game getGame() {
        return Game.instance;
    }

    public static boolean isGameRunning() {
        return Game.isRunning();
    }
}

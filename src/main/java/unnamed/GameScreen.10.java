package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameScreen {
    private static final int[] digitWidths;
    private static final int[] cycleValues;
    public static final String[] labels;
    public static final int[] sizes;
    public static final int[] flagMasks;
    private Vector animations;
    private int[] cellYs;
    private byte[] cellSlots;
    private Vector frames;
    private GameScreen[] children;
    private int[] cellTypes;
    private int currentState;
    private int cursor2;
    private int[] columnWidths;
    private boolean[] enabled;
    private int[] targetX;
    private int[] targetY;
    private int maxX;
    private int fixedTop;
    public Vector events;
    public int cellSize2;
    public int pendingCount;
    public static short[] frameData;
    public static GameScreen mainInstance;
    public static MIDlet midlet;
    public static GameScreen activeView;
    public static String appProperty = "";
    public static GameScreen menuScreen;
    public static GameScreen aboutScreen;
    public static GameScreen current;
    public static GameScreen freeStyle;
    public static GameScreen helpMenu;
    public static GameScreen calledStyle;
    private int cachedCount;
    private GameScreen cursorSprite;
    private boolean animating;
    private char[][] infoLines;
    private char[][] hintLines;
    private int fadeStep;
    private int cursor;
    private int menuState;
    private int elapsed;
    private long blinkStart;
    private long timestamp;
    private int ammo;
    private int blinkElapsed;
    public int cellSize;
    public int[] counts;
    public int baseValue;
    public int[] indices;
    public boolean dirty;
    public int scrollPos;
    public Image backImage;
    public boolean[] enabledSlots;
    public int[] costs;
    public boolean[] activeFlags;
    public GameScreen highlightFont;
    public int focusIndex;
    public int anchor;
    public Object[] items;
    public int bufferSize;
    public int cellWidth;
    public int columnCount;
    public int[] cellNumbers;
    public int childIndex;
    public int[] cellXs;
    public boolean animated;
    public int direction;
    public GameScreen parent;
    public int baseIndex;
    public int[] labelIds;
    public int boardWidth;
    public int lastCalledIndex;
    public boolean fadingIn;
    public int boardTop;
    public GameScreen backMenu;
    public int direction2;
    public int boardWidth2;
    public GameScreen parent2;
    public int boardLeft;
    public boolean finished;
    public int flagBits;
    public int[] cellIndices;
    public int width;
    public int height2;
    public char[][] descriptionLines;
    public char[][] helpLines;
    public char[][] labelSet3;
    public char[][] dialogText;
    public char[][] buttonText;
    public char[][] labelSet6;
    public boolean active2;
    public GameScreen counterFont;
    public int anchorX;
    public int anchorY;
    public int barX;
    public int cellSize3;
    public int cellH;
    public boolean active3;
    public int menuMode;
    public int anchorX2;
    public int anchorY2;
    public int barY;
    public GameScreen bottomBar;

    public void setPageIndex(int index) {
        int[] data = (int[]) getItem(0);
        data[2] = index;
        if (data[1] != -3) {
            // Result (data[7]) becomes the number of lines in all levels before the new page; a
            // total of -3 skips this recount.
            data[7] = countCellsBefore(data[2]);
        }
    }

    public void handleKey(int type, int key) {
        GameScreen sprite = cursorSprite;
        if (sprite != null) {
            // Type 6 handles keys 304 to 307 and 310, and type 1 handles keys 231 to 235; other
            // types are ignored.
            if (type != 6) {
                if (type == 1) {
                    // Key 231 falls through without returning; this makes no difference since
                    // nothing follows.
                    if (key == 231) {
                        sprite.moveTo(4, 1, 0, true);
                    } else if (key == 235 || key == 233 || key == 232) {
                        sprite.moveTo(5, 1, 0, true);
                        return;
                    }
                }
            } else if (key == 304 || key == 305 || key == 306 || key == 310) {
                sprite.moveTo(2, 1, 0, true);
                return;
            } else if (key == 307) {
                sprite.moveTo(3, 1, 0, true);
                return;
            }
        }
    }

    public void releaseKey(int type) {
        GameScreen sprite = cursorSprite;
        if (sprite != null) {
            if (type != 6) {
                if (type == 1) {
                    // A release sends the same action with -1 as a press sends with +1, so a press
                    // and its release cancel out.
                    sprite.moveTo(4, -1, 0, true);
                    return;
                }
            } else {
                sprite.moveTo(2, -1, 0, true);
            }
        }
    }

    public void reload() {
        // Slots are cleared first so pickRandomCells starts from all -1 entries; clearSlots also
        // zeroes cachedCount, which is refilled just after.
        clearSlots();
        cachedCount = Game.instance.getItemCount(Game.instance.currentIndex);
        // At most five cells are picked, matching the five entries of cellSlots.
        if (5 < cachedCount) {
            cachedCount = 5;
        }
        pickRandomCells();
    }

    public boolean hasMoreRows() {
        if (Game.instance.isCompleted(Game.instance.currentIndex) && counts[0] <= counts[1]) {
            return false;
        }
        return true;
    }

    public boolean canAdvance() {
        if (isBelowLimit() && !Game.instance.hasFlag(Game.instance.currentIndex, 0) && baseIndex >= 16) {
            return true;
        }
        return false;
    }

    // Bit mask of the special levels (0, 15 and 19)
    public boolean isSpecialLevel() {
        // 557057 is 0x88001, bits 0, 15 and 19, so only those three baseIndex values match;
        // baseIndex must lie in 0..31 or the shift wraps.
        if ((557057 & (1 << baseIndex)) != 0) {
            return true;
        }
        return false;
    }

    public static boolean hasBit(int id, int bit) {
        int flags = Game.instance.getFlags(id);
        // Fails only for unset bits; bit must be in 0..31.
        if (flags != 0 && (flags & (1 << bit)) != 0) {
            return true;
        }
        return false;
    }

    public boolean hasPending() {
        if (!frames.isEmpty()) {
            return true;
        }
        return false;
    }

    public boolean hasSelection() {
        if (menuState == 0) {
            return false;
        }
        return true;
    }

    public boolean isBelowLimit() {
        if (baseIndex >= 20) {
            return false;
        }
        return true;
    }

    public boolean isCellFree(int index) {
        int value = cellNumbers[index];
        // Values 0 to 99 mark a cell as taken; negatives and 100 or more count as free.
        if (value >= 0 && 100 > value) {
            return false;
        }
        return true;
    }

    public boolean isFlagSet(int bit) {
        // bit must be in 0..31; a larger shift wraps.
        if (((flagBits >> bit) & 1) != 1) {
            return false;
        }
        return true;
    }

    public int valueOf(int index) {
        int value = indices[index] + baseValue;
        if (value != 0) {
            return value;
        }
        // A zero sum is turned into 1, so callers never get 0, for example when dividing by it.
        return 1;
    }

    public void clearState(boolean resetCount) {
        childIndex = 0;
        fadeStep = 0;
        bufferSize = 0;
        // When false, columnCount is kept, so the children added so far stay in use.
        if (resetCount) {
            columnCount = 0;
        }
    }

    public void updateFrame() {
        short[] frameTable = frameData;
        if (parent != null) {
            // Each frame record takes 7 shorts in frameData, starting at header[2] of the parent;
            // entry 2 is the left edge and entry 3 the column count.
            int base = parent.getHeader()[2] + (boardWidth * 7);
            boardLeft = frameTable[base + 2];
            columnCount = frameTable[base + 3];
        }
    }

    public void setActive(boolean active) {
        // Only a change to active runs the bottom-bar action, so repeated calls do nothing.
        if (active2 != active) {
            active2 = active;
            if (active2) {
                bottomBar.moveTo(1, 1, 0, true);
            }
        }
    }

    public void setDismissed(boolean dismissed) {
        if (animating != dismissed) {
            // Blink timing is zeroed only when entering the dismissed state.
            if (dismissed) {
                blinkStart = 0;
                blinkElapsed = 0;
            }
            animating = dismissed;
        }
    }

    public void setMode(int mode) {
        menuMode = mode;
        switch (menuMode) {
            case 0:
                anchorX2 = 0;
                return;
            case 2:
                anchorY2 = -1;
                break;
        }
    }

    public void setDirection(int dir) {
        direction = dir;
        // Directions 0 to 2 give +1, 3 and 4 give -1, and any other value, such as -1, gives 0.
        switch (dir) {
            case 0:
            case 1:
            case 2:
                direction2 = 1;
                return;
            case 3:
            case 4:
                direction2 = -1;
                return;
            default:
                direction2 = 0;
                return;
        }
    }

    private void clearSlots() {
        for (int i = 0; i < cellSlots.length; i++) {
            cellSlots[i] = -1;
        }
        cachedCount = 0;
    }

    public void clearFlags() {
        for (int i = 0; i < enabledSlots.length; i++) {
            enabledSlots[i] = false;
        }
    }

    public void resetCells() {
        for (int i = 0; i < cellIndices.length; i++) {
            cellIndices[i] = -1;
        }
    }

    public void clearPressed() {
        for (int i = 0; i < 5; i++) {
            // Only the first five entries are reset; costs and activeFlags must hold at least
            // five.
            setHeight(i, -1);
            activeFlags[i] = false;
        }
    }

    public void pressAll() {
        for (int i = 0; i < 5; i++) {
            activeFlags[i] = true;
        }
    }

    public boolean hasAnyCell() {
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                if (getCell(col, row) != -1) {
                    return true;
                }
            }
        }
        return false;
    }

    public int findFirstCell() {
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                if (getCell(col, row) != -1) {
                    // Returns column * 5 + row, so findFirstCell(col, row) for getCell(1, 2) gives
                    // 7; rows are scanned outer, so the first hit is the lowest row, not the
                    // lowest index.
                    return (col * 5) + row;
                }
            }
        }
        return -1;
    }

    public int indexOfSlot(int slot) {
        for (int i = 0; i < cellSlots.length; i++) {
            if (cellSlots[i] == slot) {
                return i;
            }
        }
        return -1;
    }

    private int countCellsBefore(int index) {
        int count = 0;
        char[][][] levels = getLevelData();
        for (int i = 0; i < index; i++) {
            // index must not exceed the number of levels, or this throws.
            count += levels[i].length;
        }
        return count;
    }

    public void initSlots(int n) {
        int i = 0;
        // Slot 1 holds the level lines, slot 2 the values, and slot 3 the widths, all of length n;
        // widths start at -1.
        setSlot(1, new char[n][0][0]);
        setSlot(2, new int[n]);
        int[] slots = new int[n];
        while (i < n) {
            slots[i] = -1;
            i++;
        }
        setSlot(3, slots);
    }

    // The first char holds the count; chars above 32767 encode negative values
    public static int[] parseIntArray(int index, String text) {
        // A char is unsigned, so the count runs from 0 to 65535 and is never negative.
        char count = text.charAt(index);
        int[] values = new int[count];
        // Reads from index + 1 onward, because the char at index is the element count; a count
        // char of 0 gives an empty array without reading further.
        int i = 0;
        index++;
        while (i < count) {
            int value = text.charAt(index);
            index++;
            // Chars above 32767 stand for negatives: 32768 becomes -1 and 65535 becomes -32768, so
            // one char covers -32768 to 32767.
            if (value > 32767) {
                value = 32767 - value;
            }
            values[i] = value;
            i++;
        }
        return values;
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3) {
        // Cells 0..4 sit in one column at row 5, cells 5..9 along the bottom edge, and cells 10
        // and 11 in the corners; a quarter of image 7 is the margin.
        this(false, false, false, false, false,
                false, false, false, false, false,
                false, false, false);
        cellXs = new int[12];
        cellYs = new int[12];
        cellTypes = new int[12];
        columnWidths = new int[12];
        int i = 0;
        int slot = 0;
        enabled = new boolean[12];
        Image image = Game.instance.getImage(7);
        int quarterWidth = image.getWidth() >> 2;
        int quarterHeight = image.getHeight() >> 2;
        while (i <= 4) {
            cellXs[i] = rowY(5) + quarterWidth;
            cellYs[i] = centerXOf(slot);
            i++;
            slot++;
        }
        int index = 5;
        int k = 0;
        while (index <= 9) {
            cellXs[index] = centerYOf(k);
            cellYs[index] = width - quarterHeight;
            index++;
            k++;
        }
        cellXs[10] = boardWidth2;
        cellYs[10] = width - quarterHeight;
        cellXs[11] = rowY(5) + quarterWidth;
        cellYs[11] = width - quarterHeight;
    }

    public void setTitle(char[] title) {
        if (title != null) {
            Image image = Game.instance.getImage(29);
            GameScreen screen = Game.instance.font;
            int ammo = this.ammo;
            int offset;
            // With no image 29 the margin is 1; otherwise it is twice the image width.
            if (image != null) {
                offset = image.getWidth() << 1;
            } else {
                offset = 1;
            }
            // A null title clears infoLines instead of wrapping text.
            infoLines = Game.wrapText(screen, title, ammo - offset, (char[][]) null);
            return;
        }
        infoLines = (char[][]) null;
    }

    public void setHintText(char[] text) {
        Image image = Game.instance.getImage(29);
        GameScreen screen = Game.instance.font;
        int ammo = this.ammo;
        int offset;
        if (image != null) {
            offset = image.getWidth() << 1;
        } else {
            offset = 1;
        }
        hintLines = Game.wrapText(screen, text, ammo - offset, (char[][]) null);
        scrollPos = 0;
    }

    public void updateCell(int cell, int[] values) {
        // With no children there is nothing to interpolate, so anchor keeps its old value.
        if (columnCount != 0) {
            int local = cell - fadeStep;
            // Moving past one child's span carries the leftover into the next child, but
            // childIndex never passes columnCount - 1, so points beyond the last child stay on it.
            if (local >= getParentValue() && childIndex < columnCount - 1) {
                local -= getParentValue();
                fadeStep += getParentValue();
                childIndex++;
            }
            getChild().interpolatePoint(local, values);
            anchor = local;
        }
    }

    public void addEntry(int x, int y, int w, int h, int cost) {
        // Child objects are made once and reused on later fills; clearState only rewinds
        // columnCount, leaving the old children in place.
        if (children[columnCount] == null) {
            children[columnCount] = new GameScreen(false, false, false, false, false,
                    false, false, false, false, false,
                    false, false, false, false, false,
                    false, false, false, false, false,
                    false, false, false, false);
        }
        children[columnCount].getInfo()[0] = x;
        children[columnCount].getInfo()[1] = y;
        children[columnCount].getLengths()[0] = w;
        children[columnCount].getLengths()[1] = h;
        children[columnCount].getValues()[0] = cost;
        // bufferSize sums all costs; processPending counts it down and fires the event once it
        // reaches zero.
        bufferSize += cost;
        columnCount++;
    }

    public void processPending() {
        // Does nothing once the count is zero, so the event is added only once for each fill.
        if (0 < bufferSize) {
            bufferSize--;
            // Only the step that brings the count from 1 to 0 posts event type 18.
            if (0 == bufferSize) {
                ScriptEvent event = ScriptEvent.forType(18);
                event.setValue(0);
                event.setLimit(-1);
                event.initSlots(-1);
                event.moveSelection(Game.instance.selection);
                addEvent(event);
            }
        }
    }

    public void ensureOverlay() {
        if (bottomBar == null) {
            // Made once only; the constructor that reads barX and barY relies on this call to
            // create the bottom bar.
            bottomBar = new GameScreen(Game.spriteData, 0, true);
            bottomBar.setDirection(-1);
            bottomBar.updateFrame();
        }
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15) {
        this(false);
        cursorSprite = new GameScreen(Game.spriteData, 4, true);
        updatePreview();
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
        this(false, false);
        animations = new Vector();
        frames = new Vector();
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7) {
        this(false, false, false, false, false,
                false, false, false, false, false,
                false, false, false, false);
        events = new Vector();
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6) {
        this(false, false, false, false, false,
                false, false, false, false, false);
        cellSlots = new byte[5];
        // 32768 is 8.0 in 12-bit fixed point.
        cellSize = 32768;
        clearSlots();
        Image image = Game.instance.getImage(96);
        // Width << 12 turns the pixel width into fixed point with 12 fraction bits, and 2048 is
        // 0.5 in that format, so the offset is half the image width, e.g. 40 px gives 20.
        currentState = toInt(mulFixed(image.getWidth() << 12, 2048));
        fadeStep = toInt(mulFixed(image.getHeight() << 12, 2048));
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9) {
        this(false, false, false, false, false,
                false, false, false);
        descriptionLines = Game.instance.getTextLines(1);
        helpLines = Game.instance.getTextLines(3);
        dialogText = Game.instance.getTextLines(6);
        labelSet3 = Game.instance.getTextLines(5);
        buttonText = Game.instance.getTextLines(4);
        labelSet6 = Game.instance.getTextLines(7);
        counterFont = aboutScreen;
        ensureOverlay();
        barX = bottomBar.columnCount;
        barY = bottomBar.boardLeft;
        // Screen size is turned into the same 12-bit fixed point before scaling, so anchorX and
        // anchorY stay in fixed point, not pixels.
        anchorX = mulFixed(2908, Game.instance.screenWidth() << 12);
        // The value is stored twice to anchorY; this has the same effect as storing it once.
        anchorY = anchorY = mulFixed(204, Game.instance.screenHeight() << 12);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21) {
        this(11);
        setSlot(0, (Object) null);
        setSlot(1, new long[1]);
        setSlot(2, new int[1]);
        setSlot(6, new boolean[1]);
        setSlot(3, new int[1]);
        setSlot(4, new int[1]);
        setSlot(5, new boolean[1]);
        setSlot(8, new long[1]);
        setSlot(7, new int[1]);
        setSlot(9, new int[1]);
        setSlot(10, new int[1]);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22) {
        this(6);
        setSlot(0, new GameScreen(false, false, false, false, false,
                false, false, false, false, false,
                false, false, false, false, false,
                false, false, false, false, false,
                false, false, false, false));
        setSlot(1, (Object) null);
        setSlot(2, new int[1]);
        setSlot(3, new long[1]);
        setSlot(5, new int[2]);
        setSlot(4, new long[1]);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24) {
        this(3);
        setSlot(0, new int[2]);
        setSlot(1, new int[2]);
        setSlot(2, new int[1]);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23) {
        this(8);
        setSlot(0, new int[10]);
    }

    private GameScreen(int[] values, String[] names, int[] counts, GameScreen[] kids) {
        this(4);
        setSlot(0, (Object) values);
        setSlot(1, names);
        setSlot(2, (Object) counts);
        setSlot(3, kids);
    }

    private GameScreen(Image image) {
        this(1);
        setSlot(0, image);
    }

    public void setLabels(char[][] lines) {
        setSlot(6, lines);
    }

    public void setExtra(Object value) {
        setSlot(7, value);
    }

    public void setPressed(int index) {
        activeFlags[index] = true;
    }

    public void setHeight(int index, int value) {
        costs[index] = value;
    }

    public final void setSlot(int index, Object value) {
        items[index] = value;
    }

    public void setItem(Object value, int index) {
        // Setting one of the two text slots also sets a repaint and records its index in header
        // entries 3 and 4.
        Game.instance.needsRepaint = true;
        ((int[]) getItem(0))[3] = index;
        setSlot(4, value);
    }

    public void setOther(Object value, int index) {
        Game.instance.needsRepaint = true;
        ((int[]) getItem(0))[4] = index;
        setSlot(5, value);
    }

    public void setWidthAt(int index, int value) {
        ((int[]) getItem(3))[index] = value;
    }

    public void setTotal(int value) {
        ((int[]) getItem(0))[1] = value;
    }

    public void setDelay(int value) {
        ((int[]) getItem(0))[5] = value;
    }

    public void setLimit(int value) {
        ((int[]) getItem(0))[6] = value;
    }

    public void resetCounters() {
        ((int[]) getItem(0))[2] = 0;
        ((int[]) getItem(0))[7] = 0;
    }

    public int getResult() {
        return ((int[]) getItem(0))[7];
    }

    public int getFirstValue() {
        return ((int[]) getItem(7))[0];
    }

    public int getCurrentValue() {
        // The current value is read at index Count, so Count must stay below the length of slot 2.
        return ((int[]) getItem(2))[getCount()];
    }

    public int getTotal() {
        return ((int[]) getItem(0))[1];
    }

    public int getCount() {
        return ((int[]) getItem(0))[2];
    }

    public int getValueAt(int index) {
        return ((int[]) getItem(2))[index];
    }

    public void setLevelData(int index, char[][] data, int value) {
        ((char[][][]) getItem(1))[index] = data;
        ((int[]) getItem(2))[index] = value;
    }

    public int[] getValues() {
        return (int[]) getItem(2);
    }

    public int[] getInfo() {
        return (int[]) getItem(0);
    }

    public int[] getHeader() {
        return (int[]) getItem(0);
    }

    public int[] getMeta() {
        return (int[]) getItem(0);
    }

    public int[] getLengths() {
        return (int[]) getItem(1);
    }

    public char[][][] getLevelData() {
        return (char[][][]) getItem(1);
    }

    public char[] getNameChars() {
        return (char[]) getItem(5);
    }

    public char[] getTextChars() {
        return (char[]) getItem(4);
    }

    public char[][] getLabels() {
        return (char[][]) getItem(6);
    }

    public GameScreen() {
        children = new GameScreen[5];
    }

    public GameScreen(int size) {
        // Holds the slot array used by setSlot and getItem; its size sets the number of valid slot
        // indices.
        items = new Object[size];
    }

    public int centerXOf(int index) {
        return colX(index) + (cellSize3 >> 1);
    }

    public int centerYOf(int index) {
        return rowY(index) + (height2 >> 1);
    }

    public int cellXOf(int index) {
        // Slots store a 0..24 board position; slot % 5 picks the row passed to rowY, and cellYOf
        // uses slot / 5 as the column, e.g. slot 13 gives row 3, column 2.
        return rowY(cellSlots[index] % 5) + currentState;
    }

    public int cellYOf(int index) {
        return colX(cellSlots[index] / 5) + fadeStep;
    }

    public int colX(int col) {
        // Columns step by cellSize3 - boardTop from a start of width, the same spacing rule as
        // rowY.
        return width + ((cellSize3 - boardTop) * col);
    }

    public int rowY(int row) {
        // Rows step by height2 - boardTop, so boardTop acts as an overlap or gap between cells;
        // row 0 starts at boardWidth2.
        return boardWidth2 + ((height2 - boardTop) * row);
    }

    public void refreshState() {
        flagBits = Game.instance.getStateBits(Game.instance.currentIndex);
    }
}

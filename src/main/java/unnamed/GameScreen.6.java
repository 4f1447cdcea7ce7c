package unnamed;

import javax.microedition.lcdui.Image;

public class GameScreen {

    public static final String[] labels;

    public static final int[] sizes;
    private int originX2;
    private GameScreen bufferCard;
    private Image cursorImage, hoverImage;
    private int cursor;
    private boolean[] enabled;
    private GameScreen font;
    private Image backgroundImage;

    public int cellSize2;
    public int boardTop;
    public int height2;

    public boolean flipped;
    public boolean ready;
    public int priority;
    public int delay;
    public int[] columnX;
    public char[][] answerLines;
    public char[][] labelTexts;
    private int[] offset;
    public Image[] cellImages;
    public Image[] cellFlashImages;
    private long deadlineMillis;
    public boolean blinking;
    public boolean animating2;
    public int[] counts;
    public boolean animated;
    public int completed;
    public boolean active5;
    public int focusIndex2;
    public int bestTime;
    private int clickCount;
    public int alignment;
    public int cellSize3;
    public boolean dirty2;
    public boolean exited;
    public int barX;
    public int anchorX;
    public int anchorY;
    public boolean active3;
    public boolean editMode;
    public int baseIndex;
    public int timer;
    private int elapsed;
    private int menuState;
    private int alpha;
    private int lineTop;
    private int originY;
    private int[] lineWidths;
    private char[][] infoLines;
    private char[][] optionLines;
    private int[] hintWidths;
    private char[][] menuItems;

    private int musicVolume;
    private int height;
    private Image buttonImage;
    private Image[] frameImages;
    private int[] frameOrder;
    private GameScreen[] children;
    public GameScreen childScreen;
    public int[] extras;
    public char[][] descriptionLines;
    public char[][] helpLines;
    public char[][] labelSet3;
    public char[][] dialogText;
    public char[][] buttonText;
    private static final int[] cycleValues;
    public static GameScreen current;
    public static GameScreen helpMenu;

    public void layoutText(int kind, int textId, int index, int[] spec, char[] text) {
        Image earScreenImg = Game.instance.getImage(91);
        Image screenImgR = Game.instance.getImage(93);
        Image screenImgL = Game.instance.getImage(92);
        Image screenImgD = Game.instance.getImage(94);
        Image screenImg_util = Game.instance.getImage(95);
        Image markerImage = Game.instance.getImage(96);
        menuState = kind;
        timer = 0;
        int width = 0;
        originX2 = 0;
        char[] basetext;
        switch (menuState) {
            case 1: // '\001'
            case 6: // '\006'
                if (menuState != 1)
                    basetext = Game.instance.getText(textId, dialogText, 6);
                else
                    basetext = Game.instance.getText(textId, helpLines, 3);
                width = Game.instance.getScreenWidth();
                frameImages = (new Image[] { screenImg_util });
                frameOrder = (new int[] {
                        spec[0], spec[1] - screenImg_util.getHeight()
                });
                break;

            case 2: // '\002'
                width = toInt(anchorX);
                basetext = Game.instance.getText(textId, labelSet3, 5);
                frameImages = (new Image[] { screenImgL });
                frameOrder = (new int[] {
                        toInt(anchorX) - screenImgL.getWidth(), toInt(mulFixed(barX << 12, 3768)) + toInt(anchorY)
                });
                break;

            case 3: // '\003'
                basetext = Game.instance.getText(textId, labelSet3, 5);
                // free space on each side of the cell: left, top, right, bottom
                int margins[] = new int[4];
                margins[0] = rowY(index % 5) - screenImgR.getWidth();
                margins[1] = colX(index / 5) - earScreenImg.getHeight();
                margins[2] = Game.instance.getScreenWidth() - (rowY(index % 5) + height2 - boardTop) - screenImgR.getWidth();
                margins[3] = Game.instance.getScreenHeight() - (colX(index / 5) + cellSize3 - boardTop) - screenImgD.getHeight();
                Image images[] = { screenImgL, earScreenImg, screenImgR, screenImgD };
                int mostSpace = 0;
                frameImages = (new Image[] { null, markerImage });
                frameOrder = (new int[] {
                        0, 0, 0, 0
                });
                // place the pointer on the side offering the largest area
                for (int i = 0; i < margins.length; i++) {
                    int space = margins[i];
                    if ((i & 1) == 1)
                        space *= Game.instance.getScreenWidth();
                    else
                        space *= Game.instance.getScreenHeight();
                    if (space > mostSpace) {
                        frameImages[0] = images[i];
                        // Top and bottom pointers centre horizontally on the cell column and allow
                        // the full screen width; left and right pointers take the margin as the
                        // box width.
                        if (frameImages[0] == earScreenImg || frameImages[0] == screenImgD) {
                            width = Game.instance.getScreenWidth();
                            frameOrder[0] = rowY(index % 5) + (height2 - screenImgD.getHeight() >> 1);
                            frameOrder[1] = margins[i];
                            if (frameImages[0] == screenImgD)
                                frameOrder[1] = colX(index / 5) + cellSize3 - boardTop;
                            mostSpace = space;
                        } else {
                            width = margins[i];
                            frameOrder[0] = margins[i];
                            if (frameImages[0] == screenImgR)
                                frameOrder[0] = rowY(index % 5) + height2 - boardTop;
                            frameOrder[1] = colX(index / 5) + (cellSize3 - screenImgR.getHeight() >> 1);
                            mostSpace = space;
                        }
                    }
                }

                break;

            case 4: // '\004'
                basetext = Game.instance.getText(textId, labelSet3, 5);
                width = Game.instance.getScreenWidth();
                frameImages = (new Image[] { earScreenImg, markerImage });
                frameOrder = (new int[] {
                        rowY(index) + (height2 - earScreenImg.getWidth() >> 1),
                        colX(5) + boardTop - earScreenImg.getHeight(), 0, 0
                });
                break;

            case 5: // '\005'
                basetext = Game.instance.getText(textId, descriptionLines, 1);
                width = toInt(mulFixed(3481, Game.instance.getScreenWidth() << 12));
                break;

            default:
                basetext = Game.instance.getText(textId, buttonText, 4);
                width = toInt(mulFixed(3481, Game.instance.getScreenWidth() << 12));
                break;
        }
        musicVolume = toInt(mulFixed(width << 12, 3686));
        // The text argument, or the decimal digits of index when it is null, fills the single
        // placeholder slot passed to wrapText.
        char asInt[][] = { text != null ? ((char[]) (text)) : Integer.toString(index).toCharArray() };
        int maxWidth = 0;
        menuItems = (Game.wrapText(childScreen, basetext, musicVolume - 4, asInt));
        // Height is one line per wrapped row plus 4 pixels of padding.
        height = childScreen.getHeaderWidth() * menuItems.length + 4;
        for (int i = 0; i < menuItems.length; i++) {
            int thisWidth = childScreen.drawText(menuItems[i], 0, menuItems[i].length);
            if (maxWidth < thisWidth)
                maxWidth = thisWidth;
        }

        // Shrinks the box to the widest wrapped line plus the 4 pixel padding, so short messages
        // get a narrow box; the wrap limit above stays at the wider value.
        if (maxWidth + 4 < musicVolume)
            musicVolume = maxWidth + 4;
        if (menuState == 7 || menuState == 5) {
            if (spec != null) {
                height += childScreen.getHeaderWidth();
                elapsed = 0;
                // This exact four-entry spec sets elapsed to 1; any other spec leaves it 0.
                if (spec.length == 4 && spec[1] == 1 && spec[3] == 30)
                    elapsed = 1;
                lineWidths = spec;
                // spec holds pairs of text id and value, so an odd trailing entry is ignored;
                // hintWidths stores an x and y for each option.
                optionLines = new char[spec.length >> 1][];
                hintWidths = new int[optionLines.length << 1];
                // Starts with 2 pixels between each adjacent pair of options before adding the
                // text widths.
                int totalLength = 2 * (optionLines.length - 1);
                for (int i = 0; i < optionLines.length; i++) {
                    // Text id 177 gets the value of extras[0] appended in parentheses.
                    if (lineWidths[i << 1] == 177)
                        optionLines[i] = (new StringBuffer())
                                .append(new String(Game.instance.getText(lineWidths[i << 1], descriptionLines, 1))).append("(")
                                .append(Integer.toString(extras[0])).append(")").toString().toCharArray();
                    else
                        optionLines[i] = Game.instance.getText(lineWidths[i << 1], descriptionLines, 1);
                    totalLength += childScreen.drawText(optionLines[i], 0, optionLines[i].length);
                }

                // Options sit side by side only if the box width exceeds their summed widths plus
                // four pixels of padding on each side of every option, counted twice; otherwise
                // each option gets its own centred row.
                boolean inline = musicVolume > totalLength + 4 * optionLines.length + 4 * optionLines.length;
                height += !inline ? (childScreen.getHeaderWidth() + 8) * optionLines.length : childScreen.getHeaderWidth() * 2;
                originX2 = Game.instance.getScreenWidth() - musicVolume >> 1;
                timer = Game.instance.getScreenHeight() - height >> 1;
                lineTop = timer + 2;
                // Divides leftover width evenly into gaps before, between and after the options;
                // it can be negative when they overflow.
                int spaceBetween = (musicVolume - totalLength) / (optionLines.length + 1);
                int nextX = originX2 + spaceBetween;
                int nextY = lineTop + childScreen.getHeaderWidth() * (menuItems.length + 1);
                for (int i = 0; i < optionLines.length; i++) {
                    int slot = (i << 1) + 0;
                    hintWidths[slot] = !inline ? originX2 + (musicVolume - childScreen.drawText(optionLines[i], 0, optionLines[i].length) >> 1) : nextX;
                    hintWidths[(i << 1) + 1] = nextY;
                    if (inline)
                        nextX += childScreen.drawText(optionLines[i], 0, optionLines[i].length) + spaceBetween;
                    else
                        nextY += childScreen.getHeaderWidth() + 6 + 4;
                }

            } else {
                originX2 = Game.instance.getScreenWidth() - musicVolume >> 1;
                timer = Game.instance.getScreenHeight() - height >> 1;
            }
            // Kinds 5 and 7 are centred on screen with image 36 centred horizontally above the box
            // top.
            Image btnImg = Game.instance.getImage(36);
            frameImages = (new Image[] { btnImg });
            frameOrder = (new int[] {
                    originX2 + (musicVolume - btnImg.getWidth() >> 1),
                    timer - toInt(mulFixed(btnImg.getHeight() << 12, 3768))
            });
        } else if (frameImages[0] == earScreenImg || frameImages[0] == screenImg_util) {
            // Box sits above the pointer, centred on its x position.
            originX2 = (frameOrder[0]) - (musicVolume >> 1);
            timer = (frameOrder[1]) - (height);
        } else if (frameImages[0] == screenImgD) {
            originX2 = (frameOrder[0]) - (musicVolume >> 1);
            timer = (frameOrder[1]) + (frameImages[0].getHeight());
        } else if (frameImages[0] == screenImgR) {
            originX2 = (frameOrder[0]) + (frameImages[0].getWidth());
            timer = (frameOrder[1]) - (height >> 1);
        } else if (frameImages[0] == screenImgL) {
            originX2 = (frameOrder[0]) - (musicVolume);
            timer = (frameOrder[1]) - (height >> 1);
        }
        // keep the box on screen, leaving room for the marker where one is drawn
        boolean withMarker = menuState == 4 || menuState == 3;
        // With a marker, half its width is kept free on the left so the marker drawn centred on
        // the box corner stays visible.
        if (originX2 - (withMarker ? markerImage.getWidth() >> 1 : 0) < 0)
            originX2 = withMarker ? markerImage.getWidth() >> 1 : 0;
        else if (originX2 + musicVolume > Game.instance.getScreenWidth())
            originX2 = (Game.instance.getScreenWidth()) - (musicVolume) - 1;
        if (timer - (withMarker ? markerImage.getHeight() >> 1 : 0) < 0)
            timer = withMarker ? markerImage.getHeight() >> 1 : 0;
        else if (timer + height > Game.instance.getScreenHeight())
            timer = (Game.instance.getScreenHeight()) - (height) - 1;
        // The marker is centred on the clamped top-left corner, so this must come after clamping;
        // only kinds 3 and 4 build a frameOrder with four slots.
        if (menuState == 4 || menuState == 3) {
            frameOrder[2] = originX2 - (frameImages[1].getWidth() >> 1);
            frameOrder[3] = timer - (frameImages[1].getHeight() >> 1);
        }
        lineTop = timer + 2;
    }

    public void refreshStats() {
        Game.instance.pendingState = null;
        Game.instance.resumeState = Game.instance.captureState();
        // flipped adds a third column and sets alignment to 2; it needs every required flag set,
        // no restriction, and on special levels more rows remaining.
        flipped = isAllRequiredSet() && !Game.isRestricted()
                && (!Game.instance.isSpecialLevel(Game.instance.currentLevel) || hasMoreRows());
        exited = false;
        blinking = true;
        dirty2 = false;
        cursor = 0;
        clickCount = 0;
        alignment = 0;
        if (flipped)
            alignment = 2;
        bufferCard.clearState(true);
        // The level limit is held in milliseconds here; priority and bestTime are compared against
        // it in the same unit.
        int timeForKill = Game.getTimeLimit(Game.instance.currentLevel) * 1000;
        int killsRequired = Game.instance.getKillsRequired(Game.instance.currentLevel);
        int treasuresRequired = Game.instance.getTreasuresRequired(Game.instance.currentLevel);
        char toAdd[][] = { Integer.toString(killsRequired).toCharArray() };
        labelTexts[0] = (Game.wrapText(font, Game.instance.getText(194, descriptionLines, 1), Game.instance.getScreenWidth(), toAdd))[0];
        if (delay >= killsRequired)
            cellFlashImages[0] = hoverImage;
        else
            cellFlashImages[0] = backgroundImage;
        if (animating2)
            cellFlashImages[1] = hoverImage;
        else
            cellFlashImages[1] = backgroundImage;
        // A priority of zero never counts as within the limit.
        if (priority <= timeForKill && priority != 0)
            cellFlashImages[2] = hoverImage;
        else
            cellFlashImages[2] = backgroundImage;
        if (focusIndex2 >= treasuresRequired)
            cellFlashImages[3] = hoverImage;
        else
            cellFlashImages[3] = backgroundImage;
        if (!ready)
            cellFlashImages[4] = backgroundImage;
        else
            cellFlashImages[4] = hoverImage;
        // Formats seconds as minutes and two-digit seconds, for example 95 seconds becomes 1:35.
        int limitSeconds = timeForKill / 1000;
        int minutes = limitSeconds / 60;
        int seconds = limitSeconds % 60;
        StringBuffer timeString = new StringBuffer();
        timeString.append(seconds);
        while (timeString.length() < 2)
            timeString.insert(0, '0');
        timeString.insert(0, ':');
        timeString.insert(0, minutes);
        toAdd[0] = timeString.toString().toCharArray();
        labelTexts[2] = (Game.wrapText(font, Game.instance.getText(199, descriptionLines, 1), Game.instance.getScreenWidth(), toAdd))[0];
        int treasureText = 210;
        toAdd[0] = Integer.toString(treasuresRequired).toCharArray();
        if (treasuresRequired <= 1)
            treasureText = 201;
        labelTexts[3] = (Game.wrapText(font, Game.instance.getText(treasureText, descriptionLines, 1), Game.instance.getScreenWidth(), toAdd))[0];
        int completion = getGold(0);
        int val = completed;
        toAdd[0] = Integer.toString(completion).toCharArray();
        answerLines[0] = (Game.wrapText(font, Game.instance.getText(195, descriptionLines, 1), Game.instance.getScreenWidth(), toAdd))[0];
        // Each goal row uses cursorImage when met and otherwise the image picked above, which
        // shows hoverImage when the other condition already holds.
        if (getGold(0) < killsRequired)
            cellImages[0] = cellFlashImages[0];
        else
            cellImages[0] = cursorImage;
        if (!active5) {
            answerLines[1] = Game.instance.getText(198, descriptionLines, 1);
            cellImages[1] = cellFlashImages[1];
        } else {
            answerLines[1] = Game.instance.getText(197, descriptionLines, 1);
            cellImages[1] = cursorImage;
        }
        // This value is overwritten before use by the best time string.
        toAdd[0] = Integer.toString(completion).toCharArray();
        int bestTimeSeconds = bestTime / 1000;
        minutes = bestTimeSeconds / 60;
        seconds = bestTimeSeconds % 60;
        timeString.setLength(0);
        timeString.append(seconds);
        while (timeString.length() < 2)
            timeString.insert(0, '0');
        timeString.insert(0, ':');
        timeString.insert(0, minutes);
        toAdd[0] = timeString.toString().toCharArray();
        answerLines[2] = (Game.wrapText(font, Game.instance.getText(200, descriptionLines, 1), Game.instance.getScreenWidth(), toAdd))[0];
        if (bestTime > timeForKill)
            cellImages[2] = cellFlashImages[2];
        else
            cellImages[2] = cursorImage;
        toAdd[0] = Integer.toString(val).toCharArray();
        answerLines[3] = (Game.wrapText(font, Game.instance.getText(202, descriptionLines, 1), Game.instance.getScreenWidth(), toAdd))[0];
        if (completed < treasuresRequired)
            cellImages[3] = cellFlashImages[3];
        else
            cellImages[3] = cursorImage;
        if (!isAllSet()) {
            answerLines[4] = Game.instance.getText(203, descriptionLines, 1);
            cellImages[4] = cellFlashImages[4];
        } else {
            answerLines[4] = Game.instance.getText(204, descriptionLines, 1);
            cellImages[4] = cursorImage;
        }
        // The first entry starts the buffer card above its rest position by the origin, cell size
        // and two button heights, then two shorter steps follow.
        int add = -1 * originY - cellSize2 - buttonImage.getHeight() * 2;
        bufferCard.addEntry(0, add, 0, 5, 550);
        bufferCard.addEntry(0, 5, 0, 5, 50);
        bufferCard.addEntry(0, 5, 0, 0, 100);
        deadlineMillis = 0L;
        char firstLabel[] = Game.instance.getText(206, descriptionLines, 1);
        int w = font.drawText(firstLabel, 0, firstLabel.length);
        char repeat[] = Game.instance.getText(207, descriptionLines, 1);
        w += font.drawText(repeat, 0, repeat.length);
        if (flipped) {
            char repeatOnce[] = Game.instance.getText(376, Game.instance.menuStrings, 10);
            w += font.drawText(repeatOnce, 0, repeatOnce.length);
        }
        // Columns are spread with equal gaps; for example 240 pixels of width and 150 used by two
        // labels gives gap 90 / 3 = 30.
        int leftover = cellSize2 - w;
        int cols = !flipped ? 2 : 3;
        int gap;
        if (flipped) {
            columnX = new int[cols];
            gap = leftover / (cols + 1);
            char x2[] = Game.instance.getText(376, Game.instance.menuStrings, 10);
            // The third column is right-aligned, one gap in from the right edge.
            columnX[2] = cellSize2 - font.drawText(x2, 0, x2.length) - gap;
        } else {
            columnX = new int[cols];
            gap = leftover / (cols + 1);
        }
        columnX[0] = gap;
        char x1[] = Game.instance.getText(206, descriptionLines, 1);
        columnX[1] = columnX[0] + font.drawText(x1, 0, x1.length) + gap;
        // Reads the child's current info after the entries are added, so this must stay last.
        offset[1] = bufferCard.getChild().getInfo()[1];
        offset[0] = bufferCard.getChild().getInfo()[0];
    }

    public void buildHintCommand() {
        // Holds up to three pairs of text id and event type, matching the spec layout read by
        // layoutText.
        int hintBuilding[] = new int[6];
        int idx = 0;
        if (extras[0] > 0) {
            hintBuilding[idx++] = 177;
            hintBuilding[idx++] = 29;
        }
        if (Game.instance.isSpecialLevel(Game.instance.currentLevel)) {
            if (counts[0] > counts[1]) {
                hintBuilding[idx++] = 175;
                hintBuilding[idx++] = 1;
            }
        } else if (animated) {
            hintBuilding[idx++] = 175;
            hintBuilding[idx++] = 1;
        }
        // When the first pair is the 177 one and extras[0] equals 20 - baseIndex, event 29 fires
        // directly instead of the option dialog.
        if (hintBuilding[0] == 177 && 20 - baseIndex == extras[0])
            addEvent(ScriptEvent.forType(29));
        else if (idx != 0) {
            // A closing pair with id 176 and type 30 is always appended, so the dialog offers it
            // alongside the other options.
            hintBuilding[idx++] = 176;
            hintBuilding[idx++] = 30;
            // Copies only the filled entries so the spec length is exactly twice the option count.
            int[] ints = new int[idx];
            for (int k = 0; k < ints.length; k++)
                ints[k] = hintBuilding[k];

            ScriptEvent txt = ScriptEvent.forType(13);
            txt.setCounter(178);
            txt.setPageIndex(getScaledValue(0, 20 - baseIndex));
            txt.allocateShorts(5);
            txt.setData(ints);
            addEvent(txt);
        } else {
            // With no options to offer, event 30 is sent straight away.
            addEvent(ScriptEvent.forType(30));
        }
    }

}

package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen
{
  public static final String[] labels;
  public static final int[] sizes;
  public static final int[] columnMax;
  public static final int[] angleTable;

  private Vector animations;
  private int[] cellYs;
  private byte[] cellSlots;
  private Vector frames;
  private GameScreen[] children;
  private int cursor2;
  private boolean[] enabled;
  private int[] targetY;
  private int[] lineX;
  private int[] heightsCache;
  private int[] colorIndex;
  private int maxX;
  private int fixedTop;
  private int[] offset;
  public int cellSize2;
  public int padding;
  public int borderWidth;
  public static GameScreen aboutScreen;
  public static GameScreen current;
  public static GameScreen helpMenu;
  public static GameScreen calledStyle;
  private char[][] menuItems;
  private int cachedCount;
  private boolean mirrored;
  private char[][] optionLines;
  private GameScreen cursorSprite;
  private int[] lineWidths;
  private char[][] infoLines;
  private char[][] hintLines;
  private int[] hintWidths;
  private int cursor;
  private int menuState;
  private int alpha;
  private int elapsed;
  private GameScreen font;
  private int animationFrame;
  private Image checkIcon;
  private Image buttonImage;
  private Image bannerImage;
  private Image bonusImage;
  private long deadlineMillis;
  private int originX;
  private Image[] frameImages;
  private int[] frameOrder;
  private int originX2;
  private int musicVolume;
  private int height;
  private int lineTop;
  private int activeCount;
  private int ammo;
  private int blinkElapsed;
  private int originY;
  private int clickCount;
  public Image buffer;
  public int[] counts;
  public GameScreen linkedScreen;
  public int cursorRow;
  public boolean dirty;
  public int scrollPos;
  public boolean keyHeld;
  public Image backImage;
  public boolean[] activeFlags;
  public GameScreen leftNode;
  public GameScreen highlightFont;
  public boolean editMode;
  public int anchor;
  public int bufferSize;
  public boolean busy;
  public int cellWidth;
  public int[] cellNumbers;
  public int childIndex;
  public int[] cellXs;
  public int cursorRow2;
  public int baseIndex;
  public int boardWidth;
  public int lastCalledIndex;
  public int boardTop;
  public GameScreen backMenu;
  public int boardWidth2;
  public GameScreen parent2;
  public int boardLeft;
  public GameScreen activeFont;
  public boolean finished;
  public int flagBits;
  public int timer;
  public int width;
  public int height2;
  public boolean active6;
  public GameScreen childScreen;
  public int state;
  public Image background;
  public boolean active;
  public boolean gameOver;
  public char[][] dialogLines;
  public char[][] descriptionLines;
  public GameScreen counterFont;
  public int anchorX;
  public int anchorY;
  public int barX;
  public int count;
  public int cellSize3;
  public boolean blinking;
  public int alignment;
  public int[] columnX;
  public Image[] cellImages;
  public Image[] cellFlashImages;
  public char[][] labelTexts;
  public char[][] answerLines;
  public int cellH;
  public boolean flipped;
  public GameScreen bottomScreen;
  public boolean active3;
  public int menuMode;
  public int anchorX2;
  public int anchorY2;
  public int barY;
  public GameScreen bottomBar;
  public boolean active4;

  /**
   * Draws the whole screen in fixed layers: backdrop, board, slots below the board, overlays,
   * popup menu and the timed panel last, so later layers cover earlier ones. Every Throwable is
   * caught and printed, so a failing frame is skipped and the next repaint tries again.
   */
  public void paint(Graphics graphics) {
    try {
      // State 2 shows only the backdrop and centred dialog text. gameOver and active are set on
      // every paint in this state, and nothing after the return is drawn.
      if (this.state == 2) {
        if (this.background == null) {
          // Without a cached background image, the backdrop is drawn procedurally to the full
          // screen height.
          drawBackdrop(graphics, 0, 0, Game.instance.getScreenHeight());
        } else {
          graphics.drawImage(this.background, 0, 0, 20);
        }
        // Centres the dialog block vertically. Its height is the line height times the line count
        // plus 3 pixels between lines. For example, 4 lines of 12 pixels give 48 + 9 = 57 pixels.
        if (this.dialogLines != null)
          Game.instance.drawLines(graphics, GameScreen.helpMenu, this.dialogLines, 0, (Game.instance.getScreenHeight() - (GameScreen.helpMenu.getHeaderWidth() * this.dialogLines.length + 3 * (this.dialogLines.length - 1))) / 2, Game.instance.getScreenWidth(), 0, this.dialogLines.length, true);
        this.gameOver = true;
        this.active = true;
        return;
      }
      if (this.active4) {
        // When the current game state is inactive, the frame is built from pieces: the top image
        // twice side by side, a separator at boardLeft and at maxX, and the bottom image flush
        // with the screen bottom. An active state uses the single image 40 instead.
        if (!Game.instance.isStateActive(Game.instance.state)) {
          Image topImage = Game.instance.getImage(37);
          graphics.drawImage(topImage, 0, 0, 20);
          graphics.drawImage(topImage, topImage.getWidth(), 0, 20);
          Image separatorImage = Game.instance.getImage(39);
          graphics.drawImage(separatorImage, 0, toInt(this.boardLeft), 20);
          graphics.drawImage(separatorImage, 0, toInt(this.maxX), 20);
          Image bottomImage = Game.instance.getImage(38);
          graphics.drawImage(bottomImage, 0, Game.instance.getScreenHeight() - bottomImage.getHeight(), 20);
        } else {
          graphics.drawImage(Game.instance.getImage(40), 0, 0, 20);
        }
      }
      GameScreen textScreen = Game.textScreen;
      GameScreen sprite = this.cursorSprite;
      if ((sprite != null) && (textScreen != null))
        textScreen.paintFrame(graphics, sprite.boardWidth, 0, sprite.cursorRow2, sprite.cellWidth);
      // The bottom bar sprite follows the anchor on every frame before it is drawn, so a moved
      // anchor shows up at once.
      this.bottomBar.setPosition(toInt(this.anchorX), toInt(this.anchorY));
      Game.textScreen.paintFrame(graphics, this.bottomBar.boardWidth, 0, this.bottomBar.cursorRow2, this.bottomBar.cellWidth);
      // The counter shows baseIndex + 1, so a zero-based index reads from 1. Once isBelowLimit
      // fails, the counter stays at 20.
      int shownValue = isBelowLimit() ? this.baseIndex + 1 : 20;
      String valueText = Integer.toString(shownValue);
      // Fixed-point placement with 12 fractional bits: barX and barY are shifted into that format,
      // scaled by mulFixed, offset by the anchor, then toInt converts back to pixels. Note that
      // barX drives the y coordinate and barY the x coordinate.
      int valueY = toInt(mulFixed(2007, this.barX << 12) + this.anchorY);
      int valueX = toInt(mulFixed(2048, this.barY << 12) + this.anchorX);
      this.counterFont.drawText(graphics, valueText.toCharArray(), 0, valueText.length(), valueX, valueY, 17);
      Image board = this.buffer;
      if (board != null) {
        // the board is drawn into its cached image only when it has changed
        if (this.active6) {
          int shown = 0;
          Graphics boardGraphics = board.getGraphics();
          // Translating by the board origin lets the cell positions from rowY and colX, which are
          // screen coordinates, land correctly inside the buffer, whose top-left corner is the
          // board's screen position.
          boardGraphics.translate(-this.boardWidth2, -this.width);
          for (int column = 0; column < 5; column++) {
            int cellX = rowY(column);
            for (int row = 0; row < 5; row++) {
              int cellY = colX(row);
              // Cells are stored row-major with 5 per row. Row 2, column 3 is cell 13.
              int cell = row * 5 + column;
              boardGraphics.drawImage(Game.instance.getImage(41), cellX, cellY, 20);
              // The mark for each cell comes from bit 'cell' of the game state, so the state must
              // carry at least 25 usable bits.
              boolean marked = hasBit(Game.instance.state, cell);
              if (marked)
                boardGraphics.drawImage(Game.instance.getImage(42), cellX + (this.height2 >> 1), cellY + (this.cellSize3 >> 1), 3);
              Image horizontalEdge = Game.instance.getImage(65);
              // Outer edges are drawn only on the border cells. Row 0 gets its edge above the cell
              // with anchor 36, and row 4 gets it below. Columns 0 and 4 are handled the same way
              // on the sides.
              if (row != 0) {
                if (row == 4)
                  boardGraphics.drawImage(horizontalEdge, cellX, cellY + this.cellSize3, 20);
              } else {
                boardGraphics.drawImage(horizontalEdge, cellX, cellY, 36);
              }
              Image verticalEdge = Game.instance.getImage(66);
              if (column != 0) {
                if (column == 4)
                  boardGraphics.drawImage(verticalEdge, cellX + this.height2, cellY, 20);
              } else {
                boardGraphics.drawImage(verticalEdge, cellX, cellY, 24);
              }
              // While finished is set, cells are counted in drawing order, which runs column by
              // column. Any cell after the first cellH gets only its background and edges. Raising
              // cellH one step at a time reveals the numbers progressively.
              if (this.finished) {
                shown++;
                if (this.cellH < shown) {
                  continue;
                }
              }
              if (!isCellFree(cell)) {
                char[] numberChars = Integer.toString(this.cellNumbers[cell]).toCharArray();
                GameScreen numberFont = this.backMenu;
                // The highlight font is used when a draw or selection is in progress and the cell
                // is not -1 in getCell. Otherwise the normal font is used, or parent2 for marked
                // cells.
                if ((0 >= this.bufferSize && this.childIndex == -1 && this.lastCalledIndex == -1) || getCell(row, column) == -1) {
                  if (marked)
                    numberFont = this.parent2;
                } else {
                  numberFont = this.activeFont;
                }
                numberFont.drawText(boardGraphics, numberChars, 0, numberChars.length, cellX + (this.height2 >> 1), cellY + (this.cellSize3 - this.backMenu.getHeaderWidth() >> 1), 17);
              }
              else {
                // Cells holding a special code show an icon instead of a number. Codes with no
                // case keep iconId at -1, and the null check below skips drawing, assuming
                // getImage returns null for that id.
                int iconId = -1;
                switch (this.cellNumbers[cell]) {
                case -1:
                  iconId = marked ? 44 : 43;
                  break;
                case 100:
                  iconId = 45;
                  break;
                case 102:
                  iconId = 46;
                  break;
                case 103:
                  iconId = 47;
                  break;
                case 104:
                  iconId = 55;
                  break;
                case 105:
                  iconId = marked ? 50 : 49;
                  break;
                case 106:
                  iconId = marked ? 52 : 51;
                  break;
                case 107:
                  iconId = marked ? 54 : 53;
                  break;
                case 108:
                  iconId = 57;
                  break;
                case 109:
                  iconId = 56;
                  break;
                case 110:
                  iconId = 61;
                  break;
                case 111:
                  iconId = 48;
                  break;
                case 112:
                  iconId = 58;
                  break;
                case 114:
                  iconId = 59;
                  break;
                case 115:
                  iconId = 60;
                  break;
                default:
                  break;
                }
                Image iconImage = Game.instance.getImage(iconId);
                if (iconImage != null)
                  boardGraphics.drawImage(iconImage, cellX + (this.height2 >> 1), cellY + (this.cellSize3 >> 1), 3);
              }
            }
          }
          // These four extra edge pieces close the corners that the per-cell edges leave open at
          // the right and bottom of the grid.
          Image horizontalEdge = Game.instance.getImage(65);
          Image verticalEdge = Game.instance.getImage(66);
          int edgeX = rowY(4) + this.height2 - horizontalEdge.getWidth();
          boardGraphics.drawImage(horizontalEdge, edgeX, this.width - horizontalEdge.getHeight(), 20);

          int edgeY = colX(4) + this.cellSize3;
          boardGraphics.drawImage(horizontalEdge, edgeX, edgeY, 20);

          boardGraphics.drawImage(verticalEdge, rowY(4) + this.height2, edgeY - verticalEdge.getHeight(), 20);

          boardGraphics.drawImage(verticalEdge, this.boardWidth2 - verticalEdge.getWidth(), edgeY - verticalEdge.getHeight(), 20);

          this.active6 = false;
        }
        // The cached board image is copied to the screen every frame, whether or not it was
        // rebuilt.
        graphics.drawImage(board, this.boardWidth2, this.width, 20);
      }
      // Cursor highlight: four 3-pixel bars inset by 1 pixel inside the cell at column count and
      // row cursorRow2. The blue-green colour varies with alpha.
      if (this.busy) {
        graphics.setColor(0, this.alpha, 255);
        graphics.fillRect(rowY(this.count) + 1, colX(this.cursorRow2) + 1, 3, this.cellSize3 - 2);
        graphics.fillRect(rowY(this.count) + this.height2 - 3 - 1, colX(this.cursorRow2) + 1, 3, this.cellSize3 - 2);
        graphics.fillRect(rowY(this.count) + 1, colX(this.cursorRow2) + this.cellSize3 - 3 - 1, this.height2 - 2, 3);
        graphics.fillRect(rowY(this.count) + 1, colX(this.cursorRow2) + 1, this.height2 - 2, 3);
      }

      // row of slots below the board
      int slotTop = colX(5) + this.boardTop;
      for (int slot = 0; slot < 5; slot++) {
        int value = getValueAt(slot);
        // In edit mode, the slot at index cellH shows the edit icon (value -2), and slots after it
        // show nothing (value -1).
        if (this.editMode) {
          if (this.cellH != slot) {
            if (this.cellH < slot)
              value = -1;
          } else {
            value = -2;
          }
        }
        // A slot is dimmed when no draw is active and its activeFlags entry is set. Outside edit
        // mode, a slot is also dimmed when another slot is being drawn or a child is selected.
        boolean dimmed = (this.lastCalledIndex == -1 && this.activeFlags[slot]) || (!this.editMode && ((this.lastCalledIndex != -1 && this.lastCalledIndex != slot) || this.childIndex != -1));

        Image slotImage = Game.instance.getImage(dimmed ? 68 : 67);
        int slotX = centerYOf(slot);
        graphics.drawImage(slotImage, slotX, slotTop, 17);
        int iconId = -1;
        switch (value) {
        case -2:
          iconId = this.mirrored ? 108 : 109;
          break;
        case -1:
          break;
        case 100:
          iconId = dimmed ? 74 : 73;
          break;
        case 101:
          iconId = dimmed ? 70 : 69;
          break;
        case 102:
          iconId = dimmed ? 72 : 71;
          break;
        case 103:
          iconId = dimmed ? 86 : 85;
          break;
        case 104:
          iconId = dimmed ? 82 : 81;
          break;
        case 105:
          iconId = dimmed ? 76 : 75;
          break;
        case 106:
          iconId = dimmed ? 78 : 77;
          break;
        case 107:
          iconId = dimmed ? 80 : 79;
          break;
        case 108:
          iconId = dimmed ? 90 : 89;
          break;
        case 109:
          iconId = dimmed ? 84 : 83;
          break;
        case 111:
          iconId = dimmed ? 88 : 87;
          break;
        // Any value without an icon is printed as a number, vertically centred in the slot image.
        // iconId stays -1, so no icon is drawn afterwards.
        default:
          String valueString = "" + value;
          GameScreen valueFont = dimmed ? this.highlightFont : this.leftNode;
          valueFont.drawText(graphics, valueString.toCharArray(), 0, valueString.length(), slotX, slotTop + (slotImage.getHeight() - valueFont.getHeaderWidth() >> 1), 17);
          break;
        }

        Image iconImage = Game.instance.getImage(iconId);
        if (iconImage != null)
          graphics.drawImage(iconImage, slotX, slotTop + (slotImage.getHeight() - iconImage.getHeight() >> 1) + 1, 17);
      }
      if (this.active3) {
        // The angle overlay needs anchorX2 to be at least 1. In menu mode 1, it also blinks with
        // bit 0x100 of anchorY2. anchorX2 indexes angleTable and must be within its length.
        boolean showAngle = (1 <= this.anchorX2) && ((this.menuMode == 2) || ((this.menuMode == 1) && ((this.anchorY2 & 0x100) == 0)));
        if (showAngle) {
          Image angleImage = Game.instance.getImage(125);
          if (angleImage != null) {
            graphics.drawImage(angleImage, 0, 0, 20);
            char[] angleChars = Integer.toString(angleTable[this.anchorX2]).toCharArray();
            this.bottomScreen.drawText(graphics, angleChars, 0, angleChars.length, angleImage.getWidth() >> 1, angleImage.getHeight() - this.bottomScreen.getHeaderWidth() >> 1, 17);
          }
          Image angleFrame = Game.instance.getImage(124);
          if (angleFrame != null)
            graphics.drawImage(angleFrame, 0, 0, 20);
        }
      }
      if (0 < this.cachedCount) {
        Image slotMarker = Game.instance.getImage(96);
        if (slotMarker != null)
          for (int slot = 0; slot < 5; slot++)
            if (this.cellSlots[slot] != -1)
              graphics.drawImage(slotMarker, markerX(slot), markerY(slot), 3);
      }
      Image flagImage = Game.instance.getImage(7);
      Image setFlagImage = Game.instance.getImage(8);
      // Only the flags reported by isFlagSet are drawn. Once a flag is enabled, flagImage stays
      // switched to the set image for every later flag in the loop, because it is never reset.
      for (int flag = 0; flag < 12; flag++) {
        if (isFlagSet(flag)) {
          if (this.enabled[flag])
            flagImage = setFlagImage;
          if (flagImage != null)
            graphics.drawImage(flagImage, this.cellXs[flag], this.cellYs[flag], 3);
        }
      }
      for (int player = 0; player < this.counts.length; player++) {
        Image counterImage = Game.instance.getImage(99);
        // A player's counter shows the highlighted image only while bit 0x200 of cursorRow is set,
        // so it blinks. This applies when dirty is set, or when the state is active and this is
        // the selected player.
        if ((this.dirty || (Game.instance.isStateActive(Game.instance.state) && player == Game.instance.selectedIndex)) && (this.cursorRow & 0x200) > 0)
          counterImage = Game.instance.getImage(98);
        // Player 0's counter sits at the right edge and the others at the left. counterImage is
        // dereferenced here before its null check.
        int counterX = player == 0 ? Game.instance.getScreenWidth() - counterImage.getWidth() : 0;
        if (counterImage != null) {
          graphics.drawImage(counterImage, counterX, 0, 20);
          if (player == 1) {
            Image counterIcon = Game.instance.getImage(100);
            if (counterIcon != null)
              graphics.drawImage(counterIcon, counterX + toInt(mulFixed(counterImage.getWidth() << 12, 163)), 0 + toInt(mulFixed(counterImage.getHeight() << 12, 409)), 20);
          }
        }
        char[] countChars = Integer.toString(this.counts[player]).toCharArray();
        // The count is placed at 3850/4096 of the counter width (about 94%), right-aligned by
        // anchor 24, and at 245/4096 of its height.
        int countX = counterX + toInt(mulFixed(counterImage.getWidth() << 12, 3850));
        int countY = 0 + toInt(mulFixed(counterImage.getHeight() << 12, 245));
        this.linkedScreen.drawText(graphics, countChars, 0, countChars.length, countX, countY, 24);
      }
      // Only the first queued effect is drawn. Item 7 holds its kind. Kinds 0 to 2 draw a line
      // that grows outward from the start index toward the first and last indexes. Kind 3 marks
      // every cell until the flag in item 6 is set. Kind 4 draws nothing.
      if (!this.frames.isEmpty()) {
        GameScreen effect = (GameScreen)this.frames.firstElement();
        if (((int[])effect.getItem(7))[0] != 4) {
          if (((int[])effect.getItem(7))[0] != 3)
          {
            int kind = ((int[])effect.getItem(7))[0];
            int[] effectCells = (int[])effect.getItem(0);
            int last = ((int[])effect.getItem(3))[0];
            int first = ((int[])effect.getItem(4))[0];
            Image lineImage = Game.instance.getImage(kind == 0 ? 62 : 63);
            int start = ((int[])effect.getItem(2))[0];
            for (int index = start; index < last + 1; index++)
              graphics.drawImage(lineImage, centerYOf(effectCells[index] % 5), centerXOf(effectCells[index] / 5), 3);
            for (int index = start; index > first - 1; index--)
              graphics.drawImage(lineImage, centerYOf(effectCells[index] % 5), centerXOf(effectCells[index] / 5), 3);
          }
          else if (!((boolean[])effect.getItem(6))[0]) {
            int[] effectCells = (int[])effect.getItem(0);
            for (int index = 0; index < effectCells.length; index++)
              graphics.drawImage(Game.instance.getImage(64), centerYOf(effectCells[index] % 5), centerXOf(effectCells[index] / 5), 3);
          }
        }
      }

      int savedColor = graphics.getColor();
      // Sparks alternate between shapes: odd indexes draw a plus sign and even ones an x.
      // Positions are stored in fixed point. The original colour is restored afterwards so later
      // drawing is unaffected.
      for (int spark = 0; spark < this.activeCount; spark++) {
        graphics.setColor(this.colorIndex[spark]);
        int sparkX = toInt(this.lineX[spark]);
        int sparkY = toInt(this.heightsCache[spark]);
        if ((spark & 1) != 0) {
          graphics.drawLine(sparkX - 1, sparkY, sparkX + 1, sparkY);
          graphics.drawLine(sparkX, sparkY + 1, sparkX, sparkY - 1);
        }
        else {
          graphics.drawLine(sparkX - 1, sparkY - 1, sparkX + 1, sparkY + 1);
          graphics.drawLine(sparkX - 1, sparkY + 1, sparkX + 1, sparkY - 1);
        }
      }
      graphics.setColor(savedColor);

      for (int index = 0; index < this.animations.size(); index++) {
        GameScreen animation = (GameScreen)this.animations.elementAt(index);
        GameScreen smallFont = Game.instance.smallFont;
        char[] animationText = (char[])animation.getItem(1);
        int[] animationOffset = (int[])animation.getItem(5);
        int position = ((int[])animation.getItem(2))[0];
        int animationX;
        int animationY;
        if (position >= 0) {
          animationX = centerYOf(position % 5);
          animationY = centerXOf(position / 5);
        }
        else {
          // negative positions refer to the slots below the board
          animationX = centerYOf(-position - 1);
          animationY = colX(5) + this.boardTop;
        }
        // The text width is measured first so that floating text near the left edge is shifted
        // right instead of being clipped. The half width rounds up, so 7 pixels give 4.
        int textWidth = smallFont.drawText(animationText, 0, animationText.length);
        int textLeft = animationX - ((textWidth >> 1) + (textWidth & 0x1));
        if (textLeft < 0) animationX -= textLeft;
        int drawY = animationY + animationOffset[1];
        smallFont.drawText(graphics, animationText, 0, animationText.length, animationX, drawY, 17);
      }

      if (this.menuState != 0) {
        // The popup is clamped to the screen height. When the content is taller, the branch below
        // shows only the selected option between arrows.
        int visibleHeight = Math.min(this.height, Game.instance.getScreenHeight());
        int menuColor = graphics.getColor();
        graphics.setColor(0);
        graphics.drawRect(this.originX2 - 1, this.timer - 1, this.musicVolume + 1, visibleHeight + 1);
        graphics.setColor(-1);
        graphics.fillRect(this.originX2, this.timer, this.musicVolume, visibleHeight);
        for (int line = 0; line < this.menuItems.length; line++)
          this.childScreen.drawText(graphics, this.menuItems[line], 0, this.menuItems[line].length, this.originX2 + (this.musicVolume >> 1), this.lineTop + this.childScreen.getHeaderWidth() * line, 17);
        if (this.lineWidths != null) {
          if (this.height > visibleHeight) {
            // only the selected option fits, shown between scroll arrows
            Image upArrow = Game.instance.getImage(111);
            Image downArrow = Game.instance.getImage(27);
            int textBottom = this.timer + this.childScreen.getHeaderWidth() * this.menuItems.length;
            int arrowHeight = upArrow == null ? 2 : upArrow.getHeight();
            int boxWidth = this.childScreen.drawText(this.optionLines[this.elapsed], 0, this.optionLines[this.elapsed].length) + 4;
            int boxHeight = this.childScreen.getHeaderWidth() + 1;
            // The box is centred on the text width, and the 2-pixel margin is taken back from the
            // left.
            int boxX = (Game.instance.getScreenWidth() - this.childScreen.drawText(this.optionLines[this.elapsed], 0, this.optionLines[this.elapsed].length) >> 1) - 2;
            int boxY = textBottom + arrowHeight + 2 + 1;
            graphics.drawImage(upArrow, Game.instance.getScreenWidth() >> 1, boxY - 2 + 1, 33);
            graphics.drawImage(downArrow, Game.instance.getScreenWidth() >> 1, boxY + boxHeight + 2, 17);
            graphics.setColor(16711680);
            graphics.fillRect(boxX - 2, boxY - 2, boxWidth + 1 + 4, boxHeight + 1 + 4);
            graphics.setColor(0);
            graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(-1);
            graphics.fillRect(boxX + 1, boxY + 1, boxWidth - 1, boxHeight - 1);
            this.childScreen.drawText(graphics, this.optionLines[this.elapsed], 0, this.optionLines[this.elapsed].length, Game.instance.getScreenWidth() >> 1, boxY, 17);
          } else {
            for (int option = 0; option < this.optionLines.length; option++) {
              int boxWidth = this.childScreen.drawText(this.optionLines[option], 0, this.optionLines[option].length) + 4;
              int boxHeight = this.childScreen.getHeaderWidth() + (this.childScreen.getHeaderWidth() >> 1);
              // hintWidths holds an x,y pair for each option at indexes 2n and 2n+1. frameOrder
              // uses the same layout for frameImages.
              int boxX = this.hintWidths[(option << 1) + 0] - 2;
              int boxY = this.hintWidths[(option << 1) + 1] - 2;
              if (option == this.elapsed) {
                graphics.setColor(16711680);
                graphics.fillRect(boxX - 2, boxY - 2, boxWidth + 1 + 4, boxHeight + 1 + 4);
              }
              graphics.setColor(0);
              graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
              graphics.setColor(-1);
              graphics.fillRect(boxX + 1, boxY + 1, boxWidth - 1, boxHeight - 1);
              this.childScreen.drawText(graphics, this.optionLines[option], 0, this.optionLines[option].length, this.hintWidths[(option << 1) + 0], this.hintWidths[(option << 1) + 1], 20);
            }
          }
        }
        if (this.frameImages != null) {
          for (int frame = 0; frame < this.frameImages.length; frame++) {
            Image frameImage = this.frameImages[frame];
            if (frameImage != null)
              graphics.drawImage(frameImage, this.frameOrder[(frame << 1) + 0], this.frameOrder[(frame << 1) + 1], 20);
          }
        }
        graphics.setColor(menuColor);
      }
      if (this.keyHeld) {
        // drawTextBox returns the updated scroll position, which is stored for the next frame.
        this.scrollPos = Game.instance.drawTextBox(graphics, this.ammo, this.infoLines, new char[][][] { this.hintLines }, -15, this.scrollPos);
        if (this.backImage != null) {
          Image footerImage = Game.instance.getImage(30);
          int boxTop = (((Displayable)Game.instance).getHeight() - this.ammo) / 2;
          int boxLeft = (((Canvas)Game.instance).getWidth() - this.ammo) / 2;
          int imageY = boxTop + this.ammo - this.backImage.getHeight() - footerImage.getHeight();
          int imageX = boxLeft + (this.ammo - this.backImage.getWidth()) / 2;
          graphics.drawImage(this.backImage, imageX, imageY, 20);
        }
      }
      try
      {
        if (this.blinking) {
          int panelX = this.originX + this.offset[0];
          int panelY = this.originY + this.offset[1];
          long now = System.currentTimeMillis();
          // The timer grows by real time passed since the previous paint. deadlineMillis stays 0
          // until the first paint, so that first paint adds nothing. It is stored at the end of
          // the block.
          if (this.deadlineMillis > 0L)
            this.cursor = (int)(this.cursor + (now - this.deadlineMillis));
          Game.instance.drawPanel(graphics, this.cellSize2, this.cellSize2, panelX, panelY, true);
          this.checkIcon.getWidth();
          char[] titleChars = Game.instance.getText(193, this.descriptionLines, 1);
          this.font.drawText(graphics, titleChars, 0, titleChars.length, panelX + (this.cellSize2 >> 1), panelY + this.buttonImage.getHeight(), 17);

          int iconsX = (Game.instance.getScreenWidth() - this.cellImages.length * this.cellImages[0].getWidth()) / 2;
          for (int icon = 0; icon < this.cellImages.length; icon++) {
            graphics.drawImage(this.cellImages[icon], iconsX + icon * this.cellImages[0].getWidth(), panelY + this.buttonImage.getHeight() + this.font.getHeaderWidth(), 20);
          }
          int introY = this.borderWidth + this.font.getHeaderWidth() + this.cellImages[0].getWidth() + panelY + this.buttonImage.getHeight();
          int border = this.checkIcon.getWidth();
          char[] introChars = Game.instance.getText(205, this.descriptionLines, 1);
          char[][] introLines = Game.wrapText(this.font, introChars, this.cellSize2 - border * 2, (char[][])null);
          int listY = Game.instance.drawLines(graphics, this.font, introLines, panelX + border, introY, this.cellSize2 - border * 2, 0, introChars.length, true) + 3;
          int listX = this.padding + panelX + this.checkIcon.getWidth();
          int entryHeight = (this.font.getHeaderWidth() + 3) * 2;
          int listHeight = entryHeight * ((panelY + this.cellSize2 - this.buttonImage.getHeight() - this.bannerImage.getHeight() - this.font.getHeaderWidth() - 3 - listY) / entryHeight);
          // The list is clipped to a whole number of two-line entries that fit above the footer.
          // clickCount scrolls the entries inside that clip.
          graphics.setClip(listX, listY, Game.instance.getScreenWidth(), listHeight);
          for (int entry = 0; entry < 5; entry++) {
            int entryBorder = this.checkIcon.getWidth();
            graphics.setColor(7356948);
            graphics.fillRect(listX, listY + this.clickCount, this.cellSize2 - entryBorder * 2 - this.padding * 2, this.font.getHeaderWidth() * 2 + 3);
            this.font.drawText(graphics, this.labelTexts[entry], 0, this.labelTexts[entry].length, listX, listY + this.clickCount, 20);
            // entries are revealed one per second after a short delay
            if (this.cursor - 700 >= (entry + 1) * 1000)
            {
              graphics.drawImage(this.cellImages[entry], this.cellSize2 - entryBorder - this.cellImages[entry].getWidth() - this.padding, listY + this.clickCount + (this.font.getHeaderWidth() * 2 + 3) / 2, 6);

              int answerY = listY + (this.font.getHeaderWidth() + 3);
              this.font.drawText(graphics, this.answerLines[entry], 0, this.answerLines[entry].length, listX, answerY + this.clickCount, 20);

              listY = answerY + (this.font.getHeaderWidth() + 3);
            } else {
              graphics.drawImage(this.cellFlashImages[entry], this.cellSize2 - entryBorder - this.cellImages[entry].getWidth() - this.padding, listY + this.clickCount + (this.font.getHeaderWidth() * 2 + 3) / 2, 6);

              listY += (this.font.getHeaderWidth() + 3) * 2;
            }

          }

          int footerY = panelY + this.cellSize2 - this.buttonImage.getHeight() - this.bannerImage.getHeight() - this.font.getHeaderWidth() - 3;
          // The full clip must be restored before the footer, or the choices would be cut off by
          // the list clip.
          graphics.setClip(0, 0, Game.instance.getScreenWidth(), Game.instance.getScreenHeight());
          char[] firstChoice = Game.instance.getText(206, this.descriptionLines, 1);
          this.font.drawText(graphics, firstChoice, 0, firstChoice.length, panelX + this.columnX[0], footerY, 20);

          char[] secondChoice = Game.instance.getText(207, this.descriptionLines, 1);
          this.font.drawText(graphics, secondChoice, 0, secondChoice.length, panelX + this.columnX[1], footerY, 20);

          if (this.flipped) {
            char[] thirdChoice = Game.instance.getText(376, Game.instance.strings, 10);
            this.font.drawText(graphics, thirdChoice, 0, thirdChoice.length, panelX + this.columnX[2], footerY, 20);
          }

          // The buttons follow scroll progress. Before any scroll, only the banner is drawn.
          // During scrolling, the bonus and banner are shown side by side. Past four entries of
          // scroll, only the bonus is shown.
          if (this.clickCount > -1 * (this.font.getHeaderWidth() + 3) * 2 * 4) {
            if (this.clickCount < 0) {
              int buttonsX = (this.cellSize2 - (this.bonusImage.getWidth() + this.bannerImage.getWidth() + this.animationFrame)) / 2;

              graphics.drawImage(this.bonusImage, panelX + buttonsX, panelY + this.cellSize2 - this.buttonImage.getHeight() - this.bonusImage.getHeight(), 20);

              graphics.drawImage(this.bannerImage, panelX + buttonsX + this.bonusImage.getWidth() + this.animationFrame, panelY + this.cellSize2 - this.buttonImage.getHeight() - this.bannerImage.getHeight(), 20);

            }
            else
            {
              graphics.drawImage(this.bannerImage, panelX + (this.cellSize2 - this.bannerImage.getWidth()) / 2, panelY + this.cellSize2 - this.buttonImage.getHeight() - this.bannerImage.getHeight(), 20);
            }

          }
          else
            graphics.drawImage(this.bonusImage, panelX + (this.cellSize2 - this.bonusImage.getWidth()) / 2, panelY + this.cellSize2 - this.buttonImage.getHeight() - this.bonusImage.getHeight(), 20);

          char[] selectedChoice;
          // alignment selects the footer choice (0, 1 or otherwise 2). It must stay within
          // columnX, whose third column is drawn only when flipped is set.
          if (this.alignment == 0)
            selectedChoice = Game.instance.getText(206, this.descriptionLines, 1);
          else if (this.alignment == 1)
            selectedChoice = Game.instance.getText(207, this.descriptionLines, 1);
          else
            selectedChoice = Game.instance.getText(376, Game.instance.strings, 10);
          graphics.setColor(0);

          // A 3-pixel frame is drawn around the selected choice: left bar, right bar, then bottom
          // and top bars sized to the text width plus 7.
          graphics.fillRect(panelX + this.columnX[this.alignment] - 3 - 1, footerY, 3, this.font.getHeaderWidth());
          graphics.fillRect(panelX + this.columnX[this.alignment] + this.font.drawText(selectedChoice, 0, selectedChoice.length), footerY, 3, this.font.getHeaderWidth());

          graphics.fillRect(panelX + this.columnX[this.alignment] - 3 - 1, footerY + this.font.getHeaderWidth(), this.font.drawText(selectedChoice, 0, selectedChoice.length) + 6 + 1, 3);

          graphics.fillRect(panelX + this.columnX[this.alignment] - 3 - 1, footerY - 3, this.font.drawText(selectedChoice, 0, selectedChoice.length) + 6 + 1, 3);
          this.deadlineMillis = now;
        }
        return;
      } catch (Throwable innerError) {
        innerError.printStackTrace();
        return;
      }
    } catch (Throwable error) {
      error.printStackTrace();
      return;
    }
  }

}

package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public class GameScreen {
  public static final String[] labels;
  public static final int[] sizes;
  public static final int[] columnMax;

  private Vector animations;
  private byte[] cellSlots;
  private GameScreen[] children;
  private int[] cellTypes;
  private int cursor2;
  private int[] targetY;
  private int fixedTop;
  private int[] offset;
  public int cellSize2;
  public int padding;
  public int borderWidth;
  private static Vector loadedFonts;
  public static short[] frameData;
  public static GameScreen mainInstance;
  public static GameScreen current;
  public static GameScreen freeStyle;
  public static GameScreen helpMenu;
  public static GameScreen calledStyle;
  private int cachedCount;
  private GameScreen cursorSprite;
  private long startTime;
  private int fadeStep;
  private int alpha;
  private GameScreen bufferCard;
  private GameScreen font;
  private int animationFrame;
  private Image backgroundImage;
  private Image cursorImage;
  private Image hoverImage;
  private Image checkIcon;
  private Image buttonImage;
  private Image bannerImage;
  private Image bonusImage;
  private int originX;
  private int energy;
  private int previewWidth;
  private int originY;
  public Image buffer;
  public Image backImage;
  public boolean[] activeFlags;
  public int focusIndex;
  public int anchor;
  public boolean active5;
  public int columnCount;
  public int[] cellNumbers;
  public int childIndex;
  public boolean animated;
  public GameScreen parent;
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
  public GameScreen activeFont;
  public int flagBits;
  public int timer;
  public int[] cellIndices;
  public int width;
  public int height2;
  public boolean active6;
  public char[][] descriptionLines;
  public int cellSize3;
  public int alignment;
  public Image[] cellImages;
  public Image[] cellFlashImages;
  public char[][] labelTexts;
  public char[][] answerLines;
  public int cellH;
  public boolean active3;
  public int menuMode;

  public void randomizeNumbers()
  {
    for (int columnIndex = 0; columnIndex < 5; ++columnIndex) {
      int counter = 0;

      while (counter < 5) {
        int checkIndex = counter - 1;
        int index = counter * 5 + columnIndex;
        cellNumbers[index] = Math.abs(GameCanvas.instance.anchorX2.nextInt())
            % (columnMax[columnIndex] - sizes[columnIndex]);
        cellNumbers[index] += sizes[columnIndex];
        boolean flag = false;

        // reject numbers already used in this column
        for (; checkIndex > -1; --checkIndex) {
          if (cellNumbers[index] == cellNumbers[checkIndex * 5 + columnIndex]) {
            flag = true;
            break;
          }
        }

        if (!flag) {
          ++counter;
        }
      }
    }

    active5 = false;
  }

  public void updateCellResults()
  {
    // -1 = no match, -2 while columnCount > 0 or childIndex is set, otherwise the index of the matching call
    for (int columnIndex = 0; columnIndex < 5; ++columnIndex) {
      for (int rowIndex = 0; rowIndex < 5; ++rowIndex) {
        int flatCell = columnIndex * 5 + rowIndex;
        int index = columnIndex * 5 + rowIndex;
        int[] results = cellIndices;

        if (isCellFree(flatCell))
        {
          results[index] = -1;
        } else {
          int result;
          if (columnCount > 0 || childIndex != -1) {
            result = -2;
          } else {
            // a pending 102 call takes precedence
            int pending = -1;
            for (int j = 0; j < 5; ++j) {
              if (!isEnabled(j) && getCost(j) == 102) {
                pending = j;
                break;
              }
            }

            if (pending != -1) {
              result = pending;
            } else if (isEnabled(rowIndex)) {
              result = -1;
            } else if (getCost(rowIndex) != 101) {
              if (getCost(rowIndex) == cellNumbers[flatCell])
                result = rowIndex;
              else
                result = -1;
            } else // 101 matches any number
            {
              result = rowIndex;
            }
          }
          results[index] = result;
        }
      }
    }
  }

  private void pickRandomCells() {
    if (0 < cachedCount) {
      byte[] tempMap = new byte[cellSlots.length];

      for (int idx = 0; idx < tempMap.length; ++idx) {
        tempMap[idx] = -1;
      }

      int mappedIndex = 0;

      byte[] freeCells = new byte[25]; // candidate cells
      // collect the cells for which isCellFree is false
      for (byte idx = 0; idx < freeCells.length; ++idx) {
        if (!isCellFree(idx)) {
          freeCells[mappedIndex] = idx;
          ++mappedIndex;
        }
      }

      // now randomly take cachedCount values out of the candidates
      if (mappedIndex > 0) {
        int loopIndex = 0;

        while (loopIndex < cachedCount)
        {
          int rnd = Math.abs(GameCanvas.instance.anchorX2.nextInt() % mappedIndex);
          tempMap[loopIndex] = freeCells[rnd];
          // move the last candidate into the slot just taken
          if (rnd < mappedIndex - 1) {
            freeCells[rnd] = freeCells[mappedIndex - 1];
          }

          ++loopIndex;
          --mappedIndex;
        }

        System.arraycopy(tempMap, 0, cellSlots, 0, cellSlots.length);
      }
    }
  }

  public void checkBingo()
  {
    if (!animated)
    {
      boolean finished = true;

      for (int cellIndex = 0; cellIndex < 25; ++cellIndex) {
        if (!isCellFree(cellIndex) && hasBit(GameCanvas.instance.alignment, cellIndex)) {
          finished = false;
          break;
        }
      }

      if (finished) {
        int hits = 0;

        for (int i = 0; i < 25; ++i) {
          if (hasBit(GameCanvas.instance.alignment, i)) {
            ++hits;
          }
        }

        animated = true;

        ScriptEvent event = ScriptEvent.forType(14);
        event.setPosition(200 * hits, valueOf(GameCanvas.instance.enabled));
        event.moveSelection(GameCanvas.instance.enabled);
        addEvent(event);
      }
    }
  }

  public void autoPlay()
  {
    lastCalledIndex = -1;

    for (int cellIndex = 0; cellIndex < 5; ++cellIndex) {
      activeFlags[cellIndex] = false;
      setHeight(cellIndex, pickRandomEvent(cellIndex));

      if (getCost(cellIndex) == 102)
      {
        lastCalledIndex = cellIndex;
      }
    }

    switch (focusIndex) {
      case 0: // all cells get 101
        lastCalledIndex = -1;

        for (int idx = 0; idx < 5; ++idx) {
          setHeight(idx, 101);
        }
        break;
      case 1: // exactly one 101 cell
        setCalledCount(1);
        break;
      case 2: // one random cell other than the 102 one gets 100
        {
          int excluded = -1;

          do
          {
            excluded = Math.abs(GameCanvas.instance.anchorX2.nextInt()) % 5;
          } while (excluded == lastCalledIndex);

          setHeight(excluded, 100);
        }
        break;
      case 3: // one random cell other than the 102 one gets 103
        {
          int excluded = -1;

          do
          {
            excluded = Math.abs(GameCanvas.instance.anchorX2.nextInt()) % 5;
          } while (excluded == lastCalledIndex);

          setHeight(excluded, 103);
        }
        break;
      case 4: // the middle cell gets 102
        setHeight(2, 102);
        lastCalledIndex = 2;
        break;
      case 5: // exactly two 101 cells
        setCalledCount(2);
        break;
      case 6: // exactly three 101 cells
        setCalledCount(3);
        break;
      case 7: // exactly four 101 cells
        setCalledCount(4);
    }
  }

  private void setCalledCount(int col) {
    int hits = 0;
    for (int i = 0; i < 5; i++) {
      if (getCost(i) == 101) {
        hits++;
      }
    }

    int randCol;

    if (col < hits) {
      // too many 101 cells: re-roll random cells that hold 101
      for (; hits != col; --hits) {
        randCol = Math.abs(GameCanvas.instance.anchorX2.nextInt()) % 5;
        while (getCost(randCol) == 101) {
          setHeight(randCol, pickRandomEvent(randCol));
        }
      }
      return;
    }
    if (hits < col) {
      // loop until the total number of 101 cells equals the desired count
      while (col != hits) {
        randCol = Math.abs(GameCanvas.instance.anchorX2.nextInt()) % 5;
        if (getCost(randCol) != 101) {
          setHeight(randCol, 101);
          if (lastCalledIndex == randCol) {
            lastCalledIndex = -1;
          }
          ++hits;
        }
      }
    }
  }

  public GameScreen(
      boolean available, boolean animated, boolean colorful,
      boolean hasLabelFont, boolean centered, boolean bold, boolean prefixed,
      boolean miniatured) {
    this(false, false, false, false, false, false, false);

    // fixed-point factors with 12 fractional bits
    boardWidth = mulFixed(
        81,
        GameCanvas.instance.screenWidth() << 12);
    anchor = mulFixed(
        737,
        GameCanvas.instance.screenHeight() << 12);

    cellNumbers = new int[25];
    alpha = 255;
    lastCalledIndex = -1;

    childIndex = -1;
    direction2 = 0;
    labelIds = parseIntArray(156, "");

    cellIndices = new int[25];

    int width = toInt(boardWidth);
    int x = toInt(anchor);
    boardWidth2 = width;
    this.width = x;

    Image matrixImg = GameCanvas.instance.getImage(41);
    height2 = matrixImg.getWidth();
    cellSize3 = matrixImg.getHeight();

    // about 10% of the cell image width
    boardTop = toInt(mulFixed(height2 << 12, 409));

    backMenu = mainInstance;
    parent2 = current;
    activeFont = freeStyle;
    fadingIn = true;

    markFinished();
    randomizeNumbers();
    initTargets();

    buffer = Image.createImage(
        (height2 - boardTop) * 5 + boardTop,
        (cellSize3 - boardTop) * 5 + boardTop);

    active6 = true;
  }

  public GameScreen(
      boolean available,
      boolean labeled,
      boolean funky,
      boolean active,
      boolean heavy,
      boolean delimited,
      boolean forceCentered,
      boolean selectable,
      boolean present,
      boolean arcane,
      boolean mystic,
      boolean pure,
      boolean orange,
      boolean golden,
      boolean colored,
      boolean scriptOnly,
      boolean completeOnly,
      boolean modern,
      boolean framed) {
    this(false, false, false, false, false, false, false, false, false,
        false, false, false, false, false, false);

    cellSize2 =
        toInt(mulFixed(
            3727,
            GameCanvas.instance.screenWidth() << 12));

    borderWidth = toInt(
        mulFixed(
            parseFixed("0.03"),
            GameCanvas.instance.screenWidth() << 12));

    parseFixed("0.02");

    padding = toInt(
        mulFixed(
            parseFixed("0.02"),
            GameCanvas.instance.screenWidth() << 12));

    parseFixed("0.75");
    parseFixed("0.03");
    parseFixed("0.05");

    offset = new int[2];

    font = GameCanvas.instance.fixedTop;

    backgroundImage = GameCanvas.instance.getImage(131);
    cursorImage = GameCanvas.instance.getImage(6);
    hoverImage = GameCanvas.instance.getImage(128);
    animationFrame = toInt(
        mulFixed(
            163,
            GameCanvas.instance.screenWidth() << 12));

    checkIcon = GameCanvas.instance.getImage(29);
    buttonImage = GameCanvas.instance.getImage(30);
    bannerImage = GameCanvas.instance.getImage(27);
    bonusImage = GameCanvas.instance.getImage(111);

    labelTexts = 
      new char[][] { 
          null,
          GameCanvas.instance.setLevelData(196, descriptionLines, 1),
          null,
          null,
          GameCanvas.instance.setLevelData(209, descriptionLines, 1)
        };

    answerLines = new char[5][];
    originX = (GameCanvas.instance.screenWidth() - cellSize2) / 2;
    originY = (GameCanvas.instance.screenHeight() - cellSize2) / 2;

    cellImages = new Image[5];
    cellFlashImages = new Image[5];

    bufferCard = new GameScreen();
  }

  public void updatePreview() {
    if (cursorSprite == null) {
      cursorSprite = new GameScreen(GameCanvas.spriteTemplate, 4, true);
    }

    GameScreen s = cursorSprite;
    if (s != null) {
      if (GameCanvas.instance.hasFlag(GameCanvas.instance.alignment)) {
        s.moveTo(2, -1, 0, true);
        s.updateFrame();

        previewWidth = s.boardLeft;
        energy = s.columnCount;

        // (left,top) = (width, 0.91*height)
        s.setPosition(
            toInt(mulFixed(GameCanvas.instance.screenWidth() << 12, 4096))
                - previewWidth,
            toInt(mulFixed(GameCanvas.instance.screenHeight() << 12, 3727))
                - energy);
      } else {
        s.moveTo(4, -1, 0, true);
        s.updateFrame();

        previewWidth = s.boardLeft;
        energy = s.columnCount;

        // (left,top) = (width, 0.95*height)
        s.setPosition(
            toInt(mulFixed(GameCanvas.instance.screenWidth() << 12, 4096))
                - previewWidth,
            toInt(mulFixed(GameCanvas.instance.screenHeight() << 12, 3891))
                - energy);
      }
    }
  }

  /**
   * Queues a message event.
   *
   * @param effType  - effect type; types 1 and 6 also get a position
   * @param event    - counter value
   * @param lifeTime - page index
   * @param action   - message text
   */
  public void queueMessage(int effType, int event, int lifeTime,
      char[] action) {
    ScriptEvent e = ScriptEvent.forType(13);

    if (effType == 1 || effType == 6)
    {
      int[] pos = new int[2];

      if (cursorSprite == null) // bottom centre of the screen
      {
        pos[0] = GameCanvas.instance.screenWidth() >> 1;
        pos[1] = GameCanvas.instance.screenHeight();
      } else
      {
        pos[0] = cursorSprite.cursorRow2 + (previewWidth >> 1);
        pos[1] = cursorSprite.cellWidth;
      }

      e.setData(pos);
    }

    e.setTitle(action);

    e.allocateShorts(effType);
    e.setCounter(event);
    e.setPageIndex(lifeTime);
    addEvent(e);
  }

  public void addTextPopup(
      int effType, int histIndex, int val) {
    StringBuffer pos = new StringBuffer();

    pos.append(effType);
    if (1 < histIndex) {
      pos.append(" (").append(histIndex).append("");
    }

    GameScreen animPos = new GameScreen(
        false, false, false, false, false, false, false, false,
        false, false, false, false, false, false, false, false,
        false, false, false, false, false, false);

    animPos.setSlot(1, pos.toString().toCharArray());

    ((int[]) animPos.getItem(2))[0] = val;

    GameScreen speedPipeline =
        animPos;

    GameScreen anim = (GameScreen) speedPipeline.getItem(0);

    anim.getValues()[0] = 500;
    anim.getInfo()[0] = 0;
    anim.getInfo()[1] = 0;

    anim.getLengths()[0] = 0;
    anim.getLengths()[1] = -10;

    animations.addElement(speedPipeline);
  }

  public GameScreen(int spriteType, boolean overloaded) {
    this(1);

    // find the loaded font whose id list contains the requested id
    int len = loadedFonts.size();
    for (int i = 0; i < len; ++i) {
      Object[] option = (Object[]) loadedFonts.elementAt(i);

      int[] cfg = (int[]) option[3];

      for (int j = 0; j < cfg.length; ++j) {
        if (cfg[j] == spriteType)
        {
          setSlot(0, option);
          return;
        }
      }
    }

    throw
    new IllegalArgumentException(
        "No overloaded graphical font found with id = " + spriteType);
  }

  public static void loadFont(
      int[] fontNames,
      String fontPath
  ) {
    if (loadedFonts == null) {
      loadedFonts = new Vector();
    }

    Object[] option = null;

    String fontFile = fontPath + ".font";
    String imageFile = fontPath + ".png";
    try {
      DataInputStream specObj = openResource(fontFile);

      int firstValue;
      int secondValue;
      int itemName;
      int backgroundColor;
      int itemVersion;
      String fontNames2;
      byte[] brandInfo;
      try {
        firstValue = specObj.readUnsignedByte();
        secondValue = specObj.readUnsignedByte();
        itemName = specObj.readUnsignedByte();
        backgroundColor = specObj.readUnsignedByte();
        itemVersion = specObj.readByte();

        fontNames2 = specObj.readUTF();
        brandInfo = new byte[fontNames2.length()];
        specObj.readFully(brandInfo);
      } finally {
        specObj.close();
      }

      option = new Object[5];
      option[0] = new int[] { firstValue, secondValue, itemName, itemVersion, backgroundColor };
      option[1] = fontNames2;
      option[2] = brandInfo;
      System.gc();
      option[4] = loadImage(imageFile);
    } catch (Exception e) {
      // a failed load leaves the entry as far as it got
    }

    /*
     * option[0] = header values, option[1] = character set, option[2] = glyph bytes,
     * option[3] = font ids, option[4] = font image
     */
    option[3] = fontNames;

    loadedFonts.addElement(option);
  }

  public static byte[] readResource(String datName)
  {
    byte[] bytes = null;
    try {
      InputStream fileStream = openResource(datName);

      try {
        Vector vector = new Vector();
        int offset2 = 0;
        byte[] buffer = new byte[1024];

        int bytesRemain = 0; // bytes read by the last call

        while (true) {
          offset2 += bytesRemain; // increase the offset
          if (offset2 == buffer.length) { // if the buffer is full
            vector.addElement(buffer); // add it to the vector
            buffer = new byte[1024]; // allocate a new buffer
            offset2 = 0; // reset offset
          }

          // bytesRemain = count of actually read bytes (or -1 at end of stream)
          bytesRemain = fileStream.read(
              buffer, // buffer
              offset2, // offset in buffer
              buffer.length - offset2); // max bytes
          if (bytesRemain == -1) {
            break; // end of stream
          }
        }

        int numBlocks = vector.size();
        bytes = new byte[numBlocks * 1024 + offset2];

        for (int i = 0; i < numBlocks; ++i) {
          System.arraycopy(
              vector.elementAt(i), 0,
              bytes, i * buffer.length,
              buffer.length);
        }

        if (0 < offset2) {
          // copy the remaining bytes of the last buffer
          System.arraycopy(
              buffer, 0, bytes, numBlocks * buffer.length, offset2);
        }
      } finally {
        fileStream.close();
      }
    } catch (Exception ignore) {
    }

    return bytes;
  }

  public static DataInputStream fetchHighScore(
      int onlineId, int onlineBoards, String scoreName) {
    DataInputStream applet = null;
    DataOutputStream results = null;
    HttpConnection challengeStream = null;
    try {
      challengeStream = openConnection();

      results = openRequest(challengeStream,
          1);

      results.writeUTF("getHighScore");
      results.writeInt(onlineId);
      results.writeInt(onlineBoards);

      if (scoreName == null) {
        scoreName = "";
      }
      results.writeUTF(scoreName);

      applet = getResponseStream(
          challengeStream);

      int status = // negative means failure
          applet.readInt();
      if (status < 0) {
        applet.close();
        applet = null;
      }
    } catch (Exception e) {
      closeAll(applet, results, challengeStream);
      applet = null;
      results = null;
      challengeStream = null;
    } finally {
      closeAll((DataInputStream) null, results, challengeStream);
    }

    return applet;
  }
}

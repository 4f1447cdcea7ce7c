package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameScreen
{
  public static MIDlet midlet = null;
  public static GameScreen activeView = null;

  public static String appProperty = "";
  public static final String[] labels;
  public static final int[] sizes;

  public static GameScreen current;
  public static GameScreen pauseScreen;
  public static GameScreen helpMenu;
  public static GameScreen calledStyle;

  public static int submitHighScore(int level, String levelScore, String cellScore, StringBuffer feedback)
  {
    // Failure is reported as -1 here, whereas the other requests in this class report failure as
    // 0.
    int response = -1;

    HttpConnection conn = null;
    DataOutputStream writer = null;
    DataInputStream reader = null;
    try
    {
      conn = openConnection();
      writer = openRequest(conn, 1);
      writer.writeUTF("addHighScore");

      writer.writeInt(level);
      // Null scores are sent as empty strings, so the field count the server expects never
      // changes.
      if (levelScore == null)
      {
        levelScore = "";
      }
      writer.writeUTF(levelScore);

      if (cellScore == null)
      {
        cellScore = "";
      }
      writer.writeUTF(cellScore);

      reader = getResponseStream(conn);
      response = reader.readInt();

      feedback.append(reader.readUTF());
    }
    catch (Exception e)
    {
      // failures are reported through the return value
    }
    finally
    {
      closeAll(reader, writer, conn);
    }
    return response;
  }

  public static int registerUser(String name, String password, StringBuffer feedback)
  {
    int response = 0;

    HttpConnection conn = null;
    DataOutputStream writer = null;
    DataInputStream reader = null;
    try
    {
      conn = openConnection();
      writer = openRequest(conn, 1);
      writer.writeUTF("REGISTERUSER");

      writer.writeUTF(name);
      // When the password is null it is not written at all, so the server receives one field
      // fewer.
      if (password != null)
      {
        writer.writeUTF(password);
      }
      reader = getResponseStream(conn);
      response = reader.readInt();

      feedback.append(reader.readUTF());
    }
    catch (Exception e)
    {
      // failures are reported through the return value
    }
    finally
    {
      closeAll(reader, writer, conn);
    }
    return response;
  }

  public static int lookupUserProp(String key, StringBuffer value)
  {
    int response = 0;

    HttpConnection conn = null;
    DataOutputStream writer = null;
    DataInputStream reader = null;
    try
    {
      conn = openConnection();
      writer = openRequest(conn, 1);
      writer.writeUTF("LookupUserProp");

      writer.writeUTF(key);

      reader = getResponseStream(conn);
      response = reader.readInt();

      value.append(reader.readUTF());
    }
    catch (Exception e)
    {
      // failures are reported through the return value
    }
    finally
    {
      closeAll(reader, writer, conn);
    }
    return response;
  }

  public static int rateGame(int rating, String feedback)
  {
    int response = 0;

    HttpConnection conn = null;
    DataOutputStream writer = null;
    DataInputStream rstream = null;
    try
    {
      conn = openConnection();
      writer = openRequest(conn, 1);
      writer.writeUTF("RATEGAME");

      writer.writeInt(rating);

      // A null feedback is omitted rather than sent as an empty string.
      if (feedback != null)
      {
        writer.writeUTF(feedback);
      }
      rstream = getResponseStream(conn);
      response = rstream.readInt();
    }
    catch (Exception e)
    {
      response = 0;
    }
    finally
    {
      closeAll(rstream, writer, conn);
    }
    return response;
  }

  public static DataOutputStream openRequest(HttpConnection conn, int requestType)
  {
    try
    {
      conn.setRequestMethod("POST");
      String contenttype = midlet.getAppProperty("UNITYCONTENTTYPE");
      if (contenttype != null)
      {
        contenttype.trim();
        if ("NONE".equals(contenttype))
        {
          contenttype = null;
        }
      }
      else
      {
        contenttype = "*/*";
      }
      if (contenttype != null)
      {
        conn.setRequestProperty("content-type", contenttype);
      }
      conn.setRequestProperty("accept", "*/*");

      DataOutputStream wstream = new DataOutputStream(((OutputConnection)conn).openOutputStream());

      String usertag = "UNITYUSERID";
      if (midlet.getAppProperty("UNITYUSERTAG") != null)
      {
        usertag = midlet.getAppProperty("UNITYUSERTAG").trim();
      }
      // The request header is written in a fixed order (this int, user id, device id, game id, app
      // property, a zero int, then the request type). The server reads fields by position, so
      // reordering or dropping one breaks every request.
      wstream.writeInt(90001);

      String userid = midlet.getAppProperty(usertag).trim();
      wstream.writeUTF(userid);

      String deviceid = midlet.getAppProperty("UNITYDEVICEID").trim();
      // UNITYDEVICEID must be present and numeric. A parse failure is rethrown, and each caller's
      // catch turns it into that caller's default result.
      wstream.writeInt(Integer.parseInt(deviceid));

      // The game id is optional. A missing or non-numeric UNITYGAMEID is sent as -1 rather than
      // failing the request.
      int gameid = -1;
      try
      {
        String gameidstr = midlet.getAppProperty("UNITYGAMEID");
        if (gameidstr != null)
          gameid = Integer.parseInt(gameidstr.trim());
      }
      catch (Exception e)
      {
        gameid = -1;
      }
      wstream.writeInt(gameid);

      wstream.writeUTF(appProperty);

      wstream.writeInt(0);

      wstream.writeInt(requestType);

      return wstream;
    }
    catch (Throwable undeclared)
    {
      throw rethrow(undeclared);
    }
  }

  public static void closeAll(DataInputStream reader, DataOutputStream writer, HttpConnection conn)
  {
    if (writer != null)
    {
      try
      {
        writer.close();
      }
      catch (IOException e) {
      }
    }
    if (reader != null)
    {
      try
      {
        reader.close();
      }
      catch (IOException e) {
      }
    }
    if (conn != null)
      try
      {
        conn.close();
      }
      catch (IOException e) {
      }
  }

  public static DataInputStream getResponseStream(HttpConnection conn)
  {
    try
    {
      int responseCode = 0;
      try
      {
        responseCode = conn.getResponseCode();
      }
      catch (IOException e)
      {
        responseCode = 0;
      }
      // Any status other than 200, including a failure to read the status, yields null. The
      // caller's next read then throws, and its catch returns the default result.
      if (responseCode == 200)
      {
        DataInputStream resp = ((InputConnection)conn).openDataInputStream();

        // skip the response header
        resp.readLong();
        resp.readInt();
        resp.readUTF();
        resp.readInt();

        return resp;
      }
      return null;
    }
    catch (Throwable undeclared)
    {
      throw rethrow(undeclared);
    }
  }

  public int readEntries(DataInputStream reader)
  {
    int result;
    try
    {
      reader.readUTF();
      reader.readInt();

      this.timer = reader.readInt();

      reader.readInt();

      result = reader.readInt();
      // A negative count is treated like a read failure and gives -1. The reader is closed on
      // every path.
      if (result < 0)
      {
        throw new IOException("negative entry count");
      }
      this.flagBits = 0;
      for (int i = 0; i < result; i++)
      {
        // arrays grow with the entries actually received
        if (this.cellXs == null || i >= this.cellXs.length)
        {
          // Capacity doubles but never exceeds the announced count. For a count of 10 it grows 1,
          // 2, 4, 8, 10, so a short stream never causes a full-size allocation up front.
          growEntries(Math.min(result, Math.max(i + 1, i * 2)));
        }
        this.cellXs[i] = reader.readInt();
        this.entryNames[i] = reader.readUTF();
        this.cellNumbers[i] = reader.readInt();
        // Cleared first, so a failed read leaves null in this slot rather than a value from an
        // earlier load.
        this.entryValues[i] = null;
        this.entryValues[i] = reader.readUTF();
        // flagBits counts only entries read completely. growEntries copies exactly that many.
        this.flagBits = i + 1;
      }
    } catch (IOException e) {
      result = -1;
    } finally {
      try {
        reader.close();
      }
      catch (IOException e1) {
      }
    }
    return result;
  }

  private void growEntries(int capacity)
  {
    // Only the first flagBits entries are valid, so only those survive a resize.
    int kept = this.cellXs == null ? 0 : Math.min(this.flagBits, this.cellXs.length);
    int[] xs = new int[capacity];
    String[] names = new String[capacity];
    int[] numbers = new int[capacity];
    String[] values = new String[capacity];
    if (kept > 0)
    {
      System.arraycopy(this.cellXs, 0, xs, 0, kept);
      System.arraycopy(this.entryNames, 0, names, 0, kept);
      System.arraycopy(this.cellNumbers, 0, numbers, 0, kept);
      System.arraycopy(this.entryValues, 0, values, 0, kept);
    }
    this.cellXs = xs;
    this.entryNames = names;
    this.cellNumbers = numbers;
    this.entryValues = values;
  }

  private int areaWidth;

  private int[] targetX;
  private int[] targetY;
  private int[] lineX;
  private int[] heightsCache;
  private int[] colorIndex;
  private int[] counters;
  private int[] keyCodes;

  private int fixedTop;

  private static int loadCounter;

  private static int[] lookupTable;
  private static int[] levelData;
  private static final int[] cycleValues;

  public static short[] frameData;

  private boolean mirrored;

  private char[][] infoLines;

  private int parseCount;
  private int lostTime;
  private int activeCount;

  public int[] counts;
  public boolean[] checked;
  public int[] indices;
  public int cursorRow;
  public boolean dirty;

  public Image image;
  public boolean editMode;
  public int layoutState;
  public int bufferSize;

  public String[] entryNames;
  public int[] cellNumbers;
  public int[] cellXs;
  public String[] entryValues;

  public boolean animated;
  public int cursorRow2;
  public int direction;
  public GameScreen parent;
  public int baseIndex;
  public int boardWidth;
  public int lastCalledIndex;
  public int boardTop;
  public int comboCount;
  public int direction2;
  public GameScreen linked;
  public boolean finished;
  public int flagBits;
  public int timer;
  public int[] extras;
  public int ticks;
  public boolean active6;
  public int state;
  public Image background;
  public boolean active;
  public boolean gameOver;
  public int count;
  public int alpha;
  public boolean exited;
  public int cellH;
  public boolean active3;
  public boolean dirty3;

  public static void drawBackdrop(Graphics g, int layoutX, int pW, int pH)
  {
    int y = 0;
    g.setColor(128, 0, 255);
    int lineY = layoutX;
    g.fillRect(0, 0, Game.instance.screenWidth(), layoutX);
    // vertical gradient from the top colour to the bottom colour, in 20.12 fixed point
    while (y < pH)
    {
      // t runs from 0 up to just under 4096 (1.0). Each channel moves from (128, 0, 255) towards
      // (255, 128, 0); at the halfway row t is 2048 and the colour is roughly (191, 64, 127).
      int t = divFixed(y << 12, pH << 12);
      y++;
      g.setColor(toInt(mulFixed(t, 127 << 12)) + 128, toInt(mulFixed(t, 128 << 12)), toInt(mulFixed(t, -255 << 12)) + 255);

      g.drawLine(0, lineY, Game.instance.screenWidth(), lineY);
      lineY++;
    }
    g.setColor(255, 128, 0);
    // The band below the gradient uses the end colour, so there is no visible seam.
    g.fillRect(0, layoutX + pH, Game.instance.screenWidth(), pW);
  }

  public void spawnParticles(int quadrant, int originX, int originY, int color)
  {
    int px = originX << 12;
    int mhw = this.areaWidth;
    int mhh = this.fixedTop;
    int py = originY << 12;
    int step = 1;
    // Quadrant 0 halves both radii and takes every second table entry, giving a smaller, sparser
    // burst.
    if (quadrant == 0)
    {
      mhw >>= 1;
      step += 1;
      mhh >>= 1;
    }
    int colorIdx = 0;
    // every other particle travels half as far
    int offset = 0;

    for (int i = 0; i < lookupTable.length; i += step)
    {
      int sx = mulFixed(mhw, lookupTable[i]);
      if (offset != 0) sx >>= 1;

      int sy = mulFixed(mhh, levelData[i]);
      if (offset != 0) sy >>= 1;

      int clr = color == 0 ? cycleValues[colorIdx] : color;

      int slot = this.activeCount + 1;
      // A particle is created only while a free slot below loadCounter exists. Extra particles are
      // silently dropped.
      if (slot < loadCounter)
      {
        this.targetX[slot] = px + (sx >> 1);
        this.targetY[slot] = py + (sy >> 1);
        this.lineX[slot] = px;
        this.heightsCache[slot] = py;

        // The speed factor is 4096 or 5120 (1.0 or 1.25 in fixed point), chosen at random per
        // particle.
        int speed = 4096 + (Game.instance.random.nextInt() & 0x400);
        this.counters[slot] = mulFixed(sx, speed);
        this.keyCodes[slot] = mulFixed(sy, speed);
        this.colorIndex[slot] = clr;
        this.activeCount++;
      }

      if (color == 0)
      {
        // The palette index wraps to 0 after the last colour, so any number of particles can be
        // coloured.
        if (cycleValues.length > colorIdx + 1)
          colorIdx++;
        else {
          colorIdx = 0;
        }
      }
      if (offset == 0)
        offset = 1;
      else
        offset = 0;
    }
  }

  public void advanceFrame()
  {
    if (!animated)
      return;
    int elapsed = Clock.getInstance().now();

    // Each animation has two entries at base + index * 2: the start of its frame list, then its
    // frame count. Each frame occupies three shorts, and the first is the displayed value.
    int base = parent.getHeader()[4];

    int startIndex = base + baseIndex * 2 + 0;
    int endIndex = base + baseIndex * 2 + 1;
    int endFrame = frameData[endIndex];
    int startFrame = frameData[startIndex];

    int timer = this.timer;
    for (; ; )
    {
      int frameIndex = startFrame + timer * 3 + 1;
      int duration = frameData[frameIndex];
      // comboCount holds the time the current frame began. Adding the duration gives the time at
      // which it ends.
      duration += comboCount;
      // The loop skips every frame whose end time has already passed, so a long stall catches up
      // instead of slowing the animation.
      if (duration - elapsed > 0)
      {
        this.timer = timer;
        frameIndex = startFrame + timer * 3 + 0;
        boardWidth = frameData[frameIndex];
        updateFrame(); return;
      }
      timer += direction2;
      boolean endReached = false;
      // Modes: 0 stops on the last frame, 1 loops, 2 ping-pongs, 3 stops on the first frame going
      // backwards, and 4 loops backwards. Any other value counts as ended at once.
      switch (direction)
      {
        case 0:
          if (timer >= endFrame)
          {
            endReached = true;
            timer = endFrame - 1;
          }
          break;
        case 1:
          if (timer >= endFrame)
          {
            timer = 0;
            endReached = true;
          }
          break;
        case 2:
          if (timer <= 0)
          {
            direction2 = 1;
            timer = 0;
            endReached = true;
          }
          else if (timer >= endFrame - 1)
          {
            direction2 = -1;
            timer = endFrame - 1;
            endReached = true;
          }
          break;
        case 3:
          if (timer < 0)
          {
            endReached = true;
            timer = 0;
          }
          break;
        case 4:
          if (timer < 0)
          {
            timer = endFrame - 1;
            endReached = true;
          }
          break;
        default:
          endReached = true;
          break;
      }

      // A queued animation, set by moveTo with animated false, starts only when the current one
      // reaches its end.
      if ((endReached) && (bufferSize != -1))
      {
        moveTo(bufferSize, lastCalledIndex, boardTop, true);
        break;
      }
      // The next frame starts when this one ended, not at the current time, so frame timing does
      // not drift.
      comboCount = duration;
    }
  }

  public void moveTo(int target, int offset, int autoPlay, boolean animated)
  {
    if (animated)
    {
      // Starting an animation clears any queued one.
      this.bufferSize = -1;
      this.baseIndex = target;
      this.timer = autoPlay;
      this.comboCount = Clock.getInstance().now();
      setDirection(offset);
      int base = parent.getHeader()[4];

      int frameStart = base + baseIndex * 2 + 0;
      frameStart = frameData[frameStart];
      boardWidth = frameData[autoPlay * 3 + frameStart + 0];
    }
    else
    {
      // remember the animation to start once the current one ends
      this.bufferSize = target;
      this.lastCalledIndex = offset;
      this.boardTop = autoPlay;
    }
  }

  public GameScreen(GameScreen parent, int render, boolean animated) {
    this.parent = parent;
    this.animated = animated;
    if (animated) {
      moveTo(render, 1, 0, true);
    } else {
      this.baseIndex = -1;
      boardWidth = render;
    }
    if (parent != null)
      setPosition(0, 0);
  }

  public void resetView()
  {
    this.active = true;
    this.gameOver = true;
    this.background = null;
    System.gc();
    this.baseIndex = 0;
    int level = Game.instance.world * 6 + Game.instance.stage;
    // Levels come six per world, and stage 5 of each world (levels 5, 11, 17, ...) is the bonus
    // level.
    boolean bonusLevel = (level - 5) % 6 == 0;
    if (Game.isUnlocked(level, null) && !Game.instance.isCleared(level) && !bonusLevel)
    {
      addEvent(ScriptEvent.forType(31));
      this.state = 3;
    }
    else
    {
      addEvent(ScriptEvent.forType(0));
      this.state = 0;
    }

    Game.instance.selectLevel(Game.instance.world * 6 + Game.instance.stage);
    updatePreview();
  }

  public boolean advanceSection() {
    if (!Game.progressLocked()) {
      Game.instance.setUnlocked(Game.instance.currentLevel, true);
      // Completing the last stage of a world unlocks nothing further here.
      boolean rowEnd = (Game.instance.currentLevel + 1) % 6 == 0;
      if (!rowEnd)
      {
        int nextLevel = Game.instance.currentLevel + 1;
        if ((nextLevel > Game.instance.highestLevel) && (isAllRequiredSet()) && ((!Game.instance.isDual(Game.instance.currentLevel)) || (hasMoreRows())))
        {
          boolean bonusLevel = (nextLevel - 5) % 6 == 0;
          Game.instance.setUnlocked(nextLevel, true);
          // Reaching a bonus level also unlocks the level after it, and highestLevel skips past
          // it.
          if (bonusLevel)
            nextLevel++;
          Game.instance.setUnlocked(nextLevel, true);
          Game.instance.highestLevel = nextLevel;
          return bonusLevel;
        }
      }
    }
    return false;
  }

  public void initTargets() {
    this.extras = new int[Game.instance.isDual(Game.instance.currentLevel) ? 2 : 1];
  }

  public void allocSelection() {
    int size = Game.instance.isDual(Game.instance.currentLevel) ? 2 : 1;
    this.counts = new int[size];
    this.checked = new boolean[size];
    this.indices = new int[size];
    this.dirty = false;
    this.cursorRow = 0;
  }

  public void initState() {
    this.active3 = (!Game.instance.isDual(Game.instance.currentLevel));
    setMode(0);
    this.dirty3 = true;
  }

  public void updateSwipe(int y) {
    if (this.editMode) {
      // Each 600 units of y advance one step. At 3000 the step count reaches 5 and edit mode ends.
      this.cellH = (y / 600);
      if (this.direction != this.cellH) {
        Game.instance.playEffect(6, 0);
        this.direction = this.cellH;
      }
      this.mirrored = ((y & 0x80) == 0);
      if (5 <= this.cellH)
        this.editMode = false;
    }
  }

  public void advanceStep(int time) {
    if (this.finished) {
      // Each 120 time units advance one step. This ends after 25 steps, at 3000.
      this.cellH = (time / 120);
      if (25 <= this.cellH) {
        this.finished = false;
      }
      this.active6 = true;
    }
  }

  public void moveSelection(int mask) {
    // Both selectors wrap within 0..4: 1 and 3 decrease, 2 and 4 increase.
    switch (mask) {
      case 1:
        if (cursorRow2 > 0)
          this.cursorRow2 -= 1;
        else if (cursorRow2 == 0)
          this.cursorRow2 = 4;
        break;
      case 2:
        if (cursorRow2 < 4)
          this.cursorRow2 += 1;
        else if (cursorRow2 == 4)
          this.cursorRow2 = 0;
        break;
      case 3:
        if (this.count > 0)
          this.count -= 1;
        else if (this.count == 0)
          this.count = 4;
        break;
      case 4:
        if (this.count < 4)
          this.count += 1;
        else if (this.count == 4)
          this.count = 0;
        break;
    }
  }

  public void interpolatePoint(int x, int[] out) {
    int[] p1 = (int[])getItem(1);
    int[] p0 = (int[])getItem(0);
    int[] p2 = (int[])getItem(2);
    // Before p2's x the point moves linearly from p0 to p1. At or past it the point stays at p1.
    if (x < p2[0]) {
      int t = divFixed(x << 12, p2[0] << 12);
      int tx = (p1[0] << 12) - (p0[0] << 12);
      int ty = (p1[1] << 12) - (p0[1] << 12);
      out[0] = toInt((p0[0] << 12) + mulFixed(t, tx));
      out[1] = toInt((p0[1] << 12) + mulFixed(t, ty));
    } else {
      out[0] = p1[0];
      out[1] = p1[1];
    }
  }

  public int findSlot(Object id) {
    int[] params = (int[])getItem(0);
    Object topLeft = getItem(4);
    Object topRight = getItem(5);
    if (topLeft == id) {
      return params[3];
    }
    if (topRight == id) {
      return params[4];
    }
    return -1;
  }

  public void nextRow() {
    char[][][] rowData = getLevelData();
    int[] params = (int[])getItem(0);
    int currentRow = params[2];
    // In modes -3 and -15 the cell index is clamped to the valid range. Otherwise the row wraps,
    // and the index moves to the first cell of the new row.
    if ((params[1] == -3) || (params[1] == -15)) {
      params[7] = Math.min(countValid() - 1, currentRow + 1);
    } else {
      currentRow = params[2] + 1 >= rowData.length ? 0 : params[2] + 1;
      params[2] = currentRow;
      params[7] = countCellsBefore(params[2]);
    }
  }

  public void previousRow() {
    char[][][] rowData = getLevelData();
    int[] params = (int[])getItem(0);
    int currentRow = params[2];
    // Mirrors nextRow: clamp at 0 in modes -3 and -15, otherwise wrap to the last row.
    if ((params[1] == -3) || (params[1] == -15)) {
      params[7] = Math.max(0, currentRow - 1);
    } else {
      currentRow = params[2] - 1 < 0 ? rowData.length - 1 : params[2] - 1;
      params[2] = currentRow;
      params[7] = countCellsBefore(params[2]);
    }
  }
}

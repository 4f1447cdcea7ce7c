/*
 * Runs one level of a bingo-style game for MIDP phones: a 5x5 card of numbers drawn from five
 * column bands, a row of five slots rolled each spin, patterns paid once all their cells are
 * covered, and the popups, particles and end-of-level panel around them. update advances one
 * frame: it reads keys, runs the ScriptEvent queue kept sorted by addEvent, and moves timers, grid
 * effects and particles. paint draws the card from a cached image and layers everything else on
 * top; the rule methods (spinSlots, applyRoundEffects, selectCell, awardRewards, checkBingo) act
 * by queueing events. The same class also serves as bitmap font, sprite, sprite data, effect
 * record, moving-text record, path and path step, each kind keeping its data in the items slot
 * array or reusing board fields. Static helpers give 20.12 fixed-point arithmetic, loading of
 * fonts, resources and sprite tables into the shared frameData, and HTTP requests that all start
 * with openRequest's header and read replies through getResponseStream.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Image;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import java.io.DataOutputStream;
import javax.microedition.io.HttpConnection;
import java.io.IOException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.io.Connector;

/**
 * Many int fields mean different things by role. On a sprite, boardWidth is the current frame,
 * cursorRow2 and cellWidth its position, boardLeft and columnCount the frame size, baseIndex the
 * sequence, timer the step and comboCount the step start time. On a path, children holds the
 * steps, childIndex the current one, columnCount the count, bufferSize the summed durations and
 * fadeStep the start time of the current step.
 */
public class GameScreen {
    // Cell patterns (cell = row * 5 + column): 0-4 rows, 5-9 columns, 10 and 11 diagonals, each
    // ending at the cell next to its flag; 12-23 extra shapes for 24-pattern levels
    public static final int[][] patternCells = new int[][] {
            { 0, 1, 2, 3, 4 },
            { 5, 6, 7, 8, 9 },
            { 10, 11, 12, 13, 14 },
            { 15, 16, 17, 18, 19 },
            { 20, 21, 22, 23, 24 },
            { 20, 15, 10, 5, 0 },
            { 21, 16, 11, 6, 1 },
            { 22, 17, 12, 7, 2 },
            { 23, 18, 13, 8, 3 },
            { 24, 19, 14, 9, 4 },
            { 24, 18, 12, 6, 0 },
            { 20, 16, 12, 8, 4 },
            // corners
            { 0, 4, 24, 20 },
            // 2x2 corner blocks
            { 0, 1, 6, 5 },
            { 3, 4, 9, 8 },
            { 15, 16, 21, 20 },
            { 18, 19, 24, 23 },
            // inner ring
            { 6, 7, 8, 13, 18, 17, 16, 11 },
            // plus
            { 2, 7, 12, 17, 22, 10, 11, 13, 14 },
            // X
            { 0, 6, 12, 18, 24, 4, 8, 16, 20 },
            // outer frame
            { 0, 1, 2, 3, 4, 9, 14, 19, 24, 23, 22, 21, 20, 15, 10, 5 },
            // T
            { 0, 1, 2, 3, 4, 7, 12, 17, 22 },
            // L
            { 0, 5, 10, 15, 20, 21, 22, 23, 24 },
            // diamond
            { 2, 8, 14, 18, 22, 16, 10, 6 } };
    // First number of each column's band (inclusive)
    public static final int[] columnMin = new int[] { 1, 16, 31, 46, 61 };
    // End of each column's band (exclusive)
    public static final int[] columnMax = new int[] { 16, 31, 46, 61, 76 };
    // 2-bit weights of the specials 100..110 per reel (entries 3-5, see specialWeight)
    private static final int[] specialWeights = new int[] { 0, 0, 0, 0x55545, 0x55545, 0x55555 };
    // Combo values by streak level
    public static final int[] comboValues = new int[] { 0, 100, 200, 300, 400, 500, 600, 800, 1000 };
    // Particle colours (0xRRGGBB)
    private static final int[] particleColors = new int[] { 0xFF0000, 0xFFFF00, 0x00FF00, 0x00FFFF, 0x0000FF,
            0xFF00FF, 0xFFFFFF };
    /**
     * Capacity of the particle arrays made by the two-boolean constructor; spawnParticles adds
     * nothing once activeCount reaches it.
     */
    private static int maxParticles = 1536;
    /**
     * Font for plain cell numbers; the card layer copies it into numberFont, so a value set later
     * does not reach an existing board.
     */
    public static GameScreen cellFont;
    // Pairs of sound resource path and MIME type
    public static final String[] soundFiles = new String[] { "/sq-theme-0.mid",
            "audio/midi", "/coin.mid", "audio/midi", "/deal.mid",
            "audio/midi", "/debit.mid", "audio/midi", "/gameend.mid",
            "audio/midi", "/match.mid", "audio/midi", "/reel1.mid",
            "audio/midi", "/reel2.mid", "audio/midi", "/reel3.mid",
            "audio/midi", "/reel4.mid", "audio/midi", "/reel5.mid",
            "audio/midi", "/shuffle.mid", "audio/midi", "/slingo.mid",
            "audio/midi" };
    // Highest level reached, copied from the game when a level ends
    public int previousHighestLevel;
  /**
   * Pending ScriptEvents in getParam order; update runs them from the front and drops each one
   * whose execute returns true.
   */
  public Vector events;
  /**
   * Set together with inputEnabled by resetView and by paint in state 2; update reads board.active
   * before rebuilding soft-key labels.
   */
  public boolean active;
  private long timestamp;
  /**
   * One score per player, two entries on dual levels, sized by initPlayers; paint draws one
   * counter per entry.
   */
  public int[] scores;
  /**
   * On the board processPending counts it down and queues a kind-18 event at zero, and while it is
   * positive code 104 does not fire. On a sprite it is the queued sequence, -1 for none; on a path
   * it is the sum of step durations.
   */
  public int bufferSize;
  /**
   * The 25 card cells in row-major order; randomizeNumbers fills 1 to 75, codes of 100 and up are
   * painted as icons, and isCellFree counts anything outside 0 to 99 as covered. readEntries
   * reuses the array for list entries.
   */
  public int[] cellNumbers;
  /**
   * On the board it turns true when checkBingo pays the shape, after which checkBingo does nothing
   * and several messages change form; on a sprite it says whether advanceFrame steps through a
   * sequence.
   */
  public boolean animated;
  /**
   * Card cursor row 0 to 4, wrapped by moveSelection; on a sprite it is the x position set by
   * setCursor.
   */
  public int cursorRow2;
  /**
   * On the board the zero-based spin number: hasSpinsLeft fails from 20, canAdvance needs 16 or
   * more and isSpecialSpin tests it against a mask; on a sprite it is the running sequence.
   */
  public int baseIndex;
  public int mode;
  /**
   * Text table 4, loaded by the text layer and used by the default popup kind and by the feature
   * list built in addEvent.
   */
  public char[][] messageTexts;
  /**
   * Card cursor column 0 to 4, wrapped by moveSelection.
   */
  public int cursorColumn;
	/* Запущенные анимации перемещения (снимаются через 500 мс) */
	private Vector animations;
	/* Очередь эффектов на сетке, обрабатывается первый элемент */
	private Vector effects;
	/** Накопленное время мигания для каждого из 12 флагов */
	private int[] flagBlinkTime;
	private int stateValue;
	/** Интервал до следующего переключения каждого флага */
	private int[] flagBlinkInterval;
	/** Текущее состояние каждого флага */
	private boolean[] flagLit;
	/* Координаты целевой точки - конечная позиция для анимации этой точки */
	private int[] targetX;
	private int[] targetY;
	/**
	 * Particle positions in 20.12 fixed point; update moves them by velocity times elapsed seconds
	 * and paint converts them with toInt.
	 */
	private int[] particleX;
	private int[] particleY;
	/**
	 * Colour per particle, as passed to Graphics.setColor.
	 */
	private int[] particleColor;
	/**
	 * Velocities in 20.12 fixed point per second: the burst direction scaled by a speed of 1 or
	 * 1.25.
	 */
	private int[] velocityX;
	private int[] velocityY;
	/**
	 * x and y of the end panel relative to originX and originY, written by positionAt while the
	 * slide plays.
	 */
	private int[] panelOffset;
	public int itemIndex;
	/**
	 * Entries appended by loadFont: header values, glyph string, advance bytes, accepted font ids
	 * and sheet image.
	 */
	private static Vector loadedFonts;
	/**
	 * Copied into dimmedSlotValueFont by the slot layer.
	 */
	public static GameScreen dimmedSlotFont;
	/**
	 * Shared by the spin counter value and the score counters.
	 */
	public static GameScreen hudFont;
	/**
	 * Draws matching cell numbers and, through popupFont and comboFont, popups and the combo
	 * value.
	 */
	public static GameScreen accentFont;
	/**
	 * Draws the centred dialog lines in state 2.
	 */
	public static GameScreen dialogFont;
	public static GameScreen calledStyle;
	/**
	 * The board last built by GameScreen(Game); update, effects and events reach the card through
	 * it.
	 */
	public static GameScreen board;
	/* Текущие пункты для текущего меню */
	private char[][] popupLines;
	/**
	 * Text of each dialog option, one per (text id, event) pair of optionSpec.
	 */
	private char[][] optionLines;
	/* Курсор-стрелка перед выделенным пунктом меню */
	private GameScreen characterSprite;
	/* Пары значений для пунктов диалога, нечётные - код события */
	private int[] optionSpec;
	/**
	 * Clock reading of the last flag-blink pass; 0 until the first pass, then advanced by the
	 * measured delta.
	 */
	private long flagClock;
	/**
	 * While true update re-picks marker cells every third of a second; changed only through
	 * setMarkersMoving.
	 */
	private boolean markersMoving;
	private int[] optionPositions;
	private int frameCount;
	/**
	 * Milliseconds since the end panel opened, grown by paint; it drives the slide path and the
	 * one-per-second reveal of results.
	 */
	private int endPanelTime;
	/**
	 * Popup kind set by layoutText, 0 when no popup is open; hasSelection tests it and key 14
	 * resets it.
	 */
	private int popupKind;
	/**
	 * Blue-green part of the cursor colour, bouncing between 0 and 255 by 5 per update.
	 */
	private int alpha;
	/**
	 * Highlighted dialog option, wrapping over optionLines.
	 */
	private int selectedOption;
	/**
	 * Three-step path that slides the end panel in; refreshStats rewinds and refills it.
	 */
	private GameScreen panelPath;
	/**
	 * End-panel font, taken from the game's font.
	 */
	private GameScreen font;
	private long markerMoveStart;
	/**
	 * Extra images drawn with a popup (pointer, marker or header), placed at pointerPositions
	 * pairs.
	 */
	private Image[] pointerImages;
	private int[] pointerPositions;
	/**
	 * y of the first popup text line, 2 pixels below the box top held in timer.
	 */
	private int popupTextTop;
	/**
	 * Live particle count; entries 0 to activeCount - 1 of the particle arrays are valid.
	 */
	private int activeCount;
	private int spacing;
	/**
	 * Milliseconds gathered toward the next marker move; the part past 333 ms is kept.
	 */
	private int markerMoveTime;
	/**
	 * Key-state source; GameScreen(Game) stores the game here and in panelInput.
	 */
	private Game input;
	/**
	 * Scroll of the goal list: 0 or a negative multiple of two lines plus spacing.
	 */
	private int endPanelScroll;
	/**
	 * Milliseconds played this level, grown by each update's clamped tick; refreshStats checks it
	 * against the time limit.
	 */
	public int levelTime;
	public int frameDelay;
	/**
	 * Counts milliseconds for the score blink; bit 0x200 picks the highlighted counter image in
	 * paint.
	 */
	public int scoreBlinkTime;
	/**
	 * Set by addScore outside dual levels and cleared by update after more than 1000 ms, making
	 * the counter blink meanwhile.
	 */
	public boolean scoreChanged;
	/**
	 * Scroll value passed to Game.drawTextBox and stored back from it; keys 15 and 16 change it
	 * while the box shows.
	 */
	public int textBoxScroll;
	/**
	 * While set paint draws the text box; key 14 or 21 clears it in state 3 or while
	 * waitingForKey.
	 */
	public boolean textBoxShown;
	/**
	 * Optional image drawn near the bottom of the text box; cleared when the box closes on a key.
	 */
	public Image textBoxIcon;
	/**
	 * Spin counter x in 20.12 fixed point; paint and layoutText convert it with toInt.
	 */
	public int spinCounterX;
	public boolean fadingIn;
	public GameScreen nextScreen;
	public GameScreen previousScreen;
	/**
	 * Board phase: -1 as built or after some test keys, 0 waiting for the spin key, 1 picking
	 * cells, 2 over (update returns false), 3 showing the story.
	 */
	public int state;
	/**
	 * Gates all key handling in update.
	 */
	public boolean inputEnabled;
	public long lastUpdate;
	/**
	 * While set and no popup is open, key 14 or 21 only closes the text box and the state keys are
	 * not read.
	 */
	public boolean waitingForKey;
	/* Подписи софт-клавиш */
	public char[] leftLabel;
	public char[] rightLabel;
	/**
	 * Read when choosing soft-key labels; choosing the first end-panel option clears it.
	 */
	public boolean confirmed;
	public char[][] textLines;
	/**
	 * While set update drives the panel path and keys and paint draws the panel; refreshStats sets
	 * it and hideEndPanel clears it.
	 */
	public boolean endPanelShown;
	/**
	 * Set when the panel's select key is pressed; stays set if the scores screen could not be
	 * opened then.
	 */
	public boolean endPanelChosen;
	/**
	 * Footer choice 0, 1 or 2, the last only with nextLevelOffered.
	 */
	public int endPanelChoice;
	public Game panelInput;
	/**
	 * Lets the scores screen open at most once per panel; refreshStats clears it.
	 */
	public boolean scoresOpened;
	public int selectedIndex;
	/**
	 * True when the panel offers a third footer choice; decided in refreshStats.
	 */
	public boolean nextLevelOffered;
	/**
	 * The combo timer and overlay run only while set; initCombo sets it outside dual levels.
	 */
	public boolean comboEnabled;
	/**
	 * 0 off, 2 running, 1 fading; update lowers it every 3 s and stepCombo raises it.
	 */
	public int comboMode;
	/**
	 * Index into comboValues, 0 to 8; mode 0 resets it and stepCombo raises it.
	 */
	public int comboLevel;
	/**
	 * Milliseconds in the current combo mode; -1 tells update to restart it at 0.
	 */
	public int comboTime;
	/**
	 * Set by initCombo; cleared when combo mode 1 ends while the board is picking and some cell
	 * matches.
	 */
	public boolean dirty3;
	/* Экраны меню */
	public GameScreen spinCounter;
    /**
     * Index in frameData where the next load writes.
     */
    private static int frameDataEnd;
    /**
     * Font for numbers on shape cells, copied into markedNumberFont by the card layer.
     */
    public static GameScreen markedCellFont;
  /**
   * Copied into slotValueFont by the slot layer.
   */
  public static GameScreen slotFont = null;
    public GameScreen markedNumberFont;
    public int direction;
    public Object[] items;
    /**
     * Shared table for every loaded sprite: regions, frames, parts, sequences and steps, each
     * sprite finding its part through its header.
     */
    public static short[] frameData;
  private int[] cellYs;
  /**
   * Cell 0 to 24 for each of five markers, -1 when empty.
   */
  private byte[] markerCells;
  /**
   * Path steps, at most five; addPathStep makes each on first use.
   */
  private GameScreen[] children;
  private int cursor2;
  /**
   * Second separator y in 20.12 fixed point, about 0.61 of the screen height.
   */
  private int maxX;
  /**
   * Vertical burst reach in 20.12 fixed point, one cell image height.
   */
  private int burstRadiusY;
  /**
   * Side of the square end panel, about 0.91 of the screen width.
   */
  public int endPanelSize;
  public int padding;
  public int borderWidth;
  /**
   * Markers in use, 0 to 5.
   */
  private int markerCount;
  /**
   * Picks between the two spinning icons; flips every 128 time units during the slot reveal.
   */
  private boolean spinIconFlip;
  private char[][] textBoxTitle;
  private char[][] textBoxLines;
  /**
   * Space between the two scroll arrows, about 4% of the screen width.
   */
  private int arrowGap;
  private Image checkIcon;
  private Image buttonImage;
  private Image downArrowImage;
  private Image upArrowImage;
  /**
   * Clock reading at the previous panel paint, 0 before the first.
   */
  private long lastPanelPaint;
  /**
   * Top-left of the centred end panel before panelOffset is added.
   */
  private int originX;
  private int popupX;
  private int popupWidth;
  private int popupHeight;
  /**
   * Side of the text box, about 0.6 of the screen width; also the wrap width for its title and
   * hint.
   */
  private int textBoxSize;
  private int originY;
  /**
   * Cached card image sized by the card layer; redrawn only while boardDirty is set.
   */
  public Image buffer;
  public GameScreen scoreFont;
  /**
   * Per slot: once set the slot is dimmed and no longer matches a cell.
   */
  public boolean[] slotUsed;
  public GameScreen slotValueFont;
  public GameScreen dimmedSlotValueFont;
  /**
   * True from startSlotReveal until updateSlotReveal reaches step 5.
   */
  public boolean revealingSlots;
  /**
   * Ends up -1 on the board, set by the slot layer; on a path it holds local time in the current
   * step.
   */
  public int anchor;
  public boolean cursorShown;
  /**
   * On the board counts the 103 rolls made by applyRoundEffects; on a sprite it is the y position.
   */
  public int cellWidth;
  /**
   * On the board, not -1 while a free choice is pending: uncovered cells then match as -2 and the
   * slots dim. On a path, the current step.
   */
  public int childIndex;
  /**
   * x of each of the 12 pattern flags; readEntries reuses it for entry values.
   */
  public int[] cellXs;
  public int boardWidth;
  /**
   * On the board the slot holding 102, or -1; on a sprite the queued mode.
   */
  public int lastCalledIndex;
  /**
   * Overlap in pixels between neighbouring cells, about a tenth of the cell width; on a sprite the
   * queued start step.
   */
  public int boardTop;
  public GameScreen numberFont;
  /**
   * Card top-left in screen pixels.
   */
  public int boardX;
  public int boardLeft;
  public GameScreen matchNumberFont;
  /**
   * True until updateNumberReveal has shown all 25 cells.
   */
  public boolean revealingNumbers;
  /**
   * Bit n set means pattern n carries a flag; readEntries reuses it as the count of stored
   * entries.
   */
  public int flagBits;
  /**
   * Top y of the popup box; on a sprite the current step; readEntries stores one reply value here.
   */
  public int timer;
  public int boardY;
  /**
   * Size of cell background image 41, the base of all card geometry.
   */
  public int cellImageWidth;
  /**
   * Asks the next paint to redraw the card buffer.
   */
  public boolean boardDirty;
  public GameScreen popupFont;
  public Image background;
  public char[][] dialogLines;
  public char[][] panelTexts;
  public GameScreen spinCounterFont;
  public int spinCounterY;
  public int spinCounterHeight;
  public int cellImageHeight;
  /**
   * x of each footer choice relative to the panel.
   */
  public int[] choiceX;
  /**
   * Icon per goal row for this play: met, met before, or not met.
   */
  public Image[] resultIcons;
  public Image[] previousIcons;
  public char[][] goalLines;
  public char[][] resultLines;
  /**
   * Shared by both reveals: how many slots or cells are shown so far.
   */
  public int revealStep;
  public GameScreen comboFont;
  public int spinCounterWidth;
  public boolean showBackdrop;
    private Image metIcon;
    private Image metBeforeIcon;
    private Image unmetIcon;
    public boolean previousPerfect;
    public int previousBestTime;
    public int previousBestScore;
    public boolean previousBonus;
    public int completed;
    public boolean bonusFound;
    public int previousBestCompleted;
    /**
     * Per-player counts capped at 4 by the token checks; sized by initTokens.
     */
    public int[] tokens;
    public char[][] helpLines;
    public char[][] pointerTexts;
    public char[][] versusTexts;
    private int calledCount;
    /**
     * Colour toggled between two values by the #376478667 key.
     */
    public int markerSparkColor;
    /**
     * Per player: once set, a 108 cell clears instead of firing, and the 103 outcome goes straight
     * to event 26.
     */
    public boolean[] checked;
    /**
     * Per pattern: already paid on this card; cleared by clearFlags.
     */
    public boolean[] patternPaid;
    /**
     * Board: patterns found over all awardRewards calls; sprite: start time of the current step.
     */
    public int comboCount;
    /**
     * Picks a fixed spin result in spinSlots; set by the test keys in dispatchAction.
     */
    public int forcedOutcome;
    /**
     * Board: 102 triggers from cells; sprite: frame height; path: number of steps.
     */
    public int columnCount;
    public GameScreen peer;
    /**
     * Cell picks this turn that did not match as -2.
     */
    public int turnPicks;
  private int fadeStep;
  private int characterHeight;
  private int characterWidth;
  public GameScreen parent;
  public int[] cellStack;
  public int direction2;
  /**
   * Result per cell from updateCellResults: -1 none, -2 free pick, else the matching slot.
   */
  public int[] cellMatches;
  public static MIDlet midlet = null;
  /**
   * String written into every request header by openRequest.
   */
  public static String appProperty = "";
  private int burstRadiusX;
  private static int[] burstDirX;
  private static int[] burstDirY;
  private int parseCount;
  private int lostTime;
  /**
   * Per-player part of the multiplier; multiplierOf adds sharedMultiplier.
   */
  public int[] playerMultiplier;
  public Image image;
  public int layoutState;
  public String[] entryNames;
  public String[] entryValues;
  public GameScreen linked;
  public int ticks;
    private int markerOffsetX;
    public int pendingCount;
    public int sharedMultiplier;
    /**
     * Value per slot: a number, a special code of 100 and up, or -1 when empty.
     */
    public int[] slotValues;
    public char[][] achievementTexts;
    public boolean turnActive;
    private int[] slotData;
    private boolean[] cellStates;
    public Vector entries;
    private int[] markers;
    private boolean loaded;
    private long lastTick;
    public int amount;
    public int index;
    public int depth;
    public int[] limits;
    public boolean visible;
    public GameScreen owner;
    public int position;
    public GameScreen previous;
    public int tick;
    public boolean[] unlocked;

    // Throws t again, unchecked: errors and runtime exceptions as they are, others wrapped.
    // Never returns; callers write "throw rethrow(t);"
    static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        // Checked exceptions keep only their toString text; their stack trace is lost.
        throw new RuntimeException(t.toString());
    }

  
  // Picks a 2-bit entry for the given code out of the packed table.
  private int specialWeight(int level, int line, int code)
  {
    // Both the packed constant and the mask are 6 bits wide, so line picks a 6-bit index into
    // specialWeights; only lines 0 to 4 reach nonzero fields of the constant. The 2-bit field is
    // chosen by code minus 100, so codes 100 to 115 cover a 32-bit entry; for code 102 the entry
    // is shifted right by 4. The level argument is never read.
    return specialWeights[51400963 >> line * 6 & 0x3F] >> (code - 100) * 2 & 0x3;
  }

  
  /**
   * Returns true only when an action code was stored for the slot and handleTrigger was run for
   * it; false leaves cellNumbers unchanged.
   */
  public boolean assignAction(int slot, ScriptEvent event)
  {
    // The bonus-cell check runs first, so the bonus cell gets 110 even when an action pair also
    // names it.
    byte[] pairs = null;
    if (Game.instance.getBonusCell(Game.instance.currentLevel) == slot)
    {
      // Adds a bonus that shrinks as baseIndex rises: 15 adds 500, 20 adds nothing, and a
      // baseIndex above 20 makes it negative.
      event.setPoints(event.getPoints() + (20 - baseIndex) * 100, event.getMultiplier());
      cellNumbers[slot] = 110;
      handleTrigger(slot, 110);
      return true;
    }
    // actionPairs holds (cell, code) pairs read two at a time; only the first pair naming the slot
    // is ever tried.
    pairs = Game.instance.actionPairs;
    if (pairs == null)
      return false;
    for (int i = 0; i < pairs.length; i += 2)
    {
      if (slot == pairs[i])
      {
        int k = pairs[i + 1];
        // Code 112 needs the current level to be dual; code 104 needs flag 1024 and a zero
        // bufferSize. A matching pair that is refused ends the search instead of trying later pairs.
        if (k == 112 && !Game.instance.isDual(Game.instance.currentLevel) || k == 104 && (!Game.instance.isTutorialShown(1024) || 0 < bufferSize))
          return false;
        if (k == 109)
        {
          // At baseIndex 19 code 109 is swapped for 100; otherwise it is refused once getTokens
          // reaches 4.
          if (baseIndex == 19)
            k = 100;
          else if (getTokens(Game.instance.player) >= 4)
            return false;
        }
        // The code replaces the cell's number before handleTrigger runs, and handleTrigger may
        // replace it again (108 becomes 111 or -1).
        cellNumbers[slot] = k;
        handleTrigger(slot, k);
        return true;
      }
    }
    return false;
  }

  
  /**
   * Keeps events sorted by getParam. The insert goes before the first strictly greater order, so
   * equal orders keep arrival order.
   */
  public void addEvent(ScriptEvent event)
  {
    // A linear scan keeps the insert simple; events with equal getParam stay in arrival order.
    boolean inserted = false;
    for (int i = 0; i < events.size(); i++)
    {
      ScriptEvent existing = (ScriptEvent)events.elementAt(i);
      if (event.getParam() < existing.getParam())
      {
        events.insertElementAt(event, i);
        inserted = true;
        break;
      }
    }
    if (!inserted)
      events.addElement(event);
    // Outside dual levels, most kinds show a long form only the first time, guarded by a
    // one-shot flag bit, and a short form after that.
    if (!Game.instance.isDual(Game.instance.currentLevel))
    {
      switch (event.getType())
      {
      // Kind 7 shows an intro, then a kind-7 popup listing the names of the current level's
      // features joined by commas.
      case 7: 
        if (!Game.instance.isTutorialShown(1))
        {
          Game.instance.markTutorialShown(1);
          queueMessage(2, 288, 0);
        }
        else
        {
          queueMessage(1, 212, 0);
        }
        // Flat (id, text) pairs: each id owned by the current level adds its text to one
        // comma-separated list.
        int entries[] = {
          0,
          242,
          6,
          243,
          7,
          244,
          9,
          245,
          11,
          246,
          10,
          248,
          8,
          249,
          12,
          256,
          13,
          250,
          14,
          251,
          2,
          252,
          4,
          247,
          3,
          253,
          1,
          254,
          5,
          255
        };
        StringBuffer stringbuffer = new StringBuffer();
        boolean listed = false;
        for (int l = 0; l < entries.length; l += 2)
          if (Game.instance.hasFeature(Game.instance.currentLevel, entries[l]))
          {
            if (listed)
              stringbuffer.append(", ");
            stringbuffer.append(Game.instance.getText(entries[(l + 1)], messageTexts, 4));
            listed = true;
          }
        // The list goes in as the placeholder text, replacing the digits of the 0 argument.
        queueMessage(7, 241, 0, stringbuffer.toString().toCharArray());
        break;
      // Kind 8 points at the first slot showing 101 the first time one appears, and until flag 2
      // is set moves the cursor to row 2, column 0 and points at cell 10.
      case 8: 
        if (!Game.instance.isTutorialShown(4))
        {
          int slot;
          for (slot = 0; slot < 5 && getSlotValue(slot) != 101; slot++) {}
          if (slot < 5)
          {
            Game.instance.markTutorialShown(4);
            queueMessage(4, 290, slot);
          }
        }
        if (!Game.instance.isTutorialShown(2))
        {
          cursorColumn = 0;
          cursorRow2 = 2;
          queueMessage(3, 289, 10);
        }
        break;
      case 2: 
        if ((baseIndex == 19) && (!animated))
          queueMessage(1, 216, 0);
        break;
      // After the first time, kind 9 shows its short form only when a random 0 to 99 falls below
      // 20.
      case 9: 
        if (!Game.instance.isTutorialShown(16))
        {
          Game.instance.markTutorialShown(16);
          queueMessage(4, 292, event.getColumn());
        }
        else if (Math.abs(Game.instance.random.nextInt()) % 100 < 20)
        {
          queueMessage(1, 223, 0);
        }
        break;
      case 27: 
        queueMessage(1, 236, 0);
        break;
      case 28: 
        queueMessage(1, 237, 0);
        break;
      case 15: 
        if (!Game.instance.isTutorialShown(8))
        {
          Game.instance.markTutorialShown(8);
          queueMessage(3, 291, event.getDestination());
        }
        else
        {
          queueMessage(1, 222, 0);
        }
        break;
      case 21: 
        queueMessage(1, 220, 0);
        break;
      case 22: 
        queueMessage(1, 224, 0);
        break;
      case 16: 
        if (event.getColumn() == -1)
        {
          if (!Game.instance.isTutorialShown(64))
          {
            Game.instance.markTutorialShown(64);
            queueMessage(3, 293, event.getDestination());
          }
          else if (Math.abs(Game.instance.random.nextInt()) % 100 < 20)
          {
            queueMessage(1, 225, 0);
          }
        }
        else if (!Game.instance.isTutorialShown(32))
        {
          Game.instance.markTutorialShown(32);
          queueMessage(4, 294, event.getColumn());
        }
        else if (Math.abs(Game.instance.random.nextInt()) % 100 < 20)
        {
          queueMessage(1, 225, 0);
        }
        break;
      // Destinations 3 and 4 pass the points times that number as the argument; other destinations
      // queue nothing.
      case 10: 
        switch (event.getDestination())
        {
        case 3: 
          queueMessage(1, 226, event.getPoints() * 3);
          break;
        case 4: 
          queueMessage(1, 227, event.getPoints() * 4);
        }
        break;
      case 23: 
        queueMessage(1, 231, event.getCode());
        break;
      case 1: 
        if (!animated)
        {
          queueMessage(1, 217, 0);
          queueMessage(1, 218, 0);
        }
        else
        {
          queueMessage(1, 238, 0);
        }
        break;
      case 24: 
        queueMessage(1, 232, event.getCode());
        break;
      case 4: 
        if (!Game.instance.isTutorialShown(2))
        {
          Game.instance.markTutorialShown(2);
          queueMessage(1, 213, 0);
        }
        break;
      case 17: 
        if (event.getColumn() != -1)
        {
          if (!Game.instance.isTutorialShown(256))
          {
            Game.instance.markTutorialShown(256);
            queueMessage(4, 295, event.getColumn());
          }
        }
        else if (!Game.instance.isTutorialShown(512))
        {
          Game.instance.markTutorialShown(512);
          queueMessage(3, 296, event.getDestination());
        }
        else
        {
          queueMessage(1, 230, 0);
        }
        break;
      case 25: 
        queueMessage(1, 233, 0);
        break;
      case 26: 
        if ((event.getColumn() == -1) && (event.getDestination() == -1))
        {
          queueMessage(1, 234, 0);
        }
        else if (event.getValue() == 0)
        {
          queueMessage(1, 234, 0);
        }
        else
        {
          queueMessage(1, 235, 0);
        }
        break;
      case 5: 
        if (!Game.instance.isTutorialShown(128))
        {
          Game.instance.markTutorialShown(128);
          queueMessage(1, 221, 0);
        }
        break;
      case 37: 
        queueMessage(1, 214, 0);
        break;
      case 18: 
        if (event.getFlag() == 1)
        {
          // When the destination is not -1 the flag is set yet nothing is painted, and later events
          // with total 1 take the short form.
          if (!Game.instance.isTutorialShown(1024))
          {
            Game.instance.markTutorialShown(1024);
            if (event.getDestination() == -1)
              queueMessage(4, 297, event.getColumn());
          }
          else
          {
            queueMessage(1, 228, event.getColumn());
          }
        }
        else
        {
          queueMessage(1, 229, event.getColumn());
        }
        break;
      case 20: 
        switch (event.getCount())
        {
        case 1: 
          queueMessage(1, 219, 0);
          break;
        }
        break;
      }
    }
    else
    {
      // On dual levels only kinds 1, 2, 37 and 7 queue messages, each as a kind-6 bubble except a
      // tied kind 1, which gets a kind-5 dialog.
      switch (event.getType())
      {
      // When scores differ, text 310 is used if player 1 leads and 311 otherwise.
      case 1: 
        if (scores[1] != scores[0])
        {
          int i;
          if (scores[1] > scores[0])
            i = 310;
          else
            i = 311;
          queueMessage(6, i, 0);
        }
        else
        {
          queueMessage(5, 192, 0);
        }
        break;
      case 2: 
        if (Game.instance.player == 1)
          queueMessage(6, 299, 0);
        break;
      case 37: 
        int j;
        if (event.getPlayer() != 0)
          j = 308;
        else
          j = 309;
        queueMessage(6, j, 0);
        break;
      case 7: 
        queueMessage(6, 298, 0);
      }
    }
    // A kind-16 event with column -1 always queues a kind-42 follow-up, whichever state was shown.
    // The recursive call ends because the new event has kind 42.
    if ((event.getType() == 16) && (event.getColumn() == -1))
    {
      ScriptEvent created = ScriptEvent.forType(42);
      created.setDestination(event.getDestination());
      created.setColumn(-1);
      created.setPlayer(Game.instance.player);
      addEvent(created);
    }
  }

	/**
	 * Advances one frame and returns false once state is 2. Work runs in a fixed order: labels,
	 * time step, keys, cursor fade, end panel, events, combo timer, markers, flags, moving texts,
	 * front grid effect, sprite frames, particles and score blink. A Throwable inside the try is
	 * printed and ends that frame's work, but lastUpdate and levelTime still advance.
	 */
	public boolean update() {

		/********************************* Soft Keys *****************************************/
		switch (Game.instance.labelMode) {
		// Mode 1 builds labels from the board while it is active and the screen is not the menu or
		// online one: back only when the panel is closed and confirmed is set, select and back in
		// state 2 or with a text box when confirmed is set, otherwise a menu label.
		case 1:
			if (board.active) {
				if (board.state != 2 && !board.textBoxShown) {
					if (Game.instance.currentScreen() != Game.MENU && Game.instance.currentScreen() != Game.ONLINE) {
						if (!board.endPanelShown && board.confirmed) {
							leftLabel = null;
							rightLabel = Game.instance.backLabel();
						} else {
							leftLabel = Game.instance.menuLabel();
							rightLabel = null;
						}
					}
				} else if (board.confirmed) {
					leftLabel = Game.instance.selectLabel();
					rightLabel = Game.instance.backLabel();
				} else {
					leftLabel = Game.instance.menuLabel();
					rightLabel = null;
				}
				Game.instance.rightSoftKey = rightLabel;
				Game.instance.leftSoftKey = leftLabel;
			}
			break;

		// Other modes publish the labels already stored.
		default:
			Game.instance.rightSoftKey = rightLabel;
			Game.instance.leftSoftKey = leftLabel;
			break;
		}

		// The first call starts the clock, so its step is zero.
		if (this.lastUpdate == 0L) {
			this.lastUpdate = System.currentTimeMillis();
		}

		// шаг времени ограничен 50 мс
		int tick = (int) (System.currentTimeMillis() - this.lastUpdate);
		// After a 130 ms gap lastUpdate first moves 80 ms and the final addition moves it the
		// other 50, so it catches up with the clock while the game advances only 50 ms.
		if (tick > 50) {
			this.lastUpdate += tick;
			tick = 50;
			this.lastUpdate -= 50;
		}

		try {

			ScriptEvent event;

			/********************************* Input *****************************************/
			if (inputEnabled) {

				// The text box scrolls one step per press; key 15 wins when both are held.
				if (textBoxShown) {
					if (!input.isKeyPressed(15)) {
						if (input.isKeyPressed(16)) {
							textBoxScroll++;
						}
					} else {
						textBoxScroll--;
					}
				}

				// Without a popup the state decides what keys do; with one, only the popup keys
				// below are read.
				if (!hasSelection()) {
					if (!waitingForKey) {
						switch (state) {
						case 0:
							// Only player 0 uses keys in states 0 and 1.
							if (Game.instance.player == 0 && input.isKeyPressed(14)) {
								addEvent(ScriptEvent.forType(6));
							}
							break;

						case 1:
							if (Game.instance.player == 0) {
								if (input.isKeyPressed(14)) {
									selectCell(cursorRow2, cursorColumn);
								}
								if (input.isKeyPressed(15)) {
									moveSelection(1);
								}
								if (input.isKeyPressed(16)) {
									moveSelection(2);
								}
								if (input.isKeyPressed(17)) {
									moveSelection(3);
								}
								if (input.isKeyPressed(18)) {
									moveSelection(4);
								}
								// Keys 1, 3, 7 and 9 combine a column move and a row move for
								// diagonal steps.
								if (input.isKeyPressed(1)) {
									moveSelection(3);
									moveSelection(1);
								}
								if (input.isKeyPressed(3)) {
									moveSelection(4);
									moveSelection(1);
								}
								if (input.isKeyPressed(7)) {
									moveSelection(3);
									moveSelection(2);
								}
								if (input.isKeyPressed(9)) {
									moveSelection(4);
									moveSelection(2);
								}
							}
							break;

						case 2:
							// State 2 leaves for level select on key 14 or 21.
							if (!input.isKeyPressed(14) && !input.isKeyPressed(21)) {
								break;
							}
							Game.instance.setScreen(Game.LEVEL_SELECT);
							break;

						case 3:
							// State 3 closes the story box and queues kind 0, the same start
							// resetView uses when no story is shown.
							if (!input.isKeyPressed(14) && !input.isKeyPressed(21)) {
								break;
							}
							addEvent(ScriptEvent.forType(0));
							state = 0;
							textBoxShown = false;
							break;

						default:
							break;
						}
					} else if (input.isKeyPressed(14) || input.isKeyPressed(21)) {
						// The key that closes the text box is used up here, so no state action
						// runs on it.
						waitingForKey = false;
						textBoxShown = false;
						textBoxIcon = null;
					}
				} else {
					// Key 14 closes any popup: a dialog (kind 5) first queues its chosen option's
					// event, then a kind-19 event carries the closed kind.
					if (input.isKeyPressed(14)) {
						if (popupKind == 5 && this.optionSpec != null) {
							// optionSpec stores pairs per option; the odd entry (2*i+1) is the
							// event code sent for option i.
							ScriptEvent optionEvent = ScriptEvent.forType(this.optionSpec[(this.selectedOption << 1) + 1]);
							optionEvent.setPlayer(Game.instance.player);
							addEvent(optionEvent);
						}
						ScriptEvent closeEvent = ScriptEvent.forType(19);
						closeEvent.setPopupKind(popupKind);
						addEvent(closeEvent);
						// Closing the dialog clears all its data, so the arrow keys below do
						// nothing because optionSpec is now null.
						popupLines = null;
						optionLines = null;
						optionPositions = null;
						this.optionSpec = null;
						pointerImages = null;
						pointerPositions = null;
						popupKind = 0;
					}
					// Up or left moves to the previous option, wrapping to the last.
					if ((input.isKeyPressed(15) || input.isKeyPressed(17)) && popupKind == 5 && this.optionSpec != null) {
						this.selectedOption--;
						if (this.selectedOption < 0) {
							this.selectedOption = optionLines.length - 1;
						}
					}
					if ((input.isKeyPressed(16) || input.isKeyPressed(18)) && popupKind == 5 && this.optionSpec != null) {
						this.selectedOption++;
						if (this.selectedOption >= optionLines.length) {
							this.selectedOption = 0;
						}
					}
				}
			}

			// alpha bounces between 0 and 255 by 5 each frame, about 51 frames each way; paint
			// uses it for the cursor colour.
			if (!fadingIn) {
				this.alpha += 5;

				if (this.alpha >= 0xff) {
					this.alpha = 0xff;
					this.fadingIn = true;
				}

			} else {
				this.alpha -= 5;

				if (this.alpha <= 0) {
					this.alpha = 0;
					this.fadingIn = false;
				}
			}

			// positionAt follows the three-step slide set by refreshStats, timed by endPanelTime,
			// which paint grows.
			if (endPanelShown) {

				panelPath.positionAt(endPanelTime, panelOffset);

				// Card input is read only once panelOffset[1] reaches the child's length, that is,
				// after the card has settled.
				if (panelOffset[1] == panelPath.currentStep().getLengths()[1]) {

					if (!panelInput.isKeyPressed(15)) {
						// endPanelScroll scrolls by (lineHeight + 3) * 2 per press and stays within
						// four steps below zero.
						if (panelInput.isKeyPressed(16) && endPanelScroll > -1 * (font.lineHeight() + 3) * 2 * 4) {
							endPanelScroll -= ((font.lineHeight() + 3) * 2);
						}
					} else if (endPanelScroll < 0) {
						endPanelScroll += ((font.lineHeight() + 3) * 2);
					}

					// With nextLevelOffered there are 3 footer choices, otherwise 2; endPanelChoice
					// wraps.
					int max = (nextLevelOffered) ? 3 : 2;

					// Left and right step through the footer choices with wrap; key 17 wins when
					// both are held.
					if (!panelInput.isKeyPressed(17)) {
						if (panelInput.isKeyPressed(18)) {
							++endPanelChoice;
							if (endPanelChoice >= max) {
								endPanelChoice = 0;
							}
						}
					} else {
						--endPanelChoice;
						if (endPanelChoice < 0) {
							endPanelChoice = max - 1;
						}
					}

					// Any choice sets endPanelChosen; choice 0 also clears board.confirmed, which
					// changes the soft keys.
					if ((panelInput.isKeyPressed(14)) || (panelInput.isKeyPressed(21))) {

						if (endPanelChoice == 0) {
							board.confirmed = false;
						}

						endPanelChosen = true;

						// Screen 4 opens only once per exit; if the game is not ready, endPanelChosen
						// stays set.
						if (Game.instance.isReady() && !scoresOpened && !Game.instance.busy) {
							Game.instance.backScreen = Game.instance.screenId;
							Game.instance.setScreen(Game.ONLINE);
							endPanelChosen = false;
							scoresOpened = true;
						}
					}
				}

			}

			/********************************* Execute Events *****************************************/
			int i = 0;
			// Events run in queue order; a finished event is removed and the same index is read
			// again. An unfinished event that reports isBlocking blocks every later event this
			// frame, so it acts as a barrier.
			while (i < this.events.size()) {
				event = (ScriptEvent) this.events.elementAt(i);
				if (event.execute(this, tick)) {
					this.events.removeElement(event);
					continue;
				}
				if (event.isBlocking()) {
					break;
				}
				i++;
			}

			/********************************* Mode Timer *****************************************/
			if (this.comboEnabled && this.comboMode != 0) {
				// comboTime of -1 restarts the timer at 0. Mode 2 falls to mode 1 after 3 s, and
				// mode 1 falls to mode 0 after another 3 s. Subtracting 3000 keeps the overshoot.
				if (this.comboTime != -1) {
					this.comboTime += tick;
				} else {
					this.comboTime = 0;
				}

				switch (this.comboMode) {
				// Mode 1 ending also clears dirty3 when the board is picking and at least one cell
				// matches.
				case 1:
					if (3000 <= comboTime) {
						if (board.state == 1 && board.hasAnyCell()) {
							this.dirty3 = false;
						}
						this.setComboMode(0);
					}
					break;

				case 2:
					if (3000 <= comboTime) {
						this.setComboMode(1);
						this.comboTime -= 3000;
					}
					break;

				default:
					break;
				}
			}

			/******************* Move the markers *************************/

			if (this.markersMoving) {
				// markerMoveStart acts as the last clock reading; adding delta at the end makes
				// the next delta cover only new time.
				if (this.markerMoveStart == 0L) {
					this.markerMoveStart = System.currentTimeMillis();
				}

				int delta = (int) (System.currentTimeMillis() - this.markerMoveStart);
				this.markerMoveTime += delta;
				// Every 333 ms the markers jump to new random cells; the modulo keeps the
				// overshoot, e.g. 350 leaves 17.
				if ((1000 / 3) < this.markerMoveTime) {
					this.markerMoveTime = this.markerMoveTime % (1000 / 3);
					this.pickMarkerCells();
				}

				this.markerMoveStart += delta;
			}

			/***************** Blink the line flags ************************************/
			if (this.flagClock == 0L) {
				this.flagClock = System.currentTimeMillis();
			}

			int flagDelta = (int) (System.currentTimeMillis() - this.flagClock);

			// Each of the 12 flags blinks on its own random schedule: flagBlinkTime holds elapsed
			// time, flagBlinkInterval the interval. The while loop handles several switches in one
			// frame when a long delta has built up.
			for (int j = 0; j < 12; ++j) {
				if (this.isFlagSet(j)) {
					this.flagBlinkTime[j] += flagDelta;
					boolean f = this.flagLit[j];
					while (this.flagBlinkInterval[j] < this.flagBlinkTime[j]) {
						this.flagBlinkTime[j] -= this.flagBlinkInterval[j];
						// f holds the state after each switch; the next interval follows the
						// state before it. Assigned after the loop.
						f = !f;
						// When the new state is unlit the next wait is 250 to 4999 ms, when lit
						// 250 to 749 ms, so lit blinks are short and gaps long.
						this.flagBlinkInterval[j] = Math.abs(Game.instance.random.nextInt())
								% (!f ? (1 * 3500 + 250 + 1000) : (250 + 250));
						this.flagBlinkInterval[j] += 250;
					}
					this.flagLit[j] = f;
				}
			}

			this.flagClock += flagDelta;

			/******************* Move the floating texts *************************/
			for (int j = 0; j < this.animations.size(); ++j) {
				// Each moving text is a record: slot 0 its path step, 3 elapsed ms, 4 the last
				// clock reading (0 at first, so the first frame adds nothing) and 5 the current
				// offset.
				GameScreen popup = (GameScreen) this.animations.elementAt(j);

				long currentTime = System.currentTimeMillis();

				if (((long[]) popup.getObject(4))[0] != 0L) {
					((long[]) popup.getObject(3))[0] += (currentTime - ((long[]) popup.getObject(4))[0]);
				}

				int time = (int) (((long[]) popup.getObject(3))[0]);

				int[] startSCoord = (int[]) popup.getObject(5);
				((GameScreen) popup.getObject(0)).interpolatePoint(time, startSCoord);

				((long[]) popup.getObject(4))[0] = currentTime;

				/* Movement finished */
				boolean finished = ((long[]) popup.getObject(3))[0] >= 500;

				if (finished) {
					// j-- makes the loop read the element shifted into this index.
					this.animations.removeElementAt(j--);
				}
			}

			/******************* Grid effects queue *************************/
			if (!this.effects.isEmpty()) {
				// Only the front effect runs. Slot 7 holds its kind, 1 elapsed ms, 8 the last
				// clock reading (0 skips the next add), 2 the step or blink count, 3 and 4 the
				// front and back ends of a line, 5 and 6 whether each end still grows (for kind 3,
				// slot 6 is the blink state), 9 and 10 points and multiplier.
				GameScreen effect = (GameScreen) this.effects.firstElement();

				long currentTime = System.currentTimeMillis();

				if (((long[]) effect.getObject(8))[0] != 0L) {
					((long[]) effect.getObject(1))[0] += (currentTime - ((long[]) effect.getObject(8))[0]);
				}

				// Kind 4 spreads in rings every 200 ms: step 1 bursts at the centre cell, step 2
				// at the eight around it, step 3 at the sixteen edge cells, and step 4 ends it
				// after about 800 ms.
				if (((int[]) effect.getObject(7))[0] == 4) {
					if (((long[]) effect.getObject(1))[0] >= 200) {
						((int[]) effect.getObject(2))[0]++;

						switch (((int[]) effect.getObject(2))[0]) {
						case 1:
							board.spawnParticles(1, board.cellCenterX(2), board.cellCenterY(2), 0);
							break;

						case 2:
							board.spawnParticles(1, board.cellCenterX(1), board.cellCenterY(1), 0);
							board.spawnParticles(1, board.cellCenterX(1), board.cellCenterY(3), 0);
							board.spawnParticles(1, board.cellCenterX(1), board.cellCenterY(2), 0);
							board.spawnParticles(1, board.cellCenterX(2), board.cellCenterY(1), 0);
							board.spawnParticles(1, board.cellCenterX(2), board.cellCenterY(3), 0);
							board.spawnParticles(1, board.cellCenterX(3), board.cellCenterY(1), 0);
							board.spawnParticles(1, board.cellCenterX(3), board.cellCenterY(2), 0);
							board.spawnParticles(1, board.cellCenterX(3), board.cellCenterY(3), 0);
							break;

						case 3:
							board.spawnParticles(1, board.cellCenterX(0), board.cellCenterY(0), 0);
							board.spawnParticles(1, board.cellCenterX(1), board.cellCenterY(0), 0);
							board.spawnParticles(1, board.cellCenterX(2), board.cellCenterY(0), 0);
							board.spawnParticles(1, board.cellCenterX(3), board.cellCenterY(0), 0);
							board.spawnParticles(1, board.cellCenterX(4), board.cellCenterY(0), 0);
							board.spawnParticles(1, board.cellCenterX(0), board.cellCenterY(1), 0);
							board.spawnParticles(1, board.cellCenterX(4), board.cellCenterY(1), 0);
							board.spawnParticles(1, board.cellCenterX(0), board.cellCenterY(2), 0);
							board.spawnParticles(1, board.cellCenterX(4), board.cellCenterY(2), 0);
							board.spawnParticles(1, board.cellCenterX(0), board.cellCenterY(3), 0);
							board.spawnParticles(1, board.cellCenterX(4), board.cellCenterY(3), 0);
							board.spawnParticles(1, board.cellCenterX(0), board.cellCenterY(4), 0);
							board.spawnParticles(1, board.cellCenterX(1), board.cellCenterY(4), 0);
							board.spawnParticles(1, board.cellCenterX(2), board.cellCenterY(4), 0);
							board.spawnParticles(1, board.cellCenterX(3), board.cellCenterY(4), 0);
							board.spawnParticles(1, board.cellCenterX(4), board.cellCenterY(4), 0);
							break;
						}

						((long[]) effect.getObject(1))[0] = 0L;
						((long[]) effect.getObject(8))[0] = 0L;
					}
					((long[]) effect.getObject(8))[0] = currentTime;

				} else if (((int[]) effect.getObject(7))[0] != 3) {
					// Kinds 0 to 2 grow a line through their cells from the start index both ways,
					// one cell per end each time more than 60 ms has passed, bursting at each new
					// end; an end that runs off the path stops growing.
					int color = -256;

					if (((int[]) effect.getObject(7))[0] == 2) {
						color = -7722014;
					}

					if (((long[]) effect.getObject(1))[0] > 60) {
						int[] cells = (int[]) effect.getObject(0);

						int startCell = ((int[]) effect.getObject(3))[0] + 1;
						int endCell = ((int[]) effect.getObject(4))[0] - 1;

						if (endCell < 0) {
							((boolean[]) effect.getObject(5))[0] = false;
							endCell = 0;
						} else {
							board.spawnParticles(1, board.cellCenterX(cells[endCell] % 5),
									board.cellCenterY(cells[endCell] / 5), color);
						}

						if (startCell < cells.length) {
							board.spawnParticles(1, board.cellCenterX(cells[startCell] % 5),
									board.cellCenterY(cells[startCell] / 5), color);
						} else {
							((boolean[]) effect.getObject(6))[0] = false;
							startCell = cells.length - 1;
						}

						((int[]) effect.getObject(3))[0] = startCell;
						((int[]) effect.getObject(4))[0] = endCell;

						((long[]) effect.getObject(1))[0] = 0L;
						((long[]) effect.getObject(8))[0] = 0L;
					} else {
						((long[]) effect.getObject(8))[0] = currentTime;
					}
				} else {
					// Kind 3 toggles slot 6 every 40 ms and counts each turn-on in slot 2; paint
					// draws its cells only while slot 6 is false, so they blink.
					if (((long[]) effect.getObject(1))[0] >= 40) {
						if (!((boolean[]) effect.getObject(6))[0]) {
							((boolean[]) effect.getObject(6))[0] = true;
							((int[]) effect.getObject(2))[0]++;
						} else {
							((boolean[]) effect.getObject(6))[0] = false;
						}

						((long[]) effect.getObject(1))[0] = 0L;
						((long[]) effect.getObject(8))[0] = 0L;
					}

					((long[]) effect.getObject(8))[0] = currentTime;
				}

				int done;

				// Kind 3 ends after 20 turn-ons, about 1.6 s; kind 4 after step 4; the others once
				// neither end grows.
				if (((int[]) effect.getObject(7))[0] != 3) {
					if (((int[]) effect.getObject(7))[0] != 4) {
						if ((!((boolean[]) effect.getObject(6))[0]) && (!((boolean[]) effect.getObject(5))[0])) {
							done = 1;
						} else {
							done = 0;
						}
					} else {
						done = (((int[]) effect.getObject(2))[0] <= 3) ? 0 : 1;
					}
				} else {
					done = (((int[]) effect.getObject(2))[0] >= 20) ? 1 : 0;
				}

				// A finished effect other than kind 4 raises a floating score at the last cell of
				// its path, and the next effect gets its first burst at once.
				if (done != 0) {
					this.effects.removeElement(effect);

					final int[] meta = effect.getMeta();
					if (effect.getEffectKind() != 4) {
						this.addTextPopup(((int[]) effect.getObject(9))[0], ((int[]) effect.getObject(10))[0],
								meta[meta.length - 1]);
					}

					if (!this.effects.isEmpty()) {
						GameScreen nextEffect = (GameScreen) this.effects.firstElement();

						// Kind 3 is primed with bursts on all its cells and kinds 0 to 2 at their
						// start cell; kind 4 starts its own rings.
						if (nextEffect.getEffectKind() != 4) {
							if (nextEffect.getEffectKind() != 3) {
								int color = -256;
								int cell = nextEffect.getMeta()[((int[]) nextEffect.getObject(2))[0]];

								if (nextEffect.getEffectKind() == 2) {
									color = -7722014;
								}

								board.spawnParticles(1, board.cellCenterX(cell % 5),
										board.cellCenterY(cell / 5), color);
							} else {
								int[] cells = nextEffect.getMeta();

								for (int k = 0; k < cells.length; ++k) {
									board.spawnParticles(1, board.cellCenterX(cells[k] % 5),
											board.cellCenterY(cells[k] / 5), -1);
								}
							}
						}
					}
				}
			}

			/******************* Animate the sprites *************************/
			this.spinCounter.advanceFrame();
			// Sprite frames follow Clock time inside advanceFrame, not this frame's tick.
			if (this.characterSprite != null) {
				this.characterSprite.advanceFrame();
			}

			/******************* Move particles *************************/
			if (this.timestamp == 0L) {
				this.timestamp = System.currentTimeMillis();
			}

			// timestamp is the last clock reading, advanced by particleDelta at the end like the
			// other clocks here.
			int particleDelta = (int) (System.currentTimeMillis() - this.timestamp);

			int n = 0;

			// доля секунды в формате с фиксированной точкой (12 бит)
			int scale = divFixed(particleDelta << 12, 1000 << 12);

			// For example 40 ms gives scale 163 (0.04), so a particle at 20 px per second moves
			// about 0.8 px.
			while (n < this.activeCount) {
				this.particleX[n] += mulFixed(scale, velocityX[n]);
				this.particleY[n] += mulFixed(scale, velocityY[n]);

				// A particle ends once it passes its target on either axis in its direction of
				// travel.
				if ((((this.velocityX[n] < 0) && (particleX[n] < targetX[n]))
						|| ((0 < velocityX[n]) && (targetX[n] < particleX[n])))
						|| (((this.velocityY[n] < 0) && (particleY[n] < targetY[n]))
								|| ((0 < velocityY[n]) && (targetY[n] < particleY[n])))) {
					// частица дошла до цели - на её место ставится последняя
					if (n < this.activeCount) {
						// n is not advanced, so the particle moved into slot n is tested in this
						// same pass; particle order changes.
						if (n < this.activeCount - 1) {
							this.targetX[n] = this.targetX[this.activeCount - 1];
							this.targetY[n] = this.targetY[this.activeCount - 1];

							this.particleX[n] = this.particleX[this.activeCount - 1];
							this.particleY[n] = this.particleY[this.activeCount - 1];

							this.velocityX[n] = this.velocityX[this.activeCount - 1];
							this.velocityY[n] = this.velocityY[this.activeCount - 1];
							this.particleColor[n] = this.particleColor[this.activeCount - 1];
						}

						this.activeCount--;
					}
					continue;
				}
				++n;
			}

			this.timestamp += particleDelta;

			this.scoreBlinkTime += tick;
			// scoreChanged clears after more than 1000 ms; scoreBlinkTime keeps counting while
			// scoreChanged is false and only resets here.
			if (this.scoreChanged && this.scoreBlinkTime > (2 * 500)) {
				this.scoreBlinkTime = 0;
				this.scoreChanged = false;
			}
		} catch (Throwable thr) {
			// Errors are printed and dropped so one bad frame does not end the game loop.
			thr.printStackTrace();
		}

		// Time advances even when an exception cut the frame short.
		this.lastUpdate += tick;

		this.levelTime += tick;

		return this.state != 2;
	}

    /**
     * Queues a grid effect record (laid out as update reads it) for a cell and its path. Kind 0
     * bursts at the cell at once; kind 3 bursts on all cells only when nothing is queued ahead,
     * since otherwise update primes it when it reaches the front. Kinds other than 3 and 4 start
     * both line ends at the cell's position in cells, so the line grows outward from it.
     */
    public void addEffect(int cell, int[] cells, int kind, int points, int multiplier) {
        GameScreen effect = new GameScreen(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        switch (kind) {
            case 0: {
                board.spawnParticles(1, GameScreen.board.cellCenterX(cell % 5), GameScreen.board.cellCenterY(cell / 5), -256);
                break;
            }
            case 3: {
                if (this.effects.isEmpty()) {
                    for (int i = 0; i < cells.length; ++i) {
                        GameScreen.board.spawnParticles(1, GameScreen.board.cellCenterX(cells[i] % 5), GameScreen.board.cellCenterY(cells[i] / 5), 0);
                    }
                    break;
                }
                break;
            }
        }
        // setSlot stores the array itself, so later changes to cells show in the effect.
        effect.setSlot(0, cells);
        ((int[])effect.getObject(7))[0] = kind;
        ((long[])effect.getObject(8))[0] = 0L;
        ((long[])effect.getObject(1))[0] = 0L;
        ((boolean[])effect.getObject(5))[0] = true;
        ((boolean[])effect.getObject(6))[0] = true;
        ((int[])effect.getObject(9))[0] = points;
        ((int[])effect.getObject(10))[0] = multiplier;
        // For kind 2 the last cell of the path becomes the reference cell, overriding the cell
        // passed in.
        if (kind == 2) {
            cell = cells[cells.length - 1];
        }
        switch (kind) {
            case 3: {
                ((boolean[])effect.getObject(6))[0] = true;
                ((int[])effect.getObject(2))[0] = 0;
                break;
            }
            case 4: {
                ((int[])effect.getObject(2))[0] = 0;
                break;
            }
            default: {
                // If cell occurs more than once, the last match wins; if it is absent, slots 2 to 4
                // stay at their initial values.
                for (int i = 0; i < cells.length; ++i) {
                    if (cells[i] != cell) continue;
                    ((int[])effect.getObject(2))[0] = i;
                    ((int[])effect.getObject(4))[0] = i;
                    ((int[])effect.getObject(3))[0] = i;
                }
            }
        }
        this.effects.addElement(effect);
    }

    /**
     * Draws one frame of this sprite data at (x, y) and returns bit 1 if any part had an image and
     * bit 2 if any lacked one. A frame record is seven shorts at header[2] + frame * 7: entry 4
     * names a base frame (-1 for none) drawn first, so frames layer, and entries 5 and 6 give the
     * first part and part count. Parts are four shorts (region, x, y, transform), regions five
     * (image, x, y, width, height) from header[0]. A null Graphics only loads images and reports.
     */
    public int paintFrame(Graphics graphics, int frame, int topFrame, int x, int y) {
        int status = 0;
        short[] data = frameData;
        if (topFrame == -1) {
            topFrame = frame;
        }
        int[] header = this.getHeader();
        int record = header[2] + frame * 7;
        short baseFrame = data[record + 4];
        if (baseFrame != -1) {
            status |= this.paintFrame(graphics, baseFrame, topFrame, x, y);
        }
        int firstPart = data[record + 5];
        int partCount = data[record + 6];
        GameScreen[] images = (GameScreen[])this.getObject(3);
        String[] names = (String[])this.getObject(1);
        int regionStart = header[0];
        for (int i = 0; i < partCount; ++i) {
            int part = firstPart + i * 4;
            short transform = data[part + 3];
            int region = regionStart + data[part + 0] * 5;
            short regionX = data[region + 1];
            short regionY = data[region + 2];
            short regionWidth = data[region + 3];
            short regionHeight = data[region + 4];
            GameScreen image = images[data[region + 0]];
            // With lazy loading a part's image is made from its kept name on first use and cached
            // in the images array; a failed load leaves it null and sets bit 2.
            if (image == null && names != null) {
                int imageFlags = ((int[])this.getObject(2))[data[region + 0]];
                try {
                    image = images[data[region + 0]] = new GameScreen(names[data[region + 0]], imageFlags);
                }
                catch (Exception exception) {}
            }
            status = image != null ? (status |= 1) : (status |= 2);
            int partX = data[part + 1] + x;
            int partY = data[part + 2] + y;
            if (graphics == null || image == null) continue;
            // Anchor 20 is TOP | LEFT, so part offsets place the region's top-left corner relative
            // to x and y.
            graphics.drawRegion((Image)image.getObject(0), regionX, regionY, regionWidth, regionHeight, transform, partX, partY, 20);
        }
        return status;
    }

    /**
     * Reads a sprite data resource into frameData at frameDataEnd and returns its sprite-data
     * object, or null on any failure. imageNames lists image paths separated by commas; with
     * lazyImages they are made later by paintFrame, otherwise here. A 16-bit format word gives,
     * two bits per field, how each kind of value is stored (see readValue). frameData must already
     * have room, through allocFrameData, since values are written straight into it.
     */
    public static GameScreen load(String path, String imageNames, int[] nArray, int[] nArray2, boolean lazyImages, boolean keepNames) {
        GameScreen sprite = null;
        try {
            int imageCount = 0;
            // An empty list means no images; otherwise the count is commas plus one, e.g. "a.png,
            // b.png" gives 2.
            if (imageNames.length() != 0) {
                imageCount = 1;
                int comma = -1;
                while ((comma = imageNames.indexOf(',', comma + 1)) != -1) {
                    ++imageCount;
                }
            }
            GameScreen[] images = imageCount == 0 ? null : new GameScreen[imageCount];
            // Names are kept for lazy loading or when asked, so paintFrame can still build missing
            // images.
            String[] names = keepNames | lazyImages ? new String[imageCount] : null;
            int nameStart = 0;
            for (int i = 0; i < imageCount; ++i) {
                String name;
                int nameEnd = imageNames.indexOf(',', nameStart);
                if (nameEnd == -1) {
                    nameEnd = imageNames.length();
                }
                name = imageNames.substring(nameStart, nameEnd).trim();
                nameStart = nameEnd + 1;
                if (names != null) {
                    names[i] = name;
                }
                // With lazyImages set, images are not created here; paintFrame creates them on first
                // use from the kept names.
                if (lazyImages) continue;
                try {
                    System.gc();
                    images[i] = new GameScreen(name, 255);
                }
                catch (Exception exception) {}
            }
            InputStream stream = GameScreen.class.getResourceAsStream(path);
            DataInputStream in = new DataInputStream(stream);
            try {
                // The format word is followed by one byte that is read and ignored.
                short format = GameScreen.readValue(in, 1);
                GameScreen.readValue(in, 0);
                int[] imageFlags = imageCount == 0 ? null : new int[imageCount];
                int sizeCode = format >>> 4 & 3;
                int countCode = format >>> 6 & 3;
                int regionCode = format >>> 0 & 3;
                short regionCount = GameScreen.readValue(in, regionCode);
                short frameCount = GameScreen.readValue(in, countCode);
                // The sequence count is always an unsigned short, whatever the format says.
                int sequenceCount = in.readUnsignedShort();
                // New data starts after anything loaded before; this start becomes header[0].
                int regionStart = frameDataEnd;
                short[] data = frameData;
                int regionPos = frameDataEnd;
                int positionCode = format >>> 2 & 3;
                // image regions: image index, x, y, width, height
                for (int i = 0; i < regionCount; ++i) {
                    data[regionPos++] = GameScreen.readValue(in, 0);
                    data[regionPos++] = GameScreen.readValue(in, positionCode);
                    data[regionPos++] = GameScreen.readValue(in, positionCode);
                    data[regionPos++] = GameScreen.readValue(in, sizeCode);
                    data[regionPos++] = GameScreen.readValue(in, sizeCode);
                }
                int partCountCode = format >>> 12 & 3;
                // Frames take seven shorts each, so the parts start right after the frame table.
                int partPos = regionPos + 7 * frameCount;
                int frameValueCode = format >>> 8 & 3;
                int framePos = regionPos;
                int offsetCode = format >>> 14 & 3;
                int frameSizeCode = format >>> 10 & 3;
                // frames: four values, base frame, part offset, part count
                for (int i = 0; i < frameCount; ++i) {
                    short partCount = GameScreen.readValue(in, partCountCode);
                    data[framePos++] = GameScreen.readValue(in, frameValueCode);
                    data[framePos++] = GameScreen.readValue(in, frameValueCode);
                    data[framePos++] = GameScreen.readValue(in, frameSizeCode);
                    data[framePos++] = GameScreen.readValue(in, frameSizeCode);
                    data[framePos++] = GameScreen.readValue(in, countCode);
                    data[framePos++] = (short)partPos;
                    data[framePos++] = partCount;
                    // parts: region index, x, y, transform
                    for (int j = 0; j < partCount; ++j) {
                        // The stored value is the region index; imageIndexPos points at that
                        // region's image index, so the part's flag bits are OR-ed into the flags of
                        // the image it uses.
                        int imageIndexPos = regionStart + (data[partPos++] = GameScreen.readValue(in, regionCode)) * 5 + 0;
                        data[partPos++] = GameScreen.readValue(in, offsetCode);
                        data[partPos++] = GameScreen.readValue(in, offsetCode);
                        short partFlags = GameScreen.readValue(in, 0);
                        short imageIndex = data[imageIndexPos];
                        if (imageFlags != null) {
                            imageFlags[imageIndex] = imageFlags[imageIndex] | partFlags;
                        }
                        data[partPos++] = (short)GameScreen.mapFlagToIndex(partFlags);
                    }
                }
                // sequences: step offset and step count, then three values per step
                int stepPos = partPos + 2 * sequenceCount;
                int sequencePos = partPos;
                for (int i = 0; i < sequenceCount; ++i) {
                    short stepCount = GameScreen.readValue(in, 1);
                    data[sequencePos++] = (short)stepPos;
                    data[sequencePos++] = stepCount;
                    for (int j = 0; j < stepCount; ++j) {
                        data[stepPos++] = GameScreen.readValue(in, countCode);
                        data[stepPos++] = GameScreen.readValue(in, 1);
                        data[stepPos++] = (short)GameScreen.mapFlagToIndex(GameScreen.readValue(in, 0));
                    }
                }
                if (!keepNames && !lazyImages) {
                    imageFlags = null;
                }
                // Header: region start, region count, frame table start, frame count, sequence
                // table start, sequence count; paintFrame reads entries 0 and 2 and advanceFrame
                // entry 4.
                sprite = new GameScreen(new int[]{regionStart, regionCount, regionPos, frameCount, partPos, sequenceCount}, names, imageFlags, images);
                // Each load appends to the shared frameData after the previous one, so
                // frameDataEnd must move past the last step written or the next load would
                // overwrite this one.
                frameDataEnd = stepPos;
            }
            finally {
                in.close();
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        return sprite;
    }

    /**
     * Draws text in this bitmap font and returns its width in pixels; a null Graphics only
     * measures. Each character is looked up in the glyph string: found glyphs use their advance
     * byte, others the default advance, and tracking follows every character including the last.
     * Anchor bits 0x80 and 0x100 ask for an underline and its shadow.
     */
    public int drawText(Graphics graphics, char[] text, int offset, int length, int x, int y, int anchor) {
        boolean underline = (anchor & 0x80) != 0;
        boolean shadow = (anchor & 0x100) != 0;
        int cellWidth = 0;
        int clipHeight = 0;
        Object[] font = (Object[])this.items[0];
        int[] header = (int[])font[0];
        int tracking = header[3];
        int defaultAdvance = header[4];
        String glyphs = (String)font[1];
        int clipX = 0;
        byte[] advances = (byte[])font[2];
        int glyphsPerRow = 0;
        // Removes the two extra bits, leaving the standard Graphics anchor values.
        anchor &= 0xFFFFFE7F;
        int glyphHeight = 0;
        int advance = 0;
        Image sheet = (Image)font[4];
        int clipY = 0;
        int clipWidth = 0;
        if (graphics != null) {
            clipX = graphics.getClipX();
            clipY = graphics.getClipY();
            clipWidth = graphics.getClipWidth();
            clipHeight = graphics.getClipHeight();
            cellWidth = header[0];
            glyphHeight = header[1];
            glyphsPerRow = sheet.getWidth() / cellWidth;
            // 32 aligns the text bottom to y by lifting it one glyph height; 64 lifts it by the
            // header's value at index 2.
            switch (anchor & 0x70) {
                case 32: {
                    y -= glyphHeight;
                    break;
                }
                case 64: {
                    y -= ((int[])((Object[])this.items[0])[0])[2];
                }
            }
            // alignFactor 1 halves the measured width for HCENTER and 2 takes it whole for RIGHT;
            // a 30 px text moves x by 15 or 30.
            int alignFactor = 2;
            // 1 centres on x and 8 right-aligns, both using the width measured by a null-Graphics
            // pass over the same characters.
            switch (anchor & 0xD) {
                case 1: {
                    alignFactor = 1;
                    x -= alignFactor * this.drawText(null, text, offset, length, x, y, anchor) / 2;
                    break;
                }
                case 8: {
                    x -= alignFactor * this.drawText(null, text, offset, length, x, y, anchor) / 2;
                }
            }
        }
        int end = offset + length;
        for (; offset < end; ++offset) {
            int glyph = glyphs.indexOf(text[offset], 0);
            int glyphAdvance = glyph >= 0 ? advances[glyph] & 0xFF : defaultAdvance;
            if (glyphAdvance != 0) {
                if (graphics != null) {
                    // The full clip is restored and then narrowed to this glyph, so only its cell
                    // of the sheet shows.
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    int glyphX = x + advance;
                    graphics.clipRect(glyphX, y, glyphAdvance, glyphHeight);
                    // Glyph number glyph sits at column glyph mod glyphsPerRow and row glyph div
                    // glyphsPerRow of the sheet.
                    graphics.drawImage(sheet, glyphX - glyph % glyphsPerRow * cellWidth, y - glyph / glyphsPerRow * glyphHeight, 20);
                }
            } else {
                // A zero advance draws nothing but still moves by the default advance.
                glyphAdvance = defaultAdvance;
            }
            advance += glyphAdvance + tracking;
        }
        if (graphics != null) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            if (underline) {
                int savedColor = graphics.getColor();
                // The shadow uses the inverted colour one pixel right of and below the underline.
                if (shadow) {
                    graphics.setColor(savedColor ^ 0xFFFFFF);
                    graphics.fillRect(x + 1, y + glyphHeight + 1, advance, 1);
                    graphics.setColor(savedColor);
                }
                graphics.fillRect(x, y + glyphHeight, advance, 1);
            }
        }
        return advance;
    }

  /**
   * Draws the screen in layers, later ones covering earlier: backdrop, character, spin counter,
   * cached card, cursor, slot row, combo overlay, markers, flags, score counters, the front grid
   * effect, particles, floating texts, popup, text box and end panel. Any Throwable is printed and
   * ends the paint.
   */
  public void paint(Graphics graphics) {
    try {
      // State 2 shows only the backdrop and centred dialog text. inputEnabled and active are set
      // on every paint in this state, and nothing after the return is drawn.
      if (this.state == 2) {
        if (this.background == null) {
          drawBackdrop(graphics, 0, 0, Game.instance.getScreenHeight());
        } else {
          graphics.drawImage(this.background, 0, 0, 20);
        }
        if (this.dialogLines != null)
          Game.instance.drawLines(graphics, GameScreen.dialogFont, this.dialogLines, 0, (Game.instance.getScreenHeight() - (GameScreen.dialogFont.lineHeight() * this.dialogLines.length + 3 * (this.dialogLines.length - 1))) / 2, Game.instance.getScreenWidth(), 0, this.dialogLines.length, true);
        this.inputEnabled = true;
        this.active = true;
        return;
      }
      if (this.showBackdrop) {
        // When the current level is not dual, the frame is built from pieces: the top image
        // twice side by side, a separator at boardLeft and at maxX, and the bottom image flush
        // with the screen bottom. A dual level uses the single image 40 instead.
        if (!Game.instance.isDual(Game.instance.currentLevel)) {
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
      // The character is drawn from the shared sprite data at its own frame and position.
      GameScreen textScreen = Game.spriteData;
      GameScreen sprite = this.characterSprite;
      if ((sprite != null) && (textScreen != null))
        textScreen.paintFrame(graphics, sprite.boardWidth, 0, sprite.cursorRow2, sprite.cellWidth);
      // The spin counter sprite follows its anchor on every frame before it is drawn, so a moved
      // anchor shows up at once.
      this.spinCounter.setCursor(toInt(this.spinCounterX), toInt(this.spinCounterY));
      Game.spriteData.paintFrame(graphics, this.spinCounter.boardWidth, 0, this.spinCounter.cursorRow2, this.spinCounter.cellWidth);
      // The counter shows baseIndex + 1, so a zero-based index reads from 1. Once hasSpinsLeft
      // fails, the counter stays at 20.
      int shownValue = hasSpinsLeft() ? this.baseIndex + 1 : 20;
      String valueText = Integer.toString(shownValue);
      // Fixed-point placement with 12 fractional bits: spinCounterHeight and spinCounterWidth are
      // shifted into that format, scaled by mulFixed, offset by the anchor, then toInt converts
      // back to pixels.
      int valueY = toInt(mulFixed(2007, this.spinCounterHeight << 12) + this.spinCounterY);
      int valueX = toInt(mulFixed(2048, this.spinCounterWidth << 12) + this.spinCounterX);
      this.spinCounterFont.drawText(graphics, valueText.toCharArray(), 0, valueText.length(), valueX, valueY, 17);
      Image boardImage = this.buffer;
      if (boardImage != null) {
        // the board is drawn into its cached image only when it has changed
        if (this.boardDirty) {
          int shown = 0;
          Graphics boardGraphics = boardImage.getGraphics();
          // Translating by the board origin lets the cell positions from cellLeft and cellTop,
          // which are screen coordinates, land correctly inside the buffer, whose top-left corner is
          // the board's screen position.
          boardGraphics.translate(-this.boardX, -this.boardY);
          for (int column = 0; column < 5; column++) {
            int cellX = cellLeft(column);
            for (int row = 0; row < 5; row++) {
              int cellY = cellTop(row);
              int cell = row * 5 + column;
              // Each cell starts with background image 41; shape cells also get image 42 centred
              // on it.
              boardGraphics.drawImage(Game.instance.getImage(41), cellX, cellY, 20);
              // The mark for each cell comes from bit 'cell' of the current level's shape mask, so
              // the mask must carry at least 25 usable bits.
              boolean marked = inShape(Game.instance.currentLevel, cell);
              if (marked)
                boardGraphics.drawImage(Game.instance.getImage(42), cellX + (this.cellImageWidth >> 1), cellY + (this.cellImageHeight >> 1), 3);
              // Edges go only on outer rows and columns: above row 0 (anchor 36, BOTTOM | LEFT),
              // under row 4, left of column 0 (anchor 24, TOP | RIGHT) and right of column 4.
              Image horizontalEdge = Game.instance.getImage(65);
              if (row != 0) {
                if (row == 4)
                  boardGraphics.drawImage(horizontalEdge, cellX, cellY + this.cellImageHeight, 20);
              } else {
                boardGraphics.drawImage(horizontalEdge, cellX, cellY, 36);
              }
              Image verticalEdge = Game.instance.getImage(66);
              if (column != 0) {
                if (column == 4)
                  boardGraphics.drawImage(verticalEdge, cellX + this.cellImageWidth, cellY, 20);
              } else {
                boardGraphics.drawImage(verticalEdge, cellX, cellY, 24);
              }
              // While revealingNumbers is set, cells are counted in drawing order, which runs column by
              // column. Any cell after the first revealStep gets only its background and edges.
              // Raising revealStep one step at a time reveals the numbers progressively.
              if (this.revealingNumbers) {
                shown++;
                if (this.revealStep < shown) {
                  continue;
                }
              }
              // Cells holding 0 to 99 show their number; the others show an icon picked by code,
              // with shape cells using other icons for -1, 105, 106 and 107.
              if (!isCellFree(cell)) {
                char[] numberChars = Integer.toString(this.cellNumbers[cell]).toCharArray();
                GameScreen shownFont = this.numberFont;
                // The highlight font is used when a draw or selection is in progress and the cell
                // is not -1 in cellMatch. Otherwise the normal font is used, or markedNumberFont for
                // marked cells.
                if ((0 >= this.bufferSize && this.childIndex == -1 && this.lastCalledIndex == -1) || cellMatch(row, column) == -1) {
                  if (marked)
                    shownFont = this.markedNumberFont;
                } else {
                  shownFont = this.matchNumberFont;
                }
                shownFont.drawText(boardGraphics, numberChars, 0, numberChars.length, cellX + (this.cellImageWidth >> 1), cellY + (this.cellImageHeight - this.numberFont.lineHeight() >> 1), 17);
              }
              else {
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
                // Codes with no icon keep -1, and nothing is drawn when getImage gives null.
                Image iconImage = Game.instance.getImage(iconId);
                if (iconImage != null)
                  boardGraphics.drawImage(iconImage, cellX + (this.cellImageWidth >> 1), cellY + (this.cellImageHeight >> 1), 3);
              }
            }
          }
          // Extra edge pieces finish the right and bottom corners of the card.
          Image horizontalEdge = Game.instance.getImage(65);
          Image verticalEdge = Game.instance.getImage(66);
          int edgeX = cellLeft(4) + this.cellImageWidth - horizontalEdge.getWidth();
          boardGraphics.drawImage(horizontalEdge, edgeX, this.boardY - horizontalEdge.getHeight(), 20);

          int edgeY = cellTop(4) + this.cellImageHeight;
          boardGraphics.drawImage(horizontalEdge, edgeX, edgeY, 20);

          boardGraphics.drawImage(verticalEdge, cellLeft(4) + this.cellImageWidth, edgeY - verticalEdge.getHeight(), 20);

          boardGraphics.drawImage(verticalEdge, this.boardX - verticalEdge.getWidth(), edgeY - verticalEdge.getHeight(), 20);

          // Cleared only after a full redraw, so an exception above leaves the buffer to be
          // redrawn next time.
          this.boardDirty = false;
        }
        graphics.drawImage(boardImage, this.boardX, this.boardY, 20);
      }
      // Cursor highlight: four 3-pixel bars inset by 1 pixel inside the cell at column
      // cursorColumn and row cursorRow2. The blue-green colour varies with alpha.
      if (this.cursorShown) {
        graphics.setColor(0, this.alpha, 255);
        graphics.fillRect(cellLeft(this.cursorColumn) + 1, cellTop(this.cursorRow2) + 1, 3, this.cellImageHeight - 2);
        graphics.fillRect(cellLeft(this.cursorColumn) + this.cellImageWidth - 3 - 1, cellTop(this.cursorRow2) + 1, 3, this.cellImageHeight - 2);
        graphics.fillRect(cellLeft(this.cursorColumn) + 1, cellTop(this.cursorRow2) + this.cellImageHeight - 3 - 1, this.cellImageWidth - 2, 3);
        graphics.fillRect(cellLeft(this.cursorColumn) + 1, cellTop(this.cursorRow2) + 1, this.cellImageWidth - 2, 3);
      }

      // row of slots below the board
      int slotTop = cellTop(5) + this.boardTop;
      // Slot tops sit right at the bottom edge of card row 4, each slot centred under its column.
      for (int slot = 0; slot < 5; slot++) {
        int value = getSlotValue(slot);
        // While revealingSlots, the slot at index revealStep shows the spin icon (value -2), and
        // slots after it show nothing (value -1).
        if (this.revealingSlots) {
          if (this.revealStep != slot) {
            if (this.revealStep < slot)
              value = -1;
          } else {
            value = -2;
          }
        }
        // A slot is dimmed when no draw is active and its slotUsed entry is set. Outside the slot
        // reveal, a slot is also dimmed when another slot is being drawn or a child is selected.
        boolean dimmed = (this.lastCalledIndex == -1 && this.slotUsed[slot]) || (!this.revealingSlots && ((this.lastCalledIndex != -1 && this.lastCalledIndex != slot) || this.childIndex != -1));

        // Image 68 for a dimmed slot and 67 otherwise, anchored at its top centre (17 = TOP |
        // HCENTER).
        Image slotImage = Game.instance.getImage(dimmed ? 68 : 67);
        int slotX = cellCenterX(slot);
        graphics.drawImage(slotImage, slotX, slotTop, 17);
        int iconId = -1;
        switch (value) {
        case -2:
          iconId = this.spinIconFlip ? 108 : 109;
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
        // Values without an icon, the plain numbers, are written in the slot font, dimmed or not.
        default:
          String valueString = "" + value;
          GameScreen valueFont = dimmed ? this.dimmedSlotValueFont : this.slotValueFont;
          valueFont.drawText(graphics, valueString.toCharArray(), 0, valueString.length(), slotX, slotTop + (slotImage.getHeight() - valueFont.lineHeight() >> 1), 17);
          break;
        }

        Image iconImage = Game.instance.getImage(iconId);
        if (iconImage != null)
          graphics.drawImage(iconImage, slotX, slotTop + (slotImage.getHeight() - iconImage.getHeight() >> 1) + 1, 17);
      }
      if (this.comboEnabled) {
        // The combo overlay needs comboLevel to be at least 1. In combo mode 1, it also blinks with
        // bit 0x100 of comboTime. comboLevel indexes comboValues and must be within its length.
        boolean showCombo = (1 <= this.comboLevel) && ((this.comboMode == 2) || ((this.comboMode == 1) && ((this.comboTime & 0x100) == 0)));
        if (showCombo) {
          Image comboImage = Game.instance.getImage(125);
          if (comboImage != null) {
            graphics.drawImage(comboImage, 0, 0, 20);
            char[] comboChars = Integer.toString(comboValues[this.comboLevel]).toCharArray();
            this.comboFont.drawText(graphics, comboChars, 0, comboChars.length, comboImage.getWidth() >> 1, comboImage.getHeight() - this.comboFont.lineHeight() >> 1, 17);
          }
          Image comboFrame = Game.instance.getImage(124);
          if (comboFrame != null)
            graphics.drawImage(comboFrame, 0, 0, 20);
        }
      }
      // Each marker is drawn at markerX and markerY of its cell with a centred anchor.
      if (0 < this.markerCount) {
        Image slotMarker = Game.instance.getImage(96);
        if (slotMarker != null)
          for (int slot = 0; slot < 5; slot++)
            if (this.markerCells[slot] != -1)
              graphics.drawImage(slotMarker, markerX(slot), markerY(slot), 3);
      }
      Image flagImage = Game.instance.getImage(7);
      Image setFlagImage = Game.instance.getImage(8);
      // Only the flags reported by isFlagSet are drawn, each lit one with the set image.
      for (int flag = 0; flag < 12; flag++) {
        if (isFlagSet(flag)) {
          Image image = this.flagLit[flag] ? setFlagImage : flagImage;
          if (image != null)
            graphics.drawImage(image, this.cellXs[flag], this.cellYs[flag], 3);
        }
      }
      // One counter per entry of scores.
      for (int player = 0; player < this.scores.length; player++) {
        Image counterImage = Game.instance.getImage(99);
        // A player's counter shows the highlighted image only while bit 0x200 of scoreBlinkTime is
        // set, so it blinks. This applies when scoreChanged is set, or when the current level is
        // dual and this is the player whose turn it is.
        if ((this.scoreChanged || (Game.instance.isDual(Game.instance.currentLevel) && player == Game.instance.player)) && (this.scoreBlinkTime & 0x200) > 0)
          counterImage = Game.instance.getImage(98);
        // Without its image a counter and its count are not drawn.
        if (counterImage == null)
          continue;
        // Player 0's counter sits at the right edge and the others at the left.
        int counterX = player == 0 ? Game.instance.getScreenWidth() - counterImage.getWidth() : 0;
        graphics.drawImage(counterImage, counterX, 0, 20);
        // Player 1's counter also carries icon 100 at about 4% across and 10% down.
        if (player == 1) {
          Image counterIcon = Game.instance.getImage(100);
          if (counterIcon != null)
            graphics.drawImage(counterIcon, counterX + toInt(mulFixed(counterImage.getWidth() << 12, 163)), 0 + toInt(mulFixed(counterImage.getHeight() << 12, 409)), 20);
        }
        char[] countChars = Integer.toString(this.scores[player]).toCharArray();
        // The count is right-aligned (anchor 24) at about 94% of the counter width and 6% of its
        // height.
        int countX = counterX + toInt(mulFixed(counterImage.getWidth() << 12, 3850));
        int countY = 0 + toInt(mulFixed(counterImage.getHeight() << 12, 245));
        this.scoreFont.drawText(graphics, countChars, 0, countChars.length, countX, countY, 24);
      }
      // Only the front effect is drawn: kinds 0 to 2 as a line image on each cell between the two
      // ends, kind 3 as image 64 on every cell while its blink state is off; kind 4 shows only its
      // particles.
      if (!this.effects.isEmpty()) {
        GameScreen effect = (GameScreen)this.effects.firstElement();
        if (((int[])effect.getObject(7))[0] != 4) {
          if (((int[])effect.getObject(7))[0] != 3)
          {
            int kind = ((int[])effect.getObject(7))[0];
            int[] effectCells = (int[])effect.getObject(0);
            int last = ((int[])effect.getObject(3))[0];
            int first = ((int[])effect.getObject(4))[0];
            Image lineImage = Game.instance.getImage(kind == 0 ? 62 : 63);
            int start = ((int[])effect.getObject(2))[0];
            // The first loop walks from the start index to the front end and the second back to
            // the back end, so the start cell is drawn twice.
            for (int index = start; index < last + 1; index++)
              graphics.drawImage(lineImage, cellCenterX(effectCells[index] % 5), cellCenterY(effectCells[index] / 5), 3);
            for (int index = start; index > first - 1; index--)
              graphics.drawImage(lineImage, cellCenterX(effectCells[index] % 5), cellCenterY(effectCells[index] / 5), 3);
          }
          else if (!((boolean[])effect.getObject(6))[0]) {
            int[] effectCells = (int[])effect.getObject(0);
            for (int index = 0; index < effectCells.length; index++)
              graphics.drawImage(Game.instance.getImage(64), cellCenterX(effectCells[index] % 5), cellCenterY(effectCells[index] / 5), 3);
          }
        }
      }

      int savedColor = graphics.getColor();
      for (int spark = 0; spark < this.activeCount; spark++) {
        graphics.setColor(this.particleColor[spark]);
        int sparkX = toInt(this.particleX[spark]);
        int sparkY = toInt(this.particleY[spark]);
        // Odd particles are drawn as a plus and even ones as an x, each three pixels across.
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

      // Floating texts use the small font at their cell or slot plus the path offset, rising 10
      // pixels over 500 ms.
      for (int index = 0; index < this.animations.size(); index++) {
        GameScreen animation = (GameScreen)this.animations.elementAt(index);
        GameScreen smallFont = Game.instance.smallFont;
        char[] animationText = (char[])animation.getObject(1);
        int[] animationOffset = (int[])animation.getObject(5);
        int position = ((int[])animation.getObject(2))[0];
        int animationX;
        int animationY;
        if (position >= 0) {
          animationX = cellCenterX(position % 5);
          animationY = cellCenterY(position / 5);
        }
        else {
          // negative positions refer to the slots below the board
          animationX = cellCenterX(-position - 1);
          animationY = cellTop(5) + this.boardTop;
        }
        int textWidth = smallFont.measureText(animationText, 0, animationText.length);
        int textLeft = animationX - ((textWidth >> 1) + (textWidth & 0x1));
        // Text that would cross the left edge is pushed right by the overhang: width 31 at x 10
        // gives left -6, so x becomes 16.
        if (textLeft < 0) animationX -= textLeft;
        int drawY = animationY + animationOffset[1];
        smallFont.drawText(graphics, animationText, 0, animationText.length, animationX, drawY, 17);
      }

      // The popup box is cut to the screen height and drawn as a filled box inside a one-pixel
      // border, with its text lines centred.
      if (this.popupKind != 0) {
        int visibleHeight = Math.min(this.popupHeight, Game.instance.getScreenHeight());
        int menuColor = graphics.getColor();
        graphics.setColor(0);
        graphics.drawRect(this.popupX - 1, this.timer - 1, this.popupWidth + 1, visibleHeight + 1);
        graphics.setColor(-1);
        graphics.fillRect(this.popupX, this.timer, this.popupWidth, visibleHeight);
        for (int line = 0; line < this.popupLines.length; line++)
          this.popupFont.drawText(graphics, this.popupLines[line], 0, this.popupLines[line].length, this.popupX + (this.popupWidth >> 1), this.popupTextTop + this.popupFont.lineHeight() * line, 17);
        if (this.optionSpec != null) {
          if (this.popupHeight > visibleHeight) {
            // only the selected option fits, shown between scroll arrows
            Image upArrow = Game.instance.getImage(111);
            Image downArrow = Game.instance.getImage(27);
            int textBottom = this.timer + this.popupFont.lineHeight() * this.popupLines.length;
            int arrowHeight = upArrow == null ? 2 : upArrow.getHeight();
            int boxWidth = this.popupFont.measureText(this.optionLines[this.selectedOption], 0, this.optionLines[this.selectedOption].length) + 4;
            int boxHeight = this.popupFont.lineHeight() + 1;
            int boxX = (Game.instance.getScreenWidth() - this.popupFont.measureText(this.optionLines[this.selectedOption], 0, this.optionLines[this.selectedOption].length) >> 1) - 2;
            int boxY = textBottom + arrowHeight + 2 + 1;
            if (upArrow != null)
              graphics.drawImage(upArrow, Game.instance.getScreenWidth() >> 1, boxY - 2 + 1, 33);
            graphics.drawImage(downArrow, Game.instance.getScreenWidth() >> 1, boxY + boxHeight + 2, 17);
            graphics.setColor(16711680);
            graphics.fillRect(boxX - 2, boxY - 2, boxWidth + 1 + 4, boxHeight + 1 + 4);
            graphics.setColor(0);
            graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(-1);
            graphics.fillRect(boxX + 1, boxY + 1, boxWidth - 1, boxHeight - 1);
            this.popupFont.drawText(graphics, this.optionLines[this.selectedOption], 0, this.optionLines[this.selectedOption].length, Game.instance.getScreenWidth() >> 1, boxY, 17);
          } else {
            // Otherwise each option has its own box at optionPositions, the selected one with a
            // wider highlight behind it.
            for (int option = 0; option < this.optionLines.length; option++) {
              int boxWidth = this.popupFont.measureText(this.optionLines[option], 0, this.optionLines[option].length) + 4;
              int boxHeight = this.popupFont.lineHeight() + (this.popupFont.lineHeight() >> 1);
              // optionPositions holds an x,y pair for each option at indexes 2n and 2n+1.
              // pointerPositions uses the same layout for pointerImages.
              int boxX = this.optionPositions[(option << 1) + 0] - 2;
              int boxY = this.optionPositions[(option << 1) + 1] - 2;
              if (option == this.selectedOption) {
                graphics.setColor(16711680);
                graphics.fillRect(boxX - 2, boxY - 2, boxWidth + 1 + 4, boxHeight + 1 + 4);
              }
              graphics.setColor(0);
              graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
              graphics.setColor(-1);
              graphics.fillRect(boxX + 1, boxY + 1, boxWidth - 1, boxHeight - 1);
              this.popupFont.drawText(graphics, this.optionLines[option], 0, this.optionLines[option].length, this.optionPositions[(option << 1) + 0], this.optionPositions[(option << 1) + 1], 20);
            }
          }
        }
        // Pointer images come last so they overlap the box edge.
        if (this.pointerImages != null) {
          for (int frame = 0; frame < this.pointerImages.length; frame++) {
            Image frameImage = this.pointerImages[frame];
            if (frameImage != null)
              graphics.drawImage(frameImage, this.pointerPositions[(frame << 1) + 0], this.pointerPositions[(frame << 1) + 1], 20);
          }
        }
        graphics.setColor(menuColor);
      }
      if (this.textBoxShown) {
        // drawTextBox returns the scroll value it used, which is kept for the next frame.
        this.textBoxScroll = Game.instance.drawTextBox(graphics, this.textBoxSize, this.textBoxTitle, new char[][][] { this.textBoxLines }, -15, this.textBoxScroll);
        if (this.textBoxIcon != null) {
          Image footerImage = Game.instance.getImage(30);
          // The icon is centred across the box and sits image 30's height above the box bottom.
          int boxTop = (Game.instance.getHeight() - this.textBoxSize) / 2;
          int boxLeft = (Game.instance.getWidth() - this.textBoxSize) / 2;
          int imageY = boxTop + this.textBoxSize - this.textBoxIcon.getHeight() - footerImage.getHeight();
          int imageX = boxLeft + (this.textBoxSize - this.textBoxIcon.getWidth()) / 2;
          graphics.drawImage(this.textBoxIcon, imageX, imageY, 20);
        }
      }
      try
      {
        // The panel is drawn at the path offset from its centred origin.
        if (this.endPanelShown) {
          int panelX = this.originX + this.panelOffset[0];
          int panelY = this.originY + this.panelOffset[1];
          long now = System.currentTimeMillis();
          // The timer grows by real time passed since the previous paint. lastPanelPaint stays 0
          // until the first paint, so that first paint adds nothing. It is stored at the end of
          // the block.
          if (this.lastPanelPaint > 0L)
            this.endPanelTime = (int)(this.endPanelTime + (now - this.lastPanelPaint));
          Game.instance.drawPanel(graphics, this.endPanelSize, this.endPanelSize, panelX, panelY, true);
          char[] titleChars = Game.instance.getText(193, this.panelTexts, 1);
          this.font.drawText(graphics, titleChars, 0, titleChars.length, panelX + (this.endPanelSize >> 1), panelY + this.buttonImage.getHeight(), 17);

          // Result icons are centred in one row under the title, each spaced by the width of the
          // first.
          int iconsX = (Game.instance.getScreenWidth() - this.resultIcons.length * this.resultIcons[0].getWidth()) / 2;
          for (int icon = 0; icon < this.resultIcons.length; icon++) {
            graphics.drawImage(this.resultIcons[icon], iconsX + icon * this.resultIcons[0].getWidth(), panelY + this.buttonImage.getHeight() + this.font.lineHeight(), 20);
          }
          int introY = this.borderWidth + this.font.lineHeight() + this.resultIcons[0].getWidth() + panelY + this.buttonImage.getHeight();
          int border = this.checkIcon.getWidth();
          char[] introChars = Game.instance.getText(205, this.panelTexts, 1);
          char[][] introLines = Game.wrapText(this.font, introChars, this.endPanelSize - border * 2, null);
          int listY = Game.instance.drawLines(graphics, this.font, introLines, panelX + border, introY, this.endPanelSize - border * 2, 0, introLines.length, true) + 3;
          int listX = this.padding + panelX + this.checkIcon.getWidth();
          int entryHeight = (this.font.lineHeight() + 3) * 2;
          int listHeight = entryHeight * ((panelY + this.endPanelSize - this.buttonImage.getHeight() - this.downArrowImage.getHeight() - this.font.lineHeight() - 3 - listY) / entryHeight);
          // The list is clipped to a whole number of two-line entries that fit above the footer.
          // endPanelScroll scrolls the entries inside that clip.
          graphics.setClip(listX, listY, Game.instance.getScreenWidth(), listHeight);
          // Five goal entries, each two lines high: the goal text on a filled band and, once
          // revealed, the result line under it with resultIcons; before that previousIcons show.
          for (int entry = 0; entry < 5; entry++) {
            int entryBorder = this.checkIcon.getWidth();
            graphics.setColor(7356948);
            graphics.fillRect(listX, listY + this.endPanelScroll, this.endPanelSize - entryBorder * 2 - this.padding * 2, this.font.lineHeight() * 2 + 3);
            this.font.drawText(graphics, this.goalLines[entry], 0, this.goalLines[entry].length, listX, listY + this.endPanelScroll, 20);
            // entries are revealed one per second after a short delay
            if (this.endPanelTime - 700 >= (entry + 1) * 1000)
            {
              // With the 700 ms delay, entry 0 shows its result at 1700 ms and entry 4 at 5700 ms.
              graphics.drawImage(this.resultIcons[entry], panelX + this.endPanelSize - entryBorder - this.resultIcons[entry].getWidth() - this.padding, listY + this.endPanelScroll + (this.font.lineHeight() * 2 + 3) / 2, 6);

              int answerY = listY + (this.font.lineHeight() + 3);
              this.font.drawText(graphics, this.resultLines[entry], 0, this.resultLines[entry].length, listX, answerY + this.endPanelScroll, 20);

              listY = answerY + (this.font.lineHeight() + 3);
            } else {
              graphics.drawImage(this.previousIcons[entry], panelX + this.endPanelSize - entryBorder - this.resultIcons[entry].getWidth() - this.padding, listY + this.endPanelScroll + (this.font.lineHeight() * 2 + 3) / 2, 6);

              listY += (this.font.lineHeight() + 3) * 2;
            }

          }

          // Footer text sits above the arrows and the bottom button strip.
          int footerY = panelY + this.endPanelSize - this.buttonImage.getHeight() - this.downArrowImage.getHeight() - this.font.lineHeight() - 3;
          graphics.setClip(0, 0, Game.instance.getScreenWidth(), Game.instance.getScreenHeight());
          char[] firstChoice = Game.instance.getText(206, this.panelTexts, 1);
          this.font.drawText(graphics, firstChoice, 0, firstChoice.length, panelX + this.choiceX[0], footerY, 20);

          char[] secondChoice = Game.instance.getText(207, this.panelTexts, 1);
          this.font.drawText(graphics, secondChoice, 0, secondChoice.length, panelX + this.choiceX[1], footerY, 20);

          if (this.nextLevelOffered) {
            char[] thirdChoice = Game.instance.getText(376, Game.instance.menuStrings, 10);
            this.font.drawText(graphics, thirdChoice, 0, thirdChoice.length, panelX + this.choiceX[2], footerY, 20);
          }

          // The arrows follow scroll progress. Before any scroll, only the down arrow is drawn.
          // During scrolling, the up and down arrows are shown side by side. Past four entries of
          // scroll, only the up arrow is shown.
          if (this.endPanelScroll > -1 * (this.font.lineHeight() + 3) * 2 * 4) {
            if (this.endPanelScroll < 0) {
              int buttonsX = (this.endPanelSize - (this.upArrowImage.getWidth() + this.downArrowImage.getWidth() + this.arrowGap)) / 2;

              graphics.drawImage(this.upArrowImage, panelX + buttonsX, panelY + this.endPanelSize - this.buttonImage.getHeight() - this.upArrowImage.getHeight(), 20);

              graphics.drawImage(this.downArrowImage, panelX + buttonsX + this.upArrowImage.getWidth() + this.arrowGap, panelY + this.endPanelSize - this.buttonImage.getHeight() - this.downArrowImage.getHeight(), 20);

            }
            else
            {
              graphics.drawImage(this.downArrowImage, panelX + (this.endPanelSize - this.downArrowImage.getWidth()) / 2, panelY + this.endPanelSize - this.buttonImage.getHeight() - this.downArrowImage.getHeight(), 20);
            }

          }
          else
            graphics.drawImage(this.upArrowImage, panelX + (this.endPanelSize - this.upArrowImage.getWidth()) / 2, panelY + this.endPanelSize - this.buttonImage.getHeight() - this.upArrowImage.getHeight(), 20);

          char[] selectedChoice;
          // endPanelChoice selects the footer choice (0, 1 or otherwise 2). It must stay within
          // choiceX, whose third column is drawn only when nextLevelOffered is set.
          if (this.endPanelChoice == 0)
            selectedChoice = Game.instance.getText(206, this.panelTexts, 1);
          else if (this.endPanelChoice == 1)
            selectedChoice = Game.instance.getText(207, this.panelTexts, 1);
          else
            selectedChoice = Game.instance.getText(376, Game.instance.menuStrings, 10);
          graphics.setColor(0);

          // Four 3-pixel bars frame the selected choice: left, right, below and above its text.
          graphics.fillRect(panelX + this.choiceX[this.endPanelChoice] - 3 - 1, footerY, 3, this.font.lineHeight());
          graphics.fillRect(panelX + this.choiceX[this.endPanelChoice] + this.font.measureText(selectedChoice, 0, selectedChoice.length), footerY, 3, this.font.lineHeight());

          graphics.fillRect(panelX + this.choiceX[this.endPanelChoice] - 3 - 1, footerY + this.font.lineHeight(), this.font.measureText(selectedChoice, 0, selectedChoice.length) + 6 + 1, 3);

          graphics.fillRect(panelX + this.choiceX[this.endPanelChoice] - 3 - 1, footerY - 3, this.font.measureText(selectedChoice, 0, selectedChoice.length) + 6 + 1, 3);
          this.lastPanelPaint = now;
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

    /**
     * Builds the popup for kind and text id, setting popupKind, the wrapped lines, popupX, timer
     * (top y), popupWidth, popupHeight, popupTextTop and the pointer images and positions. index
     * is the cell or slot pointed at and also the default placeholder text; text replaces that
     * placeholder. spec is a point for kinds 1 and 6 and an option list for kinds 5 and 7.
     */
    public void layoutText(int kind, int textId, int index, int[] spec, char[] text) {
        Image topPointer = Game.instance.getImage(91);
        Image rightPointer = Game.instance.getImage(93);
        Image leftPointer = Game.instance.getImage(92);
        Image bottomPointer = Game.instance.getImage(94);
        Image bubblePointer = Game.instance.getImage(95);
        Image markerImage = Game.instance.getImage(96);
        popupKind = kind;
        timer = 0;
        int width = 0;
        popupX = 0;
        char[] message;
        switch (popupKind) {
            // Kinds 1 and 6 use full screen width with a bubble pointer above the given point;
            // kind 1 reads help text and kind 6 versus text.
            case 1: // '\001'
            case 6: // '\006'
                if (popupKind != 1)
                    message = Game.instance.getText(textId, versusTexts, 6);
                else
                    message = Game.instance.getText(textId, helpLines, 3);
                width = Game.instance.getScreenWidth();
                pointerImages = (new Image[] { bubblePointer });
                pointerPositions = (new int[] {
                        spec[0], spec[1] - bubblePointer.getHeight()
                });
                break;

            // Kind 2 points left at the spin counter, and its box may use only the width left of
            // the counter.
            case 2: // '\002'
                width = toInt(spinCounterX);
                message = Game.instance.getText(textId, pointerTexts, 5);
                pointerImages = (new Image[] { leftPointer });
                pointerPositions = (new int[] {
                        toInt(spinCounterX) - leftPointer.getWidth(), toInt(mulFixed(spinCounterHeight << 12, 3768)) + toInt(spinCounterY)
                });
                break;

            case 3: // '\003'
                message = Game.instance.getText(textId, pointerTexts, 5);
                // free space on each side of the cell: left, top, right, bottom
                int margins[] = new int[4];
                margins[0] = cellLeft(index % 5) - rightPointer.getWidth();
                margins[1] = cellTop(index / 5) - topPointer.getHeight();
                margins[2] = Game.instance.getScreenWidth() - (cellLeft(index % 5) + cellImageWidth - boardTop) - rightPointer.getWidth();
                margins[3] = Game.instance.getScreenHeight() - (cellTop(index / 5) + cellImageHeight - boardTop) - bottomPointer.getHeight();
                Image pointers[] = { leftPointer, topPointer, rightPointer, bottomPointer };
                int mostSpace = 0;
                pointerImages = (new Image[] { null, markerImage });
                pointerPositions = (new int[] {
                        0, 0, 0, 0
                });
                // place the pointer on the side offering the largest area
                for (int i = 0; i < margins.length; i++) {
                    int space = margins[i];
                    // Side margins are weighted by screen height and top and bottom ones by width;
                    // on 176 x 208 a 40 px left margin scores 8320 against a 30 px top margin's
                    // 5280.
                    if ((i & 1) == 1)
                        space *= Game.instance.getScreenWidth();
                    else
                        space *= Game.instance.getScreenHeight();
                    if (space > mostSpace) {
                        pointerImages[0] = pointers[i];
                        if (pointerImages[0] == topPointer || pointerImages[0] == bottomPointer) {
                            width = Game.instance.getScreenWidth();
                            pointerPositions[0] = cellLeft(index % 5) + (cellImageWidth - bottomPointer.getWidth() >> 1);
                            pointerPositions[1] = margins[i];
                            if (pointerImages[0] == bottomPointer)
                                pointerPositions[1] = cellTop(index / 5) + cellImageHeight - boardTop;
                            mostSpace = space;
                        } else {
                            width = margins[i];
                            pointerPositions[0] = margins[i];
                            if (pointerImages[0] == rightPointer)
                                pointerPositions[0] = cellLeft(index % 5) + cellImageWidth - boardTop;
                            pointerPositions[1] = cellTop(index / 5) + (cellImageHeight - rightPointer.getHeight() >> 1);
                            mostSpace = space;
                        }
                    }
                }

                break;

            // Kind 4 puts a top pointer just above slot index in the slot row.
            case 4: // '\004'
                message = Game.instance.getText(textId, pointerTexts, 5);
                width = Game.instance.getScreenWidth();
                pointerImages = (new Image[] { topPointer, markerImage });
                pointerPositions = (new int[] {
                        cellLeft(index) + (cellImageWidth - topPointer.getWidth() >> 1),
                        cellTop(5) + boardTop - topPointer.getHeight(), 0, 0
                });
                break;

            // Kind 5 uses panel text and the default kind message text, both at about 0.85 of the
            // screen width.
            case 5: // '\005'
                message = Game.instance.getText(textId, panelTexts, 1);
                width = toInt(mulFixed(3481, Game.instance.getScreenWidth() << 12));
                break;

            default:
                message = Game.instance.getText(textId, messageTexts, 4);
                width = toInt(mulFixed(3481, Game.instance.getScreenWidth() << 12));
                break;
        }
        // The box is 0.9 of that width, e.g. 150 px gives 135, then shrinks to the longest wrapped
        // line plus 4.
        popupWidth = toInt(mulFixed(width << 12, 3686));
        char args[][] = { text != null ? text : Integer.toString(index).toCharArray() };
        int maxWidth = 0;
        popupLines = (Game.wrapText(popupFont, message, popupWidth - 4, args));
        popupHeight = popupFont.lineHeight() * popupLines.length + 4;
        for (int i = 0; i < popupLines.length; i++) {
            int thisWidth = popupFont.measureText(popupLines[i], 0, popupLines[i].length);
            if (maxWidth < thisWidth)
                maxWidth = thisWidth;
        }

        if (maxWidth + 4 < popupWidth)
            popupWidth = maxWidth + 4;
        // Kinds 5 and 7 are centred boxes with header image 36; a spec adds a line of options
        // below the text.
        if (popupKind == 7 || popupKind == 5) {
            if (spec != null) {
                popupHeight += popupFont.lineHeight();
                selectedOption = 0;
                // This exact four-entry spec sets selectedOption to 1; any other spec leaves it 0.
                if (spec.length == 4 && spec[1] == 1 && spec[3] == 30)
                    selectedOption = 1;
                optionSpec = spec;
                // spec holds pairs of text id and value, so an odd trailing entry is ignored;
                // optionPositions stores an x and y for each option.
                optionLines = new char[spec.length >> 1][];
                optionPositions = new int[optionLines.length << 1];
                int totalLength = 2 * (optionLines.length - 1);
                for (int i = 0; i < optionLines.length; i++) {
                    // Text id 177 gets the value of tokens[0] appended in parentheses.
                    if (optionSpec[i << 1] == 177)
                        optionLines[i] = (new StringBuffer())
                                .append(new String(Game.instance.getText(optionSpec[i << 1], panelTexts, 1))).append("(")
                                .append(Integer.toString(tokens[0])).append(")").toString().toCharArray();
                    else
                        optionLines[i] = Game.instance.getText(optionSpec[i << 1], panelTexts, 1);
                    totalLength += popupFont.measureText(optionLines[i], 0, optionLines[i].length);
                }

                // Options go side by side when they fit with 8 pixels each to spare, otherwise one
                // per line.
                boolean inline = popupWidth > totalLength + 4 * optionLines.length + 4 * optionLines.length;
                popupHeight += !inline ? (popupFont.lineHeight() + 8) * optionLines.length : popupFont.lineHeight() * 2;
                popupX = Game.instance.getScreenWidth() - popupWidth >> 1;
                timer = Game.instance.getScreenHeight() - popupHeight >> 1;
                popupTextTop = timer + 2;
                // Inline options share equal gaps: width 135 with two 40 px options (totalLength
                // 82) gives gaps of 17.
                int spaceBetween = (popupWidth - totalLength) / (optionLines.length + 1);
                int nextX = popupX + spaceBetween;
                int nextY = popupTextTop + popupFont.lineHeight() * (popupLines.length + 1);
                for (int i = 0; i < optionLines.length; i++) {
                    int slot = (i << 1) + 0;
                    optionPositions[slot] = !inline ? popupX + (popupWidth - popupFont.measureText(optionLines[i], 0, optionLines[i].length) >> 1) : nextX;
                    optionPositions[(i << 1) + 1] = nextY;
                    if (inline)
                        nextX += popupFont.measureText(optionLines[i], 0, optionLines[i].length) + spaceBetween;
                    else
                        nextY += popupFont.lineHeight() + 6 + 4;
                }

            } else {
                popupX = Game.instance.getScreenWidth() - popupWidth >> 1;
                timer = Game.instance.getScreenHeight() - popupHeight >> 1;
            }
            Image headerImage = Game.instance.getImage(36);
            pointerImages = (new Image[] { headerImage });
            pointerPositions = (new int[] {
                    popupX + (popupWidth - headerImage.getWidth() >> 1),
                    timer - toInt(mulFixed(headerImage.getHeight() << 12, 3768))
            });
        } else if (pointerImages[0] == topPointer || pointerImages[0] == bubblePointer) {
            // Pointed popups sit beside their pointer: above a top or bubble pointer, below a
            // bottom one, right of a right one, left of a left one.
            popupX = (pointerPositions[0]) - (popupWidth >> 1);
            timer = (pointerPositions[1]) - (popupHeight);
        } else if (pointerImages[0] == bottomPointer) {
            popupX = (pointerPositions[0]) - (popupWidth >> 1);
            timer = (pointerPositions[1]) + (pointerImages[0].getHeight());
        } else if (pointerImages[0] == rightPointer) {
            popupX = (pointerPositions[0]) + (pointerImages[0].getWidth());
            timer = (pointerPositions[1]) - (popupHeight >> 1);
        } else if (pointerImages[0] == leftPointer) {
            popupX = (pointerPositions[0]) - (popupWidth);
            timer = (pointerPositions[1]) - (popupHeight >> 1);
        }
        // keep the box on screen, leaving room for the marker where one is drawn
        boolean withMarker = popupKind == 4 || popupKind == 3;
        if (popupX - (withMarker ? markerImage.getWidth() >> 1 : 0) < 0)
            popupX = withMarker ? markerImage.getWidth() >> 1 : 0;
        else if (popupX + popupWidth > Game.instance.getScreenWidth())
            popupX = (Game.instance.getScreenWidth()) - (popupWidth) - 1;
        if (timer - (withMarker ? markerImage.getHeight() >> 1 : 0) < 0)
            timer = withMarker ? markerImage.getHeight() >> 1 : 0;
        else if (timer + popupHeight > Game.instance.getScreenHeight())
            timer = (Game.instance.getScreenHeight()) - (popupHeight) - 1;
        // The marker is centred on the clamped top-left corner, so this must come after clamping;
        // only kinds 3 and 4 build a pointerPositions with four slots.
        if (popupKind == 4 || popupKind == 3) {
            pointerPositions[2] = popupX - (pointerImages[1].getWidth() >> 1);
            pointerPositions[3] = timer - (pointerImages[1].getHeight() >> 1);
        }
        popupTextTop = timer + 2;
    }

    /**
     * Opens the end-of-level panel: saves the game state, decides on a next-level choice, builds
     * the five goal rows (score target, bonus, time limit, completed count, full card) with icons
     * for earlier and current results, sets the slide-in path and lays out the footer choices.
     */
    public void refreshStats() {
        Game.instance.pendingState = null;
        // The captured state becomes the resume point and any pending state is dropped.
        Game.instance.resumeState = Game.instance.captureState();
        // nextLevelOffered adds a third column and sets endPanelChoice to 2; it needs every shape
        // cell daubed, no restriction, and on dual levels player 0 in the lead.
        nextLevelOffered = shapeDone() && !Game.isRestricted()
                && (!Game.instance.isDual(Game.instance.currentLevel) || playerLeads());
        scoresOpened = false;
        endPanelShown = true;
        endPanelChosen = false;
        endPanelTime = 0;
        endPanelScroll = 0;
        endPanelChoice = 0;
        if (nextLevelOffered)
            endPanelChoice = 2;
        panelPath.rewind(true);
        // The level limit is held in milliseconds here; previousBestTime and levelTime are
        // compared against it in the same unit.
        int timeLimit = Game.getTimeLimit(Game.instance.currentLevel) * 1000;
        int scoreTarget = Game.instance.getScoreTarget(Game.instance.currentLevel);
        int completedTarget = Game.instance.getCompletedTarget(Game.instance.currentLevel);
        char args[][] = { Integer.toString(scoreTarget).toCharArray() };
        goalLines[0] = (Game.wrapText(font, Game.instance.getText(194, panelTexts, 1), Game.instance.getScreenWidth(), args))[0];
        if (previousBestScore >= scoreTarget)
            previousIcons[0] = metBeforeIcon;
        else
            previousIcons[0] = unmetIcon;
        if (previousBonus)
            previousIcons[1] = metBeforeIcon;
        else
            previousIcons[1] = unmetIcon;
        // A previousBestTime of zero never counts as within the limit.
        if (previousBestTime <= timeLimit && previousBestTime != 0)
            previousIcons[2] = metBeforeIcon;
        else
            previousIcons[2] = unmetIcon;
        if (previousBestCompleted >= completedTarget)
            previousIcons[3] = metBeforeIcon;
        else
            previousIcons[3] = unmetIcon;
        if (!previousPerfect)
            previousIcons[4] = unmetIcon;
        else
            previousIcons[4] = metBeforeIcon;
        // Times are written as minutes, a colon and two-digit seconds, e.g. 125 s becomes 2:05.
        int limitSeconds = timeLimit / 1000;
        int minutes = limitSeconds / 60;
        int seconds = limitSeconds % 60;
        StringBuffer timeString = new StringBuffer();
        timeString.append(seconds);
        while (timeString.length() < 2)
            timeString.insert(0, '0');
        timeString.insert(0, ':');
        timeString.insert(0, minutes);
        args[0] = timeString.toString().toCharArray();
        goalLines[2] = (Game.wrapText(font, Game.instance.getText(199, panelTexts, 1), Game.instance.getScreenWidth(), args))[0];
        int completedText = 210;
        args[0] = Integer.toString(completedTarget).toCharArray();
        // A target of 1 or less uses text 201 instead of 210.
        if (completedTarget <= 1)
            completedText = 201;
        goalLines[3] = (Game.wrapText(font, Game.instance.getText(completedText, panelTexts, 1), Game.instance.getScreenWidth(), args))[0];
        int score = getScore(0);
        args[0] = Integer.toString(score).toCharArray();
        resultLines[0] = (Game.wrapText(font, Game.instance.getText(195, panelTexts, 1), Game.instance.getScreenWidth(), args))[0];
        // Each goal row uses metIcon when met and otherwise the image picked above, which
        // shows metBeforeIcon when the other condition already holds.
        if (getScore(0) < scoreTarget)
            resultIcons[0] = previousIcons[0];
        else
            resultIcons[0] = metIcon;
        if (!bonusFound) {
            resultLines[1] = Game.instance.getText(198, panelTexts, 1);
            resultIcons[1] = previousIcons[1];
        } else {
            resultLines[1] = Game.instance.getText(197, panelTexts, 1);
            resultIcons[1] = metIcon;
        }
        int bestTimeSeconds = levelTime / 1000;
        minutes = bestTimeSeconds / 60;
        seconds = bestTimeSeconds % 60;
        timeString.setLength(0);
        timeString.append(seconds);
        while (timeString.length() < 2)
            timeString.insert(0, '0');
        timeString.insert(0, ':');
        timeString.insert(0, minutes);
        args[0] = timeString.toString().toCharArray();
        resultLines[2] = (Game.wrapText(font, Game.instance.getText(200, panelTexts, 1), Game.instance.getScreenWidth(), args))[0];
        if (levelTime > timeLimit)
            resultIcons[2] = previousIcons[2];
        else
            resultIcons[2] = metIcon;
        args[0] = Integer.toString(completed).toCharArray();
        resultLines[3] = (Game.wrapText(font, Game.instance.getText(202, panelTexts, 1), Game.instance.getScreenWidth(), args))[0];
        if (completed < completedTarget)
            resultIcons[3] = previousIcons[3];
        else
            resultIcons[3] = metIcon;
        if (!cardDone()) {
            resultLines[4] = Game.instance.getText(203, panelTexts, 1);
            resultIcons[4] = previousIcons[4];
        } else {
            resultLines[4] = Game.instance.getText(204, panelTexts, 1);
            resultIcons[4] = metIcon;
        }
        // The panel starts fully above the screen: with originY added its bottom lies two button
        // heights above the top.
        int startY = -1 * originY - endPanelSize - buttonImage.getHeight() * 2;
        // Three steps: slide down to 5 in 550 ms, hold 50 ms, settle to 0 in 100 ms.
        panelPath.addPathStep(0, startY, 0, 5, 550);
        panelPath.addPathStep(0, 5, 0, 5, 50);
        panelPath.addPathStep(0, 5, 0, 0, 100);
        lastPanelPaint = 0L;
        char firstChoice[] = Game.instance.getText(206, panelTexts, 1);
        int choicesWidth = font.measureText(firstChoice, 0, firstChoice.length);
        char secondChoice[] = Game.instance.getText(207, panelTexts, 1);
        choicesWidth += font.measureText(secondChoice, 0, secondChoice.length);
        if (nextLevelOffered) {
            char thirdChoice[] = Game.instance.getText(376, Game.instance.menuStrings, 10);
            choicesWidth += font.measureText(thirdChoice, 0, thirdChoice.length);
        }
        // Choices share the leftover width as equal gaps; a 160 px panel with two 40 px choices
        // gives gap 26, so x 26 and 92. A third choice is right-aligned one gap from the edge.
        int leftover = endPanelSize - choicesWidth;
        int columns = !nextLevelOffered ? 2 : 3;
        int gap;
        if (nextLevelOffered) {
            choiceX = new int[columns];
            gap = leftover / (columns + 1);
            char thirdChoiceText[] = Game.instance.getText(376, Game.instance.menuStrings, 10);
            choiceX[2] = endPanelSize - font.measureText(thirdChoiceText, 0, thirdChoiceText.length) - gap;
        } else {
            choiceX = new int[columns];
            gap = leftover / (columns + 1);
        }
        choiceX[0] = gap;
        char firstChoiceText[] = Game.instance.getText(206, panelTexts, 1);
        choiceX[1] = choiceX[0] + font.measureText(firstChoiceText, 0, firstChoiceText.length) + gap;
        // The offset starts at the first step's start point, so the first paint is off screen.
        panelOffset[1] = panelPath.currentStep().getInfo()[1];
        panelOffset[0] = panelPath.currentStep().getInfo()[0];
    }

    /**
     * Builds the offers for the rest of the level as (text id, event type) pairs: 177 with event
     * 29 when tokens are held, 175 with event 1 when ahead on a dual level or once animated is set
     * elsewhere, and always 176 with event 30 last. Tokens covering all remaining spins fire event
     * 29 at once, and no offers fire event 30 without a dialog.
     */
    public void buildHintCommand() {
        int hintBuilding[] = new int[6];
        int idx = 0;
        if (tokens[0] > 0) {
            hintBuilding[idx++] = 177;
            hintBuilding[idx++] = 29;
        }
        if (Game.instance.isDual(Game.instance.currentLevel)) {
            if (scores[0] > scores[1]) {
                hintBuilding[idx++] = 175;
                hintBuilding[idx++] = 1;
            }
        } else if (animated) {
            hintBuilding[idx++] = 175;
            hintBuilding[idx++] = 1;
        }
        // When the first pair is the 177 one and tokens[0] equals 20 - baseIndex, event 29 fires
        // directly instead of the option dialog.
        if (hintBuilding[0] == 177 && 20 - baseIndex == tokens[0])
            addEvent(ScriptEvent.forType(29));
        else if (idx != 0) {
            hintBuilding[idx++] = 176;
            hintBuilding[idx++] = 30;
            int[] ints = new int[idx];
            for (int k = 0; k < ints.length; k++)
                ints[k] = hintBuilding[k];

            ScriptEvent txt = ScriptEvent.forType(13);
            txt.setTextId(178);
            // The argument is scaledScore(0, spins left); with 1 spin left and 5000 points it is
            // (5 - 1) * 5000 / 10 = 2000.
            txt.setArgument(scaledScore(0, 20 - baseIndex));
            txt.setPopupKind(5);
            txt.setData(ints);
            addEvent(txt);
        } else {
            addEvent(ScriptEvent.forType(30));
        }
    }

    /**
     * Test keys given as strings, honoured only in state 0. Keys that set forcedOutcome also queue
     * event 6, the event key 14 queues in state 0, so the forced spin starts at once; the others
     * change tokens, scores, spin count, a colour or the card directly.
     */
    public void dispatchAction(String key) {
        boolean forced = false;
        if (state == 0) {
            if (key.equals("#1318")) {
                forcedOutcome = 6;
                forced = true;
            } else if (key.equals("#6660")) {
                checked[0] = true;
                ScriptEvent event = ScriptEvent.forType(26);
                event.setFlag(1);
                event.setColumn(-1);
                event.setDestination(-1);
                addEvent(event);
            } else if (key.equals("#1309")) {
                forcedOutcome = 2;
                forced = true;
            } else if (key.equals("#1138")) {
                forcedOutcome = 0;
                forced = true;
            }
            else if (key.equals("#0666")) {
                forcedOutcome = 3;
                forced = true;
            } else if (key.equals("#4260")) {
                // tokens[0] stops at 4.
                if (tokens[0] < 4)
                    tokens[0]++;
            } else if (key.equals("#1999")) {
                bufferSize = 5;
            } else if (key.equals("#1319")) {
                forcedOutcome = 7;
                forced = true;
            } else if (key.equals("#1317")) {
                forcedOutcome = 5;
                forced = true;
            } else if (key.equals("#1428")) {
                forcedOutcome = 4;
                forced = true;
            } else if (key.equals("#0971")) {
                addScore(0, 2000000);
            } else if (key.equals("#0179")) {
                if (Game.instance.isDual(Game.instance.currentLevel))
                    addScore(1, 2000000);
            } else if (key.equals("#1976")) {
                addScore(0, 10000);
            } else if (key.equals("#1224")) {
                // Jumps to spin 18, leaves picking and queues event 3.
                baseIndex = 18;
                state = -1;
                cursorShown = false;
                addEvent(ScriptEvent.forType(3));
            } else if (key.equals("#1313")) {
                forcedOutcome = 1;
                forced = true;
            } else if (key.equals("#376478667")) {
                // markerSparkColor switches between these two values. Any other value becomes 32768.
                if (markerSparkColor == 32768)
                    markerSparkColor = 16711680;
                else
                    markerSparkColor = 32768;
            } else if (key.equals("#2273")) {
                // Clears every cell, marks the bonus found and animated, sets completed to the
                // target and queues event 21 worth 10000 plus 2500 per spin left, e.g. 20000 at
                // spin 16.
                for (int i = 0; i < 25; i++) {
                    cellNumbers[i] = -1;
                }

                bonusFound = true;
                boardDirty = true;
                animated = true;
                completed = Game.instance.getCompletedTarget(Game.instance.currentLevel);
                ScriptEvent event1 = ScriptEvent.forType(21);
                event1.setPoints(10000 + 2500 * (20 - baseIndex), multiplierOf(0));
                event1.setPlayer(0);
                event1.setDestination(12);
                addEvent(event1);
                state = -1;
                cursorShown = false;
            }
            if (forced)
                addEvent(ScriptEvent.forType(6));
        }
    }

    /**
     * Turns a special code just placed on a card cell into events for the current player. Most
     * codes end in one event aimed at the cell (destination slot, column -1); 103 and 111 queue
     * their own chain and return, and 108 and 109 may clear the cell when they cannot fire.
     */
    private void handleTrigger(int slot, int code) {
        ScriptEvent event = null;
        switch (code) {
            default:
                break;

            case 100:
                event = ScriptEvent.forType(9);
                event.setPoints(1000, multiplierOf(Game.instance.player));
                break;

            // 102 also raises columnCount, which makes every uncovered cell match as -2 in
            // updateCellResults.
            case 102:
                event = ScriptEvent.forType(16);
                columnCount++;
                break;

            case 110:
                event = ScriptEvent.forType(15);
                break;

            case 112:
                event = ScriptEvent.forType(36);
                break;

            case 104:
                event = ScriptEvent.forType(18);
                event.setValue(1);
                break;

            case 105:
            case 106:
            case 107:
                event = ScriptEvent.forType(17);
                event.setPlayer(Game.instance.player);
                event.setPoints(code, 1);
                break;

            case 108:
                // 108 fires once per player: the cell becomes 111 and checked is set; later 108
                // cells just clear.
                if (!checked[Game.instance.player]) {
                    event = ScriptEvent.forType(26);
                    event.setFlag(0);
                    cellNumbers[slot] = 111;
                    checked[Game.instance.player] = true;
                } else {
                    cellNumbers[slot] = -1;
                }
                break;

            case 109:
                if (baseIndex == 19)
                    cellNumbers[slot] = -1;
                else
                    event = ScriptEvent.forType(22);
                break;

            case 103:
            case 111:
                // 103 and 111 need an ordinary spin and 500 points, else the cell clears. When
                // they fire, event 23 gets a multiplier of 10 to 50, then either an event-24
                // amount or a taken mark (25, or 26 once checked), and a taken mark adds event 27
                // one time in five.
                if (!isSpecialSpin()) {
                    if (scores[Game.instance.player] >= 500) {
                        event = ScriptEvent.forType(23);
                        int multiplier = Math.abs(Game.instance.random.nextInt()) % 5 + 1;
                        event.setCode(multiplier * 10);
                        event.setColumn(-1);
                        event.setDestination(slot);
                        addEvent(event);
                        boolean markTaken = false;
                        if (!checked[Game.instance.player]) {
                            // 111 always takes the mark; 103 takes it six times in ten.
                            boolean takeMark = code == 111;
                            if (!takeMark)
                                takeMark = Math.abs(Game.instance.random.nextInt()) % 10 < 6;
                            if (!takeMark) {
                                event = ScriptEvent.forType(24);
                                // This rounds to the nearest hundred. For example, scores 730 and
                                // multiplier 3 give (73*3 + 50)/100*100 = 200.
                                event.setAmount((scores[Game.instance.player] / 10 * multiplier + 50) / 100 * 100);
                                addEvent(event);
                            } else {
                                markTaken = true;
                                event = ScriptEvent.forType(25);
                                event.setColumn(-1);
                                event.setDestination(slot);
                                addEvent(event);
                            }
                        } else {
                            markTaken = true;
                            event = ScriptEvent.forType(26);
                            event.setFlag(1);
                            event.setColumn(-1);
                            event.setDestination(slot);
                            addEvent(event);
                        }
                        if (markTaken && Math.abs(Game.instance.random.nextInt()) % 5 == 0) {
                            event = ScriptEvent.forType(27);
                            event.setPlayer(Game.instance.player);
                            addEvent(event);
                        }
                    } else {
                        cellNumbers[slot] = -1;
                    }
                } else {
                    cellNumbers[slot] = -1;
                }
                return;
        }
        if (event != null) {
            event.setDestination(slot);
            event.setColumn(-1);
            event.setPlayer(Game.instance.player);
            addEvent(event);
        }
    }

    /**
     * Turns freshly spun slot values into events, one pass per code in a fixed order. Slots that
     * cannot fire are set to 100 along the way, and because 100 is handled last those slots still
     * pay the plain 1000-point event 9.
     */
    public void applyRoundEffects() {
        boolean marked = false;
        // Only the first 108 slot in a pass triggers an event. Later ones are set to 100.
        for (int slot = 0; slot < 5; slot++)
            if (getSlotValue(slot) == 108)
                if (!marked) {
                    ScriptEvent event = ScriptEvent.forType(26);
                    event.setFlag(0);
                    event.setColumn(slot);
                    event.setPlayer(Game.instance.player);
                    addEvent(event);
                    marked = true;
                } else {
                    setSlotValue(slot, 100);
                }

        boolean rolled = false;
        for (int slot = 0; slot < 5; slot++) {
            if (getSlotValue(slot) != 103)
                continue;
            // A 103 slot is set to 100 in any of these cases: a special level, scores below
            // 500, slot 3 while baseIndex is 16, more than 4 rolls so far, or an earlier roll in
            // this same pass.
            if (isSpecialSpin() || scores[Game.instance.player] < 500 || slot == 3 && 16 <= baseIndex && baseIndex <= 16 || 4 < cellWidth || rolled) {
                setSlotValue(slot, 100);
            } else {
                cellWidth++;
                ScriptEvent event2 = ScriptEvent.forType(23);
                int multiplier = Math.abs(Game.instance.random.nextInt()) % 5 + 1;
                event2.setCode(multiplier * 10);
                event2.setColumn(slot);
                event2.setDestination(-1);
                addEvent(event2);
                rolled = true;
                boolean markTaken = false;
                if (!checked[Game.instance.player]) {
                    boolean takeMark = Math.abs(Game.instance.random.nextInt()) % 10 < 6;
                    if (!takeMark) {
                        event2 = ScriptEvent.forType(24);
                        event2.setAmount((scores[Game.instance.player] / 10 * multiplier + 50) / 100 * 100);
                        addEvent(event2);
                    } else {
                        markTaken = true;
                        event2 = ScriptEvent.forType(25);
                        event2.setColumn(slot);
                        event2.setDestination(-1);
                        addEvent(event2);
                    }
                } else {
                    event2 = ScriptEvent.forType(26);
                    event2.setFlag(1);
                    event2.setColumn(slot);
                    event2.setDestination(-1);
                    addEvent(event2);
                }
                if (markTaken && Math.abs(Game.instance.random.nextInt()) % 5 == 0) {
                    event2 = ScriptEvent.forType(27);
                    event2.setPlayer(Game.instance.player);
                    addEvent(event2);
                }
            }
        }

        for (int slot = 0; slot < 5; slot++) {
            if (getSlotValue(slot) != 102)
                continue;
            ScriptEvent event3 = ScriptEvent.forType(16);
            event3.setColumn(slot);
            event3.setDestination(-1);
            addEvent(event3);
        }

        for (int slot = 0; slot < 5; slot++) {
            if (getSlotValue(slot) != 104)
                continue;
            // While bufferSize is positive, a 104 slot does nothing beyond being set to 100.
            if (0 < bufferSize) {
                setSlotValue(slot, 100);
            } else {
                ScriptEvent event4 = ScriptEvent.forType(18);
                event4.setValue(1);
                event4.setColumn(slot);
                event4.setDestination(-1);
                addEvent(event4);
            }
        }

        // Counts 101 and 102 slots; three or more pay 1000 per slot beyond two to each, e.g. four
        // slots pay 2000 each, and only the first event carries the count.
        int pairCount = 0;
        for (int slot = 0; slot < 5; slot++) {
            int cost = getSlotValue(slot);
            if (cost == 101 || cost == 102)
                pairCount++;
        }

        if (2 < pairCount) {
            boolean first = true;
            for (int slot = 0; slot < 5; slot++) {
                int cost = getSlotValue(slot);
                if (cost == 101 || cost == 102) {
                    ScriptEvent event7 = ScriptEvent.forType(10);
                    event7.setPoints(1000 * (pairCount - 2), multiplierOf(Game.instance.player));
                    event7.setColumn(slot);
                    event7.setPlayer(Game.instance.player);
                    event7.setPairCount(first ? pairCount : -1);
                    addEvent(event7);
                    first = false;
                }
            }

        }
        // Achievement 3 needs all five slots to be 101 or 102.
        if (!Game.instance.isAchievementShown(3) && pairCount == 5 && Game.instance.player == 0) {
            ScriptEvent event5 = ScriptEvent.forType(20);
            event5.setAchievement(3);
            event5.setPlayer(Game.instance.player);
            addEvent(event5);
        }
        // Each 105 to 107 slot queues event 17 with the code as points and multiplier 1.
        for (int slot = 0; slot < 5; slot++) {
            int cost = getSlotValue(slot);
            if (cost == 105 || cost == 106 || cost == 107) {
                ScriptEvent event8 = ScriptEvent.forType(17);
                event8.setPoints(cost, 1);
                event8.setDestination(-1);
                event8.setPlayer(Game.instance.player);
                event8.setColumn(slot);
                addEvent(event8);
            }
        }

        // Only one 109 per pass gives a token, and only below 4 tokens and before spin 19.
        boolean tokenGiven = false;
        for (int slot = 0; slot < 5; slot++)
            if (getSlotValue(slot) == 109)
                if (tokenGiven || 4 <= getTokens(Game.instance.player) || baseIndex == 19) {
                    setSlotValue(slot, 100);
                } else {
                    tokenGiven = true;
                    ScriptEvent event1 = ScriptEvent.forType(22);
                    event1.setColumn(slot);
                    event1.setDestination(-1);
                    event1.setPlayer(Game.instance.player);
                    addEvent(event1);
                }

        for (int slot = 0; slot < 5; slot++) {
            if (getSlotValue(slot) != 100)
                continue;
            ScriptEvent event6 = ScriptEvent.forType(9);
            event6.setPoints(1000, multiplierOf(Game.instance.player));
            event6.setColumn(slot);
            event6.setPlayer(Game.instance.player);
            addEvent(event6);
        }

    }

    /**
     * Picks the cell at row, col if updateCellResults marked it: queues event 4 worth 200, counts
     * the pick, checks three achievements and ends the pending choice by resetting lastCalledIndex
     * and childIndex.
     */
    public void selectCell(int row, int col) {
        int value = cellMatch(row, col);
        if (value == -1)
            return;
        int cell = row * 5 + col;
        ScriptEvent event = ScriptEvent.forType(4);
        event.setPlayer(Game.instance.player);
        event.setDestination(cell);
        event.setColumn(value);
        event.setPoints(200, multiplierOf(Game.instance.player));
        addEvent(event);
        boolean onMarker = false;
        for (int i = 0; i < markerCells.length; i++)
            if (markerCells[i] == cell) {
                onMarker = true;
                break;
            }

        // A cell listed in markerCells adds 5000 to the type 4 result and raises a type 28 event.
        if (onMarker) {
            // The queued event is the same object, so raising it to 5200 here changes what will
            // run.
            event.setPoints(event.getPoints() + 5000, multiplierOf(Game.instance.player));
            event = ScriptEvent.forType(28);
            event.setDestination(cell);
            event.setPlayer(Game.instance.player);
            addEvent(event);
        }
        // A value of -2 is selected but is not counted toward turnPicks.
        if (value != -2) {
            turnPicks++;
            // Achievement 1 needs 5 counted picks in one turn by player 0.
            if (!Game.instance.isAchievementShown(1) && turnPicks == 5 && Game.instance.player == 0) {
                event = ScriptEvent.forType(20);
                event.setAchievement(1);
                addEvent(event);
            }
        }
        Game.instance.countPick();

        if (!Game.instance.isAchievementShown(2)) {
            if (10000 <= Game.instance.totalPicks && Game.instance.player == 0) {
                event = ScriptEvent.forType(20);
                event.setAchievement(2);
                addEvent(event);
            }
        }
        lastCalledIndex = -1;
        childIndex = -1;
    }

    /**
     * Pays every unpaid pattern whose cells are all free, the reward doubling for each one found
     * in this call (1000, 2000, 4000, ...) with the player's multiplier. Flagged patterns also add
     * to completed and queue event 35. Achievements follow for 4 in one call, 10 in all and 1000
     * patterns overall.
     */
    public void awardRewards(int cell) {
        int found = 0;
        int patternCount;
        // Feature 6 enables the extra shapes 12 to 23.
        if (Game.instance.hasFeature(Game.instance.currentLevel, 6))
            patternCount = 24;
        else
            patternCount = 12;
        for (int pattern = 0; pattern < patternCount; pattern++) {
            if (!patternPaid[pattern]) {
                int i = 0;
                boolean matched;
                for (int cells[] = patternCells[pattern]; i < cells.length; i++)
                    if (!isCellFree(cells[i]))
                        break;

                // i reaches the length only when no cell broke the loop.
                matched = i == patternCells[pattern].length;
                if (matched) {
                    int reward = 1000 << found;
                    ScriptEvent event = ScriptEvent.forType(5);
                    event.setDestination(cell);
                    event.setPoints(reward, multiplierOf(Game.instance.player));
                    event.setPattern(pattern);
                    event.setPlayer(Game.instance.player);
                    addEvent(event);
                    patternPaid[pattern] = true;
                    found++;
                    Game.instance.countPattern();
                    if (isFlagSet(pattern)) {
                        completed++;
                        event = ScriptEvent.forType(35);
                        event.setDestination(cell);
                        event.setPatternIndex(pattern);
                        event.setPoints(reward, multiplierOf(Game.instance.player));
                        event.setPattern(pattern);
                        event.setPlayer(Game.instance.player);
                        addEvent(event);
                    }
                }
            }
        }

        if (!Game.instance.isAchievementShown(0))
            if (4 <= found && Game.instance.player == 0) {
                ScriptEvent event1 = ScriptEvent.forType(20);
                event1.setAchievement(0);
                addEvent(event1);
            }
        // comboCount keeps growing across calls, and achievement 4 needs a total of 10.
        comboCount += found;
        if (!Game.instance.isAchievementShown(4))
            if (10 <= comboCount && Game.instance.player == 0) {
                ScriptEvent event2 = ScriptEvent.forType(20);
                event2.setAchievement(4);
                addEvent(event2);
            }
        if (!Game.instance.isAchievementShown(8))
            if (1000 <= Game.instance.totalPatterns && Game.instance.player == 0) {
                ScriptEvent event3 = ScriptEvent.forType(20);
                event3.setAchievement(8);
                addEvent(event3);
            }
    }

    /**
     * The tutorial flag set when a forced outcome is first shown cancels it and leaves chance at
     * -1, so the roll falls back to the random draw.
     */
    private int rollSlotValue(int line) {
        int chance = Game.instance.lookupChance(Game.instance.currentLevel, baseIndex, line);
        switch (chance) {
            case 1:
                if (Game.instance.isTutorialShown(2))
                    chance = -1;
                break;

            case 4:
                if (Game.instance.isTutorialShown(16))
                    chance = -1;
                break;

            case 5:
                if (Game.instance.isTutorialShown(4))
                    chance = -1;
                break;

            case 6:
                if (Game.instance.isTutorialShown(32))
                    chance = -1;
                break;

            case 8:
                if (Game.instance.isTutorialShown(256))
                    chance = -1;
                break;

            case 7:
                if (Game.instance.isTutorialShown(1024))
                    chance = -1;
                break;
        }
        int value = -1;
        // This loop repeats until value is set. Every continue below goes back to the loop test,
        // so a branch that already set value ends the loop and one that did not rolls again.
        while (value == -1) {
            if (chance != -1)
                switch (chance) {
                    case 1:
                        // Chance 1 copies the middle-row number of this slot's column (cell 10 +
                        // line), so the slot matches it.
                        value = cellNumbers[10 + line];
                        break;

                    case 4:
                        value = 100;
                        break;

                    case 5:
                        value = 101;
                        break;

                    case 6:
                        value = 102;
                        break;

                    case 7:
                        value = 104;
                        break;

                    case 8:
                        value = 107;
                        break;
                }
            if (value == -1) {
                int roll = Math.abs(Game.instance.random.nextInt());
                int level = Game.instance.currentLevel;
                int totalWeight = 0;
                // Total weight of the specials for this slot; plain numbers always weigh 15.
                for (int i = 100; i < 111; i++)
                    totalWeight += specialWeight(level, line, i);

                // Rolls below 15 pick a plain number, the rest pick a weighted special
                roll %= 15 + totalWeight;
                int candidate;
                if (15 <= roll) {
                    roll -= 15;
                    // Specials are picked by walking the weights: the first code whose weight
                    // exceeds what is left of the roll wins.
                    for (candidate = 100; candidate < 111; candidate++) {
                        int weight = specialWeight(Game.instance.currentLevel, line, candidate);
                        if (0 < weight) {
                            if (0 >= roll || roll - (weight - 1) <= 0)
                                break;
                            roll -= weight;
                        }
                    }

                } else {
                    // Plain numbers come from the slot's column band, e.g. slot 2 with roll 7
                    // gives 7 + 31 = 38.
                    candidate = roll + (15 * line + 1);
                }
                // With a forced chance of 2 or 3, only 100 or 101 may be taken directly (case 3
                // also accepts 101 by falling through). Chance 0, and chance 1 whose middle-row
                // cell was cleared to -1, take a plain number. Any other chance value rolls again.
                if (chance != -1) {
                    switch (chance) {
                        case 0:
                        case 1:
                            break;

                        case 3:
                            if (candidate == 100)
                                value = candidate;
                            // falls through

                        case 2:
                            if (candidate == 101)
                                value = candidate;
                            break;

                        default:
                            continue;
                    }
                    // A candidate above 75 is rejected here and rolled again, even when a case
                    // above already set value. Because the loop stops once value is set, that
                    // value is what gets returned.
                    if (candidate > 75)
                        continue;
                } else {
                    // These specials can come out only when the level has the matching flag. The
                    // continue goes back to the loop test and rolls again only if value is still
                    // unset.
                    switch (candidate) {
                        case 103:
                            if (Game.instance.hasFeature(Game.instance.currentLevel, 2))
                                value = candidate;
                            continue;

                        case 104:
                            if (Game.instance.hasFeature(Game.instance.currentLevel, 5))
                                value = candidate;
                            continue;

                        case 105:
                        case 106:
                        case 107:
                            if (Game.instance.hasFeature(Game.instance.currentLevel, 1))
                                value = candidate;
                            continue;

                        case 108:
                            if (Game.instance.hasFeature(Game.instance.currentLevel, 4))
                                value = candidate;
                            continue;

                        case 109:
                            if (Game.instance.hasFeature(Game.instance.currentLevel, 3))
                                value = candidate;
                            continue;

                        default:
                            break;
                    }
                }
                value = candidate;
            }
        }

        return value;
    }

  /**
   * Fills each column with five different numbers from its band, 1 to 15 for column 0 up to 61 to
   * 75 for column 4, drawing again whenever a number repeats one above it; then clears bonusFound.
   */
  public void randomizeNumbers()
  {
    for (int columnIndex = 0; columnIndex < 5; ++columnIndex) {
      int row = 0;

      while (row < 5) {
        int checkIndex = row - 1;
        int index = row * 5 + columnIndex;
        // In column 2, nextInt % 15 gives 0 to 14 and adding 31 gives 31 to 45.
        cellNumbers[index] = Math.abs(Game.instance.random.nextInt())
            % (columnMax[columnIndex] - columnMin[columnIndex]);
        cellNumbers[index] += columnMin[columnIndex];
        boolean duplicate = false;

        // reject numbers already used in this column
        for (; checkIndex > -1; --checkIndex) {
          if (cellNumbers[index] == cellNumbers[checkIndex * 5 + columnIndex]) {
            duplicate = true;
            break;
          }
        }

        if (!duplicate) {
          ++row;
        }
      }
    }

    bonusFound = false;
  }

  /**
   * Recomputes cellMatches, which paint, selectCell, hasAnyCell and findFirstCell read.
   */
  public void updateCellResults()
  {
    // -1 = no match, -2 while columnCount > 0 or childIndex is set, otherwise the index of the
    // matching call
    for (int row = 0; row < 5; ++row) {
      for (int column = 0; column < 5; ++column) {
        int cell = row * 5 + column;

        if (isCellFree(cell))
        {
          cellMatches[cell] = -1;
        } else {
          int result;
          if (columnCount > 0 || childIndex != -1) {
            result = -2;
          } else {
            // a pending 102 call takes precedence
            int pending = -1;
            for (int j = 0; j < 5; ++j) {
              if (!isSlotUsed(j) && getSlotValue(j) == 102) {
                pending = j;
                break;
              }
            }

            if (pending != -1) {
              result = pending;
            } else if (isSlotUsed(column)) {
              result = -1;
            } else if (getSlotValue(column) != 101) {
              // Each column matches only its own slot: a 23 in column 1 matches when slot 1 shows
              // 23.
              if (getSlotValue(column) == cellNumbers[cell])
                result = column;
              else
                result = -1;
            } else // 101 matches any number
            {
              result = column;
            }
          }
          cellMatches[cell] = result;
        }
      }
    }
  }

  /**
   * Places markerCount markers on distinct uncovered cells chosen at random, drawing without
   * replacement; nothing changes without markers or when no cell is uncovered.
   */
  private void pickMarkerCells() {
    if (0 < markerCount) {
      byte[] tempMap = new byte[markerCells.length];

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

      // now randomly take markerCount values out of the candidates
      if (mappedIndex > 0) {
        int loopIndex = 0;

        while (loopIndex < markerCount)
        {
          // Taking abs after the modulo keeps the index within 0 to mappedIndex - 1 for negative
          // draws.
          int rnd = Math.abs(Game.instance.random.nextInt() % mappedIndex);
          tempMap[loopIndex] = freeCells[rnd];
          // move the last candidate into the slot just taken
          if (rnd < mappedIndex - 1) {
            freeCells[rnd] = freeCells[mappedIndex - 1];
          }

          ++loopIndex;
          --mappedIndex;
        }

        System.arraycopy(tempMap, 0, markerCells, 0, markerCells.length);
      }
    }
  }

  /**
   * Pays the shape once per card: when every shape cell is free, animated is set and event 14 pays
   * 200 per shape cell, e.g. 1800 for a nine-cell shape, with the multiplier.
   */
  public void checkBingo()
  {
    if (!animated)
    {
      boolean finished = true;

      for (int cellIndex = 0; cellIndex < 25; ++cellIndex) {
        if (!isCellFree(cellIndex) && inShape(Game.instance.currentLevel, cellIndex)) {
          finished = false;
          break;
        }
      }

      if (finished) {
        int hits = 0;

        for (int i = 0; i < 25; ++i) {
          if (inShape(Game.instance.currentLevel, i)) {
            ++hits;
          }
        }

        animated = true;

        ScriptEvent event = ScriptEvent.forType(14);
        event.setPoints(200 * hits, multiplierOf(Game.instance.player));
        event.setPlayer(Game.instance.player);
        addEvent(event);
      }
    }
  }

  /**
   * Rolls all five slots and marks them unused, remembering the last slot that came up 102;
   * forcedOutcome then overrides the result.
   */
  public void spinSlots()
  {
    lastCalledIndex = -1;

    for (int slot = 0; slot < 5; ++slot) {
      slotUsed[slot] = false;
      setSlotValue(slot, rollSlotValue(slot));

      if (getSlotValue(slot) == 102)
      {
        lastCalledIndex = slot;
      }
    }

    switch (forcedOutcome) {
      case 0: // all slots get 101
        lastCalledIndex = -1;

        for (int slot = 0; slot < 5; ++slot) {
          setSlotValue(slot, 101);
        }
        break;
      case 1: // exactly one 101 slot
        forceWildSlots(1);
        break;
      case 2: // one random slot other than the 102 one gets 100
        {
          int slot = -1;

          // The loop avoids the 102 slot; when there is none (-1) any slot may be chosen.
          do
          {
            slot = Math.abs(Game.instance.random.nextInt()) % 5;
          } while (slot == lastCalledIndex);

          setSlotValue(slot, 100);
        }
        break;
      case 3: // one random slot other than the 102 one gets 103
        {
          int slot = -1;

          do
          {
            slot = Math.abs(Game.instance.random.nextInt()) % 5;
          } while (slot == lastCalledIndex);

          setSlotValue(slot, 103);
        }
        break;
      case 4: // the middle slot gets 102
        setSlotValue(2, 102);
        lastCalledIndex = 2;
        break;
      case 5: // exactly two 101 slots
        forceWildSlots(2);
        break;
      case 6: // exactly three 101 slots
        forceWildSlots(3);
        break;
      case 7: // exactly four 101 slots
        forceWildSlots(4);
    }
  }

  /**
   * Changes slots until exactly count of them show 101: extra 101 slots are re-rolled until they
   * show something else, missing ones are set to 101 on random slots, and a 102 slot turned into
   * 101 clears lastCalledIndex.
   */
  private void forceWildSlots(int count) {
    int wild = 0;
    for (int i = 0; i < 5; i++) {
      if (getSlotValue(i) == 101) {
        wild++;
      }
    }

    int slot;

    if (count < wild) {
      // too many 101 slots: re-roll random slots that hold 101
      for (; wild != count; --wild) {
        do {
          slot = Math.abs(Game.instance.random.nextInt()) % 5;
        } while (getSlotValue(slot) != 101);
        while (getSlotValue(slot) == 101) {
          setSlotValue(slot, rollSlotValue(slot));
        }
      }
      return;
    }
    if (wild < count) {
      // loop until the total number of 101 slots equals the desired count
      while (count != wild) {
        slot = Math.abs(Game.instance.random.nextInt()) % 5;
        if (getSlotValue(slot) != 101) {
          setSlotValue(slot, 101);
          if (lastCalledIndex == slot) {
            lastCalledIndex = -1;
          }
          ++wild;
        }
      }
    }
  }

  /**
   * Card layer of the board chain (see GameScreen(Game)): card origin, cell size and overlap,
   * numbers and the card buffer; later layers such as flags and particles rely on these.
   */
  public GameScreen(
      boolean flag1, boolean flag2, boolean flag3,
      boolean flag4, boolean flag5, boolean flag6, boolean flag7,
      boolean flag8) {
    this(false, false, false, false, false, false, false);

    // fixed-point factors with 12 fractional bits
    boardWidth = mulFixed(
        81,
        Game.instance.getScreenWidth() << 12);
    anchor = mulFixed(
        737,
        Game.instance.getScreenHeight() << 12);

    cellNumbers = new int[25];
    alpha = 255;
    lastCalledIndex = -1;

    childIndex = -1;
    direction2 = 0;
    cellStack = new int[] { -1, -1, -1, -1, -1 };

    cellMatches = new int[25];

    // boardX is about 0.02 of the screen width and boardY about 0.18 of the height, converted from
    // 20.12 form.
    boardX = toInt(boardWidth);
    boardY = toInt(anchor);

    Image matrixImg = Game.instance.getImage(41);
    cellImageWidth = matrixImg.getWidth();
    cellImageHeight = matrixImg.getHeight();

    // about 10% of the cell image width
    boardTop = toInt(mulFixed(cellImageWidth << 12, 409));

    numberFont = cellFont;
    markedNumberFont = markedCellFont;
    matchNumberFont = accentFont;
    fadingIn = true;

    // Numbers start hidden and appear through updateNumberReveal.
    startNumberReveal();
    randomizeNumbers();
    initTokens();

    // Five overlapping cells per side: 20 px cells with overlap 2 give 5 * 18 + 2 = 92 px.
    buffer = Image.createImage(
        (cellImageWidth - boardTop) * 5 + boardTop,
        (cellImageHeight - boardTop) * 5 + boardTop);

    boardDirty = true;
  }

  /**
   * End-panel layer, the outermost boolean one: sizes the panel from screen width, loads its icons
   * and fixed goal lines and makes the slide path. panelTexts is already loaded by the text layer.
   */
  public GameScreen(
      boolean flag1,
      boolean flag2,
      boolean flag3,
      boolean flag4,
      boolean flag5,
      boolean flag6,
      boolean flag7,
      boolean flag8,
      boolean flag9,
      boolean flag10,
      boolean flag11,
      boolean flag12,
      boolean flag13,
      boolean flag14,
      boolean flag15,
      boolean flag16,
      boolean flag17,
      boolean flag18,
      boolean flag19) {
    this(false, false, false, false, false, false, false, false, false,
        false, false, false, false, false, false);

    endPanelSize =
        toInt(mulFixed(
            3727,
            Game.instance.getScreenWidth() << 12));

    // parseFixed("0.03") is 122, so a 176 px screen gives a 5 px border.
    borderWidth = toInt(
        mulFixed(
            parseFixed("0.03"),
            Game.instance.getScreenWidth() << 12));

    padding = toInt(
        mulFixed(
            parseFixed("0.02"),
            Game.instance.getScreenWidth() << 12));

    panelOffset = new int[2];

    font = Game.instance.font;

    unmetIcon = Game.instance.getImage(131);
    metIcon = Game.instance.getImage(6);
    metBeforeIcon = Game.instance.getImage(128);
    arrowGap = toInt(
        mulFixed(
            163,
            Game.instance.getScreenWidth() << 12));

    checkIcon = Game.instance.getImage(29);
    buttonImage = Game.instance.getImage(30);
    downArrowImage = Game.instance.getImage(27);
    upArrowImage = Game.instance.getImage(111);

    // Rows 1 and 4 have fixed text; refreshStats fills rows 0, 2 and 3.
    goalLines = 
      new char[][] { 
          null,
          Game.instance.getText(196, panelTexts, 1),
          null,
          null,
          Game.instance.getText(209, panelTexts, 1)
        };

    resultLines = new char[5][];
    originX = (Game.instance.getScreenWidth() - endPanelSize) / 2;
    originY = (Game.instance.getScreenHeight() - endPanelSize) / 2;

    resultIcons = new Image[5];
    previousIcons = new Image[5];

    panelPath = new GameScreen();
  }

  /**
   * Makes the character sprite if needed and holds one frame of sequence 2 on dual levels or 4
   * otherwise, with its right edge at the screen edge and its bottom at 91% or 95% of the height.
   * updateFrame runs before the size is read so the new frame's width and height are used.
   */
  public void placeCharacter() {
    if (characterSprite == null) {
      characterSprite = new GameScreen(Game.spriteData, 4, true);
    }

    GameScreen s = characterSprite;
    if (s != null) {
      if (Game.instance.isDual(Game.instance.currentLevel)) {
        s.moveTo(2, -1, 0, true);
        s.updateFrame();

        characterWidth = s.boardLeft;
        characterHeight = s.columnCount;

        // (left,top) = (width, 0.91*height)
        s.setCursor(
            toInt(mulFixed(Game.instance.getScreenWidth() << 12, 4096))
                - characterWidth,
            toInt(mulFixed(Game.instance.getScreenHeight() << 12, 3727))
                - characterHeight);
      } else {
        s.moveTo(4, -1, 0, true);
        s.updateFrame();

        characterWidth = s.boardLeft;
        characterHeight = s.columnCount;

        // (left,top) = (width, 0.95*height)
        s.setCursor(
            toInt(mulFixed(Game.instance.getScreenWidth() << 12, 4096))
                - characterWidth,
            toInt(mulFixed(Game.instance.getScreenHeight() << 12, 3891))
                - characterHeight);
      }
    }
  }

  /**
   * Queues a message event.
   *
   * @param kind     - popup kind; kinds 1 and 6 also get a position
   * @param textId   - text id
   * @param argument - text argument, or the cell or slot the popup points at
   * @param text     - text for the placeholder, or null for the argument's digits
   */
  public void queueMessage(int kind, int textId, int argument,
      char[] text) {
    ScriptEvent e = ScriptEvent.forType(13);

    if (kind == 1 || kind == 6)
    {
      int[] pos = new int[2];

      // Bubbles point at the top centre of the character, or at the bottom centre of the screen
      // without one.
      if (characterSprite == null) // bottom centre of the screen
      {
        pos[0] = Game.instance.getScreenWidth() >> 1;
        pos[1] = Game.instance.getScreenHeight();
      } else
      {
        pos[0] = characterSprite.cursorRow2 + (characterWidth >> 1);
        pos[1] = characterSprite.cellWidth;
      }

      e.setData(pos);
    }

    e.setTitle(text);

    e.setPopupKind(kind);
    e.setTextId(textId);
    e.setArgument(argument);
    addEvent(e);
  }

  /**
   * Queues a floating score at position (cell 0 to 24, or -slot - 1 for a slot) that rises 10
   * pixels over 500 ms; update removes it after that.
   */
  public void addTextPopup(
      int points, int multiplier, int position) {
    StringBuffer text = new StringBuffer();

    text.append(points);
    if (1 < multiplier) {
      text.append(" (").append(multiplier).append("");
    }

    GameScreen popup = new GameScreen(
        false, false, false, false, false, false, false, false,
        false, false, false, false, false, false, false, false,
        false, false, false, false, false, false);

    popup.setSlot(1, text.toString().toCharArray());

    ((int[]) popup.getObject(2))[0] = position;

    GameScreen path = (GameScreen) popup.getObject(0);

    path.getValues()[0] = 500;
    path.getInfo()[0] = 0;
    path.getInfo()[1] = 0;

    path.getLengths()[0] = 0;
    path.getLengths()[1] = -10;

    animations.addElement(popup);
  }

  /**
   * A font object whose slot 0 is the loaded entry listing fontId; loadFont must have run first,
   * otherwise IllegalArgumentException is thrown.
   */
  public GameScreen(int fontId, boolean overloaded) {
    this(1);

    // find the loaded font whose id list contains the requested id
    int len = loadedFonts.size();
    for (int i = 0; i < len; ++i) {
      Object[] entry = (Object[]) loadedFonts.elementAt(i);

      int[] ids = (int[]) entry[3];

      for (int j = 0; j < ids.length; ++j) {
        if (ids[j] == fontId)
        {
          setSlot(0, entry);
          return;
        }
      }
    }

    throw
    new IllegalArgumentException(
        "No overloaded graphical font found with id = " + fontId);
  }

  /**
   * Reads a .font file (cell width, glyph height, baseline offset used for anchor 64, default
   * advance, signed tracking, then the glyph string and one advance byte per glyph) and the .png
   * sheet, and appends the entry. In the entry, tracking precedes the default advance, the order
   * drawText reads.
   */
  public static void loadFont(
      int[] fontIds,
      String fontPath
  ) {
    if (loadedFonts == null) {
      loadedFonts = new Vector();
    }

    Object[] entry = null;

    String fontFile = fontPath + ".font";
    String imageFile = fontPath + ".png";
    try {
      DataInputStream in = openResource(fontFile);

      int cellWidth;
      int glyphHeight;
      int baseline;
      int defaultAdvance;
      int tracking;
      String glyphs;
      byte[] advances;
      try {
        cellWidth = in.readUnsignedByte();
        glyphHeight = in.readUnsignedByte();
        baseline = in.readUnsignedByte();
        defaultAdvance = in.readUnsignedByte();
        tracking = in.readByte();

        glyphs = in.readUTF();
        advances = new byte[glyphs.length()];
        in.readFully(advances);
      } finally {
        in.close();
      }

      entry = new Object[5];
      entry[0] = new int[] { cellWidth, glyphHeight, baseline, tracking, defaultAdvance };
      entry[1] = glyphs;
      entry[2] = advances;
      System.gc();
      entry[4] = loadImage(imageFile);
    } catch (Exception e) {
      // a failed load leaves the entry as far as it got
    }

    /*
     * entry[0] = header values, entry[1] = character set, entry[2] = glyph bytes,
     * entry[3] = font ids, entry[4] = font image
     */
    entry[3] = fontIds;

    loadedFonts.addElement(entry);
  }

  /**
   * Reads a whole resource into one array, or returns null on any failure; full 1024-byte blocks
   * are kept in a Vector and copied out at the end with the partly filled last block.
   */
  public static byte[] readResource(String path)
  {
    byte[] bytes = null;
    try {
      InputStream in = openResource(path);

      try {
        Vector vector = new Vector();
        int offset = 0;
        byte[] buffer = new byte[1024];

        int bytesRead = 0; // bytes read by the last call

        while (true) {
          offset += bytesRead; // increase the offset
          if (offset == buffer.length) { // if the buffer is full
            vector.addElement(buffer); // add it to the vector
            buffer = new byte[1024]; // allocate a new buffer
            offset = 0; // reset offset
          }

          // bytesRead = count of actually read bytes (or -1 at end of stream)
          bytesRead = in.read(
              buffer, // buffer
              offset, // offset in buffer
              buffer.length - offset); // max bytes
          if (bytesRead == -1) {
            break; // end of stream
          }
        }

        // 2500 bytes leave two full blocks and offset 452, for 2 * 1024 + 452 bytes.
        int numBlocks = vector.size();
        bytes = new byte[numBlocks * 1024 + offset];

        for (int i = 0; i < numBlocks; ++i) {
          System.arraycopy(
              vector.elementAt(i), 0,
              bytes, i * buffer.length,
              buffer.length);
        }

        if (0 < offset) {
          // copy the remaining bytes of the last buffer
          System.arraycopy(
              buffer, 0, bytes, numBlocks * buffer.length, offset);
        }
      } finally {
        in.close();
      }
    } catch (Exception ignore) {
    }

    return bytes;
  }

  /**
   * Asks for a high-score list and returns the reply stream positioned after the status int, or
   * null if the status is negative or anything fails, a missing reply stream included. Writer and
   * connection are closed here but the returned stream stays open; readEntries reads and closes
   * it.
   */
  public static DataInputStream fetchHighScore(
      int level, int onlineBoards, String scoreName) {
    DataInputStream reader = null;
    DataOutputStream writer = null;
    HttpConnection conn = null;
    try {
      conn = openConnection();

      writer = openRequest(conn,
          1);

      writer.writeUTF("getHighScore");
      writer.writeInt(level);
      writer.writeInt(onlineBoards);

      if (scoreName == null) {
        scoreName = "";
      }
      writer.writeUTF(scoreName);

      reader = getResponseStream(
          conn);

      int status = // negative means failure
          reader.readInt();
      if (status < 0) {
        reader.close();
        reader = null;
      }
    } catch (Exception e) {
      closeAll(reader, writer, conn);
      reader = null;
      writer = null;
      conn = null;
    } finally {
      closeAll(null, writer, conn);
    }

    return reader;
  }

  /**
   * Sends addHighScore with the level and two strings (null sent as empty) and returns the reply
   * int, or -1 if anything fails; the reply text is appended to feedback.
   */
  public static int submitHighScore(int level, String levelScore, String cellScore, StringBuffer feedback)
  {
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

  /**
   * Sends REGISTERUSER with the name and, only when not null, the password; returns the reply int
   * and appends the reply text, or returns 0 on failure.
   */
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

  /**
   * Sends LookupUserProp with the key; returns the reply int and appends the reply text to value,
   * or returns 0 on failure.
   */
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

  /**
   * Sends RATEGAME with the rating and, if given, the feedback text; returns the reply int or 0 on
   * failure.
   */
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

  /**
   * Starts a POST and writes the header every request begins with: 90001, the user id from the app
   * property named by the user-tag property (or a default name), the device id as an int, the game
   * id or -1, appProperty, 0 and requestType. A missing user or device property ends in an
   * unchecked exception through rethrow.
   */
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

      DataOutputStream wstream = new DataOutputStream(conn.openOutputStream());

      String usertag = "UNITYUSERID";
      if (midlet.getAppProperty("UNITYUSERTAG") != null)
      {
        usertag = midlet.getAppProperty("UNITYUSERTAG").trim();
      }
      wstream.writeInt(90001);

      String userid = midlet.getAppProperty(usertag).trim();
      wstream.writeUTF(userid);

      String deviceid = midlet.getAppProperty("UNITYDEVICEID").trim();
      wstream.writeInt(Integer.parseInt(deviceid));

      // A missing or unparsable game id is sent as -1.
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

  /**
   * Closes whichever of the three is not null, writer first, ignoring IOExceptions.
   */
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

  /**
   * Returns the reply stream only for HTTP 200, after skipping a reply header of a long, an int, a
   * string and an int; any other code, or an IOException reading the code, gives null.
   */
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
      if (responseCode == 200)
      {
        DataInputStream resp = conn.openDataInputStream();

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

  /**
   * Reads a list reply into parallel arrays: after a string and an int, one int goes to timer and
   * another is skipped, then a count and that many entries of x, name, number and value. flagBits
   * counts entries stored, so a cut-off reply keeps what arrived; returns the count or -1 on a
   * read error, and always closes the stream.
   */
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
          // Capacity doubles but never passes the announced count; for 10 entries it grows to 1,
          // 2, 4, 8 and then 10.
          growEntries(Math.min(result, Math.max(i + 1, i * 2)));
        }
        this.cellXs[i] = reader.readInt();
        this.entryNames[i] = reader.readUTF();
        this.cellNumbers[i] = reader.readInt();
        this.entryValues[i] = null;
        this.entryValues[i] = reader.readUTF();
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

  /**
   * Replaces the four arrays with ones of the given capacity, copying the entries already read.
   */
  private void growEntries(int capacity)
  {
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

  /**
   * Paints a band of height layoutX in (128, 0, 255), then pH lines shading toward (255, 128, 0),
   * then a band of height pW in that colour; paint passes 0, 0 and the screen height for one
   * full-screen gradient.
   */
  public static void drawBackdrop(Graphics g, int layoutX, int pW, int pH)
  {
    int y = 0;
    g.setColor(128, 0, 255);
    int lineY = layoutX;
    g.fillRect(0, 0, Game.instance.getScreenWidth(), layoutX);
    // vertical gradient from the top colour to the bottom colour, in 20.12 fixed point
    while (y < pH)
    {
      int t = divFixed(y << 12, pH << 12);
      y++;
      // At line y the colour is (128 + 127t, 128t, 255 - 255t) with t = y / pH; halfway that gives
      // (192, 64, 128).
      g.setColor(toInt(mulFixed(t, 127 << 12)) + 128, toInt(mulFixed(t, 128 << 12)), toInt(mulFixed(t, -255 << 12)) + 255);

      g.drawLine(0, lineY, Game.instance.getScreenWidth(), lineY);
      lineY++;
    }
    g.setColor(255, 128, 0);
    g.fillRect(0, layoutX + pH, Game.instance.getScreenWidth(), pW);
  }

  /**
   * Adds a ring of particles round a pixel point, flying outward and stopping halfway along their
   * direction, at speed 1 or 1.25 so they stop after about 0.5 or 0.4 s. Colour 0 cycles through
   * particleColors; any other value colours every particle.
   */
  public void spawnParticles(int burst, int originX, int originY, int color)
  {
    int px = originX << 12;
    int mhw = this.burstRadiusX;
    int mhh = this.burstRadiusY;
    int py = originY << 12;
    int step = 1;
    // Burst 0 halves both radii and takes every second table entry, giving a smaller, sparser
    // burst.
    if (burst == 0)
    {
      mhw >>= 1;
      step += 1;
      mhh >>= 1;
    }
    int colorIdx = 0;
    // every other particle travels half as far
    int offset = 0;

    for (int i = 0; i < burstDirX.length; i += step)
    {
      int sx = mulFixed(mhw, burstDirX[i]);
      if (offset != 0) sx >>= 1;

      int sy = mulFixed(mhh, burstDirY[i]);
      if (offset != 0) sy >>= 1;

      int clr = color == 0 ? particleColors[colorIdx] : color;

      int slot = this.activeCount;
      // A particle is created only while a free slot below maxParticles exists. Extra particles are
      // silently dropped.
      if (slot < maxParticles)
      {
        // A 20 px cell and direction 4096 put the target 10 px right, reached at 20 px per second
        // in half a second.
        this.targetX[slot] = px + (sx >> 1);
        this.targetY[slot] = py + (sy >> 1);
        this.particleX[slot] = px;
        this.particleY[slot] = py;

        // Bit 10 of the random number adds 0.25 to the speed for about half the particles.
        int speed = 4096 + (Game.instance.random.nextInt() & 0x400);
        this.velocityX[slot] = mulFixed(sx, speed);
        this.velocityY[slot] = mulFixed(sy, speed);
        this.particleColor[slot] = clr;
        this.activeCount++;
      }

      if (color == 0)
      {
        if (particleColors.length > colorIdx + 1)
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

  /**
   * Moves a sprite along its sequence by Clock time: the step that began at comboCount lasts its
   * duration, and while time is past its end the step moves by direction2 and comboCount moves to
   * that end, so several steps can pass in one call. Reaching the end follows the mode from
   * setDirection and starts any queued sequence.
   */
  public void advanceFrame()
  {
    if (!animated)
      return;
    int elapsed = Clock.getInstance().now();

    // Sequences are two shorts each (first step, step count) from header[4]; each step is three
    // shorts: frame, duration and a mapped flag.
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
      duration += comboCount;
      if (duration - elapsed > 0)
      {
        this.timer = timer;
        frameIndex = startFrame + timer * 3 + 0;
        boardWidth = frameData[frameIndex];
        updateFrame(); return;
      }
      timer += direction2;
      boolean endReached = false;
      // Mode 0 holds the last step, 1 loops, 2 bounces between the ends, 3 runs backward and holds
      // step 0, 4 runs backward and loops; any other mode, such as -1, does not step and counts as
      // ended at once.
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

      if ((endReached) && (bufferSize != -1))
      {
        moveTo(bufferSize, lastCalledIndex, boardTop, true);
        break;
      }
      comboCount = duration;
    }
  }

  /**
   * With now set, starts sequence animation at step startFrame in the given mode and clears any
   * queued one; otherwise queues it to start when the running sequence ends.
   */
  public void moveTo(int animation, int mode, int startFrame, boolean now)
  {
    if (now)
    {
      this.bufferSize = -1;
      this.baseIndex = animation;
      this.timer = startFrame;
      this.comboCount = Clock.getInstance().now();
      setDirection(mode);
      int base = parent.getHeader()[4];

      int frameStart = base + baseIndex * 2 + 0;
      frameStart = frameData[frameStart];
      // frameStart is now the sequence's first step; entry 0 of step startFrame gives the frame.
      boardWidth = frameData[startFrame * 3 + frameStart + 0];
    }
    else
    {
      // remember the animation to start once the current one ends
      this.bufferSize = animation;
      this.lastCalledIndex = mode;
      this.boardTop = startFrame;
    }
  }

  /**
   * A sprite over sprite data parent: animated ones start sequence render looping (mode 1), still
   * ones show frame render; setCursor then puts it at 0, 0 and reads the frame size.
   */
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
      setCursor(0, 0);
  }

  /**
   * Starts the level picked by world and stage: shows its story first (state 3, event 31) unless
   * seen already or a bonus level, otherwise queues event 0 in state 0; then selects the level and
   * places the character.
   */
  public void resetView()
  {
    this.active = true;
    this.inputEnabled = true;
    this.background = null;
    System.gc();
    this.baseIndex = 0;
    int level = Game.instance.world * 6 + Game.instance.stage;
    // Levels 5, 11, 17 and so on, the sixth of each row, are bonus levels and never show a story.
    boolean bonusLevel = (level - 5) % 6 == 0;
    if (Game.getLevelStory(level, null) && !Game.instance.isStoryShown(level) && !bonusLevel)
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
    placeCharacter();
  }

  /**
   * Unlocks the current level and, when the shape is done, player 0 leads on dual levels and the
   * next level is new, the next one too; a bonus next level also unlocks the one after and returns
   * true. Finishing level 4 unlocks 5 and 6; finishing level 5 adds nothing because 6 starts a new
   * row.
   */
  public boolean unlockProgress() {
    if (!Game.progressLocked()) {
      Game.instance.setUnlocked(Game.instance.currentLevel, true);
      boolean rowEnd = (Game.instance.currentLevel + 1) % 6 == 0;
      if (!rowEnd)
      {
        int nextLevel = Game.instance.currentLevel + 1;
        if ((nextLevel > Game.instance.highestLevel) && (shapeDone()) && ((!Game.instance.isDual(Game.instance.currentLevel)) || (playerLeads())))
        {
          boolean bonusLevel = (nextLevel - 5) % 6 == 0;
          Game.instance.setUnlocked(nextLevel, true);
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

  public void initTokens() {
    this.tokens = new int[Game.instance.isDual(Game.instance.currentLevel) ? 2 : 1];
  }

  /**
   * Sizes the per-player arrays for one or two players and stops the score blink.
   */
  public void initPlayers() {
    int size = Game.instance.isDual(Game.instance.currentLevel) ? 2 : 1;
    this.scores = new int[size];
    this.checked = new boolean[size];
    this.playerMultiplier = new int[size];
    this.scoreChanged = false;
    this.scoreBlinkTime = 0;
  }

  /**
   * The combo runs only outside dual levels and starts off.
   */
  public void initCombo() {
    this.comboEnabled = (!Game.instance.isDual(Game.instance.currentLevel));
    setComboMode(0);
    this.dirty3 = true;
  }

  public void updateSlotReveal(int time) {
    if (this.revealingSlots) {
      // Each 600 units of time advance one step. At 3000 the step count reaches 5 and the reveal
      // ends.
      this.revealStep = (time / 600);
      // direction keeps the last step so the sound plays once per step; startSlotReveal sets it to
      // -1 so step 0 plays too.
      if (this.direction != this.revealStep) {
        Game.instance.playSound(6, 0);
        this.direction = this.revealStep;
      }
      // The spinning icon changes image every 128 time units.
      this.spinIconFlip = ((time & 0x80) == 0);
      if (5 <= this.revealStep)
        this.revealingSlots = false;
    }
  }

  /**
   * Shows one more card cell every 120 time units, 3000 for all 25, and redraws the buffer on
   * every call while revealing.
   */
  public void updateNumberReveal(int time) {
    if (this.revealingNumbers) {
      this.revealStep = (time / 120);
      if (25 <= this.revealStep) {
        this.revealingNumbers = false;
      }
      this.boardDirty = true;
    }
  }

  /**
   * Moves the card cursor one step with wrap: 1 up, 2 down, 3 left, 4 right.
   */
  public void moveSelection(int mask) {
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
        if (this.cursorColumn > 0)
          this.cursorColumn -= 1;
        else if (this.cursorColumn == 0)
          this.cursorColumn = 4;
        break;
      case 4:
        if (this.cursorColumn < 4)
          this.cursorColumn += 1;
        else if (this.cursorColumn == 4)
          this.cursorColumn = 0;
        break;
    }
  }

  /**
   * On a path step (slot 0 start, 1 end, 2 duration) writes the point at time x, linear from start
   * and held at the end from the duration on; from (0, 0) to (0, -10) over 500, time 250 gives (0,
   * -5). A zero duration gives the end at once.
   */
  public void interpolatePoint(int x, int[] out) {
    int[] p1 = (int[])getObject(1);
    int[] p0 = (int[])getObject(0);
    int[] p2 = (int[])getObject(2);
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

  /**
   * On a list object, returns the index stored by setItem or setOther when id is that very object,
   * else -1.
   */
  public int findSlot(Object id) {
    int[] params = (int[])getObject(0);
    Object topLeft = getObject(4);
    Object topRight = getObject(5);
    if (topLeft == id) {
      return params[3];
    }
    if (topRight == id) {
      return params[4];
    }
    return -1;
  }

  /**
   * Lists of type -3 or -15 move the focus one line down, stopping at the last; other lists go to
   * the next page, wrapping, and focus its first line.
   */
  public void nextRow() {
    char[][][] rowData = getLevelData();
    int[] params = (int[])getObject(0);
    int currentRow = params[2];
    if ((params[1] == -3) || (params[1] == -15)) {
      params[7] = Math.min(countFocusable() - 1, currentRow + 1);
    } else {
      currentRow = params[2] + 1 >= rowData.length ? 0 : params[2] + 1;
      params[2] = currentRow;
      params[7] = countCellsBefore(params[2]);
    }
  }

  /**
   * The mirror of nextRow: one line up, stopping at 0, or the previous page with wrap.
   */
  public void previousRow() {
    char[][][] rowData = getLevelData();
    int[] params = (int[])getObject(0);
    int currentRow = params[2];
    if ((params[1] == -3) || (params[1] == -15)) {
      params[7] = Math.max(0, currentRow - 1);
    } else {
      currentRow = params[2] - 1 < 0 ? rowData.length - 1 : params[2] - 1;
      params[2] = currentRow;
      params[7] = countCellsBefore(params[2]);
    }
  }

    /**
     * Lists other than type -3 also move the focus to the page's first line.
     */
    public void setPageIndex(int index) {
        int[] data = (int[]) getObject(0);
        data[2] = index;
        if (data[1] != -3) {
            data[7] = countCellsBefore(data[2]);
        }
    }

    /**
     * Starts a looping character sequence when a popup with one of the listed texts opens;
     * stopCharacter later returns it to a held frame.
     */
    public void animateCharacter(int kind, int textId) {
        GameScreen sprite = characterSprite;
        if (sprite != null) {
            // Popup kind 6 reacts to texts 304 to 307 and 310, and kind 1 to texts 231 to 235;
            // other kinds are ignored.
            if (kind != 6) {
                if (kind == 1) {
                    // Text 231 falls through without returning; this makes no difference since
                    // nothing follows.
                    if (textId == 231) {
                        sprite.moveTo(4, 1, 0, true);
                    } else if (textId == 235 || textId == 233 || textId == 232) {
                        sprite.moveTo(5, 1, 0, true);
                        return;
                    }
                }
            } else if (textId == 304 || textId == 305 || textId == 306 || textId == 310) {
                sprite.moveTo(2, 1, 0, true);
                return;
            } else if (textId == 307) {
                sprite.moveTo(3, 1, 0, true);
                return;
            }
        }
    }

    /**
     * Closing a kind-6 popup holds sequence 2 and closing a kind-1 popup holds sequence 4.
     */
    public void stopCharacter(int kind) {
        GameScreen sprite = characterSprite;
        if (sprite != null) {
            if (kind != 6) {
                if (kind == 1) {
                    // Closing the popup starts the same animation as opening it, with mode -1
                    // instead of 1, which holds its first frame instead of looping.
                    sprite.moveTo(4, -1, 0, true);
                    return;
                }
            } else {
                sprite.moveTo(2, -1, 0, true);
            }
        }
    }

    public void placeMarkers() {
        // Markers are cleared first so pickMarkerCells starts from all -1 entries; clearMarkers
        // also zeroes markerCount, which is refilled just after.
        clearMarkers();
        markerCount = Game.instance.getMarkerCount(Game.instance.currentLevel);
        // At most five cells are picked, matching the five entries of markerCells.
        if (5 < markerCount) {
            markerCount = 5;
        }
        pickMarkerCells();
    }

    /**
     * Always true outside dual levels; on dual levels only when player 0 is strictly ahead, so a
     * tie does not count.
     */
    public boolean playerLeads() {
        if (Game.instance.isDual(Game.instance.currentLevel) && scores[0] <= scores[1]) {
            return false;
        }
        return true;
    }

    /**
     * True during spins 17 to 20 (baseIndex 16 to 19) on levels without feature 0.
     */
    public boolean canAdvance() {
        if (hasSpinsLeft() && !Game.instance.hasFeature(Game.instance.currentLevel, 0) && baseIndex >= 16) {
            return true;
        }
        return false;
    }

    // Bit mask of the special levels (0, 15 and 19)
    public boolean isSpecialSpin() {
        if ((557057 & (1 << baseIndex)) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Bit n of the level's shape mask marks cell n; a zero mask puts no cell in the shape.
     */
    public static boolean inShape(int id, int bit) {
        int flags = Game.instance.getShapeMask(id);
        if (flags != 0 && (flags & (1 << bit)) != 0) {
            return true;
        }
        return false;
    }

    public boolean hasEffects() {
        if (!effects.isEmpty()) {
            return true;
        }
        return false;
    }

    public boolean hasSelection() {
        if (popupKind == 0) {
            return false;
        }
        return true;
    }

    public boolean hasSpinsLeft() {
        if (baseIndex >= 20) {
            return false;
        }
        return true;
    }

    /**
     * Numbers 0 to 99 are uncovered; -1, other negatives and special codes of 100 and up count as
     * free, so patterns and shapes can complete over specials.
     */
    public boolean isCellFree(int index) {
        int value = cellNumbers[index];
        if (value >= 0 && 100 > value) {
            return false;
        }
        return true;
    }

    public boolean isFlagSet(int bit) {
        if (((flagBits >> bit) & 1) != 1) {
            return false;
        }
        return true;
    }

    /**
     * Player 2 and shared 1 give 3; both zero gives 1 instead of 0.
     */
    public int multiplierOf(int index) {
        int value = playerMultiplier[index] + sharedMultiplier;
        if (value != 0) {
            return value;
        }
        return 1;
    }

    /**
     * Restarts a path at its first step with zero total time; the step count is kept unless
     * resetCount is set.
     */
    public void rewind(boolean resetCount) {
        childIndex = 0;
        fadeStep = 0;
        bufferSize = 0;
        if (resetCount) {
            columnCount = 0;
        }
    }

    /**
     * Copies the size values of the current frame's record into boardLeft and columnCount; without
     * sprite data they stay as they were.
     */
    public void updateFrame() {
        short[] frameTable = frameData;
        if (parent != null) {
            int base = parent.getHeader()[2] + (boardWidth * 7);
            boardLeft = frameTable[base + 2];
            columnCount = frameTable[base + 3];
        }
    }

    public void setTurnActive(boolean active) {
        // Only a change to active runs the spin counter's action, so repeated calls do nothing.
        if (turnActive != active) {
            turnActive = active;
            if (turnActive) {
                spinCounter.moveTo(1, 1, 0, true);
            }
        }
    }

    /**
     * Turning movement on clears its timers, so the first jump comes a full 333 ms later.
     */
    public void setMarkersMoving(boolean dismissed) {
        if (markersMoving != dismissed) {
            if (dismissed) {
                markerMoveStart = 0;
                markerMoveTime = 0;
            }
            markersMoving = dismissed;
        }
    }

    /**
     * Mode 0 also resets comboLevel; mode 2 asks update to restart the combo time.
     */
    public void setComboMode(int mode) {
        comboMode = mode;
        switch (comboMode) {
            case 0:
                comboLevel = 0;
                return;
            case 2:
                comboTime = -1;
                break;
        }
    }

    /**
     * Modes 0 to 2 step forward, 3 and 4 backward, any other value stands still.
     */
    public void setDirection(int dir) {
        direction = dir;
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

    private void clearMarkers() {
        for (int i = 0; i < markerCells.length; i++) {
            markerCells[i] = -1;
        }
        markerCount = 0;
    }

    /**
     * Makes every pattern payable again.
     */
    public void clearFlags() {
        for (int i = 0; i < patternPaid.length; i++) {
            patternPaid[i] = false;
        }
    }

    public void resetCells() {
        for (int i = 0; i < cellMatches.length; i++) {
            cellMatches[i] = -1;
        }
    }

    public void resetSlots() {
        for (int i = 0; i < 5; i++) {
            // Only the first five entries are reset; slotValues and slotUsed must hold at least
            // five.
            setSlotValue(i, -1);
            slotUsed[i] = false;
        }
    }

    public void markAllSlotsUsed() {
        for (int i = 0; i < 5; i++) {
            slotUsed[i] = true;
        }
    }

    /**
     * Arguments go column first into cellMatch(row, column), but every cell is visited, so the
     * answer is the same.
     */
    public boolean hasAnyCell() {
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                if (cellMatch(col, row) != -1) {
                    return true;
                }
            }
        }
        return false;
    }

    public int findFirstCell() {
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                if (cellMatch(col, row) != -1) {
                    // Returns column * 5 + row, so findFirstCell(col, row) for cellMatch(1, 2) gives
                    // 7; rows are scanned outer, so the first hit is the lowest row, not the
                    // lowest index.
                    return (col * 5) + row;
                }
            }
        }
        return -1;
    }

    /**
     * Which marker sits on cell, or -1.
     */
    public int indexOfMarker(int cell) {
        for (int i = 0; i < markerCells.length; i++) {
            if (markerCells[i] == cell) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sums the line counts of the pages before index, giving the first line number of that page.
     */
    private int countCellsBefore(int index) {
        int count = 0;
        char[][][] levels = getLevelData();
        for (int i = 0; i < index; i++) {
            count += levels[i].length;
        }
        return count;
    }

    /**
     * On a list object, makes n empty pages in slot 1, n zero values in slot 2 and n entries of -1
     * in slot 3 for setWidthAt.
     */
    public void initSlots(int n) {
        int i = 0;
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
        char count = text.charAt(index);
        int[] values = new int[count];
        int i = 0;
        index++;
        while (i < count) {
            int value = text.charAt(index);
            index++;
            if (value > 32767) {
                // Char 32768 gives -1 and 32770 gives -3.
                value = 32767 - value;
            }
            values[i] = value;
            i++;
        }
        return values;
    }

    /**
     * Flag layer: flags 0 to 4 sit just right of the card at each row's centre, 5 to 9 above each
     * column, 10 above the top-left corner and 11 above the top-right one, where the line patterns
     * end.
     */
    public GameScreen(boolean flag1, boolean flag2, boolean flag3) {
        this(false, false, false, false, false,
                false, false, false, false, false,
                false, false, false);
        cellXs = new int[12];
        cellYs = new int[12];
        flagBlinkTime = new int[12];
        flagBlinkInterval = new int[12];
        int i = 0;
        int slot = 0;
        flagLit = new boolean[12];
        Image image = Game.instance.getImage(7);
        int quarterWidth = image.getWidth() >> 2;
        int quarterHeight = image.getHeight() >> 2;
        while (i <= 4) {
            cellXs[i] = cellLeft(5) + quarterWidth;
            cellYs[i] = cellCenterY(slot);
            i++;
            slot++;
        }
        int index = 5;
        int k = 0;
        while (index <= 9) {
            cellXs[index] = cellCenterX(k);
            cellYs[index] = boardY - quarterHeight;
            index++;
            k++;
        }
        cellXs[10] = boardX;
        cellYs[10] = boardY - quarterHeight;
        cellXs[11] = cellLeft(5) + quarterWidth;
        cellYs[11] = boardY - quarterHeight;
    }

    public void setTitle(char[] title) {
        if (title != null) {
            Image image = Game.instance.getImage(29);
            GameScreen screen = Game.instance.font;
            int offset;
            if (image != null) {
                offset = image.getWidth() << 1;
            } else {
                offset = 1;
            }
            // A null title clears textBoxTitle instead of wrapping text.
            textBoxTitle = Game.wrapText(screen, title, textBoxSize - offset, null);
            return;
        }
        textBoxTitle = null;
    }

    /**
     * Wraps text for the text box, keeping a margin of twice image 29's width (1 px without it),
     * and scrolls back to the top.
     */
    public void setHintText(char[] text) {
        Image image = Game.instance.getImage(29);
        GameScreen screen = Game.instance.font;
        int offset;
        if (image != null) {
            offset = image.getWidth() << 1;
        } else {
            offset = 1;
        }
        textBoxLines = Game.wrapText(screen, text, textBoxSize - offset, null);
        textBoxScroll = 0;
    }

    /**
     * Writes the path's position at time and keeps local time in anchor; moves on when the current
     * step has run out, but at most one step per call, and holds the last step's end. An empty
     * path writes nothing.
     */
    public void positionAt(int time, int[] position) {
        if (columnCount != 0) {
            int local = time - fadeStep;
            if (local >= stepDuration() && childIndex < columnCount - 1) {
                local -= stepDuration();
                fadeStep += stepDuration();
                childIndex++;
            }
            currentStep().interpolatePoint(local, position);
            anchor = local;
        }
    }

    public void addPathStep(int fromX, int fromY, int toX, int toY, int duration) {
        // Step objects are made once and reused on later fills; rewind only rewinds
        // columnCount, leaving the old steps in place.
        if (children[columnCount] == null) {
            children[columnCount] = new GameScreen(false, false, false, false, false,
                    false, false, false, false, false,
                    false, false, false, false, false,
                    false, false, false, false, false,
                    false, false, false, false);
        }
        children[columnCount].getInfo()[0] = fromX;
        children[columnCount].getInfo()[1] = fromY;
        children[columnCount].getLengths()[0] = toX;
        children[columnCount].getLengths()[1] = toY;
        children[columnCount].getValues()[0] = duration;
        // bufferSize sums all durations.
        bufferSize += duration;
        columnCount++;
    }

    /**
     * Counts bufferSize down one per call and queues a kind-18 event with value 0 when it reaches
     * zero; code 104 raises the kind-18 event with value 1.
     */
    public void processPending() {
        if (0 < bufferSize) {
            bufferSize--;
            if (0 == bufferSize) {
                ScriptEvent event = ScriptEvent.forType(18);
                event.setValue(0);
                event.setDestination(-1);
                event.setColumn(-1);
                event.setPlayer(Game.instance.player);
                addEvent(event);
            }
        }
    }

    public void ensureSpinCounter() {
        if (spinCounter == null) {
            // Made once only; the constructor that reads spinCounterHeight and spinCounterWidth
            // relies on this call to create the spin counter.
            spinCounter = new GameScreen(Game.spriteData, 0, true);
            spinCounter.setDirection(-1);
            spinCounter.updateFrame();
        }
    }

    /**
     * Character layer: makes and places the character sprite.
     */
    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15) {
        this(false);
        characterSprite = new GameScreen(Game.spriteData, 4, true);
        placeCharacter();
    }

    /**
     * Queue layer for moving texts and grid effects.
     */
    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
        this(false, false);
        animations = new Vector();
        effects = new Vector();
    }

    /**
     * Event queue layer.
     */
    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7) {
        this(false, false, false, false, false,
                false, false, false, false, false,
                false, false, false, false);
        events = new Vector();
    }

    /**
     * Marker layer: five empty markers and offsets of half the marker image.
     */
    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6) {
        this(false, false, false, false, false,
                false, false, false, false, false);
        markerCells = new byte[5];
        markerSparkColor = 32768;
        clearMarkers();
        Image image = Game.instance.getImage(96);
        markerOffsetX = toInt(mulFixed(image.getWidth() << 12, 2048));
        fadeStep = toInt(mulFixed(image.getHeight() << 12, 2048));
    }

    /**
     * Text and spin-counter layer: loads six text tables, makes the spin counter and reads its
     * frame size.
     */
    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9) {
        this(false, false, false, false, false,
                false, false, false);
        panelTexts = Game.instance.getTextLines(1);
        helpLines = Game.instance.getTextLines(3);
        versusTexts = Game.instance.getTextLines(6);
        pointerTexts = Game.instance.getTextLines(5);
        messageTexts = Game.instance.getTextLines(4);
        achievementTexts = Game.instance.getTextLines(7);
        spinCounterFont = hudFont;
        ensureSpinCounter();
        spinCounterHeight = spinCounter.columnCount;
        spinCounterWidth = spinCounter.boardLeft;
        // Screen size is turned into the same 12-bit fixed point before scaling, so spinCounterX and
        // spinCounterY stay in fixed point, not pixels.
        spinCounterX = mulFixed(2908, Game.instance.getScreenWidth() << 12);
        spinCounterY = mulFixed(204, Game.instance.getScreenHeight() << 12);
    }

    /**
     * Effect record of 11 slots, laid out as update reads it; addEffect fills slot 0 with the
     * cells.
     */
    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21) {
        this(11);
        setSlot(0, null);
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

    /**
     * Moving-text record: slot 0 path step, 1 text, 2 position, 3 elapsed ms, 4 last clock
     * reading, 5 current offset.
     */
    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22) {
        this(6);
        setSlot(0, new GameScreen(false, false, false, false, false,
                false, false, false, false, false,
                false, false, false, false, false,
                false, false, false, false, false,
                false, false, false, false));
        setSlot(1, null);
        setSlot(2, new int[1]);
        setSlot(3, new long[1]);
        setSlot(5, new int[2]);
        setSlot(4, new long[1]);
    }

    /**
     * Path step: slot 0 start point, 1 end point, 2 duration.
     */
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
        setSlot(0, values);
        setSlot(1, names);
        setSlot(2, counts);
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

    public void markSlotUsed(int index) {
        slotUsed[index] = true;
    }

    public void setSlotValue(int index, int value) {
        slotValues[index] = value;
    }

    public final void setSlot(int index, Object value) {
        items[index] = value;
    }

    public void setItem(Object value, int index) {
        Game.instance.needsRepaint = true;
        ((int[]) getObject(0))[3] = index;
        setSlot(4, value);
    }

    public void setOther(Object value, int index) {
        Game.instance.needsRepaint = true;
        ((int[]) getObject(0))[4] = index;
        setSlot(5, value);
    }

    public void setWidthAt(int index, int value) {
        ((int[]) getObject(3))[index] = value;
    }

    public void setTotal(int value) {
        ((int[]) getObject(0))[1] = value;
    }

    public void setDelay(int value) {
        ((int[]) getObject(0))[5] = value;
    }

    public void setLimit(int value) {
        ((int[]) getObject(0))[6] = value;
    }

    public void resetCounters() {
        ((int[]) getObject(0))[2] = 0;
        ((int[]) getObject(0))[7] = 0;
    }

    public int getResult() {
        return ((int[]) getObject(0))[7];
    }

    public int getEffectKind() {
        return ((int[]) getObject(7))[0];
    }

    public int getCurrentValue() {
        return ((int[]) getObject(2))[getCount()];
    }

    public int getTotal() {
        return ((int[]) getObject(0))[1];
    }

    public int getCount() {
        return ((int[]) getObject(0))[2];
    }

    public int getValueAt(int index) {
        return ((int[]) getObject(2))[index];
    }

    public void setLevelData(int index, char[][] data, int value) {
        ((char[][][]) getObject(1))[index] = data;
        ((int[]) getObject(2))[index] = value;
    }

    public int[] getValues() {
        return (int[]) getObject(2);
    }

    public int[] getInfo() {
        return (int[]) getObject(0);
    }

    public int[] getHeader() {
        return (int[]) getObject(0);
    }

    public int[] getMeta() {
        return (int[]) getObject(0);
    }

    public int[] getLengths() {
        return (int[]) getObject(1);
    }

    public char[][][] getLevelData() {
        return (char[][][]) getObject(1);
    }

    public char[] getNameChars() {
        return (char[]) getObject(5);
    }

    public char[] getTextChars() {
        return (char[]) getObject(4);
    }

    public char[][] getLabels() {
        return (char[][]) getObject(6);
    }

    public GameScreen() {
        children = new GameScreen[5];
    }

    public GameScreen(int size) {
        // Holds the slot array used by setSlot and getObject; its size sets the number of valid slot
        // indices.
        items = new Object[size];
    }

    public int cellCenterY(int index) {
        return cellTop(index) + (cellImageHeight >> 1);
    }

    public int cellCenterX(int index) {
        return cellLeft(index) + (cellImageWidth >> 1);
    }

    public int markerX(int index) {
        // Markers store a 0..24 board position; position % 5 picks the column passed to cellLeft,
        // and markerY uses position / 5 as the row, e.g. position 13 gives column 3, row 2.
        return cellLeft(markerCells[index] % 5) + markerOffsetX;
    }

    public int markerY(int index) {
        return cellTop(markerCells[index] / 5) + fadeStep;
    }

    public int cellTop(int row) {
        // Rows step by cellImageHeight - boardTop from a start of boardY, the same spacing rule as
        // cellLeft.
        return boardY + ((cellImageHeight - boardTop) * row);
    }

    public int cellLeft(int column) {
        // Columns step by cellImageWidth - boardTop, so boardTop acts as an overlap or gap between
        // cells; column 0 starts at boardX.
        return boardX + ((cellImageWidth - boardTop) * column);
    }

    public void loadPatternFlags() {
        flagBits = Game.instance.getPatternFlags(Game.instance.currentLevel);
    }

    public void addScore(int player, int delta) {
        scores[player] += delta;
        if (!Game.instance.isDual(Game.instance.currentLevel) && !scoreChanged) {
            scoreChanged = true;
            scoreBlinkTime = 0;
        }
    }

    public int[] shapeCells() {
        Vector vector = new Vector();
        for (int i = 0; i < 25; i++) {
            if (inShape(Game.instance.currentLevel, i)) {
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

    public boolean shapeDone() {
        for (int i = 0; i < 25; i++) {
            if (inShape(Game.instance.currentLevel, i) && !isCellFree(i)) {
                return false;
            }
        }
        return true;
    }

    public boolean cardDone() {
        for (int i = 0; i < 25; i++) {
            if (!isCellFree(i)) {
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
    public int stepCombo() {
        if (comboEnabled) {
            switch (comboMode) {
                case 0:
                    setComboMode(2);
                    break;
                case 1:
                    {
                        int value = comboValues[comboLevel];
                        setComboMode(2);
                        return value;
                    }
                case 2:
                    {
                        if (comboLevel + 1 < 9) {
                            comboLevel++;
                        }
                        int value = comboValues[comboLevel];
                        comboTime = -1;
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
        byte[] flags = Game.instance.actionPairs;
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
        // Burst directions x, 4096*cos(2*pi*i/48) rounded
        burstDirX = new int[] {
                4096, 4061, 3956, 3784, 3547, 3250, 2896, 2493, 2048, 1567, 1060, 535,
                0, -535, -1060, -1567, -2048, -2493, -2896, -3250, -3547, -3784, -3956, -4061,
                -4096, -4061, -3956, -3784, -3547, -3250, -2896, -2493, -2048, -1567, -1060, -535,
                0, 535, 1060, 1567, 2048, 2493, 2896, 3250, 3547, 3784, 3956, 4061 };
        // Burst directions y, 4096*sin(2*pi*i/48) rounded (the x table turned by a quarter)
        burstDirY = new int[] {
                0, 535, 1060, 1567, 2048, 2493, 2896, 3250, 3547, 3784, 3956, 4061,
                4096, 4061, 3956, 3784, 3547, 3250, 2896, 2493, 2048, 1567, 1060, 535,
                0, -535, -1060, -1567, -2048, -2493, -2896, -3250, -3547, -3784, -3956, -4061,
                -4096, -4061, -3956, -3784, -3547, -3250, -2896, -2493, -2048, -1567, -1060, -535 };
        targetX = new int[maxParticles];
        targetY = new int[maxParticles];
        particleX = new int[maxParticles];
        particleY = new int[maxParticles];
        particleColor = new int[maxParticles];
        velocityX = new int[maxParticles];
        velocityY = new int[maxParticles];
        burstRadiusX = cellImageWidth << 12;
        burstRadiusY = cellImageHeight << 12;
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9) {
        this(false, false, false, false, false);
        popupFont = accentFont;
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

    public void startSlotReveal() {
        revealStep = 0;
        revealingSlots = true;
        direction = -1;
    }

    public void startNumberReveal() {
        revealingNumbers = true;
        revealStep = 0;
    }

    public void hideEndPanel() {
        endPanelShown = false;
    }

    public void resetSpins() {
        baseIndex = 0;
    }

    public void markBoardDirty() {
        boardDirty = true;
    }

    public void confirmEndPanel() {
        endPanelChosen = true;
    }

    public void resetSpinCounter() {
        spinCounter.moveTo(0, 0, 0, true);
    }

    public int measureText(char[] text, int offset, int length) {
        return drawText(null, text, offset, length, 0, 0, 0);
    }

    public int getTokens(int player) {
        return tokens[player];
    }

    public int flagX(int flag) {
        return cellXs[flag];
    }

    public int flagY(int flag) {
        return cellYs[flag];
    }

    public int getScore(int player) {
        return scores[player];
    }

    public int getSlotValue(int slot) {
        return slotValues[slot];
    }

    public boolean isUnlocked(int slot) {
        return unlocked[slot];
    }

    public boolean isSlotUsed(int slot) {
        return slotUsed[slot];
    }

    public boolean isEnabled(int slot) {
        return checked[slot];
    }

    public final Object getObject(int slot) {
        return items[slot];
    }

    public static void allocFrameData(int size) {
        frameData = new short[size];
    }

    public static void setFrameDataEnd(int frameDataEnd) {
        GameScreen.frameDataEnd = frameDataEnd;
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
        textBoxSize = toInt(mulFixed(2457, Game.instance.getScreenWidth() << 12));
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false);
        boardLeft = mulFixed(1957, Game.instance.getScreenHeight() << 12);
        maxX = mulFixed(2490, Game.instance.getScreenHeight() << 12);
        showBackdrop = true;
    }

    public GameScreen(Game game) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false);
        confirmed = true;
        board = this;
        this.input = game;
        state = -1;
        panelInput = this.input;
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
        this(false, false, false, false, false, false, false, false, false);
        slotValues = new int[5];
        slotUsed = new boolean[5];
        anchor = -1;
        slotValueFont = slotFont;
        dimmedSlotValueFont = dimmedSlotFont;
        resetSlots();
    }

    public GameScreen(boolean flag0) {
        this(false, false, false, false);
        patternPaid = new boolean[patternCells.length];
        clearFlags();
    }

    /** Removes a marker by moving the last one into its place. */
    public void removeMarker(int marker) {
        markerCells[marker] = markerCells[markerCount - 1];
        markerCells[markerCount - 1] = -1;
        markerCount--;
    }

    public void clearFlagBit(int bit) {
        flagBits &= ~(1 << bit);
    }

    public void setCursor(int cursorRow2, int cellWidth) {
        this.cursorRow2 = cursorRow2;
        this.cellWidth = cellWidth;
        updateFrame();
    }

    public static void configure(MIDlet midlet, String appProperty) {
        GameScreen.midlet = midlet;
        GameScreen.appProperty = appProperty;
    }

    public void queueMessage(int kind, int textId, int argument) {
        queueMessage(kind, textId, argument, null);
    }

    /** Converts 20.12 fixed point to int, rounding to nearest. */
    public static int toInt(int fixed) {
        return fixed + 2048 >> 12;
    }

    public static int toFixed(int value) {
        return value << 12;
    }

    public int lineHeight() {
        return ((int[]) ((Object[]) items[0])[0])[1];
    }

    public int stepDuration() {
        return currentStep().getValues()[0];
    }

    public int countFocusable() {
        return countCellsBefore(getLevelData().length);
    }

    public GameScreen currentStep() {
        return children[childIndex];
    }

    public void nextSpin() {
        baseIndex++;
    }

    public int cellMatch(int row, int column) {
        return cellMatches[row * 5 + column];
    }

    public int scaledScore(int player, int grade) {
        return (5 - grade) * 1 * scores[player] / 10;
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
        initPlayers();
        scoreFont = hudFont;
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11) {
        this(false, false, false, false, false, false);
        comboFont = popupFont;
    }

    public static DataInputStream openResource(String path) {
        InputStream resourceAsStream = GameScreen.class.getResourceAsStream(path);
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

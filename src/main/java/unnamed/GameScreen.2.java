package unnamed;
import java.util.Vector;

   public class GameScreen
{
  private static final int[] digitWidths;
  public static final String[] labels;
  public static final int[] sizes;
  public Vector events;
  private boolean active;
  private long timestamp;
  public int[] scores;
  public int pendingCount;
  public int[] actions;
  public boolean alternate;
  public int cursorRow2;
  public int stage;
  public int mode;
  public char[][] textTable;
  public int cursorRow;
  
  // Picks a 2-bit entry for the given code out of the packed table.
  private int tableBits(int key, int shift, int code)
  {
    // Both the packed constant and the mask are 6 bits wide, so shift picks a 6-bit index into
    // digitWidths; only shift 0 to 4 reach nonzero fields of the constant. The 2-bit field is
    // chosen by code minus 100, so codes 100 to 115 cover a 32-bit entry; for code 102 the entry
    // is shifted right by 4. The key argument is never read.
    return digitWidths[51400963 >> shift * 6 & 0x3F] >> (code - 100) * 2 & 0x3;
  }
  
  /**
   * Returns true only when an action code was stored for the slot and handleTrigger was run for
   * it; false leaves actions unchanged.
   */
  public boolean assignAction(int slot, Event event)
  {
    byte[] pairs = null;
    if (Game.state.getSelected(Game.state.currentId) == slot)
    {
      // Adds a bonus that shrinks as stage rises: stage 15 adds 500, stage 20 adds nothing, and a
      // stage above 20 makes it negative.
      event.setData(event.nextInt() + (20 - stage) * 100, event.getData());
      actions[slot] = 110;
      handleTrigger(slot, 110);
      return true;
    }
    pairs = Game.state.actionPairs;
    if (pairs == null)
      return false;
    // actionPairs holds flat (slot, code) pairs, so i steps by two, and only the first pair that
    // matches the slot is used.
    for (int i = 0; i < pairs.length; i += 2)
    {
      if (slot == pairs[i])
      {
        int k = pairs[i + 1];
        // Code 112 needs the current id to be enabled; code 104 needs flag 1024 and no pending
        // count. A matching pair that is refused ends the search instead of trying later pairs.
        if (k == 112 && !Game.state.isEnabled(Game.state.currentId) || k == 104 && (!Game.state.hasFlag(1024) || 0 < pendingCount))
          return false;
        if (k == 109)
        {
          // At stage 19 code 109 is swapped for 100; at other stages it is refused once getSpeed
          // reaches 4.
          if (stage == 19)
            k = 100;
          else if (getSpeed(Game.state.level) >= 4)
            return false;
        }
        actions[slot] = k;
        handleTrigger(slot, k);
        return true;
      }
    }
    return false;
  }
  
  /**
   * Keeps events sorted by getOrder. The insert goes before the first strictly greater order, so
   * equal orders keep arrival order.
   */
  public void addEvent(Event event)
  {
    boolean inserted = false;
    for (int i = 0; i < events.size(); i++)
    {
      Event existing = (Event)events.elementAt(i);
      if (event.getOrder() < existing.getOrder())
      {
        events.insertElementAt(event, i);
        inserted = true;
        break;
      }
    }
    if (!inserted)
      events.addElement(event);
    // Outside the enabled state, most kinds show a long form only the first time, guarded by a
    // one-shot flag bit, and a short form after that.
    if (!Game.state.isEnabled(Game.state.currentId))
    {
      switch (event.getKind())
      {
      case 7: 
        if (!Game.state.hasFlag(1))
        {
          Game.state.setFlag(1);
          paintAt(2, 288, 0);
        }
        else
        {
          paintAt(1, 212, 0);
        }
        // Flat (id, text) pairs: each id owned by the current id adds its text to one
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
          if (Game.state.has(Game.state.currentId, entries[l]))
          {
            if (listed)
              stringbuffer.append(", ");
            stringbuffer.append(Game.state.getText(entries[(l + 1)], textTable, 4));
            listed = true;
          }
        queueMessage(7, 241, 0, stringbuffer.toString().toCharArray());
        break;
      case 8: 
        if (!Game.state.hasFlag(4))
        {
          int slot;
          // Finds the first of five slots with cost 101; when there is none, flag 4 stays clear so
          // a later event can try again.
          for (slot = 0; slot < 5 && getCost(slot) != 101; slot++) {}
          if (slot < 5)
          {
            Game.state.setFlag(4);
            paintAt(4, 290, slot);
          }
        }
        if (!Game.state.hasFlag(2))
        {
          cursorRow = 0;
          cursorRow2 = 2;
          paintAt(3, 289, 10);
        }
        break;
      case 2: 
        if ((stage == 19) && (!alternate))
          paintAt(1, 216, 0);
        break;
      case 9: 
        if (!Game.state.hasFlag(16))
        {
          Game.state.setFlag(16);
          paintAt(4, 292, event.getTargetId());
        }
        else if (Math.abs(Game.state.random.nextInt()) % 100 < 20)
        {
          paintAt(1, 223, 0);
        }
        break;
      case 27: 
        paintAt(1, 236, 0);
        break;
      case 28: 
        paintAt(1, 237, 0);
        break;
      case 15: 
        if (!Game.state.hasFlag(8))
        {
          Game.state.setFlag(8);
          paintAt(3, 291, event.getType());
        }
        else
        {
          paintAt(1, 222, 0);
        }
        break;
      case 21: 
        paintAt(1, 220, 0);
        break;
      case 22: 
        paintAt(1, 224, 0);
        break;
      case 16: 
        if (event.getTargetId() == -1)
        {
          if (!Game.state.hasFlag(64))
          {
            Game.state.setFlag(64);
            paintAt(3, 293, event.getType());
          }
          else if (Math.abs(Game.state.random.nextInt()) % 100 < 20)
          {
            paintAt(1, 225, 0);
          }
        }
        else if (!Game.state.hasFlag(32))
        {
          Game.state.setFlag(32);
          paintAt(4, 294, event.getTargetId());
        }
        else if (Math.abs(Game.state.random.nextInt()) % 100 < 20)
        {
          paintAt(1, 225, 0);
        }
        break;
      case 10: 
        switch (event.getMode())
        {
        case 3: 
          paintAt(1, 226, event.getAmount() * 3);
          break;
        case 4: 
          paintAt(1, 227, event.getAmount() * 4);
        }
        break;
      case 23: 
        paintAt(1, 231, event.getTime());
        break;
      case 1: 
        if (!alternate)
        {
          paintAt(1, 217, 0);
          paintAt(1, 218, 0);
        }
        else
        {
          paintAt(1, 238, 0);
        }
        break;
      case 24: 
        paintAt(1, 232, event.getExtra());
        break;
      case 4: 
        if (!Game.state.hasFlag(2))
        {
          Game.state.setFlag(2);
          paintAt(1, 213, 0);
        }
        break;
      case 17: 
        if (event.getTargetId() != -1)
        {
          if (!Game.state.hasFlag(256))
          {
            Game.state.setFlag(256);
            paintAt(4, 295, event.getTargetId());
          }
        }
        else if (!Game.state.hasFlag(512))
        {
          Game.state.setFlag(512);
          paintAt(3, 296, event.getType());
        }
        else
        {
          paintAt(1, 230, 0);
        }
        break;
      case 25: 
        paintAt(1, 233, 0);
        break;
      case 26: 
        if ((event.getTargetId() == -1) && (event.getType() == -1))
        {
          paintAt(1, 234, 0);
        }
        else if (event.getDuration() == 0)
        {
          paintAt(1, 234, 0);
        }
        else
        {
          paintAt(1, 235, 0);
        }
        break;
      case 5: 
        if (!Game.state.hasFlag(128))
        {
          Game.state.setFlag(128);
          paintAt(1, 221, 0);
        }
        break;
      case 37: 
        paintAt(1, 214, 0);
        break;
      case 18: 
        if (event.getStatus() == 1)
        {
          // When type is not -1 the flag is set yet nothing is painted, and later events with
          // status 1 take the short form.
          if (!Game.state.hasFlag(1024))
          {
            Game.state.setFlag(1024);
            if (event.getType() == -1)
              paintAt(4, 297, event.getTargetId());
          }
          else
          {
            paintAt(1, 228, event.getTargetId());
          }
        }
        else
        {
          paintAt(1, 229, event.getTargetId());
        }
        break;
      case 20: 
        switch (event.getName())
        {
        case 1: 
          paintAt(1, 219, 0);
          break;
        }
        break;
      }
    }
    else
    {
      switch (event.getKind())
      {
      case 1: 
        if (scores[1] != scores[0])
        {
          int i;
          if (scores[1] > scores[0])
            i = 310;
          else
            i = 311;
          paintAt(6, i, 0);
        }
        else
        {
          paintAt(5, 192, 0);
        }
        break;
      case 2: 
        if (Game.state.level == 1)
          paintAt(6, 299, 0);
        break;
      case 37: 
        int j;
        if (event.getCount() != 0)
          j = 308;
        else
          j = 309;
        paintAt(6, j, 0);
        break;
      case 7: 
        paintAt(6, 298, 0);
      }
    }
    // A kind-16 event with no target always queues a kind-42 follow-up, whichever state was shown.
    // The recursive call ends because the new event has kind 42.
    if ((event.getKind() == 16) && (event.getTargetId() == -1))
    {
      Event created = Event.forType(42);
      created.setLimit(event.getType());
      created.setTargetId(-1);
      created.setLevel(Game.state.level);
      addEvent(created);
    }
  }
}

package unnamed;

public class GameScreen {
    // Cell indices that make up each pattern
    public static final int[][] emptyIntMatrix;
    public static final String[] labels;
    public static final int[] columnMax;
    private byte[] cellSlots;
    private int calledCount;
    public static GameScreen aboutScreen;
    public static GameScreen helpMenu;
    public static GameScreen calledStyle;
    private boolean animating;
    private int alignment;
    private long timestamp;
    public int cellSize;
    public int completed;
    public int[] counts;
    public boolean[] checked;
    public boolean[] enabledSlots;
    public int comboCount;
    public int focusIndex;
    public int bufferSize;
    public boolean busy;
    public int rollCount;
    public boolean active6;
    public int columnCount;
    public int[] cellNumbers;
    public int flagBits;
    public boolean animated;
    public GameScreen peer;
    public int baseIndex;
    public int cursorIndex;
    public int lastCalledIndex;
    public int stepCount;
    public int[] extras;
    public boolean active5;
    public int state;
    public int menuState;

    public void dispatchAction(String key) {
        boolean flag = false;
        // Keys are acted on only while state is 0. Several keys end by setting state to -1, which
        // stops any further keys.
        if (state == 0) {
            if (key.equals("#1318")) {
                focusIndex = 6;
                flag = true;
            } else if (key.equals("#6660")) {
                checked[0] = true;
                Event event = Event.forType(26);
                event.advanceStep(1);
                event.initSlots(-1);
                event.setLimit(-1);
                addEvent(event);
            } else if (key.equals("#1309")) {
                focusIndex = 2;
                flag = true;
            } else if (key.equals("#1138")) {
                focusIndex = 0;
                flag = true;
            }
            else if (key.equals("#0666")) {
                focusIndex = 3;
                flag = true;
            } else if (key.equals("#4260")) {
                // extras[0] stops at 4.
                if (extras[0] < 4)
                    extras[0]++;
            } else if (key.equals("#1999")) {
                bufferSize = 5;
            } else if (key.equals("#1319")) {
                focusIndex = 7;
                flag = true;
            } else if (key.equals("#1317")) {
                focusIndex = 5;
                flag = true;
            } else if (key.equals("#1428")) {
                focusIndex = 4;
                flag = true;
            } else if (key.equals("#0971")) {
                addValue(0, 2000000);
            } else if (key.equals("#0179")) {
                if (Game.session.hasBonus(Game.session.level))
                    addValue(1, 2000000);
            } else if (key.equals("#1976")) {
                addValue(0, 10000);
            } else if (key.equals("#1224")) {
                baseIndex = 18;
                state = -1;
                busy = false;
                addEvent(Event.forType(3));
            } else if (key.equals("#1313")) {
                focusIndex = 1;
                flag = true;
            } else if (key.equals("#376478667")) {
                // cellSize switches between these two values. Any other value becomes 32768.
                if (cellSize == 32768)
                    cellSize = 16711680;
                else
                    cellSize = 32768;
            } else if (key.equals("#2273")) {
                // This clears all 25 cells of the grid.
                for (int i = 0; i < 25; i++) {
                    cellNumbers[i] = -1;
                }

                active5 = true;
                active6 = true;
                animated = true;
                completed = Game.session.rankOf(Game.session.level);
                Event event1 = Event.forType(21);
                // For example, with baseIndex 18 this gives 10000 + 2500*2 = 15000.
                event1.setPosition(10000 + 2500 * (20 - baseIndex), valueOf(0));
                event1.moveSelection(0);
                event1.setLimit(12);
                addEvent(event1);
                state = -1;
                busy = false;
            }
            // Every focus change also raises a type 6 event. Other keys do not.
            if (flag)
                addEvent(Event.forType(6));
        }
    }

    /**
     * Codes 103 and 111 add their own events and return early. Every other code that creates an
     * event reaches the shared step at the end, which attaches slot and player.
     */
    private void handleTrigger(int slot, int code) {
        Event event = null;
        switch (code) {
            default:
                break;

            case 100:
                event = Event.forType(9);
                event.setPosition(1000, valueOf(Game.session.player));
                break;

            case 102:
                event = Event.forType(16);
                columnCount++;
                break;

            case 110:
                event = Event.forType(15);
                break;

            case 112:
                event = Event.forType(36);
                break;

            case 104:
                event = Event.forType(18);
                event.setValue(1);
                break;

            case 105:
            case 106:
            case 107:
                event = Event.forType(17);
                event.moveSelection(Game.session.player);
                event.setPosition(code, 1);
                break;

            case 108:
                // Only the first 108 for a player gives an event. Later ones clear the cell to -1.
                if (!checked[Game.session.player]) {
                    event = Event.forType(26);
                    event.advanceStep(0);
                    cellNumbers[slot] = 111;
                    checked[Game.session.player] = true;
                } else {
                    cellNumbers[slot] = -1;
                }
                break;

            case 109:
                if (baseIndex == 19)
                    cellNumbers[slot] = -1;
                else
                    event = Event.forType(22);
                break;

            case 103:
            case 111:
                if (!isSpecialLevel()) {
                    if (counts[Game.session.player] >= 500) {
                        event = Event.forType(23);
                        // The multiplier is 1..5 and is sent as 10..50.
                        int multiplier = Math.abs(Game.session.random.nextInt()) % 5 + 1;
                        event.setCode(multiplier * 10);
                        event.initSlots(-1);
                        event.setLimit(slot);
                        addEvent(event);
                        boolean flag = false;
                        if (!checked[Game.session.player]) {
                            // Code 111 always takes the type 25 path. Code 103 takes it 6 times in
                            // 10.
                            boolean flag1 = code == 111 ? true : false;
                            if (!flag1)
                                flag1 = Math.abs(Game.session.random.nextInt()) % 10 < 6 ? true : false;
                            if (!flag1) {
                                event = Event.forType(24);
                                // This rounds to the nearest hundred. For example, counts 730 and
                                // multiplier 3 give (73*3 + 50)/100*100 = 200.
                                event.setSoundId((counts[Game.session.player] / 10 * multiplier + 50) / 100 * 100);
                                addEvent(event);
                            } else {
                                flag = true;
                                event = Event.forType(25);
                                event.initSlots(-1);
                                event.setLimit(slot);
                                addEvent(event);
                            }
                        } else {
                            flag = true;
                            event = Event.forType(26);
                            event.advanceStep(1);
                            event.initSlots(-1);
                            event.setLimit(slot);
                            addEvent(event);
                        }
                        // This extra type 27 event is possible only after a type 25 or 26 event,
                        // with a 1 in 5 chance.
                        if (flag && Math.abs(Game.session.random.nextInt()) % 5 == 0) {
                            event = Event.forType(27);
                            event.moveSelection(Game.session.player);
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
            event.setLimit(slot);
            event.initSlots(-1);
            event.moveSelection(Game.session.player);
            addEvent(event);
        }
    }

    /**
     * Each kind of special is resolved in its own pass over the 5 slots, so events are queued
     * grouped by kind, not by slot order.
     */
    public void applyRoundEffects() {
        boolean marked = false;
        // Only the first 108 slot in a pass triggers an event. Later ones are set to height 100.
        for (int slot = 0; slot < 5; slot++)
            if (getCost(slot) == 108)
                if (!marked) {
                    Event event = Event.forType(26);
                    event.advanceStep(0);
                    event.initSlots(slot);
                    event.moveSelection(Game.session.player);
                    addEvent(event);
                    marked = true;
                } else {
                    setHeight(slot, 100);
                }

        boolean rolled = false;
        for (int slot = 0; slot < 5; slot++) {
            if (getCost(slot) != 103)
                continue;
            // A 103 slot is set to height 100 in any of these cases: a special level, counts below
            // 500, slot 3 while baseIndex is 16, more than 4 rolls so far, or an earlier roll in
            // this same pass.
            if (isSpecialLevel() || counts[Game.session.player] < 500 || slot == 3 && 16 <= baseIndex && baseIndex <= 16 || 4 < rollCount || rolled) {
                setHeight(slot, 100);
            } else {
                rollCount++;
                Event event2 = Event.forType(23);
                int multiplier = Math.abs(Game.session.random.nextInt()) % 5 + 1;
                event2.setCode(multiplier * 10);
                event2.initSlots(slot);
                event2.setLimit(-1);
                addEvent(event2);
                rolled = true;
                boolean flag2 = false;
                if (!checked[Game.session.player]) {
                    boolean flag3 = Math.abs(Game.session.random.nextInt()) % 10 < 6 ? true : false;
                    if (!flag3) {
                        event2 = Event.forType(24);
                        event2.setSoundId((counts[Game.session.player] / 10 * multiplier + 50) / 100 * 100);
                        addEvent(event2);
                    } else {
                        flag2 = true;
                        event2 = Event.forType(25);
                        event2.initSlots(slot);
                        event2.setLimit(-1);
                        addEvent(event2);
                    }
                } else {
                    event2 = Event.forType(26);
                    event2.advanceStep(1);
                    event2.initSlots(slot);
                    event2.setLimit(-1);
                    addEvent(event2);
                }
                if (flag2 && Math.abs(Game.session.random.nextInt()) % 5 == 0) {
                    event2 = Event.forType(27);
                    event2.moveSelection(Game.session.player);
                    addEvent(event2);
                }
            }
        }

        for (int slot = 0; slot < 5; slot++) {
            if (getCost(slot) != 102)
                continue;
            Event event3 = Event.forType(16);
            event3.initSlots(slot);
            event3.setLimit(-1);
            addEvent(event3);
        }

        for (int slot = 0; slot < 5; slot++) {
            if (getCost(slot) != 104)
                continue;
            // While bufferSize is positive, a 104 slot does nothing beyond being set to height
            // 100.
            if (0 < bufferSize) {
                setHeight(slot, 100);
            } else {
                Event event4 = Event.forType(18);
                event4.setValue(1);
                event4.initSlots(slot);
                event4.setLimit(-1);
                addEvent(event4);
            }
        }

        int pairCount = 0;
        for (int slot = 0; slot < 5; slot++) {
            int cost = getCost(slot);
            if (cost == 101 || cost == 102)
                pairCount++;
        }

        // Three or more 101/102 slots pay 1000 for each slot beyond two. For example, 4 slots give
        // 2000 apiece. Only the first event carries the count, and the others get -1.
        if (2 < pairCount) {
            boolean flag1 = true;
            for (int slot = 0; slot < 5; slot++) {
                int cost = getCost(slot);
                if (cost == 101 || cost == 102) {
                    Event event7 = Event.forType(10);
                    event7.setPosition(1000 * (pairCount - 2), valueOf(Game.session.player));
                    event7.initSlots(slot);
                    event7.moveSelection(Game.session.player);
                    event7.removeAt(flag1 ? pairCount : -1);
                    addEvent(event7);
                    flag1 = false;
                }
            }

        }
        // The column 3 award needs all five slots to be 101 or 102.
        if (!Game.session.isDone(3) && pairCount == 5 && Game.session.player == 0) {
            Event event5 = Event.forType(20);
            event5.setColumnIndex(3);
            event5.moveSelection(Game.session.player);
            addEvent(event5);
        }
        for (int slot = 0; slot < 5; slot++) {
            int cost = getCost(slot);
            if (cost == 105 || cost == 106 || cost == 107) {
                Event event8 = Event.forType(17);
                event8.setPosition(cost, 1);
                event8.setLimit(-1);
                event8.moveSelection(Game.session.player);
                event8.initSlots(slot);
                addEvent(event8);
            }
        }

        boolean flag = false;
        for (int slot = 0; slot < 5; slot++)
            if (getCost(slot) == 109)
                if (flag || 4 <= getSpeed(Game.session.player) || baseIndex == 19) {
                    setHeight(slot, 100);
                } else {
                    flag = true;
                    Event event1 = Event.forType(22);
                    event1.initSlots(slot);
                    event1.setLimit(-1);
                    event1.moveSelection(Game.session.player);
                    addEvent(event1);
                }

        for (int slot = 0; slot < 5; slot++) {
            if (getCost(slot) != 100)
                continue;
            Event event6 = Event.forType(9);
            event6.setPosition(1000, valueOf(Game.session.player));
            event6.initSlots(slot);
            event6.moveSelection(Game.session.player);
            addEvent(event6);
        }

    }

    /**
     * Cells are numbered row*5+col, so a 5x5 grid gives 0..24. A value of -1 means there is
     * nothing to select.
     */
    public void selectCell(int row, int col) {
        int value = getCell(row, col);
        if (value == -1)
            return;
        int cell = row * 5 + col;
        Event event = Event.forType(4);
        event.moveSelection(Game.session.player);
        event.setLimit(cell);
        event.initSlots(value);
        event.setPosition(200, valueOf(Game.session.player));
        addEvent(event);
        boolean flag = false;
        for (int i = 0; i < cellSlots.length; i++)
            if (cellSlots[i] == cell) {
                flag = true;
                break;
            }

        // A cell listed in cellSlots adds 5000 to the type 4 result and raises a type 28 event.
        if (flag) {
            event.setPosition(event.getResult() + 5000, valueOf(Game.session.player));
            event = Event.forType(28);
            event.setLimit(cell);
            event.moveSelection(Game.session.player);
            addEvent(event);
        }
        // A value of -2 is selected but is not counted toward lastCalledIndex.
        if (value != -2) {
            lastCalledIndex++;
            if (!Game.session.isDone(1) && lastCalledIndex == 5 && Game.session.player == 0) {
                event = Event.forType(20);
                event.setColumnIndex(1);
                addEvent(event);
            }
        }
        Game.session.advanceTurn();

        if (!Game.session.isDone(2)) {
            int score = Game.session.score;
            if (10000 <= score && Game.session.player == 0) {
                event = Event.forType(20);
                event.setColumnIndex(2);
                addEvent(event);
            }
        }
        // The cursor and flags are reset only after the turn advances.
        cursorIndex = -1;
        flagBits = -1;
    }

    public void awardRewards(int caller) {
        int found = 0;
        int maxEvents;
        if (Game.session.hasFlag(Game.session.level, 6))
            maxEvents = 24;
        else
            maxEvents = 12;
        for (int event = 0; event < maxEvents; event++) {
            if (!enabledSlots[event]) {
                int i = 0;
                boolean matched;
                for (int slots[] = emptyIntMatrix[event]; i < slots.length; i++)
                    if (!isCellFree(slots[i]))
                        break;

                // A pattern matches only when the scan above reached its end, meaning every listed
                // cell passed isCellFree.
                matched = i == emptyIntMatrix[event].length;
                if (matched) {
                    // The reward doubles with each pattern found in the same call: 1000, 2000,
                    // 4000 and so on. found is the number of earlier matches.
                    int marked = 1000 << found;
                    Event on = Event.forType(5);
                    on.setLimit(caller);
                    on.setPosition(marked, valueOf(Game.session.player));
                    on.setTotal(event);
                    on.moveSelection(Game.session.player);
                    addEvent(on);
                    // Marking the pattern here means it is never rewarded again by a later call.
                    enabledSlots[event] = true;
                    found++;
                    Game.session.bumpCounter();
                    if (isFlagSet(event)) {
                        completed++;
                        on = Event.forType(35);
                        on.setLimit(caller);
                        on.setDelay(event);
                        on.setPosition(marked, valueOf(Game.session.player));
                        on.setTotal(event);
                        on.moveSelection(Game.session.player);
                        addEvent(on);
                    }
                }
            }
        }

        if (!Game.session.isDone(0))
            if (4 <= found && Game.session.player == 0) {
                Event event1 = Event.forType(20);
                event1.setColumnIndex(0);
                addEvent(event1);
            }
        // comboCount keeps growing across calls, and the column 4 award needs a total of 10.
        comboCount += found;
        if (!Game.session.isDone(4))
            if (10 <= comboCount && Game.session.player == 0) {
                Event event2 = Event.forType(20);
                event2.setColumnIndex(4);
                addEvent(event2);
            }
        if (!Game.session.isDone(8))
            if (1000 <= Game.session.totalScore && Game.session.player == 0) {
                Event event3 = Event.forType(20);
                event3.setColumnIndex(8);
                addEvent(event3);
            }
    }

    /**
     * A held item cancels the matching forced outcome and leaves chance at -1, so the roll falls
     * back to the random draw.
     */
    private int pickRandomEvent(int line) {
        int chance = Game.session.lookupChance(Game.session.level, baseIndex, line);
        switch (chance) {
            case 1:
                if (Game.session.hasItem(2))
                    chance = -1;
                break;

            case 4:
                if (Game.session.hasItem(16))
                    chance = -1;
                break;

            case 5:
                if (Game.session.hasItem(4))
                    chance = -1;
                break;

            case 6:
                if (Game.session.hasItem(32))
                    chance = -1;
                break;

            case 8:
                if (Game.session.hasItem(512))
                    chance = -1;
                break;

            case 7:
                if (Game.session.hasItem(1024))
                    chance = -1;
                break;
        }
        int index = -1;
        // This loop repeats until index is set. Every continue below goes back to the loop test,
        // so a branch that already set index ends the loop and one that did not rolls again.
        while (index == -1) {
            if (chance != -1)
                switch (chance) {
                    case 1:
                        index = cellNumbers[10 + line];
                        break;

                    case 4:
                        index = 100;
                        break;

                    case 5:
                        index = 101;
                        break;

                    case 6:
                        index = 102;
                        break;

                    case 7:
                        index = 104;
                        break;

                    case 8:
                        index = 107;
                        break;
                }
            if (index == -1) {
                int event = Math.abs(Game.session.random.nextInt());
                int tier = Game.session.level;
                int weight = 0;
                for (int i = 100; i < 111; i++)
                    weight += unpack(tier, line, i);

                // Rolls below 15 pick a plain number, the rest pick a weighted special
                event %= 15 + weight;
                int candidate;
                if (15 <= event) {
                    event -= 15;
                    // This walks the specials from 100 in order, subtracting each positive weight,
                    // and stops at the first candidate whose weight covers the rest of the roll.
                    // Zero weights are skipped.
                    for (candidate = 100; candidate < 111; candidate++) {
                        int value = unpack(Game.session.level, line, candidate);
                        if (0 < value) {
                            if (0 >= event || event - (value - 1) <= 0)
                                break;
                            event -= value;
                        }
                    }

                } else {
                    // Plain numbers come in a band of 15 per line. For example, line 2 with roll 4
                    // gives 4 + 31 = 35, and line 0 covers 1..15.
                    candidate = event + (15 * line + 1);
                }
                // With a forced chance of 2 or 3, only 100 or 101 may be taken directly (case 3
                // also accepts 101 by falling through). Any other chance value rolls again.
                if (chance != -1) {
                    switch (chance) {
                        case 0:
                            break;

                        case 3:
                            if (candidate == 100)
                                index = candidate;
                            // falls through

                        case 2:
                            if (candidate == 101)
                                index = candidate;
                            break;

                        default:
                            continue;
                    }
                    // A candidate above 75 is rejected here and rolled again, even when a case
                    // above already set index. Because the loop stops once index is set, that
                    // index is what gets returned.
                    if (candidate > 75)
                        continue;
                } else {
                    // These specials can come out only when the level has the matching flag. The
                    // continue goes back to the loop test and rolls again only if index is still
                    // unset.
                    switch (candidate) {
                        case 103:
                            if (Game.session.hasFlag(Game.session.level, 2))
                                index = candidate;
                            continue;

                        case 104:
                            if (Game.session.hasFlag(Game.session.level, 5))
                                index = candidate;
                            continue;

                        case 105:
                        case 106:
                        case 107:
                            if (Game.session.hasFlag(Game.session.level, 1))
                                index = candidate;
                            continue;

                        case 108:
                            if (Game.session.hasFlag(Game.session.level, 4))
                                index = candidate;
                            continue;

                        case 109:
                            if (Game.session.hasFlag(Game.session.level, 3))
                                index = candidate;
                            continue;

                        default:
                            break;
                    }
                }
                // This is reached for plain numbers and for unrestricted specials, and for forced
                // chances when the candidate is 75 or below.
                index = candidate;
            }
        }

        return index;
    }

}

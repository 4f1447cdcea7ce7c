/*
 * Holds one step of a scripted game sequence and runs it against a GameScreen. forType builds a
 * step with its default param and blocking flag, the caller fills in the shared int fields, and
 * the step is passed to gs.addEvent. Running steps often queue the next one, which gives chains
 * such as 0, 11, 7, 2 (level start, number reveal, turn start) or 4, 21, 1, 34 (last cell,
 * completion bonus, results, end panel). execute dispatches on the type and returns true once the
 * step is finished. It returns false while the step still waits on elapsed time, effects, a popup
 * or a key. Elapsed time grows by the ticks argument only from the second call on, because the
 * first call ends by clearing the first-run flag.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Queued step of a scripted sequence. Slot 0 holds ten ints: 0 type, 1 param, 2 blocking flag, 3
 * elapsed time, 4 first-run flag, 5 player, 6 column (or achievement, pattern, popup kind), 7
 * points and multiplier packed (or code, text id, amount), 8 destination (or text argument, pair
 * count), 9 value or flag. Slot 1 holds int data and slot 2 a char title. Several setters and getters share
 * an index, so their meaning depends on the type.
 */
public final class ScriptEvent extends GameScreen {

    /**
     * Slot 0 starts as a zeroed array of ten ints, so a fresh event has type 0, is non-blocking,
     * counts as first run and has time 0. Column and destination also start at 0, not -1, so a
     * caller that means "none" has to set -1 itself.
     */
    public ScriptEvent() {
        super(3);
        setSlot(0, new int[10]);
    }

    /**
     * Debug form built from type, param, blocking flag and elapsed time, for example
     * "event(t4,p32,bF,tm0)".
     */
    public final String toString() {
        // Time (index 3) is still 0 during and after the first execute call, because execute only
        // starts adding ticks once the first-run flag is set.
        StringBuffer buffer = new StringBuffer("event(");
        buffer.append("t");
        buffer.append(getType());
        buffer.append(",");
        buffer.append("p");
        buffer.append(getParam());
        buffer.append(",");
        buffer.append("b");
        buffer.append(isBlocking() ? "T" : "F");
        buffer.append(",");
        buffer.append("tm");
        buffer.append(getTime());
        buffer.append(")");
        return buffer.toString();
    }

    /**
     * Slot 2 is read only by type 13, as the last argument to layoutText. Type 40 stores the
     * opponent name here for player 0 and null otherwise.
     */
    public final void setTitle(char title[]) {
        setSlot(2, title);
    }

    /**
     * Slot 1 is read only by type 13, as the int array argument to layoutText. Types 3 and 36
     * store four-element arrays here.
     */
    public final void setData(int source[]) {
        setSlot(1, source);
    }

    /**
     * Packs two values into index 7: points in the high bits and multiplier in the low 6 bits. A
     * multiplier above 63 loses its high bits. For points 47500 and multiplier 3 the stored value
     * is 47500*64+3 = 3040003. Points above 2^25-1 overflow the int.
     */
    public final void setPoints(int points, int multiplier) {
        ((int[]) getObject(0))[7] = points << 6 | multiplier & 0x3f;
    }

    /**
     * Writes index 5, which getPlayer reads: the player or side the event acts for.
     */
    public final void setPlayer(int player) {
        ((int[]) getObject(0))[5] = player;
    }

    /**
     * Only forType calls this, and it uses 16, 32, 64 or 96; other types keep 0. Within this class
     * the param is read back only by toString.
     */
    private void setParam(int param) {
        ((int[]) getObject(0))[1] = param;
    }

    /**
     * setValue and setFlag both write index 9, which getValue and getFlag read.
     */
    public final void setValue(int i) {
        ((int[]) getObject(0))[9] = i;
    }

    /**
     * Type 18 does its work only when this index equals 1, and type 26 branches on the same index
     * through getValue.
     */
    public final void setFlag(int steps) {
        ((int[]) getObject(0))[9] = steps;
    }

    /**
     * Used for type 40 events, which types 36, 38 and 39 build with a coin flip of 0 or 1. Type 40
     * reads index 7 directly: 0 takes the losing branch (half the score removed, cell value 115)
     * and anything else the winning branch (score doubled, cell value 114).
     */
    private void setOutcome(int i) {
        ((int[]) getObject(0))[7] = i;
    }

    /**
     * setCode, setTextId, setAmount and setPoints all overwrite index 7. Only one of them is
     * meaningful per event.
     */
    public final void setCode(int code) {
        ((int[]) getObject(0))[7] = code;
    }

    /**
     * Type 13 reads this back through getTextId as the second argument to layoutText and
     * animateCharacter.
     */
    public final void setTextId(int i) {
        ((int[]) getObject(0))[7] = i;
    }

    /**
     * Type 24 subtracts this amount from the player's score, so a positive amount is a penalty.
     */
    public final void setAmount(int id) {
        ((int[]) getObject(0))[7] = id;
    }

    /**
     * setDestination, setArgument and setPairCount all write index 8, which getDestination and
     * getFirstValue read.
     */
    public final void setDestination(int limit) {
        ((int[]) getObject(0))[8] = limit;
    }

    /**
     * Type 13 passes index 8 straight to layoutText as its third argument.
     */
    public final void setArgument(int i) {
        ((int[]) getObject(0))[8] = i;
    }

    /**
     * Shares index 8 with the destination, so a step that uses one of these can't use the other.
     */
    public final void setPairCount(int i) {
        ((int[]) getObject(0))[8] = i;
    }

    /**
     * The setters from here to setPopupKind all write index 6. Type 20 uses it as the
     * achievement number, type 13 as the layout index, and cell-related types as a column, with -1 meaning
     * none.
     */
    public final void setColumn(int column) {
        ((int[]) getObject(0))[6] = column;
    }

    /**
     * Same index as setColumn. Types 5 and 35 read it through getPattern as an index into
     * GameScreen.patternCells.
     */
    public final void setPatternIndex(int i) {
        ((int[]) getObject(0))[6] = i;
    }

    /**
     * Alias of setPatternIndex, also writing index 6.
     */
    public final void setPattern(int i) {
        ((int[]) getObject(0))[6] = i;
    }

    /**
     * Type 20 reads this through getCount and uses it to index arrays of nine labels and nine
     * icons, so values run from 0 to 8.
     */
    public final void setAchievement(int i) {
        ((int[]) getObject(0))[6] = i;
    }

    /**
     * Type 13 passes this as the layout to layoutText and animateCharacter, and type 19 passes it
     * to stopCharacter. Every popup built in execute uses 5.
     */
    public final void setPopupKind(int i) {
        ((int[]) getObject(0))[6] = i;
    }

    /**
     * Index 5 selects whose score, tokens or multiplier a step changes. Types 4, 9, 10, 14, 21 and
     * 24 pass it to addScore.
     */
    public final int getPlayer() {
        return ((int[]) getObject(0))[5];
    }

    /**
     * Sum of all ticks passed to execute after the first call. Types compare it against 250, 500
     * or 1000 to hold a step open for a while.
     */
    private int getTime() {
        return ((int[]) getObject(0))[3];
    }

    /**
     * Public view of the param set by forType. Nothing else in this class reads it.
     */
    public final int getParam() {
        return ((int[]) getObject(0))[1];
    }

    /**
     * Index 0, written once by forType. execute switches on it.
     */
    public final int getType() {
        return ((int[]) getObject(0))[0];
    }

    /**
     * Same index 9 as getFlag. Type 26 treats 1 as "also mark the slot".
     */
    public final int getValue() {
        return ((int[]) getObject(0))[9];
    }

    /**
     * Same index 9 as getValue. Type 18 requires exactly 1.
     */
    public final int getFlag() {
        return ((int[]) getObject(0))[9];
    }

    /**
     * Index 6 as used by type 20, the achievement number from 0 to 8.
     */
    public final int getCount() {
        return ((int[]) getObject(0))[6];
    }

    /**
     * Index 6 as used by types 5 and 35, an index into GameScreen.patternCells and the bit passed
     * to clearFlagBit.
     */
    private int getPattern() {
        return ((int[]) getObject(0))[6];
    }

    /**
     * Index 6 as a column. -1 means the step targets a cell given by the destination instead, and
     * type 4 uses -2 to skip markSlotUsed.
     */
    public final int getColumn() {
        return ((int[]) getObject(0))[6];
    }

    /**
     * Index 6 as the popup layout for types 13 and 19.
     */
    private int getPopupKind() {
        return ((int[]) getObject(0))[6];
    }

    /**
     * Index 8, the same value getDestination returns.
     */
    public final int getFirstValue() {
        return ((int[]) getObject(0))[8];
    }

    /**
     * Index 8. Most types read it as a cell number, taking % 5 for the column and / 5 for the row,
     * so cell 13 sits at column 3, row 2. Type 17 passes it whole to cellCenterX.
     */
    public final int getDestination() {
        return ((int[]) getObject(0))[8];
    }

    /**
     * Index 7 read unpacked. It is the same int that getPoints and getMultiplier split.
     */
    public final int getCode() {
        return ((int[]) getObject(0))[7];
    }

    /**
     * Index 7 read whole, used by type 24 as a penalty.
     */
    public final int getAmount() {
        return ((int[]) getObject(0))[7];
    }

    /**
     * Index 7 read whole, used by type 13 as the text to lay out.
     */
    private int getTextId() {
        return ((int[]) getObject(0))[7];
    }

    /**
     * Low 6 bits of index 7, so always 0..63 for a value packed by setPoints.
     */
    public final int getMultiplier() {
        return ((int[]) getObject(0))[7] & 0x3f;
    }

    /**
     * The arithmetic shift keeps the sign, so negative points round-trip: points -3 and multiplier
     * 2 pack to -190, which shifts back to -3 while the low 6 bits still give 2.
     */
    public final int getPoints() {
        return ((int[]) getObject(0))[7] >> 6;
    }

    /**
     * Points times multiplier from the packed index 7. For 3040003: 47500*3 = 142500. This is the
     * score added by several types.
     */
    public final int getProduct() {
        // Both factors come from the same int at index 7, so a step that stored a code or text id
        // there instead gets a meaningless product.
        return getPoints() * getMultiplier();
    }

    /**
     * True only when index 2 is exactly 1, as setBlocking writes it.
     */
    public final boolean isBlocking() {
        return ((int[]) getObject(0))[2] == 1;
    }

    /**
     * True only until the first execute call finishes. The last step of execute sets index 4 to 1,
     * so an "if (isFirstRun())" branch runs once and later calls only wait or poll.
     */
    private boolean isFirstRun() {
        // Index 4 starts at 0 in the constructor and is set to 1 at the end of the first execute
        // call. Nothing here resets it.
        return ((int[]) getObject(0))[4] == 0;
    }

    /**
     * Stores 1 or 0 so that isBlocking can compare against 1.
     */
    private void setBlocking(boolean flag) {
        ((int[]) getObject(0))[2] = flag ? 1 : 0;
    }

    /**
     * Builds an event of the given type with its default param and blocking flag. The caller sets
     * per-event fields afterwards.
     */
    public static ScriptEvent forType(int type) {
        // The new event has every field zeroed. Only type, param and blocking are set here, and
        // fields such as column and destination stay 0 until the caller sets them.
        ScriptEvent event  = new ScriptEvent();
        ((int[]) event.getObject(0))[0] = type;
        // Types that aren't listed take the default branch, so they keep param 0 and stay
        // non-blocking.
        switch (type) {
            case 0:
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 16:
            case 17:
            case 18:
            case 20:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 42:
                // These types are blocking with param 64. The fall-through into case 29 shares the
                // param assignment.
                event.setBlocking(true);
                // fall through

            case 29:
                // Type 29 reaches here without being made blocking, so it keeps param 64 but
                // isBlocking stays false.
                event.setParam(64);
                // Without this break, types 0 to 42 in the first group would fall into the type 1
                // branch and end up with param 96.
                break;

            // Results, end-of-spin and completion-bonus steps are blocking with param 96.
            case 1:
            case 3:
            case 21:
                event.setBlocking(true);
                event.setParam(96);
                break;

            // The cell-pick step is non-blocking with param 32.
            case 4:
                event.setParam(32);
                break;

            // Type 19 is non-blocking with param 16.
            case 19:
                event.setParam(16);
                // Explicit false is redundant with the zeroed array but keeps type 19 non-blocking.
                event.setBlocking(false);
                break;

            // These types keep param 0 and stay non-blocking.
            case 15:
            case 30:
            case 41:
            // Type numbers with no case here still produce a usable event, and execute's own
            // default finishes such an event on its first call.
            default:
                break;
        }
        // The caller still has to fill in per-type fields and pass the event to gs.addEvent.
        // Nothing here queues it.
        return event;
    }

    /**
     * Runs one call of this step on the screen gs and returns whether it is finished. A step that
     * returns false expects to be called again with more ticks. Steps that only act once do their
     * work under isFirstRun and then report done from time, effects or screen flags.
     */
    public final boolean execute(GameScreen gs, int ticks) {
        // Stays false unless a branch below finishes the step. Branches that only wait leave it
        // alone.
        boolean done = false;
        // On the first call ticks are not added, so a step that waits for 250 and gets 50 ticks
        // per call sees 0, 50, 100, 150, 200, 250 and finishes on its sixth call.
        if (!isFirstRun()) {
            int time = getTime() + ticks;
            ((int[]) getObject(0))[3] = time;
        }
        // Each case is one step type, and many of them end by queuing the next step.
        switch (getType()) {
            // Level start: resets turn, score, combo, slot and marker state, then queues type 11,
            // which reveals the numbers before type 7 starts the first turn.
            case 0:
                gs.state = -1;
                gs.active = true;
                board.inputEnabled = true;
                getGame().player = 0;
                gs.ensureSpinCounter();
                gs.setTurnActive(false);
                gs.cursorShown = false;
                gs.initPlayers();
                gs.resetSpins();
                gs.clearFlags();
                gs.initCombo();
                gs.loadPatternFlags();
                gs.placeCharacter();
                gs.bufferSize = 0;
                gs.completed = 0;
                gs.levelTime = 0;
                // The animated flag is set only for levels whose shape mask is 0.
                gs.animated = getGame().getShapeMask(getGame().currentLevel) == 0;
                gs.initTokens();
                gs.cellWidth = 0;
                gs.resetSlots();
                // All five slots start empty (-1) before any spin fills them.
                for (int i = 0; i < 5; i++) {
                    gs.setSlotValue(i, -1);
                }

                gs.sharedMultiplier = 0;
                gs.randomizeNumbers();
                gs.placeMarkers();
                gs.startNumberReveal();
                // Turn play starts only through this chain, after the number reveal started just
                // above has finished.
                gs.addEvent(forType(11));
                done = true;
                break;

            // Level results. The achievement 7 popup is queued only once and only when the score
            // changed, and type 34 (the end panel) is queued next.
            case 1:
                getGame().playSound(4, 0);
                if (!Game.instance.isAchievementShown(7)) {
                    if (gs.scoreChanged) {
                        ScriptEvent se = forType(20);
                        se.setAchievement(7);
                        gs.addEvent(se);
                    }
                }
                gs.addEvent(forType(34));
                // The previous records are captured before any setBest call below overwrites them.
                // Moving these lines after the updates would store the new values.
                gs.previousBonus = Game.instance.hasBonus(getGame().currentLevel);
                gs.previousBestScore = Game.instance.getBestScore(getGame().currentLevel);
                gs.previousBestTime = Game.instance.getBestTime(getGame().currentLevel);
                gs.previousBestCompleted = Game.instance.getBestCompleted(getGame().currentLevel);
                gs.previousPerfect = getGame().isPerfect(getGame().currentLevel);
                // A score star is added only when the new best crosses the target and the old best
                // was below it. With target 1000 and old best 800, a score of 1200 adds a star,
                // but a later 1500 over best 1200 doesn't.
                if (gs.getScore(0) > Game.instance.getBestScore(getGame().currentLevel)) {
                    if (gs.getScore(0) >= getGame().getScoreTarget(getGame().currentLevel)
                            && getGame().getBestScore(getGame().currentLevel) < getGame().getScoreTarget(getGame().currentLevel)) {
                        getGame().starCount++;
                    }
                    Game.instance.setBestScore(getGame().currentLevel, gs.getScore(0));
                }
                // Uses >=, so an equal completion count rewrites the same record. The star again
                // needs the old best to be below the target.
                if (gs.completed >= Game.instance.getBestCompleted(getGame().currentLevel)) {
                    if (gs.completed >= getGame().getCompletedTarget(getGame().currentLevel)
                            && getGame().getBestCompleted(getGame().currentLevel) < getGame().getCompletedTarget(getGame().currentLevel)) {
                        getGame().starCount++;
                    }
                    Game.instance.setBestCompleted(getGame().currentLevel, gs.completed);
                }
                // A best time of 0 means no time is recorded yet, so any time replaces it.
                if (gs.levelTime < Game.instance.getBestTime(getGame().currentLevel) || Game.instance.getBestTime(getGame().currentLevel) == 0) {
                    // The time limit is in seconds and levelTime is compared in milliseconds, hence
                    // the factor of 1000.
                    if (gs.levelTime <= Game.getTimeLimit(getGame().currentLevel) * 1000) {
                        // An old best that was already within the limit only gets a faster time.
                        // When there was none, or it was over the limit, a star is added first.
                        // Both paths then store the time.
                        if (getGame().getBestTime(getGame().currentLevel) != 0
                                && getGame().getBestTime(getGame().currentLevel) <= Game.getTimeLimit(getGame().currentLevel) * 1000) {
                            Game.instance.setBestTime(getGame().currentLevel, gs.levelTime);
                        } else {
                            getGame().starCount++;
                        }
                    }
                    Game.instance.setBestTime(getGame().currentLevel, gs.levelTime);
                }
                // The perfect star is added once per level, guarded by isPerfect.
                if (gs.cardDone()) {
                    if (!getGame().isPerfect(getGame().currentLevel)) {
                        getGame().starCount++;
                        Game.instance.setPerfect(getGame().currentLevel, true);
                    }
                }
                // Every finished level adds player 0's score to totalGold, whether or not it is a
                // new record.
                Game.instance.totalGold += gs.getScore(0);
                // The bonus star and count rise only the first time the bonus is found on this
                // level.
                if (!Game.instance.hasBonus(getGame().currentLevel) && gs.bonusFound) {
                    Game.instance.setBonus(getGame().currentLevel, true);
                    Game.instance.bonusCount++;
                    Game.instance.starCount++;
                }
                // Trial mode skips all unlocking. Otherwise the flag array is copied before
                // unlockProgress changes levelFlags, so gs.unlocked keeps the state from before
                // this level.
                if (!Game.isTrial()) {
                    gs.previousHighestLevel = getGame().highestLevel;
                    boolean flags[] = new boolean[getGame().levelFlags.length];
                    System.arraycopy(getGame().levelFlags, 0, flags, 0, flags.length);
                    gs.unlocked = flags;
                    board.unlockProgress();
                    Game.instance.setPendingLevel(-1);
                    Game.instance.setPendingChapter(-1);
                }
                done = true;
                break;

            // Turn start: clears per-turn counters and cells and centres the cursor at column 2,
            // row 2. When player 1 is to move, type 32 waits briefly and then spins for it.
            case 2:
                getGame().playSound(2, 0);
                gs.cursorShown = false;
                gs.sharedMultiplier = 0;
                gs.columnCount = 0;
                gs.turnPicks = 0;
                gs.comboCount = 0;
                gs.forcedOutcome = -1;
                gs.cursorColumn = 2;
                gs.cursorRow2 = 2;
                gs.resetCells();
                gs.setTurnActive(true);
                gs.state = 0;
                done = true;
                if (getGame().player == 1) {
                    gs.addEvent(forType(32));
                }
                break;

            // End of a spin. The level ends once the card is done or no spins remain. Otherwise
            // the next step depends on whether the level is a two-player one.
            case 3:
                gs.nextSpin();
                gs.processPending();
                gs.markAllSlotsUsed();
                if (gs.cardDone() || !gs.hasSpinsLeft()) {
                    gs.addEvent(forType(1));
                    done = true;
                    break;
                }
                // In versus levels, player 0 and 1 alternate. tokens[] holds per-side tokens that
                // can skip a penalty or a turn.
                if (getGame().isDual(getGame().currentLevel)) {
                    // When canAdvance holds, player 1's turn hands play back to player 0 through
                    // buildHintCommand. Player 0's turn passes to player 1, who spends a token or
                    // else loses scaled points.
                    if (gs.canAdvance()) {
                        if (getGame().player != 0) {
                            gs.buildHintCommand();
                            getGame().player = 0;
                        } else {
                            if (gs.tokens[1] > 0) {
                                gs.tokens[1]--;
                            } else {
                                // The second argument drops as baseIndex rises, for example 15 at
                                // baseIndex 5.
                                gs.addScore(1, -gs.scaledScore(1, 20 - gs.baseIndex));
                            }
                            getGame().player = 1;
                            gs.addEvent(forType(2));
                        }
                    } else if (getGame().player != 0) {
                        if (gs.tokens[1] > 0) {
                            if (Game.coinFlip()) {
                                gs.tokens[1]--;
                                gs.queueMessage(6, 300, 0);
                            } else {
                                gs.queueMessage(6, 301, 0);
                                getGame().player = 0;
                            }
                        } else {
                            getGame().player = 0;
                        }
                        gs.addEvent(forType(2));
                    } else if (gs.tokens[0] > 0) {
                        int choices[] = {
                                188, 29, 189, 41
                        };
                        ScriptEvent disp = forType(13);
                        disp.setTextId(187);
                        disp.setPopupKind(5);
                        disp.setData(choices);
                        gs.addEvent(disp);
                    } else {
                        getGame().player = 1;
                        gs.addEvent(forType(2));
                    }
                } else if (gs.canAdvance()) {
                    gs.buildHintCommand();
                } else {
                    gs.addEvent(forType(2));
                }
                done = true;
                break;

            // A picked cell: scores it, updates cell results and rewards, and then chooses among
            // the completion bonus, an automatic pick for player 1 or the end of the spin.
            case 4: {
                getGame().playSound(5, 0);
                // A column of -2 marks a pick with no slot to mark as used.
                if (getColumn() != -2) {
                    gs.markSlotUsed(getColumn());
                }
                int points = 0;
                boolean scored = false;
                // Special destinations score before assignAction runs. Other destinations score after
                // it, so only one of the two addScore calls ever runs.
                if (GameScreen.isSpecial(getDestination())) {
                    points = getProduct() + gs.stepCombo();
                    scored = true;
                    gs.addScore(getPlayer(), points);
                }
                // When assignAction refuses the destination, the cell number is cleared to -1.
                // That changes the particle choice below, because 110 is the only value that gets
                // burst 1 and colour 0.
                if (!gs.assignAction(getDestination(), this)) {
                    gs.cellNumbers[getDestination()] = -1;
                }
                int color = -1;
                int burst = 0;
                switch (gs.cellNumbers[getDestination()]) {
                    case 110:
                        burst = 1;
                        color = 0;
                        break;
                }
                // The particles go to the destination cell's centre: column = destination % 5, row
                // = destination / 5.
                gs.spawnParticles(burst, gs.cellCenterX(getDestination() % 5), gs.cellCenterY(getDestination() / 5), color);
                if (!scored) {
                    points = getProduct() + gs.stepCombo();
                    gs.addScore(getPlayer(), points);
                }
                // The popup shows points, which include the combo step, not just getProduct.
                gs.addTextPopup(points, getMultiplier(), getDestination());
                gs.updateCellResults();
                gs.awardRewards(getDestination());
                gs.checkBingo();
                if (gs.cardDone()) {
                    ScriptEvent event2 = forType(21);
                    // Packs the completion bonus into index 7. With baseIndex 5 the points are
                    // 10000+2500*15 = 47500, and type 21 later scores points*multiplier.
                    event2.setPoints((10000 + 2500 * (20 - gs.baseIndex)), gs.multiplierOf(getGame().player));
                    event2.setPlayer(getPlayer());
                    event2.setDestination(getDestination());
                    gs.addEvent(event2);
                } else if (gs.hasAnyCell()) {
                    if (getPlayer() == 1) {
                        gs.addEvent(forType(33));
                    }
                } else {
                    // No cells are left, so the turn is closed and the spin is wrapped up by type
                    // 3.
                    gs.state = -1;
                    gs.cursorShown = false;
                    gs.addEvent(forType(3));
                }
                gs.markBoardDirty();
                done = true;
                break;
            }

            // First call adds the effect and score. The event then stays until the screen has no
            // pending effects.
            case 5:
                if (isFirstRun()) {
                    getGame().playSound(12, 0);
                    // Unlike type 35, this uses effect kind 0 and leaves the flag bit alone.
                    gs.addEffect(getDestination(), GameScreen.patternCells[getPattern()], 0, getProduct(), getMultiplier());
                    gs.addScore(getPlayer(), getProduct());
                }
                done = !gs.hasEffects();
                break;

            // Starts the spin: resets combo and counter, spins the slots, starts the reveal and
            // queues type 12, which waits for it. Markers start moving until type 8 stops them.
            case 6:
                gs.setComboMode(0);
                gs.resetSpinCounter();
                gs.spinSlots();
                gs.state = -1;
                gs.setTurnActive(false);
                gs.startSlotReveal();
                gs.addEvent(forType(12));
                gs.applyRoundEffects();
                gs.setMarkersMoving(true);
                done = true;
                break;

            // Only starts a turn. Type 11 queues it after the number reveal.
            case 7:
                gs.addEvent(forType(2));
                done = true;
                break;

            // After the slot reveal: stops markers, refreshes results, and either ends the spin
            // when no cell can be picked or hands input to the right player.
            case 8:
                gs.setMarkersMoving(false);
                gs.updateCellResults();
                if (!gs.hasAnyCell()) {
                    // Type 37 is queued only while baseIndex is below 19, and it carries the
                    // current player.
                    if (gs.baseIndex < 19) {
                        ScriptEvent event3 = forType(37);
                        event3.setPlayer(getGame().player);
                        gs.addEvent(event3);
                    }
                    gs.state = -1;
                    gs.cursorShown = false;
                    gs.addEvent(forType(3));
                } else {
                    gs.cursorShown = true;
                    if (getGame().player == 1) {
                        gs.addEvent(forType(33));
                    } else {
                        // State 1 with combo mode 2 lets player 0 pick. Type 19 also shows the
                        // cursor again when the state is 1.
                        gs.state = 1;
                        gs.setComboMode(2);
                    }
                }
                gs.markBoardDirty();
                done = true;
                break;

            // Scores once and, after the first call, stays open until 250 ticks have passed. A
            // column of -1 together with a destination of -1 scores without particles or a popup.
            case 9:
                if (isFirstRun()) {
                    getGame().playSound(1, 0);
                    gs.addScore(getPlayer(), getProduct());
                    if (getColumn() == -1) {
                        if (getDestination() != -1) {
                            gs.spawnParticles(1, gs.cellCenterX(getDestination() % 5), gs.cellCenterY(getDestination() / 5), -256);
                            gs.addTextPopup(getProduct(), getMultiplier(), getDestination());
                        }
                    } else {
                        gs.spawnParticles(1, gs.cellCenterX(getColumn()), gs.cellCenterY(5), -256);
                        // Column popups take negative targets so they can't clash with cell
                        // numbers: column 0 gives -1 and column 4 gives -5.
                        gs.addTextPopup(getProduct(), getMultiplier(), -(getColumn() + 1));
                    }
                }
                done = 250 <= getTime();
                break;

            // Like type 9 but without the -1 column check, with colour 0 and no sound. The strict
            // < makes it wait past 250, so at 50 ticks per call it finishes on the seventh call,
            // not the sixth.
            case 10:
                if (isFirstRun()) {
                    gs.addScore(getPlayer(), getProduct());
                    gs.spawnParticles(1, gs.cellCenterX(getColumn()), gs.cellCenterY(5), 0);
                    gs.addTextPopup(getProduct(), getMultiplier(), -(getColumn() + 1));
                }
                done = 250 < getTime();
                break;

            // Called every tick with the total time so far, until the screen reports the number
            // reveal finished.
            case 11:
                gs.updateNumberReveal(getTime());
                if (!gs.revealingNumbers) {
                    gs.addEvent(forType(7));
                    done = true;
                }
                break;

            // Same pattern as type 11, for the slot reveal, and it then queues type 8.
            case 12:
                gs.updateSlotReveal(getTime());
                if (!gs.revealingSlots) {
                    gs.addEvent(forType(8));
                    done = true;
                }
                break;

            // Popup: lays out the text once, then stays open until the screen no longer has a
            // selection.
            case 13:
                if (isFirstRun()) {
                    // Index 6 selects the layout, index 7 the text id, index 8 the text argument,
                    // slot 1 the choice pairs and slot 2 the title.
                    gs.layoutText(getPopupKind(), getTextId(), ((int[]) getObject(0))[8], (int[]) getObject(1), (char[]) getObject(2));
                    gs.animateCharacter(getPopupKind(), getTextId());
                    gs.cursorShown = false;
                } else if (!gs.hasSelection()) {
                    done = true;
                }
                break;

            // The break keeps done false on the first call even if no effect is pending, so the
            // effects are checked from the second call on.
            case 14:
                if (isFirstRun()) {
                    board.addEffect(0, gs.shapeCells(), 3, getProduct(), getMultiplier());
                    gs.addScore(getPlayer(), getProduct());
                    break;
                }
                done = !gs.hasEffects();
                break;

            // Only sets the flag that type 1 later turns into a bonus star.
            case 15:
                gs.bonusFound = true;
                done = true;
                break;

            // With a column set, sparks once at the top of row 5, offset by half the height of
            // image 67. Finishes at once either way.
            case 16:
                if (getColumn() != -1 && isFirstRun()) {
                    int col = getColumn();
                    int y = board.cellTop(5) + gs.boardTop + getGame().getImage(67).getHeight() / 2;
                    board.spawnParticles(1, board.cellCenterX(col), y, 0);
                }
                done = true;
                break;

            // The packed points act as a kind here: 105 adds 2, 106 adds 3, 107 adds 5, and any
            // other value adds 0.
            case 17:
                if (isFirstRun()) {
                    int delta = 0;
                    switch (getPoints()) {
                        case 105:
                            delta = 2;
                            break;

                        case 106:
                            delta = 3;
                            break;

                        case 107:
                            delta = 5;
                            break;
                    }
                    // Column -1 raises the step player's own multiplier. A column with destination
                    // -1 raises the shared one. When both are set, nothing changes.
                    if (getColumn() == -1) {
                        gs.playerMultiplier[getPlayer()] += delta;
                        gs.spawnParticles(1, gs.cellCenterX(getDestination()), gs.cellCenterY(5), 0);
                    } else if (getDestination() == -1) {
                        gs.sharedMultiplier += delta;
                        gs.spawnParticles(1, gs.cellCenterX(getColumn()), gs.cellCenterY(5), 0);
                    }
                }
                done = 250 <= getTime();
                break;

            // Only a flag of exactly 1 sets bufferSize to 5 and sparks. The board is marked dirty
            // either way.
            case 18:
                if (isFirstRun() && getFlag() == 1) {
                    gs.bufferSize = 5;
                    if (getColumn() == -1) {
                        if (getDestination() != -1) {
                            gs.spawnParticles(1, gs.cellCenterX(getDestination() % 5), gs.cellCenterY(getDestination() / 5), 0);
                        }
                    } else {
                        gs.spawnParticles(1, gs.cellCenterX(getColumn()), gs.cellCenterY(5), 0);
                    }
                }
                gs.markBoardDirty();
                done = true;
                break;

            // Ends a popup's character animation and brings the cursor back when player 0 is
            // picking (state 1) or player 1 is moving.
            case 19:
                if (gs.state == 1 || getGame().player == 1) {
                    gs.cursorShown = true;
                }
                gs.stopCharacter(getPopupKind());
                done = true;
                break;

            // Achievement popup: marks the achievement shown, fills the text box with its label,
            // title and icon, and waits for a key. Indexes outside 0 to 8 would overrun the
            // nine-entry arrays.
            case 20:
                if (isFirstRun()) {
                    Game.instance.markAchievementShown(getCount());
                    // Label text ids step by 2, from 312 for achievement 0 to 328 for achievement
                    // 8.
                    char labels[] = (new char[][]{getGame().getText(312, gs.achievementTexts, 7), getGame().getText(314, gs.achievementTexts, 7),
                            getGame().getText(316, gs.achievementTexts, 7), getGame().getText(318, gs.achievementTexts, 7),
                            getGame().getText(320, gs.achievementTexts, 7), getGame().getText(322, gs.achievementTexts, 7),
                            getGame().getText(324, gs.achievementTexts, 7), getGame().getText(326, gs.achievementTexts, 7),
                            getGame().getText(328, gs.achievementTexts, 7)})[getCount()];
                    Image icon = (new Image[]{getGame().getImage(15), getGame().getImage(18), getGame().getImage(21),
                            getGame().getImage(19), getGame().getImage(14), getGame().getImage(16), getGame().getImage(22),
                            getGame().getImage(17), getGame().getImage(20)})[getCount()];
                    // Wraps text 331 with the label as argument at the largest int width and keeps
                    // only the first line.
                    gs.setHintText(Game.wrapText(getGame().font, getGame().getText(331, gs.achievementTexts, 7), 0x7fffffff, new char[][]{labels})[0]);
                    gs.setTitle(getGame().getText(330, gs.achievementTexts, 7));
                    gs.textBoxShown = true;
                    gs.textBoxIcon = icon;
                    gs.waitingForKey = true;
                    // Achievement 6 is shown only once every other one from 0 to 8 has been shown.
                    if (!Game.instance.isAchievementShown(6)) {
                        boolean allShown = true;
                        for (int k = 0; k < 9; k++) {
                            if (k == 6 || Game.instance.isAchievementShown(k)) {
                                continue;
                            }
                            allShown = false;
                            break;
                        }

                        if (allShown) {
                            ScriptEvent event4 = forType(20);
                            event4.setAchievement(6);
                            gs.addEvent(event4);
                        }
                    }
                }
                // Checked on every call, so the step finishes on the first call after
                // waitingForKey is cleared.
                if (!gs.waitingForKey) {
                    done = true;
                }
                break;

            // Completion bonus: scores the packed bonus from type 4, shows it at popup target 12,
            // queues the results step and starts effect kind 4, then waits for the effects to end.
            case 21:
                if (isFirstRun()) {
                    gs.addScore(getPlayer(), getProduct());
                    gs.addTextPopup(getProduct(), getMultiplier(), 12);
                    ScriptEvent event5 = forType(1);
                    gs.addEvent(event5);
                    gs.addEffect(0, null, 4, 0, 0);
                    // This achievement is offered only on the player's turn and when at least five levels
                    // remain.
                    if (!Game.instance.isAchievementShown(5) && getGame().player == 0 && gs.baseIndex + 5 < 20) {
                        ScriptEvent event6 = forType(20);
                        event6.setAchievement(5);
                        gs.addEvent(event6);
                    }
                }
                done = !gs.hasEffects();
                break;

            // Gives the step player one token, up to a cap of 4, then holds for 250 ticks.
            case 22:
                if (isFirstRun()) {
                    int player = getPlayer();
                    if (gs.tokens[player] < 4) {
                        gs.tokens[player]++;
                    }
                    if (getColumn() == -1) {
                        if (getDestination() != -1) {
                            gs.spawnParticles(1, gs.cellCenterX(getDestination() % 5), gs.cellCenterY(getDestination() / 5), 0);
                        }
                    } else {
                        gs.spawnParticles(1, gs.cellCenterX(getColumn()), gs.cellCenterY(5), 0);
                    }
                }
                done = 250 <= getTime();
                break;

            // No action; finishes on the first call.
            case 23:
                done = true;
                break;

            // Plays a sound and subtracts the amount from the step player.
            case 24:
                getGame().playSound(3, 0);
                gs.addScore(getPlayer(), -getAmount());
                done = true;
                break;

            // Marks the destination cell or the column's slot with 111. The column decides which.
            case 25:
                if (getColumn() == -1) {
                    gs.cellNumbers[getDestination()] = 111;
                    gs.markBoardDirty();
                } else {
                    gs.setSlotValue(getColumn(), 111);
                }
                done = true;
                break;

            // With both column and destination at -1 nothing changes. Value 1 marks like type 25.
            // Any other value marks only cells and ignores columns.
            case 26:
                if (getColumn() != -1 || getDestination() != -1) {
                    if (getValue() == 1) {
                        if (getColumn() == -1) {
                            gs.cellNumbers[getDestination()] = 111;
                            gs.markBoardDirty();
                        } else {
                            gs.setSlotValue(getColumn(), 111);
                        }
                    } else if (getColumn() == -1) {
                        gs.cellNumbers[getDestination()] = 111;
                        gs.markBoardDirty();
                    }
                }
                done = true;
                break;

            // Adds the player's current score to itself, so 300 becomes 600.
            case 27:
                gs.addScore(getPlayer(), gs.getScore(getPlayer()));
                done = true;
                break;

            // The destination is looked up as a marker, which is removed after its sparks.
            case 28: {
                int marker = gs.indexOfMarker(getDestination());
                // Removal happens after the particles because the marker position is read first.
                gs.spawnParticles(0, gs.markerX(marker), gs.markerY(marker), gs.markerSparkColor);
                gs.removeMarker(marker);
                done = true;
                break;
            }

            // Player 0's choice from the type 3 popup: spends a token and starts another turn.
            case 29:
                gs.tokens[0]--;
                gs.addEvent(forType(2));
                done = true;
                break;

            // Player 0's other choice: the same scaled penalty that player 1 pays without a token,
            // then a new turn.
            case 30:
                gs.addScore(0, -gs.scaledScore(0, 20 - gs.baseIndex));
                gs.addEvent(forType(2));
                done = true;
                break;

            // Turns input on. On the first call it shows the level's story text, if there is one,
            // and marks it shown so type 34 won't queue it again.
            case 31:
                gs.inputEnabled = true;
                gs.active = true;
                if (isFirstRun()) {
                    gs.placeCharacter();
                    int textIds[] = new int[2];
                    if (Game.getLevelStory(getGame().currentLevel, textIds)) {
                        gs.setHintText(Game.instance.getText(textIds[1], gs.messageTexts, 4));
                        gs.setTitle(Game.instance.getText(textIds[0], gs.messageTexts, 4));
                        gs.textBoxShown = true;
                        Game.instance.markStoryShown(getGame().currentLevel);
                    }
                }
                done = true;
                break;

            // Only waits. After more than 500 ticks it queues the spin.
            case 32:
                if (500 < getTime()) {
                    gs.addEvent(forType(6));
                    done = true;
                }
                break;

            // Automatic pick for player 1: selects the first selectable cell (row = cell / 5,
            // column = cell % 5) and moves the cursor there, then holds for more than 1000 ticks.
            case 33:
                if (isFirstRun()) {
                    int cell = gs.findFirstCell();
                    gs.selectCell(cell / 5, cell % 5);
                    gs.cursorColumn = cell % 5;
                    gs.cursorRow2 = cell / 5;
                } else if (1000 < getTime()) {
                    done = true;
                }
                break;

            // Level-exit flow. The first call only refreshes stats. Later calls wait for
            // endPanelChosen, then branch on the panel's choice.
            case 34: {
                // Read from the value type 1 stored before unlockProgress ran. It stays as it was
                // in trial mode, where type 1 skips that step.
                int prevMaxReached = gs.previousHighestLevel;
                if (!isFirstRun()) {
                    if (gs.endPanelChosen) {
                        gs.hideEndPanel();
                        switch (gs.endPanelChoice) {
                            // Choice 0 goes to level select, choice 1 replays through type 0, and
                            // choice 2 tries the next level.
                            case 0:
                                Game.instance.setScreen(Game.LEVEL_SELECT);
                                break;

                            case 1:
                                done = true;
                                gs.addEvent(forType(0));
                                break;

                            case 2:
                                Game.instance.save();
                                // Saves first, so the results written by type 1 are stored before
                                // any unlocking.
                                if (getGame().unlockNextLevel()) {
                                    // 1 when the previous level closed a chapter
                                    int afterChapterEnd = 0;
                                    // Levels come in chapters of six, so currentLevel / 6 is the
                                    // chapter.
                                    boolean nextChapterUnlocked = gs.isUnlocked(getGame().currentLevel / 6 + 6);
                                    if (getGame().currentLevel - 1 > 0) {
                                        // afterChapterEnd is 1 when the previous level was the
                                        // last of a chapter. For example, currentLevel 12 gives
                                        // (12-1-5) % 6 = 0.
                                        afterChapterEnd = (getGame().currentLevel - 1 - 5) % 6 == 0 ? 1 : 0;
                                    }
                                    // chapterEnd is 1 for currentLevel 5, 11, 17 and so on, the
                                    // sixth level of a chapter.
                                    int chapterEnd = (getGame().currentLevel - 5) % 6 != 0 ? 0 : 1;
                                    int nextMax;
                                    // The highest level stays as it was when replaying a level at
                                    // or below it that doesn't end a chapter, doesn't follow a
                                    // chapter end and whose chapter isn't finished or has the next
                                    // one open.
                                    if (getGame().currentLevel <= prevMaxReached && chapterEnd == 0
                                            && (!getGame().isChapterComplete(getGame().currentLevel / 6) || nextChapterUnlocked)
                                            && afterChapterEnd != 1) {
                                        nextMax = prevMaxReached;
                                    } else {
                                        nextMax = getGame().currentLevel;
                                        if (afterChapterEnd != 0) {
                                            if (gs.isUnlocked(getGame().currentLevel + 5)) {
                                                getGame().selectLevel(getGame().currentLevel + 5);
                                            } else {
                                                // The previous highest level is split into chapter
                                                // and position: 14 gives (2, 2).
                                                Game.instance.showLevelSelect(prevMaxReached / 6, prevMaxReached % 6);
                                                Game.instance.setScreen(Game.LEVEL_SELECT);
                                            }
                                        } else if (chapterEnd != 0) {
                                            nextMax++;
                                            getGame().unlockNextLevel();
                                        }
                                        // nextMax never drops below the previous highest level.
                                        if (prevMaxReached >= nextMax || afterChapterEnd != 0) {
                                            nextMax = prevMaxReached;
                                        }
                                    }
                                    int level = getGame().currentLevel;
                                    boolean messageShown = false;
                                    if (chapterEnd != 0) {
                                        level--;
                                    }
                                    // The chapter completion message is shown once per chapter,
                                    // guarded by the shown mark.
                                    if (getGame().isChapterComplete(level / 6) && afterChapterEnd == 0
                                            && !getGame().isChapterCompletionShown(level / 6)) {
                                        getGame().markChapterCompletionShown(level / 6);
                                        char heading[] = Game.instance.getText(286, gs.messageTexts, 4);
                                        messageShown = true;
                                        char table[][] = getGame().getTextLines(0);
                                        char chapterText[] = null;
                                        switch (level / 6) {
                                            case 0:
                                                chapterText = getGame().getText(92, table, 0);
                                                break;

                                            case 1:
                                                chapterText = getGame().getText(98, table, 0);
                                                break;

                                            case 2:
                                                chapterText = getGame().getText(104, table, 0);
                                                break;

                                            case 3:
                                                chapterText = getGame().getText(110, table, 0);
                                                break;

                                            case 4:
                                                chapterText = getGame().getText(116, table, 0);
                                                break;

                                            case 5:
                                                chapterText = getGame().getText(157, table, 0);
                                                break;

                                            case 6:
                                                chapterText = getGame().getText(125, table, 0);
                                                break;

                                            case 7:
                                                chapterText = getGame().getText(131, table, 0);
                                                break;

                                            case 8:
                                                chapterText = getGame().getText(137, table, 0);
                                                break;

                                            case 9:
                                                chapterText = getGame().getText(143, table, 0);
                                                break;

                                            default:
                                                break;
                                        }
                                        // Frees memory before the text is measured and wrapped.
                                        System.gc();
                                        // The width is the sum of both measured texts, and only
                                        // the first wrapped line is shown.
                                        int width = Game.instance.font.measureText(chapterText, 0, chapterText.length)
                                                + Game.instance.font.measureText(heading, 0, heading.length);
                                        char lines[][] = Game.wrapText(getGame().font, heading, width, new char[][]{chapterText});
                                        Game.instance.showMessage(lines[0], null);
                                    }
                                    // Debug output of the computed highest level.
                                    System.out.println("maxLevelUnlocked Next = " + nextMax);
                                    // nextMax on a multiple of 6 is the first level of a chapter,
                                    // which is announced once.
                                    if (nextMax % 6 == 0 && !getGame().isChapterAnnounced(nextMax / 6)) {
                                        getGame().markChapterAnnounced(nextMax / 6);
                                        char chapterText1[] = null;
                                        char heading1[] = Game.instance.getText(287, gs.messageTexts, 4);
                                        char table1[][] = getGame().getTextLines(0);
                                        messageShown = true;
                                        switch (nextMax / 6) {
                                            case 1:
                                                chapterText1 = getGame().getText(145, table1, 0);
                                                break;

                                            case 2:
                                                chapterText1 = getGame().getText(146, table1, 0);
                                                break;

                                            case 3:
                                                chapterText1 = getGame().getText(147, table1, 0);
                                                break;

                                            case 4:
                                                chapterText1 = getGame().getText(148, table1, 0);
                                                break;

                                            case 5:
                                                chapterText1 = getGame().getText(149, table1, 0);
                                                break;

                                            case 6:
                                                chapterText1 = getGame().getText(150, table1, 0);
                                                break;

                                            case 7:
                                                chapterText1 = getGame().getText(151, table1, 0);
                                                break;

                                            case 8:
                                                chapterText1 = getGame().getText(152, table1, 0);
                                                break;

                                            case 9:
                                                chapterText1 = getGame().getText(153, table1, 0);
                                                break;

                                            // Chapter 10 (after level 58) takes text 144, as in the
                                            // announcement below.
                                            default:
                                                chapterText1 = getGame().getText(144, table1, 0);
                                                break;
                                        }
                                        System.gc();
                                        int width1 = getGame().font.measureText(heading1, 0, heading1.length)
                                                + getGame().font.measureText(chapterText1, 0, chapterText1.length);
                                        char lines1[][] = Game.wrapText(getGame().font, heading1, width1, new char[][]{chapterText1});
                                        Game.instance.showMessages(lines1, null);
                                        int lineCount = lines1.length;
                                        System.out.println(lineCount);
                                        Game.instance.setScreen(Game.LEVEL_SELECT);
                                    }
                                    // Without a message, the next level starts: with its story
                                    // first (type 31, state 3) when one is pending, otherwise
                                    // straight away through type 0.
                                    if (!messageShown) {
                                        if (Game.getLevelStory(getGame().currentLevel, null) && !Game.instance.isStoryShown(getGame().currentLevel)
                                                && afterChapterEnd == 0) {
                                            gs.addEvent(forType(31));
                                            gs.state = 3;
                                        } else {
                                            gs.addEvent(forType(0));
                                        }
                                    }
                                    Game.instance.setPendingLevel(-1);
                                    Game.instance.setPendingChapter(-1);
                                    if (messageShown && afterChapterEnd == 0) {
                                        Game.instance.setScreen(Game.LEVEL_SELECT);
                                    }
                                } else {
                                    // When no next level could be unlocked, state 2 shows dialog
                                    // text 208 over image 126.
                                    gs.state = 2;
                                    gs.dialogLines = Game.wrapText(GameScreen.dialogFont, getGame().getText(208, getGame().getTextLines(1), 1),
                                            getGame().getTextWidth(), null);
                                    gs.background = getGame().getImage(126);
                                    int bonusLevel;
                                    // Same test as chapterEnd above: 1 for the sixth level of a
                                    // chapter.
                                    if ((getGame().currentLevel - 5) % 6 != 0) {
                                        bonusLevel = 0;
                                    } else {
                                        bonusLevel = 1;
                                    }
                                    Game.instance.setPendingLevel(-1);
                                    Game.instance.setPendingChapter(-1);
                                    if (bonusLevel == 1) {
                                        Game.instance.showLevelSelect(9, 5);
                                        Game.instance.setScreen(Game.LEVEL_SELECT);
                                        return true;
                                    }
                                }
                                // Returning here skips the save and chapter messages below and
                                // refreshStats.
                                return true;

                            default:
                                break;
                        }
                        // Choices 0 and 1 (choice 2 has returned above) go on to a save and to the
                        // chapter messages.
                        Game.instance.save();
                        // When unlockProgress reports true, the level before the current one
                        // decides which chapter's completion message to check.
                        boolean sectionDone = board.unlockProgress();
                        int level2 = getGame().currentLevel;
                        if (sectionDone) {
                            level2--;
                        }
                        if (getGame().isChapterComplete(level2 / 6) && !getGame().isChapterCompletionShown(level2 / 6)) {
                            char chapterText2[] = null;
                            getGame().markChapterCompletionShown(level2 / 6);
                            char heading2[] = Game.instance.getText(286, gs.messageTexts, 4);
                            char table2[][] = getGame().getTextLines(0);
                            switch (level2 / 6) {
                                case 0:
                                    chapterText2 = getGame().getText(92, table2, 0);
                                    break;

                                case 1:
                                    chapterText2 = getGame().getText(98, table2, 0);
                                    break;

                                case 2:
                                    chapterText2 = getGame().getText(104, table2, 0);
                                    break;

                                case 3:
                                    chapterText2 = getGame().getText(110, table2, 0);
                                    break;

                                case 4:
                                    chapterText2 = getGame().getText(116, table2, 0);
                                    break;

                                case 5:
                                    chapterText2 = getGame().getText(157, table2, 0);
                                    break;

                                case 6:
                                    chapterText2 = getGame().getText(125, table2, 0);
                                    break;

                                case 7:
                                    chapterText2 = getGame().getText(131, table2, 0);
                                    break;

                                case 8:
                                    chapterText2 = getGame().getText(137, table2, 0);
                                    break;

                                case 9:
                                    chapterText2 = getGame().getText(143, table2, 0);
                                    break;

                                default:
                                    break;
                            }
                            System.gc();
                            int width2 = Game.instance.font.measureText(chapterText2, 0, chapterText2.length)
                                    + Game.instance.font.measureText(heading2, 0, heading2.length);
                            char lines2[][] = Game.wrapText(getGame().font, heading2, width2, new char[][]{chapterText2});
                            Game.instance.showMessage(lines2[0], null);
                        }
                        int maxReached = getGame().highestLevel;
                        // Checks the highest level itself: a nonzero multiple of 6 announces its
                        // chapter once and goes to level select.
                        if (maxReached % 6 == 0 && maxReached != 0 && !getGame().isChapterAnnounced(maxReached / 6)) {
                            getGame().markChapterAnnounced(maxReached / 6);
                            char heading3[] = Game.instance.getText(287, gs.messageTexts, 4);
                            char table3[][] = getGame().getTextLines(0);
                            char chapterText3[];
                            switch (maxReached / 6) {
                                case 1:
                                    chapterText3 = getGame().getText(145, table3, 0);
                                    break;

                                case 2:
                                    chapterText3 = getGame().getText(146, table3, 0);
                                    break;

                                case 3:
                                    chapterText3 = getGame().getText(147, table3, 0);
                                    break;

                                case 4:
                                    chapterText3 = getGame().getText(148, table3, 0);
                                    break;

                                case 5:
                                    chapterText3 = getGame().getText(149, table3, 0);
                                    break;

                                case 6:
                                    chapterText3 = getGame().getText(150, table3, 0);
                                    break;

                                case 7:
                                    chapterText3 = getGame().getText(151, table3, 0);
                                    break;

                                case 8:
                                    chapterText3 = getGame().getText(152, table3, 0);
                                    break;

                                case 9:
                                    chapterText3 = getGame().getText(153, table3, 0);
                                    break;

                                // Chapter 10 (highestLevel 60, after level 58) uses text 144.
                                default:
                                    chapterText3 = getGame().getText(144, table3, 0);
                                    break;
                            }
                            System.gc();
                            int width3 = getGame().font.measureText(heading3, 0, heading3.length)
                                    + getGame().font.measureText(chapterText3, 0, chapterText3.length);
                            char lines3[][] = Game.wrapText(getGame().font, heading3, width3, new char[][]{chapterText3});
                            Game.instance.showMessages(lines3, null);
                            Game.instance.setScreen(Game.LEVEL_SELECT);
                        }
                        Game.instance.setPendingLevel(-1);
                        Game.instance.setPendingChapter(-1);
                    }
                    // Every call after the first ends here, so refreshStats runs only on the first
                    // call.
                    break;
                }
                gs.refreshStats();
                break;
            }

            // Like type 5 but with effect kind 2. It also clears the pattern's flag bit and sparks
            // at that flag's position.
            case 35:
                if (isFirstRun()) {
                    gs.addEffect(getDestination(), GameScreen.patternCells[getPattern()], 2, getProduct(), getMultiplier());
                    gs.addScore(getPlayer(), getProduct());
                    gs.clearFlagBit(getPattern());
                    // Reads the same index as getPattern. It is read after clearFlagBit but is
                    // not changed by that call.
                    int bonusIndex = ((int[]) getObject(0))[6];
                    gs.spawnParticles(0, gs.flagX(bonusIndex), gs.flagY(bonusIndex), -7722014);
                }
                done = !gs.hasEffects();
                break;

            case 36:
                // cellStack works as a stack with direction2 as the top. Type 40 pops the entry
                // pushed here.
                gs.cellStack[gs.direction2++] = getDestination();
                // A nonzero player resolves by coin flips: one picks the message and who wins, the
                // other the outcome for type 40. Player 0 gets a popup whose choice numbers match
                // types 38 and 39.
                if (getPlayer() != 0) {
                    boolean success = Game.coinFlip();
                    int messageId;
                    if (success) {
                        messageId = 302;
                    } else {
                        messageId = 303;
                    }
                    char name[] = null;
                    if (!success) {
                        name = getGame().opponentName;
                    }
                    gs.queueMessage(6, messageId, 0, name);
                    ScriptEvent event8 = forType(40);
                    event8.setOutcome(Game.coinFlip() ? 1 : 0);
                    event8.setPlayer(success ? 1 : 0);
                    gs.addEvent(event8);
                } else {
                    int choices[] = {
                            181, 38, 182, 39
                    };
                    ScriptEvent event9 = forType(13);
                    event9.setTextId(180);
                    event9.setPopupKind(5);
                    event9.setData(choices);
                    gs.addEvent(event9);
                }
                done = true;
                break;

            // Outcome by coin flip, with player 0 as the step player.
            case 38: {
                ScriptEvent event10 = forType(40);
                event10.setOutcome(Game.coinFlip() ? 1 : 0);
                event10.setPlayer(0);
                gs.addEvent(event10);
                done = true;
                break;
            }

            // Same as type 38 with player 1.
            case 39: {
                ScriptEvent event11 = forType(40);
                event11.setOutcome(Game.coinFlip() ? 1 : 0);
                event11.setPlayer(1);
                gs.addEvent(event11);
                done = true;
                break;
            }

            // Resolves the push from type 36. Outcome 0 removes half the player's score, rounded
            // toward zero, so 301 loses 150, and marks the cell 115. Other outcomes add the full
            // score again and mark the cell 114.
            case 40: {
                int amount = gs.getScore(getPlayer());
                int messageId;
                int textId;
                int cellValue;
                if (((int[]) getObject(0))[7] == 0) {
                    if (getPlayer() == 0) {
                        textId = 186;
                        messageId = 307;
                    } else {
                        textId = 184;
                        messageId = 305;
                    }
                    cellValue = 115;
                    amount /= -2;
                } else {
                    if (getPlayer() == 0) {
                        textId = 185;
                        messageId = 306;
                    } else {
                        textId = 183;
                        messageId = 304;
                    }
                    cellValue = 114;
                }
                ScriptEvent event12 = forType(13);
                event12.setTextId(textId);
                event12.setTitle(getPlayer() == 0 ? getGame().opponentName : null);
                event12.setPopupKind(5);
                gs.addEvent(event12);
                gs.queueMessage(6, messageId, 0, null);
                gs.addScore(getPlayer(), amount);
                // Pops the top of cellStack: with direction2 at 1, entry 0 gets the cell value and
                // is then reset to -1.
                gs.direction2--;
                gs.cellNumbers[gs.cellStack[gs.direction2]] = cellValue;
                gs.cellStack[gs.direction2] = -1;
                gs.markBoardDirty();
                done = true;
                break;
            }

            case 41:
                // Flips player between 0 and 1. Any nonzero player becomes 0.
                getGame().player = getGame().player != 0 ? 0 : 1;
                gs.addEvent(forType(2));
                done = true;
                break;

            // Only steps with column -1 act. The first call removes one from the column count and,
            // when cells remain, stores the destination in childIndex. Later calls finish once the
            // player is 1 or childIndex goes back to -1.
            case 42:
                if (getColumn() == -1) {
                    if (isFirstRun()) {
                        gs.markBoardDirty();
                        gs.columnCount--;
                        if (gs.hasAnyCell()) {
                            gs.childIndex = getDestination();
                        } else {
                            done = true;
                        }
                    } else if (getPlayer() == 1 || gs.childIndex == -1) {
                        done = true;
                    }
                }
                break;

            // Unknown types finish on their first call without touching the screen.
            default:
                done = true;
                break;
        }
        // Marks the first run as done, so isFirstRun is false from now on and time starts
        // accumulating on the next call.
        if (isFirstRun()) {
            ((int[]) getObject(0))[4] = 1;
        }
        // Early returns in type 34 happen only after the first call, so the first-run mark above
        // is always set by the first call.
        return done;
    }
}

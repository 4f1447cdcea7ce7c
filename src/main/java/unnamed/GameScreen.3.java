package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class GameScreen {

	private static final int[] VALUE_TABLE;
	public static final String[] labels;
	public static final int[] NUMBERS;

	/* Запущенные анимации перемещения (снимаются через 500 мс) */
	private Vector animations;

	/* Очередь эффектов на сетке, обрабатывается первый элемент */
	private Vector frames;

	/** Накопленное время мигания для каждого из 12 флагов */
	private int[] cellTypes;
	private int stateValue;
	/** Интервал до следующего переключения каждого флага */
	private int[] columnWidths;
	/** Текущее состояние каждого флага */
	private boolean[] enabled;

	/* Координаты целевой точки - конечная позиция для анимации этой точки */
	private int[] targetX;
	private int[] targetY;
	private int[] lineX;
	private int[] heightsCache;
	private int[] colorIndex;
	private int[] counters;
	private int[] keyCodes;
	private int[] offset;

	public Vector events;
	public int itemIndex;
	private static Vector loadedFonts;

	public static GameScreen menuScreen;
	public static GameScreen aboutScreen;
	public static GameScreen pauseScreen;
	public static GameScreen helpMenu;
	public static GameScreen parentScreen;
	public static GameScreen gridSprite;

	/* Текущие пункты для текущего меню */
	private char[][] menuItems;
	private char[][] optionLines;

	/* Курсор-стрелка перед выделенным пунктом меню */
	private GameScreen cursorSprite;

	/* Пары значений для пунктов диалога, нечётные - код события */
	private int[] lineWidths;
	private long startTime;
	private boolean animating;
	private int[] optionValues;
	private int frameCount;
	private int cardTime;
	private int dialogType;
	private int alpha;
	private int selectedOption;
	private GameScreen bufferCard;
	private GameScreen font;
	private long blinkStart;
	private Image[] frameImages;
	private long timestamp;
	private int[] frameOrder;
	private int lineTop;
	private int activeCount;
	private int spacing;
	private int blinkElapsed;
	private Game input;
	private int clickCount;

	public int bestTime;
	public int frameDelay;
	public int padding;
	public boolean dirty;
	public int scrollPos;
	public boolean active;
	public Image backImage;
	public int anchorX;
	public int cursorX;
	public boolean fadingIn;
	public GameScreen nextScreen;
	public GameScreen previousScreen;
	public int state;
	public boolean visible;
	public boolean gameOver;
	public long lastUpdate;
	public boolean waitingForKey;

	/* Подписи софт-клавиш */
	public char[] leftLabel;
	public char[] rightLabel;

	public boolean confirmed;
	public char[][] textLines;
	public int cursorY;
	public boolean blinking;
	public boolean dirty2;
	public int cursor;
	public Game effect;
	public boolean exited;
	public int selectedIndex;
	public boolean flipped;
	public boolean active3;
	public int menuMode;
	public int offsetX;
	public int anchorY2;
	public boolean dirty3;

	/* Экраны меню */
	public GameScreen bottomBar;


	public boolean update() {

		/********************************* Soft Keys *****************************************/
		switch (Game.instance.labelMode) {
		case 1:
			if (gridSprite.visible) {
				if (gridSprite.state != 2 && !gridSprite.active) {
					if (Game.instance.currentScreen() != 6 && Game.instance.currentScreen() != 4) {
						if (!gridSprite.blinking && gridSprite.confirmed) {
							leftLabel = null;
							rightLabel = (char[]) Game.instance.backLabel();
						} else {
							leftLabel = (char[]) Game.instance.menuLabel();
							rightLabel = null;
						}
					}
				} else if (gridSprite.confirmed) {
					leftLabel = (char[]) Game.instance.selectLabel();
					rightLabel = (char[]) Game.instance.backLabel();
				} else {
					leftLabel = (char[]) Game.instance.menuLabel();
					rightLabel = null;
				}
				Game.instance.rightSoftKey = rightLabel;
				Game.instance.leftSoftKey = leftLabel;
			}
			break;

		default:
			Game.instance.rightSoftKey = rightLabel;
			Game.instance.leftSoftKey = leftLabel;
			break;
		}

		if (this.lastUpdate == 0L) {
			this.lastUpdate = System.currentTimeMillis();
		}

		// шаг времени ограничен 50 мс
		int tick = (int) (System.currentTimeMillis() - this.lastUpdate);
		// Frame step is capped at 50 ms: the excess is folded into lastUpdate, so after a stall
		// timers advance by at most 50 ms instead of jumping. Example: a 180 ms gap moves
		// lastUpdate by 130 here, and the final += tick adds the remaining 50.
		if (tick > 50) {
			this.lastUpdate += tick;
			tick = 50;
			this.lastUpdate -= 50;
		}

		try {

			Event event;

			/********************************* Input *****************************************/
			if (gameOver) {

				if (active) {
					if (!input.isKeyPressed(15)) {
						if (input.isKeyPressed(16)) {
							scrollPos++;
						}
					} else {
						scrollPos--;
					}
				}

				if (!hasDialog()) {
					if (!waitingForKey) {
						switch (state) {
						case 0:
							if (Game.instance.overlayState == 0 && input.isKeyPressed(14)) {
								queueEvent(Event.create(6));
							}
							break;

						case 1:
							if (Game.instance.overlayState == 0) {
								if (input.isKeyPressed(14)) {
									selectCell(cursorX, cursorY);
								}
								if (input.isKeyPressed(15)) {
									moveCursor(1);
								}
								if (input.isKeyPressed(16)) {
									moveCursor(2);
								}
								if (input.isKeyPressed(17)) {
									moveCursor(3);
								}
								if (input.isKeyPressed(18)) {
									moveCursor(4);
								}
								if (input.isKeyPressed(1)) {
									moveCursor(3);
									moveCursor(1);
								}
								if (input.isKeyPressed(3)) {
									moveCursor(4);
									moveCursor(1);
								}
								if (input.isKeyPressed(7)) {
									moveCursor(3);
									moveCursor(2);
								}
								if (input.isKeyPressed(9)) {
									moveCursor(4);
									moveCursor(2);
								}
							}
							break;

						case 2:
							if (!input.isKeyPressed(14) && !input.isKeyPressed(21)) {
								break;
							}
							Game.instance.openScreen(15);
							break;

						case 3:
							if (!input.isKeyPressed(14) && !input.isKeyPressed(21)) {
								break;
							}
							queueEvent(Event.create(0));
							state = 0;
							active = false;
							break;

						default:
							break;
						}
					} else if (input.isKeyPressed(14) || input.isKeyPressed(21)) {
						waitingForKey = false;
						active = false;
						backImage = null;
					}
				} else {
					if (input.isKeyPressed(14)) {
						if (dialogType == 5 && this.lineWidths != null) {
							// lineWidths stores pairs per option; the odd entry (2*i+1) is the
							// event code sent for option i.
							Event optionEvent = Event.create(this.lineWidths[(this.selectedOption << 1) + 1]);
							optionEvent.setTarget(Game.instance.overlayState);
							queueEvent(optionEvent);
						}
						Event closeEvent = Event.create(19);
						closeEvent.setArgument(dialogType);
						queueEvent(closeEvent);
						// Closing the dialog clears all its data, so the arrow keys below do
						// nothing because lineWidths is now null.
						menuItems = (char[][]) null;
						optionLines = (char[][]) null;
						optionValues = null;
						this.lineWidths = null;
						frameImages = null;
						frameOrder = null;
						dialogType = 0;
					}
					// Option selection wraps around at both ends of optionLines.
					if ((input.isKeyPressed(15) || input.isKeyPressed(17)) && dialogType == 5 && this.lineWidths != null) {
						this.selectedOption--;
						if (this.selectedOption < 0) {
							this.selectedOption = optionLines.length - 1;
						}
					}
					if ((input.isKeyPressed(16) || input.isKeyPressed(18)) && dialogType == 5 && this.lineWidths != null) {
						this.selectedOption++;
						if (this.selectedOption >= optionLines.length) {
							this.selectedOption = 0;
						}
					}
				}
			}

			// Alpha bounces between 0 and 255 in steps of 5 per frame, about 51 frames each way;
			// fadingIn is true while it falls.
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

			if (blinking) {

				bufferCard.updateCell(cardTime, offset);

				// Card input is read only once offset[1] reaches the child's length, that is,
				// after the card has settled.
				if (offset[1] == bufferCard.getChild().getLengths()[1]) {

					if (!effect.isKeyPressed(15)) {
						// clickCount scrolls by (header width + 3) * 2 per press and stays within
						// four steps below zero.
						if (effect.isKeyPressed(16) && clickCount > -1 * (font.getHeaderWidth() + 3) * 2 * 4) {
							clickCount -= ((font.getHeaderWidth() + 3) * 2);
						}
					} else if (clickCount < 0) {
						clickCount += ((font.getHeaderWidth() + 3) * 2);
					}

					// With flipped there are 3 cursor choices, otherwise 2; the cursor wraps.
					int max = (flipped) ? 3 : 2;

					if (!effect.isKeyPressed(17)) {
						if (effect.isKeyPressed(18)) {
							++cursor;
							if (cursor >= max) {
								cursor = 0;
							}
						}
					} else {
						--cursor;
						if (cursor < 0) {
							cursor = max - 1;
						}
					}

					if ((effect.isKeyPressed(14)) || (effect.isKeyPressed(21))) {

						if (cursor == 0) {
							gridSprite.confirmed = false;
						}

						dirty2 = true;

						// Screen 4 opens only once per exit; if the game is not ready, dirty2
						// stays set.
						if (Game.instance.isReady() && !exited && !Game.instance.busy) {
							Game.instance.backScreen = Game.instance.screenId;
							Game.instance.setScreen(4);
							dirty2 = false;
							exited = true;
						}
					}
				}

			}

			/********************************* Execute Events *****************************************/
			int i = 0;
			// Events run in queue order; a finished event is removed and the same index is read
			// again. An unfinished event that reports isEnabled blocks every later event this
			// frame, so it acts as a barrier.
			while (i < this.events.size()) {
				event = (Event) this.events.elementAt(i);
				if (event.execute(this, tick)) {
					this.events.removeElement(event);
					continue;
				}
				if (event.isEnabled()) {
					break;
				}
				i++;
			}

			/********************************* Mode Timer *****************************************/
			if (this.active3 && this.menuMode != 0) {
				// anchorY2 of -1 restarts the timer at 0. Mode 2 falls to mode 1 after 3 s, and
				// mode 1 falls to mode 0 after another 3 s. Subtracting 3000 keeps the overshoot.
				if (this.anchorY2 != -1) {
					this.anchorY2 += tick;
				} else {
					this.anchorY2 = 0;
				}

				switch (this.menuMode) {
				case 1:
					if (3000 <= anchorY2) {
						if (gridSprite.state == 1 && gridSprite.hasAnyCell()) {
							this.dirty3 = false;
						}
						this.setMode(0);
					}
					break;

				case 2:
					if (3000 <= anchorY2) {
						this.setMode(1);
						this.anchorY2 -= 3000;
					}
					break;

				default:
					break;
				}
			}

			/******************* Increment CellType Cycle *************************/

			if (this.animating) {
				if (this.blinkStart == 0L) {
					this.blinkStart = System.currentTimeMillis();
				}

				int delta = (int) (System.currentTimeMillis() - this.blinkStart);
				this.blinkElapsed += delta;
				// Random cells are repicked about three times a second (every 333 ms); the
				// remainder is kept so the rate does not drift.
				if ((1000 / 3) < this.blinkElapsed) {
					this.blinkElapsed = this.blinkElapsed % (1000 / 3);
					this.pickRandomCells();
				}

				this.blinkStart += delta;
			}

			/***************** Update Cycle ************************************/
			if (this.startTime == 0L) {
				this.startTime = System.currentTimeMillis();
			}

			int tmpDelta = (int) (System.currentTimeMillis() - this.startTime);

			// Each of the 12 flags blinks on its own random schedule: cellTypes holds elapsed
			// time, columnWidths the interval. The while loop handles several switches in one
			// frame when a long delta has built up.
			for (int j = 0; j < 12; ++j) {
				if (this.isFlagSet(j)) {
					this.cellTypes[j] += tmpDelta;
					boolean f = this.enabled[j];
					while (this.columnWidths[j] < this.cellTypes[j]) {
						this.cellTypes[j] -= this.columnWidths[j];
						// f only records the new state; enabled[j] is read unchanged below to pick
						// the next interval range, so the range follows the state before the
						// switch. Assigned after the loop.
						f = !this.enabled[j] ? true : false;
						this.columnWidths[j] = (Game.instance.random.nextInt())
								% (this.enabled[j] ? (1 * 3500 + 250 + 1000) : (250 + 250));
						this.columnWidths[j] += 250;
					}
					this.enabled[j] = f;
				}
			}

			this.startTime += tmpDelta;

			/******************* Move the directions to destination *************************/
			for (int j = 0; j < this.animations.size(); ++j) {
				GameScreen curScreen = (GameScreen) this.animations.elementAt(j);

				int[] posArray = curScreen.lineWidths;

				long currentTime = System.currentTimeMillis();

				// Slot 4 holds the time of the previous frame; zero means the first frame, so no
				// time is added then.
				if (((long[]) curScreen.param(4))[0] != 0L) {
					((long[]) curScreen.param(3))[0] += (currentTime - ((long[]) curScreen.param(4))[0]);
				}

				int time = (int) (((long[]) curScreen.param(3))[0]);

				int[] startSCoord = (int[]) curScreen.param(5);
				((GameScreen) curScreen.param(0)).interpolatePoint(time, startSCoord);

				((long[]) curScreen.param(4))[0] = currentTime;

				/* Movement finished */
				boolean finished = (((long[]) curScreen.param(3))[0] >= 500) ? true : false;

				if (finished) {
					this.animations.removeElementAt(j);
				}
			}

			/******************* Grid effects queue *************************/
			if (!this.frames.isEmpty()) {
				GameScreen curScreen = (GameScreen) this.frames.firstElement();

				int[] posArray = curScreen.lineWidths;

				long currentTime = System.currentTimeMillis();

				if (((long[]) curScreen.param(8))[0] != 0L) {
					((long[]) curScreen.param(1))[0] += (currentTime - ((long[]) curScreen.param(8))[0]);
				}

				// Type 4 advances a step every 200 ms and lights rings of a 5x5 grid: centre, then
				// the eight around it, then the outer border. It ends after step 3.
				if (((int[]) curScreen.param(7))[0] == 4) {
					if (((long[]) curScreen.param(1))[0] >= 200) {
						((int[]) curScreen.param(2))[0]++;

						switch (((int[]) curScreen.param(2))[0]) {
						case 1:
							gridSprite.spawnParticles(1, gridSprite.centerYOf(2), gridSprite.centerXOf(2), 0);
							break;

						case 2:
							gridSprite.spawnParticles(1, gridSprite.centerYOf(1), gridSprite.centerXOf(1), 0);
							gridSprite.spawnParticles(1, gridSprite.centerYOf(1), gridSprite.centerXOf(3), 0);
							gridSprite.spawnParticles(1, gridSprite.centerYOf(1), gridSprite.centerXOf(2), 0);
							gridSprite.spawnParticles(1, gridSprite.centerYOf(2), gridSprite.centerXOf(1), 0);
							gridSprite.spawnParticles(1, gridSprite.centerYOf(2), gridSprite.centerXOf(3), 0);
							gridSprite.spawnParticles(1, gridSprite.centerYOf(3), gridSprite.centerXOf(1), 0);
							gridSprite.spawnParticles(1, gridSprite.centerYOf(3), gridSprite.centerXOf(2), 0);
							gridSprite.spawnParticles(1, gridSprite.centerYOf(3), gridSprite.centerXOf(3), 0);
							break;

						case 3:
							gridSprite.spawnParticles(1, gridSprite.centerYOf(0), gridSprite.centerXOf(0), 0);
							gridSprite.spawnParticles(1, gridSprite.centerYOf(1), gridSprite.centerXOf(0), 0);
							gridSprite.spawnParticles(1, gridSprite.centerYOf(2), gridSprite.centerXOf(0), 0);
							gridSprite.spawnParticles(1, gridSprite.centerYOf(3), gridSprite.centerXOf(0), 0);
							gridSprite.spawnParticles(1, gridSprite.centerYOf(4), gridSprite.centerXOf(0), 0);
							gridSprite.spawnParticles(1, gridSprite.centerYOf(0), gridSprite.centerXOf(1), 0);
							gridSprite.spawnParticles(1, gridSprite.centerYOf(4), gridSprite.centerXOf(1), 0);
							gridSprite.spawnParticles(1, gridSprite.centerYOf(0), gridSprite.centerXOf(2), 0);
							gridSprite.spawnParticles(1, gridSprite.centerYOf(4), gridSprite.centerXOf(2), 0);
							gridSprite.spawnParticles(1, gridSprite.centerYOf(0), gridSprite.centerXOf(3), 0);
							gridSprite.spawnParticles(1, gridSprite.centerYOf(4), gridSprite.centerXOf(3), 0);
							gridSprite.spawnParticles(1, gridSprite.centerYOf(0), gridSprite.centerXOf(4), 0);
							gridSprite.spawnParticles(1, gridSprite.centerYOf(1), gridSprite.centerXOf(4), 0);
							gridSprite.spawnParticles(1, gridSprite.centerYOf(2), gridSprite.centerXOf(4), 0);
							gridSprite.spawnParticles(1, gridSprite.centerYOf(3), gridSprite.centerXOf(4), 0);
							gridSprite.spawnParticles(1, gridSprite.centerYOf(4), gridSprite.centerXOf(4), 0);
							break;
						}

						((long[]) curScreen.param(1))[0] = 0L;
						((long[]) curScreen.param(8))[0] = 0L;
					}
					((long[]) curScreen.param(8))[0] = currentTime;

				} else if (((int[]) curScreen.param(7))[0] != 3) {
					// Type 2 uses a different colour from the default yellow -256.
					int color = -256;

					if (((int[]) curScreen.param(7))[0] == 2) {
						color = -7722014;
					}

					if (((long[]) curScreen.param(1))[0] > 60) {
						int[] onTime = (int[]) curScreen.param(0);

						int startCell = ((int[]) curScreen.param(3))[0] + 1;
						int endCell = ((int[]) curScreen.param(4))[0] - 1;

						if (endCell < 0) {
							((boolean[]) curScreen.param(5))[0] = false;
							endCell = 0;
						} else {
							gridSprite.spawnParticles(1, gridSprite.centerYOf(onTime[endCell] % 5),
									gridSprite.centerXOf(onTime[endCell] / 5), color);
						}

						if (startCell < onTime.length) {
							gridSprite.spawnParticles(1, gridSprite.centerYOf(onTime[startCell] % 5),
									gridSprite.centerXOf(onTime[startCell] / 5), color);
						} else {
							((boolean[]) curScreen.param(6))[0] = false;
							startCell = onTime.length - 1;
						}

						((int[]) curScreen.param(3))[0] = startCell;
						((int[]) curScreen.param(4))[0] = endCell;

						((long[]) curScreen.param(1))[0] = 0L;
						((long[]) curScreen.param(8))[0] = 0L;
					} else {
						((long[]) curScreen.param(8))[0] = currentTime;
					}
				} else {
					// Type 3 toggles every 40 ms and counts only off-to-on switches in slot 2, so
					// 20 flashes end it after about 1.6 s.
					if (((long[]) curScreen.param(1))[0] >= 40) {
						if (!((boolean[]) curScreen.param(6))[0]) {
							((boolean[]) curScreen.param(6))[0] = true;
							((int[]) curScreen.param(2))[0]++;
						} else {
							((boolean[]) curScreen.param(6))[0] = false;
						}

						((long[]) curScreen.param(1))[0] = 0L;
						((long[]) curScreen.param(8))[0] = 0L;
					}

					((long[]) curScreen.param(8))[0] = currentTime;
				}

				int finishTime;

				if (((int[]) curScreen.param(7))[0] != 3) {
					if (((int[]) curScreen.param(7))[0] != 4) {
						if ((!((boolean[]) curScreen.param(6))[0]) && (!((boolean[]) curScreen.param(5))[0])) {
							finishTime = 1;
						} else {
							finishTime = 0;
						}
					} else {
						finishTime = (((int[]) curScreen.param(2))[0] <= 3) ? 0 : 1;
					}
				} else {
					finishTime = (((int[]) curScreen.param(2))[0] >= 20) ? 1 : 0;
				}

				if (finishTime != 0) {
					this.frames.removeElement(curScreen);

					final int[] meta = curScreen.getMeta();
					// Every effect but type 4 leaves a text popup from slots 9 and 10 with the
					// last meta value.
					if (curScreen.getFirstValue() != 4) {
						this.addTextPopup(((int[]) curScreen.param(9))[0], ((int[]) curScreen.param(10))[0],
								meta[meta.length - 1]);
					}

					// The next effect gets its first particles here, in the same frame the old one
					// ends, so there is no blank frame between them.
					if (!this.frames.isEmpty()) {
						GameScreen nextEffect = (GameScreen) this.frames.firstElement();

						if (nextEffect.getFirstValue() != 4) {
							if (nextEffect.getFirstValue() != 3) {
								int color = -256;
								int cell = nextEffect.getMeta()[((int[]) nextEffect.param(2))[0]];

								if (nextEffect.getFirstValue() == 2) {
									color = -7722014;
								}

								gridSprite.spawnParticles(1, gridSprite.centerYOf(cell % 5),
										gridSprite.centerXOf(cell / 5), color);
							} else {
								int[] cells = nextEffect.getMeta();

								for (int k = 0; k < cells.length; ++k) {
									gridSprite.spawnParticles(1, gridSprite.centerYOf(cells[k] % 5),
											gridSprite.centerXOf(cells[k] / 5), -1);
								}
							}
						}
					}
				}
			}

			/******************* Update buttons *************************/
			this.bottomBar.advanceFrame();
			if (this.cursorSprite != null) {
				this.cursorSprite.advanceFrame();
			}

			/******************* Move particles *************************/
			if (this.timestamp == 0L) {
				this.timestamp = System.currentTimeMillis();
			}

			int am2 = (int) (System.currentTimeMillis() - this.timestamp);

			int n = 0;

			// доля секунды в формате с фиксированной точкой (12 бит)
			int scale = divFixed(am2 << 12, 1000 << 12);

			while (n < this.activeCount) {
				this.lineX[n] += mulFixed(scale, counters[n]);
				this.heightsCache[n] += mulFixed(scale, keyCodes[n]);

				// A particle is done once it passes its target on either axis in the direction it
				// moves; a zero velocity on an axis never ends it on that axis.
				if ((((this.counters[n] < 0) && (lineX[n] < targetX[n]))
						|| ((0 < counters[n]) && (targetX[n] < lineX[n])))
						|| (((this.keyCodes[n] < 0) && (heightsCache[n] < targetY[n]))
								|| ((0 < keyCodes[n]) && (targetY[n] < heightsCache[n])))) {
					// частица дошла до цели - на её место ставится последняя
					if (n < this.activeCount) {
						// Swap-remove: the last active particle is copied into slot n and n is
						// checked again, so order is not kept. All seven arrays must be copied
						// together.
						if (n < this.activeCount - 1) {
							this.targetX[n] = this.targetX[this.activeCount - 1];
							this.targetY[n] = this.targetY[this.activeCount - 1];

							this.lineX[n] = this.lineX[this.activeCount - 1];
							this.heightsCache[n] = this.heightsCache[this.activeCount - 1];

							this.counters[n] = this.counters[this.activeCount - 1];
							this.keyCodes[n] = this.keyCodes[this.activeCount - 1];
							this.colorIndex[n] = this.colorIndex[this.activeCount - 1];
						}

						this.activeCount--;
					}
					continue;
				}
				++n;
			}

			this.timestamp += am2;

			this.padding += tick;
			// dirty clears after more than 1000 ms; padding keeps counting while dirty is false
			// and only resets here.
			if (this.dirty && this.padding > (2 * 500)) {
				this.padding = 0;
				this.dirty = false;
			}
		} catch (Throwable thr) {
			thr.printStackTrace();
		}

		// Moves lastUpdate by the (possibly capped) tick even when the body threw, so the next
		// call measures from this frame; together with the block above this keeps lastUpdate level
		// with the clock.
		this.lastUpdate += tick;

		this.bestTime += tick;

		// Returns false only in state 2.
		return (this.state != 2) ? true : false;
	}
}

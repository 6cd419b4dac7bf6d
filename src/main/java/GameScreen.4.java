import com.nokia.mid.sound.Sound;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] rgbBuffer;
	private static int imageWidth;
	private static int imageHeight;
	private static boolean hasAlpha;
	// PNG chunk names
	private static byte[] trnsChunk = "tRNS".getBytes();
	private static byte[] iendChunk = "IEND".getBytes();
	private static byte[] idatChunk = "IDAT".getBytes();
	private static short[][] huffmanTables;
	private static byte[] inflateBuffer = new byte[4096];
	private static byte[] pngBuffer = new byte[273383];
	private static int pngLength;
	private static boolean pngReady;
	private static byte[] imageBuffer = new byte[273383];
	private static int imageLength;
	private static Image[] images = new Image[1302];
	private static int[] imageOffsets = new int[1302];
	private static boolean[] soundGroupLoaded;
	private static Sound[] sounds;
	private static int currentSound;
	private static boolean soundSupported = false;
	private static Font smallFont = Font.getFont(64, 1, 8);
	private static Font mediumFont = Font.getFont(64, 1, 0);
	private static Font largeFont = Font.getFont(64, 1, 16);
	private static int playingSound = -1;
	private static int queuedSound = -1;
	private static Graphics graphics = null;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static int screenWidth;
	private static int gameTime;
	private static int screenHeight;
	private static int frameDelta;
	private static boolean clipSet;
	private static int lastTime;
	private static int tickCount;
	private static int tickTime;
	private static int fps;
	private static int startTime;
	private static byte[] options;
	private static byte[] dataBytes;
	private static short[] dataShorts;
	private static int[] dataInts;
	private static boolean initialized;
	private static boolean textsLoaded;
	private static byte savedVolume;
	private static boolean keysLocked;
	private static int keyState;
	private static DataInputStream dataStream;
	private static String[] strings = new String[265];
	private static boolean[] flags = new boolean[110];
	private static int flagCount = 0;
	private static boolean paintPending;
	private static boolean paintDone;
	private static boolean gameStarted;
	private static boolean inGame;
	private static boolean gamePaused;
	public static boolean suspended;
	private static boolean repaintNeeded;
	private static GameMidlet midlet;
	public static Thread thread;
	private static GameScreen instance;
	private static int lastWaitTime;
	private static Object waitLock = new Object();
	private static boolean idle;
	private static boolean startRequested;
	private static boolean soundPrompt;
	private static boolean confirmActive;
	private static boolean soundPromptShown;
	private static boolean menuInitialized;
	private static int confirmItem;
	private static String confirmText;
	private static int[] menuItems = new int[5];
	private static int selectedIndex;
	private static int cursor;
	private static int menuCount;
	private static int menuType;
	private static int previousMenu;
	private static int scrollTop;
	private static int nextMenu;
	private static int resumeMenu;
	private static int visibleRows;
	private static int pendingMenu;
	private static int confirmCursor;
	private static boolean effectsActive;
	private static Effect[] effects;
	private static int effectCount;
	private static int effectTime;
	private static int effectX;
	private static int effectY;
	private static int spriteCount;
	private static Sprite[] sprites;
	private static int[] spriteOrder;
	private static int focusedSprite;
	private static boolean spritesSorted;
	private static boolean spritesDirty;
	private static boolean autoScroll;
	private static int selectedSprite;
	private static int cameraX;
	private static int cameraY;
	private static int scrollStartX;
	private static int scrollStartY;
	private static int scrollStartTime;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static boolean followFocus;
	private static int focusMargin;
	private static int scrollDuration;
	private static int scrollOffset;
	private static int scrollSpeed;
	private static int scrollTarget;
	private static int commandMask;
	private static int savedCommands;
	private static int pendingCommands;
	private static String statusText;
	private static short[] textLines = new short[80];
	private static int pageCount;
	private static int dialogX;
	private static int dialogY;
	private static int dialogWidth;
	private static int dialogHeight;
	private static String dialogText;
	private static boolean dialogCentered;
	private static int pageIndex;
	private static boolean menuReady;
	private static int difficulty;
	private static byte[] glyphWidths;
	private static int[] palette;
	private static int leftCommand;
	private static int rightCommand;
	private static int menuWidth;
	private static int levelX;
	private static int levelY;
	private static int menuOffset;
	private static short[] sineTable;
	private static short[] menuLayout;
	private static boolean splashDone;
	private static boolean itemLocked;
	private static int menuScale;
	private static boolean menuAnimating;
	private static int startX;
	private static int startY;
	private static int[] particles;
	private static int[] tileMap;
	private static int gravity;
	private static int[] tileFlags;
	private static short[] levelData;
	private static int levelIndex;
	private static short[] levelObjects;
	private static boolean quitRequested;
	private static boolean levelFinished;
	private static boolean levelFailed;
	private static boolean bonusCollected;
	private static boolean timeUp;
	private static boolean gameOver;
	private static int score;
	private static String scoreText;
	private static int gameState;
	private static int previousState;
	private static boolean firePressed;
	private static boolean hintShown;
	private static int timeLimit;

	public final void run() {
		initialized = false;
		paintDone = true;
		commandMask = 0;
		setOrigin(0, 0);
		scrollOffset = 0;
		scrollTarget = 0;
		scrollSpeed = 0;
		statusText = null;
		try {
			openStream("i", 0L);
			dataBytes = new byte[3112];
			readBytes(0, 3112, dataBytes);
			dataShorts = new short[3550];
			for (int i = 0; i < 3550; i++) {
				dataShorts[i] = dataStream.readShort();
			}
			dataInts = new int[65];
			for (int i = 0; i < 65; i++) {
				dataInts[i] = dataStream.readInt();
			}
			loadTexts();
		} catch (IOException e1) {
		}
		if (!initialized) {
			startTime = (int) System.currentTimeMillis();
			gameTime = 0;
			tickCount = 0;
			tickTime = 0;
			resetFrameTimer();
			// Stored options are only used when the record exists and is exactly 176 bytes;
			// anything else is replaced by zeroed defaults.
			if ((options = loadRecord("ropt")) == null || options.length != 176) {
				options = new byte[176];
				for (int i = 0; i < 176; i++) {
					options[i] = 0;
				}
				options[0] = 1;
				options[1] = 0;
			}
			// Sound starts switched off and the saved volume is parked in savedVolume; it is
			// restored only when the sound prompt's item 7 is chosen.
			options[0] = 0;
			savedVolume = options[1];
			options[1] = 0;
			applyOptions(0);
			sprites = new Sprite[10];
			spriteOrder = new int[10];
			spriteCount = 0;
			focusedSprite = -1;
			selectedSprite = -1;
			spritesDirty = false;
			spritesSorted = false;
			effectsActive = false;
			effects = new Effect[10];
			effectCount = 0;
			clearInput(true);
			soundPrompt = true;
			nextMenu = -1;
			soundPromptShown = false;
			menuInitialized = false;
			previousMenu = -1;
			resumeMenu = -1;
			pendingMenu = -1;
			confirmActive = false;
			timeLimit = 29;
			levelX = 0;
			levelY = 0;
			startX = levelX;
			startY = levelY;
			gameState = -1;
			previousState = -1;
			score = 0;
			levelFinished = false;
			levelFailed = false;
			bonusCollected = false;
			timeUp = false;
			firePressed = false;
			gameOver = false;
			setProgress(0);
			menuReady = false;
			hintShown = false;
			splashDone = false;
			int first = 1;
			int count = 14;
			// 512-entry sine table built with the cosine recurrence in 2.30 fixed point
			short[] table = new short[512];
			// Recurrence state in 2.30 fixed point: previous starts at cos(0) = 1 << 30 and
			// current at cos(one step); each new value is 2·cos(step)·current − previous.
			long previous = 1073741824L;
			long current = 1073660973L;
			table[128] = 16384;
			table[129] = 16382;
			for (int step = 2; step < 128; step++) {
				// The multiplier is 2·cos(2π/512) in 2.30, so the product is shifted right by 30
				// to stay in scale; the shift by 16 below turns 2.30 into 1.14.
				long next = (current * 2147321946L >> 30) - previous;
				// Only the first quarter (indices 128..255) is computed; the two loops below
				// mirror and negate it to fill the rest, so they must run after this one.
				table[step + 128 & 0x1ff] = (short) (int) (next >> 16);
				previous = current;
				current = next;
			}
			for (int step = 127; step >= 0; step--) {
				// Mirrors the falling quarter into indices 257..384 with the sign flipped, giving
				// the negative half-wave.
				table[384 - step & 0x1ff] = (short) -table[step + 128 & 0x1ff];
			}
			for (int step = 255; step > 0; step--) {
				// Fills the remaining indices by negating the value half a turn away; the 0x1ff
				// mask wraps indices past 511 back to the start.
				table[step + 384 & 0x1ff] = (short) -table[step + 128 & 0x1ff];
			}
			sineTable = table;
			prepareResources(0);
			// initialized is set before loadResources(0) so that a later pass through run skips
			// this whole setup block.
			initialized = true;
			loadResources(0);
			textsLoaded = true;
		}
		gameStarted = false;
		inGame = false;
		gamePaused = false;
		repaintNeeded = false;
		keysLocked = false;
		suspended = false;
		showMenu();
		flushKeys();
		// Main loop; it exits as soon as thread is cleared (stop2 sets it to null), which is why
		// thread is rechecked after each step that can take time.
		while (thread != null) {
			idle = false;
			// While suspended, poll every 100 ms instead of blocking, so a stop request still ends
			// the thread within one sleep.
			while (suspended) {
				try {
					Thread.sleep(100L);
				} catch (Exception e1) {
				}
				if (thread == null) {
					return;
				}
			}
			updateClock();
			readInput();
			if (thread == null) {
				return;
			}
			// Page scrolling applies only when command bit 1 is set; up stops at the first page
			// with zero offset, down stops at the last page.
			if (commandMask != 0 && (commandMask & 1) != 0) {
				if (isKeyPressed(131086) && !isScrolling() && (pageIndex > 0 || scrollOffset > 0)) {
					// Scroll distance scales with the frame time, so the speed stays 48 units per
					// millisecond regardless of frame rate.
					scrollBy(-frameDelta * 48);
				}
				if (isKeyPressed(131088) && !isScrolling() && pageIndex < pageCount - 1) {
					scrollBy(frameDelta * 48);
				}
			}
			if (autoScroll) {
				scrollStep(-1);
			}
			if (followFocus && focusedSprite != -1 && !sprites[focusedSprite].hidden) {
				int sprite;
				int left = spriteX(sprite = focusedSprite) + cameraX;
				int top = spriteY(sprite) + cameraY;
				int width = sprites[sprite].width;
				int height = sprites[sprite].height;
				int shiftX = 0;
				int shiftY = 0;
				// Each axis is pushed so the focused sprite keeps focusMargin inside the view; the
				// left and top checks run last and win if the sprite is larger than the view.
				if (left + width + focusMargin > viewX + viewWidth) {
					shiftX = viewX + viewWidth - left - width - focusMargin;
				}
				if (top + height + focusMargin > viewY + viewHeight) {
					shiftY = viewY + viewHeight - top - height - focusMargin;
				}
				if (left - focusMargin < viewX) {
					shiftX = viewX - left + focusMargin;
				}
				if (top - focusMargin < viewY) {
					shiftY = viewY - top + focusMargin;
				}
				int targetX = cameraX + shiftX;
				int targetY = cameraY + shiftY;
				int fromX = targetX;
				int duration = 400;
				int fromY = targetY;
				int toX = targetX;
				int clampedX = clampCameraX(targetX);
				int clampedY = clampCameraY(fromY);
				// A new eased scroll starts only when the clamped target differs from the current
				// camera, and it begins from the camera's current displayed position.
				if (clampedX != cameraX || clampedY != cameraY) {
					scrollDuration = 400;
					scrollStartX = cameraPosX();
					scrollStartY = cameraPosY();
					cameraX = clampedX;
					cameraY = clampedY;
					scrollStartTime = gameTime;
				}
			}
			for (int index = 0; index < spriteCount; index++) {
				switch (sprites[index].type) {
					case 1:
						{
							int current = index;
							Sprite sprite = sprites[current];
							int frame;
							// Type 1 sprites raise event 11 whenever their animation frame
							// changes; state[8] caches the last frame seen.
							if ((frame = animationFrame(sprites[current].animation)) != sprite.state[8]) {
								spriteEvent(current, 11);
							}
							sprite.state[8] = frame;
							break;
						}
					default:
						break;
				}
			}
			if (inGame) {
				int running;
				if (quitRequested) {
					running = 0;
				} else {
					// A running timer with a nonzero value ends the game.
					if (timerRunning() && timerValue() != 0) {
						finishGame(9);
					}
					leftCommand = -1;
					rightCommand = -1;
					if (gameOver) {
						leftCommand = 4;
						rightCommand = 78;
						if (firePressed) {
							finishGame(9);
						}
					} else {
						switch (gameState) {
							case 0:
							case 1:
							case 10:
								{
									leftCommand = options[40] > 0 ? 23 : -1;
									rightCommand = 78;
									updateGame(frameDelta);
									updatePlayer();
									updateHud();
									break;
								}
							case 3:
							case 6:
								leftCommand = 4;
								rightCommand = 78;
								if (firePressed) {
									levelFinished = true;
									nextLevel();
								}
								break;
							case 4:
								leftCommand = 1;
								rightCommand = 2;
								if (firePressed) {
									levelFinished = true;
									nextLevel();
								}
								break;
							case 5:
								{
									leftCommand = 4;
									rightCommand = 78;
									if (firePressed) {
										restartLevel();
										setState(32);
									}
									updateGame(frameDelta);
									updatePlayer();
									break;
								}
							default:
								break;
						}
					}
					int delta = frameDelta;
					// particles: 8 ints each; [4] kind, [5] remaining life
					for (int p = 0; p < particles.length; p += 8) {
						if (particles[p + 5] > 0) {
							particles[p + 5] -= delta;
							switch (particles[p + 4]) {
								case 1:
									// Kind 1 holds still until its life falls to 1000 or below,
									// then moves and gains gravity on the vertical velocity
									// (scaled down by 16).
									if (particles[p + 5] <= 1000) {
										particles[p] += delta * particles[p + 2];
										particles[p + 1] += delta * particles[p + 3];
										particles[p + 3] += delta * gravity >> 4;
									}
									break;
								default:
									break;
							}
						}
					}
					repaintNeeded = true;
					// firePressed is consumed once per frame so a single press triggers only one
					// state action.
					if (firePressed) {
						firePressed = false;
					}
					running = 1;
				}
				// Leaving the game releases level data and the sound resources of group 1 before
				// the menu is shown again.
				if (running == 0) {
					if (thread == null) {
						return;
					}
					dataShorts[2471] = 0;
					disposeResources(3);
					freeResources(3);
					int group = 1;
					if (soundSupported) {
						stopSounds(1);
						if (soundGroupLoaded[1]) {
							short first = dataShorts[2355];
							short count = dataShorts[2353];
							for (int res = first; res < first + count; res++) {
								byte kind;
								// Only entries of kind 2 own a slot in sounds; clearing that slot
								// drops the loaded sound.
								if ((kind = dataBytes[res + 3100]) == 2) {
									short soundIndex = dataShorts[res + 2356];
									sounds[soundIndex] = null;
								}
							}
							soundGroupLoaded[1] = false;
						}
					}
					tileMap = null;
					levelData = null;
					tileFlags = null;
					freeResources(4);
					disposeResources(4);
					freeResources(5 + levelIndex);
					levelObjects = null;
					resetFrameTimer();
					gameStarted = false;
					inGame = false;
					repaintNeeded = false;
					showMenu();
					flushKeys();
				}
			} else if (!updateScene()) {
				if (thread == null) {
					return;
				}
				repaintNeeded = false;
				inGame = true;
				if (!gameStarted) {
					unloadMenu();
					resetFrameTimer();
					gameStarted = true;
					startGame();
				} else if (dialogText != null) {
					showDialog(dialogX, dialogY, dialogText, dialogWidth, dialogHeight, false, dialogCentered);
					commandMask = pendingCommands;
				}
				flushKeys();
			}
			if (thread == null) {
				return;
			}
			updateSound();
			if (repaintNeeded) {
				instance.requestRepaint();
				// Waits until the paint pass has finished and no further paint was requested while
				// yielding, so game state is not changed in the middle of drawing.
				do {
					paintPending = false;
					try {
						Thread.yield();
					} catch (Exception e1) {
					}
				} while (!paintDone || paintPending);
				repaintNeeded = false;
			} else {
				if (thread == null) {
					return;
				}
				try {
					Thread.yield();
				} catch (Exception e1) {
				}
			}
			// When in the menu and idle, the thread blocks on waitLock for up to 10 s, at most
			// once per 10 s.
			if (!inGame & idle & lastWaitTime + 10000 < (int) System.currentTimeMillis()) {
				synchronized (waitLock) {
					try {
						waitLock.wait(10000L);
					} catch (Exception e1) {
						lastWaitTime = (int) System.currentTimeMillis();
					}
				}
			}
		}
	}

	public static void stop2() {
		thread = null;
		stopSound();
		saveOptions();
	}

	private static void exitApp() {
		GameMidlet app;
		(app = midlet).destroyApp(false);
	}

	private static void restartGame() {
		int group = 1;
		stopSound();
		inGame = false;
		showMenu();
	}

	private static void showMenu() {
		// While the sound prompt is pending, only the prompt is set up, and the normal menu is
		// skipped.
		if (soundPrompt) {
			loadResources(1);
			prepareResources(1);
			options[0] = 0;
			canSelect(7);
			return;
		}
		startRequested = false;
		selectedIndex = -1;
		if (gameStarted) {
			if (resumeMenu != -1) {
				openMenu(resumeMenu);
				resumeMenu = -1;
			} else {
				openMenu(2);
			}
			stopSound();
			return;
		}
		loadResources(2);
		prepareResources(2);
		if (!menuInitialized) {
			try {
				String appProperty;
				// A missing or empty application property sets data entry 2495 to 2; an exception
				// while reading it has the same effect.
				if ((appProperty = ((MIDlet) midlet).getAppProperty("X-Mrg-GMG-URL")) == null || appProperty.equals("")) {
					dataShorts[2495] = 2;
				}
			} catch (Exception e1) {
				dataShorts[2495] = 2;
			}
			int group = 1;
			int entry = 14;
			int base = 0;
			int firstPick = randomInt(0, 1);
			short listStart = dataShorts[2423];
			short slotCount = dataShorts[2368 + (listStart + 4 + firstPick)];
			int insertedEntry = 14;
			// insertAt is drawn from 0..slotCount, and the loop below moves later entries up one
			// place before item 14 is written there.
			int insertAt = randomInt(0, slotCount);
			int value = insertedEntry;
			short menuStart = dataShorts[0 + 2423];
			// shift the entries up to make room at the random position
			for (int pos = dataShorts[2368 + (menuStart + 2)] - 1; pos > insertAt; pos--) {
				dataShorts[2368 + (menuStart + pos + 3)] = dataShorts[2368 + (menuStart + pos + 2)];
			}
			dataShorts[2368 + (menuStart + insertAt + 3)] = (short) value;
			if (!menuInitialized) {
				menuAnimating = false;
				menuScale = 256;
				leftCommand = -1;
				rightCommand = -1;
				menuOffset = 0;
				itemLocked = false;
				menuWidth = 120;
				if (textsLoaded) {
					int widest = 0;
					// The menu width is capped at 120 but shrinks to the widest of strings 40..47
					// in font 3.
					for (int line = 0; line < 8; line++) {
						int width;
						if ((width = textWidth(3, strings[line + 40])) > widest) {
							widest = width;
						}
					}
					if (widest < menuWidth) {
						menuWidth = widest;
					}
				}
				Object unusedObject = null;
				int paletteBytes = 96;
				int paletteStart = 0;
				int paletteIndex = 0;
				int[] colors = new int[24];
				byte[] raw = readResource(0, 0, 96, (byte[]) null);
				for (int pos = 0; pos < 96; pos += 4) {
					// Each palette colour is four big-endian bytes, giving 24 ARGB ints from the
					// first 96 bytes of resource 0.
					colors[pos >> 2] = ((raw[pos] & 0xff) << 24) + ((raw[pos + 1] & 0xff) << 16) + ((raw[pos + 2] & 0xff) << 8)
							+ (raw[pos + 3] & 0xff);
				}
				palette = colors;
				glyphWidths = readResource(0, 96, 74, (byte[]) null);
				menuLayout = readShorts(dataInts[35], dataInts[36], dataInts[37], (short[]) null);
				if (options[3] != 1) {
					showIntro();
				}
				dataShorts[2451] = 2;
				layoutMenu(20, menuHeight());
				menuReady = true;
				buildMenu();
				menuInitialized = true;
			}
		}
		openMenu(0);
		if (nextMenu != -1) {
			openMenu(nextMenu);
			nextMenu = -1;
		}
	}

	private static void unloadMenu() {
		freeResources(2);
		disposeResources(2);
		confirmText = null;
	}

	private static boolean updateScene() {
		if (soundPrompt) {
			if (!soundPromptShown && !confirmActive) {
				splashDone = false;
				showSplash(1);
				soundPromptShown = true;
			}
			repaintNeeded = true;
			return true;
		}
		if (startRequested) {
			return false;
		}
		// Keeps the cursor inside the visible window of visibleRows rows by moving scrollTop one
		// row at a time.
		while (scrollTop > cursor) {
			scrollTop--;
		}
		while (scrollTop + visibleRows <= cursor) {
			scrollTop++;
		}
		updateMenuScroll();
		repaintNeeded = true;
		return true;
	}

	private static boolean canSelect(int item) {
		// Slot 1 of an item's four-short record marks whether it needs confirmation; the first
		// selection opens the dialog and returns false, and only the confirmed call goes through.
		short needsConfirm = dataShorts[2437 + ((item << 2) + 1)];
		if (!confirmActive && needsConfirm == 1) {
			confirmActive = true;
			confirmItem = item;
			savedCommands = commandMask;
			int selected = item;
			// Item 8 uses its own confirmation text; other items build one from string 3 and the
			// name found in slot 3.
			if ((confirmText = item == 8 ? strings[117] : null) == null) {
				confirmText = formatText(strings[3], strings[dataShorts[2437 + ((item << 2) + 3)]], 1);
			}
			showMessage(3, new StringBuffer().append("\u0016").append(confirmText).toString(), 18, lineHeight(), 140,
					185 - lineHeight(), 0, 0, 15, false);
			setCommands(-1, false);
			confirmCursor = 0;
			return false;
		}
		return true;
	}

	private static void activateItem(int item, int action) {
		short kind = dataShorts[2437 + (item << 2)];
		short value = dataShorts[2437 + ((item << 2) + 1)];
		// Choosing item 14 clears the scores in addition to the normal handling for its kind.
		if (action == 1 && item == 14) {
			clearScores();
		}
		if (kind == 1 && action == 1) {
			openMenu(value);
		}
		if (kind == 4 && action == 1) {
			// Kind 4 toggles an option between 0 and 1; option 0 is sound, so turning it off stops
			// playback at once.
			options[value] = (byte) (1 - options[value]);
			saveOptions();
			if (value == 0) {
				stopSound();
			}
			optionChanged(value);
		}
		if (kind == 5) {
			if (action == 1) {
				// Kind 5 adjusts a graded option: action 1 passes 100, while actions 2 and 3 step
				// it by +1 and −1.
				adjustOption(value, 100);
			}
			if (action == 2) {
				adjustOption(value, 1);
			}
			if (action == 3) {
				adjustOption(value, -1);
			}
			if (value == 0 && options[value] == 0) {
				stopSound();
			}
			saveOptions();
			optionChanged(value);
		}
		if (kind == 2 && action == 1 && canSelect(item)) {
			int selected = item;
			if (item == 9) {
				startRequested = true;
			}
			if (selected == 5) {
				exitApp();
			}
			if (selected == 11) {
				showInfo();
			}
			if (selected == 12) {
				// Item 12 confirms by rerunning the stored item; on that call confirmActive is
				// still true, so canSelect lets it through, and the flag is cleared afterwards.
				activateItem(confirmItem, 1);
				confirmActive = false;
				setCommands(savedCommands, false);
			}
			if (selected == 13) {
				confirmActive = false;
				setCommands(savedCommands, false);
			}
			if (selected == 8) {
				resetGame();
			}
			if (selected == 7) {
				options[1] = savedVolume;
				if (options[1] == 0) {
					// When the stored volume is 0, enabling sound falls back to a volume of 40.
					options[1] = 40;
				}
				options[0] = 1;
				setVolume(options[1]);
			}
		}
		if (kind == 3 && action == 1 && canSelect(item)) {
			int selected = item;
			if (item == 10) {
				newGame();
				loadLevel();
				difficulty = options[6];
				// Option 8 decides which menu opens after the game: 1 gives menu 10, 0 gives menu
				// 12, and 2 sets none.
				if (options[8] != 2) {
					int menu;
					nextMenu = menu = options[8] == 1 ? 10 : 12;
				}
				startRequested = true;
				enterGame();
				return;
			}
			if (selected == 8) {
				showIntro();
				return;
			}
			if (selected == 15) {
				openMenu(8);
			}
		}
	}

	private static void checkLock(int item) {
		if (menuType == 2 && !hasAttribute(item, 43)) {
			int entry = menuItems[selectedIndex];
			int selected = item;
			boolean locked;
			if (!(locked = itemLocked)) {
				int offset = 0;
				int target = selected;
				int source = entry;
			}
		}
	}

	private static void resetSelection() {
		selectedIndex = -1;
	}
}

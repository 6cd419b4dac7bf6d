import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Main canvas of the game.
 */
public final class GameScreen extends GameCanvas
		implements Runnable {
	private static int[] cacheBuffer;
	private static int color;
	private static int cacheValue;

	/** PNG chunk types */
	private static byte[] IMAGE_CHUNK_IHDR = "IHDR".getBytes();
	private static byte[] IMAGE_CHUNK_PLTE = "PLTE".getBytes();
	private static byte[] IMAGE_CHUNK_IEND = "IEND".getBytes();
	private static byte[] IMAGE_CHUNK_IDAT = "IDAT".getBytes();

	private static short[][] palettes;

	private static boolean palettesLoaded = false;

	/** 4 KB buffer */
	private static byte[] dataStreamBuffer = new byte[4096];
	private static byte[] dataBuffer =
			new byte[273383];

	private static int offset;

	private static int numTiles;

	private static int addScoreCoin;

	private static byte[] data1 =
			new byte[273383];
	/** List of images */
	private static Image images[] =
			new Image[1302];
	/** Which sound groups are loaded */
	private static boolean[] frameLoaded;

	/** The Sound objects */
	private static Sound sounds[];
	
	/** Sound currently playing, -1 for none */
	private static int soundIndex;
	/** Set once the sound arrays have been created */
	private static boolean soundsMuted = false;
	/** Built-in fonts for font numbers 0, 1, 2 and 16 */
	private static Font fontUncompressed =
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private static Font fontProportional =
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private static Font fontMonospaced =
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	private static Font fontMonospaced2 =
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Graphics the font was last set on
	 */
	private static Graphics graphics = null;
	/** Frame number at which the font was last set */
	private static int lastKey = -1;

	/** Clip rectangle */
	private static int cameraX3;
	private static int cameraY3;
	private static int clipWidth2;
	private static int clipHeight2;

	/**
	 * Time measurement
	 */
	private static int scrollX;
	private static int cameraX4;
	private static int cameraY4;
	private static int frameDelta;
	private static boolean blinkOn;
	private static int blinkTime;
	private static boolean flagged;
	private static int currentElapsed;
	private static int cameraX5;
	private static int cameraY5;
	private static int averageDelta;
	private static int bannerY;


	/** Times of the last four frames */
	private static int[] dirKeys = new int[4];

	/** Options record */
	private static byte[] saveData;
	private static byte[] dataBytes;
	/** Game data table */
	private static short[] data0;

	private static int[] configValues;

	private static boolean dirtyLayout;
	private static boolean assetsReady;

	/** Currently open resource stream */
	private static DataInputStream dataStream;

	/**
	 * String list
	 */
	private static String[] strings =
			new String[265];
	/**
	 * Queued key codes
	 */
	private static int[] keyQueue =
			new int[20];
	private static boolean[] flags =
			new boolean[110];
	/** Is this a key pressed event? */
	private static boolean[] flags2 =
			new boolean[20];

	/** Number of queued key events */
	private static int elapsed = 0;
	private static boolean dirty2;
	
	/** Graphics object */
	private static Graphics backBuffer;
	
	private static boolean inMenu;
	
	private static boolean gameActive;
	
	/** Set in hideNotify, cleared in showNotify */
	public static boolean hidden;
	private static boolean blinkOn2;
	
	private static GameScreen instance;
	
	private static int lastKeyTime;

	/** Lock for key event */
	private static Object lock = new Object();
	private static boolean dialogOpen;
	private static boolean dragging;
	
	private static int jumpTarget;

	private static int bonusTimer;
	private static boolean hideHud;
	private static boolean gameOver2;
	/** Time of the last waitForPaint() call from tick() */
	private static int idleTime;

	/**
	 * Draws a tile
	 * @param img Image to draw
	 * @param x Draw coordinates
	 * @param y
	 * @param anchor Anchor direction
	 * @param transform Transformation
	 */
	private static void drawTile(int img, int x, int y, int anchor, int transform) {
		final int W = getFrameWidth(img);
		final int H = getFrameHeight(img);

		// In these transforms, height and width are swapped
		final int width = (transform == 1
				|| transform == 3
				|| transform == 6
				|| transform == 7)
				? H : W;
		// If W equals H, both branches give the same value.
		final int height = (width == W) ? H : W;

		x -= tileOffsetX(anchor, width);
		y -= tileOffsetY(anchor, height);

		int imgToDraw = findFrameIndex(img, transform);
		backBuffer.drawImage(images[imgToDraw], x, y, 0);
	}

	/* * *
	 * SOUND
	 * * */
	private static void setSoundVolume(int vol) {
		if (sounds != null) {
			// For example, vol 40 gives gain 160, and vol 70 gives 280, which is capped to 255.
			int gain = vol << 2; // Multiply by 4, capped at 255
			if (gain > 255) {
				gain = 255;
			}
			for (int i = 0; i < 11; i++) {
				if (sounds[i] != null) {
					sounds[i].setGain(gain);
				}
			}
		}
	}

	private static void loadSoundGroup(int groupId) {
		// soundsMuted is really "arrays created". The first call allocates sounds and frameLoaded
		// and marks no sound as playing.
		if (!soundsMuted) {
			frameLoaded =
					new boolean[2];
			sounds =
					new Sound[11];
			soundIndex = -1;
			for (int i = 0;
					i < 2;
					i++) {
				frameLoaded[i] = false;
			}
			soundsMuted = true;
		}
		if (frameLoaded[groupId]) {
			return;
		} // Already loaded
		short start = data0[groupId + 2354];
		short num = data0[groupId + 2352];
		openResource("s", configValues[start + 5]);
		// Each entry in the group is read in stream order from the "s" resource. Only handler type
		// 2 creates a Sound. Read or creation failures are ignored, and the group is still marked
		// loaded below.
		for (int i = start; i < start + num; i++) {
			tick(3, i);
			byte handlerType = dataBytes[i + 3100];
			int len = configValues[i + 17];
			short sound_index = data0[i + 2356];
			byte[] sound = new byte[len];
			try {
				readFully(0, len, sound);
				switch (handlerType) {
					case 2:
						sounds[sound_index] = new Sound(sound, 1);
						break;
					default:
						; // Not implemented
				}
			} catch (Exception e) {
				;
			}
		}
		frameLoaded[groupId] = true;
	}

	private static void playSound(int sound, int loopTimes) {
		byte handler = dataBytes[sound + 3100];
		// A zero in the first option byte turns sound off, as does handler 0.
		if (saveData[0] == 0
				|| handler == 0) {
			return;
		}

		stopAllSounds();

		short sound_index = data0[sound + 2356];
		switch (handler) {
			case 2:
				if (soundIndex != -1) {
					stopSound(soundIndex);
				}
				try {
					sounds[sound_index].play(loopTimes);
				} catch (Exception e) {
				}
				// soundIndex holds the sound id, not the slot in sounds. stopSound compares
				// against the id.
				soundIndex = sound;
				break;
			default:
				break;

		}
	}

	private static void stopSound(int sound) {
		short sound_index = data0[sound + 2356];
		byte handler = dataBytes[sound + 3100];
		switch (handler) {
			case 2:
				// Only the sound currently playing is stopped. Other sounds are left alone.
				if (sound != soundIndex) {
					return;
				}
				soundIndex = -1;
				try {
					sounds[sound_index].stop();
				} catch (Exception e) {
				}
				break;
			default:
				break;
		}
	}

	private static void stopSoundGroup(int groupId) {
		if (!frameLoaded[groupId]) {
			return;
		} // Nothing was loaded

		short start = data0[groupId + 2354];
		short num = data0[groupId + 2352];
		for (int i = start; i < start + num; i++) {
			stopSound(i);
		}
	}

	private static void stopAllSounds() {
		if (!soundsMuted) {
			return;
		} // Nothing to be stopped
		for (int i = 0;
				i < 2;
				i++) {
			stopSoundGroup(i);
		}
	}

	/* * *
	 * FONTS AND TEXT
	 * * */
	/*
	 * X offset for anchor
	 */
	private static int tileOffsetX(int anchor, int width) {
		// HCENTER is tested before RIGHT, so it wins if both are set.
		if ((anchor & Graphics.HCENTER) != 0) {
			return width >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			return width;
		}

		return 0;
	}

	/**
	 * Y offset for anchor
	 * @param anchor
	 * @param height
	 */
	private static int tileOffsetY(int anchor, int height) {
		if ((anchor & Graphics.VCENTER) != 0) {
			return height >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			return height;
		}

		return 0;
	}

	/** Draw string with styles and offset */
	private static void drawText(int styles, String text,
			int x, int y, int anchor) {
		// Image fonts are drawn TOP|LEFT, so the anchor is applied here by hand. The built-in
		// fonts get the anchor directly in drawString.
		if ((styles & 0x7f) >= 3) {
			x -= tileOffsetX(anchor, textWidth(styles, text));
			y -= tileOffsetY(anchor, fontHeight(styles));
		}
		// get local control over the graphics object
		final Graphics g = backBuffer;
		// set the font if it's new
		final int fontNo = styles & 0x7f;
		final Graphics graphics = g;
		final int currentClip = fontNo & 0x7f;
		// The font is set again whenever the Graphics object changes, the frame changes (scrollX),
		// or the font number changes. The cache therefore lasts at most one frame.
		if (GameScreen.graphics != graphics
				|| lastKey != scrollX
				|| cachedFontId != currentClip) {
			GameScreen.graphics = graphics;
			lastKey = scrollX;
			cachedFontId = currentClip;
			graphics.setFont(fontFor(currentClip));
		}
		// Fonts numbered 3 and up are drawn from image tiles
		if ((styles & 0x7f) >= 3) {
			int tx = x, ty = y;
			final int fn = fontNo;
			final String s = text;
			for (int i = 0; i < s.length(); ++i) {
				final int c = indexOfChar(fn, s.charAt(i));
				// The stored tile number is one higher than the image index, which is why f - 1 is
				// passed on.
				final short f = data0[2518
						+ (data0[2513 + (fn - 3)] + c)];
				// A glyph value of 0 means there is no tile to draw. The pen still advances by the
				// glyph width.
				if (f > 0) {
					drawTile(f - 1,
							tx + dataBytes[1032 + (data0[38
							+ (fn - 3)] + c)],
							ty + dataBytes[2064 + (data0[43
							+ (fn - 3)] + c)],
							Graphics.TOP | Graphics.LEFT,
							0);
				}
				tx += dataBytes[0
						+ (data0[33 + (fn - 3)] + c)];
			}// for
		} else {
			backBuffer.drawString(text, x, y, anchor);
		}
	}

	/** Style-aware text width measurer */
	private static int textWidth(int styles, String text) {
		if ((styles & 0x7f) >= 3) {
			int w = 0;
			final int fn = styles & 0x7f;
			final String s = text;
			for (int i = 0; i < s.length(); ++i) {
				final int c = indexOfChar(fn, s.charAt(i));
				w +=
						dataBytes[0 + (data0[33
								+ (fn - 3)] + c)];
			}
			return w;
		}
		final Font f = fontFor(styles);
		return f.stringWidth(text);
	}
	
	private static int cachedFontId = -1;
	private static Font fontFor(int fontNo) {
		switch (fontNo & 0x7f) {
			case 0:
				return fontUncompressed;
			case 1:
				return fontProportional;
			case 2:
				return fontMonospaced;
			case 16:
				return fontMonospaced2;
		}
		// Font numbers other than 0, 1, 2 and 16 below 3 give null here.
		return null;
	}

	/** Style-aware font height measurer */
	private static int fontHeight(int styles) {
		if ((styles & 0x7f) >= 3) {
			return dataBytes[3096 + (styles & 0x7f)
					- 3];
		}

		switch (styles & 0x7f) {
			case 0:
				return fontUncompressed.getHeight();
			case 1:
				return fontProportional.getHeight();
			case 2:
				return fontMonospaced.getHeight();
			case 16:
				return fontMonospaced2.getHeight();
		}

		// Unknown built-in font numbers give -1.
		return -1;
	}

	/* ___***___ CLIPPING ___***___ */
	private static void setClip(int x, int y, int w, int h) {
		cameraX3 = x;
		cameraY3 = y;
		clipWidth2 = w;
		clipHeight2 = h;
		backBuffer.setClip(cameraX3, cameraY3, clipWidth2, clipHeight2);
	}

	/* ___***___ DRAWING ___***___ */

	/**
	 * Fill axis-aligned horizontal line
	 */
	private static void fillHLine(int x1, int y, int x2) {
		if (x2 < x1) {
			int temp = x1;
			x1 = x2;
			x2 = temp;
		}

		// The width is x2 - x1, so the right end is not filled and equal x values fill nothing.
		backBuffer.fillRect(x1, y, x2 - x1, 1);
	}

	private static void fillTriangle(int x0, int y0,
			int x1, int y1,
			int x2, int y2) {
		// Sort by y
		if (y1 < y0) {
			int tempy = y1;
			y1 = y0;
			y0 = tempy;
			int tempx = x1;
			x1 = x0;
			x0 = tempx;
		}
		if (y2 < y1) {
			int tempy = y2;
			y2 = y1;
			y1 = tempy;
			int tempx = x2;
			x2 = x1;
			x1 = tempx;
		}
		if (y1 < y0) {
			int tempy = y1;
			y1 = y0;
			y0 = tempy;
			int tempx = x1;
			x1 = x0;
			x0 = tempx;
		}

		// Only visible if within the screen bounds
		if (!((y2 < 0) || (y0 > 208))) {
			int dy1 = y1 - y0;
			int dy2 = y2 - y0;
			int dy3 = y2 - y1;
			// Fixed point 24.8 slopes
			int dx1 = 0, dx2 = 0, dx3 = 0;
			if (dy1 != 0) {
				// The slopes are 24.8 fixed point. For example, a 10 px horizontal change over 4
				// rows gives 640, which is 2.5 px per row. A zero height leaves the slope at 0, so
				// nothing divides by zero.
				dx1 = ((x1 - x0) << 8) / dy1;
			}
			if (dy2 != 0) {
				dx2 = ((x2 - x0) << 8) / dy2;
			}
			if (dy3 != 0) {
				dx3 = ((x2 - x1) << 8) / dy3;
			}
			int xx1 = 0;
			int xx2 = 0;

			for (int y = y0; y < y1; y++) {
				// Rasterize upper part
				fillHLine(x0 + (xx1 >> 8), y, x0 + (xx2 >> 8));
				xx1 += dx1;
				xx2 += dx2;
			}

			// The long edge keeps its accumulator across both halves. Only the short-edge
			// accumulator restarts, from x1.
			xx1 = 0;

			for (int y = y1; y < y2; y++) {
				// Rasterize lower part
				fillHLine(x1 + (xx1 >> 8), y, x0 + (xx2 >> 8));
				xx1 += dx3;
				xx2 += dx2;
			}
		}
	}

	/* * *
	 * TIMING, KEYCODES AND INPUT
	 * * */
	/* ___***___ TIMING ___***___ */
	/** Reset the timer status */
	private static void resetTimer() {
		scrollX = 0;
		cameraY5 = 0;
		frameDelta = 0;
		cameraY4 = 0;

		flagged = false;
		cameraX4 = (int) System.currentTimeMillis() - bannerY;
		for (int i = 0; i < 4; i++) {
			dirKeys[i] = 0;
		}

		blinkOn = true;
		blinkTime = 0;
	}

	/**
	 * Advances the frame timer
	 */
	private static void updateTimer() {
		++scrollX;
		cameraX5 = cameraX4;
		currentElapsed = ((int) System.currentTimeMillis() - bannerY);
		int interval = currentElapsed - cameraX5;

		// Keep the last four frame times
		for (int i = 0; i < 3; i++) {
			dirKeys[i] = dirKeys[i + 1];
		}
		dirKeys[3] = currentElapsed;
		if (cameraY5 < 4) {
			++cameraY5;
		}

		if (cameraY5 > 1) {
			// Average frame time
			averageDelta = ((currentElapsed - dirKeys[4 - cameraY5])
					/ (cameraY5 - 1));
		} else {
			averageDelta = 0;
		}

		// Advance by the average and move a quarter of the way to real time
		frameDelta = cameraX4;
		cameraX4 += averageDelta;
		// Moves a quarter of the remaining gap toward real time. For example, if cameraX4 is 200
		// after adding the average and currentElapsed is 240, cameraX4 becomes 210. This smooths
		// jitter without drifting away from real time.
		cameraX4 += (currentElapsed - cameraX4) >> 2;
		frameDelta = cameraX4 - frameDelta;

		// interval is the raw change since the previous frame. A jump of more than one second
		// either way replaces the smoothed step with 10.
		if (interval < -1000
				|| interval > 1000) {
			// Clock jumped: use a fixed step
			frameDelta = 10;
		}
		if (frameDelta < 0) {
			frameDelta = 0;
		}

		if (gameActive) {
			cameraY4 += frameDelta;
		}
		// blinkOn flips every 300 ms of smoothed time.
		if (cameraX4 - blinkTime > 300) {
			blinkOn = !blinkOn;
			blinkTime = cameraX4;
		}
	}

	/* ___***___ OPTIONS ___***___ */
	private static void saveOptions() {
		writeRecord("ropt", saveData);
	}

	/** Stores a big-endian int in the options */
	private static void writeOptionInt(int start, int value) {
		// Big-endian byte order. For example, 0x01020304 is stored as the bytes 1, 2, 3, 4.
		saveData[start + 0] = (byte) (value >> 24);
		saveData[start + 1] = (byte) (value >> 16);
		saveData[start + 2] = (byte) (value >> 8);
		saveData[start + 3] = (byte) (value >> 0);
	}

	private static int readOptionInt(int start) {
		// Each byte is masked with 0xff so that negative bytes do not sign-extend into the higher
		// bits.
		return ((saveData[start + 0] & 0xff) << 24)
				| ((saveData[start + 1] & 0xff) << 16)
				| ((saveData[start + 2] & 0xff) << 8)
				| (saveData[start + 3] & 0xff);
	}

	/** Advances the timer and calls waitForPaint() at most every 300 ms */
	private static void tick(int type, int val) {
		// This does nothing until dirtyLayout is set, so loading before that neither advances the
		// timer nor repaints.
		if (!dirtyLayout) {
			return;
		}

		updateTimer();

		if (cameraX4 - idleTime > 300) {
			waitForPaint();
			idleTime = cameraX4;
		}
	}

	/* * *
	 * APPLICATION
	 * * */
	public final void hideNotify() {
		if (dialogOpen && !dragging) {
			// keyPressed adds 50 again, so this queues the key code stored at data0[18].
			instance.keyPressed(data0[18] - 50);
		}
		stopAllSounds();
		if (gameActive) {
			// Leaving the screen while a game is running calls restartGame before hidden is set.
			restartGame();
		}

		hidden = true;
	}

	public final void showNotify() {
		if (assetsReady) {
			if (!gameActive) {
				if (inMenu) {
					reset();
					resumeGame();
					gameOver2 = true;
				}
			}
			if (!inMenu && (gameActive || !inMenu)) {
				hideHud = false;
				pauseGame();
			} else {
				stopAllSounds();
			}
		}

		resetKeyState();
		blinkOn2 = true;
		if (dialogOpen && !dragging) {
			instance.keyPressed(data0[18] - 50);
		}
		hidden = false;
	}

	/* * *
	 * RECORD STORES
	 * * */
	/**
	 * @param id  Name of the record store
	 */
	private static byte[] readRecord(String id) {
		RecordStore rs = null;
		byte[] data = null;
		try {
			// Only record 1 is read. A missing store or record returns null.
			rs = RecordStore.openRecordStore(id, false);
			data = rs.getRecord(1);
		} catch (Exception e) {
		}

		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}

		return data;
	}

	private static boolean writeRecord(String id, byte[] data) {
		RecordStore rs = null;
		boolean ok = true;

		try {
			rs = RecordStore.openRecordStore(id, true /* if not found, automatically create */);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(data, 0, data.length);
			data = baos.toByteArray();
			// Each store keeps a single record. It is added the first time and overwritten as
			// record 1 after that.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			// Any failure returns false. The store is still closed below.
			ok = false;
		}

		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}

		return ok;
	}

	private static void deleteAllRecords() {
		String[] recordStores = RecordStore.listRecordStores();
		for (int i = 0; i < recordStores.length; i++) {
			try {
				RecordStore.deleteRecordStore(recordStores[i]);
			} catch (Exception e) {
			}
		}
		// The application exits after every record store has been deleted, even if some deletions
		// failed.
		exitApp();
	}

	/* * *
	 * RESOURCE READER (FROM INPUTSTREAM)
	 * * */
	private static void closeResource() {
		if (dataStream != null) {
			try {
				dataStream.close();
			} catch (Exception e) {
			}
			dataStream = null;
		}
	}

	/** Opens a resource file and skips to the given offset */
	private static void openResource(String type, long offset) {
		DataInputStream readResource = null;
		try {
			tick(4, ((int) offset));
			// The previous stream is closed first. On any error dataStream stays null.
			closeResource();
			readResource =
					new DataInputStream(instance.getClass()
							.getResourceAsStream("/" + type));
			// skip may skip fewer bytes than asked, so it is repeated until the offset is reached.
			while (offset > 0) {
				offset -= readResource.skip(offset);
			}
			dataStream = readResource;
		} catch (Exception e) {
		}
	}

	private static void readFully(int offset, int length, byte[] data)
			throws IOException {
		// read may return fewer bytes than asked, so reading repeats until length bytes have
		// arrived.
		while (length > 0) {
			int len = dataStream.read(data, offset, length);
			offset += len;
			length -= len;
		}
	}

	/* * *
	 * RESOURCE READER (FROM BYTE ARRAYS/BLOCKS)
	 * * */
	private static byte[] loadByteBlock(int block,
			int offset, int length, byte[] src) {
		byte[] b = new byte[length];
		try {
			openResource("b" + block, offset);
			readFully(0, length, b);
			closeResource();
		} catch (IOException ex) {
			;
		}
		return b;
	}

	private static short[] loadShortBlock(int block, int offset,
			int length, short[] src) {
		// Returns array of BIG ENDIAN shorts
		short[] src2 = new short[length >> 1];
		byte[] tmp = loadByteBlock(block, offset, length, null);
		// length is in bytes and yields length / 2 shorts. For example, the bytes 0x12, 0x34
		// become 0x1234.
		for (int i = 0; i < length; i += 2) {
			src2[i >> 1] = (short) (((tmp[i] & 0xFF) << 8)
					+ (tmp[i + 1] & 0xFF));
		}
		return src2;
	}

	/** Loads strings from resource when needed */
	
	private static void clearStringGroup(int string) {
		// Group n covers the strings from data0[1085 + n] up to, but not including, data0[1086 +
		// n].
		for (int i = data0[string + 1085];
				i < data0[1085 + (string + 1)];
				i++) {
			strings[i] = null;
		}
	}

	private static void loadStringGroup(int string) {
		// First check if this string is already loaded
		if ((strings[data0[string + 1085]]) != null) {
			return;
		}

		try {
			openResource("l", configValues[string + 0]);
			for (int i = data0[string + 1085];
					i < data0[1085 + (string + 1)];
					i++) {
				strings[i] = dataStream.readUTF();
			}
			closeResource();
		} catch (Exception ex) {
			;
		}
	}
	
	/** Replaces the first "%n" in s with r */
	private static String replacePlaceholder(String s, String r, int n) {
		String token = "%" + n;
		int i = s.indexOf(token);
		if (i == -1) {
			return s;
		}

		// Only the first "%n" is replaced. For example, "%1 of %1" with r = "3" gives "3 of %1".
		return (s.substring(0, i) + r + s.substring(i + token.length(), s.length()));
	}

	/* * *
	 * KEYCODES AND INPUT
	 * * */
	/**
	 * Reset key state
	 */
	private static void resetKeyState() {
		elapsed = 0;
		for (int i = 0; i < 110; i++) {
			flags[i] = false;
		}
	}

	/**
	 * Capture a key event
	 */
	public final void keyPressed(int keyCode) {
		lastKeyTime = (int) System.currentTimeMillis();

		boolean ok;
		synchronized (lock) {
			lock.notifyAll();
			// Key codes from -50 to 59 are kept and shifted by 50 into 0..109, the size of flags.
			// Anything outside that range is dropped after waking the waiters on lock.
			ok = (keyCode + 50) >= 110 || keyCode < -50;
		}
		if (ok) {
			return;
		}
		dirty2 = true;
		// The queue holds 20 entries. Once 19 are pending, the whole queue and the key flags are
		// cleared, so the oldest events are lost and the newest one is stored.
		if (elapsed >= (20 - 1)) {
			resetKeyState();
		}
		keyCode += 50;
		keyQueue[elapsed] = keyCode;
		flags2[elapsed] = true;
		++elapsed;
	}

	public final void keyReleased(int keyCode) {

		boolean ok = ((keyCode + 50) >= 110)
				| (keyCode < -50);
		if (ok) {
			return;
		}

		dirty2 = true;
		if (elapsed >= (20 - 1)) {
			resetKeyState();
		}
		// The stored code is offset by 50 in the same way as keyPressed. flags2 records false
		// here, which marks a release.
		keyCode += 50;
		keyQueue[elapsed] = keyCode;
		flags2[elapsed] = false;
		++elapsed;
	}
}

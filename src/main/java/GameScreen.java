import com.nokia.mid.sound.Sound;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main canvas of the game.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] crcTable;
    private static int crc;
    private static int pngWritePos;
    private static int encodedPngLength;
    private static boolean frameIsRgba;
    private static byte[] chunkIhdr = "IHDR".getBytes();
    private static byte[] chunkPlte = "PLTE".getBytes();
    private static byte[] chunkTrns = "tRNS".getBytes();
    private static byte[] chunkIend = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    private static short[][] palettes;
    private static boolean palettesLoaded = false;
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] dataBuffer = new byte[273_383];
    private static int framePaletteId;
    private static boolean frameTransposed;
    private static int frameImageWidth;
    private static int frameImageHeight;
    private static byte[] scratchBuffer = new byte[273_383];
    private static int frameBase;
    /** List of images */
    private static Image[] images = new Image[1_302];
    private static int[] frameFlags = new int[1_302];
    private static int framePixelOffset;
    /** Which sound groups are loaded */
    private static boolean[] soundGroupLoaded;
    /** The Sound objects */
    private static Sound[] sounds;
    /** Sound currently playing, -1 for none */
    private static int soundIndex;
    /** Set once the sound arrays have been created */
    private static boolean soundArraysCreated = false;
    /** Built-in fonts for font numbers 0, 1, 2 and 16 */
    private static Font fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font fontPlainSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int cachedFontId = -1;
    /** Frame number at which the font was last set */
    private static int fontSetFrame = -1;
    /**
     * Graphics the font was last set on
     */
    private static Graphics fontGraphics = null;
    /** Clip rectangle */
    private static int currentClipX;
    private static int currentClipY;
    private static int currentClipWidth;
    private static int currentClipHeight;
    /**
     * Time measurement
     */
    private static int frameNumber;
    private static int smoothedTime;
    private static int playTime;
    private static int frameDelta;
    // Cursor blink state, restarted whenever the selection moves
    private static boolean blinkOn;
    private static int blinkTime;
    private static boolean flagged;
    private static int currentElapsed;
    private static int prevSmoothedTime;
    private static int frameSampleCount;
    private static int averageDelta;
    private static int timerStartMillis;
    /** Times of the last four frames */
    private static int[] frameTimes = new int[4];
    /** Options record */
    private static byte[] saveData;
    private static byte[] byteTable;
    /** Game data table */
    private static short[] dataTable;
    private static int[] resourceOffsets;
    private static boolean startupDone;
    private static boolean assetsReady;
    private static byte savedVolume;
    // Loading box state
    private static boolean loadingBoxMode;
    private static int loadingDotCount;
    /** Currently open resource stream */
    private static DataInputStream dataStream;
    /**
     * String list
     */
    private static String[] strings = new String[265];
    /**
     * Queued key codes
     */
    private static int[] keyQueue = new int[20];
    private static boolean[] keyHeld = new boolean[110];
    /** Is this a key pressed event? */
    private static boolean[] keyQueuePressed = new boolean[20];
    /** Number of queued key events */
    private static int keyQueueLength = 0;
    private static boolean keyEventArrived;
    /** Graphics object */
    private static Graphics screenGraphics;
    private static boolean paintRequested = false;
    private static boolean paintDone;
    private static boolean gameSessionActive;
    private static boolean gameActive;
    private static boolean showingLoading;
    public static boolean hidden;
    private static boolean repaintNeeded;
    private static GameMidlet midlet;
    public static Thread thread;
    private static GameScreen instance;
    private static int lastKeyTime;
    /** Lock for key event */
    private static Object lock = new Object();
    private static boolean idleWaitAllowed;
    private static boolean gameStartRequested;
    private static boolean startupScreensActive;
    private static boolean confirmBoxOpen;
    private static boolean introStarted;
    private static boolean menuBuilt;
    private static int confirmItem;
    private static String message;
    // Menu stack and the items of the current menu
    private static int[] menuStack = new int[5];
    private static int[] cursorStack = new int[5];
    private static int[] pageItems = new int[9];
    private static int menuDepth;
    private static int currentItem;
    private static int itemCount;
    private static int pageType;
    private static int pageTitleId;
    private static int scrollTop;
    private static int jumpTarget;
    private static int resumeMenu;
    private static int visibleRows;
    private static int highlightRowY;
    private static int confirmCursor;
    private static boolean spriteFocusEnabled;
    private static Building[] actors;
    private static int actorCount;
    // Free space around the focused object
    private static int leftSpace;
    private static int rightSpace;
    private static int bottomSpace;
    private static int topSpace;
    private static boolean actionTaken;
    private static boolean actionPending;
    // Bounds of all non-fixed sprites (the scrolling content)
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;
    private static int spriteCount;
    private static Sprite[] sprites;
    private static int[] drawOrder;
    private static boolean focusShown;
    private static int selectedUnit;
    private static boolean spritesDisabled;
    private static boolean helpOpen;
    private static boolean horizontalNavEnabled;
    private static boolean verticalOnlyNav;
    private static boolean hasHover;
    private static boolean busy;
    private static boolean forceSelect;
    private static int keyModeOnRelease;
    private static int deferredEventSprite;
    private static boolean followCamera;
    private static boolean spritesDrawn;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static int scrollFromX;
    private static int scrollFromY;
    private static int scrollStartTime;
    // View rectangle that non-fixed sprites are clipped to and kept inside
    private static int clipLeft;
    private static int clipTop;
    private static int clipWidth;
    private static int clipHeight;
    private static boolean tilesDirty;
    private static boolean autoScrollToFocus;
    private static int margin;
    private static int scrollDuration;
    private static int textScrollPos;
    private static int textScrollStart;
    private static int textScrollDuration;
    private static int textScrollStartTime;
    private static int textScrollDistance;
    private static int textScrollSpeed;
    private static int scrollFrictionTime;
    private static int keyMask;
    private static int savedKeyMask;
    private static int rememberedKeyMask;
    private static String bodyText;
    // words: start, length, x, y, width, font height; negative entries are font or colour tags
    private static short[] wordData = new short[1980];
    // y position of each laid out line
    private static short[] lineBreaks = new short[330];
    // images: id, x, y, height
    private static short[] imageData = new short[80];
    private static int wordDataLength;
    private static int imageDataLength;
    private static int scrollLimit;
    private static int lineCount;
    private static int pageHeight;
    private static int textHeight;
    private static int textCode;
    private static int savedTextCode;
    private static int linesPerPage;
    private static int textPageCount;
    private static int lastScrollLine;
    private static int savedTextFont;
    private static int savedTextWidth;
    private static int savedTextHeight;
    private static String savedText;
    private static boolean savedTextCentered;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int anchorX;
    private static int anchorY;
    private static int contentWidth;
    private static int textBoxFont;
    private static int topLine;
    private static boolean layoutDone;
    private static Random random;
    private static boolean menuDataReady;
    private static int selectedEntry;
    private static int entryCount;
    private static int levelStagesOffset;
    private static byte[] levelData;
    private static boolean returnedFromGame;
    private static int[] locationPositions;
    private static int leftSoftKeyLabel;
    private static int rightSoftKeyLabel;
    private static int menuBoxWidth;
    private static String tickerText;
    private static int tickerWidth;
    private static int tickerGap;
    private static int tickerX;
    private static int menuCameraX;
    private static int menuCameraY;
    private static int levelFirstLocation;
    private static int blinkTimer;
    private static boolean blinkState;
    private static short[] sineTable;
    // Script table, 4 shorts a row: scene, line, speaker string id, text string id
    private static short[] scriptTable;
    private static int scriptScene;
    private static int scriptLine;
    private static int scriptTextId;
    private static int scriptSpeakerId;
    private static boolean scriptOnLastLine;
    private static int recordBlinkTimer;
    private static int arrowBobPhase;
    private static short previousRating;
    private static boolean soundsStopped;
    private static boolean noticeShowing;
    private static int scrollUpIconX;
    private static int scrollUpIconY;
    private static int scrollDownIconX;
    private static int scrollDownIconY;
    private static int leftArrowX;
    private static int leftArrowY;
    private static int rightArrowX;
    private static int rightArrowY;
    // 0, 1 = logo | 2 = scrolling title screen
    private static int introStep;
    private static int titleImageY;
    private static int titleBob;
    private static int titleStripOffset;
    private static int introStepTimer;
    private static int cameraStartX;
    private static int cameraTargetX;
    private static int cameraStartY;
    private static int cameraTargetY;
    private static int cameraProgress;
    private static boolean cameraMoving;
    private static boolean mapPageOpen;
    private static int savedCursorX;
    private static int savedCursorY;
    private static int offsetX;
    private static int prevCarouselIndex;
    private static int carouselSize;
    private static int carouselId;
    private static int[] activeParticles;
    private static int[] particleBuffer;
    private static int particleSpread;
    private static int particleGravity;
    private static int nextParticleSlot;
    // Slot list: records of 7 ints (string index, width << 8, x << 8, type, group, marker, entity index).
    private static int[] slotValues;
    // Entity list: records of 9 shorts (tile, x, y, ?, type, group, state flags, width, height).
    private static short[] entityTable;
    private static int targetTotal;
    private static int unlistedTargetCount;
    private static int foundCount;
    private static int hintSlot;
    private static byte hintCell;
    private static int elapsedMs;
    private static int clockDirection;
    private static int entryBase;
    private static int counterMedalTile;
    private static int currentLocation;
    private static boolean roundWon;
    private static int roundEndMs;
    private static int indicatorMode;
    private static int indicatorTimer;
    private static int findsThisRound;
    private static boolean slotsCentered;
    private static boolean roundReady;
    private static int hintsUsed;
    private static int missCount;
    private static int bonusDelay;
    private static short[] typeTable;
    private static int bonusEntity;
    private static int bonusShownMs;
    private static int scrollSpeedFactor;
    private static boolean bonusAlarmReady;
    private static int scrollSpeedMax;
    private static int scrollBoostFactor;
    private static int scrollBoostMax;
    private static int viewFocusMaxX;
    private static int viewFocusMaxY;
    private static int viewFocusMinX;
    private static int viewFocusMinY;
    private static int viewFocusX;
    private static int viewFocusY;
    private static int scrollSpeed;
    private static int scrollBoostX;
    private static int scrollBoostY;
    private static int scrollBoostStep;
    private static int scrollDecayX;
    private static int scrollDecayY;
    private static int gameCursorMaxX;
    private static int gameCursorMaxY;
    private static int gameCursorMinX;
    private static int gameCursorMinY;
    private static int gameCursorX;
    private static int gameCursorY;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewLeft;
    private static int viewTop;
    private static int centerX;
    private static int centerY;
    private static int sceneOffsetX;
    private static int sceneOffsetY;
    private static int sceneWidth;
    private static int sceneHeight;
    private static int cursorTile;
    private static int heldDirections;
    private static int directionPressTime;
    private static int lastTapTime;
    private static int rapidTapCount;
    private static int tapLockTime;
    private static int panSpeed;
    private static boolean tapLocked;
    private static boolean quitLevelRequested;
    private static boolean bannerVisible;
    private static boolean bannerHasTitle;
    private static boolean bannerGlowShown;
    private static boolean bannerFrameless;
    private static boolean tipVisible;
    private static int pendingTips;
    private static String bannerText;
    private static int labelX;
    private static int labelY;
    private static int frameBoxX;
    private static int frameBoxY;
    private static int frameBoxWidth;
    private static int frameBoxHeight;
    private static int labelAreaWidth;
    private static int labelAreaHeight;
    private static int currentPlayScreen;
    private static int previousPlayScreen;
    private static int nextScreen;
    private static boolean overlayRestorePending;
    private static boolean newStarEarned;
    /** Time of the last showLoading() call from tick() */
    private static int lastLoadingTime;
    private static int loadingBarPos;
    private static boolean loadingDrawn;
    private static int badgeBase;
    private static int collectMask;

    // CRC-32 over the given bytes, table built on first use
    private static void updateCrc(byte[] data, int length) {

        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int value = n;
                for (int bit = 0; bit < 8; bit++) {
                    if ((value & 1) != 0) {
                        value = 0xedb88320 ^ value >>> 1;
                    } else {
                        value >>>= 1;
                    }
                }
                crcTable[n] = value;
            }
        }
        for (int k = 0; k < length; k++) {
            // The & 0xff keeps the table index in 0..255 even though data[k] is a signed byte.
            crc = crcTable[(crc ^ data[k]) & 0xff] ^ crc >>> 8;
        }
    }

    private static void putInt(int offset, int value) {
        chunkBuffer[offset] = (byte) (value >> 24);
        chunkBuffer[offset + 1] = (byte) (value >>> 16);
        chunkBuffer[offset + 2] = (byte) (value >>> 8);
        chunkBuffer[offset + 3] = (byte) value;
    }

    private static void writeBytes(byte[] src, int count) {

        for (int i = 0; i < count; i++) {
            dataBuffer[pngWritePos++] = src[i];
        }
    }

    private static void writeInt(int value) {
        dataBuffer[pngWritePos++] = (byte) (value >> 24);
        dataBuffer[pngWritePos++] = (byte) (value >>> 16);
        dataBuffer[pngWritePos++] = (byte) (value >>> 8);
        dataBuffer[pngWritePos++] = (byte) value;
    }

    /**
     * Writes one PNG chunk: length, type, payload, then CRC over type and payload. The payload is
     * always the first length bytes of chunkBuffer, so the caller fills chunkBuffer before calling.
     * length must stay within chunkBuffer's 4096 bytes.
     */
    private static void writeChunk(byte[] chunkType, int length) {
        // The CRC must restart for every chunk; a leftover value from the previous chunk would
        // corrupt this one.
        crc = -1; // 0xffffffff
        writeInt(length);
        writeBytes(chunkType, 4);
        writeBytes(chunkBuffer, length);
        updateCrc(chunkType, 4);
        updateCrc(chunkBuffer, length);
        writeInt(~crc);
    }

    // Builds an uncompressed PNG from the raw pixels at offset into dataBuffer
    private static int encodeFrame(int offset) {

        pngWritePos = 0;
        byte[] signature;
        writeBytes(signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        // frameTransposed is set by copyRowsRotated, so a transposed variant swaps width and
        // height.
        int widthOut = frameTransposed ? frameImageHeight : frameImageWidth;
        int heightOut = frameTransposed ? frameImageWidth : frameImageHeight;
        int colorType = framePaletteId;

        putInt(0, widthOut);
        putInt(4, heightOut);
        chunkBuffer[8] = 8;

        // framePaletteId 255 means 4 bytes per pixel (PNG colour type 6, RGBA). Any other value
        // is a palette number (colour type 3, one byte per pixel). frameIsRgba records this choice,
        // and copyRows and copyRowsRotated read it later.
        if (frameIsRgba = colorType == 255) {

            chunkBuffer[9] = 6;
        } else {

            chunkBuffer[9] = 3;
        }
        chunkBuffer[10] = 0;
        chunkBuffer[11] = 0;
        chunkBuffer[12] = 0;
        writeChunk(chunkIhdr, 13);

        if (colorType != 255) {

            // Palette entries are RGB565. Each channel is widened to 8 bits by repeating its top
            // bits, so 31 becomes (31<<3)+(31>>2) = 255 and 0 stays 0. Entry 0 is never read from
            // the stream and is not filled here.
            for (int p = 1; p < palettes[colorType].length; p++) {
                short entry;
                int red = (entry = palettes[colorType][p]) >> 11 & 0x1f;
                chunkBuffer[p * 3] = (byte) ((red << 3) + (red >> 2));
                int green = entry >> 5 & 0x3f;
                chunkBuffer[p * 3 + 1] = (byte) ((green << 2) + (green >> 4));
                int blue = entry & 0x1f;
                chunkBuffer[p * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
            }
            writeChunk(chunkPlte, palettes[colorType].length * 3 + 3);
            // A one-byte tRNS chunk gives an alpha value to palette index 0 only; every other
            // index stays opaque.
            writeChunk(chunkTrns, 1);
        }
        // This is the position of the pixels relative to frameBase. copyRows and copyRowsRotated
        // use it as both source and destination offset.
        framePixelOffset = offset - frameBase;
        // zlib header bytes 0x78 0xDA, sent as a separate two-byte IDAT chunk. IDAT chunks are
        // concatenated by decoders, so splitting the stream this way is allowed.
        chunkBuffer[0] = 120;
        chunkBuffer[1] = -38;
        writeChunk(idatChunk, 2);

        // Adler-32 state for the zlib trailer: sum1 starts at 1, sum2 at 0, both kept modulo
        // 65521.
        int sum1 = 1;
        int sum2 = 0;
        int rawTotal;

        // Each row is preceded by one filter byte (0, "none"), so a 10x4 palette image is (10+1)*4
        // = 44 units. For RGBA a unit other than a filter byte is a whole 4-byte pixel.
        int remainingBytes = rawTotal = (widthOut + 1) * heightOut;
        int byteIndex = 0;
        do {
            int chunkLen = remainingBytes;

            // Limits the bytes per block so that 5 header bytes plus payload fit in chunkBuffer.
            // 1015 RGBA units give at most 4060 bytes, and 4087 + 5 = 4092 for palette data.
            if (colorType == 255 && chunkLen > 1_015) {
                chunkLen = 1_015;
            } else if (chunkLen > 4_087) {
                chunkLen = 4_087;
            }
            remainingBytes -= chunkLen;

            if (colorType == 255) {

                int outPos = 0;
                for (int k = 0; k < chunkLen; ) {


                    int pixel = 0;
                    // Unit 0 of every row is the filter byte, so no source pixel is consumed
                    // there.
                    if (byteIndex % (widthOut + 1) != 0) {

                        // Source pixels are stored as B, G, R, A and are written out as R, G, B,
                        // A. The Adler sums are folded after each byte so that the intermediate
                        // values never overflow.
                        int srcBlue = dataBuffer[offset];
                        offset++;
                        int srcGreen = dataBuffer[offset];
                        offset++;
                        int srcRed = dataBuffer[offset];
                        offset++;
                        int srcAlpha = dataBuffer[offset];
                        offset++;
                        if (srcAlpha < 0) {
                            srcAlpha += 256;
                        }
                        if (srcRed < 0) {
                            srcRed += 256;
                        }
                        if (srcGreen < 0) {
                            srcGreen += 256;
                        }
                        if (srcBlue < 0) {
                            srcBlue += 256;
                        }
                        chunkBuffer[outPos + 5] = (byte) srcRed;
                        int sumA = sum1 + srcRed;
                        int sumB = sum2 + sumA;
                        int modA = sumA % 65_521;
                        int modB = sumB % 65_521;
                        outPos++;
                        chunkBuffer[outPos + 5] = (byte) srcGreen;
                        int sumC = modA + srcGreen;
                        int sumD = modB + sumC;
                        int modC = sumC % 65_521;
                        int modD = sumD % 65_521;
                        outPos++;
                        chunkBuffer[outPos + 5] = (byte) srcBlue;
                        int sumE = modC + srcBlue;
                        int sumF = modD + sumE;
                        sum1 = sumE % 65_521;
                        sum2 = sumF % 65_521;
                        outPos++;
                        pixel = srcAlpha;
                    }

                    byteIndex++;

                    chunkBuffer[outPos + 5] = (byte) pixel;

                    if (pixel < 0) {
                        pixel += 256;
                    }

                    int t1 = sum1 + pixel;
                    int t2 = sum2 + t1;
                    sum1 = t1 % 65_521;
                    sum2 = t2 % 65_521;

                    k++;
                    outPos++;
                }
                // For RGBA the real block length is the number of bytes written, not the number of
                // units counted.
                chunkLen = outPos;
            } else {
                for (int outPos = 0; outPos < chunkLen; outPos++) {
                    int value = 0;
                    if (byteIndex % (widthOut + 1) != 0) {
                        value = dataBuffer[offset];
                        offset++;
                    }
                    byteIndex++;
                    chunkBuffer[outPos + 5] = (byte) value;
                    if (value < 0) {
                        value += 256;
                    }
                    int t1 = sum1 + value;
                    int t2 = sum2 + t1;
                    sum1 = t1 % 65_521;
                    sum2 = t2 % 65_521;
                }
            }

            // The BFINAL bit is set only on the last stored block; the type bits stay 00 (stored).
            if (remainingBytes == 0) {
                chunkBuffer[0] = 1;
            } else {
                chunkBuffer[0] = 0;
            }
            // LEN is little-endian, followed by NLEN, its ones' complement, as stored deflate
            // blocks require.
            chunkBuffer[1] = (byte) chunkLen;
            chunkBuffer[2] = (byte) (chunkLen >>> 8);
            chunkBuffer[3] = (byte) (65_535 - chunkLen);
            chunkBuffer[4] = (byte) (65_535 - chunkLen >>> 8);
            writeChunk(idatChunk, chunkLen + 5);
        } while (remainingBytes > 0);
        // The Adler-32 value is written big-endian after the last block, then IEND closes the
        // file.
        putInt(0, (sum2 << 16) + sum1);
        writeChunk(idatChunk, 4);
        writeChunk(chunkIend, 0);
        encodedPngLength = pngWritePos;
        return offset;
    }

    private static Image decodeImage(byte[] data, int offset, int length) {
        Image image;
        image = Image.createImage(data, 0, length);
        return image;
    }

    // Copies the saved pixels back mirrored horizontally and/or vertically
    private static void copyRows(boolean reverseX, boolean reverseY) {

        frameTransposed = false;
        int step = 1;
        int skip = 0;
        int dst = frameBase + framePixelOffset;
        int src = framePixelOffset;
        if (reverseX) {
            step = -1;
            dst += frameIsRgba ? frameImageWidth - 1 << 2 : frameImageWidth - 1;
            if (!reverseY) {
                skip = frameImageWidth << 1;
            }
        }
        if (reverseY) {
            dst += frameIsRgba ? frameImageWidth * (frameImageHeight - 1) << 2 : frameImageWidth * (frameImageHeight - 1);
            if (!reverseX) {
                skip = -frameImageWidth << 1;
            }
        }
        for (int row = 0; row < frameImageHeight; row++) {
            for (int col = 0; col < frameImageWidth; col++) {
                dataBuffer[dst] = scratchBuffer[src];
                if (frameIsRgba) {
                    dataBuffer[dst + 1] = scratchBuffer[src + 1];
                    dataBuffer[dst + 2] = scratchBuffer[src + 2];
                    dataBuffer[dst + 3] = scratchBuffer[src + 3];
                    dst += step << 2;
                    src += 4;
                } else {
                    dst += step;
                    src++;
                }
            }
            dst += frameIsRgba ? skip << 2 : skip;
        }
    }

    // Copies the saved pixels back transposed, with optional mirroring
    private static void copyRowsRotated(boolean reverseX, boolean reverseY) {

        frameTransposed = true;
        int rowStep = frameImageHeight;
        int colStep = -frameImageWidth * frameImageHeight + 1;
        int dst = frameBase + framePixelOffset;
        int src = framePixelOffset;
        if (reverseX && reverseY) {
            rowStep = -frameImageHeight;
            colStep = frameImageHeight * frameImageWidth - 1;
            dst += frameIsRgba ? frameImageWidth * frameImageHeight - 1 << 2 : frameImageWidth * frameImageHeight - 1;
        } else if (reverseX) {
            colStep = -frameImageHeight * frameImageWidth - 1;
            dst += frameIsRgba ? frameImageHeight - 1 << 2 : frameImageHeight - 1;
        } else if (reverseY) {
            colStep = frameImageHeight * frameImageWidth + 1;
            rowStep = -frameImageHeight;
            dst += frameIsRgba ? frameImageHeight * (frameImageWidth - 1) << 2 : frameImageHeight * (frameImageWidth - 1);
        }
        for (int row = 0; row < frameImageHeight; row++) {
            for (int col = 0; col < frameImageWidth; col++) {
                dataBuffer[dst] = scratchBuffer[src];
                if (frameIsRgba) {
                    dataBuffer[dst + 1] = scratchBuffer[src + 1];
                    dataBuffer[dst + 2] = scratchBuffer[src + 2];
                    dataBuffer[dst + 3] = scratchBuffer[src + 3];
                    dst += rowStep << 2;
                    src += 4;
                } else {
                    dst += rowStep;
                    src++;
                }
            }
            dst += frameIsRgba ? colStep << 2 : colStep;
        }
    }

    /**
     * Returns the first frame of a group, or the variant whose transform code equals transformCode.
     * A code stored at slot i describes image i+1, and 15 marks the last variant, so the scan stops
     * there. If no variant matches, the index of the last variant is returned.
     */
    private static int findFrameIndex(int group, int transformCode) {
        int index = dataTable[group + 1_106];
        if (transformCode != 0) {
            int slotCode;
            while ((slotCode = frameFlags[index]) != 15) {
                index++;

                if (slotCode == transformCode) {
                    return index;
                }
            }
        }
        return index;
    }

    private static int getFrameHeight(int index) {
        return images[findFrameIndex(index, 0)].getHeight();
    }

    private static int getFrameWidth(int index) {
        return images[findFrameIndex(index, 0)].getWidth();
    }

    /**
     * The palette file is read only once. If reading fails, palettesLoaded stays false and the
     * next call tries again. The group is skipped when its first image already exists, and any
     * read error ends loading silently, leaving the remaining images null.
     */
    private static void loadFrameGroup(int group) {
        int first = dataTable[group + 1_091];
        if (!palettesLoaded) {
            int paletteCount;

            try {
                openResource("p", 0L);
                // readByte is signed, so a count of 128 to 255 would come back negative without
                // the +256.
                if ((paletteCount = dataStream.readByte()) < 0) {
                    paletteCount += 256;
                }
                palettes = new short[paletteCount][];
                for (int p = 0; p < paletteCount; p++) {
                    int len;
                    if ((len = dataStream.readByte()) < 0) {
                        len += 256;
                    }
                    palettes[p] = new short[len];
                    for (int j = 1; j < len; j++) {
                        palettes[p][j] = dataStream.readShort();
                    }
                }
                palettesLoaded = true;
            } catch (Exception e) {
            }
        }
        if (images[first] != null) {
            return;
        }
        try {
            openResource(new StringBuffer().append("g").append(group).toString(), 0L);
            // loadFrame returns the next free slot after a frame and its variants, so the loop
            // steps over all of them.
            for (; first < dataTable[1_091 + (group + 1)]; first = loadFrame(first)) {
                tick(2, first);
            }
            closeResource();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Only the Image references are dropped. Palettes and frameFlags are kept, so a later
     * loadFrameGroup rebuilds the images.
     */
    private static void unloadFrameGroup(int group) {
        for (int i = dataTable[group + 1_091]; i < dataTable[1_091 + (group + 1)]; i++) {
            images[i] = null;
        }
    }

    /**
     * Reads one frame, turns it into an Image, then builds each transformed variant that follows
     * it in the stream. Returns the slot after the last image written, even when an exception
     * stops it early.
     */
    private static int loadFrame(int index) {

        try {

            frameImageWidth = dataStream.readUnsignedShort();
            frameImageHeight = dataStream.readUnsignedShort();
            int size;
            byte flagsByte;
            int variantCount;
            framePaletteId = dataStream.readUnsignedByte();
            size = ((framePaletteId == 255 ? frameImageWidth << 2 : frameImageWidth) * frameImageHeight);

            int srcStart;
            // The raw pixels go to the end of dataBuffer, so the PNG written from the front reads
            // pixels from the back of the same buffer.
            readFully(srcStart = 273_383 - size - 1, size, dataBuffer);
            frameTransposed = false;
            frameBase = srcStart;

            // scratchBuffer keeps an unchanged copy of the pixels. Each variant is rebuilt from
            // this copy, because dataBuffer is overwritten by every encode.
            for (int k = 0; k < size; k++) {

                scratchBuffer[k] = dataBuffer[k + srcStart];
            }

            encodeFrame(srcStart);

            images[index] = decodeImage(dataBuffer, 0, encodedPngLength);

            // low nibble: number of transformed variants that follow this frame
            if ((variantCount = (flagsByte = dataStream.readByte()) & 0xf) > 0) {
                int[] ops = new int[variantCount];

                for (int j = 0; j < variantCount; j++) {
                    ops[j] = dataStream.readByte();
                }
                for (int j = 0; j < variantCount; j++) {
                    int op = ops[j];

                    for (int k = 0; k < framePixelOffset; k++) {

                        dataBuffer[k + frameBase] = scratchBuffer[k];
                    }
                    switch (op) {
                        case 1:
                            copyRowsRotated(true, false);
                            break;
                        case 2:
                            copyRows(true, true);
                            break;
                        case 3:
                            copyRowsRotated(false, true);
                            break;
                        case 4:
                            copyRows(true, false);
                            break;
                        case 5:
                            copyRows(false, true);
                            break;
                        case 6:
                            copyRowsRotated(false, false);
                            break;
                        case 7:
                            copyRowsRotated(true, true);
                            break;
                    }
                    encodeFrame(frameBase);
                    images[index + 1] = decodeImage(dataBuffer, 0, encodedPngLength);
                    // The code is stored in the slot before the variant, which is the layout
                    // findFrameIndex expects. Variant codes must therefore never be 15.
                    frameFlags[index] = ops[j];
                    index++;
                }
                // The sentinel overwrites the code slot of the last variant, which only works
                // because findFrameIndex reads a slot before moving to the image after it.
                frameFlags[index] = 15;
            }
        } catch (Exception e) {
        }
        return index + 1;
    }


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

        screenGraphics.drawImage(images[findFrameIndex(img, transform)], x, y, 0);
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
        // The first call allocates sounds and soundGroupLoaded
        // and marks no sound as playing.
        if (!soundArraysCreated) {
            soundGroupLoaded =
                    new boolean[2];
            sounds =
                    new Sound[11];
            soundIndex = -1;
            for (int i = 0;
                    i < 2;
                    i++) {
                soundGroupLoaded[i] = false;
            }
            soundArraysCreated = true;
        }
        if (soundGroupLoaded[groupId]) {
            return;
        } // Already loaded
        short start = dataTable[groupId + 2354];
        short num = dataTable[groupId + 2352];
        openResource("s", resourceOffsets[start + 5]);
        // Each entry in the group is read in stream order from the "s" resource. Only handler type
        // 2 creates a Sound. Read or creation failures are ignored, and the group is still marked
        // loaded below.
        for (int i = start; i < start + num; i++) {
            tick(3, i);
            byte handlerType = byteTable[i + 3100];
            int len = resourceOffsets[i + 17];
            short soundSlot = dataTable[i + 2356];
            byte[] sound = new byte[len];
            try {
                readFully(0, len, sound);
                switch (handlerType) {
                    case 2:
                        sounds[soundSlot] = new Sound(sound, Sound.FORMAT_TONE);
                        break;
                    default:
                        ; // Not implemented
                }
            } catch (Exception e) {
                ;
            }
        }
        soundGroupLoaded[groupId] = true;
    }

    private static void playSound(int sound, int loopTimes) {
        byte handler = byteTable[sound + 3100];
        // A zero in the first option byte turns sound off, as does handler 0.
        if (saveData[0] == 0
                || handler == 0) {
            return;
        }

        stopAllSounds();

        short soundSlot = dataTable[sound + 2356];
        switch (handler) {
            case 2:
                if (soundIndex != -1) {
                    stopSound(soundIndex);
                }
                try {
                    sounds[soundSlot].play(loopTimes);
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
        short soundSlot = dataTable[sound + 2356];
        byte handler = byteTable[sound + 3100];
        switch (handler) {
            case 2:
                // Only the sound currently playing is stopped. Other sounds are left alone.
                if (sound != soundIndex) {
                    return;
                }
                soundIndex = -1;
                try {
                    sounds[soundSlot].stop();
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
    }

    private static void stopSoundGroup(int groupId) {
        if (!soundGroupLoaded[groupId]) {
            return;
        } // Nothing was loaded

        short start = dataTable[groupId + 2354];
        short num = dataTable[groupId + 2352];
        for (int i = start; i < start + num; i++) {
            stopSound(i);
        }
    }

    private static void stopAllSounds() {
        if (!soundArraysCreated) {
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
        // set the font if it's new
        final int fontNo = styles & 0x7f;
        final Graphics graphics = screenGraphics;
        final int wantedFontId = fontNo & 0x7f;
        // The font is set again whenever the Graphics object changes, the frame changes
        // (frameNumber), or the font number changes. The cache therefore lasts at most one frame.
        if (GameScreen.fontGraphics != graphics
                || fontSetFrame != frameNumber
                || cachedFontId != wantedFontId) {
            GameScreen.fontGraphics = graphics;
            fontSetFrame = frameNumber;
            cachedFontId = wantedFontId;
            graphics.setFont(fontFor(wantedFontId));
        }
        // Fonts numbered 3 and up are drawn from image tiles
        if ((styles & 0x7f) >= 3) {
            int tx = x, ty = y;
            final int fn = fontNo;
            final String s = text;
            for (int i = 0; i < s.length(); ++i) {
                final int c = charIndex(fn, s.charAt(i));
                // The stored tile number is one higher than the image index, which is why
                // glyphTile - 1 is passed on.
                final short glyphTile = dataTable[2518
                        + (dataTable[2513 + (fn - 3)] + c)];
                // A glyph value of 0 means there is no tile to draw. The pen still advances by the
                // glyph width.
                if (glyphTile > 0) {
                    drawTile(glyphTile - 1,
                            tx + byteTable[1032 + (dataTable[38
                            + (fn - 3)] + c)],
                            ty + byteTable[2064 + (dataTable[43
                            + (fn - 3)] + c)],
                            Graphics.TOP | Graphics.LEFT,
                            0);
                }
                tx += byteTable[0
                        + (dataTable[33 + (fn - 3)] + c)];
            }// for
        } else {
            screenGraphics.drawString(text, x, y, anchor);
        }
    }

    /** Style-aware text width measurer */
    private static int textWidth(int styles, String text) {
        if ((styles & 0x7f) >= 3) {
            int w = 0;
            final int fn = styles & 0x7f;
            final String s = text;
            for (int i = 0; i < s.length(); ++i) {
                final int c = charIndex(fn, s.charAt(i));
                w +=
                        byteTable[0 + (dataTable[33
                                + (fn - 3)] + c)];
            }
            return w;
        }
        return fontFor(styles).stringWidth(text);
    }

    private static Font fontFor(int fontNo) {
        switch (fontNo & 0x7f) {
            case 0:
                return fontSmall;
            case 1:
                return fontMedium;
            case 2:
                return fontLarge;
            case 16:
                return fontPlainSmall;
        }
        // Image fonts (3 and up) draw no system text; they get the default font, which is what
        // MIDP's setFont(null) means, since MicroEmulator's setFont does not take null.
        return Font.getDefaultFont();
    }

    /** Style-aware font height measurer */
    private static int fontHeight(int styles) {
        if ((styles & 0x7f) >= 3) {
            return byteTable[3096 + (styles & 0x7f)
                    - 3];
        }

        switch (styles & 0x7f) {
            case 0:
                return fontSmall.getHeight();
            case 1:
                return fontMedium.getHeight();
            case 2:
                return fontLarge.getHeight();
            case 16:
                return fontPlainSmall.getHeight();
        }

        // Unknown built-in font numbers give -1.
        return -1;
    }

    /* ___***___ CLIPPING ___***___ */
    private static void setClip(int x, int y, int w, int h) {
        currentClipX = x;
        currentClipY = y;
        currentClipWidth = w;
        currentClipHeight = h;
        screenGraphics.setClip(currentClipX, currentClipY, currentClipWidth, currentClipHeight);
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
        screenGraphics.fillRect(x1, y, x2 - x1, 1);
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
            int shortEdgeX = 0;
            int longEdgeX = 0;

            for (int y = y0; y < y1; y++) {
                // Rasterize upper part
                fillHLine(x0 + (shortEdgeX >> 8), y, x0 + (longEdgeX >> 8));
                shortEdgeX += dx1;
                longEdgeX += dx2;
            }

            // The long edge keeps its accumulator across both halves. Only the short-edge
            // accumulator restarts, from x1.
            shortEdgeX = 0;

            for (int y = y1; y < y2; y++) {
                // Rasterize lower part
                fillHLine(x1 + (shortEdgeX >> 8), y, x0 + (longEdgeX >> 8));
                shortEdgeX += dx3;
                longEdgeX += dx2;
            }
        }
    }

    /* * *
     * TIMING, KEYCODES AND INPUT
     * * */
    /* ___***___ TIMING ___***___ */
    /** Reset the timer status */
    private static void resetTimer() {
        frameNumber = 0;
        frameSampleCount = 0;
        frameDelta = 0;
        playTime = 0;

        flagged = false;
        smoothedTime = (int) System.currentTimeMillis() - timerStartMillis;
        for (int i = 0; i < 4; i++) {
            frameTimes[i] = 0;
        }

        blinkOn = true;
        blinkTime = 0;
    }

    /**
     * Advances the frame timer
     */
    private static void updateTimer() {
        ++frameNumber;
        prevSmoothedTime = smoothedTime;
        currentElapsed = ((int) System.currentTimeMillis() - timerStartMillis);
        int interval = currentElapsed - prevSmoothedTime;

        // Keep the last four frame times
        for (int i = 0; i < 3; i++) {
            frameTimes[i] = frameTimes[i + 1];
        }
        frameTimes[3] = currentElapsed;
        if (frameSampleCount < 4) {
            ++frameSampleCount;
        }

        if (frameSampleCount > 1) {
            // Average frame time
            averageDelta = ((currentElapsed - frameTimes[4 - frameSampleCount])
                    / (frameSampleCount - 1));
        } else {
            averageDelta = 0;
        }

        // Advance by the average and move a quarter of the way to real time
        frameDelta = smoothedTime;
        smoothedTime += averageDelta;
        // Moves a quarter of the remaining gap toward real time. For example, if smoothedTime is 200
        // after adding the average and currentElapsed is 240, smoothedTime becomes 210. This smooths
        // jitter without drifting away from real time.
        smoothedTime += (currentElapsed - smoothedTime) >> 2;
        frameDelta = smoothedTime - frameDelta;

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
            playTime += frameDelta;
        }
        // blinkOn flips every 300 ms of smoothed time.
        if (smoothedTime - blinkTime > 300) {
            blinkOn = !blinkOn;
            blinkTime = smoothedTime;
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

    /** Advances the timer and calls showLoading() at most every 300 ms */
    private static void tick(int type, int val) {
        // This does nothing until startupDone is set, so loading before that neither advances the
        // timer nor repaints.
        if (!startupDone) {
            return;
        }

        updateTimer();

        if (smoothedTime - lastLoadingTime > 300) {
            showLoading();
            lastLoadingTime = smoothedTime;
        }
    }

    /* * *
     * APPLICATION
     * * */
    public final void hideNotify() {
        if (startupScreensActive && !confirmBoxOpen) {
            // keyPressed adds 50 again, so this queues the key code stored at dataTable[18].
            instance.keyPressed(dataTable[18] - 50);
        }
        stopAllSounds();
        if (gameActive) {
            // Leaving the screen while a game is running calls openPauseMenu before hidden is set.
            openPauseMenu();
        }

        hidden = true;
    }

    public final void showNotify() {
        if (assetsReady) {
            if (!gameActive) {
                if (gameSessionActive) {
                    reset();
                    clearActionState();
                    overlayRestorePending = true;
                }
            }
            if (!gameSessionActive && (gameActive || !gameSessionActive)) {
                soundsStopped = false;
                stopSoundsOnce();
            } else {
                stopAllSounds();
            }
        }

        resetKeyState();
        repaintNeeded = true;
        if (startupScreensActive && !confirmBoxOpen) {
            instance.keyPressed(dataTable[18] - 50);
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
        DataInputStream resourceStream = null;
        try {
            tick(4, ((int) offset));
            // The previous stream is closed first. On any error dataStream stays null.
            closeResource();
            resourceStream =
                    new DataInputStream(instance.getClass()
                            .getResourceAsStream("/" + type));
            // skip may skip fewer bytes than asked, so it is repeated until the offset is reached.
            while (offset > 0) {
                offset -= resourceStream.skip(offset);
            }
            dataStream = resourceStream;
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
        short[] shortValues = new short[length >> 1];
        byte[] rawBytes = loadByteBlock(block, offset, length, null);
        // length is in bytes and yields length / 2 shorts. For example, the bytes 0x12, 0x34
        // become 0x1234.
        for (int i = 0; i < length; i += 2) {
            shortValues[i >> 1] = (short) (((rawBytes[i] & 0xFF) << 8)
                    + (rawBytes[i + 1] & 0xFF));
        }
        return shortValues;
    }

    /** Drops the strings of one group; loadStringGroup reads them in again */

    private static void clearStringGroup(int stringGroup) {
        // Group n covers the strings from dataTable[1085 + n] up to, but not including,
        // dataTable[1086 + n].
        for (int i = dataTable[stringGroup + 1085];
                i < dataTable[1085 + (stringGroup + 1)];
                i++) {
            strings[i] = null;
        }
    }

    private static void loadStringGroup(int stringGroup) {
        // First check if this string is already loaded
        if ((strings[dataTable[stringGroup + 1085]]) != null) {
            return;
        }

        try {
            openResource("l", resourceOffsets[stringGroup + 0]);
            for (int i = dataTable[stringGroup + 1085];
                    i < dataTable[1085 + (stringGroup + 1)];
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
        keyQueueLength = 0;
        for (int i = 0; i < 110; i++) {
            keyHeld[i] = false;
        }
    }

    /**
     * Capture a key event
     */
    public final void keyPressed(int keyCode) {
        lastKeyTime = (int) System.currentTimeMillis();

        boolean outOfRange;
        synchronized (lock) {
            lock.notifyAll();
            // Key codes from -50 to 59 are kept and shifted by 50 into 0..109, the size of keyHeld.
            // Anything outside that range is dropped after waking the waiters on lock.
            outOfRange = (keyCode + 50) >= 110 || keyCode < -50;
        }
        if (outOfRange) {
            return;
        }
        keyEventArrived = true;
        // The queue holds 20 entries. Once 19 are pending, the whole queue and keyHeld are
        // cleared, so the oldest events are lost and the newest one is stored.
        if (keyQueueLength >= (20 - 1)) {
            resetKeyState();
        }
        keyCode += 50;
        keyQueue[keyQueueLength] = keyCode;
        keyQueuePressed[keyQueueLength] = true;
        ++keyQueueLength;
    }

    public final void keyReleased(int keyCode) {

        boolean outOfRange = ((keyCode + 50) >= 110)
                | (keyCode < -50);
        if (outOfRange) {
            return;
        }

        keyEventArrived = true;
        if (keyQueueLength >= (20 - 1)) {
            resetKeyState();
        }
        // The stored code is offset by 50 in the same way as keyPressed. keyQueuePressed records
        // false here, which marks a release.
        keyCode += 50;
        keyQueue[keyQueueLength] = keyCode;
        keyQueuePressed[keyQueueLength] = false;
        ++keyQueueLength;
    }


    /**
     * Drains every queued key event in arrival order, then empties the queue. A press marks the
     * key held and goes, in turn, to page keys, focus navigation, then the menu or level handlers.
     * A release is only handled if the key is still marked held, so a release without a matching
     * press is ignored.
     */
    private static void processKeyQueue() {
        for (int index = 0; index < keyQueueLength; index++) {
            int key = keyQueue[index];
            if (keyQueuePressed[index]) {
                keyHeld[key] = true;
                if (keyMask != 0) {
                    // This test can never be true inside the enclosing keyMask check, so the
                    // continue is never reached.
                    if (keyMask == 0) {
                        continue;
                    }
                    boolean paged;
                    // Bit 1 of keyMask makes the page keys turn pages before anything else
                    // sees them. A key that turns a page skips focus and menu handling for that
                    // event.
                    if ((keyMask & 1) == 1) {
                        if (keyMatches(key, 131086)) {
                            scrollPage(4);
                            paged = true;
                        } else if (keyMatches(key, 131088)) {
                            scrollPage(2);
                            paged = true;
                        } else {
                            paged = false;
                        }
                    } else {
                        paged = false;
                    }
                    if (paged) {
                        continue;
                    }
                }
                // These flags are cleared for each press so that the handlers called below can
                // report whether they consumed this key.
                actionTaken = false;
                actionPending = false;
                if (!busy) {
                    if (!spritesDisabled && spriteCount > 0) {
                        if (spriteFocusEnabled) {
                            // This is sampled before the cursor is shown or focus is set below. So
                            // the first key after the cursor appears only brings up focus, and
                            // does not also activate or move it.
                            boolean hadFocus = selectedUnit != -1;
                            if (focusShown && selectedUnit == -1) {
                                selectIndex(0);
                            }
                            if (!focusShown) {
                                showFocusCursor(true);
                                if (selectedUnit == -1) {
                                    selectById(0);
                                }
                            }
                            boolean activated = false;
                            if (hadFocus) {
                                if (keyMatches(key, 262152)) {
                                    sendSpriteKey(selectedUnit, 0, 0);
                                    activated = true;
                                } else if (selectedUnit != -1 && sprites[selectedUnit].type == 1) {
                                    if (keyMatches(key, 131076)) {
                                        sendSpriteKey(selectedUnit, 1, 0);
                                        activated = true;
                                    } else if (keyMatches(key, 131078)) {
                                        sendSpriteKey(selectedUnit, 2, 0);
                                        activated = true;
                                    }
                                }
                                if (!activated) {
                                    int dx = 0;
                                    int dy = 0;
                                    // Horizontal movement counts only when horizontalNavEnabled is set,
                                    // while vertical movement always counts. Pressing both keys of
                                    // a pair cancels out to zero.
                                    if (keyMatches(key, 131076) && horizontalNavEnabled) {
                                        dx--;
                                    }
                                    if (keyMatches(key, 131078) && horizontalNavEnabled) {
                                        dx++;
                                    }
                                    if (keyMatches(key, 131072)) {
                                        dy--;
                                    }
                                    if (keyMatches(key, 131074)) {
                                        dy++;
                                    }
                                    if (dx != 0 || dy != 0) {
                                        int best = -1;
                                        int fromX;
                                        int fromY;
                                        int fromWidth;
                                        int fromHeight;
                                        if (selectedUnit != -1) {
                                            fromX = getSpriteScreenX(selectedUnit);
                                            fromY = getSpriteScreenY(selectedUnit);
                                            fromWidth = sprites[selectedUnit].width;
                                            fromHeight = sprites[selectedUnit].height;
                                        } else {
                                            fromX = 0;
                                            fromY = 0;
                                            fromHeight = 1;
                                            fromWidth = 1;
                                        }
                                        // This recomputes the free space between the focused
                                        // object and the view edges from all visible blocking
                                        // objects. Each margin keeps the largest distance found
                                        // and stays 0 when none qualifies.
                                        leftSpace = 0;
                                        rightSpace = 0;
                                        bottomSpace = 0;
                                        topSpace = 0;
                                        for (int other = 0; other < spriteCount; other++) {
                                            if (sprites[other].visible && sprites[other].blocking) {
                                                int left = spriteX(other);
                                                int top = spriteY(other);
                                                int width = sprites[other].width;
                                                // The horizontal margins only count objects that
                                                // overlap the view's vertical band, and the vertical
                                                // margins only count objects that overlap its
                                                // horizontal band.
                                                if (top + sprites[other].height > minY && top < maxY) {
                                                    if (left < clipLeft && left > minX) {
                                                        int distance;
                                                        if ((distance = left - minX) > leftSpace) {
                                                            leftSpace = distance;
                                                        }
                                                    } else {
                                                        int distance;
                                                        if (left > clipLeft + clipWidth && left < maxX && (distance = maxX - left) > rightSpace) {
                                                            rightSpace = distance;
                                                        }
                                                    }
                                                }
                                                if (left + width > minX && left < maxX) {
                                                    if (top < clipTop && top > minY) {
                                                        int distance;
                                                        if ((distance = top - minY) > topSpace) {
                                                            topSpace = distance;
                                                        }
                                                    } else {
                                                        int distance;
                                                        if (top > clipTop + clipHeight && top < maxY && (distance = maxY - top) > bottomSpace) {
                                                            bottomSpace = distance;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        for (int other = 0; other < spriteCount; other++) {
                                            if (other != selectedUnit && sprites[other].focusable) {
                                                int x = getSpriteScreenX(other);
                                                int y = getSpriteScreenY(other);
                                                int width = sprites[other].width;
                                                int height = sprites[other].height;
                                                // In vertical-only mode every candidate is squeezed
                                                // to x 0 and width 1, so only vertical position
                                                // decides the pick.
                                                if (verticalOnlyNav) {
                                                    best = selectBetterSprite(0, dy, 0, fromY, 1, fromHeight, 0, y, 1, height, other, best);
                                                } else {
                                                    best = selectBetterSprite(dx, dy, fromX, fromY, fromWidth, fromHeight, x, y, width, height, other, best);
                                                }
                                            }
                                        }
                                        if (best != -1) {
                                            // selectBetterSprite can leave flag bits in bits 24 to 27
                                            // of its result. Masking them off yields the object
                                            // index. For example, 0x03000005 becomes 5.
                                            selectIndex(best & 0xf0ffffff);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Menu or level handling runs when focus did not consume the key. It also runs
                // when nothing is focused and no sprite got action 1 (actionPending is false).
                if (!actionTaken || selectedUnit == -1 && !actionPending) {
                    if (!gameActive) {
                        if (!gameStartRequested) {
                            if (confirmBoxOpen) {
                                if (keyMatches(key, 262162)) {
                                    playSound(1, 1);
                                    activateItem(12, 1);
                                }
                                if (keyMatches(key, 43)) {
                                    playSound(1, 1);
                                    activateItem(13, 1);
                                }
                                // Moving up clamps the list index at 0.
                                if (keyMatches(key, 131086) && --confirmCursor < 0) {
                                    confirmCursor = 0;
                                }
                                // Moving down clamps at lineCount - 1. The test is >= lineCount - 1,
                                // so reaching the last entry also assigns it again.
                                if (keyMatches(key, 131088) && ++confirmCursor >= lineCount - 1) {
                                    confirmCursor = lineCount - 1;
                                }
                            } else if (startupScreensActive) {
                                // The startup screens accept their confirm key only once introStarted
                                // is set. The key then ends the startup phase, unloads frame group 1
                                // and string group 1, and builds the menu.
                                if (introStarted && keyMatches(key, 327704)) {
                                    startupScreensActive = false;
                                    unloadFrameGroup(1);
                                    clearStringGroup(1);
                                    showMenu();
                                    resetKeyState();
                                }
                            } else {
                                switch (pageType) {
                                    case 0:
                                        {
                                            int step = 0;
                                            if (keyMatches(key, 131086)) {
                                                step = -1;
                                                playSound(2, 1);
                                            }
                                            if (keyMatches(key, 131088)) {
                                                step = 1;
                                                playSound(2, 1);
                                            }
                                            // Move the selection, wrapping around, until an item with a zero entry is reached
                                            while (step != 0) {
                                                blinkOn = true;
                                                blinkTime = smoothedTime;
                                                // Stepping below 0 wraps to the last item, and
                                                // stepping past the end wraps to 0. If no item has a
                                                // zero entry, this loop never ends.
                                                if ((currentItem += step) < 0) {
                                                    currentItem = itemCount - 1;
                                                }
                                                if (currentItem >= itemCount) {
                                                    currentItem = 0;
                                                }
                                                // Each menu item has four shorts in dataTable
                                                // starting at 2437. The third one, at offset +2,
                                                // must be 0 for the item to be selectable. For
                                                // example, item 3 is checked at 2437 + 12 + 2 =
                                                // 2451.
                                                if (dataTable[2437 + ((pageItems[currentItem] << 2) + 2)] == 0) {
                                                    step = 0;
                                                }
                                            }
                                            int item = pageItems[currentItem];
                                            // Only the confirm key and two alternate keys open the
                                            // selected item. Those open it in modes 1, 2 and 3
                                            // respectively, and only the confirm key plays the
                                            // sound.
                                            if (!keyMatches(key, 262162) && !keyMatches(key, 131101) && !keyMatches(key, 131103)) {
                                                break;
                                            }
                                            int openMode = 1;
                                            if (keyMatches(key, 262162)) {
                                                playSound(1, 1);
                                            } else if (keyMatches(key, 131101)) {
                                                openMode = 2;
                                            } else if (keyMatches(key, 131103)) {
                                                openMode = 3;
                                            }
                                            activateItem(item, openMode);
                                            break;
                                        }
                                    case 1:
                                        {
                                            int menuType = menuStack[menuDepth];
                                            boolean handled;
                                            // Menu type 5 is paged. Its keys are consumed here
                                            // with continue, so the generic back handling below
                                            // never sees them. Because of the outer check, the
                                            // exitApp branch is not reached.
                                            if (menuType == 5) {
                                                if (keyMatches(key, 131088)) {
                                                    if (topLine < scrollLimit - 1) {
                                                        scrollPage(2);
                                                    }
                                                } else if (keyMatches(key, 131086)) {
                                                    // Paging back is allowed while either a page or a
                                                    // scroll offset remains.
                                                    if (topLine > 0 || textScrollPos > 0) {
                                                        scrollPage(4);
                                                    }
                                                } else if (keyMatches(key, 43)) {
                                                    popLevel();
                                                } else if (keyMatches(key, 262162)) {
                                                    if (menuType == 5) {
                                                        openMoreGames();
                                                    } else {
                                                        exitApp();
                                                    }
                                                }
                                                handled = true;
                                            } else {
                                                handled = false;
                                            }
                                            if (handled) {
                                                continue;
                                            }
                                            break;
                                        }
                                    case 2:
                                        {
                                            int menuType = menuStack[menuDepth];
                                            handleMenuKey(menuType, key, true);
                                            switch (menuType) {
                                                case 6:
                                                    if (scriptScene == 0 && keyMatches(key, 43)) {
                                                        // Backing out of hint page 0 sets byte 4 of the save
                                                        // data and stores the settings before the menu
                                                        // closes.
                                                        saveData[4] = 1;
                                                        saveOptions();
                                                        popLevel();
                                                        break;
                                                    }
                                                    if (keyMatches(key, 262152)) {
                                                        playSound(1, 1);
                                                        confirmMode(menuType);
                                                    }
                                                    break;
                                                case 7:
                                                    if (keyMatches(key, 43)) {
                                                        resetAll();
                                                        popLevel();
                                                        playSound(0, 1);
                                                        if (!gameActive && gameSessionActive) {
                                                            clearActionState();
                                                        }
                                                    }
                                                    break;
                                                case 8:
                                                    if (keyMatches(key, 43)) {
                                                        playSound(0, 1);
                                                        popLevel();
                                                    }
                                                    break;
                                                case 9:
                                                    if (keyMatches(key, 43)) {
                                                        resetAll();
                                                        popLevel();
                                                    }
                                                    break;
                                                case 10:
                                                    if (keyMatches(key, 43)) {
                                                        playSound(0, 1);
                                                        resetAll();
                                                        setDragTarget(355, 104, 150);
                                                        clearMenuStack();
                                                        pushLevel(0);
                                                        pushLevel(13);
                                                        currentItem = 1;
                                                        break;
                                                    }
                                                    if (keyMatches(key, 262152)) {
                                                        playSound(1, 1);
                                                        confirmMode(menuType);
                                                    }
                                                    break;
                                                case 11:
                                                    if (keyMatches(key, 43)) {
                                                        resetAll();
                                                        playSound(0, 1);
                                                        setDragTarget(355, 104, 150);
                                                        clearMenuStack();
                                                        pushLevel(0);
                                                        pushLevel(13);
                                                    }
                                                    if (keyMatches(key, 262152)) {
                                                        playSound(1, 1);
                                                        confirmMode(menuType);
                                                    }
                                                    break;
                                                case 12:
                                                    if (keyMatches(key, 43)) {
                                                        playSound(0, 1);
                                                        resetAll();
                                                        clearActionState();
                                                        clearMenuStack();
                                                        pushLevel(11);
                                                    }
                                                    if (keyMatches(key, 262152)) {
                                                        playSound(1, 1);
                                                        confirmMode(menuType);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // In menus of kind 2, every key is consumed here. The
                                            // two vertical keys only restart the cursor blink so
                                            // that the new selection shows at once.
                                            if (!keyMatches(key, 131086) && !keyMatches(key, 131088)) {
                                                continue;
                                            }
                                            blinkOn = true;
                                            blinkTime = smoothedTime;
                                            continue;
                                        }
                                    default:
                                        break;
                                }
                                // This is the generic back key for menu kind 0 and for kind-1
                                // menus other than type 5. At the top level it opens menu 9 if a
                                // game is running, otherwise menu 5. Deeper in the stack it opens
                                // menu 11.
                                if (keyMatches(key, 43)) {
                                    playSound(0, 1);
                                    if (menuDepth == 0) {
                                        if (gameSessionActive) {
                                            activateItem(9, 1);
                                        } else {
                                            activateItem(5, 1);
                                        }
                                    } else {
                                        activateItem(11, 1);
                                    }
                                }
                            }
                        }
                    } else {
                        handleKeyPress(key);
                    }
                }
            } else if (keyHeld[key]) {
                // The held flag is cleared before the release handlers run, so a repeated release
                // of the same key is dropped.
                keyHeld[key] = false;
                actionTaken = false;
                handleFocusKeyRelease(key);
                if (!actionTaken || selectedUnit == -1) {
                    if (!gameActive) {
                        handleMenuKeyRelease(key);
                    } else {
                        handleKeyRelease(key);
                    }
                }
            }
        }
        keyQueueLength = 0;
    }

    // A code below 65536 is a single key; otherwise the high half is a count and
    // the low half an offset into dataTable where that many key codes are listed
    private static boolean isKeyHeld(int code) {
        if (code < 65536) {
            if (code < 110) {
                return keyHeld[code];
            }
        } else {
            // For example, code 0x00030010 checks the three key codes at dataTable[16..18].
            for (int offset = 0; offset < code >> 16; offset++) {
                short keyCode;
                if ((keyCode = dataTable[(code & 0xffff) + offset]) < 110 && keyHeld[keyCode]) {
                    return true;
                }
            }
        }
        return false;
    }

    // Same encoding as isKeyHeld: checks whether key is the code or one of the listed codes
    private static boolean keyMatches(int key, int code) {
        if (code < 65536) {
            if (key == code) {
                return true;
            }
            return false;
        }
        for (int offset = 0; offset < code >> 16; offset++) {
            if (dataTable[(code & 0xffff) + offset] == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blocks until paint has run, because serviceRepaints does not return before pending repaints
     * are delivered. paintRequested lets only these requested paints draw.
     */
    private void repaintNow() {
        paintDone = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics graphics) {
        // Forces the next text draw to set the font again, since the Graphics object may be new
        // for each paint.
        cachedFontId = -1;
        // Paints the system triggers without repaintNow draw nothing, which keeps the previous
        // frame on screen.
        if (!paintRequested) {
            return;
        }
        paintRequested = false;
        screenGraphics = graphics;
        spritesDrawn = false;
        if (showingLoading) {
            if (loadingBoxMode) {
                String text = strings[18];
                // Appends one to three dots, cycling with each loading paint.
                for (int dot = 0; dot < 1 + loadingDotCount % 3; dot++) {
                    text = new StringBuffer().append(text).append(".").toString();
                }
                loadingDotCount++;
                int labelWidth;
                // The box is sized for the label with three dots plus a quarter of that width as
                // padding, so its size does not change as the dots cycle. For example, a 100-pixel
                // label gives a 125-pixel box.
                int boxWidth = (labelWidth = textWidth(0, new StringBuffer().append(strings[18]).append("...").toString())) + (labelWidth >> 2);
                int height = fontSmall.getHeight();
                // This centres the two-line-high box on y 104 and x 88, the middle of a 176x208
                // layout. The black fill drawn first, one pixel left and two down, acts as a drop
                // shadow.
                int top = 104 - (height >> 1) - height;
                screenGraphics.setColor(0);
                screenGraphics.fillRect(88 - (boxWidth >> 1) - 1, top + 2, boxWidth, height << 1);
                screenGraphics.setColor(7829367);
                screenGraphics.fillRect(88 - (boxWidth >> 1), top, boxWidth, height << 1);
                screenGraphics.setColor(16777215);
                screenGraphics.drawRect(88 - (boxWidth >> 1), top, boxWidth, height << 1);
                drawText(0, text, 88 - (textWidth(0, new StringBuffer().append(strings[18]).append("...").toString()) >> 1), 104, Graphics.BOTTOM | Graphics.LEFT);
                loadingBoxMode = false;
            } else {
                drawLoading();
            }
        } else if (!gameActive) {
            drawPage();
        } else {
            drawScene();
            if (indicatorMode != 2) {
                // Cursor coordinates are in 1/256 pixel units, so they are shifted by 8 to get
                // pixels. For example, 0x1A00 becomes 26.
                drawTile(cursorTile, gameCursorX >> 8, gameCursorY >> 8, Graphics.HCENTER | Graphics.VCENTER, 0);
            }
            renderSprites();
            if (tipVisible && firstQueuedTip() == 4) {
                drawPopup();
            }
            if (bannerVisible && currentPlayScreen != 5) {
                drawMessage();
            }
            drawButtons(leftSoftKeyLabel, rightSoftKeyLabel);
        }
        drawOverlay();
        paintDone = true;
    }

    // Shows the loading screen and waits until it has been painted
    private static void showLoading() {
        // Does nothing while a paint is still in progress. This also avoids waiting on a paint
        // that repaintNow could not start.
        if (!paintDone) {
            return;
        }
        repaintNeeded = false;
        showingLoading = true;
        instance.repaintNow();
        // paintDone is a plain static written by the paint thread. This loop relies on yield
        // letting that write become visible.
        do {
            try {
                Thread.yield();
            } catch (Exception ex) {}
        } while (!paintDone);
        showingLoading = false;
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(GameMidlet midlet) {
        super(false);
        GameScreen.midlet = midlet;
        instance = this;
        setFullScreenMode(true);
        // The thread is created here but not started, so the caller must start it.
        thread = new Thread(this);
    }

    private static boolean openUrl(String url) {
        try {
            // If the platform needs the MIDlet to exit before it can handle the request, the app
            // exits. The method returns false only when the request throws.
            if (midlet.platformRequest(url)) {
                exitApp();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }


    public final void run() {
        startupDone = false;
        paintDone = true;
        keyMask = 0;
        startScroll(0, 0);
        textScrollPos = 0;
        scrollFrictionTime = 0;
        textScrollSpeed = 0;
        bodyText = null;
        try {
            openResource("i", 0L);
            byteTable = new byte[3112];
            readFully(0, 3112, byteTable);
            dataTable = new short[3550];
            for (int i = 0; i < 3550; i++) {
                dataTable[i] = dataStream.readShort();
            }
            resourceOffsets = new int[65];
            for (int i = 0; i < 65; i++) {
                resourceOffsets[i] = dataStream.readInt();
            }
            closeResource();
        } catch (IOException e1) {
        }
        if (!startupDone) {
            timerStartMillis = (int) System.currentTimeMillis();
            smoothedTime = 0;
            currentElapsed = 0;
            prevSmoothedTime = 0;
            resetTimer();
            // Stored options are only used when the record exists and is exactly 176 bytes;
            // anything else is replaced by zeroed defaults.
            if ((saveData = readRecord("ropt")) == null || saveData.length != 176) {
                saveData = new byte[176];
                for (int i = 0; i < 176; i++) {
                    saveData[i] = 0;
                }
                saveData[0] = 1;
                saveData[1] = 0;
            }
            // Sound starts switched off and the saved volume is parked in savedVolume; it is
            // restored only when the sound prompt's item 7 is chosen.
            saveData[0] = 0;
            savedVolume = saveData[1];
            saveData[1] = 0;
            loadSoundGroup(0);
            sprites = new Sprite[10];
            drawOrder = new int[10];
            spriteCount = 0;
            selectedUnit = -1;
            deferredEventSprite = -1;
            hasHover = false;
            spritesDisabled = false;
            spriteFocusEnabled = false;
            actors = new Building[10];
            actorCount = 0;
            showFocusCursor(true);
            startupScreensActive = true;
            jumpTarget = -1;
            introStarted = false;
            menuBuilt = false;
            pageTitleId = -1;
            resumeMenu = -1;
            highlightRowY = -1;
            confirmBoxOpen = false;
            badgeBase = 29;
            menuCameraX = 0;
            menuCameraY = 0;
            savedCursorX = menuCameraX;
            savedCursorY = menuCameraY;
            currentPlayScreen = -1;
            previousPlayScreen = -1;
            pendingTips = 0;
            bannerVisible = false;
            bannerHasTitle = false;
            bannerGlowShown = false;
            bannerFrameless = false;
            overlayRestorePending = false;
            tipVisible = false;
            setCursorFor(0);
            menuDataReady = false;
            newStarEarned = false;
            soundsStopped = false;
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
            loadStringGroup(0);
            // startupDone is set before loadFrameGroup(0) so that the tick calls made while group 0
            // loads advance the timer and can show the loading screen.
            startupDone = true;
            loadFrameGroup(0);
            assetsReady = true;
        }
        gameSessionActive = false;
        gameActive = false;
        showingLoading = false;
        repaintNeeded = false;
        loadingBoxMode = false;
        hidden = false;
        showMenu();
        resetKeyState();
        // Main loop; it exits as soon as thread is cleared (shutdownGame sets it to null), which is
        // why thread is rechecked after each step that can take time.
        while (thread != null) {
            idleWaitAllowed = false;
            // While suspended, poll every 100 ms instead of blocking, so a stop request still ends
            // the thread within one sleep.
            while (hidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e1) {
                }
                if (thread == null) {
                    return;
                }
            }
            updateTimer();
            processKeyQueue();
            if (thread == null) {
                return;
            }
            // Page scrolling applies only when command bit 1 is set; up stops at the first page
            // with zero offset, down stops at the last page.
            if (keyMask != 0 && (keyMask & 1) != 0) {
                if (isKeyHeld(131086) && !isTimedScrollRunning() && (topLine > 0 || textScrollPos > 0)) {
                    // Scroll distance scales with the frame time, so the speed stays 48 units per
                    // millisecond regardless of frame rate.
                    addScrollDelta(-frameDelta * 48);
                }
                if (isKeyHeld(131088) && !isTimedScrollRunning() && topLine < scrollLimit - 1) {
                    addScrollDelta(frameDelta * 48);
                }
            }
            if (busy) {
                scrollStep(-1);
            }
            if (autoScrollToFocus && selectedUnit != -1 && !sprites[selectedUnit].fixed) {
                int sprite;
                int left = spriteX(sprite = selectedUnit) + scrollTargetX;
                int top = spriteY(sprite) + scrollTargetY;
                int width = sprites[sprite].width;
                int height = sprites[sprite].height;
                int shiftX = 0;
                int shiftY = 0;
                // Each axis is pushed so the focused sprite keeps margin inside the view; the
                // left and top checks run last and win if the sprite is larger than the view.
                if (left + width + margin > clipLeft + clipWidth) {
                    shiftX = clipLeft + clipWidth - left - width - margin;
                }
                if (top + height + margin > clipTop + clipHeight) {
                    shiftY = clipTop + clipHeight - top - height - margin;
                }
                if (left - margin < clipLeft) {
                    shiftX = clipLeft - left + margin;
                }
                if (top - margin < clipTop) {
                    shiftY = clipTop - top + margin;
                }
                int targetX = scrollTargetX + shiftX;
                int targetY = scrollTargetY + shiftY;
                int clampedX = clampX(targetX);
                int clampedY = clampY(targetY);
                // A new eased scroll starts only when the clamped target differs from the current
                // camera, and it begins from the camera's current displayed position.
                if (clampedX != scrollTargetX || clampedY != scrollTargetY) {
                    scrollDuration = 400;
                    scrollFromX = currentScrollX();
                    scrollFromY = currentScrollY();
                    scrollTargetX = clampedX;
                    scrollTargetY = clampedY;
                    scrollStartTime = smoothedTime;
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
                            // changes; values[8] caches the last frame seen.
                            if ((frame = currentFrame(sprites[current].id)) != sprite.values[8]) {
                                spriteEvent(current, 11);
                            }
                            sprite.values[8] = frame;
                            break;
                        }
                    default:
                        break;
                }
            }
            if (gameActive) {
                int running;
                if (quitLevelRequested) {
                    running = 0;
                } else {
                    // When no banner is shown and a tip is pending, the tip screen (9) opens.
                    if (isMessageHidden() && firstQueuedTip() != 0) {
                        setScreen(9);
                    }
                    leftSoftKeyLabel = -1;
                    rightSoftKeyLabel = -1;
                    if (tipVisible) {
                        leftSoftKeyLabel = 4;
                        rightSoftKeyLabel = 78;
                        if (overlayRestorePending) {
                            setScreen(9);
                        }
                    } else {
                        switch (currentPlayScreen) {
                            case 0:
                            case 1:
                            case 10:
                                {
                                    leftSoftKeyLabel = saveData[40] > 0 ? 23 : -1;
                                    rightSoftKeyLabel = 78;
                                    updateTimers(frameDelta);
                                    updateCamera();
                                    updateIndicators();
                                    break;
                                }
                            case 3:
                            case 6:
                                leftSoftKeyLabel = 4;
                                rightSoftKeyLabel = 78;
                                if (overlayRestorePending) {
                                    bannerVisible = true;
                                    restoreBox();
                                }
                                break;
                            case 4:
                                leftSoftKeyLabel = 1;
                                rightSoftKeyLabel = 2;
                                if (overlayRestorePending) {
                                    bannerVisible = true;
                                    restoreBox();
                                }
                                break;
                            case 5:
                                {
                                    leftSoftKeyLabel = 4;
                                    rightSoftKeyLabel = 78;
                                    if (overlayRestorePending) {
                                        showCursorHint();
                                        buildCarousel(32);
                                    }
                                    updateTimers(frameDelta);
                                    updateCamera();
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                    int delta = frameDelta;
                    // particles: 8 ints each; [4] kind, [5] remaining life
                    for (int p = 0; p < activeParticles.length; p += 8) {
                        if (activeParticles[p + 5] > 0) {
                            activeParticles[p + 5] -= delta;
                            switch (activeParticles[p + 4]) {
                                case 1:
                                    // Kind 1 holds still until its life falls to 1000 or below,
                                    // then moves and gains gravity on the vertical velocity
                                    // (scaled down by 16).
                                    if (activeParticles[p + 5] <= 1000) {
                                        activeParticles[p] += delta * activeParticles[p + 2];
                                        activeParticles[p + 1] += delta * activeParticles[p + 3];
                                        activeParticles[p + 3] += delta * particleGravity >> 4;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    repaintNeeded = true;
                    // overlayRestorePending is consumed once per frame, so the overlay is rebuilt only
                    // once after a return to the game.
                    if (overlayRestorePending) {
                        overlayRestorePending = false;
                    }
                    running = 1;
                }
                // Leaving the game releases level data and the sound resources of group 1 before
                // the menu is shown again.
                if (running == 0) {
                    if (thread == null) {
                        return;
                    }
                    dataTable[2471] = 0;
                    clearStringGroup(3);
                    unloadFrameGroup(3);
                    if (soundArraysCreated) {
                        stopSoundGroup(1);
                        if (soundGroupLoaded[1]) {
                            short first = dataTable[2355];
                            short count = dataTable[2353];
                            for (int res = first; res < first + count; res++) {
                                byte kind;
                                // Only entries of kind 2 own a slot in sounds; clearing that slot
                                // drops the loaded sound.
                                if ((kind = byteTable[res + 3100]) == 2) {
                                    sounds[dataTable[res + 2356]] = null;
                                }
                            }
                            soundGroupLoaded[1] = false;
                        }
                    }
                    particleBuffer = null;
                    entityTable = null;
                    slotValues = null;
                    unloadFrameGroup(4);
                    clearStringGroup(4);
                    unloadFrameGroup(5 + currentLocation);
                    typeTable = null;
                    resetTimer();
                    gameSessionActive = false;
                    gameActive = false;
                    repaintNeeded = false;
                    showMenu();
                    resetKeyState();
                }
            } else if (!updateMenuScreen()) {
                if (thread == null) {
                    return;
                }
                repaintNeeded = false;
                gameActive = true;
                if (!gameSessionActive) {
                    unloadMenu();
                    resetTimer();
                    gameSessionActive = true;
                    initLevel();
                } else if (savedText != null) {
                    layoutText(savedTextCode, savedTextFont, savedText, savedTextWidth, savedTextHeight, false, savedTextCentered);
                    keyMask = rememberedKeyMask;
                }
                resetKeyState();
            }
            if (thread == null) {
                return;
            }
            updateScroll();
            if (repaintNeeded) {
                instance.repaintNow();
                // Waits until the paint pass has finished and no further paint was requested while
                // yielding, so game state is not changed in the middle of drawing.
                do {
                    keyEventArrived = false;
                    try {
                        Thread.yield();
                    } catch (Exception e1) {
                    }
                } while (!paintDone || keyEventArrived);
                repaintNeeded = false;
                // A play frame lasts at least 20 ms, as on the phone (where painting takes that
                // long): the cursor's boost and glide grow per frame, so at an emulator's
                // thousands of frames a second a tap on an arrow sent the cursor across the scene.
                try {
                    Thread.sleep(20L);
                } catch (Exception e1) {
                }
            } else {
                if (thread == null) {
                    return;
                }
                try {
                    Thread.yield();
                } catch (Exception e1) {
                }
            }
            // When in the menu and idle, the thread blocks on lock for up to 10 s, at most
            // once per 10 s.
            if (!gameActive & idleWaitAllowed & lastKeyTime + 10000 < (int) System.currentTimeMillis()) {
                synchronized (lock) {
                    try {
                        lock.wait(10000L);
                    } catch (Exception e1) {
                        lastKeyTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    public static void shutdownGame() {
        thread = null;
        stopAllSounds();
        saveOptions();
    }

    private static void exitApp() {
        GameMidlet app;
        (app = midlet).destroyApp(false);
    }

    private static void openPauseMenu() {
        stopAllSounds();
        gameActive = false;
        showMenu();
    }

    private static void showMenu() {
        // While the sound prompt is pending, only the prompt is set up, and the normal menu is
        // skipped.
        if (startupScreensActive) {
            loadFrameGroup(1);
            loadStringGroup(1);
            saveData[0] = 0;
            canSelect(7);
            return;
        }
        gameStartRequested = false;
        menuDepth = -1;
        if (gameSessionActive) {
            if (resumeMenu != -1) {
                pushLevel(resumeMenu);
                resumeMenu = -1;
            } else {
                pushLevel(2);
            }
            stopAllSounds();
            return;
        }
        loadFrameGroup(2);
        loadStringGroup(2);
        if (!menuBuilt) {
            try {
                String appProperty;
                // A missing or empty application property sets data entry 2495 to 2; an exception
                // while reading it has the same effect.
                if ((appProperty = ((MIDlet) midlet).getAppProperty("X-Mrg-GMG-URL")) == null || appProperty.equals("")) {
                    dataTable[2495] = 2;
                }
            } catch (Exception e1) {
                dataTable[2495] = 2;
            }
            int firstPick = randomInt(0, 1);
            short listStart = dataTable[2423];
            short slotCount = dataTable[2368 + (listStart + 4 + firstPick)];
            // insertAt is drawn from 0..slotCount, and the loop below moves later entries up one
            // place before item 14 is written there.
            int insertAt = randomInt(0, slotCount);
            short menuStart = dataTable[0 + 2423];
            // shift the entries up to make room at the random position
            for (int pos = dataTable[2368 + (menuStart + 2)] - 1; pos > insertAt; pos--) {
                dataTable[2368 + (menuStart + pos + 3)] = dataTable[2368 + (menuStart + pos + 2)];
            }
            dataTable[2368 + (menuStart + insertAt + 3)] = 14;
            if (!menuBuilt) {
                cameraMoving = false;
                cameraProgress = 256;
                leftSoftKeyLabel = -1;
                rightSoftKeyLabel = -1;
                blinkTimer = 0;
                noticeShowing = false;
                menuBoxWidth = 120;
                if (assetsReady) {
                    int widest = 0;
                    // The menu width is capped at 120 but shrinks to the widest of strings 40..47
                    // in font 3.
                    for (int line = 0; line < 8; line++) {
                        int width;
                        if ((width = textWidth(3, strings[line + 40])) > widest) {
                            widest = width;
                        }
                    }
                    if (widest < menuBoxWidth) {
                        menuBoxWidth = widest;
                    }
                }
                int[] colors = new int[24];
                byte[] raw = loadByteBlock(0, 0, 96, (byte[]) null);
                for (int pos = 0; pos < 96; pos += 4) {
                    // Every four big-endian bytes make one int: 24 ints for locationPositions from
                    // the first 96 bytes of resource 0.
                    colors[pos >> 2] = ((raw[pos] & 0xff) << 24) + ((raw[pos + 1] & 0xff) << 16) + ((raw[pos + 2] & 0xff) << 8)
                            + (raw[pos + 3] & 0xff);
                }
                locationPositions = colors;
                levelData = loadByteBlock(0, 96, 74, (byte[]) null);
                scriptTable = loadShortBlock(resourceOffsets[35], resourceOffsets[36], resourceOffsets[37], (short[]) null);
                if (saveData[3] != 1) {
                    resetProgress();
                }
                dataTable[2451] = 2;
                layoutMenu(20, contentHeight());
                menuDataReady = true;
                updateBonusListItem();
                menuBuilt = true;
            }
        }
        pushLevel(0);
        if (jumpTarget != -1) {
            pushLevel(jumpTarget);
            jumpTarget = -1;
        }
    }

    private static void unloadMenu() {
        unloadFrameGroup(2);
        clearStringGroup(2);
        message = null;
    }

    private static boolean updateMenuScreen() {
        if (startupScreensActive) {
            if (!introStarted && !confirmBoxOpen) {
                soundsStopped = false;
                setIntroStep(1);
                introStarted = true;
            }
            repaintNeeded = true;
            return true;
        }
        if (gameStartRequested) {
            return false;
        }
        // Keeps the cursor inside the visible window of visibleRows rows by moving scrollTop one
        // row at a time.
        while (scrollTop > currentItem) {
            scrollTop--;
        }
        while (scrollTop + visibleRows <= currentItem) {
            scrollTop++;
        }
        updateHighlightRowY();
        repaintNeeded = true;
        return true;
    }

    private static boolean canSelect(int item) {
        // Slot 1 of an item's four-short record marks whether it needs confirmation; the first
        // selection opens the dialog and returns false, and only the confirmed call goes through.
        short needsConfirm = dataTable[2437 + ((item << 2) + 1)];
        if (!confirmBoxOpen && needsConfirm == 1) {
            confirmBoxOpen = true;
            confirmItem = item;
            savedKeyMask = keyMask;
            // Item 8 uses its own confirmation text; other items build one from string 3 and the
            // name found in slot 3.
            if ((message = item == 8 ? strings[117] : null) == null) {
                message = replacePlaceholder(strings[3], strings[dataTable[2437 + ((item << 2) + 3)]], 1);
            }
            setupTextBox(3, new StringBuffer().append("\u0016").append(message).toString(), 18, contentTopY(), 140,
                    185 - contentTopY(), 0, 0, 15, false);
            setCommandMask(-1, false);
            confirmCursor = 0;
            return false;
        }
        return true;
    }

    private static void activateItem(int item, int action) {
        short kind = dataTable[2437 + (item << 2)];
        short value = dataTable[2437 + ((item << 2) + 1)];
        // Choosing item 14 (More games) opens the X-Mrg-GMG-URL page, besides the normal handling
        // for its kind.
        if (action == 1 && item == 14) {
            openMoreGames();
        }
        if (kind == 1 && action == 1) {
            pushLevel(value);
        }
        if (kind == 4 && action == 1) {
            // Kind 4 toggles an option between 0 and 1; option 0 is sound, so turning it off stops
            // playback at once.
            saveData[value] = (byte) (1 - saveData[value]);
            saveOptions();
            if (value == 0) {
                stopAllSounds();
            }
            onOptionChanged(value);
        }
        if (kind == 5) {
            if (action == 1) {
                // Kind 5 adjusts a graded option: action 1 passes 100, while actions 2 and 3 step
                // it by +1 and −1.
                adjustVolume(value, 100);
            }
            if (action == 2) {
                adjustVolume(value, 1);
            }
            if (action == 3) {
                adjustVolume(value, -1);
            }
            if (value == 0 && saveData[value] == 0) {
                stopAllSounds();
            }
            saveOptions();
            onOptionChanged(value);
        }
        if (kind == 2 && action == 1 && canSelect(item)) {
            int selected = item;
            if (item == 9) {
                gameStartRequested = true;
            }
            if (selected == 5) {
                exitApp();
            }
            if (selected == 11) {
                popLevel();
            }
            if (selected == 12) {
                // Item 12 confirms by rerunning the stored item; on that call confirmBoxOpen is
                // still true, so canSelect lets it through, and the flag is cleared afterwards.
                activateItem(confirmItem, 1);
                confirmBoxOpen = false;
                setCommandMask(savedKeyMask, false);
            }
            if (selected == 13) {
                confirmBoxOpen = false;
                setCommandMask(savedKeyMask, false);
            }
            if (selected == 8) {
                deleteAllRecords();
            }
            if (selected == 7) {
                saveData[1] = savedVolume;
                if (saveData[1] == 0) {
                    // When the stored volume is 0, enabling sound falls back to a volume of 40.
                    saveData[1] = 40;
                }
                saveData[0] = 1;
                setSoundVolume(saveData[1]);
            }
        }
        if (kind == 3 && action == 1 && canSelect(item)) {
            int selected = item;
            if (item == 10) {
                reset();
                clearActionState();
                selectedEntry = saveData[6];
                // Option 8 decides which menu opens after the game: 1 gives menu 10, 0 gives menu
                // 12, and 2 sets none.
                if (saveData[8] != 2) {
                    int menu;
                    jumpTarget = menu = saveData[8] == 1 ? 10 : 12;
                }
                gameStartRequested = true;
                enterGame();
                return;
            }
            if (selected == 8) {
                resetProgress();
                return;
            }
            if (selected == 15) {
                pushLevel(8);
            }
        }
    }

    private static void handleMenuKeyRelease(int releasedKey) {
        if (pageType == 2 && !keyMatches(releasedKey, 43)) {
            int entry = menuStack[menuDepth];
        }
    }

    private static void clearMenuStack() {
        menuDepth = -1;
    }


                    // 0, 1 = logo | 2 = scrolling title screen

    // Rebuilds the menu page that is currently active
    private static void layoutPage() {
        int level = menuStack[menuDepth];
        // Offsets 2423, 2368 and 2437 index separate sections of dataTable: page index per level,
        // page records, and 4-short option records.
        short pageRecord = dataTable[level + 2423];
        pageType = dataTable[2368 + pageRecord];
        pageTitleId = dataTable[2368 + (pageRecord + 1)];

        itemCount = 0;
        scrollTop = 0;
        setCommandMask(0, false);
        int rowHeight = fontHeight(3) + 9;
        // Number of rows that fit between contentTopY() and y = 185, each row being the font
        // height plus 9 pixels of spacing.
        visibleRows     = (185 - contentTopY()) / rowHeight;

        // If scrollTop has been passed, scrollTop is moved back to the matching position
        while (scrollTop > currentItem) {
            scrollTop--;
        }

        while(scrollTop + visibleRows <= currentItem) {
            scrollTop++;
        }

        if (pageType == 0) {
            // If the page shows a list of options
            int firstActive = -1;

            // Option ids start at offset 3 of the page record; the count is at offset 2. Options
            // whose status (record field 2) is 2 are left out of the list entirely.
            for (int l = 3; l < dataTable[2368 + (pageRecord + 2)] + 3; l++) {
                short optionId;
                if ((optionId = dataTable[2368 + (pageRecord + l)]) != -1 && dataTable[2437 + ((optionId << 2) + 2)] != 2) {
                    pageItems[itemCount] = optionId;
                    if(firstActive == -1 && dataTable[2437 + ((optionId << 2) + 2)] == 0)
                        firstActive = itemCount;
                    itemCount++;
                }
            }

            // If the selected option is not active, move to the first active option
            if(dataTable[2437 + ((pageItems[currentItem] << 2) + 2)] != 0 && firstActive > -1) {
                currentItem = firstActive;
            }
        } else if (pageType == 1) {
            Object pageText = "";
            short textStringId = dataTable[2368 + (pageRecord + 3)];
            switch (dataTable[2368 + (pageRecord + 2)]) {
                case 1:
                    pageText = strings[textStringId];
                    if(level == 3)  {
                        pageText = new StringBuffer().append(pageText).append("\n\n").append(strings[111]).toString();
                    }
                    break;
                default:
                    break;
            }
            // A text page fills the area from contentTopY() down to y = 185 at x = 18, 140 pixels
            // wide.
            setupTextBox(3, ((String) (pageText)), 18, contentTopY(), 140, 185 - contentTopY(), 0, 0, 15, false);
            setCommandMask(-1, false);
            // A text page counts as one item so the selection logic has something to point at.
            itemCount++;
        } else if (pageType == 2) {
            enterMode(level);
        }

        if(level == 11) {
            if(savedCursorX != 0 && savedCursorY != 0) {
                menuCameraX = savedCursorX;
                menuCameraY = savedCursorY;
            }
            mapPageOpen = true;
        } else if(level == 12 || level == 10) {
            if(savedCursorX != 0 && savedCursorY != 0) {
                menuCameraX = savedCursorX;
                menuCameraY = savedCursorY;
            }
            mapPageOpen = true;
        } else if(level == 13) {
            setDragTarget(355, 104, 150);
        } else if(level == 9) {
            setDragTarget(44, 104, 150);
        } else if(level == 0) {
            if(returnedFromGame) {
                restoreSession();
                returnedFromGame = false;
                soundsStopped = false;
            } else {
                setDragTarget(199, 133, 150);
            }
            showMainMenu();
        } else if(level == 2) {
            stopSoundsOnce();
            reset();
            clearActionState();
            loadSoundGroup(0);
            overlayRestorePending = true;
        } else {
            mapPageOpen = false;
            if(level != 7) {
                reset();
                clearActionState();
            }
        }
        updateHighlightRowY();
    }

    /**
     * Saves the cursor of the current menu before descending so popLevel can restore it;
     * menuDepth -1 means no menu is stored yet. cursorStack and menuStack hold 5 entries, so
     * nesting deeper than that throws.
     */
    private static void pushLevel(int levelId) {
        if (menuDepth >= 0)
            cursorStack[menuDepth] = currentItem;
        menuDepth++;
        menuStack[menuDepth] = levelId;
        currentItem = 0;
        layoutPage();
    }

    private static void popLevel() {
        // Caller must ensure menuDepth > 0, otherwise index -1 is read.
        menuDepth--;
        currentItem = cursorStack[menuDepth];
        layoutPage();
    }

    // Gets the position of an option on a page, -1 if it is not there
    private static int indexOfOption(int levelIdx, int option) {
        short s = dataTable[levelIdx + 2423];
        for (int i = 0; i < dataTable[2368 + (s + 2)]; i++) {
            if(dataTable[2368 + (s + 3 + i)] == option) {
                return i;
            }
        }

        return -1;
    }

    private static int contentHeight() {
        if (pageType != 0) {
            return 0;
        }

        int listHeight = itemCount * (fontHeight(3) + 9);
        // Height is capped at the same 185-pixel bottom limit used by layoutPage.
        if (listHeight > 185 - contentTopY()) {
            listHeight = 185 - contentTopY();
        }
        return listHeight;
    }

    // Opens the address from the application property, then exits if that succeeded
    private static void openMoreGames() {
        boolean urlOpened;

        urlOpened = openUrl(((MIDlet) midlet).getAppProperty("X-Mrg-GMG-URL"));

        if(urlOpened)
          exitApp();

    }

    private static void updateHighlightRowY() {
        if (pageType == 0) {
            int rowSpacing     = fontHeight(3) + 9;
            highlightRowY = contentTopY() + (currentItem - scrollTop) * rowSpacing;
        } else {
            highlightRowY  = -1;
        }

        // While the confirm box is open there is no selected row to highlight.
        if(confirmBoxOpen)
            highlightRowY = -1;
    }

    private static void drawScrollHints(boolean showUp, boolean showDown) {
        if(loadingBoxMode)
            return;

        drawNavigationArrows(showUp, showDown);
    }

    private static void drawButtons(int leftKey, int rightKey) {

        if(loadingBoxMode) {
            return;
        }

        // When a key icon is drawn, the text label for that side is skipped.
        if(drawKeyHint(true, leftKey))
        {
            leftKey = -1;
        }

        if(drawKeyHint(false, rightKey))
        {
            rightKey = -1;
        }

        screenGraphics.setColor(0xE8F3F9);
        if(leftKey != -1)
            drawText(6, strings[leftKey], 2, 207, Graphics.BOTTOM | Graphics.LEFT);

        // Right label is anchored at x = 174 and left at x = 2, 1 pixel above the icons at y =
        // 206.
        if(rightKey != -1)
            drawText(6, strings[rightKey], 174, 207, Graphics.BOTTOM | Graphics.RIGHT);

    }

    // Draws the menu page that is currently active
    private static void drawPage() {

        setClip(0, 0, 176, 208);

        boolean showUpScroller      = false;
        boolean showDownScroller    = false;

        if (confirmBoxOpen) {
            drawMenu();

            screenGraphics.setColor(0xE8F3F9);
            drawLayout(3, anchorX, anchorY, textScrollPos >> 10);

            showUpScroller      = (topLine > 0 || textScrollPos > 0);
            showDownScroller    = (topLine < scrollLimit - 1);

            drawScrollHints(showUpScroller, showDownScroller);

            drawButtons(1, 2);
            return;
        }

        // Opening screen
        if (startupScreensActive)
        {
            switch(introStep) {
                case 0:
                    screenGraphics.setColor(0x000000);
                    screenGraphics.fillRect(0, 0, 176, 208);
                    drawTile(1089, 88, 104, Graphics.HCENTER | Graphics.VCENTER, 0);
                    // Each logo stays for 3000 ms of accumulated frame time before switching
                    // state.
                    introStepTimer += frameDelta;
                    if(introStepTimer > 3000)
                        setIntroStep(2);
                    break;

                case 1:
                    screenGraphics.setColor(0x000000);
                    screenGraphics.fillRect(0, 0, 176, 208);
                    drawTile(1088, 88, 104, Graphics.HCENTER | Graphics.VCENTER, 0);
                    introStepTimer  += frameDelta;
                    if(introStepTimer > 3000)
                        setIntroStep(0);
                    break;

                case 2:
                    titleImageY = 104;
                    screenGraphics.setColor(0x175595);
                    screenGraphics.fillRect(0, 0, 176, 26);
                    // The 175-pixel-wide strip is drawn twice, offset by titleStripOffset, so the
                    // scroll wraps without a gap across the 176-pixel screen.
                    for(int stripX = titleStripOffset % 175; stripX < 176; stripX += 175) {
                        drawTile(1085, stripX, 208, Graphics.BOTTOM | Graphics.LEFT, 0);
                    }

                    drawTile(1086, 88, titleImageY + (titleBob >> 18), Graphics.TOP | Graphics.HCENTER, 0);
                    drawTile(1087, 88, 3, Graphics.TOP | Graphics.HCENTER, 0);
                    // introStepTimer >> 3 & 0x1ff indexes a 512-entry sine table; the title bobs by
                    // titleBob >> 18 pixels.
                    titleBob = -sineTable[introStepTimer >> 3 & 0x1ff] << 8;
                    titleStripOffset = -(introStepTimer * 175 / 240 >> 4);
                    introStepTimer          += frameDelta;
                    // After 5000 ms the title screen continues as if the key from dataTable[18]
                    // minus 50 had been pressed.
                    if(introStepTimer >= 5000)
                        instance.keyPressed(dataTable[18] - 50);
                    break;

                default:
                    break;
            }

            drawButtons(108, -1);
            return;
        }

        idleWaitAllowed = true;

        drawMenu();

        int rowTop = contentTopY();
        int currentKey              = -1;

        int rightSoftKey;
        // Right soft key label: 5 inside a submenu, 8 in the menu at top level, 7 otherwise.
        if (menuDepth > 0)
            rightSoftKey = 5;
        else if (gameSessionActive)
            rightSoftKey = 8;
        else
            rightSoftKey = 7;

        switch (pageType) {
            case 0:
                for (int itemIndex = scrollTop; itemIndex < itemCount && itemIndex - scrollTop < visibleRows; itemIndex++) {
                    int optionRecord = pageItems[itemIndex] << 2;
                    // option kind, value, status and label
                    short optionKind = dataTable[optionRecord + 2437];
                    short optionValue = dataTable[2437 + (optionRecord + 1)];
                    short optionStatus = dataTable[2437 + (optionRecord + 2)];
                    short labelStringId = dataTable[2437 + (optionRecord + 3)];

                    Object rowLabel;
                    int rowColor = 0xE8F3F9;
                    rowLabel = strings[labelStringId];
                    // on/off option
                    if(optionKind == 4) {
                        rowLabel = new StringBuffer().append(((String) (rowLabel))).append(" : ").toString();
                        if(saveData[optionValue] == 1) {
                            rowLabel = new StringBuffer().append(((String) (rowLabel))).append(strings[9]).toString();
                        } else {
                            rowLabel = new StringBuffer().append(((String) (rowLabel))).append(strings[10]).toString();
                        }
                    }

                    int x = 88;
                    // option with a value icon
                    if(optionKind == 5) {
                        rowLabel = new StringBuffer().append(((String) (rowLabel))).append(" : ").toString();
                        int labelTextWidth = textWidth(3, ((String) (rowLabel)));

                        // Centres label plus a 39-pixel icon on x = 88 and places the icon just
                        // after the label text.
                        int iconX = 88 - (labelTextWidth + 39 >> 1) + labelTextWidth;
                        x = iconX - (labelTextWidth >> 1);

                        if(optionValue == 0) {
                            drawMeter(iconX, rowTop + 4, fontHeight(3), saveData[1]);
                        } else {
                            drawMeter(iconX, rowTop, fontHeight(3), saveData[optionValue]);
                        }
                    }

                    if(optionStatus == 1) {
                        rowColor = 0xE8F3F9;
                    } else if(itemIndex == currentItem) {
                        rowColor = 0xFFDF94;
                        if(optionKind == 4)
                            currentKey = 6;
                        else if(optionKind == 5) {
                            if(optionValue == 0)
                                currentKey = saveData[1] != 0 ? 10 : 9;
                            else
                                currentKey = saveData[optionValue] != 0 ? 10 : 9;
                        } else
                            currentKey = 4;
                    }

                    screenGraphics.setColor(rowColor);

                    drawText(itemIndex == currentItem ? 6 : 3, ((String) (rowLabel)), x, rowTop + 4, Graphics.TOP | Graphics.HCENTER);
                    // left and right arrows beside the selected option
                    if((optionKind == 5 || optionKind == 6) && itemIndex == currentItem) {
                        int arrowLabelWidth = textWidth(3, new StringBuffer().append(strings[labelStringId]).append(optionKind == 5 ? " : " : "").toString());
                        int rowY = rowTop + 4;
                        // Width between the arrows: label width plus the icon (39) or 1, plus 2
                        // pixels of padding each side.
                        int arrowSpan = arrowLabelWidth + (optionKind == 5 ? 39 : 1) + 2 + 2;
                        if(!loadingBoxMode) {
                            int midY = rowY + (fontHeight(3) >> 1);
                            int half = fontHeight(3) >> 1;
                            int halfWidth = arrowSpan >> 1;
                            int left = 88 - halfWidth;
                            int right = halfWidth + 88;
                            // Arrow size is forced odd so the triangle has a single centre pixel
                            // on midY.
                            int size = (half & 1) != 0 ? half : half + 1;
                            boolean clamped = false;
                            if (left - size < 0) {
                                left = size;
                                clamped = true;
                            }
                            if (right + size >= 176) {
                                right = 176 - size;
                                clamped = true;
                            }
                            // arrows that touch the screen edge are only shown blinking
                            if (!clamped || blinkOn) {
                                screenGraphics.setColor(0xE8F3F9);
                                fillTriangle(left - 1, midY - half, left - size, midY, left - 1, midY + half);
                                fillTriangle(right + 1, midY - half, right + size, midY, right + 1, midY + half);
                            }
                        }
                    }

                    rowTop += fontHeight(3) + 9;
                }

                if(scrollTop > 0)
                    showUpScroller = true;

                if(scrollTop < itemCount - visibleRows)
                    showDownScroller = true;

                drawScrollHints(showUpScroller, showDownScroller);
                drawButtons(currentKey, rightSoftKey);
                return;

            case 1:
                screenGraphics.setColor(0xE8F3F9);
                drawLayout(3, 18, panelY, textScrollPos >> 10);
                showUpScroller   = (topLine > 0 || textScrollPos > 0);
                showDownScroller = (topLine < scrollLimit - 1);
                drawScrollHints(showUpScroller, showDownScroller);
                drawButtons(-1, rightSoftKey);
                return;

            case 2:
                drawModeOverlay(menuStack[menuDepth]);
                break;

            default:
                break;
        }

    }

    // Draws the key's icon in place of its text, if there is one
    private static boolean drawKeyHint(boolean isLeft, int key) {
        // With key icons enabled, soft-key label ids map to tile ids; unmapped ids, or icons
        // disabled, fall back to drawing text.
        int iconId = key;
        if(assetsReady) {

             switch(iconId) {
                case 1:
                case 4:
                case 6:
                case 9:
                case 10:
                    iconId = 19;
                    break;

                case 2:
                case 7:
                    iconId = 21;
                    break;

                case 5:
                case 8:
                case 78:
                    iconId = 17;
                    break;

                case 23:
                    iconId = 23;
                    break;

                case 24:
                    iconId = 27;
                    break;

                case 25:
                case 108:
                    iconId = 25;
                    break;

                default:
                    iconId = -1;
                    break;
            }

            if(iconId != -1)
                key = iconId;
            else
                key = -1;
        } else {
            key = -1;
        }

        if(key == -1)
            return false;

        int anchor = isLeft ? Graphics.BOTTOM | Graphics.LEFT : Graphics.BOTTOM | Graphics.RIGHT;

        int hintIconX = 2;
        // Anchor 40 includes the right flag (8), so the icon is placed at the right edge x = 174;
        // anchor 36 puts it at x = 2.
        if((anchor & 0xd) == 8)
            hintIconX = 174;

        drawTile(key, hintIconX, 206, anchor, 0);
        return true;
    }

    // For adjusting the sound
    private static void adjustVolume(int optionIndex, int volumeStep) {

        if(optionIndex == 0) {
            // Previous volume, used below to detect a switch between muted and audible.
            byte previousVolume = saveData[1];
            // volumeStep == 100 toggles between silent and full volume (64); other values step by 8
            // and wrap between 0 and 64.
            if(volumeStep == 100) {
                if(saveData[1] > 0) {
                    saveData[1] = 0;
                } else {
                    saveData[1] = 64;
                }
            } else if(volumeStep > 0) {
                saveData[1] += 8;
                if(saveData[1] > 64)
                    saveData[1] = 0;
            } else {
                saveData[1] -= 8;
                if(saveData[1] < 0)
                    saveData[1] = 64;
            }

            // saveData[0] holds the on/off flag and follows saveData[1] being non-zero.
            if(saveData[1] == 0)
                saveData[0] = 0;
            else
                saveData[0] = 1;

            // Sound is only updated when crossing between zero and non-zero, not on every step.
            if(saveData[1] == 0 && previousVolume != 0 || saveData[1] != 0 && previousVolume == 0)
                updateSound(1);

            setSoundVolume(saveData[1]);
        }
    }

    /**
     * Maps a frame index into range: looping sprites (values[1] != 0) wrap modulo the frame count,
     * others clamp to 0..frameCount-1.
     */
    private static int wrapIndex(int spriteId, int valueId) {
        boolean isLooped        = sprites[spriteId].values[1] != 0;
        int frameCount          = sprites[spriteId].values[0];
        if (!isLooped) {
            if (valueId < 0) {
                valueId             = 0;
            } else if (valueId > frameCount - 1) {
                valueId             = frameCount - 1;
            }
        } else {
            if (valueId >= 0) {
                valueId %= frameCount;
            } else {
                // For negative indices, subtracts a whole multiple of frameCount so the result
                // lands in 0..frameCount-1; e.g. frameCount 4, valueId -1 gives -1 - 4*((0/4) - 1)
                // = 3, and -5 gives -5 - 4*(-1 - 1) = 3.
                valueId -= frameCount * ((valueId + 1) / frameCount - 1);
            }
        }
        return valueId;
    }

    private static int currentFrame(int spriteId) {
        int spriteIndex;
        spriteIndex = indexOfSprite(spriteId);

        // Frames are kept in 10-bit fixed point; adding 0x200 (half of 1024) before shifting
        // rounds to the nearest frame, e.g. 2.6 frames = 2662 becomes (2662 + 512) >> 10 = 3.
        return wrapIndex(spriteIndex, frameOffset(spriteIndex) + 0x200 >> 10);
    }

    private static int getSpriteFrame(int spriteId) {
        return sprites[spriteId].values[2] >> 10;
    }

    private static int frameOffset(int spriteId) {
        return interpolate(sprites[spriteId].values[5], sprites[spriteId].values[2], smoothedTime - sprites[spriteId].values[4], sprites[spriteId].values[3]);
    }

    private static void setSpriteFrame(int spriteId, int val) {
        if (sprites[spriteId].values[1] == 0) {
            if (val < 0) {
                val = 0;
            } else if (val > sprites[spriteId].values[0] - 1) {
                val = sprites[spriteId].values[0] - 1;
            }
        }
        // The current interpolated position is captured into values[5] before values[2] is
        // overwritten, so the next interpolation starts from where the sprite is now rather than
        // jumping.
        sprites[spriteId].values[5] = frameOffset(spriteId);
        // The target frame is stored shifted left by 10 to match the fixed-point scale read by
        // getSpriteFrame and frameOffset.
        sprites[spriteId].values[2] = val << 10;
        // values[4] records the time base, so frameOffset measures elapsed time from this change.
        sprites[spriteId].values[4] = smoothedTime;
    }

    private static void prevFrame(int spriteId) {
        int spriteIndex;
        if ((spriteIndex = indexOfSprite(spriteId)) != -1) {
            setSpriteFrame(spriteIndex, getSpriteFrame(spriteIndex) - 1);
        }
    }

    private static void nextFrame(int spriteId) {
        int spriteIndex;
        if ((spriteIndex = indexOfSprite(spriteId)) != -1) {
            setSpriteFrame(spriteIndex, getSpriteFrame(spriteIndex) + 1);
        }
    }

    // direction 2 is run like 0
    private static void sendSpriteKey(int spriteId, int value, int direction) {
        // The loop body always returns after one pass; direction 2 runs the direction-0 action
        // once and then exits without acting on direction 1.
        while (spriteId != -1) {

            switch (direction) {
                case 2:
                    sendSpriteKey(spriteId, value, 0);
                    direction = 1;
                    break;

                case 0:
                    switch (value) {
                        case 1:
                            prevFrame(sprites[spriteId].id);
                            break;

                        case 2:
                            nextFrame(sprites[spriteId].id);
                            break;

                        case 0:
                            dispatchAction(spriteId, 1, true);
                            break;
                    }

                    break;
            }

            return;
        }
    }

    private static void selectIfFocusable(int id) {
        if (sprites[id].focusable)
        {
            selectIndex(id);
        }
    }

    private static void showFocusCursor(boolean flag) {
        if (!focusShown) {
            focusShown = true;
            if (spriteCount > 0) {
                if(deferredEventSprite != -1)
                {
                    dispatchAction(deferredEventSprite, 9, false);
                    deferredEventSprite  = -1;
                }
                followCamera = false;
                if (selectedUnit == -1) {
                    int id;
                    if ((id = indexOfSprite(0)) != -1) {
                        selectIfFocusable(id);
                    }
                }
            }
        }
    }

    private static int getSpriteScreenX(int spriteId) {
        int val;
        val = spriteX(spriteId);

        // Marked sprites are shifted away from the centre of the view area
        if (sprites[spriteId & 0xf0ffffff].blocking) {
            if (val < clipLeft + (clipWidth >> 1)) {
               val -= leftSpace;
            } else {
                val += rightSpace;
            }
        }
        return val;

    }

    private static int getSpriteScreenY(int spriteId) {
        int val;
        val = spriteY(spriteId);

        // Marked sprites are shifted away from the centre of the view area
        if (sprites[spriteId & 0xf0ffffff].blocking) {
            if (val < clipTop + (clipHeight >> 1)) {
               val -= topSpace;
            } else {
                val += bottomSpace;
            }
        }
        return val;
    }

    // Compares how close two boxes are to a reference box; 0 equal, -1 the first, 1 the second
    private static int compareRanges(int baseX, int baseWidth, int firstX, int firstWidth,
            int secondX, int secondWidth, int spare, int baseY, int baseHeight, int firstY,
            int firstHeight, int secondY, int secondHeight) {

        int distanceX               = baseX + (baseWidth >> 1) - (firstX + (firstWidth >> 1));
        if(distanceX < 0)
            distanceX               = -distanceX;

        int secondDistanceX              = baseX + (baseWidth >> 1) - (secondX + (secondWidth >> 1));
        if(secondDistanceX < 0)
            secondDistanceX              = -secondDistanceX;

        int distanceY               = baseY + (baseHeight >> 1) - (firstY + (firstHeight >> 1));
        if(distanceY < 0)
            distanceY               = -distanceY;

        int secondDistanceY              = baseY + (baseHeight >> 1) - (secondY + (secondHeight >> 1));
        if(secondDistanceY < 0)
            secondDistanceY              = -secondDistanceY;

        // Scores each candidate by horizontal distance over squared Euclidean distance, scaled by
        // 2^16; a larger score wins. If a candidate's centre coincides with the base centre the
        // divisor is zero and this throws ArithmeticException.
        int firstScore                = (distanceX << 16) / (distanceX * distanceX + distanceY * distanceY);
        int secondScore               = (secondDistanceX << 16) / (secondDistanceX * secondDistanceX + secondDistanceY * secondDistanceY);

        if(firstScore == secondScore)
            return 0;
        else if(firstScore > secondScore)
            return -1;
        else
            return 1;
    }


    // Chooses between the current best sprite and a candidate when moving the focus in a direction
    private static int selectBetterSprite(int moveDirX, int moveDirY, int focusLeft, int focusTop, int focusWidth, int focusHeight, int x, int y, int w, int h, int candidate, int current)
    {
        // Bits 24 to 27 of an id carry wrap offsets, so every sprite lookup masks them off with
        // 0xf0ffffff before indexing.
        if ((moveDirX > 0 && x + w <= focusLeft + focusWidth) || (moveDirX < 0 && x >= focusLeft) || (moveDirY > 0 && y + h <= focusTop + focusHeight) || (moveDirY < 0 && y >= focusTop) || !sprites[candidate & 0xf0ffffff].focusable)
        {
            return current;
        }

        // With no current choice yet, any qualifying candidate wins without comparison.
        if (current == -1)
        {
            return candidate;
        }

        int slot = selectedUnit;
        int dy = moveDirY;
        int dx = moveDirX;
        int cur = current;
        int cand = candidate;
        int sel = slot;
        int selX = getSpriteScreenX(slot);
        int selY = getSpriteScreenY(sel);
        int selW = sprites[sel & 0xf0ffffff].width;
        int selH = sprites[sel & 0xf0ffffff].height;
        int candX = getSpriteScreenX(cand);
        int candY = getSpriteScreenY(cand);
        int candW = sprites[cand & 0xf0ffffff].width;
        int candH = sprites[cand & 0xf0ffffff].height;
        int curX = getSpriteScreenX(cur);
        int curY = getSpriteScreenY(cur);
        int curW = sprites[cur & 0xf0ffffff].width;
        int curH = sprites[cur & 0xf0ffffff].height;

        // In vertical-only navigation the horizontal extents are flattened to the same value, so
        // only vertical placement decides.
        if (verticalOnlyNav)
        {
            selX = candX = curX = 0;
            selW = candW = curW = 1;
        }

        // The comparison runs along the axis with no movement and breaks ties on the other axis; a
        // result of -1 means the candidate is nearer.
        if (dy == 0)
        {
            if (compareRanges(selX, selW, candX, candW, curX, curW, 0, selY, selH, candY, candH, curY, curH) == -1)
            {
                return candidate;
            }
        }
        else if (dx == 0)
        {
            if (compareRanges(selY, selH, candY, candH, curY, curH, 0, selX, selW, candX, candW, curX, curW) == -1)
            {
                return candidate;
            }
        }

        return current;
    }

    private static void handleFocusKeyRelease(int key)
    {
        if (busy)
        {
            return;
        }

        int hasFocus;

        // Keys only reach the focused sprite when sprites exist, sprites are not disabled and
        // sprite focus is enabled.
        if (!spritesDisabled && spriteCount > 0)
        {
            if (!spriteFocusEnabled)
            {
                return;
            }

            if ((hasFocus = selectedUnit != -1 ? 1 : 0) != 0)
            {
                if (keyMatches(key, 262152))
                {
                    sendSpriteKey(selectedUnit, 0, 1);

                    return;
                }

                // Only type 1 sprites, the scrolling lists, take the extra two key codes.
                if (selectedUnit != -1 && sprites[selectedUnit].type == 1)
                {
                    if (keyMatches(key, 131076))
                    {
                        sendSpriteKey(selectedUnit, 1, 1);
                        return;
                    }
                    else if (keyMatches(key, 131078))
                    {
                        sendSpriteKey(selectedUnit, 2, 1);
                        return;
                    }
                }
            }
        }
    }

    // Eases from a to b as c runs from 0 to d, clamped to the range between a and b
    private static int interpolate(int a, int b, int c, int d)
    {
        // Before the start the value stays at a and after d it stays at b, so callers may pass
        // elapsed times outside 0..d.
        if (c < 0)
        {
            return a;
        }
        else if (c > d)
        {
            return b;
        }
        else
        {
            int r;

            // The ease factor is c*(512 - 256c/d)>>8, i.e. 2t - t^2 scaled to d; with a=0, b=100,
            // c=5, d=10 it gives factor 7 and r = 100*7/10 = 70, ahead of the linear 50.
            if ((r = (a * (d - (c * (-(c << 8) / d + 512) >> 8)) + b * (c * (-(c << 8) / d + 512) >> 8)) / d) < (a < b ? a : b))
            {
                r = a < b ? a : b;
            }

            if (r > (a > b ? a : b))
            {
                r = a > b ? a : b;
            }

            return r;
        }
    }

    private static int indexOfSprite(int id)
    {
        for (int i = 0; i < spriteCount; i++)
        {
            if (sprites[i].id == id)
            {
                return i;
            }
        }

        return -1;
    }

    // Moves the draw order entry at the given index to the end, so it is drawn last
    private static void moveToTop(int index)
    {
        // The first loop only moves end to spriteCount; entries after index shift down one place
        // and the moved entry lands in the last slot.
        int top = drawOrder[index];
        int end;

        for (end = index + 1; end < spriteCount; end++)
        {
        }

        for (int i = index; i < end - 1; i++)
        {
            drawOrder[i] = drawOrder[i + 1];
        }

        drawOrder[end - 1] = top;
    }

    private static void reset()
    {
        // Each sprite's references are released before its slot is nulled, so nothing from the old
        // screen survives a reset.
        for (int i = 0; i < spriteCount; i++)
        {
            Sprite s;

            if ((s = sprites[i]).values != null)
            {
                s.values = null;
            }

            s.text = null;
            s.eventTimes = null;
            sprites[i] = null;
        }

        spriteCount = 0;
        selectedUnit = -1;
        hasHover = false;
        keyModeOnRelease = 0;
        forceSelect = true;

        // spriteCount is already zero here, so this loop runs no iterations.
        if (spritesDisabled)
        {
            for (int i = 0; i < spriteCount; i++)
            {
                dispatchAction(i, 6, false);
            }
        }

        spritesDisabled = false;
        spriteFocusEnabled = false;
        actorCount = 0;
        horizontalNavEnabled = true;
        verticalOnlyNav = false;
        margin = 0;
        scrollDuration = 400;
        autoScrollToFocus = false;
        clipLeft = 0;
        clipTop = 0;
        clipWidth = 176;
        clipHeight = 208;
        scrollStartTime = 0;
        scrollFromY = 0;
        scrollFromX = 0;
        scrollTargetY = 0;
        scrollTargetX = 0;
        tilesDirty = false;
        busy = false;
        horizontalNavEnabled = true;
        followCamera = false;
        // The bounds start inverted so the first sprite measured sets both the minimum and the
        // maximum.
        minX = Integer.MAX_VALUE;
        minY = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        maxY = Integer.MIN_VALUE;
    }

    private static int spriteX(int id)
    {
        // Bits 0x4000000 and 0x8000000 shift the sprite one span times four left or right, which
        // draws a wrapped copy beside the original.
        int span = maxX - minX;
        int off = 0;

        if ((id & 0x4000000) != 0)
        {
            off = -span << 2;
        }

        if ((id & 0x8000000) != 0)
        {
            off = span << 2;
        }

        int idx = id & 0xf0ffffff;
        int w = sprites[idx].width;

        // Anchor bit 4 keeps x from the left edge, bit 0x10 centres on the 176-pixel width (88 is
        // half), and otherwise x is measured from the right edge.
        if ((sprites[idx].anchor & 4) != 0)
        {
            return sprites[idx].x + off;
        }

        if ((sprites[idx].anchor & 0x10) != 0)
        {
            return 88 + sprites[idx].x - (w >> 1) + off;
        }

        return 176 - sprites[idx].x + off;
    }

    private static int spriteY(int id)
    {
        int span = maxY - minY;
        int off = 0;

        if ((id & 0x1000000) != 0)
        {
            off = -span << 2;
        }

        if ((id & 0x2000000) != 0)
        {
            off = span << 2;
        }

        int idx = id & 0xf0ffffff;
        int h = sprites[idx].height;

        // Anchor bit 1 keeps y from the top, bit 0x20 centres on the 208-pixel height (104 is
        // half), and otherwise y is measured from the bottom.
        if ((sprites[idx].anchor & 1) != 0)
        {
            return sprites[idx].y + off;
        }

        if ((sprites[idx].anchor & 0x20) != 0)
        {
            return 104 + sprites[idx].y - (h >> 1) + off;
        }

        return 208 - sprites[idx].y + off;
    }

    private static void selectById(int id)
    {
        // After selecting nothing, the lookup still runs with -1, which finds a sprite only if one
        // has that id.
        if (id == -1)
        {
            selectIndex(-1);
        }

        int found;

        if ((found = indexOfSprite(id)) != -1)
        {
            selectIndex(found);
        }
    }

    private static void selectIndex(int index)
    {
        // Clearing the selection is ignored unless forceSelect is set, which reset turns on.
        if (index == -1 && !forceSelect)
        {
            return;
        }

        // The old sprite gets action 5 before the new one gets action 4, so a leave event always
        // precedes the enter event; a -1 index is skipped by dispatchAction.
        if (selectedUnit != index)
        {
            int old = selectedUnit;
            selectedUnit = index;
            dispatchAction(old, 5, false);
            dispatchAction(selectedUnit, 4, false);
        }

        // The selected sprite is raised to the end of the draw order so it is painted over the
        // others.
        if (index != -1)
        {
            for (int i = 0; i < spriteCount; i++)
            {
                if (drawOrder[i] == index)
                {
                    moveToTop(i);

                    return;
                }
            }
        }
    }

    private static void spriteEvent(int id, int action)
    {
        dispatchAction(id, action, false);
    }

    private static void dispatchAction(int id, int action, boolean fromKeyPress)
    {
        // Negative ids return early, so callers can pass -1 for no selection.
        if (spritesDisabled || id < 0)
        {
            return;
        }

        // Disabled sprites still receive action 7; every other action is dropped for them.
        if (!sprites[id].enabled && action != 7)
        {
            return;
        }

        actionTaken = true;

        if (action == 1)
        {
            actionPending = true;
        }

        sprites[id].lastEvent = action;
        sprites[id].lastEventTime = smoothedTime;
        // eventTimes is indexed by action - 1, so actions start at 1 and the array needs one slot
        // per action number.
        sprites[id].eventTimes[action - 1] = smoothedTime;

        switch (action)
        {
            case 1:
                if ((sprites[id].flags & 1) != 0)
                {
                    int spriteId = sprites[id].id;
                    int j = 0;
                    int found;

                    while (true)
                    {
                        if (j >= spriteCount)
                        {
                            found = -1;
                            break;
                        }
                        else if (sprites[j].id == spriteId)
                        {
                            found = j;
                            break;
                        }

                        j++;
                    }

                    if (found < -1 || sprites[found].enabled)
                    {
                        // These three high ids reset the screen before activating their item, so
                        // the old sprites are gone before the new screen builds.
                        if (spriteId == 268435456)
                        {
                            reset();
                            activateItem(12, 1);
                        }
                        else if (spriteId == 268435457)
                        {
                            reset();
                            activateItem(13, 1);
                        }
                        else if (spriteId == 268435458)
                        {
                            reset();
                            activateItem(11, 1);
                        }

                        if (spriteId == 2 || spriteId == 3 || spriteId == 4)
                        {
                            confirmMode(menuStack[menuDepth]);
                            break;
                        }
                        else if (spriteId == 5)
                        {
                            if (isKeyHeld(262152))
                            {
                                reset();
                                clearActionState();
                                setScreen(previousPlayScreen);
                                break;
                            }
                        }
                        else if (spriteId == 128)
                        {
                            prevFrame(carouselId);
                            selectById(carouselId);
                            break;
                        }
                        else if (spriteId == 129)
                        {
                            nextFrame(carouselId);
                            selectById(carouselId);
                            break;
                        }
                    }

                    return;
                }

                break;

            case 6:
                break;

            case 9:
                setPlaying(sprites[id].id, false);
                break;

            case 10:
                setPlaying(sprites[id].id, true);
                break;

            case 11:
            {
                int listId = sprites[id].id;
                prevCarouselIndex = selectedEntry;
                selectedEntry = currentFrame(listId);

                if (listId == 0)
                {
                    int first = 0;

                    if ((gameActive || !gameSessionActive) && selectedEntry == 0)
                    {
                        first = 1;
                    }

                    // When the menu is open outside a game the string tables start one entry
                    // later, so the shift removes that offset.
                    int shift = !gameActive && gameSessionActive ? 0 : 1;

                    showDialog(first != 0 ? strings[109] : strings[80 + selectedEntry - shift], first != 0 ? strings[114] : strings[84 + selectedEntry - shift]);
                    break;
                }
                else if (listId == 1)
                {
                    setupTextBox(3, strings[badgeBase + selectedEntry], labelX, labelY, labelAreaWidth, labelAreaHeight, 0, 0, 8, true);
                    break;
                }
                else if (listId == 2)
                {
                    showLevelInfo();
                    break;
                }
                else if (listId == 3)
                {
                    showStageInfo();
                    break;
                }
                else if (listId == 4)
                {
                    showLocationInfo();
                    break;
                }
                else if (listId == 5)
                {
                    // The direction follows how selectedEntry moved from prevCarouselIndex; a jump
                    // between 0 and carouselSize - 1 is taken as a wrap rather than a long move.
                    if ((prevCarouselIndex == 0 && selectedEntry == carouselSize - 1) || ((selectedEntry != 0 || prevCarouselIndex != carouselSize - 1) && prevCarouselIndex >= selectedEntry))
                    {
                        hintSlot = nextSlot(hintSlot);
                    }
                    else
                    {
                        hintSlot = prevSlot(hintSlot);
                    }

                    showCursorHint();
                }

                break;
            }

            default:
                break;
        }
    }

    private static void setPlaying(int id, boolean on)
    {
        int idx;

        if ((idx = indexOfSprite(id)) != -1)
        {
            sprites[idx].playing = on;

            if (on)
            {
                sprites[idx].frame = 0;
                sprites[idx].frameTimer = 0;
            }

            if (sprites[idx].type == 1)
            {
                Sprite sprite = sprites[idx];

                if (on)
                {
                    // values[12] marks the list as held and values[5] records the position where the
                    // press began; playing is toggled off around the read.
                    sprite.values[12] = 1;
                    sprite.playing = false;
                    sprite.values[5] = frameOffset(idx);
                    sprite.playing = true;

                    return;
                }

                // A pending command mask is applied once on release and then cleared.
                if (keyModeOnRelease != 0)
                {
                    setCommandMask(keyModeOnRelease, true);
                    keyModeOnRelease = 0;
                }

                int wasHeld = sprite.values[12] != 0 ? 1 : 0;
                sprite.values[12] = 0;

                if (wasHeld == 0)
                {
                    Sprite moving;

                    (moving = sprites[idx]).playing = true;

                    // Positions are in 1/1024 units; adding 512 and shifting by 10 rounds to the
                    // nearest entry.
                    int start = moving.values[5] + 512;
                    int current = frameOffset(idx) + 512 >> 10;
                    int delta;
                    int sign;
                    // The push of 512 minus values[13] in the drag direction snaps the list to the
                    // next entry once the drag passes that threshold.
                    int push = (sign = (delta = frameOffset(idx) + 512 - start) >= 0 ? 1 : -1) * (512 - moving.values[13]);
                    int base = frameOffset(idx) + 512;
                    int dest = base - (0 >> 10) + push >> 10;
                    int limit;

                    // Keeps the new position within the sprite's maximum step
                    if ((limit = moving.values[11]) > 0 && (current - dest < 0 ? -(current - dest) : current - dest) > limit)
                    {
                        if (dest - current < 0)
                        {
                            dest = current - limit;
                        }
                        else
                        {
                            dest = current + limit;
                        }
                    }

                    moving.values[5] = frameOffset(idx);
                    moving.playing = false;
                    setSpriteFrame(idx, dest);
                }
            }
        }
    }

    private static void renderSprites()
    {
        // spritesDrawn lets the sprites draw only once until paint clears it again.
        if (spritesDrawn)
        {
            return;
        }

        spritesDrawn = true;

        if (spritesDisabled)
        {
            return;
        }

        // The caller's clip is saved here and restored after the loop, because each sprite sets
        // its own clip.
        int savedX = currentClipX;
        int savedY = currentClipY;
        int savedW = currentClipWidth;
        int savedH = currentClipHeight;

        for (int i = 0; i < spriteCount; i++)
        {
            int index = drawOrder[i];

            if (!sprites[index].visible)
            {
                continue;
            }

            // Fixed sprites ignore the scroll clip and use the full 176 by 208 screen.
            if (sprites[index].fixed)
            {
                setClip(0, 0, 176, 208);
            }
            else
            {
                setClip(clipLeft, clipTop, clipWidth, clipHeight);
            }

            switch (sprites[index].type)
            {
                case 1:
                {
                    int masked = index & 0xf0ffffff;
                    int baseX;

                    if (!sprites[masked].fixed)
                    {
                        baseX = spriteX(masked) + currentScrollX();
                    }
                    else
                    {
                        baseX = spriteX(masked);
                    }

                    int width = sprites[index].width;

                    // The low ten bits are the fraction between entries; the rest is the entry
                    // index.
                    int fraction = frameOffset(index) & 0x3ff;
                    int item = wrapIndex(index, frameOffset(index) >> 10);

                    int wraps;

                    // Lists that do not wrap show nothing before the first entry when the position
                    // is negative.
                    if ((wraps = sprites[index].values[1] != 0 ? 1 : 0) == 0 && frameOffset(index) < 0)
                    {
                        item = -1;
                    }

                    int center = item;

                    // Draws the previous, current and next entries around the scroll position
                    for (int slot = item - 1; slot <= center + 1; slot++)
                    {
                        int shift = (slot - center) * width - (fraction * width >> 10);
                        int left;
                        int middle;

                        // An entry is drawn only while its middle is within one half-screen (88)
                        // beyond either edge.
                        if ((middle = (left = baseX + (176 - frameBoxWidth >> 1) + shift) + (frameBoxWidth >> 1)) > -88 && middle < 264)
                        {
                            offsetX = shift;
                            frameBoxX = left;

                            moveTextBox(left, panelY);
                            drawMessage();

                            if (!gameSessionActive && !noticeShowing)
                            {
                                drawStageDetails();
                            }
                        }
                    }

                    if (!gameSessionActive)
                    {
                        if (menuStack[menuDepth] == 10 && !isUnlocked(selectedEntry) && offsetX == 0)
                        {
                            drawTile(1098, 88, frameBoxHeight + frameBoxY + 11, Graphics.TOP | Graphics.HCENTER, 0);
                        }

                        if (menuStack[menuDepth] == 11 && !isComplete(selectedEntry - 1) && offsetX == 0)
                        {
                            drawTile(1098, 88, frameBoxHeight + frameBoxY + 11, Graphics.TOP | Graphics.HCENTER, 0);
                        }
                    }

                    break;
                }

                default:
                    break;
            }
        }

        setClip(savedX, savedY, savedW, savedH);
    }

    private static int currentScrollX()
    {
        // Both scroll values ease over scrollDuration time units starting at scrollStartTime.
        return interpolate(scrollFromX, scrollTargetX, smoothedTime - scrollStartTime, scrollDuration);
    }

    private static int currentScrollY()
    {
        return interpolate(scrollFromY, scrollTargetY, smoothedTime - scrollStartTime, scrollDuration);
    }

    private static int clampX(int x)
    {
        if (!horizontalNavEnabled)
        {
            return scrollTargetX;
        }

        int span = maxX - minX + 2 * margin;
        // lo means the content's left edge is inside the clip and hi means its right edge is
        // inside it.
        int lo = minX - margin + x > clipLeft ? 1 : 0;
        int hi = maxX + margin + x < clipLeft + clipWidth ? 1 : 0;

        // Content narrower than the clip is pinned one pixel in from the left margin; wider
        // content is pulled so no gap shows at either edge.
        if (span < clipWidth)
        {
            if (lo != 0 && hi == 0)
            {
                x = clipLeft + clipWidth - margin - maxX - 1;
            }

            // This test reduces to lo == 0. lo is not recomputed after the right-edge pin
            // above, so it never overrides that pin.
            if (lo == 0 && hi != 0 || lo == 0)
            {
                x = clipLeft + margin - minX + 1;
            }
        }
        else
        {
            if (lo != 0 && hi == 0)
            {
                x = clipLeft + margin - minX;
            }

            if (lo == 0 && hi != 0)
            {
                x = clipLeft + clipWidth - margin - maxX;
            }
        }

        return x;
    }

    private static int clampY(int y)
    {
        int span = maxY - minY + 2 * margin;
        int lo = minY - margin + y > clipTop ? 1 : 0;
        int hi = maxY + margin + y < clipTop + clipHeight ? 1 : 0;

        if (span < clipHeight)
        {
            if (lo != 0 && hi == 0)
            {
                y = clipTop + clipHeight - margin - maxY - 1;
            }

            if (lo == 0 && hi != 0 || lo == 0)
            {
                y = clipTop + margin - minY + 1;
            }
        }
        else
        {
            if (lo != 0 && hi == 0)
            {
                y = clipTop + margin - minY;
            }

            if (lo == 0 && hi != 0)
            {
                y = clipTop + clipHeight - margin - maxY;
            }
        }

        return y;
    }

    private static boolean isTimedScrollRunning()
    {
        // The timed scroll is active until textScrollDuration has passed since textScrollStartTime.
        if (textScrollStartTime + textScrollDuration > smoothedTime)
        {
            return true;
        }

        return false;
    }

    private static void startScroll(int scrollDuration, int scrollDistance)
    {
        // The current origin becomes the start point that the eased move offsets from.
        textScrollStart = textScrollPos;
        textScrollStartTime = smoothedTime;
        textScrollDistance = scrollDistance;
        textScrollDuration = scrollDuration;
        textScrollSpeed = 0;
    }

    private static void addScrollDelta(int delta)
    {
        textScrollSpeed += delta;
        textScrollDistance = 0;
    }

    private static void clampScroll()
    {
        if (textScrollPos < 0)
        {
            textScrollPos = 0;
            return;
        }

        // The origin is in 1/1024 units and may not pass the last line break.
        if (scrollLimit > 0 && textScrollPos > lineBreaks[scrollLimit - 1] << 10)
        {
            textScrollPos = lineBreaks[scrollLimit - 1] << 10;
        }
    }

    private static void updateScroll()
    {
        if (bodyText == null)
        {
            return;
        }

        if (textScrollStartTime + textScrollDuration > smoothedTime && textScrollDuration != 0)
        {
            // Timed scroll with an ease-in/ease-out curve
            int elapsed;
            int fromMiddle;
            // elapsed is measured from the midpoint of the duration so one parabola covers the
            // speed-up and slow-down halves.
            int distance = (fromMiddle = (elapsed = smoothedTime - textScrollStartTime) - (textScrollDuration >> 1)) < 0 ? -fromMiddle : fromMiddle;
            int remaining;
            int curve = (remaining = (textScrollDuration >> 1) - distance) * remaining / (textScrollDuration >> 1);
            int eased = (textScrollDuration >> 1) - curve;

            if (fromMiddle < 0)
            {
                eased = -eased;
            }

            int progress = eased + (textScrollDuration >> 1);
            // progress runs from 0 to textScrollDuration, so the origin moves by textScrollDistance in
            // total; textScrollDuration must not be 0, which the guard ensures.
            textScrollPos = textScrollStart + progress * textScrollDistance / textScrollDuration;

            return;
        }
        else if (textScrollSpeed != 0)
        {
            scrollFrictionTime += frameDelta;

            // Applies the scroll speed with friction in fixed steps
            while (scrollFrictionTime > 10)
            {
                textScrollStart = textScrollPos += textScrollSpeed;

                if ((textScrollSpeed = textScrollSpeed * 920 >> 10) > -10 && textScrollSpeed < 10)
                {
                    textScrollSpeed = 0;
                }

                clampScroll();

                scrollFrictionTime -= 10;
            }
        }
        else
        {
            textScrollPos = textScrollStart + textScrollDistance;
        }

        clampScroll();

        for (int i = 0; i < scrollLimit; i++)
        {
            // lineBreaks[i + 1] is read for the last page too, so the table must hold scrollLimit +
            // 1 entries.
            if (lineBreaks[i] <= textScrollPos >> 10 && lineBreaks[i + 1] > textScrollPos >> 10)
            {
                topLine = i;

                return;
            }
        }
    }

    private static void setCommandMask(int commandMask, boolean rememberMask)
    {
        if (rememberMask)
        {
            rememberedKeyMask = commandMask;
        }

        keyMask = commandMask;
    }


    /**
     * Lays out text into wordData, imageData and lineBreaks, then sets textHeight, wordDataLength,
     * imageDataLength, lineCount and scrollLimit; drawLayout reads only these arrays, so the order
     * of entries written here is the order they are drawn in.
     */
    private static void layoutText(int code, int font, String text, int width, int height, boolean remember, boolean centered)
    {
        topLine = 0;
        lineCount = 0;
        textScrollPos = 0;
        startScroll(0, 0);
        int lastPaint = (int)System.currentTimeMillis();
        layoutDone = false;
        if (remember)
        {
            savedTextCode = code;
            savedTextFont = font;
            savedTextWidth = width;
            savedTextHeight = height;
            savedText = text;
            savedTextCentered = centered;
        }
        textCode = code;
        bodyText = null;
        bodyText = text;
        pageHeight = height;
        wordDataLength = 0;
        scrollLimit = 0;
        contentWidth = 0;
        int wordPos = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int lineFontHeight = fontHeight(font);
        int spaceWidth = textWidth(font, " ");
        int lineHeight = 0;
        int align = centered ? 2 : 0;
        lineBreaks[0] = 0;
        int lineIndex = 1;
        int cursorX = 0;
        int rightEdge = width;
        int imagePos = 0;
        int leftMargin = 0;
        int rightMargin = width;
        int floatBottom = -1;
        int vAlignImageFrom = 0;
        int hAlignImageFrom = 0;
        int wordWidth = 0;
        int vAlignWordFrom = 0;
        boolean alignChanged = false;
        int hAlignWordFrom = 0;
        int lineStartX = 0;
        int lineEndX = 0;
        int nextAlign = align;
        int length = text.length();
        while (pos < length)
        {
            // Unless gameSessionActive and gameActive are both set, this repaints at most every
            // 250 ms; layoutDone is still false, so drawLayout skips the half-built layout then.
            if ((!gameSessionActive || !gameActive && gameSessionActive) && (int)(System.currentTimeMillis() - lastPaint) > 250)
            {
                // keep the screen updated during long layouts
                loadingBoxMode = true;
                showLoading();
                lastPaint = (int)System.currentTimeMillis();
            }
            char ch = text.charAt(pos);
            pos++;
            boolean breakLine = false;
            switch (ch)
            {
                case '\n':
                    if (lineY < floatBottom - lineHeight)
                        lineY = floatBottom - lineHeight;
                    floatBottom = -1;
                    breakLine = true;
                    break;
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c':
                {
                    // tag: control character, decimal number, ':'
                    int tagStart = pos - 1;
                    int number = 0;
                    // Assumes every tag ends with ':'. A tag with no colon runs off the end of the
                    // string and throws.
                    for (; text.charAt(pos) != ':'; pos++)
                        number = number * 10 + (text.charAt(pos) - 48);
                    pos++;
                    if (ch != '\u0019' && ch != '\u001c')
                    {
                        if (ch == '\u001b')
                        {
                            // Colour tags are stored below -16383 so drawLayout can tell them
                            // apart from font tags. Tag 0 becomes -16384, which still fits in a
                            // short.
                            wordData[wordPos++] = (short)-(number + 1 + 16383);
                            break;
                        }
                        wordData[wordPos++] = (short)-(number + 1);
                        spaceWidth = textWidth(font = fontForTag(number), " ");
                        lineFontHeight = fontHeight(font);
                        if (cursorX == lineStartX)
                            lineHeight = lineFontHeight;
                        break;
                    }
                    // image size packed as width << 16 | height
                    int imageSize = 0;
                    if (number == 1)
                    {
                        // The grid is square, sized to the panel height minus two lines of font 3.
                        int side = panelHeight - (fontHeight(3) << 1);
                        imageSize = side << 16 | side;
                    }
                    else if (number >= 2 && number <= 13)
                        imageSize = 2818098;
                    else if (number == 14)
                        imageSize = 2031647;
                    else if (number >= 15 && number <= 17)
                        imageSize = 1114128;
                    int imageW = imageSize >> 16 & 0xffff;
                    int imageH = imageSize & 0xffff;
                    if (ch == '\u0019')
                    {
                        itemX = cursorX;
                        // When the image overflows the line, pos is rewound so the whole tag is
                        // read again on the next line. An image wider than the full width is
                        // placed anyway, so this cannot loop forever.
                        if ((cursorX += imageW) > rightEdge && width >= imageW)
                        {
                            pos = tagStart;
                            breakLine = true;
                            break;
                        }
                        imageData[imagePos++] = (short)number;
                        imageData[imagePos++] = (short)itemX;
                        imageData[imagePos++] = (short)lineY;
                        imageData[imagePos++] = (short)imageH;
                        if (lineHeight < imageH)
                            lineHeight = imageH;
                        lineEndX = cursorX;
                        if (pos == length)
                            breakLine = true;
                        break;
                    }
                    // A floating image is taken only at the start of a line. Otherwise the line is
                    // broken and the tag is read again from the next line's start.
                    if (cursorX == 0)
                    {
                        switch (align)
                        {
                            case 0:
                                itemX = 0;
                                leftMargin = imageW;
                                cursorX = imageW;
                                break;
                            case 1:
                            {
                                int imageLeft = width - imageW;
                                itemX = imageLeft;
                                rightMargin = imageLeft;
                                rightEdge = imageLeft;
                                break;
                            }
                            case 2:
                                itemX = (width - imageW) / 2;
                                lineHeight = imageH;
                                breakLine = true;
                                // A centered image keeps the line open until the image's full
                                // height. Extra line-break entries are added once per font line so
                                // that scrolling can still stop inside it.
                                for (int lineOffset = lineFontHeight; lineOffset < imageH; lineOffset += lineFontHeight)
                                {
                                    lineBreaks[lineIndex] = (short)(lineY + lineOffset);
                                    lineIndex++;
                                }
                                break;
                        }
                        lineStartX = cursorX;
                        // The 2 pixels are a gap below the float. The margins stay narrowed until
                        // lineY passes floatBottom.
                        floatBottom = lineY + imageH + 2;
                        imageData[imagePos++] = (short)number;
                        imageData[imagePos++] = (short)itemX;
                        imageData[imagePos++] = (short)lineY;
                        imageData[imagePos++] = (short)imageH;
                        vAlignImageFrom = imagePos;
                        hAlignImageFrom = imagePos;
                        break;
                    }
                    breakLine = true;
                    pos = tagStart;
                    break;
                }
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    alignChanged = true;
                    // Characters 0x14, 0x15 and 0x16 map to alignments 0, 1 and 2. The line is
                    // broken only when the change would mix alignments on one line.
                    nextAlign = ch - 20;
                    if (centered && align == 1 && nextAlign == 0 && cursorX > lineStartX)
                        breakLine = true;
                    if (align == 2 && nextAlign != 2 && cursorX > lineStartX)
                        breakLine = true;
                    break;
                case ' ':
                    if (cursorX > lineStartX)
                        cursorX += spaceWidth;
                    // Runs of spaces collapse to one gap. A space at the start of a line adds no
                    // width.
                    for (; pos < length && text.charAt(pos) == ' '; pos++) {}
                    break;
                default:
                {
                    pos--;
                    int wordStart = pos;
                    int lastFit = -1;
                    int spaceLeft = rightEdge - cursorX;
                    boolean breakAfter = false;
                    int lineSpace = rightMargin - leftMargin;
                    // The loop runs through pos == length, using -1 as a virtual end-of-text
                    // delimiter so the last word is measured.
                    for (; pos <= length; pos++)
                    {
                        int next = pos == length ? -1 : (int)text.charAt(pos);
                        if (next == 32 || next == 10 || next == 9 || next >= 19 && next <= 28 || next == -1)
                        {
                            int textW = textWidth(font, text.substring(wordStart, pos));
                            if (textW > spaceLeft)
                            {
                                if (lastFit >= 0)
                                {
                                    pos = lastFit;
                                    // breakAfter ends the line after the fitted part when the
                                    // remaining text would fit on a fresh line.
                                    if (next == 32 && textW - wordWidth < lineSpace)
                                        breakAfter = true;
                                    break;
                                }
                                // If the word would fit on an empty line, it moves whole to the
                                // next line instead of being split.
                                if (spaceLeft < lineSpace && textW < lineSpace)
                                {
                                    pos = wordStart;
                                    breakLine = true;
                                    break;
                                }
                                // the word is wider than a line: cut it where it stops fitting
                                pos = wordStart + 1;
                                int partW;
                                int prevW = partW = textWidth(font, text.substring(wordStart, pos));
                                // This steps forward one character at a time. prevW keeps the
                                // width of the last prefix that still fit.
                                for (; partW < spaceLeft; partW = textWidth(font, text.substring(wordStart, pos)))
                                {
                                    pos++;
                                    prevW = partW;
                                }
                                wordWidth = prevW;
                                // If not even one character fits and the line isn't empty, the
                                // line breaks. On an empty line at least one character is forced
                                // in, so layout always makes progress.
                                if (wordStart == --pos)
                                {
                                    if (partW < lineSpace)
                                    {
                                        breakLine = true;
                                        break;
                                    }
                                    pos++;
                                    wordWidth = textWidth(font, text.substring(wordStart, pos));
                                }
                                break;
                            }
                            lastFit = pos;
                            wordWidth = textW;
                            if (next != 32)
                            {
                                // Trailing spaces are trimmed before a non-space delimiter so they
                                // don't count toward the word width.
                                for (; text.charAt(pos - 1) == ' '; pos--) {}
                                wordWidth = pos > wordStart ? textWidth(font, text.substring(wordStart, pos)) : 0;
                                break;
                            }
                        }
                    }
                    if (!breakLine)
                    {
                        itemX = cursorX;
                        lineEndX = cursorX += wordWidth;
                        wordData[wordPos++] = (short)wordStart;
                        wordData[wordPos++] = (short)(pos - wordStart);
                        wordData[wordPos++] = (short)itemX;
                        wordData[wordPos++] = (short)lineY;
                        wordData[wordPos++] = (short)wordWidth;
                        wordData[wordPos++] = (short)lineFontHeight;
                        if (breakAfter)
                            breakLine = true;
                        if (lineHeight < lineFontHeight)
                            lineHeight = lineFontHeight;
                    }
                    break;
                }
            }
            if (pos == length)
                breakLine = true;
            if (alignChanged || breakLine)
            {
                if (contentWidth < cursorX)
                    contentWidth = cursorX;
                if (align != 0)
                {
                    // For right alignment the whole run moves to the right edge; for centred it
                    // moves half that distance, rounded up. Example: 11 pixels of spare space
                    // gives a shift of 6.
                    int shift = rightEdge - lineEndX;
                    if (align == 2)
                        shift = (shift + 1) / 2;
                    while (hAlignWordFrom < wordPos)
                    {
                        // Non-negative entries are 6-short words and negative ones are 1-short
                        // tags, so the stride depends on the first value.
                        if (wordData[hAlignWordFrom] >= 0)
                        {
                            wordData[hAlignWordFrom + 2] += shift;
                            hAlignWordFrom += 6;
                            continue;
                        }
                        hAlignWordFrom++;
                    }
                    for (; hAlignImageFrom < imagePos; hAlignImageFrom += 4)
                        imageData[hAlignImageFrom + 1] += shift;
                    if (align == 1)
                    {
                        // After a right-aligned run, later text on the same line is confined to
                        // the left of it.
                        contentWidth = rightEdge;
                        cursorX = lineStartX;
                        rightEdge = lineStartX + shift;
                    }
                    else if (nextAlign == 1)
                        cursorX = lineEndX;
                    else
                    {
                        cursorX = lineStartX;
                        rightEdge -= lineEndX;
                    }
                }
                else
                {
                    hAlignWordFrom = wordPos;
                    hAlignImageFrom = imagePos;
                }
                lineStartX = cursorX;
                alignChanged = false;
                align = nextAlign;
            }
            if (breakLine)
            {
                // center every item of the finished line vertically
                while (vAlignWordFrom < wordPos)
                {
                    if (wordData[vAlignWordFrom] >= 0)
                    {
                        // Each word or image is moved down by half the difference between the line
                        // height and its own height.
                        wordData[vAlignWordFrom + 3] += (lineHeight - wordData[vAlignWordFrom + 5]) / 2;
                        vAlignWordFrom += 6;
                        continue;
                    }
                    vAlignWordFrom++;
                }
                for (; vAlignImageFrom < imagePos; vAlignImageFrom += 4)
                    imageData[vAlignImageFrom + 2] += (lineHeight - imageData[vAlignImageFrom + 3]) / 2;
                lineY += lineHeight;
                lineHeight = lineFontHeight;
                // Once a float has ended, the line returns to full width; otherwise the float's
                // margins still apply.
                if (lineY > floatBottom)
                {
                    cursorX = 0;
                    rightEdge = width;
                    leftMargin = 0;
                    rightMargin = width;
                }
                else
                {
                    cursorX = leftMargin;
                    rightEdge = rightMargin;
                }
                lineStartX = cursorX;
                lineEndX = cursorX;
                lineBreaks[lineIndex] = (short)lineY;
                lineIndex++;
            }
        }
        // Line entries are added until the text clears any float still pending, so the box is
        // never shorter than its image.
        while (lineY <= floatBottom)
        {
            lineY += lineFontHeight;
            lineBreaks[lineIndex] = (short)lineY;
            lineIndex++;
        }
        textHeight = lineY;
        wordDataLength = wordPos;
        imageDataLength = imagePos;
        lineCount = lineIndex;
        // This walks back from the last line to find the first one from which the rest fits within
        // height. That line becomes scrollLimit, the scroll position of the last full page.
        while (lineIndex > 1)
        {
            lineIndex--;
            if (lineBreaks[lineCount - 1] - lineBreaks[lineIndex - 1] > height)
            {
                lineIndex++;
                break;
            }
        }
        scrollLimit = lineIndex;
        layoutDone = true;
        loadingBoxMode = false;
    }

    private static void drawLayout(int font, int x, int y, int scroll)
    {
        if (!layoutDone)
            return;
        int color = screenGraphics.getColor();
        int baseFont = font;
        int pos = 0;
        int clipX = currentClipX;
        int clipY = currentClipY;
        int clipW = currentClipWidth;
        int clipH = currentClipHeight;
        int clipRight = clipX + clipW;
        int clipBottom = clipY + clipH;
        int top = y - 1;
        // The bottom of the clip is the text box's inner height, with 1 pixel spare above and
        // below. 176 is used as the right limit of the screen.
        int bottom = top + panelHeight - (anchorY - panelY << 1) + 2;
        int left = clipX < 0 ? 0 : clipX;
        int upper = top > clipY ? top : clipY;
        setClip(left, upper, (176 < clipRight ? 176 : clipRight) - left, (bottom < clipBottom ? bottom : clipBottom) - upper);
        while (pos < wordDataLength)
        {
            if (wordData[pos] >= 0)
            {
                int rowY;
                // Words are stored in vertical order, so the loop can stop at the first word below
                // the visible page.
                if ((rowY = wordData[pos + 3] - scroll) > -wordData[pos + 5] && rowY <= pageHeight)
                {
                    int drawY = rowY + y;
                    int drawX = x + wordData[pos + 2];
                    short start = wordData[pos];
                    drawText(font, bodyText.substring(start, start + wordData[pos + 1]), drawX, drawY, Graphics.TOP | Graphics.LEFT);
                }
                else if (rowY >= 0)
                    break;
                pos += 6;
                continue;
            }
            int tag;
            // Font tag 0 restores the font passed in; colour tag 0 restores the colour that was
            // set on entry.
            if ((tag = -wordData[pos] - 1) < 16383)
                font = tag == 0 ? baseFont : fontForTag(tag);
            else
            {
                tag -= 16383;
                int tagColor;
                if (tag == 0)
                    tagColor = color;
                else
                {
                    switch (tag)
                    {
                        case 2:
                            tagColor = 16185277;
                            break;
                        case 3:
                            tagColor = 3421493;
                            break;
                        case 4:
                            tagColor = 16768916;
                            break;
                        default:
                            tagColor = 15266809;
                            break;
                    }
                }
                screenGraphics.setColor(tagColor);
            }
            pos++;
        }
        for (int i = 0; i < imageDataLength; i += 4)
        {
            int rowY;
            if ((rowY = imageData[i + 2] - scroll) >= -imageData[i + 3] && rowY < pageHeight)
            {
                short imageId = imageData[i];
                int drawY = rowY + y;
                int drawX = x + imageData[i + 1];
                int frame = imageId;
                if (imageId == 1)
                {
                    // 3x3 grid with the selected cell filled
                    int side;
                    // The grid is the smaller of the area height minus two lines of font 3 and the
                    // area width minus 20. It is centred on x 88.
                    int gridSize = (side = labelAreaHeight - (fontHeight(3) << 1)) > labelAreaWidth - 20 ? labelAreaWidth - 20 : side;
                    int gridX = 88 - (gridSize >> 1);
                    int cellSize = gridSize / 3;
                    screenGraphics.setColor(5265278);
                    int cellIndex = 1;
                    for (int row = 0; row < cellSize * 3; row += cellSize)
                    {
                        int col = 0;
                        while (col < cellSize * 3)
                        {
                            if (cellIndex == hintCell)
                                screenGraphics.fillRect(gridX + col + offsetX, drawY + row, cellSize, cellSize);
                            else
                                screenGraphics.drawRect(gridX + col + offsetX, drawY + row, cellSize - 1, cellSize - 1);
                            col += cellSize;
                            cellIndex++;
                        }
                    }
                }
                else if (frame >= 2 && frame <= 13)
                {
                    drawTile(1, 67 + offsetX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                    // This uses icon 2 unless hasBadge passes for this entry or tipVisible is set.
                    int icon = !hasBadge(badgeBase + frame - 3) && !tipVisible ? 2 : frame + 3 - 3;
                    drawTile(icon, 88 - (getFrameWidth(icon) >> 1) + offsetX, drawY + (50 - getFrameHeight(icon) >> 1), Graphics.TOP | Graphics.LEFT, 0);
                }
                else
                {
                    if (frame == 14)
                    {
                        frame = 14;
                        drawX = 73;
                    }
                    else if (frame >= 15 && frame <= 17)
                    {
                        frame = frame + 45 - 15;
                        drawX = 88 - (getFrameWidth(frame) >> 1);
                    }
                    drawTile(frame, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                }
            }
            else if (rowY >= 0)
                break;
        }
        setClip(clipX, clipY, clipW, clipH);
        screenGraphics.setColor(color);
    }

    private static void setupTextBox(int id, String text, int x, int y, int w, int h, int padX, int padY, int align, boolean remember)
    {
        int innerHeight = h - (padY << 1);
        int innerWidth = w - (padX << 1);
        int font = 3;
        // Width minus 2 leaves a 1-pixel margin. The text is always centred and always uses font
        // 3.
        layoutText(-1, font, text, innerWidth - 2, innerHeight, remember, true);
        if ((linesPerPage = innerHeight / fontHeight(font)) < 1)
            linesPerPage = 1;
        textPageCount = 1;
        // Counts pages by starting a new one when a line ends at least pageHeight below the
        // current top. The previous line is repeated at the top of the next page.
        for (int line = 1; line < lineCount; line++)
        {
            if (lineBreaks[line] - lineBreaks[topLine] >= pageHeight)
            {
                topLine = line - 1;
                textPageCount++;
            }
        }
        lastScrollLine = scrollLimit - 1;
        panelX = x + padX;
        panelY = y + padY;
        panelWidth = w - (padX << 1);
        panelHeight = h - (padY << 1);
        anchorX = panelX;
        anchorY = panelY;
        int laidHeight;
        if ((laidHeight = textHeight) < panelHeight)
            anchorY += panelHeight - laidHeight >> 1;
        // align bits: 1 and 2 horizontal, 4 and 8 vertical
        if (align != 0)
        {
            if (textPageCount == 1)
            {
                // The panel is shrunk to the text only when everything fits on one page. With both
                // bits 4 and 8 set, the panel is centred around the text.
                int spareHeight = h - (padY << 1) - laidHeight;
                if ((align & 4) != 0 && (align & 8) != 0)
                {
                    panelY += spareHeight >> 1;
                    panelHeight -= spareHeight;
                }
                else if ((align & 4) != 0)
                {
                    panelY = anchorY = panelY + panelHeight - laidHeight;
                    panelHeight = laidHeight;
                }
                else if ((align & 8) != 0)
                {
                    anchorY = panelY;
                    panelHeight = laidHeight;
                }
            }
            int spareWidth = w - (padX << 1) - contentWidth;
            if ((align & 1) != 0 && (align & 2) != 0)
            {
                panelX += spareWidth >> 1;
                panelWidth -= spareWidth;
            }
            else if ((align & 1) != 0)
            {
                panelX += spareWidth >> 1;
                panelWidth -= spareWidth >> 1;
            }
            else if ((align & 2) != 0)
                panelWidth -= spareWidth >> 1;
        }
        // Turns the inner rectangle back into the outer box, padding included.
        panelX -= padX;
        panelY -= padY;
        panelWidth += padX << 1;
        panelHeight += padY << 1;
        textBoxFont = 3;
        topLine = 0;
    }

    private static boolean scrollPage(int direction)
    {
        // While scrolling up in the middle of a line, the first key press finishes by snapping
        // back to the current line's start.
        if (direction == 4 && (textScrollPos & 0x3ff) != 0 && !isTimedScrollRunning())
        {
            // Scroll positions are fixed point, with 10 fraction bits; line y values are shifted
            // left by 10 to match.
            startScroll(250, -(textScrollPos - (lineBreaks[topLine] << 10)));
            return true;
        }
        // 2 scrolls down and 4 scrolls up, one line at a time, clamped to 0 through
        // lastScrollLine. It returns false at either end.
        if (direction == 2 && ++topLine > lastScrollLine)
        {
            topLine = lastScrollLine;
            return false;
        }
        if (direction == 4 && --topLine < 0)
        {
            topLine = 0;
            return false;
        }
        startScroll(250, (lineBreaks[topLine] << 10) - textScrollPos);
        return true;
    }

    // Moves the text box to (x, y); the text moves with it. Both callers give the box's position.
    private static void moveTextBox(int x, int y)
    {
        int dx = x - panelX;
        int dy = y - panelY;
        panelX = x;
        panelY = y;
        anchorX += dx;
        anchorY += dy;
    }

    private static int charIndex(int group, char ch)
    {
        // dataTable[45 + group] through dataTable[46 + group] bound this group's characters, which
        // start at offset 53. Returns 0 when the character isn't found, the same result as a match
        // at index 0.
        for (int i = 0; i < dataTable[48 + (group + 1 - 3)] - dataTable[48 + (group - 3)]; i++)
        {
            if (dataTable[53 + (dataTable[48 + (group - 3)] + i)] == ch)
                return i;
        }
        return 0;
    }

    private static int abs(int value)
    {
        if (value < 0)
            return -value;
        return value;
    }

    private static int nextRandom()
    {
        if (random == null)
            random = new Random();
        // The mask keeps the result non-negative.
        return random.nextInt() & 0x7fffffff;
    }

    private static void setIntroStep(int step)
    {
        introStep = step;
        switch (step)
        {
            case 0:
            case 1:
                introStepTimer = 0;
                break;
            case 2:
                titleImageY = 0;
                introStepTimer = 0;
                enterStepTwo();
                return;
            default:
                break;
        }
    }

    private static int menuWidth()
    {
        int width;
        if (pageType != 0)
            width = 0;
        else
        {
            // currentItem is set to each item in turn and restored afterwards.
            int savedIndex = currentItem;
            int widest = 0;
            for (int i = 0; i < itemCount; i++)
            {
                currentItem = i;
                // Each menu entry is 4 shorts starting at 2437: type, setting index, unused here,
                // and string index. Type 4 shows an on/off label and type 5 a slider.
                int entry = pageItems[currentItem] << 2;
                short setting = dataTable[2437 + (entry + 1)];
                StringBuffer buffer = new StringBuffer();
                buffer.append(strings[dataTable[2437 + (entry + 3)]]);
                int itemWidth;
                if (dataTable[entry + 2437] == 4)
                {
                    buffer.append(" : ");
                    buffer.append(saveData[setting] != 0 ? strings[9] : strings[10]);
                    itemWidth = textWidth(3, buffer.toString());
                }
                else if (dataTable[entry + 2437] == 5)
                {
                    buffer.append(" : ");
                    // The slider adds a 39-pixel bar, two 2-pixel gaps, and two arrows. Each arrow
                    // is half the font height, rounded up to an odd number.
                    int baseWidth = textWidth(3, buffer.toString()) + 39 + 2 + 2;
                    int arrowSize;
                    if (((arrowSize = fontHeight(3) >> 1) & 1) == 0)
                        arrowSize++;
                    itemWidth = baseWidth + arrowSize * 2;
                }
                else
                    itemWidth = textWidth(3, buffer.toString());
                if (itemWidth > widest)
                    widest = itemWidth;
            }
            currentItem = savedIndex;
            width = widest;
        }
        // The 6 pixels are added even on pages that are not lists (width 0).
        return width + 6;
    }


    private static void drawMenu() {
        if (cameraMoving) {
            boolean moving;
            // cameraProgress is 8.8 fixed point, so cameraProgress >> 8 runs from 0 to 256; reaching
            // 256 snaps the camera exactly onto the target so rounding in blend never leaves it a
            // pixel short.
            if (cameraProgress >> 8 >= 256) {
                menuCameraX = cameraTargetX;
                menuCameraY = cameraTargetY;
                moving = false;
            } else {
                menuCameraX = blend(cameraStartX, cameraTargetX, cameraProgress >> 8);
                menuCameraY = blend(cameraStartY, cameraTargetY, cameraProgress >> 8);
                // speed up during the first half of the move, slow down during the second
                if (cameraProgress >> 8 <= 128) {
                    panSpeed += frameDelta * 30 >> 4;
                } else {
                    panSpeed -= frameDelta * 30 >> 4;
                }
                // Deceleration in the second half can drive the speed negative, which would move
                // the camera backwards; it is reset to one frame's acceleration so the move always
                // finishes.
                if (panSpeed < 0) {
                    panSpeed = frameDelta * 30 >> 4;
                }
                // Speed is also 4-bit fixed point, so with frameDelta 16 and speed 32 the progress
                // grows by 32 per frame, one eighth of a unit of the 0..256 range.
                cameraProgress += frameDelta * panSpeed >> 4;
                moving = true;
            }
            cameraMoving = moving;
        }
        if (pageType != 1 && pageType != 4 && !confirmBoxOpen) {
            if (pageType == 0) {
                frameBoxY = contentTopY();
                frameBoxWidth = menuWidth() + 8;
                // 88 is half of the 176-pixel screen width, so this centres the box horizontally.
                frameBoxX = 88 - (frameBoxWidth >> 1);
                frameBoxHeight = contentHeight();
                if (menuStack[menuDepth] == 13) {
                    // Past x 487 the camera has panned onto the level map drawn at x 575;
                    // otherwise only the background is visible.
                    if (menuCameraX > 487) {
                        drawLevelMap(575, 0, selectedEntry, true);
                    } else {
                        drawBackground();
                    }
                } else if (!gameActive && gameSessionActive) {
                    drawScene();
                } else {
                    drawBackground();
                }
                if (pageType == 0) {
                    // Every mode except 0 shows a title above the list, so the box grows upward by
                    // one line of font 4 to make room for it.
                    if (menuStack[menuDepth] != 0) {
                        frameBoxY -= fontHeight(4);
                        frameBoxHeight += fontHeight(4);
                    }
                    // The box is widened to the title when the title is longer than the widest
                    // menu entry, then re-centred.
                    frameBoxWidth = textWidth(4, strings[pageTitleId]) > frameBoxWidth ? textWidth(4, strings[pageTitleId]) : frameBoxWidth;
                    frameBoxX = 88 - (frameBoxWidth >> 1);
                }
                drawMenuFrame();
                if (pageType == 0 && menuStack[menuDepth] != 0) {
                    drawText(4, strings[pageTitleId], 88, frameBoxY, Graphics.TOP | Graphics.HCENTER);
                }
            } else if (pageType == 2) {
                // Map-based modes draw only the map or background and return early, skipping the
                // in-game scene and the frame drawn at the end of the method.
                if ((menuStack[menuDepth] == 11 || menuStack[menuDepth] == 12 || menuStack[menuDepth] == 10) && mapPageOpen) {
                    if (menuCameraX > 487) {
                        if (menuStack[menuDepth] == 11) {
                            drawLevelMap(575, -23, levelFirstLocation, true);
                            return;
                        }
                        if (menuStack[menuDepth] == 12) {
                            drawLevelMap(575, 0, levelData[levelStagesOffset + selectedEntry], true);
                            return;
                        }
                        if (menuStack[menuDepth] == 10) {
                            drawLevelMap(575, 0, selectedEntry, true);
                            return;
                        }
                        if (menuStack[menuDepth] == 13) {
                            drawLevelMap(575, 0, selectedEntry, true);
                            return;
                        }
                    } else {
                        drawBackground();
                    }
                    return;
                }
                if (!gameActive && gameSessionActive) {
                    drawScene();
                } else if (menuStack[menuDepth] != 6 && menuStack[menuDepth] != 8) {
                    if (menuStack[menuDepth] == 7 || menuStack[menuDepth] == 9) {
                        drawBackground();
                    }
                } else {
                    drawBackground();
                }
            }
        } else {
            // Panel types 1 and 4 and the confirm box reuse the box geometry saved earlier rather
            // than measuring it again.
            restoreBox();
            if (!gameActive && gameSessionActive) {
                drawScene();
            } else {
                drawBackground();
            }
            drawMenuFrame();
        }
        if (pageType == 0 && !confirmBoxOpen) {
            int width = menuWidth();
            // The height works out to fontHeight(3) - 4, since highlightRowY cancels; the frame sits 6
            // pixels below highlightRowY.
            drawFrame(88 - (width >> 1), highlightRowY + 6, width, highlightRowY + (fontHeight(3) + 9) - highlightRowY - 13, 36, 3615298);
        }
    }

    private static void restoreBox() {
        frameBoxX = panelX;
        frameBoxY = panelY;
        frameBoxWidth = panelWidth;
        frameBoxHeight = panelHeight;
    }

    // fills a box and draws its corner and edge sprites, starting at the given sprite index
    private static void drawFrame(int x, int y, int width, int height, int sprite, int color) {
        screenGraphics.setColor(color);
        screenGraphics.fillRect(x, y, width, height);
        drawTile(sprite, x, y, Graphics.BOTTOM | Graphics.RIGHT, 0);
        drawTile(sprite + 1, x + width, y, Graphics.BOTTOM | Graphics.LEFT, 0);
        drawTile(sprite + 2, x, y + height, Graphics.TOP | Graphics.RIGHT, 0);
        drawTile(sprite + 3, x + width, y + height, Graphics.TOP | Graphics.LEFT, 0);
        // The side edges are clipped to the box height so the last tiled edge sprite cannot run
        // past the bottom corner.
        setClip(0, y, 176, height);
        // Edge sprites are repeated by their own frame size until the whole edge is covered; a
        // zero frame size would loop forever.
        for (int offset = 0; offset < height; offset += getFrameHeight(sprite + 4)) {
            drawTile(sprite + 4, x, y + offset, Graphics.TOP | Graphics.RIGHT, 0);
            drawTile(sprite + 5, x + width, y + offset, Graphics.TOP | Graphics.LEFT, 0);
        }
        // The top and bottom edges are clipped to the box width for the same reason.
        setClip(x, 0, width, 208);
        for (int offset = 0; offset < width; offset += getFrameWidth(sprite + 6)) {
            drawTile(sprite + 6, x + offset, y, Graphics.BOTTOM | Graphics.LEFT, 0);
        }
        for (int offset = 0; offset < width; offset += getFrameWidth(sprite + 7)) {
            drawTile(sprite + 7, x + offset, y + height, Graphics.TOP | Graphics.LEFT, 0);
        }
        // The clip is returned to the full 176x208 screen so later drawing is unaffected.
        setClip(0, 0, 176, 208);
    }

    private static void drawBackground() {
        int mapWidth = 399;
        int mapHeight = 266;
        // Without a loaded and enabled map the size is made negative, so the tiling conditions
        // below fill the whole screen with the pattern and the map sprite is skipped.
        if (!loadingDrawn || !menuDataReady) {
            mapWidth = -399;
            mapHeight = -266;
        }
        int clampedY;
        // The map's top edge on screen is 104 - menuCameraY, capped at 0; when it would be so far
        // up that the map bottom leaves the 208-pixel screen, it is set to 0 instead.
        int top = (clampedY = 104 - menuCameraY < -(mapHeight - 208) ? 0 : 104 - menuCameraY) > 0 ? 0 : clampedY;
        // tile the area below the map
        if (menuCameraY + 104 > mapHeight || 208 > mapHeight) {
            int x = 0;
            int column = 0;
            while (x < mapWidth) {
                for (int y = top + mapHeight; y < 208; y += 133) {
                    // Tiles are 133 pixels wide; alternating the transform on every other column
                    // mirrors neighbouring tiles so the pattern joins without a seam.
                    drawTile(48, 88 - menuCameraX + x, y, Graphics.TOP | Graphics.LEFT, column % 2 == 0 ? 4 : 0);
                }
                x += 133;
                column++;
            }
        }
        // tile the area left of the map
        if (88 - menuCameraX > 0) {
            for (int y = top; y < 208; y += 133) {
                int x = 88 - menuCameraX;
                int column = 0;
                while (x > 0) {
                    // Left of the map the tiles are anchored by their right edge and laid out
                    // leftwards from the map edge.
                    drawTile(48, x, y, Graphics.TOP | Graphics.RIGHT, column % 2 == 0 ? 4 : 0);
                    x -= 133;
                    column++;
                }
            }
        }
        // tile the area right of the map
        if (menuCameraX > mapWidth - 88) {
            for (int y = top; y < 208; y += 133) {
                int x = 88 - menuCameraX + mapWidth;
                int column = 0;
                while (x < 176) {
                    drawTile(48, x, y, Graphics.TOP | Graphics.LEFT, column % 2 == 0 ? 4 : 0);
                    x += 133;
                    column++;
                }
            }
        }
        if (loadingDrawn && menuDataReady) {
            drawTile(1099, 88 - menuCameraX, top, Graphics.TOP | Graphics.LEFT, 0);
        }
    }

    private static void enterMode(int mode) {
        StringBuffer buffer = new StringBuffer();
        // Every mode change starts with no notice showing and an empty dialog; cases below set
        // their own text afterwards.
        noticeShowing = false;
        hideBanner();
        switch (mode) {
            case 6:
                blinkTimer = 0;
                blinkState = true;
                labelX = 5;
                labelY = 6 + (fontHeight(5) << 1);
                labelAreaWidth = 176 - (labelX << 1);
                labelAreaHeight = 185 - labelY - fontHeight(5);
                scriptTextId = lookupScriptEntry(scriptScene, scriptLine, 3);
                scriptSpeakerId = lookupScriptEntry(scriptScene, scriptLine, 2);
                showBanner(strings[scriptTextId], "", true, 8, fontHeight(5) >> 1);
                // A speaker index of -1 on the following script row marks this row as the last one
                // in the scene.
                scriptOnLastLine = lookupScriptEntry(scriptScene, scriptLine + 1, 2) == -1;
                setCursorFor(6);
                return;
            case 7:
                selectedEntry = 0;
                entryCount = 3;
                if (gameActive || !gameSessionActive) {
                    // When no game is in progress the pause menu gets one extra entry.
                    entryCount++;
                }
                showDialog(strings[82 + selectedEntry], strings[27]);
                buildCarousel(mode);
                return;
            case 8:
                {
                    // Offsets 173 and 174 form a 16-bit little-endian flag word; only its low
                    // eight bits are listed here, each bit choosing one string starting at index
                    // 89.
                    int flags = saveData[173] | saveData[174] << 8;
                    for (int bit = 0; bit < 8; bit++) {
                        if ((1 << bit & flags) != 0) {
                            buffer.append(replacePlaceholder(strings[106], strings[bit + 89], 1));
                        }
                    }
                    showDialog(buffer.toString(), strings[105]);
                    break;
                }
            case 9:
                selectedEntry = 0;
                // Badge entries run from badgeBase up to string 39 inclusive.
                entryCount = 39 - badgeBase + 1;
                showDialog(strings[badgeBase + selectedEntry], strings[118]);
                buildCarousel(mode);
                return;
            case 10:
                selectedEntry = saveData[7];
                entryCount = 8;
                bannerGlowShown = true;
                showLocationInfo();
                buildCarousel(mode);
                return;
            case 11:
                // With offset 11 set, the map is skipped and a game start is requested at once.
                if (saveData[11] != 0) {
                    gameStartRequested = true;
                    return;
                }
                selectedEntry = saveData[6];
                entryCount = 8;
                noticeShowing = false;
                showLevelInfo();
                // Offset 4 marks a first run: it is cleared and saved before the intro script is
                // queued, so the intro plays only once; the stack is rebuilt as 0, 13, 6 so
                // finishing the script returns to the map.
                if (saveData[4] == 1) {
                    saveData[4] = 0;
                    saveOptions();
                    scriptScene = 0;
                    scriptLine = 0;
                    menuDepth = -1;
                    pushLevel(0);
                    pushLevel(13);
                    pushLevel(6);
                    return;
                }
                // Offset 5 shows a one-off notice the first time this screen is opened and is
                // saved so it is not shown again.
                if (saveData[5] == 0) {
                    showDialog(strings[56], "");
                    noticeShowing = true;
                    bannerGlowShown = false;
                    saveData[5] = 1;
                    saveOptions();
                    return;
                }
                setDragTarget(875, 180, 150);
                buildCarousel(mode);
                return;
            case 12:
                {
                    loadStages();
                    saveData[6] = (byte) selectedEntry;
                    levelStagesOffset = levelOffset(saveData[6]);
                    entryCount = levelSize(saveData[6]);
                    // Offset 9 keeps the stage chosen last; -1 means none, and the first open
                    // stage is picked instead.
                    selectedEntry = saveData[9] != -1 ? (int) saveData[9] : firstOpenStage(saveData[6]);
                    bannerGlowShown = true;
                    if (newStarEarned) {
                        blinkState = true;
                        blinkTimer = 0;
                        recordBlinkTimer = 0;
                    }
                    showStageInfo();
                    buildCarousel(12);
                    return;
                }
            default:
                break;
        }
    }

    private static void drawModeOverlay(int mode) {
        StringBuffer buffer = new StringBuffer();
        // Map and list modes draw the text area through their own cases, so it is drawn here only
        // for the other modes.
        if (bannerVisible && !noticeShowing && mode != 7 && mode != 9 && mode != 11 && mode != 12 && mode != 10) {
            drawMessage();
        }
        leftSoftKeyLabel = -1;
        rightSoftKeyLabel = -1;
        if (noticeShowing) {
            leftSoftKeyLabel = 4;
            rightSoftKeyLabel = 5;
            drawMessage();
        } else {
            switch (mode) {
                case 6:
                    {
                        leftSoftKeyLabel = 25;
                        if (scriptScene == 0) {
                            rightSoftKeyLabel = 5;
                        }
                        if (blinkState && !cameraMoving) {
                            drawTile(1109, 88 - menuCameraX + 133, labelY - 21, Graphics.HCENTER | Graphics.VCENTER, 0);
                        }
                        drawFrame(panelX, labelY - (fontHeight(5) * 7 >> 2), panelWidth, panelHeight + (fontHeight(5) << 1), 1090, 16777215);
                        drawMessage();
                        updateBlink();
                        drawText(5, strings[scriptSpeakerId], 88, labelY - (3 * fontHeight(5) >> 1), Graphics.TOP | Graphics.HCENTER);
                        // dotted line under the speaker's name, as wide as the box
                        buffer.append(" . . . . . . . . . . ");
                        while (textWidth(5, buffer.toString()) < panelWidth) {
                            buffer.append(". ");
                        }
                        drawText(5, buffer.toString(), 88, labelY - fontHeight(5), Graphics.TOP | Graphics.HCENTER);
                        break;
                    }
                case 7:
                case 8:
                    rightSoftKeyLabel = 5;
                    break;
                case 9:
                    rightSoftKeyLabel = 5;
                    break;
                case 10:
                    rightSoftKeyLabel = 5;
                    if (isUnlocked(selectedEntry)) {
                        drawStageDetails();
                        leftSoftKeyLabel = 4;
                    }
                    break;
                case 11:
                    drawFrame(0, 185 - fontHeight(5), 176, fontHeight(5), 1090, 16777215);
                    drawText(5, tickerText, tickerX >> 8, 185 - fontHeight(5), Graphics.TOP | Graphics.LEFT);
                    // tickerX and tickerWidth are 8.8 fixed point; 45056 is 176 << 8, the screen
                    // width, so a second copy of the text is drawn once the first one's end is on
                    // screen, keeping the ticker continuous.
                    if (tickerX + tickerWidth - tickerGap < 45056) {
                        drawText(5, tickerText, tickerWidth + tickerX - tickerGap >> 8, 185 - fontHeight(5), Graphics.TOP | Graphics.LEFT);
                    }
                    // At 15800 / 1024 = about 15.4 fixed-point units per millisecond the ticker
                    // moves roughly 60 pixels a second; once the text is fully off the left edge
                    // it jumps back by one text width.
                    if ((tickerX -= 15800 * frameDelta >> 10) < -tickerWidth) {
                        tickerX = tickerWidth + tickerX - tickerGap;
                    }
                    rightSoftKeyLabel = 5;
                    // A level can be entered only when it is the first one or the level before it
                    // is complete.
                    if (selectedEntry == 0 || isComplete(selectedEntry - 1)) {
                        leftSoftKeyLabel = 4;
                    }
                    idleWaitAllowed = false;
                    break;
                case 12:
                    leftSoftKeyLabel = 4;
                    rightSoftKeyLabel = 5;
                    drawStageDetails();
                    break;
                default:
                    break;
            }
        }
        drawButtons(leftSoftKeyLabel, rightSoftKeyLabel);
    }

    private static void drawStageDetails() {
        short medal = 0;
        if (menuStack[menuDepth] == 12) {
            if (isStageCleared(saveData[6], selectedEntry)) {
                short low;
                short bits;
                // two bits per stage
                medal = (short) ((bits = (short) ((low = (short) (saveData[73 + saveData[6]] & 0xff)) | saveData[73 + saveData[6] + 1] << 8)) >> (selectedEntry << 1)
                        & 3);
                // For three seconds after a new record the medal blinks every 300 ms between the
                // new and the previous value.
                if (newStarEarned && !cameraMoving) {
                    if ((blinkTimer += frameDelta) > 300) {
                        blinkTimer = 0;
                        blinkState = !blinkState;
                    }
                    if ((recordBlinkTimer += frameDelta) > 3000) {
                        newStarEarned = false;
                    }
                    if (!blinkState) {
                        medal = previousRating;
                    }
                }
            }
            drawTile(medal + 44, 88 + offsetX, labelY + labelAreaHeight + 9, Graphics.TOP | Graphics.HCENTER, 0);
            return;
        }
        short bestTime;
        // Best times are stored as little-endian shorts in seconds from offset 105, two bytes per
        // location; zero means no time, so nothing is drawn.
        if (menuStack[menuDepth] == 10 && (bestTime = (short) (saveData[105 + (selectedEntry << 1) + 1] << 8 | saveData[105 + (selectedEntry << 1)] & 0xff)) > 0) {
            String minutesText;
            // Minutes and seconds are padded to two digits, so 75 seconds shows as 01 and 15.
            if (bestTime / 60 < 10) {
                minutesText = replacePlaceholder(strings[79], new StringBuffer().append("0").append(bestTime / 60).toString(), 1);
            } else {
                minutesText = replacePlaceholder(strings[79], new StringBuffer().append("").append(bestTime / 60).toString(), 1);
            }
            String timeText;
            if (bestTime % 60 < 10) {
                timeText = replacePlaceholder(minutesText, new StringBuffer().append("0").append(bestTime % 60).toString(), 2);
            } else {
                timeText = replacePlaceholder(minutesText, new StringBuffer().append("").append(bestTime % 60).toString(), 2);
            }
            int y = labelY + labelAreaHeight + (frameBoxY + frameBoxHeight - (labelY + labelAreaHeight) >> 1) - (fontHeight(3) >> 2);
            drawText(3, timeText, 88 + offsetX, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void showLevelInfo() {
        bannerGlowShown = true;
        showDialog(replacePlaceholder(strings[125], new StringBuffer().append("").append(selectedEntry + 1).toString(), 1), strings[120]);
        int offset = levelOffset(selectedEntry);
        int size = levelSize(selectedEntry);
        int slot = 2;
        tickerGap = 0;
        tickerText = replacePlaceholder(strings[126], strings[40 + levelData[offset]], 1);
        // Placeholder 1 holds the first location; each further slot up to the level's size gets "
        // - " and the next location's name.
        for (; slot <= size; slot++) {
            String separator;
            String entry = replacePlaceholder(separator = replacePlaceholder(strings[127], " - ", 1), strings[40 + levelData[offset + slot - 1]], 2);
            tickerText = replacePlaceholder(tickerText, entry, slot);
        }
        // A marker fills the slot after the last location, and unused slots up to 8 are emptied
        // while their width is counted into tickerGap.
        tickerText = replacePlaceholder(tickerText, "* ", slot);
        for (; slot <= 8; slot++) {
            tickerText = replacePlaceholder(tickerText, "", slot);
            tickerGap += textWidth(3, " ") << 8;
        }
        tickerGap -= textWidth(5, " ") << 8;
        tickerWidth = textWidth(5, tickerText) << 8;
        tickerX = 45056;
        levelFirstLocation = levelData[offset];
        // Moving the text area and box down by 9 makes room for the ticker, and the view pans to
        // match.
        labelY += 9;
        frameBoxHeight += 9;
        moveTextBox(panelX, panelY + 9);
        playSound(2, 1);
    }

    private static void handleMenuKey(int menuPageType, int menuKey, boolean pressed) {}

    private static void confirmMode(int mode) {
        switch (mode) {
            case 6:
                if (topLine < scrollLimit - 1) {
                    int line = topLine + 1;
                    // advance to the last line that still fits on the page
                    while (line < lineCount) {
                        // A line is added to the page while its distance from the current top fits
                        // in pageHeight and it is not past lastScrollLine.
                        if (lineBreaks[line] - lineBreaks[topLine] <= pageHeight && line <= lastScrollLine) {
                            line++;
                            continue;
                        }
                        line--;
                        if (topLine != line) {
                            topLine = line;
                        } else {
                            // When even the next line does not fit, the page still moves on by one
                            // line so the dialog never stops advancing.
                            topLine++;
                        }
                        // lineBreaks are pixels and scroll positions are 22.10 fixed point, so
                        // the offset is shifted up by 10 before textScrollPos is subtracted.
                        startScroll(500, (lineBreaks[topLine] << 10) - textScrollPos);
                        break;
                    }
                    return;
                }
                if (!scriptOnLastLine) {
                    scriptLine++;
                    enterMode(6);
                    return;
                }
                // Script scene 0 is the intro and leads to the level map; other scenes lead back
                // to the stage list.
                if (scriptScene == 0) {
                    hideBanner();
                    popLevel();
                    pushLevel(11);
                    return;
                }
                popLevel();
                pushLevel(12);
                break;
            case 10:
                // The chosen location is stored and saved only when it is unlocked; otherwise the
                // selection stays and nothing starts.
                if (isUnlocked(selectedEntry)) {
                    saveData[7] = (byte) selectedEntry;
                    saveData[8] = 1;
                    reset();
                    clearActionState();
                    saveOptions();
                    // The camera pan is finished at once and the position saved so the game starts
                    // from where the map shows.
                    menuCameraX = cameraTargetX;
                    menuCameraY = cameraTargetY;
                    savedCursorX = menuCameraX;
                    savedCursorY = menuCameraY;
                    setCursorFor(0);
                    gameStartRequested = true;
                    return;
                }
                break;
            case 11:
                if (noticeShowing) {
                    pushLevel(11);
                    return;
                }
                if (selectedEntry != 0 && !isComplete(selectedEntry - 1)) {
                    break;
                }
                reset();
                clearActionState();
                // Clearing offset 9 makes the stage list open on the first open stage.
                saveData[9] = -1;
                pushLevel(12);
                return;
            case 12:
                reset();
                clearActionState();
                // Offset 7 stores the location id of the stage, offset 9 its index in the level,
                // and offset 8 zero to show the game came from the stage list.
                saveData[7] = levelData[levelStagesOffset + selectedEntry];
                saveData[8] = 0;
                saveData[9] = (byte) selectedEntry;
                saveOptions();
                hideBanner();
                menuCameraX = cameraTargetX;
                menuCameraY = cameraTargetY;
                savedCursorX = menuCameraX;
                savedCursorY = menuCameraY;
                newStarEarned = false;
                setCursorFor(0);
                gameStartRequested = true;
                return;
            default:
                break;
        }
    }

    private static void showStageInfo() {
        showDialog(strings[40 + levelData[levelStagesOffset + selectedEntry]], replacePlaceholder(strings[125], new StringBuffer().append("").append(saveData[6] + 1).toString(), 1));
        frameBoxHeight += fontHeight(3) + 9;
        // The box is kept at least 16 pixels above the soft-key bar at y 185.
        if (frameBoxY + frameBoxHeight + 16 > 185) {
            frameBoxHeight = 185 - frameBoxY - 16;
        }
        // locationPositions holds three ints per location, the second and third being x and y on
        // the map, which is drawn at x 575; the camera pans to the sprite centre.
        setDragTarget(575 + locationPositions[3 * levelData[levelStagesOffset + selectedEntry] + 1] + (getFrameWidth(1101 + levelData[levelStagesOffset + selectedEntry]) >> 1),
                locationPositions[3 * levelData[levelStagesOffset + selectedEntry] + 2] + (getFrameHeight(1101 + levelData[levelStagesOffset + selectedEntry]) >> 1), 300);
        playSound(2, 1);
    }

    private static void showLocationInfo() {
        showDialog(strings[40 + selectedEntry], "");
        frameBoxHeight += fontHeight(3);
        setDragTarget(575 + locationPositions[3 * selectedEntry + 1] + (getFrameWidth(1101 + selectedEntry) >> 1), locationPositions[3 * selectedEntry + 2] + (getFrameHeight(1101 + selectedEntry) >> 1), 300);
        labelY += 9;
        frameBoxHeight += 9;
        moveTextBox(panelX, panelY + 9);
        playSound(2, 1);
    }

    /**
     * Returns the stage before the first uncleared one, skipping the stored stage; if stage 0 is
     * not cleared it is the answer, and if all are cleared the stored stage is kept.
     */
    private static int firstOpenStage(byte level) {
        if (!isStageCleared(level, 0)) {
            return 0;
        }
        for (int stage = 1; stage < 8; stage++) {
            if (!isStageCleared(level, stage) && stage - 1 != saveData[9]) {
                return stage - 1;
            }
        }
        return saveData[9];
    }

    // levelData holds, per level, a stage count followed by that many location ids
    private static int levelSize(int level) {
        int pos = 0;
        byte count = 0;
        // Walks level + 1 entries; the result is the count of the last one read, so level must be
        // below the number of levels.
        for (; level >= 0; level--) {
            count = levelData[pos];
            pos += count + 1;
        }
        return count;
    }

    private static int levelOffset(int level) {
        int pos = 0;
        byte count = 0;
        for (; level >= 0; level--) {
            count = levelData[pos];
            pos += count + 1;
        }
        // pos now points just past the level's ids, so pos - count is the index of its first
        // location id; for counts 3 and 4, level 1 starts at 5.
        return pos - count;
    }

    private static int fontForTag(int level) {
        switch (level) {
            case 2:
                return 4;
            case 3:
                return 5;
            case 4:
                return 6;
            default:
                return 3;
        }
    }

    private static boolean isUnlocked(int location) {
        // The option int at offset 29 holds one unlock bit per location.
        if ((readOptionInt(29) & 1 << location) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isComplete(int level) {
        int size = levelSize(level);
        for (int stage = 0; stage < size; stage++) {
            // Offsets 13 onward hold one byte per level, one bit per cleared stage; only the first
            // levelSize bits are checked.
            if ((saveData[level + 13] & 1 << stage) == 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean isStageCleared(int level, int stage) {
        if ((saveData[level + 13] & 1 << stage) != 0) {
            return true;
        }
        return false;
    }

    private static void resetProgress() {
        int flagIndex = 13;
        int level = 0;
        // Sixteen levels are cleared, offsets 13 to 28, together with their two-byte records at
        // 41, 73 and 105 and single bytes at 137 and 153.
        while (flagIndex < 29) {
            saveData[flagIndex] = 0;
            int pairIndex = level << 1;
            saveData[pairIndex + 41] = 0;
            saveData[pairIndex + 41 + 1] = 0;
            saveData[pairIndex + 105] = 0;
            saveData[pairIndex + 105 + 1] = 0;
            saveData[pairIndex + 73] = 0;
            saveData[pairIndex + 73 + 1] = 0;
            saveData[level + 137] = 0;
            saveData[level + 153] = 0;
            flagIndex++;
            level++;
        }
        writeOptionInt(33, 0);
        writeOptionInt(29, 0);
        writeOptionInt(169, 0);
        saveData[3] = 1;
        saveData[4] = 1;
        saveData[37] = 0;
        saveData[39] = 0;
        saveData[40] = 3;
        saveData[38] = 0;
        saveData[11] = 0;
        saveData[6] = 0;
        saveData[7] = 0;
        saveData[8] = 0;
        saveData[9] = 0;
        saveData[5] = 0;
        saveData[12] = 0;
        saveData[173] = 0;
        saveData[174] = 0;
        saveData[175] = 0;
        pendingTips = 0;
        // Everything is written in one save at the end, so a failed reset leaves the stored
        // options unchanged.
        saveOptions();
    }


    private static void drawLevelMap(int mapX, int mapOffsetY, int selectedItem, boolean z) {
        // Stride of three ints per item in locationPositions, matching the x/y layout used below.
        int itemPosBase = selectedItem * 3;
        int selectedSprite = selectedItem + 1101;
        int mapTop = mapOffsetY + (156 - menuCameraY);
        int mapLeft = 575 + (88 - menuCameraX);
        // The four passes tile the 133-pixel background to the left, right, above and below the
        // central panel until the 176x208 screen is covered. Alternate columns or rows use a
        // different transform flag so neighbouring tiles mirror each other.
        if (mapLeft + 133 > 0) {
            for (int leftTileY = mapTop; leftTileY < 208; leftTileY += 133) {
                int leftTileX = mapLeft + 133;
                int leftColumn = 0;
                while (leftTileX > 0) {
                    drawTile(48, leftTileX, leftTileY, Graphics.TOP | Graphics.RIGHT, leftColumn % 2 == 0 ? 4 : 0);
                    leftTileX -= 133;
                    leftColumn++;
                }
            }
        }
        if (mapLeft + 399 < 176) {
            for (int rightTileY = mapTop; rightTileY < 208; rightTileY += 133) {
                int rightTileX = mapLeft + 399;
                int rightColumn = 0;
                while (rightTileX < 176) {
                    drawTile(48, rightTileX, rightTileY, Graphics.TOP | Graphics.LEFT, rightColumn % 2 == 0 ? 4 : 0);
                    rightTileX += 133;
                    rightColumn++;
                }
            }
        }
        if (mapTop + 133 > 0) {
            int aboveTileX = mapLeft - 399;
            int aboveColumn = 0;
            while (aboveTileX < 176) {
                for (int aboveTileY = mapTop + 133; aboveTileY > 0; aboveTileY -= 133) {
                    drawTile(48, aboveTileX, aboveTileY, Graphics.BOTTOM | Graphics.LEFT, aboveColumn % 2 == 0 ? 4 : 0);
                }
                aboveTileX += 133;
                aboveColumn++;
            }
        }
        if (mapTop + 266 < 208) {
            int belowTileX = mapLeft - 399;
            int belowColumn = 0;
            while (belowTileX < 176) {
                for (int belowTileY = mapTop + 266; belowTileY < 208; belowTileY += 133) {
                    drawTile(48, belowTileX, belowTileY, Graphics.TOP | Graphics.LEFT, belowColumn % 2 == 0 ? 4 : 0);
                }
                belowTileX += 133;
                belowColumn++;
            }
        }
        drawTile(1100, mapLeft, mapTop, Graphics.TOP | Graphics.LEFT, 0);
        // Mode 10 first draws the selected item alone, and the loop further down then draws every
        // item over it.
        if (menuStack[menuDepth] == 10) {
            drawTile(selectedSprite, mapLeft + locationPositions[itemPosBase + 1], mapTop + locationPositions[itemPosBase + 2], Graphics.TOP | Graphics.LEFT, 0);
        }
        // Mode 12 draws only the items listed in levelData and returns before the mode 10 loop.
        if (menuStack[menuDepth] == 12) {
            for (int stageIndex = 0; stageIndex < entryCount; stageIndex++) {
                drawTile(1101 + levelData[levelStagesOffset + stageIndex], mapLeft + locationPositions[(levelData[levelStagesOffset + stageIndex] * 3) + 1], mapTop + locationPositions[(levelData[levelStagesOffset + stageIndex] * 3) + 2], Graphics.TOP | Graphics.LEFT, 0);
            }
            return;
        }
        if (menuStack[menuDepth] == 10) {
            for (int locationIndex = 0; locationIndex < entryCount; locationIndex++) {
                drawTile(locationIndex + 1101, mapLeft + locationPositions[(locationIndex * 3) + 1], mapTop + locationPositions[(locationIndex * 3) + 2], Graphics.TOP | Graphics.LEFT, 0);
            }
        }
    }

    private static void setCursorFor(int menuMode) {
        if (menuMode == 13) {
            menuCameraX = 355;
            menuCameraY = 104;
        } else if (menuMode == 6) {
            menuCameraX = 199;
            menuCameraY = 104;
        } else if (menuMode == 12) {
            // For mode 12 the tile is looked up through the levelData indirection list, and the
            // menu camera is centred on that item's frame. locationPositions uses three ints per
            // item, with x at +1 and y at +2.
            menuCameraX = locationPositions[(levelData[levelStagesOffset + selectedEntry] * 3) + 1] + (getFrameWidth(1101 + levelData[levelStagesOffset + selectedEntry]) >> 1);
            menuCameraY = locationPositions[(levelData[levelStagesOffset + selectedEntry] * 3) + 2] + (getFrameHeight(1101 + levelData[levelStagesOffset + selectedEntry]) >> 1);
        } else if (menuMode == 10) {
            menuCameraX = locationPositions[(selectedEntry * 3) + 1] + (getFrameWidth(1101 + selectedEntry) >> 1);
            menuCameraY = locationPositions[(selectedEntry * 3) + 2] + (getFrameHeight(1101 + selectedEntry) >> 1);
        } else {
            menuCameraX = 199;
            menuCameraY = 133;
        }
        // Setting the menu camera directly cancels any drag animation in progress.
        cameraMoving = false;
    }

    private static void drawNavigationArrows(boolean canScrollUp, boolean canScrollDown) {
        int upArrowSprite = 53;
        int downArrowSprite = 53;
        int leftArrowSprite = 54;
        int rightArrowSprite = 54;
        boolean showSideArrows = false;
        if (isKeyHeld(65536 << 1)) {
            upArrowSprite = 55;
        }
        if (isKeyHeld((65536 << 1) | 2)) {
            downArrowSprite = 55;
        }
        if (isKeyHeld((65536 << 1) | 4)) {
            leftArrowSprite = 56;
        }
        if (isKeyHeld((65536 << 1) | 4 | 2)) {
            rightArrowSprite = 56;
        }
        if (canScrollUp) {
            scrollUpIconX = 75;
            scrollUpIconY = 199;
            drawTile(upArrowSprite, scrollUpIconX, scrollUpIconY, Graphics.HCENTER | Graphics.VCENTER, 0);
        }
        if (canScrollDown) {
            scrollDownIconX = 101;
            scrollDownIconY = 199;
            drawTile(downArrowSprite, scrollDownIconX, scrollDownIconY, Graphics.HCENTER | Graphics.VCENTER, 5);
        }
        if (confirmBoxOpen) {
            return;
        }
        int boxRight = panelX + panelWidth;
        if (menuStack[menuDepth] == 7 || menuStack[menuDepth] == 9) {
            leftArrowX = (panelX - 16) - 10;
            if (leftArrowX < 5) {
                leftArrowX = 5;
            }
            leftArrowY = (panelY - 21) + (panelHeight >> 1);
            rightArrowX = boxRight + 16 + 10;
            if (rightArrowX > 171) {
                rightArrowX = 171;
            }
            rightArrowY = leftArrowY;
            showSideArrows = true;
        } else if (!gameSessionActive && !noticeShowing && (menuStack[menuDepth] == 11 || menuStack[menuDepth] == 12 || menuStack[menuDepth] == 10)) {
            leftArrowX = (panelX - 16) - 10;
            if (leftArrowX < 5) {
                leftArrowX = 5;
            }
            leftArrowY = frameBoxY + (frameBoxHeight >> 1);
            rightArrowX = boxRight + 16 + 10;
            if (rightArrowX > 171) {
                rightArrowX = 171;
            }
            rightArrowY = leftArrowY;
            showSideArrows = true;
        } else if (gameSessionActive && ((gameActive || !gameSessionActive) && currentPlayScreen == 5)) {
            leftArrowX = panelX - 5;
            leftArrowY = panelY + (panelHeight >> 1);
            rightArrowX = boxRight + 5;
            rightArrowY = leftArrowY;
            showSideArrows = true;
        }
        // While an action offset is pending the arrows are hidden, whichever branch above enabled
        // them.
        if (offsetX != 0) {
            showSideArrows = false;
        }
        if (showSideArrows) {
            // frameDelta is scaled by 45/32 so the arrow bob advances with elapsed time rather
            // than frame count; for example a 32 ms frame adds 45 to the phase.
            arrowBobPhase += (frameDelta * 45) >> 5;
            // The phase index is masked to 0..511, so sineTable must hold at least 512 entries.
            // Shifting the value right by 13 gives the small back-and-forth bob applied to both
            // arrows in opposite directions.
            int bobOffset = sineTable[arrowBobPhase & 511] >> 13;
            drawTile(leftArrowSprite, leftArrowX + bobOffset, leftArrowY, Graphics.HCENTER | Graphics.VCENTER, 0);
            drawTile(rightArrowSprite, rightArrowX - bobOffset, rightArrowY, Graphics.HCENTER | Graphics.VCENTER, 4);
        }
    }

    private static void setDragTarget(int panTargetX, int panTargetY, int panDuration) {
        // Small moves under 4 units, and a repeat of the current target, are ignored so an ongoing
        // drag animation is not restarted.
        if (distance(panTargetX - menuCameraX, panTargetY - menuCameraY) < 4 || (cameraTargetX == panTargetX && cameraTargetY == panTargetY)) {
            return;
        }
        // Starting a drag restarts the animation, at speed 30, from the current menu camera position
        // toward the new target.
        panSpeed = 30;
        cameraStartX = menuCameraX;
        cameraStartY = menuCameraY;
        cameraTargetX = panTargetX;
        cameraTargetY = panTargetY;
        cameraProgress = 0;
        cameraMoving = true;
    }

    private static int blend(int fromValue, int toValue, int blendWeight) {
        // Linear interpolation in 8.8 fixed point, where blendWeight is the weight of toValue on a
        // 0..256 scale. Each product is shifted separately, so the result can fall one short; for
        // example blend(100, 200, 128) gives 50 + 100 = 150.
        return (((256 - blendWeight) * fromValue) >> 8) + ((blendWeight * toValue) >> 8);
    }

    private static void drawMeter(int meterX, int meterY, int rowHeight, int meterValue) {
        // Centres the 15-pixel-high segment vertically inside the given height.
        int segmentY = meterY + ((rowHeight - 15) >> 1);
        for (int meterSegment = 0; meterSegment < 8; meterSegment++) {
            // Each of the 8 segments stands for 8 units, so a value of 20 lights segments 0, 1 and
            // 2 (thresholds 0, 8 and 16).
            if (meterValue > (meterSegment << 3)) {
                drawTile(15, meterX, segmentY, Graphics.TOP | Graphics.LEFT, 0);
            } else {
                drawTile(16, meterX, segmentY, Graphics.TOP | Graphics.LEFT, 0);
            }
            meterX += 5;
        }
    }

    private static int contentTopY() {
        if (confirmBoxOpen) {
            return 31;
        }
        if (!menuDataReady) {
            return 52;
        }
        if (menuStack[menuDepth] != 0 && pageType != 2 && (!gameSessionActive || (!gameActive && gameSessionActive))) {
            return 52 + fontHeight(4);
        }
        return 52;
    }

    private static void updateBlink() {
        blinkTimer += frameDelta;
        if (blinkTimer > 300) {
            blinkTimer = 0;
            blinkState = !blinkState;
        }
    }

    private static void updateBonusListItem() {
        // The 16-bit mask is stored little-endian in bytes 173 and 174, and any set bit switches
        // the table entry to 0.
        if ((saveData[173] | (saveData[174] << 8)) != 0) {
            dataTable[2499] = 0;
        } else {
            dataTable[2499] = 2;
        }
    }

    private static void onOptionChanged(int optionIndex) {
        // Only option 0 (sound) acts, and only while the sound is on and no game session is active.
        if (optionIndex != 0 || saveData[0] == 0 || gameSessionActive) {
            return;
        }
        // soundsStopped is cleared first so that stopSoundsOnce is forced to run and stop the sounds again.
        soundsStopped = false;
        stopSoundsOnce();
    }

    private static void stopSoundsOnce() {
        // Guard so that sounds are stopped only once until soundsStopped is cleared.
        if (soundsStopped) {
            return;
        }
        stopAllSounds();
        soundsStopped = true;
    }

    private static void buildCarousel(int menuMode) {
        clearActionState();
        carouselId = 0;
        // The carousel height is frameBoxHeight plus a fixed 66 pixels of chrome.
        int carouselHeight = (frameBoxHeight + 43) + 23;
        carouselSize = entryCount;
        if (menuMode == 7) {
            carouselId = 0;
        } else if (menuMode == 9) {
            carouselId = 1;
        }
        // This chain is separate from the 7/9 chain above, and each mode gets its own carouselId.
        // Mode 32 counts only active slots instead of using entryCount.
        if (menuMode == 11) {
            carouselId = 2;
        } else if (menuMode == 12) {
            carouselId = 3;
        } else if (menuMode == 10) {
            carouselId = 4;
        } else if (menuMode == 32) {
            carouselId = 5;
            carouselSize = countActiveSlots();
        }
        reset();
        spriteFocusEnabled = true;
        Sprite sprite = new Sprite();
        sprite.type = 1;
        sprite.id = carouselId;
        sprite.x = 0;
        sprite.y = 0;
        sprite.width = 352;
        sprite.height = carouselHeight;
        sprite.text = "";
        sprite.flags = 1;
        sprite.anchor = 5;
        sprite.visible = true;
        sprite.playing = false;
        sprite.values = new int[14];
        sprite.values[0] = carouselSize;
        sprite.values[1] = 1;
        sprite.values[2] = 0;
        sprite.values[5] = 0;
        sprite.values[8] = 0;
        sprite.values[3] = 500;
        sprite.values[4] = 0;
        sprite.values[6] = 0;
        sprite.values[7] = 1024;
        sprite.values[10] = 1024;
        sprite.values[9] = 512;
        sprite.values[12] = 0;
        sprite.values[11] = 1;
        sprite.values[13] = 512;
        // The template sprite is copied into a fresh slot below. The history entries are filled
        // with Integer.MIN_VALUE, which marks them as empty.
        boolean detached = false;
        sprite.baseX = sprite.x;
        sprite.baseY = sprite.y;
        sprite.pivot = 20;
        int pivotBits = sprite.pivot;
        int anchorBits = sprite.anchor;
        int alignX = 0;
        int alignY = 0;
        // horizontal alignment offset in half widths
        if ((anchorBits & 16) == 0) {
            if ((pivotBits & 8) != 0) {
                alignX = 2;
            }
            if ((pivotBits & 1) != 0) {
                alignX = 1;
            }
            if ((anchorBits & 8) != 0) {
                alignX = -alignX;
            }
        } else {
            if ((pivotBits & 4) != 0) {
                alignX = 1;
            }
            if ((pivotBits & 8) != 0) {
                alignX = -1;
            }
        }
        // vertical alignment offset in half heights
        if ((anchorBits & 32) == 0) {
            if ((pivotBits & 32) != 0) {
                alignY = 2;
            }
            if ((pivotBits & 2) != 0) {
                alignY = 1;
            }
            if ((anchorBits & 2) != 0) {
                alignY = -alignY;
            }
        } else {
            if ((pivotBits & 16) != 0) {
                alignY = 1;
            }
            if ((pivotBits & 32) != 0) {
                alignY = -1;
            }
        }
        // Turns the anchor into a top-left position. With pivot 20 and anchor 5, neither offset bit
        // is set, so x and y stay at 0.
        sprite.x = sprite.baseX - ((alignX * sprite.width) >> 1);
        sprite.y = sprite.baseY - ((alignY * sprite.height) >> 1);
        sprites[spriteCount] = new Sprite();
        sprites[spriteCount].eventTimes = new int[12];
        for (int eventIndex = 0; eventIndex < 12; eventIndex++) {
            sprites[spriteCount].eventTimes[eventIndex] = Integer.MIN_VALUE;
        }
        Sprite addedSprite = sprites[spriteCount];
        addedSprite.type = sprite.type;
        addedSprite.id = sprite.id;
        addedSprite.index = sprite.index;
        addedSprite.anchor = sprite.anchor;
        addedSprite.pivot = sprite.pivot;
        addedSprite.x = sprite.x;
        addedSprite.y = sprite.y;
        addedSprite.width = sprite.width;
        addedSprite.height = sprite.height;
        addedSprite.text = sprite.text;
        addedSprite.flags = sprite.flags;
        addedSprite.visible = sprite.visible;
        addedSprite.playing = sprite.playing;
        if (sprite.values == null) {
            addedSprite.values = null;
        } else {
            addedSprite.values = new int[sprite.values.length];
            for (int valueIndex = 0; valueIndex < sprite.values.length; valueIndex++) {
                addedSprite.values[valueIndex] = sprite.values[valueIndex];
            }
        }
        sprites[spriteCount].index = spriteCount;
        sprites[spriteCount].lastEvent = -1;
        sprites[spriteCount].focusable = true;
        sprites[spriteCount].enabled = true;
        sprites[spriteCount].ready = true;
        sprites[spriteCount].frame = 0;
        sprites[spriteCount].blocking = false;
        // Shifting every entry down one place puts the new sprite first in the draw order;
        // drawOrder needs room for spriteCount + 1 entries.
        for (int orderIndex = spriteCount - 1; orderIndex >= 0; orderIndex--) {
            drawOrder[orderIndex + 1] = drawOrder[orderIndex];
        }
        drawOrder[0] = spriteCount;
        sprites[spriteCount].fixed = detached;
        if (!detached) {
            int spriteX = spriteX(spriteCount);
            int spriteY = spriteY(spriteCount);
            int spriteRight = spriteX + sprite.width;
            int spriteBottom = spriteY + sprite.height;
            // The overall bounds grow to include each attached sprite.
            if (spriteX < minX) {
                minX = spriteX;
            }
            if (spriteY < minY) {
                minY = spriteY;
            }
            if (spriteRight > maxX) {
                maxX = spriteRight;
            }
            if (spriteBottom > maxY) {
                maxY = spriteBottom;
            }
        }
        int newSpriteCount = spriteCount + 1;
        spriteCount = newSpriteCount;
        dispatchAction(newSpriteCount - 1, 6, false);
        moveToTop(0);
        sprite.values = null;
        selectById(carouselId);
        sprites[indexOfSprite(carouselId)].values[3] = 800;
        int indexOfSprite = indexOfSprite(carouselId);
        setSpriteFrame(indexOfSprite, selectedEntry);
        // values[4] is lowered by the 800 written into values[3] just above, after setSpriteFrame has
        // run.
        sprites[indexOfSprite].values[4] = sprites[indexOfSprite].values[4] - sprites[indexOfSprite].values[3];
        dispatchAction(indexOfSprite, 11, false);
        int indexOfSprite2 = indexOfSprite(carouselId);
        if (indexOfSprite2 != -1) {
            sprites[indexOfSprite2].values[11] = 1;
        }
    }

    private static void resetAll() {
        reset();
        clearActionState();
    }

    private static void clearActionState() {
        offsetX = 0;
        prevCarouselIndex = 0;
        carouselSize = 0;
    }

    private static void drawEffects() {
        int effectFrame = -1;
        // Each effect takes 8 ints: x and y in 22.10 fixed point at 0 and 1, kind at 4, remaining
        // time at 5 and base frame at 6. A zero or negative time means the slot is free.
        for (int effectOffset = 0; effectOffset < activeParticles.length; effectOffset += 8) {
            int timeLeft = activeParticles[effectOffset + 5];
            if (timeLeft > 0) {
                int effectX = activeParticles[effectOffset] >> 10;
                int effectY = activeParticles[effectOffset + 1] >> 10;
                switch (activeParticles[effectOffset + 4]) {
                    case 0:
                        // The frame counts down over 600 time units, so it reaches base - 9 as the
                        // time runs out.
                        effectFrame = activeParticles[effectOffset + 6] - (((600 - timeLeft) * 9) / 600);
                        break;
                    case 1:
                        // Kind 1 is skipped until 1000 or fewer time units remain, then its
                        // frame counts up from the base. An effect of any other kind leaves
                        // effectFrame unchanged, so it can draw the frame left by an earlier effect.
                        if (activeParticles[effectOffset + 5] <= 1000) {
                            effectFrame = activeParticles[effectOffset + 6] + (((1000 - timeLeft) * 9) / 1000);
                            break;
                        }
                        continue;
                    default:
                        break;
                }
                if (effectFrame != -1) {
                    drawTile(effectFrame, effectX, effectY, Graphics.HCENTER | Graphics.VCENTER, 0);
                }
            }
        }
    }

    private static void setupLayout() {
        sceneWidth = entityTable[7];
        sceneHeight = entityTable[8] - 5;
        viewLeft = 0;
        viewTop = 12 + 6;
        viewWidth = 176;
        viewHeight = 192 - viewTop;
        // If the content is smaller than the 174-pixel area it is centred vertically, and narrower
        // content is centred horizontally within 176 pixels.
        if (174 > entityTable[8]) {
            viewTop = 12 + 6 + ((174 - entityTable[8]) >> 1);
            viewHeight = entityTable[8];
            sceneHeight = entityTable[8];
        }
        if (176 > entityTable[7]) {
            viewLeft = (176 - entityTable[7]) >> 1;
            viewWidth = entityTable[7];
            sceneWidth = entityTable[7];
        }
        resetRound();
    }

    private static void resetRound() {
        bonusDelay = 0;
        bonusEntity = -1;
        bonusShownMs = 0;
        bonusAlarmReady = true;
        unlistedTargetCount = 0;
        foundCount = 0;
        roundWon = false;
        counterMedalTile = 22 << 1;
        hintSlot = -1;
        roundEndMs = 0;
        blinkTimer = 0;
        hintsUsed = 0;
        findsThisRound = 0;
        missCount = 0;
        // Each location has a 16-bit unlock mask stored little-endian at bytes 41 + 2*location
        // and 42 + 2*location. The high byte is sign-extended when read, setting only bits above 15.
        collectMask = saveData[(currentLocation << 1) + 41] & 0xff;
        collectMask = collectMask | (saveData[(currentLocation << 1) + 42] << 8);
        if (saveData[8] == 1) {
            elapsedMs = 0;
            clockDirection = 1;
        } else {
            // If the save flag is not 1, the timer counts down from just under 300000 ms instead
            // of up from 0.
            elapsedMs = 299999;
            clockDirection = -1;
        }
        for (int i = 0; i < slotValues.length; i++) {
            slotValues[i] = -1;
        }
        int collectibleNumber = 0;
        int entityOffset = 0;
        // entityTable holds records of 9 shorts, so its length must be a multiple of 9. The entity
        // kind is at +4, the flags at +6 and the collectible number at +3.
        while (entityOffset < entityTable.length) {
            entityTable[entityOffset + 6] = 0;
            if (entityTable[entityOffset + 4] != 1 && entityTable[entityOffset + 4] != 2 && entityTable[entityOffset + 4] != 8) {
                short[] sArr = entityTable;
                int flagsIndex = entityOffset + 6;
                sArr[flagsIndex] = (short) (sArr[flagsIndex] | 4);
                if (entityTable[entityOffset + 4] == 5) {
                    // Collectible kinds are numbered in scan order, and that number is their bit
                    // in the unlock mask, so at most 16 fit in the stored mask.
                    entityTable[entityOffset + 3] = (short) collectibleNumber;
                    if (!isItemCollected(collectibleNumber)) {
                        markTargetable(entityOffset);
                    } else {
                        markEntityDone(entityOffset);
                    }
                    collectibleNumber++;
                } else if (entityTable[entityOffset + 4] == 3) {
                    entityTable[entityOffset + 3] = (short) collectibleNumber;
                    if (!isItemCollected(collectibleNumber)) {
                        markTargetable(entityOffset);
                    } else {
                        markEntityDone(entityOffset);
                    }
                    collectibleNumber++;
                } else if (entityTable[entityOffset + 4] == 12) {
                    entityTable[entityOffset + 3] = (short) collectibleNumber;
                    if (!isItemCollected(collectibleNumber)) {
                        markTargetable(entityOffset);
                    } else {
                        markEntityDone(entityOffset);
                    }
                    collectibleNumber++;
                } else if (entityTable[entityOffset + 4] == 13 && bonusDelay == 0) {
                    if (saveData[175] < saveData[6] + 1) {
                        if (((1 << saveData[7]) & (saveData[173] | (saveData[174] << 8))) == 0) {
                            bonusEntity = entityOffset;
                            // Sets a random delay of about 75 to 225 seconds before the armed slot
                            // appears.
                            bonusDelay = 74999 + abs(nextRandom() % 150000);
                        } else {
                            markEntityDone(entityOffset);
                        }
                    } else {
                        markEntityDone(entityOffset);
                    }
                } else if (entityTable[entityOffset + 4] == 0 || entityTable[entityOffset + 4] == 9) {
                    unlistedTargetCount++;
                }
            }
            entityOffset += 9;
        }
        // Kinds 0 and 9 are counted as the targets that must be cleared this round.
        targetTotal = unlistedTargetCount;
        for (int spawn = 0; spawn < 3; spawn++) {
            trySpawn();
        }
        layoutSlots();
        setIndicatorMode(0);
        roundReady = true;
    }

    private static boolean isItemCollected(int itemNumber) {
        return (collectMask & (1 << itemNumber)) != 0;
    }

    private static void markItemCollected(int itemNumber) {
        // The new bit is written back to the save bytes at once and the options are saved, so an
        // unlock survives a restart.
        collectMask |= 1 << itemNumber;
        saveData[(currentLocation << 1) + 41] = (byte) collectMask;
        saveData[(currentLocation << 1) + 42] = (byte) (collectMask >> 8);
        saveOptions();
    }

    private static void markEntityDone(int entityOffset) {
        if (entityTable[entityOffset + 4] == 9) {
            short entityGroup = entityTable[entityOffset + 5];
            if (!noneSelectable()) {
                for (int otherOffset = 0; otherOffset < entityTable.length; otherOffset += 9) {
                    // Clears bit 2 on the other kind-9 slots in the same group that are not
                    // already done, unless none of them is selectable.
                    if (entityTable[otherOffset + 4] == 9 && entityGroup == entityTable[otherOffset + 5] && entityTable[otherOffset + 6] != 1) {
                        short[] sArr = entityTable;
                        int flagsIndex = otherOffset + 6;
                        sArr[flagsIndex] = (short) (sArr[flagsIndex] & (-3));
                    }
                }
            }
        }
        // Setting the flags to exactly 1 replaces every earlier flag bit, including the 4 set
        // during the reset scan.
        entityTable[entityOffset + 6] = 1;
    }


    /**
     * Marks an entity at record offset index as targetable (bit 2) and returns true only when that
     * bit was newly set. The entity must not have state exactly 1, must have bit 4 set and bit 2
     * clear, and must be of type 0, 3, 5, 9, 12 or 13.
     */
    private static boolean markTargetable(int index) {
        if (entityTable[index + 6] != 1 && (entityTable[index + 6] & 4) != 0 && (entityTable[index + 6] & 2) == 0 && (entityTable[index + 4] == 0
                ||
                entityTable[index + 4] == 9
                ||
                entityTable[index + 4] == 5
                ||
                entityTable[index + 4] == 3
                ||
                entityTable[index + 4] == 12
                ||
                entityTable[index + 4] == 13)) {
            entityTable[index + 6] |= 2;
            // Entities of type 9 are marked together with the rest of their group.
            if (entityTable[index + 4] == 9) {
                short group = entityTable[index + 5];
                // Group members whose state is exactly 1 stay unmarked. Their other conditions
                // (bit 4, type) are not checked here.
                for (int j = 0; j < entityTable.length; j += 9) {
                    if (entityTable[j + 4] == 9 &&
                            group == entityTable[j + 5] &&
                            entityTable[j + 6] != 1) {
                        entityTable[j + 6] |= 2;
                    }
                }
            }
            return true;
        }
        return false;
    }

    private static boolean isTargetable(int index) {
        if ((entityTable[index + 6] & 2) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isActive(int index) {
        if (entityTable[index + 6] != 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when no entity of type 0 or 9 could still be marked. This check tests bit 1 of
     * the state, while markTargetable tests for state == 1, so a state such as 5 counts as blocked
     * here but not there.
     */
    private static boolean noneSelectable() {
        int count = 0;
        int n = entityTable.length / 9;
        for (int k = 0; k < n; k++) {
            if (entityTable[k * 9 + 4] != 0 && entityTable[k * 9 + 4] != 9) {
                continue;
            }
            int base = k * 9;
            boolean selectable = ((entityTable[base + 6] & 1) == 0)
                    && ((entityTable[base + 6] & 4) != 0)
                    && ((entityTable[base + 6] & 2) == 0)
                    && (entityTable[base + 4] == 0
                        || entityTable[base + 4] == 9
                        || entityTable[base + 4] == 5
                        || entityTable[base + 4] == 3
                        || entityTable[base + 4] == 12
                        || entityTable[base + 4] == 13);
            if (selectable) {
                count++;
            }
        }
        if (count == 0) {
            return true;
        }
        return false;
    }

    /**
     * Puts one more entity into a free slot, at most `unlistedTargetCount` times. When nothing
     * of type 0 or 9 is markable, it falls back to an active type 9 entity no slot references yet.
     */
    private static void trySpawn() {
        if (unlistedTargetCount == 0) {
            return;
        }
        int count = entityTable.length / 9;
        // The first random pick is drawn before the fallback, so the random sequence advances even
        // when the fallback returns.
        int pick = nextRandom() % count;
        if (noneSelectable()) {
            for (int k = 0; k < count; k++) {
                if (entityTable[k * 9 + 4] == 9 && isActive(k * 9)) {
                    int taken = 0;
                    // `taken` tells whether any slot's entity index (field 6) already points at k.
                    for (int m = 0; m <= slotValues.length - 7; m += 7) {
                        if (slotValues[m] != -1 && slotValues[m + 6] == k) {
                            taken = 1;
                        }
                    }
                    if (taken == 0) {
                        unlistedTargetCount--;
                        addSlot(k);
                        return;
                    }
                }
            }
        }
        // Keep drawing random entities until one can be marked.
        for (;;) {
            int base = pick * 9;
            candidate: {
                if (entityTable[base + 4] != 0) {
                    if (entityTable[base + 4] != 9) {
                        break candidate;
                    }
                    short group = entityTable[base + 5];
                    boolean found;
                    // While more than three spawns remain, a type 9 pick whose group already has a
                    // slot is rejected, which keeps one slot per group. In the last three spawns,
                    // duplicates of a group are allowed.
                    if (unlistedTargetCount > 3) {
                        found = false;
                        for (int m = 0; m <= slotValues.length - 7; m += 7) {
                            if (slotValues[m] != -1 && slotValues[m + 3] == 9 &&
                                    slotValues[m + 4] == group) {
                                found = true;
                                break;
                            }
                        }
                    } else {
                        found = false;
                    }
                    if (found) {
                        break candidate;
                    }
                }
                if (markTargetable(base)) {
                    unlistedTargetCount--;
                    addSlot(pick);
                    return;
                }
            }
            pick = nextRandom() % count;
        }
    }

    /**
     * Only runs when roundReady is set. The first use only queues tip 64. Later uses need
     * foundCount <= 15 and a nonzero hint charge in saveData[40].
     */
    private static void useHint() {
        if (!roundReady) {
            return;
        }
        if (!isTipSeen(64)) {
            queueTip(64);
            return;
        }
        if (foundCount > 15 || saveData[40] == 0) {
            return;
        }
        if (hintSlot == -1) {
            hintSlot = nextSlot(hintSlot);
        }
        showCursorHint();
        // previousPlayScreen keeps the current play screen before it is set to 5, the hint screen.
        previousPlayScreen = currentPlayScreen;
        currentPlayScreen = 5;
        playSound(6, 1);
        buildCarousel(32);
        hintsUsed++;
    }

    /**
     * Shows the hint text for the selected slot and stores which third of the play area its entity
     * lies in.
     */
    private static void showCursorHint() {
        if (hintSlot == -1) {
            return;
        }
        layoutMenu(20, 0);
        showBanner(
                replacePlaceholder(
                        strings[180],
                        strings[slotValues[hintSlot]],
                        1),
                "",
                false,
                0,
                0);
        // Slot field 0 holds an absolute string index, so entryBase is subtracted to get back to
        // the entity.
        int entry = findEntryOffset(slotValues[hintSlot] - entryBase);
        if (entityTable[entry + 4] == 9) {
            entry = findNearestEntry(entityTable[entry + 5]);
        }
        int cx = entityTable[entry + 1] + (entityTable[entry + 7] >> 1);
        int cy = entityTable[entry + 2] + (entityTable[entry + 8] >> 1);
        // Cell of a 3x3 grid, numbered 1..9 row by row.
        hintCell = 1;
        // Worked example with sceneWidth 176: cx 100 gives 300/176 = column 1. With cy 150 and
        // sceneHeight 208, 450/208 = row 2, so the cell is 1 + 1 + 6 = 8. cx must be below
        // sceneWidth, or the cell goes past 9.
        hintCell += (byte) (cx * 3 / sceneWidth);
        hintCell += (byte) (3 * (cy * 3 / sceneHeight));
    }

    /**
     * Returns the next used slot offset after start, wrapping to 0, or -1 after one full lap with
     * no used slot. A start of -1 is treated as 0, so slot 0 is checked last.
     */
    private static int nextSlot(int start) {
        if (start == -1) {
            start = 0;
        }
        int steps = 0;
        do {
            start += 7;
            steps += 7;
            start = start > slotValues.length - 7 ? 0 : start;
            if (slotValues[start] != -1) {
                return start;
            }
        } while (steps < slotValues.length);
        return -1;
    }

    private static int countActiveSlots() {
        int count = 0;
        for (int k = 0; k <= slotValues.length - 7; k += 7) {
            if (slotValues[k] != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Mirror of nextSlot that walks backwards and wraps to the last record.
     */
    private static int prevSlot(int start) {
        if (start == -1) {
            start = 0;
        }
        int steps = 0;
        do {
            start -= 7;
            steps += 7;
            start = start < 0 ? slotValues.length - 7 : start;
            if (slotValues[start] != -1) {
                return start;
            }
        } while (steps < slotValues.length);
        return -1;
    }

    /**
     * Elapsed time changes by dt * clockDirection, so its sign sets whether the clock counts up or
     * down. Mode 10 in saveData[8] freezes it.
     */
    private static void updateTimers(int dt) {
        if (saveData[8] != 10) {
            elapsedMs += dt * clockDirection;
        }
        // Once the clock reaches zero it is clamped there, and roundEndMs starts accumulating.
        // More than 1000 ms of that ends the round: screen 3 if roundWon is set, otherwise screen 4.
        if (elapsedMs < 0) {
            elapsedMs = 0;
            roundEndMs += dt;
            if (foundCount >= 10) {
                roundWon = true;
            }
        } else if (roundWon) {
            roundEndMs += dt;
        }
        if (roundEndMs > 1000) {
            if (roundWon) {
                setScreen(3);
            } else {
                setScreen(4);
            }
        }
        if (bonusEntity != -1) {
            if (isMessageHidden()) {
                bonusDelay -= frameDelta;
            }
            if (isActive(bonusEntity) && bonusDelay < 0 && isMessageHidden()) {
                if (!isTargetable(bonusEntity)) {
                    markTargetable(bonusEntity);
                }
                bonusShownMs += frameDelta;
                // After the bonus item has been shown for 15 s, sound 11 plays once. At 18 s the
                // timer and the one-shot flag reset, so the sound repeats every 18 s.
                if (bonusShownMs > 15000) {
                    if (bonusAlarmReady) {
                        playSound(11, 2);
                        bonusAlarmReady = false;
                    }
                    if (bonusShownMs > 18000) {
                        bonusShownMs = 0;
                        bonusAlarmReady = true;
                    }
                }
            }
        }
    }

    private static void drawScene() {
        // The first entity record is used as the reference. Once it has moved past the camera
        // limit, the camera is clamped again before this frame draws.
        if (entityTable[2] + sceneOffsetY > viewTop ||
                entityTable[1] + sceneOffsetX > viewLeft) {
            reclampCamera();
        }
        for (int idx = 0; idx < entityTable.length; idx += 9) {
            short kind = entityTable[idx + 6];
            if (kind == 1) {
                continue;
            }
            int x = entityTable[idx + 1] + sceneOffsetX;
            int y = entityTable[idx + 2] + sceneOffsetY;
            int x2 = x + entityTable[idx + 7];
            int y2 = y + entityTable[idx + 8];
            int jitterX = 0;
            int jitterY = 0;
            // Only entities that overlap the 176x208 screen are drawn.
            if (x <= 176 && y <= 208 && x2 >= 0 && y2 >= 0) {
                if (bonusEntity != -1 && isTargetable(bonusEntity) &&
                        entityTable[idx + 4] == 13) {
                    // The bonus item (type 13) shakes by 0..4 px once it has been shown for over 15 s.
                    if (bonusShownMs > 15000) {
                        jitterX = nextRandom() % 5;
                        jitterY = nextRandom() % 5;
                    }
                    drawTile(entityTable[idx], x + jitterX, y + jitterY, Graphics.TOP | Graphics.LEFT, 0);
                    continue;
                }
                drawTile(entityTable[idx], x, y, Graphics.TOP | Graphics.LEFT, 0);
            }
        }
        String label = "";
        for (int idx = 0; idx < 176; idx += 46) {
            drawTile(1112, idx, 0, Graphics.TOP | Graphics.LEFT, 0);
        }
        if (bannerVisible) {
            for (int idx = 0; idx < 176; idx += 46) {
                drawTile(1113, idx, 208, Graphics.BOTTOM | Graphics.LEFT, 0);
            }
        } else {
            textWidth(0, strings[25]);
            textWidth(0, strings[23]);
            // Default counter width fits "15" plus 17 px. In mode 1 it is twice the width of the
            // entity count.
            int countW = 17 + textWidth(3, "15");
            if (saveData[8] == 1) {
                countW =
                    textWidth(
                            3,
                            new StringBuffer().append("").append(targetTotal)
                                .toString()) << 1;
            }
            int midX = 88;
            int leftX = 88 - (countW >> 1);
            int rightX = 88 + (countW >> 1);
            // Keeps the clock clear of x 150: the counter block is shifted left so the clock plus
            // 5 px padding fits.
            if (rightX + textWidth(3, "0:00") + 5 > 150) {
                rightX = 152 - textWidth(3, "0:00") - 2 - 10;
                midX = rightX - (countW >> 1);
                leftX = midX - (countW >> 1);
            }
            int textY = 192;
            setClip(leftX, 192, rightX - leftX, 208);
            for (int bx = leftX; bx < rightX; bx += 46) {
                drawTile(1113, bx, 208, Graphics.BOTTOM | Graphics.LEFT, 0);
            }
            setClip(0, 0, 176, 208);
            drawTile(1114, leftX, 208, Graphics.BOTTOM | Graphics.RIGHT, 0);
            drawTile(1115, rightX, 208, Graphics.BOTTOM | Graphics.LEFT, 0);
            int rightBtnX = midX + (countW >> 1) + 5;
            int leftBtnX = midX - (countW >> 1) - 5;
            drawTile(1114, rightBtnX, 208, Graphics.BOTTOM | Graphics.LEFT, 0);
            drawTile(1115, leftBtnX, 208, Graphics.BOTTOM | Graphics.RIGHT, 0);
            int rx = rightBtnX + 5;
            int lx = leftBtnX - 5;
            while (rx < 176) {
                drawTile(1113, rx, 208, Graphics.BOTTOM | Graphics.LEFT, 0);
                drawTile(1113, lx, 208, Graphics.BOTTOM | Graphics.RIGHT, 0);
                rx += 46;
                lx -= 46;
            }
            if (saveData[8] != 0 && saveData[8] != 10) {
                if (saveData[8] == 1) {
                    textY = 192 + (16 - fontHeight(3) >> 1);
                    String txt;
                    label = replacePlaceholder(txt = replacePlaceholder(
                                            strings[83],
                                            new StringBuffer()
                                                .append("").append(
                                                            foundCount)
                                                .toString(),
                                            1),
                                    new StringBuffer()
                                        .append("").append(targetTotal)
                                        .toString(),
                                    2);
                    drawText(3, label,
                            midX,
                            textY, Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                drawTile(counterMedalTile, midX - (countW >> 1), 200, Graphics.VCENTER | Graphics.LEFT, 0);
                textY =
                    200 -
                    (fontHeight(3) >>
                        1);
                String txt = new StringBuffer().append("").append(foundCount).toString();
                int txtX;
                int halfH;
                drawText(
                        3,
                        txt,
                        txtX =
                            midX +
                            5,
                        textY +
                            (fontHeight(3) >>
                                1) -
                            (halfH =
                                fontHeight(3) >>
                                1),
                        Graphics.TOP | Graphics.HCENTER);
            }
            if (saveData[8] != 10) {
                // Worked example: 65000 ms shows minutes 1 and seconds 05. The seconds are
                // zero-padded below 10.
                int mins = elapsedMs / 1000 / 60;
                int secs = elapsedMs / 1000 % 60;
                String txt = replacePlaceholder(
                                strings[182],
                                new StringBuffer().append("").append(mins).toString(),
                                1);
                if (secs < 10) {
                    label =
                        replacePlaceholder(
                                txt,
                                new StringBuffer()
                                    .append("0").append(secs)
                                    .toString(),
                                2);
                } else {
                    label =
                        replacePlaceholder(
                                txt,
                                new StringBuffer()
                                        .append("").append(secs).toString(),
                                2);
                }
            }
            // Centres the clock between the right button and a 24 px right margin, using the width
            // of "1:00".
            int labelX =
                rightBtnX +
                (176 -
                    rightBtnX -
                    24 -
                    textWidth(3, "1:00") >>
                    1);
            String hint = new StringBuffer().append("").append(saveData[40]).toString();
            int hintY;
            drawText(
                    3,
                    hint,
                    ((hintY =
                        leftBtnX -
                        16) -
                        textWidth(3, hint) >>
                        1) +
                        16,
                    textY,
                        Graphics.TOP | Graphics.LEFT);
            drawText(3, label, labelX, textY, Graphics.TOP | Graphics.LEFT);
        }
        if (!bannerVisible) {
            drawSlots();
        }
    }

    /**
     * Fills the first free slot with the entity at cellIndex. It does nothing when every slot is
     * used.
     */
    private static void addSlot(int cellIndex) {
        for (int j = 0; j <= slotValues.length - 7; j += 7) {
            if (slotValues[j] == -1) {
                // The tail position is computed before field 0 is set, so the new slot is not
                // counted in its own position.
                slotValues[j + 2] = findTailPos();
                slotValues[j] = entryBase + getEntryIndexByType(cellIndex);
                // Width is stored in 24.8 fixed point, like the x position.
                slotValues[j + 1] = textWidth(3, strings[slotValues[j]]) << 8;
                slotValues[j + 3] = entityTable[cellIndex * 9 + 4];
                slotValues[j + 4] = entityTable[cellIndex * 9 + 5];
                slotValues[j + 5] = -1;
                slotValues[j + 6] = cellIndex;
                return;
            }
        }
    }

    // Fixed-point (<< 8) position right after the last slot, with a 26 px gap.
    private static int findTailPos() {
        int best = 0;
        for (int j = 0; j <= slotValues.length - 7; j += 7) {
            if (slotValues[j] != -1 &&
                    best < slotValues[j + 2] + (slotValues[j + 1] + 6656)) {
                best = slotValues[j + 2] + (slotValues[j + 1] + 6656);
            }
        }
        if (best == 0) {
            // With no slots, a new one starts at 176 << 8, just off the right edge.
            return 45056;
        }
        return best;
    }

    private static int findFirstSlot() {
        int min = Integer.MAX_VALUE;
        int result = -1;
        for (int j = 0; j <= slotValues.length - 7; j += 7) {
            if (slotValues[j] != -1 && slotValues[j + 2] < min) {
                min = slotValues[j + 2];
                result = j;
            }
        }
        return result;
    }

    // Centres the slots on screen when they all fit, keeping their current order.
    private static void layoutSlots() {
        slotsCentered = false;
        int total = 0;
        for (int k = 0; k <= slotValues.length - 7; k += 7) {
            if (slotValues[k] != -1) {
                total += (slotValues[k + 1] >> 8) + 26;
            }
        }
        if (176 > total) {
            // The trailing gap is dropped from the total width, and a second gap is dropped when
            // markers are shown.
            int start = total - (indicatorMode != 0 ? 52 : 26);
            // pos has three entries, so the slot list is expected to hold at most three records
            // (21 ints).
            int[] pos = new int[3];
            int startX = 176 - start >> 1;
            int first = findFirstSlot();
            pos[first / 7] = startX << 8;
            int x = startX + ((slotValues[first + 1] >> 8) + 26);
            int count = countActiveSlots();
            int cur = first;
            // Walks the slots in x order: each step picks the smallest x greater than the current
            // one. Gaps are kept, so the visual order is unchanged.
            for (int i = 0; i < count - 1; i++) {
                int minVal = slotValues[cur + 2];
                int next = cur;
                for (int j = 0; j <= slotValues.length - 7; j += 7) {
                    if (cur == j) {
                        continue;
                    }
                    if (slotValues[j] != -1 &&
                            slotValues[j + 2] > slotValues[cur + 2]) {
                        if (next == cur) {
                            minVal = slotValues[j + 2];
                            next = j;
                        } else if (minVal > slotValues[j + 2]) {
                            minVal = slotValues[j + 2];
                            next = j;
                        }
                    }
                }
                cur = next;
                pos[cur / 7] = x << 8;
                x += (slotValues[cur + 1] >> 8) + 26;
            }
            for (int j = 0; j <= slotValues.length - 7; j += 7) {
                if (slotValues[j] != -1) {
                    slotValues[j + 2] = pos[j / 7];
                }
            }
            slotsCentered = true;
        }
    }

    private static void drawSlots() {
        int compassDrawn = 0;
        int firstIdx = findFirstSlot();
        int maxVal = 0;
        int maxIdx = -1;
        for (int j = 0; j <= slotValues.length - 7; j += 7) {
            if (slotValues[j] != -1 && maxVal < slotValues[j + 2]) {
                maxVal = slotValues[j + 2];
                maxIdx = j;
            }
        }
        int activeIdx = maxIdx;
        // The x pixel where the wrapped copy of the leftmost slot is drawn: the position right
        // after the last slot.
        int wrapX = findTailPos() >> 8;
        int compassSlot = -1;
        boolean showMarker = false;
        if (indicatorMode != 0) {
            // In the last 8000 of 40000, the marker blinks with blinkState. Earlier it stays on.
            if (40000 - indicatorTimer < 8000) {
                showMarker = blinkState;
            } else {
                showMarker = true;
            }
        }
        for (int k = 0; k <= slotValues.length - 7; k += 7) {
            if (slotValues[k] != -1) {
                int tint = 3;
                if (indicatorMode == 1 && slotValues[k + 5] != -1) {
                    if (showMarker) {
                        drawTile(slotValues[k + 5],
                                (slotValues[k + 2] >> 8) - 13, 9,
                                Graphics.HCENTER | Graphics.VCENTER,
                                 0);
                    }
                } else if (indicatorMode == 2 && compassDrawn == 0 &&
                        slotValues[k + 5] != -1) {
                    tint = 6;
                    if (showMarker) {
                        drawTile(1131,
                                (slotValues[k + 2] >> 8) - 13, 9,
                                Graphics.HCENTER | Graphics.VCENTER,
                                 0);
                    }
                    int cx = gameCursorX >> 8;
                    int cy = gameCursorY >> 8;
                    drawTile(1132, cx, cy, Graphics.HCENTER | Graphics.VCENTER, 0);
                    int c = slotValues[k + 5];
                    c += 256;
                    // The angle is offset by half a turn in a 512-unit circle. Frames step every
                    // 14 units, and shade gives the quarter: 0..125 -> 0, 126..251 -> 3, 252..377
                    // -> 2, 378..503 -> 1. 504..511 keeps 0.
                    int angle = c & 0x1FF;
                    int shade = 0;
                    int frame = angle / 14 % 9;
                    if (angle >= 126 && angle < 252) {
                        shade = 3;
                    }
                    if (angle >= 252 && angle < 378) {
                        shade = 2;
                    }
                    if (angle >= 378 && angle < 504) {
                        shade = 1;
                    }
                    drawTile(frame + 1134, cx, cy, Graphics.HCENTER | Graphics.VCENTER, shade);
                    drawTile(1133, cx, cy, Graphics.HCENTER | Graphics.VCENTER, 0);
                    compassSlot = k;
                    compassDrawn = 1;
                } else if ((!slotsCentered || k != firstIdx) && firstIdx != activeIdx) {
                    drawTile(1116,
                            (slotValues[k + 2] >> 8) - 13, 9,
                            Graphics.HCENTER | Graphics.VCENTER,
                             0);
                }
                drawText(tint, strings[slotValues[k]], slotValues[k + 2] >> 8,
                        9 -
                        (fontHeight(3) >>
                            1),
                        Graphics.TOP | Graphics.LEFT);
                // While scrolling, the leftmost slot is drawn again after the last one.
                if (wrapX - 26 < 176) {
                    if (firstIdx == k && !slotsCentered) {
                        drawText(tint, strings[slotValues[k]], wrapX,
                                9 -
                                (fontHeight(3) >>
                                    1),
                                Graphics.TOP | Graphics.LEFT);
                        if (indicatorMode == 0 || slotValues[k + 5] == -1) {
                            drawTile(1116,
                                    wrapX -
                                    13, 9,
                                    Graphics.HCENTER | Graphics.VCENTER,
                                     0);
                        } else if (indicatorMode == 1) {
                            drawTile(slotValues[k + 5],
                                    wrapX -
                                    13, 9,
                                    Graphics.HCENTER | Graphics.VCENTER,
                                    0);
                        } else if (k == compassSlot) {
                            drawTile(1131,
                                    wrapX -
                                    13, 9,
                                    Graphics.HCENTER | Graphics.VCENTER,
                                    0);
                        } else {
                            drawTile(1116,
                                    wrapX -
                                    13, 9,
                                    Graphics.HCENTER | Graphics.VCENTER,
                                     0);
                        }
                    }
                }
                if (!slotsCentered) {
                    // Scroll speed is 15800/1024 fixed-point units per ms. Worked example: a 16 ms
                    // frame moves 246 units, about 0.96 px.
                    slotValues[k + 2] -= 15800 *
                                frameDelta >>
                                10;
                    // A slot that has fully left the screen, including its gap, is moved behind
                    // the last slot.
                    if (slotValues[k + 2] <
                            -(slotValues[k + 1] +
                                 6656)) {
                        slotValues[k + 2] = findTailPos();
                    }
                }
            }
        }
    }


   private static void updateIndicators() {
      // Mode resets to 0 once more than 40000 time units have accumulated since the last
      // setIndicatorMode; setIndicatorMode clears the timer.
      if ((indicatorTimer+=frameDelta)>40000)
         setIndicatorMode(0);

      updateBlink();

      // Mode 1: frame chosen by the distance between cursor and target
      if (indicatorMode==1) {
         // slotValues records are 7 ints; field 0 is an entry id, field 5 the displayed value,
         // where -1 means inactive.
         for(int unit=0;unit<=slotValues.length-7;unit+=7) {
            if (slotValues[unit+5] != -1) {
               int offset=findEntryOffset(slotValues[unit]-entryBase);

               // Records in entityTable are 9 shorts: id, x, y, ?, kind, group, flags, width,
               // height. Kind 9 measures to the nearest matching entry with flag bit 2 set instead
               // of to itself.
               if (entityTable[offset+4] == 9) {
                  short kind=entityTable[offset+5];
                  // Starting value larger than any reachable distance, so the first match always
                  // replaces it.
                  int nearest = 16777215;

                  for (int other=0;other<entityTable.length;other+=9)  {
                     if (entityTable[other+4] == 9 && kind == entityTable[other+5] && (entityTable[other+6]&2)!=0) {
                        int centerX = entityTable[other+1]+(entityTable[other+7]>>1);
                        int centerY = entityTable[other+2]+(entityTable[other+8]>>1);
                        int dist;
                        // Cursor coordinates are 24.8 fixed point in screen space; shifting by 8
                        // and subtracting the camera gives map pixels, the same space as entry
                        // positions.
                        if ((dist=distance(centerX-((gameCursorX>>8)-sceneOffsetX),centerY-((gameCursorY>>8)-sceneOffsetY)))<nearest)
                           nearest=dist;
                     }
                  }
                  slotValues[unit+5]=radarFrameForDistance(nearest);
               } else {
                  int centerX = entityTable[offset+1]+(entityTable[offset+7]>>1);
                  int centerY = entityTable[offset+2]+(entityTable[offset+8]>>1);
                  int dx = centerX-((gameCursorX>>8)-sceneOffsetX);
                  int dy = centerY-((gameCursorY>>8)-sceneOffsetY);
                  slotValues[unit+5]=radarFrameForDistance(distance(dx,dy));
               }
            }
         }
         return;
      }
      // Mode 2: angle from the first active unit's target to the cursor
      if (indicatorMode == 2) {
         for(int unit=0;unit<slotValues.length;unit+=7) {
            if (slotValues[unit+5] != -1) {
               int offset=findEntryOffset(slotValues[unit]-entryBase);

               if (entityTable[offset+4]==9)
                  offset=findNearestEntry(entityTable[offset+5]);

               int centerX=entityTable[offset+1]+(entityTable[offset+7]>>1);
               int centerY=entityTable[offset+2]+(entityTable[offset+8]>>1);
               int dx=(gameCursorX>>8)-sceneOffsetX-centerX;
               int dy=(gameCursorY>>8)-sceneOffsetY-centerY;
               int dist=distance(dx,dy);
               // Keeps the divisions below from failing when the cursor sits on the target's
               // center.
               if (dist==0)
                  dist=1;
               // dx*dist<<7 divided by dist leaves dx<<7, so this is dx*16384/dist: the x
               // component of the unit vector in fixed point with 16384 as 1.0. For dx=3, dy=4,
               // dist=5 it gives 9830.
               int cosine=(((dx*dist<<7)/dist)<<7)/dist;
               int bestDiff=Integer.MAX_VALUE;
               int bestAngle=0;

               for(int angle=0;angle<512;angle++) {
                  int diff;
                  // Index (angle+128)&0x1ff reads sineTable a quarter turn ahead, treating sineTable
                  // as 512 steps per full circle; the loop keeps the angle whose entry is closest
                  // to the cosine value.
                  if ((diff=abs(sineTable[(angle & 0x1ff)+128 & 0x1ff]-cosine))<bestDiff) {
                     bestDiff=diff;
                     bestAngle=angle;
                  }
               }
               slotValues[unit+5]=bestAngle;
               // Matching the cosine alone cannot tell the upper half from the lower, so a
               // positive dy reflects the angle to 512 minus it.
               if (dy>0)
                  slotValues[unit+5]=256+(256-slotValues[unit+5]);
               // Only the first unit with an active indicator gets an angle; the rest keep their
               // old value.
               return;
            }
         }
      }
   }

   private static int radarFrameForDistance(int dist) {
      // Distances of 58 and above fall into nine bands whose width comes from the field at index
      // 7 of the first entityTable record. If that value is below 67, step is 0 and the division
      // below throws.
      int step=(entityTable[7]-58)/9;
      if (dist<58)
         return dist/11+1117;
      else {
         int level;
         // Bands are capped at 9, so results run from 1121 to 1130; for step 20 and dist 100 the
         // level is 5, giving 1126.
         return 1130-(9-((level=dist/step)>9?9:level));
      }
   }

   private static int findNearestEntry(int entityGroup) {
      int nearest = 16777215;
      int found = -1;

      for(int off=0;off<entityTable.length;off+=9) {
         if (entityTable[off+4]==9&&entityGroup==entityTable[off+5]&&(entityTable[off+6]&2)!=0) {
            int centerX=entityTable[off+1]+(entityTable[off+7]>>1);
            int centerY=entityTable[off+2]+(entityTable[off+8]>>1);
            int dist;
            if ((dist=distance(centerX-((gameCursorX>>8)-sceneOffsetX),centerY-((gameCursorY>>8)-sceneOffsetY)))<nearest) {
               nearest=dist;
               found=off;
            }
         }
      }
      // Returns -1 when no entry matches. updateIndicators then reads entityTable at negative offsets.
      return found;
   }

   private static boolean setIndicatorMode(int mode) {
      indicatorTimer=0;
      indicatorMode=mode;
      if (mode!=0) {
         for(int unit=0;unit<slotValues.length;unit+=7) {
            if (slotValues[unit] != -1)
               slotValues[unit+5] = mode;
         }
      }
      // Refreshes the indicator values right away, so new modes show without waiting a frame.
      // updateIndicators can call setIndicatorMode(0), which calls updateIndicators again;
      // because the timer is cleared first, this goes only one level deep.
      updateIndicators();
      return true;
   }

   private static int getEntryIndexByType(int index) {
      return indexOfType(entityTable[index*9]);
   }

   /**
    * The argument is a typeTable record index. The result is the entityTable offset of the first
    * targetable entry with that record's id, or -1.
    */
   private static int findEntryOffset(int typeRecordIndex) {
      for(int off=0;off<=entityTable.length-9;off+=9)
         if (isTargetable(off)&&entityTable[off]==typeTable[typeRecordIndex*9])
            return off;
      return -1;
   }

   /* Returns the record index of the first entry in typeTable with the given type,
      or -1 if there is none. */
   private static int indexOfType(int type) {
      for(int off=0;off<=typeTable.length-9;off+=9) {
         if(typeTable[off]==type)
            return off/9;
      }
      return -1;
   }

   private static void resetCamera() {
      cursorTile=1110;
      // Starts the view in the middle of the map: map size times 256 in 24.8 fixed point, halved.
      viewFocusX=sceneWidth<<7;
      viewFocusY=sceneHeight<<7;
      scrollBoostX=0;
      scrollBoostY=0;
      rapidTapCount=0;
      lastTapTime=0;
      tapLockTime=0;
      tapLocked=false;
      // Save slot 8 selects the mode. Mode 2 scrolls with roughly half the acceleration and cap.
      if (saveData[8]==2) {
         scrollSpeedFactor=450;
         scrollSpeedMax=1500;
         scrollBoostFactor=6;
         scrollBoostMax=75;
      } else {
         scrollSpeedFactor=900;
         scrollSpeedMax=3600;
         scrollBoostFactor=15;
         scrollBoostMax=192;
      }

      centerX=viewLeft+(viewWidth>>1);
      centerY=viewTop+(viewHeight>>1);
      heldDirections=0;
      directionPressTime=playTime;
      // The view-offset limits keep the screen center at least half a view inside each map edge;
      // all are 24.8 fixed point.
      viewFocusMaxX=sceneWidth-centerX+viewLeft<<8;
      viewFocusMaxY=sceneHeight-centerY+viewTop<<8;
      viewFocusMinX=centerX-viewLeft<<8;
      viewFocusMinY=centerY-viewTop<<8;
      gameCursorMinX=viewLeft<<8;
      gameCursorMaxX=viewLeft+viewWidth<<8;
      gameCursorMinY=viewTop<<8;
      gameCursorMaxY=viewTop+viewHeight<<8;
      gameCursorX=centerX<<8;
      gameCursorY=centerY<<8;
      updateCamera();
   }

   private static boolean updateCamera() {
      // Per-frame speed scales with the elapsed frameDelta, then is capped so a long frame cannot
      // jump the camera.
      scrollSpeed=(scrollSpeed=frameDelta*scrollSpeedFactor>>5)>scrollSpeedMax?scrollSpeedMax:scrollSpeed;
      // A frame with no elapsed time (common in an emulator) gives speed 0; an arrow released then
      // would set decay 0, which means "no glide", and the cursor would run on. Keep it above 0.
      scrollSpeed=scrollSpeed<1?1:scrollSpeed;
      scrollBoostStep=(scrollBoostStep=frameDelta*scrollBoostFactor>>4)>scrollBoostMax?scrollBoostMax:scrollBoostStep;

      // Held directions start scrolling only after more than 10 time units, so a short tap does
      // not scroll.
      if (heldDirections>0&&playTime-directionPressTime>10)
         moveCamera(heldDirections);

      if (scrollDecayX!=0) {
         // After release, decay grows each frame until it cancels speed plus boost. Then the axis
         // stops and its direction bits clear.
         scrollDecayX+=scrollBoostStep<<2;
         if (scrollSpeed+scrollBoostX<=scrollDecayX) {
            scrollDecayX=0;
            scrollBoostX=0;
            if ((heldDirections&1)!=0)
               heldDirections&=0xfe;
            if ((heldDirections&2)!=0)
               heldDirections&=0xfd;
         }
      }
      if (scrollDecayY!=0) {
         scrollDecayY+=scrollBoostStep<<2;
         if (scrollSpeed+scrollBoostY<=scrollDecayY) {
            scrollDecayY=0;
            scrollBoostY=0;
            heldDirections=(heldDirections&0xfb)&0xf7;
         }
      }

      // Clamps to [min, max-1], so the offset stays strictly below the maximum.
      viewFocusX=(viewFocusX=viewFocusX<viewFocusMinX?viewFocusMinX:viewFocusX)>=viewFocusMaxX?viewFocusMaxX-1:viewFocusX;
      viewFocusY=(viewFocusY=viewFocusY<viewFocusMinY?viewFocusMinY:viewFocusY)>=viewFocusMaxY?viewFocusMaxY-1:viewFocusY;

      sceneOffsetX=centerX-(viewFocusX>>8);
      sceneOffsetY=centerY-(viewFocusY>>8);

      if (tapLocked&&playTime-tapLockTime>3000) {
         tapLocked=false;
         rapidTapCount=0;
         cursorTile=1110;
      }

      return true;
   }

   // Bits of directions: 1 left, 2 right, 4 up, 8 down
   private static void moveCamera(int directions) {
      // After a release the decay is the speed at release; when frame times vary (an emulator),
      // this frame's speed can be lower and the step negative: the cursor jumped back. Not below 0.
      int stepX=Math.max(0,scrollSpeed+scrollBoostX-scrollDecayX);
      int stepY=Math.max(0,scrollSpeed+scrollBoostY-scrollDecayY);
      if ((directions&1)!=0) {
         // The cursor moves first. Once it crosses the screen center, the view scrolls instead and
         // the cursor step is undone, unless the view has reached its limit.
         if ((gameCursorX-=stepX)<centerX<<8&&(viewFocusX-=stepX)>viewFocusMinX)
            gameCursorX+=stepX;
         if (viewFocusX>viewFocusMinX)
            scrollBoostX+=scrollBoostStep;
         gameCursorX=gameCursorX<gameCursorMinX?gameCursorMinX:gameCursorX;
      }
      if ((directions&2)!=0) {
         if ((gameCursorX+=stepX)>centerX<<8&&(viewFocusX+=stepX)<viewFocusMaxX)
            gameCursorX-=stepX;
         if (viewFocusX<viewFocusMaxX)
            scrollBoostX+=scrollBoostStep;
         gameCursorX=gameCursorX>gameCursorMaxX?gameCursorMaxX:gameCursorX;
      }
      if ((directions&4)!=0) {
         if ((gameCursorY-=stepY)<centerY<<8&&(viewFocusY-=stepY)>viewFocusMinY)
            gameCursorY+=stepY;
         // Vertical boost grows even at the view limit, unlike the horizontal checks above.
         scrollBoostY+=scrollBoostStep;
         gameCursorY=gameCursorY<gameCursorMinY?gameCursorMinY:gameCursorY;
      }
      if ((directions&8)!=0) {
         if ((gameCursorY+=stepY)>centerY<<8&&(viewFocusY+=stepY)<viewFocusMaxY)
            gameCursorY-=stepY;
         scrollBoostY+=scrollBoostStep;
         gameCursorY=gameCursorY>gameCursorMaxY?gameCursorMaxY:gameCursorY;
      }
   }

   private static void initLevel() {
      currentPlayScreen=-1;
      previousPlayScreen=-1;

      // 199 is not saved as the return state, so a nested entry keeps the earlier state to
      // restore.
      if (menuCameraX!=199) {
         savedCursorX=menuCameraX;
         savedCursorY=menuCameraY;
      }

      dataTable[2471]=2;
      loadSoundGroup(1);
      loadStringGroup(3);
      loadFrameGroup(3);

      saveData[40] = saveData[40]<1?(byte)1:saveData[40];
      quitLevelRequested = false;

      particleBuffer=new int[2048];
      particleSpread=210;
      particleGravity=3;
      for(int i=0;i<particleBuffer.length;i+=8)
         particleBuffer[i+5] = 0;
      nextParticleSlot=0;

      activeParticles=particleBuffer;
      roundReady=false;

      currentLocation=saveData[7];
      loadFrameGroup(4);
      loadStringGroup(4);
      typeTable=loadShortBlock(resourceOffsets[38],resourceOffsets[39],resourceOffsets[40],(short[])null);
      loadFrameGroup(5+currentLocation);
      entryBase=187;
      // Each location has three resourceOffsets entries, starting at 29+(4+location)*3, that feed
      // loadShortBlock.
      entityTable=loadShortBlock(resourceOffsets[29+(4+currentLocation)*3],resourceOffsets[29+((4+currentLocation)*3+1)],resourceOffsets[29+((4+currentLocation)*3+2)],(short[])null);
      entityTable[4]=1;
      entityTable[5]=typeTable[5];

      for(int off=9;off<=entityTable.length-9;off+=9) {
         // indexOfType may return -1. Multiplied by 9 that becomes -9, and the check below skips
         // it.
         int typeOff=indexOfType(entityTable[off])*9;
         if (typeOff>=0) {
            entityTable[off+4]=typeTable[typeOff+4];
            entityTable[off+5]=typeTable[typeOff+5];
         }
      }
      slotValues=new int[21];
      stopAllSounds();
      setScreen(saveData[8]);
      setCursorFor(0);
   }

   private static void quitToMenu() {
      menuCameraX=savedCursorX;
      menuCameraY=savedCursorY;
      returnedFromGame=true;
      quitLevelRequested=true;
   }

   private static void setScreen(int screen) {
      resetKeyState();
      hideBanner();
      previousPlayScreen=currentPlayScreen;
      currentPlayScreen=screen;

      switch(screen) {
         case 0:
            // Coming back from screen 5 keeps the stage and camera as they were.
            if (previousPlayScreen!=5) { setupLayout();resetCamera(); }
            queueTip(8);
            return;
         case 1:
            if (previousPlayScreen!=5) { setupLayout();resetCamera(); }
            queueTip(16);
            return;
         case 3:
            if (saveData[8]!=0&&saveData[8]!=10) {
               if (saveData[8] == 1) {
                  // The best time is a little-endian short at 105+2*location. Zero or less means no
                  // time is recorded yet.
                  short best=(short)(saveData[105+(currentLocation<<1)] & 0xff | saveData[105+(currentLocation<<1)+1]<<8 & 0xff00);
                  short seconds=(short)(elapsedMs/1000);
                  String text=replacePlaceholder(strings[179],
                     (seconds/60<10)?("0"+seconds/60):(""+seconds/60),1);
                  showDialog(replacePlaceholder(text,
                     (seconds%60<10)?("0"+seconds%60):(""+seconds%60),2),"");

                  // A new best is stored when it is faster or when none is recorded; each save
                  // writes the options right away.
                  if (seconds<best||best<=0) {
                     saveData[105+(currentLocation<<1)]=(byte)seconds;
                     saveData[105+(currentLocation<<1)+1]=(byte)(seconds>>8);
                     saveOptions();
                  }

                  saveData[137+currentLocation] = (byte) (saveData[137 + currentLocation] + 1);
                  saveOptions();

                  if(saveData[137 + currentLocation] > 4)
                     awardBadge(33);
                  if(seconds < 300)
                     awardBadge(38);
                  if(missCount == 0)
                     awardBadge(31);
                  awardBadge(32);

                  boolean allTimes = true;
                  // Badge 34 needs a recorded time for all eight stages.
                  for(int stage = 0; stage < 8 && allTimes; stage++)
                     if( ((short)(saveData[105 + (stage<<1) + 1]<<8&0xff00 | saveData[105 + (stage<<1)]&0xff)) <= 0 )
                     {
                        allTimes = false;
                     }

                  if(allTimes)
                     awardBadge(34);

                  nextScreen = 7;
                  return;
               }
               break;
            }
            if (missCount==0) awardBadge(31);
            previousRating=0;
            String rating;
            String icon;
            // Score 15 and above gives a rating of 3, 13 to 14 gives 2, anything lower gives 1.
            if (foundCount>=15) {
               setProgress(saveData[6],saveData[9],3);
               rating=strings[185];
               icon="\u001917:";
            } else if (foundCount>=13) {
               setProgress(saveData[6],saveData[9],2);
               rating=strings[184];
               icon="\u001916:";
            } else {
               setProgress(saveData[6],saveData[9],1);
               rating=strings[183];
               icon="\u001915:";
            }
            showDialog(replacePlaceholder(replacePlaceholder(strings[177],rating,1),icon,2),"");

            if (foundCount>=15) {
               saveData[39]++;
               if (saveData[39]==50) awardBadge(37);
               if (elapsedMs<10000) awardBadge(30);
            }

            if (!isStageCleared(saveData[6],saveData[9])) {
               byte stage=saveData[6];
               saveData[stage+13]=(byte)(saveData[stage+13] | 1<<saveData[9]);
               saveOptions();
               newStarEarned=true;
            } else
               newStarEarned=false;

            if (isComplete(saveData[6])) {
               if (!isUnlocked(saveData[6])) {
                  writeOptionInt(29,readOptionInt(29)|1<<saveData[6]);
                  saveOptions();
                  queueTip(4);
                  if (saveData[153+saveData[6]]+hintsUsed==0) awardBadge(39);
               }
               if (saveData[12]>0) {
                  nextScreen=7;
                  break;
               }
               // Clearing stage index 7, the eighth, leads to the credits screen.
               if (saveData[6]+1==8) {
                  awardBadge(35);
                  nextScreen=6;
                  break;
               }
               if (saveData[38]<saveData[6]+1) {
                  saveData[38]=(byte)(saveData[6]+1);
                  saveOptions();
                  nextScreen=11;
                  break;
               }
               nextScreen=7;
               break;
            }
            saveData[153+saveData[6]]=(byte)(saveData[153+saveData[6]]+hintsUsed);
            saveOptions();
            nextScreen=7;
            return;
        case 4:
            selectedEntry=saveData[6];
            showDialog(strings[178],"");
            return;
        case 6:
            leftSoftKeyLabel=4;
            showDialog(strings[181],"");
            saveData[12]=1;
            saveOptions();
            return;
        case 7:
            selectedEntry=saveData[6];
            jumpTarget=saveData[8]==1?10:12;
            quitToMenu();
            return;
        case 9:
            tipVisible=true;
            // The topic screen shows a message and keeps the current screen unchanged.
            currentPlayScreen=previousPlayScreen;
            String s;
            if (firstQueuedTip()==67108864)
               s=replacePlaceholder(strings[88],strings[89+saveData[7]],1);
            else
               s=strings[tipStringIndex(firstQueuedTip())];
            showDialog(s,"");
            break;
        case 11:
            saveData[6]=(byte)(saveData[6]+1);
            saveData[11]=0;
            saveOptions();
            scriptLine=0;
            selectedEntry=saveData[6];
            scriptScene=saveData[6];
            nextScreen=7;
            jumpTarget=6;
            quitToMenu();
            return;
        default:
            break;
      }
   }

   // Each level keeps a 2-bit rating per stage in two bytes of save data
   private static void setProgress(int levelIndex,int stageIndex,int value) {
       // Two bytes at 73+levelIndex hold up to 8 stages of 2 bits each, so neighbouring levels overlap
       // one byte. For stage 2 the mask bits are 4 to 5.
       short progress=(short)((saveData[levelIndex+73]&0xff)|saveData[levelIndex+73+1]<<8);
       previousRating=(short)(progress>>(stageIndex<<1)&3);
       // A rating only ever goes up. previousRating keeps the old value either way.
       if(previousRating>=value)
          return;
       short updated=(short)((short)(progress&(0xffff^3<<(stageIndex<<1)))|value<<(stageIndex<<1));
       saveData[levelIndex+73]=(byte)updated;
       saveData[levelIndex+73+1]=(byte)(updated>>8);
    }

    private static boolean isTipSeen(int flag) {
       return (readOptionInt(169)&flag)!=0;
    }

    private static void queueTip(int flag) {
       int flags=readOptionInt(169);
       // These three flags are recorded each time they are added; any other flag is saved once.
       if ((flags&flag)!=0&&flag!=67108864&&flag!=134217728&&flag!=268435456)
          return;
       writeOptionInt(169,flags|flag);
       saveOptions();
       pendingTips|=flag;
    }

    private static boolean isMessageHidden() {
       return !bannerVisible;
    }

   private static int firstQueuedTip() {
      for(int i=0;i < 30;i++) {
         if ((pendingTips & 1<<i)!=0) {
            return 1<<i;
         }
      }
      return 0;
   }

   private static int tipStringIndex(int flag) {
      for(int i=0;i<30;i++) {
         // Bit i maps to Text index 56+i. Zero or a flag with several bits set gives 0.
         if(1<<i==flag)
            return i+56;
      }
      return 0;
   }


    private static void handleKeyPress(int key) {

        if (tipVisible) {
            if (keyMatches(key, 43)) {
                openPauseMenu();
                return;
            }

            if (keyMatches(key, 262152)) {
                hideBanner();

                if ((pendingTips & 64) != 0) {
                    useHint();
                }

                pendingTips &= ~firstQueuedTip();

                if (firstQueuedTip() != 0) {
                    setScreen(9);

                } else {
                    tipVisible = false;
                }

                if (currentPlayScreen == 3 && firstQueuedTip() == 0) {
                    setScreen(nextScreen);
                }
            }
            return;
        }

        switch (currentPlayScreen) {
            case 6:

                if (keyMatches(key, 262152)) {
                    quitToMenu();
                }
                break;
            case 0:
            case 1:
            case 10:

                if (keyMatches(key, 131084)) {

                    switch (currentPlayScreen) {
                        case 0:
                        case 1:
                        case 10:

                            // Too many taps in a short time lock further taps
                            if (playTime - lastTapTime < 2000 && ++rapidTapCount > 4) {
                                tapLocked = true;
                                tapLockTime = playTime;
                                cursorTile = 1111;
                            }

                            if (!tapLocked) {

                                // Game cursor coordinates are 24.8 fixed point. Shifting right by 8
                                // gives pixels, and removing the offset gives board space, the
                                // same space as the entry bounds in entityTable.
                                int hitX = (gameCursorX >> 8) - sceneOffsetX;
                                int hitY = (gameCursorY >> 8) - sceneOffsetY;
                                int found = -1;

                                // Entries in entityTable are 9 shorts wide: +1,+2 give the left and
                                // top edge, +7,+8 give width and height, +3 the collectible
                                // number, +4 the kind and +5 the group. The scan runs from the
                                // last entry back to the first, so when entries overlap the one
                                // stored later wins the tap.
                                for (int i = entityTable.length - 9; i >= 0; i -= 9) {
                                    if (!isTargetable(i)) {
                                        continue;
                                    }

                                    // The bounds test is strict on all four sides, so a tap
                                    // exactly on an edge pixel finds nothing. For example, an
                                    // entry at x=10 with width 20 accepts hitX 11 through 29 only.
                                    if (hitX > entityTable[i + 1] && hitX < entityTable[i + 1] + entityTable[i + 7] && hitY > entityTable[i + 2] && hitY < entityTable[i + 2] + entityTable[i + 8]) {
                                        found = i;
                                        break;
                                    }
                                }

                                if (found != -1) {
                                    rapidTapCount = 0;

                                    // The labelled block lets kind 13 skip the shared selection
                                    // and removal path below while still reaching the particle
                                    // burst after the block.
                                    tileHandled: {
                                        if (entityTable[found + 4] == 12 && !isTipSeen(128)) {
                                            queueTip(128);

                                        } else if (entityTable[found + 4] == 3 && !isTipSeen(256)) {
                                            queueTip(256);

                                        } else if (entityTable[found + 4] == 13) {
                                            markEntityDone(bonusEntity);
                                            queueTip(67108864);
                                            // This sets the bit for the location in saveData[7],
                                            // and the two stores split it over two bytes: the
                                            // low eight bits go to 173 and the rest to 174. For
                                            // example, location 9 gives 512, which leaves 173
                                            // unchanged and sets bit 1 of 174. A location of 16
                                            // or more shifts the bit out of both bytes.
                                            int x = 1 << saveData[7];
                                            saveData[173] |= x & 255;
                                            saveData[174] |= x >> 8;
                                            saveData[175] = (byte)(saveData[6] + 1);
                                            saveOptions();
                                            stopSound(11);
                                            bonusShownMs = 0;
                                            bonusEntity = -1;
                                            break tileHandled;
                                        }

                                        markEntityDone(found);

                                        if (entityTable[found + 4] == 5) {
                                            saveData[40]++;
                                            markItemCollected(entityTable[found + 3]);
                                            playSound(8, 1);

                                        } else if (entityTable[found + 4] == 3) {
                                            markItemCollected(entityTable[found + 3]);
                                            setIndicatorMode(2);
                                            playSound(5, 1);

                                        } else if (entityTable[found + 4] == 12) {

                                            markItemCollected(entityTable[found + 3]);
                                            setIndicatorMode(1);
                                            layoutSlots();
                                            playSound(5, 1);

                                        } else {

                                            // slotValues rows are 7 ints wide, and a value of -1
                                            // in column 0 marks a free row. The bound of length -
                                            // 7 keeps i + 6 inside the array.
                                            for (int i = 0; i <= slotValues.length - 7; i += 7) {
                                                if (slotValues[i] == -1) {
                                                    continue;
                                                }

                                                // A row matches either on type 0 with the expected
                                                // entry number, or on type 9 with the same group
                                                // as a tile of kind 9. Only the first matching row
                                                // is cleared, because of the break below.
                                                if (slotValues[i + 3] != 0 || slotValues[i] != entryBase + getEntryIndexByType(found / 9)) {
                                                    if (slotValues[i + 3] != 9 || slotValues[i + 4] != entityTable[found + 5] || entityTable[found + 4] != 9) {
                                                        continue;
                                                    }
                                                }

                                                slotValues[i] = -1;
                                                slotValues[i + 5] = -1;
                                                slotValues[i + 6] = -1;

                                                for (int j = 0; j <= slotValues.length - 7; j += 7) {
                                                    // A slot further right than the removed one moves
                                                    // left by the removed slot's width plus 6656 (26 px
                                                    // in 24.8), so the remaining slots stay packed.
                                                    if (j != i && slotValues[j + 2] > slotValues[i + 2]) {
                                                        slotValues[j + 2] -= slotValues[i + 1] + 6656;
                                                    }
                                                }
                                                break;
                                            }

                                            // The indicator mode goes back to 0 only when no row
                                            // still has a column 5 other than -1. Cleared rows had
                                            // column 5 set to -1 above.
                                            boolean empty = true;

                                            for (int i = 0; i < slotValues.length; i += 7) {
                                                if (slotValues[i + 5] != -1) {
                                                    empty = false;
                                                }
                                            }

                                            if (empty) {
                                                setIndicatorMode(0);
                                            }

                                            if (saveData[8] == 0 || saveData[8] == 10) {
                                                if (elapsedMs > 294999 && foundCount == 0) {
                                                    awardBadge(29);
                                                }

                                                if (++foundCount == 15) {
                                                    roundWon = true;
                                                }

                                                int bar = counterMedalTile;

                                                // The bar level only steps up at 10, 13 and 15. A
                                                // changed level plays sound 7 instead of sound 4, so
                                                // a level change is heard only on the tap that
                                                // crosses a threshold.
                                                if (foundCount >= 15) {
                                                    counterMedalTile = 47;

                                                } else if (foundCount >= 13) {
                                                    counterMedalTile = 46;
                                                    if (!isTipSeen(1024)) {
                                                        queueTip(1024);
                                                    }

                                                } else if (foundCount >= 10) {
                                                    counterMedalTile = 45;
                                                    if (!isTipSeen(512)) {
                                                        queueTip(512);
                                                    }
                                                }

                                                if (bar != counterMedalTile) {
                                                    playSound(7, 1);

                                                } else {
                                                    playSound(4, 1);
                                                }

                                                // A new spawn happens only while at least 3 slots of
                                                // the 15 are still left. In mode 1 the same rule
                                                // applies against targetTotal.
                                                if (foundCount + 3 <= 15) {
                                                    trySpawn();
                                                }

                                                layoutSlots();

                                            } else if (saveData[8] == 1) {
                                                playSound(4, 1);

                                                if (++foundCount == targetTotal) {
                                                    roundWon = true;
                                                } else if (foundCount + 3 <= targetTotal) {
                                                    trySpawn();
                                                }
                                                layoutSlots();
                                            }

                                            // The short-time unlock fires only on the third such
                                            // hit, and only when elapsedMs is above 289999, which
                                            // leaves less than 10000 before 299999.
                                            if (++findsThisRound == 3 && 299999 - elapsedMs < 10000) {
                                                awardBadge(36);
                                            }

                                            if (hintSlot != -1) {
                                                saveData[40]--;
                                                saveOptions();
                                            }
                                            hintSlot = -1;
                                        }
                                    }

                                    int baseFrame = 1143;
                                    int originY = gameCursorY >> 8;
                                    int originX = gameCursorX >> 8;

                                    // Spawn 32 particles at the tap position
                                    for (int n = 0; n < 32; n++) {
                                        // The spread is drawn from about -particleSpread/2 to
                                        // +particleSpread/2. particleSpread must not be zero, and
                                        // this assumes nextRandom does not return negative values.
                                        int dx = (particleSpread >> 1) - nextRandom() % particleSpread;
                                        int dy = (particleSpread >> 1) - nextRandom() % particleSpread;
                                        int age = 0;
                                        baseFrame = 1143;
                                        int effectTime = 1000;
                                        int effectKind = 1;
                                        // Positions are stored in 22.10 fixed point; drawEffects
                                        // shifts them right by 10.
                                        int y = originY << 10;
                                        int x = originX << 10;
                                        int slot = nextParticleSlot;
                                        // Particles use a ring of 256 slots of 8 ints each.
                                        // nextParticleSlot wraps at 256, so the oldest particles
                                        // get overwritten; particleBuffer needs at least 2048 ints.
                                        nextParticleSlot = ++nextParticleSlot % 256;
                                        activeParticles = particleBuffer;
                                        int off = slot << 3;

                                        activeParticles[off] = x;
                                        activeParticles[off + 1] = y;
                                        activeParticles[off + 2] = dx;
                                        activeParticles[off + 3] = dy;
                                        activeParticles[off + 4] = effectKind;
                                        activeParticles[off + 5] = effectTime;
                                        activeParticles[off + 6] = baseFrame;
                                        activeParticles[off + 7] = age;
                                    }
                                } else {
                                    if (!roundWon) {
                                        missCount++;
                                        playSound(9, 1);
                                    }
                                }

                                lastTapTime = playTime;
                            }
                            break;
                    }
                    resetKeyState();

                }

                if (keyMatches(key, 131076)) {
                    scrollBoostX = 0;
                    scrollDecayX = 0;

                    // The clearing steps above drop any earlier horizontal direction, so only one
                    // of bits 1 and 2 is ever set, and the same holds for bits 4 and 8 below.
                    if ((heldDirections & 1) != 0) {
                        heldDirections &= 0xFE;
                    }

                    if ((heldDirections & 2) != 0) {
                        heldDirections &= 0xFD;
                    }

                    heldDirections |= 1;
                    directionPressTime = playTime;
                    moveCamera(heldDirections);

                } else if (keyMatches(key, 131078)) {
                    scrollBoostX = 0;
                    scrollDecayX = 0;

                    if ((heldDirections & 1) != 0) {
                        heldDirections &= 0xFE;
                    }

                    if ((heldDirections & 2) != 0) {
                        heldDirections &= 0xFD;
                    }

                    heldDirections |= 2;
                    directionPressTime = playTime;
                    moveCamera(heldDirections);
                }

                if (keyMatches(key, 131072)) {
                    scrollBoostY = 0;
                    scrollDecayY = 0;

                    if ((heldDirections & 4) != 0) {
                        heldDirections &= 0xFB;
                    }

                    if ((heldDirections & 8) != 0) {
                        heldDirections &= 0xF7;
                    }

                    heldDirections |= 4;
                    directionPressTime = playTime;
                    moveCamera(heldDirections);

                } else if (keyMatches(key, 131074)) {
                    scrollBoostY = 0;
                    scrollDecayY = 0;

                    if ((heldDirections & 4) != 0) {
                        heldDirections &= 0xFB;
                    }

                    if ((heldDirections & 8) != 0) {
                        heldDirections &= 0xF7;
                    }

                    heldDirections |= 8;
                    directionPressTime = playTime;
                    moveCamera(heldDirections);
                }

                // The direction bits are cleared if the press did not happen on this tick of
                // playTime.
                if (heldDirections > 0 && directionPressTime != playTime) {
                    heldDirections = 0;
                }

                // Use a hint
                if (keyMatches(key, 44)) {
                    useHint();
                }
                break;
            case 3:

                if (keyMatches(key, 262152) && firstQueuedTip() == 0) {
                    setScreen(nextScreen);
                }
                break;
            case 4:

                if (keyMatches(key, 262152)) {
                    resetCamera();
                    resetAll();
                    setScreen(saveData[8]);
                }

                if (keyMatches(key, 43)) {
                    reset();
                    clearActionState();
                    jumpTarget = 12;
                    quitToMenu();
                    return;
                }
                break;
            case 5:

                if (keyMatches(key, 262152)) {
                    reset();
                    clearActionState();
                    setScreen(previousPlayScreen);
                }
                break;
        }

        if (keyMatches(key, 43)) {
            openPauseMenu();
            return;
        }

        if (bannerVisible && keyMatches(key, 262152)) {
            hideBanner();
        }
    }

    private static void handleKeyRelease(int key) {

        switch (currentPlayScreen) {
            case 6:
                break;
            case 0:
            case 1:
            case 10:

                if (keyMatches(key, 131076)) {

                    // The mask 0xFE keeps every bit except bit 1. So this tests whether any other
                    // direction is held, not whether bit 1 itself is set. The same applies to the
                    // three cases below.
                    if ((heldDirections & 0xFE) != 0) {
                        heldDirections &= (0xFE);
                    } else {
                        scrollDecayX = scrollSpeed;
                    }

                }

                if (keyMatches(key, 131078)) {

                    if ((heldDirections & 0xFD) != 0) {
                        heldDirections &= (0xFD);
                    } else {
                        scrollDecayX = scrollSpeed;
                    }

                }

                if (keyMatches(key, 131072)) {

                    if ((heldDirections & 0xFB) != 0) {
                        heldDirections &= (0xFB);
                    } else {
                        scrollDecayY = scrollSpeed;
                    }

                }

                if (keyMatches(key, 131074)) {

                    if ((heldDirections & 0xF7) != 0) {
                        heldDirections &= (0xF7);
                    } else {
                        scrollDecayY = scrollSpeed;
                    }

                }
                break;
        }
    }

    private static void layoutMenu(int height, int boxHeight) {
        int maxHeight = 185 - contentTopY() - 23;
        frameBoxWidth = menuBoxWidth;
        // This centres the item on the 176-pixel-wide screen: (176 - width) / 2. Subtraction binds
        // tighter than the shift.
        frameBoxX = 176 - frameBoxWidth >> 1;
        // A height of zero, or a height taller than the space left under the banner, falls back to
        // the full available height.
        frameBoxHeight = boxHeight <= maxHeight && boxHeight != 0 ? boxHeight : maxHeight;
        frameBoxY = contentTopY();

        labelX = frameBoxX;
        labelY = frameBoxY;
        labelAreaWidth = frameBoxWidth;
        labelAreaHeight = frameBoxHeight;
    }

    private static void showBanner(String messageText, String headingText, boolean frameless, int textAlign, int textPadding) {
        bannerText = headingText;
        bannerVisible = true;
        bannerHasTitle = false;
        bannerFrameless = frameless;

        // When the banner text has any width, one line of font 4 is reserved above the body. The
        // body shrinks by that line and moves down by it.
        if (textWidth(3, bannerText) != 0) {
            bannerHasTitle = true;
            labelAreaHeight -= (fontHeight(4));
            labelY += (fontHeight(4));
        }

        setupTextBox(3, messageText, labelX, labelY, labelAreaWidth, labelAreaHeight, textPadding, textPadding, textAlign, true);

        setCommandMask(-1, true);
    }

    private static void showDialog(String messageText, String headingText) {
        labelAreaWidth = menuBoxWidth;
        labelX = 176 - labelAreaWidth >> 1;
        labelY = contentTopY();
        labelAreaHeight = 185 - contentTopY() - 23;
        bannerText = headingText;
        bannerVisible = true;
        bannerHasTitle = false;
        bannerFrameless = false;

        if (textWidth(3, bannerText) != 0) {
            labelAreaHeight -= (fontHeight(4));
            bannerHasTitle = true;
            labelY += (fontHeight(4));

            // The dialog grows to fit a banner wider than its set width and is then centred again.
            if (textWidth(4, bannerText) > labelAreaWidth) {
                labelAreaWidth = textWidth(4, bannerText);
                labelX = 176 - labelAreaWidth >> 1;
            }
        }

        setupTextBox(3, messageText, labelX, labelY, labelAreaWidth, labelAreaHeight, 0, 0, 8, true);

        int frameHeight;
        // The height laid out by setupTextBox is read back from panelHeight to size the frame.
        labelAreaHeight = frameHeight = panelHeight;
        if (textWidth(3, bannerText) != 0) {
            frameHeight += fontHeight(4);
        }
        frameBoxY = contentTopY();
        frameBoxWidth = labelAreaWidth;
        frameBoxX = labelX;
        frameBoxHeight = frameHeight;

        setCommandMask(-1, true);
    }

    private static void hideBanner() {
        bannerVisible = false;
        bannerHasTitle = false;
        bannerGlowShown = false;
        bannerFrameless = false;
        setCommandMask(0, true);
        resetKeyState();
    }

    private static void drawMenuFrame() {
        drawTile(32, frameBoxX + (frameBoxWidth >> 1), frameBoxY, Graphics.BOTTOM | Graphics.HCENTER, 0);
        drawTile(33, frameBoxX, frameBoxY, Graphics.BOTTOM | Graphics.RIGHT, 0);
        drawTile(33, frameBoxX + frameBoxWidth, frameBoxY, Graphics.BOTTOM | Graphics.LEFT, 4);
        drawTile(30, frameBoxX, frameBoxY + frameBoxHeight, Graphics.TOP | Graphics.RIGHT, 0);
        drawTile(30, frameBoxX + frameBoxWidth, frameBoxY + frameBoxHeight, Graphics.TOP | Graphics.LEFT, 4);

        setClip(0, frameBoxY, 176, frameBoxHeight);
        // The side edges are tiled in 11-pixel steps inside a clip, so the last tile is cut at the
        // frame height.
        for (int i = 0; i < frameBoxHeight; i += 11) {
            drawTile(34, frameBoxX, frameBoxY + i, Graphics.TOP | Graphics.RIGHT, 0);
            drawTile(34, frameBoxX + frameBoxWidth, frameBoxY + i, Graphics.TOP | Graphics.LEFT, 4);
        }

        setClip(frameBoxX, frameBoxY + frameBoxHeight, frameBoxWidth, 15);
        for (int i = 0; i < frameBoxWidth; i += 11) {
            drawTile(29, frameBoxX + i, frameBoxY + frameBoxHeight, Graphics.TOP | Graphics.LEFT, 0);
        }

        // The top caps leave a 58-pixel gap in the middle for tile 32. A frame narrower than 58
        // gives a negative left width, and that loop does not run.
        int leftCap = frameBoxWidth - 58 >> 1;
        setClip(frameBoxX, frameBoxY - 22, leftCap, 22);
        for (int j = 0; j < leftCap; j += 11) {
            drawTile(31, frameBoxX + j, frameBoxY, Graphics.BOTTOM | Graphics.LEFT, 0);
        }

        int rightCap = frameBoxWidth >> 1;
        int right = frameBoxX + frameBoxWidth;
        setClip(frameBoxX + rightCap + 29, frameBoxY - 22, rightCap, 22);
        for (int j = 0; j < rightCap; j += 11) {
            drawTile(31, right - j, frameBoxY, Graphics.BOTTOM | Graphics.RIGHT, 0);
        }

        setClip(frameBoxX, frameBoxY, frameBoxWidth, frameBoxHeight);

        for (int tileX = 0; tileX < frameBoxWidth; tileX += 46) {
            for (int tileY = 0; tileY < frameBoxHeight; tileY += 46) {
                drawTile(35, frameBoxX + tileX, frameBoxY + tileY, Graphics.TOP | Graphics.LEFT, 0);
            }
        }

        setClip(0, 0, 176, 208);
    }

    private static void drawMessage() {
        if (!bannerFrameless) {
            drawMenuFrame();

            if (bannerHasTitle) {
                int centerX = labelX + (labelAreaWidth >> 1);
                drawText(4, bannerText, centerX + offsetX, labelY - fontHeight(4) - (fontHeight(3) >> 2), Graphics.TOP | Graphics.HCENTER);

            }

            if (bannerGlowShown) {
                int quarter = fontHeight(3) >> 2;
                final int glowColor = 3615298;
                final int glowSize = 36;
                int inset = quarter >= 6 ? 6 : 0;
                drawFrame(labelX + (fontHeight(3) >> 3) + offsetX, labelY + (fontHeight(3) >> 2) - inset, labelAreaWidth - (fontHeight(3) >> 2), labelAreaHeight - (fontHeight(3) >> 1) + (inset << 1), glowSize, glowColor);
            }
        }

        drawLayout(textBoxFont, anchorX, anchorY, textScrollPos >> 10);
        drawScrollHints(topLine > 0 || textScrollPos > 0, topLine < (scrollLimit - 1));
    }

    private static void drawScreenBackground() {
        final int BACKGROUND_TILESET_W = 133;
        for (int y = 0; y < 208; y += (BACKGROUND_TILESET_W)) {
            int x = 0;

            // Background tiles are 133 pixels square. Every second tile along a row is drawn with
            // transform 4, so neighbours are mirrored. Two columns and two rows cover 176 by 208.
            for (int tile = 0; x < 176; tile++) {
                drawTile(48, x, y, Graphics.TOP | Graphics.LEFT, tile % 2 == 0 ? 0 : 4);
                x += (BACKGROUND_TILESET_W);
            }
        }
    }

    private static void drawLoading() {
        loadingDrawn = false;

        if (!assetsReady) {

            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 208);

            screenGraphics.setColor(0xF8B43E);
            drawText(0, strings[18], 88, 74, Graphics.TOP | Graphics.HCENTER);

            final int barColor = 0x6A826F;
            final int blockColor = 0x294D00;
            final int blockHighlightColor = 0x8CD318;
            final int w = 88;
            final int barX = 44;
            final int h = 10;
            final int barY = 104;

            screenGraphics.setColor(barColor);
            screenGraphics.fillRect(barX, barY, w, h);

            setClip(barX, barY, w, h);

            screenGraphics.setColor(blockColor);
            // The 22-pixel block sweeps across the 88-pixel bar. loadingBarPos steps by 11 and goes
            // back to 0 after passing 110, so the block enters from the left and leaves on the
            // right.
            screenGraphics.fillRect(barX + loadingBarPos - 22, barY, 22, h);

            screenGraphics.setColor(blockHighlightColor);
            screenGraphics.fillRect(barX + loadingBarPos - 22, barY + 2, 22, 3);

            setClip(0, 0, 176, 208);

            screenGraphics.setColor(0xFFF8B2);
            screenGraphics.drawRect(43, 103, 90, 12);

            screenGraphics.setColor(0);
            screenGraphics.drawRect(44, 104, 88, 10);

            screenGraphics.drawRect(42, 102, 92, 14);

            if ((loadingBarPos += 11) > 110) {
                loadingBarPos = 0;
            }

        } else {
            setCursorFor(0);
            drawScreenBackground();

            menuCameraX = savedCursorX;
            menuCameraY = savedCursorY;
            screenGraphics.setColor(0xF8B43E);
            drawText(3, strings[18], 88, 74, Graphics.TOP | Graphics.HCENTER);

            final int x = 44;
            final int y = 104;
            final int w = 88;
            final int h = 12;

            setClip(x, y, w, h);

            for (int i = 0; i < 15; i++) {
                drawTile(49, x + (i * 6), y, Graphics.TOP | Graphics.LEFT, 0);
            }

            setClip(x, y, w, h);

            for (int i = 0; i < 5; i++) {
                // The stripes wrap every 100 pixels and start 6 pixels left of the bar, so they
                // scroll without a seam under the clip.
                drawTile(50, (loadingBarPos + i * 6) % 100 - 6 + x, y, Graphics.TOP | Graphics.LEFT, 0);
            }

            setClip(0, 0, 176, 208);

            drawTile(51, 44, 104, Graphics.TOP | Graphics.RIGHT, 0);
            drawTile(52, 132, 104, Graphics.TOP | Graphics.LEFT, 0);

            if ((loadingBarPos += 6) > 88) {
                loadingBarPos = 0;
            }
        }
        loadingDrawn = true;
    }

    /**
     * This estimates the length of the vector (x, y) without a square root: about 0.43 times the
     * smaller part plus 0.98 times the larger part, with an extra term when the two are close. For
     * example, distance(3, 4) gives 5. Inputs are shifted left by 16, so values of 32768 or more
     * overflow.
     */
    private static int distance(int x, int y) {
        int scaledX = x << 16;
        int scaledY = y << 16;
        x = scaledX < 0 ? -scaledX : scaledX;
        y = scaledY < 0 ? -scaledY : scaledY;
        x >>= 10;
        y >>= 10;
        int min = x < y ? x : y;
        int max = x < y ? y : x;
        x = min * 441 + max * 1007;
        if (max < min << 4) {
            x -= max * 40;
        }
        return x >> 16;
    }

    private static void awardBadge(int badgeId) {

        if (hasBadge(badgeId)) {
            return;
        }

        // Badge ids are relative to badgeBase, and the 24-bit mask limits them to badgeBase
        // through badgeBase+23. The tip flag is 2048 shifted by the same bit.
        int bitInGroup = badgeId - badgeBase;
        int groupBitMask = 1 << bitInGroup;
        // unlocked bits stored as 24-bit integer
        int unlockedBits = readOptionInt(33); // read current mask
        unlockedBits |= groupBitMask; // set the bit
        unlockedBits &= 0xFFFFFF; // keep 24 bits
        writeOptionInt(33, unlockedBits); // write back
        queueTip(2048 << bitInGroup);
    }

    private static boolean hasBadge(int badgeId) {
        int bitInGroup = badgeId - badgeBase;
        int groupBitMask = 1 << bitInGroup;

        int unlockedBits = readOptionInt(33);

        if ((unlockedBits & groupBitMask) != 0) {
            return true;
        }

        return false;
    }

    /**
     * This returns the first matching row only. The column must be 0 to 3. A result of -1 cannot
     * be told apart from a stored -1.
     */
    private static int lookupScriptEntry(int scriptScene, int sceneLine, int column) {
        int step = 4; // each entry holds 4 values, matched on the first two
        for (int i = 0; i < scriptTable.length; i += step) {
            if (scriptTable[i] == scriptScene && scriptTable[i + 1] == sceneLine) {
                return scriptTable[i + column];
            }
        }
        return -1; // no match
    }


    // A whole number from lo to hi, both included
    private static int randomInt(int lo, int hi) {
        return lo + nextRandom() % (hi - lo + 1);
    }

    // Tip 4 tells that a cleared level opened its free-play location: the location's icon is
    // shown with it.
    private static void drawPopup() {
        drawTile(1101 + saveData[6], 88, 60, Graphics.HCENTER | Graphics.VCENTER, 0);
    }

    // Last layer of every paint: the sprites (on menu pages the carousels: level, stage and
    // location boxes, help and badge pages; renderSprites draws once a paint), and during a
    // round the particles that a find spawns.
    private static void drawOverlay() {
        renderSprites();
        if (gameActive && activeParticles != null) {
            drawEffects();
        }
    }

    // Scrolls the text one frame's step in the direction given (-1 up, 1 down), at the speed of
    // the held up/down keys.
    private static void scrollStep(int direction) {
        addScrollDelta(direction * frameDelta * 48);
    }

    // Continue: the menu camera is kept for the return and set to its start position, as
    // confirmMode does before a stage or a free-play round starts.
    private static void enterGame() {
        savedCursorX = menuCameraX;
        savedCursorY = menuCameraY;
        setCursorFor(0);
    }

    // Back on the main menu after a game was quit: the camera stays where quitToMenu put it,
    // with no pan to the menu's own position.
    private static void restoreSession() {
        cameraMoving = false;
    }

    // The main menu needs nothing beyond its page layout.
    private static void showMainMenu() {
    }

    // The sound was switched on or off: switching it off stops the sound that plays.
    private static void updateSound(int group) {
        if (saveData[0] == 0) {
            stopAllSounds();
        }
    }

    // The title step needs nothing beyond the reset timers of setIntroStep.
    private static void enterStepTwo() {
    }

    // The stage list reads the level list that the menu start loaded, so nothing is loaded here.
    private static void loadStages() {
    }

    // The scene has moved past the camera's limits: the camera is clamped again.
    private static void reclampCamera() {
        updateCamera();
    }
}

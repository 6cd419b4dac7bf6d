import com.nokia.mid.sound.Sound;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] cacheBuffer;
    private static int crc;
    private static int drawOffset;
    private static int drawScrollArrows;
    private static boolean paused;
    private static byte[] chunkIhdr = "IHDR".getBytes();
    private static byte[] chunkPlte = "PLTE".getBytes();
    private static byte[] chunkTrns = "tRNS".getBytes();
    private static byte[] chunkIend = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    private static short[][] palettes;
    private static boolean loaded = false;
    private static byte[] readBuffer = new byte[4096];
    private static byte[] dataBuffer = new byte[273_383];
    private static int bitPosition;
    private static boolean findOptionIndex;
    private static int lineSpacing;
    private static int coinCount;
    private static byte[] scratchBuffer = new byte[273_383];
    private static int frameBase;
    private static Image[] images = new Image[1_302];
    private static int[] frameFlags = new int[1_302];
    private static int getSpriteFrame;
    private static boolean[] frameLoaded;
    private static Sound[] sounds;
    private static int soundIndex;
    private static boolean soundsMuted = false;
    private static Font font = Font.getFont(64, 1, 8);
    private static Font fontMedium = Font.getFont(64, 1, 0);
    private static Font boldFont = Font.getFont(64, 1, 16);
    private static Font font2 = Font.getFont(0, 0, 8);
    private static int cachedFontId = -1;
    private static int lastKey = -1;
    private static Graphics graphics = null;
    private static int cameraX3;
    private static int cameraY3;
    private static int clipWidth2;
    private static int clipHeight2;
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
    private static int[] dirKeys = new int[4];
    private static byte[] saveData;
    private static byte[] getSpriteScreenX;
    private static short[] dataTable;
    private static int[] configValues;
    private static boolean dirtyLayout;
    private static boolean assetsReady;
    private static byte gameState;
    private static boolean dirty;
    private static int fadeAlpha;
    private static DataInputStream dataStream;
    private static String[] strings = new String[265];
    private static int[] keyQueue = new int[20];
    private static boolean[] flags = new boolean[110];
    private static boolean[] flags2 = new boolean[20];
    private static int elapsed = 0;
    private static boolean dirty2;
    private static Graphics backBuffer;
    private static boolean paintRequested = false;
    private static boolean inputLocked;
    private static boolean inMenu;
    private static boolean gameActive;
    private static boolean exitRequested;
    public static boolean hidden;
    private static boolean blinkOn2;
    private static GameMidlet midlet;
    public static Thread thread;
    private static GameScreen instance;
    private static int lastKeyTime;
    private static Object lock = new Object();
    private static boolean isRendering;
    private static boolean hitFlag;
    private static boolean dialogOpen;
    private static boolean dragging;
    private static boolean confirmPending;
    private static boolean menuBuilt;
    private static int columns;
    private static String message;
    private static int[] levelCounts = new int[5];
    private static int[] cursorStack = new int[5];
    private static int[] bonusSlots = new int[9];
    private static int activeBtn;
    private static int currentItem;
    private static int itemCount;
    private static int coins;
    private static int animPhase;
    private static int animTarget;
    private static int jumpTarget;
    private static int combo;
    private static int bonusTimer;
    private static int bestTime;
    private static int hitCount;
    private static boolean hasSelection;
    private static Building[] actors;
    private static int actorCount;
    private static int leftSpace;
    private static int queuedKey;
    private static int pendingCount;
    private static int selectedRow;
    private static boolean actionTaken;
    private static boolean actionPending;
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;
    private static int spriteCount;
    private static Sprite[] sprites;
    private static int[] drawOrder;
    private static boolean animating;
    private static int selectedUnit;
    private static boolean bonusActive;
    private static boolean helpOpen;
    private static boolean followEnabled;
    private static boolean creditsOpen;
    private static boolean hasHover;
    private static boolean busy;
    private static boolean forceSelect;
    private static int cameraX;
    private static int cameraY;
    private static boolean followCamera;
    private static boolean needsClear;
    private static int boxX;
    private static int actionCount;
    private static int boxW;
    private static int fadeLevel;
    private static int fadeTarget;
    private static int clipLeft;
    private static int clipTop;
    private static int clipWidth;
    private static int clipHeight;
    private static boolean tilesDirty;
    private static boolean mapLoaded;
    private static int margin;
    private static int mapHeight;
    private static int mapOriginX;
    private static int mapOriginY;
    private static int playerX;
    private static int holdFrames;
    private static int playerVx;
    private static int playerVy;
    private static int accumulator;
    private static int keyMask;
    private static int playerHealth;
    private static int pendingKey;
    private static String bodyText;
    private static short[] noteTable = new short[1980];
    private static short[] lineBreaks = new short[330];
    private static short[] durationTable = new short[80];
    private static int tempoBpm;
    private static int beatIndex;
    private static int pageCount;
    private static int lineCount;
    private static int pageHeight;
    private static int pan;
    private static int reverb;
    private static int baseWidth;
    private static int columnCount;
    private static int attack;
    private static int decay;
    private static int fontId;
    private static int maxLineWidth;
    private static int pitchBend;
    private static String songTitle;
    private static boolean songLoaded;
    private static int panelX;
    private static int listTopY;
    private static int channelCount;
    private static int channelMask;
    private static int anchorX;
    private static int anchorY;
    private static int contentWidth;
    private static int mode;
    private static int currentPage;
    private static boolean mapLoaded2;
    private static Random random;
    private static boolean heapSorted;
    private static int activeTile;
    private static int itemCount2;
    private static int itemBase;
    private static byte[] compressed;
    private static boolean isOptionsMenu;
    private static int[] itemPos;
    private static int cursorPx;
    private static int cursorPy;
    private static int maxVisible;
    private static String hudText;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int cursorX;
    private static int cursorY;
    private static int hudAlpha;
    private static int blinkTimer;
    private static boolean blinkState;
    private static short[] sineTable;
    private static short[] cosTable;
    private static int bufferIndex;
    private static int bufferSize;
    private static int bufferMark;
    private static int bufferLimit;
    private static boolean bufferFull;
    private static int pathStart;
    private static int pathEnd;
    private static short pathFlags;
    private static boolean hideHud;
    private static boolean gameOver;
    private static int leftBtnX;
    private static int leftBtnY;
    private static int pathDepth;
    private static int pathMaxDepth;
    private static int nodeX;
    private static int nodeY;
    private static int nodeParent;
    private static int nodeCount;
    private static int introStep;
    private static int closedCount;
    private static int heapSize;
    private static int heapCapacity;
    private static int heapRoot;
    private static int dragStartX;
    private static int heapParent;
    private static int dragStartY;
    private static int heapValue;
    private static int dragStep;
    private static boolean heapDirty;
    private static boolean isOverdue;
    private static int backupStage;
    private static int backupSub;
    private static int offsetX;
    private static int actionArg;
    private static int frameTotal;
    private static int gridLimit;
    private static int[] tempValues;
    private static int[] tempIndices;
    private static int colorR;
    private static int colorG;
    private static int colorB;
    private static int[] slotValues;
    private static short[] shortTable;
    private static int entityCount;
    private static int remaining;
    private static int bonusCount;
    private static int direction;
    private static byte cursorCell;
    private static int elapsedMs;
    private static int fontStyle;
    private static int entryBase;
    private static int barValue;
    private static int currentLevel;
    private static boolean inputPressed;
    private static int inputX;
    private static int mode2;
    private static int goldLeft;
    private static int shakeX;
    private static boolean flagRefresh;
    private static boolean firstFrame;
    private static int bonus;
    private static int shakeTimer;
    private static int cooldown2;
    private static short[] auxTable;
    private static int gestureStart;
    private static int gestureEnd;
    private static int animFrame;
    private static boolean inputDown;
    private static int animDelay;
    private static int animLoops;
    private static int animSpeed;
    private static int animPhase2;
    private static int animTarget2;
    private static int animFrom;
    private static int animTo;
    private static int animEase;
    private static int camY;
    private static int soundPan;
    private static int dragX;
    private static int dragY;
    private static int soundGain;
    private static int fxKind;
    private static int fxTime;
    private static int fxAmount;
    private static int fxLayer;
    private static int fxSeed;
    private static int minY2;
    private static int cameraX2;
    private static int cameraY2;
    private static int saveSize;
    private static int heightTiles;
    private static int loadState;
    private static int loadProgress;
    private static int centerX;
    private static int centerY;
    private static int offsetX2;
    private static int offsetY;
    private static int cellWidth;
    private static int cellHeight;
    private static int cooldown;
    private static int dialogLine;
    private static int dialogLength;
    private static int comboPrev;
    private static int comboCount;
    private static int comboTime;
    private static int comboLimit;
    private static boolean comboActive;
    private static boolean blockInput;
    private static boolean edgeTop;
    private static boolean edgeBottom;
    private static boolean collideX;
    private static boolean cancelAct;
    private static boolean altMode;
    private static int cursorSlot;
    private static String bannerText;
    private static int labelX;
    private static int labelY;
    private static int itemY;
    private static int labelWidth;
    private static int glowRadius;
    private static int glowStrength;
    private static int glowTime;
    private static int crackLevel;
    private static int crackSpread;
    private static int cursorFrame;
    private static int nextScreen;
    private static boolean gameOver2;
    private static boolean confirmed;
    private static int idleTime;
    private static int idleLimit;
    private static boolean idleWarned;
    private static int menuBase;

    // CRC-32 over the given bytes, table built on first use
    private static void updateCrc(byte[] data, int length) {

        if (cacheBuffer == null) {
            cacheBuffer = new int[256];
            for (int n = 0; n < 256; n++) {
                int value = n;
                for (int bit = 0; bit < 8; bit++) {
                    if ((value & 1) != 0) {
                        value = 0xedb88320 ^ value >>> 1;
                    } else {
                        value >>>= 1;
                    }
                }
                cacheBuffer[n] = value;
            }
        }
        for (int k = 0; k < length; k++) {
            // The & 0xff keeps the table index in 0..255 even though data[k] is a signed byte.
            crc = cacheBuffer[(crc ^ data[k]) & 0xff] ^ crc >>> 8;
        }
    }

    private static void putInt(int offset, int value) {
        readBuffer[offset] = (byte) (value >> 24);
        readBuffer[offset + 1] = (byte) (value >>> 16);
        readBuffer[offset + 2] = (byte) (value >>> 8);
        readBuffer[offset + 3] = (byte) value;
    }

    private static void writeBytes(byte[] src, int count) {

        for (int i = 0; i < count; i++) {
            dataBuffer[drawOffset++] = src[i];
        }
    }

    private static void writeInt(int value) {
        dataBuffer[drawOffset++] = (byte) (value >> 24);
        dataBuffer[drawOffset++] = (byte) (value >>> 16);
        dataBuffer[drawOffset++] = (byte) (value >>> 8);
        dataBuffer[drawOffset++] = (byte) value;
    }

    /**
     * Writes one PNG chunk: length, type, payload, then CRC over type and payload. The payload is
     * always the first length bytes of readBuffer, so the caller fills readBuffer before calling.
     * length must stay within readBuffer's 4096 bytes.
     */
    private static void writeChunk(byte[] chunkType, int length) {
        // The CRC must restart for every chunk; a leftover value from the previous chunk would
        // corrupt this one.
        crc = -1; // 0xffffffff
        writeInt(length);
        writeBytes(chunkType, 4);
        writeBytes(readBuffer, length);
        updateCrc(chunkType, 4);
        updateCrc(readBuffer, length);
        writeInt(~crc);
    }

    // Builds an uncompressed PNG from the raw pixels at offset into dataBuffer
    private static int encodeFrame(int offset) {

        drawOffset = 0;
        byte[] signature;
        writeBytes(signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        // findOptionIndex is set by copyRowsRotated, so a transposed variant swaps width and
        // height.
        int widthOut = findOptionIndex ? coinCount : lineSpacing;
        int heightOut = findOptionIndex ? lineSpacing : coinCount;
        int colorType = bitPosition;

        putInt(0, widthOut);
        putInt(4, heightOut);
        readBuffer[8] = 8;

        // bitPosition 255 means 4 bytes per pixel (PNG colour type 6, RGBA). Any other value is a
        // palette number (colour type 3, one byte per pixel). paused records this choice, and
        // copyRows and copyRowsRotated read it later.
        if (paused = colorType == 255) {

            readBuffer[9] = 6;
        } else {

            readBuffer[9] = 3;
        }
        readBuffer[10] = 0;
        readBuffer[11] = 0;
        readBuffer[12] = 0;
        writeChunk(chunkIhdr, 13);

        if (colorType != 255) {

            // Palette entries are RGB565. Each channel is widened to 8 bits by repeating its top
            // bits, so 31 becomes (31<<3)+(31>>2) = 255 and 0 stays 0. Entry 0 is never read from
            // the stream and is not filled here.
            for (int p = 1; p < palettes[colorType].length; p++) {
                short entry;
                int red = (entry = palettes[colorType][p]) >> 11 & 0x1f;
                readBuffer[p * 3] = (byte) ((red << 3) + (red >> 2));
                int green = entry >> 5 & 0x3f;
                readBuffer[p * 3 + 1] = (byte) ((green << 2) + (green >> 4));
                int blue = entry & 0x1f;
                readBuffer[p * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
            }
            writeChunk(chunkPlte, palettes[colorType].length * 3 + 3);
            // A one-byte tRNS chunk gives an alpha value to palette index 0 only; every other
            // index stays opaque.
            writeChunk(chunkTrns, 1);
        }
        // This is the position of the pixels relative to frameBase. copyRows and copyRowsRotated
        // use it as both source and destination offset.
        getSpriteFrame = offset - frameBase;
        // zlib header bytes 0x78 0xDA, sent as a separate two-byte IDAT chunk. IDAT chunks are
        // concatenated by decoders, so splitting the stream this way is allowed.
        readBuffer[0] = 120;
        readBuffer[1] = -38;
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

            // Limits the bytes per block so that 5 header bytes plus payload fit in readBuffer.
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
                        int v0 = dataBuffer[offset];
                        offset++;
                        int v1 = dataBuffer[offset];
                        offset++;
                        int v2 = dataBuffer[offset];
                        offset++;
                        int v3 = dataBuffer[offset];
                        offset++;
                        if (v3 < 0) {
                            v3 += 256;
                        }
                        if (v2 < 0) {
                            v2 += 256;
                        }
                        if (v1 < 0) {
                            v1 += 256;
                        }
                        if (v0 < 0) {
                            v0 += 256;
                        }
                        readBuffer[outPos + 5] = (byte) v2;
                        int sumA = sum1 + v2;
                        int sumB = sum2 + sumA;
                        int modA = sumA % 65_521;
                        int modB = sumB % 65_521;
                        outPos++;
                        readBuffer[outPos + 5] = (byte) v1;
                        int sumC = modA + v1;
                        int sumD = modB + sumC;
                        int modC = sumC % 65_521;
                        int modD = sumD % 65_521;
                        outPos++;
                        readBuffer[outPos + 5] = (byte) v0;
                        int sumE = modC + v0;
                        int sumF = modD + sumE;
                        sum1 = sumE % 65_521;
                        sum2 = sumF % 65_521;
                        outPos++;
                        pixel = v3;
                    }

                    byteIndex++;

                    readBuffer[outPos + 5] = (byte) pixel;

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
                    readBuffer[outPos + 5] = (byte) value;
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
                readBuffer[0] = 1;
            } else {
                readBuffer[0] = 0;
            }
            // LEN is little-endian, followed by NLEN, its ones' complement, as stored deflate
            // blocks require.
            readBuffer[1] = (byte) chunkLen;
            readBuffer[2] = (byte) (chunkLen >>> 8);
            readBuffer[3] = (byte) (65_535 - chunkLen);
            readBuffer[4] = (byte) (65_535 - chunkLen >>> 8);
            writeChunk(idatChunk, chunkLen + 5);
        } while (remainingBytes > 0);
        // The Adler-32 value is written big-endian after the last block, then IEND closes the
        // file.
        putInt(0, (sum2 << 16) + sum1);
        writeChunk(idatChunk, 4);
        writeChunk(chunkIend, 0);
        drawScrollArrows = drawOffset;
        return offset;
    }

    private static Image decodeImage(byte[] data, int offset, int length) {
        Image image;
        image = Image.createImage(data, 0, length);
        return image;
    }

    // Copies the saved pixels back mirrored horizontally and/or vertically
    private static void copyRows(boolean reverseX, boolean reverseY) {

        findOptionIndex = false;
        int step = 1;
        int skip = 0;
        int dst = frameBase + getSpriteFrame;
        int src = getSpriteFrame;
        if (reverseX) {
            step = -1;
            dst += paused ? lineSpacing - 1 << 2 : lineSpacing - 1;
            if (!reverseY) {
                skip = lineSpacing << 1;
            }
        }
        if (reverseY) {
            dst += paused ? lineSpacing * (coinCount - 1) << 2 : lineSpacing * (coinCount - 1);
            if (!reverseX) {
                skip = -lineSpacing << 1;
            }
        }
        for (int row = 0; row < coinCount; row++) {
            for (int col = 0; col < lineSpacing; col++) {
                dataBuffer[dst] = scratchBuffer[src];
                if (paused) {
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
            dst += paused ? skip << 2 : skip;
        }
    }

    // Copies the saved pixels back transposed, with optional mirroring
    private static void copyRowsRotated(boolean reverseX, boolean reverseY) {

        findOptionIndex = true;
        int rowStep = coinCount;
        int colStep = -lineSpacing * coinCount + 1;
        int dst = frameBase + getSpriteFrame;
        int src = getSpriteFrame;
        if (reverseX && reverseY) {
            rowStep = -coinCount;
            colStep = coinCount * lineSpacing - 1;
            dst += paused ? lineSpacing * coinCount - 1 << 2 : lineSpacing * coinCount - 1;
        } else if (reverseX) {
            colStep = -coinCount * lineSpacing - 1;
            dst += paused ? coinCount - 1 << 2 : coinCount - 1;
        } else if (reverseY) {
            colStep = coinCount * lineSpacing + 1;
            rowStep = -coinCount;
            dst += paused ? coinCount * (lineSpacing - 1) << 2 : coinCount * (lineSpacing - 1);
        }
        for (int row = 0; row < coinCount; row++) {
            for (int col = 0; col < lineSpacing; col++) {
                dataBuffer[dst] = scratchBuffer[src];
                if (paused) {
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
            dst += paused ? colStep << 2 : colStep;
        }
    }

    /**
     * Returns the first frame of a group, or the variant whose transform code equals flag. A code
     * stored at slot i describes image i+1, and 15 marks the last variant, so the scan stops
     * there. If no variant matches, the index of the last variant is returned.
     */
    private static int findFrameIndex(int group, int flag) {
        int index = dataTable[group + 1_106];
        if (flag != 0) {
            int f;
            while ((f = frameFlags[index]) != 15) {
                index++;

                if (f == flag) {
                    return index;
                }
            }
        }
        return index;
    }

    private static int getFrameHeight(int index) {
        int frame = findFrameIndex(index, 0);
        return images[frame].getHeight();
    }

    private static int getFrameWidth(int index) {
        int frame = findFrameIndex(index, 0);
        return images[frame].getWidth();
    }

    /**
     * The palette file is read only once. If reading fails, loaded stays false and the next call
     * tries again. The group is skipped when its first image already exists, and any read error
     * ends loading silently, leaving the remaining images null.
     */
    private static void loadFrameGroup(int group) {
        int first = dataTable[group + 1_091];
        if (!loaded) {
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
                loaded = true;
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

            lineSpacing = dataStream.readUnsignedShort();
            coinCount = dataStream.readUnsignedShort();
            int size;
            byte flagsByte;
            int n;
            bitPosition = dataStream.readUnsignedByte();
            size = ((bitPosition == 255 ? lineSpacing << 2 : lineSpacing) * coinCount);

            int srcStart;
            // The raw pixels go to the end of dataBuffer, so the PNG written from the front reads
            // pixels from the back of the same buffer.
            readFully(srcStart = 273_383 - size - 1, size, dataBuffer);
            findOptionIndex = false;
            int count = size;
            frameBase = srcStart;

            // scratchBuffer keeps an unchanged copy of the pixels. Each variant is rebuilt from
            // this copy, because dataBuffer is overwritten by every encode.
            for (int k = 0; k < count; k++) {

                scratchBuffer[k] = dataBuffer[k + srcStart];
            }

            encodeFrame(srcStart);

            images[index] = decodeImage(dataBuffer, 0, drawScrollArrows);

            // low nibble: number of transformed variants that follow this frame
            if ((n = (flagsByte = dataStream.readByte()) & 0xf) > 0) {
                int[] ops = new int[n];

                for (int j = 0; j < n; j++) {
                    ops[j] = dataStream.readByte();
                }
                for (int j = 0; j < n; j++) {
                    int op = ops[j];

                    for (int k = 0; k < getSpriteFrame; k++) {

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
                    images[index + 1] = decodeImage(dataBuffer, 0, drawScrollArrows);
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

}

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] cacheBuffer;
    private static int drawOffset;
    private static int slotIndex;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static int lineSpacing;
    private static byte[] resourceData = new byte[273383];
    private static Image[] images = new Image[1302];
    private static Font font2 = Font.getFont(0, 0, 8);
    private static int dragOffsetX;
    private static int dragOffsetY;
    private static int frameDelta;
    private static boolean blinkOn2;
    private static boolean running;
    private static int cameraX;
    private static int cameraY;
    private static int averageDelta;
    private static byte[] saveData;
    private static short[] dataTable;
    private static byte gameState;
    private static boolean buttonActive;
    private static int score;
    private static boolean[] keyStates = new boolean[20];
    private static int bestTime = 0;
    private static boolean hitFlag = false;
    private static boolean menuFlag;
    private static boolean inMenu;
    private static boolean gameActive;
    private static boolean soundOn;
    private static int hitCount;
    private static boolean dragging;
    private static int[] levelCounts = new int[5];
    private static int[] levelArgs = new int[5];
    private static int activeBtn;
    private static int coins;
    private static int actorCount;
    private static int leftSpace;
    private static int topSpace;
    private static int rightSpace;
    private static int bottomSpace;
    private static int marginX;
    private static int marginY;
    private static boolean hasSelection;
    private static int layerCount;
    private static int layerIndex;
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;
    private static int spriteCount;
    private static Sprite[] sprites;
    private static int[] drawOrder;
    private static int panelX;
    private static int listTopY;
    private static int channelCount;
    private static int channelMask;
    private static boolean mapLoaded2;
    private static int activeTile;
    private static int itemCount2;
    private static int itemBase;
    private static byte[] compressed;
    private static int[] itemPos;
    private static int cursorX;
    private static int cursorY;
    private static int blinkTimer;
    private static boolean blinkState;
    private static short[] sineTable;
    private static short[] cosTable;
    private static int bonusTimer;
    private static boolean hideHud;
    private static boolean gameOver;
    private static int leftButtonX;
    private static int leftButtonY;
    private static int rightButtonX;
    private static int rightButtonY;
    private static int leftArrowX;
    private static int leftArrowY;
    private static int rightArrowX;
    private static int rightArrowY;
    private static int dragStartX;
    private static int heapParent;
    private static int dragStartY;
    private static int heapValue;
    private static int dragStep;
    private static boolean heapSorted;
    private static int offsetX;
    private static int actionArg;
    private static int frameTotal;
    private static int gridLimit;
    private static int[] effects;
    private static int[] colorTable;
    private static short[] colorIndex;
    private static int entityCount;
    private static int remaining;
    private static int bonusCount;
    private static int direction;
    private static int elapsedMs;
    private static int fontStyle;
    private static int barValue;
    private static int currentLevel;
    private static boolean isOverdue;
    private static int inputX;
    private static int inputDown;
    private static boolean flagRefresh;
    private static int bonus;
    private static int shakeX;
    private static int shakeTimer;
    private static int cooldown2;
    private static int gestureStart;
    private static int gestureEnd;
    private static boolean firstFrame;
    private static int dragDuration;
    private static int saveSize;
    private static int heightTiles;
    private static int loadState;
    private static int loadProgress;
    private static int cellWidth;
    private static int cellHeight;
    private static int labelWidth;
    private static int glowStrength;
    private static int menuPage;

    private static void drawPanel(int i, int i2, int i6, boolean z) {
        // Stride of three ints per item in itemPos, matching the x/y layout used below.
        int i3 = i6 * 3;
        int i4 = i6 + 1101;
        int i5 = i2 + (156 - cursorY);
        int i7 = 575 + (88 - cursorX);
        // The four passes tile the 133-pixel background to the left, right, above and below the
        // central panel until the 176x208 screen is covered. Alternate columns or rows use a
        // different transform flag so neighbouring tiles mirror each other.
        if (i7 + 133 > 0) {
            for (int startDragOffsetX = i5; startDragOffsetX < 208; startDragOffsetX += 133) {
                int i8 = i7 + 133;
                int i9 = 0;
                while (i8 > 0) {
                    drawTile(48, i8, startDragOffsetX, 8 | 16, i9 % 2 == 0 ? 4 : 0);
                    i8 -= 133;
                    i9++;
                }
            }
        }
        if (i7 + 399 < 176) {
            for (int startDragOffsetX2 = i5; startDragOffsetX2 < 208; startDragOffsetX2 += 133) {
                int i10 = i7 + 399;
                int i11 = 0;
                while (i10 < 176) {
                    drawTile(48, i10, startDragOffsetX2, 4 | 16, i11 % 2 == 0 ? 4 : 0);
                    i10 += 133;
                    i11++;
                }
            }
        }
        if (i5 + 133 > 0) {
            int i12 = i7 - 399;
            int i13 = 0;
            while (i12 < 176) {
                for (int startDragOffsetX3 = i5 + 133; startDragOffsetX3 > 0; startDragOffsetX3 -= 133) {
                    drawTile(48, i12, startDragOffsetX3, 4 | 32, i13 % 2 == 0 ? 4 : 0);
                }
                i12 += 133;
                i13++;
            }
        }
        if (i5 + 266 < 208) {
            int i14 = i7 - 399;
            int i15 = 0;
            while (i14 < 176) {
                for (int startDragOffsetX4 = i5 + 266; startDragOffsetX4 < 208; startDragOffsetX4 += 133) {
                    drawTile(48, i14, startDragOffsetX4, 4 | 16, i15 % 2 == 0 ? 4 : 0);
                }
                i14 += 133;
                i15++;
            }
        }
        drawTile(1100, i7, i5, 4 | 16, 0);
        // Mode 10 first draws the selected item alone, and the loop further down then draws every
        // item over it.
        if (levelCounts[activeBtn] == 10) {
            drawTile(i4, i7 + itemPos[i3 + 1], i5 + itemPos[i3 + 2], 4 | 16, 0);
        }
        // Mode 12 draws only the items listed in compressed and returns before the mode 10 loop.
        if (levelCounts[activeBtn] == 12) {
            for (int i16 = 0; i16 < itemCount2; i16++) {
                drawTile(1101 + compressed[itemBase + i16], i7 + itemPos[(compressed[itemBase + i16] * 3) + 1], i5 + itemPos[(compressed[itemBase + i16] * 3) + 2], 4 | 16, 0);
            }
            return;
        }
        if (levelCounts[activeBtn] == 10) {
            for (int i17 = 0; i17 < itemCount2; i17++) {
                drawTile(i17 + 1101, i7 + itemPos[(i17 * 3) + 1], i5 + itemPos[(i17 * 3) + 2], 4 | 16, 0);
            }
        }
    }

    private static void setCursorFor(int i) {
        if (i == 13) {
            cursorX = 355;
            cursorY = 104;
        } else if (i == 6) {
            cursorX = 199;
            cursorY = 104;
        } else if (i == 12) {
            // For mode 12 the tile is looked up through the compressed indirection list, and the
            // cursor is centred on that item's frame. itemPos uses three ints per item, with x at
            // +1 and y at +2.
            cursorX = itemPos[(compressed[itemBase + activeTile] * 3) + 1] + (getFrameWidth(1101 + compressed[itemBase + activeTile]) >> 1);
            cursorY = itemPos[(compressed[itemBase + activeTile] * 3) + 2] + (getFrameHeight(1101 + compressed[itemBase + activeTile]) >> 1);
        } else if (i == 10) {
            cursorX = itemPos[(activeTile * 3) + 1] + (getFrameWidth(1101 + activeTile) >> 1);
            cursorY = itemPos[(activeTile * 3) + 2] + (getFrameHeight(1101 + activeTile) >> 1);
        } else {
            cursorX = 199;
            cursorY = 133;
        }
        // Changing the cursor directly cancels any drag animation in progress.
        heapSorted = false;
    }

    private static void drawButtons(boolean z, boolean z2) {
        int i = 53;
        int i2 = 53;
        int i3 = 54;
        int i4 = 54;
        boolean z3 = false;
        if (isFlagSet(65536 << 1)) {
            i = 55;
        }
        if (isFlagSet((65536 << 1) | 2)) {
            i2 = 55;
        }
        if (isFlagSet((65536 << 1) | 4)) {
            i3 = 56;
        }
        if (isFlagSet((65536 << 1) | 4 | 2)) {
            i4 = 56;
        }
        if (z) {
            leftButtonX = 75;
            leftButtonY = 199;
            drawTile(i, leftButtonX, leftButtonY, 1 | 2, 0);
        }
        if (z2) {
            rightButtonX = 101;
            rightButtonY = 199;
            drawTile(i2, rightButtonX, rightButtonY, 1 | 2, 5);
        }
        if (dragging) {
            return;
        }
        int i5 = panelX + channelCount;
        if (levelCounts[activeBtn] == 7 || levelCounts[activeBtn] == 9) {
            leftArrowX = (panelX - 16) - 10;
            if (leftArrowX < 5) {
                leftArrowX = 5;
            }
            leftArrowY = (listTopY - 21) + (channelMask >> 1);
            rightArrowX = i5 + 16 + 10;
            if (rightArrowX > 171) {
                rightArrowX = 171;
            }
            rightArrowY = leftArrowY;
            z3 = true;
        } else if (!inMenu && !gameOver && (levelCounts[activeBtn] == 11 || levelCounts[activeBtn] == 12 || levelCounts[activeBtn] == 10)) {
            leftArrowX = (panelX - 16) - 10;
            if (leftArrowX < 5) {
                leftArrowX = 5;
            }
            leftArrowY = labelWidth + (glowStrength >> 1);
            rightArrowX = i5 + 16 + 10;
            if (rightArrowX > 171) {
                rightArrowX = 171;
            }
            rightArrowY = leftArrowY;
            z3 = true;
        } else if (inMenu && ((gameActive || !inMenu) && menuPage == 5)) {
            leftArrowX = panelX - 5;
            leftArrowY = listTopY + (channelMask >> 1);
            rightArrowX = i5 + 5;
            rightArrowY = leftArrowY;
            z3 = true;
        }
        // While an action offset is pending the arrows are hidden, whichever branch above enabled
        // them.
        if (offsetX != 0) {
            z3 = false;
        }
        if (z3) {
            // frameDelta is scaled by 45/32 so the arrow bob advances with elapsed time rather
            // than frame count; for example a 32 ms frame adds 45 to the phase.
            bonusTimer += (frameDelta * 45) >> 5;
            // The phase index is masked to 0..511, so sineTable must hold at least 512 entries.
            // Shifting the value right by 13 gives the small back-and-forth bob applied to both
            // arrows in opposite directions.
            int i6 = sineTable[bonusTimer & 511] >> 13;
            drawTile(i3, leftArrowX + i6, leftArrowY, 1 | 2, 0);
            drawTile(i4, rightArrowX - i6, rightArrowY, 1 | 2, 4);
        }
    }

    private static void setDragTarget(int i, int i2, int i3) {
        // Small moves under 4 units, and a repeat of the current target, are ignored so an ongoing
        // drag animation is not restarted.
        if (approxDistance(i - cursorX, i2 - cursorY) < 4 || (heapParent == i && heapValue == i2)) {
            return;
        }
        // Starting a drag restarts the 30-step animation from the current cursor position toward
        // the new target.
        dragDuration = 30;
        dragStartX = cursorX;
        dragStartY = cursorY;
        heapParent = i;
        heapValue = i2;
        dragStep = 0;
        heapSorted = true;
    }

    private static int blend(int i, int i2, int i3) {
        // Linear interpolation in 8.8 fixed point, where i3 is the weight of i2 on a 0..256 scale.
        // Each product is shifted separately, so the result can fall one short; for example
        // blend(100, 200, 128) gives 50 + 100 = 150.
        return (((256 - i3) * i) >> 8) + ((i3 * i2) >> 8);
    }

    private static void drawMeter(int i, int i2, int i3, int i4) {
        // Centres the 15-pixel-high segment vertically inside the given height.
        int i5 = i2 + ((i3 - 15) >> 1);
        for (int i6 = 0; i6 < 8; i6++) {
            // Each of the 8 segments stands for 8 units, so a value of 20 lights segments 0, 1 and
            // 2 (thresholds 0, 8 and 16).
            if (i4 > (i6 << 3)) {
                drawTile(15, i, i5, 4 | 16, 0);
            } else {
                drawTile(16, i, i5, 4 | 16, 0);
            }
            i += 5;
        }
    }

    private static int computePanelHeight() {
        if (dragging) {
            return 31;
        }
        if (!mapLoaded2) {
            return 52;
        }
        if (levelCounts[activeBtn] != 0 && coins != 2 && (!inMenu || (!gameActive && inMenu))) {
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

    private static void updateSaveFlag() {
        // The 16-bit mask is stored little-endian in bytes 173 and 174, and any set bit switches
        // the table entry to 0.
        if ((saveData[173] | (saveData[174] << 8)) != 0) {
            dataTable[2499] = 0;
        } else {
            dataTable[2499] = 2;
        }
    }

    private static void handleBack(int i) {
        // Only a zero argument acts, and only once the save is initialised and no menu is open.
        if (i != 0 || saveData[0] == 0 || inMenu) {
            return;
        }
        // hideHud is cleared first so that hideHudOnce is forced to run and stop the sounds again.
        hideHud = false;
        hideHudOnce();
    }

    private static void hideHudOnce() {
        // Guard so that sounds are stopped only once until hideHud is cleared.
        if (hideHud) {
            return;
        }
        stopAllSounds();
        hideHud = true;
    }

    private static void startSequence(int i) {
        clearActionState();
        gridLimit = 0;
        // The panel height is the glow height plus a fixed 66 pixels of chrome.
        int i2 = (glowStrength + 43) + 23;
        frameTotal = itemCount2;
        if (i == 7) {
            gridLimit = 0;
        } else if (i == 9) {
            gridLimit = 1;
        }
        // This chain is separate from the 7/9 chain above, and each mode gets its own grid id.
        // Mode 32 counts only active slots instead of using itemCount2.
        if (i == 11) {
            gridLimit = 2;
        } else if (i == 12) {
            gridLimit = 3;
        } else if (i == 10) {
            gridLimit = 4;
        } else if (i == 32) {
            gridLimit = 5;
            frameTotal = countActiveSlots();
        }
        reset();
        hasSelection = true;
        Sprite sprite = new Sprite();
        sprite.type = 1;
        sprite.id = gridLimit;
        sprite.x = 0;
        sprite.y = 0;
        sprite.width = 352;
        sprite.height = i2;
        sprite.text = "";
        sprite.layer = 1;
        sprite.speed = 5;
        sprite.visible = true;
        sprite.locked = false;
        sprite.values = new int[14];
        sprite.values[0] = frameTotal;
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
        int i32 = sprite.pivot;
        int i33 = sprite.speed;
        int i6 = 0;
        int i8 = 0;
        // horizontal alignment offset in half widths
        if ((i33 & 16) == 0) {
            if ((i32 & 8) != 0) {
                i6 = 2;
            }
            if ((i32 & 1) != 0) {
                i6 = 1;
            }
            if ((i33 & 8) != 0) {
                i6 = -i6;
            }
        } else {
            if ((i32 & 4) != 0) {
                i6 = 1;
            }
            if ((i32 & 8) != 0) {
                i6 = -1;
            }
        }
        // vertical alignment offset in half heights
        if ((i33 & 32) == 0) {
            if ((i32 & 32) != 0) {
                i8 = 2;
            }
            if ((i32 & 2) != 0) {
                i8 = 1;
            }
            if ((i33 & 2) != 0) {
                i8 = -i8;
            }
        } else {
            if ((i32 & 16) != 0) {
                i8 = 1;
            }
            if ((i32 & 32) != 0) {
                i8 = -1;
            }
        }
        // Turns the anchor into a top-left position. With pivot 20 and speed 5, neither offset bit
        // is set, so x and y stay at 0.
        sprite.x = sprite.baseX - ((i6 * sprite.width) >> 1);
        sprite.y = sprite.baseY - ((i8 * sprite.height) >> 1);
        sprites[spriteCount] = new Sprite();
        sprites[spriteCount].history = new int[12];
        for (int i34 = 0; i34 < 12; i34++) {
            sprites[spriteCount].history[i34] = Integer.MIN_VALUE;
        }
        Sprite sprite8 = sprites[spriteCount];
        sprite8.type = sprite.type;
        sprite8.id = sprite.id;
        sprite8.index = sprite.index;
        sprite8.speed = sprite.speed;
        sprite8.pivot = sprite.pivot;
        sprite8.x = sprite.x;
        sprite8.y = sprite.y;
        sprite8.width = sprite.width;
        sprite8.height = sprite.height;
        sprite8.text = sprite.text;
        sprite8.layer = sprite.layer;
        sprite8.visible = sprite.visible;
        sprite8.locked = sprite.locked;
        if (sprite.values == null) {
            sprite8.values = null;
        } else {
            sprite8.values = new int[sprite.values.length];
            for (int i49 = 0; i49 < sprite.values.length; i49++) {
                sprite8.values[i49] = sprite.values[i49];
            }
        }
        sprites[spriteCount].index = spriteCount;
        sprites[spriteCount].lastIndex = -1;
        sprites[spriteCount].active = true;
        sprites[spriteCount].enabled = true;
        sprites[spriteCount].ready = true;
        sprites[spriteCount].phase = 0;
        sprites[spriteCount].flipped = false;
        // Shifting every entry down one place puts the new sprite first in the draw order;
        // drawOrder needs room for spriteCount + 1 entries.
        for (int i50 = spriteCount - 1; i50 >= 0; i50--) {
            drawOrder[i50 + 1] = drawOrder[i50];
        }
        drawOrder[0] = spriteCount;
        sprites[spriteCount].detached = detached;
        if (!detached) {
            int spriteX = spriteX(spriteCount);
            int spriteY = spriteY(spriteCount);
            int i51 = spriteX + sprite.width;
            int i52 = spriteY + sprite.height;
            // The overall bounds grow to include each attached sprite.
            if (spriteX < minX) {
                minX = spriteX;
            }
            if (spriteY < minY) {
                minY = spriteY;
            }
            if (i51 > maxX) {
                maxX = i51;
            }
            if (i52 > maxY) {
                maxY = i52;
            }
        }
        int i53 = spriteCount + 1;
        spriteCount = i53;
        dispatchAction(i53 - 1, 6, false);
        moveToTop(0);
        sprite.values = null;
        selectById(gridLimit);
        int i54 = gridLimit;
        sprites[indexOfSprite(i54)].values[3] = 800;
        int i55 = gridLimit;
        int i56 = activeTile;
        int indexOfSprite = indexOfSprite(i55);
        selectItem(indexOfSprite, i56);
        // values[4] is lowered by the 800 written into values[3] just above, after selectItem has
        // run.
        sprites[indexOfSprite].values[4] = sprites[indexOfSprite].values[4] - sprites[indexOfSprite].values[3];
        dispatchAction(indexOfSprite, 11, false);
        int i58 = gridLimit;
        int indexOfSprite2 = indexOfSprite(i58);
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
        actionArg = 0;
        frameTotal = 0;
    }

    private static void drawEffects() {
        int i = -1;
        // Each effect takes 8 ints: x and y in 22.10 fixed point at 0 and 1, kind at 4, remaining
        // time at 5 and base frame at 6. A zero or negative time means the slot is free.
        for (int i2 = 0; i2 < effects.length; i2 += 8) {
            int i3 = effects[i2 + 5];
            if (i3 > 0) {
                int i4 = effects[i2] >> 10;
                int i5 = effects[i2 + 1] >> 10;
                switch (effects[i2 + 4]) {
                    case 0:
                        // The frame counts down over 600 time units, so it reaches base - 9 as the
                        // time runs out.
                        i = effects[i2 + 6] - (((600 - i3) * 9) / 600);
                        break;
                    case 1:
                        // Kind 1 stays hidden until 1000 or fewer time units remain, then its
                        // frame counts up from the base. Until then, i can still hold the frame
                        // left by an earlier effect, so a stale frame may be drawn.
                        if (effects[i2 + 5] <= 1000) {
                            i = effects[i2 + 6] + (((1000 - i3) * 9) / 1000);
                            break;
                        }
                        continue;
                    default:
                        break;
                }
                if (i != -1) {
                    drawTile(i, i4, i5, 1 | 2, 0);
                }
            }
        }
    }

    private static void setupLayout() {
        cellWidth = colorIndex[7];
        cellHeight = colorIndex[8] - 5;
        loadState = 0;
        loadProgress = 12 + 6;
        saveSize = 176;
        heightTiles = 192 - loadProgress;
        // If the content is smaller than the 174-pixel area it is centred vertically, and narrower
        // content is centred horizontally within 176 pixels.
        if (174 > colorIndex[8]) {
            loadProgress = 12 + 6 + ((174 - colorIndex[8]) >> 1);
            heightTiles = colorIndex[8];
            cellHeight = colorIndex[8];
        }
        if (176 > colorIndex[7]) {
            loadState = (176 - colorIndex[7]) >> 1;
            saveSize = colorIndex[7];
            cellWidth = colorIndex[7];
        }
        resetRound();
    }

    private static void resetRound() {
        cooldown2 = 0;
        gestureStart = -1;
        gestureEnd = 0;
        firstFrame = true;
        remaining = 0;
        bonusCount = 0;
        isOverdue = false;
        barValue = 22 << 1;
        direction = -1;
        inputX = 0;
        blinkTimer = 0;
        bonus = 0;
        shakeX = 0;
        shakeTimer = 0;
        // Each level has a 16-bit unlock mask stored little-endian at bytes 41 + 2*level and 42 +
        // 2*level. The high byte is sign-extended when read, but this does not matter as long as
        // the low byte is not negative.
        inputDown = saveData[(currentLevel << 1) + 41];
        inputDown = inputDown | (saveData[(currentLevel << 1) + 42] << 8);
        if (saveData[8] == 1) {
            elapsedMs = 0;
            fontStyle = 1;
        } else {
            // If the save flag is not 1, the timer counts down from just under 300000 ms instead
            // of up from 0.
            elapsedMs = 299999;
            fontStyle = -1;
        }
        for (int i = 0; i < colorTable.length; i++) {
            colorTable[i] = -1;
        }
        int i2 = 0;
        int i3 = 0;
        // colorIndex holds records of 9 shorts, so its length must be a multiple of 9. The slot
        // kind is at +4, the flags at +6 and the order index at +3.
        while (i3 < colorIndex.length) {
            colorIndex[i3 + 6] = 0;
            if (colorIndex[i3 + 4] != 1 && colorIndex[i3 + 4] != 2 && colorIndex[i3 + 4] != 8) {
                short[] sArr = colorIndex;
                int i4 = i3 + 6;
                sArr[i4] = (short) (sArr[i4] | 4);
                if (colorIndex[i3 + 4] == 5) {
                    // Collectible kinds are numbered in scan order, and that number is their bit
                    // in the unlock mask, so at most 16 fit in the stored mask.
                    colorIndex[i3 + 3] = (short) i2;
                    if (!isBitSet(i2)) {
                        markTargetable(i3);
                    } else {
                        markSlotDone(i3);
                    }
                    i2++;
                } else if (colorIndex[i3 + 4] == 3) {
                    colorIndex[i3 + 3] = (short) i2;
                    if (!isBitSet(i2)) {
                        markTargetable(i3);
                    } else {
                        markSlotDone(i3);
                    }
                    i2++;
                } else if (colorIndex[i3 + 4] == 12) {
                    colorIndex[i3 + 3] = (short) i2;
                    if (!isBitSet(i2)) {
                        markTargetable(i3);
                    } else {
                        markSlotDone(i3);
                    }
                    i2++;
                } else if (colorIndex[i3 + 4] == 13 && cooldown2 == 0) {
                    if (saveData[175] < saveData[6] + 1) {
                        if (((1 << saveData[7]) & (saveData[173] | (saveData[174] << 8))) == 0) {
                            gestureStart = i3;
                            // Sets a random delay of about 75 to 225 seconds before the armed slot
                            // appears.
                            cooldown2 = 74999 + abs(nextRandom() % 150000);
                        } else {
                            markSlotDone(i3);
                        }
                    } else {
                        markSlotDone(i3);
                    }
                } else if (colorIndex[i3 + 4] == 0 || colorIndex[i3 + 4] == 9) {
                    remaining++;
                }
            }
            i3 += 9;
        }
        // Kinds 0 and 9 are counted as the targets that must be cleared this round.
        entityCount = remaining;
        for (int i5 = 0; i5 < 3; i5++) {
            trySpawn();
        }
        layoutSlots();
        setMode(0);
        flagRefresh = true;
    }

    private static boolean isBitSet(int i) {
        return (inputDown & (1 << i)) != 0;
    }

    private static void setUnlockBit(int i) {
        // The new bit is written back to the save bytes at once and the options are saved, so an
        // unlock survives a restart.
        inputDown |= 1 << i;
        saveData[(currentLevel << 1) + 41] = (byte) inputDown;
        saveData[(currentLevel << 1) + 42] = (byte) (inputDown >> 8);
        saveOptions();
    }

    private static void markSlotDone(int i) {
        if (colorIndex[i + 4] == 9) {
            short s = colorIndex[i + 5];
            if (!noneSelectable()) {
                for (int i2 = 0; i2 < colorIndex.length; i2 += 9) {
                    // Clears bit 2 on the other kind-9 slots in the same group that are not
                    // already done, unless none of them is selectable.
                    if (colorIndex[i2 + 4] == 9 && s == colorIndex[i2 + 5] && colorIndex[i2 + 6] != 1) {
                        short[] sArr = colorIndex;
                        int i3 = i2 + 6;
                        sArr[i3] = (short) (sArr[i3] & (-3));
                    }
                }
            }
        }
        // Setting the flags to exactly 1 replaces every earlier flag bit, including the 4 set
        // during the reset scan.
        colorIndex[i + 6] = 1;
    }
}

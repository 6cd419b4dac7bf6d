import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Screen and HUD geometry below assumes a 176x208 display; header and footer tiles are laid out in
 * 46 px steps.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] cacheBuffer;
    private static int drawOffset;
    private static int tileCount;
    private static int lineSpacing;
    private static Font font2 = Font.getFont(0, 0, 8);
    private static int cameraX3;
    private static int frameDelta;
    private static boolean flagged;
    private static byte[] saveData;
    private static boolean dirtyLayout;
    private static boolean assetsReady;
    private static int fadeAlpha;
    private static String[] strings = new String[265];
    private static boolean[] flags2 = new boolean[20];
    private static boolean dragging;
    private static boolean confirmPending;
    private static int columns;
    private static int[] cursorStack = new int[5];
    private static int[] bonusSlots = new int[9];
    private static int activeBtn;
    private static int itemCount;
    private static int coins;
    private static boolean hasSelection;
    private static int leftSpace;
    private static int queuedKey;
    private static int pendingRow;
    private static int selectedRow;
    private static boolean actionTaken;
    private static boolean actionPending;
    private static int minX;
    private static int maxX;
    private static int[] extraTable;
    private static int extraCounter;
    private static byte[] extraBytes;
    private static boolean blinkState;
    // Slot list: records of 7 ints (string index, width << 8, x << 8, type, group, marker, entity index).
    private static int[] colorTable;
    // Entity list: records of 9 shorts (tile, x, y, ?, type, group, state flags, width, height).
    private static short[] colorIndex;
    private static int entityCount;
    private static int remaining;
    private static int bonusCount;
    private static int direction;
    private static byte cursorCell;
    private static int elapsedMs;
    private static int fontStyle;
    private static int entryBase;
    private static int barValue;
    private static boolean isOverdue;
    private static int inputX;
    private static int markerMode;
    private static int goldLeft;
    private static boolean slotsCentered;
    private static boolean flagRefresh;
    private static int bonus;
    private static int cooldown2;
    private static int gestureStart;
    private static int gestureEnd;
    private static boolean firstFrame;
    private static int markerX;
    private static int markerY;
    private static int cameraX2;
    private static int cameraY2;
    private static int offsetX2;
    private static int offsetY;
    private static int cellWidth;
    private static int cellHeight;
    private static boolean edgeTop;
    private static String statusText;
    private static int cursorFrame;
    private static int crackSpread;

    /**
     * Marks an entity at record offset index as targetable (bit 2) and returns true only when that
     * bit was newly set. The entity must not have state exactly 1, must have bit 4 set and bit 2
     * clear, and must be of type 0, 3, 5, 9, 12 or 13.
     */
    private static boolean markTargetable(int index) {
        if (colorIndex[index + 6] != 1 && (colorIndex[index + 6] & 4) != 0 && (colorIndex[index + 6] & 2) == 0 && (colorIndex[index + 4] == 0
                ||
                colorIndex[index + 4] == 9
                ||
                colorIndex[index + 4] == 5
                ||
                colorIndex[index + 4] == 3
                ||
                colorIndex[index + 4] == 12
                ||
                colorIndex[index + 4] == 13)) {
            colorIndex[index + 6] |= 2;
            // Entities of type 9 are marked together with the rest of their group.
            if (colorIndex[index + 4] == 9) {
                short group = colorIndex[index + 5];
                // Group members whose state is exactly 1 stay unmarked. Their other conditions
                // (bit 4, type) are not checked here.
                for (int j = 0; j < colorIndex.length; j += 9) {
                    if (colorIndex[j + 4] == 9 &&
                            group == colorIndex[j + 5] &&
                            colorIndex[j + 6] != 1) {
                        colorIndex[j + 6] |= 2;
                    }
                }
            }
            return true;
        }
        return false;
    }

    private static boolean isTargetable(int index) {
        if ((colorIndex[index + 6] & 2) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isActive(int index) {
        if (colorIndex[index + 6] != 1) {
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
        int n = colorIndex.length / 9;
        for (int k = 0; k < n; k++) {
            if (colorIndex[k * 9 + 4] != 0 && colorIndex[k * 9 + 4] != 9) {
                continue;
            }
            int base = k * 9;
            boolean flag = ((colorIndex[base + 6] & 1) == 0)
                    && ((colorIndex[base + 6] & 4) != 0)
                    && ((colorIndex[base + 6] & 2) == 0)
                    && (colorIndex[base + 4] == 0
                        || colorIndex[base + 4] == 9
                        || colorIndex[base + 4] == 5
                        || colorIndex[base + 4] == 3
                        || colorIndex[base + 4] == 12
                        || colorIndex[base + 4] == 13);
            if (flag) {
                count++;
            }
        }
        if (count == 0) {
            return true;
        }
        return false;
    }

    /**
     * Puts one more entity into a free slot, at most `remaining` times. When nothing of type 0 or
     * 9 is markable, it falls back to an active type 9 entity that no slot references yet.
     */
    private static void trySpawn() {
        if (remaining == 0) {
            return;
        }
        int count = colorIndex.length / 9;
        // The first random pick is drawn before the fallback, so the random sequence advances even
        // when the fallback returns.
        int pick = nextRandom() % count;
        if (noneSelectable()) {
            for (int k = 0; k < count; k++) {
                if (colorIndex[k * 9 + 4] == 9 && isActive(k * 9)) {
                    int taken = 0;
                    // `taken` tells whether any slot's entity index (field 6) already points at k.
                    for (int m = 0; m <= colorTable.length - 7; m += 7) {
                        if (colorTable[m] != -1 && colorTable[m + 6] == k) {
                            taken = 1;
                        }
                    }
                    if (taken == 0) {
                        remaining--;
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
                if (colorIndex[base + 4] != 0) {
                    if (colorIndex[base + 4] != 9) {
                        break candidate;
                    }
                    short group = colorIndex[base + 5];
                    boolean found;
                    // While more than three spawns remain, a type 9 pick whose group already has a
                    // slot is rejected, which keeps one slot per group. In the last three spawns,
                    // duplicates of a group are allowed.
                    if (remaining > 3) {
                        found = false;
                        for (int m = 0; m <= colorTable.length - 7; m += 7) {
                            if (colorTable[m] != -1 && colorTable[m + 3] == 9 &&
                                    colorTable[m + 4] == group) {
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
                    remaining--;
                    addSlot(pick);
                    return;
                }
            }
            pick = nextRandom() % count;
        }
    }

    /**
     * Only runs when flagRefresh is set. The first use only sets flag 64. Later uses need
     * bonusCount <= 15 and a nonzero charge in saveData[40].
     */
    private static void useSkill() {
        if (!flagRefresh) {
            return;
        }
        if (!hasFlag(64)) {
            addFlag(64);
            return;
        }
        if (bonusCount > 15 || saveData[40] == 0) {
            return;
        }
        if (direction == -1) {
            direction = nextSlot(direction);
        }
        showCursorHint();
        // The current cursor frame is kept in crackSpread before it is forced to 5.
        crackSpread = cursorFrame;
        cursorFrame = 5;
        playSound(6, 1);
        queueEvent(32);
        bonus++;
    }

    /**
     * Shows the hint text for the selected slot and stores which third of the play area its entity
     * lies in.
     */
    private static void showCursorHint() {
        if (direction == -1) {
            return;
        }
        setMode(20, 0);
        showMessage(
                replacePlaceholder(
                        strings[180],
                        strings[colorTable[direction]],
                        1),
                "",
                false,
                0,
                0);
        // Slot field 0 holds an absolute string index, so entryBase is subtracted to get back to
        // the entity.
        int entry = findEntryOffset(colorTable[direction] - entryBase);
        if (colorIndex[entry + 4] == 9) {
            entry = findNearestEntry(colorIndex[entry + 5]);
        }
        int cx = colorIndex[entry + 1] + (colorIndex[entry + 7] >> 1);
        int cy = colorIndex[entry + 2] + (colorIndex[entry + 8] >> 1);
        // Cell of a 3x3 grid, numbered 1..9 row by row.
        cursorCell = 1;
        // Worked example with cellWidth 176: cx 100 gives 300/176 = column 1. With cy 150 and
        // cellHeight 208, 450/208 = row 2, so the cell is 1 + 1 + 6 = 8. cx must be below
        // cellWidth, or the cell goes past 9.
        cursorCell += (byte) (cx * 3 / cellWidth);
        cursorCell += (byte) (3 * (cy * 3 / cellHeight));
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
            start = start > colorTable.length - 7 ? 0 : start;
            if (colorTable[start] != -1) {
                return start;
            }
        } while (steps < colorTable.length);
        return -1;
    }

    private static int countActiveSlots() {
        int count = 0;
        for (int k = 0; k <= colorTable.length - 7; k += 7) {
            if (colorTable[k] != -1) {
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
            start = start < 0 ? colorTable.length - 7 : start;
            if (colorTable[start] != -1) {
                return start;
            }
        } while (steps < colorTable.length);
        return -1;
    }

    /**
     * Elapsed time changes by dt * fontStyle, so its sign sets whether the clock counts up or
     * down. Mode 10 in saveData[8] freezes it.
     */
    private static void updateTimers(int dt) {
        if (saveData[8] != 10) {
            elapsedMs += dt * fontStyle;
        }
        // Once the clock reaches zero it is clamped there, and inputX starts accumulating. More
        // than 1000 ms of that ends the round: screen 3 if isOverdue is set, otherwise screen 4.
        if (elapsedMs < 0) {
            elapsedMs = 0;
            inputX += dt;
            if (bonusCount >= 10) {
                isOverdue = true;
            }
        } else if (isOverdue) {
            inputX += dt;
        }
        if (inputX > 1000) {
            if (isOverdue) {
                setScreen(3);
            } else {
                setScreen(4);
            }
        }
        if (gestureStart != -1) {
            if (isEnabled()) {
                cooldown2 -= frameDelta;
            }
            if (isActive(gestureStart) && cooldown2 < 0 && isEnabled()) {
                if (!isTargetable(gestureStart)) {
                    markTargetable(gestureStart);
                }
                gestureEnd += frameDelta;
                // After 15 s of the gesture, sound 11 plays once. At 18 s the timer and the
                // one-shot flag reset, so the sound repeats every 18 s.
                if (gestureEnd > 15000) {
                    if (firstFrame) {
                        playSound(11, 2);
                        firstFrame = false;
                    }
                    if (gestureEnd > 18000) {
                        gestureEnd = 0;
                        firstFrame = true;
                    }
                }
            }
        }
    }

    private static void drawScene() {
        // The first entity record is used as the reference. Once it has moved past the camera
        // limit, the round ends, but this frame still draws.
        if (colorIndex[2] + offsetY > cameraY2 ||
                colorIndex[1] + offsetX2 > cameraX2) {
            endRound();
        }
        for (int idx = 0; idx < colorIndex.length; idx += 9) {
            short kind = colorIndex[idx + 6];
            if (kind == 1) {
                continue;
            }
            short sx = colorIndex[idx + 1];
            int x = sx + offsetX2;
            short sy = colorIndex[idx + 2];
            int y = sy + offsetY;
            short sw = colorIndex[idx + 7];
            int x2 = x + sw;
            short sh = colorIndex[idx + 8];
            int y2 = y + sh;
            int jitterX = 0;
            int jitterY = 0;
            // Only entities that overlap the 176x208 screen are drawn.
            if (x <= 176 && y <= 208 && x2 >= 0 && y2 >= 0) {
                if (gestureStart != -1 && isTargetable(gestureStart) &&
                        colorIndex[idx + 4] == 13) {
                    // Type 13 entities shake by 0..4 px while the gesture timer is past 15 s.
                    if (gestureEnd > 15000) {
                        jitterX = nextRandom() % 5;
                        jitterY = nextRandom() % 5;
                    }
                    drawTile(colorIndex[idx], x + jitterX, y + jitterY, 20, 0);
                    continue;
                }
                drawTile(colorIndex[idx], x, y, 20, 0);
            }
        }
        String label = "";
        for (int idx = 0; idx < 176; idx += 46) {
            drawTile(1112, idx, 0, 20, 0);
        }
        if (edgeTop) {
            for (int idx = 0; idx < 176; idx += 46) {
                drawTile(1113, idx, 208, 36, 0);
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
                            new StringBuffer().append("").append(entityCount)
                                .toString()) << 1;
            }
            int midX = 88;
            int leftX = 88 - (countW >> 1);
            int rightX = 88 + (countW >> 1);
            int pad = 0;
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
                drawTile(1113, bx, 208, 36, 0);
            }
            setClip(0, 0, 176, 208);
            drawTile(1114, leftX, 208, 40, 0);
            drawTile(1115, rightX, 208, 36, 0);
            int rightBtnX = midX + (countW >> 1) + 5;
            int leftBtnX = midX - (countW >> 1) - 5;
            drawTile(1114, rightBtnX, 208, 36, 0);
            drawTile(1115, leftBtnX, 208, 40, 0);
            int rx = rightBtnX + 5;
            int lx = leftBtnX - 5;
            while (rx < 176) {
                drawTile(1113, rx, 208, 36, 0);
                drawTile(1113, lx, 208, 40, 0);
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
                                                            bonusCount)
                                                .toString(),
                                            1),
                                    new StringBuffer()
                                        .append("").append(entityCount)
                                        .toString(),
                                    2);
                    drawText(3, label,
                            midX,
                            textY, 17);
                }
            } else {
                drawTile(barValue, midX - (countW >> 1), 200, 6, 0);
                textY =
                    200 -
                    (fontHeight(3) >>
                        1);
                String txt = new StringBuffer().append("").append(bonusCount).toString();
                int baseY = textY;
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
                        17);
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
                        20);
            drawText(3, label, labelX, textY, 20);
        }
        if (!edgeTop) {
            drawSlots();
        }
    }

    /**
     * Fills the first free slot with the entity at cellIndex. It does nothing when every slot is
     * used.
     */
    private static void addSlot(int cellIndex) {
        for (int j = 0; j <= colorTable.length - 7; j += 7) {
            if (colorTable[j] == -1) {
                // The tail position is computed before field 0 is set, so the new slot is not
                // counted in its own position.
                colorTable[j + 2] = findTailPos();
                colorTable[j] = entryBase + findEntryIndexByType(cellIndex);
                // Width is stored in 24.8 fixed point, like the x position.
                colorTable[j + 1] = textWidth(3, strings[colorTable[j]]) << 8;
                colorTable[j + 3] = colorIndex[cellIndex * 9 + 4];
                colorTable[j + 4] = colorIndex[cellIndex * 9 + 5];
                colorTable[j + 5] = -1;
                colorTable[j + 6] = cellIndex;
                return;
            }
        }
    }

    // Fixed-point (<< 8) position right after the last slot, with a 26 px gap.
    private static int findTailPos() {
        int best = 0;
        for (int j = 0; j <= colorTable.length - 7; j += 7) {
            if (colorTable[j] != -1 &&
                    best < colorTable[j + 2] + (colorTable[j + 1] + 6656)) {
                best = colorTable[j + 2] + (colorTable[j + 1] + 6656);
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
        for (int j = 0; j <= colorTable.length - 7; j += 7) {
            if (colorTable[j] != -1 && colorTable[j + 2] < min) {
                min = colorTable[j + 2];
                result = j;
            }
        }
        return result;
    }

    // Centres the slots on screen when they all fit, keeping their current order.
    private static void layoutSlots() {
        slotsCentered = false;
        int total = 0;
        for (int k = 0; k <= colorTable.length - 7; k += 7) {
            if (colorTable[k] != -1) {
                total += (colorTable[k + 1] >> 8) + 26;
            }
        }
        if (176 > total) {
            // The trailing gap is dropped from the total width, and a second gap is dropped when
            // markers are shown.
            int start = total - (markerMode != 0 ? 52 : 26);
            // pos has three entries, so the slot list is expected to hold at most three records
            // (21 ints).
            int[] pos = new int[3];
            int startX = 176 - start >> 1;
            int first = findFirstSlot();
            pos[first / 7] = startX << 8;
            int x = startX + ((colorTable[first + 1] >> 8) + 26);
            int count = countActiveSlots();
            int cur = first;
            // Walks the slots in x order: each step picks the smallest x greater than the current
            // one. Gaps are kept, so the visual order is unchanged.
            for (int i = 0; i < count - 1; i++) {
                int cur2 = cur;
                int minVal = colorTable[cur2 + 2];
                int next = cur2;
                for (int j = 0; j <= colorTable.length - 7; j += 7) {
                    if (cur2 == j) {
                        continue;
                    }
                    if (colorTable[j] != -1 &&
                            colorTable[j + 2] > colorTable[cur2 + 2]) {
                        if (next == cur2) {
                            minVal = colorTable[j + 2];
                            next = j;
                        } else if (minVal > colorTable[j + 2]) {
                            minVal = colorTable[j + 2];
                            next = j;
                        }
                    }
                }
                cur = next;
                pos[cur / 7] = x << 8;
                x += (colorTable[cur + 1] >> 8) + 26;
            }
            for (int j = 0; j <= colorTable.length - 7; j += 7) {
                if (colorTable[j] != -1) {
                    colorTable[j + 2] = pos[j / 7];
                }
            }
            slotsCentered = true;
        }
    }

    private static void drawSlots() {
        int swapped = 0;
        int firstIdx = findFirstSlot();
        int maxVal = 0;
        int maxIdx = -1;
        for (int j = 0; j <= colorTable.length - 7; j += 7) {
            if (colorTable[j] != -1 && maxVal < colorTable[j + 2]) {
                maxVal = colorTable[j + 2];
                maxIdx = j;
            }
        }
        int activeIdx = maxIdx;
        // Although named headY, this is the x pixel where the wrapped copy of the leftmost slot is
        // drawn.
        int headY = findTailPos() >> 8;
        int crackIdx = -1;
        boolean showMarker = false;
        if (markerMode != 0) {
            // In the last 8000 of 40000, the marker blinks with blinkState. Earlier it stays on.
            if (40000 - goldLeft < 8000) {
                showMarker = blinkState;
            } else {
                showMarker = true;
            }
        }
        for (int k = 0; k <= colorTable.length - 7; k += 7) {
            if (colorTable[k] != -1) {
                int tint = 3;
                if (markerMode == 1 && colorTable[k + 5] != -1) {
                    if (showMarker) {
                        drawTile(colorTable[k + 5],
                                (colorTable[k + 2] >> 8) - 13, 9,
                                3,
                                 0);
                    }
                } else if (markerMode == 2 && swapped == 0 &&
                        colorTable[k + 5] != -1) {
                    tint = 6;
                    if (showMarker) {
                        drawTile(1131,
                                (colorTable[k + 2] >> 8) - 13, 9,
                                3,
                                 0);
                    }
                    int cx = markerX >> 8;
                    int cy = markerY >> 8;
                    drawTile(1132, cx, cy, 3, 0);
                    int angleBase = colorTable[k + 5];
                    int ay = cy;
                    int ax = cx;
                    int c = angleBase;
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
                    drawTile(frame + 1134, ax, ay, 3, shade);
                    drawTile(1133, cx, cy, 3, 0);
                    crackIdx = k;
                    swapped = 1;
                } else if ((!slotsCentered || k != firstIdx) && firstIdx != activeIdx) {
                    drawTile(1116,
                            (colorTable[k + 2] >> 8) - 13, 9,
                            3,
                             0);
                }
                drawText(tint, strings[colorTable[k]], colorTable[k + 2] >> 8,
                        9 -
                        (fontHeight(3) >>
                            1),
                        20);
                // While scrolling, the leftmost slot is drawn again after the last one.
                if (headY - 26 < 176) {
                    if (firstIdx == k && !slotsCentered) {
                        drawText(tint, strings[colorTable[k]], headY,
                                9 -
                                (fontHeight(3) >>
                                    1),
                                20);
                        if (markerMode == 0 || colorTable[k + 5] == -1) {
                            drawTile(1116,
                                    headY -
                                    13, 9,
                                    3,
                                     0);
                        } else if (markerMode == 1) {
                            drawTile(colorTable[k + 5],
                                    headY -
                                    13, 9,
                                    3,
                                    0);
                        } else if (k == crackIdx) {
                            drawTile(1131,
                                    headY -
                                    13, 9,
                                    3,
                                    0);
                        } else {
                            drawTile(1116,
                                    headY -
                                    13, 9,
                                    3,
                                     0);
                        }
                    }
                }
                if (!slotsCentered) {
                    // Scroll speed is 15800/1024 fixed-point units per ms. Worked example: a 16 ms
                    // frame moves 246 units, about 0.96 px.
                    colorTable[k + 2] -= 15800 *
                                frameDelta >>
                                10;
                    // A slot that has fully left the screen, including its gap, is moved behind
                    // the last slot.
                    if (colorTable[k + 2] <
                            -(colorTable[k + 1] +
                                 6656)) {
                        colorTable[k + 2] = findTailPos();
                    }
                }
            }
        }
    }

}

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static int[] cacheBuffer;

    private static int drawOffset;

    private static int drawScrollArrows;

    private static byte[] idatChunk = "IDAT".getBytes();

    private static byte[] scratchBuffer = new byte[273383];

    private static int frameBase;

    private static Image[] images = new Image[1302];

    private static boolean[] frameLoaded;

    private static int soundIndex;

    private static boolean soundsMuted = false;

    private static Font fontMedium = Font.getFont(64, 1, 0);

    private static Font boldFont = Font.getFont(64, 1, 16);

    private static int cachedFontId = -1;

    private static int lastKey = -1;

    private static int cameraX3;

    private static int cameraY3;

    private static int clipWidth2;

    private static int clipHeight2;

    private static int scrollX;

    private static int cameraX4;

    private static int cameraY4;

    private static int frameDelta;

    private static int cameraX5;

    private static int cameraY5;

    private static int averageDelta;

    private static int bannerY;

    private static byte[] saveData;

    private static byte[] spriteBuffer;

    private static short[] dataTable;

    private static int[] configValues;

    private static String[] strings = new String[265];

    private static boolean[] flags = new boolean[110];

    private static boolean dirty2;

    private static boolean mapLoaded = false;

    private static boolean inputLocked;

    private static boolean inMenu;

    private static boolean gameActive;

    private static boolean exitRequested;

    private static boolean dragging;

    private static boolean confirmPending;

    private static int columns;

    private static int[] levelCounts = new int[5];

    private static int activeBtn;

    private static int currentItem;

    private static int itemCount;

    private static int bonusTimer;

    private static boolean hasSelection;

    private static int actorCount;

    private static int rowIndex;

    private static boolean actionTaken;

    private static boolean actionPending;

    private static int minX;

    private static int maxX;

    private static int minY;

    private static int maxY;

    private static int spriteCount;

    private static Sprite[] sprites;

    private static int[] drawOrder;

    private static int selectedUnit;

    private static boolean bonusActive;

    private static boolean followEnabled;

    private static boolean creditsOpen;

    private static boolean hasHover;

    private static boolean busy;

    private static boolean forceSelect;

    private static int cameraX;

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

    private static boolean mapLoadedFlag;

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

    private static int pendingKey;

    private static String bodyText;

    private static short[] lineBreaks = new short[330];

    private static int pageCount;

    private static int listTopY;

    private static int currentPage;

    private static int activeTile;

    private static short[] sineTable;

    private static boolean gameOver;

    private static int offsetX;

    private static int actionArg;

    private static int frameTotal;

    private static int gridLimit;

    private static int direction;

    private static int labelX;

    private static int labelY;

    private static int itemY;

    private static int labelWidth;

    private static int glowRadius;

    private static int glowStrength;

    private static int glowTime;

    private static int crackLevel;

    private static int cursorFrame;

    private static int menuBase;

    // Chooses between the current best sprite and a candidate when moving the focus in a direction
    private static int selectBetterSprite(int bestId, int bestScore, int spanX, int spanY, int limitX, int limitY, int x, int y, int w, int h, int candidate, int current)
    {
        // Bits 24 to 27 of an id carry wrap offsets, so every sprite lookup masks them off with
        // 0xf0ffffff before indexing.
        if ((bestId > 0 && x + w <= spanX + limitX) || (bestId < 0 && x >= spanX) || (bestScore > 0 && y + h <= spanY + limitY) || (bestScore < 0 && y >= spanY) || !sprites[candidate & 0xf0ffffff].focusable)
        {
            return current;
        }

        // With no current choice yet, any qualifying candidate wins without comparison.
        if (current == -1)
        {
            return candidate;
        }

        int slot = selectedUnit;
        int dy = bestScore;
        int dx = bestId;
        int cur = current;
        int cand = candidate;
        int sel = slot;
        int selX = spriteLeft(slot);
        int selY = spriteTop(sel);
        int selW = sprites[sel & 0xf0ffffff].width;
        int selH = sprites[sel & 0xf0ffffff].height;
        int candX = spriteLeft(cand);
        int candY = spriteTop(cand);
        int candW = sprites[cand & 0xf0ffffff].width;
        int candH = sprites[cand & 0xf0ffffff].height;
        int curX = spriteLeft(cur);
        int curY = spriteTop(cur);
        int curW = sprites[cur & 0xf0ffffff].width;
        int curH = sprites[cur & 0xf0ffffff].height;

        // While the credits are open the horizontal extents are flattened to the same value, so
        // only vertical placement decides.
        if (creditsOpen)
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

    private static void handleKeys(int key)
    {
        if (busy)
        {
            return;
        }

        int has;

        // Keys only reach the focused sprite when sprites exist and a selection has been made; the
        // bonus mode bypasses this handling.
        if (!bonusActive && spriteCount > 0)
        {
            if (!hasSelection)
            {
                return;
            }

            if ((has = selectedUnit != -1 ? 1 : 0) != 0)
            {
                if (hasKeyCode(key, 262152))
                {
                    sendSpriteKey(selectedUnit, 0, 1);

                    return;
                }

                // Only type 1 sprites, the scrolling lists, take the extra two key codes.
                if (selectedUnit != -1 && sprites[selectedUnit].type == 1)
                {
                    if (hasKeyCode(key, 131076))
                    {
                        sendSpriteKey(selectedUnit, 1, 1);
                        return;
                    }
                    else if (hasKeyCode(key, 131078))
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

            if ((s = sprites[i]).state != null)
            {
                s.state = null;
            }

            s.content = null;
            s.eventTimes = null;
            sprites[i] = null;
        }

        spriteCount = 0;
        selectedUnit = -1;
        hasHover = false;
        cameraX = 0;
        forceSelect = true;

        // spriteCount is already zero here, so this loop runs no iterations.
        if (bonusActive)
        {
            for (int i = 0; i < spriteCount; i++)
            {
                dispatchAction(i, 6, false);
            }
        }

        bonusActive = false;
        hasSelection = false;
        actorCount = 0;
        followEnabled = true;
        creditsOpen = false;
        margin = 0;
        mapHeight = 400;
        mapLoadedFlag = false;
        clipLeft = 0;
        clipTop = 0;
        clipWidth = 176;
        clipHeight = 208;
        fadeTarget = 0;
        fadeLevel = 0;
        boxW = 0;
        actionCount = 0;
        boxX = 0;
        tilesDirty = false;
        busy = false;
        followEnabled = true;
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
            int cur = selectedUnit;
            dispatchAction(cur, 4, false);
        }

        // The selected sprite is raised to the end of the draw order so it is painted over the
        // others.
        if (index != -1)
        {
            int target = index;

            for (int i = 0; i < spriteCount; i++)
            {
                if (drawOrder[i] == target)
                {
                    moveToTop(i);

                    return;
                }
            }
        }
    }

    private static void applyAction(int id, int action)
    {
        dispatchAction(id, action, false);
    }

    private static void dispatchAction(int id, int action, boolean flag)
    {
        // Negative ids return early, so callers can pass -1 for no selection.
        if (bonusActive || id < 0)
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
        sprites[id].lastEventTime = cameraX4;
        // eventTimes is indexed by action - 1, so actions start at 1 and the array needs one slot
        // per action number.
        sprites[id].eventTimes[action - 1] = cameraX4;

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
                            setScreen(levelCounts[activeBtn]);
                            break;
                        }
                        else if (spriteId == 5)
                        {
                            if (isFlagSet(262152))
                            {
                                reset();
                                clearBoard();
                                openScreen(cursorFrame);
                                break;
                            }
                        }
                        else if (spriteId == 128)
                        {
                            pickLevel(gridLimit);
                            selectById(gridLimit);
                            break;
                        }
                        else if (spriteId == 129)
                        {
                            pickLevelAlt(gridLimit);
                            selectById(gridLimit);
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
                int b1 = sprites[id].id;
                actionArg = activeTile;
                activeTile = findNearestEntry(b1);

                if (b1 == 0)
                {
                    int first = 0;

                    if ((gameActive || !inMenu) && activeTile == 0)
                    {
                        first = 1;
                    }

                    // When the menu is open outside a game the string tables start one entry
                    // later, so the shift removes that offset.
                    int shift = !gameActive && inMenu ? 0 : 1;

                    showDialog(first != 0 ? strings[109] : strings[80 + activeTile - shift], first != 0 ? strings[114] : strings[84 + activeTile - shift]);
                    break;
                }
                else if (b1 == 1)
                {
                    drawText(3, strings[menuBase + activeTile], labelX, labelY, glowTime, crackLevel, 0, 0, 8, true);
                    break;
                }
                else if (b1 == 2)
                {
                    openMenu();
                    break;
                }
                else if (b1 == 3)
                {
                    closeMenu();
                    break;
                }
                else if (b1 == 4)
                {
                    nextScreen();
                    break;
                }
                else if (b1 == 5)
                {
                    // The direction follows the move of activeTile relative to actionArg, with a
                    // jump between 0 and frameTotal - 1 taken as a wrap rather than a long move.
                    if ((actionArg == 0 && activeTile == frameTotal - 1) || ((activeTile != 0 || actionArg != frameTotal - 1) && actionArg >= activeTile))
                    {
                        direction = nextSlot(direction);
                    }
                    else
                    {
                        direction = prevSlot(direction);
                    }

                    refreshView();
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
                    // state[12] marks the list as held and state[5] records the position where the
                    // press began; playing is toggled off around the read.
                    sprite.state[12] = 1;
                    sprite.playing = false;
                    sprite.state[5] = getSpriteScreenX(idx);
                    sprite.playing = true;

                    return;
                }

                // A pending frame selection is applied once on release and then cleared.
                if (cameraX != 0)
                {
                    setSelectedFrame(cameraX, true);
                    cameraX = 0;
                }

                int wasHeld = sprite.state[12] != 0 ? 1 : 0;
                sprite.state[12] = 0;

                if (wasHeld == 0)
                {
                    Sprite moving;

                    (moving = sprites[idx]).playing = true;

                    // Positions are in 1/1024 units; adding 512 and shifting by 10 rounds to the
                    // nearest entry.
                    int start = moving.state[5] + 512;
                    int current = getSpriteScreenX(idx) + 512 >> 10;
                    int delta;
                    int sign;
                    // The push of 512 minus state[13] in the drag direction snaps the list to the
                    // next entry once the drag passes that threshold.
                    int push = (sign = (delta = getSpriteScreenX(idx) + 512 - start) >= 0 ? 1 : -1) * (512 - moving.state[13]);
                    int base = getSpriteScreenX(idx) + 512;
                    int dest = base - (0 >> 10) + push >> 10;
                    int limit;

                    // Keeps the new position within the sprite's maximum step
                    if ((limit = moving.state[11]) > 0 && (current - dest < 0 ? -(current - dest) : current - dest) > limit)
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

                    moving.state[5] = getSpriteScreenX(idx);
                    moving.playing = false;
                    setPosition(idx, dest);
                }
            }
        }
    }

    private static void renderSprites()
    {
        // needsClear lets the sprites draw only once until it is cleared again.
        if (needsClear)
        {
            return;
        }

        needsClear = true;

        if (bonusActive)
        {
            return;
        }

        // The caller's clip is saved here and restored after the loop, because each sprite sets
        // its own clip.
        int savedX = cameraX3;
        int savedY = cameraY3;
        int savedW = clipWidth2;
        int savedH = clipHeight2;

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
                    int fraction = getSpriteScreenX(index) & 0x3ff;
                    int item = readOptionInt(index, getSpriteScreenX(index) >> 10);

                    int wraps;

                    // Lists that do not wrap show nothing before the first entry when the position
                    // is negative.
                    if ((wraps = sprites[index].state[1] != 0 ? 1 : 0) == 0 && getSpriteScreenX(index) < 0)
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
                        if ((middle = (left = baseX + (176 - glowRadius >> 1) + shift) + (glowRadius >> 1)) > -88 && middle < 264)
                        {
                            offsetX = shift;
                            itemY = left;

                            panView(left, listTopY);
                            drawLabel();

                            if (!inMenu && !gameOver)
                            {
                                updateCursor();
                            }
                        }
                    }

                    if (!inMenu)
                    {
                        if (levelCounts[activeBtn] == 10 && !hasSlotItem(activeTile) && offsetX == 0)
                        {
                            drawTile(1098, 88, glowStrength + labelWidth + 11, 17, 0);
                        }

                        if (levelCounts[activeBtn] == 11 && !hasPrevItem(activeTile - 1) && offsetX == 0)
                        {
                            drawTile(1098, 88, glowStrength + labelWidth + 11, 17, 0);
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
        // Both scroll values ease over mapHeight time units starting at fadeTarget.
        return interpolate(boxW, boxX, cameraX4 - fadeTarget, mapHeight);
    }

    private static int currentScrollY()
    {
        return interpolate(fadeLevel, actionCount, cameraX4 - fadeTarget, mapHeight);
    }

    private static int clampX(int x)
    {
        if (!followEnabled)
        {
            return boxX;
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

            // This test reduces to lo == 0, so it also overrides the right-edge pin set just
            // above.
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

    private static boolean isScrollDone()
    {
        // The timed scroll is active until holdFrames plus its duration playerX has passed.
        if (holdFrames + playerX > cameraX4)
        {
            return true;
        }

        return false;
    }

    private static void startScroll(int target, int velocity)
    {
        // The current origin becomes the start point that the eased move offsets from.
        mapOriginY = mapOriginX;
        holdFrames = cameraX4;
        playerVx = velocity;
        playerX = target;
        playerVy = 0;
    }

    private static void addScrollDelta(int delta)
    {
        playerVy += delta;
        playerVx = 0;
    }

    private static void clampScroll()
    {
        if (mapOriginX < 0)
        {
            mapOriginX = 0;
            return;
        }

        // The origin is in 1/1024 units and may not pass the last line break.
        if (pageCount > 0 && mapOriginX > lineBreaks[pageCount - 1] << 10)
        {
            mapOriginX = lineBreaks[pageCount - 1] << 10;
        }
    }

    private static void updateScroll()
    {
        if (bodyText == null)
        {
            return;
        }

        if (holdFrames + playerX > cameraX4 && playerX != 0)
        {
            // Timed scroll with an ease-in/ease-out curve
            int elapsed;
            int fromMiddle;
            // elapsed is measured from the midpoint of the duration so one parabola covers the
            // speed-up and slow-down halves.
            int distance = (fromMiddle = (elapsed = cameraX4 - holdFrames) - (playerX >> 1)) < 0 ? -fromMiddle : fromMiddle;
            int remaining;
            int curve = (remaining = (playerX >> 1) - distance) * remaining / (playerX >> 1);
            int eased = (playerX >> 1) - curve;

            if (fromMiddle < 0)
            {
                eased = -eased;
            }

            int progress = eased + (playerX >> 1);
            // progress runs from 0 to playerX, so the origin moves by playerVx in total; playerX
            // must not be 0, which the guard ensures.
            mapOriginX = mapOriginY + progress * playerVx / playerX;

            return;
        }
        else if (playerVy != 0)
        {
            accumulator += frameDelta;

            // Applies the scroll speed with friction in fixed steps
            while (accumulator > 10)
            {
                mapOriginY = mapOriginX += playerVy;

                if ((playerVy = playerVy * 920 >> 10) > -10 && playerVy < 10)
                {
                    playerVy = 0;
                }

                clampScroll();

                accumulator -= 10;
            }
        }
        else
        {
            mapOriginX = mapOriginY + playerVx;
        }

        clampScroll();

        for (int i = 0; i < pageCount; i++)
        {
            // lineBreaks[i + 1] is read for the last page too, so the table must hold pageCount +
            // 1 entries.
            if (lineBreaks[i] <= mapOriginX >> 10 && lineBreaks[i + 1] > mapOriginX >> 10)
            {
                currentPage = i;

                return;
            }
        }
    }

    private static void setSelectedFrame(int frame, boolean flag)
    {
        if (flag)
        {
            pendingKey = frame;
        }

        keyMask = frame;
    }
}

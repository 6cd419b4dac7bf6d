import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pixels;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] idatTag = "IDAT".getBytes();
    private static boolean imageHasAlpha = false;
    private static byte[] inflateWindow = new byte[4096];
    private static int windowPos;
    private static int bitBuffer;
    private static byte[] resourceData = new byte[273383];
    private static int loadedChunk = -1;
    private static int loadedFile = -1;
    private static Graphics bufferGraphics = null;
    private static int lastTime;
    private static int frameDelta;
    private static boolean paused;
    private static int heldKeys;
    private static int pressedKeys;
    private static int releasedKeys;
    private static int repeatTimer;
    private static byte[] saveData;
    private static int[] recordIds;
    private static byte currentTrack;
    private static int volume;
    private static String[] strings = new String[265];
    private static int[] imageSlots = new int[20];
    private static int imageSlotCount = 0;
    private static Graphics graphics;
    private static boolean gameRunning;
    private static boolean gameEnded;
    private static int gameTimer;
    private static boolean listDirty;
    private static boolean startRequested;
    private static boolean exitRequested;
    private static boolean menuHidden;
    private static int screenState;
    private static int[] modeStack = new int[5];
    private static int modeDepth;
    private static int menuResult;
    private static int menuFlags;
    private static int panelType;
    private static int titleIndex;
    private static int titleX;
    private static int titleY;
    private static int scrollOffset;
    private static int scrollTarget;
    private static int scrollSpeed;
    private static int scrollLimit;
    private static int scrollOrigin;
    private static String pendingText;
    private static short[] lineOffsets = new short[330];
    private static int lineCount;
    private static int lineEntryCount;
    private static int pageHeight;
    private static int lastLine;
    private static int savedBoxX;
    private static int savedBoxY;
    private static int savedBoxWidth;
    private static int savedBoxHeight;
    private static int currentLine;
    private static boolean mapEnabled;
    private static int selection;
    private static int optionCount;
    private static int stageOffset;
    private static byte[] levelData;
    private static int[] locationPositions;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static String tickerText;
    private static int tickerWidth;
    private static int tickerGap;
    private static int tickerX;
    private static int cameraX;
    private static int cameraY;
    private static int currentStageId;
    private static int blinkTimer;
    private static boolean blinkOn;
    private static short[] stageRecords;
    private static int scriptScene;
    private static int scriptLine;
    private static int dialogTextIndex;
    private static int speakerIndex;
    private static boolean lastScriptLine;
    private static int recordTimer;
    private static short previousMedal;
    private static boolean noticeShown;
    private static int cameraStartX;
    private static int cameraTargetX;
    private static int cameraStartY;
    private static int cameraTargetY;
    private static int cameraProgress;
    private static boolean cameraMoving;
    private static boolean mapVisible;
    private static int savedCameraX;
    private static int savedCameraY;
    private static int detailOffsetX;
    private static int cameraSpeed;
    private static boolean overlayVisible;
    private static boolean detailsShown;
    private static int progressCounter;
    private static int textAreaX;
    private static int textAreaY;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int textAreaWidth;
    private static int textAreaHeight;
    private static boolean newRecordShown;
    private static boolean mapLoaded;
    private static int helpFirstLine;

    private static void drawMenu() {
        if (cameraMoving) {
            boolean moving;
            // cameraProgress is 8.8 fixed point, so progress >> 8 runs from 0 to 256; reaching 256
            // snaps the camera exactly onto the target so rounding in lerp never leaves it a pixel
            // short.
            if (cameraProgress >> 8 >= 256) {
                cameraX = cameraTargetX;
                cameraY = cameraTargetY;
                moving = false;
            } else {
                cameraX = lerp(cameraStartX, cameraTargetX, cameraProgress >> 8);
                cameraY = lerp(cameraStartY, cameraTargetY, cameraProgress >> 8);
                // speed up during the first half of the move, slow down during the second
                if (cameraProgress >> 8 <= 128) {
                    cameraSpeed += frameDelta * 30 >> 4;
                } else {
                    cameraSpeed -= frameDelta * 30 >> 4;
                }
                // Deceleration in the second half can drive the speed negative, which would move
                // the camera backwards; it is reset to one frame's acceleration so the move always
                // finishes.
                if (cameraSpeed < 0) {
                    cameraSpeed = frameDelta * 30 >> 4;
                }
                // Speed is also 4-bit fixed point, so with frameDelta 16 and speed 32 the progress
                // grows by 32 per frame, one eighth of a unit of the 0..256 range.
                cameraProgress += frameDelta * cameraSpeed >> 4;
                moving = true;
            }
            cameraMoving = moving;
        }
        if (panelType != 1 && panelType != 4 && !menuHidden) {
            if (panelType == 0) {
                boxY = menuTop();
                boxWidth = menuWidth() + 8;
                // 88 is half of the 176-pixel screen width, so this centres the box horizontally.
                boxX = 88 - (boxWidth >> 1);
                boxHeight = menuHeight();
                if (modeStack[modeDepth] == 13) {
                    // Past x 487 the camera has panned onto the level map drawn at x 575;
                    // otherwise only the background is visible.
                    if (cameraX > 487) {
                        drawLevelMap(575, 0, selection, true);
                    } else {
                        drawBackground();
                    }
                } else if (!gameEnded && gameRunning) {
                    drawGameScene();
                } else {
                    drawBackground();
                }
                if (panelType == 0) {
                    // Every mode except 0 shows a title above the list, so the box grows upward by
                    // one line of font 4 to make room for it.
                    if (modeStack[modeDepth] != 0) {
                        boxY -= fontHeight(4);
                        boxHeight += fontHeight(4);
                    }
                    // The box is widened to the title when the title is longer than the widest
                    // menu entry, then re-centred.
                    boxWidth = textWidth(4, strings[titleIndex]) > boxWidth ? textWidth(4, strings[titleIndex]) : boxWidth;
                    boxX = 88 - (boxWidth >> 1);
                }
                drawMenuItems();
                if (panelType == 0 && modeStack[modeDepth] != 0) {
                    drawText(4, strings[titleIndex], 88, boxY, 17);
                }
            } else if (panelType == 2) {
                // Map-based modes draw only the map or background and return early, skipping the
                // in-game scene and the frame drawn at the end of the method.
                if ((modeStack[modeDepth] == 11 || modeStack[modeDepth] == 12 || modeStack[modeDepth] == 10) && mapVisible) {
                    if (cameraX > 487) {
                        if (modeStack[modeDepth] == 11) {
                            drawLevelMap(575, -23, currentStageId, true);
                            return;
                        }
                        if (modeStack[modeDepth] == 12) {
                            drawLevelMap(575, 0, levelData[stageOffset + selection], true);
                            return;
                        }
                        if (modeStack[modeDepth] == 10) {
                            drawLevelMap(575, 0, selection, true);
                            return;
                        }
                        if (modeStack[modeDepth] == 13) {
                            drawLevelMap(575, 0, selection, true);
                            return;
                        }
                    } else {
                        drawBackground();
                    }
                    return;
                }
                if (!gameEnded && gameRunning) {
                    drawGameScene();
                } else if (modeStack[modeDepth] != 6 && modeStack[modeDepth] != 8) {
                    if (modeStack[modeDepth] == 7 || modeStack[modeDepth] == 9) {
                        drawBackground();
                    }
                } else {
                    drawBackground();
                }
            }
        } else {
            // Panel types 1 and 4 and a hidden menu reuse the box geometry saved earlier rather
            // than measuring it again.
            restoreBox();
            if (!gameEnded && gameRunning) {
                drawGameScene();
            } else {
                drawBackground();
            }
            drawMenuItems();
        }
        if (panelType == 0 && !menuHidden) {
            int width = menuWidth();
            // The height works out to fontHeight(3) - 4, since titleY cancels; the frame sits 6
            // pixels below titleY.
            drawFrame(88 - (width >> 1), titleY + 6, width, titleY + (fontHeight(3) + 9) - titleY - 13, 36, 3615298);
        }
    }

    private static void restoreBox() {
        boxX = savedBoxX;
        boxY = savedBoxY;
        boxWidth = savedBoxWidth;
        boxHeight = savedBoxHeight;
    }

    // fills a box and draws its corner and edge sprites, starting at the given sprite index
    private static void drawFrame(int x, int y, int width, int height, int sprite, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        drawSprite(sprite, x, y, 40, 0);
        drawSprite(sprite + 1, x + width, y, 36, 0);
        drawSprite(sprite + 2, x, y + height, 24, 0);
        drawSprite(sprite + 3, x + width, y + height, 20, 0);
        // The side edges are clipped to the box height so the last tiled edge sprite cannot run
        // past the bottom corner.
        setClip(0, y, 176, height);
        // Edge sprites are repeated by their own frame size until the whole edge is covered; a
        // zero frame size would loop forever.
        for (int offset = 0; offset < height; offset += getFrameHeight(sprite + 4)) {
            drawSprite(sprite + 4, x, y + offset, 24, 0);
            drawSprite(sprite + 5, x + width, y + offset, 20, 0);
        }
        // The top and bottom edges are clipped to the box width for the same reason.
        setClip(x, 0, width, 208);
        for (int offset = 0; offset < width; offset += getFrameWidth(sprite + 6)) {
            drawSprite(sprite + 6, x + offset, y, 36, 0);
        }
        for (int offset = 0; offset < width; offset += getFrameWidth(sprite + 7)) {
            drawSprite(sprite + 7, x + offset, y + height, 20, 0);
        }
        // The clip is returned to the full 176x208 screen so later drawing is unaffected.
        setClip(0, 0, 176, 208);
    }

    private static void drawBackground() {
        int mapWidth = 399;
        int mapHeight = 266;
        // Without a loaded and enabled map the size is made negative, so the tiling conditions
        // below fill the whole screen with the pattern and the map sprite is skipped.
        if (!mapLoaded || !mapEnabled) {
            mapWidth = -399;
            mapHeight = -266;
        }
        int clampedY;
        // The map's top edge on screen is 104 - cameraY, limited so it is never below 0 and never
        // so far up that the map bottom leaves the 208-pixel screen.
        int top = (clampedY = 104 - cameraY < -(mapHeight - 208) ? 0 : 104 - cameraY) > 0 ? 0 : clampedY;
        // tile the area below the map
        if (cameraY + 104 > mapHeight || 208 > mapHeight) {
            int x = 0;
            int column = 0;
            while (x < mapWidth) {
                for (int y = top + mapHeight; y < 208; y += 133) {
                    // Tiles are 133 pixels wide; alternating the transform on every other column
                    // mirrors neighbouring tiles so the pattern joins without a seam.
                    drawSprite(48, 88 - cameraX + x, y, 20, column % 2 == 0 ? 4 : 0);
                }
                x += 133;
                column++;
            }
        }
        // tile the area left of the map
        if (88 - cameraX > 0) {
            for (int y = top; y < 208; y += 133) {
                int x = 88 - cameraX;
                int column = 0;
                while (x > 0) {
                    // Left of the map the tiles are anchored by their right edge and laid out
                    // leftwards from the map edge.
                    drawSprite(48, x, y, 24, column % 2 == 0 ? 4 : 0);
                    x -= 133;
                    column++;
                }
            }
        }
        // tile the area right of the map
        if (cameraX > mapWidth - 88) {
            for (int y = top; y < 208; y += 133) {
                int x = 88 - cameraX + mapWidth;
                int column = 0;
                while (x < 176) {
                    drawSprite(48, x, y, 20, column % 2 == 0 ? 4 : 0);
                    x += 133;
                    column++;
                }
            }
        }
        if (mapLoaded && mapEnabled) {
            drawSprite(1099, 88 - cameraX, top, 20, 0);
        }
    }

    private static void enterMode(int mode) {
        StringBuffer buffer = new StringBuffer();
        // Every mode change starts with no notice showing and an empty dialog; cases below set
        // their own text afterwards.
        noticeShown = false;
        clearDialog();
        switch (mode) {
            case 6:
                blinkTimer = 0;
                blinkOn = true;
                textAreaX = 5;
                textAreaY = 6 + (fontHeight(5) << 1);
                textAreaWidth = 176 - (textAreaX << 1);
                textAreaHeight = 185 - textAreaY - fontHeight(5);
                dialogTextIndex = scriptValue(scriptScene, scriptLine, 3);
                speakerIndex = scriptValue(scriptScene, scriptLine, 2);
                setDialog(strings[dialogTextIndex], "", true, 8, fontHeight(5) >> 1);
                // A speaker index of -1 on the following script row marks this row as the last one
                // in the scene.
                lastScriptLine = scriptValue(scriptScene, scriptLine + 1, 2) == -1;
                setState(6);
                return;
            case 7:
                selection = 0;
                optionCount = 3;
                if (gameEnded || !gameRunning) {
                    // When no game is in progress the pause menu gets one extra entry.
                    optionCount++;
                }
                setMessage(strings[82 + selection], strings[27]);
                initMenuList(mode);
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
                    setMessage(buffer.toString(), strings[105]);
                    break;
                }
            case 9:
                selection = 0;
                // Help entries run from helpFirstLine up to string 39 inclusive.
                optionCount = 39 - helpFirstLine + 1;
                setMessage(strings[helpFirstLine + selection], strings[118]);
                initMenuList(mode);
                return;
            case 10:
                selection = saveData[7];
                optionCount = 8;
                detailsShown = true;
                showLocationInfo();
                initMenuList(mode);
                return;
            case 11:
                // With offset 11 set, the map is skipped and a game start is requested at once.
                if (saveData[11] != 0) {
                    startRequested = true;
                    return;
                }
                selection = saveData[6];
                optionCount = 8;
                noticeShown = false;
                showLevelInfo();
                // Offset 4 marks a first run: it is cleared and saved before the intro script is
                // queued, so the intro plays only once; the stack is rebuilt as 0, 13, 6 so
                // finishing the script returns to the map.
                if (saveData[4] == 1) {
                    saveData[4] = 0;
                    saveOptions();
                    scriptScene = 0;
                    scriptLine = 0;
                    modeDepth = -1;
                    pushMode(0);
                    pushMode(13);
                    pushMode(6);
                    return;
                }
                // Offset 5 shows a one-off notice the first time this screen is opened and is
                // saved so it is not shown again.
                if (saveData[5] == 0) {
                    setMessage(strings[56], "");
                    noticeShown = true;
                    detailsShown = false;
                    saveData[5] = 1;
                    saveOptions();
                    return;
                }
                showBubble(875, 180, 150);
                initMenuList(mode);
                return;
            case 12:
                {
                    int previous = -1;
                    loadStages();
                    saveData[6] = (byte) selection;
                    stageOffset = levelOffset(saveData[6]);
                    optionCount = levelSize(saveData[6]);
                    // Offset 9 keeps the stage chosen last; -1 means none, and the first open
                    // stage is picked instead.
                    selection = saveData[9] != -1 ? (int) saveData[9] : firstOpenStage(saveData[6]);
                    detailsShown = true;
                    if (newRecordShown) {
                        blinkOn = true;
                        blinkTimer = 0;
                        recordTimer = 0;
                    }
                    showStageInfo();
                    initMenuList(12);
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
        if (overlayVisible && !noticeShown && mode != 7 && mode != 9 && mode != 11 && mode != 12 && mode != 10) {
            drawTextArea();
        }
        leftSoftKey = -1;
        rightSoftKey = -1;
        if (noticeShown) {
            leftSoftKey = 4;
            rightSoftKey = 5;
            drawTextArea();
        } else {
            switch (mode) {
                case 6:
                    {
                        leftSoftKey = 25;
                        if (scriptScene == 0) {
                            rightSoftKey = 5;
                        }
                        if (blinkOn && !cameraMoving) {
                            drawSprite(1109, 88 - cameraX + 133, textAreaY - 21, 3, 0);
                        }
                        drawFrame(savedBoxX, textAreaY - (fontHeight(5) * 7 >> 2), savedBoxWidth, savedBoxHeight + (fontHeight(5) << 1), 1090, 16777215);
                        drawTextArea();
                        drawScrollIndicators();
                        drawText(5, strings[speakerIndex], 88, textAreaY - (3 * fontHeight(5) >> 1), 17);
                        // dotted line under the speaker's name, as wide as the box
                        buffer.append(" . . . . . . . . . . ");
                        while (textWidth(5, buffer.toString()) < savedBoxWidth) {
                            buffer.append(". ");
                        }
                        drawText(5, buffer.toString(), 88, textAreaY - fontHeight(5), 17);
                        break;
                    }
                case 7:
                case 8:
                    rightSoftKey = 5;
                    break;
                case 9:
                    rightSoftKey = 5;
                    break;
                case 10:
                    rightSoftKey = 5;
                    if (isUnlocked(selection)) {
                        drawStageDetails();
                        leftSoftKey = 4;
                    }
                    break;
                case 11:
                    drawFrame(0, 185 - fontHeight(5), 176, fontHeight(5), 1090, 16777215);
                    drawText(5, tickerText, tickerX >> 8, 185 - fontHeight(5), 20);
                    // tickerX and tickerWidth are 8.8 fixed point; 45056 is 176 << 8, the screen
                    // width, so a second copy of the text is drawn once the first one's end is on
                    // screen, keeping the ticker continuous.
                    if (tickerX + tickerWidth - tickerGap < 45056) {
                        drawText(5, tickerText, tickerWidth + tickerX - tickerGap >> 8, 185 - fontHeight(5), 20);
                    }
                    // At 15800 / 1024 = about 15.4 fixed-point units per millisecond the ticker
                    // moves roughly 60 pixels a second; once the text is fully off the left edge
                    // it jumps back by one text width.
                    if ((tickerX -= 15800 * frameDelta >> 10) < -tickerWidth) {
                        tickerX = tickerWidth + tickerX - tickerGap;
                    }
                    rightSoftKey = 5;
                    // A level can be entered only when it is the first one or the level before it
                    // is complete.
                    if (selection == 0 || isComplete(selection - 1)) {
                        leftSoftKey = 4;
                    }
                    listDirty = false;
                    break;
                case 12:
                    leftSoftKey = 4;
                    rightSoftKey = 5;
                    drawStageDetails();
                    break;
                default:
                    break;
            }
        }
        drawSoftKeys(leftSoftKey, rightSoftKey);
    }

    private static void drawStageDetails() {
        short medal = 0;
        if (modeStack[modeDepth] == 12) {
            if (flagSet(saveData[6], selection)) {
                short low;
                short bits;
                // two bits per stage
                medal = (short) ((bits = (short) ((low = (short) (saveData[73 + saveData[6]] & 0xff)) | saveData[73 + saveData[6] + 1] << 8)) >> (selection << 1)
                        & 3);
                // For three seconds after a new record the medal blinks every 300 ms between the
                // new and the previous value.
                if (newRecordShown && !cameraMoving) {
                    if ((blinkTimer += frameDelta) > 300) {
                        blinkTimer = 0;
                        blinkOn = !blinkOn;
                    }
                    if ((recordTimer += frameDelta) > 3000) {
                        newRecordShown = false;
                    }
                    if (!blinkOn) {
                        medal = previousMedal;
                    }
                }
            }
            drawSprite(medal + 44, 88 + detailOffsetX, textAreaY + textAreaHeight + 9, 17, 0);
            return;
        }
        short bestTime;
        // Best times are stored as little-endian shorts in seconds from offset 105, two bytes per
        // location; zero means no time, so nothing is drawn.
        if (modeStack[modeDepth] == 10 && (bestTime = (short) (saveData[105 + (selection << 1) + 1] << 8 | saveData[105 + (selection << 1)] & 0xff)) > 0) {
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
            int y = textAreaY + textAreaHeight + (boxY + boxHeight - (textAreaY + textAreaHeight) >> 1) - (fontHeight(3) >> 2);
            drawText(3, timeText, 88 + detailOffsetX, y, 17);
        }
    }

    private static void showLevelInfo() {
        detailsShown = true;
        setMessage(replacePlaceholder(strings[125], new StringBuffer().append("").append(selection + 1).toString(), 1), strings[120]);
        int offset = levelOffset(selection);
        int size = levelSize(selection);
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
        currentStageId = levelData[offset];
        // Moving the text area and box down by 9 makes room for the ticker, and the view pans to
        // match.
        textAreaY += 9;
        boxHeight += 9;
        panView(savedBoxX, savedBoxY + 9);
        playSound(2, 1);
    }

    private static void onPointerEvent(int x, int y, boolean pressed) {}

    private static void confirmMode(int mode) {
        switch (mode) {
            case 6:
                if (currentLine < lineCount - 1) {
                    int step = 1;
                    int line = currentLine + 1;
                    // advance to the last line that still fits on the page
                    while (line < lineEntryCount) {
                        // A line is added to the page while its distance from the current top fits
                        // in pageHeight and it lies within lastLine.
                        if (lineOffsets[line] - lineOffsets[currentLine] <= pageHeight && line <= lastLine) {
                            line++;
                            continue;
                        }
                        line--;
                        if (currentLine != line) {
                            currentLine = line;
                        } else {
                            // When even the next line does not fit, the page still moves on by one
                            // line so the dialog never stops advancing.
                            currentLine++;
                        }
                        // lineOffsets are pixels and scroll positions are 22.10 fixed point, so
                        // the offset is shifted up by 10 before comparing with scrollOrigin.
                        scrollTo(500, (lineOffsets[currentLine] << 10) - scrollOrigin);
                        break;
                    }
                    return;
                }
                if (!lastScriptLine) {
                    scriptLine++;
                    enterMode(6);
                    return;
                }
                // Script scene 0 is the intro and leads to the level map; other scenes lead back
                // to the stage list.
                if (scriptScene == 0) {
                    clearDialog();
                    popMode();
                    pushMode(11);
                    return;
                }
                popMode();
                pushMode(12);
                break;
            case 10:
                saveData[7] = (byte) selection;
                saveData[8] = 1;
                // The chosen location is stored and saved only when it is unlocked; otherwise the
                // selection stays and nothing starts.
                if (isUnlocked(saveData[7])) {
                    closeMenu();
                    releaseMenu();
                    saveOptions();
                    // The camera pan is finished at once and the position saved so the game starts
                    // from where the map shows.
                    cameraX = cameraTargetX;
                    cameraY = cameraTargetY;
                    savedCameraX = cameraX;
                    savedCameraY = cameraY;
                    setState(0);
                    startRequested = true;
                    return;
                }
                break;
            case 11:
                if (noticeShown) {
                    pushMode(11);
                    return;
                }
                if (selection != 0 && !isComplete(selection - 1)) {
                    break;
                }
                closeMenu();
                releaseMenu();
                // Clearing offset 9 makes the stage list open on the first open stage.
                saveData[9] = -1;
                pushMode(12);
                return;
            case 12:
                closeMenu();
                releaseMenu();
                // Offset 7 stores the location id of the stage, offset 9 its index in the level,
                // and offset 8 zero to show the game came from the stage list.
                saveData[7] = levelData[stageOffset + selection];
                saveData[8] = 0;
                saveData[9] = (byte) selection;
                saveOptions();
                clearDialog();
                cameraX = cameraTargetX;
                cameraY = cameraTargetY;
                savedCameraX = cameraX;
                savedCameraY = cameraY;
                newRecordShown = false;
                setState(0);
                startRequested = true;
                return;
            default:
                break;
        }
    }

    private static void showStageInfo() {
        setMessage(strings[40 + levelData[stageOffset + selection]], replacePlaceholder(strings[125], new StringBuffer().append("").append(saveData[6] + 1).toString(), 1));
        boxHeight += fontHeight(3) + 9;
        // The box is kept at least 16 pixels above the soft-key bar at y 185.
        if (boxY + boxHeight + 16 > 185) {
            boxHeight = 185 - boxY - 16;
        }
        // locationPositions holds three ints per location, the second and third being x and y on
        // the map, which is drawn at x 575; the bubble points at the sprite centre.
        showBubble(575 + locationPositions[3 * levelData[stageOffset + selection] + 1] + (getFrameWidth(1101 + levelData[stageOffset + selection]) >> 1),
                locationPositions[3 * levelData[stageOffset + selection] + 2] + (getFrameHeight(1101 + levelData[stageOffset + selection]) >> 1), 300);
        playSound(2, 1);
    }

    private static void showLocationInfo() {
        setMessage(strings[40 + selection], "");
        boxHeight += fontHeight(3);
        showBubble(575 + locationPositions[3 * selection + 1] + (getFrameWidth(1101 + selection) >> 1), locationPositions[3 * selection + 2] + (getFrameHeight(1101 + selection) >> 1), 300);
        textAreaY += 9;
        boxHeight += 9;
        panView(savedBoxX, savedBoxY + 9);
        playSound(2, 1);
    }

    /**
     * Returns the stage before the first uncleared one, skipping the stored stage; if stage 0 is
     * not cleared it is the answer, and if all are cleared the stored stage is kept.
     */
    private static int firstOpenStage(byte level) {
        if (!flagSet(level, 0)) {
            return 0;
        }
        for (int stage = 1; stage < 8; stage++) {
            if (!flagSet(level, stage) && stage - 1 != saveData[9]) {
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

    private static int spanFor(int level) {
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

    private static boolean flagSet(int level, int stage) {
        if ((saveData[level + 13] & 1 << stage) != 0) {
            return true;
        }
        return false;
    }

    private static void resetState() {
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
        progressCounter = 0;
        // Everything is written in one save at the end, so a failed reset leaves the stored
        // options unchanged.
        saveOptions();
    }
}

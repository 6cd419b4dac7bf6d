import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] indexTable;
    private static int drawOffset;
    private static int spareInt;

    // Chunk type identifiers (4 bytes each)
    private static byte[] chunkIhdr = "IHDR".getBytes();
    private static byte[] chunkTrns = "tRNS".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();

    private static byte[] readBuffer = new byte[4096];
    private static byte[] dataBuffer = new byte[273383];
    private static int lineSpacing;
    private static byte[] scratchBuffer = new byte[273383];
    private static int frameBase;

    private static Image[] images = new Image[1302];
    private static boolean[] frameLoaded;
    private static Sound[] sounds;
    private static int soundIndex;

    private static Font font = Font.getFont(64, 1, 8);
    private static int cachedFontId = -1;
    private static int lastKey = -1;

    private static int cameraX3;
    private static int clipWidth2;
    private static int clipHeight2;
    private static int scrollX;
    private static int frameCounter;
    private static int cameraY4;
    private static int frameDelta;

    // Cursor blink state, restarted whenever the selection moves
    private static boolean blinkOn;
    private static int blinkStart;

    private static int currentElapsed;
    private static int cameraY5;
    private static int[] dirKeys = new int[4];

    private static byte[] saveData;
    private static byte[] pixelBuffer;
    private static short[] dataTable;

    // Loading box state
    private static boolean drawLoadingBox;
    private static int loadingDots;

    private static String[] strings = new String[265];

    // Pending key events: code and whether it was a press
    private static int[] keyQueue = new int[20];
    private static boolean[] keysHeld = new boolean[110];
    private static boolean[] keyQueuePressed = new boolean[20];
    private static int keyQueueLength = 0;

    private static boolean needsRedraw;
    private static Graphics screenGraphics;
    private static boolean paintRequested = false;
    private static boolean paintDone;
    private static boolean gameStarted;
    private static boolean levelActive;
    private static boolean showingLoading;
    private static boolean loadingQueued;

    private static GameMidlet midlet;
    public static Thread thread;
    private static GameScreen instance;

    private static boolean menuLocked;
    private static boolean splashShown;
    private static boolean listOpen;
    private static boolean splashReady;

    // Menu stack and the items of the current menu
    private static int[] menuStack = new int[5];
    private static int[] menuItems = new int[9];
    private static int menuDepth;
    private static int selectedItem;
    private static int itemCount;
    private static int menuKind;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int listIndex;

    private static boolean focusEnabled;

    // Free space around the focused object
    private static int marginLeft;
    private static int marginRight;
    private static int marginBottom;
    private static int marginTop;

    private static boolean keyHandled;
    private static boolean keyHandledAlways;

    // Visible area
    private static int viewLeft;
    private static int viewRight;
    private static int viewTop;
    private static int viewBottom;

    private static int objectCount;
    private static Sprite[] objects;
    private static boolean cursorShown;
    private static int focusedObject;
    private static boolean navigationLocked;
    private static boolean horizontalNav;
    private static boolean verticalOnly;
    private static boolean inputPaused;
    private static int focusTimer;
    private static boolean overlayDrawn;
    private static int auxX;
    private static int auxY;
    private static int auxState;

    // Bounds of the focused object
    private static int focusX;
    private static int focusY;
    private static int focusWidth;
    private static int focusHeight;

    private static int scrollOffset;
    private static int pageKeysMode;
    private static int pageCount;
    private static int listSize;
    private static int pageIndex;
    private static int[] valueTable;
    private static int pointerX;
    private static int pointerY;
    private static int hintPage;
    private static int playerMode;
    private static int playerX;
    private static int playerY;
    private static int playerFrame;
    private static boolean messageVisible;
    private static boolean popupVisible;
    private static int messageType;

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
                keysHeld[key] = true;
                if (pageKeysMode != 0) {
                    // This test can never be true inside the enclosing pageKeysMode check, so the
                    // continue is never reached.
                    if (pageKeysMode == 0) {
                        continue;
                    }
                    boolean paged;
                    // Bit 1 of pageKeysMode makes the page keys turn pages before anything else
                    // sees them. A key that turns a page skips focus and menu handling for that
                    // event.
                    if ((pageKeysMode & 1) == 1) {
                        if (keyMatches(key, 131086)) {
                            turnPage(4);
                            paged = true;
                        } else if (keyMatches(key, 131088)) {
                            turnPage(2);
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
                keyHandled = false;
                keyHandledAlways = false;
                if (!inputPaused) {
                    if (!navigationLocked && objectCount > 0) {
                        if (focusEnabled) {
                            // This is sampled before the cursor is shown or focus is set below. So
                            // the first key after the cursor appears only brings up focus, and
                            // does not also activate or move it.
                            boolean hadFocus = focusedObject != -1;
                            if (cursorShown && focusedObject == -1) {
                                setFocus(0);
                            }
                            if (!cursorShown) {
                                showCursor(true);
                                if (focusedObject == -1) {
                                    focusNearest(0);
                                }
                            }
                            boolean activated = false;
                            if (hadFocus) {
                                if (keyMatches(key, 262152)) {
                                    activateObject(focusedObject, 0, 0);
                                    activated = true;
                                } else if (focusedObject != -1 && objects[focusedObject].kind == 1) {
                                    if (keyMatches(key, 131076)) {
                                        activateObject(focusedObject, 1, 0);
                                        activated = true;
                                    } else if (keyMatches(key, 131078)) {
                                        activateObject(focusedObject, 2, 0);
                                        activated = true;
                                    }
                                }
                                if (!activated) {
                                    int dx = 0;
                                    int dy = 0;
                                    // Horizontal movement counts only when horizontalNav is set,
                                    // while vertical movement always counts. Pressing both keys of
                                    // a pair cancels out to zero.
                                    if (keyMatches(key, 131076) && horizontalNav) {
                                        dx--;
                                    }
                                    if (keyMatches(key, 131078) && horizontalNav) {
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
                                        if (focusedObject != -1) {
                                            fromX = objectX(focusedObject);
                                            fromY = objectY(focusedObject);
                                            fromWidth = objects[focusedObject].width;
                                            fromHeight = objects[focusedObject].height;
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
                                        marginLeft = 0;
                                        marginRight = 0;
                                        marginBottom = 0;
                                        marginTop = 0;
                                        for (int other = 0; other < objectCount; other++) {
                                            if (objects[other].visible && objects[other].blocking) {
                                                int left = objectScreenX(other);
                                                int top = objectScreenY(other);
                                                int width = objects[other].width;
                                                // The horizontal margins only count objects that
                                                // overlap the view's vertical band, and the vertical
                                                // margins only count objects that overlap its
                                                // horizontal band.
                                                if (top + objects[other].height > viewTop && top < viewBottom) {
                                                    if (left < focusX && left > viewLeft) {
                                                        int distance;
                                                        if ((distance = left - viewLeft) > marginLeft) {
                                                            marginLeft = distance;
                                                        }
                                                    } else {
                                                        int distance;
                                                        if (left > focusX + focusWidth && left < viewRight && (distance = viewRight - left) > marginRight) {
                                                            marginRight = distance;
                                                        }
                                                    }
                                                }
                                                if (left + width > viewLeft && left < viewRight) {
                                                    if (top < focusY && top > viewTop) {
                                                        int distance;
                                                        if ((distance = top - viewTop) > marginTop) {
                                                            marginTop = distance;
                                                        }
                                                    } else {
                                                        int distance;
                                                        if (top > focusY + focusHeight && top < viewBottom && (distance = viewBottom - top) > marginBottom) {
                                                            marginBottom = distance;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        for (int other = 0; other < objectCount; other++) {
                                            if (other != focusedObject && objects[other].selectable) {
                                                int x = objectX(other);
                                                int y = objectY(other);
                                                int width = objects[other].width;
                                                int height = objects[other].height;
                                                // In vertical-only mode every candidate is squeezed
                                                // to x 0 and width 1, so only vertical position
                                                // decides the pick.
                                                if (verticalOnly) {
                                                    best = pickNeighbour(0, dy, 0, fromY, 1, fromHeight, 0, y, 1, height, other, best);
                                                } else {
                                                    best = pickNeighbour(dx, dy, fromX, fromY, fromWidth, fromHeight, x, y, width, height, other, best);
                                                }
                                            }
                                        }
                                        if (best != -1) {
                                            // pickNeighbour can leave flag bits in bits 24 to 27
                                            // of its result. Masking them off yields the object
                                            // index. For example, 0x03000005 becomes 5.
                                            setFocus(best & 0xf0ffffff);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Menu or level handling runs when focus did not consume the key. It also runs
                // when nothing is focused and the handler did not set keyHandledAlways.
                if (!keyHandled || focusedObject == -1 && !keyHandledAlways) {
                    if (!levelActive) {
                        if (!menuLocked) {
                            if (listOpen) {
                                if (keyMatches(key, 262162)) {
                                    playSound(1, 1);
                                    openMenu(12, 1);
                                }
                                if (keyMatches(key, 43)) {
                                    playSound(1, 1);
                                    openMenu(13, 1);
                                }
                                // Moving up clamps the list index at 0.
                                if (keyMatches(key, 131086) && --listIndex < 0) {
                                    listIndex = 0;
                                }
                                // Moving down clamps at listSize - 1. The test is >= listSize - 1,
                                // so reaching the last entry also assigns it again.
                                if (keyMatches(key, 131088) && ++listIndex >= listSize - 1) {
                                    listIndex = listSize - 1;
                                }
                            } else if (splashShown) {
                                // The splash screen only accepts its confirm key once splashReady
                                // is set. It then switches state, loads stage 1 and builds the
                                // menu before redrawing.
                                if (splashReady && keyMatches(key, 327704)) {
                                    splashShown = false;
                                    changeState(1);
                                    loadStage(1);
                                    initMenu();
                                    refreshScreen();
                                }
                            } else {
                                switch (menuKind) {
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
                                                blinkStart = frameCounter;
                                                // Stepping below 0 wraps to the last item, and
                                                // stepping past the end wraps to 0. If no item has a
                                                // zero entry, this loop never ends.
                                                if ((selectedItem += step) < 0) {
                                                    selectedItem = itemCount - 1;
                                                }
                                                if (selectedItem >= itemCount) {
                                                    selectedItem = 0;
                                                }
                                                // Each menu item has four shorts in dataTable
                                                // starting at 2437. The third one, at offset +2,
                                                // must be 0 for the item to be selectable. For
                                                // example, item 3 is checked at 2437 + 12 + 2 =
                                                // 2451.
                                                if (dataTable[2437 + ((menuItems[selectedItem] << 2) + 2)] == 0) {
                                                    step = 0;
                                                }
                                            }
                                            int item = menuItems[selectedItem];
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
                                            openMenu(item, openMode);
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
                                                    if (pageIndex < pageCount - 1) {
                                                        turnPage(2);
                                                    }
                                                } else if (keyMatches(key, 131086)) {
                                                    // Paging back is allowed while either a page or a
                                                    // scroll offset remains.
                                                    if (pageIndex > 0 || scrollOffset > 0) {
                                                        turnPage(4);
                                                    }
                                                } else if (keyMatches(key, 43)) {
                                                    closeMenu();
                                                } else if (keyMatches(key, 262162)) {
                                                    if (menuType == 5) {
                                                        confirmPage();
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
                                                    if (hintPage == 0 && keyMatches(key, 43)) {
                                                        // Backing out of hint page 0 sets byte 4 of the save
                                                        // data and stores the settings before the menu
                                                        // closes.
                                                        saveData[4] = 1;
                                                        saveSettings();
                                                        closeMenu();
                                                        break;
                                                    }
                                                    if (keyMatches(key, 262152)) {
                                                        playSound(1, 1);
                                                        confirmMenu(menuType);
                                                    }
                                                    break;
                                                case 7:
                                                    if (keyMatches(key, 43)) {
                                                        closeAllMenus();
                                                        closeMenu();
                                                        playSound(0, 1);
                                                        if (!levelActive && gameStarted) {
                                                            resumeGame();
                                                        }
                                                    }
                                                    break;
                                                case 8:
                                                    if (keyMatches(key, 43)) {
                                                        playSound(0, 1);
                                                        closeMenu();
                                                    }
                                                    break;
                                                case 9:
                                                    if (keyMatches(key, 43)) {
                                                        closeAllMenus();
                                                        closeMenu();
                                                    }
                                                    break;
                                                case 10:
                                                    if (keyMatches(key, 43)) {
                                                        playSound(0, 1);
                                                        closeAllMenus();
                                                        startTransition(355, 104, 150);
                                                        resetLevel();
                                                        runScript(0);
                                                        runScript(13);
                                                        selectedItem = 1;
                                                        break;
                                                    }
                                                    if (keyMatches(key, 262152)) {
                                                        playSound(1, 1);
                                                        confirmMenu(menuType);
                                                    }
                                                    break;
                                                case 11:
                                                    if (keyMatches(key, 43)) {
                                                        closeAllMenus();
                                                        playSound(0, 1);
                                                        startTransition(355, 104, 150);
                                                        resetLevel();
                                                        runScript(0);
                                                        runScript(13);
                                                    }
                                                    if (keyMatches(key, 262152)) {
                                                        playSound(1, 1);
                                                        confirmMenu(menuType);
                                                    }
                                                    break;
                                                case 12:
                                                    if (keyMatches(key, 43)) {
                                                        playSound(0, 1);
                                                        closeAllMenus();
                                                        resumeGame();
                                                        resetLevel();
                                                        runScript(11);
                                                    }
                                                    if (keyMatches(key, 262152)) {
                                                        playSound(1, 1);
                                                        confirmMenu(menuType);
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
                                            blinkStart = frameCounter;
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
                                        if (gameStarted) {
                                            openMenu(9, 1);
                                        } else {
                                            openMenu(5, 1);
                                        }
                                    } else {
                                        openMenu(11, 1);
                                    }
                                }
                            }
                        }
                    } else {
                        levelKeyPressed(key);
                    }
                }
            } else if (keysHeld[key]) {
                // The held flag is cleared before the release handlers run, so a repeated release
                // of the same key is dropped.
                keysHeld[key] = false;
                keyHandled = false;
                focusKeyReleased(key);
                if (!keyHandled || focusedObject == -1) {
                    if (!levelActive) {
                        menuKeyReleased(key);
                    } else {
                        levelKeyReleased(key);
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
                return keysHeld[code];
            }
        } else {
            // For example, code 0x00030010 checks the three key codes at dataTable[16..18].
            for (int offset = 0; offset < code >> 16; offset++) {
                short keyCode;
                if ((keyCode = dataTable[(code & 0xffff) + offset]) < 110 && keysHeld[keyCode]) {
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
        overlayDrawn = false;
        if (showingLoading) {
            if (drawLoadingBox) {
                String text = strings[18];
                // Appends one to three dots, cycling with each loading paint.
                for (int dot = 0; dot < 1 + loadingDots % 3; dot++) {
                    text = new StringBuffer().append(text).append(".").toString();
                }
                loadingDots++;
                int labelWidth;
                // The box is sized for the label with three dots plus a quarter of that width as
                // padding, so its size does not change as the dots cycle. For example, a 100-pixel
                // label gives a 125-pixel box.
                int boxWidth = (labelWidth = textWidth(0, new StringBuffer().append(strings[18]).append("...").toString())) + (labelWidth >> 2);
                int height = font.getHeight();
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
                drawText(0, text, 88 - (textWidth(0, new StringBuffer().append(strings[18]).append("...").toString()) >> 1), 104, 36);
                drawLoadingBox = false;
            } else {
                drawLoadingScreen();
            }
        } else if (!levelActive) {
            drawMenus();
        } else {
            drawLevel();
            if (playerMode != 2) {
                // Player coordinates are in 1/256 pixel units, so they are shifted by 8 to get
                // pixels. For example, 0x1A00 becomes 26.
                drawSprite(playerFrame, playerX >> 8, playerY >> 8, 3, 0);
            }
            drawObjects();
            if (popupVisible && popupKind() == 4) {
                drawPopup();
            }
            if (messageVisible && messageType != 5) {
                drawMessage();
            }
            drawPointer(pointerX, pointerY);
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
        loadingQueued = false;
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
}

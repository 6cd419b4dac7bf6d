import com.nokia.mid.sound.Sound;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[]    pixels;
    private static int      imageCount;
    private static int      selectedFrame;
    private static byte[]   chunkIend     = "IEND".getBytes();
    private static byte[]   readBuffer    = new byte[4096];
    private static byte[]   dataBuffer    = new byte[273383];
    private static int      selectedSprite;
    private static boolean  assetsReady;
    private static int      lineSpacing;
    private static byte[]   spriteBuffer  = new byte[273383];
    private static int      closedCount;
    private static int      jumpTarget;
    private static Sound[]  sounds;
    private static boolean  soundsMuted   = false;
    private static int      lastKey       = -1;

    // Mendapatkan tampilan layar pada permainan
    private static Graphics graphics      = null;
    private static int      frameBase;
    private static int      fadeAlpha;
    private static int      spriteOffsetX;
    private static int      cameraX4;
    private static int      spriteOffsetY;
    private static int      frameDelta;
    private static boolean  blinkOn;
    private static int      cameraY;
    private static int      remaining;
    private static int      cacheCount;
    private static int      cursorX;
    private static int      cursorY;
    private static byte[]   saveData;
    private static byte[]   scratchBuffer;
    private static short[]  dataTable;
    private static boolean  showKeyIcons;
    private static boolean  dirty;
    private static int      keyDown;
    private static String[] strings       = new String[0x109];
    private static boolean  paintRequested;
    private static Graphics backBuffer;
    private static boolean  inputLocked   = false;
    private static boolean  hasViewport;
    private static boolean  inMenu;
    private static GameMidlet midlet;
    private static GameScreen instance;
    private static boolean  isRendering;
    private static boolean  inDialog;
    private static boolean  dragging;

    private static int levelCounts[]   = new int[5];
    private static int cursorStack[]   = new int[5];
    private static int bonusSlots[]    = new int[9];

    private static int activeBtn;
    private static int currentItem;
    private static int itemCount;
    private static int coins;
    private static int animPhase;
    private static int animTarget;
    private static int averageDelta;
    private static int bonusTimer;
    private static int bestTime;
    private static int leftSpace;
    private static int rightMargin;
    private static int rightSpace;
    private static int selectedRow;
    private static int spriteCount;
    private static Sprite[] sprites;
    private static boolean animating;
    private static int selectedUnit;
    private static int queuedKey;
    private static boolean followCamera;
    private static int clipLeft;
    private static int clipTop;
    private static int clipWidth;
    private static int clipHeight;
    private static int mapOriginX;
    private static int pageCount;
    private static int listTopY;
    private static int anchorX;
    private static int anchorY;
    private static int currentPage;
    private static boolean isOptionsMenu;
    private static int savedItem;
    private static int savedSubItem;
    private static short[] sineTable;
    private static boolean hideHud;

    private static int introStep;                // 0, 1 = logo | 2 = layar judul bergulir
    private static int heapCapacity;
    private static int heapSize;
    private static int heapIndex;
    private static int heapRoot;
    private static boolean heapDirty2;
    private static int backupStage;
    private static int backupSub;
    private static boolean gameOver2;

    // Menyusun ulang halaman menu yang sedang aktif
    private static void layoutPage() {
        int level = levelCounts[activeBtn];
        // Offsets 2423, 2368 and 2437 index separate sections of dataTable: page index per level,
        // page records, and 4-short option records.
        short s = dataTable[level + 2423];
        coins = dataTable[2368 + s];
        animPhase = dataTable[2368 + (s + 1)];

        itemCount = 0;
        animTarget = 0;
        setSelectedFrame(0, false);
        int j = fontHeight(3) + 9;
        // Number of rows that fit between contentTop and y = 185, each row being the font height
        // plus 9 pixels of spacing.
        bonusTimer     = (185 - contentTop()) / j;

        // Jika animTarget terlewati, animTarget dikembalikan ke posisi yang sesuai
        while (animTarget > currentItem) {
            animTarget--;
        }

        while(animTarget + bonusTimer <= currentItem) {
            animTarget++;
        }

        if (coins == 0) {
            // Jika tampilan daftar pilihan
            int k = -1;

            // Option ids start at offset 3 of the page record; the count is at offset 2. Options
            // whose status (record field 2) is 2 are left out of the list entirely.
            for (int l = 3; l < dataTable[2368 + (s + 2)] + 3; l++) {
                short s1;
                if ((s1 = dataTable[2368 + (s + l)]) != -1 && dataTable[2437 + ((s1 << 2) + 2)] != 2) {
                    bonusSlots[itemCount] = s1;
                    if(k == -1 && dataTable[2437 + ((s1 << 2) + 2)] == 0)
                        k = itemCount;
                    itemCount++;
                }
            }

            // jika pilihan terpilih tidak aktif, pindah ke pilihan aktif pertama
            if(dataTable[2437 + ((bonusSlots[currentItem] << 2) + 2)] != 0 && k > -1) {
                currentItem = k;
            }
        } else if (coins == 1) {
            Object obj = "";
            short s3 = dataTable[2368 + (s + 2)];
            short k1 = dataTable[2368 + (s + 3)];
            switch (s3) {
                case 1:
                    obj = strings[k1];
                    if(level == 3)  {
                        obj = new StringBuffer().append(obj).append("\n\n").append(strings[111]).toString();
                    }
                    break;
                default:
                    break;
            }
            // A text page fills the area from contentTop down to y = 185 at x = 18, 140 pixels
            // wide.
            setViewport(3, ((String) (obj)), 18, contentTop(), 140, 185 - contentTop(), 0, 0, 15, false);
            setSelectedFrame(-1, false);
            // A text page counts as one item so the selection logic has something to point at.
            itemCount++;
        } else if (coins == 2) {
            initPanel(level);
        }

        if(level == 11) {
            if(backupStage != 0 && backupSub != 0) {
                savedItem = backupStage;
                savedSubItem = backupSub;
            }
            heapDirty2 = true;
        } else if(level == 12 || level == 10) {
            if(backupStage != 0 && backupSub != 0) {
                savedItem = backupStage;
                savedSubItem = backupSub;
            }
            heapDirty2 = true;
        } else if(level == 13) {
            showDialog(355, 104, 150);
        } else if(level == 9) {
            showDialog(44, 104, 150);
        } else if(level == 0) {
            if(isOptionsMenu) {
                restoreSession();
                isOptionsMenu = false;
                hideHud = false;
            } else {
                showDialog(199, 133, 150);
            }
            showMainMenu();
        } else if(level == 2) {
            stopGame();
            reset();
            loadMenu();
            playMusic(0);
            gameOver2 = true;
        } else {
            heapDirty2 = false;
            if(level != 7) {
                reset();
                loadMenu();
            }
        }
        updateBest();
    }

    /**
     * Saves the cursor of the current level before descending so popLevel can restore it;
     * activeBtn -1 means no level is stored yet. cursorStack and levelCounts hold 5 entries, so
     * nesting deeper than that throws.
     */
    private static void pushLevel(int i) {
        if (activeBtn >= 0)
            cursorStack[activeBtn] = currentItem;
        activeBtn++;
        levelCounts[activeBtn] = i;
        currentItem = 0;
        layoutPage();
    }

    private static void popLevel() {
        // Caller must ensure activeBtn > 0, otherwise index -1 is read.
        activeBtn--;
        currentItem = cursorStack[activeBtn];
        layoutPage();
    }

    // Mendapatkan posisi suatu pilihan pada halaman, -1 jika tidak ada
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
        if (coins != 0) {
            return 0;
        }

        int i = itemCount * (fontHeight(3) + 9);
        // Height is capped at the same 185-pixel bottom limit used by layoutPage.
        if (i > 185 - contentTop()) {
            i = 185 - contentTop();
        }
        return i;
    }

    // Membuka alamat dari properti aplikasi, lalu keluar jika berhasil
    private static void openMoreGames() {
        boolean r;

        r = openUrl(((MIDlet) midlet).getAppProperty("X-Mrg-GMG-URL"));

        if(r)
          exitApp();

    }

    private static void updateBest() {
        if (coins == 0) {
            int i     = fontHeight(3) + 9;
            bestTime = contentTop() + (currentItem - animTarget) * i;
        } else {
            bestTime  = -1;
        }

        // While a text block is being dragged there is no selected row to highlight.
        if(dragging)
            bestTime = -1;
    }

    private static void drawScrollHints(boolean flag, boolean flag1) {
        if(dirty)
            return;

        drawScrollBar(flag, flag1);
    }

    private static void drawButtons(int leftKey, int rightKey) {

        if(dirty) {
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

        backBuffer.setColor(0xE8F3F9);
        if(leftKey != -1)
            drawText(6, strings[leftKey], 2, 207, 36);

        // Right label is anchored at x = 174 and left at x = 2, 1 pixel above the icons at y =
        // 206.
        if(rightKey != -1)
            drawText(6, strings[rightKey], 174, 207, 40);

    }

    // Menggambar halaman menu yang sedang aktif
    private static void drawPage() {

        setClip(0, 0, 176, 208);

        boolean showUpScroller      = false;
        boolean showDownScroller    = false;

        if (dragging) {
            prepareDraw();

            int j = anchorY;
            backBuffer.setColor(0xE8F3F9);
            drawTextBlock(3, anchorX, j, mapOriginX >> 10);

            showUpScroller      = (currentPage > 0 || mapOriginX > 0);
            showDownScroller    = (currentPage < pageCount - 1);

            drawScrollHints(showUpScroller, showDownScroller);

            drawButtons(1, 2);
            return;
        }

        // Layar pembuka
        if (inDialog)
        {
            switch(introStep) {
                case 0:
                    backBuffer.setColor(0x000000);
                    backBuffer.fillRect(0, 0, 176, 208);
                    drawTile(1089, 88, 104, 3, 0);
                    // Each logo stays for 3000 ms of accumulated frame time before switching
                    // state.
                    heapRoot += frameDelta;
                    if(heapRoot > 3000)
                        setState(2);
                    break;

                case 1:
                    backBuffer.setColor(0x000000);
                    backBuffer.fillRect(0, 0, 176, 208);
                    drawTile(1088, 88, 104, 3, 0);
                    heapRoot  += frameDelta;
                    if(heapRoot > 3000)
                        setState(0);
                    break;

                case 2:
                    heapCapacity = 104;
                    backBuffer.setColor(0x175595);
                    backBuffer.fillRect(0, 0, 176, 26);
                    // The 175-pixel-wide strip is drawn twice, offset by heapIndex, so the scroll
                    // wraps without a gap across the 176-pixel screen.
                    for(int i2 = heapIndex % 175; i2 < 176; i2 += 175) {
                        drawTile(1085, i2, 208, 36, 0);
                    }

                    drawTile(1086, 88, heapCapacity + (heapSize >> 18), 17, 0);
                    drawTile(1087, 88, 3, 17, 0);
                    // heapRoot >> 3 & 0x1ff indexes a 512-entry sine table; the title bobs by
                    // heapSize >> 18 pixels.
                    heapSize = -sineTable[heapRoot >> 3 & 0x1ff] << 8;
                    heapIndex = -(heapRoot * 175 / 240 >> 4);
                    heapRoot          += frameDelta;
                    // After 5000 ms the title screen continues as if the key from dataTable[18]
                    // minus 50 had been pressed.
                    if(heapRoot >= 5000)
                        instance.keyPressed(dataTable[18] - 50);
                    break;

                default:
                    break;
            }

            drawButtons(108, -1);
            return;
        }

        isRendering = true;

        prepareDraw();

        int k6 = contentTop();
        int currentKey              = -1;

        int i5;
        // Right soft key label: 5 inside a submenu, 8 in the menu at top level, 7 otherwise.
        if (activeBtn > 0)
            i5 = 5;
        else if (inMenu)
            i5 = 8;
        else
            i5 = 7;

        switch (coins) {
            case 0:
                for (int i6 = animTarget; i6 < itemCount && i6 - animTarget < bonusTimer; i6++) {
                    int j6 = bonusSlots[i6] << 2;
                    // jenis, nilai, status dan label pilihan
                    short s27 = dataTable[j6 + 2437];
                    short s28 = dataTable[2437 + (j6 + 1)];
                    short s29 = dataTable[2437 + (j6 + 2)];
                    short s30 = dataTable[2437 + (j6 + 3)];

                    Object obj10;
                    int k7 = 0xE8F3F9;
                    obj10 = strings[s30];
                    // pilihan hidup/mati
                    if(s27 == 4) {
                        obj10 = new StringBuffer().append(((String) (obj10))).append(" : ").toString();
                        if(saveData[s28] == 1) {
                            obj10 = new StringBuffer().append(((String) (obj10))).append(strings[9]).toString();
                        } else {
                            obj10 = new StringBuffer().append(((String) (obj10))).append(strings[10]).toString();
                        }
                    }

                    int x = 88;
                    // pilihan dengan ikon nilai
                    if(s27 == 5) {
                        obj10 = new StringBuffer().append(((String) (obj10))).append(" : ").toString();
                        int k9 = textWidth(3, ((String) (obj10)));

                        // Centres label plus a 39-pixel icon on x = 88 and places the icon just
                        // after the label text.
                        int iconX = 88 - (k9 + 39 >> 1) + k9;
                        x = iconX - (k9 >> 1);

                        if(s28 == 0) {
                            drawIcon(iconX, k6 + 4, fontHeight(3), saveData[1]);
                        } else {
                            drawIcon(iconX, k6, fontHeight(3), saveData[s28]);
                        }
                    }

                    if(s29 == 1) {
                        k7 = 0xE8F3F9;
                    } else if(i6 == currentItem) {
                        k7 = 0xFFDF94;
                        if(s27 == 4)
                            currentKey = 6;
                        else if(s27 == 5) {
                            if(s28 == 0)
                                currentKey = saveData[1] != 0 ? 10 : 9;
                            else
                                currentKey = saveData[s28] != 0 ? 10 : 9;
                        } else
                            currentKey = 4;
                    }

                    backBuffer.setColor(k7);

                    int fontName13 = i6 == currentItem ? 6 : 3;
                    drawText(fontName13, ((String) (obj10)), x, k6 + 4, 0x11);
                    // panah kiri dan kanan di samping pilihan terpilih
                    if((s27 == 5 || s27 == 6) && i6 == currentItem) {
                        int m12 = textWidth(3, new StringBuffer().append(strings[s30]).append(s27 == 5 ? " : " : "").toString());
                        int rowY = k6 + 4;
                        // Width between the arrows: label width plus the icon (39) or 1, plus 2
                        // pixels of padding each side.
                        int a5 = m12 + (s27 == 5 ? 39 : 1) + 2 + 2;
                        if(!dirty) {
                            int midY = rowY + (fontHeight(3) >> 1);
                            int half = fontHeight(3) >> 1;
                            int halfWidth = a5 >> 1;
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
                            // panah yang menempel di tepi layar hanya tampil berkedip
                            if (!clamped || blinkOn) {
                                backBuffer.setColor(0xE8F3F9);
                                drawTriangle(left - 1, midY - half, left - size, midY, left - 1, midY + half);
                                drawTriangle(right + 1, midY - half, right + size, midY, right + 1, midY + half);
                            }
                        }
                    }

                    k6 += fontHeight(3) + 9;
                }

                if(animTarget > 0)
                    showUpScroller = true;

                if(animTarget < itemCount - bonusTimer)
                    showDownScroller = true;

                drawScrollHints(showUpScroller, showDownScroller);
                drawButtons(currentKey, i5);
                return;

            case 1:
                backBuffer.setColor(0xE8F3F9);
                drawTextBlock(3, 18, listTopY, mapOriginX >> 10);
                showUpScroller   = (currentPage > 0 || mapOriginX > 0);
                showDownScroller = (currentPage < pageCount - 1);
                drawScrollHints(showUpScroller, showDownScroller);
                drawButtons(-1, i5);
                return;

            case 2:
                drawPanel(levelCounts[activeBtn]);
                break;

            default:
                break;
        }

    }

    // Menggambar ikon tombol sebagai ganti teksnya, jika ada
    private static boolean drawKeyHint(boolean isLeft, int key) {
        // With key icons enabled, soft-key label ids map to tile ids; unmapped ids, or icons
        // disabled, fall back to drawing text.
        int k2 = key;
        if(showKeyIcons) {

             switch(k2) {
                case 1:
                case 4:
                case 6:
                case 9:
                case 10:
                    k2 = 19;
                    break;

                case 2:
                case 7:
                    k2 = 21;
                    break;

                case 5:
                case 8:
                case 78:
                    k2 = 17;
                    break;

                case 23:
                    k2 = 23;
                    break;

                case 24:
                    k2 = 27;
                    break;

                case 25:
                case 108:
                    k2 = 25;
                    break;

                default:
                    k2 = -1;
                    break;
            }

            if(k2 != -1)
                key = k2;
            else
                key = -1;
        } else {
            key = -1;
        }

        if(key == -1)
            return false;

        int anchor = isLeft ? 36 : 40;

        int k3 = 2;
        // Anchor 40 includes the right flag (8), so the icon is placed at the right edge x = 174;
        // anchor 36 puts it at x = 2.
        if((anchor & 0xd) == 8)
            k3 = 174;

        drawTile(key, k3, 206, anchor, 0);
        return true;
    }

    // Untuk mengatur suara
    private static void adjustVolume(int i, int j) {

        if(i == 0) {
            // Previous volume, used below to detect a switch between muted and audible.
            byte b = saveData[1];
            // j == 100 toggles between silent and full volume (64); other values step by 8 and
            // wrap between 0 and 64.
            if(j == 100) {
                if(saveData[1] > 0) {
                    saveData[1] = 0;
                } else {
                    saveData[1] = 64;
                }
            } else if(j > 0) {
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
            if(saveData[1] == 0 && b != 0 || saveData[1] != 0 && b == 0)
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
        int spriteId2;
        spriteId2 = selectById(spriteId);

        // Frames are kept in 10-bit fixed point; adding 0x200 (half of 1024) before shifting
        // rounds to the nearest frame, e.g. 2.6 frames = 2662 becomes (2662 + 512) >> 10 = 3.
        return wrapIndex(spriteId2, frameOffset(spriteId2) + 0x200 >> 10);
    }

    private static int getSpriteFrame(int spriteId) {
        return sprites[spriteId].values[2] >> 10;
    }

    private static int frameOffset(int spriteId) {
        return interpolateFrame(sprites[spriteId].values[5], sprites[spriteId].values[2], cameraX4 - sprites[spriteId].values[4], sprites[spriteId].values[3]);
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
        sprites[spriteId].values[4] = cameraX4;
    }

    private static void prevFrame(int spriteId) {
        int spriteId2;
        if ((spriteId2 = selectById(spriteId)) != -1) {
            setSpriteFrame(spriteId2, getSpriteFrame(spriteId2) - 1);
        }
    }

    private static void nextFrame(int spriteId) {
        int spriteId2;
        if ((spriteId2 = selectById(spriteId)) != -1) {
            setSpriteFrame(spriteId2, getSpriteFrame(spriteId2) + 1);
        }
    }

    // direction 2 dijalankan seperti 0
    private static void applyAction(int spriteId, int value, int direction) {
        // The loop body always returns after one pass; direction 2 runs the direction-0 action
        // once and then exits without acting on direction 1.
        while (spriteId != -1) {

            switch (direction) {
                case 2:
                    applyAction(spriteId, value, 0);
                    direction = 1;
                    break;

                case 0:
                    switch (value) {
                        case 1:
                            prevFrame(sprites[spriteId].index);
                            break;

                        case 2:
                            nextFrame(sprites[spriteId].index);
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

    private static void resumeSprite(int id) {
        if (sprites[id].looping)
        {
            selectIndex(id);
        }
    }

    private static void closeMenu(boolean flag) {
        if (!animating) {
            animating = true;
            if (spriteCount > 0) {
                if(queuedKey != -1)
                {
                    dispatchAction(queuedKey, 9, false);
                    queuedKey  = -1;
                }
                followCamera = false;
                if (selectedUnit == -1) {
                    int id;
                    if ((id = selectById(0)) != -1) {
                        resumeSprite(id);
                    }
                }
            }
        }
    }

    private static int getSpriteScreenX(int spriteId) {
        int val;
        val = spriteX(spriteId);

        // Sprite yang ditandai digeser menjauhi tengah area tampilan
        if (sprites[spriteId & 0xf0ffffff].flipped) {
            if (val < clipLeft + (clipWidth >> 1)) {
               val -= leftSpace;
            } else {
                val += rightMargin;
            }
        }
        return val;

    }

    private static int getSpriteScreenY(int spriteId) {
        int val;
        val = spriteY(spriteId);

        // Sprite yang ditandai digeser menjauhi tengah area tampilan
        if (sprites[spriteId & 0xf0ffffff].flipped) {
            if (val < clipTop + (clipHeight >> 1)) {
               val -= selectedRow;
            } else {
                val += rightSpace;
            }
        }
        return val;
    }

    // Membandingkan kedekatan dua kotak terhadap kotak acuan; 0 sama, -1 pertama, 1 kedua
    private static int selectBetterSprite(int baseX, int baseWidth, int firstX, int firstWidth,
            int secondX, int secondWidth, int spare, int baseY, int baseHeight, int firstY,
            int firstHeight, int secondY, int secondHeight) {

        int distanceX               = baseX + (baseWidth >> 1) - (firstX + (firstWidth >> 1));
        if(distanceX < 0)
            distanceX               = -distanceX;

        int distanceX2              = baseX + (baseWidth >> 1) - (secondX + (secondWidth >> 1));
        if(distanceX2 < 0)
            distanceX2              = -distanceX2;

        int distanceY               = baseY + (baseHeight >> 1) - (firstY + (firstHeight >> 1));
        if(distanceY < 0)
            distanceY               = -distanceY;

        int distanceY2              = baseY + (baseHeight >> 1) - (secondY + (secondHeight >> 1));
        if(distanceY2 < 0)
            distanceY2              = -distanceY2;

        // Scores each candidate by horizontal distance over squared Euclidean distance, scaled by
        // 2^16; a larger score wins. If a candidate's centre coincides with the base centre the
        // divisor is zero and this throws ArithmeticException.
        int distance                = (distanceX << 16) / (distanceX * distanceX + distanceY * distanceY);
        int distance2               = (distanceX2 << 16) / (distanceX2 * distanceX2 + distanceY2 * distanceY2);

        if(distance == distance2)
            return 0;
        else if(distance > distance2)
            return -1;
        else
            return 1;
    }

}

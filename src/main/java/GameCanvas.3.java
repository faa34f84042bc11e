import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas driving a mode state machine from one thread, at about 15 frames per second.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public static Graphics graphics;

    /**
     * Nothing is drawn until the constructor sets vibrationEnabled after setMode(1).
     */
    public final void paint(Graphics graphics) {
        if (vibrationEnabled) {
            if (viewportWidth == 1) {
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
            }

            if (viewportWidth == 2) {
                drawStepImage(graphics);
            }
            if (viewportWidth == 3) {
                drawLoading(graphics);
            }

            if (viewportWidth == 7 || viewportWidth == 4) {
                GameUi.paint(graphics);
            }

            if (viewportWidth == 5) {
                drawTransition(graphics);
            }

            if (viewportWidth == 6) {
                drawGame(graphics);
            }
        }
    }

    public final void keyPressed(int key) {
        // Any key press pushes the idle deadline 60 s ahead; mode 6 leaves the match once the
        // clock passes it.
        lastFrameTime = System.currentTimeMillis() + 60000L;
        // Only the low byte of the key code is used, so a negative code such as -1 maps to entry
        // 255. The new bits replace earlier ones, so only the last key pressed counts.
        if (packedData != null) playerX = packedData[key & 0xFF] & 255;
    }

    public final void keyRepeated(int key) {
    }

    public final void keyReleased(int key) {
        // Any release clears all input bits, even if another key is still down.
        playerX = 0;
    }

    /**
     * Synchronized so that two calls cannot start two loops.
     */
    public final synchronized void start() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * A null thread fails the while check in run after the current frame.
     */
    private static synchronized void stopThread() {
        gameThread = null;
    }

    private static void initAssets() {
        // coins is 3 from setMode(1), so this runs on the fourth frame of mode 1 (2, 1, 0, then
        // -1), after the black screen has been painted. setMode(2) below keeps it from running
        // twice.
        if (--coins < 0) {
            // Maps the low byte of a key code to the game's input bits
            packedData = new byte[256];
            enemyY = new int[10];
            new GameUi(FIFAStreet2.midlet);
            packedData[50] = 4;
            packedData[56] = 8;
            packedData[52] = 1;
            packedData[54] = 2;
            packedData[53] = 16;
            packedData[35] = -128;
            packedData[42] = -128;
            packedData[49] = 5;
            packedData[51] = 6;
            packedData[55] = 9;
            packedData[57] = 10;
            packedData[253] = 1;
            packedData[252] = 2;
            packedData[255] = 4;
            packedData[254] = 8;
            packedData[251] = 16;
            packedData[250] = 64;
            packedData[249] = 32;
            attackTable = new int[2][];
            collisionMap = new int[2][15];
            animFrames = new int[2][4][77];
            tileIndex = new int[21];
            levelData = new byte[8][17];
            animImages = new Image[18];
            stringTable = new byte[18][];
            images = new Image[3];
            for (int i = 0; i < 3; i++) {
                // Entries 7, 8 and 9 of the archive become the three images shown by index timer
                // in mode 2.
                images[i] = extractImage(GameUi.archiveData, 7 + i);
            }
            setMode(2);
            isBossActive = false;
            jumpForce = 1;
        }
    }

    public final void run() {
        while (gameThread != null && FIFAStreet2.midlet != null) {
            int frameTime = (int) System.currentTimeMillis();
            // A hidden canvas makes mode 6 leave the match on its next frame.
            if (!isShown()) isGameOver = true;

            switch (viewportWidth) {
                case 1:
                    initAssets();
                    break;
                case 2:
                    updateCountdown();
                    break;
                case 3:
                    updateTransitionIn();
                    break;
                case 4:
                case 7:
                    GameUi.onKey(playerX);
                    // Cleared after delivery so each press reaches GameUi only once.
                    playerX = 0;
                    break;
                case 5:
                    updateFade();
                    break;
                case 6:
                    if (FIFAStreet2.midlet == null) break;
                    if (!isGameOver && System.currentTimeMillis() <= lastFrameTime) {
                        updateGame();
                    } else {
                        isGameOver = false;
                        playerY = 7;
                        setMode(3);
                    }
                    break;
            }

            repaint();
            serviceRepaints();

            // Aim for about 66 ms per frame, sleeping at least 10 ms
            int sleepTime = 66 - ((int) System.currentTimeMillis() - frameTime);
            // For example, a 20 ms frame sleeps 46 ms, and a 70 ms frame still sleeps 10 ms, so
            // the check below always passes.
            if (sleepTime < 10) sleepTime = 10;
            if (sleepTime > 0) {
                try {
                    Thread.sleep(sleepTime);
                } catch (Exception e) {

                }
            }

            try {
                Thread.yield();
            } catch (Exception e) {
            }

            // Stopping after the frame lets the last paint finish; setMode ignores all changes
            // once the mode is 8.
            if (viewportWidth == 8) {
                stopThread();
                midlet.notifyDestroyed();
            }
        }
    }

    private static void drawFade(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 128, 128);
        graphics.fillRect(0, 0, 128, 128);
        GameUi.drawLoadingBar(graphics, -enemyCount);
    }

    private static void updateFade() {
        enemyCount--;
        if (enemyCount == 0) {
            GameUi.release();
            releaseImages();
        }
        // enemyCount starts at 20, so the screen waits 20 frames and frees images on the frame it
        // reaches 0. It then runs load steps 0 to 14, one per frame, and switches to playerY after
        // step 14.
        if (enemyCount <= 0) {
            // Steps 1 and 2 only allocate fresh arrays when viewportHeight is not 7.
            loadStage(viewportHeight != 7, -enemyCount);
            if (-enemyCount == 14) {
                setMode(playerY);
            }
        }
    }

    private static void drawTransition(Graphics graphics) {
        drawFade(graphics);
    }

    /**
     * Same countdown as updateFade, but each step goes to GameUi.onEvent; offset 35 applies when
     * viewportHeight is 9, as set by mode 9.
     */
    private static void updateTransitionIn() {
        enemyCount--;
        if (enemyCount <= 0) {
            int offset = 0;
            if (viewportHeight == 9) offset = 35;
            GameUi.onEvent(-enemyCount, offset);
            if (-enemyCount == 14) setMode(playerY);
        }
    }

    private static void drawLoading(Graphics graphics) {
        drawFade(graphics);
    }

    private static void updateCountdown() {
        int elapsed;
        // Casting the time to int keeps the difference right across wrap-around while the gap
        // stays below 2^31 ms. Every 2000 ms the next image is shown; after the third, the images
        // are dropped and loading leads to mode 4.
        if ((elapsed = (int) System.currentTimeMillis() - coins) > 2000) {
            coins = (int) System.currentTimeMillis();
            timer++;
            if (timer == 3) {
                for (int i = 0; i < 3; i++) images[i] = null;
                images = null;
                playerY = 4;
                setMode(3);
            }
            System.gc();
        }
    }

    private static void drawStepImage(Graphics graphics) {
        graphics.setGrayScale(255);
        graphics.fillRect(0, 0, 128, 128);
        graphics.drawImage(images[timer], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static void loadStage(boolean reload, int stage) {
        System.gc();

        // Any exception in a step is swallowed, so a failed step leaves its fields null and
        // loading still moves on to the next step.
        try {
            switch (stage) {
                case 1:
                    if (reload) {
                        mapLayers = new int[2][4];
                        particleX = new int[4];
                        particleY = new int[4];
                        fontData = new byte[2][384];
                        soundData = new byte[24];
                        musicData = new byte[32];
                        dialogText = new byte[8];
                        menuText = new byte[32];
                    }
                    return;
                case 2:
                    if (reload) {
                        spriteData = new byte[37];
                        for (int i = 0; i < 37; i++) {
                            spriteData[i] = -1;
                        }
                    }
                    return;
                case 3:
                    animImages[0] = loadImage("/pitch.png");
                    break;
                case 4:
                    break;
                case 5:
                    // Steps depend on their order: step 6 uses animImages[0] from step 3 and
                    // stringTable[0] from this step, and step 8 must run before setMode(6) draws
                    // through graphics.
                    GameUi.archiveData = loadResource("/f2.bin", 6788);
                    stringTable[0] = extractBytes(GameUi.archiveData, 11);
                    stringTable[4] = extractBytes(GameUi.archiveData, 7);
                    stringTable[6] = extractBytes(GameUi.archiveData, 0);
                    stringTable[12] = extractBytes(GameUi.archiveData, 10);
                    stringTable[1] = extractBytes(GameUi.archiveData, 1);
                    stringTable[9] = extractBytes(GameUi.archiveData, 3);
                    animImages[6] = GameCanvas.extractImage(GameUi.archiveData, 8);
                    animImages[12] = GameCanvas.extractImage(GameUi.archiveData, 9);
                    animImages[1] = GameCanvas.extractImage(GameUi.archiveData, 2);
                    stringTable[0] = extractBytes(GameUi.archiveData, 11);
                    animImages[9] = GameCanvas.extractImage(GameUi.archiveData, 4);
                    FIFAStreet2.loadSharedData();
                    stringTable[2] = extractBytes(GameUi.archiveData, 14);
                    // Both frame tables are held in locals because the archive is dropped below
                    // before extractFrame runs.
                    byte[] frameData = extractBytes(GameUi.archiveData, 12);
                    byte[] frameData2 = extractBytes(GameUi.archiveData, 13);
                    spawnTable = buildSinTable();
                    initLookupTables();
                    GameUi.archiveData = null;
                    System.gc();
                    int first = GameUi.matchStats[11];
                    collisionMap[0][10] = first;
                    animImages[2] = GameCanvas.extractFrame(frameData2, frameData, 2770, first);
                    int second = GameUi.matchStats[12];
                    collisionMap[1][10] = second;
                    animImages[3] = GameCanvas.extractFrame(frameData2, frameData, 2770, second);
                    // Index 10 ends up holding matchStats[4] and matchStats[5]; the values from 11
                    // and 12 only picked the frames above.
                    collisionMap[0][10] = GameUi.matchStats[4];
                    collisionMap[1][10] = GameUi.matchStats[5];
                    System.gc();
                    break;
                case 6:
                    setMapData(animImages[0], stringTable[0], 49, 20);
                    buildPitchImage();
                    break;
                case 7:
                    animImages[8] = logoImage;
                    stringTable[8] = saveBuffer;
                    break;
                case 8:
                    screenImage = Image.createImage(128, 20);
                    graphics = screenImage.getGraphics();
                    break;
            }
            return;
        } catch (Exception ignored) {
        }
    }

    public static void releaseImages() {
        for (int i = 0; i < 18; i++) {
            animImages[i] = null;
            stringTable[i] = null;
        }

        fontImage = null;
        hudImage = null;
        inputBuffer = null;
        screenImage = null;
        graphics = null;
        FIFAStreet2.releaseSharedData();
    }

    private static void buildPitchImage() {
        // 40 by 24 holds a 5 by 3 grid of 8 by 8 cells, one per entry of sizes.
        fontImage = Image.createImage(40, 24);
        Graphics graphics;
        (graphics = fontImage.getGraphics()).setClip(0, 0, 128, 128);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 128, 128);

        for (int i = 0; i < 15; i++) {
            byte[] sizes;
            byte sizeByte;
            // Source offsets are x = (size >> 7) << 3 and y = size & 127. For example, i = 5 gives
            // sizeByte 7, size 56 and cell (0, 8), so hudImage is drawn at (0, -48) and the 8x8
            // clip shows its rows 56 to 63.
            int size = (sizeByte = (sizes = new byte[]{2, 2, 2, 2, 3, 7, 7, 7, 7, 8, 7, 7, 7, 7, 8})[i]) * 8;
            int col = i % 5 * 8;
            int row = i / 5 * 8;
            graphics.setClip(col, row, 8, 8);
            graphics.drawImage(hudImage, col - (size >> 7 << 3), row - (size & 127), 20);
        }

    }

    /**
     * Needs the arrays allocated by load step 1; setMode(6) calls it each time the match screen
     * opens.
     */
    private static void resetArrays() {
        for (int i = 0; i < 24; i++) {
            soundData[i] = 0;

            if (i < 2) {
                soundData[i] = -0x20;
            }

            if (i > 21) {
                soundData[i] = 0xE;
            }
        }

        for (int i = 0; i < 32; i++) {
            musicData[i] = 0;

            if (i < 4) {
                musicData[i] = 0x38;
            }

            if (i > 27) {
                musicData[i] = -0x7D;
            }

            menuText[i] = 0;
            // i >> 2 maps the 32 indices onto dialogText's 8 entries, and slot >> 1 maps them onto
            // the 4 entries of the mapLayers rows and particle arrays. These sizes must match
            // those set in load step 1.
            int slot = i >> 2;
            dialogText[slot] = 0;
            int pair = slot >> 1;
            mapLayers[0][pair] = -1;
            mapLayers[1][pair] = -1;
            particleY[pair] = -1;
            particleX[pair] = -1;
        }

        speedBoost = 0;

        for (int i = 0; i < 384; i++) {
            fontData[0][i] = 0;
            fontData[1][i] = 0;
        }

        health = 1000;
        ammo = -1;
    }

    public static int readUShort(byte[] data, int offset) {
        // Little-endian: bytes 0x34, 0x12 give 0x1234 (4660).
        return (data[offset] & 255) | ((data[offset + 1] & 255) << 8);
    }

    public static int readUByte(byte[] data, int offset) {
        return data[offset] & 255;
    }

    public static void setMode(int mode) {
        // Mode 8 is final; every later call is ignored.
        if (viewportWidth == 8) return;

        // Clears pending input so a key from the old mode is not acted on in the new one.
        playerX = 0;
        viewportWidth = mode;
        switch (mode) {
            case 1:
                coins = 3;
                break;
            case 2:
                coins = (int) System.currentTimeMillis();
                break;
            case 3:
                enemyCount = 20;
                releaseImages();

                if (GameUi.archiveData == null) {
                    // Kept when already loaded; mode 5 nulls it so that load step 5 reads the
                    // other archive.
                    GameUi.archiveData = loadResource("/f1.bin", 20753);
                }

                GameUi.unloadFonts();
                GameUi.prepareScreen(0, 0x2, -1);
                break;
            case 5:
                isGameOver = false;
                enemyCount = 20;
                GameUi.archiveData = null;

                GameUi.prepareScreen(-1, -1, 3);
                break;
            case 6:
                // Match state is built only while isRunning is set; it is cleared below, so
                // re-entering mode 6 keeps the match.
                if (isRunning) {
                    stageIndex = 0;
                    cooldown = 0;
                    for (int i = 0; i < 21; i++) {
                        tileIndex[i] = 0;
                    }
                    menuIndex = 0;
                    int side = menuIndex ^ 1;
                    initSprite(collisionMap[0], 0, side);
                    initSprite(collisionMap[1], 1, side ^ 1);
                    int diff;
                    // A settings[1] below 5 puts the difference at index 5 of side 0, and above 5
                    // of side 1. For example, 3 gives collisionMap[0][5] = 2, and 5 changes
                    // neither.
                    if ((diff = GameUi.settings[1] - 5) < 0) {
                        collisionMap[0][5] = -diff;
                    }

                    if (diff > 0) {
                        collisionMap[1][5] = diff;
                    }

                    setActionMode(collisionMap[0], 0, true);
                    setActionMode(collisionMap[1], 0, true);
                    isDirty = true;
                    isFullscreen = true;
                    isMuted = false;
                    isLoaded = false;
                    isRunning = false;
                    setSubMode(1);
                    frameCounter = 0x40000000;

                    tileFlags = tileIndex;
                    initUnits();
                    isPaused = beginEngagement(animFrames[0][2], 0);

                    updateUnits(true);
                    attackTable[0][30] = 0;
                }

                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
                drawHud(graphics, true);
                resetArrays();
                // Starts the 60 s idle deadline that keyPressed renews.
                lastFrameTime = System.currentTimeMillis() + 60000L;
                break;
            case 7:
                GameUi.openScreen(37, 0);
                break;
            case 9:
                playerY = 4;
                viewportHeight = 9;

                for (int i = 0; i <= 1; i++) {
                    GameUi.stats[0 + i] = collisionMap[i][5];
                    GameUi.stats[2 + i] = collisionMap[i][12];
                    GameUi.stats[6 + i] = collisionMap[i][11];
                    GameUi.stats[8 + i] = collisionMap[i][13];
                    // Index 6 is stored divided by 1000.
                    GameUi.stats[4 + i] = collisionMap[i][6] / 1000;
                    GameUi.stats[10 + i] = collisionMap[i][14];
                }

                // Each flag replaces the copied index 5 values with 5 to 0 or 0 to 5 and is
                // cleared once used.
                if (GameUi.cheatActive[0]) {
                    GameUi.cheatActive[0] = false;
                    GameUi.stats[0] = 5;
                    GameUi.stats[1] = 0;
                }

                if (GameUi.cheatActive[1]) {
                    GameUi.cheatActive[1] = false;
                    GameUi.stats[0] = 0;
                    GameUi.stats[1] = 5;
                }

                // With playerY 4 and viewportHeight 9, the load sequence uses offset 35 and ends
                // in mode 4.
                setMode(3);
        }
    }

    private static void setSubMode(int subMode) {
        timer = subMode;
        switch (subMode) {
            case 1:
                attackTable[0] = animFrames[0][2];
                attackTable[1] = animFrames[1][0];
                // 40 frames, about 2.6 s at 66 ms per frame, before sub-mode 0x20.
                coins = 40;
                return;
            case 4:
                coins = 4;
                setActionMode(collisionMap[0], 4, true);
                setActionMode(collisionMap[1], 4, true);
                return;
            case 0x20:
                isLoaded = true;
                stateFlag = 0;
                cooldown = 0;
                playerX = 0;
                resetState();
                return;
            case 0x40:
                setActionMode(collisionMap[0], 10, animFrames[0][0][17] < 17 || animFrames[0][0][17] > 20);
                setActionMode(collisionMap[1], 10, animFrames[1][0][17] < 17 || animFrames[1][0][17] > 20);
                updateArms();
                return;
            case 0x80:
                tileIndex[0] = animFrames[menuIndex][0][0];
                tileIndex[1] = animFrames[menuIndex][0][1];
                tileIndex[2] = 0;
                tileIndex[6] = 0;
                tileIndex[7] = 0;
                tileIndex[8] = 0;
                beginEngagement(animFrames[menuIndex][0], menuIndex);
                attackTable[menuIndex] = animFrames[menuIndex][0];
                applyActionState(animFrames[menuIndex][0], collisionMap[menuIndex], 0x300000, collisionMap[menuIndex][4] == 0 ? 0x9E0000 : 0x20000, 15);
                updateArms();
                coins = 40;
                return;
            case 0x100:
                // Counts up in updateGame; sub-mode 0x20 follows at 50.
                coins = 0;
                collisionMap[menuIndex][8] = collisionMap[menuIndex][6];
                return;
            default:
                return;
        }
    }

    private static void updateGame() {
        isPaused = tileIndex[10] == 0;
        // Bit 32 comes from key code low byte 249 in packedData and ends the match.
        if ((playerX & 32) != 0) {
            isGameOver = true;
        }
        // Sub-modes that break out of this block skip the shared step below; only 32, 64 and 128
        // reach it.
        frame:
        {
            switch (timer) {
                case 1:
                    if (--coins < 0) {
                        setSubMode(0x20);
                    }
                    break frame;
                case 4:
                    if (--coins < 0) {
                        setMode(9);
                    }
                    break frame;
                case 8:
                    tileFlags = animFrames[menuIndex ^ 1][cursorY];
                    coins--;
                    if (coins < 0) {
                        // While both sides are below settings[2] at index 5, play goes on with
                        // sub-mode 0x80; otherwise sub-mode 4 ends the match after 4 more frames.
                        if (collisionMap[0][5] < GameUi.settings[2] && collisionMap[1][5] < GameUi.settings[2]) {
                            setSubMode(0x80);
                        } else {
                            setSubMode(4);
                        }
                    }
                    updateUnits(true);
                    stepPlayer(true);
                    break frame;
                case 16:
                    coins--;
                    if (coins < 0) {
                        if (collisionMap[0][5] < GameUi.settings[2] && collisionMap[1][5] < GameUi.settings[2]) {
                            setSubMode(0x80);
                        } else {
                            setSubMode(4);
                        }
                    }
                    stepPlayer(true);
                    break frame;
                case 32:
                    updateEntities();
                    if (attackTable[0] == enemyX || attackTable[1] == enemyX) {
                        enemyX = null;
                    }
                    break;
                case 64:
                case 128:
                    break;
                case 256:
                    playerX = 0;
                    tileFlags = tileIndex;
                    coins++;
                    stepCar(attackTable[0], 0);
                    stepCar(attackTable[1], 1);
                    updateOpponents();
                    if (++stateFlag > 28) stateFlag = 28;
                    updateUnits(false);
                    stepPlayer(false);
                    if (coins >= 50) {
                        setSubMode(0x20);
                    }
                    break frame;
                default:
                    break frame;
            }
            if (timer == 0x80 && animFrames[menuIndex][0][17] == 2) {
                applyActionState(animFrames[menuIndex][0], collisionMap[menuIndex], 0, 0, 15);
                isPaused = beginEngagement(animFrames[menuIndex][0], menuIndex);
            }

            if (cooldown > 0) cooldown--;

            tileFlags = tileIndex;

            if (pauseCounter > 0) {
                pauseCounter--;
            }

            // Counts down once per frame from 1000, then restarts and resets ammo.
            if (health-- <= 0) {
                health = 1000;
                ammo = -1;
            }
            updateOpponents();
            gravity = 1000;
            scrollY = 0;
            scrollX = -1;
            stepCar(attackTable[0], 0);
            stepCar(attackTable[1], 1);
            // Only sub-mode 32 reads action input here, since 64 and 128 fall in 0xC0.
            if ((timer & 0xC0) == 0) {
                if (menuIndex == 1 || isPaused) {
                    if ((playerX & 16) != 0) {
                        // Holding bit 16 adds 20 per frame, up to 100. On release, a value above
                        // 50 sets isMuted and one from 6 to 50 sets isBossActive. Starting from 5,
                        // two held frames give 45 (isBossActive) and three give 65 (isMuted).
                        actionTimer += 20;
                        if (actionTimer > 100) actionTimer = 100;
                    } else if (actionTimer > 5) {
                        if (actionTimer > 50) {
                            isMuted = true;
                        } else {
                            isBossActive = true;
                        }
                        actionTimer = 5;
                    }
                }

                if (isPlayerDead || isBossActive) {
                    delay--;
                    // && binds tighter than ||: menuIndex 1 alone qualifies; otherwise isPaused is
                    // needed and attackTable[0][17] must not be 5 or 22.
                    if (menuIndex == 1 || isPaused && attackTable[0][17] != 5 && attackTable[0][17] != 22) {
                        findNearestTargets();
                        isPlayerDead = false;
                        isBossActive = false;
                        setActiveSprite(0, jumpForce, 10);
                        if (++jumpForce > 3) {
                            jumpForce = 1;
                        }
                    }
                }
            }
            selectTrackTarget(scrollX, scrollY, gravity);
            updateUnits(true);
            stepPlayer(true);
        }
        // These are reference comparisons: the array is dropped only when it is the same object.
        if (particleLife == enemyX) enemyX = null;
        if (particleLife == enemyTypes) enemyTypes = null;
    }

    public static MIDlet midlet;
    public static Image logoImage = null;
    public static byte[] saveBuffer = null;
    public static int playerX;
    public static int playerY;
    public static int lives;
    public static int[][][] animFrames;
    public static int viewportWidth;
    public static int viewportHeight;
    public static boolean isRunning;
    public static boolean isGameOver;
    public static byte[][] levelData;
    public static Image screenImage;
    private static long lastFrameTime;
    private static Thread gameThread;
    private static Image[] animImages;
    private static Image[] images;
    private static int stageIndex;
    private static int stateFlag;
    private static int health;
    private static int ammo;
    /**
     * Shared counter: in mode 1 it counts frames down to initAssets, in mode 2 it holds the start
     * time of the current image, and in mode 6 it counts the frames of the current sub-mode (down
     * from 40 or 4, or up from 0 towards 50).
     */
    private static int coins;
    /**
     * Index of the step image in mode 2; in mode 6 the match sub-mode, a single bit value (1, 4,
     * 8, 16, 32, 64, 128 or 256).
     */
    private static int timer;
    private static int enemyCount;
    private static int pauseCounter;
    private static int sceneIndex;
    private static int menuIndex;
    private static int cursorX;
    private static int cursorY;
    private static int frameCounter = 0;
    private static int speedBoost;
    private static int jumpForce;
    private static int gravity;
    private static int scrollX;
    private static int scrollY;
    private static int actionTimer;
    private static int cooldown;
    private static byte keyState;
    private static int[] tileMap;
    private static int[] tileFlags;
    private static int[] tileIndex;
    private static int[] enemyTypes;
    private static int[] enemyX;
    private static int[] enemyY;
    private static int delay;
    private static int[] spawnTable;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleLife;
    private static int[][] mapLayers;
    private static int[][] collisionMap;
    private static int[][] attackTable;
    private static boolean isPaused;
    private static boolean vibrationEnabled;
    private static boolean isLoaded;
    private static boolean isDirty;
    private static boolean isFullscreen;
    private static boolean isMuted;
    private static boolean isPlayerDead;
    private static boolean isBossActive;
    private static byte[] packedData;
    private static byte[][] stringTable;
    private static byte[][] fontData;
    private static byte[] dialogText;
    private static byte[] menuText;
    private static byte[] soundData;
    private static byte[] musicData;
    private static byte[] spriteData;
    private static Image fontImage;
    private static byte[] inputBuffer;
    private static Image hudImage;

    public GameCanvas(MIDlet midlet) {
        GameCanvas.midlet = midlet;
        setMode(1);
        vibrationEnabled = true;
    }
}

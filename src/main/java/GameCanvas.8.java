import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    private static Image scratchImage;
    public static Image backBuffer;
    public static Graphics backBufferGraphics;

    private static final int HEAVY_ICONS = 127;
    private static final int LIGHT_ICONS = 126;
    private static final int MISSILE_ICONS = 125;
    private static final int NO_SPRITE = 255;

    private static final int CORNER_TOP = 0;
    private static final int CORNER_RIGHT = 1;
    private static final int CORNER_BOTTOM = 2;
    private static final int CORNER_LEFT = 3;

    private static int[] hitTable;

    private static int difficulty2;
    public static int cursor;
    private static int cooldown;
    private static int cooldownLimit;
    private static int currentSide;
    private static int maxValue = 0;
    private static int scrollY = 0;
    private static int cameraState;
    private static int activeFlags;
    private static int letterboxHeight;
    private static int lastTurnDirection;

    private static int[] bufferIndexes;
    private static int[] playerState;
    private static int[] focusEntity;
    private static int[] activeTarget;
    private static int[] activeStats;
    private static int[] armOffsetX;
    private static int[] armOffsetY;
    private static int[] cursorTrack;

    private static int[][] entityStates;
    private static int[][] activeRefs;
    private static int[][] armStates;

    public static int[][][] carTemplates;

    private static byte[] drawQueue;
    private static byte[] heavyIconCodes;
    private static byte[] lightIconCodes;
    private static byte[] colIndexes;
    private static byte[] charBuffer;
    private static int blinkCounter;

    public static byte[][] messageTexts;
    public static byte[][] emblemData;

    private static Image[] spriteImages;
    private static Image[] secondaryImages;
    private static byte[][] dataChunks;

    private static int[] heavyIconPositions;
    private static int[] lightIconPositions;
    private static int[] missileIconPositions;

    private static Image mapTiles;
    private static byte[] mapData2;
    private static int mapWidth;
    private static int mapHeight;

    private static int[] cosTable;

    private static boolean flagB;

    private static void updateArms() {
        //  position the arm objects of both cars

        for (int carSide = 0; carSide <= 1; carSide++) {
            for (int armSlot = 0; armSlot < 4; armSlot++) {
                //  valid slots are 0 - 3

                int[] arm = carTemplates[carSide][armSlot];

                // Slot 0 is left where it is while its field [20] is 1; only the other slots are
                // repositioned then.
                if (armSlot == 0 && arm[20] == 1)
                    continue;

                int ax = armOffsetX[armSlot];
                int ay = armOffsetY[armSlot];

                if (carSide != currentSide)
                    ay += 40;


                if (entityStates[carSide][4] == 0) {
                    // The y offset is mirrored inside the 160-unit field (16.16 fixed point) for a
                    // car whose state [4] is 0, so both cars place their arms relative to their
                    // own end.
                    ay = (160 << 16) - ay;
                }

                applyActionState(arm, entityStates[carSide],
                                 ax, ay, 3);
            }
        }
    }

    private static void renderScene(Graphics g) {
        //  copy the tracked object's state
        System.arraycopy(activeStats, 0, bufferIndexes, 0, 10);

        //  offset view
        if (playerState[10] == 1 && activeRefs[currentSide] != null &&
            (difficulty2 & 0x20) != 0) {
            bufferIndexes[1] +=
                (activeRefs[currentSide][29] * 18) << 16;
        }

        //  get projected screen coords
        isOnScreen(bufferIndexes, 0, 0);

        int focusX = bufferIndexes[3];
        int focusY = bufferIndexes[4];

        // A value of 1 << 30 marks the view as not yet placed, so the first frame snaps straight
        // to the focus instead of sliding there.
        if (maxValue == 1 << 30) {
            //  initialize view coords based on projected coordinates
            maxValue = focusX;
            scrollY = focusY;
        }

        //  get vector from current viewpoint to projected view position
        int slideX = focusX - maxValue;
        int slideY = focusY - scrollY;

        // The view closes half the remaining gap each frame, capped at 8 pixels: a gap of 40 moves
        // 8, a gap of 6 moves 3, and a gap of 1 moves 0.
        slideX >>= 1;
        slideY >>= 1;

        //  limit scrolling speed

        if (slideX > 8)
            slideX = 8;

        if (slideY > 8)
            slideY = 8;

        if (slideX < -8)
            slideX = -8;

        if (slideY < -8)
            slideY = -8;

        //  new view position is old position plus delta
        maxValue += slideX;
        scrollY += slideY;

        //  center on the focus point (64,64 in the center of the view)

        int mx = maxValue - 64;
        int my = scrollY - 64;

        //  check stage boundaries
        if (mx >= mapWidth * 8 - 128) {
            mx = mapWidth * 8 - 128 - 1;
        }

        if (mx < 0)
            mx = 0;

        if (my >= mapHeight * 8 - 128)
            my = mapHeight * 8 - 128 - 1;

        if (my < 0)
            my = 0;

        //  draw the terrain into a view that starts at mx,my
        drawTerrain(mx, my, g);

        g.setClip(0, 0, 128, 128);

        int opp;

        //  sort all ordering items and queue them for drawing

        //  cars
        for (int no = 0; no <= 1; no++) {
            for (opp = 0; opp <= 3; opp++) {
                int[] ao = carTemplates[no][opp];

                if (isOnScreen(ao, mx, my)) {
                    // The queue code packs slot and side as (slot << 1) | side, giving 0..7; the
                    // draw loop unpacks it with & 1 and >> 1.
                    queueDrawItem(ao[4], (opp << 1) | no);
                }
            }
        }

        // player
        if (isOnScreen(playerState, mx, my)) {
            // 22 is the player's code and must stay clear of the car codes 0..7 and the icon codes
            // 125..127.
            queueDrawItem(playerState[4], 22);
        }

        //  cursor

        if (cursorTrack != null) {
            if (isOnScreen(cursorTrack, mx, my)) {
                drawSpriteFrame(g, spriteImages[6], dataChunks[6], 0 +
                                entityStates[0][9], cursorTrack[3] - 10,
                                cursorTrack[4] - 5, 4, 0);
            } else {
                // An object that is not visible is pinned to the view border so the edge arrow
                // drawn after the overlay points at it.
                clampToScreen(cursorTrack);
            }
        }

        //  save focus entity
        if (focusEntity != null)
            activeTarget = focusEntity;

        if (activeTarget != null && currentSide == 0) {
            if (isOnScreen(activeTarget, mx, my)) {
                drawSpriteFrame(g, spriteImages[6], dataChunks[6], 0,
                                activeTarget[3] - 10, activeTarget[4] - 5,
                                4, 0);
            } else {
                clampToScreen(activeTarget);
            }
        }

        //  heavy icons
        queueDrawItem(heavyIconPositions[7] - my + dataChunks[12][13],
                      HEAVY_ICONS);

        // Icon groups beyond the heavy set are queued only while playerState[0] is below 36 in
        // 16.16; the light set needs y below 0, the missile set y above 159.
        if (playerState[0] < (36 << 16)) {
            if (playerState[1] < 0) {
                queueDrawItem(lightIconPositions[6] - my, LIGHT_ICONS);
            } else if (playerState[1] > (159 << 16)) {
                queueDrawItem(missileIconPositions[6] - my, MISSILE_ICONS);
            }
        }

        //  draw everything down the queue

        for (opp = 0; opp < 37; opp++) {
            // 255 (a byte of -1) marks an empty slot. Each drawn slot is reset to -1, so the queue
            // starts empty on the next frame.
            int ao = drawQueue[opp] & 255;

            if (ao != NO_SPRITE) {
                drawQueue[opp] = 0 - 1;

                // regular sprite

                if (ao < 8) {
                    int[] ar = carTemplates[ao & 1][ao >> 1];
                    int ibase = pickSpriteIndex(ar);

                    drawSpriteFrame(g, spriteImages[2 + (ao & 1)],
                                    dataChunks[2], ibase, ar[3], ar[4] -
                                    ar[5] + 3, 6, 0);
                }

                //  player
                else if (ao == 22) {
                    int px = playerState[3] - 2;
                    int py = playerState[4] - 2 - playerState[5];
                    g.setClip(px, py, 4, 4);

                    if (playerState[1] >= 0 &&
                        playerState[1] <= (159 << 16)) {
                        drawSpriteFrame(g, spriteImages[9], dataChunks[9], 7,
                                        px, py, 4, 0);
                    } else {
                        drawSpriteFrame(g, spriteImages[9], dataChunks[9], 8,
                                        px, py, 4, 0);
                    }
                }

                //  group of heavy icons
                else if (ao == HEAVY_ICONS) {
                    int minIcon, iconMax, imode;

                    // The upper half of the 160-unit field shows heavy icons 0..5, the lower half
                    // icons 10..15.
                    if ((playerState[1] >> 16) < 80) {
                        minIcon = 0;
                        iconMax = 10;
                        imode = 0;
                    } else {
                        minIcon = 10;
                        iconMax = 20;
                        imode = 1;
                    }

                    drawIconSet(g, minIcon, iconMax, imode, heavyIconCodes,
                                heavyIconPositions, mx, my);
                }

                //  group of light icons
                else if (ao == LIGHT_ICONS) {
                    int amod = 0;

                    drawIconSet(g, 0, 3, amod, lightIconCodes,
                                lightIconPositions, mx, my);
                }

                //  group of missile icons
                else if (ao == MISSILE_ICONS) {
                    int amod = 0;

                    drawIconSet(g, 0, 3, amod + 1, colIndexes,
                                missileIconPositions, mx, my);
                }
            }
        }

        //  draw ground
        drawGround(mx, my, g);

        //  draw hud

        drawHud(g, false);

        g.setClip(0, 0, 128, 128);

        g.drawImage(backBuffer, 0, 0, 20);

        //  print all messages

        drawOverlay(g);

        //  edge arrows for off-screen objects
        if (cursorTrack != null && cursorTrack[9] == 0) {
            drawSpriteFrame(g, spriteImages[6], dataChunks[6],
                            cursorTrack[57] + 4, cursorTrack[3],
                            cursorTrack[4], 4, 0);
        }

        if (activeTarget != null && activeTarget[9] == 0 && currentSide == 0) {
            drawSpriteFrame(g, spriteImages[6], dataChunks[6],
                            activeTarget[57] + 8, activeTarget[3],
                            activeTarget[4], 4, 0);
        }
    }

    /**
     * Draws icons from minIcon up to iconMax - 1, but mode 0 stops after index 5 and mode 1 after
     * index 15. Positions are interleaved x,y pairs.
     */
    private static void drawIconSet(Graphics g, int minIcon, int iconMax,
                                    int imode, byte[] codes, int[] positions,
                                    int mx, int my) {
        // draw a range of icons

        while (minIcon < iconMax) {
            // icon frame
            byte code = codes[minIcon];

            // icon position
            int ix = positions[(minIcon * 2)] - mx;
            int iy = positions[1 + (minIcon * 2)] - my;

            drawSpriteFrame(g, spriteImages[12], dataChunks[12], code, ix,
                            iy, 4, 0);

            // mode 0 stops after index 5
            if (imode == 0 && minIcon >= 5)
                break;

            // mode 1 stops after index 15
            if (imode == 1 && minIcon >= 15)
                break;

            minIcon++;
        }
    }

    private static void drawOverlay(Graphics g) {
        int ind = -1;

        g.setClip(0, 0, 128, 128);

        // Only the exact values 1, 16 and 8 show an emblem; any other value, including combined
        // bits, shows none.
        if (difficulty2 == 1)
            ind = 0;

        if (difficulty2 == 16)
            ind = 8;

        if (difficulty2 == 8)
            ind = 7;

        GameUi.setTextCase(3);

        // Entry 0 of a text holds its length; the characters start at 1. 1 | 16 is HCENTER | TOP.
        if (ind >= 0)
            GameUi.drawCasedText(g, emblemData[ind], 1, emblemData[ind][0],
                                 64, 64, 1 | 16);

        //  menu indicator
        GameUi.drawText(3, g, "*".getBytes(), 0, 1, 116, 120,
                        20);

        //  message
        if (cooldown > 0) {
            GameUi.drawCasedText(g, messageTexts[cooldownLimit], 1,
                                 messageTexts[cooldownLimit][0], 64, 32,
                                 1 | 16);
        }
    }

    /**
     * Maps an object's state [22] to a frame in the car sheet; [30] is a direction in steps of 4
     * (0..28) and [15] an index whose value >> 2 picks a hitTable entry.
     */
    private static int pickSpriteIndex(int[] ao) {
        int ibase = 0;

        int[] powspd = new int[]{0, 1, 1, 2, 3, 4, 5, 5};

        int[] ircspd = new int[]{5, 0, 1, 4, 3, 2};

        switch (ao[22]) {
        case 0:
            // (ao[30] & 31) >> 4 gives 0 for directions 0..12 and 1 for 16..28.
            ibase = ibase + ((ao[30] & 31) >> 4);
            break;

        case 4:
            if (ao[23] == 1)
                ibase = 4;
            else
                ibase = 6;

            if (ao[17] == 19 || ao[17] == 20)
                ibase = 3;

            break;

        case 6:
            if (ao[23] == 1)
                ibase = 5;
            else
                ibase = 7;

            if (ao[17] == 19 || ao[17] == 20)
                ibase = 1;

            break;

        case 0x08:
            ibase = 0x08;
            ibase += ((ao[30] * 3) >> 2);
            ibase += hitTable[ao[15] >> 2];
            break;

        case 32:
            ibase = 32;
            ibase = ibase + ((ao[30] & 31) >> 2);
            break;

        case 40:
            ibase = 40;
            ibase = ibase + (ao[30] >> 2);
            break;

        case 0xc8:
            ibase = ao[15];
            break;

        case 0xfe:
            int[] frameKinds = new int[]{0, 1, 1, 3, 3, 1, 1, 0};
            // ao[15] >> 1 must be 0..7 to stay inside frameKinds.
            int ip = frameKinds[ao[15] >> 1];

            if (ip == 1) {
                ibase = 32;
                ibase = ibase + ((ao[30] & 31) >> 3);
            } else {
                ibase = 0x08;
                ibase += ((ao[30] * 3) >> 2);
                ibase += hitTable[ip];
            }

            break;

        case 0xff:
            ibase = 0x00;
            ibase += ((ao[30] & 31) >> 4);
            break;
        }

        return ibase;
    }

    /**
     * Pins an off-screen object to the view border and stores which edge in [57], or -1 when it is
     * inside. Left and right take priority over top and bottom. The edge value is later added to 4
     * or 8 to choose an arrow frame.
     */
    private static void clampToScreen(int[] ao) {
        int edge = -1;
        int ax = ao[3];
        int ay = ao[4];

        if (ax < 0) {
            ax = 0;
            edge = CORNER_LEFT;
        } else {
            if (ax > 119) {
                ax = 119;
                edge = CORNER_RIGHT;
            } else {
                if (ay < 0) {
                    ay = 0;
                    edge = CORNER_TOP;
                } else {
                    if (ay > 119) {
                        ay = 119;
                        edge = CORNER_BOTTOM;
                    }
                }
            }
        }

        // For a side edge y was never checked above, so it is limited here to 0..118.
        if (edge == CORNER_LEFT || edge == CORNER_RIGHT) {
            if (ay < 0)
                ay = 0;

            if (ay > 118)
                ay = 118;
        }

        ao[3] = ax;
        ao[4] = ay;

        ao[57] = edge;
    }

    /**
     * Queue slots are buckets of 4 pixels of screen y, drawn in ascending order, so lower objects
     * cover higher ones. On collision the search moves away from the middle: down the queue above
     * y 64, up it otherwise. It relies on a free slot existing in that direction.
     */
    private static void queueDrawItem(int y, int code) {
        int c = y >> 2;

        if (c < 0)
            c = 0;

        //  find a free slot, searching away from the screen middle
        while (drawQueue[c] >= 0) {
            if (y < 64)
                c++;
            else
                c--;
        }

        drawQueue[c] = (byte)(0xff & code);
    }

    private static void drawHud(Graphics g, boolean fullHUD) {
        int scorel = 0;

        GameUi.setTextCase(3);

        g.setClip(0, 0, 128, 128);

        if (fullHUD) {
            scorel = 12 + GameUi.textWidth(3, charBuffer, 0, 6);

            GameUi.drawImageBar(g, spriteImages[9], dataChunks[9], 4, 0, 1, 2,
                                12, scorel + 12, 2, false);

            GameUi.drawImageBar(g, spriteImages[9], dataChunks[9], 4, 0, 1, 2,
                                128 - scorel - 12, 116, 2, false);

            drawSpriteFrame(g, spriteImages[8], dataChunks[8],
                            entityStates[0][10], 0, 2, 4, 0);

            drawSpriteFrame(g, spriteImages[8], dataChunks[8],
                            entityStates[1][10], 128 - 24, 2, 4, 0);
        }

        // The spacing of font 3 is zeroed only for the numbers and must be restored, since the
        // overlay uses the same font.
        int clipTop = GameUi.fontSpacing[3];
        GameUi.fontSpacing[3] = 0;

        drawFrame(g, 25, 2 + (dataChunks[9][1] - 2) - 0, 36, 6,
                  entityStates[0][6]);

        drawFrame(g, 128 - 24, 2 + (dataChunks[9][1] - 2) - 0, 40, 6,
                  entityStates[1][6]);

        GameUi.fontSpacing[3] = clipTop;

        if (fullHUD) {
            //  bars for both sides
            int max;

            max = scorel - 12 - 3;

            g.setClip(0, 0, 128, 128);

            int offset = 0 - 1;

            for (int i = 0; i <= 1; i++) {
                // The bar length is max * value / 100. The shifts by 16 cancel out, e.g. max 30
                // and value 50 give 15.
                int ip = max * (entityStates[i][7] << 16) / (100 << 16);
                // The counter advances once per side, so it steps by 2 per frame and a full bar
                // shows the bright colours in half of its 0..15 cycle.
                blinkCounter = (blinkCounter + 1) & 0xf;

                int sc;
                int col2;

                //  a full bar blinks
                if (entityStates[i][7] == 100 && blinkCounter > 7) {
                    col2 = 0xff242c;
                    sc = 0xffff00;
                } else {
                    col2 = 0xbd6b0c;
                    sc = 0xe58c21;
                }

                g.setColor(col2);

                // With offset -1 the left bar starts at x 24 and grows right. With offset 1 the
                // right bar ends at x 104 and grows left by subtracting ip.
                g.fillRect(128 * i - 24 * offset - i * ip, 3, ip, 5);

                g.setColor(sc);

                g.fillRect(128 * i - 24 * offset - i * ip, 5, ip, 2);

                offset += 2;
            }
        }

        drawFrame(g, 3, 2 + 25, 36, 2, entityStates[0][5]);
        drawFrame(g, 128 - 3, 2 + 25, 40, 2, entityStates[1][5]);

        drawHealthBar(g, cameraState, 10, 108);

        //  draw shade across the top and bottom
        if (difficulty2 == 256) {
            g.setClip(0, 0, 128, 128);
            g.setColor(0x00000);
            g.fillRect(0, 0, 128, letterboxHeight);
            g.fillRect(0, 128 - letterboxHeight, 128, letterboxHeight);
        }
    }

    private static void drawHealthBar(Graphics g, int percent, int x, int y) {
        int barFill;

        g.setClip(0, 0, 128, 128);

        GameUi.drawImageBar(g, spriteImages[9], dataChunks[9], 4, 3, 5, 6, x,
                            x + 40, y, false);

        g.setColor(0xBB8800);

        // The fill width is percent * 40 / 100 in 16.16, e.g. 50 gives 20. Drawing uses barFill -
        // 8, so 20 percent or less gives no visible fill.
        barFill = ((((percent) << 16) / 100) * 40) >>
                  16;

        g.fillRect(x + 4, y + 3, barFill - 8, 4);

        g.setColor(0xDDBB11);

        g.fillRect(x + 4, y + 4, barFill - 8, 2);

        drawSpriteFrame(g, spriteImages[9], dataChunks[9], 4, x + 18, y,
                        4, 0);
    }

    private static void drawFrame(Graphics g, int dx, int dy, int dw,
                                  int colorIndex, int value) {
        GameUi.formatFast(value, 0, colorIndex, false, true);
        GameUi.drawCasedText(g, GameUi.numConversionBuffer, 0, colorIndex, dx,
                             dy, dw);
    }

    /**
     * Projects the 16.16 world position and writes screen x,y to [3],[4], the height in pixels to
     * [5] and visibility to [9]. The screen coordinates are relative to the view origin mx,my.
     */
    private static boolean isOnScreen(int[] ao, int mx, int my) {
        //  project the world position to screen coordinates
        int depth = (ao[0] >> 4) * 16;
        int rowY = (65536 - (6291456 - depth) / 192 >> 8) * (depth >> 8);

        int sx = ((ao[1] - 5242880 >> 8) *
                  (12386304 - (6291456 - rowY >> 8) * 192 >> 8) / 80 >> 16) +
                 189;

        sx += 8;

        int sy = (rowY >> 16) + 48;

        ao[3] = (sx - mx);
        ao[4] = (sy - my);

        ao[5] = ao[2] >> 17;

        // Visibility allows a 10-pixel margin around the 128x128 view, so objects partly outside
        // still get drawn.
        if (ao[3] > -10 && ao[3] < 138 && ao[4] > -10 && ao[4] < 138) {
            ao[9] = 1;
            return true;
        } else {
            ao[9] = 0;
            return false;
        }
    }

    private static void drawGround(int mx, int my, Graphics g) {
        g.setClip(0, 0, 128, 128);

        for (int i = 0; i < 4; i++) {
            g.drawImage(spriteImages[1], 7 - mx + i * 80, 128 - my, 20);
        }
    }

    private static void setMapData(Image map, byte[] data, int wide, int high) {
        mapTiles = map;
        mapData2 = data;
        mapWidth = wide;
        mapHeight = high;
    }

    /**
     * Draws 17x17 tiles of 8 pixels, starting 1..8 pixels left of and above the view, so partial
     * tiles at both edges are covered.
     */
    private static void drawTerrain(int vx, int vy, Graphics gs) {
        //  render every visible level tile from the map data

        int sx = -1 - (vx & 0x07);
        int sy;
        Graphics g = gs;
        gs.setClip(0, 0, 128, 128);

        gs.setColor(0x6e5d4c);
        gs.fillRect(0, 0, 128, 128);

        int index;
        int click = -1;

        for (int x = 0; x < 16 + 1; x++) {
            sy = -1 - (vy & 0x07);

            // The index starts one row above, because the inner loop adds mapWidth before each
            // read.
            index = (vy >> 3) * mapWidth + (vx >> 3) + x - mapWidth;

            for (int y = 16 + 1; y > 0; y--) {
                index += mapWidth;

                int tileFrame = mapData2[index] & 255;

                //  index in tiles by 8 bits

                tileFrame = tileFrame << 3;

                // Tile 0 is empty and shows the fill colour. Otherwise the value picks sheet
                // column v >> 4 and row v & 15: tile 35 is drawn from x 16, y 24.
                if (tileFrame != 0) {
                    //  special tiles
                    if (tileFrame == 2040) {
                        g.setClip(sx, sy, 8 * 5, 8 * 3);
                        g.drawImage(scratchImage, sx, sy, 20);
                        // Tile 255 anchors a 5x3-tile block from scratchImage. The tile four
                        // columns to the right is recorded so its own redraw is skipped when both
                        // are in view.
                        click = index + 4;
                    } else if (tileFrame == 2032) {
                        // Tiles 254 and 253 redraw the block from 4 columns back, which keeps it
                        // visible when its anchor has scrolled off the left edge.
                        if (index != click) {
                            g.setClip(sx - 32, sy, 8 * 5, 8 * 3);
                            g.drawImage(scratchImage, sx - 32, sy, 20);
                        }
                    } else if (tileFrame == 2024) {
                        if (index != click) {
                            g.setClip(sx - 24, sy, 8 * 4, 8 * 3);
                            g.drawImage(scratchImage, sx - 32, sy, 20);
                        }
                    } else {
                        //  normal tile
                        g.setClip(sx, sy, 8, 8);
                        g.drawImage(mapTiles, sx - ((tileFrame >> 7) << 3),
                                    sy - (tileFrame & 127), 20);
                    }
                }

                sy += 8;
            }

            sx += 8;
        }
    }


    private static void setPosition(int[] ao, int x, int y) {
        ao[0] = x;
        ao[1] = y;
    }

    private static void updateHeading(int[] ao, int tx, int ty) {
        // The offsets are whole units (16.16 shifted down).
        int lt = tx - ao[0] >> 16;
        int lr = ty - ao[1] >> 16;

        int lq = isqrt(lt * lt + lr * lr);
        int vlaz = angleLookup(lt, lr);

        // Once the distance exceeds 35, [56] stays set here and selects the alternate speed and
        // angle fields [54] and [55].
        if (lq > 35)
            ao[56] = 1;

        int alr = ao[41] & 0x1ff;
        int aly = ao[38];

        if (ao[56] != 0) {
            alr = ao[54] & 0x1ff;
            aly = ao[55];
        }

        int lx = (lq * aly) >> 8;

        ao[13] = lx;

        ao[6] = ((cosTable[vlaz] * alr) >> 7);
        // Index + 64 is a quarter turn on the 256-step circle, giving the second velocity
        // component.
        ao[7] = ((cosTable[(vlaz + 64) & 255] * alr) >> 7);

        // [15] becomes a random 0, 4, 8 or 12.
        lx = nextRandom() & 255;
        lx = lx & 3;
        lx = lx << 2;

        ao[15] = lx;

        // The heading is rounded to one of eight sectors and stored as 0, 4, ... 28; e.g. 40
        // becomes 56 & 224 = 32, then 4.
        lx = (vlaz + 16) & 255;
        lx = lx & 224;
        lx = lx >> 3;

        ao[30] = lx;

        activeFlags |= ao[14];
    }

    private static boolean planMove(int[] ao, int gunSide, int bayi,
                                    int aimbear) {
        int hr = 0;
        boolean hs = false;

        entityStates[gunSide][12]++;

        if (aimbear == 0)
            aimbear = ao[43];

        flagB = false;

        // own position and the opponent's position

        int posX = ao[0];
        int posY = ao[1] >> 8;
        int enemyX = carTemplates[gunSide ^ 1][0][0];
        int enemyY = carTemplates[gunSide ^ 1][0][1] >> 8;

        int edgeRow = ao[23] == 0 ? 0 : 159;
        int xOffset = 0;
        int edgeY = edgeRow << 8;

        // where the line through both positions crosses the edge row
        int crossX;

        // Both divisions in this method are guarded so equal y values give 0 instead of dividing
        // by zero.
        if (posY - enemyY != 0) {
            crossX = posX - (posY - edgeY) *
                     ((posX - enemyX) / (posY - enemyY)) >> 8;
        } else {
            crossX = 0;
        }

        int distRight = 15360 - crossX;
        int distLeft = crossX - 9216;
        int aimX = 48 - (ao[0] >> 16);

        int targetDx;
        int side;

        // The left side is chosen when it is the nearer non-negative distance, or whenever it is
        // negative.
        if (distLeft < distRight && distLeft >= 0 || distLeft < 0) {
            targetDx = aimX + bayi;
            side = -1;
        } else {
            targetDx = aimX - bayi;
            side = 1;
        }

        int pivotX = 48 + side * 12 << 16;
        int slope;

        if (posY - (edgeY << 8) != 0) {
            slope = (posX - pivotX) / (posY - (edgeY << 8));
        } else {
            slope = 0;
        }

        int quadrant = 0;

        if (posX > enemyX)
            quadrant = 1;

        if (posY > enemyY)
            quadrant |= 2;

        if (posX > posY)
            quadrant |= 4;

        switch (quadrant) {
        case 0:
        case 1:
            hr = slope;
            break;

        case 2:
        case 5:
            hr = 256;
            break;

        case 3:
        case 6:
            hr = 0;
            break;

        case 4:
        case 7:
            hr = -256;
            break;
        }

        int slopeDiff = hr - slope;

        if (slopeDiff != 0) {
            // intersection of the two lines, close to the opponent?
            int fullY = ao[1];
            int meetY = (fullY - slope * (posX >> 8)) / slopeDiff;
            int meetX = meetY * hr;
            int dx = (enemyX >> 8) - meetY >> 8;
            int dy = enemyY - (meetX >> 8) >> 8;

            if (dx * dx + dy * dy < 36) {
                hs = true;
            }
        }

        int targetDy;

        if (ao[23] == 0) {
            targetDy = -(ao[1] >> 16);
        } else {
            targetDy = 160 - (ao[1] >> 16);
        }

        int aimOffset = 0;

        launchShot(ao, angleLookup(targetDx, targetDy), aimbear);

        // Apart from the geometric test, about 93 in 256 calls take the aimed branch at random.
        if ((nextRandom() & 255) < 93) {
            hs = true;
        }

        if (hs) {
            int ms = playerState[6] >> 4;
            int mg = playerState[7] >> 4;

            int msh = ao[0] >> 8;
            int mgh = ao[1] >> 8;

            int ex = carTemplates[gunSide ^ 1][0][0] >> 8;
            int ey = carTemplates[gunSide ^ 1][0][1] >> 8;

            int ddx = ex - msh;
            int ddy = ey - mgh;

            int distSq = ddx * ddx + ddy * ddy;
            int speedSq = ms * ms + mg * mg >> 8;

            // travel time to the opponent
            int eta = 0;

            // The travel time is computed only when the reduced speed is non-zero. A zero or
            // non-positive result falls back to 272 * 256.
            if (speedSq >> 8 != 0)
                eta = isqrt(distSq / (speedSq >> 8));

            if (eta != 0) {
                int lm = 6144 * (256 / eta) + 71 * eta << 4;
                int ltf = 3 * (lm >> 2) + (lm >> 10) * ((ao[44] << 8) / 99);

                playerState[8] = ltf;
            }

            if (playerState[8] <= 0)
                playerState[8] = 272 * 256;
        } else {
            playerState[8] = 272 * 256;
        }

        playerState[11] = 0;
        // Always reports success.
        return true;
    }
}

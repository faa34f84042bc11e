import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    private static Image[] spriteImages;
    private static Image[] images;

    private static int activeFlags;
    public static int actionFlags;

    private static int difficulty2;
    private static int cooldown2;
    private static int lastTurnDirection;

    private static int currentSide;

    private static int countdown;

    private static int[] playerState;

    private static int[] cosTable;
    private static int[] sizeTable;
    private static int[] rankTable;

    private static int[][] armStates;

    private static int[][] entityStates;

    private static int[][] activeRefs;

    private static int[][] cellPairs;

    public static int[][][] carTemplates;

    private static boolean collided;

    private static byte[] delayTable;

    private static byte[][] cellCounts;

    private static byte[] blockedSectors;

    private static byte[] angleOccupied;

    private static byte[] directionTable;

    private static void updateOpponents() {
        int side = playerState[18] ^ 1;

        if (carTemplates[side ^ 1][0][17] != 2) {
            applyActionState(carTemplates[side ^ 1][0], entityStates[side], 0, 0, 2);
        }

        int[] unit;

        if ((unit = carTemplates[side][0])[17] == 21) {
            if (unit[20] != 0) {
                setSubMode(64);
                return;
            }
            applyActionState(unit, entityStates[side], 0, 0, 2);
        }

        if (unit[27] != 0) {
            return;
        }

        int xDistance2;

        int other = side ^ 1;

        if (activeRefs[other][20] == 1) {
            xDistance2 = unit[0] - activeRefs[other][0] >> 8;
            int yDistance2 = unit[1] - activeRefs[other][1] >> 8;

            int fxDistance2;

            // Positions are 16.16 fixed point. Shifting each difference by 8 before squaring keeps
            // the square in int range, and the final >> 16 gives pixels squared. For example, 5
            // pixels apart gives 327680 >> 8 = 1280, squared 1638400, and >> 16 = 25. So < 100
            // means closer than 10 pixels. This line also overwrites xDistance2 and yDistance2
            // with the squares.
            if ((xDistance2 = (fxDistance2 = xDistance2 * xDistance2) + (yDistance2 = yDistance2 * yDistance2) >> 16) < 100) {
                unit[25] = 0;
                activeRefs[other][20] = 0;
                playerState[10] = 0;

                applyActionState(activeRefs[other], entityStates[other], 0, 0, 2);

                collided = beginEngagement(unit, side);

                return;
            }
            // Each squared axis term >> 16 < 225 means that axis is closer than 15 pixels. States
            // 17 to 20 are not interrupted by this move.
            if (fxDistance2 >> 16 < 225
                    && yDistance2 >> 16 < 225
                    && (unit[17] < 17 || unit[17] > 20)) {

                applyActionState(unit, entityStates[side], activeRefs[other][0], unit[1], 3);
            }
        }

        if (unit[21] == 0) {
            steerTowardTarget(unit, side);

            // Runs only when the player's y velocity is zero or its sign is opposite to unit[29].
            if (playerState[7] * unit[29] <= 0) {
                if (!collided) {
                    return;
                }

                // Point 30 ticks ahead along the player's current velocity.
                xDistance2 = playerState[0] + playerState[6] * 30 >> 16;
                int yDistance2 = playerState[1] + playerState[7] * 30 >> 16;

                int[] t = new int[2];

                cellPairs[0][0] = playerState[0] >> 16;
                cellPairs[0][1] = playerState[1] >> 16;

                cellPairs[1][0] = xDistance2;
                cellPairs[1][1] = yDistance2;

                cellPairs[2][0] = unit[0] >> 16;
                cellPairs[2][1] = unit[1] >> 16;

                cellPairs[3][0] = (unit[0] >> 16) + 10;
                cellPairs[3][1] = unit[1] >> 16;

                if (lineIntersection(cellPairs, t)) {
                    int centerOffset = t[0] - 48;

                    xDistance2 = t[0] - (unit[0] >> 16);

                    // The y gap (16.16) divided by y velocity (16.16 per tick) gives ticks until
                    // the player reaches the unit's row. With zero velocity, 6 is used, which
                    // fails every < 5 test below.
                    int ticksToCross = playerState[1] - unit[1];

                    if (playerState[7] != 0) {
                        ticksToCross /= playerState[7];
                    } else {
                        ticksToCross = 6;
                    }
                    if (ticksToCross < 0) {
                        ticksToCross = -ticksToCross;
                    }

                    // The crossing must be within 15 pixels of x = 48. The unit then steps left
                    // (17) or right (18) only if the crossing is 3 to 19 pixels to that side and
                    // under 5 ticks away.
                    if (centerOffset < 15 && centerOffset > -15) {
                        if (xDistance2 <= -3 && xDistance2 > -20 && ticksToCross < 5) {
                            applyActionState(unit, entityStates[side], t[0] << 16, unit[1], 17);

                            // 393216 is 6 << 16, that is 6.0 in 16.16.
                            unit[8] = 393216;
                            unit[2] = 0;

                            return;
                        }
                        if (xDistance2 > 3 && xDistance2 < 20 && ticksToCross < 5) {
                            applyActionState(unit, entityStates[side], t[0] << 16, unit[1], 18);

                            unit[8] = 393216;
                            unit[2] = 0;

                            return;
                        }
                        // (dx >> 8)^2 > 65536 means the unit is more than one pixel from the
                        // crossing x. If so it moves there (25); otherwise it takes state 23 in
                        // place.
                        if ((xDistance2 = (unit[0] - (t[0] << 16)) >> 8) * xDistance2 > 65536) {
                            applyActionState(unit, entityStates[side], t[0] << 16, unit[1], 25);
                        } else {
                            applyActionState(unit, entityStates[side], 0, 0, 23);
                        }
                    }
                }
            }
        }
    }

    private static void steerTowardTarget(int[] unit, int side) {
        int aimX;
        int tx;

        // Aims at where the player will be 2 ticks ahead.
        tx = aimX = playerState[0] + (playerState[6] << 1);

        int aimY;
        int ty;

        ty = aimY = playerState[1] + (playerState[7] << 1);

        tx -= unit[0];
        ty -= unit[1];

        tx >>= 8;
        ty >>= 8;

        if (!collided && (unit[17] == 2 || tx * tx + ty * ty >> 16 < 120 && unit[17] == 3)) {
            if (aimY < 0) {
                aimY = -aimY;
            }

            if (entityStates[side][4] == 0) {
                // 10485760 is 160 << 16. When entityStates[side][4] is 0, y is mirrored across a
                // 160-pixel height, then mirrored back after scaling.
                aimY = 10485760 - aimY;
            }

            // Maps the aim point into a reduced area: x = 30 + 0.375 * px pixels, and y = 4 +
            // about 0.19 * py pixels. For example, px = 48 gives 18 + 30 = 48 pixels.
            int targetX = 24576 * (aimX >> 16) + 1966080;
            int targetY = 12320 * (aimY >> 16) + 262144;

            if (entityStates[side][4] == 0) {
                targetY = 10485760 - targetY;
            }

            int aimTx = targetX - unit[0];
            int aimTy = targetY - unit[1];

            aimTx >>= 8;
            aimTy >>= 8;

            if (tx * tx + ty * ty >> 16 < 0) {
                if (aimTx > 50 || aimTx < -50) {
                    applyActionState(unit, entityStates[side], playerState[0], targetY, 3);

                    return;
                }
            }
            // The squared distance >> 8 is pixels squared times 256. A new move is issued only
            // when the unit is more than about 0.77 pixel from the target, so the order is not
            // re-sent every tick once it is reached.
            if (((aimTx * aimTx + aimTy * aimTy) >> 8) > 150 || ((aimTx * aimTx + aimTy * aimTy) >> 8) < -150) {
                applyActionState(unit, entityStates[side], targetX, targetY, 3);
            }
        }
    }

    /**
     * Updates the grid cell and sector counts of the units and, when {@code position} is not negative,
     * scores the current side's units by their direction from the player and the free space around them.
     *
     * @param position scoring is done when this is not negative
     * @param anAngle the angle the unit directions are compared against
     * @param aThreshold the free-space value a unit of side 1 must exceed
     */
    private static void selectTrackTarget(int position, int anAngle, int aThreshold) {
        int nearTarget = -1;
        int guardTarget = -1;
        int vise = -1;
        int nearTarget2 = 40000;
        int guardTarget2 = 40000;
        int nearTarget3 = 40000;
        int vise2 = 40000;

        int y;
        int[] entry;
        int x2 = playerState[0];
        int y3 = playerState[1];
        int dx;
        int dy;
        int n = 0;
        int nearScore = 0;

        if (position >= 0) {
            activeRefs[currentSide][32] = -1;
            activeRefs[currentSide][31] = -1;
        }

        int x;
        // Slot 0 is never visited; only slots 1 to 3 of each side are updated.
        for (x = 3; x >= 1; x--) {
            for (int side = 0; side <= 1; side++) {
                int oCell;
                int nCell;
                int outOfRange;
                entry = carTemplates[side][x];

                y = entry[0];
                int player = entry[1];

                // The unit's previous cell is released before the new one is counted, so
                // cellCounts holds each unit once. A cell of -1 means the unit was off the grid.
                if ((oCell = armStates[side][x]) >= 0) {
                    cellCounts[side][oCell]--;
                }

                // Grid of 16 columns of 8-pixel cells.
                if (y < 0 || player < 0) {
                    nCell = -1;
                } else {
                    // Example: pixel (20, 30) gives column 2 and row 3, so cell 3*16 + 2 = 50.
                    // Rows past 23 are clamped into the last cell, 383.
                    nCell = ((player >> 19) << 4) + (y >> 19);
                    if (nCell >= 384) {
                        nCell = 383;
                    }

                    cellCounts[side][nCell]++;
                }

                armStates[side][x] = nCell;

                dx = y - x2 >> 16;
                dy = player - y3 >> 16;

                // Squared pixel distance. The thresholds below are 1000 (about 32 px), 14400 (120
                // px), 900 (30 px) and 144 (12 px). 40000 (200 px) is the "none found" start
                // value.
                int dist2 = dx * dx + dy * dy;

                if (side == currentSide) {
                    if (position >= 0) {
                        if (activeRefs[side][10] != x) {
                            int p = (entry[1] >> 16);

                            if (entry[23] != 0) {
                                // Mirrors y for units whose entry[23] is set, so p is the distance
                                // from their own end of a 160-pixel field.
                                p = 160 - p;
                            }

                            if (p < 35) {
                                int q;

                                if ((q = (entry[0] >> 16)) - 48 < 0) {
                                    q = -(q - 48);
                                } else {
                                    q -= 48;
                                }

                                if (q < 35) {
                                    if (dist2 > 1000) {
                                        activeRefs[side][33] = x;
                                    } else {
                                        activeRefs[side][32] = x;
                                    }
                                }
                            }

                            int angule;

                            int r;

                            if ((r = (angule = angleLookup(dx, dy))
                                    - anAngle) < 0) {

                                r = -r;
                            }
                            // Angles use 256 steps per turn. r is folded to 0..128, so r <= 64
                            // keeps only units within a quarter turn of anAngle.
                            if (r > 128) {
                                r = 256 - r;
                            }
                            if (r <= 64) {
                                // Splits the circle into 32 sectors of 8 steps, rounded to
                                // nearest. For example, angle 252 gives 256 >> 3 = 32, which & 31
                                // makes sector 0.
                                int sector = (angule + 4 >> 3) & 31;
                                int score = 128 - r;

                                if (side == 0) {
                                    if (angleOccupied[sector] == 0
                                            && angleOccupied[(sector + 1)
                                                            & 31] == 0
                                            && angleOccupied[(sector - 1)
                                                            & 31] == 0) {

                                        // Bonus when this sector and both neighbours hold no
                                        // opposing unit within 30 px.
                                        score += 20;
                                    }

                                    if (dist2 < 14400) {
                                        if (score > nearScore && x != 0) {
                                            nearScore = score;

                                            activeRefs[side][32] = x;
                                        }
                                    } else if (score > n && entry[0] > 0 && entry[1] > 0) {
                                        n = score;

                                        activeRefs[side][31] = x;
                                    }
                                }

                                else {
                                    int cellX = (entry[0] >> 16) - 4 >> 3;
                                    int cellY = (entry[1] >> 16) - 4 >> 3;

                                    if (cellX >= 0 && cellY >= 0) {
                                        int c = (cellY << 4) + cellX;

                                        // Free space from the other side's units in the 2x2 cells around the unit.
                                        outOfRange = (4 - (cellCounts[side ^ 1][c] + cellCounts[side ^ 1][c + 1]

                                                        + cellCounts[side ^ 1][c + 16]
                                                        + cellCounts[side ^ 1][c + 17]))
                                                << 6;

                                        if (outOfRange > aThreshold && angleOccupied[sector] == 0

                                                && angleOccupied[(sector + 1)
                                                                & 31] == 0 && angleOccupied[(sector - 1)
                                                & 31] == 0) {

                                            if (sector < 50 * 50) {
                                                if (score > nearScore) {
                                                    nearScore = score;
                                                    activeRefs[side][32]
                                                            = x;
                                                }
                                            } else if (score > n) {
                                                n = score;
                                                activeRefs[side][31]
                                                        = x;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    } else if (x != 0 && entry[27] == 0
                            && dist2 < vise2) {

                        vise2 = dist2;
                        vise = x;
                    }
                } else {
                    if (dist2 < nearTarget3) {
                        nearTarget3 = dist2;
                    }

                    if (x != 0 && entry[27] == 0) {
                        // Units whose dy sign is opposite to their entry[29] go to the near list;
                        // the rest go to the guard list.
                        if (dy * entry[29] < 0) {
                            if (dist2 < nearTarget2) {
                                nearTarget2 = dist2;
                                nearTarget = x;
                            }
                        } else if (dist2 < guardTarget2) {
                            guardTarget2 = dist2;

                            guardTarget = x;
                        }
                    }

                    // The sector and column recorded last pass are removed before re-adding, so
                    // angleOccupied, blockedSectors and countdown reflect only the current
                    // positions.
                    if ((outOfRange = sizeTable[x]) >= 0) {

                        sizeTable[x] = -1;
                        countdown -= delayTable[outOfRange];

                        blockedSectors[outOfRange]--;
                    }

                    if ((outOfRange = rankTable[x]) >= 0) {

                        rankTable[x] = -1;

                        angleOccupied[outOfRange]--;
                    }

                    if (dist2 < 900) {
                        int sector = (angleLookup(dx, dy) + 4 >> 3) & 31;

                        angleOccupied[sector]++;
                        rankTable[x] = sector;

                        if (dist2 < 144) {
                            // dx in pixels rounded to 4-pixel bins, wrapped to 0..7. For example,
                            // dx = -3 gives -1 >> 2 = -1, which & 7 makes bin 7.
                            int i = ((dx + 2 >> 2) & 7);
                            countdown += delayTable[i];

                            blockedSectors[i]++;
                            sizeTable[x] = i;
                        }
                    }
                }
            }
        }

        if (difficulty2 == 32) {
            int q;
            int r;
            int target = -1;

            if (collided) {
                r = -1;

                if (x == 1) {
                    r = 10;

                    target = (nearTarget2 < guardTarget2) ? nearTarget : guardTarget;

                    if (playerState[11] == 0) {
                        setActiveSprite(currentSide,
                                vise, 10);
                    }
                }
            }

            else {
                q = activeRefs[currentSide][1] >> 16;

                if (activeRefs[currentSide][23] != 0) {
                    q = 160 - q;
                }

                r = -1;

                if (q < 40) {
                    target = nearTarget;

                    r = 8;
                }
                if (target == -1) {
                    // The guard unit is preferred only when its squared distance is under a
                    // quarter of the near unit's, that is when it is under half as far.
                    if (guardTarget2 < nearTarget2 >> 2) {
                        r = 11;
                        target = guardTarget;
                    } else {
                        r = 8;
                        target = nearTarget;
                    }
                }
            }

            if (currentSide == 0 && r >= 0) {

                setActiveSprite(currentSide ^ 1, target, r);
            }
        }

        // Stays 40000 when no opposing unit is within 200 pixels.
        activeRefs[currentSide][24] = nearTarget3;
    }

    /**
     * A target of -1 changes nothing. When switching units, the previous one is put back to state
     * 2 unless its entry[27] is set. Units already in states 5, 8, 10, 11, 12, 16 or 27 keep their
     * state.
     */
    private static void setActiveSprite(int side, int target, int action) {
        if (target != -1) {
            if (activeRefs[side][10] != target) {
                if (activeRefs[side][27] == 0) {
                    applyActionState(activeRefs[side],
                            entityStates[side], 0, 0, 2);
                }

                activeRefs[side] = carTemplates[side][target];
            }

            int i;

            if ((i = activeRefs[side][17]) == 8
                    || i == 12 || i == 10
                    || i == 11 || i == 16
                    || i == 27 || i == 5) {

                return;
            }

            applyActionState(activeRefs[side], entityStates[side], 0, 0, action);
        }
    }

    private static void updateDirection(int[] unit, boolean useVelocity) {
        // The low 4 bits of actionFlags index directionTable.
        if ((actionFlags & 0xf) != 0) {

            // Holding the same direction is repeated only every 3 ticks after a limited turn. A
            // different direction acts at once.
            if (cooldown2 > 0) {
                cooldown2--;
            }

            if (cooldown2 <= 0 || lastTurnDirection != (actionFlags & 0xf)) {
                int s = directionTable[actionFlags & 0xf];
                int i = unit[30] >> 2;

                // Directions are 0..7; a turn of two steps is limited to one step.
                if ((activeFlags & unit[14]) != 0) {
                    int s2 = s - i;

                    // Wraparound cases for the 0..7 ring: 6 to 0 and 7 to 1 count as +2, and the
                    // reverse as -2. For example, i = 6 and s = 0 gives s = 7.
                    if ((s == 0 && i == 6) || (s == 1 && i == 7)) {
                        s2 = 2;
                    }
                    if ((s == 6 && i == 0) || (s == 7 && i == 1)) {
                        s2 = -2;
                    }

                    if ((s2 < 0 ? -s2 : s2) == 2) {
                        s = (s2 > 0 ? i + 1 : i - 1) & 7;

                        cooldown2 = 3;

                        lastTurnDirection = (actionFlags & 0xf);
                    }
                }

                // Set whenever a direction is accepted, even when the heading does not change.
                unit[13] = 10000;

                if ((activeFlags & unit[14]) == 0 || (s != i) || unit[22] == 254) {
                    // s * 32 turns a 0..7 direction into a 256-step angle. unit[30] keeps s * 4,
                    // which is why i is unit[30] >> 2.
                    int a2 = s << 5;

                    unit[30] = a2 >> 3;

                    int s3;
                    if (unit[22] == 254 && unit[50] > 2) {
                        s3 = (unit[41] & 511) >> 1;
                    } else {
                        s3 = unit[41] & 511;
                        if (unit[56] != 0) {
                            s3 = unit[54] & 511;
                        }
                    }

                    unit[6] = (cosTable[a2] * s3) >> 7;
                    // Adding 64, a quarter turn, to the cosine index gives the sine component. The
                    // speed is at most 511, and >> 7 rescales the product.
                    unit[7] = (cosTable[(a2 + 64) & 255] * s3) >> 7;

                    // Replaces 254, so the halved-speed and forced-update case applies only once.
                    unit[22] = 8;

                    activeFlags |= unit[14];

                    if (useVelocity) {
                        s3 = 5;

                        if ((activeFlags & unit[14]) == 0) {
                            s3 = 3;
                        }

                        playerState[13] = cosTable[a2] * s3;
                        playerState[14] = cosTable[(a2 + 64) & 255] * s3;
                    }
                }
            }
        }
    }

}

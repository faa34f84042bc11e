import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
    private static long frameTime;
    private static Thread gameThread;
    private static Image[] images;
    public static int actionFlags;
    private static int actionDuration;
    private static int gameState;
    private static int fadeTimer;
    public static int cursor;
    private static int currentSide;
    private static int currentPhase;
    private static int currentIndex;
    private static int[] hitTable;
    private static int[] playerState;
    private static int[] focusEntity;
    private static int[] activeStats;
    private static int[] cosTable;
    private static int[][] armStates;
    private static int[][] entityStates;
    private static int[][] activeRefs;
    public static int[][][] carTemplates;
    private static boolean collided;
    private static boolean paused2;


    private static void updateEntities()
    {
        int side = currentSide;
        int otherSide = currentSide ^ 1;
        // defenders place themselves halfway between their keeper and the opponent they mark
        for (int slot = 1; slot <= 3; slot++) {
            int[] defender = carTemplates[otherSide][slot];
            // Each defender marks the opponent with the same slot number.
            defender[53] = slot;
            if (defender[27] == 0) {
                int[] opponent = carTemplates[side][defender[53]];
                if (!canReach(defender, carTemplates[otherSide][0], opponent)) {
                    int dx = carTemplates[otherSide][0][0] - opponent[0] >> 8;
                    int dy = carTemplates[otherSide][0][1] - opponent[1] >> 8;
                    int halfDistance = isqrt(dx * dx + dy * dy >> 16) >> 1;
                    int angle = angleLookup(dx >> 8, dy >> 8);
                    if (defender[17] == 2 && defender != activeRefs[otherSide]) {
                        int targetX = opponent[0] + cosTable[angle] * halfDistance;
                        int targetY = opponent[1] + cosTable[angle + 64 & 0xff] * halfDistance;
                        // Targets are clamped to 5..91 px by 5..155 px, a 5 px margin inside the
                        // 96 x 160 field.
                        if (targetX < 327680) {
                            targetX = 327680;
                        }
                        if (targetY < 327680) {
                            targetY = 327680;
                        }
                        if (targetX > 5963776) {
                            targetX = 5963776;
                        }
                        if (targetY > 10158080) {
                            targetY = 10158080;
                        }
                        int offX = defender[0] - targetX >> 16;
                        int offY = defender[1] - targetY >> 16;
                        // Offsets are whole pixels, so the defender moves only when more than 3 px
                        // from its spot.
                        if (offX * offX + offY * offY > 9) {
                            applyActionState(defender, entityStates[otherSide], targetX, targetY, 3);
                        }
                    }
                }
            }
        }
        int[] opponentAngles = new int[4];
        int[] order = {0, 1, 2, 3, 4};
        int[] edgePoints = new int[16];
        int[] edgeAngles = new int[10];
        int[] gaps = new int[4];
        int[] carrier = activeRefs[side];
        if (side == 0 && carrier[1] > 9175040 || side == 1 && carrier[1] < 1310720) {
            // near the opponent's goal: teammates push forward with some random spread
            int pushY = 1638400;
            // Random x of 16..79 px. The y shift is 25 px plus -8..7 px, upward for side 0.
            int targetX = (nextRandom() & 0x3f) + 16 << 16;
            if (side == 0) {
                pushY = -pushY;
            }
            int shiftY = pushY + ((nextRandom() & 0xf) - 8 << 16);
            for (int slot = 1; slot <= 3; slot++) {
                int[] mate = carTemplates[side][slot];
                if (mate != activeRefs[side] && mate[17] == 2
                        && (side == 0 && mate[1] > 9175040 || side == 1 && mate[1] < 1310720)) {
                    applyActionState(mate, entityStates[side], targetX, mate[1] + shiftY, 3);
                }
            }
        } else {
            // edgeAngles 0, 1 and 8 are only read in this method, so their values come from this
            // call.
            applyDifficulty(carrier, side, edgeAngles, edgePoints);
            for (int slot = 1; slot <= 3; slot++) {
                int[] opponent = carTemplates[otherSide][slot];
                int dx = opponent[0] - carrier[0] >> 8;
                int dy = opponent[1] - carrier[1] >> 8;
                if (side == 0 && dy > 0 || side == 1 && dy < 0) {
                    opponentAngles[slot] = angleLookup(dx >> 8, dy >> 8) + 64 & 0xff;
                } else {
                    opponentAngles[slot] = edgeAngles[8];
                }
                int awayAngle = angleLookup(-(dx >> 8), -(dy >> 8));
                // Edge points lie 8 px either side of the opponent, at right angles to the line
                // between opponent and carrier. Slots 1..3 fill edgePoints 4..15.
                int leftAngle = awayAngle + 64 & 0xff;
                int rightAngle = awayAngle - 64 & 0xff;
                edgePoints[4 * slot + 0] = opponent[0] + cosTable[leftAngle] * 8;
                edgePoints[4 * slot + 1] = opponent[1] + cosTable[leftAngle + 64 & 0xff] * 8;
                edgePoints[4 * slot + 2 + 0] = opponent[0] + cosTable[rightAngle] * 8;
                edgePoints[4 * slot + 2 + 1] = opponent[1] + cosTable[rightAngle + 64 & 0xff] * 8;
                for (int edge = 0; edge < 2; edge++) {
                    int edgeAngle = angleLookup(edgePoints[slot * 4 + edge * 2 + 0] - carrier[0] >> 8 >> 8,
                            edgePoints[slot * 4 + edge * 2 + 1] - carrier[1] >> 8 >> 8) + 64 & 0xff;
                    if (edgeAngle > 0) {
                        // An edge on the wrong half-turn for this side is pushed to the far bound.
                        if (side == 0 && edgeAngle > 128 || side == 1 && edgeAngle < 128) {
                            edgeAngles[slot * 2 + edge] = edgeAngles[8];
                        } else {
                            edgeAngles[slot * 2 + edge] = edgeAngle;
                        }
                    } else {
                        edgeAngles[slot * 2 + edge] = edgeAngles[0];
                    }
                }
            }
            // sort the opponents by the angle at which the carrier sees them
            while (true) {
                boolean swapped = false;
                for (int n = 0; n < 3; n++) {
                    if (opponentAngles[order[n]] > opponentAngles[order[n + 1]]) {
                        int tmp = order[n];
                        order[n] = order[n + 1];
                        order[n + 1] = tmp;
                        swapped = true;
                    }
                }
                if (!swapped) {
                    break;
                }
            }
            // Each gap runs from the right edge of one opponent to the left edge of the next in
            // sorted order.
            gaps[0] = edgeAngles[order[1] * 2 + 0] - edgeAngles[order[0] * 2 + 1];
            gaps[1] = edgeAngles[order[2] * 2 + 0] - edgeAngles[order[1] * 2 + 1];
            gaps[2] = edgeAngles[order[3] * 2 + 0] - edgeAngles[order[2] * 2 + 1];
            gaps[3] = edgeAngles[order[4] * 2 + 0] - edgeAngles[order[3] * 2 + 1];
            int[] gapOrder = {0, 1, 2, 3};
            // widest gap first
            boolean reordered;
            do {
                reordered = false;
                for (int n = 0; n < 3; n++) {
                    if (gaps[gapOrder[n]] < gaps[gapOrder[n + 1]]) {
                        int tmp = gapOrder[n];
                        gapOrder[n] = gapOrder[n + 1];
                        gapOrder[n + 1] = tmp;
                        reordered = true;
                    }
                }
            } while (reordered);
            // A gap is used only if wider than 10 steps and under a half-turn of 128 steps.
            if (gaps[gapOrder[0]] > 10 && gaps[gapOrder[0]] < 128) {
                // send teammates running into the open gaps
                int gapIndex = 0;
                for (int slot = 1; slot <= 3; slot++) {
                    int[] mate = carTemplates[side][slot];
                    if (mate != activeRefs[side] && mate[17] == 2) {
                        // The run aims at the middle of the gap. gapIndex advances only when a
                        // target is set, so each runner takes the next widest gap.
                        int gapAngle = edgeAngles[order[gapOrder[gapIndex]] * 2 + 1] + (gaps[gapOrder[gapIndex]] >> 1);
                        // Runs are made only while the carrier is between 20 px and 140 px down
                        // the field.
                        if (gaps[gapOrder[gapIndex]] >= 10 && activeRefs[side][1] < 9175040 && activeRefs[side][1] > 1310720) {
                            int runAngle = gapAngle - 64 & 0xff;
                            // Example: with 40 px to the wall along runAngle, the run target is 30
                            // px from the carrier.
                            int runDistance = distanceToBoundary(activeRefs[side], runAngle) * 3 >> 2;
                            int targetX = activeRefs[side][0] + cosTable[runAngle] * runDistance;
                            int targetY = activeRefs[side][1] + cosTable[runAngle + 64 & 0xff] * runDistance;
                            gapIndex++;
                            if (targetX < 327680) {
                                targetX = 327680;
                            }
                            if (targetY < 327680) {
                                targetY = 327680;
                            }
                            if (targetX > 5963776) {
                                targetX = 5963776;
                            }
                            if (targetY > 10158080) {
                                targetY = 10158080;
                            }
                            int offX = mate[0] - targetX >> 8;
                            int offY = mate[1] - targetY >> 8;
                            // Values here are 1/256 px, so 6553600 is 10 px squared: closer mates
                            // stop instead of re-targeting.
                            if (offY * offY + offX * offX >= 6553600) {
                                boolean targetFree = true;
                                for (int other = 1; other <= 3; other++) {
                                    int[] teammate = carTemplates[side][other];
                                    if (teammate != mate) {
                                        // Teammates are judged by their projected position,
                                        // position plus velocity times [13]. A target within 20 px
                                        // of one is left alone.
                                        int aheadX = teammate[0] + teammate[6] * teammate[13];
                                        int aheadY = teammate[1] + teammate[7] * teammate[13];
                                        int nearX = aheadX - targetX >> 8;
                                        int nearY = aheadY - targetY >> 8;
                                        if (nearX * nearX + nearY * nearY < 26214400) {
                                            targetFree = false;
                                            break;
                                        }
                                    }
                                }
                                if (targetFree) {
                                    applyActionState(mate, entityStates[side], targetX, targetY, 3);
                                }
                            } else {
                                mate[6] = 0;
                                mate[7] = 0;
                                mate[8] = 0;
                                mate[22] = 32;
                            }
                        }
                    }
                }
            } else {
                for (int slot = 1; slot <= 3; slot++) {
                    int[] mate = carTemplates[side][slot];
                    if (mate == activeRefs[side] && mate[17] == 2) {
                        // Random target of 5..90 px by 5..154 px, inside the clamp range below.
                        int targetX = 5 + nextRandom() % 86 << 16;
                        int targetY = 5 + nextRandom() % 150 << 16;
                        if (targetX < 327680) {
                            targetX = 327680;
                        }
                        if (targetY < 327680) {
                            targetY = 327680;
                        }
                        if (targetX > 5963776) {
                            targetX = 5963776;
                        }
                        if (targetY > 10158080) {
                            targetY = 10158080;
                        }
                        applyActionState(mate, entityStates[side], targetX, targetY, 3);
                    }
                }
            }
        }
        // With a free ball and [20] clear, team 0 sends its first non-active slot from 1..3 after
        // the ball, and team 1 puts its active entity into mode 10.
        if (playerState[10] == 0 && playerState[20] == 0) {
            for (int team = 0; team <= 1; team++) {
                if (activeRefs[team][17] != 5 && activeRefs[team][17] != 10 && activeRefs[team][17] != 22 && activeRefs[team][20] == 0) {
                    if (team == 0) {
                        int slot = 1;
                        do {
                            if (team == 0 && carTemplates[team][slot] != activeRefs[team]) {
                                applyActionState(carTemplates[team][slot], entityStates[team], playerState[0], playerState[1], 3);
                                break;
                            }
                        } while (slot++ < 3);
                    } else {
                        applyActionState(activeRefs[1], entityStates[1], 0, 0, 10);
                    }
                }
            }
        }
    }


    // Distance in pixels from the entity to the field border (96 x 160, 16.16 fixed point)
    // along the given angle, where 256 steps make a full turn.
    private static int distanceToBoundary(int[] entity, int angle)
    {
        if (angle == 0) {
            return 96 - (entity[0] >> 16);
        }
        if (angle == 64) {
            return 160 - (entity[1] >> 16);
        }
        if (angle == 128) {
            return entity[0] >> 16;
        }
        if (angle == 192) {
            return entity[1] >> 16;
        }
        // Each branch rotates the angle into 0..63 and measures, in 16.16, how far the two walls
        // ahead are along and across that heading. The nearer wall gives the result.
        int along;
        int across;
        if (angle < 64) {
            along = 6291456 - entity[0];
            across = 10485760 - entity[1];
        } else if (angle < 128) {
            angle -= 64;
            across = 6291456 - entity[0];
            along = entity[1];
        } else if (angle < 192) {
            angle -= 128;
            along = entity[0];
            across = entity[1];
        } else {
            angle -= 192;
            across = entity[0];
            along = 10485760 - entity[1];
        }
        int distanceA = along / cosTable[angle];
        int distanceB = across / cosTable[angle + 64 & 0xff];
        if (distanceA > distanceB) {
            return distanceB;
        }
        return distanceA;
    }


    // Line/circle test: whether the line from entity in the direction of toward
    // passes close to target.
    private static boolean canReach(int[] entity, int[] toward, int[] target)
    {
        // The direction is taken from entity minus toward, in whole pixels.
        int angle = angleLookup(entity[0] - toward[0] >> 8 >> 8, entity[1] - toward[1] >> 8 >> 8);
        int dirX = cosTable[angle];
        int dirY = cosTable[angle + 64 & 0xff];
        int dx = entity[0] - target[0] >> 8;
        int dy = entity[1] - target[1] >> 8;
        int projection = (dx >> 4) * (dirX >> 4) + (dy >> 4) * (dirY >> 4) >> 7;
        // The 1024 is 4 px in the 1/256 px units of dx and dy. A negative discriminant means the
        // line misses that circle around target.
        if (projection * projection - 4 * (dx * dx + dy * dy - 1024 * 1024) < 0) {
            return false;
        }
        return true;
    }


    private static int[] pollSelection(int[] entity, int side)
    {
        int[] selected = null;
        if (!paused2) {
            if (side != 0) {
                chooseEntity(1);
                actionDuration--;
                if (actionDuration < 0) {
                    selected = focusEntity;
                }
            } else {
                if (entity[10] == 0) {
                    focusEntity = carTemplates[0][1];
                }
                chooseEntity(0);
                if ((actionFlags & 16) != 0) {
                    selected = focusEntity;
                }
                // Flags are cleared on every poll, so a key press is used once.
                actionFlags = 0;
            }
        }
        return selected;
    }


    private static void chooseEntity(int side)
    {
        if (side == 1) {
            // (r & 3) % 2 is 0 or 1, so the computer side only ever picks slot 1 or 2.
            focusEntity = carTemplates[1][((nextRandom() & 3) % 2) + 1];
            return;
        }
        if (focusEntity == null) {
            focusEntity = carTemplates[side][2];
        }
        if ((actionFlags & 15) != 0) {
            // Focus cycles 1, 2, 3, 1 using the entity's own slot number in [10].
            int next = focusEntity[10] + 1;
            if (next > 3) {
                next = 1;
            }
            focusEntity = carTemplates[side][next];
        }
        activeStats = focusEntity;
    }


    private static void stepPlayer(boolean fullStep)
    {
        boolean ballFree = playerState[10] == 0;
        int prevX;
        int prevY;
        // After a collision the ball's own position is the previous point; otherwise the carrier's
        // is.
        if (collided) {
            prevX = playerState[0];
            prevY = playerState[1];
        } else {
            prevX = activeRefs[currentSide][0];
            prevY = activeRefs[currentSide][1];
        }
        int lastX = prevX >> 16;
        int lastY = prevY >> 16;
        if (collided && (gameState & 0x120) != 0) {
            if (lastX < 0) {
                lastX = 0;
                playerState[0] = 0;
            } else if (lastX >= 95) {
                lastX = 95;
                // The stored value is one unit under 95 px, so its pixel part is 94.
                playerState[0] = (95 << 16) - 1;
            }
            if (lastY < 0) {
                lastY = 0;
                playerState[1] = 0;
            } else if (lastY >= 159) {
                lastY = 159;
                playerState[1] = (159 << 16) - 1;
            }
        }
        if (ballFree) {
            int shift = 2;
            if (fullStep) {
                shift = 0;
            }
            // A quarter step applies a quarter of the gravity and the velocity.
            playerState[8] = playerState[8] - (36408 >> shift);
            playerState[0] = playerState[0] + (playerState[6] >> shift);
            playerState[1] = playerState[1] + (playerState[7] >> shift);
            playerState[2] = playerState[2] + (playerState[8] >> shift);
            if (playerState[2] <= 0) {
                playerState[2] = 0;
                // Bounce keeps 11/16 of the vertical speed. Ground friction keeps 61/64 of the
                // speed on a full step and 62/64 on a quarter step.
                playerState[8] = -((playerState[8] * 11) >> 4);
                playerState[6] = (playerState[6] * (61 + (shift >> 1))) >> 6;
                playerState[7] = (playerState[7] * (61 + (shift >> 1))) >> 6;
                playerState[20] = 0;
            }
        }
        int centerOffset = (playerState[0] >> 16) - 48;
        int newY = playerState[1] >> 16;
        // crossed a goal line: inside the goal mouth it is a goal, else the ball bounces back
        if (newY < 0 && lastY >= 0 || newY >= 159 && lastY < 159) {
            // A goal needs x within 12 px of the centre (37..59 px) and height under 34 px. It is
            // scored only while gameState has a 0x120 bit.
            if (centerOffset > -12 && centerOffset < 12 && playerState[2] < 2228224) {
                if ((gameState & 0x120) != 0) {
                    switchSide(newY < 0 ? 2 : 3);
                }
            } else {
                if (ballFree) {
                    playerState[6] = (playerState[6] * 3) >> 2;
                    playerState[7] = -((playerState[7] * 3) >> 2);
                }
                if (newY < 0) {
                    playerState[1] = 0;
                } else {
                    playerState[1] = 10420224;
                }
            }
        }
        int newX = playerState[0] >> 16;
        if (newX < 0 && lastX >= 0 || newX >= 95 && lastX < 95) {
            if (ballFree) {
                playerState[6] = -((playerState[6] * 3) >> 2);
                playerState[7] = (playerState[7] * 3) >> 2;
            }
            if (newX < 0) {
                playerState[0] = 0;
            } else {
                playerState[0] = 6225920;
            }
        }
        // [18] is 1 for the upper half of the field (y at most 80 px) and 0 for the lower half.
        if (playerState[1] > 5242880) {
            playerState[18] = 0;
        } else {
            playerState[18] = 1;
        }
    }


    private static void switchSide(int edge)
    {
        int touchSide = currentSide;
        // touchSide is the side the ball is credited to; [17] == 1 flips it from currentSide.
        if (playerState[17] == 1) {
            touchSide ^= 1;
        }
        int topEdge;
        if (edge == 2) {
            topEdge = 1;
        } else {
            topEdge = 0;
        }
        entityStates[0][9] = 1;
        entityStates[1][9] = 1;
        int newSide;
        // newSide, given by the edge crossed and entityStates[0][4], takes the restart and becomes
        // currentSide. The other side's [5] counter goes up.
        currentSide = newSide = topEdge ^ entityStates[0][4];
        entityStates[newSide ^ 1][5]++;
        currentIndex = currentPhase;
        int mode;
        // When touchSide matches newSide the stoppage uses state 16, mode 4 and 20 ticks and bumps
        // GameUi.stats. Otherwise it uses state 8, mode 3 and 10 ticks.
        if (touchSide == newSide) {
            gameState = 16;
            mode = 4;
            actionDuration = 20;
            GameUi.stats[0 + newSide]++;
        } else {
            gameState = 8;
            mode = 3;
            actionDuration = 10;
            drawProgress(entityStates[newSide ^ 1], 1000);
        }
        FIFAStreet2.onStoppage();
        setActionMode(entityStates[newSide ^ 1], mode, false);
        setActionMode(entityStates[newSide], 4, false);
    }

}

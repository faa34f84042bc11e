import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

/**
 * All state is static and shared by every instance. Player, team and ball records are int arrays
 * indexed by field number, with positions in 16.16 fixed point, so >> 16 gives whole units.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
    private static Thread gameThread;
    private static Image[] frameImages;
    private static Image[] spriteImages;
    public static byte[] resourceData = null;
    private static int frameCounter;
    public static int keyState;
    private static int matchState;
    public static int scoreLimit;
    private static int activeSide;
    private static int pickedIndex;
    private static int shotPower;
    private static int pressureBase;
    private static int aimQuality;
    private static int aimAngle;
    private static int currentSlot;
    private static byte attackCycle;
    private static int[] tempValues;
    private static int[] ball;
    private static int[] pendingTarget;
    private static int[] passTarget;
    private static int[] ballHolder;
    private static int[] sinTable;
    private static int[] focusedPlayer;
    private static int[][] teams;
    private static int[][] activePlayers;
    public static int[][][] players;
    private static boolean ballLoose;
    private static boolean shootRequested;
    private static boolean canShoot;
    private static boolean fireArmed;
    private static boolean tackleRequested;
    private static boolean passLocked;
    private static boolean shootCharged;
    private static boolean charging;
    private static boolean passCharged;
    private static boolean possessionChanged;
    private static byte[] blockedDirections;
    private static byte[] columnBlocks;
    private static byte[] rowBlocks;

    /**
     * Runs one update step of a player's state machine; side 0 is the human-controlled side.
     */
    private static void updatePlayer(int[] player, int side)
    {
        int state = player[17];
        // Only the low 9 bits hold speed, 0..511.
        int speed = player[41] & 0x1ff;
        int nextState = -1;
        // ball position mapped to the blocking grid cells
        int cellX = (ball[0] >> 16) * 192 / 96 >> 3;
        int cellY = (ball[1] >> 16 << 8) / 160 >> 3;
        if (cellX < 0) {
            cellX = 0;
        }
        if (cellX > 23) {
            cellX = 23;
        }
        if (cellY < 0) {
            cellY = 0;
        }
        if (cellY > 31) {
            cellY = 31;
        }
        switch (state) {
            case 5:
                if (player[20] == 1) {
                    nextState = 6;
                    player[26] = 0;
                    break;
                }
                if (!ballLoose) {
                    nextState = 2;
                    player[26] = 0;
                    break;
                }
                // When the countdown in player[26] runs out with the ball still loose, ball[11] is
                // cleared and the player chases it in state 10.
                if (--player[26] < 0) {
                    ball[11] = 0;
                    nextState = 10;
                    player[26] = 0;
                    break;
                }
                if (side == 0) {
                    focusedPlayer = player;
                    if ((keyState & 0x10) != 0) {
                        charging = true;
                        shotPower += 20;
                        if (shotPower > 100) {
                            shotPower = 100;
                        }
                        break;
                    }
                    if (shotPower > 5 && shotPower > 50) {}
                }
                break;
            case 6:
                {
                    ball[10] = 1;
                    ballHolder = player;
                    aimQuality = 0;
                    int spareX = 0;
                    int spareY = 0;
                    canShoot = true;
                    // A successful tackle sets player[48] to 15 and player[50] to 7. The tackler
                    // then carries the ball at half speed for six steps, as 7 counts down to 1.
                    // player[50] only decrements while player[48] is 15.
                    if (player[48] == 15 && --player[50] > 0) {
                        player[22] = 254;
                        speed >>= 1;
                    } else if ((frameCounter & player[14]) != 0) {
                        player[22] = 8;
                    } else {
                        player[22] = 32;
                    }
                    if (side == 0) {
                        focusedPlayer = player;
                        player[35]++;
                        currentSlot = player[10];
                        // Each held step adds 20 to shotPower, capped at 100. From 5 it goes 25,
                        // 45, 65, 85, 100. On release, more than 50 charges a shot and more than 5
                        // charges a pass.
                        if ((keyState & 0x10) != 0 && fireArmed) {
                            charging = true;
                            shotPower += 20;
                            if (shotPower > 100) {
                                shotPower = 100;
                            }
                        } else if (shotPower > 5) {
                            if (shotPower > 50) {
                                shootCharged = true;
                            } else {
                                passCharged = true;
                            }
                        }
                        if (!passLocked && !charging) {
                            passTarget = null;
                        }
                        if ((keyState & 0xc0) != 0) {
                            shootRequested = true;
                        }
                        if (shootRequested) {
                            int move = -1;
                            // Once teams[0][7] reaches scoreLimit, every request uses move 6 and
                            // raises event 256 instead of cycling.
                            if (teams[0][7] >= scoreLimit) {
                                move = 6;
                                teams[0][14]++;
                                raiseEvent(256);
                            } else {
                                // cycle through the four attack moves
                                attackCycle++;
                                attackCycle &= 3;
                                switch (attackCycle) {
                                    case 0:
                                        move = 0;
                                        break;
                                    case 1:
                                        if (activePlayers[0][0] >> 16 >= 24 && activePlayers[0][0] >> 16 <= 72) {
                                            move = 1;
                                            break;
                                        }
                                        move = 4;
                                        break;
                                    case 2:
                                        move = 3;
                                        break;
                                    case 3:
                                        if (activePlayers[0][0] >> 16 >= 24 && activePlayers[0][0] >> 16 <= 72) {
                                            move = 2;
                                            break;
                                        }
                                        move = 5;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (move >= 0 && activePlayers != null && activePlayers[0] != null) {
                                activePlayers[0][48] = move;
                                activePlayers[0][49] = 0;
                                setState(activePlayers[0], teams[0], 0, 0, 22);
                                teams[0][13]++;
                                shootRequested = false;
                            }
                            // Clears the four low key bits so the same input is not acted on again
                            // next step.
                            keyState &= ~0xf;
                            shootCharged = false;
                            clearInput();
                        }
                        handleControls(player, true);
                        if (!charging && !passLocked && player[32] > 0) {
                            passTarget = players[0][player[32]];
                        }
                        if (!shootRequested) {
                            if (passCharged && fireArmed) {
                                if (passTarget != null) {
                                    activePlayers[side] = passTarget;
                                    passBall(player, side, player[42], passTarget[10]);
                                    nextState = 2;
                                } else if (player[35] > 1) {
                                    int slot;
                                    // Loops until nextRandom gives a slot other than 0 and other
                                    // than the carrier's own. At least two of slots 1..3 always
                                    // qualify.
                                    while ((slot = nextRandom() & 3) == player[10] || slot == 0) {}
                                    passBall(player, side, player[42], slot);
                                    activePlayers[side] = players[side][slot];
                                    nextState = 2;
                                }
                                keyState &= ~0x10;
                                shotPower = 5;
                                charging = false;
                                passCharged = false;
                            } else if (canShoot && shootCharged) {
                                shootBall(player, side, 10, 0);
                                passLocked = false;
                                shootCharged = false;
                                possessionChanged = true;
                            }
                        }
                    } else {
                        if (player[26] > 0) {
                            player[26]--;
                        }
                        // Each bit of blocked closes one of the eight directions, matching the 1
                        // << direction tests below.
                        int blocked = columnBlocks[cellX] | rowBlocks[cellY];
                        int pressure = pressureBase;
                        if (blocked != 0) {
                            pressure += 100;
                        }
                        int stamina;
                        // Stamina below 100 adds its shortfall to pressure, and the cap at 256 is
                        // applied only in this case. Example: pressureBase 50, a blocked cell and
                        // stamina 80 give 170; with player[42] at 50, aimQuality is 256 - 85 =
                        // 171.
                        if ((stamina = player[24]) < 100 && (pressure += 100 - stamina) > 256) {
                            pressure = 256;
                        }
                        aimQuality = 256 - pressure * player[42] / 100;
                        // Measured from y 0, or from y 160 when player[23] is set.
                        int distToGoal = player[1] >> 16;
                        if (player[23] != 0) {
                            distToGoal = 160 - distToGoal;
                        }
                        int offset;
                        if (distToGoal > 30) {
                            int heading = 0;
                            offset = (player[0] >> 16) - 48;
                        } else {
                            offset = (player[0] >> 16) - 48;
                        }
                        int heading;
                        if (player[23] == 0) {
                            // Within 12 units of x 48 the straight heading is used; further out,
                            // the side of the offset picks a diagonal.
                            if (offset > -13 && offset < 13) {
                                heading = 4;
                            } else if (offset < 0) {
                                heading = 3;
                            } else {
                                heading = 5;
                            }
                        } else if (offset > -13 && offset < 13) {
                            heading = 0;
                        } else if (offset < 0) {
                            heading = 1;
                        } else {
                            heading = 7;
                        }
                        int absOffset;
                        if ((absOffset = (player[0] >> 16) - 48) < 0) {
                            absOffset = -absOffset;
                        }
                        player[35]++;
                        // The AI holds the ball for more than 10 steps before acting. After 15
                        // steps, or when distToGoal is below 12, it picks a random pass slot in
                        // 1..3.
                        if (player[35] > 10) {
                            currentSlot = player[10];
                            if (distToGoal < 12 || player[35] > 15) {
                                int tries = 0;
                                int slot;
                                while ((slot = nextRandom() & 3) == player[10] || slot == 0) {}
                                player[32] = slot;
                            }
                            // It shoots only when distToGoal is under 40 minus player[47] and x is
                            // within 80 units of 48.
                            if (absOffset < 80 && distToGoal < 40 - player[47] && canShoot) {
                                shootBall(player, side, 10, 0);
                            } else if (player[32] != -1) {
                                // When a pass slot is set, a random byte below 128 starts a
                                // special move instead of a pass, about half the time.
                                if ((nextRandom() & 0xff) < 128) {
                                    int move;
                                    if ((move = nextRandom() & 3) >= 0 && activePlayers != null && activePlayers[1] != null) {
                                        activePlayers[1][48] = move;
                                        activePlayers[1][49] = 0;
                                        setState(activePlayers[1], teams[1], 0, 0, 22);
                                        teams[1][13]++;
                                    }
                                } else {
                                    passBall(player, side, player[42], player[32]);
                                    activePlayers[side] = players[side][player[32]];
                                    nextState = 2;
                                }
                            } else {
                                int direction = player[30] >> 2;
                                int fallback = 0;
                                if (player[23] == 0) {
                                    fallback = 4;
                                }
                                // current direction is blocked: pick the nearest free one
                                if (blockedDirections[direction] != 0 || (blocked & 1 << direction) != 0) {
                                    int chosen;
                                    if (blockedDirections[heading] == 0 && (blocked & 1 << heading) == 0) {
                                        chosen = heading;
                                    } else if (blockedDirections[fallback] == 0 && (blocked & 1 << fallback) == 0) {
                                        chosen = fallback;
                                    } else {
                                        int next = direction + 1 & 7;
                                        if (blockedDirections[next] == 0 && (blocked & 1 << next) == 0) {
                                            chosen = next;
                                        } else {
                                            int previous = direction - 1 & 7;
                                            if (blockedDirections[previous] == 0 && (blocked & 1 << previous) == 0) {
                                                chosen = previous;
                                            } else {
                                                int nextWide = direction + 2 & 7;
                                                if (blockedDirections[nextWide] == 0 && (blocked & 1 << nextWide) == 0) {
                                                    chosen = nextWide;
                                                } else {
                                                    int previousWide = direction - 2 & 7;
                                                    if (blockedDirections[previousWide] == 0 && (blocked & 1 << previousWide) == 0) {
                                                        chosen = previousWide;
                                                    } else {
                                                        chosen = direction + 4 & 7;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // The new direction is kept for 8 steps before the AI
                                    // reconsiders.
                                    player[26] = 8;
                                    player[30] = chosen << 2;
                                    // player[30] holds the direction times 4, and angles use 256
                                    // units per turn, so direction 2 gives angle 64. Adding 64
                                    // reads sinTable a quarter turn later for the y component.
                                    // Angles here stay within 0..224, so sinTable[angle] needs no
                                    // mask.
                                    int angle = chosen << 5;
                                    player[6] = sinTable[angle & 0xff] * speed >> 7;
                                    player[7] = sinTable[angle + 64 & 0xff] * speed >> 7;
                                    ball[13] = sinTable[angle] * 5;
                                    ball[14] = sinTable[angle + 64 & 0xff] * 5;
                                }
                            }
                        }
                    }
                    // This uses the same 256-per-turn scale as the angles above, since the stored
                    // direction times 4 is multiplied by 8.
                    aimAngle = player[30] << 3;
                    break;
                }
            case 8:
                {
                    int[] opponent = activePlayers[side ^ 1];
                    int dx = player[0] - opponent[0] >> 8;
                    int dy = player[1] - opponent[1] >> 8;
                    int distSq = dx * dx + dy * dy;
                    if (side == 0) {
                        focusedPlayer = player;
                        handleControls(player, false);
                        if (tackleRequested) {
                            nextState = 16;
                            tackleRequested = false;
                            possessionChanged = true;
                            break;
                        }
                        // distSq is in squared 1/256-unit steps, so 786432 (12 squared units)
                        // means closer than about 3.46 units.
                        if (distSq < 786432 && activePlayers[side ^ 1][20] == 1 && opponent[20] == 1) {
                            // A false result means the opponent lost the ball. It drops to state
                            // 12, and the tackler gets the 15/7 marker that halves its speed in
                            // state 6.
                            ballLoose = tryTackle(player, side);
                            if (!ballLoose) {
                                opponent[20] = 0;
                                setState(opponent, teams[side ^ 1], 0, 0, 12);
                                player[48] = 15;
                                player[50] = 7;
                            }
                        }
                        break;
                    }
                    if (opponent[20] == 0) {
                        nextState = 10;
                        break;
                    }
                    // player[59] grows by 4 per step up to 256, so reach shrinks from 3840 to 0
                    // (256 * 15 = 3840) over 64 steps.
                    player[59] += 4;
                    if (player[59] > 256) {
                        player[59] = 256;
                    }
                    // The goal point is x 48 (3145728 is 48 << 16), and y is 0 or 160 depending on
                    // player[29].
                    int goalDx = 3145728 - opponent[0];
                    int goalDy;
                    if (player[29] > 0) {
                        goalDy = -opponent[1];
                    } else {
                        goalDy = 10485760 - opponent[1];
                    }
                    // stand between the opponent and the goal
                    int reach = 3840 - player[59] * 15;
                    int angle = angleOf(goalDx >> 8, goalDy >> 8);
                    int targetX = opponent[0] + (sinTable[angle] * reach >> 8);
                    int targetY = opponent[1] + (sinTable[angle + 64 & 0xff] * reach >> 8);
                    int offX = targetX - player[0] >> 8;
                    int offY = targetY - player[1] >> 8;
                    int offDistSq;
                    // Closer than about 2.24 units (5 squared units), the player snaps to the
                    // target and stops instead of steering.
                    if ((offDistSq = offX * offX + offY * offY) < 327680) {
                        player[0] = targetX;
                        player[1] = targetY;
                        player[6] = 0;
                        player[7] = 0;
                        player[8] = 0;
                        // Adding 128 faces back toward the opponent. Adding 16 and masking with
                        // 0xe0 rounds to the nearest of eight directions, and >> 3 gives the
                        // times-4 form. For example angle 70 gives 24, which is direction 6.
                        player[30] = (angle + 16 + 128 & 0xe0) >> 3;
                        player[22] = 32;
                    } else {
                        steerTowards(player, targetX, targetY);
                        player[22] = 8;
                    }
                    if (distSq < 786432) {
                        // Between about 2.45 and 3.46 units, a random byte below player[45]
                        // switches to state 16 instead.
                        if (distSq > 393216 && (nextRandom() & 0xff) < player[45]) {
                            nextState = 16;
                            break;
                        }
                        // An opponent in state 22, the move state set by the special-move
                        // requests, is not tackled here.
                        if (opponent[17] != 22) {
                            ballLoose = tryTackle(player, side);
                            if (!ballLoose) {
                                opponent[20] = 0;
                                setState(opponent, teams[side ^ 1], 0, 0, 12);
                                player[48] = 15;
                                player[50] = 7;
                                possessionChanged = true;
                            }
                        }
                    }
                    break;
                }
            case 9:
                player[32] = pickedIndex;
                passBall(player, side, player[42], pickedIndex);
                activePlayers[side] = players[side][pickedIndex];
                raiseEvent(32);
                break;
            case 10:
                {
                    int dx = player[0] - ball[0] >> 8;
                    int dy = player[1] - ball[1] >> 8;
                    int distSq = dx * dx + dy * dy;
                    // forward is dy in whole units, with its sign flipped when player[29] is
                    // positive. A positive result sends the player to state 8, otherwise to state
                    // 11.
                    int forward = dy >> 8;
                    if (!ballLoose) {
                        if (player[29] > 0) {
                            forward = -forward;
                        }
                        if (side == activeSide) {
                            nextState = 2;
                            break;
                        }
                        if (forward > 0) {
                            nextState = 8;
                            break;
                        }
                        nextState = 11;
                        break;
                    }
                    // chase the point where the ball is heading
                    if (player[26]-- <= 0 || distSq > player[25]) {
                        steerTowards(player, ball[0] + (ball[6] << 2), ball[1] + (ball[7] << 2));
                        player[26] = 8;
                    }
                    player[25] = distSq >> 16;
                    break;
                }
            case 11:
                {
                    int[] opponent = activePlayers[side ^ 1];
                    int dx = player[0] + ball[13] - opponent[0] >> 8;
                    int dy = player[1] + ball[14] - opponent[1] >> 8;
                    int distSq = dx * dx + dy * dy;
                    int forward = dy >> 8;
                    if (ballLoose) {
                        nextState = 10;
                        break;
                    }
                    if (player[29] > 0) {
                        forward = -forward;
                    }
                    if (side == activeSide) {
                        nextState = 2;
                    } else if (forward > 0) {
                        nextState = 8;
                    } else {
                        if (player[26]-- <= 0 || distSq > player[25]) {
                            steerTowards(player, opponent[0], opponent[1]);
                            player[26] = 8;
                        }
                        if (distSq < 786432) {
                            int scoreGap;
                            if ((scoreGap = teams[side ^ 1][5] - teams[side][5]) < 0) {
                                scoreGap = 0;
                            }
                            // The chance out of 256 grows by 32 per point the opponent leads in
                            // teams[..][5]. Trailing by 2 gives 96, and a gap of 7 or more always
                            // succeeds.
                            int tackleChance = (scoreGap << 5) + 32;
                            if (opponent[17] != 22) {
                                ballLoose = tryTackle(player, side);
                                if (!ballLoose) {
                                    opponent[20] = 0;
                                    setState(opponent, teams[side ^ 1], 0, 0, 12);
                                    player[48] = 15;
                                    player[50] = 7;
                                    possessionChanged = true;
                                }
                            } else if ((nextRandom() & 0xff) < tackleChance) {
                                nextState = 16;
                            }
                        }
                    }
                    player[25] = distSq >> 16;
                    break;
                }
            case 15:
                {
                    ball[0] = player[0];
                    // The ball sits one unit per unit of player[29] from the holder, and ball[2]
                    // is set to 14 << 16.
                    ball[1] = player[1] + 65536 * player[29];
                    ball[2] = 917504;
                    if (side == 0) {
                        focusedPlayer = player;
                    }
                    int[] receiver;
                    if ((receiver = findReceiver(pendingTarget, side)) != null) {
                        pickedIndex = receiver[10];
                        pendingTarget = null;
                        nextState = 9;
                    }
                }
                // falls through
            case 14:
                {
                    int idle = 0;
                    break;
                }
            case 27:
                {
                    Object unusedRef = null;
                    player[30] = (angleOf(player[0] - ball[0] >> 8, player[1] - ball[1] >> 8) + 16 & 0xe0) >> 3;
                    break;
                }
            default:
                break;
        }
        // Cases only record nextState, so the transition happens once here and still applies when
        // a case breaks early.
        if (nextState != -1) {
            setState(player, teams[side], 0, 0, nextState);
        }
        // While the other side has the ball and matchState is 32, a side-0 player whose player[27]
        // is 0 or less is put into state 8 on every step.
        if (side == 0 && player[27] <= 0 && activeSide == 1 && matchState == 32 && player[17] != 8) {
            setState(player, teams[side], 0, 0, 8);
        }
    }

    /**
     * Computes the left and right shade values from the actor's distance to the screen edges.
     */
    private static void computeEdgeShade(int[] actor, int bank, int[] shades, int[] leftShade)
    {
        int left = 0;
        int right = 128;
        int posX;
        // 655360 is 10 << 16. Within 10 units of the left edge, left rises to 64 at x 0. Past 86
        // units (5636096), right falls from 128 and reaches 64 at x 95 (6225920 is 95 << 16).
        if ((posX = actor[0]) < 655360) {
            left = (655360 - posX >> 10) / 10;
        } else if (posX > 5636096) {
            right = 128 - (655360 - (6225920 - posX) >> 10) / 10;
        }
        // bank shifts both values up by 128.
        if (bank != 0) {
            left += 128;
            right += 128;
        }
        // shades needs at least 10 entries: indices 0 and 1 get left, 8 and 9 get right, and
        // leftShade[0] also gets left.
        leftShade[0] = left;
        shades[0] = left;
        shades[1] = left;
        shades[8] = right;
        shades[9] = right;
    }
}

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

// The game's main full-screen canvas. Among its members are the per-frame
// update of units, their engagement logic and the initial placement of units.
public final class GameCanvas extends FullCanvas implements Runnable {
	private static final int MAP_MAX_X = 6225920;
	private static final int MAP_MAX_Y = 10420224;
	private static final int STATUS_SPECIAL = 22;

	private static Image[] animImages;
	private static Image[] images;
	public static Image Logo = null;
	public static byte[] data = null;
	private static int stageIndex;
	private static int health;
	private static int ammo;
	private static int coins;
	private static int timer;
	public static int status;
	private static int step;
	private static int menuIndex;
	private static int cursorX;
	private static int jumpForce;
	private static int fireDelay;
	private static int fireDelayMax;
	private static int[] tileIndex;
	private static int[] bulletX;
	private static int[] bulletY;
	private static int[] spawnTable;
	private static int[][] table;
	private static int[][] collisionMap;
	private static int[][] attackTable;
	public static int[][][] carTemplates;
	private static int[][][] hitboxes;
	private static boolean isPaused;
	private static boolean musicEnabled;
	private static boolean isLoaded;
	private static boolean isPlayerDead;

	/**
	 * Advances all eight units by one frame, for team j (0 or 1) and slot i (0 to 3). With whome
	 * false, motion runs at a quarter rate. Each unit uses one bit of stageIndex, starting from
	 * bit 0 for slot 3 of team 0, and only units whose bit is set move.
	 */
	private static void updateUnits(boolean whome) {
		boolean pf = false;
		int a = stageIndex;
		for (int i = 3; i >= 0; i--) {
			for (int j = 0; j <= 1; j++) {
				int[] unit;
				// unit[27] is a countdown. When it reaches 0, the unit falls back to the action
				// stored in unit[18].
				if ((unit = carTemplates[j][i])[27] > 0 && --unit[27] <= 0) {
					applyActionState(unit, collisionMap[j], 0, 0, unit[18]);
				}

				if ((a & 1) != 0) {

					if (whome) {
						unit[0] += unit[6];
						unit[1] += unit[7];
					} else {
						unit[0] += unit[6] >> 2;
						unit[1] += unit[7] >> 2;
					}
					// Position is clamped to 0..MAP_MAX_X and 0..MAP_MAX_Y after every step.
					if (unit[0] < 0) {
						unit[0] = 0;
					}
					if (unit[0] > MAP_MAX_X) {
						unit[0] = MAP_MAX_X;
					}
					if (unit[1] < 0) {
						unit[1] = 0;
					}
					if (unit[1] > MAP_MAX_Y) {
						unit[1] = MAP_MAX_Y;
					}
					// In quarter-rate mode with odd coins, this cancels the decrement below, so
					// the unit[13] timer stands still on those frames.
					if (!whome && (coins & 1) == 1) {
						unit[13]++;
					}
					int state = unit[17];
					if (--unit[13] <= 0 && (state != STATUS_SPECIAL || unit[48] != 10)
							&& (state < 17 || state > 20) && state != 8) {
						applyActionState(unit, collisionMap[j], 0, 0, unit[18]);
					}
					if (i == 0 && (state == 17 || state == 18) && unit[2] <= 0
							&& unit[8] <= 0) {
						applyActionState(unit, collisionMap[j], 0, 0, unit[18]);
					}
				}

				// unit[2] accumulates unit[8], which loses a fixed amount each frame. The loss is
				// halved while unit[10] is nonzero. 16384 and 32768 are a quarter of 65536 and
				// 131072, to match the quarter-rate step.
				if (unit[8] != 0 || unit[2] != 0) {
					if (whome) {
						unit[2] += unit[8];
						unit[8] -= (unit[10] != 0) ? 65536 : 131072;
					} else {
						unit[2] += unit[8] >> 2;
						unit[8] -= (unit[10] != 0) ? 16384 : 32768;
					}
					// unit[2] never stays below 0, and unit[8] is cleared along with it.
					if (unit[2] < 0) {
						unit[2] = 0;
						unit[8] = 0;
					}
				}
				int state;
				if ((state = unit[17]) == 6 || state == STATUS_SPECIAL
						&& unit[20] == 1) {
					tileIndex[0] = unit[0] + (tileIndex[13] >> 1);
					tileIndex[1] = unit[1] + (tileIndex[14] >> 1);
					if (unit[2] <= 0) {
						tileIndex[2] = 0;
					}
				}

				if ((whome || (coins & 1) == 0) && ((a & 1) != 0)) {
					// Wraps within 0..15. Stepping by 2 keeps its parity.
					unit[15] = ((unit[15] + 2) & 0xF);
				}

				// 288 is 256 + 32, so this holds when either bit of timer is set.
				if (isPaused && (timer & 288) != 0) {
					// Subtraction binds tighter than >>, so the difference is shifted, not
					// unit[0]. Squared distances are compared, so no root is taken.
					int dx = tileIndex[0] - unit[0] >> 8;
					int dy = tileIndex[1] - unit[1] >> 8;
					if (dx * dx + dy * dy < 786432) {
						int b;
						int c;
						if (i == 0) {
							// 1572864 is 24 << 16 and 1310720 is 20 << 16, so slot 0 gets the
							// higher limit. The mask clears the sign bit of the sum.
							b = unit[2] + 1572864 & 0x7FFFFFFF;
							c = unit[2] - 32768;
						} else {
							b = unit[2] + 1310720;
							c = 0;
						}
						if (isLoaded && unit[14] != ammo
								&& (unit[27] == 0 || state == 5 || i == 0
										|| state == STATUS_SPECIAL
										|| state == 3 || state == 2
										|| state == 16
										|| state >= 17 && state <= 20)
								&& tileIndex[2] <= b) {
							dx = tileIndex[6] >> 8;
							dy = tileIndex[7] >> 8;
							if (dx * dx + dy * dy < 2621440) {
								if (unit[10] == 0) {
									if (tileIndex[2] >= c) {
										if (unit[17] != 17 && unit[17] != 18
												&& unit[17] != 19
												&& unit[17] != 20) {
											applyActionState(unit,
													collisionMap[j], 0, 0, 2);
											unit[2] = 0;
										}
										unit[25] = 0;
										isPaused = beginEngagement(unit, j);
									}
								} else {
									isPaused = beginEngagement(unit, j);
								}
							} else {
								if (unit[10] != 0) {
									applyActionState(unit, collisionMap[j], 0,
											0, 26);
								} else if (timer == 256) {
									tileIndex[6] >>= 1;
									tileIndex[7] >>= 1;
								}
								homeOnTarget(unit);
								if (timer == 256 && coins < 30) {
									coins = 30;
								}
							}
						}
					}

				} else if (!isPaused && (timer & 288) != 0 && i != 0
						&& menuIndex != j
						&& ((state = unit[17]) == 2 || state == 3
								|| state == 10 || state == 16)) {
					int dx = unit[0] - tileIndex[0] >> 8;
					int dy = unit[1] - tileIndex[1] >> 8;
					int z;
					if ((z = dx * dx + dy * dy) < 786432
							&& attackTable[menuIndex][20] == 1) {
						dx = tileIndex[6] >> 8;
						dy = tileIndex[7] >> 8;
						if (dx * dx + dy * dy < 2621440) {
							isPaused = beginEngagement(unit, j);
							if (!isPaused) {
								// j ^ 1 is always the other team.
								attackTable[j ^ 1][20] = 0;
								unit[27] = 0;
								applyActionState(attackTable[j ^ 1],
										collisionMap[j ^ 1], 0, 0, 12);
								if (j == 1) {
									isPlayerDead = true;
								}
							}
							unit[48] = 15;
							unit[50] = 7;
						} else {
							if (unit[10] != 0) {
								applyActionState(unit, collisionMap[j], 0, 0, 26);
							}
							homeOnTarget(unit);
							if (timer == 256 && coins < 30) {
								coins = 30;
							}
						}
					}
				}
				if (unit[17] == STATUS_SPECIAL) {
					unit[27]++;
					int[] cmd;
					// Run the unit's command script until a terminating command (8 or 9).
					do {
						// Slots from unit[50] on serve as registers addressed by command
						// arguments. unit[49] advances past every command, including the
						// terminating one, so the next frame resumes after it.
						switch ((cmd = hitboxes[unit[48]][unit[49]])[0]) {
						case 1:
							unit[22] = cmd[1];
							unit[15] = cmd[2];
							break;
						case 5: {
							int d;
							if (cmd[1] == 0) {
								d = unit[50 + cmd[3]] + 50;
							} else {
								d = cmd[1];
							}
							launchShot(unit, unit[30] << 3, d);
							// With cmd[2] nonzero, this falls through into case 6.
							if (cmd[2] == 0) {
								break;
							}
						}
						case 6:
							tileIndex[10] = 0;
							unit[20] = 0;
							health = 4;
							ammo = unit[10];
							break;
						case 7: {
							int l;
							if (unit[20] == 1) {
								l = 6;
							} else if (attackTable[0] == unit) {
								l = 8;
								stageIndex |= unit[14];
							} else {
								l = 2;
							}
							unit[18] = l;
							break;
						}
						case 9:
							applyActionState(unit, collisionMap[j], 0, 0,
									unit[18]);
							unit[56] = 0;
							if (unit[18] != 2) {
								int d = unit[30] << 3;
								// Heading unit[30] (0..31) times 8 indexes a 256-step table, and
								// the entry 64 steps on, a quarter cycle, gives the second
								// component. unit[41] is masked to 9 bits and the product divided
								// by 128.
								unit[6] = spawnTable[d] * (unit[41] & 0x1FF) >> 7;
								unit[7] = spawnTable[d + 64 & 0xFF]
										* (unit[41] & 0x1FF) >> 7;
							}
							break;
						case 10:
							if (cmd[1] != 0) {
								stageIndex |= unit[14];
							} else {
								stageIndex &= ~unit[14];
							}
							break;
						case 11:
							drawProgress(collisionMap[j], cmd[1]);
							break;
						case 12: {
							int[] target = findNearestEnemy(unit, j);
							int i1;
							// Folds the angular gap into 0..128 on the 256-step circle. For
							// example, 250 and 10 give 240, which becomes 16.
							if ((i1 = unit[58] - (unit[30] << 3)) < 0) {
								i1 = -i1;
							}
							if (i1 > 128) {
								i1 = 256 - i1;
							}
							// The target is dropped when it is farther than cmd[1] or more than 32
							// steps off the heading.
							if (unit[24] > cmd[1] || i1 > 32) {
								unit[24] = -1;
								unit[39] = -1;
							} else {
								applyActionState(target, collisionMap[j ^ 1],
										0, 0, cmd[2]);
								unit[39] = target[10];
							}
							break;
						}
						case 13: {
							unit[56] = 1;
							int d = unit[30] << 3;
							unit[6] = spawnTable[d] * (unit[54] & 0x1FF) >> 7;
							unit[7] = spawnTable[d + 64 & 0xFF]
									* (unit[54] & 0x1FF) >> 7;
							break;
						}
						case 14:
							unit[0] += (cmd[1] >> 12)
									* spawnTable[unit[50 + cmd[2]]] >> 4;
							unit[1] += (cmd[1] >> 12)
									* spawnTable[unit[50 + cmd[2]] + 64 & 0xFF] >> 4;
							break;
						case 15: {
							int attackPower = (cmd[1] == 255) ? 5
									: cmd[1];
							tileIndex[13] = spawnTable[unit[30] << 3]
									* attackPower;
							tileIndex[14] = spawnTable[(unit[30] << 3) + 64
									& 0xFF] * attackPower;
							break;
						}
						case 16:
							if (cmd[1] == 3) {
								unit[30] = (unit[30] - (unit[50 + cmd[2]] << 2) & 0x1F);
							}
							break;
						case 17:
							unit[50 + cmd[1]] = unit[cmd[2]];
							break;
						case 18:
							unit[cmd[2]] = unit[50 + cmd[1]];
							break;
						case 19:
							if (cmd[1] == 0) {
								tileIndex[cmd[2]] = cmd[3];
							} else if (cmd[1] == 1) {

								unit[cmd[2]] = cmd[3];

							}
							break;
						case 20: {
							int s;
							int t;
							// The side depends on unit[0] being below 3145728 (48 << 16). t is 0
							// or 6291456 (96 << 16) accordingly.
							if ((s = unit[0] < 3145728 ? 0 : 1) == 0) {
								t = 0;
							} else {
								t = 6291456;
							}
							int u;
							int d;
							if (unit[39] < 0) {
								if ((d = unit[30]) == 28 || d == 0 || d == 4) {
									d = 1310720;
								} else if (d == 12 || d == 16 || d == 20) {
									d = -1310720;
								} else {
									d = 655360 * unit[29];
									unit[30] = j * 16;
								}
								u = unit[1] + d;
							} else {
								u = carTemplates[j ^ 1][unit[39]][1];
							}
							int v;
							int w = ((v = u - unit[1]) << 1) + unit[1];
							int x = t - unit[0] >> 8;
							int y = v >> 8;
							d = angleLookup(x, y);
							int z = (x * x + y * y) >> 15;
							updateHeading(unit, unit[0], w);
							int f = isqrt(z);
							v = unit[13] << 16;

							int m;
							int n;
							if (tileIndex[8] < 200) {
								n = f << 16;
								m = ((v >> 8) * (v >> 8) >> 8) * 244 >> 1;
								n += m;
								// Avoids dividing by zero when unit[13] was 0.
								if (v == 0) {
									v = 1;
								}
								m = n / v;
								m *= 40;
							} else {
								n = f << 16;
								m = ((v >> 8) * (v >> 8) >> 8) * 256 >> 1;
								n += m;
								if (v == 0) {
									v = 1;
								}
								m = n / v;
								m *= 32;
							}

							launchShot(unit, d, 350 + m);
							// The countdown above now takes 1000 decrements to expire.
							unit[13] = 1000;
							break;
						}
						case 21: {
							int x = tileIndex[0] + tileIndex[6] - unit[0] >> 8;
							int y = tileIndex[1] + tileIndex[7] - unit[1] >> 8;
							int d = angleLookup(x, y);
							// Rounds d to the nearest multiple of 32 and turns it into a heading
							// that is a multiple of 4. d = 50 gives 8, and d = 250 wraps to 0.
							unit[30] = (d + 16 & 0xE0) >> 3;
							unit[6] = spawnTable[d] * (unit[41] & 0x1FF) >> 7;
							unit[7] = spawnTable[d + 64 & 0xFF]
									* (unit[41] & 0x1FF) >> 7;
							break;
						}
						case 22:
							planMove(unit, j, 10, cmd[1]);
							break;
						case 23:
							if (unit[20] == 1) {
								int d;
								if (unit[10] == 2) {
									d = 1;
								} else {
									d = 2;
								}
								updateActor(unit, j, -1, d);
								attackTable[j] = carTemplates[j][d];
								attackTable[j][26] = 30;
							}
							break;
						case 25:
							if (unit[39] >= 0
									&& carTemplates[j ^ 1][unit[39]][17] == 27
									&& unit[20] == 1) {
								collisionMap[j][11]++;
								if (++collisionMap[j][9] > 3) {
									collisionMap[j][9] = 3;
								}
							}
							break;
						case 26:
							tileIndex[6] = spawnTable[unit[30] << 3]
									* (unit[41] + 20) >> 7;
							tileIndex[7] = spawnTable[(unit[30] << 3) + 64
									& 0xFF] * (unit[41] + 20) >> 7;
							break;
						case 27: {
							int dd = unit[30] << 3;
							int d;
							if ((d = unit[39]) != -1) {
								int e = angleLookup(
										unit[0]
												- carTemplates[j ^ 1][d][0] >> 8,
										unit[1]
												- carTemplates[j ^ 1][d][1] >> 8);
								// The sign of the difference picks the turn direction. A gap
								// beyond half the circle flips it.
								if ((e -= dd) > 0) {
									d = 1;
								} else {
									d = -1;
								}
								if (e < -128 || e > 128) {
									d *= -1;
								}
								dd = (d * 64 + (unit[30] << 3)) & 255;
							} else {
								dd -= 64;
								dd &= 255;
							}
							unit[50 + cmd[1]] = dd;
							unit[50 + cmd[2]] = d;
							break;
						}
						case 28: {
							int d;
							int s;
							if ((d = unit[39]) != -1) {
								if ((s = unit[0] < 3145728 ? 0 : 1) == 0) {
									// Clearing the low 5 bits ignores x differences within the
									// same 32-unit band.
									if ((carTemplates[j ^ 1][d][0] >> 5 << 5) > (unit[0] >> 5 << 5)) {
										unit[39] = -1;
									}
								} else if ((carTemplates[j ^ 1][d][0] >> 5 << 5) < (unit[0] >> 5 << 5)) {
									unit[39] = -1;
								}
							}
							break;
						}
						case 29:
							fireDelay = 30;
							fireDelayMax = cmd[1];
							break;
						case 30:
							for (int k = 0; k <= 1; k++) {
								for (int e2 = 1; e2 <= 3; e2++) {
									if (!(e2 == unit[10] && k == menuIndex)) {
										int x = carTemplates[k][e2][0]
												- unit[0] >> 8;
										int y = carTemplates[k][e2][1]
												- unit[1] >> 8;
										if ((x * x + y * y) >> 16 < cmd[1]) {
											applyActionState(
													carTemplates[k][e2],
													collisionMap[k], 0, 0,
													cmd[2]);
										}
									}
								}
							}
						// Case 30 falls through here with no further effect.
						default:
							break;
						}

						unit[49]++;
					} while (cmd[0] != 8 && cmd[0] != 9);
				}

				if (unit[20] != 0) {
					pf = true;
				}
				a >>= 1;
			}
		}

		// No unit holds unit[20] any more, so the shared flag in tileIndex[10] is cleared.
		if (tileIndex[10] == 1 && !pf) {
			tileIndex[10] = 0;
		}

		if (tileIndex[10] == 0) {
			if (attackTable[0][20] == 1 && attackTable[0][10] != 0) {
				attackTable[0][20] = 0;
			} else if (attackTable[1][20] == 1 && attackTable[0][10] != 0) {
				attackTable[0][20] = 0;
			}
		}

		int r = 0;
		for (int i = 3; i >= 0; i--) {
			for (int j = 0; j <= 1; j++) {
				if (carTemplates[j][i][20] == 1) {
					r++;
				}
			}
		}
		// With more than one holder, unit[20] is cleared for slots 1 to 3 of both teams, and slot
		// 0 keeps it.
		if (r > 1) {
			for (int i = 3; i > 0; i--) {
				for (int j = 0; j <= 1; j++) {
					carTemplates[j][i][20] = 0;
				}
			}
		}
	}

	/**
	 * Rebuilds tileIndex[6..7] from the direction between the unit and tileIndex[0..1], scaled by
	 * half the old vector's length.
	 */
	private static void homeOnTarget(int[] unit) {
		int a = angleLookup(tileIndex[6] >> 8, tileIndex[7] >> 8);
		int b = spawnTable[a & 255];
		int c = spawnTable[a + 64 & 255];
		a = isqrt(((tileIndex[6] >> 8) >> 8) * ((tileIndex[6] >> 8) >> 8) + ((tileIndex[7] >> 8) >> 8)
                * ((tileIndex[7] >> 8) >> 8));
		int f = a >> 1;
		a = unit[0] - tileIndex[0] >> 8;
		int d = unit[1] - tileIndex[1] >> 8;
		a = angleLookup(a, d);
		int e = spawnTable[a];
		int g = spawnTable[a + 64 & 255];
		a = (e >> 4) * (b >> 4) >> 8;
		a += (g >> 4) * (c >> 4) >> 8;
		a >>= 7;
		b = a * (e >> 8) - b;
		c = d * (g >> 8) - c;
		tileIndex[6] = b * f;
		tileIndex[7] = c * f;
		tileIndex[8] += 262143;
	}

	/**
	 * Sets tileIndex[6..7] to table direction d scaled by f/128. It also releases the unit's hold
	 * in unit[20].
	 */
	private static void launchShot(int[] unit, int d, int f) {
		tileIndex[6] = (spawnTable[d] * f) >> 7;
		tileIndex[7] = (spawnTable[d + 64 & 255] * f) >> 7;
		tileIndex[8] = 0;
		health = 8;
		ammo = unit[14];
		unit[20] = 0;
		tileIndex[10] = 0;
		resetState();
	}

	/**
	 * Returns the closest unit of the other team that is not in state 16 or 27. If none is closer
	 * than 20000, it returns slot 0 of that team, and unit[24] and unit[58] keep their old values.
	 */
	private static int[] findNearestEnemy(int[] unit, int j) {
		int[] target = carTemplates[j ^ 1][0];
		int dist = 20000;
		for (int k = 0; k <= 3; k++) {
			if (carTemplates[j ^ 1][k][17] != 16
					&& carTemplates[j ^ 1][k][17] != 27) {
				int dx = carTemplates[j ^ 1][k][0] - unit[0] >> 8;
				int dy = carTemplates[j ^ 1][k][1] - unit[1] >> 8;
				int z;
				if ((z = dx * dx + dy * dy >> 16) < dist) {
					target = carTemplates[j ^ 1][k];
					unit[24] = dist = z;
					unit[58] = angleLookup(dx, dy);
				}
			}
		}
		return target;
	}

	/**
	 * Returns true when the unit may not engage now, which the caller stores into isPaused.
	 * Otherwise the unit takes over: menuIndex becomes j, attackTable[j] becomes this unit, and
	 * false is returned.
	 */
	private static boolean beginEngagement(int[] unit, int j) {
		int h = unit[17];
		musicEnabled = false;
		if (tileIndex[11] == 1 && tileIndex[12] != unit[10]) {
			resetState();
		}
		if (unit[10] != 0) {
			tileIndex[17] = 0;
			if (unit[27] > 0 && h != 5 && h != STATUS_SPECIAL && h != 16
					|| h == STATUS_SPECIAL && unit[40] == 1) {
				return true;
			}
		}
		if (timer == 256 && coins < 30) {
			coins = 30;
		}
		tileIndex[17] = 0;
		cursorX = unit[10];
		ammo = -1;
		// On a change of team, the previous team's holder in special status is sent to action 12.
		if (menuIndex != j) {
			collisionMap[menuIndex][9] = 1;
			jumpForce = 1;
			if (attackTable[menuIndex][17] == STATUS_SPECIAL) {
				applyActionState(attackTable[menuIndex],
						collisionMap[menuIndex], 0, 0, 12);
			}
		}
		menuIndex = j;
		tileIndex[10] = 1;
		tileIndex[11] = 0;
		tileIndex[2] = 0;
		tileIndex[6] = 0;
		tileIndex[7] = 0;
		tileIndex[8] = 0;
		tileIndex[13] = spawnTable[unit[30] << 3] * 5;
		tileIndex[14] = spawnTable[(unit[30] << 3) + 64 & 0xFF]
				* 5;
		attackTable[j] = unit;
		resetState();
		unit[20] = 1;
		if (h == STATUS_SPECIAL) {
			drawProgress(collisionMap[j], 500);
			if (unit[39] > 0
					&& carTemplates[j ^ 1][unit[39]][17] == 27) {
				// Capped at 3.
				if (++collisionMap[j][9] > 3) {
					collisionMap[j][9] = 3;
				}
				collisionMap[j][11]++;
			}
		}
		if (unit[10] == 0) {
			tileIndex[15] = 12;
			tileIndex[16] = 16;
			boolean inv = h < 17 || h > 20 || timer != 32;
			setActionMode(collisionMap[0], 10, inv);
			setActionMode(collisionMap[1], 10, inv);
			setSubMode(64);
		} else if (unit[21] != 1) {
			applyActionState(unit, collisionMap[j], 0, 0, 6);
		}
		return false;
	}

	/**
	 * Places the four units of both teams at bulletX and bulletY, facing action 2.
	 */
	private static void initUnits() {
		for (int j = 0; j <= 1; j++) {
			for (int i = 0; i < 4; i++) {
				int[] unit = carTemplates[j][i];
				int x = bulletX[i];
				int y = bulletY[i];
				if (collisionMap[j][4] == 0) {
					// Mirrors y as 10485760 - y (160 << 16) for a team whose collisionMap[j][4] is
					// 0.
					y = 10485760 - y;
				}
				setPosition(unit, x, y);
				applyActionState(unit, collisionMap[j], 0, 0, 2);
				// Team 0 starts with heading 0 and team 1 with 16, half of the 32 steps.
				unit[30] = j * 4 << 2;
				unit[22] = 32;
			}
		}
	}

}

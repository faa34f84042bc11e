import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Levels (22, 23) and a friendly (30) won: points (36) added to the coins, progress n/8 up, saved. */
public class FriendlyTest {
    /** Player entries of career card n (tools/f1_source.py card(): team (n % 16), players 0-3). */
    private static int[] cardPlayers(int card) {
        // E.g. card 14 is team 14, players 224-227.
        int team = card % 16;
        return new int[] {team * 16, team * 16 + 1, team * 16 + 2, team * 16 + 3};
    }

    @Test
    public void lockedLevelsStayShutAndAFriendlyWinPaysAndCounts() throws Exception {
        Emulator.start("FIFAStreet2");
        Career.openCareer(18);
        Career.acceptNewCareer();
        // A new career opens two levels, 0 and 1.
        assertEquals(2, Career.ui("unlockedLevels"));
        Thread.sleep(200);
        // Level 0 shows levels 9, 0, 1: only 9 is locked.
        assertTrue(Career.lockShown(0));
        assertFalse(Career.lockShown(1));
        assertFalse(Career.lockShown(2));

        // Left wraps to level 9; select leaves a locked level closed.
        Emulator.tap(Emulator.LEFT);
        assertEquals(9, Career.ui("currentLevel"));
        Emulator.tap(Emulator.FIRE);
        Thread.sleep(300);
        assertEquals(22, Career.ui("screenId"));
        // Four rights from 9 go to 0, 1, 2, 3; 3 is locked, so fire stays on 22.
        Emulator.tap(Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT);
        Emulator.tap(Emulator.FIRE);
        Thread.sleep(300);
        assertEquals(22, Career.ui("screenId"));
        assertEquals(3, Career.ui("currentLevel"));
        Thread.sleep(200);
        assertFalse(Career.lockShown(0));
        assertTrue(Career.lockShown(1));
        assertTrue(Career.lockShown(2));

        // Level 2: the friendly is against card 2 * 7 + 0, the level's first card.
        Career.enterLevel(2);
        Career.go(Emulator.FIRE, 30);
        int[][] lineups = (int[][]) Emulator.staticField("GameUi", "teamLineup");
        assertArrayEquals(cardPlayers(14), lineups[1]);
        assertArrayEquals(new int[] {144, -1, 145, 226}, lineups[0]);

        Emulator.tap(Emulator.FIRE);
        Career.endMatch(true);
        int points = Career.points();
        Career.go(Emulator.FIRE, 36);
        // menuState[110] holds the points the points screen (36) shows.
        assertEquals(points, Career.uiInts("menuState")[110]);
        Career.go(Emulator.FIRE, 23);
        // A new career starts with 2000 coins, as this assertion assumes.
        assertEquals(2000 + points, Career.ui("coins"));
        assertEquals(1, Career.uiInts("friendlyWins")[2]);
        assertEquals(2000 + points, Career.saved(684));
        // Offsets 280 and 320 start ints of 4 bytes a level, so level 2 is at 288 and 328.
        assertEquals(1, Career.saved(280 + 2 * 4));
        assertEquals(1, Career.saved(320 + 2 * 4));

        // The next friendly takes the level's next card.
        Career.go(Emulator.FIRE, 30);
        // One friendly won moves on to card 2 * 7 + 1 = 15.
        assertArrayEquals(cardPlayers(15), lineups[1]);
    }
}

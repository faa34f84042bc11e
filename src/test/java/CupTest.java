import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** A cup (31, 32): entry, the fee charged once, three rounds won, the next level unlocked (33, 22). */
public class CupTest {
    /**
     * Static so assertSettled reads the same byte array the game fills in as rounds are played.
     */
    private static byte[] bracket;

    /** Cup from the career menu (23) to the bracket (32), then Play and a won match, ending on `after`. */
    private static void winRound(int after) throws Exception {
        Emulator.select(2);
        Emulator.waitForScreen(31, 3000);
        Career.go(Emulator.FIRE, 32);
        // Fire on the bracket is Play; only the first round charges the fee.
        Emulator.tap(Emulator.FIRE);
        Career.endMatch(true);
        // Results (35), then points (36), then the screen the round leads to.
        Career.go(Emulator.FIRE, 36);
        Career.go(Emulator.FIRE, after);
    }

    /** The match at bracket byte m, settled by simulateMatch: its winner went to byte `to` 5 to 0-3. */
    private static void assertSettled(int m, int to) {
        // Each match is four bytes: home card m, away card m + 1, home goals m + 2, away goals m +
        // 3; e.g. match 4 uses bytes 4-7.
        boolean home = bracket[to] == bracket[m];
        assertTrue(home || bracket[to] == bracket[m + 1]);
        assertEquals(5, bracket[home ? m + 2 : m + 3]);
        int loser = bracket[home ? m + 3 : m + 2];
        // A simulated loser scores between 0 and 3.
        assertTrue(loser >= 0 && loser <= 3);
    }

    @Test
    public void threeWonRoundsWinTheCupAndOpenTheNextLevel() throws Exception {
        Emulator.start("FIFAStreet2");
        Career.openCareer(18);
        Career.acceptNewCareer();
        Career.enterLevel(1);
        // Level 1 needs a squad rating of 44 and 200 coins: two shop cards (a midfielder over row 4,
        // a keeper over row 0) raise it from 302 / 8 = 37 to 356 / 8 = 44 and leave 680 coins.
        Emulator.select(1);
        Emulator.waitForScreen(25, 3000);
        Career.buy(4, 4);
        Career.go(Emulator.SOFT_RIGHT, 25);
        Career.buy(2, 0);
        Career.go(Emulator.SOFT_RIGHT, 25);
        Career.go(Emulator.SOFT_RIGHT, 23);
        assertEquals(680, Career.ui("coins"));

        // Entering draws level 1's seven cards (7-13) around the player (-2) in the first round.
        Emulator.select(2);
        Emulator.waitForScreen(31, 3000);
        bracket = ((byte[][]) Emulator.staticField("GameUi", "levelCards"))[1];
        assertEquals(-2, bracket[0]);
        Set<Integer> drawn = new HashSet<>();
        // First-round slots besides the player's byte 0: bytes 1, 4, 5, 8, 9, 12 and 13.
        for (int i : new int[] {1, 4, 5, 8, 9, 12, 13}) {
            drawn.add((int) bracket[i]);
        }
        assertEquals(new HashSet<>(Arrays.asList(7, 8, 9, 10, 11, 12, 13)), drawn);

        // The bracket (32) shows the player's red box first; back and forth costs nothing.
        Career.go(Emulator.FIRE, 32);
        Thread.sleep(200);
        // Pixel (11, 6) is sampled for the red of the player's box.
        assertEquals(0x8C0800, Emulator.screen().getRGB(11, 6) & 0xFFFFFF);
        Career.go(Emulator.SOFT_RIGHT, 31);
        Career.go(Emulator.FIRE, 32);
        assertEquals(680, Career.ui("coins"));
        // Play charges the fee once, and saves.
        Emulator.tap(Emulator.FIRE);
        // 680 - 200 = 480, and the new total is already saved at offset 684.
        assertEquals(480, Career.ui("coins"));
        assertEquals(480, Career.saved(684));
        Career.endMatch(true);
        // Computed while the results (35) are shown, since points() reads the stats of the match
        // just played.
        int coins = 480 + Career.points();
        Career.go(Emulator.FIRE, 36);
        Career.go(Emulator.FIRE, 23);
        assertEquals(coins, Career.ui("coins"));
        assertEquals(1, Career.uiInts("levelStage")[1]);
        // The player (-2) moves on to byte 16 with 5 goals in byte 2; the other three matches are
        // settled alongside.
        assertEquals(-2, bracket[16]);
        assertEquals(5, bracket[2]);
        assertSettled(4, 17);
        assertSettled(8, 20);
        assertSettled(12, 21);

        // Semi final: no fee; the other semi final is settled too.
        Emulator.select(2);
        Emulator.waitForScreen(31, 3000);
        Career.go(Emulator.FIRE, 32);
        Emulator.tap(Emulator.FIRE);
        assertEquals(coins, Career.ui("coins"));
        Career.endMatch(true);
        Career.go(Emulator.FIRE, 36);
        Career.go(Emulator.FIRE, 23);
        assertEquals(2, Career.uiInts("levelStage")[1]);
        assertEquals(-2, bracket[24]);
        assertSettled(20, 25);

        // The final won: "Cup won" (33), then level select on the newly opened level 3, flashing.
        winRound(33);
        assertEquals(3, Career.uiInts("levelStage")[1]);
        // Winning the final at level 1 raises unlockedLevels from 2 to 3.
        assertEquals(3, Career.ui("unlockedLevels"));
        Career.go(Emulator.FIRE, 22);
        assertEquals(3, Career.ui("currentLevel"));
        Set<Boolean> lock = new HashSet<>();
        // Ten samples 60 ms apart: a flashing lock shows up both drawn and not drawn.
        for (int i = 0; i < 10; i++) {
            lock.add(Career.lockShown(1));
            Thread.sleep(60);
        }
        assertEquals(2, lock.size());
        // After the flashing, slot 1 (level 3) stays open and slot 2 (level 4) stays locked.
        Thread.sleep(3000);
        assertTrue(!Career.lockShown(1) && Career.lockShown(2));
        Career.enterLevel(3);
    }
}

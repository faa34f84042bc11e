import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;

/**
 * Play, with two goals to win: the keys move the controlled player in eight directions, # and *
 * start special moves, fire passes (charge up to 50) or shoots (above 50) and, without the ball,
 * switches player; goals show in the HUD, the side reaching two wins and the results screen shows
 * the match's figures before the play menu returns.
 */
public class PlayTest {
    /** Holds fire for the given time; returns the highest charge (shotPower) seen. */
    private static int charge(long millis) throws Exception {
        // Sampled every 10 ms while fire is held, so the peak is the highest value seen, not
        // always the true maximum.
        int peak = 0;
        Emulator.press(Emulator.FIRE);
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            peak = Math.max(peak, Emulator.intField("GameCanvas", "shotPower"));
            Thread.sleep(10);
        }
        Emulator.release(Emulator.FIRE);
        return peak;
    }

    /**
     * The white pixels (the HUD's digits) of side 0's (x 0-15) and side 1's (x 112-127) score
     * boxes, as two screenshots in a row show them (a screenshot can catch a frame half drawn).
     */
    private static boolean[][] scores() throws Exception {
        boolean[][] before = null;
        for (int i = 0; i < 10; i++) {
            BufferedImage screen = Emulator.screen();
            // Each box is 16 x 8 pixels from y 20; side 1's starts at x 112. Example: j 130 is
            // side 1, k 2, pixel (114, 20).
            boolean[][] boxes = new boolean[2][16 * 8];
            for (int j = 0; j < 2 * 16 * 8; j++) {
                int side = j / 128;
                int k = j % 128;
                // Alpha is masked off so only the colour decides white.
                boxes[side][k] = (screen.getRGB(side * 112 + k % 16, 20 + k / 16) & 0xFFFFFF) == 0xFFFFFF;
            }
            // Two equal screenshots in a row count as steady; ten tries 30 ms apart.
            if (before != null && Arrays.deepEquals(before, boxes)) {
                return boxes;
            }
            before = boxes;
            Thread.sleep(30);
        }
        throw new AssertionError("HUD never steady");
    }

    @Test
    public void keysPlayATwoGoalMatchToItsResults() throws Exception {
        Emulator.start("FIFAStreet2");
        Emulator.waitForScreen(0, 20000);
        // Options > Settings: goals to win from 5 down to 2.
        MatchKeys.choose(1, 1);
        MatchKeys.choose(0, 2);
        MatchKeys.setting(2, 2);
        // The live settings array: the writes below change the goals to win during the match.
        int[] settings = (int[]) Emulator.staticField("GameUi", "settings");
        assertEquals(2, settings[2]);
        MatchKeys.go(Emulator.SOFT_RIGHT, 1);
        MatchKeys.go(Emulator.SOFT_RIGHT, 0);
        MatchKeys.quickMatch();
        MatchKeys.kickOff();
        // The play before the last part can score; until then no goal may end the match.
        settings[2] = 99;

        // Eight directions (arrows for 2 4 6 8, keypad 9 1 7 3) set the controlled player's heading
        // (unit[30] / 4) and move him that way: pitch x runs down the screen, y across it.
        int[][] moves = {{Emulator.RIGHT, 0, 0, 1}, {Emulator.LEFT, 4, 0, -1}, {Emulator.DOWN, 2, 1, 0},
            {Emulator.UP, 6, -1, 0}, {'9', 1, 1, 1}, {'1', 5, -1, -1}, {'7', 3, 1, -1}, {'3', 7, -1, 1}};
        // Each row: key, expected heading, expected sign of the x and y change; '9' is heading 1,
        // moving +x and +y.
        for (int[] move : moves) {
            for (int attempt = 0; ; attempt++) {
                int[] p = MatchKeys.active();
                int x = p[0];
                int y = p[1];
                Emulator.press(move[0]);
                Thread.sleep(250);
                // Read while the key is still down; >> 2 is the / 4 in the comment above.
                int heading = p[30] >> 2;
                int dx = Integer.signum((p[0] - x) >> 16);
                int dy = Integer.signum((p[1] - y) >> 16);
                // p was fetched before the press; another array here means control switched and
                // the reading does not count.
                boolean same = p == MatchKeys.active();
                Emulator.release(move[0]);
                Thread.sleep(100);
                if (same && heading == move[1] && dx == move[2] && dy == move[3]) {
                    break;
                }
                // A tackle can hand control to another player mid-move: try again.
                assertTrue("direction " + move[1] + ": heading " + heading + ", moved " + dx + "," + dy, attempt < 2);
            }
        }

        // # with the ball starts a special move (action 22), counted in the side's moves.
        MatchKeys.getBall();
        MatchKeys.tapUntil(Emulator.POUND, () -> MatchKeys.active()[17] == 22, 300);
        assertEquals(1, MatchKeys.teams()[0][13]);
        MatchKeys.waitFor(() -> MatchKeys.active()[17] != 22, 5000);

        // Fire charged up to 50 passes: the ball leaves the carrier for a teammate, who becomes
        // the controlled player and waits for it (action 5).
        for (int attempt = 0; ; attempt++) {
            // A tackle takes the ball first, or the press falls between two frames: try again.
            assertTrue("no pass", attempt < 4);
            MatchKeys.getBall();
            int[] passer = MatchKeys.active();
            // 100 ms keeps the charge within pass range.
            int peak = charge(100);
            try {
                // No change of controlled player within 300 ms means nothing left the carrier: try
                // again.
                MatchKeys.waitFor(() -> MatchKeys.active() != passer, 300);
            } catch (AssertionError e) {
                continue;
            }
            // A new controlled player not waiting for the ball (action 5) was not a pass, so the
            // loop tries again.
            if (MatchKeys.active()[17] == 5) {
                assertTrue("pass charge " + peak, peak > 5 && peak <= 50);
                break;
            }
        }
        // Taken after the pass, so only the shot below can raise it.
        int shots = MatchKeys.teams()[0][12];

        // * starts a special move too.
        MatchKeys.getBall();
        MatchKeys.tapUntil(Emulator.STAR, () -> MatchKeys.active()[17] == 22, 300);
        assertEquals(2, MatchKeys.teams()[0][13]);
        MatchKeys.waitFor(() -> MatchKeys.active()[17] != 22, 5000);

        // Fire charged above 50 shoots: the ball is kicked and the side's shots go up.
        for (int attempt = 0; MatchKeys.teams()[0][12] == shots; attempt++) {
            // A tackle while charging takes the ball first: try again.
            assertTrue("no shot", attempt < 4);
            MatchKeys.getBall();
            // 450 ms charges past 50, into shot range.
            int peak = charge(450);
            assertTrue("shot charge " + peak, peak > 50);
            Thread.sleep(150);
        }

        // Without the ball, fire up to 50 switches the controlled player (to the slot in
        // switchSlot, which a second press moves on when it is the controlled one).
        int[] before = MatchKeys.active();
        for (int press = 0; press < 3 && MatchKeys.active() == before; press++) {
            // Waits for the other side to hold the ball in live play, or for our keeper to hold it
            // (action 15), when fire throws it out.
            MatchKeys.waitFor(() -> MatchKeys.side() == 1 && MatchKeys.mode() == 32
                    || MatchKeys.active()[17] == 15, 20000);
            if (MatchKeys.active()[17] == 15) {
                MatchKeys.getBall();
                // The keeper case does not use up one of the three presses.
                press--;
                continue;
            }
            // Compared against the player controlled at this press, so a change by a tackle before
            // it does not count.
            before = MatchKeys.active();
            charge(80);
            Thread.sleep(150);
        }
        assertNotSame(before, MatchKeys.active());

        // Play on until a side has two (or one more than the leader already has): each goal
        // shows in the scorer's box of the HUD.
        int[] seen = {MatchKeys.teams()[0][5], MatchKeys.teams()[1][5]};
        // At least 2 and one above the leader, so one more goal is always needed: 1-1 gives 2, 2-0
        // gives 3.
        settings[2] = Math.max(2, Math.max(seen[0], seen[1]) + 1);
        boolean[][] shown = scores();
        long end = System.currentTimeMillis() + 45000;
        while (Math.max(seen[0], seen[1]) < settings[2]) {
            assertTrue("no winner within 45 s", System.currentTimeMillis() < end);
            MatchKeys.playOn();
            int[] now = {MatchKeys.teams()[0][5], MatchKeys.teams()[1][5]};
            if (Arrays.equals(now, seen)) {
                continue;
            }
            int scorer = now[0] > seen[0] ? 0 : 1;
            // Lets the HUD draw the new score before it is sampled.
            Thread.sleep(200);
            boolean[][] after = scores();
            assertFalse("scorer's box unchanged", Arrays.equals(shown[scorer], after[scorer]));
            assertTrue("other box changed", Arrays.equals(shown[scorer ^ 1], after[scorer ^ 1]));
            seen = now;
            shown = after;
        }

        // The results screen shows the match's figures; Next goes back to Play.
        Emulator.waitForScreen(35, 10000);
        int[] stats = (int[]) Emulator.staticField("GameUi", "stats");
        // stats 0 and 1 must match the goals seen, stats 2 side 0's shots.
        assertEquals(seen[0], stats[0]);
        assertEquals(seen[1], stats[1]);
        assertEquals(MatchKeys.teams()[0][12], stats[2]);
        assertEquals(2, stats[8]);
        MatchKeys.go(Emulator.FIRE, 6);
    }
}

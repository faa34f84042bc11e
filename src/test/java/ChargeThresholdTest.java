import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The fire charge (shotPower: 5 at rest, +20 a held frame) decides on release: two held frames
 * (45) pass with the ball and switch player without it; three (65) shoot with the ball and
 * slide-tackle without it.
 */
public class ChargeThresholdTest {
    /** Releases fire with the given charge: the charge a held fire key leaves. */
    private static void release(int charge) throws Exception {
        // Set directly rather than holding fire, so frame timing cannot change the count: 5 + 2 *
        // 20 = 45, 5 + 3 * 20 = 65.
        Emulator.setStaticField("GameCanvas", "shotPower", charge);
        // 200 ms spans about three 66 ms frames, long enough for the release to be read.
        Thread.sleep(200);
    }

    /** Waits for the computer to have the ball in open play. */
    private static void theirBall() throws Exception {
        MatchKeys.waitFor(() -> MatchKeys.side() == 1 && MatchKeys.mode() == 32 && MatchKeys.ball()[10] == 1
                && MatchKeys.active()[17] == 8, 20000);
    }

    @Test
    public void twoFramesPassOrSwitchThreeShootOrSlide() throws Exception {
        Emulator.start("FIFAStreet2");
        MatchKeys.quickMatch();
        MatchKeys.kickOff();
        int[][][] players = (int[][][]) Emulator.staticField("GameCanvas", "players");

        // 45 with the ball: a pass to a teammate, no shot (once he has had it a frame or two).
        Thread.sleep(300);
        int[] passer = MatchKeys.active();
        release(45);
        // Compared by identity: active() hands back the player's own array.
        assertTrue(MatchKeys.active() != passer);
        assertEquals(0, MatchKeys.teams()[0][12]);

        // 65 with the ball: a shot.
        MatchKeys.getBall();
        release(65);
        assertEquals(1, MatchKeys.teams()[0][12]);

        // 45 without the ball: control goes to the player in switchSlot, which moves on.
        theirBall();
        int next = Emulator.intField("GameCanvas", "switchSlot");
        release(45);
        assertSame(players[0][next], MatchKeys.active());
        // switchSlot cycles through 1, 2, 3: next % 3 + 1 sends 3 back to 1.
        assertEquals(next % 3 + 1, Emulator.intField("GameCanvas", "switchSlot"));

        // 65 without the ball: the controlled player slide-tackles (action 16, 20 frames).
        theirBall();
        int[] tackler = MatchKeys.active();
        // Set without release()'s sleep and then polled every 10 ms, since action 16 lasts only 20
        // frames and could be missed.
        Emulator.setStaticField("GameCanvas", "shotPower", 65);
        boolean slid = false;
        for (int i = 0; i < 20 && !slid; i++) {
            slid = tackler[17] == 16;
            Thread.sleep(10);
        }
        assertTrue("no slide tackle: action " + tackler[17], slid);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Pause: the right soft key opens the pause menu (screen 37, mode 7); Resume goes on with the
 * same score and positions, Help shows the controls and its right soft key comes back, a key
 * sequence gives 20000 coins, Restart kicks off again, and Quit leaves for the play menu.
 */
public class PauseTest {
    /** Goals, special moves and the positions of the ball and the eight players. */
    private static int[] snapshot() throws Exception {
        int[][][] players = (int[][][]) Emulator.staticField("GameCanvas", "players");
        int[][] teams = MatchKeys.teams();
        int[] ball = MatchKeys.ball();
        // Layout: 0-1 goals, 2 side 0's special moves, 3-4 ball, 5-20 the eight players' x and y,
        // 21 sub-mode.
        int[] s = new int[22];
        s[0] = teams[0][5];
        s[1] = teams[1][5];
        s[2] = teams[0][13];
        s[3] = ball[0] >> 16;
        s[4] = ball[1] >> 16;
        for (int i = 0; i < 8; i++) {
            // i / 4 is the side and i % 4 the player in it; >> 16 keeps the whole pitch units of
            // the 16.16 position.
            s[5 + 2 * i] = players[i / 4][i % 4][0] >> 16;
            s[6 + 2 * i] = players[i / 4][i % 4][1] >> 16;
        }
        s[21] = MatchKeys.mode();
        return s;
    }

    private static void pause() throws Exception {
        MatchKeys.pause();
        assertEquals(7, Emulator.intField("GameCanvas", "gameState"));
    }

    @Test
    public void resumeHelpCoinsRestartQuit() throws Exception {
        Emulator.start("FIFAStreet2");
        Emulator.waitForScreen(0, 20000);
        // Options > Settings: a head start of one goal for the player.
        MatchKeys.choose(1, 1);
        MatchKeys.choose(0, 2);
        // Item 1 at 4 is what gives side 0 the one goal asserted at kick-off.
        MatchKeys.setting(1, 4);
        MatchKeys.go(Emulator.SOFT_RIGHT, 1);
        MatchKeys.go(Emulator.SOFT_RIGHT, 0);
        MatchKeys.quickMatch();
        MatchKeys.kickOff();
        assertEquals(1, MatchKeys.teams()[0][5]);
        // A special move and a run, so the match is no longer as it was at kick-off.
        MatchKeys.tapUntil(Emulator.POUND, () -> MatchKeys.active()[17] == 22, 300);
        // The held run moves players, so a Resume that reset the match would show in the snapshot.
        Emulator.hold(Emulator.DOWN, 300);
        assertEquals(1, MatchKeys.teams()[0][13]);

        // Pause, then Resume: the match goes on from where it stood.
        pause();
        int[] paused = snapshot();
        MatchKeys.cursor(0);
        MatchKeys.load();
        int[] resumed = snapshot();
        for (int i = 0; i < paused.length; i++) {
            // Positions may have moved on by the one frame that can run before this look.
            int slack = i >= 3 && i < 21 ? 3 : 0;
            assertTrue("value " + i + ": " + paused[i] + " then " + resumed[i], Math.abs(paused[i] - resumed[i]) <= slack);
        }

        // Help from the pause menu, Controls, and back with the right soft key.
        pause();
        MatchKeys.choose(2, 7);
        MatchKeys.choose(1, 9);
        MatchKeys.go(Emulator.SOFT_RIGHT, 7);
        MatchKeys.go(Emulator.SOFT_RIGHT, 37);

        // 4 4 6 6 6 6 on the pause menu sets the coins to 20000.
        for (int tries = 0; tries < 3 && Emulator.intField("GameUi", "coins") != 20000; tries++) {
            // Each round retypes the whole sequence; three rounds cover a tap the game missed.
            Emulator.tap(Emulator.LEFT, Emulator.LEFT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT);
        }
        assertEquals(20000, Emulator.intField("GameUi", "coins"));
        // The sequence leaves the pause menu on screen.
        assertEquals(37, Emulator.intField("GameUi", "screenId"));

        // Restart: a new kick-off, the head start again and no special moves yet.
        MatchKeys.cursor(1);
        MatchKeys.load();
        // Sub-mode 1 is the fresh kick-off, before live play (32).
        assertEquals(1, MatchKeys.mode());
        assertEquals(1, MatchKeys.teams()[0][5]);
        assertEquals(0, MatchKeys.teams()[0][13]);
        int[][][] players = (int[][][]) Emulator.staticField("GameCanvas", "players");
        // Restart hands control back to side 0's player 2, placed at y 55.
        assertSame(players[0][2], MatchKeys.active());
        assertEquals(55, players[0][2][1] >> 16);

        // Quit, Yes: back to the play menu, from which a new match starts.
        MatchKeys.kickOff();
        pause();
        // Quit (item 3) asks on screen 5; Yes (item 0) leads to the play menu (6).
        MatchKeys.choose(3, 5);
        MatchKeys.choose(0, 6);
        // Mode 4 again, not the pause mode 7.
        assertEquals(4, Emulator.intField("GameCanvas", "gameState"));
        MatchKeys.quickMatchFromPlay();
        assertEquals(1, MatchKeys.mode());
    }
}

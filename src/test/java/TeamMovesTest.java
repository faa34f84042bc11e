import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules behind the computer's moves in a match, run on a quick match whose game thread has
 * been stopped after the kick-off: each case places the players and the ball, calls the game's
 * own method and reads the records it leaves. Angles: 0 is +y, 64 is +x; side 0 attacks toward
 * y 160.
 */
public class TeamMovesTest {
    /**
     * Shared by every test, which all change the same match; each case sets what it reads, since
     * JUnit fixes no test order.
     */
    private static int[][][] players;
    private static int[][] active;
    private static int[] ball;

    @BeforeClass
    public static void stoppedMatch() throws Exception {
        Emulator.start("FIFAStreet2");
        MatchKeys.quickMatch();
        MatchKeys.kickOff();
        // The loop ends after its current frame, and no frame moves the players after that.
        Emulator.setStaticField("GameCanvas", "gameThread", null);
        // Lets the frame still running finish before the records are read.
        Thread.sleep(300);
        players = (int[][][]) Emulator.staticField("GameCanvas", "players");
        active = (int[][]) Emulator.staticField("GameCanvas", "activePlayers");
        ball = MatchKeys.ball();
    }

    /** Calls a private static method of GameCanvas. */
    private static Object call(String name, Object... args) throws Exception {
        // Matches by name only; the arguments must fit the first method found, or invoke throws
        // IllegalArgumentException.
        for (Method m : Class.forName("GameCanvas").getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Puts a player (or the ball) at whole pixels, standing. */
    private static void place(int[] unit, int x, int y) {
        // Positions are 16.16 fixed point; words 6 and 7 are the x and y velocity.
        unit[0] = x << 16;
        unit[1] = y << 16;
        unit[6] = 0;
        unit[7] = 0;
    }

    @Test
    public void distanceToTheWallAlongEachAxis() throws Exception {
        // A record of its own, not one of the match's players.
        int[] unit = new int[77];
        place(unit, 20, 30);
        // From (20, 30) on the 96x160 pitch: +y 160 - 30 = 130, +x 96 - 20 = 76, -y 30, -x 20.
        assertEquals(130, call("distanceToBoundary", unit, 0));
        assertEquals(76, call("distanceToBoundary", unit, 64));
        assertEquals(30, call("distanceToBoundary", unit, 128));
        assertEquals(20, call("distanceToBoundary", unit, 192));
        // Just off an axis the general case measures about the same.
        assertEquals(130, (int) (Integer) call("distanceToBoundary", unit, 1), 2);
    }

    @Test
    public void aBallTurnedByAPlayerKeepsBothComponentsInScale() throws Exception {
        // The ball runs +y at 4 px a frame; the player stands diagonally ahead (+x, +y), so the
        // ball leaves along +x at half the speed.
        place(ball, 48, 80);
        ball[7] = 4 << 16;
        int[] unit = new int[77];
        place(unit, 58, 90);
        call("deflectBall", unit);
        // Tolerance of 4096 is 1/16 pixel in 16.16.
        assertEquals(2 << 16, ball[6], 4096);
        assertEquals(0, ball[7], 4096);
    }

    @Test
    public void withNoGapTheIdleTeammatesRunNotTheCarrier() throws Exception {
        Emulator.setStaticField("GameCanvas", "possessionSide", 0);
        // 1 marks the ball as held; the loose-ball case below sets 0.
        ball[10] = 1;
        // Our carrier mid-pitch, every opponent behind him: no gap ahead to run into.
        place(players[0][1], 48, 80);
        place(players[0][2], 20, 100);
        place(players[0][3], 76, 100);
        for (int slot = 1; slot <= 3; slot++) {
            // All three start at 2; only the two not carrying the ball should change to 3.
            players[0][slot][17] = 2;
            place(players[1][slot], 20 * slot, 40);
        }
        active[0] = players[0][1];
        call("updateEntities");
        assertEquals(2, players[0][1][17]);
        assertEquals(3, players[0][2][17]);
        assertEquals(3, players[0][3][17]);
    }

    @Test
    public void aLooseBallClearsTheComputerHoldersFlag() throws Exception {
        // Clears word 20 on every player, so only the holder's flag is under test.
        for (int[][] team : players) {
            for (int[] unit : team) {
                unit[20] = 0;
            }
        }
        active[1] = players[1][2];
        active[1][20] = 1;
        ball[10] = 0;
        call("updateUnits", true);
        assertEquals(0, active[1][20]);
    }

    @Test
    public void theComputerMarksAFarTeammateAsTheLongPass() throws Exception {
        Emulator.setStaticField("GameCanvas", "possessionSide", 1);
        Emulator.setStaticField("GameCanvas", "ballLoose", false);
        ball[10] = 1;
        place(ball, 48, 60);
        place(players[1][1], 48, 60);
        active[1] = players[1][1];
        // Slot 2 straight ahead (+y) 60 px away, in free space; slot 3 behind.
        place(players[1][2], 48, 120);
        place(players[1][3], 48, 20);
        place(players[0][1], 10, 10);
        place(players[0][2], 86, 10);
        // Opponents sit off the line x 48 between y 60 and 120, so slot 2's run is free.
        place(players[0][3], 10, 150);
        // The first call clears the sector counts the last frame left; the second scores.
        for (int i = 0; i < 2; i++) {
            call("selectTrackTarget", 1, 0, 0);
        }
        // Word 31 names slot 2 and word 32 holds -1.
        assertEquals(2, active[1][31]);
        assertEquals(-1, active[1][32]);
    }
}

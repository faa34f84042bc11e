import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The pause menu's key sequences that end a match: 4 4 4 2 8 6 as a 5-0 win, 4 4 4 8 2 6 as a
 * 0-5 loss; either way the results screen follows.
 */
public class EndSequencesTest {
    private static void endBy(int... keys) throws Exception {
        MatchKeys.kickOff();
        MatchKeys.pause();
        // Retries while the game is still paused (mode 7), up to three entries of the sequence.
        for (int tries = 1; Emulator.intField("GameCanvas", "gameState") == 7; tries++) {
            // A key lost inside a long frame breaks the sequence: enter it again.
            Emulator.tap(keys);
            // Gives the game time to act on the last key before the mode is checked again.
            Thread.sleep(300);
            if (tries == 3) {
                break;
            }
        }
        // Still paused after three tries ends here as a timeout.
        Emulator.waitForScreen(35, 10000);
    }

    @Test
    public void sequencesEndTheMatchAsAWinOrALoss() throws Exception {
        Emulator.start("FIFAStreet2");
        MatchKeys.quickMatch();
        endBy(Emulator.LEFT, Emulator.LEFT, Emulator.LEFT, Emulator.UP, Emulator.DOWN, Emulator.RIGHT);
        // stats is read once; the second match's score appears in the same array.
        int[] stats = (int[]) Emulator.staticField("GameUi", "stats");
        assertEquals(5, stats[0]);
        assertEquals(0, stats[1]);

        // Next, then a new quick match from the play menu.
        MatchKeys.go(Emulator.FIRE, 6);
        MatchKeys.quickMatchFromPlay();
        endBy(Emulator.LEFT, Emulator.LEFT, Emulator.LEFT, Emulator.DOWN, Emulator.UP, Emulator.RIGHT);
        assertEquals(0, stats[0]);
        assertEquals(5, stats[1]);
    }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * Head start and goals to win: with the computer given two goals (settings[1] 7) and three to
 * win (settings[2] 3), the match kicks off at 0-2 and its next goal for the computer wins it.
 */
public class HeadStartWinTest {
    @Test
    public void headStartCountsTowardTheGoalsToWin() throws Exception {
        Emulator.start("FIFAStreet2");
        Emulator.waitForScreen(0, 20000);
        MatchKeys.choose(1, 1);
        MatchKeys.choose(0, 2);
        // settings[1] 7 gives the computer two goals; settings[2] 3 sets the goals to win.
        MatchKeys.setting(1, 7);
        MatchKeys.setting(2, 3);
        int[] settings = (int[]) Emulator.staticField("GameUi", "settings");
        // settings[0] keeps its value of 0.
        assertArrayEquals(new int[] {0, 7, 3}, Arrays.copyOf(settings, 3));
        MatchKeys.go(Emulator.SOFT_RIGHT, 1);
        MatchKeys.go(Emulator.SOFT_RIGHT, 0);
        MatchKeys.quickMatch();
        // Column 5 of each team row is its score, here 0 against 2 before kick-off.
        assertEquals(0, MatchKeys.teams()[0][5]);
        assertEquals(2, MatchKeys.teams()[1][5]);
        MatchKeys.kickOff();

        // Below three on both sides play goes on after a goal; the computer's third ends it.
        while (MatchKeys.teams()[1][5] < 3) {
            MatchKeys.playToGoal();
        }
        Emulator.waitForScreen(35, 10000);
        int[] stats = (int[]) Emulator.staticField("GameUi", "stats");
        // The player's score is whatever it reached before the computer's third goal.
        assertEquals(MatchKeys.teams()[0][5], stats[0]);
        assertEquals(3, stats[1]);
    }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The last cup, with nine cups won (state prepared): losing the final ends the run; winning it
 * leads from "Cup won" (33) to "Champion" (34).
 */
public class LastCupTest {
    /** Cup on the career menu (23): the final against the card in bracket byte 25, played to the result (35). */
    private static void playFinal(boolean win) throws Exception {
        Emulator.select(2);
        Emulator.waitForScreen(31, 3000);
        int[][] lineups = (int[][]) Emulator.staticField("GameUi", "teamLineup");
        // Side 1's line-up proves the final took card 63 from bracket byte 25.
        assertArrayEquals(new int[] {240, 241, 242, 243}, lineups[1]);      // card 63: team 15
        Career.go(Emulator.FIRE, 32);
        Emulator.tap(Emulator.FIRE);
        Career.endMatch(win);
        Career.go(Emulator.FIRE, 36);
    }

    @Test
    public void losingTheLastFinalEndsTheRunAndWinningItMakesTheChampion() throws Exception {
        Emulator.start("FIFAStreet2");
        Career.openCareer(18);
        Career.acceptNewCareer();
        // Cups 0-8 at stage 3, the value a won cup reaches below, and cup 9 at stage 2 leave only
        // the final.
        Emulator.setStaticField("GameUi", "levelStage", new int[] {3, 3, 3, 3, 3, 3, 3, 3, 3, 2});
        Emulator.setStaticField("GameUi", "unlockedLevels", 9);
        byte[] bracket = ((byte[][]) Emulator.staticField("GameUi", "levelCards"))[9];
        // Written into the live bracket array, so the final reads these bytes when the cup is
        // entered.
        bracket[24] = -2;
        bracket[25] = 63;
        Career.enterLevel(9);

        playFinal(false);
        Career.go(Emulator.FIRE, 23);
        // A lost final drops cup 9 back to stage 0; coins gain only the match points on the 2000
        // start.
        assertEquals(0, Career.uiInts("levelStage")[9]);
        assertEquals(2000 + Career.points(), Career.ui("coins"));

        // Put back by hand so the second final starts from the same stage as the first.
        Career.uiInts("levelStage")[9] = 2;
        playFinal(true);
        Career.go(Emulator.FIRE, 33);
        assertEquals(3, Career.uiInts("levelStage")[9]);
        // Winning the last cup leaves unlockedLevels at 9.
        assertEquals(9, Career.ui("unlockedLevels"));
        Career.go(Emulator.FIRE, 34);
        Career.go(Emulator.FIRE, 22);
        assertEquals(9, Career.ui("currentLevel"));
    }
}

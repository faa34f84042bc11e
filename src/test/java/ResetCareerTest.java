/*
 * Drives a fresh start to the career hub by keys, plants progress in the GameUi statics, then
 * opens the new-career confirm from the options menu twice. The first answer leaves coins and the
 * saved flag untouched; the second resets every career field, checked both in memory and in the
 * record through Career.saved offsets. Play then falls back to name entry.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Options -> New career (4): "no" keeps the career, "yes" (command 7) starts a new one, saved. */
public class ResetCareerTest {
    @Test
    public void yesStartsANewCareer() throws Exception {
        Emulator.start("FIFAStreet2");
        Career.openCareer(18);
        Emulator.tap(Emulator.RIGHT, Emulator.UP);
        Career.go(Emulator.FIRE, 19);
        Emulator.tap(Emulator.RIGHT);
        Career.go(Emulator.FIRE, 20);
        Emulator.tap(Emulator.DOWN);
        Career.go(Emulator.FIRE, 21);
        Career.go(Emulator.FIRE, 22);
        Emulator.tap(Emulator.RIGHT);
        // Progress a player could have made: a won cup, friendlies, levels 0-3 open.
        Emulator.setStaticField("GameUi", "unlockedLevels", 3);
        Career.uiInts("levelStage")[0] = 3;
        Career.uiInts("friendlyWins")[1] = 4;
        Career.uiInts("nextFriendly")[1] = 4;
        // Backs out to screen 6, then to the main menu, screen 0, where option 1 opens the options
        // screen 1.
        Career.go(Emulator.SOFT_RIGHT, 6);
        Career.go(Emulator.SOFT_RIGHT, 0);

        Emulator.select(1);
        Emulator.waitForScreen(1, 3000);
        Emulator.select(1);
        Emulator.waitForScreen(4, 3000);
        // Option 1 on confirm screen 4 refuses: 1950 coins and careerSaved 1 afterwards show
        // nothing changed.
        Emulator.select(1);
        Emulator.waitForScreen(1, 3000);
        assertEquals(1950, Career.ui("coins"));
        assertEquals(1, Career.ui("careerSaved"));

        Emulator.select(1);
        Emulator.waitForScreen(4, 3000);
        // Option 0 confirms: unlockedLevels drops back to 2 although 3 was planted, so the reset
        // overwrites progress instead of keeping it.
        Emulator.select(0);
        Emulator.waitForScreen(1, 3000);
        assertEquals(2000, Career.ui("coins"));
        assertEquals(2, Career.ui("unlockedLevels"));
        assertEquals(0, Career.ui("careerSaved"));
        assertEquals(0, Career.ui("currentLevel"));
        assertEquals(0, Career.ui("teamNameChoice"));
        byte[] name = (byte[]) Emulator.staticField("GameUi", "nameChars");
        assertArrayEquals(new byte[] {1, 0, 'A', 0, 0, 0, 0, 0, 0, 0, 0, 0}, name);
        assertArrayEquals(new int[8], Career.squad()[7]);
        assertArrayEquals(new int[10], Career.uiInts("levelStage"));
        assertArrayEquals(new int[10], Career.uiInts("friendlyWins"));
        assertArrayEquals(new int[10], Career.uiInts("nextFriendly"));
        // The saved record matches memory: 2000 at offset 684, 2 at 680, 0 at 8.
        assertEquals(2000, Career.saved(684));
        assertEquals(2, Career.saved(680));
        assertEquals(0, Career.saved(8));

        // With no saved career, Play -> Career goes to name entry again.
        Career.go(Emulator.SOFT_RIGHT, 0);
        Career.openCareer(18);
    }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** New career: name (18), custom player (19), team name (20), starting squad (21), level select (22). */
public class NewCareerTest {
    private static String name() throws Exception {
        byte[] chars = (byte[]) Emulator.staticField("GameUi", "nameChars");
        // Byte 0 holds the length and the letters start at byte 2; ISO-8859-1 keeps one char per
        // byte.
        return new String(chars, 2, chars[0], "ISO-8859-1");
    }

    @Test
    public void careerWithoutASaveStartsAtNameEntryAndSavesAtTheSquad() throws Exception {
        Emulator.start("FIFAStreet2");
        Career.openCareer(18);
        assertEquals("A", name());
        assertEquals(2000, Career.ui("coins"));

        // Up/down change the last letter, A-Z with wrap-around; right adds an 'A', left drops one.
        Emulator.tap(Emulator.UP);
        assertEquals("B", name());
        Emulator.tap(Emulator.DOWN, Emulator.DOWN);
        assertEquals("Z", name());
        // Right appends 'A' (ZA), down wraps it to Z (ZZ), two ups give B (ZB), right then left
        // add and drop an 'A'.
        Emulator.tap(Emulator.RIGHT, Emulator.DOWN, Emulator.UP, Emulator.UP, Emulator.RIGHT, Emulator.LEFT);
        assertEquals("ZB", name());

        // Five attributes, +2 a step: speed 0 -> 10 costs 5 x 50, power 0 -> 2 costs 50.
        Career.go(Emulator.FIRE, 19);
        // Five rights take speed 0 to 10 (250); down to power and one right to 2 (50): 300 in all.
        Emulator.tap(Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.DOWN,
                Emulator.RIGHT);
        assertEquals(300, Career.ui("spent"));
        Career.go(Emulator.FIRE, 20);
        // Slot 7 is the custom player, row -1 as in the rows below; 12 / 5 is integer division, 2.
        assertArrayEquals(new int[] {-1, 3, 12 / 5, 10, 2, 0, 0, 0}, Career.squad()[7]);

        // Team name: one of eight, down three and up one.
        Emulator.tap(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.UP);
        Career.go(Emulator.FIRE, 21);
        // Three downs and an up from choice 0 leave choice 2.
        assertEquals(2, Career.ui("teamNameChoice"));
        // The dataBlock's starting entries 0, 2, 3, 8, 9, 12, 13 (tools/f1_source.py STARTING_SQUAD).
        int[] rows = new int[8];
        for (int i = 0; i < 8; i++) {
            rows[i] = Career.squad()[i][0];
        }
        assertArrayEquals(new int[] {144, 145, 226, 51, 148, 229, 54, -1}, rows);
        assertEquals(0, Career.ui("careerSaved"));
        assertEquals(2000, Career.ui("coins"));

        // Next (command 20) charges the player's cost and saves the career as version 1.
        Career.go(Emulator.FIRE, 22);
        // Only now is the 300 spent charged: 2000 - 300 = 1700.
        assertEquals(1700, Career.ui("coins"));
        // Saved record: version at offset 8, coins at 684, team name choice at 688, slot 7's row
        // at 24 + 7 * 32.
        assertEquals(1, Career.saved(8));
        assertEquals(1700, Career.saved(684));
        assertEquals(2, Career.saved(688));
        assertEquals(-1, Career.saved(24 + 7 * 32));
        assertEquals(0, Career.ui("currentLevel"));
    }
}

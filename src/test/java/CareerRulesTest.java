import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;

/** Career rules at their limits: name length, cup entry, training price and refund, shop coins. */
public class CareerRulesTest {
    private static int nameLength() throws Exception {
        // Byte 0 of nameChars holds the name length.
        return ((byte[]) Emulator.staticField("GameUi", "nameChars"))[0];
    }

    /** Whether the left soft key shows a text: dark glyphs in the strip's left corner. */
    private static boolean leftKeyShown() throws Exception {
        // Gives the screen time to repaint after the last key before it is sampled.
        Thread.sleep(200);
        BufferedImage screen = Emulator.screen();
        for (int y = 118; y < 128; y++) {
            for (int x = 0; x < 30; x++) {
                // Only the exact glyph colour counts; anti-aliased or other dark pixels do not.
                if ((screen.getRGB(x, y) & 0xFFFFFF) == 0x080808) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Cup on the career menu (23): true when it opens the cup (31), false when refused. */
    private static boolean enterCup() throws Exception {
        Emulator.select(2);
        // A fixed wait instead of waitForScreen: a refusal stays on 23, so there is no new screen
        // to wait for.
        Thread.sleep(300);
        boolean entered = Career.ui("screenId") == 31;
        if (entered) {
            // Backing out returns to 23, so each call starts from the career menu.
            Career.go(Emulator.SOFT_RIGHT, 23);
        }
        return entered;
    }

    @Test
    public void limitsOfNameCupEntryTrainingAndShop() throws Exception {
        Emulator.start("FIFAStreet2");
        Career.openCareer(18);
        // Name: 1 to 8 letters.
        for (int i = 0; i < 8; i++) {
            Emulator.tap(Emulator.RIGHT);
        }
        assertEquals(8, nameLength());
        assertEquals(0, ((byte[]) Emulator.staticField("GameUi", "nameChars"))[10]);
        // Eight left taps from 8 would reach 0, but the length stops at 1.
        for (int i = 0; i < 8; i++) {
            Emulator.tap(Emulator.LEFT);
        }
        assertEquals(1, nameLength());
        Career.acceptNewCareer();

        // Cup entry at level 1 (rating 44, fee 200). Squad 302 + custom player: 37 is short.
        Career.enterLevel(1);
        assertFalse(enterCup());
        assertFalse(leftKeyShown());
        // custom is the squad's live row 7; changing its rating (index 2) takes effect without a
        // save.
        int[] custom = Career.squad()[7];
        custom[2] = 49;                       // 351 / 8 = 43: one short
        assertFalse(enterCup());
        custom[2] = 50;                       // 352 / 8 = 44
        // One coin short of the 200 fee is refused even with the rating met.
        Emulator.setStaticField("GameUi", "coins", 199);
        assertFalse(enterCup());
        Emulator.setStaticField("GameUi", "coins", 200);
        assertTrue(enterCup());
        // Entering the cup alone charges nothing: the fee is taken on Play.
        assertEquals(0, Career.uiInts("levelStage")[1]);
        assertEquals(200, Career.ui("coins"));

        // Training with 400 coins: 0 -> 12 costs 5 x 50 + 100; a step past the coins is refused.
        Emulator.setStaticField("GameUi", "coins", 400);
        Emulator.select(1);
        Emulator.waitForScreen(25, 3000);
        Emulator.select(2);
        Emulator.waitForScreen(26, 3000);
        int[] values = Career.uiInts("menuValues");
        for (int i = 0; i < 7; i++) {
            Emulator.tap(Emulator.RIGHT);
        }
        assertEquals(12, values[1]);
        assertEquals(350, Career.ui("spent"));
        // Down moves to the next attribute; two more rights bring spent to exactly 400.
        Emulator.tap(Emulator.DOWN, Emulator.RIGHT, Emulator.RIGHT);
        assertEquals(2, values[2]);
        assertEquals(400, Career.ui("spent"));
        // Refunds: 2 -> 0 gives 50 back and 0 is the floor; 12 -> 10 gives 100 back.
        Emulator.tap(Emulator.LEFT, Emulator.LEFT);
        assertEquals(0, values[2]);
        assertEquals(350, Career.ui("spent"));
        Emulator.tap(Emulator.UP, Emulator.LEFT);
        assertEquals(250, Career.ui("spent"));
        // Fire confirms the spend and the second fire returns to the team menu: 400 - 250 = 150
        // coins left.
        Emulator.tap(Emulator.FIRE);
        Career.go(Emulator.FIRE, 25);
        assertEquals(150, Career.ui("coins"));
        // Saved attributes are the floor: speed cannot go below 10 any more.
        Emulator.select(2);
        Emulator.waitForScreen(26, 3000);
        Emulator.tap(Emulator.LEFT);
        // Reopening training refills the same values array from the saved attributes.
        assertArrayEquals(new int[] {10, 0, 0, 0, 0}, Arrays.copyOfRange(values, 1, 6));
        assertEquals(0, Career.ui("spent"));

        // Shop with 150 coins: the cheapest card (360) says "not enough coins"; any key closes it.
        Career.go(Emulator.SOFT_RIGHT, 25);
        Emulator.select(1);
        Emulator.waitForScreen(28, 3000);
        int[] state = Career.uiInts("menuState");
        // state[1] 2 means the notice is open; any key sets it back to 0 and stays on the shop
        // (28).
        Emulator.tap(Emulator.FIRE);
        assertEquals(2, state[1]);
        Emulator.tap(Emulator.FIRE);
        assertEquals(0, state[1]);
        assertEquals(28, Career.ui("screenId"));
        assertEquals(150, Career.ui("coins"));
    }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Shop (28, 29) and squad (27): a card bought after yes/no replaces a chosen row, flashes, is saved. */
public class ShopTest {
    @Test
    public void aCardBoughtReplacesTheChosenSquadRow() throws Exception {
        Emulator.start("FIFAStreet2");
        Career.openCareer(18);
        Career.acceptNewCareer();
        Career.enterLevel(0);
        Emulator.select(1);
        Emulator.waitForScreen(25, 3000);
        Emulator.select(1);
        Emulator.waitForScreen(28, 3000);

        // Level 0's five cards and prices (tools/f1_source.py shop(0)), all for sale.
        int[] state = Career.uiInts("menuState");
        // Words 10-14 hold the card ids, 20-24 their prices and word 3 how many are for sale.
        assertArrayEquals(new int[] {4, 53, 102, 151, 200}, Arrays.copyOfRange(state, 10, 15));
        assertArrayEquals(new int[] {300, 400, 500, 600, 700}, Arrays.copyOfRange(state, 20, 25));
        assertEquals(5, state[3]);

        // Card 1: select asks, "no" (left) closes; select again, "yes" goes to the row choice.
        Emulator.tap(Emulator.DOWN, Emulator.FIRE);
        // state[1] is 1 while the yes/no dialog is open.
        assertEquals(1, state[1]);
        Emulator.tap(Emulator.LEFT, Emulator.FIRE);
        assertEquals(0, state[1]);
        assertEquals(28, Career.ui("screenId"));
        Emulator.tap(Emulator.FIRE);
        Career.go(Emulator.FIRE, 29);
        // Rows 1-6 with wrap-around: up from row 1 is row 6, down from 6 is 1.
        assertEquals(1, state[40]);
        Emulator.tap(Emulator.UP);
        assertEquals(6, state[40]);
        Emulator.tap(Emulator.DOWN);
        assertEquals(1, state[40]);
        Emulator.tap(Emulator.DOWN, Emulator.DOWN);
        assertEquals(3, state[40]);
        Emulator.tap(Emulator.FIRE);
        assertEquals(1, state[41]);
        Career.go(Emulator.FIRE, 27);
        assertEquals(53, Career.squad()[3][0]);
        // 2000 coins less card 1's price of 400.
        assertEquals(1600, Career.ui("coins"));
        assertEquals(1600, Career.saved(684));
        // Squad rows are saved 32 apart after offset 24: this is row 3's card.
        assertEquals(53, Career.saved(24 + 3 * 32));

        // The squad shows row 3 flashing red for 2.5 s.
        Set<Integer> colours = new HashSet<>();
        for (int i = 0; i < 12; i++) {
            // Row 3's middle: rows are 10 pixels tall from y 36. The mask drops alpha.
            colours.add(Emulator.screen().getRGB(6, 36 + 3 * 10 + 5) & 0xFFFFFF);
            Thread.sleep(50);
        }
        // More than one colour over the 600 ms shows the row changing, not just red.
        assertTrue(colours.toString(), colours.contains(0x8C0800) && colours.size() > 1);
        Thread.sleep(2600);
        // Compared with alpha included, as getRGB returns it.
        assertTrue(Emulator.screen().getRGB(6, 36 + 3 * 10 + 5) != 0xFF8C0800);

        // Back in the shop card 1 is owned: no price, one card fewer for sale, no dialog.
        Career.go(Emulator.SOFT_RIGHT, 25);
        Emulator.select(1);
        Emulator.waitForScreen(28, 3000);
        // An owned card's price reads -1.
        assertEquals(-1, state[21]);
        assertEquals(4, state[3]);
        Emulator.tap(Emulator.DOWN, Emulator.FIRE);
        // An owned card opens no dialog.
        assertEquals(0, state[1]);
    }
}

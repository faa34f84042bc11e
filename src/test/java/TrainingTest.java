import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Training (26): +2 steps at processKey's price, lowering refunds, the dialog charges what was spent. */
public class TrainingTest {
    @Test
    public void trainingChargesTheCoinsSpentOnYes() throws Exception {
        Emulator.start("FIFAStreet2");
        Career.openCareer(18);
        Career.acceptNewCareer();
        Career.enterLevel(0);
        Emulator.select(1);
        Emulator.waitForScreen(25, 3000);
        Emulator.select(2);
        Emulator.waitForScreen(26, 3000);
        // The live array, so the assertions below see each tap's effect.
        int[] values = Career.uiInts("menuValues");

        // Speed 0 -> 8 (4 x 50), power 0 -> 4 (2 x 50), then power back to 2 refunds 50.
        Emulator.tap(Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.DOWN, Emulator.RIGHT,
                Emulator.RIGHT);
        assertEquals(300, Career.ui("spent"));
        Emulator.tap(Emulator.LEFT);
        assertEquals(250, Career.ui("spent"));
        assertArrayEquals(new int[] {8, 2, 0, 0, 0}, Arrays.copyOfRange(values, 1, 6));

        // OK asks "Pay 250": "no" keeps the coins and the screen.
        Emulator.tap(Emulator.FIRE);
        assertEquals(1, values[15]);
        // Here "no" is right of "yes", unlike the shop's dialog.
        Emulator.tap(Emulator.RIGHT, Emulator.FIRE);
        assertEquals(0, values[15]);
        assertEquals(26, Career.ui("screenId"));
        // Nothing is charged until "yes".
        assertEquals(2000, Career.ui("coins"));

        // "Yes" charges 250 and keeps the attributes in the custom player's row.
        Emulator.tap(Emulator.FIRE);
        Career.go(Emulator.FIRE, 25);
        // 2000 - 250.
        assertEquals(1750, Career.ui("coins"));
        // Row 7 is the custom player's; speed 8 and power 2 are its words 3 and 4.
        assertArrayEquals(new int[] {-1, 3, 10 / 5, 8, 2, 0, 0, 0}, Career.squad()[7]);
    }
}

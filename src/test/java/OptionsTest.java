/*
 * Opens options (main-menu item 1) and moves to its third item. There, left turns the sound off
 * and right turns it on, and each change shows in both menuValues[2] and soundEnabled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options: sound on/off shown as the item's value and changed with left/right. */
public class OptionsTest {
    @Test
    public void leftAndRightSwitchTheSound() throws Exception {
        Emulator.start("FIFAStreet2");
        Emulator.waitForScreen(0, 20000);
        Emulator.tap(Emulator.DOWN, Emulator.FIRE);
        Emulator.waitForScreen(1, 2000);
        Emulator.tap(Emulator.DOWN, Emulator.DOWN, Emulator.LEFT);
        // The array is fetched once; the later check of 1 passes only because the game updates
        // this same array in place.
        int[] values = (int[]) Emulator.staticField("GameUi", "menuValues");
        assertEquals(0, values[2]);
        assertFalse((Boolean) Emulator.staticField("FIFAStreet2", "soundEnabled"));
        Emulator.tap(Emulator.RIGHT);
        assertEquals(1, values[2]);
        assertTrue((Boolean) Emulator.staticField("FIFAStreet2", "soundEnabled"));
        Emulator.tap(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen(0, 2000);
    }
}

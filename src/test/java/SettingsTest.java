import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** Settings: the three values and the rules processKey keeps between them. */
public class SettingsTest {
    private static int[] settings() throws Exception {
        int[] s = (int[]) Emulator.staticField("GameUi", "settings");
        // A copy of the first three values, so each assertion holds a snapshot rather than the
        // live array.
        return new int[] {s[0], s[1], s[2]};
    }

    @Test
    public void valuesFollowTheirRules() throws Exception {
        Emulator.start("FIFAStreet2");
        Emulator.waitForScreen(0, 20000);
        // Main menu item 1 opens Options (1), whose first item opens the settings (2).
        Emulator.tap(Emulator.DOWN, Emulator.FIRE);
        Emulator.waitForScreen(1, 2000);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitForScreen(2, 2000);
        assertArrayEquals(new int[] {0, 5, 5}, settings());
        // settings[0] cycles 0-2: left from 0 wraps to 2.
        Emulator.tap(Emulator.LEFT);
        assertArrayEquals(new int[] {2, 5, 5}, settings());
        // settings[1] stops at 10; reaching a distance of 5 from 5 raises settings[2] above it.
        Emulator.tap(Emulator.DOWN, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT,
                Emulator.RIGHT, Emulator.RIGHT);
        assertArrayEquals(new int[] {2, 10, 6}, settings());
        // Lowering settings[2] to the distance pulls settings[1] toward 5; settings[2] stops at 1.
        Emulator.tap(Emulator.DOWN, Emulator.LEFT);
        assertArrayEquals(new int[] {2, 9, 5}, settings());
        Emulator.tap(Emulator.LEFT, Emulator.LEFT, Emulator.LEFT, Emulator.LEFT, Emulator.LEFT);
        assertArrayEquals(new int[] {2, 5, 1}, settings());
        // settings[2] stops at 10.
        for (int i = 0; i < 11; i++) {
            Emulator.tap(Emulator.RIGHT);
        }
        assertArrayEquals(new int[] {2, 5, 10}, settings());
    }
}

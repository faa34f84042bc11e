import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help and about: wrapped text pages with up/down; about shows the jar's MIDlet-Version. */
public class HelpTest {
    @Test
    public void helpPagesAndAboutShowsVersion() throws Exception {
        Emulator.start("FIFAStreet2");
        Emulator.waitForScreen(0, 20000);
        Emulator.tap(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        Emulator.waitForScreen(7, 2000);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitForScreen(8, 2000);
        assertEquals(0, Emulator.intField("GameUi", "firstTextLine"));
        Emulator.tap(Emulator.DOWN);
        int page = Emulator.intField("GameUi", "firstTextLine");
        assertTrue("paged down", page > 0);
        Emulator.tap(Emulator.UP);
        assertEquals(0, Emulator.intField("GameUi", "firstTextLine"));
        Emulator.tap(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen(7, 2000);
        Emulator.tap(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen(0, 2000);
        // Up twice from item 0 lands on item 3, since the cursor wraps over five items (0 to 4 to
        // 3).
        Emulator.tap(Emulator.UP, Emulator.UP, Emulator.FIRE);
        Emulator.waitForScreen(10, 2000);
        // ISO-8859-1 turns each byte into one char, and upper-casing lets the search ignore case.
        String ui = new String((byte[]) Emulator.staticField("GameUi", "data"), "ISO-8859-1")
                .toUpperCase();
        assertTrue("version in text record 1", ui.contains("VERSION 1.0.0"));
    }
}

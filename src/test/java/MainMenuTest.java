/*
 * Polls GameCanvas's state until it reaches 4, recording every state seen and, while the state is
 * 2, each sub-mode. This lets the test count three distinct splash images and confirm that loading
 * state 3 passed. It then samples the drawn menu and checks that the cursor wraps both ways.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Start: the three splash images, loading, then the main menu, whose cursor wraps. */
public class MainMenuTest {
    @Test
    public void splashLoadingThenMainMenuWithWrappingCursor() throws Exception {
        Emulator.start("FIFAStreet2");
        Set<Integer> splashImages = new HashSet<>();
        Set<Integer> modes = new HashSet<>();
        Emulator.waitUntil(() -> {
            try {
                int mode = Emulator.intField("GameCanvas", "gameState");
                modes.add(mode);
                if (mode == 2) {
                    splashImages.add(Emulator.intField("GameCanvas", "currentSubMode"));
                }
                return mode == 4;
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so read failures are rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        }, 20000);
        assertEquals(3, splashImages.size());
        assertTrue(modes.contains(3));
        Emulator.waitForScreen(0, 2000);
        Thread.sleep(300);
        BufferedImage menu = Emulator.screen();
        Set<Integer> colours = new HashSet<>();
        // Every second pixel of the 128 x 128 area gives 64 x 64 samples; more than three distinct
        // colours rules out a blank screen.
        for (int y = 0; y < 128; y += 2) {
            for (int x = 0; x < 128; x += 2) {
                colours.add(menu.getRGB(x, y));
            }
        }
        assertTrue("menu drawn", colours.size() > 3);
        assertEquals(0, Emulator.intField("GameUi", "cursor"));
        // Up from item 0 wraps to the last item, 4; two downs from 4 then go through 0 to 1.
        Emulator.tap(Emulator.UP);
        assertEquals(4, Emulator.intField("GameUi", "cursor"));
        Emulator.tap(Emulator.DOWN, Emulator.DOWN);
        assertEquals(1, Emulator.intField("GameUi", "cursor"));
    }
}

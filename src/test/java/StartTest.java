import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** The MIDlet starts in MicroEmulator, builds its canvas and runs the game loop in mode 1. */
public class StartTest {
    @Test
    public void midletConstructsCanvasAndRunsModeOne() throws Exception {
        Emulator.start("FIFAStreet2");
        assertTrue(Emulator.staticField("FIFAStreet2", "canvas") instanceof GameCanvas);
        // Mode 1 paints the 128x128 screen black and counts actionDuration down to initAssets.
        Emulator.waitUntil(() -> {
            try {
                int mode = (Integer) Emulator.staticField("GameCanvas", "gameState");
                // Passes once the loop has run frames: either mode 1 ended or the countdown fell
                // below 3.
                return mode != 1 || (Integer) Emulator.staticField("GameCanvas", "actionDuration") < 3;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 5000);
        Emulator.waitUntil(() -> {
            try {
                // screen() throws IllegalStateException until the first paint, which counts as not
                // ready.
                return Emulator.screen() != null;
            } catch (IllegalStateException notPaintedYet) {
                return false;
            }
        }, 5000);
        BufferedImage screen = Emulator.screen();
        assertEquals(128, screen.getWidth());
        assertEquals(128, screen.getHeight());
        Emulator.stop();
    }
}

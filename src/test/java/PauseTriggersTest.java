import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * The match pauses itself: when its canvas is hidden (a call takes the screen) and after 60 s
 * without a key; each key press, and each return to the match, moves that deadline 60 s ahead.
 */
public class PauseTriggersTest {
    private static long deadline() throws Exception {
        // lastFrameTime holds the idle deadline, a time 60 s after the last key or return to the
        // match.
        return (Long) Emulator.staticField("GameCanvas", "lastFrameTime");
    }

    private static void resume() throws Exception {
        MatchKeys.cursor(0);
        MatchKeys.load();
    }

    @Test
    public void hiddenCanvasAndSixtyIdleSecondsPause() throws Exception {
        MIDlet midlet = Emulator.start("FIFAStreet2");
        MatchKeys.quickMatch();
        MatchKeys.kickOff();

        // Another screen takes the display: the match goes to the pause menu, which shows when
        // the canvas comes back.
        Display display = Display.getDisplay(midlet);
        Displayable canvas = display.getCurrent();
        // A Form takes the display as a call would, hiding the canvas.
        display.setCurrent(new Form("Call"));
        Emulator.waitForScreen(37, 5000);
        // Cloned because the live ball array changes again once play resumes.
        int[] ball = MatchKeys.ball().clone();
        display.setCurrent(canvas);
        // Gives the canvas time to show again before checking that the match stays paused.
        Thread.sleep(300);
        assertEquals(37, Emulator.intField("GameUi", "screenId"));
        resume();
        // The ball is where it was (give or take the one frame that can run before this look).
        assertTrue(Math.abs(ball[0] - MatchKeys.ball()[0]) >> 16 <= 3);
        assertTrue(Math.abs(ball[1] - MatchKeys.ball()[1]) >> 16 <= 3);

        // Back in the match the idle deadline is 60 s away, and a key press renews it.
        long now = System.currentTimeMillis();
        // Within 2 s of now + 60 s, allowing for the resume and the reads.
        assertTrue(Math.abs(deadline() - (now + 60000)) < 2000);
        Thread.sleep(500);
        Emulator.tap(Emulator.DOWN);
        // 59 s rather than 60 absorbs the time between the tap and the read.
        assertTrue(deadline() >= System.currentTimeMillis() + 59000);
        Thread.sleep(500);
        // Still playing (6): the renewed deadline has not passed.
        assertEquals(6, Emulator.intField("GameCanvas", "gameState"));

        // Once the deadline has passed (60 s with no key), the next frame pauses the match.
        Emulator.setStaticField("GameCanvas", "lastFrameTime", System.currentTimeMillis() - 1);
        Emulator.waitForScreen(37, 5000);
        resume();
        // Resuming sets a fresh deadline, so play does not pause again at once.
        assertEquals(6, Emulator.intField("GameCanvas", "gameState"));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Goal sound: with sound on, a goal plays the clip once at full gain (255) through the Nokia
 * Sound the MIDlet loads with the match; after switching sound off in Options, a goal plays
 * nothing.
 */
public class GoalSoundTest {
    private static Object sound() throws Exception {
        return Emulator.staticField("FIFAStreet2", "sound");
    }

    private static boolean playing() throws Exception {
        // Read through reflection from the Sound instance the MIDlet holds.
        return (Boolean) Emulator.field(sound(), "playing");
    }

    private static int gain() throws Exception {
        return (Integer) Emulator.field(sound(), "gain");
    }

    @Test
    public void goalPlaysTheClipOnlyWithSoundOn() throws Exception {
        Emulator.start("FIFAStreet2");
        MatchKeys.quickMatch();
        MatchKeys.kickOff();
        assertNotNull(sound());
        assertFalse(playing());

        MatchKeys.playToGoal();
        assertTrue(playing());
        assertEquals(255, gain());
        // Once: nothing plays it again while the goal is celebrated and play restarts.
        Field flag = sound().getClass().getDeclaredField("playing");
        flag.setAccessible(true);
        flag.set(sound(), false);
        Thread.sleep(1500);
        assertFalse(playing());

        // Quit the match, switch the sound off in Options, play another match to a goal.
        MatchKeys.pause();
        MatchKeys.choose(3, 5);
        MatchKeys.choose(0, 6);
        MatchKeys.go(Emulator.SOFT_RIGHT, 0);
        MatchKeys.choose(1, 1);
        MatchKeys.cursor(2);
        // Left is tapped until soundEnabled reads false, within 500 ms.
        MatchKeys.tapUntil(Emulator.LEFT, () -> !(Boolean) Emulator.staticField("FIFAStreet2", "soundEnabled"), 500);
        MatchKeys.go(Emulator.SOFT_RIGHT, 0);
        MatchKeys.quickMatch();
        MatchKeys.kickOff();
        MatchKeys.playToGoal();
        Thread.sleep(300);
        assertFalse(playing());
        // A gain of 0 after a goal shows the clip was not started at all.
        assertEquals(0, gain());
    }
}

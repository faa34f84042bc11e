/*
 * Drives the main menu to the exit confirmation (screen 3), confirms with fire, then checks that
 * the MIDlet has closed, that GameCanvas ended in mode 8 and that one saved record exists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit (command 6): saves and closes the MIDlet. */
public class ExitTest {
    @Test
    public void exitSavesAndCloses() throws Exception {
        Emulator.start("FIFAStreet2");
        Emulator.waitForScreen(0, 20000);
        Emulator.tap(Emulator.UP, Emulator.FIRE);
        Emulator.waitForScreen(3, 2000);
        Emulator.tap(Emulator.FIRE);
        // Closed means no current MIDlet, or a current MIDlet of another class; the wait fails
        // after 3 s.
        Emulator.waitUntil(() -> {
            MIDlet current = MIDletBridge.getCurrentMIDlet();
            return current == null || !current.getClass().getName().equals("FIFAStreet2");
        }, 3000);
        assertEquals(8, Emulator.intField("GameCanvas", "gameState"));
        // With createIfNecessary false this throws if the game never created "rmsData".
        RecordStore store = RecordStore.openRecordStore("rmsData", false);
        assertEquals(1, store.getNumRecords());
        assertNotNull(store.getRecord(store.enumerateRecords(null, null, false).nextRecordId()));
    }
}

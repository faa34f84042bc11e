/*
 * Changes settings and sound from the menus, exits so the game writes its store into a temporary
 * directory, then restarts there with default statics and checks the values return. After one
 * stored byte is altered, a restart must end in mode 8 with rmsData gone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Saved settings: sound and settings come back from the file-backed record store. */
public class SavedSettingsTest {
    /** Gives the next start the statics a new JVM would have, then starts it. */
    private static void restart(File rms) throws Exception {
        // Defaults with sound on, so values seen after the restart can only come from the store.
        Emulator.setStaticField("GameCanvas", "gameState", 0);
        Emulator.setStaticField("GameCanvas", "currentSubMode", 0);
        Emulator.setStaticField("GameUi", "settings", new int[] {0, 5, 5, 0});
        Emulator.setStaticField("FIFAStreet2", "soundEnabled", true);
        Emulator.start("FIFAStreet2", rms);
    }

    private static void exitGame() throws Exception {
        // Main menu option 4 opens confirm screen 3, option 0 answers it, and mode 8 is where the
        // game ends.
        Emulator.waitForScreen(0, 2000);
        Emulator.select(4);
        Emulator.waitForScreen(3, 2000);
        Emulator.select(0);
        Emulator.waitForMode(8, 3000);
        Thread.sleep(300);
    }

    @Test
    public void settingsSurviveARestartAndAnOldLayoutIsDeleted() throws Exception {
        File rms = Files.createTempDirectory("rms").toFile();
        Emulator.start("FIFAStreet2", rms);
        Emulator.waitForScreen(0, 20000);
        Emulator.select(1);
        Emulator.waitForScreen(1, 2000);
        Emulator.tap(Emulator.DOWN, Emulator.DOWN, Emulator.LEFT);
        Emulator.select(0);
        Emulator.waitForScreen(2, 2000);
        // LEFT wraps settings[0] from 0 to 2, DOWN moves to settings[1], two RIGHTs take it from 5
        // to 7; settings[2] stays 5, giving {2, 7, 5}.
        Emulator.tap(Emulator.LEFT, Emulator.DOWN, Emulator.RIGHT, Emulator.RIGHT);
        Emulator.tap(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen(1, 2000);
        Emulator.tap(Emulator.SOFT_RIGHT);
        exitGame();

        restart(rms);
        Emulator.waitForScreen(0, 20000);
        int[] settings = (int[]) Emulator.staticField("GameUi", "settings");
        assertArrayEquals(new int[] {2, 7, 5}, Arrays.copyOf(settings, 3));
        assertFalse((Boolean) Emulator.staticField("FIFAStreet2", "soundEnabled"));
        exitGame();

        // A save of another layout version is deleted, and the game closes.
        RecordStore store = RecordStore.openRecordStore("rmsData", false);
        int id = store.enumerateRecords(null, null, false).nextRecordId();
        byte[] record = store.getRecord(id);
        record[3] = 19;
        store.setRecord(id, record, 0, record.length);
        store.closeRecordStore();
        restart(rms);
        Emulator.waitForMode(8, 20000);
        String[] stores = RecordStore.listRecordStores();
        // indexOf plus one is 0 only when rmsData is absent, and a null list counts as no stores.
        assertEquals(0, stores == null ? 0 : Arrays.asList(stores).indexOf("rmsData") + 1);
    }
}

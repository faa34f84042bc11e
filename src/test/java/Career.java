import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import javax.microedition.rms.RecordStore;

/**
 * Key paths through the career shared by the career tests, pressed as a player does. Not a test:
 * it drives screens and reads GameUi's career statics.
 */
final class Career {
    private Career() {
    }

    /**
     * Reads an int static of GameUi by reflection, so it works on private fields too.
     */
    static int ui(String field) throws Exception {
        return Emulator.intField("GameUi", field);
    }

    static int[] uiInts(String field) throws Exception {
        return (int[]) Emulator.staticField("GameUi", field);
    }

    static int[][] squad() throws Exception {
        return (int[][]) Emulator.staticField("GameUi", "playerTable");
    }

    /** Taps a key and waits for the screen it leads to. */
    static void go(int key, int screen) throws Exception {
        Emulator.tap(key);
        Emulator.waitForScreen(screen, 5000);
    }

    /** Main menu -> Play -> Career: screen 18 without a saved career, 22 with one. */
    static void openCareer(int screen) throws Exception {
        Emulator.waitForScreen(0, 20000);
        Emulator.select(0);
        Emulator.waitForScreen(6, 3000);
        Emulator.select(1);
        Emulator.waitForScreen(screen, 3000);
    }

    /** From name entry (18) with the defaults: player, team, squad, then level select (22). */
    static void acceptNewCareer() throws Exception {
        go(Emulator.FIRE, 19);
        go(Emulator.FIRE, 20);
        go(Emulator.FIRE, 21);
        go(Emulator.FIRE, 22);
    }

    /** Level select (22): moves to the level with left/right and enters its menu (23). */
    static void enterLevel(int level) throws Exception {
        // The loop relies on values being the array GameUi changes in place: values[0] follows
        // each tap without a fresh read.
        int[] values = uiInts("menuValues");
        // The 10-tap cap stops a level that is never reached from looping forever; the
        // assertEquals below then fails.
        for (int i = 0; i < 10 && values[0] != level; i++) {
            Emulator.tap(values[0] < level ? Emulator.RIGHT : Emulator.LEFT);
        }
        go(Emulator.FIRE, 23);
        assertEquals(level, ui("currentLevel"));
    }

    /**
     * In a match: pauses with the right soft key and ends the match on the pause menu (37) with
     * GameUi.keySequences' sequence 0 (a win 5-0) or 1 (a loss 0-5); waits for the result (35).
     */
    static void endMatch(boolean win) throws Exception {
        Emulator.waitForMode(6, 10000);
        // Lets a few 66 ms frames pass in mode 6 so the pause key is read by the match.
        Thread.sleep(200);
        Emulator.tap(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen(37, 10000);
        int l = Emulator.LEFT;
        if (win) {
            // Left left left up down right is the pause menu's 4 4 4 2 8 6 (win); down and up swap
            // for the loss.
            Emulator.tap(l, l, l, Emulator.UP, Emulator.DOWN, Emulator.RIGHT);
        } else {
            Emulator.tap(l, l, l, Emulator.DOWN, Emulator.UP, Emulator.RIGHT);
        }
        Emulator.waitForScreen(35, 10000);
    }

    /** Career points as phase 3 of screen 35 counts them: goal 10, dribble 7, style 4, super 50, win 300. */
    static int points() throws Exception {
        int[] stats = uiInts("stats");
        int[] settings = uiInts("settings");
        // Fewer than five on settings[1] removes goals from the count, e.g. settings[1] 3 takes 2
        // off, so a 5-0 win counts 3 goals (30 points).
        int penalty = Math.max(0, 5 - settings[1]);
        int won = stats[0] > stats[1] ? 1 : 0;
        // E.g. a 5-0 win with penalty 0 and no dribbles, style or supers: 5 * 10 + 300 = 350.
        return (stats[0] - penalty) * 10 + stats[6] * 7 + stats[4] * 4 + stats[10] * 50 + won * 300;
    }

    /**
     * From the team menu (25): buys shop card n (28), yes, and puts it over squad row (29; a keeper
     * card always goes to row 0); ends on the squad (27).
     */
    static void buy(int card, int row) throws Exception {
        Emulator.select(1);
        Emulator.waitForScreen(28, 3000);
        // menuState is read once and watched live: state[0] is the shop cursor and state[40] the
        // squad row cursor.
        int[] state = uiInts("menuState");
        for (int i = 0; i < 5 && state[0] != card; i++) {
            Emulator.tap(Emulator.DOWN);
        }
        // The first fire picks the card; the second answers yes and leads to the squad rows (29).
        Emulator.tap(Emulator.FIRE);
        go(Emulator.FIRE, 29);
        for (int i = 0; i < 6 && state[40] != row; i++) {
            Emulator.tap(Emulator.DOWN);
        }
        // Fails when 6 taps do not reach the row; a keeper (row 0) needs no taps.
        assertEquals(row, state[40]);
        Emulator.tap(Emulator.FIRE);
        go(Emulator.FIRE, 27);
    }

    /** An int of the saved career record (big-endian), e.g. 684 coins, 680 unlocked levels. */
    static int saved(int offset) throws Exception {
        RecordStore store = RecordStore.openRecordStore("rmsData", false);
        try {
            // Reads whichever record the enumeration returns first; the career store is expected
            // to hold one record.
            byte[] b = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
            // & 255 undoes byte sign extension, e.g. bytes 00 00 01 E0 give 480.
            return (b[offset] & 255) << 24 | (b[offset + 1] & 255) << 16 | (b[offset + 2] & 255) << 8
                    | b[offset + 3] & 255;
        } finally {
            // Closed in finally, so a failed read does not leave the store open for the next call.
            store.closeRecordStore();
        }
    }

    /** Whether the level select (22) draws the lock (icon frame 13, colour 0xE6C83C) over badge slot 0-2. */
    static boolean lockShown(int slot) {
        BufferedImage screen = Emulator.screen();
        for (int y = 40; y < 70; y++) {
            // Slots 0, 1, 2 are columns x 32, 64, 96; rows 40-69 are scanned, and the mask drops
            // alpha.
            if ((screen.getRGB(32 + 32 * slot, y) & 0xFFFFFF) == 0xE6C83C) {
                return true;
            }
        }
        return false;
    }
}

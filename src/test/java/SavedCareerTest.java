/*
 * Plays and wins a career friendly, buys a card into squad row 5, snapshots coins, squad, friendly
 * progress and the name, then exits through the menus so the game writes its store into a
 * temporary directory. A second start on that directory, with the statics reset by hand, must load
 * every snapshot value back, open straight at screen 22 instead of name entry, and choose the next
 * friendly from the restored win count.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Saved progress: after a friendly and a purchase, exit and a new start bring the career back. */
public class SavedCareerTest {
    /**
     * Deep copy: cloning only the outer array would share the rows, so later in-place changes to
     * Career.squad() would alter the snapshot too.
     */
    private static int[][] copy(int[][] rows) {
        int[][] out = new int[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            out[i] = rows[i].clone();
        }
        return out;
    }

    /** The career statics as a new JVM has them, then a new start. */
    private static void restart(File rms) throws Exception {
        // Emulator.start reuses this JVM, so statics keep the first run's values; resetting each
        // one here means it can only hold a saved value after the restart if loading puts it
        // there.
        Emulator.setStaticField("GameCanvas", "gameState", 0);
        Emulator.setStaticField("GameCanvas", "currentSubMode", 0);
        Emulator.setStaticField("GameCanvas", "loadReason", 0);
        Emulator.setStaticField("GameUi", "settings", new int[] {0, 5, 5, 0});
        Emulator.setStaticField("FIFAStreet2", "soundEnabled", true);
        byte[][] cards = new byte[10][28];
        Emulator.setStaticField("GameUi", "levelCards", cards);
        // currentCards points at row 0 of the new levelCards, so both refer to the same array.
        Emulator.setStaticField("GameUi", "currentCards", cards[0]);
        Emulator.setStaticField("GameUi", "playerTable", new int[8][8]);
        Emulator.setStaticField("GameUi", "nameChars", new byte[12]);
        for (String f : new String[] {"nextFriendly", "friendlyWins", "levelStage"}) {
            Emulator.setStaticField("GameUi", f, new int[10]);
        }
        for (String f : new String[] {"careerSaved", "currentLevel", "teamNameChoice", "coins", "spent", "playMode"}) {
            Emulator.setStaticField("GameUi", f, 0);
        }
        // 2, not 0, is what a new career holds, as ResetCareerTest's reset shows.
        Emulator.setStaticField("GameUi", "unlockedLevels", 2);
        Emulator.start("FIFAStreet2", rms);
    }

    @Test
    public void coinsSquadProgressAndLevelsSurviveARestart() throws Exception {
        File rms = Files.createTempDirectory("rms").toFile();
        Emulator.start("FIFAStreet2", rms);
        Career.openCareer(18);
        Emulator.tap(Emulator.RIGHT, Emulator.UP);
        Career.acceptNewCareer();
        Career.enterLevel(1);
        Career.go(Emulator.FIRE, 30);
        Emulator.tap(Emulator.FIRE);
        Career.endMatch(true);
        Career.go(Emulator.FIRE, 36);
        Career.go(Emulator.FIRE, 23);
        Emulator.select(1);
        Emulator.waitForScreen(25, 3000);
        Career.buy(4, 5);
        int coins = Career.ui("coins");
        int[][] squad = copy(Career.squad());
        int[] wins = Career.uiInts("friendlyWins").clone();
        int[] next = Career.uiInts("nextFriendly").clone();
        byte[] name = ((byte[]) Emulator.staticField("GameUi", "nameChars")).clone();
        // Row 5 holds card 217 from buy(4, 5) and friendlyWins[1] counts the win at level 1, so
        // the restore checks test more than default values.
        assertEquals(217, squad[5][0]);
        assertEquals(1, wins[1]);

        // Back to the main menu, Exit -> Yes.
        Career.go(Emulator.SOFT_RIGHT, 25);
        Career.go(Emulator.SOFT_RIGHT, 23);
        Career.go(Emulator.SOFT_RIGHT, 22);
        Career.go(Emulator.SOFT_RIGHT, 6);
        Career.go(Emulator.SOFT_RIGHT, 0);
        Emulator.select(4);
        Emulator.waitForScreen(3, 3000);
        Emulator.select(0);
        Emulator.waitForMode(8, 3000);
        Thread.sleep(300);

        restart(rms);
        // Screen 22 rather than 18 means the loaded careerSaved flag sent Play past name entry.
        Career.openCareer(22);
        assertEquals(coins, Career.ui("coins"));
        assertArrayEquals(squad, Career.squad());
        assertArrayEquals(wins, Career.uiInts("friendlyWins"));
        assertArrayEquals(next, Career.uiInts("nextFriendly"));
        assertArrayEquals(name, (byte[]) Emulator.staticField("GameUi", "nameChars"));
        assertEquals(2, Career.ui("unlockedLevels"));
        assertEquals(1, Career.ui("currentLevel"));
        // These keys leave the screen at 22; only the enterLevel calls below move on.
        Emulator.tap(Emulator.RIGHT, Emulator.RIGHT, Emulator.FIRE);
        Thread.sleep(300);
        assertEquals(22, Career.ui("screenId"));
        Career.enterLevel(2);
        Career.go(Emulator.SOFT_RIGHT, 22);
        Career.enterLevel(1);
        Career.go(Emulator.FIRE, 30);
        int[][] lineups = (int[][]) Emulator.staticField("GameUi", "teamLineup");
        // The friendly after one win at level 1 is card 1 * 7 + 1: team 8's players.
        assertArrayEquals(new int[] {8 * 16, 8 * 16 + 1, 8 * 16 + 2, 8 * 16 + 3}, lineups[1]);
    }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Quick match setup: Play > Quick match, two different teams, the line-ups, the kit side (whose
 * swap gives the player the other team), a venue, then the loading bar and the kick-off.
 */
public class QuickMatchSetupTest {
    /**
     * Reads the static afresh on each call, so the tapUntil conditions below see the game's
     * current values.
     */
    private static int[] menuValues() throws Exception {
        return (int[]) Emulator.staticField("GameUi", "menuValues");
    }

    private static int[] lineup(int side) throws Exception {
        return ((int[][]) Emulator.staticField("GameUi", "teamLineup"))[side];
    }

    /**
     * Counts distinct colours on the 128x128 screen; a drawn match gives more than 5.
     */
    private static int colours(BufferedImage image) {
        Set<Integer> colours = new HashSet<>();
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                colours.add(image.getRGB(x, y));
            }
        }
        return colours.size();
    }

    /** The filled part of the loading bar: white pixels on its middle row. */
    private static int fill(BufferedImage image) {
        int count = 0;
        // x 32 to 95 is 64 pixels, so a full bar counts 64. The mask drops alpha before the
        // comparison.
        for (int x = 32; x < 96; x++) {
            count += (image.getRGB(x, 71) & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
        }
        return count;
    }

    @Test
    public void teamsLineupsKitsVenueThenKickOff() throws Exception {
        Emulator.start("FIFAStreet2");
        Emulator.waitForScreen(0, 20000);
        MatchKeys.choose(0, 6);
        MatchKeys.choose(0, 13);

        // Teams: 0 and 1 to start with; a team never takes the other side's, so right from 0
        // skips 1, and left on the other team takes the freed 0.
        assertEquals(0, menuValues()[0]);
        assertEquals(1, menuValues()[1]);
        MatchKeys.tapUntil(Emulator.RIGHT, () -> menuValues()[0] != 0, 500);
        assertEquals(2, menuValues()[0]);
        MatchKeys.cursor(1);
        MatchKeys.tapUntil(Emulator.LEFT, () -> menuValues()[1] != 1, 500);
        assertEquals(0, menuValues()[1]);
        MatchKeys.go(Emulator.FIRE, 14);

        // Line-ups: keeper, defender, midfielder and forward, the first of each of the team's 16
        // player entries (team t owns entries 16t to 16t + 15).
        assertArrayEquals(new int[] {2, 0}, (int[]) Emulator.staticField("GameUi", "teamSelect"));
        assertArrayEquals(new int[] {32, 33, 34, 35}, lineup(0));
        MatchKeys.go(Emulator.FIRE, 15);
        assertArrayEquals(new int[] {0, 1, 2, 3}, lineup(1));
        MatchKeys.go(Emulator.FIRE, 16);

        // Kits: taking the right-hand side swaps the teams and their line-ups.
        MatchKeys.tapUntil(Emulator.RIGHT, () -> menuValues()[0] == 1, 500);
        MatchKeys.go(Emulator.FIRE, 17);
        assertArrayEquals(new int[] {0, 2}, (int[]) Emulator.staticField("GameUi", "teamSelect"));
        assertArrayEquals(new int[] {0, 1, 2, 3}, lineup(0));
        assertArrayEquals(new int[] {32, 33, 34, 35}, lineup(1));

        // Venue: the second of the list, then Play loads the match behind the loading bar.
        MatchKeys.tapUntil(Emulator.RIGHT, () -> menuValues()[0] == 1, 500);
        MatchKeys.tapUntil(Emulator.FIRE, () -> Emulator.intField("GameCanvas", "gameState") == 5, 1500);
        Thread.sleep(200);
        assertEquals(1, ((int[]) Emulator.staticField("GameUi", "matchSetup"))[7]);
        // The bar (x 32-95, y 71) stays empty while the menus are freed, then fills step by step.
        boolean partly = false;
        boolean full = false;
        while (true) {
            int fill = fill(Emulator.screen());
            // The screen is read before the state check, so a frame taken after loading ended is
            // never counted.
            if (Emulator.intField("GameCanvas", "gameState") != 5) {
                break;
            }
            partly |= fill > 0 && fill < 64;
            // Full only counts after a partial reading, so a bar that jumps from empty to full
            // fails the assertion.
            full |= partly && fill == 64;
            Thread.sleep(20);
        }
        assertTrue("loading bar filled step by step", partly && full);

        // Kick-off: the player's slot-2 player (the midfielder) has the ball, the match is drawn,
        // and play starts after 40 frames.
        Emulator.waitForMode(6, 10000);
        assertEquals(1, Emulator.intField("GameCanvas", "currentSubMode"));
        int[][][] players = (int[][][]) Emulator.staticField("GameCanvas", "players");
        // assertSame checks identity: the active entry must be the same array as players[0][2],
        // not an equal copy.
        assertSame(players[0][2], ((int[][]) Emulator.staticField("GameCanvas", "activePlayers"))[0]);
        assertEquals(1, ((int[]) Emulator.staticField("GameCanvas", "ball"))[10]);
        // The match's names come from the swapped line-ups: entry 0 of team 0 is Baran, entry
        // 32 of team 2 Daran.
        byte[][] names = (byte[][]) Emulator.staticField("GameCanvas", "playerNames");
        // Byte 0 of each name holds its length and the Latin-1 characters follow it.
        assertEquals("BARAN", new String(names[0], 1, names[0][0], "ISO-8859-1"));
        assertEquals("DARAN", new String(names[4], 1, names[4][0], "ISO-8859-1"));
        Thread.sleep(300);
        assertTrue("match drawn", colours(Emulator.screen()) > 5);
        // intField throws checked exceptions, which the condition cannot declare, so they are
        // rethrown unchecked.
        Emulator.waitUntil(() -> {
            try {
                return Emulator.intField("GameCanvas", "currentSubMode") == 32;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 5000);
    }
}

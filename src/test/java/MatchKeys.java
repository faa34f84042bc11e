/**
 * Drives a match by keys for the match tests: starts a quick match from the main menu and plays
 * as a player does (runs at the ball, lets our keeper throw it out, runs it into our own goal).
 * GameCanvas keeps the match in static fields: currentSubMode the match sub-mode, possessionSide the
 * side with the ball, teams[side] the side's record ([5] goals, [12] shots, [13] special
 * moves), activePlayers[side] its controlled player, ball the ball; player records keep x and
 * y in [0] and [1] (16.16, pitch 96 x 160 with x down the screen), the action in [17].
 */
final class MatchKeys {
    /** The keys of directions 0-7 (a heading of direction * 32 on the 256-step circle). */
    static final int[] KEYS = {Emulator.RIGHT, '9', Emulator.DOWN, '7', Emulator.LEFT, '1', Emulator.UP, '3'};

    private MatchKeys() {
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /**
     * Checked exceptions from the check go out as RuntimeException; tapUntil takes an
     * AssertionError from here as a timeout.
     */
    static void waitFor(Check check, long millis) throws InterruptedException {
        Emulator.waitUntil(() -> {
            try {
                return check.holds();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, millis);
    }

    /**
     * Taps the key until the check holds, at most three times: a tap that falls inside one frame
     * longer than the tap (a GC pause) is pressed and released before the game reads it.
     */
    static void tapUntil(int key, Check check, long millis) throws Exception {
        // tries starts at 1, so the third failed wait rethrows instead of tapping a fourth time.
        for (int tries = 1; ; tries++) {
            Emulator.tap(key);
            try {
                waitFor(check, millis);
                return;
            } catch (AssertionError e) {
                if (tries == 3) {
                    throw e;
                }
            }
        }
    }

    static boolean shows(int screen) throws Exception {
        int mode = Emulator.intField("GameCanvas", "gameState");
        // Menus run in mode 4 and the pause menu in mode 7, so a screen id counts in either.
        return (mode == 4 || mode == 7) && Emulator.intField("GameUi", "screenId") == screen;
    }

    /** Taps the key until the screen shows. */
    static void go(int key, int screen) throws Exception {
        tapUntil(key, () -> shows(screen), 1500);
    }

    /** Moves GameUi's cursor to a menu item with up/down. */
    static void cursor(int item) throws Exception {
        // At most ten taps; the cursor is read again before each one.
        for (int i = 0; i < 10 && Emulator.intField("GameUi", "cursor") != item; i++) {
            Emulator.tap(Emulator.intField("GameUi", "cursor") < item ? Emulator.DOWN : Emulator.UP);
        }
    }

    /** Selects a menu item until the screen it leads to shows. */
    static void choose(int item, int screen) throws Exception {
        cursor(item);
        go(Emulator.FIRE, screen);
    }

    /** On the settings screen (2): sets item 0-2 with the cursor and left/right. */
    static void setting(int item, int value) throws Exception {
        int[] settings = (int[]) Emulator.staticField("GameUi", "settings");
        // Only moves down, relying on the menu wrapping round to reach a lower item.
        for (int i = 0; i < 10 && Emulator.intField("GameUi", "cursor") != item; i++) {
            Emulator.tap(Emulator.DOWN);
        }
        // Left/right step the value toward the target; twenty taps bound the loop if it never
        // lands exactly.
        for (int i = 0; i < 20 && settings[item] != value; i++) {
            Emulator.tap(settings[item] < value ? Emulator.RIGHT : Emulator.LEFT);
        }
    }

    /** Fire on the venue screen or a pause menu item that reloads the match: mode 5, then 6. */
    static void load() throws Exception {
        // Retaps only until loading (mode 5) begins, so no extra fire reaches the loaded match;
        // mode 6 may take up to 10 s.
        tapUntil(Emulator.FIRE, () -> Emulator.intField("GameCanvas", "gameState") == 5, 1500);
        Emulator.waitForMode(6, 10000);
    }

    /** From the main menu: Play, Quick match, Next through teams, line-ups, kits and venue. */
    static void quickMatch() throws Exception {
        Emulator.waitForScreen(0, 20000);
        choose(0, 6);
        quickMatchFromPlay();
    }

    /** From the play menu (6): Quick match, Next through teams, line-ups, kits and venue. */
    static void quickMatchFromPlay() throws Exception {
        choose(0, 13);
        go(Emulator.FIRE, 14);
        go(Emulator.FIRE, 15);
        go(Emulator.FIRE, 16);
        go(Emulator.FIRE, 17);
        load();
    }

    /** In the match: the right soft key until the pause menu (screen 37, mode 7) shows. */
    static void pause() throws Exception {
        // Waits just for the match to leave mode 6, so the key is not tapped again while the pause
        // menu builds.
        tapUntil(Emulator.SOFT_RIGHT, () -> Emulator.intField("GameCanvas", "gameState") != 6, 1000);
        Emulator.waitForScreen(37, 5000);
    }

    /** Waits for play to start after the kick-off (sub-mode 32). */
    static void kickOff() throws Exception {
        waitFor(() -> mode() == 32, 5000);
    }

    static int mode() throws Exception {
        return Emulator.intField("GameCanvas", "currentSubMode");
    }

    static int side() throws Exception {
        return Emulator.intField("GameCanvas", "possessionSide");
    }

    static int[][] teams() throws Exception {
        return (int[][]) Emulator.staticField("GameCanvas", "teams");
    }

    static int[] ball() throws Exception {
        return (int[]) Emulator.staticField("GameCanvas", "ball");
    }

    /** The controlled player's record. */
    static int[] active() throws Exception {
        return ((int[][]) Emulator.staticField("GameCanvas", "activePlayers"))[0];
    }

    /** The player's side has the ball at the controlled player's feet (action 6). */
    static boolean onTheBall() throws Exception {
        return side() == 0 && active()[17] == 6;
    }

    /** Runs the controlled player a step toward the point (x, y) of the pitch. */
    static void runTo(int x, int y) throws Exception {
        int[] p = active();
        // atan2(dx, dy) is 0 along +y (RIGHT) and pi/2 along +x (DOWN), the order of KEYS.
        // Example: dx 10, dy 0 gives pi/2, round 2, DOWN.
        double angle = Math.atan2(x - (p[0] >> 16), y - (p[1] >> 16));
        // & 7 folds negative octants back in: -pi/2 rounds to -2, which becomes 6, UP.
        int key = KEYS[(int) Math.round(angle / (Math.PI / 4)) & 7];
        Emulator.press(key);
        Thread.sleep(120);
        Emulator.release(key);
    }

    /**
     * One move of a player heading for an own goal: fire when our keeper holds the ball (he
     * throws it out), run it at our goal (y 0) when we have it, else run at the ball.
     */
    static void playOn() throws Exception {
        int[] p = active();
        // Action 15: our keeper holds the ball, and fire throws it out.
        if (p[17] == 15) {
            Emulator.tap(Emulator.FIRE);
        } else if (onTheBall()) {
            // x 48 is the middle of the 96-wide pitch and y -8 lies just past our goal line at y
            // 0, so the run carries the ball in.
            runTo(48, -8);
        } else if (mode() == 32 && p[17] != 5) {
            int[] ball = ball();
            runTo(ball[0] >> 16, ball[1] >> 16);
        }
        Thread.sleep(20);
    }

    /** Plays until the controlled player has the ball. */
    static void getBall() throws Exception {
        // Wall-clock limit, so a match that never gives us the ball fails instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!onTheBall()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no ball within 20 s");
            }
            int[] p = active();
            if (p[17] == 15) {
                Emulator.tap(Emulator.FIRE);
            } else if (mode() == 32 && p[17] != 5) {
                int[] ball = ball();
                runTo(ball[0] >> 16, ball[1] >> 16);
            }
            Thread.sleep(20);
        }
    }

    /** Plays on until the goals of both sides add up to more than now. */
    static void playToGoal() throws Exception {
        // Counts both sides, since an own goal raises the other side's tally.
        int goals = teams()[0][5] + teams()[1][5];
        long end = System.currentTimeMillis() + 45000;
        while (teams()[0][5] + teams()[1][5] == goals) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no goal within 45 s");
            }
            playOn();
        }
    }
}

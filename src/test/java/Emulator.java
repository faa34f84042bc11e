import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs a MIDlet in MicroEmulator's headless 128x128 device inside the test's own JVM, with the
 * system class loader, so tests see the same classes (and static fields) as the MIDlet.
 *
 * Key codes the device sends (MicroEmulator's defaults, the same as Nokia's): UP -1, DOWN -2,
 * LEFT -3, RIGHT -4, FIRE -5, SOFT_LEFT -6, SOFT_RIGHT -7, digits '0'..'9' (48..57), '*' 42,
 * '#' 35.
 *
 * Static fields keep their values after stop(): a second start in the same JVM begins with the
 * game's statics (and any thread it did not end) left over. Surefire therefore forks a new JVM per
 * test class; put each cold start in its own class.
 */
public final class Emulator {
    /**
     * These match the key codes the device sends, listed above.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = '*', POUND = '#';

    private Emulator() {
    }

    /** Starts the MIDlet with an in-memory record store. */
    public static MIDlet start(String midletClass) throws Exception {
        return start(midletClass, null);
    }

    /**
     * Starts the MIDlet. With rmsDir not null the record stores are files, rmsDir/suite-null/NAME.rs
     * (no suite name when started by class name), so a later start with the same rmsDir, in this
     * JVM or another, reads what this run saved.
     */
    public static MIDlet start(String midletClass, File rmsDir) throws Exception {
        // Without rmsDir, each start gets a fresh temporary folder, so no config or stores carry
        // over.
        File home = rmsDir != null ? rmsDir : Files.createTempDirectory("microemu").toFile();
        // MicroEmulator keeps its config and file record stores in Config.meHome
        // (user.home/.microemulator, read once per JVM); point it at our folder on every start.
        Field meHome = Config.class.getDeclaredField("meHome");
        // Reflection because meHome is not public and is otherwise set only once per JVM.
        meHome.setAccessible(true);
        meHome.set(null, home);
        String jad = System.getProperty("jad", "target/football.jad");
        // --usesystemclassloader keeps the MIDlet's classes, and so their statics, the ones this
        // JVM's reflection sees.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", rmsDir != null ? "file" : "memory",
                "--resizableDevice", "128", "128", midletClass, "--propertiesjad", jad});
        // Keys need a current Displayable, so wait until the named MIDlet has one, or fail after
        // 10 s.
        waitUntil(() -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            MIDletAccess access = m == null ? null : MIDletBridge.getMIDletAccess(m);
            return m != null && m.getClass().getName().equals(midletClass) && access != null
                    && access.getDisplayAccess() != null && access.getDisplayAccess().getCurrent() != null;
        }, 10000);
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Destroys the running MIDlet (destroyApp(true)) as the emulator does on exit. */
    public static void stop() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        if (access != null) {
            // destroyApp(true) is unconditional: the MIDlet cannot refuse to end.
            access.destroyApp(true);
        }
    }

    /** Queues a key press for the current Displayable, as the device's keypad does. */
    public static void press(int keyCode) {
        display().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    /**
     * Presses and releases each key as a player does, held over a few frames: the game reads the
     * key bits once a frame (66 ms) and a release clears them.
     */
    public static void tap(int... keyCodes) throws InterruptedException {
        for (int key : keyCodes) {
            press(key);
            // 200 ms held covers about three 66 ms frames; the 120 ms gap lets the next press read
            // as a new key.
            Thread.sleep(200);
            release(key);
            Thread.sleep(120);
        }
    }

    /**
     * Sets a static field, e.g. to give a second start in this JVM the values a new JVM would
     * begin with.
     */
    public static void setStaticField(String className, String fieldName, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(fieldName);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Moves GameUi's cursor to the item with up/down, then selects it with fire. */
    public static void select(int item) throws Exception {
        int cursor;
        while ((cursor = intField("GameUi", "cursor")) != item) {
            tap(cursor < item ? DOWN : UP);
        }
        tap(FIRE);
    }

    /** An int static field of a game class. */
    public static int intField(String className, String fieldName) throws Exception {
        // Going through Number accepts byte, short, int or long fields.
        return ((Number) staticField(className, fieldName)).intValue();
    }

    /** Holds a key down for the given time, e.g. to charge a shot, then releases it. */
    public static void hold(int keyCode, long millis) throws InterruptedException {
        press(keyCode);
        Thread.sleep(millis);
        release(keyCode);
        // The same 120 ms gap as tap, so a following key is not merged with this one.
        Thread.sleep(120);
    }

    /** Waits until GameCanvas is in the given mode (1 start, 2 splash, 4/7 menus, 6 match, 8 end). */
    public static void waitForMode(int mode, long timeoutMillis) throws InterruptedException {
        waitUntil(() -> {
            try {
                return intField("GameCanvas", "gameState") == mode;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, timeoutMillis);
    }

    /** Waits until GameUi shows the screen in a menu mode (GameCanvas mode 4 or 7). */
    public static void waitForScreen(int screen, long timeoutMillis) throws InterruptedException {
        waitUntil(() -> {
            try {
                int mode = intField("GameCanvas", "gameState");
                // screenId only counts in menu modes (4 or 7), so a stale value during a match is
                // not matched.
                return (mode == 4 || mode == 7) && intField("GameUi", "screenId") == screen;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, timeoutMillis);
    }

    /** A copy of the device screen as last painted (128x128, RGB). */
    public static BufferedImage screen() {
        J2SEMutableImage img = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        if (img == null) {
            // The display image is null until the first paint.
            throw new IllegalStateException("nothing painted yet");
        }
        // A copy, so later paints do not change the pixels being checked; TYPE_INT_RGB drops
        // alpha.
        BufferedImage copy = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(img.getImage(), 0, 0, null);
        return copy;
    }

    /** The value of a static field of a game class, private or not. */
    public static Object staticField(String className, String fieldName) throws Exception {
        // Class.forName resolves through the system class loader, the same one the MIDlet runs in.
        Field f = Class.forName(className).getDeclaredField(fieldName);
        f.setAccessible(true);
        return f.get(null);
    }

    /** The value of an instance field, e.g. the state of a Sound object. */
    public static Object field(Object target, String fieldName) throws Exception {
        // getDeclaredField finds only fields declared on the runtime class itself, not inherited
        // ones.
        Field f = target.getClass().getDeclaredField(fieldName);
        f.setAccessible(true);
        return f.get(target);
    }

    /** Polls every 20 ms until the condition holds; fails after timeoutMillis. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // The condition is checked before the deadline test, so one that holds at the last moment
        // still passes.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMillis + " ms");
            }
            Thread.sleep(20);
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }
}

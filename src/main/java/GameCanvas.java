import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas that drives the game; also runs as the game loop thread.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Every field here is static, so the state belongs to the class: any GameCanvas instance and
     * the thread running it share one copy of it.
     */
    public static MIDlet midlet;

    private static long frameTime;

    private static Thread gameThread;

    private static Image[] spriteImages;

    private static Image[] images;

    public static Image backBuffer;

    public static Graphics backBufferGraphics;

    /**
     * Starts out null, so any code that reads it must allow for no image until one has been
     * assigned.
     */
    public static Image pendingImage = null;

    /**
     * Starts out null like pendingImage, so any reader must check it before indexing.
     */
    public static byte[] mapData = null;

    private static int activeFlags;

    public static int playerX;

    public static int playerY;

    private static int letterboxHeight;

    private static int idleTicks;

    private static int lastIndex;

    private static int actionDuration;

    private static int difficulty2;

    private static int fadeTimer;

    public static int cursor;

    private static int cooldown2;

    private static int lastTurnDirection;

    private static int currentSide;
    private static int currentPhase;
    private static int currentIndex;
    private static int pendingIndex;
    private static int cameraState;

    /**
     * Java already gives a static int the value 0. This initializer only makes the starting value
     * visible.
     */
    private static int maxValue = 0;

    /**
     * Same as maxValue: the explicit 0 matches Java's default for a static int.
     */
    private static int scrollY = 0;

    private static int countdown;

    private static int resetFlag;

    private static int leftover_marker_unused_placeholder;

    private static int scrollX;

    private static int menuSelection;

    private static int menuOffset;

    private static int itemCount;

    private static int frameCounter;

    /**
     * A byte holds -128 to 127, so any value stored here must stay in that range. Larger values
     * wrap silently when narrowed to a byte.
     */
    private static byte currentLevel;

    private static int[] hitTable;

    private static int[] bufferIndexes;

    private static int[] playerState;

    private static int[] focusEntity;

    private static int[] activeTarget;

    private static int[] activeStats;

    private static int[] spriteXA;

    private static int[] spriteYA;
    private static int[] spriteYB;

    private static int[] spriteXB;

    private static int delay;

    private static int[] cosTable;

    private static int[] sizeTable;

    private static int[] rankTable;

    private static int[] cursorTrack;

    private static int[][] armStates;

    private static int[][] collisionMap;

    private static int[][] attackTable;

    private static int[][] cellPairs;

    public static int[][][] carTemplates;

    private static int[][][] scriptTable;

    public static int viewportWidth;

    public static int difficulty;

    private static boolean isPaused;

    public static boolean needsInit;

    public static boolean paused;

    private static boolean soundEnabled;

    private static boolean running;

    private static boolean isLoaded;

    private static boolean dirtyFlag;

    private static boolean aiEnabled;

    private static boolean bonusFlag;
    private static boolean flagA;
    private static boolean flagB;
    private static boolean braking;
    private static boolean flagD;
    private static boolean paused2;
    private static boolean dirty;
    private static boolean sideFlag;

    private static byte[] actionFlags;

    private static byte[] textBuffer;

    private static byte[][] stringTable;

    private static byte[][] fontData;

    public static byte[][] levelData;

    private static byte[] dialogText;

    private static byte[] menuText;

    private static byte[] soundData;

    private static byte[] musicData;

    private static byte[] spriteData;

    private static byte[] tileData;

    private static byte[] heavyIconCodes;

    private static byte[] scriptData;

    private static byte[] animData;

    private static int[] heavyIconPositions;

    private static int[] lightIconPositions;

    private static int[] missileIconPositions;

    private static Image scratchImage;

    public static byte[][] messageTexts;

    public static byte[][] emblemData;

    private static byte[] charBuffer;

    private static int blinkCounter;

    private static byte[] mapData2;

    private static Image hudImage;

    private static int mapWidth;

    private static int mapHeight;

    private static int targetTotal;

    private static int[] distSq;

    private static int[] indices;

    private static long randSeed;

    private static byte[] lookupTable;

}

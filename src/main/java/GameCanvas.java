import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas that drives the game: a mode state machine run from its own thread, at about
 * 15 frames per second. All state is static and shared by every instance. Player, team and ball
 * records are int arrays indexed by field number, with positions in 16.16 fixed point, so >> 16
 * gives whole units (3145728 is 48 whole units). Angles run 0..255 for a full turn.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Every field here is static, so the state belongs to the class: any GameCanvas instance and
     * the thread running it share one copy of it.
     */
    public static MIDlet midlet;

    private static long lastFrameTime;

    private static Thread gameThread;

    private static Image[] spriteImages;

    private static Image[] images;

    public static Image backBuffer;

    public static Graphics backBufferGraphics;

    /**
     * Starts out null, so any code that reads it must allow for no image until one has been
     * assigned.
     */
    public static Image kitImage = null;

    /**
     * Starts out null like kitImage, so any reader must check it before indexing.
     */
    public static byte[] kitFrames = null;

    private static int activeFlags;

    public static int keyState;

    public static int nextMode;

    private static int letterboxHeight;

    private static int kickLockTimer;

    private static int lastKicker;

    /**
     * Shared counter: in mode 1 it counts frames down to initAssets, in mode 2 it holds the start
     * time of the current image, and in mode 6 it counts the frames of the current sub-mode (down
     * from 40 or 4, or up from 0 towards 50).
     */
    private static int actionDuration;

    /**
     * Index of the step image in mode 2; in mode 6 the match sub-mode, a single bit value (1, 4,
     * 8, 16, 32, 64, 128 or 256).
     */
    private static int currentSubMode;

    private static int fadeTimer;

    public static int powerThreshold;

    private static int turnCooldown;

    private static int lastTurnDirection;

    private static int possessionSide;
    private static int lastTouchSlot;
    private static int scorerSlot;
    private static int pickedIndex;
    private static int shotPower;

    /**
     * Java already gives a static int the value 0. This initializer only makes the starting value
     * visible.
     */
    private static int scrollX = 0;

    /**
     * Same as scrollX: the explicit 0 matches Java's default for a static int.
     */
    private static int scrollY = 0;

    private static int pressureBase;

    private static int switchSlot;

    private static int aimQuality;

    private static int aimAngle;

    private static int currentSlot;

    private static int captionTimer;

    private static int captionIndex;

    private static int passTimer;

    /**
     * A byte holds -128 to 127, so any value stored here must stay in that range. Larger values
     * wrap silently when narrowed to a byte.
     */
    private static byte attackCycle;

    private static int[] walkCycle;

    private static int[] cameraFocus;

    private static int[] ball;

    private static int[] focusEntity;

    private static int[] passTarget;

    private static int[] cameraTarget;

    private static int[] kickoffX;

    private static int[] kickoffY;
    private static int[] retreatX;

    private static int[] retreatY;

    private static int delay;

    private static int[] sinTable;

    private static int[] unitBins;

    private static int[] unitSectors;

    private static int[] controlledPlayer;

    private static int[][] unitCells;

    private static int[][] teams;

    private static int[][] activePlayers;

    private static int[][] linePoints;

    public static int[][][] players;

    private static int[][][] scriptTable;

    public static int gameState;

    public static int loadReason;

    private static boolean ballLoose;

    public static boolean needsInit;

    public static boolean paused;

    private static boolean soundEnabled;

    private static boolean running;

    private static boolean isLoaded;

    private static boolean shootRequested;

    private static boolean canShoot;

    private static boolean fireArmed;
    private static boolean tackleRequested;
    private static boolean passLocked;
    private static boolean shootCharged;
    private static boolean charging;
    private static boolean passCharged;
    private static boolean possessionChanged;
    private static boolean switchRequested;

    private static byte[] keyBits;

    private static byte[] directionPressure;

    private static byte[][] dataChunks;

    private static byte[][] cellCounts;

    public static byte[][] playerNames;

    private static byte[] blockedDirections;

    private static byte[] sectorCounts;

    private static byte[] columnBlocks;

    private static byte[] rowBlocks;

    private static byte[] drawQueue;

    private static byte[] directionTable;

    private static byte[] goalIconCodes;

    private static byte[] leftGoalIconCodes;

    private static byte[] rightGoalIconCodes;

    private static int[] goalIconPositions;

    private static int[] leftGoalIconPositions;

    private static int[] rightGoalIconPositions;

    private static Image scratchImage;

    public static byte[][] messageTexts;

    public static byte[][] emblemData;

    private static byte[] charBuffer;

    private static int blinkCounter;

    private static byte[] mapTiles;

    private static Image tileSheet;

    private static int mapWidth;

    private static int mapHeight;

    private static int numTargets;

    private static int[] distances;

    private static int[] targetIndices;

    private static long seed;

    private static byte[] lookupTable;

    // Static lookup tables of the game canvas, filled in the static initializer.
    static {
        // The resulting table is {0, 1, 2, 1}; index 0 keeps the default 0.
        walkCycle = new int[4];
        walkCycle[1] = 1; walkCycle[2] = 2; walkCycle[3] = 1;

        // Every value is a whole number shifted left 16 bits, e.g. 0x300000 = 48 << 16 and 0x3C0000 =
        // 60 << 16. kickoffX holds the same four values as retreatX.
        kickoffX = new int[] {0x300000, 0x180000, 0x300000, 0x480000};
        kickoffY = new int[] {0x020000, 0x3C0000, 0x370000, 0x3C0000};

        // Same x values as kickoffX. The y values differ from kickoffY at indices 1 to 3 only, e.g.
        // 0x1E0000 = 30 << 16 here against 0x3C0000 = 60 << 16 there.
        retreatX = new int[] {0x300000, 0x180000, 0x300000, 0x480000};
        retreatY = new int[] {0x020000, 0x1E0000, 0x230000, 0x1E0000};

        // Four separate two-element rows, all zero. Each row is its own array, so writing one leaves
        // the others unchanged.
        linePoints = new int[][] {
            new int[2], new int[2], new int[2], new int[2]
        };

        // Outer array of 11 row lists, indexed 0 to 10, one per local list below. Each list's length
        // must equal its highest assigned index plus one, or the unassigned tail stays null and
        // reading it throws NullPointerException. Rows with the same leading value have the same
        // length throughout: 19 always has four elements, 1 and 14 three, 8 one.
        scriptTable = new int[11][][];
        int[][] s0s = new int[91][];
        s0s[0] = new int[] { 1, 8, 3 };
        // List 6 opens with this same row. s0s[43] and s6s[8] repeat it with the last element left 0,
        // giving {19, 1, 40, 0}.
        s0s[1] = new int[] { 19, 1, 40, 1 };
        s0s[2] = new int[] { 19, 1, 2, 0x20000 };
        s0s[3] = new int[] { 0x000F, -6 };
        s0s[4] = new int[] { 8 };
        s0s[5] = new int[] { 1, 8, 3 };
        s0s[6] = new int[2]; s0s[6][0] = 0x1D;
        s0s[7] = new int[] { 19, 1, 2, 0x50000 };
        // Rows made with new int[4] keep zero in every slot not set. This row is {19, 0, 2, 0x50000}
        // and differs from the row above only in its second element. The same pairing recurs in lists
        // 0 and 3.
        s0s[8] = new int[4]; s0s[8][0] = 19; s0s[8][2] = 2; s0s[8][3] = 0x50000;
        s0s[9] = new int[] { 8 };
        s0s[10] = new int[] { 1, 8, 3 };
        s0s[11] = new int[] { 19, 1, 2, 0x60000 };
        s0s[12] = new int[4]; s0s[12][0] = 19; s0s[12][2] = 2; s0s[12][3] = 0x60000;
        s0s[13] = new int[] { 8 };
        s0s[14] = new int[] { 1, 8, 3 };
        s0s[15] = new int[] { 19, 1, 2, 0x50000 };
        s0s[16] = new int[4]; s0s[16][0] = 19; s0s[16][2] = 2; s0s[16][3] = 0x60000;
        s0s[17] = new int[] { 8 };
        s0s[18] = new int[] { 1, 8, 2 };
        s0s[19] = new int[] { 19, 1, 2, 0x40000 };
        s0s[20] = new int[4]; s0s[20][0] = 19; s0s[20][2] = 2; s0s[20][3] = 0x60000;
        s0s[21] = new int[] { 8 };
        s0s[22] = new int[] { 12, 900, 27 };
        s0s[23] = new int[] { 1, 8, 2 };
        s0s[24] = new int[] { 19, 1, 2, 0x20000 };
        s0s[25] = new int[4]; s0s[25][0] = 19; s0s[25][2] = 2; s0s[25][3] = 0x60000;
        s0s[26] = new int[] { 8 };
        s0s[27] = new int[3]; s0s[27][0] = 0x11; s0s[27][2] = 0x29;
        s0s[28] = new int[4]; s0s[28][0] = 5; s0s[28][2] = 1;
        s0s[29] = new int[4]; s0s[29][0] = 19; s0s[29][2] = 8; s0s[29][3] = 0x70000;
        s0s[30] = new int[] { 26, 10 };
        s0s[31] = new int[] { 8 };
        s0s[32] = new int[] { 1, 8, 2 };
        // The fourth element is left 0, so the row is {19, 1, 2, 0}.
        s0s[33] = new int[4]; s0s[33][0] = 19; s0s[33][1] = 1; s0s[33][2] = 2;
        s0s[34] = new int[] { 8 };
        s0s[35] = new int[] { 1, 8, 5 };
        s0s[36] = new int[] { 8 };
        s0s[37] = new int[] { 1, 8, 5 };
        s0s[38] = new int[] { 8 };
        s0s[39] = new int[] { 1, 8, 5 };
        s0s[40] = new int[] { 8 };
        s0s[41] = new int[] { 1, 8, 5 };
        s0s[42] = new int[] { 8 };
        s0s[43] = new int[4]; s0s[43][0] = 19; s0s[43][1] = 1; s0s[43][2] = 40;
        s0s[44] = new int[] { 8 };
        s0s[45] = new int[] { 8 }; s0s[46] = new int[] { 8 }; s0s[47] = new int[] { 8 };
        s0s[48] = new int[] { 8 }; s0s[49] = new int[] { 8 }; s0s[50] = new int[] { 21 };
        s0s[51] = new int[] { 8 }; s0s[52] = new int[] { 8 }; s0s[53] = new int[] { 8 };
        s0s[54] = new int[] { 8 }; s0s[55] = new int[] { 8 }; s0s[56] = new int[] { 8 };
        s0s[57] = new int[] { 8 }; s0s[58] = new int[] { 8 }; s0s[59] = new int[] { 8 };
        s0s[60] = new int[] { 21 };
        s0s[61] = new int[] { 8 }; s0s[62] = new int[] { 8 }; s0s[63] = new int[] { 8 };
        s0s[64] = new int[] { 8 }; s0s[65] = new int[] { 8 }; s0s[66] = new int[] { 8 };
        s0s[67] = new int[] { 8 }; s0s[68] = new int[] { 8 }; s0s[69] = new int[] { 8 };
        s0s[70] = new int[] { 21 };
        s0s[71] = new int[] { 8 }; s0s[72] = new int[] { 8 }; s0s[73] = new int[] { 8 };
        s0s[74] = new int[] { 8 }; s0s[75] = new int[] { 8 }; s0s[76] = new int[] { 8 };
        s0s[77] = new int[] { 8 }; s0s[78] = new int[] { 21 };
        s0s[79] = new int[] { 8 }; s0s[80] = new int[] { 8 }; s0s[81] = new int[] { 8 };
        s0s[82] = new int[] { 8 }; s0s[83] = new int[] { 8 }; s0s[84] = new int[] { 8 };
        s0s[85] = new int[] { 21 };
        s0s[86] = new int[] { 8 }; s0s[87] = new int[] { 8 }; s0s[88] = new int[] { 8 };
        s0s[89] = new int[] { 7 };
        s0s[90] = new int[] { 9, 10 };
        scriptTable[0] = s0s;

        int[][] s1s = new int[43][];
        s1s[0] = new int[] { 1, 8, 0 };
        s1s[1] = new int[] { 29, 1 };
        s1s[2] = new int[] { 12, 900, 27 };
        s1s[3] = new int[] { 27, 0, 1 };
        s1s[4] = new int[] { 8 };
        s1s[5] = new int[] { 1, 8, 0 };
        s1s[6] = new int[] { 19, 1, 2, 0x20000 };
        s1s[7] = new int[] { 8 };
        s1s[8] = new int[] { 1, 8, 0 };
        s1s[9] = new int[] { 19, 1, 2, 0x20000 };
        s1s[10] = new int[] { 14, 0x20000, 0 };
        s1s[11] = new int[] { 8 };
        s1s[12] = new int[] { 1, 8, 0 };
        s1s[13] = new int[] { 19, 1, 2, 0x10000 };
        s1s[14] = new int[] { 14, 0x18000, 0 };
        s1s[15] = new int[] { 8 };
        s1s[16] = new int[] { 1, 8, 0 };
        s1s[17] = new int[] { 19, 1, 2, 0x10000 };
        s1s[18] = new int[] { 8 };
        s1s[19] = new int[] { 1, 8, 0 };
        s1s[20] = new int[] { 19, 1, 2, 0 };
        s1s[21] = new int[] { 14, 0x10000, 0 };
        s1s[22] = new int[] { 8 }; s1s[23] = new int[] { 8 };
        s1s[24] = new int[] { 8 }; s1s[25] = new int[] { 8 };
        s1s[26] = new int[] { 8 };
        s1s[27] = new int[] { 14, -0x10000, 0 };
        s1s[28] = new int[] { 8 };
        s1s[29] = new int[] { 14, -0x10000, 0 };
        s1s[30] = new int[] { 8 };
        s1s[31] = new int[] { 14, -0x10000, 0 };
        s1s[32] = new int[] { 8 };
        s1s[33] = new int[] { 14, -0x10000, 0 };
        s1s[34] = new int[] { 8 };
        s1s[35] = new int[] { 14, -0x8000, 0 };
        s1s[36] = new int[] { 8 };
        s1s[37] = new int[] { 13 };
        s1s[38] = new int[] { 8 };
        s1s[39] = new int[] { 7 };
        s1s[40] = new int[] { 11, 0xC8 };
        s1s[41] = new int[] { 25 };
        s1s[42] = new int[] { 9, 10 };
        scriptTable[1] = s1s;

        int[][] s2s = new int[48][];
        s2s[0] = new int[] { 1, 8, 0 };
        s2s[1] = new int[] { 17, 2, 30 };
        s2s[2] = new int[] { 12, 900, 27 };
        s2s[3] = new int[] { 27, 0, 1 };
        s2s[4] = new int[] { 8 };
        s2s[5] = new int[] { 29, 2 };
        s2s[6] = new int[] { 16, 3, 1 };
        s2s[7] = new int[] { 15, 4 };
        s2s[8] = new int[] { 8 };
        s2s[9] = new int[] { 16, 3, 1 };
        s2s[10] = new int[] { 15, 4 };
        s2s[11] = new int[] { 8 };
        s2s[12] = new int[] { 14, 0x10000, 0 };
        s2s[13] = new int[] { 8 };
        s2s[14] = new int[] { 14, 0x10000, 0 };
        s2s[15] = new int[] { 16, 3, 1 };
        s2s[16] = new int[] { 15, 2 };
        s2s[17] = new int[] { 8 };
        s2s[18] = new int[] { 14, 0x10000, 0 };
        s2s[19] = new int[] { 8 };
        s2s[20] = new int[] { 16, 3, 1 };
        s2s[21] = new int[] { 15, 2 };
        s2s[22] = new int[] { 8 };
        s2s[23] = new int[] { 14, 0x10000, 0 };
        s2s[24] = new int[] { 8 };
        s2s[25] = new int[] { 16, 3, 1 };
        s2s[26] = new int[] { 15, 3 };
        s2s[27] = new int[] { 8 };
        s2s[28] = new int[] { 16, 3, 1 };
        s2s[29] = new int[] { 15, 3 };
        s2s[30] = new int[] { 8 };
        s2s[31] = new int[] { 14, -0x10000, 0 };
        s2s[32] = new int[] { 8 };
        s2s[33] = new int[] { 16, 3, 1 };
        s2s[34] = new int[] { 15, 3 };
        s2s[35] = new int[] { 8 };
        s2s[36] = new int[] { 14, -0x10000, 0 };
        s2s[37] = new int[] { 8 };
        s2s[38] = new int[] { 16, 3, 1 };
        s2s[39] = new int[] { 15, 4 };
        s2s[40] = new int[] { 14, -0x10000, 0 };
        s2s[41] = new int[] { 8 };
        s2s[42] = new int[] { 11, 0x258 };
        s2s[43] = new int[] { 25 };
        s2s[44] = new int[] { 18, 2, 30 };
        s2s[45] = new int[] { 15, 0xFF };
        s2s[46] = new int[] { 7 };
        s2s[47] = new int[] { 9, 10 };
        scriptTable[2] = s2s;

        int[][] s3s = new int[43][];
        s3s[0] = new int[] { 1, 8, 2 };
        s3s[1] = new int[] { 12, 900, 27 };
        s3s[2] = new int[] { 27, 0, 1 };
        s3s[3] = new int[] { 8 };
        s3s[4] = new int[] { 29, 3 };
        s3s[5] = new int[] { 1, 8, 2 };
        s3s[6] = new int[] { 8 };
        s3s[7] = new int[] { 1, 8, 2 };
        s3s[8] = new int[] { 8 };
        s3s[9] = new int[] { 1, 8, 2 };
        s3s[10] = new int[] { 8 };
        s3s[11] = new int[] { 19, 1, 2, 0x60000 };
        s3s[12] = new int[4]; s3s[12][0] = 19; s3s[12][2] = 2; s3s[12][3] = 0x60000;
        s3s[13] = new int[] { 1, 8, 5 };
        s3s[14] = new int[] { 8 };
        s3s[15] = new int[] { 1, 8, 5 };
        s3s[16] = new int[] { 19, 1, 2, 0x80000 };
        s3s[17] = new int[4]; s3s[17][0] = 19; s3s[17][2] = 2; s3s[17][3] = 0x80000;
        s3s[18] = new int[] { 14, 0x10000, 0 };
        s3s[19] = new int[] { 8 };
        s3s[20] = new int[] { 1, 8, 5 };
        s3s[21] = new int[] { 14, 0x10000, 0 };
        s3s[22] = new int[] { 19, 1, 2, 0x60000 };
        s3s[23] = new int[4]; s3s[23][0] = 19; s3s[23][2] = 2; s3s[23][3] = 0x60000;
        s3s[24] = new int[] { 8 };
        s3s[25] = new int[] { 14, 0x8000, 0 };
        s3s[26] = new int[] { 1, 8, 5 };
        s3s[27] = new int[] { 8 };
        s3s[28] = new int[] { 1, 8, 5 };
        s3s[29] = new int[] { 8 };
        s3s[30] = new int[] { 8 };
        s3s[31] = new int[] { 8 };
        s3s[32] = new int[] { 14, -0x8000, 0 };
        s3s[33] = new int[] { 8 };
        s3s[34] = new int[] { 14, -0x8000, 0 };
        s3s[35] = new int[] { 8 };
        s3s[36] = new int[] { 14, -0x8000, 0 };
        s3s[37] = new int[] { 8 };
        s3s[38] = new int[] { 14, -0x8000, 0 };
        s3s[39] = new int[] { 7 };
        s3s[40] = new int[] { 11, 0x258 };
        s3s[41] = new int[] { 25 };
        s3s[42] = new int[] { 9, 10 };
        scriptTable[3] = s3s;

        int[][] s4s = new int[46][];
        s4s[0] = new int[] { 12, 900, 27 };
        s4s[1] = new int[] { 28 };
        s4s[2] = new int[] { 27, 0, 1 };
        s4s[3] = new int[] { 29, 4 };
        s4s[4] = new int[] { 1, 8, 3 };
        s4s[5] = new int[] { 20 };
        s4s[6] = new int[] { 8 }; s4s[7] = new int[] { 8 }; s4s[8] = new int[] { 8 };
        s4s[9] = new int[] { 14, 0x10000, 0 };
        s4s[10] = new int[] { 8 };
        s4s[11] = new int[] { 14, 0x10000, 0 };
        s4s[12] = new int[] { 8 };
        s4s[13] = new int[] { 14, 0x10000, 0 };
        s4s[14] = new int[] { 8 };
        s4s[15] = new int[] { 14, 0x10000, 0 };
        s4s[16] = new int[] { 8 }; s4s[17] = new int[] { 8 }; s4s[18] = new int[] { 8 };
        s4s[19] = new int[] { 8 }; s4s[20] = new int[] { 8 }; s4s[21] = new int[] { 8 };
        s4s[22] = new int[] { 14, -0x20000, 0 };
        s4s[23] = new int[] { 8 };
        s4s[24] = new int[] { 14, -0x20000, 0 };
        s4s[25] = new int[] { 8 };
        s4s[26] = new int[] { 21 };
        s4s[27] = new int[] { 8 }; s4s[28] = new int[] { 8 };
        s4s[29] = new int[] { 21 };
        s4s[30] = new int[] { 8 }; s4s[31] = new int[] { 8 };
        s4s[32] = new int[] { 21 };
        s4s[33] = new int[] { 8 }; s4s[34] = new int[] { 8 };
        s4s[35] = new int[] { 21 };
        s4s[36] = new int[] { 8 }; s4s[37] = new int[] { 8 };
        s4s[38] = new int[] { 21 };
        s4s[39] = new int[] { 8 }; s4s[40] = new int[] { 8 };
        s4s[41] = new int[] { 21 };
        s4s[42] = new int[] { 8 }; s4s[43] = new int[] { 8 };
        s4s[44] = new int[] { 7 };
        s4s[45] = new int[] { 9, 10 };
        scriptTable[4] = s4s;

        int[][] s5s = new int[55][];
        s5s[0] = new int[] { 12, 900, 27 };
        s5s[1] = new int[] { 28 };
        s5s[2] = new int[] { 27, 0, 1 };
        s5s[3] = new int[] { 1, 8, 3 };
        s5s[4] = new int[] { 29, 5 };
        s5s[5] = new int[4]; s5s[5][0] = 19; s5s[5][2] = 8; s5s[5][3] = 0x50000;
        s5s[6] = new int[] { 20 };
        s5s[7] = new int[4]; s5s[7][0] = 19; s5s[7][2] = 8; s5s[7][3] = 0x50000;
        s5s[8] = new int[] { 8 }; s5s[9] = new int[] { 8 };
        s5s[10] = new int[] { 16, 3, 1 };
        s5s[11] = new int[] { 8 };
        s5s[12] = new int[] { 14, 0x10000, 0 };
        s5s[13] = new int[] { 8 };
        s5s[14] = new int[] { 16, 3, 1 };
        s5s[15] = new int[] { 14, 0x10000, 0 };
        s5s[16] = new int[] { 8 };
        s5s[17] = new int[] { 14, 0x10000, 0 };
        s5s[18] = new int[] { 8 };
        s5s[19] = new int[] { 16, 3, 1 };
        s5s[20] = new int[] { 14, 0x10000, 0 };
        s5s[21] = new int[] { 8 };
        s5s[22] = new int[] { 8 };
        s5s[23] = new int[] { 16, 3, 1 };
        s5s[24] = new int[] { 8 };
        s5s[25] = new int[] { 8 };
        s5s[26] = new int[] { 8 };
        s5s[27] = new int[] { 16, 3, 1 };
        s5s[28] = new int[] { 8 };
        s5s[29] = new int[] { 14, -0x20000, 0 };
        s5s[30] = new int[] { 8 };
        s5s[31] = new int[] { 16, 3, 1 };
        s5s[32] = new int[] { 14, -0x20000, 0 };
        s5s[33] = new int[] { 8 };
        s5s[34] = new int[] { 16, 3, 1 };
        s5s[35] = new int[] { 8 };
        s5s[36] = new int[] { 8 };
        s5s[37] = new int[] { 16, 3, 1 };
        s5s[38] = new int[] { 8 };
        s5s[39] = new int[] { 8 };
        s5s[40] = new int[] { 8 };
        s5s[41] = new int[] { 21 };
        s5s[42] = new int[] { 8 }; s5s[43] = new int[] { 8 };
        s5s[44] = new int[] { 21 };
        s5s[45] = new int[] { 8 }; s5s[46] = new int[] { 8 };
        s5s[47] = new int[] { 21 };
        s5s[48] = new int[] { 8 }; s5s[49] = new int[] { 8 };
        s5s[50] = new int[] { 21 };
        s5s[51] = new int[] { 8 }; s5s[52] = new int[] { 8 };
        s5s[53] = new int[] { 7 };
        s5s[54] = new int[] { 9, 10 };
        scriptTable[5] = s5s;

        int[][] s6s = new int[12][];
        s6s[0] = new int[] { 19, 1, 40, 1 };
        s6s[1] = new int[] { 30, 900, 27 };
        s6s[2] = new int[] { 12, 900, 27 };
        s6s[3] = new int[] { 1, 8, 6 };
        s6s[4] = new int[] { 10, 0 };
        // Both the second and fourth elements stay zero, giving {19, 0, 2, 0}.
        s6s[5] = new int[4]; s6s[5][0] = 19; s6s[5][2] = 2;
        s6s[6] = new int[] { 8 };
        s6s[7] = new int[] { 22, 0x4B0 };
        s6s[8] = new int[4]; s6s[8][0] = 19; s6s[8][1] = 1; s6s[8][2] = 40;
        s6s[9] = new int[] { 7 };
        s6s[10] = new int[] { 11, 0x1F4 };
        s6s[11] = new int[] { 9, 10 };
        scriptTable[6] = s6s;

        // Lists 7, 8 and 9 hold only the single row {9, 0}, the same row that ends list 10. Lists 0 to
        // 6 end with {9, 10} instead.
        int[][] s7s = new int[1][];
        s7s[0] = new int[] { 9, 0 };
        scriptTable[7] = s7s;

        int[][] s8s = new int[1][];
        s8s[0] = new int[] { 9, 0 };
        scriptTable[8] = s8s;

        int[][] s9s = new int[1][];
        s9s[0] = new int[] { 9, 0 };
        scriptTable[9] = s9s;

        int[][] s10s = new int[16][];
        s10s[0] = new int[] { 29, 10 };
        s10s[1] = new int[] { 1, 8, 0 };
        s10s[2] = new int[] { 10, 1 };
        s10s[3] = new int[] { 8 };
        s10s[4] = new int[] { 8 };
        s10s[5] = new int[] { 11, 0xC8 };
        s10s[6] = new int[] { 22, 0 };
        s10s[7] = new int[] { 7 };
        s10s[8] = new int[] { 8 };
        s10s[9] = new int[] { 8 };
        s10s[10] = new int[] { 8 };
        s10s[11] = new int[] { 8 };
        s10s[12] = new int[] { 1, 8, 0 };
        s10s[13] = new int[] { 8 };
        s10s[14] = new int[] { 8 };
        s10s[15] = new int[] { 9, 0 };
        scriptTable[10] = s10s;

        soundEnabled = false;
        directionPressure = new byte[] { 50, 50, 30, 10, 10, 10, 30, 50 };

        // Only indices 1, 4, 5, 6, 8, 9 and 10 are set, each to a different value from 1 to 7. The
        // other ten indices stay 0, so a zero read cannot be told apart from an unset slot.
        directionTable = new byte[17];
        directionTable[1] = 4; directionTable[4] = 6; directionTable[5] = 5;
        directionTable[6] = 7; directionTable[8] = 2; directionTable[9] = 3;
        directionTable[10] = 1;

        // Maps indices 0 to 19 onto 0 to 12. Indices 0 to 5 map to themselves, 6 to 10 all map to 6,
        // 11 maps to 7, 12 to 15 map onto 8 to 11, and 16 to 19 map to 12. For example goalIconCodes[9] is 6
        // and goalIconCodes[14] is 10; index 0 keeps the default 0.
        goalIconCodes = new byte[20];
        goalIconCodes[1] = 1; goalIconCodes[2] = 2; goalIconCodes[3] = 3;
        goalIconCodes[4] = 4; goalIconCodes[5] = 5;
        for (int i = 6; i <= 10; i++) goalIconCodes[i] = 6;
        goalIconCodes[11] = 7;
        goalIconCodes[12] = 8; goalIconCodes[13] = 9; goalIconCodes[14] = 10; goalIconCodes[15] = 11;
        for (int i = 16; i <= 19; i++) goalIconCodes[i] = 12;

        // leftGoalIconCodes and rightGoalIconCodes have four entries each, the same length as walkCycle, kickoffX,
        // kickoffY, retreatX, retreatY and linePoints.
        leftGoalIconCodes = new byte[] { 3, 3, 4, 5 };
        rightGoalIconCodes = new byte[] { 9, 10, 11, 11 };

        // 40 entries in two blocks of 20: twelve values followed by eight -1 entries. In the second
        // block the odd-position values repeat the first block's (69, 60, 52, 92, 85, 78). The
        // even-position ones differ, e.g. 39 becomes 342 and 45 becomes 335.
        goalIconPositions = new int[] {
            39, 69, 45, 60, 52, 52, 39, 92, 39, 85, 39, 78,
            -1, -1, -1, -1, -1, -1, -1, -1,
            342, 69, 335, 60, 332, 52, 349, 92, 349, 85, 349, 78,
            -1, -1, -1, -1, -1, -1, -1, -1
        };

        // Seven entries. leftGoalIconPositions and rightGoalIconPositions agree at indices 1, 3, 5 and 6 and differ only at
        // indices 0, 2 and 4 (59 here, 331 there).
        leftGoalIconPositions = new int[] { 59, 67, 59, 60, 59, 53, 78 };
        rightGoalIconPositions = new int[] { 331, 67, 331, 60, 331, 53, 78 };

        charBuffer = new byte[] { 48, 48, 48, 48, 48, 48 };

        // distances and targetIndices have twelve entries each, all 1, so indices into them must stay
        // within 0 to 11.
        distances = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
        targetIndices = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
    }

    /**
     * Nothing is drawn until the constructor sets running after setMode(1).
     */
    public final void paint(Graphics graphics) {
        if (running) {
            if (gameState == 1) {
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
            }

            if (gameState == 2) {
                drawStepImage(graphics);
            }
            if (gameState == 3) {
                drawLoading(graphics);
            }

            if (gameState == 7 || gameState == 4) {
                GameUi.paint(graphics);
            }

            if (gameState == 5) {
                drawTransition(graphics);
            }

            if (gameState == 6) {
                renderScene(graphics);
            }
        }
    }

    public final void keyPressed(int key) {
        // Any key press pushes the idle deadline 60 s ahead; mode 6 leaves the match once the
        // clock passes it.
        lastFrameTime = System.currentTimeMillis() + 60000L;
        // Only the low byte of the key code is used, so a negative code such as -1 maps to entry
        // 255. The new bits replace earlier ones, so only the last key pressed counts.
        if (keyBits != null) keyState = keyBits[key & 0xFF] & 255;
    }

    public final void keyRepeated(int key) {
    }

    public final void keyReleased(int key) {
        // Any release clears all input bits, even if another key is still down.
        keyState = 0;
    }

    /**
     * Synchronized so that two calls cannot start two loops.
     */
    public final synchronized void start() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * A null thread fails the while check in run after the current frame.
     */
    private static synchronized void stopThread() {
        gameThread = null;
    }

    private static void initAssets() {
        // actionDuration is 3 from setMode(1), so this runs on the fourth frame of mode 1 (2, 1, 0, then
        // -1), after the black screen has been painted. setMode(2) below keeps it from running
        // twice.
        if (--actionDuration < 0) {
            // Maps the low byte of a key code to the game's input bits
            keyBits = new byte[256];
            cameraFocus = new int[10];
            new GameUi(FIFAStreet2.canvas);
            keyBits[50] = 4;
            keyBits[56] = 8;
            keyBits[52] = 1;
            keyBits[54] = 2;
            keyBits[53] = 16;
            keyBits[35] = -128;
            keyBits[42] = -128;
            keyBits[49] = 5;
            keyBits[51] = 6;
            keyBits[55] = 9;
            keyBits[57] = 10;
            keyBits[253] = 1;
            keyBits[252] = 2;
            keyBits[255] = 4;
            keyBits[254] = 8;
            keyBits[251] = 16;
            keyBits[250] = 64;
            keyBits[249] = 32;
            activePlayers = new int[2][];
            teams = new int[2][15];
            players = new int[2][4][77];
            ball = new int[21];
            playerNames = new byte[8][17];
            spriteImages = new Image[18];
            dataChunks = new byte[18][];
            images = new Image[3];
            for (int i = 0; i < 3; i++) {
                // Entries 7, 8 and 9 of the archive become the three images shown by index currentSubMode
                // in mode 2.
                images[i] = extractImage(GameUi.archiveData, 7 + i);
            }
            setMode(2);
            switchRequested = false;
            switchSlot = 1;
        }
    }

    public final void run() {
        while (gameThread != null && FIFAStreet2.canvas != null) {
            int frameTime = (int) System.currentTimeMillis();
            // A hidden canvas makes mode 6 leave the match on its next frame.
            if (!isShown()) paused = true;

            switch (gameState) {
                case 1:
                    initAssets();
                    break;
                case 2:
                    updateCountdown();
                    break;
                case 3:
                    updateTransitionIn();
                    break;
                case 4:
                case 7:
                    GameUi.onKey(keyState);
                    // Cleared after delivery so each press reaches GameUi only once.
                    keyState = 0;
                    break;
                case 5:
                    updateFade();
                    break;
                case 6:
                    if (FIFAStreet2.canvas == null) break;
                    if (!paused && System.currentTimeMillis() <= lastFrameTime) {
                        updateGame();
                    } else {
                        paused = false;
                        nextMode = 7;
                        setMode(3);
                    }
                    break;
            }

            repaint();
            serviceRepaints();

            // Aim for about 66 ms per frame, sleeping at least 10 ms
            int sleepTime = 66 - ((int) System.currentTimeMillis() - frameTime);
            // For example, a 20 ms frame sleeps 46 ms, and a 70 ms frame still sleeps 10 ms, so
            // the check below always passes.
            if (sleepTime < 10) sleepTime = 10;
            if (sleepTime > 0) {
                try {
                    Thread.sleep(sleepTime);
                } catch (Exception e) {

                }
            }

            try {
                Thread.yield();
            } catch (Exception e) {
            }

            // Stopping after the frame lets the last paint finish; setMode ignores all changes
            // once the mode is 8.
            if (gameState == 8) {
                stopThread();
                midlet.notifyDestroyed();
            }
        }
    }

    private static void drawFade(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 128, 128);
        graphics.fillRect(0, 0, 128, 128);
        GameUi.drawLoadingBar(graphics, -fadeTimer);
    }

    private static void updateFade() {
        fadeTimer--;
        if (fadeTimer == 0) {
            GameUi.release();
            releaseImages();
        }
        // fadeTimer starts at 20, so the screen waits 20 frames and frees images on the frame it
        // reaches 0. It then runs load steps 0 to 14, one per frame, and switches to nextMode after
        // step 14.
        if (fadeTimer <= 0) {
            // Steps 1 and 2 only allocate fresh arrays when loadReason is not 7.
            loadStage(loadReason != 7, -fadeTimer);
            if (-fadeTimer == 14) {
                setMode(nextMode);
            }
        }
    }

    private static void drawTransition(Graphics graphics) {
        drawFade(graphics);
    }

    /**
     * Same countdown as updateFade, but each step goes to GameUi.onEvent; offset 35 applies when
     * loadReason is 9, as set by mode 9.
     */
    private static void updateTransitionIn() {
        fadeTimer--;
        if (fadeTimer <= 0) {
            int offset = 0;
            if (loadReason == 9) offset = 35;
            GameUi.onEvent(-fadeTimer, offset);
            if (-fadeTimer == 14) setMode(nextMode);
        }
    }

    private static void drawLoading(Graphics graphics) {
        drawFade(graphics);
    }

    private static void updateCountdown() {
        // Casting the time to int keeps the difference right across wrap-around while the gap
        // stays below 2^31 ms. Every 2000 ms the next image is shown; after the third, the images
        // are dropped and loading leads to mode 4.
        if ((int) System.currentTimeMillis() - actionDuration > 2000) {
            actionDuration = (int) System.currentTimeMillis();
            currentSubMode++;
            if (currentSubMode == 3) {
                for (int i = 0; i < 3; i++) images[i] = null;
                images = null;
                nextMode = 4;
                setMode(3);
            }
            System.gc();
        }
    }

    private static void drawStepImage(Graphics graphics) {
        graphics.setGrayScale(255);
        graphics.fillRect(0, 0, 128, 128);
        graphics.drawImage(images[currentSubMode], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static void loadStage(boolean reload, int stage) {
        System.gc();

        // Any exception in a step is swallowed, so a failed step leaves its fields null and
        // loading still moves on to the next step.
        try {
            switch (stage) {
                case 1:
                    if (reload) {
                        unitCells = new int[2][4];
                        unitBins = new int[4];
                        unitSectors = new int[4];
                        cellCounts = new byte[2][384];
                        columnBlocks = new byte[24];
                        rowBlocks = new byte[32];
                        blockedDirections = new byte[8];
                        sectorCounts = new byte[32];
                    }
                    return;
                case 2:
                    if (reload) {
                        drawQueue = new byte[37];
                        for (int i = 0; i < 37; i++) {
                            drawQueue[i] = -1;
                        }
                    }
                    return;
                case 3:
                    spriteImages[0] = loadImage("/pitch.png");
                    break;
                case 4:
                    break;
                case 5:
                    // Steps depend on their order: step 6 uses spriteImages[0] from step 3 and
                    // dataChunks[0] from this step, and step 8 must run before setMode(6) draws
                    // through backBufferGraphics.
                    GameUi.archiveData = loadResource("/f2.bin", 6788);
                    dataChunks[0] = extractBytes(GameUi.archiveData, 11);
                    dataChunks[4] = extractBytes(GameUi.archiveData, 7);
                    dataChunks[6] = extractBytes(GameUi.archiveData, 0);
                    dataChunks[12] = extractBytes(GameUi.archiveData, 10);
                    dataChunks[1] = extractBytes(GameUi.archiveData, 1);
                    dataChunks[9] = extractBytes(GameUi.archiveData, 3);
                    spriteImages[6] = GameCanvas.extractImage(GameUi.archiveData, 8);
                    spriteImages[12] = GameCanvas.extractImage(GameUi.archiveData, 9);
                    spriteImages[1] = GameCanvas.extractImage(GameUi.archiveData, 2);
                    dataChunks[0] = extractBytes(GameUi.archiveData, 11);
                    spriteImages[9] = GameCanvas.extractImage(GameUi.archiveData, 4);
                    FIFAStreet2.loadSound();
                    dataChunks[2] = extractBytes(GameUi.archiveData, 14);
                    // Both frame tables are held in locals because the archive is dropped below
                    // before extractFrame runs.
                    byte[] frameData = extractBytes(GameUi.archiveData, 12);
                    byte[] frameData2 = extractBytes(GameUi.archiveData, 13);
                    sinTable = buildSinTable();
                    initLookupTables();
                    GameUi.archiveData = null;
                    System.gc();
                    int first = GameUi.matchSetup[11];
                    teams[0][10] = first;
                    spriteImages[2] = GameCanvas.extractFrame(frameData2, frameData, 2770, first);
                    int second = GameUi.matchSetup[12];
                    teams[1][10] = second;
                    spriteImages[3] = GameCanvas.extractFrame(frameData2, frameData, 2770, second);
                    // Index 10 ends up holding matchStats[4] and matchStats[5]; the values from 11
                    // and 12 only picked the frames above.
                    teams[0][10] = GameUi.matchSetup[4];
                    teams[1][10] = GameUi.matchSetup[5];
                    System.gc();
                    break;
                case 6:
                    setMapData(spriteImages[0], dataChunks[0], 49, 20);
                    buildPitchImage();
                    break;
                case 7:
                    spriteImages[8] = kitImage;
                    dataChunks[8] = kitFrames;
                    break;
                case 8:
                    backBuffer = Image.createImage(128, 20);
                    backBufferGraphics = backBuffer.getGraphics();
                    break;
            }
            return;
        } catch (Exception ignored) {
        }
    }

    public static void releaseImages() {
        for (int i = 0; i < 18; i++) {
            spriteImages[i] = null;
            dataChunks[i] = null;
        }

        scratchImage = null;
        tileSheet = null;
        mapTiles = null;
        backBuffer = null;
        backBufferGraphics = null;
        FIFAStreet2.releaseSound();
    }

    private static void buildPitchImage() {
        // 40 by 24 holds a 5 by 3 grid of 8 by 8 cells, one per entry of sizes.
        scratchImage = Image.createImage(40, 24);
        Graphics graphics;
        (graphics = scratchImage.getGraphics()).setClip(0, 0, 128, 128);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 128, 128);

        for (int i = 0; i < 15; i++) {
            byte[] sizes;
            byte sizeByte;
            // Source offsets are x = (size >> 7) << 3 and y = size & 127. For example, i = 5 gives
            // sizeByte 7, size 56 and cell (0, 8), so tileSheet is drawn at (0, -48) and the 8x8
            // clip shows its rows 56 to 63.
            int size = (sizeByte = (sizes = new byte[]{2, 2, 2, 2, 3, 7, 7, 7, 7, 8, 7, 7, 7, 7, 8})[i]) * 8;
            int col = i % 5 * 8;
            int row = i / 5 * 8;
            graphics.setClip(col, row, 8, 8);
            graphics.drawImage(tileSheet, col - (size >> 7 << 3), row - (size & 127), 20);
        }

    }

    /**
     * Needs the arrays allocated by load step 1; setMode(6) calls it each time the match screen
     * opens.
     */
    private static void resetArrays() {
        for (int i = 0; i < 24; i++) {
            columnBlocks[i] = 0;

            if (i < 2) {
                columnBlocks[i] = -0x20;
            }

            if (i > 21) {
                columnBlocks[i] = 0xE;
            }
        }

        for (int i = 0; i < 32; i++) {
            rowBlocks[i] = 0;

            if (i < 4) {
                rowBlocks[i] = 0x38;
            }

            if (i > 27) {
                rowBlocks[i] = -0x7D;
            }

            sectorCounts[i] = 0;
            // i >> 2 maps the 32 indices onto blockedDirections's 8 entries, and slot >> 1 maps them onto
            // the 4 entries of the unitCells rows and particle arrays. These sizes must match
            // those set in load step 1.
            int slot = i >> 2;
            blockedDirections[slot] = 0;
            int pair = slot >> 1;
            unitCells[0][pair] = -1;
            unitCells[1][pair] = -1;
            unitSectors[pair] = -1;
            unitBins[pair] = -1;
        }

        pressureBase = 0;

        for (int i = 0; i < 384; i++) {
            cellCounts[0][i] = 0;
            cellCounts[1][i] = 0;
        }

        kickLockTimer = 1000;
        lastKicker = -1;
    }

    public static int readUShort(byte[] data, int offset) {
        // Little-endian: bytes 0x34, 0x12 give 0x1234 (4660).
        return (data[offset] & 255) | ((data[offset + 1] & 255) << 8);
    }

    public static int readUByte(byte[] data, int offset) {
        return data[offset] & 255;
    }

    public static void setMode(int mode) {
        // Mode 8 is final; every later call is ignored.
        if (gameState == 8) return;

        // Clears pending input so a key from the old mode is not acted on in the new one.
        keyState = 0;
        gameState = mode;
        switch (mode) {
            case 1:
                actionDuration = 3;
                break;
            case 2:
                actionDuration = (int) System.currentTimeMillis();
                break;
            case 3:
                fadeTimer = 20;
                releaseImages();

                if (GameUi.archiveData == null) {
                    // Kept when already loaded; mode 5 nulls it so that load step 5 reads the
                    // other archive.
                    GameUi.archiveData = loadResource("/f1.bin", 20753);
                }

                GameUi.unloadFonts();
                GameUi.loadFonts(0, 0x2, -1);
                break;
            case 5:
                paused = false;
                fadeTimer = 20;
                GameUi.archiveData = null;

                GameUi.loadFonts(-1, -1, 3);
                break;
            case 6:
                // Match state is built only while needsInit is set; it is cleared below, so
                // re-entering mode 6 keeps the match.
                if (needsInit) {
                    activeFlags = 0;
                    captionTimer = 0;
                    for (int i = 0; i < 21; i++) {
                        ball[i] = 0;
                    }
                    possessionSide = 0;
                    int side = possessionSide ^ 1;
                    initTeam(teams[0], 0, side);
                    initTeam(teams[1], 1, side ^ 1);
                    int diff;
                    // A settings[1] below 5 puts the difference at index 5 of side 0, and above 5
                    // of side 1. For example, 3 gives teams[0][5] = 2, and 5 changes
                    // neither.
                    if ((diff = GameUi.settings[1] - 5) < 0) {
                        teams[0][5] = -diff;
                    }

                    if (diff > 0) {
                        teams[1][5] = diff;
                    }

                    setActionMode(teams[0], 0, true);
                    setActionMode(teams[1], 0, true);
                    canShoot = true;
                    fireArmed = true;
                    tackleRequested = false;
                    isLoaded = false;
                    needsInit = false;
                    setSubMode(1);
                    scrollX = 0x40000000;

                    cameraTarget = ball;
                    initUnits();
                    ballLoose = tryTakeBall(players[0][2], 0);

                    updateUnits(true);
                    activePlayers[0][30] = 0;
                }

                backBufferGraphics.setClip(0, 0, 128, 128);
                backBufferGraphics.setColor(0);
                backBufferGraphics.fillRect(0, 0, 128, 128);
                drawHud(backBufferGraphics, true);
                resetArrays();
                // Starts the 60 s idle deadline that keyPressed renews.
                lastFrameTime = System.currentTimeMillis() + 60000L;
                break;
            case 7:
                GameUi.openScreen(37, 0);
                break;
            case 9:
                nextMode = 4;
                loadReason = 9;

                for (int i = 0; i <= 1; i++) {
                    GameUi.stats[0 + i] = teams[i][5];
                    GameUi.stats[2 + i] = teams[i][12];
                    GameUi.stats[6 + i] = teams[i][11];
                    GameUi.stats[8 + i] = teams[i][13];
                    // Index 6 is stored divided by 1000.
                    GameUi.stats[4 + i] = teams[i][6] / 1000;
                    GameUi.stats[10 + i] = teams[i][14];
                }

                // Each flag replaces the copied index 5 values with 5 to 0 or 0 to 5 and is
                // cleared once used.
                if (GameUi.cheatActive[0]) {
                    GameUi.cheatActive[0] = false;
                    GameUi.stats[0] = 5;
                    GameUi.stats[1] = 0;
                }

                if (GameUi.cheatActive[1]) {
                    GameUi.cheatActive[1] = false;
                    GameUi.stats[0] = 0;
                    GameUi.stats[1] = 5;
                }

                // With nextMode 4 and loadReason 9, the load sequence uses offset 35 and ends
                // in mode 4.
                setMode(3);
        }
    }

    private static void setSubMode(int subMode) {
        currentSubMode = subMode;
        switch (subMode) {
            case 1:
                activePlayers[0] = players[0][2];
                activePlayers[1] = players[1][0];
                // 40 frames, about 2.6 s at 66 ms per frame, before sub-mode 0x20.
                actionDuration = 40;
                return;
            case 4:
                actionDuration = 4;
                setActionMode(teams[0], 4, true);
                setActionMode(teams[1], 4, true);
                return;
            case 0x20:
                isLoaded = true;
                letterboxHeight = 0;
                captionTimer = 0;
                keyState = 0;
                resetState();
                return;
            case 0x40:
                setActionMode(teams[0], 10, players[0][0][17] < 17 || players[0][0][17] > 20);
                setActionMode(teams[1], 10, players[1][0][17] < 17 || players[1][0][17] > 20);
                retreatPlayers();
                return;
            case 0x80:
                ball[0] = players[possessionSide][0][0];
                ball[1] = players[possessionSide][0][1];
                ball[2] = 0;
                ball[6] = 0;
                ball[7] = 0;
                ball[8] = 0;
                tryTakeBall(players[possessionSide][0], possessionSide);
                activePlayers[possessionSide] = players[possessionSide][0];
                applyActionState(players[possessionSide][0], teams[possessionSide], 0x300000, teams[possessionSide][4] == 0 ? 0x9E0000 : 0x20000, 15);
                retreatPlayers();
                actionDuration = 40;
                return;
            case 0x100:
                // Counts up in updateGame; sub-mode 0x20 follows at 50.
                actionDuration = 0;
                teams[possessionSide][8] = teams[possessionSide][6];
                return;
            default:
                return;
        }
    }

    private static void updateGame() {
        ballLoose = ball[10] == 0;
        // Bit 32 comes from key code low byte 249 in keyBits and ends the match.
        if ((keyState & 32) != 0) {
            paused = true;
        }
        // Sub-modes that break out of this block skip the shared step below; only 32, 64 and 128
        // reach it.
        frame:
        {
            switch (currentSubMode) {
                case 1:
                    if (--actionDuration < 0) {
                        setSubMode(0x20);
                    }
                    break frame;
                case 4:
                    if (--actionDuration < 0) {
                        setMode(9);
                    }
                    break frame;
                case 8:
                    cameraTarget = players[possessionSide ^ 1][scorerSlot];
                    actionDuration--;
                    if (actionDuration < 0) {
                        // While both sides are below settings[2] at index 5, play goes on with
                        // sub-mode 0x80; otherwise sub-mode 4 ends the match after 4 more frames.
                        if (teams[0][5] < GameUi.settings[2] && teams[1][5] < GameUi.settings[2]) {
                            setSubMode(0x80);
                        } else {
                            setSubMode(4);
                        }
                    }
                    updateUnits(true);
                    stepBall(true);
                    break frame;
                case 16:
                    actionDuration--;
                    if (actionDuration < 0) {
                        if (teams[0][5] < GameUi.settings[2] && teams[1][5] < GameUi.settings[2]) {
                            setSubMode(0x80);
                        } else {
                            setSubMode(4);
                        }
                    }
                    stepBall(true);
                    break frame;
                case 32:
                    updateEntities();
                    if (activePlayers[0] == passTarget || activePlayers[1] == passTarget) {
                        passTarget = null;
                    }
                    break;
                case 64:
                case 128:
                    break;
                case 256:
                    keyState = 0;
                    cameraTarget = ball;
                    actionDuration++;
                    updatePlayer(activePlayers[0], 0);
                    updatePlayer(activePlayers[1], 1);
                    updateKeepers();
                    if (++letterboxHeight > 28) letterboxHeight = 28;
                    updateUnits(false);
                    stepBall(false);
                    if (actionDuration >= 50) {
                        setSubMode(0x20);
                    }
                    break frame;
                default:
                    break frame;
            }
            if (currentSubMode == 0x80 && players[possessionSide][0][17] == 2) {
                applyActionState(players[possessionSide][0], teams[possessionSide], 0, 0, 15);
                ballLoose = tryTakeBall(players[possessionSide][0], possessionSide);
            }

            if (captionTimer > 0) captionTimer--;

            cameraTarget = ball;

            if (turnCooldown > 0) {
                turnCooldown--;
            }

            // Counts down once per frame from 1000, then restarts and resets lastKicker.
            if (kickLockTimer-- <= 0) {
                kickLockTimer = 1000;
                lastKicker = -1;
            }
            updateKeepers();
            aimQuality = 1000;
            aimAngle = 0;
            currentSlot = -1;
            updatePlayer(activePlayers[0], 0);
            updatePlayer(activePlayers[1], 1);
            // Only sub-mode 32 reads action input here, since 64 and 128 fall in 0xC0.
            if ((currentSubMode & 0xC0) == 0) {
                if (possessionSide == 1 || ballLoose) {
                    if ((keyState & 16) != 0) {
                        // Holding bit 16 adds 20 per frame, up to 100. On release, a value above
                        // 50 sets tackleRequested and one from 6 to 50 sets switchRequested. Starting from 5,
                        // two held frames give 45 (switchRequested) and three give 65 (tackleRequested).
                        shotPower += 20;
                        if (shotPower > 100) shotPower = 100;
                    } else if (shotPower > 5) {
                        if (shotPower > 50) {
                            tackleRequested = true;
                        } else {
                            switchRequested = true;
                        }
                        shotPower = 5;
                    }
                }

                if (possessionChanged || switchRequested) {
                    delay--;
                    // && binds tighter than ||: possessionSide 1 alone qualifies; otherwise ballLoose is
                    // needed and activePlayers[0][17] must not be 5 or 22.
                    if (possessionSide == 1 || ballLoose && activePlayers[0][17] != 5 && activePlayers[0][17] != STATUS_SPECIAL) {
                        findNearestTargets();
                        possessionChanged = false;
                        switchRequested = false;
                        setActivePlayer(0, switchSlot, 10);
                        if (++switchSlot > 3) {
                            switchSlot = 1;
                        }
                    }
                }
            }
            selectTrackTarget(currentSlot, aimAngle, aimQuality);
            updateUnits(true);
            stepBall(true);
        }
        // These are reference comparisons: the array is dropped only when it is the same object.
        if (controlledPlayer == passTarget) passTarget = null;
        if (controlledPlayer == focusEntity) focusEntity = null;
    }

    public GameCanvas(MIDlet midlet) {
        GameCanvas.midlet = midlet;
        setMode(1);
        running = true;
    }

    private static void updateKeepers() {
        int side = ball[18] ^ 1;

        if (players[side ^ 1][0][17] != 2) {
            applyActionState(players[side ^ 1][0], teams[side ^ 1], 0, 0, 2);
        }

        int[] unit;

        if ((unit = players[side][0])[17] == 21) {
            if (unit[20] != 0) {
                setSubMode(64);
                return;
            }
            applyActionState(unit, teams[side], 0, 0, 2);
        }

        if (unit[27] != 0) {
            return;
        }

        int xDistance2;

        int other = side ^ 1;

        if (activePlayers[other][20] == 1) {
            xDistance2 = unit[0] - activePlayers[other][0] >> 8;
            int yDistance2 = unit[1] - activePlayers[other][1] >> 8;

            int fxDistance2;

            // Positions are 16.16 fixed point. Shifting each difference by 8 before squaring keeps
            // the square in int range, and the final >> 16 gives pixels squared. For example, 5
            // pixels apart gives 327680 >> 8 = 1280, squared 1638400, and >> 16 = 25. So < 100
            // means closer than 10 pixels. This line also overwrites xDistance2 and yDistance2
            // with the squares.
            if ((xDistance2 = (fxDistance2 = xDistance2 * xDistance2) + (yDistance2 = yDistance2 * yDistance2) >> 16) < 100) {
                unit[25] = 0;
                activePlayers[other][20] = 0;
                ball[10] = 0;

                applyActionState(activePlayers[other], teams[other], 0, 0, 2);

                ballLoose = tryTakeBall(unit, side);

                return;
            }
            // Each squared axis term >> 16 < 225 means that axis is closer than 15 pixels. States
            // 17 to 20 are not interrupted by this move.
            if (fxDistance2 >> 16 < 225
                    && yDistance2 >> 16 < 225
                    && (unit[17] < 17 || unit[17] > 20)) {

                applyActionState(unit, teams[side], activePlayers[other][0], unit[1], 3);
            }
        }

        if (unit[21] == 0) {
            steerTowardTarget(unit, side);

            // Runs only when the player's y velocity is zero or its sign is opposite to unit[29].
            if (ball[7] * unit[29] <= 0) {
                if (!ballLoose) {
                    return;
                }

                // Point 30 ticks ahead along the player's current velocity.
                xDistance2 = ball[0] + ball[6] * 30 >> 16;
                int yDistance2 = ball[1] + ball[7] * 30 >> 16;

                int[] t = new int[2];

                linePoints[0][0] = ball[0] >> 16;
                linePoints[0][1] = ball[1] >> 16;

                linePoints[1][0] = xDistance2;
                linePoints[1][1] = yDistance2;

                linePoints[2][0] = unit[0] >> 16;
                linePoints[2][1] = unit[1] >> 16;

                linePoints[3][0] = (unit[0] >> 16) + 10;
                linePoints[3][1] = unit[1] >> 16;

                if (lineIntersection(linePoints, t)) {
                    int centerOffset = t[0] - 48;

                    xDistance2 = t[0] - (unit[0] >> 16);

                    // The y gap (16.16) divided by y velocity (16.16 per tick) gives ticks until
                    // the player reaches the unit's row. With zero velocity, 6 is used, which
                    // fails every < 5 test below.
                    int ticksToCross = ball[1] - unit[1];

                    if (ball[7] != 0) {
                        ticksToCross /= ball[7];
                    } else {
                        ticksToCross = 6;
                    }
                    if (ticksToCross < 0) {
                        ticksToCross = -ticksToCross;
                    }

                    // The crossing must be within 15 pixels of x = 48. The unit then steps left
                    // (17) or right (18) only if the crossing is 3 to 19 pixels to that side and
                    // under 5 ticks away.
                    if (centerOffset < 15 && centerOffset > -15) {
                        if (xDistance2 <= -3 && xDistance2 > -20 && ticksToCross < 5) {
                            applyActionState(unit, teams[side], t[0] << 16, unit[1], 17);

                            // 393216 is 6 << 16, that is 6.0 in 16.16.
                            unit[8] = 393216;
                            unit[2] = 0;

                            return;
                        }
                        if (xDistance2 > 3 && xDistance2 < 20 && ticksToCross < 5) {
                            applyActionState(unit, teams[side], t[0] << 16, unit[1], 18);

                            unit[8] = 393216;
                            unit[2] = 0;

                            return;
                        }
                        // (dx >> 8)^2 > 65536 means the unit is more than one pixel from the
                        // crossing x. If so it moves there (25); otherwise it takes state 23 in
                        // place.
                        if ((xDistance2 = (unit[0] - (t[0] << 16)) >> 8) * xDistance2 > 65536) {
                            applyActionState(unit, teams[side], t[0] << 16, unit[1], 25);
                        } else {
                            applyActionState(unit, teams[side], 0, 0, 23);
                        }
                    }
                }
            }
        }
    }

    private static void steerTowardTarget(int[] unit, int side) {
        int aimX;
        int tx;

        // Aims at where the player will be 2 ticks ahead.
        tx = aimX = ball[0] + (ball[6] << 1);

        int aimY;
        int ty;

        ty = aimY = ball[1] + (ball[7] << 1);

        tx -= unit[0];
        ty -= unit[1];

        tx >>= 8;
        ty >>= 8;

        if (!ballLoose && (unit[17] == 2 || tx * tx + ty * ty >> 16 < 120 && unit[17] == 3)) {
            if (aimY < 0) {
                aimY = -aimY;
            }

            if (teams[side][4] == 0) {
                // 10485760 is 160 << 16. When teams[side][4] is 0, y is mirrored across a
                // 160-pixel height, then mirrored back after scaling.
                aimY = 10485760 - aimY;
            }

            // Maps the aim point into a reduced area: x = 30 + 0.375 * px pixels, and y = 4 +
            // about 0.19 * py pixels. For example, px = 48 gives 18 + 30 = 48 pixels.
            int targetX = 24576 * (aimX >> 16) + 1966080;
            int targetY = 12320 * (aimY >> 16) + 262144;

            if (teams[side][4] == 0) {
                targetY = 10485760 - targetY;
            }

            int aimTx = targetX - unit[0];
            int aimTy = targetY - unit[1];

            aimTx >>= 8;
            aimTy >>= 8;

            if (tx * tx + ty * ty >> 16 < 0) {
                if (aimTx > 50 || aimTx < -50) {
                    applyActionState(unit, teams[side], ball[0], targetY, 3);

                    return;
                }
            }
            // The squared distance >> 8 is pixels squared times 256. A new move is issued only
            // when the unit is more than about 0.77 pixel from the target, so the order is not
            // re-sent every tick once it is reached.
            if (((aimTx * aimTx + aimTy * aimTy) >> 8) > 150 || ((aimTx * aimTx + aimTy * aimTy) >> 8) < -150) {
                applyActionState(unit, teams[side], targetX, targetY, 3);
            }
        }
    }

    /**
     * Updates the grid cell and sector counts of the units and, when {@code position} is not negative,
     * scores the current side's units by their direction from the player and the free space around them.
     *
     * @param position scoring is done when this is not negative
     * @param anAngle the angle the unit directions are compared against
     * @param aThreshold the free-space value a unit of side 1 must exceed
     */
    private static void selectTrackTarget(int position, int anAngle, int aThreshold) {
        int nearTarget = -1;
        int guardTarget = -1;
        int vise = -1;
        int nearTarget2 = 40000;
        int guardTarget2 = 40000;
        int nearTarget3 = 40000;
        int vise2 = 40000;

        int posX;
        int[] entry;
        int ballX = ball[0];
        int ballY = ball[1];
        int dx;
        int dy;
        int n = 0;
        int nearScore = 0;

        if (position >= 0) {
            activePlayers[possessionSide][32] = -1;
            activePlayers[possessionSide][31] = -1;
        }

        int x;
        // Slot 0 is never visited; only slots 1 to 3 of each side are updated.
        for (x = 3; x >= 1; x--) {
            for (int side = 0; side <= 1; side++) {
                int oCell;
                int nCell;
                int outOfRange;
                entry = players[side][x];

                posX = entry[0];
                int posY = entry[1];

                // The unit's previous cell is released before the new one is counted, so
                // cellCounts holds each unit once. A cell of -1 means the unit was off the grid.
                if ((oCell = unitCells[side][x]) >= 0) {
                    cellCounts[side][oCell]--;
                }

                // Grid of 16 columns of 8-pixel cells.
                if (posX < 0 || posY < 0) {
                    nCell = -1;
                } else {
                    // Example: pixel (20, 30) gives column 2 and row 3, so cell 3*16 + 2 = 50.
                    // Rows past 23 are clamped into the last cell, 383.
                    nCell = ((posY >> 19) << 4) + (posX >> 19);
                    if (nCell >= 384) {
                        nCell = 383;
                    }

                    cellCounts[side][nCell]++;
                }

                unitCells[side][x] = nCell;

                dx = posX - ballX >> 16;
                dy = posY - ballY >> 16;

                // Squared pixel distance. The thresholds below are 1000 (about 32 px), 14400 (120
                // px), 2500 (50 px), 900 (30 px) and 144 (12 px). 40000 (200 px) is the "none
                // found" start value.
                int dist2 = dx * dx + dy * dy;

                if (side == possessionSide) {
                    if (position >= 0) {
                        if (activePlayers[side][10] != x) {
                            int p = (entry[1] >> 16);

                            if (entry[23] != 0) {
                                // Mirrors posX for units whose entry[23] is set, so p is the distance
                                // from their own end of a 160-pixel field.
                                p = 160 - p;
                            }

                            if (p < 35) {
                                int q;

                                if ((q = (entry[0] >> 16)) - 48 < 0) {
                                    q = -(q - 48);
                                } else {
                                    q -= 48;
                                }

                                if (q < 35) {
                                    if (dist2 > 1000) {
                                        activePlayers[side][33] = x;
                                    } else {
                                        activePlayers[side][32] = x;
                                    }
                                }
                            }

                            int angule;

                            int r;

                            if ((r = (angule = angleLookup(dx, dy))
                                    - anAngle) < 0) {

                                r = -r;
                            }
                            // Angles use 256 steps per turn. r is folded to 0..128, so r <= 64
                            // keeps only units within a quarter turn of anAngle.
                            if (r > 128) {
                                r = 256 - r;
                            }
                            if (r <= 64) {
                                // Splits the circle into 32 sectors of 8 steps, rounded to
                                // nearest. For example, angle 252 gives 256 >> 3 = 32, which & 31
                                // makes sector 0.
                                int sector = (angule + 4 >> 3) & 31;
                                int score = 128 - r;

                                if (side == 0) {
                                    if (sectorCounts[sector] == 0
                                            && sectorCounts[(sector + 1)
                                                            & 31] == 0
                                            && sectorCounts[(sector - 1)
                                                            & 31] == 0) {

                                        // Bonus when this sector and both neighbours hold no
                                        // opposing unit within 30 px.
                                        score += 20;
                                    }

                                    if (dist2 < 14400) {
                                        if (score > nearScore && x != 0) {
                                            nearScore = score;

                                            activePlayers[side][32] = x;
                                        }
                                    } else if (score > n && entry[0] > 0 && entry[1] > 0) {
                                        n = score;

                                        activePlayers[side][31] = x;
                                    }
                                }

                                else {
                                    int cellX = (entry[0] >> 16) - 4 >> 3;
                                    int cellY = (entry[1] >> 16) - 4 >> 3;

                                    if (cellX >= 0 && cellY >= 0) {
                                        int c = (cellY << 4) + cellX;

                                        // Free space from the other side's units in the 2x2 cells around the unit.
                                        outOfRange = (4 - (cellCounts[side ^ 1][c] + cellCounts[side ^ 1][c + 1]

                                                        + cellCounts[side ^ 1][c + 16]
                                                        + cellCounts[side ^ 1][c + 17]))
                                                << 6;

                                        if (outOfRange > aThreshold && sectorCounts[sector] == 0

                                                && sectorCounts[(sector + 1)
                                                                & 31] == 0 && sectorCounts[(sector - 1)
                                                & 31] == 0) {

                                            if (dist2 < 50 * 50) {
                                                if (score > nearScore) {
                                                    nearScore = score;
                                                    activePlayers[side][32]
                                                            = x;
                                                }
                                            } else if (score > n) {
                                                n = score;
                                                activePlayers[side][31]
                                                        = x;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    } else if (x != 0 && entry[27] == 0
                            && dist2 < vise2) {

                        vise2 = dist2;
                        vise = x;
                    }
                } else {
                    if (dist2 < nearTarget3) {
                        nearTarget3 = dist2;
                    }

                    if (x != 0 && entry[27] == 0) {
                        // Units whose dy sign is opposite to their entry[29] go to the near list;
                        // the rest go to the guard list.
                        if (dy * entry[29] < 0) {
                            if (dist2 < nearTarget2) {
                                nearTarget2 = dist2;
                                nearTarget = x;
                            }
                        } else if (dist2 < guardTarget2) {
                            guardTarget2 = dist2;

                            guardTarget = x;
                        }
                    }

                    // The sector and column recorded last pass are removed before re-adding, so
                    // sectorCounts, blockedDirections and pressureBase reflect only the current
                    // positions.
                    if ((outOfRange = unitBins[x]) >= 0) {

                        unitBins[x] = -1;
                        pressureBase -= directionPressure[outOfRange];

                        blockedDirections[outOfRange]--;
                    }

                    if ((outOfRange = unitSectors[x]) >= 0) {

                        unitSectors[x] = -1;

                        sectorCounts[outOfRange]--;
                    }

                    if (dist2 < 900) {
                        int sector = (angleLookup(dx, dy) + 4 >> 3) & 31;

                        sectorCounts[sector]++;
                        unitSectors[x] = sector;

                        if (dist2 < 144) {
                            // dx in pixels rounded to 4-pixel bins, wrapped to 0..7. For example,
                            // dx = -3 gives -1 >> 2 = -1, which & 7 makes bin 7.
                            int i = ((dx + 2 >> 2) & 7);
                            pressureBase += directionPressure[i];

                            blockedDirections[i]++;
                            unitBins[x] = i;
                        }
                    }
                }
            }
        }

        if (currentSubMode == 32) {
            int q;
            int r;
            int target = -1;

            if (ballLoose) {
                r = -1;

                if (x == 1) {
                    r = 10;

                    target = (nearTarget2 < guardTarget2) ? nearTarget : guardTarget;

                    if (ball[11] == 0) {
                        setActivePlayer(possessionSide,
                                vise, 10);
                    }
                }
            }

            else {
                q = activePlayers[possessionSide][1] >> 16;

                if (activePlayers[possessionSide][23] != 0) {
                    q = 160 - q;
                }

                r = -1;

                if (q < 40) {
                    target = nearTarget;

                    r = 8;
                }
                if (target == -1) {
                    // The guard unit is preferred only when its squared distance is under a
                    // quarter of the near unit's, that is when it is under half as far.
                    if (guardTarget2 < nearTarget2 >> 2) {
                        r = 11;
                        target = guardTarget;
                    } else {
                        r = 8;
                        target = nearTarget;
                    }
                }
            }

            if (possessionSide == 0 && r >= 0) {

                setActivePlayer(possessionSide ^ 1, target, r);
            }
        }

        // Stays 40000 when no opposing unit is within 200 pixels.
        activePlayers[possessionSide][24] = nearTarget3;
    }

    /**
     * A slot of -1 changes nothing. When switching units, the previous one is put back to state
     * 2 unless its entry[27] is set. Units already in states 5, 8, 10, 11, 12, 16 or 27 keep their
     * state.
     */
    private static void setActivePlayer(int side, int slot, int action) {
        if (slot != -1) {
            if (activePlayers[side][10] != slot) {
                if (activePlayers[side][27] == 0) {
                    applyActionState(activePlayers[side],
                            teams[side], 0, 0, 2);
                }

                activePlayers[side] = players[side][slot];
            }

            int i;

            if ((i = activePlayers[side][17]) == 8
                    || i == 12 || i == 10
                    || i == 11 || i == 16
                    || i == 27 || i == 5) {

                return;
            }

            applyActionState(activePlayers[side], teams[side], 0, 0, action);
        }
    }

    private static void updateDirection(int[] unit, boolean withBall) {
        // The low 4 bits of keyState index directionTable.
        if ((keyState & 0xf) != 0) {

            // Holding the same direction is repeated only every 3 ticks after a limited turn. A
            // different direction acts at once.
            if (turnCooldown > 0) {
                turnCooldown--;
            }

            if (turnCooldown <= 0 || lastTurnDirection != (keyState & 0xf)) {
                int s = directionTable[keyState & 0xf];
                int i = unit[30] >> 2;

                // Directions are 0..7; a turn of two steps is limited to one step.
                if ((activeFlags & unit[14]) != 0) {
                    int s2 = s - i;

                    // Wraparound cases for the 0..7 ring: 6 to 0 and 7 to 1 count as +2, and the
                    // reverse as -2. For example, i = 6 and s = 0 gives s = 7.
                    if ((s == 0 && i == 6) || (s == 1 && i == 7)) {
                        s2 = 2;
                    }
                    if ((s == 6 && i == 0) || (s == 7 && i == 1)) {
                        s2 = -2;
                    }

                    if ((s2 < 0 ? -s2 : s2) == 2) {
                        s = (s2 > 0 ? i + 1 : i - 1) & 7;

                        turnCooldown = 3;

                        lastTurnDirection = (keyState & 0xf);
                    }
                }

                // Set whenever a direction is accepted, even when the heading does not change.
                unit[13] = 10000;

                if ((activeFlags & unit[14]) == 0 || (s != i) || unit[22] == 254) {
                    // s * 32 turns a 0..7 direction into a 256-step angle. unit[30] keeps s * 4,
                    // which is why i is unit[30] >> 2.
                    int a2 = s << 5;

                    unit[30] = a2 >> 3;

                    int s3;
                    if (unit[22] == 254 && unit[50] > 2) {
                        s3 = (unit[41] & 511) >> 1;
                    } else {
                        s3 = unit[41] & 511;
                        if (unit[56] != 0) {
                            s3 = unit[54] & 511;
                        }
                    }

                    unit[6] = (sinTable[a2] * s3) >> 7;
                    // Adding 64, a quarter turn, to the cosine index gives the sine component. The
                    // speed is at most 511, and >> 7 rescales the product.
                    unit[7] = (sinTable[(a2 + 64) & 255] * s3) >> 7;

                    // Replaces 254, so the halved-speed and forced-update case applies only once.
                    unit[22] = 8;

                    activeFlags |= unit[14];

                    if (withBall) {
                        s3 = 5;

                        if ((activeFlags & unit[14]) == 0) {
                            s3 = 3;
                        }

                        ball[13] = sinTable[a2] * s3;
                        ball[14] = sinTable[(a2 + 64) & 255] * s3;
                    }
                }
            }
        }
    }

    /**
     * Runs one update step of a player's state machine; side 0 is the human-controlled side.
     */
    private static void updatePlayer(int[] player, int side)
    {
        int state = player[17];
        // Only the low 9 bits hold speed, 0..511.
        int speed = player[41] & 0x1ff;
        int nextState = -1;
        // ball position mapped to the blocking grid cells
        int cellX = (ball[0] >> 16) * 192 / 96 >> 3;
        int cellY = (ball[1] >> 16 << 8) / 160 >> 3;
        if (cellX < 0) {
            cellX = 0;
        }
        if (cellX > 23) {
            cellX = 23;
        }
        if (cellY < 0) {
            cellY = 0;
        }
        if (cellY > 31) {
            cellY = 31;
        }
        switch (state) {
            case 5:
                if (player[20] == 1) {
                    nextState = 6;
                    player[26] = 0;
                    break;
                }
                if (!ballLoose) {
                    nextState = 2;
                    player[26] = 0;
                    break;
                }
                // When the countdown in player[26] runs out with the ball still loose, ball[11] is
                // cleared and the player chases it in state 10.
                if (--player[26] < 0) {
                    ball[11] = 0;
                    nextState = 10;
                    player[26] = 0;
                    break;
                }
                if (side == 0) {
                    controlledPlayer = player;
                    if ((keyState & 0x10) != 0) {
                        charging = true;
                        shotPower += 20;
                        if (shotPower > 100) {
                            shotPower = 100;
                        }
                        break;
                    }
                }
                break;
            case 6:
                {
                    ball[10] = 1;
                    cameraTarget = player;
                    aimQuality = 0;
                    canShoot = true;
                    // A successful tackle sets player[48] to 15 and player[50] to 7. The tackler
                    // then carries the ball at half speed for six steps, as 7 counts down to 1.
                    // player[50] only decrements while player[48] is 15.
                    if (player[48] == 15 && --player[50] > 0) {
                        player[22] = 254;
                        speed >>= 1;
                    } else if ((activeFlags & player[14]) != 0) {
                        player[22] = 8;
                    } else {
                        player[22] = 32;
                    }
                    if (side == 0) {
                        controlledPlayer = player;
                        player[35]++;
                        currentSlot = player[10];
                        // Each held step adds 20 to shotPower, capped at 100. From 5 it goes 25,
                        // 45, 65, 85, 100. On release, more than 50 charges a shot and more than 5
                        // charges a pass.
                        if ((keyState & 0x10) != 0 && fireArmed) {
                            charging = true;
                            shotPower += 20;
                            if (shotPower > 100) {
                                shotPower = 100;
                            }
                        } else if (shotPower > 5) {
                            if (shotPower > 50) {
                                shootCharged = true;
                            } else {
                                passCharged = true;
                            }
                        }
                        if (!passLocked && !charging) {
                            passTarget = null;
                        }
                        if ((keyState & 0xc0) != 0) {
                            shootRequested = true;
                        }
                        if (shootRequested) {
                            int move = -1;
                            // Once teams[0][7] reaches powerThreshold, every request uses move 6 and
                            // raises event 256 instead of cycling.
                            if (teams[0][7] >= powerThreshold) {
                                move = 6;
                                teams[0][14]++;
                                setSubMode(256);
                            } else {
                                // cycle through the four attack moves
                                attackCycle++;
                                attackCycle &= 3;
                                switch (attackCycle) {
                                    case 0:
                                        move = 0;
                                        break;
                                    case 1:
                                        if (activePlayers[0][0] >> 16 >= 24 && activePlayers[0][0] >> 16 <= 72) {
                                            move = 1;
                                            break;
                                        }
                                        move = 4;
                                        break;
                                    case 2:
                                        move = 3;
                                        break;
                                    case 3:
                                        if (activePlayers[0][0] >> 16 >= 24 && activePlayers[0][0] >> 16 <= 72) {
                                            move = 2;
                                            break;
                                        }
                                        move = 5;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (move >= 0 && activePlayers != null && activePlayers[0] != null) {
                                activePlayers[0][48] = move;
                                activePlayers[0][49] = 0;
                                applyActionState(activePlayers[0], teams[0], 0, 0, STATUS_SPECIAL);
                                teams[0][13]++;
                                shootRequested = false;
                            }
                            // Clears the four low key bits so the same input is not acted on again
                            // next step.
                            keyState &= ~0xf;
                            shootCharged = false;
                            resetState();
                        }
                        updateDirection(player, true);
                        if (!charging && !passLocked && player[32] > 0) {
                            passTarget = players[0][player[32]];
                        }
                        if (!shootRequested) {
                            if (passCharged && fireArmed) {
                                if (passTarget != null) {
                                    activePlayers[side] = passTarget;
                                    passBall(player, side, player[42], passTarget[10]);
                                    nextState = 2;
                                } else if (player[35] > 1) {
                                    int slot;
                                    // Loops until nextRandom gives a slot other than 0 and other
                                    // than the carrier's own. At least two of slots 1..3 always
                                    // qualify.
                                    while ((slot = nextRandom() & 3) == player[10] || slot == 0) {}
                                    passBall(player, side, player[42], slot);
                                    activePlayers[side] = players[side][slot];
                                    nextState = 2;
                                }
                                keyState &= ~0x10;
                                shotPower = 5;
                                charging = false;
                                passCharged = false;
                            } else if (canShoot && shootCharged) {
                                shootBall(player, side, 10, 0);
                                passLocked = false;
                                shootCharged = false;
                                possessionChanged = true;
                            }
                        }
                    } else {
                        if (player[26] > 0) {
                            player[26]--;
                        }
                        // Each bit of blocked closes one of the eight directions, matching the 1
                        // << direction tests below.
                        int blocked = columnBlocks[cellX] | rowBlocks[cellY];
                        int pressure = pressureBase;
                        if (blocked != 0) {
                            pressure += 100;
                        }
                        int stamina;
                        // Stamina below 100 adds its shortfall to pressure, and the cap at 256 is
                        // applied only in this case. Example: pressureBase 50, a blocked cell and
                        // stamina 80 give 170; with player[42] at 50, aimQuality is 256 - 85 =
                        // 171.
                        if ((stamina = player[24]) < 100 && (pressure += 100 - stamina) > 256) {
                            pressure = 256;
                        }
                        aimQuality = 256 - pressure * player[42] / 100;
                        // Measured from y 0, or from y 160 when player[23] is set.
                        int distToGoal = player[1] >> 16;
                        if (player[23] != 0) {
                            distToGoal = 160 - distToGoal;
                        }
                        int offset;
                        if (distToGoal > 30) {
                            offset = (player[0] >> 16) - 48;
                        } else {
                            offset = (player[0] >> 16) - 48;
                        }
                        int heading;
                        if (player[23] == 0) {
                            // Within 12 units of x 48 the straight heading is used; further out,
                            // the side of the offset picks a diagonal.
                            if (offset > -13 && offset < 13) {
                                heading = 4;
                            } else if (offset < 0) {
                                heading = 3;
                            } else {
                                heading = 5;
                            }
                        } else if (offset > -13 && offset < 13) {
                            heading = 0;
                        } else if (offset < 0) {
                            heading = 1;
                        } else {
                            heading = 7;
                        }
                        int absOffset;
                        if ((absOffset = (player[0] >> 16) - 48) < 0) {
                            absOffset = -absOffset;
                        }
                        player[35]++;
                        // The AI holds the ball for more than 10 steps before acting. After 15
                        // steps, or when distToGoal is below 12, it picks a random pass slot in
                        // 1..3.
                        if (player[35] > 10) {
                            currentSlot = player[10];
                            if (distToGoal < 12 || player[35] > 15) {
                                int slot;
                                while ((slot = nextRandom() & 3) == player[10] || slot == 0) {}
                                player[32] = slot;
                            }
                            // It shoots only when distToGoal is under 40 minus player[47] and x is
                            // within 80 units of 48.
                            if (absOffset < 80 && distToGoal < 40 - player[47] && canShoot) {
                                shootBall(player, side, 10, 0);
                            } else if (player[32] != -1) {
                                // When a pass slot is set, a random byte below 128 starts a
                                // special move instead of a pass, about half the time.
                                if ((nextRandom() & 0xff) < 128) {
                                    int move;
                                    if ((move = nextRandom() & 3) >= 0 && activePlayers != null && activePlayers[1] != null) {
                                        activePlayers[1][48] = move;
                                        activePlayers[1][49] = 0;
                                        applyActionState(activePlayers[1], teams[1], 0, 0, STATUS_SPECIAL);
                                        teams[1][13]++;
                                    }
                                } else {
                                    passBall(player, side, player[42], player[32]);
                                    activePlayers[side] = players[side][player[32]];
                                    nextState = 2;
                                }
                            } else {
                                int direction = player[30] >> 2;
                                int fallback = 0;
                                if (player[23] == 0) {
                                    fallback = 4;
                                }
                                // current direction is blocked: pick the nearest free one
                                if (blockedDirections[direction] != 0 || (blocked & 1 << direction) != 0) {
                                    int chosen;
                                    if (blockedDirections[heading] == 0 && (blocked & 1 << heading) == 0) {
                                        chosen = heading;
                                    } else if (blockedDirections[fallback] == 0 && (blocked & 1 << fallback) == 0) {
                                        chosen = fallback;
                                    } else {
                                        int next = direction + 1 & 7;
                                        if (blockedDirections[next] == 0 && (blocked & 1 << next) == 0) {
                                            chosen = next;
                                        } else {
                                            int previous = direction - 1 & 7;
                                            if (blockedDirections[previous] == 0 && (blocked & 1 << previous) == 0) {
                                                chosen = previous;
                                            } else {
                                                int nextWide = direction + 2 & 7;
                                                if (blockedDirections[nextWide] == 0 && (blocked & 1 << nextWide) == 0) {
                                                    chosen = nextWide;
                                                } else {
                                                    int previousWide = direction - 2 & 7;
                                                    if (blockedDirections[previousWide] == 0 && (blocked & 1 << previousWide) == 0) {
                                                        chosen = previousWide;
                                                    } else {
                                                        chosen = direction + 4 & 7;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // The new direction is kept for 8 steps before the AI
                                    // reconsiders.
                                    player[26] = 8;
                                    player[30] = chosen << 2;
                                    // player[30] holds the direction times 4, and angles use 256
                                    // units per turn, so direction 2 gives angle 64. Adding 64
                                    // reads sinTable a quarter turn later for the y component.
                                    // Angles here stay within 0..224, so sinTable[angle] needs no
                                    // mask.
                                    int angle = chosen << 5;
                                    player[6] = sinTable[angle & 0xff] * speed >> 7;
                                    player[7] = sinTable[angle + 64 & 0xff] * speed >> 7;
                                    ball[13] = sinTable[angle] * 5;
                                    ball[14] = sinTable[angle + 64 & 0xff] * 5;
                                }
                            }
                        }
                    }
                    // This uses the same 256-per-turn scale as the angles above, since the stored
                    // direction times 4 is multiplied by 8.
                    aimAngle = player[30] << 3;
                    break;
                }
            case 8:
                {
                    int[] opponent = activePlayers[side ^ 1];
                    int dx = player[0] - opponent[0] >> 8;
                    int dy = player[1] - opponent[1] >> 8;
                    int distSq = dx * dx + dy * dy;
                    if (side == 0) {
                        controlledPlayer = player;
                        updateDirection(player, false);
                        if (tackleRequested) {
                            nextState = 16;
                            tackleRequested = false;
                            possessionChanged = true;
                            break;
                        }
                        // distSq is in squared 1/256-unit steps, so 786432 (12 squared units)
                        // means closer than about 3.46 units.
                        if (distSq < 786432 && activePlayers[side ^ 1][20] == 1 && opponent[20] == 1) {
                            // A false result means the opponent lost the ball. It drops to state
                            // 12, and the tackler gets the 15/7 marker that halves its speed in
                            // state 6.
                            ballLoose = tryTakeBall(player, side);
                            if (!ballLoose) {
                                opponent[20] = 0;
                                applyActionState(opponent, teams[side ^ 1], 0, 0, 12);
                                player[48] = 15;
                                player[50] = 7;
                            }
                        }
                        break;
                    }
                    if (opponent[20] == 0) {
                        nextState = 10;
                        break;
                    }
                    // player[59] grows by 4 per step up to 256, so reach shrinks from 3840 to 0
                    // (256 * 15 = 3840) over 64 steps.
                    player[59] += 4;
                    if (player[59] > 256) {
                        player[59] = 256;
                    }
                    // The goal point is x 48 (3145728 is 48 << 16), and y is 0 or 160 depending on
                    // player[29].
                    int goalDx = 3145728 - opponent[0];
                    int goalDy;
                    if (player[29] > 0) {
                        goalDy = -opponent[1];
                    } else {
                        goalDy = 10485760 - opponent[1];
                    }
                    // stand between the opponent and the goal
                    int reach = 3840 - player[59] * 15;
                    int angle = angleLookup(goalDx >> 8, goalDy >> 8);
                    int targetX = opponent[0] + (sinTable[angle] * reach >> 8);
                    int targetY = opponent[1] + (sinTable[angle + 64 & 0xff] * reach >> 8);
                    int offX = targetX - player[0] >> 8;
                    int offY = targetY - player[1] >> 8;
                    int offDistSq;
                    // Closer than about 2.24 units (5 squared units), the player snaps to the
                    // target and stops instead of steering.
                    if ((offDistSq = offX * offX + offY * offY) < 327680) {
                        player[0] = targetX;
                        player[1] = targetY;
                        player[6] = 0;
                        player[7] = 0;
                        player[8] = 0;
                        // Adding 128 faces back toward the opponent. Adding 16 and masking with
                        // 0xe0 rounds to the nearest of eight directions, and >> 3 gives the
                        // times-4 form. For example angle 70 gives 24, which is direction 6.
                        player[30] = (angle + 16 + 128 & 0xe0) >> 3;
                        player[22] = 32;
                    } else {
                        updateHeading(player, targetX, targetY);
                        player[22] = 8;
                    }
                    if (distSq < 786432) {
                        // Between about 2.45 and 3.46 units, a random byte below player[45]
                        // switches to state 16 instead.
                        if (distSq > 393216 && (nextRandom() & 0xff) < player[45]) {
                            nextState = 16;
                            break;
                        }
                        // An opponent in state 22, the move state set by the special-move
                        // requests, is not tackled here.
                        if (opponent[17] != STATUS_SPECIAL) {
                            ballLoose = tryTakeBall(player, side);
                            if (!ballLoose) {
                                opponent[20] = 0;
                                applyActionState(opponent, teams[side ^ 1], 0, 0, 12);
                                player[48] = 15;
                                player[50] = 7;
                                possessionChanged = true;
                            }
                        }
                    }
                    break;
                }
            case 9:
                player[32] = pickedIndex;
                passBall(player, side, player[42], pickedIndex);
                activePlayers[side] = players[side][pickedIndex];
                setSubMode(32);
                break;
            case 10:
                {
                    int dx = player[0] - ball[0] >> 8;
                    int dy = player[1] - ball[1] >> 8;
                    int distSq = dx * dx + dy * dy;
                    // forward is dy in whole units, with its sign flipped when player[29] is
                    // positive. A positive result sends the player to state 8, otherwise to state
                    // 11.
                    int forward = dy >> 8;
                    if (!ballLoose) {
                        if (player[29] > 0) {
                            forward = -forward;
                        }
                        if (side == possessionSide) {
                            nextState = 2;
                            break;
                        }
                        if (forward > 0) {
                            nextState = 8;
                            break;
                        }
                        nextState = 11;
                        break;
                    }
                    // chase the point where the ball is heading
                    if (player[26]-- <= 0 || distSq > player[25]) {
                        updateHeading(player, ball[0] + (ball[6] << 2), ball[1] + (ball[7] << 2));
                        player[26] = 8;
                    }
                    player[25] = distSq >> 16;
                    break;
                }
            case 11:
                {
                    int[] opponent = activePlayers[side ^ 1];
                    int dx = player[0] + ball[13] - opponent[0] >> 8;
                    int dy = player[1] + ball[14] - opponent[1] >> 8;
                    int distSq = dx * dx + dy * dy;
                    int forward = dy >> 8;
                    if (ballLoose) {
                        nextState = 10;
                        break;
                    }
                    if (player[29] > 0) {
                        forward = -forward;
                    }
                    if (side == possessionSide) {
                        nextState = 2;
                    } else if (forward > 0) {
                        nextState = 8;
                    } else {
                        if (player[26]-- <= 0 || distSq > player[25]) {
                            updateHeading(player, opponent[0], opponent[1]);
                            player[26] = 8;
                        }
                        if (distSq < 786432) {
                            int scoreGap;
                            if ((scoreGap = teams[side ^ 1][5] - teams[side][5]) < 0) {
                                scoreGap = 0;
                            }
                            // The chance out of 256 grows by 32 per point the opponent leads in
                            // teams[..][5]. Trailing by 2 gives 96, and a gap of 7 or more always
                            // succeeds.
                            int tackleChance = (scoreGap << 5) + 32;
                            if (opponent[17] != STATUS_SPECIAL) {
                                ballLoose = tryTakeBall(player, side);
                                if (!ballLoose) {
                                    opponent[20] = 0;
                                    applyActionState(opponent, teams[side ^ 1], 0, 0, 12);
                                    player[48] = 15;
                                    player[50] = 7;
                                    possessionChanged = true;
                                }
                            } else if ((nextRandom() & 0xff) < tackleChance) {
                                nextState = 16;
                            }
                        }
                    }
                    player[25] = distSq >> 16;
                    break;
                }
            case 15:
                {
                    ball[0] = player[0];
                    // The ball sits one unit per unit of player[29] from the holder, and ball[2]
                    // is set to 14 << 16.
                    ball[1] = player[1] + 65536 * player[29];
                    ball[2] = 917504;
                    if (side == 0) {
                        controlledPlayer = player;
                    }
                    int[] receiver;
                    if ((receiver = pollSelection(focusEntity, side)) != null) {
                        pickedIndex = receiver[10];
                        focusEntity = null;
                        nextState = 9;
                    }
                }
                // falls through
            case 14:
                {
                    break;
                }
            case 27:
                {
                    player[30] = (angleLookup(player[0] - ball[0] >> 8, player[1] - ball[1] >> 8) + 16 & 0xe0) >> 3;
                    break;
                }
            default:
                break;
        }
        // Cases only record nextState, so the transition happens once here and still applies when
        // a case breaks early.
        if (nextState != -1) {
            applyActionState(player, teams[side], 0, 0, nextState);
        }
        // While the other side has the ball and currentSubMode is 32, a side-0 player whose player[27]
        // is 0 or less is put into state 8 on every step.
        if (side == 0 && player[27] <= 0 && possessionSide == 1 && currentSubMode == 32 && player[17] != 8) {
            applyActionState(player, teams[side], 0, 0, 8);
        }
    }

    /**
     * Computes the left and right edge angles from the carrier's distance to the side lines.
     */
    private static void computeEdgeAngles(int[] carrier, int side, int[] edgeAngles, int[] edgePoints)
    {
        int left = 0;
        int right = 128;
        int posX;
        // 655360 is 10 << 16. Within 10 units of the left edge, left rises to 64 at x 0. Past 86
        // units (5636096), right falls from 128 and reaches 64 at x 95 (MAP_MAX_X is 95 << 16).
        if ((posX = carrier[0]) < 655360) {
            left = (655360 - posX >> 10) / 10;
        } else if (posX > 5636096) {
            right = 128 - (655360 - (MAP_MAX_X - posX) >> 10) / 10;
        }
        // side shifts both values up by 128.
        if (side != 0) {
            left += 128;
            right += 128;
        }
        // edgeAngles needs at least 10 entries: indices 0 and 1 get left, 8 and 9 get right, and
        // edgePoints[0] also gets left.
        edgePoints[0] = left;
        edgeAngles[0] = left;
        edgeAngles[1] = left;
        edgeAngles[8] = right;
        edgeAngles[9] = right;
    }

    private static void updateEntities()
    {
        int side = possessionSide;
        int otherSide = possessionSide ^ 1;
        // defenders place themselves halfway between their keeper and the opponent they mark
        for (int slot = 1; slot <= 3; slot++) {
            int[] defender = players[otherSide][slot];
            // Each defender marks the opponent with the same slot number.
            defender[53] = slot;
            if (defender[27] == 0) {
                int[] opponent = players[side][defender[53]];
                if (!canReach(defender, players[otherSide][0], opponent)) {
                    int dx = players[otherSide][0][0] - opponent[0] >> 8;
                    int dy = players[otherSide][0][1] - opponent[1] >> 8;
                    int halfDistance = isqrt(dx * dx + dy * dy >> 16) >> 1;
                    int angle = angleLookup(dx >> 8, dy >> 8);
                    if (defender[17] == 2 && defender != activePlayers[otherSide]) {
                        int targetX = opponent[0] + sinTable[angle] * halfDistance;
                        int targetY = opponent[1] + sinTable[angle + 64 & 0xff] * halfDistance;
                        // Targets are clamped to 5..91 px by 5..155 px, a 5 px margin inside the
                        // 96 x 160 field.
                        if (targetX < 327680) {
                            targetX = 327680;
                        }
                        if (targetY < 327680) {
                            targetY = 327680;
                        }
                        if (targetX > 5963776) {
                            targetX = 5963776;
                        }
                        if (targetY > 10158080) {
                            targetY = 10158080;
                        }
                        int offX = defender[0] - targetX >> 16;
                        int offY = defender[1] - targetY >> 16;
                        // Offsets are whole pixels, so the defender moves only when more than 3 px
                        // from its spot.
                        if (offX * offX + offY * offY > 9) {
                            applyActionState(defender, teams[otherSide], targetX, targetY, 3);
                        }
                    }
                }
            }
        }
        int[] opponentAngles = new int[4];
        int[] order = {0, 1, 2, 3, 4};
        int[] edgePoints = new int[16];
        int[] edgeAngles = new int[10];
        int[] gaps = new int[4];
        int[] carrier = activePlayers[side];
        if (side == 0 && carrier[1] > 9175040 || side == 1 && carrier[1] < 1310720) {
            // near the opponent's goal: teammates push forward with some random spread
            int pushY = 1638400;
            // Random x of 16..79 px. The y shift is 25 px plus -8..7 px, upward for side 0.
            int targetX = (nextRandom() & 0x3f) + 16 << 16;
            if (side == 0) {
                pushY = -pushY;
            }
            int shiftY = pushY + ((nextRandom() & 0xf) - 8 << 16);
            for (int slot = 1; slot <= 3; slot++) {
                int[] mate = players[side][slot];
                if (mate != activePlayers[side] && mate[17] == 2
                        && (side == 0 && mate[1] > 9175040 || side == 1 && mate[1] < 1310720)) {
                    applyActionState(mate, teams[side], targetX, mate[1] + shiftY, 3);
                }
            }
        } else {
            // edgeAngles 0, 1 and 8 are only read in this method, so their values come from this
            // call.
            computeEdgeAngles(carrier, side, edgeAngles, edgePoints);
            for (int slot = 1; slot <= 3; slot++) {
                int[] opponent = players[otherSide][slot];
                int dx = opponent[0] - carrier[0] >> 8;
                int dy = opponent[1] - carrier[1] >> 8;
                if (side == 0 && dy > 0 || side == 1 && dy < 0) {
                    opponentAngles[slot] = angleLookup(dx >> 8, dy >> 8) + 64 & 0xff;
                } else {
                    opponentAngles[slot] = edgeAngles[8];
                }
                int awayAngle = angleLookup(-(dx >> 8), -(dy >> 8));
                // Edge points lie 8 px either side of the opponent, at right angles to the line
                // between opponent and carrier. Slots 1..3 fill edgePoints 4..15.
                int leftAngle = awayAngle + 64 & 0xff;
                int rightAngle = awayAngle - 64 & 0xff;
                edgePoints[4 * slot + 0] = opponent[0] + sinTable[leftAngle] * 8;
                edgePoints[4 * slot + 1] = opponent[1] + sinTable[leftAngle + 64 & 0xff] * 8;
                edgePoints[4 * slot + 2 + 0] = opponent[0] + sinTable[rightAngle] * 8;
                edgePoints[4 * slot + 2 + 1] = opponent[1] + sinTable[rightAngle + 64 & 0xff] * 8;
                for (int edge = 0; edge < 2; edge++) {
                    int edgeAngle = angleLookup(edgePoints[slot * 4 + edge * 2 + 0] - carrier[0] >> 8 >> 8,
                            edgePoints[slot * 4 + edge * 2 + 1] - carrier[1] >> 8 >> 8) + 64 & 0xff;
                    if (edgeAngle > 0) {
                        // An edge on the wrong half-turn for this side is pushed to the far bound.
                        if (side == 0 && edgeAngle > 128 || side == 1 && edgeAngle < 128) {
                            edgeAngles[slot * 2 + edge] = edgeAngles[8];
                        } else {
                            edgeAngles[slot * 2 + edge] = edgeAngle;
                        }
                    } else {
                        edgeAngles[slot * 2 + edge] = edgeAngles[0];
                    }
                }
            }
            // sort the opponents by the angle at which the carrier sees them
            while (true) {
                boolean swapped = false;
                for (int n = 0; n < 3; n++) {
                    if (opponentAngles[order[n]] > opponentAngles[order[n + 1]]) {
                        int tmp = order[n];
                        order[n] = order[n + 1];
                        order[n + 1] = tmp;
                        swapped = true;
                    }
                }
                if (!swapped) {
                    break;
                }
            }
            // Each gap runs from the right edge of one opponent to the left edge of the next in
            // sorted order.
            gaps[0] = edgeAngles[order[1] * 2 + 0] - edgeAngles[order[0] * 2 + 1];
            gaps[1] = edgeAngles[order[2] * 2 + 0] - edgeAngles[order[1] * 2 + 1];
            gaps[2] = edgeAngles[order[3] * 2 + 0] - edgeAngles[order[2] * 2 + 1];
            gaps[3] = edgeAngles[order[4] * 2 + 0] - edgeAngles[order[3] * 2 + 1];
            int[] gapOrder = {0, 1, 2, 3};
            // widest gap first
            boolean reordered;
            do {
                reordered = false;
                for (int n = 0; n < 3; n++) {
                    if (gaps[gapOrder[n]] < gaps[gapOrder[n + 1]]) {
                        int tmp = gapOrder[n];
                        gapOrder[n] = gapOrder[n + 1];
                        gapOrder[n + 1] = tmp;
                        reordered = true;
                    }
                }
            } while (reordered);
            // A gap is used only if wider than 10 steps and under a half-turn of 128 steps.
            if (gaps[gapOrder[0]] > 10 && gaps[gapOrder[0]] < 128) {
                // send teammates running into the open gaps
                int gapIndex = 0;
                for (int slot = 1; slot <= 3; slot++) {
                    int[] mate = players[side][slot];
                    if (mate != activePlayers[side] && mate[17] == 2) {
                        // The run aims at the middle of the gap. gapIndex advances only when a
                        // target is set, so each runner takes the next widest gap.
                        int gapAngle = edgeAngles[order[gapOrder[gapIndex]] * 2 + 1] + (gaps[gapOrder[gapIndex]] >> 1);
                        // Runs are made only while the carrier is between 20 px and 140 px down
                        // the field.
                        if (gaps[gapOrder[gapIndex]] >= 10 && activePlayers[side][1] < 9175040 && activePlayers[side][1] > 1310720) {
                            int runAngle = gapAngle - 64 & 0xff;
                            // Example: with 40 px to the wall along runAngle, the run target is 30
                            // px from the carrier.
                            int runDistance = distanceToBoundary(activePlayers[side], runAngle) * 3 >> 2;
                            int targetX = activePlayers[side][0] + sinTable[runAngle] * runDistance;
                            int targetY = activePlayers[side][1] + sinTable[runAngle + 64 & 0xff] * runDistance;
                            gapIndex++;
                            if (targetX < 327680) {
                                targetX = 327680;
                            }
                            if (targetY < 327680) {
                                targetY = 327680;
                            }
                            if (targetX > 5963776) {
                                targetX = 5963776;
                            }
                            if (targetY > 10158080) {
                                targetY = 10158080;
                            }
                            int offX = mate[0] - targetX >> 8;
                            int offY = mate[1] - targetY >> 8;
                            // Values here are 1/256 px, so 6553600 is 10 px squared: closer mates
                            // stop instead of re-targeting.
                            if (offY * offY + offX * offX >= 6553600) {
                                boolean targetFree = true;
                                for (int other = 1; other <= 3; other++) {
                                    int[] teammate = players[side][other];
                                    if (teammate != mate) {
                                        // Teammates are judged by their projected position,
                                        // position plus velocity times [13]. A target within 20 px
                                        // of one is left alone.
                                        int aheadX = teammate[0] + teammate[6] * teammate[13];
                                        int aheadY = teammate[1] + teammate[7] * teammate[13];
                                        int nearX = aheadX - targetX >> 8;
                                        int nearY = aheadY - targetY >> 8;
                                        if (nearX * nearX + nearY * nearY < 26214400) {
                                            targetFree = false;
                                            break;
                                        }
                                    }
                                }
                                if (targetFree) {
                                    applyActionState(mate, teams[side], targetX, targetY, 3);
                                }
                            } else {
                                mate[6] = 0;
                                mate[7] = 0;
                                mate[8] = 0;
                                mate[22] = 32;
                            }
                        }
                    }
                }
            } else {
                for (int slot = 1; slot <= 3; slot++) {
                    int[] mate = players[side][slot];
                    if (mate != activePlayers[side] && mate[17] == 2) {
                        // Random target of 5..90 px by 5..154 px, inside the clamp range below.
                        int targetX = 5 + nextRandom() % 86 << 16;
                        int targetY = 5 + nextRandom() % 150 << 16;
                        if (targetX < 327680) {
                            targetX = 327680;
                        }
                        if (targetY < 327680) {
                            targetY = 327680;
                        }
                        if (targetX > 5963776) {
                            targetX = 5963776;
                        }
                        if (targetY > 10158080) {
                            targetY = 10158080;
                        }
                        applyActionState(mate, teams[side], targetX, targetY, 3);
                    }
                }
            }
        }
        // With a free ball and [20] clear, team 0 sends its first non-active slot from 1..3 after
        // the ball, and team 1 puts its active entity into mode 10.
        if (ball[10] == 0 && ball[20] == 0) {
            for (int team = 0; team <= 1; team++) {
                if (activePlayers[team][17] != 5 && activePlayers[team][17] != 10 && activePlayers[team][17] != STATUS_SPECIAL && activePlayers[team][20] == 0) {
                    if (team == 0) {
                        int slot = 1;
                        do {
                            if (team == 0 && players[team][slot] != activePlayers[team]) {
                                applyActionState(players[team][slot], teams[team], ball[0], ball[1], 3);
                                break;
                            }
                        } while (slot++ < 3);
                    } else {
                        applyActionState(activePlayers[1], teams[1], 0, 0, 10);
                    }
                }
            }
        }
    }

    // Distance in pixels from the entity to the field border (96 x 160, 16.16 fixed point)
    // along the given angle, where 256 steps make a full turn.
    private static int distanceToBoundary(int[] entity, int angle)
    {
        if (angle == 0) {
            return 160 - (entity[1] >> 16);
        }
        if (angle == 64) {
            return 96 - (entity[0] >> 16);
        }
        if (angle == 128) {
            return entity[1] >> 16;
        }
        if (angle == 192) {
            return entity[0] >> 16;
        }
        // Each branch rotates the angle into 0..63 and measures, in 16.16, how far the two walls
        // ahead are along and across that heading. The nearer wall gives the result.
        int along;
        int across;
        if (angle < 64) {
            along = 6291456 - entity[0];
            across = 10485760 - entity[1];
        } else if (angle < 128) {
            angle -= 64;
            across = 6291456 - entity[0];
            along = entity[1];
        } else if (angle < 192) {
            angle -= 128;
            along = entity[0];
            across = entity[1];
        } else {
            angle -= 192;
            across = entity[0];
            along = 10485760 - entity[1];
        }
        int distanceA = along / sinTable[angle];
        int distanceB = across / sinTable[angle + 64 & 0xff];
        if (distanceA > distanceB) {
            return distanceB;
        }
        return distanceA;
    }

    // Line/circle test: whether the line from entity in the direction of toward
    // passes close to target.
    private static boolean canReach(int[] entity, int[] toward, int[] target)
    {
        // The direction is taken from entity minus toward, in whole pixels.
        int angle = angleLookup(entity[0] - toward[0] >> 8 >> 8, entity[1] - toward[1] >> 8 >> 8);
        int dirX = sinTable[angle];
        int dirY = sinTable[angle + 64 & 0xff];
        int dx = entity[0] - target[0] >> 8;
        int dy = entity[1] - target[1] >> 8;
        int projection = (dx >> 4) * (dirX >> 4) + (dy >> 4) * (dirY >> 4) >> 7;
        // The 1024 is 4 px in the 1/256 px units of dx and dy. A negative discriminant means the
        // line misses that circle around target.
        if ((long) projection * projection - 4L * ((long) dx * dx + (long) dy * dy - 1024 * 1024) < 0) {
            return false;
        }
        return true;
    }

    private static int[] pollSelection(int[] entity, int side)
    {
        int[] selected = null;
        if (!passCharged) {
            if (side != 0) {
                chooseEntity(1);
                actionDuration--;
                if (actionDuration < 0) {
                    selected = focusEntity;
                }
            } else {
                if (entity[10] == 0) {
                    focusEntity = players[0][1];
                }
                chooseEntity(0);
                if ((keyState & 16) != 0) {
                    selected = focusEntity;
                }
                // Flags are cleared on every poll, so a key press is used once.
                keyState = 0;
            }
        }
        return selected;
    }

    private static void chooseEntity(int side)
    {
        if (side == 1) {
            // (r & 3) % 2 is 0 or 1, so the computer side only ever picks slot 1 or 2.
            focusEntity = players[1][((nextRandom() & 3) % 2) + 1];
            return;
        }
        if (focusEntity == null) {
            focusEntity = players[side][2];
        }
        if ((keyState & 15) != 0) {
            // Focus cycles 1, 2, 3, 1 using the entity's own slot number in [10].
            int next = focusEntity[10] + 1;
            if (next > 3) {
                next = 1;
            }
            focusEntity = players[side][next];
        }
        cameraTarget = focusEntity;
    }

    private static void stepBall(boolean fullStep)
    {
        boolean ballFree = ball[10] == 0;
        int prevX;
        int prevY;
        // After a collision the ball's own position is the previous point; otherwise the carrier's
        // is.
        if (ballLoose) {
            prevX = ball[0];
            prevY = ball[1];
        } else {
            prevX = activePlayers[possessionSide][0];
            prevY = activePlayers[possessionSide][1];
        }
        int lastX = prevX >> 16;
        int lastY = prevY >> 16;
        if (ballLoose && (currentSubMode & 0x120) != 0) {
            if (lastX < 0) {
                lastX = 0;
                ball[0] = 0;
            } else if (lastX >= 95) {
                lastX = 95;
                // The stored value is one unit under 95 px, so its pixel part is 94.
                ball[0] = MAP_MAX_X - 1;
            }
            if (lastY < 0) {
                lastY = 0;
                ball[1] = 0;
            } else if (lastY >= 159) {
                lastY = 159;
                ball[1] = MAP_MAX_Y - 1;
            }
        }
        if (ballFree) {
            int shift = 2;
            if (fullStep) {
                shift = 0;
            }
            // A quarter step applies a quarter of the gravity and the velocity.
            ball[8] = ball[8] - (36408 >> shift);
            ball[0] = ball[0] + (ball[6] >> shift);
            ball[1] = ball[1] + (ball[7] >> shift);
            ball[2] = ball[2] + (ball[8] >> shift);
            if (ball[2] <= 0) {
                ball[2] = 0;
                // Bounce keeps 11/16 of the vertical speed. Ground friction keeps 61/64 of the
                // speed on a full step and 62/64 on a quarter step.
                ball[8] = -((ball[8] * 11) >> 4);
                ball[6] = (ball[6] * (61 + (shift >> 1))) >> 6;
                ball[7] = (ball[7] * (61 + (shift >> 1))) >> 6;
                ball[20] = 0;
            }
        }
        int centerOffset = (ball[0] >> 16) - 48;
        int newY = ball[1] >> 16;
        // crossed a goal line: inside the goal mouth it is a goal, else the ball bounces back
        if (newY < 0 && lastY >= 0 || newY >= 159 && lastY < 159) {
            // A goal needs x within 12 px of the centre (37..59 px) and height under 34 px. It is
            // scored only while currentSubMode has a 0x120 bit.
            if (centerOffset > -12 && centerOffset < 12 && ball[2] < 2228224) {
                if ((currentSubMode & 0x120) != 0) {
                    scoreGoal(newY < 0 ? 2 : 3);
                }
            } else {
                if (ballFree) {
                    ball[6] = (ball[6] * 3) >> 2;
                    ball[7] = -((ball[7] * 3) >> 2);
                }
                if (newY < 0) {
                    ball[1] = 0;
                } else {
                    ball[1] = MAP_MAX_Y;
                }
            }
        }
        int newX = ball[0] >> 16;
        if (newX < 0 && lastX >= 0 || newX >= 95 && lastX < 95) {
            if (ballFree) {
                ball[6] = -((ball[6] * 3) >> 2);
                ball[7] = (ball[7] * 3) >> 2;
            }
            if (newX < 0) {
                ball[0] = 0;
            } else {
                ball[0] = MAP_MAX_X;
            }
        }
        // [18] is 1 for the upper half of the field (y at most 80 px) and 0 for the lower half.
        if (ball[1] > 5242880) {
            ball[18] = 0;
        } else {
            ball[18] = 1;
        }
    }

    private static void scoreGoal(int goalLine)
    {
        int touchSide = possessionSide;
        // touchSide is the side the ball is credited to; [17] == 1 flips it from possessionSide.
        if (ball[17] == 1) {
            touchSide ^= 1;
        }
        int topEdge;
        if (goalLine == 2) {
            topEdge = 1;
        } else {
            topEdge = 0;
        }
        teams[0][9] = 1;
        teams[1][9] = 1;
        int newSide;
        // newSide, given by the goalLine crossed and teams[0][4], takes the restart and becomes
        // possessionSide. The other side's [5] counter goes up.
        possessionSide = newSide = topEdge ^ teams[0][4];
        teams[newSide ^ 1][5]++;
        scorerSlot = lastTouchSlot;
        int mode;
        // When touchSide matches newSide the stoppage uses state 16, mode 4 and 20 ticks and bumps
        // GameUi.stats. Otherwise it uses state 8, mode 3 and 10 ticks.
        if (touchSide == newSide) {
            currentSubMode = 16;
            mode = 4;
            actionDuration = 20;
            GameUi.stats[0 + newSide]++;
        } else {
            currentSubMode = 8;
            mode = 3;
            actionDuration = 10;
            addPoints(teams[newSide ^ 1], 1000);
        }
        FIFAStreet2.playSound();
        setActionMode(teams[newSide ^ 1], mode, false);
        setActionMode(teams[newSide], 4, false);
    }

    private static final int MAP_MAX_X = 6225920;
    private static final int MAP_MAX_Y = 10420224;
    private static final int STATUS_SPECIAL = 22;

    /**
     * Advances all eight units by one frame, for team j (0 or 1) and slot i (0 to 3). With fullStep
     * false, motion runs at a quarter rate. Each unit uses one bit of activeFlags, starting from
     * bit 0 for slot 3 of team 0, and only units whose bit is set move.
     */
    private static void updateUnits(boolean fullStep) {
        boolean pf = false;
        int a = activeFlags;
        for (int i = 3; i >= 0; i--) {
            for (int j = 0; j <= 1; j++) {
                int[] unit;
                // unit[27] is a countdown. When it reaches 0, the unit falls back to the action
                // stored in unit[18].
                if ((unit = players[j][i])[27] > 0 && --unit[27] <= 0) {
                    applyActionState(unit, teams[j], 0, 0, unit[18]);
                }

                if ((a & 1) != 0) {

                    if (fullStep) {
                        unit[0] += unit[6];
                        unit[1] += unit[7];
                    } else {
                        unit[0] += unit[6] >> 2;
                        unit[1] += unit[7] >> 2;
                    }
                    // Position is clamped to 0..MAP_MAX_X and 0..MAP_MAX_Y after every step.
                    if (unit[0] < 0) {
                        unit[0] = 0;
                    }
                    if (unit[0] > MAP_MAX_X) {
                        unit[0] = MAP_MAX_X;
                    }
                    if (unit[1] < 0) {
                        unit[1] = 0;
                    }
                    if (unit[1] > MAP_MAX_Y) {
                        unit[1] = MAP_MAX_Y;
                    }
                    // In quarter-rate mode with odd actionDuration, this cancels the decrement below, so
                    // the unit[13] timer stands still on those frames.
                    if (!fullStep && (actionDuration & 1) == 1) {
                        unit[13]++;
                    }
                    int state = unit[17];
                    if (--unit[13] <= 0 && (state != STATUS_SPECIAL || unit[48] != 10)
                            && (state < 17 || state > 20) && state != 8) {
                        applyActionState(unit, teams[j], 0, 0, unit[18]);
                    }
                    if (i == 0 && (state == 17 || state == 18) && unit[2] <= 0
                            && unit[8] <= 0) {
                        applyActionState(unit, teams[j], 0, 0, unit[18]);
                    }
                }

                // unit[2] accumulates unit[8], which loses a fixed amount each frame. The loss is
                // halved while unit[10] is nonzero. 16384 and 32768 are a quarter of 65536 and
                // 131072, to match the quarter-rate step.
                if (unit[8] != 0 || unit[2] != 0) {
                    if (fullStep) {
                        unit[2] += unit[8];
                        unit[8] -= (unit[10] != 0) ? 65536 : 131072;
                    } else {
                        unit[2] += unit[8] >> 2;
                        unit[8] -= (unit[10] != 0) ? 16384 : 32768;
                    }
                    // unit[2] never stays below 0, and unit[8] is cleared along with it.
                    if (unit[2] < 0) {
                        unit[2] = 0;
                        unit[8] = 0;
                    }
                }
                int state;
                if ((state = unit[17]) == 6 || state == STATUS_SPECIAL
                        && unit[20] == 1) {
                    ball[0] = unit[0] + (ball[13] >> 1);
                    ball[1] = unit[1] + (ball[14] >> 1);
                    if (unit[2] <= 0) {
                        ball[2] = 0;
                    }
                }

                if ((fullStep || (actionDuration & 1) == 0) && ((a & 1) != 0)) {
                    // Wraps within 0..15. Stepping by 2 keeps its parity.
                    unit[15] = ((unit[15] + 2) & 0xF);
                }

                // 288 is 256 + 32, so this holds when either bit of currentSubMode is set.
                if (ballLoose && (currentSubMode & 288) != 0) {
                    // Subtraction binds tighter than >>, so the difference is shifted, not
                    // unit[0]. Squared distances are compared, so no root is taken.
                    int dx = ball[0] - unit[0] >> 8;
                    int dy = ball[1] - unit[1] >> 8;
                    if (dx * dx + dy * dy < 786432) {
                        int b;
                        int c;
                        if (i == 0) {
                            // 1572864 is 24 << 16 and 1310720 is 20 << 16, so slot 0 gets the
                            // higher limit. The mask clears the sign bit of the sum.
                            b = unit[2] + 1572864 & 0x7FFFFFFF;
                            c = unit[2] - 32768;
                        } else {
                            b = unit[2] + 1310720;
                            c = 0;
                        }
                        if (isLoaded && unit[14] != lastKicker
                                && (unit[27] == 0 || state == 5 || i == 0
                                        || state == STATUS_SPECIAL
                                        || state == 3 || state == 2
                                        || state == 16
                                        || state >= 17 && state <= 20)
                                && ball[2] <= b) {
                            dx = ball[6] >> 8;
                            dy = ball[7] >> 8;
                            if (dx * dx + dy * dy < 2621440) {
                                if (unit[10] == 0) {
                                    if (ball[2] >= c) {
                                        if (unit[17] != 17 && unit[17] != 18
                                                && unit[17] != 19
                                                && unit[17] != 20) {
                                            applyActionState(unit,
                                                    teams[j], 0, 0, 2);
                                            unit[2] = 0;
                                        }
                                        unit[25] = 0;
                                        ballLoose = tryTakeBall(unit, j);
                                    }
                                } else {
                                    ballLoose = tryTakeBall(unit, j);
                                }
                            } else {
                                if (unit[10] != 0) {
                                    applyActionState(unit, teams[j], 0,
                                            0, 26);
                                } else if (currentSubMode == 256) {
                                    ball[6] >>= 1;
                                    ball[7] >>= 1;
                                }
                                deflectBall(unit);
                                if (currentSubMode == 256 && actionDuration < 30) {
                                    actionDuration = 30;
                                }
                            }
                        }
                    }

                } else if (!ballLoose && (currentSubMode & 288) != 0 && i != 0
                        && possessionSide != j
                        && ((state = unit[17]) == 2 || state == 3
                                || state == 10 || state == 16)) {
                    int dx = unit[0] - ball[0] >> 8;
                    int dy = unit[1] - ball[1] >> 8;
                    if (dx * dx + dy * dy < 786432
                            && activePlayers[possessionSide][20] == 1) {
                        dx = ball[6] >> 8;
                        dy = ball[7] >> 8;
                        if (dx * dx + dy * dy < 2621440) {
                            ballLoose = tryTakeBall(unit, j);
                            if (!ballLoose) {
                                // j ^ 1 is always the other team.
                                activePlayers[j ^ 1][20] = 0;
                                unit[27] = 0;
                                applyActionState(activePlayers[j ^ 1],
                                        teams[j ^ 1], 0, 0, 12);
                                if (j == 1) {
                                    possessionChanged = true;
                                }
                            }
                            unit[48] = 15;
                            unit[50] = 7;
                        } else {
                            if (unit[10] != 0) {
                                applyActionState(unit, teams[j], 0, 0, 26);
                            }
                            deflectBall(unit);
                            if (currentSubMode == 256 && actionDuration < 30) {
                                actionDuration = 30;
                            }
                        }
                    }
                }
                if (unit[17] == STATUS_SPECIAL) {
                    unit[27]++;
                    int[] cmd;
                    // Run the unit's command script until a terminating command (8 or 9).
                    do {
                        // Slots from unit[50] on serve as registers addressed by command
                        // arguments. unit[49] advances past every command, including the
                        // terminating one, so the next frame resumes after it.
                        switch ((cmd = scriptTable[unit[48]][unit[49]])[0]) {
                        case 1:
                            unit[22] = cmd[1];
                            unit[15] = cmd[2];
                            break;
                        case 5: {
                            int d;
                            if (cmd[1] == 0) {
                                d = unit[50 + cmd[3]] + 50;
                            } else {
                                d = cmd[1];
                            }
                            kickBall(unit, unit[30] << 3, d);
                            // With cmd[2] nonzero, this falls through into case 6.
                            if (cmd[2] == 0) {
                                break;
                            }
                        }
                        case 6:
                            ball[10] = 0;
                            unit[20] = 0;
                            kickLockTimer = 4;
                            lastKicker = unit[10];
                            break;
                        case 7: {
                            int l;
                            if (unit[20] == 1) {
                                l = 6;
                            } else if (activePlayers[0] == unit) {
                                l = 8;
                                activeFlags |= unit[14];
                            } else {
                                l = 2;
                            }
                            unit[18] = l;
                            break;
                        }
                        case 9:
                            applyActionState(unit, teams[j], 0, 0,
                                    unit[18]);
                            unit[56] = 0;
                            if (unit[18] != 2) {
                                int d = unit[30] << 3;
                                // Heading unit[30] (0..31) times 8 indexes a 256-step table, and
                                // the entry 64 steps on, a quarter cycle, gives the second
                                // component. unit[41] is masked to 9 bits and the product divided
                                // by 128.
                                unit[6] = sinTable[d] * (unit[41] & 0x1FF) >> 7;
                                unit[7] = sinTable[d + 64 & 0xFF]
                                        * (unit[41] & 0x1FF) >> 7;
                            }
                            break;
                        case 10:
                            if (cmd[1] != 0) {
                                activeFlags |= unit[14];
                            } else {
                                activeFlags &= ~unit[14];
                            }
                            break;
                        case 11:
                            addPoints(teams[j], cmd[1]);
                            break;
                        case 12: {
                            int[] target = findNearestOpponent(unit, j);
                            int i1;
                            // Folds the angular gap into 0..128 on the 256-step circle. For
                            // example, 250 and 10 give 240, which becomes 16.
                            if ((i1 = unit[58] - (unit[30] << 3)) < 0) {
                                i1 = -i1;
                            }
                            if (i1 > 128) {
                                i1 = 256 - i1;
                            }
                            // The target is dropped when it is farther than cmd[1] or more than 32
                            // steps off the heading.
                            if (unit[24] > cmd[1] || i1 > 32) {
                                unit[24] = -1;
                                unit[39] = -1;
                            } else {
                                applyActionState(target, teams[j ^ 1],
                                        0, 0, cmd[2]);
                                unit[39] = target[10];
                            }
                            break;
                        }
                        case 13: {
                            unit[56] = 1;
                            int d = unit[30] << 3;
                            unit[6] = sinTable[d] * (unit[54] & 0x1FF) >> 7;
                            unit[7] = sinTable[d + 64 & 0xFF]
                                    * (unit[54] & 0x1FF) >> 7;
                            break;
                        }
                        case 14:
                            unit[0] += (cmd[1] >> 12)
                                    * sinTable[unit[50 + cmd[2]]] >> 4;
                            unit[1] += (cmd[1] >> 12)
                                    * sinTable[unit[50 + cmd[2]] + 64 & 0xFF] >> 4;
                            break;
                        case 15: {
                            int ballOffset = (cmd[1] == 255) ? 5
                                    : cmd[1];
                            ball[13] = sinTable[unit[30] << 3]
                                    * ballOffset;
                            ball[14] = sinTable[(unit[30] << 3) + 64
                                    & 0xFF] * ballOffset;
                            break;
                        }
                        case 16:
                            if (cmd[1] == 3) {
                                unit[30] = (unit[30] - (unit[50 + cmd[2]] << 2) & 0x1F);
                            }
                            break;
                        case 17:
                            unit[50 + cmd[1]] = unit[cmd[2]];
                            break;
                        case 18:
                            unit[cmd[2]] = unit[50 + cmd[1]];
                            break;
                        case 19:
                            if (cmd[1] == 0) {
                                ball[cmd[2]] = cmd[3];
                            } else if (cmd[1] == 1) {

                                unit[cmd[2]] = cmd[3];

                            }
                            break;
                        case 20: {
                            int s;
                            int t;
                            // The side depends on unit[0] being below 3145728 (48 << 16). t is 0
                            // or 6291456 (96 << 16) accordingly.
                            if ((s = unit[0] < 3145728 ? 0 : 1) == 0) {
                                t = 0;
                            } else {
                                t = 6291456;
                            }
                            int u;
                            int d;
                            if (unit[39] < 0) {
                                if ((d = unit[30]) == 28 || d == 0 || d == 4) {
                                    d = 1310720;
                                } else if (d == 12 || d == 16 || d == 20) {
                                    d = -1310720;
                                } else {
                                    d = 655360 * unit[29];
                                    unit[30] = j * 16;
                                }
                                u = unit[1] + d;
                            } else {
                                u = players[j ^ 1][unit[39]][1];
                            }
                            int v;
                            int w = ((v = u - unit[1]) << 1) + unit[1];
                            int x = t - unit[0] >> 8;
                            int y = v >> 8;
                            d = angleLookup(x, y);
                            int z = (x * x + y * y) >> 15;
                            updateHeading(unit, unit[0], w);
                            int f = isqrt(z);
                            v = unit[13] << 16;

                            int m;
                            int n;
                            if (ball[8] < 200) {
                                n = f << 16;
                                m = ((v >> 8) * (v >> 8) >> 8) * 244 >> 1;
                                n += m;
                                // Avoids dividing by zero when unit[13] was 0.
                                if (v == 0) {
                                    v = 1;
                                }
                                m = n / v;
                                m *= 40;
                            } else {
                                n = f << 16;
                                m = ((v >> 8) * (v >> 8) >> 8) * 256 >> 1;
                                n += m;
                                if (v == 0) {
                                    v = 1;
                                }
                                m = n / v;
                                m *= 32;
                            }

                            kickBall(unit, d, 350 + m);
                            // The countdown above now takes 1000 decrements to expire.
                            unit[13] = 1000;
                            break;
                        }
                        case 21: {
                            int x = ball[0] + ball[6] - unit[0] >> 8;
                            int y = ball[1] + ball[7] - unit[1] >> 8;
                            int d = angleLookup(x, y);
                            // Rounds d to the nearest multiple of 32 and turns it into a heading
                            // that is a multiple of 4. d = 50 gives 8, and d = 250 wraps to 0.
                            unit[30] = (d + 16 & 0xE0) >> 3;
                            unit[6] = sinTable[d] * (unit[41] & 0x1FF) >> 7;
                            unit[7] = sinTable[d + 64 & 0xFF]
                                    * (unit[41] & 0x1FF) >> 7;
                            break;
                        }
                        case 22:
                            shootBall(unit, j, 10, cmd[1]);
                            break;
                        case 23:
                            if (unit[20] == 1) {
                                int d;
                                if (unit[10] == 2) {
                                    d = 1;
                                } else {
                                    d = 2;
                                }
                                passBall(unit, j, -1, d);
                                activePlayers[j] = players[j][d];
                                activePlayers[j][26] = 30;
                            }
                            break;
                        case 25:
                            if (unit[39] >= 0
                                    && players[j ^ 1][unit[39]][17] == 27
                                    && unit[20] == 1) {
                                teams[j][11]++;
                                if (++teams[j][9] > 3) {
                                    teams[j][9] = 3;
                                }
                            }
                            break;
                        case 26:
                            ball[6] = sinTable[unit[30] << 3]
                                    * (unit[41] + 20) >> 7;
                            ball[7] = sinTable[(unit[30] << 3) + 64
                                    & 0xFF] * (unit[41] + 20) >> 7;
                            break;
                        case 27: {
                            int dd = unit[30] << 3;
                            int d;
                            if ((d = unit[39]) != -1) {
                                int e = angleLookup(
                                        unit[0]
                                                - players[j ^ 1][d][0] >> 8,
                                        unit[1]
                                                - players[j ^ 1][d][1] >> 8);
                                // The sign of the difference picks the turn direction. A gap
                                // beyond half the circle flips it.
                                if ((e -= dd) > 0) {
                                    d = 1;
                                } else {
                                    d = -1;
                                }
                                if (e < -128 || e > 128) {
                                    d *= -1;
                                }
                                dd = (d * 64 + (unit[30] << 3)) & 255;
                            } else {
                                dd -= 64;
                                dd &= 255;
                            }
                            unit[50 + cmd[1]] = dd;
                            unit[50 + cmd[2]] = d;
                            break;
                        }
                        case 28: {
                            int d;
                            int s;
                            if ((d = unit[39]) != -1) {
                                if ((s = unit[0] < 3145728 ? 0 : 1) == 0) {
                                    // Clearing the low 5 bits ignores x differences within the
                                    // same 32-unit band.
                                    if ((players[j ^ 1][d][0] >> 5 << 5) > (unit[0] >> 5 << 5)) {
                                        unit[39] = -1;
                                    }
                                } else if ((players[j ^ 1][d][0] >> 5 << 5) < (unit[0] >> 5 << 5)) {
                                    unit[39] = -1;
                                }
                            }
                            break;
                        }
                        case 29:
                            captionTimer = 30;
                            captionIndex = cmd[1];
                            break;
                        case 30:
                            for (int k = 0; k <= 1; k++) {
                                for (int e2 = 1; e2 <= 3; e2++) {
                                    if (!(e2 == unit[10] && k == possessionSide)) {
                                        int x = players[k][e2][0]
                                                - unit[0] >> 8;
                                        int y = players[k][e2][1]
                                                - unit[1] >> 8;
                                        if ((x * x + y * y) >> 16 < cmd[1]) {
                                            applyActionState(
                                                    players[k][e2],
                                                    teams[k], 0, 0,
                                                    cmd[2]);
                                        }
                                    }
                                }
                            }
                        // Case 30 falls through here with no further effect.
                        default:
                            break;
                        }

                        unit[49]++;
                    } while (cmd[0] != 8 && cmd[0] != 9);
                }

                if (unit[20] != 0) {
                    pf = true;
                }
                a >>= 1;
            }
        }

        // No unit holds unit[20] any more, so the shared flag in ball[10] is cleared.
        if (ball[10] == 1 && !pf) {
            ball[10] = 0;
        }

        if (ball[10] == 0) {
            if (activePlayers[0][20] == 1 && activePlayers[0][10] != 0) {
                activePlayers[0][20] = 0;
            } else if (activePlayers[1][20] == 1 && activePlayers[1][10] != 0) {
                activePlayers[1][20] = 0;
            }
        }

        int r = 0;
        for (int i = 3; i >= 0; i--) {
            for (int j = 0; j <= 1; j++) {
                if (players[j][i][20] == 1) {
                    r++;
                }
            }
        }
        // With more than one holder, unit[20] is cleared for slots 1 to 3 of both teams, and slot
        // 0 keeps it.
        if (r > 1) {
            for (int i = 3; i > 0; i--) {
                for (int j = 0; j <= 1; j++) {
                    players[j][i][20] = 0;
                }
            }
        }
    }

    /**
     * Rebuilds ball[6..7] from the direction between the unit and ball[0..1], scaled by
     * half the old vector's length.
     */
    private static void deflectBall(int[] unit) {
        int a = angleLookup(ball[6] >> 8, ball[7] >> 8);
        int b = sinTable[a & 255];
        int c = sinTable[a + 64 & 255];
        a = isqrt(((ball[6] >> 8) >> 8) * ((ball[6] >> 8) >> 8) + ((ball[7] >> 8) >> 8)
                * ((ball[7] >> 8) >> 8));
        int f = a >> 1;
        a = unit[0] - ball[0] >> 8;
        int d = unit[1] - ball[1] >> 8;
        a = angleLookup(a, d);
        int e = sinTable[a];
        int g = sinTable[a + 64 & 255];
        a = (e >> 4) * (b >> 4) >> 8;
        a += (g >> 4) * (c >> 4) >> 8;
        a >>= 7;
        b = a * (e >> 8) - b;
        c = a * (g >> 8) - c;
        ball[6] = b * f;
        ball[7] = c * f;
        ball[8] += 262143;
    }

    /**
     * Sets ball[6..7] to table direction angle scaled by power/128. It also releases the unit's hold
     * in unit[20].
     */
    private static void kickBall(int[] unit, int angle, int power) {
        ball[6] = (sinTable[angle] * power) >> 7;
        ball[7] = (sinTable[angle + 64 & 255] * power) >> 7;
        ball[8] = 0;
        kickLockTimer = 8;
        lastKicker = unit[14];
        unit[20] = 0;
        ball[10] = 0;
        resetState();
    }

    /**
     * Returns the closest unit of the other team that is not in state 16 or 27. If none is closer
     * than 20000, it returns slot 0 of that team, and unit[24] and unit[58] keep their old values.
     */
    private static int[] findNearestOpponent(int[] unit, int side) {
        int[] target = players[side ^ 1][0];
        int dist = 20000;
        for (int k = 0; k <= 3; k++) {
            if (players[side ^ 1][k][17] != 16
                    && players[side ^ 1][k][17] != 27) {
                int dx = players[side ^ 1][k][0] - unit[0] >> 8;
                int dy = players[side ^ 1][k][1] - unit[1] >> 8;
                int z;
                if ((z = dx * dx + dy * dy >> 16) < dist) {
                    target = players[side ^ 1][k];
                    unit[24] = dist = z;
                    unit[58] = angleLookup(dx, dy);
                }
            }
        }
        return target;
    }

    /**
     * Returns true when the unit may not engage now, which the caller stores into ballLoose.
     * Otherwise the unit takes over: possessionSide becomes j, activePlayers[j] becomes this unit, and
     * false is returned.
     */
    private static boolean tryTakeBall(int[] unit, int j) {
        int h = unit[17];
        soundEnabled = false;
        if (ball[11] == 1 && ball[12] != unit[10]) {
            resetState();
        }
        if (unit[10] != 0) {
            ball[17] = 0;
            if (unit[27] > 0 && h != 5 && h != STATUS_SPECIAL && h != 16
                    || h == STATUS_SPECIAL && unit[40] == 1) {
                return true;
            }
        }
        if (currentSubMode == 256 && actionDuration < 30) {
            actionDuration = 30;
        }
        ball[17] = 0;
        lastTouchSlot = unit[10];
        lastKicker = -1;
        // On a change of team, the previous team's holder in special status is sent to action 12.
        if (possessionSide != j) {
            teams[possessionSide][9] = 1;
            switchSlot = 1;
            if (activePlayers[possessionSide][17] == STATUS_SPECIAL) {
                applyActionState(activePlayers[possessionSide],
                        teams[possessionSide], 0, 0, 12);
            }
        }
        possessionSide = j;
        ball[10] = 1;
        ball[11] = 0;
        ball[2] = 0;
        ball[6] = 0;
        ball[7] = 0;
        ball[8] = 0;
        ball[13] = sinTable[unit[30] << 3] * 5;
        ball[14] = sinTable[(unit[30] << 3) + 64 & 0xFF]
                * 5;
        activePlayers[j] = unit;
        resetState();
        unit[20] = 1;
        if (h == STATUS_SPECIAL) {
            addPoints(teams[j], 500);
            if (unit[39] >= 0
                    && players[j ^ 1][unit[39]][17] == 27) {
                // Capped at 3.
                if (++teams[j][9] > 3) {
                    teams[j][9] = 3;
                }
                teams[j][11]++;
            }
        }
        if (unit[10] == 0) {
            ball[15] = 12;
            ball[16] = 16;
            boolean withKeeper = h < 17 || h > 20 || currentSubMode != 32;
            setActionMode(teams[0], 10, withKeeper);
            setActionMode(teams[1], 10, withKeeper);
            setSubMode(64);
        } else if (unit[21] != 1) {
            applyActionState(unit, teams[j], 0, 0, 6);
        }
        return false;
    }

    /**
     * Places the four units of both teams at kickoffX and kickoffY, facing action 2.
     */
    private static void initUnits() {
        for (int j = 0; j <= 1; j++) {
            for (int i = 0; i < 4; i++) {
                int[] unit = players[j][i];
                int x = kickoffX[i];
                int y = kickoffY[i];
                if (teams[j][4] == 0) {
                    // Mirrors y as 10485760 - y (160 << 16) for a team whose teams[j][4] is
                    // 0.
                    y = 10485760 - y;
                }
                setPosition(unit, x, y);
                applyActionState(unit, teams[j], 0, 0, 2);
                // Team 0 starts with heading 0 and team 1 with 16, half of the 32 steps.
                unit[30] = j * 4 << 2;
                unit[22] = 32;
            }
        }
    }

    private static final int GOAL_ICONS = 127;
    private static final int LEFT_GOAL_ICONS = 126;
    private static final int RIGHT_GOAL_ICONS = 125;
    private static final int NO_SPRITE = 255;

    private static final int CORNER_TOP = 0;
    private static final int CORNER_RIGHT = 1;
    private static final int CORNER_BOTTOM = 2;
    private static final int CORNER_LEFT = 3;

    private static void retreatPlayers() {
        //  send the players of both teams to their retreat positions

        for (int side = 0; side <= 1; side++) {
            for (int slot = 0; slot < 4; slot++) {
                //  valid slots are 0 - 3

                int[] player = players[side][slot];

                // Slot 0 is left where it is while its field [20] is 1; only the other slots are
                // repositioned then.
                if (slot == 0 && player[20] == 1)
                    continue;

                int targetX = retreatX[slot];
                int targetY = retreatY[slot];

                if (side != possessionSide)
                    targetY += 40;

                if (teams[side][4] == 0) {
                    // The y offset is mirrored inside the 160-unit field (16.16 fixed point) for a
                    // team whose [4] is 0, so both teams place their players relative to their
                    // own end.
                    targetY = (160 << 16) - targetY;
                }

                applyActionState(player, teams[side],
                                 targetX, targetY, 3);
            }
        }
    }

    private static void renderScene(Graphics g) {
        //  copy the tracked object's state
        System.arraycopy(cameraTarget, 0, cameraFocus, 0, 10);

        //  offset view
        if (ball[10] == 1 && activePlayers[possessionSide] != null &&
            (currentSubMode & 0x20) != 0) {
            cameraFocus[1] +=
                (activePlayers[possessionSide][29] * 18) << 16;
        }

        //  get projected screen coords
        isOnScreen(cameraFocus, 0, 0);

        int focusX = cameraFocus[3];
        int focusY = cameraFocus[4];

        // A value of 1 << 30 marks the view as not yet placed, so the first frame snaps straight
        // to the focus instead of sliding there.
        if (scrollX == 1 << 30) {
            //  initialize view coords based on projected coordinates
            scrollX = focusX;
            scrollY = focusY;
        }

        //  get vector from current viewpoint to projected view position
        int slideX = focusX - scrollX;
        int slideY = focusY - scrollY;

        // The view closes half the remaining gap each frame, capped at 8 pixels: a gap of 40 moves
        // 8, a gap of 6 moves 3, and a gap of 1 moves 0.
        slideX >>= 1;
        slideY >>= 1;

        //  limit scrolling speed

        if (slideX > 8)
            slideX = 8;

        if (slideY > 8)
            slideY = 8;

        if (slideX < -8)
            slideX = -8;

        if (slideY < -8)
            slideY = -8;

        //  new view position is old position plus delta
        scrollX += slideX;
        scrollY += slideY;

        //  center on the focus point (64,64 in the center of the view)

        int mx = scrollX - 64;
        int my = scrollY - 64;

        //  check stage boundaries
        if (mx >= mapWidth * 8 - 128) {
            mx = mapWidth * 8 - 128 - 1;
        }

        if (mx < 0)
            mx = 0;

        if (my >= mapHeight * 8 - 128)
            my = mapHeight * 8 - 128 - 1;

        if (my < 0)
            my = 0;

        //  draw the terrain into a view that starts at mx,my
        drawTerrain(mx, my, g);

        g.setClip(0, 0, 128, 128);

        int i;

        //  sort all ordering items and queue them for drawing

        //  players
        for (int side = 0; side <= 1; side++) {
            for (i = 0; i <= 3; i++) {
                int[] player = players[side][i];

                if (isOnScreen(player, mx, my)) {
                    // The queue code packs slot and side as (slot << 1) | side, giving 0..7; the
                    // draw loop unpacks it with & 1 and >> 1.
                    queueDrawItem(player[4], (i << 1) | side);
                }
            }
        }

        // ball
        if (isOnScreen(ball, mx, my)) {
            // 22 is the ball's code and must stay clear of the player codes 0..7 and the icon codes
            // 125..127.
            queueDrawItem(ball[4], 22);
        }

        //  cursor

        if (controlledPlayer != null) {
            if (isOnScreen(controlledPlayer, mx, my)) {
                drawSpriteFrame(g, spriteImages[6], dataChunks[6], 0 +
                                teams[0][9], controlledPlayer[3] - 10,
                                controlledPlayer[4] - 5, 4, 0);
            } else {
                // An object that is not visible is pinned to the view border so the edge arrow
                // drawn after the overlay points at it.
                clampToScreen(controlledPlayer);
            }
        }

        //  save focus entity
        if (focusEntity != null)
            passTarget = focusEntity;

        if (passTarget != null && possessionSide == 0) {
            if (isOnScreen(passTarget, mx, my)) {
                drawSpriteFrame(g, spriteImages[6], dataChunks[6], 0,
                                passTarget[3] - 10, passTarget[4] - 5,
                                4, 0);
            } else {
                clampToScreen(passTarget);
            }
        }

        //  goal icons
        queueDrawItem(goalIconPositions[7] - my + dataChunks[12][13],
                      GOAL_ICONS);

        // Icon groups beyond the goal set are queued only while ball[0] is below 36 in
        // 16.16; the left goal set needs y below 0, the right goal set y above 159.
        if (ball[0] < (36 << 16)) {
            if (ball[1] < 0) {
                queueDrawItem(leftGoalIconPositions[6] - my, LEFT_GOAL_ICONS);
            } else if (ball[1] > MAP_MAX_Y) {
                queueDrawItem(rightGoalIconPositions[6] - my, RIGHT_GOAL_ICONS);
            }
        }

        //  draw everything down the queue

        for (i = 0; i < 37; i++) {
            // 255 (a byte of -1) marks an empty slot. Each drawn slot is reset to -1, so the queue
            // starts empty on the next frame.
            int code = drawQueue[i] & 255;

            if (code != NO_SPRITE) {
                drawQueue[i] = -1;

                // regular sprite

                if (code < 8) {
                    int[] player = players[code & 1][code >> 1];
                    int ibase = pickSpriteIndex(player);

                    drawSpriteFrame(g, spriteImages[2 + (code & 1)],
                                    dataChunks[2], ibase, player[3], player[4] -
                                    player[5] + 3, 6, 0);
                }

                //  ball
                else if (code == 22) {
                    int px = ball[3] - 2;
                    int py = ball[4] - 2 - ball[5];
                    g.setClip(px, py, 4, 4);

                    if (ball[1] >= 0 &&
                        ball[1] <= MAP_MAX_Y) {
                        drawSpriteFrame(g, spriteImages[9], dataChunks[9], 7,
                                        px, py, 4, 0);
                    } else {
                        drawSpriteFrame(g, spriteImages[9], dataChunks[9], 8,
                                        px, py, 4, 0);
                    }
                }

                //  group of goal icons
                else if (code == GOAL_ICONS) {
                    int minIcon, iconMax, imode;

                    // The upper half of the 160-unit field shows goal icons 0..5, the lower half
                    // icons 10..15.
                    if ((ball[1] >> 16) < 80) {
                        minIcon = 0;
                        iconMax = 10;
                        imode = 0;
                    } else {
                        minIcon = 10;
                        iconMax = 20;
                        imode = 1;
                    }

                    drawIconSet(g, minIcon, iconMax, imode, goalIconCodes,
                                goalIconPositions, mx, my);
                }

                //  group of left goal icons
                else if (code == LEFT_GOAL_ICONS) {
                    drawIconSet(g, 0, 3, 0, leftGoalIconCodes,
                                leftGoalIconPositions, mx, my);
                }

                //  group of right goal icons
                else if (code == RIGHT_GOAL_ICONS) {
                    drawIconSet(g, 0, 3, 1, rightGoalIconCodes,
                                rightGoalIconPositions, mx, my);
                }
            }
        }

        //  draw ground
        drawGround(mx, my, g);

        //  draw hud

        drawHud(g, false);

        g.setClip(0, 0, 128, 128);

        g.drawImage(backBuffer, 0, 0, 20);

        //  print all messages

        drawOverlay(g);

        //  edge arrows for off-screen objects
        if (controlledPlayer != null && controlledPlayer[9] == 0) {
            drawSpriteFrame(g, spriteImages[6], dataChunks[6],
                            controlledPlayer[57] + 4, controlledPlayer[3],
                            controlledPlayer[4], 4, 0);
        }

        if (passTarget != null && passTarget[9] == 0 && possessionSide == 0) {
            drawSpriteFrame(g, spriteImages[6], dataChunks[6],
                            passTarget[57] + 8, passTarget[3],
                            passTarget[4], 4, 0);
        }
    }

    /**
     * Draws icons from minIcon up to iconMax - 1, but mode 0 stops after index 5 and mode 1 after
     * index 15. Positions are interleaved x,y pairs.
     */
    private static void drawIconSet(Graphics g, int minIcon, int iconMax,
                                    int imode, byte[] codes, int[] positions,
                                    int mx, int my) {
        // draw a range of icons

        while (minIcon < iconMax) {
            // icon frame
            byte code = codes[minIcon];

            // icon position
            int ix = positions[(minIcon * 2)] - mx;
            int iy = positions[1 + (minIcon * 2)] - my;

            drawSpriteFrame(g, spriteImages[12], dataChunks[12], code, ix,
                            iy, 4, 0);

            // mode 0 stops after index 5
            if (imode == 0 && minIcon >= 5)
                break;

            // mode 1 stops after index 15
            if (imode == 1 && minIcon >= 15)
                break;

            minIcon++;
        }
    }

    private static void drawOverlay(Graphics g) {
        int ind = -1;

        g.setClip(0, 0, 128, 128);

        // Only the exact values 1, 16 and 8 show an emblem; any other value, including combined
        // bits, shows none.
        if (currentSubMode == 1)
            ind = 0;

        if (currentSubMode == 16)
            ind = 8;

        if (currentSubMode == 8)
            ind = 7;

        GameUi.setTextCase(3);

        // Entry 0 of a text holds its length; the characters start at 1. 1 | 16 is HCENTER | TOP.
        if (ind >= 0)
            GameUi.drawCasedText(g, emblemData[ind], 1, emblemData[ind][0],
                                 64, 64, 1 | 16);

        //  menu indicator
        GameUi.drawText(3, g, "*".getBytes(), 0, 1, 116, 120,
                        20);

        //  message
        if (captionTimer > 0) {
            GameUi.drawCasedText(g, messageTexts[captionIndex], 1,
                                 messageTexts[captionIndex][0], 64, 32,
                                 1 | 16);
        }
    }

    /**
     * Maps an object's state [22] to a frame in the player sheet; [30] is a direction in steps of 4
     * (0..28) and [15] an index whose value >> 2 picks a walkCycle entry.
     */
    private static int pickSpriteIndex(int[] unit) {
        int ibase = 0;

        switch (unit[22]) {
        case 0:
            // (unit[30] & 31) >> 4 gives 0 for directions 0..12 and 1 for 16..28.
            ibase = ibase + ((unit[30] & 31) >> 4);
            break;

        case 4:
            if (unit[23] == 1)
                ibase = 4;
            else
                ibase = 6;

            if (unit[17] == 19 || unit[17] == 20)
                ibase = 3;

            break;

        case 6:
            if (unit[23] == 1)
                ibase = 5;
            else
                ibase = 7;

            if (unit[17] == 19 || unit[17] == 20)
                ibase = 1;

            break;

        case 0x08:
            ibase = 0x08;
            ibase += ((unit[30] * 3) >> 2);
            ibase += walkCycle[unit[15] >> 2];
            break;

        case 32:
            ibase = 32;
            ibase = ibase + ((unit[30] & 31) >> 2);
            break;

        case 40:
            ibase = 40;
            ibase = ibase + (unit[30] >> 2);
            break;

        case 0xc8:
            ibase = unit[15];
            break;

        case 0xfe:
            int[] frameKinds = new int[]{0, 1, 1, 3, 3, 1, 1, 0};
            // unit[15] >> 1 must be 0..7 to stay inside frameKinds.
            int ip = frameKinds[unit[15] >> 1];

            if (ip == 1) {
                ibase = 32;
                ibase = ibase + ((unit[30] & 31) >> 3);
            } else {
                ibase = 0x08;
                ibase += ((unit[30] * 3) >> 2);
                ibase += walkCycle[ip];
            }

            break;

        case 0xff:
            ibase = 0x00;
            ibase += ((unit[30] & 31) >> 4);
            break;
        }

        return ibase;
    }

    /**
     * Pins an off-screen object to the view border and stores which edge in [57], or -1 when it is
     * inside. Left and right take priority over top and bottom. The edge value is later added to 4
     * or 8 to choose an arrow frame.
     */
    private static void clampToScreen(int[] ao) {
        int edge = -1;
        int ax = ao[3];
        int ay = ao[4];

        if (ax < 0) {
            ax = 0;
            edge = CORNER_LEFT;
        } else {
            if (ax > 119) {
                ax = 119;
                edge = CORNER_RIGHT;
            } else {
                if (ay < 0) {
                    ay = 0;
                    edge = CORNER_TOP;
                } else {
                    if (ay > 119) {
                        ay = 119;
                        edge = CORNER_BOTTOM;
                    }
                }
            }
        }

        // For a side edge y was never checked above, so it is limited here to 0..118.
        if (edge == CORNER_LEFT || edge == CORNER_RIGHT) {
            if (ay < 0)
                ay = 0;

            if (ay > 118)
                ay = 118;
        }

        ao[3] = ax;
        ao[4] = ay;

        ao[57] = edge;
    }

    /**
     * Queue slots are buckets of 4 pixels of screen y, drawn in ascending order, so lower objects
     * cover higher ones. On collision the search moves away from the middle: down the queue above
     * y 64, up it otherwise. It relies on a free slot existing in that direction.
     */
    private static void queueDrawItem(int y, int code) {
        int c = y >> 2;

        if (c < 0)
            c = 0;

        //  find a free slot, searching away from the screen middle
        while (drawQueue[c] >= 0) {
            if (y < 64)
                c++;
            else
                c--;
        }

        drawQueue[c] = (byte) code;
    }

    private static void drawHud(Graphics g, boolean fullHUD) {
        int scorel = 0;

        GameUi.setTextCase(3);

        g.setClip(0, 0, 128, 128);

        if (fullHUD) {
            scorel = 12 + GameUi.textWidth(3, charBuffer, 0, 6);

            GameUi.drawImageBar(g, spriteImages[9], dataChunks[9], 4, 0, 1, 2,
                                12, scorel + 12, 2, false);

            GameUi.drawImageBar(g, spriteImages[9], dataChunks[9], 4, 0, 1, 2,
                                128 - scorel - 12, 116, 2, false);

            drawSpriteFrame(g, spriteImages[8], dataChunks[8],
                            teams[0][10], 0, 2, 4, 0);

            drawSpriteFrame(g, spriteImages[8], dataChunks[8],
                            teams[1][10], 128 - 24, 2, 4, 0);
        }

        // The spacing of font 3 is zeroed only for the numbers and must be restored, since the
        // overlay uses the same font.
        int savedSpacing = GameUi.fontSpacing[3];
        GameUi.fontSpacing[3] = 0;

        drawNumber(g, 25, 2 + (dataChunks[9][1] - 2), 36, 6,
                  teams[0][6]);

        drawNumber(g, 128 - 24, 2 + (dataChunks[9][1] - 2), 40, 6,
                  teams[1][6]);

        GameUi.fontSpacing[3] = savedSpacing;

        if (fullHUD) {
            //  bars for both sides
            int max;

            max = scorel - 12 - 3;

            g.setClip(0, 0, 128, 128);

            int offset = -1;

            for (int i = 0; i <= 1; i++) {
                // The bar length is max * value / 100. The shifts by 16 cancel out, e.g. max 30
                // and value 50 give 15.
                int ip = max * (teams[i][7] << 16) / (100 << 16);
                // The counter advances once per side, so it steps by 2 per frame and a full bar
                // shows the bright colours in half of its 0..15 cycle.
                blinkCounter = (blinkCounter + 1) & 0xf;

                int sc;
                int col2;

                //  a full bar blinks
                if (teams[i][7] == 100 && blinkCounter > 7) {
                    col2 = 0xff242c;
                    sc = 0xffff00;
                } else {
                    col2 = 0xbd6b0c;
                    sc = 0xe58c21;
                }

                g.setColor(col2);

                // With offset -1 the left bar starts at x 24 and grows right. With offset 1 the
                // right bar ends at x 104 and grows left by subtracting ip.
                g.fillRect(128 * i - 24 * offset - i * ip, 3, ip, 5);

                g.setColor(sc);

                g.fillRect(128 * i - 24 * offset - i * ip, 5, ip, 2);

                offset += 2;
            }
        }

        drawNumber(g, 3, 2 + 25, 36, 2, teams[0][5]);
        drawNumber(g, 128 - 3, 2 + 25, 40, 2, teams[1][5]);

        drawPowerBar(g, shotPower, 10, 108);

        //  draw shade across the top and bottom
        if (currentSubMode == 256) {
            g.setClip(0, 0, 128, 128);
            g.setColor(0x00000);
            g.fillRect(0, 0, 128, letterboxHeight);
            g.fillRect(0, 128 - letterboxHeight, 128, letterboxHeight);
        }
    }

    private static void drawPowerBar(Graphics g, int percent, int x, int y) {
        int barFill;

        g.setClip(0, 0, 128, 128);

        GameUi.drawImageBar(g, spriteImages[9], dataChunks[9], 4, 3, 5, 6, x,
                            x + 40, y, false);

        g.setColor(0xBB8800);

        // The fill width is percent * 40 / 100 in 16.16, e.g. 50 gives 20. Drawing uses barFill -
        // 8, so 20 percent or less gives no visible fill.
        barFill = ((((percent) << 16) / 100) * 40) >>
                  16;

        g.fillRect(x + 4, y + 3, barFill - 8, 4);

        g.setColor(0xDDBB11);

        g.fillRect(x + 4, y + 4, barFill - 8, 2);

        drawSpriteFrame(g, spriteImages[9], dataChunks[9], 4, x + 18, y,
                        4, 0);
    }

    private static void drawNumber(Graphics g, int x, int y, int anchor,
                                  int digits, int value) {
        GameUi.formatNumber(value, 0, digits, false, true);
        GameUi.drawCasedText(g, GameUi.textBuffer, 0, digits, x,
                             y, anchor);
    }

    /**
     * Projects the 16.16 world position and writes screen x,y to [3],[4], the height in pixels to
     * [5] and visibility to [9]. The screen coordinates are relative to the view origin mx,my.
     */
    private static boolean isOnScreen(int[] ao, int mx, int my) {
        //  project the world position to screen coordinates
        int depth = (ao[0] >> 4) * 16;
        int rowY = (65536 - (6291456 - depth) / 192 >> 8) * (depth >> 8);

        int sx = ((ao[1] - 5242880 >> 8) *
                  (12386304 - (6291456 - rowY >> 8) * 192 >> 8) / 80 >> 16) +
                 189;

        sx += 8;

        int sy = (rowY >> 16) + 48;

        ao[3] = (sx - mx);
        ao[4] = (sy - my);

        ao[5] = ao[2] >> 17;

        // Visibility allows a 10-pixel margin around the 128x128 view, so objects partly outside
        // still get drawn.
        if (ao[3] > -10 && ao[3] < 138 && ao[4] > -10 && ao[4] < 138) {
            ao[9] = 1;
            return true;
        } else {
            ao[9] = 0;
            return false;
        }
    }

    private static void drawGround(int mx, int my, Graphics g) {
        g.setClip(0, 0, 128, 128);

        for (int i = 0; i < 4; i++) {
            g.drawImage(spriteImages[1], 7 - mx + i * 80, 128 - my, 20);
        }
    }

    private static void setMapData(Image map, byte[] data, int wide, int high) {
        tileSheet = map;
        mapTiles = data;
        mapWidth = wide;
        mapHeight = high;
    }

    /**
     * Draws 17x17 tiles of 8 pixels, starting 1..8 pixels left of and above the view, so partial
     * tiles at both edges are covered.
     */
    private static void drawTerrain(int vx, int vy, Graphics g) {
        //  render every visible level tile from the map data

        int sx = -1 - (vx & 0x07);
        int sy;
        g.setClip(0, 0, 128, 128);

        g.setColor(0x6e5d4c);
        g.fillRect(0, 0, 128, 128);

        int index;
        int skipIndex = -1;

        for (int x = 0; x < 16 + 1; x++) {
            sy = -1 - (vy & 0x07);

            // The index starts one row above, because the inner loop adds mapWidth before each
            // read.
            index = (vy >> 3) * mapWidth + (vx >> 3) + x - mapWidth;

            for (int y = 16 + 1; y > 0; y--) {
                index += mapWidth;

                int tileFrame = mapTiles[index] & 255;

                //  index in tiles by 8 bits

                tileFrame = tileFrame << 3;

                // Tile 0 is empty and shows the fill colour. Otherwise the value picks sheet
                // column v >> 4 and row v & 15: tile 35 is drawn from x 16, y 24.
                if (tileFrame != 0) {
                    //  special tiles
                    if (tileFrame == 2040) {
                        g.setClip(sx, sy, 8 * 5, 8 * 3);
                        g.drawImage(scratchImage, sx, sy, 20);
                        // Tile 255 anchors a 5x3-tile block from scratchImage. The tile four
                        // columns to the right is recorded so its own redraw is skipped when both
                        // are in view.
                        skipIndex = index + 4;
                    } else if (tileFrame == 2032) {
                        // Tiles 254 and 253 redraw the block from 4 columns back, which keeps it
                        // visible when its anchor has scrolled off the left edge.
                        if (index != skipIndex) {
                            g.setClip(sx - 32, sy, 8 * 5, 8 * 3);
                            g.drawImage(scratchImage, sx - 32, sy, 20);
                        }
                    } else if (tileFrame == 2024) {
                        if (index != skipIndex) {
                            g.setClip(sx - 24, sy, 8 * 4, 8 * 3);
                            g.drawImage(scratchImage, sx - 32, sy, 20);
                        }
                    } else {
                        //  normal tile
                        g.setClip(sx, sy, 8, 8);
                        g.drawImage(tileSheet, sx - ((tileFrame >> 7) << 3),
                                    sy - (tileFrame & 127), 20);
                    }
                }

                sy += 8;
            }

            sx += 8;
        }
    }

    private static void setPosition(int[] ao, int x, int y) {
        ao[0] = x;
        ao[1] = y;
    }

    private static void updateHeading(int[] ao, int tx, int ty) {
        // The offsets are whole units (16.16 shifted down).
        int lt = tx - ao[0] >> 16;
        int lr = ty - ao[1] >> 16;

        int lq = isqrt(lt * lt + lr * lr);
        int vlaz = angleLookup(lt, lr);

        // Once the distance exceeds 35, [56] stays set here and selects the alternate speed and
        // angle fields [54] and [55].
        if (lq > 35)
            ao[56] = 1;

        int alr = ao[41] & 0x1ff;
        int aly = ao[38];

        if (ao[56] != 0) {
            alr = ao[54] & 0x1ff;
            aly = ao[55];
        }

        int lx = (lq * aly) >> 8;

        ao[13] = lx;

        ao[6] = ((sinTable[vlaz] * alr) >> 7);
        // Index + 64 is a quarter turn on the 256-step circle, giving the second velocity
        // component.
        ao[7] = ((sinTable[(vlaz + 64) & 255] * alr) >> 7);

        // [15] becomes a random 0, 4, 8 or 12.
        lx = nextRandom() & 255;
        lx = lx & 3;
        lx = lx << 2;

        ao[15] = lx;

        // The heading is rounded to one of eight sectors and stored as 0, 4, ... 28; e.g. 40
        // becomes 56 & 224 = 32, then 4.
        lx = (vlaz + 16) & 255;
        lx = lx & 224;
        lx = lx >> 3;

        ao[30] = lx;

        activeFlags |= ao[14];
    }

    private static boolean shootBall(int[] shooter, int side, int postOffset,
                                    int power) {
        int hr = 0;
        boolean hs = false;

        teams[side][12]++;

        if (power == 0)
            power = shooter[43];

        passLocked = false;

        // own position and the opponent's position

        int posX = shooter[0];
        int posY = shooter[1] >> 8;
        int keeperX = players[side ^ 1][0][0];
        int keeperY = players[side ^ 1][0][1] >> 8;

        int edgeRow = shooter[23] == 0 ? 0 : 159;
        int xOffset = 0;
        int edgeY = edgeRow << 8;

        // where the line through both positions crosses the edge row
        int crossX;

        // Both divisions in this method are guarded so equal y values give 0 instead of dividing
        // by zero.
        if (posY - keeperY != 0) {
            crossX = posX - (posY - edgeY) *
                     ((posX - keeperX) / (posY - keeperY)) >> 8;
        } else {
            crossX = 0;
        }

        int distRight = 15360 - crossX;
        int distLeft = crossX - 9216;
        int aimX = 48 - (shooter[0] >> 16);

        int targetDx;
        int postSide;

        // The left postSide is chosen when it is the nearer non-negative distance, or whenever it is
        // negative.
        if (distLeft < distRight && distLeft >= 0 || distLeft < 0) {
            targetDx = aimX + postOffset;
            postSide = -1;
        } else {
            targetDx = aimX - postOffset;
            postSide = 1;
        }

        int pivotX = 48 + postSide * 12 << 16;
        int slope;

        if (posY - (edgeY << 8) != 0) {
            slope = (posX - pivotX) / (posY - (edgeY << 8));
        } else {
            slope = 0;
        }

        int quadrant = 0;

        if (posX > keeperX)
            quadrant = 1;

        if (posY > keeperY)
            quadrant |= 2;

        if (posX > posY)
            quadrant |= 4;

        switch (quadrant) {
        case 0:
        case 1:
            hr = slope;
            break;

        case 2:
        case 5:
            hr = 256;
            break;

        case 3:
        case 6:
            hr = 0;
            break;

        case 4:
        case 7:
            hr = -256;
            break;
        }

        int slopeDiff = hr - slope;

        if (slopeDiff != 0) {
            // intersection of the two lines, close to the opponent?
            int fullY = shooter[1];
            int meetY = (fullY - slope * (posX >> 8)) / slopeDiff;
            int meetX = meetY * hr;
            int dx = (keeperX >> 8) - meetY >> 8;
            int dy = keeperY - (meetX >> 8) >> 8;

            if (dx * dx + dy * dy < 36) {
                hs = true;
            }
        }

        int targetDy;

        if (shooter[23] == 0) {
            targetDy = -(shooter[1] >> 16);
        } else {
            targetDy = 160 - (shooter[1] >> 16);
        }

        kickBall(shooter, angleLookup(targetDx, targetDy), power);

        // Apart from the geometric test, about 93 in 256 calls take the aimed branch at random.
        if ((nextRandom() & 255) < 93) {
            hs = true;
        }

        if (hs) {
            int ms = ball[6] >> 4;
            int mg = ball[7] >> 4;

            int msh = shooter[0] >> 8;
            int mgh = shooter[1] >> 8;

            int ex = players[side ^ 1][0][0] >> 8;
            int ey = players[side ^ 1][0][1] >> 8;

            int ddx = ex - msh;
            int ddy = ey - mgh;

            int distSq = ddx * ddx + ddy * ddy;
            int speedSq = ms * ms + mg * mg >> 8;

            // travel time to the opponent
            int eta = 0;

            // The travel time is computed only when the reduced speed is non-zero. A zero or
            // non-positive result falls back to 272 * 256.
            if (speedSq >> 8 != 0)
                eta = isqrt(distSq / (speedSq >> 8));

            if (eta != 0) {
                int lm = 6144 * (256 / eta) + 71 * eta << 4;
                ball[8] = 3 * (lm >> 2) + (lm >> 10) * ((shooter[44] << 8) / 99);
            }

            if (ball[8] <= 0)
                ball[8] = 272 * 256;
        } else {
            ball[8] = 272 * 256;
        }

        ball[11] = 0;
        // Always reports success.
        return true;
    }

    private static void passBall(int[] kicker, int team, int power, int member)
    {
        shotPower = 5;
        charging = false;
        passCharged = false;
        int[] receiver = players[team][member];
        int dX = receiver[0] - ball[0] >> 8;
        int dY = receiver[1] - ball[1] >> 8;
        // dX and dY are 8.8 fixed point here, while angleLookup gets whole units.
        int aim = angleLookup(dX >> 8, dY >> 8);
        int sqr = dX * dX + dY * dY >> 16;
        int finalV = 0;
        int speed;
        // Only the sign of power is used.
        boolean lob = power < 0; // lob instead of a flat shot

        if (!lob)
        {
            int dist = isqrt(sqr);
            int rs = dist * 18841;
            int vel = (dist << 16) + ((((rs >> 8) * (rs >> 8)) >> 8) * 244 >> 1);
            int ins = vel / rs;
            speed = 350 + ins * 32;
        }
        else
        {
            // 576 is 24 squared. Example: a zero distance gives dist 24, rs 96, insert 4096 + 1536
            // = 5632 and speed 192.
            sqr += 576;
            int dist = isqrt(sqr);
            int rs = dist << 6 >> 4;
            // rs is clamped to 4..300, so lob speed stays within 8..600.
            if (rs < 4)
                rs = 4;
            if (rs > 300)
                rs = 300;
            int insert = (dist << 14) / rs;
            insert += 1536;
            speed = rs << 1;
            finalV = insert * 36408 >> 9;
        }
        kickBall(kicker, aim, speed);
        ball[8] = finalV;
        ball[11] = 1;
        ball[12] = member;
        applyActionState(receiver, teams[team], 0, 0, 5);
        // This must follow applyActionState, which resets receiver[26] to 10 and receiver[27] to 0 for
        // action 5.
        if (lob)
        {
            receiver[26] = 40;
            receiver[27] = 40;
        }
    }

    private static void initPlayer(int[] player, int[] team, int slot)
    {
        player[10] = slot;
        // By precedence the shift is (3 - slot) * 2 + team[0], so the eight members of both teams
        // own distinct bits 0..7 of activeFlags. Team 1 slot 0 gets 128, and team 0 slot 3 gets 1.
        player[14] = 1 << (3 - slot) * 2 + team[0];

        player[23] = team[4];
        // This is a direction sign: +1 for side 1, otherwise -1.
        player[29] = player[23] == 1 ? 1 : -1;
    }

    private static void resetState()
    {
        passLocked = false;
        charging = false;
        passTarget = null;
        shotPower = 5;
        passCharged = false;
        shootCharged = false;
        passTimer = 0;
    }

    private static void applyActionState(int[] actor, int[] team, int targetX, int targetY, int action)
    {
        // Team 0 never takes actions 10 or 11; they fall back to 8. Action -1 maps to 2.
        if (team[0] == 0 && (action == 10 || action == 11)) action = 8;
        if (action == -1) action = 2;
        // dataChunks[4] holds four bytes per action: actor[22] (unsigned), actor[21], actor[18],
        // and a flag byte.
        int offset = action * 4;
        actor[17] = action;
        actor[22] = dataChunks[4][offset + 0] & 255;
        actor[21] = dataChunks[4][offset + 1];
        actor[18] = dataChunks[4][offset + 2];
        actor[27] = 0;
        actor[15] = 0;
        actor[56] = 0;
        actor[39] = -1;
        // Flag bits: 1 turns toward the target, 2 clears this member's activeFlags bit, 4 counts in
        // team[3], 8 and 16 pick a facing, and 32 sets actor[27] to 10.
        byte flags = dataChunks[4][offset + 3];
        if ((flags & 1) != 0)
            updateHeading(actor, targetX, targetY);
        if ((flags & 2) != 0)
            activeFlags &= ~actor[14];
        if ((flags & 4) != 0)
            team[3]++;
        if ((flags & 8) != 0)
        {
            if (actor[0] < 3145728 /* 0x300000 */)
                actor[30] = 8;
            else
                actor[30] = 24;
        }
        if ((flags & 16) != 0)
        {
            if (actor[23] == 0)
                actor[30] = 16;
            else
                actor[30] = 0;
        }
        if ((flags & 32 /* 0x20 */) != 0)
            actor[27] = 10;
        if (action == 2)
        {
            int dX = ball[0] - actor[0] >> 16;
            int dY = ball[1] - actor[1] >> 16;
            int dS = dX * dX + dY * dY;
            int dir;
            // Within 3 whole units of ball (squared distance below 9), the facing follows
            // actor[23] instead of the angle.
            if (dS < 9)
            {
                if (actor[23] == 0)
                    dir = 4;
                else
                    dir = 0;
            }
            else
            {
                // Adding 16 before masking with 0xe0 rounds the angle to the nearest of eight
                // 32-unit sectors. Sectors 3..6 give direction 4, and the rest give 0.
                int octant = (angleLookup(dX, dY) + 16 & 0xe0) >> 5;
                if (octant > 2 && octant <= 6)
                    dir = 4;
                else
                    dir = 0;
            }
            actor[30] = dir << 2;
            activeFlags &= ~actor[14];
            return;
        }
        if (action == 5)
        {
            actor[26] = 10;
            return;
        }
        if (action == 6)
        {
            actor[56] = 0;
            actor[26] = 0;
            actor[35] = 0;
            actor[13] = 10000;
            actor[32] = -1;
            actor[31] = -1;
            actor[33] = -1;
            actor[20] = 1;
            actor[27] = 0;
            resetState();
            if (team[0] != 0)
            {
                actor[47] = (nextRandom() & 15) - 7;
                actor[7] = actor[29] * (actor[41] & 511) << 9;
                activeFlags |= actor[14];
                actor[6] = 0;
                if (actor[23] == 0)
                    actor[30] = 16;
                else
                    actor[30] = 0;
                ball[13] = 0;
                ball[14] = actor[29] * 5 << 16;
                return;
            }
            keyState &= ~0x10;
            int vX = actor[6];
            int vY = actor[7];
            // With zero velocity the member stops, its activeFlags bit is cleared, and the action
            // ends here.
            if (vX * vX + vY * vY <= 0)
            {
                actor[22] = 32;
                activeFlags &= ~actor[14];
                actor[6] = 0;
                actor[7] = 0;
                if (actor[23] == 0)
                    actor[30] = 16;
                else
                    actor[30] = 0;
                ball[13] = 0;
                ball[14] = actor[29] * 5 << 16;
                return;
            }
        }
        else if (action == 8)
        {
            if (team[0] != 0)
            {
                int[] opponent = activePlayers[team[0] ^ 1];
                actor[59] = 0;
                int x = actor[0] + (opponent[0] - actor[0] >> 2);
                int y = actor[1] + (opponent[1] - actor[1] >> 2);
                actor[25] = opponent[30];
                updateHeading(actor, x, y);
                return;
            }
            actor[13] = 10000;
            if ((activeFlags & actor[14]) == 0)
            {
                keyState &= ~0x10;
                actor[22] = 32;
                actor[6] = 0;
                actor[7] = 0;
                if (actor[23] == 0)
                {
                    actor[30] = 16;
                    return;
                }
                actor[30] = 0;
                return;
            }

        }
        else
        {
            if (action == 17 || action == 18)
            {
                updateHeading(actor, targetX, targetY);
                actor[27] = actor[13] * 100;
                return;
            }
            if (action == 10 || action == 11)
            {
                int x;
                int y;
                if (action == 10)
                {
                    if (ball[10] == 0)
                    {
                        x = ball[0] + (ball[6] << 2);
                        y = ball[1] + (ball[7] << 2);
                    }
                    else
                    {
                        x = ball[0];
                        y = ball[1];
                    }
                }
                else
                {
                    int[] a1 = activePlayers[team[0] ^ 1];
                    if ((activeFlags & a1[14]) != 0)
                    {
                        x = a1[0] + (a1[6] << 4);
                        y = a1[1] + (a1[7] << 4);
                    }
                    else
                    {
                        x = a1[0];
                        y = a1[1];
                    }
                }
                updateHeading(actor, x, y);
                actor[13] = 10;
                actor[25] = 40000;
                actor[26] = 8;
                return;
            }
            if (action == 16)
            {
                activeFlags |= actor[14];
                int heading = actor[30] << 3;
                int angle = angleLookup(ball[0] - actor[0] >> 8, ball[1] - actor[1] >> 8);

                // This is the difference on the 256-unit circle, folded to 0..128. The heading
                // snaps to the target angle only within 64 units, a quarter turn.
                int diff = angle - heading;
                if (diff < 0)
                    diff = -diff;
                if (diff > 128)
                    diff = 256 - diff;
                if (diff <= 64)
                    heading = angle;
                // Speed is the low 9 bits of actor[41], and the entry at heading + 64 gives the
                // other component.
                actor[6] = sinTable[heading] * (actor[41] & 511) >> 7;
                actor[7] = sinTable[heading + 64 & 255] * (actor[41] & 511) >> 7;
                actor[13] = 20;
                // Rounds the heading to 32 units and stores it divided by 8, giving 0, 4, ..., 28.
                actor[30] = (heading + 16 & 0xe0) >> 3;
                return;
            }
            if (action == 3)
            {
                // 10485760 is 160 << 16. For actor[10] 0, a y outside 0..160 whole units is
                // replaced by a raw 100 or by MAP_MAX_Y.
                if (actor[10] == 0 && (targetY < 0 || targetY >= 10485760 /* 0xa00000 */))
                {
                    if (targetY < 0)
                    {
                        updateHeading(actor, targetX, 100);
                        return;
                    }
                    updateHeading(actor, targetX, MAP_MAX_Y);
                    return;
                }
            }
            else
            {
                if (action == 12)
                {
                    actor[27] = 10;
                    return;
                }
                if (action == 9)
                {
                    actor[27] = 8;
                    return;
                }
                if (action == 26)
                {
                    actor[15] = 0;
                    actor[27] = 5;
                    actor[13] = 10;
                    actor[6] = ball[6] >> 2;
                    actor[7] = ball[7] >> 2;
                    activeFlags |= actor[14];
                    int dir = (angleLookup(ball[0] - actor[0] >> 16, ball[1] - actor[1] >> 16) + 16 & 0xe0) >> 3;
                    if (dir == 22 || dir == 8)
                        dir -= 4;
                    actor[30] = dir;
                    return;
                }
                if (action == 27)
                {
                    actor[27] = 30;
                    return;
                }
                if (action == STATUS_SPECIAL)
                {
                    activeFlags |= actor[14];
                    actor[6] = sinTable[actor[30] << 3] * (actor[41] & 511) >> 7;
                    actor[7] = sinTable[(actor[30] << 3) + 64 & 255] * (actor[41] & 511) >> 7;
                    actor[22] = 8;
                }
            }
        }
    }

    private static void initTeam(int[] team, int teamIndex, int side)
    {
        team[2] = 0;
        team[3] = 0;
        team[5] = 0;
        team[6] = 0;
        team[7] = 0;
        team[8] = 0;
        team[11] = 0;
        team[12] = 0;
        team[13] = 0;
        team[14] = 0;
        team[0] = teamIndex;
        team[4] = side;
        teams[teamIndex][9] = 1;
        for (int slot = 0; slot < 4; slot++)
            initPlayer(players[teamIndex][slot], team, slot);
    }

    private static void setActionMode(int[] team, int mode, boolean withKeeper)
    {
        team[2] = mode;
        int teamIndex = team[0];
        int[][] members = players[teamIndex];
        team[3] = 0;
        switch (mode)
        {
            case 1:
            case 8:
            case 10:
                actionDuration = 40;
                resetState();
                for (int slot = 1; slot < 4; slot++)
                    applyActionState(members[slot], team, 0, 0, 2);
                // Only the team matching possessionSide, and only when withKeeper is set, sends slot 0
                // to x 48 and y 150 (side 0) or y 10 (side 1), and makes it the active reference.
                if (possessionSide == teamIndex && withKeeper)
                {
                    int y = 10;
                    if (team[4] == 0)
                        y = 150;
                    applyActionState(members[0], team, 3145728 /* 0x300000 */, y << 16, 15);
                    activePlayers[teamIndex] = members[0];
                    focusEntity = members[0];
                    return;
                }
                break;

            case 2:
                resetState();
                for (int slot = 0; slot < 4; slot++)
                    applyActionState(members[slot], team, 0, 0, 2);
                activePlayers[teamIndex] = members[3];
                return;

            case 3:
            {
                int member = scorerSlot;
                int roll;
                int x;
                int y;
                // Above 128, the target is the selected member's own position.
                if ((roll = nextRandom() & 0xff) > 128)
                {
                    x = members[member][0] >> 16;
                    y = members[member][1] >> 16;
                }
                else
                {
                    // roll is 0..128 here, so offset is 0..24. The target x is 1..25 or 71..95,
                    // depending on which half the member is in.
                    int offset = roll * 48 >> 8;
                    if (members[member][0] < 3145728 /* 0x300000 */)
                        x = 1 + offset;
                    else
                        x = 95 - offset;
                    y = 1;
                    if (team[4] == 1)
                        y = 159;
                }
                int fixedX = x << 16;
                int fixedY = y << 16;
                applyActionState(members[member], team, fixedX, fixedY, 3);
                // Lowers actor[13] by the slot number, staggering the members.
                members[member][13] -= member;
                for (int slot = 2; slot <= 3; slot++)
                {
                    applyActionState(members[slot], team, fixedX, fixedY, 3);
                    members[slot][13] -= slot;
                }
                break;
            }

            case 4:
                for (int slot = withKeeper ? 0 : 1; slot < 4; slot++)
                    applyActionState(members[slot], team, 0, 0, 2);
                return;

            case 6:
                return;

            default:
                break;
        }
    }

    private static void addPoints(int[] team, int points)
    {
        team[6] += points * team[9];
        // This is a percentage of 7500 units past team[8], capped at 100. Example: 3750 units
        // gives 50.
        team[7] = (team[6] - team[8]) * 100 / 7500;
        if (team[7] > 100) team[7] = 100;
        backBufferGraphics.setClip(0, 0, 128, 128);
        backBufferGraphics.setColor(0);
        backBufferGraphics.fillRect(0, 0, 128, 128);
        drawHud(backBufferGraphics, true);
    }

    private static void findNearestTargets()
    {
        delay = 40;
        int index = 1;
        distances[0] = 500;

        int originX = ball[0];
        int originY = ball[1];

        for (int i = 1; i <= 3; i++)
        {
            int[] player = players[0][i];

            int dist = (player[0] - originX >> 8) * (player[0] - originX >> 8) + (player[1] - originY >> 8) * (player[1] - originY >> 8);
            targetIndices[index] = i;
            distances[index] = dist;
            index++;
        }
        numTargets = index;
        if (index < 2) return;
        // This sorts by ascending squared distance, and distances[0] stays outside the sort.
        sortByKey(index, distances, targetIndices);

        if (numTargets > 4)
        {
            numTargets = 4;
        }
    }

    private static void readFully(InputStream is, byte[] buffer, int offset, int length)
            throws Exception
    {
        try
        {
            int read;
            while (length > 0)
            {
                read = is.read(buffer, offset, length);
                // End of stream or an exception ends reading quietly, and the remaining bytes stay
                // zero.
                if (read < 0) break;
                offset += read;
                length -= read;
            }
        }
        catch (Exception e) {}
    }

    public static byte[] loadResource(String name, int size)
    {
        byte[] res;

        try
        {
            // A missing resource leaves ins null. readFully swallows the resulting exception,
            // close then throws, and the method returns null.
            InputStream ins = midlet.getClass().getResourceAsStream(name);
            res = new byte[size];
            readFully(ins, res, 0, size);
            ins.close();
        }
        catch (Exception e)
        {
            res = null;
        }
        return res;
    }

    public static Image extractImage(byte[] b, int index)
    {
        int i0;
        int length;
        int offset, count;
        // Archive layout: an entry count, then one length per entry, then the entries back to back
        // from (count + 1) * 2. An index outside 0..count-1 returns null.
        count = readUShort(b, 0);
        offset = (count + 1) * 2;

        for (i0 = 0; i0 < count; i0++)
        {
            length = readUShort(b, 2 + i0 * 2);
            if (i0 == index)
                try
                {
                    // A failed decode falls through to null.
                    return Image.createImage(b, offset, length);
                }
                catch (Exception e)
                {
                }
            offset += length;
        }
        return null;
    }

    public static byte[] extractBytes(byte[] archive, int index)
    {
        int i0;
        int length;
        int offset, count;
        count = readUShort(archive, 0);
        offset = (count + 1) * 2;
        for (i0 = 0; i0 < count; i0++)
        {
            length = readUShort(archive, 2 + i0 * 2);
            if (i0 == index)
            {
                byte[] b = new byte[length];
                System.arraycopy(archive, offset, b, 0, length);
                return b;
            }
            offset += length;
        }

        return null;
    }

    public static Image loadImage(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static void drawSpriteFrame
            (Graphics g, Image img, byte[] data, int nr, int x, int y, int frameLength,
             int anchor)
    {
        // Each frame record holds width, height, source x and source y. A six-byte record adds a
        // hot spot that is subtracted from the position.
        int ptr = nr * frameLength;
        if (frameLength == 6)
        {
            x -= (data[ptr + 4] & 255);
            y -= (data[ptr + 5] & 255);
        }
        int w = (data[ptr + 0] & 255);
        int h = (data[ptr + 1] & 255);
        // The anchor bits follow Graphics: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER.
        if ((anchor & 8) != 0) x -= w;
        if ((anchor & 1) != 0) x -= w / 2;
        if ((anchor & 32 /* 0x20 */) != 0) y -= h;
        if ((anchor & 2) != 0) y -= h / 2;
        // Clipping to the frame rectangle shows only this frame of the sheet. The full 128x128
        // clip is restored afterward.
        g.setClip(x, y, w, h);
        g.drawImage(img, x - (data[ptr + 2] & 255), y - (data[ptr + 3] & 255), 20);
        g.setClip(0, 0, 128, 128);
    }

    public static void drawImageAt(Graphics g, Image img, int x, int y, int anchor)
    {
        g.setClip(0, 0, 128, 128);
        g.drawImage(img, x, y, anchor);
    }

    public static int nextRandom()
    {
        // A linear congruential step on the 64-bit seed. The result is bits 16 and up, and callers
        // mask the low byte.
        seed = 1103515245L * seed + 12345L;
        return (int) (seed >> 16);
    }

    private static int isqrt(int value)
    {
        // Zero and negative input return 1, not 0. passBall divides by a multiple of the
        // result.
        if (value <= 0) return 1;
        int previous;
        int guess = value;
        do
        {
            previous = guess;
        }
        while ((guess = guess + value / previous >> 1) < previous && guess > 0);
        return previous;
    }

    private static void initLookupTables()
    {
        // Bytes 0..511 hold eight 64-entry segments for angleLookup. Bytes 512..519 hold the
        // diagonal values copied from offset 24 of the chunk.
        lookupTable = new byte[520];
        byte[] bb = extractBytes(GameUi.archiveData, 5);
        System.arraycopy(bb, 24, lookupTable, 512, 8);
        int tableIndex = 0;
        int destStart = 0;
        // eight 64-entry segments, each built from a start value and an increment
        while (tableIndex < 16)
        {
            createLookupTable(bb, bb[tableIndex], destStart, bb[tableIndex + 1]);
            tableIndex += 2;
            destStart += 64;
        }
        System.gc();
    }

    /**
     * Bytes 16..23 of data form a 64-bit mask, read most significant bit first. After each entry
     * is written, value grows by incr if that bit is set. Every segment shares this mask, and
     * start and incr arrive as signed bytes.
     */
    private static void createLookupTable(byte[] data, int start, int destStart, int incr)
    {
        int value = start;
        int pos = 16;
        int idx = 7;
        for (int i = 0; i < 64; i++)
        {
            lookupTable[i + destStart] = (byte) value;
            if ((data[pos] & 1 << idx) != 0)
                value += incr;
            if (--idx < 0)
            {
                idx = 7;
                pos++;
            }
        }
    }

    // returns a 0..255 direction for the vector (hx, hy)
    private static int angleLookup(int hx, int hy)
    {
        int tmp, ptr;
        int it = 0;

        try
        {
            ptr = 0;
            if (hx < 0)
            {
                ptr = 256;
                hx = -hx;
            }
            if (hy < 0)
            {
                ptr |= 0x80;
                hy = -hy;
            }

            if (hx == hy)
            {
                // Equal magnitudes, including (0, 0), read the diagonal bytes at 512..519. ptr has
                // no 0x40 bit here, so ptr >> 6 is 0, 2, 4 or 6.
                it = lookupTable[512 + (ptr >> 6)] & 0xFF;
            }
            else
            {
                if (hy < hx)
                {
                    ptr |= 0x40;
                    tmp = hx;
                    hx = hy;
                    hy = tmp;
                }

                if (hy == 0)
                {
                    it = lookupTable[ptr] & 0xFF;
                }
                else
                {
                    // Here hx < hy, so (hx << 6) / hy is 0..63 and stays inside the 64-entry
                    // segment chosen by ptr.
                    it = lookupTable[(hx << 6) / hy + ptr] & 0xFF;
                }
            }
        }
        catch (Exception e)
        {
        }
        return it;
    }

    // 256-entry sine table in 16.16 fixed point, built from a stored quarter wave
    private static int[] buildSinTable()
    {
        // The chunk holds 64 little-endian 16-bit values. Indices 0..63 read them forward, 64 is
        // fixed at 65536, and 65..127 read them backward, so 65 uses entry 63. Indices 128..255
        // repeat this negated, so index (a + 64) & 255 gives the cosine.
        int[] sinTab = new int[256];
        byte[] sin64Bytes = extractBytes(GameUi.archiveData, 6);
        int sinTablePos = 0;
        for (int half = 0; half < 2; half++)
        {
            int step = 2;
            int i = 0;
            int src = 0;
            while (i < 128)
            {
                int value;
                if (i == 64)
                {
                    value = 65536;
                    step = -step;
                }
                else
                {
                    value = sin64Bytes[src + 0] & 0xff | (sin64Bytes[src + 1] & 0xff) << 8;
                }
                if (half == 1)
                    value = -value;
                sinTab[sinTablePos] = value;
                sinTablePos++;
                i++;
                src += step;
            }
        }
        System.gc();
        return sinTab;
    }

    private static Image extractFrame(byte[] buffer, byte[] frames, int length, int frame)
    {
        // Little-endian header: bytes 0..1 give where frame bytes go in buffer, and 4..5 give
        // their length. Frames start at byte 8. buffer is patched in place before its first length
        // bytes are decoded.
        int len = frames[4] & 0xff | (frames[5] & 0xff) << 8;

        System.arraycopy(frames, 8 + len * frame, buffer, frames[0] & 0xff | (frames[1] & 0xff) << 8, len);
        return Image.createImage(buffer, 0, length);
    }

    private static void sortByKey(int len, int[] keys, int[] values)
    {
        // Insertion sort over indices 1..len-1. Index 0 is never read or moved, so callers keep an
        // unsorted entry there.
        for (int i = 2; i < len; i++)
        {
            int key = keys[i];
            int value = values[i];
            int p3;
            for (p3 = i - 1; p3 > 0 && keys[p3] > key; p3--)
            {
                keys[p3 + 1] = keys[p3];
                values[p3 + 1] = values[p3];
            }
            keys[p3 + 1] = key;
            values[p3 + 1] = value;
        }
    }

    private static boolean lineIntersection(int[][] l, int[] result)
    {
        int numerator, denominator, t;

        numerator = (l[3][0] - l[2][0]) * (l[0][1] - l[2][1]) - (l[3][1] - l[2][1]) * (l[0][0] - l[2][0]);
        denominator = (l[3][1] - l[2][1]) * (l[1][0] - l[0][0]) - (l[3][0] - l[2][0]) * (l[1][1] - l[0][1]);

        // Parallel or degenerate lines leave result untouched.
        if (denominator == 0) return false;
        // t is the fraction along l[0] to l[1] in 8.8 fixed point. It is not clamped, so the point
        // may lie on the extended lines. Example: l[0]=(0,0), l[1]=(10,0), l[2]=(5,-5), l[3]=(5,5)
        // give numerator 50, denominator 100, t 128 and result (5, 0).
        t = (numerator << 8) / denominator;
        result[0] = l[0][0] + (t * (l[1][0] - l[0][0]) >> 8);
        result[1] = l[0][1] + (t * (l[1][1] - l[0][1]) >> 8);
        return true;
    }
}

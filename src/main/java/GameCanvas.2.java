import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

// Static lookup tables of the game canvas, filled in the static initializer.
public final class GameCanvas extends FullCanvas implements Runnable {

  private static Image[] images;
  private static int[] hitTable;
  private static int[] bulletX;
  private static int[] bulletY;
  private static int[] itemX;
  private static int[] itemY;
  private static int[][] dialogTable;
  private static int[][][] hitboxes;
  private static boolean soundEnabled;
  private static byte[] textBuffer;
  private static byte[] tileData;
  private static byte[] mapData;
  private static byte[] scriptData;
  private static byte[] animData;
  private static int[] scoreTable;
  private static int[] highScores;
  private static int[] unlockFlags;
  private static byte[] saveSlot;
  private static int[] weaponDamage;
  private static int[] weaponRange;

  static {
    // The resulting table is {0, 1, 2, 1}; index 0 keeps the default 0.
    hitTable = new int[4];
    hitTable[1] = 1; hitTable[2] = 2; hitTable[3] = 1;
    
    // Built but never stored in a field.
    int[] flagTable = new int[6];
    flagTable[1] = 1; flagTable[4] = 1;
    
    // Every value is a whole number shifted left 16 bits, e.g. 0x300000 = 48 << 16 and 0x3C0000 =
    // 60 << 16. bulletX holds the same four values as itemX.
    bulletX = new int[] {0x300000, 0x180000, 0x300000, 0x480000};
    bulletY = new int[] {0x020000, 0x3C0000, 0x370000, 0x3C0000};
    
    // Same x values as bulletX. The y values differ from bulletY at indices 1 to 3 only, e.g.
    // 0x1E0000 = 30 << 16 here against 0x3C0000 = 60 << 16 there.
    itemX = new int[] {0x300000, 0x180000, 0x300000, 0x480000};
    itemY = new int[] {0x020000, 0x1E0000, 0x230000, 0x1E0000};
    
    // Four separate two-element rows, all zero. Each row is its own array, so writing one leaves
    // the others unchanged.
    dialogTable = new int[][] {
      new int[2], new int[2], new int[2], new int[2]
    };
    
    // Outer array of 11 row lists, indexed 0 to 10, one per local list below. Each list's length
    // must equal its highest assigned index plus one, or the unassigned tail stays null and
    // reading it throws NullPointerException. Rows with the same leading value have the same
    // length throughout: 19 always has four elements, 1 and 14 three, 8 one.
    hitboxes = new int[11][][];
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
    hitboxes[0] = s0s;
    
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
    hitboxes[1] = s1s;
    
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
    hitboxes[2] = s2s;
    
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
    hitboxes[3] = s3s;
    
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
    hitboxes[4] = s4s;
    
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
    hitboxes[5] = s5s;
    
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
    hitboxes[6] = s6s;
    
    // Lists 7, 8 and 9 hold only the single row {9, 0}, the same row that ends list 10. Lists 0 to
    // 6 end with {9, 10} instead.
    int[][] s7s = new int[1][];
    s7s[0] = new int[] { 9, 0 };
    hitboxes[7] = s7s;
    
    int[][] s8s = new int[1][];
    s8s[0] = new int[] { 9, 0 };
    hitboxes[8] = s8s;
    
    int[][] s9s = new int[1][];
    s9s[0] = new int[] { 9, 0 };
    hitboxes[9] = s9s;
    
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
    hitboxes[10] = s10s;
    
    soundEnabled = false;
    textBuffer = new byte[] { 50, 50, 30, 10, 10, 10, 30, 50 };
    
    // Only indices 1, 4, 5, 6, 8, 9 and 10 are set, each to a different value from 1 to 7. The
    // other ten indices stay 0, so a zero read cannot be told apart from an unset slot.
    tileData = new byte[17];
    tileData[1] = 4; tileData[4] = 6; tileData[5] = 5;
    tileData[6] = 7; tileData[8] = 2; tileData[9] = 3;
    tileData[10] = 1;
    
    // Built but never stored in a field.
    byte[] stepTable = new byte[47];
    stepTable[1] = 1; stepTable[2] = 1; stepTable[3] = 1;
    stepTable[4] = 1; stepTable[5] = 1; stepTable[6] = 1;
    stepTable[7] = 1; stepTable[8] = 1; stepTable[9] = 1;
    stepTable[10] = 2; stepTable[11] = 1; stepTable[12] = 1;
    stepTable[13] = 1; stepTable[14] = 1; stepTable[15] = 1;
    stepTable[16] = 1; stepTable[17] = 1; stepTable[18] = 1;
    stepTable[19] = 1; stepTable[20] = 2; stepTable[21] = 1;
    stepTable[22] = 1; stepTable[23] = 1; stepTable[24] = 1;
    stepTable[25] = 1; stepTable[26] = 1; stepTable[27] = 1;
    stepTable[28] = 1; stepTable[29] = 1; stepTable[30] = 2;
    stepTable[31] = 1; stepTable[32] = 1; stepTable[33] = 1;
    stepTable[34] = 1; stepTable[35] = 1; stepTable[36] = 1;
    stepTable[37] = 1; stepTable[38] = 1; stepTable[39] = 1;
    stepTable[40] = 2; stepTable[41] = 1; stepTable[42] = 1;
    stepTable[43] = 1; stepTable[44] = 1; stepTable[45] = 1;
    stepTable[46] = 3;
    
    // Maps indices 0 to 19 onto 0 to 12. Indices 0 to 5 map to themselves, 6 to 10 all map to 6,
    // 11 maps to 7, 12 to 15 map onto 8 to 11, and 16 to 19 map to 12. For example mapData[9] is 6
    // and mapData[14] is 10; index 0 keeps the default 0.
    mapData = new byte[20];
    mapData[1] = 1; mapData[2] = 2; mapData[3] = 3;
    mapData[4] = 4; mapData[5] = 5;
    for (int i = 6; i <= 10; i++) mapData[i] = 6;
    mapData[11] = 7;
    mapData[12] = 8; mapData[13] = 9; mapData[14] = 10; mapData[15] = 11;
    for (int i = 16; i <= 19; i++) mapData[i] = 12;
    
    // scriptData and animData have four entries each, the same length as hitTable, bulletX,
    // bulletY, itemX, itemY and dialogTable.
    scriptData = new byte[] { 3, 3, 4, 5 };
    animData = new byte[] { 9, 10, 11, 11 };
    
    // 40 entries in two blocks of 20: twelve values followed by eight -1 entries. In the second
    // block the odd-position values repeat the first block's (69, 60, 52, 92, 85, 78). The
    // even-position ones differ, e.g. 39 becomes 342 and 45 becomes 335.
    scoreTable = new int[] {
      39, 69, 45, 60, 52, 52, 39, 92, 39, 85, 39, 78,
      -1, -1, -1, -1, -1, -1, -1, -1,
      342, 69, 335, 60, 332, 52, 349, 92, 349, 85, 349, 78,
      -1, -1, -1, -1, -1, -1, -1, -1
    };
    
    // Seven entries. highScores and unlockFlags agree at indices 1, 3, 5 and 6 and differ only at
    // indices 0, 2 and 4 (59 here, 331 there).
    highScores = new int[] { 59, 67, 59, 60, 59, 53, 78 };
    unlockFlags = new int[] { 331, 67, 331, 60, 331, 53, 78 };
    
    // Built but never stored in a field.
    int[] levelTable = new int[4];
    levelTable[1] = 1; levelTable[2] = 2; levelTable[3] = 2;
    
    saveSlot = new byte[] { 48, 48, 48, 48, 48, 48 };
    
    // weaponDamage and weaponRange have twelve entries each, all 1, so indices into them must stay
    // within 0 to 11.
    weaponDamage = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
    weaponRange = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
  }
}

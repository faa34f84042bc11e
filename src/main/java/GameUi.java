/*
 * Drives a 128x128 menu system for a phone game. A packed data block describes screens, layouts,
 * panels, entries and menu items; paint walks it to draw each screen, and per-screen drawers add
 * custom widgets. Key presses go from onKey through handleKey: screen-specific handling in
 * processKey comes first, then soft keys, value stepping and cursor movement. Navigation runs
 * through activateSoftKey, which fires a command and the phase-3 leave hook before openScreen
 * resets the per-screen state and fires the phase-2 open hook. Static state ties input, hooks and
 * drawing together: menuValues, menuState, cursor, the career tables, and needsRedraw, which asks
 * paint for one redraw. Career progress is saved as one fixed 1024-byte record, and events 0, 1, 2
 * and 5 must run before the first screen opens.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameUi {
    /**
     * Match figures read in pairs: entries 2k and 2k+1 fill the two columns of result row k, and
     * stats[0] above stats[1] counts as a win when points are awarded on leaving screen 35.
     */
    public static int[] stats;
    /**
     * Directory, screen, layout and text tables, read little-endian by readInt; text records are a
     * 2-byte length followed by the bytes, and drawing rewrites their letter case in place, so the
     * array is edited as it is used.
     */
    public static byte[] data;
    /**
     * Per-screen working values, cleared by every openScreen: item values from index 0, wrapped
     * line lengths from index 2, the editor's confirm state at 15, and the shown player and chosen
     * lineup slot at 148 and 149.
     */
    private static int[] menuValues;
    /**
     * Shop and squad state that survives screen changes: selected row at 0, dialog state at 1,
     * choice at 2, buyable count at 3, offered players at 10 to 14 and prices at 20 to 24, target
     * row at 40, dialog at 41, choice at 42, squad at 43 to 50, flashed row at 55, and the points
     * table at 100 to 110.
     */
    private static int[] menuState;
    /**
     * Scratch text built by copyRecordText and formatNumber; at 32 bytes, a label plus its number
     * and terminating 0 must fit inside it.
     */
    public static byte[] textBuffer;
    private static byte[] digitBuffer;
    /**
     * Font index used by drawCasedText, wrapText and drawTruncatedText; 2 forces text to lower
     * case, any other value forces upper case.
     */
    private static int textCase;
    public static Image barImage;
    public static Graphics barGraphics;
    public static Image[][] fontImages;
    /**
     * Per font: the first 256 bytes map a character code to a glyph number (255 for none), then 6
     * bytes per glyph from offset 256: width, height, x and y in the sheet, an unused byte, and
     * the glyph's height above the baseline at byte 5.
     */
    public static byte[][] fontMetrics;
    public static int[] fontSpacing;
    /**
     * Which of a font's two images drawText uses; setFontVariant picks it from the colour a panel
     * asks for.
     */
    private static int[] fontVariant;
    private static byte[][] fontPixels;
    /**
     * Tallest letter above the baseline per font, set by loadFonts; most vertical steps add a gap
     * to this value.
     */
    public static int[] lineHeight;
    public static int[] fontDescent;
    /**
     * Extra vertical gap after a menu item, indexed by the item's kind byte.
     */
    public static int[] itemSpacing;
    private static int screenId;
    private static int scrollOffset;
    private static int scrollMax;
    /**
     * Screen this one was entered from, copied from byte 4 of its record; the hooks for screens 23
     * and 31 test it for 23.
     */
    private static int openedFrom;
    /**
     * First menu item drawn in the focus panel; handleKey moves it so the cursor item stays inside
     * the panel.
     */
    private static int pageStart;
    private static int cursor;
    /**
     * Rows of the scroll panel skipped when a screen has no menu items.
     */
    private static int listOffset;
    /**
     * Nonzero when content exceeds its panel; paint then draws page arrows chosen by
     * arrowDirection (2 at the top, 1 at the end, 3 in between).
     */
    private static int overflow;
    private static int arrowDirection;
    /**
     * Destination for soft-key navigation; commands and the leave hook may rewrite it before
     * openScreen uses it.
     */
    private static int nextScreen;
    private static int itemCount;
    private static int itemsOffset;
    /**
     * Panel that holds the menu items; focusPanelOffset is that panel's 18-byte record, whose font
     * and height drive cursor paging.
     */
    private static int focusIndex;
    private static int focusPanelOffset;
    private static boolean wrapAround;
    private static boolean selectable;
    private static boolean needsRefresh;
    private static boolean keepRecord;
    /**
     * Top y of each menu item relative to the first, plus the total height at index itemCount;
     * allocated by onEvent 5 and filled by updateScrollLayout.
     */
    private static short[] positions;
    private static int itemTotal;
    private static int itemBase;
    /**
     * First wrapped line shown when a screen pages through text instead of items.
     */
    private static int firstTextLine;
    private static int lineCount;
    /**
     * Count of pending paints: paint draws only while it is positive and then decrements it, so
     * setting 1 asks for one full redraw.
     */
    public static int needsRedraw;
    // key sequences that toggle the cheats on screen 37
    private static int[][] keySequences = {{1, 1, 1, 4, 8, 2, -1}, {1, 1, 1, 8, 4, 2, -1}, {1, 1, 2, 2, 2, 2, -1}};
    /**
     * How many keys of each sequence have matched so far; index into the matching row of
     * keySequences.
     */
    private static int[] keyProgress = new int[keySequences.length];
    /**
     * Toggled when a sequence completes; flags 0 and 1 switch the canvas mode, and flag 2 is
     * cleared at once after granting coins.
     */
    public static boolean[] cheatActive = new boolean[5];
    /**
     * Four sprite slots with their frame tables: slot 1 holds the kit art after event 1, slot 2
     * the archive sprites after event 2.
     */
    private static Image[] sprites;
    private static byte[][] spriteData;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int rightEdge;
    public static int bottomEdge;
    public static int middleY;
    public static int textX;
    public static int textY;
    public static int playMode;
    public static byte[] titleText;
    /**
     * 0 until a career is confirmed with command 20 on screen 21; leaving screen 6 toward 22 while
     * it is 0 sends the player to name entry and resets the career.
     */
    private static int careerSaved = 0;
    /**
     * Created player's name: byte 0 is the length (1 to 8) and letters start at byte 2.
     */
    private static byte[] nameChars = new byte[12];
    /**
     * Eight squad rows: [0] a player index (-1 for the created player), [1..3] copies of
     * currentStats 1 to 3; row 7 also holds the created player's five attributes in [3..7].
     */
    private static int[][] playerTable = new int[8][8];
    private static int[] nextFriendly = new int[10];
    private static int[] friendlyWins = new int[10];
    /**
     * Per level, tournament rounds won, 0 to 3; 3 marks the level's tournament as won and the
     * bracket as complete.
     */
    private static int[] levelStage = new int[10];
    private static int venueChoice = 0;
    private static int currentLevel = 0;
    /**
     * Per level, 28 bracket bytes: first-round pairs at 0/1, 4/5, 8/9 and 12/13, second-round
     * pairs at 16/17 and 20/21, the final at 24/25, each pair followed by its two scores; -2
     * stands for the player's side.
     */
    private static byte[][] levelCards = new byte[10][28];
    /**
     * Alias of levelCards[currentLevel]; every change of currentLevel must reassign it, as the
     * save load, the level commit and the level command do.
     */
    private static byte[] currentCards = levelCards[currentLevel];
    /**
     * Highest level index that can be picked on screen 22; each tournament win raises it by one,
     * up to 9.
     */
    private static int unlockedLevels = 2;
    private static int teamNameChoice = 0;
    private static int coins;
    /**
     * Coins committed in the attribute editor but not yet taken from coins.
     */
    private static int spent;
    /**
     * Team block chosen for each side of a quick match, 0 to 15.
     */
    private static int[] teamSelect = new int[2];
    /**
     * Four player indices per side; in career play side 0 slot 1 is -1, the created player.
     */
    private static int[][] teamLineup = {new int[4], new int[4]};
    /**
     * Time in milliseconds when a flash effect ends, 0 for none; the phase-5 hook clears it once
     * passed and forces a redraw.
     */
    private static long timerDeadline;
    /**
     * Set when a tournament win unlocks a level; the next opening of screen 22 consumes it to jump
     * there and flash the new level.
     */
    private static int pendingUnlock = 0;
    /**
     * Game data from archive entry 11; its header holds eight 2-byte section offsets that onEvent
     * 2 copies into the fields below.
     */
    private static byte[] dataBlock;
    private static int jerseyOffset;
    private static int venueOffset;
    private static int careerOffset;
    private static int teamOffset;
    private static int squadOffset;
    private static int shopOffset;
    private static int cardOffset;
    private static int stringOffset;
    public static byte[] archiveData;
    /**
     * Sprite frames for the attribute rows; drawStatsPanel reads only entries 6 to 10.
     */
    private static int[] rankIcons = new int[11];
    /**
     * Four option values edited on screen 2 and saved; settings[1] ranges 0 to 10 and also sets
     * the points penalty after career matches.
     */
    public static int[] settings = new int[4];
    /**
     * Two bytes per character code from 192: the base character to draw (0 for none) and which of
     * the font's last ten glyphs is its accent.
     */
    public static byte[] charMap;
    /**
     * One-shot switch: custom drawers set it false to hide a value item's side arrows, and paint
     * sets it back to true after drawing a value.
     */
    public static boolean showArrows;
    /**
     * Output of simulateMatch: winning card, then the first and second card's scores.
     */
    public static byte[] simResult;
    /**
     * Filled by loadPlayerStats: [0] id (-2 for the created player), [1] class byte, [2] rating,
     * [3..7] five attributes, [8] name length, [9] name offset in dataBlock, [10] shown rating.
     * Every call overwrites it, so callers read it before the next call.
     */
    private static int[] currentStats;
    /**
     * Match setup handed to the game; buildMatchSetup fills the used entries from the current
     * mode, teams, venue and level.
     */
    public static int[] matchSetup;


    static {
        // rankIcons 3 stays 0; settings 1 and 2 start at 5, the middle of their 0 to 10 range,
        // which keeps the screen-2 rule that settings[2] exceeds the distance of settings[1] from
        // 5.
        rankIcons[0] = 1;
        rankIcons[1] = 4;
        rankIcons[2] = 2;
        rankIcons[4] = 3;
        rankIcons[5] = 5;
        rankIcons[6] = 6;
        rankIcons[7] = 7;
        rankIcons[8] = 8;
        rankIcons[9] = 9;
        rankIcons[10] = 10;
        settings[1] = 5;
        settings[2] = 5;
        showArrows = true;
        simResult = new byte[3];
        currentStats = new int[32];
        matchSetup = new int[90];
    }

    /**
     * Reads the 2-byte length at offset and copies prefix plus text, so dest needs length + 2
     * bytes and the text starts at dest[2].
     */
    private static byte[] copyRecord(int offset, byte[] dest) {
        int length = GameCanvas.readUShort(data, offset);
        System.arraycopy(data, offset, dest, 0, length + 2);
        return dest;
    }

    public static void drawLoadingBar(Graphics graphics, int progress) {
        graphics.setClip(0, 0, 128, 128);
        // Centres the title bar vertically; anchor 17 is TOP|HCENTER, so x 64 is its middle.
        int barY = (128 - barImage.getHeight()) / 2;
        GameCanvas.drawImageAt(graphics, barImage, 64, barY, 17);
        graphics.setGrayScale(255);
        int frameY = barY + barImage.getHeight();
        // drawRect covers one pixel more than its size, so the frame is 68 by 6; the fill sits 2
        // pixels inside it.
        graphics.drawRect(30, frameY, 67, 5);
        if (progress > 0) {
            if (progress > 10) {
                progress = 10;
            }

            // Fill width is 64 * progress / 10: progress 5 gives 32 pixels, 10 or more the full
            // 64, and 0 or less draws no fill.
            graphics.fillRect(32, frameY + 2, 64 * progress / 10, 2);
        }

    }

    /**
     * Every field is static, so construction only runs the asset load and the instance carries no
     * state.
     */
    public GameUi(GameCanvas canvas) {
        loadAssets(canvas);
    }

    /**
     * The archive must be loaded before loadFonts, which takes the character map from it, and
     * fonts must exist before drawSplash measures the title.
     */
    private static void loadAssets(GameCanvas canvas) {
        archiveData = GameCanvas.loadResource("/f1.bin", 20753);
        sprites = new Image[4];
        spriteData = new byte[4][];
        barImage = Image.createImage(102, 10);
        barGraphics = barImage.getGraphics();
        stats = new int[12];
        titleText = new byte[20];
        menuValues = new int[150];
        menuState = new int[150];
        textBuffer = new byte[32];
        digitBuffer = new byte[16];
        System.gc();
        // Loads fonts 0 and 2; the negative third flag skips the resource font.
        loadFonts(0, 2, -1);
        // Restores the saved career before any screen opens; a missing or wrong-layout save leaves
        // the field defaults.
        loadRecordStore();

        // Any failure here leaves data or titleText unset without notice, and the bar image stays
        // blank.
        try {
            data = GameCanvas.extractBytes(archiveData, 10);
            // Text record 0 of table 10 becomes the title; titleText keeps the 2-byte prefix,
            // leaving room for 18 characters.
            copyRecord(getRecordOffset(10, 0), titleText);
            drawSplash();
        } catch (Exception e1) {
        }

    }

    private static void drawSplash() {
        barGraphics.setClip(0, 0, 102, 10);
        barGraphics.setColor(0);
        barGraphics.fillRect(0, 0, 102, 10);
        setTextCase(2);
        // Case 2 selects font 2 and lower-cases the title in place; x 51 is the middle of the
        // 102-pixel bar, and y -4 lifts the text because drawText places glyphs from y plus the
        // line height.
        drawCasedText(barGraphics, titleText, 2, GameCanvas.readUShort(titleText, 0), 51, -4, 17);
    }

    /**
     * Lifecycle hooks by eventType: 0 loads kit art and fresh screen data, 1 publishes the kit as
     * sprite slot 1, 2 loads slot 2 and the game data and drops the archive, 5 allocates the
     * layout table, 6 saves, 8 opens screen arg. Any exception ends the event without notice.
     */
    public static void onEvent(int eventType, int arg) {
        try {
            switch (eventType) {
                case 0:
                    System.gc();
                    // Kit art is loaded only once and kept on the canvas across later calls.
                    if (GameCanvas.kitImage == null) {
                        GameCanvas.kitImage = GameCanvas.extractImage(archiveData, 3);
                        GameCanvas.kitFrames = GameCanvas.extractBytes(archiveData, 4);
                    }

                    try {
                        // Re-extracting drops in-place edits made to the previous copy, such as
                        // case changes and rewritten soft-key labels.
                        data = GameCanvas.extractBytes(archiveData, 10);
                        String version = GameCanvas.midlet.getAppProperty("MIDlet-Version");
                        // Writes the version characters into text record 1 from its 24th text byte
                        // on; the record's length prefix stays the same, so only bytes within its
                        // existing length are ever drawn.
                        int pos = getRecordOffset(1, 0) + 2 + 24;

                        for (int i = 0; i < version.length(); ++i) {
                            data[pos] = (byte) version.charAt(i);
                            ++pos;
                        }
                    } catch (Exception e) {
                    }
                    return;
                case 1:
                    sprites[1] = GameCanvas.kitImage;
                    spriteData[1] = GameCanvas.kitFrames;
                    return;
                case 2:
                    sprites[2] = GameCanvas.extractImage(archiveData, 12);
                    spriteData[2] = GameCanvas.extractBytes(archiveData, 13);
                    dataBlock = GameCanvas.extractBytes(archiveData, 11);
                    // Header bytes 4 to 19 of the data block hold the offsets of the jersey,
                    // venue, career, team, squad, shop, card and string sections, in that order.
                    jerseyOffset = GameCanvas.readUShort(dataBlock, 4);
                    venueOffset = GameCanvas.readUShort(dataBlock, 6);
                    careerOffset = GameCanvas.readUShort(dataBlock, 8);
                    teamOffset = GameCanvas.readUShort(dataBlock, 10);
                    squadOffset = GameCanvas.readUShort(dataBlock, 12);
                    shopOffset = GameCanvas.readUShort(dataBlock, 14);
                    cardOffset = GameCanvas.readUShort(dataBlock, 16);
                    stringOffset = GameCanvas.readUShort(dataBlock, 18);
                    // The archive is released here, so any later extraction from it fails; event 0
                    // and the font load must come before event 2.
                    archiveData = null;
                    System.gc();
                    return;
                case 3:
                    return;
                case 4:
                    return;
                case 5:
                    // Must run before the first openScreen, whose layout pass writes positions;
                    // 150 entries allow up to 149 menu items.
                    positions = new short[150];
                    return;
                case 6:
                    saveRecordStore();
                    return;
                case 8:
                    // Opens screen arg as if coming from screen 0.
                    openScreen(arg, 0);
                    System.gc();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            return;
        }

    }

    public static void release() {
        data = null;
        dataBlock = null;
        archiveData = null;
        positions = null;

        // Clears the four sprite slots and font slots 0 to 2; the font arrays stay allocated until
        // unloadFonts.
        for (int i = 0; i < 4; ++i) {
            sprites[i] = null;
            spriteData[i] = null;
        }

        if (fontImages != null) {
            for (int i = 0; i < 3; ++i) {
                fontImages[i] = null;
                fontMetrics[i] = null;
            }
        }

    }

    /**
     * needsRefresh is set by commands 15, 45 and 46; loadTables then puts the canvas into loading
     * and rebuilds the shared text tables, and player figures are rebuilt only outside canvas
     * state 7.
     */
    public static void onKey(int key) {
        handleKey(key);
        if (needsRefresh) {
            loadTables(GameCanvas.gameState != 7);
        }

    }

    private static Image createSprite(byte[] target, byte[] source, int width, int frame) {
        int frameSize = source[4] & 255 | (source[5] & 255) << 8;
        // Source header: bytes 0 and 1 give where in target the frame goes, bytes 4 and 5 the
        // frame size, and frames start at byte 8. The patched target is then decoded by
        // createImage, whose third argument is a byte length, so width is the number of bytes of
        // target used.
        System.arraycopy(source, 8 + frameSize * frame, target, (source[0] & 255) | (source[1] & 255) << 8, frameSize);
        return Image.createImage(target, 0, width);
    }

    private static void drawTruncatedText(Graphics graphics, byte[] bytes, int offset, int length, int x, int y, int align, int maxWidth) {
        byte[] copy = new byte[length];
        System.arraycopy(bytes, offset, copy, 0, length);
        // too wide: end with "..." and drop characters until it fits
        if (length > 3 && textWidth(textCase, copy, 0, length) >= maxWidth) {
            copy[length - 1] = 46;
            copy[length - 2] = 46;
            copy[length - 3] = 46;

            // The dots slide left one place per loop, and a space just before them is dropped too.
            // Example: ABCDEFG too wide becomes ABCD..., then ABC... if still too wide; length
            // never falls below 3, which leaves only the dots.
            while (length > 3 && (copy[length - 4] == 32 || textWidth(textCase, copy, 0, length) >= maxWidth)) {
                --length;
                copy[length - 3] = 46;
            }
        }

        drawCasedText(graphics, copy, 0, length, x, y, align);
    }

    private static int measureText(int font, byte[] bytes, int offset, int length) {
        int index = 0;
        int total = 0;

        while (index < length) {
            int ch;
            // Accented characters are measured as their base letter; the accent glyph adds no
            // width.
            if ((ch = bytes[index + offset] & 255) >= 192 && ch <= 255 && charMap[ch - 192 << 1] > 0) {
                ch = charMap[ch - 192 << 1];
            }

            int glyph;
            // A character with no glyph measures as glyph 0.
            if ((glyph = fontMetrics[font][ch] & 255) == 255) {
                glyph = 0;
            }

            // Width is the signed byte 0 of the glyph record; spacing goes only between
            // characters. Example: widths 5, 5 and 4 with spacing 1 give 16. Length 0 gives 0.
            total += fontMetrics[font][glyph * 6 + 256];
            if (++index < length) {
                total += fontSpacing[font];
            }
        }

        return total;
    }

    public static void drawText(int font, Graphics graphics, byte[] bytes, int offset, int length, int x, int y, int align) {
        int savedClipX = graphics.getClipX();
        int savedClipY = graphics.getClipY();
        int savedClipWidth = graphics.getClipWidth();
        int savedClipHeight = graphics.getClipHeight();
        // Anchor 20 (TOP|LEFT) needs no width, so measuring is skipped; the other bits follow the
        // Graphics anchor values 8 RIGHT, 1 HCENTER, 32 BOTTOM and 2 VCENTER.
        if (align != 20) {
            int width = measureText(font, bytes, offset, length);
            if ((align & 8) != 0) {
                x -= width;
            } else if ((align & 1) != 0) {
                x -= width >> 1;
            }

            if ((align & 32) != 0) {
                y -= lineHeight[font];
            }

            if ((align & 2) != 0) {
                y -= lineHeight[font] >> 1;
            }
        }

        // Glyphs hang from the baseline: y is the top of the line, and each glyph's top is the
        // baseline minus its byte 5.
        int baseY = y + lineHeight[font];
        int metricsLength = fontMetrics[font].length;

        for (int i = 0; i < length; ++i) {
            int ch;
            // accented characters draw their accent glyph first, then the base letter
            if ((ch = bytes[offset + i] & 255) >= 192 && ch <= 255 && charMap[(ch - 192) << 1] > 0) {
                // Accent glyphs are the last ten glyph records of the metrics, and the odd charMap
                // byte picks one. Example: metrics of 256 + 60 * 6 bytes hold 60 glyphs, so accent
                // k is glyph 50 + k.
                int accentIndex = (metricsLength - 256) / 6 - 10 + charMap[((ch - 192) << 1) + 1];
                int accentMetric = accentIndex * 6 + 256;
                int glyphY = baseY - fontMetrics[font][accentMetric + 5];
                // Each glyph first resets the clip to the caller's and then narrows it to the
                // glyph box, so only that cell of the shared sheet shows.
                graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                // Character 207 draws its accent one pixel further left; x is restored right
                // after.
                if (ch == 207) {
                    --x;
                }

                graphics.clipRect(x, glyphY, fontMetrics[font][accentMetric + 0], fontMetrics[font][accentMetric + 1]);
                graphics.drawImage(fontImages[font][fontVariant[font]], x - (fontMetrics[font][accentMetric + 2] & 255), glyphY - (fontMetrics[font][accentMetric + 3] & 255), 20);
                if (ch == 207) {
                    ++x;
                }

                ch = charMap[(ch - 192) << 1];
            }

            int metricIndex;
            int metric;
            // A character with no glyph (255) draws nothing but still advances by glyph 0's width.
            if ((metricIndex = fontMetrics[font][ch] & 255) != 255) {
                metric = metricIndex * 6 + 256;
                int glyphY = baseY - (fontMetrics[font][metric + 5] & 255);
                graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                graphics.clipRect(x, glyphY, fontMetrics[font][metric + 0] & 255, fontMetrics[font][metric + 1] & 255);
                graphics.drawImage(fontImages[font][fontVariant[font]], x - (fontMetrics[font][metric + 2] & 255), glyphY - (fontMetrics[font][metric + 3] & 255), 20);
            } else {
                metric = 256;
            }

            // Advance adds the spacing after every glyph, including the last, which measureText
            // leaves out; the extra spacing only affects the unused final x.
            x += (fontMetrics[font][metric + 0] & 255) + fontSpacing[font];
        }

        // The caller's clip is restored, since every glyph narrowed it.
        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * Only a font with a second image frame and pixel data, as font 0 gets, can switch: colour
     * 526344 picks frame 1 and every other colour frame 0. For other fonts this call does nothing.
     */
    private static void setFontVariant(int font, int color) {
        if (fontImages[font] == null || fontPixels[font] == null) {
            return;
        }

        if (color == 526344) {
            fontVariant[font] = 1;
        } else if (color == 16777215) {
            fontVariant[font] = 0;
        } else {
            fontVariant[font] = 0;
        }

    }

    public static void unloadFonts() {
        for (int i = 0; i < 3; ++i) {
            if (fontImages != null) {
                fontImages[i] = null;
            }

            if (fontMetrics != null) {
                fontMetrics[i] = null;
            }

            if (fontPixels != null) {
                fontPixels[i] = null;
            }
        }

        fontImages = null;
        fontMetrics = null;
        lineHeight = null;
        itemSpacing = null;
        fontSpacing = null;
        fontDescent = null;
        fontPixels = null;
        fontVariant = null;
    }

    /**
     * Each argument is a flag: a negative value skips that font (0 from the archive with two
     * colour frames, 2 from the archive, 3 from resources). Font 1 always shares font 0's first
     * image and metrics. Load errors are swallowed, so a font may stay null with line height 0.
     */
    public static void loadFonts(int first, int second, int third) {
        fontImages = new Image[5][2];
        fontMetrics = new byte[5][];
        fontSpacing = new int[5];
        // The character map is extracted only once, as later calls may come after the archive is
        // released.
        if (charMap == null) {
            charMap = GameCanvas.extractBytes(archiveData, 14);
        }

        fontPixels = new byte[5][];
        fontVariant = new int[5];

        int i;
        for (i = 0; i < 5; ++i) {
            fontVariant[i] = 0;
        }

        try {
            if (first >= 0) {
                byte[] sheet = GameCanvas.extractBytes(archiveData, 0);
                fontPixels[0] = GameCanvas.extractBytes(archiveData, 2);
                // Pixel data holds a 2-byte frame size at bytes 4 and 5 and frames from byte 8; at
                // most two frames become images, the two colour variants.
                int frameCount = (fontPixels[0].length - 8) / (fontPixels[0][4] & 255 | (fontPixels[0][5] & 255) << 8);

                for (int frame = 0; frame < frameCount && frame < 2; ++frame) {
                    // 423 is the byte length of the patched sheet that createImage decodes.
                    fontImages[0][frame] = createSprite(sheet, fontPixels[0], 423, frame);
                }

                fontMetrics[0] = GameCanvas.extractBytes(archiveData, 1);
            }

            if (second >= 0) {
                fontImages[2][0] = GameCanvas.extractImage(archiveData, 5);
                fontMetrics[2] = GameCanvas.extractBytes(archiveData, 6);
            }

            if (third >= 0) {
                fontImages[3][0] = GameCanvas.loadImage("/game_font.png");
                fontMetrics[3] = GameCanvas.loadResource("/game_font.bin", 724);
            }
        } catch (Exception ignored) {
        }

        // Font 1 gets no second frame or pixel data, so it always draws with frame 0.
        fontImages[1][0] = fontImages[0][0];
        fontMetrics[1] = fontMetrics[0];
        itemSpacing = new int[10];

        for (i = 0; i < 10; ++i) {
            itemSpacing[i] = 1;
        }

        // Gaps per item kind: kinds 0 and 1 get 4, kinds 3, 4 and 9 get 6, all others 1.
        itemSpacing[0] = 4;
        itemSpacing[4] = 6;
        itemSpacing[9] = 6;
        itemSpacing[3] = 6;
        itemSpacing[1] = 4;
        lineHeight = new int[5];
        fontDescent = new int[5];

        // line height and descent are measured over the letters A-Z and a-z
        for (i = 0; i < 5; i++) {
            int startChar = 65;
            lineHeight[i] = 0;
            fontDescent[i] = 0;
            int minDescent = 0;
            int maxHeight = 0;
            if (fontImages[i][0] != null) {
                while (startChar <= 122) {
                    byte glyph;
                    // The glyph number is read as a signed byte, so letters without a glyph (255)
                    // and glyphs numbered 128 or more are skipped.
                    if ((glyph = fontMetrics[i][startChar]) >= 0) {
                        int metric = glyph * 6 + 256;
                        byte glyphHeight = fontMetrics[i][metric + 5];
                        // Height above the baseline minus drawn height is negative for letters
                        // reaching below the baseline; the most negative gives the descent.
                        // Example: byte 5 of 5 with height 7 gives -2, a descent of 2.
                        int diff = glyphHeight - fontMetrics[i][metric + 1];
                        if (diff < 0 && diff < minDescent) {
                            minDescent = diff;
                        }

                        if (glyphHeight > maxHeight) {
                            maxHeight = glyphHeight;
                        }
                    }

                    ++startChar;
                    // After Z (90) the scan jumps to a (97), skipping the punctuation in between.
                    if (startChar == 91) {
                        startChar = 97;
                    }
                }

                // Only font 2 keeps its descent and gains 4 extra pixels of line height.
                if (i != 2) {
                    minDescent = 0;
                }

                if (i == 2) {
                    maxHeight += 4;
                }

                lineHeight[i] = maxHeight;
                fontDescent[i] = -minDescent;
            }
        }

        // Font 2 draws its glyphs one pixel tighter; the others leave one pixel between glyphs.
        int[] spacing = new int[]{1, 1, -1, 1, 1};

        for (i = 4; i >= 0; --i) {
            fontSpacing[i] = spacing[i];
            if (fontImages[i][0] != null) {
                // Scanning from 4 down leaves textCase on the lowest-numbered font that loaded.
                textCase = i;
            }
        }

    }

    public static void setTextCase(int textCase) {
        GameUi.textCase = textCase;
    }

    /**
     * Case is forced in the caller's bytes, so records in data and textBuffer keep the new case;
     * repeating the conversion changes nothing, so redrawing is harmless. The font drawn is
     * textCase.
     */
    public static void drawCasedText(Graphics graphics, byte[] bytes, int dataOffset, int length, int x, int y, int align) {
        for (int i = dataOffset; i < dataOffset + length; ++i) {
            int ch = bytes[i] & 255;
            if (textCase == 2) {
                if (ch >= 65 && ch <= 90) {
                    bytes[i] = (byte) (bytes[i] + 32);
                }

                // Latin-1 capitals 192 to 220 map to the small forms 32 higher, and the reverse
                // branch maps 224 to 252 down.
                if (ch >= 192 && ch <= 220) {
                    bytes[i] = (byte) (bytes[i] + 32);
                }
            } else {
                if (ch >= 97 && ch <= 122) {
                    bytes[i] = (byte) (bytes[i] - 32);
                }

                if (ch >= 224 && ch <= 252) {
                    bytes[i] = (byte) (bytes[i] - 32);
                }
            }
        }

        drawText(textCase, graphics, bytes, dataOffset, length, x, y, align);
    }

    public static int textWidth(int font, byte[] bytes, int offset, int length) {
        return measureText(font, bytes, offset, length);
    }

    // line lengths go to menuValues[2..]; bit 16 marks a line ended by a newline
    private static void wrapText(int font, int recordOffset, int maxWidth) {
        // Two pixels of margin come off the panel width before any measuring.
        maxWidth -= 2;
        int textLength = (data[recordOffset + 0] & 255 | (data[recordOffset + 1] & 255) << 8);
        int start = recordOffset + 2;
        int lineStart = 0;
        int lastBreak = -1;
        int lineIndex = 2;
        boolean wrapNow = false;

        for (int i = 0; i < textLength; ++i) {
            char ch = (char) (data[start + i] & 255);
            // Case is forced here as in drawCasedText, so the widths measured match what is drawn
            // later.
            if (textCase == 2) {
                if (ch >= 'A' && ch <= 'Z') {
                    data[start + i] = (byte) (data[start + i] + 32);
                }

                if (ch >= '\u00c0' && ch <= '\u00dc') {
                    data[start + i] = (byte) (data[start + i] + 32);
                }
            } else {
                if (ch >= 'a' && ch <= 'z') {
                    data[start + i] = (byte) (data[start + i] - 32);
                }

                if (ch >= '\u00e0' && ch <= '\u00fc') {
                    data[start + i] = (byte) (data[start + i] - 32);
                }
            }

            // Break candidates are spaces, newlines and the last character; the width runs from
            // the line start up to, but not including, the candidate.
            if (i == textLength - 1 || ch == ' ' || ch == '\n') {
                int measured = measureText(font, data, start + lineStart, i - lineStart);
                if (i == textLength - 1) {
                    if (measured >= maxWidth) {
                        wrapNow = true;
                    }
                } else if (measured < maxWidth) {
                    lastBreak = i;
                } else {
                    wrapNow = true;
                }
            }

            if (ch == '\n') {
                wrapNow = true;
            }

            if (wrapNow) {
                // With no break candidate in range, the line is cut mid-word: i backs off until
                // the chunk fits, and the newline flag is dropped because the cut no longer falls
                // on the newline.
                if (lastBreak == -1) {
                    while (measureText(font, data, start + lineStart, i - lineStart + 1) >= maxWidth) {
                        --i;
                        if (ch == '\n') {
                            ch = 0;
                        }
                    }

                    lastBreak = i;
                }

                // The stored length includes the break character; paint removes only a newline
                // from what it draws, so a trailing space is drawn as blank.
                menuValues[lineIndex] = lastBreak - lineStart + 1;
                if (ch == '\n') {
                    menuValues[lineIndex] |= 65536;
                }

                lineStart = lastBreak + 1;
                // i lands on the break, and the loop increment restarts scanning just after it.
                i = lastBreak;
                ++lineIndex;
                lastBreak = -1;
                wrapNow = false;
            }
        }

        // Text left after the last break becomes a final line, without the newline flag.
        if (textLength - lineStart > 0) {
            menuValues[lineIndex] = textLength - lineStart;
            ++lineIndex;
        }

        lineCount = lineIndex - 2;
    }

    /**
     * Little-endian, matching the 2-byte lengths used throughout the screen data.
     */
    private static int readInt(int offset) {
        return data[offset] & 255 | (data[offset + 1] & 255) << 8 | (data[offset + 2] & 255) << 16 |
                (data[offset + 3] & 255) << 24;
    }

    /**
     * Directory at offset 0: an int count, then 8-byte pairs of table id and table offset; returns
     * the offset of the first id match, or -1.
     */
    private static int findRecord(int id) {
        int count = readInt(0);
        int i = 0;

        for (int pos = 4; i < count; pos += 8) {
            if (readInt(pos) == id) {
                return readInt(pos + 4);
            }

            ++i;
        }

        return -1;
    }

    /**
     * A table is an int count followed by int offsets; an index at or past the count gives -1.
     * Texts are table 0, value lists table 1, screens table 2 and layouts table 4.
     */
    private static int getRecordOffset(int index, int table) {
        int tableOffset = findRecord(table);
        if (index < readInt(tableOffset + 0)) {
            return readInt(tableOffset + (index << 2) + 4);
        }

        return -1;
    }

    /**
     * A value list, a record of table 1, is itself a count plus offsets; returns the offset of
     * entry `entry`, or -1 past the end.
     */
    private static int getEntryValue(int index, int entry) {
        int entryOffset = getRecordOffset(index, 1);
        if (entry < readInt(entryOffset + 0)) {
            return readInt(entryOffset + (entry << 2) + 4);
        }

        return -1;
    }

    private static int getCount(int index) {
        return readInt(getRecordOffset(index, 1) + 0);
    }

    /**
     * Walks the screen's entries panel by panel using the four row counts at bytes 6 to 9, and
     * returns the last entry of kind 1 (wrapped text), packed as slot << 16 | panel record offset,
     * or -1. The packing needs panel offsets below 65536.
     */
    private static int findTextItem(int offset) {
        int result = -1;
        int slot = 0;

        for (int panel = 0; panel < 4; ++panel) {
            int count = data[offset + 6 + panel] & 255;

            for (int row = 0; row < count; ++row) {
                if ((data[itemBase + (slot << 2) + 1] & 255) == 1) {
                    result = slot << 16 | getRecordOffset(data[offset + 2] & 255, 4) + 8 + panel * 18;
                }

                ++slot;
            }
        }

        return result;
    }

    /**
     * The old screen's cursor is stored, per-screen state is reset and menuValues cleared; then
     * the phase-2 hook fills values and may move the cursor, and only then does updateScrollLayout
     * measure the result.
     */
    public static void openScreen(int screen, int fromScreen) {
        int oldOffset = getRecordOffset(fromScreen, 2);
        // Byte 5 of the record of the screen being left keeps its cursor.
        data[oldOffset + 5] = (byte) cursor;
        int newOffset = getRecordOffset(screen, 2);
        if (!keepRecord) {
            // The caller passes the screen it is leaving, and this copy becomes openedFrom. That is
            // why openedFrom == 23 means the screen was entered from screen 23.
            data[newOffset + 4] = (byte) fromScreen;
        }

        openedFrom = data[newOffset + 4];
        screenId = screen;
        cursor = 0;
        firstTextLine = 0;
        pageStart = 0;
        listOffset = 0;
        scrollOffset = 0;
        scrollMax = 0;
        overflow = 0;
        lineCount = 0;
        // Screen record: byte 0 entry count, 1 menu item count, 2 layout index, 3 focus panel, 4
        // opened-from, 5 saved cursor, 6 to 9 rows per panel, 10 and 14 the two 4-byte soft keys,
        // 4-byte entries from 18, then the menu items.
        int screenOffset = getRecordOffset(screen, 2);
        itemTotal = data[screenOffset + 0] & 255;
        itemBase = screenOffset + 18;
        itemCount = data[screenOffset + 1] & 255;
        itemsOffset = screenOffset + 18 + itemTotal * 4;
        focusIndex = data[screenOffset + 3] & 255;
        // Layout record: int panel count, a flag byte at 4, scroll step at 5, scroll panel at 6,
        // then 18-byte panel records from 8.
        int detailOffset = getRecordOffset(data[screenOffset + 2] & 255, 4) + 8;
        wrapAround = true;
        selectable = true;
        if ((data[detailOffset - 4] & 1) != 0) {
            wrapAround = false;
        }

        if ((data[detailOffset - 4] & 2) != 0) {
            selectable = false;
        }

        focusPanelOffset = detailOffset + focusIndex * 18;
        needsRedraw = 1;

        for (int i = 0; i < menuValues.length; ++i) {
            menuValues[i] = 0;
        }

        onScreenEvent(screen, 2);
        updateScrollLayout();
        // keepRecord lasts for one openScreen only.
        keepRecord = false;
    }

    private static void updateScrollLayout() {
        overflow = 0;
        arrowDirection = 0;
        int found;
        if ((found = findTextItem(getRecordOffset(screenId, 2))) >= 0) {
            int slot = found >> 16;
            int entry = found & '\uffff';
            // Wraps the text entry with its panel's font (byte 13) and width (byte 16).
            wrapText(data[entry + 13], getRecordOffset(data[itemBase + (slot << 2) + 0] & 255, 0), data[entry + 16] & 255);
            // A wrapped line takes lineHeight + 4. Example: a 60-pixel panel with line height 8
            // fits 5 lines, so 6 or more set overflow.
            int maxLines = (data[entry + 17] & 255) / (lineHeight[data[entry + 13]] + 4);
            if (lineCount > maxLines) {
                overflow = 1;
            }
        }

        int lineY = 0;
        byte fontId = data[focusPanelOffset + 13];

        // Example with line height 8 and two kind-0 items (gap 4): positions 0 and 12, total 24. A
        // kind-4 item adds a second line for its value, of line height plus descent plus 4.
        for (int i = 0; i < itemCount; ++i) {
            positions[i] = (short) lineY;
            int kind;
            if ((kind = data[itemsOffset + (i << 2) + 1] & 255) == 4) {
                lineY += lineHeight[fontId] + fontDescent[fontId] + 1 + 3;
            }

            lineY += lineHeight[fontId] + itemSpacing[kind];
        }

        // The one-pixel allowance matches the test handleKey uses when paging the cursor.
        if (lineY > (data[focusPanelOffset + 17] & 255) + 1) {
            overflow = 1;
        }

        positions[itemCount] = (short) lineY;
    }

    private static void drawItem(Graphics graphics, int index, int x, int y, int align) {
        drawItemData(graphics, getRecordOffset(index, 0), x, y, align);
    }

    private static void drawItemData(Graphics graphics, int recordOffset, int x, int y, int align) {
        drawCasedText(graphics, data, recordOffset + 2, data[recordOffset] & 255 | (data[recordOffset + 1] & 255) << 8, x, y, align);
    }

    private static int measureRecordText(int font, int recordOffset) {
        return textWidth(font, data, recordOffset + 2, data[recordOffset + 0] & 255 | (data[recordOffset + 1] & 255) << 8);
    }

    /**
     * Columns shrink by 2 and move down by 1, so each stays centred: height 9 with step -1 gives
     * columns of 9, 7, 5, 3 and 1 running left, a triangle pointing left; step 1 points right.
     */
    private static void drawSlash(Graphics graphics, int x, int y, int height, int step) {
        for (; height > 0; height -= 2) {
            graphics.fillRect(x, y, 1, height);
            x += step;
            ++y;
        }

    }

    /**
     * Two strokes, each drawn first in 0 one pixel lower as a shadow and then in 10347377: a short
     * one from about two thirds across and down, and a long one from the right edge a third of the
     * way down, meeting at the bottom.
     */
    private static void drawCheckMark(Graphics graphics, int x, int y, int width, int height) {
        int x1 = x + width * 6 / 9;
        int y1 = y + height * 6 / 9;
        int x2 = x + width * 7 / 9;
        int y2 = y + height;
        int y3 = y + height * 7 / 9;
        graphics.setColor(0);
        fillTriangle(graphics, x1, y1 + 1, x2, y2 + 1, x2, y3 + 1);
        graphics.setColor(10347377);
        fillTriangle(graphics, x1, y1, x2, y2, x2, y3);
        int x4 = x + width;
        int y4 = y + height / 3;
        graphics.setColor(0);
        fillTriangle(graphics, x4, y4 + 1, x2, y2 + 1, x2, y3 + 1);
        graphics.setColor(10347377);
        fillTriangle(graphics, x4, y4, x2, y2, x2, y3);
    }

    /**
     * Fills a triangle by fanning lines from the origin to points spaced along the segment from
     * start to end.
     */
    private static void fillTriangle(Graphics graphics, int originX, int originY, int startX, int startY, int endX, int endY) {
        int dx = endX - startX;
        int dy = endY - startY;
        int steps = dx;
        if (dx < 0) {
            steps = -steps;
        }

        int absDy = dy;
        if (dy < 0) {
            absDy = -absDy;
        }

        if (absDy > steps) {
            steps = absDy;
        }

        if (steps < 1) {
            steps = 1;
        }

        // 16.16 fixed point keeps fractional steps on slanted segments.
        int fx = dx << 16;
        int fy = dy << 16;
        int px = startX << 16;
        int py = startY << 16;
        int stepX = fx / steps;
        int stepY = fy / steps;

        // steps-- >= 0 runs steps + 1 times, so the segment's end point is reached. Example: from
        // (10,20) to (10,25) gives 5 steps of one pixel and six lines.
        while (steps-- >= 0) {
            graphics.drawLine(originX, originY, px >> 16, py >> 16);
            px += stepX;
            py += stepY;
        }

    }

    private static void drawPageArrows(Graphics graphics, boolean showUp, boolean showDown) {
        graphics.setClip(0, 0, 128, 128);
        // The marker is a diamond over rows 119 to 127 centred on 123; with one flag only, the
        // clip keeps the lower half (rows 123 to 127) or the upper half (119 to 123).
        if (showUp && !showDown) {
            graphics.setClip(0, 123, 128, 5);
        }

        if (showDown && !showUp) {
            graphics.setClip(0, 119, 128, 5);
        }

        if (showUp || showDown) {
            // An outer diamond of height 9 in 526344 and an inner one of height 7 in white leave a
            // one-pixel outline.
            graphics.setColor(526344);
            drawSlash(graphics, 64, 119, 9, -1);
            drawSlash(graphics, 64, 119, 9, 1);
            graphics.setColor(16777215);
            drawSlash(graphics, 64, 120, 7, -1);
            drawSlash(graphics, 64, 120, 7, 1);
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0);
            // The black line across row 123 is drawn unclipped, over both halves.
            graphics.drawLine(61, 123, 68, 123);
        }

        graphics.setClip(0, 0, 128, 128);
    }

    private static long getTimeMillis() {
        return System.currentTimeMillis();
    }

    public static void paint(Graphics graphics) {
        // needsRedraw counts down, so each request gives one full redraw; with nothing pending,
        // paint draws nothing and the last frame stays.
        if (needsRedraw > 0) {
            --needsRedraw;
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(204, 213, 189);
            graphics.fillRect(0, 0, 128, 128);
            int screenOffset = getRecordOffset(screenId, 2);
            resetClip(graphics);
            int panelOffset;
            // The layout's int panel count comes first, and panel records start 8 bytes later.
            int panelCount = readInt(panelOffset = getRecordOffset(data[screenOffset + 2] & 255, 4));
            panelOffset += 8;
            byte scrollPanel = data[panelOffset - 2];
            // entryOffset walks the screen's 4-byte entries in panel order across all panels, so
            // each panel's rows follow the previous panel's.
            int entryOffset = itemBase;
            int panel = 0;

            while (panel < panelCount) {
                int align = data[panelOffset + 12] & 255;
                int font = data[panelOffset + 13] & 255;
                clipX = data[panelOffset + 14] & 255;
                clipY = data[panelOffset + 15] & 255;
                clipWidth = data[panelOffset + 16] & 255;
                clipHeight = data[panelOffset + 17] & 255;
                rightEdge = clipX + clipWidth;
                bottomEdge = clipY + clipHeight;
                middleY = clipY + clipHeight / 2;
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                int fillColor;
                // panels with either of the top two bits set have no background
                if (((fillColor = readInt(panelOffset + 0)) & 0xc0000000) == 0) {
                    graphics.setColor(fillColor);
                    graphics.fillRect(clipX, clipY, clipWidth, clipHeight);
                }

                // Byte 4 of the panel holds the normal text colour; only fonts with a second image
                // react to it.
                setFontVariant(font, readInt(panelOffset + 4));
                setTextCase(font);
                textX = clipX;
                // Text x follows the panel's anchor: 17 centres on the panel, 24 starts at its
                // right edge, anything else one pixel in from the left.
                if (align == 17) {
                    textX += clipWidth >> 1;
                } else if (align == 24) {
                    textX += clipWidth;
                } else {
                    ++textX;
                }

                textY = clipY + 1;
                // Only the layout's scroll panel shifts sideways by scrollOffset.
                if (panel == scrollPanel) {
                    textX -= scrollOffset;
                }

                int row = 0;

                while (row < (data[screenOffset + 6 + panel] & 255)) {
                    if (textY > bottomEdge) {
                        overflow = 1;
                    }

                    // Rows of the scroll panel above listOffset are skipped, though entryOffset
                    // still advances past them.
                    if (panel != scrollPanel || row >= listOffset) {
                        int kind = data[entryOffset + 1] & 255;
                        int textOffset = getRecordOffset(data[entryOffset + 0] & 255, 0);
                        // Custom drawers run first; a nonzero result means they drew the entry,
                        // and the default text is skipped.
                        int handled = drawScreenItem(graphics, screenId, data[entryOffset + 3] & 255, textOffset, textX, textY, false);
                        if (kind == 1) {
                            graphics.setClip(clipX, clipY - 4, clipWidth, clipHeight + 4);
                            if (handled == 0) {
                                // Skips the lines before firstTextLine by adding their lengths to
                                // the record offset; the text always sits 2 bytes past that
                                // offset, so drawing at textOffset + 2 lands on the first visible
                                // line.
                                for (int line = 0; line < firstTextLine; ++line) {
                                    textOffset += menuValues[2 + line] & '\uffff';
                                }

                                int visibleLines = clipHeight / (lineHeight[font] + 4);
                                for (int line = firstTextLine; line < lineCount && visibleLines != 0; ++line, --visibleLines) {
                                    arrowDirection = 3;
                                    if (firstTextLine == 0) {
                                        arrowDirection = 2;
                                    }

                                    if (line == lineCount - 1) {
                                        arrowDirection = 1;
                                    }

                                    int lineLength;
                                    // Bit 16 marks a line ended by a newline, and the newline is
                                    // left out of the drawn length.
                                    if (((lineLength = menuValues[line + 2]) & 65536) != 0) {
                                        lineLength = (lineLength & '\uffff') - 1;
                                    }

                                    drawCasedText(graphics, data, textOffset + 2, lineLength, textX, textY, align);
                                    textOffset += menuValues[line + 2] & '\uffff';
                                    textY += lineHeight[font] + 4;
                                }
                            }
                        } else if (kind != 2 && handled == 0) {
                            setFontVariant(font, readInt(panelOffset + 4));
                            drawItemData(graphics, textOffset, textX, textY, align);
                            textY += lineHeight[font] + itemSpacing[kind];
                        }

                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    }

                    ++row;
                    entryOffset += 4;
                }

                if (panel == focusIndex) {
                    // centre the menu vertically when the panel asks for it
                    if ((readInt(panelOffset + 0) & 16777216) == 16777216) {
                        int listHeight = 0;

                        for (int item = 0; item < itemCount; ++item) {
                            listHeight += lineHeight[font];
                            int itemKind;
                            if ((itemKind = data[itemsOffset + item * 4 + 1] & 255) == 4) {
                                listHeight += lineHeight[font] + fontDescent[font] + 1 + 3;
                            }

                            if (item < itemCount - 1) {
                                listHeight += itemSpacing[itemKind];
                            }
                        }

                        // Example: three kind-0 items with line height 8 and gap 4 need 28 pixels;
                        // in a 60-pixel panel textY moves down 16.
                        if (listHeight < clipHeight) {
                            textY += (clipHeight - listHeight) / 2;
                        }
                    }

                    // The cursor position picks which page arrows can show: both in the middle, 2
                    // on the first item, 1 on the last.
                    arrowDirection = 3;
                    if (cursor == 0) {
                        arrowDirection = 2;
                    }

                    if (cursor == itemCount - 1) {
                        arrowDirection = 1;
                    }

                    // Items before pageStart are off the page and are not drawn.
                    int itemOffset = itemsOffset + (pageStart << 2);
                    int item = pageStart;

                    while (item < itemCount) {
                        int itemKind = data[itemOffset + 1] & 255;
                        int textIndex = data[itemOffset + 0] & 255;
                        int valueTable = data[itemOffset + 2] & 255;
                        if (pageStart == 0 && item == itemCount && itemKind != 1) {
                            overflow = 0;
                            arrowDirection = 0;
                        }

                        int colorOffset;
                        // The cursor item takes the panel colour at byte 8, the others the one at
                        // byte 4; a layout with flag 2 set never highlights.
                        if (item == cursor && selectable) {
                            colorOffset = 8;
                        } else {
                            colorOffset = 4;
                        }

                        // Kind 9 items show their current value instead of a label: entry
                        // menuValues[item] of the value list at byte 2.
                        if (itemKind == 9) {
                            textIndex = getEntryValue(valueTable, menuValues[item]);
                        }

                        int handled = drawScreenItem(graphics, screenId, data[itemOffset + 3] & 255, textIndex, textX, textY, item == cursor);
                        int kind = data[itemOffset + 1] & 255;
                        graphics.setClip(0, 0, 128, 128);
                        // Kinds 9 and 10 have no label line of their own.
                        if (handled == 0 && kind != 9 && kind != 10) {
                            setFontVariant(font, readInt(panelOffset + colorOffset));
                            drawItem(graphics, textIndex, textX + 1, textY + 1, align);
                        }

                        if (kind == 4 || kind == 9) {
                            if (kind == 4) {
                                // Kind 4 puts its value on a line of its own below the label, in
                                // the unselected colour.
                                textY += lineHeight[font] + fontDescent[font] + 1;
                                textY += 3;
                                colorOffset = 4;
                            }

                            setFontVariant(font, readInt(panelOffset + colorOffset));
                            int valueOffset = getEntryValue(valueTable, menuValues[item]);
                            int valueWidth = measureRecordText(font, valueOffset);
                            int valueX;
                            if (align == 17) {
                                valueX = textX;
                            } else {
                                valueX = textX + valueWidth / 2;
                            }

                            valueX += 4;
                            if (handled == 0) {
                                drawItemData(graphics, valueOffset, valueX, textY, 17);
                                int arrowX = textX + 4;
                                if (showArrows) {
                                    graphics.setClip(0, 0, 128, 128);
                                    graphics.setColor(16777215);
                                    // Arrows are white, or black on the selected kind-9 item.
                                    if (item == cursor && selectable && kind == 9) {
                                        graphics.setColor(0);
                                    }

                                    drawSlash(graphics, arrowX - 4 - 1, textY + lineHeight[font] / 2 - 3, 5, -1);
                                    drawSlash(graphics, arrowX + 4 + valueWidth, textY + lineHeight[font] / 2 - 3, 5, 1);
                                }

                                // showArrows goes back to true only after a value the custom
                                // drawers did not handle.
                                showArrows = true;
                            }
                        }

                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        textY += lineHeight[font] + itemSpacing[kind];
                        // Items below the panel bottom are not drawn.
                        if (textY > bottomEdge) {
                            break;
                        }

                        ++item;
                        itemOffset += 4;
                    }
                }

                ++panel;
                panelOffset += 18;
            }

            graphics.setClip(0, 0, 128, 128);
            // Arrows show only when some panel overflowed during layout or this paint.
            if (overflow != 0) {
                drawPageArrows(graphics, (arrowDirection & 2) != 0, (arrowDirection & 1) != 0);
            }

            setFontVariant(0, 16777215);
            setTextCase(0);

            // Soft keys always draw in font 0 with the white variant; bytes 10 and 14 of the
            // screen hold their label text indices, negative for none, and anchors 36 and 40 put
            // them in the bottom corners.
            for (int side = 0; side < 2; ++side) {
                byte softKey;
                if ((softKey = data[screenOffset + 10 + (side << 2)]) >= 0) {
                    if (side == 0) {
                        drawItem(graphics, softKey, 1, 127, 36);
                    } else {
                        drawItem(graphics, softKey, 127, 127, 40);
                    }
                }
            }
        }
    }

    private static void activateSoftKey(int screen, int offset) {
        byte action;
        if ((action = data[offset + 1]) >= 0) {
            // Action 8 hands over to the cursor item's own entry: its action, target and command
            // are used instead.
            if (action == 8) {
                offset = itemsOffset + (cursor << 2);
                action = data[offset + 1];
            }

            int command = data[offset + 3] & 255;
            // Action 3 navigates: nextScreen is set before the command and the leave hook run, so
            // both can redirect it, and openScreen then gets the screen being left as its origin.
            if (action == 3) {
                nextScreen = data[offset + 2];
                onCommand(screen, command, 0);
                onScreenEvent(screen, 3);
                openScreen(nextScreen, screen);
                return;
            }

            // Any other non-negative action runs only the command, with phase 0, and redraws; a
            // negative action does nothing.
            onCommand(screen, command, 0);
            needsRedraw = 1;
        }

    }

    private static void handleKey(int keys) {
        if (screenId == 37 && keys > 0) {
            for (int i = 0; i < keySequences.length; ++i) {
                // Sequences are tracked separately; a key that does not match the next expected
                // key restarts that sequence at 0, even when it equals the sequence's first key.
                if (keys == keySequences[i][keyProgress[i]]) {
                    ++keyProgress[i];
                    // -1 ends a sequence: reaching it toggles that sequence's flag and restarts
                    // matching.
                    if (keySequences[i][keyProgress[i]] < 0) {
                        keyProgress[i] = 0;
                        cheatActive[i] = !cheatActive[i];
                        needsRedraw = 1;
                        if (cheatActive[0] || cheatActive[1]) {
                            GameCanvas.setMode(9);
                        }

                        if (cheatActive[2]) {
                            cheatActive[2] = false;
                            // Flag 2 is one-shot: it sets coins to 20000 and is switched off at
                            // once.
                            coins = 20000;
                        }
                    }
                } else {
                    keyProgress[i] = 0;
                }
            }
        }

        // The phase-5 hook runs on every call, also with no key, which lets timers expire and
        // screen 18 keep redrawing.
        onScreenEvent(screenId, 5);
        int screenOffset = getRecordOffset(screenId, 2);
        // Screen-specific handling may consume the key, and then nothing below runs.
        if (processKey(screenId, keys)) {
            return;
        }

        // Key bits 16 and 64 trigger the soft key at byte 10, bit 32 the one at byte 14.
        if ((keys & 80) != 0) {
            activateSoftKey(screenId, screenOffset + 10);
        }

        if ((keys & 32) != 0) {
            activateSoftKey(screenId, screenOffset + 14);
        }

        int currentOffset = getRecordOffset(screenId, 2);
        // Sideways scrolling moves 64 pixels per key and stays within 0 to scrollMax.
        if (scrollMax > 0) {
            if ((keys & 1) != 0) {
                scrollOffset -= 64;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }

                needsRedraw = 1;
            }

            if ((keys & 2) != 0) {
                scrollOffset += 64;
                if (scrollOffset > scrollMax) {
                    scrollOffset = scrollMax;
                }

                needsRedraw = 1;
            }
        }

        if (itemCount == 0) {
            int found;
            if ((found = findTextItem(currentOffset)) < 0) {
                int maxOffset = 0;
                int panelOffset;
                int panelCount = readInt(panelOffset = getRecordOffset(data[currentOffset + 2] & 255, 4));
                panelOffset += 8;
                byte scrollStep = data[panelOffset - 3];
                byte scrollPanel = data[panelOffset - 2];
                int panel = 0;

                while (panel < panelCount) {
                    int font = data[panelOffset + 13] & 255;
                    int panelHeight = data[panelOffset + 17] & 255;
                    int rows = data[currentOffset + 6 + panel] & 255;
                    // Only the scroll panel sets the limit: its row count minus the rows that fit.
                    // Example: 20 rows in a 60-pixel panel with line height 8 give 20 - 5 = 15.
                    // Without a scroll panel the limit stays 0.
                    if (panel == scrollPanel && (maxOffset = rows - panelHeight / (lineHeight[font] + 4)) < 0) {
                        maxOffset = 0;
                    }

                    ++panel;
                    panelOffset += 18;
                }

                // The list moves by the layout's scroll step and is then clamped to 0 to the
                // limit.
                if ((keys & 4) != 0) {
                    listOffset -= scrollStep;
                    needsRedraw = 1;
                }

                if ((keys & 8) != 0) {
                    listOffset += scrollStep;
                    needsRedraw = 1;
                }

                if (listOffset <= 0) {
                    listOffset = 0;
                }

                if (listOffset >= maxOffset) {
                    listOffset = maxOffset;
                    return;
                }

                return;
            }

            int entry = found & '\uffff';
            // Wrapped text pages by whole screens of lines; firstTextLine stays a multiple of
            // pageLines starting at 0.
            int pageLines = (data[entry + 17] & 255) / (lineHeight[data[entry + 13]] + 4);
            if ((keys & 4) != 0 && firstTextLine > 0) {
                firstTextLine -= pageLines;
                needsRedraw = 1;
            }

            if ((keys & 8) != 0 && firstTextLine < lineCount - pageLines) {
                firstTextLine += pageLines;
                needsRedraw = 1;
                return;
            }
        } else {
            int itemOffset = itemsOffset + (cursor << 2);
            if ((data[itemOffset + 1] & 255) == 4 || (data[itemOffset + 1] & 255) == 9) {
                int valueCount = getCount(data[itemOffset + 2] & 255);
                int command = data[itemOffset + 3] & 255;
                // Bit 1 steps the value back, wrapping to the last entry, and bit 2 steps forward,
                // wrapping to 0; the command then runs with phase 1 or 4, so hooks can react to
                // the new value.
                if ((keys & 1) != 0) {
                    --menuValues[cursor];
                    if (menuValues[cursor] < 0) {
                        menuValues[cursor] = valueCount - 1;
                    }

                    onCommand(screenId, command, 1);
                    needsRedraw = 1;
                }

                if ((keys & 2) != 0) {
                    ++menuValues[cursor];
                    if (menuValues[cursor] >= valueCount) {
                        menuValues[cursor] = 0;
                    }

                    onCommand(screenId, command, 4);
                    needsRedraw = 1;
                }
            }

            int wrapUp;
            int wrapDown;
            // Layout flag bit 1 clears wrapAround: the cursor then stops at the ends instead of
            // wrapping.
            if (wrapAround) {
                wrapUp = itemCount - 1;
                wrapDown = 0;
            } else {
                wrapUp = 0;
                wrapDown = itemCount - 1;
            }

            // When both bits are set, bit 4 (move back) wins.
            if ((keys & 12) != 0) {
                if ((keys & 4) != 0) {
                    --cursor;
                    if (cursor < 0) {
                        cursor = wrapUp;
                    }
                } else {
                    ++cursor;
                    if (cursor > itemCount - 1) {
                        cursor = wrapDown;
                    }
                }

                if (cursor < pageStart) {
                    pageStart = cursor;
                }

                // Advances pageStart until the cursor item's bottom fits the panel. Example:
                // positions 0, 12, 24, 36, line height 8 and a 30-pixel panel: for cursor 3 the
                // bottom is 45 from item 0 and 33 from item 1, both over 31, so pageStart becomes
                // 2 with bottom 21.
                while (positions[cursor] - positions[pageStart] + (lineHeight[data[focusPanelOffset + 13]] & 255) + 1 > (data[focusPanelOffset + 17] & 255) + 1) {
                    ++pageStart;
                }

                needsRedraw = 1;
                return;
            }
        }
    }

    public static int formatNumber(int value, int pos, int digits, boolean padSpace, boolean leadingZeros) {
        int i;
        // digits 0 means count them, and 0 itself still takes one digit; counting also works on
        // negatives because division truncates toward zero.
        if (digits == 0) {
            for (i = value; i != 0; i /= 10) {
                ++digits;
            }

            if (value == 0) {
                digits = 1;
            }
        }

        if (value < 0) {
            textBuffer[pos++] = 45;
            value = -value;
        }

        for (i = 0; i < digits; ++i) {
            digitBuffer[digits - 1 - i] = (byte) (value % 10);
            value /= 10;
        }

        // A zero is printed only after a non-zero digit, when leadingZeros is true, or as the last
        // digit, so 0 prints as 0 and 7 in two digits prints as 7.
        for (i = 0; i < digits; ++i) {
            if (leadingZeros || digitBuffer[i] > 0 || i == digits - 1) {
                textBuffer[pos++] = (byte) (digitBuffer[i] + 48);
                leadingZeros = true;
            }
        }

        if (padSpace) {
            textBuffer[pos++] = 32;
        }

        // Example: -45 at pos 3 with digits 0 writes '-', '4' and '5' at 3 to 5 and a 0 byte at 6,
        // and returns 6, which is the text length when pos was 0.
        textBuffer[pos] = 0;
        return pos;
    }

    /**
     * Copies text record index of table 0 into textBuffer at destOffset and returns the end index,
     * so formatNumber can append after the label.
     */
    private static int copyRecordText(int destOffset, int index) {
        int recordOffset = getRecordOffset(index, 0);
        int length = GameCanvas.readUShort(data, recordOffset);
        System.arraycopy(data, recordOffset + 2, textBuffer, destOffset, length);
        return length + destOffset;
    }

    /**
     * Big-endian, used only for the save record, unlike the little-endian screen data.
     */
    private static int readIntBE(byte[] bytes, int offset) {
        return (bytes[offset] & 255) << 24 | (bytes[offset + 1] & 255) << 16 | (bytes[offset + 2] & 255) << 8 | bytes[offset + 3] & 255;
    }

    private static void writeIntBE(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) (value >> 24 & 255);
        bytes[offset + 1] = (byte) (value >> 16 & 255);
        bytes[offset + 2] = (byte) (value >> 8 & 255);
        bytes[offset + 3] = (byte) (value & 255);
    }

    private static void loadTables(boolean fresh) {
        GameCanvas.nextMode = 6;
        GameCanvas.setMode(5);
        needsRefresh = false;
        if (fresh) {
            GameCanvas.needsInit = true;
            initLineupPlayers();
        }

        int count;
        // Copies each text of list 13 into a 33-byte row with its length in byte 0; a text longer
        // than 32 bytes makes arraycopy throw.
        GameCanvas.emblemData = new byte[count = getCount(13)][33];

        while (--count >= 0) {
            int offset = getEntryValue(13, count);
            int length = GameCanvas.readUShort(data, offset);
            GameCanvas.emblemData[count][0] = (byte) length;
            System.arraycopy(data, offset + 2, GameCanvas.emblemData[count], 1, length);
        }

        // List 14 is copied the same way, with the same 32-byte limit.
        GameCanvas.messageTexts = new byte[count = getCount(14)][33];

        while (--count >= 0) {
            int offset = getEntryValue(14, count);
            int length = GameCanvas.readUShort(data, offset);
            GameCanvas.messageTexts[count][0] = (byte) length;
            System.arraycopy(data, offset + 2, GameCanvas.messageTexts[count], 1, length);
        }

        buildMatchSetup();
    }

    private static void initLineupPlayers() {
        for (int team = 0; team <= 1; ++team) {
            for (int slot = 0; slot < 4; ++slot) {
                loadPlayerStats(teamLineup[team][slot]);
                int[] target = GameCanvas.players[team][slot];

                for (int i = 0; i < 77; ++i) {
                    target[i] = 0;
                }

                // Example: attribute 3 of 50 gives base 220 + 65 = 285, entry 38 = 32768 / 285 =
                // 114, entry 54 = 365 and entry 55 = 89; attribute 4 of 60 gives entry 43 = 800
                // and entry 42 = 600, three quarters of it.
                int basePower = 220 + currentStats[3] * 130 / 100;
                target[41] = basePower;
                target[38] = 32768 / basePower;
                target[54] = basePower + 80;
                target[55] = 32768 / (basePower + 80);
                target[43] = 500 + currentStats[4] * 500 / 100;
                target[44] = currentStats[5];
                target[46] = currentStats[6];
                target[45] = currentStats[7];
                target[42] = target[43] * 3 >> 2;
                // The name goes into the canvas row with its length in byte 0.
                System.arraycopy(dataBlock, currentStats[9], GameCanvas.playerNames[team * 4 + slot], 1, currentStats[8]);
                GameCanvas.playerNames[team * 4 + slot][0] = (byte) (currentStats[8] & 255);
                GameCanvas.powerThreshold = 100;
            }
        }

    }

    private static int loadRecordStore() {
        RecordStore store = null;

        try {
            // Opens without creating; a missing store throws RecordStoreNotFoundException, and all
            // fields keep their defaults.
            store = RecordStore.openRecordStore("rmsData", false);
            byte[] bs = new byte[1024];
            RecordEnumeration enumeration;
            // Only the first record is read, into a 1024-byte buffer.
            store.getRecord((enumeration = store.enumerateRecords(null, null, false)).nextRecordId(), bs, 0);
            enumeration.destroy();
            int pos = 0;
            // only layout 20 is accepted; anything else is deleted
            if (readIntBE(bs, 0) != 20) {
                // A save with another layout is deleted before the throw, so the next save starts
                // fresh.
                try {
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore("rmsData");
                } catch (Exception e1) {
                }

                GameCanvas.setMode(8);
                throw new RecordStoreNotFoundException();
            }

            // Save layout (big-endian, 1024 bytes): 0 layout 20, 4 unused, 8 careerSaved, 12
            // nameChars (12 bytes), 24 playerTable (8x8 ints), 280 friendlyWins, 320 nextFriendly,
            // 360 levelCards (280 bytes), 640 levelStage, 680 unlockedLevels, 684 coins, 688
            // teamNameChoice, 692 currentLevel, 696 settings (4 ints), 712 sound flag. That uses 716
            // bytes. This order must match saveRecordStore exactly.
            pos += 4;
            pos += 4;
            careerSaved = readIntBE(bs, 8);
            pos += 4;

            for (int i = 0; i < 12; ++i) {
                nameChars[i] = bs[pos++];
            }

            for (int i = 0; i < 8; ++i) {
                for (int j = 0; j < 8; ++j) {
                    playerTable[i][j] = readIntBE(bs, pos);
                    pos += 4;
                }
            }

            for (int i = 0; i < 10; ++i) {
                friendlyWins[i] = readIntBE(bs, pos);
                pos += 4;
            }

            for (int i = 0; i < 10; ++i) {
                nextFriendly[i] = readIntBE(bs, pos);
                pos += 4;
            }

            for (int i = 0; i < 10; ++i) {
                for (int j = 0; j < 28; ++j) {
                    levelCards[i][j] = bs[pos++];
                }
            }

            for (int i = 0; i < 10; ++i) {
                levelStage[i] = readIntBE(bs, pos);
                pos += 4;
            }

            unlockedLevels = readIntBE(bs, pos);
            pos += 4;
            coins = readIntBE(bs, pos);
            pos += 4;
            teamNameChoice = readIntBE(bs, pos);
            pos += 4;
            currentLevel = readIntBE(bs, pos);
            // currentLevel must lie in 0 to 9; otherwise this lookup throws, settings and the
            // sound flag keep their defaults, and everything read before keeps the loaded values.
            currentCards = levelCards[currentLevel];
            pos += 4;

            for (int i = 0; i < 4; ++i) {
                settings[i] = readIntBE(bs, pos);
                pos += 4;
            }

            FIFAStreet2.soundEnabled = readIntBE(bs, pos) == 1;
        } catch (RecordStoreNotFoundException e3) {
        } catch (Exception ignored) {
        }

        // Returns 1 whenever the store was opened, even when its layout was rejected, and 0 when
        // it could not be opened.
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e4) {
            }

            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Rebuilds the whole save: deletes the store, fills a 1024-byte buffer in the exact order
     * loadRecordStore reads, then creates the store with that one record. Errors are swallowed.
     */
    private static void saveRecordStore() {
        RecordStore store = null;
        System.gc();
        byte[] bs = new byte[1024];

        try {
            RecordStore.deleteRecordStore("rmsData");
        } catch (Exception ignored) {
        }

        int pos = 0;
        writeIntBE(bs, 0, 20);
        pos += 4;
        pos += 4;
        writeIntBE(bs, 8, careerSaved);
        pos += 4;

        for (int i = 0; i < 12; ++i) {
            bs[pos++] = nameChars[i];
        }

        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 8; ++j) {
                writeIntBE(bs, pos, playerTable[i][j]);
                pos += 4;
            }
        }

        for (int i = 0; i < 10; ++i) {
            writeIntBE(bs, pos, friendlyWins[i]);
            pos += 4;
        }

        for (int i = 0; i < 10; ++i) {
            writeIntBE(bs, pos, nextFriendly[i]);
            pos += 4;
        }

        for (int i = 0; i < 10; ++i) {
            for (int j = 0; j < 28; ++j) {
                bs[pos++] = levelCards[i][j];
            }
        }

        for (int i = 0; i < 10; ++i) {
            writeIntBE(bs, pos, levelStage[i]);
            pos += 4;
        }

        writeIntBE(bs, pos, unlockedLevels);
        pos += 4;
        writeIntBE(bs, pos, coins);
        pos += 4;
        writeIntBE(bs, pos, teamNameChoice);
        pos += 4;
        writeIntBE(bs, pos, currentLevel);
        pos += 4;

        for (int i = 0; i < 4; ++i) {
            writeIntBE(bs, pos, settings[i]);
            pos += 4;
        }

        // The app-wide sound flag is saved as 1 or 0.
        int soundFlag = 0;
        if (FIFAStreet2.soundEnabled) {
            soundFlag = 1;
        }

        writeIntBE(bs, pos, soundFlag);

        try {
            (store = RecordStore.openRecordStore("rmsData", true)).addRecord(bs, 0, 1024);
        } catch (Exception ignored) {
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }

        }
    }

    // phase 2: screen opened, phase 3: screen left, phase 5: key tick
    private static void onScreenEvent(int screen, int phase) {
        if (phase == 5) {
            if (timerDeadline > 0L && getTimeMillis() > timerDeadline) {
                timerDeadline = 0L;
                needsRedraw = 1;
            }

            // Screen 18 redraws on every tick so its name marker keeps blinking.
            if (screen == 18) {
                needsRedraw = 1;
            }
        }

        if (phase == 2) {
            GameCanvas.loadReason = 4;
            // A quick match starts with teams 0 and 1.
            if (screen == 6) {
                playMode = 0;
                teamSelect[0] = 0;
                teamSelect[1] = 1;
            }

            if (screen == 13) {
                menuValues[0] = teamSelect[0];
                menuValues[1] = teamSelect[1];
                playMode = 1;
            }

            // Screens 14 and 15 start by showing each side's first player.
            if (screen == 14) {
                menuValues[148] = teamLineup[0][0];
            }

            if (screen == 15) {
                menuValues[148] = teamLineup[1][0];
            }

            if (screen == 17) {
                menuValues[0] = venueChoice;
            }

            if (screen == 2) {
                for (int i = 0; i < 4; ++i) {
                    menuValues[i] = settings[i];
                }
            }

            if (screen == 1) {
                menuValues[2] = FIFAStreet2.soundEnabled ? 1 : 0;
            }

            // Career friendly: the player's side takes squad rows 0 to 2 with the created player
            // (-1) in slot 1, and the selection starts on slot 2, the first one that can be
            // changed.
            if (screen == 30) {
                playMode = 18;
                teamLineup[0][0] = playerTable[0][0];
                teamLineup[0][1] = -1;
                teamLineup[0][2] = playerTable[1][0];
                teamLineup[0][3] = playerTable[2][0];
                menuValues[149] = 2;
                menuValues[148] = teamLineup[0][menuValues[149]];

                for (int i = 0; i < 4; ++i) {
                    // Friendly opponents come from the level's cards in order: card nextFriendly,
                    // bytes 2 to 5 of its 6-byte record.
                    teamLineup[1][i] = GameCanvas.readUByte(dataBlock, cardOffset + currentLevel * 7 * 6 + nextFriendly[currentLevel] * 6 + 2 + i);
                }
            }

            if (screen == 31) {
                playMode = 34;
                teamLineup[0][0] = playerTable[0][0];
                teamLineup[0][1] = -1;
                teamLineup[0][2] = playerTable[1][0];
                teamLineup[0][3] = playerTable[2][0];
                menuValues[149] = 2;
                menuValues[148] = teamLineup[0][menuValues[149]];
                // A fresh bracket is drawn only while the tournament has not started and the
                // screen was reached from 23.
                if (levelStage[currentLevel] == 0 && openedFrom == 23) {
                    for (int i = 0; i < 28; ++i) {
                        currentCards[i] = 0;
                    }

                    // shuffle the level's seven opponents into the first round
                    byte[] picks = new byte[]{-1, -1, -1, -1, -1, -1, -1};

                    // Each of the level's seven cards, absolute index 7 * level + i, goes to a
                    // random free slot; picking repeats until a free slot turns up.
                    for (int i = 0; i < 7; ++i) {
                        int slot;
                        do {
                            slot = (GameCanvas.nextRandom() & 7) % 7;
                        } while (picks[slot] != -1);

                        picks[slot] = (byte) (i + 7 * currentLevel);
                    }

                    // Byte 0 is the player's side (-2), paired with picks[0]; the other six picks
                    // fill the remaining three first-round pairs.
                    currentCards[0] = -2;
                    currentCards[1] = picks[0];
                    currentCards[4] = picks[1];
                    currentCards[5] = picks[2];
                    currentCards[8] = picks[3];
                    currentCards[9] = picks[4];
                    currentCards[12] = picks[5];
                    currentCards[13] = picks[6];
                }

                // The player's opponent sits in byte 1, 17 or 25 for rounds 0 to 2; bracket bytes
                // hold absolute card indices, so no level offset is added.
                int[] slotOffsets = new int[]{1, 17, 25};
                int cardBase = currentCards[slotOffsets[levelStage[currentLevel]]] * 6 + 2 + cardOffset;

                for (int i = 0; i < 4; ++i) {
                    teamLineup[1][i] = GameCanvas.readUByte(dataBlock, cardBase + i);
                }
            }

            if (screen == 19 || screen == 26) {
                menuValues[0] = 1;
                if (screen == 26) {
                    spent = 0;
                    menuValues[15] = 0;
                }

                // Copies the created player's attributes into values 1 to 5; screen 19 then zeroes
                // the stored ones, so the editor's floor drops to 0 there.
                for (int i = 0; i < 5; ++i) {
                    menuValues[1 + i] = playerTable[7][3 + i];
                    if (screen == 19) {
                        playerTable[7][3 + i] = 0;
                    }
                }
            }

            if (screen == 20) {
                menuValues[0] = teamNameChoice;
            }

            if (screen == 28) {
                // Shop entries are five 3-byte records per level: a player index, then a 2-byte
                // price that is halved here.
                int offset = shopOffset + currentLevel * 5 * 3;

                for (int i = 0; i < menuState.length; ++i) {
                    menuState[i] = -1;
                }

                menuState[0] = 0;
                menuState[3] = 5;
                menuState[1] = 0;
                menuState[2] = 0;
                int lastPrice = 0;

                for (int n = 0; n < 5; ++n) {
                    int player = GameCanvas.readUByte(dataBlock, offset + 0);
                    int price = GameCanvas.readUShort(dataBlock, offset + 1) / 2;

                    // A player already in squad rows 0 to 6 is marked -1 and no longer counts as
                    // buyable.
                    for (int j = 0; j < 7; ++j) {
                        if (playerTable[j][0] == player) {
                            price = -1;
                            --menuState[3];
                            break;
                        }
                    }

                    menuState[10 + n] = player;
                    menuState[20 + n] = price;
                    if (price != -1) {
                        lastPrice = price;
                    }

                    offset += 3;
                }

                menuState[40] = 0;
                menuState[41] = 0;
                menuState[42] = 1;

                for (int n = 0; n < 8; ++n) {
                    menuState[43 + n] = playerTable[n][0];
                }

                // Byte 10 of the screen record is the left soft key's label index: text 101 when
                // no price was kept, text 55 otherwise.
                int flagOffset = getRecordOffset(screenId, 2) + 10;
                if (lastPrice == 0) {
                    data[flagOffset] = 101;
                } else {
                    data[flagOffset] = 55;
                }
            }

            if (screen == 27) {
                menuState[40] = -1;
                menuState[41] = 0;
                menuState[1] = 1;

                for (int i = 0; i < 8; ++i) {
                    menuState[43 + i] = playerTable[i][0];
                }
            }

            // Fills squad rows 0 to 6 from squad section bytes 0, 2, 3, 8, 9, 12 and 13; row 7 is
            // left as it is.
            if (screen == 21) {
                menuState[40] = -1;
                menuState[41] = 0;
                menuState[1] = 1;
                int[] offsets = new int[7];
                offsets[1] = 2;
                offsets[2] = 3;
                offsets[3] = 8;
                offsets[4] = 9;
                offsets[5] = 12;
                offsets[6] = 13;

                for (int n = 0; n < 7; ++n) {
                    playerTable[n][0] = dataBlock[squadOffset + offsets[n]] & 255;
                }

                for (int i = 0; i < 8; ++i) {
                    menuState[43 + i] = playerTable[i][0];
                }
            }

            // Returning from a career match or from 23 itself puts the cursor on item 2.
            if (screen == 23) {
                if (openedFrom == 23) {
                    cursor = 2;
                }

                if (playMode == 34) {
                    cursor = 2;
                }
            }

            // After an unlock the picker jumps to the new level and flashes it for 3 seconds;
            // drawCareer reads timerDeadline for that.
            if (screen == 22) {
                if (pendingUnlock > 0) {
                    pendingUnlock = 0;
                    timerDeadline = getTimeMillis() + 3000L;
                    currentLevel = unlockedLevels;
                }

                playMode = 2;
                menuValues[0] = currentLevel;
            }

            if (screen == 35) {
                GameCanvas.loadReason = 4;
            }
        }

        if (phase == 3) {
            // Leaving a screen commits its menu values to the career fields.
            if (screen == 22) {
                currentLevel = menuValues[0];
                currentCards = levelCards[currentLevel];
            }

            if (screen == 20) {
                teamNameChoice = menuValues[0];
            }

            if (screen == 17) {
                venueChoice = menuValues[0];
            }

            // The results table is built only after career matches (playMode 18 friendly, 34
            // tournament).
            if (screen == 35 && (playMode == 18 || playMode == 34)) {
                nextScreen = 36;
                openedFrom = 0;
                int diff;
                int penalty;
                // Example: settings[1] of 3 gives penalty 2; 4 goals score 20, 3 of stats[6] score
                // 21, 5 of stats[4] score 20, 1 of stats[10] scores 50 and a win 300, 411 in all.
                if ((diff = settings[1] - 5) < 0) {
                    penalty = -diff;
                } else {
                    penalty = 0;
                }

                int goals = stats[0];
                menuState[100] = goals;
                menuState[101] = (goals - penalty) * 10;
                int total = (goals - penalty) * 10;
                int value = stats[6];
                menuState[102] = value;
                menuState[103] = value * 7;
                total += value * 7;
                value = stats[4];
                menuState[104] = value;
                menuState[105] = value * 4;
                total += value * 4;
                value = stats[10];
                menuState[106] = value;
                menuState[107] = value * 50;
                total += value * 50;
                int won = 0;
                if (stats[0] > stats[1]) {
                    won = 1;
                }

                menuState[108] = won;
                menuState[109] = won * 300;
                menuState[110] = total + won * 300;
            }

            // When every level's tournament is won, leaving screen 33 goes to screen 34.
            if (screen == 33) {
                int level;
                for (level = 0; level < 10 && levelStage[level] == 3; ++level) {
                }

                if (level == 10) {
                    nextScreen = 34;
                }
            }

            if (screen == 36) {
                // menuState[108] is the win flag stored when leaving screen 35.
                if (menuState[108] > 0) {
                    if (playMode == 18) {
                        // nextFriendly picks the next friendly opponent card and wraps after 7.
                        // friendlyWins counts wins and stops at 7.
                        nextFriendly[currentLevel] = (nextFriendly[currentLevel] + 1) % 7;
                        if (friendlyWins[currentLevel] < 7) {
                            ++friendlyWins[currentLevel];
                        }
                    }

                    if (playMode == 34) {
                        if (levelStage[currentLevel] == 0) {
                            // The player won round one. The player moves into byte 16 with this
                            // match's score in 2 and 3. simulateMatch settles the other three
                            // first-round matches, and their winners fill bytes 17, 20 and 21.
                            currentCards[16] = -2;
                            currentCards[2] = (byte) stats[0];
                            currentCards[3] = (byte) stats[1];
                            simulateMatch(currentCards[4], currentCards[5]);
                            currentCards[17] = simResult[0];
                            currentCards[6] = simResult[1];
                            currentCards[7] = simResult[2];
                            simulateMatch(currentCards[8], currentCards[9]);
                            currentCards[20] = simResult[0];
                            currentCards[10] = simResult[1];
                            currentCards[11] = simResult[2];
                            simulateMatch(currentCards[12], currentCards[13]);
                            currentCards[21] = simResult[0];
                            currentCards[14] = simResult[1];
                            currentCards[15] = simResult[2];
                        }

                        if (levelStage[currentLevel] == 1) {
                            currentCards[24] = -2;
                            currentCards[18] = (byte) stats[0];
                            currentCards[19] = (byte) stats[1];
                            simulateMatch(currentCards[20], currentCards[21]);
                            currentCards[25] = simResult[0];
                            currentCards[22] = simResult[1];
                            currentCards[23] = simResult[2];
                        }

                        if (levelStage[currentLevel] == 2) {
                            currentCards[26] = (byte) stats[0];
                            currentCards[27] = (byte) stats[1];
                        }

                        if (levelStage[currentLevel] < 3) {
                            ++levelStage[currentLevel];
                        }

                        // Winning the final unlocks the next level, up to index 9, and sends the
                        // player to screen 33.
                        if (levelStage[currentLevel] == 3) {
                            if (unlockedLevels < 9) {
                                ++unlockedLevels;
                                pendingUnlock = 1;
                            }

                            nextScreen = 33;
                        }
                    }
                } else if (playMode == 34) {
                    levelStage[currentLevel] = 0;
                }

                // Points are added win or lose, then the career is saved.
                coins += menuState[110];
                saveRecordStore();
            }

            if (screen == 13 || screen == 14) {
                if (screen == 13) {
                    teamSelect[0] = menuValues[0];
                    teamSelect[1] = menuValues[1];
                }

                int team = 0;
                if (screen == 14) {
                    team = 1;
                }

                // For lineup slot n the scan starts at the team's first player and takes the first
                // one whose class byte is at least n. Example: class bytes 0, 1, 1, 2, 3 give
                // players 0, 1, 3 and 4.
                for (int n = 0; n < 4; ++n) {
                    int cell;
                    loadPlayerStats(cell = teamSelect[team] * 16);

                    while (currentStats[1] < n) {
                        ++cell;
                        loadPlayerStats(cell);
                    }

                    teamLineup[team][n] = cell;
                }
            }

            // Without a saved career, heading for the level picker is redirected to name entry
            // with a fresh career.
            if (screen == 6 && careerSaved == 0 && nextScreen == 22) {
                nextScreen = 18;
                spent = 0;
                resetGame();
            }
        }

    }

    private static void onCommand(int screen, int command, int phase) {
        if (command == 16) {
            venueChoice = menuValues[0];
        }

        if (screen == 21 && command == 20) {
            careerSaved = 1;
            coins += -spent;
            saveRecordStore();
        }

        // Runs for every command on screen 19 and for command 27 on screen 26; it stores the
        // edited attributes as the created player with class 3, rating the integer mean and index
        // -1. Example: 40, 60, 50, 30 and 70 sum to 250, rating 50.
        if (screen == 19 || screen == 26 && command == 27) {
            int sum = 0;

            for (int i = 0; i < 5; ++i) {
                int value = menuValues[i + 1];
                playerTable[7][3 + i] = (byte) value;
                sum += value;
            }

            int average = sum / 5;
            playerTable[7][1] = 3;
            playerTable[7][2] = (byte) average;
            playerTable[7][0] = -1;
            if (screen == 26) {
                coins += -spent;
            }
        }

        if (screen == 4 && command == 7) {
            resetGame();
        }

        if (screen == 22) {
            currentLevel = menuValues[0];
            currentCards = levelCards[currentLevel];
        }

        if (screen == 37) {
            if (command == 45) {
                needsRefresh = true;
            }

            if (command == 46) {
                needsRefresh = true;
                GameCanvas.releaseImages();
                GameCanvas.loadReason = 4;
                GameCanvas.needsInit = true;
            }
        }

        // Leaving a match releases the canvas images and returns to screen 6 after a quick match
        // or 23 after a career match.
        if (screen == 5 && command == 8) {
            GameCanvas.releaseImages();
            GameCanvas.gameState = 4;
            GameCanvas.loadReason = 4;
            GameCanvas.needsInit = true;
            if (playMode == 1) {
                nextScreen = 6;
                openedFrom = 0;
            }

            if (playMode == 18 || playMode == 34) {
                nextScreen = 23;
                openedFrom = 0;
            }
        }

        if (command == 2) {
            FIFAStreet2.soundEnabled = menuValues[2] == 1;
        }

        if (command == 6) {
            saveRecordStore();
            GameCanvas.setMode(8);
        }

        // Phase 0 means the command came from a soft key, not from stepping a value.
        if (phase == 0) {
            if (command == 26) {
                if (levelStage[currentLevel] == 0) {
                    // Career entry: 4 bytes at careerOffset + level * 4 hold a place index, the
                    // required squad average and a 2-byte fee. Starting a tournament needs both,
                    // later rounds go straight through, and otherwise nextScreen stays as the soft
                    // key set it.
                    if (coins >= GameCanvas.readUShort(dataBlock, careerOffset + currentLevel * 4 + 2) && averageOverall() >= GameCanvas.readUByte(dataBlock, careerOffset + currentLevel * 4 + 1)) {
                        nextScreen = 31;
                        openedFrom = 0;
                    }
                } else if (levelStage[currentLevel] < 3) {
                    nextScreen = 31;
                    openedFrom = 0;
                }
            }

            if (screen == 32 && command == 15) {
                if (levelStage[currentLevel] == 0) {
                    int entryFee = GameCanvas.readUShort(dataBlock, careerOffset + currentLevel * 4 + 2);
                    // The fee is taken only when the first round is played.
                    coins += -entryFee;
                }

                saveRecordStore();
            }

            if (command == 15) {
                needsRefresh = true;
            }

            // Swaps the two sides' teams and lineups when the menu value is 1.
            if (command == 13 && menuValues[0] == 1) {
                int tmp = teamSelect[0];
                teamSelect[0] = teamSelect[1];
                teamSelect[1] = tmp;

                for (int n = 0; n < 4; ++n) {
                    int player = teamLineup[0][n];
                    teamLineup[0][n] = teamLineup[1][n];
                    teamLineup[1][n] = player;
                }

                return;
            }
        }

    }

    /**
     * Screen-specific keys run before the generic handling, and returning true consumes the key.
     * Most branches compare the whole key value, so a combined key code matches none of them.
     */
    private static boolean processKey(int screen, int key) {
        if (key > 0) {
            needsRedraw = 1;
        }

        int flagOffset = getRecordOffset(screenId, 2) + 10;
        // While the cursor is on item 2, the left soft-key label switches to text 101 on screen 1,
        // and on screen 23 when the level is won or cannot be entered (average below the
        // requirement or coins below the fee); it switches back to 55 once the cursor leaves item
        // 2.
        if (data[flagOffset] != 101 && cursor == 2 && (screen == 1 || screen == 23 && (levelStage[currentLevel] == 3 || levelStage[currentLevel] == 0 && (averageOverall() < GameCanvas.readUByte(dataBlock, careerOffset + currentLevel * 4 + 1) || coins < GameCanvas.readUShort(dataBlock, careerOffset + currentLevel * 4 + 2))))) {
            data[flagOffset] = 101;
            needsRedraw = 1;
        }

        if (data[flagOffset] == 101 && cursor != 2 && (screen == 1 || screen == 23)) {
            data[flagOffset] = 55;
            needsRedraw = 1;
        }

        if (screen == 2 && (key == 1 || key == 2)) {
            int step = 1;
            if (key == 1) {
                step = -1;
            }

            // settings[0] cycles through 0, 1 and 2 either way.
            if (cursor == 0) {
                settings[cursor] = (settings[cursor] + step + 3) % 3;
            }

            int diff;
            if ((diff = settings[1] - 5) < 0) {
                diff = -diff;
            }

            // settings[1] moves within 0 to 10, and settings[2] grows by one whenever it no longer
            // exceeds the distance of settings[1] from 5.
            if (cursor == 1) {
                if (key == 1 && settings[1] > 0) {
                    --settings[1];
                }

                if (key == 2 && settings[1] < 10) {
                    ++settings[1];
                }

                if ((diff = settings[1] - 5) < 0) {
                    diff = -diff;
                }

                if (diff >= settings[2]) {
                    ++settings[2];
                }
            }

            // Lowering settings[2] to the distance or below pulls settings[1] one step toward 5.
            // Example: settings[1] 9 (distance 4) with settings[2] lowered from 5 to 4 moves
            // settings[1] to 8.
            if (cursor == 2) {
                if (key == 1 && settings[2] > 1) {
                    --settings[2];
                    if (settings[2] <= diff) {
                        if (settings[1] < 5) {
                            ++settings[1];
                        }

                        if (settings[1] > 5) {
                            --settings[1];
                        }
                    }
                }

                if (key == 2 && settings[2] < 10) {
                    ++settings[2];
                }
            }

            // The menu mirrors settings so paint shows the new values.
            for (int i = 0; i < 4; ++i) {
                menuValues[i] = settings[i];
            }

            return true;
        }

        if ((screen == 19 || screen == 26) && key > 0) {
            if (menuValues[15] == 0) {
                if (key == 4 && menuValues[0] > 1) {
                    --menuValues[0];
                }

                if (key == 8 && menuValues[0] < 5) {
                    ++menuValues[0];
                }

                // Each raise adds 2 points for 50 times one more than the tens digit of the new
                // top point. Example: from 18 to 20 costs (19 / 10 + 1) * 50 = 100, and lowering
                // from 20 refunds the same 100, so raising and lowering balance.
                if (key == 2 && menuValues[menuValues[0]] < 100) {
                    int price = ((menuValues[menuValues[0]] + 2 - 1) / 10 + 1) * 50;
                    if (spent + price <= coins) {
                        menuValues[menuValues[0]] += 2;
                        spent += price;
                    }
                }

                // A value never drops below what the created player already has stored.
                if (key == 1 && menuValues[menuValues[0]] > 0 && menuValues[menuValues[0]] > playerTable[7][3 + menuValues[0] - 1]) {
                    int refund = ((menuValues[menuValues[0]] - 1) / 10 + 1) * 50;
                    spent -= refund;
                    menuValues[menuValues[0]] -= 2;
                }

                // Only screen 26 with coins committed opens the confirm prompt.
                if ((key == 16 || key == 64) && spent > 0 && screen == 26) {
                    menuValues[15] = 1;
                    return true;
                }
            } else {
                if (key == 2 || key == 1) {
                    // Toggles between states 1 and 2: 1 + (1 & 1) = 2 and 1 + (2 & 1) = 1.
                    menuValues[15] = 1 + (menuValues[15] & 1);
                }

                if (key == 32) {
                    menuValues[15] = 0;
                    return true;
                }

                // Accepting state 2 closes the prompt and consumes the key; accepting state 1
                // closes it without consuming, so the soft key runs the screen's command, which
                // pays.
                if (key == 16 || key == 64) {
                    if (menuValues[15] == 2) {
                        menuValues[15] = 0;
                        return true;
                    }

                    menuValues[15] = 0;
                }
            }
        }

        if (screen == 7 && key == 32 && GameCanvas.gameState == 7) {
            openScreen(37, 0);
            return true;
        }

        // menuState[41] 0 picks the target row, and 1 asks for confirmation.
        if (screen == 29 && key > 0) {
            if (menuState[41] == 0) {
                loadPlayerStats(menuState[10 + menuState[0]]);
                if (currentStats[1] > 0) {
                    if (key == 4) {
                        --menuState[40];
                    }

                    if (key == 8) {
                        ++menuState[40];
                    }

                    // Keeps the row in 1 to 6 with wrapping: 0 becomes 6 and 7 becomes 1. Players
                    // whose class byte is 0 skip this and keep the row set on the shop screen.
                    menuState[40] = 1 + (menuState[40] - 1 + 7 - 1) % 6;
                }

                if (key == 16 || key == 64) {
                    menuState[41] = 1;
                    menuState[42] = 1;
                    return true;
                }
            } else if (menuState[41] == 1) {
                if (key == 1 || key == 2) {
                    menuState[42] = menuState[42] + 1 & 1;
                }

                if (key == 32) {
                    menuState[41] = 0;
                    return true;
                }

                // Buying writes the player into the chosen row with copies of stats 1 to 3,
                // flashes that row for 2.5 seconds, takes the price, saves and opens screen 27
                // directly.
                if (key == 16 || key == 64) {
                    if (menuState[42] != 0) {
                        int slotIndex = menuState[40];
                        int cardValue = menuState[10 + menuState[0]];
                        playerTable[slotIndex][0] = cardValue;
                        menuState[55] = slotIndex;
                        loadPlayerStats(cardValue);

                        for (int i = 1; i <= 3; ++i) {
                            playerTable[slotIndex][i] = currentStats[i];
                        }

                        timerDeadline = getTimeMillis() + 2500L;
                        coins += -menuState[20 + menuState[0]];
                        saveRecordStore();
                        openScreen(27, 0);
                        return true;
                    }

                    menuState[41] = 0;
                    return true;
                }
            }
        }

        if (screen == 28 && key > 0) {
            if (menuState[1] == 0) {
                if (key == 4) {
                    --menuState[0];
                }

                if (key == 8) {
                    ++menuState[0];
                }

                // The shop row wraps within 0 to 4.
                menuState[0] = (menuState[0] + 5) % 5;
                int cardValue;
                loadPlayerStats(cardValue = menuState[10 + menuState[0]]);
                menuState[40] = 0;
                if (currentStats[1] > 0) {
                    menuState[40] = 1;
                }

                if (key == 16 || key == 64) {
                    int priceValue;
                    // Owned players (price -1) open no prompt, but the key is still consumed.
                    if ((priceValue = menuState[20 + menuState[0]]) > 0) {
                        if (coins >= priceValue) {
                            menuState[1] = 1;
                            menuState[2] = 1;
                        } else {
                            menuState[1] = 2;
                        }
                    }

                    return true;
                }
            } else {
                // State 2, set when coins fall short, closes on any key.
                if (menuState[1] == 2) {
                    menuState[1] = 0;
                    return true;
                }

                if (menuState[1] == 1) {
                    if (key == 1 || key == 2) {
                        menuState[2] = menuState[2] + 1 & 1;
                    }

                    if (key == 32) {
                        menuState[1] = 0;
                        return true;
                    }

                    // Accepting with choice 1 is not consumed, so the soft key carries the
                    // purchase on.
                    if ((key == 16 || key == 64) && menuState[2] == 0) {
                        menuState[1] = 0;
                        return true;
                    }
                }
            }
        }

        if (screen == 18 && key != 0) {
            // Deleting zeroes the last letter; the length never drops below 1.
            if (key == 1 && nameChars[0] > 1) {
                nameChars[nameChars[0] + 2 - 1] = 0;
                --nameChars[0];
            }

            // Adding appends 'A', up to 8 letters.
            if (key == 2 && nameChars[0] < 8) {
                ++nameChars[0];
                nameChars[nameChars[0] + 2 - 1] = 65;
            }

            // Key 8 steps the last letter back and key 4 forward, both wrapping within A to Z.
            if (key == 8) {
                --nameChars[nameChars[0] + 2 - 1];
                if (nameChars[nameChars[0] + 2 - 1] < 65) {
                    nameChars[nameChars[0] + 2 - 1] = 90;
                }
            }

            if (key == 4) {
                ++nameChars[nameChars[0] + 2 - 1];
                if (nameChars[nameChars[0] + 2 - 1] > 90) {
                    nameChars[nameChars[0] + 2 - 1] = 65;
                }
            }
        }

        if (screen == 20) {
            if (key == 4 && menuValues[0] > 0) {
                --menuValues[0];
            }

            if (key == 8 && menuValues[0] < 7) {
                ++menuValues[0];
            }
        }

        // Only lineup slots 2 and 3 can be picked; keys 4 and 8 switch between them.
        if ((screen == 30 || screen == 31) && key > 0) {
            if (key == 4 && menuValues[149] == 3) {
                menuValues[149] = 2;
            }

            if (key == 8 && menuValues[149] == 2) {
                menuValues[149] = 3;
            }

            // Finds the current player's squad row, then steps through rows 1 to 6 ((slot + 5) % 6
            // + 1 wraps 7 to 1 and 0 to 6) until a player in neither changeable slot turns up, at
            // most 7 tries. Example: slots 2 and 3 hold rows 1 and 2; key 2 from row 1 passes row
            // 2 and stops at row 3.
            if (key == 2 || key == 1) {
                int player = teamLineup[0][menuValues[149]];
                int slot;
                for (slot = 0; slot < 8 && playerTable[slot][0] != player; ++slot) {
                }

                // step to the next squad player not already picked
                int tries = 0;
                for (; tries < 7 && ((player = playerTable[slot][0]) == teamLineup[0][2] || player == teamLineup[0][3]); slot = (slot + 5) % 6 + 1, ++tries) {
                    ++slot;
                    if (key == 1) {
                        slot -= 2;
                    }
                }

                teamLineup[0][menuValues[149]] = player;
            }

            menuValues[148] = teamLineup[0][menuValues[149]];
        }

        if (screen == 13 && (key == 1 || key == 2)) {
            do {
                if (key == 1) {
                    --menuValues[cursor];
                } else {
                    ++menuValues[cursor];
                }

                // Example: values 3 and 4 with cursor 0: key 2 gives 4, equal to the other side,
                // so the loop goes on to 5. The other side is item (cursor + 1) & 1, so the cursor
                // must be 0 or 1.
                menuValues[cursor] = (menuValues[cursor] + 16) % 16;
            } while (menuValues[cursor] == menuValues[cursor + 1 & 1]);

            return true;
        }

        // Accepting an unlocked level commits it and opens screen 23 directly, with origin 0.
        if (screen == 22 && key > 0 && (key == 16 || key == 64) && menuValues[0] <= unlockedLevels) {
            onScreenEvent(22, 3);
            openScreen(23, 0);
            return true;
        }

        if ((screen == 14 || screen == 15) && key > 0) {
            int team = 0;
            if (screen == 15) {
                team = 1;
            }

            if (key == 4) {
                --menuValues[149];
                if (menuValues[149] < 0) {
                    menuValues[149] = 0;
                }

                menuValues[148] = teamLineup[team][menuValues[149]];
                return true;
            }

            if (key == 8 && menuValues[149] < 3) {
                ++menuValues[149];
                menuValues[148] = teamLineup[team][menuValues[149]];
                return true;
            }
        }

        return false;
    }

    private static void resetClip(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
    }

    private static int drawScreenItem(Graphics graphics, int screen, int kind, int index, int x, int y, boolean selected) {
        int result = 0;
        // Kind 34 draws the level's place name but is not counted, so the entry's own text is
        // drawn as well.
        if (kind == 34) {
            drawItemData(graphics, getEntryValue(7, GameCanvas.readUByte(dataBlock, careerOffset + currentLevel * 4)), x, y, 17);
        }

        if (screen == 28 && kind == 30) {
            result += drawShop(graphics);
        }

        if (kind == 31 || kind == 29) {
            result += drawSquad(graphics);
        }

        if (kind == 11 || kind == 12) {
            result += drawLineup(graphics, kind);
        }

        if ((screen == 23 || screen == 22) && kind != 0) {
            result += drawCareer(graphics, screen, kind, index, x, y, selected);
        }

        if (screen == 13 && (kind == 9 || kind == 10)) {
            result += drawTeamPicker(graphics, kind, x, y, selected);
        }

        if (screen == 17 && kind == 16) {
            result += drawVenuePanel(graphics, x, y);
        }

        if (kind == 17 || kind == 18 || kind == 28) {
            result += drawStatsPanel(graphics, screen, kind, index);
        }

        if (screen == 20 && kind == 19) {
            result += drawTeamNameList(graphics);
        }

        if (screen == 21 && kind == 22) {
            result += drawSquad(graphics);
        }

        if (screen == 32 && kind == 33) {
            result += drawCupBracket(graphics);
        }

        if (screen == 35) {
            result += drawResultTable(graphics, kind, x);
        }

        if (screen == 36) {
            result += drawPointsTable(graphics, kind, x);
        }

        if (screen == 16 && kind == 14) {
            result += drawKitSelect(graphics, x, y);
        }

        // The selection band is drawn here, before paint draws the item's text, so the text sits
        // on top; it spans at least the full screen width.
        if (selected && (screen == 0 || screen == 1 || screen == 2 || screen == 3 || screen == 6 || screen == 7 || screen == 23 || screen == 25 || screen == 37)) {
            graphics.setColor(2105376);
            int selectW;
            if ((selectW = measureRecordText(0, getRecordOffset(index, 0))) < 128) {
                selectW = 128;
            }

            graphics.setClip(0, 0, 128, 128);
            graphics.fillRect(clipX - 4, y + 3 - 5, selectW + 4, 11);
        }

        if (result >= 1) {
            return 1;
        } else {
            return 0;
        }
    }

    private static int drawTeamPicker(Graphics graphics, int kind, int x, int y, boolean selected) {
        showArrows = false;
        textY = clipY;
        if (kind == 10) {
            textY += clipHeight / 2;
        }

        int startY;
        int rowBottom = (startY = textY) + 5;
        drawImageBar(graphics, null, null, 4, 0, 1, 3, clipX - 4, rightEdge + 4, rowBottom, false);
        int team = menuValues[0];
        if (kind == 10) {
            team = menuValues[1];
        }

        // Team blocks are 16 players of 4 bytes, and byte 2 of each is summed for the average.
        // Example: a sum of 1120 shows 70.
        int cardPos = teamOffset + team * 16 * 4;
        int sumRating = 0;
        cardPos += 2;

        for (int i = 0; i < 16; ++i) {
            sumRating += GameCanvas.readUByte(dataBlock, cardPos);
            cardPos += 4;
        }

        drawIconLabel(graphics, team, clipX + 2, rightEdge - 2, rowBottom + 5, 0, sumRating / 16);
        int blockY = rowBottom + 10 + (textY + clipHeight / 2 - startY - 15 - 12) / 3;
        fillPanel(graphics, 14, blockY, 114, blockY + 15 + 12);
        blockY += 6;
        drawLabeledSlots(graphics, 20, blockY, 32, team, dataBlock, jerseyOffset, 16, selected);
        if (selected) {
            drawSideArrows(graphics, 14, 114, blockY + 7, 2);
        }

        return 1;
    }

    private static int drawLineup(Graphics graphics, int kind) {
        int team = 0;
        if (kind == 12) {
            team = 1;
        }

        int spare;
        // Spare height left after the fixed parts (10 header, 13, 22 card, 40 list, 6) is split
        // above and below the card.
        if ((spare = clipHeight - 10 - 13 - 22 - 40 - 6) < 0) {
            spare = 0;
        }

        int headerY;
        int nameY;
        int cardY;
        int listY = (cardY = (nameY = (headerY = clipY) + 10 + spare / 2) + 13) + 22 + spare / 2;
        int rowStep = 10 + 2;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        drawImageBar(graphics, null, null, 4, 0, 1, 3, clipX - 2, rightEdge + 2, headerY, false);
        int labelKind = 0;
        if (playMode > 1) {
            labelKind = 1;
        }

        drawIconLabel(graphics, teamSelect[team], clipX + 4, rightEdge - 4, headerY + 5, labelKind, averageRating(teamLineup[team][0], teamLineup[team][1], teamLineup[team][2], teamLineup[team][3]));
        drawBevelBox(graphics, menuValues[148], clipX + 12, clipWidth - 24, nameY, cardY, cardY + 22, -1, 2236962, 10066295, 12303257);
        drawIconSlots(graphics, team, menuValues[149], clipX + 12, clipWidth - 24, listY, rowStep, 10, 2, false);
        int firstSelectable = 0;
        if (playMode > 1) {
            firstSelectable = 2;
        }

        // In career play slots 0 and 1 are fixed, so the lower arrow stops at slot 2.
        drawPageArrows(graphics, menuValues[149] < 3, menuValues[149] > firstSelectable);
        return 1;
    }

    private static int drawKitSelect(Graphics graphics, int x, int y) {
        int top = middleY - 37;
        fillPanel(graphics, 22, top, 106, top + 43);
        top += 6;
        GameCanvas.drawSpriteFrame(graphics, sprites[1], spriteData[1], dataBlock[jerseyOffset + teamSelect[0]], 28, top, 4, 0);
        GameCanvas.drawSpriteFrame(graphics, sprites[1], spriteData[1], dataBlock[jerseyOffset + teamSelect[1]], 76, top, 4, 0);
        graphics.setColor(0);
        graphics.drawRect(28, top, 23, 14);
        graphics.drawRect(76, top, 23, 14);
        graphics.setClip(0, 0, 128, 128);
        int labelY;
        int numY = (labelY = top + 15 + 6) + 5;
        graphics.setColor(13421755);
        graphics.fillRect(28, labelY, 24, 10);
        graphics.fillRect(76, labelY, 24, 10);
        setFontVariant(0, 16777215);
        drawItemData(graphics, getEntryValue(5, dataBlock[jerseyOffset + teamSelect[0]]), 40, numY, 3);
        drawItemData(graphics, getEntryValue(5, dataBlock[jerseyOffset + teamSelect[1]]), 88, numY, 3);
        int row2 = top + 45;
        fillPanel(graphics, 22, row2, 106, row2 + 15 + 8);
        row2 += 4;
        drawSideArrows(graphics, 22, 106, row2 + 7, 2);
        GameCanvas.drawSpriteFrame(graphics, sprites[2], spriteData[2], 11 + menuValues[0], 88, row2, 4, 1);
        // Frames 11 and 12 swap sides with menuValues[0]: value 0 puts 11 on the right and 12 on
        // the left, value 1 the reverse.
        GameCanvas.drawSpriteFrame(graphics, sprites[2], spriteData[2], 11 + (menuValues[0] + 1 & 1), 40, row2, 4, 1);
        return 1;
    }

    private static int drawVenuePanel(Graphics graphics, int x, int y) {
        int top = middleY - 31;
        int choice = menuValues[0];
        fillPanel(graphics, 14, top, 114, top + 27);
        drawLabeledSlots(graphics, 20, top + 6, 32, choice, dataBlock, venueOffset, 10, true);
        drawSideArrows(graphics, 14, 114, top + 6 + 7, 2);
        showArrows = false;
        int sectionY = top + 35;
        fillPanel(graphics, 14, sectionY, 114, sectionY + 27);
        int lineY = sectionY + 13;
        graphics.setClip(0, 0, 128, 128);
        // Rebuilt on every paint, so the shown place follows venueChoice, which command 16 updates
        // as the value changes.
        buildMatchSetup();
        drawItemData(graphics, getEntryValue(4, matchSetup[6]), 64, lineY - 3, 33);
        textY = lineY + 3;
        textX = 64;
        drawItemData(graphics, getEntryValue(6, matchSetup[6]), textX, textY, 17);
        return 1;
    }

    private static int drawCupBracket(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        int left = clipX;
        int right;
        // Three columns: the first round in the left third, the second round up to mid, the final
        // out to the right edge; each first-round match gets a 30-pixel cell.
        int seg = ((right = rightEdge) - left) / 3;
        int mid = right - (right - left) / 3;
        int level = currentLevel;
        int titleA = -1;
        int titleB = -1;
        // Heading texts follow the stage: 7 and 6, 5 and 4, then 3 and 2.
        if (levelStage[level] == 0) {
            titleA = 7;
            titleB = 6;
        }

        if (levelStage[level] == 1) {
            titleA = 5;
            titleB = 4;
        }

        if (levelStage[level] == 2) {
            titleA = 3;
            titleB = 2;
        }

        drawImageBar(graphics, null, null, 4, 4, 1, -1, 118 - measureRecordText(0, getRecordOffset(titleA, 0)), 128, 0, true);
        drawImageBar(graphics, null, null, 4, 4, 1, -1, 118 - measureRecordText(0, getRecordOffset(titleB, 0)), 128, 11, true);
        setFontVariant(0, 526344);
        drawCasedText(graphics, textBuffer, 0, copyRecordText(0, titleA), 122, 2, 24);
        drawCasedText(graphics, textBuffer, 0, copyRecordText(0, titleB), 122, 13, 24);
        drawCardSlot(graphics, left, 0, seg, 30, false, true, levelCards[level][0], levelCards[level][1], 0);
        drawCardSlot(graphics, left, 30, seg, 61, false, true, levelCards[level][4], levelCards[level][5], 0);
        drawCardSlot(graphics, left, 61, seg, 91, false, true, levelCards[level][8], levelCards[level][9], 0);
        drawCardSlot(graphics, left, 91, seg, 122, false, true, levelCards[level][12], levelCards[level][13], 0);
        graphics.setColor(16777215);
        graphics.drawRect(seg - 1, 15, 1, 30);
        graphics.drawRect(seg - 1, 76, 1, 30);
        drawCardSlot(graphics, seg, 15, mid, 45, true, true, levelCards[level][16], levelCards[level][17], 1);
        drawCardSlot(graphics, seg, 76, mid, 106, true, true, levelCards[level][20], levelCards[level][21], 1);
        graphics.setColor(16777215);
        graphics.drawRect(mid - 1, 30, 1, 60);
        drawCardSlot(graphics, mid, 45, right, 75, true, false, levelCards[level][24], levelCards[level][25], 2);
        return 0;
    }

    private static int drawResultTable(Graphics graphics, int kind, int x) {
        graphics.setClip(0, 0, 128, 128);
        int right;
        int awayX;
        // Two 24-pixel number columns sit at the right with 4-pixel gaps; five rows share the
        // height below a 19-pixel header.
        int homeX = (awayX = (right = clipX + clipWidth) - 4 - 24) - 4 - 24;
        int left = clipX;
        int top;
        int tableY = (top = clipY) + 15 + 4;
        int rowHeight = (bottomEdge - tableY) / 5;
        int tableBottom = tableY + 5 * rowHeight;
        if (kind == 35) {
            fillPanel(graphics, left, tableY, right, tableBottom);
            if (playMode == 1) {
                GameCanvas.drawSpriteFrame(graphics, sprites[1], spriteData[1], dataBlock[jerseyOffset + teamSelect[0]], homeX + 2, top + 2, 4, 0);
                GameCanvas.drawSpriteFrame(graphics, sprites[1], spriteData[1], dataBlock[jerseyOffset + teamSelect[1]], awayX + 2, top + 2, 4, 0);
                graphics.setColor(0);
                graphics.drawRect(homeX + 2, top + 2, spriteData[1][0] - 1, spriteData[1][1] - 1);
                graphics.drawRect(awayX + 2, top + 2, spriteData[1][0] - 1, spriteData[1][1] - 1);
            } else {
                GameCanvas.drawSpriteFrame(graphics, sprites[2], spriteData[2], 12, homeX + (awayX - homeX) / 2 - 1, top + (tableY - top) / 2 - 1, 4, 3);
                GameCanvas.drawSpriteFrame(graphics, sprites[2], spriteData[2], 11, awayX + (awayX - homeX) / 2 - 1, top + (tableY - top) / 2 - 1, 4, 3);
            }
        }

        if (kind >= 35 && kind <= 39) {
            int rowIndex = kind - 35;
            int rowY = tableY + rowIndex * rowHeight + rowHeight / 2;
            textX = left + 8;
            textY = rowY - 3;
            // Row k shows stats 2k and 2k+1 in the two columns; anchor 3 centres each number.
            drawCasedText(graphics, textBuffer, 0, formatNumber(stats[rowIndex * 2 + 0], 0, 0, false, false), homeX + 2 + 12, rowY, 3);
            drawCasedText(graphics, textBuffer, 0, formatNumber(stats[rowIndex * 2 + 1], 0, 0, false, false), awayX + 2 + 12, rowY, 3);
            if (kind == 38) {
                GameCanvas.drawSpriteFrame(graphics, sprites[1], spriteData[1], 19, x, textY + 6, 4, 20);
            }
        }

        return 0;
    }

    private static int drawPointsTable(Graphics graphics, int kind, int x) {
        graphics.setClip(0, 0, 128, 128);
        int right;
        int pointsX;
        int countX = (pointsX = (right = clipX + clipWidth) - 4 - 24) - 4 - 16;
        int left = clipX;
        int top = clipY;
        int tableEnd = bottomEdge - 24 - 4;
        int bottom = bottomEdge;
        int rowHeight = (tableEnd - top) / 5;
        int tableBottom;
        int totalTop = (tableBottom = top + 5 * rowHeight) + 2;
        if (kind == 40) {
            fillPanel(graphics, left, top, right, tableBottom);
        }

        if (kind >= 40 && kind <= 44) {
            int rowIndex = kind - 40;
            int rowY = top + rowIndex * rowHeight + rowHeight / 2;
            textX = left + 8;
            textY = rowY - 3;
            // Row k shows the count at menuState[100 + 2k] and its points at the next index, as
            // stored when leaving screen 35.
            drawCasedText(graphics, textBuffer, 0, formatNumber(menuState[100 + (rowIndex << 1)], 0, 0, false, false), countX + 2 + 12, rowY, 3);
            drawCasedText(graphics, textBuffer, 0, formatNumber(menuState[100 + (rowIndex << 1) + 1], 0, 0, false, false), pointsX + 2 + 12, rowY, 3);
            if (kind == 42) {
                GameCanvas.drawSpriteFrame(graphics, sprites[1], spriteData[1], 19, x, textY + 6, 4, 20);
            }
        }

        if (kind == 40) {
            fillPanel(graphics, left, totalTop, right, bottom);
            drawCasedText(graphics, textBuffer, 0, copyRecordText(0, 20), left + 8, totalTop + (bottom - totalTop) / 2 + 1, 6);
            drawCasedText(graphics, textBuffer, 0, formatNumber(menuState[110], 0, 0, false, false), right - 8, totalTop + (bottom - totalTop) / 2 + 1, 10);
        }

        return 0;
    }

    private static int drawStatsPanel(Graphics graphics, int screen, int kind, int index) {
        int labelWidth = 0;

        // Labels come from list 9; the widest sets where the icon column starts.
        for (int row = 0; row < 5; ++row) {
            int w;
            if ((w = measureRecordText(0, getEntryValue(9, row))) > labelWidth) {
                labelWidth = w;
            }
        }

        int iconLeft;
        int iconRight = (iconLeft = labelWidth + 2) + 17;
        int nameY;
        int nameBarY = (nameY = middleY - 37 - 3) - 10;
        int footerTop;
        int footerBottom = (footerTop = nameY + 75 + 6) + 10;
        graphics.setClip(0, 0, 128, 128);
        setFontVariant(0, 526344);
        drawImageBar(graphics, null, null, 4, 0, 1, 2, 0, 130, nameBarY, false);
        int nameLength = nameChars[0];
        // the last letter blinks while the name is being edited
        if (screen == 18 && getTimeMillis() % 500L < 250L) {
            --nameLength;
        }

        nameBarY += 2;
        drawCasedText(graphics, nameChars, 2, nameLength, 10, nameBarY, 20);
        if (screen == 18) {
            // The marker centres on the last letter, halfway between the width without it and with
            // it, offset by the text's x of 10.
            int before = textWidth(0, nameChars, 2, nameChars[0] - 1);
            int markerX = before + (textWidth(0, nameChars, 2, nameChars[0]) - before) / 2 + 10;
            if (nameChars[0] == 1) {
                --markerX;
            }

            int lowerY = nameBarY + 6 + 1;
            nameBarY -= 2;
            graphics.setColor(16777215);

            for (int half = 2; half > 0; --half) {
                graphics.drawLine(markerX - half + 1, nameBarY, markerX + half, nameBarY);
                --nameBarY;
                graphics.drawLine(markerX - half + 1, lowerY, markerX + half, lowerY);
                ++lowerY;
            }
        }

        graphics.setColor(16777215);
        graphics.fillRect(0, footerTop, 130, footerBottom - footerTop);
        if (menuValues[15] == 0) {
            int coinsStart = copyRecordText(0, 37);
            int coinsEnd = formatNumber(coins, coinsStart, 0, false, true);
            setFontVariant(0, 16777215);
            drawCasedText(graphics, textBuffer, 0, coinsEnd, 2, footerTop + (footerBottom - footerTop) / 2 + 1, 6);
            int costEnd = copyRecordText(0, 36);
            if (screen == 18) {
                // Name entry has no cost yet, so a plain 0 follows the label.
                textBuffer[costEnd++] = 48;
            } else {
                costEnd = formatNumber(spent, costEnd, 0, false, true);
            }

            setFontVariant(0, 16777215);
            drawCasedText(graphics, textBuffer, 0, costEnd, 65, footerTop + (footerBottom - footerTop) / 2 + 1, 6);
        } else {
            graphics.setColor(1254450);
            graphics.fillRect(0, footerTop, 130, footerBottom - footerTop);
            setTextCase(0);
            setFontVariant(0, 526344);
            int costStart = copyRecordText(0, 18);
            textBuffer[costStart++] = 32;
            int costEnd = formatNumber(spent, costStart, 0, false, false);
            drawCasedText(graphics, textBuffer, 0, costEnd, 2, footerTop + (footerBottom - footerTop) / 2 + 1, 6);
            int answer = 71;
            if (menuValues[15] == 1) {
                answer = 43;
            }

            int answerWidth = measureRecordText(0, getRecordOffset(43, 0));
            int otherWidth;
            if ((otherWidth = measureRecordText(0, getRecordOffset(71, 0))) > answerWidth) {
                answerWidth = otherWidth;
            }

            int answerX = 120 - answerWidth / 2;
            drawCasedText(graphics, textBuffer, 0, copyRecordText(0, answer), answerX, footerTop + (footerBottom - footerTop) / 2 + 1, 3);
            drawSideArrows(graphics, answerX - answerWidth / 2, answerX + answerWidth / 2, footerBottom, 32);
        }

        int selIndex = menuValues[0] - 1;
        int rowIdx = 0;
        int barY = nameY + 1 + 7;

        while (rowIdx < 5) {
            int bonus;
            // Bar width is value / 2 plus 2 per full ten above 1: 50 gives 25 + 8 = 33 and 100
            // gives 50 + 18 = 68, the bar's full scale.
            if ((bonus = (menuValues[1 + rowIdx] - 1) / 10) < 0) {
                bonus = 0;
            }

            // Rectangles go from the widest down, each narrower one in a darker green over the
            // left part, so the bar brightens to 247 at 68 pixels.
            for (int width = menuValues[1 + rowIdx] / 2 + bonus * 2; width > 0; --width) {
                graphics.setColor(0, 104 + 143 * (width * 100 / 68) / 100, 0);
                graphics.fillRect(50, barY - 5 + 1, width, 8);
            }

            graphics.setColor(197633);
            int tickX = 48;
            int frameY = barY - 5;
            graphics.drawRect(48, frameY, 72, 10);
            graphics.drawRect(49, frameY + 1, 70, 8);

            // Tick marks every 7 pixels divide the 72-pixel frame.
            for (; tickX < 120; tickX += 7) {
                graphics.fillRect(tickX, frameY, 2, 10);
            }

            if (rowIdx == selIndex && menuValues[15] == 0) {
                graphics.setColor(2105376);
                graphics.fillRect(0, barY - 1 - 5, iconRight, 11);
            }

            setTextCase(0);
            setFontVariant(0, 16777215);
            if (rowIdx == selIndex && menuValues[15] == 0) {
                setFontVariant(0, 526344);
            }

            drawItemData(graphics, getEntryValue(9, rowIdx), 1, barY, 6);
            int icon = rankIcons[rowIdx + 6];
            GameCanvas.drawSpriteFrame(graphics, sprites[2], spriteData[2], icon, iconLeft + (iconRight - iconLeft) / 2, barY, 4, 3);
            if (rowIdx == selIndex && menuValues[15] == 0) {
                drawSideArrows(graphics, 50, 118, barY, 2);
            }

            ++rowIdx;
            barY += 16;
        }

        if ((screen == 19 || screen == 26) && menuValues[15] == 0) {
            drawPageArrows(graphics, menuValues[0] < 5, menuValues[0] > 1);
        }

        return 0;
    }

    private static int drawTeamNameList(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        // Moves the panel top below a header line of font 2 and shrinks the height to match; these
        // globals stay changed for the rest of the panel.
        clipHeight += clipY - (lineHeight[2] + 5);
        clipY = lineHeight[2] + 5;
        // Eight 9-pixel rows spaced 11 apart span 86 pixels, and half the leftover centres the
        // list.
        int spare = clipHeight - 86;
        int left = clipX;
        int rowY = clipY + spare / 2;
        int width = clipWidth;

        for (int i = 0; i < 8; ++i) {
            graphics.setColor(221, 221, 204);
            graphics.fillRect(left, rowY, width, 9);
            graphics.setColor(1254450);
            graphics.drawRect(left, rowY, width, 9);
            setFontVariant(0, 16777215);
            if (i == menuValues[0]) {
                graphics.setColor(526344);
                graphics.fillRect(left, rowY, width, 9);
                setFontVariant(0, 526344);
            }

            drawItemData(graphics, getEntryValue(0, i), left + 4, rowY + 9 - 1, 36);
            rowY += 11;
        }

        drawPageArrows(graphics, menuValues[0] < 7, menuValues[0] > 0);
        return 0;
    }

    private static int drawSquad(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        clipY = 8;
        clipHeight = 114;
        int span;
        int half = (span = clipHeight - 10 - 80) / 2;
        int gap = span / 4;
        drawImageBar(graphics, null, null, 4, 0, 1, 2, clipX, rightEdge, clipY + half, true);
        setFontVariant(0, 526344);
        drawItemData(graphics, getEntryValue(0, teamNameChoice), clipX, clipY + half + 5, 6);
        drawCasedText(graphics, textBuffer, 0, formatNumber(averageOverall(), 0, 0, false, false), rightEdge, clipY + half + 5, 10);
        int bx = clipX;
        int rowY = clipY + half + 10 + gap;
        int bw = clipWidth;

        for (int i = 0; i < 8; ++i) {
            graphics.setColor(221, 221, 204);
            if (i == 0) {
                graphics.setColor(187, 187, 136);
            }

            if (i == 7) {
                graphics.setColor(187, 187, 170);
            }

            graphics.fillRect(bx, rowY, bw, 10);
            graphics.setColor(1254450);
            graphics.drawRect(bx, rowY, bw, 10);
            setFontVariant(0, 16777215);
            if (i == menuState[40]) {
                graphics.setColor(526344);
                graphics.fillRect(bx, rowY, bw, 10);
                setFontVariant(0, 526344);
            }

            // The freshly filled row flashes while the timer runs, forcing a redraw on each paint.
            if (timerDeadline > 0L && menuState[55] == i) {
                needsRedraw = 1;
                if (getTimeMillis() % 300L < 150L) {
                    graphics.setColor(140, 8, 0);
                    setFontVariant(0, 526344);
                    graphics.fillRect(bx, rowY, bw, 10);
                }
            }

            loadPlayerStats(menuState[43 + i]);
            byte[] zeros = new byte[]{48, 48};
            // Names are cut to leave room for a two-digit rating and 8 pixels of padding.
            int nameWidth = clipWidth - textWidth(0, zeros, 0, zeros.length) - 4 - 4;
            drawTruncatedText(graphics, dataBlock, currentStats[9], currentStats[8], bx + 4, rowY + 10 - 1, 36, nameWidth);
            drawCasedText(graphics, textBuffer, 0, formatNumber(currentStats[10], 0, 0, false, false), bx + bw - 4, rowY + 10 - 1, 40);
            rowY += 10;
        }

        // The bevel box shows the selected row's player with text 47 and the choice arrows.
        if (menuState[41] > 0) {
            int boxX = clipX + 2;
            int boxWidth = clipWidth - 4;
            int boxTop;
            int nameBottom;
            int statsBottom;
            int footerBottom = (statsBottom = (nameBottom = (boxTop = clipY + half + 10 + gap) + 10 + 6) + 18 + 4) + 20 + 10;
            drawBevelBox(graphics, menuState[menuState[40] + 43], boxX, boxWidth, boxTop, nameBottom, statsBottom, footerBottom, 2236962, 10066295, 12303257);
            drawCasedText(graphics, textBuffer, 0, copyRecordText(0, 47), boxX + boxWidth / 2, statsBottom + (footerBottom - statsBottom) / 2 - 4, 33);
            drawLabeledArrows(graphics, menuState[42] == 1, boxX + boxWidth / 2, footerBottom - 5 - 6);
        }

        return 0;
    }

    private static int drawShop(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        clipHeight += clipY - (lineHeight[2] + 5);
        clipY = lineHeight[2] + 5;
        int span;
        int step = (span = clipHeight - 10 - 58) / 3;
        int gap = span / 8;
        drawImageBar(graphics, null, null, 4, 0, 1, 2, clipX, rightEdge, clipY + step, true);
        setFontVariant(0, 526344);
        drawItemData(graphics, getRecordOffset(12, 0), clipX, clipY + step + 5, 6);
        drawCasedText(graphics, textBuffer, 0, formatNumber(menuState[3], 0, 0, false, false), rightEdge, clipY + step + 5, 10);
        int bx = clipX;
        int rowY = clipY + step + 10 + gap;
        int bw = clipWidth;
        int selectedValue = 0;

        for (int i = 0; i < 5; ++i) {
            int player = menuState[10 + i];
            int value = menuState[20 + i];
            loadPlayerStats(player);
            graphics.setColor(221, 221, 204);
            if (currentStats[1] == 0) {
                graphics.setColor(187, 187, 136);
            }

            graphics.fillRect(bx, rowY, bw, 10);
            graphics.setColor(1254450);
            graphics.drawRect(bx, rowY, bw, 10);
            setFontVariant(0, 16777215);
            if (i == menuState[0]) {
                graphics.setColor(526344);
                graphics.fillRect(bx, rowY, bw, 10);
                setFontVariant(0, 526344);
                selectedValue = value;
            }

            byte[] zeros = new byte[]{48, 48, 48, 48, 48};
            // Prices need 4 digits of room, 5 on the last level.
            int digits = 4;
            if (currentLevel == 9) {
                digits = 5;
            }

            int nameWidth = clipWidth - textWidth(0, zeros, 0, digits) - 4;
            drawTruncatedText(graphics, dataBlock, currentStats[9], currentStats[8], bx + 4, rowY + 10 - 1, 36, nameWidth);
            if (value > 0) {
                drawCasedText(graphics, textBuffer, 0, formatNumber(value, 0, 0, false, false), bx + bw - 4, rowY + 10 - 1, 40);
            } else {
                // Owned players show text 11 in place of a price.
                drawCasedText(graphics, textBuffer, 0, copyRecordText(0, 11), bx + bw - 4, rowY + 10 - 1, 40);
            }

            rowY += 12;
        }

        setFontVariant(0, 16777215);
        drawCasedText(graphics, textBuffer, 0, formatNumber(coins, copyRecordText(0, 37), 0, false, true), rightEdge - 2, rowY + 10, 24);
        if (menuState[1] > 0) {
            int boxX = clipX + 2;
            int boxWidth = clipWidth - 4;
            int boxTop;
            int nameBottom;
            int statsBottom;
            int footerBottom = (statsBottom = (nameBottom = (boxTop = clipY + step + 10 + gap) + 10 + 6) + 18 + 4) + 20 + 10;
            drawBevelBox(graphics, menuState[menuState[0] + 10], boxX, boxWidth, boxTop, nameBottom, statsBottom, footerBottom, 2236962, 10066295, 12303257);
            int midY = statsBottom + (footerBottom - statsBottom) / 2;
            if (menuState[1] == 2) {
                setFontVariant(0, 16777215);
                drawCasedText(graphics, textBuffer, 0, copyRecordText(0, 29), boxX + boxWidth / 2, midY - 2, 33);
                drawCasedText(graphics, textBuffer, 0, copyRecordText(0, 28), boxX + boxWidth / 2, midY + 2, 17);
            }

            if (menuState[1] == 1) {
                // Prompt text: text 18, a space, the price, a space and '?'.
                int msgIdx = copyRecordText(0, 18);
                textBuffer[msgIdx++] = 32;
                int msgEnd = formatNumber(selectedValue, msgIdx, 0, false, true);
                textBuffer[msgEnd++] = 32;
                textBuffer[msgEnd++] = 63;
                drawCasedText(graphics, textBuffer, 0, msgEnd, boxX + boxWidth / 2, midY - 4, 33);
                drawLabeledArrows(graphics, menuState[2] == 1, boxX + boxWidth / 2, footerBottom - 5 - 6);
            }
        }

        return 0;
    }

    private static int drawCareer(Graphics graphics, int screen, int kind, int index, int x, int y, boolean selected) {
        int left = clipX;
        int width = clipWidth;
        int top = clipY + 36;
        int height = bottomEdge - top;
        int right = left + width;
        int gap;
        // Layout stacks up from the bottom with gaps of at most 3. Example: clipY 0 and bottom 118
        // give top 36, height 82, gap 3, and rows at 105 (coins), 79 (message box), 66 (info) and
        // 53 (title).
        if ((gap = (height - 50) / 5) > 3) {
            gap = 3;
        }

        int coinsY;
        int messageY;
        int infoY;
        int titleY = (infoY = (messageY = (coinsY = top + height - gap - 10) - gap - 23) - gap - 10) - gap - 10;
        if (screen == 23 && selected) {
            drawImageBar(graphics, null, null, 4, 4, 1, 3, left, left + width, titleY, true);
            drawImageBar(graphics, null, null, 4, 0, 1, 3, left - 3, left + width + 3, infoY, false);
        }

        int boxLeft = left - left / 2;
        int boxRight = right + left / 2;
        int boxTop = messageY;
        int boxBottom = messageY + 23;
        if (selected || screen == 22) {
            fillPanel(graphics, boxLeft, boxTop, boxRight, boxBottom);
        }

        // progress shown as "<wins>/8"
        int cIdx = copyRecordText(0, 38);
        // The digit is '0' + friendlyWins, plus one once the tournament is won. That is at most 8,
        // so it always stays a single digit.
        textBuffer[cIdx] = (byte) (48 + friendlyWins[currentLevel]);
        if (levelStage[currentLevel] == 3) {
            ++textBuffer[cIdx];
        }

        ++cIdx;
        textBuffer[cIdx] = 47;
        ++cIdx;
        textBuffer[cIdx] = 56;
        setFontVariant(0, 16777215);
        ++cIdx;
        drawCasedText(graphics, textBuffer, 0, cIdx, left + 2, coinsY + 5, 6);
        int capIdx = copyRecordText(0, 37);
        int capLen = formatNumber(coins, capIdx, 0, false, true);
        drawCasedText(graphics, textBuffer, 0, capLen, right - 2, coinsY + 5, 10);
        int levelPlace = GameCanvas.readUByte(dataBlock, careerOffset + currentLevel * 4);
        // The friendly opponent is card nextFriendly of the level's seven: byte 0 is its name and
        // byte 1 its strength.
        int matchOffset = cardOffset + currentLevel * 7 * 6 + nextFriendly[currentLevel] * 6;
        if (screen == 22 && kind == 23) {
            int areaTop = clipY;
            int spareHeight = messageY - areaTop - 41;
            int headerY = areaTop + spareHeight / 2;
            drawImageBar(graphics, null, null, 4, 0, 1, 2, clipX, rightEdge, headerY, true);
            setFontVariant(0, 526344);
            drawItemData(graphics, getEntryValue(4, levelPlace), 64, headerY + 5, 3);
            setFontVariant(0, 16777215);
            drawItemData(graphics, getEntryValue(6, levelPlace), left + width / 2, messageY + 11, 3);
            int slotsTop;
            int slotsBottom = (slotsTop = areaTop + spareHeight / 2 + 10 + 4) + 15 + 12;
            fillPanel(graphics, 14, slotsTop, 114, slotsBottom);
            slotsTop += 6;
            byte[] levelIcons = new byte[]{6, 16, 2, 12, 8, 10, 7, 11, 15, 5};
            drawLabeledSlots(graphics, 20, slotsTop, 32, currentLevel, levelIcons, 0, 10, true);

            for (int slot = 0; slot < 3; ++slot) {
                int level;
                // Shows three levels around the current one, (currentLevel - 1 + slot) mod 10, so
                // level 0 shows 9, 0 and 1. Levels above unlockedLevels get the lock frame, and
                // the newly unlocked one blinks while the timer runs.
                if ((level = ((currentLevel - 1 + 10) % 10 + slot) % 10) > unlockedLevels || level == unlockedLevels && timerDeadline > 0L && getTimeMillis() % 300L < 150L) {
                    GameCanvas.drawSpriteFrame(graphics, sprites[2], spriteData[2], 13, 20 + 32 * slot + 12, slotsTop + 7, 4, 3);
                }

                // A check mark means the tournament is won and all seven friendlies too.
                if (levelStage[level] == 3 && friendlyWins[level] == 7) {
                    drawCheckMark(graphics, 20 + 32 * slot, slotsTop, 24, 15);
                }

                if (timerDeadline > 0L) {
                    needsRedraw = 1;
                }
            }

            drawSideArrows(graphics, 14, 114, slotsTop + (slotsBottom - slotsTop) / 2, 2);
        }

        if (selected) {
            if (kind == 24) {
                setFontVariant(0, 526344);
                drawCasedText(graphics, textBuffer, 0, copyRecordText(0, 34), left + 2, titleY + 5, 6);
                drawItemData(graphics, getEntryValue(2, GameCanvas.readUByte(dataBlock, matchOffset + 0)), left + 2, infoY + 5, 6);
                drawCasedText(graphics, textBuffer, 0, formatNumber(GameCanvas.readUByte(dataBlock, matchOffset + 1), 0, 0, false, false), right - 2, infoY + 5, 10);
                setFontVariant(0, 16777215);
                drawCasedText(graphics, textBuffer, 0, copyRecordText(0, 33), left + width / 2, messageY + 1 + 5, 3);
                drawCasedText(graphics, textBuffer, 0, copyRecordText(0, 32), left + width / 2, messageY + 1 + 10 + 1 + 5, 3);
            }

            if (kind == 25) {
                setFontVariant(0, 16777215);
                drawCasedText(graphics, textBuffer, 0, copyRecordText(0, 100), left + width / 2, messageY + 1 + 5, 3);
                drawCasedText(graphics, textBuffer, 0, copyRecordText(0, 31), left + width / 2, messageY + 1 + 10 + 1 + 5, 3);
                setFontVariant(0, 526344);
                drawCasedText(graphics, textBuffer, 0, copyRecordText(0, 27), left + 2, titleY + 5, 6);
                drawItemData(graphics, getEntryValue(0, teamNameChoice), left + 2, infoY + 5, 6);
                drawCasedText(graphics, textBuffer, 0, formatNumber(averageOverall(), 0, 0, false, false), right - 2, infoY + 5, 10);
            }

            if (kind == 26) {
                setFontVariant(0, 526344);
                drawItemData(graphics, getEntryValue(7, levelPlace), left + 2, titleY + 5, 6);
                int requiredRating = GameCanvas.readUByte(dataBlock, careerOffset + currentLevel * 4 + 1);
                int ratingEnd = formatNumber(requiredRating, copyRecordText(0, 35), 0, false, true);
                drawCasedText(graphics, textBuffer, 0, ratingEnd, left + 2, infoY + 5, 6);
                int entryFee = GameCanvas.readUShort(dataBlock, careerOffset + currentLevel * 4 + 2);
                int feeEnd = formatNumber(entryFee, copyRecordText(0, 37), 0, false, true);
                drawCasedText(graphics, textBuffer, 0, feeEnd, left + 2 + width / 2, infoY + 5, 6);
                // Message pairs default to texts 7 and 6 for an enterable new tournament; stage 0
                // with a low average uses 26 and 25, with too few coins 29 and 28; stages 1, 2 and
                // 3 use 5/4, 3/2 and 9/8.
                int firstLine = 7;
                int secondLine = 6;
                if (levelStage[currentLevel] == 0) {
                    if (averageOverall() < requiredRating) {
                        firstLine = 26;
                        secondLine = 25;
                    } else if (coins < entryFee) {
                        firstLine = 29;
                        secondLine = 28;
                    }
                }

                if (levelStage[currentLevel] == 1) {
                    firstLine = 5;
                    secondLine = 4;
                }

                if (levelStage[currentLevel] == 2) {
                    firstLine = 3;
                    secondLine = 2;
                }

                if (levelStage[currentLevel] == 3) {
                    firstLine = 9;
                    secondLine = 8;
                }

                setFontVariant(0, 16777215);
                drawCasedText(graphics, textBuffer, 0, copyRecordText(0, firstLine), left + width / 2, messageY + 1 + 5, 3);
                drawCasedText(graphics, textBuffer, 0, copyRecordText(0, secondLine), left + width / 2, messageY + 1 + 10 + 1 + 5, 3);
            }
        }

        // The level picker draws all its own text, so it reports the item as handled.
        if (screen == 22) {
            return 1;
        }
        return 0;
    }

    private static void drawBevelBox(Graphics graphics, int player, int x, int width, int top, int nameBottom, int statsBottom, int footerBottom, int outerColor, int middleColor, int innerColor) {
        int height = statsBottom - top;
        // A footerBottom of 0 or less means no footer; drawLineup passes -1.
        if (footerBottom > 0) {
            height = footerBottom - top;
        }

        // Three nested fills, each one pixel smaller per side, make the bevel.
        graphics.setColor(outerColor);
        graphics.fillRect(x, top, width, height);
        ++x;
        ++top;
        width -= 2;
        height -= 2;
        graphics.setColor(middleColor);
        graphics.fillRect(x, top, width, height);
        ++x;
        ++top;
        width -= 2;
        height -= 2;
        graphics.setColor(innerColor);
        graphics.fillRect(x, top, width, height);
        ++x;
        ++top;
        width -= 2;
        // The last 3 pixels come off the bottom boundary so the inner strips stay inside the
        // bevel.
        if (footerBottom > 0) {
            footerBottom -= 3;
        } else {
            statsBottom -= 3;
        }

        int statsHeight = statsBottom - nameBottom;
        int footerHeight = footerBottom - statsBottom;
        graphics.setColor(12303257);
        graphics.fillRect(x, top, width, nameBottom - top);
        graphics.setColor(14540236);
        graphics.fillRect(x, nameBottom, width, statsHeight);
        if (footerHeight > 0) {
            graphics.setColor(12303257);
            graphics.fillRect(x, statsBottom, width, footerBottom - statsBottom);
        }

        setFontVariant(0, 16777215);
        loadPlayerStats(player);
        drawCasedText(graphics, dataBlock, currentStats[9], currentStats[8], x + width / 2, top + (nameBottom - top) - 1, 33);
        int positionX = x + width / 6;
        int ratingX = x + width / 2;
        int iconX = x + width * 5 / 6;
        int rowY = nameBottom + statsHeight / 2;
        drawItemData(graphics, getEntryValue(8, currentStats[1]), positionX, rowY, 3);
        graphics.setColor(88, 88, 82);
        // Four stacked discs make the rating badge behind the number.
        graphics.fillArc(ratingX - 9 - 1, rowY - 9 - 1, 20, 20, 0, 360);
        graphics.setColor(241, 241, 235);
        graphics.fillArc(ratingX - 9, rowY - 9, 18, 18, 0, 360);
        graphics.setColor(56, 3, 0);
        graphics.fillArc(ratingX - 9 + 1, rowY - 9 + 1, 16, 16, 0, 360);
        graphics.setColor(9177088);
        graphics.fillArc(ratingX - 9 + 2, rowY - 9 + 2, 14, 14, 0, 360);
        setFontVariant(0, 526344);
        // Two digits, with the leading zero suppressed because leadingZeros is false.
        drawCasedText(graphics, textBuffer, 0, formatNumber(currentStats[10], 0, 2, false, false), ratingX, rowY, 3);
        int icon = bestAttribute();
        GameCanvas.drawSpriteFrame(graphics, sprites[2], spriteData[2], icon, iconX, rowY, 4, 3);
        setFontVariant(0, 16777215);
    }

    /**
     * A 21x20 box centred in the cell, with the home name on top and the away name below. Names
     * stay hidden until levelStage reaches the box's round. Home -2 is the player's side: it is
     * drawn in the highlight colours and named from table 1 by teamNameChoice.
     */
    private static void drawCardSlot(Graphics graphics, int x1, int y1, int x2, int y2, boolean leftLine, boolean rightLine, int home, int away, int round) {
        // Example: a cell from x 0 to 42 puts the 21-pixel box at 10.
        int boxY = y1 + (y2 - y1 - 20) / 2;
        int boxX = x1 + (x2 - x1 - 21) / 2;
        int homeTable = 3;
        int homeName;
        if (home == -2) {
            homeTable = 1;
            homeName = teamNameChoice;
        } else {
            int cardBase = cardOffset + home * 6;
            homeName = GameCanvas.readUByte(dataBlock, cardBase + 0);
        }

        int cardBase = cardOffset + away * 6;
        int awayName = GameCanvas.readUByte(dataBlock, cardBase + 0);
        graphics.setColor(140, 8, 0);
        setFontVariant(0, 526344);
        if (homeTable == 3) {
            graphics.setColor(221, 221, 204);
            setFontVariant(0, 16777215);
        }

        graphics.fillRect(boxX, boxY, 21, 10);
        graphics.setColor(0);
        graphics.drawRect(boxX, boxY, 21, 10);
        if (round <= levelStage[currentLevel]) {
            drawItemData(graphics, getEntryValue(homeTable, homeName), boxX + 10, boxY + 2, 17);
        }

        int lowerY = boxY + 10;
        graphics.setColor(221, 221, 204);
        graphics.fillRect(boxX, lowerY, 21, 10);
        graphics.setColor(0);
        graphics.drawRect(boxX, lowerY, 21, 10);
        if (round <= levelStage[currentLevel]) {
            setFontVariant(0, 16777215);
            drawItemData(graphics, getEntryValue(3, awayName), boxX + 10, lowerY + 2, 17);
        }

        if (leftLine) {
            graphics.setColor(16777215);
            graphics.drawRect(x1, lowerY - 1, boxX - x1 - 1, 1);
        }

        if (rightLine) {
            graphics.setColor(16777215);
            graphics.drawRect(boxX + 21 + 1, lowerY - 1, x2 - (boxX + 21 + 1), 1);
        }

    }

    /**
     * Arrow spacing uses the wider of texts 43 and 71, so the arrows stay put as the choice
     * toggles.
     */
    private static void drawLabeledArrows(Graphics graphics, boolean yesSelected, int x, int y) {
        int w1 = measureRecordText(0, getRecordOffset(43, 0));
        int w2;
        if ((w2 = measureRecordText(0, getRecordOffset(71, 0))) > w1) {
            w1 = w2;
        }

        int index = 71;
        if (yesSelected) {
            index = 43;
        }

        drawCasedText(graphics, textBuffer, 0, copyRecordText(0, index), x, y, 3);
        drawSideArrows(graphics, x - w1 / 2, x + w1 / 2, y, 2);
    }

    public static void drawImageBar(Graphics graphics, Image image, byte[] frames, int frameSize, int leftFrame, int middleFrame, int rightFrame, int left, int right, int y, boolean outside) {
        if (image == null) {
            // Without an image, a solid 10-pixel bar widened 2 pixels per side stands in, with a
            // 5242880 line along its last row.
            left -= 2;
            right += 2;
            graphics.setColor(9177088);
            graphics.fillRect(left, y, right - left, 10);
            y += 9;
            graphics.setColor(5242880);
            graphics.drawLine(left, y, right, y);
        } else {
            // With outside set, the caps sit beyond left and right; otherwise they take space
            // inside. Byte 0 of each frame record, frameSize bytes apart, is its width.
            if (outside) {
                if (leftFrame >= 0) {
                    left -= frames[leftFrame * frameSize] & 255;
                }

                if (rightFrame >= 0) {
                    right += frames[rightFrame * frameSize] & 255;
                }
            }

            if (leftFrame >= 0) {
                GameCanvas.drawSpriteFrame(graphics, image, frames, leftFrame, left, y, frameSize, 0);
                left += frames[leftFrame * frameSize] & 255;
            }

            if (rightFrame >= 0) {
                right -= frames[rightFrame * frameSize] & 255;
                GameCanvas.drawSpriteFrame(graphics, image, frames, rightFrame, right, y, frameSize, 0);
            }

            int step = frames[middleFrame * frameSize] & 255;

            for (; left + step < right; left += frames[middleFrame * frameSize] & 255) {
                GameCanvas.drawSpriteFrame(graphics, image, frames, middleFrame, left, y, frameSize, 0);
            }

            // A last middle tile flush against the right cap covers any gap the loop leaves.
            GameCanvas.drawSpriteFrame(graphics, image, frames, middleFrame, right - step, y, frameSize, 0);
            graphics.setClip(0, 0, 128, 128);
        }
    }

    /**
     * drawRect covers one pixel more than fillRect, so the border runs just outside the fill on
     * the right and bottom.
     */
    private static void fillPanel(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.setClip(0, 0, 128, 128);
        int w = x2 - x1;
        int h = y2 - y1;
        graphics.setColor(13421755);
        graphics.fillRect(x1, y1, w, h);
        graphics.setColor(2236962);
        graphics.drawRect(x1, y1, w, h);
    }

    private static void drawSideArrows(Graphics graphics, int x1, int x2, int y, int mode) {
        graphics.setClip(0, 0, 128, 128);
        // Mode 2 centres the arrows on y, mode 32 lifts them 9 pixels so y is their bottom.
        if (mode == 2) {
            y -= 4;
        }

        if (mode == 32) {
            y -= 9;
        }

        --y;
        int savedColor = graphics.getColor();
        x1 -= 3;
        x2 += 2;
        graphics.setColor(16777215);
        graphics.fillRect(x1 - 3, y + 2, 3, 4);
        graphics.fillRect(x2, y + 2, 3, 4);
        graphics.setColor(526344);
        graphics.drawRect(x1 - 3, y + 2, 3, 4);
        graphics.drawRect(x2, y + 2, 3, 4);
        drawSlash(graphics, x1 - 3, y, 9, -1);
        drawSlash(graphics, x2 + 3, y, 9, 1);
        graphics.setColor(16777215);
        y += 2;
        drawSlash(graphics, x1 - 3, y, 5, -1);
        drawSlash(graphics, x2 + 3, y, 5, 1);
        graphics.setColor(savedColor);
    }

    private static void drawIconLabel(Graphics graphics, int team, int x, int valueX, int y, int kind, int value) {
        setFontVariant(0, 526344);
        // Kind 0 names a quick-match team by its jersey byte, kind 1 shows the player's team name,
        // kind 2 the current opponent.
        if (kind == 0) {
            drawItemData(graphics, getEntryValue(4, GameCanvas.readUByte(dataBlock, jerseyOffset + team)), x, y, 6);
        }

        if (kind == 1) {
            drawItemData(graphics, getEntryValue(0, teamNameChoice), x, y, 6);
        }

        if (kind == 2) {
            int opponent = GameCanvas.readUByte(dataBlock, cardOffset + currentLevel * 7 * 6 + nextFriendly[currentLevel] * 6 + 0);
            if (playMode == 34) {
                int[] slotOrder = new int[]{1, 17, 25};
                opponent = GameCanvas.readUByte(dataBlock, cardOffset + currentCards[slotOrder[levelStage[currentLevel]]] * 6 + 0);
            }

            drawItemData(graphics, getEntryValue(2, opponent), x, y, 6);
        }

        drawCasedText(graphics, textBuffer, 0, formatNumber(value, 0, 0, false, false), valueX, y, 10);
    }

    /**
     * Draws the entries before, at and after selected, wrapping within count. Example: selected 0
     * of 10 draws entries 9, 0 and 1; the middle one gets the double border when highlight is set.
     */
    private static void drawLabeledSlots(Graphics graphics, int x, int y, int step, int selected, byte[] frames, int offset, int count, boolean highlight) {
        graphics.setClip(0, 0, 128, 128);

        for (int i = 0; i < 3; ++i) {
            GameCanvas.drawSpriteFrame(graphics, sprites[1], spriteData[1], frames[offset + (selected + i + count - 1) % count] & 255, x, y, 4, 0);
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0);
            graphics.drawRect(x, y, 23, 14);
            if (i == 1 && highlight) {
                graphics.setColor(194, 50, 47);
                graphics.drawRect(x - 1, y - 1, 25, 16);
                graphics.drawRect(x - 2, y - 2, 27, 18);
            }

            x += step;
        }

    }

    private static void drawIconSlots(Graphics graphics, int team, int selected, int x, int width, int y, int step, int height, int padding, boolean showRating) {
        for (int i = 0; i < 4; i++) {
            int slot;
            loadPlayerStats(slot = teamLineup[team][i]);
            graphics.setColor(221, 221, 204);
            if (slot == -1) {
                graphics.setColor(187, 187, 170);
            }

            if (currentStats[1] == 0) {
                graphics.setColor(187, 187, 136);
            }

            // Outside screens 14 and 15 the selected row also gets side arrows.
            if (screenId != 14 && screenId != 15 && i == selected) {
                drawSideArrows(graphics, x, x + width, y + height / 2, 2);
            }

            graphics.fillRect(x, y, width, height);
            graphics.setColor(1254450);
            graphics.drawRect(x, y, width, height);
            setFontVariant(0, 16777215);
            if (i == selected) {
                graphics.setColor(526344);
                graphics.fillRect(x, y, width, height);
                setFontVariant(0, 526344);
            }

            drawCasedText(graphics, dataBlock, currentStats[9], currentStats[8], x + padding + 2, y + height - 1, 36);
            if (showRating) {
                drawCasedText(graphics, textBuffer, 0, formatNumber(currentStats[10], 0, 0, false, false), x + width - padding, y + height - 1, 40);
            }

            y += step;
        }
    }

    /**
     * Integer mean of the shown ratings of the eight squad rows.
     */
    private static int averageOverall() {
        int sum = 0;
        for (int i = 0; i < 8; ++i) {
            loadPlayerStats(playerTable[i][0]);
            sum += currentStats[10];
        }

        return sum / 8;
    }

    /**
     * Returns 1 to 5 for the highest of attributes 3 to 7, the first on ties, or 1 when all are 0;
     * class 0 gives 0. Example: 45, 50, 50, 40, 45 returns 2.
     */
    private static int bestAttribute() {
        int best = 1;
        int bestValue = 0;

        int i;
        for (i = 3; i <= 7; ++i) {
            if (currentStats[i] > bestValue) {
                bestValue = currentStats[i];
                best = i - 3 + 1;
            }
        }

        if (currentStats[1] == 0) {
            best = 0;
        }

        return best;
    }

    private static int averageRating(int a, int b, int c, int d) {
        loadPlayerStats(a);
        int sum = currentStats[10];
        loadPlayerStats(b);
        sum += currentStats[10];
        loadPlayerStats(c);
        sum += currentStats[10];
        loadPlayerStats(d);
        sum += currentStats[10];
        return sum / 4;
    }

    /**
     * Simulates one bracket match: each card's strength byte (offset 1 of its 6-byte card) plus a
     * random 0 to 9. The second card wins only with a strictly larger total, so ties go to the
     * first. The winner scores 5 and the loser a random 0 to 3. simResult[0] is the winner, [1]
     * the first card's score, [2] the second's. Example: strengths 60 and 55 with rolls 2 and 8
     * give 62 against 63, so the second card wins.
     */
    private static void simulateMatch(byte first, byte second) {
        simResult[0] = first;
        simResult[1] = 5;
        simResult[2] = (byte) (GameCanvas.nextRandom() & 3);
        // Masking to 28 bits keeps the random value non-negative, so % 10 yields 0 to 9.
        if (GameCanvas.readUByte(dataBlock, cardOffset + second * 6 + 1) + (GameCanvas.nextRandom() & 268435455) % 10 > GameCanvas.readUByte(dataBlock, cardOffset + first * 6 + 1) + (GameCanvas.nextRandom() & 268435455) % 10) {
            simResult[0] = second;
            simResult[1] = (byte) (GameCanvas.nextRandom() & 3);
            simResult[2] = 5;
        }

    }

    /**
     * Starts a new career with 2000 coins, levels 0 to 2 open, the name A, an empty squad and no
     * progress, then saves at once; levelCards and settings keep their values.
     */
    private static void resetGame() {
        careerSaved = 0;
        unlockedLevels = 2;
        coins = 2000;
        teamNameChoice = 0;
        currentLevel = 0;

        int i;
        for (i = 0; i < 12; ++i) {
            nameChars[i] = 0;
        }

        nameChars[0] = 1;
        nameChars[2] = 65;

        for (i = 0; i < 8; ++i) {
            for (int j = 0; j < 8; ++j) {
                playerTable[i][j] = 0;
            }
        }

        for (i = 0; i < 10; ++i) {
            friendlyWins[i] = 0;
            levelStage[i] = 0;
            nextFriendly[i] = 0;
        }

        saveRecordStore();
    }

    // index -1 is the player's own created character
    private static void loadPlayerStats(int index) {
        int n;
        if (index == -1) {
            currentStats[0] = -2;
            currentStats[8] = nameChars[0];
            // The created player's name is copied into the data block at a spare name slot found
            // through the 2-byte value at offset 20, so the usual name-offset path draws it; 10
            // letters are copied whatever the length.
            currentStats[9] = GameCanvas.readUShort(dataBlock, 20) + 2;

            for (n = 0; n < 10; ++n) {
                dataBlock[currentStats[9] + n] = nameChars[n + 2];
            }

            for (n = 1; n <= 7; ++n) {
                currentStats[n] = playerTable[7][n];
            }

            currentStats[10] = currentStats[2];
            if (currentStats[10] > 99) {
                currentStats[10] = 99;
            }

        } else {
            // Team players are 4 bytes: name id, class, rating, and the index of the boosted
            // attribute.
            int offset = teamOffset + index * 4;
            int id = GameCanvas.readUByte(dataBlock, offset + 0);
            currentStats[0] = id;
            // The string section maps a name id to a text offset whose 2-byte length precedes the
            // letters.
            int nameOffset = GameCanvas.readUShort(dataBlock, stringOffset + 2 * id);
            currentStats[9] = nameOffset + 2;
            currentStats[8] = GameCanvas.readUShort(dataBlock, nameOffset);
            ++offset;

            int i;
            for (i = 1; i <= 2; ++i) {
                currentStats[i] = GameCanvas.readUByte(dataBlock, offset);
                ++offset;
            }

            int tail = GameCanvas.readUByte(dataBlock, offset);
            // Four attributes get 90% of the rating and the boosted one takes the rest of rating *
            // 5, capped at 99. Example: rating 70 gives 63 each and 350 - 252 = 98; rating 90
            // gives 81 each and 126, capped to 99.
            int spread = currentStats[2] * 9 / 10;

            for (i = 3; i <= 7; ++i) {
                currentStats[i] = spread;
            }

            currentStats[3 + tail] = currentStats[2] * 5 - spread * 4;
            if (currentStats[3 + tail] > 99) {
                currentStats[3 + tail] = 99;
            }

            currentStats[10] = currentStats[2];
        }
    }

    /**
     * matchSetup[6] indexes the 17-entry lookup; entries not set map to 0.
     */
    private static void buildMatchSetup() {
        // Quick matches use the chosen teams' jersey bytes and the venue; career matches use fixed
        // values 12, 11, 17 and 18 with the level's place from byte 0 of its career entry.
        int[] lookup;
        if (playMode == 1) {
            matchSetup[0] = 1;
            matchSetup[1] = GameCanvas.readUByte(dataBlock, jerseyOffset + teamSelect[0]);
            matchSetup[2] = GameCanvas.readUByte(dataBlock, jerseyOffset + teamSelect[1]);
            matchSetup[7] = venueChoice;
            matchSetup[6] = GameCanvas.readUByte(dataBlock, venueOffset + venueChoice * 1);
            matchSetup[11] = matchSetup[1];
            matchSetup[12] = matchSetup[2];
            matchSetup[4] = matchSetup[1];
            matchSetup[5] = matchSetup[2];
        } else {
            matchSetup[1] = 12;
            matchSetup[2] = 11;
            matchSetup[7] = currentLevel;
            matchSetup[6] = GameCanvas.readUByte(dataBlock, careerOffset + currentLevel * 4);
            matchSetup[11] = 17;
            matchSetup[12] = matchSetup[6];
            matchSetup[4] = 17;
            matchSetup[5] = 18;
        }

        lookup = new int[17];
        lookup[0] = -1;
        lookup[1] = -1;
        lookup[2] = 4;
        lookup[3] = -1;
        lookup[4] = -1;
        lookup[5] = 1;
        lookup[7] = 1;
        lookup[8] = 3;
        lookup[9] = -1;
        lookup[12] = 4;
        lookup[13] = -1;
        lookup[14] = -1;
        lookup[15] = 3;
        lookup[16] = 2;
        // Example: place 5 gives 1, and place 10, which has no entry set, gives 0.
        matchSetup[10] = lookup[matchSetup[6]];
    }
}

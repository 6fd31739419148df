/*
 * Runs menus described by per-set binary files named /menuNN.bin and /menuNN.txb. It loads their
 * header, sprite cells, fonts and texts, draws a tree of elements into a 128 by 160 area through
 * MIDP Graphics, and turns key presses into the actions each menu encodes. A caller runs init
 * once, then loadMenu with step 0 and step 1, and afterwards calls updateMenu and drawMenu each
 * frame; releaseAll drops the loaded data. Parsing shares two cursors into menuData, readPos and
 * headerPos, and drawing patches spriteBuf, a working copy of the sprite section that
 * copySpriteBuf restores. Per-menu values live in workArr and persistent ones in workVars, which
 * loadRecord and saveRecord keep in the record store together with a six-team standings table,
 * while hooks such as setupMenu, leaveMenu, applyInput, handleCommand and animateMenu branch on
 * menuSet and the menu number.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiHelper {

    private static Random random;

    /**
     * Saved as byte 0 of the record; set 1 copies it into workArr[20] on entering menu 1 and
     * compares it again on leaving, and set 2 takes it from workVars[0].
     */
    public static int menuHeader = -1;
    /**
     * Saved and loaded as byte 1 of the record; this class only stores it.
     */
    public static int menuFlag = 0;
    /**
     * Number of coming drawMenu calls that still repaint; each repaint takes one off, and
     * updateMenu, setMenu and animateMenu set it to 1.
     */
    public static int redrawCount;
    /**
     * Two-digit number put into the resource names, so only 0 to 99 give a valid name; it also
     * selects the set-specific branches of the hooks.
     */
    public static int menuSet;
    private static StringBuffer pathBuffer;
    private static StringBuffer secondPathBuffer;
    private static byte[] menuData;
    private static byte[] textData;
    private static int readPos;
    private static int headerPos;
    /**
     * Offsets taken from the menuData header by setMenu: bytes 4..5 give the sub-menu table, 6..7
     * the sprite section and 8..9 the font table, which also ends the sprite section.
     */
    private static int subMenuTable;
    private static int spriteStart;
    /**
     * Each font entry is 6 bytes: frame set, line height, baseline, signed spacing, signed extra
     * line gap, and a byte that is 255 when the font always uses frame 0.
     */
    private static int fontTable;
    private static int menuOffset;
    /**
     * Start of the table of 2-byte little-endian text offsets inside textData.
     */
    private static int textIndexOffset;
    /**
     * Working copy of the sprite section; it begins with a 2-byte little-endian cell offset per
     * sprite id, and each cell holds its type in byte 0 and an enable byte in byte 1.
     */
    private static byte[] spriteBuf;
    /**
     * Text ids of the left and right soft key labels, stored as bytes and read back with & 0xff.
     */
    private static byte[] softKeyTextIds = new byte[2];
    /**
     * Shared output of layoutText; drawing methods lay a text into it and draw it at once, so any
     * later layout overwrites it.
     */
    public static char[] textBuffer;
    public static Graphics graphics;
    /**
     * Per frame set, one image per palette or a single plain image; frameInfo holds the matching
     * glyph records and frameInfoStride their size of 4 or 6 bytes.
     */
    private static Image[][] frames;
    private static byte[][] frameInfo;
    private static byte[] frameInfoStride;
    /**
     * Drawn bottom-centred over the menu when set and either a row list can scroll or wrapped text
     * has visible lines.
     */
    private static Image overlayImage;
    /**
     * Receives the digits of formatNumber, and also serves wrapText as scratch for the line it is
     * measuring.
     */
    private static char[] numberBuffer;
    /**
     * Text records in the same format as textData entries; text id 254 reads slot 1 and id 255
     * reads slot 0.
     */
    private static byte[][] customTexts;
    /**
     * Length of each wrapped line in characters; bit 0x10000 marks a line ended by a backslash.
     */
    private static int[] lineLengths;
    /**
     * Cache key of the text wrapped last: cell offset in the high half, text id and variant below;
     * -1 forces a new wrap.
     */
    private static int wrappedTextKey;
    private static int lineCount;
    /**
     * First wrapped line shown; paged by keys 4 and 8 when the menu has no row list.
     */
    private static int scrollLine;
    private static int visibleLines;
    /**
     * Persistent variables, saved and loaded with the record; menu data links to them through
     * variable flag 0x40 and the actions 7 to 9.
     */
    public static int[] workVars;
    /**
     * Per-menu variables, cleared by setMenu; indices 251 to 254 hold 0 or 1 for scroll up
     * possible, scroll down possible, list past its first row and list short of its last row, so
     * menu elements can read them like any other variable.
     */
    public static int[] workArr;
    /**
     * Flags per workArr index from the variable block: the low 6 bits give the range used by
     * increment and decrement, 0x80 makes them wrap instead of clamp, and 0x40 links the value to
     * a workVars slot.
     */
    private static byte[] varFlags;
    /**
     * Index of the highlighted action element, counted in drawing order by drawElement.
     */
    private static int selection;
    /**
     * Byte after the menu header's 6 fixed bytes; zero highlights every action element and lets
     * keys 4 and 8 move the second slider, nonzero moves the selection by the arrow deltas, and
     * advanceScrolls advances this many scroll slots.
     */
    private static int mode;
    private static boolean highlightActive;
    /**
     * headerPos of the highlighted element's action block, or -1 when none; handleInput only reads
     * a block when this is above zero.
     */
    private static int actionDataPos;
    private static int previousMenu;
    public static int currentMenu;
    /**
     * Two groups of five: position, pixel offset read from a table, maximum (-1 when absent), a
     * 16-bit value and the table's position in menuData. Group one shifts elements horizontally;
     * in group two index 5 is the first visible row, 6 its y, 7 the last start row and 8 the
     * visible height.
     */
    private static int[] sliders = new int[10];
    /**
     * Scratch for drawElement: indices 0 to 3 hold the bounds being drawn and 4 to 7 a copy.
     */
    private static int[] rect = new int[8];
    /**
     * When set, type 5 panels with an alpha byte other than 255 fill alphaPixels with ARGB values
     * instead of painting.
     */
    private static boolean useAlphaFill;
    /**
     * Off-screen 128 by 20 image holding a line of text that paintBanner shows; bannerHeight stays
     * 0 until drawBanner has filled it.
     */
    private static Image bannerImage;
    private static Graphics bannerGraphics;
    private static int bannerHeight;
    private static int[] alphaPixels;
    /**
     * Pixel height of the lines skipped by drawScrollText, subtracted from y by drawScrollPanel.
     */
    public static int scrollPixels;
    /**
     * Reads 1 after an updateMenu call of set 1 that saw AppState.transitionDone, and 0 after a
     * later call that did not.
     */
    public static int transitionFlag;
    private static byte[] charMap;
    /**
     * Reset to the list's first visible row on each repaint and raised by countEvent for leaf
     * elements whose align byte carries code 7 or 8 above its two low bits.
     */
    private static int elementCounter;
    private static int[] scrollHint;
    /**
     * Counts calls down to the next animation step; it is reset to 6, so a step happens every 7th
     * call.
     */
    private static int animDelay;
    /**
     * Thirty scroll slots: advanceScrolls adds scrollSpeed to scrollPos and sends it back to
     * scrollBase once it passes the base by more than 25600.
     */
    private static int[] scrollBase;
    private static int[] scrollPos;
    private static int[] scrollSpeed;
    /**
     * Five rounds of six team indices; the teams at positions 0 and 1, 2 and 3, 4 and 5 are paired
     * in a round.
     */
    private static int[][] fixtures;
    /**
     * Six teams by five columns: tournamentRound counts column 1 for a win, 2 for a draw and 3 for
     * a loss, and adds 2 or 1 to column 4, by which the table menus sort.
     */
    private static int[][] standings;
    /**
     * Eight fireworks of 50 particles, each holding x, y, sideways speed, upward speed and
     * remaining life; positions and speeds are scaled by 256.
     */
    private static int[][][] particles;
    /**
     * Per firework: 0 waits for its timer, 1 flies a single rising particle, 2 shows the burst
     * until every particle's life is below zero.
     */
    private static int[] fireworkState;
    private static int[] fireworkTimer;

    static {
        // Pairs of base character and accent value, chosen by ((code - 192) & 0x1f) * 2 for codes
        // 192 to 252, so codes from 224 reuse the pairs of 192 onward; a positive accent value is
        // a byte distance from the end of the font's info array.
        charMap = new byte[] {'A', 24, 'A', 30, 'A', 18, 'A', 12, 'A', 6, 0, 0, 0, 0, -57, 0, 'E', 24, 'E', 30, 'E', 18, 'E', 6, 'I', 24, 'I', 30, 'I', 18, 'I', 6, 0, 0, -47, 0, 'O', 24, 'O', 30, 'O', 18, 'O', 12, 'O', 6, 0, 0, 0, 0, 'U', 24, 'U', 30, 'U', 18, 'U', 6, 0, 0, 0, 0, -33, 0};
        scrollHint = new int[] {0, 0};
        fixtures = new int[][] {
            {5, 1, 0, 3, 4, 2}, {3, 4, 2, 5, 1, 0}, {3, 1, 5, 4, 2, 0}, {5, 3, 4, 0, 2, 1}, {1, 4, 0, 5, 3, 2}
        };
    }

    /////////////// INIT ///////////////

    public static void init() {
        random = new Random();
        pathBuffer = new StringBuffer(32);
        secondPathBuffer = new StringBuffer(32);
        // The banner image exists from the start, so paintBanner can draw before any menu is
        // loaded.
        bannerImage = Image.createImage(128, 20);
        bannerGraphics = bannerImage.getGraphics();
        workVars = new int[256];
        for(int i = 0; i < 256; i++)
            workVars[i] = 0;

        // standings must exist before loadRecord fills it.
        standings = new int[6][5];
        // workVars[0] is still 0 here, so this loads the first fixture row into workVars[6..11]; a
        // saved record read next replaces them.
        for(int i = 0; i < 6; i++)
            workVars[6 + i] = fixtures[workVars[0]][i];

        scrollBase = new int[30];
        scrollPos = new int[30];
        scrollSpeed = new int[30];
        // If reading the record throws, loadRecord catches it, and values copied before the
        // failure stay; the result is ignored here.
        loadRecord(1);
    }


    /////////////// MENU LOADING ///////////////

    private static void loadTextFile() {
        // The old text arrays are dropped and collected before the next file is read, so they can
        // be freed before the new ones are allocated.
        textBuffer = null;
        textData = null;
        System.gc();

        pathBuffer.setLength(0);
        // Characters 5 and 6 of the name are the two zeros; menuSet 7 gives /menu07.txb.
        pathBuffer.insert(0, "/menu00.txb");
        pathBuffer.setCharAt(5, (char)(48 + menuSet / 10));
        pathBuffer.setCharAt(6, (char)(48 + menuSet % 10));

        textData = ResourceLoader.loadFileBytes(pathBuffer.toString());

        // Byte 2 holds the distance of the text index from byte 2; a value of 6 puts the index at
        // byte 8.
        textIndexOffset = (textData[2] & 0xff) + 2;
        // Bytes 6..7 give the size of textBuffer in characters, little-endian.
        textBuffer = new char[(textData[6] & 0xff) | ((textData[7] & 0xff) << 8)];
    }

    /**
     * Mode 0 loads menu set setId: its binary data, its texts and every frame set. Mode 1 sizes the
     * sprite buffer and opens the start menu, so mode 0 must run first. Any exception or error,
     * including running out of memory, only sets AppState.waitFrames to 1.
     */
    public static void loadMenu(int setId, int step, int selectedMenu) {
        try {
            switch(step) {
            case 0:
                // menuSet is set first because loadTextFile builds its file name from it.
                menuSet = setId;
                // These per-set buffers are allocated again on every load; releaseAll is what
                // clears them.
                numberBuffer = new char[128];
                lineLengths = new int[150];
                workArr = new int[256];
                varFlags = new byte[256];
                // One 128-byte slot for storeText and storeTextPair.
                customTexts = new byte[1][128];
                useAlphaFill = false;
                pathBuffer.setLength(0);
                pathBuffer.insert(0, "/menu00.bin");
                pathBuffer.setCharAt(5, (char)(48 + menuSet / 10));
                pathBuffer.setCharAt(6, (char)(48 + menuSet % 10));
                menuData = ResourceLoader.loadFileBytes(pathBuffer.toString());
                loadTextFile();
                // Bytes 12..13 point at the frame set list: a count byte, then for each set a
                // image path, a palette path and a glyph info path, each zero-terminated.
                readPos = (menuData[12] & 0xff) | ((menuData[13] & 0xff) << 8);
                int frameSets = nextByte();
                frames = new Image[frameSets][];
                frameInfo = new byte[frameSets][];
                frameInfoStride = new byte[frameSets];
                for(int i = 0; i < frameSets; i++) {
                    // -1 stays when the set has no image, which makes glyphSize pick 6-byte
                    // records for any non-empty info length divisible by 12.
                    int cutWidth = -1;
                    int cutHeight = -1;
                    readString(pathBuffer);
                    readString(secondPathBuffer);
                    // An empty image path leaves frames[i] null; with a palette path one image is
                    // decoded per palette, otherwise a single plain image is loaded.
                    if(pathBuffer.length() > 0) {
                        if(secondPathBuffer.length() > 0) {
                            byte[] image = ResourceLoader.loadFileBytes(pathBuffer.toString());
                            byte[] palettes = ResourceLoader.loadFileBytes(secondPathBuffer.toString());
                            // The palette file has an 8-byte header whose bytes 4..5 give one
                            // palette's size in bytes, and each palette makes one frame. For
                            // example, 808 bytes with a palette size of 200 give 4 frames.
                            int frameSize = (palettes[4] & 0xff) | ((palettes[5] & 0xff) << 8);
                            int frameTotal = (palettes.length - 8) / frameSize;
                            frames[i] = new Image[frameTotal];
                            for(int p = 0; p < frameTotal; p++)
                                frames[i][p] = GameRenderer.decodePaletteImage(image, palettes, image.length, p);

                            System.gc();
                        } else {
                            frames[i] = new Image[1];
                            frames[i][0] = ResourceLoader.loadImage(pathBuffer.toString());
                        }
                        // The first frame's size is the bound glyphSize checks the records
                        // against.
                        cutWidth = frames[i][0].getWidth();
                        cutHeight = frames[i][0].getHeight();
                    }

                    // Third path: the glyph info file, whose record size glyphSize chooses.
                    readString(pathBuffer);
                    if(pathBuffer.length() > 0) {
                        frameInfo[i] = ResourceLoader.loadFileBytes(pathBuffer.toString());
                        frameInfoStride[i] = (byte)glyphSize(frameInfo[i], cutWidth, cutHeight);
                    }
                }

                System.gc();
                return;

            case 1:
                // Same span as copySpriteBuf copies: from the sprite section to the font table.
                int spriteSize = ((menuData[8] & 0xff) | ((menuData[9] & 0xff) << 8)) - ((menuData[6] & 0xff) | ((menuData[7] & 0xff) << 8));
                spriteBuf = new byte[spriteSize];
                int startMenu;
                // startMenuSet returns the start menu; zero or less falls back to header byte
                // 16.
                if((startMenu = startMenuSet(menuSet, selectedMenu)) <= 0)
                    startMenu = menuData[16] & 0xff;
                // setMenu relies on workArr and varFlags from step 0, and the first draw relies on
                // spriteBuf from this step.
                setMenu(startMenu);

                // Asks drawMenu to repaint on each of its next four calls.
                redrawCount = 4;
                System.gc();
                break;

            default:
                break;
            }
        }
        catch(Exception exception) {
            AppState.waitFrames = 1;
        }
        catch(OutOfMemoryError outofmemoryerror) {
            AppState.waitFrames = 1;
        }
        catch(Error error) {
            AppState.waitFrames = 1;
        }
    }

    public static void releaseAll() {
        // The banner is drawn while fonts, texts and frames are still loaded, since drawBanner
        // needs them; the banner image itself is kept.
        if(menuData != null)
            prepareBanner(menuSet);

        if(frames != null) {
            // Each image reference is cleared before the arrays are dropped, so the images can be
            // collected.
            for(int i = 0; i < frames.length; i++) {
                if(frames[i] != null) {
                    for(int j = 0; j < frames[i].length; j++)
                        frames[i][j] = null;
                }

                frames[i] = null;
                frameInfo[i] = null;
            }

        }
        frames = null;
        frameInfo = null;
        frameInfoStride = null;
        menuData = null;
        textData = null;
        textBuffer = null;
        spriteBuf = null;
        numberBuffer = null;
        lineLengths = null;
        workArr = null;
        varFlags = null;
        customTexts = null;
        alphaPixels = null;
        System.gc();
    }

    /////////////// DRAWING ///////////////

    public static void updateMenu(int keys) {
        // In menu set 1, while AppState.transitionDone is set, transitionFlag is 1, sound stops,
        // and input and animation are skipped for that call.
        if(menuSet == 1) {
            if(transitionFlag == 1)
                transitionFlag = 0;
            if(AppState.transitionDone) {
                transitionFlag = 1;
                SoundPlayer.stopSoundPlayback();
                return;
            }
        }
        random.nextInt();

        // Key 0x10 also raises 0x40, so actions and hooks that test 0x40 answer to either key.
        if((keys & 0x10) != 0)
            keys |= 0x40;

        // Animation runs before input, so a menu changed by input is first animated on the next
        // call.
        animateMenu(menuSet, currentMenu);
        handleInput(keys);

        // Any key, used or not, forces one repaint.
        if(keys != 0)
            redrawCount = 1;
    }

    public static void drawMenu(Graphics g) {
        graphics = g;
        // Nothing is drawn while redrawCount is zero, so the previous picture stays on screen.
        if(redrawCount > 0) {
            redrawCount--;
            // Set 1 first covers the screen with frame 0 of frame set 0; 20 is TOP | LEFT.
            if(menuSet == 1)
                drawFrame(0, 0, 0, 0, 20);

            if(menuOffset >= 0) {
                elementCounter = sliders[5];
                // Walks the menu header: byte 0 font, 1 frame, 2 and 3 soft key ids taken by
                // setMenu, 4 background sprite, 5 soft key margins, 6 mode, then the
                // length-prefixed variable block, 2 more bytes and two length-prefixed slider
                // blocks, leaving readPos on the root element.
                readPos = menuOffset;

                int headerFont = nextByte();
                int headerFrame = nextByte();
                nextByte();
                nextByte();
                int backgroundSprite = nextByte();
                int softKeyMargins = nextByte();
                nextByte();
                int skip = nextByte();
                readPos += skip;
                readPos += 2;
                skip = nextByte();
                readPos += skip;
                skip = nextByte();
                readPos += skip;

                // Patches from an earlier draw are undone before the tree is drawn.
                copySpriteBuf();
                // Draws the root element and, through recursion, all its children; selection
                // indices start at 0.
                drawElement(0, 0, 0, 0);
                drawPanel(headerFont, headerFrame, backgroundSprite, softKeyMargins);
                if(overlayImage != null && (sliders[7] > 0 || visibleLines != 0)) {
                    graphics.setClip(0, 0, 128, 160);
                    graphics.drawImage(overlayImage, 64, 160, Graphics.HCENTER | Graphics.BOTTOM);
                }
            }
        }
    }

    private static void drawPanel(int font, int frame, int sprite, int margins) {
        // 255 means the menu has no background sprite; otherwise the sprite is drawn full width
        // along the bottom edge at its own height.
        if(sprite != 255) {
            copySpriteBuf();

            int cell = (spriteBuf[(sprite << 1) + 0] & 0xff) | ((spriteBuf[(sprite << 1) + 1] & 0xff) << 8);
            int height = measureCellH(cell);
            drawCell(cell, true, 0, 160 - height, 128, height, 0);
        }
        // Cells set their own clip, so it is reset for the labels.
        graphics.setClip(0, 0, 128, 160);

        // left and right soft key labels
        int leftLength = layoutText(textBuffer, 0, softKeyTextIds[0] & 0xff, 0);
        // The low nibble of margins is the inset from the side and the high nibble the distance
        // from the bottom; 36 is BOTTOM | LEFT, so margins 0x35 put the left label's baseline at y
        // 157, 5 pixels in.
        drawChars(
            margins & 0xf,
            160 - (margins >> 4),
            font,
            textBuffer,
            0,
            leftLength,
            frame,
            36);

        int rightLength = layoutText(textBuffer, 0, softKeyTextIds[1] & 0xff, 0);
        // 40 is BOTTOM | RIGHT, so the right label ends the same inset from the right edge.
        drawChars(
            128 - (margins & 0xf),
            160 - (margins >> 4),
            font,
            textBuffer,
            0,
            rightLength,
            frame,
            40);
    }

    public static void storeText(int slot, int textId, int variant) {
        // 255 characters is the most the length byte written below can record.
        char[] chars = new char[255];
        int length = layoutText(chars, 0, textId, variant);
        // Builds a one-variant record: variant count 1, a 16-bit length and the characters cut to
        // bytes; with its 3 header bytes it must fit the 128-byte slot.
        customTexts[slot][0] = 1;
        customTexts[slot][1] = (byte)length;
        customTexts[slot][2] = 0;
        for(int n = 0; n < length; n++)
            customTexts[slot][n + 3] = (byte)chars[n];

    }

    /**
     * Stores a two-variant record in slot 0, read back as text 255 with variant 0 or 1.
     */
    public static void storeTextPair(int firstId, int firstVariant, int secondId, int secondVariant) {
        char[] chars = new char[255];
        int firstLength = layoutText(chars, 0, firstId, firstVariant);
        // The second text is laid out after the first in the same array, so its characters are
        // read from firstLength on.
        int secondLength = layoutText(chars, firstLength, secondId, secondVariant);
        customTexts[0][0] = 2;
        customTexts[0][1] = (byte)firstLength;
        customTexts[0][2] = 0;
        for(int n = 0; n < firstLength; n++)
            customTexts[0][n + 3] = (byte)chars[n];

        // The second variant's 16-bit length follows the first variant's characters directly.
        customTexts[0][firstLength + 3] = (byte)secondLength;
        customTexts[0][firstLength + 4] = 0;
        for(int n = 0; n < secondLength; n++)
            customTexts[0][firstLength + 5 + n] = (byte)chars[n + firstLength];

    }

    public static void drawTextLine(Graphics g, int x, int y, int font, int frame, int textId, int textRandom, int align) {
        graphics = g;
        // Lays the text into the shared textBuffer and draws it at once on one line, without
        // wrapping.
        int length = layoutText(textBuffer, 0, textId, textRandom);
        drawChars(x, y, font, textBuffer, 0, length, frame, align);
    }

    public static void drawScrollText(int width, int font, int textId, int textRandom, int scroll) {
        try {
            int length = layoutText(textBuffer, 0, textId, textRandom);
            // The pixel height passed is glyphAdvance times scroll, so wrapText sets visibleLines
            // to scroll; the text is only wrapped here, not drawn.
            wrapText(font, textBuffer, 0, length, width, glyphAdvance(font) * scroll);
            // With no more lines than scroll, every line counts as skipped: 3 lines and scroll 5
            // give a scrollPixels of three line heights.
            if(lineCount <= scroll)
                scroll = lineCount;

            scrollPixels = glyphAdvance(font) * scroll;
        }
        catch(Exception exception) {
        }
    }

    public static int drawScrollPanel(Graphics g, int x, int y, int font, int frame, int textId, int textRandom, int firstLine, int visible, int align) {
        // Both scroll flags start true and are cleared by the clamps below, which also decide the
        // first line actually used and returned.
        GameRenderer.hasScrollUp = true;
        GameRenderer.hasScrollDown = true;
        // Example: 10 lines, 4 visible and firstLine 8 give 6 with no scroll down; 3 lines and 4
        // visible give 0 with neither direction.
        if(firstLine >= lineCount - visible) {
            firstLine = lineCount - visible;
            GameRenderer.hasScrollDown = false;
        }
        if(lineCount <= visible) {
            GameRenderer.hasScrollUp = false;
            firstLine = 0;
        }
        if(firstLine <= 0) {
            firstLine = 0;
            GameRenderer.hasScrollUp = false;
        }


        // The text is laid out again because textBuffer is shared; the line lengths of the last
        // wrap are reused, so this text must be the one drawScrollText wrapped.
        layoutText(textBuffer, 0, textId, textRandom);

        graphics = g;
        // Only lines firstLine up to firstLine + visibleLines are drawn, shifted up by
        // scrollPixels.
        drawWrapped(firstLine, x, y - scrollPixels, font, textBuffer, 0, frame, align);
        return firstLine;
    }

    //////////////////////////////////////////
    ////////////RENDERER SUPPORT//////////////
    //////////////////////////////////////////

    private static String readString(StringBuffer buffer) {
        buffer.setLength(0);
        int pos = 0;
        char c;

        // Reads bytes at readPos up to and including the zero byte; each byte becomes one
        // character, so an empty string consumes only the terminator.
        while((c = (char)nextByte()) != '\0') {
            buffer.insert(pos, c);
            pos++;
        }
        return buffer.toString();
    }

    // Returns the size of one frame record: 4 or 6 bytes
    private static int glyphSize(byte[] data, int width, int height) {
        // Only a length divisible by both 4 and 6 needs the fit test; lengths divisible only by 6
        // give 6, and all others give 4.
        int k = data.length;

        int four = k / 4;
        int six = k / 6;

        if(four * 4 == k && six * 6 == k) {
            boolean fits = true;
            // Reading the data as 4-byte records of width, height, x and y, any empty record or
            // one reaching past the image chooses 6; for a 24-byte file and a 16 by 16 image, a
            // first record of width 20 gives 6.
            for(int n = 0; n < k / 4; n++) {
                int w = data[n * 4 + 0] & 255;
                int h = data[n * 4 + 1] & 255;
                int x = data[n * 4 + 2] & 255;
                int y = data[n * 4 + 3] & 255;
                if(w <= 0 || h <= 0 || x + w > width || y + h > height) {
                    fits = false;
                    break;
                }
            }

            if(!fits)
                return 6;

        } else if(four * 4 != k && six * 6 == k)
            return 6;

        return 4;
    }

    /**
     * Reads at headerPos, the cursor for the menu table, slider blocks and action blocks.
     * nextByte and its siblings use readPos, a separate cursor for frame lists, variable blocks
     * and elements.
     */
    private static int readByte() {
        int temp = menuData[headerPos] & 0xff;
        headerPos++;
        return temp;
    }

    private static int readShort() {
        // Little-endian, like every multi-byte value read by these cursor helpers.
        int temp = (menuData[headerPos + 0] & 0xff) | ((menuData[headerPos + 1] & 0xff) << 8);
        headerPos += 2;
        return temp;
    }

    private static int readInt() {
        int temp = (menuData[headerPos + 0] & 0xff) | ((menuData[headerPos + 1] & 0xff) << 8) | ((menuData[headerPos + 2] & 0xff) << 16) | ((menuData[headerPos + 3] & 0xff) << 24);
        headerPos += 4;
        return temp;
    }

    private static int nextByte() {
        int temp = menuData[readPos] & 0xff;
        readPos++;
        return temp;
    }

    private static int nextShort() {
        int temp = (menuData[readPos + 0] & 0xff) | ((menuData[readPos + 1] & 0xff) << 8);
        readPos += 2;
        return temp;
    }

    private static int nextInt() {
        int temp = (menuData[readPos + 0] & 0xff) | ((menuData[readPos + 1] & 0xff) << 8) | ((menuData[readPos + 2] & 0xff) << 16) | ((menuData[readPos + 3] & 0xff) << 24);
        readPos += 4;
        return temp;
    }

    private static int frameWidth(int set) {
        return frames[set][0].getWidth();
    }

    private static int frameHeight(int set) {
        return frames[set][0].getHeight();
    }

    private static void drawFrame(int x, int y, int set, int frame, int anchor) {
        // anchor supplies the horizontal part; the top edge is always at y.
        graphics.drawImage(frames[set][frame], x, y, Graphics.TOP | anchor);
    }

    private static int glyphWidth(int set, int glyph) {
        // Frame info records start at stride * glyph with width, height, source x and source y in
        // bytes 0 to 3.
        return frameInfo[set][frameInfoStride[set] * glyph + 0] & 0xff;
    }

    private static int glyphHeight(int set, int glyph) {
        return frameInfo[set][frameInfoStride[set] * glyph + 1] & 0xff;
    }

    private static void drawGlyph(int x, int y, int set, int glyph, int frame, int anchor) {
        byte[] info = frameInfo[set];
        int offset = frameInfoStride[set] * glyph;
        // Only an anchor of exactly 1 centres horizontally; bit 2 centres vertically.
        if(anchor == 1)
            x -= (info[offset + 0] & 255) / 2;
        if((anchor & 2) != 0)
            y -= (info[offset + 1] & 255) >> 1;
        // clipRect narrows the caller's clip to the glyph's box, and the frame is shifted by the
        // source position so only that part shows.
        graphics.clipRect(x, y, info[offset + 0] & 255, info[offset + 1] & 255);
        graphics.drawImage(frames[set][frame], x - (info[offset + 2] & 255), y - (info[offset + 3] & 255), Graphics.TOP | Graphics.LEFT);
    }

    public static int layoutText(char[] out, int pos, int textId, int variant) {
        int offset;
        byte[] data;
        // Ids 254 and 255 read the custom records; all others look up a 16-bit offset in the text
        // index.
        if(textId >= 254) {
            data = customTexts[1 - (textId - 254)];
            offset = 0;
        } else {
            data = textData;
            offset = (textData[textIndexOffset + textId * 2 + 0] & 0xff) | ((textData[textIndexOffset + textId * 2 + 1] & 0xff) << 8);
        }

        int length = 0;
        // A record is a variant count, then per variant a 16-bit size and that many bytes;
        // variants before the wanted one are skipped by their size.
        int variants = data[offset] & 255;
        offset++;
        int current = 0;
        // A variant at or past the count writes nothing, not even the terminator, and returns 0.
        while(current < variants) {
            int size = (data[offset + 0] & 0xff) | ((data[offset + 1] & 0xff) << 8);
            offset += 2;
            if(current != variant) {
                offset += size;
                current++;
                continue;
            }

            // n counts source bytes while length counts characters written; the two differ once
            // placeholders expand.
            for(int n = 0; n < size; offset++) {
                // 123 ('{') starts a placeholder: a number from workArr or a nested text
                if(data[offset] == 123) {
                    // A placeholder takes 3 source bytes: the brace, a type and an index stored
                    // plus one. Type 1 writes workArr[index] with up to 10 digits; any other type
                    // lays out text 257 - type with variant index, so brace, 2, 5 inserts variant
                    // 4 of text 255.
                    int index = data[offset + 2] - 1 & 255;
                    int inserted;
                    if(data[offset + 1] == 1) {
                        inserted = formatNumber(workArr[index], 10, 0);
                        for(int d = 0; d < inserted; d++)
                            out[pos++] = numberBuffer[d];

                    } else {
                        inserted = layoutText(out, pos, 257 - data[offset + 1], index);
                        pos += inserted;
                    }
                    length += inserted;
                    offset += 2;
                    n += 2;
                } else {
                    out[pos++] = (char)(data[offset] & 255);
                    length++;
                }
                n++;
            }

            // The terminator follows the characters but is not counted, so out needs one spare
            // slot.
            out[pos] = '\0';
            break;
        }

        return length;
    }

    public static int measureText(int font, char[] chars, int start, int count) {
        // The font's info array holds a 256-byte map from character code to glyph index, 255 for
        // none, then 6-byte glyph records from byte 256 whose byte 0 is the width.
        byte spacing = menuData[fontTable + font * 6 + 3];
        byte[] info = frameInfo[menuData[fontTable + font * 6 + 0] & 255];
        int width = 0;
        for(int pos = start; count > 0; count--) {
            int ch;
            // Accented codes are measured with their base letter's width; the accent adds nothing.
            if((ch = chars[pos] & 255) >= 192 && ch <= 252)
                ch = charMap[((ch - 192 & 0x1f) << 1) + 0] & 0xff;
            // Codes without a glyph take the width of the glyph mapped for code 101. Spacing
            // follows every character, the last one too, so 3 characters of width 5 with spacing 1
            // give 18.
            if((info[ch] & 255) != 255)
                width += info[(info[ch] & 255) * 6 + 256 + 0] + spacing;
            else
                width += info[(info[101] & 255) * 6 + 256 + 0] + spacing;
            pos++;
        }

        return width;
    }

    private static void drawChars(int x, int y, int font, char[] chars, int start, int count, int frame, int anchor) {
        // Byte 2 of the font entry is the baseline's distance from the top.
        int baseline = menuData[fontTable + font * 6 + 2] & 0xff;
        byte spacing = menuData[fontTable + font * 6 + 3];

        int frameIndex;
        // A byte 5 of 255 pins the font to frame 0 whatever frame the caller asks for.
        if((menuData[fontTable + font * 6 + 5] & 0xff) != 255) {
            frameIndex = frame;
        } else {
            frameIndex = 0;
        }

        Image image = frames[menuData[fontTable + font * 6 + 0] & 0xff][frameIndex];
        byte[] info;

        // A frame set without glyph info draws nothing.
        if((info = frameInfo[menuData[fontTable + font * 6 + 0] & 0xff]) != null) {

            // Anchor bit 8 moves the start left by the whole width and bit 1 by half of it; other
            // bits leave x as given.
            if((anchor & 9) != 0) {
                int width = measureText(font, chars, start, count);
                if((anchor & 8) != 0)
                    x -= width;
                else
                    x -= width >> 1;
            }

            // Anchor bit 32 makes y the baseline; otherwise y is the top and the baseline lies
            // baseline pixels below it.
            if((anchor & 32) != 0)
                y -= baseline;

            int length = info.length;
            int lineY = y + baseline;

            for(int pos = start; count > 0; count--) {

                byte accent = 0;
                int ch;

                // accented characters map to a base letter plus an accent glyph
                if((ch = chars[pos] & 255) >= 192 && ch <= 252) {
                    int mapIndex = (ch - 192 & 0x1f) << 1;
                    accent = charMap[mapIndex + 1];
                    ch = charMap[mapIndex + 0] & 0xff;
                }

                if((info[ch] & 255) != 255) {
                    // Glyph record bytes: 0 width, 1 height, 2 and 3 source position, 4 and 5
                    // signed offsets from pen and baseline to the glyph's top left; the clip
                    // limits drawing to that box.
                    int glyph = (info[ch] & 255) * 6 + 256;
                    graphics.setClip(x - info[glyph + 4], lineY - info[glyph + 5], info[glyph + 0], info[glyph + 1]);
                    graphics.drawImage(image, x - info[glyph + 4] - (info[glyph + 2] & 255), lineY - info[glyph + 5] - (info[glyph + 3] & 255), Graphics.TOP | Graphics.LEFT);

                    if(accent > 0) {
                        // The accent record lies accent bytes before the end of the info array and
                        // is centred over the base glyph's width.
                        int accentGlyph = length - accent;

                        graphics.setClip(x - info[glyph + 4] + (info[glyph + 0] - info[accentGlyph + 0]) / 2, lineY - info[accentGlyph + 5], info[accentGlyph + 0], info[accentGlyph + 1]);
                        graphics.drawImage(image, x - info[glyph + 4] + (info[glyph + 0] - info[accentGlyph + 0]) / 2 - (info[accentGlyph + 2] & 255), lineY - info[accentGlyph + 5] - (info[accentGlyph + 3] & 255), Graphics.TOP | Graphics.LEFT);
                    }
                    // The pen advances by width plus signed spacing; an unknown character advances
                    // like the glyph mapped for code 101 but draws nothing.
                    x += info[glyph + 0] + spacing;
                } else {

                    x += info[(info[101] & 255) * 6 + 256 + 0] + spacing;
                }
                pos++;
            }
        }
    }

    private static int glyphAdvance(int font) {
        // Line height plus the signed extra gap; 10 and -1 give 9 pixels per line.
        return (menuData[fontTable + font * 6 + 1] & 0xff) + menuData[fontTable + font * 6 + 4];
    }

    private static void wrapText(int font, char[] chars, int start, int count, int width, int height) {

        int metrics = glyphAdvance(font);
        // height is in pixels, so visibleLines is how many whole lines fit.
        visibleLines = height / metrics;
        int lineStart = 0;
        int breakPos = -1;
        int line = 0;
        boolean breakLine = false;
        for(int n = 0; n < count; n++) {
            char c = (char)(chars[start + n] & 255);
            // At each space, backslash or last character, the characters since lineStart, not
            // counting the current one, are measured from numberBuffer; a fit records this point
            // as the latest break, while a miss or a backslash ends the line.
            if(n == count - 1 || c == ' ' || c == '\\') {
                int lineWidth = measureText(font, numberBuffer, 0, n - lineStart);
                if(n == count - 1) {
                    if(lineWidth >= width)
                        breakLine = true;
                } else if(lineWidth < width)
                    breakPos = n;
                else
                    breakLine = true;
            }
            if(c == '\\')
                breakLine = true;

            numberBuffer[n - lineStart] = c;
            if(breakLine) {
                // With no earlier break point the line is cut inside a word: n steps back until
                // the characters up to it fit.
                if(breakPos == -1) {
                    for(; measureText(font, numberBuffer, 0, (n - lineStart) + 1) >= width; n--);

                    breakPos = n;
                    c = (char)(chars[start + n] & 255);
                }
                // A line's length includes its break character, and a backslash line is flagged so
                // drawWrapped leaves the backslash out. With 5 pixels per character and width 40,
                // AAAA BBBB CCCC splits into lengths 5, 5 and 4.
                lineLengths[line] = breakPos - lineStart + 1;
                if(c == '\\')
                    lineLengths[line] |= 0x10000;

                lineStart = breakPos + 1;
                // The loop's increment then resumes scanning right after the break.
                n = breakPos;
                line++;
                breakPos = -1;
                breakLine = false;
            }
        }

        // Characters after the last break form the final line.
        if((count - lineStart) > 0) {
            lineLengths[line] = count - lineStart;
            line++;
        }

        lineCount = line;
        // Refreshes flags 251 and 252 for the new line count.
        if(scrollLine <= 0)
            workArr[251] = 0;
        else
            workArr[251] = 1;

        if(scrollLine + visibleLines >= lineCount) {
            workArr[252] = 0;
            return;
        }
        workArr[252] = 1;
    }

    private static void drawWrapped(int firstLine, int x, int y, int font, char[] chars, int start, int frame, int anchor) {
        int lineHeight = glyphAdvance(font);
        for(int line = 0; line < lineCount; line++) {
            int length;
            // A flagged line draws one character fewer, leaving out its backslash.
            if(((length = lineLengths[line]) & 0x10000) != 0)
                length = (length & 0xffff) - 1;
            // Lines outside the visible range still advance start by their full length, so later
            // lines begin at the right character.
            if(line >= firstLine && line < firstLine + visibleLines) {
                drawChars(x, y, font, chars, start, length, frame, anchor);
                y += lineHeight;
            }
            start += lineLengths[line] & 0xffff;
        }
    }

    private static int formatNumber(int number, int divisions, int showZeros) {
        int n = 0;
        // A negative number gets a minus sign first and is then formatted from its magnitude.
        if (number < 0) {
            numberBuffer[0] = '-';
            number = -number;
            n = 1;
        }
        // div starts at 10 to the power divisions - 1, so only the lowest divisions digits print:
        // 12345 with 3 gives 345.
        int div = 1;
        for (int i = divisions - 1; i > 0; i--) {
            div *= 10;
        }
        for (int i = divisions; i > 0; i--) {
            int digit = number / div % 10;
            // Leading zeros are left out unless showZeros is set, and the last digit always
            // prints; 42 with 4 digits gives 42, or 0042 with showZeros.
            if (i == 1 || showZeros != 0 || digit != 0) {
                numberBuffer[n] = (char) (digit + 48);
                showZeros = 1;
                n++;
            }
            div /= 10;
        }

        return n;
    }

    private static void layoutGrid(int cell, int x, int y, int width, int height, int columns, int rows) {
        // Room for at most three columns and rows: widths come from the first row and heights from
        // the first column.
        int[] widths = {
            0, 0, 0
        };
        int[] heights = {
            0, 0, 0
        };
        // Children start after the type and enable bytes and are stored row by row, each as long
        // as cellSize says.
        cell += 2;
        int firstCell = cell;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                if (row == 0) {
                    widths[col] = measureCell(cell);
                }
                if (col == 0) {
                    heights[row] = measureCellH(cell);
                }
                cell += cellSize(cell);
            }
        }

        int current = firstCell;
        int drawY = y;
        for (int row = 0; row < rows; row++) {
            int repeatY = 1;
            if (row == 1) {
                // The middle row repeats until the box height is filled between the top and bottom
                // rows.
                repeatY = (height - (heights[0] + heights[2])) / heights[1] + 1;
            }
            int rowStart = current;
            for (; repeatY > 0; repeatY--) {
                int drawX = x;
                // Each repeat of a row starts again from that row's first cell.
                current = rowStart;
                for (int col = 0; col < columns; col++) {
                    int repeatX = 1;
                    if (col == 1) {
                        // The middle column repeats to fill the width; for width 50 and widths 4,
                        // 10 and 4 it repeats 5 times.
                        repeatX = (width - (widths[0] + widths[2])) / widths[1] + 1;
                    }
                    for (; repeatX > 0; repeatX--) {
                        int cellWidth = widths[col];
                        // The last middle repeat only gets what is left, so the right column ends
                        // at x + width; in the example four repeats take 10 pixels and the fifth
                        // 2.
                        if (col == 1 && repeatX == 1) {
                            cellWidth = x + width - widths[2] - drawX;
                        }
                        drawCell(current, false, drawX, drawY, cellWidth, heights[row], 0);
                        drawX += cellWidth;
                    }

                    current += cellSize(current);
                }

                drawY += heights[row];
            }

            // After the middle rows the bottom row is placed flush with y + height.
            if (row == 1) {
                drawY = y + height - heights[2];
            }
        }

    }

    private static int measureCell(int k) {
        int width = 0;

        // Width of a cell by type: type 6 is its frame width times its repeat count, types 4 and
        // 10 add their first three children (the top row of a 3 by 3 grid, or the one row of a 3
        // by 1 grid), and type 11 takes its first child's width.
        switch(spriteBuf[k] & 0xff) {
            case 1:
                width = glyphWidth(spriteBuf[k + 2] & 0xff, spriteBuf[k + 3] & 0xff);
                break;

            case 3:
                width = frameWidth(spriteBuf[k + 2] & 0xff);
                break;

            case 4:
            case 10:
                k += 2;
                for(int n = 0; n < 3; n++) {
                    width += measureCell(k);
                    k += cellSize(k);
                }

                break;

            case 5:
                width = spriteBuf[k + 2] & 0xff;
                break;

            case 6:
                width = frameWidth(spriteBuf[k + 2] & 0xff) * (spriteBuf[k + 3] & 0xff);
                break;

            case 7:
            case 8:
            case 12:
                width = spriteBuf[k + 2] & 0xff;
                break;

            case 11:
                k += 2;
                width = 0 + measureCell(k);
                break;

            default:
                break;
        }
        return width;
    }

    private static int measureCellH(int k) {
        int height = 0;
        // Height by type: type 4 adds the first cell of each of its three rows, skipping three
        // cells per row, type 10 takes its first child's height, and type 11 adds all three
        // children.
        switch(spriteBuf[k] & 0xff) {
            case 1:
                height = glyphHeight(spriteBuf[k + 2] & 0xff, spriteBuf[k + 3] & 0xff);
                break;

            case 3:
                height = frameHeight(spriteBuf[k + 2] & 0xff);
                break;

            case 4:
                k += 2;
                for(int row = 0; row < 3; row++) {
                    height += measureCellH(k);
                    for(int col = 0; col < 3; col++)
                        k += cellSize(k);
                }

                break;

            case 5:
                height = spriteBuf[k + 3] & 0xff;
                break;

            case 6:
                height = frameHeight(spriteBuf[k + 2] & 0xff);
                break;

            case 7:
            case 8:
            case 12:
                height = spriteBuf[k + 3] & 0xff;
                break;

            case 10:
                k += 2;
                height = 0 + measureCellH(k);
                break;

            case 11:
                k += 2;
                for(int n = 0; n < 3; n++) {
                    height += measureCellH(k);
                    k += cellSize(k);
                }

                break;

            default:
                break;
        }
        return height;
    }

    // Draws one UI element; byte 0 of the cell is its type, byte 1 enables it
    private static void drawCell(int cell, boolean sized, int x, int y, int width, int height, int align) {
        graphics.setClip(x, y, width, height);
        int anchor;

        // align 1 anchors at the right edge and 2 at the centre, using Graphics RIGHT and HCENTER;
        // any other value uses LEFT.
        if(align == 1) {
            x += width;
            anchor = 8;
        } else if(align == 2) {
            x += width / 2;
            anchor = 1;
        } else {
            anchor = 4;
        }

        switch(spriteBuf[cell] & 0xff) {
            case 1:
                // Each type draws only when its enable byte at cell + 1 is nonzero; type 1 draws
                // glyph byte 3 of frame set byte 2 in frame byte 4.
                if(spriteBuf[cell + 1] != 0) {
                    drawGlyph(x, y, spriteBuf[cell + 2] & 0xff, spriteBuf[cell + 3] & 0xff, spriteBuf[cell + 4] & 0xff, anchor);
                    return;
                }
                break;

            case 3:
                if(spriteBuf[cell + 1] != 0) {
                    drawFrame(x, y, spriteBuf[cell + 2] & 0xff, spriteBuf[cell + 3] & 0xff, anchor);
                    return;
                }
                break;

            case 4:
                // Grid types: 4 is a 3 by 3 grid, 10 a single row and 11 a single column, each
                // stretched to the box.
                if(spriteBuf[cell + 1] != 0) {
                    layoutGrid(cell, x, y, width, height, 3, 3);
                    return;
                }
                break;

            case 5: // panel
                if(spriteBuf[cell + 1] != 0) {

                    // A panel takes its own size from bytes 2 and 3 unless the caller passes sized
                    // true.
                    if(!sized) {
                        width = spriteBuf[cell + 2] & 0xff;
                        height = spriteBuf[cell + 3] & 0xff;
                    }

                    graphics.setClip(0, 0, 128, 160);

                    // shadow
                    if(spriteBuf[cell + 13] < 0) {
                        // A negative byte 13 turns on a shadow in the colour of bytes 10 to 12,
                        // offset one pixel right and down.
                        graphics.setColor(spriteBuf[cell + 10] & 0xff, spriteBuf[cell + 11] & 0xff, spriteBuf[cell + 12] & 0xff);
                        graphics.fillRect(x + 1, y + 1, width, height);
                    }

                    // With alpha fill on and byte 14 not 255, the box is written to alphaPixels as
                    // ARGB from byte 14 and the fill colour in bytes 4 to 6, and nothing is
                    // painted.
                    if(useAlphaFill && (spriteBuf[cell + 14] & 0xff) != 255) {
                        for(int p = 0; p < width * height; p++) {
                            alphaPixels[p] = ((spriteBuf[cell + 14] & 0xff) << 24) | ((spriteBuf[cell + 4] & 0xff) << 16) | ((spriteBuf[cell + 5] & 0xff) << 8) | ((spriteBuf[cell + 6] & 0xff) << 0);
                        }
                        break;
                    }

                    // Fill colour from bytes 4 to 6, then a one-pixel border in the colour of
                    // bytes 7 to 9 inside the box.
                    graphics.setColor(spriteBuf[cell + 4] & 0xff, spriteBuf[cell + 5] & 0xff, spriteBuf[cell + 6] & 0xff);
                    graphics.fillRect(x, y, width, height);

                    // border
                    graphics.setColor(spriteBuf[cell + 7] & 0xff, spriteBuf[cell + 8] & 0xff, spriteBuf[cell + 9] & 0xff);
                    graphics.drawRect(x, y, width - 1, height - 1);
                    return;
                }
                break;

            case 6: // repeated frame, cut to a value/maximum ratio
                if(spriteBuf[cell + 1] != 0) {
                    int value;
                    // Byte 2 is the frame set, 3 the repeat count, 4 a signed maximum, 5 to 8 a
                    // big-endian value and 9 the frame; a value below the maximum cuts the width
                    // in proportion, so 3 of 10 over 50 pixels leaves 15.
                    if((value = (spriteBuf[cell + 5] & 0xff) << 24 | (spriteBuf[cell + 6] & 0xff) << 16 | (spriteBuf[cell + 7] & 0xff) << 8 | (spriteBuf[cell + 8] & 0xff) << 0) < spriteBuf[cell + 4])
                        width = value * width / spriteBuf[cell + 4];

                    graphics.setClip(x, y, width, height);

                    for(int repeats = spriteBuf[cell + 3] & 0xff; repeats > 0; repeats--) {
                        drawFrame(x, y, spriteBuf[cell + 2] & 0xff, spriteBuf[cell + 9] & 0xff, anchor);
                        x += frameWidth(spriteBuf[cell + 2] & 0xff);
                    }
                }
                break;

            case 7: // text
                if(spriteBuf[cell + 1] != 0) {
                    // Bytes 4 and 5 give text id and variant, 6 the font and 7 the frame; 0x10 is
                    // TOP, so y is the text's top.
                    int length = layoutText(textBuffer, 0, spriteBuf[cell + 4] & 0xff, spriteBuf[cell + 5] & 0xff);
                    drawChars(x, y, spriteBuf[cell + 6] & 0xff, textBuffer, 0, length, spriteBuf[cell + 7] & 0xff, 0x10 | anchor);
                    return;
                }
                break;

            case 8: // scrolling text
                if(spriteBuf[cell + 1] != 0) {
                    int length = layoutText(textBuffer, 0, spriteBuf[cell + 4] & 0xff, spriteBuf[cell + 5] & 0xff);
                    // wrap again only when the cell or the text changed
                    if(wrappedTextKey != (cell << 16 | ((spriteBuf[cell + 4] & 0xff) << 8 | spriteBuf[cell + 5] & 0xff))) {
                        wrappedTextKey = cell << 16 | ((spriteBuf[cell + 4] & 0xff) << 8 | spriteBuf[cell + 5] & 0xff);
                        // Wrapping sets lineCount and visibleLines from the cell's height;
                        // scrollLine picks the first line shown.
                        wrapText(spriteBuf[cell + 6] & 0xff, textBuffer, 0, length, width, height);
                    }

                    drawWrapped(scrollLine, x, y, spriteBuf[cell + 6] & 0xff, textBuffer, 0, spriteBuf[cell + 7] & 0xff, 0x10 | anchor);
                    return;
                }
                break;

            case 10:
                if(spriteBuf[cell + 1] != 0) {
                    layoutGrid(cell, x, y, width, height, 3, 1);
                    return;
                }
                break;

            case 11:
                if(spriteBuf[cell + 1] != 0) {
                    layoutGrid(cell, x, y, width, height, 1, 3);
                    return;
                }
                break;

            case 12: // number
                if(spriteBuf[cell + 1] != 0) {
                    // Byte 2 is the digit count and 3 the zero flag, 4 and 5 font and frame, and 6
                    // to 9 a big-endian value that patchSprites can fill from a workArr entry.
                    int value = (spriteBuf[cell + 6] & 0xff) << 24 | (spriteBuf[cell + 7] & 0xff) << 16 | (spriteBuf[cell + 8] & 0xff) << 8 | (spriteBuf[cell + 9] & 0xff) << 0;
                    int length = formatNumber(value, spriteBuf[cell + 2], spriteBuf[cell + 3]);
                    drawChars(x, y, spriteBuf[cell + 4] & 0xff, numberBuffer, 0, length, spriteBuf[cell + 5] & 0xff, 0x10 | anchor);
                }
                break;

            default:
                break;
        }
    }

    private static int cellSize(int k) {
        int size = 0;

        // Byte length of a cell, used to find the next one; grids add their 2 header bytes to the
        // sizes of their 9 or 3 children.
        switch(spriteBuf[k] & 0xff) {
            case 1:
                size = 5;
                break;

            case 3:
                size = 4;
                break;

            case 4:
                k += 2;
                size += 2;
                for(int n = 0; n < 9; n++) {
                    int child = cellSize(k);
                    size += child;
                    k += child;
                }
                break;

            case 5:
                size = 15;
                break;

            case 6:
                size = 10;
                break;

            case 7:
                size = 9;
                break;

            case 8:
                size = 13;
                break;

            case 10:
            case 11:
                k += 2;
                size += 2;
                for(int n = 0; n < 3; n++) {
                    int child = cellSize(k);
                    size += child;
                    k += child;
                }
                break;

            default:
                break;
        }
        return size;
    }

    /////////////// MISC ///////////////

    private static void copySpriteBuf() {
        // Restores the original sprite data from menuData, undoing every patchSprites patch.
        int size = fontTable - spriteStart;
        System.arraycopy(menuData, spriteStart, spriteBuf, 0, size);
    }

    private static void patchSprites(boolean write) {
        // Patch list: a count byte, then entries of element id, byte offset, props and, with props
        // bit 0x80, a workArr index; the offset counts from the cell's enable byte, so 0 patches
        // cell + 1.
        int count = nextByte();
        for(int n = 0; n < count; n++) {
            int element = nextByte();
            int target = nextByte() + 1 +
                     ((spriteBuf[(element << 1) + 0] & 0xff) | ((spriteBuf[(element << 1) + 1] & 0xff) << 8));

            int props = nextByte();
            int varIndex = 0;
            if((props & 0x80) != 0)
                varIndex = nextByte();

            // props & 7 bytes are written; taken from a variable they come most significant first,
            // so workArr[3] = 300 with 4 bytes writes 0, 0, 1 and 44.
            for(int b = 0; b < (props & 7); b++) {
                int value;
                if((props & 0x80) != 0)
                    value = workArr[varIndex] >> ((props & 7) - 1 - b) * 8 & 0xff;
                else
                    value = nextByte();
                // With write false the entries are still read, so readPos stays in step, but
                // nothing is written.
                if(write)
                    spriteBuf[target] = (byte)value;
                target++;
            }
        }
    }

    private static int drawElement(int index, int flags, int offsetX, int offsetY) {
        // Each element starts with a props byte and four little-endian shorts for x, y, width and
        // height.
        int[] bounds = rect;
        int props = nextByte();

        for(int n = 0; n < 4; n++)
            bounds[n] = nextShort();

        // Flag 1 from the parent moves the element by the two slider offsets; with a row list, a y
        // outside 0 to sliders[8] sets flag 2, and a flag 2 that reaches the drawing step skips
        // the sprite while the records are still read, so readPos and index stay in step.
        if((flags & 1) != 0) {
            flags = 0;
            bounds[0] -= sliders[1];
            bounds[1] -= sliders[6];
            if(sliders[7] > 0 && (bounds[1] < 0 || bounds[1] >= sliders[8]))
                flags = 2;
        }

        bounds[0] += offsetX;
        bounds[1] += offsetY;
        int baseX = bounds[0];
        int baseY = bounds[1];

        int sprite;
        int children;
        int align;

        // Props 0 and 1 make a container: a child count, then an optional sprite (0x80) and
        // highlight sprite (0x40), and with 0x20 a skipped byte that marks the children as
        // scrolled.
        if((props & 3) < 2) {
            int altSprite = 255;
            sprite = 255;
            children = nextByte();
            if((props & 0x80) != 0)
                sprite = nextByte();

            if((props & 0x40) != 0)
                altSprite = nextByte();

            if(highlightActive && altSprite != 255)
                sprite = altSprite;

            if((props & 0x20) != 0) {
                nextByte();
                flags = 1;
            }

            // With 0x10 the children, not this element, move by the first slider's offset.
            if((props & 0x10) != 0)
                baseX -= sliders[1];

            System.arraycopy(bounds, 0, bounds, 4, 4);
            align = 0;
        } else {
            // Props 3 refers to a sub-menu entry: this element's sprite patches are applied, and
            // an optional action block makes it selectable.
            if((props & 3) == 3) {
                int subId = nextByte();
                copySpriteBuf();
                patchSprites(true);

                if((props & 0x80) != 0) {
                    // In mode 0 every action element is highlighted while it draws and the last
                    // one keeps actionDataPos; otherwise only the one whose index matches
                    // selection.
                    if(mode == 0 || selection == index) {
                        highlightActive = true;
                        actionDataPos = readPos;
                    }

                    // Skips the 4-byte props and the length-prefixed action list, which
                    // handleInput later reads from actionDataPos.
                    readPos += 4;
                    int skip = nextByte();
                    readPos += skip;

                    // index counts action elements in drawing order, which is how selection names
                    // them.
                    index++;
                }

                int savedPos = readPos;
                // readPos moves to the sub-menu entry and is put back afterwards, so the caller's
                // parsing continues after this element.
                readPos = (menuData[subMenuTable + subId * 2 + 0] & 0xff) | ((menuData[subMenuTable + subId * 2 + 1] & 0xff) << 8);
                nextByte();

                // The entry's own patches are read in full but written only while it is
                // highlighted.
                patchSprites(highlightActive);
                drawElement(index, flags, baseX, baseY);

                highlightActive = false;
                // The patches are undone so they do not reach later elements.
                copySpriteBuf();

                readPos = savedPos;

                return index;
            }

            // Props 2 is a leaf: a sprite and an align byte with the alignment in bits 0 and 1 and
            // an event code above them.
            sprite = nextByte();
            align = nextByte();
            children = 0;
        }

        if(sprite != 255 && (flags & 2) == 0) {

            int cell = (spriteBuf[(sprite << 1) + 0] & 0xff) | ((spriteBuf[(sprite << 1) + 1] & 0xff) << 8);

            countEvent(menuSet, align >> 2);

            // An alignment of 2 draws the cell at its own size; other values stretch it to the
            // element's bounds.
            drawCell(cell, align != 2, bounds[0], bounds[1], bounds[2], bounds[3], align & 3);
        }
        // Children are drawn relative to this element's base and thread index through, so the
        // return value is the count after this subtree.
        for(int n = 0; n < children; n++)
            index = drawElement(index, flags, baseX, baseY);

        return index;
    }

    /**
     * The variable block sits at menuOffset + 7: a length byte, then 6-byte entries of menu
     * variable index, flags and a 32-bit little-endian value. With flags bit 0x40 the value names
     * a workVars slot: store true copies the menu variable there, and false loads it back. Without
     * the bit, false loads the value itself and true does nothing. The flags are kept in varFlags
     * for the increment and decrement actions.
     */
    private static void applyVars(boolean store) {
        if(menuOffset >= 0) {
            // readPos is saved and restored, so this can run while other parsing is in progress.
            int saved = readPos;
            readPos = menuOffset;
            readPos += 7;
            // Each entry is 6 bytes, so the length byte divided by 6 gives the entry count.
            int count = nextByte() / 6;

            for(int n = 0; n < count; n++) {
                int varIndex = nextByte();
                int varProps = nextByte();

                varFlags[varIndex] = (byte)varProps;
                int value = nextInt();
                if((varProps & 0x40) != 0) {
                    if(store) {
                        workVars[value] = workArr[varIndex];
                    } else {
                        workArr[varIndex] = workVars[value];
                    }
                } else if(!store)
                    workArr[varIndex] = value;
            }

            readPos = saved;
        }
    }

    private static void setSoftKeyTexts(int left, int right) {
        softKeyTextIds[0] = (byte)left;
        softKeyTextIds[1] = (byte)right;
    }

    public static void setMenu(int menuCode) {
        // The old menu's leave hook runs first, with the old menu number, before any state
        // changes.
        leaveMenu(menuSet, currentMenu);
        scrollLine = 0;
        visibleLines = 0;
        selection = 0;
        highlightActive = false;
        actionDataPos = -1;
        // -1 makes the next scrolling text cell wrap again.
        wrappedTextKey = -1;
        currentMenu = menuCode;
        redrawCount = 1;
        subMenuTable = (menuData[4] & 0xff) | ((menuData[5] & 0xff) << 8);
        spriteStart = (menuData[6] & 0xff) | ((menuData[7] & 0xff) << 8);
        fontTable = (menuData[8] & 0xff) | ((menuData[9] & 0xff) << 8);
        headerPos = (menuData[2] & 0xff) | ((menuData[3] & 0xff) << 8);
        // The byte at the menu table is the menu count; a number at or past it sets menuOffset to
        // -1, which drawMenu and applyVars treat as no menu.
        if(currentMenu < (menuData[headerPos] & 0xff)) {
            headerPos++;
            // The 2-byte offsets of each menu follow the count; headerPos then skips 6 fixed bytes
            // to the mode byte.
            headerPos = menuOffset = (menuData[headerPos + currentMenu * 2 + 0] & 0xff) | ((menuData[headerPos + currentMenu * 2 + 1] & 0xff) << 8);
            headerPos += 6;

            mode = readByte();
            int skip = readByte();
            // Skips the variable block, which applyVars reads itself, and then 2 further bytes.
            headerPos += skip;

            headerPos += 2;

            setSoftKeyTexts(menuData[menuOffset + 2], menuData[menuOffset + 3]);

            int slider = 0;
            int base = 0;
            // Two slider blocks: a size byte and, when it is above zero, a maximum byte, a short
            // and the remaining size - 3 bytes as a table of 16-bit offsets indexed by position.
            for(; slider < 2; slider++) {
                sliders[base + 0] = 0;
                sliders[base + 1] = 0;
                // A maximum of -1 marks an absent slider; updateSlider then ignores it, and an
                // absent second slider turns on text paging in handleInput.
                sliders[base + 2] = -1;
                int size;
                if((size = readByte()) > 0) {
                    sliders[base + 2] = readByte();
                    sliders[base + 3] = readShort();
                    sliders[base + 4] = headerPos;
                    headerPos += size - 3;
                }
                base += 5;
            }

        } else {
            menuOffset = -1;
        }

        // workArr is cleared first, setupMenu may then fill it, and applyVars loads the menu's own
        // values last, which win where both write.
        for(int n = 0; n < 256; n++) {
            workArr[n] = 0;
            varFlags[n] = 0;
        }

        setupMenu(menuSet, currentMenu);
        applyVars(false);
        if(scrollLine <= 0)
            workArr[251] = 0;
        else
            workArr[251] = 1;

        if(scrollLine + visibleLines >= lineCount)
            workArr[252] = 0;
        else
            workArr[252] = 1;

        if(sliders[5] <= 0)
            workArr[253] = 0;
        else
            workArr[253] = 1;

        if(sliders[5] >= sliders[7])
            workArr[254] = 0;
        else
            workArr[254] = 1;
    }

    private static int handleInput(int keys) {

        // Only a highlighted action element gets its actions run; without one, only paging and the
        // sliders below respond.
        if(actionDataPos > 0) {
            headerPos = actionDataPos;
            int commandPending = 0;
            int commandId = 0;
            int nextMenu = -1;
            int handledKeys = 0;
            // The top byte names an applyInput slot, 255 for none; the low 24 bits hold four
            // signed 6-bit selection deltas: bits 0 to 5 for key 4, 6 to 11 for key 8, 12 to 17
            // for key 1 and 18 to 23 for key 2.
            int props = readInt();

            int inputSlot = props >> 24 & 0xff;

            // The count byte is the action list's length in bytes; each entry is an opcode and an
            // id, with 2 more bytes for opcode bit 0x80 and 1 more for actions 7 to 9.
            for(int remaining = readByte(); remaining > 0; remaining -= 2) {
                int opcode = readByte();
                int id = readByte();

                int extra = 0;

                if((opcode & 0x80) != 0) {
                    int varIndex = readByte();
                    extra = readByte();
                    remaining -= 2;

                    // A zero variable switches the action to the alternative id.
                    if(workArr[varIndex] == 0) {
                        id = extra;
                    }
                }

                int action = opcode & 0xf;
                // Bits 4 to 6 of the opcode pick the key bit the action answers to.
                int keyBit = (opcode >> 4) & 0x7;

                if(action == 7 || action == 9 || action == 8) {
                    extra = readByte();
                    remaining--;
                }

                if((keys & (1 << keyBit)) != 0) {

                    switch(action) {
                    // Action 0 stores the variables and falls through to open menu id; action 2
                    // stores them and falls through to return to the previous menu.
                    case 0:
                        applyVars(true);

                    case 1: // next menu
                        previousMenu = currentMenu;
                        nextMenu = id;
                        break;

                    case 2:
                        applyVars(true);
                    case 3: // back to the previous menu
                        nextMenu = previousMenu;
                        break;

                    case 4: // increase a variable
                        workArr[id]++;
                        // The range is varFlags & 0x3f; with flag 0x80 values wrap, otherwise they
                        // stop at the ends, so with range 5 a 4 goes to 0 when wrapping and stays
                        // 4 otherwise.
                        if(workArr[id] >= (varFlags[id] & 0x3f)) {
                            if((varFlags[id] & 0x80) == 0) {
                                workArr[id] = (varFlags[id] & 0x3f) - 1;
                                break;
                            }
                            workArr[id] -= varFlags[id] & 0x3f;
                        }
                        break;

                    case 5: // decrease a variable
                        workArr[id]--;
                        if(workArr[id] < 0) {
                            if((varFlags[id] & 0x80) == 0) {
                                workArr[id] = 0;
                                break;
                            }
                            // Below 0 goes to range - 1 when wrapping, otherwise stays at 0.
                            workArr[id] = (varFlags[id] & 0x3f) - 1;
                        }
                        break;

                    case 6:
                        // A command runs after any menu change and ends handling for this call.
                        commandPending = 1;
                        commandId = id;
                        applyVars(true);
                        break;

                    case 7:
                    case 8:
                    case 9:
                        // Actions 7 to 9 store id in the workVars slot named by their extra byte.
                        workVars[extra] = id;
                        break;

                    default:
                        break;
                    }

                    // Keys used by an action are removed before the selection moves, so one press
                    // does not act twice.
                    handledKeys |= 1 << keyBit;
                }
            }

            if(inputSlot != 255) {
                keys = applyInput(menuSet, keys, inputSlot);
            }

            keys &= ~handledKeys;

            if(nextMenu >= 0) {
                // The menu change waits until all actions and the input hook have run.
                setMenu(nextMenu);
            }

            if(commandPending != 0) {
                handleCommand(menuSet, commandId);
                return keys;
            }

            if(mode != 0) {

                // Shifting left and then arithmetically right sign-extends the chosen 6 bits, so a
                // field of 0x3f moves by -1.
                if((keys & 1) != 0)
                    selection += (props << 14) >> 26;
                if((keys & 2) != 0)
                    selection += (props << 8) >> 26;
                if((keys & 4) != 0) {
                    selection += (props << 26) >> 26;
                    scrollHint[0] = 0;
                    scrollHint[1] = 2;
                }
                if((keys & 8) != 0) {
                    selection += (props << 20) >> 26;
                    scrollHint[0] = 0;
                    scrollHint[1] = 2;
                }

                selection = identity(selection);

                if(sliders[7] > 0) {

                    // Row list: the table at sliders[9] gives each row's y; the first visible row
                    // moves up while the selected row is above it and down while the selected row
                    // lies past sliders[6] + sliders[8].
                    int target = (menuData[sliders[9] + selection * 2 + 0] & 0xff) | ((menuData[sliders[9] + selection * 2 + 1] & 0xff) << 8);

                    while(target < sliders[6] && sliders[5] > 0) {
                        sliders[5]--;
                        sliders[6] = (menuData[sliders[9] + sliders[5] * 2 + 0] & 0xff) | ((menuData[sliders[9] + sliders[5] * 2 + 1] & 0xff) << 8);
                    }

                    while(target > sliders[6] + sliders[8] && sliders[5] < sliders[7]) {
                        sliders[5]++;
                        sliders[6] = (menuData[sliders[9] + sliders[5] * 2 + 0] & 0xff) | ((menuData[sliders[9] + sliders[5] * 2 + 1] & 0xff) << 8);
                    }
                }
            }
        }

        // With no row list, keys 4 and 8 page wrapped text by one screenful and refresh flags 251
        // and 252.
        if(sliders[7] < 0) {
            if((keys & 4) != 0) {
                scrollLine -= visibleLines;
                if(scrollLine <= 0)
                    scrollLine = 0;
            }
            if((keys & 8) != 0 && scrollLine + visibleLines < lineCount)
                scrollLine += visibleLines;
            if((keys & 4) != 0 || (keys & 8) != 0) {
                if(scrollLine <= 0)
                    workArr[251] = 0;
                else
                    workArr[251] = 1;
                if(scrollLine + visibleLines >= lineCount)
                    workArr[252] = 0;
                else
                    workArr[252] = 1;
            }
        }

        // Keys 1 and 2 move the first slider; keys 4 and 8 move the second only in mode 0, where
        // they do not move a selection.
        updateSlider(keys, 1, 0);
        if(mode == 0)
            updateSlider(keys, 4, 5);
        if(sliders[5] <= 0)
            workArr[253] = 0;
        else
            workArr[253] = 1;
        if(sliders[5] >= sliders[7])
            workArr[254] = 0;
        else
            workArr[254] = 1;
        return keys;
    }

    private static void updateSlider(int keys, int k, int l) {
        // Key k moves down and the next key bit up, within 0 and the maximum, and the offset is
        // read from the table at that position; a maximum of 0 or less ignores the keys.
        if(sliders[l + 2] > 0) {
            if((keys & k) != 0) {
                sliders[l + 0]--;
                if(sliders[l + 0] < 0)
                    sliders[l + 0] = 0;
            }
            if((keys & k + k) != 0) {
                sliders[l + 0]++;
                if(sliders[l + 0] > sliders[l + 2])
                    sliders[l + 0] = sliders[l + 2];
            }
            sliders[l + 1] = (menuData[sliders[l + 4] + sliders[l + 0] * 2 + 0] & 0xff) | ((menuData[sliders[l + 4] + sliders[l + 0] * 2 + 1] & 0xff) << 8);
        }
    }

    /////////////// STORAGE ///////////////

    private static int readIntBE(byte[] data, int offset) {
        // Big-endian, unlike the little-endian menu data.
        return (data[offset + 0] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] << 0 & 255;
    }

    private static int writeIntBE(byte[] data, int offset, int value) {
        data[offset + 0] = (byte)(value >> 24 & 255);
        data[offset + 1] = (byte)(value >> 16 & 255);
        data[offset + 2] = (byte)(value >> 8 & 255);
        data[offset + 3] = (byte)(value >> 0 & 255);
        // Returns the offset after the four bytes so writes can be chained.
        return offset + 4;
    }

    /////////////// RECORD STORE ///////////////

    private static int loadRecord(int i) {
        boolean failed = false;
        try {
            byte[] data;
            // Record named menu followed by i: byte 0 is menuHeader, byte 1 menuFlag, then
            // big-endian ints.
            menuHeader = (data = ResourceLoader.readRecordStore((new StringBuffer()).append("menu").append(i).toString()))[0];
            menuFlag = data[1];
            int l = 0;
            for(int pos = 2; l < 256; pos += 4) {
                // Slot 1 is not taken from the record, so its current value stays.
                if(l != 1)
                    workVars[l] = (data[pos + 0] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | (data[pos + 3] & 0xff) << 0;
                l++;
            }

            // Standings are read as 30 big-endian ints from byte 512, team by team.
            int offset = 512;
            for(int team = 0; team < 6; team++) {
                for(int k = 0; k < 5; k++) {
                    standings[team][k] = readIntBE(data, offset);
                    offset += 4;
                }

            }

        }
        catch(Exception exception) {
            // Any exception ends loading early; values read before it stay, and 1 is returned.
            failed = true;
        }
        System.gc();
        return failed ? 1 : 0;
    }

    private static int saveRecord(int i) {
        boolean failed = false;

        System.gc();
        // Laid out as loadRecord expects: header bytes, ints from byte 2 with slot 1 left zero,
        // and standings from byte 512.
        byte[] data = new byte[2050];
        data[0] = (byte)menuHeader;
        data[1] = (byte)menuFlag;
        int l = 0;
        for(int pos = 2; l < 256; pos += 4) {
            if(l != 1) {
                data[pos + 0] = (byte)(workVars[l] >> 24 & 255);
                data[pos + 1] = (byte)(workVars[l] >> 16 & 255);
                data[pos + 2] = (byte)(workVars[l] >> 8 & 255);
                data[pos + 3] = (byte)(workVars[l] >> 0 & 255);
            }
            l++;
        }

        int offset = 512;
        for(int team = 0; team < 6; team++) {
            for(int k = 0; k < 5; k++) {
                offset = writeIntBE(data, offset, standings[team][k]);
            }

        }

        if(!ResourceLoader.writeRecordStore((new StringBuffer()).append("menu").append(i).toString(), data, 1026))
            failed = true;
        return failed ? 1 : 0;
    }

    private static void resetBanner() {
        bannerImage = null;
        // A fresh image replaces the old one, and a bannerHeight of 0 lets drawBanner fill it
        // again.
        bannerImage = Image.createImage(128, 20);
        bannerGraphics = bannerImage.getGraphics();
        bannerHeight = 0;
    }

    private static void drawBanner(int font, int textId) {
        // Runs once per banner image; graphics is left pointing at the banner, so menu drawing
        // needs drawMenu or another caller to set it again.
        if(bannerHeight == 0) {
            graphics = bannerGraphics;
            graphics.setClip(0, 0, 128, 20);
            graphics.setColor(0x107D08);
            graphics.fillRect(0, 0, 128, 20);

            menuHeader = 0;

            if(menuHeader == 4)
                menuHeader = 3;

            int length = layoutText(textBuffer, 0, textId, menuHeader);

            // Centred at x 64 from the top; 0x10 | 1 is TOP | HCENTER.
            drawChars(64, 0, font, textBuffer, 0, length, 0, 0x10 | 1);

            // The banner's height is one line of the font, as glyphAdvance computes it.
            bannerHeight = (menuData[fontTable + font * 6 + 1] & 0xff) + menuData[fontTable + font * 6 + 4];
        }
    }

    public static void paintBanner(Graphics g, int progress, int maxProgress) {
        // Banner and progress bar are centred vertically together; a 12-pixel banner gives top 70.
        int top = (160 - (bannerHeight + 8)) / 2;
        g.setClip(0, 0, 128, 160);
        g.setGrayScale(255);

        if(bannerHeight > 0)
            g.drawImage(bannerImage, 0, top, Graphics.TOP | Graphics.LEFT);

        // The bar frame is 67 by 5 pixels at x 30, and the fill reaches up to 64 pixels inside it.
        g.drawRect(30, (top + 2) + bannerHeight, 67, 5);

        if(progress > 0) {
            if(progress > maxProgress)
                progress = maxProgress;
            // Progress is clamped to maxProgress; 3 of 4 fills 48 pixels.
            int count = (64 * progress) / maxProgress;
            g.fillRect(32, (top + 4) + bannerHeight, count, 2);
        }
    }

    private static int startMenuSet(int menuSet, int startMenu) {
        try {
            switch(menuSet) {
            case 1:
                String s;

                // copies the application version into variables 200..202
                if((s = AppState.midlet.getAppProperty("MIDlet-Version")) != null) {
                    int dot;
                    // The version must have two dots; anything else throws, is caught below, and
                    // leaves startMenu as given. Each part is cut to a byte.
                    workVars[200] = (byte)Integer.parseInt(s.substring(0, dot = s.indexOf('.', 0)));
                    workArr[200] = workVars[200];
                    dot++;
                    int secondDot;
                    workVars[201] = (byte)Integer.parseInt(s.substring(dot, secondDot = s.indexOf('.', dot)));
                    workArr[201] = workVars[201];
                    secondDot++;
                    workVars[202] = (byte)Integer.parseInt(s.substring(secondDot, s.length()));
                    workArr[202] = workVars[202];
                }

                // A value of 1 in workVars[1] and workVars[2] turns sound and vibration on; with
                // sound on, sound 4 is queued.
                SoundPlayer.setSoundEnabled(workVars[1] == 1);

                if(workVars[1] == 1)
                    SoundPlayer.queueSound(4, 2);

                SoundPlayer.setVibrationEnabled(workVars[2] == 1);
                break;

            case 2:
                // Set 2 always starts at menu 1.
                startMenu = 1;
                break;

            default:
                break;
            }
        }catch(Exception exception) {
            AppState.waitFrames = 1;
        }catch(OutOfMemoryError outofmemoryerror) {
            AppState.waitFrames = 1;
        }catch(Error error) {
            AppState.waitFrames = 1;
        }

        return startMenu;
    }

    private static void prepareBanner(int menuSet) {
        // Sets 1 to 3 draw the same banner from text 0 in font 0; other sets draw none.
        switch(menuSet) {
        case 1:
            drawBanner(0, 0);
            break;

        case 2:
            drawBanner(0, 0);
            break;

        case 3:
            drawBanner(0, 0);
            break;

        default:
            break;
        }
    }

    private static void sortPairs(int len, int[] keys, int[] values) {
        // Stable insertion sort by ascending key that moves each value with its key; keys 3, 1, 3
        // with values 0, 1, 2 end as 1, 3, 3 with 1, 0, 2.
        for(int i = 1; i < len; i++) {
            int key = keys[i];
            int value = values[i];
            int j = i - 1;

            while(j >= 0 && keys[j] > key) {
                keys[j + 1] = keys[j];
                values[j + 1] = values[j];
                j--;
            }

            keys[j + 1] = key;
            values[j + 1] = value;
        }
    }

    private static void setupMenu(int menuSet, int menuCode) {
        int[] order = {
            0, 1, 2, 3, 4, 5
        };
        int[] points = {
            0, 0, 0, 0, 0, 0
        };

        switch(menuSet) {
        case 1:
            scrollHint[0] = 0;
            scrollHint[1] = 2;
            switch(menuCode) {
                case 0:
                    // On the first entry to menu 0 the flag is set and saved once.
                    if(workVars[21] == 0) {
                        workVars[21] = 1;
                        saveRecord(1);
                    }
                    break;

                case 1:
                    // Remembers the value so leaveMenu can tell whether menu 1 changed it.
                    workArr[20] = menuHeader;
                    break;

                case 6:
                    // Resets both chosen teams and fills the neighbour frames around workArr[70]
                    // and workArr[71], which are 0 after setMenu cleared workArr.
                    workVars[4] = 0;
                    workVars[5] = 0;
                    initTeamFlags(0);
                    initTeamFlags(1);
                    break;

                case 7:
                    workVars[4] = 0;
                    initTeamFlags(0);
                    break;

                case 9:
                    // Three frames per team: team t's animation starts at frame t * 3.
                    workArr[70] = workVars[4] * 3;
                    break;

                case 10:
                case 17:
                    for(int k = 0; k < 6; k++)
                        points[k] = standings[k][4];

                    // Sorted ascending and read backwards, so workArr[0..5] list teams from most
                    // points down and rank l's row goes to workArr[(l + 1) * 10] onward; teams
                    // level on points show the higher team index first.
                    sortPairs(6, points, order);
                    for(int l = 0; l < 6; l++) {
                        workArr[l] = order[5 - l];
                        for(int column = 0; column < 5; column++) {
                            workArr[(l + 1) * 10 + column] = standings[order[5 - l]][column];
                        }

                    }

                    break;

                case 11:
                    workArr[70] = workVars[4] * 3;
                    workArr[71] = workVars[5] * 3;
                    break;

                case 12:
                    for(int j = 0; j < 6; j++) {
                        workArr[j] = workVars[6 + j];
                        // workArr[0..5] get this round's fixture teams and workArr[70..75] their
                        // first animation frames.
                        workArr[70 + j] = workVars[6 + j] * 3;
                        System.out.println((new StringBuffer()).append(j).append(" ").append(workArr[70 + j]).toString());
                    }

                    break;

                case 16:
                    for(int team = 0; team < 6; team++)
                        points[team] = standings[team][4];

                    sortPairs(6, points, order);
                    int rank;
                    // Finds the chosen team's place in the ascending order, so workArr[0] is 0 for
                    // the leader and 5 for the last; a team not found gives -1.
                    for(rank = 0; rank < 6 && order[rank] != workVars[4]; rank++);

                    workArr[0] = 5 - rank;
                    break;

                default:
                    break;
            }
            break;

        case 3:
            switch(menuCode) {
            case 1:
            case 4:
                // The particle arrays are made once and reused on later entries; each firework
                // waits a random 0 to 399 calls.
                if(particles == null) {
                    particles = new int[8][50][5];
                    fireworkState = new int[8];
                    fireworkTimer = new int[8];
                }
                for(int i = 0; i < 8; i++) {
                    fireworkState[i] = 0;
                    fireworkTimer[i] = (GameLogic.nextRandom() & 0xff) % 400;
                }

            // fall through
            case 2:
            case 3:
            case 5:
            case 6:
                workArr[70] = workVars[4] * 3;
                workArr[71] = workVars[5] * 3;
                workArr[0] = workVars[4];
                workArr[1] = workVars[5];
                workArr[2] = workVars[13];
                workArr[3] = workVars[14];
                // workArr[4] and workArr[5] get 2 for a win, 0 for a loss and 1 each for a draw,
                // from the scores in workVars[13] and workVars[14].
                if(workVars[13] > workVars[14]) {
                    workArr[4] = 2;
                    workArr[5] = 0;
                } else if(workVars[13] < workVars[14]) {
                    workArr[4] = 0;
                    workArr[5] = 2;
                } else {
                    workArr[4] = 1;
                    workArr[5] = 1;
                }
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Fills the four neighbour frames around workArr[70+team]: two teams before and two after, 3
     * frames apart. There are 6 teams, or 11 when workVars[17] is nonzero. team 0 writes
     * workArr[72..75] and team 1 writes workArr[76..79]. For example, 6 teams and frame 3 give 12, 0,
     * 6 and 9.
     */
    private static void initTeamFlags(int team) {
        int teamCount;
        if(workVars[17] == 0) {
            teamCount = 6;
        } else {
            teamCount = 11;
        }
        int base;
        if(team == 0) {
            base = 0;
        } else {
            base = 4;
        }
        int back = 2;
        for(int k = 72 + base; k < (72 + base) + 2; k++) {
            workArr[k] = (workArr[70 + team] - back * 3);
            if(workArr[k] < 0)
                workArr[k] = (teamCount - back) * 3;
            back--;
        }

        int ahead = 1;
        // Ahead frames past the last team's last frame restart at 0.
        for(int k = 72 + base + 2; k < (72 + base + 2) + 2; k++) {
            workArr[k] = (workArr[70 + team] + ahead * 3);
            if(workArr[k] > teamCount * 3 - 1)
                workArr[k] = 0;
            ahead++;
        }

    }

    private static void leaveMenu(int menuSet, int menuCode) {
        switch(menuSet) {
        case 1:
            switch(menuCode) {
            case 1:
                // Leaving menu 1 saves, and when menuHeader differs from workArr[20] and the
                // sub-state is not already 1, rebuilds the banner and switches to sub-state 1.
                saveRecord(1);
                if(workArr[20] != menuHeader && AppState.subState != 1) {
                    resetBanner();
                    drawBanner(0, 0);
                    AppState.setSubState(1);
                }
                break;

            case 7:
                break;

            case 17:
                // Leaving menu 17 clears the round counter and the whole table and saves.
                workVars[15] = 0;
                for(int i = 0; i < 6; i++)
                    for(int j = 0; j < 5; j++)
                        standings[i][j] = 0;

                saveRecord(1);
                break;

            default:
                break;
            }
            break;

        case 2:
            switch(menuCode) {
            case 0:
                // Leaving menu 0 of set 2 takes menuHeader from workVars[0].
                menuHeader = workVars[0];
                System.out.println(menuHeader);
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }
    }

    private static int applyInput(int menuSet, int keys, int slot) {
        switch(menuSet) {
        case 1:
            int teamCount;
            // Same team count rule as initTeamFlags.
            if(workVars[17] == 0) {
                teamCount = 6;
            } else {
                teamCount = 11;
            }
            switch(slot) {
            case 4:
                // Keys 1 and 2 first put the animated frame back to the chosen team's first frame,
                // then shift the four neighbour frames of the first side by one team, wrapping at
                // both ends.
                if((keys & 2) != 0 || (keys & 1) != 0)
                    workArr[70] = workArr[0] * 3;

                if((keys & 2) != 0) {
                    for(int i = 0; i < 4; i++) {
                        workArr[72 + i] += 3;
                        if(workArr[72 + i] > teamCount * 3 - 1)
                            workArr[72 + i] = 0;
                    }

                } else if((keys & 1) != 0) {
                    for(int i = 0; i < 4; i++) {
                        workArr[72 + i] -= 3;
                        if(workArr[72 + i] < 0)
                            workArr[72 + i] = (teamCount - 1) * 3;
                    }

                }
                break;

            case 5:
                // Same for the second side, with workArr[71] and workArr[76..79].
                if((keys & 2) != 0 || (keys & 1) != 0)
                    workArr[71] = workArr[1] * 3;
                if((keys & 2) != 0) {
                    for(int k = 0; k < 4; k++) {
                        workArr[76 + k] += 3;
                        if(workArr[76 + k] > teamCount * 3 - 1)
                            workArr[76 + k] = 0;
                    }

                } else if((keys & 1) != 0) {
                    for(int l = 0; l < 4; l++) {
                        workArr[76 + l] -= 3;
                        if(workArr[76 + l] < 0)
                            workArr[76 + l] = (teamCount - 1) * 3;
                    }

                }
                break;

            case 9:
                // Slot 9 with key 0x40 clears the round counter, workVars[12] and the table, then
                // saves.
                if((keys & 0x40) != 0) {

                    workVars[15] = 0;
                    workVars[12] = 0;

                    for(int team = 0; team < 6; team++) {
                        for(int column = 0; column < 5; column++)
                            standings[team][column] = 0;
                    }

                    saveRecord(1);
                }
                break;

            case 10:
                if((keys & 0x40) != 0 || (keys & 0x10) != 0) {

                    // Reloads the record; when workVars[20] is 0 it sets it to 1, saves and goes
                    // to menu 19, otherwise it sets workVars[17] to 0 and goes to menu 13 when
                    // workVars[15] is nonzero, else menu 7.
                    loadRecord(1);
                    if(workVars[20] == 0) {
                        workVars[20] = 1;
                        saveRecord(1);
                        setMenu(19);
                    } else {
                        workVars[17] = 0;

                        if(workVars[15] != 0) {
                            setMenu(13);
                        } else {
                            setMenu(7);
                        }

                    }
                }
                break;

            case 11:
                // Slots 11, 12 and 14 set workVars[17] to 1, 2 and 3; slot 12 also sets
                // workVars[5] to 1.
                if((keys & 0x40) != 0 || (keys & 0x10) != 0)
                    workVars[17] = 1;
                break;

            case 12:
                if((keys & 0x40) != 0 || (keys & 0x10) != 0) {
                    workVars[17] = 2;
                    workVars[5] = 1;
                }
                break;

            case 14:
                if((keys & 0x40) != 0 || (keys & 0x10) != 0)
                    workVars[17] = 3;
                break;

            case 15:
                // On key 1 or 2, slots 15 and 17 apply the values in workArr[0] and workArr[1] to
                // sound and vibration, with a sound or a vibration when turned on.
                if((keys & 1) != 0 || (keys & 2) != 0)
                    if(workArr[0] == 0) {
                        SoundPlayer.setSoundEnabled(false);
                    } else {
                        SoundPlayer.setSoundEnabled(true);
                        SoundPlayer.queueSound(4, 2);
                    }
                break;

            case 17:
                if((keys & 1) != 0 || (keys & 2) != 0)
                    if(workArr[1] == 0) {
                        SoundPlayer.setVibrationEnabled(false);
                    } else {
                        SoundPlayer.setVibrationEnabled(true);
                        SoundPlayer.vibrate(1000);
                    }

                break;

            case 18:
                // Slot 18 copies workArr[2] into menuHeader, which leaveMenu compares when menu 1
                // is left.
                if((keys & 1) != 0 || (keys & 2) != 0)
                    menuHeader = workArr[2];
                break;

            default:
                break;
            }
            break;

        case 3:
            switch(slot) {
            case 1:
                // Set 3 slot 1 switches to sub-state 4 on key 0x40 or 0x10.
                if((keys & 0x40) != 0 || (keys & 0x10) != 0)
                    AppState.setSubState(4);

                break;

            default:
                break;
            }
            break;

        default:
            break;
        }
        // keys comes back unchanged from every slot.
        return keys;
    }

    private static void handleCommand(int cmdSet, int command) {
        switch (cmdSet) {
            case 1:
                switch (command) {
                    case 0:
                        // With workVars[17] at 0 the opponent is the paired team in this round's
                        // fixtures: even positions meet the next team, odd positions the one
                        // before; with fixtures 5, 1, 0, 3, 4, 2 and team 3 at position 3, the
                        // opponent is 0.
                        if(workVars[17] == 0) {
                            for (int i = 0; i < 6; i++) {
                                if (workVars[6 + i] != workVars[4]) {
                                    continue;
                                }
                                if (i % 2 == 0) {
                                    workVars[5] = workVars[6 + i + 1];
                                } else {
                                    workVars[5] = workVars[6 + i - 1];
                                }
                            }
                        }
                        SoundPlayer.stopSoundPlayback();
                        AppState.setSubState(3);
                        break;
                    case 1:
                        AppState.setState(4);
                        break;
                    case 3:
                        AppState.openMoreGames();
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (command) {
                    case 0:
                        // The banner is drawn before the sub-state switch.
                        drawBanner(0, 0);
                        AppState.selectedMove = 0;
                        AppState.setSubState(1);
                        menuHeader = workVars[0];
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (command) {
                    case 0:
                        AppState.setSubState(4);
                        break;
                    case 1:
                        AppState.selectedMove = 0;
                        AppState.setSubState(1);
                        break;
                    case 2:
                        // The particles are dropped; setupMenu makes them again when needed.
                        particles = null;
                        fireworkState = null;
                        fireworkTimer = null;
                        if (workVars[17] == 0) {
                            // With workVars[17] at 0 a round is recorded and saved; fewer than 5
                            // rounds continue with selectedMove 9 and workVars[12] set, otherwise
                            // selectedMove is 16.
                            tournamentRound();
                            if (workVars[15] < 5) {
                                AppState.selectedMove = 9;
                                workVars[12] = 1;
                            } else {
                                AppState.selectedMove = 16;
                                workVars[12] = 0;
                            }
                            saveRecord(1);
                        } else {
                            AppState.selectedMove = 0;
                        }
                        AppState.setSubState(1);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    private static void animateMenu(int menuSet, int menuCode) {

        switch (menuSet) {
            case 1:
                advanceScrolls();
                switch(menuCode) {
                    case 6:
                    case 7:
                    case 9:
                    case 11:
                    case 12:
                        int animatedTeams;
                        // Menus 6 and 11 animate two teams, menu 12 six, and menus 7 and 9 one.
                        switch (menuCode) {
                            case 6:
                            case 11:
                                animatedTeams = 2;
                                break;
                            case 12:
                                animatedTeams = 6;
                                break;
                            default:
                                animatedTeams = 1;
                                break;
                        }
                        animDelay--;
                        if(animDelay < 0) {
                            animDelay = 6;
                            for(int l = 0; l < animatedTeams; l++) {
                                // Each team cycles through its three frames t * 3 to t * 3 + 2,
                                // with t taken from workArr[l].
                                workArr[70 + l]++;
                                if(workArr[70 + l] >= workArr[l] * 3 + 3)
                                    workArr[70 + l] = workArr[l] * 3;
                            }
                        }
                        // These menus repaint on every call.
                        redrawCount = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 3:
                // One pair of colours per team index, chosen below by workVars[4]; particles
                // alternate between the two.
                int[][] fireworkColors = {
                    {16711680, 16777215}, {6342394, 10279932}, {1551351, 559564}, {16711680, 16084847}, {4210943, 6909151}, {49152, 1213458}, {8421504, 12369084},
                    {12632064, 49152}, {32768, 12632064}, {16711680, 8421504}, {6342394, 16777215}
                };

                switch (menuCode) {
                    case 1:
                    case 4:

                        animDelay--;
                        if(animDelay < 0) {
                            animDelay = 6;
                            // The same three-frame cycle for both teams, based on workVars[4] and
                            // workVars[5].
                            for(int j = 0; j < 2; j++) {
                                workArr[70 + j]++;
                                if(workArr[70 + j] >= workVars[4 + j] * 3 + 3)
                                    workArr[70 + j] = workVars[4 + j] * 3;
                            }

                        }
                        // Uses whatever graphics drawMenu last stored and draws straight onto it.
                        graphics.setClip(0, 0, 128, 160);
                        for(int k = 0; k < 8; k++) {
                            // Every particle is moved and drawn unless state 1 limits this to the
                            // rising one.
                            int count = 50;
                            switch(fireworkState[k]) {
                                case 0:
                                    fireworkTimer[k]--;
                                    if(fireworkTimer[k] < 0) {
                                        fireworkState[k] = 1;
                                        // Launch: one particle at a random x from 0 to 127 and y
                                        // 160, both scaled by 256, with a sideways speed from -64
                                        // to 64 and an upward speed of 5 or 6 times 256, living 50
                                        // calls.
                                        particles[k][0][0] = ((GameLogic.nextRandom() & 0xff) % 128) << 8;
                                        particles[k][0][1] = 40960;
                                        particles[k][0][2] = (((GameLogic.nextRandom() & 0xff) % 5) - 2) << 5;
                                        particles[k][0][3] = (5 + (GameLogic.nextRandom() & 0xff) % 2) << 8;
                                        particles[k][0][4] = 50;
                                    }
                                    break;

                                case 1:
                                    count = 1;
                                    // When the rising particle's life runs out it bursts into 50
                                    // particles at its place; above y 80 they spread in every
                                    // direction with speeds from -1024 to 992, lower down they get
                                    // an upward speed from 1024 to 2016.
                                    if(particles[k][0][4] == 0) {
                                        fireworkState[k] = 2;
                                        int startX = particles[k][0][0];
                                        int startY = particles[k][0][1];
                                        GameLogic.nextRandom();
                                        if((startY >> 8) < 80) {
                                            for(int p = 0; p < 50; p++) {
                                                particles[k][p][0] = startX;
                                                particles[k][p][1] = startY;
                                                particles[k][p][2] = ((GameLogic.nextRandom() & 0x3f) << 5) - 1024;
                                                particles[k][p][3] = ((GameLogic.nextRandom() & 0x3f) << 5) - 1024;
                                                particles[k][p][4] = GameLogic.nextRandom() & 0x3f;
                                            }

                                        } else {
                                            for(int p = 0; p < 50; p++) {
                                                particles[k][p][0] = startX;
                                                particles[k][p][1] = startY;
                                                particles[k][p][2] = ((GameLogic.nextRandom() & 0xf) << 5) - 256;
                                                particles[k][p][3] = ((GameLogic.nextRandom() & 0x1f) << 5) + 1024;
                                                particles[k][p][4] = GameLogic.nextRandom() & 0x3f;
                                            }

                                        }
                                    }
                                    break;

                                case 2:
                                    int dead = 0;
                                    for(int p = 0; p < 50; p++)
                                        if(particles[k][p][4] < 0)
                                            dead++;

                                    // When all 50 are spent the firework waits again, 0 to 99
                                    // calls this time.
                                    if(dead == 50) {
                                        fireworkState[k] = 0;
                                        fireworkTimer[k] = (GameLogic.nextRandom() & 0xff) % 100;
                                    }
                                    break;

                                default:
                                    break;
                            }
                            int colorIndex = 0;
                            for(int p = 0; p < count; p++) {
                                // colorIndex is raised before use, so the colours go second,
                                // first, second and so on.
                                colorIndex++;
                                if(colorIndex == 2)
                                    colorIndex = 0;
                                graphics.setColor(fireworkColors[workVars[4]][colorIndex]);
                                if(particles[k][p][4] >= 0) {
                                    // The upward speed falls by 32 each call; y grows downward, so
                                    // the upward speed is subtracted.
                                    particles[k][p][3] -= 32;
                                    particles[k][p][0] += particles[k][p][2];
                                    particles[k][p][1] -= particles[k][p][3];
                                    particles[k][p][4]--;
                                    graphics.fillRect(particles[k][p][0] >> 8, particles[k][p][1] >> 8, 2, 2);
                                }
                            }

                        }
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    private static void countEvent(int menuIndex, int opcode) {
        switch (menuIndex) {
            case 1:
                // Only set 1 counts; codes 7 and 8 each add one.
                if (opcode == 7) {
                    elementCounter++;
                }
                switch (opcode) {
                    case 8:
                        elementCounter++;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    private static void advanceScrolls() {
        // Only the first mode slots move.
        for (int i = 0; i < mode; i++) {
            scrollPos[i] += scrollSpeed[i];
            if (scrollPos[i] > 25600 + scrollBase[i]) {
                scrollPos[i] = scrollBase[i];
            }
        }
    }

    private static int identity(int value) {
        return value;
    }

    private static void tournamentRound() {
        // The played match from workVars[13] and workVars[14]: the winner gets a win and 2 points,
        // the loser a loss, and a draw gives both a draw and 1 point.
        if (workVars[13] > workVars[14]) {
            standings[workVars[4]][1]++;
            standings[workVars[5]][3]++;
            standings[workVars[4]][4] += 2;
        } else if (workVars[13] < workVars[14]) {
            standings[workVars[5]][1]++;
            standings[workVars[4]][3]++;
            standings[workVars[5]][4] += 2;
        } else {
            standings[workVars[4]][2]++;
            standings[workVars[5]][2]++;
            standings[workVars[4]][4]++;
            standings[workVars[5]][4]++;
        }

        // the other pairs of the round get random results
        for (int i = 0; i < 6; i += 2) {
            // Pairs that include the chosen team are skipped, since its match was counted above.
            if (workVars[6 + i] == workVars[4] || workVars[6 + i + 1] == workVars[4]) {
                continue;
            }

            // Each other pair gets one of three results: first team wins, second team wins, or a
            // draw.
            int result = (GameLogic.nextRandom() & 0xff) % 3;
            if (result == 0) {
                standings[workVars[6 + i]][1]++;
                standings[workVars[6 + i + 1]][3]++;
                standings[workVars[6 + i]][4] += 2;
            } else if (result == 1) {
                standings[workVars[6 + i]][3]++;
                standings[workVars[6 + i + 1]][1]++;
                standings[workVars[6 + i + 1]][4] += 2;
            } else {
                standings[workVars[6 + i]][2]++;
                standings[workVars[6 + i + 1]][2]++;
                standings[workVars[6 + i]][4]++;
                standings[workVars[6 + i + 1]][4]++;
            }
        }

        // workVars[15] counts rounds; while fewer than 5 are played the next fixture row, cycling
        // 0 to 4 through workVars[22], is loaded into workVars[6..11].
        workVars[15]++;
        if (workVars[15] < 5) {
            workVars[22]++;
            if (workVars[22] >= 5) {
                workVars[22] = 0;
            }
            for (int i = 0; i < 6; i++) {
                workVars[6 + i] = fixtures[workVars[22]][i];
            }
        }
    }
}

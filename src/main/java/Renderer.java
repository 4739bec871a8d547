/*
 * Draws text from bitmap glyph packs, wraps it into lines, loads word tables from resources, wraps
 * record-store access, and runs a pool of eight media players serviced by a background loop.
 * loadPack reads a pack's glyph metrics and sprite sheet, saves them per pack, and setCurrentPack
 * copies them back into the shared static arrays, so every measure and draw call uses the pack
 * selected last. Text is a short array of glyph indices mixed with control codes for skipped
 * entries, line advances and sprite-frame switches. Sound calls post requests into static fields
 * that soundLoop consumes, and direct changes to the player arrays are bracketed by
 * lockSoundThread and unlockSoundThread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All state is static and the private constructor blocks instances; the glyph fields below always
 * describe whichever pack was loaded or restored last.
 */
public final class Renderer {
    /**
     * Passed to Storage.open every time the "fn" font resource is opened.
     */
    static final int[] rangeA = {0, 7};
    static final int[] rangeB = {0, 56};
    static final int[] rangeC = {0, 56};
    static final int[] rangeD = {0, 7};
    static final int[] stepTable = {0, 1, 2, 3, 4};
    static final int[] rangeF = {0, 30};
    private static char[] charTable;
    /**
     * Advance used for control code 65534, and the width forced onto glyph indices 0 and 1 in
     * loadPack.
     */
    public static byte lineSpacing;
    /**
     * Stored in header slot 1 of each pack; selectPack reuses it as the pack's charSpacing.
     */
    public static byte lineHeight;
    /**
     * Subtracted for bottom anchoring in drawGlyphs and used as the line step in drawLinesFrom.
     */
    public static int baseline;
    /**
     * These four are recomputed by computeMetrics only when a pack is loaded, not when one is
     * restored.
     */
    public static int maxUpperWidth;
    public static int maxUpperHeight;
    public static int maxGlyphWidth;
    public static int maxGlyphHeight;
    private static int pageCount;
    private static int linkCount;
    private static int dataLength;
    /**
     * Per-glyph arrays indexed by glyph index and sized to charTable.length; restorePack swaps
     * them between packs.
     */
    private static byte[] glyphWidths;
    private static byte[] glyphHeights;
    private static byte[] glyphOffsetsY;
    private static byte[] glyphOffsetsX;
    private static byte[] glyphBoxY;
    /**
     * -1 marks a plain glyph; any other value is the link-array index of the first of its two
     * component entries.
     */
    private static short[] glyphLinks;
    private static short[] linkTargets;
    private static byte[] linkOffsetsX;
    private static byte[] linkOffsetsY;
    private static SpriteImages glyphSprites;
    private static int ascent;
    private static int charSpacing;
    /**
     * Stays -1 until the first loadPack, so the first setCurrentPack always runs restorePack.
     */
    private static int currentPack = -1;
    /**
     * Outer index is the pack (0 to 2); the inner slot order must match between saveCurrentPack
     * and restorePack.
     */
    private static byte[][][] packGlyphData;
    private static short[][][] packLinkData;
    private static byte[][][] packOffsetData;
    private static int[][] packHeaders;
    private static short[][] packLinks;
    private static SpriteImages[] packSprites;
    /**
     * Holds words that contain 65535 reference codes, in the order listed by expandedWordIds;
     * expandedWords keeps their expanded forms at the same index.
     */
    static short[][] packWords = null;
    static short[][] expandedWords = null;
    private static short[] expandedWordIds = null;
    /**
     * Expanded reference texts from getSettingText, indexed by reference number 0 to 15.
     */
    private static short[][] wordCache = null;
    private static int expandedCount = 0;
    /**
     * Words without references, indexed directly by word id.
     */
    private static short[][] wordSlots = null;
    public static byte packSlot = 0;
    /**
     * For layer 0: [0] is the pack slot currently loaded or -1, [1] the first word id and [2] the
     * word count read from that pack.
     */
    private static short[] packRanges = new short[3];
    /**
     * Five wrapped layouts in wrapLines' format, where element 0 is the lookup key used by
     * findLayoutSlot.
     */
    private static short[][] layoutCache = new short[5][];
    /**
     * Next slot evicted when all five layout slots are full; advances round-robin.
     */
    private static byte nextCacheSlot = 0;
    /**
     * Added to baseline to give the line step in drawLinesFrom.
     */
    private static int lineHeightOverride = 0;
    public static short[][] pageIndexes;
    public static int[] pageRecordIds;
    public static int pageTotal;
    public static int[] pageNumbers;
    public static boolean loaded;
    /**
     * Once true, readRecord and writeRecord return at once without touching the record store.
     */
    public static boolean storeFailed = false;
    /**
     * Set to 1 by a failed writeRecord; updateUrlState moves it to 2 and waits for input there.
     */
    public static byte storeState = 0;

    /**
     * Must run before loadPack or setCurrentPack; allocates the saved state for three packs and
     * loads the character table if it is still missing.
     */
    public static void initPacks() {
        loadCharTable();
        packGlyphData = new byte[3][5][];
        packLinkData = new short[3][1][];
        packOffsetData = new byte[3][2][];
        packHeaders = new int[3][6];
        packLinks = new short[3][];
        packSprites = new SpriteImages[3];
        currentPack = -1;
    }

    /**
     * Reads pack packIndex's metrics, fills the shared glyph arrays, attaches its sprite sheet,
     * saves everything with saveCurrentPack and makes the pack current. A pack that already has a
     * sprite sheet is not read again and the current pack is left as it was, so callers still need
     * setCurrentPack afterwards.
     */
    public static void loadPack(int packIndex) {
        if (packSprites[packIndex] != null) {
            return;
        }
        Storage.open("fn", 7, rangeA);
        // Entry 0 is the character table, and each pack then takes a pair: metrics at 1 + 2p and
        // sprites right after, so pack 2 reads entries 5 and 6.
        int recordIdx = 1 + (packIndex << 1);
        byte[] data = Storage.readEntry(recordIdx);
        int pos = 3;
        byte firstByte = data[0];
        byte secondByte = data[1];
        lineSpacing = data[2];
        int hasExtra = 0;
        // A three-byte marker selects the extended layout: the real header bytes follow it, and a
        // link-glyph count follows the glyph count.
        if (firstByte == 70 && secondByte == 65 && lineSpacing == 67) {
            hasExtra = 1;
            firstByte = data[3];
            secondByte = data[4];
            lineSpacing = data[5];
            pos = 6;
        }
        lineHeight = data[pos];
        pos++;
        ascent = secondByte;
        baseline = firstByte;
        pageCount = DataReader.readUnsignedShortBE(data, pos);
        pos += 2;
        linkCount = 0;
        if (hasExtra != 0) {
            linkCount = DataReader.readUnsignedShortBE(data, pos);
            pos += 2;
        }
        dataLength = DataReader.readUnsignedShortBE(data, pos);
        pos += 2;
        // Glyph codes read below index these arrays, so every code in the entry must be below
        // charTable.length.
        int count = charTable.length;
        glyphWidths = new byte[count];
        glyphHeights = new byte[count];
        glyphBoxY = new byte[count];
        glyphOffsetsX = new byte[count];
        glyphOffsetsY = new byte[count];
        glyphLinks = new short[count];
        // Default gap after each glyph is the pack's lineHeight, the same value selectPack applies
        // later.
        charSpacing = lineHeight;
        if (linkCount > 0) {
            linkTargets = new short[linkCount * 2];
            linkOffsetsX = new byte[linkCount * 2];
            linkOffsetsY = new byte[linkCount * 2];
        }
        packGlyphData[packIndex] = new byte[5][];
        packLinkData[packIndex] = new short[1][];
        packHeaders[packIndex] = new int[6];
        packOffsetData[packIndex] = new byte[2][];
        short linkSlot = 0;
        // Each plain record is a big-endian code followed by width, height, source x, source y and
        // the offset above the baseline.
        for (int idx = 0; idx < pageCount; idx++) {
            int code = DataReader.readUnsignedShortBE(data, pos);
            pos += 2;
            glyphWidths[code] = data[pos++];
            glyphHeights[code] = data[pos++];
            glyphOffsetsX[code] = data[pos++];
            glyphBoxY[code] = data[pos++];
            glyphOffsetsY[code] = data[pos++];
            glyphLinks[code] = -1;
        }
        glyphLinks[charTable.length - 1] = -1;
        // Each linked record is a code, width, height and baseline offset, then two components,
        // each a target code with its own x and y offsets.
        for (int idx = 0; idx < linkCount; idx++) {
            int code = DataReader.readUnsignedShortBE(data, pos);
            pos += 2;
            glyphWidths[code] = data[pos++];
            glyphHeights[code] = data[pos++];
            glyphOffsetsY[code] = data[pos++];
            // linkSlot advances by two per linked glyph, so glyph links always point at an even
            // index.
            glyphLinks[code] = linkSlot;
            for (int j2 = 0; j2 < 2; j2++) {
                int code2 = DataReader.readUnsignedShortBE(data, pos);
                pos += 2;
                linkTargets[linkSlot] = (short) code2;
                linkOffsetsX[linkSlot] = data[pos++];
                linkOffsetsY[linkSlot] = data[pos++];
                linkSlot++;
            }
        }
        // Indices 0 and 1 always advance by lineSpacing and are never linked, whatever the entry
        // said for them.
        glyphWidths[0] = lineSpacing;
        glyphLinks[0] = -1;
        glyphWidths[1] = lineSpacing;
        glyphLinks[1] = -1;
        // The sprite sheet sits in the entry right after the metrics, and frame 0 is selected
        // until a 65532 code switches it.
        byte[] sprData = Storage.readEntry(recordIdx + 1);
        glyphSprites = new SpriteImages();
        glyphSprites.loadFromBytes(sprData, 0);
        glyphSprites.setFrame(0);
        // Saves before marking the pack current, so a following setCurrentPack with the same index
        // skips restorePack and keeps these arrays.
        saveCurrentPack(packIndex);
        currentPack = packIndex;
        computeMetrics();
        Storage.close();
        System.gc();
    }

    /**
     * Restores the pack's arrays only when the pack changes; the second argument always becomes
     * charSpacing, so setCurrentPack(0, 2) draws pack 0 with a 2-pixel gap after each glyph. The
     * pack must already have been loaded by loadPack.
     */
    public static void setCurrentPack(int packIndex, int paletteIndex) {
        if (currentPack != packIndex) {
            restorePack(packIndex);
        }
        currentPack = packIndex;
        charSpacing = paletteIndex;
    }

    /**
     * Uses the pack's stored lineHeight as its spacing, matching the default set when the pack was
     * loaded.
     */
    public static void selectPack(int packIndex) {
        setCurrentPack(packIndex, packHeaders[packIndex][1]);
    }

    /**
     * Runs once: entry 0 holds an unsigned big-endian count followed by that many 16-bit
     * characters, and one extra slot is kept for the appended final entry.
     */
    private static void loadCharTable() {
        if (charTable == null) {
            Storage.open("fn", 7, rangeA);
            byte[] data = Storage.readEntry(0);
            int pos = 0;
            int len = DataReader.readUnsignedShortBE(data, pos);
            pos += 2;
            charTable = new char[len + 1];
            charTable[len] = '\u00b6';
            for (int idx = 0; idx < len; idx++) {
                charTable[idx] = (char) DataReader.readUnsignedShortBE(data, pos);
                pos += 2;
            }
            Storage.close();
        }
    }

    /**
     * Every character must appear in charTable (besides the "_W" and "_Y" pairs), because
     * parseText returns null otherwise.
     */
    public static void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        short[] ss = parseText(text);
        drawGlyphs(graphics, ss, x, y, 0, ss.length - 1, anchor);
    }

    /**
     * Draws ss[from..to] inclusive on one line: 65535 is skipped, 65534 only advances by
     * lineSpacing, and 65532 takes the next short as a sprite frame. Anchor bits are the Graphics
     * constants: 64 BASELINE, 32 BOTTOM and 2 VCENTER move y, and 1 HCENTER and 8 RIGHT move x by
     * the measured width; with none of them set, x and y are the top-left corner.
     */
    public static void drawGlyphs(Graphics graphics, short[] ss, int x, int y, int from, int to, int anchor) {
        if (from >= ss.length) {
            return;
        }
        if (to >= ss.length) {
            int lastIndex = ss.length - 1;
            return;
        }
        if ((anchor & 64) != 0) {
            y -= ascent;
        } else if ((anchor & 32) != 0) {
            y -= baseline;
        } else if ((anchor & 2) != 0) {
            y -= baseline >> 1;
        }
        if ((anchor & 1) != 0) {
            x -= measureRange(ss, from, to) >> 1;
        } else if ((anchor & 8) != 0) {
            x -= measureRange(ss, from, to);
        }
        // Glyphs are placed relative to this line, and each one is raised by its own offset in
        // drawGlyph.
        int baselineY = y + ascent;
        // drawGlyph narrows the clip to each glyph, so the caller's clip is saved here and put
        // back once the loop ends.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        for (int k2 = from; k2 <= to; k2++) {
            int code = ss[k2] & 0xffff;
            if (code != 65535) {
                if (code == 65534) {
                    x += lineSpacing;
                } else if (code == 65532) {
                    k2++;
                    drawSprite(ss[k2]);
                } else {
                    drawGlyph(graphics, code, x, baselineY);
                    // Advances by the glyph's width plus charSpacing; the two control-code
                    // branches of the expression cannot be reached here because those codes were
                    // handled above.
                    x += (code & 0xffff) == 65532 ? 0 : (code & 0xffff) == 65534 ? lineSpacing : glyphWidths[code & 0xffff] + charSpacing;
                }
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws one glyph with its top at y minus its baseline offset, clipped to its box, and shifts
     * the sheet so the glyph's source area lands inside that box. A linked glyph recurses into its
     * two components, and each component adds its own y offset.
     */
    private static void drawGlyph(Graphics graphics, int code, int x, int y) {
        // Linked glyphs are drawn as two component glyphs
        if (glyphLinks[code] != -1) {
            int off = glyphLinks[code];
            int ox;
            byte oy;
            // A negative second x offset moves only the first component: pair (3, -5) puts the
            // first at x+5 and the second at x; pair (1, 4) puts them at x+1 and x+4.
            if (linkOffsetsX[off + 1] < 0) {
                ox = -linkOffsetsX[off + 1];
                oy = 0;
            } else {
                ox = linkOffsetsX[off];
                oy = linkOffsetsX[off + 1];
            }
            drawGlyph(graphics, linkTargets[off], x + ox, y + linkOffsetsY[off]);
            off++;
            drawGlyph(graphics, linkTargets[off], x + oy, y + linkOffsetsY[off]);
            return;
        }
        int px = x;
        int py = y - glyphOffsetsY[code];
        byte gw = glyphWidths[code];
        byte gh = glyphHeights[code];
        int ox = glyphOffsetsX[code] & 0xff;
        int oy = glyphBoxY[code] & 0xff;
        // Glyphs wholly outside the canvas, or with zero width or height, draw nothing
        // and leave the clip unchanged.
        if (px > GameCanvas.canvasWidth || py > GameCanvas.canvasHeight || px + gw < 0 || py + gh < 0 || gw == 0 || gh == 0) {
            return;
        }
        // Anchor 20 is TOP|LEFT, so the sheet's top-left goes to px - ox, py - oy and the clip
        // shows only this glyph.
        graphics.setClip(px, py, gw, gh);
        glyphSprites.drawFrame(graphics, px - ox, py - oy, 20);
    }

    public static int measureWidth(short[] ss) {
        return measureRange(ss, 0, ss == null ? -1 : ss.length - 1);
    }

    /**
     * Returns the widest line in ss[from..to]: each glyph adds its width plus charSpacing, 65534
     * starts a new run, and one trailing spacing is taken off at the end. With glyph widths 4 and
     * 5 and spacing 1, the runs add to 5 + 6 = 11 and the result is 10. A null array or an empty
     * range returns -charSpacing.
     */
    public static int measureRange(short[] ss, int from, int to) {
        int best = 0;
        int run = 0;
        if (ss != null) {
            for (int k2 = from; k2 <= to; k2++) {
                int code = ss[k2] & 0xffff;
                if (code != 65535) {
                    if (code == 65534) {
                        if (run > best) best = run;
                        run = 0;
                    } else if (code == 65532) {
                        // Steps over the frame number that follows a 65532 code so it is not
                        // measured as a glyph.
                        k2++;
                    } else {
                        run += (ss[k2] & 0xffff) == 65532 ? 0 : (ss[k2] & 0xffff) == 65534 ? lineSpacing : glyphWidths[ss[k2] & 0xffff] + charSpacing;
                    }
                }
            }
        }
        if (run > best) best = run;
        return best - charSpacing;
    }

    /**
     * Changes the frame of the current pack's sheet; every glyph drawn afterwards uses that frame
     * until the next change.
     */
    public static void drawSprite(int frame) {
        glyphSprites.setFrame(frame);
    }

    /**
     * Only the ASCII letters count for computeMetrics; accented characters are ignored.
     */
    private static boolean isUpperLetter(char c1) {
        char c2 = c1;
        return c2 >= 'A' && c2 <= 'Z';
    }

    private static boolean isLowerLetter(char c1) {
        char c2 = c1;
        return c2 >= 'a' && c2 <= 'z';
    }

    private static boolean isLetter(char c1) {
        return isLowerLetter(c1) || isUpperLetter(c1);
    }

    /**
     * Over letter glyphs only, maxGlyphWidth takes the largest glyphHeights value and
     * maxGlyphHeight the largest glyphOffsetsY value; the two upper fields repeat this for A to Z
     * only.
     */
    private static void computeMetrics() {
        int length = charTable.length;
        maxUpperWidth = 0;
        maxUpperHeight = 0;
        maxGlyphWidth = 0;
        maxGlyphHeight = 0;
        for (int idx = 0; idx < length; ++idx) {
            if (isLetter(charTable[idx])) {
                if (glyphHeights[idx] > maxGlyphWidth) maxGlyphWidth = glyphHeights[idx];
                if (glyphOffsetsY[idx] > maxGlyphHeight) maxGlyphHeight = glyphOffsetsY[idx];
                if (isUpperLetter(charTable[idx])) {
                    if (glyphHeights[idx] > maxUpperWidth) maxUpperWidth = glyphHeights[idx];
                    if (glyphOffsetsY[idx] > maxUpperHeight) maxUpperHeight = glyphOffsetsY[idx];
                }
            }
        }
    }

    /**
     * Stores references to the current arrays, not copies, so later writes to the shared arrays
     * also change the saved pack until another pack is loaded.
     */
    private static void saveCurrentPack(int packIndex) {
        packGlyphData[packIndex][0] = glyphHeights;
        packGlyphData[packIndex][1] = glyphWidths;
        packGlyphData[packIndex][2] = glyphOffsetsY;
        packGlyphData[packIndex][3] = linkOffsetsX;
        packGlyphData[packIndex][4] = linkOffsetsY;
        packLinkData[packIndex][0] = linkTargets;
        packOffsetData[packIndex][0] = glyphOffsetsX;
        packOffsetData[packIndex][1] = glyphBoxY;
        packLinks[packIndex] = glyphLinks;
        packHeaders[packIndex][0] = lineSpacing;
        packHeaders[packIndex][1] = lineHeight;
        packHeaders[packIndex][2] = baseline;
        packHeaders[packIndex][3] = ascent;
        packHeaders[packIndex][4] = linkCount;
        packHeaders[packIndex][5] = dataLength;
        packSprites[packIndex] = glyphSprites;
    }

    /**
     * Header values were widened to int when saved and are narrowed back to byte here for
     * lineSpacing and lineHeight.
     */
    private static void restorePack(int packIndex) {
        glyphHeights = packGlyphData[packIndex][0];
        glyphWidths = packGlyphData[packIndex][1];
        glyphOffsetsY = packGlyphData[packIndex][2];
        linkOffsetsX = packGlyphData[packIndex][3];
        linkOffsetsY = packGlyphData[packIndex][4];
        linkTargets = packLinkData[packIndex][0];
        glyphOffsetsX = packOffsetData[packIndex][0];
        glyphBoxY = packOffsetData[packIndex][1];
        glyphLinks = packLinks[packIndex];
        lineSpacing = (byte) packHeaders[packIndex][0];
        lineHeight = (byte) packHeaders[packIndex][1];
        baseline = packHeaders[packIndex][2];
        ascent = packHeaders[packIndex][3];
        linkCount = packHeaders[packIndex][4];
        dataLength = packHeaders[packIndex][5];
        glyphSprites = packSprites[packIndex];
    }

    /**
     * Linear search over the expanded words registered so far; returns -1 when the id has none.
     */
    public static int findExpandedWord(int wordId) {
        for (int idx = 0; idx < expandedCount; ++idx) {
            if (expandedWordIds[idx] == wordId) return idx;
        }
        return -1;
    }

    /**
     * Replaces each (65535, ref) pair in reference word slot with the text of reference ref,
     * counting the size first and copying second. For example, [g, 65535, 3, h] with reference 3
     * being "[4]" gives a length of 4 - 2 + 3 = 5.
     */
    public static short[] expandWord(int slot) {
        short[] ss = packWords[slot];
        int length = ss.length;
        for (int idx = 0; idx < ss.length; ++idx) {
            if ((ss[idx] & 0xffff) == 65535) {
                length -= 2;
                ++idx;
                short ref = ss[idx];
                if (wordCache[ref] == null) {
                    // Reference texts are built on first use and stay cached until clearWordCache.
                    wordCache[ref] = getSettingText(ref);
                }
                length += wordCache[ref].length;
            }
        }
        int pos = 0;
        short[] result = new short[length];
        for (int idx = 0; idx < ss.length; ++idx) {
            if ((ss[idx] & 0xffff) == 65535) {
                ++idx;
                for (int j2 = 0; j2 < wordCache[ss[idx]].length; ++j2) {
                    result[pos++] = wordCache[ss[idx]][j2];
                }
                continue;
            }
            result[pos++] = ss[idx];
        }
        return result;
    }

    /**
     * Drops cached expansions so they are rebuilt on next use; the 68 and 16 bounds match the
     * sizes set in initWordTables, and null tables are skipped.
     */
    public static void clearWordCache() {
        if (expandedWords != null) {
            for (int k = 0; k < 68; ++k) {
                expandedWords[k] = null;
            }
        }
        if (wordCache != null) {
            for (int k = 0; k < 16; ++k) {
                wordCache[k] = null;
            }
        }
    }

    /**
     * Reads a big-endian count followed by that many big-endian shorts; if a read fails, the array
     * comes back partly filled, or null if the count itself could not be read.
     */
    private static short[] readShortArray(DataInputStream dis) {
        short[] ss = null;
        try {
            short count = dis.readShort();
            ss = new short[count];
            for (int k = 0; k < count; ++k) {
                ss[k] = (short) (((dis.readByte() & 0xff) << 8) + (short) (dis.readByte() & 0xff));
            }
        } catch (Exception ignored) {
        }
        return ss;
    }

    /**
     * Returns null when the UTF read fails.
     */
    private static String readUtfString(DataInputStream dis) {
        String s = null;
        try {
            s = dis.readUTF();
        } catch (Exception ignored) {
        }
        return s;
    }

    /**
     * Looks up a slot with key -1 and re-wraps whenever the cached layout was made for another
     * width, spacing or pack; the stored key is then set to 0.
     */
    public static short[] wrapText(short[] ss, int width) {
        int slot = findLayoutSlot(-1, true);
        if (layoutCache[slot] == null || layoutCache[slot][1] != width || layoutCache[slot][2] != charSpacing || layoutCache[slot][3] != currentPack) {
            layoutCache[slot] = wrapLines(ss, width);
            layoutCache[slot][0] = 0;
        }
        return layoutCache[slot];
    }

    /**
     * Caches the layout under the word id and rebuilds it in place when the width, charSpacing or
     * current pack differ from the ones it was made with.
     */
    public static short[] wrapWordId(int wordId, int width) {
        int slot = findLayoutSlot(wordId, true);
        if (layoutCache[slot] == null || layoutCache[slot][1] != width || layoutCache[slot][2] != charSpacing || layoutCache[slot][3] != currentPack) {
            layoutCache[slot] = wrapLines(expandedWord(wordId), width);
            layoutCache[slot][0] = (short) wordId;
        }
        return layoutCache[slot];
    }

    // Result: header (key, width, spacing, pack), then per line its end index and pixel width.
    public static short[] wrapLines(short[] ss, int width) {
        int breakChar = 0;
        // Each short ends at most one line, so two entries per short plus the four-entry header
        // always fits.
        int[] entries = new int[ss.length * 2 + 4];
        entries[0] = -1;
        entries[1] = width;
        entries[2] = charSpacing;
        entries[3] = currentPack;
        int pos = 4;
        int lineStart = 0;
        int lineWidth = 0;
        int breakIndex = 0;
        int breakWidth = 0;
        for (short s = 0; s < ss.length; s++) {
            // An explicit 65534 always ends the line at its own index with the width gathered so
            // far, and the next line starts after it.
            if ((ss[s] & 0xffff) == 65534) {
                entries[pos++] = s;
                entries[pos++] = lineWidth;
                lineStart = s + 1;
                lineWidth = 0;
                breakIndex = s;
                breakWidth = lineWidth;
                continue;
            }
            // Frame switches take no width; the loop steps over their argument.
            if ((ss[s] & 0xffff) == 65532) {
                s++;
                continue;
            }
            // Glyph index 0 and the appended final table entry are break candidates: a line broken
            // there ends at that index and the next line starts after it.
            if (ss[s] == breakChar || ss[s] == charTable.length - 1) {
                breakIndex = s;
                breakWidth = lineWidth;
            }
            lineWidth += (ss[s] & 0xffff) == 65532 ? 0 : (ss[s] & 0xffff) == 65534 ? lineSpacing : glyphWidths[ss[s] & 0xffff] + charSpacing;
            // lineWidth still holds the trailing spacing of the last glyph, hence the extra
            // charSpacing. With five glyphs of width 4, spacing 1 and width 20, the fifth glyph
            // makes 25 > 21; there is no candidate, so the line ends at index 3 with width 19, and
            // the last line is index 4 with width 4.
            if (lineWidth > width + charSpacing) {
                // When no candidate has been seen, or the candidate already ended the previous
                // line, the break is forced just before the glyph that overflowed.
                if (breakIndex == 0 || pos > 4 && breakIndex == entries[pos - 2]) {
                    breakIndex = s - 1;
                    breakWidth = measureRange(ss, lineStart, s - 1);
                }
                entries[pos++] = breakIndex;
                entries[pos++] = breakWidth;
                lineStart = breakIndex + 1;
                // Re-measures the carried-over glyphs from the new line start up to and including
                // the current one.
                lineWidth = measureRange(ss, lineStart, s);
            }
        }
        // Adds the final unfinished line, ending at the last index; an empty input yields only the
        // header.
        if (ss.length > 0 && lineStart != ss.length) {
            entries[pos++] = ss.length - 1;
            entries[pos++] = lineWidth;
        }
        short[] result = new short[pos];
        for (int j2 = 0; j2 < pos; j2++) {
            result[j2] = (short) entries[j2];
        }
        return result;
    }

    /**
     * Returns the slot whose key matches, otherwise the first empty slot when allocate is true,
     * otherwise frees and returns the round-robin victim. With allocate false and no match it
     * returns -1, which evictLayoutSlot ignores.
     */
    private static int findLayoutSlot(int key, boolean allocate) {
        int freeSlot = -1;
        for (int idx = 0; idx < 5; idx++) {
            if (layoutCache[idx] == null) {
                if (allocate && freeSlot < 0) {
                    freeSlot = idx;
                }
                continue;
            }
            if (layoutCache[idx][0] == key) return idx;
        }
        if (freeSlot >= 0) return freeSlot;
        if (allocate) {
            byte slot = nextCacheSlot;
            evictLayoutSlot(nextCacheSlot);
            return slot;
        }
        return -1;
    }

    private static void evictLayoutSlot(int slot) {
        // Ignores -1, out-of-range or already empty slots, so callers can pass findLayoutSlot's
        // result unchecked.
        if (slot < 0 || slot >= 5 || layoutCache[slot] == null) return;
        // Moves the round-robin pointer on only when its own slot is freed, so forced evictions
        // cycle through all five slots.
        if (nextCacheSlot == slot) {
            nextCacheSlot = (byte) ((nextCacheSlot + 1) % 5);
        }
        layoutCache[slot] = null;
    }

    /**
     * Sizes the tables for 346 word ids, 68 reference words and 16 reference texts, matching
     * getSettingText's cases 0 to 15; only layer 0 is used.
     */
    public static void initWordTables() {
        loadCharTable();
        wordSlots = new short[346][];
        for (int i = 0; i < 1; i++) {
            packRanges[i] = -1;
        }
        expandedWords = new short[68][];
        packWords = new short[68][];
        expandedWordIds = new short[68];
        expandedCount = 0;
        for (int i = 0; i < 68; ++i) {
            expandedWordIds[i] = -1;
        }
        wordCache = new short[16][];
    }

    /**
     * Makes two passes over resource "I": the first parses index strings for the pages whose
     * resources exist and counts them, and the second records, for each available page, its
     * position in the file. Any failure leaves the tables as far as they got.
     */
    public static void loadIndex() {
        try {
            DataInputStream stream = GameCanvas.openResource("I");
            byte count = stream.readByte();
            // The second header byte is the highest page number, and one is added so page numbers
            // index pageIndexes directly.
            pageIndexes = new short[stream.readByte() + 1][];
            pageNumbers = new int[count];
            int found = 0;
            for (int idx = 0; idx < count; idx++) {
                pageNumbers[idx] = stream.readByte();
                // A page is kept only if its PACK<n>_0 resource opens; its string is still read
                // otherwise, to keep the stream aligned.
                if (packExists(pageNumbers[idx], 0)) {
                    pageIndexes[pageNumbers[idx]] = parseText(readUtfString(stream));
                    found++;
                    continue;
                }
                readUtfString(stream);
            }
            stream.close();
            pageTotal = found;
            pageRecordIds = new int[pageTotal];
            DataInputStream stream1 = GameCanvas.openResource("I");
            byte count1 = stream1.readByte();
            // The header is read again only to skip it, so the entries line up with the first
            // pass.
            stream1.readByte();
            int recIdx = 0;
            for (int idx = 0; idx < count1; idx++) {
                pageNumbers[idx] = stream1.readByte();
                readUtfString(stream1);
                if (packExists(pageNumbers[idx], 0)) {
                    pageRecordIds[recIdx] = idx;
                    recIdx++;
                }
            }
            stream1.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Switches to pack slot packId, forgets the registered reference words, reloads layer 0 if it
     * was loaded, and drops every layout and cached expansion, since word contents may change.
     */
    public static void unloadPackAll(int packId) {
        packSlot = (byte) packId;
        expandedCount = 0;
        for (int idx = 0; idx < 68; ++idx) expandedWordIds[idx] = -1;
        for (int j = 0; j < 1; j++) {
            if (packRanges[j] != -1) {
                packRanges[j] = -1;
                loadWordPack(j);
            }
        }
        for (int k = 0; k < 5; k++) layoutCache[k] = null;
        clearWordCache();
    }

    /**
     * Builds the name "PACK" + id + "_" + sub; it counts as present only if
     * GameCanvas.openResource returns a stream without throwing.
     */
    public static boolean packExists(int packId, int sub) {
        boolean f = false;
        try {
            DataInputStream dis = GameCanvas.openResource(new StringBuffer().append("PACK").append(packId).append("_").append(sub).toString());
            if (dis != null) {
                f = true;
                dis.close();
            }
        } catch (Exception e) {
            f = false;
        }
        return f;
    }

    /**
     * Reads PACK<packSlot>_<layer>: a first word id, a count, then count short arrays stored at
     * consecutive ids. Returns at once if that slot is already loaded in this layer.
     */
    public static void loadWordPack(int layer) {
        if (packRanges[layer] == packSlot) return;
        try {
            DataInputStream dis = GameCanvas.openResource(new StringBuffer().append("PACK").append(packSlot).append("_").append(layer).toString());
            short firstId = 0;
            short count = 0;
            try {
                firstId = dis.readShort();
                count = dis.readShort();
            } catch (Exception ignored) {
            }
            // The id range is recorded so unloadWordPack can clear exactly these words.
            packRanges[layer + 1] = firstId;
            packRanges[layer + 2] = count;
            for (int idx = 0; idx < count; idx++) {
                int wid = firstId + idx;
                wordSlots[wid] = readShortArray(dis);
                int hasRef = 0;
                for (int k2 = 0; k2 < wordSlots[wid].length; k2++) {
                    if ((wordSlots[wid][k2] & 0xffff) == 65535) {
                        hasRef = 1;
                        break;
                    }
                }
                // Words holding a 65535 reference move to the reference table, replacing an
                // earlier entry for the same id or appending a new one, and their plain slot is
                // cleared so expandedWord looks them up there.
                if (hasRef != 0) {
                    int where = -1;
                    for (int k2 = 0; k2 < expandedCount; k2++) {
                        if (expandedWordIds[k2] == wid) {
                            where = k2;
                        }
                    }
                    if (where == -1) {
                        packWords[expandedCount] = wordSlots[wid];
                        expandedWordIds[expandedCount++] = (short) wid;
                    } else {
                        packWords[where] = wordSlots[wid];
                        expandedWordIds[where] = (short) wid;
                    }
                    wordSlots[wid] = null;
                }
            }
            dis.close();
            System.gc();
            // Marked loaded only after the whole stream was read; an exception leaves
            // packRanges[layer] as it was, so a later call tries again.
            packRanges[layer] = (short) packSlot;
            if (!loaded) {
                loaded = true;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears every word id in the recorded range, together with its expanded copy and any cached
     * layout keyed by that id.
     */
    public static void unloadWordPack(int layer) {
        if (packRanges[layer] == -1) {
            return;
        }
        int wordId = packRanges[layer + 1];
        for (int count = packRanges[layer + 2], n = 0; n < count; n++) {
            wordSlots[wordId] = null;
            int expandedIdx = findExpandedWord(wordId);
            if (expandedIdx >= 0) expandedWords[expandedIdx] = null;
            evictLayoutSlot(findLayoutSlot(wordId, false));
            wordId++;
        }
        packRanges[layer] = -1;
    }

    public static void unloadAllWordPacks() {
        for (int i = 0; i < 1; i++) unloadWordPack(i);
    }

    /**
     * Draws the whole array on one line without wrapping.
     */
    public static void drawAligned(Graphics graphics, short[] ss, int x, int y, int anchor) {
        drawWrapped(graphics, ss, 0, ss.length - 1, x, y, anchor);
    }

    public static void drawWordId(Graphics graphics, int wordId, int x, int y, int anchor) {
        short[] ss = expandedWord(wordId);
        drawWrapped(graphics, ss, 0, ss.length - 1, x, y, anchor);
    }

    /**
     * Resolves horizontal anchoring here by measuring the range once, clears those bits (-2 clears
     * 1, -9 clears 8) and adds 0x10, TOP, so drawGlyphs only applies the vertical bits.
     */
    public static void drawWrapped(Graphics graphics, short[] ss, int from, int to, int x, int y, int anchor) {
        int startX = x;
        int flags = anchor;
        if ((anchor & 1) != 0) {
            startX = x - (measureRange(ss, from, to) >> 1);
            flags &= -2;
        } else if ((anchor & 8) != 0) {
            startX = x - measureRange(ss, from, to);
            flags &= -9;
        }
        drawGlyphs(graphics, ss, startX, y, from, to, flags | 0x10);
    }

    /**
     * Wraps the word to width through the layout cache and draws from firstLine; it returns what
     * drawLinesFrom returns.
     */
    public static boolean drawWordIdWrapped(Graphics graphics, int wordId, int x, int y, int width, int height, int firstLine, int anchor) {
        return drawLinesFrom(graphics, expandedWord(wordId), wrapWordId(wordId, width), x, y, width, height, firstLine, anchor);
    }

    /**
     * Wraps each time without the cache.
     */
    public static boolean drawWrappedRange(Graphics graphics, short[] ss, int x, int y, int width, int height, int firstLine, int anchor) {
        return drawLinesFrom(graphics, ss, wrapLines(ss, width), x, y, width, height, firstLine, anchor);
    }

    /**
     * Draws the wrapped lines from firstLine down the box. Bit 2 centres the block vertically, bit
     * 32 pushes it to the bottom, and bits 1 and 8 centre or right-align each line by its stored
     * width.
     */
    public static boolean drawLinesFrom(Graphics graphics, short[] ss, short[] lines, int x, int y, int width, int height, int firstLine, int anchor) {
        // Lines are counted from the pairs after the four-entry header.
        int lineCount = (lines.length - 4) / 2;
        if (firstLine >= lineCount) return true;
        int currentX = x;
        int lineStep = baseline + lineHeightOverride;
        int from = 0;
        if ((anchor & 2) != 0) {
            // With height 100, three lines and a step of 12, spare is (100 - 36) / 2 = 32 and
            // drawing starts 32 pixels lower; when nothing is spare, half of height % step is
            // used.
            int spare = (height - lineCount * lineStep) / 2;
            if (spare > 0) {
                y += spare;
            } else {
                y += height % lineStep / 2;
            }
        }
        if ((anchor & 32) != 0) {
            int spare = height - lineCount * lineStep;
            if (spare > 0) {
                y += spare;
            } else {
                firstLine = lineCount - height / lineStep;
                if (firstLine < 0) {
                    firstLine = 0;
                }
            }
        }
        int centered = 0;
        int rightAligned = 0;
        // x moves to the middle or right edge of the box, and each line is then shifted left by
        // half or all of its own stored width.
        if ((anchor & 1) != 0) {
            currentX += width >> 1;
            centered = 1;
        } else if ((anchor & 8) != 0) {
            currentX += width;
            rightAligned = 1;
        }
        // A line is drawn only while its top stays at or above this y, the box bottom minus one
        // step.
        int bottom = height + (y - lineStep);
        if (firstLine != 0) {
            // The first character drawn is the one after the end index of the line before
            // firstLine.
            from = lines[2 * (firstLine - 1) + 4] + 1;
        }
        if (firstLine > 0) {
            // Apply sprite frame changes from the skipped lines
            int skipped = lines[2 * (firstLine - 1) + 4] + 1;
            for (int idx = 0; idx < skipped; idx++) {
                int code = ss[idx] & 0xffff;
                if (code == 65535 || code == 65534) continue;
                if (code == 65532) {
                    idx++;
                    drawSprite(ss[idx]);
                }
            }
        }
        for (int line = firstLine; line < lineCount; line++) {
            int shift = 0;
            int entry = 2 * line + 4;
            if (centered != 0) {
                shift = lines[entry + 1] / 2;
            }
            if (rightAligned != 0) {
                shift = lines[entry + 1];
            }
            // Anchor 20, TOP|LEFT, because alignment was already folded into the x passed in.
            drawGlyphs(graphics, ss, currentX - shift, y, from, lines[entry], 20);
            y += lineStep;
            // Returns false when lines remain but the next one would fall below the box, so the
            // caller knows more lines are left; it returns true when everything from firstLine was
            // drawn.
            if (y > bottom && line < lineCount - 1) {
                return false;
            }
            from = lines[entry] + 1;
        }
        return true;
    }

    /**
     * Plain words come straight from wordSlots; reference words are expanded on first use, and any
     * layout cached under that id is evicted because it was built for the old contents.
     */
    public static short[] expandedWord(int wordId) {
        if (wordSlots[wordId] == null) {
            int idx = findExpandedWord(wordId);
            if (expandedWords[idx] == null) {
                expandedWords[idx] = expandWord(idx);
                evictLayoutSlot(findLayoutSlot(expandedWordIds[idx], false));
            }
            return expandedWords[idx];
        } else {
            return wordSlots[wordId];
        }
    }

    /**
     * Converts a string to glyph indices by linear search of charTable; '\n' becomes 65534 (-2),
     * and "_W" or "_Y" become 65532 (-4) followed by frame 1 or 0. The result always has the same
     * length as the string, because each two-character pair fills two shorts.
     */
    public static short[] parseText(String s) {
        int length = s.length();
        char[] chars = s.toCharArray();
        short[] ss = new short[length];
        for (int idx = 0; idx < length; idx++) {
            char c = chars[idx];
            if (c == '\n') {
                ss[idx] = -2;
                continue;
            }
            if (idx < length - 1 && c == '_' && chars[idx + 1] == 'W') {
                ss[idx] = -4;
                ss[idx + 1] = 1;
                idx++;
                continue;
            }
            if (idx < length - 1 && c == '_' && chars[idx + 1] == 'Y') {
                ss[idx] = -4;
                ss[idx + 1] = 0;
                idx++;
                continue;
            }
            int charIdx = 0;
            do {
                if (charIdx >= charTable.length) break;
                if (c == charTable[charIdx]) {
                    ss[idx] = (short) (charIdx & 0xffff);
                    break;
                }
                charIdx++;
            } while (true);
            // One character missing from the table makes the whole result null.
            if (charIdx == charTable.length) return null;
        }
        return ss;
    }

    /**
     * Rebuilds the string form that parseText accepts; a null array gives an empty string.
     */
    public static String unparseText(short[] ss) {
        if (ss == null) {
            return "";
        }
        int length = ss.length;
        StringBuffer buffer = new StringBuffer();
        for (int idx = 0; idx < length; idx++) {
            int code = ss[idx] & 0xffff;
            if (code == 65534) {
                buffer.append('\n');
                continue;
            }
            if (code == 65532) {
                buffer.append('_');
                // Frame 1 is written back as "_W" and any other frame as "_Y".
                if ((ss[idx + 1] & 0xffff) == 1) {
                    buffer.append('W');
                } else {
                    buffer.append('Y');
                }
                idx++;
                continue;
            }
            buffer.append(charTable[code]);
        }
        return buffer.toString();
    }

    /**
     * The line count is the number of (end, width) pairs after the four-entry header.
     */
    public static int countLines(short[] ss, int width) {
        return (wrapText(ss, width).length - 4) / 2;
    }

    public static int countWordLines(int wordId, int width) {
        return (wrapWordId(wordId, width).length - 4) / 2;
    }

    public static String wordText(int wordId) {
        return unparseText(expandedWord(wordId));
    }

    public static int textWidth(String s) {
        return measureWidth(parseText(s));
    }

    public static int wordWidth(int wordId) {
        return measureWidth(expandedWord(wordId));
    }

    public static int getLineHeight() {
        return lineHeightOverride;
    }

    /**
     * Maps a position among the available pages to the page number that was read from the index.
     */
    public static int pageNumber(int index) {
        return pageNumbers[pageRecordIds[index]];
    }

    public static RecordStore openMainStore() {
        return openStore("ProjectNameRMS");
    }

    /**
     * Opens the named store without creating it if listRecordStores reports it, and otherwise
     * creates it; creating is also tried when listing or opening failed. Returns null when every
     * attempt failed.
     */
    public static RecordStore openStore(String name) {
        RecordStore store = null;
        String[] names = null;
        try {
            names = RecordStore.listRecordStores();
        } catch (Exception ignored) {
        }
        if (names != null) {
            try {
                int idx;
                for (idx = 0; idx < names.length; idx++) {
                    if (names[idx].compareTo(name) == 0) {
                        store = RecordStore.openRecordStore(name, false);
                        break;
                    }
                }
                if (idx == names.length) store = RecordStore.openRecordStore(name, true);
            } catch (Exception ignored) {
            }
        }
        if (store == null) {
            try {
                store = RecordStore.openRecordStore(name, true);
            } catch (Exception ignored) {
            }
        }
        try {
            // Record ids start at 1, so a new empty store gets an empty first record and
            // writeRecord's setRecord always has a target.
            if (store.getNextRecordID() == 1) {
                writeEmptyRecord(store);
            }
        } catch (Exception ignored) {
        }
        return store;
    }

    /**
     * Moves storeState from 1 to 2 on the next call; in state 2, one key mask calls
     * GameCanvas.stopGame and the other returns the state to 0.
     */
    public static void updateUrlState() {
        if (storeState == 1) {
            storeState = 2;
        }
        if (storeState == 2) {
            if (GameCanvas.isHeld(532480L)) {
                GameCanvas.stopGame();
            } else if (GameCanvas.isHeld(20512L)) {
                storeState = 0;
            }
        }
    }

    private static void writeEmptyRecord(RecordStore store) {
        try {
            for (int i = 0; i < 1; i++) store.addRecord(new byte[0], 0, 0);
        } catch (Exception ignored) {
        }
    }

    public static void noop() {
    }

    /**
     * Caller index 0 reads record id 1. The store is opened and closed on every call, and the
     * result is null when the store has failed or the read throws.
     */
    public static ByteArrayInputStream readRecord(int index) {
        index++;
        ByteArrayInputStream stream = null;
        if (storeFailed) {
            return null;
        }
        RecordStore store = openMainStore();
        try {
            byte[] record = store.getRecord(index);
            if (record != null) stream = new ByteArrayInputStream(record);
            store.closeRecordStore();
        } catch (Exception ignored) {
            try {
                store.closeRecordStore();
            } catch (Exception closeFailed) {
            }
        }
        return stream;
    }

    /**
     * Overwrites record index + 1 with the stream's bytes, opening and closing the store each
     * time.
     */
    public static boolean writeRecord(int index, ByteArrayOutputStream outputstream) {
        if (storeFailed) {
            return false;
        }
        boolean saved = false;
        index++;
        RecordStore store = null;
        try {
            byte[] data = outputstream.toByteArray();
            store = openMainStore();
            store.setRecord(index, data, 0, data.length);
            store.closeRecordStore();
            saved = true;
        } catch (Exception ignored) {
            try {
                if (store != null) store.closeRecordStore();
            } catch (Exception closeFailed) {
            }
        }
        // A single failure latches storeFailed, so all later reads and writes return at once;
        // storeState 1 starts the updateUrlState flow.
        storeFailed |= !saved;
        storeState = saved ? (byte) 0 : (byte) 1;
        return saved;
    }

    private static int[] soundFlags = {32768, 32769, 32770, 32771, 32772, 32773, 32774, 32775, 32776, 32777, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Indexed by sound id & 511; hasHigherPriority lets a playing sound win ties.
     */
    private static int[] soundPriorities = {9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9,
            9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9};
    /**
     * Applied by startPlayer: A for type 0 players, B for all others; loadSoundSettings may
     * replace them.
     */
    private static byte volumeLevelA = 100;
    private static byte volumeLevelB = 100;
    private static boolean playingA = true;
    /**
     * A gates ids with bit 32768 set, B gates all other ids, in playRequested.
     */
    private static boolean soundEnabledA = true;
    private static boolean soundEnabledB = true;
    private static boolean soundsSuspended = false;
    /**
     * Set while resumeSounds rebuilds players; every public entry point waits on it through
     * waitSoundReady.
     */
    private static boolean soundBusy = false;
    /**
     * Set during playSound so suspendSounds waits until slot allocation finishes.
     */
    private static boolean soundPlayPending = false;
    private static boolean soundPaused = false;
    /**
     * Eight player slots; the arrays below are parallel and indexed by the same slot.
     */
    private static Player[] players = new Player[8];
    private static InputStream[] playerStreams = new InputStream[8];
    private static int[] playerTypes = new int[8];
    private static int[] playerIds = new int[8];
    /**
     * Plays still to go for each slot; soundLoop counts it down each time a player stops, so a
     * negative count never reaches zero and repeats until stopped.
     */
    static int[] playerLoops = new int[8];
    private static byte[] activeCounts = new byte[2];
    /**
     * Slot of the last started id with bit 32768; playSound never reuses it, and suspend and
     * resume preserve it.
     */
    private static byte lastPlayerSlot = -1;
    private static int soundThreadDelay;
    private static int suspendedId = -1;
    private static int suspendedLoops;
    /**
     * Indexed by bits 13 and 14 of a sound id; types 2 and 3 are rejected before any player is
     * created.
     */
    private static String[] mimeTypes = {"audio/midi", "audio/x-wav"};
    /**
     * A bit-32768 request that arrived while suspended; resumeSounds replays it.
     */
    private static int pendingId = -1;
    private static int pendingLoops;
    static Thread soundThread;
    private static SoundRunner soundRunnable;
    private static int stopSlot = -1;
    /**
     * Handshake with soundLoop: threadHold asks the loop to keep sleeping, and threadIdle reports
     * that it has reached its sleep.
     */
    private static boolean threadIdle = false;
    private static boolean threadHold = false;

    private static boolean threadRunning;
    /**
     * Single-entry mailboxes read by soundLoop; -1 means empty, and writers wait until a pending
     * value is consumed.
     */
    static int requestedId = -1;
    static int requestedLoops = 0;
    static int stopRequest = -1;
    static int pauseRequest = -1;
    public static boolean soundInitialised = false;
    public static boolean canPause = true;
    public static boolean urlPending = false;
    private static boolean urlAvailable = false;
    static String urlToOpen = null;
    static String appInfoUrl;
    /**
     * The same pairs that parseText produces for "_W" and "_Y": a frame switch to frame 1 or 0.
     */
    static short[] lineBreakCode = {-4, 1};
    static short[] pageBreakCode = {-4, 0};

    /**
     * Forgets the slot entirely, so playSound treats it as free again.
     */
    private static void stopPlayerSlot(int slot) {
        playerIds[slot] = -1;
        playerTypes[slot] = -1;
        closePlayer(slot);
        playerLoops[slot] = 0;
        if (slot == lastPlayerSlot) lastPlayerSlot = -1;
    }

    private static void closePlayer(int slot) {
        try {
            if (players[slot] != null) {
                players[slot].close();
                players[slot] = null;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (playerStreams[slot] != null) {
                playerStreams[slot].close();
            }
        } catch (Throwable ignored) {
        }
        playerStreams[slot] = null;
    }

    /**
     * Volume is set before every start, so changes to the levels take effect on the next play;
     * errors are swallowed.
     */
    private static void startPlayer(int slot) {
        try {
            VolumeControl volumecontrol = (VolumeControl) ((Controllable) players[slot]).getControl("VolumeControl");
            if (volumecontrol != null) {
                if (playerTypes[slot] == 0) volumecontrol.setLevel(volumeLevelA);
                else volumecontrol.setLevel(volumeLevelB);
            }
            players[slot].start();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Opens resource "a" + (id & 511) and takes the MIME type from bits 13 and 14. For id 32771
     * that is "a3" and type 0, audio/midi. On failure the id is set to -1, which playSound reports
     * as -1.
     */
    private static void createPlayer(int slot) {
        try {
            playerStreams[slot] = GameCanvas.openResource(new StringBuffer().append("a").append(playerIds[slot] & 511).toString());
            playerTypes[slot] = playerIds[slot] >> 13 & 3;
            players[slot] = Manager.createPlayer(playerStreams[slot], mimeTypes[playerTypes[slot]]);
            players[slot].prefetch();
        } catch (Throwable throwable) {
            playerIds[slot] = -1;
            closePlayer(slot);
        }
    }

    private static void rewindPlayer(int slot) {
        try {
            players[slot].setMediaTime(0L);
        } catch (Throwable ignored) {
        }
    }

    private static void resetPlayerTime(int slot) {
        try {
            players[slot].setMediaTime(0L);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stops but keeps the player prefetched for reuse, clears its loop count and cancels a pending
     * replay of the same id.
     */
    private static void stopAndResetPlayer(int slot) {
        try {
            players[slot].stop();
        } catch (Throwable ignored) {
        }
        playerLoops[slot] = 0;
        if (pendingId == playerIds[slot]) {
            pendingId = -1;
        }
    }

    /**
     * Counts started players per type and marks empty slots with id -1.
     */
    private static void countActivePlayers() {
        for (int idx = 0; idx < 2; idx++) activeCounts[idx] = 0;
        for (int idx = 0; idx < 8; idx++) {
            if (players[idx] != null) {
                if (players[idx].getState() == 400) activeCounts[playerTypes[idx]]++;
            } else {
                playerIds[idx] = -1;
            }
        }
    }

    /**
     * Spins until soundLoop reaches its sleep, then keeps it parked until unlockSoundThread.
     */
    private static void lockSoundThread() {
        threadHold = true;
        while (!threadIdle) {
            try {
                Thread.sleep(1L);
            } catch (Exception ignored) {
            }
        }
    }

    private static void unlockSoundThread() {
        threadHold = false;
    }

    /**
     * Marks every slot free before the thread starts, so the first playSound finds free slots.
     */
    public static void startSoundThread() {
        soundInitialised = true;
        soundThreadDelay = 19;
        for (int idx = 0; idx < 8; idx++) playerIds[idx] = -1;
        soundRunnable = new SoundRunner(GameCanvas.instance);
        soundThread = new Thread(soundRunnable);
        soundThread.start();
    }

    /**
     * Returns a prefetched slot for soundId without starting it: a non-playing slot that already
     * holds this id is reused, otherwise the first empty slot, otherwise the last idle slot found,
     * which is cleared first. Returns -1 when suspended or on creation failure, and 0 for type 2
     * or 3 ids.
     */
    public static int playSound(int soundId) {
        soundPlayPending = true;
        waitSoundReady();
        if (soundsSuspended) {
            soundPlayPending = false;
            return -1;
        }
        if ((soundId >> 13 & 3) >= 2) {
            soundPlayPending = false;
            return 0;
        }
        int freeSlot = -1, reuseSlot = -1;
        int idx;
        for (idx = 0; idx < 8; idx++) {
            if (players[idx] == null) {
                if (freeSlot < 0) freeSlot = idx;
            } else if (players[idx].getState() != 400 && idx != lastPlayerSlot) {
                reuseSlot = idx;
                if (playerIds[idx] == soundId) break;
            }
        }
        if (idx < 8) {
            soundPlayPending = false;
            return idx;
        }
        int slot;
        if (freeSlot >= 0) slot = freeSlot;
        else {
            slot = reuseSlot;
            stopPlayerSlot(slot);
        }
        playerIds[slot] = soundId;
        createPlayer(slot);
        if (playerIds[slot] < 0) slot = -1;
        soundPlayPending = false;
        return slot;
    }

    /**
     * Posts a play request for soundLoop, waiting until any earlier request was taken. While
     * suspended, only bit-32768 ids are kept, to be replayed by resumeSounds.
     */
    public static void requestSound(int soundId, int loopCount) {
        waitSoundReady();
        if (soundsSuspended) {
            if ((soundId & 32768) != 0) {
                pendingId = soundId;
                pendingLoops = loopCount;
            }
            return;
        }
        while (requestedId >= 0) {
            try {
                Thread.sleep(1L);
            } catch (Exception ignored) {
            }
        }
        requestedLoops = loopCount;
        requestedId = soundId;
    }

    /**
     * Runs on the sound loop. Only the first started player is compared: a bit-32768 request
     * yields to it on equal or higher priority, while a repeat of a playing non-bit-32768 id just
     * rewinds it. The sound is skipped when its group is disabled.
     */
    public static void playRequested(int soundId, int loopCount) {
        if (soundsSuspended) {
            if ((soundId & 32768) != 0) {
                pendingId = soundId;
                pendingLoops = loopCount;
            }
            return;
        }
        if ((soundId >> 13 & 3) >= 2) return;
        countActivePlayers();
        int isSticky = (soundId & 32768) != 0 ? 1 : 0;
        if (isSticky != 0 && !soundEnabledA || isSticky == 0 && !soundEnabledB) return;
        int idx;
        for (idx = 0; idx < 8 && (players[idx] == null || players[idx].getState() != 400); idx++) {
        }
        if (idx != 8) {
            if (isSticky != 0) {
                if (hasHigherPriority(playerIds[idx], soundId)) return;
                stopAndResetPlayer(idx);
            } else {
                if (playerIds[idx] == soundId) {
                    rewindPlayer(idx);
                    return;
                }
                if (hasHigherPriority(playerIds[idx], soundId)) return;
                stopAndResetPlayer(idx);
            }
        }
        int slot = playSound(soundId);
        if (slot < 0) return;
        // Remembers the slot of bit-32768 sounds for suspend, resume and partial stops.
        if (isSticky != 0) lastPlayerSlot = (byte) slot;
        playerLoops[slot] = loopCount;
        startPlayer(slot);
    }

    public static void waitSoundReady() {
        while (soundBusy) {
            try {
                Thread.sleep(1L);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Recreates players for every slot that still has an id, restarts the remembered bit-32768
     * sound if it had plays left, releases the thread parked by suspendSounds, and then replays
     * any request saved while suspended.
     */
    public static void resumeSounds() {
        if (soundsSuspended) {
            soundBusy = true;
            soundsSuspended = false;
            for (int idx = 0; idx < 8; idx++) {
                if (playerIds[idx] >= 0) createPlayer(idx);
            }
            if (suspendedId >= 0 && suspendedLoops != 0) {
                // The remaining loop count is set after start, but soundLoop sees it before the
                // player can finish, so the countdown still applies.
                startPlayer(lastPlayerSlot);
                playerLoops[lastPlayerSlot] = suspendedLoops;
            }
            unlockSoundThread();
            soundBusy = false;
            if (pendingId >= 0) {
                requestSound(pendingId, pendingLoops);
                pendingId = -1;
            }
        }
    }

    public static void stopAllSounds() {
        stopSounds(true);
    }

    /**
     * With stopAll false, the remembered bit-32768 slot keeps playing and every other slot is
     * cleared; with true, all slots are cleared and nothing is left to resume.
     */
    public static void stopSounds(boolean stopAll) {
        pendingId = -1;
        waitSoundReady();
        if (soundsSuspended) return;
        lockSoundThread();
        for (int idx = 0; idx < 8; idx++) {
            if ((idx == lastPlayerSlot && !stopAll) || players[idx] == null) continue;
            stopPlayerSlot(idx);
        }
        if (stopAll) {
            lastPlayerSlot = -1;
            suspendedId = -1;
        }
        unlockSoundThread();
        System.gc();
    }

    /**
     * Waits for any allocation in progress, then parks the loop, drops an unconsumed request,
     * remembers the bit-32768 sound's id and plays left (one fewer when positive, counting the
     * current play), and closes all players while keeping their ids. The thread stays parked until
     * resumeSounds.
     */
    public static void suspendSounds() {
        while (soundPlayPending) {
            try {
                Thread.sleep(1L);
            } catch (Exception ignored) {
            }
        }
        waitSoundReady();
        if (!soundsSuspended) {
            soundsSuspended = true;
            lockSoundThread();
            requestedId = -1;
            int unusedSlot = -1;
            if (lastPlayerSlot >= 0) {
                suspendedLoops = playerLoops[lastPlayerSlot];
                if (suspendedLoops > 0) suspendedLoops--;
                suspendedId = playerIds[lastPlayerSlot];
            }
            for (int idx = 0; idx < 8; idx++) closePlayer(idx);
        }
    }

    /**
     * Stops every started player and zeroes the loops of idle ones, then forgets the remembered
     * bit-32768 sound.
     */
    public static void stopFinishedSounds() {
        if (!soundsSuspended) {
            lockSoundThread();
            for (int idx = 0; idx < 8; idx++) {
                if (playerIds[idx] < 0) continue;
                if (players[idx].getState() == 400) stopAndResetPlayer(idx);
                else playerLoops[idx] = 0;
            }
            lastPlayerSlot = -1;
            suspendedId = -1;
            unlockSoundThread();
        }
    }

    /**
     * Posts a stop request for soundLoop; it is ignored while suspended unless it names the
     * suspended sound, and a repeat of the pending stop is not queued twice.
     */
    public static void stopSoundId(int soundId) {
        if (pendingId == soundId) pendingId = -1;
        if (soundsSuspended && soundId != suspendedId) return;
        if (stopRequest == soundId) return;
        while (stopRequest >= 0) {
            try {
                Thread.sleep(1L);
            } catch (Exception ignored) {
            }
        }
        stopRequest = soundId;
    }

    /**
     * Started players with the id are stopped; idle ones just lose their remaining repeats.
     */
    public static void stopLoopingId(int soundId) {
        for (int idx = 0; idx < 8; idx++) {
            if (playerIds[idx] == soundId) {
                if (players[idx].getState() == 400) stopAndResetPlayer(idx);
                else playerLoops[idx] = 0;
            }
        }
    }

    /**
     * Lets a started player finish its current play and then stop: a count of 1 becomes 0 at the
     * next countdown without a restart.
     */
    public static void markSoundDone(int soundId) {
        for (int idx = 0; idx < 8; idx++) {
            if (playerIds[idx] == soundId) {
                if (players[idx].getState() == 400) playerLoops[idx] = 1;
                else playerLoops[idx] = 0;
            }
        }
    }

    /**
     * A non-negative id matches exactly; -3 matches only started bit-32768 sounds, and any other
     * negative value matches any started player.
     */
    public static boolean isSoundPlaying(int soundId) {
        for (int idx = 0; idx < 8; idx++) {
            if (players[idx] != null && players[idx].getState() == 400) {
                if (soundId >= 0) {
                    if (soundId == playerIds[idx]) return true;
                } else {
                    if (soundId == -1) return true;
                    if (soundId != -3) return true;
                    if ((playerIds[idx] & 32768) != 0) return true;
                }
            }
        }
        return false;
    }

    /**
     * Each pass serves one stop, one pause and one play request, then restarts stopped players
     * that have plays left, then sleeps 20 ms. While threadHold is set it keeps sleeping with
     * threadIdle true, so locked callers can change the arrays.
     */
    public static void soundLoop() {
        threadRunning = true;
        do {
            if (stopRequest >= 0) {
                stopLoopingId(stopRequest);
                if (stopRequest == requestedId) requestedId = -1;
                stopRequest = -1;
            }
            if (pauseRequest >= 0) {
                markSoundDone(pauseRequest);
                if (pauseRequest == requestedId) requestedId = -1;
                pauseRequest = -1;
            }
            if (requestedId >= 0) {
                int pendingReq = requestedId;
                int reqLoops = requestedLoops;
                requestedId = -1;
                playRequested(pendingReq, reqLoops);
            }
            for (int idx = 0; idx < 8; idx++) {
                // Plays left are counted down when a player is found stopped; with a count of 3
                // the sound restarts twice and ends after three plays.
                if (players[idx] == null || players[idx].getState() == 400 || playerLoops[idx] == 0) continue;
                playerLoops[idx]--;
                if (playerLoops[idx] != 0) restartPlayer(idx);
            }
            if (lastPlayerSlot >= 0) {
                if (players[lastPlayerSlot] != null) {
                    // playingA records whether the remembered bit-32768 sound is still started.
                    playingA = players[lastPlayerSlot].getState() == 400;
                } else playingA = false;
            }
            threadIdle = true;
            do {
                try {
                    Thread.sleep(20L);
                } catch (Exception ignored) {
                }
                threadIdle = false;
                if (threadHold) threadIdle = true;
            } while (threadIdle);
        } while (threadRunning);
    }

    private static void restartPlayer(int slot) {
        resetPlayerTime(slot);
        startPlayer(slot);
    }

    public static void noopSound(int value) {
    }

    public static void setSoundEnabledDefault(boolean aFlag, boolean bFlag) {
        setSoundEnabled(aFlag, bFlag, true);
    }

    /**
     * Setting stopFinished first stops current sounds, so newly disabled groups go quiet.
     */
    public static void setSoundEnabled(boolean aFlag, boolean bFlag, boolean stopFinished) {
        if (stopFinished) stopFinishedSounds();
        soundEnabledA = aFlag;
        soundEnabledB = bFlag;
    }

    /**
     * True when the playing sound's priority is at least the new one's, so ties keep the playing
     * sound.
     */
    static boolean hasHigherPriority(int playerId, int soundId) {
        return soundPriorities[playerId & 511] >= soundPriorities[soundId & 511];
    }

    public static boolean isUrlAvailable() {
        return urlAvailable;
    }

    public static boolean isUrlPending() {
        return urlPending;
    }

    /**
     * Hands the queued link to MIDlet.platformRequest once and clears it, so a second call does
     * nothing until queueUrl runs again.
     */
    public static void openUrl() {
        if (urlToOpen != null) {
            String s = urlToOpen;
            urlToOpen = null;
            try {
                urlPending = true;
                ((MIDlet) GameCanvas.midlet).platformRequest(s);
                Thread.sleep(500L);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A missing MIDlet-Info-URL property throws on trim and leaves the link unavailable.
     */
    public static void readAppInfoUrl() {
        try {
            appInfoUrl = ((MIDlet) GameCanvas.midlet).getAppProperty("MIDlet-Info-URL").trim();
            if (appInfoUrl.length() > 0) urlAvailable = true;
        } catch (Exception ignored) {
            urlAvailable = false;
        }
    }

    public static void queueUrl() {
        if (urlAvailable) urlToOpen = appInfoUrl;
    }

    /**
     * Resource "c.p" holds volume A, volume B, one skipped byte and a short auto-pause time; zero
     * values keep the defaults (100, 100 and -1), and readExtraSettings gets the stream positioned
     * after them.
     */
    public static void loadSoundSettings() {
        GameCanvas.idleTimeout = -1;
        try {
            DataInputStream dis = GameCanvas.openResource("c.p");
            byte volumeA = dis.readByte();
            if (volumeA != 0) volumeLevelA = volumeA;
            byte volumeB = dis.readByte();
            if (volumeB != 0) volumeLevelB = volumeB;
            dis.readByte();
            short pauseMillis = dis.readShort();
            if (pauseMillis != 0) GameCanvas.idleTimeout = pauseMillis;
            readExtraSettings(dis);
            dis.close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Clears the canvas to black, switches to pack 1 with its default spacing and frame
     * 0, and draws word 1 from its first line in a box 10 narrower and 20 lower than the canvas, centred both ways (anchor 3).
     */
    public static void drawScreen(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        graphics.setColor(16777215);
        selectPack(1);
        drawSprite(0);
        drawWordIdWrapped(graphics, 1, 5, 0, GameCanvas.canvasWidth - 10, GameCanvas.canvasHeight - 20, 0, 3);
    }

    public static void noopInit() {
    }

    /**
     * For two scene states it also stops the two bit-32768 sounds 32776 and 32777.
     */
    public static void resetAfterSave() {
        GameCanvas.resetMenuCursor = true;
        if (90 == GameCanvas.gameState && 0 != BattleScene.messageMode) {
            BattleScene.messageMode = 0;
        }
        GameCanvas.resetKeys();
        if (50 == GameCanvas.gameState || 56 == GameCanvas.gameState) {
            stopSoundId(32776);
            stopSoundId(32777);
        }
    }

    /**
     * Returns the glyph text for reference index 0 to 15, as used by expandWord: most cases parse
     * a short label, 12 and 13 return the frame-switch pairs, and 0 returns word 3. Indices with
     * no case give an empty array.
     */
    public static short[] getSettingText(int index) {
        String s = "";
        switch (index) {
        default:
            break;

        case 0:
            return expandedWord(3);

        case 1:
            s = "[2]";
            break;

        case 2:
            s = "[8]";
            break;

        case 3:
            s = "[4]";
            break;

        case 4:
            s = "[6]";
            break;

        case 5:
            s = "[5]";
            break;

        case 6:
            s = "[7]";
            break;

        case 7:
            s = "[1]";
            break;

        case 8:
            s = "[*]";
            break;

        case 9:
            s = "[#]";
            break;

        case 10:
            String version = "";
            try {
                version = ((MIDlet) GameCanvas.midlet).getAppProperty("MIDlet-Version").trim();
            } catch (Exception ignored) {
            }
            boolean hasInternal = true;
            String internalVersion = "";
            try {
                internalVersion = ((MIDlet) GameCanvas.midlet).getAppProperty("Internal-Version").trim();
            } catch (Exception ignored) {
                hasInternal = false;
            }
            // The app version is joined with the internal version only when that property exists
            // and is not blank.
            if (hasInternal && internalVersion.length() > 0) s = new StringBuffer().append(version).append(", ").append(internalVersion).toString();
            else s = version;
            break;

        case 12:
            return pageBreakCode;

        case 13:
            return lineBreakCode;

        case 14:
            s = "[0]";
            break;

        case 15:
            s = "\u00b6";
            break;
        }
        return parseText(s);
    }

    /**
     * Uses the platform font directly, so it works even when no glyph pack is loaded.
     */
    public static void drawErrorScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        graphics.setColor(16777215);
        graphics.drawString("error saving message", 10, 10, 0);
    }

    /**
     * Called by loadSoundSettings with the stream positioned after the fixed fields; it reads
     * nothing.
     */
    public static void readExtraSettings(DataInputStream stream) {
    }

    private Renderer() {
    }

}

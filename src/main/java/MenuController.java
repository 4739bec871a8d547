/*
 * Lays out wrapped text and images into scrollable line entries, draws the visible part, and turns
 * touches on screen rectangles into key presses. buildLines must run first: it fills the parallel
 * line arrays that drawLines and adjustScroll read. initMenuItems creates a pool of touch
 * rectangles. layoutByState (scene 50 menus) or layoutByMode (other scenes) then decides how many
 * rectangles are live, where they sit and which action each carries. updateItems runs once per
 * frame. It compares StreamOpener's pointer with those rectangles and either presses a key after a
 * short countdown, records the action under a held pointer, or holds and releases keys directly in
 * scene 90.
 */
import javax.microedition.lcdui.Graphics;

final class MenuController {
    static int[][] glyphTable = {
        { 0, 103, 103, 103, 103, 103, 103, 103, 103, 103, 103 },
        { 4, 103, 36, 19, 9, 103, 103, 103, 103, 103 },
        { 9, 103, 27, 4402, 28, 29, 30, 31, 9, 9, 103, 103 },
        { 6, 103, 36, 38, 209, 9, 11, 103, 103, 103, 103 },
        { 9, 103, 44, 45, 46, 29, 47, 48, 9, 11, 103, 103, 103 },
        { 4, 48, 92, 9, 11, 103, 103, 103, 103, 103, 103 },
        { 5, 40, 22, 23, 9, 9, 103, 103, 103, 103, 103 },
        { 5, 41, 22, 23, 9, 9, 103, 103, 103, 103, 103 },
        { 5, 42, 22, 23, 9, 9, 103, 103, 103, 103, 103 },
        { 8, 103, 101, 102, 36, 30, 33, 9, 9, 103, 103, 103, 103 },
        { 5, 43, 22, 23, 9, 9, 103, 103, 103, 103, 103 },
        { 4, 46, 62, 9, 11, 103, 103, 103, 103, 103, 103 },
        { 4, 47, 90, 9, 11, 103, 103, 103, 103, 103, 103 },
        { 5, 103, 100, 99, 9, 11, 103, 103, 103, 103, 103, 103 },
        { 4, 103, 103, 9, 11, 103, 103, 103, 103, 103, 103 },
        { 5, 210, 22, 23, 9, 9, 103, 103, 103, 103, 103 },
        { 4, 44, 49, 9, 11, 103, 103, 103, 103, 103, 103 },
        { 4, 45, 50, 9, 11, 103, 103, 103, 103, 103, 103 },
        { 5, 295, 22, 23, 9, 9, 103, 103, 103, 103, 103 },
        { 4, 29, 51, 9, 11, 103, 103, 103, 103, 103, 103 } };

    static byte[][] glyphFlags = {
        { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 4, 0, 5, 1, 0, 0, 0, 0, 0, 0 },
        { 9, 0, 15, 11, 21, 7, 8, 10, 1, 0, 0, 0, 0 },
        { 6, 0, 5, 12, 23, 1, 2, 0, 0, 0, 0 },
        { 9, 0, 25, 26, 18, 20, 19, 9, 1, 2, 0, 0, 0 },
        { 4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0 },
        { 5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0 },
        { 5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0 },
        { 5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0 },
        { 8, 0, 16, 17, 5, 8, 14, 1, 0, 0, 0, 0, 0 },
        { 5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0 },
        { 4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0 },
        { 4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0 },
        { 5, 0, 15, 22, 1, 2, 0, 0, 0, 0, 0, 0 },
        { 4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0 },
        { 5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0 },
        { 4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0 },
        { 4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0 },
        { 5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0 },
        { 4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0 } };

    /**
     * Width given to buildLines. Text is wrapped to this width, and drawLines clips to it.
     */
    private static int viewWidth;

    /**
     * Height given to buildLines. buildLines replaces it with the content height when the content
     * fits, so drawLines never draws past the content.
     */
    static int viewHeight;

    /**
     * Scroll position in content pixels. buildLines resets it to 0, and adjustScroll moves it one
     * row step at a time.
     */
    static int scrollOffset;

    /**
     * Sheet that drawLines uses for image entries. It is the source last passed to buildLines.
     */
    private static SpriteSheet textSource;

    /**
     * Number of used entries in the five parallel line arrays. Every array index below lineCount
     * describes one drawable line.
     */
    static int lineCount;

    /**
     * Horizontal indent added when an entry is drawn. It is 0 except for text lines placed beside
     * an image, which are indented by that image's offset.
     */
    private static int[] lineXOffsets;

    /**
     * Vertical position of each entry in content coordinates, which drawLines uses as the
     * bottom-anchored draw position. For an image it is the image's bottom edge. For text it is
     * the row top plus half a row step plus half of GameController.rowHeight.
     */
    private static int[] lineYs;

    /**
     * For text entries, the id whose glyph string drawLines fetches with Engine.getGlyph. Image
     * entries do not write it.
     */
    private static int[] lineImageIds;

    /**
     * First glyph index of a text line within its full string, or -1 to mark an image entry.
     */
    private static int[] lineIndices;

    /**
     * For text entries, the last glyph index of the line, inclusive, in full-string terms. For
     * image entries, the frame id drawn from textSource.
     */
    private static int[] lineGlyphs;

    /**
     * Row step, equal to StreamOpener.sprites[60].advances[23]. It is set once buildLines has
     * finished.
     */
    private static int lineHeight;

    /**
     * Content height minus viewHeight, computed by buildLines. A value of zero or less means
     * everything fits, and viewHeight has then been shrunk to the content height.
     */
    static int overflowHeight;

    /**
     * Pool of 24 touch rectangles reused by every layout. Only the first itemCount entries are
     * live. Entries past that keep their stale values.
     */
    private static MenuItem[] menuItems;

    /**
     * Live rectangles in menuItems. Whenever layoutButtons has run, the last two are the bottom
     * soft buttons.
     */
    private static int itemCount;

    /**
     * Countdown in updateItems calls: -1 or 0 means idle. pendingAction fires on the call where
     * the count drops to 1. While it is positive, touch handling is skipped, except in scene 90.
     */
    static int pendingTimer = -1;

    /**
     * Action code that updateItems turns into a StreamOpener.pressKey call once pendingTimer
     * reaches 1.
     */
    static int pendingAction;

    /**
     * Action of a rectangle under a pointer that is down (state 1 or 2) during this updateItems
     * call. It is reset to -1 at the start of every call, so it never survives a frame.
     */
    static int queuedAction = -1;

    /**
     * Scene 90 only: bitmask of keys held by touch during the previous frame. Bits 1, 2, 4 and 8
     * are the pad directions, 16 is action 11, 64 is action 9 and 128 is action 10. This lets the
     * next frame release exactly those keys.
     */
    private static int pressedKeys = 0;

    /**
     * Set to 5 when action 11 is touched while GameWorld.currentStage is 4 or 9. This class never
     * clears it.
     */
    static int pendingCommand;

    /**
     * Set on the frame where bit 16 of pressedKeys turns on. This class only sets it and never
     * resets it to false.
     */
    static boolean justPressedA;

    /**
     * Set on the frame where bit 64 of pressedKeys turns on. This class only sets it and never
     * resets it to false.
     */
    static boolean justPressedB;

    /**
     * Scene 90 only: cleared at the start of each scene-90 update, then set while the action-8
     * rectangle is held.
     */
    static boolean wantsRedraw;

    /**
     * Set on the frame where bit 128 of pressedKeys turns on. This class only sets it and never
     * resets it to false.
     */
    static boolean justPressedD;

    /**
     * Appends one image entry and returns the position just below it. The low 24 bits of the code
     * give the frame id. The stored y is the bottom edge, x plus the frame's advance: for example,
     * x 32 and advance 40 give 72. That value becomes the caller's new running position.
     */
    private static int addImageLine(int[] codes, SpriteSheet source, int index,
            int x) {
        // The high bits were already tested by buildLines to choose this path, so they are masked
        // off to leave the id.
        int id = codes[index] & 0xffffff;
        lineXOffsets[lineCount] = 0;
        lineYs[lineCount] = x + source.advances[id];
        // -1 tells drawLines to draw this entry from textSource rather than as text.
        lineIndices[lineCount] = -1;
        lineGlyphs[lineCount] = id;
        lineCount++;
        return x + source.advances[id];
    }

    /**
     * Wraps one text code into line entries and returns the position after the last row, advancing
     * by one row step per line. With a positive prefixWidth, the first lines are narrowed and
     * indented beside an image and capped by limit. The rest of the string is then re-wrapped at
     * full width. Stored glyph indices always refer to the full string returned by
     * Engine.getGlyph(id).
     */
    private static int addTextLine(int[] codes, int index, int x, int prefixWidth,
            int limit) {
        int id = codes[index] & 0xffffff;
        short[] glyphs = Engine.getGlyph(id);
        int startIndex = 0;
        if (prefixWidth > 0) {
            // lines placed beside an image are narrowed by the image width
            short[] cells = Engine.cropGlyph(glyphs, viewWidth - prefixWidth);
            // The cropGlyph result is read from index 4 in pairs, and the first value of each pair
            // is the last glyph index of one wrapped line. So (length - 4) / 2 is the number of
            // lines.
            int count = (cells.length - 4) / 2;
            int pos = 4;
            int prevEnd = 0;
            // No more than limit / step lines may sit beside the image. For example, limit 48 and
            // step 16 allow 3 lines, even if the narrowed text would wrap into 5.
            if (count * StreamOpener.sprites[60].advances[23] > limit) {
                count = limit / StreamOpener.sprites[60].advances[23];
            }
            // x arrives at the image's bottom edge. Moving back count rows makes the beside lines
            // end level with that edge, and the loop below brings x back to exactly the bottom
            // edge.
            x -= count * StreamOpener.sprites[60].advances[23];
            for (int n = 0; n < count; n++) {
                lineImageIds[lineCount] = id;
                lineXOffsets[lineCount] = prefixWidth;
                // Row top plus half a step plus half of rowHeight. For example, x 0, step 16 and
                // rowHeight 12 give 8 + 6 = 14.
                lineYs[lineCount] = x + StreamOpener.sprites[60].advances[23] / 2 + GameController.rowHeight
                        / 2;
                // prevEnd starts at 0 and then becomes one past the previous line's last index, so
                // consecutive lines cover the string without gaps or overlap.
                lineIndices[lineCount] = prevEnd;
                short end = cells[pos];
                lineGlyphs[lineCount] = end;
                prevEnd = end + 1;
                x += StreamOpener.sprites[60].advances[23];
                lineCount++;
                pos += 2;
            }
            // The text not yet placed is copied into its own array so that the second cropGlyph
            // call wraps it at full viewWidth. startIndex remembers where it began in the full
            // string.
            short[] fullGlyph = Engine.getGlyph(id);
            glyphs = new short[fullGlyph.length - prevEnd];
            for (int n = 0; n < glyphs.length; n++) {
                glyphs[n] = fullGlyph[prevEnd + n];
            }
            startIndex = prevEnd;
        }
        // Plain text enters here directly with startIndex 0. On this path limit is not consulted,
        // and every wrapped line is kept.
        short[] cells = Engine.cropGlyph(glyphs, viewWidth);
        int count = (cells.length - 4) / 2;
        int pos = 4;
        int prevEnd = 0;
        for (int n = 0; n < count; n++) {
            lineImageIds[lineCount] = id;
            lineXOffsets[lineCount] = 0;
            lineYs[lineCount] = x + StreamOpener.sprites[60].advances[23] / 2 + GameController.rowHeight / 2;
            // Indices are shifted back into full-string terms. For example, with startIndex 20, a
            // first line ending at 14 in the copied array is stored as 20..34.
            lineIndices[lineCount] = startIndex + prevEnd;
            short end = cells[pos];
            lineGlyphs[lineCount] = startIndex + end;
            prevEnd = end + 1;
            x += StreamOpener.sprites[60].advances[23];
            lineCount++;
            pos += 2;
        }
        return x;
    }

    /**
     * Converts a list of codes into line entries for drawLines. It sets the view size, clears
     * lineCount and scrollOffset, and allocates fresh 1024-entry arrays, so one build holds at
     * most that many entries. x accumulates the content height as codes are consumed. Some flagged
     * codes take two slots: an image and the text shown beside it. Afterwards overflowHeight tells
     * whether scrolling is needed.
     */
    static void buildLines(int[] codes, SpriteSheet source, int width, int height) {
        textSource = source;
        viewWidth = width;
        viewHeight = height;
        lineCount = 0;
        scrollOffset = 0;
        // Counts only images of the 0x4000000 kind. The overflow formula subtracts these because
        // their rows are already covered by their text and by extra.
        int imageCount = 0;
        int x = 0;
        int index = 0;
        // spaces counts blank lines, which add height but no entry. extra collects the part of a
        // tall image's height that is not a whole row step.
        int spaces = 0;
        int extra = 0;
        lineImageIds = new int[1024];
        lineXOffsets = new int[1024];
        lineYs = new int[1024];
        lineIndices = new int[1024];
        lineGlyphs = new int[1024];
        // -1 is an empty line; the high bits mark an image, alone or followed by text beside it
        while (index < codes.length) {
            // A blank line moves the position down one row and is remembered in spaces for the
            // overflow total.
            if (codes[index] == -1) {
                x += StreamOpener.sprites[60].advances[23];
                index++;
                spaces++;
            } else if ((codes[index] & 0x1000000) != 0) {
                x = addImageLine(codes, source, index, x);
                index++;
            } else if ((codes[index] & 33554432) != 0) {
                int id = codes[index] & 0xffffff;
                int after = addImageLine(codes, source, index, x);
                index++;
                x = addTextLine(codes, index, after, source.offsets[id], StreamOpener.sprites[60].advances[23]);
                index++;
            } else if ((codes[index] & 67108864) != 0) {
                int id = codes[index] & 0xffffff;
                int after = addImageLine(codes, source, index, x);
                index++;
                int steps = source.advances[id] / StreamOpener.sprites[60].advances[23];
                if (steps == 0) {
                    steps = 1;
                } else {
                    extra += source.advances[id] % StreamOpener.sprites[60].advances[23];
                }
                x = addTextLine(codes, index, after, source.offsets[id], steps * StreamOpener.sprites[60].advances[23]);
                index++;
                imageCount++;
            } else {
                // Ordinary text at full width, with no indent and no row cap.
                x = addTextLine(codes, index, x, 0, 0);
                index++;
            }
        }
        lineHeight = StreamOpener.sprites[60].advances[23];
        // For example: 11 entries (one of them a 0x4000000 image), 2 blank lines, step 16 and
        // extra 8 give (11 - 1 + 2) * 16 + 8 = 200. With viewHeight 240 the result is -40.
        overflowHeight = (lineCount - imageCount + spaces) * lineHeight + extra
                - viewHeight;
        if (overflowHeight <= 0) {
            // When everything fits, the view shrinks to the content height, so drawLines' lower
            // bound stops at the last line.
            viewHeight = x;
        }
    }

    /**
     * Draws the entries near scroll position scroll, with content origin at (x, y), clipped to
     * viewWidth by viewHeight. Entries are visited in build order. The walk starts at the first
     * one whose lineYs reaches scroll and stops at the first one that lies below the view.
     */
    static void drawLines(Graphics graphics, int x, int y, int scroll) {
        int start;
        // This empty loop only advances start. It stops at the first entry whose lineYs is not
        // above the scroll position.
        for (start = 0; start < lineCount && lineYs[start] < scroll; start++) {
        }
        short[] glyphs = null;
        int imageId = -1;
        for (; start < lineCount && lineYs[start] - scroll <= viewHeight; start++) {
            // The clip is set again for every entry, so each draw starts from the view rectangle
            // whatever the previous draw left behind.
            graphics.setClip(x, y, viewWidth, viewHeight);
            if (lineIndices[start] == -1) {
                // An image entry is drawn only if a full row step fits above its bottom inside the
                // view, that is, lineYs - scroll >= step. For example, scroll 40, lineYs 50 and
                // step 16 give 10 < 16, so the entry is skipped.
                if (y + lineYs[start] - scroll - StreamOpener.sprites[60].advances[23] >= y) {
                    textSource.drawGlyph(graphics, lineGlyphs[start], x + lineXOffsets[start], y + lineYs[start] - scroll, 0);
                }
            } else if (y + lineYs[start] - scroll - GameController.rowHeight >= y) {
                // Consecutive lines of the same string share one Engine.getGlyph lookup. imageId
                // starts at -1, so the first text line always fetches.
                if (imageId != lineImageIds[start]) {
                    glyphs = Engine.getGlyph(imageId = lineImageIds[start]);
                }
                // Draws glyphs lineIndices through lineGlyphs of the string. Anchor 36 equals
                // Graphics.BOTTOM | Graphics.LEFT, which matches lineYs being a bottom position.
                Engine.drawGlyph(graphics, glyphs, x + lineXOffsets[start],  y + lineYs[start] - scroll, lineIndices[start], lineGlyphs[start], 36);
            }
        }
    }

    /**
     * Moves scrollOffset by one row step for each scroll key StreamOpener reports as pressed or
     * held. The forward key (262400) adds a step and the back key (131076) subtracts one. If both
     * are reported in the same call, the two steps cancel out.
     */
    static void adjustScroll() {
        // Because && short-circuits, the += runs only when the key test passes. The upper limit is
        // overflowHeight, the content height beyond the view, or 0 when everything fits.
        if ((StreamOpener.isKeyPressed(262400L, 262400L)
                || StreamOpener.isKeyDown(262400L, 262400L)) && (scrollOffset += StreamOpener.sprites[60].advances[23]) > overflowHeight) {
            scrollOffset = overflowHeight > 0 ? overflowHeight : 0;
        }
        // The subtraction likewise runs only for a pressed or held key, and the result is clamped
        // so it never goes below 0.
        if ((StreamOpener.isKeyPressed(131076L, 131076L)
                || StreamOpener.isKeyDown(131076L, 131076L))
                && (scrollOffset -= StreamOpener.sprites[60].advances[23]) < 0) {
            scrollOffset = 0;
        }
    }

    /**
     * Must run before any layout method or updateItems, because they all index into menuItems. The
     * largest fixed layout here uses 16 slots. Menu kind 0 uses visibleRowCount + 4, which has to
     * stay within the 24 created.
     */
    public static void initMenuItems() {
        menuItems = new MenuItem[24];
        for (int index = 0; index < 24; index++) {
            menuItems[index] = new MenuItem();
        }
        itemCount = 0;
    }

    /**
     * True only on pointer state 3, the state that makes updateItems commit actions.
     */
    public static boolean isActive() {
        if (StreamOpener.pointerState == 3) {
            return true;
        }
        return false;
    }

    /**
     * Writes the two bottom soft buttons into the last two live slots, so the caller must set
     * itemCount to at least 2 first. The left button is 60 by 40 at the bottom-left with action 1,
     * and the right one is at the bottom-right with action 2. A hidden button gets action -1 but
     * keeps its old rectangle. updateItems reacts only to actions 1 and 2 in those slots.
     */
    private static void layoutButtons(boolean showFirst, boolean showSecond) {
        if (showFirst) {
            menuItems[itemCount - 2].x = 0;
            menuItems[itemCount - 2].y = StreamOpener.screenHeight - 40;
            menuItems[itemCount - 2].width = 60;
            menuItems[itemCount - 2].height = 40;
            menuItems[itemCount - 2].action = 1;
        } else {
            menuItems[itemCount - 2].action = -1;
        }
        if (showSecond) {
            menuItems[itemCount - 1].x = StreamOpener.screenWidth - 60;
            menuItems[itemCount - 1].y = StreamOpener.screenHeight - 40;
            menuItems[itemCount - 1].width = 60;
            menuItems[itemCount - 1].height = 40;
            menuItems[itemCount - 1].action = 2;
        } else {
            menuItems[itemCount - 1].action = -1;
        }
    }

    /**
     * Builds touch rectangles for scene 50 menus from GameController's list geometry. Menu kind 0
     * is a list of rows with optional arrows, kind 1 is a draggable text view with arrows, and
     * kind 3 has only the soft buttons. Any other kind leaves itemCount at 0, with no rectangles
     * at all.
     */
    public static void layoutByState() {
        itemCount = 0;
        switch (GameController.getMenuKind(GameController.currentMenuId)) {
            case 0:
                // itemCount starts at visibleRowCount + 2, and count keeps just the rows. For
                // example, with 5 visible rows and more items than fit, itemCount becomes 9: rows
                // 0 to 4, arrows 5 and 6, and buttons 7 and 8.
                int count = (itemCount = GameController.visibleRowCount + 2)
                        - 2;
                if (GameController.visibleItemCount > GameController.visibleRows) {
                    itemCount += 2;
                }
                int smallHeight = GameController.smallRowHeight;
                for (int row = 0; row < count; row++) {
                    // Height of the visible rows with padding between them, without trailing
                    // padding. The block is centred in the content area below the header at
                    // sprites[55].advances[0] + 21. It does not depend on row, so every pass
                    // computes the same rowY.
                    int rowOffset = GameController.visibleRowCount
                            * (GameController.getRowHeight() + (40 - GameController.itemHeight))
                            - (40 - GameController.itemHeight);
                    int rowY = StreamOpener.sprites[55].advances[0] + 20 + 1
                            + (GameController.getContentHeight(GameController.needsScroll) - rowOffset) / 2;
                    // For these menu ids the rows may start no higher than minY. minY lies below
                    // the header and below space derived from currentMenuItems[1] through
                    // Engine.lineWidth and Engine.lineGap.
                    if (GameController.currentMenuId == 8
                            || GameController.currentMenuId == 10
                            || GameController.currentMenuId == 6
                            || GameController.currentMenuId == 7
                            || GameController.currentMenuId == 15) {
                        int minY = 20 + StreamOpener.sprites[55].advances[0]
                                + GameController.smallRowHeight
                                + Engine.lineGap
                                * Engine.lineWidth(GameController.currentMenuItems[1],
                                        StreamOpener.screenWidth - 2);
                        rowY = rowY >= minY ? rowY : minY;
                    }
                    if (GameController.visibleItemCount > GameController.visibleRows) {
                        // itemHeight + (40 - itemHeight) is always 40, so when arrows are present
                        // the rows move down by 20 to make room for the up arrow.
                        rowY += (GameController.itemHeight + (40 - GameController.itemHeight))
                                / 2;
                    }
                    menuItems[row].x = 0;
                    menuItems[row].width = StreamOpener.screenWidth;
                    // Each touch row is 40 pixels tall at a 40-pixel pitch and is vertically
                    // centred on a smallRowHeight row.
                    menuItems[row].y = rowY - (40 - smallHeight) / 2
                            + row * 40;
                    menuItems[row].height = 40;
                    menuItems[row].action = 0;
                }
                // The arrows go in slots itemCount - 4 and itemCount - 3, just before the two
                // buttons that layoutButtons fills.
                if (GameController.visibleItemCount > GameController.visibleRows) {
                    int rowTop = GameController.visibleRowCount
                            * (GameController.getRowHeight() + (40 - GameController.itemHeight))
                            - (40 - GameController.itemHeight);
                    int rowY = StreamOpener.sprites[55].advances[0] + 20 + 1
                            + (GameController.getContentHeight(GameController.needsScroll) - rowTop) / 2;
                    if (GameController.visibleItemCount > GameController.visibleRows) {
                        rowY += (GameController.itemHeight + (40 - GameController.itemHeight))
                                / 2;
                    }
                    int upY;
                    // The padded row size simplifies to 40 again. So downY = upY + 40 *
                    // (visibleRows + 1), which places the down arrow one slot below the last
                    // visible row.
                    int downY = (upY = rowY - (GameController.itemHeight + (40 - GameController.itemHeight))
                                / 2 - (40 - StreamOpener.sprites[50].advances[0]))
                            + (GameController.itemHeight + (40 - GameController.itemHeight))
                            * (GameController.visibleRows + 1);
                    menuItems[itemCount - 4].x = (StreamOpener.screenWidth - 40)
                            / 2;
                    menuItems[itemCount - 4].y = upY;
                    menuItems[itemCount - 4].width = 40;
                    menuItems[itemCount - 4].height = 40;
                    menuItems[itemCount - 4].action = 3;
                    menuItems[itemCount - 3].x = (StreamOpener.screenWidth - 40)
                            / 2;
                    menuItems[itemCount - 3].y = downY;
                    menuItems[itemCount - 3].width = 40;
                    menuItems[itemCount - 3].height = 40;
                    menuItems[itemCount - 3].action = 4;
                }
                layoutButtons(true, true);
                return;
            // Kind 1: slot 0 covers the screen above the buttons as a drag area (action 5). Slots
            // 1 and 2 are 40-pixel arrows on the right edge, and slots 3 and 4 are the buttons.
            case 1:
                itemCount = 5;
                menuItems[0].x = 0;
                menuItems[0].width = StreamOpener.screenWidth;
                menuItems[0].y = 0;
                menuItems[0].height = StreamOpener.screenHeight - 40;
                menuItems[0].action = 5;
                // spare is the height left between the header and the sprites[53] footer. The down
                // arrow sits 3.5 rows above the end of it, and the up arrow sits 3.5 rows below
                // top.
                int spare = StreamOpener.screenHeight - 3 * 10
                        - StreamOpener.sprites[50].advances[36]
                        - StreamOpener.sprites[53].advances[2];
                int top = 20 + StreamOpener.sprites[50].advances[36];
                menuItems[1].x = StreamOpener.screenWidth - 40;
                menuItems[1].width = 40;
                menuItems[1].y = top + 3 * StreamOpener.sprites[50].advances[0]
                        + StreamOpener.sprites[50].advances[0] / 2 - 20;
                menuItems[1].height = 40;
                menuItems[1].action = 3;
                menuItems[2].x = StreamOpener.screenWidth - 40;
                menuItems[2].width = 40;
                menuItems[2].y = top + spare - 3
                        * StreamOpener.sprites[50].advances[0]
                        - StreamOpener.sprites[50].advances[0] / 2 - 20;
                menuItems[2].height = 40;
                menuItems[2].action = 4;
                layoutButtons(true, true);
                break;
            // Kind 3 has only the two soft buttons in slots 0 and 1.
            case 3:
                itemCount = 2;
                layoutButtons(true, true);
                return;
        }
    }

    /**
     * Builds touch rectangles for the current StreamOpener.sceneId. Each case sets itemCount
     * first, fills the fixed slots, and in most cases lets layoutButtons fill the last two. Scenes
     * without a case, and scene 106, leave no rectangles except what layoutButtons adds.
     */
    public static void layoutByMode() {
        // Scene 50 keeps the rectangles built by layoutByState. The clearItems call below would
        // otherwise discard them.
        if (StreamOpener.sceneId == 50) {
            return;
        }
        clearItems();
        switch (StreamOpener.sceneId) {
            // Scene 52 stacks three sections with equal gaps. The gap G is (screenHeight - three
            // section heights - sprites[50].frameHeight(50) - 40) / 5. For example, 320 - 200 - 30
            // - 40 = 50 gives G = 10. Slot 0 starts at G, slot 1 at 2G plus slot 0's height, and
            // slot 2 at 3G plus both heights.
            case 52:
                itemCount = 16;
                menuItems[0].x = 0;
                menuItems[0].width = StreamOpener.screenWidth;
                menuItems[0].y = (StreamOpener.screenHeight
                        - (GameController.rowHeight + 3
                                * (StreamOpener.sprites[56].frameHeight(6) + 5)
                                + 4)
                        - (StreamOpener.sprites[56].frameHeight(0) + 4)
                        - (2 * (StreamOpener.sprites[57].frameHeight(24) + 10)
                                + 4) - StreamOpener.sprites[50].frameHeight(50)
                        - 40) / 5;
                menuItems[0].height = StreamOpener.sprites[56].frameHeight(0) + 4;
                menuItems[0].action = 14;
                menuItems[1].x = 0;
                menuItems[1].width = StreamOpener.screenWidth;
                menuItems[1].y = (StreamOpener.screenHeight
                        - (GameController.rowHeight + 3
                                * (StreamOpener.sprites[56].frameHeight(6) + 5)
                                + 4)
                        - (StreamOpener.sprites[56].frameHeight(0) + 4)
                        - (2 * (StreamOpener.sprites[57].frameHeight(24) + 10)
                                + 4) - StreamOpener.sprites[50].frameHeight(50)
                        - 40) / 5
                        + (StreamOpener.sprites[56].frameHeight(0) + 4)
                        + (StreamOpener.screenHeight
                                - (GameController.rowHeight + 3
                                        * (StreamOpener.sprites[56].frameHeight(6) + 5)
                                        + 4)
                                - (StreamOpener.sprites[56].frameHeight(0) + 4)
                                - (2 * (StreamOpener.sprites[57].frameHeight(24) + 10)
                                        + 4)
                                - StreamOpener.sprites[50].frameHeight(50)
                                - 40) / 5;
                // Section 1 is tall enough for a rowHeight header and three rows of sprites[56]
                // frame 6, each with 5 pixels of spacing, plus 4.
                menuItems[1].height = GameController.rowHeight + 3
                        * (StreamOpener.sprites[56].frameHeight(6) + 5) + 4;
                menuItems[1].action = 15;
                menuItems[2].x = 0;
                menuItems[2].width = StreamOpener.screenWidth;
                menuItems[2].y = (StreamOpener.screenHeight
                        - (GameController.rowHeight + 3
                                * (StreamOpener.sprites[56].frameHeight(6) + 5)
                                + 4)
                        - (StreamOpener.sprites[56].frameHeight(0) + 4)
                        - (2 * (StreamOpener.sprites[57].frameHeight(24) + 10)
                                + 4) - StreamOpener.sprites[50].frameHeight(50)
                        - 40)
                        / 5
                        + (StreamOpener.sprites[56].frameHeight(0) + 4)
                        + (StreamOpener.screenHeight
                                - (GameController.rowHeight + 3
                                        * (StreamOpener.sprites[56].frameHeight(6) + 5)
                                        + 4)
                                - (StreamOpener.sprites[56].frameHeight(0) + 4)
                                - (2 * (StreamOpener.sprites[57].frameHeight(24) + 10)
                                        + 4)
                                - StreamOpener.sprites[50].frameHeight(50) - 40)
                        / 5
                        + (GameController.rowHeight + 3
                                * (StreamOpener.sprites[56].frameHeight(6) + 5) + 4)
                        + (StreamOpener.screenHeight
                                - (GameController.rowHeight + 3
                                        * (StreamOpener.sprites[56].frameHeight(6) + 5)
                                        + 4)
                                - (StreamOpener.sprites[56].frameHeight(0) + 4)
                                - (2 * (StreamOpener.sprites[57].frameHeight(24) + 10)
                                        + 4) - StreamOpener.sprites[50].frameHeight(50)
                                - 40) / 5;
                menuItems[2].height = 2 * (StreamOpener.sprites[57].frameHeight(24) + 10)
                        + 4;
                menuItems[2].action = 16;
                // Half of section 1's height beyond one header and one frame row. It is used to
                // centre the selector row inside that section.
                int halfGap = (GameController.rowHeight + 3
                        * (StreamOpener.sprites[56].frameHeight(6) + 5) + 4 - (GameController.rowHeight + StreamOpener.sprites[56].frameHeight(6)))
                        / 2;
                // Top of section 1 plus the header and halfGap, then moved so a 40-pixel target is
                // centred on the sprites[50] frame 6 arrow. Slots 3 to 7 all use this y.
                int rowY = (StreamOpener.screenHeight
                        - (GameController.rowHeight + 3
                                * (StreamOpener.sprites[56].frameHeight(6) + 5)
                                + 4)
                        - (StreamOpener.sprites[56].frameHeight(0) + 4)
                        - (2 * (StreamOpener.sprites[57].frameHeight(24) + 10)
                                + 4) - StreamOpener.sprites[50].frameHeight(50)
                        - 40) / 5
                        + (StreamOpener.sprites[56].frameHeight(0) + 4)
                        + (StreamOpener.screenHeight
                                - (GameController.rowHeight + 3
                                        * (StreamOpener.sprites[56].frameHeight(6) + 5)
                                        + 4)
                                - (StreamOpener.sprites[56].frameHeight(0) + 4)
                                - (2 * (StreamOpener.sprites[57].frameHeight(24) + 10)
                                        + 4)
                                - StreamOpener.sprites[50].frameHeight(50) - 40)
                        / 5 + GameController.rowHeight + halfGap
                        + StreamOpener.sprites[50].frameHeight(6) / 2 - 20;
                menuItems[3].x = 0;
                menuItems[3].width = 40;
                menuItems[3].y = rowY;
                menuItems[3].height = 40;
                menuItems[3].action = 6;
                menuItems[4].x = StreamOpener.screenWidth - 40;
                menuItems[4].width = 40;
                menuItems[4].y = rowY;
                menuItems[4].height = 40;
                menuItems[4].action = 7;
                // Centres three cells of sprites[56] frame 6 between two arrow glyphs with 5-pixel
                // gaps, then skips past the left arrow. Cells 5, 6 and 7 are placed at steps of
                // one cell width plus 5.
                int startX = (StreamOpener.screenWidth
                        - 3 * StreamOpener.sprites[56].frameWidth(6)
                        - 2
                        * StreamOpener.sprites[50].frameWidth(6) - 20) / 2
                        + StreamOpener.sprites[50].frameWidth(6) + 5;
                menuItems[5].x = startX;
                menuItems[5].width = StreamOpener.sprites[56].frameWidth(6);
                menuItems[5].y = rowY;
                menuItems[5].height = 40;
                menuItems[5].action = 17;
                menuItems[6].x = startX + StreamOpener.sprites[56].frameWidth(6)
                        + 5;
                menuItems[6].width = StreamOpener.sprites[56].frameWidth(6);
                menuItems[6].y = rowY;
                menuItems[6].height = 40;
                menuItems[6].action = 18;
                menuItems[7].x = startX
                        + 2 * StreamOpener.sprites[56].frameWidth(6) + 10;
                menuItems[7].width = StreamOpener.sprites[56].frameWidth(6);
                menuItems[7].y = rowY;
                menuItems[7].height = 40;
                menuItems[7].action = 19;
                // Same centring as halfGap, but for section 2, giving the y shared by slots 8 to
                // 12.
                int secondHalf = (2 * (StreamOpener.sprites[57].frameHeight(24) + 10)
                        + 4 - (GameController.rowHeight + StreamOpener.sprites[56].frameHeight(6)))
                        / 2;
                int rowY2 = (StreamOpener.screenHeight
                        - (GameController.rowHeight + 3
                                * (StreamOpener.sprites[56].frameHeight(6) + 5)
                                + 4)
                        - (StreamOpener.sprites[56].frameHeight(0) + 4)
                        - (2 * (StreamOpener.sprites[57].frameHeight(24) + 10)
                                + 4) - StreamOpener.sprites[50].frameHeight(50)
                        - 40) / 5
                        + (StreamOpener.sprites[56].frameHeight(0) + 4)
                        + (StreamOpener.screenHeight
                                - (GameController.rowHeight + 3
                                        * (StreamOpener.sprites[56].frameHeight(6) + 5)
                                        + 4)
                                - (StreamOpener.sprites[56].frameHeight(0) + 4)
                                - (2 * (StreamOpener.sprites[57].frameHeight(24) + 10)
                                        + 4)
                                - StreamOpener.sprites[50].frameHeight(50) - 40)
                        / 5
                        + (GameController.rowHeight
                                + 3 * (StreamOpener.sprites[56].frameHeight(6) + 5) + 4)
                        + (StreamOpener.screenHeight
                                - (GameController.rowHeight + 3
                                        * (StreamOpener.sprites[56].frameHeight(6) + 5)
                                        + 4)
                                - (StreamOpener.sprites[56].frameHeight(0) + 4)
                                - (2 * (StreamOpener.sprites[57].frameHeight(24) + 10)
                                        + 4) - StreamOpener.sprites[50].frameHeight(50)
                                - 40) / 5 + GameController.rowHeight
                        + secondHalf + StreamOpener.sprites[50].frameHeight(6) / 2
                        - 20;
                menuItems[8].x = 0;
                menuItems[8].width = 40;
                menuItems[8].y = rowY2;
                menuItems[8].height = 40;
                menuItems[8].action = 12;
                menuItems[9].x = StreamOpener.screenWidth - 40;
                menuItems[9].width = 40;
                menuItems[9].y = rowY2;
                menuItems[9].height = 40;
                menuItems[9].action = 13;
                // Cells for section 2 use 40-pixel targets spaced by frameWidth(18) plus 10,
                // centred on three sprites[56] frame 18 cells with arrows at each side.
                int startX2 = (StreamOpener.screenWidth
                        - 3 * StreamOpener.sprites[56].frameWidth(18)
                        - 2
                        * StreamOpener.sprites[50].frameWidth(6) - 40) / 2
                        + StreamOpener.sprites[50].frameWidth(6) + 10;
                menuItems[10].x = startX2;
                menuItems[10].width = 40;
                menuItems[10].y = rowY2;
                menuItems[10].height = 40;
                menuItems[10].action = 20;
                menuItems[11].x = startX2
                        + StreamOpener.sprites[56].frameWidth(18) + 10;
                menuItems[11].width = 40;
                menuItems[11].y = rowY2;
                menuItems[11].height = 40;
                menuItems[11].action = 21;
                menuItems[12].x = startX2
                        + 2 * StreamOpener.sprites[56].frameWidth(18) + 20;
                menuItems[12].width = 40;
                menuItems[12].y = rowY2;
                menuItems[12].height = 40;
                menuItems[12].action = 22;
                // Slot 13 is a 60 by 40 button centred at the bottom with action 23. The soft
                // buttons take slots 14 and 15, and the left one is disabled.
                menuItems[13].x = (StreamOpener.screenWidth - 60) / 2;
                menuItems[13].width = 60;
                menuItems[13].y = StreamOpener.screenHeight - 40;
                menuItems[13].height = 40;
                menuItems[13].action = 23;
                layoutButtons(false, true);
                return;
            case 56:
                // With the HUD shown, the top half of the screen becomes one target with action
                // 24. Either way the last two slots are the buttons, and only the left one is
                // enabled.
                if (StreamOpener.hudVisible) {
                    itemCount = 3;
                    menuItems[0].x = 0;
                    menuItems[0].width = StreamOpener.screenWidth;
                    menuItems[0].y = 0;
                    menuItems[0].height = StreamOpener.screenHeight / 2;
                    menuItems[0].action = 24;
                } else {
                    itemCount = 2;
                }
                layoutButtons(true, false);
                return;
            case 60:
                // Scene 60: square corner targets at top-left (action 6) and top-right (action 7).
                // Two 40-pixel arrows share an x near the right edge of the sprites[50] frame 47
                // panel. Slot 4 is a centre-bottom target with action 24, and the buttons fill
                // slots 5 and 6.
                itemCount = 7;
                menuItems[0].x = 0;
                menuItems[0].width = 20 + StreamOpener.sprites[50].frameHeight(36);
                menuItems[0].y = 0;
                menuItems[0].height = 20 + StreamOpener.sprites[50].frameHeight(36);
                menuItems[0].action = 6;
                menuItems[1].x = StreamOpener.screenWidth - 20
                        - StreamOpener.sprites[50].frameHeight(36);
                menuItems[1].width = 20 + StreamOpener.sprites[50].frameHeight(36);
                menuItems[1].y = 0;
                menuItems[1].height = 20 + StreamOpener.sprites[50].frameHeight(36);
                menuItems[1].action = 7;
                int widthA = StreamOpener.sprites[50].frameWidth(47);
                int heightA = StreamOpener.sprites[50].frameHeight(47);
                menuItems[2].x = (StreamOpener.screenWidth - StreamOpener.sprites[50].frameWidth(47))
                        / 2
                        + widthA
                        - StreamOpener.sprites[50].frameWidth(0)
                        - 20;
                menuItems[2].width = 40;
                menuItems[2].y = StreamOpener.screenHeight
                        - 60
                        - StreamOpener.sprites[50].frameHeight(47)
                        + StreamOpener.sprites[50].frameHeight(0) - 20;
                menuItems[2].height = 40;
                menuItems[2].action = 3;
                menuItems[3].x = (StreamOpener.screenWidth - StreamOpener.sprites[50].frameWidth(47))
                        / 2
                        + widthA
                        - StreamOpener.sprites[50].frameWidth(0)
                        - 20;
                menuItems[3].width = 40;
                menuItems[3].y = StreamOpener.screenHeight - 60
                        - StreamOpener.sprites[50].frameHeight(47)
                        + heightA - StreamOpener.sprites[50].frameHeight(0) - 20;
                menuItems[3].height = 40;
                menuItems[3].action = 4;
                // Slot 4 is centred at the bottom between the soft buttons, and in updateItems it
                // works only in scene 60 with the HUD shown.
                menuItems[4].x = StreamOpener.screenWidth / 2 - 20;
                menuItems[4].width = 40;
                menuItems[4].y = StreamOpener.screenHeight - 40;
                menuItems[4].height = 40;
                menuItems[4].action = 24;
                layoutButtons(true, true);
                return;
            case 70:
                // Scene 70: slots 0 and 1 are targets for actions 6 and 7 on the row of
                // sprites[50] frame 38. Slots 2 and 3 are tall strips for actions 3 and 4 to the
                // right of the left target, and the buttons take slots 4 and 5.
                itemCount = 6;
                menuItems[0].x = 0;
                menuItems[0].width = 40;
                menuItems[0].y = StreamOpener.screenHeight
                        - StreamOpener.sprites[50].frameHeight(46)
                        - StreamOpener.sprites[50].frameHeight(43)
                        - StreamOpener.sprites[50].frameHeight(38)
                        - StreamOpener.sprites[50].frameHeight(0) - 40
                        + StreamOpener.sprites[50].frameHeight(38) / 2
                        - 20;
                menuItems[0].height = 40;
                menuItems[0].action = 6;
                menuItems[1].x = (StreamOpener.screenWidth - StreamOpener.sprites[50].frameWidth(36))
                        / 2
                        + StreamOpener.sprites[50].frameWidth(38) - 20;
                menuItems[1].width = 40;
                menuItems[1].y = StreamOpener.screenHeight
                        - StreamOpener.sprites[50].frameHeight(46)
                        - StreamOpener.sprites[50].frameHeight(43)
                        - StreamOpener.sprites[50].frameHeight(38)
                        - StreamOpener.sprites[50].frameHeight(0) - 40
                        + StreamOpener.sprites[50].frameHeight(38) / 2
                        - 20;
                menuItems[1].height = 40;
                menuItems[1].action = 7;
                menuItems[2].x = 40;
                menuItems[2].width = (StreamOpener.screenWidth - StreamOpener.sprites[50].frameWidth(36))
                        / 2 + StreamOpener.sprites[50].frameWidth(38) - 20 - 40;
                menuItems[2].y = StreamOpener.screenHeight
                        - StreamOpener.sprites[50].frameHeight(46)
                        - StreamOpener.sprites[50].frameHeight(43)
                        - StreamOpener.sprites[50].frameHeight(38)
                        - StreamOpener.sprites[50].frameHeight(0) - 40 - 10
                        - 2 * 10;
                // The height is chosen so slot 2's bottom edge equals slot 0's bottom edge: 40
                // plus slot 0's y minus slot 2's y.
                menuItems[2].height = StreamOpener.screenHeight
                        - StreamOpener.sprites[50].frameHeight(46)
                        - StreamOpener.sprites[50].frameHeight(43)
                        - StreamOpener.sprites[50].frameHeight(38)
                        - StreamOpener.sprites[50].frameHeight(0) - 40
                        + StreamOpener.sprites[50].frameHeight(38) / 2 - 20
                        - (StreamOpener.screenHeight - StreamOpener.sprites[50].frameHeight(46)
                                - StreamOpener.sprites[50].frameHeight(43)
                                - StreamOpener.sprites[50].frameHeight(38)
                                - StreamOpener.sprites[50].frameHeight(0)
                                - 40 - 10 - 2 * 10) + 40;
                menuItems[2].action = 3;
                menuItems[3].x = 0;
                menuItems[3].width = StreamOpener.sprites[50].frameWidth(39);
                // Slot 3 starts exactly where slot 2 ends. Because hit testing includes edges, the
                // shared row of pixels hits both.
                menuItems[3].y = menuItems[2].y + menuItems[2].height;
                menuItems[3].height = StreamOpener.screenHeight
                        - StreamOpener.sprites[50].frameHeight(46)
                        - StreamOpener.sprites[50].frameHeight(43)
                        - StreamOpener.sprites[50].frameHeight(38)
                        - StreamOpener.sprites[50].frameHeight(0) - 40
                        + StreamOpener.sprites[50].frameHeight(38) + 10
                        + StreamOpener.sprites[50].frameHeight(43) + 10 - 20
                        - menuItems[3].y + 40;
                menuItems[3].action = 4;
                layoutButtons(true, true);
                return;
            case 90:
                // Scene 90 has five slots and no soft buttons. Slots 0 to 2 cover sprites[60]
                // frames 8 to 10 with actions 9 to 11, slot 3 is the 150 by 125 pad area in the
                // bottom-left corner, and slot 4 is a corner target with action 8.
                itemCount = 5;
                int[] order = { 9, 10, 11 };
                for (int index = 0; index < 3; index++) {
                    int itemWidth;
                    // Each target is at least 40 by 40 and is centred on its frame even when the
                    // frame is smaller.
                    if ((itemWidth = StreamOpener.sprites[60].frameWidth(index + 8)) < 40) {
                        itemWidth = 40;
                    }
                    int itemHeight;
                    if ((itemHeight = StreamOpener.sprites[60].frameHeight(index + 8)) < 40) {
                        itemHeight = 40;
                    }
                    // The negated offsetX gives the frame's left edge. The target is then centred
                    // on the frame's midpoint, and y is measured up from the screen bottom by
                    // offsetY.
                    menuItems[index].x = -StreamOpener.sprites[60].offsetX(index + 8)
                            + StreamOpener.sprites[60].frameWidth(index + 8) / 2
                            - itemWidth / 2;
                    menuItems[index].width = itemWidth;
                    menuItems[index].y = StreamOpener.screenHeight
                            - StreamOpener.sprites[60].offsetY(index + 8)
                            + StreamOpener.sprites[60].frameHeight(index + 8) / 2
                            - itemHeight / 2;
                    menuItems[index].height = itemHeight;
                    menuItems[index].action = order[index];
                }
                menuItems[3].x = 0;
                menuItems[3].width = 150;
                menuItems[3].y = StreamOpener.screenHeight - 125;
                menuItems[3].height = 125;
                menuItems[3].action = 15;
                menuItems[4].x = StreamOpener.screenWidth - 40;
                menuItems[4].width = 40;
                menuItems[4].y = 0;
                menuItems[4].height = 40;
                menuItems[4].action = 8;
                return;
            // Scene 104: a centre-bottom target with action 23 plus the left soft button.
            case 104:
                itemCount = 3;
                menuItems[0].x = (StreamOpener.screenWidth - 60) / 2;
                menuItems[0].width = 60;
                menuItems[0].y = StreamOpener.screenHeight - 40;
                menuItems[0].height = 40;
                menuItems[0].action = 23;
                layoutButtons(true, false);
                return;
            case 105:
            // Scenes 105 and 108 use the same arrow placement as menu kind 1, but with frameHeight
            // values and only the right button enabled.
            case 108: {
                itemCount = 4;
                int spare = StreamOpener.screenHeight
                        - 3 * 10
                        - StreamOpener.sprites[50].frameHeight(36)
                        - StreamOpener.sprites[53].frameHeight(2);
                int top = 20 + StreamOpener.sprites[50].frameHeight(36);
                menuItems[0].x = StreamOpener.screenWidth - 40;
                menuItems[0].width = 40;
                menuItems[0].y = top + 3 * StreamOpener.sprites[50].frameHeight(0)
                        + StreamOpener.sprites[50].frameHeight(0) / 2 - 20;
                menuItems[0].height = 40;
                menuItems[0].action = 3;
                menuItems[1].x = StreamOpener.screenWidth - 40;
                menuItems[1].width = 40;
                menuItems[1].y = top + spare
                        - 3 * StreamOpener.sprites[50].frameHeight(0)
                        - StreamOpener.sprites[50].frameHeight(0) / 2 - 20;
                menuItems[1].height = 40;
                menuItems[1].action = 4;
                layoutButtons(false, true);
                return;
            }
            case 106:
                itemCount = 2;
                layoutButtons(true, false);
                break;
            // Same arrows as 105 and 108, but the left button is enabled instead of the right one.
            case 107: {
                itemCount = 4;
                int top = 20 + StreamOpener.sprites[50].frameHeight(36);
                int spare = StreamOpener.screenHeight
                        - 3 * 10
                        - StreamOpener.sprites[50].frameHeight(36)
                        - StreamOpener.sprites[53].frameHeight(2);
                menuItems[0].x = StreamOpener.screenWidth - 40;
                menuItems[0].width = 40;
                menuItems[0].y = top + 3 * StreamOpener.sprites[50].frameHeight(0)
                        + StreamOpener.sprites[50].frameHeight(0) / 2 - 20;
                menuItems[0].height = 40;
                menuItems[0].action = 3;
                menuItems[1].x = StreamOpener.screenWidth - 40;
                menuItems[1].width = 40;
                menuItems[1].y = top + spare - 3
                        * StreamOpener.sprites[50].frameHeight(0)
                        - StreamOpener.sprites[50].frameHeight(0) / 2 - 20;
                menuItems[1].height = 40;
                menuItems[1].action = 4;
                layoutButtons(true, false);
                return;
            }
        }
    }

    /**
     * Only the live count is reset. The rectangles stay in the pool until a layout overwrites
     * them.
     */
    public static void clearItems() {
        itemCount = 0;
    }

    /**
     * Edges are inclusive, so a 40-pixel target accepts 41 columns and 41 rows. Adjacent targets
     * overlap on their shared edge, and in the loops a later slot's pendingAction overrides an
     * earlier one.
     */
    private static boolean isItemTouched(int index) {
        if (StreamOpener.pointerX >= menuItems[index].x
                && StreamOpener.pointerX <= menuItems[index].x
                        + menuItems[index].width
                && StreamOpener.pointerY >= menuItems[index].y
                && StreamOpener.pointerY <= menuItems[index].y
                        + menuItems[index].height) {
            return true;
        }
        return false;
    }

    /**
     * Per-frame touch handling. Outside scene 90, a positive pendingTimer takes this call for the
     * countdown and touches are ignored. Otherwise the current scene's targets are checked:
     * pointer states 1 and 2 record queuedAction or select something immediately, and state 3
     * usually starts a countdown that later presses a key. The last two slots are then checked as
     * soft buttons, and state 1 is promoted to 2.
     */
    public static void updateItems() {
        queuedAction = -1;
        // Scene 90 handles its keys directly, so any timer is ignored there and its touch code
        // runs every frame.
        if (90 != StreamOpener.sceneId && pendingTimer > 0) {
            // A timer of 2 fires on the next call: 2 becomes 1. The call after that takes it to 0,
            // resets it to -1 and still skips touch handling. A timer of 5 fires on the fourth
            // call.
            if (--pendingTimer == 0) {
                pendingTimer = -1;
            }
            if (1 == pendingTimer) {
                switch (pendingAction) {
                    case 0:
                        // Actions 3 and 4 press the same keys that adjustScroll treats as back and
                        // forward.
                        StreamOpener.pressKey(20512L, 20512L);
                        break;
                    case 1:
                        StreamOpener.pressKey(4096L, 4096L);
                        break;
                    case 2:
                        StreamOpener.pressKey(8192L, 8192L);
                        break;
                    case 3:
                        StreamOpener.pressKey(131076L, 131076L);
                        break;
                    case 4:
                        StreamOpener.pressKey(262400L, 262400L);
                        break;
                    case 6:
                    case 12:
                        // In scene 70 the horizontal actions also reset GameWorld.cameraX before
                        // the key is pressed.
                        if (70 == StreamOpener.sceneId) {
                            GameWorld.cameraX = 0;
                        }
                        StreamOpener.pressKey(32784L, 32784L);
                        break;
                    case 7:
                    case 13:
                        if (70 == StreamOpener.sceneId) {
                            GameWorld.cameraX = 0;
                        }
                        StreamOpener.pressKey(65600L, 65600L);
                        break;
                    case 23:
                        StreamOpener.pressKey(1L, 1L);
                        break;
                }
                queuedAction = -1;
                // The firing call also promotes state 1 to 2, because this branch never reaches
                // the promotion at the end of the method.
                if (StreamOpener.pointerState == 1) {
                    StreamOpener.pointerState = 2;
                }
            }
        } else {
            switch (StreamOpener.sceneId) {
                case 50:
                    switch (GameController.getMenuKind(GameController.currentMenuId)) {
                        case 0:
                            // In list menus state 3 commits. A row starts a 5-call countdown, and
                            // the arrows a 2-call countdown.
                            if (StreamOpener.pointerState == 3) {
                                for (int index = 0; index < itemCount; index++) {
                                    if (isItemTouched(index)) {
                                        switch (menuItems[index].action) {
                                            case 0:
                                                // In menu 1 a tapped row presses the same key as
                                                // action 7 rather than the selection key.
                                                if (GameController.currentMenuId == 1) {
                                                    pendingTimer = 5;
                                                    pendingAction = 7;
                                                } else {
                                                    // The row index is turned into a cursor index. Each
                                                    // entry from the first visible one up to the touched
                                                    // row that carries flag 4096 moves the cursor one
                                                    // further. For example, with firstVisibleIndex 3,
                                                    // row 1 touched, entry 3 flagged and entry 4 not,
                                                    // the cursor becomes 5.
                                                    GameController.cursorIndex = GameController.firstVisibleIndex
                                                            + index;
                                                    for (int step = 0; step <= index; step++) {
                                                        if ((GameController.currentMenuItems[GameController.firstVisibleIndex
                                                                + step] & 4096) != 0) {
                                                            GameController.cursorIndex++;
                                                        }
                                                    }
                                                    pendingTimer = 5;
                                                    pendingAction = 0;
                                                }
                                                break;
                                            case 3:
                                                pendingTimer = 2;
                                                pendingAction = 3;
                                                break;
                                            case 4:
                                                pendingTimer = 2;
                                                pendingAction = 4;
                                                break;
                                        }
                                    }
                                }
                            } else if (StreamOpener.pointerState == 1
                                    || StreamOpener.pointerState == 2) {
                                for (int index = 0; index < itemCount; index++) {
                                    if (isItemTouched(index)) {
                                        switch (menuItems[index].action) {
                                            case 0:
                                                GameController.cursorIndex = GameController.firstVisibleIndex
                                                        + index;
                                                for (int step = 0; step <= index; step++) {
                                                    if ((GameController.currentMenuItems[GameController.firstVisibleIndex
                                                            + step] & 4096) != 0) {
                                                        GameController.cursorIndex++;
                                                    }
                                                }
                                                break;
                                            case 3:
                                                queuedAction = 3;
                                                break;
                                            case 4:
                                                queuedAction = 4;
                                                break;
                                        }
                                    }
                                }
                            }
                            break;
                        // Kind 1 checks its arrows and drag area in every pointer state. Only
                        // state 3 starts a countdown.
                        case 1:
                            for (int index = 0; index < itemCount; index++) {
                                if (isItemTouched(index)) {
                                    switch (menuItems[index].action) {
                                        case 3:
                                            if (StreamOpener.pointerState == 3) {
                                                pendingTimer = 2;
                                                pendingAction = 3;
                                            } else if (StreamOpener.pointerState == 1
                                                    || StreamOpener.pointerState == 2) {
                                                queuedAction = 3;
                                            }
                                            break;
                                        case 4:
                                            if (StreamOpener.pointerState == 3) {
                                                pendingTimer = 2;
                                                pendingAction = 4;
                                            } else if (StreamOpener.pointerState == 1
                                                    || StreamOpener.pointerState == 2) {
                                                queuedAction = 4;
                                            }
                                            break;
                                        case 5:
                                            // dragging scrolls one step per 10 pixels
                                            if (StreamOpener.pointerState == 1) {
                                                GameController.spareCounter = StreamOpener.pointerY;
                                            } else if (StreamOpener.pointerState == 2) {
                                                // Each full 10 pixels of movement presses one scroll
                                                // key and moves the reference by 10. For example,
                                                // from 100 to 75: -25 gives two forward presses, the
                                                // reference becomes 80, and the remaining -5 is kept
                                                // for later.
                                                while (StreamOpener.pointerY
                                                        - GameController.spareCounter < -10) {
                                                    StreamOpener.pressKey(
                                                            262400L, 262400L);
                                                    GameController.spareCounter -= 10;
                                                }
                                                while (StreamOpener.pointerY
                                                        - GameController.spareCounter > 10) {
                                                    StreamOpener.pressKey(
                                                            131076L, 131076L);
                                                    GameController.spareCounter += 10;
                                                }
                                            }
                                            break;
                                    }
                                }
                            }
                            break;
                    }
                    break;
                // Scene 52: on release, the arrows start a 2-call countdown and also select the
                // section they belong to. Targets 14 to 16 pick a section, and 17 to 22 set
                // menuIndexA or menuIndexB to the scroll position plus the touched cell.
                case 52:
                    if (StreamOpener.pointerState == 3) {
                        for (int index = 0; index < itemCount; index++) {
                            if (isItemTouched(index)) {
                                switch (menuItems[index].action) {
                                    case 6:
                                        pendingTimer = 2;
                                        pendingAction = 6;
                                        GameController.menuSection = 1;
                                        break;
                                    case 7:
                                        pendingTimer = 2;
                                        pendingAction = 7;
                                        GameController.menuSection = 1;
                                        break;
                                    case 12:
                                        pendingTimer = 2;
                                        pendingAction = 12;
                                        GameController.menuSection = 2;
                                        break;
                                    case 13:
                                        pendingTimer = 2;
                                        pendingAction = 13;
                                        GameController.menuSection = 2;
                                        break;
                                    case 23:
                                        pendingTimer = 2;
                                        pendingAction = 23;
                                        break;
                                    case 14:
                                        GameController.menuSection = 0;
                                        break;
                                    case 15:
                                        GameController.menuSection = 1;
                                        break;
                                    case 16:
                                        GameController.menuSection = 2;
                                        break;
                                    case 17:
                                        GameController.menuIndexA = GameController.scrollA;
                                        break;
                                    case 18:
                                        GameController.menuIndexA = GameController.scrollA + 1;
                                        break;
                                    case 19:
                                        GameController.menuIndexA = GameController.scrollA + 2;
                                        break;
                                    case 20:
                                        GameController.menuIndexB = GameController.scrollB;
                                        break;
                                    case 21:
                                        GameController.menuIndexB = GameController.scrollB + 1;
                                        break;
                                    case 22:
                                        GameController.menuIndexB = GameController.scrollB + 2;
                                        break;
                                }
                            }
                        }
                    } else if (StreamOpener.pointerState == 1
                            || StreamOpener.pointerState == 2) {
                        for (int index = 0; index < itemCount; index++) {
                            if (isItemTouched(index)) {
                                switch (menuItems[index].action) {
                                    case 6:
                                        GameController.menuSection = 1;
                                        queuedAction = 6;
                                        break;
                                    case 7:
                                        queuedAction = 7;
                                        GameController.menuSection = 1;
                                        break;
                                    case 12:
                                        queuedAction = 12;
                                        GameController.menuSection = 2;
                                        break;
                                    case 13:
                                        queuedAction = 13;
                                        GameController.menuSection = 2;
                                        break;
                                    case 23:
                                        queuedAction = 23;
                                        break;
                                    case 14:
                                        GameController.menuSection = 0;
                                        break;
                                    case 15:
                                        GameController.menuSection = 1;
                                        break;
                                    case 16:
                                        GameController.menuSection = 2;
                                        break;
                                    case 17:
                                        GameController.menuIndexA = GameController.scrollA;
                                        break;
                                    case 18:
                                        GameController.menuIndexA = GameController.scrollA + 1;
                                        break;
                                    case 19:
                                        GameController.menuIndexA = GameController.scrollA + 2;
                                        break;
                                    case 20:
                                        GameController.menuIndexB = GameController.scrollB;
                                        break;
                                    case 21:
                                        GameController.menuIndexB = GameController.scrollB + 1;
                                        break;
                                    case 22:
                                        GameController.menuIndexB = GameController.scrollB + 2;
                                        break;
                                }
                            }
                        }
                    }
                    break;
                case 56:
                    // Only the HUD-wide target with action 24 reacts, and only in state 3, by
                    // pressing key 8.
                    if (StreamOpener.hudVisible && StreamOpener.pointerState == 3) {
                        for (int index = 0; index < itemCount; index++) {
                            if (isItemTouched(index)) {
                                switch (menuItems[index].action) {
                                    case 24:
                                        StreamOpener.pressKey(8L, 8L);
                                        break;
                                }
                            }
                        }
                        break;
                    }
                    break;
                case 60:
                case 70:
                    // Scenes 60 and 70 share dispatch: in state 3 the arrows and sides start
                    // 2-call countdowns, and while pressed they only set queuedAction.
                    if (StreamOpener.pointerState == 3) {
                        for (int index = 0; index < itemCount; index++) {
                            if (isItemTouched(index)) {
                                switch (menuItems[index].action) {
                                    case 3:
                                        pendingTimer = 2;
                                        pendingAction = 3;
                                        break;
                                    case 4:
                                        pendingTimer = 2;
                                        pendingAction = 4;
                                        break;
                                    case 6:
                                        pendingTimer = 2;
                                        pendingAction = 6;
                                        break;
                                    case 7:
                                        pendingTimer = 2;
                                        pendingAction = 7;
                                        break;
                                    case 24:
                                        // Action 24 has an effect only in scene 60 with the HUD
                                        // shown, even though scene 70 shares this code.
                                        if (StreamOpener.hudVisible && StreamOpener.sceneId == 60) {
                                            StreamOpener
                                                    .pressKey(512L, 512L);
                                        }
                                        break;
                                }
                            }
                        }
                    } else if (StreamOpener.pointerState == 1
                            || StreamOpener.pointerState == 2) {
                        for (int index = 0; index < itemCount; index++) {
                            if (isItemTouched(index)) {
                                switch (menuItems[index].action) {
                                    case 3:
                                        queuedAction = 3;
                                        break;
                                    case 4:
                                        queuedAction = 4;
                                        break;
                                    case 6:
                                        queuedAction = 6;
                                        break;
                                    case 7:
                                        queuedAction = 7;
                                        break;
                                }
                            }
                        }
                    }
                    break;
                case 90:
                    // The previous frame's mask is kept so the rising-edge tests below can compare
                    // against it.
                    int prevKeys = pressedKeys;
                    wantsRedraw = false;
                    // release the keys held by touch in the previous frame
                    if ((pressedKeys & 4) != 0) {
                        // Each held key is released and the mask is cleared, so a key stays held
                        // only while a touch re-asserts it this frame.
                        releaseKeys(32784L, 32784L);
                    }
                    if ((pressedKeys & 8) != 0) {
                        releaseKeys(65600L, 65600L);
                    }
                    if ((pressedKeys & 1) != 0) {
                        releaseKeys(131076L, 131076L);
                    }
                    if ((pressedKeys & 2) != 0) {
                        releaseKeys(262400L, 262400L);
                    }
                    if ((pressedKeys & 16) != 0) {
                        releaseKeys(16416L, 16416L);
                    }
                    if ((pressedKeys & 64) != 0) {
                        releaseKeys(2L, 2L);
                    }
                    if ((pressedKeys & 128) != 0) {
                        releaseKeys(128L, 128L);
                    }
                    pressedKeys = 0;
                    // While the pointer is down, each touched target holds its key and records a
                    // bit. This is how releases are matched on the next frame.
                    if (StreamOpener.pointerState == 1 || StreamOpener.pointerState == 2) {
                        for (int index = 0; index < itemCount; index++) {
                            if (isItemTouched(index)) {
                                switch (menuItems[index].action) {
                                    case 8:
                                        wantsRedraw = true;
                                        break;
                                    case 9:
                                        StreamOpener.setHeld(2L, 2L);
                                        pressedKeys |= 64;
                                        break;
                                    case 10:
                                        StreamOpener.setHeld(128L, 128L);
                                        pressedKeys |= 128;
                                        break;
                                    case 11:
                                        StreamOpener.setHeld(16416L, 16416L);
                                        pressedKeys |= 16;
                                        if (GameWorld.currentStage == 4
                                                || GameWorld.currentStage == 9) {
                                            // The pendingCommand value depends on the stage as
                                            // well as on the touch.
                                            pendingCommand = 5;
                                        }
                                        break;
                                    case 15:
                                        // virtual pad: the angle from its centre picks the direction keys
                                        int targetX = -StreamOpener.sprites[60].offsetX(5)
                                                + (-StreamOpener.sprites[60].offsetX(6)
                                                        + StreamOpener.sprites[60].frameWidth(6) - -StreamOpener.sprites[60].offsetX(5))
                                                / 2;
                                        int targetY = StreamOpener.screenHeight - StreamOpener.sprites[60].offsetY(3)
                                                / 2;
                                        // Touches inside a square of half-width frameWidth(19) / 2
                                        // around the centre are a dead zone, and no direction is
                                        // held.
                                        if (((StreamOpener.pointerX - targetX) > 0 ? StreamOpener.pointerX
                                                - targetX
                                                : -(StreamOpener.pointerX - targetX)) > StreamOpener.sprites[60].frameWidth(19) / 2
                                                || ((StreamOpener.pointerY - targetY) > 0 ? StreamOpener.pointerY
                                                        - targetY
                                                        : -(StreamOpener.pointerY - targetY)) > StreamOpener.sprites[60].frameWidth(19) / 2) {
                                            int angle;
                                            // The angle ranges overlap by about 45 degrees, so
                                            // diagonals hold two keys. For example, angle 45 falls
                                            // in both 22 to 158 and 0 to 68, and angle 180 falls
                                            // only in 112 to 248. Every angle from 0 to 360
                                            // selects at least one key.
                                            if ((angle = StreamOpener.atan2Degrees(StreamOpener.pointerX - targetX,
                                                            StreamOpener.pointerY - targetY)) >= 203
                                                    && angle <= 338) {
                                                StreamOpener.setHeld(131076L, 131076L);
                                                pressedKeys |= 1;
                                            }
                                            if (angle >= 22 && angle <= 158) {
                                                StreamOpener.setHeld(262400L, 262400L);
                                                pressedKeys |= 2;
                                            }
                                            if (angle >= 112 && angle <= 248) {
                                                StreamOpener.setHeld(32784L, 32784L);
                                                pressedKeys |= 4;
                                            }
                                            if (angle <= 68 || angle >= 292) {
                                                StreamOpener.setHeld(65600L, 65600L);
                                                pressedKeys |= 8;
                                            }
                                        }
                                        break;
                                }
                            }
                        }
                    }
                    // A flag is set only on the first frame a bit appears. If the bit is held
                    // across frames it is not set again, though an earlier true stays true.
                    if ((pressedKeys & 16) != 0 && (prevKeys & 16) == 0) {
                        justPressedA = true;
                    }
                    if ((pressedKeys & 64) != 0 && (prevKeys & 64) == 0) {
                        justPressedB = true;
                    }
                    if ((pressedKeys & 128) != 0 && (prevKeys & 128) == 0) {
                        justPressedD = true;
                    }
                    if ((pressedKeys & 32) != 0 && (prevKeys & 32) == 0) {
                        wantsRedraw = true;
                    }
                    // Releasing on the action-8 target presses key 8192, in addition to the
                    // wantsRedraw flag set while it was held.
                    if (StreamOpener.pointerState == 3) {
                        for (int index = 0; index < itemCount; index++) {
                            if (isItemTouched(index)) {
                                switch (menuItems[index].action) {
                                    case 8:
                                        StreamOpener.pressKey(8192L, 8192L);
                                        break;
                                }
                            }
                        }
                    }
                    break;
                case 104:
                    // Scene 104 reacts only to action 23: on release it starts a 2-call countdown,
                    // and while pressed it sets queuedAction.
                    if (StreamOpener.pointerState == 3) {
                        for (int index = 0; index < itemCount; index++) {
                            if (isItemTouched(index)) {
                                switch (menuItems[index].action) {
                                    case 23:
                                        pendingTimer = 2;
                                        pendingAction = 23;
                                        break;
                                }
                            }
                        }
                        break;
                    } else if (StreamOpener.pointerState == 1
                            || StreamOpener.pointerState == 2) {
                        for (int index = 0; index < itemCount; index++) {
                            if (isItemTouched(index)) {
                                switch (menuItems[index].action) {
                                    case 23:
                                        queuedAction = 23;
                                        break;
                                }
                            }
                        }
                        break;
                    }
                    break;
                case 105:
                case 107:
                case 108:
                    // These scenes press the scroll keys at once on state 3, with no countdown,
                    // and ignore pressed states.
                    if (StreamOpener.pointerState == 3) {
                        for (int index = 0; index < itemCount; index++) {
                            if (isItemTouched(index)) {
                                switch (menuItems[index].action) {
                                    case 3:
                                        StreamOpener.pressKey(131076L, 131076L);
                                        break;
                                    case 4:
                                        StreamOpener.pressKey(262400L, 262400L);
                                        break;
                                }
                            }
                        }
                    }
                    break;
            }
            // Only the last two slots are checked as soft buttons. In scene 90 they carry actions
            // 15 and 8, which fall to the default case.
            if (itemCount >= 2) {
                for (int index = itemCount - 1; index > itemCount - 3; index--) {
                    if (isItemTouched(index)) {
                        switch (menuItems[index].action) {
                            case 1:
                                // In scene 50 the left button works only in menu 1.
                                if (50 == StreamOpener.sceneId && GameController.currentMenuId != 1) {
                                    break;
                                }
                                if (StreamOpener.pointerState == 1 || StreamOpener.pointerState == 2) {
                                    queuedAction = 1;
                                } else if (StreamOpener.pointerState == 3) {
                                    // Soft buttons wait 5 calls after release before their key
                                    // (4096 or 8192) is pressed.
                                    pendingTimer = 5;
                                    pendingAction = 1;
                                }
                                break;
                            case 2:
                                if (StreamOpener.pointerState == 1 || StreamOpener.pointerState == 2) {
                                    queuedAction = 2;
                                } else if (StreamOpener.pointerState == 3) {
                                    pendingTimer = 5;
                                    pendingAction = 2;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            // State 1 is seen for exactly one call, so code that runs on the first contact, such
            // as storing the drag reference, runs once per press.
            if (StreamOpener.pointerState == 1) {
                StreamOpener.pointerState = 2;
            }
        }
    }

    /**
     * Clears held-key bits in StreamOpener.heldKeys, using the second mask in mode 1 and the first
     * otherwise. Every call in this class passes the same value for both.
     */
    private static void releaseKeys(long bitsA, long bitsB) {
        if (StreamOpener.mode == 1) {
            StreamOpener.heldKeys &= ~bitsB;
            return;
        }
        StreamOpener.heldKeys &= ~bitsA;
    }
}

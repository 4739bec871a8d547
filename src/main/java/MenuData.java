/*
 * Builds and draws scrollable pages made of text and sprite rows, and turns touch input into game
 * key input through per-screen rectangular hit areas. layout() splits an item list into display
 * rows stored in parallel arrays indexed by lineCount, and draw() walks those rows against a
 * scroll position. Either layoutForState() or layoutForScreen() fills hitAreas for the current
 * screen, and update() tests GameMain.pointerX/Y against them once per frame. A tap usually starts
 * a short countdown that later marks a key as pressed, and a held pointer sets menuCursorAlt or
 * holds keys during gameplay. By convention the last two hit areas are the soft buttons, which
 * update() checks after the per-screen handling.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so there is a single shared layout, scroll and touch state; each layout
 * call overwrites what the previous one built.
 */
final class MenuData {

    /**
     * Rows line up by index with actionArgs, and each row's leading value equals the leading value
     * of the same actionArgs row. Row lengths differ (10 to 13 entries), so code reading past the
     * leading value must stay within each row's own length.
     */
    static int[][] actionTable = new int[][]{
        { 0, 103, 103, 103, 103, 103, 103, 103, 103, 103, 103 },            // 0
        { 4, 103, 36, 19, 9, 103, 103, 103, 103, 103 },                     // 1
        { 9, 103, 27, 4402, 28, 29, 30, 31, 9, 9, 103, 103 },               // 2
        { 6, 103, 36, 38, 209, 9, 11, 103, 103, 103, 103 },                 // 3
        { 9, 103, 44, 45, 46, 29, 47, 48, 9, 11, 103, 103, 103 },           // 4
        { 4, 48, 92, 9, 11, 103, 103, 103, 103, 103, 103 },                 // 5
        { 5, 40, 22, 23, 9, 9, 103, 103, 103, 103, 103 },                   // 6
        { 5, 41, 22, 23, 9, 9, 103, 103, 103, 103, 103 },                   // 7
        { 5, 42, 22, 23, 9, 9, 103, 103, 103, 103, 103 },                   // 8
        { 8, 103, 101, 102, 36, 30, 33, 9, 9, 103, 103, 103, 103 },         // 9
        { 5, 43, 22, 23, 9, 9, 103, 103, 103, 103, 103 },                   // 10
        { 4, 46, 62, 9, 11, 103, 103, 103, 103, 103, 103 },                 // 11
        { 4, 47, 90, 9, 11, 103, 103, 103, 103, 103, 103 },                 // 12
        { 5, 103, 100, 99, 9, 11, 103, 103, 103, 103, 103, 103 },           // 13
        { 4, 103, 103, 9, 11, 103, 103, 103, 103, 103, 103 },               // 14
        { 5, 210, 22, 23, 9, 9, 103, 103, 103, 103, 103 },                  // 15
        { 4, 44, 49, 9, 11, 103, 103, 103, 103, 103, 103 },                 // 16
        { 4, 45, 50, 9, 11, 103, 103, 103, 103, 103, 103 },                 // 17
        { 5, 295, 22, 23, 9, 9, 103, 103, 103, 103, 103 },                  // 18
        { 4, 29, 51, 9, 11, 103, 103, 103, 103, 103, 103 },                 // 19
    };

    /**
     * Stored as bytes, so every entry must stay within -128..127; all entries shown lie between 0
     * and 26.
     */
    static byte[][] actionArgs = new byte[][]{
        { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },                 // 0
        { 4, 0, 5, 1, 0, 0, 0, 0, 0, 0 },                    // 1
        { 9, 0, 15, 11, 21, 7, 8, 10, 1, 0, 0, 0, 0 },       // 2
        { 6, 0, 5, 12, 23, 1, 2, 0, 0, 0, 0 },               // 3
        { 9, 0, 25, 26, 18, 20, 19, 9, 1, 2, 0, 0, 0 },      // 4
        { 4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0 },                 // 5
        { 5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0 },                 // 6
        { 5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0 },                 // 7
        { 5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0 },                 // 8
        { 8, 0, 16, 17, 5, 8, 14, 1, 0, 0, 0, 0, 0 },        // 9
        { 5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0 },                 // 10
        { 4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0 },                 // 11
        { 4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0 },                 // 12
        { 5, 0, 15, 22, 1, 2, 0, 0, 0, 0, 0, 0 },            // 13
        { 4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0 },                 // 14
        { 5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0 },                 // 15
        { 4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0 },                 // 16
        { 4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0 },                 // 17
        { 5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0 },                 // 18
        { 4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0 },                 // 19
    };

    // Layout/scroll state
    private static int viewWidth; // given view width
    /**
     * Set by layout() and used by draw() as the clip height and the visible-row limit; layout()
     * replaces it with the content height when everything fits.
     */
    static int viewHeight; // given view height
    /**
     * layout() resets this to 0, and handleScrollKeys() moves it in whole text-row steps; draw()
     * takes its scroll position as a parameter rather than reading this field.
     */
    static int scrollOffset; // pixel scroll position

    // Render state
    private static SpriteSheet painter; // sprite sheet of the sprite rows
    /**
     * Number of filled entries in the five parallel line arrays below; layout() allocates 1024
     * entries each, so a page must produce no more rows than that.
     */
    static int lineCount; // count of built display lines

    /**
     * Either 0 for full-width rows or the width of the sprite frame that indented text sits
     * beside.
     */
    private static int[] lineIndentX; // x offset within the view rectangle
    /**
     * For sprite rows this is the sprite's bottom edge; for text rows it is the bottom anchor used
     * with drawSubstring. It is measured from the top of the laid-out block, before scrolling.
     */
    private static int[] lineY; // y position in the scrolled text block
    /**
     * Only text rows set this; draw() uses it to fetch the text once for consecutive rows of the
     * same text.
     */
    private static int[] lineGroup; // text id of wrapped text rows
    /**
     * For text rows this is an index into the whole text, including the offset added when the text
     * continues after an indented part.
     */
    private static int[] lineFirstSegment; // -1 for sprite row, else first character
    /**
     * For text rows this is the index of the row's last character, and the next row of the same
     * text starts at this value plus one.
     */
    private static int[] lineSegment; // sprite frame id or last character
    /**
     * Set at the end of layout() from frame 23 of sprite sheet 62, the same height used for every
     * text and blank row.
     */
    private static int lineHeight; // height of one text row

    // Scroll limit
    static int scrollRange;

    // touch buttons here..
    private static HitArea[] hitAreas;
    /**
     * Only entries below this count are hit-tested; entries beyond it keep stale values but are
     * ignored.
     */
    private static int hitAreaCount;

    // Delayed key press: countdown, the action to fire and the action under a held pointer
    static int menuCursorX = -1;
    /**
     * Chooses the key mask that the countdown in update() marks as pressed when it fires, for
     * example 0 for an item pick or 3 and 4 for the two scroll arrows.
     */
    static int menuCursorId;
    /**
     * Reset to -1 at the start of every update() and set again only while the pointer is held over
     * an area, so it holds the action under the finger for the current frame alone.
     */
    static int menuCursorAlt = -1;

    // Gameplay buttons held during the last update
    private static int heldFlags = 0;
    /**
     * update() sets this to 5 when the action-11 button is held on level type 4 or 9; nothing in
     * this class lowers it again.
     */
    static int highlightState;
    /**
     * firePressed, downPressed and upPressed are only ever set to true in this class; backPressed
     * is cleared at the start of each gameplay frame.
     */
    static boolean firePressed;
    static boolean downPressed;
    static boolean backPressed;
    static boolean upPressed;

    // Adds a sprite row and returns the y below it
    private static int addSpriteLine(int[] items, SpriteSheet sprites, int index, int y) {
        // Masking off the flag bits leaves the frame index in the low 24 bits.
        int frame = items[index] & 0xffffff;
        lineIndentX[lineCount] = 0;
        // Storing the bottom edge lets draw() hide a sprite row whose top has scrolled above the
        // view by subtracting a row height from this value.
        lineY[lineCount] = y + sprites.frameHeights[frame];
        // A first segment of -1 is how draw() tells a sprite row from a text row.
        lineFirstSegment[lineCount] = -1;
        lineSegment[lineCount] = frame;
        lineCount++;
        // The return value is where the next item starts, so sprites stack directly on one another
        // with no gap.
        return y + sprites.frameHeights[frame];
    }

    // Adds the wrapped rows of a text; the rows that fit in indentHeight above y are indented
    private static int addTextLines(int[] items, int index, int y, int indent, int indentHeight) {
        // Only the low 24 bits carry the text id, so a text item may not use the flag bits that
        // layout() tests.
        int textId = items[index] & 0xffffff;
        short[] text = TextRenderer.getText(textId);
        int offset = 0;
        // With an indent, the text is first wrapped narrower so a few rows can sit beside a
        // sprite, and the rest then continues at full width.
        if (indent > 0) {
            short[] wrapped = TextRenderer.wrap(text, viewWidth - indent);
            // The wrapped result has a 4-entry header followed by one pair per row whose first
            // value is the row's last character index; for example, length 10 gives (10-4)/2 = 3
            // rows with breaks read at indices 4, 6 and 8.
            int rows = (wrapped.length - 4) / 2;
            int pos = 4;
            int start = 0;
            // Limits the indented rows to those that fit in indentHeight. For example, with
            // 12-pixel rows, 5 wrapped rows and indentHeight 24, only 24/12 = 2 rows are placed
            // beside the sprite.
            if (rows * GameMain.sprites[62].frameHeights[23] > indentHeight) {
                rows = indentHeight / GameMain.sprites[62].frameHeights[23];
            }
            // y arrives as the sprite's bottom, so stepping back up by the indented rows puts them
            // alongside the sprite instead of below it; if no row fits, y is left unchanged and
            // all the text goes at full width below.
            y -= rows * GameMain.sprites[62].frameHeights[23];
            for (int row = 0; row < rows; row++) {
                lineGroup[lineCount] = textId;
                lineIndentX[lineCount] = indent;
                // Anchors the text at the middle of its row plus half a title row, which draw()
                // then treats as the text's bottom edge.
                lineY[lineCount] = y + GameMain.sprites[62].frameHeights[23] / 2 + GameScreens.titleRowHeight / 2;
                lineFirstSegment[lineCount] = start;
                short end = wrapped[pos];
                lineSegment[lineCount] = end;
                // The next row begins right after this row's last character, which is why start is
                // end + 1.
                start = end + 1;
                y += GameMain.sprites[62].frameHeights[23];
                lineCount++;
                pos += 2;
            }
            // The rest of the text continues at full width
            short[] full = TextRenderer.getText(textId);
            // Copies the characters not yet placed so the second wrap only sees the remaining
            // text.
            text = new short[full.length - start];
            for (int n = 0; n < text.length; n++) {
                text[n] = full[start + n];
            }
            // Indices from the second wrap are relative to the copy, so offset maps them back into
            // the full text that draw() fetches again by id.
            offset = start;
        }
        // Full-width wrap of either the whole text or the part left after the indented rows.
        short[] wrapped = TextRenderer.wrap(text, viewWidth);
        int rows = (wrapped.length - 4) / 2;
        int pos = 4;
        int start = 0;
        for (int row = 0; row < rows; row++) {
            lineGroup[lineCount] = textId;
            lineIndentX[lineCount] = 0;
            lineY[lineCount] = y + GameMain.sprites[62].frameHeights[23] / 2 + GameScreens.titleRowHeight / 2;
            // Adding offset keeps indices relative to the full text returned by
            // TextRenderer.getText(textId).
            lineFirstSegment[lineCount] = offset + start;
            short end = wrapped[pos];
            lineSegment[lineCount] = offset + end;
            start = end + 1;
            y += GameMain.sprites[62].frameHeights[23];
            lineCount++;
            pos += 2;
        }
        // Returns the y below the last text row, where the next item starts.
        return y;
    }

    // items: -1 is a blank row; 0x1000000 marks a sprite row; 0x2000000 a sprite with the next
    // text beside it for one row; 0x4000000 a sprite with the next text beside it for the sprite's
    // height; anything else is a text id. The low 24 bits hold the frame or text id.
    static void layout(int[] items, SpriteSheet sprites, int width, int height) {
        // Keeps the sheet for draw(), so sprite frame ids stored in lineSegment must come from
        // this same sheet.
        painter = sprites;
        viewWidth = width;
        viewHeight = height;
        // Everything from the previous layout is discarded, including the scroll position.
        lineCount = 0;
        scrollOffset = 0;
        int index = 0;
        int y = 0;
        // indentedItems, blankLines and remainder only adjust the scrollRange estimate computed
        // after the loop.
        int indentedItems = 0;
        int blankLines = 0;
        int remainder = 0;
        // Fresh arrays on every call, so rows from an earlier page never leak into this one.
        lineGroup = new int[1024];
        lineIndentX = new int[1024];
        lineY = new int[1024];
        lineFirstSegment = new int[1024];
        lineSegment = new int[1024];
        while (index < items.length) {
            // Must be tested before the flag bits, because -1 has every bit set and would
            // otherwise match all three flag tests.
            if (items[index] == -1) {
                // A blank item advances by one text row and adds no display row, so blankLines
                // makes up for it in scrollRange.
                y += GameMain.sprites[62].frameHeights[23];
                index++;
                blankLines++;
                continue;
            }
            // Flags are tested in priority order, so an item carrying several flag bits is handled
            // as the first one that matches.
            if ((items[index] & 0x1000000) != 0) {
                y = addSpriteLine(items, sprites, index, y);
                index++;
                continue;
            }
            // The 0x2000000 form passes one row height as indentHeight, so at most one wrapped row
            // sits beside the sprite and any remaining text follows at full width.
            if ((items[index] & 0x2000000) != 0) {
                int frame = items[index] & 0xffffff;
                int spriteBottom = addSpriteLine(items, sprites, index, y);
                index++;
                // The sprite's frame width becomes the text indent, so the text starts just right
                // of the sprite.
                y = addTextLines(items, index, spriteBottom, sprites.frameWidths[frame], GameMain.sprites[62].frameHeights[23]);
                index++;
                continue;
            }
            if ((items[index] & 0x4000000) != 0) {
                int frame = items[index] & 0xffffff;
                int spriteBottom = addSpriteLine(items, sprites, index, y);
                index++;
                // Works out how many text rows fit beside the sprite. For example, a 30-pixel
                // sprite with 12-pixel rows gives 2 rows, and the leftover 30 % 12 = 6 pixels go
                // into remainder.
                int rows = sprites.frameHeights[frame] / GameMain.sprites[62].frameHeights[23];
                // A sprite shorter than one row still gets one indented row, and in that case
                // nothing is added to remainder.
                if (rows == 0) {
                    rows = 1;
                } else {
                    remainder += sprites.frameHeights[frame] % GameMain.sprites[62].frameHeights[23];
                }
                y = addTextLines(items, index, spriteBottom, sprites.frameWidths[frame], rows * GameMain.sprites[62].frameHeights[23]);
                index++;
                // Counted once per item rather than per row, because scrollRange subtracts one row
                // for each indented group.
                indentedItems++;
                continue;
            }
            // A plain text id has no indent and no sprite.
            y = addTextLines(items, index, y, 0, 0);
            index++;
        }
        lineHeight = GameMain.sprites[62].frameHeights[23];
        // Estimates how far the content can scroll past the view from row counts rather than from
        // the final y. For example, 20 rows, 1 indented item, 2 blanks, 12-pixel rows, remainder 6
        // and viewHeight 200 give (20-1+2)*12+6-200 = 58.
        scrollRange = (lineCount - indentedItems + blankLines) * lineHeight + remainder - viewHeight;
        // When everything fits, the view shrinks to the content height y, so draw() clips right at
        // the end of the content.
        if (scrollRange <= 0) {
            viewHeight = y;
        }
    }

    /**
     * Draws the rows whose anchor falls within the view at the given scroll, with x and y as the
     * top-left corner of the view rectangle.
     */
    static void draw(Graphics graphics, int x, int y, int scroll) {
        int line;
        // skip the lines above the scroll position
        for (line = 0; line < lineCount && lineY[line] < scroll; line++) {
        }
        // text is reused for as long as consecutive rows belong to the same text id.
        short[] text = null;
        int textId = -1;
        // Stops at the first row anchored more than viewHeight below the scroll position; a row
        // that crosses the bottom edge is still drawn and then cut by the clip. The skip loop
        // above stops at the first row anchored at or below scroll, so text beside a sprite,
        // anchored above that sprite's bottom, is still reached.
        for (; line < lineCount && lineY[line] - scroll <= viewHeight; line++) {
            // The clip is set again for every row, limiting drawing to the view rectangle.
            graphics.setClip(x, y, viewWidth, viewHeight);
            if (lineFirstSegment[line] == -1) {
                // y cancels out, so this only draws a sprite once its top is in view, that is when
                // lineY - scroll is at least one text-row height. For example, with lineY 30,
                // scroll 10 and 12-pixel rows, 20 >= 12 draws it.
                if (y + lineY[line] - scroll - GameMain.sprites[62].frameHeights[23] >= y) {
                    painter.drawFrame(graphics, lineSegment[line], x + lineIndentX[line], y + lineY[line] - scroll, 0);
                }
            } else if (y + lineY[line] - scroll - GameScreens.titleRowHeight >= y) {
                // Fetches the text only when the id changes, so a wrapped paragraph is looked up
                // once.
                if (textId != lineGroup[line]) {
                    textId = lineGroup[line];
                    text = TextRenderer.getText(textId);
                }
                // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT in MIDP, so lineY is the bottom
                // edge of the text row.
                TextRenderer.drawSubstring(graphics, text, x + lineIndentX[line], y + lineY[line] - scroll,
                        lineFirstSegment[line], lineSegment[line], 36);
            }
        }
    }

    /**
     * Scrolls by one text row per press or repeat. Because of the short-circuit &&, the assignment
     * inside each condition runs only when its key mask is active.
     */
    static void handleScrollKeys() {
        // Mask 262400 raises scrollOffset, capped at (lineCount - 8 - viewHeight / rowHeight)
        // rows. For example, 30 rows, viewHeight 120 and 12-pixel rows cap it at (30-8-10)*12 =
        // 144.
        if ((GameMain.isKeyPressed(262400L, 262400L) || GameMain.isKeyRepeated(262400L, 262400L))
                && (scrollOffset += GameMain.sprites[62].frameHeights[23])
                > (lineCount - 8 - viewHeight / GameMain.sprites[62].frameHeights[23]) * GameMain.sprites[62].frameHeights[23]) {
            scrollOffset = (lineCount - 8 - viewHeight / GameMain.sprites[62].frameHeights[23]) * GameMain.sprites[62].frameHeights[23];
        }
        // Mask 131076 lowers scrollOffset by one row, and the result is floored at 0; when both
        // masks are active in the same frame the two steps cancel apart from the clamps.
        if ((GameMain.isKeyPressed(131076L, 131076L) || GameMain.isKeyRepeated(131076L, 131076L))
                && (scrollOffset -= GameMain.sprites[62].frameHeights[23]) < 0) {
            scrollOffset = 0;
        }
    }

    /**
     * Must run before either layout method, because they write fields of hitAreas entries
     * directly. The 24 slots bound hitAreaCount; the list layout needs pageItemCount + 4 of them
     * when scroll arrows are shown.
     */
    public static void resetHitAreas() {
        hitAreas = new HitArea[24];
        for (int i = 0; i < 24; i++) hitAreas[i] = new HitArea();
        hitAreaCount = 0;
    }

    /**
     * update() treats pointerAction 3 as the tap that triggers actions, while 1 and 2 mean the
     * pointer is held.
     */
    public static boolean isActive() {
        if (GameMain.pointerAction == 3) return true;
        else return false;
    }

    // The last two hit areas are the left and right soft buttons
    private static void layoutButtons(boolean hasIdLeft, boolean hasId) {
        // Each soft button is a 60x40 box in a bottom corner, giving action 1 on the left and
        // action 2 on the right. The caller must already have set hitAreaCount so that its last
        // two slots are free for them.
        if (hasIdLeft) {
            hitAreas[hitAreaCount - 2].x = 0;
            hitAreas[hitAreaCount - 2].y = GameMain.screenHeight - 40;
            hitAreas[hitAreaCount - 2].width = 60;
            hitAreas[hitAreaCount - 2].height = 40;
            hitAreas[hitAreaCount - 2].action = 1;
        } else {
            // A missing button keeps whatever rectangle its slot held before, but action -1
            // matches no case in update(), so touching there does nothing.
            hitAreas[hitAreaCount - 2].action = -1;
        }
        if (hasId) {
            hitAreas[hitAreaCount - 1].x = GameMain.screenWidth - 60;
            hitAreas[hitAreaCount - 1].y = GameMain.screenHeight - 40;
            hitAreas[hitAreaCount - 1].width = 60;
            hitAreas[hitAreaCount - 1].height = 40;
            hitAreas[hitAreaCount - 1].action = 2;
        } else {
            hitAreas[hitAreaCount - 1].action = -1;
        }
    }

    // Hit areas for the menu screens, by the kind of the current menu
    public static void layoutForState() {
        // Starts from zero, so an unknown screen kind leaves no areas at all and update() tests
        // nothing.
        hitAreaCount = 0;

        switch (GameScreens.screenKind(GameScreens.currentScreen)) {
            case 0: {
                // Slot layout: item areas first, then the two scroll arrows when the list pages,
                // then the soft buttons. For example, 5 items with arrows give a count of 9: items
                // 0-4, arrows 5-6, soft buttons 7-8.
                hitAreaCount = GameScreens.pageItemCount + 2; // + 2 for the soft buttons
                int itemCount = hitAreaCount - 2;
                if (GameScreens.visibleCount > GameScreens.pageSize) hitAreaCount += 2; // + 2 for the scroll arrows
                int itemLineHeight = GameScreens.lineHeight;

                // One touch area per menu item
                for (int menuIter = 0; menuIter < itemCount; menuIter++) {
                    // Total list height is the items with a gap of 40 - itemHeightCache between
                    // them and no trailing gap. For example, 3 items of height 20 with
                    // itemHeightCache 20 give 3*(20+20)-20 = 100.
                    int listHeight = GameScreens.pageItemCount * (GameScreens.itemHeight() + (40 - GameScreens.itemHeightCache)) - (40 - GameScreens.itemHeightCache);
                    // Centres the list in the available height below the header frame plus a
                    // 21-pixel margin.
                    int baseY = GameMain.sprites[57].frameHeights[0] + 20 + 1 + (GameScreens.availableHeight(GameScreens.isPaged) - listHeight) / 2;
                    // These screens show wrapped text from menuItems[1] above the list, so the
                    // list top is pushed down below that text.
                    if ((GameScreens.currentScreen == 8) || (GameScreens.currentScreen == 10)
                            || (GameScreens.currentScreen == 6) || (GameScreens.currentScreen == 7) || (GameScreens.currentScreen == 15)) {
                        int minTop = 20 + GameMain.sprites[57].frameHeights[0] + GameScreens.lineHeight
                                + TextRenderer.fontHeight * TextRenderer.wrappedLineCount(GameScreens.menuItems[1], GameMain.screenWidth - 2);
                        baseY = baseY >= minTop ? baseY : minTop;
                    }
                    if (GameScreens.visibleCount > GameScreens.pageSize) {
                        // The step (itemHeightCache + (40 - itemHeightCache)) is always 40, so
                        // this shifts the list down 20 pixels to make room for the upper arrow.
                        baseY += (GameScreens.itemHeightCache + (40 - GameScreens.itemHeightCache)) / 2;
                    }

                    hitAreas[menuIter].x = 0;
                    hitAreas[menuIter].width = GameMain.screenWidth;
                    // Each item area is 40 pixels tall, spaced 40 apart and centred on the item's
                    // text line. For example, with a 16-pixel line the area begins 12 pixels above
                    // baseY.
                    hitAreas[menuIter].y = baseY - (40 - itemLineHeight) / 2 + menuIter * 40;
                    hitAreas[menuIter].height = 40;
                    // Action 0 marks an item; update() recovers which item from the slot index i.
                    hitAreas[menuIter].action = 0;
                }
                // Scroll arrows above and below the list
                if (GameScreens.visibleCount > GameScreens.pageSize) {
                    int listHeight = GameScreens.pageItemCount * (GameScreens.itemHeight() + (40 - GameScreens.itemHeightCache)) - (40 - GameScreens.itemHeightCache);
                    int baseY = GameMain.sprites[57].frameHeights[0] + 20 + 1 + (GameScreens.availableHeight(GameScreens.isPaged) - listHeight) / 2;
                    if (GameScreens.visibleCount > GameScreens.pageSize) {
                        baseY += (GameScreens.itemHeightCache + (40 - GameScreens.itemHeightCache)) / 2;
                    }
                    // The upper arrow sits one half step above the list, moved up by 40 minus the
                    // arrow frame's height.
                    int scrollTop = baseY - (GameScreens.itemHeightCache + (40 - GameScreens.itemHeightCache)) / 2
                            - (40 - GameMain.sprites[52].frameHeights[0]);
                    // The step is always 40, so the lower arrow is placed pageSize + 1 steps below
                    // the upper one.
                    int scrollBottom = scrollTop + (GameScreens.itemHeightCache + (40 - GameScreens.itemHeightCache)) * (GameScreens.pageSize + 1);

                    // Arrows take slots count-4 and count-3 so the soft buttons stay in the last
                    // two slots.
                    hitAreas[hitAreaCount - 4].x = (GameMain.screenWidth - 40) / 2;
                    hitAreas[hitAreaCount - 4].y = scrollTop;
                    hitAreas[hitAreaCount - 4].width = 40;
                    hitAreas[hitAreaCount - 4].height = 40;
                    hitAreas[hitAreaCount - 4].action = 3;

                    hitAreas[hitAreaCount - 3].x = (GameMain.screenWidth - 40) / 2;
                    hitAreas[hitAreaCount - 3].y = scrollBottom;
                    hitAreas[hitAreaCount - 3].width = 40;
                    hitAreas[hitAreaCount - 3].height = 40;
                    hitAreas[hitAreaCount - 3].action = 4;
                }
                // Both soft buttons exist, although update() ignores the left one on screen 50
                // unless currentScreen is 1.
                layoutButtons(true, true);
            }
            break;

            case 1: {
                // Slots 0-2 are the body and its two arrows, and slots 3-4 are the soft buttons.
                hitAreaCount = 5;

                // 0: text body (drag to scroll), 1: scroll up, 2: scroll down
                hitAreas[0].x = 0;
                hitAreas[0].y = 0;
                hitAreas[0].width = GameMain.screenWidth;
                // The body stops 40 pixels above the bottom so it does not cover the soft buttons,
                // but the arrow areas lie inside it, so touching an arrow also reaches the drag
                // handling.
                hitAreas[0].height = GameMain.screenHeight - 40;
                hitAreas[0].action = 5;

                int listHeight = GameMain.screenHeight - 30 - GameMain.sprites[52].frameHeights[36] - GameMain.sprites[55].frameHeights[2];
                int listBaseY = 20 + GameMain.sprites[52].frameHeights[36];
                hitAreas[1].x = GameMain.screenWidth - 40;
                // The up arrow's 40x40 box is centred three and a half arrow-frame heights below
                // the list top.
                hitAreas[1].y = listBaseY + (GameMain.sprites[52].frameHeights[0] * 3) + GameMain.sprites[52].frameHeights[0] / 2 - 20;
                hitAreas[1].width = 40;
                hitAreas[1].height = 40;
                hitAreas[1].action = 3;
                hitAreas[2].x = GameMain.screenWidth - 40;
                // The down arrow mirrors the up arrow, measured up from the list bottom.
                hitAreas[2].y = listBaseY + listHeight - (GameMain.sprites[52].frameHeights[0] * 3) - GameMain.sprites[52].frameHeights[0] / 2 - 20;
                hitAreas[2].width = 40;
                hitAreas[2].height = 40;
                hitAreas[2].action = 4;

                layoutButtons(true, true);
            }
            break;

            case 3:
                // Only the two soft buttons.
                hitAreaCount = 2;
                layoutButtons(true, true);
                break;

            default:
                break;
        }
    }

    // Hit areas for the current screen
    public static void layoutForScreen() {
        // Screen 50 uses the areas from layoutForState(), so returning early keeps them from being
        // cleared.
        if (GameMain.currentScreenId == 50) return;

        clearHitAreas();

        switch (GameMain.currentScreenId) {
            case 52: { // game options
                // Slots 0-2 are the three rows, 3-7 the middle row's arrows and choices, 8-12 the
                // bottom row's, 13 a centred bottom button, and 14-15 the soft buttons.
                hitAreaCount = 16;

                // Row heights are derived from the same sprite frames that the options screen is
                // drawn with.
                int panelHeight = GameScreens.titleRowHeight + 3 * (GameMain.sprites[58].frameHeight(6) + 5) + 4;
                int titleHeight = GameMain.sprites[58].frameHeight(0) + 4;
                int bottomHeight = 2 * (GameMain.sprites[59].frameHeight(24) + 10) + 4;
                // Shares the leftover height among five equal gaps. For example, a 320 screen with
                // heights 100, 30, 80 and a 20-pixel frame gives (320-100-30-80-20-40)/5 = 10.
                int rowGap = (GameMain.screenHeight - panelHeight - titleHeight - bottomHeight - GameMain.sprites[52].frameHeight(50) - 40) / 5;

                // The three rows
                hitAreas[0].x = 0;
                hitAreas[0].width = GameMain.screenWidth;
                // The rows stack as gap, title, gap, panel, gap, bottom, each later y adding the
                // heights above it.
                hitAreas[0].y = rowGap;
                hitAreas[0].height = titleHeight;
                hitAreas[0].action = 14;
                hitAreas[1].x = 0;
                hitAreas[1].width = GameMain.screenWidth;
                hitAreas[1].y = rowGap + titleHeight + rowGap;
                hitAreas[1].height = panelHeight;
                hitAreas[1].action = 15;
                hitAreas[2].x = 0;
                hitAreas[2].width = GameMain.screenWidth;
                hitAreas[2].y = rowGap + titleHeight + rowGap + panelHeight + rowGap;
                hitAreas[2].height = bottomHeight;
                hitAreas[2].action = 16;

                // Arrows and choices of the middle row
                int buttonOffsetY = (panelHeight - (GameScreens.titleRowHeight + GameMain.sprites[58].frameHeight(6))) / 2;
                // Centres a 40-pixel touch box on the arrow sprite inside the middle row, below
                // its title line.
                buttonOffsetY = rowGap + titleHeight + rowGap + GameScreens.titleRowHeight + buttonOffsetY
                        + GameMain.sprites[52].frameHeight(6) / 2 - 20;

                hitAreas[3].x = 0;
                hitAreas[3].width = 40;
                hitAreas[3].y = buttonOffsetY;
                hitAreas[3].height = 40;
                hitAreas[3].action = 6;
                hitAreas[4].x = GameMain.screenWidth - 40;
                hitAreas[4].width = 40;
                hitAreas[4].y = buttonOffsetY;
                hitAreas[4].height = 40;
                hitAreas[4].action = 7;

                // Centres three choice frames and two arrow frames with 20 pixels of total
                // spacing, then skips the left arrow and a 5-pixel gap to reach the first choice.
                int choiceX = (GameMain.screenWidth - 3 * GameMain.sprites[58].frameWidth(6) - 2 * GameMain.sprites[52].frameWidth(6) - 20) / 2
                        + GameMain.sprites[52].frameWidth(6) + 5;
                hitAreas[5].x = choiceX;
                hitAreas[5].width = GameMain.sprites[58].frameWidth(6);
                hitAreas[5].y = buttonOffsetY;
                hitAreas[5].height = 40;
                hitAreas[5].action = 17;
                // Choices are frame-wide and 5 pixels apart.
                hitAreas[6].x = choiceX + GameMain.sprites[58].frameWidth(6) + 5;
                hitAreas[6].width = GameMain.sprites[58].frameWidth(6);
                hitAreas[6].y = buttonOffsetY;
                hitAreas[6].height = 40;
                hitAreas[6].action = 18;
                hitAreas[7].x = choiceX + 2 * GameMain.sprites[58].frameWidth(6) + 10;
                hitAreas[7].width = GameMain.sprites[58].frameWidth(6);
                hitAreas[7].y = buttonOffsetY;
                hitAreas[7].height = 40;
                hitAreas[7].action = 19;

                // Arrows and choices of the bottom row
                int bottomOffsetY = (bottomHeight - (GameScreens.titleRowHeight + GameMain.sprites[58].frameHeight(6))) / 2;
                // The same centring as the middle row, offset by the rows above the bottom row.
                bottomOffsetY = rowGap + titleHeight + rowGap + panelHeight + rowGap + GameScreens.titleRowHeight + bottomOffsetY
                        + GameMain.sprites[52].frameHeight(6) / 2 - 20;

                hitAreas[8].x = 0;
                hitAreas[8].width = 40;
                hitAreas[8].y = bottomOffsetY;
                hitAreas[8].height = 40;
                hitAreas[8].action = 12;
                hitAreas[9].x = GameMain.screenWidth - 40;
                hitAreas[9].width = 40;
                hitAreas[9].y = bottomOffsetY;
                hitAreas[9].height = 40;
                hitAreas[9].action = 13;

                // Same centring idea using frame 18 and 40 pixels of spacing; choices here use
                // fixed 40x40 boxes stepped by the frame width plus 10.
                int bottomChoiceX = (GameMain.screenWidth - 3 * GameMain.sprites[58].frameWidth(18) - 2 * GameMain.sprites[52].frameWidth(6) - 40) / 2
                        + GameMain.sprites[52].frameWidth(6) + 10;
                hitAreas[10].x = bottomChoiceX;
                hitAreas[10].width = 40;
                hitAreas[10].y = bottomOffsetY;
                hitAreas[10].height = 40;
                hitAreas[10].action = 20;
                hitAreas[11].x = bottomChoiceX + GameMain.sprites[58].frameWidth(18) + 10;
                hitAreas[11].width = 40;
                hitAreas[11].y = bottomOffsetY;
                hitAreas[11].height = 40;
                hitAreas[11].action = 21;
                hitAreas[12].x = bottomChoiceX + 2 * GameMain.sprites[58].frameWidth(18) + 20;
                hitAreas[12].width = 40;
                hitAreas[12].y = bottomOffsetY;
                hitAreas[12].height = 40;
                hitAreas[12].action = 22;

                hitAreas[13].x = (GameMain.screenWidth - 60) / 2;
                hitAreas[13].width = 60;
                hitAreas[13].y = GameMain.screenHeight - 40;
                hitAreas[13].height = 40;
                hitAreas[13].action = 23;

                // The left soft button is disabled here; only the right one gets a rectangle.
                layoutButtons(false, true);
            }
            break;

            case 56:
                if (GameMain.cheatsEnabled) {
                    // With cheats, slot 0 covers the upper half of the screen, and slots 1-2 are
                    // the soft buttons.
                    hitAreaCount = 3;
                    hitAreas[0].x = 0;
                    hitAreas[0].width = GameMain.screenWidth;
                    hitAreas[0].y = 0;
                    hitAreas[0].height = GameMain.screenHeight / 2;
                    hitAreas[0].action = 24;
                } else {
                    // Without cheats, only the soft-button slots exist.
                    hitAreaCount = 2;
                }
                layoutButtons(true, false);
                break;

            case 60: {
                // Slots 0-1 are the top corners, 2-3 the arrows, 4 a centred bottom button, and
                // 5-6 the soft buttons.
                hitAreaCount = 7;

                // Top corners
                hitAreas[0].x = 0;
                // The corner squares are 20 pixels plus frame 36's height on each side.
                hitAreas[0].width = 20 + GameMain.sprites[52].frameHeight(36);
                hitAreas[0].y = 0;
                hitAreas[0].height = 20 + GameMain.sprites[52].frameHeight(36);
                hitAreas[0].action = 6;
                hitAreas[1].x = GameMain.screenWidth - 20 - GameMain.sprites[52].frameHeight(36);
                hitAreas[1].width = 20 + GameMain.sprites[52].frameHeight(36);
                hitAreas[1].y = 0;
                hitAreas[1].height = 20 + GameMain.sprites[52].frameHeight(36);
                hitAreas[1].action = 7;

                // Scroll arrows
                int arrowWidth = GameMain.sprites[52].frameWidth(47);
                int arrowHeight = GameMain.sprites[52].frameHeight(47);
                // Both arrow boxes share this x, derived from frame 47's right edge minus frame
                // 0's width and half the 40-pixel box.
                hitAreas[2].x = (GameMain.screenWidth - GameMain.sprites[52].frameWidth(47)) / 2 + arrowWidth - GameMain.sprites[52].frameWidth(0) - 20;
                hitAreas[2].width = 40;
                hitAreas[2].y = GameMain.screenHeight - 60 - GameMain.sprites[52].frameHeight(47) + GameMain.sprites[52].frameHeight(0) - 20;
                hitAreas[2].height = 40;
                hitAreas[2].action = 3;
                hitAreas[3].x = (GameMain.screenWidth - GameMain.sprites[52].frameWidth(47)) / 2 + arrowWidth - GameMain.sprites[52].frameWidth(0) - 20;
                hitAreas[3].width = 40;
                // The lower arrow is measured from the bottom of frame 47 instead of its top.
                hitAreas[3].y = GameMain.screenHeight - 60 - GameMain.sprites[52].frameHeight(47) + arrowHeight - GameMain.sprites[52].frameHeight(0) - 20;
                hitAreas[3].height = 40;
                hitAreas[3].action = 4;

                hitAreas[4].x = GameMain.screenWidth / 2 - 20;
                hitAreas[4].width = 40;
                hitAreas[4].y = GameMain.screenHeight - 40;
                hitAreas[4].height = 40;
                hitAreas[4].action = 24;

                layoutButtons(true, true);
            }
            break;

            case 70: {
                // Slots 0-3 are the touch areas and 4-5 the soft buttons.
                hitAreaCount = 6;

                // rowY is the top of the control row, found by stacking frames 46, 43, 38 and 0
                // plus 40 pixels up from the screen bottom.
                int rowY = GameMain.screenHeight - GameMain.sprites[52].frameHeight(46) - GameMain.sprites[52].frameHeight(43)
                        - GameMain.sprites[52].frameHeight(38) - GameMain.sprites[52].frameHeight(0) - 40;

                hitAreas[0].x = 0;
                hitAreas[0].width = 40;
                hitAreas[0].y = rowY + GameMain.sprites[52].frameHeight(38) / 2 - 20;
                hitAreas[0].height = 40;
                hitAreas[0].action = 6;

                hitAreas[1].x = (GameMain.screenWidth - GameMain.sprites[52].frameWidth(36)) / 2 + GameMain.sprites[52].frameWidth(38) - 20;
                hitAreas[1].width = 40;
                hitAreas[1].y = rowY + GameMain.sprites[52].frameHeight(38) / 2 - 20;
                hitAreas[1].height = 40;
                hitAreas[1].action = 7;

                hitAreas[2].x = 40;
                // Area 2 fills the horizontal gap between the two 40-pixel boxes at either end of
                // the row.
                hitAreas[2].width = (GameMain.screenWidth - GameMain.sprites[52].frameWidth(36)) / 2 + GameMain.sprites[52].frameWidth(38) - 20 - 40;
                hitAreas[2].y = rowY - 10 - 20;
                // Height runs from 30 pixels above rowY down to the bottom of the 40-pixel boxes.
                hitAreas[2].height = rowY + GameMain.sprites[52].frameHeight(38) / 2 - 20 - (rowY - 10 - 20) + 40;
                hitAreas[2].action = 3;

                hitAreas[3].x = 0;
                hitAreas[3].width = GameMain.sprites[52].frameWidth(39);
                // Starts where area 2 ends, so area 2 must be filled first.
                hitAreas[3].y = hitAreas[2].y + hitAreas[2].height;
                // Extends to 10 pixels below frame 43, which sits under frame 38 with 10-pixel
                // spacing.
                hitAreas[3].height = rowY + GameMain.sprites[52].frameHeight(38) + 10 + GameMain.sprites[52].frameHeight(43) + 10 - 20
                        - hitAreas[3].y + 40;
                hitAreas[3].action = 4;

                layoutButtons(true, true);
            }
            break;

            case 90: { // gameplay
                // No layoutButtons() call: slots 3 and 4 are the last two, so update()'s
                // soft-button loop tests them, but their actions 15 and 8 match neither 1 nor 2.
                hitAreaCount = 5;

                // Action buttons, at least 40 pixels each way
                int[] actionIds = new int[]{9, 10, 11};
                // Slots 0-2 are the action buttons drawn as frames 8-10 of sprite sheet 62.
                for (int iter = 0; iter < 3; iter++) {
                    int areaWidth = GameMain.sprites[62].frameWidth(iter + 8);
                    if (areaWidth < 40) areaWidth = 40;
                    int areaHeight = GameMain.sprites[62].frameHeight(iter + 8);
                    if (areaHeight < 40) areaHeight = 40;
                    // Centres the box on the frame's drawn position; the frame's x offset is
                    // negated. For example, width 30 and offsetX -10 give 10 + 15 - 20 = 5.
                    hitAreas[iter].x = -GameMain.sprites[62].frameOffsetX(iter + 8) + GameMain.sprites[62].frameWidth(iter + 8) / 2 - areaWidth / 2;
                    hitAreas[iter].width = areaWidth;
                    // Vertical position comes from the frame's y offset measured up from the
                    // screen bottom.
                    hitAreas[iter].y = GameMain.screenHeight - GameMain.sprites[62].frameOffsetY(iter + 8) + GameMain.sprites[62].frameHeight(iter + 8) / 2 - areaHeight / 2;
                    hitAreas[iter].height = areaHeight;
                    hitAreas[iter].action = actionIds[iter];
                }
                // Direction pad
                hitAreas[3].x = 0;
                // A fixed 150x125 box in the bottom-left corner; update() works out the direction
                // from the touch angle.
                hitAreas[3].width = 150;
                hitAreas[3].y = GameMain.screenHeight - 125;
                hitAreas[3].height = 125;
                hitAreas[3].action = 15;

                // A 40x40 box in the top-right corner.
                hitAreas[4].x = GameMain.screenWidth - 40;
                hitAreas[4].width = 40;
                hitAreas[4].y = 0;
                hitAreas[4].height = 40;
                hitAreas[4].action = 8;
            }
            break;

            case 104:
                // Slot 0 is a centred bottom button, and slots 1-2 are the soft buttons with only
                // the left one active.
                hitAreaCount = 3;

                hitAreas[0].x = (GameMain.screenWidth - 60) / 2;
                hitAreas[0].width = 60;
                hitAreas[0].y = GameMain.screenHeight - 40;
                hitAreas[0].height = 40;
                hitAreas[0].action = 23;

                layoutButtons(true, false);
                break;

            case 105:
            case 108: {
                // Slots 0-1 are the arrows, and 2-3 the soft buttons with only the right one
                // active.
                hitAreaCount = 4;

                // Scroll buttons
                int labelBaseY = GameMain.screenHeight - 30 - GameMain.sprites[52].frameHeight(36) - GameMain.sprites[55].frameHeight(2);
                // Despite its name, this holds the list height and fills the role listHeight plays
                // in layoutForState()'s text-page case.
                int listBaseY = 20 + GameMain.sprites[52].frameHeight(36);
                hitAreas[0].x = GameMain.screenWidth - 40;
                hitAreas[0].width = 40;
                hitAreas[0].y = listBaseY + (GameMain.sprites[52].frameHeight(0) * 3) + GameMain.sprites[52].frameHeight(0) / 2 - 20;
                hitAreas[0].height = 40;
                hitAreas[0].action = 3;
                hitAreas[1].x = GameMain.screenWidth - 40;
                hitAreas[1].width = 40;
                // The lower arrow is measured up from the list bottom.
                hitAreas[1].y = listBaseY + labelBaseY - (GameMain.sprites[52].frameHeight(0) * 3) - GameMain.sprites[52].frameHeight(0) / 2 - 20;
                hitAreas[1].height = 40;
                hitAreas[1].action = 4;

                layoutButtons(false, true);
            }
            break;

            case 106:
                // Only the soft buttons, with only the left one active.
                hitAreaCount = 2;

                layoutButtons(true, false);
                break;

            case 107: {
                // The same arrows as screens 105 and 108, but with only the left soft button
                // active.
                hitAreaCount = 4;

                // Scroll buttons
                int listBaseY = 20 + GameMain.sprites[52].frameHeight(36);
                // Holds the list height, as in the 105/108 case.
                int labelBaseY = GameMain.screenHeight - 30 - GameMain.sprites[52].frameHeight(36) - GameMain.sprites[55].frameHeight(2);
                hitAreas[0].x = GameMain.screenWidth - 40;
                hitAreas[0].width = 40;
                hitAreas[0].y = listBaseY + (GameMain.sprites[52].frameHeight(0) * 3) + GameMain.sprites[52].frameHeight(0) / 2 - 20;
                hitAreas[0].height = 40;
                hitAreas[0].action = 3;
                hitAreas[1].x = GameMain.screenWidth - 40;
                hitAreas[1].width = 40;
                hitAreas[1].y = listBaseY + labelBaseY - (GameMain.sprites[52].frameHeight(0) * 3) - GameMain.sprites[52].frameHeight(0) / 2 - 20;
                hitAreas[1].height = 40;
                hitAreas[1].action = 4;

                layoutButtons(true, false);
            }
            break;

            default:
                break;
        }
    }

    public static void clearHitAreas() {
        // Keeps the HitArea objects and only forgets how many are in use, so the next layout
        // overwrites them in place.
        hitAreaCount = 0;
    }

    // Check if point (pointerX, pointerY) lies within touch area 'i'
    private static boolean hitTest(int i) {
        // Both edges are inclusive, so a 40-pixel box covers 41 pixel columns, and a touch on the
        // shared edge of two adjacent boxes matches both.
        if ((GameMain.pointerX >= hitAreas[i].x)
                && (GameMain.pointerX <= hitAreas[i].x + hitAreas[i].width)
                && (GameMain.pointerY >= hitAreas[i].y)
                && (GameMain.pointerY <= hitAreas[i].y + hitAreas[i].height)) {
            return true;
        } else
            return false;
    }

    /**
     * Call once per frame after the pointer state is updated. Depending on pointerAction (1 or 2
     * held, 3 a tap) and the current screen, it marks keys pressed or held, or sets the fields
     * checked by later frames.
     */
    public static void update() {
        // Cleared every frame, so a stale highlight never outlives the touch that caused it.
        menuCursorAlt = -1;

        // A pending delayed key press counts down first; it fires when the counter reaches 1
        if (90 != GameMain.currentScreenId && menuCursorX > 0) {
            // The countdown fires on the update where it reaches 1. A value of 2 fires on the very
            // next update, and 5 fires on the fourth; the update after firing drops it from 1 to
            // 0, resets it to -1 and returns without hit-testing.
            if (--menuCursorX == 0) {
                menuCursorX = -1;
            }
            if (1 == menuCursorX) {
                // Each id maps to the key mask it replays, for example 3 and 4 for the two scroll
                // masks and 1 and 2 for the soft buttons.
                switch (menuCursorId) {
                    case 0:
                        GameMain.markPressed(20512L, 20512L);
                        break;
                    case 1:
                        GameMain.markPressed(4096L, 4096L);
                        break;
                    case 2:
                        GameMain.markPressed(8192L, 8192L);
                        break;
                    case 3:
                        GameMain.markPressed(131076L, 131076L);
                        break;
                    case 4:
                        GameMain.markPressed(262400L, 262400L);
                        break;
                    case 6:
                    case 12:
                        if (70 == GameMain.currentScreenId) {
                            // On screen 70, the repeated key also resets GameLevel.subState before
                            // the key is marked.
                            GameLevel.subState = 0;
                        }
                        GameMain.markPressed(32784L, 32784L);
                        break;
                    case 7:
                    case 13:
                        if (70 == GameMain.currentScreenId) {
                            GameLevel.subState = 0;
                        }
                        GameMain.markPressed(65600L, 65600L);
                        break;
                    case 23:
                        GameMain.markPressed(1L, 1L);
                        break;
                    default:
                        break;
                }
                menuCursorAlt = -1;
                // While a countdown is pending, the end-of-update change from pointerAction 1 to 2
                // happens only on the firing update, because the early return skips it.
                if (GameMain.pointerAction == 1) {
                    GameMain.pointerAction = 2;
                }
            }
            // No hit-testing and no soft-button check runs while a countdown is pending on menu
            // screens.
            return;
        }

        switch (GameMain.currentScreenId) {
            case 50:
                switch (GameScreens.screenKind(GameScreens.currentScreen)) {
                    case 0:
                        if (GameMain.pointerAction == 3) {
                            // Every slot is tested, including the soft buttons, whose actions fall
                            // to default here and are handled after this switch.
                            for (int i = 0; i < hitAreaCount; i++) {
                                if (hitTest(i)) {
                                    switch (hitAreas[i].action) {
                                        case 0:
                                            // On currentScreen 1, tapping an item replays the id-7
                                            // key instead of selecting the item.
                                            if (GameScreens.currentScreen == 1) {
                                                menuCursorX = 5;
                                                menuCursorId = 7;
                                                break;
                                            }
                                            // The selected index skips entries flagged 0x1000. For
                                            // example, with cursorIndex 2 and i = 1, if
                                            // menuItems[2] has that bit the result is 2 + 1 + 1 =
                                            // 4.
                                            GameScreens.selectedItem = GameScreens.cursorIndex + i;
                                            for (int j = 0; j <= i; j++) {
                                                if ((GameScreens.menuItems[GameScreens.cursorIndex + j] & 0x1000) != 0) {
                                                    GameScreens.selectedItem++;
                                                }
                                            }
                                            // Item taps wait four updates before firing, while
                                            // arrows use 2 and fire on the next update.
                                            menuCursorX = 5;
                                            menuCursorId = 0;
                                            break;
                                        case 3:
                                            menuCursorX = 2;
                                            menuCursorId = 3;
                                            break;
                                        case 4:
                                            menuCursorX = 2;
                                            menuCursorId = 4;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            break;
                        }
                        if (GameMain.pointerAction != 1 && GameMain.pointerAction != 2) {
                            break;
                        }
                        for (int i = 0; i < hitAreaCount; i++) {
                            if (hitTest(i)) {
                                switch (hitAreas[i].action) {
                                    case 0:
                                        // While held, the selection follows the finger
                                        // immediately, with the same 0x1000 skipping as a tap.
                                        GameScreens.selectedItem = GameScreens.cursorIndex + i;
                                        for (int j = 0; j <= i; j++) {
                                            if ((GameScreens.menuItems[GameScreens.cursorIndex + j] & 0x1000) != 0) {
                                                GameScreens.selectedItem++;
                                            }
                                        }
                                        break;
                                    case 3:
                                        menuCursorAlt = 3;
                                        break;
                                    case 4:
                                        menuCursorAlt = 4;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        break;

                    case 1:
                        for (int i = 0; i < hitAreaCount; i++) {
                            if (hitTest(i)) {
                                switch (hitAreas[i].action) {
                                    case 3:
                                        if (GameMain.pointerAction == 3) {
                                            menuCursorX = 2;
                                            menuCursorId = 3;
                                            break;
                                        }
                                        if (GameMain.pointerAction != 1 && GameMain.pointerAction != 2) {
                                            break;
                                        }
                                        // Holding an arrow only highlights it; the repeat comes
                                        // from the tap path or from key repeat elsewhere.
                                        menuCursorAlt = 3;
                                        break;
                                    case 4:
                                        if (GameMain.pointerAction == 3) {
                                            menuCursorX = 2;
                                            menuCursorId = 4;
                                            break;
                                        }
                                        if (GameMain.pointerAction != 1 && GameMain.pointerAction != 2) {
                                            break;
                                        }
                                        menuCursorAlt = 4;
                                        break;
                                    case 5:
                                        // Dragging the text scrolls it one key press per 10 pixels
                                        if (GameMain.pointerAction == 1) {
                                            // On first contact, tickCount records the start y of
                                            // the drag.
                                            GameScreens.tickCount = GameMain.pointerY;
                                            break;
                                        }
                                        if (GameMain.pointerAction == 2) {
                                            // Each 10 pixels of travel marks one key press and
                                            // moves the reference. For example, a start at 100 and
                                            // a finger at 135 mark three presses (reference 110,
                                            // 120, 130), and the 5 pixels left over carry into the
                                            // next frame.
                                            while (GameMain.pointerY - GameScreens.tickCount < -10) {
                                                GameMain.markPressed(262400L, 262400L);
                                                GameScreens.tickCount -= 10;
                                            }
                                            // Moving the finger down marks the mask that
                                            // handleScrollKeys() uses to lower scrollOffset.
                                            while (GameMain.pointerY - GameScreens.tickCount > 10) {
                                                GameMain.markPressed(131076L, 131076L);
                                                GameScreens.tickCount += 10;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 52: // game options
                // A tap on an arrow replays its key after one update and also moves focus to that
                // arrow's row; a tap on a row or choice takes effect at once.
                if (GameMain.pointerAction == 3) {
                    for (int i = 0; i < hitAreaCount; i++) {
                        if (hitTest(i)) {
                            switch (hitAreas[i].action) {
                                case 6:
                                    menuCursorX = 2;
                                    menuCursorId = 6;
                                    GameScreens.menuColumn = 1;
                                    break;
                                case 7:
                                    menuCursorX = 2;
                                    menuCursorId = 7;
                                    GameScreens.menuColumn = 1;
                                    break;
                                case 12:
                                    menuCursorX = 2;
                                    menuCursorId = 12;
                                    GameScreens.menuColumn = 2;
                                    break;
                                case 13:
                                    menuCursorX = 2;
                                    menuCursorId = 13;
                                    GameScreens.menuColumn = 2;
                                    break;
                                case 14:
                                    GameScreens.menuColumn = 0;
                                    break;
                                case 15:
                                    GameScreens.menuColumn = 1;
                                    break;
                                case 16:
                                    GameScreens.menuColumn = 2;
                                    break;
                                case 17:
                                    // Choices are relative to the scrolled window, so the three
                                    // boxes map to levelScroll, +1 and +2.
                                    GameScreens.levelCursor = GameScreens.levelScroll;
                                    break;
                                case 18:
                                    GameScreens.levelCursor = GameScreens.levelScroll + 1;
                                    break;
                                case 19:
                                    GameScreens.levelCursor = GameScreens.levelScroll + 2;
                                    break;
                                case 20:
                                    GameScreens.shopCursor = GameScreens.shopScroll;
                                    break;
                                case 21:
                                    GameScreens.shopCursor = GameScreens.shopScroll + 1;
                                    break;
                                case 22:
                                    GameScreens.shopCursor = GameScreens.shopScroll + 2;
                                    break;
                                case 23:
                                    menuCursorX = 2;
                                    menuCursorId = 23;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    break;
                }
                if (GameMain.pointerAction != 1 && GameMain.pointerAction != 2) {
                    break;
                }
                // While held, row focus and choices apply at once, and arrows only highlight.
                for (int i = 0; i < hitAreaCount; i++) {
                    if (hitTest(i)) {
                        switch (hitAreas[i].action) {
                            case 6:
                                GameScreens.menuColumn = 1;
                                menuCursorAlt = 6;
                                break;
                            case 7:
                                menuCursorAlt = 7;
                                GameScreens.menuColumn = 1;
                                break;
                            case 12:
                                menuCursorAlt = 12;
                                GameScreens.menuColumn = 2;
                                break;
                            case 13:
                                menuCursorAlt = 13;
                                GameScreens.menuColumn = 2;
                                break;
                            case 14:
                                GameScreens.menuColumn = 0;
                                break;
                            case 15:
                                GameScreens.menuColumn = 1;
                                break;
                            case 16:
                                GameScreens.menuColumn = 2;
                                break;
                            case 17:
                                GameScreens.levelCursor = GameScreens.levelScroll;
                                break;
                            case 18:
                                GameScreens.levelCursor = GameScreens.levelScroll + 1;
                                break;
                            case 19:
                                GameScreens.levelCursor = GameScreens.levelScroll + 2;
                                break;
                            case 20:
                                GameScreens.shopCursor = GameScreens.shopScroll;
                                break;
                            case 21:
                                GameScreens.shopCursor = GameScreens.shopScroll + 1;
                                break;
                            case 22:
                                GameScreens.shopCursor = GameScreens.shopScroll + 2;
                                break;
                            case 23:
                                menuCursorAlt = 23;
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;

            case 56:
                // The cheat area marks its key immediately, without a countdown.
                if (GameMain.cheatsEnabled && GameMain.pointerAction == 3) {
                    for (int i = 0; i < hitAreaCount; i++) {
                        if (hitTest(i)) {
                            switch (hitAreas[i].action) {
                                case 24:
                                    GameMain.markPressed(8L, 8L);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                break;

            case 60:
            case 70:
                // Screens 60 and 70 share this handling; action 24 does something only on screen
                // 60 with cheats enabled.
                if (GameMain.pointerAction == 3) {
                    for (int i = 0; i < hitAreaCount; i++) {
                        if (hitTest(i)) {
                            switch (hitAreas[i].action) {
                                case 3:
                                    menuCursorX = 2;
                                    menuCursorId = 3;
                                    break;
                                case 4:
                                    menuCursorX = 2;
                                    menuCursorId = 4;
                                    break;
                                case 6:
                                    menuCursorX = 2;
                                    menuCursorId = 6;
                                    break;
                                case 7:
                                    menuCursorX = 2;
                                    menuCursorId = 7;
                                    break;
                                case 24:
                                    // Screen 70 has no action-24 area, so the screen-id check
                                    // limits this to screen 60's bottom button.
                                    if (GameMain.cheatsEnabled && GameMain.currentScreenId == 60) {
                                        GameMain.markPressed(512L, 512L);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    break;
                }
                if (GameMain.pointerAction != 1 && GameMain.pointerAction != 2) {
                    break;
                }
                for (int i = 0; i < hitAreaCount; i++) {
                    if (hitTest(i)) {
                        switch (hitAreas[i].action) {
                            case 3:
                                menuCursorAlt = 3;
                                break;
                            case 4:
                                menuCursorAlt = 4;
                                break;
                            case 6:
                                menuCursorAlt = 6;
                                break;
                            case 7:
                                menuCursorAlt = 7;
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;

            case 90: {
                // Previous frame's held bits, kept for detecting newly pressed buttons.
                int lastInputBits = heldFlags;
                // Re-derived each frame from the back area being held.
                backPressed = false;
                // Release the keys held by the previous update
                if ((heldFlags & 4) != 0) {
                    // Releases last frame's held keys before re-marking them, so a key stays down
                    // only while a finger remains on its area.
                    clearInputBits(32784L, 32784L);
                }
                if ((heldFlags & 8) != 0) {
                    clearInputBits(65600L, 65600L);
                }
                if ((heldFlags & 1) != 0) {
                    clearInputBits(131076L, 131076L);
                }
                if ((heldFlags & 2) != 0) {
                    clearInputBits(262400L, 262400L);
                }
                if ((heldFlags & 0x10) != 0) {
                    clearInputBits(16416L, 16416L);
                }
                if ((heldFlags & 0x40) != 0) {
                    clearInputBits(2L, 2L);
                }
                if ((heldFlags & 0x80) != 0) {
                    clearInputBits(128L, 128L);
                }

                // Evaluate current state
                heldFlags = 0;
                // Only a held pointer holds keys; on a tap (3) nothing is re-marked, so everything
                // is released on the following frame.
                if (GameMain.pointerAction == 1 || GameMain.pointerAction == 2) {
                    for (int iter = 0; iter < hitAreaCount; iter++) {
                        if (hitTest(iter)) {
                            switch (hitAreas[iter].action) {
                                case 8:
                                    backPressed = true;
                                    break;
                                case 9:
                                    GameMain.markHeld(2L, 2L);
                                    heldFlags |= 0x40;
                                    break;
                                case 10:
                                    GameMain.markHeld(128L, 128L);
                                    heldFlags |= 0x80;
                                    break;
                                case 11:
                                    GameMain.markHeld(16416L, 16416L);
                                    heldFlags |= 0x10;
                                    // Holding this button also sets highlightState, but only on
                                    // level types 4 and 9.
                                    if (GameLevel.levelType != 4 && GameLevel.levelType != 9) {
                                        break;
                                    }
                                    highlightState = 5;
                                    break;
                                case 15: {
                                    // Direction pad: the angle from its centre picks the directions
                                    int centerX = -GameMain.sprites[62].frameOffsetX(5)
                                            + (-GameMain.sprites[62].frameOffsetX(6) + GameMain.sprites[62].frameWidth(6)
                                            - (-GameMain.sprites[62].frameOffsetX(5))) / 2;
                                    // The pad centre is the midpoint between frames 5 and 6
                                    // horizontally, and half of frame 3's y offset up from the
                                    // screen bottom.
                                    int centerY = GameMain.screenHeight - GameMain.sprites[62].frameOffsetY(3) / 2;
                                    int dx = GameMain.pointerX - centerX;
                                    int dy = GameMain.pointerY - centerY;
                                    int absX = (dx > 0) ? dx : -dx;
                                    int absY = (dy > 0) ? dy : -dy;
                                    // Dead zone in the middle
                                    if (absX <= GameMain.sprites[62].frameWidth(19) / 2
                                            && absY <= GameMain.sprites[62].frameWidth(19) / 2) {
                                        // Inside the dead zone, half of frame 19's width each way
                                        // from the centre, no direction is held.
                                        break;
                                    }
                                    // The four sectors overlap so diagonals hold two directions.
                                    // For example, an angle of 135 sets bits 2 and 4, and 45 sets
                                    // bits 2 and 8.
                                    int angle = GameMain.atan2Degrees(dx, dy);
                                    if (angle >= 203 && angle <= 338) {
                                        GameMain.markHeld(131076L, 131076L);
                                        heldFlags |= 1;
                                    }
                                    if (angle >= 22 && angle <= 158) {
                                        GameMain.markHeld(262400L, 262400L);
                                        heldFlags |= 2;
                                    }
                                    if (angle >= 112 && angle <= 248) {
                                        GameMain.markHeld(32784L, 32784L);
                                        heldFlags |= 4;
                                    }
                                    // Bit 8 covers angles up to 68 and from 292 upward, wrapping
                                    // through 0.
                                    if (angle > 68 && angle < 292) {
                                        break;
                                    }
                                    GameMain.markHeld(65600L, 65600L);
                                    heldFlags |= 8;
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                }

                // Buttons that were not held before count as newly pressed
                if (((heldFlags & 0x10) != 0) && ((lastInputBits & 0x10) == 0)) {
                    // Set only on the frame a button goes from not held to held.
                    firePressed = true;
                }
                if (((heldFlags & 0x40) != 0) && ((lastInputBits & 0x40) == 0)) {
                    downPressed = true;
                }
                if (((heldFlags & 0x80) != 0) && ((lastInputBits & 0x80) == 0)) {
                    upPressed = true;
                }
                if (((heldFlags & 0x20) != 0) && ((lastInputBits & 0x20) == 0)) {
                    backPressed = true;
                }

                // A tap on the top-right area marks its key immediately, besides setting
                // backPressed while held.
                if (GameMain.pointerAction == 3) {
                    for (int i = 0; i < hitAreaCount; i++) {
                        if (hitTest(i)) {
                            switch (hitAreas[i].action) {
                                case 8:
                                    GameMain.markPressed(8192L, 8192L);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
            break;

            case 104:
                // The centred bottom button replays its key after one update when tapped, and is
                // highlighted while held.
                if (GameMain.pointerAction == 3) {
                    for (int i = 0; i < hitAreaCount; i++) {
                        if (hitTest(i)) {
                            switch (hitAreas[i].action) {
                                case 23:
                                    menuCursorX = 2;
                                    menuCursorId = 23;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    break;
                }
                if (GameMain.pointerAction != 1 && GameMain.pointerAction != 2) {
                    break;
                }
                for (int i = 0; i < hitAreaCount; i++) {
                    if (hitTest(i)) {
                        switch (hitAreas[i].action) {
                            case 23:
                                menuCursorAlt = 23;
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;

            case 105:
            case 107:
            case 108:
                // These screens mark the scroll masks immediately on a tap, without a countdown or
                // hold highlight.
                if (GameMain.pointerAction == 3) {
                    for (int i = 0; i < hitAreaCount; i++) {
                        if (hitTest(i)) {
                            switch (hitAreas[i].action) {
                                case 3:
                                    GameMain.markPressed(131076L, 131076L);
                                    break;
                                case 4:
                                    GameMain.markPressed(262400L, 262400L);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                break;

            default:
                break;
        }

        // Soft buttons are the last two hit areas
        if (hitAreaCount >= 2) {
            // Tests only the last two slots, which layoutButtons() fills with the soft buttons.
            for (int i = hitAreaCount - 1; i > hitAreaCount - 3; i--) {
                if (hitTest(i)) {
                    switch (hitAreas[i].action) {
                        case 1:
                            // On screen 50, the left soft button responds only when currentScreen
                            // is 1.
                            if (50 == GameMain.currentScreenId && GameScreens.currentScreen != 1) {
                                break;
                            }
                            if (GameMain.pointerAction != 1 && GameMain.pointerAction != 2) {
                                if (GameMain.pointerAction == 3) {
                                    // A soft-button tap fires after four updates, the same delay
                                    // as an item tap.
                                    menuCursorX = 5;
                                    menuCursorId = 1;
                                }
                                break;
                            }
                            menuCursorAlt = 1;
                            break;
                        case 2:
                            if (GameMain.pointerAction != 1 && GameMain.pointerAction != 2) {
                                if (GameMain.pointerAction == 3) {
                                    menuCursorX = 5;
                                    menuCursorId = 2;
                                }
                                break;
                            }
                            menuCursorAlt = 2;
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Turns first contact into a continuing hold, so drag handling records the start y only
        // once.
        if (GameMain.pointerAction == 1) {
            GameMain.pointerAction = 2;
        }
    }

    private static void clearInputBits(long mainBits, long altBits) {
        // Every call here passes the same value for both masks, so either branch clears the same
        // bits.
        if (GameMain.orientation == 1) {
            GameMain.keyBits &= ~altBits;
            return;
        }
        GameMain.keyBits &= ~mainBits;
    }
}

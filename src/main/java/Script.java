/*
 * Turns a list of flagged item ids into positioned icon and wrapped-text entries, draws and
 * scrolls them, and keeps the touch zones that turn pointer input into key events. buildLayout
 * fills five parallel entry arrays that drawEntries and updateScroll then read, so it must run
 * before either of them. Buttons are allocated once by initButtons and rebuilt by layoutForState
 * (menu screens) or layoutForScreen (other screens) each time the screen changes. processInput
 * then hit-tests GameCanvas.pointerX and pointerY against them every call. A touch either sets
 * selectedAction for highlighting, sends a key at once, or arms actionDelay and pendingAction so a
 * key is sent a few calls later.
 */
import javax.microedition.lcdui.Graphics;

final class Script {

    static int[][] layoutTable = {
    {0, 0x67, 0x67, 0x67, 0x67, 0x67, 0x67, 0x67, 0x67, 0x67, 0x67},
    {4, 0x67, 0x24, 0x13, 0x09, 0x67, 0x67, 0x67, 0x67, 0x67},
    {9, 0x67, 0x1B, 0x1132, 0x1C, 0x1D, 0x1E, 0x1F, 0x09, 0x09, 0x67, 0x67},
    {7, 0x67, 0x24, 0x25, 0x26, 0xd1, 0x09, 0x0B, 0x67, 0x67, 0x67},
    {9, 0x67, 0x2C, 0x2D, 0x2E, 0x1D, 0x2F, 0x30, 0x09, 0x0B, 0x67, 0x67, 0x67},
    {4, 0x30, 0x5c, 0x09, 0x0B, 0x67, 0x67, 0x67, 0x67, 0x67, 0x67},
    {5, 0x28, 0x16, 0x17, 0x09, 0x09, 0x67, 0x67, 0x67, 0x67, 0x67},
    {5, 0x29, 0x16, 0x17, 0x09, 0x09, 0x67, 0x67, 0x67, 0x67, 0x67},
    {5, 0x2a, 0x16, 0x17, 0x09, 0x09, 0x67, 0x67, 0x67, 0x67, 0x67},
    {9, 0x67, 0x65, 0x66, 0x24, 0x25, 0x1E, 0x21, 0x09, 0x09, 0x67, 0x67, 0x67},
    {5, 0x2b, 0x16, 0x17, 0x09, 0x09, 0x67, 0x67, 0x67, 0x67, 0x67},
    {4, 0x2e, 0x3e, 0x09, 0x0B, 0x67, 0x67, 0x67, 0x67, 0x67, 0x67},
    {4, 0x2f, 0x5a, 0x09, 0x0B, 0x67, 0x67, 0x67, 0x67, 0x67, 0x67},
    {5, 0x67, 0x64, 0x63, 0x09, 0x0B, 0x67, 0x67, 0x67, 0x67, 0x67, 0x67},
    {4, 0x67, 0x67, 0x09, 0x0B, 0x67, 0x67, 0x67, 0x67, 0x67, 0x67},
    {5, 0xd2, 0x16, 0x17, 0x09, 0x09, 0x67, 0x67, 0x67, 0x67, 0x67},
    {4, 0x2c, 0x31, 0x09, 0x0B, 0x67, 0x67, 0x67, 0x67, 0x67, 0x67},
    {4, 0x2d, 0x32, 0x09, 0x0B, 0x67, 0x67, 0x67, 0x67, 0x67, 0x67},
    {5, 0x127, 0x16, 0x17, 0x09, 0x09, 0x67, 0x67, 0x67, 0x67, 0x67},
    {4, 0x1D, 0x33, 0x09, 0x0B, 0x67, 0x67, 0x67, 0x67, 0x67, 0x67}
    };

    static byte[][] layoutOrder = {
    {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
    {4, 0, 5, 1, 0, 0, 0, 0, 0, 0},
    {9, 0, 15, 11, 21, 7, 8, 10, 1, 0, 0, 0, 0},
    {7, 0, 5, 6, 12, 23, 1, 2, 0, 0, 0, 0, 0},
    {9, 0, 25, 26, 18, 20, 19, 9, 1, 2, 0, 0, 0},
    {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0},
    {5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0},
    {5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0},
    {5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0},
    {9, 0, 16, 17, 5, 6, 8, 14, 1, 0, 0, 0, 0},
    {5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0},
    {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0},
    {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0},
    {5, 0, 15, 22, 1, 2, 0, 0, 0, 0, 0, 0},
    {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0},
    {5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0},
    {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0},
    {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0},
    {5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0},
    {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}
    };

    /**
     * Wrap width for text rows and clip width in drawEntries; only buildLayout sets it.
     */
    private static int viewWidth;
    /**
     * Visible height of the text area. buildLayout replaces it with the content height when
     * everything fits, so drawEntries then stops at the end of the content.
     */
    static int viewHeight;
    /**
     * Scroll position in content pixels. updateScroll moves it in whole line heights and
     * buildLayout resets it to 0.
     */
    static int scrollOffset;
    private static Sprite itemSprites;
    /**
     * Number of filled slots in the entry arrays. All five arrays are read in parallel at indexes
     * 0 to entryCount - 1.
     */
    static int entryCount;
    /**
     * Horizontal offset of an entry: 0 for icons and full-width rows, and the icon's offset for
     * rows wrapped beside an icon.
     */
    private static int[] entryX;
    /**
     * Vertical position in content pixels before scrolling. For icons it is the bottom edge; for
     * text rows it is the row's centre plus half of Menu.lineHeight.
     */
    private static int[] entryY;
    /**
     * Text line id of each text row, used to reload the line's data when drawing. It is not
     * written for icon entries, which drawEntries never reads it for.
     */
    private static int[] entrySheet;
    /**
     * -1 marks an icon entry. For a text row it is the index in the line's data where the row
     * starts.
     */
    private static int[] entryFrame;
    /**
     * Sprite frame for icon entries. For text rows it is the break index from wrapLine that ends
     * the row; drawText receives it together with entryFrame.
     */
    private static int[] entryIndex;
    /**
     * Row height, copied from GameCanvas.resources[65].metrics[23] at the end of buildLayout.
     */
    private static int lineHeight;
    /**
     * Content height beyond the view in pixels, as computed by buildLayout. It is zero or negative
     * when everything fits.
     */
    static int scrollRange;
    /**
     * Fixed pool of 24 zones created by initButtons. Only the first buttonCount are live, and the
     * layout methods overwrite the fields in place instead of allocating new zones.
     */
    private static MenuButton[] buttons;
    /**
     * Number of live zones. For layouts that call setLastTwoButtons, the last two live slots are
     * the soft-key zones checked at the end of processInput.
     */
    private static int buttonCount;
    /**
     * Calls left until pendingAction is sent; -1 means nothing is armed. processInput sends the
     * key when the count reaches 1, so a value of 2 fires on the next call and 5 fires on the
     * fourth call after it is set.
     */
    static int actionDelay = -1;
    /**
     * Action whose key processInput sends when actionDelay counts down to 1.
     */
    static int pendingAction;
    /**
     * Action under the pointer while the input state is 1 or 2, kept for highlighting. It is reset
     * to -1 at the start of every processInput call.
     */
    static int selectedAction = -1;
    /**
     * Screen-90 keys pushed on the previous call, one bit each: 1, 2, 4 and 8 for the pad, and
     * 0x10, 0x40 and 0x80 for the face buttons.
     */
    private static int heldKeys = 0;
    /**
     * Set to 5 by the action-11 zone on screen 90 when GameState.mode is 4 or 9.
     */
    static int selectionState;
    /**
     * These flags are set on screen 90 on the call where the matching heldKeys bit turns on.
     * Nothing in this file sets bit16Newly, bit64Newly or bit128Newly back to false.
     */
    static boolean bit16Newly;
    static boolean bit64Newly;
    /**
     * Cleared at the start of each screen-90 pass. It is set by the action-8 zone, or by a rising
     * 0x20 edge in heldKeys.
     */
    static boolean bit32Newly;
    static boolean bit128Newly;

    /**
     * Appends one icon entry for the item id in the low 24 bits of items[index] and returns the
     * position below it. The icon is placed at x, a position that advances downward, and is
     * recorded at its bottom edge. Example: x 40 and sprite.metrics[id] 24 store entryY 64 and
     * return 64.
     */
    private static int addItemEntry(int[] items, Sprite sprite, int index, int x) {
        // Masking removes the flag bits so they never reach the sprite tables.
        int itemId = items[index] & 0xFFFFFF;
        // Icon entry; the icon's height advances the position.
        entryX[entryCount] = 0;
        entryY[entryCount] = x + sprite.metrics[itemId];
        entryFrame[entryCount] = -1;
        entryIndex[entryCount] = itemId;
        entryCount++;
        return x + sprite.metrics[itemId];
    }

    /**
     * Wraps text line items[index] into row entries starting at position x and returns the
     * position after the last row. With offset > 0, the first rows are wrapped to viewWidth -
     * offset and placed beside the preceding icon, using at most limit pixels of height; the rest
     * of the text is rewrapped at full width below the icon. With offset 0, limit is ignored and
     * every row is full width.
     */
    private static int layoutLine(int[] items, int index, int x, int offset, int limit) {
        short[] rows;
        // The row arrays from wrapLine are read from index 4 on in pairs, one pair per row. The
        // first value of each pair is the index where that row breaks.
        short[] widthCache = TextRenderer.loadLine(items[index] & 0xFFFFFF);
        int itemId = items[index] & 0xFFFFFF;
        int seekOffset = 0;
        int rowStart;
        // Only icon-and-text items pass a positive offset. Plain lines pass 0 and go straight to
        // the full-width wrap.
        if (offset > 0) {
            rows = TextRenderer.wrapLine(widthCache, viewWidth - offset);
            // Row count from the pair layout: an array of length 10 gives (10 - 4) / 2 = 3 rows.
            int rowCount = (rows.length - 4) / 2;
            int pos = 4;
            rowStart = 0;
            // Caps the side rows at limit. With a line height of 12 and a limit of 12, three
            // wrapped rows are cut to 12 / 12 = 1, and the text of the other two rows is rewrapped
            // below the icon.
            if (rowCount * GameCanvas.resources[65].metrics[23] > limit) {
                rowCount = limit / GameCanvas.resources[65].metrics[23];
            }
            // x arrives already below the icon, because addItemEntry advanced it. Stepping back
            // rowCount lines makes the side rows end at the icon's bottom edge, and the loop then
            // advances x by the same amount, leaving it below the icon again.
            x -= rowCount * GameCanvas.resources[65].metrics[23];
            for (int n = 0; n < rowCount; n++) {
                // Rows beside the icon are indented by its offset and limited to the given height.
                entrySheet[entryCount] = itemId;
                entryX[entryCount] = offset;
                // drawEntries compares this position with Menu.lineHeight to decide whether a row
                // is far enough below the top of the view to draw.
                entryY[entryCount] = x + GameCanvas.resources[65].metrics[23] / 2 + Menu.lineHeight / 2;
                entryFrame[entryCount] = rowStart;
                short start = rows[pos];
                entryIndex[entryCount] = start;
                // The next row starts one past this row's break index.
                rowStart = start + 1;
                x += GameCanvas.resources[65].metrics[23];
                entryCount++;
                pos += 2;
            }
            // Copies the characters not yet placed into a new array so the full-width wrap starts
            // again at zero; seekOffset adds rowStart back so the stored indexes still point into
            // the whole line. Example: side rows end at break 17, so rowStart is 18, and a
            // full-width row breaking at 9 in the copy stores a start of 18 and an end of 27.
            short[] full = TextRenderer.loadLine(itemId);
            widthCache = new short[full.length - rowStart];
            for (int n = 0; n < widthCache.length; n++) {
                widthCache[n] = full[rowStart + n];
            }
            seekOffset = rowStart;
        }
        // Full-width wrap of either the whole line or the remaining text. x is already below any
        // side rows at this point.
        rows = TextRenderer.wrapLine(widthCache, viewWidth);
        int rowCount = (rows.length - 4) / 2;
        int pos = 4;
        rowStart = 0;
        for (int n = 0; n < rowCount; n++) {
            // Add the regular wrapped rows after the optional indented prefix.
            entrySheet[entryCount] = itemId;
            entryX[entryCount] = 0;
            entryY[entryCount] = x + GameCanvas.resources[65].metrics[23] / 2 + Menu.lineHeight / 2;
            // Both indexes are shifted by seekOffset, which stays 0 when no side rows were made.
            entryFrame[entryCount] = seekOffset + rowStart;
            short start = rows[pos];
            entryIndex[entryCount] = seekOffset + start;
            rowStart = start + 1;
            x += GameCanvas.resources[65].metrics[23];
            entryCount++;
            pos += 2;
        }
        return x;
    }

    /**
     * Rebuilds all entries from items. Each value is either -1 for a blank line or an id in the
     * low 24 bits plus flag bits: 0x1000000 for an icon alone, 0x2000000 for an icon with the next
     * item as a single side row, and 0x4000000 for an icon with the next item as side rows filling
     * the icon's height. Anything else is a plain text line. The two icon-and-text kinds consume
     * the next array slot as well, so they cannot be the last item.
     */
    static void buildLayout(int[] items, Sprite sprite, int width, int height) {
        // Lay out flagged icon items and wrapped text lines into drawable entries.
        itemSprites = sprite;
        viewWidth = width;
        viewHeight = height;
        entryCount = 0;
        scrollOffset = 0;
        int index = 0;
        int x = 0;
        int headingCount = 0;
        int iconCount = 0;
        int slop = 0;
        // Each call allocates new 1024-slot arrays and nothing checks the bound, so one layout
        // must produce fewer than 1024 entries.
        entrySheet = new int[1024];
        entryX = new int[1024];
        entryY = new int[1024];
        entryFrame = new int[1024];
        entryIndex = new int[1024];
        while (index < items.length) {
            // A spacer only advances the position and adds no entry. iconCount adds its line back
            // into the scroll range.
            if (items[index] == -1) {
                x += GameCanvas.resources[65].metrics[23];
                index++;
                // Blank spacer item.
                iconCount++;
            } else if ((items[index] & 0x1000000) != 0) {
                x = addItemEntry(items, sprite, index, x);
                index++;
            } else if ((items[index] & 0x2000000) != 0) {
                // The icon entry goes first and the following item supplies the text. A limit of
                // one line height allows at most one side row.
                int itemId = items[index] & 0xFFFFFF;
                int nextX = addItemEntry(items, sprite, index, x);
                index++;
                x = layoutLine(items, index, nextX, sprite.offsets[itemId], GameCanvas.resources[65].metrics[23]);
                index++;
            } else if ((items[index] & 0x4000000) != 0) {
                int itemId = items[index] & 0xFFFFFF;
                int nextX = addItemEntry(items, sprite, index, x);
                index++;
                // Side-row budget in whole lines: an icon 30 high with a line height of 12 gives 2
                // rows, and the 6 leftover pixels go into slop so the scroll range still covers
                // the whole icon. An icon shorter than one line still gets one row and adds no
                // slop.
                int rows = sprite.metrics[itemId] / GameCanvas.resources[65].metrics[23];
                if (rows == 0) {
                    rows = 1;
                } else {
                    slop += sprite.metrics[itemId] % GameCanvas.resources[65].metrics[23];
                }
                x = layoutLine(items, index, nextX, sprite.offsets[itemId], rows * GameCanvas.resources[65].metrics[23]);
                index++;
                // Counted so that scrollRange subtracts one line for each item of this kind.
                headingCount++;
            } else {
                x = layoutLine(items, index, x, 0, 0);
                index++;
            }
        }
        lineHeight = GameCanvas.resources[65].metrics[23];
        // Content height beyond the view. Example: 20 entries, 2 items of the 0x4000000 kind, 1
        // spacer, line height 12, slop 6 and view 150 give (20 - 2 + 1) * 12 + 6 - 150 = 84.
        scrollRange = (entryCount - headingCount + iconCount) * lineHeight + slop - viewHeight;
        // When everything fits, viewHeight shrinks to the final position x, so drawing stops where
        // the content ends.
        if (scrollRange <= 0) {
            viewHeight = x;
        }
    }

    /**
     * Draw prelayout entries after scroll offset.
     */
    static void drawEntries(Graphics g, int vx, int vy, int sr) {
        // vx and vy are the top-left corner of the view on screen, and sr is the scroll offset in
        // content pixels. Entries are scanned in array order.
        int idx = 0;
        // Skip rows above the viewport.
        while (idx < entryCount && entryY[idx] < sr) {
            idx++;
        }
        // Caches the last loaded line so consecutive rows of the same line load it only once; a
        // lastSheet of -1 forces the first load.
        short[] sheet = null;
        int lastSheet = -1;
        // Stops at the first entry whose position lies more than viewHeight below sr.
        while (idx < entryCount && entryY[idx] - sr <= viewHeight) {
            g.setClip(vx, vy, viewWidth, viewHeight);
            if (entryFrame[idx] == -1) {
                // item icon
                if (vy + entryY[idx] - sr - GameCanvas.resources[65].metrics[23] >= vy) {
                    itemSprites.draw(g, entryIndex[idx], vx + entryX[idx], vy + entryY[idx] - sr, 0);
                }
            } else if (vy + entryY[idx] - sr - Menu.lineHeight >= vy) {
                // text row
                if (lastSheet != entrySheet[idx]) {
                    sheet = TextRenderer.loadLine(entrySheet[idx]);
                    lastSheet = entrySheet[idx];
                }
                // entryFrame and entryIndex give the row's span within the loaded line.
                TextRenderer.drawText(g, sheet, vx + entryX[idx], vy + entryY[idx] - sr, entryFrame[idx], entryIndex[idx], 36);
            }
            idx++;
        }
    }

    /**
     * Scroll the laid-out content with the up and down keys.
     */
    static void updateScroll() {
        // A held key and a newly pressed key both count, so holding the key scrolls one line on
        // every call.
        if (GameCanvas.isKeyDown(262400L, 262400L) || GameCanvas.isKeyNew(262400L, 262400L)) {
            scrollOffset += GameCanvas.resources[65].metrics[23];
            if (scrollOffset > scrollRange) {
                scrollOffset = scrollRange > 0 ? scrollRange : 0;
            }
        }
        // With both keys held, the two steps cancel unless the first step was clamped.
        if (GameCanvas.isKeyDown(131076L, 131076L) || GameCanvas.isKeyNew(131076L, 131076L)) {
            scrollOffset -= GameCanvas.resources[65].metrics[23];
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
    }

    /**
     * Allocate button array.
     */
    public static void initButtons() {
        // Must run before any layout method or processInput, since they index buttons directly. 24
        // is the cap on zones per screen, and case 0 of layoutForState needs visibleCount + 4 of
        // them.
        buttons = new MenuButton[24];
        for (int i = 0; i < 24; i++) {
            buttons[i] = new MenuButton();
        }
        buttonCount = 0;
    }

    /**
     * True only in input state 3, the state in which processInput arms delayed keys instead of
     * setting selectedAction.
     */
    public static boolean isInGame() {
        return GameCanvas.inputState == 3;
    }

    /**
     * Fills the last two live slots as soft-key zones: left at (0, 280) and right at (180, 280),
     * each 60 by 40, with actions 1 and 2. A disabled side keeps its old rectangle but gets action
     * -1, which the soft-key pass in processInput ignores. buttonCount must already be set and at
     * least 2, or the index falls below 0.
     */
    private static void setLastTwoButtons(boolean first, boolean last) {
        if (first) {
            buttons[buttonCount - 2].x = 0;
            buttons[buttonCount - 2].y = 280;
            buttons[buttonCount - 2].width = 60;
            buttons[buttonCount - 2].height = 40;
            buttons[buttonCount - 2].action = 1;
        } else {
            buttons[buttonCount - 2].action = -1;
        }
        if (last) {
            buttons[buttonCount - 1].x = 180;
            buttons[buttonCount - 1].y = 280;
            buttons[buttonCount - 1].width = 60;
            buttons[buttonCount - 1].height = 40;
            buttons[buttonCount - 1].action = 2;
        } else {
            buttons[buttonCount - 1].action = -1;
        }
    }

    /**
     * Assemble buttons for current mode and page kind.
     *
     * @see #layoutForScreen()
     */
    public static void layoutForState() {
        // Starts from zero, so a screen type with no case below ends up with no zones.
        buttonCount = 0;
        switch (Menu.getScreenType(Menu.currentScreen)) {
            case 0:
                // List pages: one button per visible row, optional scroll arrows, soft keys.
                buttonCount = Menu.visibleCount + 2;
                int rows = Menu.visibleCount;
                // With more items than fit, two arrow slots are added. They sit at buttonCount - 4
                // and buttonCount - 3, just before the soft keys.
                if (Menu.itemCount > Menu.visibleRows) {
                    buttonCount += 2;
                }
                // Each row band is 40 high and is shifted up by half the difference between 40 and
                // Menu.lineHeightAlt.
                int centerY = Menu.lineHeightAlt;
                for (int row = 0; row < rows; row++) {
                    // stride and spanY are the same on every pass. spanY is the height of all
                    // visible rows with their gaps, and x0, used here as a y value, centres that
                    // span inside Menu.menuWidth(Menu.scrollable) below the top margin.
                    int stride = Menu.getRowHeight() + (40 - Menu.itemHeight);
                    int spanY = Menu.visibleCount * stride - (40 - Menu.itemHeight);
                    int x0 = 20 + GameCanvas.resources[60].metrics[0] + 1 + (Menu.menuWidth(Menu.scrollable) - spanY) / 2;
                    // On these screens the first row is pushed down to at least minX, a height
                    // computed from measuring Menu.currentMenu[1].
                    if (Menu.currentScreen == 8 || Menu.currentScreen == 10 || Menu.currentScreen == 6 || Menu.currentScreen == 7 || Menu.currentScreen == 15) {
                        int minX = 20 + GameCanvas.resources[60].metrics[0] + Menu.lineHeightAlt + TextRenderer.spacing * TextRenderer.measure(Menu.currentMenu[1], 238);
                        x0 = x0 >= minX ? x0 : minX;
                    }
                    if (Menu.itemCount > Menu.visibleRows) {
                        // itemHeight + (40 - itemHeight) is always 40, so with arrows present the
                        // rows move down by 20 pixels.
                        x0 += (Menu.itemHeight + (40 - Menu.itemHeight)) / 2;
                    }
                    buttons[row].x = 0;
                    buttons[row].width = 240;
                    // Example: x0 100 and lineHeightAlt 20 put row 0 at y 90 and row 1 at y 130.
                    buttons[row].y = x0 - (40 - centerY) / 2 + row * 40;
                    buttons[row].height = 40;
                    buttons[row].action = 0;
                }
                if (Menu.itemCount > Menu.visibleRows) {
                    int spanY = Menu.visibleCount * (Menu.getRowHeight() + (40 - Menu.itemHeight)) - (40 - Menu.itemHeight);
                    int x0 = 20 + GameCanvas.resources[60].metrics[0] + 1 + (Menu.menuWidth(Menu.scrollable) - spanY) / 2;
                    if (Menu.itemCount > Menu.visibleRows) {
                        x0 += (Menu.itemHeight + (40 - Menu.itemHeight)) / 2;
                    }
                    // The up arrow sits one 40-pixel pitch above the first row, lowered by 40
                    // minus resources[55].metrics[0]. The down arrow is visibleRows + 1 pitches
                    // below the up arrow. Example: y0 60 with 5 visible rows puts the down arrow
                    // at 60 + 40 * 6 = 300.
                    int y0 = x0 - (Menu.itemHeight + (40 - Menu.itemHeight)) / 2 - (40 - GameCanvas.resources[55].metrics[0]);
                    int y1 = y0 + (Menu.itemHeight + (40 - Menu.itemHeight)) * (Menu.visibleRows + 1);
                    // UP
                    buttons[buttonCount - 4].x = 100;
                    buttons[buttonCount - 4].y = y0;
                    buttons[buttonCount - 4].width = 40;
                    buttons[buttonCount - 4].height = 40;
                    buttons[buttonCount - 4].action = 3;
                    // DOWN
                    buttons[buttonCount - 3].x = 100;
                    buttons[buttonCount - 3].y = y1;
                    buttons[buttonCount - 3].width = 40;
                    buttons[buttonCount - 3].height = 40;
                    buttons[buttonCount - 3].action = 4;
                }
                // Case 0 leaves no spare slots: rows fill 0 to visibleCount - 1, and the soft keys
                // take the last two.
                setLastTwoButtons(true, true);
                break;
            case 1:
                // Scrollable text pages: drag area plus up/down buttons.
                buttonCount = 5;
                // Content area captures drag scrolling.
                buttons[0].x = 0;
                buttons[0].width = 240;
                buttons[0].y = 0;
                buttons[0].height = 280;
                buttons[0].action = 5;
                // x0 is the height of the list area. The down arrow is placed as far above its
                // bottom as the up arrow is below its top y0.
                int x0 = 290 - GameCanvas.resources[55].metrics[36] - GameCanvas.resources[58].metrics[2];
                int y0 = 20 + GameCanvas.resources[55].metrics[36];
                // UP
                buttons[1].x = 200;
                buttons[1].width = 40;
                buttons[1].y = y0 + 3 * GameCanvas.resources[55].metrics[0] + GameCanvas.resources[55].metrics[0] / 2 - 20;
                buttons[1].height = 40;
                buttons[1].action = 3;
                // DOWN
                buttons[2].x = 200;
                buttons[2].width = 40;
                buttons[2].y = y0 + x0 - 3 * GameCanvas.resources[55].metrics[0] - GameCanvas.resources[55].metrics[0] / 2 - 20;
                buttons[2].height = 40;
                buttons[2].action = 4;
                setLastTwoButtons(true, true);
                break;
            case 3:
                // Only the soft keys, which sit in slots 0 and 1.
                buttonCount = 2;
                setLastTwoButtons(true, true);
                break;
        }
    }

    /**
     * Precompute clickable button zones for the current screen.
     */
    public static void layoutForScreen() {
        // Screen 50 keeps the zones built by layoutForState, which processInput reads through
        // Menu.getScreenType.
        if (GameCanvas.screenId == 50) {
            return;
        }
        // Screens not listed below end up with no zones, so processInput finds nothing to hit.
        clearButtons();
        switch (GameCanvas.screenId) {
            case 52: {
                // Sixteen slots: three focus bands (0 to 2), two rows of arrows and slots (3 to 7
                // and 8 to 12), a bottom-centre zone (13), and the soft keys (14 and 15) with only
                // the right one enabled.
                buttonCount = 16;
                buttons[0].x = 0;
                buttons[0].width = 240;
                // The three bands are stacked with equal gaps. Each gap is what remains of 320
                // after the three band heights, resources[55].heightOf(50) and 40, divided by 5.
                // Example: bands totalling 200 and a height of 20 give (320 - 200 - 20 - 40) / 5 =
                // 12, so band 0 starts at y 12.
                buttons[0].y = (320 - (Menu.lineHeight + 3 * (GameCanvas.resources[61].heightOf(6) + 5) + 4) - (GameCanvas.resources[61].heightOf(0) + 4) - (2 * (GameCanvas.resources[62].heightOf(24) + 10) + 4) - GameCanvas.resources[55].heightOf(50) - 40) / 5;
                buttons[0].height = GameCanvas.resources[61].heightOf(0) + 4;
                buttons[0].action = 14;
                buttons[1].x = 0;
                buttons[1].width = 240;
                // Band 1 starts one gap below band 0: gap + band 0 height + gap.
                buttons[1].y = (320 - (Menu.lineHeight + 3 * (GameCanvas.resources[61].heightOf(6) + 5) + 4) - (GameCanvas.resources[61].heightOf(0) + 4) - (2 * (GameCanvas.resources[62].heightOf(24) + 10) + 4) - GameCanvas.resources[55].heightOf(50) - 40) / 5 + (GameCanvas.resources[61].heightOf(0) + 4) + (320 - (Menu.lineHeight + 3 * (GameCanvas.resources[61].heightOf(6) + 5) + 4) - (GameCanvas.resources[61].heightOf(0) + 4) - (2 * (GameCanvas.resources[62].heightOf(24) + 10) + 4) - GameCanvas.resources[55].heightOf(50) - 40) / 5;
                buttons[1].height = Menu.lineHeight + 3 * (GameCanvas.resources[61].heightOf(6) + 5) + 4;
                buttons[1].action = 15;
                buttons[2].x = 0;
                buttons[2].width = 240;
                // Band 2 adds band 1's height and a third gap to that.
                buttons[2].y = (320 - (Menu.lineHeight + 3 * (GameCanvas.resources[61].heightOf(6) + 5) + 4) - (GameCanvas.resources[61].heightOf(0) + 4) - (2 * (GameCanvas.resources[62].heightOf(24) + 10) + 4) - GameCanvas.resources[55].heightOf(50) - 40) / 5 + (GameCanvas.resources[61].heightOf(0) + 4) + (320 - (Menu.lineHeight + 3 * (GameCanvas.resources[61].heightOf(6) + 5) + 4) - (GameCanvas.resources[61].heightOf(0) + 4) - (2 * (GameCanvas.resources[62].heightOf(24) + 10) + 4) - GameCanvas.resources[55].heightOf(50) - 40) / 5 + (Menu.lineHeight + 3 * (GameCanvas.resources[61].heightOf(6) + 5) + 4) + (320 - (Menu.lineHeight + 3 * (GameCanvas.resources[61].heightOf(6) + 5) + 4) - (GameCanvas.resources[61].heightOf(0) + 4) - (2 * (GameCanvas.resources[62].heightOf(24) + 10) + 4) - GameCanvas.resources[55].heightOf(50) - 40) / 5;
                buttons[2].height = 2 * (GameCanvas.resources[62].heightOf(24) + 10) + 4;
                buttons[2].action = 16;
                // x0 centres Menu.lineHeight plus a resources[61] frame-6 height inside band 1. y0
                // then centres the 40-high arrow row on frame 6 below Menu.lineHeight.
                int x0 = (Menu.lineHeight + 3 * (GameCanvas.resources[61].heightOf(6) + 5) + 4 - (Menu.lineHeight + GameCanvas.resources[61].heightOf(6))) / 2;
                int y0 = (320 - (Menu.lineHeight + 3 * (GameCanvas.resources[61].heightOf(6) + 5) + 4) - (GameCanvas.resources[61].heightOf(0) + 4) - (2 * (GameCanvas.resources[62].heightOf(24) + 10) + 4) - GameCanvas.resources[55].heightOf(50) - 40) / 5 + (GameCanvas.resources[61].heightOf(0) + 4) + (320 - (Menu.lineHeight + 3 * (GameCanvas.resources[61].heightOf(6) + 5) + 4) - (GameCanvas.resources[61].heightOf(0) + 4) - (2 * (GameCanvas.resources[62].heightOf(24) + 10) + 4) - GameCanvas.resources[55].heightOf(50) - 40) / 5 + Menu.lineHeight + x0 + GameCanvas.resources[55].heightOf(6) / 2 - 20;
                buttons[3].x = 0;
                buttons[3].width = 40;
                buttons[3].y = y0;
                buttons[3].height = 40;
                buttons[3].action = 6;
                buttons[4].x = 200;
                buttons[4].width = 40;
                buttons[4].y = y0;
                buttons[4].height = 40;
                buttons[4].action = 7;
                // The three slots are frame-6 wide with 5-pixel gaps. The group, together with two
                // resources[55] frame-6 widths and 20 pixels, is centred in 240, and x1 is the
                // first slot's left edge.
                int x1 = (240 - 3 * GameCanvas.resources[61].widthOf(6) - 2 * GameCanvas.resources[55].widthOf(6) - 20) / 2 + GameCanvas.resources[55].widthOf(6) + 5;
                buttons[5].x = x1;
                buttons[5].width = GameCanvas.resources[61].widthOf(6);
                buttons[5].y = y0;
                buttons[5].height = 40;
                buttons[5].action = 17;
                buttons[6].x = x1 + GameCanvas.resources[61].widthOf(6) + 5;
                buttons[6].width = GameCanvas.resources[61].widthOf(6);
                buttons[6].y = y0;
                buttons[6].height = 40;
                buttons[6].action = 18;
                buttons[7].x = x1 + 2 * GameCanvas.resources[61].widthOf(6) + 10;
                buttons[7].width = GameCanvas.resources[61].widthOf(6);
                buttons[7].y = y0;
                buttons[7].height = 40;
                buttons[7].action = 19;
                // Same centring inside band 2, for the second row.
                int x2 = (2 * (GameCanvas.resources[62].heightOf(24) + 10) + 4 - (Menu.lineHeight + GameCanvas.resources[61].heightOf(6))) / 2;
                int y1 = (320 - (Menu.lineHeight + 3 * (GameCanvas.resources[61].heightOf(6) + 5) + 4) - (GameCanvas.resources[61].heightOf(0) + 4) - (2 * (GameCanvas.resources[62].heightOf(24) + 10) + 4) - GameCanvas.resources[55].heightOf(50) - 40) / 5 + (GameCanvas.resources[61].heightOf(0) + 4) + (320 - (Menu.lineHeight + 3 * (GameCanvas.resources[61].heightOf(6) + 5) + 4) - (GameCanvas.resources[61].heightOf(0) + 4) - (2 * (GameCanvas.resources[62].heightOf(24) + 10) + 4) - GameCanvas.resources[55].heightOf(50) - 40) / 5 + (Menu.lineHeight + 3 * (GameCanvas.resources[61].heightOf(6) + 5) + 4) + (320 - (Menu.lineHeight + 3 * (GameCanvas.resources[61].heightOf(6) + 5) + 4) - (GameCanvas.resources[61].heightOf(0) + 4) - (2 * (GameCanvas.resources[62].heightOf(24) + 10) + 4) - GameCanvas.resources[55].heightOf(50) - 40) / 5 + Menu.lineHeight + x2 + GameCanvas.resources[55].heightOf(6) / 2 - 20;
                buttons[8].x = 0;
                buttons[8].width = 40;
                buttons[8].y = y1;
                buttons[8].height = 40;
                buttons[8].action = 12;
                buttons[9].x = 200;
                buttons[9].width = 40;
                buttons[9].y = y1;
                buttons[9].height = 40;
                buttons[9].action = 13;
                // The second row spaces its slots by frame-18 width plus 10, but every zone is a
                // fixed 40 wide.
                int x3 = (240 - 3 * GameCanvas.resources[61].widthOf(18) - 2 * GameCanvas.resources[55].widthOf(6) - 40) / 2 + GameCanvas.resources[55].widthOf(6) + 10;
                buttons[10].x = x3;
                buttons[10].width = 40;
                buttons[10].y = y1;
                buttons[10].height = 40;
                buttons[10].action = 20;
                buttons[11].x = x3 + GameCanvas.resources[61].widthOf(18) + 10;
                buttons[11].width = 40;
                buttons[11].y = y1;
                buttons[11].height = 40;
                buttons[11].action = 21;
                buttons[12].x = x3 + 2 * GameCanvas.resources[61].widthOf(18) + 20;
                buttons[12].width = 40;
                buttons[12].y = y1;
                buttons[12].height = 40;
                buttons[12].action = 22;
                buttons[13].x = 90;
                buttons[13].width = 60;
                buttons[13].y = 280;
                buttons[13].height = 40;
                buttons[13].action = 23;
                // Left soft key disabled; the bottom-centre zone at x 90 carries action 23
                // instead.
                setLastTwoButtons(false, true);
                break;
            }
            case 56:
                // When unlocked, the top half of the screen becomes an action-24 zone, which
                // processInput turns into a key press in state 3.
                if (GameCanvas.unlocked) {
                    buttonCount = 3;
                    buttons[0].x = 0;
                    buttons[0].width = 240;
                    buttons[0].y = 0;
                    buttons[0].height = 160;
                    buttons[0].action = 24;
                } else {
                    buttonCount = 2;
                }
                setLastTwoButtons(true, false);
                break;
            case 60: {
                buttonCount = 7;
                buttons[0].x = 0;
                // Square corner zones sized as resources[55] frame 36 plus 20: top-left for action
                // 6 and top-right for action 7.
                buttons[0].width = 20 + GameCanvas.resources[55].heightOf(36);
                buttons[0].y = 0;
                buttons[0].height = 20 + GameCanvas.resources[55].heightOf(36);
                buttons[0].action = 6;
                buttons[1].x = 220 - GameCanvas.resources[55].heightOf(36);
                buttons[1].width = 20 + GameCanvas.resources[55].heightOf(36);
                buttons[1].y = 0;
                buttons[1].height = 20 + GameCanvas.resources[55].heightOf(36);
                buttons[1].action = 7;
                int y0 = GameCanvas.resources[55].widthOf(47);
                int y1 = GameCanvas.resources[55].heightOf(47);
                // The up and down zones share one x: the right edge of a centred frame 47, less
                // frame 0's width and 20. The down zone lies heightOf(47) - 2 * heightOf(0) below
                // the up zone.
                buttons[2].x = (240 - GameCanvas.resources[55].widthOf(47)) / 2 + y0 - GameCanvas.resources[55].widthOf(0) - 20;
                buttons[2].width = 40;
                buttons[2].y = 260 - GameCanvas.resources[55].heightOf(47) + GameCanvas.resources[55].heightOf(0) - 20;
                buttons[2].height = 40;
                buttons[2].action = 3;
                buttons[3].x = (240 - GameCanvas.resources[55].widthOf(47)) / 2 + y0 - GameCanvas.resources[55].widthOf(0) - 20;
                buttons[3].width = 40;
                buttons[3].y = 260 - GameCanvas.resources[55].heightOf(47) + y1 - GameCanvas.resources[55].heightOf(0) - 20;
                buttons[3].height = 40;
                buttons[3].action = 4;
                buttons[4].x = 100;
                buttons[4].width = 40;
                buttons[4].y = 280;
                buttons[4].height = 40;
                buttons[4].action = 24;
                setLastTwoButtons(true, true);
                break;
            }
            case 70:
                // Six slots: left and right arrows on one row, two tall zones for up and down, and
                // the soft keys.
                buttonCount = 6;
                buttons[0].x = 0;
                buttons[0].width = 40;
                // The arrow row is centred on frame 38. Frame 38's top is 320 less the heights of
                // frames 46, 43, 38 and 0 and less 40.
                buttons[0].y = 320 - GameCanvas.resources[55].heightOf(46) - GameCanvas.resources[55].heightOf(43) - GameCanvas.resources[55].heightOf(38) - GameCanvas.resources[55].heightOf(0) - 40 + GameCanvas.resources[55].heightOf(38) / 2 - 20;
                buttons[0].height = 40;
                buttons[0].action = 6;
                buttons[1].x = (240 - GameCanvas.resources[55].widthOf(36)) / 2 + GameCanvas.resources[55].widthOf(38) - 20;
                buttons[1].width = 40;
                buttons[1].y = 320 - GameCanvas.resources[55].heightOf(46) - GameCanvas.resources[55].heightOf(43) - GameCanvas.resources[55].heightOf(38) - GameCanvas.resources[55].heightOf(0) - 40 + GameCanvas.resources[55].heightOf(38) / 2 - 20;
                buttons[1].height = 40;
                buttons[1].action = 7;
                // The up zone runs from just right of the left arrow to the right arrow's left
                // edge. Vertically it spans from 30 above frame 38's top down to the arrows'
                // bottom edge, which is half of frame 38's height plus 50.
                buttons[2].x = 40;
                buttons[2].width = (240 - GameCanvas.resources[55].widthOf(36)) / 2 + GameCanvas.resources[55].widthOf(38) - 20 - 40;
                buttons[2].y = 320 - GameCanvas.resources[55].heightOf(46) - GameCanvas.resources[55].heightOf(43) - GameCanvas.resources[55].heightOf(38) - GameCanvas.resources[55].heightOf(0) - 40 - 10 - 20;
                buttons[2].height = 320 - GameCanvas.resources[55].heightOf(46) - GameCanvas.resources[55].heightOf(43) - GameCanvas.resources[55].heightOf(38) - GameCanvas.resources[55].heightOf(0) - 40 + GameCanvas.resources[55].heightOf(38) / 2 - 20 - (320 - GameCanvas.resources[55].heightOf(46) - GameCanvas.resources[55].heightOf(43) - GameCanvas.resources[55].heightOf(38) - GameCanvas.resources[55].heightOf(0) - 40 - 10 - 20) + 40;
                buttons[2].action = 3;
                buttons[3].x = 0;
                buttons[3].width = GameCanvas.resources[55].widthOf(39);
                // The down zone begins where the up zone ends, so the two touch with no gap. Its
                // bottom lies the heights of frames 38 and 43 plus 40 below frame 38's top.
                buttons[3].y = buttons[2].y + buttons[2].height;
                buttons[3].height = 320 - GameCanvas.resources[55].heightOf(46) - GameCanvas.resources[55].heightOf(43) - GameCanvas.resources[55].heightOf(38) - GameCanvas.resources[55].heightOf(0) - 40 + GameCanvas.resources[55].heightOf(38) + 10 + GameCanvas.resources[55].heightOf(43) + 10 - 20 - buttons[3].y + 40;
                buttons[3].action = 4;
                setLastTwoButtons(true, true);
                break;
            case 90: {
                // Five slots and no setLastTwoButtons call. The soft-key pass in processInput sees
                // actions 15 and 8 in the last two slots and ignores them.
                buttonCount = 5;
                // Slot i gets action xs[i] (9, 10 or 11) and sits over resources[65] frame i + 8.
                int[] xs = {9, 10, 11};
                for (int i = 0; i < 3; i++) {
                    // Hit areas are at least 40 by 40 and centred on the frame, so a 30-wide frame
                    // gets a 40-wide zone that starts 5 pixels left of it. offsetX is negated, and
                    // offsetY is measured up from the bottom edge at 320.
                    int x0 = GameCanvas.resources[65].widthOf(i + 8) < 40 ? 40 : GameCanvas.resources[65].widthOf(i + 8);
                    int y0 = GameCanvas.resources[65].heightOf(i + 8) < 40 ? 40 : GameCanvas.resources[65].heightOf(i + 8);
                    buttons[i].x = -GameCanvas.resources[65].offsetX(i + 8) + GameCanvas.resources[65].widthOf(i + 8) / 2 - x0 / 2;
                    buttons[i].width = x0;
                    buttons[i].y = 320 - GameCanvas.resources[65].offsetY(i + 8) + GameCanvas.resources[65].heightOf(i + 8) / 2 - y0 / 2;
                    buttons[i].height = y0;
                    buttons[i].action = xs[i];
                }
                // The lower-left block at (0, 195), 150 by 125, is the direction pad, which
                // processInput resolves further. Slot 4 is a top-right zone for action 8.
                buttons[3].x = 0;
                buttons[3].width = 150;
                buttons[3].y = 195;
                buttons[3].height = 125;
                buttons[3].action = 15;
                buttons[4].x = 200;
                buttons[4].width = 40;
                buttons[4].y = 0;
                buttons[4].height = 40;
                buttons[4].action = 8;
                break;
            }
            case 104:
                // Bottom-centre zone for action 23 in slot 0; the left soft key is in slot 1 and
                // the disabled right one in slot 2.
                buttonCount = 3;
                buttons[0].x = 90;
                buttons[0].width = 60;
                buttons[0].y = 280;
                buttons[0].height = 40;
                buttons[0].action = 23;
                setLastTwoButtons(true, false);
                break;
            case 105:
            case 108: {
                buttonCount = 4;
                // y0 is the list height and y1 its top. The down zone sits as far above the bottom
                // as the up zone sits below the top, and only the right soft key is enabled.
                int y0 = 290 - GameCanvas.resources[55].heightOf(36) - GameCanvas.resources[58].heightOf(2);
                int y1 = 20 + GameCanvas.resources[55].heightOf(36);
                // UP
                buttons[0].x = 200;
                buttons[0].width = 40;
                buttons[0].y = y1 + 3 * GameCanvas.resources[55].heightOf(0) + GameCanvas.resources[55].heightOf(0) / 2 - 20;
                buttons[0].height = 40;
                buttons[0].action = 3;
                // DOWN
                buttons[1].x = 200;
                buttons[1].width = 40;
                buttons[1].y = y1 + y0 - 3 * GameCanvas.resources[55].heightOf(0) - GameCanvas.resources[55].heightOf(0) / 2 - 20;
                buttons[1].height = 40;
                buttons[1].action = 4;
                setLastTwoButtons(false, true);
                break;
            }
            case 106:
                buttonCount = 2;
                setLastTwoButtons(true, false);
                break;
            case 107: {
                // Same zones as screens 105 and 108, but with the left soft key instead of the
                // right. Here y0 is the top and y1 the height.
                buttonCount = 4;
                int y0 = 20 + GameCanvas.resources[55].heightOf(36);
                int y1 = 290 - GameCanvas.resources[55].heightOf(36) - GameCanvas.resources[58].heightOf(2);
                // UP
                buttons[0].x = 200;
                buttons[0].width = 40;
                buttons[0].y = y0 + 3 * GameCanvas.resources[55].heightOf(0) + GameCanvas.resources[55].heightOf(0) / 2 - 20;
                buttons[0].height = 40;
                buttons[0].action = 3;
                // DOWN
                buttons[1].x = 200;
                buttons[1].width = 40;
                buttons[1].y = y0 + y1 - 3 * GameCanvas.resources[55].heightOf(0) - GameCanvas.resources[55].heightOf(0) / 2 - 20;
                buttons[1].height = 40;
                buttons[1].action = 4;
                setLastTwoButtons(true, false);
                break;
            }
        }
    }

    /**
     * Only resets the count. Old rectangles stay in the slots until the next layout overwrites
     * them.
     */
    public static void clearButtons() {
        buttonCount = 0;
    }

    /**
     * Quick button hit test.
     *
     * @see #processInput()
     */
    private static boolean isButtonHit(int idx) {
        // Edges are inclusive on all four sides. A zone at x 0 with width 40 and a zone starting
        // at x 40 both hit at x 40, and in the dispatch loops the later slot wins for
        // selectedAction.
        return GameCanvas.pointerX >= buttons[idx].x
                && GameCanvas.pointerX <= buttons[idx].x + buttons[idx].width
                && GameCanvas.pointerY >= buttons[idx].y
                && GameCanvas.pointerY <= buttons[idx].y + buttons[idx].height;
    }

    /**
     * Map pointer input into keys or page-local pseudo-actions.
     */
    public static void processInput() {
        // Cleared on every call, so a highlight lasts only while the pointer stays on a zone.
        selectedAction = -1;
        // While a delayed action is armed, pointer handling is skipped entirely. On screen 90,
        // delayed actions are never counted down or fired.
        if (90 != GameCanvas.screenId && actionDelay > 0) {
            // After firing at 1, the next call brings the count to 0, which becomes -1. The delay
            // therefore also blocks input for one call after the key is sent.
            if (--actionDelay == 0) {
                actionDelay = -1;
            }
            // Sends the key for pendingAction. Actions 6 and 12 send the same mask, as do 7 and
            // 13, and on screen 70 they first zero GameState.selection.
            if (1 == actionDelay) {
                switch (pendingAction) {
                    case 0:
                        GameCanvas.sendKey(20512L, 20512L);
                        break;
                    case 1:
                        GameCanvas.sendKey(4096L, 4096L);
                        break;
                    case 2:
                        GameCanvas.sendKey(8192L, 8192L);
                        break;
                    case 3: // up
                        GameCanvas.sendKey(131076L, 131076L);
                        break;
                    case 4: // down
                        GameCanvas.sendKey(262400L, 262400L);
                        break;
                    case 12:
                        if (70 == GameCanvas.screenId) {
                            GameState.selection = 0;
                        }
                        GameCanvas.sendKey(32784L, 32784L);
                        break;
                    case 13:
                        if (70 == GameCanvas.screenId) {
                            GameState.selection = 0;
                        }
                        GameCanvas.sendKey(65600L, 65600L);
                        break;
                    case 6:
                        if (70 == GameCanvas.screenId) {
                            GameState.selection = 0;
                        }
                        GameCanvas.sendKey(32784L, 32784L);
                        break;
                    case 7:
                        if (70 == GameCanvas.screenId) {
                            GameState.selection = 0;
                        }
                        GameCanvas.sendKey(65600L, 65600L);
                        break;
                    case 23:
                        GameCanvas.sendKey(1L, 1L);
                        break;
                    default:
                        break;
                }
                // This path returns early, so the step from input state 1 to 2 at the end of the
                // method is repeated here, but only on the call that fires.
                selectedAction = -1;
                if (GameCanvas.inputState == 1) {
                    GameCanvas.inputState = 2;
                }
            }
            return;
        } else {
            // Per-screen direct button handling.
            switch (GameCanvas.screenId) {
                // Menu screens dispatch on the zone layout that layoutForState chose for the
                // screen type.
                case 50:
                    switch (Menu.getScreenType(Menu.currentScreen)) {
                        case 0:
                            // In state 3, row taps arm a key after 5 calls and arrow taps after 2.
                            // In states 1 and 2, row taps only move the cursor and arrow taps only
                            // highlight.
                            if (GameCanvas.inputState == 3) {
                                for (int i = 0; i < buttonCount; i++) {
                                    if (isButtonHit(i)) {
                                        switch (buttons[i].action) {
                                            case 0:
                                                // On menu screen 1, a row tap arms the action-7 key
                                                // instead of selecting an item.
                                                if (Menu.currentScreen == 1) {
                                                    actionDelay = 5;
                                                    pendingAction = 7;
                                                } else {
                                                    // Row i maps to item selectedRow + i, plus one for
                                                    // each item among selectedRow to selectedRow + i
                                                    // that is flagged 0x1000. Example: selectedRow 2,
                                                    // tap on row 1, item 3 flagged gives a cursor of 2 +
                                                    // 1 + 1 = 4.
                                                    Menu.cursorIndex = Menu.selectedRow + i;
                                                    for (int ii = 0; ii <= i; ii++) {
                                                        if ((Menu.currentMenu[Menu.selectedRow + ii] & 0x1000) != 0) {
                                                            Menu.cursorIndex++;
                                                        }
                                                    }
                                                    actionDelay = 5;
                                                    pendingAction = 0;
                                                }
                                                break;
                                            case 3:
                                                actionDelay = 2;
                                                pendingAction = 3;
                                                break;
                                            case 4:
                                                actionDelay = 2;
                                                pendingAction = 4;
                                                break;
                                        }
                                    }
                                }

                            } else if (GameCanvas.inputState == 1 || GameCanvas.inputState == 2) {
                                for (int i = 0; i < buttonCount; i++) {
                                    if (isButtonHit(i)) {
                                        switch (buttons[i].action) {
                                            case 0:
                                                Menu.cursorIndex = Menu.selectedRow + i;
                                                for (int ii = 0; ii <= i; ii++) {
                                                    if ((Menu.currentMenu[Menu.selectedRow + ii] & 0x1000) != 0) {
                                                        Menu.cursorIndex++;
                                                    }
                                                }
                                                break;
                                            case 3:
                                                selectedAction = 3;
                                                break;
                                            case 4:
                                                selectedAction = 4;
                                                break;
                                        }
                                    }
                                }
                            }
                            break;
                        case 1:
                            for (int i = 0; i < buttonCount; i++) {
                                if (isButtonHit(i)) {
                                    switch (buttons[i].action) {
                                        case 3:
                                            if (GameCanvas.inputState == 3) {
                                                actionDelay = 2;
                                                pendingAction = 3;
                                            } else if (GameCanvas.inputState == 1 || GameCanvas.inputState == 2) {
                                                selectedAction = 3;
                                            }
                                            break;
                                        case 4:
                                            if (GameCanvas.inputState == 3) {
                                                actionDelay = 2;
                                                pendingAction = 4;
                                            } else if (GameCanvas.inputState == 1 || GameCanvas.inputState == 2) {
                                                selectedAction = 4;
                                            }
                                            break;
                                        case 5:
                                            if (GameCanvas.inputState == 1) {
                                                // Menu.kills holds the drag anchor. It is set on the
                                                // first call of a touch, then moved in 10-pixel
                                                // steps as keys are sent.
                                                Menu.kills = GameCanvas.pointerY;
                                            } else if (GameCanvas.inputState == 2) {
                                                // Every 10 pixels of drag sends one key and moves
                                                // the anchor, keeping the remainder under 10.
                                                // Example: anchor 100 and pointer 125 send two keys
                                                // and leave the anchor at 120.
                                                while (GameCanvas.pointerY - Menu.kills < -10) {
                                                    GameCanvas.sendKey(262400L, 262400L);
                                                    Menu.kills -= 10;
                                                }
                                                while (GameCanvas.pointerY - Menu.kills > 10) {
                                                    GameCanvas.sendKey(131076L, 131076L);
                                                    Menu.kills += 10;
                                                }
                                            }
                                            break;
                                    }
                                }
                            }
                            break;
                    }
                    break;
                case 52:
                    // Arrow taps arm a key after 2 calls and move focus to their band. Band taps
                    // only move focus. Slot taps set the chosen slot relative to that row's
                    // current scroll position.
                    if (GameCanvas.inputState == 3) {
                        for (int i = 0; i < buttonCount; i++) {
                            if (isButtonHit(i)) {
                                switch (buttons[i].action) {
                                    case 6:
                                        actionDelay = 2;
                                        pendingAction = 6;
                                        Menu.focusColumn = 1;
                                        break;
                                    case 7:
                                        actionDelay = 2;
                                        pendingAction = 7;
                                        Menu.focusColumn = 1;
                                        break;
                                    case 12:
                                        actionDelay = 2;
                                        pendingAction = 12;
                                        Menu.focusColumn = 2;
                                        break;
                                    case 13:
                                        actionDelay = 2;
                                        pendingAction = 13;
                                        Menu.focusColumn = 2;
                                        break;
                                    case 14:
                                        Menu.focusColumn = 0;
                                        break;
                                    case 15:
                                        Menu.focusColumn = 1;
                                        break;
                                    case 16:
                                        Menu.focusColumn = 2;
                                        break;
                                    case 17:
                                        // Slots are relative: the first slot selects
                                        // Menu.scrollLeft itself, and the third selects scrollLeft
                                        // + 2.
                                        Menu.focusLeft = Menu.scrollLeft;
                                        break;
                                    case 18:
                                        Menu.focusLeft = Menu.scrollLeft + 1;
                                        break;
                                    case 19:
                                        Menu.focusLeft = Menu.scrollLeft + 2;
                                        break;
                                    case 20:
                                        Menu.focusRight = Menu.scrollRight;
                                        break;
                                    case 21:
                                        Menu.focusRight = Menu.scrollRight + 1;
                                        break;
                                    case 22:
                                        Menu.focusRight = Menu.scrollRight + 2;
                                        break;
                                    case 23:
                                        actionDelay = 2;
                                        pendingAction = 23;
                                        break;
                                }
                            }
                        }
                    } else if (GameCanvas.inputState == 1 || GameCanvas.inputState == 2) {
                        // States 1 and 2 repeat the focus changes from state 3, so the highlight
                        // follows the finger, but send no keys.
                        for (int i = 0; i < buttonCount; i++) {
                            if (isButtonHit(i)) {
                                switch (buttons[i].action) {
                                    case 6:
                                        Menu.focusColumn = 1;
                                        selectedAction = 6;
                                        break;
                                    case 7:
                                        selectedAction = 7;
                                        Menu.focusColumn = 1;
                                        break;
                                    case 12:
                                        selectedAction = 12;
                                        Menu.focusColumn = 2;
                                        break;
                                    case 13:
                                        selectedAction = 13;
                                        Menu.focusColumn = 2;
                                        break;
                                    case 14:
                                        Menu.focusColumn = 0;
                                        break;
                                    case 15:
                                        Menu.focusColumn = 1;
                                        break;
                                    case 16:
                                        Menu.focusColumn = 2;
                                        break;
                                    case 17:
                                        Menu.focusLeft = Menu.scrollLeft;
                                        break;
                                    case 18:
                                        Menu.focusLeft = Menu.scrollLeft + 1;
                                        break;
                                    case 19:
                                        Menu.focusLeft = Menu.scrollLeft + 2;
                                        break;
                                    case 20:
                                        Menu.focusRight = Menu.scrollRight;
                                        break;
                                    case 21:
                                        Menu.focusRight = Menu.scrollRight + 1;
                                        break;
                                    case 22:
                                        Menu.focusRight = Menu.scrollRight + 2;
                                        break;
                                    case 23:
                                        selectedAction = 23;
                                        break;
                                }
                            }
                        }
                    }
                    break;
                case 56:
                    // Only the unlocked layout has the action-24 zone. Its key is sent at once
                    // rather than delayed.
                    if (GameCanvas.unlocked && GameCanvas.inputState == 3) {
                        for (int i = 0; i < buttonCount; i++) {
                            if (isButtonHit(i)) {
                                switch (buttons[i].action) {
                                    case 24:
                                        GameCanvas.sendKey(8L, 8L);
                                        break;
                                }
                            }
                        }
                    }
                    break;
                case 60:
                case 70:
                    if (GameCanvas.inputState == 3) {
                        for (int i = 0; i < buttonCount; i++) {
                            if (isButtonHit(i)) {
                                switch (buttons[i].action) {
                                    case 3:
                                        actionDelay = 2;
                                        pendingAction = 3;
                                        break;
                                    case 4:
                                        actionDelay = 2;
                                        pendingAction = 4;
                                        break;
                                    case 6:
                                        actionDelay = 2;
                                        pendingAction = 6;
                                        break;
                                    case 7:
                                        actionDelay = 2;
                                        pendingAction = 7;
                                        break;
                                    case 24:
                                        // Screen 70 has no action-24 zone, and on screen 60 it
                                        // only acts when unlocked, which matches layoutForScreen.
                                        if (GameCanvas.unlocked && GameCanvas.screenId == 60) {
                                            GameCanvas.sendKey(512L, 512L);
                                        }
                                        break;
                                }
                            }
                        }
                    } else if (GameCanvas.inputState == 1 || GameCanvas.inputState == 2) {
                        for (int i = 0; i < buttonCount; i++) {
                            if (isButtonHit(i)) {
                                switch (buttons[i].action) {
                                    case 3:
                                        selectedAction = 3;
                                        break;
                                    case 4:
                                        selectedAction = 4;
                                        break;
                                    case 6:
                                        selectedAction = 6;
                                        break;
                                    case 7:
                                        selectedAction = 7;
                                        break;
                                }
                            }
                        }
                    }
                    break;
                case 90:
                    // On-screen button pad: release keys held last frame, then press the touched ones.
                    int prevHeld = heldKeys;
                    bit32Newly = false;
                    // Every key pushed on the previous call is released first, so a key stays down
                    // only while a touch keeps pushing it again on each call.
                    if ((heldKeys & 4) != 0) {
                        pressKey(32784L, 32784L);
                    }
                    if ((heldKeys & 8) != 0) {
                        pressKey(65600L, 65600L);
                    }
                    if ((heldKeys & 1) != 0) {
                        pressKey(131076L, 131076L);
                    }
                    if ((heldKeys & 2) != 0) {
                        pressKey(262400L, 262400L);
                    }
                    if ((heldKeys & 0x10) != 0) {
                        pressKey(16416L, 16416L);
                    }
                    if ((heldKeys & 0x40) != 0) {
                        pressKey(2L, 2L);
                    }
                    if ((heldKeys & 0x80) != 0) {
                        pressKey(128L, 128L);
                    }
                    // Rebuilt from scratch. Outside states 1 and 2 it stays 0, so every key is
                    // released.
                    heldKeys = 0;
                    if (GameCanvas.inputState == 1 || GameCanvas.inputState == 2) {
                        for (int i = 0; i < buttonCount; i++) {
                            if (isButtonHit(i)) {
                                switch (buttons[i].action) {
                                    // The top-right zone sets bit32Newly directly on every call it
                                    // is held, not only on the first.
                                    case 8:
                                        bit32Newly = true;
                                        break;
                                    case 9:
                                        GameCanvas.pushKey(2L, 2L);
                                        heldKeys |= 0x40;
                                        break;
                                    case 10:
                                        GameCanvas.pushKey(128L, 128L);
                                        heldKeys |= 0x80;
                                        break;
                                    case 11:
                                        GameCanvas.pushKey(16416L, 16416L);
                                        heldKeys |= 0x10;
                                        if (GameState.mode == 4 || GameState.mode == 9) {
                                            selectionState = 5;
                                        }
                                        break;
                                    case 15: // direction pad; the centre is a dead zone
                                        // btnPxDiff and btnPyDiff are the pad's centre point. The
                                        // dead zone reaches widthOf(19)/2 horizontally and
                                        // widthOf(19)/4 vertically on each side of it.
                                        int btnPxDiff = -GameCanvas.resources[65].offsetX(5) + (-GameCanvas.resources[65].offsetX(6) + GameCanvas.resources[65].widthOf(6) - -GameCanvas.resources[65].offsetX(5)) / 2;
                                        int btnPyDiff = 320 - GameCanvas.resources[65].offsetY(3) / 2;
                                        if (((GameCanvas.pointerX - btnPxDiff > 0) ? (GameCanvas.pointerX - btnPxDiff) : -(GameCanvas.pointerX - btnPxDiff)) <= GameCanvas.resources[65].widthOf(19) / 2 && ((GameCanvas.pointerY - btnPyDiff > 0) ? (GameCanvas.pointerY - btnPyDiff) : -(GameCanvas.pointerY - btnPyDiff)) <= GameCanvas.resources[65].widthOf(19) / 4) {
                                            break;
                                        }
                                        // hitAt maps the offset from the centre to a value. The
                                        // four ranges overlap, so one touch can push two keys: 130
                                        // falls in both 22..158 and 112..248, setting bits 0x2 and
                                        // 0x4, and 300 sets bits 0x1 and 0x8.
                                        int ikey = GameCanvas.hitAt(GameCanvas.pointerX - btnPxDiff, GameCanvas.pointerY - btnPyDiff);
                                        if (ikey >= 203 && ikey <= 338) {
                                            GameCanvas.pushKey(131076L, 131076L);
                                            heldKeys |= 0x1;
                                        }
                                        if (ikey >= 22 && ikey <= 158) {
                                            GameCanvas.pushKey(262400L, 262400L);
                                            heldKeys |= 0x2;
                                        }
                                        if (ikey >= 112 && ikey <= 248) {
                                            GameCanvas.pushKey(32784L, 32784L);
                                            heldKeys |= 0x4;
                                        }
                                        if (ikey <= 68 || ikey >= 292) {
                                            GameCanvas.pushKey(65600L, 65600L);
                                            heldKeys |= 0x8;
                                        }
                                        break;
                                }
                            }
                        }
                    }
                    // Rising edges: a flag is set only on the call where its bit turns on, not
                    // while the bit stays held.
                    if ((heldKeys & 0x10) != 0 && (prevHeld & 0x10) == 0) {
                        bit16Newly = true;
                    }
                    if ((heldKeys & 0x40) != 0 && (prevHeld & 0x40) == 0) {
                        bit64Newly = true;
                    }
                    if ((heldKeys & 0x80) != 0 && (prevHeld & 0x80) == 0) {
                        bit128Newly = true;
                    }
                    if ((heldKeys & 0x20) != 0 && (prevHeld & 0x20) == 0) {
                        bit32Newly = true;
                    }
                    // In state 3, the top-right zone sends its key at once.
                    if (GameCanvas.inputState == 3) {
                        for (int i = 0; i < buttonCount; i++) {
                            if (isButtonHit(i)) {
                                switch (buttons[i].action) {
                                    case 8:
                                        GameCanvas.sendKey(8192L, 8192L);
                                        break;
                                }
                            }
                        }
                    }
                    break;
                case 104:
                    // Bottom-centre zone: state 3 arms a delayed key, and states 1 and 2 only
                    // highlight it.
                    if (GameCanvas.inputState == 3) {
                        for (int i = 0; i < buttonCount; i++) {
                            if (isButtonHit(i)) {
                                switch (buttons[i].action) {
                                    case 23:
                                        actionDelay = 2;
                                        pendingAction = 23;
                                        break;
                                }
                            }
                        }
                    } else if (GameCanvas.inputState == 1 || GameCanvas.inputState == 2) {
                        for (int i = 0; i < buttonCount; i++) {
                            if (isButtonHit(i)) {
                                switch (buttons[i].action) {
                                    case 23:
                                        selectedAction = 23;
                                        break;
                                }
                            }
                        }
                    }
                    break;
                case 105:
                case 107:
                case 108:
                    // These screens send scroll keys at once in state 3 and set no highlight.
                    if (GameCanvas.inputState == 3) {
                        for (int i = 0; i < buttonCount; i++) {
                            if (isButtonHit(i)) {
                                switch (buttons[i].action) {
                                    case 3:
                                        GameCanvas.sendKey(131076L, 131076L);
                                        break;
                                    case 4:
                                        GameCanvas.sendKey(262400L, 262400L);
                                        break;
                                }
                            }
                        }
                    }
                    break;
            }
            // Soft keys are checked on every screen after the per-screen pass, scanning only the
            // last two slots. A disabled side has action -1 and matches neither case.
            if (buttonCount >= 2) {
                for (int i = buttonCount - 1; i > buttonCount - 3; i--) {
                    if (isButtonHit(i)) {
                        switch (buttons[i].action) {
                            case 1:
                                // On menu screens other than screen 1, the left soft key does
                                // nothing.
                                if (50 == GameCanvas.screenId && Menu.currentScreen != 1) {
                                    break;
                                }
                                if (GameCanvas.inputState == 1 || GameCanvas.inputState == 2) {
                                    selectedAction = 1;
                                } else if (GameCanvas.inputState == 3) {
                                    // Soft keys wait 5 calls before their key is sent.
                                    actionDelay = 5;
                                    pendingAction = 1;
                                }
                                break;
                            case 2:
                                if (GameCanvas.inputState == 1 || GameCanvas.inputState == 2) {
                                    selectedAction = 2;
                                } else if (GameCanvas.inputState == 3) {
                                    actionDelay = 5;
                                    pendingAction = 2;
                                }
                                break;
                        }
                    }
                }
            }

            // Input state 1 therefore lasts exactly one processInput call.
            if (GameCanvas.inputState == 1) {
                GameCanvas.inputState = 2;
            }
        }
    }

    /**
     * Releases a key by clearing bits in GameCanvas.keyBits, using instant when keyMode is 1 and
     * bit otherwise. Every call in this file passes the same mask twice, so both paths clear the
     * same bits.
     */
    private static void pressKey(long bit, long instant) {
        if (GameCanvas.keyMode == 1) {
            GameCanvas.keyBits &= ~instant;
        } else {
            GameCanvas.keyBits &= ~bit;
        }
    }
}

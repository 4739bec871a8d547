/*
 * Runs the menu-side screens of the game: stage select, the stage map with its buy and upgrade
 * panel, the timed logo, splash and intro, a table-driven menu system, the results and statistics
 * pages, saving and loading of progress, and step-by-step asset loading. Each screen has an update
 * method and a paint method. The update method reads keys through GameCanvas.isFired and isHeld
 * and changes static state here and in Level and BattleScene; the paint method only draws from
 * that state. Menus are rows of SkillTree.skillRows and skillLevels: enterMenu selects a row and
 * keeps a four-deep history, and executeAction dispatches the action codes those rows hold. A
 * loading screen calls switchScene once, then one loadStep method per frame; each call does the
 * work for the current loadStage and reports completion through stepLoad, while paintLoading draws
 * the progress.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class Screens {
    /**
     * Timer shared by the logo, splash and intro screens. The logo counts it down by 10 per update
     * from 595; the splash and intro count it up by elapsed milliseconds until it passes 3000.
     * startIntro does not reset it, so the intro starts from whatever value the previous screen
     * left, which is 0 after a finished splash.
     */
    private static int fadeTimer;

    /**
     * One 64 by 64 block of ARGB pixels, all set to a single colour. fillTiles blits it repeatedly
     * to cover larger areas. It is allocated on first use and dropped when the logo ends.
     */
    private static int[] fadeBuffer;

    /**
     * Colour currently stored in fadeBuffer, so fillTiles refills the 4096 pixels only when the
     * requested colour changes; -1 forces the next call to refill.
     */
    private static int bufferColor;

    /**
     * Number of entries in the first results list; listCursorA stays in 0..itemCount-1.
     */
    static byte itemCount = 9;

    /**
     * Number of achievement slots; it sizes achievementFlags and newAchievementFlags and bounds
     * listCursorB.
     */
    static byte slotCount = 14;

    /**
     * One byte per achievement slot, set to 1 once earned. It is not part of the saved record:
     * loadState and resetState clear it, and updateAchievements sets it again from the saved
     * counters.
     */
    private static byte[] achievementFlags;

    /**
     * Slots whose condition holds now but whose achievementFlags entry is still 0, as worked out
     * by updateNewAchievements.
     */
    static byte[] newAchievementFlags;

    /**
     * Seven saved per-stage bytes; achievement slot 8 is earned only when all seven are nonzero
     * and Level.perfect is set.
     */
    static byte[] stageFlags;

    /**
     * Selected row of the results page: 0 the rank line, 1 the first icon list, 2 the achievement
     * list.
     */
    static int selectorRow;

    static int listCursorA;

    static int listCursorB;

    /**
     * First item shown in the five-wide window of the first results list; it is kept so that
     * listCursorA always lies inside the window.
     */
    static int listScrollA;

    /**
     * Same as listScrollA, for the achievement list.
     */
    static int listScrollB;

    /**
     * Sum of all Level.stageScores entries. loadState recomputes it rather than storing it, and
     * stage entry and purchase compare it with Level.stageNeeds.
     */
    static int points = 0;

    /**
     * True when the results page shows the rank line and the first list; false when it shows both
     * lists instead.
     */
    static boolean showTopPage = true;

    /**
     * Entry chosen from menu 0, through action 13 or selectStage. -1 means none yet, which makes
     * restartMenu open menu 0 first. It is saved as one byte.
     */
    static int currentStage;

    /**
     * Row of SkillTree.skillRows for currentMenu. nodeData[0] is the row length, nodeData[1] the
     * title text id, entries 2 through nodeData[0]-2 the items, and the last two the frame ids of
     * the bottom bars. In an item, bit 0x1000 hides it, bit 0x800 stops the confirm keys acting on
     * it, and the low 11 bits are its text id.
     */
    private static int[] nodeData;

    /**
     * Menu index into the SkillTree tables; -1 until the first menu is entered.
     */
    private static int currentMenu;

    /**
     * Index of the selected item within nodeData, so the lowest index an item can have is 2.
     */
    private static int cursorIndex;

    /**
     * Cursor positions of earlier menus, newest first, four deep; -1 marks an empty slot.
     */
    private static int[] historyB;

    /**
     * Menu indices of earlier menus, kept in step with historyB; historyA[0] == -1 means there is
     * nothing to go back to.
     */
    private static int[] historyA;

    /**
     * Number of items in the current menu that lack the hidden bit.
     */
    private static int selectableCount;

    /**
     * nodeData index of the first visible item, or -1 when every item is hidden.
     */
    private static int firstSelectable;

    /**
     * How many items fit between the header and the bottom bar, at least 1.
     */
    private static int visibleRows;

    /**
     * Smaller of selectableCount and visibleRows; used to centre the block of items vertically.
     */
    private static int visibleCount;

    /**
     * nodeData index of the first item drawn when the list is longer than visibleRows.
     */
    private static int topIndex;

    /**
     * Text id naming the current selectedMode, 94 to 97, shown after the label of item 36.
     */
    private static int titleId;

    /**
     * Set while menu 9 is entered, so applyMode plays no sound when the mode is changed there.
     */
    private static boolean suppressNext;

    /**
     * Anchor passed to the text drawing calls: 1 for item lists, 4 for scrolling text pages.
     */
    private static int alignMode;

    /**
     * x position for item labels: the screen centre for item lists and 1 for text pages.
     */
    private static int offsetX;

    /**
     * Pixel width of the selected label, as measured by updateSelectText.
     */
    private static int subCursor;

    /**
     * Total wrapped lines of the text being scrolled, either a stage description or a text page.
     */
    private static int totalRows;

    /**
     * How many of those lines fit in the visible area.
     */
    private static int maxVisible;

    /**
     * Smaller of totalRows and maxVisible. When it is below totalRows, the page needs scroll
     * arrows and a narrower text column.
     */
    private static int visibleTotal;

    /**
     * First visible line of the scrolled text. The stage select, stage map, text pages and
     * statistics page all share it, and it is cleared whenever new text is laid out.
     */
    static int scrollPos;

    /**
     * One entry per wrapped line of a text page: [0] is the text id and [1] the line number within
     * that text. 105 entries are allocated, which caps the total lines of one page.
     */
    private static int[][] itemLines;

    /**
     * One-element id array, so setSingleRow can reuse buildRows.
     */
    private static int[] singleRow;

    /**
     * Font height at font size 1 and style 0, measured in loadStepK step 1; used as the line pitch
     * of the results, statistics and loading screens.
     */
    static int rowHeight;

    /**
     * Font height at font size 2, measured in loadStepK step 1.
     */
    private static int lineHeight;

    /**
     * Height of a menu item highlight, taken from lineSpace in loadStepK step 9.
     */
    private static int itemHeight;

    /**
     * Mode value 0 to 3, passed to Renderer.setMode as two flags: the first is on for 1 and 3, the
     * second for 2 and 3. cycleMode never lands on 3, though a saved value of 3 is restored as it
     * is.
     */
    public static int selectedMode;

    /**
     * Crosshair animation step on the stage select screen. It is reset to 0 on every cursor move
     * and raised by one per update, up to 2.
     */
    static int pulseTimer = 0;

    /**
     * Frame id of the bottom bar drawn at x 0 on the stage map, chosen by updateSelectPending.
     */
    private static int pendingRowA;

    /**
     * Frame id of the bottom bar drawn at the right edge of the stage map.
     */
    private static int pendingRowB;

    /**
     * Number of ids in menuIcons, used as the row count when menu 19 builds its page.
     */
    private static int lastIndex = 9;

    /**
     * Text ids laid out one after another for menu 19.
     */
    private static int[] menuIcons = { 51, 53, 55, 56, 103, 58, 59, 103, 61 };

    /**
     * scrollPos value already rendered into Level.bufferImage by drawListPage; -1 forces a full
     * redraw on the next paint.
     */
    private static int lastDrawn = -1;

    /**
     * Counted down on every handleMenuInput call. A horizontal mode change happens only while it
     * is negative, and each change sets it to 5, so changes repeat at most once every six calls.
     */
    private static int repeatDelay = -1;

    /**
     * Current step of the active loader: 0 after switchScene, then advanced by stepLoad.
     */
    private static int loadStage;

    /**
     * Last step index of the active loader; the loader reports done once loadStage passes it.
     */
    private static int loadTotal;

    /**
     * Step numbers that loadStepK has run, each appended with a leading space.
     */
    private static String logText;

    static {
        int[] gradientColors = { 1194560, 1984076, 2970971, 3826280, 4155245, 3826280, 2970971, 1984076, 1194560,
                470837, 74022, 72222 };
        logText = "";
    }

    /**
     * Stage select input, called once per frame in this state. Masks 32784 and 65600 move
     * Level.stageCursor through 0..Level.maxStage with wrap-around and re-lay the description text
     * for the new stage. Masks 131076 and 262400 scroll that text, mask 20512 picks the stage, and
     * mask 8192 leaves the screen.
     */
    static void handleInput() {
        // With GameCanvas.autoFire set by loadStepK step 11, holding mask 512 raises
        // Level.maxStage to 9, so every stage becomes reachable.
        if (GameCanvas.autoFire) {
            if (GameCanvas.isHeld(512L)) Level.maxStage = 9;
        }
        // Grows to 2 over two frames after each cursor move; paintStageSelect uses it to extend
        // the crosshair lines.
        if (pulseTimer < 2) pulseTimer++;
        // Scrolls the description back one line, stopping at the first line.
        if (GameCanvas.isFired(131076L)) {
            if (scrollPos > 0) scrollPos--;
        }
        // Scrolls forward only while lines remain below the window: with totalRows 7 and
        // maxVisible 3, scrollPos stops at 4.
        if (GameCanvas.isFired(262400L)) {
            if (scrollPos + maxVisible < totalRows) scrollPos++;
        }
        if (GameCanvas.isFired(32784L)) {
            // Wraps from 0 to Level.maxStage, so the cursor never goes past Level.maxStage.
            Level.spawnVariant = (Level.spawnVariant > 0) ? Level.spawnVariant - 1 : Level.maxStage;
            pulseTimer = 0;
            // Re-measures the new stage's text 187+cursor at the width paintStageSelect gives
            // drawPanel: the width of frame 48, minus both borders of frame 31, minus 8 more. This
            // keeps the scroll limits matching what is drawn, and it also resets scrollPos.
            setRange(187 + Level.spawnVariant, (GameCanvas.sprites[46].width[48] - 2 * GameCanvas.sprites[46].width[31]) - 8, GameCanvas.sprites[46].height[48]);
        }
        if (GameCanvas.isFired(65600L)) {
            Level.spawnVariant = (Level.spawnVariant < Level.maxStage) ? Level.spawnVariant + 1 : 0;
            pulseTimer = 0;
            setRange(187 + Level.spawnVariant, (GameCanvas.sprites[46].width[48] - 2 * GameCanvas.sprites[46].width[31]) - 8, GameCanvas.sprites[46].height[48]);
        }
        // Picking stage 4 goes straight to loading state 80. Any other stage opens the stage map
        // in state 70 with no move animation pending.
        if (GameCanvas.isHeld(20512L)) {
            GameCanvas.vibrateOn = true;
            if (4 == Level.spawnVariant) {
                GameCanvas.setState(80);
                Renderer.stopSoundId(32769);
                GameCanvas.resetKeys();
            } else {
                GameCanvas.setState(70);
                // Aligning the target with the current index stops updateStageInput from starting
                // a slide.
                Level.targetIdx = Level.stageIndex;
                Level.subMode = 0;
                Level.moveTimer = 0;
                // This runs before Level.modeId is updated below, so the bars reflect the previous
                // mode until updateStageInput refreshes them on its next call.
                updateSelectPending();
            }
            // The picked stage becomes the mode that the map, the loaders and the briefing screen
            // read.
            Level.currentStage = Level.spawnVariant;
        }
        // Leaves stage select for state 110 after sending action 32769.
        if (GameCanvas.isHeld(8192L)) {
            Renderer.stopSoundId(32769);
            GameCanvas.setState(110);
        }
    }

    /**
     * Draws the stage select screen. The stage grid of sprite 48 is centred between the title bar
     * and the description panel, with a marker and animated crosshair lines on Level.stageCursor.
     * The scrollable description, the stage name and its score symbols are drawn on top.
     */
    static void paintStageSelect(Graphics graphics) {
        drawBackground(graphics);
        // Cursor centre is the stage's offset in frame 0 of sprite 48 plus the offset that centres
        // frame 0. Vertical centring uses the band between the title bar (y 10 plus the height of
        // frame 36) and the top of the description panel (canvasHeight minus the height of frame
        // 48 minus 25).
        int i = GameCanvas.sprites[48].getCellOffsetX(0, Level.spawnVariant) + (GameCanvas.canvasWidth - GameCanvas.sprites[48].width[0]) / 2;
        int j = 10 + GameCanvas.sprites[46].height[36] + (GameCanvas.canvasHeight - GameCanvas.sprites[46].height[48] - 25 - (10 + GameCanvas.sprites[46].height[36]) - GameCanvas.sprites[48].height[0]) / 2 + GameCanvas.sprites[48].getCellOffsetY(0, Level.spawnVariant);
        GameCanvas.sprites[48].drawPart(graphics, 2, i, j, 0);
        GameCanvas.sprites[48].drawPart(graphics, 0, (GameCanvas.canvasWidth - GameCanvas.sprites[48].width[0]) / 2, 10 + GameCanvas.sprites[46].height[36] + (GameCanvas.canvasHeight - GameCanvas.sprites[46].height[48] - 25 - (10 + GameCanvas.sprites[46].height[36]) - GameCanvas.sprites[48].height[0]) / 2, 0);
        for (int l = 0; l <= Level.maxStage; l++) {
            int i1 = GameCanvas.sprites[48].getCellOffsetX(0, l) + (GameCanvas.canvasWidth - GameCanvas.sprites[48].width[0]) / 2;
            int j1 = 10 + GameCanvas.sprites[46].height[36] + (GameCanvas.canvasHeight - GameCanvas.sprites[46].height[48] - 25 - (10 + GameCanvas.sprites[46].height[36]) - GameCanvas.sprites[48].height[0]) / 2 + GameCanvas.sprites[48].getCellOffsetY(0, l);
            // Frame 5 marks the highest stage reached, except stage 9 once Level.perfect is set.
            // It also marks stage 0 while Level.cleared is false. Every other stage uses frame 7.
            if (l == Level.maxStage && (Level.maxStage != 9 || (Level.maxStage == 9 && !Level.clearedLast)) || l == 0 && !Level.clearedFirst) {
                GameCanvas.sprites[48].drawPart(graphics, 5, i1, j1, 0);
            } else {
                GameCanvas.sprites[48].drawPart(graphics, 7, i1, j1, 0);
            }
        }
        // Marker under the cursor follows the same rule as the grid tiles above.
        if (Level.spawnVariant == Level.maxStage && (Level.maxStage != 9 || (Level.maxStage == 9 && !Level.clearedLast)) || Level.spawnVariant == 0 && !Level.clearedFirst) {
            GameCanvas.sprites[48].drawPart(graphics, 4, i, j, 0);
        } else {
            GameCanvas.sprites[48].drawPart(graphics, 6, i, j, 0);
        }
        GameCanvas.sprites[48].drawPart(graphics, 3, i, j, 0);
        graphics.setColor(65452);
        int k = i - GameCanvas.sprites[48].width[3] / 2;
        int l1 = i + GameCanvas.sprites[48].width[3] / 2;
        int i2 = j - GameCanvas.sprites[48].height[3] / 2;
        int j2 = j + GameCanvas.sprites[48].height[3] / 2;
        // Crosshair lines grow from the screen edges toward the marker as pulseTimer goes 0, 1, 2.
        // With a marker left edge k of 120, the left line ends at x 0, 60 and 120. The right line
        // starts at canvasWidth and moves in by the same halves.
        graphics.drawLine(0, j, (k * pulseTimer) / 2, j);
        graphics.drawLine(l1 + (((GameCanvas.canvasWidth - l1) * (2 - pulseTimer)) / 2), j, GameCanvas.canvasWidth, j);
        // Vertical lines follow the same scheme from the top and bottom edges.
        graphics.drawLine(i, 0, i, (i2 * pulseTimer) / 2);
        graphics.drawLine(i, j2 + (((GameCanvas.canvasHeight - j2) * (2 - pulseTimer)) / 2), i, GameCanvas.canvasHeight);
        GameCanvas.sprites[46].drawPart(graphics, 48, (GameCanvas.canvasWidth - GameCanvas.sprites[46].width[48]) / 2, GameCanvas.canvasHeight - GameCanvas.sprites[46].height[48] - 25, 0);
        Renderer.selectPack(1);
        Renderer.drawSprite(0);
        // Description panel shows text 187+cursor starting at line scrollPos. Its width must match
        // the width handleInput passes to setRange.
        Renderer.drawWordIdWrapped(graphics, 187 + Level.spawnVariant, ((GameCanvas.canvasWidth - GameCanvas.sprites[46].width[48]) / 2 + GameCanvas.sprites[46].width[31]), GameCanvas.canvasHeight - GameCanvas.sprites[46].height[48] - 25, GameCanvas.sprites[46].width[48] - 2 * GameCanvas.sprites[46].width[31] - 8, GameCanvas.sprites[46].height[48], scrollPos, 0);
        // Arrow frames 0 and 1 at the panel's right edge appear only when more lines lie before or
        // after the window.
        if (scrollPos > 0) {
            int k1 = GameCanvas.sprites[46].width[48];
            GameCanvas.sprites[46].drawPart(graphics, 0, ((GameCanvas.canvasWidth - GameCanvas.sprites[46].width[48]) / 2 + k1) - 4, GameCanvas.canvasHeight - GameCanvas.sprites[46].height[48] - 25, 0);
        }
        if (scrollPos + maxVisible < totalRows) {
            int i3 = GameCanvas.sprites[46].width[48];
            int l2 = GameCanvas.sprites[46].height[48];
            GameCanvas.sprites[46].drawPart(graphics, 1, ((GameCanvas.canvasWidth - GameCanvas.sprites[46].width[48]) / 2 + i3) - 4, (GameCanvas.canvasHeight - GameCanvas.sprites[46].height[48] - 25) + l2, 0);
        }
        GameCanvas.sprites[46].drawPart(graphics, 36, (GameCanvas.canvasWidth - GameCanvas.sprites[46].width[36]) / 2, 10, 0);
        int j3 = (GameCanvas.sprites[46].height[37] - GameCanvas.sprites[46].height[6]) / 2;
        GameCanvas.sprites[46].drawPart(graphics, 6, ((GameCanvas.canvasWidth - GameCanvas.sprites[46].width[36]) / 2 + 2 * GameCanvas.sprites[46].width[6]), j3 + 10, 0);
        GameCanvas.sprites[46].drawPart(graphics, 7, ((GameCanvas.canvasWidth - GameCanvas.sprites[46].width[36]) / 2 + GameCanvas.sprites[46].width[37] - 2 * GameCanvas.sprites[46].width[6]), j3 + 10, 0);
        // Stage name, text 177+cursor, at x 70 in the title bar.
        Renderer.drawString(graphics, Renderer.wordText(177 + Level.spawnVariant), 70, 10 + (GameCanvas.sprites[46].height[36] - Renderer.baseline) / 2, 0);
        String s = "";
        // One copy of text 121 for each point in the stage's 2-bit score, so 0 to 3 symbols.
        for (int k2 = 0; k2 < Level.bestScores[Level.spawnVariant]; k2++) s = s + "  " + Renderer.wordText(121);
        Renderer.drawString(graphics, s, GameCanvas.canvasWidth - 70, 10 + (GameCanvas.sprites[46].height[36] - Renderer.baseline) / 2, 8);
        drawTitleBar(graphics, 2, 11);
        drawTitleBar(graphics, 0, 19);
    }

    /**
     * Chooses the two bottom bar frames of the stage map from the stage state. In mode 9 the left
     * bar is 15. For a stage without stars it is 17 when Level.gold covers the first cost and
     * points meet Level.stageNeeds, otherwise 9. For an owned stage in sub mode 0 it is 15. In sub
     * mode 1 it is 16 when stars are below 3 and gold covers the next level's cost, otherwise 9.
     * The other bar is always 11.
     */
    private static void updateSelectPending() {
        if (Level.currentStage != 9) {
            if (Level.stageStars[Level.stageIndex] <= 0) {
                if (Level.groupOffsets[Level.stageIndex][0] <= Level.totalGold && Level.groupSizes[Level.stageIndex] <= points) {
                    pendingRowA = 17;
                    pendingRowB = 11;
                } else {
                    pendingRowA = 9;
                    pendingRowB = 11;
                }
                return;
            }
            if (Level.subMode != 0) {
                if (Level.subMode == 1 && Level.stageStars[Level.stageIndex] < 3 && Level.totalGold >= Level.groupOffsets[Level.stageIndex][Level.stageStars[Level.stageIndex]]) {
                    pendingRowA = 16;
                    pendingRowB = 11;
                    return;
                }
                pendingRowA = 9;
                pendingRowB = 11;
                return;
            }
        }
        pendingRowA = 15;
        pendingRowB = 11;
    }

    /**
     * Stage map input. A five-frame slide moves between the seven stages. The confirm mask starts
     * the stage, buys it, or buys the next upgrade level. Masks 131076 and 262400 switch an owned
     * stage between sub mode 0 (stage) and sub mode 1 (upgrade). Mode 9 shows one fixed entry and
     * only acts on confirm and back.
     */
    static void updateStageInput() {
        // The slide lasts five updates, and currentIdx becomes targetIdx only when it ends, so
        // paintStageMap keeps drawing around the old stage while offsetting it.
        if (Level.moveTimer > 0) {
            Level.moveTimer--;
            if (Level.moveTimer == 0) {
                Level.stageIndex = Level.targetIdx;
                // A stage with no stars has nothing to upgrade, so the upgrade sub mode is left.
                if (Level.stageStars[Level.stageIndex] <= 0) Level.subMode = 0;
            }
        }
        if (GameCanvas.isHeld(20512L)) {
            // Mode 9 starts at once with the fixed data row stageData[6][2] and both active types
            // set to 4.
            if (Level.currentStage == 9) {
                // Stats are scaled into 10-bit fixed point and by 150*12/(100*16) = 1.125, then
                // halved for this mode. Worked: a stored 10 gives 10240*150*12 = 18432000, /100 =
                // 184320, /16 = 11520, /2 = 5760. The product before dividing overflows int once
                // the stored value exceeds about 1165.
                BattleScene.attackCount = (Level.groupRects[6][2][0] << 10) * 150 * 12 / 100 / 16 / 2;
                BattleScene.maxDescent = (Level.groupRects[6][2][1] << 10) * 150 * 12 / 100 / 16 / 2;
                BattleScene.maxAscent = (Level.groupRects[6][2][2] << 10) * 150 * 12 / 100 / 16 / 2;
                // Third stat is offset by 20; the last two are copied unscaled.
                BattleScene.maxHealth = Level.groupRects[6][2][3] + 20;
                BattleScene.difficulty = Level.groupRects[6][2][4];
                BattleScene.speedBonus = Level.groupRects[6][2][5];
                Level.activeTypes[0] = 4;
                Level.activeTypes[1] = 4;
                GameCanvas.setState(80);
                Renderer.stopSoundId(32769);
                GameCanvas.resetKeys();
            } else if (Level.subMode == 0 && Level.groupSizes[Level.stageIndex] <= points) {
                if (Level.stageStars[Level.stageIndex] > 0) {
                    // Data row of the current upgrade level (never below 0)
                    int level = 0 >= Level.stageStars[Level.stageIndex] - 1 ? 0 : Level.stageStars[Level.stageIndex] - 1;
                    // Same scaling as mode 9 without the final halving: a stored 10 gives 11520.
                    BattleScene.attackCount = (Level.groupRects[Level.stageIndex][level][0] << 10) * 150 * 12 / 100 / 16;
                    BattleScene.maxDescent = (Level.groupRects[Level.stageIndex][level][1] << 10) * 150 * 12 / 100 / 16;
                    BattleScene.maxAscent = (Level.groupRects[Level.stageIndex][level][2] << 10) * 150 * 12 / 100 / 16;
                    // Units that already exist take the new first stat into their stats[3].
                    if (null != Actor.cachedScene) {
                        Actor.cachedScene.params[3] = BattleScene.attackCount;
                    }
                    if (null != Actor.savedScene) {
                        Actor.savedScene.params[3] = BattleScene.attackCount;
                    }
                    BattleScene.maxHealth = Level.groupRects[Level.stageIndex][level][3] + 20;
                    BattleScene.difficulty = Level.groupRects[Level.stageIndex][level][4];
                    BattleScene.speedBonus = Level.groupRects[Level.stageIndex][level][5];
                    // Unit types for the battle come from the per-stage tables in BattleScene.
                    Level.activeTypes[0] = (short) BattleScene.directionTable[Level.stageIndex];
                    Level.activeTypes[1] = (short) BattleScene.directionOrder[Level.stageIndex];
                    GameCanvas.setState(80);
                    Renderer.stopSoundId(32769);
                    GameCanvas.resetKeys();
                } else if (Level.groupOffsets[Level.stageIndex][0] <= Level.totalGold) {
                    Level.totalGold -= Level.groupOffsets[Level.stageIndex][0];
                    Level.stageStars[Level.stageIndex] = 1;
                    Renderer.requestSound(8206, 1);
                }
            } else if (Level.subMode == 1 && Level.stageStars[Level.stageIndex] > 0 && Level.stageStars[Level.stageIndex] < 3 && Level.totalGold >= Level.groupOffsets[Level.stageIndex][Level.stageStars[Level.stageIndex]]) {
                Level.totalGold -= Level.groupOffsets[Level.stageIndex][Level.stageStars[Level.stageIndex]];
                Level.stageStars[Level.stageIndex]++;
                Renderer.requestSound(8216, 1);
            }
        } else if (Level.subMode == 0 && GameCanvas.isFired(32784L) && Level.currentStage != 9) {
            if (Level.moveTimer == 0) {
                if (--Level.targetIdx < 0) Level.targetIdx = 6;
                Level.moveDir = 9;
                Level.moveTimer = 5;
            }
        } else if (Level.subMode == 0 && GameCanvas.isFired(65600L) && Level.currentStage != 9) {
            if (Level.moveTimer == 0) {
                if (++Level.targetIdx >= 7) Level.targetIdx = 0;
                Level.moveDir = -9;
                Level.moveTimer = 5;
            }
        } else if (Level.stageStars[Level.stageIndex] > 0 && Level.currentStage != 9) {
            if (Level.stageStars[Level.stageIndex] < 3) {
                if (GameCanvas.isFired(131076L)) {
                    if (--Level.subMode < 0) Level.subMode = 1;
                } else if (GameCanvas.isFired(262400L) && ++Level.subMode > 1) {
                    Level.subMode = 0;
                }
            } else {
                Level.subMode = 0;
            }
        }
        // Leaving the map sends actions 8216 and 8206, the same ids the purchase sounds use,
        // resets the description scroll and returns to state 60.
        if (GameCanvas.isHeld(8192L)) {
            Renderer.stopSoundId(8216);
            Renderer.stopSoundId(8206);
            scrollPos = 0;
            GameCanvas.setState(60);
        }
        // Bars are recomputed on every update, so they follow the purchases and sub mode changes
        // made above.
        updateSelectPending();
    }

    /**
     * Draws the stage map. A diagonal strip of stage tiles from sprite 44 is centred on
     * Level.currentIdx and slides during a move. It also draws the title and info panels, gold and
     * points, and four stat bars; in sub mode 1 the bars compare the current level with the next
     * one that can be bought.
     */
    static void paintStageMap(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        Renderer.selectPack(1);
        graphics.setColor(462609);
        graphics.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        GameCanvas.sprites[45].drawPart(graphics, 0, GameCanvas.canvasWidth, 0, 0);
        int i = 0;
        int j = 0;
        // Slide offset, equal on both axes, so tiles move along the diagonal. moveTimer 5 gives 0
        // and moveTimer 1 gives 4*9 = 36 (or -36). On the next update currentIdx changes and the
        // offset returns to 0, which lands the new stage in the centre.
        if (Level.moveTimer > 0) {
            j = i = (5 - Level.moveTimer) * Level.moveDir;
        }
        if (Level.currentStage != 9) {
            // When the offset is positive, an extra tile two places before the current one slides
            // in. Indices wrap, so currentIdx 1 gives 6 and currentIdx 0 gives 5.
            if (i > 0) {
                GameCanvas.sprites[44].paletteIndex = 1;
                int zoneId;
                if (Level.stageIndex - 2 == -1) {
                    zoneId = 6;
                } else if (Level.stageIndex - 2 < -1) {
                    zoneId = 5;
                } else {
                    zoneId = Level.stageIndex - 2;
                }
                GameCanvas.sprites[44].drawPart(graphics, zoneId, GameCanvas.canvasWidth - 88 - 90 + i, j + 2, 0);
                // Frame 8 is laid over any tile whose stageNeeds exceeds the current points.
                if (Level.groupSizes[zoneId] > points) {
                    GameCanvas.sprites[44].drawPart(graphics, 8, GameCanvas.canvasWidth - 88 - 90 + i, j + 2, 0);
                }
            }
            // Tile before the current one, wrapping 0 to 6. Tiles sit 45 pixels apart on both
            // axes, and the current one is at x canvasWidth-88, y 92.
            int zoneId2 = Level.stageIndex - 1 >= 0 ? Level.stageIndex - 1 : 6;
            // On the last frame of a slide the target tile switches to variant 0 and the current
            // tile to variant 1, so the highlight hands over just before currentIdx changes.
            if (Level.moveTimer > 0 && Level.moveTimer < 2 && Level.targetIdx == zoneId2) {
                GameCanvas.sprites[44].paletteIndex = 0;
            } else {
                GameCanvas.sprites[44].paletteIndex = 1;
            }
            GameCanvas.sprites[44].drawPart(graphics, zoneId2, GameCanvas.canvasWidth - 88 - 45 + i, j + 47, 0);
            if (Level.groupSizes[zoneId2] > points) {
                GameCanvas.sprites[44].drawPart(graphics, 8, GameCanvas.canvasWidth - 88 - 45 + i, j + 47, 0);
            }
            if (Level.moveTimer > 0 && Level.moveTimer < 2 && Level.targetIdx != Level.stageIndex) {
                GameCanvas.sprites[44].paletteIndex = 1;
            } else {
                GameCanvas.sprites[44].paletteIndex = 0;
            }
            GameCanvas.sprites[44].drawPart(graphics, Level.stageIndex, GameCanvas.canvasWidth - 88 + i, j + 92, 0);
            if (Level.groupSizes[Level.stageIndex] > points) {
                GameCanvas.sprites[44].drawPart(graphics, 8, GameCanvas.canvasWidth - 88 + i, j + 92, 0);
            }
            // Tile after the current one, wrapping 6 to 0.
            int zoneId3 = Level.stageIndex + 1 >= 7 ? 0 : Level.stageIndex + 1;
            if (Level.moveTimer > 0 && Level.moveTimer < 2 && Level.targetIdx == zoneId3) {
                GameCanvas.sprites[44].paletteIndex = 0;
            } else {
                GameCanvas.sprites[44].paletteIndex = 1;
            }
            GameCanvas.sprites[44].drawPart(graphics, zoneId3, GameCanvas.canvasWidth - 88 + 45 + i, j + 137, 0);
            if (Level.groupSizes[zoneId3] > points) {
                GameCanvas.sprites[44].drawPart(graphics, 8, GameCanvas.canvasWidth - 88 + 45 + i, j + 137, 0);
            }
            GameCanvas.sprites[44].paletteIndex = 1;
            // Tile two places after the current one, wrapping 5 to 0 and 6 to 1.
            int zoneId4 = Level.stageIndex + 2 == 7 ? 0 : (Level.stageIndex + 2 > 7 ? 1 : Level.stageIndex + 2);
            GameCanvas.sprites[44].drawPart(graphics, zoneId4, GameCanvas.canvasWidth - 88 + 90 + i, j + 182, 0);
            if (Level.groupSizes[zoneId4] > points) {
                GameCanvas.sprites[44].drawPart(graphics, 8, GameCanvas.canvasWidth - 88 + 90 + i, j + 182, 0);
            }
        } else {
            // Mode 9 shows only tile frame 7, in the centre position.
            GameCanvas.sprites[44].paletteIndex = 0;
            GameCanvas.sprites[44].drawPart(graphics, 7, GameCanvas.canvasWidth - 88 + i, j + 92, 0);
        }
        GameCanvas.sprites[46].drawPart(graphics, 36, 3, 8, 0);
        // Info panel top, measured up from the screen bottom by the heights of frames 46, 43, 38
        // and 0, plus 8 pixels of spacing.
        int panelTop = GameCanvas.canvasHeight - GameCanvas.sprites[46].height[46] - GameCanvas.sprites[46].height[43] - GameCanvas.sprites[46].height[38] - GameCanvas.sprites[46].height[0] - 8;
        if (Level.currentStage != 9) {
            GameCanvas.sprites[46].drawPart(graphics, 39, 3, panelTop, 0);
            int k1 = (GameCanvas.sprites[46].height[38] - GameCanvas.sprites[46].height[6]) / 2;
            GameCanvas.sprites[46].drawPart(graphics, 6, 3 + 2 * GameCanvas.sprites[46].width[6], panelTop + k1, 0);
            GameCanvas.sprites[46].drawPart(graphics, 7, 3 + GameCanvas.sprites[46].width[38] - 2 * GameCanvas.sprites[46].width[6], panelTop + k1, 0);
        } else {
            GameCanvas.sprites[46].drawPart(graphics, 39, 3, panelTop, 0);
        }
        GameCanvas.sprites[46].drawPart(graphics, 43, 3, panelTop + GameCanvas.sprites[46].height[38] + 4, 0);
        // Frame 46 appears whenever a purchase is possible in principle: an unowned stage in sub
        // mode 0, or a stage below 3 stars in sub mode 1. Affordability is not checked here.
        if (Level.currentStage != 9 && ((Level.subMode == 0 && Level.stageStars[Level.stageIndex] <= 0) || (Level.subMode == 1 && Level.stageStars[Level.stageIndex] < 3))) {
            GameCanvas.sprites[46].drawPart(graphics, 46, (GameCanvas.canvasWidth - GameCanvas.sprites[46].width[46]) / 2, GameCanvas.canvasHeight - GameCanvas.sprites[46].height[46] - 4, 0);
        }
        // Arrows above and below the panel show that the sub mode can be switched, which
        // updateStageInput allows only at 1 or 2 stars.
        if (Level.stageStars[Level.stageIndex] > 0 && Level.stageStars[Level.stageIndex] < 3 && Level.currentStage != 9) {
            GameCanvas.sprites[46].drawPart(graphics, 1, GameCanvas.sprites[46].width[41] / 2 + GameCanvas.sprites[46].width[0], panelTop + GameCanvas.sprites[46].height[38] + 4 + GameCanvas.sprites[46].height[43] + GameCanvas.sprites[46].height[0] + 4, 0);
            GameCanvas.sprites[46].drawPart(graphics, 0, GameCanvas.sprites[46].width[41] / 2 + GameCanvas.sprites[46].width[0], panelTop - GameCanvas.sprites[46].height[0] - 4, 0);
        }
        int l;
        int i2;
        short s1;
        short s2;
        // Bar values for the current level: l is the sum of the first three stats, and the others
        // come straight from the row. Mode 9 instead scales each of the first three by
        // (v<<10)*12/16/2 and adds 20 to the fourth.
        if (Level.currentStage != 9) {
            int level = 0 >= Level.stageStars[Level.stageIndex] - 1 ? 0 : Level.stageStars[Level.stageIndex] - 1;
            l = Level.groupRects[Level.stageIndex][level][0] + Level.groupRects[Level.stageIndex][level][1] + Level.groupRects[Level.stageIndex][level][2];
            i2 = Level.groupRects[Level.stageIndex][level][3];
            s1 = Level.groupRects[Level.stageIndex][level][4];
            s2 = Level.groupRects[Level.stageIndex][level][5];
        } else {
            l = ((Level.groupRects[6][2][0] << 10) * 12 / 16) / 2 + ((Level.groupRects[6][2][1] << 10) * 12 / 16) / 2 + ((Level.groupRects[6][2][2] << 10) * 12 / 16) / 2;
            i2 = Level.groupRects[6][2][3] + 20;
            s1 = Level.groupRects[6][2][4];
            s2 = Level.groupRects[6][2][5];
        }
        graphics.setColor(0xff0000);
        // Sub mode 0 on an unowned stage shows the points requirement (text 120) when it is not
        // met. The next line shows the price, using texts 116 and 119.
        if (Level.subMode == 0) {
            Renderer.drawSprite(0);
            GameCanvas.sprites[46].drawPart(graphics, 40, 3, panelTop, 0);
            if (Level.stageStars[Level.stageIndex] <= 0 && Level.currentStage != 9) {
                if (Level.groupSizes[Level.stageIndex] > points) {
                    Renderer.drawString(graphics, Renderer.wordText(120) + " " + Level.groupSizes[Level.stageIndex], 110, (GameCanvas.canvasHeight - 2 * Renderer.baseline - 6), 0);
                }
                Renderer.drawWordId(graphics, 116, 110, (GameCanvas.canvasHeight - 2 * Renderer.baseline - 6) + Renderer.baseline, 0);
                Renderer.drawString(graphics, " " + Level.groupOffsets[Level.stageIndex][0] + " " + Renderer.wordText(119), 110 + Renderer.wordWidth(116), (GameCanvas.canvasHeight - 2 * Renderer.baseline - 6) + Renderer.baseline, 0);
            }
        } else {
            Renderer.drawSprite(0);
            // Sub mode 1 names the level being bought with text 122+(stars-1) and shows its price,
            // stageCosts[idx][stars].
            if (Level.subMode == 1 && Level.stageStars[Level.stageIndex] < 3) {
                Renderer.drawWordId(graphics, 122 + (Level.stageStars[Level.stageIndex] - 1), 110, (GameCanvas.canvasHeight - 2 * Renderer.baseline - 6), 0);
                Renderer.drawWordId(graphics, 116, 110, (GameCanvas.canvasHeight - 2 * Renderer.baseline - 6) + Renderer.baseline, 0);
                Renderer.drawString(graphics, " " + Level.groupOffsets[Level.stageIndex][Level.stageStars[Level.stageIndex]] + " " + Renderer.wordText(119), 110 + Renderer.wordWidth(116), (GameCanvas.canvasHeight - 2 * Renderer.baseline - 6) + Renderer.baseline, 0);
            }
        }
        if (Level.subMode == 0) {
            Renderer.drawSprite(1);
        } else {
            Renderer.drawSprite(0);
        }
        // Stage name, text 108+idx, or text 115 in mode 9, at the horizontal middle of the title
        // panel.
        if (Level.currentStage != 9) {
            Renderer.drawWordId(graphics, 108 + Level.stageIndex, 3 + GameCanvas.sprites[46].width[38] / 2, panelTop + (GameCanvas.sprites[46].height[38] - Renderer.baseline) / 2, 17);
        } else {
            Renderer.drawWordId(graphics, 115, 3 + GameCanvas.sprites[46].width[38] / 2, panelTop + (GameCanvas.sprites[46].height[38] - Renderer.baseline) / 2, 17);
        }
        Renderer.drawSprite(0);
        // Gold and points line in the top bar.
        Renderer.drawWordId(graphics, 117, 20, 8 + (GameCanvas.sprites[46].height[36] - Renderer.baseline) / 2, 0);
        Renderer.drawString(graphics, " " + Level.totalGold, 20 + Renderer.wordWidth(117), 8 + (GameCanvas.sprites[46].height[36] - Renderer.baseline) / 2, 0);
        Renderer.drawString(graphics, " " + Renderer.wordText(121) + " " + ":", 150, 8 + (GameCanvas.sprites[46].height[36] - Renderer.baseline) / 2, 0);
        Renderer.drawString(graphics, "   " + points, 150 + Renderer.wordWidth(121) + Renderer.textWidth("  "), 8 + (GameCanvas.sprites[46].height[36] - Renderer.baseline) / 2, 0);
        graphics.setColor(255);
        // The four bars start here and sit 25 pixels apart. Each bar uses its own Level range,
        // rangeLoN to rangeHiN.
        int barY = panelTop + GameCanvas.sprites[46].height[38] + 4 + 22;
        // In sub mode 1 the empty bar frame 45 is drawn first. When the next level is affordable,
        // frame 9 is then drawn clipped to that level's value, behind the current value drawn
        // next.
        if (Level.subMode == 1) {
            Renderer.drawSprite(1);
            graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
            GameCanvas.sprites[46].drawPart(graphics, 45, 7, barY, 0);
            GameCanvas.sprites[46].drawPart(graphics, 44, 3, panelTop + GameCanvas.sprites[46].height[38] + 4, 0);
            if (Level.stageStars[Level.stageIndex] < 3 && Level.totalGold >= Level.groupOffsets[Level.stageIndex][Level.stageStars[Level.stageIndex]]) {
                int j2 = Level.groupRects[Level.stageIndex][Level.stageStars[Level.stageIndex]][0] + Level.groupRects[Level.stageIndex][Level.stageStars[Level.stageIndex]][1] + Level.groupRects[Level.stageIndex][Level.stageStars[Level.stageIndex]][2];
                // Bar length is one third of the full width W (widths[8]) plus two thirds scaled
                // by the value's position in [lo, hi]. The divisor is at least 1, so equal bounds
                // cannot divide by zero. Worked: W 90, lo 10, hi 40 and value 25 give (90 +
                // 180*15/30)/3 = 60; value 10 gives 30 and value 40 gives 90.
                int i3 = (GameCanvas.sprites[46].width[8] + 2 * GameCanvas.sprites[46].width[8] * (j2 - Level.minBoxSum) / (1 >= Level.maxBoxSum - Level.minBoxSum ? 1 : Level.maxBoxSum - Level.minBoxSum)) / 3;
                graphics.setClip(7, barY, i3, GameCanvas.sprites[46].width[8]);
                GameCanvas.sprites[46].drawPart(graphics, 9, 7, barY, 0);
            }
        }
        graphics.setColor(255);
        Renderer.drawWordId(graphics, 124, 16, barY - Renderer.baseline - 1, 0);
        // Current-level bar uses the same formula with frame 8, drawn over any preview, so only
        // the part of the preview that reaches further stays visible.
        int j3 = (GameCanvas.sprites[46].width[8] + 2 * GameCanvas.sprites[46].width[8] * (l - Level.minBoxSum) / (1 >= Level.maxBoxSum - Level.minBoxSum ? 1 : Level.maxBoxSum - Level.minBoxSum)) / 3;
        graphics.setClip(7, barY, j3, GameCanvas.sprites[46].width[8]);
        GameCanvas.sprites[46].drawPart(graphics, 8, 7, barY, 0);
        Renderer.drawSprite(0);
        if (Level.subMode == 1) {
            Renderer.drawSprite(1);
            // Clip must be reset before each bar, or the next frame 45 would be cut to the
            // previous bar's length.
            graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
            GameCanvas.sprites[46].drawPart(graphics, 45, 7, barY + 25, 0);
            if (Level.stageStars[Level.stageIndex] < 3 && Level.totalGold >= Level.groupOffsets[Level.stageIndex][Level.stageStars[Level.stageIndex]]) {
                short k3 = Level.groupRects[Level.stageIndex][Level.stageStars[Level.stageIndex]][3];
                int k4 = (GameCanvas.sprites[46].width[8] + 2 * GameCanvas.sprites[46].width[8] * (k3 - Level.minSlot3) / (1 >= Level.maxSlot3 - Level.minSlot3 ? 1 : Level.maxSlot3 - Level.minSlot3)) / 3;
                graphics.setClip(7, barY + 25, k4, GameCanvas.sprites[46].width[8]);
                GameCanvas.sprites[46].drawPart(graphics, 9, 7, barY + 25, 0);
            }
        }
        graphics.setColor(255);
        Renderer.drawWordId(graphics, 125, 16, barY - Renderer.baseline - 1 + 25, 0);
        // Second bar: stat 3 against rangeLo1 and rangeHi1.
        int l3 = (GameCanvas.sprites[46].width[8] + 2 * GameCanvas.sprites[46].width[8] * (i2 - Level.minSlot3) / (1 >= Level.maxSlot3 - Level.minSlot3 ? 1 : Level.maxSlot3 - Level.minSlot3)) / 3;
        graphics.setClip(7, barY + 25, l3, GameCanvas.sprites[46].width[8]);
        GameCanvas.sprites[46].drawPart(graphics, 8, 7, barY + 25, 0);
        Renderer.drawSprite(0);
        if (Level.subMode == 1) {
            Renderer.drawSprite(1);
            graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
            GameCanvas.sprites[46].drawPart(graphics, 45, 7, barY + 50, 0);
            if (Level.stageStars[Level.stageIndex] < 3 && Level.totalGold >= Level.groupOffsets[Level.stageIndex][Level.stageStars[Level.stageIndex]]) {
                short l4 = Level.groupRects[Level.stageIndex][Level.stageStars[Level.stageIndex]][4];
                int i5 = (GameCanvas.sprites[46].width[8] + 2 * GameCanvas.sprites[46].width[8] * (l4 - Level.minSlot4) / (1 >= Level.maxSlot4 - Level.minSlot4 ? 1 : Level.maxSlot4 - Level.minSlot4)) / 3;
                graphics.setClip(7, barY + 50, i5, GameCanvas.sprites[46].width[8]);
                GameCanvas.sprites[46].drawPart(graphics, 9, 7, barY + 50, 0);
            }
        }
        graphics.setColor(255);
        Renderer.drawWordId(graphics, 126, 16, barY - Renderer.baseline - 1 + 50, 0);
        // Third bar: stat 4 against rangeLo2 and rangeHi2.
        int i6 = (GameCanvas.sprites[46].width[8] + 2 * GameCanvas.sprites[46].width[8] * (s1 - Level.minSlot4) / (1 >= Level.maxSlot4 - Level.minSlot4 ? 1 : Level.maxSlot4 - Level.minSlot4)) / 3;
        graphics.setClip(7, barY + 50, i6, GameCanvas.sprites[46].width[8]);
        GameCanvas.sprites[46].drawPart(graphics, 8, 7, barY + 50, 0);
        Renderer.drawSprite(0);
        if (Level.subMode == 1) {
            Renderer.drawSprite(1);
            graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
            GameCanvas.sprites[46].drawPart(graphics, 45, 7, barY + 75, 0);
            if (Level.stageStars[Level.stageIndex] < 3 && Level.totalGold >= Level.groupOffsets[Level.stageIndex][Level.stageStars[Level.stageIndex]]) {
                short j5 = Level.groupRects[Level.stageIndex][Level.stageStars[Level.stageIndex]][5];
                int j6 = (GameCanvas.sprites[46].width[8] + 2 * GameCanvas.sprites[46].width[8] * (j5 - Level.minSlot5) / (1 >= Level.maxSlot5 - Level.minSlot5 ? 1 : Level.maxSlot5 - Level.minSlot5)) / 3;
                graphics.setClip(7, barY + 75, j6, GameCanvas.sprites[46].width[8]);
                GameCanvas.sprites[46].drawPart(graphics, 9, 7, barY + 75, 0);
            }
        }
        Renderer.drawWordId(graphics, 127, 16, barY - Renderer.baseline - 1 + 75, 0);
        // Fourth bar: stat 5 against rangeLo3 and rangeHi3.
        int j7 = (GameCanvas.sprites[46].width[8] + 2 * GameCanvas.sprites[46].width[8] * (s2 - Level.minSlot5) / (1 >= Level.maxSlot5 - Level.minSlot5 ? 1 : Level.maxSlot5 - Level.minSlot5)) / 3;
        graphics.setClip(7, barY + 75, j7, GameCanvas.sprites[46].width[8]);
        GameCanvas.sprites[46].drawPart(graphics, 8, 7, barY + 75, 0);
        // Full clip is restored so the bottom bars are not cut off.
        graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        drawTitleBar(graphics, 0, pendingRowA);
        drawTitleBar(graphics, 2, pendingRowB);
    }

    /**
     * Lays out text for scrolling. It counts the wrapped lines at width, fits height/fontHeight of
     * them (height 60 at font height 14 gives 4) and resets scrollPos. It reads
     * Renderer.fontHeight as last set, so the font size at call time must match the one used to
     * draw.
     */
    static void setRange(int textId, int width, int height) {
        totalRows = Renderer.countWordLines(textId, width);
        maxVisible = height / Renderer.baseline;
        scrollPos = 0;
    }

    /**
     * Prepares the logo: sprite 41's animation is centred, the fade timer starts at 595, and the
     * fill colour cache is invalidated.
     */
    public static void startLogo() {
        (GameCanvas.sceneMain = new Effect(GameCanvas.sprites[41])).setAnim((short) 0);
        GameCanvas.sceneMain.setPosition(GameCanvas.canvasWidth >> 1, GameCanvas.canvasHeight >> 1);
        fadeTimer = 595;
        bufferColor = -1;
    }

    /**
     * Counts the logo timer down by 10 per update. From 595 it goes negative on the 60th call
     * (595-600 = -5). That call frees the animation and sprite 41, resets the timer and buffer,
     * and moves to state 40.
     */
    public static void updateLogo() {
        boolean done = false;
        if ((fadeTimer -= 10) < 0) {
            fadeBuffer = null;
            fadeTimer = 595;
            bufferColor = -1;
            done = true;
        }
        if (done) {
            GameCanvas.sceneMain = null;
            GameCanvas.sprites[41] = null;
            GameCanvas.setState(40);
        }
    }

    /**
     * Draws the logo over a full-screen fill, then covers it with an overlay of the same colour
     * whose alpha follows the timer.
     */
    public static void paintLogo(Graphics graphics) {
        if (GameCanvas.sceneMain != null) {
            int color = 16777215;
            graphics.setColor(color);
            graphics.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
            GameCanvas.sceneMain.draw(graphics);
            // From 595 down to 300 the quotient is 1, so alpha = timer%300 falls from 295 (capped
            // at 254) to 0 and the logo comes into view. From 299 down to 0 the quotient is 0, so
            // alpha = 300 - timer%300 rises from 1 to 300 (capped) and the logo is covered again.
            boolean fadingIn = (fadeTimer / 300 & 1) == 0;
            int alpha = fadeTimer % 300;
            if (fadingIn) {
                alpha = 300 - alpha;
            }
            // Capping at 254 also keeps the packed colour from reaching 0xFFFFFFFF. That value
            // equals the -1 that fillTiles treats as an empty cache, so the fill would be skipped.
            if (alpha > 254) {
                alpha = 254;
            }
            fillTiles(graphics, 0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight, alpha << 24 | color);
        }
    }

    /**
     * Same setup as startLogo, using the splash animation of sprite 47.
     */
    public static void startSplash() {
        (GameCanvas.sceneAlt = new Effect(GameCanvas.sprites[47])).setAnim((short) 0);
        GameCanvas.sceneAlt.setPosition(GameCanvas.canvasWidth >> 1, GameCanvas.canvasHeight >> 1);
        fadeTimer = 595;
        bufferColor = -1;
    }

    /**
     * Adds elapsed milliseconds to the shared timer. A timer of 0 only becomes 1, so the first
     * call after a reset ignores elapsed. Starting from startSplash's 595, the splash ends once
     * about 2406 ms more have passed and the timer exceeds 3000. It then frees sprite 47 and goes
     * to state 40 with the timer at 0.
     */
    public static void updateSplash(long elapsed) {
        boolean done = false;
        if (fadeTimer == 0) {
            fadeTimer = 1;
        } else {
            fadeTimer = (int) (fadeTimer + elapsed);
        }
        if (fadeTimer > 3000) {
            fadeTimer = 0;
            done = true;
        }
        if (done) {
            GameCanvas.sceneAlt = null;
            GameCanvas.sprites[47] = null;
            GameCanvas.setState(40);
        }
    }

    /**
     * Re-centres and draws the splash animation each frame, then draws frame 1 of sprite 47
     * centred at the top.
     */
    static void paintSplash(Graphics graphics) {
        if (GameCanvas.sceneAlt != null) {
            graphics.setColor(2652328);
            graphics.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
            GameCanvas.sceneAlt.setPosition(GameCanvas.canvasWidth >> 1, GameCanvas.canvasHeight >> 1);
            GameCanvas.sceneAlt.draw(graphics);
            GameCanvas.sprites[47].drawPart(graphics, 1, (GameCanvas.canvasWidth - GameCanvas.sprites[47].width[1]) / 2, 0, 0);
        }
    }

    /**
     * Loads sprite 47 in two passes: image data from the sheet store, then the index from the
     * index store into the same object, so load must come first. Each store is closed before the
     * next one opens. It then starts the intro animation, centred.
     */
    public static void startIntro() {
        Storage.open("s", 56, Renderer.rangeB);
        byte entry[] = Storage.readEntry(47);
        GameCanvas.sprites[47] = new Sprite2();
        GameCanvas.sprites[47].load(entry, 0);
        Storage.close();
        Storage.open("i", 56, Renderer.rangeC);
        entry = Storage.readEntry(47);
        GameCanvas.sprites[47].loadPalette(entry, 0, true);
        Storage.close();
        (GameCanvas.sceneThird = new Effect(GameCanvas.sprites[47])).setAnim((short) 0);
        GameCanvas.sceneThird.setPosition(GameCanvas.canvasWidth >> 1, GameCanvas.canvasHeight >> 1);
    }

    /**
     * Uses the same timer as the splash, but also advances the animation on every call. On
     * finishing it frees sprite 47, opens menu 2 and starts sound 32773 with argument -1.
     */
    public static void updateIntro(long elapsed) {
        GameCanvas.sceneThird.syncPosition();
        boolean done = false;
        if (fadeTimer == 0) {
            fadeTimer = 1;
        } else {
            fadeTimer = (int) (fadeTimer + elapsed);
        }
        if (fadeTimer > 3000) {
            fadeTimer = 0;
            done = true;
        }
        if (done) {
            GameCanvas.sceneThird = null;
            GameCanvas.sprites[47] = null;
            openSub(2);
            Renderer.requestSound(32773, -1);
        }
    }

    /**
     * Draws like paintSplash, then leaves the font at size 2 and style 0 even when the animation
     * is gone.
     */
    static void paintIntro(Graphics graphics) {
        if (GameCanvas.sceneThird != null) {
            graphics.setColor(2652328);
            graphics.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
            GameCanvas.sceneThird.setPosition(GameCanvas.canvasWidth >> 1, GameCanvas.canvasHeight >> 1);
            GameCanvas.sceneThird.draw(graphics);
            GameCanvas.sprites[47].drawPart(graphics, 1, (GameCanvas.canvasWidth - GameCanvas.sprites[47].width[1]) / 2, 0, 0);
        }
        Renderer.selectPack(2);
        Renderer.drawSprite(0);
    }

    /**
     * Steps selectedMode forward or backward over 0..3, skipping 3. Forward runs 0, 1, 2, 0, and
     * backward from 0 goes to 2; the loop runs at most twice. It then applies the new mode.
     */
    private static void cycleMode(boolean fwd) {
        boolean chosen = false;
        while (!chosen) {
            if (fwd) {
                selectedMode++;
                if (selectedMode > 3) selectedMode = 0;
            } else {
                selectedMode--;
                if (selectedMode < 0) selectedMode = 3;
            }
            chosen = true;
            if (selectedMode == 3) chosen = false;
        }
        applyMode();
    }

    /**
     * Maps selectedMode to its label (0 to 94, 1 to 95, 2 to 96, 3 to 97), passes its two flags to
     * Renderer.setMode and plays a cue for modes 1 and 2. No cue plays in states 10 and 90, while
     * suppressNext is set, or in menu 1 of state 50.
     */
    private static void applyMode() {
        if (selectedMode == 1) titleId = 95; else if (selectedMode == 2) titleId = 96; else if (selectedMode == 3) titleId = 97; else titleId = 94;
        Renderer.setSoundEnabledDefault(selectedMode == 1 || selectedMode == 3, selectedMode == 2 || selectedMode == 3);
        if (GameCanvas.gameState != 10 && GameCanvas.gameState != 90 && !suppressNext && (GameCanvas.gameState != 50 || currentMenu != 1)) if (selectedMode == 2) Renderer.requestSound(8209, 1); else if (selectedMode == 1) Renderer.requestSound(32773, -1);
    }

    /**
     * Writes progress to record 0 through Renderer.writeRecord. Nothing is saved until loadState
     * has set GameCanvas.slowMode, and calls passing true skip saving while menu 1 is open in
     * state 50. Layout: mode and stage bytes, gold and eleven counters as ints, a sound byte,
     * seven stage flag bytes, maxStage and currentIdx as ints, three boolean bytes, two packed
     * star bytes and one packed score int. loadState must read in the same order. Any exception
     * ends the save silently.
     */
    public static void saveState(boolean flag) {
        if (!GameCanvas.slowMode || (flag && (GameCanvas.gameState == 50 && currentMenu == 1))) return;
        DataOutputStream dataoutputstream = null;
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeByte(selectedMode);
            dataoutputstream.writeByte(currentStage);
            dataoutputstream.writeInt(Level.totalGold);
            dataoutputstream.writeInt(GameCanvas.menuIndex);
            dataoutputstream.writeInt(GameCanvas.hudX);
            dataoutputstream.writeInt(GameCanvas.hudY);
            dataoutputstream.writeInt(GameCanvas.pickCount);
            dataoutputstream.writeInt(GameCanvas.spawnCount);
            dataoutputstream.writeInt(GameCanvas.unitCount);
            dataoutputstream.writeInt(GameCanvas.enemyCount);
            dataoutputstream.writeInt(GameCanvas.blockCount);
            dataoutputstream.writeInt(GameCanvas.scoreI);
            dataoutputstream.writeInt(GameCanvas.scoreJ);
            dataoutputstream.writeByte(GameCanvas.soundMode);
            for (int i = 0; i < 7; i++) dataoutputstream.writeByte(stageFlags[i]);
            dataoutputstream.writeInt(Level.maxStage);
            dataoutputstream.writeInt(Level.stageIndex);
            if (Level.clearedFirst) dataoutputstream.writeByte(1); else dataoutputstream.writeByte(0);
            if (Level.clearedLast) dataoutputstream.writeByte(1); else dataoutputstream.writeByte(0);
            if (Level.secret) dataoutputstream.writeByte(1); else dataoutputstream.writeByte(0);
            // Star counts are packed two bits per stage
            int j = 0;
            byte byte0 = 0;
            for (int l = 0; l < 7; l++) {
                // Four stages fill a byte. On the fifth, the full byte is written and a new one
                // starts, so seven stages need two bytes. Worked: stars 1, 1, 2, 0 give 1 | 1<<2 |
                // 2<<4 = 37, and stage 4 with 3 stars gives a second byte of 3. Counts must stay
                // in 0..3 or they spill into the next field.
                if (8 == j) {
                    j = 0;
                    dataoutputstream.writeByte(byte0);
                    byte0 = 0;
                }
                byte0 |= (byte) (Level.stageStars[l] << j);
                j += 2;
            }
            // Flushes the partial second byte.
            dataoutputstream.writeByte(byte0);
            int k = 0;
            // Ten 2-bit scores share one int. The write inside the loop fires only at index 15,
            // which ten entries never reach, so the single write after the loop stores them.
            // Worked: scores 3 and 1 at indices 0 and 1 give 3 | 1<<2 = 7.
            for (int i1 = 0; i1 < 10; i1++) {
                if (i1 % 16 == 0) k = 0;
                k |= Level.bestScores[i1] << 2 * (i1 % 16);
                if (i1 % 16 == 15) dataoutputstream.writeInt(k);
            }
            dataoutputstream.writeInt(k);
            Renderer.writeRecord(0, bytearrayoutputstream);
            try {
                dataoutputstream.close();
            } catch (Throwable throwable1) {
            }
        } catch (Throwable throwable) {
            try {
                if (dataoutputstream != null) dataoutputstream.close();
            } catch (Throwable throwable2) {
            }
        }
    }

    /**
     * Reads record 0 back in the exact order saveState writes it, or calls resetState when the
     * record is missing or empty. It sets GameCanvas.slowMode first, which enables later saves.
     * applyMode runs right after the mode byte, so the Renderer flags follow it. An exception
     * mid-read, as from a truncated record, also calls resetState.
     */
    private static void loadState() {
        GameCanvas.slowMode = true;
        DataInputStream datainputstream = null;
        ByteArrayInputStream inputstream = Renderer.readRecord(0);
        try {
            if (inputstream != null && inputstream.available() != 0) {
                datainputstream = new DataInputStream(inputstream);
                selectedMode = datainputstream.readByte();
                applyMode();
                currentStage = datainputstream.readByte();
                Level.totalGold = datainputstream.readInt();
                GameCanvas.menuIndex = datainputstream.readInt();
                GameCanvas.hudX = datainputstream.readInt();
                GameCanvas.hudY = datainputstream.readInt();
                GameCanvas.pickCount = datainputstream.readInt();
                GameCanvas.spawnCount = datainputstream.readInt();
                GameCanvas.unitCount = datainputstream.readInt();
                GameCanvas.enemyCount = datainputstream.readInt();
                GameCanvas.blockCount = datainputstream.readInt();
                GameCanvas.scoreI = datainputstream.readInt();
                GameCanvas.scoreJ = datainputstream.readInt();
                GameCanvas.soundMode = datainputstream.readByte();
                stageFlags = new byte[7];
                for (int j = 0; j < 7; j++) stageFlags[j] = datainputstream.readByte();
                Level.maxStage = datainputstream.readInt();
                Level.stageIndex = datainputstream.readInt();
                if (datainputstream.readByte() == 0) Level.clearedFirst = false; else Level.clearedFirst = true;
                if (datainputstream.readByte() == 0) Level.clearedLast = false; else Level.clearedLast = true;
                if (datainputstream.readByte() == 0) Level.secret = false; else Level.secret = true;
                // Starting at 8 forces a byte read on the first stage. Each byte then yields four
                // 2-bit counts, low bits first: byte 37 gives 1, 1, 2, 0.
                int k = 8;
                byte byte0 = 0;
                for (int i1 = 0; i1 < 7; i1++) {
                    if (8 == k) {
                        k = 0;
                        byte0 = datainputstream.readByte();
                    }
                    Level.stageStars[i1] = (byte) (byte0 >> k & 3);
                    k += 2;
                }
                // Points are rebuilt as the sum of the ten unpacked scores rather than read from
                // the record.
                points = 0;
                int l = datainputstream.readInt();
                for (int j1 = 0; j1 < 10; j1++) {
                    Level.bestScores[j1] = (short) (l >> (j1 << 1) & 3);
                    points += Level.bestScores[j1];
                }
                // Achievements are not stored. They start cleared and updateAchievements fills
                // them from the counters.
                achievementFlags = new byte[slotCount];
                for (int k1 = 0; k1 < slotCount; k1++) achievementFlags[k1] = 0;
            } else {
                resetState();
            }
        } catch (Exception e) {
            resetState();
        } finally {
            try {
                if (datainputstream != null) datainputstream.close();
            } catch (Throwable throwable) {
            }
        }
    }

    /**
     * Defaults for a fresh record: mode 0 applied, no entry chosen, no gold or points, and stages
     * 0 and 1 owned with one star. All counters are zero, maxStage is 1, the cursor indices are 0,
     * and the achievement and stage flag arrays are empty.
     */
    private static void resetState() {
        selectedMode = 0;
        applyMode();
        currentStage = -1;
        Level.totalGold = 0;
        points = 0;
        for (int i = 0; i < 7; i++) Level.stageStars[i] = 0;
        Level.stageStars[0] = 1;
        Level.stageStars[1] = 1;
        for (int j = 0; j < 10; j++) Level.bestScores[j] = 0;
        GameCanvas.menuIndex = 0;
        GameCanvas.hudX = 0;
        GameCanvas.hudY = 0;
        GameCanvas.pickCount = 0;
        GameCanvas.spawnCount = 0;
        GameCanvas.unitCount = 0;
        GameCanvas.enemyCount = 0;
        GameCanvas.blockCount = 0;
        GameCanvas.scoreI = 0;
        GameCanvas.scoreJ = 0;
        GameCanvas.soundMode = 0;
        Level.maxStage = 1;
        Level.spawnVariant = 0;
        Level.currentStage = 0;
        Level.stageIndex = 0;
        Level.clearedFirst = false;
        Level.clearedLast = false;
        Level.secret = false;
        achievementFlags = new byte[slotCount];
        for (int k = 0; k < slotCount; k++) achievementFlags[k] = 0;
        stageFlags = new byte[7];
        for (int l = 0; l < 7; l++) stageFlags[l] = 0;
    }

    /**
     * Results page input. Mask 1 goes to state 108 and resets the text scroll; mask 8192 goes to
     * state 111. Masks 131076 and 262400 move selectorRow through 0..2 with wrap-around and switch
     * pages so the selected row is on screen: the top page holds rows 0 and 1, the other page rows
     * 1 and 2. Masks 32784 and 65600 move the cursor of the selected list.
     */
    static void updateListScroll() {
        if (GameCanvas.isHeld(1L)) {
            GameCanvas.setState(108);
            scrollPos = 0;
        }
        if (GameCanvas.isHeld(8192L)) GameCanvas.setState(111);
        if (GameCanvas.isFired(131076L)) {
            // Moving from row 1 to row 0 needs the top page. From row 0 the row wraps to 2, which
            // only the other page shows.
            if (selectorRow == 1) showTopPage = true;
            if (selectorRow > 0) {
                selectorRow--;
            } else {
                showTopPage = false;
                selectorRow = 2;
            }
        }
        if (GameCanvas.isFired(262400L)) {
            // Moving from row 1 to row 2 needs the other page. From row 2 the row wraps to 0, on
            // the top page.
            if (selectorRow == 1) showTopPage = false;
            if (selectorRow < 2) {
                selectorRow++;
            } else {
                showTopPage = true;
                selectorRow = 0;
            }
        }
        if (GameCanvas.isFired(32784L)) {
            if (selectorRow == 1) {
                if (listCursorA > 0) listCursorA--;
                // Window follows the cursor leftward: the window starts at the cursor once the
                // cursor moves before its first item.
                if (listScrollA > listCursorA) listScrollA = listCursorA;
            }
            if (selectorRow == 2) {
                if (listCursorB > 0) listCursorB--;
                if (listScrollB > listCursorB) listScrollB = listCursorB;
            }
        }
        if (GameCanvas.isFired(65600L)) {
            if (selectorRow == 1) {
                if (listCursorA < itemCount - 1) listCursorA++;
                // Keeps the cursor inside the five-item window: cursor 6 needs the window to start
                // at 2, showing items 2 to 6.
                if (listCursorA - 5 + 1 > listScrollA) listScrollA = listCursorA - 5 + 1;
            }
            if (selectorRow == 2) {
                if (listCursorB < slotCount - 1) listCursorB++;
                if (listCursorB - 5 + 1 > listScrollB) listScrollB = listCursorB - 5 + 1;
            }
        }
    }

    /**
     * Draws the results page. It draws translucent bands behind the rows, the rank line on the top
     * page, the first list with score stars, and the achievement list on the other page. It then
     * adds a description box for the selected row and two lines bracketing that row.
     */
    static void paintResults(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        drawBackground(graphics);
        if (showTopPage) {
            // Bands use fillTiles with an ARGB colour so the background shows through. The rank
            // band is the height of frame 0 of sprite 52 plus 4; a list band is two text rows plus
            // one icon plus 4.
            fillTiles(graphics, 0, 21, GameCanvas.canvasWidth, GameCanvas.sprites[52].height[0] + 4, 1279524792);
            fillTiles(graphics, 0, 21 + (GameCanvas.sprites[52].height[0] + 4) + 9, GameCanvas.canvasWidth, 2 * rowHeight + 1 * GameCanvas.sprites[52].height[6] + 4, 1279524792);
        } else {
            fillTiles(graphics, 0, 21, GameCanvas.canvasWidth, 2 * rowHeight + 1 * GameCanvas.sprites[52].height[6] + 4, 1279524792);
            fillTiles(graphics, 0, 21 + (2 * rowHeight + 1 * GameCanvas.sprites[52].height[6] + 4) + 9, GameCanvas.canvasWidth, 2 * rowHeight + 1 * GameCanvas.sprites[53].height[24] + 4, 1279524792);
        }
        GameCanvas.sprites[46].drawPart(graphics, 2, GameCanvas.canvasWidth >> 1, 17, 0);
        GameCanvas.sprites[46].drawPart(graphics, 3, GameCanvas.canvasWidth >> 1, 21 + (2 * rowHeight + 1 * GameCanvas.sprites[52].height[6] + 4) + 9 + (2 * rowHeight + 1 * GameCanvas.sprites[53].height[24] + 4) + 4, 0);
        Renderer.drawSprite(1);
        if (showTopPage) {
            int k = 21 + (GameCanvas.sprites[52].height[0] + 4 - rowHeight) / 2;
            // Rank index is points capped at 25 and divided by 5, giving 0 to 5. Points 17 give 3,
            // so text 204 and icon frame 3.
            Renderer.drawString(graphics, Renderer.wordText(200) + " - " + Renderer.wordText(201 + (points <= 25 ? points : 25) / 5), 20, k, 0);
            int i1 = 0 + (points <= 25 ? points : 25) / 5;
            GameCanvas.sprites[52].drawPart(graphics, i1, GameCanvas.canvasWidth - 20 - GameCanvas.sprites[52].width[i1], 21 + (GameCanvas.sprites[52].height[0] + 4 - GameCanvas.sprites[52].height[i1]) / 2, 0);
        }
        int k = 21 + (GameCanvas.sprites[52].height[0] + 4) + 9;
        if (!showTopPage) k = 21;
        // Padding that vertically centres a caption plus an icon row inside a list band.
        int l = (2 * rowHeight + 1 * GameCanvas.sprites[52].height[6] + 4 - (rowHeight + GameCanvas.sprites[52].height[6])) / 2;
        Renderer.drawString(graphics, Renderer.wordText(207), GameCanvas.canvasWidth >> 1, k + l - 2, 1);
        // Left edge that centres five icons, two arrows and 30 pixels of gaps.
        int j1 = (GameCanvas.canvasWidth - 5 * GameCanvas.sprites[52].width[6] - 2 * GameCanvas.sprites[46].width[6] - 30) / 2;
        int rowY;
        if (showTopPage) {
            rowY = 21 + (GameCanvas.sprites[52].height[0] + 4) + 9 + rowHeight + l;
        } else {
            rowY = 21 + rowHeight + l;
        }
        if (listCursorA != 0) GameCanvas.sprites[46].drawPart(graphics, 6, 15, rowY, 0);
        int k1 = j1 + (GameCanvas.sprites[46].width[6] + 5);
        // Shows items listScrollA to listScrollA+4. Item n uses stageScores[n+1], so score index 0
        // is never listed here. With at most 9 items, the highest index read is 9, which is inside
        // the ten scores.
        for (int l1 = listScrollA; l1 < listScrollA + 5; l1++) {
            if (Level.bestScores[l1 + 1] > 0) {
                GameCanvas.sprites[52].drawPart(graphics, l1 + 6, k1, rowY, 0);
                // Gap that spaces three stars over the icon with four equal gaps. Icon width 40
                // and star width 8 give a gap of 4, so the stars start 5, 17 and 29 pixels from
                // the icon's left edge.
                int k2 = (GameCanvas.sprites[52].width[l1 + 6] - 3 * GameCanvas.sprites[52].width[15]) / 4;
                int j4 = rowY + (GameCanvas.sprites[52].height[l1 + 6] - GameCanvas.sprites[52].height[15]) / 2;
                for (int k4 = 0; k4 < Level.bestScores[l1 + 1]; k4++) GameCanvas.sprites[52].drawPart(graphics, 15, k1 + 1 + k2 + (k2 + GameCanvas.sprites[52].width[15]) * k4, j4, 0);
            } else {
                // Items without a score use frame n+1 of sprite 53 instead.
                GameCanvas.sprites[53].drawPart(graphics, l1 + 1, k1, rowY, 0);
            }
            // Cursor frame is drawn only while this list's row is selected.
            if (l1 == listCursorA && selectorRow == 1) GameCanvas.sprites[53].drawPart(graphics, 0, k1 - 1, rowY - 1, 0);
            k1 += GameCanvas.sprites[52].width[6] + 5;
        }
        // Right arrow shows unless the cursor is on the last item, just as the left arrow shows
        // unless it is on the first.
        if (listCursorA != itemCount - 1) GameCanvas.sprites[46].drawPart(graphics, 7, GameCanvas.canvasWidth - 15, rowY, 0);
        if (!showTopPage) {
            int m = (2 * rowHeight + 1 * GameCanvas.sprites[53].height[24] + 4 - (rowHeight + GameCanvas.sprites[52].height[18])) / 2;
            Renderer.drawString(graphics, Renderer.wordText(208), GameCanvas.canvasWidth >> 1, 21 + (2 * rowHeight + 1 * GameCanvas.sprites[52].height[6] + 4) + 9 + m - 2, 1);
            int iconY = 21 + (2 * rowHeight + 1 * GameCanvas.sprites[52].height[6] + 4) + 9 + rowHeight + m;
            int arrowY = iconY + (GameCanvas.sprites[52].height[16] - GameCanvas.sprites[46].height[6]) / 2;
            int k3 = (GameCanvas.canvasWidth - 5 * GameCanvas.sprites[52].width[18] - 2 * GameCanvas.sprites[46].width[6] - 24) / 2;
            if (listCursorB != 0) GameCanvas.sprites[46].drawPart(graphics, 6, 15, arrowY, 0);
            int x = k3 + (GameCanvas.sprites[46].width[6] + 4);
            // Achievement window: earned slots use frame n+16 of sprite 52 and the others frame
            // n+10 of sprite 53, with frame n+24 marking the cursor. listScrollB is at most 9, so
            // the indices stay inside slotCount 14.
            for (int l4 = listScrollB; l4 < listScrollB + 5; l4++) {
                if (achievementFlags[l4] > 0) GameCanvas.sprites[52].drawPart(graphics, l4 + 16, x, iconY, 0);
                else GameCanvas.sprites[53].drawPart(graphics, l4 + 10, x, iconY, 0);
                if (l4 == listCursorB && selectorRow == 2) GameCanvas.sprites[53].drawPart(graphics, l4 + 24, x, iconY, 0);
                x += GameCanvas.sprites[52].width[18] + 4;
            }
            if (listCursorB != slotCount - 1) GameCanvas.sprites[46].drawPart(graphics, 7, GameCanvas.canvasWidth - 15, arrowY, 0);
        }
        int boxX = (GameCanvas.canvasWidth - GameCanvas.sprites[46].width[50]) / 2;
        // Description box sits below both bands, whichever page is shown.
        int boxY = 21 + (2 * rowHeight + 1 * GameCanvas.sprites[52].height[6] + 4) + 18 + (2 * rowHeight + 1 * GameCanvas.sprites[53].height[24] + 4) + 9;
        GameCanvas.sprites[46].drawPart(graphics, 50, boxX, boxY, 0);
        Renderer.drawSprite(0);
        if (selectorRow == 2) {
            Renderer.drawWordIdWrapped(graphics, 215 + listCursorB, boxX + 10, boxY, GameCanvas.canvasWidth - 2 * (boxX + 10), 4 * Renderer.baseline, 0, 0);
        } else if (selectorRow == 1) {
            Renderer.drawWordIdWrapped(graphics, 230 + listCursorA, boxX + 10, boxY, GameCanvas.canvasWidth - 2 * (boxX + 10), 4 * Renderer.baseline, 0, 0);
        } else {
            short[] ai;
            // On row 0 with fewer than 25 points, the box names the points still needed to reach
            // the next multiple of 5: points 17 give 3, and points 20 give 5.
            if (points >= 25) ai = Renderer.parseText(Renderer.wordText(211)); else {
                int l3 = 5 - points % 5;
                ai = Renderer.parseText(Renderer.wordText(212) + " " + l3 + "" + " " + Renderer.wordText(121));
            }
            Renderer.drawWrappedRange(graphics, ai, boxX + 10, boxY, GameCanvas.canvasWidth - 2 * (boxX + 10), 4 * Renderer.baseline, 0, 0);
        }
        // word0 and i2 are the y positions of the two 2-pixel lines that frame the selected row.
        // They depend on which page holds that row.
        int word0 = 0;
        int i2 = 0;
        switch (selectorRow) {
            case 0:
                word0 = 19;
                i2 = 21 + (GameCanvas.sprites[52].height[0] + 4);
                break;

            case 1:
                if (showTopPage) {
                    word0 = 21 + (GameCanvas.sprites[52].height[0] + 4) + 9 - 2;
                    i2 = 21 + (GameCanvas.sprites[52].height[0] + 4) + 9 + (2 * rowHeight + 1 * GameCanvas.sprites[52].height[6] + 4);
                } else {
                    word0 = 19;
                    i2 = 21 + (2 * rowHeight + 1 * GameCanvas.sprites[52].height[6] + 4);
                }
                break;

            case 2:
                word0 = 21 + (2 * rowHeight + 1 * GameCanvas.sprites[52].height[6] + 4) + 9 - 2;
                i2 = 21 + (2 * rowHeight + 1 * GameCanvas.sprites[52].height[6] + 4) + 9 + (2 * rowHeight + 1 * GameCanvas.sprites[53].height[24] + 4);
                break;

            default:
                break;
        }
        graphics.setColor(3866549);
        graphics.fillRect(0, word0, GameCanvas.canvasWidth, 2);
        graphics.fillRect(0, i2, GameCanvas.canvasWidth, 2);
        Renderer.drawSprite(1);
        Renderer.drawString(graphics, Renderer.wordText(297), GameCanvas.canvasWidth >> 1, GameCanvas.canvasHeight - rowHeight, 1);
        drawTitleBar(graphics, 2, 11);
    }

    /**
     * Sets achievement slots from the saved counters and progress; slots are only ever set here,
     * never cleared. Thresholds: 200 for the first three counters (the second being hudX plus
     * hudY), 100 for the next four, and 5 for soundMode. The rest need all seven stageFlags with
     * Level.perfect, maxStage 4, 7, or 9 with perfect, and 250000 for scoreJ.
     */
    static void updateAchievements() {
        if (GameCanvas.menuIndex >= 200) achievementFlags[0] = 1;
        if (GameCanvas.hudX + GameCanvas.hudY >= 200) achievementFlags[1] = 1;
        if (GameCanvas.pickCount >= 200) achievementFlags[2] = 1;
        if (GameCanvas.unitCount >= 100) achievementFlags[3] = 1;
        if (GameCanvas.enemyCount >= 100) achievementFlags[4] = 1;
        if (GameCanvas.blockCount >= 100) achievementFlags[5] = 1;
        if (GameCanvas.spawnCount >= 100) achievementFlags[6] = 1;
        if (GameCanvas.soundMode >= 5) achievementFlags[7] = 1;
        boolean flag = true;
        if (Level.clearedLast) {
            for (int i = 0; i < 7; i++) if (stageFlags[i] == 0) {
                flag = false;
                break;
            }
        } else flag = false;
        if (flag) achievementFlags[8] = 1;
        if (Level.maxStage >= 4) achievementFlags[9] = 1;
        if (Level.maxStage >= 7) achievementFlags[10] = 1;
        if (Level.maxStage >= 9 && Level.clearedLast) achievementFlags[11] = 1;
        if (GameCanvas.scoreJ >= 250000) achievementFlags[12] = 1;
        if (Level.maxStage >= 9 && Level.clearedLast) achievementFlags[13] = 1;
    }

    /**
     * Clears newAchievementFlags, then marks each slot whose condition now holds but that
     * achievementFlags does not have yet. Called before updateAchievements, it yields just the
     * slots that call would add.
     */
    static void updateNewAchievements() {
        if (newAchievementFlags == null) newAchievementFlags = new byte[slotCount];
        for (int i = 0; i < slotCount; i++) newAchievementFlags[i] = 0;
        if (GameCanvas.menuIndex >= 200 && achievementFlags[0] == 0) newAchievementFlags[0] = 1;
        if (GameCanvas.hudX + GameCanvas.hudY >= 200 && achievementFlags[1] == 0) newAchievementFlags[1] = 1;
        if (GameCanvas.pickCount >= 200 && achievementFlags[2] == 0) newAchievementFlags[2] = 1;
        if (GameCanvas.unitCount >= 100 && achievementFlags[3] == 0) newAchievementFlags[3] = 1;
        if (GameCanvas.enemyCount >= 100 && achievementFlags[4] == 0) newAchievementFlags[4] = 1;
        if (GameCanvas.blockCount >= 100 && achievementFlags[5] == 0) newAchievementFlags[5] = 1;
        if (GameCanvas.spawnCount >= 100 && achievementFlags[6] == 0) newAchievementFlags[6] = 1;
        if (GameCanvas.soundMode >= 5 && achievementFlags[7] == 0) newAchievementFlags[7] = 1;
        boolean flag = true;
        if (Level.clearedLast && achievementFlags[8] == 0) {
            for (int i = 0; i < 7; i++) if (stageFlags[i] == 0) {
                flag = false;
                break;
            }
        } else flag = false;
        if (flag) newAchievementFlags[8] = 1;
        if (Level.maxStage >= 4 && achievementFlags[9] == 0) newAchievementFlags[9] = 1;
        if (Level.maxStage >= 7 && achievementFlags[10] == 0) newAchievementFlags[10] = 1;
        if (Level.maxStage >= 9 && Level.clearedLast && achievementFlags[11] == 0) newAchievementFlags[11] = 1;
        if (GameCanvas.scoreJ >= 250000 && achievementFlags[12] == 0) newAchievementFlags[12] = 1;
        if (Level.maxStage >= 9 && Level.clearedLast && achievementFlags[13] == 0) newAchievementFlags[13] = 1;
    }

    /**
     * Statistics page input: mask 8192 returns to state 52, and masks 131076 and 262400 scroll the
     * twelve-line table. Font size 1 is set first so that fontHeight matches paintWait.
     */
    static void updateWaitTick() {
        if (GameCanvas.isHeld(8192L)) GameCanvas.setState(52);
        Renderer.selectPack(1);
        if (GameCanvas.isFired(131076L)) if (scrollPos > 0) scrollPos--;
        if (GameCanvas.isFired(262400L)) {
            int i = GameCanvas.canvasHeight - 30;
            int k = (i - GameCanvas.sprites[46].height[36] - GameCanvas.sprites[49].height[2]) / Renderer.baseline;
            // Upper limit is 12 minus the lines that fit. A box height of 200 with font height 20
            // fits 10 lines, so scrollPos stops at 2.
            if (scrollPos < 12 - k) scrollPos++;
        }
    }

    /**
     * Draws the statistics page: a titled frame holding twelve line slots, with labels on the left
     * and counter values in a column on the right. Slots 4 and 9 stay empty as spacing.
     */
    static void paintWait(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        drawBackground(graphics);
        GameCanvas.sprites[46].drawPart(graphics, 36, (GameCanvas.canvasWidth - GameCanvas.sprites[46].width[36]) / 2, 10, 0);
        Renderer.selectPack(1);
        Renderer.drawSprite(1);
        Renderer.drawString(graphics, Renderer.wordText(296), GameCanvas.canvasWidth >> 1, 10 + (GameCanvas.sprites[46].height[36] - Renderer.baseline) / 2, 1);
        int i = (GameCanvas.canvasWidth - GameCanvas.sprites[46].width[36]) / 2 + 10 - 10;
        int j = 20 + GameCanvas.sprites[46].height[36];
        int k = GameCanvas.canvasWidth - 2 * ((GameCanvas.canvasWidth - GameCanvas.sprites[46].width[36]) / 2 + 10) + 20;
        int l = GameCanvas.canvasHeight - 30 - GameCanvas.sprites[46].height[36] - GameCanvas.sprites[49].height[2];
        drawFrame(graphics, i, j, k, l);
        Renderer.selectPack(1);
        Renderer.drawSprite(1);
        int i1 = i + 35;
        // Value column starts where a seven-digit number ending 10 pixels inside the frame would
        // begin.
        int j1 = i + k - 10 - Renderer.measureWidth(Renderer.parseText("0000000"));
        // k1 centres all twelve lines when they fit. Otherwise lines start at the top, i2 becomes
        // the number that fit, and the value column moves left by an arrow's width.
        int k1 = (l - 12 * Renderer.baseline) / 2;
        int i2 = 12;
        if (12 * Renderer.baseline > l) {
            k1 = 0;
            i2 = (GameCanvas.canvasHeight - 30 - GameCanvas.sprites[46].height[36] - GameCanvas.sprites[49].height[2]) / Renderer.baseline;
            j1 -= GameCanvas.sprites[46].width[0];
        }
        // Each slot is drawn only when its index lies in [scrollPos, scrollPos + i2). Its y is
        // (index - scrollPos) rows below the frame top, plus k1.
        if (scrollPos <= 0 && scrollPos + i2 > 0) {
            Renderer.drawString(graphics, Renderer.wordText(292), i1, (0 - scrollPos) * Renderer.baseline + (20 + GameCanvas.sprites[46].height[36]) + k1, 0);
            Renderer.drawString(graphics, new StringBuffer().append(GameCanvas.menuIndex).toString(), j1, (0 - scrollPos) * Renderer.baseline + (20 + GameCanvas.sprites[46].height[36]) + k1, 0);
        }
        if (scrollPos <= 1 && scrollPos + i2 > 1) {
            Renderer.drawString(graphics, Renderer.wordText(283), i1, (1 - scrollPos) * Renderer.baseline + (20 + GameCanvas.sprites[46].height[36]) + k1, 0);
            Renderer.drawString(graphics, new StringBuffer().append(GameCanvas.hudX).toString(), j1, (1 - scrollPos) * Renderer.baseline + (20 + GameCanvas.sprites[46].height[36]) + k1, 0);
        }
        if (scrollPos <= 2 && scrollPos + i2 > 2) {
            Renderer.drawString(graphics, Renderer.wordText(284), i1, (2 - scrollPos) * Renderer.baseline + (20 + GameCanvas.sprites[46].height[36]) + k1, 0);
            Renderer.drawString(graphics, new StringBuffer().append(GameCanvas.hudY).toString(), j1, (2 - scrollPos) * Renderer.baseline + (20 + GameCanvas.sprites[46].height[36]) + k1, 0);
        }
        if (scrollPos <= 3 && scrollPos + i2 > 3) {
            Renderer.drawString(graphics, Renderer.wordText(285), i1, (3 - scrollPos) * Renderer.baseline + (20 + GameCanvas.sprites[46].height[36]) + k1, 0);
            Renderer.drawString(graphics, new StringBuffer().append(GameCanvas.pickCount).toString(), j1, (3 - scrollPos) * Renderer.baseline + (20 + GameCanvas.sprites[46].height[36]) + k1, 0);
        }
        if (scrollPos <= 5 && scrollPos + i2 > 5) {
            Renderer.drawString(graphics, Renderer.wordText(286), i1, (5 - scrollPos) * Renderer.baseline + (20 + GameCanvas.sprites[46].height[36]) + k1, 0);
            Renderer.drawString(graphics, new StringBuffer().append(GameCanvas.unitCount).toString(), j1, (5 - scrollPos) * Renderer.baseline + (20 + GameCanvas.sprites[46].height[36]) + k1, 0);
        }
        if (scrollPos <= 6 && scrollPos + i2 > 6) {
            Renderer.drawString(graphics, Renderer.wordText(288), i1, (6 - scrollPos) * Renderer.baseline + (20 + GameCanvas.sprites[46].height[36]) + k1, 0);
            Renderer.drawString(graphics, new StringBuffer().append(GameCanvas.enemyCount).toString(), j1, (6 - scrollPos) * Renderer.baseline + (20 + GameCanvas.sprites[46].height[36]) + k1, 0);
        }
        if (scrollPos <= 7 && scrollPos + i2 > 7) {
            Renderer.drawString(graphics, Renderer.wordText(287), i1, (7 - scrollPos) * Renderer.baseline + (20 + GameCanvas.sprites[46].height[36]) + k1, 0);
            Renderer.drawString(graphics, new StringBuffer().append(GameCanvas.blockCount).toString(), j1, (7 - scrollPos) * Renderer.baseline + (20 + GameCanvas.sprites[46].height[36]) + k1, 0);
        }
        if (scrollPos <= 8 && scrollPos + i2 > 8) {
            Renderer.drawString(graphics, Renderer.wordText(289), i1, (8 - scrollPos) * Renderer.baseline + (20 + GameCanvas.sprites[46].height[36]) + k1, 0);
            Renderer.drawString(graphics, new StringBuffer().append(GameCanvas.spawnCount).toString(), j1, (8 - scrollPos) * Renderer.baseline + (20 + GameCanvas.sprites[46].height[36]) + k1, 0);
        }
        if (scrollPos <= 10 && scrollPos + i2 > 10) {
            Renderer.drawString(graphics, Renderer.wordText(294), i1, (10 - scrollPos) * Renderer.baseline + (20 + GameCanvas.sprites[46].height[36]) + k1, 0);
            Renderer.drawString(graphics, new StringBuffer().append(GameCanvas.scoreI).toString(), j1, (10 - scrollPos) * Renderer.baseline + (20 + GameCanvas.sprites[46].height[36]) + k1, 0);
        }
        if (scrollPos <= 11 && scrollPos + i2 > 11) {
            Renderer.drawString(graphics, Renderer.wordText(293), i1, (11 - scrollPos) * Renderer.baseline + (20 + GameCanvas.sprites[46].height[36]) + k1, 0);
            Renderer.drawString(graphics, new StringBuffer().append(GameCanvas.scoreJ).toString(), j1, (11 - scrollPos) * Renderer.baseline + (20 + GameCanvas.sprites[46].height[36]) + k1, 0);
        }
        drawTitleBar(graphics, 2, 11);
        // Arrows appear only when the table is taller than the box.
        if (12 * Renderer.baseline > l) {
            if (scrollPos > 0) GameCanvas.sprites[46].drawPart(graphics, 0, (i + k) - 4, j + 3, 0);
            if (scrollPos + i2 < 12) GameCanvas.sprites[46].drawPart(graphics, 1, (i + k) - 4, (j + l) - 3, 0);
        }
    }

    /**
     * Returns to the menus after a game. It opens menu 0 when no entry has been chosen and
     * otherwise menu 1 at item 2, then saves and calls GameCanvas.tickClock.
     */
    static void restartMenu() {
        if (currentStage == -1) openSub(0); else enterMenu(1, 2, true);
        saveState(false);
        GameCanvas.tickClock();
    }

    /**
     * Menu input. Masks 131076 and 262400 move the cursor in item lists, and masks 32784 and 65600
     * change the mode on a mode item. Masks 4096 and 20512 run the menu's confirm action, and mask
     * 8192 runs its back action. Afterwards the first two masks also scroll text pages.
     */
    static void handleMenuInput() {
        // Decremented on every call, so after a mode change sets it to 5, the next change can fire
        // only once it has gone negative, six calls later.
        repeatDelay--;
        if (GameCanvas.isFired(131076L)) {
            if (menuKind(currentMenu) == 0) {
                // Moves to the previous item, wrapping from index 2 to the last item at
                // nodeData[0]-2 and skipping hidden items. At least one item must be visible or
                // this loop never ends.
                do {
                    cursorIndex--;
                    if (cursorIndex < 2) cursorIndex = nodeData[0] - 2;
                } while ((nodeData[cursorIndex] & 0x1000) != 0);
                updateSelectText();
            }
        } else if (GameCanvas.isFired(262400L)) {
            if (menuKind(currentMenu) == 0) {
                do {
                    cursorIndex++;
                    // Moves to the next item, wrapping from the last item back to 2 and skipping
                    // hidden items, with the same need for one visible item.
                    if (cursorIndex > nodeData[0] - 2) cursorIndex = 2;
                } while ((nodeData[cursorIndex] & 0x1000) != 0);
                updateSelectText();
            }
        } else if (GameCanvas.isFired(32784L)) {
            switch (currentMenu) {
                case 1:
                case 3:
                case 9:
                    // Acts only in menus 1, 3 and 9, and only when the selected item's action is
                    // 5, the same code executeAction uses to cycle the mode.
                    if (SkillTree.skillLevels[currentMenu][cursorIndex] == 5 && repeatDelay < 0) {
                        cycleMode(false);
                        repeatDelay = 5;
                    }
                    break;
                default:
                    break;
            }
        } else if (GameCanvas.isFired(65600L)) {
            switch (currentMenu) {
                case 1:
                case 3:
                case 9:
                    if (SkillTree.skillLevels[currentMenu][cursorIndex] == 5 && repeatDelay < 0) {
                        cycleMode(true);
                        repeatDelay = 5;
                    }
                    break;
                default:
                    break;
            }
        } else if (GameCanvas.isHeld(4096L)) {
            // Confirm runs the action at skillLevels[menu][length-1], the entry paired with the
            // bar drawn at x 0, unless the item has bit 0x800. Action 1 there passes control on to
            // the selected item's own action.
            if ((SkillTree.skillRows[currentMenu][cursorIndex] & 0x800) == 0) executeAction(SkillTree.skillLevels[currentMenu][SkillTree.skillRows[currentMenu][0] - 1]);
        } else if (GameCanvas.isHeld(8192L)) {
            // Back runs the action at skillLevels[menu][length], paired with the bar drawn at the
            // right edge.
            executeAction(SkillTree.skillLevels[currentMenu][SkillTree.skillRows[currentMenu][0]]);
        } else if (GameCanvas.isHeld(20512L)) if ((SkillTree.skillRows[currentMenu][cursorIndex] & 0x800) == 0) executeAction(SkillTree.skillLevels[currentMenu][SkillTree.skillRows[currentMenu][0] - 1]);
        // Text pages scroll with the same masks, within 0..totalRows-maxVisible.
        if (GameCanvas.isFired(131076L)) {
            if (scrollPos > 0) {
                scrollPos--;
                return;
            }
        } else if (GameCanvas.isFired(262400L)) if (scrollPos < totalRows - maxVisible) scrollPos++;
    }

    /**
     * Runs one menu action code. Code 2 returns to the previous menu from the history, and code 1
     * forwards to the selected item's own action except in menu 1. Code 3 does the current menu's
     * confirmation, and the other codes open menus or change the game state. Codes 0, 6, 22, 24
     * and anything above 26 do nothing.
     */
    private static void executeAction(int i) {
        switch (i) {
        case 0:
            return;
        case 1:
            // In menu 1 the confirm saves and enters state 20. Elsewhere it forwards to the action
            // stored for the selected item, which must not be 1 itself or the call would repeat
            // endlessly.
            if (1 == currentMenu) {
                saveState(false);
                GameCanvas.setState(20);
            } else {
                executeAction(SkillTree.skillLevels[currentMenu][cursorIndex]);
            }
            return;
        case 2:
            // Back pops both histories in step; an empty history returns 2 for both, so going back
            // past the first menu opens menu 2 at item 2. Nothing is pushed onto the history here.
            enterMenu(pushHistory2(historyA), pushHistory2(historyB), false);
            return;
        case 3:
            switch (currentMenu) {
            // Menu 7 saves and then enters state 120; menu 8 enters state 100.
            case 7:
                saveState(false);
                GameCanvas.setState(120);
                return;
            case 8:
                GameCanvas.setState(100);
                return;
            // Menu 10 hides the HUD and re-applies the halved mode 9 stats when that mode is
            // active. It then restores the saved scene and goes to state 85.
            case 10:
                BattleScene.stateSaved = false;
                if (9 == Level.currentStage) {
                    BattleScene.attackCount = (Level.groupRects[6][2][0] << 10) * 150 * 12 / 100 / 16 / 2;
                    BattleScene.maxDescent = (Level.groupRects[6][2][1] << 10) * 150 * 12 / 100 / 16 / 2;
                    BattleScene.maxAscent = (Level.groupRects[6][2][2] << 10) * 150 * 12 / 100 / 16 / 2;
                }
                Level.gameMode = Level.modeCopy;
                GameCanvas.setState(85);
                return;
            // Menu 15 wipes all progress as resetState does but leaves selectedMode and
            // currentStage. It saves the empty record and then goes back.
            case 15:
                Level.totalGold = 0;
                points = 0;
                for (int j = 0; j < 7; j++) Level.stageStars[j] = 0;
                Level.stageStars[0] = 1;
                Level.stageStars[1] = 1;
                for (int l1 = 0; l1 < 10; l1++) Level.bestScores[l1] = 0;
                GameCanvas.menuIndex = 0;
                GameCanvas.hudX = 0;
                GameCanvas.hudY = 0;
                GameCanvas.pickCount = 0;
                GameCanvas.spawnCount = 0;
                GameCanvas.unitCount = 0;
                GameCanvas.enemyCount = 0;
                GameCanvas.blockCount = 0;
                GameCanvas.scoreI = 0;
                GameCanvas.scoreJ = 0;
                GameCanvas.soundMode = 0;
                Level.maxStage = 1;
                Level.spawnVariant = 0;
                Level.currentStage = 0;
                Level.stageIndex = 0;
                achievementFlags = new byte[slotCount];
                for (int i2 = 0; i2 < slotCount; i2++) achievementFlags[i2] = 0;
                stageFlags = new byte[7];
                for (int j2 = 0; j2 < 7; j2++) stageFlags[j2] = 0;
                Level.clearedFirst = false;
                Level.clearedLast = false;
                Level.secret = false;
                saveState(false);
                executeAction(2);
                return;
            // Menu 18 restarts the stage and goes to state 85.
            case 18:
                Level.releaseStageKeys();
                GameCanvas.setState(85);
                return;
            default:
                return;
            }
        case 4:
            // In menu 18 this restarts the stage and goes to state 100; elsewhere it acts as back.
            if (18 == currentMenu) {
                Level.releaseStageKeys();
                GameCanvas.setState(100);
                return;
            }
            executeAction(2);
            return;
        case 5:
            cycleMode(true);
            return;
        case 7:
            openSub(3);
            return;
        case 8:
            openSub(4);
            return;
        case 9:
            openSub(5);
            return;
        // Codes 10, 14, 17 and 23 enter menus 7, 8, 10 and 15 at item 3, pushing the history.
        case 10:
            enterMenu(7, 3, true);
            return;
        case 11:
            Renderer.stopAllSounds();
            Renderer.queueUrl();
            return;
        case 12:
            // Opens menu 0 with the cursor on the current entry. Entries start at item 2, so
            // currentStage -1 lands on 1 and enterMenu raises it to the first visible item.
            enterMenu(0, currentStage + 2, true);
            return;
        case 13:
            // Items start at index 2, so the chosen entry is cursorIndex - 2. The text system is
            // reloaded for it, then the menu goes back if there is history and opens menu 1
            // otherwise, and progress is saved.
            currentStage = cursorIndex - 2;
            Renderer.unloadAllWordPacks();
            Renderer.unloadPackAll(Renderer.pageNumber(currentStage));
            Renderer.loadWordPack(0);
            if (historyA[0] != -1) executeAction(2); else enterMenu(1, 2, true);
            saveState(false);
            GameCanvas.tickClock();
            return;
        case 14:
            enterMenu(8, 3, true);
            return;
        case 15:
            Renderer.stopSoundId(32773);
            GameCanvas.setState(55);
            return;
        case 16:
            // Resumes play. It places the camera from Level.mapW and mapH shifted right by 10,
            // rebuilds the stage with rebuilding off, and enters state 90. It then re-applies the
            // mode flags and clears any pending charge timer and keys.
            Level.loaded = false;
            Level.viewX = Level.cameraX >> 10;
            Level.viewY = Level.cameraY >> 10;
            Level.clampCamera();
            GameCanvas.setState(90);
            Renderer.setSoundEnabled(selectedMode == 1 || selectedMode == 3, selectedMode == 2 || selectedMode == 3, false);
            Level.releaseStageKeysAlt();
            if (0 != BattleScene.chargeTimer) BattleScene.chargeTimer = 0;
            GameCanvas.resetKeys();
            return;
        case 17:
            enterMenu(10, 3, true);
            return;
        case 18:
            openSub(11);
            return;
        case 19:
            openSub(12);
            return;
        case 20:
            openSub(19);
            return;
        case 21:
            GameCanvas.setState(51);
            return;
        case 22:
            return;
        case 23:
            enterMenu(15, 3, true);
            break;
        case 25:
            openSub(16);
            return;
        case 26:
            openSub(17);
            return;
        default:
            break;
        }
    }

    /**
     * Sets the current entry and reloads its text as action 13 does, without touching the menus.
     */
    public static void selectStage(int stage) {
        currentStage = stage;
        Renderer.unloadAllWordPacks();
        Renderer.unloadPackAll(Renderer.pageNumber(stage));
        Renderer.loadWordPack(0);
    }

    /**
     * Measures the selected label. For item 36 the width covers its text, ': ' and the mode name.
     * In menu 0 it is the width of that entry's wrapped text; otherwise it is the label's text
     * width.
     */
    private static void updateSelectText() {
        int i = nodeData[cursorIndex] & 0x7ff;
        if (i == 36) subCursor = Renderer.wordWidth(titleId) + Renderer.measureWidth(Renderer.parseText(": ")); else subCursor = 0;
        if (currentMenu == 0) subCursor = Renderer.measureWidth(Renderer.pageIndexes[Renderer.pageNumber(cursorIndex - 2)]); else subCursor += Renderer.wordWidth(i);
    }

    /**
     * Enters a menu and pushes the history. Item lists start at cursor 1, which enterMenu raises
     * to the first visible item; other kinds start at 0.
     */
    static void openSub(int menu) {
        int nextMenu = menu;
        if (menuKind(menu) == 0) enterMenu(nextMenu, 1, true);
        else enterMenu(nextMenu, 0, true);
    }

    /**
     * Always opens menu 2 at item 4 and pushes the history; both arguments are ignored.
     */
    static void navigateTo(int i, int j) {
        enterMenu(2, 4, true);
    }

    /**
     * Switches to a menu. It prepares the table of a few special menus, records the old menu and
     * cursor when flag is true, and sets the cursor. It then counts visible items, lays out text
     * pages, and finally enters state 50.
     */
    private static void enterMenu(int menu, int cursor, boolean flag) {
        suppressNext = false;
        switch (menuKind(menu)) {
        case 0:
            switch (menu) {
            case 0:
                // Menu 0 is built once, while its row has no items. It gets one item per
                // Renderer.bonusSlots entry, each with placeholder text 103 and action 13, plus a
                // confirm entry with bar 19 and action 13. With 3 slots the length is 6: items sit
                // at 2 to 4, the confirm entry at 5 and the back entry at 6.
                if (SkillTree.skillRows[0][0] - 3 <= 0) {
                    int l = Renderer.pageTotal;
                    SkillTree.skillRows[0][0] = l + 1 + 2;
                    SkillTree.skillLevels[0][0] = (byte) (l + 1 + 2);
                    SkillTree.skillRows[0][1] = 103;
                    SkillTree.skillLevels[0][1] = 0;
                    SkillTree.skillRows[0][SkillTree.skillRows[0][0] - 1] = 19;
                    SkillTree.skillLevels[0][SkillTree.skillRows[0][0] - 1] = 13;
                    for (int i1 = 0; i1 < l; i1++) {
                        SkillTree.skillRows[0][i1 + 2] = 103;
                        SkillTree.skillLevels[0][i1 + 2] = 13;
                    }
                }
                // Back entry depends on the history. With none it uses bar 9 and action 0, which
                // does nothing; otherwise it uses bar 11 and action 2.
                SkillTree.skillLevels[0][SkillTree.skillRows[0][0]] = (byte) (historyA[0] == -1 ? 0 : 2);
                SkillTree.skillRows[0][SkillTree.skillRows[0][0]] = historyA[0] == -1 ? 9 : 11;
                break;

            case 2:
                // Menu 2 hides the item whose text id is 306 by setting bit 0x1000, and clears the
                // bit when Renderer.hasAlternate reports true.
                int j1 = -1;
                for (int k1 = 2; k1 < SkillTree.skillRows[2][0] - 2; k1++) {
                    if ((SkillTree.skillRows[2][k1] & 0x7ff) != 306) continue;
                    j1 = k1;
                    break;
                }
                if (Renderer.isUrlAvailable()) {
                    if (j1 >= 0) SkillTree.skillRows[2][j1] &= 0xffffefff; else SkillTree.skillRows[2][j1] |= 0x1000;
                } else {
                    SkillTree.skillRows[2][j1] |= 0x1000;
                }
                break;

            case 9:
                // Silences applyMode while menu 9 is open.
                suppressNext = true;
                break;

            default:
                break;
            }
            break;

        case 3:
            Renderer.selectPack(2);
            int j2 = GameCanvas.canvasHeight - 30;
            maxVisible = (j2 - GameCanvas.sprites[46].height[36] - GameCanvas.sprites[49].height[2] - 10) / Renderer.baseline;
            setSingleRow(nodeData[1], GameCanvas.canvasWidth - 2 * ((GameCanvas.canvasWidth - GameCanvas.sprites[46].width[36]) / 2 + 10));
            break;

        default:
            break;
        }
        // Order matters: the old menu and cursor are pushed before they are overwritten.
        if (flag) pushHistory(currentMenu, historyA);
        currentMenu = menu;
        if (flag) pushHistory(cursorIndex, historyB);
        cursorIndex = cursor;
        nodeData = SkillTree.skillRows[currentMenu];
        selectableCount = 0;
        firstSelectable = -1;
        // Counts the items without bit 0x1000 in 2..nodeData[0]-2 and records the first of them.
        for (int k2 = 2; k2 <= nodeData[0] - 2; k2++) {
            if ((nodeData[k2] & 0x1000) != 0) continue;
            if (firstSelectable == -1) firstSelectable = k2;
            selectableCount++;
        }
        // Rows that fit at itemHeight plus 10 pixels each: a rowSpace of 200 and itemHeight 30
        // give 5.
        visibleRows = rowSpace() / (itemHeight + 10);
        // A cursor below the first visible item is raised to it, which is how openSub's cursor 1
        // becomes valid.
        if (cursorIndex < firstSelectable) cursorIndex = firstSelectable;
        if (visibleRows == 0) visibleRows = 1;
        visibleCount = selectableCount > visibleRows ? visibleRows : selectableCount;
        // A new menu always makes drawListPage rebuild its buffer.
        lastDrawn = -1;
        switch (menuKind(currentMenu)) {
        case 0:
            alignMode = 1;
            updateSelectText();
            break;

        case 1:
            alignMode = 4;
            int j3 = GameCanvas.canvasWidth - 2 * ((GameCanvas.canvasWidth - GameCanvas.sprites[46].width[36]) / 2 + 10);
            // Text pages are first laid out at the full text width. If not all lines fit, they are
            // laid out again, narrower by an arrow's width, which matches the column drawListPage
            // uses when it shows scroll arrows.
            if (currentMenu == 19) buildRows(lastIndex, menuIcons, j3); else setSingleRow(nodeData[2], j3);
            if (visibleTotal < totalRows) {
                int k3 = j3 - GameCanvas.sprites[46].width[0];
                if (currentMenu == 19) buildRows(lastIndex, menuIcons, k3); else setSingleRow(nodeData[2], k3);
            }
            break;

        default:
            break;
        }
        GameCanvas.setState(50);
    }

    /**
     * Menu kind: 1 for scrolling text pages (menus 5, 11, 12, 16, 17 and 19), 4 for menu 14, and 0
     * for item lists.
     */
    private static int menuKind(int i) {
        switch (i) {
        case 5:
        case 11:
        case 16:
        case 17:
        case 12:
        case 19:
            return 1;

        case 14:
            return 4;
        }
        return 0;
    }

    /**
     * Pushes onto a four-deep stack by shifting entries up one place; the oldest entry is lost.
     */
    private static void pushHistory(int nextValue, int[] history) {
        for (int mark = 3; mark >= 1; mark--) history[mark] = history[mark - 1];
        history[0] = nextValue;
    }

    /**
     * Pops the newest entry by shifting the rest down, and the last slot keeps its old value. An
     * empty slot (-1) comes back as 2.
     */
    private static int pushHistory2(int[] history) {
        int nextValue = history[0];
        for (int i = 0; i < 3; i++) history[i] = history[i + 1];
        if (nextValue < 0) return 2;
        return nextValue;
    }

    /**
     * Height available to menu items: the screen minus the header (frame 0 of sprite 51 plus 21)
     * and minus the bottom bar (frame 19 of sprite 49).
     */
    private static int rowSpace() {
        return GameCanvas.canvasHeight - (GameCanvas.sprites[51].height[0] + 20 + 1) - GameCanvas.sprites[49].height[19];
    }

    /**
     * Lays out a single text as a scrolling page.
     */
    private static void setSingleRow(int textId, int width) {
        singleRow[0] = textId;
        buildRows(1, singleRow, width);
    }

    /**
     * Fills itemLines with one entry per wrapped line of each text, in order, so a page can scroll
     * line by line across several texts. A text with no lines still takes one row. It resets
     * scrollPos, then sets maxVisible to the page box height divided by rowHeight. The total must
     * stay within the 105 rows of itemLines.
     */
    private static void buildRows(int count, int[] ids, int width) {
        Renderer.selectPack(1);
        scrollPos = 0;
        totalRows = 0;
        int newTotalRows;
        for (int i = 0; i < count; i++) {
            if ((newTotalRows = Renderer.countWordLines(ids[i], width)) == 0) newTotalRows = 1;
            for (int j = 0; j < newTotalRows; j++) {
                itemLines[totalRows + j][0] = ids[i];
                itemLines[totalRows + j][1] = j;
            }
            totalRows += newTotalRows;
        }
        maxVisible = (GameCanvas.canvasHeight - 30 - GameCanvas.sprites[46].height[36] - GameCanvas.sprites[49].height[2] - 10) / rowHeight;
        visibleTotal = totalRows > maxVisible ? maxVisible : totalRows;
    }

    /**
     * Height of the menu item highlight frame, frame 1 of sprite 49.
     */
    private static int lineSpace() {
        return GameCanvas.sprites[49].height[1];
    }

    /**
     * Tiles frame 0 of sprite 50 across the screen, vertically centred. When the screen width does
     * not divide evenly, or the tile is wider than the screen, one more tile is drawn flush with
     * the right edge. A screen of 240 with a tile of 100 gives tiles at 0 and 100 and a last one
     * at 140.
     */
    static void drawBackground(Graphics g) {
        g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        int sy = (GameCanvas.canvasHeight - GameCanvas.sprites[50].height[0]) / 2;
        for (int i = 0; i < GameCanvas.canvasWidth / GameCanvas.sprites[50].width[0]; i++) GameCanvas.sprites[50].drawPart(g, 0, i * GameCanvas.sprites[50].width[0], sy, 0);
        if ((GameCanvas.sprites[50].width[0] < GameCanvas.canvasWidth && 0 != GameCanvas.canvasWidth % GameCanvas.sprites[50].width[0])
             || GameCanvas.sprites[50].width[0] > GameCanvas.canvasWidth) GameCanvas.sprites[50].drawPart(g, 0, GameCanvas.canvasWidth - GameCanvas.sprites[50].width[0], sy, 0);
    }

    /**
     * Draws a scrolling text page. Lines are rendered into Level.bufferImage in maxVisible line
     * slots, so a one-line scroll redraws only the newly exposed line. The buffer is then copied
     * to the screen in two parts so that the slot holding scrollPos appears at the top of the box.
     */
    private static void drawListPage(Graphics g) {
        int contentTop = 20 + GameCanvas.sprites[46].height[36];
        int contentLeft = (GameCanvas.canvasWidth - GameCanvas.sprites[46].width[36]) / 2 + 10;
        int textWidth = GameCanvas.canvasWidth - 2 * ((GameCanvas.canvasWidth - GameCanvas.sprites[46].width[36]) / 2 + 10);
        int rows = maxVisible;
        g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        GameCanvas.sprites[46].drawPart(g, 36, (GameCanvas.canvasWidth - GameCanvas.sprites[46].width[36]) / 2, 10, 0);
        Renderer.selectPack(2);
        Renderer.drawString(g, Renderer.wordText(nodeData[1]), GameCanvas.canvasWidth >> 1, 10 + (GameCanvas.sprites[46].height[36] - Renderer.baseline) / 2, 1);
        int frameWidth = GameCanvas.canvasWidth - 2 * ((GameCanvas.canvasWidth - GameCanvas.sprites[46].width[36]) / 2 + 10) + 20;
        int frameHeight = GameCanvas.canvasHeight - 30 - GameCanvas.sprites[46].height[36] - GameCanvas.sprites[49].height[2];
        int frameX = (GameCanvas.canvasWidth - GameCanvas.sprites[46].width[36]) / 2 + 10 - 10;
        int frameY = 20 + GameCanvas.sprites[46].height[36];
        drawFrame(g, frameX, frameY, frameWidth, frameHeight);
        Renderer.selectPack(1);
        Renderer.drawSprite(1);
        if (visibleTotal < totalRows) textWidth -= GameCanvas.sprites[46].width[0];
        int fillFrom = 0;
        int fillTo = 0;
        // The off-screen buffer is used as a ring of text lines
        int clipHeight = rows * Renderer.baseline;
        // First paint after entering a menu clears the whole buffer with the frame background and
        // renders every slot.
        if (lastDrawn == -1) {
            drawFrame(Level.clipGraphics, frameX - contentLeft, 0 - contentTop, frameWidth, frameHeight + (contentTop << 1));
            lastDrawn = 0;
            fillFrom = 0;
            fillTo = rows;
        } else if (lastDrawn != scrollPos) {
            fillFrom = scrollPos;
            fillTo = lastDrawn;
            if (fillFrom > fillTo) {
                fillFrom = lastDrawn + rows;
                fillTo = scrollPos + rows;
            }
            lastDrawn = scrollPos;
        }
        // Lines past the end of the text are not drawn.
        if (fillTo > totalRows) fillTo = totalRows;
        int lineStart = (fillFrom * Renderer.baseline) % clipHeight;
        Level.clipGraphics.setColor(0);
        for (; fillFrom < fillTo; fillFrom++) {
            Level.clipGraphics.setClip(0, lineStart, Level.backBuffer.getWidth(), Renderer.baseline);
            // Each slot is cleared by redrawing the frame fill clipped to that slot, offset so the
            // fill lines up with the frame on screen.
            drawFrame(Level.clipGraphics, frameX - contentLeft, lineStart - contentTop, frameWidth, Renderer.baseline + (contentTop << 1));
            Level.clipGraphics.setClip(0, 0, Level.backBuffer.getWidth(), Level.backBuffer.getHeight());
            // Rows whose text id is -100 or whose line number is negative are left blank.
            if (itemLines[fillFrom][1] >= 0 && itemLines[fillFrom][0] != -100) Renderer.drawWordIdWrapped(Level.clipGraphics, itemLines[fillFrom][0], 0, lineStart, textWidth, Renderer.baseline, itemLines[fillFrom][1], alignMode);
            lineStart = (lineStart + Renderer.baseline) % clipHeight;
        }
        int startIndex = contentLeft;
        // Copies in two parts. With scrollPos 3, font height 10 and 8 rows the offset is 30, so
        // buffer rows 30 to 79 fill the top 50 pixels of the box and rows 0 to 29 the 30 pixels
        // below them.
        int offset = (lastDrawn * Renderer.baseline) % clipHeight;
        g.setClip(startIndex, contentTop + 5, textWidth + 1, clipHeight - offset);
        g.drawImage(Level.backBuffer, startIndex, contentTop + 5 - offset, 0);
        g.setClip(startIndex, contentTop + 5 + clipHeight - offset, textWidth + 1, offset);
        g.drawImage(Level.backBuffer, startIndex, contentTop + 5 + clipHeight - offset, 0);
        g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        // Arrows appear only when the text is longer than the box.
        if (rows < totalRows) {
            if (scrollPos > 0) GameCanvas.sprites[46].drawPart(g, 0, frameX + frameWidth - 4, frameY + 3, 0);
            if (scrollPos + rows < totalRows) GameCanvas.sprites[46].drawPart(g, 1, frameX + frameWidth - 4, frameY + frameHeight - 3, 0);
        }
    }

    /**
     * Draws a menu: the background and title text, then the item list (kind 0), a text page (kind
     * 1) or a fixed text (kind 4), and finally the two bottom bars named at the end of nodeData.
     */
    static void paintMenu(Graphics g) {
        // A one-shot request from GameCanvas puts the cursor on item 3 in menus 6, 7, 8, 10 and
        // 15, and on item 2 in menu 18.
        if (GameCanvas.resetMenuCursor) {
            if (currentMenu == 8 || currentMenu == 10 || currentMenu == 6 || currentMenu == 7 || currentMenu == 15) cursorIndex = 3;
            if (currentMenu == 18) cursorIndex = 2;
            GameCanvas.resetMenuCursor = false;
        }
        g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        drawBackground(g);
        int j = visibleCount * (lineHeight + 10) - 10;
        // k starts as the y that centres visibleCount lines under the header.
        int k = GameCanvas.sprites[51].height[0] + 20 + (GameCanvas.canvasHeight - (GameCanvas.sprites[51].height[0] + 20) - GameCanvas.sprites[49].height[19] - j) / 2;
        int i;
        // Text 103 is a placeholder title, so no title is drawn for it.
        if ((i = nodeData[1]) != 103) {
            Renderer.selectPack(2);
            Renderer.drawSprite(0);
            // In these menus the title may wrap over several lines, so the list is pushed below
            // the title's full height.
            if (currentMenu == 8 || currentMenu == 10 || currentMenu == 6 || currentMenu == 7 || currentMenu == 15 || currentMenu == 18) {
                int l = 5 + GameCanvas.sprites[51].height[0] + lineHeight + Renderer.baseline * Renderer.countWordLines(nodeData[1], GameCanvas.canvasWidth - 2);
                k = k >= l ? k : l;
            }
            Renderer.drawWordIdWrapped(g, i, 1, 0, GameCanvas.canvasWidth - 2, k - lineHeight, 0, 33);
        }
        switch (menuKind(currentMenu)) {
        case 0:
            Graphics graphics = g;
            if (GameCanvas.sprites[51] != null) GameCanvas.sprites[51].drawPart(graphics, 0, (GameCanvas.canvasWidth - GameCanvas.sprites[51].width[0]) / 2, 5, 0);
            Renderer.selectPack(2);
            Renderer.drawSprite(0);
            // A menu with no items draws only its header.
            if (SkillTree.skillRows[currentMenu][0] - 3 <= 0) break;
            if (alignMode == 4) offsetX = 1; else if (alignMode == 1) offsetX = GameCanvas.canvasWidth >> 1;
            j = visibleCount * (lineSpace() + 10) - 10;
            k = GameCanvas.sprites[51].height[0] + 20 + 1 + (rowSpace() - j) / 2;
            if (currentMenu == 8 || currentMenu == 10 || currentMenu == 6 || currentMenu == 7 || currentMenu == 15 || currentMenu == 18) {
                int i3 = 5 + GameCanvas.sprites[51].height[0] + lineHeight + Renderer.baseline * Renderer.countWordLines(nodeData[1], GameCanvas.canvasWidth - 2);
                k = k >= i3 ? k : i3;
            }
            topIndex = 2;
            if (selectableCount > visibleRows) {
                // Keep the cursor near the middle of the visible window
                int half = visibleRows >> 1;
                int count = visibleRows;
                int ai[] = new int[count];
                int before = 0;
                int after = 0;
                // ai collects the visible items up to the cursor, newest first, so ai[0] is the
                // cursor and ai[m] is m visible items before it. before and after count the
                // visible items up to the cursor and past it.
                for (int j5 = firstSelectable; j5 <= nodeData[0] - 2; j5++) {
                    if ((nodeData[j5] & 0x1000) != 0) continue;
                    if (j5 <= cursorIndex) {
                        before++;
                        for (int l5 = count - 1; l5 > 0; l5--) ai[l5] = ai[l5 - 1];
                        ai[0] = j5;
                    } else {
                        after++;
                    }
                }
                // Worked example with 5 rows and visible items 2 to 9: cursor 6 gives before 5 and
                // after 3, so topIndex is ai[2] = 4 and items 4 to 8 show with the cursor in the
                // middle. Cursor 8 gives after 1, so topIndex is ai[3] = 5 and the last five show.
                // Cursor 2 gives before 1, so topIndex is ai[0] = 2.
                if (after >= visibleRows - half - 1) {
                    if (before > half) topIndex = ai[half]; else topIndex = ai[before - 1];
                } else {
                    topIndex = ai[visibleRows - after - 1];
                }
            } else {
                topIndex = firstSelectable;
            }
            int shown = 0;
            // Draws up to visibleRows visible items from topIndex, each over frame 1 of sprite 49
            // when selected and frame 0 otherwise.
            for (int i1 = topIndex; i1 <= nodeData[0] - 2 && shown < visibleRows; i1++) {
                if ((nodeData[i1] & 0x1000) != 0) continue;
                shown++;
                int k2 = offsetX;
                if (i1 == cursorIndex) {
                    GameCanvas.sprites[49].drawPart(graphics, 1, (GameCanvas.canvasWidth - GameCanvas.sprites[49].width[1]) / 2, k - ((itemHeight - lineHeight) / 2), 0);
                    Renderer.selectPack(2);
                    Renderer.drawSprite(1);
                } else {
                    GameCanvas.sprites[49].drawPart(graphics, 0, (GameCanvas.canvasWidth - GameCanvas.sprites[49].width[0]) / 2, k - ((itemHeight - lineHeight) / 2), 0);
                    Renderer.selectPack(2);
                    Renderer.drawSprite(0);
                }
                // Item 36 shows its label with the current mode name and the side arrows, frames
                // 25 and 26, at the edges of the highlight. Placeholder items of menu 0 show their
                // entry's wrapped text (item n uses entry n-2); all others draw the text from the
                // low 11 bits.
                if (nodeData[i1] == 36) {
                    Renderer.drawString(graphics, Renderer.wordText(nodeData[i1]) + ": " + Renderer.wordText(titleId), k2, k, alignMode);
                    int j6 = k + lineHeight / 2;
                    int i7 = (GameCanvas.canvasWidth - GameCanvas.sprites[49].width[1]) / 2;
                    int j8 = (GameCanvas.canvasWidth + GameCanvas.sprites[49].width[1]) / 2;
                    GameCanvas.sprites[49].drawPart(graphics, 25, i7, j6, 0);
                    GameCanvas.sprites[49].drawPart(graphics, 26, j8, j6, 0);
                } else if (currentMenu == 0 && nodeData[i1] == 103) Renderer.drawAligned(graphics, Renderer.pageIndexes[Renderer.pageNumber(i1 - 2)], k2, k, alignMode); else Renderer.drawWordId(graphics, nodeData[i1] & 0x7ff, k2, k, alignMode);
                k += itemHeight + 10;
            }
            // Scroll arrows sit half a row before the first row and half a row after the last.
            if (selectableCount > visibleRows) {
                int j6 = GameCanvas.sprites[51].height[0] + 20 + 1 + (rowSpace() - j) / 2 - (itemHeight + 10) / 2;
                GameCanvas.sprites[46].drawPart(graphics, 0, GameCanvas.canvasWidth / 2 + GameCanvas.sprites[46].width[0] / 2, j6, 0);
                j6 = j6 + (itemHeight + 10) / 2 + (itemHeight + 10) * visibleRows;
                GameCanvas.sprites[46].drawPart(graphics, 1, GameCanvas.canvasWidth / 2 + GameCanvas.sprites[46].width[0] / 2, j6, 0);
            }
            break;

        case 1:
            drawListPage(g);
            break;

        case 2:
            drawListPage(g);
            break;

        case 3:
            drawListPage(g);
            break;

        case 4:
            Renderer.drawWordId(g, 28, 120, 40, alignMode);
            break;

        default:
            break;
        }
        drawTitleBar(g, 0, nodeData[nodeData[0] - 1]);
        drawTitleBar(g, 2, nodeData[nodeData[0]]);
    }

    /**
     * Draws bottom bar frame j of sprite 49 at the screen's bottom edge: x 0 for i 0, the centre
     * for i 1, and the right edge for i 2.
     */
    public static void drawTitleBar(Graphics graphics, int i, int j) {
        int b21 = GameCanvas.canvasHeight;
        int i1 = (i * GameCanvas.canvasWidth) >> 1;
        graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        GameCanvas.sprites[49].drawPart(graphics, j, i1, b21 + 0, 0);
    }

    /**
     * Covers an area of width i and height j, starting at y, with a translucent colour by blitting
     * the cached 64 by 64 block through drawRGB with alpha processing. The last column and row are
     * cut short: a width of 150 gives columns of 64, 64 and 22.
     */
    private static void fillTiles(Graphics graphics, int x, int y, int i, int j, int color) {
        int bx = 64;
        int by = 64;
        if (fadeBuffer == null) {
            fadeBuffer = new int[bx * by];
            bufferColor = -1;
        }
        if (bufferColor != color) {
            for (int p = 0; p < bx * by; p++) fadeBuffer[p] = color;
            bufferColor = color;
        }
        int xCount = i / bx + 1;
        int yCount = j / by + 1;
        int cx = 0;
        int wCur = bx;
        for (int col = 0; col < xCount; col++) {
            if (i < cx + wCur) wCur = i - cx;
            int cy = y;
            int hCur = by;
            for (int row = 0; row < yCount; row++) {
                if (j + y < cy + hCur) hCur = j + y - cy;
                graphics.drawRGB(fadeBuffer, 0, bx, cx, cy, wCur, hCur, true);
                cy += by;
            }
            cx += bx;
        }
    }

    /**
     * Draws a bordered box. It fills the inside with a solid colour and tiles the top (frame 61)
     * and bottom (frame 60) edges, adding one edge tile flush with the right corner to close any
     * gap. The left (59) and right (58) sides are tiled the same way. The corners, top-left 54,
     * top-right 55, bottom-left 56 and bottom-right 57, go last so they cover the edge ends.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(9005898);
        graphics.fillRect(x + GameCanvas.sprites[46].width[54], y + GameCanvas.sprites[46].height[54], w - GameCanvas.sprites[46].width[54] - GameCanvas.sprites[46].width[55], h - GameCanvas.sprites[46].height[54] - GameCanvas.sprites[46].height[56]);
        for (int l = x + GameCanvas.sprites[46].width[54]; l < x + w - GameCanvas.sprites[46].width[55]; l += GameCanvas.sprites[46].width[61]) {
            GameCanvas.sprites[46].drawPart(graphics, 61, l, y, 0);
            GameCanvas.sprites[46].drawPart(graphics, 60, l, y + h - GameCanvas.sprites[46].height[60], 0);
        }
        GameCanvas.sprites[46].drawPart(graphics, 61, x + w - GameCanvas.sprites[46].width[55] - GameCanvas.sprites[46].width[61], y, 0);
        GameCanvas.sprites[46].drawPart(graphics, 60, x + w - GameCanvas.sprites[46].width[55] - GameCanvas.sprites[46].width[61], y + h - GameCanvas.sprites[46].height[60], 0);
        for (int i1 = y + GameCanvas.sprites[46].height[54]; i1 < y + h - GameCanvas.sprites[46].height[56] - GameCanvas.sprites[46].height[59]; i1 += GameCanvas.sprites[46].height[59]) {
            GameCanvas.sprites[46].drawPart(graphics, 59, x, i1, 0);
            GameCanvas.sprites[46].drawPart(graphics, 58, x + w - GameCanvas.sprites[46].width[58], i1, 0);
        }
        GameCanvas.sprites[46].drawPart(graphics, 59, x, y + h - GameCanvas.sprites[46].height[57] - GameCanvas.sprites[46].height[59], 0);
        GameCanvas.sprites[46].drawPart(graphics, 58, x + w - GameCanvas.sprites[46].width[58], y + h - GameCanvas.sprites[46].height[57] - GameCanvas.sprites[46].height[59], 0);
        GameCanvas.sprites[46].drawPart(graphics, 54, x, y, 0);
        GameCanvas.sprites[46].drawPart(graphics, 56, x, y + h - GameCanvas.sprites[46].height[56], 0);
        GameCanvas.sprites[46].drawPart(graphics, 55, x + w - GameCanvas.sprites[46].width[55], y, 0);
        GameCanvas.sprites[46].drawPart(graphics, 57, x + w - GameCanvas.sprites[46].width[57], y + h - GameCanvas.sprites[46].height[57], 0);
    }

    /**
     * Loader for one screen: step 1 updates and resets the level, and step 2 loads sprites 44, 45,
     * 43 and 48, images first and then indexes. Each call does one step and returns true once the
     * last step is done.
     */
    static boolean loadStepA() {
        switch (loadStage) {
        case 1:
            Level.releaseLevel();
            Level.loadPathTable();
            break;

        case 2:
            Storage.open("s", 56, Renderer.rangeB);
            byte entry[] = Storage.readEntry(44);
            GameCanvas.sprites[44] = new Sprite2();
            GameCanvas.sprites[44].load(entry, 0);
            entry = Storage.readEntry(45);
            GameCanvas.sprites[45] = new Sprite2();
            GameCanvas.sprites[45].load(entry, 0);
            entry = Storage.readEntry(43);
            GameCanvas.sprites[43] = new Sprite2();
            GameCanvas.sprites[43].load(entry, 0);
            entry = Storage.readEntry(48);
            GameCanvas.sprites[48] = new Sprite2();
            GameCanvas.sprites[48].load(entry, 0);
            Storage.close();
            Storage.open("i", 56, Renderer.rangeC);
            entry = Storage.readEntry(44);
            GameCanvas.sprites[44].loadPalette(entry, 0, true);
            entry = Storage.readEntry(45);
            GameCanvas.sprites[45].loadPalette(entry, 0, true);
            entry = Storage.readEntry(43);
            GameCanvas.sprites[43].loadPalette(entry, 0, true);
            entry = Storage.readEntry(48);
            GameCanvas.sprites[48].loadPalette(entry, 0, true);
            Storage.close();
            break;

        default:
            break;
        }
        return stepLoad();
    }

    /**
     * Loader: step 0 loads sprite 51, step 1 resets the level, and step 2 resets the text page.
     */
    static boolean loadStepB() {
        switch (loadStage) {
        case 0:
            Storage.open("s", 56, Renderer.rangeB);
            byte entry[] = Storage.readEntry(51);
            GameCanvas.sprites[51] = new Sprite2();
            GameCanvas.sprites[51].load(entry, 0);
            Storage.close();
            Storage.open("i", 56, Renderer.rangeC);
            entry = Storage.readEntry(51);
            GameCanvas.sprites[51].loadPalette(entry, 0, true);
            Storage.close();
            break;

        case 1:
            Level.loadPathTable();
            break;

        case 2:
            Renderer.loadWordPack(0);
            break;

        default:
            break;
        }
        return stepLoad();
    }

    /**
     * Loader with no work of its own; it only counts through its steps.
     */
    static boolean loadStepC() {
        return stepLoad();
    }

    /**
     * Loader: step 1 updates the level, and step 2 loads sprites 50, 55, 52, 53 and 43, plus
     * sprite 44 when Level.hasBonus is set.
     */
    static boolean loadStepD() {
        switch (loadStage) {
        case 1:
            Level.releaseLevel();
            break;

        case 2:
            Storage.open("s", 56, Renderer.rangeB);
            byte entry[] = Storage.readEntry(50);
            GameCanvas.sprites[50] = new Sprite2();
            GameCanvas.sprites[50].load(entry, 0);
            entry = Storage.readEntry(55);
            GameCanvas.sprites[55] = new Sprite2();
            GameCanvas.sprites[55].load(entry, 0);
            entry = Storage.readEntry(52);
            GameCanvas.sprites[52] = new Sprite2();
            GameCanvas.sprites[52].load(entry, 0);
            entry = Storage.readEntry(53);
            GameCanvas.sprites[53] = new Sprite2();
            GameCanvas.sprites[53].load(entry, 0);
            if (Level.stageCleared) {
                entry = Storage.readEntry(44);
                GameCanvas.sprites[44] = new Sprite2();
                GameCanvas.sprites[44].load(entry, 0);
            }
            entry = Storage.readEntry(43);
            GameCanvas.sprites[43] = new Sprite2();
            GameCanvas.sprites[43].load(entry, 0);
            Storage.close();
            Storage.open("i", 56, Renderer.rangeC);
            entry = Storage.readEntry(50);
            GameCanvas.sprites[50].loadPalette(entry, 0, true);
            entry = Storage.readEntry(55);
            GameCanvas.sprites[55].loadPalette(entry, 0, true);
            entry = Storage.readEntry(52);
            GameCanvas.sprites[52].loadPalette(entry, 0, true);
            entry = Storage.readEntry(53);
            GameCanvas.sprites[53].loadPalette(entry, 0, true);
            if (Level.stageCleared) {
                entry = Storage.readEntry(44);
                GameCanvas.sprites[44].loadPalette(entry, 0, true);
            }
            entry = Storage.readEntry(43);
            GameCanvas.sprites[43].loadPalette(entry, 0, true);
            Storage.close();
            break;

        default:
            break;
        }
        return stepLoad();
    }

    /**
     * Loader that drops sprites 45, 48 and 44 at step 1 and loads sprite 51 at step 2.
     */
    static boolean loadStepE() {
        switch (loadStage) {
        case 1:
            GameCanvas.sprites[45] = null;
            GameCanvas.sprites[48] = null;
            GameCanvas.sprites[44] = null;
            break;

        case 2:
            Storage.open("s", 56, Renderer.rangeB);
            byte entry[] = Storage.readEntry(51);
            GameCanvas.sprites[51] = new Sprite2();
            GameCanvas.sprites[51].load(entry, 0);
            Storage.close();
            Storage.open("i", 56, Renderer.rangeC);
            entry = Storage.readEntry(51);
            GameCanvas.sprites[51].loadPalette(entry, 0, true);
            Storage.close();
            break;

        default:
            break;
        }
        return stepLoad();
    }

    /**
     * Loader that sets up a stage: the mode flags at step 0, opening the stage at step 2, reading
     * its data at step 6, initialising it at step 10 and starting it at step 15. A nextScene of 4
     * becomes 0 first, on every call.
     */
    static boolean loadStepF() {
        if (4 == Level.gameMode) Level.gameMode = 0;
        switch (loadStage) {
        case 0:
            Renderer.setSoundEnabledDefault(selectedMode == 1 || selectedMode == 3, selectedMode == 2 || selectedMode == 3);
            break;

        case 2:
            BattleScene.mainActor = null;
            Level.levelData = null;
            BattleScene.facingRight = true;
            Level.clearLevel();
            break;

        case 6:
            Storage.open("l", 30, Renderer.rangeF);
            // Block index is modeId*3+2, so mode 2 reads block 8.
            Level.levelData = Storage.readEntry(Level.currentStage * 3 + 2);
            Storage.close();
            break;

        case 10:
            Level.resetGameState();
            break;

        case 15:
            Level.spawnLevelObjects(true, false);
            if (BattleScene.stateSaved) Level.player.enterMode();
            Level.setStageOffset();
            Level.updateMode();
            Level.loaded = false;
            Level.viewX = Level.cameraX >> 10;
            Level.viewY = Level.cameraY >> 10;
            Level.clampCamera();
            // rebuilding is false during setupStage and true afterwards, as in action 16 and in
            // step 91 of loadStepG.
            Level.loaded = true;
            break;

        default:
            break;
        }
        return stepLoad();
    }

    /**
     * Loader for starting play. Step 1 drops the map sprites, step 2 makes the off-screen buffer
     * if it is missing, and steps 3 to 8 load the battle sprites (images in 3 to 5, indexes in 6
     * to 8). Steps 10 to 20 set up ten entries, step 21 loads sprite 35 for scene 1, and steps 22
     * to 24 set up and start the level. Steps 25 to 84 load data in ranges, step 85 finishes, step
     * 87 restarts the level, steps 89 and 90 load scene sprites, and step 91 places spawns and the
     * camera.
     */
    static boolean loadStepG() {
        switch (loadStage) {
        case 1:
            BattleScene.mainActor = null;
            Renderer.stopSounds(true);
            Level.handleKeys();
            Renderer.setSoundEnabledDefault(selectedMode == 1 || selectedMode == 3, selectedMode == 2 || selectedMode == 3);
            GameCanvas.sprites[44] = null;
            GameCanvas.sprites[45] = null;
            GameCanvas.sprites[48] = null;
            GameCanvas.sprites[43] = null;
            break;

        case 2:
            if (Level.backBuffer == null) {
                // Each dimension is rounded up to a multiple of 12, then one more 12 is added:
                // width 240 gives (240+11)/12 = 20, then 21*12 = 252.
                Level.backBuffer = Image.createImage(((GameCanvas.canvasWidth + 12 - 1) / 12 + 1) * 12, ((GameCanvas.canvasHeight + 12 - 1) / 12 + 1) * 12);
                Level.clipGraphics = Level.backBuffer.getGraphics();
            }
            break;

        case 3: {
            Storage.open("s", 56, Renderer.rangeB);
            // Sprite 32 is skipped in mode 4. Its index load at step 6 follows the same rule, so
            // the two conditions must stay in step; the same holds for sprite 28 and mode 9 at
            // steps 5 and 8.
            if (Level.currentStage != 4) {
                byte entry[] = Storage.readEntry(32);
                GameCanvas.sprites[32] = new Sprite2();
                GameCanvas.sprites[32].load(entry, 0);
            }
            byte entry[] = Storage.readEntry(31);
            GameCanvas.sprites[31] = new Sprite2();
            GameCanvas.sprites[31].load(entry, 0);
            Storage.close();
            break;
        }

        case 4: {
            Storage.open("s", 56, Renderer.rangeB);
            byte entry[] = Storage.readEntry(42);
            GameCanvas.sprites[42] = new Sprite2();
            GameCanvas.sprites[42].load(entry, 0);
            entry = Storage.readEntry(18);
            GameCanvas.sprites[18] = new Sprite2();
            GameCanvas.sprites[18].load(entry, 0);
            entry = Storage.readEntry(19);
            GameCanvas.sprites[19] = new Sprite2();
            GameCanvas.sprites[19].load(entry, 0);
            Storage.close();
            break;
        }

        case 5: {
            Storage.open("s", 56, Renderer.rangeB);
            if (Level.currentStage != 9) {
                byte entry[] = Storage.readEntry(28);
                GameCanvas.sprites[28] = new Sprite2();
                GameCanvas.sprites[28].load(entry, 0);
            }
            byte entry[] = Storage.readEntry(29);
            GameCanvas.sprites[29] = new Sprite2();
            GameCanvas.sprites[29].load(entry, 0);
            entry = Storage.readEntry(30);
            GameCanvas.sprites[30] = new Sprite2();
            GameCanvas.sprites[30].load(entry, 0);
            entry = Storage.readEntry(34);
            GameCanvas.sprites[34] = new Sprite2();
            GameCanvas.sprites[34].load(entry, 0);
            Storage.close();
            break;
        }

        case 6: {
            Storage.open("i", 56, Renderer.rangeC);
            if (Level.currentStage != 4) {
                byte entry[] = Storage.readEntry(32);
                GameCanvas.sprites[32].loadPalette(entry, 0, true);
            }
            byte entry[] = Storage.readEntry(31);
            GameCanvas.sprites[31].loadPalette(entry, 0, true);
            Storage.close();
            break;
        }

        case 7: {
            Storage.open("i", 56, Renderer.rangeC);
            byte entry[] = Storage.readEntry(42);
            GameCanvas.sprites[42].loadPalette(entry, 0, true);
            entry = Storage.readEntry(18);
            GameCanvas.sprites[18].loadPalette(entry, 0, true);
            entry = Storage.readEntry(19);
            GameCanvas.sprites[19].loadPalette(entry, 0, true);
            Storage.close();
            break;
        }

        case 8: {
            Storage.open("i", 56, Renderer.rangeC);
            if (Level.currentStage != 9) {
                byte entry[] = Storage.readEntry(28);
                GameCanvas.sprites[28].loadPalette(entry, 0, true);
            }
            byte entry[] = Storage.readEntry(29);
            GameCanvas.sprites[29].loadPalette(entry, 0, true);
            entry = Storage.readEntry(30);
            GameCanvas.sprites[30].loadPalette(entry, 0, true);
            entry = Storage.readEntry(34);
            GameCanvas.sprites[34].loadPalette(entry, 0, true);
            Storage.close();
            break;
        }

        case 10:
            Level.loadb(Level.currentStage);
            break;

        case 11:
            // Steps 11 to 20 call setStage with the last argument running from 0 to 9.
            Level.loads(Level.stageType, Level.sideFlag, 0);
            break;

        case 12:
            Level.loads(Level.stageType, Level.sideFlag, 1);
            break;

        case 13:
            Level.loads(Level.stageType, Level.sideFlag, 2);
            break;

        case 14:
            Level.loads(Level.stageType, Level.sideFlag, 3);
            break;

        case 15:
            Level.loads(Level.stageType, Level.sideFlag, 4);
            break;

        case 16:
            Level.loads(Level.stageType, Level.sideFlag, 5);
            break;

        case 17:
            Level.loads(Level.stageType, Level.sideFlag, 6);
            break;

        case 18:
            Level.loads(Level.stageType, Level.sideFlag, 7);
            break;

        case 19:
            Level.loads(Level.stageType, Level.sideFlag, 8);
            break;

        case 20:
            Level.loads(Level.stageType, Level.sideFlag, 9);
            break;

        case 21:
            Storage.open("s", 56, Renderer.rangeB);
            switch (Level.gameMode) {
            case 1: {
                byte entry[] = Storage.readEntry(35);
                GameCanvas.sprites[35] = new Sprite2();
                GameCanvas.sprites[35].load(entry, 0);
                break;
            }
            default:
                break;
            }
            Storage.close();
            Storage.open("i", 56, Renderer.rangeC);
            switch (Level.gameMode) {
            case 1: {
                byte entry[] = Storage.readEntry(35);
                GameCanvas.sprites[35].loadPalette(entry, 0, true);
                break;
            }
            default:
                break;
            }
            Storage.close();
            break;

        case 22:
            Level.loadLevel(Level.currentStage);
            break;

        case 23:
            Level.resetGameState();
            break;

        case 24:
            BattleScene.stateSaved = false;
            BattleScene.facingRight = true;
            Level.spawnLevelObjects(false, false);
            break;

        case 25:
            // Steps 25 to 54 call loadRange over 0 to 56 in chunks of one or two per step, and
            // steps 55 to 84 do the same with loadGroup. This spreads the work over many frames.
            Level.loadRange(0, 1);
            break;

        case 26:
            Level.loadRange(1, 3);
            break;

        case 27:
            Level.loadRange(3, 5);
            break;

        case 28:
            Level.loadRange(5, 7);
            break;

        case 29:
            Level.loadRange(7, 9);
            break;

        case 30:
            Level.loadRange(9, 11);
            break;

        case 31:
            Level.loadRange(11, 13);
            break;

        case 32:
            Level.loadRange(13, 14);
            break;

        case 33:
            Level.loadRange(14, 16);
            break;

        case 34:
            Level.loadRange(16, 18);
            break;

        case 35:
            Level.loadRange(18, 20);
            break;

        case 36:
            Level.loadRange(20, 22);
            break;

        case 37:
            Level.loadRange(22, 24);
            break;

        case 38:
            Level.loadRange(24, 26);
            break;

        case 39:
            Level.loadRange(26, 28);
            break;

        case 40:
            Level.loadRange(28, 29);
            break;

        case 41:
            Level.loadRange(29, 31);
            break;

        case 42:
            Level.loadRange(31, 33);
            break;

        case 43:
            Level.loadRange(33, 35);
            break;

        case 44:
            Level.loadRange(35, 37);
            break;

        case 45:
            Level.loadRange(37, 39);
            break;

        case 46:
            Level.loadRange(39, 41);
            break;

        case 47:
            Level.loadRange(41, 42);
            break;

        case 48:
            Level.loadRange(42, 44);
            break;

        case 49:
            Level.loadRange(44, 46);
            break;

        case 50:
            Level.loadRange(46, 48);
            break;

        case 51:
            Level.loadRange(48, 50);
            break;

        case 52:
            Level.loadRange(50, 52);
            break;

        case 53:
            Level.loadRange(52, 54);
            break;

        case 54:
            Level.loadRange(54, 56);
            break;

        case 55:
            Level.loadGroup(0, 1);
            break;

        case 56:
            Level.loadGroup(1, 3);
            break;

        case 57:
            Level.loadGroup(3, 5);
            break;

        case 58:
            Level.loadGroup(5, 7);
            break;

        case 59:
            Level.loadGroup(7, 9);
            break;

        case 60:
            Level.loadGroup(9, 11);
            break;

        case 61:
            Level.loadGroup(11, 13);
            break;

        case 62:
            Level.loadGroup(13, 14);
            break;

        case 63:
            Level.loadGroup(14, 16);
            break;

        case 64:
            Level.loadGroup(16, 18);
            break;

        case 65:
            Level.loadGroup(18, 20);
            break;

        case 66:
            Level.loadGroup(20, 22);
            break;

        case 67:
            Level.loadGroup(22, 24);
            break;

        case 68:
            Level.loadGroup(24, 26);
            break;

        case 69:
            Level.loadGroup(26, 28);
            break;

        case 70:
            Level.loadGroup(28, 29);
            break;

        case 71:
            Level.loadGroup(29, 31);
            break;

        case 72:
            Level.loadGroup(31, 33);
            break;

        case 73:
            Level.loadGroup(33, 35);
            break;

        case 74:
            Level.loadGroup(35, 37);
            break;

        case 75:
            Level.loadGroup(37, 39);
            break;

        case 76:
            Level.loadGroup(39, 41);
            break;

        case 77:
            Level.loadGroup(41, 42);
            break;

        case 78:
            Level.loadGroup(42, 44);
            break;

        case 79:
            Level.loadGroup(44, 46);
            break;

        case 80:
            Level.loadGroup(46, 48);
            break;

        case 81:
            Level.loadGroup(48, 50);
            break;

        case 82:
            Level.loadGroup(50, 52);
            break;

        case 83:
            Level.loadGroup(52, 54);
            break;

        case 84:
            Level.loadGroup(54, 56);
            break;

        case 85:
            Level.loadTileBitmap();
            break;

        case 87:
            Level.spawnLevelObjects(true, true);
            break;

        case 89: {
            Storage.open("s", 56, Renderer.rangeB);
            byte entry[] = Storage.readEntry(40);
            GameCanvas.sprites[40] = new Sprite2();
            GameCanvas.sprites[40].load(entry, 0);
            // Sprite 43 is loaded for scene 1 or when Level.hasExtra is set, and sprite 8 for
            // scenes 0, 5 and 6. Step 90 must use the same conditions to load their indexes.
            if (Level.hasScriptStart || 1 == Level.gameMode) {
                entry = Storage.readEntry(43);
                GameCanvas.sprites[43] = new Sprite2();
                GameCanvas.sprites[43].load(entry, 0);
            }
            switch (Level.gameMode) {
            case 0:
            case 5:
            case 6:
                entry = Storage.readEntry(8);
                GameCanvas.sprites[8] = new Sprite2();
                GameCanvas.sprites[8].load(entry, 0);
                break;

            default:
                break;
            }
            Storage.close();
            break;
        }

        case 90: {
            Storage.open("i", 56, Renderer.rangeC);
            byte entry[] = Storage.readEntry(40);
            GameCanvas.sprites[40].loadPalette(entry, 0, true);
            if (Level.hasScriptStart || 1 == Level.gameMode) {
                entry = Storage.readEntry(43);
                GameCanvas.sprites[43].loadPalette(entry, 0, true);
            }
            switch (Level.gameMode) {
            case 0:
            case 5:
            case 6:
                entry = Storage.readEntry(8);
                GameCanvas.sprites[8].loadPalette(entry, 0, true);
                break;

            default:
                break;
            }
            Storage.close();
            break;
        }

        case 91:
            Level.setStageOffset();
            Level.updateMode();
            Level.loaded = false;
            Level.viewX = Level.cameraX >> 10;
            Level.viewY = Level.cameraY >> 10;
            Level.clampCamera();
            Level.loaded = true;
            break;

        default:
            break;
        }
        // In modes above 0 the loader also waits for mask 32 once every step is done, while
        // paintLoading shows the briefing and a blinking prompt. stepLoad keeps returning true, so
        // the key is checked on every later call.
        if (Level.currentStage > 0) {
            if (stepLoad() && GameCanvas.isHeld(32L)) {
                GameCanvas.resetKeys();
                return true;
            } else return false;
        } else return stepLoad();
    }

    /**
     * Sets the animation variant and frame of sprite texId from the current selection. When
     * Level.selectedMenu is 1, most of these sprites take variant 1. Otherwise
     * Level.selectedCategory chooses among variants 0, 2 and 3, depending on the sprite. Sprite 15
     * follows Level.hasLocked and sprite 36 follows Level.modeId. Each branch sets the variant and
     * the frame to the same value, then updates frameState.
     */
    static void applyEntry(int texId) {
        switch (texId) {
        case 0:
            if (1 == Level.sideFlag) {
                GameCanvas.sprites[0].paletteIndex = Level.sideFlag;
                GameCanvas.sprites[0].palette.setFrame(Level.sideFlag);
                GameCanvas.sprites[0].palette.release(false);
            } else if (0 == Level.stageType || 3 == Level.stageType) {
                GameCanvas.sprites[0].paletteIndex = 2;
                GameCanvas.sprites[0].palette.setFrame(2);
                GameCanvas.sprites[0].palette.release(false);
            } else {
                GameCanvas.sprites[0].paletteIndex = 0;
                GameCanvas.sprites[0].palette.setFrame(0);
                GameCanvas.sprites[0].palette.release(false);
            }
            break;

        case 1:
            if (1 == Level.sideFlag) {
                GameCanvas.sprites[1].paletteIndex = Level.sideFlag;
                GameCanvas.sprites[1].palette.setFrame(Level.sideFlag);
                GameCanvas.sprites[1].palette.release(false);
            } else {
                GameCanvas.sprites[1].paletteIndex = 0;
                GameCanvas.sprites[1].palette.setFrame(0);
                GameCanvas.sprites[1].palette.release(false);
            }
            break;

        case 2:
            if (1 == Level.sideFlag) {
                GameCanvas.sprites[2].paletteIndex = Level.sideFlag;
                GameCanvas.sprites[2].palette.setFrame(Level.sideFlag);
                GameCanvas.sprites[2].palette.release(false);
            } else if (0 == Level.stageType || 3 == Level.stageType) {
                GameCanvas.sprites[2].paletteIndex = 2;
                GameCanvas.sprites[2].palette.setFrame(2);
                GameCanvas.sprites[2].palette.release(false);
            } else {
                GameCanvas.sprites[2].paletteIndex = 0;
                GameCanvas.sprites[2].palette.setFrame(0);
                GameCanvas.sprites[2].palette.release(false);
            }
            break;

        case 3:
            if (1 == Level.sideFlag) {
                GameCanvas.sprites[3].paletteIndex = Level.sideFlag;
                GameCanvas.sprites[3].palette.setFrame(Level.sideFlag);
                GameCanvas.sprites[3].palette.release(false);
            } else {
                GameCanvas.sprites[3].paletteIndex = 0;
                GameCanvas.sprites[3].palette.setFrame(0);
                GameCanvas.sprites[3].palette.release(false);
            }
            break;

        case 4:
            if (1 == Level.sideFlag) {
                GameCanvas.sprites[4].paletteIndex = Level.sideFlag;
                GameCanvas.sprites[4].palette.setFrame(Level.sideFlag);
                GameCanvas.sprites[4].palette.release(false);
            } else {
                GameCanvas.sprites[4].paletteIndex = 0;
                GameCanvas.sprites[4].palette.setFrame(0);
                GameCanvas.sprites[4].palette.release(false);
            }
            break;

        case 5:
            if (1 == Level.sideFlag) {
                GameCanvas.sprites[5].paletteIndex = Level.sideFlag;
                GameCanvas.sprites[5].palette.setFrame(Level.sideFlag);
                GameCanvas.sprites[5].palette.release(false);
            } else if (0 == Level.stageType || 3 == Level.stageType) {
                GameCanvas.sprites[5].paletteIndex = 2;
                GameCanvas.sprites[5].palette.setFrame(2);
                GameCanvas.sprites[5].palette.release(false);
            } else {
                GameCanvas.sprites[5].paletteIndex = 0;
                GameCanvas.sprites[5].palette.setFrame(0);
                GameCanvas.sprites[5].palette.release(false);
            }
            break;

        case 6:
            GameCanvas.sprites[6].paletteIndex = 0;
            GameCanvas.sprites[6].palette.setFrame(0);
            GameCanvas.sprites[6].palette.release(false);
            break;

        case 7:
            GameCanvas.sprites[7].paletteIndex = 0;
            GameCanvas.sprites[7].palette.setFrame(0);
            GameCanvas.sprites[7].palette.release(false);
            break;

        case 12:
            GameCanvas.sprites[12].paletteIndex = 0;
            GameCanvas.sprites[12].palette.setFrame(0);
            GameCanvas.sprites[12].palette.release(false);
            break;

        case 14:
            if (1 == Level.sideFlag || 3 == Level.stageType) {
                GameCanvas.sprites[14].paletteIndex = 1;
                GameCanvas.sprites[14].palette.setFrame(1);
                GameCanvas.sprites[14].palette.release(false);
            } else if (0 == Level.stageType || 2 == Level.stageType) {
                GameCanvas.sprites[14].paletteIndex = 2;
                GameCanvas.sprites[14].palette.setFrame(2);
                GameCanvas.sprites[14].palette.release(false);
            } else {
                GameCanvas.sprites[14].paletteIndex = 3;
                GameCanvas.sprites[14].palette.setFrame(3);
                GameCanvas.sprites[14].palette.release(false);
            }
            break;

        case 15:
            if (Level.hasLevelExit) {
                GameCanvas.sprites[15].paletteIndex = 0;
                GameCanvas.sprites[15].palette.setFrame(0);
                GameCanvas.sprites[15].palette.release(false);
            } else {
                GameCanvas.sprites[15].paletteIndex = 1;
                GameCanvas.sprites[15].palette.setFrame(1);
                GameCanvas.sprites[15].palette.release(false);
            }
            break;

        case 22:
            GameCanvas.sprites[22].paletteIndex = 0;
            GameCanvas.sprites[22].palette.setFrame(0);
            GameCanvas.sprites[22].palette.release(false);
            break;

        case 23:
            GameCanvas.sprites[23].paletteIndex = 0;
            GameCanvas.sprites[23].palette.setFrame(0);
            GameCanvas.sprites[23].palette.release(false);
            break;

        case 25:
            if (1 == Level.sideFlag) {
                GameCanvas.sprites[25].paletteIndex = Level.sideFlag;
                GameCanvas.sprites[25].palette.setFrame(Level.sideFlag);
                GameCanvas.sprites[25].palette.release(false);
            } else if (0 == Level.stageType || 3 == Level.stageType) {
                GameCanvas.sprites[25].paletteIndex = 2;
                GameCanvas.sprites[25].palette.setFrame(2);
                GameCanvas.sprites[25].palette.release(false);
            } else {
                GameCanvas.sprites[25].paletteIndex = 0;
                GameCanvas.sprites[25].palette.setFrame(0);
                GameCanvas.sprites[25].palette.release(false);
            }
            break;

        case 36:
            if (9 == Level.currentStage) {
                if (1 == Level.sideFlag) {
                    GameCanvas.sprites[36].paletteIndex = Level.sideFlag;
                    GameCanvas.sprites[36].palette.setFrame(Level.sideFlag);
                    GameCanvas.sprites[36].palette.release(false);
                } else {
                    GameCanvas.sprites[36].paletteIndex = 0;
                    GameCanvas.sprites[36].palette.setFrame(0);
                    GameCanvas.sprites[36].palette.release(false);
                }
            } else {
                GameCanvas.sprites[36].paletteIndex = 2;
                GameCanvas.sprites[36].palette.setFrame(2);
                GameCanvas.sprites[36].palette.release(false);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Loader that loads sprites 52 and 53 at step 2.
     */
    static boolean loadStepH() {
        switch (loadStage) {
        case 2:
            Storage.open("s", 56, Renderer.rangeB);
            byte entry[] = Storage.readEntry(52);
            GameCanvas.sprites[52] = new Sprite2();
            GameCanvas.sprites[52].load(entry, 0);
            entry = Storage.readEntry(53);
            GameCanvas.sprites[53] = new Sprite2();
            GameCanvas.sprites[53].load(entry, 0);
            Storage.close();
            Storage.open("i", 56, Renderer.rangeC);
            entry = Storage.readEntry(52);
            GameCanvas.sprites[52].loadPalette(entry, 0, true);
            entry = Storage.readEntry(53);
            GameCanvas.sprites[53].loadPalette(entry, 0, true);
            Storage.close();
            break;

        default:
            break;
        }
        return stepLoad();
    }

    /**
     * Loader that drops sprites 52 and 53 at step 1 and loads sprite 51 at step 2.
     */
    static boolean loadStepI() {
        switch (loadStage) {
        case 1:
            GameCanvas.sprites[52] = null;
            GameCanvas.sprites[53] = null;
            break;

        case 2:
            Storage.open("s", 56, Renderer.rangeB);
            byte entry[] = Storage.readEntry(51);
            GameCanvas.sprites[51] = new Sprite2();
            GameCanvas.sprites[51].load(entry, 0);
            Storage.close();
            Storage.open("i", 56, Renderer.rangeC);
            entry = Storage.readEntry(51);
            GameCanvas.sprites[51].loadPalette(entry, 0, true);
            Storage.close();
            break;

        default:
            break;
        }
        return stepLoad();
    }

    /**
     * Loader whose only work is a level update at step 10.
     */
    static boolean loadStepJ() {
        switch (loadStage) {
        case 10:
            Level.releaseLevel();
            break;

        default:
            break;
        }
        return stepLoad();
    }

    /**
     * Start-up loader, doing one step per call. Its steps set up the fonts and text, measure line
     * heights, create the progress arrays and sprite table, and load saved progress. They then
     * load the interface sprites, create the off-screen buffer, set up the menu state, reset text
     * and level, check a launch property, and run a garbage collection. Steps after 12, up to
     * loadTotal, only pause for 300 ms each.
     */
    static boolean loadStepK() {
        logText = logText + " " + loadStage;
        switch (loadStage) {
        case 0:
            // Preloads the ids that playSound and sendAction are later called with.
            Renderer.startSoundThread();
            Renderer.playSound(32769);
            Renderer.playSound(32773);
            Renderer.playSound(8206);
            Renderer.playSound(8209);
            Renderer.playSound(8216);
            Renderer.setSoundEnabledDefault(selectedMode == 1 || selectedMode == 3, selectedMode == 2 || selectedMode == 3);
            break;

        case 1:
            // Measures line heights after the font changes: fontHeight at size 2 becomes
            // lineHeight and at size 1 becomes rowHeight. All later layout depends on these two
            // values.
            Renderer.initPacks();
            Renderer.loadPack(0);
            Renderer.selectPack(0);
            Renderer.drawSprite(2);
            Renderer.drawSprite(0);
            Renderer.loadPack(2);
            Renderer.selectPack(2);
            lineHeight = Renderer.baseline;
            Renderer.loadPack(1);
            Renderer.selectPack(1);
            Renderer.drawSprite(1);
            Renderer.drawSprite(0);
            rowHeight = Renderer.baseline;
            break;

        case 2:
        case 4:
            break;

        case 3:
            // Must exist before step 6 loads progress into them.
            Level.stageStars = new byte[7];
            Level.bestScores = new short[10];
            break;

        case 5:
            // Sprite table has 56 slots, indexed 0 to 55.
            if (GameCanvas.sprites == null) GameCanvas.sprites = new Sprite2[56];
            break;

        case 6:
            loadState();
            Renderer.initWordTables();
            Renderer.loadIndex();
            // Text is indexed by the saved entry, or by entry 0 when none has been chosen.
            if (currentStage != -1) Renderer.unloadPackAll(Renderer.pageNumber(currentStage)); else Renderer.unloadPackAll(Renderer.pageNumber(0));
            Renderer.loadWordPack(0);
            break;

        case 7: {
            Storage.open("s", 56, Renderer.rangeB);
            byte entry[] = Storage.readEntry(49);
            GameCanvas.sprites[49] = new Sprite2();
            GameCanvas.sprites[49].load(entry, 0);
            entry = Storage.readEntry(50);
            GameCanvas.sprites[50] = new Sprite2();
            GameCanvas.sprites[50].load(entry, 0);
            entry = Storage.readEntry(51);
            GameCanvas.sprites[51] = new Sprite2();
            GameCanvas.sprites[51].load(entry, 0);
            entry = Storage.readEntry(54);
            GameCanvas.sprites[54] = new Sprite2();
            GameCanvas.sprites[54].load(entry, 0);
            entry = Storage.readEntry(46);
            GameCanvas.sprites[46] = new Sprite2();
            GameCanvas.sprites[46].load(entry, 0);
            entry = Storage.readEntry(41);
            GameCanvas.sprites[41] = new Sprite2();
            GameCanvas.sprites[41].load(entry, 0);
            Storage.close();
            Storage.open("i", 56, Renderer.rangeC);
            entry = Storage.readEntry(49);
            GameCanvas.sprites[49].loadPalette(entry, 0, true);
            entry = Storage.readEntry(50);
            GameCanvas.sprites[50].loadPalette(entry, 0, true);
            entry = Storage.readEntry(51);
            GameCanvas.sprites[51].loadPalette(entry, 0, true);
            entry = Storage.readEntry(54);
            GameCanvas.sprites[54].loadPalette(entry, 0, true);
            entry = Storage.readEntry(46);
            GameCanvas.sprites[46].loadPalette(entry, 0, true);
            entry = Storage.readEntry(41);
            GameCanvas.sprites[41].loadPalette(entry, 0, true);
            Storage.close();
            break;
        }

        case 8: {
            // Buffer must hold both a full screen and the scrolling list area
            int bufferWidth = ((GameCanvas.canvasWidth + 12 - 1) / 12 + 1) * 12;
            int bufferHeight = ((GameCanvas.canvasHeight + 12 - 1) / 12 + 1) * 12;
            int listWidth = GameCanvas.canvasWidth - 2 * ((GameCanvas.canvasWidth - GameCanvas.sprites[46].width[36]) / 2 + 10);
            int listHeight = GameCanvas.canvasHeight - 30 - GameCanvas.sprites[46].height[36] - GameCanvas.sprites[49].height[2] - 10;
            Level.backBuffer = Image.createImage(
                bufferWidth >= listWidth ? bufferWidth : listWidth,
                bufferHeight >= listHeight ? bufferHeight : listHeight);
            Level.clipGraphics = Level.backBuffer.getGraphics();
            break;
        }

        case 9:
            // Menus start with none open, both histories hold -1 in all four slots, and itemLines
            // has room for 105 lines.
            currentMenu = -1;
            cursorIndex = -1;
            itemLines = new int[105][2];
            singleRow = new int[1];
            historyB = new int[4];
            historyA = new int[4];
            for (int i = 0; i < 4; i++) {
                historyB[i] = -1;
                historyA[i] = -1;
            }
            itemHeight = 0;
            // itemHeight comes from frame 1 of sprite 49, which step 7 loads.
            itemHeight = lineSpace();
            break;

        case 10:
            Renderer.readAppInfoUrl();
            Level.loadPathTable();
            break;

        case 11: {
            String s2 = "";
            try {
                // Reads a launch property and compares its trimmed value with a fixed string; a
                // match sets GameCanvas.autoFire, which handleInput checks.
                s2 = ((MIDlet) GameCanvas.midlet).getAppProperty("AC-Cheats-Enabled").trim();
                s2 = s2.trim();
            } catch (Exception exception) {
            }
            if (s2.compareTo("nordennavic") == 0) {
                GameCanvas.autoFire = true;
            }
            break;
        }

        case 12:
            System.gc();
            break;

        default:
            try {
                // Remaining steps only pause, so the progress bar keeps moving.
                Thread.sleep(300L);
            } catch (Exception exception) {
            }
            break;
        }
        return stepLoad();
    }

    /**
     * Starts a loading screen: it clears keys, sets step 0 and the last step index, and switches
     * state. The matching loadStep method then runs once per frame.
     */
    static void switchScene(int nextState, int total) {
        GameCanvas.resetKeys();
        loadStage = 0;
        loadTotal = total;
        GameCanvas.setState(nextState);
    }

    /**
     * Advances one step and reports completion. With a total of 3, the calls at steps 0, 1 and 2
     * return false and the call at step 3 returns true. After that loadStage stays at 4 and every
     * call returns true.
     */
    private static boolean stepLoad() {
        if (loadStage <= loadTotal) loadStage++;
        if (loadStage > loadTotal) return true;
        else return false;
    }

    /**
     * Draws the loading screen from loadStage and loadTotal, so loadTotal must not be 0. Outside
     * state 10 it shows a tiled progress strip of sprite 54, plus a briefing and a blinking prompt
     * in state 80 for modes above 0. In state 10 it draws a row of small squares on a plain fill.
     */
    static void paintLoading(Graphics g) {
        g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        if (GameCanvas.gameState != 10) {
            g.setColor(72222);
            g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
            int yPos = GameCanvas.canvasHeight - 2 * rowHeight - GameCanvas.sprites[54].height[0];
            for (int i = 0; i < GameCanvas.canvasWidth / GameCanvas.sprites[54].width[0]; i++) GameCanvas.sprites[54].drawPart(g, 0, i * GameCanvas.sprites[54].width[0], yPos, 0);
            if ((GameCanvas.sprites[54].width[0] < GameCanvas.canvasWidth && 0 != GameCanvas.canvasWidth % GameCanvas.sprites[54].width[0])) GameCanvas.sprites[54].drawPart(g, 0, GameCanvas.canvasWidth - GameCanvas.sprites[54].width[0], yPos, 0);
            // Filled part of the strip is clipped to canvasWidth*loadStage/loadTotal: a width of
            // 240 at step 5 of 20 gives 60, and frame 2 marks that point.
            g.setClip(0, yPos, (GameCanvas.canvasWidth * loadStage) / loadTotal, GameCanvas.sprites[54].height[1]);
            for (int i = 0; i < GameCanvas.canvasWidth / GameCanvas.sprites[54].width[1]; i++) GameCanvas.sprites[54].drawPart(g, 1, i * GameCanvas.sprites[54].width[1], yPos, 0);
            if ((GameCanvas.sprites[54].width[1] < GameCanvas.canvasWidth && 0 != GameCanvas.canvasWidth % GameCanvas.sprites[54].width[1])) GameCanvas.sprites[54].drawPart(g, 1, GameCanvas.canvasWidth - GameCanvas.sprites[54].width[1], yPos, 0);
            g.setColor(0);
            g.drawLine(0, yPos - 1, GameCanvas.canvasWidth, yPos - 1);
            GameCanvas.sprites[54].drawPart(g, 2, (GameCanvas.canvasWidth * loadStage) / loadTotal, yPos, 0);
            g.drawLine(0, yPos + GameCanvas.sprites[54].height[2], GameCanvas.canvasWidth, yPos + GameCanvas.sprites[54].height[2]);
            g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
            if (GameCanvas.gameState == 80 && Level.currentStage > 0) {
                g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
                g.setColor(9005898);
                g.fillRect(10, 30, GameCanvas.canvasWidth - 20, rowHeight);
                g.setColor(0);
                g.drawRect(10, 30, GameCanvas.canvasWidth - 20, rowHeight);
                Renderer.selectPack(1);
                Renderer.drawSprite(1);
                // Briefing shows the mode title 177+modeId and heading 246. Below them come text
                // 328+2*(modeId-1) and the text after it, so mode 3 gives 332 and 333, each sized
                // to its wrapped line count.
                Renderer.drawWordId(g, 177 + Level.currentStage, GameCanvas.canvasWidth >> 1, 30, 1);
                Renderer.drawSprite(0);
                Renderer.drawWordId(g, 246, GameCanvas.canvasWidth >> 1, 30 + 2 * rowHeight, 1);
                int a81 = Renderer.countWordLines(328 + ((Level.currentStage - 1) << 1), GameCanvas.canvasWidth - 40);
                Renderer.drawWordIdWrapped(g, 328 + ((Level.currentStage - 1) << 1), 20, 30 + 4 * rowHeight, GameCanvas.canvasWidth - 40, a81 * rowHeight, 0, 0);
                int a82 = Renderer.countWordLines(329 + ((Level.currentStage - 1) << 1), GameCanvas.canvasWidth - 40);
                Renderer.drawWordIdWrapped(g, 329 + ((Level.currentStage - 1) << 1), 20, 30 + (a81 + 4) * rowHeight, GameCanvas.canvasWidth - 40, a82 * rowHeight, 0, 0);
                // Once loading is done, prompt 266 shows for 8 of every 16 ticks.
                if (loadStage >= loadTotal && GameCanvas.tickCount % 16 < 8) {
                    Renderer.drawSprite(1);
                    Renderer.drawWordIdWrapped(g, 266, 1, GameCanvas.canvasHeight - 2 * rowHeight, GameCanvas.canvasWidth - 2, 2 * rowHeight, 0, 1);
                }
            }

            // Text 98 shows while steps remain.
            if (loadStage < loadTotal) {
                Renderer.selectPack(1);
                Renderer.drawSprite(1);
                Renderer.drawWordId(g, 98, GameCanvas.canvasWidth - 1, GameCanvas.canvasHeight - 2 * rowHeight, 8);
            }
            return;
        }
        if (GameCanvas.gameState != 10) {
            g.setColor(72222);
            g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
            if (GameCanvas.gameState == 80 && Level.currentStage > 0) {
                g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
                g.setColor(9005898);
                g.fillRect(10, 30, GameCanvas.canvasWidth - 20, rowHeight);
                g.setColor(0);
                g.drawRect(10, 30, GameCanvas.canvasWidth - 20, rowHeight);
                Renderer.selectPack(1);
                Renderer.drawSprite(1);
                Renderer.drawWordId(g, 177 + Level.currentStage, GameCanvas.canvasWidth >> 1, 30, 1);
                Renderer.drawSprite(0);
                Renderer.drawWordId(g, 246, GameCanvas.canvasWidth >> 1, 30 + 2 * rowHeight, 1);
                int a81 = Renderer.countWordLines(328 + ((Level.currentStage - 1) << 1), GameCanvas.canvasWidth - 40);
                Renderer.drawWordIdWrapped(g, 328 + ((Level.currentStage - 1) << 1), 20, 30 + 4 * rowHeight, GameCanvas.canvasWidth - 40, a81 * rowHeight, 0, 0);
                int a82 = Renderer.countWordLines(329 + ((Level.currentStage - 1) << 1), GameCanvas.canvasWidth - 40);
                Renderer.drawWordIdWrapped(g, 329 + ((Level.currentStage - 1) << 1), 20, 30 + (a81 + 4) * rowHeight, GameCanvas.canvasWidth - 40, a82 * rowHeight, 0, 0);
                if (loadStage >= loadTotal && GameCanvas.tickCount % 16 < 8) {
                    Renderer.drawSprite(1);
                    Renderer.drawWordId(g, 266, GameCanvas.canvasWidth >> 1, GameCanvas.canvasHeight - 2 * rowHeight, 1);
                }
            }

            if (loadStage < loadTotal) {
                Renderer.selectPack(1);
                Renderer.drawSprite(1);
                Renderer.drawWordId(g, 98, GameCanvas.canvasWidth - 1, GameCanvas.canvasHeight - 2 * rowHeight, 8);
            }
        } else {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        }
        int pad = 2;
        int loadStartX;
        int loadEndX;
        // Bar width is the screen minus 4, rounded down to an even number: 240 gives 236, starting
        // at x 2. Squares of 4 pixels are drawn every 6 pixels up to
        // (start+width)*loadStage/loadTotal.
        int loadBarWidth = ((GameCanvas.canvasWidth - pad - 2) / 2) << 1;
        loadStartX = (GameCanvas.canvasWidth - loadBarWidth) / 2;
        loadEndX = (loadStartX + loadBarWidth) * loadStage / loadTotal;
        g.setColor(16777215);
        for (; loadStartX <= loadEndX; loadStartX += 6) g.fillRect(loadStartX, GameCanvas.canvasHeight - 1 - 4, 4, 4);
    }
}

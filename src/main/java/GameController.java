/*
 * Runs the front-end screens of a bike game through pairs of update and paint methods that
 * GameCanvas calls for the active state; screens switch by passing numeric state ids to
 * GameCanvas.setState. The screens share their data through static fields here and in GameData,
 * GameCanvas and TouchInput: selection indexes, scroll offsets, the menu row table and progress
 * such as cash, stars and statistics. Generic menus are driven by the TouchInput.menuItems and
 * menuActions tables, walked by changeMenu, updateMenuInput, executeAction and paintMenu. Progress
 * goes to and from one fixed binary record in saveGame and loadGame. Loading is split into
 * numbered steps: startPhase sets the step count, then one load method is called per frame, each
 * doing the work for loadPhase and calling nextPhase, while paintProgress draws the bar.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Handles menus, level select, the bike shop, statistics, achievements,
 * splash screens and the phased resource loading.
 */
final class GameController 
{
    /**
     * Shared timer for the splash, intro and title screens: updateSplash counts it down by 10 per
     * call from 595, while updateIntroTimer and updateTitle add elapsed time to it until it passes
     * 3000.
     */
    private static int		splashTimer;
    /**
     * A 64×64 ARGB tile that paintSplash stamps over the splash sprite; it is allocated on the
     * first paint and dropped when the splash ends.
     */
    private static int[]	fadeBuffer;
    /**
     * ARGB value the fade tile was last filled with. -1 cannot match any overlay color because
     * paintSplash caps alpha at 254, so setting it to -1 forces the next paint to refill the tile.
     */
    private static int		fadeColor;
    /**
     * Number of entries in the stats screen's level row. menuIndexA runs from 0 to listLength - 1
     * and each entry reads levelStars[index + 1], so 9 covers levels 1 to 9 of the ten-entry star
     * array.
     */
    static  byte  listLength = 9;
    /**
     * Number of achievement slots; it sizes achievementFlags and newAchievements and bounds
     * menuIndexB, so adding an achievement means raising it and adding the matching thresholds,
     * strings and sprite frames.
     */
    static byte  slotCount = 14;
    /**
     * One byte per achievement, nonzero once earned. It is not part of the saved record: loadGame
     * and resetGame recreate it zeroed, and updateAchievements rebuilds it from the saved
     * statistics.
     */
    private static byte[]	achievementFlags;
    /**
     * Result of findNewAchievements, allocated lazily and cleared on each call; a 1 marks an
     * achievement met now but not yet set in achievementFlags.
     */
    static byte[]  newAchievements;
    /**
     * Seven saved bytes; updateAchievements grants achievement 8 only when lastLevelUnlocked is
     * set and all seven are nonzero.
     */
    static  byte[]  savedItemStates;
    /**
     * Focused section of the stats screen: 0 is the rank summary, 1 the level row, 2 the
     * achievement row. The up and down keys wrap it through 0..2.
     */
    static int  sideIndex;
    /**
     * Selected entry in the level row, clamped to 0..listLength - 1 without wrapping.
     */
    static  int  menuIndexA;
    /**
     * Selected achievement slot, clamped to 0..slotCount - 1 without wrapping.
     */
    static  int  menuIndexB;
    /**
     * First level entry shown. The row shows three entries, and updateSlotInput keeps menuIndexA
     * within scrollA..scrollA + 2.
     */
    static  int  scrollA;
    /**
     * First achievement slot shown, kept so that menuIndexB lies in the three-slot window.
     */
    static  int  scrollB;
    /**
     * Total stars earned. loadGame rebuilds it as the sum of levelStars, and the shop and the
     * stats screen compare it with bikeStarsNeeded and the rank thresholds.
     */
    static int      score = 0;    

    /**
     * Chosen save slot, or -1 when none has been picked. saveGame writes it as one byte, and
     * resumeOrStart uses -1 to send the player to the slot picker.
     */
    static  int   savedMenuId;
    /**
     * Row table of the active menu; it is the same array as TouchInput.menuItems[currentMenuId].
     * Element 0 holds a count n, element 1 the title string id, elements 2..n-2 the rows, and
     * elements n-1 and n the left and right soft-key frames. In a row, bit 0x1000 hides it, bit
     * 0x800 blocks selecting it, and the low 11 bits give the string id.
     */
    static  int[]   currentMenuItems;
    /**
     * Id of the menu on screen, -1 until the first changeMenu; it indexes both
     * TouchInput.menuItems and TouchInput.menuActions.
     */
    static int   currentMenuId;
    /**
     * Row index of the cursor in currentMenuItems, or -1 for no cursor. changeMenu leaves it at
     * -1, so the first up or down press places it on firstVisibleIndex.
     */
    static int   cursorIndex;
    /**
     * Four-deep stack of firstVisibleIndex values, saved when a menu is entered with history;
     * action 2 pops it to restore the old window position.
     */
    private static  int[]  menuHistory;
    /**
     * Four-deep stack of previous menu ids, pushed and popped in step with menuHistory. An entry
     * of -1 means empty, and popMenuHistory turns it into 2.
     */
    private static  int[]  menuHistoryArgs;
    /**
     * Count of rows between 2 and n-2 whose hidden bit is clear.
     */
    static  int   visibleItemCount;
    /**
     * Lowest non-hidden row index, or -1 when all rows are hidden.
     */
    private static  int   firstSelectable;
    /**
     * Highest non-hidden row index, or -1 when all rows are hidden.
     */
    private static  int   lastSelectable;
    /**
     * Rows that fit in the list area: getContentHeight divided by the 40-pixel row pitch, raised
     * to at least 1.
     */
    static  int   visibleRows;
    /**
     * Rows actually drawn: the smaller of visibleItemCount and visibleRows. paintMenu also uses it
     * to center the list vertically.
     */
    static  int   visibleRowCount;
    /**
     * Copy of firstVisibleIndex, taken at the start of drawing the list.
     */
    private static  int   drawStart;
    /**
     * Highest value firstVisibleIndex may take: the top row of a window whose last row is
     * lastSelectable. Scrolling down past it wraps to the top, and scrolling up past
     * firstSelectable wraps back to it.
     */
    private static  int   menuPrevLimit;
    /**
     * True when the list has more rows than fit, so getContentHeight reserves 40 more pixels for
     * the scroll arrows.
     */
    static  boolean  needsScroll;
    /**
     * String id naming the current sound option (94 to 97), appended after ": " on the row whose
     * string id is 36.
     */
    private static int   menuTextIndex;
    /**
     * Step of the level select animation, 0 to 10; paintItemSelect scales the guide lines by
     * transitionFrame / 10.
     */
    static int   transitionFrame = 0;
    /**
     * Set when menu 9 opens, so that applySelection changes options there without playing a
     * preview sound.
     */
    private static  boolean  suppressSound;
    /**
     * Alignment value handed to the text calls: 1 for list menus and 4 for text menus.
     */
    private static int   textAlignment;
    /**
     * X position of list row text, chosen in paintMenu from textAlignment: 1 for alignment 4, and
     * half the screen width for alignment 1.
     */
    private static int   textX;
    /**
     * Pixel width of the label on the cursor row, recomputed by updateCursorText.
     */
    private static int   labelWidth;
    /**
     * Line count of the current scrollable text (lines, not pixels), taken from Util.countLines or
     * from the total that layoutItems fills in.
     */
    private static int    totalHeight;
    /**
     * How many text lines fit in the current text area. Scrolling keeps scrollOffset + pageLines
     * within totalHeight.
     */
    private static int   pageLines;
    /**
     * Lines shown at once: totalHeight capped at pageLines. When it is below totalHeight,
     * changeMenu lays the text out again, narrower, to leave room for the arrows.
     */
    private static int   visibleLines;

    /**
     * Index of the first text line shown. Level select, the records screen and the text menus all
     * share it, so each screen resets it on entry.
     */
    static int scrollOffset;

    /**
     * Line table for text menus: row k holds the string id and the line number within that string
     * that appears on line k. layoutItems fills it, up to 105 lines.
     */
    private static int[][] menuItemTable;
    /**
     * One-element scratch array that lets setMenuItems reuse layoutItems for a single string.
     */
    private static int[] singleItemArr;
    static int spareCounter;
    /**
     * Row index of the top row of the list window.
     */
    static int firstVisibleIndex;
    
    /**
     * Height of font 1, measured once in startup step 1; it sizes the text lines on most screens.
     */
    static int rowHeight;
    /**
     * Height of font 2, measured in startup step 1 and used for menu titles and list row offsets.
     */
    static int smallRowHeight;
    /**
     * Height of frame 1 of sprite 53, the row background. getVisibleRowCount and paintMenu space
     * rows 40 pixels apart whatever this value is.
     */
    static int itemHeight;
    /**
     * Sound option 0 to 3, saved as a byte. applySelection sets the first Util.setSoundOptions
     * flag for options 1 and 3, and the second for options 2 and 3.
     */
    public static int selectedOption;
    
    /**
     * Sixteen values passed unchanged to TouchInput.layoutGrid when menu 11 is laid out.
     */
    private static int[] gridLayout = {67108887, 63, 67108888, 67, 67108889, 71, 67108890, 75, 67108891, 79, 67108892, 83, 67108893, 85, 67108894, 87};
    /**
     * Item count for menu 19's layout, matching the nine string ids in secondaryLayout.
     */
    private static int secondaryMenuId = 9;
    /**
     * String ids laid out one after another as the text of menu 19.
     */
    private static int[] secondaryLayout = { 51, 53 , 55, 56, 103, 58, 59, 103, 61 };

    /**
     * Frame of sprite 53 drawn at the left screen corner of the bike shop, chosen by
     * updateSoftKeys.
     */
    private static  int   leftSoftKey;
    /**
     * Frame drawn at the right corner of the bike shop; every branch of updateSoftKeys sets it to
     * 11.
     */
    private static  int   rightSoftKey;

    /**
     * Current step of the active loader. Each load method does the work for this step and then
     * calls nextPhase.
     */
    private static  int   loadPhase;
    /**
     * Last step of the active loader. nextPhase reports completion once loadPhase passes it, and
     * paintProgress divides by it to size the bar.
     */
    private static  int   loadPhaseCount;
    /**
     * Set in startup step 8 while holding GameCanvas.lock; notifyAll then wakes any thread waiting
     * on that lock.
     */
    static boolean loadFinished = false;
    /**
     * Space-separated list of the startup steps run so far; each runLoadPhase call appends one
     * more number.
     */
    private static String phaseLog = "";

    static {
        int[] colors = {1194560, 1984076, 2970971, 3826280, 4155245, 3826280, 2970971, 1984076, 1194560, 470837, 74022,
                72222};
    }

    /**
     * Handles input on the level select screen.
     */
    static void updateInput() {
        // cheat key: unlocks all levels, adds cash and a star
        if(GameCanvas.cheatsEnabled)
        {
            // Each press adds the bonus again, so score can exceed the sum of levelStars until
            // loadGame recomputes it from the record.
            if(GameCanvas.isKeyPressed(512L, 512L))
            {
                GameData.unlockedLevel = 9;
                GameData.cash += 1000;
                score++;
            }
        }

        // Grows the guide-line animation by one step per frame, up to 10. Changing the level
        // resets it to 0, so the lines sweep in again.
        if (transitionFrame < 10) {
            transitionFrame++;
        }
        // Scrolls the level description up one line, stopping at the first line.
        if(GameCanvas.isKeyPressed(131076L, 131076L) && scrollOffset > 0) {
            scrollOffset--;
        }
        // Scrolls down while lines remain below the box: with 7 lines and a 4-line page, the
        // offset stops at 3.
        if(GameCanvas.isKeyPressed(262400L, 262400L) && scrollOffset + pageLines < totalHeight) {
            scrollOffset++;
        }
        // Steps to the previous level. From 0 it wraps to unlockedLevel, not to the last level, so
        // locked levels stay out of reach. setScrollRange then measures the new description,
        // string 187 + level, in the box's inner width (frame 47 minus both border widths and 8
        // pixels) and resets the scroll.
        if(GameCanvas.isKeyPressed(32784L, 32784L)) {
            if(GameData.selectedLevel > 0) {
                GameData.selectedLevel--;
            } else {
                GameData.selectedLevel = GameData.unlockedLevel;
            }
            transitionFrame = 0;
            setScrollRange(187 + GameData.selectedLevel, GameCanvas.sprites[50].frameWidths[47] - 2 * GameCanvas.sprites[50].frameWidths[31] - 8, GameCanvas.sprites[50].frameHeights[47]);
        }
        // Steps to the next level, wrapping from unlockedLevel back to 0.
        if(GameCanvas.isKeyPressed(65600L, 65600L)) {
            if(GameData.selectedLevel < GameData.unlockedLevel) {
                GameData.selectedLevel++;
            } else {
                GameData.selectedLevel = 0;
            }
            transitionFrame = 0;
            setScrollRange(187 + GameData.selectedLevel, GameCanvas.sprites[50].frameWidths[47] - 2 * GameCanvas.sprites[50].frameWidths[31] - 8, GameCanvas.sprites[50].frameHeights[47]);
        }
        // Confirm. Level 4 goes straight to state 80 and skips the shop, stopping the looping
        // sound first. Every other level opens the shop in state 70, with the carousel aimed at
        // the current bike and row 0 focused. currentLevel is set after both branches.
        if(GameCanvas.isKeyPressed(20512L, 20512L)) {
        	GameCanvas.selectConfirmed = true;
            if(4 == GameData.selectedLevel) {
                GameCanvas.setState(80);
                Util.stopSound(32769);
                GameCanvas.resetKeys();
            } else {
                GameCanvas.setState(70);
                GameData.targetBike = GameData.selectedBike;
                GameData.shopRow = 0;
                GameData.scrollFrames = 0;
                updateSoftKeys();
            }
            GameData.currentLevel = GameData.selectedLevel;
        }
        // Back stops the looping sound and leaves for state 110.
        if(GameCanvas.isKeyPressed(8192L, 8192L)) {
            Util.stopSound(32769);
            GameCanvas.setState(110);
        }
    }

    /**
     * Draws the level map with one marker per unlocked level, the animated guide lines that cross
     * at the selected marker, the scrolling description box, and the header with the level name
     * and its stars. The map is centered horizontally, and vertically in the band between the
     * header (top 10 plus frame 36) and the description box (top at height - 60 - frame 47).
     */
    static void paintItemSelect(Graphics g) {
        paintBackground(g);
        // Selected marker position: the map origin plus the per-level offsets stored in the offset
        // tables of sprite 52, frame 0.
        int j1 = GameCanvas.sprites[52].offsetX[0][GameData.selectedLevel] + (GameCanvas.width - GameCanvas.sprites[52].frameWidths[0]) / 2;
        int l1 = GameCanvas.sprites[52].offsetY[0][GameData.selectedLevel] + (10 + GameCanvas.sprites[50].frameHeights[36] + (GameCanvas.height - 60 - GameCanvas.sprites[50].frameHeights[47] - (10 + GameCanvas.sprites[50].frameHeights[36]) - GameCanvas.sprites[52].frameHeights[0]) / 2);
        GameCanvas.sprites[52].draw(g, 2, j1, l1, 0);
        GameCanvas.sprites[52].draw(g, 0, (GameCanvas.width - GameCanvas.sprites[52].frameWidths[0]) / 2, 10 + GameCanvas.sprites[50].frameHeights[36] + (GameCanvas.height - 60 - GameCanvas.sprites[50].frameHeights[47] - (10 + GameCanvas.sprites[50].frameHeights[36]) - GameCanvas.sprites[52].frameHeights[0]) / 2, 0);
        // Levels 0..unlockedLevel each get a marker.
        for(int i2 = 0; i2 <= GameData.unlockedLevel; i2++) {
            int i3 = GameCanvas.sprites[52].offsetX[0][i2] + (GameCanvas.width - GameCanvas.sprites[52].frameWidths[0]) / 2;
            int j3 = GameCanvas.sprites[52].offsetY[0][i2] + (10 + GameCanvas.sprites[50].frameHeights[36] + (GameCanvas.height - 60 - GameCanvas.sprites[50].frameHeights[47] - (10 + GameCanvas.sprites[50].frameHeights[36]) - GameCanvas.sprites[52].frameHeights[0]) / 2);
            // Frame 5 marks the newest unlocked level (unless it is level 9 with lastLevelUnlocked
            // set) and marks level 0 while firstLevelUnlocked is false; every other unlocked level
            // gets frame 7. The same test picks frame 4 or frame 6 for the selected marker below.
            if((i2 == GameData.unlockedLevel && (GameData.unlockedLevel != 9 || (GameData.unlockedLevel == 9 && !GameData.lastLevelUnlocked))) || (i2 == 0 && !GameData.firstLevelUnlocked)) {
                GameCanvas.sprites[52].draw(g, 5, i3, j3, 0);
            } else {
                GameCanvas.sprites[52].draw(g, 7, i3, j3, 0);
            }
        }
        if((GameData.selectedLevel == GameData.unlockedLevel && (GameData.unlockedLevel != 9 || (GameData.unlockedLevel == 9 && !GameData.lastLevelUnlocked))) || (GameData.selectedLevel == 0 && !GameData.firstLevelUnlocked)) {
            GameCanvas.sprites[52].draw(g, 4, j1, l1, 0);
        } else {
            GameCanvas.sprites[52].draw(g, 6, j1, l1, 0);
        }
        GameCanvas.sprites[52].draw(g, 3, j1, l1, 0);

        // Four lines run from the screen edges toward the marker and grow with transitionFrame t.
        // The left line ends at l3 × t / 10. The right line starts at j4 + (width - j4)(10 - t) /
        // 10: with width 240, j4 = 140 and t = 5 it spans 190..240, and at t = 10 it reaches the
        // marker.
        g.setColor(0xffac);
        int l3 = j1 - GameCanvas.sprites[52].frameWidths[3] / 2;
        int j4 = j1 + GameCanvas.sprites[52].frameWidths[3] / 2;
        int l4 = l1 - GameCanvas.sprites[52].frameHeights[3] / 2;
        int k5 = l1 + GameCanvas.sprites[52].frameHeights[3] / 2;
        g.drawLine(0, l1, (l3 * transitionFrame) / 10, l1);
        g.drawLine(j4 + ((GameCanvas.width - j4) * (10 - transitionFrame)) / 10, l1, GameCanvas.width, l1);
        g.drawLine(j1, 0, j1, (l4 * transitionFrame) / 10);
        g.drawLine(j1, k5 + ((GameCanvas.height - k5) * (10 - transitionFrame)) / 10, j1, GameCanvas.height);
        GameCanvas.sprites[50].draw(g, 47, (GameCanvas.width - GameCanvas.sprites[50].frameWidths[47]) / 2, GameCanvas.height - 60 - GameCanvas.sprites[50].frameHeights[47], 0);
        Util.setFont(1);
        Util.setTextColor(0);
        // The description box starts scrollOffset lines into string 187 + selectedLevel, at the
        // same width that setScrollRange measured.
        Util.drawTextBox(g, 187 + GameData.selectedLevel, (GameCanvas.width - GameCanvas.sprites[50].frameWidths[47]) / 2 + GameCanvas.sprites[50].frameWidths[31], GameCanvas.height - 60 - GameCanvas.sprites[50].frameHeights[47], GameCanvas.sprites[50].frameWidths[47] - 2 * GameCanvas.sprites[50].frameWidths[31] - 8, GameCanvas.sprites[50].frameHeights[47], scrollOffset, 0);
        // Arrows appear only when there is text to scroll to. A button frame shows its pressed
        // variant while a touch in its zone is held (pressTime ≥ 0), or, after release (pressTime
        // < 0), when that zone was the one released. Here zones 3 and 4 are the up and down
        // arrows.
        if(scrollOffset > 0) {
            short word1 = GameCanvas.sprites[50].frameWidths[47];
            if((TouchInput.pressTime >= 0 && 3 == TouchInput.pressedZone) || (TouchInput.pressTime < 0 && 3 == TouchInput.releasedZone)) {
                GameCanvas.sprites[50].draw(g, 62, (GameCanvas.width - GameCanvas.sprites[50].frameWidths[47]) / 2 + word1 - 4, GameCanvas.height - 60 - GameCanvas.sprites[50].frameHeights[47], 0);
            } else {
                GameCanvas.sprites[50].draw(g, 0, (GameCanvas.width - GameCanvas.sprites[50].frameWidths[47]) / 2 + word1 - 4, GameCanvas.height - 60 - GameCanvas.sprites[50].frameHeights[47], 0);
            }
        }
        if(scrollOffset + pageLines < totalHeight) {
            short word2 = GameCanvas.sprites[50].frameWidths[47];
            short word4 = GameCanvas.sprites[50].frameHeights[47];
            if((TouchInput.pressTime >= 0 && 4 == TouchInput.pressedZone) || (TouchInput.pressTime < 0 && 4 == TouchInput.releasedZone)) {
                GameCanvas.sprites[50].draw(g, 63, (GameCanvas.width - GameCanvas.sprites[50].frameWidths[47]) / 2 + word2 - 4, GameCanvas.height - 60 - GameCanvas.sprites[50].frameHeights[47] + word4, 0);
            } else {
                GameCanvas.sprites[50].draw(g, 1, (GameCanvas.width - GameCanvas.sprites[50].frameWidths[47]) / 2 + word2 - 4, GameCanvas.height - 60 - GameCanvas.sprites[50].frameHeights[47] + word4, 0);
            }
        }
        // Header bar with previous and next arrows (touch zones 6 and 7), placed two arrow widths
        // in from each end of frame 37.
        GameCanvas.sprites[50].draw(g, 36, (GameCanvas.width - GameCanvas.sprites[50].frameWidths[36]) / 2, 10, 0);
        int k2 = (GameCanvas.sprites[50].frameHeights[37] - GameCanvas.sprites[50].frameHeights[6]) / 2;
        if((TouchInput.pressTime >= 0 && 6 == TouchInput.pressedZone) || (TouchInput.pressTime < 0 && 6 == TouchInput.releasedZone)) {
            GameCanvas.sprites[50].draw(g, 68, (GameCanvas.width - GameCanvas.sprites[50].frameWidths[36]) / 2 + 2 * GameCanvas.sprites[50].frameWidths[6], k2 + 10, 0);
        } else {
            GameCanvas.sprites[50].draw(g, 6, (GameCanvas.width - GameCanvas.sprites[50].frameWidths[36]) / 2 + 2 * GameCanvas.sprites[50].frameWidths[6], k2 + 10, 0);
        }
        if((TouchInput.pressTime >= 0 && 7 == TouchInput.pressedZone) || (TouchInput.pressTime < 0 && 7 == TouchInput.releasedZone)) {
            GameCanvas.sprites[50].draw(g, 69, (GameCanvas.width - GameCanvas.sprites[50].frameWidths[36]) / 2 + GameCanvas.sprites[50].frameWidths[37] - 2 * GameCanvas.sprites[50].frameWidths[6], k2 + 10, 0);
        } else {
            GameCanvas.sprites[50].draw(g, 7, (GameCanvas.width - GameCanvas.sprites[50].frameWidths[36]) / 2 + GameCanvas.sprites[50].frameWidths[37] - 2 * GameCanvas.sprites[50].frameWidths[6], k2 + 10, 0);
        }
        // The level name comes from string 177 + level. The star text repeats string 121 once per
        // star earned, with two spaces before each.
        Util.drawString(g, Util.getString(177 + GameData.selectedLevel), 40, 10 + (GameCanvas.sprites[50].frameHeights[36] - Util.fontHeight) / 2, 0);
        String s = "";
        for(int i5 = 0; i5 < GameData.levelStars[GameData.selectedLevel]; i5++) {
            s = s + "  " + Util.getString(121);
        }

        Util.drawString(g, s, GameCanvas.width - 40, 10 + (GameCanvas.sprites[50].frameHeights[36] - Util.fontHeight) / 2, 8);
        // paintTabIcon places id 0 at x 0 and id 2 at x = width, so frame 11 sits in the right
        // corner and frame 19 in the left.
        paintTabIcon(g, 2, 11);
        paintTabIcon(g, 0, 19);
    }

    /**
     * Chooses the shop's corner frames from the bike, the focused row and the funds. Level 9, and
     * an owned bike on row 0, give 15. An unowned bike gives 17 when both cash and stars suffice,
     * otherwise 9. An owned bike on row 1 gives 16 when its next tier exists and is affordable,
     * otherwise 9. Frame 9 is the one paintTabIcon draws without a pressed highlight.
     */
    private static void updateSoftKeys() {
        if(GameData.currentLevel != 9) {
            if(GameData.bikeUpgrades[GameData.selectedBike] <= 0) {
                if(GameData.bikePrices[GameData.selectedBike][0] <= GameData.cash && GameData.bikeStarsNeeded[GameData.selectedBike] <= score) {
                    leftSoftKey = 17; rightSoftKey = 11;
                } else {
                    leftSoftKey = 9; rightSoftKey = 11;
                }
                return;
            } else if(GameData.shopRow != 0) {
                if(GameData.shopRow == 1 && GameData.bikeUpgrades[GameData.selectedBike] < 3 && GameData.cash >= GameData.bikePrices[GameData.selectedBike][GameData.bikeUpgrades[GameData.selectedBike]]) {
                	rightSoftKey = 11; leftSoftKey = 16;
                } else {
                    leftSoftKey = 9; rightSoftKey = 11;
                }
                return;
            }
        }
        leftSoftKey = 15; rightSoftKey = 11;
    }

    /**
     * Bike shop update. It runs the five-frame carousel slide, then handles confirm (buy, upgrade
     * or start the race), left/right browsing, up/down row changes and back.
     */
    static void updateGameplay() {
        // The slide lasts five frames, and selectedBike changes only when it ends, so purchases
        // and stats during a slide still refer to the old bike.
        if(GameData.scrollFrames > 0)
        {
            GameData.scrollFrames--;
            if(GameData.scrollFrames == 0) {
                GameData.selectedBike = GameData.targetBike;
                // Landing on an unowned bike forces row 0, where the buy action lives.
                if(GameData.bikeUpgrades[GameData.selectedBike] <= 0)
                    GameData.shopRow = 0;
            }
        }
        if(GameCanvas.isKeyPressed(20512L, 20512L)) {
            // Level 9 races on fixed stats from bikeStats[6][2], whatever bike is selected. Each
            // stat s becomes ((s << 10) × 130 << 4) / 100 / 16 / 2, which is 1.3 × s in 10-bit
            // fixed point, halved. For s = 10: 10240 × 130 = 1331200, × 16 = 21299200, then /100
            // /16 /2 = 6656. The products stay within int range for s up to 1008.
            if(GameData.currentLevel == 9) {
                Bike.accel = (((GameData.bikeStats[6][2][0] << 10) * 130) << 4) / 100 / 16 / 2;
                Bike.topSpeed = (((GameData.bikeStats[6][2][1] << 10) * 130) << 4) / 100 / 16 / 2;
                Bike.handling = (((GameData.bikeStats[6][2][2] << 10) * 130) << 4) / 100 / 16 / 2;
                Bike.jump = GameData.bikeStats[6][2][3] + 20;
                Bike.grip = GameData.bikeStats[6][2][4];
                Bike.weight = GameData.bikeStats[6][2][5];
                // Both setup values are fixed at 4 on level 9.
                GameData.bikeSetup[0] = 4;
                GameData.bikeSetup[1] = 4;
                GameCanvas.setState(80);
                Util.stopSound(32769);
                GameCanvas.resetKeys();
            } else {
                // Row 0 acts only when the score meets the bike's star requirement. An owned bike
                // starts the race; an unowned bike is bought if its first price,
                // bikePrices[bike][0], is affordable.
                if(GameData.shopRow == 0 && GameData.bikeStarsNeeded[GameData.selectedBike] <= score) {
                    if(GameData.bikeUpgrades[GameData.selectedBike] > 0) {
                        // The tier index is max(0, upgrades - 1), so upgrade level 1 reads tier 0
                        // and level 3 reads tier 2. The stats use the same 1.3 × fixed-point
                        // scaling as level 9, but without halving.
                        Bike.accel = (((GameData.bikeStats[GameData.selectedBike][0 >= GameData.bikeUpgrades[GameData.selectedBike] - 1 ? 0 : GameData.bikeUpgrades[GameData.selectedBike] - 1][0] << 10) * 130) << 4) / 100 / 16;
                        Bike.topSpeed = (((GameData.bikeStats[GameData.selectedBike][0 >= GameData.bikeUpgrades[GameData.selectedBike] - 1 ? 0 : GameData.bikeUpgrades[GameData.selectedBike] - 1][1] << 10) * 130) << 4) / 100 / 16;
                        Bike.handling = (((GameData.bikeStats[GameData.selectedBike][0 >= GameData.bikeUpgrades[GameData.selectedBike] - 1 ? 0 : GameData.bikeUpgrades[GameData.selectedBike] - 1][2] << 10) * 130) << 4) / 100 / 16;
                        // Pushes the new acceleration into the front and rear actors when they
                        // exist, so that they agree with Bike.accel.
                        if(Actor.front != null)
                            Actor.front.params[3] = Bike.accel;
                        if(Actor.rear != null)
                            Actor.rear.params[3] = Bike.accel;
                        Bike.jump = GameData.bikeStats[GameData.selectedBike][0 >= GameData.bikeUpgrades[GameData.selectedBike] - 1 ? 0 : GameData.bikeUpgrades[GameData.selectedBike] - 1][3] + 20;
                        Bike.grip = GameData.bikeStats[GameData.selectedBike][0 >= GameData.bikeUpgrades[GameData.selectedBike] - 1 ? 0 : GameData.bikeUpgrades[GameData.selectedBike] - 1][4];
                        Bike.weight = GameData.bikeStats[GameData.selectedBike][0 >= GameData.bikeUpgrades[GameData.selectedBike] - 1 ? 0 : GameData.bikeUpgrades[GameData.selectedBike] - 1][5];
                        GameData.bikeSetup[0] = (short) Bike.frontSetup[GameData.selectedBike];
                        GameData.bikeSetup[1] = (short) Bike.rearSetup[GameData.selectedBike];
                        GameCanvas.setState(80);
                        Util.stopSound(32769);
                        GameCanvas.resetKeys();
                    } else if(GameData.bikePrices[GameData.selectedBike][0] <= GameData.cash) {
                        GameData.cash -= GameData.bikePrices[GameData.selectedBike][0];
                        // Buying sets the upgrade level to 1, which counts as owned; the price
                        // index then moves to 1, the first upgrade.
                        GameData.bikeUpgrades[GameData.selectedBike] = 1;
                        Util.playSound(8206, 1);
                    }
                } else if(GameData.shopRow == 1) {
                    // Row 1 buys the next tier. The price index equals the current level u, so
                    // tiers 1 and 2 cost bikePrices[bike][1] and bikePrices[bike][2], and the
                    // level stops at 3.
                    if(GameData.bikeUpgrades[GameData.selectedBike] > 0 && GameData.bikeUpgrades[GameData.selectedBike] < 3 && GameData.cash >= GameData.bikePrices[GameData.selectedBike][GameData.bikeUpgrades[GameData.selectedBike]]) {
                        GameData.cash -= GameData.bikePrices[GameData.selectedBike][GameData.bikeUpgrades[GameData.selectedBike]];
                        GameData.bikeUpgrades[GameData.selectedBike]++;
                        Util.playSound(8215, 1);
                    }
                }
            }
        } else if(GameData.shopRow == 0 && GameCanvas.isKeyPressed(32784L, 32784L) && GameData.currentLevel != 9) {
            if(GameData.scrollFrames == 0) {
                GameData.targetBike--;
                if(GameData.targetBike < 0) {
                    GameData.targetBike = 6;
                }
                GameData.scrollStep = 9;
                GameData.scrollFrames = 5;
            }
        } else if(GameData.shopRow == 0 && GameCanvas.isKeyPressed(65600L, 65600L) && GameData.currentLevel != 9) {
            if(GameData.scrollFrames == 0) {
                GameData.targetBike++;
                if(GameData.targetBike >= 7) {
                    GameData.targetBike = 0;
                }
                GameData.scrollStep = -9;
                GameData.scrollFrames = 5;
            }
        } else if(GameData.bikeUpgrades[GameData.selectedBike] > 0 && GameData.currentLevel != 9) {
            if(GameData.bikeUpgrades[GameData.selectedBike] < 3) {
                if(GameCanvas.isKeyPressed(131076L, 131076L)) {
                    GameData.shopRow--;
                    if(GameData.shopRow < 0) {
                        GameData.shopRow = 0;
                    }
                } else if(GameCanvas.isKeyPressed(262400L, 262400L)) {
                    GameData.shopRow++;
                    if(GameData.shopRow > 1) {
                        GameData.shopRow = 1;
                    }
                }
            } else {
                GameData.shopRow = 0;
            }
        }
        // Back stops both purchase sounds, resets the level description scroll and returns to
        // state 60.
        if(GameCanvas.isKeyPressed(8192L, 8192L)) {
            Util.stopSound(8215);
            Util.stopSound(8206);

            scrollOffset = 0;
            GameCanvas.setState(60);
        }

        // Recomputed every frame so the corner keys follow changes in cash, row and slide.
        updateSoftKeys();
    }

    /**
     * Draws the bike shop. This includes a diagonal carousel of five bikes, the bike name panel,
     * up/down row arrows and price or tier text. It also draws the cash and star totals, four stat
     * bars with an upgrade preview on row 1, and the corner keys.
     */
    static void paintGameplay(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        Util.setFont(1);
        g.setColor(0x70f11);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        GameCanvas.sprites[49].draw(g, 0, GameCanvas.width, 0, 0);
        int k = 0;
        int l = 0;
        // The slide offset k = (5 - scrollFrames) × scrollStep applies to both axes, moving the
        // whole diagonal: at scrollFrames 3 and step 9 it is 18 pixels.
        if(GameData.scrollFrames > 0)
            k = l = (5 - GameData.scrollFrames) * GameData.scrollStep;
        if(GameData.currentLevel != 9) {
            // The far-left slot (selected - 2) is drawn only while the carousel slides right, to
            // fill the gap that opens. Its index wraps, so -1 gives 6 and -2 gives 5.
            if(k > 0) {
                GameCanvas.sprites[48].setPalette(1);
                int i1;
                if(GameData.selectedBike - 2 == -1) {
                    i1 = 6;
                } else if(GameData.selectedBike - 2 < -1) {
                    i1 = 5;
                } else {
                    i1 = GameData.selectedBike - 2;
                }
                GameCanvas.sprites[48].draw(g, i1, GameCanvas.width - 88 - 90 + k, k + 2, 0);
                // Frame 8 is laid over any bike whose star requirement exceeds the score.
                if(GameData.bikeStarsNeeded[i1] > score) {
                    GameCanvas.sprites[48].draw(g, 8, GameCanvas.width - 88 - 90 + k, k + 2, 0);
                }
            }
            // Slots step 45 pixels right and 45 down, from selected - 1 to selected + 2. Palette 0
            // marks the bike in focus; on the last slide frame (scrollFrames 1) it moves to the
            // target bike.
            int j1 = GameData.selectedBike - 1 >= 0 ? GameData.selectedBike - 1 : 6;
            if(GameData.scrollFrames > 0 && GameData.scrollFrames < 2 && GameData.targetBike == j1) {
                GameCanvas.sprites[48].setPalette(0);
            } else {
                GameCanvas.sprites[48].setPalette(1);
            }
            GameCanvas.sprites[48].draw(g, j1, GameCanvas.width - 88 - 45 + k, l + 47, 0);
            if(GameData.bikeStarsNeeded[j1] > score)
            {
                GameCanvas.sprites[48].draw(g, 8, GameCanvas.width - 88 - 45 + k, l + 47, 0);
            }
            if(GameData.scrollFrames > 0 && GameData.scrollFrames < 2 && GameData.targetBike != GameData.selectedBike) {
                GameCanvas.sprites[48].setPalette(1);
            } else {
                GameCanvas.sprites[48].setPalette(0);
            }
            GameCanvas.sprites[48].draw(g, GameData.selectedBike, GameCanvas.width - 88 + k, l + 92, 0);
            if(GameData.bikeStarsNeeded[GameData.selectedBike] > score)
            {
                GameCanvas.sprites[48].draw(g, 8, GameCanvas.width - 88 + k, l + 92, 0);
            }
            int k1 = GameData.selectedBike + 1 >= 7 ? 0 : GameData.selectedBike + 1;
            if(GameData.scrollFrames > 0 && GameData.scrollFrames < 2 && GameData.targetBike == k1) {
                GameCanvas.sprites[48].setPalette(0);
            } else {
                GameCanvas.sprites[48].setPalette(1);
            }
            GameCanvas.sprites[48].draw(g, k1, GameCanvas.width - 88 + 45 + k, l + 137, 0);
            if(GameData.bikeStarsNeeded[k1] > score) {
                GameCanvas.sprites[48].draw(g, 8, GameCanvas.width - 88 + 45 + k, l + 137, 0);
            }
            GameCanvas.sprites[48].setPalette(1);
            int l1;
            // selected + 2 wraps 7 to 0 and 8 to 1.
            if(GameData.selectedBike + 2 == 7) {
                l1 = 0;
            } else if(GameData.selectedBike + 2 > 7) {
                l1 = 1;
            } else {
                l1 = GameData.selectedBike + 2;
            }
            GameCanvas.sprites[48].draw(g, l1, GameCanvas.width - 88 + 90 + k, l + 182, 0);
            if(GameData.bikeStarsNeeded[l1] > score) {
                GameCanvas.sprites[48].draw(g, 8, GameCanvas.width - 88 + 90 + k, l + 182, 0);
            }
        } else {
            // Level 9 shows only frame 7, in the center slot.
            GameCanvas.sprites[48].setPalette(0);
            GameCanvas.sprites[48].draw(g, 7, GameCanvas.width - 88 + k, l + 92, 0);
        }
        // l2 centers the panels on frame 36's width. The name panel's top is the screen height
        // minus frames 46, 43, 38 and 0 and another 40 pixels; everything below is stacked from
        // that point.
        int l2 = (GameCanvas.width - GameCanvas.sprites[50].frameWidth(36)) / 2;
        GameCanvas.sprites[50].draw(g, 36, l2, 8, 0);
        if(GameData.currentLevel != 9) {
            GameCanvas.sprites[50].draw(g, 39, l2, GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40, 0);
            int i3 = (GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(6)) / 2;
            if((TouchInput.pressTime >= 0 && 6 == TouchInput.pressedZone) || (TouchInput.pressTime < 0 && 6 == TouchInput.releasedZone)) {
                GameCanvas.sprites[50].draw(g, 68, l2 + 2 * GameCanvas.sprites[50].frameWidth(6), GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 + i3, 0);
            } else {
                GameCanvas.sprites[50].draw(g, 6, l2 + 2 * GameCanvas.sprites[50].frameWidth(6), GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 + i3, 0);
            }
            if((TouchInput.pressTime >= 0 && 7 == TouchInput.pressedZone) || (TouchInput.pressTime < 0 && 7 == TouchInput.releasedZone)) {
                GameCanvas.sprites[50].draw(g, 69, l2 + GameCanvas.sprites[50].frameWidth(38) - 2 * GameCanvas.sprites[50].frameWidth(6), GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 + i3, 0);
            } else {
                GameCanvas.sprites[50].draw(g, 7, l2 + GameCanvas.sprites[50].frameWidth(38) - 2 * GameCanvas.sprites[50].frameWidth(6), GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 + i3, 0);
            }
        } else {
            GameCanvas.sprites[50].draw(g, 39, l2, GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40, 0);
        }
        GameCanvas.sprites[50].draw(g, 43, l2, GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 + GameCanvas.sprites[50].frameHeight(38) + 10, 0);
        // Frame 46 is shown when row 0 holds an unowned bike, or when row 1 still has a tier to
        // buy.
        if(GameData.currentLevel != 9 && ((GameData.shopRow == 0 && GameData.bikeUpgrades[GameData.selectedBike] <= 0) || (GameData.shopRow == 1 && GameData.bikeUpgrades[GameData.selectedBike] < 3))) {
            GameCanvas.sprites[50].draw(g, 46, (GameCanvas.width - GameCanvas.sprites[50].frameWidth(46)) / 2, GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - 10, 0);
        }
        // For owned bikes below level 3, a down arrow shows on row 0 and an up arrow on row 1: the
        // two moves updateGameplay allows.
        if(GameData.bikeUpgrades[GameData.selectedBike] > 0 && GameData.bikeUpgrades[GameData.selectedBike] < 3 && GameData.currentLevel != 9) {
            if(1 != GameData.shopRow) {
                if((TouchInput.pressTime >= 0 && 4 == TouchInput.pressedZone) || (TouchInput.pressTime < 0 && 4 == TouchInput.releasedZone)) {
                    GameCanvas.sprites[50].draw(g, 63, GameCanvas.sprites[50].frameWidth(41) / 2 + GameCanvas.sprites[50].frameWidth(0), GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 + GameCanvas.sprites[50].frameHeight(38) + 10 + GameCanvas.sprites[50].frameHeight(43) + GameCanvas.sprites[50].frameHeight(0) + 10, 0);
                } else {
                    GameCanvas.sprites[50].draw(g, 1, GameCanvas.sprites[50].frameWidth(41) / 2 + GameCanvas.sprites[50].frameWidth(0), GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 + GameCanvas.sprites[50].frameHeight(38) + 10 + GameCanvas.sprites[50].frameHeight(43) + GameCanvas.sprites[50].frameHeight(0) + 10, 0);
                }
            }
            if(1 == GameData.shopRow) {
                if((TouchInput.pressTime >= 0 && 3 == TouchInput.pressedZone) || (TouchInput.pressTime < 0 && 3 == TouchInput.releasedZone)) {
                    GameCanvas.sprites[50].draw(g, 62, GameCanvas.sprites[50].frameWidth(41) / 2 + GameCanvas.sprites[50].frameWidth(0), GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 - GameCanvas.sprites[50].frameHeight(0) - 10, 0);
                } else {
                    GameCanvas.sprites[50].draw(g, 0, GameCanvas.sprites[50].frameWidth(41) / 2 + GameCanvas.sprites[50].frameWidth(0), GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 - GameCanvas.sprites[50].frameHeight(0) - 10, 0);
                }
            }
        }
        int l4;
        int i5;
        short word1;
        short word2;
        // l4 sums the first three stats of the current tier, max(0, upgrades - 1), and drives one
        // bar; stats 3, 4 and 5 drive the other three. On level 9 each of the first three stats
        // becomes s × 512, and stat 3 gets 20 added, as in the race setup.
        if(GameData.currentLevel != 9) {
            l4 = GameData.bikeStats[GameData.selectedBike][0 >= GameData.bikeUpgrades[GameData.selectedBike] - 1 ? 0 : GameData.bikeUpgrades[GameData.selectedBike] - 1][0] + GameData.bikeStats[GameData.selectedBike][0 >= GameData.bikeUpgrades[GameData.selectedBike] - 1 ? 0 : GameData.bikeUpgrades[GameData.selectedBike] - 1][1] + GameData.bikeStats[GameData.selectedBike][0 >= GameData.bikeUpgrades[GameData.selectedBike] - 1 ? 0 : GameData.bikeUpgrades[GameData.selectedBike] - 1][2];
            i5 = GameData.bikeStats[GameData.selectedBike][0 >= GameData.bikeUpgrades[GameData.selectedBike] - 1 ? 0 : GameData.bikeUpgrades[GameData.selectedBike] - 1][3];
            word1 = GameData.bikeStats[GameData.selectedBike][0 >= GameData.bikeUpgrades[GameData.selectedBike] - 1 ? 0 : GameData.bikeUpgrades[GameData.selectedBike] - 1][4];
            word2 = GameData.bikeStats[GameData.selectedBike][0 >= GameData.bikeUpgrades[GameData.selectedBike] - 1 ? 0 : GameData.bikeUpgrades[GameData.selectedBike] - 1][5];
        } else {
            l4 = (GameData.bikeStats[6][2][0] << 10 << 4) / 16 / 2 + (GameData.bikeStats[6][2][1] << 10 << 4) / 16 / 2 + (GameData.bikeStats[6][2][2] << 10 << 4) / 16 / 2;
            i5 = GameData.bikeStats[6][2][3] + 20;
            word1 = GameData.bikeStats[6][2][4];
            word2 = GameData.bikeStats[6][2][5];
        }
        g.setColor(0xff0000);
        if(GameData.shopRow == 0) {
            Util.setTextColor(0);
            GameCanvas.sprites[50].draw(g, 40, l2, GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40, 0);
            // On row 0 an unowned bike shows string 120 with the number of stars needed (only when
            // stars are short). The next line shows string 116, then the price and string 118.
            if(GameData.bikeUpgrades[GameData.selectedBike] <= 0 && GameData.currentLevel != 9) {
                if(GameData.bikeStarsNeeded[GameData.selectedBike] > score) {
                    Util.drawString(g, new StringBuffer().append(Util.getString(120)).append(" ").append(GameData.bikeStarsNeeded[GameData.selectedBike]).toString(), 70, GameCanvas.height - 2 * Util.fontHeight - 10 - 2, 0);
                }
                Util.drawText(g, 116, 70, GameCanvas.height - 2 * Util.fontHeight - 10 - 2 + Util.fontHeight, 0);
                Util.drawString(g, new StringBuffer().append(" ").append(GameData.bikePrices[GameData.selectedBike][0]).append(" ").append(Util.getString(118)).toString(), 70 + Util.stringWidth(116), GameCanvas.height - 2 * Util.fontHeight - 10 - 2 + Util.fontHeight, 0);
            }
        } else {
            Util.setTextColor(0);
            if(GameData.shopRow == 1 && GameData.bikeUpgrades[GameData.selectedBike] < 3) {
                // On row 1 the tier name is string 122 + (u - 1), with the price of tier u beneath
                // it.
                Util.drawText(g, 122 + (GameData.bikeUpgrades[GameData.selectedBike] - 1), 70, GameCanvas.height - 2 * Util.fontHeight - 10 - 2, 0);
                Util.drawText(g, 116, 70, GameCanvas.height - 2 * Util.fontHeight - 10 - 2 + Util.fontHeight, 0);
                Util.drawString(g, new StringBuffer().append(" ").append(GameData.bikePrices[GameData.selectedBike][GameData.bikeUpgrades[GameData.selectedBike]]).append(" ").append(Util.getString(118)).toString(), 70 + Util.stringWidth(116), GameCanvas.height - 2 * Util.fontHeight - 10 - 2 + Util.fontHeight, 0);
            }
        }
        // The name panel's text color changes with the focused row.
        if(GameData.shopRow == 0) {
            Util.setTextColor(1);
        } else {
            Util.setTextColor(0);
        }
        if(GameData.currentLevel != 9) {
            Util.drawText(g, 108 + GameData.selectedBike, l2 + GameCanvas.sprites[50].frameWidth(38) / 2, GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 + (GameCanvas.sprites[50].frameHeight(38) - Util.fontHeight) / 2, 17);
        } else {
            Util.drawText(g, 115, l2 + GameCanvas.sprites[50].frameWidth(38) / 2, GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 + (GameCanvas.sprites[50].frameHeight(38) - Util.fontHeight) / 2, 17);
        }
        Util.setTextColor(0);
        // Top bar: string 117 followed by the cash, then the star label at x 150 followed by the
        // score.
        Util.drawText(g, 117, 20, 8 + (GameCanvas.sprites[50].frameHeight(36) - Util.fontHeight) / 2, 0);
        Util.drawString(g, new StringBuffer().append(" ").append(GameData.cash).toString(), 20 + Util.stringWidth(117), 8 + (GameCanvas.sprites[50].frameHeight(36) - Util.fontHeight) / 2, 0);
        Util.drawString(g, new StringBuffer().append(" ").append(Util.getString(121)).append(" ").append(":").toString(), 150, 8 + (GameCanvas.sprites[50].frameHeight(36) - Util.fontHeight) / 2, 0);
        Util.drawString(g, new StringBuffer().append("   ").append(score).toString(), 150 + Util.stringWidth(121) + Util.textWidth("  "), 8 + (GameCanvas.sprites[50].frameHeight(36) - Util.fontHeight) / 2, 0);
        // Each bar's width is (w + 2w(v - min) / max(1, max - min)) / 3, where w is frame 8's
        // width, so the minimum shows a third of the bar and the maximum all of it. With w = 90,
        // min 10, max 30 and v = 20: (90 + 180 × 10 / 20) / 3 = 60. The max(1, …) guard stops a
        // zero range from dividing by zero.
        g.setColor(0xff);
        if(GameData.shopRow == 1) {
            Util.setTextColor(1);
            // On row 1 the empty bars (frames 45 and 44) are drawn first. When the next tier is
            // affordable, frame 9, clipped to that tier's value, goes under the current frame-8
            // bar, so the gain shows beyond it.
            g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
            GameCanvas.sprites[50].draw(g, 45, 7, GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 + GameCanvas.sprites[50].frameHeight(38) + 10 + 22, 0);
            GameCanvas.sprites[50].draw(g, 44, l2, GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 + GameCanvas.sprites[50].frameHeight(38) + 10, 0);
            if(GameData.bikeUpgrades[GameData.selectedBike] < 3 && GameData.cash >= GameData.bikePrices[GameData.selectedBike][GameData.bikeUpgrades[GameData.selectedBike]]) {
                int j6 = GameData.bikeStats[GameData.selectedBike][GameData.bikeUpgrades[GameData.selectedBike]][0] + GameData.bikeStats[GameData.selectedBike][GameData.bikeUpgrades[GameData.selectedBike]][1] + GameData.bikeStats[GameData.selectedBike][GameData.bikeUpgrades[GameData.selectedBike]][2];
                int i7 = (GameCanvas.sprites[50].frameWidth(8) + 2 * GameCanvas.sprites[50].frameWidth(8) * (j6 - GameData.minTotal) / (1 >= GameData.maxTotal - GameData.minTotal ? 1 : GameData.maxTotal - GameData.minTotal)) / 3;
                g.setClip(7, GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 + GameCanvas.sprites[50].frameHeight(38) + 10 + 22, i7, GameCanvas.sprites[50].frameWidth(8));
                GameCanvas.sprites[50].draw(g, 9, 7, GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 + GameCanvas.sprites[50].frameHeight(38) + 10 + 22, 0);
            }
        }
        g.setColor(0xff);
        // Labels 124 to 127 sit one font height above their bars, and the bars are 25 pixels
        // apart.
        Util.drawText(g, 124, 16, GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 + GameCanvas.sprites[50].frameHeight(38) + 10 + 22 - Util.fontHeight - 1, 0);
        int j5 = (GameCanvas.sprites[50].frameWidth(8) + 2 * GameCanvas.sprites[50].frameWidth(8) * (l4 - GameData.minTotal) / (1 >= GameData.maxTotal - GameData.minTotal ? 1 : GameData.maxTotal - GameData.minTotal)) / 3;
        g.setClip(7, GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 + GameCanvas.sprites[50].frameHeight(38) + 10 + 22, j5, GameCanvas.sprites[50].frameWidth(8));
        GameCanvas.sprites[50].draw(g, 8, 7, GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 + GameCanvas.sprites[50].frameHeight(38) + 10 + 22, 0);
        Util.setTextColor(0);
        if(GameData.shopRow == 1) {
            Util.setTextColor(1);
            g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
            GameCanvas.sprites[50].draw(g, 45, 7, GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 + GameCanvas.sprites[50].frameHeight(38) + 10 + 22 + 25, 0);
            if(GameData.bikeUpgrades[GameData.selectedBike] < 3 && GameData.cash >= GameData.bikePrices[GameData.selectedBike][GameData.bikeUpgrades[GameData.selectedBike]]) {
                short word3 = GameData.bikeStats[GameData.selectedBike][GameData.bikeUpgrades[GameData.selectedBike]][3];
                int k6 = (GameCanvas.sprites[50].frameWidth(8) + 2 * GameCanvas.sprites[50].frameWidth(8) * (word3 - GameData.minStat3) / (1 >= GameData.maxStat3 - GameData.minStat3 ? 1 : GameData.maxStat3 - GameData.minStat3)) / 3;
                g.setClip(7, GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 + GameCanvas.sprites[50].frameHeight(38) + 10 + 22 + 25, k6, GameCanvas.sprites[50].frameWidth(8));
                GameCanvas.sprites[50].draw(g, 9, 7, GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 + GameCanvas.sprites[50].frameHeight(38) + 10 + 22 + 25, 0);
            }
        }
        g.setColor(0xff);
        Util.drawText(g, 125, 16, GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 + GameCanvas.sprites[50].frameHeight(38) + 10 + 22 - Util.fontHeight - 1 + 25, 0);
        int k7 = (GameCanvas.sprites[50].frameWidth(8) + 2 * GameCanvas.sprites[50].frameWidth(8) * (i5 - GameData.minStat3) / (1 >= GameData.maxStat3 - GameData.minStat3 ? 1 : GameData.maxStat3 - GameData.minStat3)) / 3;
        g.setClip(7, GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 + GameCanvas.sprites[50].frameHeight(38) + 10 + 22 + 25, k7, GameCanvas.sprites[50].frameWidth(8));
        GameCanvas.sprites[50].draw(g, 8, 7, GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 + GameCanvas.sprites[50].frameHeight(38) + 10 + 22 + 25, 0);
        Util.setTextColor(0);
        if(GameData.shopRow == 1) {
            Util.setTextColor(1);
            g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
            GameCanvas.sprites[50].draw(g, 45, 7, GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 + GameCanvas.sprites[50].frameHeight(38) + 10 + 22 + 50, 0);
            if(GameData.bikeUpgrades[GameData.selectedBike] < 3 && GameData.cash >= GameData.bikePrices[GameData.selectedBike][GameData.bikeUpgrades[GameData.selectedBike]]) {
                short word4 = GameData.bikeStats[GameData.selectedBike][GameData.bikeUpgrades[GameData.selectedBike]][4];
                int l6 = (GameCanvas.sprites[50].frameWidth(8) + 2 * GameCanvas.sprites[50].frameWidth(8) * (word4 - GameData.minStat4) / (1 >= GameData.maxStat4 - GameData.minStat4 ? 1 : GameData.maxStat4 - GameData.minStat4)) / 3;
                g.setClip(7, GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 + GameCanvas.sprites[50].frameHeight(38) + 10 + 22 + 50, l6, GameCanvas.sprites[50].frameWidth(8));
                GameCanvas.sprites[50].draw(g, 9, 7, GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 + GameCanvas.sprites[50].frameHeight(38) + 10 + 22 + 50, 0);
            }
        }
        g.setColor(0xff);
        Util.drawText(g, 126, 16, GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 + GameCanvas.sprites[50].frameHeight(38) + 10 + 22 - Util.fontHeight - 1 + 50, 0);
        int l7 = (GameCanvas.sprites[50].frameWidth(8) + 2 * GameCanvas.sprites[50].frameWidth(8) * (word1 - GameData.minStat4) / (1 >= GameData.maxStat4 - GameData.minStat4 ? 1 : GameData.maxStat4 - GameData.minStat4)) / 3;
        g.setClip(7, GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 + GameCanvas.sprites[50].frameHeight(38) + 10 + 22 + 50, l7, GameCanvas.sprites[50].frameWidth(8));
        GameCanvas.sprites[50].draw(g, 8, 7, GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 + GameCanvas.sprites[50].frameHeight(38) + 10 + 22 + 50, 0);
        Util.setTextColor(0);
        if(GameData.shopRow == 1) {
            Util.setTextColor(1);
            g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
            GameCanvas.sprites[50].draw(g, 45, 7, GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 + GameCanvas.sprites[50].frameHeight(38) + 10 + 22 + 75, 0);
            if(GameData.bikeUpgrades[GameData.selectedBike] < 3 && GameData.cash >= GameData.bikePrices[GameData.selectedBike][GameData.bikeUpgrades[GameData.selectedBike]]) {
                short word5 = GameData.bikeStats[GameData.selectedBike][GameData.bikeUpgrades[GameData.selectedBike]][5];
                int i8 = (GameCanvas.sprites[50].frameWidth(8) + 2 * GameCanvas.sprites[50].frameWidth(8) * (word5 - GameData.minStat5) / (1 >= GameData.maxStat5 - GameData.minStat5 ? 1 : GameData.maxStat5 - GameData.minStat5)) / 3;
                g.setClip(7, GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 + GameCanvas.sprites[50].frameHeight(38) + 10 + 22 + 75, i8, GameCanvas.sprites[50].frameWidth(8));
                GameCanvas.sprites[50].draw(g, 9, 7, GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 + GameCanvas.sprites[50].frameHeight(38) + 10 + 22 + 75, 0);
            }
        }
        Util.drawText(g, 127, 16, GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 + GameCanvas.sprites[50].frameHeight(38) + 10 + 22 - Util.fontHeight - 1 + 75, 0);
        int i9 = (GameCanvas.sprites[50].frameWidth(8) + 2 * GameCanvas.sprites[50].frameWidth(8) * (word2 - GameData.minStat5) / (1 >= GameData.maxStat5 - GameData.minStat5 ? 1 : GameData.maxStat5 - GameData.minStat5)) / 3;
        g.setClip(7, GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 + GameCanvas.sprites[50].frameHeight(38) + 10 + 22 + 75, i9, GameCanvas.sprites[50].frameWidth(8));
        GameCanvas.sprites[50].draw(g, 8, 7, GameCanvas.height - GameCanvas.sprites[50].frameHeight(46) - GameCanvas.sprites[50].frameHeight(43) - GameCanvas.sprites[50].frameHeight(38) - GameCanvas.sprites[50].frameHeight(0) - 40 + GameCanvas.sprites[50].frameHeight(38) + 10 + 22 + 75, 0);
        // Clipping is reset before the corner keys, which draw at the screen edges.
        g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        paintTabIcon(g, 0, leftSoftKey);
        paintTabIcon(g, 2, rightSoftKey);
    }

    /**
     * Measures string id in lines of the given width, and how many lines fit in the given pixel
     * height (the third parameter is a height): 60 pixels at a 15-pixel font give 4 lines.
     * Scrolling restarts at the top.
     */
    static void setScrollRange(int id, int width, int contentW) {
        totalHeight = Util.countLines(id, width);
        pageLines = contentW / Util.fontHeight;
        scrollOffset = 0;
    }


    /**
     * Starts the splash: an animation of sprite 45 centered at (width >> 1, height >> 1), the
     * countdown at 595, and fadeColor at -1 so the first paint fills the fade tile.
     */
    public static void startLoadingScreen() {
        GameCanvas.splashAnimation = new Animation(GameCanvas.sprites[45]);
        GameCanvas.splashAnimation.setSequence((short)0);
        GameCanvas.splashAnimation.setPosition(GameCanvas.width >> 1, GameCanvas.height >> 1);
        splashTimer = 595;
        fadeColor = -1;
        TouchInput.reset();
    }

    public static void updateSplash()
    {
        boolean transitionReady = false;
        
        // Counts down by 10 per call. From 595 the 60th call reaches -5, which ends the splash.
        splashTimer -= 10;
        if(splashTimer < 0)
        {
            fadeBuffer = null;
            splashTimer = 595;
            fadeColor = -1;
            transitionReady = true;
        }
        
        if(transitionReady)
        {
            // The sprite and its animation are dropped to free memory before switching to state
            // 40.
            GameCanvas.splashAnimation = null;
            GameCanvas.sprites[45] = null;
            GameCanvas.setState(40);
        }
    }

    /**
     * Paints the splash on white and covers the sprite with a white overlay whose alpha follows
     * the countdown, tile by tile.
     */
    public static void paintSplash(Graphics g)
    {
        final int SCREEN_BG = 0xffffff;
        final int SPLASH_INTERVAL = 300;
        final int MAX_ALPHA = 254;
        final int TILE_SIZE = 64;
        
        if(GameCanvas.splashAnimation == null) {
            return;
        }
        
        g.setColor(SCREEN_BG);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        GameCanvas.splashAnimation.paint(g);
        
        // the white overlay alpha ramps up and down every interval
        boolean reverse = (splashTimer / SPLASH_INTERVAL & 1) == 0;
        // Alpha is the timer's position within its 300-step interval, reversed in even intervals.
        // Timer 595 gives 295 (capped to 254), falling to 0 at 300. Then 299 gives 1, rising
        // toward 300 (capped) at 0. So the sprite fades in from white and then back out.
        int alpha = splashTimer % SPLASH_INTERVAL;
        if (reverse) {
            alpha = SPLASH_INTERVAL - alpha;
        }
        if (alpha > MAX_ALPHA) {
            alpha = MAX_ALPHA;
        }
        
        // Alpha goes in the top byte of an otherwise white ARGB value.
        int overlayColor = alpha << 24 | 0xffffff;
        
        // The animation position is in 10-bit fixed point: shifting by 10 gives pixels, and
        // subtracting frame 0's pivot gives the sprite's top-left corner.
        int spriteX1 = (GameCanvas.splashAnimation.x >> 10) - GameCanvas.splashAnimation.sheet.pivotX(0);
        int spriteY1 = (GameCanvas.splashAnimation.y >> 10) - GameCanvas.splashAnimation.sheet.pivotY(0);
        short spriteW = GameCanvas.sprites[45].frameWidths[0];
        short spriteH = GameCanvas.sprites[45].frameHeights[0];
        
        if(fadeBuffer == null)
        {
            fadeBuffer = new int[TILE_SIZE * TILE_SIZE];
            fadeColor = -1;
        }
        // The 4096-entry tile is refilled only when the overlay color changes.
        if(fadeColor != overlayColor)
        {
            for(int b = 0; b < TILE_SIZE * TILE_SIZE; b++)
            {
                fadeBuffer[b] = overlayColor;
            }
            fadeColor = overlayColor;
        }
        
        // The overlay is stamped in 64-pixel tiles over the sprite's box. A 150-pixel width needs
        // 150 / 64 + 1 = 3 columns, and deltaX cuts the last one to 22 pixels. drawRGB with
        // processAlpha true blends the tile rather than copying it.
        int horizontalSize = spriteW / TILE_SIZE + 1;
        int verticalSize = spriteH / TILE_SIZE + 1;
        int drawX = spriteX1;
        int deltaX = TILE_SIZE;
        
        for(int i = 0; i < horizontalSize; i++)
        {
            if(spriteX1 + spriteW < drawX + deltaX)
            {
                deltaX = spriteX1 + spriteW - drawX;
            }
            int drawY = spriteY1;
            int deltaY = TILE_SIZE;
            for(int k = 0; k < verticalSize; k++)
            {
                if(spriteY1 + spriteH < drawY + deltaY)
                {
                    deltaY = spriteY1 + spriteH - drawY;
                }
                g.drawRGB(fadeBuffer, 0, TILE_SIZE, drawX, drawY, deltaX, deltaY, true);
                drawY += TILE_SIZE;
            }
            
            drawX += TILE_SIZE;
        }
    }
    
    /**
     * Sets up the intro the same way as the splash, using sprite 51.
     */
    public static void startIntro() {
        GameCanvas.introAnimation = new Animation(GameCanvas.sprites[51]);
        GameCanvas.introAnimation.setSequence((short)0);
        GameCanvas.introAnimation.setPosition(GameCanvas.width >> 1, GameCanvas.height >> 1);
        splashTimer = 595;
        fadeColor = -1;
        TouchInput.reset();
    }

    /**
     * Adds the elapsed time passed in until the total exceeds 3000, then frees sprite 51 and moves
     * to state 40. A timer at 0 is set to 1 instead of having the time added.
     */
    public static void updateIntroTimer(long time)
    {
        boolean transitionReady = false;
        if(splashTimer == 0)
        {
            splashTimer = 1;
        } else
        {
            splashTimer += time;
        }

        final int TITLE_DURATION = 3000;
        if(splashTimer > TITLE_DURATION)
        {
            splashTimer = 0;
            transitionReady = true;
        }
        if(transitionReady) {
        	GameCanvas.introAnimation = null;
        	GameCanvas.sprites[51] = null;
        	GameCanvas.setState(40);
        }
    }

    /**
     * Paints the intro animation.
     */
    static void paintIntro(Graphics g)
    {
        if(GameCanvas.introAnimation != null)
        {
            g.setColor(0x2878a8);
            g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
            // Recentered on each paint so that it follows the current screen size.
            GameCanvas.introAnimation.setPosition(GameCanvas.width >> 1, GameCanvas.height >> 1);
            GameCanvas.introAnimation.paint(g);
            // Frame 1 is drawn centered at the top, over the animation.
            GameCanvas.sprites[51].draw(g, 1, (GameCanvas.width - GameCanvas.sprites[51].frameWidths[1]) / 2, 0, 0);
        }
    }

    /**
     * Loads sprite 51's definition from the sprite file and then its image from the image file,
     * closing one file before opening the other. Then starts the title animation centered on
     * screen.
     */
    public static void startTitle() {
        ResourceFile.open("s", Util.spriteFile);
        byte[] abyte0 = ResourceFile.read(51);

        GameCanvas.sprites[51] = new SpriteSheet();
        GameCanvas.sprites[51].load(abyte0, 0);
        ResourceFile.close();
        ResourceFile.open("i", Util.imageFile);
        byte[] abyte1 = ResourceFile.read(51);
        GameCanvas.sprites[51].loadImage(abyte1);
        ResourceFile.close();
        GameCanvas.titleAnimation = new Animation(GameCanvas.sprites[51]);
        GameCanvas.titleAnimation.setSequence((short)0);
        GameCanvas.titleAnimation.setPosition(GameCanvas.width >> 1, GameCanvas.height >> 1);
        TouchInput.reset();
    }

    /**
     * Advances the title animation and adds up elapsed time. Past 3000 it frees sprite 51, opens
     * menu 2 and starts the looping sound 32773.
     */
    public static void updateTitle(long n)
    {
        GameCanvas.titleAnimation.update();
        boolean resetToFrame1 = false;
        if(splashTimer == 0)
        {
            splashTimer = 1;
        } else
        {
            splashTimer += n;
        }

        final int TITLE_DURATION = 3000;
        if(splashTimer > TITLE_DURATION)
        {
            splashTimer = 0;
            resetToFrame1 = true;
        }
        if(resetToFrame1) {
        	GameCanvas.titleAnimation = null;
        	GameCanvas.sprites[51] = null;
        	enterMenu(2);
            Util.playSound(32773, -1);
        }
    }

    /**
     * Paints the title animation.
     */
    static void paintTitle(Graphics g)
    {
        if(GameCanvas.titleAnimation != null)
        {
            g.setColor(0x2878a8);
            g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
            GameCanvas.titleAnimation.setPosition(GameCanvas.width >> 1, GameCanvas.height >> 1);
            GameCanvas.titleAnimation.paint(g);
            GameCanvas.sprites[51].draw(g, 1, (GameCanvas.width - GameCanvas.sprites[51].frameWidths[1]) / 2, 0, 0);
        }
        // Leaves font 2 and color 0 set for whatever draws next.
        Util.setFont(2);
        Util.setTextColor(0);
    }
    
    /**
     * Steps selectedOption through 0..3 with wraparound, repeating the step while it lands on 3,
     * so 3 is skipped: up from 2 gives 0, and down from 0 gives 2.
     */
    private static void cycleMenuSelection(boolean cycleUp) {
        boolean isOnTrapdoorLevel = false;
        while (!isOnTrapdoorLevel) {
            if(cycleUp) {
                selectedOption++;
                if(selectedOption > 3) {
                    selectedOption = 0;
                }
            } else {
                selectedOption--;
                if(selectedOption < 0) {
                    selectedOption = 3;
                }
            }
            isOnTrapdoorLevel = true;
            if(selectedOption == 3) {
                isOnTrapdoorLevel = false;
            }
        }
        applySelection();
    }

    /**
     * Maps the option to its label string (0→94, 1→95, 2→96, 3→97) and pushes the two sound flags
     * to Util.
     */
    private static void applySelection()
    {
        if(selectedOption == 1)
        {
            menuTextIndex = 95;
        } else if(selectedOption == 2)
        {
            menuTextIndex = 96;
        } else if(selectedOption == 3)
        {
            menuTextIndex = 97;
        } else
        {
            menuTextIndex = 94;
        }
        Util.setSoundOptions(selectedOption == 1 || selectedOption == 3, selectedOption == 2 || selectedOption == 3);
        // A preview plays unless the state is 10 or 90, suppressSound is set, or menu 1 is open in
        // state 50. Option 2 plays 8208 once, and option 1 loops 32773.
        if(GameCanvas.state != 10 && GameCanvas.state != 90 && !suppressSound && !(GameCanvas.state == 50 && currentMenuId == 1))
        {
            if(selectedOption == 2)
            {
                Util.playSound(8208, 1);
            } else
            if(selectedOption == 1)
            {
                Util.playSound(32773, -1);
            }
        }
    }
    
	/**
	 * Writes progress as one binary record and hands it to Util.saveRecord. It returns early when
	 * saving is disabled, or when the flag is set while menu 1 is open in state 50. Any failure is
	 * swallowed, which leaves the old record in place. loadGame reads the same fields in the same
	 * order, so the two must change together.
	 */
	public static void saveGame(boolean noExternal) {
		if (!GameCanvas.saveEnabled || (noExternal && GameCanvas.state == 50 && currentMenuId == 1)) { return; }
		DataOutputStream outStream = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			outStream = new DataOutputStream(baos);
			// Record layout: two bytes (option, slot), an int of cash, ten ints of statistics, a
			// combo byte, seven item bytes, two ints (unlocked level, bike), three flag bytes, two
			// bytes of packed upgrades and one int of packed stars, 71 bytes in all.
			outStream.writeByte(selectedOption);
			outStream.writeByte(savedMenuId);
			outStream.writeInt(GameData.cash);
			outStream.writeInt(GameCanvas.statCollection);
			outStream.writeInt(GameCanvas.statFlips);
			outStream.writeInt(GameCanvas.statRolls);
			outStream.writeInt(GameCanvas.statWheelies);
			outStream.writeInt(GameCanvas.statRpm);
			outStream.writeInt(GameCanvas.statNos);
			outStream.writeInt(GameCanvas.statBrakeNos);
			outStream.writeInt(GameCanvas.statAirTime);
			outStream.writeInt(GameCanvas.statJumpLength);
			outStream.writeInt(GameCanvas.statTotalJumpLength);
			outStream.writeByte(GameCanvas.statCombo);
			for (int i = 0; i < 7; i++)	{
				outStream.writeByte(savedItemStates[i]);
			}
			outStream.writeInt(GameData.unlockedLevel);
			outStream.writeInt(GameData.selectedBike);
			if (GameData.firstLevelUnlocked) {
				outStream.writeByte(1);
			} else {
				outStream.writeByte(0);
			}
			if (GameData.lastLevelUnlocked) {
				outStream.writeByte(1);
			} else { 
				outStream.writeByte(0);
			}
			if (GameData.extraUnlocked) {
				outStream.writeByte(1);
			} else {
				outStream.writeByte(0);
			}
			// bike upgrade levels packed two bits each
			int shift = 0;
			// Each upgrade level fits in two bits, and a byte is flushed after every four bikes,
			// so seven bikes take two bytes. Levels {1, 1, 0, 2} pack to 1 + 4 + 128 = 133.
			byte value = 0;
			for (int i = 0; i < 7; i++) {
				if (8 == shift) {
					shift = 0;
					outStream.writeByte(value);
					value = 0;
				}
				// A value above 3 would spill into the next bike's bits.
				value |= (byte) (GameData.bikeUpgrades[i] << shift);
				shift += 2;
			}
			outStream.writeByte(value);
			// Stars, 0..3, also take two bits each, with level j at bit 2j. Ten levels fill 20
			// bits of the int written after the loop: stars {3, 2, 0, …} give 3 | 2 << 2 = 11.
			int level = 0; 
			for (int j=0; j<10; j++) {
				if (j % 0x10 == 0) {
					level = 0;
				}
				level |= (GameData.levelStars[j] << (2 * (j % 0x10)));
				if ((j % 0x10) == 0xF) {
					outStream.writeInt(level);
				}
			}
			outStream.writeInt(level);
			Util.saveRecord(baos);
		} catch (Throwable exception) {
		} finally {
			try {
				if (null != outStream) {
					outStream.close();
				}
			} catch (Throwable exception) { }
		}
	}

    private static void loadGame() {
    	// Saving is enabled first, so later saveGame calls write even when the record is missing.
    	GameCanvas.saveEnabled = true;
		DataInputStream inputStream = null;
		ByteArrayInputStream bais = Util.loadRecord();
		try {
    		// An absent or empty record resets progress to defaults. A truncated record stops
    		// part-way, is swallowed by the catch, and also resets progress to defaults.
    		if (null != bais && 0 !=  bais.available()) {
				inputStream = new DataInputStream(bais);
				selectedOption = inputStream.readByte();
				// The sound flags are applied as soon as the option is read, before anything that
				// depends on them.
				applySelection();
				savedMenuId = inputStream.readByte();
				GameData.cash = inputStream.readInt();
				GameCanvas.statCollection = inputStream.readInt();
				GameCanvas.statFlips = inputStream.readInt();
				GameCanvas.statRolls = inputStream.readInt();
				GameCanvas.statWheelies = inputStream.readInt();
				GameCanvas.statRpm = inputStream.readInt();
				GameCanvas.statNos = inputStream.readInt();
				GameCanvas.statBrakeNos = inputStream.readInt();
				GameCanvas.statAirTime = inputStream.readInt();
				GameCanvas.statJumpLength = inputStream.readInt();
				GameCanvas.statTotalJumpLength = inputStream.readInt();
				GameCanvas.statCombo = inputStream.readByte();
				savedItemStates = new byte[7];
				for (int i = 0; i < 7; i++)	{
					savedItemStates[i] = inputStream.readByte();
				}
				GameData.unlockedLevel = inputStream.readInt();
				GameData.selectedBike = inputStream.readInt();
				if (0 == inputStream.readByte()) {
					GameData.firstLevelUnlocked = false;
				} else {
					GameData.firstLevelUnlocked = true;
				} 
				
				if (0 == inputStream.readByte()) {
					GameData.lastLevelUnlocked = false;
				} else { 
					GameData.lastLevelUnlocked = true;
				} 
				
				if (0 == inputStream.readByte()) {
					GameData.extraUnlocked = false;
				} else {
					GameData.extraUnlocked = true;
				} 
				
				// shift starts at 8, so the first pass reads a byte; a new byte is read every four
				// bikes, matching saveGame. The & 3 mask also strips the sign extension from
				// readByte.
				int value = 0;
				int shift = 8;
				for (int i = 0; i < 7; i++) {
					if (8 == shift) {
						shift = 0;
						value = inputStream.readByte();
					}
					GameData.bikeUpgrades[i] = (byte) ((value >> shift) & 3);
					shift += 2;
				}
				// score is rebuilt as the star total: an int of 11 gives level 0 three stars and
				// level 1 two, for a score of 5.
				score = 0;
				int level = inputStream.readInt();
				for (int j=0; j<10; j++) {
					GameData.levelStars[j] = 
					(short) ((level >> (j << 1) ) & 3);
					score += GameData.levelStars[j];
				}
				// Achievement flags are not stored, so they restart at zero and updateAchievements
				// derives them again from the loaded statistics.
				achievementFlags = new byte[slotCount];
				for (int j = 0; j < slotCount; j++) {
					achievementFlags[j] = 0x0;
				}
			} else {
				resetGame();
			} 
		} catch (Exception exception) {
			resetGame();
		} finally {
			try	{
				if (null != inputStream) {
					inputStream.close();
				}
			} catch (Throwable exception) { }
		}
    }
    
	/**
	 * Default progress for a new or unreadable record: sound option 0, no slot (-1), no cash or
	 * stars, bikes 0 and 1 owned at level 1, level 1 unlocked and level 0 selected, and all
	 * statistics and flags cleared. Nothing is written here; the next saveGame stores it.
	 */
	private static void resetGame() {
		selectedOption = 0;
		applySelection();
		savedMenuId = -1;
		GameData.cash = 0;
		score = 0;
		for (int i = 0; i < 7; i++) {
			GameData.bikeUpgrades[i] = 0;
		}
		GameData.bikeUpgrades[0] = 1;
		GameData.bikeUpgrades[1] = 1;
		for (int i = 0; i<10; i++) {
			GameData.levelStars[i] = 0;
		}
		GameCanvas.statCollection = 0;
		GameCanvas.statFlips = 0;
		GameCanvas.statRolls = 0;
		GameCanvas.statWheelies = 0;
		GameCanvas.statRpm = 0;
		GameCanvas.statNos = 0;
		GameCanvas.statBrakeNos = 0;
		GameCanvas.statAirTime = 0;
		GameCanvas.statJumpLength = 0; 
		GameCanvas.statTotalJumpLength = 0;
		GameCanvas.statCombo = 0;
		GameData.unlockedLevel = 1;
		GameData.selectedLevel = 0; 
		GameData.currentLevel = 0;
		GameData.selectedBike = 0;
		GameData.firstLevelUnlocked = false;
		GameData.lastLevelUnlocked = false;
		GameData.extraUnlocked = false;
		achievementFlags = new byte[slotCount];
		for (int i = 0; i < slotCount; i++){
			achievementFlags[i] = 0;
		}
		savedItemStates = new byte[7];
		for (int i = 0; i < 7; i++) {
			savedItemStates[i] = 0;
		}
	}

    /**
     * Input for the stats screen. Key 1 opens state 108 and back opens 111; up and down move focus
     * between sections, and left and right move within the focused row.
     */
    static void updateSlotInput()
    {
        if(GameCanvas.isKeyPressed(1L, 1L))
        {
            GameCanvas.setState(108);
            scrollOffset = 0;
        }
        if(GameCanvas.isKeyPressed(8192L, 8192L))
        {
            GameCanvas.setState(111);
        }
        if(GameCanvas.isKeyPressed(131076L, 131076L))
        {
            if(sideIndex > 0)
            {
                sideIndex--;
            } else
            {
                sideIndex = 2;
            }
        }
        if(GameCanvas.isKeyPressed(262400L, 262400L))
        {
            if(sideIndex < 2)
            {
                sideIndex++;
            } else
            {
                sideIndex = 0;
            }
        }
        // Moving left clamps at 0 and pulls the window start back to the selection when the
        // selection leaves the window.
        if(GameCanvas.isKeyPressed(32784L, 32784L))
        {
            if(sideIndex == 1)
            {
                if(menuIndexA > 0)
                {
                    menuIndexA--;
                }
                if(scrollA > menuIndexA)
                {
                    scrollA = menuIndexA;
                }
            }
            if(sideIndex == 2)
            {
                if(menuIndexB > 0)
                {
                    menuIndexB--;
                }
                if(scrollB > menuIndexB)
                {
                    scrollB = menuIndexB;
                }
            }
        }
        // Moving right clamps at the row's last index and pushes the window so the selection is
        // its third entry. With menuIndexA at 6 and scrollA at 2, the window start becomes 6 - 3 +
        // 1 = 4, showing entries 4..6; with 9 entries, the start stops at 6.
        if(GameCanvas.isKeyPressed(65600L, 65600L))
        {
            if(sideIndex == 1)
            {
                if(menuIndexA < listLength - 1)
                {
                    menuIndexA++;
                }
                if((menuIndexA - 3) + 1 > scrollA)
                {
                    scrollA = (menuIndexA - 3) + 1;
                }
            }
            if(sideIndex == 2)
            {
                if(menuIndexB < slotCount - 1)
                {
                    menuIndexB++;
                }
                if((menuIndexB - 3) + 1 > scrollB)
                {
                    scrollB = (menuIndexB - 3) + 1;
                }
            }
        }
    }

    /**
     * Draws the stats screen as four stacked sections: the rank header, the level row, the
     * achievement row and the text box. The leftover height is split into five equal gaps,
     * recomputed inline as (height - level block - header - achievement block - box - 40) / 5.
     */
    static void paintStats(Graphics g) 
    {
        g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        paintBackground(g);
        Util.setTextColor(1);
        int i1 = (GameCanvas.height - (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4) - (GameCanvas.sprites[56].frameHeight(0) + 4) - (2 * (GameCanvas.sprites[57].frameHeight(24) + 10) + 4) - GameCanvas.sprites[50].frameHeight(50) - 40) / 5 + (GameCanvas.sprites[56].frameHeight(0) + 4 - rowHeight) / 2;
        // The rank is min(score, 25) / 5, giving 0..5: 13 stars give rank 2, shown with string 203
        // and frame 2 of sprite 56.
        Util.drawString(g, new StringBuffer().append(Util.getString(200)).append(" - ").append(Util.getString(201 + (score <= 25 ? score : 25) / 5)).toString(), 20, i1, 0);
        int i2 = 0 + (score <= 25 ? score : 25) / 5;
        GameCanvas.sprites[56].draw(g, i2, GameCanvas.width - 20 - GameCanvas.sprites[56].frameWidth(i2), (GameCanvas.height - (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4) - (GameCanvas.sprites[56].frameHeight(0) + 4) - (2 * (GameCanvas.sprites[57].frameHeight(24) + 10) + 4) - GameCanvas.sprites[50].frameHeight(50) - 40) / 5 + (GameCanvas.sprites[56].frameHeight(0) + 4 - GameCanvas.sprites[56].frameHeight(i2)) / 2, 0);
        int i3 = (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4 - (rowHeight + GameCanvas.sprites[56].frameHeight(6))) / 2;
        Util.drawString(g, Util.getString(207), GameCanvas.width >> 1, (GameCanvas.height - (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4) - (GameCanvas.sprites[56].frameHeight(0) + 4) - (2 * (GameCanvas.sprites[57].frameHeight(24) + 10) + 4) - GameCanvas.sprites[50].frameHeight(50) - 40) / 5 + (GameCanvas.sprites[56].frameHeight(0) + 4) + (GameCanvas.height - (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4) - (GameCanvas.sprites[56].frameHeight(0) + 4) - (2 * (GameCanvas.sprites[57].frameHeight(24) + 10) + 4) - GameCanvas.sprites[50].frameHeight(50) - 40) / 5 + i3 - rowHeight, 1);
        int i4 = (GameCanvas.height - (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4) - (GameCanvas.sprites[56].frameHeight(0) + 4) - (2 * (GameCanvas.sprites[57].frameHeight(24) + 10) + 4) - GameCanvas.sprites[50].frameHeight(50) - 40) / 5 + (GameCanvas.sprites[56].frameHeight(0) + 4) + (GameCanvas.height - (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4) - (GameCanvas.sprites[56].frameHeight(0) + 4) - (2 * (GameCanvas.sprites[57].frameHeight(24) + 10) + 4) - GameCanvas.sprites[50].frameHeight(50) - 40) / 5 + rowHeight + i3;
        int i5 = (GameCanvas.width - 3 * GameCanvas.sprites[56].frameWidth(6) - 2 * GameCanvas.sprites[50].frameWidth(6) - 20) / 2;
        // The left arrow appears only when the selection is not at the first entry.
        if(menuIndexA != 0)
        {
            if((TouchInput.pressTime >= 0 && 6 == TouchInput.pressedZone) || (TouchInput.pressTime < 0 && 6 == TouchInput.releasedZone))
            {
                GameCanvas.sprites[50].draw(g, 68, 15, i4, 0);
            } else
            {
                GameCanvas.sprites[50].draw(g, 6, 15, i4, 0);
            }
        }
        int i6 = i5 + (GameCanvas.sprites[50].frameWidth(6) + 5);
        // Entry j shows level j + 1, so the row covers levels 1 to 9, and scrollA at most 6 keeps
        // j + 1 within levelStars. A level with stars shows frame j + 6 and its stars spread
        // evenly, with gap (entry width - 3 star widths) / 4. A level without stars shows sprite
        // 57, frame j + 1.
        for(int j1 = scrollA; j1 < scrollA + 3; j1++)
        {
            if(GameData.levelStars[j1 + 1] > 0)
            {
                GameCanvas.sprites[56].draw(g, j1 + 6, i6, i4, 0);
                int l1 = (GameCanvas.sprites[56].frameWidth(j1 + 6) - 3 * GameCanvas.sprites[56].frameWidth(15)) / 4;
                int starY = i4 + (GameCanvas.sprites[56].frameHeight(j1 + 6) - GameCanvas.sprites[56].frameHeight(15)) / 2;
                for(int k1 = 0; k1 < GameData.levelStars[j1 + 1]; k1++)
                {
                    GameCanvas.sprites[56].draw(g, 15, i6 + 1 + l1 + (l1 + GameCanvas.sprites[56].frameWidth(15)) * k1, starY, 0);
                }

            } else
            {
                GameCanvas.sprites[57].draw(g, j1 + 1, i6, i4, 0);
            }
            // The focus frame is drawn only while the level row has focus.
            if(j1 == menuIndexA && sideIndex == 1)
            {
                GameCanvas.sprites[57].draw(g, 0, i6 - 1, i4 - 1, 0);
            }
            i6 += GameCanvas.sprites[56].frameWidth(6) + 5;
        }

        if(menuIndexA != listLength - 1)
        {
            if((TouchInput.pressTime >= 0 && 7 == TouchInput.pressedZone) || (TouchInput.pressTime < 0 && 7 == TouchInput.releasedZone))
            {              
                GameCanvas.sprites[50].draw(g, 69, GameCanvas.width - 15, i4, 0);
            } else
            {
                GameCanvas.sprites[50].draw(g, 7, GameCanvas.width - 15, i4, 0);
            }
        }

        int i7 = (2 * (GameCanvas.sprites[57].frameHeight(24) + 10) + 4 - (rowHeight + GameCanvas.sprites[56].frameHeight(18))) / 2;
        Util.drawString(g, Util.getString(208), GameCanvas.width >> 1, (GameCanvas.height - (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4) - (GameCanvas.sprites[56].frameHeight(0) + 4) - (2 * (GameCanvas.sprites[57].frameHeight(24) + 10) + 4) - GameCanvas.sprites[50].frameHeight(50) - 40) / 5 + (GameCanvas.sprites[56].frameHeight(0) + 4) + (GameCanvas.height - (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4) - (GameCanvas.sprites[56].frameHeight(0) + 4) - (2 * (GameCanvas.sprites[57].frameHeight(24) + 10) + 4) - GameCanvas.sprites[50].frameHeight(50) - 40) / 5 + (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4) + (GameCanvas.height - (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4) - (GameCanvas.sprites[56].frameHeight(0) + 4) - (2 * (GameCanvas.sprites[57].frameHeight(24) + 10) + 4) - GameCanvas.sprites[50].frameHeight(50) - 40) / 5 + i7 - rowHeight, 1);
        int i8 = (GameCanvas.height - (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4) - (GameCanvas.sprites[56].frameHeight(0) + 4) - (2 * (GameCanvas.sprites[57].frameHeight(24) + 10) + 4) - GameCanvas.sprites[50].frameHeight(50) - 40) / 5 + (GameCanvas.sprites[56].frameHeight(0) + 4) + (GameCanvas.height - (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4) - (GameCanvas.sprites[56].frameHeight(0) + 4) - (2 * (GameCanvas.sprites[57].frameHeight(24) + 10) + 4) - GameCanvas.sprites[50].frameHeight(50) - 40) / 5 + (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4) + (GameCanvas.height - (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4) - (GameCanvas.sprites[56].frameHeight(0) + 4) - (2 * (GameCanvas.sprites[57].frameHeight(24) + 10) + 4) - GameCanvas.sprites[50].frameHeight(50) - 40) / 5 + rowHeight + i7;
        int i13 = i8 + (GameCanvas.sprites[56].frameHeight(16) - GameCanvas.sprites[50].frameHeight(6)) / 2;
        int i10 = (GameCanvas.width - 3 * GameCanvas.sprites[56].frameWidth(18) - 2 * GameCanvas.sprites[50].frameWidth(6) - 40) / 2;
        if(menuIndexB != 0)
        {
            if((TouchInput.pressTime >= 0 && 12 == TouchInput.pressedZone) || (TouchInput.pressTime < 0 && 12 == TouchInput.releasedZone))
            {
                GameCanvas.sprites[50].draw(g, 68, 15, i13, 0);
            } else
            {
                GameCanvas.sprites[50].draw(g, 6, 15, i13, 0);
            }
        }
        int i9 = i10 + (GameCanvas.sprites[50].frameWidth(6) + 10);
        // Earned achievements use sprite 56, frame slot + 16; unearned ones use sprite 57, frame
        // slot + 10. The focused slot adds sprite 57, frame slot + 24. scrollB at most 11 keeps
        // slot below slotCount.
        for(int slot = scrollB; slot < scrollB + 3; slot++)
        {
            if(achievementFlags[slot] > 0)
            {
                GameCanvas.sprites[56].draw(g, slot + 16, i9, i8, 0);
            } else
            {
                GameCanvas.sprites[57].draw(g, slot + 10, i9, i8, 0);
            }
            if(slot == menuIndexB && sideIndex == 2)
            {
                GameCanvas.sprites[57].draw(g, slot + 24, i9, i8, 0);
            }
            i9 += GameCanvas.sprites[56].frameWidth(18) + 10;
        }

        if(menuIndexB != slotCount - 1)
        {
            if((TouchInput.pressTime >= 0 && 13 == TouchInput.pressedZone) || (TouchInput.pressTime < 0 && 13 == TouchInput.releasedZone))
            {
                GameCanvas.sprites[50].draw(g, 69, GameCanvas.width - 15, i13, 0);
            } else
            {
                GameCanvas.sprites[50].draw(g, 7, GameCanvas.width - 15, i13, 0);
            }
        }
        int i11 = (GameCanvas.width - GameCanvas.sprites[50].frameWidth(50)) / 2;
        int i14 = (GameCanvas.height - (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4) - (GameCanvas.sprites[56].frameHeight(0) + 4) - (2 * (GameCanvas.sprites[57].frameHeight(24) + 10) + 4) - GameCanvas.sprites[50].frameHeight(50) - 40) / 5 + (GameCanvas.sprites[56].frameHeight(0) + 4) + (GameCanvas.height - (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4) - (GameCanvas.sprites[56].frameHeight(0) + 4) - (2 * (GameCanvas.sprites[57].frameHeight(24) + 10) + 4) - GameCanvas.sprites[50].frameHeight(50) - 40) / 5 + (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4) + (GameCanvas.height - (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4) - (GameCanvas.sprites[56].frameHeight(0) + 4) - (2 * (GameCanvas.sprites[57].frameHeight(24) + 10) + 4) - GameCanvas.sprites[50].frameHeight(50) - 40) / 5 + (2 * (GameCanvas.sprites[57].frameHeight(24) + 10) + 4) + (GameCanvas.height - (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4) - (GameCanvas.sprites[56].frameHeight(0) + 4) - (2 * (GameCanvas.sprites[57].frameHeight(24) + 10) + 4) - GameCanvas.sprites[50].frameHeight(50) - 40) / 5;
        GameCanvas.sprites[50].draw(g, 50, i11, i14, 0);
        Util.setTextColor(0);
        // The box describes the focused entry: string 215 + slot for achievements, 230 + entry for
        // levels, and rank progress otherwise.
        if(sideIndex == 2)
        {
           Util.drawTextBox(g, 215 + menuIndexB, i11 + 10, i14, GameCanvas.width - 2 * (i11 + 10), 4 * Util.fontHeight, 0, 0);
        } else
        if(sideIndex == 1)
        {
            Util.drawTextBox(g, 230 + menuIndexA, i11 + 10, i14, GameCanvas.width - 2 * (i11 + 10), 4 * Util.fontHeight, 0, 0);
        } else 
        {
            short aword1[];
            // From 25 stars, string 211 is shown. Below that, the stars left to the next rank are
            // 5 - score % 5, e.g. 2 at 13 stars.
            if(score >= 25)
            {
                aword1 = Util.toChars(Util.getString(211));
            } else
            {
                int j1 = 5 - (score % 5);
                aword1 = Util.toChars((new StringBuffer()).append(Util.getString(212)).append(" ").append(j1).append("").append(" ").append(Util.getString(121)).toString());
            }
            Util.drawChars(g, aword1, i11 + 10, i14, GameCanvas.width - 2 * (i11 + 10), 4 * Util.fontHeight, 0);
        }
        int j14 = 0;
        int l14 = 0;
        // Two 2-pixel lines bracket the focused section: j14 lies two pixels above the section and
        // l14 at its bottom edge.
        switch(sideIndex)
        {
        case 0:
            j14 = (GameCanvas.height - (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4) - (GameCanvas.sprites[56].frameHeight(0) + 4) - (2 * (GameCanvas.sprites[57].frameHeight(24) + 10) + 4) - GameCanvas.sprites[50].frameHeight(50) - 40) / 5 - 2;
            l14 = (GameCanvas.height - (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4) - (GameCanvas.sprites[56].frameHeight(0) + 4) - (2 * (GameCanvas.sprites[57].frameHeight(24) + 10) + 4) - GameCanvas.sprites[50].frameHeight(50) - 40) / 5 + (GameCanvas.sprites[56].frameHeight(0) + 4);
            break;

        case 1:
            j14 = (GameCanvas.height - (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4) - (GameCanvas.sprites[56].frameHeight(0) + 4) - (2 * (GameCanvas.sprites[57].frameHeight(24) + 10) + 4) - GameCanvas.sprites[50].frameHeight(50) - 40) / 5 + (GameCanvas.sprites[56].frameHeight(0) + 4) + (GameCanvas.height - (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4) - (GameCanvas.sprites[56].frameHeight(0) + 4) - (2 * (GameCanvas.sprites[57].frameHeight(24) + 10) + 4) - GameCanvas.sprites[50].frameHeight(50) - 40) / 5 - 2;
            l14 = (GameCanvas.height - (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4) - (GameCanvas.sprites[56].frameHeight(0) + 4) - (2 * (GameCanvas.sprites[57].frameHeight(24) + 10) + 4) - GameCanvas.sprites[50].frameHeight(50) - 40) / 5 + (GameCanvas.sprites[56].frameHeight(0) + 4) + (GameCanvas.height - (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4) - (GameCanvas.sprites[56].frameHeight(0) + 4) - (2 * (GameCanvas.sprites[57].frameHeight(24) + 10) + 4) - GameCanvas.sprites[50].frameHeight(50) - 40) / 5 + (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4);
            break;

        case 2:
            j14 = (GameCanvas.height - (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4) - (GameCanvas.sprites[56].frameHeight(0) + 4) - (2 * (GameCanvas.sprites[57].frameHeight(24) + 10) + 4) - GameCanvas.sprites[50].frameHeight(50) - 40) / 5 + (GameCanvas.sprites[56].frameHeight(0) + 4) + (GameCanvas.height - (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4) - (GameCanvas.sprites[56].frameHeight(0) + 4) - (2 * (GameCanvas.sprites[57].frameHeight(24) + 10) + 4) - GameCanvas.sprites[50].frameHeight(50) - 40) / 5 + (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4) + (GameCanvas.height - (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4) - (GameCanvas.sprites[56].frameHeight(0) + 4) - (2 * (GameCanvas.sprites[57].frameHeight(24) + 10) + 4) - GameCanvas.sprites[50].frameHeight(50) - 40) / 5 - 2;
            l14 = (GameCanvas.height - (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4) - (GameCanvas.sprites[56].frameHeight(0) + 4) - (2 * (GameCanvas.sprites[57].frameHeight(24) + 10) + 4) - GameCanvas.sprites[50].frameHeight(50) - 40) / 5 + (GameCanvas.sprites[56].frameHeight(0) + 4) + (GameCanvas.height - (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4) - (GameCanvas.sprites[56].frameHeight(0) + 4) - (2 * (GameCanvas.sprites[57].frameHeight(24) + 10) + 4) - GameCanvas.sprites[50].frameHeight(50) - 40) / 5 + (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4) + (GameCanvas.height - (rowHeight + 3 * (GameCanvas.sprites[56].frameHeight(6) + 5) + 4) - (GameCanvas.sprites[56].frameHeight(0) + 4) - (2 * (GameCanvas.sprites[57].frameHeight(24) + 10) + 4) - GameCanvas.sprites[50].frameHeight(50) - 40) / 5 + (2 * (GameCanvas.sprites[57].frameHeight(24) + 10) + 4);
            break;

        default:
            break;
        }
        g.setColor(0x3affb5);
        g.fillRect(0, j14, GameCanvas.width, 2);
        g.fillRect(0, l14, GameCanvas.width, 2);
        // The back button is frame 8, centered at the bottom, with overlay frame 27 while touch
        // zone 23 is pressed.
        GameCanvas.sprites[53].draw(g, 8, GameCanvas.width / 2, GameCanvas.height, 0);
        if((TouchInput.pressTime >= 0 && 23 == TouchInput.pressedZone) || (TouchInput.pressTime < 0 && 23 == TouchInput.releasedZone))
        {
            GameCanvas.sprites[53].draw(g, 27, GameCanvas.width / 2, GameCanvas.height, 0);
        }
        Util.setTextColor(1);
        Util.drawString(g, Util.getString(296), GameCanvas.width >> 1, GameCanvas.height - 4 * rowHeight / 3, 1);
        paintTabIcon(g, 2, 11);
    }

    /**
     * Sets each achievement flag whose condition holds; nothing here clears a flag. The thresholds
     * are: 200 collections; 200 flips and rolls together; 200 wheelies; 100 each of statNos,
     * statBrakeNos, statAirTime and statRpm; a combo of 5; all seven items with the last level
     * unlocked; levels 4, 7 and 9 unlocked (9 also needs lastLevelUnlocked); and a total jump
     * length of 250000. Slots 11 and 13 share one condition.
     */
    static void updateAchievements() {
   		if (GameCanvas.statCollection >= 200) {
   			achievementFlags[0] = 1;
   		}
   		if (GameCanvas.statFlips + GameCanvas.statRolls >= 200) {
   			achievementFlags[1] = 1;
   		}
		if (GameCanvas.statWheelies >= 200) {
			achievementFlags[2] = 1;
		}
   		if (GameCanvas.statNos >= 100) {
   			achievementFlags[3] = 1;
   		}
   		if (GameCanvas.statBrakeNos >= 100) {
   			achievementFlags[4] = 1;
   		}
   		if (GameCanvas.statAirTime >= 100) {
   			achievementFlags[5] = 1;
   		}
   		if (GameCanvas.statRpm >= 100) {
   			achievementFlags[6] = 1;
   		}
   		if (GameCanvas.statCombo >= 5) {
   			achievementFlags[7] = 1;
   		}
   		boolean allUpgrades = true;
   		if (GameData.lastLevelUnlocked) {
   			for (int i=0; i<7; i++) {
   				if (savedItemStates[i] == 0) {
   					allUpgrades = false;
   					break;
   				}
   			}
   		} else {
   			allUpgrades = false;
   		}
   		if (allUpgrades) {
   			achievementFlags[8] = 1;
   		}
   		if (GameData.unlockedLevel >= 4) {
   			achievementFlags[9] = 1;
   		}
   		if (GameData.unlockedLevel >= 7) {
   			achievementFlags[10] = 1;
   		}
   		if (GameData.unlockedLevel >= 9 && GameData.lastLevelUnlocked) {
   			achievementFlags[11] = 1;
   		}
   		if (GameCanvas.statTotalJumpLength >= 250000) {
   			achievementFlags[12] = 1;
   		}
   		if (GameData.unlockedLevel >= 9 && GameData.lastLevelUnlocked) {
   			achievementFlags[13] = 1;
   		}
    }
    
    /**
     * Marks only the achievements met now and not yet flagged, so it must run before
     * updateAchievements.
     */
    static void findNewAchievements() {
   		if (null == newAchievements) {
   			newAchievements = new byte[slotCount];
   		}
    	// The array is reused between calls, so it is cleared before the tests.
    	for (int i = 0; i < slotCount; i++) {
    		newAchievements[i] = 0;
    	}
   		// Each test is the one in updateAchievements, plus a check that the flag is still 0.
   		if (GameCanvas.statCollection >= 200 && 0 == achievementFlags[0]) {
   			newAchievements[0] = 1;
   		}
   		if (GameCanvas.statFlips + GameCanvas.statRolls >= 200 && 0 == achievementFlags[1]) {
   			newAchievements[1] = 1;
   		}
		if (GameCanvas.statWheelies >= 200 && 0 == achievementFlags[2]) {
			newAchievements[2] = 1;
		}
   		if (GameCanvas.statNos >= 100 && 0 == achievementFlags[3]) {
   			newAchievements[3] = 1;
   		}
   		if (GameCanvas.statBrakeNos >= 100 && 0 == achievementFlags[4]) {
   			newAchievements[4] = 1;
   		}
   		if (GameCanvas.statAirTime >= 100 && 0 == achievementFlags[5]) {
   			newAchievements[5] = 1;
   		}
   		if (GameCanvas.statRpm >= 100 && 0 == achievementFlags[6]) {
   			newAchievements[6] = 1;
   		}
   		if (GameCanvas.statCombo >= 5 && 0 == achievementFlags[7]) {
   			newAchievements[7] = 1;
   		}
   		boolean allUpgrades = true;
   		if (GameData.lastLevelUnlocked && 0 == achievementFlags[8]) {
   			for (int i=0; i<7; i++) {
   				if (savedItemStates[i] == 0) {
   					allUpgrades = false;
   					break;
   				}
   			}
   		} else {
   			allUpgrades = false;
   		}
   		if (allUpgrades) {
   			newAchievements[8] = 1;
   		}
   		if (GameData.unlockedLevel >= 4 && 0 == achievementFlags[9]) {
   			newAchievements[9] = 1;
   		}
   		if (GameData.unlockedLevel >= 7 && 0 == achievementFlags[10]) {
   			newAchievements[10] = 1;
   		}
   		if (GameData.unlockedLevel >= 9 && GameData.lastLevelUnlocked && 0 == achievementFlags[11]) {
   			newAchievements[11] = 1;
   		}
   		if (GameCanvas.statTotalJumpLength >= 250000 && 0 == achievementFlags[12]) {
   			newAchievements[12] = 1;
   		}
   		if (GameData.unlockedLevel >= 9 && GameData.lastLevelUnlocked && 0 == achievementFlags[13]) {
   			newAchievements[13] = 1;
   		}
    }

	static void updateRecordsInput() 
    {
        // Back returns to state 52.
        if(GameCanvas.isKeyPressed(8192L, 8192L)) {
            GameCanvas.setState(52);
        }
        // Font 1 is set before measuring, because Util.fontHeight follows the current font.
        Util.setFont(1);
        if(GameCanvas.isKeyPressed(131076L, 131076L) && scrollOffset > 0)
        {
            scrollOffset--;
        }
        if(GameCanvas.isKeyPressed(262400L, 262400L))
        {
            // Counts the lines that fit in the records frame; the offset stops at 12 minus that
            // number, 12 being the list's line count.
            int i1 = (GameCanvas.height - 30 - GameCanvas.sprites[50].frameHeights[36] - GameCanvas.sprites[53].frameHeights[2]) / Util.fontHeight;
            if(scrollOffset < 12 - i1)
            {
                scrollOffset++;
            }
        }
	}

    /**
     * Draws the statistics list in a framed box: twelve line slots, each with a label on the left
     * and a value on the right, with slots 4 and 9 left empty.
     */
    static void paintRecords(Graphics g) {
    g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
    paintBackground(g);

    GameCanvas.sprites[50].draw(g, 36, (GameCanvas.width - GameCanvas.sprites[50].frameWidths[36]) / 2, 10, 0);
        Util.setFont(1);
        Util.setTextColor(1);
        Util.drawString(g, Util.getString(296), GameCanvas.width >> 1, 10 + (GameCanvas.sprites[50].frameHeights[36] - Util.fontHeight) / 2, 1);

        int i = (GameCanvas.width - GameCanvas.sprites[50].frameWidths[36]) / 2 + 10 - 10;
        int k = 20 + GameCanvas.sprites[50].frameHeights[36];
        int i1 = GameCanvas.width - 2 * ((GameCanvas.width - GameCanvas.sprites[50].frameWidths[36]) / 2 + 10) + 20;
        int j1 = GameCanvas.height - 30 - GameCanvas.sprites[50].frameHeights[36] - GameCanvas.sprites[53].frameHeights[2];
        paintFrame(g, i, k, i1, j1);
        Util.setFont(1);
        Util.setTextColor(1);

        // Labels start 35 pixels in. Values start far enough left that a seven-digit string still
        // ends 10 pixels before the frame's right side.
        int l1 = i + 35;
        int j2 = i + i1 - 10 - Util.charsWidth(Util.toChars("0000000"));
        // When all 12 lines fit, the list is centered vertically: a 180-pixel box with a 12-pixel
        // font leaves (180 - 144) / 2 = 18. Otherwise the list starts at the top, k2 becomes the
        // number of lines that fit, and the value column moves left by an arrow's width.
        int k1 = (j1 - 12 * Util.fontHeight) / 2;
        int k2 = 12;
        if(12 * Util.fontHeight > j1)
        {
            k1 = 0;
            k2 = (GameCanvas.height - 30 - GameCanvas.sprites[50].frameHeights[36] - GameCanvas.sprites[53].frameHeights[2]) / Util.fontHeight;
            j2 -= GameCanvas.sprites[50].frameWidths[0];
        }

        // A line is drawn only when its slot lies in scrollOffset..scrollOffset + k2 - 1; its y is
        // its slot minus scrollOffset, in font heights.
        if(scrollOffset <= 0 && scrollOffset + k2 > 0)
        {
            int l2 = 0 - scrollOffset;
            Util.drawString(g, Util.getString(282), l1, (k + l2 * Util.fontHeight) + k1, 0);
            int j3 = 0 - scrollOffset;
            Util.drawString(g, new StringBuffer().append("").append(GameCanvas.statCollection).toString(), j2, (k + j3 * Util.fontHeight) + k1, 0);
        }
        if(scrollOffset <= 1 && scrollOffset + k2 > 1)
        {
            int i3 = 1 - scrollOffset;
            Util.drawString(g, Util.getString(283), l1, (k + i3 * Util.fontHeight) + k1, 0);
            int k3 = 1 - scrollOffset;
            Util.drawString(g, new StringBuffer().append("").append(GameCanvas.statFlips).toString(), j2, (k + k3 * Util.fontHeight) + k1, 0);
        }
        if(scrollOffset <= 2 && scrollOffset + k2 > 2)
        {
            int j4 = 2 - scrollOffset;
            Util.drawString(g, Util.getString(284), l1, (k + j4 * Util.fontHeight) + k1, 0);
            int l4 = 2 - scrollOffset;
            Util.drawString(g, new StringBuffer().append("").append(GameCanvas.statRolls).toString(), j2, (k + l4 * Util.fontHeight) + k1, 0);
        }
        if(scrollOffset <= 3 && scrollOffset + k2 > 3)
        {
            int k4 = 3 - scrollOffset;
            Util.drawString(g, Util.getString(285), l1, (k + k4 * Util.fontHeight) + k1, 0);
            int i5 = 3 - scrollOffset;
            Util.drawString(g, new StringBuffer().append("").append(GameCanvas.statWheelies).toString(), j2, (k + i5 * Util.fontHeight) + k1, 0);
        }
        if(scrollOffset <= 5 && scrollOffset + k2 > 5)
        {
            int l5 = 5 - scrollOffset;
            Util.drawString(g, Util.getString(286), l1, (k + l5 * Util.fontHeight) + k1, 0);
            int i6 = 5 - scrollOffset;
            Util.drawString(g, new StringBuffer().append("").append(GameCanvas.statNos).toString(), j2, (k + i6 * Util.fontHeight) + k1, 0);
        }
        if(scrollOffset <= 6 && scrollOffset + k2 > 6)
        {
            int j5 = 6 - scrollOffset;
            Util.drawString(g, Util.getString(288), l1, (k + j5 * Util.fontHeight) + k1, 0);
            int j6 = 6 - scrollOffset;
            Util.drawString(g, new StringBuffer().append("").append(GameCanvas.statBrakeNos).toString(), j2, (k + j6 * Util.fontHeight) + k1, 0);
        }
        if(scrollOffset <= 7 && scrollOffset + k2 > 7)
        {
            int k5 = 7 - scrollOffset;
            Util.drawString(g, Util.getString(287), l1, (k + k5 * Util.fontHeight) + k1, 0);
            int k6 = 7 - scrollOffset;
            Util.drawString(g, new StringBuffer().append("").append(GameCanvas.statAirTime).toString(), j2, (k + k6 * Util.fontHeight) + k1, 0);
        }
        if(scrollOffset <= 8 && scrollOffset + k2 > 8)
        {
            int l5 = 8 - scrollOffset;
            Util.drawString(g, Util.getString(289), l1, (k + l5 * Util.fontHeight) + k1, 0);
            int l6 = 8 - scrollOffset;
            Util.drawString(g, new StringBuffer().append("").append(GameCanvas.statRpm).toString(), j2, (k + l6 * Util.fontHeight) + k1, 0);
        }
        if(scrollOffset <= 10 && scrollOffset + k2 > 10)
        {
            int i6 = 10 - scrollOffset;
            Util.drawString(g, Util.getString(291), l1, (k + i6 * Util.fontHeight) + k1, 0);
            int i7 = 10 - scrollOffset;
            Util.drawString(g, new StringBuffer().append("").append(GameCanvas.statJumpLength).toString(), j2, (k + i7 * Util.fontHeight) + k1, 0);
        }
        if(scrollOffset <= 11 && scrollOffset + k2 > 11)
        {
            int j6 = 11 - scrollOffset;
            Util.drawString(g, Util.getString(290), l1, (k + j6 * Util.fontHeight) + k1, 0);
            int j7 = 11 - scrollOffset;
            Util.drawString(g, new StringBuffer().append("").append(GameCanvas.statTotalJumpLength).toString(), j2, (k + j7 * Util.fontHeight) + k1, 0);
        }
        paintTabIcon(g, 2, 11);
        // Arrows appear only when the list overflows; they sit at the frame's right edge, three
        // arrow heights from its top and bottom.
        if(12 * Util.fontHeight > j1)
        {
            if(scrollOffset > 0)
            {
                if((TouchInput.pressTime >= 0 && 3 == TouchInput.pressedZone) || (TouchInput.pressTime < 0 && 3 == TouchInput.releasedZone))
                {
                    GameCanvas.sprites[50].draw(g, 62, (i + i1) - 4, k + 3 * GameCanvas.sprites[50].frameHeights[0], 0);
                } else
                {
                    GameCanvas.sprites[50].draw(g, 0, (i + i1) - 4, k + 3 * GameCanvas.sprites[50].frameHeights[0], 0);
                }
            }
            if(scrollOffset + k2 < 12)
            {
                if((TouchInput.pressTime >= 0 && 4 == TouchInput.pressedZone) || (TouchInput.pressTime < 0 && 4 == TouchInput.releasedZone))
                {
                    GameCanvas.sprites[50].draw(g, 63, (i + i1) - 4, (k + j1) - 3 * GameCanvas.sprites[50].frameHeights[0], 0);
                } else
                {
                    GameCanvas.sprites[50].draw(g, 1, (i + i1) - 4, (k + j1) - 3 * GameCanvas.sprites[50].frameHeights[0], 0);
                }
            }
        }
    }

    
    /**
     * With no chosen slot this opens the slot picker (menu 0); otherwise it opens menu 1 with
     * cursor 2. It then saves and commits settings.
     */
    static void resumeOrStart() {
    	if (savedMenuId == -1) {
    		enterMenu(0);
    	} else {
	    	changeMenu(1, 2, true);
    	}
    	saveGame(false);
    	GameCanvas.commitSettings();
    }

    /**
     * Initializes menu screens static list
     */
    private static void initMenuState() {
        currentMenuId = -1;
        cursorIndex = -1;
        // Room for 105 text lines and a four-deep history.
        menuItemTable = new int[105][2];
        singleItemArr = new int[1];
        menuHistory = new int[4];
        menuHistoryArgs = new int[4];
        // -1 marks empty history entries.
        for(int i = 0; i < 4; i++) {
            menuHistory[i] = -1;
            menuHistoryArgs[i] = -1;
        }
        itemHeight = 0;
        // itemHeight comes from sprite 53, so this must run after startup step 7 has loaded that
        // sheet.
        itemHeight = getRowHeight();
    }
   
    /**
     * Menu input. Up and down move the cursor over non-hidden rows, with a scrolling window on
     * list menus. Left and right change the sound option on its row, and the soft keys and confirm
     * run entries of TouchInput.menuActions. A second up/down pass scrolls text menus.
     */
    static void updateMenuInput() {
        if(currentMenuId == 11) {
            // Menu 11's grid handles its own touch scrolling.
            TouchInput.scrollText();
        }
        if(GameCanvas.isKeyPressed(131076L, 131076L)) {
            if(getMenuKind(currentMenuId) == 0) {
                // At the window's top row, the window and cursor move up together past hidden
                // rows. Moving above firstSelectable wraps to the bottom, with the window ending
                // at lastSelectable.
                if(cursorIndex == firstVisibleIndex) {
                    do {
                        --firstVisibleIndex; --cursorIndex;
                    } while(((currentMenuItems[firstVisibleIndex] & 0x1000) != 0) && (firstVisibleIndex > firstSelectable));
                    while(((currentMenuItems[cursorIndex] & 0x1000) != 0) && (cursorIndex > firstSelectable)) {
                        --cursorIndex;
                    }
                    if(firstVisibleIndex < firstSelectable) {
                        firstVisibleIndex = menuPrevLimit;
                        cursorIndex = lastSelectable;
                    }
                } else {
                    // With no cursor, the first press only places it on the top row of the window.
                    if(cursorIndex == -1) {
                        cursorIndex = firstVisibleIndex;
                    } else {
                        do {
                            cursorIndex--;
                        } while((currentMenuItems[cursorIndex] & 0x1000) != 0);
                    }
                }
                updateCursorText();
            }
        } else if(GameCanvas.isKeyPressed(262400L, 262400L)) {
            if(getMenuKind(currentMenuId) == 0) {
                // k becomes the last row in the window, found by counting visibleRows non-hidden
                // rows from firstVisibleIndex. Example: rows 2..9 all shown, four visible, window
                // at 2, cursor at 5. Then k is 5, so the press moves the window to 3..6 and the
                // cursor to 6. Past menuPrevLimit, the window wraps to the top.
                int k = firstVisibleIndex;
                int l = 0;
                for(int i1 = firstVisibleIndex; i1 <= currentMenuItems[0] - 2; i1++) {
                    if((currentMenuItems[i1] & 0x1000) == 0) {
                        k = i1;
                        l++;
                        if(l == visibleRows) {
                          break;
                        }
                    }
                }
                if(cursorIndex == k) {
                    do {
                        ++firstVisibleIndex; ++cursorIndex;
                    } while((currentMenuItems[firstVisibleIndex] & 0x1000) != 0 && (firstVisibleIndex < lastSelectable));
                    while((currentMenuItems[cursorIndex] & 0x1000) != 0 && (cursorIndex < lastSelectable)) {
                        cursorIndex++;
                    }
                    if(firstVisibleIndex > menuPrevLimit) {
                        firstVisibleIndex = firstSelectable;
                        cursorIndex = firstSelectable;
                    }
                } else {
                    if(cursorIndex == -1) {
                        cursorIndex = firstVisibleIndex;
                    } else {
                        do {
                            cursorIndex++;
                        } while((currentMenuItems[cursorIndex] & 0x1000) != 0);
                    }
                }
                updateCursorText();
            }
        } else if(GameCanvas.isKeyPressed(32784L, 32784L)) {
            // Left and right act only on menus 1, 3 and 9, and only on a row whose action is 5
            // (the sound option).
            switch(currentMenuId) {
            default:
                break;

            case 1:
            case 3:
            case 9:
                if(TouchInput.menuActions[currentMenuId][cursorIndex] == 5) {
                    cycleMenuSelection(false);
                }
                break;
            }
        } else if(GameCanvas.isKeyPressed(65600L, 65600L)) {
            switch(currentMenuId) {
            default:
                break;

            case 1:
            case 3:
            case 9:
                if(TouchInput.menuActions[currentMenuId][cursorIndex] == 5) {
                    cycleMenuSelection(true);
                }
                break;
            }
        } else if(GameCanvas.isKeyPressed(4096L, 4096L)) {
            // Left soft key, action index n - 1. Outside state 50 and on menu 1 it runs directly;
            // on other menus in state 50 it needs key 16416 held as well. Menu 1 forces the cursor
            // to 2 and runs the action whatever the cursor was. Other menus need a cursor on a row
            // whose 0x800 bit is clear.
            if(50 != GameCanvas.state || currentMenuId == 1 
                || GameCanvas.isKeyPressed(16416L, 16416L) ) {
                if(currentMenuId == 1) {
                    cursorIndex = 2;        
                    executeAction(TouchInput.menuActions[currentMenuId][TouchInput.menuItems[currentMenuId][0] - 1]);
                } else
                if(cursorIndex != -1 && (TouchInput.menuItems[currentMenuId][cursorIndex] & 0x800) == 0) {
                    executeAction(TouchInput.menuActions[currentMenuId][TouchInput.menuItems[currentMenuId][0] - 1]);
                }
            }
        } else if(GameCanvas.isKeyPressed(8192L, 8192L)) {
            // Right soft key, which runs action index n.
            executeAction(TouchInput.menuActions[currentMenuId][TouchInput.menuItems[currentMenuId][0]]);
        } else if(GameCanvas.isKeyPressed(20512L, 20512L)) {
            // Confirm runs the same action as the left soft key when the cursor is on an enabled
            // row.
            if(cursorIndex != -1 && (TouchInput.menuItems[currentMenuId][cursorIndex] & 0x800) == 0) {
                executeAction(TouchInput.menuActions[currentMenuId][TouchInput.menuItems[currentMenuId][0] - 1]);
            }
        }
        // Text scrolling keeps the offset within 0..totalHeight - pageLines.
        if(GameCanvas.isKeyPressed(131076L, 131076L)) {
            if(scrollOffset > 0)
                scrollOffset--;
        } else if(GameCanvas.isKeyPressed(262400L, 262400L) && scrollOffset < totalHeight - pageLines) {
            scrollOffset++;
        }
    }

    /**
     * Runs the menu action with the given id; some actions chain into another one.
     */
    private static void executeAction(int id) {
        // A case that assigns id and continues runs the switch again with the new id; every other
        // path returns.
        while (true) {
            switch(id) {
            case 0:
                return;

            case 1:
                // On menu 1, action 1 saves and leaves for state 20. Elsewhere it runs the action
                // of the row under the cursor, so a soft key can stand for selecting that row.
                if(currentMenuId == 1) {
                    saveGame(false);
                    GameCanvas.setState(20);
                    return;
                }
                id = TouchInput.menuActions[currentMenuId][cursorIndex];
                continue;

            case 2:
                // Back. Java evaluates arguments left to right, so the menu id is popped from
                // menuHistoryArgs before the window position from menuHistory. With pushHistory
                // false, changeMenu restores that position. An empty stack yields 2 for both.
                changeMenu(popMenuHistory(menuHistoryArgs), popMenuHistory(menuHistory), false);
                return;

            case 3:
                // Action 3 depends on the menu: 7 saves and goes to state 120; 8 goes to 100; 10
                // restarts the level; 15 wipes progress; 18 prepares a restart and goes to 85.
                switch(currentMenuId) {
                case 7:
                    saveGame(false);
                    GameCanvas.setState(120);
                    return;
                case 8:
                    GameCanvas.setState(100);
                    return;
                case 10:
                    Bike.restarting = false;
                    // On level 9 the halved fixed stats are set again, computed as in the shop.
                    if(9 == GameData.currentLevel) {
                        Bike.accel = (((GameData.bikeStats[6][2][0] << 10) * 130) << 4) / 100 / 16 / 2;
                        Bike.topSpeed = (((GameData.bikeStats[6][2][1] << 10) * 130) << 4) / 100 / 16 / 2;
                        Bike.handling = (((GameData.bikeStats[6][2][2] << 10) * 130) << 4) / 100 / 16 / 2;
                    }
                    GameData.gameMode = GameData.defaultMode;
                    GameCanvas.setState(85);
                    return;
                case 15:
                    // Clears the same progress as resetGame except selectedOption and savedMenuId,
                    // saves the result, then continues as action 2 to go back.
                    GameData.cash = 0;
                    score = 0;
                    for(int j1 = 0; j1 < 7; j1++) {
                        GameData.bikeUpgrades[j1] = 0;
                    }
                    GameData.bikeUpgrades[0] = 1;
                    GameData.bikeUpgrades[1] = 1;
                    for(int j1 = 0; j1 < 10; j1++) {
                        GameData.levelStars[j1] = 0;
                    }
                    GameCanvas.statCollection = 0;
                    GameCanvas.statFlips = 0;
                    GameCanvas.statRolls = 0;
                    GameCanvas.statWheelies = 0;
                    GameCanvas.statRpm = 0;
                    GameCanvas.statNos = 0;
                    GameCanvas.statBrakeNos = 0;
                    GameCanvas.statAirTime = 0;
                    GameCanvas.statJumpLength = 0; 
                    GameCanvas.statTotalJumpLength = 0;
                    GameCanvas.statCombo = 0;
                    GameData.unlockedLevel = 1;
                    GameData.selectedLevel = 0; 
                    GameData.currentLevel = 0;
                    GameData.selectedBike = 0;
                    achievementFlags = new byte[slotCount];
                    for (int j2 = 0; j2 < slotCount; j2++){
                    	achievementFlags[j2] = 0;
                    }
                    savedItemStates = new byte[7];
                    for(int j1 = 0; j1 < 7; j1++) {
                        savedItemStates[j1] = 0;
                    }
                    GameData.firstLevelUnlocked = false;
                    GameData.lastLevelUnlocked = false;
                    GameData.extraUnlocked = false;
                    saveGame(false);
                    id = 2;
                    continue;
                case 18:
                	GameData.prepareRestart();
                	GameCanvas.setState(85);
                	return;
                default:
                    return;
                }

            case 4:
                // On menu 18, action 4 prepares a restart and goes to state 100; elsewhere it acts
                // as back.
                if(currentMenuId == 18) {
                	GameData.prepareRestart();
                    GameCanvas.setState(100);
                    return;
                }
                id = 2;
                continue;

            case 5:
                cycleMenuSelection(true);
                return;

            case 7:
                enterMenu(3);
                return;

            case 8:
                enterMenu(4);
                return;

            case 9:
                enterMenu(5);
                return;

            case 10:
                changeMenu(7, 3, true);
                return;

            case 11:
                Util.releaseAll();
                Util.quit();
                return;

            case 12:
                // Opens the slot picker with its window at the saved slot's row, slot + 2.
                changeMenu(0, savedMenuId + 2, true);
                return;

            case 13:
                // Slot rows start at index 2, so cursor 4 selects slot 2. The slot is reopened and
                // read; the player then returns to the previous menu if there is one, or goes to
                // menu 1.
                savedMenuId = cursorIndex - 2;
                Util.closeSlot();
                Util.openSlot(Util.slotIndex(savedMenuId));
                Util.readSlot();
                if(menuHistoryArgs[0] != -1) {
                    executeAction(2);
                } else {
                    changeMenu(1, 2, true);
                }
                saveGame(false);
                GameCanvas.commitSettings();
                return;

            case 14:
                changeMenu(8, 3, true);
                return;

            case 15:
                Util.stopSound(32773);
                GameCanvas.setState(55);
                return;

            case 16:
                // Starts the run: state 90, sound options applied with the third flag false, race
                // data prepared, any bonus cleared and keys reset.
                GameCanvas.setState(90);
                Util.applySoundOptions(selectedOption == 1 || selectedOption == 3, selectedOption == 2 || selectedOption == 3, false);
                GameData.prepareRun();
                if(Bike.bonus != 0) {
                    Bike.bonus = 0;
                }
                GameCanvas.resetKeys();
                return;

            case 17:
                changeMenu(10, 3, true);
                return;

            case 18:
                enterMenu(11);
                return;

            case 19:
                enterMenu(12);
                return;

            case 20:
                enterMenu(19);
                return;

            case 21:
                GameCanvas.setState(51);
                return;

            case 22:
                return;

            case 23:
                // changeMenu, then the break leaves the switch and reaches the return after it.
                changeMenu(15, 3, true);
                break;

            case 25:
                enterMenu(16);
                return;

            case 26:
                enterMenu(17);
                return;

            // Ids with no case here do nothing.
            default:
                break;
            }
            return;
        }
    }

    /**
     * Switches the active slot the way action 13 does, without changing menus or saving.
     */
    public static void selectSaveSlot(int menuID) {
    	savedMenuId = menuID;
        Util.closeSlot();
        Util.openSlot(Util.slotIndex(menuID));
        Util.readSlot();
    }

    /**
     * Measures the cursor row's label. The width is the row's string plus, for the sound row (36),
     * the option label and ": ". In menu 0 it is instead the width of the slot name for row cursor
     * - 2.
     */
    private static void updateCursorText() {
        int item;
        if((item = currentMenuItems[cursorIndex] & 0x7ff) == 36) {
            labelWidth = Util.stringWidth(menuTextIndex) + Util.charsWidth(Util.toChars(": "));
        } else {
            labelWidth = 0;
        }
        if(currentMenuId == 0) {
            labelWidth = Util.charsWidth(Util.toChars(Util.slotNames[Util.slotIndex(cursorIndex - 2)]));
            return;
        }
        labelWidth += Util.stringWidth(item);
    }

    /**
     * List menus (kind 0) are opened with cursor 1, which changeMenu raises to the first
     * selectable row; other kinds open with 0. The value only places the window, because
     * changeMenu clears the cursor to -1 at its end.
     */
    static void enterMenu(int id) {
        int defaultCursorId = id;
        if (getMenuKind(id) == 0) {
            defaultCursorId = 1;
            changeMenu(id, defaultCursorId, true);
        } else {
            changeMenu(id, 0, true);
        }
    }
    
    /**
     * Opens menu 2 with cursor 2, whatever arguments are passed.
     */
    static void enterDefaultMenu(int id, int cursorId) {
        changeMenu(2, 2, true);
    }


    /**
     * Switches to menu id. It prepares any menu-specific rows, records history and scans the rows,
     * then sizes the window and places it around cursorId (or restores it when going back) before
     * entering state 50.
     */
    private static void changeMenu(int id, int cursorId, boolean pushHistory) {
        suppressSound = false;
        switch(getMenuKind(id)) {
        default:
            break;

        case 0:
            switch(id) {
            default:
                break;

            case 0:
                // The slot picker is built once, when its count still leaves no rows. With 2 saved
                // slots the count becomes 2 + 1 + 2 = 5: rows 2 and 3 are slots with action 13,
                // index 4 is the left key (frame 9, action 13) and index 5 is the right key.
                if(TouchInput.menuItems[0][0] - 3 <= 0)
                {
                    int numCarModels = Util.savedSlotCount;
                    TouchInput.menuItems[0][0] = (numCarModels + 1) + 2;
                    TouchInput.menuActions[0][0] = (byte) ((numCarModels + 1) + 2);
                    TouchInput.menuItems[0][1] = 103;
                    TouchInput.menuActions[0][1] = 0;

                    TouchInput.menuItems[0][TouchInput.menuItems[0][0] - 1] = 9;
                    TouchInput.menuActions[0][TouchInput.menuItems[0][0] - 1] = 13;
                    for(int i = 0; i < numCarModels; i++) {
                        TouchInput.menuItems[0][i + 2] = 103;
                        TouchInput.menuActions[0][i + 2] = 13;
                    }
                }
                // The right key is frame 9 with action 0 when there is no previous menu, or frame
                // 11 with action 2 (back) otherwise.
                TouchInput.menuActions[0][TouchInput.menuItems[0][0]] = (byte) (menuHistoryArgs[0] == -1 ? 0 : 2);
                TouchInput.menuItems[0][TouchInput.menuItems[0][0]] = menuHistoryArgs[0] == -1 ? 9 : 11;
                break;
                
            case 2:
                // In menu 2 the row with string 306 is shown only when Util.supportsVolume reports
                // true; otherwise it is hidden with bit 4096 (0x1000).
                int i1 = -1;
                for(int j = 2; j < TouchInput.menuItems[2][0] - 2; j++) {
                    if((TouchInput.menuItems[2][j] & 0x7ff) == 306) {
                        i1 = j;
                        break;
                    }
                }
                if(Util.supportsVolume() && (i1 >= 0))
                {
                    TouchInput.menuItems[2][i1] &= 0xffffefff;
                } else
                {
                    TouchInput.menuItems[2][i1] |= 4096;
                }
                break;

            case 9:
                suppressSound = true;
                break;
            }
            break;

        case 3:
            Util.setFont(2);
            pageLines = (GameCanvas.height - 30 - GameCanvas.sprites[50].frameHeights[36] - GameCanvas.sprites[53].frameHeights[2] - 10 - 10) / Util.fontHeight;
            setMenuItems(currentMenuItems[1], GameCanvas.width - 2 * ((GameCanvas.width - GameCanvas.sprites[50].frameWidths[36]) / 2 + 10));
            break;
        }
        // The old menu id is pushed before currentMenuId changes, and the old window position is
        // pushed after; action 2 pops them in that same order.
        if(pushHistory) {
            pushMenuHistory(currentMenuId, menuHistoryArgs);
        }
        currentMenuId = id;
        if(pushHistory) {
            pushMenuHistory(firstVisibleIndex, menuHistory);
        }
        cursorIndex = cursorId;
        currentMenuItems = TouchInput.menuItems[currentMenuId];
        visibleItemCount = 0;
        firstSelectable = -1;
        lastSelectable = -1;
        // Rows run from 2 to n - 2, because n - 1 and n are the soft keys.
        for(int i = 2; i <= currentMenuItems[0] - 2; i++) {
            if((currentMenuItems[i] & 0x1000) == 0) {
                if(firstSelectable == -1) {
                    firstSelectable = i;
                }
                lastSelectable = i;
                visibleItemCount++;
            }
        }
        
        // Rows are counted first without space for arrows; if they overflow, the count is taken
        // again with 40 pixels reserved.
        visibleRows = getVisibleRowCount(false);
        if(cursorIndex < firstSelectable) {
            cursorIndex = firstSelectable;
        }
        needsScroll = false;
        if(visibleItemCount > visibleRows) {
            needsScroll = true;
            visibleRows = getVisibleRowCount(true);
        }
        
        if(visibleRows == 0) {
            visibleRows = 1;
        }
        visibleRowCount = visibleItemCount <= visibleRows ? visibleItemCount : visibleRows;
        int i2 = 0;
        menuPrevLimit = -1;
        // Walks up from lastSelectable over visibleRowCount non-hidden rows; the row where it
        // stops is the highest window start.
        for(int k = lastSelectable; k >= 2; k--) {
            if((currentMenuItems[k] & 0x1000) == 0) {
                menuPrevLimit = k;
                i2++;
                if(i2 == visibleRowCount) {
                    break;
                }
            }
        }
        switch(getMenuKind(currentMenuId)) {
        default:
            break;

        case 0:
            textAlignment = 1;
            updateCursorText();
            // A new entry centers the cursor. ai keeps the last visibleRows selectable indices up
            // to the cursor, newest first; i1 counts the rows up to the cursor and j1 the rows
            // after it.
            if(pushHistory) {
                firstVisibleIndex = 2;
                if(visibleItemCount > visibleRows) {
                    // keep the cursor near the middle of the visible rows
                    int l = visibleRows >> 1;
                    int[] ai = new int[visibleRows];
                    int i1 = 0;
                    int j1 = 0;
                    for(int k1 = firstSelectable; k1 <= currentMenuItems[0] - 2; k1++) {
                        if((currentMenuItems[k1] & 0x1000) == 0) {
                            if(k1 <= cursorIndex) {
                                i1++;
                                for(int l1 = ai.length - 1; l1 > 0; l1--) {
                                    ai[l1] = ai[l1 - 1];
                                }
                                ai[0] = k1;
                            } else {
                                j1++;
                            }
                        }
                    }
                    // With enough rows below the cursor, the window starts l rows above it, or at
                    // the first row when fewer exist; otherwise it starts where its last row ends
                    // the list. Example with rows 2..11, five visible and the cursor at 8: l is 2,
                    // i1 is 7, j1 is 3 ≥ 2, so the start is ai[2] = 6 and rows 6..10 show. With
                    // the cursor at 10: j1 is 1, so the start is ai[3] = 7.
                    if(j1 >= (visibleRows - l) - 1) {
                        if(i1 > l) {
                            firstVisibleIndex = ai[l];
                        } else {
                            firstVisibleIndex = ai[i1 - 1];
                        }
                    } else {
                        firstVisibleIndex = ai[(visibleRows - j1) - 1];
                    }
                } else {
                    firstVisibleIndex = firstSelectable;
                }
            } else {
                // When going back, cursorId holds the popped window start, which is restored
                // directly.
                firstVisibleIndex = cursorIndex;
            }
            break;

        // Text menus lay out their string; menu 19 lays out secondaryLayout instead. If the text
        // overflows, it is laid out again narrower by an arrow's width.
        case 1:
            textAlignment = 4;
            if (currentMenuId == 19) {
                layoutItems(secondaryMenuId, secondaryLayout, GameCanvas.width - 2 * ((GameCanvas.width - GameCanvas.sprites[50].frameWidths[36]) / 2 + 10));
            } else {
            	setMenuItems(currentMenuItems[2], GameCanvas.width - 2 * ((GameCanvas.width - GameCanvas.sprites[50].frameWidths[36]) / 2 + 10));            
            }
            if (visibleLines < totalHeight) {
                if (currentMenuId == 19) {
                    layoutItems(secondaryMenuId, secondaryLayout, GameCanvas.width - 2 * ((GameCanvas.width - GameCanvas.sprites[50].frameWidths[36]) / 2 + 10) - GameCanvas.sprites[50].frameWidths[0]);
                } else {
                	setMenuItems(currentMenuItems[2], GameCanvas.width - 2 * ((GameCanvas.width - GameCanvas.sprites[50].frameWidths[36]) / 2 + 10) - GameCanvas.sprites[50].frameWidths[0]);
                }
            }
            break;
        }
        // Touch zones from the previous screen are cleared, and cursorIndex goes to -1 so no row
        // is highlighted until the player moves.
        TouchInput.clearZones();
        GameCanvas.setState(50);
        cursorIndex = -1;
    }

    /**
     * Menus 5, 11, 12, 16, 17 and 19 are text menus (kind 1), menu 14 is kind 4, and all others
     * are list menus (kind 0).
     */
    static int getMenuKind(int menuNum) {
        if(menuNum != 5 && menuNum != 11 && menuNum != 16 && menuNum != 17 && menuNum != 12 && menuNum != 19) {
   	        if(menuNum == 14)
                return 4;
            else
                return 0;
        } else {
            return 1;
        }
    }
    
    /**
     * Shifts every entry down one place, dropping the oldest of the four, and stores val at the
     * top.
     */
    private static void pushMenuHistory(int val, int history[]) {
        for(int i = history.length - 1; i > 0; i--) {
            history[i] = history[i - 1];
        }
        history[0] = val;
    }
 
    /**
     * Removes the top entry and shifts the rest up, which duplicates the bottom entry. A negative
     * (empty) entry is returned as 2.
     */
    private static int popMenuHistory(int history[]) {
        int id = history[0];
        for(int i = 0; i < history.length - 1; i++) {
            history[i] = history[i + 1];
        }
        if (id < 0) {
        	return 2;
        }
        return id;
    }

    /**
     * Height of the list area: the screen height minus the header (sprite 55, frame 0, plus 21)
     * and a 40-pixel bottom margin, less 40 more when arrows are shown. Height 320 with a 60-pixel
     * header gives 199, or 159 when scrolling.
     */
    static int getContentHeight(boolean isScrolling) {
        int contentH = GameCanvas.height - (GameCanvas.sprites[55].frameHeights[0] + 20 + 1) - 40;
        if(isScrolling) {
            contentH -= 40;
        }
        return contentH;
    }

    /**
     * rowSpace + itemHeight is 40 for any itemHeight, so the result is the content height divided
     * by 40: 199 gives 4 and 159 gives 3.
     */
    private static int getVisibleRowCount(boolean addScroll) {
        int rowSpace = 40 - itemHeight;
        int rowSize = itemHeight + rowSpace;
        int areaSize = getContentHeight(addScroll);
        return areaSize / rowSize;
    }

    private static void setMenuItems(int menuItem, int width) {
        singleItemArr[0] = menuItem;
        layoutItems(1, singleItemArr, width);
    }

    /**
     * Text layout. For every menu except 11, each string is split into lines of the given width
     * (at least one line each), and each line gets a row in menuItemTable holding the string id
     * and its line number within that string. pageLines then counts how many rows of rowHeight fit
     * in the text frame.
     */
    private static void layoutItems(int nItems, int[] items, int width) {
        Util.setFont(1);
        scrollOffset = 0;
        totalHeight = 0;
        if(currentMenuItems != TouchInput.menuItems[11]) {
            for(int i = 0; i < nItems; i++) {
                int j = Util.countLines(items[i], width);
                if(j == 0) {
                    j = 1;
                }
                for(int k = 0; k < j; k++) {
                    menuItemTable[totalHeight + k][0] = items[i];
                    menuItemTable[totalHeight + k][1] = k;
                }
                totalHeight += j;
            }
            pageLines = (GameCanvas.height - 30 - GameCanvas.sprites[50].frameHeights[36] - GameCanvas.sprites[53].frameHeights[2] - 10 - 10) / rowHeight;
            visibleLines = totalHeight <= pageLines ? totalHeight : pageLines;
        } else {
            // Menu 11 is a grid. If it overflows, it is laid out again narrower by an arrow's
            // width, with the height rounded down to whole font lines: 205 pixels at a 12-pixel
            // font become 204.
            int i1 = GameCanvas.height - 30 - GameCanvas.sprites[50].frameHeights[36] - GameCanvas.sprites[53].frameHeights[2] - 10 - 10;
            TouchInput.layoutGrid(gridLayout, GameCanvas.sprites[60], width, i1);
            if(TouchInput.overflow > 0) {
                int j1 = i1 / Util.fontHeight * Util.fontHeight;
                TouchInput.layoutGrid(gridLayout, GameCanvas.sprites[60], width - GameCanvas.sprites[50].frameWidths[0], j1);
            }
        }
    }
   
    public static int getRowHeight() {
        return GameCanvas.sprites[53].frameHeights[1];
    }
    
    /**
    * Fills the background of menu screens.
    */
    static void paintBackground(Graphics g) {
    g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
    
    // Tiles are centered vertically. One extra tile aligned to the right edge covers any
    // remainder: a 240-pixel width with 100-pixel tiles draws tiles at 0, 100 and 140.
    int i = (GameCanvas.height - GameCanvas.sprites[54].frameHeights[0]) / 2;
    for(int j = 0; j < GameCanvas.width / GameCanvas.sprites[54].frameWidths[0]; j++) {
        GameCanvas.sprites[54].draw(g, 0, j * GameCanvas.sprites[54].frameWidths[0], i, 0);
    }

    if(GameCanvas.sprites[54].frameWidths[0] < GameCanvas.width && 0 != GameCanvas.width % GameCanvas.sprites[54].frameWidths[0])
    {
        GameCanvas.sprites[54].draw(g, 0, GameCanvas.width - GameCanvas.sprites[54].frameWidths[0], i, 0);
    }
    }

    /**
     * Draws a text menu: the header bar with the title, a frame, and either menu 11's grid or the
     * lines from menuItemTable, with arrows when the content scrolls.
     */
    private static void paintTextMenu(Graphics g) {
    int top = 20 + GameCanvas.sprites[50].frameHeights[36];    
    int left = (GameCanvas.width - GameCanvas.sprites[50].frameWidths[36]) / 2 + 10;
    int textWidth = GameCanvas.width - 2 * ((GameCanvas.width - GameCanvas.sprites[50].frameWidths[36]) / 2 + 10);
    int lines = pageLines;

    g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
    GameCanvas.sprites[50].draw(g, 36, (GameCanvas.width - GameCanvas.sprites[50].frameWidths[36]) / 2, 10, 0);
    Util.setFont(2);
    Util.drawString(g, Util.getString(currentMenuItems[1]), GameCanvas.width >> 1, 10 + (GameCanvas.sprites[50].frameHeights[36] - Util.fontHeight) / 2, 1);
    int i2 = GameCanvas.width - 2 * ((GameCanvas.width - GameCanvas.sprites[50].frameWidths[36]) / 2 + 10) + 20;
    int l2 = GameCanvas.height - 30 - GameCanvas.sprites[50].frameHeights[36] - GameCanvas.sprites[53].frameHeights[2];
    int i3 = (GameCanvas.width - GameCanvas.sprites[50].frameWidths[36]) / 2 + 10 - 10;
    int k3 = 20 + GameCanvas.sprites[50].frameHeights[36];
    paintFrame(g, i3, k3, i2, l2);
    Util.setFont(1);
    Util.setTextColor(1);
    if(currentMenuItems == TouchInput.menuItems[11]) {
        TouchInput.drawGrid(g, (GameCanvas.width - GameCanvas.sprites[50].frameWidths[36]) / 2 + 10, top + 5, TouchInput.gridScroll);
        g.setClip(i3, k3, i2, l2);
        if(TouchInput.gridScroll > 0) {
            if((TouchInput.pressTime >= 0 && 3 == TouchInput.pressedZone) || (TouchInput.pressTime < 0 && 3 == TouchInput.releasedZone))
            {
                GameCanvas.sprites[50].draw(g, 62, i3 + i2 - 4, k3 + 3 * GameCanvas.sprites[50].frameHeights[0], 0);
            } else {
                GameCanvas.sprites[50].draw(g, 0, i3 + i2 - 4, k3 + 3 * GameCanvas.sprites[50].frameHeights[0], 0);
            }
        }
        // The down arrow shows while gridScroll is below a limit derived from the grid's rows and
        // its height, in units of frame 23's height.
        if(TouchInput.gridScroll < (TouchInput.gridRows - 8 - TouchInput.gridHeight / GameCanvas.sprites[60].frameHeights[23]) * GameCanvas.sprites[60].frameHeights[23]) {
            if((TouchInput.pressTime >= 0 && 4 == TouchInput.pressedZone) || (TouchInput.pressTime < 0 && 4 == TouchInput.releasedZone))
            {
                GameCanvas.sprites[50].draw(g, 63, i3 + i2 - 4, k3 + l2 - 3 * GameCanvas.sprites[50].frameHeights[0], 0);
            } else {
                GameCanvas.sprites[50].draw(g, 1, i3 + i2 - 4, k3 + l2 - 3 * GameCanvas.sprites[50].frameHeights[0], 0);
            }
        }
    } else {
        int lineWidth = textWidth;
        // Overflowing text is narrowed by an arrow's width, matching the narrower layout
        // changeMenu made.
        if(visibleLines < totalHeight) {
            lineWidth = textWidth - GameCanvas.sprites[50].frameWidths[0];
        }
        int i4 = top + 5;
        // Each line is drawn as a text box that starts at its line number within its string and
        // gets the remaining page height; lines step down one font height.
        for(int k4 = scrollOffset; k4 < scrollOffset + lines && k4 < totalHeight; k4++) {
			if (menuItemTable[k4][1]>=0 && menuItemTable[k4][0] != -100) {
            	Util.drawTextBox(g, menuItemTable[k4][0], left, i4, lineWidth, (scrollOffset + lines - k4) * Util.fontHeight, menuItemTable[k4][1], textAlignment);
            }
            i4 += Util.fontHeight;
        }

        if(lines < totalHeight) {
            if(scrollOffset > 0) {
                if((TouchInput.pressTime >= 0 && 3 == TouchInput.pressedZone) || (TouchInput.pressTime < 0 && 3 == TouchInput.releasedZone))
                {
                    GameCanvas.sprites[50].draw(g, 62, i3 + i2 - 4, k3 + 3 * GameCanvas.sprites[50].frameHeights[0], 0);
                } else {
                    GameCanvas.sprites[50].draw(g, 0, i3 + i2 - 4, k3 + 3 * GameCanvas.sprites[50].frameHeights[0], 0);
                }
            }
            if(scrollOffset + lines < totalHeight) {
                if((TouchInput.pressTime >= 0 && 4 == TouchInput.pressedZone) || (TouchInput.pressTime < 0 && 4 == TouchInput.releasedZone))
                {
                    GameCanvas.sprites[50].draw(g, 63, i3 + i2 - 4, k3 + l2 - 3 * GameCanvas.sprites[50].frameHeights[0], 0);
                } else {
                    GameCanvas.sprites[50].draw(g, 1, i3 + i2 - 4, k3 + l2 - 3 * GameCanvas.sprites[50].frameHeights[0], 0);
                }
            }
        }
    }
    }

    /**
     * Draws the current menu: the background, the title text and then the body for the menu's
     * kind. List menus draw the window of rows, highlighting the cursor row, plus scroll arrows.
     * The two soft keys come last.
     */
    static void paintMenu(Graphics g) {
        // After the player returns to the menu screen, menus 6, 7, 8, 10, 15 and 18 lose their
        // cursor.
        if(GameCanvas.menuReentered) {
            if(currentMenuId == 8 || currentMenuId == 10) {
                cursorIndex = -1;
            } else if (currentMenuId == 6 || currentMenuId == 7) {
                cursorIndex = -1;
            } else if (currentMenuId == 15) {
				cursorIndex = -1;
            } else 
            if (currentMenuId == 18) {
                cursorIndex = -1;
            }
            GameCanvas.menuReentered = false;
        }
        g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        paintBackground(g);
        // j is the list's height: rows × 40, minus one gap of (40 - itemHeight). i centers the
        // list under the header.
        int j = visibleRowCount * (smallRowHeight + (40 - itemHeight)) - (40 - itemHeight);
        int i = GameCanvas.sprites[55].frameHeights[0] + 20 + (GameCanvas.height - (GameCanvas.sprites[55].frameHeights[0] + 20) - 40 - j) / 2;
        int k;
        if((k = currentMenuItems[1]) != 103) {
            Util.setFont(2);
            Util.setTextColor(0);
            // On these menus the title can run to several lines, so the list is pushed below it.
            if (currentMenuId == 8 || currentMenuId == 10 || currentMenuId == 6 || currentMenuId == 7 || currentMenuId == 15 || currentMenuId == 18) {
                int i1; 
                i1 = 20 + GameCanvas.sprites[55].frameHeights[0] + smallRowHeight + Util.fontHeight * Util.countLines(currentMenuItems[1], GameCanvas.width - 2);
                i = (i >= i1 ? i : i1);
            }
			Util.drawTextBox(g, k, 1, 0, GameCanvas.width - 2, i - smallRowHeight, 0, 33);
        }
        switch(getMenuKind(currentMenuId)) {
        default:
            break;

        case 3:
            paintTextMenu(g);
            break;


        case 2:
            paintTextMenu(g);
            break;

        case 1:
            paintTextMenu(g);
            break;

        case 0:
            Graphics g1 = g;
            if(GameCanvas.sprites[55] != null)
            {
                GameCanvas.sprites[55].draw(g1, 0, (GameCanvas.width - GameCanvas.sprites[55].frameWidths[0]) / 2, 20, 0);
            }
            Util.setFont(2);
            Util.setTextColor(0);
            if(TouchInput.menuItems[currentMenuId][0] - 3 > 0) {
                if(textAlignment == 4) 
                {
                    textX = 1;
                } else
                if(textAlignment == 1)
                {
                    textX = GameCanvas.width >> 1;
                }

                // The rows are centered the same way, offset by half a row when arrows are shown.
                int l = visibleRowCount * (getRowHeight() + (40 - itemHeight)) - (40 - itemHeight);
                int i1 = GameCanvas.sprites[55].frameHeights[0] + 20 + 1 + (getContentHeight(needsScroll) - l) / 2;
                if(visibleItemCount > visibleRows) {
                    i1 += (itemHeight + (40 - itemHeight)) / 2;
                }
                if (currentMenuId == 8 || currentMenuId == 10 || currentMenuId == 6 || currentMenuId == 7 || currentMenuId == 15 || currentMenuId == 18) {
                    int j1 = 20 + GameCanvas.sprites[55].frameHeights[0] + smallRowHeight + Util.fontHeight * Util.countLines(currentMenuItems[1], GameCanvas.width - 2); 
                    i1 = (i1 >= j1 ? i1 : j1);
                }
                drawStart = firstVisibleIndex;
                int int2 = 0;
                // Draws up to visibleRows non-hidden rows, starting at the window start.
                for(int id = drawStart; id <= currentMenuItems[0] - 2 && int2 < visibleRows; id++) {
                    if((currentMenuItems[id] & 0x1000) == 0) {
                        int2++;
                        int clipOffset = textX;
                        if(id == cursorIndex) {
                            // The cursor row flashes between frames 0 and 1 on alternate pressTime
                            // values while touch zone 0 is pressed (zone 7 on menu 1).
                            if(TouchInput.pressTime >= 0 && TouchInput.pressTime % 2 == 0 && (0 == TouchInput.pressedZone || (currentMenuId == 1 && 7 == TouchInput.pressedZone))) {
                                GameCanvas.sprites[53].draw(g1, 0, (GameCanvas.width - GameCanvas.sprites[53].frameWidths[1]) / 2, i1 - (itemHeight - smallRowHeight) / 2, 0);
                            } else {
                                GameCanvas.sprites[53].draw(g1, 1,  (GameCanvas.width - GameCanvas.sprites[53].frameWidths[1]) / 2, i1 - (itemHeight - smallRowHeight) / 2, 0);
                            }
                            Util.setFont(2);
                            Util.setTextColor(1);
                        } else {
                            GameCanvas.sprites[53].draw(g1, 0, (GameCanvas.width - GameCanvas.sprites[53].frameWidths[0]) / 2, i1 - (itemHeight - smallRowHeight) / 2, 0);
                            Util.setFont(2);
                            Util.setTextColor(0);
                        }
                        // Row 36 adds the current sound option's label, and the slot picker's rows
                        // show slot names.
                        if(currentMenuItems[id] == 36) {
                            Util.drawString(g1, new StringBuffer().append(Util.getString(currentMenuItems[id])).append(": ").append(Util.getString(menuTextIndex)).toString(), clipOffset, i1, textAlignment);
                        } else if (currentMenuId == 0 && currentMenuItems[id] == 103) {
                            Util.drawString(g1, Util.slotNames[Util.slotIndex(id - 2)], clipOffset, i1, textAlignment);
                        } else {
                            Util.drawText(g1, currentMenuItems[id] & 0x7ff, clipOffset, i1, textAlignment);
                        }
                        i1 += itemHeight + (40 - itemHeight);
                    }
                }
                // Arrows sit half a row above the first shown row and below the last one, right of
                // the screen center by half an arrow's width.
                if(visibleItemCount > visibleRows) {
                    int j2 = GameCanvas.sprites[55].frameHeights[0] + 20 + 1 + (getContentHeight(needsScroll) - l) / 2;
                    if(visibleItemCount > visibleRows) {
                        j2 += (itemHeight + (40 - itemHeight)) / 2;
                    }
                    int k2 = j2 - (itemHeight + (40  - itemHeight)) / 2;
                    if((TouchInput.pressTime >= 0 && 3 == TouchInput.pressedZone) || (TouchInput.pressTime < 0 && 3 == TouchInput.releasedZone))
                    {
                        GameCanvas.sprites[50].draw(g1, 62, GameCanvas.width / 2 + GameCanvas.sprites[50].frameWidths[0] / 2, k2, 0);
                    } else {
                        GameCanvas.sprites[50].draw(g1, 0,  GameCanvas.width / 2 + GameCanvas.sprites[50].frameWidths[0] / 2, k2, 0);
                    }
                    k2 += (itemHeight + (40 - itemHeight)) / 2 + (itemHeight + (40 - itemHeight)) * visibleRows;
                    if((TouchInput.pressTime >= 0 && 4 == TouchInput.pressedZone) || (TouchInput.pressTime < 0 && 4 == TouchInput.releasedZone))
                    {
                        GameCanvas.sprites[50].draw(g1, 63,  GameCanvas.width / 2 + GameCanvas.sprites[50].frameWidths[0] / 2, k2, 0);
                    } else {
                        GameCanvas.sprites[50].draw(g1, 1, GameCanvas.width / 2 + GameCanvas.sprites[50].frameWidths[0] / 2, k2, 0);
                    }
                }
            }
            break;

		// Kind 4 (menu 14) shows only string 28.
		case 4: 
			Util.drawText(g, 28, 120, 40, textAlignment);
			break;
        }
        // The soft keys come from the two entries after the rows.
        paintTabIcon(g, 0, currentMenuItems[currentMenuItems[0] - 1]);
        paintTabIcon(g, 2, currentMenuItems[currentMenuItems[0]]);
    }

    /**
     * Draws soft-key frame nArg at the bottom of the screen, at x = (id × width) >> 1: 0 for id 0
     * and width for id 2. A pressed overlay, frame 29 on the left (zone 1) or frame 30 on the
     * right (zone 2), is added for any frame except 9.
     */
    public static void paintTabIcon( Graphics g, int id, int nArg ) {
        final int FRAME_PLAY = 1;
        final int FRAME_PURCHASE = 2; 

        int y = GameCanvas.height;
        int x = id * GameCanvas.width >> 1;
        g.setClip( 0, 0, GameCanvas.width, GameCanvas.height );
        GameCanvas.sprites[53].draw( g, nArg, x, y, 0 );
        if( ( ( id == 0 && TouchInput.pressTime >= 0 && FRAME_PLAY == TouchInput.pressedZone ) ||
                ( id == 0 && TouchInput.pressTime < 0 && FRAME_PLAY == TouchInput.releasedZone ) ) &&

                ( 9 != nArg ) ) {
            GameCanvas.sprites[53].draw( g, 29, x, y, 0 );
        }
        if( ( ( 2 == id && TouchInput.pressTime >= 0 && FRAME_PURCHASE == TouchInput.pressedZone ) ||
                ( 2 == id && TouchInput.pressTime < 0 && FRAME_PURCHASE == TouchInput.releasedZone ) ) &&

                ( 9 != nArg ) ) { 
            GameCanvas.sprites[53].draw(g, 30, x, y, 0);
        }
    }

    /**
     * Draws a bordered panel of size xS × yS at (i, j). It fills the inside and tiles the edges,
     * adding one edge tile aligned to the end of each run to cover any remainder. The four corners
     * are drawn last, so they cover the ends of the edges.
     */
    public static void paintFrame(Graphics g, int i, int j, int xS, int yS) {
        g.setColor(0x896b4a);
        g.fillRect(i + GameCanvas.sprites[50].frameWidths[54], j + GameCanvas.sprites[50].frameHeights[54], xS - GameCanvas.sprites[50].frameWidths[54] - GameCanvas.sprites[50].frameWidths[55],
        yS - GameCanvas.sprites[50].frameHeights[54] - GameCanvas.sprites[50].frameHeights[56]);
        // top edge of frame
        final int FRAME_TOP = 61;
        final int FRAME_BOTTOM = 60;
        // left edge of frame
        final int FRAME_LEFTS = 59;
        final int FRAME_RIGHTS = 58;
        // corners of frame
        final int FRAME_TOP_LEFT = 54;
        final int FRAME_BOTTOM_LEFT = 56;
        final int FRAME_TOP_RIGHT = 55;
        final int FRAME_BOTTOM_RIGHT= 57;

//  top edge of frame
        for(int ix = i + GameCanvas.sprites[50].frameWidths[54]; ix < i + xS - GameCanvas.sprites[50].frameWidths[55]; ix += GameCanvas.sprites[50].frameWidths[FRAME_TOP]) {
            GameCanvas.sprites[50].draw(g, FRAME_TOP, ix, j, 0);
            GameCanvas.sprites[50].draw(g, FRAME_BOTTOM, ix, j + yS - GameCanvas.sprites[50].frameHeights[FRAME_BOTTOM], 0);
        }
        GameCanvas.sprites[50].draw(g, FRAME_TOP, (i + xS - GameCanvas.sprites[50].frameWidths[55]) - GameCanvas.sprites[50].frameWidths[FRAME_TOP], j, 0);
        GameCanvas.sprites[50].draw(g, FRAME_BOTTOM, (i + xS - GameCanvas.sprites[50].frameWidths[55]) - GameCanvas.sprites[50].frameWidths[FRAME_TOP], j + yS - GameCanvas.sprites[50].frameHeights[FRAME_BOTTOM], 0);
        for(int iy = j + GameCanvas.sprites[50].frameHeights[54]; iy < (j + yS - GameCanvas.sprites[50].frameHeights[56]) - GameCanvas.sprites[50].frameHeights[FRAME_LEFTS]; iy += GameCanvas.sprites[50].frameHeights[FRAME_LEFTS]) {
            GameCanvas.sprites[50].draw(g, FRAME_LEFTS, i, iy, 0);
            GameCanvas.sprites[50].draw(g, FRAME_RIGHTS, (i + xS) - GameCanvas.sprites[50].frameWidths[FRAME_RIGHTS], iy, 0);
        }
        GameCanvas.sprites[50].draw(g, FRAME_LEFTS, i, (j + yS - GameCanvas.sprites[50].frameHeights[FRAME_BOTTOM_RIGHT]) - GameCanvas.sprites[50].frameHeights[FRAME_LEFTS], 0);
        GameCanvas.sprites[50].draw(g, FRAME_RIGHTS, (i + xS) - GameCanvas.sprites[50].frameWidths[FRAME_RIGHTS], (j + yS - GameCanvas.sprites[50].frameHeights[FRAME_BOTTOM_RIGHT]) - GameCanvas.sprites[50].frameHeights[FRAME_LEFTS], 0);
//  corners of frame
        GameCanvas.sprites[50].draw(g, FRAME_TOP_LEFT, i, j, 0);
        GameCanvas.sprites[50].draw(g, FRAME_BOTTOM_LEFT, i, (j + yS) - GameCanvas.sprites[50].frameHeights[FRAME_BOTTOM_LEFT], 0);
        GameCanvas.sprites[50].draw(g, FRAME_TOP_RIGHT, (i + xS) - GameCanvas.sprites[50].frameWidths[FRAME_TOP_RIGHT], j, 0);
        GameCanvas.sprites[50].draw(g, FRAME_BOTTOM_RIGHT, (i + xS) - GameCanvas.sprites[50].frameWidths[FRAME_BOTTOM_RIGHT], (j + yS) - GameCanvas.sprites[50].frameHeights[FRAME_BOTTOM_RIGHT], 0);
    }

    /**
     * Shop loader. Step 1 loads models and data; step 2 loads the definitions of sprites 48, 49,
     * 47 and 52 from the sprite file, then their images from the image file. Each image has to
     * follow its sheet's definition. Other steps only advance.
     */
    static boolean loadShopResources() {
        switch(loadPhase) {
        case 1:
            GameData.loadModels();
            GameData.loadData();
            break;

        case 2:
            ResourceFile.open("s", Util.spriteFile);
            byte abyte0[] = ResourceFile.read(48);
            GameCanvas.sprites[48] = new SpriteSheet();
            GameCanvas.sprites[48].load(abyte0, 0);
            byte abyte1[] = ResourceFile.read(49);
            GameCanvas.sprites[49] = new SpriteSheet();
            GameCanvas.sprites[49].load(abyte1, 0);
            byte abyte2[] = ResourceFile.read(47);
            GameCanvas.sprites[47] = new SpriteSheet();
            GameCanvas.sprites[47].load(abyte2, 0);
            byte abyte3[] = ResourceFile.read(52);
            GameCanvas.sprites[52] = new SpriteSheet();
            GameCanvas.sprites[52].load(abyte3, 0);
            ResourceFile.close();
            ResourceFile.open("i", Util.imageFile);
            byte abyte4[] = ResourceFile.read(48);
            GameCanvas.sprites[48].loadImage(abyte4);
            byte abyte5[] = ResourceFile.read(49);
            GameCanvas.sprites[49].loadImage(abyte5);
            byte abyte6[] = ResourceFile.read(47);
            GameCanvas.sprites[47].loadImage(abyte6);
            byte abyte7[] = ResourceFile.read(52);
            GameCanvas.sprites[52].loadImage(abyte7);
            ResourceFile.close();
            break;

        default:
            break;
        }
        return nextPhase();
    }

    /**
     * Step 0 loads sprite 55, step 1 loads data and step 2 rereads the slot.
     */
    static boolean loadStage() {
        switch(loadPhase) {
        case 0:
            ResourceFile.open("s", Util.spriteFile);
            byte abyte0[] = ResourceFile.read(55);
            GameCanvas.sprites[55] = new SpriteSheet();
            GameCanvas.sprites[55].load(abyte0, 0);
            ResourceFile.close();
            ResourceFile.open("i", Util.imageFile);
            byte abyte1[] = ResourceFile.read(55);
            GameCanvas.sprites[55].loadImage(abyte1);
            ResourceFile.close();
            break;

        case 1:
            GameData.loadData();
            break;

        case 2:
            Util.readSlot();
            break;
        }
        return nextPhase();
    }

    /**
     * Advances one step with no work.
     */
    static boolean isPhaseDone()
    {
        return nextPhase();
    }

    /**
     * Menu loader. Sprite 48 is loaded only when GameData.needsBikeSprites is set, and that flag
     * is checked for both the definition and the image so they stay paired.
     */
    static boolean loadMenuResources() {
        switch(loadPhase) {
        case 1:
            GameData.loadModels();
            break;

        case 2:
            ResourceFile.open("s", Util.spriteFile);
            byte abyte0[] = ResourceFile.read(54);
            GameCanvas.sprites[54] = new SpriteSheet();
            GameCanvas.sprites[54].load(abyte0, 0);
            byte abyte1[] = ResourceFile.read(59);
            GameCanvas.sprites[59] = new SpriteSheet();
            GameCanvas.sprites[59].load(abyte1, 0);
            byte abyte2[] = ResourceFile.read(56);
            GameCanvas.sprites[56] = new SpriteSheet();
            GameCanvas.sprites[56].load(abyte2, 0);
            byte abyte3[] = ResourceFile.read(57);
            GameCanvas.sprites[57] = new SpriteSheet();
            GameCanvas.sprites[57].load(abyte3, 0);
            if(GameData.needsBikeSprites)
            {
                byte abyte4[] = ResourceFile.read(48);
                GameCanvas.sprites[48] = new SpriteSheet();
                GameCanvas.sprites[48].load(abyte4, 0);
            }
            byte abyte5[] = ResourceFile.read(47);
            GameCanvas.sprites[47] = new SpriteSheet();
            GameCanvas.sprites[47].load(abyte5, 0);
            ResourceFile.close();
            ResourceFile.open("i", Util.imageFile);
            byte abyte6[] = ResourceFile.read(54);
            GameCanvas.sprites[54].loadImage(abyte6);
            byte abyte7[] = ResourceFile.read(59);
            GameCanvas.sprites[59].loadImage(abyte7);
            byte abyte8[] = ResourceFile.read(56);
            GameCanvas.sprites[56].loadImage(abyte8);
            byte abyte9[] = ResourceFile.read(57);
            GameCanvas.sprites[57].loadImage(abyte9);
            if(GameData.needsBikeSprites)
            {
                byte abyte10[] = ResourceFile.read(48);
                GameCanvas.sprites[48].loadImage(abyte10);
            }
            byte abyte11[] = ResourceFile.read(47);
            GameCanvas.sprites[47].loadImage(abyte11);
            ResourceFile.close();
            break;
        }
        return nextPhase();
    }

    /**
     * Step 2 loads sprites 56 and 57; other steps only advance.
     */
    static boolean loadResource56() {
        switch(loadPhase) { 

        default:
            break;


        case 2:
            ResourceFile.open("s", Util.spriteFile);
            byte abyte0[] = ResourceFile.read(56);
            GameCanvas.sprites[56] = new SpriteSheet();
            GameCanvas.sprites[56].load(abyte0, 0);
            byte abyte2[] = ResourceFile.read(57);
            GameCanvas.sprites[57] = new SpriteSheet();
            GameCanvas.sprites[57].load(abyte2, 0);
            ResourceFile.close();
            ResourceFile.open("i", Util.imageFile);
            byte abyte1[] = ResourceFile.read(56);
            GameCanvas.sprites[56].loadImage(abyte1);
            byte abyte3[] = ResourceFile.read(57);
            GameCanvas.sprites[57].loadImage(abyte3);            
            ResourceFile.close();
            break;
        }
        return nextPhase();

    }

    /**
     * Step 1 drops sprites 56 and 57, and step 2 loads sprite 55.
     */
    static boolean loadScreenResources() {
        switch(loadPhase) {
        default:
            break;


        case 1:
            GameCanvas.sprites[56] = null;
            GameCanvas.sprites[57] = null;
            break;

        case 2:
            ResourceFile.open("s", Util.spriteFile);
            byte abyte0[] = ResourceFile.read(55);
            GameCanvas.sprites[55] = new SpriteSheet();
            GameCanvas.sprites[55].load(abyte0, 0);
            ResourceFile.close();
            ResourceFile.open("i", Util.imageFile);
            byte abyte1[] = ResourceFile.read(55);
            GameCanvas.sprites[55].loadImage(abyte1);
            ResourceFile.close();
            break;
        }
        return nextPhase();

    }

    /**
     * Step 1 drops the shop sprites 49, 52 and 48, and step 2 loads sprite 55.
     */
    static boolean unloadResources() {
        switch(loadPhase) {
       default:
        break;

        case 1:
            GameCanvas.sprites[49] = null;
            GameCanvas.sprites[52] = null;
            GameCanvas.sprites[48] = null;
            break;

        case 2:
            ResourceFile.open("s", Util.spriteFile);
            byte abyte0[] = ResourceFile.read(55);
            GameCanvas.sprites[55] = new SpriteSheet();
            GameCanvas.sprites[55].load(abyte0, 0);
            ResourceFile.close();
            ResourceFile.open("i", Util.imageFile);
            byte abyte1[] = ResourceFile.read(55);
            GameCanvas.sprites[55].loadImage(abyte1);
            ResourceFile.close();
            break;
        }
        return nextPhase();

    }

    /**
     * Only step 10 does work: it loads the models.
     */
    static boolean runPhaseTen() {
        switch(loadPhase) {
        default:
            break;

        case 10:
            GameData.loadModels();
            break;
        }
        return nextPhase();
    }
    /**
     * Restart loader. Mode 4 is turned into 0 on each call. Step 0 sets the sound flags, step 2
     * clears the level, step 6 reads the level bytes, step 10 builds the level and step 15 resets
     * the world and camera.
     */
    static boolean updatePhase() {
        if(4 == GameData.gameMode) {
            GameData.gameMode = 0;
        }
        switch(loadPhase) {
        case 0:
            Util.setSoundOptions(selectedOption == 1 || selectedOption == 3, selectedOption == 2 || selectedOption == 3);
            break;

        case 1:
        default:
            break;

        case 2:
            Bike.cache = null;
            GameData.levelBytes = null;
            Bike.dirty = true;
            GameData.clearLevel();
            break;

        case 6:
            ResourceFile.open("l", Util.levelFile);
            // Level data sits at entry currentLevel × 3 + 2, so level 3 reads entry 11.
            GameData.levelBytes = ResourceFile.read(GameData.currentLevel * 3 + 2);
            ResourceFile.close();
            break;

        case 10:
            GameData.buildLevel();
            break;

        case 15:
            // The world is reset while holding GameCanvas.lock, and notifyAll wakes any thread
            // waiting on it. A restart restores the saved player state. Positions are in 10-bit
            // fixed point, so >> 10 gives pixels.
            synchronized(GameCanvas.lock)
            {
                GameData.resetWorld(true, false);
                if(Bike.restarting) {
                    GameData.player.restore();
                }
                GameData.initCamera();
                GameData.updateCamera();
                GameData.viewX = GameData.posX >> 10;
                GameData.viewY = GameData.posY >> 10;
                GameCanvas.lock.notifyAll();
            }
            break;
        }
        return nextPhase();
    }
    /**
     * Full level loader, one step per call. Step 1 frees the shop sprites and sounds. Steps 3 to 5
     * load sprite definitions, and steps 6 to 8 load the images of the same groups. Step 10 loads
     * the level, 11 to 20 load track parts 0 to 9, 21 loads mode sprites, and 22 to 24 build and
     * reset. Segments load two at a time in steps 25 to 54, and objects in steps 55 to 84. Steps
     * 85 to 91 finish loading, reset the world, load HUD sprites and set the camera; unlisted
     * steps only advance.
     */
    static boolean loadPhaseResources() {
        switch(loadPhase) {
        case 0:
        default:
            break;

        case 1:
            Bike.cache = null;
            Util.releaseSounds();
            Util.setSoundOptions(selectedOption == 1 || selectedOption == 3, selectedOption == 2 || selectedOption == 3);
            GameCanvas.sprites[48] = null;
            GameCanvas.sprites[49] = null;
            GameCanvas.sprites[52] = null;
            GameCanvas.sprites[47] = null;
            break;

        case 3:
            ResourceFile.open("s", Util.spriteFile);
            byte abyte0[] = ResourceFile.read(28);
            GameCanvas.sprites[28] = new SpriteSheet();
            GameCanvas.sprites[28].load(abyte0, 0);
            // Level 4 skips sprite 36 here and in step 6. The two checks must match, or loadImage
            // would run on a sheet that was never created.
            if(GameData.currentLevel != 4)
            {
                byte abyte7[] = ResourceFile.read(36);
                GameCanvas.sprites[36] = new SpriteSheet();
                GameCanvas.sprites[36].load(abyte7, 0);
            }
            byte abyte13[] = ResourceFile.read(35);
            GameCanvas.sprites[35] = new SpriteSheet();
            GameCanvas.sprites[35].load(abyte13, 0);
            ResourceFile.close();
            break;

        case 4:
            ResourceFile.open("s", Util.spriteFile);
            byte abyte1[] = ResourceFile.read(46);
            GameCanvas.sprites[46] = new SpriteSheet();
            GameCanvas.sprites[46].load(abyte1, 0);
            byte abyte8[] = ResourceFile.read(17);
            GameCanvas.sprites[17] = new SpriteSheet();
            GameCanvas.sprites[17].load(abyte8, 0);
            byte abyte14[] = ResourceFile.read(18);
            GameCanvas.sprites[18] = new SpriteSheet();
            GameCanvas.sprites[18].load(abyte14, 0);
            ResourceFile.close();
            break;

        case 5:
            ResourceFile.open("s", Util.spriteFile);
            byte abyte2[] = ResourceFile.read(27);
            GameCanvas.sprites[27] = new SpriteSheet();
            GameCanvas.sprites[27].load(abyte2, 0);
            // Level 9 skips sprite 32, mirrored in step 8.
            if(GameData.currentLevel != 9)
            {
                byte abyte9[] = ResourceFile.read(32);
                GameCanvas.sprites[32] = new SpriteSheet();
                GameCanvas.sprites[32].load(abyte9, 0);
            }
            byte abyte15[] = ResourceFile.read(33);
            GameCanvas.sprites[33] = new SpriteSheet();
            GameCanvas.sprites[33].load(abyte15, 0);
            byte abyte20[] = ResourceFile.read(34);
            GameCanvas.sprites[34] = new SpriteSheet();
            GameCanvas.sprites[34].load(abyte20, 0);
            byte abyte21[] = ResourceFile.read(29);
            GameCanvas.sprites[29] = new SpriteSheet();
            GameCanvas.sprites[29].load(abyte21, 0);
            byte abyte22[] = ResourceFile.read(31);
            GameCanvas.sprites[31] = new SpriteSheet();
            GameCanvas.sprites[31].load(abyte22, 0);
            byte abyte23[] = ResourceFile.read(38);
            GameCanvas.sprites[38] = new SpriteSheet();
            GameCanvas.sprites[38].load(abyte23, 0);
            ResourceFile.close();
            break;

        case 6:
            ResourceFile.open("i", Util.imageFile);
            byte abyte3[] = ResourceFile.read(28);
            GameCanvas.sprites[28].loadImage(abyte3);
            if(GameData.currentLevel != 4)
            {
                byte abyte10[] = ResourceFile.read(36);
                GameCanvas.sprites[36].loadImage(abyte10);
            }
            byte abyte16[] = ResourceFile.read(35);
            GameCanvas.sprites[35].loadImage(abyte16);
            ResourceFile.close();
            break;

        case 7:
            ResourceFile.open("i", Util.imageFile);
            byte abyte4[] = ResourceFile.read(46);
            GameCanvas.sprites[46].loadImage(abyte4);
            byte abyte11[] = ResourceFile.read(17);
            GameCanvas.sprites[17].loadImage(abyte11);
            byte abyte17[] = ResourceFile.read(18);
            GameCanvas.sprites[18].loadImage(abyte17);
            ResourceFile.close();
            break;

        case 8:
            ResourceFile.open("i", Util.imageFile);
            byte abyte5[] = ResourceFile.read(27);
            GameCanvas.sprites[27].loadImage(abyte5);
            if(GameData.currentLevel != 9)
            {
                byte abyte12[] = ResourceFile.read(32);
                GameCanvas.sprites[32].loadImage(abyte12);
            }
            byte abyte18[] = ResourceFile.read(33);
            GameCanvas.sprites[33].loadImage(abyte18);
            byte abyte19[] = ResourceFile.read(34);
            GameCanvas.sprites[34].loadImage(abyte19);
            byte abyte24[] = ResourceFile.read(29);
            GameCanvas.sprites[29].loadImage(abyte24);
            byte abyte25[] = ResourceFile.read(31);
            GameCanvas.sprites[31].loadImage(abyte25);
            byte abyte26[] = ResourceFile.read(38);
            GameCanvas.sprites[38].loadImage(abyte26);
            ResourceFile.close();
            break;

        case 10:
            GameData.loadLevel(GameData.currentLevel);
            break;

        case 21:
            ResourceFile.open("s", Util.spriteFile);
            switch(GameData.gameMode)
            {
            case 1:
                byte abyte6[] = ResourceFile.read(39);
                GameCanvas.sprites[39] = new SpriteSheet();
                GameCanvas.sprites[39].load(abyte6, 0);
                break;
            }
            ResourceFile.close();
            ResourceFile.open("i", Util.imageFile);
            switch(GameData.gameMode)
            {
            case 1:
                byte abyte32[] = ResourceFile.read(39);
                GameCanvas.sprites[39].loadImage(abyte32);
                break;
            }
            ResourceFile.close();
            break;

        case 22:
            synchronized(GameCanvas.lock)
            {
                GameData.initLevel(GameData.currentLevel);
                GameCanvas.lock.notifyAll();
            }
            break;

        case 23:
            GameData.buildLevel();
            break;

        case 24:
            Bike.restarting = false;
            Bike.dirty = true;
            synchronized(GameCanvas.lock)
            {
                GameData.resetWorld(false, false);
                GameCanvas.lock.notifyAll();
            }
            break;

        case 11:
            GameData.loadTrack(GameData.trackType, GameData.trackVariant, 0);
            break;

        case 12:
            GameData.loadTrack(GameData.trackType, GameData.trackVariant, 1);
            break;

        case 13:
            GameData.loadTrack(GameData.trackType, GameData.trackVariant, 2);
            break;

        case 14:
            GameData.loadTrack(GameData.trackType, GameData.trackVariant, 3);
            break;

        case 15:
            GameData.loadTrack(GameData.trackType, GameData.trackVariant, 4);
            break;

        case 16:
            GameData.loadTrack(GameData.trackType, GameData.trackVariant, 5);
            break;

        case 17:
            GameData.loadTrack(GameData.trackType, GameData.trackVariant, 6);
            break;

        case 18:
            GameData.loadTrack(GameData.trackType, GameData.trackVariant, 7);
            break;

        case 19:
            GameData.loadTrack(GameData.trackType, GameData.trackVariant, 8);
            break;

        case 20:
            GameData.loadTrack(GameData.trackType, GameData.trackVariant, 9);
            break;

        case 25:
            // Segments 0..60 load two per step, with the last step taking 58..61; the object steps
            // below split the same way.
            GameData.loadSegments(0, 2);
            break;

        case 26:
            GameData.loadSegments(2, 4);
            break;

        case 27:
            GameData.loadSegments(4, 6);
            break;

        case 28:
            GameData.loadSegments(6, 8);
            break;

        case 29:
            GameData.loadSegments(8, 10);
            break;

        case 30:
            GameData.loadSegments(10, 12);
            break;

        case 31:
            GameData.loadSegments(12, 14);
            break;

        case 32:
            GameData.loadSegments(14, 16);
            break;

        case 33:
            GameData.loadSegments(16, 18);
            break;

        case 34:
            GameData.loadSegments(18, 20);
            break;

        case 35:
            GameData.loadSegments(20, 22);
            break;

        case 36:
            GameData.loadSegments(22, 24);
            break;

        case 37:
            GameData.loadSegments(24, 26);
            break;

        case 38:
            GameData.loadSegments(26, 28);
            break;

        case 39:
            GameData.loadSegments(28, 30);
            break;

        case 40:
            GameData.loadSegments(30, 32);
            break;

        case 41:
            GameData.loadSegments(32, 34);
            break;

        case 42:
            GameData.loadSegments(34, 36);
            break;

        case 43:
            GameData.loadSegments(36, 38);
            break;

        case 44:
            GameData.loadSegments(38, 40);
            break;

        case 45:
            GameData.loadSegments(40, 42);
            break;

        case 46:
            GameData.loadSegments(42, 44);
            break;

        case 47:
            GameData.loadSegments(44, 46);
            break;

        case 48:
            GameData.loadSegments(46, 48);
            break;

        case 49:
            GameData.loadSegments(48, 50);
            break;

        case 50:
            GameData.loadSegments(50, 52);
            break;

        case 51:
            GameData.loadSegments(52, 54);
            break;

        case 52:
            GameData.loadSegments(54, 56);
            break;

        case 53:
            GameData.loadSegments(56, 58);
            break;

        case 54:
            GameData.loadSegments(58, 61);
            break;

        case 55:
            GameData.loadObjects(0, 2);
            break;

        case 56:
            GameData.loadObjects(2, 4);
            break;

        case 57:
            GameData.loadObjects(4, 6);
            break;

        case 58:
            GameData.loadObjects(6, 8);
            break;

        case 59:
            GameData.loadObjects(8, 10);
            break;

        case 60:
            GameData.loadObjects(10, 12);
            break;

        case 61:
            GameData.loadObjects(12, 14);
            break;

        case 62:
            GameData.loadObjects(14, 16);
            break;

        case 63:
            GameData.loadObjects(16, 18);
            break;

        case 64:
            GameData.loadObjects(18, 20);
            break;

        case 65:
            GameData.loadObjects(20, 22);
            break;

        case 66:
            GameData.loadObjects(22, 24);
            break;

        case 67:
            GameData.loadObjects(24, 26);
            break;

        case 68:
            GameData.loadObjects(26, 28);
            break;

        case 69:
            GameData.loadObjects(28, 30);
            break;

        case 70:
            GameData.loadObjects(30, 32);
            break;

        case 71:
            GameData.loadObjects(32, 34);
            break;

        case 72:
            GameData.loadObjects(34, 36);
            break;

        case 73:
            GameData.loadObjects(36, 38);
            break;

        case 74:
            GameData.loadObjects(38, 40);
            break;

        case 75:
            GameData.loadObjects(40, 42);
            break;

        case 76:
            GameData.loadObjects(42, 44);
            break;

        case 77:
            GameData.loadObjects(44, 46);
            break;

        case 78:
            GameData.loadObjects(46, 48);
            break;

        case 79:
            GameData.loadObjects(48, 50);
            break;

        case 80:
            GameData.loadObjects(50, 52);
            break;

        case 81:
            GameData.loadObjects(52, 54);
            break;

        case 82:
            GameData.loadObjects(54, 56);
            break;

        case 83:
            GameData.loadObjects(56, 58);
            break;

        case 84:
            GameData.loadObjects(58, 61);
            break;

        case 85:
            GameData.finishLoading();
            break;

        case 87:
            synchronized(GameCanvas.lock)
            {
                GameData.resetWorld(true, true);
                GameCanvas.lock.notifyAll();
            }
            break;

        case 89:
            ResourceFile.open("s", Util.spriteFile);
            byte abyte27[] = ResourceFile.read(44);
            GameCanvas.sprites[44] = new SpriteSheet();
            GameCanvas.sprites[44].load(abyte27, 0);
            // Sprite 47 loads when needsExtraSprites is set or in mode 1, with the same test in
            // step 90.
            if(GameData.needsExtraSprites || 1 == GameData.gameMode)
            {
                byte abyte31[] = ResourceFile.read(47);
                GameCanvas.sprites[47] = new SpriteSheet();
                GameCanvas.sprites[47].load(abyte31, 0);
            }
            switch(GameData.gameMode)
            {
            case 0:
            case 5:
            case 6:
                byte abyte28[] = ResourceFile.read(8);
                GameCanvas.sprites[8] = new SpriteSheet();
                GameCanvas.sprites[8].load(abyte28, 0);
                break;
            }
            ResourceFile.close();
            break;

        case 90:
            ResourceFile.open("i", Util.imageFile);
            byte abyte29[] = ResourceFile.read(44);
            GameCanvas.sprites[44].loadImage(abyte29);
            if(GameData.needsExtraSprites || 1 == GameData.gameMode)
            {
                byte abyte33[] = ResourceFile.read(47);
                GameCanvas.sprites[47].loadImage(abyte33);
            }
            switch(GameData.gameMode)
            {
            case 0:
            case 5:
            case 6:
                byte abyte30[] = ResourceFile.read(8);
                GameCanvas.sprites[8].loadImage(abyte30);
                break;
            }
            ResourceFile.close();
            break;

        case 91:
            synchronized(GameCanvas.lock)
            {
                GameData.initCamera();
                GameData.updateCamera();
                GameData.viewX = GameData.posX >> 10;
                GameData.viewY = GameData.posY >> 10;
                GameCanvas.lock.notifyAll();
            }
            break;
        }
        // For levels above 0, completion also waits for TouchInput.isIdle. Once past the last step
        // nextPhase keeps returning true, so later calls keep reporting done until the touch is
        // released, which then resets the keys and returns true. Level 0 finishes as soon as the
        // steps run out.
        if(GameData.currentLevel > 0)
        {
            if(nextPhase())
            {
                if(TouchInput.isIdle())
                {
                    GameCanvas.resetKeys();
                    return true;
                } else
                {
                    return false;
                }
            } else
            {
                return false;
            }
        } else {
        	return nextPhase();
        }
    }
    /**
     * Sets the state and animation frame of item nIItem's sheet from the track settings, and turns
     * looping off so the frame holds. With variant 1 the item uses frame 1; otherwise items 0, 2,
     * 5 and 24 use frame 2 on track types 0 and 3 and frame 0 on the others.
     */
    static void setItemState(int nIItem) {
        switch(nIItem)
        {
      
        case 0:
            if (1 == GameData.trackVariant) {
                GameCanvas.sprites[0].state = GameData.trackVariant;
                GameCanvas.sprites[0].animation.setFrame(GameData.trackVariant);
                GameCanvas.sprites[0].animation.setLooping(false);
            } else {
                if (GameData.trackType == 0 || 3 == GameData.trackType) {

                	GameCanvas.sprites[0].state = 2;
                        GameCanvas.sprites[0].animation.setFrame(2);
                        GameCanvas.sprites[0].animation.setLooping(false);
                } else {
                        GameCanvas.sprites[0].state = 0;
                        GameCanvas.sprites[0].animation.setFrame(0);
                        GameCanvas.sprites[0].animation.setLooping(false);
                }
            }
            return;

        case 1:
            if (1 == GameData.trackVariant) {
                GameCanvas.sprites[1].state = GameData.trackVariant;
                GameCanvas.sprites[1].animation.setFrame(GameData.trackVariant);
                GameCanvas.sprites[1].animation.setLooping(false);
            } else {
                GameCanvas.sprites[1].state = 0;
                GameCanvas.sprites[1].animation.setFrame(0);
                GameCanvas.sprites[1].animation.setLooping(false);
            }
            return;

        case 2:
            if (1 == GameData.trackVariant) {
                GameCanvas.sprites[2].state = GameData.trackVariant;
                GameCanvas.sprites[2].animation.setFrame(GameData.trackVariant);
                GameCanvas.sprites[2].animation.setLooping(false);
            } else {
                if (GameData.trackType == 0 || 3 == GameData.trackType) {
                    GameCanvas.sprites[2].state = 2;
                    GameCanvas.sprites[2].animation.setFrame(2);
                    GameCanvas.sprites[2].animation.setLooping(false);
                } else {
                    GameCanvas.sprites[2].state = 0;
                    GameCanvas.sprites[2].animation.setFrame(0);
                    GameCanvas.sprites[2].animation.setLooping(false);
                }
            }
            return;

        case 3:
            if (1 == GameData.trackVariant) {
                GameCanvas.sprites[3].state = GameData.trackVariant;
                GameCanvas.sprites[3].animation.setFrame(GameData.trackVariant);
                GameCanvas.sprites[3].animation.setLooping(false);
            } else {
                GameCanvas.sprites[3].state = 0;
                GameCanvas.sprites[3].animation.setFrame(0);
                GameCanvas.sprites[3].animation.setLooping(false);
            }
            return;

        case 4:
            if (1 == GameData.trackVariant) {
                GameCanvas.sprites[4].state = GameData.trackVariant;
                GameCanvas.sprites[4].animation.setFrame(GameData.trackVariant);
                GameCanvas.sprites[4].animation.setLooping(false);
            } else {
                GameCanvas.sprites[4].state = 0;
                GameCanvas.sprites[4].animation.setFrame(0);
                GameCanvas.sprites[4].animation.setLooping(false);
            }
            return;

        case 5:
            if (1 == GameData.trackVariant) {
                GameCanvas.sprites[5].state = GameData.trackVariant;
                GameCanvas.sprites[5].animation.setFrame(GameData.trackVariant);
                GameCanvas.sprites[5].animation.setLooping(false);
            } else {
                if (GameData.trackType == 0 || 3 == GameData.trackType) {
                    GameCanvas.sprites[5].state = 2;
                    GameCanvas.sprites[5].animation.setFrame(2);
                    GameCanvas.sprites[5].animation.setLooping(false);
                } else {
                    GameCanvas.sprites[5].state = 0;
                    GameCanvas.sprites[5].animation.setFrame(0);
                    GameCanvas.sprites[5].animation.setLooping(false);
                }
            }
            return;

        case 6:
            GameCanvas.sprites[6].state = 0;
            GameCanvas.sprites[6].animation.setFrame(0);
            GameCanvas.sprites[6].animation.setLooping(false);
            return;

        case 7:
            GameCanvas.sprites[7].state = 0;
            GameCanvas.sprites[7].animation.setFrame(0);
            GameCanvas.sprites[7].animation.setLooping(false);
            return;

        // Items 12, 21 and 22 use frame 1 when primaryState is set, and frame 0 otherwise.
        case 12:
            GameCanvas.sprites[12].state = 0;
            GameCanvas.sprites[12].animation.setFrame(0);
            if (GameData.primaryState) {
                GameCanvas.sprites[12].state = 1;
                GameCanvas.sprites[12].animation.setFrame(1);
            }
            GameCanvas.sprites[12].animation.setLooping(false);
            return;

        case 13:
            // Item 13 uses frame 1 on variant 1 or track type 3, frame 2 on types 0 and 2, and
            // frame 3 otherwise.
            if (1 == GameData.trackVariant || 3 == GameData.trackType) {
        		GameCanvas.sprites[13].state = 1;
                GameCanvas.sprites[13].animation.setFrame(1);
                GameCanvas.sprites[13].animation.setLooping(false);
            } else {
                if (GameData.trackType == 0 || 2 == GameData.trackType) {
            		GameCanvas.sprites[13].state = 2;
                    GameCanvas.sprites[13].animation.setFrame(2);
                    GameCanvas.sprites[13].animation.setLooping(false);
                } else {
					GameCanvas.sprites[13].state = 3;
                    GameCanvas.sprites[13].animation.setFrame(3);
                    GameCanvas.sprites[13].animation.setLooping(false);
                }
			}
            return;

        case 14:
            if (GameData.secondaryState) {
            	GameCanvas.sprites[14].state = 0;
            	GameCanvas.sprites[14].animation.setFrame(0);
            }
            GameCanvas.sprites[14].state = 1;
            GameCanvas.sprites[14].animation.setFrame(1);
            GameCanvas.sprites[14].animation.setLooping(false);
            return;

        case 21:
            GameCanvas.sprites[21].state = 0;
            GameCanvas.sprites[21].animation.setFrame(0);
            if(GameData.primaryState)
            {
                GameCanvas.sprites[21].state = 1;
                GameCanvas.sprites[21].animation.setFrame(1);
            }
            GameCanvas.sprites[21].animation.setLooping(false);
            return;

        case 22:
            GameCanvas.sprites[22].state = 0;
            GameCanvas.sprites[22].animation.setFrame(0);
            if(GameData.primaryState)
            {
                GameCanvas.sprites[22].state = 1;
                GameCanvas.sprites[22].animation.setFrame(1);
            }
            GameCanvas.sprites[22].animation.setLooping(false);
            return;

         case 24:
            if (1 == GameData.trackVariant) {
                GameCanvas.sprites[24].state = GameData.trackVariant;
                GameCanvas.sprites[24].animation.setFrame(GameData.trackVariant);
                GameCanvas.sprites[24].animation.setLooping(false);
            } else {
                if (GameData.trackType == 0 || 3 == GameData.trackType) {
                    GameCanvas.sprites[24].state = 2;
                    GameCanvas.sprites[24].animation.setFrame(2);
                    GameCanvas.sprites[24].animation.setLooping(false);
                } else {
                    GameCanvas.sprites[24].state = 0;
                    GameCanvas.sprites[24].animation.setFrame(0);
                    GameCanvas.sprites[24].animation.setLooping(false);
                }
            }
            return;

        case 40:
            if (9 == GameData.currentLevel) {
				if (1 == GameData.trackVariant) {
                    GameCanvas.sprites[40].state = GameData.trackVariant;
                    GameCanvas.sprites[40].animation.setFrame(GameData.trackVariant);
                } else {
                    GameCanvas.sprites[40].state = 0;
                    GameCanvas.sprites[40].animation.setFrame(0);
                }
            }
            GameCanvas.sprites[40].state = 2;
            GameCanvas.sprites[40].animation.setFrame(2);
            GameCanvas.sprites[40].animation.setLooping(false);
            return;

        case 30:
            // Item 30's frame equals trackVariant.
            GameCanvas.sprites[30].state = GameData.trackVariant;
            GameCanvas.sprites[30].animation.setFrame(GameData.trackVariant);
            GameCanvas.sprites[30].animation.setLooping(false);
            break;

		default:
            break;
        }
    }

    /**
     * Startup loader: steps 0 to 11 bring up sound, fonts, the save data, strings, the common
     * sprites and the menus; the order matters where a later step uses what an earlier one made.
     */
    static boolean runLoadPhase() {
        phaseLog = phaseLog + " " + loadPhase;
        switch(loadPhase) {
		case 0:
			Util.initSound();
			Util.setSoundOptions(selectedOption == 1 || selectedOption == 3, selectedOption == 2 || selectedOption == 3);
			break; 
        case 1:
            // Measures font 2 and then font 1; font 1 stays selected afterwards.
            Util.initFonts();
            Util.setFontFace(0); Util.setFont(0); Util.setTextColor(2); Util.setTextColor(0); Util.setFontFace(2); Util.setFont(2);
            smallRowHeight = Util.fontHeight;
            Util.setFontFace(1); Util.setFont(1); Util.setTextColor(1); Util.setTextColor(0);
            rowHeight = Util.fontHeight;
            break;

        case 2:
        case 4:
        case 12:
            break;

        case 3:
            // Creates the arrays that loadGame fills in step 6.
            GameData.bikeUpgrades = new byte[7];
            GameData.levelStars = new short[10];
            break;

        case 5:
            // The sheet table holds indexes 0..60 and is created only once.
            if(GameCanvas.sprites == null)
            {
                GameCanvas.sprites = new SpriteSheet[61];
            }
            break;

        case 6:
            // Loads progress, slot names and strings, then opens the saved slot, or slot 0 when
            // none was chosen.
            loadGame();
            Util.loadSlotNames();
            Util.loadStrings();
            if(savedMenuId != -1) {
                Util.openSlot(Util.slotIndex(savedMenuId));
            } else {
                Util.openSlot(Util.slotIndex(0));
            }
            Util.readSlot();
            break;

        case 7:
            // Common UI sheets: all definitions first, then all images, with one file open at a
            // time.
            ResourceFile.open("s", Util.spriteFile);
            byte abyte0[] = ResourceFile.read(53);
            GameCanvas.sprites[53] = new SpriteSheet();
            GameCanvas.sprites[53].load(abyte0, 0);
            byte abyte2[] = ResourceFile.read(54);
            GameCanvas.sprites[54] = new SpriteSheet();
            GameCanvas.sprites[54].load(abyte2, 0);
            byte abyte4[] = ResourceFile.read(55);
            GameCanvas.sprites[55] = new SpriteSheet();
            GameCanvas.sprites[55].load(abyte4, 0);
            byte abyte6[] = ResourceFile.read(58);
            GameCanvas.sprites[58] = new SpriteSheet();
            GameCanvas.sprites[58].load(abyte6, 0);
            byte abyte8[] = ResourceFile.read(50);
            GameCanvas.sprites[50] = new SpriteSheet();
            GameCanvas.sprites[50].load(abyte8, 0);
            byte abyte10[] = ResourceFile.read(45);
            GameCanvas.sprites[45] = new SpriteSheet();
            GameCanvas.sprites[45].load(abyte10, 0);
            byte abyte12[] = ResourceFile.read(60);
            GameCanvas.sprites[60] = new SpriteSheet();
            GameCanvas.sprites[60].load(abyte12, 0);
            ResourceFile.close();
            ResourceFile.open("i", Util.imageFile);
            byte abyte1[] = ResourceFile.read(53);
            GameCanvas.sprites[53].loadImage(abyte1);
            byte abyte3[] = ResourceFile.read(54);
            GameCanvas.sprites[54].loadImage(abyte3);
            byte abyte5[] = ResourceFile.read(55);
            GameCanvas.sprites[55].loadImage(abyte5);
            byte abyte7[] = ResourceFile.read(58);
            GameCanvas.sprites[58].loadImage(abyte7);
            byte abyte9[] = ResourceFile.read(50);
            GameCanvas.sprites[50].loadImage(abyte9);
            byte abyte11[] = ResourceFile.read(45);
            GameCanvas.sprites[45].loadImage(abyte11);
            byte abyte13[] = ResourceFile.read(60);
            GameCanvas.sprites[60].loadImage(abyte13);
            ResourceFile.close();
            break;

        case 8:
            // Wakes any thread waiting on the lock for startup to finish.
            synchronized(GameCanvas.lock)
            {
                loadFinished = true;
                GameCanvas.lock.notifyAll();
            }
            break;

        case 9:
            // Needs sprite 53 from step 7 to size menu rows.
            initMenuState();
            TouchInput.initMenus();
            break;


        case 10:
            Util.initListeners();
            GameData.loadData();
            break;

        case 11:
            String sPropCheat = "";
            try {
            	// getAppProperty returns null when the property is absent; trim then throws, the
            	// catch absorbs it, and the empty default leaves cheats off.
            	sPropCheat = ((MIDlet) GameCanvas.midlet).getAppProperty("AC-Cheats-Enabled").trim();
            } catch (Exception e ) {}
            	
        	if (0 == sPropCheat.compareTo("CHEAT_CODE_PLACEHOLDER") ) {
        		GameCanvas.cheatsEnabled = true;
        	} 
        	break;

        default:
            // Steps without work sleep 300 ms.
            try
            {
                Thread.sleep(300L);
            }
            catch(Exception exception1) { }
        }
        return nextPhase();
    }

    /**
     * Starts a loader: clears input, sets step 0 and the last step, and enters the given state.
     */
    static void startPhase(int poststart, int total) {
        TouchInput.reset();
        GameCanvas.resetKeys();
        loadPhase = 0;
        loadPhaseCount = total;
        GameCanvas.setState(poststart);
    }

    /**
     * Advances loadPhase up to total + 1 and returns true once past total. With total 2, steps 0,
     * 1 and 2 run, and the third call returns true.
     */
    private static boolean nextPhase() {
        if(loadPhase <= loadPhaseCount) {
            loadPhase++;
        }
        if(loadPhase > loadPhaseCount) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Draws the loading screen: a progress bar, the level introduction while loading a level in
     * state 80, and a loading label until the last step.
     */
    static void paintProgress(Graphics g) {
        g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        if(GameCanvas.state != 10) {
            g.setColor(0x11a1e);
            g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
            // The bar sits two text rows above the bottom; frame 0 of sprite 58 is tiled across as
            // its track.
            int i = GameCanvas.height - 2 * rowHeight - GameCanvas.sprites[58].frameHeights[0];
            for(int j = 0; j < GameCanvas.width / GameCanvas.sprites[58].frameWidths[0]; j++)
            {
                GameCanvas.sprites[58].draw(g, 0, j * GameCanvas.sprites[58].frameWidths[0], i, 0);
            }

            if(GameCanvas.sprites[58].frameWidths[0] < GameCanvas.width && 0 != GameCanvas.width % GameCanvas.sprites[58].frameWidths[0])
            {
                GameCanvas.sprites[58].draw(g, 0, GameCanvas.width - GameCanvas.sprites[58].frameWidths[0], i, 0);
            }

            // The fill, frame 1, is clipped to width × phase / count, and the marker, frame 2, is
            // drawn at that x: 240 × 30 / 90 = 80.
            g.setClip(0, i, (GameCanvas.width * loadPhase) / loadPhaseCount, GameCanvas.sprites[58].frameHeights[1]);
            for(int k = 0; k < GameCanvas.width / GameCanvas.sprites[58].frameWidths[1]; k++) {
                GameCanvas.sprites[58].draw(g, 1, k * GameCanvas.sprites[58].frameWidths[1], i, 0);
            }

            if(GameCanvas.sprites[58].frameWidths[1] < GameCanvas.width && 0 != GameCanvas.width % GameCanvas.sprites[58].frameWidths[1])
            {
                GameCanvas.sprites[58].draw(g, 1, GameCanvas.width - GameCanvas.sprites[58].frameWidths[1], i, 0);
            }
            g.setColor(0);
            g.drawLine(0, i - 1, GameCanvas.width, i - 1);
            GameCanvas.sprites[58].draw(g, 2, (GameCanvas.width * loadPhase) / loadPhaseCount, i, 0);
            g.drawLine(0, i + GameCanvas.sprites[58].frameHeights[2], GameCanvas.width, i + GameCanvas.sprites[58].frameHeights[2]);
            g.setClip(0, 0, GameCanvas.width, GameCanvas.height);

            // Level introduction: the name is string 177 + level and the heading string 246. The
            // two texts are 248 + 2(level - 1) and 249 + 2(level - 1), so level 3 shows 252 and
            // 253.
            if(GameCanvas.state == 80 && GameData.currentLevel > 0)
            {
                g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                g.setColor(0x896b4a);
                g.fillRect(10, 30, GameCanvas.width - 20, rowHeight);
                g.setColor(0);
                g.drawRect(10, 30, GameCanvas.width - 20, rowHeight);
                Util.setFont(1);
                Util.setTextColor(1);
                Util.drawText(g, 177 + GameData.currentLevel, GameCanvas.width >> 1, 30, 1);
                Util.setTextColor(0);
                Util.drawText(g, 246, GameCanvas.width >> 1, 30 + 2 * rowHeight, 1);
                int i1 = Util.countLines(248 + (GameData.currentLevel - 1 << 1), GameCanvas.width - 40);
                Util.drawTextBox(g, 248 + (GameData.currentLevel - 1 << 1), 20, 30 + 4 * rowHeight, GameCanvas.width - 40, i1 * rowHeight, 0, 0);
                int j1 = Util.countLines(249 + (GameData.currentLevel - 1 << 1), GameCanvas.width - 40);
                Util.drawTextBox(g, 249 + (GameData.currentLevel - 1 << 1), 20, 30 + (i1 + 4) * rowHeight, GameCanvas.width - 40, j1 * rowHeight, 0, 0);
                // Once loading is done, string 266 blinks, 8 frames on and 8 off.
                if(loadPhase >= loadPhaseCount && GameCanvas.frameCounter % 16 < 8)
                {
                    Util.setTextColor(1);
                    Util.drawTextBox(g, 266, 2, GameCanvas.height - 2 * rowHeight, GameCanvas.width - 4, 2 * rowHeight, 0, 1);
                }
            }
            // String 98 shows while steps remain.
            if(loadPhase < loadPhaseCount)
            {
                Util.setFont(1);
                Util.setTextColor(1);
                Util.drawText(g, 98, GameCanvas.width - 1, GameCanvas.height - 2 * rowHeight, 8);
            }

        } else {

            if(GameCanvas.state != 10) {
                g.setColor(0x11a1e);
                g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                if(GameCanvas.state == 80 && GameData.currentLevel > 0) {
                    g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                    g.setColor(0x896b4a);
                    g.fillRect(10, 30, GameCanvas.width - 20, rowHeight);
                    g.setColor(0);
                    g.drawRect(10, 30, GameCanvas.width - 20, rowHeight);
                    Util.setFont(1);
                    Util.setTextColor(1);
                    Util.drawText(g, 177 + GameData.currentLevel, GameCanvas.width >> 1, 30, 1);
                    Util.setTextColor(0);
                    Util.drawText(g, 246, GameCanvas.width >> 1, 30 + 2 * rowHeight, 1);
                    int j = Util.countLines(248 + (GameData.currentLevel - 1 << 1), GameCanvas.width - 40);
                    Util.drawTextBox(g, 248 + (GameData.currentLevel - 1 << 1), 20, 30 + 4 * rowHeight, GameCanvas.width - 40, j * rowHeight, 0, 0);
                    int k = Util.countLines(249 + (GameData.currentLevel - 1 << 1), GameCanvas.width - 40);
                    Util.drawTextBox(g, 249 + (GameData.currentLevel - 1 << 1), 20, 30 + (j + 4) * rowHeight, GameCanvas.width - 40, k * rowHeight, 0, 0);
                    if(loadPhase >= loadPhaseCount && GameCanvas.frameCounter % 16 < 8) {
                        Util.setTextColor(1);
                        Util.drawText(g, 266, GameCanvas.width >> 1, GameCanvas.height - 2 * rowHeight, 1);
                    }
                }
                if(loadPhase < loadPhaseCount) {
                    Util.setFont(1);
                    Util.setTextColor(1);
                    Util.drawText(g, 98, GameCanvas.width - 1, GameCanvas.height - 2 * rowHeight, 8);
                }
            } else {
                // State 10 gets a black screen.
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
            }
            // A row of 4-pixel dots, 6 pixels apart: width 240 gives l = 236 and a start of 2,
            // with dots up to 238 × phase / count.
            int l = ((GameCanvas.width - 4) / 2) << 1;
            int i1 = (GameCanvas.width - l) / 2;
            int j2 = ((i1 + l) * loadPhase) / loadPhaseCount;
            g.setColor(0xffffff);
            for(; i1 <= j2; i1 += 6) {
                g.fillRect(i1, (GameCanvas.height - 1) - 4, 4, 4);
            }
        }
    }
}

/*
 * Runs the game's non-battle screens (logo, title and splash, stage select, item shop, gallery,
 * statistics, data-driven menus) and the step-by-step resource loaders between them, all as static
 * methods over shared static fields. Each screen has an update method and a paint method. The
 * update method reads key masks through GameControl.isPressed and isRepeated, then changes fields
 * or calls GameControl.setState. The paint method draws those fields on a 240x260 area with
 * sprites from GameControl.sprites. Menus come from MenuData rows: openScreen loads one into
 * screenData, keeps a four-deep history for going back, and handleAction turns action codes into
 * screen or state changes. Progress is written to record 0 by saveSettings and read back by
 * loadSettings in the same order. Loaders do one step per call, indexed by loaderStep, and report
 * completion through advanceLoading while paintLoading draws the progress bar.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

class GameCore
{
	/**
	 * Shared timer with two uses. updateLogo counts it down by 10 per call from 595. updateTitle
	 * and updateSplash add elapsed milliseconds to it and finish once it passes 3000.
	 */
	public static int fadeTimer;
	/**
	 * Lazily allocated 64x64 ARGB tile (4096 ints) that paintStrip fills with one colour and
	 * stamps repeatedly. updateLogo drops it when the logo ends, and paintStrip recreates it on
	 * its next call.
	 */
	public static int[] fadeBuffer;
	/**
	 * Colour currently held in fadeBuffer. Setting it to -1 makes paintStrip refill the buffer on
	 * its next call.
	 */
	public static int fadeColor;

	static int hintCount = 0;
	static int loadingState = 0;
	static byte itemCount = 9;
	static byte flagCount = 14;
	/**
	 * One byte per gallery flag, flagCount entries. updateHintFlags only ever sets entries to 1.
	 * saveSettings does not write them, and loadSettings and both reset methods recreate them as
	 * zeros, so they have to be rebuilt from the saved counters after a load.
	 */
	static byte[] flags;
	/**
	 * Filled by updateNewFlags with 1 wherever a flag's condition holds while the flag itself is
	 * still 0.
	 */
	static byte[] newFlags;
	/**
	 * Seven bytes stored with the settings. updateHintFlags needs every one of them nonzero,
	 * together with finalStageCleared, for flag 8.
	 */
	static byte[] items;
	/**
	 * Gallery cursor state. cursorRow picks one of three rows (0 to 2). cursorCol and scrollTop
	 * are the selection and the first visible entry of the stage row. secondCursor and
	 * secondScroll are the same pair for the flag row.
	 */
	static int cursorRow, cursorCol, secondCursor, scrollTop, secondScroll;
	/**
	 * Sum of all stageRanks, rebuilt by loadSettings. The shop compares it with itemRanks to allow
	 * buying, and the gallery caps it at 25 to pick the rank shown.
	 */
	static int totalScore = 0;
	/**
	 * Chooses which two of the three gallery rows are drawn: rows 0 and 1 when true, rows 1 and 2
	 * when false.
	 */
	static boolean leftPanel = true;

	/**
	 * Chosen save slot, or -1 when none has been chosen. In that case openMainMenu opens the slot
	 * list instead of the title menu.
	 */
	static int currentSlot;
	/**
	 * Current MenuData.items row. Index 0 holds the last index N and index 1 the title text id,
	 * where 103 draws no title. Entries run from 2 to N-2, index N-1 is the left soft key and
	 * index N the right one. Entry values carry flag bits 0x1000 and 0x800 above an 11-bit text
	 * id.
	 */
	static int[] screenData;
	/**
	 * Index of the open MenuData screen, -1 until the first openScreen.
	 */
	static int screenId;
	/**
	 * Index into screenData of the highlighted entry.
	 */
	static int cursorIndex;
	// previous cursor positions and previous screens, most recent first
	static int[] historyPos, historyIds;
	static int prevScreen;
	/**
	 * List layout state set by countSelectable and computeTopIndex: the number and bounds of
	 * entries without bit 0x1000, the rows that fit, the rows actually shown, and the first entry
	 * drawn.
	 */
	static int selectableCount, firstSelectable, lastSelectable, visibleRows, visibleCount, prevCursor, topIndex;
	/**
	 * Text id shown after the options entry (text id 36); applyMenuState sets it from menuState.
	 */
	static int titleId;
	/**
	 * True only after prepareScreen ran for screen 9. While it is true, applyMenuState does not
	 * restart the music.
	 */
	static boolean skipSelect;
	/**
	 * Text layout shared by the scrollable panels. maxEntries is the total line count, pageSize
	 * the lines per page, visibleEnd the lines on the first page, and scrollOffset the first line
	 * shown.
	 */
	static int textAlign, textX, textWidth, maxEntries, pageSize, visibleEnd, scrollOffset;
	/**
	 * One row per laid-out line, holding the text id and the line number within that text.
	 * layoutText can fill at most 105 rows.
	 */
	static int[][] itemMap;
	/**
	 * One-element id list that lets setText reuse layoutText.
	 */
	static int[] singleItem;
	/**
	 * Font heights captured in loadStartup step 1: lineHeight for font 1, midLineHeight for font
	 * 2, smallLineHeight for font 0. rowHeight is the list bar height that setupMenu takes from
	 * itemHeight.
	 */
	static int lineHeight, midLineHeight, smallLineHeight, rowHeight;
	/**
	 * Sound option state 0 to 3. Bit 0 becomes the first flag given to GameLib.setSoundOptions and
	 * bit 1 the second.
	 */
	public static int menuState;
	static boolean modalOpen;
	static boolean modalClosing;
	/**
	 * Counts from 0 up to 10 after each stage change. paintMenu uses it as the number of tenths
	 * the guide lines have travelled towards the selected marker.
	 */
	static int stepCounter = 0;
	/**
	 * Frame ids of sprite 49 painted as the shop's left and right footers, chosen by
	 * updateSoftKeys.
	 */
	static int leftSoftKey, rightSoftKey;
	static int iconCount = 8;
	/**
	 * Text ids laid out one after another on menu screen 19, iconCount of them.
	 */
	static int[] iconIds = {51, 54, 57, 103, 58, 59, 103, 61};
	/**
	 * Scroll line already drawn into the text ring buffer. -1 forces paintTextPanel to redraw
	 * every visible line.
	 */
	static int lastScroll = -1;
	/**
	 * Current step of the running loader. Each loader does the work for this value and then calls
	 * advanceLoading.
	 */
	static int loaderStep;
	static int rowPadding = 12;
	static int[] palette = {1194560, 1984076, 2970971, 3826280, 4155245, 3826280, 2970971, 1984076, 1194560, 470837, 74022,
			72222};
	/**
	 * Last step of the running loader. startLoading sets it, and paintLoading divides by it, so it
	 * must not be 0 while a bar is painted.
	 */
	static int loaderTotal;
	static boolean hasCheat = false;
	/**
	 * Collects each loadStartup step number, each preceded by a space.
	 */
	static String debugLog = "";

	/**
	 * Stage select input. Two masks scroll the stage description. Two others cycle
	 * GameMain.selectedStage through 0..unlockedStage with wrap-around. The confirm mask starts
	 * the chosen stage, and mask 8192 stops sound 32769 and leaves for state 110.
	 */
	static void handleMenuInput()
	{
		// With cheats on, mask 512 opens every stage by raising unlockedStage to 9.
		if (GameControl.cheatsEnabled && GameControl.isPressed(512L, 512L))
			GameMain.unlockedStage = 9;
		// Moves the guide line animation one tenth further per frame and holds it at 10.
		if (stepCounter < 10)
			stepCounter++;
		// Scrolling stays within 0..maxEntries-pageSize, the range initScrollArea computed for the
		// current stage's description.
		if ((GameControl.isPressed(131076L, 131076L) || GameControl.isRepeated(131076L, 131076L))
				&& scrollOffset > 0)
			scrollOffset--;
		if ((GameControl.isPressed(262400L, 262400L) || GameControl.isRepeated(262400L, 262400L))
				&& scrollOffset + pageSize < maxEntries)
			scrollOffset++;
		if (GameControl.isPressed(32784L, 32784L) || GameControl.isRepeated(32784L, 32784L))
		{
			// Stepping back from stage 0 wraps to the highest unlocked stage; with unlockedStage 3
			// it selects 3.
			if (GameMain.selectedStage > 0)
				GameMain.selectedStage--;
			else
				GameMain.selectedStage = GameMain.unlockedStage;
			// Restarting the counter replays the guide line animation on the new marker.
			stepCounter = 0;
			// Recomputes the line count and page size for the new description (text 187 plus the
			// stage) at the inner width and height of the panel paintMenu draws, and scrolls back
			// to the top.
			initScrollArea(
					187 + GameMain.selectedStage,
					GameControl.sprites[46].frameWidth(47) - 2 * GameControl.sprites[46].frameWidth(31) - 8,
					GameControl.sprites[46].frameHeight(47) - 0);
		}
		if (GameControl.isPressed(65600L, 65600L) || GameControl.isRepeated(65600L, 65600L))
		{
			// Stepping forward past the highest unlocked stage wraps to 0.
			if (GameMain.selectedStage < GameMain.unlockedStage)
				GameMain.selectedStage++;
			else
				GameMain.selectedStage = 0;
			stepCounter = 0;
			initScrollArea(
					187 + GameMain.selectedStage,
					GameControl.sprites[46].frameWidth(47) - 2 * GameControl.sprites[46].frameWidth(31) - 8,
					GameControl.sprites[46].frameHeight(47) - 0);
		}
		if (GameControl.isPressed(20512L, 20512L))
		{
			GameControl.menuSelected = true;
			// Stage 4 skips the shop and goes straight to state 80 with sound 32769 stopped and
			// keys reset. Every other stage enters the shop state 70 with the carousel aimed at
			// the current item.
			if (4 == GameMain.selectedStage)
			{
				GameControl.setState(80);
				GameLib.stopSound(32769);
				GameControl.resetKeys();
			}
			else
			{
				GameControl.setState(70);
				// Target equal to the current item and scrollTimer 0 make the shop open with no
				// carousel slide running.
				GameMain.targetItem = GameMain.currentItem;
				GameMain.shopMode = 0;
				GameMain.scrollTimer = 0;
				// Sets the footer keys for the item the shop opens on.
				updateSoftKeys();
			}
			// Copied in both branches; the shop checks currentStage for stage 9 and the loaders
			// read it to choose level data and sprites.
			GameMain.currentStage = GameMain.selectedStage;
		}
		// Leaving the map stops sound 32769 before switching to state 110.
		if (GameControl.isPressed(8192L, 8192L))
		{
			GameLib.stopSound(32769);
			GameControl.setState(110);
		}
	}

	/**
	 * Draws the stage select screen. It paints the background and the map sprite with one marker
	 * per unlocked stage. A crosshair sits on the selected marker, with guide lines growing with
	 * stepCounter. Below are the description panel and its scroll arrows, and at the top a header
	 * with the stage name and rank icons.
	 */
	static void paintMenu(Graphics g)
	{
		paintBackground(g);
		// Marker positions come from sprite 48's marker table for the selected stage. They are
		// shifted by the map's origin: centred across 240, and centred vertically between the
		// header (10 plus frame 36's height) and the description panel above the footer.
		int cur_x = GameControl.sprites[48].markerX[0][GameMain.selectedStage]
				+ (240 - GameControl.sprites[48].frameWidth(0)) / 2;
		int cur_y = GameControl.sprites[48].markerY[0][GameMain.selectedStage]
				+ (10 + GameControl.sprites[46].frameHeight(36)
				+ (260 - 3 * GameControl.sprites[49].frameHeight(17) / 2 - GameControl.sprites[46].frameHeight(47)
				- (10 + GameControl.sprites[46].frameHeight(36)) - GameControl.sprites[48].frameHeight(0)) / 2);
		GameControl.sprites[48].paint(g, 2, cur_x, cur_y, 0);
		GameControl.sprites[48].paint(g, 0, (240 - GameControl.sprites[48].frameWidth(0)) / 2,
				10 + GameControl.sprites[46].frameHeight(36)
				+ (260 - 3 * GameControl.sprites[49].frameHeight(17) / 2 - GameControl.sprites[46].frameHeight(47)
				- (10 + GameControl.sprites[46].frameHeight(36)) - GameControl.sprites[48].frameHeight(0)) / 2, 0);
		for (int i = 0; i <= GameMain.unlockedStage; i++)
		{
			int unlocked_x = GameControl.sprites[48].markerX[0][i] + (240 - GameControl.sprites[48].frameWidth(0)) / 2;
			int unlocked_y = GameControl.sprites[48].markerY[0][i]
					+ (10 + GameControl.sprites[46].frameHeight(36)
					+ (260 - 3 * GameControl.sprites[49].frameHeight(17) / 2 - GameControl.sprites[46].frameHeight(47)
					- (10 + GameControl.sprites[46].frameHeight(36)) - GameControl.sprites[48].frameHeight(0)) / 2);
			// Frames 5 and 4 mark the highest unlocked stage, unless that is stage 9 with
			// finalStageCleared set, and stage 0 while firstStageCleared is false. Every other
			// stage uses frames 7 and 6.
			if ((i == GameMain.unlockedStage && (GameMain.unlockedStage != 9
					|| (GameMain.unlockedStage == 9 && !GameMain.finalStageCleared)))
					|| (i == 0 && !GameMain.firstStageCleared))
				GameControl.sprites[48].paint(g, 5, unlocked_x, unlocked_y, 0);
			else
				GameControl.sprites[48].paint(g, 7, unlocked_x, unlocked_y, 0);
		}
		if ((GameMain.selectedStage == GameMain.unlockedStage && (GameMain.unlockedStage != 9
				|| (GameMain.unlockedStage == 9 && !GameMain.finalStageCleared)))
				|| (GameMain.selectedStage == 0 && !GameMain.firstStageCleared))
			GameControl.sprites[48].paint(g, 4, cur_x, cur_y, 0);
		else
			GameControl.sprites[48].paint(g, 6, cur_x, cur_y, 0);
		GameControl.sprites[48].paint(g, 3, cur_x, cur_y, 0);
		g.setColor(65452);
		// Half the width and height of frame 3 around the marker centre give the box that the
		// guide lines stop at.
		int left = cur_x - GameControl.sprites[48].frameWidth(3) / 2;
		int right = cur_x + GameControl.sprites[48].frameWidth(3) / 2;
		int top = cur_y - GameControl.sprites[48].frameHeight(3) / 2;
		int bottom = cur_y + GameControl.sprites[48].frameHeight(3) / 2;
		// The left and top lines grow from the screen edge by tenths of the distance to the box.
		// With left 100 and stepCounter 5, the left line runs from x 0 to 50; at stepCounter 10 it
		// reaches the box.
		g.drawLine(0, cur_y, left * stepCounter / 10, cur_y);
		// The right and bottom lines start at the far edge (240 or 260) and their start moves in
		// towards the box as 10 - stepCounter falls to 0.
		g.drawLine(right + (240 - right) * (10 - stepCounter) / 10, cur_y, 240, cur_y);
		g.drawLine(cur_x, 0, cur_x, top * stepCounter / 10);
		g.drawLine(cur_x, bottom + (260 - bottom) * (10 - stepCounter) / 10, cur_x, 260);
		GameControl.sprites[46].paint(g, 47, (240 - GameControl.sprites[46].frameWidth(47)) / 2,
				260 - 3 * GameControl.sprites[49].frameHeight(17) / 2 - GameControl.sprites[46].frameHeight(47), 0);
		GameLib.setFont(1);
		GameLib.setTextColor(0);
		// Draws the description from line scrollOffset inside the panel, inset by frame 31's width
		// on the left. This is the same width and height initScrollArea was given, so the computed
		// line counts match what is drawn.
		GameLib.drawTextBox(g, 187 + GameMain.selectedStage,
				(240 - GameControl.sprites[46].frameWidth(47)) / 2 + GameControl.sprites[46].frameWidth(31),
				260 - 3 * GameControl.sprites[49].frameHeight(17) / 2 - GameControl.sprites[46].frameHeight(47),
				GameControl.sprites[46].frameWidth(47) - 2 * GameControl.sprites[46].frameWidth(31) - 8,
				GameControl.sprites[46].frameHeight(47), scrollOffset, 0);
		// The up arrow appears only when lines are hidden above; the down arrow only while
		// scrollOffset + pageSize is still below maxEntries.
		if (scrollOffset > 0)
		{
			int panel_width = GameControl.sprites[46].frameWidth(47);
			GameControl.sprites[46].paint(g, 0,
					(240 - GameControl.sprites[46].frameWidth(47)) / 2 + panel_width - 4,
					260 - 3 * GameControl.sprites[49].frameHeight(17) / 2 - GameControl.sprites[46].frameHeight(47), 0);
		}
		if (scrollOffset + pageSize < maxEntries)
		{
			int panel_width = GameControl.sprites[46].frameWidth(47);
			int panel_height = GameControl.sprites[46].frameHeight(47);
			GameControl.sprites[46].paint(g, 1,
					(240 - GameControl.sprites[46].frameWidth(47)) / 2 + panel_width - 4,
					260 - 3 * GameControl.sprites[49].frameHeight(17) / 2 - GameControl.sprites[46].frameHeight(47)
					+ panel_height, 0);
		}
		GameControl.sprites[46].paint(g, 36, (240 - GameControl.sprites[46].frameWidth(36)) / 2, 10, 0);
		// Offset that centres arrow frame 6 vertically inside the header band.
		int arrow_y = (GameControl.sprites[46].frameHeight(37) - GameControl.sprites[46].frameHeight(6)) / 2;
		GameControl.sprites[46].paint(g, 6,
				(240 - GameControl.sprites[46].frameWidth(36)) / 2 + 2 * GameControl.sprites[46].frameWidth(6),
				10 + arrow_y, 0);
		GameControl.sprites[46].paint(g, 7,
				(240 - GameControl.sprites[46].frameWidth(36)) / 2 + GameControl.sprites[46].frameWidth(37)
				- 2 * GameControl.sprites[46].frameWidth(6),
				10 + arrow_y, 0);
		GameLib.drawString(g, GameLib.getText(177 + GameMain.selectedStage),
				(240 - GameControl.sprites[46].frameWidth(36)) / 2 + 15,
				10 + (GameControl.sprites[46].frameHeight(36) - GameLib.fontHeight) / 2, 0);
		// Builds the rank string by repeating text 121 once per rank point the selected stage has
		// earned, so a rank of 0 shows nothing.
		String s = "";
		for (int i = 0; i < GameMain.stageRanks[GameMain.selectedStage]; i++)
			s = s + "" + GameLib.getText(121);
		// Anchored with 8 at the header's right inner edge, 15 pixels in, mirroring the stage
		// name's left margin.
		GameLib.drawString(g, s,
				240 - ((240 - GameControl.sprites[46].frameWidth(36)) / 2 + 15),
				10 + (GameControl.sprites[46].frameHeight(36) - GameLib.fontHeight) / 2, 8);
		// Right footer shows soft key frame 11, left footer frame 22.
		paintFooter(g, 2, -1, 11);
		paintFooter(g, 0, -1, 22);
	}

	/**
	 * Picks shop footer frames from the current item's state. Frame 20 is for an unowned item that
	 * is both affordable and rank-unlocked, 18 for an owned item in mode 0, and 19 when mode 1
	 * offers an affordable next level; everything else gets 8. The right key is always 11, and
	 * stage 9 always gets 18.
	 */
	static void updateSoftKeys()
	{
		if (GameMain.currentStage != 9)
		{
			if (GameMain.itemLevels[GameMain.currentItem] <= 0)
			{
				if (GameMain.itemPrices[GameMain.currentItem][0] <= GameMain.money
						&& GameMain.itemRanks[GameMain.currentItem] <= totalScore)
				{
					leftSoftKey = 20;
					rightSoftKey = 11;
				}
				else
				{
					leftSoftKey = 8;
					rightSoftKey = 11;
				}
			}
			else if (GameMain.shopMode == 0)
			{
				leftSoftKey = 18;
				rightSoftKey = 11;
			}
			else if (GameMain.shopMode == 1 && GameMain.itemLevels[GameMain.currentItem] < 3
					&& GameMain.money >= GameMain.itemPrices[GameMain.currentItem][GameMain.itemLevels[GameMain.currentItem]])
			{
				// itemLevels doubles as the index of the next price: an item at level 2 costs
				// itemPrices[item][2] to reach level 3.
				rightSoftKey = 11;
				leftSoftKey = 19;
			}
			else
			{
				leftSoftKey = 8;
				rightSoftKey = 11;
			}
		}
		else
		{
			leftSoftKey = 18;
			rightSoftKey = 11;
		}
	}

	/**
	 * Shop input, run once per frame. It first finishes any carousel slide, then handles confirm
	 * (fight or buy), browsing left and right, switching between the item and its next level, and
	 * leaving. updateSoftKeys runs last so the footers match whatever just changed.
	 */
	static void updateSelection()
	{
		// scrollTimer counts the five frames of a slide. The item changes only when the timer
		// reaches 0, and an unowned item is forced into mode 0 because it has no next level to
		// show.
		if (GameMain.scrollTimer > 0)
		{
			GameMain.scrollTimer--;
			if (GameMain.scrollTimer == 0)
			{
				GameMain.currentItem = GameMain.targetItem;
				if (GameMain.itemLevels[GameMain.currentItem] <= 0)
					GameMain.shopMode = 0;
			}
		}

		if (GameControl.isPressed(20512L, 20512L))
		{
			// Stage 9 ignores the shop choice. The fighter's stats come from item 6, row 2, and
			// the sprite and portrait ids are both 4.
			if (GameMain.currentStage == 9)
			{
				// Fixed-point scaling with 10 fraction bits. A stat of 10 becomes 10240, times 110
				// times 12 is 13516800, /100 is 135168, /16 is 8448 (8.25 in 1/1024 units), and
				// the extra /2 used for stage 9 gives 4224.
				Battle.enemyPower1 = (GameMain.itemStats[6][2][0] << 10) * 110 * 12 / 100 / 16 / 2;
				Battle.enemyPower2 = (GameMain.itemStats[6][2][1] << 10) * 110 * 12 / 100 / 16 / 2;
				Battle.enemyPower3 = (GameMain.itemStats[6][2][2] << 10) * 110 * 12 / 100 / 16 / 2;
				Battle.enemyHealth = GameMain.itemStats[6][2][3] + 20;
				Battle.enemySpeed = GameMain.itemStats[6][2][4];
				Battle.enemyGuard = GameMain.itemStats[6][2][5];
				GameMain.enemyImages[0] = 4;
				GameMain.enemyImages[1] = 4;
				GameControl.setState(80);
				GameLib.stopSound(32769);
				GameControl.resetKeys();
			}
			else if (GameMain.shopMode == 0 && GameMain.itemRanks[GameMain.currentItem] <= totalScore)
			{
				// Mode 0 confirm needs totalScore to reach the item's required rank. An owned item
				// starts the fight with the stats of its highest bought level: row max(0,
				// level-1), so level 1 reads row 0 and level 3 reads row 2. Unlike stage 9, these
				// power values are not halved.
				if (GameMain.itemLevels[GameMain.currentItem] > 0)
				{
					// stats of the highest bought level
					Battle.enemyPower1 = (GameMain.itemStats[GameMain.currentItem][0 >= GameMain.itemLevels[GameMain.currentItem] - 1 ? 0 : GameMain.itemLevels[GameMain.currentItem] - 1][0] << 10)
							* 110 * 12 / 100 / 16;
					// Same scaling as the first power value, applied to stats 1 and 2 of that row.
					Battle.enemyPower2 = (GameMain.itemStats[GameMain.currentItem][0 >= GameMain.itemLevels[GameMain.currentItem] - 1 ? 0 : GameMain.itemLevels[GameMain.currentItem] - 1][1] << 10)
							* 110 * 12 / 100 / 16;
					Battle.enemyPower3 = (GameMain.itemStats[GameMain.currentItem][0 >= GameMain.itemLevels[GameMain.currentItem] - 1 ? 0 : GameMain.itemLevels[GameMain.currentItem] - 1][2] << 10)
							* 110 * 12 / 100 / 16;
					// Fighters that already exist get the first power value copied into stats slot
					// 3. The null checks let this run before any fighter has been created.
					if (null != Actor.player)
						Actor.player.stats[3] = Battle.enemyPower1;
					if (null != Actor.opponent)
						Actor.opponent.stats[3] = Battle.enemyPower1;
					// The remaining stats are copied unscaled, with 20 added to stat 3.
					Battle.enemyHealth = GameMain.itemStats[GameMain.currentItem][0 >= GameMain.itemLevels[GameMain.currentItem] - 1 ? 0 : GameMain.itemLevels[GameMain.currentItem] - 1][3] + 20;
					Battle.enemySpeed = GameMain.itemStats[GameMain.currentItem][0 >= GameMain.itemLevels[GameMain.currentItem] - 1 ? 0 : GameMain.itemLevels[GameMain.currentItem] - 1][4];
					Battle.enemyGuard = GameMain.itemStats[GameMain.currentItem][0 >= GameMain.itemLevels[GameMain.currentItem] - 1 ? 0 : GameMain.itemLevels[GameMain.currentItem] - 1][5];
					// The chosen item also picks the sprite and portrait ids the fight will use,
					// looked up per item in Battle's tables.
					GameMain.enemyImages[0] = (short) Battle.enemySprites[GameMain.currentItem];
					GameMain.enemyImages[1] = (short) Battle.enemyPortraits[GameMain.currentItem];
					// Moves to state 80 with sound 32769 stopped and keys reset.
					GameControl.setState(80);
					GameLib.stopSound(32769);
					GameControl.resetKeys();
				}
				else
				{
					// buy the first level
					if (GameMain.itemPrices[GameMain.currentItem][0] <= GameMain.money)
					{
						// Buying deducts the level-0 price and sets level 1. If money is short,
						// nothing changes.
						GameMain.money -= GameMain.itemPrices[GameMain.currentItem][0];
						GameMain.itemLevels[GameMain.currentItem] = 1;
					}
				}
			}
			else if (GameMain.shopMode == 1 && GameMain.itemLevels[GameMain.currentItem] > 0
					&& GameMain.itemLevels[GameMain.currentItem] < 3)
			{
				// buy the next level
				if (GameMain.money >= GameMain.itemPrices[GameMain.currentItem][GameMain.itemLevels[GameMain.currentItem]])
				{
					// Mode 1 buys the next level while the item is below 3. Going from level L to
					// L+1 costs itemPrices[item][L]; without enough money the press does nothing.
					GameMain.money -= GameMain.itemPrices[GameMain.currentItem][GameMain.itemLevels[GameMain.currentItem]];
					GameMain.itemLevels[GameMain.currentItem]++;
				}
			}
		}
		else if (GameMain.shopMode == 0
				&& (GameControl.isPressed(32784L, 32784L) || GameControl.isRepeated(32784L, 32784L))
				&& GameMain.currentStage != 9)
		{
			// move selection to the left
			if (GameMain.scrollTimer == 0)
			{
				// Left wraps from item 0 to 6, seven items in all. scrollStep 6 makes paintBattle
				// slide the carousel 6 pixels down and right per frame. A press during a slide is
				// ignored because scrollTimer is not 0.
				GameMain.targetItem--;
				if (GameMain.targetItem < 0)
					GameMain.targetItem = 7 - 1;
				GameMain.scrollStep = 7 - 1;
				GameMain.scrollTimer = 5;
			}
		}
		else if (GameMain.shopMode == 0
				&& (GameControl.isPressed(65600L, 65600L) || GameControl.isRepeated(65600L, 65600L))
				&& GameMain.currentStage != 9)
		{
			// move selection to the right
			if (GameMain.scrollTimer == 0)
			{
				// Right wraps from item 6 to 0 with scrollStep -6, sliding the carousel up and
				// left.
				GameMain.targetItem++;
				if (GameMain.targetItem >= 7)
					GameMain.targetItem = 0;
				GameMain.scrollStep = 1 - 7;
				GameMain.scrollTimer = 5;
			}
		}
		else if (GameMain.itemLevels[GameMain.currentItem] > 0 && GameMain.currentStage != 9)
		{
			// Owned items below level 3 switch between mode 0 and mode 1 with either of two keys.
			// With only two modes, each press flips the mode. A maxed item is held in mode 0.
			if (GameMain.itemLevels[GameMain.currentItem] < 3)
			{
				if (GameControl.isPressed(131076L, 131076L) || GameControl.isRepeated(131076L, 131076L))
				{
					GameMain.shopMode--;
					if (GameMain.shopMode < 0)
						GameMain.shopMode = 2 - 1;
				}
				else if (GameControl.isPressed(262400L, 262400L) || GameControl.isRepeated(262400L, 262400L))
				{
					GameMain.shopMode++;
					if (GameMain.shopMode > 2 - 1)
						GameMain.shopMode = 0;
				}
			}
			else
			{
				GameMain.shopMode = 0;
			}
		}

		// Leaving resets the description scroll and returns to state 60, the stage select.
		if (GameControl.isPressed(8192L, 8192L))
		{
			scrollOffset = 0;
			GameControl.setState(60);
		}

		updateSoftKeys();
	}

	/**
	 * Draws the shop: a diagonal carousel of five item sprites around the current one, the item
	 * name panel, price or required rank text, money and total rank in the header, and four stat
	 * bars. In mode 1 each bar also shows the affordable next level behind the current one.
	 */
	static void paintBattle(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, 240, 260);

		GameLib.setFont(1);
		g.setColor(462609);
		g.fillRect(0, 0, 240, 260);

		GameControl.sprites[45].paint(g, 0, 240, 0, 0);

		int cur_x = 0;
		int cur_y = 0;
		// During a slide every carousel sprite is shifted by (5 - scrollTimer) * scrollStep on
		// both axes. Moving left, timer 4 shifts by 6 and timer 1 by 24; at 0 the item changes and
		// the shift drops back to 0.
		if (GameMain.scrollTimer > 0)
		{
			cur_x = cur_y = (5 - GameMain.scrollTimer) * GameMain.scrollStep;
		}

		if (GameMain.currentStage != 9)
		{
			int id;
			// The extra sprite at the upper left is drawn only while sliding towards larger
			// coordinates, filling the gap that opens at the top. Its id wraps as currentItem - 2:
			// item 1 gives 6 and item 0 gives 5.
			if (cur_x > 0)
			{
				GameControl.sprites[44].setPalette(1);
				if (GameMain.currentItem - 2 == -1)
					id = 6;
				else if (GameMain.currentItem - 2 < -1)
					id = 5;
				else
					id = GameMain.currentItem - 2;
				// Carousel slots sit 33 pixels apart on the diagonal, with the current item at
				// (180, 65).
				GameControl.sprites[44].paint(g, id, 114 + cur_x, -1 + cur_y, 0);
				// Frame 8 is laid over any item whose required rank is above totalScore.
				if (GameMain.itemRanks[id] > totalScore)
					GameControl.sprites[44].paint(g, 8, 114 + cur_x, -1 + cur_y, 0);
			}
			id = GameMain.currentItem - 1 >= 0 ? GameMain.currentItem - 1 : 6;
			// In the last slide frame (scrollTimer 1), the neighbour that is about to become
			// current switches to palette 0 and the current item to palette 1. This hands the
			// highlight over one frame before currentItem changes.
			if (GameMain.scrollTimer > 0 && GameMain.scrollTimer < 2 && GameMain.targetItem == id)
				GameControl.sprites[44].setPalette(0);
			else
				GameControl.sprites[44].setPalette(1);
			GameControl.sprites[44].paint(g, id, 147 + cur_x, 32 + cur_y, 0);
			if (GameMain.itemRanks[id] > totalScore)
				GameControl.sprites[44].paint(g, 8, 147 + cur_x, 32 + cur_y, 0);
			if (GameMain.scrollTimer > 0 && GameMain.scrollTimer < 2 && GameMain.targetItem != GameMain.currentItem)
				GameControl.sprites[44].setPalette(1);
			else
				GameControl.sprites[44].setPalette(0);
			GameControl.sprites[44].paint(g, GameMain.currentItem, 180 + cur_x, 65 + cur_y, 0);
			if (GameMain.itemRanks[GameMain.currentItem] > totalScore)
				GameControl.sprites[44].paint(g, 8, 180 + cur_x, 65 + cur_y, 0);
			id = GameMain.currentItem + 1 >= 7 ? 0 : GameMain.currentItem + 1;
			if (GameMain.scrollTimer > 0 && GameMain.scrollTimer < 2 && GameMain.targetItem == id)
				GameControl.sprites[44].setPalette(0);
			else
				GameControl.sprites[44].setPalette(1);
			GameControl.sprites[44].paint(g, id, 213 + cur_x, 98 + cur_y, 0);
			if (GameMain.itemRanks[id] > totalScore)
				GameControl.sprites[44].paint(g, 8, 213 + cur_x, 98 + cur_y, 0);
			GameControl.sprites[44].setPalette(1);
			// Wraps as currentItem + 2: item 5 gives 0 and item 6 gives 1. This slot starts at x
			// 246, beyond the 240-pixel width, and slides into view when the carousel moves up and
			// left.
			if (GameMain.currentItem + 2 == 7)
				id = 0;
			else if (GameMain.currentItem + 2 > 7)
				id = 1;
			else
				id = GameMain.currentItem + 2;
			GameControl.sprites[44].paint(g, id, 246 + cur_x, 131 + cur_y, 0);
			if (GameMain.itemRanks[id] > totalScore)
				GameControl.sprites[44].paint(g, 8, 246 + cur_x, 131 + cur_y, 0);
		}
		else
		{
			// Stage 9 shows only frame 7 in the centre slot.
			GameControl.sprites[44].setPalette(0);
			GameControl.sprites[44].paint(g, 7, 180 + cur_x, 65 + cur_y, 0);
		}

		int unlocked_x = 1;
		GameControl.sprites[46].paint(g, 36, unlocked_x, 8, 0);
		if (GameMain.currentStage != 9)
		{
			// The name panel's top, repeated throughout this method, is 260 minus the heights of
			// frames 46, 43, 38 and 0, minus 32. This stacks the panels upward from the bottom
			// edge.
			GameControl.sprites[46].paint(g, 39, unlocked_x,
					260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
					- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32, 0);
			int yPos = (GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(6)) / 2;
			GameControl.sprites[46].paint(g, 6, unlocked_x + 2 * GameControl.sprites[46].frameWidth(6) - 0,
					260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
					- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32 + yPos, 0);
			GameControl.sprites[46].paint(g, 7,
					unlocked_x + GameControl.sprites[46].frameWidth(38) - 2 * GameControl.sprites[46].frameWidth(6) + 0,
					260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
					- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32 + yPos, 0);
		}
		else
		{
			GameControl.sprites[46].paint(g, 39, unlocked_x,
					260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
					- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32, 0);
		}
		GameControl.sprites[46].paint(g, 43, unlocked_x,
				260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
				- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32
				+ GameControl.sprites[46].frameHeight(38) + 24, 0);
		// Frame 46 is drawn when there is something to buy: an unowned item in mode 0, or a next
		// level in mode 1.
		if (GameMain.currentStage != 9
				&& ((GameMain.shopMode == 0 && GameMain.itemLevels[GameMain.currentItem] <= 0)
				|| (GameMain.shopMode == 1 && GameMain.itemLevels[GameMain.currentItem] < 3)))
		{
			GameControl.sprites[46].paint(g, 46, (240 - GameControl.sprites[46].frameWidth(46)) / 2,
					260 - GameControl.sprites[46].frameHeight(46) - 4, 0);
		}
		// arrows for switching between the item and its next level
		if (GameMain.itemLevels[GameMain.currentItem] > 0 && GameMain.itemLevels[GameMain.currentItem] < 3
				&& GameMain.currentStage != 9)
		{
			GameControl.sprites[46].paint(g, 1,
					GameControl.sprites[46].frameWidth(41) / 2 + GameControl.sprites[46].frameWidth(0),
					260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
					- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32
					+ GameControl.sprites[46].frameHeight(38) + 24
					+ GameControl.sprites[46].frameHeight(43) + GameControl.sprites[46].frameHeight(0) + 4, 0);
			GameControl.sprites[46].paint(g, 0,
					GameControl.sprites[46].frameWidth(41) / 2 + GameControl.sprites[46].frameWidth(0),
					260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
					- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32
					- GameControl.sprites[46].frameHeight(0) - 4, 0);
		}

		int life;
		int power;
		short loading2;
		short hold;
		// The figures shown come from the current item's highest owned row, max(0, level-1). life
		// is the sum of stats 0 to 2, and power, loading2 and hold are stats 3, 4 and 5.
		if (GameMain.currentStage != 9)
		{
			life = GameMain.itemStats[GameMain.currentItem][0 >= GameMain.itemLevels[GameMain.currentItem] - 1 ? 0 : GameMain.itemLevels[GameMain.currentItem] - 1][0]
					+ GameMain.itemStats[GameMain.currentItem][0 >= GameMain.itemLevels[GameMain.currentItem] - 1 ? 0 : GameMain.itemLevels[GameMain.currentItem] - 1][1]
					+ GameMain.itemStats[GameMain.currentItem][0 >= GameMain.itemLevels[GameMain.currentItem] - 1 ? 0 : GameMain.itemLevels[GameMain.currentItem] - 1][2];
			power = GameMain.itemStats[GameMain.currentItem][0 >= GameMain.itemLevels[GameMain.currentItem] - 1 ? 0 : GameMain.itemLevels[GameMain.currentItem] - 1][3];
			loading2 = GameMain.itemStats[GameMain.currentItem][0 >= GameMain.itemLevels[GameMain.currentItem] - 1 ? 0 : GameMain.itemLevels[GameMain.currentItem] - 1][4];
			hold = GameMain.itemStats[GameMain.currentItem][0 >= GameMain.itemLevels[GameMain.currentItem] - 1 ? 0 : GameMain.itemLevels[GameMain.currentItem] - 1][5];
		}
		else
		{
			// On stage 9, item 6 row 2 is used. The three power values are each scaled by
			// 1024*12/16/2 before summing, and stat 3 gets 20 added as in the fight setup.
			life = (GameMain.itemStats[6][2][0] << 10) * 12 / 16 / 2 + (GameMain.itemStats[6][2][1] << 10) * 12 / 16 / 2
					+ (GameMain.itemStats[6][2][2] << 10) * 12 / 16 / 2;
			power = GameMain.itemStats[6][2][3] + 20;
			loading2 = GameMain.itemStats[6][2][4];
			hold = GameMain.itemStats[6][2][5];
		}

		g.setColor(0xff0000);

		if (GameMain.shopMode == 0)
		{
			GameLib.setTextColor(0);
			GameControl.sprites[46].paint(g, 40, unlocked_x,
					260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
					- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32, 0);
			// For an unowned item, the required rank line appears only while totalScore is too
			// low. The price line (text 116, the level-0 price and text 119) is always shown.
			if (GameMain.itemLevels[GameMain.currentItem] <= 0 && GameMain.currentStage != 9)
			{
				// rank required to buy the item
				if (GameMain.itemRanks[GameMain.currentItem] > totalScore)
				{
					GameLib.drawString(g, GameLib.getText(120) + GameMain.itemRanks[GameMain.currentItem], 72,
							260 - 2 * GameLib.fontHeight - 6, 0);
				}
				GameLib.drawString(g, 116, 72, 260 - 2 * GameLib.fontHeight - 6 + GameLib.fontHeight + 0, 0);
				GameLib.drawString(g, " " + GameMain.itemPrices[GameMain.currentItem][0] + " " + GameLib.getText(119),
						72 + GameLib.textWidth(116), 260 - 2 * GameLib.fontHeight - 6 + GameLib.fontHeight + 0, 0);
			}
		}
		else
		{
			GameLib.setTextColor(0);
			// Mode 1 names the next level as text 122 plus level minus 1 (level 1 shows 122, level
			// 2 shows 123) and shows the price of reaching it.
			if (GameMain.shopMode == 1 && GameMain.itemLevels[GameMain.currentItem] < 3)
			{
				GameLib.drawString(g, 122 + (GameMain.itemLevels[GameMain.currentItem] - 1), 72,
						260 - 2 * GameLib.fontHeight - 6, 0);
				GameLib.drawString(g, 116, 72, 260 - 2 * GameLib.fontHeight - 6 + GameLib.fontHeight + 0, 0);
				GameLib.drawString(g, " " + GameMain.itemPrices[GameMain.currentItem][GameMain.itemLevels[GameMain.currentItem]]
						+ " " + GameLib.getText(119), 72 + GameLib.textWidth(116),
						260 - 2 * GameLib.fontHeight - 6 + GameLib.fontHeight + 0, 0);
			}
		}

		// The name colour differs between the two modes.
		if (GameMain.shopMode == 0)
			GameLib.setTextColor(1);
		else
			GameLib.setTextColor(0);

		if (GameMain.currentStage != 9)
		{
			GameLib.drawString(g, 108 + GameMain.currentItem,
					unlocked_x + GameControl.sprites[46].frameWidth(38) / 2,
					260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
					- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32
					+ (GameControl.sprites[46].frameHeight(38) - GameLib.fontHeight) / 2, 0x11);
		}
		else
		{
			GameLib.drawString(g, 115,
					unlocked_x + GameControl.sprites[46].frameWidth(38) / 2,
					260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
					- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32
					+ (GameControl.sprites[46].frameHeight(38) - GameLib.fontHeight) / 2, 0x11);
		}

		GameLib.setTextColor(0);
		// Header: money after text 117 on the left, total rank after text 121 from x 120.
		GameLib.drawString(g, 117, 20, 8 + (GameControl.sprites[46].frameHeight(36) - GameLib.fontHeight) / 2, 0);
		GameLib.drawString(g, " " + GameMain.money, 20 + GameLib.textWidth(117),
				8 + (GameControl.sprites[46].frameHeight(36) - GameLib.fontHeight) / 2, 0);
		GameLib.drawString(g, " " + GameLib.getText(121) + ":", 120,
				8 + (GameControl.sprites[46].frameHeight(36) - GameLib.fontHeight) / 2, 0);
		GameLib.drawString(g, "   " + totalScore, 120 + GameLib.textWidth(121) + GameLib.stringWidth(" "),
				8 + (GameControl.sprites[46].frameHeight(36) - GameLib.fontHeight) / 2, 0);

		g.setColor(0xff);

		// stat bars: the next level is drawn in the background, the current one in front
		if (GameMain.shopMode == 1)
		{
			// Mode 1 resets the clip and draws frame 45 behind the bar and frame 44 at the name
			// panel. If the next level is affordable, frame 9 is then clipped to that level's
			// width, so the preview shows past the end of the current bar.
			GameLib.setTextColor(1);
			g.setClip(0, 0, 240, 260);
			GameControl.sprites[46].paint(g, 45, 4,
					260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
					- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32
					+ GameControl.sprites[46].frameHeight(38) + 24 + 16, 0);
			GameControl.sprites[46].paint(g, 44, unlocked_x,
					260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
					- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32
					+ GameControl.sprites[46].frameHeight(38) + 24, 0);
			if (GameMain.itemLevels[GameMain.currentItem] < 3
					&& GameMain.money >= GameMain.itemPrices[GameMain.currentItem][GameMain.itemLevels[GameMain.currentItem]])
			{
				int LP = GameMain.itemStats[GameMain.currentItem][GameMain.itemLevels[GameMain.currentItem]][0]
						+ GameMain.itemStats[GameMain.currentItem][GameMain.itemLevels[GameMain.currentItem]][1]
						+ GameMain.itemStats[GameMain.currentItem][GameMain.itemLevels[GameMain.currentItem]][2];
				// Bar width maps a value in minPower..maxPower onto a third to all of frame 8's
				// width: width = (w + 2w*(v - min)/range)/3. With w 90, min 10, max 40 and v 25
				// this gives (90 + 90)/3 = 60; v = min gives 30 and v = max gives 90. The range is
				// floored at 1 so it can never divide by zero.
				int width = (GameControl.sprites[46].frameWidth(8) + 2 * GameControl.sprites[46].frameWidth(8)
						* (LP - GameMain.minPower)
						/ (1 >= GameMain.maxPower - GameMain.minPower ? 1 : GameMain.maxPower - GameMain.minPower)) / 3;
				// Clipping to the computed width crops the full-length bar frame. The clip height
				// is taken from frame 8's width.
				g.setClip(4,
						260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
						- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32
						+ GameControl.sprites[46].frameHeight(38) + 24 + 16,
						width, GameControl.sprites[46].frameWidth(8));
				GameControl.sprites[46].paint(g, 9, 4,
						260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
						- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32
						+ GameControl.sprites[46].frameHeight(38) + 24 + 16, 0);
			}
		}
		g.setColor(0xff);
		GameLib.drawString(g, 124, 5,
				260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
				- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32
				+ GameControl.sprites[46].frameHeight(38) + 24 + 16 - GameLib.fontHeight - 1, 0);
		// Current bar for life (stats 0 to 2). It is drawn after the preview, so it covers the
		// preview's left part and only the gain stays visible in frame 9.
		int width = (GameControl.sprites[46].frameWidth(8) + 2 * GameControl.sprites[46].frameWidth(8)
				* (life - GameMain.minPower)
				/ (1 >= GameMain.maxPower - GameMain.minPower ? 1 : GameMain.maxPower - GameMain.minPower)) / 3;
		g.setClip(4,
				260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
				- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32
				+ GameControl.sprites[46].frameHeight(38) + 24 + 16,
				width, GameControl.sprites[46].frameWidth(8));
		GameControl.sprites[46].paint(g, 8, 4,
				260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
				- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32
				+ GameControl.sprites[46].frameHeight(38) + 24 + 16, 0);
		GameLib.setTextColor(0);

		if (GameMain.shopMode == 1)
		{
			// Second bar, 18 pixels lower: stat 3 measured against minHealth..maxHealth, with the
			// same preview-then-current order.
			GameLib.setTextColor(1);
			g.setClip(0, 0, 240, 260);
			GameControl.sprites[46].paint(g, 45, 4,
					260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
					- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32
					+ GameControl.sprites[46].frameHeight(38) + 24 + 16 + 18, 0);
			if (GameMain.itemLevels[GameMain.currentItem] < 3
					&& GameMain.money >= GameMain.itemPrices[GameMain.currentItem][GameMain.itemLevels[GameMain.currentItem]])
			{
				short next = GameMain.itemStats[GameMain.currentItem][GameMain.itemLevels[GameMain.currentItem]][3];
				int nextWidth = (GameControl.sprites[46].frameWidth(8) + 2 * GameControl.sprites[46].frameWidth(8)
						* (next - GameMain.minHealth)
						/ (1 >= GameMain.maxHealth - GameMain.minHealth ? 1 : GameMain.maxHealth - GameMain.minHealth)) / 3;
				g.setClip(4,
						260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
						- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32
						+ GameControl.sprites[46].frameHeight(38) + 24 + 16 + 18,
						nextWidth, GameControl.sprites[46].frameWidth(8));
				GameControl.sprites[46].paint(g, 9, 4,
						260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
						- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32
						+ GameControl.sprites[46].frameHeight(38) + 24 + 16 + 18, 0);
			}
		}
		g.setColor(0xff);
		GameLib.drawString(g, 125, 5,
				260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
				- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32
				+ GameControl.sprites[46].frameHeight(38) + 24 + 16 - GameLib.fontHeight - 1 + 18, 0);
		// Current value of stat 3, plus 20 on stage 9, measured against the health range.
		width = (GameControl.sprites[46].frameWidth(8) + 2 * GameControl.sprites[46].frameWidth(8)
				* (power - GameMain.minHealth)
				/ (1 >= GameMain.maxHealth - GameMain.minHealth ? 1 : GameMain.maxHealth - GameMain.minHealth)) / 3;
		g.setClip(4,
				260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
				- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32
				+ GameControl.sprites[46].frameHeight(38) + 24 + 16 + 18,
				width, GameControl.sprites[46].frameWidth(8));
		GameControl.sprites[46].paint(g, 8, 4,
				260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
				- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32
				+ GameControl.sprites[46].frameHeight(38) + 24 + 16 + 18, 0);
		GameLib.setTextColor(0);

		if (GameMain.shopMode == 1)
		{
			// Third bar, 36 pixels below the first: stat 4 measured against minSpeed..maxSpeed.
			GameLib.setTextColor(1);
			g.setClip(0, 0, 240, 260);
			GameControl.sprites[46].paint(g, 45, 4,
					260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
					- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32
					+ GameControl.sprites[46].frameHeight(38) + 24 + 16 + 36, 0);
			if (GameMain.itemLevels[GameMain.currentItem] < 3
					&& GameMain.money >= GameMain.itemPrices[GameMain.currentItem][GameMain.itemLevels[GameMain.currentItem]])
			{
				short next = GameMain.itemStats[GameMain.currentItem][GameMain.itemLevels[GameMain.currentItem]][4];
				int nextWidth = (GameControl.sprites[46].frameWidth(8) + 2 * GameControl.sprites[46].frameWidth(8)
						* (next - GameMain.minSpeed)
						/ (1 >= GameMain.maxSpeed - GameMain.minSpeed ? 1 : GameMain.maxSpeed - GameMain.minSpeed)) / 3;
				g.setClip(4,
						260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
						- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32
						+ GameControl.sprites[46].frameHeight(38) + 24 + 16 + 36,
						nextWidth, GameControl.sprites[46].frameWidth(8));
				GameControl.sprites[46].paint(g, 9, 4,
						260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
						- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32
						+ GameControl.sprites[46].frameHeight(38) + 24 + 16 + 36, 0);
			}
		}
		g.setColor(0xff);
		GameLib.drawString(g, 126, 5,
				260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
				- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32
				+ GameControl.sprites[46].frameHeight(38) + 24 + 16 - GameLib.fontHeight - 1 + 36, 0);
		width = (GameControl.sprites[46].frameWidth(8) + 2 * GameControl.sprites[46].frameWidth(8)
				* (loading2 - GameMain.minSpeed)
				/ (1 >= GameMain.maxSpeed - GameMain.minSpeed ? 1 : GameMain.maxSpeed - GameMain.minSpeed)) / 3;
		g.setClip(4,
				260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
				- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32
				+ GameControl.sprites[46].frameHeight(38) + 24 + 16 + 36,
				width, GameControl.sprites[46].frameWidth(8));
		GameControl.sprites[46].paint(g, 8, 4,
				260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
				- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32
				+ GameControl.sprites[46].frameHeight(38) + 24 + 16 + 36, 0);
		GameLib.setTextColor(0);

		if (GameMain.shopMode == 1)
		{
			// Fourth bar, 54 pixels below the first: stat 5 measured against minGuard..maxGuard.
			GameLib.setTextColor(1);
			g.setClip(0, 0, 240, 260);
			GameControl.sprites[46].paint(g, 45, 4,
					260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
					- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32
					+ GameControl.sprites[46].frameHeight(38) + 24 + 16 + 54, 0);
			if (GameMain.itemLevels[GameMain.currentItem] < 3
					&& GameMain.money >= GameMain.itemPrices[GameMain.currentItem][GameMain.itemLevels[GameMain.currentItem]])
			{
				short next = GameMain.itemStats[GameMain.currentItem][GameMain.itemLevels[GameMain.currentItem]][5];
				int nextWidth = (GameControl.sprites[46].frameWidth(8) + 2 * GameControl.sprites[46].frameWidth(8)
						* (next - GameMain.minGuard)
						/ (1 >= GameMain.maxGuard - GameMain.minGuard ? 1 : GameMain.maxGuard - GameMain.minGuard)) / 3;
				g.setClip(4,
						260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
						- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32
						+ GameControl.sprites[46].frameHeight(38) + 24 + 16 + 54,
						nextWidth, GameControl.sprites[46].frameWidth(8));
				GameControl.sprites[46].paint(g, 9, 4,
						260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
						- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32
						+ GameControl.sprites[46].frameHeight(38) + 24 + 16 + 54, 0);
			}
		}
		GameLib.drawString(g, 127, 5,
				260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
				- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32
				+ GameControl.sprites[46].frameHeight(38) + 24 + 16 - GameLib.fontHeight - 1 + 54, 0);
		width = (GameControl.sprites[46].frameWidth(8) + 2 * GameControl.sprites[46].frameWidth(8)
				* (hold - GameMain.minGuard)
				/ (1 >= GameMain.maxGuard - GameMain.minGuard ? 1 : GameMain.maxGuard - GameMain.minGuard)) / 3;
		g.setClip(4,
				260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
				- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32
				+ GameControl.sprites[46].frameHeight(38) + 24 + 16 + 54,
				width, GameControl.sprites[46].frameWidth(8));
		GameControl.sprites[46].paint(g, 8, 4,
				260 - GameControl.sprites[46].frameHeight(46) - GameControl.sprites[46].frameHeight(43)
				- GameControl.sprites[46].frameHeight(38) - GameControl.sprites[46].frameHeight(0) - 32
				+ GameControl.sprites[46].frameHeight(38) + 24 + 16 + 54, 0);

		// The clip is reset so the footers are not cropped by the last bar's clip.
		g.setClip(0, 0, 240, 260);
		paintFooter(g, 0, -1, leftSoftKey);
		paintFooter(g, 2, -1, rightSoftKey);
	}

	/**
	 * Sizes the scroll range for one text. maxEntries is its line count at width w, and pageSize
	 * the whole lines that fit in h: h 60 with a 12-pixel font gives 5. Scrolling restarts at the
	 * top.
	 */
	static void initScrollArea(int textID, int w, int h)
	{
		maxEntries = GameLib.countLines(textID, w);
		pageSize = h / GameLib.fontHeight;
		scrollOffset = 0;
	}

	/**
	 * Starts logo animation 0 centred at (120, 130) with the fade countdown at 595 and the strip
	 * colour marked for refill.
	 */
	public static void initLogo()
	{
		GameControl.logoAnim = new AnimPlayer(0, GameControl.sprites[41]);
		GameControl.logoAnim.setAnimation((short) 0);
		GameControl.logoAnim.setPosition(120, 130);
		fadeTimer = 595;
		fadeColor = -1;
	}

	/**
	 * Counts fadeTimer down by 10 per call, whatever time has passed. From 595 it goes below 0 on
	 * the 60th call; the logo is then freed, the fade state reset, and the game moves to state 40.
	 */
	public static void updateLogo(long lastUpdateTime)
	{
		boolean done = false;
		fadeTimer -= 10;
		if (fadeTimer < 0)
		{
			// Dropping the fade buffer makes paintStrip allocate a fresh one for its next caller.
			fadeBuffer = null;
			fadeTimer = 595;
			fadeColor = -1;
			done = true;
		}
		if (done)
		{
			freeLogo();
			GameControl.setState(40);
		}
	}

	/**
	 * Paints the logo on white, then covers it with a white strip whose alpha follows fadeTimer,
	 * so the logo fades in and then out again.
	 */
	public static void paintLogo(Graphics g)
	{
		if (GameControl.logoAnim != null)
		{
			int n = 16777215;
			g.setColor(n);
			g.fillRect(0, 0, 240, 260);
			GameControl.logoAnim.paint(g);
			// From 595 down to 300 the timer is in an odd block of 300 and alpha is timer % 300:
			// 295 falling to 0, capped at 254, which uncovers the logo. From 299 down to 0, alpha
			// is 300 - timer % 300: 1 rising to 300, capped, which covers it again.
			boolean isFadeIn = (fadeTimer / 300 & 1) == 0;
			int alpha = fadeTimer % 300;
			if (isFadeIn)
				alpha = 300 - alpha;
			if (alpha > 254)
				alpha = 254;
			// The strip covers exactly frame 0 of sprite 41, placed at the animation position
			// minus that frame's offset.
			paintStrip(g, GameControl.logoAnim.getX() - GameControl.logoAnim.sprite.offsetX(0),
					GameControl.logoAnim.getY() - GameControl.logoAnim.sprite.offsetY(0),
					GameControl.sprites[41].frameWidth(0),
					GameControl.sprites[41].frameHeight(0), alpha << 24 | n);
		}
	}

	/**
	 * Releases the logo animation and sprite 41. paintLogo checks logoAnim for null, so painting
	 * after this draws nothing.
	 */
	public static void freeLogo()
	{
		GameControl.logoAnim = null;
		GameControl.sprites[41] = null;
	}

	/**
	 * Same setup as the logo, using sprite 47 and animation 2. Here fadeTimer counts elapsed
	 * milliseconds in updateTitle, so starting at 595 leaves about 2.4 seconds before the 3000
	 * limit.
	 */
	public static void initTitle()
	{
		GameControl.titleAnim = new AnimPlayer(0, GameControl.sprites[47]);
		GameControl.titleAnim.setAnimation((short) 2);
		GameControl.titleAnim.setPosition(120, 130);
		fadeTimer = 595;
		fadeColor = -1;
	}

	/**
	 * Adds the elapsed time to fadeTimer and ends the title once it passes 3000, freeing sprite 47
	 * and moving to state 40. A timer of exactly 0 is first bumped to 1 without adding time.
	 */
	public static void updateTitle(long lastUpdateTime)
	{
		boolean done = false;
		if (fadeTimer == 0)
			fadeTimer = 1;
		else
			fadeTimer += lastUpdateTime;
		if (fadeTimer > 3000)
		{
			fadeTimer = 0;
			done = true;
		}
		if (done)
		{
			freeTitle();
			GameControl.setState(40);
		}
	}

	/**
	 * Draws the title animation on a solid background, re-centred each frame, with frame 1 of
	 * sprite 47 centred at the top.
	 */
	static void paintTitle(Graphics g)
	{
		if (GameControl.titleAnim != null)
		{
			g.setColor(2652328);
			g.fillRect(0, 0, 240, 260);
			GameControl.titleAnim.setPosition(120, 130);
			GameControl.titleAnim.paint(g);
			GameControl.sprites[47].paint(g, 1, (240 - GameControl.sprites[47].frameWidth(1)) / 2, 0, 0);
		}
	}

	public static void freeTitle()
	{
		GameControl.titleAnim = null;
		GameControl.sprites[47] = null;
	}

	/**
	 * Loads sprite 47's data from the sprite pack and then its image from the image pack; the data
	 * step creates the Sprite object that loadImage fills, so the order matters. It then starts
	 * animation 2 and clears the hint and loading counters. fadeTimer is not reset, so the splash
	 * time counts on from whatever value the previous screen left.
	 */
	public static void initSplash()
	{
		ResourcePack.open("s", 56, GameLib.spritePack);
		byte[] data = ResourcePack.read(47);
		GameControl.sprites[47] = new Sprite();
		GameControl.sprites[47].load(data, 0);
		ResourcePack.close();
		ResourcePack.open("i", 56, GameLib.imagePack);
		byte[] imageData = ResourcePack.read(47);
		GameControl.sprites[47].loadImage(imageData, 0, true);
		ResourcePack.close();
		GameControl.splashAnim = new AnimPlayer(0, GameControl.sprites[47]);
		GameControl.splashAnim.setAnimation((short) 2);
		GameControl.splashAnim.setPosition(120, 130);
		hintCount = 0;
		loadingState = 0;
	}

	/**
	 * Advances the animation and the millisecond timer. Past 3000 it frees the splash, opens menu
	 * screen 2 and starts sound 32773 with -1 as its second argument.
	 */
	public static void updateSplash(long lastUpdateTime)
	{
		GameControl.splashAnim.update();
		boolean done = false;
		if (fadeTimer == 0)
			fadeTimer = 1;
		else
			fadeTimer += lastUpdateTime;
		if (fadeTimer > 3000)
		{
			fadeTimer = 0;
			done = true;
		}
		if (done)
		{
			freeSplash();
			openScreen(2);
			GameLib.playSound(32773, -1);
		}
	}

	/**
	 * Draws the splash like the title, then text 0 across the whole screen when hintCount is above
	 * 0.
	 */
	static void paintSplash(Graphics g)
	{
		if (GameControl.splashAnim != null)
		{
			g.setColor(2652328);
			g.fillRect(0, 0, 240, 260);
			GameControl.splashAnim.setPosition(120, 130);
			GameControl.splashAnim.paint(g);
			GameControl.sprites[47].paint(g, 1, (240 - GameControl.sprites[47].frameWidth(1)) / 2, 0, 0);
		}
		GameLib.setFont(2);
		GameLib.setTextColor(0);
		if (hintCount > 0)
		{
			GameLib.drawTextBox(g, 0, 1, 0, 238, 260, 0, 33);
		}
	}

	/**
	 * Releases the splash animation and sprite 47. paintSplash then skips the animation but still
	 * draws the hint text.
	 */
	public static void freeSplash()
	{
		GameControl.splashAnim = null;
		GameControl.sprites[47] = null;
	}

	/**
	 * Steps menuState with wrap-around and skips states 2 and 3, so toggling only alternates
	 * between 0 and 1. Forward from 1 passes 2 and 3 and stops at 0. The result is then applied.
	 */
	public static void toggleMenuState(boolean forward)
	{
		boolean done = false;
		// states 2 and 3 are skipped
		while (!done)
		{
			stepMenuState(forward);
			done = true;
			if (menuState == 2)
				done = false;
			if (menuState == 3)
				done = false;
		}
		applyMenuState();
	}

	/**
	 * One step through 0..3, wrapping at both ends.
	 */
	public static void stepMenuState(boolean forward)
	{
		if (forward)
		{
			menuState++;
			if (menuState > 3)
				menuState = 0;
		}
		else
		{
			menuState--;
			if (menuState < 0)
				menuState = 3;
		}
	}

	/**
	 * Sets any state from 0 to 3 directly, including 2 and 3, which toggling never reaches, and
	 * applies it.
	 */
	public static void setMenuState(int state)
	{
		menuState = state;
		applyMenuState();
	}

	/**
	 * Applies menuState. It picks the options label (texts 94 to 97 for states 0 to 3) and passes
	 * the state's two bits to GameLib.setSoundOptions. In state 1 it also restarts sound 32773,
	 * except in game states 10 and 90, after screen 9 was prepared, or while menu screen 1 is open
	 * in state 50.
	 */
	public static void applyMenuState()
	{
		if (menuState == 1)
			titleId = 95;
		else if (menuState == 2)
			titleId = 96;
		else if (menuState == 3)
			titleId = 97;
		else
			titleId = 94;
		// State 1 gives (true, false), 2 gives (false, true), 3 gives (true, true) and 0 gives
		// (false, false).
		GameLib.setSoundOptions(menuState == 1 || menuState == 3, menuState == 2 || menuState == 3);

		// The nested menuState tests reduce to menuState == 1.
		if (GameControl.state != 10
				&& GameControl.state != 90
				&& !skipSelect
				&& (GameControl.state != 50 || screenId != 1))
			if (menuState != 2)
				if (menuState == 1)
				{
					GameLib.playSound(32773, -1);
				}
	}

	/**
	 * Writes the settings and progress to record 0. It runs only when GameControl.settingsLoaded
	 * is true, which loadSettings sets on entry. With overwrite true it is also skipped on menu
	 * screen 1 in state 50.
	 */
	public static void saveSettings(boolean overwrite)
	{
		if (GameControl.settingsLoaded && (!overwrite || GameControl.state != 50 || screenId != 1))
		{
			DataOutputStream dos = null;
			try
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				// Record layout, which loadSettings reads back in exactly this order: two bytes
				// (menuState, currentSlot), eleven ints (money and counters), a byte for
				// winStreak, seven item bytes, two ints, three boolean bytes, two bytes of packed
				// item levels and one int of packed stage ranks, 71 bytes in all. Any new field
				// has to be added to both methods at the same position.
				dos.writeByte(menuState);
				// A currentSlot of -1 is written as the byte -1 and readByte returns -1 again.
				dos.writeByte(currentSlot);
				dos.writeInt(GameMain.money);
				dos.writeInt(GameControl.gamesPlayed);
				dos.writeInt(GameControl.gamesWon);
				dos.writeInt(GameControl.perfectWins);
				dos.writeInt(GameControl.hitsLanded);
				dos.writeInt(GameControl.itemsBought);
				dos.writeInt(GameControl.blocksMade);
				dos.writeInt(GameControl.specialsUsed);
				dos.writeInt(GameControl.combosMade);
				dos.writeInt(GameControl.longestCombo);
				dos.writeInt(GameControl.highScore);
				dos.writeByte(GameControl.winStreak);
				for (int i = 0; i < 7; i++)
					dos.writeByte(items[i]);
				dos.writeInt(GameMain.unlockedStage);
				dos.writeInt(GameMain.currentItem);
				if (GameMain.firstStageCleared)
					dos.writeByte(1);
				else
					dos.writeByte(0);
				if (GameMain.finalStageCleared)
					dos.writeByte(1);
				else
					dos.writeByte(0);
				if (GameMain.introShown)
					dos.writeByte(1);
				else
					dos.writeByte(0);
				// item levels, two bits each, four per byte
				int addoffset = 0;
				byte bToWrite = 0;
				// Levels 0 to 3 fit in two bits. A full byte is written when the offset reaches 8,
				// and the last partial byte after the loop, so seven levels take two bytes: items
				// 0 to 3, then 4 to 6. Levels 1, 1, 0, 0 pack as binary 00000101, which is 5.
				for (int j = 0; j < 7; j++)
				{
					if (8 == addoffset)
					{
						addoffset = 0;
						dos.writeByte(bToWrite);
						bToWrite = 0;
					}
					// The cast keeps the low eight bits, so level 3 at offset 6 gives the byte
					// -64. The two-bit mask used on loading still recovers it.
					bToWrite |= (byte) (GameMain.itemLevels[j] << addoffset);
					addoffset += 2;
				}
				dos.writeByte(bToWrite);

				// stage ranks, two bits each, sixteen per int
				int elementPerLine = 16;
				int integerToWrite = 0;
				// With 10 ranks and 16 per int, the write inside the loop (at j 15) never happens,
				// and the remainder test after the loop writes the single int. Ranks 2, 0, 3 for
				// stages 0 to 2 pack as 2 | 0<<2 | 3<<4 = 50.
				for (int j = 0; j < 10; j++)
				{
					if (j % elementPerLine == 0)
						integerToWrite = 0;
					integerToWrite |= GameMain.stageRanks[j] << 2 * (j % elementPerLine);
					if (j % elementPerLine == elementPerLine - 1)
						dos.writeInt(integerToWrite);
				}
				if (10 % elementPerLine != 0)
					dos.writeInt(integerToWrite);

				// GameLib.writeRecord stores the whole buffer as record 0.
				GameLib.writeRecord(0, baos);
			}
			catch (Throwable e)
			{
			}
			finally
			{
				// The stream is closed in finally whether writing succeeded or not. Exceptions
				// from writing and from closing are both swallowed, so callers get no sign of a
				// failed save.
				try
				{
					if (dos != null)
						dos.close();
				}
				catch (Throwable e)
				{
				}
			}
		}
	}

	/**
	 * Reads record 0 in saveSettings order. A missing or empty record resets everything through
	 * resetSettings. An exception part-way keeps the values read so far and leaves the rest
	 * unchanged. totalScore is rebuilt as the sum of the ranks, and the flags are recreated as
	 * zeros.
	 */
	public static void loadSettings()
	{
		// Set before reading, so saveSettings accepts writes afterwards even if this load fails.
		GameControl.settingsLoaded = true;
		DataInputStream dis = null;
		ByteArrayInputStream bais = GameLib.openRecord(0);
		try
		{
			// An available() count of 0 treats an empty record like a missing one.
			if (bais != null && bais.available() != 0)
			{
				dis = new DataInputStream(bais);
				// setMenuState also applies the sound options and may start the music.
				setMenuState(dis.readByte());
				currentSlot = dis.readByte();
				GameMain.money = dis.readInt();
				GameControl.gamesPlayed = dis.readInt();
				GameControl.gamesWon = dis.readInt();
				GameControl.perfectWins = dis.readInt();
				GameControl.hitsLanded = dis.readInt();
				GameControl.itemsBought = dis.readInt();
				GameControl.blocksMade = dis.readInt();
				GameControl.specialsUsed = dis.readInt();
				GameControl.combosMade = dis.readInt();
				GameControl.longestCombo = dis.readInt();
				GameControl.highScore = dis.readInt();
				GameControl.winStreak = dis.readByte();
				// items is replaced rather than filled, so it has seven entries whenever the load
				// gets this far.
				items = new byte[7];
				for (int i = 0; i < 7; i++)
					items[i] = dis.readByte();
				GameMain.unlockedStage = dis.readInt();
				GameMain.currentItem = dis.readInt();
				if (dis.readByte() == 0)
					GameMain.firstStageCleared = false;
				else
					GameMain.firstStageCleared = true;
				if (dis.readByte() == 0)
					GameMain.finalStageCleared = false;
				else
					GameMain.finalStageCleared = true;
				if (dis.readByte() == 0)
					GameMain.introShown = false;
				else
					GameMain.introShown = true;
				// Starting the offset at 8 makes the first iteration read a byte, matching the
				// writer, which writes a byte when its offset reaches 8.
				int addOffset = 8;
				byte bExtracted = 0;
				for (int j = 0; j < 7; j++)
				{
					if (8 == addOffset)
					{
						addOffset = 0;
						bExtracted = dis.readByte();
					}
					// Shifting down and masking to two bits also removes the sign extension of
					// negative bytes such as -64.
					GameMain.itemLevels[j] = (byte) (bExtracted >> addOffset & 3);
					addOffset += 2;
				}

				totalScore = 0;
				int elementPerLine = 16;
				// 10 / 16 is 0, so the loop over full ints is skipped and all ten ranks come from
				// the remainder int below. totalScore adds up each rank as it is read.
				int iterationNeeded = 10 / elementPerLine;
				for (int j = 0; j < iterationNeeded; j++)
				{
					int integerExtracted = dis.readInt();
					for (int i = 0; i < elementPerLine; i++)
					{
						GameMain.stageRanks[j * elementPerLine + i] = (short) (integerExtracted >> i * 2 & 3);
						totalScore += GameMain.stageRanks[j * elementPerLine + i];
					}
				}
				// The remainder branch reads the one rank int and extracts ten two-bit fields: a
				// packed value of 50 gives ranks 2, 0, 3 and then zeros.
				if (10 % elementPerLine != 0)
				{
					int integerExtracted = dis.readInt();
					for (int j = 0; j < 10 % elementPerLine; j++)
					{
						GameMain.stageRanks[iterationNeeded * elementPerLine + j] = (short) (integerExtracted >> j * 2 & 3);
						totalScore += GameMain.stageRanks[iterationNeeded * elementPerLine + j];
					}
				}
				// Flags are not stored in the record; they start at zero after every load.
				flags = new byte[flagCount];
				for (int i = 0; i < flagCount; i++)
					flags[i] = 0;
			}
			else
			{
				// No saved data leads to a full reset, which also sets menuState 0 and currentSlot
				// -1.
				resetSettings();
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				if (dis != null)
				{
					dis.close();
				}
			}
			catch (Throwable ignored)
			{
			}
		}
	}

	/**
	 * Sets up a new game: options state 0, no slot chosen, no money, items 0 and 1 at level 1 and
	 * the rest at 0, all ranks and counters cleared, and new zeroed flags and items. resetProgress
	 * does the same except that it keeps menuState and currentSlot.
	 */
	public static void resetSettings()
	{
		setMenuState(0);
		currentSlot = -1;
		GameMain.money = 0;
		totalScore = 0;
		for (int i = 0; i < 7; ++i)
			GameMain.itemLevels[i] = 0;
		// Items 0 and 1 start owned, so the shop always has an item to fight with.
		GameMain.itemLevels[0] = 1;
		GameMain.itemLevels[1] = 1;
		for (int i = 0; i < 10; ++i)
			GameMain.stageRanks[i] = 0;

		GameControl.gamesPlayed = 0;
		GameControl.gamesWon = 0;
		GameControl.perfectWins = 0;
		GameControl.hitsLanded = 0;
		GameControl.itemsBought = 0;
		GameControl.blocksMade = 0;
		GameControl.specialsUsed = 0;
		GameControl.combosMade = 0;
		GameControl.longestCombo = 0;
		GameControl.highScore = 0;
		GameControl.winStreak = 0;

		// Stage 1 unlocked means stages 0 and 1 can be selected on the map.
		GameMain.unlockedStage = 1;
		GameMain.selectedStage = 0;
		GameMain.currentStage = 0;
		GameMain.currentItem = 0;

		GameMain.firstStageCleared = false;
		GameMain.finalStageCleared = false;
		GameMain.introShown = false;

		flags = new byte[flagCount];
		for (int i = 0; i < flagCount; i++)
			flags[i] = 0;

		items = new byte[7];
		for (int i = 0; i < 7; i++)
			items[i] = 0;
	}

	/**
	 * Clears game progress like resetSettings but keeps the sound option and chosen slot;
	 * handleAction saves right after calling it.
	 */
	public static void resetProgress()
	{
		GameMain.money = 0;
		totalScore = 0;
		for (int i = 0; i < 7; ++i)
			GameMain.itemLevels[i] = 0;
		GameMain.itemLevels[0] = 1;
		GameMain.itemLevels[1] = 1;
		for (int i = 0; i < 10; ++i)
			GameMain.stageRanks[i] = 0;

		GameControl.gamesPlayed = 0;
		GameControl.gamesWon = 0;
		GameControl.perfectWins = 0;
		GameControl.hitsLanded = 0;
		GameControl.itemsBought = 0;
		GameControl.blocksMade = 0;
		GameControl.specialsUsed = 0;
		GameControl.combosMade = 0;
		GameControl.longestCombo = 0;
		GameControl.highScore = 0;
		GameControl.winStreak = 0;

		GameMain.unlockedStage = 1;
		GameMain.selectedStage = 0;
		GameMain.currentStage = 0;
		GameMain.currentItem = 0;

		flags = new byte[flagCount];
		for (int i = 0; i < flagCount; i++)
			flags[i] = 0;

		items = new byte[7];
		for (int i = 0; i < 7; i++)
			items[i] = 0;

		GameMain.firstStageCleared = false;
		GameMain.finalStageCleared = false;
		GameMain.introShown = false;
	}

	/**
	 * Gallery input. Three rows are navigated with wrap-around, and left and right move within the
	 * stage row (row 1) or the flag row (row 2), each showing three entries at a time.
	 */
	static void updateGallery()
	{
		// Mask 1 opens state 108 with scrolling reset; mask 8192 goes to state 111.
		if (GameControl.isPressed(1L, 1L))
		{
			GameControl.setState(108);
			scrollOffset = 0;
		}
		if (GameControl.isPressed(8192L, 8192L))
		{
			GameControl.setState(111);
		}

		// Moving up from row 1 shows rows 0 and 1, and wrapping from row 0 to row 2 shows rows 1
		// and 2. Since row 0 is drawn only with leftPanel true and row 2 only with it false, the
		// selected row is always on screen.
		if (GameControl.isPressed(131076L, 131076L) || GameControl.isRepeated(131076L, 131076L))
		{
			if (cursorRow == 1)
				leftPanel = true;
			if (cursorRow > 0)
				cursorRow--;
			else
			{
				leftPanel = false;
				cursorRow = 2;
			}
		}
		// Moving down mirrors this: leaving row 1 downward shows rows 1 and 2, and wrapping from
		// row 2 to row 0 shows rows 0 and 1.
		if (GameControl.isPressed(262400L, 262400L) || GameControl.isRepeated(262400L, 262400L))
		{
			if (cursorRow == 1)
				leftPanel = false;
			if (cursorRow < 2)
				cursorRow++;
			else
			{
				leftPanel = true;
				cursorRow = 0;
			}
		}
		// Left moves the selection in the current row and pulls the window back so the selection
		// is never before its first visible entry.
		if (GameControl.isPressed(32784L, 32784L) || GameControl.isRepeated(32784L, 32784L))
		{
			if (cursorRow == 1)
			{
				if (cursorCol > 0)
					cursorCol--;
				if (scrollTop > cursorCol)
					scrollTop = cursorCol;
			}
			if (cursorRow == 2)
			{
				if (secondCursor > 0)
					secondCursor--;
				if (secondScroll > secondCursor)
					secondScroll = secondCursor;
			}
		}
		if (GameControl.isPressed(65600L, 65600L) || GameControl.isRepeated(65600L, 65600L))
		{
			// three entries are visible at a time
			if (cursorRow == 1)
			{
				// The stage row stops at itemCount - 1 (8) and the flag row at flagCount - 1 (13);
				// there is no wrap-around.
				if (cursorCol < itemCount - 1)
					cursorCol++;
				// Keeps the selection within the last of three visible slots: moving to entry 5
				// with scrollTop 2 sets scrollTop to 3, showing entries 3 to 5.
				if (cursorCol - 3 + 1 > scrollTop)
					scrollTop = cursorCol - 3 + 1;
			}
			if (cursorRow == 2)
			{
				if (secondCursor < flagCount - 1)
					secondCursor++;
				if (secondCursor - 3 + 1 > secondScroll)
					secondScroll = secondCursor - 3 + 1;
			}
		}
	}

	/**
	 * Draws the gallery. Two translucent strips hold the two visible rows: the rank line, a row of
	 * stage entries with rank icons, and the flag row when leftPanel is false. Below them come a
	 * description box for the selection and two coloured lines around the selected row.
	 */
	static void paintPauseMenu(Graphics g)
	{
		g.setClip(0, 0, 240, 260);
		paintBackground(g);
		// The strip heights differ per row: the rank strip fits sprite 52 frame 0, the stage strip
		// a text line plus an entry, and the flag strip a text line plus frame 24 of sprite 53.
		if (leftPanel)
		{
			// The colour is an ARGB int for paintStrip, so its top byte sets how transparent the
			// strip is.
			paintStrip(g, 0, 20, 240, GameControl.sprites[52].frameHeight(0) + 4, 1279524792);
			paintStrip(g, 0, 20 + (GameControl.sprites[52].frameHeight(0) + 4) + 10, 240,
					lineHeight + (GameControl.sprites[52].frameHeight(6) + 5) + 4, 1279524792);
		}
		else
		{
			paintStrip(g, 0, 20, 240, lineHeight + (GameControl.sprites[52].frameHeight(6) + 5) + 4, 1279524792);
			paintStrip(g, 0, 20 + (lineHeight + (GameControl.sprites[52].frameHeight(6) + 5) + 4) + 10, 240,
					lineHeight + GameControl.sprites[53].frameHeight(24) + 4, 1279524792);
		}
		GameControl.sprites[46].paint(g, 2, 120, 15, 0);
		GameControl.sprites[46].paint(g, 3, 120,
				20 + (lineHeight + (GameControl.sprites[52].frameHeight(6) + 5) + 4) + 10
				+ (lineHeight + GameControl.sprites[53].frameHeight(24) + 4) + 5, 0);
		GameLib.setTextColor(1);
		if (leftPanel)
		{
			// The rank index is min(totalScore, 25) / 5, from 0 to 5. A total of 12 gives rank 2,
			// text 203 and sprite frame 2.
			int ypos = 20 + (GameControl.sprites[52].frameHeight(0) + 4 - lineHeight) / 2;
			GameLib.drawString(g, GameLib.getText(200) + " - "
					+ GameLib.getText(201 + (totalScore <= 25 ? totalScore : 25) / 5), 20, ypos, 0);
			int rank = 0 + (totalScore <= 25 ? totalScore : 25) / 5;
			GameControl.sprites[52].paint(g, rank, 220 - GameControl.sprites[52].frameWidth(rank) - 0,
					20 + (GameControl.sprites[52].frameHeight(0) + 4 - GameControl.sprites[52].frameHeight(rank)) / 2, 0);
		}
		int ypos = 20 + (GameControl.sprites[52].frameHeight(0) + 4) + 10;
		if (!leftPanel)
			ypos = 20;
		// titleGap centres the label line plus an entry's height inside the strip.
		int titleGap = (lineHeight + (GameControl.sprites[52].frameHeight(6) + 5) + 4
				- (lineHeight + GameControl.sprites[52].frameHeight(6))) / 2;
		GameLib.drawString(g, GameLib.getText(207), 120, ypos + titleGap - 2, 1);
		// Centres three entries and two arrows, with 20 pixels of spacing in the total width.
		int startXPos = (240 - 3 * GameControl.sprites[52].frameWidth(6) - 2 * GameControl.sprites[46].frameWidth(6) - 20) / 2;
		int rowY;
		if (leftPanel)
			rowY = 20 + (GameControl.sprites[52].frameHeight(0) + 4) + 10 + lineHeight + titleGap;
		else
			rowY = 20 + lineHeight + titleGap;
		// The left arrow is hidden only when the first entry is selected, and the right arrow only
		// when the last one is.
		if (cursorCol != 0)
			GameControl.sprites[46].paint(g, 6, 15, rowY, 0);
		int xpos = startXPos + (GameControl.sprites[46].frameWidth(6) + 5);
		// Shows entries scrollTop to scrollTop + 2. Entry i stands for stage i + 1: it is drawn
		// from sprite 52 with rank icons when that stage has a rank, otherwise with the sprite 53
		// frame.
		for (int index = scrollTop; index < scrollTop + 3; index++)
		{
			if (GameMain.stageRanks[index + 1] > 0)
			{
				GameControl.sprites[52].paint(g, 6 + index, xpos, rowY, 0);
				// gap splits the space left in the entry after three icons into four equal parts,
				// so one to three icons sit evenly from the left.
				int gap = (GameControl.sprites[52].frameWidth(6 + index) - 3 * GameControl.sprites[52].frameWidth(15)) / 4;
				int yShift = rowY + (GameControl.sprites[52].frameHeight(6 + index) - GameControl.sprites[52].frameHeight(15)) / 2;
				for (int count = 0; count < GameMain.stageRanks[index + 1]; count++)
				{
					GameControl.sprites[52].paint(g, 15,
							xpos + 1 + gap + (gap + GameControl.sprites[52].frameWidth(15)) * count, yShift, 0);
				}
			}
			else
			{
				GameControl.sprites[53].paint(g, 1 + index, xpos, rowY, 0);
			}
			// Frame 0 of sprite 53 marks the selected entry, drawn one pixel up and to the left.
			if (index == cursorCol && cursorRow == 1)
				GameControl.sprites[53].paint(g, 0, xpos - 1, rowY - 1, 0);
			xpos += GameControl.sprites[52].frameWidth(6) + 5;
		}
		if (cursorCol != itemCount - 1)
			GameControl.sprites[46].paint(g, 7, 225, rowY, 0);
		if (!leftPanel)
		{
			int gap = (lineHeight + GameControl.sprites[53].frameHeight(24) + 4
					- (lineHeight + GameControl.sprites[52].frameHeight(18))) / 2;
			GameLib.drawString(g, GameLib.getText(208), 120,
					20 + (lineHeight + (GameControl.sprites[52].frameHeight(6) + 5) + 4) + 10 + gap - 2, 1);
			int flagY = 20 + (lineHeight + (GameControl.sprites[52].frameHeight(6) + 5) + 4) + 10 + lineHeight + gap;
			int arrowY = flagY + (GameControl.sprites[52].frameHeight(16) - GameControl.sprites[46].frameHeight(6)) / 2;
			int flagStartX = (240 - 3 * GameControl.sprites[52].frameWidth(18) - 2 * GameControl.sprites[46].frameWidth(6) - 40) / 2;
			if (secondCursor != 0)
				GameControl.sprites[46].paint(g, 6, 15, arrowY, 0);
			int flagX = flagStartX + (GameControl.sprites[46].frameWidth(6) + 10);
			// Flag entries use sprite 52 frame 16 + index once the flag is set, otherwise sprite
			// 53 frame 10 + index. The selected one gets overlay frame 24 + index.
			for (int index = secondScroll; index < secondScroll + 3; index++)
			{
				if (flags[index] > 0)
					GameControl.sprites[52].paint(g, 16 + index, flagX, flagY, 0);
				else
					GameControl.sprites[53].paint(g, 10 + index, flagX, flagY, 0);
				if (index == secondCursor && cursorRow == 2)
					GameControl.sprites[53].paint(g, 24 + index, flagX, flagY, 0);
				flagX += GameControl.sprites[52].frameWidth(18) + 10;
			}
			if (secondCursor != flagCount - 1)
				GameControl.sprites[46].paint(g, 7, 225, arrowY, 0);
		}
		int unlocked_x = (240 - GameControl.sprites[46].frameWidth(50)) / 2;
		int unlocked_y = 20 + (lineHeight + (GameControl.sprites[52].frameHeight(6) + 5) + 4) + 20
				+ (lineHeight + GameControl.sprites[53].frameHeight(24) + 4) + 10;
		GameControl.sprites[46].paint(g, 50, unlocked_x, unlocked_y, 0);
		GameLib.setTextColor(0);
		// The box text follows the selected row: text 215 plus the flag index, text 230 plus the
		// stage index, or, for row 0, text 211 at the top rank and otherwise text 212 with the
		// points still needed.
		if (cursorRow == 2)
			GameLib.drawTextBox(g, 215 + secondCursor, unlocked_x + 10, unlocked_y + 0,
					240 - 2 * (unlocked_x + 10), 4 * GameLib.fontHeight, 0, 0);
		else if (cursorRow == 1)
			GameLib.drawTextBox(g, 230 + cursorCol, unlocked_x + 10, unlocked_y + 0,
					240 - 2 * (unlocked_x + 10), 4 * GameLib.fontHeight, 0, 0);
		else
		{
			short[] text;
			if (totalScore >= 25)
				text = GameLib.toGlyphs(GameLib.getText(211));
			else
			{
				// Points to the next rank step of 5: a total of 12 needs 3 more.
				int require = 5 - totalScore % 5;
				text = GameLib.toGlyphs(GameLib.getText(212) + " " + require + "" + GameLib.getText(121));
			}
			GameLib.drawTextBox(g, text, unlocked_x + 10, unlocked_y + 0,
					240 - 2 * (unlocked_x + 10), 4 * GameLib.fontHeight, 0, 0);
		}

		int cursor_top = 0;
		int cursor_bottom = 0;
		// Two 2-pixel lines bracket the selected row. Row 1 sits lower when the rank strip is
		// shown above it.
		switch (cursorRow)
		{
			case 0:
				cursor_top = 18;
				cursor_bottom = 20 + (GameControl.sprites[52].frameHeight(0) + 4);
				break;
			case 1:
				if (leftPanel)
				{
					cursor_top = 20 + (GameControl.sprites[52].frameHeight(0) + 4) + 10 - 2;
					cursor_bottom = 20 + (GameControl.sprites[52].frameHeight(0) + 4) + 10
							+ (lineHeight + (GameControl.sprites[52].frameHeight(6) + 5) + 4);
					break;
				}
				cursor_top = 18;
				cursor_bottom = 20 + (lineHeight + (GameControl.sprites[52].frameHeight(6) + 5) + 4);
				break;
			case 2:
				cursor_top = 20 + (lineHeight + (GameControl.sprites[52].frameHeight(6) + 5) + 4) + 10 - 2;
				cursor_bottom = 20 + (lineHeight + (GameControl.sprites[52].frameHeight(6) + 5) + 4) + 10
						+ (lineHeight + GameControl.sprites[53].frameHeight(24) + 4);
				break;
			default:
				break;
		}
		g.setColor(3866549);
		g.fillRect(0, cursor_top, 240, 2);
		g.fillRect(0, cursor_bottom, 240, 2);

		GameLib.setTextColor(1);
		GameLib.drawString(g, GameLib.getText(297), 120, 260 - 4 * lineHeight / 3, 1);

		paintFooter(g, 2, -1, 11);
	}

	/**
	 * Sets gallery flags 0 to 13 in fixed order from the saved counters and progress, and never
	 * clears one. flags must already exist, which loadSettings and the reset methods provide.
	 */
	static void updateHintFlags()
	{
		int i = 0;

		// Flags 0 to 7 compare one counter each with a fixed threshold; flag 1 uses the sum of
		// gamesWon and perfectWins.
		if (GameControl.gamesPlayed >= 200)
			flags[i] = 1;
		i++;
		if (GameControl.gamesWon + GameControl.perfectWins >= 200)
			flags[i] = 1;
		i++;
		if (GameControl.hitsLanded >= 200)
			flags[i] = 1;
		i++;
		if (GameControl.blocksMade >= 100)
			flags[i] = 1;
		i++;
		if (GameControl.specialsUsed >= 100)
			flags[i] = 1;
		i++;
		if (GameControl.combosMade >= 100)
			flags[i] = 1;
		i++;
		if (GameControl.itemsBought >= 100)
			flags[i] = 1;
		i++;
		if (GameControl.winStreak >= 5)
			flags[i] = 1;
		i++;
		// Flag 8 needs finalStageCleared and all seven item bytes nonzero; the loop stops at the
		// first zero.
		boolean flag = true;
		if (GameMain.finalStageCleared)
		{
			for (int j = 0; j < 7; j++)
			{
				if (items[j] == 0)
				{
					flag = false;
					break;
				}
			}
		}
		else
			flag = false;
		if (flag)
			flags[i] = 1;
		i++;
		// Flags 9 and 10 follow unlocked stages 4 and 7. Flags 11 and 13 test the same condition,
		// and flag 12 the high score.
		if (GameMain.unlockedStage >= 4)
			flags[i] = 1;
		i++;
		if (GameMain.unlockedStage >= 7)
			flags[i] = 1;
		i++;
		if (GameMain.unlockedStage >= 9 && GameMain.finalStageCleared)
			flags[i] = 1;
		i++;
		if (GameControl.highScore >= 250000)
			flags[i] = 1;
		i++;
		if (GameMain.unlockedStage >= 9 && GameMain.finalStageCleared)
			flags[i] = 1;
		i++;
	}

	/**
	 * Marks in newFlags each flag whose condition is met but is still 0, using the same tests as
	 * updateHintFlags. It has to run before updateHintFlags: afterwards every met condition
	 * already has its flag set, and newFlags comes out all zeros.
	 */
	static void updateNewFlags()
	{
		// Allocated on first use and cleared on every call, so it reflects only this pass.
		if (newFlags == null)
			newFlags = new byte[flagCount];

		for (int i = 0; i < flagCount; i++)
			newFlags[i] = 0;

		// marks flags whose condition is met but that are not set yet
		int i = 0;

		// Each test adds flags[i] == 0 to the matching condition in updateHintFlags, keeping the
		// indices in step.
		if (GameControl.gamesPlayed >= 200 && flags[i] == 0)
			newFlags[i] = 1;
		i++;
		if (GameControl.gamesWon + GameControl.perfectWins >= 200 && flags[i] == 0)
			newFlags[i] = 1;
		i++;
		if (GameControl.hitsLanded >= 200 && flags[i] == 0)
			newFlags[i] = 1;
		i++;
		if (GameControl.blocksMade >= 100 && flags[i] == 0)
			newFlags[i] = 1;
		i++;
		if (GameControl.specialsUsed >= 100 && flags[i] == 0)
			newFlags[i] = 1;
		i++;
		if (GameControl.combosMade >= 100 && flags[i] == 0)
			newFlags[i] = 1;
		i++;
		if (GameControl.itemsBought >= 100 && flags[i] == 0)
			newFlags[i] = 1;
		i++;
		if (GameControl.winStreak >= 5 && flags[i] == 0)
			newFlags[i] = 1;
		i++;
		boolean flag = true;
		if (GameMain.finalStageCleared && flags[i] == 0)
		{
			for (int j = 0; j < 7; j++)
			{
				if (items[j] == 0)
				{
					flag = false;
					break;
				}
			}
		}
		else
			flag = false;
		if (flag)
			newFlags[i] = 1;
		i++;
		if (GameMain.unlockedStage >= 4 && flags[i] == 0)
			newFlags[i] = 1;
		i++;
		if (GameMain.unlockedStage >= 7 && flags[i] == 0)
			newFlags[i] = 1;
		i++;
		if (GameMain.unlockedStage >= 9 && GameMain.finalStageCleared && flags[i] == 0)
			newFlags[i] = 1;
		i++;
		if (GameControl.highScore >= 250000 && flags[i] == 0)
			newFlags[i] = 1;
		i++;
		if (GameMain.unlockedStage >= 9 && GameMain.finalStageCleared && flags[i] == 0)
			newFlags[i] = 1;
		i++;
	}

	/**
	 * Statistics page input: mask 8192 returns to state 52, and two masks scroll the 20-line list.
	 */
	static void updateScroll()
	{
		if (GameControl.isPressed(8192L, 8192L))
			GameControl.setState(52);

		GameLib.setFont(1);

		if ((GameControl.isPressed(131076L, 131076L) || GameControl.isRepeated(131076L, 131076L))
				&& scrollOffset > 0)
			scrollOffset--;
		if (GameControl.isPressed(262400L, 262400L) || GameControl.isRepeated(262400L, 262400L))
		{
			// lineDisplayed is the number of whole lines that fit in the panel paintDetail draws.
			// The list has 20 lines, so with 15 visible the offset stops at 5.
			int lineDisplayed = (230 - GameControl.sprites[46].frameHeight(36) - GameControl.sprites[49].frameHeight(2))
					/ GameLib.fontHeight;
			// the statistics list has 20 lines
			if (scrollOffset < 20 - lineDisplayed)
				scrollOffset++;
		}
	}

	/**
	 * Draws the statistics panel: ten label and value pairs as 20 rows, each drawn only when it
	 * falls in the visible window.
	 */
	static void paintDetail(Graphics g)
	{
		g.setClip(0, 0, 240, 260);
		paintBackground(g);
		GameControl.sprites[46].paint(g, 36, (240 - GameControl.sprites[46].frameWidth(36)) / 2 + 0, 10, 0);
		GameLib.setFont(1);
		GameLib.setTextColor(1);
		GameLib.drawString(g, GameLib.getText(296), 120,
				10 + (GameControl.sprites[46].frameHeight(36) - GameLib.fontHeight) / 2, 1);
		int x = (240 - GameControl.sprites[46].frameWidth(36)) / 2 + 0 + 10 - 10;
		int y = 20 + GameControl.sprites[46].frameHeight(36);
		int width = 240 - 2 * ((240 - GameControl.sprites[46].frameWidth(36)) / 2 + 0 + 10) + 20;
		int height = 230 - GameControl.sprites[46].frameHeight(36) - GameControl.sprites[49].frameHeight(2);
		paintFrame(g, x, y, width, height);
		GameLib.setFont(1);
		GameLib.setTextColor(1);
		int labelX = x + 5;
		// Values start at a fixed column wide enough for seven zeros, measured from the panel's
		// right inner edge.
		int valueX = x + width - 10 - GameLib.glyphsWidth(GameLib.toGlyphs("0000000"));
		// When all 20 rows fit, they are centred vertically, and visibleLines of 24 lets every row
		// pass the test. Otherwise rows start at the top, visibleLines is the number of whole
		// lines that fit, and the value column moves left to leave room for the arrows.
		int topPadding = (height - 20 * GameLib.fontHeight) / 2;
		int visibleLines = 24;
		if (20 * GameLib.fontHeight > height)
		{
			topPadding = 0;
			visibleLines = (230 - GameControl.sprites[46].frameHeight(36) - GameControl.sprites[49].frameHeight(2))
					/ GameLib.fontHeight;
			valueX -= GameControl.sprites[46].frameWidth(0);
		}
		int rows = 0;
		// Row r is drawn (r - scrollOffset) lines below the panel top, only when scrollOffset <= r
		// < scrollOffset + visibleLines.
		if (scrollOffset <= rows && scrollOffset + visibleLines > rows)
			GameLib.drawString(g, GameLib.getText(282), labelX,
					(rows - scrollOffset) * GameLib.fontHeight + (20 + GameControl.sprites[46].frameHeight(36)) + topPadding, 0);
		rows++;
		if (scrollOffset <= rows && scrollOffset + visibleLines > rows)
			GameLib.drawString(g, "" + GameControl.gamesPlayed, valueX,
					(rows - scrollOffset) * GameLib.fontHeight + (20 + GameControl.sprites[46].frameHeight(36)) + topPadding, 0);
		rows++;
		if (scrollOffset <= rows && scrollOffset + visibleLines > rows)
			GameLib.drawString(g, GameLib.getText(283), labelX,
					(rows - scrollOffset) * GameLib.fontHeight + (20 + GameControl.sprites[46].frameHeight(36)) + topPadding, 0);
		rows++;
		if (scrollOffset <= rows && scrollOffset + visibleLines > rows)
			GameLib.drawString(g, "" + GameControl.gamesWon, valueX,
					(rows - scrollOffset) * GameLib.fontHeight + (20 + GameControl.sprites[46].frameHeight(36)) + topPadding, 0);
		rows++;
		if (scrollOffset <= rows && scrollOffset + visibleLines > rows)
			GameLib.drawString(g, GameLib.getText(284), labelX,
					(rows - scrollOffset) * GameLib.fontHeight + (20 + GameControl.sprites[46].frameHeight(36)) + topPadding, 0);
		rows++;
		if (scrollOffset <= rows && scrollOffset + visibleLines > rows)
			GameLib.drawString(g, "" + GameControl.perfectWins, valueX,
					(rows - scrollOffset) * GameLib.fontHeight + (20 + GameControl.sprites[46].frameHeight(36)) + topPadding, 0);
		rows++;
		if (scrollOffset <= rows && scrollOffset + visibleLines > rows)
			GameLib.drawString(g, GameLib.getText(285), labelX,
					(rows - scrollOffset) * GameLib.fontHeight + (20 + GameControl.sprites[46].frameHeight(36)) + topPadding, 0);
		rows++;
		if (scrollOffset <= rows && scrollOffset + visibleLines > rows)
			GameLib.drawString(g, "" + GameControl.hitsLanded, valueX,
					(rows - scrollOffset) * GameLib.fontHeight + (20 + GameControl.sprites[46].frameHeight(36)) + topPadding, 0);
		rows++;
		if (scrollOffset <= rows && scrollOffset + visibleLines > rows)
			GameLib.drawString(g, GameLib.getText(286), labelX,
					(rows - scrollOffset) * GameLib.fontHeight + (20 + GameControl.sprites[46].frameHeight(36)) + topPadding, 0);
		rows++;
		if (scrollOffset <= rows && scrollOffset + visibleLines > rows)
			GameLib.drawString(g, "" + GameControl.blocksMade, valueX,
					(rows - scrollOffset) * GameLib.fontHeight + (20 + GameControl.sprites[46].frameHeight(36)) + topPadding, 0);
		rows++;
		if (scrollOffset <= rows && scrollOffset + visibleLines > rows)
			GameLib.drawString(g, GameLib.getText(288), labelX,
					(rows - scrollOffset) * GameLib.fontHeight + (20 + GameControl.sprites[46].frameHeight(36)) + topPadding, 0);
		rows++;
		if (scrollOffset <= rows && scrollOffset + visibleLines > rows)
			GameLib.drawString(g, "" + GameControl.specialsUsed, valueX,
					(rows - scrollOffset) * GameLib.fontHeight + (20 + GameControl.sprites[46].frameHeight(36)) + topPadding, 0);
		rows++;
		if (scrollOffset <= rows && scrollOffset + visibleLines > rows)
			GameLib.drawString(g, GameLib.getText(287), labelX,
					(rows - scrollOffset) * GameLib.fontHeight + (20 + GameControl.sprites[46].frameHeight(36)) + topPadding, 0);
		rows++;
		if (scrollOffset <= rows && scrollOffset + visibleLines > rows)
			GameLib.drawString(g, "" + GameControl.combosMade, valueX,
					(rows - scrollOffset) * GameLib.fontHeight + (20 + GameControl.sprites[46].frameHeight(36)) + topPadding, 0);
		rows++;
		if (scrollOffset <= rows && scrollOffset + visibleLines > rows)
			GameLib.drawString(g, GameLib.getText(289), labelX,
					(rows - scrollOffset) * GameLib.fontHeight + (20 + GameControl.sprites[46].frameHeight(36)) + topPadding, 0);
		rows++;
		if (scrollOffset <= rows && scrollOffset + visibleLines > rows)
			GameLib.drawString(g, "" + GameControl.itemsBought, valueX,
					(rows - scrollOffset) * GameLib.fontHeight + (20 + GameControl.sprites[46].frameHeight(36)) + topPadding, 0);
		rows++;
		if (scrollOffset <= rows && scrollOffset + visibleLines > rows)
			GameLib.drawString(g, GameLib.getText(291), labelX,
					(rows - scrollOffset) * GameLib.fontHeight + (20 + GameControl.sprites[46].frameHeight(36)) + topPadding, 0);
		rows++;
		if (scrollOffset <= rows && scrollOffset + visibleLines > rows)
			GameLib.drawString(g, "" + GameControl.longestCombo, valueX,
					(rows - scrollOffset) * GameLib.fontHeight + (20 + GameControl.sprites[46].frameHeight(36)) + topPadding, 0);
		rows++;
		if (scrollOffset <= rows && scrollOffset + visibleLines > rows)
			GameLib.drawString(g, GameLib.getText(290), labelX,
					(rows - scrollOffset) * GameLib.fontHeight + (20 + GameControl.sprites[46].frameHeight(36)) + topPadding, 0);
		rows++;
		if (scrollOffset <= rows && scrollOffset + visibleLines > rows)
			GameLib.drawString(g, "" + GameControl.highScore, valueX,
					(rows - scrollOffset) * GameLib.fontHeight + (20 + GameControl.sprites[46].frameHeight(36)) + topPadding, 0);

		paintFooter(g, 2, -1, 11);
		// Arrows appear only on a panel too short for all rows: up when scrolled, down while rows
		// remain below.
		if (20 * GameLib.fontHeight > height)
		{
			if (scrollOffset > 0)
				GameControl.sprites[46].paint(g, 0, x + width - 4, y + 3, 0);
			if (scrollOffset + visibleLines < 20)
				GameControl.sprites[46].paint(g, 1, x + width - 4, y + height - 3, 0);
		}
	}

	/**
	 * Resets menu state before first use: no screen open, a four-deep history filled with -1, a
	 * 105-line text map, and no row height yet.
	 */
	static void initMenu()
	{
		prevScreen = -1;
		screenId = -1;
		cursorIndex = -1;
		itemMap = new int[105][2];
		singleItem = new int[1];
		historyPos = new int[4];
		historyIds = new int[4];
		for (int i = 0; i < 4; i++)
		{
			historyPos[i] = -1;
			historyIds[i] = -1;
		}
		rowHeight = 0;
		modalOpen = false;
		modalClosing = false;
	}

	/**
	 * Opens the slot list (screen 0) when no slot is chosen, otherwise the title menu at entry 2.
	 * It then saves the settings and releases the keys.
	 */
	static void openMainMenu()
	{
		if (currentSlot == -1)
			openScreen(0);
		else
			openTitleMenu();
		saveSettings(false);
		GameControl.releaseKeys();
	}

	/**
	 * Menu screen 1 with the cursor on its first entry.
	 */
	static void openTitleMenu()
	{
		openScreen(1, 2);
	}

	/**
	 * rowHeight comes from sprite 49, so that sprite must be loaded first; loadStartup loads it in
	 * step 7 and calls this in step 9.
	 */
	static void setupMenu()
	{
		initMenu();
		rowHeight = itemHeight();
	}

	/**
	 * Menu input for state 50. Two masks move the list cursor, left and right change the options
	 * entry, and the soft keys and confirm run the actions stored at the end of the screen's
	 * MenuData row. Text screens scroll with the same up and down masks.
	 */
	static void updateMenu()
	{
		if (GameControl.isPressed(131076L, 131076L) || GameControl.isRepeated(131076L, 131076L))
		{
			if (screenType(screenId) == 0)
			{
				// skip disabled entries
				do
				{
					// The cursor wraps between entries 2 and N-2 and skips entries with bit
					// 0x1000. The loop needs at least one entry without that bit to stop.
					cursorIndex--;
					if (cursorIndex < 2)
						cursorIndex = screenData[0] - 2;
				} while ((screenData[cursorIndex] & 0x1000) != 0);
				updateTextWidth();
			}
		}
		else if (GameControl.isPressed(262400L, 262400L) || GameControl.isRepeated(262400L, 262400L))
		{
			if (screenType(screenId) == 0)
			{
				do
				{
					cursorIndex++;
					if (cursorIndex > screenData[0] - 2)
						cursorIndex = 2;
				} while ((screenData[cursorIndex] & 0x1000) != 0);
				updateTextWidth();
			}
		}
		else if (GameControl.isPressed(32784L, 32784L) || GameControl.isRepeated(32784L, 32784L))
		{
			// On screens 1, 3 and 9, left and right change the options state when the highlighted
			// entry's action is 5.
			switch (screenId)
			{
				case 1:
				case 3:
				case 9:
					if (MenuData.actions[screenId][cursorIndex] == 5)
						toggleMenuState(false);
					break;
				default:
					break;
			}
		}
		else if (GameControl.isPressed(65600L, 65600L) || GameControl.isRepeated(65600L, 65600L))
		{
			switch (screenId)
			{
				case 1:
				case 3:
				case 9:
					if (MenuData.actions[screenId][cursorIndex] == 5)
						toggleMenuState(true);
					break;
				default:
					break;
			}
		}
		else if (GameControl.isPressed(4096L, 4096L))
		{
			// Mask 4096 and the confirm mask run the left soft key's action (index N-1), unless
			// the highlighted entry carries bit 0x800.
			if ((MenuData.items[screenId][cursorIndex] & 0x800) == 0)
				handleAction(MenuData.actions[screenId][MenuData.items[screenId][0] - 1]);
		}
		else if (GameControl.isPressed(8192L, 8192L))
		{
			// Mask 8192 runs the right soft key's action, index N.
			handleAction(MenuData.actions[screenId][MenuData.items[screenId][0]]);
		}
		else if (GameControl.isPressed(20512L, 20512L) && (MenuData.items[screenId][cursorIndex] & 0x800) == 0)
		{
			handleAction(MenuData.actions[screenId][MenuData.items[screenId][0] - 1]);
		}

		// scrollOffset follows the up and down masks on every screen, staying within
		// 0..maxEntries-pageSize.
		if (GameControl.isPressed(131076L, 131076L) || GameControl.isRepeated(131076L, 131076L))
		{
			if (scrollOffset > 0)
				scrollOffset--;
		}
		else if ((GameControl.isPressed(262400L, 262400L) || GameControl.isRepeated(262400L, 262400L))
				&& scrollOffset < maxEntries - pageSize)
		{
			scrollOffset++;
		}
	}

	/**
	 * Chooses topIndex, the first list entry drawn, so the cursor stays near the middle row. When
	 * all enabled entries fit, the list starts at the first one.
	 */
	static void computeTopIndex()
	{
		topIndex = 2;

		if (selectableCount > visibleRows)
		{
			// threshold is half the visible rows, rounded down: 2 for four rows.
			int threshold = visibleRows >> 1;
			int removeItemCount = visibleRows;
			int[] removedItem = new int[removeItemCount];
			int previousCount = 0;
			int postCount = 0;

			// keeps the most recent enabled entries up to the cursor
			for (int i = firstSelectable; i <= screenData[0] - 2; i++)
			{
				if ((screenData[i] & 0x1000) == 0)
				{
					// removedItem works as a sliding window. Each enabled entry at or before the
					// cursor is pushed to the front and the oldest drops off, so removedItem[k] is
					// the k-th enabled entry back from the cursor.
					if (i <= cursorIndex)
					{
						previousCount++;
						for (int counter = removeItemCount - 1; counter > 0; counter--)
							removedItem[counter] = removedItem[counter - 1];
						removedItem[0] = i;
					}
					else
					{
						postCount++;
					}
				}
			}

			// With four rows and entries 2 to 9 all enabled, cursor 6 gives removedItem [6,5,4,3]
			// and 3 entries after it, so topIndex = removedItem[2] = 4 and rows 4 to 7 are shown,
			// the cursor third. Cursor 2 has only one entry before it, so the list starts at 2.
			if (postCount >= visibleRows - threshold - 1)
			{
				if (previousCount > threshold)
					topIndex = removedItem[threshold];
				else
					topIndex = removedItem[previousCount - 1];
			}
			else
			{
				// Near the end of the list, the window is anchored so the last entry fills the
				// last row: cursor 9 with no entries after it gives removedItem[3] = 6, showing 6
				// to 9.
				topIndex = removedItem[visibleRows - postCount - 1];
			}
		}
		else
		{
			topIndex = firstSelectable;
		}
	}

	/**
	 * Runs an action code from MenuData.actions. Codes 1, 3 and 4 mean different things per
	 * screen. Code 2 goes back through the history, and most other codes open a screen or change
	 * the game state.
	 */
	static void handleAction(int id)
	{
		switch (id)
		{
			// Code 1 on screen 1 saves and moves to state 20. On any other screen it runs the
			// highlighted entry's own action instead.
			case 1:
				switch (screenId)
				{
					case 1:
						saveSettings(false);
						GameControl.setState(20);
						break;
					default:
						handleAction(MenuData.actions[screenId][cursorIndex]);
						break;
				}
				break;
			case 2:
				// Arguments are evaluated left to right, so the screen id pops before the cursor
				// position and both stacks shift by one. Passing false keeps the return itself
				// from being pushed as new history.
				openScreen(pop(historyIds), pop(historyPos), false);
				break;
			case 3:
				switch (screenId)
				{
					case 7:
						saveSettings(false);
						GameControl.setState(120);
						break;
					case 8:
						GameControl.setState(100);
						break;
					case 10:
						Battle.active = false;
						// Resuming on stage 9 recomputes the halved power values from item 6 row
						// 2, as the shop does before that fight.
						if (9 == GameMain.currentStage)
						{
							Battle.enemyPower1 = (GameMain.itemStats[6][2][0] << 10) * 110 * 12 / 100 / 16 / 2;
							Battle.enemyPower2 = (GameMain.itemStats[6][2][1] << 10) * 110 * 12 / 100 / 16 / 2;
							Battle.enemyPower3 = (GameMain.itemStats[6][2][2] << 10) * 110 * 12 / 100 / 16 / 2;
						}
						GameMain.arenaType = GameMain.savedArenaType;
						GameControl.setState(85);
						break;
					case 15:
						// Clearing progress saves immediately, then goes back one screen.
						resetProgress();
						saveSettings(false);
						handleAction(2);
						break;
					case 18:
						GameMain.exitBattle();
						GameControl.setState(85);
						break;
					default:
						break;
				}
				break;
			case 4:
				switch (screenId)
				{
					case 18:
						GameMain.exitBattle();
						GameControl.setState(100);
						break;
					default:
						handleAction(2);
						break;
				}
				break;
			case 5:
				toggleMenuState(true);
				break;
			case 7:
				openScreen(3);
				break;
			case 8:
				openScreen(4);
				break;
			case 9:
				openScreen(5);
				break;
			case 10:
				openScreen(7, 3);
				break;
			case 11:
				exitGame();
				break;
			case 12:
				// Opens the slot list with the current slot highlighted, since entry k + 2 is slot
				// k; with no slot (-1) this is entry 1, which countSelectable raises.
				openScreen(0, currentSlot + 2);
				break;
			case 13:
				// Slot entries start at index 2, so the entry index minus 2 is the slot number.
				selectSlot(cursorIndex - 2);
				break;
			case 14:
				openScreen(8, 3);
				break;
			case 15:
				GameLib.stopSound(32773);
				GameControl.setState(55);
				break;
			case 16:
				// Centres the view on the player position shifted right by 10 bits. It then sets
				// the sound options with an extra false, starts the battle, and clears any pending
				// event.
				GameMain.viewLocked = false;
				GameMain.viewX = GameMain.playerX >> 10;
				GameMain.viewY = GameMain.playerY >> 10;
				GameMain.updateView();
				GameControl.setState(90);
				GameLib.setSoundOptions(menuState == 1 || menuState == 3, menuState == 2 || menuState == 3, false);
				GameMain.startBattle();
				if (0 != Battle.pendingEvent)
					Battle.pendingEvent = 0;
				GameControl.resetKeys();
				break;
			case 17:
				openScreen(10, 3);
				break;
			case 18:
				openScreen(11);
				break;
			case 19:
				openScreen(12);
				break;
			case 20:
				openScreen(19);
				break;
			case 21:
				GameControl.setState(51);
				break;
			case 23:
				openScreen(15, 3);
				break;
			case 25:
				openScreen(16);
				break;
			case 26:
				openScreen(17);
				break;
			default:
				break;
		}
	}

	/**
	 * Stops every sound, then asks GameLib to quit.
	 */
	private static void exitGame()
	{
		GameLib.stopAllSounds();
		GameLib.quit();
	}

	/**
	 * Makes metaID the current slot and reads its data. It then goes back to the previous screen
	 * if there is one, or opens the title menu, and saves so that the choice of slot persists.
	 */
	private static void selectSlot(int metaID)
	{
		currentSlot = metaID;
		GameLib.resetStorage();
		GameLib.selectRecord(GameLib.recordIndex(metaID));
		GameLib.readSlot(0);

		// historyIds[0] is -1 only when the slot list was the first screen opened.
		if (historyIds[0] != -1)
			handleAction(2);
		else
			openTitleMenu();
		saveSettings(false);
		GameControl.releaseKeys();
	}

	/**
	 * Same slot switch as selectSlot, without navigating or saving.
	 */
	public static void loadSlot(int param)
	{
		currentSlot = param;
		GameLib.resetStorage();
		GameLib.selectRecord(GameLib.recordIndex(param));
		GameLib.readSlot(0);
	}

	/**
	 * Builds the slot list once, when MenuData row 0 has no entries yet. With slotCount 3, N is 6:
	 * index 1 holds 103 (no title), indices 2 to 4 are slot entries with action 13, and index 5 is
	 * left key 22, also with action 13. Row 0 must be long enough to hold index N.
	 */
	private static void buildSlotMenu()
	{
		if (MenuData.items[0][0] - 3 <= 0)
		{
			int numberOfSlots = GameLib.slotCount;
			MenuData.items[0][0] = 1 + numberOfSlots + 2;
			MenuData.actions[0][0] = (byte) (1 + numberOfSlots + 2);
			MenuData.items[0][1] = 103;
			MenuData.actions[0][1] = 0;
			MenuData.items[0][MenuData.items[0][0] - 1] = 22;
			MenuData.actions[0][MenuData.items[0][0] - 1] = 13;
			for (int i = 0; i < numberOfSlots; i++)
			{
				MenuData.items[0][2 + i] = 103;
				MenuData.actions[0][2 + i] = 13;
			}
		}

		// The right key depends on history: frame 11 with action 2 (back) when a previous screen
		// exists, frame 8 with action 0 when the list is the first screen. This is redone on every
		// visit.
		MenuData.actions[0][MenuData.items[0][0]] = (byte) (historyIds[0] == -1 ? 0 : 2);
		MenuData.items[0][MenuData.items[0][0]] = historyIds[0] == -1 ? 8 : 11;
	}

	/**
	 * Sets textWidth for the highlighted entry: its text width, plus the options label and ": "
	 * for entry text 36. On the slot list it is the width of that slot's label instead.
	 */
	static void updateTextWidth()
	{
		int selectedItemID = screenData[cursorIndex] & 0x7ff;
		// The 0x7ff mask drops the flag bits, leaving the text id.
		if (selectedItemID == 36)
			textWidth = GameLib.textWidth(titleId) + GameLib.glyphsWidth(GameLib.toGlyphs(": "));
		else
			textWidth = 0;
		if (screenId == 0)
			textWidth = GameLib.glyphsWidth(GameLib.slotLabels[GameLib.recordIndex(cursorIndex - 2)]);
		else
			textWidth += GameLib.textWidth(selectedItemID);
	}

	/**
	 * Edits a screen's MenuData before it opens: builds the slot list for screen 0, shows or hides
	 * one entry on screen 2, and marks screen 9 so applyMenuState stays silent there.
	 */
	static void prepareScreen(int screen)
	{
		skipSelect = false;
		switch (screenType(screen))
		{
			case 0:
				switch (screen)
				{
					case 0:
						buildSlotMenu();
						break;
					case 2:
					{
						// On screen 2, the entry whose text id is 306 is shown (bit 0x1000
						// cleared) only when GameLib.hasExtraContent() is true, and hidden
						// otherwise.
						int i = -1;
						for (int j = 2; j < MenuData.items[2][0] - 2; j++)
						{
							if ((MenuData.items[2][j] & 0x7ff) == 306)
							{
								i = j;
								break;
							}
						}
						if (GameLib.hasExtraContent() && i >= 0)
							MenuData.items[2][i] &= ~0x1000;
						else
							MenuData.items[2][i] |= 0x1000;
						break;
					}
					case 9:
						skipSelect = true;
						break;
					default:
						break;
				}
				break;
			case 3:
				GameLib.setFont(2);
				pageSize = (230 - GameControl.sprites[46].frameHeight(36) - GameControl.sprites[49].frameHeight(2) - 6)
						/ (GameLib.fontHeight + GameLib.lineSpacing());
				setText(screenData[1], 240 - 2 * ((240 - GameControl.sprites[46].frameWidth(36)) / 2 + 0 + 10));
				break;
			default:
				break;
		}
	}

	/**
	 * Opens a screen and records the current one in the history.
	 */
	static void openScreen(int screen)
	{
		openScreen(screen, true);
	}

	static void openScreen(int screen, int param)
	{
		openScreen(screen, param, true);
	}

	/**
	 * List screens open at entry 1, which countSelectable then raises to the first enabled entry;
	 * text screens start at 0.
	 */
	static void openScreen(int screen, boolean rememberChain)
	{
		if (screenType(screen) == 0)
			openScreen(screen, 1, rememberChain);
		else
			openScreen(screen, 0, rememberChain);
	}

	/**
	 * Switches to screenID with the cursor at itemID. With rememberChain, the old screen and
	 * cursor are pushed so that action 2 can return to them. It ends in state 50.
	 */
	static void openScreen(int screenID, int itemID, boolean rememberChain)
	{
		// Keeps the old visible row count before countSelectable replaces it.
		prevCursor = visibleCount;
		if (rememberChain)
			push(screenId, historyIds);
		// prepareScreen runs before screenId changes, so it works from its argument, and any
		// MenuData edits it makes are in place before screenData is taken.
		prepareScreen(screenID);
		prevScreen = screenId;
		screenId = screenID;
		if (rememberChain)
			push(cursorIndex, historyPos);
		cursorIndex = itemID;
		screenData = MenuData.items[screenId];
		countSelectable();
		// Must come after countSelectable and the screenData switch, because it lays out the new
		// screen's text.
		initScreenText(prevScreen, rememberChain);
		GameControl.setState(50);
	}

	/**
	 * Resets the ring buffer and lays out the new screen. Lists are centred and measure the
	 * highlighted entry. Text screens are left-aligned and laid out at the panel width; if the
	 * text does not fit, they are laid out again narrower by an arrow's width.
	 */
	static void initScreenText(int previousScreenID, boolean rememberChain)
	{
		lastScroll = -1;
		switch (screenType(screenId))
		{
			case 0:
				textAlign = 1;
				updateTextWidth();
				break;
			case 1:
				textAlign = 4;
				// Screen 19 shows the iconIds texts one after another; other text screens keep
				// their body text id at index 2 of screenData.
				if (screenId == 19)
					layoutText(iconCount, iconIds, 240 - 2 * ((240 - GameControl.sprites[46].frameWidth(36)) / 2 + 0 + 10));
				else
					setText(screenData[2], 240 - 2 * ((240 - GameControl.sprites[46].frameWidth(36)) / 2 + 0 + 10));
				// leave room for the scroll arrows if the text does not fit
				if (visibleEnd < maxEntries)
				{
					// The second layout is narrower, so it can only add lines; the arrows are then
					// always needed.
					if (screenId == 19)
					{
						layoutText(iconCount, iconIds, 240 - 2 * ((240 - GameControl.sprites[46].frameWidth(36)) / 2 + 0 + 10)
								- GameControl.sprites[46].frameWidth(0));
						break;
					}
					setText(screenData[2], 240 - 2 * ((240 - GameControl.sprites[46].frameWidth(36)) / 2 + 0 + 10)
							- GameControl.sprites[46].frameWidth(0));
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Screens 5, 11, 12, 16, 17 and 19 are text screens (type 1), screen 14 is type 4 and uses
	 * paintHelp, and every other screen is a list (type 0).
	 */
	static int screenType(int screen)
	{
		if (screen != 5 && screen != 11 && screen != 16 && screen != 17 && screen != 12 && screen != 19)
		{
			if (screen == 14)
				return 4;
			return 0;
		}
		return 1;
	}

	/**
	 * Pushes onto a four-slot stack and drops the oldest value: pushing 7 onto [3, 1, -1, -1]
	 * gives [7, 3, 1, -1].
	 */
	static void push(int value, int[] stack)
	{
		for (int i = 3; i >= 1; i--)
			stack[i] = stack[i - 1];
		stack[0] = value;
	}

	/**
	 * Pops the top and shifts the rest up, leaving the last slot as it was. An empty slot (-1)
	 * returns 2, so going back from the first screen opens screen 2 and puts the cursor on the
	 * first entry.
	 */
	static int pop(int[] stack)
	{
		int value = stack[0];
		for (int i = 0; i < 3; i++)
			stack[i] = stack[i + 1];
		if (value < 0)
			return 2;
		return value;
	}

	static int listAreaHeight()
	{
		return listAreaHeight(false);
	}

	/**
	 * Height left for list rows: 260 minus the header (frame 0 of sprite 51 plus 21) and the
	 * footer (frame 17 of sprite 49).
	 */
	static int listAreaHeight(boolean fullDisplay)
	{
		return 260 - (GameControl.sprites[51].frameHeight(0) + 20 + 1) - GameControl.sprites[49].frameHeight(17);
	}

	static int listCapacity()
	{
		return listCapacity(false);
	}

	/**
	 * Whole rows that fit, each rowHeight plus a 10-pixel gap: 180 pixels with rowHeight 20 gives
	 * 6.
	 */
	static int listCapacity(boolean fullDisplay)
	{
		return listAreaHeight(fullDisplay) / (rowHeight + 10);
	}

	/**
	 * Counts the entries of screenData without bit 0x1000 in 2..N-2 and records the first and last
	 * of them. It then decides how many rows are visible and moves a cursor below the first
	 * enabled entry up to it.
	 */
	static void countSelectable()
	{
		selectableCount = 0;
		firstSelectable = -1;
		lastSelectable = -1;
		for (int i = 2; i <= screenData[0] - 2; i++)
		{
			if ((screenData[i] & 0x1000) == 0)
			{
				if (firstSelectable == -1)
					firstSelectable = i;
				lastSelectable = i;
				selectableCount++;
			}
		}
		// At least one row is kept so the list and computeTopIndex always have a row to work with.
		visibleRows = listCapacity();
		if (cursorIndex < firstSelectable)
			cursorIndex = firstSelectable;
		if (visibleRows == 0)
			visibleRows = 1;
		// visibleCount is the smaller of the enabled entries and the rows that fit.
		visibleCount = selectableCount > visibleRows ? visibleRows : selectableCount;
	}

	/**
	 * Lays out a single text through the shared one-element id array.
	 */
	private static void setText(int id, int screenWidth)
	{
		singleItem[0] = id;
		layoutText(1, singleItem, screenWidth);
	}

	/**
	 * Fills itemMap with one row per wrapped line, in text order. Two texts of 3 and 2 lines give
	 * (a,0), (a,1), (a,2), (b,0), (b,1) and maxEntries 5. The total must stay within itemMap's 105
	 * rows. pageSize and visibleEnd are then set for the panel.
	 */
	private static void layoutText(int count, int[] ids, int screenWidth)
	{
		GameLib.setFont(1);
		scrollOffset = 0;
		maxEntries = 0;
		for (int j = 0; j < count; j++)
		{
			int lines = GameLib.countLines(ids[j], screenWidth);
			// An empty text still takes one row, so each id appears at least once in itemMap.
			if (lines == 0)
				lines = 1;
			// one entry per line: text id and line number
			for (int i = 0; i < lines; i++)
			{
				itemMap[maxEntries + i][0] = ids[j];
				itemMap[maxEntries + i][1] = i;
			}
			maxEntries += lines;
		}
		// Lines per page of the text panel at font 1's height.
		pageSize = (230 - GameControl.sprites[46].frameHeight(36) - GameControl.sprites[49].frameHeight(2) - 6) / lineHeight;
		// visibleEnd is the number of lines on the first page; below maxEntries it means the text
		// needs scrolling.
		visibleEnd = maxEntries > pageSize ? pageSize : maxEntries;
	}

	/**
	 * Height of frame 1 of sprite 49, the list bar.
	 */
	public static int itemHeight()
	{
		return GameControl.sprites[49].frameHeight(1);
	}

	/**
	 * Tiles frame 1 of sprite 50 across the screen, centred vertically, with whole copies from x
	 * 0.
	 */
	static void paintBackground(Graphics g)
	{
		g.setClip(0, 0, 240, 260);
		int backgroundID = 1;
		int backgroundY = (260 - GameControl.sprites[50].frameHeight(backgroundID)) / 2;
		for (int i = 0; i < 240 / GameControl.sprites[50].frameWidth(backgroundID); i++)
			GameControl.sprites[50].paint(g, backgroundID, i * GameControl.sprites[50].frameWidth(backgroundID), backgroundY, 0);
		// If the frame width does not divide 240, or the frame is wider than 240, one more copy is
		// drawn flush with the right edge. With width 100, copies land at 0, 100 and 140.
		if ((GameControl.sprites[50].frameWidth(backgroundID) < 240 && 0 != 240 % GameControl.sprites[50].frameWidth(backgroundID))
				|| GameControl.sprites[50].frameWidth(backgroundID) > 240)
			GameControl.sprites[50].paint(g, backgroundID, 240 - GameControl.sprites[50].frameWidth(backgroundID), backgroundY, 0);
	}

	/**
	 * Draws frames 23 and 24 of sprite 49 at the left and right edges of the highlighted bar, on
	 * the options entry.
	 */
	static void paintOptionArrows(Graphics g, int y)
	{
		int left = (240 - GameControl.sprites[49].frameWidth(1)) / 2;
		int right = (240 + GameControl.sprites[49].frameWidth(1)) / 2;
		GameControl.sprites[49].paint(g, 23, left, y, 0);
		GameControl.sprites[49].paint(g, 24, right, y, 0);
	}

	/**
	 * Draws a text screen: header title, framed panel, and the laid-out lines seen through a
	 * ring-buffer image. Only lines that scrolled into view are drawn into the image, and the
	 * image is blitted in two pieces so the ring appears as one continuous page.
	 */
	private static void paintTextPanel(Graphics g, int x, int y, int width, int height)
	{
		g.setClip(0, 0, 240, 260);
		GameControl.sprites[46].paint(g, 36, (240 - GameControl.sprites[46].frameWidth(36)) / 2 + 0, 10, 0);
		GameLib.setFont(2);
		GameLib.drawString(g, GameLib.getText(screenData[1]), 120,
				10 + (GameControl.sprites[46].frameHeight(36) - GameLib.fontHeight) / 2, 1);

		int panel_width = 240 - 2 * ((240 - GameControl.sprites[46].frameWidth(36)) / 2 + 0 + 10) + 20;
		int description_height = 230 - GameControl.sprites[46].frameHeight(36) - GameControl.sprites[49].frameHeight(2);
		int description_offset_x = (240 - GameControl.sprites[46].frameWidth(36)) / 2 + 0 + 10 - 10;
		int description_offset_y = 20 + GameControl.sprites[46].frameHeight(36);
		paintFrame(g, description_offset_x, description_offset_y, panel_width, description_height);

		GameLib.setFont(1);
		GameLib.setTextColor(1);

		// Leaves room for the scroll arrows when the text is longer than a page.
		int spaceRequired = width;
		if (visibleEnd < maxEntries)
			spaceRequired -= GameControl.sprites[46].frameWidth(0);

		int firstValue = 0;
		int finalValue = 0;
		// spanValue is the ring's pixel height, one page of lines. textImage was sized in
		// loadStartup to at least the panel height, so a page fits.
		int spanValue = height * GameLib.fontHeight;
		int rolledCursor = spaceRequired;
		// the text buffer is used as a ring; only lines that scrolled in are redrawn
		if (lastScroll == -1)
		{
			// After a reset, the frame background is painted into the whole image and every line
			// of the first page is drawn.
			paintFrame(GameMain.textGraphics, description_offset_x - x, 0 - y, panel_width, description_height + 2 * y);
			lastScroll = 0;
			firstValue = 0;
			finalValue = height;
		}
		else if (lastScroll != scrollOffset)
		{
			// Scrolling back redraws lines scrollOffset to lastScroll - 1, the ones now at the
			// top. Scrolling forward redraws lastScroll + height to scrollOffset + height - 1, the
			// ones now at the bottom. An unchanged offset redraws nothing.
			firstValue = scrollOffset;
			finalValue = lastScroll;
			if (firstValue > finalValue)
			{
				firstValue = lastScroll + height;
				finalValue = scrollOffset + height;
			}
			lastScroll = scrollOffset;
		}

		// Never draws past the last laid-out line.
		if (finalValue > maxEntries)
			finalValue = maxEntries;

		int renderYCoord = firstValue * GameLib.fontHeight % spanValue;

		GameMain.textGraphics.setColor(0);
		for (int i = firstValue; i < finalValue; i++)
		{
			// Each redrawn line is clipped to its band, its background repainted from the same
			// frame, and the clip restored before the text is drawn.
			GameMain.textGraphics.setClip(0, renderYCoord, GameMain.textImage.getWidth(), GameLib.fontHeight);
			paintFrame(GameMain.textGraphics, description_offset_x - x, renderYCoord - y, panel_width, GameLib.fontHeight + 2 * y);
			GameMain.textGraphics.setClip(0, 0, GameMain.textImage.getWidth(), GameMain.textImage.getHeight());
			// Rows with a negative line number or text id -100 are left blank.
			if (itemMap[i][1] >= 0 && itemMap[i][0] != -100)
				GameLib.drawTextBox(GameMain.textGraphics, itemMap[i][0], 0, renderYCoord, rolledCursor,
						GameLib.fontHeight, itemMap[i][1], textAlign);
			renderYCoord = (renderYCoord + GameLib.fontHeight) % spanValue;
		}

		int cursorX = x;
		// The ring's first visible line sits at cursorY. With scrollOffset 3, a 12-pixel font and
		// 10 lines, cursorY is 36.
		int cursorY = lastScroll * GameLib.fontHeight % spanValue;
		// The first blit shows image rows cursorY to the end at the panel top. The second shows
		// rows 0 to cursorY - 1 right below them, finishing the page.
		g.setClip(cursorX, y + 3, rolledCursor + 1, spanValue - cursorY);
		g.drawImage(GameMain.textImage, cursorX, y + 3 - cursorY, 0);
		g.setClip(cursorX, y + 3 + spanValue - cursorY, rolledCursor + 1, cursorY);
		g.drawImage(GameMain.textImage, cursorX, y + 3 + spanValue - cursorY, 0);
		g.setClip(0, 0, 240, 260);
		// Scroll arrows appear only when the text is longer than a page: up once scrolled, down
		// while lines remain below.
		if (height < maxEntries)
		{
			if (scrollOffset > 0)
				GameControl.sprites[46].paint(g, 0, description_offset_x + panel_width - 4, description_offset_y + 3, 0);
			if (scrollOffset + height < maxEntries)
				GameControl.sprites[46].paint(g, 1, description_offset_x + panel_width - 4,
						description_offset_y + description_height - 3, 0);
		}
	}

	/**
	 * Text panel inside the header margins, showing pageSize lines.
	 */
	private static void paintTextScreen(Graphics graphics)
	{
		int startY = 20 + GameControl.sprites[46].frameHeight(36);
		paintTextPanel(graphics, (240 - GameControl.sprites[46].frameWidth(36)) / 2 + 0 + 10, startY,
				240 - 2 * ((240 - GameControl.sprites[46].frameWidth(36)) / 2 + 0 + 10), pageSize);
	}

	/**
	 * Draws the open menu screen: background, an optional title text, the body chosen by screen
	 * type, and the two soft keys from the end of screenData.
	 */
	static void paintMenuScreen(Graphics graphics)
	{
		// A pending cursor reset puts screens 6, 7, 8, 10 and 15 on entry 3 and screen 18 on entry
		// 2, once.
		if (GameControl.resetCursor)
		{
			if (screenId == 8 || screenId == 10 || screenId == 6 || screenId == 7 || screenId == 15)
				cursorIndex = 3;
			if (screenId == 18)
				cursorIndex = 2;
			GameControl.resetCursor = false;
		}
		graphics.setClip(0, 0, 240, 260);
		paintBackground(graphics);

		// Height of the shown rows with 10-pixel gaps between them, used to centre the list below
		// the header.
		int spaceRequired = visibleCount * (midLineHeight + 10) - 10;
		int YPosInventory = GameControl.sprites[51].frameHeight(0) + 20
				+ (260 - (GameControl.sprites[51].frameHeight(0) + 20) - GameControl.sprites[49].frameHeight(17) - spaceRequired) / 2;
		// Index 1 holds the title text id; 103 means the screen has no title.
		int imgID = screenData[1];
		if (imgID != 103)
		{
			GameLib.setFont(2);
			GameLib.setTextColor(0);
			// On these screens the list is pushed below the wrapped title text when the centred
			// position would overlap it.
			if (screenId == 8 || screenId == 10 || screenId == 6 || screenId == 7 || screenId == 15 || screenId == 18)
			{
				int minYPosition = 7 + GameControl.sprites[51].frameHeight(0) + midLineHeight
						+ GameLib.fontHeight * GameLib.countLines(screenData[1], 238);
				YPosInventory = YPosInventory >= minYPosition ? YPosInventory : minYPosition;
			}
			GameLib.drawTextBox(graphics, imgID, 1, 0, 238, YPosInventory - midLineHeight, 0, 33);
		}

		switch (screenType(screenId))
		{
			case 0:
				paintList(graphics);
				break;
			case 1:
				paintTextScreen(graphics);
				break;
			case 2:
				paintInfoScreen(graphics);
				break;
			case 3:
				paintScrollScreen(graphics);
				break;
			case 4:
				paintHelp(graphics);
				break;
			default:
				break;
		}

		// Left soft key from index N-1, right soft key from index N.
		paintFooter(graphics, 0, -1, screenData[screenData[0] - 1]);
		paintFooter(graphics, 2, -1, screenData[screenData[0]]);
	}

	/**
	 * Paints soft key frame softKey at the bottom edge. Position 0, 1 and 2 give x 0, 120 and 240.
	 */
	public static void paintFooter(Graphics g, int position, int xOffset, int softKey)
	{
		int y = 260;
		int x = position * 240 >> 1;
		g.setClip(0, 0, 240, 260);
		GameControl.sprites[49].paint(g, softKey, x, y, 0);
	}

	/**
	 * Draws text 28 at (120, 40) with the current textAlign.
	 */
	static void paintHelp(Graphics g)
	{
		GameLib.drawString(g, 28, 120, 40, textAlign);
	}

	/**
	 * Draws a list screen. Up to visibleRows enabled entries are drawn from topIndex on bars of
	 * sprite 49, the highlighted one on frame 1 in text colour 1. Arrows mark a list longer than
	 * the screen.
	 */
	static void paintList(Graphics graphics)
	{
		if (GameControl.sprites[51] != null)
		{
			GameControl.sprites[51].paint(graphics, 0, (240 - GameControl.sprites[51].frameWidth(0)) / 2, 7, 0);
		}

		GameLib.setFont(2);
		GameLib.setTextColor(0);

		// A screen with no entries between its title and soft keys draws only the header.
		if (MenuData.items[screenId][0] - 3 <= 0)
			return;

		// textAlign 4 draws from x 1 and textAlign 1 from the screen middle, 120.
		if (textAlign == 4)
			textX = 1;
		else if (textAlign == 1)
			textX = 120;

		// Centres visibleCount rows of itemHeight() plus 10-pixel gaps inside listAreaHeight:
		// three 20-pixel rows take 80 pixels.
		int spaceRequired = visibleCount * (itemHeight() + 10) - 10;
		int yPosition = GameControl.sprites[51].frameHeight(0) + 20 + 1 + (listAreaHeight() - spaceRequired) / 2;

		// Same title-overlap rule as paintMenuScreen, so the list clears the wrapped title text.
		if (screenId == 8 || screenId == 10 || screenId == 6 || screenId == 7 || screenId == 15 || screenId == 18)
		{
			int minYPosition = 7 + GameControl.sprites[51].frameHeight(0) + midLineHeight
					+ GameLib.fontHeight * GameLib.countLines(screenData[1], 238);
			yPosition = yPosition >= minYPosition ? yPosition : minYPosition;
		}

		// topIndex is recomputed every frame from the current cursor.
		computeTopIndex();
		byte currentCount = 0;
		// Entries with bit 0x1000 are skipped and do not use up a row.
		for (int i = topIndex; i <= screenData[0] - 2 && currentCount < visibleRows; i++)
		{
			if ((screenData[i] & 0x1000) == 0)
			{
				currentCount++;
				int x = textX;
				if (i == cursorIndex)
				{
					GameControl.sprites[49].paint(graphics, 1, (240 - GameControl.sprites[49].frameWidth(1)) / 2,
							yPosition - (rowHeight - midLineHeight) / 2, 0);
					GameLib.setFont(2);
					GameLib.setTextColor(1);
				}
				else
				{
					GameControl.sprites[49].paint(graphics, 0, (240 - GameControl.sprites[49].frameWidth(0)) / 2,
							yPosition - (rowHeight - midLineHeight) / 2, 0);
					GameLib.setFont(2);
					GameLib.setTextColor(0);
				}

				// The options entry shows its label, ": " and the current options text, with
				// arrows at the bar's ends.
				if (screenData[i] == 36)
				{
					GameLib.drawString(graphics, GameLib.getText(screenData[i]) + ": " + GameLib.getText(titleId), x,
							yPosition, textAlign);
					paintOptionArrows(graphics, yPosition + midLineHeight / 2);
				}
				else if (screenId == 0 && screenData[i] == 103)
				{
					// Slot entries show the label of slot i - 2.
					GameLib.drawString(graphics, GameLib.slotLabels[GameLib.recordIndex(i - 2)], x, yPosition, textAlign);
				}
				else
				{
					GameLib.drawString(graphics, screenData[i] & 0x7ff, x, yPosition, textAlign);
				}
				// Rows advance by rowHeight plus a 10-pixel gap.
				yPosition += rowHeight + 10;
			}
		}

		// Arrows sit half a row above the first row and half a row below the last.
		if (selectableCount > visibleRows)
		{
			int nYOffset = GameControl.sprites[51].frameHeight(0) + 20 + 1 + (listAreaHeight() - spaceRequired) / 2
					- (rowHeight + 10) / 2;
			GameControl.sprites[46].paint(graphics, 0, 120 + GameControl.sprites[46].frameWidth(0) / 2, nYOffset, 0);
			int downY = nYOffset + (rowHeight + 10) / 2 + (rowHeight + 10) * visibleRows;
			GameControl.sprites[46].paint(graphics, 1, 120 + GameControl.sprites[46].frameWidth(0) / 2, downY, 0);
		}
	}

	/**
	 * Same drawing as a text screen.
	 */
	static void paintInfoScreen(Graphics graphics)
	{
		paintTextScreen(graphics);
	}

	/**
	 * Same drawing as a text screen.
	 */
	static void paintScrollScreen(Graphics graphics)
	{
		paintTextScreen(graphics);
	}

	/**
	 * Fills a rectangle with an ARGB colour by stamping a 64x64 buffer with drawRGB and alpha on,
	 * so translucent colours blend with what is below. The buffer is refilled only when the colour
	 * changes.
	 */
	static void paintStrip(Graphics g, int nXCoord, int nYCoord, int nWidth, int nHeight, int color)
	{
		// A buffer freed by updateLogo is recreated here, and the -1 colour forces a refill.
		if (fadeBuffer == null)
		{
			fadeBuffer = new int[4096];
			fadeColor = -1;
		}

		if (fadeColor != color)
		{
			int len = 4096;
			for (int i = 0; i < len; i++)
				fadeBuffer[i] = color;
			fadeColor = color;
		}

		// drawn in 64x64 tiles from the shared ARGB buffer
		int numCols = nWidth / 64 + 1;
		// Tile counts round up with one spare: a 240-pixel width gives 5 columns. The first column
		// or row that would cross the right or bottom edge is cut to the remaining width or
		// height.
		int numRows = nHeight / 64 + 1;
		int currentX = nXCoord;
		int currentWidth = 64;
		for (int col = 0; col < numCols; col++)
		{
			if (nXCoord + nWidth < currentX + currentWidth)
				currentWidth = nXCoord + nWidth - currentX;
			int currentY = nYCoord;
			int currentHeight = 64;
			for (int row = 0; row < numRows; row++)
			{
				if (nYCoord + nHeight < currentY + currentHeight)
					currentHeight = nYCoord + nHeight - currentY;
				// Scan length 64 matches the buffer's row width.
				g.drawRGB(fadeBuffer, 0, 64, currentX, currentY, currentWidth, currentHeight, true);
				currentY += 64;
			}
			currentX += 64;
		}
	}

	/**
	 * Draws a framed panel from sprite 46. Frames 53 to 56 are the corners and frames 57 to 60 the
	 * edges, tiled along each side and then placed flush against the far corner to cover any
	 * remainder. The inside is filled with a solid colour.
	 */
	public static void paintFrame(Graphics g, int xOffset, int yOffset, int ScreenWidth, int nScreenHeight)
	{
		g.setColor(9005898);
		// The fill leaves out the corner frames' width and height on each side.
		g.fillRect(xOffset + GameControl.sprites[46].frameWidth(53), yOffset + GameControl.sprites[46].frameHeight(53),
				ScreenWidth - GameControl.sprites[46].frameWidth(53) - GameControl.sprites[46].frameWidth(54),
				nScreenHeight - GameControl.sprites[46].frameHeight(53) - GameControl.sprites[46].frameHeight(55));

		// Tiles frame 60 along the top and frame 59 along the bottom, stepping by frame 60's
		// width.
		for (int ncurrent_x = xOffset + GameControl.sprites[46].frameWidth(53);
				ncurrent_x < xOffset + ScreenWidth - GameControl.sprites[46].frameWidth(54);
				ncurrent_x += GameControl.sprites[46].frameWidth(60))
		{
			GameControl.sprites[46].paint(g, 60, ncurrent_x, yOffset, 0);
			GameControl.sprites[46].paint(g, 59, ncurrent_x, yOffset + nScreenHeight - GameControl.sprites[46].frameHeight(59), 0);
		}
		// One more piece on each edge, placed flush with the right corner, covers a width that the
		// tiles do not divide evenly.
		GameControl.sprites[46].paint(g, 60,
				xOffset + ScreenWidth - GameControl.sprites[46].frameWidth(54) - GameControl.sprites[46].frameWidth(60), yOffset, 0);
		GameControl.sprites[46].paint(g, 59,
				xOffset + ScreenWidth - GameControl.sprites[46].frameWidth(54) - GameControl.sprites[46].frameWidth(60),
				yOffset + nScreenHeight - GameControl.sprites[46].frameHeight(59), 0);

		// Tiles frame 58 down the left side and frame 57 down the right, then adds one piece flush
		// with the bottom corners.
		for (int ncurrent_y = yOffset + GameControl.sprites[46].frameHeight(53);
				ncurrent_y < yOffset + nScreenHeight - GameControl.sprites[46].frameHeight(55) - GameControl.sprites[46].frameHeight(58);
				ncurrent_y += GameControl.sprites[46].frameHeight(58))
		{
			GameControl.sprites[46].paint(g, 58, xOffset, ncurrent_y, 0);
			GameControl.sprites[46].paint(g, 57, xOffset + ScreenWidth - GameControl.sprites[46].frameWidth(57), ncurrent_y, 0);
		}
		GameControl.sprites[46].paint(g, 58, xOffset,
				yOffset + nScreenHeight - GameControl.sprites[46].frameHeight(56) - GameControl.sprites[46].frameHeight(58), 0);
		GameControl.sprites[46].paint(g, 57, xOffset + ScreenWidth - GameControl.sprites[46].frameWidth(57),
				yOffset + nScreenHeight - GameControl.sprites[46].frameHeight(56) - GameControl.sprites[46].frameHeight(58), 0);

		// corners
		GameControl.sprites[46].paint(g, 53, xOffset, yOffset, 0);
		GameControl.sprites[46].paint(g, 55, xOffset, yOffset + nScreenHeight - GameControl.sprites[46].frameHeight(55), 0);
		GameControl.sprites[46].paint(g, 54, xOffset + ScreenWidth - GameControl.sprites[46].frameWidth(54), yOffset, 0);
		GameControl.sprites[46].paint(g, 56, xOffset + ScreenWidth - GameControl.sprites[46].frameWidth(56),
				yOffset + nScreenHeight - GameControl.sprites[46].frameHeight(56), 0);
	}

	/**
	 * Shop loader. Step 1 releases and reloads GameMain's resources. Step 2 loads sprites 43, 44,
	 * 45 and 48, all data first and then all images, since loadImage fills the Sprite objects the
	 * data reads created.
	 */
	static boolean loadShop()
	{
		switch (loaderStep)
		{
			case 1:
				GameMain.releaseResources();
				GameMain.loadResources();
				break;
			case 2:
			{
				ResourcePack.open("s", 56, GameLib.spritePack);
				byte[] data = ResourcePack.read(44);
				GameControl.sprites[44] = new Sprite();
				GameControl.sprites[44].load(data, 0);
				data = ResourcePack.read(45);
				GameControl.sprites[45] = new Sprite();
				GameControl.sprites[45].load(data, 0);
				data = ResourcePack.read(43);
				GameControl.sprites[43] = new Sprite();
				GameControl.sprites[43].load(data, 0);
				data = ResourcePack.read(48);
				GameControl.sprites[48] = new Sprite();
				GameControl.sprites[48].load(data, 0);
				ResourcePack.close();
				ResourcePack.open("i", 56, GameLib.imagePack);
				data = ResourcePack.read(44);
				GameControl.sprites[44].loadImage(data, 0, true);
				data = ResourcePack.read(45);
				GameControl.sprites[45].loadImage(data, 0, true);
				data = ResourcePack.read(43);
				GameControl.sprites[43].loadImage(data, 0, true);
				data = ResourcePack.read(48);
				GameControl.sprites[48].loadImage(data, 0, true);
				ResourcePack.close();
				break;
			}
			default:
				break;
		}
		return advanceLoading();
	}

	/**
	 * Menu loader: step 0 loads sprite 51, step 1 GameMain's resources, and step 2 reads slot 0.
	 */
	static boolean loadMenu()
	{
		switch (loaderStep)
		{
			case 0:
			{
				ResourcePack.open("s", 56, GameLib.spritePack);
				byte[] data = ResourcePack.read(51);
				GameControl.sprites[51] = new Sprite();
				GameControl.sprites[51].load(data, 0);
				ResourcePack.close();
				ResourcePack.open("i", 56, GameLib.imagePack);
				data = ResourcePack.read(51);
				GameControl.sprites[51].loadImage(data, 0, true);
				ResourcePack.close();
				break;
			}
			case 1:
				GameMain.loadResources();
				break;
			case 2:
				GameLib.readSlot(0);
				break;
			default:
				break;
		}
		return advanceLoading();
	}

	/**
	 * Only advances the step counter; used where a load needs progress steps but no work.
	 */
	static boolean loadNothing()
	{
		return advanceLoading();
	}

	/**
	 * Gallery loader: step 1 releases GameMain's resources, and step 2 loads sprites 50, 55, 52,
	 * 53 and 43, plus 44 when GameMain.showShopFighters is set.
	 */
	static boolean loadGallery()
	{
		switch (loaderStep)
		{
			case 1:
				GameMain.releaseResources();
				break;
			case 2:
			{
				ResourcePack.open("s", 56, GameLib.spritePack);
				byte[] data = ResourcePack.read(50);
				GameControl.sprites[50] = new Sprite();
				GameControl.sprites[50].load(data, 0);
				data = ResourcePack.read(55);
				GameControl.sprites[55] = new Sprite();
				GameControl.sprites[55].load(data, 0);
				data = ResourcePack.read(52);
				GameControl.sprites[52] = new Sprite();
				GameControl.sprites[52].load(data, 0);
				data = ResourcePack.read(53);
				GameControl.sprites[53] = new Sprite();
				GameControl.sprites[53].load(data, 0);
				// Both the data and the image read of sprite 44 test showShopFighters, so the
				// image step only reaches a Sprite that exists.
				if (GameMain.showShopFighters)
				{
					data = ResourcePack.read(44);
					GameControl.sprites[44] = new Sprite();
					GameControl.sprites[44].load(data, 0);
				}
				data = ResourcePack.read(43);
				GameControl.sprites[43] = new Sprite();
				GameControl.sprites[43].load(data, 0);
				ResourcePack.close();
				ResourcePack.open("i", 56, GameLib.imagePack);
				data = ResourcePack.read(50);
				GameControl.sprites[50].loadImage(data, 0, true);
				data = ResourcePack.read(55);
				GameControl.sprites[55].loadImage(data, 0, true);
				data = ResourcePack.read(52);
				GameControl.sprites[52].loadImage(data, 0, true);
				data = ResourcePack.read(53);
				GameControl.sprites[53].loadImage(data, 0, true);
				if (GameMain.showShopFighters)
				{
					data = ResourcePack.read(44);
					GameControl.sprites[44].loadImage(data, 0, true);
				}
				data = ResourcePack.read(43);
				GameControl.sprites[43].loadImage(data, 0, true);
				ResourcePack.close();
				break;
			}
			default:
				break;
		}
		return advanceLoading();
	}

	/**
	 * Leaving the shop: step 1 drops sprites 44, 45 and 48, and step 2 reloads sprite 51 for the
	 * menus.
	 */
	static boolean loadFromShop()
	{
		switch (loaderStep)
		{
			case 1:
				GameControl.sprites[45] = null;
				GameControl.sprites[48] = null;
				GameControl.sprites[44] = null;
				break;
			case 2:
			{
				ResourcePack.open("s", 56, GameLib.spritePack);
				byte[] data = ResourcePack.read(51);
				GameControl.sprites[51] = new Sprite();
				GameControl.sprites[51].load(data, 0);
				ResourcePack.close();
				ResourcePack.open("i", 56, GameLib.imagePack);
				data = ResourcePack.read(51);
				GameControl.sprites[51].loadImage(data, 0, true);
				ResourcePack.close();
				break;
			}
			default:
				break;
		}
		return advanceLoading();
	}

	/**
	 * Rebuilds a battle. It resets battle state, reads the stage's level data (entry currentStage
	 * * 3 + 2 of the level pack), loads the arena, prepares both fighters and locks the view on
	 * the player.
	 */
	static boolean loadResume()
	{
		// Arena type 4 is turned into 0 before any step runs.
		if (4 == GameMain.arenaType)
			GameMain.arenaType = 0;

		switch (loaderStep)
		{
			case 0:
				GameLib.setSoundOptions(menuState == 1 || menuState == 3, menuState == 2 || menuState == 3);
				break;
			case 2:
				Battle.effects = null;
				GameMain.levelData = null;
				Battle.needsReset = true;
				GameMain.resetBattleState();
				break;
			case 6:
				ResourcePack.open("l", 30, GameLib.levelPack);
				GameMain.levelData = ResourcePack.read(GameMain.currentStage * 3 + 2);
				ResourcePack.close();
				break;
			case 10:
				GameMain.loadArena();
				break;
			case 15:
				GameMain.prepareBattle(true, false);
				if (Battle.active)
					GameMain.activePlayer.resetState();
				GameMain.initPlayer();
				GameMain.initEnemy();
				GameMain.viewLocked = false;
				GameMain.viewX = GameMain.playerX >> 10;
				GameMain.viewY = GameMain.playerY >> 10;
				GameMain.updateView();
				GameMain.viewLocked = true;
				break;
			default:
				break;
		}
		return advanceLoading();
	}

	/**
	 * Battle loader. Step 1 releases the shop sprites and clears battle state. Steps 3 to 8 load
	 * sprite data and then the matching images, with the same stage checks in both passes. Steps
	 * 10 to 22 load the stage, character parts and effects, steps 25 to 84 the player's and
	 * enemy's frames in small batches, and the last steps set up and place the fighters.
	 */
	static boolean loadBattle()
	{
		switch (loaderStep)
		{
			// Audio is suspended while the sprites from the shop are released.
			case 1:
				GameMain.battleActive = false;
				Battle.effects = null;
				GameLib.setAudioSuspended(true);
				GameMain.clearBattle();
				GameLib.setSoundOptions(menuState == 1 || menuState == 3, menuState == 2 || menuState == 3);
				GameMain.resultShown = false;
				GameControl.sprites[44] = null;
				GameControl.sprites[45] = null;
				GameControl.sprites[48] = null;
				GameControl.sprites[43] = null;
				break;
			// The text buffer image is created here only if none exists yet.
			case 2:
				if (GameMain.textImage == null)
				{
					GameMain.textImage = Image.createImage(252, 276);
					GameMain.textGraphics = GameMain.textImage.getGraphics();
				}
				break;
			case 3:
			{
				ResourcePack.open("s", 56, GameLib.spritePack);
				// Stage 4 skips sprite 32, and step 6 skips its image under the same check.
				if (GameMain.currentStage != 4)
				{
					byte[] data = ResourcePack.read(32);
					GameControl.sprites[32] = new Sprite();
					GameControl.sprites[32].load(data, 0);
				}
				byte[] data = ResourcePack.read(31);
				GameControl.sprites[31] = new Sprite();
				GameControl.sprites[31].load(data, 0);
				ResourcePack.close();
				break;
			}
			case 4:
			{
				ResourcePack.open("s", 56, GameLib.spritePack);
				byte[] data = ResourcePack.read(42);
				GameControl.sprites[42] = new Sprite();
				GameControl.sprites[42].load(data, 0);
				data = ResourcePack.read(18);
				GameControl.sprites[18] = new Sprite();
				GameControl.sprites[18].load(data, 0);
				data = ResourcePack.read(19);
				GameControl.sprites[19] = new Sprite();
				GameControl.sprites[19].load(data, 0);
				ResourcePack.close();
				break;
			}
			case 5:
			{
				ResourcePack.open("s", 56, GameLib.spritePack);
				if (GameMain.currentStage != 9)
				{
					byte[] data = ResourcePack.read(28);
					GameControl.sprites[28] = new Sprite();
					GameControl.sprites[28].load(data, 0);
				}
				byte[] data = ResourcePack.read(29);
				GameControl.sprites[29] = new Sprite();
				GameControl.sprites[29].load(data, 0);
				data = ResourcePack.read(30);
				GameControl.sprites[30] = new Sprite();
				GameControl.sprites[30].load(data, 0);
				data = ResourcePack.read(34);
				GameControl.sprites[34] = new Sprite();
				GameControl.sprites[34].load(data, 0);
				ResourcePack.close();
				break;
			}
			case 6:
			{
				// Images for steps 3 to 5 come in steps 6 to 8, in the same order and under the
				// same stage checks, because loadImage fills the Sprite objects those steps
				// created.
				ResourcePack.open("i", 56, GameLib.imagePack);
				if (GameMain.currentStage != 4)
				{
					byte[] data = ResourcePack.read(32);
					GameControl.sprites[32].loadImage(data, 0, true);
				}
				byte[] data = ResourcePack.read(31);
				GameControl.sprites[31].loadImage(data, 0, true);
				ResourcePack.close();
				break;
			}
			case 7:
			{
				ResourcePack.open("i", 56, GameLib.imagePack);
				byte[] data = ResourcePack.read(42);
				GameControl.sprites[42].loadImage(data, 0, true);
				data = ResourcePack.read(18);
				GameControl.sprites[18].loadImage(data, 0, true);
				data = ResourcePack.read(19);
				GameControl.sprites[19].loadImage(data, 0, true);
				ResourcePack.close();
				break;
			}
			case 8:
			{
				ResourcePack.open("i", 56, GameLib.imagePack);
				if (GameMain.currentStage != 9)
				{
					byte[] data = ResourcePack.read(28);
					GameControl.sprites[28].loadImage(data, 0, true);
				}
				byte[] data = ResourcePack.read(29);
				GameControl.sprites[29].loadImage(data, 0, true);
				data = ResourcePack.read(30);
				GameControl.sprites[30].loadImage(data, 0, true);
				data = ResourcePack.read(34);
				GameControl.sprites[34].loadImage(data, 0, true);
				ResourcePack.close();
				break;
			}
			case 10:
				// Steps 11 to 20 then load character parts 0 to 9 for the chosen character and
				// costume, one part per step.
				GameMain.loadStage(GameMain.currentStage);
				break;
			case 11:
				// Part index equals the step number minus 11.
				GameMain.loadCharacter(GameMain.characterId, GameMain.costumeId, 0);
				break;
			case 12:
				GameMain.loadCharacter(GameMain.characterId, GameMain.costumeId, 1);
				break;
			case 13:
				GameMain.loadCharacter(GameMain.characterId, GameMain.costumeId, 2);
				break;
			case 14:
				GameMain.loadCharacter(GameMain.characterId, GameMain.costumeId, 3);
				break;
			case 15:
				GameMain.loadCharacter(GameMain.characterId, GameMain.costumeId, 4);
				break;
			case 16:
				GameMain.loadCharacter(GameMain.characterId, GameMain.costumeId, 5);
				break;
			case 17:
				GameMain.loadCharacter(GameMain.characterId, GameMain.costumeId, 6);
				break;
			case 18:
				GameMain.loadCharacter(GameMain.characterId, GameMain.costumeId, 7);
				break;
			case 19:
				GameMain.loadCharacter(GameMain.characterId, GameMain.costumeId, 8);
				break;
			case 20:
				GameMain.loadCharacter(GameMain.characterId, GameMain.costumeId, 9);
				break;
			case 21:
				ResourcePack.open("s", 56, GameLib.spritePack);
				switch (GameMain.arenaType)
				{
					case 1:
					{
						byte[] data = ResourcePack.read(35);
						GameControl.sprites[35] = new Sprite();
						GameControl.sprites[35].load(data, 0);
						break;
					}
					default:
						break;
				}
				ResourcePack.close();
				ResourcePack.open("i", 56, GameLib.imagePack);
				switch (GameMain.arenaType)
				{
					case 1:
					{
						byte[] data = ResourcePack.read(35);
						GameControl.sprites[35].loadImage(data, 0, true);
						break;
					}
					default:
						break;
				}
				ResourcePack.close();
				break;
			case 22:
				GameMain.loadStageEffects(GameMain.currentStage);
				break;
			case 23:
				GameMain.loadArena();
				break;
			case 24:
				Battle.active = false;
				Battle.needsReset = true;
				GameMain.prepareBattle(false, false);
				break;
			case 25:
				// Steps 25 to 54 load the player's frames in consecutive ranges, each starting
				// where the last ended, from 0 to 56, one or two frames per step.
				GameMain.loadPlayerFrames(0, 1);
				break;
			case 26:
				GameMain.loadPlayerFrames(1, 3);
				break;
			case 27:
				GameMain.loadPlayerFrames(3, 5);
				break;
			case 28:
				GameMain.loadPlayerFrames(5, 7);
				break;
			case 29:
				GameMain.loadPlayerFrames(7, 9);
				break;
			case 30:
				GameMain.loadPlayerFrames(9, 11);
				break;
			case 31:
				GameMain.loadPlayerFrames(11, 13);
				break;
			case 32:
				GameMain.loadPlayerFrames(13, 14);
				break;
			case 33:
				GameMain.loadPlayerFrames(14, 16);
				break;
			case 34:
				GameMain.loadPlayerFrames(16, 18);
				break;
			case 35:
				GameMain.loadPlayerFrames(18, 20);
				break;
			case 36:
				GameMain.loadPlayerFrames(20, 22);
				break;
			case 37:
				GameMain.loadPlayerFrames(22, 24);
				break;
			case 38:
				GameMain.loadPlayerFrames(24, 26);
				break;
			case 39:
				GameMain.loadPlayerFrames(26, 28);
				break;
			case 40:
				GameMain.loadPlayerFrames(28, 29);
				break;
			case 41:
				GameMain.loadPlayerFrames(29, 31);
				break;
			case 42:
				GameMain.loadPlayerFrames(31, 33);
				break;
			case 43:
				GameMain.loadPlayerFrames(33, 35);
				break;
			case 44:
				GameMain.loadPlayerFrames(35, 37);
				break;
			case 45:
				GameMain.loadPlayerFrames(37, 39);
				break;
			case 46:
				GameMain.loadPlayerFrames(39, 41);
				break;
			case 47:
				GameMain.loadPlayerFrames(41, 42);
				break;
			case 48:
				GameMain.loadPlayerFrames(42, 44);
				break;
			case 49:
				GameMain.loadPlayerFrames(44, 46);
				break;
			case 50:
				GameMain.loadPlayerFrames(46, 48);
				break;
			case 51:
				GameMain.loadPlayerFrames(48, 50);
				break;
			case 52:
				GameMain.loadPlayerFrames(50, 52);
				break;
			case 53:
				GameMain.loadPlayerFrames(52, 54);
				break;
			case 54:
				GameMain.loadPlayerFrames(54, 56);
				break;
			case 55:
				// Steps 55 to 84 load the enemy's frames in the same ranges.
				GameMain.loadEnemyFrames(0, 1);
				break;
			case 56:
				GameMain.loadEnemyFrames(1, 3);
				break;
			case 57:
				GameMain.loadEnemyFrames(3, 5);
				break;
			case 58:
				GameMain.loadEnemyFrames(5, 7);
				break;
			case 59:
				GameMain.loadEnemyFrames(7, 9);
				break;
			case 60:
				GameMain.loadEnemyFrames(9, 11);
				break;
			case 61:
				GameMain.loadEnemyFrames(11, 13);
				break;
			case 62:
				GameMain.loadEnemyFrames(13, 14);
				break;
			case 63:
				GameMain.loadEnemyFrames(14, 16);
				break;
			case 64:
				GameMain.loadEnemyFrames(16, 18);
				break;
			case 65:
				GameMain.loadEnemyFrames(18, 20);
				break;
			case 66:
				GameMain.loadEnemyFrames(20, 22);
				break;
			case 67:
				GameMain.loadEnemyFrames(22, 24);
				break;
			case 68:
				GameMain.loadEnemyFrames(24, 26);
				break;
			case 69:
				GameMain.loadEnemyFrames(26, 28);
				break;
			case 70:
				GameMain.loadEnemyFrames(28, 29);
				break;
			case 71:
				GameMain.loadEnemyFrames(29, 31);
				break;
			case 72:
				GameMain.loadEnemyFrames(31, 33);
				break;
			case 73:
				GameMain.loadEnemyFrames(33, 35);
				break;
			case 74:
				GameMain.loadEnemyFrames(35, 37);
				break;
			case 75:
				GameMain.loadEnemyFrames(37, 39);
				break;
			case 76:
				GameMain.loadEnemyFrames(39, 41);
				break;
			case 77:
				GameMain.loadEnemyFrames(41, 42);
				break;
			case 78:
				GameMain.loadEnemyFrames(42, 44);
				break;
			case 79:
				GameMain.loadEnemyFrames(44, 46);
				break;
			case 80:
				GameMain.loadEnemyFrames(46, 48);
				break;
			case 81:
				GameMain.loadEnemyFrames(48, 50);
				break;
			case 82:
				GameMain.loadEnemyFrames(50, 52);
				break;
			case 83:
				GameMain.loadEnemyFrames(52, 54);
				break;
			case 84:
				GameMain.loadEnemyFrames(54, 56);
				break;
			case 85:
				// Steps 85, 87 and 88 finish setup, prepare both fighters with the default combo
				// limit, and mark the battle ready.
				GameMain.finishSetup();
				break;
			case 87:
				GameMain.prepareBattle(true, true);
				GameMain.comboLimit = GameMain.defaultComboLimit;
				break;
			case 88:
				GameMain.battleReady = true;
				break;
			case 89:
			{
				ResourcePack.open("s", 56, GameLib.spritePack);
				byte[] data = ResourcePack.read(40);
				GameControl.sprites[40] = new Sprite();
				GameControl.sprites[40].load(data, 0);
				// Sprite 43 is reloaded for arena 1 or a visible NPC, and sprite 8 only for arena
				// types 0, 5 and 6; step 90 repeats both conditions for the images.
				if (GameMain.npcVisible || 1 == GameMain.arenaType)
				{
					data = ResourcePack.read(43);
					GameControl.sprites[43] = new Sprite();
					GameControl.sprites[43].load(data, 0);
				}
				switch (GameMain.arenaType)
				{
					case 0:
					case 5:
					case 6:
						data = ResourcePack.read(8);
						GameControl.sprites[8] = new Sprite();
						GameControl.sprites[8].load(data, 0);
						break;
					default:
						break;
				}
				ResourcePack.close();
				break;
			}
			case 90:
			{
				ResourcePack.open("i", 56, GameLib.imagePack);
				byte[] data = ResourcePack.read(40);
				GameControl.sprites[40].loadImage(data, 0, true);
				if (GameMain.npcVisible || 1 == GameMain.arenaType)
				{
					data = ResourcePack.read(43);
					GameControl.sprites[43].loadImage(data, 0, true);
				}
				switch (GameMain.arenaType)
				{
					case 0:
					case 5:
					case 6:
						data = ResourcePack.read(8);
						GameControl.sprites[8].loadImage(data, 0, true);
						break;
					default:
						break;
				}
				ResourcePack.close();
				break;
			}
			case 91:
				GameMain.initPlayer();
				GameMain.initEnemy();
				GameMain.viewLocked = false;
				GameMain.viewX = GameMain.playerX >> 10;
				GameMain.viewY = GameMain.playerY >> 10;
				GameMain.updateView();
				GameMain.viewLocked = true;
				break;
			default:
				break;
		}

		// stages after the first wait for a key press once loading is done
		if (GameMain.currentStage > 0)
		{
			// From stage 1 on, finishing is not enough. The loader returns true only on a call
			// where loading is complete and mask 32 is pressed, and paintLoading blinks the prompt
			// meanwhile. Stage 0 finishes as soon as the steps run out.
			if (advanceLoading() && GameControl.isPressed(32L, 32L))
			{
				GameControl.resetKeys();
				return true;
			}
			return false;
		}

		return advanceLoading();
	}

	/**
	 * Stops the animation of one sprite on a still frame equal to the palette chosen for it. The
	 * choice depends on costume, character, stage or mirroring; cases not listed do nothing.
	 */
	static void resetAnimation(int which)
	{
		switch (which)
		{
			case 0:
				if (1 == GameMain.costumeId)
				{
					GameControl.sprites[0].setPalette(GameMain.costumeId);
					GameControl.sprites[0].anim.setFrame(GameMain.costumeId);
					GameControl.sprites[0].anim.setRunning(false);
					break;
				}
				if (0 != GameMain.characterId && 3 != GameMain.characterId)
				{
					GameControl.sprites[0].setPalette(0);
					GameControl.sprites[0].anim.setFrame(0);
					GameControl.sprites[0].anim.setRunning(false);
					break;
				}
				GameControl.sprites[0].setPalette(2);
				GameControl.sprites[0].anim.setFrame(2);
				GameControl.sprites[0].anim.setRunning(false);
				break;
			case 1:
				if (1 == GameMain.costumeId)
				{
					GameControl.sprites[1].setPalette(GameMain.costumeId);
					GameControl.sprites[1].anim.setFrame(GameMain.costumeId);
					GameControl.sprites[1].anim.setRunning(false);
					break;
				}
				GameControl.sprites[1].setPalette(0);
				GameControl.sprites[1].anim.setFrame(0);
				GameControl.sprites[1].anim.setRunning(false);
				break;
			case 2:
				if (1 == GameMain.costumeId)
				{
					GameControl.sprites[2].setPalette(GameMain.costumeId);
					GameControl.sprites[2].anim.setFrame(GameMain.costumeId);
					GameControl.sprites[2].anim.setRunning(false);
					break;
				}
				if (0 != GameMain.characterId && 3 != GameMain.characterId)
				{
					GameControl.sprites[2].setPalette(0);
					GameControl.sprites[2].anim.setFrame(0);
					GameControl.sprites[2].anim.setRunning(false);
					break;
				}
				GameControl.sprites[2].setPalette(2);
				GameControl.sprites[2].anim.setFrame(2);
				GameControl.sprites[2].anim.setRunning(false);
				break;
			case 3:
				if (1 == GameMain.costumeId)
				{
					GameControl.sprites[3].setPalette(GameMain.costumeId);
					GameControl.sprites[3].anim.setFrame(GameMain.costumeId);
					GameControl.sprites[3].anim.setRunning(false);
					break;
				}
				GameControl.sprites[3].setPalette(0);
				GameControl.sprites[3].anim.setFrame(0);
				GameControl.sprites[3].anim.setRunning(false);
				break;
			case 4:
				if (1 == GameMain.costumeId)
				{
					GameControl.sprites[4].setPalette(GameMain.costumeId);
					GameControl.sprites[4].anim.setFrame(GameMain.costumeId);
					GameControl.sprites[4].anim.setRunning(false);
					break;
				}
				GameControl.sprites[4].setPalette(0);
				GameControl.sprites[4].anim.setFrame(0);
				GameControl.sprites[4].anim.setRunning(false);
				break;
			case 5:
				if (1 == GameMain.costumeId)
				{
					GameControl.sprites[5].setPalette(GameMain.costumeId);
					GameControl.sprites[5].anim.setFrame(GameMain.costumeId);
					GameControl.sprites[5].anim.setRunning(false);
					break;
				}
				if (0 != GameMain.characterId && 3 != GameMain.characterId)
				{
					GameControl.sprites[5].setPalette(0);
					GameControl.sprites[5].anim.setFrame(0);
					GameControl.sprites[5].anim.setRunning(false);
					break;
				}
				GameControl.sprites[5].setPalette(2);
				GameControl.sprites[5].anim.setFrame(2);
				GameControl.sprites[5].anim.setRunning(false);
				break;
			case 6:
				GameControl.sprites[6].setPalette(0);
				GameControl.sprites[6].anim.setFrame(0);
				GameControl.sprites[6].anim.setRunning(false);
				break;
			case 7:
				GameControl.sprites[7].setPalette(0);
				GameControl.sprites[7].anim.setFrame(0);
				GameControl.sprites[7].anim.setRunning(false);
				break;
			case 12:
				GameControl.sprites[12].setPalette(0);
				GameControl.sprites[12].anim.setFrame(0);
				GameControl.sprites[12].anim.setRunning(false);
				break;
			case 14:
				// Costume 1 or character 3 gives palette 1. Otherwise characters 0 and 2 give 2
				// and the rest give 3: costume 0 with character 2 gives 2.
				if (1 != GameMain.costumeId && 3 != GameMain.characterId)
				{
					if (0 != GameMain.characterId && 2 != GameMain.characterId)
					{
						GameControl.sprites[14].setPalette(3);
						GameControl.sprites[14].anim.setFrame(3);
						GameControl.sprites[14].anim.setRunning(false);
						break;
					}
					GameControl.sprites[14].setPalette(2);
					GameControl.sprites[14].anim.setFrame(2);
					GameControl.sprites[14].anim.setRunning(false);
					break;
				}
				GameControl.sprites[14].setPalette(1);
				GameControl.sprites[14].anim.setFrame(1);
				GameControl.sprites[14].anim.setRunning(false);
				break;
			case 15:
				if (GameMain.mirrored)
				{
					GameControl.sprites[15].setPalette(0);
					GameControl.sprites[15].anim.setFrame(0);
					GameControl.sprites[15].anim.setRunning(false);
					break;
				}
				GameControl.sprites[15].setPalette(1);
				GameControl.sprites[15].anim.setFrame(1);
				GameControl.sprites[15].anim.setRunning(false);
				break;
			case 22:
				GameControl.sprites[22].setPalette(0);
				GameControl.sprites[22].anim.setFrame(0);
				GameControl.sprites[22].anim.setRunning(false);
				break;
			case 23:
				GameControl.sprites[23].setPalette(0);
				GameControl.sprites[23].anim.setFrame(0);
				GameControl.sprites[23].anim.setRunning(false);
				break;
			case 25:
				if (1 == GameMain.costumeId)
				{
					GameControl.sprites[25].setPalette(GameMain.costumeId);
					GameControl.sprites[25].anim.setFrame(GameMain.costumeId);
					GameControl.sprites[25].anim.setRunning(false);
					break;
				}
				if (0 == GameMain.characterId || 3 == GameMain.characterId)
				{
					GameControl.sprites[25].setPalette(2);
					GameControl.sprites[25].anim.setFrame(2);
					GameControl.sprites[25].anim.setRunning(false);
					break;
				}
				GameControl.sprites[25].setPalette(0);
				GameControl.sprites[25].anim.setFrame(0);
				GameControl.sprites[25].anim.setRunning(false);
				break;
			case 36:
				if (9 == GameMain.currentStage)
				{
					if (1 == GameMain.costumeId)
					{
						GameControl.sprites[36].setPalette(GameMain.costumeId);
						GameControl.sprites[36].anim.setFrame(GameMain.costumeId);
						GameControl.sprites[36].anim.setRunning(false);
						break;
					}
					GameControl.sprites[36].setPalette(0);
					GameControl.sprites[36].anim.setFrame(0);
					GameControl.sprites[36].anim.setRunning(false);
					break;
				}
				GameControl.sprites[36].setPalette(2);
				GameControl.sprites[36].anim.setFrame(2);
				GameControl.sprites[36].anim.setRunning(false);
				break;
			default:
				break;
		}
	}

	/**
	 * Gallery tab loader: step 2 loads sprites 52 and 53, data before images.
	 */
	static boolean loadGalleryTabs()
	{
		switch (loaderStep)
		{
			case 2:
			{
				ResourcePack.open("s", 56, GameLib.spritePack);
				byte[] data = ResourcePack.read(52);
				GameControl.sprites[52] = new Sprite();
				GameControl.sprites[52].load(data, 0);
				data = ResourcePack.read(53);
				GameControl.sprites[53] = new Sprite();
				GameControl.sprites[53].load(data, 0);
				ResourcePack.close();
				ResourcePack.open("i", 56, GameLib.imagePack);
				data = ResourcePack.read(52);
				GameControl.sprites[52].loadImage(data, 0, true);
				data = ResourcePack.read(53);
				GameControl.sprites[53].loadImage(data, 0, true);
				ResourcePack.close();
				break;
			}
			default:
				break;
		}
		return advanceLoading();
	}

	/**
	 * Unloads the gallery tabs: step 1 drops sprites 52 and 53, and step 2 reloads sprite 51 for
	 * the menus.
	 */
	static boolean unloadGalleryTabs()
	{
		switch (loaderStep)
		{
			case 1:
				GameControl.sprites[52] = null;
				GameControl.sprites[53] = null;
				break;
			case 2:
			{
				ResourcePack.open("s", 56, GameLib.spritePack);
				byte[] data = ResourcePack.read(51);
				GameControl.sprites[51] = new Sprite();
				GameControl.sprites[51].load(data, 0);
				ResourcePack.close();
				ResourcePack.open("i", 56, GameLib.imagePack);
				data = ResourcePack.read(51);
				GameControl.sprites[51].loadImage(data, 0, true);
				ResourcePack.close();
				break;
			}
			default:
				break;
		}
		return advanceLoading();
	}

	/**
	 * Releases GameMain's resources at step 10; the other steps only advance.
	 */
	static boolean releaseMenuResources()
	{
		switch (loaderStep)
		{
			case 10:
				GameMain.releaseResources();
				break;
			default:
				break;
		}
		return advanceLoading();
	}

	/**
	 * Start-up loader. The steps are ordered because later ones depend on earlier ones: fonts and
	 * line heights (step 1) before any layout, the progress arrays (3) before loadSettings fills
	 * them (6), the sprite array (5) before the UI sprites (7), and sprites 46 and 49 before the
	 * text image (8) and setupMenu (9).
	 */
	static boolean loadStartup()
	{
		// Records each step that runs.
		debugLog = debugLog + " " + loaderStep;

		switch (loaderStep)
		{
			case 0:
				// Loads sounds 32769 and 32773 and applies the sound options from the current
				// menuState.
				GameLib.initAudio();
				GameLib.loadSound(32769);
				GameLib.loadSound(32773);
				GameLib.setSoundOptions(menuState == 1 || menuState == 3, menuState == 2 || menuState == 3);
				break;
			case 1:
				// Loads the three fonts and records each one's height: font 0 as smallLineHeight,
				// font 2 as midLineHeight and font 1 as lineHeight. It ends with font 1 selected.
				GameLib.initFonts();
				GameLib.loadFont(0);
				GameLib.setFont(0);
				GameLib.setTextColor(2);
				GameLib.setTextColor(0);
				smallLineHeight = GameLib.fontHeight;
				GameLib.loadFont(2);
				GameLib.setFont(2);
				midLineHeight = GameLib.fontHeight;
				GameLib.loadFont(1);
				GameLib.setFont(1);
				GameLib.setTextColor(1);
				GameLib.setTextColor(0);
				lineHeight = GameLib.fontHeight;
				break;
			case 2:
			case 4:
				break;
			case 3:
				// Seven item levels and ten stage ranks, the sizes saveSettings and loadSettings
				// assume.
				GameMain.itemLevels = new byte[7];
				GameMain.stageRanks = new short[10];
				break;
			case 5:
				// The sprite array is created once and kept if it already exists.
				if (GameControl.sprites == null)
					GameControl.sprites = new Sprite[56];
				break;
			case 6:
				// Loads the settings, prepares storage, and selects the record of the chosen slot,
				// or of slot 0 when none is chosen, before reading it.
				loadSettings();
				GameLib.prepareStorage();
				GameLib.scanRecords();
				if (currentSlot != -1)
					GameLib.selectRecord(GameLib.recordIndex(currentSlot));
				else
					GameLib.selectRecord(GameLib.recordIndex(0));
				GameLib.readSlot(0);
				break;
			case 7:
			{
				// UI sprites 49, 50, 51, 54, 46 and 41, all data first and then all images.
				ResourcePack.open("s", 56, GameLib.spritePack);
				byte[] data = ResourcePack.read(49);
				GameControl.sprites[49] = new Sprite();
				GameControl.sprites[49].load(data, 0);
				data = ResourcePack.read(50);
				GameControl.sprites[50] = new Sprite();
				GameControl.sprites[50].load(data, 0);
				data = ResourcePack.read(51);
				GameControl.sprites[51] = new Sprite();
				GameControl.sprites[51].load(data, 0);
				data = ResourcePack.read(54);
				GameControl.sprites[54] = new Sprite();
				GameControl.sprites[54].load(data, 0);
				data = ResourcePack.read(46);
				GameControl.sprites[46] = new Sprite();
				GameControl.sprites[46].load(data, 0);
				data = ResourcePack.read(41);
				GameControl.sprites[41] = new Sprite();
				GameControl.sprites[41].load(data, 0);
				ResourcePack.close();
				ResourcePack.open("i", 56, GameLib.imagePack);
				data = ResourcePack.read(49);
				GameControl.sprites[49].loadImage(data, 0, true);
				data = ResourcePack.read(50);
				GameControl.sprites[50].loadImage(data, 0, true);
				data = ResourcePack.read(51);
				GameControl.sprites[51].loadImage(data, 0, true);
				data = ResourcePack.read(54);
				GameControl.sprites[54].loadImage(data, 0, true);
				data = ResourcePack.read(46);
				GameControl.sprites[46].loadImage(data, 0, true);
				data = ResourcePack.read(41);
				GameControl.sprites[41].loadImage(data, 0, true);
				ResourcePack.close();
				break;
			}
			case 8:
				// The text ring buffer is at least 252 by 276 and at least as large as the text
				// panel, so one page of lines always fits.
				GameMain.textImage = Image.createImage(
						252 >= 240 - 2 * ((240 - GameControl.sprites[46].frameWidth(36)) / 2 + 0 + 10)
								? 252
								: 240 - 2 * ((240 - GameControl.sprites[46].frameWidth(36)) / 2 + 0 + 10),
						276 >= 230 - GameControl.sprites[46].frameHeight(36) - GameControl.sprites[49].frameHeight(2) - 6
								? 276
								: 230 - GameControl.sprites[46].frameHeight(36) - GameControl.sprites[49].frameHeight(2) - 6);
				GameMain.textGraphics = GameMain.textImage.getGraphics();
				break;
			case 9:
				// Needs sprite 49 from step 7 for the row height.
				setupMenu();
				break;
			case 10:
				// Compacts GameLib's storage, then loads GameMain's resources.
				GameLib.compact();
				GameMain.loadResources();
				break;
			case 11:
			{
				String cheatKey = "";
				try
				{
					// Cheats switch on only when the trimmed property AC-Cheats-Enabled equals the
					// key string below. A missing property makes trim throw; the catch absorbs it
					// and cheatKey keeps its initial value.
					cheatKey = ((MIDlet) GameControl.midlet).getAppProperty("AC-Cheats-Enabled").trim();
				}
				catch (Exception ex)
				{
				}
				if (cheatKey.compareTo("CHEAT_CODE_PLACEHOLDER") == 0)
				{
					GameControl.cheatsEnabled = true;
				}
				break;
			}
			case 12:
				System.gc();
				break;
			default:
				// Each step past 12 only sleeps 300 ms, so every step loaderTotal adds beyond 12
				// lengthens the bar's run by that much.
				try
				{
					Thread.sleep(300L);
				}
				catch (Exception exception)
				{
				}
				break;
		}
		return advanceLoading();
	}

	/**
	 * Starts a loader. Keys are reset, the step is set to 0, the total is stored, and the game
	 * switches to the target state whose update calls the loader.
	 */
	static void startLoading(int target, int total)
	{
		GameControl.resetKeys();
		loaderStep = 0;
		loaderTotal = total;
		GameControl.setState(target);
	}

	/**
	 * Moves to the next step and reports whether the loader is done. With a total of 3, calls at
	 * steps 0, 1 and 2 return false, and the call at step 3 raises the step to 4 and returns true.
	 */
	static boolean advanceLoading()
	{
		// Stops counting at total + 1, so calls after completion keep returning true without
		// changing the step.
		if (loaderStep <= loaderTotal)
		{
			loaderStep++;
		}

		if (loaderStep > loaderTotal)
		{
			return true;
		}
		return false;
	}

	/**
	 * Draws the loading screen. In most states it shows a tiled progress bar and, for stages past
	 * the first, the stage's title, texts and a blinking prompt once loading is complete. In state
	 * 10 it shows a black screen with a dotted bar.
	 */
	static void paintLoading(Graphics g)
	{
		g.setClip(0, 0, 240, 260);
		// All the drawing here needs a nonzero loaderTotal.
		if (GameControl.state != 10)
		{
			g.setColor(72222);
			g.fillRect(0, 0, 240, 260);
			// The bar sits two lines plus its own height above the bottom and is tiled like
			// paintBackground.
			int barY = 260 - 2 * lineHeight - GameControl.sprites[54].frameHeight(0);
			for (int i = 0; i < 240 / GameControl.sprites[54].frameWidth(0); i++)
				GameControl.sprites[54].paint(g, 0, i * GameControl.sprites[54].frameWidth(0), barY, 0);
			if (GameControl.sprites[54].frameWidth(0) < 240 && 0 != 240 % GameControl.sprites[54].frameWidth(0))
				GameControl.sprites[54].paint(g, 0, 240 - GameControl.sprites[54].frameWidth(0), barY, 0);

			// filled part of the progress bar
			g.setClip(0, barY, 240 * loaderStep / loaderTotal, GameControl.sprites[54].frameHeight(1));
			// Clipping to 240 * loaderStep / loaderTotal shows the filled frame up to the progress
			// point: 60 pixels at step 5 of 20.
			for (int i = 0; i < 240 / GameControl.sprites[54].frameWidth(1); i++)
				GameControl.sprites[54].paint(g, 1, i * GameControl.sprites[54].frameWidth(1), barY, 0);
			if (GameControl.sprites[54].frameWidth(1) < 240 && 0 != 240 % GameControl.sprites[54].frameWidth(1))
				GameControl.sprites[54].paint(g, 1, 240 - GameControl.sprites[54].frameWidth(1), barY, 0);

			g.setColor(0);
			g.drawLine(0, barY - 1, 240, barY - 1);
			// Frame 2 marks the leading edge of the filled part.
			GameControl.sprites[54].paint(g, 2, 240 * loaderStep / loaderTotal + 0, barY, 0);
			g.drawLine(0, barY + GameControl.sprites[54].frameHeight(2), 240, barY + GameControl.sprites[54].frameHeight(2));
			g.setClip(0, 0, 240, 260);

			// Before a stage past the first, a boxed title (text 177 plus the stage), text 246 and
			// the stage's two texts are shown: stage 3 uses texts 332 and 333.
			if (GameControl.state == 80 && GameMain.currentStage > 0)
			{
				g.setClip(0, 0, 240, 260);
				g.setColor(9005898);
				g.fillRect(10, 30, 220, lineHeight);
				g.setColor(0);
				g.drawRect(10, 30, 220, lineHeight);
				GameLib.setFont(1);
				GameLib.setTextColor(1);
				GameLib.drawString(g, 177 + GameMain.currentStage, 120, 30, 1);
				GameLib.setTextColor(0);
				GameLib.drawString(g, 246, 120, 30 + 2 * lineHeight, 1);
				// The second text starts below the first by the first one's line count.
				int lines = GameLib.countLines(328 + (GameMain.currentStage - 1) * 2, 200);
				GameLib.drawTextBox(g, 328 + (GameMain.currentStage - 1) * 2, 20, 30 + 4 * lineHeight, 200,
						lines * lineHeight, 0, 0);
				int lines2 = GameLib.countLines(329 + (GameMain.currentStage - 1) * 2, 200);
				GameLib.drawTextBox(g, 329 + (GameMain.currentStage - 1) * 2, 20, 30 + (4 + lines) * lineHeight, 200,
						lines2 * lineHeight, 0, 0);
				// Once loading is complete, prompt text 266 shows for 8 of every 16 frames, while
				// loadBattle waits for mask 32.
				if (loaderStep >= loaderTotal && GameControl.frameCount % 16 < 8)
				{
					GameLib.setTextColor(1);
					GameLib.drawTextBox(g, 266, 1, 260 - 2 * lineHeight, 238, 2 * lineHeight, 0, 1);
				}
			}
			// Text 98 shows at the lower right while steps remain.
			if (loaderStep < loaderTotal)
			{
				GameLib.setFont(1);
				GameLib.setTextColor(1);
				GameLib.drawString(g, 98, 239, 260 - 2 * lineHeight, 8);
			}
		}
		else
		{
			if (GameControl.state != 10)
			{
				g.setColor(72222);
				g.fillRect(0, 0, 240, 260);
				if (GameControl.state == 80 && GameMain.currentStage > 0)
				{
					g.setClip(0, 0, 240, 260);
					g.setColor(9005898);
					g.fillRect(10, 30, 220, lineHeight);
					g.setColor(0);
					g.drawRect(10, 30, 220, lineHeight);
					GameLib.setFont(1);
					GameLib.setTextColor(1);
					GameLib.drawString(g, 177 + GameMain.currentStage, 120, 30, 1);
					GameLib.setTextColor(0);
					GameLib.drawString(g, 246, 120, 30 + 2 * lineHeight, 1);
					int lines = GameLib.countLines(328 + (GameMain.currentStage - 1) * 2, 200);
					GameLib.drawTextBox(g, 328 + (GameMain.currentStage - 1) * 2, 20, 30 + 4 * lineHeight, 200,
							lines * lineHeight, 0, 0);
					int lines2 = GameLib.countLines(329 + (GameMain.currentStage - 1) * 2, 200);
					GameLib.drawTextBox(g, 329 + (GameMain.currentStage - 1) * 2, 20, 30 + (4 + lines) * lineHeight, 200,
							lines2 * lineHeight, 0, 0);
					if (loaderStep >= loaderTotal && GameControl.frameCount % 16 < 8)
					{
						GameLib.setTextColor(1);
						GameLib.drawString(g, 266, 120, 260 - 2 * lineHeight, 1);
					}
				}
				if (loaderStep < loaderTotal)
				{
					GameLib.setFont(1);
					GameLib.setTextColor(1);
					GameLib.drawString(g, 98, 239, 260 - 2 * lineHeight, 8);
				}
			}
			else
			{
				// State 10 clears the screen to black.
				g.setColor(0);
				g.fillRect(0, 0, 240, 260);
			}
			// dotted progress bar
			int barWidth = 236;
			int barPosX = (240 - barWidth) / 2;
			// Squares start at x 2 and end at 238 * loaderStep / loaderTotal: half way gives 119,
			// so squares are drawn at 2, 8, and so on up to 116.
			int progressWidth = (barPosX + barWidth) * loaderStep / loaderTotal;
			g.setColor(16777215);
			// Squares are 4 pixels wide with a 2-pixel gap, 6 apart, at y 255.
			for (; barPosX <= progressWidth; barPosX += 6)
			{
				g.fillRect(barPosX, 255, 4, 4);
			}
		}
	}
}

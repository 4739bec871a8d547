/*
 * Runs one stage of the game. It reads a stage's tile map, tile images and object list from the
 * storage packs, keeps a scrolling tile back buffer in step with a fixed-point camera, and owns
 * the depth-sorted actor list and its typed side lists. Each frame it drives the update, the
 * camera mode, the stage-end countdown and the painting, and it also draws the summary screens
 * shown after a stage. All state is static and shared with GameCanvas, BattleScene, Actor,
 * Combatant and Screens. Loading needs an order: loadb before loadLevel, resc before
 * buildTileFlags, loads steps 1 to 9 in sequence after step 0, and the spawnLevelObjects scan pass
 * and resetGameState before the spawn pass.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//表示地图和场景的主要游戏逻辑
class Level {
  /**
   * World coordinates are fixed point with 10 fractional bits, so 1024 units make one pixel, and
   * tiles are 12 px square. The tile back buffer is a ring of ringCols() columns by ringRows()
   * rows, one tile more than the canvas each way (21 by 23 at 240 by 260). World column c is stored
   * at buffer column (c - mapX + scrollCol) mod ringCols(), and rows follow the same rule.
   */
  static int mapX;
  /**
   * With mapX, this is the world tile shown at the ring window's top-left corner. clampCamera
   * moves both as the view scrolls, and drawTileRange clips every draw to the window they start.
   */
  static int mapY;
  /**
   * Ring column that holds world column mapX, kept in 0 to ringCols()-1; scrollRow does the same
   * for rows. Scrolling moves this origin round the ring, so old tiles stay where they are and
   * only the exposed strip is redrawn.
   */
  static int scrollCol;
  static int scrollRow;
  /**
   * Map tile ids in row-major order, tileW per row, read as unsigned indexes into tileImages. resc
   * swaps in a tiled copy when the map is scaled.
   */
  static byte[] tileIds;
  /**
   * Cursor shared by readByte and the mask unpacking in loadb; loadb starts it at 4.
   */
  static int readPos;
  static byte[] stream;
  static int loadStep;
  /**
   * One 2-bit draw transform per tile from the map's mask section. It is null when every value is
   * zero, so that drawTile can use plain drawImage.
   */
  static byte[] tileMaskBytes;
  /**
   * Stage entry read by loadTileBitmap; the byte at 4 plus a tile id is that tile's flag byte.
   */
  static byte[] paletteBytes;
  /**
   * Limit and row count that updateStageState passes to checkScroll while recentering is set.
   */
  static int scrollTargetX;
  static int scrollTargetY;
  static boolean timerActive = false;
  static boolean waitingClear = false;
  static boolean recentering = false;
  static int countdown;
  static int retries;
  static int reserved;
  static int stageType;
  static int sideFlag;
  /**
   * Row count handed to checkScroll by the follow modes. When the camera reaches the top, the
   * camera and the tracked objects all jump down by this many tiles.
   */
  static int scrollLimit;
  static byte[] headerTail;
  static boolean scrolledFlag;
  static boolean loaded;
  /**
   * Ring image of ringCols() by ringRows() tiles, which drawBackground copies to the screen.
   */
  static Image backBuffer;
  /**
   * Graphics through which drawTileRange paints tiles into the ring; its clip is reset to the
   * whole ring before each draw.
   */
  static Graphics clipGraphics;
  /**
   * Layer count from the map entry. loadb parses every layer but keeps only the first.
   */
  static short imageCount;
  /**
   * Map size in tiles after scaling. loadLevel copies it from tileW and tileH, and it is used for
   * the camera limits and for clamping the ring.
   */
  static short mapW;
  static short mapH;
  static short tileW;
  static short tileH;
  /**
   * Tile images by id. loads only creates entries whose id appears in tileIds, so the other slots
   * stay null.
   */
  static Image[] tileImages = null;
  static int viewX;
  static int viewY;
  /**
   * Slides between 51 and 76 in steps of 10 in paintFrame: toward 76 while BattleScene.facingRight
   * holds and toward 51 otherwise.
   */
  static int hudPhase = 76;
  /**
   * Picked from two fixed values by sideFlag in loadb.
   */
  static int bgColor;
  /**
   * Repeat counts from the level entry: resc tiles the map this many times across, and mapScaleY
   * times down. Both at 1 leave the map as loaded.
   */
  static int mapScaleX = 1;
  static int mapScaleY = 1;
  static byte[] entryBuf;
  /**
   * The whole tile pack entry, held between loads calls. readOff walks through it across all ten
   * steps, so the steps must run once each and in order.
   */
  static byte[] packed;
  /**
   * Marks the tile ids the map uses, so that loads decodes images only for them; it is freed after
   * step 9.
   */
  static boolean[] usedFlags;
  static int entryTotal;
  /**
   * Image prefix made of a 33-byte shared head followed by the chosen frame block. Each tile image
   * is this prefix, then its own data, then headerTail.
   */
  static byte[] frameHeader;
  static int readOff;
  /**
   * The id slice [rangeFrom, rangeTo) that the current loads step decodes.
   */
  static int rangeFrom = 0;
  static int rangeTo = 0;
  /**
   * Per-tile flag bytes, one per entry of tileIds. Bits 5 to 7 are what tileFlagAt and tileFlagIdx
   * return.
   */
  static byte[] tileFlags;
  /**
   * Fixed-point distance from the camera top down to the player. setStageOffset sets it per mode,
   * and every follow routine uses it.
   */
  static int cameraBias;
  /**
   * Selects the update, camera and paint branch each frame. updateStageState may replace it with
   * BattleScene.menuState, while modeCopy keeps the loaded value.
   */
  static byte gameMode;
  static byte modeCopy;
  /**
   * Frame count read from the map: the stored byte times 15, then scaled by 100/110, so byte 200
   * gives 3000 and then 2727. Mode 1 ends on the frame where frameCounter reaches it.
   */
  static short speedTicks;
  /**
   * Per sprite slot, 1 when the stage needs that sprite and -1 otherwise. The scan pass of
   * spawnLevelObjects fills it, and loadRange and releaseLevel read it.
   */
  static short[] spawnFlags = new short[56];
  /**
   * Per image entry, the sprite slot whose palette that entry supplies, or -1; loadGroup walks it.
   */
  static short[] spawnIds = new short[56];
  /**
   * Two entries per pair slot from the level data: a sprite slot and then an image entry, with -1
   * meaning none. Pair slot 1 gives sprite 9 with image 9.
   */
  static short[] pairMapA = {0, 0, 9, 9, 20, 20, 21, 21, -1, -1, -1, -1, 12, 12, 14, 14, -1, -1, -1, -1, -1, -1, 15, 15, 17, 17, -1, -1, 0, 0, 2, 2, 24, 24, 25, 25, 26, 26, -1, -1, -1, -1, 36, 36, 22, 22, 23, 23, 11, 11, 37, 37, 10, 10, 13, 13};
  /**
   * Indexed by pair slot and copied into a combatant's params[12]; slot 0 gives 0 and every other
   * slot gives -1.
   */
  static int[] angleTable = {0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
  static int extraCount;
  /**
   * Fixed-point y positions of zones of kinds 101, 108, 109 and 116. The scan pass counts them and
   * allocates this array, and the spawn pass fills it.
   */
  static int[] extraPos;
  static boolean enemyAlert;
  static boolean bossNear;
  static int actorCount;
  /**
   * All live actors, kept sorted by teamId and then posY, in 255 slots with actorCount in use. The
   * sort decides the draw order in paintActors.
   */
  static Actor[] actors = null;
  static int reserved2;
  static int allyCount;
  /**
   * Side list of type 50 actors, up to 50, kept in step with actors by addActor and removeActorAt.
   */
  static Actor[] allies = null;
  static boolean gameOver;
  static int fadeFrames;
  static int pendCount;
  static Actor[] pendingActors = null;
  static int triggerCount;
  /**
   * Type 15 actors, at most 2. The bonuses list below holds type 16 actors, at most 5.
   */
  static Actor[] triggers = null;
  static int bonusCount;
  static Actor[] bonuses = null;
  static Actor[] cachedList = null;
  static int escortCount;
  static int kind45Count;
  static int kind0Count;
  static int kind2Count;
  static int kind13Count;
  /**
   * Type 70 actors, at most 10. kind0Count, kind13Count, kind2Count and kind45Count count them by
   * params[1].
   */
  static Actor[] escorts = null;
  static boolean cleanupDone = false;
  static int stageIndex = 0;
  static int targetIdx = 0;
  static int moveTimer;
  static int moveDir;
  static int subMode = 0;
  /**
   * Seven entries from pack "p", filled by loadPathTable: each has a size byte, three six-byte
   * records and three ints.
   */
  static short[] groupSizes;
  static short[][][] groupRects;
  static int[][] groupOffsets;
  /**
   * Minimum and maximum values of the path records over all seven groups, set by loadPathTable.
   * The first record seeds every one of them.
   */
  static int minBoxSum = 0;
  static int minSlot3 = 0;
  static int minSlot4 = 0;
  static int minSlot5 = 0;
  static int maxBoxSum = 0;
  static int maxSlot3 = 0;
  static int maxSlot4 = 0;
  static int maxSlot5 = 0;
  /**
   * Largest record byte 1, scaled by 12 * 110 / 100 / 16. spawnLevelObjects raises every zone
   * height to at least this value plus 2.
   */
  static int maxSlot1x = 0;
  static byte[] stageStars;
  // Types for the player's two companions, set by Screens when a stage is started.
  static short[] activeTypes = new short[2];
  static int totalGold;
  /**
   * Best star count per stage. endStage only ever raises an entry, and it sums the first ten into
   * Screens.points.
   */
  static short[] bestScores;
  static String[] avionNames = {"avion_1", "avion_2", "avion_3", "avion_4", "avion_5", "avion_6", "avion_7"};
  static boolean pendingEnd = false;
  static boolean stopAll = false;
  static int transitionTimer;
  static boolean keyA = false;
  static boolean keyB = false;
  static int spawnDelay;
  static boolean retreating;
  static int sortedCount;
  /**
   * Overlay sprites painted between actors, each with a type, frame, x, y and depth key. The first
   * sortedCount entries are used, in index order.
   */
  static byte[] spriteTypes = null;
  static byte[] spriteFrames = null;
  static byte[] spareBytes = null;
  static short[] xPos = null;
  static short[] yPos = null;
  static byte[] depthKeys = null;
  /**
   * True while updateActors walks the list. addActor then queues into pendingAdds, so the list is
   * not shifted under the loop.
   */
  static boolean buildingLists;
  static int pendingAddCount;
  static Actor[] pendingAdds;
  static Actor debugActor = null;
  static BattleScene player = null;
  static Actor hookActor = null;
  /**
   * Camera top-left in fixed point. setCamera and moveCamera clear its low 10 bits, so the view
   * sits on whole pixels after either call.
   */
  static int cameraX;
  static int prevCamX;
  static int cameraTarget;
  static int cameraY;
  static int prevCamY;
  /**
   * Camera limits set by loadLevel; maxCamX is never below zero.
   */
  static int maxCamX;
  static int maxCamY;
  static int rightLimit;
  static int viewRange;
  static int minCamX;
  static int minCamY;
  /**
   * World size in fixed point: tiles times 12 pixels, shifted left by 10. resc sets it.
   */
  static int worldW;
  static int worldH;
  /**
   * Canvas height in fixed point. A quarter of it, pixel-aligned, is the offset above the player
   * used for the hook actor and for the scene hit tests.
   */
  static int camOffset;
  static boolean stageCleared = false;
  static boolean showTip = false;
  static boolean paused2 = false;
  static int currentStage;
  static int spawnVariant;
  static int maxStage;
  static boolean clearedFirst = false;
  static boolean clearedLast = false;
  // Main-build level state with no GameWorld counterpart (GameCanvas, Screens, Actor read them).
  static boolean secret;
  static boolean canContinue;
  static boolean tutorialMode;
  static boolean waitingInput;
  static boolean ropeEventActive;
  static boolean ropeLoop;
  static int ropeDuration;
  static int ropeTimer;
  static int ropeTimerMax;
  // Main-build level state Actor reads and writes, no GameWorld counterpart (Actor helper).
  static int tutorialStep;
  static boolean lockedOn;
  static int groundY;
  static boolean autoScroll;
  static int scrollStartY;
  static int scrollSpeed;
  static boolean ropeReady;
  static boolean showMarkers;
  static boolean soundEnabled;
  static int waveIndex;
  static int shakeTime;
  static boolean shaking;
  static int pendingEnemies;
  // Main-build level state BattleScene reads, no GameWorld counterpart (BattleScene helper).
  static boolean allowAltFire;
  static int paletteIndex;
  static boolean flag;
  static boolean flag2;
  static boolean bossReady;
  static int bossTimer;
  static int pendingKills;
  static int killBase;
  static int tipState;
  static int liveEnemies;
  /**
   * Shake impulse that moveCamera adds once and then halves and sign-flips on each call, so the
   * camera rocks back and forth and settles.
   */
  static int camVelX;
  static int camVelY;
  static boolean scrollLock;
  static boolean scrollSet;
  static byte[] levelData = null;
  static int pathCount;
  static boolean playerReady = false;
  static boolean scriptCue;
  static boolean hasRoundEnd;
  static boolean hasBossRoom;
  static boolean hasTimedEvent;
  static boolean hasShooter;
  static boolean hasLevelExit;
  static boolean hasDecoy;
  static int transitionWait = 0;
  static int transitionMark = 0;
  static int maxActors = 50;
  /**
   * Type 50 actors on the current row, collected by updateActors each frame. maxActors is a static
   * field read through a null-typed expression, which Java resolves without a dereference.
   */
  static Actor[] actorCache = new Actor[((Level)null).maxActors];
  static int cacheCount = 0;
  /**
   * Frames since resetGameState. It drives mode 1's end check and the animation of the tile
   * markers.
   */
  static int frameCounter;
  static boolean hasScriptStart = false;
  static int loadedFlags;
  static boolean flashing;
  // 240x260 player state only GameWorld writes; no main-set class holds it.
  static boolean dying;
  static int startY;
  static int exitY;
  static int targetHeading;

  /**
   * Reads map entry level*3 from pack "l" and parses it with readByte. The header holds the mode,
   * timing, stage type, side, scroll rows and layer count, and then each layer has its ids and an
   * optional packed mask. Only layer 0 is kept, as tileIds and tileMaskBytes; later layers are
   * parsed just to advance readPos. The method always returns true, and mapW and mapH are set
   * later by loadLevel.
   */
  static boolean loadb(int level) {
    Storage.open("l", 30, Renderer.rangeF);
    stream = Storage.readEntry(level * 3 + 0);
    Storage.close();
    // The first four bytes are skipped, and the next header byte is read and dropped.
    readPos = 4;
    readByte(stream);
    // modeCopy keeps the loaded mode because updateStageState may overwrite gameMode.
    modeCopy = gameMode = (byte)readByte(stream);
    speedTicks = (short)(((byte)readByte(stream) & 0xff) * 15);
    speedTicks = (short)(speedTicks * 100 / 110);
    loadedFlags = 1;
    stageType = readByte(stream);
    sideFlag = readByte(stream);
    // The background colour is chosen from two fixed values by the side flag.
    bgColor = sideFlag == 0 ? 12040119 : 6184542;
    scrollLimit = readByte(stream);
    imageCount = readByte(stream);
    for (int layer = 0; layer < imageCount; layer++) {
      // Each layer starts with a mask flag byte; only the value 1 means a mask section follows the
      // ids.
      int maskFlag = readByte(stream) == 1 ? 1 : 0;
      // A little-endian 16-bit size: Java evaluates the left operand first, so the low byte is
      // read before the high byte.
      short width = (short)(readByte(stream) + (readByte(stream) << 8));
      short height = (short)(readByte(stream) + (readByte(stream) << 8));
      // Two layer bytes that this loader skips.
      readByte(stream);
      readByte(stream);
      int size = width * height;
      byte ids[] = new byte[size];
      // An id of 255 is not stored, so that cell keeps the array default of 0 and shows tile 0.
      for (int n = 0; n < size; n++) {
        int value = readByte(stream);
        if (value != 255)
          ids[n] = (byte)value;
      }

      loadStep = 1;
      byte mask[] = (byte[])null;
      int maskLength = 0;
      // Masks are packed four tiles per byte, two bits each, highest pair first, so 0xE4 unpacks
      // to 3, 2, 1, 0. Zero bytes are skipped because the new array is already all zero.
      if (maskFlag != 0) {
        mask = new byte[size];
        maskLength = size;
        // size >> 2 rounds down. When size is not a multiple of four, the last one to three tiles
        // keep mask 0, and readPos advances only by whole bytes.
        int packedLength = size >> 2;
        for (int n = 0; n < packedLength; n++)
          if (stream[readPos + n] != 0)
            for (int part = 0; part < 4; part++)
              mask[(n << 2) + part] = (byte)((stream[readPos + n] >> (3 - part) * 2) & 3);

        readPos += packedLength;
      }

      // Layer 0 becomes the playfield; any later layer is dropped once parsed.
      if (layer == 0) {
        tileW = width;
        tileH = height;
        tileIds = ids;
        tileMaskBytes = mask;
        boolean used = false;
        for (int n = 0; n < maskLength; n++) {
          if (tileMaskBytes[n] == 0)
            continue;
          used = true;
          break;
        }

        // An all-zero mask is discarded so that drawTile takes the drawImage path.
        if (!used)
          tileMaskBytes = null;
      }
    }

    stream = null;
    return true;
  }

  /**
   * Drops the map ids and tile images and clears loaded, so the next resetCamera rebuilds the
   * whole ring instead of scrolling it.
   */
  static void relb() {
    loaded = false;
    tileIds = null;
    if (tileImages != null) {
      for (int i = 0; i < tileImages.length; i++)
        tileImages[i] = null;

      tileImages = null;
    }
  }

  /**
   * Sets the fixed-point world size from the scaled map. When either scale is above 1 it also
   * replaces tileIds with a tiled copy: each row is repeated mapScaleX times across, and the whole
   * map mapScaleY times down. It must run once per load, before buildTileFlags, because tileFlags
   * is sized from the result.
   */
  static void resc() {
    short width = (short)(mapScaleX * tileW);
    short height = (short)(mapScaleY * tileH);
    // Example: tileW 20 and mapScaleX 2 give 40 tiles, or 480 px, so worldW is 480 << 10 = 491520.
    worldW = width * 12 << 10;
    camOffset = GameCanvas.canvasHeight << 10;
    worldH = height * 12 << 10;
    // At a scale of 1 by 1 only the sizes are set, and tileIds stays as loaded.
    if (mapScaleX == 1 && mapScaleY == 1)
      return;
    int layerSize = tileW * tileH;
    byte tiles[] = new byte[layerSize * mapScaleX * mapScaleY];
    for (int row = 0; row < tileH; row++) {
      for (int copyY = 0; copyY < mapScaleY; copyY++) {
        for (int copyX = 0; copyX < mapScaleX; copyX++) {
          // Destination of copy (copyX, copyY) of source row row. With tileW 3, tileH 2 and a
          // scale of 2 by 2, the new width is 6, and row 1 of copy (1, 1) lands at (1*2+1)*6+3 =
          // 21.
          int dest = (copyY * tileH + row) * width + copyX * tileW;
          System.arraycopy(tileIds, row * tileW, tiles, dest, tileW);
        }

      }

    }

    tileIds = null;
    tileIds = tiles;
    // tileW and tileH now hold the scaled size that loadLevel copies into mapW and mapH.
    tileW = width;
    tileH = height;
    System.gc();
  }

  /**
   * Returns the byte at readPos as a value from 0 to 255 and advances the shared cursor, whichever
   * array is passed.
   */
  static short readByte(byte data[]) {
    short tmp = (short)data[readPos];
    readPos++;
    if (tmp < 0) {
      tmp += 256;
      return (short)tmp;
    } else {
      return (short)tmp;
    }
  }

  /**
   * Loads tile images from entry entry of pack "t" over ten calls. Step 0 reads the entry and
   * builds the image prefix from the shared 33-byte head plus frame frame, clamped to the last
   * frame. It also keeps the 12-byte tail and marks the ids that tileIds uses. Steps 1 to 9 each
   * decode one slice of the ids, and step 9 frees the buffers. The steps must follow step 0 in the
   * order 1 to 9, because each continues at readOff where the last one stopped.
   */
  static void loads(int entry, int frame, int step) {
    if (step == 0) {
      Storage.open("t", 4, Renderer.stepTable);
      packed = Storage.readEntry(entry);
      Storage.close();
      readOff = 0;
      // Only the low 7 bits of the first byte count frames. If the count is 0, frame becomes -1,
      // no block is copied, and the prefix keeps zeros after the head.
      int frameCount = packed[readOff++] & 0x7f;
      if (frame >= frameCount)
        frame = frameCount - 1;
      // Every frame block has this same little-endian size. All blocks are read in turn so that
      // readOff passes them, and only the chosen one is copied in after the 33-byte head.
      short frameSize = (short)((packed[readOff++] & 0xff) + ((packed[readOff++] & 0xff) << 8));
      entryBuf = new byte[frameSize];
      frameHeader = new byte[33 + frameSize];
      headerTail = new byte[12];
      for (int n = 0; n < frameCount; n++) {
        readOff = copyBytes(packed, entryBuf, readOff);
        if (n == frame)
          System.arraycopy(entryBuf, 0, frameHeader, 33, frameSize);
      }

      entryBuf = new byte[33];
      readOff = copyBytes(packed, entryBuf, readOff);
      readOff = copyBytes(packed, headerTail, readOff);
      System.arraycopy(entryBuf, 0, frameHeader, 0, 33);
      // Number of tile ids in the pack. Every id in tileIds must be below it, because the marking
      // loop indexes usedFlags with it.
      entryTotal = packed[readOff++] & 0xff;
      usedFlags = new boolean[entryTotal];
      tileImages = new Image[entryTotal];
      for (int n = 0; n < tileIds.length; n++)
        usedFlags[tileIds[n] & 0xff] = true;

      return;
    }
    // Both ends start at the total and are cut to fractions of it. Steps 1 to 9 cover [0, 1/16),
    // [1/16, 1/8), [1/8, 1/4), [1/4, 3/8), [3/8, 1/2), [1/2, 5/8), [5/8, 3/4), [3/4, 7/8) and
    // [7/8, 1). With 40 ids that is 0-2, 2-5, 5-10, 10-15, 15-20, 20-25, 25-30, 30-35 and 35-40,
    // each slice starting where the last one ended.
    rangeFrom = entryTotal;
    rangeTo = entryTotal;
    switch (step) {
      case 1:
        rangeFrom = 0;
        rangeTo >>= 4;
        break;

      case 2:
        rangeFrom >>= 4;
        rangeTo >>= 3;
        break;

      case 3:
        rangeFrom >>= 3;
        rangeTo >>= 2;
        break;

      case 4:
        rangeFrom >>= 2;
        rangeTo = (rangeTo * 3) >> 3;
        break;

      case 5:
        rangeFrom = (rangeFrom * 3) >> 3;
        rangeTo >>= 1;
        break;

      case 6:
        rangeFrom >>= 1;
        rangeTo = (rangeTo * 5) >> 3;
        break;

      case 7:
        rangeFrom = (rangeFrom * 5) >> 3;
        rangeTo = (rangeTo * 3) >> 2;
        break;

      case 8:
        rangeFrom = (rangeFrom * 3) >> 2;
        rangeTo = (rangeTo * 7) >> 3;
        break;

      case 9:
        rangeFrom = (rangeFrom * 7) >> 3;
        break;
    }
    for (int n = rangeFrom; n < rangeTo; n++) {
      // Each id's data is read even when the id is unused, so readOff stays on the next entry.
      short size = (short)((packed[readOff++] & 0xff) + ((packed[readOff++] & 0xff) << 8));
      entryBuf = new byte[size];
      readOff = copyBytes(packed, entryBuf, readOff);
      // Only ids the map uses become images. Each one is the prefix, its data and the tail joined
      // into one buffer, which Image.createImage decodes.
      if (usedFlags[n]) {
        byte png[] = new byte[frameHeader.length + entryBuf.length + headerTail.length];
        System.arraycopy(frameHeader, 0, png, 0, frameHeader.length);
        System.arraycopy(entryBuf, 0, png, frameHeader.length, size);
        System.arraycopy(headerTail, 0, png, frameHeader.length + size, headerTail.length);
        tileImages[n] = Image.createImage(png, 0, png.length);
      }
    }

    // After the last slice the pack and the work buffers are released; tileImages stays.
    if (step == 9) {
      entryBuf = null;
      packed = null;
      usedFlags = null;
      frameHeader = null;
      headerTail = null;
    }
    System.gc();
  }

  /**
   * Fills dest completely from source at offset and returns the offset just past what was copied,
   * so calls can be chained through a buffer.
   */
  static int copyBytes(byte source[], byte dest[], int offset) {
    System.arraycopy(source, offset, dest, 0, dest.length);
    return offset + dest.length;
  }

  /**
   * Converts the camera to pixel view coordinates and brings the ring into line with it. Setting
   * loaded afterwards means only the first call after relb redraws the whole ring; later calls
   * scroll it.
   */
  static void resetCamera() {
    viewX = cameraX >> 10;
    viewY = cameraY >> 10;
    clampCamera();
    loaded = true;
  }

  // The ring's size in tiles follows the canvas as the back buffer does (Screens.loadStepG step 2):
  // 240 by 260 gives the 21 by 23 above, 320 by 240 gives 28 by 21.
  static int ringCols() {
    return (GameCanvas.canvasWidth + 12 - 1) / 12 + 1;
  }

  static int ringRows() {
    return (GameCanvas.canvasHeight + 12 - 1) / 12 + 1;
  }

  /**
   * Paints the map for this frame: the ring buffer blitted at the camera position, then the
   * animated markers drawn by drawTiles. It reads the ring as last updated and does not scroll it;
   * resetCamera does that.
   */
  static void renderWorld(Graphics g) {
    viewX = cameraX >> 10;
    viewY = cameraY >> 10;
    drawBackground(g);
    drawTiles(g);
  }

  /**
   * Keeps the ring window covering the view. It measures, in pixels, how far the view's left and
   * top edges lie from the window origin. When the view leaves the window, it shifts mapX or mapY
   * and the ring origin by whole tiles and draws only the newly exposed tiles. A shift as large as
   * the ring, or the first call after loading, redraws the ring from scratch instead.
   */
  static void clampCamera() {
    boolean fullRedraw = !loaded;
    if (!fullRedraw) {
      // Pixel offset of the view's left edge inside the window; valid values run from 0 to the
      // ring width minus the canvas width.
      int dx = viewX - mapX * 12;
      if (dx < 0) {
        // Tiles to move left, rounded up: dx of -5 gives (5+11)/12 = 1.
        int cols = (-dx + 11) / 12;
        if (cols >= ringCols()) {
          fullRedraw = true;
        } else {
          mapX -= cols;
          // The ring origin moves with the window and wraps, so the new left column lands in the
          // buffer column just before the old one.
          scrollCol -= cols;
          if (scrollCol < 0)
            scrollCol += ringCols();
          int skipRow = 0;
          // When the window reaches past the map's bottom, one row fewer is drawn.
          if (mapY + ringRows() > tileH)
            skipRow = 1;
          drawTileRange(mapX, mapY, cols, ringRows() - skipRow);
        }
      } else if (dx > ringCols() * 12 - GameCanvas.canvasWidth) {
        // dx of 13 gives 1 tile and dx of 25 gives 2, which leaves dx at 1 either way.
        int cols = (dx - 1) / 12;
        if (cols >= ringCols()) {
          fullRedraw = true;
        } else {
          mapX += cols;
          scrollCol += cols;
          if (scrollCol >= ringCols())
            scrollCol -= ringCols();
          int skipRow = 0;
          if (mapY + ringRows() > tileH)
            skipRow = 1;
          // The newly exposed columns are the rightmost cols of the moved window.
          drawTileRange(mapX + ringCols() - cols, mapY, cols, ringRows() - skipRow);
        }
      }
    }
    // Vertical scrolling runs after horizontal, with mapX already updated, so the new rows span
    // the current window width.
    if (!fullRedraw) {
      int dy = viewY - mapY * 12;
      if (dy < 0) {
        int rows = (-dy + 11) / 12;
        if (rows >= ringRows()) {
          fullRedraw = true;
        } else {
          mapY -= rows;
          scrollRow -= rows;
          if (scrollRow < 0)
            scrollRow += ringRows();
          // Moving up exposes rows at the new top.
          drawTileRange(mapX, mapY, ringCols(), rows);
        }
      } else if (dy > ringRows() * 12 - GameCanvas.canvasHeight) {
        int rows = (dy - 1) / 12;
        if (rows >= ringRows()) {
          fullRedraw = true;
        } else {
          mapY += rows;
          scrollRow += rows;
          if (scrollRow >= ringRows())
            scrollRow -= ringRows();
          int skipRow = 0;
          if (mapY + ringRows() > tileH)
            skipRow = 1;
          // Moving down exposes the bottom rows, one fewer when the window runs past the map's
          // bottom.
          drawTileRange(mapX, mapY + ringRows() - rows, ringCols(), rows - skipRow);
        }
      }
    }
    // Full rebuild: the window starts at the view's tile, clamped so it does not run past the
    // map's right or bottom edge. The ring origin absorbs the amount that was clamped.
    if (fullRedraw) {
      mapX = viewX / 12;
      mapY = viewY / 12;
      scrollCol = 0;
      scrollRow = 0;
      // Example: mapW 40 and ringCols() 21 allow mapX up to 19, so a view at tile 22 sets mapX to
      // 19 and scrollCol to 3.
      if (mapX > mapW - ringCols()) {
        scrollCol = mapX - (mapW - ringCols());
        mapX = mapW - ringCols();
      }
      if (mapY > mapH - ringRows()) {
        scrollRow = mapY - (mapH - ringRows());
        mapY = mapH - ringRows();
      }
      drawTileRange(mapX, mapY, ringCols(), ringRows());
    }
  }

  /**
   * Draws world tiles into the ring buffer through clipGraphics. The request is first clipped to
   * the current ring window, so callers may pass ranges that extend beyond it.
   */
  static void drawTileRange(int col, int row, int cols, int rows) {
    if (cols <= 0 || rows <= 0)
      return;
    int endCol = col + cols;
    int endRow = row + rows;
    if (col < mapX)
      col = mapX;
    if (endCol > mapX + ringCols())
      endCol = mapX + ringCols();
    if (row < mapY)
      row = mapY;
    if (endRow > mapY + ringRows())
      endRow = mapY + ringRows();
    if (col >= endCol || row >= endRow)
      return;
    // Clips the back buffer to the whole ring, so wrapped tiles on either side are all drawn.
    clipToZ(0, 0, ringCols() * 12, ringRows() * 12);
    int rowBase = row * tileW;
    // These are buffer pixel positions from the ring mapping. Later additions wrap at the ring's size.
    int startX = (col + (scrollCol - mapX)) % ringCols() * 12;
    int startY = (row + (scrollRow - mapY)) % ringRows() * 12;
    // wrapBase is the multiple of the map width at or below col, so start and end are columns
    // within the map. When c reaches tileW it restarts at 0 and end drops by tileW, which wraps
    // the indexes round the map width.
    int wrapBase = col - col % tileW;
    int end = endCol - wrapBase;
    int start = col - wrapBase;
    // A single column, a single row and a block each get their own loop, and all three wrap x and
    // y at the ring's pixel size.
    if (cols == 1) {
      int y = startY;
      for (int r = row; r < endRow; r++) {
        if (y >= ringRows() * 12)
          y -= ringRows() * 12;
        drawTile(clipGraphics, start + rowBase, startX, y);
        rowBase += tileW;
        y += 12;
      }

    } else if (rows == 1) {
      int x = startX;
      for (int c = start; c < end; c++) {
        if (c == tileW) {
          c = 0;
          end -= tileW;
        }
        if (x >= ringCols() * 12)
          x -= ringCols() * 12;
        drawTile(clipGraphics, c + rowBase, x, startY);
        x += 12;
      }

    } else {
      // Block case: the tiles are drawn column by column, each column filled top to bottom from
      // rowBase.
      int x = startX;
      for (int c = start; c < end; c++) {
        if (c == tileW) {
          c = 0;
          end -= tileW;
        }
        if (x >= ringCols() * 12)
          x -= ringCols() * 12;
        int index = rowBase;
        int y = startY;
        for (int r = row; r < endRow; r++) {
          if (y >= ringRows() * 12)
            y -= ringRows() * 12;
          drawTile(clipGraphics, c + index, x, y);
          index += tileW;
          y += 12;
        }

        x += 12;
      }

    }
  }

  /**
   * Copies the ring to the screen so that the view's top-left pixel lands at the canvas origin.
   * The view's pixel in the ring is (offsetX, offsetY). Where the canvas would run past the ring's
   * right or bottom edge, the picture is split and the part past the edge is drawn from the ring's
   * start, giving one, two or four clipped blits.
   */
  static void drawBackground(Graphics g) {
    int bufferX = scrollCol * 12;
    int bufferY = scrollRow * 12;
    // Equals scrollCol*12 plus the view's offset inside the window, wrapped once if it passes the
    // ring width.
    int offsetX = (scrollCol - mapX) * 12 + viewX;
    int offsetY = (scrollRow - mapY) * 12 + viewY;
    if (offsetX > ringCols() * 12)
      offsetX -= ringCols() * 12;
    if (offsetY > ringRows() * 12)
      offsetY -= ringRows() * 12;
    // No horizontal split is needed when the canvas-wide window starting at offsetX stays within
    // the ring buffer. The same holds vertically.
    boolean noSplitX = offsetX < bufferX || offsetX <= ringCols() * 12 - GameCanvas.canvasWidth;
    boolean noSplitY = offsetY < bufferY || offsetY <= ringRows() * 12 - GameCanvas.canvasHeight;
    if (noSplitX)
      if (noSplitY) {
        drawClipped(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight, 0 - offsetX + 0, 0 - offsetY, g);
      } else {
        // Ring rows from offsetY down fill the top splitY screen rows, and the rest comes from the
        // ring's top, drawn with the image placed at splitY.
        int splitY = ringRows() * 12 - offsetY;
        drawClipped(0, 0, GameCanvas.canvasWidth, splitY, 0 - offsetX + 0, 0 - offsetY, g);
        drawClipped(0, 0 + splitY, GameCanvas.canvasWidth, GameCanvas.canvasHeight - splitY, 0 - offsetX + 0, 0 + splitY, g);
      }
    else if (noSplitY) {
      // Example at 240 wide with a 252 px ring: offsetX 30 gives splitX 222, so screen 0 to 222
      // shows ring 30 to 252 and screen 222 to 240 shows ring 0 to 18.
      int splitX = ringCols() * 12 - offsetX;
      drawClipped(0, 0, splitX, GameCanvas.canvasHeight, 0 - offsetX + 0, 0 - offsetY, g);
      drawClipped(0 + splitX + 0, 0, GameCanvas.canvasWidth - splitX, GameCanvas.canvasHeight, 0 + splitX + 0, 0 - offsetY, g);
    } else {
      int splitX = ringCols() * 12 - offsetX;
      int splitY = ringRows() * 12 - offsetY;
      drawClipped(0, 0, splitX, splitY, 0 - offsetX + 0, 0 - offsetY, g);
      drawClipped(0 + splitX + 0, 0, GameCanvas.canvasWidth - splitX, splitY, 0 + splitX + 0, 0 - offsetY, g);
      drawClipped(0, 0 + splitY, splitX, GameCanvas.canvasHeight - splitY, 0 - offsetX + 0, 0 + splitY, g);
      drawClipped(0 + splitX + 0, 0 + splitY, GameCanvas.canvasWidth - splitX, GameCanvas.canvasHeight - splitY, 0 + splitX + 0, 0 + splitY, g);
    }
    // Restores the full-canvas clip for later painting.
    g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
  }

  /**
   * Draws the whole back buffer at (imageX, imageY) through a clip of the given rectangle, so only
   * that part shows. Nothing is drawn when height is not positive. Anchor 20 is TOP | LEFT.
   */
  static void drawClipped(int x, int y, int width, int height, int imageX, int imageY, Graphics g) {
    if (height <= 0)
      return;
    clipTo(x, y, width, height, g);
    g.drawImage(backBuffer, imageX, imageY, 20);
  }

  private static void clipTo(int x, int y, int width, int height, Graphics g) {
    g.setClip(x, y, width, height);
  }

  private static void clipToZ(int x, int y, int width, int height) {
    clipGraphics.setClip(x, y, width, height);
  }

  /**
   * Draws map cell index at (x, y), skipping indexes outside tileIds. With a mask, drawRegion
   * applies the cell's 2-bit value to a 12 by 12 region as an MIDP transform: 0 none, 1
   * mirror-rotate-180, 2 mirror, 3 rotate-180. Without a mask the image is drawn as it is.
   */
  static void drawTile(Graphics g, int index, int x, int y) {
    if (index < 0 || index >= tileIds.length)
      return;
    int image = tileIds[index] & 0xff;
    tileFlagIdx(index);
    if (tileMaskBytes != null)
      g.drawRegion(tileImages[image], 0, 0, 12, 12, tileMaskBytes[index], x, y, 20);
    else
      g.drawImage(tileImages[image], x, y, 20);
  }

  /**
   * Draws an animated marker from sprite 30 over every visible tile whose flag is 1, on top of the
   * blitted map. A marker shows when the mode is 6 or BattleScene.facingRight is false, and the
   * tile is within 48 by 36 px of the player or the mode is 4 or 6. The loops start at the view's
   * tile and are offset by the fine pixel remainder.
   */
  static void drawTiles(Graphics g) {
    viewX = cameraX >> 10;
    viewY = cameraY >> 10;
    g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
    int startCol = viewX / 12;
    int startRow = viewY / 12;
    int fineX = viewX % 12;
    int fineY = viewY % 12;
    int playerX = ((player.posX - cameraX) >> 10) + 0;
    int playerY = (player.posY - cameraY + 24) >> 10;
    // Each cell of the sprite's first part is held for 3 frames: with 4 cells, frameCounter 7
    // gives 7 % 12 / 3 = cell 2.
    int frame = frameCounter % (GameCanvas.sprites[30].partCellCounts[0] * 3) / 3;
    int rangeX = 48;
    int rangeY = 36;
    int y = 0;
    // Rows stop at the map's bottom or one tile past the canvas, and columns likewise, so a partly
    // visible last tile is still covered.
    for (int row = startRow; row < tileH && y < GameCanvas.canvasHeight + 12; row++, y += 12) {
      int rowBase = row % tileH * tileW;
      int x = 0;
      for (int col = startCol; col < tileW && x < GameCanvas.canvasWidth + 12; col++, x += 12) {
        // x - fineX is the tile's screen position, and the distance test compares it with the
        // player's screen position.
        if (tileFlagIdx(col + rowBase) == 1 && (6 == gameMode || !BattleScene.facingRight) && ((Math.abs(playerX - x + fineX) < rangeX && Math.abs(playerY - y + fineY) < rangeY) || 4 == gameMode || 6 == gameMode)) {
          GameCanvas.sprites[30].drawPart(g, 0, frame, x - fineX, y - fineY, 0);
        }
      }
    }
    g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
  }

  /**
   * Tells whether fixed-point x, taken in pixels, lies at least 4 tiles (48 px) inside the map's
   * left edge and more than 4 tiles from its right edge. With tileW 20, pixels 48 to 191 pass.
   */
  static boolean inMapX(int x) {
    if (x >> 10 < 48)
      return false;
    if (x >> 10 >= (tileW - 4) * 12)
      return false;
    else
      return true;
  }

  /**
   * Returns the flag bits of the tile at (x, y), or 1 for any position outside the map, so callers
   * see the edges like a flag-1 tile.
   */
  static byte tileFlagAt(int x, int y) {
    if (x >> 10 < 0)
      return 1;
    if (x >> 10 >= tileW * 12)
      return 1;
    int col = x / 12;
    int row = y / 12;
    if (col < 0 || col >= tileW)
      return 1;
    if (row < 0)
      return 1;
    if (row >= tileH)
      return 1;
    int index = tileW * row + col;
    // Takes bits 5 to 7 of the flag byte. The mask also clears the byte's sign extension, so 0xA3
    // gives 5.
    return (byte)(7 & (tileFlags[index] >> 5));
  }

  /**
   * Returns the same flag bits by map index, with 1 for any index outside the map. tileFlags must
   * match tileIds in length, as buildTileFlags makes it.
   */
  static byte tileFlagIdx(int index) {
    if (index < 0)
      return 1;
    if (index >= tileIds.length)
      return 1;
    else
      return (byte)(7 & (tileFlags[index] >> 5));
  }

  /**
   * Reads the stage's flag entry, currentStage*3+1 in pack "l", and rebuilds tileFlags from it.
   * Each stage uses entries 3n, 3n+1 and 3n+2 for its map, flags and objects.
   */
  static void loadTileBitmap() {
    Storage.open("l", 30, Renderer.rangeF);
    paletteBytes = Storage.readEntry(currentStage * 3 + 1);
    Storage.close();
    buildTileFlags();
  }

  /**
   * Looks up every map cell's flag byte by its tile id, skipping the entry's first 4 bytes. It
   * runs after resc so that tileFlags has one byte per scaled cell, and it always returns true.
   */
  static boolean buildTileFlags() {
    tileFlags = new byte[tileIds.length];
    for (int i = 0; i < tileIds.length; i++) {
      int tile = tileIds[i] & 0xff;
      tileFlags[i] = paletteBytes[tile + 4];
    }

    return true;
  }

  /**
   * Orders actors by teamId, then by posY within a team, which gives the draw order used by the
   * actor list.
   */
  static final int compareActors(Actor first, Actor second) {
    if (first.teamId != second.teamId)
      return first.teamId - second.teamId;
    else
      return first.posY - second.posY;
  }

  /**
   * Binary search of actors[0..actorCount) using compareActors. It returns a matching index if one
   * is found, and otherwise the first index whose actor sorts after the given one; inserting there
   * keeps the list sorted.
   */
  static final int findInsertIndex(Actor actor) {
    int low = 0;
    int high = actorCount - 1;
    while (low <= high) {
      int mid = low + high >> 1;
      int order = compareActors(actors[mid], actor);
      if (order < 0)
        low = mid + 1;
      else if (order > 0)
        high = mid - 1;
      else
        return mid;
    }
    return low;
  }

  /**
   * Inserts actor at its sorted place, registers it in the side list for its type (50, 70, 15 or
   * 16), and then recounts the on-screen enemies. It returns false for null or for a full list.
   * During updateActors the actor is only queued and true is returned; it joins the list, with its
   * side effects, when the queue is flushed.
   */
  static boolean addActor(Actor actor) {
    if (actor == null)
      return false;
    if (actorCount == 255)
      return false;
    if (buildingLists) {
      pendingAdds[pendingAddCount++] = actor;
      return true;
    }
    int index = findInsertIndex(actor);
    // Shifts the tail up one slot to open index.
    for (int n = actorCount; n > index; n--)
      actors[n] = actors[n - 1];

    actors[index] = actor;
    actorCount++;
    // A full side list rejects the actor silently, but the actor still stays in the main list.
    if (actor.typeId == 50)
      addAlly(actor);
    if (actor.typeId == 70)
      addEscortRecord(actor);
    if (actor.typeId == 15)
      addTrigger(actor);
    if (actor.typeId == 16)
      addShot(actor);
    recountEnemies();
    return true;
  }

  /**
   * Shifting down keeps the sort order. The matching side list is updated, and a type 60 actor
   * also clears BattleScene.turretRef.
   */
  static void removeActorAt(int index) {
    // The actor is read before the shift so that its side-list entries can be removed afterwards.
    Actor actor = actors[index];
    for (int n = index + 1; n < actorCount; n++)
      actors[n - 1] = actors[n];

    actorCount--;
    // The freed slot is cleared so that no stale reference stays past actorCount.
    actors[actorCount] = null;
    if (actor.typeId == 50)
      removeAlly(actor);
    if (actor.typeId == 70)
      removeEscortRecord(actor);
    if (actor.typeId == 15)
      removeTrigger(actor);
    if (actor.typeId == 16)
      removeShot(actor);
    if (60 == actor.typeId)
      BattleScene.mainActor = null;
  }

  /**
   * Removes actor by identity, returning false when it is not in the list.
   */
  static boolean removeActor(Actor actor) {
    for (int i = 0; i < actorCount; i++)
      if (actors[i] == actor) {
        removeActorAt(i);
        return true;
      }

    return false;
  }

  /**
   * Appends to the type 50 side list, up to 50, and raises BattleScene.chargeAmmo by one for each
   * actor accepted.
   */
  static boolean addAlly(Actor actor) {
    if (actor == null)
      return false;
    if (allyCount == 50)
      return false;
    allies[allyCount++] = actor;
    BattleScene.chargeAmmo++;
    recountEnemies();
    return true;
  }

  /**
   * Appends to the trigger list, which holds at most 2.
   */
  static boolean addTrigger(Actor actor) {
    if (actor == null)
      return false;
    if (triggerCount == 2)
      return false;
    triggers[triggerCount++] = actor;
    return true;
  }

  /**
   * Removes actor from the trigger list, shifting later entries down; returns false when it is
   * absent.
   */
  static boolean removeTrigger(Actor actor) {
    for (int i = 0; i < triggerCount; i++)
      if (triggers[i] == actor) {
        for (int j = i + 1; j < triggerCount; j++)
          triggers[j - 1] = triggers[j];

        triggerCount--;
        triggers[triggerCount] = null;
        return true;
      }

    return false;
  }

  /**
   * Appends to the type 16 list, which holds at most 5.
   */
  static boolean addShot(Actor actor) {
    if (actor == null)
      return false;
    if (bonusCount == 5)
      return false;
    bonuses[bonusCount++] = actor;
    return true;
  }

  /**
   * Removes actor from the type 16 list, shifting later entries down; returns false when it is
   * absent.
   */
  static boolean removeShot(Actor actor) {
    for (int i = 0; i < bonusCount; i++)
      if (bonuses[i] == actor) {
        for (int j = i + 1; j < bonusCount; j++)
          bonuses[j - 1] = bonuses[j];

        bonusCount--;
        bonuses[bonusCount] = null;
        return true;
      }

    return false;
  }

  /**
   * Appends a type 70 actor, up to 10, and counts it by params[1]: the values 0, 1 or 3, 2, and 4
   * or 5 each have a counter, and other values go in none. params[1] must not change while the
   * actor is listed, because removeEscortRecord lowers the counter chosen by its value at removal.
   */
  static boolean addEscortRecord(Actor actor) {
    if (actor == null)
      return false;
    if (escortCount == 10)
      return false;
    escorts[escortCount++] = actor;
    switch (actor.params[1]) {
      case 0:
        kind0Count++;
        break;

      case 1:
      case 3:
        kind13Count++;
        break;

      case 2:
        kind2Count++;
        break;

      case 4:
      case 5:
        kind45Count++;
        break;
    }
    return true;
  }

  /**
   * Removes actor from the type 70 list and lowers the counter that its params[1] selects.
   */
  static boolean removeEscortRecord(Actor actor) {
    for (int i = 0; i < escortCount; i++)
      if (escorts[i] == actor) {
        for (int j = i + 1; j < escortCount; j++)
          escorts[j - 1] = escorts[j];

        switch (actor.params[1]) {
          case 0:
            kind0Count--;
            break;

          case 1:
          case 3:
            kind13Count--;
            break;

          case 2:
            kind2Count--;
            break;

          case 4:
          case 5:
            kind45Count--;
            break;
        }
        escortCount--;
        escorts[escortCount] = null;
        return true;
      }

    return false;
  }

  /**
   * Unlinks a type 50 actor. When the actor has an owner and params[0] is not 1, 2 or 33, the
   * owner is flagged for removal and the link is cleared, even if the actor is not in the list.
   * Returns whether the actor was found.
   */
  static boolean removeAlly(Actor actor) {
    if (actor.owner != null && 33 != actor.params[0] && 1 != actor.params[0] && 2 != actor.params[0]) {
      actor.owner.removeFlag = true;
      actor.owner = null;
    }
    // Shifts the later entries down and recounts, so liveEnemies drops at once.
    for (int i = 0; i < allyCount; i++)
      if (allies[i] == actor) {
        for (int j = i + 1; j < allyCount; j++)
          allies[j - 1] = allies[j];

        allyCount--;
        allies[allyCount] = null;
        recountEnemies();
        return true;
      }

    return false;
  }

  /**
   * Reads object entry level*3+2 from pack "l" and keeps it in levelData for spawnLevelObjects. It
   * scales the map by the repeat bytes at offsets 4 and 5 and sets the camera limits from the
   * scaled size. loadb must have run first, since resc tiles tileIds.
   */
  static void loadLevel(int level) {
    Storage.open("l", 30, Renderer.rangeF);
    levelData = Storage.readEntry(level * 3 + 2);
    Storage.close();
    mapScaleX = DataReader.readUnsignedByte(levelData, 4);
    mapScaleY = DataReader.readUnsignedByte(levelData, 5);
    resc();
    mapW = tileW;
    mapH = tileH;
    // maxCamX is the right scroll limit in fixed point and is never below zero: mapW 40 at 240 px
    // wide gives (480-240) << 10 = 245760. Shift binds looser than minus, so the subtraction
    // happens first.
    maxCamX = 0 >= mapW * 12 - GameCanvas.canvasWidth << 10 ? 0 : mapW * 12 - GameCanvas.canvasWidth << 10;
    // The bottom limit keeps one extra tile off screen: mapH 100 at 260 px high gives
    // (1200-260-12) << 10 = 950272.
    maxCamY = mapH * 12 - GameCanvas.canvasHeight - 12 << 10;
    minCamX = 0;
    minCamY = 0;
    // World x of the view's right edge at full right scroll, and that edge's span from minCamX.
    rightLimit = maxCamX + (GameCanvas.canvasWidth << 10);
    viewRange = rightLimit - minCamX;
    maxCamY &= 0xfffffc00;
  }

  /**
   * Creates tile maps from the sprite pack for every flagged id not yet present. loadGroup fills
   * them afterwards, so it must run after this.
   */
  static void loadRange(int from, int to) {
    Storage.open("s", 56, Renderer.rangeB);
    // The pack stays open for the whole loop, so loadSpriteFile is told not to open or close it.
    for (int n = from; n < to; n++)
      if (spawnFlags[n] != -1 && GameCanvas.sprites[n] == null)
        loadSpriteFile(n, false, false);

    Storage.close();
  }

  /**
   * For each image entry n that the scan pass tied to a sprite slot, loads entry n of pack "i" as
   * that sprite's palette and lets Screens apply it. The pack is opened once around the loop.
   */
  static void loadGroup(int from, int to) {
    Storage.open("i", 56, Renderer.rangeC);
    for (int n = from; n < to; n++) {
      short sprite = spawnIds[n];
      if (sprite != -1) {
        loadSpriteFileEx(sprite, n, false);
        Screens.applyEntry(sprite);
      }
    }

    Storage.close();
  }

  /**
   * Resets the shared flags, timers and counters of GameCanvas, BattleScene, Actor, Combatant and
   * this class for a new stage, and allocates fresh actor lists and bullet rings.
   * spawnLevelObjects(true) depends on it, since addActor writes into these arrays.
   */
  static void resetGameState() {
    GameCanvas.waveIndex = 0;
    BattleScene.stageClear = false;
    Actor.cutsceneFlag = 45;
    Actor.windActive = false;
    Screens.updateAchievements();
    showTip = false;
    Combatant.warningShown = false;
    Combatant.alertShown = false;
    BattleScene.currentLevel = 0;
    gameOver = false;
    GameCanvas.flashTicks = 0;
    GameCanvas.flashId = 0;
    ropeEventActive = false;
    ropeLoop = false;
    enemyAlert = false;
    bossNear = false;
    GameCanvas.hardMode = false;
    GameCanvas.bossAlive = false;
    Actor.cutsceneIndex = -1;
    Actor.retreatAll = false;
    Actor.triggerFired = false;
    BattleScene.maxTargets = -1;
    BattleScene.beamLength = 0;
    BattleScene.autoPilot = false;
    BattleScene.chargeCounter = 0;
    BattleScene.chargeCount = 50;
    Actor.explosionActive = false;
    BattleScene.cooldownA = 0;
    BattleScene.cooldownB = 0;
    camVelX = 0;
    camVelY = 0;
    scrolledFlag = false;
    BattleScene.facingRight = true;
    BattleScene.pendingExit = false;
    Actor.levelEndReached = false;
    spawnDelay = 30;
    BattleScene.currentLevel = 0;
    BattleScene.chargeAmmo = 0;
    pendingEnd = false;
    stopAll = false;
    retreating = false;
    killBase = 0;
    bossTimer = 153;
    BattleScene.turnSpeed = 0;
    BattleScene.verticalSpeed = 0;
    BattleScene.cooldowns = new int[4];
    for (int i = 0; i < 4; i++)
      BattleScene.cooldowns[i] = 0;

    BattleScene.attackTimer = 0;
    BattleScene.savedLevel = 0;
    // These two helpers allocate pendingActors and the type 70 list.
    initActors();
    initPools();
    GameCanvas.createRadarImage();
    actorCount = 0;
    // Fixed capacities: 255 actors, 2 triggers, 5 type 16 actors, 50 type 50 actors and 64 queued
    // adds.
    actors = new Actor[255];
    triggerCount = 0;
    triggers = new Actor[2];
    bonusCount = 0;
    bonuses = new Actor[5];
    allyCount = 0;
    BattleScene.chargeAmmo = 0;
    allies = new Actor[50];
    cachedList = new Actor[10];
    for (int i = 0; i < 10; i++)
      cachedList[i] = null;

    pendingAddCount = 0;
    pendingAdds = new Actor[64];
    BattleScene.headIndex = 0;
    BattleScene.tailIndex = 0;
    BattleScene.fireDelay = 0;
    // Ring buffers of 54 and 54 slots for BattleScene and 70 for Combatant, each walked from tail
    // to head by checkScroll. Heads and tails start equal, which means empty.
    BattleScene.shotX = new int[54];
    BattleScene.activeShots = new boolean[54];
    BattleScene.shotY = new int[54];
    BattleScene.enemyHead = 0;
    BattleScene.enemyTail = 0;
    BattleScene.enemyX = new int[54];
    BattleScene.enemyAlive = new boolean[54];
    BattleScene.enemyY = new int[54];
    Combatant.bulletHead = 0;
    Combatant.bulletTail = 0;
    Combatant.bulletX = new int[70];
    Combatant.bulletActive = new boolean[70];
    Combatant.bulletHoming = new boolean[70];
    Combatant.bulletY = new int[70];
    Combatant.bulletDx = new int[70];
    Combatant.bulletDy = new int[70];
    BattleScene.damageTimer = BattleScene.maxHealth;
    BattleScene.score = 0;
    frameCounter = 0;
    keyA = false;
    keyB = false;
    scriptCue = true;
    hasBossRoom = false;
    hasTimedEvent = false;
    hasLevelExit = false;
    hasDecoy = false;
    hasShooter = false;
    bossReady = false;
    tipState = 0;
    flashing = false;
    dying = false;
    transitionTimer = 0;
    resetCounters();
  }

  /**
   * Sets cameraBias, the fixed-point distance from the camera top to the player, for the current
   * mode, plus a few mode-specific BattleScene values. Modes 0 and 5 keep the player near the
   * bottom, with a margin of at least 52 px or the plane sprite's height plus 12 (mode 0) or plus
   * 6 (mode 5). Modes 1 and 3 centre the player, mode 4 puts it two thirds down, and other modes
   * leave the bias unchanged. The sprites must be loaded first.
   */
  static void setStageOffset() {
    switch (gameMode) {
      case 0: {
        int margin = 52;
        int sprite;
        // Stage 9 uses sprite 4; other stages take the sprite from BattleScene.directionTable.
        if (9 == currentStage)
          sprite = 4;
        else
          sprite = BattleScene.directionTable[stageIndex];
        if (margin < GameCanvas.sprites[sprite].getHeight(0) + 12)
          margin = GameCanvas.sprites[sprite].getHeight(0) + 12;
        // Example at 260 px high with a 60 px sprite: the margin is 72, so the bias is (260 - 72)
        // << 10 = 192512.
        cameraBias = GameCanvas.canvasHeight - margin << 10;
        break;
      }

      case 1:
        BattleScene.chargeTimer = 0;
        Actor.markerActor = null;
        cameraBias = GameCanvas.canvasHeight / 2 << 10;
        BattleScene.heading = 0;
        break;

      case 3:
        cameraBias = GameCanvas.canvasHeight / 2 << 10;
        BattleScene.patience = 27;
        break;

      case 4:
        // At 260 px high this is 260 - 86 = 174 px, or 178176 in fixed point.
        cameraBias = GameCanvas.canvasHeight - GameCanvas.canvasHeight / 3 << 10;
        BattleScene.maxDescent = 5068;
        BattleScene.maxAscent = 5068;
        break;

      case 5: {
        // Mode 5 also sets bossReady, which makes updateFrame call checkBossRoom.
        bossReady = true;
        int margin = 52;
        if (margin < GameCanvas.sprites[BattleScene.directionTable[stageIndex]].getHeight(0) + 6)
          margin = GameCanvas.sprites[BattleScene.directionTable[stageIndex]].getHeight(0) + 6;
        cameraBias = GameCanvas.canvasHeight - margin << 10;
        break;
      }
    }
  }

  /**
   * Runs the camera routine for the current mode; modes without a case, such as 2, leave the
   * camera alone.
   */
  static void updateMode() {
    switch (gameMode) {
      case 0:
        centerCamera();
        break;

      case 1:
        updateFallPlayer();
        break;

      case 3:
        updateFallPlayer2();
        break;

      case 4:
        followPlayer();
        break;

      case 5:
        centerCamera();
        break;

      case 6:
        followBoss();
        break;
    }
  }

  /**
   * Allocates the 30-slot pending list and sets the start-of-stage wait values.
   */
  static void initActors() {
    pendCount = 0;
    pendingActors = new Actor[30];
    playerReady = true;
    transitionWait = 120;
    transitionMark = 0;
  }

  /**
   * Empties the type 70 list and its four counters.
   */
  static void initPools() {
    escortCount = 0;
    kind45Count = 0;
    kind0Count = 0;
    kind2Count = 0;
    kind13Count = 0;
    escorts = new Actor[10];
  }

  /**
   * Creates sprite slot index from entry index of pack "s". openPack and closePack let a caller
   * batch many loads inside one open pack, as loadRange does.
   */
  static void loadSpriteFile(int index, boolean openPack, boolean closePack) {
    if (openPack)
      Storage.open("s", 56, Renderer.rangeB);
    byte data[] = Storage.readEntry(index);
    GameCanvas.sprites[index] = new Sprite2();
    GameCanvas.sprites[index].load(data, 0);
    data = (byte[])null;
    if (closePack)
      Storage.close();
  }

  /**
   * Loads entry entry of pack "i" as the palette of sprite slot index, opening and closing the
   * pack only when usePack is true.
   */
  static void loadSpriteFileEx(int index, int entry, boolean usePack) {
    loadSpriteFileWith(index, entry, usePack, usePack);
  }

  static void loadSpriteFileWith(int index, int entry, boolean openPack, boolean closePack) {
    if (openPack)
      Storage.open("i", 56, Renderer.rangeC);
    byte data[] = Storage.readEntry(entry);
    // Slot index must already hold a sprite from loadSpriteFile.
    GameCanvas.sprites[index].loadPalette(data, 0, true);
    data = (byte[])null;
    if (closePack)
      Storage.close();
  }

  /**
   * Walks levelData in one of two passes. With spawn false it is a scan: it resets spawnFlags and
   * spawnIds, marks the sprite slots and image entries the objects need, sets the has* flags,
   * counts extra positions and allocates extraPos. With spawn true it creates the player,
   * combatants, zones and path actors, reads the path table, and links group members and children
   * to their leaders. Both passes must consume the same bytes for every record, or every later
   * record is misread.
   */
  static void spawnLevelObjects(boolean spawn, boolean countTargets) {
    // The object count is the byte at offset 6.
    int pos = 2;
    pos += 4;
    short count = DataReader.readUnsignedByte(levelData, pos);
    pos++;
    int pairIndex = 0;
    extraCount = 0;
    // Only the scan pass clears the tables; the spawn pass adds to them.
    if (!spawn) {
      for (int n = 0; n < 56; n++)
        spawnFlags[n] = -1;

      for (int n = 0; n < 56; n++)
        spawnIds[n] = -1;

    }
    Actor created[] = (Actor[])null;
    // created keeps each record's actor by record index, so the link pass can resolve leader and
    // holder indexes.
    if (spawn)
      created = new Actor[count];
    for (int index = 0; index < count; index++) {
      short kind = DataReader.readUnsignedByte(levelData, pos);
      pos++;
      // Positions are stored in tiles and converted to tile-centre pixels: tile 10 gives 126 px,
      // and x << 10 gives the fixed-point value 129024.
      short x = (short)(DataReader.readShort(levelData, pos) * 12 + 6);
      pos += 2;
      short y = (short)(DataReader.readShort(levelData, pos) * 12 + 6);
      pos += 2;
      short anim;
      short spriteId;
      short layer;
      // Kinds 100 to 121 have no anim, pair slot or layer bytes and get no sprite; every other
      // kind has four bytes here.
      if (kind >= 100 && kind <= 121) {
        anim = 0;
        spriteId = -1;
        layer = 49;
      } else {
        anim = DataReader.readUnsignedByte(levelData, pos);
        pos++;
        short pairSlot = DataReader.readUnsignedByte(levelData, pos);
        pos++;
        DataReader.readUnsignedByte(levelData, pos);
        pos++;
        layer = DataReader.readUnsignedByte(levelData, pos);
        pos++;
        // The pair slot picks the sprite and image from pairMapA; kind 0, the player, takes them
        // from activeTypes instead.
        pairIndex = pairSlot * 2;
        spriteId = 0 == kind ? activeTypes[0] : pairMapA[pairIndex];
        short imageId = 0 == kind ? activeTypes[1] : pairMapA[pairIndex + 1];
        // The player's sprite is not marked when spawnVariant is 4, the variant that creates the
        // player with no sprite.
        if (0 != kind || 4 != spawnVariant) {
          spawnFlags[spriteId] = 1;
          spawnIds[imageId] = spriteId;
        }
      }
      switch (kind) {
        case 0:
          // startY keeps the spawn row even when the player is placed elsewhere.
          startY = y << 10;
          if (spawn) {
            int planeSprite;
            switch (spawnVariant) {
              case 4:
                player = new BattleScene(x << 10, y << 10, -1, layer);
                planeSprite = -1;
                break;

              case 9:
                player = new BattleScene(x << 10, y << 10, 4, layer);
                planeSprite = 4;
                break;

              default:
                player = new BattleScene(x << 10, y << 10, BattleScene.directionTable[stageIndex], layer);
                planeSprite = BattleScene.directionTable[stageIndex];
                break;
            }
            Actor.setPlayer(player);
            player.findActorBySerial(0);
            // On resume the player starts at the saved y, and other objects are only created above
            // that line, at smaller y.
            if (BattleScene.stateSaved)
              player.posY = BattleScene.stepCounter2;
            // The camera is centred on the map x and set a fixed distance above the player before
            // the player is moved to the world's horizontal centre at the end of this block.
            cameraX = player.posX - (GameCanvas.canvasWidth / 2 << 10);
            cameraY = player.posY - 177152;
            setCamera(cameraX, cameraY);
            addActor(player);
            created[index] = player;
            // The hook actor sits a quarter of the canvas height above the player, pixel-aligned:
            // at 260 px high that is 266240 / 4 = 66560, which is 65 px.
            hookActor = new Actor(71, player.posX, player.posY - (camOffset / 4 & 0xfffffc00), 29, 102);
            hookActor.retargetDelay = 1;
            addActor(hookActor);
            player.motionEffect = new Effect(0, GameCanvas.sprites[18]);
            player.motionEffect.setAnim((short)2);
            if (1 == gameMode) {
              Actor.sharedEffect = new Effect(0, GameCanvas.sprites[35]);
              Actor.sharedEffect.setAnim((short)0);
              Actor.sharedEffect.setPosition(GameCanvas.canvasWidth / 2, GameCanvas.canvasHeight / 2);
              player.overlayEffect = new Effect(0, GameCanvas.sprites[31]);
              player.overlayEffect.setAnim((short)3);
            } else {
              player.overlayEffect = new Effect(0, GameCanvas.sprites[18]);
              player.overlayEffect.setAnim((short)2);
            }
            // Two scene actors with the same setup, one waypoint each, layered just above the
            // player. updateActors skips them in its loop and updates them after the player.
            Actor.cachedScene = new BattleScene(1, x << 10, y << 10, planeSprite, layer + 1, 1);
            Actor.cachedScene.params[0] = 8;
            Actor.cachedScene.params[3] = BattleScene.attackCount;
            Actor.cachedScene.params[4] = 18;
            Actor.cachedScene.params[2] = 2;
            Actor.cachedScene.waypointX = new int[1];
            Actor.cachedScene.waypointY = new int[1];
            Actor.cachedScene.waypointExtra = new int[1];
            Actor.cachedScene.waypointIndex = 0;
            Actor.cachedScene.motionEffect = new Effect(0, GameCanvas.sprites[18]);
            Actor.cachedScene.motionEffect.setAnim((short)2);
            Actor.cachedScene.overlayEffect = new Effect(0, GameCanvas.sprites[18]);
            Actor.cachedScene.overlayEffect.setAnim((short)2);
            Actor.savedScene = new BattleScene(1, x << 10, y << 10, planeSprite, layer + 1, 1);
            Actor.savedScene.params[0] = 8;
            Actor.savedScene.params[3] = BattleScene.attackCount;
            Actor.savedScene.params[4] = 18;
            Actor.savedScene.params[2] = 2;
            Actor.savedScene.waypointX = new int[1];
            Actor.savedScene.waypointY = new int[1];
            Actor.savedScene.waypointExtra = new int[1];
            Actor.savedScene.waypointIndex = 0;
            Actor.savedScene.motionEffect = new Effect(0, GameCanvas.sprites[18]);
            Actor.savedScene.motionEffect.setAnim((short)2);
            Actor.savedScene.overlayEffect = new Effect(0, GameCanvas.sprites[18]);
            Actor.savedScene.overlayEffect.setAnim((short)2);
            addActor(Actor.savedScene);
            addActor(Actor.cachedScene);
            // The horizontal start is the world's centre, whatever x the map gives.
            player.posX = worldW / 2;
          }
          break;

        case 40:
          // The resume test used by every kind: without a saved state all objects are created, and
          // with one only those above the saved y.
          if (spawn && (!BattleScene.stateSaved || y << 10 < BattleScene.stepCounter2)) {
            Actor actor = new Actor(kind, x << 10, y << 10, spriteId, layer);
            actor.setAnimIndex(anim);
            addActor(actor);
            created[index] = actor;
          }
          break;

        case 50:
        case 51:
        case 55:
        case 56:
          if (spawn && (!BattleScene.stateSaved || y << 10 < BattleScene.stepCounter2)) {
            // Combatant payload: a subtype, a 16-bit health, a weapon and a speed. Kinds 55 and 56
            // add a group size, a delay and a leader record index, and subtype-specific bytes
            // follow.
            short subKind = DataReader.readUnsignedByte(levelData, pos);
            pos++;
            int health = DataReader.readUnsignedShort(levelData, pos);
            pos += 2;
            short weapon = DataReader.readUnsignedByte(levelData, pos);
            pos++;
            short speed = DataReader.readUnsignedByte(levelData, pos);
            pos++;
            short groupSize = 0;
            short groupDelay = 0;
            int leaderIndex = 0;
            if (55 == kind || 56 == kind) {
              groupSize = DataReader.readUnsignedByte(levelData, pos);
              pos++;
              groupDelay = DataReader.readUnsignedByte(levelData, pos);
              pos++;
              leaderIndex = DataReader.readUnsignedShort(levelData, pos);
              pos += 2;
              // A group of n counts n-1 extra targets; the record's own target is added by its
              // subtype case.
              if (countTargets)
                GameCanvas.missionA += groupSize - 1;
            }
            Combatant monster = new Combatant(kind, x << 10, y << 10, spriteId, layer, subKind);
            // Kind 56 starts 12 px outside the world's side edge nearest to it.
            if (56 == kind)
              if (monster.posX > worldW / 2)
                monster.posX = worldW + 12288;
              else
                monster.posX = -12288;
            monster.params[1] = subKind;
            monster.params[0] = 0;
            monster.params[2] = health;
            monster.params[3] = health;
            monster.params[7] = weapon;
            monster.params[4] = 0;
            // Speed is stored in whole pixels and converted to fixed point. params[13] faces the
            // combatant toward the centre: -1 on the right half and 1 on the left.
            monster.params[5] = speed << 10;
            monster.params[12] = angleTable[pairIndex / 2];
            monster.params[11] = 0;
            monster.params[13] = monster.posX > worldW / 2 ? -1 : 1;
            if (55 == kind || 56 == kind) {
              monster.params[15] = groupSize;
              monster.params[16] = groupDelay;
              // The delay is scaled by 100/110 with a floor of 1: 10 becomes 9, and 1 becomes 0
              // and then 1.
              monster.params[16] = 1 >= monster.params[16] * 100 / 110 ? 1 : monster.params[16] * 100 / 110;
              monster.params[17] = leaderIndex;
              monster.params[18] = 0;
            }
            monster.motionEffect = new Effect(0, GameCanvas.sprites[18]);
            monster.motionEffect.setAnim((short)1);
            switch (subKind) {
              case 1:
              case 5:
              case 8:
              case 14:
              case 18:
              case 19:
              case 20:
              case 29: {
                // Subtypes 8 and 29 read a part count and build one child per part, taking
                // hitboxes from the second-to-last backwards. Hitbox byte 4 picks the child: 1
                // gives part kind 16 on sprite 22, 2 gives 17 on sprite 23, and anything else
                // gives 21 on sprite 26.
                if (subKind == 8 || 29 == subKind) {
                  monster.setAnimIndex(anim);
                  short partCount = DataReader.readUnsignedByte(levelData, pos);
                  pos++;
                  monster.children = new Actor[partCount];
                  int hitboxes[][] = monster.getHitboxes();
                  int hitboxCount = monster.getPolyCount();
                  for (int part = 0; part < partCount; part++) {
                    int partKind;
                    int partSprite;
                    if (1 == hitboxes[(hitboxCount - 2) - part][4]) {
                      partKind = 16;
                      partSprite = 22;
                    } else if (2 == hitboxes[(hitboxCount - 2) - part][4]) {
                      partKind = 17;
                      partSprite = 23;
                    } else {
                      partKind = 21;
                      partSprite = 26;
                    }
                    Actor child = new Combatant(50, x << 10, y << 10, partSprite, layer);
                    child.parent = monster;
                    child.motionEffect = new Effect(0, GameCanvas.sprites[18]);
                    child.motionEffect.setAnim((short)2);
                    child.params[2] = 80;
                    child.params[8] = 0;
                    child.params[9] = 0;
                    child.params[1] = partKind;
                    child.params[14] = 0;
                    monster.children[part] = child;
                  }

                  if (countTargets)
                    GameCanvas.missionE++;
                }
                // Subtype 5 gets one child 32 px below it; subtype 19 gets one at the
                // fourth-from-last hitbox.
                if (subKind == 5) {
                  monster.params[8] = 4;
                  monster.setAnimIndex(anim);
                  Actor child = new Combatant(50, x << 10, y << 10, 22, layer + 1);
                  child.parent = monster;
                  child.motionEffect = new Effect(0, GameCanvas.sprites[18]);
                  child.motionEffect.setAnim((short)2);
                  child.params[8] = 4;
                  child.params[6] = 0;
                  child.params[1] = 16;
                  child.params[14] = 0;
                  child.params[2] = 80;
                  child.posX = monster.posX;
                  child.posY = monster.posY + 32768;
                  monster.children = new Actor[1];
                  monster.children[0] = child;
                  if (countTargets)
                    GameCanvas.missionC++;
                }
                if (subKind == 19) {
                  monster.params[8] = 0;
                  monster.setAnimIndex(anim);
                  Actor child = new Combatant(50, x << 10, y << 10, 23, layer + 1);
                  child.parent = monster;
                  child.motionEffect = new Effect(0, GameCanvas.sprites[18]);
                  child.motionEffect.setAnim((short)2);
                  child.params[8] = 0;
                  child.params[6] = 0;
                  child.params[1] = 17;
                  child.params[14] = 0;
                  child.params[2] = 80;
                  int hitboxes[][] = monster.getHitboxes();
                  int hitboxCount = monster.getPolyCount();
                  child.posX = hitboxes[hitboxCount - 4][0];
                  child.posY = hitboxes[hitboxCount - 4][1];
                  monster.children = new Actor[1];
                  monster.children[0] = child;
                  if (countTargets)
                    GameCanvas.missionE++;
                }
                // startAtSpawn becomes 1 when the flag byte of subtypes 8, 29, 19 and 5 is
                // nonzero. The spawn point then becomes waypoint 0 and the points read from the
                // data follow it.
                int startAtSpawn = 0;
                if (monster.params[1] == 1 || monster.params[1] == 18) {
                  monster.params[6] = 54;
                  monster.setAnimIndex(0);
                  if (countTargets)
                    GameCanvas.missionA++;
                } else
                if (monster.params[1] == 14) {
                  monster.params[9] = 0;
                  if (countTargets)
                    GameCanvas.missionA++;
                } else
                if (8 == monster.params[1] || 29 == monster.params[1] || 19 == monster.params[1] || 5 == monster.params[1]) {
                  if (startAtSpawn == DataReader.readUnsignedByte(levelData, pos))
                    startAtSpawn = 0;
                  else
                    startAtSpawn = 1;
                  pos++;
                  // params[14] holds the record index of a holder, which the link pass resolves; 0
                  // means none.
                  monster.params[14] = DataReader.readUnsignedShort(levelData, pos);
                  pos += 2;
                } else
                if (20 == monster.params[1]) {
                  monster.params[6] = 54;
                  monster.setAnimIndex(0);
                  hasTimedEvent = true;
                }
                // A 16-bit field read and ignored in both passes.
                DataReader.readUnsignedShort(levelData, pos);
                pos += 2;
                // Each stored point is 5 bytes, a tile x, a tile y and one extra byte, converted
                // to tile-centre fixed point: tile (3, 4) becomes (43008, 55296).
                int pointCount = DataReader.readUnsignedByte(levelData, pos) + startAtSpawn;
                pos++;
                if (pointCount > 0) {
                  monster.waypointX = new int[pointCount];
                  monster.waypointY = new int[pointCount];
                  monster.waypointExtra = new int[pointCount];
                  if (startAtSpawn == 0) {
                    monster.waypointIndex = 0;
                    if (monster.params[1] != 20 && monster.params[1] != 1 && monster.params[1] != 18)
                      monster.params[9] = 0;
                  } else {
                    monster.params[9] = 1;
                    monster.waypointIndex = 1;
                    monster.waypointX[0] = monster.posX;
                    monster.waypointY[0] = monster.posY;
                  }
                  for (int point = startAtSpawn; point < pointCount; point++) {
                    monster.waypointX[point] = DataReader.readUnsignedShort(levelData, pos) * 12 + 6 << 10;
                    monster.waypointY[point] = DataReader.readUnsignedShort(levelData, pos + 2) * 12 + 6 << 10;
                    pos += 4;
                    monster.waypointExtra[point] = levelData[pos++] & 0xff;
                  }

                } else {
                  // With no points, waypointIndex -1 marks a combatant that has no path.
                  monster.waypointIndex = -1;
                }
                if (monster.params[1] == 14 && monster.waypointIndex >= 0) {
                  // Subtype 14 faces its first waypoint. The angle is rounded down to a multiple
                  // of 16 degrees and picks anim 10 plus angle/16, so 100 degrees gives 96 and
                  // anim 16.
                  monster.params[8] = (GameCanvas.atanDegrees(monster.waypointX[monster.waypointIndex] - monster.posX >> 10, monster.waypointY[monster.waypointIndex] - monster.posY >> 10) / 16 * 16) % 360;
                  monster.setAnimIndex(10 + monster.params[8] / 16);
                  monster.params[10] = monster.params[8];
                }
                break;
              }

              case 22:
              case 24:
              case 27:
              case 26:
                // One byte read and ignored in both passes.
                DataReader.readUnsignedByte(levelData, pos);
                pos++;
                if (22 == subKind || 24 == subKind) {
                  monster.weaponEffect = new Effect(0, GameCanvas.sprites[27]);
                  monster.weaponEffect.setAnim((short)0);
                  if (countTargets)
                    GameCanvas.missionB++;
                }
                if (27 == subKind || 26 == subKind) {
                  monster.params[10] = monster.posX;
                  monster.params[9] = monster.posY;
                  monster.params[5] = 0;
                  if (countTargets)
                    GameCanvas.missionA++;
                }
                // Subtypes 22 and 26 carry one child 32 px below them.
                if (22 == subKind || 26 == subKind) {
                  Actor child = new Combatant(50, x << 10, y << 10, 22, layer + 1);
                  child.parent = monster;
                  child.motionEffect = new Effect(0, GameCanvas.sprites[18]);
                  child.motionEffect.setAnim((short)2);
                  child.params[8] = 4;
                  child.params[6] = 54;
                  child.params[1] = 16;
                  child.params[14] = 0;
                  child.params[2] = 80;
                  child.posX = monster.posX;
                  child.posY = monster.posY + 32768;
                  monster.children = new Actor[1];
                  monster.children[0] = child;
                }
                monster.params[6] = 54;
                monster.setAnimIndex(0);
                break;

              case 2:
              case 6:
              case 9:
              case 15:
                // Subtype 6 reads one byte into params[8]; subtype 9 builds two children.
                if (6 == subKind) {
                  monster.params[8] = DataReader.readUnsignedByte(levelData, pos);
                  pos++;
                  if (countTargets)
                    GameCanvas.missionA++;
                } else
                if (9 == subKind) {
                  monster.children = new Actor[2];
                  for (int part = 0; part < 2; part++) {
                    Actor child = new Combatant(50, x << 10, y << 10, 22, layer);
                    child.parent = monster;
                    child.motionEffect = new Effect(0, GameCanvas.sprites[18]);
                    child.motionEffect.setAnim((short)2);
                    child.params[2] = 80;
                    child.params[8] = 0;
                    child.params[9] = 0;
                    child.params[1] = 16;
                    child.params[14] = 0;
                    monster.children[part] = child;
                  }

                  if (countTargets)
                    GameCanvas.missionA++;
                }
                monster.params[6] = 54;
                monster.setAnimIndex(0);
                break;

              case 4: {
                monster.setAnimIndex(anim);
                Actor child = new Combatant(50, x << 10, y << 10, 23, layer + 1);
                child.parent = monster;
                child.motionEffect = new Effect(0, GameCanvas.sprites[18]);
                child.motionEffect.setAnim((short)2);
                child.params[8] = 0;
                child.params[9] = 0;
                child.params[1] = 17;
                child.params[14] = 0;
                child.params[2] = 80;
                child.posX = monster.posX;
                child.posY = monster.posY + 32768;
                monster.children = new Actor[1];
                monster.children[0] = child;
                if (countTargets)
                  GameCanvas.missionC++;
                break;
              }

              case 12:
                monster.params[8] = 0;
                monster.params[9] = 0;
                // Subtypes 12, 13, 25 and 28 are moved to the world's horizontal centre, and 12,
                // 13 and 25 are also stored in BattleScene fields that other modes use.
                monster.posX = worldW / 2;
                BattleScene.cameraTarget = monster;
                monster.weaponEffect = new Effect(0, GameCanvas.sprites[16]);
                monster.weaponEffect.setAnim((short)0);
                break;

              case 13:
              case 25:
                scriptCue = true;
                monster.params[8] = 270;
                monster.params[9] = -1;
                if (13 == subKind) {
                  BattleScene.enemyTarget = monster;
                  monster.setAnimIndex(17);
                  monster.posX = worldW / 2;
                  break;
                }
                if (25 == subKind) {
                  monster.posX = worldW / 2;
                  monster.params[6] = 54;
                  monster.params[5] = 1;
                  BattleScene.anchor = monster;
                }
                break;

              case 16:
                monster.params[8] = 0;
                monster.params[9] = 0;
                monster.params[8] = 4;
                monster.params[6] = 54;
                monster.params[14] = 1;
                monster.setAnimIndex(anim);
                if (countTargets)
                  GameCanvas.missionD++;
                break;

              case 17:
                monster.params[8] = 0;
                monster.params[6] = 54;
                monster.params[14] = 0;
                if (countTargets)
                  GameCanvas.missionD++;
                break;

              case 28:
                monster.posX = worldW / 2;
                monster.waypointX = new int[1];
                monster.waypointY = new int[1];
                monster.waypointX[0] = monster.posX;
                monster.params[6] = 0;
                monster.waypointY[0] = 12288;
                monster.params[10] = 90;
                monster.params[9] = 130;
                // Two independent coin flips set params[14] and params[8] to 1 or -1. The mask
                // drops the sign, so % 2 gives 0 or 1.
                if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 2 > 0)
                  monster.params[14] = 1;
                else
                  monster.params[14] = -1;
                if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 2 > 0)
                  monster.params[8] = 1;
                else
                  monster.params[8] = -1;
                monster.weaponEffect = new Effect(0, GameCanvas.sprites[38]);
                monster.weaponEffect.setAnim((short)0);
                if (countTargets)
                  GameCanvas.missionA++;
                break;

              default:
                // Subtype 0 reads a 16-bit heading into params[8] and picks anim 10 plus its
                // octant. The exception is kind 50 on sheets 9 and 10, which uses anim 12 for
                // near-vertical headings: heading 90 on sheet 9 gives 12, while heading 200
                // elsewhere gives 10 + 4 = 14.
                if (0 == subKind) {
                  monster.params[8] = DataReader.readUnsignedShort(levelData, pos);
                  pos += 2;
                  int octant = monster.params[8] / 45;
                  if (50 == kind && 9 == monster.sheetId && monster.params[8] > 45 && monster.params[8] < 135)
                    monster.setAnimIndex(12);
                  else
                  if (50 == kind && 10 == monster.sheetId && monster.params[8] >= 68 && monster.params[8] <= 112)
                    monster.setAnimIndex(12);
                  else
                    monster.setAnimIndex(10 + octant);
                } else {
                  monster.setAnimIndex(0);
                }
                monster.params[6] = 54;
                if (countTargets)
                  GameCanvas.missionA++;
                break;
            }
            addActor(monster);
            created[index] = monster;
          } else {
            // Skip path for the scan pass and for records left out on resume. The same bytes are
            // passed over without building anything, while the needed sprites and has* flags are
            // marked.
            short subKind = DataReader.readUnsignedByte(levelData, pos);
            pos++;
            pos += 2;
            pos++;
            pos++;
            if (55 == kind || 56 == kind) {
              pos++;
              pos++;
              pos += 2;
            }
            // These subtypes share the waypoint layout. Subtypes 5 and 19 have a flag byte and a
            // link, 8 and 29 a part count, a flag and a link; all of them then have a 16-bit
            // field, a point count and 5 bytes per point.
            if (subKind == 14 || subKind == 1 || subKind == 20 || subKind == 18 || subKind == 5 || subKind == 8 || subKind == 29 || subKind == 19) {
              if (subKind == 5 || subKind == 19) {
                pos++;
                pos += 2;
              }
              if (subKind == 8 || 29 == subKind) {
                // More than two parts also needs sprites 26 and 27.
                if (DataReader.readUnsignedByte(levelData, pos) > 2) {
                  spawnFlags[26] = 1;
                  spawnIds[26] = 26;
                  spawnFlags[27] = 1;
                  spawnIds[27] = 27;
                }
                if (29 == subKind)
                  hasBossRoom = true;
                pos += 2;
                pos += 2;
              }
              DataReader.readUnsignedShort(levelData, pos);
              pos += 2;
              short pointCount = DataReader.readUnsignedByte(levelData, pos);
              pos++;
              pos += 5 * pointCount;
            } else
            if (subKind == 0) {
              pos += 2;
            } else
            if (subKind == 6) {
              pos++;
            } else
            if (27 == subKind || 26 == subKind) {
              hasRoundEnd = true;
              pos++;
            } else
            if (22 == subKind || 24 == subKind) {
              spawnFlags[27] = 1;
              spawnIds[27] = 27;
              pos++;
            } else
            if (12 == subKind) {
              hasDecoy = true;
              spawnFlags[16] = 1;
              spawnIds[16] = 16;
            } else
            if (28 == subKind) {
              spawnFlags[38] = 1;
              spawnIds[38] = 38;
            }
            // Subtypes that build children on sprites 23 or 22 mark those sprites too.
            if (29 == subKind || 8 == subKind || 19 == subKind || 4 == subKind) {
              spawnFlags[23] = 1;
              spawnIds[23] = 23;
            }
            if (29 == subKind || 8 == subKind || 5 == subKind) {
              spawnFlags[22] = 1;
              spawnIds[22] = 22;
            }
          }
          break;

        case 101:
        case 102:
        case 103:
        case 104:
        case 106:
        case 107:
        case 108:
        case 109:
        case 116:
        case 120:
          // Zone kinds carry a 16-bit width and height in tiles. Kind 106 sets exitY, and kinds
          // 101, 108, 109 and 116 add an extra position. Kind 120 marks a sprite in both passes,
          // and 109 does so in the scan pass.
          if (kind == 106)
            exitY = y << 10;
          else
          if (116 == kind || 101 == kind || 108 == kind || 109 == kind) {
            // The spawn pass writes into extraPos, which only the scan pass allocates, so the scan
            // must run first with the same data.
            if (spawn) {
              extraPos[extraCount] = y << 10;
              extraCount++;
            } else {
              extraCount++;
            }
          } else
          if (kind == 120) {
            spawnFlags[33] = 1;
            spawnIds[33] = 33;
          }
          if (101 == kind)
            hasScriptStart = true;
          if (!spawn && 109 == kind) {
            spawnFlags[36] = 1;
            spawnIds[36] = 36;
          }
          if (spawn && (!BattleScene.stateSaved || y << 10 < BattleScene.stepCounter2)) {
            int zoneLayer = -1;
            if (kind == 120 || kind == 116)
              zoneLayer = 50;
            Actor zone = new Actor(kind, x << 10, y << 10, -1, zoneLayer, 0);
            zone.params[1] = DataReader.readUnsignedShort(levelData, pos) * 12;
            pos += 2;
            zone.params[2] = DataReader.readUnsignedShort(levelData, pos) * 12;
            pos += 2;
            // The zone height is at least maxSlot1x + 2, so loadPathTable must have run for this
            // floor to apply.
            zone.params[2] = zone.params[2] >= maxSlot1x + 2 ? zone.params[2] : maxSlot1x + 2;
            addActor(zone);
            // These kinds start with params[3] at -1.
            if (101 == kind || 103 == kind || 107 == kind || 109 == kind || 116 == kind)
              zone.params[3] = -1;
            created[index] = zone;
          } else {
            pos += 4;
          }
          break;

        case 117:
          if (spawn && (!BattleScene.stateSaved || y << 10 < BattleScene.stepCounter2)) {
            // Kind 117 becomes BattleScene.mainActor and reads 7 bytes: two sizes, two bytes
            // scaled by 100/110, and one more byte.
            Actor turret = new Actor(kind, x << 10, y << 10, -1, -1, 0);
            BattleScene.mainActor = turret;
            turret.params[1] = DataReader.readUnsignedShort(levelData, pos) * 12;
            pos += 2;
            turret.params[2] = DataReader.readUnsignedShort(levelData, pos) * 12;
            pos += 2;
            turret.params[2] = turret.params[2] >= maxSlot1x + 2 ? turret.params[2] : maxSlot1x + 2;
            turret.params[4] = levelData[pos++] & 0xff;
            turret.params[5] = levelData[pos++] & 0xff;
            turret.params[4] = turret.params[4] * 100 / 110;
            turret.params[5] = turret.params[5] * 100 / 110;
            turret.params[6] = levelData[pos++] & 0xff;
            addActor(turret);
            created[index] = turret;
          } else {
            // The scan pass skips the 7 bytes and marks sprite 15 and hasLevelExit.
            pos += 7;
            spawnFlags[15] = 1;
            spawnIds[15] = 15;
            hasLevelExit = true;
          }
          break;

        case 118:
          if (spawn && (!BattleScene.stateSaved || y << 10 < BattleScene.stepCounter2)) {
            Actor shooter = new Actor(kind, x << 10, y << 10, -1, -1, 0);
            shooter.params[1] = DataReader.readUnsignedShort(levelData, pos) * 12;
            pos += 2;
            shooter.params[2] = DataReader.readUnsignedShort(levelData, pos) * 12;
            pos += 2;
            shooter.params[2] = shooter.params[2] >= maxSlot1x + 2 ? shooter.params[2] : maxSlot1x + 2;
            shooter.params[4] = DataReader.readUnsignedShort(levelData, pos);
            pos += 2;
            shooter.params[3] = -1;
            addActor(shooter);
            created[index] = shooter;
            // Each kind 118 adds 3 targets.
            if (countTargets)
              GameCanvas.missionA += 3;
          } else {
            spawnFlags[20] = 1;
            spawnIds[20] = 20;
            spawnFlags[39] = 1;
            spawnIds[39] = 39;
            hasShooter = true;
            pos += 6;
          }
          break;

        case 119:
          if (spawn && (!BattleScene.stateSaved || y << 10 < BattleScene.stepCounter2)) {
            Actor holder = new Actor(kind, x << 10, y << 10, -1, -1, 0);
            holder.params[1] = DataReader.readUnsignedShort(levelData, pos) * 12;
            pos += 2;
            holder.params[2] = DataReader.readUnsignedShort(levelData, pos) * 12;
            pos += 2;
            holder.params[2] = holder.params[2] >= maxSlot1x + 2 ? holder.params[2] : maxSlot1x + 2;
            holder.params[4] = 0;
            // A holder for up to 10 linked combatants, with params[4] as the fill count.
            holder.children = new Actor[10];
            addActor(holder);
            created[index] = holder;
          } else {
            pos += 4;
          }
          break;

        case 121:
          if (spawn && (!BattleScene.stateSaved || y << 10 < BattleScene.stepCounter2)) {
            Actor zone = new Actor(kind, x << 10, y << 10, -1, -1, 0);
            zone.params[1] = DataReader.readUnsignedShort(levelData, pos) * 12;
            pos += 2;
            zone.params[2] = DataReader.readUnsignedShort(levelData, pos) * 12;
            pos += 2;
            zone.params[2] = zone.params[2] >= maxSlot1x + 2 ? zone.params[2] : maxSlot1x + 2;
            zone.params[3] = -1;
            zone.params[4] = levelData[pos] & 0xff;
            pos++;
            zone.params[5] = DataReader.readUnsignedShort(levelData, pos);
            pos += 2;
            addActor(zone);
            created[index] = zone;
          } else {
            pos += 7;
          }
          break;

        default:
          if (spawn && (!BattleScene.stateSaved || y << 10 < BattleScene.stepCounter2)) {
            Actor actor = new Actor(kind, x << 10, y << 10, spriteId, layer);
            actor.setAnimIndex(anim);
            addActor(actor);
            created[index] = actor;
          }
          break;
      }
    }

    // Path table, spawn pass only. Each path has a kind, a start tile, a range, a length, an end
    // trigger, three parameter bytes, a point list and a command list, and one path actor is added
    // per path.
    if (spawn) {
      pathCount = levelData[pos++];
      Actor.cutsceneLengths = new short[pathCount];
      Actor.cutsceneEndTriggers = new short[pathCount];
      Actor.cutscenePointsX = new int[pathCount][];
      Actor.cutscenePointsY = new int[pathCount][];
      Actor.cutsceneEvents = new int[pathCount][][];
      for (int path = 0; path < pathCount; path++) {
        short pathKind = (short)(levelData[pos++] & 0xff);
        short startX = (short)(DataReader.readUnsignedShort(levelData, pos) * 12 + 6);
        pos += 2;
        short startY = (short)(DataReader.readUnsignedShort(levelData, pos) * 12 + 6);
        pos += 2;
        int rangeX = DataReader.readUnsignedShort(levelData, pos) * 12;
        pos += 2;
        int rangeY = DataReader.readUnsignedShort(levelData, pos) * 12;
        pos += 2;
        Actor.cutsceneLengths[path] = DataReader.readShort(levelData, pos);
        pos += 2;
        Actor.cutsceneEndTriggers[path] = DataReader.readShort(levelData, pos);
        pos += 2;
        Actor pathActor = new Actor(pathKind, startX << 10, startY << 10, -1, -1, 10);
        pathActor.params[1] = rangeX;
        pathActor.params[2] = rangeY;
        pathActor.params[2] = pathActor.params[2] >= maxSlot1x + 2 ? pathActor.params[2] : maxSlot1x + 2;
        pathActor.params[3] = path;
        pathActor.params[4] = DataReader.readUnsignedByte(levelData, pos);
        pos++;
        pathActor.params[5] = DataReader.readUnsignedByte(levelData, pos);
        pos++;
        pathActor.params[6] = DataReader.readUnsignedByte(levelData, pos);
        pos++;
        addActor(pathActor);
        int pointCount = levelData[pos++] & 0xff;
        Actor.cutscenePointsX[path] = new int[pointCount];
        Actor.cutscenePointsY[path] = new int[pointCount];
        for (int point = 0; point < pointCount; point++) {
          Actor.cutscenePointsX[path][point] = DataReader.readShort(levelData, pos) << 10;
          pos += 2;
          Actor.cutscenePointsY[path][point] = DataReader.readShort(levelData, pos) << 10;
          // Each point is 5 bytes: a signed x, a signed y, and then one byte that is skipped.
          pos += 3;
        }

        // Commands are 3 bytes, a type and a signed value; type 10 adds two more signed values and
        // sets scriptCue. Each command gets room for 6 ints.
        int commandCount = levelData[pos++] & 0xff;
        Actor.cutsceneEvents[path] = new int[commandCount][6];
        for (int command = 0; command < commandCount; command++) {
          int script[] = Actor.cutsceneEvents[path][command];
          script[0] = DataReader.readUnsignedByte(levelData, pos);
          pos++;
          script[1] = DataReader.readShort(levelData, pos);
          pos += 2;
          switch (script[0]) {
            case 10:
              script[2] = DataReader.readShort(levelData, pos);
              pos += 2;
              script[3] = DataReader.readShort(levelData, pos);
              pos += 2;
              scriptCue = true;
              break;
          }
        }

      }

    }
    // Link pass. Kinds 55 and 56 are appended to their leader's children, using the leader's
    // params[4] as the fill count. Combatants with a holder index go into a type 119 holder, or
    // are placed around a type 50 subtype 29 combatant. The referenced record must exist and have
    // room in its children array.
    if (spawn) {
      int linkedCount = 0;
      for (int n = 0; n < count; n++) {
        Actor actor = created[n];
        if (null != actor) {
          if (55 == actor.typeId || 56 == actor.typeId) {
            Actor leader = created[actor.params[17]];
            leader.children[leader.params[4]] = actor;
            leader.params[4]++;
          } else
          if (50 == actor.typeId && (5 == actor.params[1] || 8 == actor.params[1] || 29 == actor.params[1] || 19 == actor.params[1]) && actor.params[14] > 0) {
            Actor holder = created[actor.params[14]];
            if (119 == holder.typeId) {
              holder.children[holder.params[4]] = actor;
              holder.params[4]++;
              actor.params[4] = 2;
            } else
            if (50 == holder.typeId && 29 == holder.params[1]) {
              // The first linked part sits 48 px left of the world centre and every later one 48
              // px right, aligned in y by the two sprite heights. linkedCount is shared by all
              // holders.
              linkedCount++;
              if (1 == linkedCount)
                actor.posX = worldW / 2 - 49152;
              else
                actor.posX = worldW / 2 + 49152;
              actor.posY = holder.posY + ((GameCanvas.sprites[12].getCellHeight(3, 0) - GameCanvas.sprites[24].getCellHeight(12, 0)) << 10);
              actor.waypointX[0] = actor.posX;
              actor.waypointY[0] = -147456;
              actor.params[5] = 844;
            }
          }
        }
      }

    } else {
      // Scan pass only: the array is sized here so that the spawn pass can fill it.
      extraPos = new int[extraCount];
    }
  }

  /**
   * Drops every actor, side list, bullet ring and BattleScene or Actor reference held for the
   * stage, then asks for garbage collection. resetGameState must run before actors are added
   * again.
   */
  static void clearLevel() {
    for (int i = 0; i < actorCount; i++)
      actors[i] = null;

    for (int i = 0; i < maxActors; i++)
      actorCache[i] = null;

    actorCount = 0;
    actors = null;
    Actor.sharedEffect = null;
    Actor.cachedScene = null;
    Actor.savedScene = null;
    Actor.currentCutscene = null;
    Actor.focusActor = null;
    Actor.player = null;
    hookActor = null;
    player = null;
    allyCount = 0;
    BattleScene.chargeAmmo = 0;
    allies = null;
    pendCount = 0;
    pendingActors = null;
    triggerCount = 0;
    triggers = null;
    bonusCount = 0;
    bonuses = null;
    cachedList = null;
    escortCount = 0;
    kind45Count = 0;
    kind0Count = 0;
    kind2Count = 0;
    kind13Count = 0;
    escorts = null;
    BattleScene.cameraTarget = null;
    BattleScene.mainActor = null;
    BattleScene.enemyTarget = null;
    BattleScene.anchor = null;
    pendingAddCount = 0;
    pendingAdds = null;
    sortedCount = 0;
    Combatant.bulletHoming = null;
    Combatant.bulletX = null;
    Combatant.bulletActive = null;
    Combatant.bulletY = null;
    Combatant.bulletDx = null;
    Combatant.bulletDy = null;
    BattleScene.activeShots = null;
    BattleScene.shotX = null;
    BattleScene.shotY = null;
    BattleScene.enemyAlive = null;
    BattleScene.enemyX = null;
    BattleScene.enemyY = null;
    System.gc();
  }

  /**
   * Ends a stage: resets the sounds, frees the map, the level data and the actors, and frees the
   * sprites this stage loaded plus a fixed set of shared slots. It reads spawnFlags, so it must
   * run before the next scan pass resets them.
   */
  static void releaseLevel() {
    Renderer.stopSounds(true);
    Renderer.playSound(32769);
    Renderer.playSound(32773);
    Renderer.setSoundEnabledDefault(Screens.selectedMode == 1 || Screens.selectedMode == 3, Screens.selectedMode == 2 || Screens.selectedMode == 3);
    relb();
    levelData = null;
    clearLevel();
    for (int i = 0; i < 56; i++)
      if (spawnFlags[i] == 1 && GameCanvas.sprites[i] != null) {
        GameCanvas.sprites[i].palette = null;
        GameCanvas.sprites[i] = null;
      }

    GameCanvas.sprites[8] = null;
    GameCanvas.sprites[32] = null;
    GameCanvas.sprites[31] = null;
    GameCanvas.sprites[18] = null;
    GameCanvas.sprites[19] = null;
    GameCanvas.sprites[28] = null;
    GameCanvas.sprites[29] = null;
    GameCanvas.sprites[30] = null;
    GameCanvas.sprites[34] = null;
    GameCanvas.sprites[52] = null;
    GameCanvas.sprites[53] = null;
    GameCanvas.sprites[55] = null;
    GameCanvas.sprites[35] = null;
    GameCanvas.sprites[42] = null;
    cleanupDone = false;
    System.gc();
  }

  /**
   * Reads the seven entries of pack "p" into groupSizes, groupRects and groupOffsets, tracking
   * minimum and maximum values over all 21 records.
   */
  static void loadPathTable() {
    groupSizes = new short[7];
    groupRects = new short[7][3][6];
    groupOffsets = new int[7][3];
    Storage.open("p", 7, Renderer.rangeD);
    for (int group = 0; group < 7; group++) {
      int pos = 0;
      byte data[] = Storage.readEntry(0 + group);
      groupSizes[group] = DataReader.readUnsignedByte(data, pos);
      pos++;
      for (int k = 0; k < 3; k++) {
        for (int slot = 0; slot < 6; slot++) {
          groupRects[group][k][slot] = DataReader.readUnsignedByte(data, pos);
          pos++;
        }

        groupOffsets[group][k] = DataReader.readInt(data, pos);
        pos += 4;
        // The first record (group 0, record 0) seeds each minimum and maximum, and later records
        // only move them.
        if (((0 == group) && (0 == k)) || (minBoxSum > groupRects[group][k][0] + groupRects[group][k][1] + groupRects[group][k][2]))
          minBoxSum = groupRects[group][k][0] + groupRects[group][k][1] + groupRects[group][k][2];
        if (((0 == group) && (0 == k)) || (minSlot3 > groupRects[group][k][3]))
          minSlot3 = groupRects[group][k][3];
        if (((0 == group) && (0 == k)) || (minSlot4 > groupRects[group][k][4]))
          minSlot4 = groupRects[group][k][4];
        if (((0 == group) && (0 == k)) || (minSlot5 > groupRects[group][k][5]))
          minSlot5 = groupRects[group][k][5];
        if (((0 == group) && (0 == k)) || (maxBoxSum < groupRects[group][k][0] + groupRects[group][k][1] + groupRects[group][k][2]))
          maxBoxSum = groupRects[group][k][0] + groupRects[group][k][1] + groupRects[group][k][2];
        // Byte 1 is scaled in integer steps by 12 * 110 / 100 / 16: 20 gives 240, then 26400, then
        // 264, then 16.
        if (((0 == group) && (0 == k)) || (maxSlot1x < groupRects[group][k][1] * 12 * 110 / 100 / 16))
          maxSlot1x = groupRects[group][k][1] * 12 * 110 / 100 / 16;
        if (((0 == group) && (0 == k)) || (maxSlot3 < groupRects[group][k][3]))
          maxSlot3 = groupRects[group][k][3];
        if (((0 == group) && (0 == k)) || (maxSlot4 < groupRects[group][k][4]))
          maxSlot4 = groupRects[group][k][4];
        if (((0 == group) && (0 == k)) || (maxSlot5 < groupRects[group][k][5]))
          maxSlot5 = groupRects[group][k][5];
      }

    }

    Storage.close();
  }

  static void resetCounters() {
    GameCanvas.shotCount = 0;
    GameCanvas.scoreA = 0;
    GameCanvas.scoreB = 0;
    GameCanvas.scoreC = 0;
    GameCanvas.scoreD = 0;
    GameCanvas.scoreF = 0;
    GameCanvas.scoreG = 0;
    GameCanvas.scoreH = 0;
    GameCanvas.scoreE = 0;
    GameCanvas.soundOn = false;
  }

  /**
   * Clamps to the camera limits and clears the low 10 bits. The maximum test runs last, so when a
   * short map makes maxCamY smaller than minCamY, the maximum wins.
   */
  static void setCamera(int x, int y) {
    if (x < minCamX)
      x = minCamX;
    if (x > maxCamX)
      x = maxCamX;
    if (y < minCamY)
      y = minCamY;
    if (y > maxCamY)
      y = maxCamY;
    cameraX = x;
    cameraY = y;
    cameraX &= 0xfffffc00;
    cameraY &= 0xfffffc00;
  }

  /**
   * Stops the stage's sound unless everything is stopped or the transition is on its last frame.
   * keyA and keyB pick their own id first. Otherwise stages 0, 3 and 7 share one id, stages 1, 5
   * and 8 another, stages 2, 6 and 9 a third, and stage 4 has its own.
   */
  static void applyStageKeys() {
    if (stopAll || 1 == transitionTimer)
      return;
    if (keyA) {
      Renderer.stopSoundId(32768);
      return;
    }
    if (keyB) {
      Renderer.stopSoundId(32775);
      return;
    }
    switch (currentStage) {
      case 0:
        Renderer.stopSoundId(32770);
        break;

      case 1:
        Renderer.stopSoundId(32771);
        break;

      case 2:
        Renderer.stopSoundId(32772);
        break;

      case 3:
        Renderer.stopSoundId(32770);
        break;

      case 4:
        Renderer.stopSoundId(32774);
        break;

      case 5:
        Renderer.stopSoundId(32771);
        break;

      case 6:
        Renderer.stopSoundId(32772);
        break;

      case 7:
        Renderer.stopSoundId(32770);
        break;

      case 8:
        Renderer.stopSoundId(32771);
        break;

      case 9:
        Renderer.stopSoundId(32772);
        break;
    }
  }

  /**
   * Only when Screens.selectedMode is 1: it stops whichever of two ids is playing, checked in
   * order, or else the stage id through applyStageKeys.
   */
  static void handleKeys() {
    if (Screens.selectedMode == 1)
      if (Renderer.isSoundPlaying(32777)) {
        Renderer.stopSoundId(32777);
      } else
      if (Renderer.isSoundPlaying(32776)) {
        Renderer.stopSoundId(32776);
      } else {
        applyStageKeys();
      }
  }

  static void handleMiddleKeys() {
    if (Screens.selectedMode == 2)
      return;
  }

  /**
   * Called by the transition, rope and end code just before a new wave or state starts.
   */
  static void handleAllKeys() {
    handleKeys();
    handleMiddleKeys();
  }

  /**
   * Plays the sound set for the current stage; stage 4 plays a single id and stage 9 a different
   * mix.
   */
  static void releaseStageKeys() {
    switch (currentStage) {
      case 0:
        Renderer.playSound(32768);
        Renderer.playSound(32770);
        Renderer.playSound(32776);
        Renderer.playSound(32777);
        break;

      case 1:
        Renderer.playSound(32768);
        Renderer.playSound(32771);
        Renderer.playSound(32776);
        Renderer.playSound(32777);
        break;

      case 2:
        Renderer.playSound(32768);
        Renderer.playSound(32772);
        Renderer.playSound(32776);
        Renderer.playSound(32777);
        break;

      case 3:
        Renderer.playSound(32768);
        Renderer.playSound(32770);
        Renderer.playSound(32776);
        Renderer.playSound(32777);
        break;

      case 4:
        Renderer.playSound(32774);
        break;

      case 5:
        Renderer.playSound(32768);
        Renderer.playSound(32771);
        Renderer.playSound(32776);
        Renderer.playSound(32777);
        break;

      case 6:
        Renderer.playSound(32768);
        Renderer.playSound(32772);
        Renderer.playSound(32776);
        Renderer.playSound(32777);
        break;

      case 7:
        Renderer.playSound(32768);
        Renderer.playSound(32770);
        Renderer.playSound(32776);
        Renderer.playSound(32777);
        break;

      case 8:
        Renderer.playSound(32768);
        Renderer.playSound(32771);
        Renderer.playSound(32776);
        Renderer.playSound(32777);
        break;

      case 9:
        Renderer.playSound(32772);
        Renderer.playSound(32775);
        Renderer.playSound(32776);
        Renderer.playSound(32777);
        break;
    }
  }

  /**
   * Requests the stage's sound with a -1 argument, under the same guards and selection as
   * applyStageKeys.
   */
  static void releaseStageKeysAlt() {
    if (stopAll || 1 == transitionTimer)
      return;
    if (keyA) {
      Renderer.requestSound(32768, -1);
      return;
    }
    if (keyB) {
      Renderer.requestSound(32775, -1);
      return;
    }
    switch (currentStage) {
      case 0:
        Renderer.requestSound(32770, -1);
        break;

      case 1:
        Renderer.requestSound(32771, -1);
        break;

      case 2:
        Renderer.requestSound(32772, -1);
        break;

      case 3:
        Renderer.requestSound(32770, -1);
        break;

      case 4:
        Renderer.requestSound(32774, -1);
        break;

      case 5:
        Renderer.requestSound(32771, -1);
        break;

      case 6:
        Renderer.requestSound(32772, -1);
        break;

      case 7:
        Renderer.requestSound(32770, -1);
        break;

      case 8:
        Renderer.requestSound(32771, -1);
        break;

      case 9:
        Renderer.requestSound(32772, -1);
        break;
    }
  }

  /**
   * Eases the camera toward (x, y). It clamps the target, keeps a quarter of the old position and
   * three quarters of the target, adds the shake impulse, and snaps to whole pixels. Example: an
   * old value of 0 and a target of 102400 give 76800.
   */
  static void moveCamera(int x, int y) {
    // While retreating, the vertical position is pinned to cameraTarget, which processTransitions
    // stored.
    if (retreating)
      y = cameraTarget;
    if (retreating)
      cameraY = cameraTarget;
    if (x < minCamX)
      x = minCamX;
    if (x > maxCamX)
      x = maxCamX;
    if (y < minCamY)
      y = minCamY;
    if (y > maxCamY)
      y = maxCamY;
    cameraX = (4 * cameraX + 12 * x) >> 4;
    cameraY = (4 * cameraY + 12 * y) >> 4;
    cameraX += camVelX;
    cameraY += camVelY;
    // -(2v) >> 2 halves the impulse and flips its sign: 12288 becomes -6144, then 3072, then
    // -1536, and small values reach 0.
    camVelX = -(2 * camVelX) >> 2;
    camVelY = -(2 * camVelY) >> 2;
    cameraX &= 0xfffffc00;
    cameraY &= 0xfffffc00;
  }

  /**
   * One game tick. It records the previous camera and lets processTransitions consume the tick if
   * it needs to. It then runs the current mode's movement and actor updates, then the bullets, and
   * finally stores the player's y in BattleScene.prevY.
   */
  static void updateFrame() {
    scrollLock = false;
    prevCamX = cameraX;
    prevCamY = cameraY;
    // processTransitions returns true on the tick where it ends the stage or starts the retreat,
    // and the rest of the tick is then skipped.
    if (processTransitions())
      return;
    frameCounter++;
    switch (gameMode) {
      case 0:
      case 5:
        updateStageState();
        updateActors();
        GameCanvas.updateHoldTimers();
        if (bossReady)
          checkBossRoom();
        break;

      case 1:
        flyPlayer();
        updateActors();
        // Mode 1 ends when BattleScene.xReserved is zero or on the one frame where frameCounter
        // equals speedTicks.
        if (BattleScene.chargeAmmo != 0 && frameCounter != speedTicks)
          break;
        pendingEnd = true;
        break;

      case 3:
        followPlayerSimple();
        updateActors();
        break;

      case 4:
        followPlayer2();
        updateActors();
        break;

      case 6:
        followBossRoom();
        updateActors();
        GameCanvas.updateHoldTimers();
        break;
    }
    GameCanvas.updateBullets();
    BattleScene.prevY = Actor.player.posY;
  }

  /**
   * Runs the stage-end countdown. pendingEnd starts it at 36 frames, or at 2 on stage 9. At 2 the
   * end wave and sound start and the timer drops to 1. At 1, stages 4 and 9 end at once, and other
   * stages start the retreat by setting stopAll, the autopilot and retreating. Starting from 36,
   * the wave comes 34 ticks later and the finish one tick after that.
   */
  static boolean processTransitions() {
    if (transitionTimer == 2) {
      if (!bossReady) {
        if (currentStage == 1 || currentStage == 4 || currentStage == 5) {
          if (currentStage == 4 && 5000 > BattleScene.score) {
            GameCanvas.startWave(198, 1, 0);
            handleAllKeys();
            Renderer.requestSound(32777, 1);
          } else {
            GameCanvas.startWave(168 + (currentStage - 1), 0, 0);
            handleAllKeys();
            Renderer.requestSound(32776, 1);
          }
        } else {
          GameCanvas.startWave(168 + (currentStage - 1), 1, 0);
          handleAllKeys();
          Renderer.requestSound(32776, 1);
        }
      } else {
        GameCanvas.startWave(152, 1, 0);
        handleAllKeys();
        Renderer.requestSound(32776, 1);
      }
    } else
    if (transitionTimer == 1) {
      transitionTimer = 0;
      // Stage 4 with fewer than 5000 points goes to state 85 instead of calling endStage.
      if (currentStage == 4 || currentStage == 9) {
        if (currentStage == 4 && 5000 > BattleScene.score)
          GameCanvas.setState(85);
        else
          endStage();
        return true;
      }
      // Retreat: the camera's y is frozen through cameraTarget, and the autopilot takes the player
      // toward its current x.
      stopAll = true;
      BattleScene.autoPilot = true;
      BattleScene.maxTargets = -1;
      BattleScene.menuState = 0;
      BattleScene.targetY = player.posX;
      BattleScene.autoCameraY = -49152;
      retreating = true;
      cameraTarget = cameraY;
      BattleScene.sortTargets();
      return true;
    }
    if (transitionTimer > 0)
      transitionTimer--;
    // A new countdown starts only once the previous one has run out.
    if (pendingEnd && transitionTimer <= 0) {
      if (currentStage == 9)
        transitionTimer = 2;
      else
        transitionTimer = 36;
      BattleScene.sortTargets();
      pendingEnd = false;
    }
    return false;
  }

  /**
   * Acts when retreating is set, stopAll is not, and enough kills have been counted since
   * killBase. It ends the retreat, resets the kill counters and clears the group combatants on
   * screen. If no type 100 actor remains, it sets params[4] to 1 on the type 106 actor, which must
   * then exist.
   */
  static void checkBossRoom() {
    if (retreating && (pendingKills - killBase <= 0 && !stopAll)) {
      retreating = false;
      bossTimer = 153;
      pendingKills = 0;
      killBase = 0;
      clearEnemyStates();
      if (1 == tipState)
        tipState = 0;
      int remaining = 0;
      Actor exitActor = null;
      for (int i = 0; i < actorCount; i++) {
        Actor actor = actors[i];
        if (null == actor)
          continue;
        if (100 == actor.typeId)
          remaining++;
        if (null != actor && 106 == actor.typeId)
          exitActor = actor;
      }

      if (0 == remaining)
        exitActor.params[4] = 1;
    }
  }

  /**
   * Moves the player sideways by params[0] times a speed that ramps by 844 a tick: down to 0
   * during anims 4, 5, 15 and 16, and otherwise up to BattleScene.attackCount. It then keeps the
   * player inside the view, with half the sprite width plus 2 px to spare on each side.
   */
  static void clampPlayer() {
    if (0 != player.params[0])
      if (4 == player.animIndex || 5 == player.animIndex || 15 == player.animIndex || 16 == player.animIndex) {
        BattleScene.turnSpeed -= 844;
        if (BattleScene.turnSpeed < 0)
          BattleScene.turnSpeed = 0;
      } else {
        BattleScene.turnSpeed += 844;
        if (BattleScene.attackCount < BattleScene.turnSpeed)
          BattleScene.turnSpeed = BattleScene.attackCount;
      }
    player.posX += player.params[0] * BattleScene.turnSpeed;
    // Example at 240 px with a 30 px sprite: x stays between cameraX plus 17 px and cameraX plus
    // 223 px.
    if (player.posX < cameraX + ((GameCanvas.sprites[player.sheetId].getWidth(0) << 10) / 2) + 2048)
      player.posX = cameraX + ((GameCanvas.sprites[player.sheetId].getWidth(0) << 10) / 2) + 2048;
    if (player.posX > (cameraX + (GameCanvas.canvasWidth << 10)) - ((GameCanvas.sprites[player.sheetId].getWidth(0) << 10) / 2) - 2048)
      player.posX = (cameraX + (GameCanvas.canvasWidth << 10)) - ((GameCanvas.sprites[player.sheetId].getWidth(0) << 10) / 2) - 2048;
  }

  /**
   * Frames the anchor and the player together. It takes the player's edge on the side away from
   * the anchor and picks a camera offset from the anchor: half the canvas, reduced by however far
   * that edge reaches past half a canvas. If the player is on the far side, it uses the distance
   * to the player's edge instead. The result is set and then eased with moveCamera, which also
   * adds the shake.
   */
  static void followBoss() {
    int oldCamX = cameraX;
    int oldCamY = cameraY;
    int anchorX = BattleScene.anchor.posX;
    int anchorY = BattleScene.anchor.posY;
    int edgeX = anchorX;
    int edgeY = anchorY;
    if (Actor.player.posX > anchorX)
      edgeX = Actor.player.posX + ((GameCanvas.sprites[Actor.player.sheetId].getCellWidth(Actor.player.animIndex, Actor.player.animFrameIndex) << 10) / 2);
    else
    if (Actor.player.posX < anchorX)
      edgeX = Actor.player.posX - ((GameCanvas.sprites[Actor.player.sheetId].getCellWidth(Actor.player.animIndex, Actor.player.animFrameIndex) << 10) / 2);
    if (Actor.player.posY > anchorY)
      edgeY = Actor.player.posY + ((GameCanvas.sprites[Actor.player.sheetId].getCellHeight(Actor.player.animIndex, Actor.player.animFrameIndex) << 10) / 2);
    else
    if (Actor.player.posY < anchorY)
      edgeY = Actor.player.posY - ((GameCanvas.sprites[Actor.player.sheetId].getCellHeight(Actor.player.animIndex, Actor.player.animFrameIndex) << 10) / 2);
    // Example at 240 px: an edge 150 px right of the anchor is 30 px beyond half the canvas, so
    // the offset is 90 px and the edge ends at the right side of the view.
    int offsetX = (GameCanvas.canvasWidth << 10) / 2 - (0 >= edgeX - anchorX - (GameCanvas.canvasWidth << 10) / 2 ? 0 : edgeX - anchorX - (GameCanvas.canvasWidth << 10) / 2);
    if (offsetX >= anchorX - edgeX)
      offsetX = (GameCanvas.canvasWidth << 10) / 2 - (0 >= edgeX - anchorX - (GameCanvas.canvasWidth << 10) / 2 ? 0 : edgeX - anchorX - (GameCanvas.canvasWidth << 10) / 2);
    else
      offsetX = anchorX - edgeX;
    int offsetY = (GameCanvas.canvasHeight << 10) / 2 - (0 >= edgeY - anchorY - (GameCanvas.canvasHeight << 10) / 2 ? 0 : edgeY - anchorY - (GameCanvas.canvasHeight << 10) / 2);
    if (offsetY >= anchorY - edgeY)
      offsetY = (GameCanvas.canvasHeight << 10) / 2 - (0 >= edgeY - anchorY - (GameCanvas.canvasHeight << 10) / 2 ? 0 : edgeY - anchorY - (GameCanvas.canvasHeight << 10) / 2);
    else
      offsetY = anchorY - edgeY;
    // setCamera places the camera exactly; moveCamera then blends it with the same value, so only
    // the shake moves it.
    setCamera(anchorX - offsetX, anchorY - offsetY);
    moveCamera(cameraX, cameraY);
  }

  /**
   * Mode 6 tick: wrap check, boss framing, then ring refresh.
   */
  static void followBossRoom() {
    checkScroll(0, scrollLimit, true);
    followBoss();
    resetCamera();
  }

  /**
   * Mode 4 tick: wrap check, follow, then ring refresh.
   */
  static void followPlayer2() {
    checkScroll(0, scrollLimit, true);
    followPlayer();
    resetCamera();
  }

  /**
   * Centres the player horizontally and puts it cameraBias below the camera top, then applies the
   * shake through moveCamera.
   */
  static void followPlayer() {
    int oldCamX = cameraX;
    int oldCamY = cameraY;
    int targetX = Actor.player.posX;
    int targetY = Actor.player.posY;
    setCamera(targetX - (GameCanvas.canvasWidth << 10) / 2, player.posY - (cameraBias & 0xfffffc00));
    moveCamera(cameraX, cameraY);
  }

  /**
   * Mode 3 tick: moves the player up 844 units, steers it sideways, follows it and refreshes the
   * ring.
   */
  static void followPlayerSimple() {
    checkScroll(0, scrollLimit, true);
    player.posY -= 844;
    clampPlayer();
    updateFallPlayer2();
    resetCamera();
  }

  /**
   * The same framing as followPlayer, taken from player instead of Actor.player.
   */
  static void updateFallPlayer2() {
    int oldCamX = cameraX;
    int oldCamY = cameraY;
    setCamera(player.posX - (GameCanvas.canvasWidth << 10) / 2, player.posY - (cameraBias & 0xfffffc00));
    moveCamera(cameraX, cameraY);
  }

  /**
   * Sets the same framing without moveCamera, so there is no easing and no shake.
   */
  static void updateFallPlayer() {
    int oldCamX = cameraX;
    int oldCamY = cameraY;
    setCamera(player.posX - (GameCanvas.canvasWidth << 10) / 2, player.posY - (cameraBias & 0xfffffc00));
  }

  /**
   * Mode 1 movement. It steps the player along BattleScene.heading and keeps it away from the
   * world edges by a margin built from the height of sprite 35's frame 4. It then sets the camera
   * and refreshes the ring.
   */
  static void flyPlayer() {
    int stepX = GameCanvas.sinDegrees(BattleScene.heading) * 4224 / 1000;
    int stepY = GameCanvas.sinTable(BattleScene.heading) * 4224 / 1000;
    // The step is rounded to whole pixels: a fraction above 512 rounds up, so 3000 gives 3072. A
    // negative step's remainder is never above 512 in Java, so a negative step floors instead.
    if (stepX % 1024 > 512)
      stepX += 512;
    if (stepY % 1024 > 512)
      stepY += 512;
    int moveX = (stepX >> 10) << 10;
    int moveY = (stepY >> 10) << 10;
    int half = GameCanvas.sprites[35].getHeight(4) << 10;
    // The edge margin is (240 + h/2) px, and half adds the full frame height h in fixed point. x
    // is clamped against it at both sides, and y the same way while moving opposite to moveY.
    if (player.posX + moveX - half < 240 + (GameCanvas.sprites[35].getHeight(4) / 2) << 10)
      player.posX = (240 + (GameCanvas.sprites[35].getHeight(4) / 2) << 10) + half;
    else
    if (player.posX + moveX + half > worldW - (240 + (GameCanvas.sprites[35].getHeight(4) / 2) << 10))
      player.posX = worldW - (240 + (GameCanvas.sprites[35].getHeight(4) / 2) << 10) - half;
    else
      player.posX += moveX;
    if (player.posY - moveY - half < 240 + (GameCanvas.sprites[35].getHeight(4) / 2) << 10)
      player.posY = (240 + (GameCanvas.sprites[35].getHeight(4) / 2) << 10) + half;
    else
    if (player.posY - moveY + half > worldH - (240 + (GameCanvas.sprites[35].getHeight(4) / 2) << 10))
      player.posY = worldH - (240 + (GameCanvas.sprites[35].getHeight(4) / 2) << 10) - half;
    else
      player.posY -= moveY;
    updateFallPlayer();
    resetCamera();
  }

  /**
   * Sets the camera on the player, then eases toward the same point. The blend (4c + 12c) >> 4
   * returns c, so only the shake impulse moves the camera further.
   */
  static void centerCamera() {
    int oldCamX = cameraX;
    int oldCamY = cameraY;
    int targetX = player.posX;
    setCamera(targetX - (GameCanvas.canvasWidth << 10) / 2, player.posY - (cameraBias & 0xfffffc00));
    // Both calls get the same target, so the result equals setCamera's clamped value plus any
    // shake.
    moveCamera(targetX - (GameCanvas.canvasWidth << 10) / 2, player.posY - (cameraBias & 0xfffffc00));
  }

  /**
   * Tick logic for modes 0 and 5. It handles the autopilot alignment and the switch to
   * BattleScene.menuState's mode, the rope countdown, the wrap scroll, the fall-off end check, the
   * dialog shake and the cutscene camera. Otherwise it moves the player up 844 units a tick before
   * steering it and framing the camera.
   */
  static void updateStageState() {
    Actor.retreatAll = false;
    if (Actor.triggerFired) {
      Actor.triggerFired = false;
      Actor.retreatAll = true;
    }
    // Within 6 px (6144) of the autopilot target, x snaps onto it. The same tolerance applies to
    // cameraBias against autoCameraY, which moves the player by the difference so that its screen
    // position holds.
    if (BattleScene.autoPilot && BattleScene.targetY - 6144 <= player.posX && BattleScene.targetY + 6144 >= player.posX)
      Actor.player.posX = BattleScene.targetY;
    if (BattleScene.autoPilot && BattleScene.autoCameraY - 6144 <= cameraBias && BattleScene.autoCameraY + 6144 >= cameraBias) {
      player.posY += -cameraBias + BattleScene.autoCameraY;
      cameraBias = BattleScene.autoCameraY;
    }
    if (BattleScene.autoPilot && BattleScene.targetY - 6144 <= player.posX && BattleScene.targetY + 6144 >= player.posX && 4 == BattleScene.menuState && BattleScene.facingRight && 2 != BattleScene.state) {
      Actor.levelEndReached = true;
      if (BattleScene.facingRight) {}
    }
    // When the autopilot target is reached in both x and bias, and the condition for the requested
    // menuState holds, the autopilot ends and gameMode becomes that state. Modes 4 and 6 also
    // start their own wave, and mode 6 switches the player to sheet 36 with heading 90.
    if (BattleScene.autoPilot && BattleScene.targetY - 6144 <= player.posX && BattleScene.targetY + 6144 >= player.posX && BattleScene.autoCameraY - 6144 <= cameraBias && BattleScene.autoCameraY + 6144 >= cameraBias && (0 == BattleScene.menuState || (3 == BattleScene.menuState && null != BattleScene.cameraTarget && BattleScene.cameraTarget.posY >= cameraY + (GameCanvas.canvasHeight / 2 - 6 << 10)) || (4 == BattleScene.menuState && null != BattleScene.enemyTarget && BattleScene.enemyTarget.isOnScreenRow() && BattleScene.enemyTarget.posY < worldH - 258048) || (6 == BattleScene.menuState && null != BattleScene.anchor && (BattleScene.anchor.posY - cameraY >= (GameCanvas.canvasHeight << 10) / 2 || (cameraY - 844 <= (BattleScene.anchor.posY + 98304) - (GameCanvas.canvasHeight << 10) + ((GameCanvas.sprites[36].getCellHeight(0, 0) << 10) / 2)))))) {
      BattleScene.autoPilot = false;
      if (-1 != BattleScene.maxTargets)
        GameCanvas.startWave(BattleScene.maxTargets, 1, 0);
      gameMode = BattleScene.menuState;
      switch (gameMode) {
        case 4:
          GameCanvas.startWave(162, 1, 0);
          break;

        case 6:
          GameCanvas.startWave(163, 1, 0);
          BattleScene.restoredFlag = true;
          Actor.player.sheetId = 36;
          Actor.player.setAnimIndex(0);
          Actor.player.frameTick = 0;
          Actor.player.animFinished = false;
          Actor.player.animFrameIndex = 0;
          BattleScene.heading = 90;
          targetHeading = 90;
          break;
      }
    }
    if (recentering)
      checkScroll(scrollTargetX, scrollTargetY, false);
    // Rope countdown: at 0 a wave starts if ropeTimer is positive. At -1, either state 85 is
    // entered or the climber and its target get params[1] = 3. After that, a looping event ends
    // the stage once mainActor is gone or is above the view by sprite 15's height.
    if (ropeEventActive) {
      ropeDuration--;
      if (ropeDuration <= 0)
        if (ropeDuration == 0) {
          if (ropeTimer > 0) {
            GameCanvas.startWave(247, 1, 0);
            handleAllKeys();
            Renderer.requestSound(32777, 1);
          }
        } else {
          if (ropeDuration == -1)
            if (ropeTimer > 0) {
              handleAllKeys();
              GameCanvas.setState(85);
              ropeEventActive = false;
            } else {
              Actor.ropeClimber.params[1] = 3;
              Actor.ropeClimber.targetActor.params[1] = 3;
              if (!ropeLoop)
                ropeEventActive = false;
            }
          if (ropeLoop && (BattleScene.mainActor == null || BattleScene.mainActor.posY < cameraY - (GameCanvas.sprites[15].getHeight(0) << 10))) {
            pendingEnd = true;
            ropeEventActive = false;
          }
        }
    } else {
      checkScroll(0, scrollLimit, true);
    }
    // A player more than 36 px above the camera top ends the stage, and the rest of the tick still
    // runs.
    if (player.posY - cameraY < -36864)
      endStage();
    // dialogId is decremented every tick. While it was positive, every fourth tick gives the
    // camera a shake of 3 px times each dialog parameter.
    if (Actor.dialogId-- > 0 && (Actor.dialogId & 3) == 1) {
      camVelX = 12288 * Actor.dialogParam1 >> 2;
      camVelY = 12288 * Actor.dialogParam2 >> 2;
    }
    // During a cutscene the camera steps along or follows the focus actor. Otherwise the player
    // climbs 844 units a tick unless it is retreating, frozen by flag 0x200, or held by an
    // autopilot state.
    if (Actor.cutsceneIndex >= 0 && !recentering) {
      if (Actor.cameraMoveTime-- > 0)
        setCamera(cameraX + Actor.cameraStepX, cameraY + Actor.cameraStepY);
      if (Actor.focusActive)
        setCamera(Actor.focusActor.posX - ((GameCanvas.canvasWidth * Actor.focusOffsetX / 100) << 10), Actor.focusActor.posY - ((GameCanvas.canvasHeight * Actor.focusOffsetY / 100) << 10));
      else
        moveCamera(cameraX, cameraY);
    } else
    if (!retreating && (player.flags & 0x200) == 0 && (!BattleScene.autoPilot || 6 != BattleScene.menuState || cameraY - 844 >= BattleScene.anchor.posY + 98304 - (GameCanvas.canvasHeight << 10)) && (!BattleScene.autoPilot || 4 != BattleScene.menuState || Actor.player.posY >= worldH - 221184))
      player.posY -= 844;
    // Steering and camera framing run every tick, but flag 0x200 skips the steering.
    if ((player.flags & 0x200) == 0)
      clampPlayer();
    centerCamera();
    resetCamera();
  }

  /**
   * Wraps vertical scrolling: once cameraY reaches limit, the camera and every tracked object move
   * down by rows tiles, so their relative positions stay the same. With moveAll, every actor moves
   * along with its last y; otherwise only the player and types 30 and 60 move, together with their
   * waypoints. Example: rows 20 shifts everything by 240 px, or 245760 units.
   */
  public static void checkScroll(int limit, int rows, boolean moveAll) {
    if (cameraY <= limit) {
      scrolledFlag = true;
      int shift = rows * 12 << 10;
      cameraY += shift;
      prevCamY += shift;
      // The bullet rings are walked from tail to head, wrapping at their sizes of 54 and 70, so
      // only slots in use move.
      for (int n = BattleScene.tailIndex; n != BattleScene.headIndex; n = (n + 1) % 54)
        BattleScene.shotY[n] += shift;

      for (int n = BattleScene.enemyTail; n != BattleScene.enemyHead; n = (n + 1) % 54)
        BattleScene.enemyY[n] += shift;

      for (int n = Combatant.bulletTail; n != Combatant.bulletHead; n = (n + 1) % 70)
        Combatant.bulletY[n] += shift;

      // The loop runs over all 255 slots, skipping nulls. Type 70 actors with params[1] of 2 or 3
      // also shift params[3].
      if (moveAll) {
        for (int i = 0; i < actors.length; i++) {
          if (actors[i] == null)
            continue;
          actors[i].posY += rows * 12 << 10;
          actors[i].lastPosY += rows * 12 << 10;
          actors[i].boundsDirty = true;
          actors[i].collideBoxesDirty = true;
          if (actors[i].typeId == 70 && (2 == actors[i].params[1] || 3 == actors[i].params[1]))
            actors[i].params[3] += rows * 12288;
        }

      } else {
        for (int i = 0; i < actors.length; i++) {
          if (actors[i] != null && (actors[i] == player || actors[i].typeId == 30 || actors[i].typeId == 60)) {
            actors[i].posY += rows * 12 << 10;
            actors[i].boundsDirty = true;
            actors[i].collideBoxesDirty = true;
            if (actors[i].waypointY != null) {
              for (int n = 0; n < actors[i].waypointY.length; n++)
                actors[i].waypointY[n] += rows * 12 << 10;

            }
          }
        }

      }
    }
  }

  /**
   * Counts the type 50 actors on the current row, other than the player and those with params[0]
   * of 1 or 33.
   */
  static void recountEnemies() {
    liveEnemies = 0;
    for (int i = 0; i < actorCount; i++)
      if (actors[i] != null && actors[i] != player && 50 == actors[i].typeId && actors[i].isOnScreenRow() && 1 != actors[i].params[0] && 33 != actors[i].params[0])
        liveEnemies++;

  }

  /**
   * Flags every on-row kind 55 or 56 actor for removal and zeroes its state and its group size.
   */
  static void clearEnemyStates() {
    for (int i = 0; i < actorCount; i++)
      if (actors[i] != null && actors[i] != player && (actors[i].typeId == 56 || actors[i].typeId == 55) && actors[i].isOnScreenRow()) {
        ((Combatant)actors[i]).params[0] = 0;
        ((Combatant)actors[i]).removeFlag = true;
        ((Combatant)actors[i]).params[15] = 0;
      }

  }

  /**
   * Updates all actors except the player and the two scene actors, then updates those three and
   * the Combatant bullets, queuing adds until the list is stable. It also collects the on-row type
   * 50 actors into actorCache, sets enemyAlert and bossNear, and marks scene actors whose hit
   * point lies inside a hostile combatant. Finally it removes flagged actors, re-sorts the list by
   * one pass and flushes the queued adds.
   */
  static void updateActors() {
    Combatant.enemyAbove = false;
    cacheCount = 0;
    buildingLists = true;
    boolean idleEnemy = false;
    boolean threatNear = false;
    // The scene actors' hit marks are cleared here and set again only by this tick's tests.
    Actor.cachedScene.params[7] = 0;
    Actor.savedScene.params[7] = 0;
    for (int i = 0; i < actorCount; i++) {
      if (actors[i] == null || actors[i] == player || actors[i] == Actor.cachedScene || actors[i] == Actor.savedScene)
        continue;
      actors[i].collideBoxesDirty = true;
      actors[i].boundsDirty = true;
      if (actors[i].isOnScreenRow() && 50 == actors[i].typeId)
        actorCache[cacheCount++] = actors[i];
      actors[i].update();
      if (50 == actors[i].typeId && actors[i].isOnScreenRow()) {
        // params[4] goes back to 0 once the actor is fully in view, except for the value 2 that
        // the link pass gives to holder members.
        if (actors[i].isFullyInView() && 2 != actors[i].params[4])
          actors[i].params[4] = 0;
        if (!((Combatant)actors[i]).isHostile() && 1 != actors[i].params[0] && 33 != actors[i].params[0])
          idleEnemy = true;
        if (((Combatant)actors[i]).isHostile()) {
          if (!BattleScene.facingRight && 34 != actors[i].params[0] && 13 != actors[i].params[1] && (actors[i].posY < Actor.player.posY && actors[i].posX > Actor.player.posX - 61440 && actors[i].posX < Actor.player.posX + 61440))
            threatNear = true;
          // The test point is above each scene actor by a quarter of the canvas height, the same
          // offset used for the hook actor.
          if (actors[i].containsPoint(Actor.cachedScene.posX, Actor.cachedScene.posY - (camOffset / 4 & 0xfffffc00)))
            Actor.cachedScene.params[7] = 1;
          if (actors[i].containsPoint(Actor.savedScene.posX, Actor.savedScene.posY - (camOffset / 4 & 0xfffffc00)))
            Actor.savedScene.params[7] = 1;
        } else {
          if (actors[i].isFullyInView() && 22 != actors[i].params[1] && 24 != actors[i].params[1] && actors[i].posY < Actor.player.posY - 49152 && actors[i].params[0] != 1 && actors[i].params[0] != 33)
            Combatant.enemyAbove = true;
          if (BattleScene.facingRight && 12 != actors[i].params[1] && 1 != actors[i].params[0] && 33 != actors[i].params[0] && (actors[i].posY < Actor.player.posY && actors[i].posX > Actor.player.posX - 61440 && actors[i].posX < Actor.player.posX + 61440))
            threatNear = true;
        }
      }
      // Removal shifts the list down, so i steps back to visit the actor now at this index.
      if (actors[i] != null && actors[i].removeFlag) {
        removeActorAt(i);
        i--;
      }
    }

    // Flag 0x200 on the player freezes the player, both scene actors and the enemy bullets.
    if ((player.flags & 0x200) == 0) {
      player.update();
      if (Actor.cachedScene != null)
        Actor.cachedScene.update();
      if (Actor.savedScene != null)
        Actor.savedScene.update();
      Combatant.updateBullets();
    }
    enemyAlert = idleEnemy;
    bossNear = threatNear;
    // An autopilot toward modes 3, 4 or 6 clears bossNear.
    if (BattleScene.autoPilot && (4 == BattleScene.menuState || 3 == BattleScene.menuState || 6 == BattleScene.menuState))
      bossNear = false;
    // one bubble-sort pass keeps actors ordered by posY within each layer
    Actor previous = actors[0];
    for (int i = 1; i < actorCount; i++) {
      Actor current = actors[i];
      if (current != null && current.teamId == previous.teamId && current.posY < previous.posY) {
        actors[i] = previous;
        actors[i - 1] = current;
        i--;
      }
      previous = current;
    }

    buildingLists = false;
    // Queued adds are inserted only now, when addActor no longer queues.
    for (int i = 0; i < pendingAddCount; i++) {
      addActor(pendingAdds[i]);
      pendingAdds[i] = null;
    }

    pendingAddCount = 0;
  }

  /**
   * Finishes a stage: stops the sound, sets the bonus flags and stores a better star count. It
   * raises the rank flag if the total crosses a step of 5, adds the run counters to the lifetime
   * totals, switches state, and saves with the next stage already selected.
   */
  static void endStage() {
    handleAllKeys();
    updateStageRules();
    byte gained = 0;
    if (currentStage != 0) {
      // One star for finishing plus one for each bonus flag, from 1 to 3; only the gain over the
      // best is counted.
      byte stars = (byte)(1 + (GameCanvas.hardMode ? 1 : 0) + (GameCanvas.bossAlive ? 1 : 0));
      if (stars > bestScores[currentStage]) {
        gained = (byte)(stars - bestScores[currentStage]);
        bestScores[currentStage] = (short)stars;
      }
    }
    stageCleared = false;
    // Below 25 points, crossing a multiple of 5 sets stageCleared: 9 points plus 2 gives 9/5 = 1
    // and then 11/5 = 2.
    if (Screens.points < 25 && Screens.points / 5 != (Screens.points + gained) / 5)
      stageCleared = true;
    Screens.points = 0;
    for (int i = 0; i < 10; i++)
      Screens.points += bestScores[i];

    if (currentStage != 4 && currentStage != 9 && currentStage != 0)
      Screens.stageFlags[stageIndex] = 1;
    totalGold += BattleScene.score;
    if (currentStage > 0)
      GameCanvas.setState(95);
    else
      GameCanvas.setState(55);
    if (currentStage != 0) {
      GameCanvas.menuIndex += GameCanvas.shotCount + GameCanvas.scoreA;
      GameCanvas.hudX += GameCanvas.scoreB;
      GameCanvas.hudY += GameCanvas.scoreC;
      GameCanvas.pickCount += GameCanvas.scoreD;
      GameCanvas.spawnCount += GameCanvas.scoreE;
      GameCanvas.unitCount += GameCanvas.scoreF;
      GameCanvas.enemyCount += GameCanvas.scoreG;
      GameCanvas.blockCount += GameCanvas.scoreH;
      GameCanvas.scoreI++;
      GameCanvas.scoreJ += BattleScene.score;
      if (GameCanvas.vibrateOn && GameCanvas.soundMode < 5 && currentStage != 4 && currentStage != 0)
        GameCanvas.soundMode++;
    }
    if (currentStage == 0)
      clearedFirst = true;
    if (currentStage == 9)
      clearedLast = true;
    // currentStage is advanced, capped at 9, only for the save and for maxStage, then restored.
    // Finishing stage 3 saves with stage 4 and keeps maxStage at 4 or more.
    int stage = currentStage;
    if (currentStage < 9)
      currentStage++;
    if (maxStage < currentStage)
      maxStage = currentStage;
    Screens.saveState(false);
    currentStage = stage;
  }

  /**
   * Zeroes params[11] on every type 50 actor in the side list.
   */
  static void resetAllies() {
    for (int i = allyCount - 1; i >= 0; i--)
      allies[i].params[11] = 0;

  }

  /**
   * Sets the two bonus flags from this run's counters, using per-stage thresholds; stage 0 sets
   * none. Example: stage 1 sets hardMode once shotCount plus scoreA reaches 15, and bossAlive once
   * scoreC reaches 6.
   */
  static void updateStageRules() {
    switch (currentStage) {
      case 1:
        if (GameCanvas.shotCount + GameCanvas.scoreA >= 15)
          GameCanvas.hardMode = true;
        if (GameCanvas.scoreC >= 6)
          GameCanvas.bossAlive = true;
        break;

      case 2:
        if (GameCanvas.shotCount + GameCanvas.scoreA >= 15)
          GameCanvas.hardMode = true;
        if (GameCanvas.scoreB + GameCanvas.scoreC + GameCanvas.scoreD >= 10)
          GameCanvas.bossAlive = true;
        break;

      case 3:
        if (GameCanvas.scoreB >= 10)
          GameCanvas.hardMode = true;
        if (GameCanvas.scoreD >= 5)
          GameCanvas.bossAlive = true;
        break;

      case 4:
        if (GameCanvas.scoreB + GameCanvas.scoreC >= 10)
          GameCanvas.hardMode = true;
        if (GameCanvas.scoreD >= 20)
          GameCanvas.bossAlive = true;
        break;

      case 5:
        if (GameCanvas.shotCount + GameCanvas.scoreA >= 20)
          GameCanvas.hardMode = true;
        if (GameCanvas.scoreG >= 10)
          GameCanvas.bossAlive = true;
        break;

      case 6:
        if (GameCanvas.scoreC >= 13)
          GameCanvas.hardMode = true;
        if (GameCanvas.scoreH >= 20)
          GameCanvas.bossAlive = true;
        break;

      case 7:
        if (!GameCanvas.soundOn)
          GameCanvas.hardMode = true;
        if (GameCanvas.scoreG >= 20)
          GameCanvas.bossAlive = true;
        break;

      case 8:
        if (GameCanvas.scoreG >= 10)
          GameCanvas.hardMode = true;
        if (GameCanvas.scoreD >= 10)
          GameCanvas.bossAlive = true;
        break;

      case 9:
        if (!GameCanvas.soundOn)
          GameCanvas.hardMode = true;
        if (GameCanvas.shotCount + GameCanvas.scoreA >= 20)
          GameCanvas.bossAlive = true;
        break;
    }
  }

  /**
   * Paints one frame for the current mode: the map, the actors and the GameCanvas state, then the
   * bullets. When gameOver holds and fadeFrames is above 27, it adds a white fill over everything.
   */
  static void paintFrame(Graphics g) {
    switch (gameMode) {
      case 0:
      case 5:
      case 6:
        renderWorld(g);
        // hudPhase steps through 51, 61, 71, 76 while BattleScene.facingRight holds, and through
        // 76, 66, 56, 51 otherwise.
        if (BattleScene.facingRight || (!BattleScene.facingRight && hudPhase > 0)) {
          if (BattleScene.facingRight) {
            if (hudPhase < 66)
              hudPhase += 10;
            else
              hudPhase = 76;
          } else
          if (hudPhase > 61)
            hudPhase -= 10;
          else
            hudPhase = 51;
        }
        // waveIndex counts down by one per painted frame, in these modes only.
        if (GameCanvas.waveIndex > 0)
          GameCanvas.waveIndex--;
        paintActors(g);
        GameCanvas.paintState(g);
        break;

      case 1:
        renderWorld(g);
        paintActors(g);
        GameCanvas.paintState(g);
        break;

      case 3:
        renderWorld(g);
        paintActors(g);
        GameCanvas.paintState(g);
        break;

      case 4:
        renderWorld(g);
        paintActors(g);
        GameCanvas.paintState(g);
        break;
    }
    GameCanvas.paintBullets(g);
    if (gameOver) {
      // setColor(-1) uses the low 24 bits, which gives white.
      if (fadeFrames > 27) {
        g.setColor(-1);
        g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
      }
      if (gameMode == 0) {}
    }
  }

  /**
   * Draws actors in list order with the overlay sprites interleaved. Before each drawn actor,
   * every pending sprite whose depth key is at most the actor's teamId and whose y is above it is
   * drawn. Some actors outside the view are still drawn in listed special cases. When
   * BattleScene.facingRight is false, the player is held back and drawn at the first actor with
   * teamId above 5, or at the end.
   */
  static void paintActors(Graphics g) {
    boolean playerDrawn = false;
    int sprite = 0;
    for (int i = 0; i < actorCount; i++)
      if (actors[i] != null && (actors[i].isInView() || (70 == actors[i].typeId && actors[i].isNearView()) || (50 == actors[i].typeId && (8 == actors[i].params[1] || 19 == actors[i].params[1]) && actors[i].isNearView()) || (4 == gameMode && BattleScene.enemyTarget == actors[i]) || (50 == actors[i].typeId && 29 == actors[i].params[1] && actors[i].posY > cameraY - 122880) || (50 == actors[i].typeId && (1 == actors[i].params[0] || 33 == actors[i].params[0])))) {
        for (; sprite < sortedCount && depthKeys[sprite] <= actors[i].teamId && yPos[sprite] < actors[i].posY; sprite++)
          paintSprite(g, sprite);

        if (!playerDrawn) {
          if (!BattleScene.facingRight && actors[i] == Actor.player)
            continue;
          // The first actor with teamId above 5 also runs the player's renderEnemies pass, once
          // per frame.
          if (actors[i].teamId > 5) {
            playerDrawn = true;
            Actor.player.renderEnemies(g);
            if (!BattleScene.facingRight)
              Actor.player.draw(g);
          }
        }
        // The player is skipped here only when it was already drawn in the held-back case.
        if (BattleScene.facingRight || actors[i] != Actor.player || !playerDrawn) {
          actors[i].draw(g);
        }
      }

    for (int i = 0; i < allyCount; i++)
      if (allies[i] != null)
        ((Combatant)allies[i]).drawHealthBar(g);

    if (!BattleScene.facingRight && !playerDrawn)
      Actor.player.draw(g);
    // drawSprite runs for the player every frame, after the health bars.
    Actor.player.drawSprite(g);
    for (; sprite < sortedCount; sprite++)
      paintSprite(g, sprite);

    Combatant.drawBullets(g);
  }

  /**
   * Draws overlay sprite index at its world pixel position minus the camera's pixel position.
   */
  static void paintSprite(Graphics g, int index) {
    int x = xPos[index] - (cameraX >> 10) + 0;
    int y = yPos[index] - (cameraY >> 10) + 0;
    byte type = spriteTypes[index];
    GameCanvas.sprites[type].drawPart(g, spriteFrames[index], 0, x, y, 0);
  }

  /**
   * Stage summary screen: a banner and title, a framed box, and seven label and value rows, with
   * row 4 left empty. The box is centred under the banner and the rows are centred in it.
   */
  static void paintStageSummary(Graphics g) {
    g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
    Screens.drawBackground(g);
    GameCanvas.sprites[46].drawPart(g, 36, (GameCanvas.canvasWidth - GameCanvas.sprites[46].getWidth(36)) / 2 + 0, 10, 0);
    Renderer.selectPack(1);
    Renderer.drawSprite(1);
    Renderer.drawString(g, Renderer.wordText(177 + currentStage) + " " + Renderer.wordText(296), GameCanvas.canvasWidth / 2, 10 + (GameCanvas.sprites[46].getHeight(36) - Renderer.baseline) / 2, 1);
    // left comes to the banner's left edge, and width to the canvas minus twice left: a 200 px
    // banner at 240 wide gives left 20 and width 200.
    int left = ((GameCanvas.canvasWidth - GameCanvas.sprites[46].getWidth(36)) / 2 + 0 + 10) - 10;
    int top = 20 + GameCanvas.sprites[46].getHeight(36);
    int width = (GameCanvas.canvasWidth - 2 * ((GameCanvas.canvasWidth - GameCanvas.sprites[46].getWidth(36)) / 2 + 0 + 10)) + 20;
    int height = (GameCanvas.canvasHeight - 30 - GameCanvas.sprites[46].getHeight(36)) - GameCanvas.sprites[49].getHeight(2);
    Screens.drawFrame(g, left, top, width, height);
    Renderer.selectPack(1);
    Renderer.drawSprite(1);
    int labelX = left + 5;
    // Values start at a column wide enough for seven digits before the box's right margin.
    int valueX = (left + width) - 10 - Renderer.measureWidth(Renderer.parseText("0000000"));
    // Centres eight rows of text in the box.
    int pad = (height - 8 * Renderer.baseline) / 2;
    Renderer.drawString(g, Renderer.wordText(275), labelX, 20 + GameCanvas.sprites[46].getHeight(36) + pad, 0);
    Renderer.drawString(g, "" + (GameCanvas.shotCount + GameCanvas.scoreA), valueX, 20 + GameCanvas.sprites[46].getHeight(36) + pad, 0);
    Renderer.drawString(g, Renderer.wordText(276), labelX, Renderer.baseline + (20 + GameCanvas.sprites[46].getHeight(36)) + pad, 0);
    Renderer.drawString(g, "" + GameCanvas.scoreB, valueX, Renderer.baseline + (20 + GameCanvas.sprites[46].getHeight(36)) + pad, 0);
    Renderer.drawString(g, Renderer.wordText(277), labelX, 2 * Renderer.baseline + (20 + GameCanvas.sprites[46].getHeight(36)) + pad, 0);
    Renderer.drawString(g, "" + GameCanvas.scoreC, valueX, 2 * Renderer.baseline + (20 + GameCanvas.sprites[46].getHeight(36)) + pad, 0);
    Renderer.drawString(g, Renderer.wordText(278), labelX, 3 * Renderer.baseline + (20 + GameCanvas.sprites[46].getHeight(36)) + pad, 0);
    Renderer.drawString(g, "" + GameCanvas.scoreD, valueX, 3 * Renderer.baseline + (20 + GameCanvas.sprites[46].getHeight(36)) + pad, 0);
    // The fifth label row is skipped, so the last three pairs sit one row lower.
    Renderer.drawString(g, Renderer.wordText(279), labelX, 5 * Renderer.baseline + (20 + GameCanvas.sprites[46].getHeight(36)) + pad, 0);
    Renderer.drawString(g, "" + GameCanvas.scoreF, valueX, 5 * Renderer.baseline + (20 + GameCanvas.sprites[46].getHeight(36)) + pad, 0);
    Renderer.drawString(g, Renderer.wordText(280), labelX, 6 * Renderer.baseline + (20 + GameCanvas.sprites[46].getHeight(36)) + pad, 0);
    Renderer.drawString(g, "" + GameCanvas.scoreG, valueX, 6 * Renderer.baseline + (20 + GameCanvas.sprites[46].getHeight(36)) + pad, 0);
    Renderer.drawString(g, Renderer.wordText(281), labelX, 7 * Renderer.baseline + (20 + GameCanvas.sprites[46].getHeight(36)) + pad, 0);
    Renderer.drawString(g, "" + GameCanvas.scoreH, valueX, 7 * Renderer.baseline + (20 + GameCanvas.sprites[46].getHeight(36)) + pad, 0);
    Screens.drawTitleBar(g, 2, 11);
  }

  /**
   * Stage result screen: the score, the stage badge with its stars, both objective texts with a
   * done or not-done icon, and icons for newly earned achievements. If everything would not fit,
   * compact mode uses fewer spacer rows.
   */
  static void paintStageSelect(Graphics g) {
    Screens.drawBackground(g);
    GameCanvas.sprites[46].drawPart(g, 36, (GameCanvas.canvasWidth - GameCanvas.sprites[46].getWidth(36)) / 2 + 0, 10, 0);
    int titleY = 10 + (GameCanvas.sprites[46].getHeight(36) - Renderer.baseline) / 2;
    Renderer.selectPack(1);
    Renderer.drawSprite(1);
    Renderer.drawString(g, Renderer.wordText(177 + currentStage) + " " + Renderer.wordText(267), GameCanvas.canvasWidth / 2, titleY, 1);
    int left = ((GameCanvas.canvasWidth - GameCanvas.sprites[46].getWidth(36)) / 2 + 0 + 10) - 10;
    int top = 20 + GameCanvas.sprites[46].getHeight(36);
    int width = (GameCanvas.canvasWidth - 2 * ((GameCanvas.canvasWidth - GameCanvas.sprites[46].getWidth(36)) / 2 + 0 + 10)) + 20;
    int height = (GameCanvas.canvasHeight - 30 - GameCanvas.sprites[46].getHeight(36)) - GameCanvas.sprites[49].getHeight(2);
    Screens.drawFrame(g, left, top, width, height);
    // Both texts are wrapped to the box width less one and a half icon widths, so each text line
    // leaves room for its icon at the right.
    int linesA = Renderer.countWordLines(328 + (currentStage - 1) * 2, GameCanvas.canvasWidth - 2 * (left + 8) - 3 * GameCanvas.sprites[55].getWidth(GameCanvas.hardMode ? 0 : 1) / 2);
    int linesB = Renderer.countWordLines(329 + (currentStage - 1) * 2, GameCanvas.canvasWidth - 2 * (left + 8) - 3 * GameCanvas.sprites[55].getWidth(GameCanvas.bossAlive ? 0 : 1) / 2);
    boolean compact;
    // Seven spacer rows, the text lines and one icon height are checked against the box height.
    if ((7 + linesA + linesB) * Screens.rowHeight + GameCanvas.sprites[52].getHeight(16) > height)
      compact = true;
    else
      compact = false;
    Renderer.drawSprite(1);
    Renderer.drawString(g, Renderer.wordText(268) + " " + BattleScene.score, GameCanvas.canvasWidth / 2, top, 1);
    GameCanvas.sprites[52].drawPart(g, 6 + currentStage - 1, (GameCanvas.canvasWidth - GameCanvas.sprites[52].getWidth(6)) / 2, top + (compact ? 1 : 2) * Renderer.baseline, 0);
    int starsX = (GameCanvas.canvasWidth - GameCanvas.sprites[52].getWidth(6)) / 2;
    // Three stars with four equal gaps across the badge: a 100 px badge and 20 px stars give 10 px
    // gaps.
    int starGap = (GameCanvas.sprites[52].getWidth(6 + currentStage - 1) - 3 * GameCanvas.sprites[52].getWidth(15)) / 4;
    int starsY = top + (compact ? 1 : 2) * Renderer.baseline + (GameCanvas.sprites[52].getHeight(6 + currentStage - 1) - GameCanvas.sprites[52].getHeight(15)) / 2;
    // The same 1 to 3 star count as in endStage.
    int stars = 1 + (GameCanvas.hardMode ? 1 : 0) + (GameCanvas.bossAlive ? 1 : 0);
    for (int n = 0; n < stars; n++)
      GameCanvas.sprites[52].drawPart(g, 15, (starsX + 1 + starGap) + (starGap + GameCanvas.sprites[52].getWidth(15)) * n, starsY, 0);

    // The objective text wraps beside its icon; sprite 55 frame 0 is drawn when the flag is set,
    // and frame 1 otherwise.
    Renderer.drawWordIdWrapped(g, 328 + (currentStage - 1) * 2, left + 8, top + (compact ? 3 : 4) * Screens.rowHeight, GameCanvas.canvasWidth - 2 * (left + 8) - 3 * GameCanvas.sprites[55].getWidth(GameCanvas.hardMode ? 0 : 1) / 2, linesA * Screens.rowHeight, 0, 0);
    GameCanvas.sprites[55].drawPart(g, GameCanvas.hardMode ? 0 : 1, GameCanvas.canvasWidth - left - 8 - GameCanvas.sprites[55].getWidth(GameCanvas.hardMode ? 0 : 1), top + (compact ? 3 : 4) * Screens.rowHeight, 0);
    Renderer.drawWordIdWrapped(g, 329 + (currentStage - 1) * 2, left + 8, top + ((compact ? 3 : 4) + linesA) * Screens.rowHeight, GameCanvas.canvasWidth - 2 * (left + 8) - 3 * GameCanvas.sprites[55].getWidth(GameCanvas.bossAlive ? 0 : 1) / 2, linesB * Screens.rowHeight, 0, 0);
    GameCanvas.sprites[55].drawPart(g, GameCanvas.bossAlive ? 0 : 1, GameCanvas.canvasWidth - left - 8 - GameCanvas.sprites[55].getWidth(GameCanvas.bossAlive ? 0 : 1), top + ((compact ? 3 : 4) + linesA) * Screens.rowHeight, 0);
    int iconsWidth = 0;
    int spacing = 10;
    Screens.updateNewAchievements();
    // The first pass sums the icon widths plus 10 px each, so that the second pass can centre the
    // row.
    for (int n = 0; n < Screens.slotCount; n++)
      if (Screens.newAchievementFlags[n] == 1)
        iconsWidth += spacing + GameCanvas.sprites[52].getWidth(16 + n);

    int iconX = (GameCanvas.canvasWidth - iconsWidth) / 2;
    int iconY = top + ((compact ? 5 : 7) + linesA + linesB) * Screens.rowHeight;
    for (int n = 0; n < Screens.slotCount; n++)
      if (Screens.newAchievementFlags[n] == 1) {
        GameCanvas.sprites[52].drawPart(g, 16 + n, iconX, iconY, 0);
        iconX += spacing + GameCanvas.sprites[52].getWidth(16 + n);
      }

    Renderer.drawSprite(1);
    Renderer.drawString(g, Renderer.wordText(297), GameCanvas.canvasWidth / 2, GameCanvas.canvasHeight - 4 * Screens.rowHeight / 3, 1);
    // The note above the achievement icons is drawn only when at least one icon was placed.
    if (iconsWidth > 0)
      Renderer.drawWordIdWrapped(g, 304, left + 8, top + ((compact ? 3 : 5) + linesA + linesB) * Screens.rowHeight, GameCanvas.canvasWidth - 2 * (left + 8), 1 * Screens.rowHeight, 0, 1);
    Screens.drawTitleBar(g, 0, 21);
  }

  /**
   * Rank screen: a title, wrapped text, a rank name with its icon and a medal name with its icon,
   * all chosen by Screens.points capped at 25 and divided by 5. Example: 17 points gives rank
   * frame 3, medal frame 4, rank text 204 and medal text 112.
   */
  static void paintScore(Graphics g) {
    g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
    Screens.drawBackground(g);
    GameCanvas.sprites[46].drawPart(g, 36, (GameCanvas.canvasWidth - GameCanvas.sprites[46].getWidth(36)) / 2 + 0, 10, 0);
    Renderer.selectPack(2);
    Renderer.drawString(g, Renderer.wordText(298), GameCanvas.canvasWidth / 2, 10 + (GameCanvas.sprites[46].getHeight(36) - Renderer.baseline) / 2, 1);
    int left = ((GameCanvas.canvasWidth - GameCanvas.sprites[46].getWidth(36)) / 2 + 0 + 10) - 10;
    int top = 20 + GameCanvas.sprites[46].getHeight(36);
    int width = (GameCanvas.canvasWidth - 2 * ((GameCanvas.canvasWidth - GameCanvas.sprites[46].getWidth(36)) / 2 + 0 + 10)) + 20;
    int height = (GameCanvas.canvasHeight - 30 - GameCanvas.sprites[46].getHeight(36)) - GameCanvas.sprites[49].getHeight(2);
    Screens.drawFrame(g, left, top, width, height);
    Renderer.selectPack(1);
    Renderer.drawSprite(0);
    int lines = Renderer.countWordLines(299, GameCanvas.canvasWidth - 2 * ((GameCanvas.canvasWidth - GameCanvas.sprites[46].getWidth(36)) / 2 + 0 + 10 + 10));
    int rankFrame = 0 + (Screens.points <= 25 ? Screens.points : 25) / 5;
    int medalFrame = (Screens.points <= 25 ? Screens.points : 25) / 5 + 1;
    int needed = top + Renderer.baseline + (lines + 2) * Renderer.baseline + GameCanvas.sprites[52].getHeight(rankFrame);
    boolean compact = false;
    // compact drops the blank spacer lines when the content would overrun the box.
    if (needed + Renderer.baseline + Renderer.baseline + GameCanvas.sprites[44].getY(medalFrame) + GameCanvas.sprites[44].getHeight(medalFrame) > height)
      compact = true;
    Renderer.drawWordIdWrapped(g, 299, (GameCanvas.canvasWidth - GameCanvas.sprites[46].getWidth(36)) / 2 + 0 + 10 + 10, top + (compact ? 0 : Renderer.baseline), GameCanvas.canvasWidth - 2 * ((GameCanvas.canvasWidth - GameCanvas.sprites[46].getWidth(36)) / 2 + 0 + 10 + 10), lines * Renderer.baseline, 0, 1);
    int rankText = 201 + (Screens.points <= 25 ? Screens.points : 25) / 5;
    // The rank text, four spaces and the icon are centred as one line.
    int rankX = (GameCanvas.canvasWidth - Renderer.wordWidth(rankText) - Renderer.textWidth("    ") - GameCanvas.sprites[52].getWidth(rankFrame)) / 2;
    int rankY = (top + (compact ? 0 : Renderer.baseline) + (lines + (compact ? 0 : 1)) * Renderer.baseline) + (GameCanvas.sprites[52].getHeight(rankFrame) - Renderer.baseline) / 2;
    Renderer.drawSprite(1);
    Renderer.drawString(g, Renderer.wordText(rankText), rankX, rankY, 0);
    GameCanvas.sprites[52].drawPart(g, rankFrame, rankX + Renderer.wordWidth(rankText) + Renderer.textWidth("    "), (top + (compact ? 0 : Renderer.baseline) + (lines + (compact ? 0 : 1)) * Renderer.baseline), 0);
    Renderer.drawSprite(0);
    int medalTop = (top + (compact ? 0 : Renderer.baseline) + (lines + 1 + (compact ? 0 : 1)) * Renderer.baseline) + GameCanvas.sprites[52].getHeight(rankFrame);
    Renderer.drawString(g, Renderer.wordText(300), GameCanvas.canvasWidth / 2, medalTop, 1);
    Renderer.drawSprite(1);
    int medalText = 109 + (Screens.points <= 25 ? Screens.points : 25) / 5;
    int medalX = (GameCanvas.canvasWidth - GameCanvas.sprites[44].getWidth(medalFrame) - Renderer.wordWidth(medalText) - Renderer.textWidth(" ")) / 2;
    int medalY = (medalTop + (compact ? 0 : Renderer.baseline) + Renderer.baseline) + (GameCanvas.sprites[44].getHeight(medalFrame) - Renderer.baseline) / 2;
    Renderer.drawString(g, Renderer.wordText(medalText), medalX, medalY, 0);
    GameCanvas.sprites[44].drawPart(g, medalFrame, medalX + Renderer.wordWidth(medalText) + Renderer.textWidth(" ") + GameCanvas.sprites[44].getX(medalFrame), (medalTop + (compact ? 0 : Renderer.baseline) + Renderer.baseline + GameCanvas.sprites[44].getY(medalFrame)), 0);
    Screens.drawTitleBar(g, 0, 21);
  }

  /**
   * Help screen: a title, a picture with a wrapped caption and an icon, and then a scrolling text
   * that starts at Screens.scrollPos, with arrows shown when the text does not fit.
   */
  static void paintDialog(Graphics g) {
    g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
    Screens.drawBackground(g);
    GameCanvas.sprites[46].drawPart(g, 36, (GameCanvas.canvasWidth - GameCanvas.sprites[46].getWidth(36)) / 2 + 0, 10, 0);
    Renderer.selectPack(2);
    Renderer.drawString(g, Renderer.wordText(302), GameCanvas.canvasWidth / 2, 10 + (GameCanvas.sprites[46].getHeight(36) - Renderer.baseline) / 2, 1);
    int left = ((GameCanvas.canvasWidth - GameCanvas.sprites[46].getWidth(36)) / 2 + 0 + 10) - 10;
    int top = 20 + GameCanvas.sprites[46].getHeight(36);
    int width = (GameCanvas.canvasWidth - 2 * ((GameCanvas.canvasWidth - GameCanvas.sprites[46].getWidth(36)) / 2 + 0 + 10)) + 20;
    int height = (GameCanvas.canvasHeight - 30 - GameCanvas.sprites[46].getHeight(36)) - GameCanvas.sprites[49].getHeight(2);
    Screens.drawFrame(g, left, top, width, height);
    GameCanvas.sprites[43].drawPart(g, 0, (GameCanvas.canvasWidth - GameCanvas.sprites[46].getWidth(36)) / 2 + 0 + 10, (20 + GameCanvas.sprites[46].getHeight(36)) + 10, 0);
    Renderer.selectPack(1);
    Renderer.drawSprite(1);
    Renderer.drawWordIdWrapped(g, 229, (GameCanvas.canvasWidth - GameCanvas.sprites[46].getWidth(36)) / 2 + 0 + 10 + GameCanvas.sprites[43].getWidth(0), ((20 + GameCanvas.sprites[46].getHeight(36)) + 10 + Renderer.baseline), (width - 10 - GameCanvas.sprites[43].getWidth(0)), 2 * Renderer.baseline, 0, 1);
    int iconX = (GameCanvas.canvasWidth - GameCanvas.sprites[46].getWidth(36)) / 2 + 0 + 10 + GameCanvas.sprites[43].getWidth(0) + (width - 10 - GameCanvas.sprites[43].getWidth(0) - GameCanvas.sprites[52].getWidth(29)) / 2;
    GameCanvas.sprites[52].drawPart(g, 29, iconX, (20 + GameCanvas.sprites[46].getHeight(36)) + 10 + 3 * Renderer.baseline, 0);
    Renderer.selectPack(1);
    Renderer.drawSprite(0);
    int textTop = (20 + GameCanvas.sprites[46].getHeight(36)) + 10 + GameCanvas.sprites[43].getHeight(0);
    int textHeight = (top + height) - textTop;
    // Line count at the text's wrap width, compared below with how many lines fit.
    int lines = Renderer.countWordLines(303, GameCanvas.canvasWidth - 2 * ((GameCanvas.canvasWidth - GameCanvas.sprites[46].getWidth(36)) / 2 + 0 + 10 + 10));
    Renderer.drawWordIdWrapped(g, 303, (GameCanvas.canvasWidth - GameCanvas.sprites[46].getWidth(36)) / 2 + 0 + 10 + 10, textTop, GameCanvas.canvasWidth - 2 * ((GameCanvas.canvasWidth - GameCanvas.sprites[46].getWidth(36)) / 2 + 0 + 10 + 10), (top + height) - textTop, Screens.scrollPos, 1);
    int visibleLines = textHeight / Renderer.baseline;
    // The up arrow shows when the text is scrolled, and the down arrow when lines remain below the
    // visible ones.
    if (visibleLines < lines) {
      if (Screens.scrollPos > 0)
        GameCanvas.sprites[46].drawPart(g, 0, (left + width - 4), top + 3, 0);
      if (Screens.scrollPos + visibleLines < lines)
        GameCanvas.sprites[46].drawPart(g, 1, (left + width - 4), (top + height) - 3, 0);
    }
    Screens.drawTitleBar(g, 0, 21);
  }
}

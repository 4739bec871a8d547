/*
 * Loads, runs and paints one level of a scrolling game, and draws the pages shown after it.
 * loadStage reads the map, loadTiles builds tile images over steps 0 to 9, setupWorldBounds
 * repeats the map and sets camera limits, and loadTileFlags reads per-cell flags.
 * spawnStageObjects is called with create false to mark the sprites needed and size objectTable,
 * then with create true to build the objects. Each frame updateFrame moves the camera and the
 * objects, which are kept in gameObjects ordered by layer then y, and paintLevel draws them.
 * Positions are fixed point with 10 fractional bits, and the background is a wrapped tile buffer
 * that updateScroll redraws only where the camera has exposed new cells.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameLevel {

    /**
     * First map column held in the wrapped tile buffer. The buffer covers C = (j.e_3 + 15) / 16 +
     * 1 columns from here, and updateScroll moves it whenever the camera leaves that window.
     */
    private static int scrollColumn;

    /**
     * First map row held in the buffer. The buffer covers R = (P + 15) / 16 + 1 rows, where P, the
     * play height, is j.f_3 minus j.a_11[62].d_9[0] and d_9[1].
     */
    private static int scrollRow;

    /**
     * Buffer column, 0 to C - 1, at which map column scrollColumn is drawn. Map column c lands in
     * slot (c - scrollColumn + scrollColumnOffset) mod C, so a scroll only repaints the new
     * columns and never moves pixels already drawn.
     */
    private static int scrollColumnOffset;

    /**
     * Buffer row at which map row scrollRow is drawn; wraps modulo R in the same way as
     * scrollColumnOffset.
     */
    private static int scrollRowOffset;

    /**
     * Tile number of each map cell, row by row with mapWidth cells per row, always read unsigned
     * with & 255. setupWorldBounds may swap in a repeated copy of the map.
     */
    private static byte[] tileIndices;

    /**
     * Read cursor into stageData, advanced by readStageByte; loadStage starts it at 4.
     */
    private static int stageReadPos;

    /**
     * Raw stage bytes, held only while loadStage runs.
     */
    private static byte[] stageData;

    /**
     * Per-cell 2-bit transform code passed to drawRegion, or null when every code is 0, in which
     * case drawTile uses plain drawImage.
     */
    private static byte[] tileFlips;

    /**
     * Attribute table loaded by loadTileFlags; the byte for tile number t sits at index t + 4.
     */
    private static byte[] tileAttributes;

    /**
     * Threshold handed to scrollWorld while scrollRequested is set.
     */
    static int scrollStep;

    /**
     * Row count handed to scrollWorld while scrollRequested is set.
     */
    static int scrollSteps;

    /**
     * While set, updateFrame counts bossTimer down and skips its usual scrollWorld(0, scrollSpeed,
     * true) call.
     */
    static boolean bossTimerRunning = false;

    /**
     * Once bossTimer has passed 0, lets updateFrame end the level when f.a_17 is gone or has left
     * the top of the view.
     */
    static boolean exitReady = false;

    static boolean scrollRequested = false;

    /**
     * Frame countdown used while bossTimerRunning; the values 0 and -1 trigger actions in
     * updateFrame.
     */
    static int bossTimer;

    /**
     * A positive value selects the cue-playing branches when bossTimer reaches 0 and -1.
     */
    static int bossPhase;

    static int viewWidth;

    static int viewHeight;

    /**
     * Read from the stage header. A non-zero value picks the first overlayColor, and
     * resetLevelState hands the value to j.a_11[33].
     */
    static int levelVariant;

    /**
     * Number of map rows by which scrollWorld shifts the world when the camera reaches the top.
     * For example, 20 rows is 320 pixels.
     */
    private static int scrollSpeed;

    /**
     * Shared 12 trailing bytes appended to every tile image in loadTiles.
     */
    private static byte[] tileTail;

    /**
     * Set by scrollWorld each time it shifts the world.
     */
    static boolean levelPaused;

    /**
     * False makes updateScroll rebuild the whole buffer. centerCamera sets it after its update,
     * and unloadLevel clears it.
     */
    static boolean levelReady;

    /**
     * Buffer image that drawBackground copies to the screen. drawTileBlock clips to C * 16 by R *
     * 16 pixels, and drawBackground wraps at the same size.
     */
    static Image sceneImage;

    /**
     * Graphics through which drawTileBlock paints tiles into the buffer.
     */
    static Graphics screenGraphics;

    /**
     * Number of tile sets in the stage; only the first set becomes the map.
     */
    private static short tileSetCount;

    /**
     * Map width in cells after repetition, used for the camera limits.
     */
    private static short baseWidth;

    private static short baseHeight;

    /**
     * Cells per row of tileIndices; setupWorldBounds multiplies it by tileScaleX.
     */
    private static short mapWidth;

    private static short mapHeight;

    /**
     * One image per tile number. An entry stays null when its number never appears in the map.
     */
    private static Image[] tileImages = null;

    /**
     * Holds cameraX >> 10, the camera's left edge in whole pixels; refreshed before each use.
     */
    static int cameraTileX;

    static int cameraTileY;

    /**
     * Alpha of the tint drawn over lower layers. paintLevel moves it by 10 per frame and keeps it
     * between 51 and 76.
     */
    private static int overlayAlpha = 76;

    /**
     * Tint colour chosen by levelVariant; drawn with overlayAlpha as its top byte.
     */
    private static int overlayColor;

    /**
     * How many times the map repeats across, read from byte 4 of levelDataBytes.
     */
    private static int tileScaleX = 1;

    private static int tileScaleY = 1;

    /**
     * Scratch array in loadTiles. It holds a palette block first, then the 33-byte prefix, then
     * each tile record in turn.
     */
    private static byte[] tileBuffer;

    /**
     * Whole tile resource. It is kept across loadTiles steps because each step resumes at
     * tileDataPos, and step 9 releases it.
     */
    private static byte[] stageBuffer;

    /**
     * Marks the tile numbers that appear in the map, so loadTiles only creates images that will be
     * drawn.
     */
    private static boolean[] tileLoaded;

    /**
     * Number of tile records in the resource, which is also the length of tileImages.
     */
    private static int tileTypeCount;

    /**
     * The 33 prefix bytes followed by the chosen palette block. Each tile image is this array,
     * then the tile's bytes, then tileTail.
     */
    private static byte[] tileImageData;

    /**
     * Read cursor into stageBuffer, shared by all loadTiles steps.
     */
    private static int tileDataPos;

    /**
     * First tile record decoded by the current loadTiles step.
     */
    private static int tileStart = 0;

    /**
     * End (exclusive) of the tile records decoded by the current loadTiles step.
     */
    private static int tileEnd = 0;

    /**
     * Attribute byte per map cell. Bits 5 to 7 give the class that tileAt returns and that
     * drawBackground tests for 1.
     */
    private static byte[] tileFlags;

    /**
     * Fixed-point distance from the camera's top to the player's y that the camera routines keep;
     * set by setCameraOffset.
     */
    static int cameraYOffset;

    /**
     * Selects the update, camera and paint behaviour. It is read from the stage and later replaced
     * by f.b_12 in updateFrame.
     */
    static byte gameMode;

    /**
     * The stage's initial mode as read by loadStage.
     */
    static byte startMode;

    /**
     * Frame at which mode 1 ends the level: a header byte times 15, so 40 gives 600.
     */
    static short nextEventFrame;

    /**
     * For each of the 63 sprite slots, 1 when the stage needs it and -1 otherwise. Only the create
     * false pass resets it; loadSpriteRange loads and unloadLevel frees the slots marked 1.
     */
    private static short[] typePresent = new short[63];

    /**
     * For each item resource index, the sprite slot it feeds, or -1. loadObjects reads it.
     */
    private static short[] typeIndices = new short[63];

    /**
     * Pairs indexed by a record's sprite kind k: entry 2k is the sprite slot and entry 2k + 1 the
     * item index.
     */
    static short[] tileSpriteMap = {
        0, 0, 9, 9, 19, 19, 20, 20, -1, -1,
        -1, -1, 12, 12, 13, 13, -1, -1, -1, -1,
        -1, -1, 14, 14, 16, 16, -1, -1, 0, 0,
        2, 2, 23, 23, 24, 24, 25, 25, -1, -1,
        32, 32, 42, 42, 21, 21, 22, 22, 11, 11,
        43, 43, 10, 10
    };

    /**
     * Label string id per record sprite kind, copied into h_4[12]; -1 makes drawSprites skip the
     * name label.
     */
    private static int[] enemyLabelIds = {
        0, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1
    };

    /**
     * Count of type 101, 108, 109 and 116 records. The create false pass uses it to size
     * objectTable, and the create pass uses it as the fill index.
     */
    static int objectSlotCount;

    /**
     * Fixed-point y positions of the type 101, 108, 109 and 116 records, in record order.
     */
    static int[] objectTable;

    /**
     * Set by updateObjects when any type-50 object counts as live this frame.
     */
    static boolean hasLiveEnemy;

    /**
     * Set by updateObjects when a qualifying type-50 object is above h.a_5 and within 80 pixels of
     * it horizontally.
     */
    static boolean enemyInRange;

    /**
     * Number of used entries at the front of gameObjects; at most 255.
     */
    static int objectCount;

    /**
     * Every level object, ordered by layer f_3 and then by y H. addObject inserts in order, and
     * updateObjects' swap pass repairs the order after objects move.
     */
    static h[] gameObjects = null;

    /**
     * Number of type-50 objects in bulletObjects; at most 50.
     */
    static int bulletCount;

    static h[] bulletObjects = null;

    /**
     * While set, paintLevel fades a white layer over the play area using fadeCounter.
     */
    static boolean bossActive;

    static int fadeCounter;

    /**
     * Type-15 objects tracked, at most 2.
     */
    static int missileCount;

    static h[] missileObjects = null;

    /**
     * Type-16 objects tracked, at most 5.
     */
    private static int flakCount;

    private static h[] flakObjects = null;

    static h[] pendingObjects = null;

    /**
     * Type-70 objects in enemyObjects, at most 10. The four counts below split them by h_4[1].
     */
    static int enemyCount;

    /**
     * Type-70 objects whose h_4[1] is 4 or 5; the small, fast and medium counts cover 0, 2, and 1
     * or 3.
     */
    static int heavyEnemyCount;

    static int smallEnemyCount;

    static int fastEnemyCount;

    static int mediumEnemyCount;

    /**
     * Type-70 objects in insertion order; removeObjectAt closes gaps.
     */
    static h[] enemyObjects = null;

    /**
     * Index into f.f_6 for the player's sprite and into GameScreens.bonusFlags.
     */
    static int levelIndex = 0;

    static int spawnedCount = 0;

    static int pendingWave;

    static int pendingX;

    static int spawnTimerY = 0;

    /**
     * First byte of each of the seven records read by loadSpriteSheet.
     */
    static short[] tileHeights;

    /**
     * Six bytes per record and group, [record][group][value], from loadSpriteSheet.
     */
    static short[][][] scrollTriggers;

    /**
     * The 4-byte value closing each group in loadSpriteSheet.
     */
    static int[][] triggerCounts;

    /**
     * Smallest sum of the first three values of any group; minRange1 to minRange3 hold the
     * smallest values 3, 4 and 5.
     */
    static int minRange0 = 0;

    static int minRange1 = 0;

    static int minRange2 = 0;

    static int minRange3 = 0;

    /**
     * Largest sum of the first three values of any group; maxRange1 to maxRange3 hold the largest
     * values 3, 4 and 5.
     */
    static int maxRange0 = 0;

    static int maxRange1 = 0;

    static int maxRange2 = 0;

    static int maxRange3 = 0;

    static byte[] stageBytes;

    /**
     * Sum of f.b over every finishLevel call.
     */
    static int totalPoints;

    /**
     * Best star count per level, 1 to 3 once earned; finishLevel rebuilds GameScreens.gold as
     * their sum.
     */
    static short[] levelScores;

    /**
     * Set to request the end of the level; updateFrame starts transitionTimer from it and then
     * clears it.
     */
    static boolean levelEnded = false;

    /**
     * Set during the closing sequence. Music selection stops, and the tint goes under every
     * object.
     */
    static boolean levelStopped = false;

    /**
     * End-of-level countdown. The value 2 plays the closing cues, and 1 spends the frame on ending
     * the level.
     */
    static int transitionTimer;

    /**
     * Takes priority over every other choice when music is selected.
     */
    static boolean lowFuel = false;

    static boolean lowAmmo = false;

    /**
     * While set, the player's one-pixel climb in modes 0 and 5 stops.
     */
    static boolean cutsceneActive;

    /**
     * True only during updateObjects' loop; addObject then queues instead of inserting.
     */
    private static boolean queueingObjects;

    /**
     * Number of objects queued in pendingQueue, which has 64 slots; drained at the end of
     * updateObjects.
     */
    static int pendingQueueCount;

    static h[] pendingQueue;

    /**
     * The player object, created by the type 0 record; updateObjects updates it separately from
     * the others.
     */
    static f player = null;

    /**
     * Object created just above the player in the type 0 record.
     */
    static h playerShield = null;

    /**
     * Camera's left edge in fixed point; setCameraPosition and moveCamera leave it on a multiple
     * of 1024.
     */
    static int cameraX;

    static int cameraY;

    /**
     * cameraY at the start of the frame, shifted together with cameraY by scrollWorld.
     */
    private static int cameraYAnchor;

    /**
     * Largest camera x, set by setupWorldBounds and never below 0.
     */
    private static int cameraXMax;

    private static int cameraYMax;

    /**
     * Right edge of the view at the largest camera x, used as the right bound for culling enemy
     * bullets.
     */
    static int cameraRightLimit;

    /**
     * Smallest camera x: 80 pixels on level 9, 64 on the others.
     */
    static int cameraMinX;

    /**
     * Map width in pixels, in fixed point.
     */
    static int worldWidth;

    static int worldHeight;

    /**
     * Play height in fixed point.
     */
    static int worldOffsetY;

    /**
     * Set by finishLevel when the new stars push gold past a multiple of 5 while gold is under 25.
     */
    static boolean goldMilestone = false;

    static boolean introShown = false;

    static boolean levelSkipped = false;

    /**
     * Level number 0 to 9; drives the goals, music and texts.
     */
    static int currentLevel;

    /**
     * The values 4 and 9 choose the player's sprite in spawnStageObjects.
     */
    static int stageType;

    /**
     * Highest level unlocked; finishLevel raises it before saving.
     */
    static int maxLevelReached;

    static boolean firstLevelDone = false;

    static boolean lastLevelDone = false;

    /**
     * Set by setCameraOffset in mode 5; gates HUD parts and the countdown end in updateFrame.
     */
    static boolean bossFightActive;

    /**
     * Reset to 153 at level start and when the boss fight ends.
     */
    static int fuelValue;

    /**
     * The boss fight ends in updateFrame once countdownValue minus countdownReset is 0 or less.
     */
    static int countdownValue;

    static int countdownReset;

    /**
     * During a boss fight, bit 8 enables the bars and bit 2 the button in drawHud; updateFrame
     * clears a value of 1.
     */
    static int hudFlags;

    private static int activeEnemyCount;

    /**
     * Pending camera jolt, added by moveCamera and then halved with its sign flipped each call.
     */
    static int shakeX;

    static int shakeY;

    static boolean cameraChanged;

    static boolean hasFlagU;

    /**
     * Object resource loaded by setupWorldBounds and parsed by spawnStageObjects.
     */
    static byte[] levelDataBytes;

    /**
     * Set by resetLevelState and by some records and actions in spawnStageObjects.
     */
    static boolean needsRedraw;

    /**
     * Set when the create false pass meets a kind 29 record.
     */
    static boolean hasLargeBoss;

    /**
     * Set when the create false pass meets a kind 12 record.
     */
    static boolean hasBombing;

    /**
     * Counts frames that were not skipped. It drives drawBackground's animation and the
     * nextEventFrame check in mode 1.
     */
    static int frameCounter;

    static int loadFlag;

    static boolean hasWarning;

    static {
        String[] planeNames = {
            "avion_1", "avion_2", "avion_3", "avion_4", "avion_5", "avion_6", "avion_7"
        };
    }

    /**
     * Parses the stage resource o.a(level * 3) into the mode, timing and tint settings and the
     * first tile set's map. The header fields are read in a fixed order through readStageByte, so
     * inserting one shifts every later field. Each tile set holds width and height as
     * little-endian 16-bit values, two ignored bytes, width * height cell bytes and, when its flag
     * byte is 1, size / 4 packed transform bytes. Always returns true.
     */
    static boolean loadStage(int level) {
        o.a("l", l.e_2);
        stageData = o.a(level * 3);
        o.a();
        // Parsing starts past the first four bytes, and the byte after them is read and dropped.
        stageReadPos = 4;
        readStageByte(stageData);
        // The mode is kept twice: gameMode changes during play, while startMode keeps the value
        // read here.
        startMode = gameMode = (byte) readStageByte(stageData);
        // The byte is taken unsigned and multiplied by 15. For example, 40 gives frame 600, the
        // frame at which mode 1 ends the level in updateFrame.
        nextEventFrame = (short) (((byte) readStageByte(stageData) & 255) * 15);
        loadFlag = 1;
        viewHeight = readStageByte(stageData);
        // A non-zero variant picks the first tint and zero the second; resetLevelState later hands
        // the variant to j.a_11[33].
        overlayColor = (levelVariant = readStageByte(stageData)) != 0 ? 6184542 : 12040119;
        scrollSpeed = readStageByte(stageData);
        tileSetCount = readStageByte(stageData);
        for (int set = 0; set < tileSetCount; set++) {
            // Only a flag byte of exactly 1 means packed transform codes follow the cell bytes.
            int hasFlips = readStageByte(stageData) != 1 ? 0 : 1;
            // Low byte first: bytes 20 and 1 give a width of 20 + 256 = 276 cells.
            short width = (short) (readStageByte(stageData) + (readStageByte(stageData) << 8));
            short height = (short) (readStageByte(stageData) + (readStageByte(stageData) << 8));
            // Two bytes per set are read and ignored.
            readStageByte(stageData);
            readStageByte(stageData);
            int size;
            byte[] indices = new byte[size = width * height];
            for (int n = 0; n < size; n++) {
                int value;
                // A cell byte of 255 is not stored, so that cell keeps tile 0.
                if ((value = readStageByte(stageData)) != 255) {
                    indices[n] = (byte) value;
                }
            }

            byte[] flips = null;
            int flipCount = 0;
            if (hasFlips != 0) {
                flips = new byte[size];
                // Four cells share one byte. When size is not a multiple of 4, the last one to
                // three cells get no byte and keep code 0.
                int packedCount = size / 4;
                flipCount = size;
                for (int n = 0; n < packedCount; n++) {
                    int packed;
                    // Packed bytes are read straight from stageData rather than through
                    // readStageByte, so stageReadPos is moved past them afterwards. A zero byte
                    // leaves its four cells at code 0.
                    if ((packed = stageData[stageReadPos + n]) == 0) {
                        continue;
                    }
                    // four 2-bit transform codes per byte, highest bits first
                    for (int bit = 0; bit < 4; bit++) {
                        // For example, a packed value of 0x1B uses shifts 6, 4, 2 and 0 and gives
                        // codes 0, 1, 2 and 3 for cells 4n to 4n + 3.
                        flips[(n << 2) + bit] = (byte) (packed >> (3 - bit << 1) & 3);
                    }

                }

                stageReadPos += packedCount;
            }
            // Only the first tile set becomes the playing map; later sets are parsed just to move
            // the cursor.
            if (set == 0) {
                mapWidth = width;
                mapHeight = height;
                tileIndices = indices;
                tileFlips = flips;
                int anyFlip = 0;
                for (int n = 0; n < flipCount; n++) {
                    if (tileFlips[n] != 0) {
                        anyFlip = 1;
                        break;
                    }
                }

                // When every code is 0, the array is dropped so that drawTile takes the drawImage
                // path.
                if (anyFlip == 0) {
                    tileFlips = null;
                }
            }
        }

        // The raw bytes are released; only the fields filled above remain.
        stageData = null;
        return true;
    }

    /**
     * Returns the byte at stageReadPos as an unsigned value from 0 to 255 and advances the cursor.
     * For example, a stored -1 comes back as 255.
     */
    private static short readStageByte(byte[] data) {
        short value = (short) data[stageReadPos];
        stageReadPos++;
        if (value < 0) {
            value += 256;
        }
        return value;
    }

    /**
     * Builds tileImages in ten calls that must come in order, step 0 and then 1 to 9, because
     * every step reads on from the shared cursor tileDataPos. Step 0 reads the palette blocks, a
     * 33-byte prefix, a 12-byte tail and the tile count, and marks which tile numbers the map
     * uses, so tileIndices must already be loaded. Steps 1 to 9 each read a run of tile records
     * and turn the used ones into images.
     */
    static void loadTiles(int file, int palette, int step) {
        if (step == 0) {
            o.a("t", l.d_9);
            stageBuffer = o.a(file);
            o.a();
            tileDataPos = 0;
            // The low seven bits of the first byte give the number of palette blocks. A palette
            // index past the end falls back to the last block.
            int paletteCount = stageBuffer[tileDataPos++] & 127;
            if (palette >= paletteCount) {
                palette = paletteCount - 1;
            }
            short size;
            // All palette blocks share the 16-bit little-endian size read here. tileImageData
            // reserves 33 bytes in front of the block for the prefix copied in below.
            tileBuffer = new byte[size = (short) ((stageBuffer[tileDataPos++] & 255) + ((stageBuffer[tileDataPos++] & 255) << 8))];
            tileImageData = new byte[size + 33];
            tileTail = new byte[12];
            // Every block is read to move the cursor past it, but only the requested block is
            // copied into tileImageData.
            for (int n = 0; n < paletteCount; n++) {
                tileDataPos = copyBytes(stageBuffer, tileBuffer, tileDataPos);
                if (n == palette) {
                    System.arraycopy(tileBuffer, 0, tileImageData, 33, size);
                }
            }

            tileBuffer = new byte[33];
            tileDataPos = copyBytes(stageBuffer, tileBuffer, tileDataPos);
            tileDataPos = copyBytes(stageBuffer, tileTail, tileDataPos);
            System.arraycopy(tileBuffer, 0, tileImageData, 0, 33);
            // The tile count byte sizes both tileLoaded and tileImages. Each cell's unsigned tile
            // number then marks its entry, so numbers not used by the map get no image.
            tileLoaded = new boolean[tileTypeCount = stageBuffer[tileDataPos++] & 255];
            tileImages = new Image[tileTypeCount];
            for (int n = 0; n < tileIndices.length; n++) {
                tileLoaded[tileIndices[n] & 255] = true;
            }

            return;
        }
        // each step decodes the next slice of the tile images
        tileStart = tileTypeCount;
        // With T tiles, the steps cover [0, T/16), [T/16, T/8), [T/8, T/4), [T/4, 3T/8), [3T/8,
        // T/2), [T/2, 5T/8), [5T/8, 3T/4), [3T/4, 7T/8) and [7T/8, T). Each start repeats the
        // previous step's end formula, so the runs meet without gaps. For T = 64 the runs are 0-4,
        // 4-8, 8-16, 16-24, 24-32, 32-40, 40-48, 48-56 and 56-64. Any other step number decodes
        // nothing.
        tileEnd = tileTypeCount;
        switch (step) {
        case 1:
            tileStart = 0;
            tileEnd >>= 4;
            break;

        case 2:
            tileStart >>= 4;
            tileEnd >>= 3;
            break;

        case 3:
            tileStart >>= 3;
            tileEnd >>= 2;
            break;

        case 4:
            tileStart >>= 2;
            tileEnd = tileEnd * 3 >> 3;
            break;

        case 5:
            tileStart = tileStart * 3 >> 3;
            tileEnd >>= 1;
            break;

        case 6:
            tileStart >>= 1;
            tileEnd = tileEnd * 5 >> 3;
            break;

        case 7:
            tileStart = tileStart * 5 >> 3;
            tileEnd = tileEnd * 3 >> 2;
            break;

        case 8:
            tileStart = tileStart * 3 >> 2;
            tileEnd = tileEnd * 7 >> 3;
            break;

        case 9:
            tileStart = tileStart * 7 >> 3;
            break;
        }
        // Every record in the run is consumed, used or not, so the cursor is right for the next
        // step. Each record is a 16-bit little-endian size followed by that many bytes.
        for (int tile = tileStart; tile < tileEnd; tile++) {
            short size;
            tileBuffer = new byte[size = (short) ((stageBuffer[tileDataPos++] & 255) + ((stageBuffer[tileDataPos++] & 255) << 8))];
            tileDataPos = copyBytes(stageBuffer, tileBuffer, tileDataPos);
            if (tileLoaded[tile]) {
                // The image bytes are the prefix and palette, then this tile's bytes, then the
                // shared tail, joined in that order for Image.createImage.
                byte[] png = new byte[tileImageData.length + tileBuffer.length + tileTail.length];
                System.arraycopy(tileImageData, 0, png, 0, tileImageData.length);
                System.arraycopy(tileBuffer, 0, png, tileImageData.length, size);
                System.arraycopy(tileTail, 0, png, tileImageData.length + size, tileTail.length);
                tileImages[tile] = Image.createImage(png, 0, png.length);
            }
        }

        // The last step releases the scratch arrays. Steps 1 to 9 need stageBuffer, so they cannot
        // run again without a new step 0.
        if (step == 9) {
            tileBuffer = null;
            stageBuffer = null;
            tileLoaded = null;
            tileImageData = null;
            tileTail = null;
        }
    }

    /**
     * Fills all of target from source, starting at offset, and returns the offset just past the
     * copied bytes so reads can be chained. target.length decides how much is read.
     */
    private static int copyBytes(byte[] source, byte[] target, int offset) {
        System.arraycopy(source, offset, target, 0, target.length);
        return offset + target.length;
    }

    /**
     * Refreshes the pixel camera values, lets updateScroll bring the tile buffer up to date, then
     * sets levelReady. updateScroll rebuilds the whole buffer while levelReady is false, so the
     * first call after a load or unloadLevel always does a full redraw.
     */
    private static void centerCamera() {
        cameraTileX = cameraX >> 10;
        cameraTileY = cameraY >> 10;
        updateScroll();
        levelReady = true;
    }

    /**
     * Copies the visible part of the wrapped tile buffer to the screen, then draws an animated
     * sprite over cells of class 1. It relies on the scroll state updateScroll left, so
     * centerCamera must already have run for the current camera position.
     */
    private static void drawBackground(Graphics graphics) {
        cameraTileX = cameraX >> 10;
        cameraTileY = cameraY >> 10;
        Graphics g1 = graphics;
        // Buffer pixel position of the first held column and row.
        int offsetX = scrollColumnOffset << 4;
        int offsetY = scrollRowOffset << 4;
        // srcX is the camera's pixel position inside the buffer: the first held column sits at
        // offsetX, and the camera is cameraTileX - scrollColumn * 16 pixels to its right. With
        // scrollColumn 10, offset 3 and camera pixel 170 this gives (3 - 10) * 16 + 170 = 58.
        int srcX = (scrollColumnOffset - scrollColumn << 4) + cameraTileX;
        int srcY = (scrollRowOffset - scrollRow << 4) + cameraTileY;
        // Positions beyond the buffer width C * 16 wrap back to the start.
        if (srcX > (j.e_3 + 16 - 1) / 16 + 1 << 4) {
            srcX -= (j.e_3 + 16 - 1) / 16 + 1 << 4;
        }
        if (srcY > (j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) + 16 - 1) / 16 + 1 << 4) {
            srcY -= (j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) + 16 - 1) / 16 + 1 << 4;
        }
        // the buffer wraps around, so the view may need to be copied in up to four parts
        int fitsX = srcX >= offsetX && srcX > ((j.e_3 + 16 - 1) / 16 + 1 << 4) - j.e_3 ? 0 : 1;
        int fitsY = srcY >= offsetY && srcY > ((j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) + 16 - 1) / 16 + 1 << 4)
                - (j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1])) ? 0 : 1;
        if (fitsX != 0) {
            if (fitsY != 0) {
                drawClipped(0, 0, j.e_3, j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]), 0 - srcX, 0 - srcY, g1);
            } else {
                // splitY is the number of screen rows taken below srcY before the buffer's bottom
                // edge. The rest is copied from the buffer's top, placed at screen row splitY.
                int splitY = ((j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) + 16 - 1) / 16 + 1 << 4) - srcY;
                drawClipped(0, 0, j.e_3, splitY, 0 - srcX, 0 - srcY, g1);
                drawClipped(0, splitY, j.e_3, j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) - splitY, 0 - srcX, splitY, g1);
            }
        } else if (fitsY != 0) {
            // The same split on the x axis: screen columns from splitX onward show buffer column 0
            // onward.
            int splitX = ((j.e_3 + 16 - 1) / 16 + 1 << 4) - srcX;
            drawClipped(0, 0, splitX, j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]), 0 - srcX, 0 - srcY, g1);
            drawClipped(splitX, 0, j.e_3 - splitX, j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]), splitX, 0 - srcY, g1);
        } else {
            // When both axes wrap, four quarters are drawn, one for each combination of the two
            // offsets.
            int splitX = ((j.e_3 + 16 - 1) / 16 + 1 << 4) - srcX;
            int splitY = ((j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) + 16 - 1) / 16 + 1 << 4) - srcY;
            drawClipped(0, 0, splitX, splitY, 0 - srcX, 0 - srcY, g1);
            drawClipped(splitX, 0, j.e_3 - splitX, splitY, splitX, 0 - srcY, g1);
            drawClipped(0, splitY, splitX, j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) - splitY, 0 - srcX, splitY, g1);
            drawClipped(splitX, splitY, j.e_3 - splitX, j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) - splitY, splitX, splitY, g1);
        }
        g1.setClip(0, 0, j.e_3, j.f_3);
        Graphics g2 = graphics;
        cameraTileX = cameraX >> 10;
        cameraTileY = cameraY >> 10;
        // The overlay pass is clipped to the play area: j.f_3 minus the two d_9 entries of
        // j.a_11[62].
        g2.setClip(0, 0, j.e_3, j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]));
        // startCol and startRow are the first visible cells. fineX and fineY are the pixel offsets
        // inside them, subtracted from every draw position.
        int startCol = cameraTileX / 16;
        int startRow = cameraTileY / 16;
        int fineX = cameraTileX % 16;
        int fineY = cameraTileY % 16;
        // Player position relative to the camera, in whole pixels; 32 fixed-point units are added
        // to y before the shift.
        int playerX = player.G - cameraX >> 10;
        int playerY = player.H - cameraY + 32 >> 10;
        // Each frame of j.a_11[36] is held for three updates. If e_3[0] is 4, the counter cycles
        // over 12 values and counter 7 shows frame 7 / 3 = 2.
        int frame = frameCounter % (j.a_11[36].e_3[0] * 3) / 3;
        int screenY = 0;
        // Rows and columns stop at the map edge or one cell past the drawn area, whichever comes
        // first.
        for (int row = startRow; row < mapHeight && screenY < j.f_3 + 16; row++, screenY += 16) {
            int rowBase = row % mapHeight * mapWidth;
            int screenX = 0;
            for (int col = startCol; col < mapWidth && screenX < j.e_3 + 16; col++, screenX += 16) {
                int index;
                // A cell gets the sprite when its class (bits 5 to 7 of tileFlags) is 1, the mode
                // is 6 or f.d_8 is false, and the cell lies within 96 pixels of the player on both
                // axes. Modes 4 and 6 skip the distance test. An index outside tileIndices counts
                // as class 1.
                if (((index = col + rowBase) < 0 ? (byte) 1 : index >= tileIndices.length ? (byte) 1 : (byte) (7 & tileFlags[index] >> 5)) == 1
                        && (6 == gameMode || !f.d_8) && ((playerX - screenX + fineX > 0 ? playerX - screenX + fineX : -(playerX - screenX + fineX)) < 96
                        && (playerY - screenY + fineY > 0 ? playerY - screenY + fineY : -(playerY - screenY + fineY)) < 96 || 4 == gameMode || 6 == gameMode)) {
                    j.a_11[36].a(g2, 0, frame, screenX - fineX, screenY - fineY, 0);
                }
            }
        }

        // The full clip is restored for the painting that follows.
        g2.setClip(0, 0, j.e_3, j.f_3);
    }

    /**
     * Keeps the wrapped tile buffer in step with the camera. On each axis, horizontal first, it
     * measures how far the camera's pixel position has left the held window, moves scrollColumn or
     * scrollRow and its offset by whole cells, and has drawTileBlock paint only the newly exposed
     * cells. A jump of a whole buffer or more, or levelReady being false, rebuilds the entire
     * buffer instead.
     */
    static void updateScroll() {
        int fullRedraw;
        if ((fullRedraw = !levelReady ? 1 : 0) == 0) {
            int deltaX;
            // A negative deltaX puts the camera left of the first held column, so shift =
            // ceil(-deltaX / 16) columns are added on the left. For deltaX -20 that is (20 + 15) /
            // 16 = 2.
            if ((deltaX = cameraTileX - (scrollColumn << 4)) < 0) {
                int shift;
                if ((shift = (-deltaX + 15) / 16) >= (j.e_3 + 16 - 1) / 16 + 1) {
                    fullRedraw = 1;
                } else {
                    scrollColumn -= shift;
                    // The offset wraps within 0 to C - 1 so that the freed slots are reused.
                    if ((scrollColumnOffset -= shift) < 0) {
                        scrollColumnOffset += (j.e_3 + 16 - 1) / 16 + 1;
                    }
                    int clipRow = 0;
                    // When the held rows would run past the map's bottom, one row fewer is
                    // painted.
                    if (scrollRow + ((j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) + 16 - 1) / 16 + 1) > mapHeight) {
                        clipRow = 1;
                    }
                    drawTileBlock(scrollColumn, scrollRow, shift, (j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) + 16 - 1) / 16 + 1 - clipRow);
                }
            } else if (deltaX > ((j.e_3 + 16 - 1) / 16 + 1 << 4) - j.e_3) {
                int shift;
                // The right side needs work only once deltaX exceeds the spare width C * 16 -
                // j.e_3. With j.e_3 176 and C 12 the spare width is 16; a deltaX of 20 gives shift
                // (20 - 1) / 16 = 1 and paints map column scrollColumn + 11 after the move.
                if ((shift = (deltaX - 1) / 16) >= (j.e_3 + 16 - 1) / 16 + 1) {
                    fullRedraw = 1;
                } else {
                    scrollColumn += shift;
                    if ((scrollColumnOffset += shift) >= (j.e_3 + 16 - 1) / 16 + 1) {
                        scrollColumnOffset -= (j.e_3 + 16 - 1) / 16 + 1;
                    }
                    int clipRow = 0;
                    if (scrollRow + ((j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) + 16 - 1) / 16 + 1) > mapHeight) {
                        clipRow = 1;
                    }
                    drawTileBlock(scrollColumn + ((j.e_3 + 16 - 1) / 16 + 1) - shift, scrollRow, shift,
                            (j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) + 16 - 1) / 16 + 1 - clipRow);
                }
            }
        }
        // The vertical check runs only if the horizontal one did not already call for a full
        // rebuild.
        if (fullRedraw == 0) {
            int deltaY;
            // Rows follow the column rules, with R and the play height in place of C and j.e_3.
            // Newly exposed top rows are painted across all C columns.
            if ((deltaY = cameraTileY - (scrollRow << 4)) < 0) {
                int shift;
                if ((shift = (-deltaY + 15) / 16) >= (j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) + 16 - 1) / 16 + 1) {
                    fullRedraw = 1;
                } else {
                    scrollRow -= shift;
                    if ((scrollRowOffset -= shift) < 0) {
                        scrollRowOffset += (j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) + 16 - 1) / 16 + 1;
                    }
                    drawTileBlock(scrollColumn, scrollRow, (j.e_3 + 16 - 1) / 16 + 1, shift);
                }
            } else if (deltaY > ((j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) + 16 - 1) / 16 + 1 << 4)
                    - (j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]))) {
                int shift;
                // Mirrors the right-hand case: once deltaY exceeds R * 16 minus the play height,
                // the window moves down by (deltaY - 1) / 16 rows and the rows entering at the
                // bottom are painted.
                if ((shift = (deltaY - 1) / 16) >= (j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) + 16 - 1) / 16 + 1) {
                    fullRedraw = 1;
                } else {
                    scrollRow += shift;
                    if ((scrollRowOffset += shift) >= (j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) + 16 - 1) / 16 + 1) {
                        scrollRowOffset -= (j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) + 16 - 1) / 16 + 1;
                    }
                    int clipRow = 0;
                    if (scrollRow + ((j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) + 16 - 1) / 16 + 1) > mapHeight) {
                        clipRow = 1;
                    }
                    drawTileBlock(scrollColumn, scrollRow + ((j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) + 16 - 1) / 16 + 1) - shift,
                            (j.e_3 + 16 - 1) / 16 + 1, shift - clipRow);
                }
            }
        }
        // A rebuild starts the window at the camera's cell with offset 0. If that would run past
        // the map's right or bottom edge, the window is pinned to the edge and the excess becomes
        // the offset. For example, mapWidth 40, C 12 and the camera in column 30 give scrollColumn
        // 28 and offset 2, and the whole buffer is then painted.
        if (fullRedraw != 0) {
            scrollColumn = cameraTileX / 16;
            scrollRow = cameraTileY / 16;
            scrollColumnOffset = 0;
            scrollRowOffset = 0;
            if (scrollColumn > mapWidth - ((j.e_3 + 16 - 1) / 16 + 1)) {
                scrollColumnOffset = scrollColumn - (mapWidth - ((j.e_3 + 16 - 1) / 16 + 1));
                scrollColumn = mapWidth - ((j.e_3 + 16 - 1) / 16 + 1);
            }
            if (scrollRow > mapHeight - ((j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) + 16 - 1) / 16 + 1)) {
                scrollRowOffset = scrollRow - (mapHeight - ((j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) + 16 - 1) / 16 + 1));
                scrollRow = mapHeight - ((j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) + 16 - 1) / 16 + 1);
            }
            drawTileBlock(scrollColumn, scrollRow, (j.e_3 + 16 - 1) / 16 + 1, (j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) + 16 - 1) / 16 + 1);
        }
    }

    /**
     * Paints a block of map cells into the buffer through screenGraphics, after clipping the block
     * to the held window [scrollColumn, scrollColumn + C) by [scrollRow, scrollRow + R). Each cell
     * goes to its wrapped buffer slot, and positions that pass the buffer's right or bottom edge
     * restart at 0. Single-column and single-row blocks take shorter loops with one wrap test
     * each.
     */
    private static void drawTileBlock(int col, int row, int cols, int rows) {
        // Empty or negative sizes draw nothing; the clamping below can also empty a block.
        if (cols <= 0 || rows <= 0) {
            return;
        }
        int endCol = col + cols;
        int endRow = row + rows;
        if (col < scrollColumn) {
            col = scrollColumn;
        }
        if (endCol > scrollColumn + ((j.e_3 + 16 - 1) / 16 + 1)) {
            endCol = scrollColumn + ((j.e_3 + 16 - 1) / 16 + 1);
        }
        if (row < scrollRow) {
            row = scrollRow;
        }
        if (endRow > scrollRow + ((j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) + 16 - 1) / 16 + 1)) {
            endRow = scrollRow + ((j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) + 16 - 1) / 16 + 1);
        }
        if (col >= endCol || row >= endRow) {
            return;
        }

        int bufferWidth = (j.e_3 + 16 - 1) / 16 + 1 << 4;
        int bufferHeight = (j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) + 16 - 1) / 16 + 1 << 4;
        // Drawing is clipped to the buffer: C * 16 by R * 16 pixels.
        screenGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        int rowBase = row * mapWidth;
        // With C 12, scrollColumn 28 and offset 2, map column 30 lands in slot (30 + 2 - 28) mod
        // 12 = 4, at x 64.
        int destX = (col + (scrollColumnOffset - scrollColumn)) % ((j.e_3 + 16 - 1) / 16 + 1) << 4;
        int destY = (row + (scrollRowOffset - scrollRow)) % ((j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) + 16 - 1) / 16 + 1) << 4;
        // lineStart is the first column of the row band holding col, so firstCol and lastCol count
        // within a row; for col between 0 and mapWidth - 1 it is 0.
        int lineStart = col - col % mapWidth;
        int lastCol = endCol - lineStart;
        int firstCol = col - lineStart;
        // The cols == 1 and rows == 1 tests use the requested size, so a block that clamping
        // shrank to one line still takes the general path.
        if (cols == 1) {
            int y = destY;
            for (int r = row; r < endRow; r++) {
                if (y >= (j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) + 16 - 1) / 16 + 1 << 4) {
                    y -= (j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) + 16 - 1) / 16 + 1 << 4;
                }
                drawTile(screenGraphics, firstCol + rowBase, destX, y);
                rowBase += mapWidth;
                y += 16;
            }

            return;
        }
        if (rows == 1) {
            int x = destX;
            for (int c = firstCol; c < lastCol; c++) {
                // Reaching mapWidth restarts at column 0 and pulls lastCol back by a row width, so
                // a block crossing the map's right edge continues from its left edge.
                if (c == mapWidth) {
                    c = 0;
                    lastCol -= mapWidth;
                }
                if (x >= (j.e_3 + 16 - 1) / 16 + 1 << 4) {
                    x -= (j.e_3 + 16 - 1) / 16 + 1 << 4;
                }
                drawTile(screenGraphics, c + rowBase, x, destY);
                x += 16;
            }

            return;
        }
        int x = destX;
        for (int c = firstCol; c < lastCol; c++) {
            if (c == mapWidth) {
                c = 0;
                lastCol -= mapWidth;
            }
            if (x >= (j.e_3 + 16 - 1) / 16 + 1 << 4) {
                x -= (j.e_3 + 16 - 1) / 16 + 1 << 4;
            }
            // Each column walks down the block's rows from the first one, wrapping y at the
            // buffer's bottom.
            int tileRow = rowBase;
            int y = destY;
            for (int r = row; r < endRow; r++) {
                if (y >= (j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) + 16 - 1) / 16 + 1 << 4) {
                    y -= (j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) + 16 - 1) / 16 + 1 << 4;
                }
                drawTile(screenGraphics, c + tileRow, x, y);
                tileRow += mapWidth;
                y += 16;
            }

            x += 16;
        }

    }

    /**
     * Copies sceneImage with its top-left corner at (imageX, imageY), clipped to the given screen
     * rectangle. A zero or negative height draws nothing, while the width is not checked. Anchor
     * 20 is Graphics.TOP | Graphics.LEFT.
     */
    private static void drawClipped(int clipX, int clipY, int clipWidth, int clipHeight, int imageX, int imageY, Graphics graphics) {
        if (clipHeight <= 0) {
            return;
        } else {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.drawImage(sceneImage, imageX, imageY, 20);
            return;
        }
    }

    /**
     * Draws the 16 by 16 image of the tile at map cell index at (x, y), skipping indices outside
     * the map. When tileFlips exists, the cell's code from 0 to 3 goes to drawRegion as its
     * transform; otherwise the image is drawn unchanged.
     */
    private static void drawTile(Graphics graphics, int index, int x, int y) {
        if (index < 0 || index >= tileIndices.length) {
            return;
        }
        int tile = tileIndices[index] & 255;
        if (tileFlips != null) {
            graphics.drawRegion(tileImages[tile], 0, 0, 16, 16, tileFlips[index], x, y, 20);
        } else {
            graphics.drawImage(tileImages[tile], x, y, 20);
        }
    }

    /**
     * Tests a fixed-point x against the map width: true when x >> 10 lies in 0 to mapWidth * 16 -
     * 1. With mapWidth 20, pixel 319 is inside and pixel 320 is not.
     */
    static boolean isInsideX(int x) {
        if (x >> 10 < 0) {
            return false;
        }
        if (x >> 10 >= mapWidth << 4) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the class of the cell holding (x, y), or 1 whenever the checks place the point off
     * the map. The caller in updateObjects passes whole-pixel values, and the cell is x / 16, y /
     * 16, so point (40, 20) reads cell 2 of row 1.
     */
    static byte tileAt(int x, int y) {
        if (x >> 10 < 0) {
            return 1;
        }
        if (x >> 10 >= mapWidth << 4) {
            return 1;
        }
        int col = x / 16;
        int row = y / 16;
        if (col < 0 || col >= mapWidth) {
            return 1;
        }
        if (row < 0) {
            return 1;
        }
        if (row >= mapHeight) {
            return 1;
        } else {
            int index = mapWidth * row + col;
            // The byte is shifted before masking, so its sign does not matter: a flag byte of -32
            // (bits 11100000) gives class 7.
            return (byte) (7 & tileFlags[index] >> 5);
        }
    }

    /**
     * Builds tileFlags by looking up each cell's tile number in the attribute table
     * o.a(currentLevel * 3 + 1), where the entry for tile t is at byte t + 4. It reads
     * tileIndices, so it must follow loadStage; run after setupWorldBounds, it covers the repeated
     * map.
     */
    static void loadTileFlags() {
        o.a("l", l.e_2);
        tileAttributes = o.a(currentLevel * 3 + 1);
        o.a();
        tileFlags = new byte[tileIndices.length];
        for (int n = 0; n < tileIndices.length; n++) {
            int tile = tileIndices[n] & 255;
            tileFlags[n] = tileAttributes[tile + 4];
        }

    }

    /**
     * Inserts an object into gameObjects at its sorted place and, by type h_3, into a side list:
     * 50 into bulletObjects (cap 50), 70 into enemyObjects (cap 10), 15 into missileObjects (cap
     * 2) and 16 into flakObjects (cap 5). Null, or a full array of 255, returns false. A full side
     * list leaves the object in gameObjects only. While updateObjects is looping, objects are
     * queued and inserted after its loop.
     */
    static boolean addObject(h obj) {
        if (obj == null) {
            return false;
        }
        if (objectCount == 255) {
            return false;
        }
        if (queueingObjects) {
            // pendingQueue has 64 slots and is drained at the end of updateObjects.
            pendingQueue[pendingQueueCount++] = obj;
            return true;
        }
        // binary search for the insertion point, ordered by layer then by y
        int low = 0;
        int high = objectCount - 1;
        int insertAt;
        while (true) {
            if (low > high) {
                insertAt = low;
                break;
            }
            int mid = low + high >> 1;
            h other = gameObjects[mid];
            int order;
            // Objects compare by layer f_3 first and y H second. A tie stops at mid, so the new
            // object goes in front of an equal one. For example, with layers 1, 2, 2, 4, a new
            // layer 3 ends with low at 3 and goes in front of the 4.
            if ((order = other.f_3 != obj.f_3 ? other.f_3 - obj.f_3 : other.H - obj.H) < 0) {
                low = mid + 1;
                continue;
            }
            if (order <= 0) {
                insertAt = mid;
                break;
            }
            high = mid - 1;
        }
        // Entries from insertAt onward move one slot right; the 255 check above guarantees the
        // room.
        for (int n = objectCount; n > insertAt; n--) {
            gameObjects[n] = gameObjects[n - 1];
        }

        gameObjects[insertAt] = obj;
        objectCount++;
        if (obj.h_3 == 50) {
            if (obj != null && bulletCount != 50) {
                bulletObjects[bulletCount++] = obj;
                // f.j_4 rises with each type-50 object taken into the list; mode 1 ends the level
                // in updateFrame when f.j_4 is 0.
                f.j_4++;
                countEnemies();
            }
        }
        if (obj.h_3 == 70) {
            if (obj != null && enemyCount != 10) {
                enemyObjects[enemyCount++] = obj;
                // Category counts follow h_4[1]: 0 small, 1 and 3 medium, 2 fast, 4 and 5 heavy.
                // Other values count only in enemyCount.
                switch (obj.h_4[1]) {
                case 0:
                    smallEnemyCount++;
                    break;

                case 1:
                case 3:
                    mediumEnemyCount++;
                    break;

                case 2:
                    fastEnemyCount++;
                    break;

                case 4:
                case 5:
                    heavyEnemyCount++;
                    break;
                }
            }
        }
        if (obj.h_3 == 15) {
            if (obj != null && missileCount != 2) {
                missileObjects[missileCount++] = obj;
            }
        }
        if (obj.h_3 == 16) {
            if (obj != null && flakCount != 5) {
                flakObjects[flakCount++] = obj;
            }
        }
        // activeEnemyCount is recounted after every insertion.
        countEnemies();
        return true;
    }

    /**
     * Removes the entry at index, closing the gap so the layer-and-y order holds. It also takes
     * the object out of whichever side list its type h_3 selects and updates that list's count,
     * plus the category counts for type 70. Removing a type-60 object clears f.a_17. The index
     * must be below objectCount.
     */
    private static void removeObjectAt(int index) {
        h removed = gameObjects[index];
        for (int n = index + 1; n < objectCount; n++) {
            gameObjects[n - 1] = gameObjects[n];
        }

        objectCount--;
        gameObjects[objectCount] = null;
        if (removed.h_3 == 50) {
            // The side list is searched by identity. Once the object is found, later entries slide
            // down one place and the freed last slot is nulled.
            for (int n = 0; n < bulletCount; n++) {
                if (bulletObjects[n] == removed) {
                    n++;
                    for (; n < bulletCount; n++) {
                        bulletObjects[n - 1] = bulletObjects[n];
                    }
                    bulletCount--;
                    bulletObjects[bulletCount] = null;
                    countEnemies();
                    break;
                }
            }
        }
        if (removed.h_3 == 70) {
            for (int n = 0; n < enemyCount; n++) {
                if (enemyObjects[n] == removed) {
                    n++;
                    for (; n < enemyCount; n++) {
                        enemyObjects[n - 1] = enemyObjects[n];
                    }
                    switch (removed.h_4[1]) {
                    case 0:
                        smallEnemyCount--;
                        break;

                    case 1:
                    case 3:
                        mediumEnemyCount--;
                        break;

                    case 2:
                        fastEnemyCount--;
                        break;

                    case 4:
                    case 5:
                        heavyEnemyCount--;
                        break;
                    }
                    enemyCount--;
                    enemyObjects[enemyCount] = null;
                    break;
                }
            }
        }
        if (removed.h_3 == 15) {
            for (int n = 0; n < missileCount; n++) {
                if (missileObjects[n] == removed) {
                    n++;
                    for (; n < missileCount; n++) {
                        missileObjects[n - 1] = missileObjects[n];
                    }
                    missileCount--;
                    missileObjects[missileCount] = null;
                    break;
                }
            }
        }
        if (removed.h_3 == 16) {
            for (int n = 0; n < flakCount; n++) {
                if (flakObjects[n] == removed) {
                    n++;
                    for (; n < flakCount; n++) {
                        flakObjects[n - 1] = flakObjects[n];
                    }
                    flakCount--;
                    flakObjects[flakCount] = null;
                    break;
                }
            }
        }
        if (60 == removed.h_3) {
            f.a_17 = null;
        }
    }

    /**
     * Finds obj by identity with a linear scan and removes it through removeObjectAt. Returns
     * false when obj is not in gameObjects.
     */
    static boolean removeObject(h obj) {
        for (int n = 0; n < objectCount; n++) {
            if (gameObjects[n] == obj) {
                removeObjectAt(n);
                return true;
            }
        }

        return false;
    }

    /**
     * Loads o.a(level * 3 + 2) into levelDataBytes, repeats the map tileScaleX by tileScaleY times
     * from bytes 4 and 5, and derives the world size and camera limits in fixed point. It needs
     * the map from loadStage, and it must run before spawnStageObjects, which parses
     * levelDataBytes.
     */
    static void setupWorldBounds(int level) {
        o.a("l", l.e_2);
        levelDataBytes = o.a(level * 3 + 2);
        o.a();
        tileScaleX = d.a_3(levelDataBytes, 4);
        tileScaleY = d.a_3(levelDataBytes, 5);
        short scaledWidth = (short) (tileScaleX * mapWidth);
        short scaledHeight = (short) (tileScaleY * mapHeight);
        // World sizes are cells times 16 pixels, shifted by 10; a 20-cell-wide map is 320 pixels,
        // or 327680.
        worldWidth = scaledWidth << 4 << 10;
        // worldOffsetY is the play height in fixed point.
        worldOffsetY = j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) << 10;
        worldHeight = scaledHeight << 4 << 10;
        if (tileScaleX != 1 || tileScaleY != 1) {
            int tileCount;
            // Copy copyX, copyY is placed at column copyX * mapWidth and row copyY * mapHeight of
            // the scaled map. Example: a 10 by 20 map with tileScaleY 2 becomes 400 cells, and rows
            // 20-39 repeat rows 0-19.
            byte[] scaled = new byte[(tileCount = mapWidth * mapHeight) * tileScaleX * tileScaleY];
            for (int row = 0; row < mapHeight; row++) {
                for (int copyY = 0; copyY < tileScaleY; copyY++) {
                    for (int copyX = 0; copyX < tileScaleX; copyX++) {
                        int target = (copyY * mapHeight + row) * scaledWidth + copyX * mapWidth;
                        System.arraycopy(tileIndices, row * mapWidth, scaled, target, mapWidth);
                    }

                }

            }

            tileIndices = null;
            tileIndices = scaled;
            mapWidth = scaledWidth;
            mapHeight = scaledHeight;
        }
        // The limits below use the repeated map size.
        baseWidth = mapWidth;
        baseHeight = mapHeight;
        // Level 9 keeps 5 cells clear and sets the minimum x to 80 pixels (81920); other levels
        // keep 4 cells and use 64 pixels (65536). With baseWidth 20 and j.e_3 176, (20 - 4) * 16 -
        // 176 = 80 pixels, so cameraXMax is 81920. A negative result is clamped to 0.
        if (9 == level) {
            cameraXMax = 0 >= (baseWidth - 5 << 4) - j.e_3 << 10 ? 0 : (baseWidth - 5 << 4) - j.e_3 << 10;
            // The camera's top may go down to 16 pixels short of the point where the play area
            // reaches the map's bottom.
            cameraYMax = (baseHeight << 4) - (j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1])) - 16 << 10;
            cameraMinX = 81920;
        } else {
            cameraXMax = 0 >= (baseWidth - 4 << 4) - j.e_3 << 10 ? 0 : (baseWidth - 4 << 4) - j.e_3 << 10;
            cameraYMax = (baseHeight << 4) - (j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1])) - 16 << 10;
            cameraMinX = 65536;
        }
        // Right edge of the view at the largest camera x; updateObjects culls enemy bullets beyond
        // it.
        cameraRightLimit = cameraXMax + (j.e_3 << 10);
        // Clearing the 10 fraction bits keeps the limit on a whole pixel, like the camera values.
        cameraYMax &= 0xfffffc00;
    }

    /**
     * For each slot in [from, to) that typePresent marks and that is still empty, creates a g and
     * fills it from o.a(sprite), all between o.a("s", l.a) and o.a(). Slots that already hold a
     * sprite are not reloaded.
     */
    static void loadSpriteRange(int from, int to) {
        o.a("s", l.a);
        for (int sprite = from; sprite < to; sprite++) {
            if (typePresent[sprite] != -1 && j.a_11[sprite] == null) {
                byte[] data = o.a(sprite);
                j.a_11[sprite] = new g();
                j.a_11[sprite].a(data, 0);
            }
        }

        o.a();
    }

    /**
     * For each item index in [from, to) that typeIndices maps to a slot, passes o.a(item) to that
     * slot's a method and refreshes the slot icons. The slot must already hold a sprite, so
     * loadSpriteRange has to cover it first.
     */
    static void loadObjects(int from, int to) {
        o.a("i", l.b);
        for (int item = from; item < to; item++) {
            short sprite;
            if ((sprite = typeIndices[item]) != -1) {
                byte[] data = o.a(item);
                j.a_11[sprite].a(data);
                GameScreens.updateSlotIcons(sprite);
            }
        }

        o.a();
    }

    /**
     * Returns the per-level state to its start values and allocates fresh arrays: 255 objects, 50
     * type-50, 10 type-70, 2 type-15 and 5 type-16 entries, a 64-entry queue, and the ring buffers
     * of 54 and 70 entries that scrollWorld and updateObjects walk. It must run before any
     * addObject call for the level. It reads levelVariant and j.a_11[33], so loadStage and that
     * sprite must come first.
     */
    static void resetLevelState() {
        j.O = 0;
        e.a_8 = false;
        e.b_3 = false;
        e.d_3 = false;
        e.c_3 = false;
        f.c_7 = false;
        h.O = 50;
        h.n = false;
        j.j_4 = true;
        GameScreens.checkAchievements();
        introShown = false;
        a.b_9 = false;
        a.c_7 = false;
        f.c = 0;
        bossActive = false;
        j.S = 0;
        j.Q = 0;
        bossTimerRunning = false;
        exitReady = false;
        hasLiveEnemy = false;
        enemyInRange = false;
        j.d_3 = false;
        j.e_4 = false;
        h.Q = -1;
        h.j_3 = false;
        h.k_2 = false;
        f.E = -1;
        f.x = 0;
        f.g_4 = false;
        f.B = 0;
        f.C = 50;
        h.l_2 = false;
        j.a_16 = new int[30][7];
        f.z = 0;
        f.A = 0;
        shakeX = 0;
        shakeY = 0;
        levelPaused = false;
        f.d_8 = true;
        f.e_10 = false;
        h.m_2 = false;
        f.i_5 = 0;
        f.j_4 = 0;
        levelEnded = false;
        levelStopped = false;
        cutsceneActive = false;
        countdownReset = 0;
        // fuelValue restarts at 153, the same value the boss-fight end in updateFrame restores.
        fuelValue = 153;
        f.k = 0;
        f.l_3 = 0;
        f.a_14 = new int[4];
        for (int n = 0; n < 4; n++) {
            f.a_14[n] = 0;
        }

        f.v = 0;
        f.f_5 = 0;
        enemyCount = 0;
        heavyEnemyCount = 0;
        smallEnemyCount = 0;
        fastEnemyCount = 0;
        mediumEnemyCount = 0;
        enemyObjects = new h[10];
        j.e();
        objectCount = 0;
        gameObjects = new h[255];
        missileCount = 0;
        missileObjects = new h[2];
        flakCount = 0;
        flakObjects = new h[5];
        bulletCount = 0;
        f.j_4 = 0;
        bulletObjects = new h[50];
        pendingObjects = new h[10];
        for (int n = 0; n < 10; n++) {
            pendingObjects[n] = null;
        }

        pendingQueueCount = 0;
        pendingQueue = new h[64];
        f.a_15 = 0;
        f.b_8 = 0;
        f.c_8 = 0;
        f.b_9 = new int[54];
        f.a_16 = new boolean[54];
        f.c_9 = new int[54];
        f.d_6 = 0;
        f.e_8 = 0;
        f.d_7 = new int[54];
        f.b_10 = new boolean[54];
        f.e_9 = new int[54];
        a.a = 0;
        a.b = 0;
        a.a_12 = new int[70];
        a.b_8 = new boolean[70];
        a.a_11 = new boolean[70];
        a.b_7 = new int[70];
        a.c = new int[70];
        a.d = new int[70];
        f.t = f.p;
        f.b = 0;
        frameCounter = 0;
        lowFuel = false;
        lowAmmo = false;
        needsRedraw = true;
        hasLargeBoss = false;
        hasBombing = false;
        bossFightActive = false;
        hudFlags = 0;
        hasWarning = false;
        transitionTimer = 0;
        j.a_11[33].b_5 = levelVariant;
        j.a_11[33].a_8.b(levelVariant);
        j.a_11[33].a_8.a(false);
        j.q = 0;
        j.r = 0;
        j.s = 0;
        j.t = 0;
        j.u = 0;
        j.w = 0;
        j.x = 0;
        j.y = 0;
        j.v = 0;
        j.a_13 = false;
    }

    /**
     * Chooses cameraYOffset from gameMode and sets that mode's start values. With P the play
     * height: mode 0 keeps the player P / 5 pixels above the bottom, raised if the player's sprite
     * needs more room; modes 1 and 3 centre it; mode 4 places it a third of P above the bottom;
     * mode 5 works like mode 0 with a smaller floor and marks the boss fight active. Other modes
     * leave the value unchanged.
     */
    static void setCameraOffset() {
        switch (gameMode) {
        case 0: {
            // With P 160 the margin is 32. If the sprite's d_9[0] is 20, the floor of 20 + 16
            // raises it to 36, and the offset is 124 pixels (126976). Level 9 uses sprite slot 4;
            // other levels use f.f_6[levelIndex].
            int margin = (j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1])) / 5;
            int sprite;
            if (9 == currentLevel) {
                sprite = 4;
            } else {
                sprite = f.f_6[levelIndex];
            }
            if (margin < j.a_11[sprite].d_9[0] + 16) {
                margin = j.a_11[sprite].d_9[0] + 16;
            }
            cameraYOffset = j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) - margin << 10;
            return;
        }

        case 1:
            f.s = 0;
            h.d_2 = null;
            // Mode 1 halves after shifting, so an odd P keeps a half pixel here (161 gives 82432).
            // The camera routines mask it off with & 0xfffffc00.
            cameraYOffset = (j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) << 10) / 2;
            f.w = 0;
            return;

        case 3:
            cameraYOffset = (j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1])) / 2 << 10;
            f.u = 30;
            return;

        case 4:
            // For P 160 this is 160 - 53 = 107 pixels.
            cameraYOffset = j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1])
                    - (j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1])) / 3 << 10;
            f.n = 6144;
            f.o = 6144;
            return;

        case 5: {
            bossFightActive = true;
            int margin;
            // The floor here is d_9[0] + 8, eight pixels less than in mode 0.
            if ((margin = (j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1])) / 5) < j.a_11[f.f_6[levelIndex]].d_9[0] + 8) {
                margin = j.a_11[f.f_6[levelIndex]].d_9[0] + 8;
            }
            cameraYOffset = j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) - margin << 10;
            break;
        }

        default:
            break;
        }
    }

    /**
     * Runs the camera routine that belongs to the current gameMode once, without the rest of
     * updateFrame. Mode 2 and any unlisted mode leave the camera alone.
     */
    static void runLevelEvents() {
        switch (gameMode) {
        case 0:
        case 5:
            clampPlayerCamera();
            break;

        case 1:
            lockCameraOnPlayer();
            break;

        case 6:
            followTarget();
            break;

        case 4:
            followPlayer();
            break;

        case 3:
            followPlayerVertical();
            break;

        case 2:
        default:
            break;
        }
    }

    /**
     * Walks the object records in levelDataBytes. With create false it resets typePresent and
     * typeIndices, marks the slots the records need, counts objectTable entries and allocates
     * objectTable. With create true it builds objects, adds them through addObject, reads the path
     * data and links children to parents. The create pass fills objectTable, which only the other
     * pass allocates, so the create false call must come first. countStats adds to the j counters
     * while objects are built.
     */
    static void spawnStageObjects(boolean create, boolean countStats) {
        // Records start at byte 7; byte 6 holds the record count.
        int pos = 2;
        pos += 4;
        short objectTotal = d.a_3(levelDataBytes, 6);
        pos++;
        int mapIndex = 0;
        objectSlotCount = 0;
        if (!create) {
            for (int n = 0; n < 63; n++) {
                typePresent[n] = -1;
            }

            for (int n = 0; n < 63; n++) {
                typeIndices[n] = -1;
            }

        }
        h[] created = null;
        if (create) {
            created = new h[objectTotal];
        }
        for (int n = 0; n < objectTotal; n++) {
            short type = d.a_3(levelDataBytes, pos);
            pos++;
            // Cell coordinates become pixel centres: cell 5 gives 5 * 16 + 8 = 88.
            short posX = (short) ((d.b(levelDataBytes, pos) << 4) + 8);
            pos += 2;
            short posY = (short) ((d.b(levelDataBytes, pos) << 4) + 8);
            pos += 2;
            short frame;
            short spriteId;
            short layer;
            // Types 100 to 121 carry no frame, kind or layer bytes and use layer 49. Other records
            // carry a frame, a sprite kind that picks the tileSpriteMap pair, one ignored byte and
            // the layer.
            if (type >= 100 && type <= 121) {
                frame = 0;
                spriteId = -1;
                layer = 49;
            } else {
                frame = d.a_3(levelDataBytes, pos);
                pos++;
                short kind = d.a_3(levelDataBytes, pos);
                pos++;
                pos++;
                layer = d.a_3(levelDataBytes, pos);
                pos++;
                mapIndex = kind << 1;
                spriteId = tileSpriteMap[mapIndex];
                short itemId = tileSpriteMap[mapIndex + 1];
                // The pair is marked for every record except a type 0 record when stageType is 4,
                // whose player gets sprite -1.
                if (type != 0 || 4 != stageType) {
                    typePresent[spriteId] = 1;
                    typeIndices[itemId] = spriteId;
                }
            }
            switch (type) {
            case 0:
                // Type 0 builds the player and the objects attached to it; in the create false
                // pass it does nothing more here.
                if (create) {
                    int playerSprite;
                    switch (stageType) {
                    case 4:
                        player = new f(posX << 10, posY << 10, -1, layer);
                        playerSprite = -1;
                        break;

                    case 9:
                        player = new f(posX << 10, posY << 10, 4, layer);
                        playerSprite = 4;
                        break;

                    default:
                        player = new f(posX << 10, posY << 10, f.f_6[levelIndex], layer);
                        playerSprite = f.f_6[levelIndex];
                        break;
                    }
                    h.a(player);
                    player.a(0);
                    // When f.b_7 is set, the player's y becomes f.h_6. Later records create
                    // objects only if their y lies above that same value.
                    if (f.b_7) {
                        player.H = f.h_6;
                    }
                    // The camera is placed with the player at half the width and two thirds of the
                    // play height, then clamped by setCameraPosition.
                    cameraX = player.G - (j.e_3 / 2 << 10);
                    cameraY = player.H - (2 * (j.f_3 - (j.a_11[62].e(0) + j.a_11[62].e(1))) / 3 << 10);
                    setCameraPosition(cameraX, cameraY);
                    addObject(player);
                    created[n] = player;
                    // The shield starts a quarter of worldOffsetY above the player, rounded down
                    // to a whole pixel by the mask.
                    playerShield = new h(71, player.G, player.H - (worldOffsetY / 4 & 0xfffffc00), 35, 102);
                    playerShield.Z = 1;
                    addObject(playerShield);
                    player.c_3 = new b(j.a_11[17]);
                    player.c_3.a((short) 2);
                    if (1 == gameMode) {
                        h.e_4 = new b(j.a_11[41]);
                        h.e_4.a((short) 0);
                        h.e_4.a(j.e_3 / 2, (j.f_3 - (j.a_11[62].e(0) + j.a_11[62].e(1))) / 2);
                        player.d_3 = new b(j.a_11[37]);
                        player.d_3.a((short) 3);
                    } else {
                        player.d_3 = new b(j.a_11[17]);
                        player.d_3.a((short) 2);
                    }
                    player.a_19 = new b(j.a_11[31]);
                    player.b_13 = new b(j.a_11[31]);
                    // h.b_6 and h.c_6 are built identically at the spawn point, one layer above
                    // the player. Their h_4 slots 0, 2, 3 and 4 hold 8, 2, f.m_3 and 20, and each
                    // gets one-entry waypoint arrays.
                    h.b_6 = new f(1, posX << 10, posY << 10, playerSprite, layer + 1, 1);
                    h.b_6.a_19 = new b(j.a_11[31]);
                    h.b_6.b_13 = new b(j.a_11[31]);
                    h.b_6.h_4[0] = 8;
                    h.b_6.h_4[3] = f.m_3;
                    h.b_6.h_4[4] = 20;
                    h.b_6.h_4[2] = 2;
                    h.b_6.i_4 = new int[1];
                    h.b_6.j_2 = new int[1];
                    ((h) h.b_6).k = new int[1];
                    h.b_6.N = 0;
                    h.b_6.c_3 = new b(j.a_11[17]);
                    h.b_6.c_3.a((short) 2);
                    h.b_6.d_3 = new b(j.a_11[17]);
                    h.b_6.d_3.a((short) 2);
                    h.c_6 = new f(1, posX << 10, posY << 10, playerSprite, layer + 1, 1);
                    h.c_6.a_19 = new b(j.a_11[31]);
                    h.c_6.b_13 = new b(j.a_11[31]);
                    h.c_6.h_4[0] = 8;
                    h.c_6.h_4[3] = f.m_3;
                    h.c_6.h_4[4] = 20;
                    h.c_6.h_4[2] = 2;
                    h.c_6.i_4 = new int[1];
                    h.c_6.j_2 = new int[1];
                    ((h) h.c_6).k = new int[1];
                    h.c_6.N = 0;
                    h.c_6.c_3 = new b(j.a_11[17]);
                    h.c_6.c_3.a((short) 2);
                    h.c_6.d_3 = new b(j.a_11[17]);
                    h.c_6.d_3.a((short) 2);
                    addObject(h.c_6);
                    addObject(h.b_6);
                    // The shadow h.b sits 70 pixels (71680) below the spawn point.
                    h shadow = new h(10, posX << 10, (posY << 10) + 71680, 30, 6);
                    shadow.d(0);
                    h.b = shadow;
                    addObject(shadow);
                    // The player's x moves to the world's centre only after the camera, shield,
                    // companions and shadow have used posX.
                    player.G = worldWidth / 2;
                }
                break;

            case 40:
                // With f.b_7 set, only records whose y is above f.h_6 are built. The others fall
                // through to the same byte skipping and marking as the create false pass.
                if (create && (!f.b_7 || posY << 10 < f.h_6)) {
                    h prop = new h(type, posX << 10, posY << 10, spriteId, layer);
                    prop.d(frame);
                    addObject(prop);
                    created[n] = prop;
                }
                break;

            case 50:
            case 51:
            case 55:
            case 56: {
                // Enemy records add a kind, a 16-bit health, a weapon and a speed. Group types 55
                // and 56 also add a group size, a delay and a 16-bit parent record index.
                if (create && (!f.b_7 || posY << 10 < f.h_6)) {
                    short kind = d.a_3(levelDataBytes, pos);
                    pos++;
                    int health = d.b_2(levelDataBytes, pos);
                    pos += 2;
                    short weapon = d.a_3(levelDataBytes, pos);
                    pos++;
                    short speed = d.a_3(levelDataBytes, pos);
                    pos++;
                    short groupSize = 0;
                    short groupDelay = 0;
                    int parentIndex = 0;
                    if (55 == type || 56 == type) {
                        groupSize = d.a_3(levelDataBytes, pos);
                        pos++;
                        groupDelay = d.a_3(levelDataBytes, pos);
                        pos++;
                        parentIndex = d.b_2(levelDataBytes, pos);
                        pos += 2;
                        if (countStats) {
                            // j.J grows by groupSize - 1 here, so a group of 4 adds 3.
                            j.J += groupSize - 1;
                        }
                    }
                    a enemy = new a(type, posX << 10, posY << 10, spriteId, layer, kind);
                    if (56 == type) {
                        // Type 56 starts on the nearer world edge: x becomes worldWidth on the
                        // right half and 0 on the left.
                        if (enemy.G > worldWidth / 2) {
                            enemy.G = worldWidth;
                        } else {
                            enemy.G = 0;
                        }
                    }
                    enemy.h_4[1] = kind;
                    enemy.h_4[0] = 0;
                    enemy.h_4[2] = health;
                    enemy.h_4[3] = health;
                    enemy.h_4[7] = weapon;
                    enemy.h_4[4] = 0;
                    // The speed byte becomes whole pixels in fixed point: (speed << 14) / 16
                    // equals speed << 10, so 3 gives 3072.
                    enemy.h_4[5] = (speed << 10 << 4) / 16;
                    // mapIndex / 2 is the record's sprite kind, and only kind 0 has a label id.
                    // The -1 of every other kind makes drawSprites skip the name.
                    enemy.h_4[12] = enemyLabelIds[mapIndex / 2];
                    enemy.h_4[11] = 0;
                    // -1 on the right half of the world and 1 on the left; drawSprites draws
                    // labels to the left when this is negative.
                    enemy.h_4[13] = enemy.G > worldWidth / 2 ? -1 : 1;
                    if (55 == type || 56 == type) {
                        enemy.h_4[15] = groupSize;
                        enemy.h_4[16] = groupDelay;
                        enemy.h_4[17] = parentIndex;
                        enemy.h_4[18] = 0;
                    }
                    enemy.c_3 = new b(j.a_11[17]);
                    enemy.c_3.a((short) 1);
                    switch (kind) {
                    case 1:
                    case 5:
                    case 8:
                    case 14:
                    case 18:
                    case 19:
                    case 20:
                    case 29: {
                        // Kinds 8 and 29 read a turret count and build that many turrets. Each
                        // turret's kind and sprite come from column 4 of the b_3() entries, taken
                        // from the last entry backwards: 1 gives kind 16 and sprite 21, 2 gives
                        // kind 17 and sprite 22, and anything else kind 21 and sprite 25.
                        if (kind == 8 || 29 == kind) {
                            enemy.d(frame);
                            enemy.a_14 = new b(j.a_11[28]);
                            enemy.a_14.a(frame);
                            short turretCount = d.a_3(levelDataBytes, pos);
                            pos++;
                            enemy.a_6 = new h[turretCount];
                            int[][] points = enemy.b_3();
                            int pointCount = enemy.b();
                            for (int turret = 0; turret < turretCount; turret++) {
                                int turretKind;
                                int turretSprite;
                                if (1 == points[pointCount - 1 - turret][4]) {
                                    turretKind = 16;
                                    turretSprite = 21;
                                } else if (2 == points[pointCount - 1 - turret][4]) {
                                    turretKind = 17;
                                    turretSprite = 22;
                                } else {
                                    turretKind = 21;
                                    turretSprite = 25;
                                }
                                h gun = new a(posX << 10, posY << 10, turretSprite, layer);
                                gun.e_5 = enemy;
                                gun.c_3 = new b(j.a_11[17]);
                                gun.c_3.a((short) 2);
                                gun.h_4[2] = 80;
                                gun.h_4[8] = 0;
                                gun.h_4[9] = 0;
                                gun.h_4[1] = turretKind;
                                gun.h_4[14] = 0;
                                enemy.a_6[turret] = gun;
                            }

                            if (countStats) {
                                j.N++;
                            }
                        }
                        // Kind 5 gets one kind-16 turret, placed 32 pixels (32768) below the
                        // enemy.
                        if (kind == 5) {
                            enemy.h_4[8] = 5;
                            enemy.d(frame);
                            h gun = new a(posX << 10, posY << 10, 21, layer + 1);
                            gun.e_5 = enemy;
                            gun.c_3 = new b(j.a_11[17]);
                            gun.c_3.a((short) 2);
                            gun.h_4[8] = 5;
                            gun.h_4[6] = 0;
                            gun.h_4[1] = 16;
                            gun.h_4[14] = 0;
                            gun.h_4[2] = 80;
                            gun.G = enemy.G;
                            gun.H = enemy.H + 32768;
                            enemy.a_6 = new h[1];
                            enemy.a_6[0] = gun;
                            if (countStats) {
                                j.L++;
                            }
                        }
                        // Kind 19 gets one kind-17 turret. It is placed at the third b_3() entry
                        // from the end, then moved to the last entry after index 0 whose column 4
                        // is 2, if there is one. The enemy also gets two ten-point trails, each
                        // filled with the position of one of the last two entries.
                        if (kind == 19) {
                            enemy.h_4[8] = 0;
                            enemy.d(frame);
                            h gun = new a(posX << 10, posY << 10, 22, layer + 1);
                            gun.e_5 = enemy;
                            gun.c_3 = new b(j.a_11[17]);
                            gun.c_3.a((short) 2);
                            gun.h_4[8] = 0;
                            gun.h_4[6] = 0;
                            gun.h_4[1] = 17;
                            gun.h_4[14] = 0;
                            gun.h_4[2] = 80;
                            int[][] points = enemy.b_3();
                            int pointCount = enemy.b();
                            gun.G = points[pointCount - 3][0];
                            gun.H = points[pointCount - 3][1];
                            enemy.a_6 = new h[1];
                            enemy.a_6[0] = gun;
                            enemy.c_5 = new int[2][];
                            enemy.d_5 = new int[2][];
                            int[][] path = enemy.b_3();
                            int pathLength = enemy.b();
                            int mountPoint = -1;
                            for (int point = 1; point < pathLength; point++) {
                                if (path[point][4] == 2) {
                                    mountPoint = point;
                                }
                            }

                            if (mountPoint != -1) {
                                gun.G = path[mountPoint][0];
                                gun.H = path[mountPoint][1];
                            }
                            for (int trail = 1; trail <= 2; trail++) {
                                enemy.c_5[trail - 1] = new int[10];
                                enemy.d_5[trail - 1] = new int[10];
                                for (int step = 0; step <= 9; step++) {
                                    enemy.c_5[trail - 1][step] = path[pathLength - trail][0];
                                    enemy.d_5[trail - 1][step] = path[pathLength - trail][1];
                                }

                            }

                            if (countStats) {
                                j.N++;
                            }
                        }
                        // hasStart is 1 when the record makes the enemy's own position waypoint 0.
                        // Only kinds 5, 8, 19 and 29 read that flag, and each follows it with a
                        // 16-bit parent record index stored in h_4[14].
                        int hasStart = 0;
                        if (enemy.h_4[1] != 1 && enemy.h_4[1] != 18) {
                            if (enemy.h_4[1] == 14) {
                                enemy.h_4[9] = 0;
                                if (countStats) {
                                    j.J++;
                                }
                            } else if (8 != enemy.h_4[1] && 29 != enemy.h_4[1] && 19 != enemy.h_4[1]
                                    && 5 != enemy.h_4[1]) {
                                if (20 == enemy.h_4[1]) {
                                    enemy.h_4[6] = 60;
                                    enemy.d(0);
                                }
                            } else {
                                if (0 == d.a_3(levelDataBytes, pos)) {
                                    hasStart = 0;
                                } else {
                                    hasStart = 1;
                                }
                                pos++;
                                enemy.h_4[14] = d.b_2(levelDataBytes, pos);
                                pos += 2;
                            }
                        } else {
                            enemy.h_4[6] = 60;
                            enemy.d(0);
                            if (countStats) {
                                j.J++;
                            }
                        }
                        // Two bytes are skipped before the waypoint count, which hasStart raises
                        // by one.
                        pos += 2;
                        int waypointCount = d.a_3(levelDataBytes, pos) + hasStart;
                        pos++;
                        if (waypointCount > 0) {
                            enemy.i_4 = new int[waypointCount];
                            enemy.j_2 = new int[waypointCount];
                            enemy.k = new int[waypointCount];
                            if (hasStart == 0) {
                                enemy.N = 0;
                                if (enemy.h_4[1] != 20 && enemy.h_4[1] != 1 && enemy.h_4[1] != 18) {
                                    enemy.h_4[9] = 0;
                                }
                            } else {
                                enemy.h_4[9] = 1;
                                enemy.N = 1;
                                enemy.i_4[0] = enemy.G;
                                enemy.j_2[0] = enemy.H;
                            }
                            // Each waypoint is a cell pair turned into a fixed-point pixel centre,
                            // plus one byte stored in k. Cell 5 gives (5 * 16 + 8) << 10 = 90112.
                            for (int waypoint = hasStart; waypoint < waypointCount; waypoint++) {
                                enemy.i_4[waypoint] = (d.b_2(levelDataBytes, pos) << 4) + 8 << 10;
                                enemy.j_2[waypoint] = (d.b_2(levelDataBytes, pos + 2) << 4) + 8 << 10;
                                pos += 4;
                                enemy.k[waypoint] = levelDataBytes[pos++] & 0xff;
                            }

                        } else {
                            // With no waypoints, N stays at -1.
                            enemy.N = -1;
                        }
                        // Kind 14 faces its first waypoint. The angle from j.a_6 is rounded down
                        // to a multiple of 15 and kept below 360, and the frame is 10 + angle /
                        // 15, so 97 degrees gives 90 and frame 16.
                        if (enemy.h_4[1] == 14 && enemy.N >= 0) {
                            enemy.h_4[8] = j.a_6(enemy.i_4[enemy.N] - enemy.G >> 10, enemy.j_2[enemy.N] - enemy.H >> 10) / 15
                                    * 15 % 360;
                            enemy.d(10 + enemy.h_4[8] / 15);
                            enemy.h_4[10] = enemy.h_4[8];
                        }
                        break;
                    }

                    case 2:
                    case 6:
                    case 9:
                    case 15:
                    case 22:
                    case 24:
                    case 26:
                    case 27:
                        // Kinds 22, 24, 26 and 27 read one extra byte; kind 6 reads a byte into
                        // h_4[8]; kind 9 gets two kind-16 turrets; kinds 2 and 15 read nothing
                        // more.
                        if (22 != kind && 24 != kind && 27 != kind && 26 != kind) {
                            if (6 == kind) {
                                enemy.h_4[8] = d.a_3(levelDataBytes, pos);
                                pos++;
                                if (countStats) {
                                    j.J++;
                                }
                            } else if (9 == kind) {
                                enemy.a_6 = new h[2];
                                for (int turret = 0; turret < 2; turret++) {
                                    h gun = new a(posX << 10, posY << 10, 21, layer);
                                    gun.e_5 = enemy;
                                    gun.c_3 = new b(j.a_11[17]);
                                    gun.c_3.a((short) 2);
                                    gun.h_4[2] = 80;
                                    gun.h_4[8] = 0;
                                    gun.h_4[9] = 0;
                                    gun.h_4[1] = 16;
                                    gun.h_4[14] = 0;
                                    enemy.a_6[turret] = gun;
                                }
                                if (countStats) {
                                    j.J++;
                                }
                            }
                        } else {
                            pos++;
                            if (22 != kind && 24 != kind) {
                                if (27 == kind || 26 == kind) {
                                    enemy.h_4[10] = enemy.G;
                                    enemy.h_4[9] = enemy.H;
                                    enemy.h_4[5] = 0;
                                    if (countStats) {
                                        j.J++;
                                    }
                                }
                            } else {
                                enemy.a_14 = new b(j.a_11[26]);
                                enemy.a_14.a((short) 0);
                                if (countStats) {
                                    j.K++;
                                }
                            }
                            // Kinds 22 and 26 get one kind-16 turret 32 pixels below the enemy.
                            if (22 == kind || 26 == kind) {
                                h gun = new a(posX << 10, posY << 10, 21, layer + 1);
                                gun.e_5 = enemy;
                                gun.c_3 = new b(j.a_11[17]);
                                gun.c_3.a((short) 2);
                                gun.h_4[8] = 5;
                                gun.h_4[6] = 60;
                                gun.h_4[1] = 16;
                                gun.h_4[14] = 0;
                                gun.h_4[2] = 80;
                                gun.G = enemy.G;
                                gun.H = enemy.H + 32768;
                                enemy.a_6 = new h[1];
                                enemy.a_6[0] = gun;
                            }
                        }
                        enemy.h_4[6] = 60;
                        enemy.d(0);
                        break;

                    case 4: {
                        enemy.d(frame);
                        h gun = new a(posX << 10, posY << 10, 22, layer + 1);
                        gun.e_5 = enemy;
                        gun.c_3 = new b(j.a_11[17]);
                        gun.c_3.a((short) 2);
                        gun.h_4[8] = 0;
                        gun.h_4[9] = 0;
                        gun.h_4[1] = 17;
                        gun.h_4[14] = 0;
                        gun.h_4[2] = 80;
                        gun.G = enemy.G;
                        gun.H = enemy.H + 32768;
                        enemy.a_6 = new h[1];
                        enemy.a_6[0] = gun;
                        if (countStats) {
                            j.L++;
                        }
                        break;
                    }

                    case 12:
                        // Kind 12 is centred on the world's width and kept in f.a_18, which
                        // updateFrame checks before switching to mode 3.
                        enemy.h_4[8] = 0;
                        enemy.h_4[9] = 0;
                        enemy.G = worldWidth / 2;
                        f.a_18 = enemy;
                        enemy.a_14 = new b(j.a_11[15]);
                        enemy.a_14.a((short) 0);
                        break;

                    case 13:
                    case 25:
                        // Kinds 13 and 25 are centred and aimed at 270. They are stored in f.b_11
                        // and f.c_10, which updateFrame's mode 4 and mode 6 checks read.
                        needsRedraw = true;
                        enemy.h_4[8] = 270;
                        enemy.h_4[9] = -1;
                        if (13 == kind) {
                            f.b_11 = enemy;
                            enemy.d(17);
                            enemy.G = worldWidth / 2;
                            break;
                        }
                        if (25 == kind) {
                            enemy.G = worldWidth / 2;
                            enemy.h_4[6] = 60;
                            enemy.h_4[5] = 1;
                            f.c_10 = enemy;
                        }
                        break;

                    case 16:
                        enemy.h_4[8] = 0;
                        enemy.h_4[9] = 0;
                        enemy.h_4[8] = 5;
                        enemy.h_4[6] = 60;
                        enemy.h_4[14] = 1;
                        enemy.d(frame);
                        if (countStats) {
                            j.M++;
                        }
                        break;

                    case 17:
                        enemy.h_4[8] = 0;
                        enemy.h_4[6] = 60;
                        enemy.h_4[14] = 0;
                        if (countStats) {
                            j.M++;
                        }
                        break;

                    case 28:
                        // Kind 28 is centred with one waypoint at y 16 pixels (16384). h_4[14] and
                        // h_4[8] are each set to 1 or -1 by whether a nextInt value with its sign
                        // bit cleared is odd.
                        enemy.G = worldWidth / 2;
                        enemy.i_4 = new int[1];
                        enemy.j_2 = new int[1];
                        enemy.i_4[0] = enemy.G;
                        enemy.h_4[6] = 0;
                        enemy.j_2[0] = 16384;
                        enemy.h_4[10] = 90;
                        enemy.h_4[9] = (j.f_3 - (j.a_11[62].e(0) + j.a_11[62].e(1))) / 2;
                        if (0 + (j.a_6.nextInt() & 0x7fffffff) % 2 > 0) {
                            enemy.h_4[14] = 1;
                        } else {
                            enemy.h_4[14] = -1;
                        }
                        if (0 + (j.a_6.nextInt() & 0x7fffffff) % 2 > 0) {
                            enemy.h_4[8] = 1;
                        } else {
                            enemy.h_4[8] = -1;
                        }
                        enemy.a_14 = new b(j.a_11[44]);
                        enemy.a_14.a((short) 0);
                        if (countStats) {
                            j.J++;
                        }
                        break;

                    default:
                        // Kind 0 reads a 16-bit heading into h_4[8] and shows frame 10 + heading /
                        // 45, so 200 gives frame 14. Type-50 enemies whose g is 9 show frame 12
                        // for headings strictly between 45 and 135, and those whose g is 10 for
                        // headings 68 to 112.
                        if (kind == 0) {
                            enemy.h_4[8] = d.b_2(levelDataBytes, pos);
                            pos += 2;
                            int direction = enemy.h_4[8] / 45;
                            if (50 == type && 9 == enemy.g && enemy.h_4[8] > 45 && enemy.h_4[8] < 135) {
                                enemy.d(12);
                            } else if (50 == type && 10 == enemy.g && enemy.h_4[8] >= 68 && enemy.h_4[8] <= 112) {
                                enemy.d(12);
                            } else {
                                enemy.d(direction + 10);
                            }
                        } else {
                            enemy.d(0);
                        }
                        enemy.h_4[6] = 60;
                        if (countStats) {
                            j.J++;
                        }
                        break;
                    }
                    addObject(enemy);
                    created[n] = enemy;
                    break;
                }
                // not created: skip the record and mark the resources it needs
                short kind = d.a_3(levelDataBytes, pos);
                pos++;
                pos += 2;
                pos++;
                pos++;
                if (55 == type || 56 == type) {
                    pos++;
                    pos++;
                    pos += 2;
                }
                if (kind != 14 && kind != 1 && kind != 20 && kind != 18 && kind != 5 && kind != 8 && kind != 29
                        && kind != 19) {
                    if (kind == 0) {
                        pos += 2;
                    } else if (kind == 6) {
                        pos++;
                    } else if (27 != kind && 26 != kind) {
                        if (kind != 22 && 24 != kind) {
                            if (12 == kind) {
                                hasBombing = true;
                                typePresent[15] = 1;
                                typeIndices[15] = 15;
                            } else if (28 == kind) {
                                typePresent[44] = 1;
                                typeIndices[44] = 44;
                            }
                        } else {
                            typePresent[26] = 1;
                            typeIndices[26] = 26;
                            pos++;
                        }
                    } else {
                        pos++;
                    }
                } else {
                    if (kind == 5 || kind == 19) {
                        pos++;
                        pos += 2;
                    }
                    if (kind == 8 || 29 == kind) {
                        typePresent[28] = 1;
                        typeIndices[28] = 28;
                        // A turret count above two also marks slots 25 and 26.
                        if (d.a_3(levelDataBytes, pos) > 2) {
                            typePresent[25] = 1;
                            typeIndices[25] = 25;
                            typePresent[26] = 1;
                            typeIndices[26] = 26;
                        }
                        if (29 == kind) {
                            hasLargeBoss = true;
                        }
                        pos += 2;
                        pos += 2;
                    }
                    pos += 2;
                    short waypointCount = d.a_3(levelDataBytes, pos);
                    pos++;
                    pos += waypointCount * 5;
                }
                // Kinds 29, 8, 19 and 4 mark slot 22, and kinds 29, 8 and 5 mark slot 21.
                if (29 == kind || 8 == kind || 19 == kind || 4 == kind) {
                    typePresent[22] = 1;
                    typeIndices[22] = 22;
                }
                if (29 != kind && 8 != kind && 5 != kind) {
                    break;
                }
                typePresent[21] = 1;
                typeIndices[21] = 21;
                break;
            }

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
                // Types 101, 108, 109 and 116 take an objectTable slot. The create pass stores the
                // fixed-point y there and the other pass only counts, so both passes must meet the
                // same records for the sizes to agree. Type 120 marks slot 39, and type 106 does
                // neither.
                if (type != 106) {
                    if (116 != type && 101 != type && 108 != type && 109 != type) {
                        if (type == 120) {
                            typePresent[39] = 1;
                            typeIndices[39] = 39;
                        }
                    } else if (create) {
                        objectTable[objectSlotCount] = posY << 10;
                        objectSlotCount++;
                    } else {
                        objectSlotCount++;
                    }
                }
                if (!create && 109 == type) {
                    typePresent[42] = 1;
                    typeIndices[42] = 42;
                }
                // Area props read two 16-bit values times 16 into h_4[1] and h_4[2]. Type 120 goes
                // on layer 50 and the others on layer -1.
                if (create && (!f.b_7 || posY << 10 < f.h_6)) {
                    int propLayer = -1;
                    if (type == 120) {
                        propLayer = 50;
                    }
                    h prop = new h(type, posX << 10, posY << 10, -1, propLayer, 0);
                    prop.h_4[1] = d.b_2(levelDataBytes, pos) << 4;
                    pos += 2;
                    prop.h_4[2] = d.b_2(levelDataBytes, pos) << 4;
                    pos += 2;
                    addObject(prop);
                    if (101 == type || 103 == type || 107 == type || 109 == type || 116 == type) {
                        prop.h_4[3] = -1;
                    }
                    created[n] = prop;
                    break;
                }
                // Props that are not built still step over their four data bytes.
                pos += 4;
                break;

            case 117:
                if (create && (!f.b_7 || posY << 10 < f.h_6)) {
                    h prop;
                    // Type 117 is also kept in f.a_17, which updateFrame checks before ending the
                    // level and which removeObjectAt clears when a type-60 object is removed.
                    f.a_17 = prop = new h(type, posX << 10, posY << 10, -1, -1, 0);
                    prop.h_4[1] = d.b_2(levelDataBytes, pos) << 4;
                    pos += 2;
                    prop.h_4[2] = d.b_2(levelDataBytes, pos) << 4;
                    pos += 2;
                    prop.h_4[4] = levelDataBytes[pos++] & 0xff;
                    prop.h_4[5] = levelDataBytes[pos++] & 0xff;
                    prop.h_4[6] = levelDataBytes[pos++] & 0xff;
                    addObject(prop);
                    created[n] = prop;
                    break;
                }
                // Seven bytes are stepped over, and slot 14 is marked.
                pos += 7;
                typePresent[14] = 1;
                typeIndices[14] = 14;
                break;

            case 118:
                if (create && (!f.b_7 || posY << 10 < f.h_6)) {
                    h prop = new h(type, posX << 10, posY << 10, -1, -1, 0);
                    prop.h_4[1] = d.b_2(levelDataBytes, pos) << 4;
                    pos += 2;
                    prop.h_4[2] = d.b_2(levelDataBytes, pos) << 4;
                    pos += 2;
                    prop.h_4[4] = d.b_2(levelDataBytes, pos);
                    pos += 2;
                    prop.h_4[3] = -1;
                    addObject(prop);
                    created[n] = prop;
                    // Each type 118 adds 3 to j.J.
                    if (countStats) {
                        j.J += 3;
                    }
                    break;
                }
                typePresent[19] = 1;
                typeIndices[19] = 19;
                typePresent[45] = 1;
                typeIndices[45] = 45;
                pos += 6;
                break;

            case 119:
                if (create && (!f.b_7 || posY << 10 < f.h_6)) {
                    h prop = new h(type, posX << 10, posY << 10, -1, -1, 0);
                    prop.h_4[1] = d.b_2(levelDataBytes, pos) << 4;
                    pos += 2;
                    prop.h_4[2] = d.b_2(levelDataBytes, pos) << 4;
                    pos += 2;
                    prop.h_4[4] = 0;
                    // Type 119 gets ten child slots, which the linking pass fills using h_4[4] as
                    // the count.
                    prop.a_6 = new h[10];
                    addObject(prop);
                    created[n] = prop;
                    break;
                }
                pos += 4;
                break;

            case 121:
                if (create && (!f.b_7 || posY << 10 < f.h_6)) {
                    h prop = new h(type, posX << 10, posY << 10, -1, -1, 0);
                    prop.h_4[1] = d.b_2(levelDataBytes, pos) << 4;
                    pos += 2;
                    prop.h_4[2] = d.b_2(levelDataBytes, pos) << 4;
                    pos += 2;
                    prop.h_4[3] = -1;
                    prop.h_4[4] = levelDataBytes[pos] & 0xff;
                    pos++;
                    prop.h_4[5] = d.b_2(levelDataBytes, pos);
                    pos += 2;
                    // Three listed values of h_4[5] are raised by one; action values in the path
                    // data get the same adjustment.
                    switch (prop.h_4[5]) {
                    case 154:
                    case 157:
                    case 159:
                        prop.h_4[5]++;
                        break;

                    default:
                        break;
                    }
                    addObject(prop);
                    created[n] = prop;
                    break;
                }
                pos += 7;
                break;

            default:
                if (create && (!f.b_7 || posY << 10 < f.h_6)) {
                    h prop = new h(type, posX << 10, posY << 10, spriteId, layer);
                    prop.d(frame);
                    addObject(prop);
                    created[n] = prop;
                }
                break;
            }
        }

        // Path data follows the records and is read only in the create pass. It holds a count,
        // then for each path: a trigger with its type, centre, range and three bytes; two 16-bit
        // values for h.a_7 and h.b_4; the points; and the actions.
        if (create) {
            h.a_7 = new short[h.P = levelDataBytes[pos++]];
            h.b_4 = new short[h.P];
            h.a_9 = new int[h.P][];
            h.b_5 = new int[h.P][];
            h.a_8 = new int[h.P][][];
            for (int path = 0; path < h.P; path++) {
                short triggerType = (short) (levelDataBytes[pos++] & 0xff);
                short triggerX = (short) ((d.b_2(levelDataBytes, pos) << 4) + 8);
                pos += 2;
                short triggerY = (short) ((d.b_2(levelDataBytes, pos) << 4) + 8);
                pos += 2;
                int rangeX = d.b_2(levelDataBytes, pos) << 4;
                pos += 2;
                int rangeY = d.b_2(levelDataBytes, pos) << 4;
                pos += 2;
                h.a_7[path] = d.b(levelDataBytes, pos);
                pos += 2;
                h.b_4[path] = d.b(levelDataBytes, pos);
                pos += 2;
                // The trigger stores its path number in h_4[3] and its ranges, already multiplied
                // by 16, in h_4[1] and h_4[2].
                h trigger = new h(triggerType, triggerX << 10, triggerY << 10, -1, -1, 10);
                trigger.h_4[1] = rangeX;
                trigger.h_4[2] = rangeY;
                trigger.h_4[3] = path;
                trigger.h_4[4] = d.a_3(levelDataBytes, pos);
                pos++;
                trigger.h_4[5] = d.a_3(levelDataBytes, pos);
                pos++;
                trigger.h_4[6] = d.a_3(levelDataBytes, pos);
                pos++;
                addObject(trigger);
                int pointCount = levelDataBytes[pos++] & 0xff;
                h.a_9[path] = new int[pointCount];
                h.b_5[path] = new int[pointCount];
                // Each point takes 5 bytes: two 16-bit values shifted into fixed point, and one
                // byte that is skipped.
                for (int point = 0; point < pointCount; point++) {
                    h.a_9[path][point] = d.b(levelDataBytes, pos) << 10;
                    pos += 2;
                    h.b_5[path][point] = d.b(levelDataBytes, pos) << 10;
                    pos += 3;
                }

                int actionCount = levelDataBytes[pos++] & 0xff;
                // Each action is six ints. Every action has a type byte and a 16-bit value; type
                // 10 adds two more 16-bit values and sets needsRedraw.
                h.a_8[path] = new int[actionCount][6];
                for (int action = 0; action < actionCount; action++) {
                    int[] entry = h.a_8[path][action];
                    entry[0] = d.a_3(levelDataBytes, pos);
                    pos++;
                    entry[1] = d.b(levelDataBytes, pos);
                    pos += 2;
                    switch (entry[0]) {
                    case 10:
                        entry[2] = d.b(levelDataBytes, pos);
                        pos += 2;
                        switch (entry[2]) {
                        case 139:
                        case 143:
                        case 146:
                        case 149:
                        case 239:
                            entry[2]++;
                            break;

                        default:
                            break;
                        }
                        entry[3] = d.b(levelDataBytes, pos);
                        pos += 2;
                        needsRedraw = true;
                        break;

                    default:
                        break;
                    }
                }

            }

        }
        if (create) {
            // created[] is indexed by record number, so h_4[14] and h_4[17] name parent records by
            // their position among the records.
            int sideCount = 0;
            for (int n = 0; n < objectTotal; n++) {
                h obj;
                if ((obj = created[n]) != null) {
                    // Group types 55 and 56 always join their parent's a_6 list. Type-50 kinds 5,
                    // 8, 29 and 19 with a parent index above 0 either join a type-119 parent or
                    // are placed beside a kind-29 parent.
                    if (55 != obj.h_3 && 56 != obj.h_3) {
                        if (50 == obj.h_3 && (5 == obj.h_4[1] || 8 == obj.h_4[1] || 29 == obj.h_4[1] || 19 == obj.h_4[1])
                                && obj.h_4[14] > 0) {
                            h parent = created[obj.h_4[14]];
                            if (119 == parent.h_3) {
                                parent.a_6[parent.h_4[4]] = obj;
                                parent.h_4[4]++;
                                obj.h_4[4] = 2;
                            } else if (50 == parent.h_3 && 29 == parent.h_4[1]) {
                                // The first piece beside a kind-29 parent sits 64 pixels left of
                                // the world's centre and the second 64 pixels right. Both get
                                // waypoint y -192 pixels and speed 1024.
                                if (1 == ++sideCount) {
                                    obj.G = worldWidth / 2 - 65536;
                                } else {
                                    obj.G = worldWidth / 2 + 65536;
                                }
                                obj.H = parent.H + (j.a_11[12].b(3, 0) - j.a_11[23].b(12, 0) << 10);
                                obj.i_4[0] = obj.G;
                                obj.j_2[0] = -196608;
                                obj.h_4[5] = 1024;
                                ((a) obj).b_4();
                            }
                        }
                    } else {
                        h parent = created[obj.h_4[17]];
                        parent.a_6[parent.h_4[4]] = obj;
                        parent.h_4[4]++;
                    }
                }
            }

            return;
        }
        // Only the create false pass gets here; it sizes objectTable for the create pass.
        objectTable = new int[objectSlotCount];
    }

    /**
     * Drops the object arrays and the static references into them and zeroes their counts, so the
     * next resetLevelState starts from empty lists.
     */
    static void releaseLevelData() {
        j.a_16 = null;
        for (int n = 0; n < objectCount; n++) {
            gameObjects[n] = null;
        }

        objectCount = 0;
        gameObjects = null;
        h.e_4 = null;
        h.b_6 = null;
        h.c_6 = null;
        h.f_4 = null;
        h.g_2 = null;
        h.a_5 = null;
        playerShield = null;
        player = null;
        bulletCount = 0;
        f.j_4 = 0;
        bulletObjects = null;
        missileCount = 0;
        missileObjects = null;
        flakCount = 0;
        flakObjects = null;
        pendingObjects = null;
        enemyCount = 0;
        heavyEnemyCount = 0;
        smallEnemyCount = 0;
        fastEnemyCount = 0;
        mediumEnemyCount = 0;
        enemyObjects = null;
        f.a_18 = null;
        f.a_17 = null;
        f.b_11 = null;
        f.c_10 = null;
        pendingQueueCount = 0;
        pendingQueue = null;
        a.a_11 = null;
        a.a_12 = null;
        a.b_8 = null;
        a.b_7 = null;
        a.c = null;
        a.d = null;
        f.a_16 = null;
        f.b_9 = null;
        f.c_9 = null;
        f.b_10 = null;
        f.d_7 = null;
        f.e_9 = null;
    }

    /**
     * Frees what a level loaded: tile images, the buffer image and its graphics, the level data,
     * the objects through releaseLevelData, every sprite slot typePresent marks as 1, and a fixed
     * list of other slots. Clearing levelReady makes the next centerCamera rebuild the buffer.
     */
    static void unloadLevel() {
        l.j();
        l.a(GameScreens.soundMode == 1 || GameScreens.soundMode == 3, GameScreens.soundMode == 2 || GameScreens.soundMode == 3);
        levelReady = false;
        tileIndices = null;
        sceneImage = null;
        screenGraphics = null;
        if (tileImages != null) {
            for (int n = 0; n < tileImages.length; n++) {
                tileImages[n] = null;
            }

            tileImages = null;
        }
        levelDataBytes = null;
        releaseLevelData();
        for (int sprite = 0; sprite < 63; sprite++) {
            if (typePresent[sprite] == 1 && j.a_11[sprite] != null) {
                j.a_11[sprite].a_8 = null;
                j.a_11[sprite] = null;
            }
        }

        j.a_11[8] = null;
        j.a_11[38] = null;
        j.a_11[37] = null;
        j.a_11[17] = null;
        j.a_11[18] = null;
        j.a_11[34] = null;
        j.a_11[35] = null;
        j.a_11[36] = null;
        j.a_11[40] = null;
        j.a_11[58] = null;
        j.a_11[59] = null;
        j.a_11[61] = null;
        j.a_11[41] = null;
        j.a_11[48] = null;
        j.a_11[30] = null;
        j.a_11[48] = null;
        j.a_11[27] = null;
        j.a_11[29] = null;
        j.a_11[31] = null;
        j.a_11[33] = null;
        j.a_11[49] = null;
    }

    /**
     * Reads seven records. Each is a first byte for tileHeights, followed by three groups of six
     * bytes and a 4-byte value, 31 bytes in all. It also tracks, over all 21 groups, the smallest
     * and largest sum of the first three bytes and of bytes 3, 4 and 5 each.
     */
    static void loadSpriteSheet() {
        tileHeights = new short[7];
        scrollTriggers = new short[7][3][6];
        triggerCounts = new int[7][3];
        o.a("p", l.c);
        for (int plane = 0; plane < 7; plane++) {
            int offset = 0;
            byte[] data = o.a(plane);
            tileHeights[plane] = d.a_3(data, 0);
            offset++;
            for (int grade = 0; grade < 3; grade++) {
                for (int stat = 0; stat < 6; stat++) {
                    scrollTriggers[plane][grade][stat] = d.a_3(data, offset);
                    offset++;
                }

                triggerCounts[plane][grade] = d.c(data, offset);
                offset += 4;
                // The first group (plane 0, grade 0) seeds every minimum and maximum, so values
                // from an earlier call are overwritten.
                if (plane == 0 && grade == 0 || minRange0 > scrollTriggers[plane][grade][0] + scrollTriggers[plane][grade][1] + scrollTriggers[plane][grade][2]) {
                    minRange0 = scrollTriggers[plane][grade][0] + scrollTriggers[plane][grade][1] + scrollTriggers[plane][grade][2];
                }
                if (plane == 0 && grade == 0 || minRange1 > scrollTriggers[plane][grade][3]) {
                    minRange1 = scrollTriggers[plane][grade][3];
                }
                if (plane == 0 && grade == 0 || minRange2 > scrollTriggers[plane][grade][4]) {
                    minRange2 = scrollTriggers[plane][grade][4];
                }
                if (plane == 0 && grade == 0 || minRange3 > scrollTriggers[plane][grade][5]) {
                    minRange3 = scrollTriggers[plane][grade][5];
                }
                if (plane == 0 && grade == 0 || maxRange0 < scrollTriggers[plane][grade][0] + scrollTriggers[plane][grade][1] + scrollTriggers[plane][grade][2]) {
                    maxRange0 = scrollTriggers[plane][grade][0] + scrollTriggers[plane][grade][1] + scrollTriggers[plane][grade][2];
                }
                if (plane == 0 && grade == 0 || maxRange1 < scrollTriggers[plane][grade][3]) {
                    maxRange1 = scrollTriggers[plane][grade][3];
                }
                if (plane == 0 && grade == 0 || maxRange2 < scrollTriggers[plane][grade][4]) {
                    maxRange2 = scrollTriggers[plane][grade][4];
                }
                if (plane == 0 && grade == 0 || maxRange3 < scrollTriggers[plane][grade][5]) {
                    maxRange3 = scrollTriggers[plane][grade][5];
                }
            }

        }

        o.a();
    }

    /**
     * Sets the camera directly: clamps x to cameraMinX..cameraXMax and y to 0..cameraYMax, then
     * clears the 10 fraction bits. The maximum is applied last, so when cameraXMax is below
     * cameraMinX, as with a map narrower than the view, x ends at cameraXMax.
     */
    static void setCameraPosition(int x, int y) {
        if (x < cameraMinX) {
            x = cameraMinX;
        }
        if (x > cameraXMax) {
            x = cameraXMax;
        }
        if (y < 0) {
            y = 0;
        }
        if (y > cameraYMax) {
            y = cameraYMax;
        }
        cameraX = x;
        cameraY = y;
        cameraX &= 0xfffffc00;
        cameraY &= 0xfffffc00;
    }

    /**
     * Passes one id to l.e. It does nothing while the level is stopped or on the last transition
     * frame. Otherwise the low fuel id wins, then the low ammo id, then an id shared by a group of
     * levels; levels outside 0 to 9 pass nothing.
     */
    static void applyMusicForState() {
        if (levelStopped || 1 == transitionTimer) {
            return;
        }
        if (lowFuel) {
            l.e(32768);
            return;
        }
        if (lowAmmo) {
            l.e(32775);
            return;
        }
        switch (currentLevel) {
        case 0:
        case 3:
        case 7:
            l.e(32770);
            break;

        case 1:
        case 5:
        case 8:
            l.e(32771);
            break;

        case 2:
        case 6:
        case 9:
            l.e(32772);
            break;

        case 4:
            l.e(32774);
            break;
        }
    }

    /**
     * Acts only when GameScreens.soundMode is 1. The first of two ids for which l.a_14 is true
     * goes to l.e; when neither is, applyMusicForState chooses.
     */
    static void playLevelMusic() {
        if (GameScreens.soundMode == 1) {
            if (l.a_14(32777)) {
                l.e(32777);
            } else if (l.a_14(32776)) {
                l.e(32776);
            } else {
                applyMusicForState();
            }
        }
    }

    /**
     * Acts only when GameScreens.soundMode is 2, passing to l.e the first listed id for which
     * l.a_14 is true. The second group of ids is tried only when l.a_14(-1) is false.
     */
    static void playLevelSfx() {
        if (GameScreens.soundMode == 2) {
            if (l.a_14(8202)) {
                l.e(8202);
            } else if (l.a_14(8204)) {
                l.e(8204);
            } else if (l.a_14(8205)) {
                l.e(8205);
            } else if (l.a_14(8207)) {
                l.e(8207);
            } else if (!l.a_14(-1)) {
                if (l.a_14(8209)) {
                    l.e(8209);
                } else if (l.a_14(8210)) {
                    l.e(8210);
                } else if (l.a_14(8211)) {
                    l.e(8211);
                } else if (l.a_14(8212)) {
                    l.e(8212);
                } else if (l.a_14(8213)) {
                    l.e(8213);
                } else if (l.a_14(8214)) {
                    l.e(8214);
                } else if (l.a_14(8216)) {
                    l.e(8216);
                } else if (l.a_14(8217)) {
                    l.e(8217);
                } else if (l.a_14(8218)) {
                    l.e(8218);
                }
            }
        }
    }

    static void playAllSfx() {
        playLevelMusic();
        playLevelSfx();
    }

    /**
     * Makes the same choice as applyMusicForState, but hands the id to l.a_13 with -1 as the
     * second argument.
     */
    static void playMenuMusic() {
        if (levelStopped || 1 == transitionTimer) {
            return;
        }
        if (lowFuel) {
            l.a_13(32768, -1);
            return;
        }
        if (lowAmmo) {
            l.a_13(32775, -1);
            return;
        }
        switch (currentLevel) {
        case 0:
        case 3:
        case 7:
            l.a_13(32770, -1);
            break;

        case 1:
        case 5:
        case 8:
            l.a_13(32771, -1);
            break;

        case 2:
        case 6:
        case 9:
            l.a_13(32772, -1);
            break;

        case 4:
            l.a_13(32774, -1);
            break;
        }
    }

    /**
     * Clamps the target as setCameraPosition does, moves the camera from where it is towards the
     * target, adds the pending shake and then shrinks it. The camera routines call it with the
     * camera's own position right after setCameraPosition, so there the blend changes nothing and
     * only the shake is applied.
     */
    private static void moveCamera(int x, int y) {
        if (x < cameraMinX) {
            x = cameraMinX;
        }
        if (x > cameraXMax) {
            x = cameraXMax;
        }
        if (y < 0) {
            y = 0;
        }
        if (y > cameraYMax) {
            y = cameraYMax;
        }
        // ease a quarter of the way towards the target, then apply the shake
        cameraX = (4 * cameraX + x * 12) >> 4;
        cameraY = (4 * cameraY + y * 12) >> 4;
        cameraX += shakeX;
        cameraY += shakeY;
        // Each call halves the shake and flips its sign: 16384 becomes -8192, then 4096.
        shakeX = -(2 * shakeX) >> 2;
        shakeY = -(2 * shakeY) >> 2;
        // The masks keep the camera on whole pixels.
        cameraX &= 0xfffffc00;
        cameraY &= 0xfffffc00;
    }

    /**
     * Advances the level by one frame. It first runs the end-of-level countdown in
     * transitionTimer, which can skip the frame. Then, by gameMode, it scrolls the world, moves
     * the player and camera, refreshes the tile buffer through centerCamera and updates the
     * objects. Finally it calls j.g() and copies h.a_5's y into f.d.
     */
    static void updateFrame() {
        cameraChanged = false;
        cameraYAnchor = cameraY;
        boolean skipFrame;
        transition: {
            // After levelEnded, transitionTimer counts down from 40, or from 2 on level 9. At 2 it
            // calls j.a with an id picked by level and boss state and starts sounds; at 1 the
            // whole frame goes to ending the level. For a timer set to 40 at frame t, the 2 branch
            // runs at t + 39 and the ending at t + 40.
            if (transitionTimer == 2) {
                if (!bossFightActive) {
                    if (currentLevel == 1 || currentLevel == 4 || currentLevel == 5) {
                        if (currentLevel == 4 && 5000 > f.b) {
                            j.a(198, 1, 0);
                            playLevelMusic();
                            playLevelSfx();
                            l.a_13(32777, 1);
                        } else {
                            j.a(168 + (currentLevel - 1), 0, 0);
                            playLevelMusic();
                            playLevelSfx();
                            l.a_13(8211, 1);
                            l.a_13(32776, 1);
                        }
                    } else {
                        j.a(168 + (currentLevel - 1), 1, 0);
                        playLevelMusic();
                        playLevelSfx();
                        l.a_13(8211, 1);
                        l.a_13(32776, 1);
                    }
                } else {
                    j.a(152, 1, 0);
                    playLevelMusic();
                    playLevelSfx();
                    l.a_13(8211, 1);
                    l.a_13(32776, 1);
                }
            } else if (transitionTimer == 1) {
                // Levels other than 4 and 9 start the closing sequence: the level stops, f.g_4 is
                // set with next mode 0, f.D takes the player's x and f.F is -64 pixels. Level 4
                // with f.b under 5000 calls j.a_7(85), and every other case calls finishLevel.
                transitionTimer = 0;
                if (currentLevel != 4 && currentLevel != 9) {
                    levelStopped = true;
                    f.g_4 = true;
                    f.E = -1;
                    f.b_12 = 0;
                    f.D = player.G;
                    f.F = -65536;
                    cutsceneActive = true;
                    f.f_3();
                } else if (currentLevel == 4 && 5000 > f.b) {
                    j.a_7(85);
                } else {
                    finishLevel();
                }
                skipFrame = true;
                break transition;
            }
            if (transitionTimer > 0) {
                transitionTimer--;
            }
            // A new end request is taken only after any running countdown has reached 0; f.f_3()
            // is called and the flag is cleared.
            if (levelEnded && transitionTimer <= 0) {
                if (currentLevel == 9) {
                    transitionTimer = 2;
                } else {
                    transitionTimer = 40;
                }
                f.f_3();
                levelEnded = false;
            }
            skipFrame = false;
        }
        if (skipFrame) {
            return;
        }
        frameCounter++;
        switch (gameMode) {
        case 0:
        case 5:
            // h.j_3 is true for exactly one frame after h.k_2 is set.
            h.j_3 = false;
            if (h.k_2) {
                h.k_2 = false;
                h.j_3 = true;
            }
            // During the f.g_4 sequence, values within 8 pixels (8192) of their goal snap to it:
            // h.a_5's x snaps to f.D, and cameraYOffset to f.F. When cameraYOffset snaps, the
            // player's y moves by the same amount so its screen position does not jump.
            if (f.g_4 && f.D - 8192 <= player.G && f.D + 8192 >= player.G) {
                h.a_5.G = f.D;
            }
            if (f.g_4 && f.F - 8192 <= cameraYOffset && f.F + 8192 >= cameraYOffset) {
                player.H += -cameraYOffset + f.F;
                cameraYOffset = f.F;
            }
            if (f.g_4 && f.D - 8192 <= player.G && f.D + 8192 >= player.G && 4 == f.b_12 && f.d_8 && 2 != f.a_11) {
                h.m_2 = true;
                if (f.d_8) {
                    l.a_13(8213, 1);
                } else {
                    l.a_13(8214, 1);
                }
            }
            // The switch to mode f.b_12 waits until both values have reached their goals and the
            // next mode's own test passes. Mode 0 has no test. Mode 3 needs f.a_18 past the middle
            // of the play area. Mode 4 needs f.b_11's d() true and its y more than 336 pixels
            // above the world's bottom. Mode 6 needs f.c_10 half a play height below the camera,
            // or the camera near a stop point derived from f.c_10.
            if (f.g_4 && f.D - 8192 <= player.G && f.D + 8192 >= player.G && f.F - 8192 <= cameraYOffset && f.F + 8192 >= cameraYOffset
                    && (f.b_12 == 0 || 3 == f.b_12 && f.a_18 != null
                    && f.a_18.H >= cameraY + ((j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1])) / 2 - 8 << 10)
                    || 4 == f.b_12 && f.b_11 != null && f.b_11.d() && f.b_11.H < worldHeight - 344064 || 6 == f.b_12
                    && f.c_10 != null && (f.c_10.H - cameraY
                    >= (j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1])) / 2 << 10 || cameraY - 1024 <= f.c_10.H + 131072
                    - (j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) << 10) + (j.a_11[42].b(0, 0) << 10) / 2))) {
                f.g_4 = false;
                if (-1 != f.E) {
                    j.a(f.E, 1, 0);
                }
                gameMode = f.b_12;
                switch (gameMode) {
                case 4:
                    j.a(162, 1, 0);
                    break;

                case 6:
                    j.a(163, 1, 0);
                    f.f_7 = true;
                    ((h) h.a_5).g = 42;
                    h.a_5.d(0);
                    ((h) h.a_5).d = 0;
                    h.a_5.h_2 = false;
                    ((h) h.a_5).c = 0;
                    f.w = 90;
                    break;

                default:
                    break;
                }
            }
            // A requested scroll uses scrollStep as the threshold and moves only the player, types
            // 30 and 60 and their waypoints.
            if (scrollRequested) {
                scrollWorld(scrollStep, scrollSteps, false);
            }
            // While bossTimerRunning, bossTimer counts down. At 0 a cue plays if bossPhase is
            // positive. At -1 the timer either stops with j.a_7(85), or h.c_2 and its h_5 get
            // h_4[1] = 3. From -1 on, exitReady ends the level once f.a_17 is null or above the
            // camera top by its sprite's d_9[0]. Without the timer, the world wraps from the top
            // as usual.
            if (bossTimerRunning) {
                if (--bossTimer <= 0) {
                    if (bossTimer == 0) {
                        if (bossPhase > 0) {
                            j.a(247, 1, 0);
                            playLevelMusic();
                            playLevelSfx();
                            l.a_13(32777, 1);
                        }
                    } else {
                        if (bossTimer == -1) {
                            if (bossPhase > 0) {
                                playLevelMusic();
                                playLevelSfx();
                                j.a_7(85);
                                bossTimerRunning = false;
                            } else {
                                h.c_2.h_4[1] = 3;
                                h.c_2.h_5.h_4[1] = 3;
                                if (!exitReady) {
                                    bossTimerRunning = false;
                                }
                            }
                        }
                        if (exitReady) {
                            if (f.a_17 != null) {
                                if (f.a_17.H < cameraY - (j.a_11[14].d_9[0] << 10)) {
                                    levelEnded = true;
                                    bossTimerRunning = false;
                                }
                            } else {
                                levelEnded = true;
                                bossTimerRunning = false;
                            }
                        }
                    }
                }
            } else {
                scrollWorld(0, scrollSpeed, true);
            }
            // A player more than 48 pixels (49152) above the camera's top finishes the level.
            if (player.H - cameraY < -49152) {
                finishLevel();
            }
            // h.R is decremented every frame. While it was positive, every fourth frame sets a
            // shake of h.U and h.W times 4 pixels, which moveCamera then damps.
            if (h.R-- > 0 && (h.R & 3) == 1) {
                shakeX = 16384 * h.U >> 2;
                shakeY = 16384 * h.W >> 2;
            }
            // A scripted camera (h.Q at least 0, no scroll pending) steps by h.T and h.V for h.S
            // frames and, when h.o is set, tracks h.g_2 at h.X and h.Y percent of the view.
            // Otherwise the player climbs one pixel per frame, except during a cutscene, while bit
            // 0x200 of player.K is set, or while a pending switch to mode 6 or 4 is still waiting.
            if (h.Q >= 0 && !scrollRequested) {
                if (h.S-- > 0) {
                    setCameraPosition(cameraX + h.T, cameraY + h.V);
                }
                if (h.o) {
                    setCameraPosition(h.g_2.G - (j.e_3 * h.X / 100 << 10),
                            h.g_2.H - ((j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1])) * h.Y / 100 << 10));
                } else {
                    moveCamera(cameraX, cameraY);
                }
            } else if (!cutsceneActive && (player.K & 0x200) == 0) {
                if (!f.g_4 || 6 != f.b_12 || cameraY - 1024 >= f.c_10.H + 131072 - (j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) << 10)) {
                    if (!f.g_4 || 4 != f.b_12 || h.a_5.H >= worldHeight - 294912) {
                        player.H -= 1024;
                    }
                }
            }
            if ((player.K & 0x200) == 0) {
                scrollPlayerCamera();
            }
            clampPlayerCamera();
            centerCamera();
            updateObjects();
            j.f();
            // The boss fight ends when its countdown reaches countdownReset during a cutscene.
            // Live type 55 and 56 objects get i_2 so that updateObjects removes them, and when no
            // type-100 object remains the type-106 object gets h_4[4] = 1.
            if (bossFightActive && (cutsceneActive && countdownValue - countdownReset <= 0 && !levelStopped)) {
                cutsceneActive = false;
                fuelValue = 153;
                countdownValue = 0;
                countdownReset = 0;
                for (int n = 0; n < objectCount; n++) {
                    if (gameObjects[n] != null && gameObjects[n] != player && (gameObjects[n].h_3 == 56 || gameObjects[n].h_3 == 55)
                            && gameObjects[n].d()) {
                        ((a) gameObjects[n]).h_4[0] = 0;
                        ((a) gameObjects[n]).i_2 = true;
                        ((a) gameObjects[n]).h_4[15] = 0;
                    }
                }

                if (1 == hudFlags) {
                    hudFlags = 0;
                }
                int remaining = 0;
                h exitObject = null;
                for (int n = 0; n < objectCount; n++) {
                    h obj;
                    if ((obj = gameObjects[n]) != null && 100 == obj.h_3) {
                        remaining++;
                    }
                    if (obj != null && 106 == obj.h_3) {
                        exitObject = obj;
                    }
                }

                if (remaining == 0) {
                    exitObject.h_4[4] = 1;
                }
            }
            break;

        case 1:
            moveBoss();
            updateObjects();
            // Mode 1 ends the level when f.j_4 is 0 or the frame counter reaches nextEventFrame.
            if (f.j_4 != 0 && frameCounter != nextEventFrame) {
                break;
            }
            levelEnded = true;
            break;

        case 3:
            // Mode 3 also climbs one pixel per frame and keeps the player inside the view
            // horizontally.
            scrollWorld(0, scrollSpeed, true);
            player.H -= 1024;
            scrollPlayerCamera();
            followPlayerVertical();
            centerCamera();
            updateObjects();
            break;

        case 4:
            scrollWorld(0, scrollSpeed, true);
            followPlayer();
            centerCamera();
            updateObjects();
            j.f();
            break;

        case 6:
            scrollWorld(0, scrollSpeed, true);
            followTarget();
            centerCamera();
            updateObjects();
            j.f();
            break;

        default:
            break;
        }
        // These two steps run in every mode once the frame has not been skipped.
        j.g();
        f.d = h.a_5.H;
    }

    /**
     * Moves the player sideways by h_4[0] times the speed f.k and keeps it inside the view. While
     * h_4[0] is non-zero, f.k falls by one pixel per frame towards 0 when player.i_3 is 4, 5, 15
     * or 16, and otherwise rises by one pixel up to f.m_3. The player's x is then held at least
     * half its sprite's c[0] plus 2 pixels inside either edge of the view.
     */
    static void scrollPlayerCamera() {
        if (0 != player.h_4[0]) {
            if (4 == player.i_3 || 5 == player.i_3 || 15 == player.i_3 || 16 == player.i_3) {
                f.k -= 1024;
                if (f.k < 0) {
                    f.k = 0;
                }
            } else {
                f.k += 1024;
                if (f.m_3 < f.k) {
                    f.k = f.m_3;
                }
            }
        }
        player.G += player.h_4[0] * f.k;
        if (player.G < cameraX + ((j.a_11[((h) player).g].c[0] << 10) / 2) + 2048) {
            player.G = cameraX + ((j.a_11[((h) player).g].c[0] << 10) / 2) + 2048;
        }
        if (player.G > (cameraX + (j.e_3 << 10)) - ((j.a_11[((h) player).g].c[0] << 10) / 2) - 2048) {
            player.G = (cameraX + (j.e_3 << 10)) - ((j.a_11[((h) player).g].c[0] << 10) / 2) - 2048;
        }
    }

    /**
     * Frames the target f.c_10 and the player h.a_5 together. edgeX and edgeY are the player's far
     * edge as seen from the target, using half of its sprite's a and b sizes for its current
     * frame. The camera starts with the target centred and shifts so that edge stays in view. With
     * a 176-pixel view and the target at 500, an edge at 400 gives camera x 400, and an edge at
     * 650 gives 474, which puts the edge on the right border.
     */
    private static void followTarget() {
        int targetX = f.c_10.G;
        int targetY = f.c_10.H;
        int edgeX = targetX;
        int edgeY = targetY;
        if (h.a_5.G > targetX) {
            edgeX = h.a_5.G + (j.a_11[((h) h.a_5).g].a(h.a_5.i_3, ((h) h.a_5).c) << 10) / 2;
        } else if (h.a_5.G < targetX) {
            edgeX = h.a_5.G - (j.a_11[((h) h.a_5).g].a(h.a_5.i_3, ((h) h.a_5).c) << 10) / 2;
        }
        if (h.a_5.H > targetY) {
            edgeY = h.a_5.H + (j.a_11[((h) h.a_5).g].b(h.a_5.i_3, ((h) h.a_5).c) << 10) / 2;
        } else if (h.a_5.H < targetY) {
            edgeY = h.a_5.H - (j.a_11[((h) h.a_5).g].b(h.a_5.i_3, ((h) h.a_5).c) << 10) / 2;
        }
        // keep both the target and the player on screen
        int marginX = (j.e_3 << 10) / 2 - (0 >= (edgeX - targetX) - ((j.e_3 << 10) / 2) ? 0 : (edgeX - targetX) - ((j.e_3 << 10) / 2));
        int behindX = targetX - edgeX;
        if (marginX >= behindX ? false : true) {
            marginX = behindX;
        }
        int marginY = (j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) << 10) / 2 - (0 >= (edgeY - targetY) - ((j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) << 10) / 2) ? 0 : (edgeY - targetY) - ((j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]) << 10) / 2));
        int behindY = targetY - edgeY;
        if (marginY >= behindY ? false : true) {
            marginY = behindY;
        }
        // The clamp takes effect at once; the moveCamera call with the same position then only
        // adds the shake.
        setCameraPosition(targetX - marginX, targetY - marginY);
        moveCamera(cameraX, cameraY);
    }

    /**
     * Places the camera at once with h.a_5's x at the centre and the player's y cameraYOffset
     * below the top, then applies the shake.
     */
    private static void followPlayer() {
        setCameraPosition(h.a_5.G - ((j.e_3 / 2) << 10), player.H - (cameraYOffset & 0xfffffc00));
        moveCamera(cameraX, cameraY);
    }

    /**
     * Like followPlayer, but takes x from the player as well.
     */
    private static void followPlayerVertical() {
        setCameraPosition(player.G - ((j.e_3 / 2) << 10), player.H - (cameraYOffset & 0xfffffc00));
        moveCamera(cameraX, cameraY);
    }

    /**
     * Places the camera from the player's position without applying any shake.
     */
    private static void lockCameraOnPlayer() {
        setCameraPosition(player.G - ((j.e_3 / 2) << 10), player.H - (cameraYOffset & 0xfffffc00));
    }

    /**
     * Moves the player by a step of 5 pixels scaled by j.b_3(f.w) / 1000 and j.a_5(f.w) / 1000,
     * rounding each part to whole pixels. It keeps the player away from the world's edges by (320
     * + d_9[6] / 2) pixels plus a radius of d_9[6] pixels, both from j.a_11[41]. The camera then
     * locks onto the player and the tile buffer is refreshed.
     */
    private static void moveBoss() {
        int stepX = j.b_3(f.w) * 5120 / 1000;
        int stepY = j.a_5(f.w) * 5120 / 1000;
        // A remainder above half a pixel adds 512 before truncation, so 3700 becomes 4096, while
        // 3584 (exactly 3.5 pixels) becomes 3072.
        if (stepX % 1024 > 512) {
            stepX += 512;
        }
        if (stepY % 1024 > 512) {
            stepY += 512;
        }
        int moveX = stepX >> 10 << 10;
        int moveY = stepY >> 10 << 10;
        int radius = j.a_11[41].d_9[6] << 10;
        if (player.G + moveX - radius < 320 + j.a_11[41].d_9[6] / 2 << 10) {
            player.G = (320 + j.a_11[41].d_9[6] / 2 << 10) + radius;
        } else if (player.G + moveX + radius > worldWidth - (320 + j.a_11[41].d_9[6] / 2 << 10)) {
            player.G = worldWidth - (320 + j.a_11[41].d_9[6] / 2 << 10) - radius;
        } else {
            player.G += moveX;
        }
        // The y step is subtracted, so a positive j.a_5 value moves the player up.
        if (player.H - moveY - radius < 320 + j.a_11[41].d_9[6] / 2 << 10) {
            player.H = (320 + j.a_11[41].d_9[6] / 2 << 10) + radius;
        } else if (player.H - moveY + radius > worldHeight - (320 + j.a_11[41].d_9[6] / 2 << 10)) {
            player.H = worldHeight - (320 + j.a_11[41].d_9[6] / 2 << 10) - radius;
        } else {
            player.H -= moveY;
        }
        lockCameraOnPlayer();
        centerCamera();
    }

    /**
     * Targets the player at the horizontal centre and cameraYOffset below the top.
     * setCameraPosition first puts the camera on the clamped target, so the moveCamera call that
     * follows lands on the same point and only adds the shake.
     */
    private static void clampPlayerCamera() {
        int playerX;
        setCameraPosition((playerX = player.G) - ((j.e_3 / 2) << 10), player.H - (cameraYOffset & 0xfffffc00));
        moveCamera(playerX - ((j.e_3 / 2) << 10), player.H - (cameraYOffset & 0xfffffc00));
    }

    /**
     * Once the camera's top is at threshold or above, moves the camera and everything tracked down
     * by rows * 16 pixels, so the view looks unchanged while play continues further down the map.
     * For rows 20 the shift is 320 pixels, or 327680. With moveAll every object moves; otherwise
     * only the player and types 30 and 60, with their waypoints.
     */
    private static void scrollWorld(int threshold, int rows, boolean moveAll) {
        if (cameraY <= threshold) {
            levelPaused = true;
            int shift = (rows << 4) << 10;
            cameraY += shift;
            cameraYAnchor += shift;
            // The ring buffers hold 54 and 70 entries and are walked from the tail index to the
            // head, wrapping with %.
            for (int n = f.b_8; n != f.a_15; n = (n + 1) % 54) {
                f.c_9[n] += shift;
            }

            for (int n = f.e_8; n != f.d_6; n = (n + 1) % 54) {
                f.e_9[n] += shift;
            }

            for (int n = a.b; n != a.a; n = (n + 1) % 70) {
                a.b_7[n] += shift;
            }

            if (moveAll) {
                for (int n = 0; n < gameObjects.length; n++) {
                    if (gameObjects[n] != null) {
                        gameObjects[n].H += shift;
                        gameObjects[n].I += shift;
                        // Type-70 trails of kinds other than 2 and 3 move by rows << 4, the shift
                        // in whole pixels. Kinds 2 and 3 move h_4[3], and the trails of other
                        // objects move by rows << 14, the same shift in fixed point.
                        if (gameObjects[n].h_3 == 70) {
                            if (2 != gameObjects[n].h_4[1] && 3 != gameObjects[n].h_4[1]) {
                                for (int trail = 0; trail < gameObjects[n].d_5.length; trail++) {
                                    for (int step = 0; step <= 9; step++) {
                                        gameObjects[n].d_5[trail][step] += rows << 4;
                                    }

                                }

                            } else {
                                gameObjects[n].h_4[3] += rows << 14;
                            }
                        } else if (null != gameObjects[n].d_5) {
                            for (int trail = 0; trail < gameObjects[n].d_5.length; trail++) {
                                for (int step = 0; step < gameObjects[n].d_5[trail].length; step++) {
                                    gameObjects[n].d_5[trail][step] += rows << 14;
                                }

                            }

                        }
                    }
                }

            } else {
                for (int n = 0; n < gameObjects.length; n++) {
                    if (gameObjects[n] == null || gameObjects[n] != player && gameObjects[n].h_3 != 30 && gameObjects[n].h_3 != 60) {
                        continue;
                    }
                    gameObjects[n].H += shift;
                    if (gameObjects[n].j_2 != null) {
                        for (int waypoint = 0; waypoint < gameObjects[n].j_2.length; waypoint++) {
                            gameObjects[n].j_2[waypoint] += shift;
                        }

                    }
                }

            }
        }
    }

    /**
     * Recounts activeEnemyCount as the type-50 objects other than the player whose d() is true and
     * whose h_4[0] is neither 1 nor 33.
     */
    private static void countEnemies() {
        activeEnemyCount = 0;
        for (int n = 0; n < objectCount; n++) {
            if (gameObjects[n] != null && gameObjects[n] != player && 50 == gameObjects[n].h_3 && gameObjects[n].d() && 1 != gameObjects[n].h_4[0] && 33 != gameObjects[n].h_4[0]) {
                activeEnemyCount++;
            }
        }

    }

    /**
     * Calls i() once on every object except the player, gathers the enemy flags and removes
     * objects whose i_2 is set. It then updates the player and the enemy bullet ring, repairs the
     * draw order, and inserts the objects queued meanwhile.
     */
    private static void updateObjects() {
        a.d_6 = false;
        // From here addObject only queues, so insertions made by the i() calls cannot shift
        // entries this loop has yet to visit.
        queueingObjects = true;
        boolean liveEnemy = false;
        boolean enemyAhead = false;
        // The companions' h_4[7] is cleared, then set below when a type-50 object whose a_3() is
        // true contains the point a quarter of worldOffsetY above the companion.
        h.b_6.h_4[7] = 0;
        h.c_6.h_4[7] = 0;
        for (int n = 0; n < objectCount; n++) {
            if (gameObjects[n] == null || gameObjects[n] == player) {
                continue;
            }
            gameObjects[n].i();
            // For type-50 objects whose d() is true, f() resets h_4[4] to 0 unless it is 2.
            // Objects with a_3() false and h_4[0] not 1 or 33 set hasLiveEnemy. enemyInRange needs
            // an object above h.a_5 and within 80 pixels (81920) of its x, with extra conditions
            // that depend on a_3() and f.d_8.
            if (50 == gameObjects[n].h_3 && gameObjects[n].d()) {
                if (gameObjects[n].f() && 2 != gameObjects[n].h_4[4]) {
                    gameObjects[n].h_4[4] = 0;
                }
                if (!((a) gameObjects[n]).a_3() && 1 != gameObjects[n].h_4[0] && 33 != gameObjects[n].h_4[0]) {
                    liveEnemy = true;
                }
                if (((a) gameObjects[n]).a_3()) {
                    if (!f.d_8 && 34 != gameObjects[n].h_4[0] && 13 != gameObjects[n].h_4[1] && gameObjects[n].H < h.a_5.H && gameObjects[n].G > h.a_5.G - 81920 && gameObjects[n].G < h.a_5.G + 81920) {
                        enemyAhead = true;
                    }
                    if (gameObjects[n].a(h.b_6.G, h.b_6.H - (worldOffsetY / 4 & 0xfffffc00))) {
                        h.b_6.h_4[7] = 1;
                    }
                    if (gameObjects[n].a(h.c_6.G, h.c_6.H - (worldOffsetY / 4 & 0xfffffc00))) {
                        h.c_6.h_4[7] = 1;
                    }
                } else {
                    if (gameObjects[n].f() && 22 != gameObjects[n].h_4[1] && 24 != gameObjects[n].h_4[1] && gameObjects[n].H < h.a_5.H - 65536 && gameObjects[n].h_4[0] != 1 && gameObjects[n].h_4[0] != 33) {
                        a.d_6 = true;
                    }
                    if (f.d_8 && 12 != gameObjects[n].h_4[1] && 1 != gameObjects[n].h_4[0] && 33 != gameObjects[n].h_4[0] && gameObjects[n].H < h.a_5.H && gameObjects[n].G > h.a_5.G - 81920 && gameObjects[n].G < h.a_5.G + 81920) {
                        enemyAhead = true;
                    }
                }
            }
            // After a removal the same index holds the next object, so n steps back to visit it.
            if (gameObjects[n] != null && gameObjects[n].i_2) {
                removeObjectAt(n);
                n--;
            }
        }

        if ((player.K & 0x200) == 0) {
            player.i();
            if (a.a != a.b) {
                // Bullets are culled left of cameraMinX minus 16 pixels, right of cameraRightLimit
                // plus 16, more than 32 pixels above the camera, or more than 16 pixels below the
                // play area.
                int left = cameraMinX - 16384;
                int top = cameraY - 32768;
                int right = cameraRightLimit + 16384;
                int bottom = cameraY + worldOffsetY + 16384;
                // enemy bullets live in a ring buffer from a.b to a.a
                short bullet = a.b;
                do {
                    if (bullet == a.a) {
                        break;
                    }
                    // A live entry moves by its step and is then culled, including on a class-1
                    // cell when its b_8 flag is set. Otherwise it is tested against h.a_5 (unless
                    // f.a_11 is 1) and then each companion (unless its h_4[0] is 8), and the first
                    // hit consumes it.
                    if (a.a_11[bullet]) {
                        a.a_12[bullet] += a.c[bullet];
                        a.b_7[bullet] += a.d[bullet];
                        if (a.a_12[bullet] < left || a.b_7[bullet] < top || a.a_12[bullet] > right || a.b_7[bullet] > bottom || a.b_8[bullet] && 1 == tileAt(a.a_12[bullet] >> 10, a.b_7[bullet] >> 10)) {
                            a.a_11[bullet] = false;
                            // The tail a.b moves on only past dead entries at the tail, so a dead
                            // bullet further in keeps its slot until every entry before it is
                            // gone.
                            if (bullet == a.b) {
                                a.b = (short) ((a.b + 1) % 70);
                            }
                        } else if (1 != f.a_11 && h.a_5.a(a.a_12[bullet], a.b_7[bullet])) {
                            f.b(1);
                            a.a_11[bullet] = false;
                        } else if (h.b_6.h_4[0] != 8 && h.b_6.a(a.a_12[bullet], a.b_7[bullet])) {
                            h.b_6.c(1);
                            a.a_11[bullet] = false;
                        } else if (h.c_6.h_4[0] != 8 && h.c_6.a(a.a_12[bullet], a.b_7[bullet])) {
                            h.c_6.c(1);
                            a.a_11[bullet] = false;
                        }
                    } else if (bullet == a.b) {
                        a.b = (short) ((a.b + 1) % 70);
                    }
                    bullet = (short) ((bullet + 1) % 70);
                } while (true);
            }
        }
        hasLiveEnemy = liveEnemy;
        enemyInRange = enemyAhead;
        // No enemy counts as in range while f.g_4 leads to mode 3, 4 or 6.
        if (f.g_4 && (4 == f.b_12 || 3 == f.b_12 || 6 == f.b_12)) {
            enemyInRange = false;
        }
        // one pass of bubble sort keeps objects of a layer ordered by y
        h previous = gameObjects[0];
        // A swapped object is not compared again with the one before it, so it moves at most one
        // place per frame. For example, y values 30, 20, 10 in one layer become 20, 10, 30 after
        // one pass.
        for (int n = 1; n < objectCount; n++) {
            h current;
            if ((current = gameObjects[n]) != null && current.f_3 == previous.f_3 && current.H < previous.H) {
                gameObjects[n] = previous;
                gameObjects[n - 1] = current;
                n--;
            }
            previous = current;
        }

        // Queueing ends before the flush so the queued objects take the sorted insertion path.
        queueingObjects = false;
        for (int n = 0; n < pendingQueueCount; n++) {
            addObject(pendingQueue[n]);
            pendingQueue[n] = null;
        }

        pendingQueueCount = 0;
    }

    /**
     * Closes a finished level. It checks the level's two goals against the j counters, updates the
     * best star count and the gold total, adds the level's totals to the long-term counters, and
     * saves with the next level unlocked. Level 0 has no goals and records no stars.
     */
    private static void finishLevel() {
        playLevelMusic();
        playLevelSfx();
        // Each level tests two thresholds: the first sets j.d_3 and the second j.e_4. For example,
        // level 1 needs j.q + j.r of at least 15 and j.t of at least 6.
        switch (currentLevel) {
        case 1:
            if (j.q + j.r >= 15) {
                j.d_3 = true;
            }
            if (j.t >= 6) {
                j.e_4 = true;
            }
            break;

        case 2:
            if (j.w >= 12) {
                j.d_3 = true;
            }
            if (j.s + j.t + j.u >= 15) {
                j.e_4 = true;
            }
            break;

        case 3:
            if (j.q + j.r >= 15) {
                j.d_3 = true;
            }
            if (j.w >= 25) {
                j.e_4 = true;
            }
            break;

        case 4:
            if (j.s + j.t >= 10) {
                j.d_3 = true;
            }
            if (j.u >= 20) {
                j.e_4 = true;
            }
            break;

        case 5:
            if (j.q + j.r >= 20) {
                j.d_3 = true;
            }
            if (j.x >= 10) {
                j.e_4 = true;
            }
            break;

        case 6:
            if (j.x >= 10) {
                j.d_3 = true;
            }
            if (j.y >= 25) {
                j.e_4 = true;
            }
            break;

        case 7:
            if (!j.a_13) {
                j.d_3 = true;
            }
            if (j.x >= 20) {
                j.e_4 = true;
            }
            break;

        case 8:
            if (j.w >= 25) {
                j.d_3 = true;
            }
            if (j.u >= 12) {
                j.e_4 = true;
            }
            break;

        case 9:
            if (!j.a_13) {
                j.d_3 = true;
            }
            if (j.q + j.r >= 25) {
                j.e_4 = true;
            }
            break;

        case 0:
        default:
            break;
        }
        byte gained = 0;
        byte stars;
        // Stars are 1 plus one per goal met. Only an improvement is stored, and gained is the
        // increase: 3 stars over a stored 1 gains 2.
        if (currentLevel != 0 && (stars = (byte) (1 + (j.d_3 ? 1 : 0) + (j.e_4 ? 1 : 0))) > levelScores[currentLevel]) {
            gained = (byte) (stars - levelScores[currentLevel]);
            levelScores[currentLevel] = (short) stars;
        }
        goldMilestone = false;
        // Marks crossing a multiple of 5 while gold is under 25: gold 9 plus 2 goes from 9 / 5 = 1
        // to 11 / 5 = 2.
        if (GameScreens.gold < 25 && GameScreens.gold / 5 != (GameScreens.gold + gained) / 5) {
            goldMilestone = true;
        }
        // Gold is then rebuilt as the sum of levelScores over the ten levels.
        GameScreens.gold = 0;
        for (int level = 0; level < 10; level++) {
            GameScreens.gold += levelScores[level];
        }

        if (currentLevel != 4 && currentLevel != 9 && currentLevel != 0) {
            GameScreens.bonusFlags[levelIndex] = 1;
        }
        totalPoints += f.b;
        if (currentLevel > 0) {
            j.a_7(95);
        } else {
            j.a_7(55);
        }
        if (currentLevel != 0) {
            j.i_3 += j.q + j.r;
            j.j_3 += j.s;
            j.k_2 += j.t;
            j.l_3 += j.u;
            j.m_2 += j.v;
            j.n += j.w;
            j.o += j.x;
            j.p += j.y;
            j.z++;
            j.A += f.b;
            // j.a_14 grows by one per qualifying level while j.b_5 is set, up to 5; levels 0 and 4
            // never add to it.
            if (j.b_5 && j.a_14 < 5 && currentLevel != 4 && currentLevel != 0) {
                j.a_14++;
            }
        }
        if (currentLevel == 0) {
            firstLevelDone = true;
        }
        if (currentLevel == 9) {
            lastLevelDone = true;
        }
        // save with the next level unlocked, then restore the current one
        int savedLevel = currentLevel;
        if (currentLevel < 9) {
            currentLevel++;
        }
        if (maxLevelReached < currentLevel) {
            maxLevelReached = currentLevel;
        }
        GameScreens.saveState(false);
        currentLevel = savedLevel;
    }

    /**
     * Sets h_4[11] to 0 on every type-50 object in bulletObjects, which stops drawSprites from
     * drawing their labels.
     */
    static void resetEnemyFlags() {
        for (int n = bulletCount - 1; n >= 0; n--) {
            bulletObjects[n].h_4[11] = 0;
        }

    }

    /**
     * Paints the level for the current mode: background, objects, HUD and the j overlays, then the
     * boss fade on top. Modes 0, 5 and 6 also ease the tint alpha and count j.O down to 0.
     */
    static void paintLevel(Graphics graphics) {
        switch (gameMode) {
        case 0:
        case 5:
        case 6:
            drawBackground(graphics);
            // The tint alpha moves by 10 per frame. With f.d_8 set it climbs 51, 61, 71 and stops
            // at 76; otherwise it falls 76, 66, 56 and stops at 51.
            if (f.d_8 || !f.d_8 && overlayAlpha > 0) {
                if (f.d_8) {
                    if (overlayAlpha < 66) {
                        overlayAlpha += 10;
                    } else {
                        overlayAlpha = 76;
                    }
                } else if (overlayAlpha > 61) {
                    overlayAlpha -= 10;
                } else {
                    overlayAlpha = 51;
                }
            }
            if (j.O > 0) {
                j.O--;
            }
            drawSprites(graphics);
            drawHud(graphics);
            j.a(graphics);
            j.b(graphics);
            break;

        case 1:
            drawBackground(graphics);
            drawSprites(graphics);
            drawHud(graphics);
            j.a(graphics);
            break;

        case 3:
            drawBackground(graphics);
            drawSprites(graphics);
            drawHud(graphics);
            j.a(graphics);
            break;

        case 4:
            drawBackground(graphics);
            drawSprites(graphics);
            drawHud(graphics);
            j.a(graphics);
            j.b(graphics);
            break;

        default:
            break;
        }
        j.c(graphics);
        // While bossActive, a white layer covers the play area. It is opaque once fadeCounter
        // passes 30; otherwise its alpha is 255 * fadeCounter / 30, so 15 gives 127.
        if (bossActive) {
            if (fadeCounter > 30) {
                graphics.setColor(-1);
                graphics.fillRect(0, 0, j.e_3, j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]));
            } else {
                int alpha = 255 * fadeCounter / 30;
                GameScreens.paintTiledRect(graphics, 0, 0, j.e_3, j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]), 0xffffff | alpha << 24);
            }
            if (gameMode == 0) {
                if (j.b_2(131076L, 131076L) || j.a_3(131076L, 131076L)) {
                    j.a_11[62].a(graphics, 11, 0, j.f_3, 0);
                } else {
                    j.a_11[62].a(graphics, 3, 0, j.f_3, 0);
                }
            }
        }
    }

    /**
     * Draws the objects in gameObjects order, layer then y, so lower layers come first. Three
     * extra draws are slotted in at layer boundaries: the tint overlay, the shadow h.b, and
     * h.a_5's c() and e() calls. After the objects come the label lines for type-50 objects, then
     * h.a_5.b() and a.b().
     */
    private static void drawSprites(Graphics graphics) {
        boolean playerDrawn = false;
        boolean shadowDrawn = false;
        boolean overlayPending = true;
        for (int n = 0; n < objectCount; n++) {
            // An object is skipped unless c() is true or one exception holds: type 70, or type-50
            // kinds 8 and 19, with b_2() true; f.b_11 in mode 4; a type-50 kind 29 whose y is past
            // cameraY minus 160 pixels; or a type-50 object whose h_4[0] is 1 or 33.
            if (gameObjects[n] == null || !gameObjects[n].c() && (70 != gameObjects[n].h_3 || !gameObjects[n].b_2()) && (50 != gameObjects[n].h_3 || 8 != gameObjects[n].h_4[1] && 19 != gameObjects[n].h_4[1] || !gameObjects[n].b_2()) && (4 != gameMode || f.b_11 != gameObjects[n]) && (50 != gameObjects[n].h_3 || 29 != gameObjects[n].h_4[1] || gameObjects[n].H <= cameraY - 163840) && (50 != gameObjects[n].h_3 || 1 != gameObjects[n].h_4[0] && 33 != gameObjects[n].h_4[0])) {
                continue;
            }
            // The tint goes in before the first object above layer 5 when f.d_8 is false, or at
            // layer 50 or more when it is true, or before everything when levelStopped. If no
            // object reaches that point, it is painted after the loop.
            if ((gameObjects[n].f_3 > 5 && !f.d_8 || gameObjects[n].f_3 >= 50 && f.d_8 || levelStopped) && overlayPending) {
                GameScreens.paintTiledRect(graphics, 0, 0, j.e_3, j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]), (overlayAlpha << 24) + overlayColor);
                overlayPending = false;
            }
            // With f.d_8 false, the shadow is drawn once, just before the first object above layer
            // 39, and never at its own place in the list.
            if (!shadowDrawn) {
                if (!f.d_8 && gameObjects[n] == h.b) {
                    continue;
                }
                if (gameObjects[n].f_3 > 39) {
                    shadowDrawn = true;
                    if (!f.d_8 && h.b != null) {
                        h.b.e(graphics);
                    }
                }
            }
            // Likewise h.a_5.c() is called before the first object above layer 5. With f.d_8
            // false, e() is called there too, and h.a_5's own entry is never drawn.
            if (!playerDrawn) {
                if (!f.d_8 && gameObjects[n] == h.a_5) {
                    continue;
                }
                if (gameObjects[n].f_3 > 5) {
                    playerDrawn = true;
                    h.a_5.c(graphics);
                    if (!f.d_8) {
                        h.a_5.e(graphics);
                    }
                }
            }
            if (f.d_8 || gameObjects[n] != h.a_5 || !playerDrawn) {
                if (gameObjects[n] != h.b) {
                    gameObjects[n].e(graphics);
                }
            }
        }
        // damage and name labels next to enemies
        for (int n = 0; n < bulletCount; n++) {
            if (bulletObjects[n] == null) {
                continue;
            }
            h enemy = (a) bulletObjects[n];
            // A label shows while h_4[11] is positive (health) or from -11 to -40 (name), and
            // never when h_4[0] is 1, 33 or 34.
            if (enemy.h_4[0] != 1 && enemy.h_4[0] != 33 && enemy.h_4[0] != 34
                    && ((enemy.h_4[11] > 0 || enemy.h_4[11] < -10) && enemy.h_4[11] >= -40)) {
                graphics.setColor(16711680);
                int[] box;
                int anchorX = ((box = enemy.a())[0] + box[2]) / 2 - cameraX >> 10;
                int anchorY = (box[1] + box[3]) / 2 - cameraY >> 10;
                int hiddenWidth = 0;
                String text = "";
                int age = 0;
                l.b(1);
                l.c(0);
                if (enemy.h_4[11] > 0) {
                    // Health shows as a percentage of h_4[3], at least 1: 37 of 80 gives 46%, and
                    // 0 shows as 1%.
                    text = new StringBuffer().append("")
                            .append(1 >= enemy.h_4[2] * 100 / enemy.h_4[3] ? 1 : enemy.h_4[2] * 100 / enemy.h_4[3])
                            .append("%").toString();
                    age = enemy.h_4[11];
                } else if (enemy.h_4[11] < 0) {
                    if (enemy.h_4[12] < 0) {
                        continue;
                    }
                    text = l.a_8(enemy.h_4[12]);
                    // A name label's age counts from -10, so h_4[11] of -13 gives age 3.
                    age = -enemy.h_4[11] - 10;
                }
                int textWidth;
                int lineWidth = (textWidth = l.a_9(text)) + 7;
                if (enemy.h_4[13] < 0) {
                    if (age <= 5) {
                        hiddenWidth = (lineWidth + 22) * (6 - age) / 6;
                        graphics.setClip(anchorX - (lineWidth + 22) + hiddenWidth, anchorY, lineWidth + 22 - hiddenWidth, 16);
                    }
                    graphics.drawLine(anchorX, anchorY, anchorX - 22, anchorY + 15);
                    graphics.drawLine(anchorX - 22, anchorY + 15, anchorX - 22 - lineWidth, anchorY + 15);
                    String shown = text;
                    int shownWidth = textWidth;
                    // Characters are dropped one at a time until the text fits the revealed width;
                    // once a single character would be left, the text becomes empty.
                    while (shownWidth > (0 >= textWidth - hiddenWidth ? 0 : textWidth - hiddenWidth)) {
                        if ((0 >= shown.length() - 1 ? 0 : shown.length() - 1) == 0) {
                            shown = "";
                            shownWidth = 0;
                            continue;
                        }
                        shownWidth = l.a_9(shown = shown.substring(1, shown.length()));
                    }
                    if (shown.length() > 0) {
                        l.a(graphics, l.a(shown), anchorX - 22 - lineWidth + textWidth, anchorY + 15, 40);
                    }
                    graphics.setClip(0, 0, j.e_3, j.f_3);
                } else {
                    if (age <= 5) {
                        hiddenWidth = (lineWidth + 22) * (6 - age) / 6;
                        graphics.setClip(anchorX, anchorY, lineWidth + 22 - hiddenWidth, 16);
                    }
                    graphics.drawLine(anchorX, anchorY, anchorX + 22, anchorY + 15);
                    graphics.drawLine(anchorX + 22, anchorY + 15, anchorX + 22 + lineWidth, anchorY + 15);
                    String shown = text;
                    int shownWidth = textWidth;
                    while (shownWidth > (0 >= textWidth - hiddenWidth ? 0 : textWidth - hiddenWidth)) {
                        if ((0 >= shown.length() - 1 ? 0 : shown.length() - 1) == 0) {
                            shown = "";
                            shownWidth = 0;
                            continue;
                        }
                        shownWidth = l.a_9(shown = shown.substring(0, 0 >= shown.length() - 1 ? 0 : shown.length() - 1));
                    }
                    if (shown.length() > 0) {
                        l.a(graphics, l.a(shown), anchorX + 22 + lineWidth - textWidth, anchorY + 15, 36);
                    }
                    graphics.setClip(0, 0, j.e_3, j.f_3);
                }
            }
        }

        // Painted here when no object passed the tint's layer boundary.
        if (overlayPending) {
            GameScreens.paintTiledRect(graphics, 0, 0, j.e_3, j.f_3 - (j.a_11[62].d_9[0] + j.a_11[62].d_9[1]), (overlayAlpha << 24) + overlayColor);
        }
        // The shadow and player calls also run here when no object reached their boundaries.
        if (!f.d_8 && !shadowDrawn && h.b != null) {
            h.b.e(graphics);
        }
        if (!f.d_8 && !playerDrawn) {
            h.a_5.e(graphics);
        }
        h.a_5.b(graphics);
        a.b(graphics);
    }

    /**
     * Draws the statistics page: title banner, a frame with seven labelled counters, and the
     * corner arrows. The rows sit at 0, 1, 2, 3, 5, 6 and 7 line heights below a padding that
     * centres eight lines in the frame, leaving row 4 empty.
     */
    static void drawStats(Graphics graphics) {
        graphics.setClip(0, 0, j.e_3, j.f_3);
        GameScreens.paintBackground(graphics);
        j.a_11[52].a(graphics, 36, (j.e_3 - j.a_11[52].c[36]) / 2, 10, 0);
        l.b(1);
        l.c(1);
        l.a(graphics, new StringBuffer().append(l.a_8(177 + currentLevel)).append(" ").append(l.a_8(296)).toString(), j.e_3 >> 1,
                10 + (j.a_11[52].d_9[36] - l.a_4) / 2, 1);
        int frameX = (j.e_3 - j.a_11[52].c[36]) / 2 + 10 - 10;
        int frameY = 20 + j.a_11[52].d_9[36];
        int frameWidth = j.e_3 - 2 * ((j.e_3 - j.a_11[52].c[36]) / 2 + 10) + 20;
        GameScreens.paintFrame(graphics, frameX, frameY, frameWidth, j.f_3 - 30 - j.a_11[52].d_9[36] - j.a_11[55].d_9[2]);
        l.b(1);
        l.c(1);
        int labelX = frameX + 35;
        // Values are placed so they end at the same x as a seven-zero string would.
        int valueX = frameX + frameWidth - 10 - l.a(l.a("0000000"));
        int topPad = (j.f_3 - 30 - j.a_11[52].d_9[36] - j.a_11[55].d_9[2] - 8 * l.a_4) / 2;
        l.a(graphics, l.a_8(275), labelX, 20 + j.a_11[52].d_9[36] + topPad, 0);
        l.a(graphics, new StringBuffer().append("").append(j.q + j.r).toString(), valueX, 20 + j.a_11[52].d_9[36] + topPad, 0);
        l.a(graphics, l.a_8(276), labelX, l.a_4 + (20 + j.a_11[52].d_9[36]) + topPad, 0);
        l.a(graphics, new StringBuffer().append("").append(j.s).toString(), valueX, l.a_4 + (20 + j.a_11[52].d_9[36]) + topPad,
                0);
        l.a(graphics, l.a_8(277), labelX, 2 * l.a_4 + (20 + j.a_11[52].d_9[36]) + topPad, 0);
        l.a(graphics, new StringBuffer().append("").append(j.t).toString(), valueX,
                2 * l.a_4 + (20 + j.a_11[52].d_9[36]) + topPad, 0);
        l.a(graphics, l.a_8(278), labelX, 3 * l.a_4 + (20 + j.a_11[52].d_9[36]) + topPad, 0);
        l.a(graphics, new StringBuffer().append("").append(j.u).toString(), valueX,
                3 * l.a_4 + (20 + j.a_11[52].d_9[36]) + topPad, 0);
        l.a(graphics, l.a_8(279), labelX, 5 * l.a_4 + (20 + j.a_11[52].d_9[36]) + topPad, 0);
        l.a(graphics, new StringBuffer().append("").append(j.w).toString(), valueX,
                5 * l.a_4 + (20 + j.a_11[52].d_9[36]) + topPad, 0);
        l.a(graphics, l.a_8(280), labelX, 6 * l.a_4 + (20 + j.a_11[52].d_9[36]) + topPad, 0);
        l.a(graphics, new StringBuffer().append("").append(j.x).toString(), valueX,
                6 * l.a_4 + (20 + j.a_11[52].d_9[36]) + topPad, 0);
        l.a(graphics, l.a_8(281), labelX, 7 * l.a_4 + (20 + j.a_11[52].d_9[36]) + topPad, 0);
        l.a(graphics, new StringBuffer().append("").append(j.y).toString(), valueX,
                7 * l.a_4 + (20 + j.a_11[52].d_9[36]) + topPad, 0);
        GameScreens.paintCornerArrows(graphics, 2, 11);
    }

    /**
     * Draws the level-complete page: the score, the level's badge with one star per earned level,
     * the two goal texts each with a met or not-met mark, and badges for new achievements. When
     * the goal text, seven spare rows and the achievement sprite would not fit the frame, compact
     * spacing removes rows.
     */
    static void drawShop(Graphics graphics) {
        GameScreens.paintBackground(graphics);
        j.a_11[52].a(graphics, 36, (j.e_3 - j.a_11[52].c[36]) / 2, 10, 0);
        int titleY = 10 + (j.a_11[52].d_9[36] - l.a_4) / 2;
        l.b(1);
        l.c(1);
        l.a(graphics, new StringBuffer().append(l.a_8(177 + currentLevel)).append(" ").append(l.a_8(267)).toString(), j.e_3 >> 1,
                titleY, 1);
        int frameX = (j.e_3 - j.a_11[52].c[36]) / 2 + 10 - 10;
        int frameY = 20 + j.a_11[52].d_9[36];
        int frameWidth = j.e_3 - 2 * ((j.e_3 - j.a_11[52].c[36]) / 2 + 10) + 20;
        int frameHeight = j.f_3 - 30 - j.a_11[52].d_9[36] - j.a_11[55].d_9[2];
        GameScreens.paintFrame(graphics, frameX, frameY, frameWidth, frameHeight);
        // Goal text ids are 248 + 2 * (level - 1) and the next one, so level 3 uses 252 and 253.
        // The wrap width leaves room for one and a half mark widths.
        int firstGoalLines = l.a_7(248 + (currentLevel - 1 << 1), j.e_3 - 2 * (frameX + 8) - 3 * j.a_11[61].c[j.d_3 ? 0 : 1] / 2);
        int secondGoalLines = l.a_7(249 + (currentLevel - 1 << 1), j.e_3 - 2 * (frameX + 8) - 3 * j.a_11[61].c[j.e_4 ? 0 : 1] / 2);
        boolean compact = false;
        if ((firstGoalLines + 7 + secondGoalLines) * GameScreens.titleRowHeight + j.a_11[58].d_9[16] > frameHeight) {
            compact = true;
        }
        l.c(1);
        l.a(graphics, new StringBuffer().append(l.a_8(268)).append(" ").append(f.b).toString(), j.e_3 >> 1, frameY, 1);
        j.a_11[58].a(graphics, 6 + currentLevel - 1, (j.e_3 - j.a_11[58].c[6]) / 2, frameY + (compact ? 1 : 2) * l.a_4, 0);
        int badgeX = (j.e_3 - j.a_11[58].c[6]) / 2;
        // Three star slots share the badge width with equal gaps: gap = (badge width - 3 * star
        // width) / 4.
        int starGap = (j.a_11[58].c[6 + currentLevel - 1] - 3 * j.a_11[58].c[15]) / 4;
        int starY = frameY + (compact ? 1 : 2) * l.a_4 + (j.a_11[58].d_9[6 + currentLevel - 1] - j.a_11[58].d_9[15]) / 2;
        int stars = 1 + (j.d_3 ? 1 : 0) + (j.e_4 ? 1 : 0);
        for (int star = 0; star < stars; star++) {
            j.a_11[58].a(graphics, 15, badgeX + 1 + starGap + (starGap + j.a_11[58].c[15]) * star, starY, 0);
        }
        l.a(graphics, 248 + (currentLevel - 1 << 1), frameX + 8, frameY + (compact ? 3 : 4) * GameScreens.titleRowHeight,
                j.e_3 - 2 * (frameX + 8) - 3 * j.a_11[61].c[j.d_3 ? 0 : 1] / 2, firstGoalLines * GameScreens.titleRowHeight, 0, 0);
        j.a_11[61].a(graphics, j.d_3 ? 0 : 1, j.e_3 - frameX - 8 - j.a_11[61].c[j.d_3 ? 0 : 1],
                frameY + (compact ? 3 : 4) * GameScreens.titleRowHeight, 0);
        l.a(graphics, 249 + (currentLevel - 1 << 1), frameX + 8, frameY + ((compact ? 3 : 4) + firstGoalLines) * GameScreens.titleRowHeight,
                j.e_3 - 2 * (frameX + 8) - 3 * j.a_11[61].c[j.e_4 ? 0 : 1] / 2, secondGoalLines * GameScreens.titleRowHeight, 0, 0);
        j.a_11[61].a(graphics, j.e_4 ? 0 : 1, j.e_3 - frameX - 8 - j.a_11[61].c[j.e_4 ? 0 : 1],
                frameY + ((compact ? 3 : 4) + firstGoalLines) * GameScreens.titleRowHeight, 0);
        // New achievements are measured first, 10 pixels after each badge, so the row of badges
        // can be centred.
        int badgesWidth = 0;
        GameScreens.updateNewAchievements();
        for (int achievement = 0; achievement < GameScreens.achievementCount; achievement++) {
            if (GameScreens.newAchievements[achievement] == 1) {
                badgesWidth += 10 + j.a_11[58].c[achievement + 16];
            }
        }
        int badgeCursor = (j.e_3 - badgesWidth) / 2;
        int badgeY = frameY + ((compact ? 5 : 7) + firstGoalLines + secondGoalLines) * GameScreens.titleRowHeight;
        for (int achievement = 0; achievement < GameScreens.achievementCount; achievement++) {
            if (GameScreens.newAchievements[achievement] == 1) {
                j.a_11[58].a(graphics, achievement + 16, badgeCursor, badgeY, 0);
                badgeCursor += 10 + j.a_11[58].c[achievement + 16];
            }
        }
        j.a_11[55].a(graphics, 8, j.e_3 / 2, j.f_3, 0);
        // The highlighted button frame is drawn while the key tested through e.e_3, e.f and e.g is
        // 23.
        if (e.e_3 >= 0 && 23 == e.f || e.e_3 < 0 && 23 == e.g) {
            j.a_11[55].a(graphics, 27, j.e_3 / 2, j.f_3, 0);
        }
        l.c(1);
        l.a(graphics, l.a_8(296), j.e_3 >> 1, j.f_3 - 4 * GameScreens.titleRowHeight / 3, 1);
        if (badgesWidth > 0) {
            l.a(graphics, 304, frameX + 8, frameY + ((compact ? 3 : 5) + firstGoalLines + secondGoalLines) * GameScreens.titleRowHeight,
                    j.e_3 - 2 * (frameX + 8), 1 * GameScreens.titleRowHeight, 0, 1);
        }
        GameScreens.paintCornerArrows(graphics, 0, 18);
    }

    /**
     * Draws the rank page: wrapped text 299, then a medal line and a rank line chosen by
     * GameScreens.gold capped at 25 and divided by 5. For example, gold 13 gives medal frame 2
     * with text 203, and rank frame 3 with text 111. Compact spacing drops the blank lines when
     * the content would not fit the frame.
     */
    static void drawBriefing(Graphics graphics) {
        graphics.setClip(0, 0, j.e_3, j.f_3);
        GameScreens.paintBackground(graphics);
        j.a_11[52].a(graphics, 36, (j.e_3 - j.a_11[52].c[36]) / 2, 10, 0);
        l.b(2);
        l.a(graphics, l.a_8(298), j.e_3 >> 1, 10 + (j.a_11[52].d_9[36] - l.a_4) / 2, 1);
        int frameX = (j.e_3 - j.a_11[52].c[36]) / 2 + 10 - 10;
        int frameY = 20 + j.a_11[52].d_9[36];
        int frameWidth = j.e_3 - 2 * ((j.e_3 - j.a_11[52].c[36]) / 2 + 10) + 20;
        int frameHeight = j.f_3 - 30 - j.a_11[52].d_9[36] - j.a_11[55].d_9[2];
        GameScreens.paintFrame(graphics, frameX, frameY, frameWidth, frameHeight);
        l.b(1);
        l.c(0);
        int textLines = l.a_7(299, j.e_3 - 2 * ((j.e_3 - j.a_11[52].c[36]) / 2 + 10 + 10));
        int medal = 0 + (GameScreens.gold <= 25 ? GameScreens.gold : 25) / 5;
        int rank = (GameScreens.gold <= 25 ? GameScreens.gold : 25) / 5 + 1;
        int contentBottom = frameY + l.a_4 + (textLines + 2) * l.a_4 + j.a_11[58].d_9[medal];
        boolean compact = false;
        if (contentBottom + l.a_4 + l.a_4 + j.a_11[50].c(rank) + j.a_11[50].d_9[rank] > frameHeight) {
            compact = true;
        }
        l.a(graphics, 299, (j.e_3 - j.a_11[52].c[36]) / 2 + 10 + 10, frameY + (compact ? 0 : l.a_4),
                j.e_3 - 2 * ((j.e_3 - j.a_11[52].c[36]) / 2 + 10 + 10), textLines * l.a_4, 0, 1);
        int medalText = 201 + (GameScreens.gold <= 25 ? GameScreens.gold : 25) / 5;
        // The medal text and sprite, four spaces apart, are centred as one unit.
        int medalTextX = (j.e_3 - l.a_10(medalText) - l.a_9("    ") - j.a_11[58].c[medal]) / 2;
        int medalTextY = frameY + (compact ? 0 : l.a_4) + (textLines + (compact ? 0 : 1)) * l.a_4 + (j.a_11[58].d_9[medal] - l.a_4) / 2;
        l.c(1);
        l.a(graphics, l.a_8(medalText), medalTextX, medalTextY, 0);
        j.a_11[58].a(graphics, medal, medalTextX + l.a_10(medalText) + l.a_9("    "),
                frameY + (compact ? 0 : l.a_4) + (textLines + (compact ? 0 : 1)) * l.a_4, 0);
        l.c(0);
        int rankTitleY = frameY + (compact ? 0 : l.a_4) + (textLines + 1 + (compact ? 0 : 1)) * l.a_4 + j.a_11[58].d_9[medal];
        l.a(graphics, l.a_8(300), j.e_3 >> 1, rankTitleY, 1);
        l.c(1);
        int rankText = 109 + (GameScreens.gold <= 25 ? GameScreens.gold : 25) / 5;
        int rankTextX = (j.e_3 - j.a_11[50].c[rank] - l.a_10(rankText) - l.a_9(" ")) / 2;
        int rankTextY = rankTitleY + (compact ? 0 : l.a_4) + l.a_4 + (j.a_11[50].d_9[rank] - l.a_4) / 2;
        l.a(graphics, l.a_8(rankText), rankTextX, rankTextY, 0);
        j.a_11[50].a(graphics, rank, rankTextX + l.a_10(rankText) + l.a_9(" ") + j.a_11[50].b(rank),
                rankTitleY + (compact ? 0 : l.a_4) + l.a_4 + j.a_11[50].c(rank), 0);
        GameScreens.paintCornerArrows(graphics, 0, 18);
    }

    /**
     * Draws a page with a sprite from slot 49, text 229, a badge and text 303 scrolled by
     * GameScreens.scrollOffset lines.
     */
    static void drawResults(Graphics graphics) {
        graphics.setClip(0, 0, j.e_3, j.f_3);
        GameScreens.paintBackground(graphics);
        j.a_11[52].a(graphics, 36, (j.e_3 - j.a_11[52].c[36]) / 2, 10, 0);
        l.b(2);
        l.a(graphics, l.a_8(302), j.e_3 >> 1, 10 + (j.a_11[52].d_9[36] - l.a_4) / 2, 1);
        int frameX = (j.e_3 - j.a_11[52].c[36]) / 2 + 10 - 10;
        int frameY = 20 + j.a_11[52].d_9[36];
        int frameWidth = j.e_3 - 2 * ((j.e_3 - j.a_11[52].c[36]) / 2 + 10) + 20;
        int frameHeight = j.f_3 - 30 - j.a_11[52].d_9[36] - j.a_11[55].d_9[2];
        GameScreens.paintFrame(graphics, frameX, frameY, frameWidth, frameHeight);
        j.a_11[49].a(graphics, 0, (j.e_3 - j.a_11[52].c[36]) / 2 + 10, 20 + j.a_11[52].d_9[36] + 10, 0);
        l.b(1);
        l.c(1);
        l.a(graphics, 229, (j.e_3 - j.a_11[52].c[36]) / 2 + 10 + j.a_11[49].c[0], 20 + j.a_11[52].d_9[36] + 10 + l.a_4,
                j.e_3 - ((j.e_3 - j.a_11[52].c[36]) / 2 + 10) - j.a_11[49].c[0], 2 * l.a_4, 0, 1);
        int badgeX = (j.e_3 - j.a_11[52].c[36]) / 2 + 10 + 10 + j.a_11[49].c[0]
                + (j.e_3 - 2 * ((j.e_3 - j.a_11[52].c[36]) / 2 + 10) - j.a_11[49].c[0] - j.a_11[58].c[29]) / 2;
        j.a_11[58].a(graphics, 29, badgeX, 20 + j.a_11[52].d_9[36] + 10 + 3 * l.a_4, 0);
        l.b(1);
        l.c(0);
        int textTop = 20 + j.a_11[52].d_9[36] + 10 + j.a_11[49].d_9[0];
        int textHeight = frameY + frameHeight - textTop;
        int textLines = l.a_7(303, j.e_3 - 2 * ((j.e_3 - j.a_11[52].c[36]) / 2 + 10 + 10));
        l.a(graphics, 303, (j.e_3 - j.a_11[52].c[36]) / 2 + 10 + 10, textTop,
                j.e_3 - 2 * ((j.e_3 - j.a_11[52].c[36]) / 2 + 10 + 10), textHeight, GameScreens.scrollOffset, 1);
        int visibleLines;
        // Arrows appear only when the text has more lines than fit: the top one while scrollOffset
        // is above 0, and the bottom one while lines remain below.
        if ((visibleLines = textHeight / l.a_4) < textLines) {
            // scroll arrows, highlighted while the matching key is held
            if (GameScreens.scrollOffset > 0) {
                if (e.e_3 >= 0 && 3 == e.f || e.e_3 < 0 && 3 == e.g) {
                    j.a_11[52].a(graphics, 62, frameX + frameWidth - 4, frameY + 3 * j.a_11[52].d_9[0], 0);
                } else {
                    j.a_11[52].a(graphics, 0, frameX + frameWidth - 4, frameY + 3 * j.a_11[52].d_9[0], 0);
                }
            }
            if (GameScreens.scrollOffset + visibleLines < textLines) {
                if (e.e_3 >= 0 && 4 == e.f || e.e_3 < 0 && 4 == e.g) {
                    j.a_11[52].a(graphics, 63, frameX + frameWidth - 4, frameY + frameHeight - 3 * j.a_11[52].d_9[0], 0);
                } else {
                    j.a_11[52].a(graphics, 1, frameX + frameWidth - 4, frameY + frameHeight - 3 * j.a_11[52].d_9[0], 0);
                }
            }
        }
        GameScreens.paintCornerArrows(graphics, 0, 18);
    }

    /**
     * Draws the j.a_11[62] control panel at the bottom: base frames, two bars, highlighted
     * direction keys, a knob pushed towards the held direction, and a button whose frame depends
     * on e.h. While f.g_4 is set or j.j_4 is false, only the base frames and the optional frame 15
     * or 7 are drawn.
     */
    private static void drawHud(Graphics graphics) {
        // e.h is lowered once per painted frame; the button below shows frame 18 while e.h is at
        // least 0.
        e.h--;
        j.a_11[62].a(graphics, 0, 0, j.f_3, 0);
        j.a_11[62].a(graphics, 1, 0, j.f_3, 0);
        if (j.h_3 == 90) {
            if (e.c_3) {
                j.a_11[62].a(graphics, 15, j.e_3 - 2, 2, 0);
            } else {
                j.a_11[62].a(graphics, 7, j.e_3 - 2, 2, 0);
            }
        }
        if (!f.g_4 && j.j_4) {
            j.a_11[62].a(graphics, 3, 0, j.f_3, 0);
            j.a_11[62].a(graphics, 4, 0, j.f_3, 0);
            j.a_11[62].a(graphics, 5, 0, j.f_3, 0);
            j.a_11[62].a(graphics, 6, 0, j.f_3, 0);
            // Bar 17 is clipped to (450 - f.f_5) / 450 of its height, so f.f_5 of 90 leaves 80%.
            // It shows only outside modes 1, 3, 4 and 6, with f.d_8 set, the boss timer off and,
            // during a boss fight, bit 8 of hudFlags set.
            if (gameMode != 1 && gameMode != 6 && f.d_8 && gameMode != 3 && gameMode != 6 && gameMode != 4 && !bossTimerRunning && (!bossFightActive || (hudFlags & 8) != 0)) {
                j.a_11[62].a(graphics, 17, 0, j.f_3, 0);
                int barHeight = (j.a_11[62].e(17) * (450 - f.f_5)) / 450;
                graphics.setClip(0, j.f_3 - j.a_11[62].c(17), j.e_3, barHeight);
                j.a_11[62].a(graphics, 9, 0, j.f_3, 0);
                graphics.setClip(0, 0, j.e_3, j.f_3);
            }
            if (gameMode != 1 && gameMode != 3 && gameMode != 4 && (!bossFightActive || (hudFlags & 8) != 0 && f.d_8)) {
                j.a_11[62].a(graphics, 16, 0, j.f_3, 0);
                // Bar 16 uses (70 - f.v) / 70 of its height, so f.v of 35 leaves half.
                int barHeight = (j.a_11[62].e(8) * (70 - f.v)) / 70;
                graphics.setClip(0, j.f_3 - j.a_11[62].c(16), j.e_3, barHeight);
                j.a_11[62].a(graphics, 8, 0, j.f_3, 0);
                graphics.setClip(0, 0, j.e_3, j.f_3);
            }
            if (gameMode != 1 && gameMode != 6) {
                // Each direction is tested with one mask pair passed to both j.b_2 and j.a_3.
                if (j.b_2(32784L, 32784L) || j.a_3(32784L, 32784L)) {
                    j.a_11[62].a(graphics, 13, 0, j.f_3, 0);
                }
                if (j.b_2(65600L, 65600L) || j.a_3(65600L, 65600L)) {
                    j.a_11[62].a(graphics, 14, 0, j.f_3, 0);
                }
                if (j.b_2(131076L, 131076L) || j.a_3(131076L, 131076L)) {
                    j.a_11[62].a(graphics, 11, 0, j.f_3, 0);
                }
                if (j.b_2(262400L, 262400L) || j.a_3(262400L, 262400L)) {
                    j.a_11[62].a(graphics, 12, 0, j.f_3, 0);
                }
                // direction of the pad knob in degrees, -1 when no direction is held
                int angle = -1;
                // Two-key combinations give 225, 135, 315 and 45 degrees, and single keys give 0,
                // 180, 90 and 270, tested in that order.
                if ((j.b_2(32784L, 32784L) || j.a_3(32784L, 32784L)) && (j.b_2(131076L, 131076L) || j.a_3(131076L, 131076L))) {
                    angle = 225;
                } else if ((j.b_2(32784L, 32784L) || j.a_3(32784L, 32784L)) && (j.b_2(262400L, 262400L) || j.a_3(262400L, 262400L))) {
                    angle = 135;
                } else if ((j.b_2(65600L, 65600L) || j.a_3(65600L, 65600L)) && (j.b_2(131076L, 131076L) || j.a_3(131076L, 131076L))) {
                    angle = 315;
                } else if ((j.b_2(65600L, 65600L) || j.a_3(65600L, 65600L)) && (j.b_2(262400L, 262400L) || j.a_3(262400L, 262400L))) {
                    angle = 45;
                } else if (j.b_2(65600L, 65600L) || j.a_3(65600L, 65600L)) {
                    angle = 0;
                } else if (j.b_2(32784L, 32784L) || j.a_3(32784L, 32784L)) {
                    angle = 180;
                } else if (j.b_2(262400L, 262400L) || j.a_3(262400L, 262400L)) {
                    angle = 90;
                } else if (j.b_2(131076L, 131076L) || j.a_3(131076L, 131076L)) {
                    angle = 270;
                }
                if (-1 != angle) {
                    // The knob starts centred on the pad and moves by half its free travel, scaled
                    // by j.b_3 and j.a_5 of the angle divided by 1000.
                    j.a_11[62].a(graphics, 20, (-j.a_11[62].b(5) + ((-j.a_11[62].b(6) + j.a_11[62].d(6)) - -j.a_11[62].b(5)) / 2) - j.a_11[62].d(19) / 2 + (((-j.a_11[62].b(6) + j.a_11[62].d(6)) - -j.a_11[62].b(5)) - j.a_11[62].d(19)) * j.b_3(angle) / 1000 / 2, (j.f_3 - j.a_11[62].c(3) / 2 - j.a_11[62].d(19) / 2) + (((-j.a_11[62].b(6) + j.a_11[62].d(6)) - -j.a_11[62].b(5)) - j.a_11[62].d(19)) * j.a_5(angle) / 1000 / 2, 0);
                }
            } else {
                // Modes 1 and 6 show only two of the keys and move the knob only horizontally, to
                // 0 or 180.
                if (j.b_2(32784L, 32784L) || j.a_3(32784L, 32784L)) {
                    j.a_11[62].a(graphics, 13, 0, j.f_3, 0);
                }
                if (j.b_2(65600L, 65600L) || j.a_3(65600L, 65600L)) {
                    j.a_11[62].a(graphics, 14, 0, j.f_3, 0);
                }
                int angle = -1;
                if (j.b_2(65600L, 65600L) || j.a_3(65600L, 65600L)) {
                    angle = 0;
                } else if (j.b_2(32784L, 32784L) || j.a_3(32784L, 32784L)) {
                    angle = 180;
                }
                if (-1 != angle) {
                    j.a_11[62].a(graphics, 22, (-j.a_11[62].b(5) + ((-j.a_11[62].b(6) + j.a_11[62].d(6)) - -j.a_11[62].b(5)) / 2) - j.a_11[62].d(19) / 2 + (((-j.a_11[62].b(6) + j.a_11[62].d(6)) - -j.a_11[62].b(5)) - j.a_11[62].d(19)) * j.b_3(angle) / 1000 / 2, (j.f_3 - j.a_11[62].c(3) / 2 - j.a_11[62].d(19) / 2) + (((-j.a_11[62].b(6) + j.a_11[62].d(6)) - -j.a_11[62].b(5)) - j.a_11[62].d(19)) * j.a_5(angle) / 1000 / 2, 0);
                }
            }
            if (gameMode != 4 && gameMode != 6 && gameMode != 3 && (!bossFightActive || (hudFlags & 2) != 0)) {
                if (e.h >= 0) {
                    j.a_11[62].a(graphics, 18, 0, j.f_3, 0);
                } else {
                    j.a_11[62].a(graphics, 10, 0, j.f_3, 0);
                }
            }
            // When none of the four keys is held according to j.b_2, the resting knob is drawn;
            // modes 1 and 6 use frame 21.
            if (!j.b_2(131076L, 131076L) && !j.b_2(262400L, 262400L) && !j.b_2(32784L, 32784L) && !j.b_2(65600L, 65600L)) {
                if (gameMode != 1 && gameMode != 6) {
                    j.a_11[62].a(graphics, 19, (-j.a_11[62].b(5) + ((-j.a_11[62].b(6) + j.a_11[62].d(6)) - -j.a_11[62].b(5)) / 2) - j.a_11[62].d(19) / 2, j.f_3 - j.a_11[62].c(3) / 2 - j.a_11[62].d(19) / 2, 0);
                } else {
                    j.a_11[62].a(graphics, 21, (-j.a_11[62].b(5) + ((-j.a_11[62].b(6) + j.a_11[62].d(6)) - -j.a_11[62].b(5)) / 2) - j.a_11[62].d(19) / 2, j.f_3 - j.a_11[62].c(3) / 2 - j.a_11[62].d(19) / 2, 0);
                }
            }
            if ((gameMode == 1 || gameMode == 6) && !j.b_2(32784L, 32784L) && !j.b_2(65600L, 65600L)) {
                j.a_11[62].a(graphics, 21, (-j.a_11[62].b(5) + ((-j.a_11[62].b(6) + j.a_11[62].d(6)) - -j.a_11[62].b(5)) / 2) - j.a_11[62].d(19) / 2, j.f_3 - j.a_11[62].c(3) / 2 - j.a_11[62].d(19) / 2, 0);
            }
        }
    }
}

/*
 * Holds the shared state and per-frame behaviour of every world object: a fixed-point position,
 * animation frame state, a per-type params array sized by the constructor, and lazily cached
 * bounds and hitboxes. update() and render() branch on type, either to subclass methods or to the
 * helpers below. Types 100 to 121 are trigger areas whose activate() rewrites global GameWorld and
 * PlayerUnit state. A type-100 trigger starts a script: beginLevel() freezes blocking objects with
 * flag 512, runScript() then steps through the static script tables once per update, and state 4
 * unfreezes everything. Cached boxes are rebuilt only after update() marks them dirty at its end.
 */
import javax.microedition.lcdui.Graphics;

class GameObject {
    // Positions and sizes are fixed point with 10 fractional bits.
    int posX;
    int posY;
    /**
     * Copied from posX/posY at the start of every update that gets past the culling checks.
     * updateRiding pairs prevY with GameWorld.prevScrollY to hold an object at the same screen
     * height while the view scrolls.
     */
    int prevX;
    int prevY;
    /**
     * Number of valid rows in hitboxes, written only by getHitboxes(), so getHitboxes() must run
     * before getHitboxCount() is read.
     */
    int hitboxCount;
    /**
     * Cached box as {left, top, right, bottom} in fixed point, rebuilt by getBounds() only while
     * boundsDirty is set.
     */
    int[] bounds;
    /**
     * Fifteen rows of {left, top, right, bottom, kind}; the overlap tests stop scanning a list at
     * the first row whose kind is nonzero.
     */
    int[][] hitboxes;
    /**
     * One-row scratch box, so isInsideMap() can reuse containsPoint() without allocating each
     * call.
     */
    int[][] mapRect;
    /**
     * When true, the next getBounds() recomputes; update() sets both dirty flags after moving the
     * object.
     */
    boolean boundsDirty = true;
    boolean hitboxesDirty = true;
    /**
     * Frames left in a scripted move set by applyEvent kind 2; while a script runs, update()
     * counts it down and calls resetTimers() when it reaches zero.
     */
    int delayTimer;
    GameObject owner;
    /**
     * Per-frame move deltas computed by applyEvent kind 2 as distance divided by frame count;
     * resetTimers() zeroes them.
     */
    int moveStepX;
    int moveStepY;
    /**
     * Set when the animation wraps past its last frame or reaches a zero-duration frame; only
     * setAnimation() clears it.
     */
    boolean frameEnded;
    boolean removed;
    short spriteSet;
    short type;
    /**
     * Bit 1 mirrors horizontally and bit 2 vertically, 256 hides the object in render(), 512
     * freezes it in update(), 2048 marks a trigger as fired, 4096 keeps frame offsets off the
     * position and applies them only when drawing, and 16384 is set by update().
     */
    int flags;
    short animId;
    byte frameIndex;
    /**
     * Ticks spent on the current frame, compared with that frame's duration in advanceFrame().
     */
    byte frameTick;
    /**
     * Counts ticks since the animation last wrapped; isFrameComplete() needs it at zero, so it
     * reports completion only on the update of the wrap.
     */
    byte frameHold;
    byte variant;
    byte subType;
    /**
     * Taken from objectUidSeed, which increments on every construction; script rows refer to
     * objects through this value via findById().
     */
    short uid;
    /**
     * Running sum of frame offsets since frame 0 of the current animation, used by drawSprite()
     * when flag 4096 keeps the offsets out of posX/posY.
     */
    int accumX;
    int accumY;
    /**
     * Per-type state whose length and meaning depend on type; params[0] is mostly the state, and
     * for trigger types params[1] and params[2] are the width and height in pixels.
     */
    int[] params;
    static PlayerUnit player;
    static GameObject secondLift;
    static GameObject spawner;
    /**
     * Waypoint lists for the type-60 lift objects built in activate() case 117; pathIndex walks
     * them upwards.
     */
    int[] pathX = null;
    int[] pathY = null;
    int[] scratch = null;
    /**
     * Index of the current waypoint, or -1 when there is none or the last waypoint has been
     * passed.
     */
    int pathIndex = -1;
    /**
     * Compared with pathIndex in runScript() state 3; a positive value that differs moves the
     * player to the spawn point.
     */
    int pendingPathIndex = -1;
    SpriteObject sprite = null;
    SpriteObject overlay = null;
    static SpriteObject sharedSprite = null;
    static boolean debugFlagA;
    static boolean cutsceneActive;
    static boolean stateLock = false;
    static short objectUidSeed;
    static boolean levelComplete;
    GameObject linked = null;
    GameObject[] children = null;
    boolean autoTarget = false;
    static boolean bossActive;
    static int spawnCount;
    static int scriptStep;
    static int debugCounterA;
    /**
     * Index into the script tables, or -1 when no script runs. While it is set, update() only
     * counts down delayTimer for objects that are not type 100.
     */
    static int currentScript = -1;
    /**
     * Script step being played, advanced by one per update in runScript() state 2; it starts at -1
     * so the first advance lands on step 0.
     */
    static int eventCursor;
    /**
     * Per script: the number of steps, and the uid of an object to activate at the end (255 means
     * none).
     */
    static short[] scriptLengths;
    static short[] scriptEndIds;
    /**
     * Per script, a list of event rows: [kind, step, arg, object uid, point index, count];
     * scriptXs and scriptYs hold the fixed-point points that row[4] indexes.
     */
    static int[][][] scripts;
    static int[][] scriptXs;
    static int[][] scriptYs;
    static int lastTargetX;
    static int lastTargetY;
    static boolean hasPendingEvents;
    static int fadeLevel;
    /**
     * Camera glide state for applyEvent kind 0: steps remaining and the fixed-point delta per
     * step.
     */
    static int cameraStepsLeft;
    static int cameraStepX;
    static int fadeStart;
    static int cameraStepY;
    static int fadeEnd;
    static GameObject focusedActor = null;
    static boolean hasLinkedEvent;
    static GameObject linkTarget;
    static int linkArg1;
    static int linkArg2;
    static boolean spawnPending = false;
    public GameObject target = null;
    /**
     * Updates to wait before the next homing turn or target search, used by updateChase() and
     * updateFollow().
     */
    public int retargetCooldown = 2;
    public int[][] altHitboxes = (int[][]) null;
    public int[][] cachedHitboxes = (int[][]) null;
    public int bobOffset = 0;
    public int bobTimer = 0;
    static long frameStartNanos;
    static long frameEndNanos;
    static PlayerUnit cachedPlayerA;
    static PlayerUnit cachedPlayerB;

    /**
     * Leaves bounds, hitboxes, mapRect and params null, so any code that calls getBounds(),
     * getHitboxes() or setState() on such an object must allocate them first.
     */
    GameObject() {
        this.linked = null;
        this.posX = 0;
        this.posY = 0;
        this.spriteSet = -1;
        this.type = -1;
        this.flags = 0;
        this.variant = 0;
        this.removed = false;
        this.uid = objectUidSeed++;
    }

    /**
     * Allocates fresh bounds and hitbox storage and sizes params for the given type; hint fills a
     * type-specific slot, such as the mode in params[1] for types 1 and 70.
     */
    GameObject(int type, int posX, int posY, int spriteSet, int subType, int hint) {
        this.linked = null;
        this.children = null;
        this.posX = posX;
        this.posY = posY;
        this.spriteSet = (short) spriteSet;
        this.type = (short) type;
        this.flags = 0;
        this.animId = 0;
        this.frameIndex = 0;
        this.frameTick = 0;
        this.frameEnded = false;
        this.variant = 0;
        this.subType = (byte) subType;
        this.removed = false;
        this.uid = objectUidSeed++;
        this.owner = null;
        this.bounds = new int[4];
        this.hitboxes = new int[15][5];
        this.mapRect = new int[1][4];

        switch (type) {
        case 0:
            this.params = new int[3];
            this.params[0] = 0;
            this.params[1] = 0;
            this.params[2] = 30;
            // For a player-type object off the player side, setAnimation adds 11, so animId 0
            // changes to 11 and frame 0 is applied; on the player side the call sees animId
            // already 0 and returns early.
            this.setAnimation(0);
            break;

        case 1:
            this.params = new int[9];
            this.params[1] = hint;
            // Keeps the original sprite set, since later code may swap spriteSet.
            this.params[8] = this.spriteSet;
            break;

        case 2:
            this.params = new int[3];
            break;

        case 15:
        case 16:
            this.params = new int[1];
            break;

        case 50:
        case 51:
            this.params = new int[15];
            this.variant = 1;
            break;

        case 55:
        case 56:
            this.params = new int[19];
            this.boundsDirty = true;
            break;

        case 60:
            this.params = new int[3];
            this.params[0] = hint;
            break;

        case 70:
            // Modes 2, 3 and 6 use only slots 0 to 3; the chase and patrol modes also need
            // params[4] as the heading and params[5] as the approach quadrant.
            if (6 != hint && 2 != hint && 3 != hint) {
                this.params = new int[7];
            } else {
                this.params = new int[4];
            }
            this.params[1] = hint;
            break;

        case 71:
            this.params = new int[2];
            break;

        case 100:
            this.params = new int[7];
            this.boundsDirty = true;
            break;

        case 101:
        case 103:
        case 107:
        case 109:
            this.params = new int[4];
            this.boundsDirty = true;
            break;

        case 102:
        case 104:
        case 108:
        case 116:
        case 120:
            this.params = new int[4];
            this.boundsDirty = true;
            break;

        case 106:
            this.params = new int[5];
            this.params[4] = 0;
            this.boundsDirty = true;
            break;

        case 117:
            this.params = new int[7];
            this.boundsDirty = true;
            break;

        case 118:
            this.params = new int[5];
            this.boundsDirty = true;
            break;

        case 119:
            this.params = new int[5];
            this.boundsDirty = true;
            break;

        case 121:
            this.params = new int[6];
            this.boundsDirty = true;
            break;

        default:
            break;
        }
    }

    GameObject(int type, int posX, int posY, int spriteSet, int subType) {
        // Passes hint -1, so the type-specific slots that copy hint start at -1.
        this(type, posX, posY, spriteSet, subType, -1);
    }

    /**
     * Writes params[0]; objects built with the no-argument constructor have no params array until
     * one is assigned.
     */
    void setState(int val) {
        this.params[0] = val;
    }

    int getHitboxCount() {
        return this.hitboxCount;
    }

    /**
     * Trigger types use params[1] and params[2] as their size in pixels. For example, posX 10240
     * (10 px) with params[1] of 20 gives a right edge of 10240 + 20480 = 30720 (30 px). Objects
     * with a sprite take the current frame's cell and place it around the position by its anchor.
     */
    int[] getBounds() {
        if (!this.boundsDirty) {
            return this.bounds;
        }
        this.boundsDirty = false;

        // Trigger areas take posX/posY as their top-left corner, with no sprite involved.
        if (this.type >= 100 && this.type <= 121) {
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.posX + (this.params[1] << 10);
            this.bounds[3] = this.posY + (this.params[2] << 10);
            return this.bounds;
        }

        // With no sprite set the box shrinks to the single point at the position.
        if (this.spriteSet == -1) {
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.posX;
            this.bounds[3] = this.posY;
            return this.bounds;
        }

        TileMap map;
        short cell;
        int drawFlags;
        // A type-50 monster in mode 22 or 24 with a marker is measured by the marker's sheet and
        // frame instead of its own.
        if (50 == this.type && null != ((Monster) this).marker && (22 == this.params[1] || 24 == this.params[1])) {
            map = ((Monster) this).marker.sheet;
            cell = map.partCellIds[((Monster) this).marker.animIndex][((Monster) this).marker.step];
            drawFlags = this.flags ^ map.partFlags[((Monster) this).marker.animIndex][((Monster) this).marker.step];
        } else {
            map = GameCanvas.sprites[this.spriteSet];
            cell = map.partCellIds[this.animId][this.frameIndex];
            drawFlags = this.flags ^ map.partFlags[this.animId][this.frameIndex];
        }

        // Bits 4096 and 8192 of map.clear choose which anchor table to use for x and y. Under a
        // horizontal mirror the anchor is measured from the right: a cell 16 px wide with anchor 4
        // starts 4 px left of posX, or 12 px left when flipped.
        if ((map.clear & 4096) == 0) {
            if ((drawFlags & 1) == 0) {
                this.bounds[0] = this.posX - (map.xs8[cell] << 10);
            } else {
                this.bounds[0] = this.posX - (map.width[cell] - map.xs8[cell] << 10);
            }
        } else if ((drawFlags & 1) == 0) {
            this.bounds[0] = this.posX - (map.xs16[cell] << 10);
        } else {
            this.bounds[0] = this.posX - (map.width[cell] - map.xs16[cell] << 10);
        }

        if ((map.clear & 8192) == 0) {
            this.bounds[1] = this.posY - (map.ys8[cell] << 10);
        } else {
            this.bounds[1] = this.posY - (map.ys16[cell] << 10);
        }

        // Right and bottom come from the cell size, so the box is exact for the frame currently
        // shown.
        this.bounds[2] = this.bounds[0] + (map.width[cell] << 10);
        this.bounds[3] = this.bounds[1] + (map.height[cell] << 10);
        return this.bounds;
    }

    boolean isOnScreen() {
        int[] b = this.getBounds();
        // Keeps a 48 px margin above and to each side. The lower limit 315392 is 308 px, which is
        // 260 px of view plus the same 48 px margin.
        if (b[3] > GameWorld.scrollY - 49152 && b[1] < GameWorld.scrollY + 315392
                && b[2] > GameWorld.viewLeft - 49152 && b[0] < GameWorld.viewRight + 49152) {
            return true;
        }
        return false;
    }

    /**
     * Clears all fifteen rows to zero size with kind 1 before filling, so rows left from an
     * earlier frame end the scan in the overlap tests instead of counting as live boxes.
     */
    int[][] getHitboxes() {
        if (!this.hitboxesDirty) {
            return this.hitboxes;
        }
        this.hitboxesDirty = false;
        for (int i = 14; i >= 0; i--) {
            this.hitboxes[i][0] = 0;
            this.hitboxes[i][1] = 0;
            this.hitboxes[i][2] = 0;
            this.hitboxes[i][3] = 0;
            this.hitboxes[i][4] = 1;
        }
        this.hitboxCount = 1;
        if (this.type >= 100 && this.type <= 121) {
            this.hitboxes[0][0] = this.posX;
            this.hitboxes[0][1] = this.posY;
            this.hitboxes[0][2] = this.posX + (this.params[1] << 10);
            this.hitboxes[0][3] = this.posY + (this.params[2] << 10);
            this.hitboxes[0][4] = 0;
            return this.hitboxes;
        }
        // Type-70 modes 2 and 3 use a square centred on the position, with half the height of part
        // 4 of sprite set 28 on each side; a height of 10 gives a box from -5 to +5 px.
        if (this.type == 70 && (this.params[1] == 2 || this.params[1] == 3)) {
            this.hitboxes[0][0] = this.posX - (GameCanvas.sprites[28].getHeight(4) / 2 << 10);
            this.hitboxes[0][1] = this.posY - (GameCanvas.sprites[28].getHeight(4) / 2 << 10);
            this.hitboxes[0][2] = this.posX + (GameCanvas.sprites[28].getHeight(4) / 2 << 10);
            this.hitboxes[0][3] = this.posY + (GameCanvas.sprites[28].getHeight(4) / 2 << 10);
            this.hitboxes[0][4] = 0;
            return this.hitboxes;
        }
        if (this.spriteSet == -1) {
            this.hitboxes[0][0] = this.posX;
            this.hitboxes[0][1] = this.posY;
            this.hitboxes[0][2] = this.posX;
            this.hitboxes[0][3] = this.posY;
            this.hitboxes[0][4] = 0;
            return this.hitboxes;
        }
        TileMap map;
        short cell;
        int drawFlags;
        if (50 == this.type && null != ((Monster) this).marker && (22 == this.params[1] || 24 == this.params[1])) {
            map = ((Monster) this).marker.sheet;
            cell = map.partCellIds[((Monster) this).marker.animIndex][((Monster) this).marker.step];
            drawFlags = this.flags ^ map.partFlags[((Monster) this).marker.animIndex][((Monster) this).marker.step];
        } else {
            map = GameCanvas.sprites[this.spriteSet];
            cell = map.partCellIds[this.animId][this.frameIndex];
            drawFlags = this.flags ^ map.partFlags[this.animId][this.frameIndex];
        }
        // Per-cell boxes come from the sheet's extra tables as offsets from the position, each
        // with its own kind. A sheet without those tables, or a cell with a count of zero, falls
        // back to one box equal to the drawn frame's bounds.
        if (map.extraFlags == null) {
            this.hitboxCount = 0;
        } else {
            this.hitboxCount = map.extraFlags[cell];
        }
        if (this.hitboxCount > 0) {
            for (int i = this.hitboxCount - 1; i >= 0; i--) {
                this.hitboxes[i][0] = this.posX + (map.extraOffX[cell][i] << 10);
                this.hitboxes[i][1] = this.posY + (map.extraOffY[cell][i] << 10);
                this.hitboxes[i][2] = this.hitboxes[i][0] + (map.extraW[cell][i] << 10);
                this.hitboxes[i][3] = this.hitboxes[i][1] + (map.extraH[cell][i] << 10);
                this.hitboxes[i][4] = map.extraKinds[cell][i];
            }
        } else {
            this.hitboxCount = 1;
            if ((map.clear & 4096) == 0) {
                if ((drawFlags & 1) == 0) {
                    this.hitboxes[0][0] = this.posX - (map.xs8[cell] << 10);
                } else {
                    this.hitboxes[0][0] = this.posX - (map.width[cell] - map.xs8[cell] << 10);
                }
            } else if ((drawFlags & 1) == 0) {
                this.hitboxes[0][0] = this.posX - (map.xs16[cell] << 10);
            } else {
                this.hitboxes[0][0] = this.posX - (map.width[cell] - map.xs16[cell] << 10);
            }
            if ((map.clear & 8192) == 0) {
                this.hitboxes[0][1] = this.posY - (map.ys8[cell] << 10);
            } else {
                this.hitboxes[0][1] = this.posY - (map.ys16[cell] << 10);
            }
            this.hitboxes[0][2] = this.hitboxes[0][0] + (map.width[cell] << 10);
            this.hitboxes[0][3] = this.hitboxes[0][1] + (map.height[cell] << 10);
            this.hitboxes[0][4] = 0;
        }
        return this.hitboxes;
    }

    /**
     * True when the bounds overlap the 240 by 260 px window that starts at scrollX/scrollY;
     * touching edges count as overlap.
     */
    boolean isInView() {
        int[] b = this.getBounds();
        if (b[3] < GameWorld.scrollY) return false;
        if (b[1] > GameWorld.scrollY + 266240) return false;
        if (b[0] > GameWorld.scrollX + 245760) return false;
        if (b[2] < GameWorld.scrollX) return false;
        return true;
    }

    /**
     * Same vertical window as isInView(), but horizontally tests against 0 to viewWidth, so
     * horizontal scroll does not matter.
     */
    boolean isInLevelStrip() {
        int[] b = this.getBounds();
        if (b[1] > GameWorld.scrollY + 266240) return false;
        if (b[3] < GameWorld.scrollY) return false;
        if (b[0] > GameWorld.viewWidth) return false;
        if (b[2] < 0) return false;
        return true;
    }

    /**
     * Extends the vertical window a further 260 px above scrollY, so objects one view above still
     * count.
     */
    boolean isInLevelStripWide() {
        int[] b = this.getBounds();
        if (b[1] > GameWorld.scrollY + 266240) return false;
        if (b[3] < GameWorld.scrollY - 266240) return false;
        if (b[0] > GameWorld.viewWidth) return false;
        if (b[2] < 0) return false;
        return true;
    }

    /**
     * Allows only 2048 units (2 px) above the view's top.
     */
    boolean isInLevelStripTight() {
        int[] b = this.getBounds();
        if (b[1] > GameWorld.scrollY + 266240) return false;
        if (b[3] < GameWorld.scrollY - 2048) return false;
        if (b[0] > GameWorld.viewWidth) return false;
        if (b[2] < 0) return false;
        return true;
    }

    /**
     * Requires both the top-left and bottom-right corners inside the view window, so the object
     * must lie wholly inside it, not just overlap it.
     */
    boolean isInsideMap() {
        int[] b = this.getBounds();
        this.mapRect[0][0] = GameWorld.scrollX;
        this.mapRect[0][1] = GameWorld.scrollY;
        this.mapRect[0][2] = GameWorld.scrollX + 245760;
        this.mapRect[0][3] = GameWorld.scrollY + 266240;
        return containsPoint(b[0], b[1], this.mapRect, 1) && containsPoint(b[2], b[3], this.mapRect, 1);
    }

    /**
     * Tests the point against every hitbox row regardless of kind.
     */
    boolean collidesWith(int px, int py) {
        return containsPoint(px, py, this.getHitboxes(), this.getHitboxCount());
    }

    /**
     * Runs three passes that move a's top and bottom down by 0, 12 and 24 px, so a box up to 24 px
     * above b still counts as a hit. For example, a's bottom at 100 px and b's top at 110 px fail
     * pass 0, but pass 1 moves the bottom to 112 px and hits if x overlaps. Only b's rows are cut
     * off by kind; a's kinds are not checked.
     */
    static boolean overlapsAnyHitbox(int[][] a, int aCount, int[][] b, int bCount) {
        int expand = 12288;

        for (int repeat = 0; repeat < 3; repeat++) {
            for (int i = 0; i < aCount; i++) {
                for (int j = 0; j < bCount; j++) {
                    // Rows with only four entries count as kind 0; a nonzero kind ends the scan of
                    // b for this row of a.
                    if (b[j].length > 4 && b[j][4] != 0) {
                        break;
                    }

                    boolean hit = true;
                    if (a[i][3] + repeat * expand < b[j][1]) hit = false;
                    if (a[i][1] + repeat * expand > b[j][3]) hit = false;
                    if (a[i][2] < b[j][0]) hit = false;
                    if (a[i][0] > b[j][2]) hit = false;
                    if (hit) return true;
                }
            }
        }
        return false;
    }

    /**
     * Plain overlap test with inclusive edges; a nonzero kind in a ends the whole test, and in b
     * it ends the scan for the current row of a.
     */
    static boolean overlapsAnyBox(int[][] a, int aCount, int[][] b, int bCount) {
        for (int i = 0; i < aCount; i++) {
            if (a[i].length > 4 && a[i][4] != 0) {
                break;
            }

            for (int j = 0; j < bCount; j++) {
                if (b[j].length > 4 && b[j][4] != 0) {
                    break;
                }

                boolean hit = true;
                if (a[i][3] < b[j][1]) hit = false;
                if (a[i][1] > b[j][3]) hit = false;
                if (a[i][2] < b[j][0]) hit = false;
                if (a[i][0] > b[j][2]) hit = false;
                if (hit) return true;
            }
        }
        return false;
    }

    /**
     * Inclusive on all four edges and blind to the kind column; a count of 0 returns false.
     */
    static boolean containsPoint(int px, int py, int[][] boxes, int count) {
        for (int i = count - 1; i >= 0; i--) {
            boolean inside = true;
            if (px < boxes[i][0]) inside = false;
            if (px > boxes[i][2]) inside = false;
            if (py < boxes[i][1]) inside = false;
            if (py > boxes[i][3]) inside = false;
            if (inside) return true;
        }
        return false;
    }

    /**
     * Linear scan of GameWorld.objects up to objCount that returns the first match, or null when
     * no object has that uid.
     */
    static GameObject findById(int uid) {
        for (int i = 0; i < GameWorld.objCount; i++) {
            GameObject obj = GameWorld.objects[i];
            if (obj != null && obj.uid == uid) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Types below 100 block, except a type-50 monster whose params[2] is zero or less.
     * beginLevel() freezes exactly these objects when a script starts.
     */
    boolean isBlocking() {
        return this.type < 100 && (this.type != 50 || this.params[2] > 0);
    }

    static void setPlayer(PlayerUnit ship) {
        player = ship;
    }

    /**
     * Inclusive test: [0,5] and [5,9] overlap because they share 5.
     */
    static boolean rangesOverlap(int aStart, int aEnd, int bStart, int bEnd) {
        return bStart <= aEnd && bEnd >= aStart;
    }

    /**
     * Calling it every frame with the same id does not restart the animation, because the
     * comparison happens after the player-side shift of 11.
     */
    void setAnimation(int anim) {
        if (this.type == 0 && !PlayerUnit.onPlayerSide) {
            anim += 11;
        }
        if (anim == this.animId) {
            return;
        }
        this.animId = (short) anim;
        this.frameIndex = 0;
        this.frameTick = 0;
        this.frameEnded = false;
        this.applyFrameOffset();
    }

    /**
     * On frame 0 the accumulators reset, so they hold only the current animation's offsets. The
     * offset is in pixels, shifted to fixed point and negated by flip bits 1 and 2. With flag 4096
     * the position stays put and only the accumulators grow, for drawSprite() to add.
     */
    void applyFrameOffset() {
        TileMap map = GameCanvas.sprites[this.spriteSet];
        if (this.frameIndex == 0) {
            this.accumX = 0;
            this.accumY = 0;
        }
        int dx = map.partOffX[this.animId][this.frameIndex] << 10;
        if ((this.flags & 1) != 0) {
            dx *= -1;
        }
        int dy = map.partOffY[this.animId][this.frameIndex] << 10;
        if ((this.flags & 2) != 0) {
            dy *= -1;
        }
        if ((this.flags & 4096) == 0) {
            this.posX += dx;
            this.posY += dy;
        }
        this.accumX += dx;
        this.accumY += dy;
    }

    /**
     * partIndex holds each frame's duration in ticks; a duration of 0 holds the frame and flags
     * the animation as ended. With duration 3 the frame advances on the third call. Passing the
     * last frame wraps to frame 0 with frameEnded set and frameHold at zero; the next call raises
     * frameHold again, so isFrameComplete() is true for one update only.
     */
    void advanceFrame() {
        if (this.spriteSet < 0) {
            return;
        }
        TileMap map = GameCanvas.sprites[this.spriteSet];
        short duration = map.partIndex[this.animId][this.frameIndex];
        if (duration == 0) {
            this.frameHold = 0;
            this.frameEnded = true;
            return;
        }
        this.frameHold++;
        this.frameTick++;
        if (this.frameTick >= duration) {
            this.frameTick = 0;
            this.frameIndex++;
            if (this.frameIndex >= map.partCellCounts[this.animId]) {
                this.frameEnded = true;
                this.frameHold = 0;
                this.frameIndex = 0;
                this.frameTick = 0;
            }
            // Each new frame applies its own offset, so movement built into the animation plays
            // once per frame change.
            this.applyFrameOffset();
        }
    }

    boolean isFrameComplete() {
        return this.frameHold == 0 && this.frameEnded;
    }

    /**
     * Converts to screen pixels by subtracting the scroll and dropping the 10 fractional bits;
     * with flag 4096 the accumulated frame offsets are added here instead of to the position.
     */
    void drawSprite(Graphics g) {
        if (this.spriteSet < 0) {
            return;
        }
        int px = (this.posX - GameWorld.scrollX >> 10) + 0;
        int py = (this.posY - GameWorld.scrollY >> 10) + 0;
        if ((this.flags & 4096) != 0) {
            px += this.accumX >> 10;
            py += this.accumY >> 10;
        }
        GameCanvas.sprites[this.spriteSet].drawPart(g, this.animId, this.frameIndex, px, py, this.flags);
    }

    /**
     * Flag 256 hides the object entirely; otherwise the type picks a subclass paint, a helper, or
     * the plain sprite draw.
     */
    void render(Graphics g) {
        if ((this.flags & 256) != 0) return;
        switch (this.type) {
        case 0:
            ((PlayerUnit) this).paint(g);
            break;

        case 1:
            // State 8 draws nothing; states 1 and 11 draw the attached sprite object, state 11
            // skips the own sprite, and the overlay is shown only outside states 1 and 8 to 11.
            if (this.params[0] != 8) {
                if (11 == this.params[0] || 1 == this.params[0]) {
                    this.sprite.setPosition((this.posX - GameWorld.scrollX >> 10) + 0, this.posY - GameWorld.scrollY >> 10);
                    this.sprite.draw(g);
                }
                if (11 != this.params[0]) {
                    this.drawSprite(g);
                }
                if (GameWorld.showOverlay && 1 != this.params[0] && 11 != this.params[0] && 8 != this.params[0] && 9 != this.params[0] && 10 != this.params[0]) {
                    this.overlay.setPosition((this.posX - GameWorld.scrollX >> 10) + 0, this.posY - GameWorld.scrollY >> 10);
                    this.overlay.draw(g);
                }
            }
            break;

        case 2:
            this.drawDefault(g);
            break;

        case 40: {
            int bx = (this.posX - GameWorld.scrollX >> 10) + 0;
            int by = (this.posY - GameWorld.scrollY >> 10) + 0;
            if ((this.flags & 4096) != 0) {
                bx += this.accumX >> 10;
                by += this.accumY >> 10;
            }

            int cx = bx;
            int cy = by;
            // Starting offset for the back layer (index groupCount-1): 15 px times the distance
            // from centre x 120 over 240. At bx 240 this is 15 * 120 / 240 = 7 px after integer
            // division.
            int px = bx + 15 * (bx - 120) / 240;
            int py = by + 15 * (by - 130) / 260;

            // Layers are drawn back to front with a parallax offset from the screen centre.
            for (int layer = GameCanvas.sprites[this.spriteSet].groupCount - 1; layer >= 0; layer--) {
                // Front layers move by twice their size difference from the back layer. With a 10
                // px difference and cx 240, px = 240 + 20 * 120 / 240 = 250, so smaller layers
                // drift further from centre.
                if (layer < GameCanvas.sprites[this.spriteSet].groupCount - 1) {
                    int dx = GameCanvas.sprites[this.spriteSet].getWidth(GameCanvas.sprites[this.spriteSet].groupCount - 1) - GameCanvas.sprites[this.spriteSet].getWidth(layer);
                    int dy = GameCanvas.sprites[this.spriteSet].getHeight(GameCanvas.sprites[this.spriteSet].groupCount - 1) - GameCanvas.sprites[this.spriteSet].getHeight(layer);
                    px = cx + (dx << 1) * (cx - 120) / 240;
                    py = cy + (dy << 1) * (cy - 130) / 260;
                }

                GameCanvas.sprites[this.spriteSet].drawPart(g, layer, px, py, this.flags);
            }
            break;
        }

        case 50:
        case 51:
            ((Monster) this).draw(g);

            // Children are drawn after the monster only for these modes, and not while the monster
            // is in state 1, 33 or 34.
            if (this.params[1] == 4 || this.params[1] == 5 || this.params[1] == 8 || this.params[1] == 29 || this.params[1] == 19) {
                if (this.params[0] != 1 && this.params[0] != 33 && this.params[0] != 34 && null != this.children) {
                    for (int i = 0; i < this.children.length; i++) {
                        if (this.children[i] != null) {
                            this.children[i].render(g);
                        }
                    }
                }
            }
            break;

        case 55:
        case 56:
            break;

        case 60:
            this.drawTether(g);
            break;

        case 70:
            this.drawByMode(g);
            break;

        case 71:
            if (PlayerUnit.onPlayerSide) {
                // The selection marker shows on the player side only, and during a cutscene only
                // when bit 2 of sceneFlags is set.
                boolean canShowSelection = null != this.target && (!GameWorld.cutsceneMode || (GameWorld.sceneFlags & 2) != 0);
                if (canShowSelection) {
                    this.drawSelection(g);
                }
            }
            break;

        case 120:
            // Until the trigger fires, part group 0 (player side) or 1 animates at x 24 and 216
            // px, 12 px below the trigger's top; frameNum modulo the part count picks the frame.
            if ((this.flags & 2048) == 0) {
                int by0 = (this.posY - GameWorld.scrollY >> 10) + 0 + 12;
                int leftX = 24;
                int rightX = 216;
                int frame;
                if (PlayerUnit.onPlayerSide) {
                    frame = 0;
                } else {
                    frame = 1;
                }
                GameCanvas.sprites[33].drawPart(g, frame, GameWorld.frameNum % GameCanvas.sprites[33].getPartCount(frame), leftX, by0, 0);
                GameCanvas.sprites[33].drawPart(g, frame, GameWorld.frameNum % GameCanvas.sprites[33].getPartCount(frame), rightX, by0, 0);
            }
            break;

        default:
            this.drawSprite(g);
            break;
        }
    }

    /**
     * Frozen objects (flag 512) do nothing. The method then culls by visibility, saves the
     * previous position, runs the script countdown or the per-type logic, and finally marks the
     * cached boxes dirty.
     */
    void update() {
        if ((this.flags & 512) != 0) return;
        int scripted = currentScript != -1 ? 1 : 0;
        boolean updatedThisFrame = (this.flags & 16384) != 0;

        // During a cutscene a type-50 or type-119 object inside the view, or up to 6 px above it,
        // fires every type-100 trigger lying below it.
        if (GameWorld.cutsceneMode && (50 == this.type || 119 == this.type)) {
            int[] b = this.getBounds();

            if (b[3] > GameWorld.scrollY - 6144 && b[1] < GameWorld.scrollY + 266240) {
                for (int i2 = GameWorld.objCount - 1; i2 >= 0; i2--) {
                    GameObject obj = GameWorld.objects[i2];

                    if (null != obj && 100 == obj.type && obj.posY > this.posY) {
                        obj.activate();
                    }
                }
            }
        }
        // On stage 1 objects out of view are skipped, except a monster in state 1 or 34, which
        // finishes even off screen.
        if (1 == GameWorld.stage && !this.isInView()) {
            if (this.type != 50 || (this.params[0] != 1 && this.params[0] != 34)) {
                return;
            }
        }
        // On other stages, with no script running, an out-of-view object is skipped unless its
        // type is on the always-run list. Monsters and types 55/56 keep running when near the top
        // of the view or in certain modes and states; a set params[4] keeps a monster running, and
        // type 55/56 keep running only while params[0] is 0.
        if (1 != GameWorld.stage && scripted == 0 && this.type != 15 && this.type != 16 && this.type != 0 && this.type != 60
                && (this.type != 51 || !this.isInLevelStripTight())
                && (this.type != 50 || !this.isInLevelStripTight() && 0 == this.params[4] && this.params[1] != 12
                        && this.params[1] != 23 && this.params[1] != 15 && this.params[1] != 13 && this.params[1] != 29
                        && this.params[1] != 20 && (this.params[1] != 9 || 1 != this.params[0])
                        && (this.params[1] != 28 || 1 != this.params[0]) && 1 != this.params[0] && 33 != this.params[0])
                && (this.type != 55 || this.params[0] == 0) && (this.type != 56 || this.params[0] == 0)
                && this.type != 70 && this.type != 71 && this.type != 1 && this.type != 119 && this.type != 2
                && this.type != 109 && this.type != 108 && !this.isInView()) {
            return;
        }
        // Saved before any movement so updateRiding can measure how far the scroll moved since the
        // last update.
        this.prevX = this.posX;
        this.prevY = this.posY;

        if ((this.flags & 1024) == 0 && (this.flags & 8192) != 0 && scripted != 0) {
        }

        // While a script runs, other objects only count down their scripted move; animation and
        // type logic pause, and because the return comes before the dirty flags are set, their
        // cached boxes stay as they were.
        if (currentScript != -1 && this.type != 100) {
            if (--this.delayTimer == 0) {
                this.resetTimers();
            }
            return;
        }
        this.flags |= 16384;
        // The frame advances before the type logic, so isFrameComplete() reflects this update's
        // tick.
        this.advanceFrame();
        switch (this.type) {
        case 0:
            ((PlayerUnit) this).tick();
            break;

        case 1:
            ((PlayerUnit) this).updateAI();
            break;

        case 2:
            this.spawnVolley();
            break;

        case 15:
        case 16:
            this.checkDone();
            break;

        case 50:
        case 51:
            ((Monster) this).update2();
            break;

        case 55:
        case 56:
            ((Monster) this).spawnClone();
            break;

        case 60:
            this.updateRiding();
            break;

        case 70:
            this.updateByMode();
            break;

        case 71:
            this.updateFollow();
            break;

        case 100:
        case 101:
        case 102:
        case 103:
        case 104:
        case 106:
        case 107:
        case 108:
        case 109:
        case 116:
        case 117:
        case 118:
        case 119:
        case 120:
        case 121:
            this.updateActive();
            break;

        default:
            break;
        }

        // Set after all movement so the next getBounds() or getHitboxes() call rebuilds from the
        // new position and frame.
        this.hitboxesDirty = true;
        this.boundsDirty = true;
    }

    void resetTimers() {
        this.moveStepY = 0;
        this.moveStepX = 0;
    }

    /**
     * Flag 2048 makes activation happen once until updateActive() clears it when the player leaves
     * the area; stageLocked blocks any further type-100 script.
     */
    void activate() {
        if ((this.flags & 2048) != 0) {
            return;
        }
        if (GameWorld.stageLocked && this.type == 100) {
            return;
        }
        this.flags |= 2048;
        int scriptState = 0;
        switch (this.type) {
        case 100:
            // params[6] is either scene flags for a cutscene, or a level count whose restore y is
            // scrollY rounded down to a multiple of 12 units minus 12 px per level. For example,
            // scrollY 102405 with level 2 gives 102396 - 24576 = 77820.
            if (this.params[6] != 0) {
                if (GameWorld.cutsceneMode) {
                    GameWorld.sceneFlags = this.params[6];
                    GameWorld.restoreFlag = false;
                } else {
                    GameWorld.restoreLevel = this.params[6];
                    GameWorld.restoreFlag = true;
                    GameWorld.restoreScrollY = GameWorld.scrollY / 12 * 12 - (12 * GameWorld.restoreLevel << 10);
                }
            } else {
                GameWorld.restoreFlag = false;
            }
            this.beginLevel();
            break;

        case 103:
            // params[3] of -1 means the trigger has not fired yet; setting it to 1 makes the
            // trigger one-shot even after flag 2048 is cleared.
            if (this.params[3] != -1) {
                return;
            }

            cutsceneActive = true;
            PlayerUnit.swapEscorts();
            this.params[3] = 1;
            if (3 != GameWorld.stage) {
                PlayerUnit.autopilot = true;
                PlayerUnit.unusedCount = -1;
                PlayerUnit.mode2 = 3;
                PlayerUnit.lastTargetX2 = GameWorld.viewWidth / 2;
                PlayerUnit.lastScreenX = 133120;
            }
            PlayerUnit.nextMode = 3;
            PlayerUnit.savedLife = PlayerUnit.powerLevel;
            // The saved side flag is inverted when the player state is 2, and copied as is
            // otherwise.
            PlayerUnit.savedFlag = (2 == PlayerUnit.state) ? !PlayerUnit.onPlayerSide : PlayerUnit.onPlayerSide;
            PlayerUnit.savedCombo = PlayerUnit.combo;
            PlayerUnit.savedScore = PlayerUnit.score;
            PlayerUnit.tickCount = PlayerUnit.homeBase.posY + 12288;
            PlayerUnit.saveCameraState();
            break;

        case 104:
            if (3 == GameWorld.stage) {
                PlayerUnit.autopilot = true;
                PlayerUnit.unusedCount = -1;
                PlayerUnit.mode2 = 0;
                PlayerUnit.lastTargetX2 = player.posX;
                PlayerUnit.lastScreenX = GameWorld.startX;
            }
            break;

        case 106:
            GameWorld.hintShown = true;
            break;

        case 107:
            if (this.params[3] != -1) {
                return;
            }

            cutsceneActive = true;
            PlayerUnit.swapEscorts();
            PlayerUnit.lockTimer = 94;
            this.params[3] = 1;
            // Places the target actor just below the view: 260 px under scrollY plus the height of
            // cell (17, 0) of sprite set 17.
            PlayerUnit.targetActor.posY = GameWorld.scrollY + 266240 + (GameCanvas.sprites[17].getCellHeight(17, 0) << 10);

            if (4 != GameWorld.stage) {
                PlayerUnit.autopilot = true;
                PlayerUnit.unusedCount = -1;
                PlayerUnit.mode2 = 4;
                PlayerUnit.lastTargetX2 = 258048;
                PlayerUnit.lastScreenX = 153600;
            }

            PlayerUnit.nextMode = 4;
            PlayerUnit.savedLife = PlayerUnit.powerLevel;
            PlayerUnit.savedFlag = false;
            PlayerUnit.savedCombo = PlayerUnit.combo;
            PlayerUnit.savedScore = PlayerUnit.score;
            PlayerUnit.tickCount = GameWorld.groundY - 221184;
            PlayerUnit.saveCameraState();
            break;

        case 108:
            if (4 == GameWorld.stage) {
                bossActive = true;
                levelComplete = true;

                if (PlayerUnit.onPlayerSide) {
                }

                // Each tuning value becomes fixed point times 110/100 times 12/16, that is 0.825
                // of it. For example, 10 gives 10240 * 110 * 12 / 100 / 16 = 8448 (8.25 px).
                PlayerUnit.spareVar = (GameWorld.tuning[6][2][0] << 10) * 110 * 12 / 100 / 16;
                PlayerUnit.maxScrollLeft = (GameWorld.tuning[6][2][1] << 10) * 110 * 12 / 100 / 16;
                PlayerUnit.maxScrollRight = (GameWorld.tuning[6][2][2] << 10) * 110 * 12 / 100 / 16;
                PlayerUnit.powerLevel = GameWorld.tuning[6][2][3] + 20;
                PlayerUnit.fastLevel = GameWorld.tuning[6][2][4];
                PlayerUnit.slowLevel = GameWorld.tuning[6][2][5];

                PlayerUnit.autopilot = true;
                PlayerUnit.unusedCount = 167;
                PlayerUnit.mode2 = 0;
                PlayerUnit.lastTargetX2 = GameWorld.viewWidth / 2;
                PlayerUnit.lastScreenX = GameWorld.startX;

                // Stage is reset to 0 before the saved state is recorded, so the values stored are
                // for stage 0.
                GameWorld.stage = 0;
                PlayerUnit.nextMode = 0;
                PlayerUnit.savedLife = PlayerUnit.powerLevel;
                PlayerUnit.savedFlag = true;
                PlayerUnit.savedCombo = PlayerUnit.combo;
                PlayerUnit.savedScore = PlayerUnit.score;
                PlayerUnit.tickCount = player.posY;
                PlayerUnit.saveCameraState();
            }
            break;

        case 109:
            if (this.params[3] != -1) {
                return;
            }

            cutsceneActive = true;
            PlayerUnit.swapEscorts();
            this.params[3] = 1;

            if (6 != GameWorld.stage) {
                PlayerUnit.autopilot = true;
                PlayerUnit.mode2 = 6;
                PlayerUnit.unusedCount = -1;
                PlayerUnit.lastTargetX2 = GameWorld.viewWidth / 2;
                // Takes the smaller of (260 - h) px and 226 px minus half of h, where h is the
                // height of cell (0, 0) of sprite set 36. With h 40 that is 220 px against 206 px,
                // giving 206 px.
                PlayerUnit.lastScreenX = 260 - GameCanvas.sprites[36].getCellHeight(0, 0) << 10 <= 231424 - (GameCanvas.sprites[36].getCellHeight(0, 0) << 10) / 2
                        ? 260 - GameCanvas.sprites[36].getCellHeight(0, 0) << 10 : 231424 - (GameCanvas.sprites[36].getCellHeight(0, 0) << 10) / 2;
            }

            PlayerUnit.nextMode = 6;
            PlayerUnit.savedLife = PlayerUnit.powerLevel;
            PlayerUnit.savedFlag = (2 == PlayerUnit.state) ? !PlayerUnit.onPlayerSide : PlayerUnit.onPlayerSide;
            PlayerUnit.savedCombo = PlayerUnit.combo;
            PlayerUnit.savedScore = PlayerUnit.score;
            PlayerUnit.tickCount = this.posY;
            PlayerUnit.saveCameraState();
            break;

        case 116:
            if (this.params[3] != -1) {
                return;
            }

            this.params[3] = 1;
            PlayerUnit.nextMode = GameWorld.stage;
            PlayerUnit.savedLife = PlayerUnit.powerLevel;
            PlayerUnit.savedFlag = (2 == PlayerUnit.state) ? !PlayerUnit.onPlayerSide : PlayerUnit.onPlayerSide;
            PlayerUnit.savedCombo = PlayerUnit.combo;
            PlayerUnit.savedScore = PlayerUnit.score;
            PlayerUnit.tickCount = this.posY + 1024;
            PlayerUnit.saveCameraState();
            break;

        case 117: {
            // bossSpawned makes this one-shot for the level. The focus point is params[4] and
            // params[5] times 15.
            if (GameWorld.bossSpawned) {
                return;
            }

            cutsceneActive = true;
            PlayerUnit.swapEscorts();
            GameWorld.bossSpawned = true;
            GameWorld.focusX = this.params[4] * 15;
            GameWorld.focusPrevY = GameWorld.focusY = this.params[5] * 15;
            GameWorld.bossFlag = this.params[6] != 0;
            GameWorld.spawnDelay = 3;

            // The upper lift starts just above the view at viewWidth/2 + 36 px; hint 0 puts 0 in
            // its params[0], which updateRiding treats as the lead lift.
            GameObject liftA = new GameObject(60, GameWorld.viewWidth / 2 + 36864, GameWorld.scrollY - (GameCanvas.sprites[15].getHeight(0) << 10), 15, 55, 0);
            GameWorld.addObject(liftA);
            int countX = 30;
            liftA.pathX = new int[countX];
            liftA.pathY = new int[countX];
            liftA.pathIndex = 0;
            liftA.params[1] = 1;

            // Random zig-zag path climbing upwards, kept inside the view.
            int left = 72;
            // Each waypoint moves 36 to 72 px sideways with a random sign and 24 to 72 px upwards;
            // masking with 0x7fffffff keeps the remainder non-negative.
            int right = 36;
            int topMin = 72;
            int bottomMin = 24;
            int minX = GameWorld.viewLeft + (GameCanvas.sprites[15].getWidth(0) / 2 + 12 << 10);
            int maxX = GameWorld.viewRight - (GameCanvas.sprites[15].getWidth(0) / 2 + 12 << 10);

            for (int idx = 0; idx < countX; idx++) {
                // Derived from the random source, the range is right + 0..(left - right), so 36 +
                // 0..36 px.
                int step = right + (GameCanvas.random.nextInt() & 0x7fffffff) % (left - right + 1);
                int walkStep = bottomMin + (GameCanvas.random.nextInt() & 0x7fffffff) % (topMin - bottomMin + 1);
                int dir = (GameCanvas.random.nextInt() & 0x7fffffff) % 2 == 0 ? -step : step;

                if (idx == 0) {
                    liftA.pathX[idx] = liftA.posX + (dir << 10);
                    if (liftA.pathX[idx] < minX) liftA.pathX[idx] = minX;
                    if (liftA.pathX[idx] > maxX) liftA.pathX[idx] = maxX;
                    liftA.pathY[idx] = GameWorld.scrollY - (walkStep << 10) - (GameCanvas.sprites[15].getHeight(0) << 10);
                } else {
                    // A step that would cross an x limit is clamped to it; if the previous point
                    // already sits on that limit, the step is reversed instead, so the path never
                    // stays stuck at an edge.
                    if (liftA.pathX[idx - 1] + (dir << 10) < minX) {
                        if (liftA.pathX[idx - 1] == minX) {
                            liftA.pathX[idx] = liftA.pathX[idx - 1] + (-dir << 10);
                        } else {
                            liftA.pathX[idx] = minX;
                        }
                    } else if (liftA.pathX[idx - 1] + (dir << 10) > maxX) {
                        if (liftA.pathX[idx - 1] == maxX) {
                            liftA.pathX[idx] = liftA.pathX[idx - 1] + (-dir << 10);
                        } else {
                            liftA.pathX[idx] = maxX;
                        }
                    } else {
                        liftA.pathX[idx] = liftA.pathX[idx - 1] + (dir << 10);
                    }
                    liftA.pathY[idx] = liftA.pathY[idx - 1] - (walkStep << 10);
                }
            }

            // The second lift uses hint 1, so its params[0] is 1, and the two lifts point at each
            // other through target.
            GameObject liftB = new GameObject(60, GameWorld.viewWidth / 2 + 36864, GameWorld.scrollY - (GameCanvas.sprites[15].getHeight(0) / 2 << 10), 19, 54, 1);
            GameWorld.addObject(liftB);
            liftB.target = liftA;
            liftA.target = liftB;
            liftB.sprite = new SpriteObject(0, GameCanvas.sprites[19]);
            liftB.sprite.setAnim((short) 1);
            liftB.pathX = new int[countX];
            liftB.pathY = new int[countX];
            liftB.pathIndex = 0;

            // The second path copies the first one's x and runs 96 px lower, so the lifts keep a
            // fixed vertical gap.
            for (int idx = 0; idx < countX; idx++) {
                liftB.pathX[idx] = liftA.pathX[idx];
                liftB.pathY[idx] = liftA.pathY[idx] + 98304;
            }

            // Both lifts start in riding mode 1, the descent phase of updateRiding; params[2] of 0
            // keeps the second lift off the player.
            liftB.params[1] = 1;
            liftB.params[2] = 0;
            secondLift = liftB;
            PlayerUnit.cameraSprite = liftA;
            break;
        }

        case 118: {
            // One-shot through params[3]. The trigger's params[4] is copied into the main
            // monster's params[2] and params[3], which the side monsters fix at 100.
            if (this.params[3] != -1) {
                return;
            }

            this.params[3] = 1;

            // The main monster appears 356 px below the top of the view and centred; the two side
            // monsters sit 36 px to each side and lower by the height of cell (10, 0) of sprite
            // set 20.
            Monster boss = new Monster(50, GameWorld.viewWidth / 2, GameWorld.scrollY + 364544, 20, 100);
            boss.params[6] = 108;
            boss.params[1] = 15;
            boss.params[5] = 5068;
            boss.params[8] = 90;
            boss.params[9] = 1024;
            boss.params[2] = this.params[4];
            boss.params[3] = this.params[4];
            boss.setState2(13);
            boss.params[10] = 73728;
            boss.sprite = new SpriteObject(0, GameCanvas.sprites[18]);
            boss.sprite.setAnim((short) 1);
            GameWorld.addObject(boss);

            Monster adj1 = new Monster(50, GameWorld.viewWidth / 2 - 36864, GameWorld.scrollY + (356 + GameCanvas.sprites[20].getCellHeight(10, 0) << 10), 39, 101);
            adj1.params[6] = 108;
            adj1.params[1] = 23;
            adj1.params[5] = 5068;
            adj1.params[8] = 99;
            adj1.params[9] = 1024;
            adj1.params[2] = 100;
            adj1.params[3] = 100;
            adj1.setState2(13);
            adj1.params[10] = 73728 + (GameCanvas.sprites[20].getCellHeight(10, 0) << 10);
            adj1.sprite = new SpriteObject(0, GameCanvas.sprites[18]);
            adj1.sprite.setAnim((short) 1);

            Monster adj2 = new Monster(50, GameWorld.viewWidth / 2 + 36864, GameWorld.scrollY + (356 + GameCanvas.sprites[20].getCellHeight(10, 0) << 10), 39, 101);
            adj2.params[6] = 108;
            adj2.params[1] = 23;
            adj2.params[5] = 5068;
            adj2.params[8] = 99;
            adj2.params[9] = 1024;
            adj2.params[2] = 100;
            adj2.params[3] = 100;
            adj2.setState2(13);
            adj2.params[10] = 73728 + (GameCanvas.sprites[20].getCellHeight(10, 0) << 10);
            adj2.sprite = new SpriteObject(0, GameCanvas.sprites[18]);
            adj2.sprite.setAnim((short) 1);
            GameWorld.addObject(adj1);
            GameWorld.addObject(adj2);
            break;
        }

        case 119:
            // Wakes the first params[4] children: monsters get params[4] of 1, which also keeps
            // them updating off screen in update(), and types 55/56 get state 1. children must
            // hold at least that many non-null entries.
            for (int i = this.params[4] - 1; i >= 0; i--) {
                switch (this.children[i].type) {
                case 50:
                    this.children[i].params[4] = 1;
                    break;
                case 55:
                case 56:
                    this.children[i].params[0] = 1;
                    break;
                default:
                    break;
                }
            }
            break;

        case 120:
            // On the player side a cutscene starts; otherwise, in cutscene mode, sceneFlags is set
            // to 8.
            if (PlayerUnit.onPlayerSide) {
                cutsceneActive = true;
                PlayerUnit.swapEscorts();
            } else if (GameWorld.cutsceneMode) {
                GameWorld.sceneFlags = 8;
            }

            levelComplete = true;
            GameWorld.endCount = 0;

            if (PlayerUnit.onPlayerSide) {
            }
            break;

        case 121:
            if (this.params[3] != -1) {
                return;
            }

            // The type-100 triggers below are fired before stageLocked is set, because activate()
            // refuses type 100 once the lock is on.
            for (int i = GameWorld.objCount - 1; i >= 0; i--) {
                GameObject obj = GameWorld.objects[i];

                if (null != obj && 100 == obj.type && obj.posY > this.posY) {
                    obj.activate();
                }
            }

            this.params[3] = 1;
            GameWorld.stageLocked = true;
            GameWorld.lockScrollY = GameWorld.scrollY;
            GameWorld.exitCol = this.params[5];
            GameWorld.exitRow = this.params[4];
            break;

        default:
            break;
        }
    }

    /**
     * A running type-100 trigger only advances its script. Otherwise nothing happens until the
     * player is below the view's top; then each trigger kind checks its own area rule and either
     * fires or clears flag 2048 so that it can fire again later.
     */
    void updateActive() {
        if (this.type == 100 && this.params[0] > 0) {
            this.runScript();
            return;
        }
        int[] b = this.getBounds();

        if (player.posY > GameWorld.scrollY) {
            switch (this.type) {
            case 101:
            case 102:
            case 103:
            case 104:
            case 107:
            case 109:
            case 119:
            case 121:
                // Type 109 flags a cutscene early, once the view comes within 36 px of reaching
                // the trigger.
                if (109 == this.type && GameWorld.scrollY + 266240 >= b[1] + 36864 && GameWorld.scrollY <= b[3] + 36864) {
                    cutsceneActive = true;
                }
                // Area triggers fire while the view overlaps them vertically; leaving re-arms
                // them, though one-shot ones still stop on params[3].
                if (GameWorld.scrollY + 266240 >= b[1] && GameWorld.scrollY <= b[3]) {
                    break;
                }
                this.flags &= ~2048;
                return;

            case 106:
            case 118:
            case 120:
                // Skips while the whole trigger lies above the player and has not fired. A type
                // 106 with params[4] of 1 ignores this once it sits more than 12 px below the
                // view's top.
                if (b[3] < player.posY && (this.flags & 2048) == 0 && (106 != this.type || 1 != this.params[4] || this.posY <= GameWorld.scrollY + 12288)) {
                    this.flags &= ~2048;
                    return;
                }
                break;

            case 108:
                // Fires only while the player has health and the target actor is absent or not
                // below the trigger.
                if (PlayerUnit.health > 0 && (null == PlayerUnit.targetActor || PlayerUnit.targetActor.posY <= this.posY)) {
                    break;
                }
                this.flags &= ~2048;
                return;

            default:
                // Default case, including type 100: fires when the player's y lies within the
                // trigger's vertical span.
                if (player.posY >= b[1] && player.posY <= b[3]) {
                    break;
                }
                this.flags &= ~2048;
                return;
            }
            this.activate();
        }
    }

    /**
     * Sets up the script from params[3] and freezes every blocking object in both object lists
     * with flag 512. The player is excluded from the second list and is frozen separately, only
     * when no restore is pending.
     */
    void beginLevel() {
        if (GameWorld.stage != 6) {
            player.params[0] = 0;
            // Outside stage 6 the player's state is reset, and in player state 0 its animation
            // returns to 0.
            if (PlayerUnit.state == 0) {
                player.setAnimation(0);
            }
        }

        // State 1 is the intro wait of runScript().
        this.setState(1);
        scriptStep = 0;
        currentScript = this.params[3];
        lastTargetX = -1;
        lastTargetY = -1;
        hasPendingEvents = false;
        focusedActor = this;
        hasLinkedEvent = false;
        linkTarget = null;
        for (int i = 0; i < GameWorld.objCount; i++) {
            GameObject obj = GameWorld.objects[i];
            if (obj.isBlocking()) {
                obj.flags |= 512;
            }
        }
        for (int i2 = 0; i2 < GameWorld.otherCount; i2++) {
            GameObject obj = GameWorld.otherObjs[i2];
            if (obj.isBlocking() && obj != player) {
                obj.flags |= 512;
            }
        }
        if (!GameWorld.restoreFlag) {
            player.resetTimers();
            player.flags |= 512;
        }
        spawnPending = false;
    }

    /**
     * Event kinds 0 (camera) and 2 (move) last row[5] steps; all other kinds take one step.
     */
    static boolean isEvenDirection(int dir) {
        return dir == 0 || dir == 2;
    }

    /**
     * For example, row[1] of 4 and row[5] of 3 on a kind-0 row cover cursor values 4, 5 and 6.
     */
    static boolean isInRange(int cursor, int[] event) {
        int span = isEvenDirection(event[0]) ? event[5] : 1;
        return cursor >= event[1] && cursor < event[1] + span;
    }

    /**
     * True for events that have not started yet or are still in progress at the cursor; only
     * events already finished return false.
     */
    static boolean isAtOrBeyond(int cursor, int[] event) {
        return cursor < event[1] || isInRange(cursor, event);
    }

    /**
     * Used to skip ahead: every event not yet finished is applied at once, in table order, so a
     * later row for the same object overrides an earlier one.
     */
    void runEvents() {
        for (int i = 0; i < scripts[currentScript].length; i++) {
            int[] row = scripts[currentScript][i];
            if (isAtOrBeyond(eventCursor, row)) {
                applyEvent(row, true, countSameTypeNeighbors(scripts[currentScript], i));
            }
        }
    }

    /**
     * params[0] is the script state: 1 intro wait, 2 play steps, 3 outro wait, 4 finish, 5 skip.
     * Each call handles one state, and most transitions take effect on the next call.
     */
    void runScript() {
        switch (this.params[0]) {
        case 1:
            scriptStep++;
            // With params[4] set, the intro waits until scriptStep reaches 9, that is on the ninth
            // call.
            if (this.params[4] != 0 && scriptStep < 9) {
                break;
            }
            this.setState(2);
            eventCursor = -1;
            GameCanvas.introDone = false;
            // Calls itself so step 0 events run in the same update the intro ends.
            this.runScript();
            break;

        case 2:
            eventCursor++;
            if (eventCursor >= scriptLengths[currentScript]) {
                this.setState(3);
                scriptStep = 23;
                break;
            }

            // Rows are matched on their exact start step and applied with immediate false, so
            // camera and move events glide over row[5] steps.
            for (int i = 0; i < scripts[currentScript].length; i++) {
                int[] row = scripts[currentScript][i];
                if (row[1] == eventCursor) {
                    applyEvent(row, false, countSameTypeNeighbors(scripts[currentScript], i));
                }
            }
            break;

        case 3:
            scriptStep++;
            // With params[4] set, the outro lasts until scriptStep passes 32; starting from 23,
            // the tenth call reaches 33.
            if (this.params[4] == 0 || scriptStep > 32) {
                this.setState(4);
            }

            // A positive pending index that differs from the current one returns the player to the
            // spawn point once, then is adopted.
            if (this.pathIndex != this.pendingPathIndex && this.pendingPathIndex > 0) {
                player.posX = PlayerUnit.spawnX;
                player.posY = PlayerUnit.spawnY;
                this.pathIndex = this.pendingPathIndex;
            }
            break;

        case 4:
            // Only GameWorld.objects are unfrozen here; objects in the other list keep flag 512
            // unless something else clears it.
            for (int i = 0; i < GameWorld.objCount; i++) {
                GameObject obj = GameWorld.objects[i];
                if (obj != null) {
                    obj.flags &= ~512;
                }
            }

            // 255 means no follow-up; otherwise the object with that uid is activated as the
            // script ends.
            if (scriptEndIds[currentScript] != 255) {
                findById(scriptEndIds[currentScript]).activate();
            }
            currentScript = -1;
            this.removed = true;
            focusedActor = null;
            break;

        case 5:
            // Skip state: after the count passes 11 it drops to the outro with scriptStep -1, so
            // the outro lasts 34 calls unless params[4] is 0, and the remaining events are applied
            // first if any are pending.
            scriptStep++;
            if (scriptStep > 11) {
                this.setState(3);
                scriptStep = -1;
                if (hasPendingEvents) {
                    this.runEvents();
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Applies one script row; immediate is true when skipping. doubleMask comes from
     * countSameTypeNeighbors() and is passed on only to effects.
     */
    static void applyEvent(int[] row, boolean immediate, int doubleMask) {
        GameObject obj = findById(row[3]);

        switch (row[0]) {
        case 0: {
            // The point is offset by 120 and 130 px, so the scroll puts it in the centre of the
            // 240 by 260 view.
            int targetX = scriptXs[currentScript][row[4]] - 122880;
            int targetY = scriptYs[currentScript][row[4]] - 133120;

            cameraStepsLeft = row[5];

            if (immediate || cameraStepsLeft == 0) {
                GameWorld.scrollX = targetX;
                GameWorld.scrollY = targetY;
                cameraStepsLeft = 0;
            } else {
                if (cameraStepsLeft != 0) {
                    // With 10 steps and a target 100 px to the right, each step moves 10 px; the
                    // division truncates.
                    cameraStepX = (targetX - GameWorld.scrollX) / cameraStepsLeft;
                    cameraStepY = (targetY - GameWorld.scrollY) / cameraStepsLeft;
                }
            }
            break;
        }

        case 1: {
            // A uid of -1 clears the link instead of setting one.
            int id = row[3];

            if (id != -1) {
                linkTarget = findById(id);
                hasLinkedEvent = true;
                linkArg1 = row[4];
                linkArg2 = row[5];
            } else {
                linkTarget = null;
                hasLinkedEvent = false;
            }
            break;
        }

        case 2:
            if (obj != null) {
                int targetX = scriptXs[currentScript][row[4]];
                int targetY = scriptYs[currentScript][row[4]];
                int frames = row[5];

                // A jump with delayTimer 1 resets the move deltas on the next update; otherwise
                // the object is unfrozen and shown so it can move over the given frames.
                if (immediate || frames == 0) {
                    obj.posX = targetX;
                    obj.posY = targetY;
                    obj.delayTimer = 1;
                } else {
                    obj.moveStepX = (targetX - obj.posX) / frames;
                    obj.moveStepY = (targetY - obj.posY) / frames;
                    obj.delayTimer = frames;
                    obj.flags &= ~512;
                    obj.flags &= ~256;
                }
            }
            break;

        case 3:
            if (obj != null) {
                obj.setAnimation(row[5]);
                obj.flags &= ~16384;
                // row[2] replaces bit 16384, so it is expected to be 0 or 1; a larger value would
                // spill into higher flag bits.
                obj.flags |= row[2] * 16384;
                obj.flags &= ~512;
                obj.flags &= ~256;
            }
            break;

        case 4:
            if (obj != null) {
                // Players and monsters get state -1 before setState2 takes the new state; all
                // other objects just write params[0].
                if (obj.type == 0) {
                    PlayerUnit.state = -1;
                    ((PlayerUnit) obj).setState2(row[5]);
                } else if (obj.type == 50) {
                    obj.params[0] = -1;
                    ((Monster) obj).setState2(row[5]);
                } else {
                    obj.setState(row[5]);
                }
                obj.flags &= ~512;
            }
            break;

        case 5:
            // Fades and effects are skipped during a skip, so only the final positions and states
            // apply.
            if (!immediate) {
                fadeLevel = row[5];
                fadeStart = row[2];
                fadeEnd = row[3];
            }
            break;

        case 7:
            GameWorld.removeObject(obj);
            break;

        case 9:
            obj.flags &= ~1;
            // row[5] becomes the horizontal mirror bit, so 0 or 1 are the meaningful values.
            obj.flags |= row[5] * 1;
            break;

        case 10: {
            int[][] ev = scripts[currentScript];

            if (!immediate) {
                GameCanvas.triggerEffect(row[2], row[3], doubleMask);
            }
            break;
        }

        default:
            break;
        }
    }

    // Bit 1: previous non-type-4 event has the same type; bit 2: next one does.
    static int countSameTypeNeighbors(int[][] matrix, int idx) {
        // For kinds [10, 4, 10, 0]: index 0 skips the kind-4 row, finds 10 at index 2 and returns
        // 2; index 2 finds 10 before it and 0 after it, and returns 1.
        int result = 0;

        for (int i = idx - 1; i >= 0; i--) {
            if (matrix[i][0] == 4) {
                continue;
            }

            if (matrix[i][0] == matrix[idx][0]) {
                result |= 1;
            }
            break;
        }

        for (int i = idx + 1; i < matrix.length; i++) {
            if (matrix[i][0] == 4) {
                continue;
            }

            if (matrix[i][0] == matrix[idx][0]) {
                result |= 2;
            }
            break;
        }
        return result;
    }

    /**
     * Used by types 15 and 16: the object is marked removed when its animation completes, and
     * stateLock is released.
     */
    void checkDone() {
        if (this.isFrameComplete()) {
            this.removed = true;
            this.params[0] = 1;
            stateLock = false;
        }
    }

    /**
     * params[1] picks the behaviour: 2 and 3 rise, 4 and 5 home in on a target, 0 and 1 patrol,
     * and 6 waits on a timer.
     */
    void updateByMode() {
        switch (this.params[1]) {
        case 2:
        case 3:
            this.updateWalkUp();
            break;

        case 4:
        case 5:
            this.updateChase();
            break;

        case 0:
        case 1:
            this.updatePatrol();
            break;

        case 6:
            this.updateTimed();
        }
    }

    /**
     * params[2] counts down one per update; at zero the object switches to sprite set 31,
     * animation 3, and is removed once that animation completes.
     */
    void updateTimed() {
        switch (this.params[0]) {
        case 1:
            if (this.isFrameComplete()) {
                this.removed = true;
            }
            break;

        case 0:
            if (this.params[2] > 0) {
                this.params[2]--;
            } else {
                this.params[0] = 1;
                this.spriteSet = 31;
                this.setAnimation(3);
                this.frameIndex = 0;
            }
            break;
        }
    }

    /**
     * Rises by params[2] units per update until it reaches the y in params[3] or the tile at its
     * pixel position is 1. It then plays animation 3 of sprite set 31 and is removed when that
     * animation completes.
     */
    void updateWalkUp() {
        switch (this.params[0]) {
        case 1:
            if (this.isFrameComplete()) {
                this.removed = true;
            }
            break;

        case 0:
            this.posY -= this.params[2];
            if (this.posY <= this.params[3] || 1 == GameWorld.tileAt(this.posX >> 10, this.posY >> 10)) {
                this.params[0] = 1;
                this.spriteSet = 31;
                this.setAnimation(3);
                this.hitboxesDirty = true;
                this.boundsDirty = true;
                this.frameIndex = 0;

                if (GameWorld.debugFlag) {
                }
            }
            break;
        }
    }

    /**
     * State 1 waits for the end animation. Otherwise the object ends when its linked monster can
     * fire over a tile of value 1, or when it hits its target, and then it steers towards its
     * target.
     */
    void updateChase() {
        if (1 == this.params[0]) {
            if (this.isFrameComplete()) {
                this.removed = true;
            }
            return;
        }

        // linked must be a Monster here, since the cast is unconditional.
        if (((Monster) this.linked).canFire() && 1 == GameWorld.tileAt(this.posX >> 10, this.posY >> 10)) {
            this.params[0] = 1;
            this.spriteSet = 31;
            this.setAnimation(1);
            this.frameIndex = 0;
            this.frameIndex = 0;
            this.frameTick = 0;
            this.frameEnded = false;
            this.applyFrameOffset();
            return;
        }

        if (null != this.target) {
            // On a hit, the player takes 4 damage, or a type-1 target has its cooldown cut by 4;
            // then the end animation plays.
            if (this.target.collidesWith(this.posX, this.posY)) {
                switch (this.target.type) {
                case 0:
                    PlayerUnit.takeDamage(4);
                    break;

                case 1:
                    ((PlayerUnit) this.target).reduceCooldown(4);
                    break;

                default:
                    break;
                }

                this.params[0] = 1;
                this.spriteSet = 31;
                this.setAnimation(1);
                this.frameIndex = 0;
                this.frameIndex = 0;
                this.frameTick = 0;
                this.frameEnded = false;
                this.applyFrameOffset();
                return;
            }

            if (15 != this.target.type) {
                if (GameWorld.actorCount > 0) {
                    int bestScore = 0;
                    GameObject bestActor = null;

                    for (int i = 0; i < GameWorld.actorCount; i++) {
                        // Candidates must be in state 0, less than 80% of the way through their
                        // animation, and within 120 px in Manhattan distance. The winner is the
                        // nearest.
                        if (0 == GameWorld.actors[i].params[0] && GameWorld.actors[i].frameIndex < 4 * GameCanvas.sprites[GameWorld.actors[i].spriteSet].getPartCount(GameWorld.actors[i].animId) / 5) {
                            int dist = (GameWorld.actors[i].posX - this.posX > 0 ? GameWorld.actors[i].posX - this.posX : -(GameWorld.actors[i].posX - this.posX)) + (GameWorld.actors[i].posY - this.posY > 0 ? GameWorld.actors[i].posY - this.posY : -(GameWorld.actors[i].posY - this.posY));

                            if (dist < 122880 && (null == bestActor || bestScore > dist)) {
                                bestScore = dist;
                                bestActor = GameWorld.actors[i];
                            }
                        }
                    }

                    if (null != bestActor) {
                        this.target = bestActor;
                        int[] b = this.target.getBounds();

                        // params[5] records the approach quadrant from the target's centre: 0
                        // above-left, 1 above-right, 2 below-left, 3 below-right.
                        if (this.posY > (b[1] + b[3]) / 2) {
                            if (this.posX > (b[0] + b[2]) / 2) {
                                this.params[5] = 3;
                            } else {
                                this.params[5] = 2;
                            }
                        } else {
                            if (this.posX > (b[0] + b[2]) / 2) {
                                this.params[5] = 1;
                            } else {
                                this.params[5] = 0;
                            }
                        }
                    }
                }
            } else if (1 == this.target.params[0]) {
                // A type-15 target that reached state 1 is dropped, and the object ends if it is
                // already touching any actor.
                this.target = null;

                for (int i2 = 0; i2 < GameWorld.actorCount; i2++) {
                    if (this.target != GameWorld.actors[i2] && GameWorld.actors[i2].collidesWith(this.posX, this.posY)) {
                        this.params[0] = 1;
                        this.spriteSet = 31;
                        this.setAnimation(1);
                        this.frameIndex = 0;
                        this.frameIndex = 0;
                        this.frameTick = 0;
                        this.frameEnded = false;
                        this.applyFrameOffset();
                        return;
                    }
                }
            }
        }

        // A player in state 1 stops being a target.
        if (this.target == player && 1 == PlayerUnit.state) {
            this.target = null;
        }

        // Leaving the screen marks the object removed, but the rest of this update still moves it.
        if (!this.isOnScreen()) {
            this.removed = true;
        }

        if (this.target != null && (this.target == player || 8 != this.target.params[0])) {
            // After a retarget the object flies straight for retargetCooldown updates. While at or
            // below its target, outside mode 5 and stage 6, it also flies straight; each of these
            // branches re-arms the cooldown with 6.
            if (this.retargetCooldown > 0 && 15 != this.target.type) {
                this.retargetCooldown--;
                int speed = GameCanvas.sinDegrees(this.params[4]) * this.params[2] / 1000;
                int speed2 = GameCanvas.cosDegrees(this.params[4]) * this.params[2] / 1000;
                this.posX += speed;
                this.posY += speed2;
            } else if (this.posY >= this.target.posY && 5 != this.params[1] && 6 != GameWorld.stage) {
                this.retargetCooldown = 6;
                int speed = GameCanvas.sinDegrees(this.params[4]) * this.params[2] / 1000;
                int speed2 = GameCanvas.cosDegrees(this.params[4]) * this.params[2] / 1000;
                this.posX += speed;
                this.posY += speed2;
            } else {
                this.retargetCooldown = 6;
                int g;

                if (15 == this.target.type) {
                    g = this.getAimAngle(this.target);
                } else {
                    int[] b = this.target.getBounds();
                    g = GameCanvas.angleOf((b[0] + b[2]) / 2 - this.posX >> 10, (b[1] + b[3]) / 2 - this.posY >> 10);
                }

                if (g % 15 > 7) {
                    g = (g + 15) % 360;
                }

                // Rounds to the nearest 15 degrees: 52 has remainder 7 and drops to 45, 53 has
                // remainder 8 and becomes 68, then 60.
                g = g / 15 * 15;

                // Turn by at most one 15 degree step towards the wanted heading.
                if ((g - this.params[4] > 0 ? g - this.params[4] : -(g - this.params[4])) > 15 && (g - this.params[4] > 0 ? g - this.params[4] : -(g - this.params[4])) < 345) {
                    // Turns one 15 degree step when the wanted heading is within 45 degrees, and
                    // keeps the heading when it is further off. From 90 towards 120 gives 105;
                    // from 345 towards 15 the gap across 0 is 30, so the heading becomes 0.
                    if ((g - this.params[4] > 0 ? g - this.params[4] : -(g - this.params[4])) <= 180) {
                        if (g > this.params[4]) {
                            if (g - this.params[4] <= 45) {
                                this.params[4] = (this.params[4] + 15) % 360;
                            }
                        } else if (this.params[4] - g <= 45) {
                            this.params[4] = (this.params[4] - 15 + 360) % 360;
                        }
                    } else if (g > this.params[4] && this.params[4] + 360 - g <= 45) {
                        this.params[4] = (this.params[4] - 15 + 360) % 360;
                    } else if (g + 360 - this.params[4] <= 45) {
                        this.params[4] = (this.params[4] + 15) % 360;
                    }
                } else {
                    this.params[4] = g;
                }

                // One animation per 15 degree heading, so headings 0 to 345 map to animations 0 to
                // 23.
                this.setAnimation(this.params[4] / 15);
                int speed = GameCanvas.sinDegrees(this.params[4]) * this.params[2] / 1000;
                int speed2 = GameCanvas.cosDegrees(this.params[4]) * this.params[2] / 1000;
                this.posX += speed;
                this.posY += speed2;
            }
        } else {
            int speed = GameCanvas.sinDegrees(this.params[4]) * this.params[2] / 1000;
            int speed2 = GameCanvas.cosDegrees(this.params[4]) * this.params[2] / 1000;
            this.posX += speed;
            this.posY += speed2;
        }
    }

    /**
     * Aims at a point inside the target's box: right of the centre, at three quarters of the width
     * and height from the top-left; otherwise at one quarter. The vertical test leads to the same
     * two points.
     */
    int getAimAngle(GameObject obj) {
        int[] b = obj.getBounds();

        if (this.posY > (b[1] + b[3]) / 2) {
            if (this.posX > (b[0] + b[2]) / 2) {
                return GameCanvas.angleOf((3 * b[2] + b[0]) / 4 - this.posX >> 10, (3 * b[3] + b[1]) / 4 - this.posY >> 10);
            }
            return GameCanvas.angleOf((b[2] + 3 * b[0]) / 4 - this.posX >> 10, (b[3] + 3 * b[1]) / 4 - this.posY >> 10);
        }

        if (this.posX > (b[0] + b[2]) / 2) {
            return GameCanvas.angleOf((3 * b[2] + b[0]) / 4 - this.posX >> 10, (3 * b[3] + b[1]) / 4 - this.posY >> 10);
        }
        return GameCanvas.angleOf((b[2] + 3 * b[0]) / 4 - this.posX >> 10, (b[3] + 3 * b[1]) / 4 - this.posY >> 10);
    }

    /**
     * State 1 waits for the end animation. State 0 flies along params[4] and homes while a target
     * is far enough above; state 2 sinks, then state 3 plays a turn before patrol resumes.
     */
    void updatePatrol() {
        if (1 == this.params[0]) {
            if (this.isFrameComplete()) {
                this.removed = true;
            }
            return;
        }

        if (!this.isOnScreen()) {
            this.removed = true;
        }

        switch (this.params[0]) {
        case 0:
            this.params[3]++;

            // The target is dropped once the object is above it or the target enters state 1, 2 or
            // 33.
            if (this.target != null && (this.posY < this.target.posY || this.target.params[0] == 1 || this.target.params[0] == 2 || this.target.params[0] == 33)) {
                this.target = null;
            }

            // Homing only happens while the target is more than the height of part 1 of sprite set
            // 8 above the object; closer than that, it flies straight.
            if (this.target == null || this.posY - (GameCanvas.sprites[8].getHeight(1) << 10) <= this.target.posY) {
                int speed = GameCanvas.sinDegrees(this.params[4]) * this.params[2] / 1000;
                int speed2 = GameCanvas.cosDegrees(this.params[4]) * this.params[2] / 1000;
                this.posX += speed;
                this.posY += speed2;
            } else {
                this.params[4] = GameCanvas.angleOf(this.target.posX - this.posX >> 10, this.target.posY - this.posY >> 10) % 360;
                this.setAnimation(this.params[4] / 15);
                int speed = GameCanvas.sinDegrees(this.params[4]) * this.params[2] / 1000;
                int speed2 = GameCanvas.cosDegrees(this.params[4]) * this.params[2] / 1000;
                this.posX += speed;
                this.posY += speed2;
            }
            break;

        case 2:
            this.params[3]--;
            this.params[4] = 270;
            // Moves down 180 units (about 0.18 px) per update while params[3] counts down; below
            // zero it switches to state 3 with animation 29.
            this.posY -= -180;

            if (this.params[3] < 0) {
                this.params[0] = 3;
                this.setAnimation(29);
            }
            break;

        case 3:
            if (this.isFrameComplete()) {
                this.params[0] = 0;
                this.setAnimation(18);
                this.params[4] = 270;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Every listed mode ends in drawSprite(); a mode outside 0 to 6 draws nothing.
     */
    void drawByMode(Graphics g) {
        switch (this.params[1]) {
        case 0:
        case 1:
        case 4:
        case 5:
            this.drawBase(g);
            break;

        case 2:
        case 3:
        case 6:
            this.drawPrimary(g);
        }
    }

    void drawPrimary(Graphics g) {
        this.drawBase(g);
    }

    void drawBase(Graphics g) {
        this.drawSprite(g);
    }

    /**
     * Keeps the current target while it is at least 32 px above the player, the marker is in view,
     * and a paused monster in mode 22 or 24 is not the target. Otherwise the marker parks 48 px
     * above the player and drops its target.
     */
    void updateFollow() {
        GameObject beforeTarget = this.target;
        if (this.target != null && player.posY - this.target.posY >= 32768 && this.isInView()
                && (!Monster.paused || 22 != this.target.params[1] && 24 != this.target.params[1])) {
            if (this.retargetCooldown > 0) {
                this.retargetCooldown--;
            }
        } else {
            this.posX = player.posX;
            this.posY = player.posY - 49152;
            this.retargetCooldown--;
            this.target = null;
        }

        // The search runs at most once per cooldown and only on the player side; the cooldown is
        // then re-armed with 1.
        if (this.retargetCooldown <= 0) {
            this.retargetCooldown = 1;
            if (this.target == null && PlayerUnit.onPlayerSide) {
                this.updateStage();
            }

            if (PlayerUnit.onPlayerSide && null == beforeTarget && null != this.target && GameWorld.cutsceneMode && (GameWorld.sceneFlags & 2) != 0) {
            }
        }

        // Dead or finished targets (state 1, 2 or 33) are dropped, and the cooldown is set to 0 so
        // the next update searches again.
        if (this.target != null && (this.target.params[0] == 1 || this.target.params[0] == 33 || this.target.params[0] == 2)) {
            this.target = null;
            this.retargetCooldown = 0;
        }

        if (this.target != null) {
            int[] b = this.target.getBounds();
            this.posX = (b[0] + b[2]) / 2;
            this.posY = (b[1] + b[3]) / 2;

            // A new target restarts the lock-on: params[1] is set to 7 and then lowered in this
            // same update, so the first spread drawn is 6 (27 px), and the marker locks in state 1
            // when the count reaches 0.
            if (this.target != beforeTarget) {
                this.params[0] = 0;
                this.params[1] = 7;
            }

            switch (this.params[0]) {
            case 0:
                this.params[1]--;
                if (0 == this.params[1]) {
                    this.params[0] = 1;
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Picks from GameWorld.targets, all of which are cast to Monster. It chooses the nearest
     * candidate more than 48 px above the player that is in view, able to be hit and not in mode
     * 12; a candidate not in mode 22 or 24 replaces a best one that is.
     */
    void updateStage() {
        int bestIdx = -1;
        int bestDist = 100000;
        GameObject[] targets = GameWorld.targets;
        int count = GameWorld.targetCount;

        for (int i = 0; i < count; i++) {
            if (targets[i] == null) {
                continue;
            }

            // A mode-28 target outside the view still counts while its top plus two thirds of its
            // cell height lies below the view's top.
            if (!targets[i].isInsideMap()
                    && (28 != targets[i].params[1] || targets[i].posY + (GameCanvas.sprites[targets[i].spriteSet].getCellHeight(targets[i].animId, targets[i].frameIndex) << 10) * 4 / 6 <= GameWorld.scrollY)) {
                continue;
            }

            if (((Monster) targets[i]).canFire() || targets[i].params[0] == 1 || targets[i].params[0] == 33) {
                continue;
            }

            if (targets[i].params[1] == 12) {
                continue;
            }

            int dist = player.posY - targets[i].posY >> 10;

            if (-1 == bestIdx || dist < bestDist || (24 == targets[bestIdx].params[1] || 22 == targets[bestIdx].params[1]) && (22 != targets[i].params[1] && 24 != targets[i].params[1])) {
                // Candidates 48 px or less above the player, including any below it, are skipped,
                // and they do not block later ones.
                if (dist <= 48) {
                    continue;
                }

                bestDist = dist;
                bestIdx = i;
            }
        }

        if (bestIdx != -1) {
            this.target = targets[bestIdx];
        }
    }

    void drawSelection(Graphics g) {
        if (this.target != null) {
            int px = (this.posX - GameWorld.scrollX >> 10) + 0;
            int py = (this.posY - GameWorld.scrollY >> 10) + 0;

            // Part order is 0 top-left, 1 top-right, 3 bottom-left, 2 bottom-right.
            if (this.params[1] > 0) {
                // The four corners spread by params[1] * max(5, params[1]) * 12 / 16 px. That is
                // 36 px at 7, shrinking to 11 px at 3.
                GameCanvas.sprites[29].drawPart(g, 0, px - this.params[1] * (5 >= this.params[1] ? 5 : this.params[1]) * 12 / 16, py - this.params[1] * (5 >= this.params[1] ? 5 : this.params[1]) * 12 / 16, 0);
                GameCanvas.sprites[29].drawPart(g, 1, px + this.params[1] * (5 >= this.params[1] ? 5 : this.params[1]) * 12 / 16, py - this.params[1] * (5 >= this.params[1] ? 5 : this.params[1]) * 12 / 16, 0);
                GameCanvas.sprites[29].drawPart(g, 3, px - this.params[1] * (5 >= this.params[1] ? 5 : this.params[1]) * 12 / 16, py + this.params[1] * (5 >= this.params[1] ? 5 : this.params[1]) * 12 / 16, 0);
                GameCanvas.sprites[29].drawPart(g, 2, px + this.params[1] * (5 >= this.params[1] ? 5 : this.params[1]) * 12 / 16, py + this.params[1] * (5 >= this.params[1] ? 5 : this.params[1]) * 12 / 16, 0);
            } else if (GameWorld.frameNum % 8 > 4) {
                GameCanvas.sprites[29].drawPart(g, 4, px, py, 0);
            } else {
                GameCanvas.sprites[29].drawPart(g, 5, px, py, 0);
            }
        }
    }

    /**
     * params[1] is the lift phase, shared by both lifts through target: 1 descend, 2 hold, 0 ride
     * the path, 3 reattach and 4 leave. params[0] 0 is the lead lift and 1 is the tethered lift.
     */
    void updateRiding() {
        if (this.params[1] == 1) {
            GameWorld.cameraLocked = false;
            this.posY += 844;

            // The lead lift descends 844 units (about 0.82 px) per update and moves both lifts to
            // phase 2 once it is more than 12 px below the view's top.
            if (this.params[0] == 0 && this.posY > GameWorld.scrollY + 12288) {
                this.params[1] = 2;
                this.target.params[1] = 2;
            }
        } else if (this.params[1] == 2) {
            // Adds the scroll change since the last update, so the lift keeps its screen height
            // while the camera moves.
            this.posY = GameWorld.scrollY + this.prevY - GameWorld.prevScrollY;
            // The tethered lift drops until it is 96 px below the lead lift, matching the path
            // gap, then both switch to phase 0 and the camera locks.
            if (this.params[0] == 1 && this.posY < this.target.posY + 98304) {
                this.posY += 1689;
            } else if (this.params[0] == 1 && this.posY >= this.target.posY + 98304) {
                this.params[1] = 0;
                this.target.params[1] = 0;
                GameWorld.cameraLocked = true;
            }
        } else if (this.params[1] == 3) {
            GameWorld.cameraLocked = false;
            this.posY = GameWorld.scrollY + this.prevY - GameWorld.prevScrollY;

            if (this.params[0] == 0) {
                switch (this.animId) {
                case 6:
                    this.setAnimation(4);
                    break;

                case 7:
                    this.setAnimation(5);
                    break;

                default:
                    if (this.isFrameComplete()) {
                        this.setAnimation(0);
                    }
                    break;
                }
            }

            // The tethered lift climbs back up and moves across to the lead lift's lower half,
            // then both leave in phase 4.
            if (this.params[0] == 1 && this.posY > this.target.posY + (GameCanvas.sprites[15].getHeight(0) / 2 << 10)) {
                this.posY -= 1689;

                if (this.posX > this.target.posX + 1689) {
                    this.posX -= 1689;
                } else if (this.posX < this.target.posX - 1689) {
                    this.posX += 1689;
                }
            } else if (this.params[0] == 1 && this.posY <= this.target.posY + (GameCanvas.sprites[15].getHeight(0) / 2 << 10) + 2) {
                this.params[1] = 4;
                this.target.params[1] = 4;
            }
        } else if (this.params[1] == 0) {
            this.posY = GameWorld.scrollY + this.prevY - GameWorld.prevScrollY;

            // While the tethered lift is not carrying the player, its sprite object is set to
            // animation 1 and re-synced.
            if (this.params[0] == 1 && this.params[2] != 1) {
                this.sprite.setAnim((short) 1);
                this.sprite.syncPosition();
            }

            // Carrying the player, the tethered lift copies the player's x and lets go once it is
            // more than 24 px from the lead lift.
            if (this.params[0] == 1 && this.params[2] == 1) {
                this.posX = player.posX;

                if ((this.posX - this.target.posX > 0 ? this.posX - this.target.posX : -(this.posX - this.target.posX)) >> 10 > 24) {
                    this.params[2] = 0;
                }
            }

            if (this.params[0] == 0 || this.params[0] == 1 && this.params[2] == 0) {
                if (this.pathIndex != -1) {
                    int ptX = this.pathX[this.pathIndex];
                    int ptY = this.pathY[this.pathIndex];

                    // A waypoint counts as passed once the lift is above it; after the last one
                    // pathIndex becomes -1 and the lift stops moving sideways.
                    if (this.posY < ptY) {
                        if (this.pathIndex < this.pathY.length - 1) {
                            this.pathIndex++;
                        } else {
                            this.pathIndex = -1;
                        }
                    }

                    // The lead lift uses 3 then 7 to go right, 2 then 6 to go left, and 4 or 5 to
                    // settle back to 0.
                    if (this.posX < ptX) {
                        if (this.params[0] == 0) {
                            switch (this.animId) {
                            case 0:
                            case 5:
                                this.setAnimation(3);
                                break;

                            case 3:
                                if (this.isFrameComplete()) {
                                    this.setAnimation(7);
                                }
                                break;

                            case 4:
                                if (this.isFrameComplete()) {
                                    this.setAnimation(0);
                                }
                                break;

                            case 6:
                                this.setAnimation(4);
                                break;

                            default:
                                break;
                            }
                        }

                        this.posX += 844;

                        // The tethered lift also takes a further step of up to 844 towards the
                        // lead lift's x (shifted one step towards the waypoint); the clamp after
                        // this keeps it from passing the waypoint.
                        if (this.params[0] == 1) {
                            int targetX = this.target.posX;

                            if (targetX > ptX) {
                                targetX -= 844;
                            } else if (targetX < ptX) {
                                targetX += 844;
                            }

                            if (this.posX > targetX) {
                                this.posX -= 844;

                                if (this.posX < targetX) {
                                    this.posX = targetX;
                                }
                            } else if (this.posX < targetX) {
                                this.posX += 844;

                                if (this.posX > targetX) {
                                    this.posX = targetX;
                                }
                            }
                        }

                        if (this.posX > ptX) {
                            this.posX = ptX;
                        }
                    } else if (this.posX > ptX) {
                        if (this.params[0] == 0) {
                            switch (this.animId) {
                            case 0:
                            case 4:
                                this.setAnimation(2);
                                break;

                            case 2:
                                if (this.isFrameComplete()) {
                                    this.setAnimation(6);
                                }
                                break;

                            case 5:
                                if (this.isFrameComplete()) {
                                    this.setAnimation(0);
                                }
                                break;

                            case 7:
                                this.setAnimation(5);
                                break;

                            default:
                                break;
                            }
                        }

                        this.posX -= 844;

                        if (this.params[0] == 1) {
                            int targetX = this.target.posX;

                            if (targetX > ptX) {
                                targetX -= 844;
                            } else if (targetX < ptX) {
                                targetX += 844;
                            }

                            if (this.posX > targetX) {
                                this.posX -= 844;

                                if (this.posX < targetX) {
                                    this.posX = targetX;
                                }
                            } else if (this.posX < targetX) {
                                this.posX += 844;

                                if (this.posX > targetX) {
                                    this.posX = targetX;
                                }
                            }
                        }

                        if (this.posX < ptX) {
                            this.posX = ptX;
                        }
                    } else if (this.params[0] == 0) {
                        switch (this.animId) {
                        case 6:
                            this.setAnimation(4);
                            break;

                        case 7:
                            this.setAnimation(5);
                            break;

                        default:
                            if (this.isFrameComplete()) {
                                this.setAnimation(0);
                            }
                            break;
                        }
                    }
                } else if (this.params[0] == 0) {
                    switch (this.animId) {
                    case 6:
                        this.setAnimation(4);
                        break;

                    case 7:
                        this.setAnimation(5);
                        break;

                    default:
                        if (this.isFrameComplete()) {
                            this.setAnimation(0);
                        }
                        break;
                    }
                }
            }
        } else if (this.params[1] == 4) {
            // Leaves upwards and is removed once more than 260 px above the view, which also
            // clears the camera's follow sprite.
            this.posY -= 1688;

            if (this.posY < GameWorld.scrollY - 266240) {
                this.removed = true;
                PlayerUnit.cameraSprite = null;
            }
        }
    }

    /**
     * For the tethered lift, draws three side-by-side lines from the lead lift's half-height to
     * this lift, then its sprite object while riding and not carrying the player; the lift's own
     * sprite is drawn in every case.
     */
    void drawTether(Graphics g) {
        if (this.params[0] == 1) {
            int x1 = (this.target.posX - GameWorld.scrollX >> 10) + 0;
            int y1 = this.target.posY + (GameCanvas.sprites[15].getHeight(0) / 2 << 10) - GameWorld.scrollY >> 10;
            int x2 = (this.posX - GameWorld.scrollX >> 10) + 0;
            int y2 = this.posY - GameWorld.scrollY >> 10;
            this.sprite.setPosition((this.posX - GameWorld.scrollX >> 10) + 0, this.posY - GameWorld.scrollY >> 10);
            g.setColor(2763306);
            g.drawLine(x1, y1, x2, y2);
            g.setColor(5197647);
            g.drawLine(x1 - 1, y1, x2 - 1, y2);
            g.drawLine(x1 + 1, y1, x2 + 1, y2);
            if (this.params[1] == 0 && this.params[2] != 1) {
                this.sprite.draw(g);
            }
        }
        this.drawSprite(g);
    }

    /**
     * Rises 10 px per update. On every update above the firing line while params[2] is above 0 it
     * fires three walk-up shots and spends 3 of params[2], so 6 gives volleys on two consecutive
     * updates. Below y 0 it is removed.
     */
    void spawnVolley() {
        int height = GameCanvas.sprites[1].getHeight(0) << 10;
        int width = GameCanvas.sprites[1].getWidth(0) << 10;
        this.posY -= 10240;

        // The firing line is params[1] plus a quarter of cameraBottom rounded down to a whole
        // pixel by & -1024. For example, 66000 becomes 65536 (64 px).
        if (this.posY < this.params[1] + (GameWorld.cameraBottom / 4 & -1024) && this.params[2] > 0) {
            // Hint 2 puts each shot in walk-up mode. Each stops a quarter of cameraBottom above
            // the launch point and moves 4223 units (about 4.1 px) per update, spread at x and a
            // third of the sprite width to each side.
            GameObject shot = new GameObject(70, this.posX, this.posY, 8, 4, 2);
            shot.setAnimation(27);
            GameWorld.addObject(shot);
            shot.params[0] = 0;
            shot.params[3] = this.posY - (GameWorld.cameraBottom / 4 & -1024);
            shot.params[2] = 4223;
            shot = new GameObject(70, this.posX - width / 3, this.posY, 8, 4, 2);
            shot.setAnimation(27);
            GameWorld.addObject(shot);
            shot.params[0] = 0;
            shot.params[3] = this.posY - (GameWorld.cameraBottom / 4 & -1024);
            shot.params[2] = 4223;
            shot = new GameObject(70, this.posX + width / 3, this.posY, 8, 4, 2);
            shot.setAnimation(27);
            GameWorld.addObject(shot);
            shot.params[0] = 0;
            shot.params[3] = this.posY - (GameWorld.cameraBottom / 4 & -1024);
            shot.params[2] = 4223;
            this.params[2] -= 3;
            PlayerUnit.fireCooldown = 9;

            // Firing removes the current static spawner object, if any, and clears the reference.
            if (null != spawner) {
                spawner.removed = true;
                spawner = null;
            }
        }

        if (this.posY < 0) {
            this.removed = true;
        }
    }

    void drawDefault(Graphics g) {
        this.drawSprite(g);
    }
}

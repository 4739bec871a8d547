import javax.microedition.lcdui.Graphics;

class Actor {
   /**
    * Horizontal position in fixed point with 1024 units per pixel: drawing subtracts the camera
    * and shifts right by 10, so posX 10240 is 10 pixels.
    */
   int posX;
   int posY;
   /**
    * Copied from posY at the start of every update, before any movement. Several behaviours
    * rebuild posY as cameraY + lastPosY - lastCameraY, which keeps the actor at the same screen
    * height while the camera scrolls.
    */
   int lastPosY;
   /**
    * 当前碰撞盒数量
    */
   int hitboxCount;
   /**
    * Cached [left, top, right, bottom] rectangle in fixed point filled by getBounds; the same
    * array is returned every time, so callers see it change when it is recomputed.
    */
   private int[] bounds;
   /**
    * Fifteen rows of [left, top, right, bottom, type]; after getHitboxes only the first
    * hitboxCount rows describe the current frame.
    */
   private int[][] collideBoxes;
   /**
    * One-row scratch rectangle that isFullyInView refills with the camera rectangle on each call,
    * so no array is allocated per test.
    */
   private int[][] screenBox;
   /**
    * Starts true so the first getBounds computes; update sets it again at its end, so the cache
    * lasts only until the next update.
    */
   boolean boundsDirty = true;
   /**
    * Same rule as boundsDirty, but for collideBoxes and hitboxCount.
    */
   boolean collideBoxesDirty = true;
   /**
    * 剧本移动剩余时间
    */
   private int scriptMoveTime;
   // Flagged removed by Level.removeAlly with its actor (GameObject.owner); nothing sets it yet.
   Actor owner;
   /**
    * 是否动画已完成了
    */
   boolean animFinished;
   /**
    * 是否标记为移除
    */
   boolean removeFlag;
   /**
    * Index into GameCanvas.sprites; -1 means no sprite, in which case drawSprite draws nothing and
    * bounds and hitboxes collapse to the single point at the position.
    */
   short sheetId;
   /**
    * Chooses the params layout in the constructor and the branch taken in update and draw; types
    * 100 to 121 are rectangular trigger regions sized by params[1] and params[2] in pixels.
    */
   short typeId;
   /**
    * Bit field: bit 1 mirrors frame shifts horizontally, bit 2 vertically, 0x100 skips draw, 0x200
    * makes update return at once, 0x800 marks a trigger as fired, 0x1000 keeps frame shifts out of
    * the position, and 0x4000 is set by every update.
    */
   int flags;
   /**
    * 动画索引
    */
   short animIndex;
   /**
    * Frame within animIndex; setAnimIndex resets it, and update advances it when frameTick reaches
    * the frame's delay, wrapping to 0 after the last frame.
    */
   byte animFrameIndex;
   /**
    * Updates spent on the current frame; compared with the sprite's frameDelays entry.
    */
   byte frameTick;
   /**
    * 当前动画已播放的帧计数
    */
   private byte animLastTime;
   /**
    * Passed in at construction and copied to every combatant a spawner creates.
    */
   byte teamId;
   /**
    * Unique id taken from nextReactId; cutscene events and end triggers refer to actors by this
    * value through findByReactId.
    */
   private short reactId;
   /**
    * Sum of the frame shifts applied since frame 0 of the current animation; with flag 0x1000
    * drawSprite adds it to the drawn position instead of the shifts moving posX.
    */
   int frameOffsetX;
   int frameOffsetY;
   /**
    * Per-type state whose length the constructor decides; any new index used by a type must fit
    * the length allocated there, or the access throws.
    */
   int[] params;
   /**
    * Set through setPlayer; enemy behaviours, missiles, the reticle and triggers read its position
    * and hurt boxes, so it must be set before those update or draw.
    */
   static BattleScene player;
   /**
    * The climber actor created by the rope event in activateTrigger.
    */
   static Actor ropeClimber;
   // Player x at the last rope-pass test (BattleScene); GameObject.prevPlayerX.
   static int lastPlayerX;
   /**
    * If non-null when a type 2 bomber drops a salvo, this actor is flagged for removal and the
    * reference is cleared.
    */
   static Actor markerActor;
   /**
    * Path points in fixed point, read together with waypointY and waypointExtra; spawned
    * combatants receive the spawner's arrays by reference, so all of them share one path.
    */
   int[] waypointX = null;
   int[] waypointY = null;
   int[] waypointExtra = null;
   /**
    * Current path point; -1 means no point is active, and the path code sets it to -1 after
    * passing the last point.
    */
   int waypointIndex = -1;
   private int targetWaypoint = -1;
   /**
    * Effect drawn and updated alongside the sprite; several combatant and rope branches use it
    * without a null check, so those types need one assigned before they update.
    */
   Effect motionEffect = null;
   Effect overlayEffect = null;
   static Effect sharedEffect = null;
   /**
    * When true, turret behaviours 22 and 24 switch into state 35 unless already dying (states 1
    * and 33) and then leave the screen.
    */
   static boolean retreatAll;
   /**
    * Raised by several trigger activations (103, 107, 109, 117, and 120 when facing right) and by
    * type 109 as its area nears the camera.
    */
   static boolean triggerFired;
   /**
    * Cleared when an explosion actor of type 15 or 16 finishes its animation.
    */
   static boolean explosionActive = false;
   /**
    * Source of reactId; it is a short, so after 32767 it wraps to negative values.
    */
   private static short nextReactId;
   static boolean levelEndReached;
   /**
    * Set on children copied by a spawner. Children of several combatant behaviours are positioned
    * and updated by the parent's update and drawn by the parent's draw, not by the level lists.
    */
   Actor parent = null;
   Actor[] children = null;
   /**
    * Set by trigger 108; while true, behaviour 13 enemies outside section 4 drift horizontally by
    * their vertical movement.
    */
   static boolean windActive;
   static int cutsceneFlag;
   /**
    * Frame counter for the wait phases of updateCutscene; reset to 0 when a cutscene starts.
    */
   private static int cutsceneTimer;
   static int cutsceneValue;
   /**
    * Row of the cutscene tables being played, or -1 when none is running; while it is not -1,
    * update stops every actor except type 100 right after lastPosY is recorded.
    */
   static int cutsceneIndex = -1;
   /**
    * Current step of the playing cutscene; set to -1 on entering phase 2 and pre-incremented, so
    * the first step executed is 0.
    */
   private static int cutsceneStep;
   /**
    * Number of steps in each cutscene; phase 2 ends once cutsceneStep reaches this count.
    */
   static short[] cutsceneLengths;
   /**
    * ReactId of a trigger to activate when each cutscene ends; 255 means none.
    */
   static short[] cutsceneEndTriggers;
   /**
    * Events per cutscene, each row read as [type, step, arg, reactId or arg, point index, value];
    * every event whose step matches the current step runs on that update.
    */
   static int[][][] cutsceneEvents;
   /**
    * Target points for camera and move events, indexed by the event's fourth value;
    * cutscenePointsY is read with the same index.
    */
   static int[][] cutscenePointsX;
   static int[][] cutscenePointsY;
   /**
    * Set by cutscene event type 5 together with dialogParam1 and dialogParam2.
    */
   static int dialogId;
   /**
    * Frames for the camera move started by cutscene event 0; cameraStepX and cameraStepY hold the
    * per-frame step computed from it.
    */
   static int cameraMoveTime;
   static int cameraStepX;
   static int dialogParam1;
   static int cameraStepY;
   static int dialogParam2;
   /**
    * The type 100 trigger whose cutscene is playing; cleared when the cutscene ends.
    */
   static Actor currentCutscene = null;
   /**
    * Set by cutscene event 1 with focusActor and the focus offsets; cleared when a cutscene starts
    * or an event 1 names reactId -1.
    */
   static boolean focusActive;
   static Actor focusActor;
   static int focusOffsetX;
   static int focusOffsetY;
   /**
    * Meaning depends on type: a missile's target, the reticle's locked enemy, or the partner in a
    * rope hook and climber pair.
    */
   public Actor targetActor = null;
   /**
    * Countdown before the reticle or a missile reconsiders its target; both reload it after
    * acting.
    */
   public int retargetDelay = 2;
   static long lastTime;
   static BattleScene cachedScene;
   static BattleScene savedScene;

   /**
    * Leaves bounds, collideBoxes, screenBox and params null, so getBounds, getHitboxes and the
    * visibility tests must not be called on an actor built this way.
    */
   Actor() {
      this.parent = null;
      this.posX = 0;
      this.posY = 0;
      this.sheetId = -1;
      this.typeId = -1;
      this.flags = 0;
      this.removeFlag = false;
      // Takes the next id and advances the counter, so every constructed actor gets a distinct
      // reactId until the counter wraps.
      this.reactId = nextReactId++;
   }

   /**
    * Main constructor: stores type, position, sheet and team, allocates the caches, then sizes
    * params by type. The meaning of param depends on type: it goes to params[1] for types 1 and 70
    * and to params[0] for type 60; other types ignore it.
    */
   Actor(int typeId, int x, int y, int sheetId, int teamId, int param) {
      this.parent = null;
      this.children = null;
      this.posX = x;
      this.posY = y;
      this.sheetId = (short) sheetId;
      this.typeId = (short) typeId;
      this.flags = 0;
      this.animIndex = 0;
      this.animFrameIndex = 0;
      this.frameTick = 0;
      this.animFinished = false;
      this.teamId = (byte) teamId;
      this.removeFlag = false;
      this.reactId = nextReactId++;
      this.bounds = new int[4];
      // Fifteen rows is the most hitboxes any frame can fill, because getHitboxes always writes
      // into this fixed array.
      this.collideBoxes = new int[15][5];
      this.screenBox = new int[1][4];
      switch (typeId) {
         case 0:
            // Player defaults; params[2] starts at 30.
            this.params = new int[3];
            this.params[0] = 0;
            this.params[1] = 0;
            this.params[2] = 30;
            // animIndex is already 0, so this changes nothing when facing right; facing left the
            // index becomes 11 and the left-facing animation is selected.
            this.setAnimIndex(0);
            return;
         case 1:
            this.params = new int[9];
            this.params[1] = param;
            // Keeps the sheet id in params[8] as well.
            this.params[8] = this.sheetId;
            return;
         case 2:
            this.params = new int[3];
            return;
         case 15:
         case 16:
            this.params = new int[1];
            break;
         case 20:
            // Type 20 gets no params array, so any code that reads params on such an actor throws.
            return;
         case 50:
         case 51:
            this.params = new int[15];
            return;
         case 55:
         case 56:
            this.params = new int[19];
            this.boundsDirty = true;
            return;
         case 60:
            this.params = new int[3];
            this.params[0] = param;
            return;
         case 70:
            // Type 70 with param 2, 3 or 6 gets four params, every other param gets seven; for
            // example param 4 uses params up to index 6 in its missile logic.
            if (6 != param && 2 != param && 3 != param) {
               this.params = new int[7];
            } else {
               this.params = new int[4];
            }
            this.params[1] = param;
            return;
         case 71:
            this.params = new int[2];
            return;
         case 100:
            this.params = new int[7];
            this.boundsDirty = true;
            return;
         case 101:
         case 103:
         case 107:
         case 109:
            this.params = new int[4];
            this.boundsDirty = true;
            return;
         case 102:
         case 104:
         case 108:
         case 116:
         case 120:
            this.params = new int[4];
            this.boundsDirty = true;
            return;
         case 106:
            this.params = new int[5];
            this.params[4] = 0;
            this.boundsDirty = true;
            return;
         case 117:
            this.params = new int[7];
            this.boundsDirty = true;
            return;
         case 118:
            this.params = new int[5];
            this.boundsDirty = true;
            return;
         case 119:
            this.params = new int[5];
            this.boundsDirty = true;
            return;
         case 121:
            this.params = new int[6];
            this.boundsDirty = true;
            return;
         // Types not listed keep params null.
         default:
            break;
      }
   }

   /**
    * Same as the main constructor with param -1.
    */
   Actor(int typeId, int x, int y, int sheetId, int teamId) {
      this(typeId, x, y, sheetId, teamId, -1);
   }

   /**
    * Returns the count from the most recent getHitboxes call, which may be stale if the actor
    * changed since.
    */
   final int getPolyCount() {
      return this.hitboxCount;
   }

   /**
    * Recomputes only when boundsDirty is set. Trigger types use their pixel size from params;
    * sprite-less actors become a point; otherwise the current frame's rectangle is placed by the
    * frame anchor with horizontal mirroring taken into account.
    */
   final int[] getBounds() {
      if (!this.boundsDirty) {
         return this.bounds;
      }
      this.boundsDirty = false;
      // Example: posX 10240 and params[1] 20 give right edge 10240 + (20 << 10) = 30720, so the
      // region spans pixels 10 to 30.
      if (this.typeId >= 100 && this.typeId <= 121) {
         this.bounds[0] = this.posX;
         this.bounds[1] = this.posY;
         this.bounds[2] = this.posX + (this.params[1] << 10);
         this.bounds[3] = this.posY + (this.params[2] << 10);
         return this.bounds;
      }
      if (this.sheetId == -1) {
         this.bounds[0] = this.posX;
         this.bounds[1] = this.posY;
         this.bounds[2] = this.posX;
         this.bounds[3] = this.posY;
         return this.bounds;
      }
      Sprite2 sprite;
      short frame;
      int frameFlags;
      // Combatants with behaviour 22 or 24 that have a weapon effect measure the effect's current
      // frame instead of their own sheet.
      if (50 == this.typeId && null != ((Combatant) this).weaponEffect && (22 == this.params[1] || 24 == this.params[1])) {
         frame = (sprite = ((Combatant) this).weaponEffect.sheet).partCellIds[((Combatant) this).weaponEffect.animIndex][((Combatant) this).weaponEffect.step];
         // XOR with the frame's own flags: a frame stored mirrored is shown unmirrored when the
         // actor's bit 1 is also set.
         frameFlags = this.flags ^ sprite.partFlags[((Combatant) this).weaponEffect.animIndex][((Combatant) this).weaponEffect.step];
      } else {
         frame = (sprite = GameCanvas.sprites[this.sheetId]).partCellIds[this.animIndex][this.animFrameIndex];
         frameFlags = this.flags ^ sprite.partFlags[this.animIndex][this.animFrameIndex];
      }
      // Sprite flag 0x1000 selects the flippedAnchorX table. When mirrored, the anchor is measured
      // from the right: width 32, anchorX 10 and posX 100 px give left 90 px unmirrored and 100 -
      // 22 = 78 px mirrored.
      if ((sprite.flags & 0x1000) == 0) {
         if ((frameFlags & 1) == 0) {
            this.bounds[0] = this.posX - (sprite.xs8[frame] << 10);
         } else {
            this.bounds[0] = this.posX - (sprite.width[frame] - sprite.xs8[frame] << 10);
         }
      } else if ((frameFlags & 1) == 0) {
         this.bounds[0] = this.posX - (sprite.xs16[frame] << 10);
      } else {
         this.bounds[0] = this.posX - (sprite.width[frame] - sprite.xs16[frame] << 10);
      }
      // Only the anchor table depends on sprite flag 0x2000; the vertical mirror bit does not
      // change the top edge here.
      if ((sprite.flags & 0x2000) == 0) {
         this.bounds[1] = this.posY - (sprite.ys8[frame] << 10);
      } else {
         this.bounds[1] = this.posY - (sprite.ys16[frame] << 10);
      }
      this.bounds[2] = this.bounds[0] + (sprite.width[frame] << 10);
      this.bounds[3] = this.bounds[1] + (sprite.height[frame] << 10);
      return this.bounds;
   }

   /**
    * 是否在屏幕范围（含边缘余量）
    */
   final boolean isNearView() {
      // The margin 49152 is 48 << 10, so the actor counts as near when any part lies within 48
      // pixels above or below the camera. Horizontally it is tested against the whole map width,
      // not against cameraX.
      int[] box;
      if ((box = this.getBounds())[3] > Level.cameraY - 49152 && box[1] < Level.cameraY + (GameCanvas.canvasHeight + 48 << 10) && box[2] > 0 - 49152 && box[0] < Level.worldW + 49152) {
         return true;
      }
      return false;
   }

   /**
    * Refills collideBoxes only when collideBoxesDirty is set, otherwise returns the cached rows
    * and hitboxCount unchanged. The returned array is shared, so callers must read it before the
    * next recomputation.
    */
   final int[][] getHitboxes() {
      if (this.collideBoxesDirty) {
         this.collideBoxesDirty = false;
         for (int i = 14; i >= 0; i--) {
            for (int j = 3; j >= 0; j--) {
               this.collideBoxes[i][j] = 0;
            }
            // Unused rows are zeroed with type 1; the overlap tests stop scanning at the first row
            // whose type is not 0, so these rows are never tested.
            this.collideBoxes[i][4] = 1;
         }
         // Every special case below leaves exactly one box.
         this.hitboxCount = 1;
         if (this.typeId >= 100 && this.typeId <= 121) {
            this.collideBoxes[0][0] = this.posX;
            this.collideBoxes[0][1] = this.posY;
            this.collideBoxes[0][2] = this.posX + (this.params[1] << 10);
            this.collideBoxes[0][3] = this.posY + (this.params[2] << 10);
            this.collideBoxes[0][4] = 0;
            return this.collideBoxes;
         }
         // Type 70 bombs with params[1] 2 or 3 use a square centred on the position, whose side is
         // the height of module 4 in sheet 28; a height of 16 gives a box from -8 to +8 pixels.
         if (this.typeId == 70 && (this.params[1] == 2 || this.params[1] == 3)) {
            this.collideBoxes[0][0] = this.posX - (GameCanvas.sprites[28].height[4] / 2 << 10);
            this.collideBoxes[0][1] = this.posY - (GameCanvas.sprites[28].height[4] / 2 << 10);
            this.collideBoxes[0][2] = this.posX + (GameCanvas.sprites[28].height[4] / 2 << 10);
            this.collideBoxes[0][3] = this.posY + (GameCanvas.sprites[28].height[4] / 2 << 10);
            this.collideBoxes[0][4] = 0;
            return this.collideBoxes;
         }
         if (this.sheetId == -1) {
            this.collideBoxes[0][0] = this.posX;
            this.collideBoxes[0][1] = this.posY;
            this.collideBoxes[0][2] = this.posX;
            this.collideBoxes[0][3] = this.posY;
            this.collideBoxes[0][4] = 0;
            return this.collideBoxes;
         }
         Sprite2 sprite;
         short frame;
         int frameFlags;
         if (50 == this.typeId && null != ((Combatant) this).weaponEffect && (22 == this.params[1] || 24 == this.params[1])) {
            frame = (sprite = ((Combatant) this).weaponEffect.sheet).partCellIds[((Combatant) this).weaponEffect.animIndex][((Combatant) this).weaponEffect.step];
            frameFlags = this.flags ^ sprite.partFlags[((Combatant) this).weaponEffect.animIndex][((Combatant) this).weaponEffect.step];
         } else {
            frame = (sprite = GameCanvas.sprites[this.sheetId]).partCellIds[this.animIndex][this.animFrameIndex];
            frameFlags = this.flags ^ sprite.partFlags[this.animIndex][this.animFrameIndex];
         }
         // A sheet with no hitbox table reports 0 boxes and falls through to the whole-frame
         // rectangle below.
         if (sprite.extraFlags == null) {
            this.hitboxCount = 0;
         } else {
            this.hitboxCount = sprite.extraFlags[frame];
         }
         if (this.hitboxCount > 0) {
            for (int i = this.hitboxCount - 1; i >= 0; i--) {
               // Stored offsets are added to the position as they are; frameFlags only affects the
               // fallback full-frame box.
               this.collideBoxes[i][0] = this.posX + (sprite.extraOffX[frame][i] << 10);
               this.collideBoxes[i][1] = this.posY + (sprite.extraOffY[frame][i] << 10);
               this.collideBoxes[i][2] = this.collideBoxes[i][0] + (sprite.extraW[frame][i] << 10);
               this.collideBoxes[i][3] = this.collideBoxes[i][1] + (sprite.extraH[frame][i] << 10);
               this.collideBoxes[i][4] = sprite.extraKinds[frame][i];
            }
         } else {
            //没有碰撞盒时用整帧大小
            this.hitboxCount = 1;
            if ((sprite.flags & 0x1000) == 0) {
               if ((frameFlags & 1) == 0) {
                  this.collideBoxes[0][0] = this.posX - (sprite.xs8[frame] << 10);
               } else {
                  this.collideBoxes[0][0] = this.posX - (sprite.width[frame] - sprite.xs8[frame] << 10);
               }
            } else if ((frameFlags & 1) == 0) {
               this.collideBoxes[0][0] = this.posX - (sprite.xs16[frame] << 10);
            } else {
               this.collideBoxes[0][0] = this.posX - (sprite.width[frame] - sprite.xs16[frame] << 10);
            }
            if ((sprite.flags & 0x2000) == 0) {
               this.collideBoxes[0][1] = this.posY - (sprite.ys8[frame] << 10);
            } else {
               this.collideBoxes[0][1] = this.posY - (sprite.ys16[frame] << 10);
            }
            this.collideBoxes[0][2] = this.collideBoxes[0][0] + (sprite.width[frame] << 10);
            this.collideBoxes[0][3] = this.collideBoxes[0][1] + (sprite.height[frame] << 10);
            this.collideBoxes[0][4] = 0;
         }
         return this.collideBoxes;
      }
      return this.collideBoxes;
   }

   /**
    * Camera rectangle test with inclusive edges: a box that only touches the screen border still
    * counts as in view.
    */
   final boolean isInView() {
      int[] box;
      if ((box = this.getBounds())[3] < Level.cameraY) {
         return false;
      }
      if (box[1] > Level.cameraY + (GameCanvas.canvasHeight << 10)) {
         return false;
      }
      if (box[0] > Level.cameraX + (GameCanvas.canvasWidth << 10)) {
         return false;
      }
      if (box[2] < Level.cameraX) {
         return false;
      }
      return true;
   }

   /**
    * Vertical test against the camera, but horizontal test against 0 to Level.worldW in world
    * coordinates, so any horizontal position inside that width passes wherever the camera is.
    */
   final boolean isOnScreenRow() {
      int[] box;
      if ((box = this.getBounds())[1] > Level.cameraY + (GameCanvas.canvasHeight << 10)) {
         return false;
      }
      if (box[3] < Level.cameraY) {
         return false;
      }
      if (box[0] > Level.worldW) {
         return false;
      }
      if (box[2] < 0) {
         return false;
      }
      return true;
   }

   /**
    * Same test as isOnScreenRow, but the top edge is allowed 2048 units (2 pixels) above the
    * camera.
    */
   final boolean isOnScreenRowLoose() {
      int[] box;
      if ((box = this.getBounds())[1] > Level.cameraY + (GameCanvas.canvasHeight << 10)) {
         return false;
      }
      if (box[3] < Level.cameraY - 2048) {
         return false;
      }
      if (box[0] > Level.worldW) {
         return false;
      }
      if (box[2] < 0) {
         return false;
      }
      return true;
   }

   /**
    * 是否位于屏幕区域
    *
    * @return 包围盒两角都在屏幕内
    */
   final boolean isFullyInView() {
      // The camera rectangle is convex, so having both the top-left and bottom-right corners
      // inside means the whole box is inside.
      int[] box = this.getBounds();
      this.screenBox[0][0] = Level.cameraX;
      this.screenBox[0][1] = Level.cameraY;
      this.screenBox[0][2] = Level.cameraX + (GameCanvas.canvasWidth << 10);
      this.screenBox[0][3] = Level.cameraY + (GameCanvas.canvasHeight << 10);
      if (pointInBoxes(box[0], box[1], this.screenBox, 1) && pointInBoxes(box[2], box[3], this.screenBox, 1)) {
         return true;
      }
      return false;
   }

   /**
    * Refreshes the hitboxes if dirty, then tests them with inclusive edges.
    */
   final boolean containsPoint(int x, int y) {
      return pointInBoxes(x, y, this.getHitboxes(), this.hitboxCount);
   }

   /**
    * 碰撞判断，第一个盒子依次下移三次
    */
   static boolean overlapsWithDrop(int[][] boxes, int count, int[][] others, int otherCount) {
      // Tests only the first box, at vertical offsets of 0, 12 and 24 pixels (12288 is 12 << 10),
      // against each box in others; the count argument is not read, and horizontal edges are never
      // shifted.
      for (int step = 0; step < 3; step++) {
         for (int i = 0; i < 1; i++) {
            // Stops at the first row in others whose optional fifth value is not 0, so only the
            // leading untyped boxes can collide.
            for (int j = 0; j < otherCount && (others[j].length <= 4 || others[j][4] == 0); j++) {
               boolean hit = true;
               if (boxes[i][3] + step * 12288 < others[j][1]) {
                  hit = false;
               }
               if (boxes[i][1] + step * 12288 > others[j][3]) {
                  hit = false;
               }
               if (boxes[i][2] < others[j][0]) {
                  hit = false;
               }
               if (boxes[i][0] > others[j][2]) {
                  hit = false;
               }
               if (hit) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * Inclusive overlap test on every pair; both loops stop at the first row typed other than 0.
    * Example: [0,0,10,10] and [10,5,20,15] share the edge x = 10 and count as overlapping.
    */
   static boolean boxesOverlap(int[][] boxes, int count, int[][] others, int otherCount) {
      for (int i = 0; i < count && (boxes[i].length <= 4 || boxes[i][4] == 0); i++) {
         for (int j = 0; j < otherCount && (others[j].length <= 4 || others[j][4] == 0); j++) {
            boolean hit = true;
            if (boxes[i][3] < others[j][1]) {
               hit = false;
            }
            if (boxes[i][1] > others[j][3]) {
               hit = false;
            }
            if (boxes[i][2] < others[j][0]) {
               hit = false;
            }
            if (boxes[i][0] > others[j][2]) {
               hit = false;
            }
            if (hit) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * 判断坐标是否在包围盒里面
    *
    * @param x     点的X坐标
    * @param y     点的Y坐标
    * @param boxes 包围盒数组
    * @param count 数组的长度
    * @return 是否在包围盒里面
    */
   private static boolean pointInBoxes(int x, int y, int[][] boxes, int count) {
      // Scans from the last box to the first and returns on the first box that contains the point;
      // points on an edge count as inside.
      for (int i = count - 1; i >= 0; i--) {
         boolean inside = true;
         if (x < boxes[i][0]) {
            inside = false;
         }
         if (x > boxes[i][2]) {
            inside = false;
         }
         if (y < boxes[i][1]) {
            inside = false;
         }
         if (y > boxes[i][3]) {
            inside = false;
         }
         if (inside) {
            return true;
         }
      }
      return false;
   }

   /**
    * Linear search over Level.actors up to actorCount only; returns null when no actor has the id,
    * including actors held only in Level.pendingAdds.
    */
   private static Actor findByReactId(int id) {
      for (int i = 0; i < Level.actorCount; i++) {
         Actor actor;
         if ((actor = Level.actors[i]) != null && actor.reactId == id) {
            return actor;
         }
      }
      return null;
   }

   /**
    * True for any type below 100 except a type 50 combatant whose params[2] is 0 or less; trigger
    * types are never live, so starting a cutscene does not freeze triggers.
    */
   private boolean isLiveActor() {
      if (this.typeId < 100 && (this.typeId != 50 || this.params[2] > 0)) {
         return true;
      }
      return false;
   }

   static void setPlayer(BattleScene player) {
      Actor.player = player;
   }

   /**
    * Inclusive overlap of two closed ranges: [0,5] and [5,9] overlap, [0,4] and [5,9] do not.
    */
   static boolean rangesOverlap(int min1, int max1, int min2, int max2) {
      if (min2 <= max1 && max2 >= min1) {
         return true;
      }
      return false;
   }

   /**
    * Restarts the animation only when the index really changes, so calling it every update with
    * the same value does not reset playback. On a change, frame 0's shift is applied through
    * applyFrameOffset.
    */
   final void setAnimIndex(int index) {
      //玩家朝左时使用另一组动画
      if (this.typeId == 0 && !BattleScene.facingRight) {
         // Example: the player facing left asking for 3 gets 14, and the equality check below
         // compares against the adjusted value.
         index += 11;
      }
      if (index == this.animIndex) {
         return;
      }
      this.animIndex = (short) index;
      this.animFrameIndex = 0;
      this.frameTick = 0;
      this.animFinished = false;
      this.applyFrameOffset();
   }

   /**
    * Applies the current frame's shift from the sheet, turned into fixed point. On frame 0 the
    * accumulated offsets are cleared first, so frameOffsetX and frameOffsetY always hold the total
    * shift of the current cycle. update calls this after every frame change.
    */
   final void applyFrameOffset() {
      Sprite2 sprite = GameCanvas.sprites[this.sheetId];
      if (this.animFrameIndex == 0) {
         this.frameOffsetX = 0;
         this.frameOffsetY = 0;
      }
      int dx = sprite.partOffX[this.animIndex][this.animFrameIndex] << 10;
      // Mirrored actors move the opposite way: a 3 pixel shift with bit 1 set gives dx = -3072.
      if ((this.flags & 1) != 0) {
         dx = -dx;
      }
      int dy = sprite.partOffY[this.animIndex][this.animFrameIndex] << 10;
      if ((this.flags & 2) != 0) {
         dy = -dy;
      }
      // With flag 0x1000 the shift is only accumulated and drawSprite applies it at draw time, so
      // the logical position stays fixed.
      if ((this.flags & 0x1000) == 0) {
         this.posX += dx;
         this.posY += dy;
      }
      this.frameOffsetX += dx;
      this.frameOffsetY += dy;
   }

   /**
    * 动画是否刚播放完一轮
    */
   final boolean checkAnimLastTime() {
      // True when the animation has just wrapped: update clears animLastTime on the wrap, and the
      // next tick of a timed frame raises it again, so this holds for one update. A zero-delay
      // frame keeps it true on every update.
      if (this.animLastTime == 0 && this.animFinished) {
         return true;
      }
      return false;
   }

   /**
    * 绘画精灵
    *
    * @param graphics 画布
    */
   final void drawSprite(Graphics graphics) {
      // Negative sheets are not drawable; this also covers the -1 set by the default constructor.
      if (this.sheetId < 0) {
         return;
      }
      // Fixed point to screen pixels; the arithmetic shift rounds negative values down, so actors
      // left of or above the camera get negative coordinates.
      int screenX = this.posX - Level.cameraX >> 10;
      int screenY = this.posY - Level.cameraY >> 10;
      if ((this.flags & 0x1000) != 0) {
         screenX += this.frameOffsetX >> 10;
         screenY += this.frameOffsetY >> 10;
      }
      GameCanvas.sprites[this.sheetId].drawPart(graphics, this.animIndex, this.animFrameIndex, screenX, screenY, this.flags);
   }

   /**
    * 绘画演员
    *
    * @param graphics 画布
    */
   final void draw(Graphics graphics) {
      //隐藏
      if ((this.flags & 0x100) != 0) {
         return;
      }
      // Rendering dispatched by type; types 55 and 56 draw nothing, and type 1 in state 8 draws
      // nothing.
      switch (this.typeId) {
         case 0:
            ((BattleScene) this).renderScene(graphics);
            return;
         case 1:
            // Ally states 1 and 11 draw the motion effect at the actor; state 11 skips the sprite;
            // the marker overlay is drawn only when markers are on and the state is none of 1, 8,
            // 9, 10 and 11.
            if (this.params[0] != 8) {
               if (11 == this.params[0] || 1 == this.params[0]) {
                  this.motionEffect.setPosition(this.posX - Level.cameraX >> 10, this.posY - Level.cameraY >> 10);
                  this.motionEffect.draw(graphics);
               }
               if (11 != this.params[0]) {
                  this.drawSprite(graphics);
               }
               if (Level.showMarkers && 1 != this.params[0] && 11 != this.params[0] && 8 != this.params[0] && 9 != this.params[0] && 10 != this.params[0]) {
                  this.overlayEffect.setPosition(this.posX - Level.cameraX >> 10, this.posY - Level.cameraY >> 10);
                  this.overlayEffect.draw(graphics);
                  return;
               }
            }
            break;
         case 2:
            this.drawSprite(graphics);
            return;
         case 40: {
            //视差分层绘制
            int x = this.posX - Level.cameraX >> 10;
            int y = this.posY - Level.cameraY >> 10;
            if ((this.flags & 0x1000) != 0) {
               x += this.frameOffsetX >> 10;
               y += this.frameOffsetY >> 10;
            }
            int layerX = x + 15 * (x - GameCanvas.canvasWidth / 2) / GameCanvas.canvasWidth;
            int layerY = y + 15 * (y - GameCanvas.canvasHeight / 2) / GameCanvas.canvasHeight;
            // Draws from the last module down to module 0, so module 0 ends on top.
            for (int layer = GameCanvas.sprites[this.sheetId].groupCount - 1; layer >= 0; layer--) {
               if (layer < GameCanvas.sprites[this.sheetId].groupCount - 1) {
                  Sprite2 sprite = GameCanvas.sprites[this.sheetId];
                  int last = GameCanvas.sprites[this.sheetId].groupCount - 1;
                  int widthDiff = sprite.width[last] - GameCanvas.sprites[this.sheetId].width[layer];
                  int heightDiff = sprite.height[last] - GameCanvas.sprites[this.sheetId].height[layer];
                  // Earlier modules shift by twice their size difference from the last module; a
                  // width difference of 10 with x 180 on a 240 wide screen gives 20 * 60 / 240 = 5
                  // pixels.
                  layerX = x + (widthDiff << 1) * (x - GameCanvas.canvasWidth / 2) / GameCanvas.canvasWidth;
                  layerY = y + (heightDiff << 1) * (y - GameCanvas.canvasHeight / 2) / GameCanvas.canvasHeight;
               }
               GameCanvas.sprites[this.sheetId].drawPart(graphics, layer, layerX, layerY, this.flags);
            }
            return;
         }
         case 50:
         case 51: {
            Combatant combatant = (Combatant) this;
            if (combatant.params[0] != 33 || 16 == combatant.params[1] || 17 == combatant.params[1]) {
               combatant.drawSprite(graphics);
            }
            // Lock-on corners for ground units without a parent, drawn at the corners of the last
            // hitbox with modules 6 to 9 of sheet 29; hitboxCount is at least 1 after getHitboxes,
            // so the index is valid.
            if (combatant.isHostile() && combatant.params[0] != 34 && null == combatant.parent && 13 != combatant.params[1]) {
               //自动瞄准外圈
               int[][] boxes = combatant.getHitboxes();
               int[] box = boxes[combatant.hitboxCount - 1];
               GameCanvas.sprites[29].drawPart(graphics, 6, box[0] - Level.cameraX >> 10, box[1] - Level.cameraY >> 10, 0);
               GameCanvas.sprites[29].drawPart(graphics, 7, box[2] - Level.cameraX >> 10, box[1] - Level.cameraY >> 10, 0);
               GameCanvas.sprites[29].drawPart(graphics, 9, box[0] - Level.cameraX >> 10, box[3] - Level.cameraY >> 10, 0);
               GameCanvas.sprites[29].drawPart(graphics, 8, box[2] - Level.cameraX >> 10, box[3] - Level.cameraY >> 10, 0);
               if (Level.currentStage != 9) {
                  int[][] playerBoxes = player.getBounds2();
                  int[][] enemyBoxes = combatant.getHitboxes();
                  int enemyBoxCount = combatant.hitboxCount;
                  //闪烁自动锁定效果
                  if ((Level.gameMode == 0 || Level.gameMode == 5) && !BattleScene.facingRight && !BattleScene.autoPilot && GameCanvas.tickCount % 4 < 2 && boxesOverlap(playerBoxes, 1, enemyBoxes, enemyBoxCount)) {
                     GameCanvas.sprites[29].drawPart(graphics, 10, box[0] - Level.cameraX >> 10, box[1] - Level.cameraY >> 10, 0);
                     GameCanvas.sprites[29].drawPart(graphics, 11, box[2] - Level.cameraX >> 10, box[1] - Level.cameraY >> 10, 0);
                     GameCanvas.sprites[29].drawPart(graphics, 13, box[0] - Level.cameraX >> 10, box[3] - Level.cameraY >> 10, 0);
                     GameCanvas.sprites[29].drawPart(graphics, 12, box[2] - Level.cameraX >> 10, box[3] - Level.cameraY >> 10, 0);
                  }
               }
            }
            switch (combatant.params[1]) {
               case 12: {
                  // Places the weapon effect at the top-left corner of the last hitbox.
                  int[][] boxes = combatant.getHitboxes();
                  int x = boxes[combatant.hitboxCount - 1][0];
                  int y = boxes[combatant.hitboxCount - 1][1];
                  combatant.weaponEffect.setPosition(x - Level.cameraX >> 10, y - Level.cameraY >> 10);
                  combatant.weaponEffect.draw(graphics);
                  break;
               }
               case 13:
                  if (4 == Level.gameMode && !BattleScene.autoPilot && 90 == GameCanvas.gameState) {
                     combatant.drawOverlay(graphics);
                  }
                  break;
               case 21:
               case 22:
               case 24:
                  if (combatant.weaponEffect != null) {
                     combatant.weaponEffect.draw(graphics);
                  }
                  break;
               case 25: {
                  combatant.motionEffect.setPosition(combatant.posX - Level.cameraX >> 10, combatant.posY - Level.cameraY >> 10);
                  if (6 == Level.gameMode && 34 != combatant.params[0] && 1 != combatant.params[0] && 33 != combatant.params[0]) {
                     // Multiplying by 10 and dividing by 225 is dividing by 22.5, giving one of 16
                     // directions: an angle of 90 gives direction 4.
                     int direction = combatant.params[10] * 10 / 225;
                     // The animation is changed from inside draw, so drawing affects this
                     // combatant's animation state.
                     combatant.setAnimIndex(direction);
                     int centerX = (combatant.posX - Level.cameraX >> 10) + GameCanvas.sprites[combatant.sheetId].partOffX[combatant.animIndex][combatant.animFrameIndex];
                     int centerY = (combatant.posY - Level.cameraY >> 10) + GameCanvas.sprites[combatant.sheetId].partOffY[combatant.animIndex][combatant.animFrameIndex];
                     //BOSS攻击扇形区域
                     graphics.setColor(26486);
                     // Sweep arc of radius 46 pixels covering 240 degrees; direction 4 starts it
                     // at (248 - 88) % 360 = 160.
                     graphics.fillArc(centerX - 46, centerY - 46, 92, 92, (248 - direction * 22) % 360, 240);
                     if (90 == GameCanvas.gameState) {
                        combatant.drawOverlay(graphics);
                     }
                  }
                  break;
               }
               case 28: {
                  if (1 != combatant.params[0] && 33 != combatant.params[0]) {
                     combatant.weaponEffect.draw(graphics);
                     //开始画激光
                     int beamX = 0;
                     int beamY = 0;
                     Sprite2 sprite;
                     // The laser is laid out from the weapon effect's current frame, using its
                     // typed hitboxes.
                     short frame = (sprite = combatant.weaponEffect.sheet).partCellIds[combatant.weaponEffect.animIndex][combatant.weaponEffect.step];
                     // Scanning backwards and breaking on the first type 3 box picks the
                     // highest-index muzzle. GameCanvas.cos and sin results are divided by 1000,
                     // so they are treated as values scaled by 1000, and params[9] is the beam
                     // length in pixels along angle params[10]. If no type 3 box exists, the beam
                     // end stays at 0, 0.
                     for (int i = sprite.extraFlags[frame] - 1; i >= 0; i--) {
                        //炮口的序号
                        if (3 == sprite.extraKinds[frame][i]) {
                           beamX = (combatant.posX - Level.cameraX >> 10) + sprite.extraOffX[frame][i] + combatant.params[9] * GameCanvas.sinTable(combatant.params[10]) / 1000;
                           beamY = (combatant.posY - Level.cameraY >> 10) + sprite.extraOffY[frame][i] + combatant.params[9] * GameCanvas.sinDegrees(combatant.params[10]) / 1000;
                           break;
                        }
                     }
                     int baseX = combatant.posX - Level.cameraX >> 10;
                     int baseY = combatant.posY - Level.cameraY >> 10;
                     for (int index = sprite.extraFlags[frame] - 1; index >= 0; index--) {
                        switch (sprite.extraKinds[frame][index]) {
                           case 2:
                              // Type 2 boxes draw a line to 12 pixels beside the beam end, on the
                              // left when the box offset is negative, and not at all while the
                              // weapon animation is 2.
                              if (2 != combatant.weaponEffect.animIndex) {
                                 int xResult = baseX + sprite.extraOffX[frame][index];
                                 int yResult = baseY + sprite.extraOffY[frame][index];
                                 graphics.setColor(11206827);
                                 if (sprite.extraOffX[frame][index] < 0) {
                                    graphics.drawLine(xResult, yResult, beamX - 12, beamY);
                                    break;
                                 }
                                 graphics.drawLine(xResult, yResult, beamX + 12, beamY);
                              }
                              break;
                           case 3: {
                              int xResult = baseX + sprite.extraOffX[frame][index];
                              int yResult = baseY + sprite.extraOffY[frame][index];
                              // Weapon animation 2 draws a thick beam from several offset lines,
                              // with a white core drawn last on top.
                              if (2 == combatant.weaponEffect.animIndex) {
                                 //狙击准星效果
                                 graphics.setColor(7329279);
                                 graphics.drawLine(xResult, yResult, beamX, beamY);
                                 graphics.drawLine(xResult, yResult, beamX, beamY);
                                 graphics.drawLine(xResult, yResult - 2, beamX, beamY - 2);
                                 graphics.drawLine(xResult, yResult + 2, beamX, beamY + 2);
                                 graphics.drawLine(xResult - 2, yResult, beamX - 2, beamY);
                                 graphics.drawLine(xResult + 2, yResult, beamX + 2, beamY);
                                 graphics.setColor(11862015);
                                 graphics.drawLine(xResult, yResult + 1, beamX, beamY + 1);
                                 graphics.drawLine(xResult, yResult - 1, beamX, beamY - 1);
                                 graphics.drawLine(xResult + 1, yResult, beamX + 1, beamY);
                                 graphics.drawLine(xResult - 1, yResult, beamX - 1, beamY);
                                 graphics.setColor(16777215);
                                 graphics.drawLine(xResult, yResult, beamX, beamY);
                              }
                              // Also draws a line to every bullet whose targetActor is this
                              // combatant and whose params[0] is 0 and params[6] is 2.
                              for (int i = 0; i < Level.escortCount; i++) {
                                 Actor bullet = Level.escorts[i];
                                 if (null != bullet && combatant == bullet.targetActor && 0 == bullet.params[0] && 2 == bullet.params[6]) {
                                    int bulletX = bullet.posX - Level.cameraX >> 10;
                                    int bulletY = bullet.posY - Level.cameraY >> 10;
                                    graphics.setColor(7329279);
                                    graphics.drawLine(xResult, yResult, bulletX, bulletY);
                                 }
                              }
                              break;
                           }
                           default:
                              break;
                        }
                     }
                     //激光发出的球
                     graphics.setColor(16711680);
                     graphics.drawArc(beamX - 12, beamY - 12, 24, 24, 0, 360);
                  }
                  break;
               }
               default:
                  break;
            }
            if (combatant.animPlayerOn) {
               combatant.motionEffect.draw(graphics);
            }
            // Children are drawn here only for behaviours 4, 5, 8, 19 and 29 while the parent is
            // not in states 1, 33 or 34, because such children are not in the level lists.
            if (this.params[1] != 4 && this.params[1] != 5 && this.params[1] != 8 && this.params[1] != 29 && this.params[1] != 19 || this.params[0] == 1
                  || this.params[0] == 33 || this.params[0] == 34 || null == this.children) {
               break;
            }
            for (int i = 0; i < this.children.length; i++) {
               if (this.children[i] != null) {
                  this.children[i].draw(graphics);
               }
            }
            return;
         }
         case 55:
         case 56:
            return;
         case 60: {
            if (this.params[0] == 1) {
               //画绳子
               int fromX = this.targetActor.posX - Level.cameraX >> 10;
               int fromY = this.targetActor.posY + (GameCanvas.sprites[15].height[0] / 2 << 10) - Level.cameraY >> 10;
               int toX = this.posX - Level.cameraX >> 10;
               int toY = this.posY - Level.cameraY >> 10;
               this.motionEffect.setPosition(this.posX - Level.cameraX >> 10, this.posY - Level.cameraY >> 10);
               graphics.setColor(2763306);
               graphics.drawLine(fromX, fromY, toX, toY);
               graphics.setColor(5197647);
               graphics.drawLine(fromX - 1, fromY, toX - 1, toY);
               graphics.drawLine(fromX + 1, fromY, toX + 1, toY);
               if (this.params[1] == 0 && this.params[2] != 1) {
                  this.motionEffect.draw(graphics);
               }
            }
            this.drawSprite(graphics);
            return;
         }
         case 70:
            // Projectile kinds 0 to 6 all draw their sprite; any other kind draws nothing.
            switch (this.params[1]) {
               case 0:
               case 1:
               case 4:
               case 5:
                  this.drawSprite(graphics);
                  return;
               case 2:
               case 3:
               case 6:
                  this.drawSprite(graphics);
                  break;
               default:
                  break;
            }
            return;
         case 71:
            // The reticle is drawn only when facing right with a target, and in tutorial mode only
            // once tutorialStep has bit 2 set.
            if (BattleScene.facingRight && null != this.targetActor && (!Level.tutorialMode || (Level.tutorialStep & 2) != 0)) {
               if (this.targetActor != null) {
                  int x = this.posX - Level.cameraX >> 10;
                  int y = this.posY - Level.cameraY >> 10;
                  if (this.params[1] > 0) {
                     //锁定框收缩
                     int spread = this.params[1] * (5 >= this.params[1] ? 5 : this.params[1]) * 12 / 16;
                     GameCanvas.sprites[29].drawPart(graphics, 0, x - spread, y - spread, 0);
                     GameCanvas.sprites[29].drawPart(graphics, 1, x + spread, y - spread, 0);
                     GameCanvas.sprites[29].drawPart(graphics, 3, x - spread, y + spread, 0);
                     GameCanvas.sprites[29].drawPart(graphics, 2, x + spread, y + spread, 0);
                     return;
                  }
                  // Once locked, modules 4 and 5 alternate, with module 4 shown for 2 of every 6
                  // frames.
                  if (Level.frameCounter % 6 > 3) {
                     GameCanvas.sprites[29].drawPart(graphics, 4, x, y, 0);
                     return;
                  }
                  GameCanvas.sprites[29].drawPart(graphics, 5, x, y, 0);
               }
               return;
            }
            break;
         case 120:
            // Until the trigger has fired, two animated markers are drawn at x 24 and canvasWidth
            // - 24, 12 pixels below the trigger's top, using animation 0 or 1 by facing.
            if ((this.flags & 0x800) == 0) {
               int y = (this.posY - Level.cameraY >> 10) + 12;
               int rightX = GameCanvas.canvasWidth - 24;
               int anim;
               if (BattleScene.facingRight) {
                  anim = 0;
               } else {
                  anim = 1;
               }
               GameCanvas.sprites[33].drawPart(graphics, anim, Level.frameCounter % GameCanvas.sprites[33].partCellCounts[anim], 24, y, 0);
               GameCanvas.sprites[33].drawPart(graphics, anim, Level.frameCounter % GameCanvas.sprites[33].partCellCounts[anim], rightX, y, 0);
               return;
            }
            break;
         default:
            this.drawSprite(graphics);
            break;
      }
   }

   /**
    * Per-frame order: frozen check, early tutorial triggers, off-screen culling, recording
    * lastPosY, cutscene freeze, animation advance, typed behaviour, and finally marking both
    * caches dirty.
    */
   final void update() {
      // Flag 0x200 is set when a cutscene starts and cleared by cutscene events and at its end.
      if ((this.flags & 0x200) != 0) {
         return;
      }
      boolean cutsceneRunning = cutsceneIndex != -1;
      int[] viewBox;
      // In tutorial mode, once a combatant or a type 119 trigger is within the camera's vertical
      // span (top margin 6144, i.e. 6 pixels), every type 100 trigger below it fires.
      if (Level.tutorialMode && (50 == this.typeId || 119 == this.typeId) && (viewBox = this.getBounds())[3] > Level.cameraY - 6144 && viewBox[1] < Level.cameraY + (GameCanvas.canvasHeight << 10)) {
         for (int i = Level.actorCount - 1; i >= 0; i--) {
            Actor actor = Level.actors[i];
            if (null != actor && 100 == actor.typeId && actor.posY > this.posY) {
               actor.activateTrigger();
            }
         }
      }
      // In section 1 only actors in view update, except type 50 combatants in states 1 and 34.
      if (1 == Level.gameMode && !this.isInView() && (this.typeId != 50 || this.params[0] != 1 && this.params[0] != 34)) {
         return;
      }
      // Elsewhere, when no cutscene runs, an actor out of view is skipped unless it is exempt: the
      // player, explosions, rope actors, projectiles, the reticle, allies, bombers, trigger types
      // 108, 109 and 119, spawners with a nonzero params[0], type 51 on the loose screen row, and
      // combatants that are on the loose row, activated (params[4] nonzero), using one of the
      // listed behaviours, or dying.
      if (1 != Level.gameMode && !cutsceneRunning && this.typeId != 15 && this.typeId != 16 && this.typeId != 0 && this.typeId != 60
            && (this.typeId != 51 || !this.isOnScreenRowLoose())
            && (this.typeId != 50 || !this.isOnScreenRowLoose() && 0 == this.params[4] && this.params[1] != 12 && this.params[1] != 23
            && this.params[1] != 15 && this.params[1] != 13 && this.params[1] != 29 && this.params[1] != 20
            && (this.params[1] != 9 || 1 != this.params[0]) && (this.params[1] != 28 || 1 != this.params[0])
            && 1 != this.params[0] && 33 != this.params[0])
            && (this.typeId != 55 || this.params[0] == 0) && (this.typeId != 56 || this.params[0] == 0)
            && this.typeId != 70 && this.typeId != 71 && this.typeId != 1 && this.typeId != 119 && this.typeId != 2
            && this.typeId != 109 && this.typeId != 108 && !this.isInView()) {
         return;
      }
      // Recorded before any movement so the camera-pinning formulas use this update's starting
      // height.
      this.lastPosY = this.posY;
      //剧情进行中，除剧情触发器外只计时
      if (cutsceneIndex != -1 && this.typeId != 100) {
         this.scriptMoveTime--;
         return;
      }
      // Cutscene event 3 clears this bit and may set it again from its own argument.
      this.flags |= 0x4000;
      if (this.sheetId >= 0) {
         Sprite2 sprite;
         short delay;
         // A zero delay holds the frame: the animation counts as finished and the frame never
         // advances.
         if ((delay = (sprite = GameCanvas.sprites[this.sheetId]).partIndex[this.animIndex][this.animFrameIndex]) == 0) {
            this.animLastTime = 0;
            this.animFinished = true;
         } else {
            this.animLastTime++;
            this.frameTick++;
            // Example: with delay 3 the frame advances on every third update; after the last frame
            // it wraps to 0, animFinished is set and checkAnimLastTime turns true.
            if (this.frameTick >= delay) {
               this.frameTick = 0;
               this.animFrameIndex++;
               if (this.animFrameIndex >= sprite.partCellCounts[this.animIndex]) {
                  this.animFinished = true;
                  this.animLastTime = 0;
                  this.animFrameIndex = 0;
                  this.frameTick = 0;
               }
               // Runs on every frame change, including the wrap to frame 0, which clears the
               // accumulated offsets.
               this.applyFrameOffset();
            }
         }
      }
      typeSwitch:
      switch (this.typeId) {
         case 0:
            ((BattleScene) this).isHostile();
            break;
         case 1:
            ((BattleScene) this).updateAi();
            break;
         case 2: {
            // Bomber: rises 10 pixels (10240) per update. While it is above params[1] plus a
            // quarter of the view height and params[2] is positive, it drops three bombs each
            // update, at its centre and a third of sheet 1's width to each side.
            int width = GameCanvas.sprites[1].width[0] << 10;
            this.posY -= 10240;
            // & ~0x3ff clears the low 10 bits, rounding the quarter height down to a whole pixel.
            if (this.posY < this.params[1] + (Level.camOffset / 4 & ~0x3ff) && this.params[2] > 0) {
               Actor missile;
               (missile = new Actor(70, this.posX, this.posY, 8, 4, 2)).setAnimIndex(27);
               Level.addActor(missile);
               missile.params[0] = 0;
               // Each bomb gets speed 5760 (5.625 pixels per update) in params[2] and the height
               // where it bursts in params[3].
               missile.params[3] = this.posY - (Level.camOffset / 4 & ~0x3ff);
               missile.params[2] = 5760;
               Actor leftMissile;
               (leftMissile = new Actor(70, this.posX - width / 3, this.posY, 8, 4, 2)).setAnimIndex(27);
               Level.addActor(leftMissile);
               leftMissile.params[0] = 0;
               leftMissile.params[3] = this.posY - (Level.camOffset / 4 & ~0x3ff);
               leftMissile.params[2] = 5760;
               Actor rightMissile;
               (rightMissile = new Actor(70, this.posX + width / 3, this.posY, 8, 4, 2)).setAnimIndex(27);
               Level.addActor(rightMissile);
               rightMissile.params[0] = 0;
               rightMissile.params[3] = this.posY - (Level.camOffset / 4 & ~0x3ff);
               rightMissile.params[2] = 5760;
               // params[2] falls by 3 per salvo, so a starting value of 6 gives two salvos and 7
               // gives three.
               this.params[2] -= 3;
               BattleScene.chargeTimer = 6;
               if (null != markerActor) {
                  markerActor.removeFlag = true;
                  markerActor = null;
               }
            }
            // Removed once it passes the top of the world.
            if (this.posY < 0) {
               this.removeFlag = true;
            }
            break;
         }
         case 15:
         case 16:
            // The explosion ends when its animation wraps; params[0] is set to 1 as it is removed.
            if (this.checkAnimLastTime()) {
               this.removeFlag = true;
               this.params[0] = 1;
               explosionActive = false;
            }
            break;
         case 50:
         case 51: {
            Combatant enemy;
            // params[11] counts down when positive. Below -26 it waits until the enemy is fully
            // visible, then jumps to -20 with params[13] pointing toward the screen centre, and
            // climbs back to 0 over the next 20 updates.
            if ((enemy = (Combatant) this).params[11] > 0) {
               enemy.params[11]--;
            } else if (enemy.params[11] < 0) {
               if (enemy.params[11] < -26) {
                  if (enemy.isFullyInView()) {
                     enemy.params[11] = -20;
                     enemy.params[13] = enemy.posX > Level.cameraX + (GameCanvas.canvasWidth << 10) / 2 ? -1 : 1;
                  }
               } else {
                  enemy.params[11]++;
               }
            }
            // params[13] reverses once the enemy is 24 pixels past the screen centre, so it swings
            // between the two limits.
            if (enemy.params[13] < 0 && enemy.posX < Level.cameraX + (GameCanvas.canvasWidth / 2 - 24 << 10)) {
               enemy.params[13] = 1;
            } else if (enemy.params[13] > 0 && enemy.posX > Level.cameraX + (GameCanvas.canvasWidth / 2 + 24 << 10)) {
               enemy.params[13] = -1;
            }
            // Reset every update; the branches below set it when the motion effect should be
            // drawn.
            enemy.animPlayerOn = false;
            // Only top-level combatants place their motion effect, usually half of module 0's
            // height below the position.
            if (enemy.parent == null) {
               if (enemy.params[1] != 16 && enemy.params[1] != 17) {
                  if (enemy.params[0] != 1 && enemy.params[0] != 33) {
                     if (34 == enemy.params[0]) {
                        if (25 == enemy.params[1]) {
                           enemy.animPlayerOn = true;
                           enemy.motionEffect.setPosition(enemy.posX - Level.cameraX >> 10, (enemy.posY - Level.cameraY >> 10) + GameCanvas.sprites[enemy.sheetId].height[0] / 2);
                           enemy.motionEffect.syncPosition();
                        }
                        if (29 == enemy.params[1]) {
                           enemy.animPlayerOn = true;
                           enemy.motionEffect.setPosition(enemy.posX - Level.cameraX >> 10, enemy.posY - Level.cameraY >> 10);
                           enemy.motionEffect.syncPosition();
                        }
                     } else {
                        // Combatants not in states 1, 33 or 34 keep the effect on animation 1 and
                        // update it without drawing it.
                        enemy.motionEffect.setAnim((short) 1);
                        if (14 == enemy.params[1]) {
                           enemy.motionEffect.setPosition(enemy.posX - Level.cameraX >> 10, enemy.posY - Level.cameraY >> 10);
                        } else {
                           enemy.motionEffect.setPosition(enemy.posX - Level.cameraX >> 10, (enemy.posY - Level.cameraY >> 10) + GameCanvas.sprites[enemy.sheetId].height[0] / 2);
                        }
                        enemy.motionEffect.syncPosition();
                     }
                  } else if (8 == enemy.params[1]) {
                     enemy.animPlayerOn = true;
                     enemy.motionEffect.setPosition(enemy.posX - Level.cameraX >> 10, (enemy.posY - Level.cameraY >> 10) + GameCanvas.sprites[enemy.sheetId].getCellHeight(enemy.animIndex, enemy.animFrameIndex) / 2);
                     enemy.motionEffect.syncPosition();
                  } else {
                     enemy.animPlayerOn = true;
                     enemy.motionEffect.setPosition(enemy.posX - Level.cameraX >> 10, (enemy.posY - Level.cameraY >> 10) + GameCanvas.sprites[enemy.sheetId].height[0] / 2);
                     enemy.motionEffect.syncPosition();
                  }
               } else if (enemy.params[0] == 27) {
                  if (null != enemy.motionEffect) {
                     enemy.animPlayerOn = true;
                     enemy.motionEffect.setPosition(enemy.posX - Level.cameraX >> 10, (enemy.posY - Level.cameraY >> 10) + GameCanvas.sprites[enemy.sheetId].height[0] / 2);
                     enemy.motionEffect.syncPosition();
                  }
               } else {
                  enemy.motionEffect.setPosition(enemy.posX - Level.cameraX >> 10, (enemy.posY - Level.cameraY >> 10) + GameCanvas.sprites[enemy.sheetId].height[0] / 2);
                  enemy.motionEffect.syncPosition();
                  if (enemy.params[0] == 1 || enemy.params[0] == 33) {
                     enemy.animPlayerOn = true;
                  }
               }
            }
            //获得自动锁定效果
            if (Level.currentStage != 9 && !Level.lockedOn && enemy.isHostile() && enemy.params[0] != 34 && null == enemy.parent && 13 != enemy.params[1]
                  && (Level.gameMode == 0 || Level.gameMode == 5) && !BattleScene.facingRight && !BattleScene.autoPilot) {
               // Level.lockedOn is only ever set here, never cleared, and the test is skipped once
               // it is set.
               int[][] playerBoxes = player.getBounds2();
               int[][] enemyBoxes = enemy.getHitboxes();
               if (boxesOverlap(playerBoxes, 1, enemyBoxes, enemy.hitboxCount)) {
                  Level.lockedOn = true;
               }
            }
            deathBlock:
            {
               // States 1 and 2 break out of this switch into the dying code below; state 33 jumps
               // past that code to the final removal check; states 12, 27 and 34 and the default
               // case leave the whole type switch.
               switch (enemy.params[0]) {
                  case 1:
                     break;
                  case 2:
                     // When the animation wraps, the combatant is taken out of the first of the
                     // ten Level.escorts slots that holds it.
                     if (enemy.checkAnimLastTime()) {
                        for (int i = 9; i >= 0; i--) {
                           if (enemy == Level.escorts[i]) {
                              Level.escorts[i] = null;
                              break;
                           }
                        }
                     }
                     break;
                  case 12: {
                     // Behaviour 6 with params[8] set stays at a fixed screen height during this
                     // state.
                     if (enemy.params[1] == 6 && enemy.params[8] != 0) {
                        enemy.posY = Level.cameraY + enemy.lastPosY - Level.prevCamY;
                     }
                     if (enemy.checkAnimLastTime()) {
                        enemy.setState(0);
                        break typeSwitch;
                     }
                     if (enemy.params[1] == 6 && enemy.params[8] != 0) {
                        Sprite2 sprite = GameCanvas.sprites[enemy.sheetId];
                        // The attack starts on the middle frame: an 8-frame animation starts it on
                        // frame 4.
                        if (sprite.partCellCounts[enemy.animIndex] / 2 == enemy.animFrameIndex) {
                           enemy.startAttack();
                        }
                     }
                     break typeSwitch;
                  }
                  case 27:
                     // When the motion effect ends, the actor switches to animation 17 and drops
                     // the effect.
                     if (null != enemy.motionEffect && enemy.motionEffect.isFinished()) {
                        enemy.setAnimIndex(17);
                        enemy.motionEffect = null;
                        enemy.animPlayerOn = false;
                     }
                     break typeSwitch;
                  case 33:
                     break deathBlock;
                  case 34:
                     // Final states: behaviours 8 and 19 are removed when the animation wraps; 25
                     // and 29 loop their effect animation; 29 also sets finalPhase and clears the
                     // section once below the screen with no pending enemies.
                     switch (enemy.params[1]) {
                        case 8:
                        case 19:
                           if (enemy.checkAnimLastTime()) {
                              enemy.removeFlag = true;
                           }
                           break;
                        case 25:
                           if (enemy.motionEffect.isFinished()) {
                              enemy.motionEffect.setAnim((short) 11);
                           }
                           break;
                        case 29:
                           Combatant.finalPhase = true;
                           if (enemy.motionEffect.isFinished()) {
                              enemy.motionEffect.setAnim((short) 10);
                           }
                           if (enemy.posY > Level.cameraY + (GameCanvas.canvasHeight << 10) && !Level.gameOver && Level.pendingEnemies <= 0) {
                              Level.pendingEnd = true;
                           }
                           break;
                        default:
                           break;
                     }
                     break typeSwitch;
                  default:
                     // The attack countdown params[6] runs only for behaviours not in this list,
                     // and only in sections 0, 5 and 6.
                     if (enemy.params[1] != 4 && enemy.params[1] != 12 && enemy.params[1] != 13 && enemy.params[1] != 28
                           && (enemy.params[1] != 25 || !BattleScene.autoPilot) && enemy.params[1] != 5 && enemy.params[1] != 8
                           && enemy.params[1] != 29 && enemy.params[1] != 19 && enemy.params[1] != 21 && enemy.params[1] != 22
                           && enemy.params[1] != 16 && (0 == Level.gameMode || 5 == Level.gameMode || 6 == Level.gameMode)) {
                        enemy.params[6]--;
                        // An attack needs the countdown at or below 0, the enemy inside the map
                        // horizontally, fewer than 4 active attackers, and the player less than
                        // one screen height below the enemy; until all hold, the countdown keeps
                        // falling.
                        if (enemy.params[6] <= 0 && enemy.posX > 0 && enemy.posX < Level.worldW && Level.kind45Count < 4
                              && player.posY - enemy.posY >> 10 < GameCanvas.canvasHeight) {
                           if (enemy.params[1] == 6 && enemy.params[8] != 0) {
                              // Behaviour 6 with params[8] set enters state 12 only once its
                              // position is at least a third of its frame height below the camera
                              // top.
                              if (Level.cameraY + (GameCanvas.sprites[enemy.sheetId].getCellHeight(enemy.animIndex, enemy.animFrameIndex) << 10) / 3 <= enemy.posY) {
                                 enemy.setState(12);
                              }
                           } else {
                              enemy.startAttack();
                           }
                        }
                     }
                     switch (enemy.params[1]) {
                        case 0:
                           // Straight flight along angle params[8] at speed params[5] in fixed
                           // point per update.
                           enemy.posY += GameCanvas.sinDegrees(enemy.params[8]) * enemy.params[5] / 1000;
                           enemy.posX += GameCanvas.sinTable(enemy.params[8]) * enemy.params[5] / 1000;
                           break;
                        case 1:
                        case 18:
                           // Descends by params[5] each update and moves to the next path point
                           // once below the current one's height; the index stops at the last
                           // point.
                           enemy.posY += enemy.params[5];
                           if (enemy.waypointIndex < enemy.waypointX.length) {
                              if (enemy.posY > enemy.waypointY[enemy.waypointIndex] && (enemy.params[1] == 1 || enemy.params[1] == 18)
                                    && enemy.waypointIndex + 1 < enemy.waypointX.length) {
                                 enemy.waypointIndex++;
                              }
                              // Moves one speed step right while more than one step left of the
                              // point, one step left while more than one step right, and otherwise
                              // holds, with states 5 and 6 switching to their arrival states 7 and
                              // 8.
                              if (enemy.posX < enemy.waypointX[enemy.waypointIndex] - enemy.params[5]
                                    && enemy.posX < enemy.waypointX[enemy.waypointIndex] + enemy.params[5]) {
                                 if (enemy.params[0] == 0 || enemy.params[0] == 5) {
                                    enemy.setState(4);
                                 }
                                 enemy.posX += enemy.params[5];
                              } else if (enemy.posX > enemy.waypointX[enemy.waypointIndex] - enemy.params[5]
                                    && enemy.posX > enemy.waypointX[enemy.waypointIndex] + enemy.params[5]) {
                                 if (enemy.params[0] == 0 || enemy.params[0] == 6) {
                                    enemy.setState(3);
                                 }
                                 enemy.posX -= enemy.params[5];
                              } else {
                                 if (enemy.params[0] == 5) {
                                    enemy.setState(7);
                                 }
                                 if (enemy.params[0] == 6) {
                                    enemy.setState(8);
                                 }
                              }
                           }
                           enemy.move();
                           break;
                        case 2:
                           // Aims at the player while inside the visible rows and enters state 9
                           // once below them.
                           enemy.posY += enemy.params[5];
                           if (enemy.posY > Level.cameraY && enemy.posY < Level.cameraY + Level.camOffset) {
                              enemy.aimAtPlayer();
                           } else if (enemy.posY > Level.cameraY + Level.camOffset) {
                              enemy.setState(9);
                           }
                           enemy.move();
                           break;
                        case 4: {
                           // The child is pinned to the top-left corner of the second-to-last
                           // hitbox, so this behaviour needs at least two boxes and a child array.
                           int[][] boxes = enemy.getHitboxes();
                           int x = boxes[enemy.hitboxCount - 2][0];
                           int y = boxes[enemy.hitboxCount - 2][1];
                           enemy.children[0].posX = x;
                           enemy.children[0].posY = y;
                           enemy.children[0].update();
                           break;
                        }
                        case 5: {
                           if (2 != enemy.params[4]) {
                              enemy.updateAttack();
                           }
                           int[][] boxes = enemy.getHitboxes();
                           int x = boxes[enemy.hitboxCount - 2][0];
                           int y = boxes[enemy.hitboxCount - 2][1];
                           enemy.children[0].posX = x;
                           enemy.children[0].posY = y;
                           enemy.children[0].update();
                           break;
                        }
                        case 6:
                           enemy.updateHeading();
                           enemy.aimAtPlayer();
                           enemy.move();
                           break;
                        case 8:
                        case 29: {
                           // Behaviour 29 stays centred horizontally, plays the warning sound once
                           // when it comes into view, and stops 30 pixels (30720) below the camera
                           // top, after which it is pinned to the screen and its caches are marked
                           // dirty.
                           if (2 != enemy.params[4] && 29 == enemy.params[1]) {
                              if (enemy.isOnScreenRow() && !Combatant.warningShown) {
                                 Renderer.stopAllSounds();
                                 Renderer.requestSound(32768, -1);
                                 Combatant.warningShown = true;
                              }
                              enemy.posX = Level.worldW / 2;
                              if (enemy.posY > Level.cameraY + 30720) {
                                 Combatant.bossArrived = true;
                                 enemy.posY = Level.cameraY + enemy.lastPosY - Level.prevCamY;
                                 enemy.boundsDirty = true;
                                 enemy.collideBoxesDirty = true;
                              }
                           }
                           int[][] boxes = enemy.getHitboxes();
                           int count = enemy.hitboxCount;
                           for (int i = 0; i < enemy.children.length; i++) {
                              if (enemy.children[i] != null) {
                                 // Children with behaviour 21 are moved into the level list and
                                 // released; the others take boxes counting down from the
                                 // second-to-last, so with six boxes child 0 uses box 4 and child
                                 // 1 box 3.
                                 if (enemy.children[i].params[1] == 21) {
                                    Level.addActor(enemy.children[i]);
                                    enemy.children[i] = null;
                                 } else {
                                    enemy.children[i].posX = boxes[count - 2 - i][0];
                                    enemy.children[i].posY = boxes[count - 2 - i][1];
                                    enemy.children[i].update();
                                 }
                              }
                           }
                           break;
                        }
                        case 9:
                           if (enemy.isOnScreenRow() && !Combatant.warningShown) {
                              Renderer.stopAllSounds();
                              Renderer.requestSound(32768, -1);
                              Combatant.warningShown = true;
                           }
                           enemy.updateHeading();
                           enemy.aimAtPlayer();
                           enemy.move();
                           if (enemy.children != null) {
                              for (int i = 0; i < enemy.children.length; i++) {
                                 if (enemy.children[i] != null) {
                                    short frame = GameCanvas.sprites[enemy.sheetId].partCellIds[enemy.animIndex][enemy.animFrameIndex];
                                    int frameFlags = enemy.flags ^ GameCanvas.sprites[enemy.sheetId].partFlags[enemy.animIndex][enemy.animFrameIndex];
                                    // Each child sits on the sheet's attach point i for the
                                    // current frame, with the frame's mirroring applied.
                                    short attach = GameCanvas.sprites[enemy.sheetId].cellIds[frame][i];
                                    int dx = GameCanvas.sprites[enemy.sheetId].computePartX(attach, frame, i, 0, frameFlags);
                                    int dy = GameCanvas.sprites[enemy.sheetId].computeCellY(attach, frame, i, 0, frameFlags);
                                    enemy.children[i].posX = enemy.posX + (dx << 10);
                                    enemy.children[i].posY = enemy.posY + (dy << 10);
                                    enemy.children[i].update();
                                 }
                              }
                           }
                           break;
                        case 12: {
                           if (35 == enemy.params[0]) {
                              // State 35 flies up at five times its speed and is removed a full
                              // screen above the camera.
                              enemy.posY -= 5 * enemy.params[5];
                              if (enemy.posY < Level.cameraY - (GameCanvas.canvasHeight << 10)) {
                                 enemy.removeFlag = true;
                              }
                           } else if (3 != Level.gameMode) {
                              enemy.posX = Level.worldW / 2;
                           } else if (BattleScene.autoPilot) {
                              enemy.posY -= 5 * enemy.params[5];
                              enemy.moveHorizontally(0);
                              enemy.move();
                              if (!enemy.isInView()) {
                                 Level.gameMode = 0;
                                 BattleScene.autoPilot = false;
                                 enemy.params[0] = 35;
                              }
                           } else {
                              //随机上下移动
                              if (enemy.params[10] > 0) {
                                 enemy.params[10]--;
                              } else {
                                 // Every 5 to 30 updates the vertical direction is re-rolled from
                                 // 0 to 100: below 6 gives -1 (6 chances in 101), above 94 gives
                                 // +1, anything else 0.
                                 enemy.params[10] = 5 + (GameCanvas.random.nextInt() & 0x7fffffff) % 26;
                                 int roll;
                                 if ((roll = 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 101) < 6) {
                                    enemy.params[6] = -1;
                                 } else if (roll > 94) {
                                    enemy.params[6] = 1;
                                 } else {
                                    enemy.params[6] = 0;
                                 }
                              }
                              // The step is dir*2304 - 1152: up 3456 for -1 and down 1152 for +1.
                              // Direction 0, or a step that would leave the band from 12 pixels
                              // below the camera top to 36 pixels above the frame's bottom limit,
                              // pins the enemy to its screen height instead.
                              if (0 != enemy.params[6] * 2304
                                    && enemy.posY - 1152 + enemy.params[6] * 2304 > Level.cameraY + 12288
                                    && enemy.posY - 1152 + enemy.params[6] * 2304 < Level.cameraY
                                    + (GameCanvas.canvasHeight - GameCanvas.sprites[enemy.sheetId].getCellHeight(enemy.animIndex, enemy.animFrameIndex) << 10) - 36864) {
                                 enemy.posY += enemy.params[6] * 2304 - 1152;
                              } else {
                                 enemy.posY = Level.cameraY + enemy.lastPosY - Level.prevCamY;
                              }
                              //随机左右移动
                              if (enemy.params[9] > 0) {
                                 enemy.params[9]--;
                              } else {
                                 enemy.params[9] = 5 + (GameCanvas.random.nextInt() & 0x7fffffff) % 26;
                                 int roll;
                                 // Horizontal rolls go left below 13 and right above 87, but turn
                                 // back when within 48 pixels of the map edge measured from half
                                 // of sheet 15's width.
                                 if ((roll = 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 101) < 13) {
                                    enemy.params[8] = -1;
                                    if (enemy.posX - (GameCanvas.sprites[15].width[0] / 2 << 10) < 0 + 49152) {
                                       enemy.params[8] = 1;
                                    }
                                 } else if (roll > 87) {
                                    enemy.params[8] = 1;
                                    if (enemy.posX + (GameCanvas.sprites[15].width[0] / 2 << 10) > Level.worldW - 49152) {
                                       enemy.params[8] = -1;
                                    }
                                 } else {
                                    enemy.params[8] = 0;
                                 }
                              }
                              enemy.moveHorizontally(enemy.params[8]);
                              enemy.move();
                           }
                           int[][] boxes = enemy.getHitboxes();
                           // The weapon effect follows the last hitbox's top-left corner.
                           int x = boxes[enemy.hitboxCount - 1][0];
                           int y = boxes[enemy.hitboxCount - 1][1];
                           enemy.weaponEffect.setPosition(x - Level.cameraX >> 10, y - Level.cameraY >> 10);
                           enemy.weaponEffect.syncPosition();
                           break;
                        }
                        case 13: {
                           if (4 != Level.gameMode) {
                              if (BattleScene.autoPilot) {
                                 // During a transition, when the player is within 216 pixels
                                 // (221184) of the map bottom the enemy is parked two screens
                                 // below the camera; otherwise, once more than 1.5 screens below,
                                 // it is pulled up to one screen plus a frame height below.
                                 if (player.posY > Level.worldH - 221184) {
                                    enemy.posY = Level.cameraY + 2 * (GameCanvas.canvasHeight << 10);
                                 } else if (enemy.posY > Level.cameraY + 3 * (GameCanvas.canvasHeight << 10) / 2) {
                                    enemy.posY = Level.cameraY + (GameCanvas.canvasHeight << 10) + (GameCanvas.sprites[17].getCellHeight(17, 0) << 10);
                                 }
                              } else if (windActive) {
                                 // params[6] holds last update's Y, so with wind the X shifts by
                                 // the Y change: Y falling from 100000 to 98976 moves X left by
                                 // 1024, one pixel.
                                 enemy.posX -= enemy.params[6] - enemy.posY;
                              }
                              enemy.params[6] = enemy.posY;
                              break;
                           }
                           enemy.params[6] = enemy.posY;
                           if (BattleScene.autoPilot) {
                              // In section 4 during a transition the enemy is removed once out of
                              // view, ending the transition and resetting the section to 0.
                              if (!enemy.isInView()) {
                                 Level.gameMode = 0;
                                 BattleScene.autoPilot = false;
                                 enemy.removeFlag = true;
                              }
                              break;
                           }
                           enemy.updateBoss();
                           break;
                        }
                        case 14: {
                           //沿路点转向飞行
                           enemy.posX += enemy.params[5] * GameCanvas.sinTable(enemy.params[8]) / 1000;
                           enemy.posY += enemy.params[5] * GameCanvas.sinDegrees(enemy.params[8]) / 1000;
                           if (enemy.waypointIndex >= 0) {
                              if (0 == enemy.params[9]) {
                                 // The bearing to the current point is snapped down to a multiple
                                 // of 22; a difference of more than 90 and less than 270 degrees
                                 // from params[10] means the point has been passed, so the next
                                 // one is taken, or -1 after the last.
                                 int angle = GameCanvas.atanDegrees(enemy.waypointX[enemy.waypointIndex] - enemy.posX >> 10,
                                       enemy.waypointY[enemy.waypointIndex] - enemy.posY >> 10) % 360;
                                 int heading;
                                 if (((heading = angle / 22 * 22 % 360) - enemy.params[10] > 0 ? heading - enemy.params[10]
                                       : -(heading - enemy.params[10])) > 90 && (heading - enemy.params[10] > 0
                                       ? heading - enemy.params[10] : -(heading - enemy.params[10])) < 270) {
                                    enemy.waypointIndex++;
                                    if (enemy.waypointIndex >= enemy.waypointX.length) {
                                       enemy.waypointIndex = -1;
                                    } else {
                                       int nextHeading = GameCanvas.atanDegrees(enemy.waypointX[enemy.waypointIndex] - enemy.posX, enemy.waypointY[enemy.waypointIndex] - enemy.posY)
                                             / 22 * 22 % 360;
                                       enemy.params[10] = nextHeading;
                                    }
                                 }
                                 // Heading params[8] turns 22 degrees toward the bearing, taking
                                 // the shorter way round 360, then params[9] waits 4 updates
                                 // before the next turn. Example: heading 44 toward 88 becomes 66
                                 // and animation 13.
                                 if (heading != enemy.params[8]) {
                                    if ((heading - enemy.params[8] > 0 ? heading - enemy.params[8] : -(heading - enemy.params[8])) < 180) {
                                       if (heading > enemy.params[8]) {
                                          enemy.params[8] = enemy.params[8] + 22;
                                       } else {
                                          enemy.params[8] = enemy.params[8] - 22;
                                       }
                                    } else if (heading < enemy.params[8]) {
                                       enemy.params[8] = (enemy.params[8] + 22) % 360;
                                    } else {
                                       enemy.params[8] = (enemy.params[8] - 22 + 360) % 360;
                                    }
                                    enemy.setAnimIndex(10 + enemy.params[8] / 22);
                                    enemy.params[9] = 4;
                                 }
                              } else {
                                 enemy.params[9]--;
                              }
                           }
                           break;
                        }
                        case 15:
                           enemy.followPath();
                           break;
                        case 16:
                        case 17:
                           aimBlock:
                           {
                              // Turrets aim only while inside the visible rows, outside section 4
                              // and not during a transition into section 4; in section 1 they aim
                              // at the parent's current path point and skip aiming when there is
                              // none.
                              if (enemy.posY > Level.cameraY && enemy.posY < Level.cameraY + Level.camOffset && 4 != Level.gameMode
                                    && (!BattleScene.autoPilot || 4 != BattleScene.menuState)) {
                                 if (16 != enemy.params[1] || 0 == enemy.params[14]) {
                                    int angle;
                                    if (Level.gameMode == 1) {
                                       if (enemy.parent == null || enemy.parent.waypointIndex == -1) {
                                          break aimBlock;
                                       }
                                       angle = GameCanvas.atanDegrees(enemy.parent.waypointX[enemy.parent.waypointIndex] - enemy.posX >> 10,
                                             enemy.parent.waypointY[enemy.parent.waypointIndex] - enemy.posY >> 10) % 360;
                                    } else {
                                       angle = GameCanvas.atanDegrees(player.posX - enemy.posX >> 10, player.posY - enemy.posY >> 10) % 360;
                                    }
                                    int remainder = angle % 22;
                                    int roundUp;
                                    if (remainder > 22) {
                                       roundUp = 1;
                                    } else {
                                       roundUp = 0;
                                    }
                                    //判断转向的
                                    int direction;
                                    // Sixteen directions from angle / 22: an angle of 355 gives
                                    // 16, which wraps to 0 except in state 1.
                                    if ((direction = 0 + angle / 22 + roundUp) == 16 && enemy.params[0] != 1) {
                                       direction = 0;
                                    }
                                    enemy.setAnimIndex(direction);
                                 }
                              }
                           }
                           if (enemy.params[1] == 16 && enemy.canFire() && 1 != Level.gameMode && 4 != Level.gameMode
                                 && (!BattleScene.autoPilot || 4 != BattleScene.menuState)) {
                              enemy.shoot();
                           }
                           break;
                        case 19:
                           if (2 != enemy.params[4]) {
                              // With a negative first path height, the attack and screen pinning
                              // run only after bossArrived and before finalPhase, and the child
                              // stops updating once finalPhase is set. The child is pinned to the
                              // fourth box from the end, so four hitboxes are needed.
                              if (null != enemy.waypointY && enemy.waypointY[0] < 0) {
                                 if (Combatant.bossArrived && !Combatant.finalPhase) {
                                    enemy.updateAttack();
                                    enemy.posY = Level.cameraY + enemy.lastPosY - Level.prevCamY;
                                 }
                                 int[][] boxes = enemy.getHitboxes();
                                 int count = enemy.hitboxCount;
                                 enemy.children[0].posX = boxes[count - 4][0];
                                 enemy.children[0].posY = boxes[count - 4][1];
                                 if (!Combatant.finalPhase) {
                                    enemy.children[0].update();
                                 }
                              } else {
                                 enemy.updateAttack();
                                 int[][] boxes = enemy.getHitboxes();
                                 int count = enemy.hitboxCount;
                                 enemy.children[0].posX = boxes[count - 4][0];
                                 enemy.children[0].posY = boxes[count - 4][1];
                                 enemy.children[0].update();
                              }
                           }
                           break;
                        case 20:
                           switch (enemy.params[0]) {
                              case 23:
                                 // States 23 and 24 move right or left at twice the speed;
                                 // crossing the current point's X starts loop state 25 or 26 and
                                 // advances the path, and the enemy is removed 36 pixels beyond
                                 // the map edge.
                                 enemy.posX += 2 * enemy.params[5];
                                 if (enemy.waypointIndex >= 0 && enemy.posX > enemy.waypointX[enemy.waypointIndex]) {
                                    enemy.setState(25);
                                    enemy.waypointIndex++;
                                    if (enemy.waypointIndex >= enemy.waypointX.length) {
                                       enemy.waypointIndex = -1;
                                    }
                                 }
                                 if (enemy.posX > Level.worldW + 36864) {
                                    enemy.removeFlag = true;
                                 }
                                 break;
                              case 24:
                                 enemy.posX -= 2 * enemy.params[5];
                                 if (enemy.waypointIndex >= 0 && enemy.posX < enemy.waypointX[enemy.waypointIndex]) {
                                    enemy.setState(26);
                                    enemy.waypointIndex++;
                                    if (enemy.waypointIndex >= enemy.waypointX.length) {
                                       enemy.waypointIndex = -1;
                                    }
                                 }
                                 if (enemy.posX < 0 - 36864) {
                                    enemy.removeFlag = true;
                                 }
                                 break;
                              case 25: {
                                 if (enemy.checkAnimLastTime()) {
                                    enemy.setState(24);
                                    break;
                                 }
                                 // The loop heading is 360 - frame * 22.5, so frame 4 heads at
                                 // 270; movement is five times the speed along it. When the loop
                                 // animation wraps, the enemy switches to the opposite direction
                                 // state.
                                 int angle = 360 - enemy.animFrameIndex * 225 / 10;
                                 enemy.posX += 5 * enemy.params[5] * GameCanvas.sinTable(angle) / 1000;
                                 enemy.posY += 5 * enemy.params[5] * GameCanvas.sinDegrees(angle) / 1000;
                                 break;
                              }
                              case 26: {
                                 if (enemy.checkAnimLastTime()) {
                                    enemy.setState(23);
                                    break;
                                 }
                                 int angle = 180 + enemy.animFrameIndex * 225 / 10;
                                 enemy.posX += 5 * enemy.params[5] * GameCanvas.sinTable(angle) / 1000;
                                 enemy.posY += 5 * enemy.params[5] * GameCanvas.sinDegrees(angle) / 1000;
                                 break;
                              }
                              default:
                                 break;
                           }
                           break;
                        case 21:
                           switch (enemy.params[0]) {
                              case 30: {
                                 short frame = GameCanvas.sprites[enemy.sheetId].partCellIds[enemy.animIndex][enemy.animFrameIndex];
                                 int frameFlags = enemy.flags ^ GameCanvas.sprites[enemy.sheetId].partFlags[enemy.animIndex][enemy.animFrameIndex];
                                 short attach = GameCanvas.sprites[enemy.sheetId].cellIds[frame][0];
                                 int dx = GameCanvas.sprites[enemy.sheetId].computePartX(attach, frame, 0, 0, frameFlags);
                                 int dy = GameCanvas.sprites[enemy.sheetId].computeCellY(attach, frame, 0, 0, frameFlags);
                                 // The weapon effect is placed at attach point 0 of the current
                                 // frame.
                                 enemy.weaponEffect.setPosition(enemy.posX + (dx << 10) - Level.cameraX >> 10,
                                       enemy.posY + (dy << 10) - Level.cameraY >> 10);
                                 enemy.weaponEffect.syncPosition();
                                 break;
                              }
                              default:
                                 break;
                           }
                           break;
                        case 22:
                        case 24: {
                           if (35 == enemy.params[0]) {
                              // Retreating turrets move away from the nearer side at twice the
                              // speed and are removed 24 pixels past the view width.
                              if (enemy.posX < Level.worldW / 2) {
                                 enemy.posX -= enemy.params[5] << 1;
                              } else {
                                 enemy.posX += enemy.params[5] << 1;
                              }
                              if (enemy.posX < -24576 || enemy.posX > Level.worldW + 24576) {
                                 enemy.removeFlag = true;
                              }
                           } else {
                              enemy.updateHeading();
                              enemy.aimAtPlayer();
                              enemy.move();
                           }
                           if (retreatAll && 1 != enemy.params[0] && 33 != enemy.params[0]) {
                              enemy.params[0] = 35;
                           }
                           int angle = GameCanvas.atanDegrees(player.posX - enemy.posX >> 10, player.posY - enemy.posY >> 10);
                           // Faces the player in 16 directions (angle * 10 / 225), then places the
                           // weapon effect at attach point 0.
                           enemy.setAnimIndex(angle * 10 / 225);
                           short frame = GameCanvas.sprites[enemy.sheetId].partCellIds[enemy.animIndex][enemy.animFrameIndex];
                           int frameFlags = enemy.flags ^ GameCanvas.sprites[enemy.sheetId].partFlags[enemy.animIndex][enemy.animFrameIndex];
                           short attach = GameCanvas.sprites[enemy.sheetId].cellIds[frame][0];
                           int dx = GameCanvas.sprites[enemy.sheetId].computePartX(attach, frame, 0, 0, frameFlags);
                           int dy = GameCanvas.sprites[enemy.sheetId].computeCellY(attach, frame, 0, 0, frameFlags);
                           enemy.weaponEffect.setPosition(enemy.posX + (dx << 10) - Level.cameraX >> 10, enemy.posY + (dy << 10) - Level.cameraY >> 10);
                           enemy.weaponEffect.syncPosition();
                           // params[9] at 0 or below counts down to -10, where state 0 reloads it
                           // to 10; positive values below 10 count down toward 0.
                           if (enemy.params[9] <= 0) {
                              if (enemy.params[9] > -10) {
                                 enemy.params[9]--;
                              }
                              if (enemy.params[0] == 0 && enemy.params[9] <= -10) {
                                 enemy.params[9] = 10;
                              }
                           } else if (enemy.params[9] < 10) {
                              enemy.params[9]--;
                           }
                           if (22 == enemy.params[1]) {
                              // Behaviour 22 carries its child on its own position and lets the
                              // child fire under the same section and transition limits as
                              // turrets.
                              enemy.children[0].posX = enemy.posX;
                              enemy.children[0].posY = enemy.posY;
                              if (((Combatant) enemy.children[0]).canFire() && 1 != Level.gameMode && 4 != Level.gameMode
                                    && (!BattleScene.autoPilot || 4 != BattleScene.menuState)) {
                                 ((Combatant) enemy.children[0]).shoot();
                              }
                           }
                           break;
                        }
                        case 23:
                           enemy.followPath();
                           break;
                        case 25: {
                           if (6 == Level.gameMode && 90 == GameCanvas.gameState && !Combatant.alertShown) {
                              Renderer.stopAllSounds();
                              Renderer.requestSound(32775, -1);
                              Combatant.alertShown = true;
                           }
                           int previousAngle = enemy.params[8];
                           if (34 != enemy.params[0]) {
                              enemy.posX = Level.worldW / 2;
                              if (6 == Level.gameMode) {
                                 // The rotation direction flips with a chance of 9 in 1001 per
                                 // update, and params[10] turns by three times params[5] each
                                 // update.
                                 if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 1001 < 9) {
                                    enemy.params[5] = -enemy.params[5];
                                 }
                                 enemy.params[10] = (360 + enemy.params[10] + 3 * enemy.params[5]) % 360;
                                 enemy.updateBoss();
                                 // Unwraps the previous angle across 0/360: previous 358 with
                                 // current 2 becomes -2, giving a sweep of 4.
                                 if (enemy.params[8] < 90 && previousAngle > 270) {
                                    previousAngle -= 360;
                                 }
                                 if (enemy.params[8] > 270 && previousAngle < 90) {
                                    previousAngle += 360;
                                 }
                                 //判断玩家是否在扫射范围内
                                 int sweep = enemy.params[8] - previousAngle;
                                 int current = enemy.params[8];
                                 if (BattleScene.heading < 90 && enemy.params[8] > 270) {
                                    current = enemy.params[8] - 360;
                                 }
                                 if (BattleScene.heading > 270 && enemy.params[8] < 90) {
                                    current = enemy.params[8] + 360;
                                 }
                                 int previous = current - sweep;
                                 int low = current;
                                 int high = current;
                                 if (enemy.params[8] > previous) {
                                    low = previous;
                                 } else {
                                    high = previous;
                                 }
                                 // The player is hit when their heading is within 6 degrees of
                                 // either end of this update's sweep or between them, but only
                                 // while params[14] exceeds 96 and pauseTimer is 0; pauseTimer
                                 // then blocks hits for 6 updates.
                                 if ((current - 6 <= BattleScene.heading && current + 6 >= BattleScene.heading
                                       || previous - 6 <= BattleScene.heading && previous + 6 >= BattleScene.heading
                                       || low <= BattleScene.heading && high >= BattleScene.heading)
                                       && enemy.params[14] > 96 && 0 == BattleScene.pauseTimer) {
                                    BattleScene.pauseTimer = 6;
                                    BattleScene.applyDamage(25);
                                 }
                                 if (BattleScene.pauseTimer > 0) {
                                    BattleScene.pauseTimer--;
                                 }
                              }
                           }
                           break;
                        }
                        case 26:
                        case 27:
                           enemy.updateMovement();
                           break;
                        case 28:
                           // The warning sound plays once, when the enemy's frame, less its bottom
                           // 36 pixels, reaches below the camera top.
                           if (enemy.posY + (GameCanvas.sprites[enemy.sheetId].getCellHeight(enemy.animIndex, enemy.animFrameIndex) - 36 << 10) > Level.cameraY && !Combatant.warningShown) {
                              Renderer.stopAllSounds();
                              Renderer.requestSound(32768, -1);
                              Combatant.warningShown = true;
                           }
                           enemy.updateDescent();
                           break;
                        default:
                           break;
                     }
                     break typeSwitch;
               }
               //死亡动画
               switch (enemy.params[1]) {
                  // Behaviours 9 and 28 shake by 768 units each update and from frame 4 drift
                  // along 22 degrees at 3456 per update; leaving the map or dropping below the
                  // screen shakes the screen and removes them.
                  case 9:
                  case 28:
                     if (Level.frameCounter % 2 == 0) {
                        enemy.posX -= 768;
                     } else {
                        enemy.posX += 768;
                     }
                     if (enemy.animFrameIndex >= 4) {
                        enemy.posX += GameCanvas.sinTable(22) * 3456 / 1000;
                        enemy.posY += GameCanvas.sinDegrees(22) * 3456 / 1000;
                     }
                     if (enemy.posX > Level.worldW + 36864 || enemy.posY > Level.cameraY + (GameCanvas.canvasHeight << 10)) {
                        Level.shakeTime = 30;
                        Level.shaking = true;
                        enemy.removeFlag = true;
                     }
                     if (enemy.motionEffect.isFinished()) {
                        if (28 == enemy.params[1]) {
                           enemy.motionEffect.setAnim((short) 8);
                        } else if (9 == enemy.params[1]) {
                           enemy.motionEffect.setAnim((short) 9);
                        }
                     }
                     enemy.motionEffect.setPosition(enemy.posX - Level.cameraX >> 10, enemy.posY - Level.cameraY >> 10);
                     break;
                  default:
                     // The score popup shows params[3] with a plus sign, two thirds of a height
                     // below the position; it is skipped in tutorial mode and, for behaviour 25,
                     // while a message is on screen.
                     if ((enemy.checkAnimLastTime() || enemy.motionEffect.isFinished()) && !Level.tutorialMode && (25 != enemy.params[1] || GameCanvas.flashTicks == 0)) {
                        //显示得分
                        short[] text = Renderer.parseText(new StringBuffer().append("+").append(enemy.params[3]).toString());
                        Sprite2 sprite = GameCanvas.sprites[enemy.sheetId];
                        int offset = (sprite.height[enemy.animFrameIndex] << 1) / 3 << 10;
                        GameCanvas.addBullet(text, 0, enemy.posX >> 10, enemy.posY + offset >> 10);
                     }
                     if (enemy.checkAnimLastTime()) {
                        // On the animation wrap the combatant moves to state 33, except behaviour
                        // 25, which moves to state 34 and clears the section.
                        if (25 != enemy.params[1]) {
                           enemy.setState(33);
                           break;
                        }
                        enemy.setState(34);
                        Level.pendingEnd = true;
                     }
                     break;
               }
            }
            switch (enemy.params[1]) {
               case 9:
               case 28:
                  break;
               default:
                  // Reached by dying combatants: once the motion effect ends they are removed,
                  // behaviours 19 and 8 move to state 34 instead, and behaviours 9, 25, 28 and 29
                  // also clear the section; this needs motionEffect to be non-null.
                  if (enemy.motionEffect.isFinished() && 25 != enemy.params[1]) {
                     if (19 != enemy.params[1] && 8 != enemy.params[1]) {
                        enemy.removeFlag = true;
                     } else {
                        enemy.setState(34);
                     }
                     if (enemy.params[1] == 9 || enemy.params[1] == 25 || 28 == enemy.params[1] || 29 == enemy.params[1]) {
                        Level.pendingEnd = true;
                     }
                  }
                  break;
            }
            break;
         }
         case 55:
         case 56: {
            //敌人刷怪点
            Actor spawner = (Combatant) this;
            // params[15] is the number of spawns left; at 0 the spawner deactivates and removes
            // itself.
            if (0 == spawner.params[15]) {
               spawner.params[0] = 0;
               spawner.removeFlag = true;
               break;
            }
            switch (spawner.typeId) {
               case 55: {
                  int[] spawnBox;
                  // Type 55 is held (params[0] = 2) while its box lies between one screen above
                  // the camera and the screen bottom inside the view width; when it leaves that
                  // zone a held spawner returns to state 1.
                  if (((spawnBox = spawner.getBounds())[1] > Level.cameraY + (GameCanvas.canvasHeight << 10) ? 0
                        : spawnBox[3] < Level.cameraY - (GameCanvas.canvasHeight << 10) ? 0 : spawnBox[0] > Level.worldW ? 0 : spawnBox[2] < 0 ? 0 : 1) != 0) {
                     spawner.params[0] = 2;
                     break typeSwitch;
                  }
                  if (2 == spawner.params[0]) {
                     spawner.params[0] = 1;
                  }
                  break;
               }
               default:
                  break;
            }
            if (1 == spawner.params[0] && spawner.params[15] > 0) {
               // params[18] is the delay before the next spawn and is reloaded from params[16];
               // with params[16] 30 a spawn happens every 31 updates. Tutorial mode does not use
               // up the count.
               if (spawner.params[18] > 0) {
                  spawner.params[18]--;
                  break;
               }
               if (!Level.tutorialMode) {
                  spawner.params[15]--;
               }
               spawner.params[18] = spawner.params[16];
               Combatant spawned = new Combatant(50, spawner.posX, spawner.posY, spawner.sheetId, spawner.teamId, spawner.params[1]);
               // The clone copies params 0 to 14, is marked active with params[4] = 1 so culling
               // leaves it alone, and shares the spawner's path arrays.
               for (int i = 14; i >= 0; i--) {
                  spawned.params[i] = spawner.params[i];
               }
               spawned.params[4] = 1;
               spawned.waypointX = spawner.waypointX;
               spawned.waypointY = spawner.waypointY;
               spawned.waypointExtra = spawner.waypointExtra;
               spawned.waypointIndex = spawner.waypointIndex;
               switch (spawner.params[1]) {
                  case 20:
                     // Behaviour 20 starts moving right from the left half of the view and left
                     // from the right half.
                     if (spawned.posX < Level.worldW / 2) {
                        spawned.setState(23);
                        break;
                     }
                     spawned.setState(24);
                     break;
                  default:
                     spawned.params[0] = 0;
                     spawned.setAnimIndex(spawner.animIndex);
                     break;
               }
               if (null != spawner.children) {
                  spawned.children = new Actor[spawner.children.length];
                  for (int i = 0; i < spawned.children.length; i++) {
                     // Children are copied with their params, type 50 ones as combatants, and
                     // parent is pointed at the new combatant.
                     spawned.children[i] = 50 == spawner.children[i].typeId
                           ? new Combatant(spawner.children[i].typeId, spawner.children[i].posX, spawner.children[i].posY, spawner.children[i].sheetId,
                           spawner.children[i].teamId, spawner.children[i].params[1])
                           : new Actor(spawner.children[i].typeId, spawner.children[i].posX, spawner.children[i].posY, spawner.children[i].sheetId,
                           spawner.children[i].teamId, spawner.children[i].params[1]);
                     spawned.children[i].parent = spawned;
                     for (int j = spawner.children[i].params.length - 1; j >= 0; j--) {
                        spawned.children[i].params[j] = spawner.children[i].params[j];
                     }
                  }
               }
               spawned.motionEffect = new Effect(GameCanvas.sprites[18]);
               spawned.motionEffect.setAnim((short) 1);
               Level.addActor(spawned);
            }
            break;
         }
         case 60: {
            //绳索上的人物
            if (this.params[1] == 1) {
               // Rope phase 1: both actors descend 1.125 pixels per update; once the hook is 12
               // pixels below the camera top, both switch to phase 2.
               Level.ropeReady = false;
               this.posY += 1152;
               if (this.params[0] == 0 && this.posY > Level.cameraY + 12288) {
                  this.params[1] = 2;
                  this.targetActor.params[1] = 2;
               }
               break;
            }
            if (this.params[1] == 2) {
               // Phase 2 pins the actors to the screen while the climber drops 2.25 pixels per
               // update until 96 pixels (98304) below the hook; then both enter phase 0 and the
               // rope is ready.
               this.posY = Level.cameraY + this.lastPosY - Level.prevCamY;
               if (this.params[0] == 1 && this.posY < this.targetActor.posY + 98304) {
                  this.posY += 2304;
                  break;
               }
               if (this.params[0] == 1 && this.posY >= this.targetActor.posY + 98304) {
                  this.params[1] = 0;
                  this.targetActor.params[1] = 0;
                  Level.ropeReady = true;
               }
               break;
            }
            if (this.params[1] == 3) {
               Level.ropeReady = false;
               this.posY = Level.cameraY + this.lastPosY - Level.prevCamY;
               if (this.params[0] == 0) {
                  switch (this.animIndex) {
                     case 6:
                        this.setAnimIndex(4);
                        break;
                     case 7:
                        this.setAnimIndex(5);
                        break;
                     default:
                        if (this.checkAnimLastTime()) {
                           this.setAnimIndex(0);
                        }
                        break;
                  }
               }
               if (this.params[0] == 1) {
                  // Phase 3 pulls the climber up to the hook's vertical centre, closing in
                  // horizontally by 2.25 pixels per update, then both switch to phase 4.
                  if (this.posY > this.targetActor.posY + (GameCanvas.sprites[15].height[0] / 2 << 10)) {
                     this.posY -= 2304;
                     if (this.posX > this.targetActor.posX + 2304) {
                        this.posX -= 2304;
                        break;
                     }
                     if (this.posX < this.targetActor.posX - 2304) {
                        this.posX += 2304;
                     }
                     break;
                  }
               }
               if (this.params[0] == 1) {
                  if (this.posY <= this.targetActor.posY + (GameCanvas.sprites[15].height[0] / 2 << 10) + 2) {
                     this.params[1] = 4;
                     this.targetActor.params[1] = 4;
                  }
               }
               break;
            }
            if (this.params[1] == 0) {
               this.posY = Level.cameraY + this.lastPosY - Level.prevCamY;
               if (this.params[0] == 1 && this.params[2] != 1) {
                  this.motionEffect.setAnim((short) 1);
                  this.motionEffect.syncPosition();
               }
               // A climber with params[2] 1 follows the player's X and lets go once more than 24
               // pixels from the hook.
               if (this.params[0] == 1 && this.params[2] == 1) {
                  this.posX = player.posX;
                  if ((this.posX - this.targetActor.posX > 0 ? this.posX - this.targetActor.posX : -(this.posX - this.targetActor.posX)) >> 10 > 24) {
                     this.params[2] = 0;
                  }
               }
               // Only the hook, or a climber not following the player, moves along the path.
               if (this.params[0] != 0 && (this.params[0] != 1 || this.params[2] != 0)) {
                  break;
               }
               if (this.waypointIndex != -1) {
                  int targetX = this.waypointX[this.waypointIndex];
                  int targetY = this.waypointY[this.waypointIndex];
                  // Path points go upward, so a point counts as reached once the actor is above
                  // it; after the last point the index becomes -1.
                  if (this.posY < targetY) {
                     if (this.waypointIndex < this.waypointY.length - 1) {
                        this.waypointIndex++;
                     } else {
                        this.waypointIndex = -1;
                     }
                  }
                  if (this.posX < targetX) {
                     if (this.params[0] == 0) {
                        // Hook animations: moving right starts with 3 and loops on 7, 6 switches
                        // to 4, and 4 returns to 0 when it wraps; the left-moving branch mirrors
                        // this with 2, 6, 5 and 7.
                        switch (this.animIndex) {
                           case 0:
                           case 5:
                              this.setAnimIndex(3);
                              break;
                           case 3:
                              if (this.checkAnimLastTime()) {
                                 this.setAnimIndex(7);
                              }
                              break;
                           case 4:
                              if (this.checkAnimLastTime()) {
                                 this.setAnimIndex(0);
                              }
                              break;
                           case 6:
                              this.setAnimIndex(4);
                              break;
                           default:
                              break;
                        }
                     }
                     this.posX += 1152;
                     if (this.params[0] == 1) {
                        // The climber heads for a point one step from the hook toward the target,
                        // moving at most 1.125 pixels and never passing that point.
                        int anchorX;
                        if ((anchorX = this.targetActor.posX) > targetX) {
                           anchorX -= 1152;
                        } else if (anchorX < targetX) {
                           anchorX += 1152;
                        }
                        if (this.posX > anchorX) {
                           this.posX -= 1152;
                           if (this.posX < anchorX) {
                              this.posX = anchorX;
                           }
                        } else if (this.posX < anchorX) {
                           this.posX += 1152;
                           if (this.posX > anchorX) {
                              this.posX = anchorX;
                           }
                        }
                     }
                     // Never passes the target point's X.
                     if (this.posX > targetX) {
                        this.posX = targetX;
                     }
                     break;
                  }
                  if (this.posX > targetX) {
                     if (this.params[0] == 0) {
                        switch (this.animIndex) {
                           case 0:
                           case 4:
                              this.setAnimIndex(2);
                              break;
                           case 2:
                              if (this.checkAnimLastTime()) {
                                 this.setAnimIndex(6);
                              }
                              break;
                           case 5:
                              if (this.checkAnimLastTime()) {
                                 this.setAnimIndex(0);
                              }
                              break;
                           case 7:
                              this.setAnimIndex(5);
                              break;
                           default:
                              break;
                        }
                     }
                     this.posX -= 1152;
                     if (this.params[0] == 1) {
                        int anchorX;
                        if ((anchorX = this.targetActor.posX) > targetX) {
                           anchorX -= 1152;
                        } else if (anchorX < targetX) {
                           anchorX += 1152;
                        }
                        if (this.posX > anchorX) {
                           this.posX -= 1152;
                           if (this.posX < anchorX) {
                              this.posX = anchorX;
                           }
                        } else if (this.posX < anchorX) {
                           this.posX += 1152;
                           if (this.posX > anchorX) {
                              this.posX = anchorX;
                           }
                        }
                     }
                     if (this.posX < targetX) {
                        this.posX = targetX;
                     }
                     break;
                  }
                  if (this.params[0] == 0) {
                     switch (this.animIndex) {
                        case 6:
                           this.setAnimIndex(4);
                           break;
                        case 7:
                           this.setAnimIndex(5);
                           break;
                        default:
                           if (this.checkAnimLastTime()) {
                              this.setAnimIndex(0);
                           }
                           break;
                     }
                  }
                  break;
               }
               if (this.params[0] == 0) {
                  switch (this.animIndex) {
                     case 6:
                        this.setAnimIndex(4);
                        break;
                     case 7:
                        this.setAnimIndex(5);
                        break;
                     default:
                        if (this.checkAnimLastTime()) {
                           this.setAnimIndex(0);
                        }
                        break;
                  }
               }
               break;
            }
            // Phase 4: the actor rises 2.25 pixels per update and is removed a full screen above
            // the camera, clearing BattleScene.mainActor.
            if (this.params[1] == 4) {
               this.posY -= 2304;
               if (this.posY < Level.cameraY - (GameCanvas.canvasHeight << 10)) {
                  this.removeFlag = true;
                  BattleScene.mainActor = null;
               }
            }
            break;
         }
         case 70:
            switch (this.params[1]) {
               case 0:
               case 1: {
                  // Projectile kinds 0 and 1: state 1 waits for its explosion to finish; any other
                  // state removes the projectile once it is no longer near the view.
                  if (1 == this.params[0]) {
                     if (this.checkAnimLastTime()) {
                        this.removeFlag = true;
                     }
                     break;
                  }
                  if (!this.isNearView()) {
                     this.removeFlag = true;
                  }
                  switch (this.params[0]) {
                     case 0: {
                        this.params[3]++;
                        // The target is dropped when the projectile is above it or when the target
                        // enters state 1, 2 or 33.
                        if (this.targetActor != null && (this.posY < this.targetActor.posY || this.targetActor.params[0] == 1
                              || this.targetActor.params[0] == 2 || this.targetActor.params[0] == 33)) {
                           this.targetActor = null;
                        }
                        if (this.targetActor != null) {
                           // Steering happens only while the projectile is more than module 1's
                           // height of sheet 8 below the target; the animation index is heading /
                           // 15, one of 24 directions.
                           if (this.posY - (GameCanvas.sprites[8].height[1] << 10) > this.targetActor.posY) {
                              this.params[4] = GameCanvas.atanDegrees(this.targetActor.posX - this.posX >> 10, this.targetActor.posY - this.posY >> 10) % 360;
                              this.setAnimIndex(this.params[4] / 15);
                           }
                        }
                        int dx = GameCanvas.sinTable(this.params[4]) * this.params[2] / 1000;
                        int dy = GameCanvas.sinDegrees(this.params[4]) * this.params[2] / 1000;
                        this.posX += dx;
                        this.posY += dy;
                        break;
                     }
                     case 2:
                        // State 2 rises 128 units per update while params[3] counts down, then
                        // state 3 plays animation 29 and returns to state 0 heading 270.
                        this.params[3]--;
                        this.params[4] = 270;
                        this.posY -= 128;
                        if (this.params[3] < 0) {
                           this.params[0] = 3;
                           this.setAnimIndex(29);
                        }
                        break;
                     case 3:
                        if (this.checkAnimLastTime()) {
                           this.params[0] = 0;
                           this.setAnimIndex(18);
                           this.params[4] = 270;
                        }
                        break;
                     default:
                        break;
                  }
                  break;
               }
               case 2:
               case 3:
                  switch (this.params[0]) {
                     case 0:
                        // Bombs move up by params[2] per update (5760 is 5.625 pixels) until they
                        // reach height params[3] or a tile of value 1, then switch to the
                        // explosion sheet and mark both caches dirty.
                        this.posY -= this.params[2];
                        if (this.posY > this.params[3] && 1 != Level.tileFlagAt(this.posX >> 10, this.posY >> 10)) {
                           break;
                        }
                        //爆炸
                        this.params[0] = 1;
                        this.sheetId = 31;
                        this.setAnimIndex(3);
                        this.collideBoxesDirty = true;
                        this.boundsDirty = true;
                        this.animFrameIndex = 0;
                        if (Level.soundEnabled) {
                           Renderer.requestSound(8217, 1);
                        }
                        break;
                     case 1:
                        if (this.checkAnimLastTime()) {
                           this.removeFlag = true;
                        }
                        break;
                     default:
                        break;
                  }
                  break;
               case 4:
               case 5:
                  this.updateMissile();
                  break;
               case 6:
                  switch (this.params[0]) {
                     case 0:
                        // Kind 6 waits params[2] updates, then explodes.
                        if (this.params[2] > 0) {
                           this.params[2]--;
                           break;
                        }
                        this.params[0] = 1;
                        this.sheetId = 31;
                        this.setAnimIndex(3);
                        this.animFrameIndex = 0;
                        break;
                     case 1:
                        if (this.checkAnimLastTime()) {
                           this.removeFlag = true;
                        }
                        break;
                     default:
                        break;
                  }
                  break;
               default:
                  break;
            }
            break;
         case 71: {
            //锁定准星
            Actor previousTarget = this.targetActor;
            // The target is kept while it is at least 32 pixels above the player, the reticle is
            // in view, and it is not a behaviour 22 or 24 turret while lockTurrets is set;
            // otherwise the reticle returns to 48 pixels above the player and drops the target.
            if (this.targetActor != null && player.posY - this.targetActor.posY >= 32768 && this.isInView()
                  && (!Combatant.lockTurrets || 22 != this.targetActor.params[1] && 24 != this.targetActor.params[1])) {
               if (this.retargetDelay > 0) {
                  this.retargetDelay--;
               }
            } else {
               this.posX = player.posX;
               this.posY = player.posY - 49152;
               this.retargetDelay--;
               this.targetActor = null;
            }
            // Once the delay runs out, a new target is searched for every update; the sound plays
            // only when a target is gained.
            if (this.retargetDelay <= 0) {
               this.retargetDelay = 1;
               if (this.targetActor == null && BattleScene.facingRight) {
                  this.findNearestTarget();
               }
               if (BattleScene.facingRight && null == previousTarget && null != this.targetActor && (!Level.tutorialMode || (Level.tutorialStep & 2) != 0)) {
                  Renderer.requestSound(8211, 1);
               }
            }
            // A target entering state 1, 2 or 33 is dropped and the delay set to 0, so the search
            // runs on the next update.
            if (this.targetActor != null && (this.targetActor.params[0] == 1 || this.targetActor.params[0] == 33 || this.targetActor.params[0] == 2)) {
               this.targetActor = null;
               this.retargetDelay = 0;
            }
            if (this.targetActor != null) {
               this.targetActor.getBounds();
               this.posX = this.targetActor.posX;
               // The reticle sits at the target's vertical centre, except for sheets 36 and 26,
               // where it uses the position directly.
               if (36 != this.targetActor.sheetId && 26 != this.targetActor.sheetId) {
                  this.posY = this.targetActor.posY + (GameCanvas.sprites[this.targetActor.sheetId].getCellHeight(this.targetActor.animIndex, 0) / 2 << 10);
               } else {
                  this.posY = this.targetActor.posY;
               }
               // A new target restarts the closing animation: params[1] counts 5 down to 0 and
               // then params[0] becomes 1.
               if (this.targetActor != previousTarget) {
                  this.params[0] = 0;
                  this.params[1] = 5;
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
            break;
         }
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
         case 121: {
            //触发器
            if (this.typeId == 100 && this.params[0] > 0) {
               this.updateCutscene();
               break;
            }
            int[] triggerBox = this.getBounds();
            // The tests below run only while the player is below the camera top.
            if (player.posY > Level.cameraY) {
               switch (this.typeId) {
                  case 101:
                  case 102:
                  case 103:
                  case 104:
                  case 107:
                  case 109:
                  case 119:
                  case 121:
                     // Type 109 also raises triggerFired once its area comes within 36 pixels of
                     // the screen.
                     if (109 == this.typeId && Level.cameraY + (GameCanvas.canvasHeight << 10) >= triggerBox[1] + 36864 && Level.cameraY <= triggerBox[3] + 36864) {
                        triggerFired = true;
                     }
                     // These types fire while their vertical span overlaps the camera; otherwise
                     // flag 0x800 is cleared, which re-arms them.
                     if (Level.cameraY + (GameCanvas.canvasHeight << 10) >= triggerBox[1] && Level.cameraY <= triggerBox[3]) {
                        break;
                     }
                     this.flags &= ~0x800;
                     break typeSwitch;
                  case 106:
                  case 118:
                  case 120:
                     // These types fire once the player is level with or above their bottom edge;
                     // type 106 with params[4] 1 also fires once it is more than 12 pixels below
                     // the camera top.
                     if (triggerBox[3] < player.posY && (this.flags & 0x800) == 0
                           && (106 != this.typeId || 1 != this.params[4] || this.posY <= Level.cameraY + 12288)) {
                        this.flags &= ~0x800;
                        break typeSwitch;
                     }
                     break;
                  case 108:
                     // Type 108 fires while damageTimer is running and the enemy target is absent
                     // or not below the trigger.
                     if (BattleScene.damageTimer > 0 && (null == BattleScene.enemyTarget || BattleScene.enemyTarget.posY <= this.posY)) {
                        break;
                     }
                     this.flags &= ~0x800;
                     break typeSwitch;
                  default:
                     // Type 100 fires while the player's height lies within its span.
                     if (player.posY >= triggerBox[1] && player.posY <= triggerBox[3]) {
                        break;
                     }
                     this.flags &= ~0x800;
                     break typeSwitch;
               }
               // Called every update while the condition holds; flag 0x800 limits it to one
               // activation per arming.
               this.activateTrigger();
            }
            break;
         }
         default:
            break;
      }
      // The position or frame may have changed, so both caches are rebuilt on their next use.
      this.collideBoxesDirty = true;
      this.boundsDirty = true;
   }

   private void activateTrigger() {
      // Flag 0x800 makes this run once per arming; update clears the flag when the trigger's
      // condition stops holding.
      if ((this.flags & 0x800) != 0) {
         return;
      }
      if (Level.autoScroll && this.typeId == 100) {
         return;
      }
      this.flags |= 0x800;
      switch (this.typeId) {
         case 100: {
            // params[6] sets how many rows to scroll: the target is the camera rounded down to a
            // multiple of 12 minus 12 pixels per row, so cameraY 100000 with 2 rows gives 99996 -
            // 24576 = 75420. In tutorial mode it sets tutorialStep instead.
            if (this.params[6] != 0) {
               if (!Level.tutorialMode) {
                  Level.scrollTargetY = this.params[6];
                  Level.recentering = true;
                  Level.scrollTargetX = Level.cameraY / 12 * 12 - (12 * Level.scrollTargetY << 10);
               } else {
                  Level.tutorialStep = this.params[6];
                  Level.recentering = false;
               }
            } else {
               Level.recentering = false;
            }
            //不是BOSS战
            if (Level.gameMode != 6) {
               player.params[0] = 0;
               if (BattleScene.state == 0) {
                  player.setAnimIndex(0);
               }
            }
            // Starts the cutscene at phase 1 with the table row from params[3], clearing any
            // previous focus.
            this.params[0] = 1;
            cutsceneTimer = 0;
            cutsceneIndex = this.params[3];
            currentCutscene = this;
            focusActive = false;
            focusActor = null;
            // Every slot below actorCount must hold an actor here, because isLiveActor is called
            // on it directly.
            for (int i = 0; i < Level.actorCount; i++) {
               Actor actor;
               if ((actor = Level.actors[i]).isLiveActor()) {
                  actor.flags |= 0x200;
               }
            }
            for (int i = 0; i < Level.pendingAddCount; i++) {
               Actor actor;
               if ((actor = Level.pendingAdds[i]).isLiveActor() && actor != player) {
                  actor.flags |= 0x200;
               }
            }
            // The player is frozen only when no scroll was started.
            if (!Level.recentering) {
               player.flags |= 0x200;
            }
            return;
         }
         case 103:
            // params[3] must be -1 to fire, and firing sets it to 1, so this transition happens
            // only once; the values saved for the checkpoint follow.
            if (this.params[3] != -1) {
               return;
            }
            triggerFired = true;
            BattleScene.sortTargets();
            this.params[3] = 1;
            if (3 != Level.gameMode) {
               BattleScene.autoPilot = true;
               BattleScene.maxTargets = -1;
               BattleScene.menuState = 3;
               BattleScene.targetY = Level.worldW / 2;
               BattleScene.autoCameraY = GameCanvas.canvasHeight / 2 << 10;
            }
            BattleScene.nextMode = 3;
            BattleScene.savedTimer = BattleScene.damageTimer;
            BattleScene.savedFacing = 2 == BattleScene.state ? !BattleScene.facingRight : BattleScene.facingRight;
            BattleScene.savedLevel = BattleScene.currentLevel;
            BattleScene.savedScore = BattleScene.score;
            BattleScene.stepCounter2 = BattleScene.cameraTarget.posY + 12288;
            BattleScene.saveSettings();
            return;
         case 104:
            // Only in section 3: starts a transition back to section 0 at the player's X.
            if (3 == Level.gameMode) {
               BattleScene.autoPilot = true;
               BattleScene.maxTargets = -1;
               BattleScene.menuState = 0;
               BattleScene.targetY = player.posX;
               BattleScene.autoCameraY = Level.groundY;
               return;
            }
            break;
         case 106:
            Level.pendingEnd = true;
            return;
         case 107:
            if (this.params[3] != -1) {
               return;
            }
            triggerFired = true;
            BattleScene.sortTargets();
            BattleScene.alarmTimer = 69;
            this.params[3] = 1;
            // The boss target is moved just below the screen by the height of sheet 17's frame.
            BattleScene.enemyTarget.posY = Level.cameraY + (GameCanvas.canvasHeight << 10) + (GameCanvas.sprites[17].getCellHeight(17, 0) << 10);
            if (4 != Level.gameMode) {
               BattleScene.autoPilot = true;
               BattleScene.maxTargets = -1;
               BattleScene.menuState = 4;
               BattleScene.targetY = 258048;
               BattleScene.autoCameraY = GameCanvas.canvasHeight - GameCanvas.canvasHeight / 3 - 24 << 10;
            }
            BattleScene.nextMode = 4;
            BattleScene.savedTimer = BattleScene.damageTimer;
            BattleScene.savedFacing = false;
            BattleScene.savedLevel = BattleScene.currentLevel;
            BattleScene.savedScore = BattleScene.score;
            BattleScene.stepCounter2 = Level.worldH - 221184;
            BattleScene.saveSettings();
            return;
         case 108:
            if (4 == Level.gameMode) {
               windActive = true;
               Actor.levelEndReached = true;
               if (BattleScene.facingRight) {
                  Renderer.requestSound(8214, 1);
               } else {
                  Renderer.requestSound(8215, 1);
               }
               // Respawn values are scaled by 150*12/100/16: 16 becomes (16 << 10)*1800/1600 =
               // 18432, i.e. 18 pixels.
               BattleScene.attackCount = (Level.groupRects[6][2][0] << 10) * 150 * 12 / 100 / 16;
               BattleScene.maxDescent = (Level.groupRects[6][2][1] << 10) * 150 * 12 / 100 / 16;
               BattleScene.maxAscent = (Level.groupRects[6][2][2] << 10) * 150 * 12 / 100 / 16;
               BattleScene.damageTimer = Level.groupRects[6][2][3] + 20;
               BattleScene.difficulty = Level.groupRects[6][2][4];
               BattleScene.speedBonus = Level.groupRects[6][2][5];
               BattleScene.autoPilot = true;
               BattleScene.maxTargets = 167;
               BattleScene.menuState = 0;
               BattleScene.targetY = Level.worldW / 2;
               BattleScene.autoCameraY = Level.groundY;
               Level.gameMode = 0;
               BattleScene.nextMode = 0;
               BattleScene.savedTimer = BattleScene.damageTimer;
               BattleScene.savedFacing = true;
               BattleScene.savedLevel = BattleScene.currentLevel;
               BattleScene.savedScore = BattleScene.score;
               BattleScene.stepCounter2 = player.posY;
               BattleScene.saveSettings();
               return;
            }
            break;
         case 109:
            if (this.params[3] != -1) {
               return;
            }
            triggerFired = true;
            BattleScene.sortTargets();
            this.params[3] = 1;
            if (6 != Level.gameMode) {
               BattleScene.autoPilot = true;
               BattleScene.menuState = 6;
               BattleScene.maxTargets = -1;
               BattleScene.targetY = Level.worldW / 2;
               // The anchor is the smaller of the screen height minus the frame height and half
               // the screen plus 96 pixels minus half the frame: a 320 pixel screen and a 100
               // pixel frame give min(220, 206) = 206 pixels, in fixed point.
               BattleScene.autoCameraY = GameCanvas.canvasHeight - GameCanvas.sprites[36].getCellHeight(0, 0) << 10 <= (GameCanvas.canvasHeight << 10) / 2 + 98304 - (GameCanvas.sprites[36].getCellHeight(0, 0) << 10) / 2
                     ? GameCanvas.canvasHeight - GameCanvas.sprites[36].getCellHeight(0, 0) << 10
                     : (GameCanvas.canvasHeight << 10) / 2 + 98304 - (GameCanvas.sprites[36].getCellHeight(0, 0) << 10) / 2;
            }
            BattleScene.nextMode = 6;
            BattleScene.savedTimer = BattleScene.damageTimer;
            BattleScene.savedFacing = 2 == BattleScene.state ? !BattleScene.facingRight : BattleScene.facingRight;
            BattleScene.savedLevel = BattleScene.currentLevel;
            BattleScene.savedScore = BattleScene.score;
            BattleScene.stepCounter2 = this.posY;
            BattleScene.saveSettings();
            return;
         case 116:
            if (this.params[3] != -1) {
               return;
            }
            this.params[3] = 1;
            BattleScene.nextMode = Level.gameMode;
            BattleScene.savedTimer = BattleScene.damageTimer;
            BattleScene.savedFacing = 2 == BattleScene.state ? !BattleScene.facingRight : BattleScene.facingRight;
            BattleScene.savedLevel = BattleScene.currentLevel;
            BattleScene.savedScore = BattleScene.score;
            // Checkpoint only: resumes one pixel below this trigger in the current section.
            BattleScene.stepCounter2 = this.posY + 1024;
            BattleScene.saveSettings();
            return;
         case 117: {
            //绳索事件：生成挂钩和路点
            if (Level.ropeEventActive) {
               // Only one rope event at a time; the duration and timer are 15 times the trigger's
               // params.
               return;
            }
            triggerFired = true;
            BattleScene.sortTargets();
            Level.ropeEventActive = true;
            Level.ropeDuration = this.params[4] * 15;
            Level.ropeTimer = Level.ropeTimerMax = this.params[5] * 15;
            Level.ropeLoop = this.params[6] != 0;
            int hookX = Level.worldW / 2 + 36864;
            int hookY = Level.cameraY;
            Actor hook;
            Level.addActor(hook = new Actor(60, hookX, hookY - (GameCanvas.sprites[15].height[0] << 10), 15, 55, 0));
            hook.waypointX = new int[30];
            hook.waypointY = new int[30];
            hook.waypointIndex = 0;
            hook.params[1] = 1;
            int minX = 0 + (GameCanvas.sprites[15].width[0] / 2 + 12 << 10);
            int maxX = Level.worldW - (GameCanvas.sprites[15].width[0] / 2 + 12 << 10);
            for (int i = 0; i < 30; i++) {
               // Thirty hook points climb 24 to 72 pixels each, shifted 36 to 72 pixels left or
               // right at random.
               int stepX = 36 + (GameCanvas.random.nextInt() & 0x7fffffff) % 37;
               int stepY = 24 + (GameCanvas.random.nextInt() & 0x7fffffff) % 49;
               int offset = 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 2 == 0 ? -stepX : stepX;
               if (i == 0) {
                  hook.waypointX[i] = hookX + (offset << 10);
                  if (hook.waypointX[i] < minX) {
                     hook.waypointX[i] = minX;
                  }
                  if (hook.waypointX[i] > maxX) {
                     hook.waypointX[i] = maxX;
                  }
                  int startY = Level.cameraY - (stepY << 10);
                  hook.waypointY[i] = startY - (GameCanvas.sprites[15].height[0] << 10);
               } else {
                  // A step that would cross minX or maxX is clamped to that edge, and a point
                  // already on the edge steps the other way instead.
                  if (hook.waypointX[i - 1] + (offset << 10) < minX) {
                     if (hook.waypointX[i - 1] == minX) {
                        hook.waypointX[i] = hook.waypointX[i - 1] + (-offset << 10);
                     } else {
                        hook.waypointX[i] = minX;
                     }
                  } else if (hook.waypointX[i - 1] + (offset << 10) > maxX) {
                     if (hook.waypointX[i - 1] == maxX) {
                        hook.waypointX[i] = hook.waypointX[i - 1] + (-offset << 10);
                     } else {
                        hook.waypointX[i] = maxX;
                     }
                  } else {
                     hook.waypointX[i] = hook.waypointX[i - 1] + (offset << 10);
                  }
                  hook.waypointY[i] = hook.waypointY[i - 1] - (stepY << 10);
               }
            }
            int climberX = Level.worldW / 2 + 36864;
            int climberY = Level.cameraY;
            Actor climber;
            // The climber follows the same points 96 pixels lower and is linked to the hook in
            // both directions.
            Level.addActor(climber = new Actor(60, climberX, climberY - (GameCanvas.sprites[15].height[0] / 2 << 10), 19, 54, 1));
            climber.targetActor = hook;
            hook.targetActor = climber;
            climber.motionEffect = new Effect(GameCanvas.sprites[19]);
            climber.motionEffect.setAnim((short) 1);
            climber.waypointX = new int[30];
            climber.waypointY = new int[30];
            climber.waypointIndex = 0;
            for (int i = 0; i < 30; i++) {
               climber.waypointX[i] = hook.waypointX[i];
               climber.waypointY[i] = hook.waypointY[i] + 98304;
            }
            climber.params[1] = 1;
            climber.params[2] = 0;
            ropeClimber = climber;
            BattleScene.mainActor = hook;
            return;
         }
         case 118: {
            // One-shot: creates a leader with behaviour 15 just below the screen and two guards
            // with behaviour 23 36 pixels to each side and one frame height lower; all start in
            // state 13.
            if (this.params[3] != -1) {
               return;
            }
            this.params[3] = 1;
            Combatant boss;
            (boss = new Combatant(Level.worldW / 2, Level.cameraY + (GameCanvas.canvasHeight + 96 << 10), 20, 100)).params[6] = 80;
            boss.params[1] = 15;
            boss.params[5] = 6912;
            boss.params[8] = 66;
            boss.params[9] = 1024;
            boss.params[2] = this.params[4];
            boss.params[3] = this.params[4];
            boss.setState(13);
            boss.params[10] = 73728;
            boss.motionEffect = new Effect(GameCanvas.sprites[18]);
            boss.motionEffect.setAnim((short) 1);
            Level.addActor(boss);
            Combatant leftGuard;
            (leftGuard = new Combatant(Level.worldW / 2 - 36864, Level.cameraY + (GameCanvas.canvasHeight + 96 + GameCanvas.sprites[20].getCellHeight(10, 0) << 10), 39, 101)).params[6] = 80;
            leftGuard.params[1] = 23;
            leftGuard.params[5] = 6912;
            leftGuard.params[8] = 72;
            leftGuard.params[9] = 1024;
            leftGuard.params[2] = 100;
            leftGuard.params[3] = 100;
            leftGuard.setState(13);
            leftGuard.params[10] = 73728 + (GameCanvas.sprites[20].getCellHeight(10, 0) << 10);
            leftGuard.motionEffect = new Effect(GameCanvas.sprites[18]);
            leftGuard.motionEffect.setAnim((short) 1);
            Combatant rightGuard;
            (rightGuard = new Combatant(Level.worldW / 2 + 36864, Level.cameraY + (GameCanvas.canvasHeight + 96 + GameCanvas.sprites[20].getCellHeight(10, 0) << 10), 39, 101)).params[6] = 80;
            rightGuard.params[1] = 23;
            rightGuard.params[5] = 6912;
            rightGuard.params[8] = 72;
            rightGuard.params[9] = 1024;
            rightGuard.params[2] = 100;
            rightGuard.params[3] = 100;
            rightGuard.setState(13);
            rightGuard.params[10] = 73728 + (GameCanvas.sprites[20].getCellHeight(10, 0) << 10);
            rightGuard.motionEffect = new Effect(GameCanvas.sprites[18]);
            rightGuard.motionEffect.setAnim((short) 1);
            Level.addActor(leftGuard);
            Level.addActor(rightGuard);
            return;
         }
         case 119:
            // Activates the first params[4] children: combatants get params[4] = 1, so culling no
            // longer skips them, and spawners get params[0] = 1, so they begin spawning.
            for (int i = this.params[4] - 1; i >= 0; i--) {
               switch (this.children[i].typeId) {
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
            return;
         case 120:
            // Reaching the end stops the waves; when facing right it also fires and clears
            // bullets, and in tutorial mode when facing left it sets tutorialStep to 8.
            if (BattleScene.facingRight) {
               triggerFired = true;
               BattleScene.sortTargets();
            } else if (Level.tutorialMode) {
               Level.tutorialStep = 8;
            }
            Actor.levelEndReached = true;
            Level.waveIndex = 0;
            if (BattleScene.facingRight) {
               Renderer.requestSound(8214, 1);
               return;
            }
            Renderer.requestSound(8215, 1);
            break;
         case 121:
            if (this.params[3] != -1) {
               return;
            }
            // Fires every type 100 trigger below this one first; autoScroll is set only
            // afterwards, so those activations are not blocked by it.
            for (int i = Level.actorCount - 1; i >= 0; i--) {
               Actor actor = Level.actors[i];
               if (null != actor && 100 == actor.typeId && actor.posY > this.posY) {
                  actor.activateTrigger();
               }
            }
            this.params[3] = 1;
            Level.autoScroll = true;
            Level.scrollStartY = Level.cameraY;
            Level.scrollSpeed = this.params[5];
            Level.scrollLimit = this.params[4];
            return;
         default:
            break;
      }
   }

   /**
    * 剧情脚本的逐步执行
    */
   final void updateCutscene() {
      // params[0] is the phase: 1 waits, 2 runs one step per update, 3 waits, 4 ends, and 5 is
      // another delay that leads into phase 3.
      switch (this.params[0]) {
         case 1: {
            cutsceneTimer++;
            // With params[4] nonzero, the cutscene waits 9 updates before its first step.
            if (this.params[4] != 0 && cutsceneTimer < 9) {
               break;
            }
            this.params[0] = 2;
            cutsceneStep = -1;
            GameCanvas.showHint = false;
            // Calls itself once so step 0 runs in the same update that leaves phase 1.
            this.updateCutscene();
            return;
         }
         case 2:
            if (++cutsceneStep >= cutsceneLengths[cutsceneIndex]) {
               this.params[0] = 3;
               // The timer is preset to (canvasHeight/2 - 36)/4, so phase 3 lasts only a few more
               // updates: with height 320 it starts at 31 and ends after passing 40.
               cutsceneTimer = (GameCanvas.canvasHeight / 2 - 36) / 4;
               return;
            }
            for (int i = 0; i < cutsceneEvents[cutsceneIndex].length; i++) {
               int[] event;
               // Events run in table order, and every event with the current step runs on the same
               // update.
               if ((event = cutsceneEvents[cutsceneIndex][i])[1] == cutsceneStep) {
                  int[][] events = cutsceneEvents[cutsceneIndex];
                  //前后是否有同类事件（跳过类型4）
                  int neighbours = 0;
                  int previous = i - 1;
                  while (previous >= 0) {
                     if (events[previous][0] == 4) {
                        previous--;
                        continue;
                     }
                     if (events[previous][0] == events[i][0]) {
                        neighbours = 1;
                     }
                     break;
                  }
                  int next = i + 1;
                  while (next < events.length) {
                     if (events[next][0] == 4) {
                        next++;
                        continue;
                     }
                     if (events[next][0] == events[i][0]) {
                        neighbours |= 2;
                     }
                     break;
                  }
                  Actor actor = findByReactId(event[3]);
                  switch (event[0]) {
                     case 0: {
                        // The camera is placed so the point is centred; time 0 jumps there,
                        // otherwise the per-update step is the distance divided by the time,
                        // truncated: 1000 over 3 gives 333.
                        int cameraX = cutscenePointsX[cutsceneIndex][event[4]] - (GameCanvas.canvasWidth >> 1 << 10);
                        int cameraY = cutscenePointsY[cutsceneIndex][event[4]] - (GameCanvas.canvasHeight >> 1 << 10);
                        if ((cameraMoveTime = event[5]) == 0) {
                           Level.cameraX = cameraX;
                           Level.cameraY = cameraY;
                           cameraMoveTime = 0;
                           break;
                        }
                        if (cameraMoveTime != 0) {
                           cameraStepX = (cameraX - Level.cameraX) / cameraMoveTime;
                           cameraStepY = (cameraY - Level.cameraY) / cameraMoveTime;
                        }
                        break;
                     }
                     case 1: {
                        int focusId;
                        if ((focusId = event[3]) != -1) {
                           focusActor = findByReactId(focusId);
                           focusActive = true;
                           focusOffsetX = event[4];
                           focusOffsetY = event[5];
                           break;
                        }
                        focusActor = null;
                        focusActive = false;
                        break;
                     }
                     case 2:
                        if (actor != null) {
                           int x = cutscenePointsX[cutsceneIndex][event[4]];
                           int y = cutscenePointsY[cutsceneIndex][event[4]];
                           int time;
                           // Time 0 moves the actor at once and sets scriptMoveTime to 1;
                           // otherwise the time is stored and the actor is unfrozen and shown.
                           if ((time = event[5]) == 0) {
                              actor.posX = x;
                              actor.posY = y;
                              actor.scriptMoveTime = 1;
                              break;
                           }
                           actor.scriptMoveTime = time;
                           actor.flags &= ~0x200;
                           actor.flags &= ~0x100;
                        }
                        break;
                     case 3:
                        if (actor != null) {
                           actor.setAnimIndex(event[5]);
                           // Replaces bit 0x4000 with event[2] shifted by 14: 1 sets it, 0 leaves
                           // it clear.
                           actor.flags &= ~0x4000;
                           actor.flags |= event[2] << 14;
                           actor.flags &= ~0x200;
                           actor.flags &= ~0x100;
                        }
                        break;
                     case 4:
                        if (actor != null) {
                           // The player's state is reset to -1 and a combatant's params[0] to -1
                           // before the new state is applied; other types just store it in
                           // params[0].
                           if (actor.typeId == 0) {
                              BattleScene.state = -1;
                              ((BattleScene) actor).findActorBySerial(event[5]);
                           } else if (actor.typeId == 50) {
                              actor.params[0] = -1;
                              ((Combatant) actor).setState(event[5]);
                           } else {
                              int state = event[5];
                              actor.params[0] = state;
                           }
                           actor.flags &= ~0x200;
                        }
                        break;
                     case 5:
                        dialogId = event[5];
                        dialogParam1 = event[2];
                        dialogParam2 = event[3];
                        break;
                     case 7:
                        Level.removeActor(actor);
                        break;
                     case 9:
                        // Replaces the horizontal mirror bit with the event's value, which is ORed
                        // into the flags.
                        actor.flags &= ~1;
                        actor.flags |= event[5];
                        break;
                     case 10:
                        GameCanvas.startWave(event[2], event[3], neighbours);
                        break;
                     default:
                        break;
                  }
               }
            }
            return;
         case 3:
            cutsceneTimer++;
            // Phase 3 ends at once when params[4] is 0, otherwise after the timer passes a quarter
            // of half the screen height.
            if (this.params[4] == 0 || cutsceneTimer > GameCanvas.canvasHeight / 2 / 4) {
               this.params[0] = 4;
            }
            if (this.waypointIndex != this.targetWaypoint && this.targetWaypoint > 0) {
               player.posX = 0;
               player.posY = 0;
               this.waypointIndex = this.targetWaypoint;
               return;
            }
            break;
         case 4:
            // Ending the cutscene unfreezes every actor in the level list and fires the end
            // trigger named in the table unless it is 255.
            for (int i = 0; i < Level.actorCount; i++) {
               Actor actor;
               if ((actor = Level.actors[i]) != null) {
                  actor.flags &= ~0x200;
               }
            }
            if (cutsceneEndTriggers[cutsceneIndex] != 255) {
               findByReactId(cutsceneEndTriggers[cutsceneIndex]).activateTrigger();
            }
            cutsceneIndex = -1;
            this.removeFlag = true;
            currentCutscene = null;
            break;
         case 5:
            // Phase 5 counts up to 1 + (canvasHeight/2 - 36)/9, then enters phase 3 with the timer
            // at -1.
            if (++cutsceneTimer > 1 + (GameCanvas.canvasHeight / 2 - 36) / 9) {
               this.params[0] = 3;
               cutsceneTimer = -1;
               return;
            }
            break;
         default:
            break;
      }
   }

   /**
    * 追踪导弹的更新
    */
   private void updateMissile() {
      // State 1 means exploding; the missile is removed when the explosion wraps.
      if (1 == this.params[0]) {
         if (this.checkAnimLastTime()) {
            this.removeFlag = true;
         }
         return;
      }
      // Missiles fired by ground units explode on a tile of value 1, switching to sheet 31
      // animation 1 from its first frame.
      if (((Combatant) this.parent).isHostile() && 1 == Level.tileFlagAt(this.posX >> 10, this.posY >> 10)) {
         this.params[0] = 1;
         this.sheetId = 31;
         this.setAnimIndex(1);
         this.animFrameIndex = 0;
         this.animFrameIndex = 0;
         this.frameTick = 0;
         this.animFinished = false;
         this.applyFrameOffset();
         return;
      }
      if (null != this.targetActor) {
         // A hit on the player or an ally deals 4 damage, then the missile explodes.
         if (this.targetActor.containsPoint(this.posX, this.posY)) {
            switch (this.targetActor.typeId) {
               case 0:
                  BattleScene.applyDamage(4);
                  break;
               case 1:
                  ((BattleScene) this.targetActor).takeDamage(4);
                  break;
               default:
                  break;
            }
            this.params[0] = 1;
            this.sheetId = 31;
            this.setAnimIndex(1);
            this.animFrameIndex = 0;
            this.animFrameIndex = 0;
            this.frameTick = 0;
            this.animFinished = false;
            this.applyFrameOffset();
            return;
         }
         // A missile chasing something other than cover (type 15) switches to the nearest intact
         // cover: state 0, current frame under four fifths of its animation, and Manhattan
         // distance under 120 pixels (122880).
         if (15 != this.targetActor.typeId) {
            //寻找附近的掩体
            if (Level.triggerCount > 0) {
               int bestDistance = 0;
               Actor nearest = null;
               for (int i = 0; i < Level.triggerCount; i++) {
                  if (0 == Level.triggers[i].params[0]) {
                     byte frame = Level.triggers[i].animFrameIndex;
                     Sprite2 sprite = GameCanvas.sprites[Level.triggers[i].sheetId];
                     short anim = Level.triggers[i].animIndex;
                     if (frame < 4 * sprite.partCellCounts[anim] / 5 && (Level.triggers[i].posX - this.posX > 0 ? Level.triggers[i].posX - this.posX : -(Level.triggers[i].posX - this.posX))
                           + (Level.triggers[i].posY - this.posY > 0 ? Level.triggers[i].posY - this.posY : -(Level.triggers[i].posY - this.posY)) < 122880
                           && (null == nearest || bestDistance > Math.abs(this.posX - Level.triggers[i].posX) + Math.abs(this.posY - Level.triggers[i].posY))) {
                        bestDistance = Math.abs(this.posX - Level.triggers[i].posX) + Math.abs(this.posY - Level.triggers[i].posY);
                        nearest = Level.triggers[i];
                     }
                  }
               }
               if (null != nearest) {
                  this.targetActor = nearest;
                  int[] box = this.targetActor.getBounds();
                  // params[5] records which quarter of the cover the missile came from: 0
                  // top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
                  if (this.posY > (box[1] + box[3]) / 2) {
                     if (this.posX > (box[0] + box[2]) / 2) {
                        this.params[5] = 3;
                     } else {
                        this.params[5] = 2;
                     }
                  } else if (this.posX > (box[0] + box[2]) / 2) {
                     this.params[5] = 1;
                  } else {
                     this.params[5] = 0;
                  }
               }
            }
         } else if (1 == this.targetActor.params[0]) {
            // When the cover it was chasing is in state 1, the missile loses its target and
            // explodes if it lies inside any cover.
            this.targetActor = null;
            for (int i = 0; i < Level.triggerCount; i++) {
               if (this.targetActor != Level.triggers[i] && Level.triggers[i].containsPoint(this.posX, this.posY)) {
                  this.params[0] = 1;
                  this.sheetId = 31;
                  this.setAnimIndex(1);
                  this.animFrameIndex = 0;
                  this.animFrameIndex = 0;
                  this.frameTick = 0;
                  this.animFinished = false;
                  this.applyFrameOffset();
                  return;
               }
            }
         }
      }
      // The player stops being a target while BattleScene.state is 1.
      if (this.targetActor == player && 1 == BattleScene.state) {
         this.targetActor = null;
      }
      if (!this.isNearView()) {
         this.removeFlag = true;
      }
      // Steering happens every seventh update (the delay reloads to 6), and only while the missile
      // is above its target, is of kind 5, or is in section 6; otherwise it flies straight on.
      if (this.targetActor != null && (this.targetActor == player || 8 != this.targetActor.params[0])) {
         if (this.retargetDelay > 0 && 15 != this.targetActor.typeId) {
            this.retargetDelay--;
         } else {
            if (this.posY < this.targetActor.posY || 5 == this.params[1] || 6 == Level.gameMode) {
               this.retargetDelay = 6;
               int angle;
               if (15 == this.targetActor.typeId) {
                  int[] box = this.targetActor.getBounds();
                  // Cover is approached at a point three quarters of the way down the box, on the
                  // half nearer the missile horizontally.
                  angle = this.posY > (box[1] + box[3]) / 2
                        ? this.posX > (box[0] + box[2]) / 2
                        ? GameCanvas.atanDegrees((3 * box[2] + box[0]) / 4 - this.posX >> 10, (3 * box[3] + box[1]) / 4 - this.posY >> 10)
                        : GameCanvas.atanDegrees((box[2] + 3 * box[0]) / 4 - this.posX >> 10, (box[3] + 3 * box[1]) / 4 - this.posY >> 10)
                        : this.posX > (box[0] + box[2]) / 2
                        ? GameCanvas.atanDegrees((3 * box[2] + box[0]) / 4 - this.posX >> 10, (3 * box[3] + box[1]) / 4 - this.posY >> 10)
                        : GameCanvas.atanDegrees((box[2] + 3 * box[0]) / 4 - this.posX >> 10, (box[3] + 3 * box[1]) / 4 - this.posY >> 10);
               } else {
                  int[] box;
                  angle = GameCanvas.atanDegrees(((box = this.targetActor.getBounds())[0] + box[2]) / 2 - this.posX >> 10, (box[1] + box[3]) / 2 - this.posY >> 10);
               }
               // Rounds to the nearest 15 degrees: 22 stays in the 15 bucket, 23 moves to 30.
               if (angle % 15 > 7) {
                  angle = (angle + 15) % 360;
               }
               //每次最多转15度
               int snapped;
               // Turns at most 15 degrees per steering update, and only when the target is within
               // 45 degrees; heading 90 toward 120 becomes 105, while toward 180 it keeps 90.
               if (((snapped = angle / 15 * 15) - this.params[4] > 0 ? snapped - this.params[4] : -(snapped - this.params[4])) > 15
                     && (snapped - this.params[4] > 0 ? snapped - this.params[4] : -(snapped - this.params[4])) < 345) {
                  if ((snapped - this.params[4] > 0 ? snapped - this.params[4] : -(snapped - this.params[4])) <= 180) {
                     if (snapped > this.params[4]) {
                        if (snapped - this.params[4] <= 45) {
                           this.params[4] = (this.params[4] + 15) % 360;
                        }
                     } else if (this.params[4] - snapped <= 45) {
                        this.params[4] = (this.params[4] - 15 + 360) % 360;
                     }
                  } else if (snapped > this.params[4] && this.params[4] + 360 - snapped <= 45) {
                     this.params[4] = (this.params[4] - 15 + 360) % 360;
                  } else if (snapped + 360 - this.params[4] <= 45) {
                     this.params[4] = (this.params[4] + 15) % 360;
                  }
               } else {
                  this.params[4] = snapped;
               }
               // Animation index heading / 15 selects one of 24 directions before moving.
               this.setAnimIndex(this.params[4] / 15);
               int dx = GameCanvas.sinTable(this.params[4]) * this.params[2] / 1000;
               int dy = GameCanvas.sinDegrees(this.params[4]) * this.params[2] / 1000;
               this.posX += dx;
               this.posY += dy;
               return;
            }
            this.retargetDelay = 6;
         }
      }
      // Straight flight along heading params[4] at speed params[2], with cos and sin scaled down
      // by 1000.
      int dx = GameCanvas.sinTable(this.params[4]) * this.params[2] / 1000;
      int dy = GameCanvas.sinDegrees(this.params[4]) * this.params[2] / 1000;
      this.posX += dx;
      this.posY += dy;
   }

   /**
    * 查找最近的目标
    */
   private void findNearestTarget() {
      int bestIndex = -1;
      int bestDistance = 100000;
      Actor[] enemies = Level.allies;
      int count = Level.allyCount;
      for (int i = 0; i < count; i++) {
         // Candidates must be fully in view, or for behaviour 28 have the top two thirds of their
         // frame reaching below the camera top; ground units, dying enemies (states 1 and 33) and
         // behaviour 12 are skipped.
         if (enemies[i] != null && (enemies[i].isFullyInView() || 28 == enemies[i].params[1]
               && enemies[i].posY + (GameCanvas.sprites[enemies[i].sheetId].getCellHeight(enemies[i].animIndex, enemies[i].animFrameIndex) << 10 << 2) / 6 > Level.cameraY)
               && !((Combatant) enemies[i]).isHostile() && enemies[i].params[0] != 1 && enemies[i].params[0] != 33 && enemies[i].params[1] != 12) {
            int distance = player.posY - enemies[i].posY >> 10;
            // Enemies must be more than 48 pixels above the player; a closer one wins, and any
            // non-turret replaces a best that is a behaviour 22 or 24 turret even when it is
            // farther away.
            if ((-1 == bestIndex || distance < bestDistance
                  || (24 == enemies[bestIndex].params[1] || 22 == enemies[bestIndex].params[1]) && 22 != enemies[i].params[1] && 24 != enemies[i].params[1])
                  && distance > 48) {
               bestDistance = distance;
               bestIndex = i;
            }
         }
      }
      if (bestIndex != -1) {
         this.targetActor = enemies[bestIndex];
      }
   }
}

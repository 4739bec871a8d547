import javax.microedition.lcdui.Graphics;

/**
 * The main build's enemy subclass of Actor: type 50 combatants and the type 55/56 spawners.
 * Actor.update and Actor.draw run their per-frame behaviour and call in here. Written from its
 * callers (Actor, BattleScene, Level), so it holds only the members they use; the logic of each
 * member is taken from the matching helper of Monster, the 240x260 build's copy of this class.
 */
class Combatant extends Actor {
   /**
    * Enemy bullet ring with 70 slots, allocated and reset by Level: live bullets run from
    * bulletHead up to, not including, bulletTail, so one slot always stays empty.
    */
   static short bulletTail;
   static short bulletHead;
   static boolean[] bulletActive;
   static int[] bulletX;
   static int[] bulletY;
   static int[] bulletDx;
   static int[] bulletDy;
   /**
    * Set for bullets of hostile (ground) units; such bullets stop on a tile of value 1.
    */
   static boolean[] bulletHoming;
   /**
    * Recomputed by Actor.update every frame; when true, Actor.draw also draws the motion effect.
    */
   boolean animPlayerOn = false;
   /**
    * Set by a behaviour 29 combatant in its final state; behaviour 19 then stops following its
    * path and stops updating its child.
    */
   static boolean finalPhase;
   /**
    * Set once a behaviour 29 combatant is 30 pixels below the camera top; a waiting behaviour 19
    * then starts along its path.
    */
   static boolean bossArrived;
   /**
    * Weapon, arm or beam effect of behaviours 12, 21, 22, 24 and 28; Level assigns it.
    */
   Effect weaponEffect = null;
   /**
    * While set, the reticle does not keep a behaviour 22 or 24 target.
    */
   static boolean lockTurrets;
   /**
    * Type 16 actor dropped by behaviours 22 and 24 when a missile closes in; BattleScene lets it
    * absorb the missiles aimed at this combatant.
    */
   Actor hitArea = null;
   /**
    * Set by BattleScene when a shot hits this combatant.
    */
   boolean wasHit;
   /**
    * Set by Level.updateActors while a non-hostile enemy is more than 48 pixels above the player.
    */
   static boolean enemyAbove;
   /**
    * One-shot flags for the warning sound (32768) and the boss music (32775); Level clears both.
    */
   static boolean warningShown;
   static boolean alertShown;

   Combatant(int typeId, int x, int y, int sheetId, int teamId, int param) {
      super(typeId, x, y, sheetId, teamId, param);
   }

   Combatant(int typeId, int x, int y, int sheetId, int teamId) {
      this(typeId, x, y, sheetId, teamId, -1);
   }

   /**
    * Shorthand for a type 50 combatant with param -1.
    */
   Combatant(int x, int y, int sheetId, int teamId) {
      this(50, x, y, sheetId, teamId, -1);
   }

   /**
    * Moves to a new params[0] state and starts its animation; the current state is ignored, so
    * per-frame calls restart nothing. Dying (state 1) also restarts the motion effect on an
    * explosion sheet chosen by behaviour.
    */
   void setState(int newState) {
      if (newState == this.params[0]) {
         return;
      }
      this.params[0] = newState;
      switch (newState) {
         case 0:
            if (this.params[1] == 6 && this.params[8] != 0) {
               this.setAnimIndex(0);
               break;
            }
            if (this.params[1] == 15) {
               this.setAnimIndex(0);
               break;
            }
            this.setAnimIndex(0);
            break;
         case 1:
            switch (this.params[1]) {
               case 4:
               case 5:
                  this.setAnimIndex(17);
                  this.motionEffect.sheet = GameCanvas.sprites[31];
                  this.motionEffect.setAnim((short) 2);
                  this.motionEffect.reset();
                  this.motionEffect.onFrame();
                  break;
               case 8:
                  this.setAnimIndex(5 + this.animIndex * 2);
                  this.motionEffect.sheet = GameCanvas.sprites[31];
                  this.motionEffect.setAnim((short) 3);
                  this.motionEffect.reset();
                  this.motionEffect.onFrame();
                  break;
               case 9:
                  this.setAnimIndex(8);
                  this.motionEffect.sheet = GameCanvas.sprites[31];
                  this.motionEffect.setAnim((short) 5);
                  this.motionEffect.reset();
                  break;
               case 15:
               case 23:
                  this.setAnimIndex(8);
                  this.motionEffect.sheet = GameCanvas.sprites[32];
                  this.motionEffect.setAnim((short) 7);
                  this.motionEffect.reset();
                  break;
               case 16:
               case 17:
                  this.setAnimIndex(16);
                  this.motionEffect.sheet = GameCanvas.sprites[31];
                  this.motionEffect.setAnim((short) 2);
                  this.motionEffect.reset();
                  this.motionEffect.onFrame();
                  break;
               case 19:
                  // Measured before the animation changes, so the explosion is lowered by half
                  // of the height the combatant had while alive.
                  this.posY += (GameCanvas.sprites[this.sheetId].getCellHeight(this.animIndex, this.animFrameIndex) << 10) / 2;
                  this.setAnimIndex(17);
                  this.motionEffect.sheet = GameCanvas.sprites[31];
                  this.motionEffect.setAnim((short) 2);
                  this.motionEffect.reset();
                  this.motionEffect.onFrame();
                  break;
               case 20: {
                  // The first hitbox's type, read before the animation changes, picks the
                  // explosion animation.
                  int[][] boxes = this.getHitboxes();
                  this.motionEffect.sheet = GameCanvas.sprites[32];
                  this.motionEffect.setAnim((short) boxes[0][4]);
                  this.motionEffect.reset();
                  this.motionEffect.onFrame();
                  this.setAnimIndex(4);
                  break;
               }
               case 22:
               case 24:
                  this.setAnimIndex(17);
                  this.motionEffect.sheet = GameCanvas.sprites[32];
                  this.motionEffect.setAnim((short) 3);
                  this.motionEffect.reset();
                  this.weaponEffect = null;
                  this.motionEffect.onFrame();
                  break;
               case 25:
                  this.setAnimIndex(19);
                  this.motionEffect.sheet = GameCanvas.sprites[31];
                  this.motionEffect.setAnim((short) 3);
                  this.motionEffect.reset();
                  this.motionEffect.onFrame();
                  break;
               case 26:
               case 27:
                  this.setAnimIndex(17);
                  this.motionEffect.sheet = GameCanvas.sprites[32];
                  this.motionEffect.setAnim((short) 3);
                  this.motionEffect.reset();
                  this.motionEffect.onFrame();
                  break;
               case 28:
                  this.setAnimIndex(8);
                  this.motionEffect.sheet = GameCanvas.sprites[31];
                  this.motionEffect.setAnim((short) 4);
                  this.motionEffect.reset();
                  break;
               case 29:
                  // Goes straight on to the final state; the nested call sees 1 as the current
                  // state, so params[0] ends as 34.
                  this.setState(34);
                  break;
               default: {
                  if (this.params[1] == 6 && this.params[8] != 0) {
                     int[][] boxes = this.getHitboxes();
                     this.motionEffect.sheet = GameCanvas.sprites[32];
                     this.motionEffect.setAnim((short) boxes[0][4]);
                     this.motionEffect.reset();
                     this.setAnimIndex(8);
                     break;
                  }
                  int[][] boxes = this.getHitboxes();
                  this.setAnimIndex(8);
                  this.motionEffect.sheet = GameCanvas.sprites[32];
                  this.motionEffect.setAnim((short) boxes[0][4]);
                  this.motionEffect.reset();
                  this.setAnimIndex(8);
                  break;
               }
            }
            this.animFrameIndex = 0;
            break;
         case 3:
            if (this.params[1] == 6 && this.params[8] != 0) {
               this.setAnimIndex(2);
               break;
            }
            this.setAnimIndex(2);
            break;
         case 4:
            if (this.params[1] == 6 && this.params[8] != 0) {
               this.setAnimIndex(3);
               break;
            }
            this.setAnimIndex(3);
            break;
         case 5:
            if (this.params[1] == 6 && this.params[8] != 0) {
               this.setAnimIndex(6);
               break;
            }
            this.setAnimIndex(6);
            break;
         case 6:
            if (this.params[1] == 6 && this.params[8] != 0) {
               this.setAnimIndex(7);
               break;
            }
            this.setAnimIndex(7);
            break;
         case 7:
            if (this.params[1] == 6 && this.params[8] != 0) {
               this.setAnimIndex(4);
               break;
            }
            this.setAnimIndex(4);
            break;
         case 8:
            if (this.params[1] == 6 && this.params[8] != 0) {
               this.setAnimIndex(5);
               break;
            }
            this.setAnimIndex(5);
            break;
         case 11:
            // The frame depends on which half of the map the combatant is in.
            if (this.posX < Level.worldW / 2) {
               this.setAnimIndex(7);
               break;
            }
            this.setAnimIndex(6);
            break;
         case 12:
            if (this.params[1] == 6 && this.params[8] != 0) {
               this.setAnimIndex(10);
            }
            break;
         case 13:
         case 16:
            this.setAnimIndex(10);
            break;
         case 14:
            this.setAnimIndex(9);
            break;
         case 15:
            this.setAnimIndex(1);
            break;
         case 17:
            this.setAnimIndex(2);
            break;
         case 18:
            this.setAnimIndex(4);
            break;
         case 19:
            this.setAnimIndex(3);
            break;
         case 20:
            this.setAnimIndex(5);
            break;
         case 21:
            this.setAnimIndex(6);
            break;
         case 22:
            this.setAnimIndex(7);
            break;
         case 23:
            this.setAnimIndex(0);
            break;
         case 24:
            this.setAnimIndex(2);
            break;
         case 25:
            this.setAnimIndex(1);
            break;
         case 26:
            this.setAnimIndex(3);
            break;
         case 27:
            this.setAnimIndex(16);
            this.motionEffect.sheet = GameCanvas.sprites[31];
            this.motionEffect.setAnim((short) 0);
            this.motionEffect.reset();
            this.motionEffect.onFrame();
            break;
         case 30:
            this.setAnimIndex(4);
            break;
         case 33:
            switch (this.params[1]) {
               case 4:
               case 5:
                  this.setAnimIndex(18);
                  break;
               case 16:
               case 17:
                  this.setAnimIndex(17);
                  break;
               default:
                  break;
            }
            break;
         case 34:
            switch (this.params[1]) {
               case 4:
               case 5:
                  this.setAnimIndex(18);
                  break;
               case 16:
               case 17:
                  this.setAnimIndex(17);
                  break;
               case 25:
                  this.setAnimIndex(21);
                  this.motionEffect.sheet = GameCanvas.sprites[31];
                  this.motionEffect.setAnim((short) 7);
                  this.motionEffect.reset();
                  break;
               case 29:
                  this.motionEffect.sheet = GameCanvas.sprites[31];
                  this.motionEffect.setAnim((short) 6);
                  this.motionEffect.reset();
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }
   }

   /**
    * True for the behaviours that are ground units: lock-on targets whose bullets stop at walls.
    * Turrets 16 and 17 mounted on a parent take the parent's answer.
    */
   boolean isHostile() {
      switch (this.params[1]) {
         case 4:
         case 5:
         case 8:
         case 13:
         case 19:
         case 25:
         case 29:
            return true;
         case 16:
         case 17:
            if (null != this.parent) {
               return ((Combatant) this.parent).isHostile();
            }
            return true;
         default:
            return false;
      }
   }

   /**
    * Counts the shot cooldown params[9] down and returns true once a shot may be fired; params[8]
    * counts the shots of a burst and is cleared after the long pause that follows the fourth.
    */
   boolean canFire() {
      if (this.params[9] > 0) {
         this.params[9]--;
         return false;
      }
      if (this.params[8] == 4) {
         this.params[8] = 0;
      }
      return true;
   }

   /**
    * Adds a bullet to the ring, aimed at the player at 2 pixels per update, or for a behaviour 16
    * turret with params[14] set along its facing. Shots one to three of a burst leave a one-update
    * gap and the fourth a 40-update pause. A full ring drops the shot.
    */
   void shoot() {
      if (Level.tutorialMode) {
         return;
      }
      short nextTail = (short) ((bulletTail + 1) % 70);
      if (nextTail != bulletHead) {
         int dx = player.posX - this.posX;
         int dy = player.posY - this.posY;
         // Distance in whole pixels shifted back to fixed point; a gap under one pixel gives 0 and
         // no shot, which keeps the divisions below from dividing by zero.
         int dist = GameCanvas.isqrt((dx >> 10) * (dx >> 10) + (dy >> 10) * (dy >> 10)) << 10;
         if (dist > 0 && Level.inMapX(this.posX)) {
            this.params[8]++;
            if (this.params[8] < 4) {
               this.params[9] = 1;
            } else {
               this.params[9] = 40;
            }
            bulletX[bulletTail] = this.posX;
            bulletY[bulletTail] = this.posY;
            if (16 == this.params[1] && 0 != this.params[14]) {
               int angle = this.animIndex * 225 / 10;
               if (angle > 360) {
                  return;
               }
               bulletDx[bulletTail] = 3456 * GameCanvas.sinTable(angle) / 1000;
               bulletDy[bulletTail] = 3456 * GameCanvas.sinDegrees(angle) / 1000;
            } else {
               bulletDx[bulletTail] = ((dx >> 10) * 2 << 10) / (dist >> 10);
               bulletDy[bulletTail] = ((dy >> 10) * 2 << 10) / (dist >> 10);
            }
            if (this.isHostile()) {
               bulletHoming[bulletTail] = true;
            } else {
               bulletHoming[bulletTail] = false;
            }
            bulletActive[bulletTail] = true;
            bulletTail = nextTail;
         }
      }
   }

   /**
    * Moves every live bullet; a bullet leaving the play area, or a wall bullet meeting a tile of
    * value 1, is freed, and a bullet hits at most one of the player (not in state 1) and the two
    * companions (not in state 8), each for 1 damage.
    */
   static void updateBullets() {
      if (bulletTail != bulletHead) {
         int minX = 0 - 12288;
         int minY = Level.cameraY - 24576;
         int maxX = Level.worldW + 12288;
         int maxY = Level.cameraY + Level.camOffset + 12288;
         for (short n = bulletHead; n != bulletTail; n = (short) ((n + 1) % 70)) {
            if (bulletActive[n]) {
               bulletX[n] += bulletDx[n];
               bulletY[n] += bulletDy[n];
               if (bulletX[n] >= minX && bulletY[n] >= minY && bulletX[n] <= maxX && bulletY[n] <= maxY
                     && (!bulletHoming[n] || 1 != Level.tileFlagAt(bulletX[n] >> 10, bulletY[n] >> 10))) {
                  if (1 != BattleScene.state && player.containsPoint(bulletX[n], bulletY[n])) {
                     BattleScene.applyDamage(1);
                     bulletActive[n] = false;
                  } else if (cachedScene.params[0] != 8 && cachedScene.containsPoint(bulletX[n], bulletY[n])) {
                     cachedScene.takeDamage(1);
                     bulletActive[n] = false;
                  } else if (savedScene.params[0] != 8 && savedScene.containsPoint(bulletX[n], bulletY[n])) {
                     savedScene.takeDamage(1);
                     bulletActive[n] = false;
                  }
               } else {
                  bulletActive[n] = false;
                  // The head only moves past dead slots at the front of the ring.
                  if (n == bulletHead) {
                     bulletHead = (short) ((bulletHead + 1) % 70);
                  }
               }
            } else if (n == bulletHead) {
               bulletHead = (short) ((bulletHead + 1) % 70);
            }
         }
      }
   }

   /**
    * Draws the live bullets with modules 56, 57, 58, 57 of sheet 8 over four frames.
    */
   static void drawBullets(Graphics graphics) {
      if (bulletTail != bulletHead) {
         for (short n = bulletHead; n != bulletTail; n = (short) ((n + 1) % 70)) {
            if (bulletActive[n]) {
               int x = bulletX[n] - Level.cameraX >> 10;
               int y = bulletY[n] - Level.cameraY >> 10;
               int phase = Level.frameCounter % 4;
               if (phase == 0) {
                  GameCanvas.sprites[8].drawPart(graphics, 56, x, y, 0);
               } else if (phase != 1 && phase != 3) {
                  GameCanvas.sprites[8].drawPart(graphics, 58, x, y, 0);
               } else {
                  GameCanvas.sprites[8].drawPart(graphics, 57, x, y, 0);
               }
            }
         }
      }
   }

   /**
    * Fires one type 70 missile (three spread 12 pixels apart for behaviour 15, two from the
    * sides of sheet 17 for behaviour 25) at whichever of the player and the two companions is
    * nearest by Manhattan distance; companions in states 1, 8 and 11 are skipped. Each shot
    * reloads the attack countdown params[6] to 54.
    */
   void startAttack() {
      // In tutorial mode shots are fired only while bit 0x10 of tutorialStep is set.
      if (Level.tutorialMode && (Level.tutorialStep & 0x10) == 0) {
         return;
      }
      if (!Level.inMapX(this.posX)) {
         return;
      }
      int shots = 1;
      int spread = 0;
      if (this.params[1] == 15) {
         shots = 3;
         spread = 12288;
      } else if (25 == this.params[1]) {
         shots = 2;
      }
      for (int n = 0; n < shots; n++) {
         this.params[6] = 54;
         int offsetX = 0;
         if (25 == this.params[1]) {
            offsetX = (GameCanvas.sprites[17].getCellWidth(17, 0) << 10) / 3;
            if (1 == n) {
               offsetX = -offsetX;
            }
         } else if (n > 0) {
            // Spread shots alternate sides: shot 1 at -spread, shot 2 at +spread.
            offsetX = (n + 1) / 2 * spread * (n % 2 == 1 ? -1 : 1);
         }
         int offsetY;
         if (25 == this.params[1]) {
            offsetY = 0;
         } else {
            offsetY = GameCanvas.sprites[this.sheetId].getHeight(this.animFrameIndex) * 2 / 3 << 10;
         }
         Actor shot = new Actor(70, this.posX + offsetX, this.posY + offsetY, 8, 11, 4);
         shot.parent = this;
         shot.setAnimIndex(6);
         shot.retargetDelay = 6;
         shot.params[2] = 3379;
         shot.params[4] = 90;
         int bestDist = (this.posX - player.posX > 0 ? this.posX - player.posX : -(this.posX - player.posX))
               + (this.posY - player.posY > 0 ? this.posY - player.posY : -(this.posY - player.posY));
         Actor aimTarget = player;
         if (1 != cachedScene.params[0] && 11 != cachedScene.params[0] && 8 != cachedScene.params[0]) {
            int dist = (this.posX - cachedScene.posX > 0 ? this.posX - cachedScene.posX : -(this.posX - cachedScene.posX))
                  + (this.posY - cachedScene.posY > 0 ? this.posY - cachedScene.posY : -(this.posY - cachedScene.posY));
            if (dist < bestDist) {
               bestDist = dist;
               aimTarget = cachedScene;
            }
         }
         if (1 != savedScene.params[0] && 11 != savedScene.params[0] && 8 != savedScene.params[0]) {
            int dist = (this.posX - savedScene.posX > 0 ? this.posX - savedScene.posX : -(this.posX - savedScene.posX))
                  + (this.posY - savedScene.posY > 0 ? this.posY - savedScene.posY : -(this.posY - savedScene.posY));
            if (dist < bestDist) {
               aimTarget = savedScene;
            }
         }
         shot.targetActor = aimTarget;
         if (null != aimTarget) {
            int[] box = aimTarget.getBounds();
            int angle = GameCanvas.atanDegrees((box[0] + box[2]) / 2 - shot.posX >> 10, (box[1] + box[3]) / 2 - shot.posY >> 10);
            // Rounded to the nearest 15 degrees; the direction index selects one of 24 frames.
            if (angle % 15 > 7) {
               angle = (angle + 15) % 360;
            }
            int direction = angle / 15;
            shot.setAnimIndex(0 + direction);
            shot.params[4] = direction * 15;
         }
         Level.addActor(shot);
      }
   }

   /**
    * Turn states 3 and 4 lead into walking left (5) and right (6), and stop states 7 and 8 return
    * to 0, each once its animation has wrapped.
    */
   void move() {
      if (this.params[0] == 3 && this.checkAnimLastTime()) {
         this.setState(5);
      }
      if (this.params[0] == 4 && this.checkAnimLastTime()) {
         this.setState(6);
      }
      if ((this.params[0] == 7 || this.params[0] == 8) && this.checkAnimLastTime()) {
         this.setState(0);
      }
   }

   /**
    * Picks a horizontal direction and walks that way: away from the nearest missile that targets
    * this combatant within 120 pixels, or out of the way of the player's shots; behaviours 22 and
    * 24 also drop their hitArea decoy when such a missile is within 72 pixels.
    */
   void aimAtPlayer() {
      int width;
      int height;
      // Behaviours 22 and 24 measure the weapon effect's current frame instead of their own.
      if (this.params[1] != 22 && 24 != this.params[1]) {
         width = GameCanvas.sprites[this.sheetId].getCellWidth(this.animIndex, this.animFrameIndex) << 10;
         height = GameCanvas.sprites[this.sheetId].getCellHeight(this.animIndex, this.animFrameIndex) << 10;
      } else {
         width = this.weaponEffect.sheet.getCellWidth(this.weaponEffect.animIndex, this.weaponEffect.step) << 10;
         height = this.weaponEffect.sheet.getCellHeight(this.weaponEffect.animIndex, this.weaponEffect.step) << 10;
      }
      int direction = 0;
      short threatShot = 0;
      int blocked = 0;
      int threatened = 0;
      Actor nearest = null;
      int nearestDist = 0;
      if (null != this.hitArea && 1 == this.hitArea.params[0]) {
         this.hitArea = null;
      }
      for (int n = 0; n < Level.escortCount; n++) {
         Actor other = Level.escorts[n];
         if (null != other && 1 != other.params[0] && this == other.targetActor) {
            int dist = (other.posX - this.posX > 0 ? other.posX - this.posX : -(other.posX - this.posX))
                  + (other.posY - this.posY > 0 ? other.posY - this.posY : -(other.posY - this.posY));
            if (dist < 122880 && (null == nearest || nearestDist > dist)) {
               if ((22 == this.params[1] || 24 == this.params[1]) && dist < 73728 && null == this.hitArea) {
                  this.hitArea = new Actor(16, this.posX, this.posY, 34, this.teamId - 1);
                  this.hitArea.setAnimIndex(0);
                  this.hitArea.params[0] = 0;
                  Level.addActor(this.hitArea);
               }
               nearestDist = dist;
               nearest = other;
            }
         }
      }
      // The player's shots (ring from BattleScene.tailIndex up to headIndex, 54 slots) count only
      // without a close missile, and for behaviours 22 and 24 only while params[9] is 0 or less.
      if (null == nearest && blocked == 0 && (22 != this.params[1] && 24 != this.params[1] || this.params[9] <= 0) && BattleScene.tailIndex != BattleScene.headIndex) {
         short shot;
         // Finds the first live shot at or below posY + height.
         for (shot = BattleScene.tailIndex; shot != BattleScene.headIndex && (!BattleScene.activeShots[shot] || BattleScene.shotY[shot] < this.posY + height); shot = (short) ((shot + 1) % 54)) {
         }
         if (shot != BattleScene.headIndex) {
            // A shot threatens when within 4/7 of the width horizontally and above posY + 2 *
            // height; otherwise the scan goes on up to a live shot at or beyond that line.
            if ((this.posX - BattleScene.shotX[shot] > 0 ? this.posX - BattleScene.shotX[shot] : -(this.posX - BattleScene.shotX[shot])) > 4 * width / 7
                  || BattleScene.shotY[shot] >= this.posY + 2 * height) {
               while (true) {
                  if (shot == BattleScene.headIndex || BattleScene.activeShots[shot] && BattleScene.shotY[shot] >= this.posY + 2 * height) {
                     break;
                  }
                  if (BattleScene.activeShots[shot] && (this.posX - BattleScene.shotX[shot] > 0 ? this.posX - BattleScene.shotX[shot] : -(this.posX - BattleScene.shotX[shot])) <= 4 * width / 7
                        && BattleScene.shotY[shot] < this.posY + 2 * height) {
                     threatened = 1;
                     threatShot = shot;
                     break;
                  }
                  shot = (short) ((shot + 1) % 54);
               }
            } else {
               threatened = 1;
               threatShot = shot;
            }
         }
      }
      if (null == nearest && blocked == 0 && threatened == 0) {
         direction = 0;
      } else if (null != nearest) {
         // Nearly level with the missile: head for the middle of the map; otherwise move away.
         if ((nearest.posX - this.posX > 0 ? nearest.posX - this.posX : -(nearest.posX - this.posX)) < width / 2) {
            if (this.posX > Level.worldW >> 1) {
               direction = -1;
            } else {
               direction = 1;
            }
         } else if (nearest.posX < this.posX) {
            direction = 1;
         } else {
            direction = -1;
         }
      } else if (threatened != 0) {
         if (this.params[0] == 0) {
            if (this.posX < 0 + 3 * width / 4) {
               direction = 1;
            } else if (this.posX > Level.worldW - 3 * width / 4) {
               direction = -1;
            } else if (threatShot != BattleScene.tailIndex) {
               short closest = -1;
               int closestDist = 0;
               // Walks back from the threat toward the oldest shot for the horizontally closest
               // live shot within 4/7 of the width, stopping at a shot above posY.
               short scan = (short) ((54 + threatShot - 1) % 54);
               while (true) {
                  int dist = this.posX - BattleScene.shotX[scan] > 0 ? this.posX - BattleScene.shotX[scan] : -(this.posX - BattleScene.shotX[scan]);
                  if (BattleScene.activeShots[scan] && dist < 4 * width / 7) {
                     if (-1 == closest) {
                        closest = scan;
                        closestDist = dist;
                     } else if (closestDist > dist) {
                        closestDist = dist;
                        closest = scan;
                     }
                  }
                  if (scan == BattleScene.tailIndex || BattleScene.shotY[scan] < this.posY) {
                     break;
                  }
                  scan = (short) ((54 + scan - 1) % 54);
               }
               if (-1 != closest && BattleScene.activeShots[closest] && this.posY < BattleScene.shotY[closest]) {
                  if (BattleScene.shotX[closest] < this.posX) {
                     direction = 1;
                  } else {
                     direction = -1;
                  }
               } else if ((this.posX - BattleScene.shotX[threatShot] > 0 ? this.posX - BattleScene.shotX[threatShot] : -(this.posX - BattleScene.shotX[threatShot])) < width) {
                  if (this.posX > BattleScene.shotX[threatShot]) {
                     direction = 1;
                  } else {
                     direction = -1;
                  }
               } else if (this.posX > Level.worldW >> 1) {
                  direction = -1;
               } else {
                  direction = 1;
               }
            } else if ((this.posX - BattleScene.shotX[threatShot] > 0 ? this.posX - BattleScene.shotX[threatShot] : -(this.posX - BattleScene.shotX[threatShot])) < width) {
               if (this.posX > BattleScene.shotX[threatShot]) {
                  direction = 1;
               } else {
                  direction = -1;
               }
            } else if (this.posX > Level.worldW >> 1) {
               direction = -1;
            } else {
               direction = 1;
            }
         } else {
            // While walking or turning the current direction is kept.
            if (this.params[0] == 6 || this.params[0] == 4 || this.params[0] == 8) {
               direction = 1;
            }
            if (this.params[0] == 5 || this.params[0] == 3 || this.params[0] == 7) {
               direction = -1;
            }
         }
      }
      this.moveHorizontally(direction);
   }

   /**
    * Switches the walk, turn and stop states for direction -1, 0 or 1, moves 2 * params[5] per
    * update while walking and keeps the combatant inside the map (behaviour 12 24 pixels from the
    * left and 12 from the right, reversing params[8] on contact).
    */
   void moveHorizontally(int direction) {
      int width;
      if (this.params[1] != 22 && 24 != this.params[1]) {
         width = GameCanvas.sprites[this.sheetId].getCellWidth(this.animIndex, this.animFrameIndex) << 10;
      } else {
         width = this.weaponEffect.sheet.getCellWidth(this.weaponEffect.animIndex, this.weaponEffect.step) << 10;
      }
      if (0 == direction) {
         if (this.params[0] == 5) {
            this.setState(7);
         } else if (this.params[0] == 6) {
            this.setState(8);
         }
      } else if (direction > 0) {
         if (this.params[0] == 0) {
            this.setState(4);
         } else if (this.params[0] == 5 || this.params[0] == 3) {
            this.setState(7);
         }
      } else if (this.params[0] == 0) {
         this.setState(3);
      } else if (this.params[0] == 6 || this.params[0] == 4) {
         this.setState(8);
      }
      if (this.params[0] == 5 || this.params[0] == 7 || this.params[0] == 3) {
         this.posX -= this.params[5] * 2;
      } else if (this.params[0] == 6 || this.params[0] == 8 || this.params[0] == 4) {
         this.posX += this.params[5] * 2;
      }
      if (12 == this.params[1]) {
         if (this.posX < 0 + width / 2 + 24576) {
            this.posX = 0 + width / 2 + 24576;
            this.params[8] = 1;
         } else if (this.posX > Level.worldW - width / 2 - 12288) {
            this.posX = Level.worldW - width / 2 - 12288;
            this.params[8] = -1;
         }
      } else if (this.posX < 0 + width / 2) {
         this.posX = 0 + width / 2;
      } else if (this.posX > Level.worldW - width / 2) {
         this.posX = Level.worldW - width / 2;
      }
   }

   /**
    * Descends into view and then holds a line 36 pixels below the camera top (behaviour 6 with
    * params[8] set: a third of its frame height); turrets 22 and 24 jitter on that line.
    */
   void updateHeading() {
      if (this.params[1] == 6 && this.params[8] != 0) {
         if (Level.cameraY + (GameCanvas.sprites[this.sheetId].getCellHeight(this.animIndex, this.animFrameIndex) << 10) / 3 > this.posY) {
            this.posY += this.params[5];
         } else {
            this.posY -= 1152;
         }
      } else if (Level.cameraY + 36864 > this.posY) {
         this.posY += this.params[5];
      } else if (22 != this.params[1] && 24 != this.params[1]) {
         this.posY = Level.cameraY + 36864;
      } else {
         this.posY = Level.cameraY + 36864 + (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 3 - 1) * 1152;
      }
   }

   /**
    * Moves toward the current path point at params[5] (7/10 of it on each axis diagonally), but
    * only once the 16-direction animation faces the needed way, turning first otherwise. On
    * arrival the path index advances, or ping-pongs when params[9] is not 0.
    */
   void updateAttack() {
      if (this.waypointIndex != -1) {
         int tolerance = 0;
         int targetX = this.waypointX[this.waypointIndex];
         int targetY = this.waypointY[this.waypointIndex];
         int stepX = 0;
         int stepY = 0;
         int oldX = this.posX;
         int oldY = this.posY;
         if (this.posX > targetX + tolerance) {
            if (this.posY > targetY + tolerance) {
               if (10 == this.animIndex) {
                  stepX = -this.params[5] * 7 / 10;
                  stepY = -this.params[5] * 7 / 10;
               } else {
                  this.turnTowards(10);
               }
            } else if (this.posY < targetY - tolerance) {
               if (6 == this.animIndex) {
                  stepX = -this.params[5] * 7 / 10;
                  stepY = this.params[5] * 7 / 10;
               } else {
                  this.turnTowards(6);
               }
            } else if (8 == this.animIndex) {
               stepX = -this.params[5];
            } else {
               this.turnTowards(8);
            }
         } else if (this.posX < targetX - tolerance) {
            if (this.posY > targetY + tolerance) {
               if (14 == this.animIndex) {
                  stepX = this.params[5] * 7 / 10;
                  stepY = -this.params[5] * 7 / 10;
               } else {
                  this.turnTowards(14);
               }
            } else if (this.posY < targetY - tolerance) {
               if (2 == this.animIndex) {
                  stepX = this.params[5] * 7 / 10;
                  stepY = this.params[5] * 7 / 10;
               } else {
                  this.turnTowards(2);
               }
            } else if (0 == this.animIndex) {
               stepX = this.params[5];
            } else {
               this.turnTowards(0);
            }
         } else if (this.posY > targetY + tolerance) {
            if (12 == this.animIndex) {
               stepY = -this.params[5];
            } else {
               this.turnTowards(12);
            }
         } else if (this.posY < targetY - tolerance) {
            if (4 == this.animIndex) {
               stepY = this.params[5];
            } else {
               this.turnTowards(4);
            }
         } else if (0 == this.params[9]) {
            this.waypointIndex++;
            if (this.waypointIndex >= this.waypointX.length) {
               this.waypointIndex = -1;
            }
         } else {
            this.waypointIndex += this.params[9];
            if (this.waypointIndex >= this.waypointX.length) {
               this.params[9] = -1;
               this.waypointIndex = this.waypointX.length - 2;
            } else if (this.waypointIndex < 0) {
               this.params[9] = 1;
               this.waypointIndex = 1;
            }
         }
         this.posX += stepX;
         this.posY += stepY;
         // A step that crosses the point lands exactly on it.
         if (oldX < targetX && targetX < this.posX || this.posX < targetX && targetX < oldX) {
            this.posX = targetX;
         }
         if (oldY < targetY && targetY < this.posY || this.posY < targetY && targetY < oldY) {
            this.posY = targetY;
         }
      }
      this.boundsDirty = true;
      this.collideBoxesDirty = true;
   }

   /**
    * Turns the 16-direction animation one step toward direction every fifth call, the shorter
    * way round; params[8] paces it.
    */
   private void turnTowards(int direction) {
      if (this.params[8] == 0) {
         this.params[8] = 4;
         if ((this.animIndex + 16 - direction) % 16 > (direction + 16 - this.animIndex) % 16) {
            this.setAnimIndex((this.animIndex + 1) % 16);
         } else {
            this.setAnimIndex((16 + this.animIndex - 1) % 16);
         }
      } else {
         this.params[8]--;
      }
   }

   /**
    * Pop-up enemy of behaviours 15 and 23: waits at its screen height counting params[8] down
    * (behaviour 15 sidesteps in its last 21 frames), rises in states 15 and 16 until it is 144
    * pixels plus sheet 20's height above the camera, where it is removed; states 13 and 14 are
    * the entry from below.
    */
   void followPath() {
      switch (this.params[0]) {
         case 0:
            this.posY = Level.cameraY + this.lastPosY - Level.prevCamY;
            this.params[8]--;
            if (this.params[8] <= 0) {
               this.setState(15);
               this.params[9] = this.params[5] - 1152;
               break;
            }
            if (this.params[8] < 22 && 15 == this.params[1]) {
               if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 2 == 0) {
                  this.setState(17);
                  break;
               }
               this.setState(19);
            }
            break;
         case 13:
            this.posY -= this.params[5];
            if (this.posY - Level.cameraY <= this.params[10]) {
               this.setState(14);
            }
            break;
         case 14:
            if (this.params[9] <= this.params[5]) {
               this.params[9] += 1024;
            }
            this.posY -= this.params[5] - this.params[9];
            if (this.checkAnimLastTime()) {
               this.setState(0);
            }
            break;
         case 15:
            if (this.checkAnimLastTime()) {
               this.setState(16);
            }
            break;
         case 16:
            this.posY -= this.params[5] - this.params[9];
            if (this.params[9] >> 10 > 0) {
               this.params[9] -= 2048;
            }
            if (this.posY + (GameCanvas.sprites[20].getHeight(0) + 144 << 10) < Level.cameraY) {
               this.removeFlag = true;
            }
            break;
         case 17:
            this.posY = Level.cameraY + this.lastPosY - Level.prevCamY;
            this.posX -= 2048;
            this.params[8]--;
            if (this.checkAnimLastTime()) {
               this.setState(21);
            }
            break;
         case 19:
            this.posY = Level.cameraY + this.lastPosY - Level.prevCamY;
            this.posX += 2048;
            this.params[8]--;
            if (this.checkAnimLastTime()) {
               this.setState(22);
            }
            break;
         case 21:
            this.posY = Level.cameraY + this.lastPosY - Level.prevCamY;
            this.posX -= 2048;
            this.params[8]--;
            if (this.params[8] <= 0) {
               this.setState(15);
               this.params[9] = this.params[5] - 1152;
            }
            break;
         case 22:
            this.posX += 2048;
            this.posY = Level.cameraY + this.lastPosY - Level.prevCamY;
            this.params[8]--;
            if (this.params[8] <= 0) {
               this.setState(15);
               this.params[9] = this.params[5] - 1152;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Behaviours 26 and 27: turn toward the nearest missile that targets this combatant and knock
    * it off when within 48 pixels (a five-update push out along params[8] + 90 and back to the
    * home point params[10], params[9]); with none, turn toward the player by at most 10 degrees
    * per update and bob around the home height. Behaviour 26 also lets its child fire.
    */
   void updateMovement() {
      Actor nearest = null;
      int nearestDist = 0;
      if (this.params[5] > 0) {
         this.params[5]--;
         if (0 == this.params[5]) {
            this.posX = this.params[10];
            this.posY = this.params[9];
            this.params[5] = -1;
         }
         if (this.params[5] >= 2) {
            this.posY += 24576 * GameCanvas.sinDegrees(this.params[8] + 90) / 1000 / 5;
            this.posX += 24576 * GameCanvas.sinTable(this.params[8] + 90) / 1000 / 5;
         } else if (this.params[5] >= 0) {
            this.posY -= 24576 * GameCanvas.sinDegrees(this.params[8] + 90) / 1000 / 5;
            this.posX -= 24576 * GameCanvas.sinTable(this.params[8] + 90) / 1000 / 5;
         }
      } else {
         // The scan runs only while params[5] is 0; after a knock-back it stays -1.
         if (0 == this.params[5]) {
            for (int n = 0; n < Level.escortCount; n++) {
               Actor other = Level.escorts[n];
               if (null != other && 1 != other.params[0] && this == other.targetActor) {
                  int dist = (other.posX - this.posX > 0 ? other.posX - this.posX : -(other.posX - this.posX))
                        + (other.posY - this.posY > 0 ? other.posY - this.posY : -(other.posY - this.posY));
                  if (null == nearest || nearestDist > dist) {
                     nearestDist = dist;
                     nearest = other;
                  }
               }
            }
         }
         if (null != nearest) {
            if (nearestDist < 49152) {
               this.params[5] = 5;
               int angle = GameCanvas.atanDegrees(nearest.posX - this.posX >> 10, nearest.posY - this.posY >> 10);
               this.params[8] = angle;
               this.setAnimIndex(1 + angle * 10 / 225);
               this.posY += 24576 * GameCanvas.sinTable(angle) / 1000 / 5;
               this.posX += 24576 * GameCanvas.sinDegrees(angle) / 1000 / 5;
               nearest.targetActor = null;
            } else {
               int angle = GameCanvas.atanDegrees(nearest.posX - this.posX >> 10, nearest.posY - this.posY >> 10);
               int frame = angle * 10 / 225;
               this.params[8] = angle;
               this.setAnimIndex(1 + frame);
            }
         } else {
            int angle = GameCanvas.atanDegrees(player.posX - this.posX >> 10, player.posY - this.posY >> 10);
            // Unwrapped so the turn takes the short way across 0/360.
            if (this.params[8] < 90 && angle > 270) {
               angle -= 360;
            } else if (this.params[8] > 270 && angle < 90) {
               angle += 360;
            }
            int facing;
            if ((this.params[8] - angle > 0 ? this.params[8] - angle : -(this.params[8] - angle)) > 10) {
               if (this.params[8] > angle) {
                  facing = this.params[8] = (this.params[8] - 10 + 360) % 360;
               } else {
                  facing = this.params[8] = (this.params[8] + 10 + 360) % 360;
               }
            } else {
               facing = (angle + 360) % 360;
               this.params[8] = facing;
            }
            this.setAnimIndex(1 + facing * 10 / 225);
            if (26 == this.params[1]) {
               this.children[0].posX = this.posX;
               this.children[0].posY = this.posY;
               if (((Combatant) this.children[0]).canFire() && 1 != Level.gameMode && 4 != Level.gameMode
                     && (!BattleScene.autoPilot || 4 != BattleScene.menuState)) {
                  ((Combatant) this.children[0]).shoot();
               }
            }
            // Every ninth frame it drifts 1 pixel toward its home height, or jitters there.
            if (Level.frameCounter % 9 == 0) {
               if (this.posY > this.params[9]) {
                  this.posY -= 1024;
               } else if (this.posY < this.params[9]) {
                  this.posY += 1024;
               } else {
                  this.posY += -1 + (GameCanvas.random.nextInt() & 0x7fffffff) % 3 << 10;
               }
            }
         }
      }
   }

   /**
    * Behaviour 28, the arm enemy: while alive it walks to waypointX[0] and the height
    * waypointY[0] below the camera and dwells there for params[6] updates, then picks a new spot.
    * Its weapon effect is the arm (params[10] angle, params[9] length in pixels): animation 0
    * aims at a companion or sweeps toward the player, 1 grabs and 2 retracts, the grab costing the
    * player 25 or a companion params[2] + 1. Missiles that target it are caught inside its bounds
    * grown by 36 pixels.
    */
   void updateDescent() {
      if (1 != this.params[0] && 33 != this.params[0]) {
         int playerHeight = GameCanvas.sprites[player.sheetId].getCellHeight(player.animIndex, player.animFrameIndex);
         Sprite2 sheet = this.weaponEffect.sheet;
         short part = sheet.partCellIds[this.weaponEffect.animIndex][this.weaponEffect.step];
         short offX = 0;
         short offY = 0;
         if (0 == this.params[6]) {
            if (0 == this.params[0] && this.posX == this.waypointX[0]) {
               if (this.posY < Level.cameraY + this.waypointY[0]) {
                  this.posY += 1152;
                  if (this.posY >= Level.cameraY + this.waypointY[0]) {
                     this.posY = Level.cameraY + this.waypointY[0];
                     this.params[6] = 7 + (GameCanvas.random.nextInt() & 0x7fffffff) % 23;
                  }
               } else if (this.posY > Level.cameraY + this.waypointY[0]) {
                  this.posY -= 2304;
                  if (this.posY <= Level.cameraY + this.waypointY[0]) {
                     this.posY = Level.cameraY + this.waypointY[0];
                     this.params[6] = 40 + (GameCanvas.random.nextInt() & 0x7fffffff) % 51;
                  }
               }
            } else {
               this.posY = Level.cameraY + this.lastPosY - Level.prevCamY;
               if (this.posX > this.waypointX[0]) {
                  this.moveHorizontally(-1);
                  this.move();
                  if (this.posX < this.waypointX[0]) {
                     this.posX = this.waypointX[0];
                  }
               } else if (this.posX < this.waypointX[0]) {
                  this.moveHorizontally(1);
                  this.move();
                  if (this.posX > this.waypointX[0]) {
                     this.posX = this.waypointX[0];
                  }
               } else {
                  this.moveHorizontally(0);
                  this.move();
                  this.posX = this.waypointX[0];
               }
               if (this.posX == this.waypointX[0] && 0 == this.params[0]) {
                  if (Level.worldW / 2 == this.waypointX[0]) {
                     this.params[6] = 40 + (GameCanvas.random.nextInt() & 0x7fffffff) % 51;
                  } else {
                     this.params[6] = 7 + (GameCanvas.random.nextInt() & 0x7fffffff) % 23;
                  }
               }
            }
         } else {
            this.posY = Level.cameraY + this.lastPosY - Level.prevCamY;
            this.params[6]--;
            if (0 == this.params[6]) {
               // An off-centre dwell returns to the centre; a centred one still below 48 pixels
               // above the camera leaves upward; otherwise 4 times in 5 a spot 48 to 72 pixels
               // inside either map edge, else a new height of 24 to 48 pixels.
               if (Level.worldW / 2 != this.waypointX[0]) {
                  this.waypointX[0] = Level.worldW / 2;
               } else if (this.posY > Level.cameraY - 49152) {
                  this.waypointY[0] = -49152;
               } else if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 5 > 0) {
                  if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 2 > 0) {
                     this.waypointX[0] = 0 + ((48 + (GameCanvas.random.nextInt() & 0x7fffffff) % 25) << 10);
                  } else {
                     this.waypointX[0] = Level.worldW - ((48 + (GameCanvas.random.nextInt() & 0x7fffffff) % 25) << 10);
                  }
               } else {
                  this.waypointY[0] = 24576 + (GameCanvas.random.nextInt() & 0x7fffffff) % 24577;
               }
            }
         }
         this.weaponEffect.syncPosition();
         this.weaponEffect.setPosition(this.posX - Level.cameraX >> 10, this.posY - Level.cameraY >> 10);
         // The arm starts at the weapon frame's type 3 hitbox.
         for (int n = 0; n < sheet.extraFlags[part]; n++) {
            if (3 == sheet.extraKinds[part][n]) {
               offX = sheet.extraOffX[part][n];
               offY = sheet.extraOffY[part][n];
            }
         }
         if (0 == this.weaponEffect.animIndex) {
            if (null != cachedScene && 11 != cachedScene.params[0] && 8 != cachedScene.params[0] && 1 != cachedScene.params[0]
                  && 9 != cachedScene.params[0] && 10 != cachedScene.params[0]) {
               this.targetActor = cachedScene;
            } else if (null != savedScene && 11 != savedScene.params[0] && 8 != savedScene.params[0] && 1 != savedScene.params[0]
                  && 9 != savedScene.params[0] && 10 != savedScene.params[0]) {
               this.targetActor = savedScene;
            }
            if (this.targetActor != null) {
               if (11 != this.targetActor.params[0] && 8 != this.targetActor.params[0] && 1 != this.targetActor.params[0]) {
                  this.aimAt(this.targetActor, offX, offY, playerHeight);
               } else {
                  this.targetActor = null;
               }
            } else {
               // Without a companion the delay in cutsceneFlag counts down while the player stays
               // below and overlaps this combatant horizontally, and is reset to 45 otherwise;
               // meanwhile the arm sweeps at random, and at 0 it homes in on the player.
               int[] box = this.getBounds();
               int[] playerBox = player.getBounds();
               if (playerBox[1] > box[3] && playerBox[0] < box[2] && playerBox[2] > box[0]) {
                  if (cutsceneFlag > 0) {
                     cutsceneFlag--;
                  }
               } else {
                  cutsceneFlag = 45;
               }
               if (cutsceneFlag > 0) {
                  int angle = (this.params[10] + this.params[14] * 2 + 360) % 360;
                  int length = this.params[9] + this.params[8] * 1;
                  if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 101 < 5) {
                     this.params[14] = -this.params[14];
                  }
                  if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 101 < 5) {
                     this.params[8] = -1 + (GameCanvas.random.nextInt() & 0x7fffffff) % 3;
                  }
                  int tipX = (this.posX - Level.cameraX >> 10) + offX + length * GameCanvas.sinTable(angle) / 1000 + 0;
                  int tipY = (this.posY - Level.cameraY >> 10) + offY + length * GameCanvas.sinDegrees(angle) / 1000;
                  // A tip off the screen makes the arm shrink; below 72 pixels it grows again.
                  if (tipX < 0 || tipX > GameCanvas.canvasWidth || tipY < 0 || tipY > GameCanvas.canvasHeight) {
                     this.params[8] = -1;
                  }
                  if (angle > 135 || angle < 45) {
                     if (angle <= 270 && angle >= 45) {
                        this.params[14] = -1;
                     } else {
                        this.params[14] = 1;
                     }
                  }
                  if (length < 72) {
                     this.params[8] = 1;
                  }
                  this.params[10] = angle;
                  this.params[9] = length;
                  int[] targetBox = player.getBounds();
                  int worldX = Level.cameraX + (tipX - 0 << 10);
                  int worldY = Level.cameraY + (tipY << 10);
                  int hitSize = 17203;
                  if (worldX - hitSize / 2 <= targetBox[2] && worldX + hitSize / 2 >= targetBox[0] && worldY - hitSize / 2 <= targetBox[3]
                        && worldY + hitSize / 2 >= targetBox[1]) {
                     this.weaponEffect.setAnim((short) 1);
                  }
               } else {
                  this.aimAt(player, offX, offY, playerHeight);
               }
            }
         } else if (1 == this.weaponEffect.animIndex) {
            if (this.targetActor != null) {
               if (11 != this.targetActor.params[0] && 8 != this.targetActor.params[0] && 1 != this.targetActor.params[0]) {
                  this.params[10] = GameCanvas.atanDegrees(-(this.posX >> 10) - offX + (this.targetActor.posX >> 10),
                        -(this.posY >> 10) - offY + (this.targetActor.posY >> 10) + playerHeight / 2);
                  this.params[9] = GameCanvas.isqrt(((this.posX >> 10) + offX - (this.targetActor.posX >> 10)) * ((this.posX >> 10) + offX - (this.targetActor.posX >> 10))
                        + ((this.posY >> 10) + offY - (this.targetActor.posY >> 10) - playerHeight / 2) * ((this.posY >> 10) + offY - (this.targetActor.posY >> 10) - playerHeight / 2));
                  // When the grab animation ends the arm retracts and deals its damage once.
                  if (this.weaponEffect.isFinished()) {
                     this.weaponEffect.setAnim((short) 2);
                     ((BattleScene) this.targetActor).takeDamage(this.params[2] + 1);
                  }
               } else {
                  this.targetActor = null;
                  this.weaponEffect.setAnim((short) 0);
               }
            } else {
               if (this.weaponEffect.isFinished()) {
                  this.weaponEffect.setAnim((short) 2);
                  BattleScene.applyDamage(25);
                  cutsceneFlag = 45;
               }
               this.params[10] = GameCanvas.atanDegrees((player.posX - this.posX >> 10) - offX, (player.posY - this.posY >> 10) - offY + playerHeight / 2);
               this.params[9] = GameCanvas.isqrt(((player.posX - this.posX >> 10) - offX) * ((player.posX - this.posX >> 10) - offX)
                     + ((player.posY - this.posY >> 10) - offY + playerHeight / 2) * ((player.posY - this.posY >> 10) - offY + playerHeight / 2));
            }
         } else if (2 == this.weaponEffect.animIndex) {
            // Once retracted the arm rests at 90 degrees and 72 pixels.
            if (this.weaponEffect.isFinished()) {
               this.weaponEffect.setAnim((short) 0);
               this.params[10] = 90;
               this.params[9] = 72;
               this.targetActor = null;
            } else if (null == this.targetActor) {
               this.params[10] = GameCanvas.atanDegrees((player.posX - this.posX >> 10) - offX, (player.posY - this.posY >> 10) - offY + playerHeight / 2);
               this.params[9] = GameCanvas.isqrt(((player.posX - this.posX >> 10) - offX) * ((player.posX - this.posX >> 10) - offX)
                     + ((player.posY - this.posY >> 10) - offY + playerHeight / 2) * ((player.posY - this.posY >> 10) - offY + playerHeight / 2));
            }
         }
         // getBounds returns the cached array, so the grab area is made by growing it in place.
         int[] reach = this.getBounds();
         reach[0] -= 36864;
         reach[1] -= 36864;
         reach[2] += 36864;
         reach[3] += 36864;
         int grabLine = this.posY + (GameCanvas.sprites[this.sheetId].getCellHeight(this.animIndex, this.animFrameIndex) + 12 << 10);
         for (int n = 0; n < Level.escortCount; n++) {
            Actor other = Level.escorts[n];
            if (null != other && this == other.targetActor) {
               if (0 == other.params[0]) {
                  // A missile in state 0 with params[3] above 3 and params[6] 2 inside the grab
                  // area explodes on sheet 31 and drops its target.
                  if (3 < other.params[3] && 2 == other.params[6] && reach[3] > other.posY && reach[1] < other.posY && reach[2] > other.posX && reach[0] < other.posX) {
                     other.params[0] = 1;
                     other.sheetId = 31;
                     other.setAnimIndex(1);
                     other.animFrameIndex = 0;
                     other.animFrameIndex = 0;
                     other.frameTick = 0;
                     other.animFinished = false;
                     other.applyFrameOffset();
                     other.targetActor = null;
                  }
               } else if (0 == other.params[6]) {
                  if (grabLine > other.posY) {
                     other.params[6] = 2;
                  } else if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 101 < 50) {
                     other.params[6] = 2;
                  } else {
                     other.params[6] = 1;
                  }
               }
            }
         }
         return;
      }
   }

   /**
    * Turns the arm angle by at most 2 degrees and its length by 1 pixel per call toward other,
    * and starts the grab animation when the tip touches other's bounds.
    */
   private void aimAt(Actor other, int offX, int offY, int height) {
      int angle = GameCanvas.atanDegrees(-(this.posX >> 10) - offX + (other.posX >> 10), -(this.posY >> 10) - offY + (other.posY >> 10) + height / 2);
      if (this.params[10] < angle - 2) {
         this.params[10] += 2;
      } else if (this.params[10] > angle + 2) {
         this.params[10] -= 2;
      } else {
         this.params[10] = angle;
      }
      int distance = GameCanvas.isqrt(((this.posX >> 10) + offX - (other.posX >> 10)) * ((this.posX >> 10) + offX - (other.posX >> 10))
            + ((this.posY >> 10) + offY - (other.posY >> 10) - height / 2) * ((this.posY >> 10) + offY - (other.posY >> 10) - height / 2));
      if (this.params[9] < distance - 1) {
         this.params[9]++;
      } else if (this.params[9] > distance + 1) {
         this.params[9]--;
      } else {
         this.params[9] = distance;
      }
      int tipX = (this.posX - Level.cameraX >> 10) + offX + this.params[9] * GameCanvas.sinTable(this.params[10]) / 1000;
      int tipY = (this.posY - Level.cameraY >> 10) + offY + this.params[9] * GameCanvas.sinDegrees(this.params[10]) / 1000;
      int[] box = other.getBounds();
      int worldX = Level.cameraX + (tipX << 10);
      int worldY = Level.cameraY + (tipY << 10);
      int hitSize = 17203;
      if (worldX - hitSize / 2 <= box[2] && worldX + hitSize / 2 >= box[0] && worldY - hitSize / 2 <= box[3] && worldY + hitSize / 2 >= box[1]) {
         this.weaponEffect.setAnim((short) 1);
      }
   }

   /**
    * Turns the beam angle params[8] by params[9] the other way (twice that in section 4 when the
    * player is within 36 pixels; three times params[9] in section 6), reversing at random, then
    * measures the beam into params[14].
    */
   void updateBoss() {
      if (4 == Level.gameMode && BattleScene.activate() < 36) {
         if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 1001 < 17) {
            this.params[9] = -this.params[9];
         }
         this.params[8] = (this.params[8] + this.params[9] * -2 + 360) % 360;
      } else {
         if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 1001 < (6 == Level.gameMode ? 5 : 2)) {
            this.params[9] = -this.params[9];
         }
         this.params[8] = (this.params[8] + this.params[9] * (6 == Level.gameMode ? 3 : -1) + 360) % 360;
      }
      this.measureBeam();
   }

   /**
    * Casts the beam from the frame's shift point along params[8] in 12-pixel steps until it meets a
    * tile of value 1 or leaves the screen, and stores its length in pixels in params[14].
    */
   private void measureBeam() {
      int length = 12;
      while (true) {
         int rayX = this.posX + (GameCanvas.sprites[this.sheetId].partOffX[this.animIndex][this.animFrameIndex] << 10) + (length << 10) * GameCanvas.sinTable(this.params[8]) / 1000;
         int rayY = this.posY + (GameCanvas.sprites[this.sheetId].partOffY[this.animIndex][this.animFrameIndex] << 10) + (length << 10) * GameCanvas.sinDegrees(this.params[8]) / 1000;
         // The sample is clamped into the map before the tile lookup.
         if (1 == Level.tileFlagAt((Level.worldW - 1 <= (0 >= rayX ? 0 : rayX) ? Level.worldW - 1 : 0 >= rayX ? 0 : rayX) >> 10,
               (Level.worldH >> 10) - 1 <= (0 >= rayY >> 10 ? 0 : rayY >> 10) ? (Level.worldH >> 10) - 1 : 0 >= rayY >> 10 ? 0 : rayY >> 10)) {
            this.params[14] = length;
            return;
         }
         // The ray stops at the screen sides, and at the top or bottom edge only when the emitter
         // is on the other side of that edge.
         if (rayX < Level.cameraX || rayX > Level.cameraX + (GameCanvas.canvasWidth << 10) || rayY < Level.cameraY && this.posY > Level.cameraY
               || rayY > Level.cameraY + (GameCanvas.canvasHeight << 10) && this.posY < Level.cameraY + (GameCanvas.canvasHeight << 10) || length > 512000) {
            break;
         }
         length += 12;
      }
      this.params[14] = length;
   }

   /**
    * Draws the beam, params[14] pixels long along params[8], from the frame's shift point: four
    * lines one pixel apart with the centre line on top.
    */
   void drawOverlay(Graphics graphics) {
      int x1 = (this.posX - Level.cameraX >> 10) + GameCanvas.sprites[this.sheetId].partOffX[this.animIndex][this.animFrameIndex] + 0;
      int y1 = (this.posY - Level.cameraY >> 10) + 0 + GameCanvas.sprites[this.sheetId].partOffY[this.animIndex][this.animFrameIndex];
      int x2 = x1 + this.params[14] * GameCanvas.sinTable(this.params[8]) / 1000;
      int y2 = y1 + this.params[14] * GameCanvas.sinDegrees(this.params[8]) / 1000;
      graphics.setColor(13386820);
      graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
      graphics.drawLine(x1, y1 - 1, x2, y2 - 1);
      graphics.drawLine(x1 - 1, y1, x2 - 1, y2);
      graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
      graphics.setColor(13408665);
      graphics.drawLine(x1, y1, x2, y2);
   }

   /**
    * Hit handler: amount comes off params[2]. A surviving hit restarts the percent label
    * (params[11] = 15) unless a text label runs; the killing hit counts the kill by behaviour and
    * by weapon, adds params[3] to the score outside tutorial mode and starts state 1 (state 2 for
    * behaviour 18).
    */
   void takeDamage(int amount, int weapon) {
      switch (this.params[1]) {
         case 22:
         case 24:
            // Any hit starts the dodge timer of behaviours 22 and 24.
            if (this.params[9] > 0) {
               this.params[9]--;
            }
            break;
         default:
            break;
      }
      if (this.params[2] - amount > 0) {
         if (this.params[11] >= 0) {
            this.params[11] = 15;
         }
         this.params[2] = this.params[2] - amount;
      } else if (0 != this.params[2]) {
         if (this.params[1] == 0 || this.params[1] == 1 || this.params[1] == 2 || this.params[1] == 6 || this.params[1] == 14 || this.params[1] == 20
               || this.params[1] == 23 || this.params[1] == 15 || 27 == this.params[1] || 26 == this.params[1]) {
            GameCanvas.shotCount++;
         }
         if (this.params[1] == 21 || this.params[1] == 22 || this.params[1] == 24) {
            GameCanvas.scoreA++;
         }
         if (this.params[1] == 4 || this.params[1] == 5) {
            GameCanvas.scoreB++;
         }
         if ((16 == this.params[1] || 17 == this.params[1]) && null == this.parent) {
            GameCanvas.scoreC++;
         }
         if (this.params[1] == 8 || this.params[1] == 19 || this.params[1] == 29) {
            GameCanvas.scoreD++;
         }
         switch (weapon) {
            case 0:
               GameCanvas.scoreE++;
               break;
            case 1:
               GameCanvas.scoreF++;
               break;
            case 2:
               GameCanvas.scoreG++;
               break;
            case 4:
               GameCanvas.scoreH++;
               break;
            default:
               break;
         }
         BattleScene.currentLevel++;
         BattleScene.chargeAmmo--;
         if (!Level.tutorialMode) {
            BattleScene.score += this.params[3];
         }
         this.params[2] = 0;
         if (1 != this.params[0] && 33 != this.params[0]) {
            if (18 != this.params[1]) {
               this.setState(1);
            } else {
               this.setState(2);
            }
         }
      }
   }

   /**
    * Angle in degrees from one fixed-point position to another.
    */
   static int angleTo(int fromX, int fromY, int toX, int toY) {
      return GameCanvas.atanDegrees(toX - fromX >> 10, toY - fromY >> 10);
   }

   /**
    * Floating label beside a live combatant: its health percent while params[11] counts a hit
    * down, or the text params[12] while params[11] climbs from its negative start; it slides in
    * and out with a clip over its last five frames.
    */
   void drawHealthBar(Graphics graphics) {
      if (this.params[0] != 1 && this.params[0] != 33 && this.params[0] != 34) {
         // Nothing shows in the gap before 0 or while a text label is parked (Actor.update parks
         // it below -26).
         if (this.params[11] <= 0 && this.params[11] >= -9 || this.params[11] < -26) {
            return;
         }
         graphics.setColor(16711680);
         int[] box = this.getBounds();
         int anchorX = ((box[0] + box[2]) / 2 - Level.cameraX >> 10) + 0;
         int anchorY = (box[1] + box[3]) / 2 - Level.cameraY >> 10;
         int hidden = 0;
         String text = "";
         int timer = 0;
         Renderer.selectPack(1);
         Renderer.drawSprite(0);
         if (this.params[11] > 0) {
            // The percent never shows 0 while alive.
            text = new StringBuffer().append("").append(1 >= this.params[2] * 100 / this.params[3] ? 1 : this.params[2] * 100 / this.params[3]).append("%").toString();
            timer = this.params[11];
         } else if (this.params[11] < 0) {
            if (this.params[12] < 0) {
               return;
            }
            text = Renderer.wordText(this.params[12]);
            timer = -this.params[11] - 9;
         }
         int textWidth = Renderer.textWidth(text);
         int lineLength = textWidth + 5;
         // A negative params[13] puts the label left of the centre.
         if (this.params[13] < 0) {
            if (timer <= 5) {
               hidden = (16 + lineLength) * (6 - timer) / 6;
               graphics.setClip(anchorX - (16 + lineLength) + hidden, anchorY, 16 + lineLength - hidden, 12);
            }
            graphics.drawLine(anchorX, anchorY, anchorX - 16, anchorY + 11);
            graphics.drawLine(anchorX - 16, anchorY + 11, anchorX - 16 - lineLength, anchorY + 11);
            String shown = text;
            int shownWidth = textWidth;
            // Characters are dropped from the end away from the anchor until the text fits.
            while (shownWidth > (0 >= textWidth - hidden ? 0 : textWidth - hidden)) {
               if ((0 >= shown.length() - 1 ? 0 : shown.length() - 1) == 0) {
                  shown = "";
                  shownWidth = 0;
                  continue;
               }
               shown = shown.substring(1, shown.length());
               shownWidth = Renderer.textWidth(shown);
            }
            if (shown.length() > 0) {
               Renderer.drawAligned(graphics, Renderer.parseText(shown), anchorX - 16 - lineLength + textWidth, anchorY + 11, 40);
            }
            graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
         } else {
            if (timer <= 5) {
               hidden = (16 + lineLength) * (6 - timer) / 6;
               graphics.setClip(anchorX, anchorY, 16 + lineLength - hidden, 12);
            }
            graphics.drawLine(anchorX, anchorY, anchorX + 16, anchorY + 11);
            graphics.drawLine(anchorX + 16, anchorY + 11, anchorX + 16 + lineLength, anchorY + 11);
            String shown = text;
            int shownWidth = textWidth;
            while (shownWidth > (0 >= textWidth - hidden ? 0 : textWidth - hidden)) {
               if ((0 >= shown.length() - 1 ? 0 : shown.length() - 1) == 0) {
                  shown = "";
                  shownWidth = 0;
                  continue;
               }
               shown = shown.substring(0, 0 >= shown.length() - 1 ? 0 : shown.length() - 1);
               shownWidth = Renderer.textWidth(shown);
            }
            if (shown.length() > 0) {
               Renderer.drawAligned(graphics, Renderer.parseText(shown), anchorX + 16 + lineLength - textWidth, anchorY + 11, 36);
            }
            graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
         }
         return;
      }
   }
}

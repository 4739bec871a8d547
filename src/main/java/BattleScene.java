/*
 * Runs the per-frame logic and drawing of the player craft in a battle scene, switching on
 * Level.sceneMode (0 and 5, 1, 3, 4, 6) and on a shared static state (0 normal control, 1 and 2
 * timed actions, 50 and 51 the sequence after health runs out). Almost all data lives in static
 * fields shared by every instance: two 54-slot ring buffers of shots (shotX/shotY/activeShots and
 * enemyX/enemyY/enemyAlive), weapon cooldowns, health in damageTimer and vertical speed. The same
 * class also drives the two companion craft Actor.playerCache and Actor.playerCacheAlt through
 * updateAi and setActorState, keyed on their own params[0]. isHostile advances one frame and calls
 * steerInput, updateEnemies, applyDamage and moveCamera; renderScene, renderShots and
 * renderEnemies then draw the result. enterMode runs when nextMode changes and reloads the stats
 * that saveSettings copied, along with the other saved* fields.
 */
import javax.microedition.lcdui.Graphics;

final class BattleScene extends Actor {
	/**
	 * Shared action state of the player craft: 0 normal control, 1 and 2 timed actions, 50 and 51
	 * the end sequence; it is changed only through findActorBySerial.
	 */
	static int state;
	static int score;
	static int stepCounter2;
	/**
	 * Craft x at the end of the previous isHostile call; moveCamera treats prevX minus the current
	 * x as last frame's movement when pushing the craft back out of walls.
	 */
	private static int prevX;
	static int prevY;
	static byte nextMode;
	static int savedTimer;
	static boolean savedFacing;
	static int savedLevel;
	static int savedScore;
	static boolean stateSaved;
	static int pauseTimer;
	static boolean canFire;
	static int currentLevel;
	static int chargeAmmo;
	/**
	 * Reused single box for the charge collision test in scene mode 1, created on first use.
	 */
	private static int[][] hitArea = null;
	static int turnSpeed;
	static int verticalSpeed;
	static int attackCount;
	static int maxDescent;
	static int maxAscent;
	static int maxHealth;
	static int difficulty;
	static int speedBonus;
	static int chargeTimer;
	/**
	 * Per-weapon countdowns in frames: slots 0 and 1 belong to the side launchers used when facing
	 * right (40 frames each), slots 2 and 3 to the launches used when facing left (46 frames
	 * each); all tick down each frame in modes 0 and 5.
	 */
	static int[] cooldowns;
	/**
	 * Player health: applyDamage subtracts from it, and reaching 0 starts state 50; enterMode
	 * reloads it from savedTimer.
	 */
	static int damageTimer;
	/**
	 * Frames the craft may stay outside cameraTarget's bounds in scene mode 3; it is reset to 20
	 * whenever the craft is fully inside, and the scene ends once it drops below 0.
	 */
	static int patience;
	/**
	 * Head and tail of the first shot ring (shotX, shotY, activeShots) with 54 slots: live shots
	 * run from tailIndex up to but not including headIndex, and the ring counts as full when head
	 * + 1 equals tail, so at most 53 shots exist at once.
	 */
	static short headIndex;
	static short tailIndex;
	static short fireDelay;
	static boolean[] activeShots;
	static int[] shotX;
	static int[] shotY;
	/**
	 * Head and tail of the second ring (enemyX, enemyY, enemyAlive), following the same 54-slot
	 * rules; it holds shots fired while facing left and is tested only against hostile actors.
	 */
	static short enemyHead;
	static short enemyTail;
	static boolean[] enemyAlive;
	static int[] enemyX;
	static int[] enemyY;
	/**
	 * Frames left before the burst input may be used again; set to 500 when a burst fires.
	 */
	static short burstTimer;
	/**
	 * Frames until sortTargets sends the two companions away after a burst; it is set to 200, so
	 * they leave 300 frames before burstTimer allows the next burst.
	 */
	private static short reloadDelay;
	/**
	 * Frames left in the current attack, starting at 46; a new attack is accepted only once it is
	 * back at 0.
	 */
	static int attackTimer;
	/**
	 * Angle in degrees: the turret direction in scene mode 1 and the orbit angle around anchor in
	 * scene mode 6.
	 */
	static int heading;
	/**
	 * Length in pixels of the last traced beam in scene mode 4, written by isHostile and read by
	 * renderScene to decide how many dashes to draw.
	 */
	static int beamLength;
	/**
	 * Countdown of scene mode 4: refilled to 70 on each frame the traced beam reaches enemyTarget
	 * and counted down otherwise; at 0 it plays cue 164 and goes to -1, which ends the scene on
	 * the next frame.
	 */
	static int alarmTimer = 0;
	/**
	 * Reused [from, to] angle pair for the hitbox span computed in scene mode 4.
	 */
	private static int[] angleRange = null;
	static Actor mainActor = null;
	static Combatant cameraTarget = null;
	static Combatant enemyTarget = null;
	static Combatant anchor = null;
	static int[] directionTable = {3, 1, 6, 5, 2, 7, 0};
	static int[] directionOrder = {3, 1, 6, 5, 2, 7, 0};
	static int cooldownA;
	static int cooldownB;
	static boolean facingRight = true;
	static boolean stageClear;
	static boolean pendingExit;
	/**
	 * Side (-1 or 1) of the last side launcher used; companions in updateAi also read it to offset
	 * their own launches.
	 */
	private static int sideSign;
	static int chargeCounter;
	/**
	 * Charge meter in scene mode 1, kept between 0 and 50: it drains by 1 per frame while charging
	 * and refills by 1 every second frame otherwise.
	 */
	static int chargeCount;
	static byte menuState;
	static boolean restoredFlag;
	/** Cleared by Renderer.resetAfterSave when play resumes in state 90; no counterpart in any build. */
	static int messageMode;
	/**
	 * When true, steering and vertical movement follow targetY and autoCameraY instead of keys,
	 * and the manual weapons are ignored.
	 */
	static boolean autoPilot = false;
	/**
	 * Compared with posX, not posY, by steerInput under autoPilot, with a 6 pixel dead zone on
	 * either side.
	 */
	static int targetY;
	static int maxTargets;
	static int autoCameraY;

	/**
	 * Output array of getBounds2; every call overwrites and returns this same array, so callers
	 * must copy any values they need to keep.
	 */
	private int[][] bounds = new int[1][4];

	/**
	 * Returns one box [left, top, right, bottom] in fixed point (1024 units per pixel) centred on
	 * the position, with a half-size equal to half of sheet 28's height 4 in pixels; the box is
	 * raised by a quarter of Level.horizonOffset, rounded down to a whole pixel by the 0xFFFFFC00
	 * mask. For example a height of 20 gives v2 = 10 << 10 = 10240.
	 */
	final int[][] getBounds2() {
		int v2;

		v2 = GameCanvas.sprites[28].height[4] / 2 << 10;

		bounds[0][0] = posX - v2;
		bounds[0][1] = posY - v2 - (Level.camOffset / 4 & 0xFFFFFC00);
		bounds[0][2] = posX + v2;
		bounds[0][3] = posY + v2 - (Level.camOffset / 4 & 0xFFFFFC00);

		return bounds;
	}


	BattleScene(int type, int x, int y, int anim, int sprite, int waypoints) {
		super(type, x, y, anim, sprite, waypoints);
	}

	/**
	 * Shorthand that passes type 0 and waypoints -1 to the full constructor.
	 */
	BattleScene(int x, int y, int anim, int sprite) {
		this(0, x, y, anim, sprite, -1);
	}


	/**
	 * Moves the shared state to newState and starts its animation; negative values and the current
	 * state are ignored, so repeated calls restart nothing. Flag bit 0x0400 is cleared on every
	 * real change. States 1, 2 and 50 also zero Actor.player's params[0], the turn state that
	 * steerInput uses; state 50 restarts animPlayer on sheet 32 and picks animation 17 in scene
	 * mode 6, otherwise 8. Other values only update state and the flag.
	 */
	final void findActorBySerial(int newState) {
		if (newState < 0) return;
		if (newState == state) return;

		flags &= ~0x0400;
		state = newState;
		switch (newState) {
			case 0:
				setAnimIndex(0);
			return;

			case 1:
				setAnimIndex(10);
				Actor.player.params[0] = 0;
			return;

			case 2:
				setAnimIndex(9);
				Actor.player.params[0] = 0;
			return;

			case 50:
				overlayEffect.sheet = GameCanvas.sprites[32];
				overlayEffect.setAnim((short) 0);
				overlayEffect.reset();
				Actor.player.params[0] = 0;

				if (6 == Level.gameMode) {
					setAnimIndex(17);
					return;
				}

				setAnimIndex(8);
			break;
		}
	}


	/**
	 * Drives a three-valued turn state in params[0] (-1, 0 straight, 1) through animations: 2 or 3
	 * start a turn, 6 or 7 follow once it is held, and 5 or 4 bring it back. Key mask 32784, or
	 * under autoPilot a targetY more than 6 pixels left of posX, selects -1; key mask 65600, or a
	 * targetY more than 6 pixels to the right, selects 1. Reversing first plays the return
	 * animation and only switches sides when it finishes. With no input the return animation
	 * plays, and params[0] becomes 0 once it is done. Only animation and turnSpeed change here,
	 * never the position.
	 */
	private void steerInput() {
		if ((autoPilot && (targetY + 6144 < posX)) || (!autoPilot && GameCanvas.isDown(32784L))) {
			if (params[0] == 0) {
				params[0] = -1;
				setAnimIndex(2);
				motionEffect.setAnim((short) 2);
				turnSpeed = 1152;
			} else if (params[0] == -1) {
				if (checkAnimLastTime()) {
					setAnimIndex(6);
					motionEffect.setAnim((short) 2);
				}
			} else if (params[0] == 1) {
				setAnimIndex(5);
				if (checkAnimLastTime()) {
					params[0] = -1;
					setAnimIndex(2);
					motionEffect.setAnim((short) 2);
					turnSpeed = 1152;
				}
			}
		} else if ((autoPilot && (targetY - 6144 > posX)) || (!autoPilot && GameCanvas.isDown(65600L))) {
			if (params[0] == 0) {
				params[0] = 1;
				motionEffect.setAnim((short) 2);
				setAnimIndex(3);
				turnSpeed = 1152;
			} else if (params[0] == 1) {
				if (checkAnimLastTime()) {
					setAnimIndex(7);
					motionEffect.setAnim((short) 2);
				}
			} else if (params[0] == -1) {
				setAnimIndex(4);
				if (checkAnimLastTime()) {
					params[0] = 1;
					setAnimIndex(3);
					motionEffect.setAnim((short) 2);
					turnSpeed = 1152;
				}
			}
		} else {
			if (params[0] == -1) {
				motionEffect.setAnim((short) 2);
				setAnimIndex(4);
			} else if (params[0] == 1) {
				motionEffect.setAnim((short) 2);
				setAnimIndex(5);
			}

			if (checkAnimLastTime()) {
				params[0] = 0;
				setAnimIndex(0);
				motionEffect.setAnim((short) 2);
			}
		}
	}


	/**
	 * Advances one frame of the craft for the current Level.sceneMode; in modes 0 and 5 the order
	 * is inputs, weapons, shot movement, collisions and finally the wall push-back. Mode 1 is a
	 * turret rotating by heading, mode 3 keeps the craft inside cameraTarget, mode 4 traces a beam
	 * toward enemyTarget, and mode 6 orbits anchor. prevX is stored at the end for the next
	 * frame's push-back; the break scene exits skip that step.
	 */
	final void isHostile() {
		BattleScene hit = this;
		Actor laser;

		scene:
		switch (Level.gameMode) {
			case 0:
			case 5:
				// The level countdown runs only while timerRunning; when it drops below 0 the
				// timer stops and timeUp is raised once.
				if (Level.ropeLoop && --Level.ropeDuration < 0) {
					Level.ropeLoop = false;
					Level.pendingEnd = true;
				}

				for (int i = 0; i < 4; i++) {
					if (cooldowns[i] > 0) {
						 cooldowns[i]--;
					}
				}

				switch (state) {
					case 0:
						if (cooldownA > 0) cooldownA--;

						// A pending victory is consumed here: the screen flashes for 60 ticks with
						// id 128 or 129 depending on facing, and state 2 turns the craft round
						// through toggleFacing.
						if (Actor.levelEndReached) {
							Actor.levelEndReached = false;
							GameCanvas.flashTicks = 60;
							GameCanvas.flashId = facingRight ? 128 : 129;
							hit.findActorBySerial(2);

							break;
						}

						// Counts checkpoint passes while hitCountActive. After a counted frame,
						// params[2] is 1, and the next frame allows one extra pixel above and
						// below the box, so a pass that spans several frames keeps counting.
						if (Level.ropeEventActive) {
							if (Actor.ropeClimber.params[1] == 0) {
								int[][] h = Actor.ropeClimber.getHitboxes();
								int[] bs = hit.getBounds();

								// Counts when the craft is within 24 pixels horizontally of the
								// checkpoint's target, the top of its bounds lies inside the
								// checkpoint's first box vertically, and its x is inside that box
								// or has crossed it since lastPlayerX, so a move that jumps over
								// the box in one frame still counts. Each counted frame adds 10 to
								// score and lowers Level.hitCount.
								if (((hit.posX - Actor.ropeClimber.targetActor.posX > 0) ? (hit.posX - Actor.ropeClimber.targetActor.posX) : 0 - (hit.posX - Actor.ropeClimber.targetActor.posX)) >> 10 <= 24 && bs[1] >= h[0][1] && bs[1] < h[0][3] && ((hit.posX <= h[0][2] && hit.posX >= h[0][0]) || (Actor.lastPlayerX <= h[0][0] && hit.posX >= h[0][2]) || (hit.posX <= h[0][0] && Actor.lastPlayerX >= h[0][2]))) {
									score += 10;
									Actor.ropeClimber.params[2] = 1;
									Level.ropeTimer--;
								} else if (1 == Actor.ropeClimber.params[2] && ((hit.posX - Actor.ropeClimber.targetActor.posX > 0) ? (hit.posX - Actor.ropeClimber.targetActor.posX) : 0 - (hit.posX - Actor.ropeClimber.targetActor.posX)) >> 10 <= 24 && bs[1] >= h[0][1] - 1024 && bs[1] <= h[0][3] + 1024 && ((hit.posX <= h[0][2] && hit.posX >= h[0][0]) || (Actor.lastPlayerX <= h[0][0] && hit.posX >= h[0][2]) || (hit.posX <= h[0][0] && Actor.lastPlayerX >= h[0][2]))) {
									score += 10;
									Actor.ropeClimber.params[2] = 1;
									Level.ropeTimer--;
								} else Actor.ropeClimber.params[2] = 0;
							} else Actor.ropeClimber.params[2] = 0;

							// Stored on every counting frame so that the next frame can detect a
							// crossing.
							Actor.lastPlayerX = hit.posX;
						}

						if (burstTimer > 0) burstTimer--;

						// The burst needs the key, a burstTimer of 0, facing right, manual control
						// and, in restricted levels, both allowAltFire and unlock bit 8.
						if (GameCanvas.isHeld(128L) && !Level.ropeEventActive && 0 == burstTimer && facingRight && !autoPilot && (!Level.tutorialMode || Level.allowAltFire) && (!Level.tutorialMode || (Level.tutorialStep & 8) != 0)) {
							Level.bossTimer = 51 * 3;
							burstTimer = 500;
							reloadDelay = 200;

							if (!Level.tutorialMode || (Level.tutorialStep & 8) != 0) {
								GameCanvas.soundOn = true;
								// Both companions enter state 9 just below the horizon line, one
								// on each side of the player, at half a companion width plus two
								// thirds of the player's width in pixels, clamped inside the map.
								// For example widths of 24 and 30 give an offset of 12 + 20 = 32
								// pixels. animX[0] makes their first waypoint their own start, and
								// params[2] = 30 is the health that takeDamage reduces.
								Actor.cachedScene.setActorState(9);
								Actor.cachedScene.posY = Level.cameraY + Level.camOffset + (GameCanvas.sprites[Actor.cachedScene.sheetId].height[0] << 10) / 10;
								Actor.cachedScene.posX = Actor.player.posX - (GameCanvas.sprites[Actor.cachedScene.sheetId].width[0] / 2 + 2 * GameCanvas.sprites[Actor.player.sheetId].width[0] / 3 << 10);

								if (Actor.cachedScene.posX < 0 + (GameCanvas.sprites[Actor.cachedScene.sheetId].width[0] << 10) / 2) Actor.cachedScene.posX = 0 + (GameCanvas.sprites[Actor.cachedScene.sheetId].width[0] << 10) / 2;

								Actor.cachedScene.waypointX[0] = Actor.cachedScene.posX;
								Actor.cachedScene.params[2] = 30;
								Actor.savedScene.setActorState(9);
								Actor.savedScene.posY = Level.cameraY + Level.camOffset + (GameCanvas.sprites[Actor.savedScene.sheetId].height[0] << 10) / 10;
								Actor.savedScene.posX = Actor.player.posX + (GameCanvas.sprites[Actor.savedScene.sheetId].width[0] / 2 + 2 * GameCanvas.sprites[Actor.player.sheetId].width[0] / 3 << 10);

								if (Actor.savedScene.posX > Level.worldW - (GameCanvas.sprites[Actor.savedScene.sheetId].width[0] << 10) / 2) Actor.savedScene.posX = Level.worldW - (GameCanvas.sprites[Actor.savedScene.sheetId].width[0] << 10) / 2;

								Actor.savedScene.waypointX[0] = Actor.savedScene.posX;
								Actor.savedScene.params[2] = 30;
							}

							Renderer.requestSound(0x201b, 1);
						}

						if (attackTimer > 0) {
							attackTimer--;

							if (Actor.explosionActive) {
								// While Actor.frozen, a second type 15 actor is spawned halfway
								// through sheet 34's first animation: with 20 frames this happens
								// when attackTimer reaches 36, ten frames after the attack began.
								if (46 - attackTimer == GameCanvas.sprites[34].partCellCounts[0] / 2) {
									laser = new Actor(15, hit.posX, hit.posY, 34, 4);
									laser.setAnimIndex(0);
									laser.params[0] = 0;
									Level.addActor(laser);
									Renderer.requestSound(0x200f, 1);
								}
							}
						} else if (GameCanvas.isHeld(2L) && !autoPilot && (!Level.tutorialMode || canFire)) {
							if (facingRight) {
								attackTimer = 46;
								hit.findActorBySerial(1);
								laser = new Actor(15, hit.posX, hit.posY, 34, 4);
								laser.setAnimIndex(0);
								laser.params[0] = 0;
								Level.addActor(laser);
								Actor.explosionActive = true;
								Renderer.requestSound(0x200f, 1);

								break;
							}

							attackTimer = 46;
							laser = new Actor(15, hit.posX, hit.posY, 34, 4);
							laser.setAnimIndex(0);
							laser.params[0] = 0;
							Level.addActor(laser);
							Actor.explosionActive = true;
							Renderer.requestSound(0x200f, 1);
						}

						// When the 200-frame reloadDelay after a burst runs out, sortTargets
						// orders the companions and sends them away.
						if (reloadDelay > 0) {
							reloadDelay--;
							if (0 == reloadDelay) sortTargets();
						}

						// Key mask 131076, or under autoPilot an autoCameraY more than 6 pixels
						// below screenY, changes the speed by -1152 per frame down to -maxDescent;
						// mask 262400, or the opposite gap, changes it the other way up to
						// maxAscent; with neither, the speed drops straight to 0. For example
						// three frames of input give -3456 if maxDescent allows it.
						if ((autoPilot && (autoCameraY + 6144 < Level.cameraBias)) || (!autoPilot && GameCanvas.isDown(131076L))) {
							verticalSpeed -= 1152;

							if (verticalSpeed < -maxDescent) {
								verticalSpeed = -maxDescent;
							}
						} else if ((autoPilot && (autoCameraY - 6144 > Level.cameraBias)) || (!autoPilot && GameCanvas.isDown(262400L))) {
							verticalSpeed += 1152;

							if (verticalSpeed > maxAscent) {
								verticalSpeed = maxAscent;
							}
						} else {
							verticalSpeed = 0;
						}

						// Negative speed is applied only while screenY would stay above 36864 (36
						// pixels) or while scrollLocked is set; positive speed is applied only
						// while screenY stays below the canvas height minus the sprite height in
						// fixed point, less 36 units. screenY and posY always move together.
						if (verticalSpeed >= 0 || Level.cameraBias + verticalSpeed <= 36864 && !Level.scrollLock) {
							if (verticalSpeed > 0 && Level.cameraBias + verticalSpeed < (GameCanvas.canvasHeight - GameCanvas.sprites[hit.sheetId].height[0] << 10) - 36) {
								Level.cameraBias += verticalSpeed;
								hit.posY += verticalSpeed;
							}
						} else {
							Level.cameraBias += verticalSpeed;
							hit.posY += verticalSpeed;
						}

						hit.steerInput();

						// Facing right, the input fires a side launcher when fewer than two are
						// out: the first free one of cooldown slots 0 and 1 is used, slot 0
						// launching to the left (sideSign -1) and slot 1 to the right, and that
						// slot is then locked for 40 frames.
						if (!autoPilot && GameCanvas.isHeld(16416L)) {
							if ((Level.kind0Count < 2) && facingRight) {
								boolean sh = false;

								if (!Level.tutorialMode || (((Level.tutorialStep & 2) != 0) && Level.allowAltFire)) {
									for (int i = 0; i < 2; i++) {
										if (cooldowns[i] == 0) {
											cooldowns[i] = 40;
											sh = true;

											if (i == 0) {
												sideSign = -1;
												break;
											}

											sideSign = 1;

											break;
										}
									}
								}

								if (sh) {
									// The launcher starts 12 pixels to the chosen side and 24
									// pixels below the player, in state 2 with params[2] = 13824.
									// It takes Level.storage's target only when storage.params[0]
									// is 1.
									laser = new Actor(70, Actor.player.posX + sideSign * 12288, Actor.player.posY + 24576, 8, 11, 0);
									laser.setAnimIndex(28);
									Level.addActor(laser);
									laser.params[0] = 2;
									laser.params[6] = 0;
									laser.params[2] = 13824;

									if (Level.hookActor.params[0] == 1) {
										laser.targetActor = Level.hookActor.targetActor;
									} else {
										laser.targetActor = null;
									}

									Renderer.requestSound(0x2012, 1);
								}
							}
						}

						// Facing left, the same input uses cooldown slots 2 and 3 (46 frames each)
						// to launch a type 70 actor straight from the player while
						// Level.missileCount is below 2; params[3] holds the player's y minus the
						// same horizon quarter-offset that getBounds2 uses.
						if (!autoPilot && GameCanvas.isHeld(16416L)) {
							if ((Level.kind2Count < 2) && !facingRight && (!Level.tutorialMode || Level.allowAltFire)) {
								boolean sm = false;

								for (int i = 2; i < 4; i++) {
									if (cooldowns[i] == 0) {
										cooldowns[i] = 46;
										sm = true;

										break;
									}
								}

								if (sm) {
									laser = new Actor(70, Actor.player.posX, Actor.player.posY, 8, 4, 2);
									laser.setAnimIndex(27);
									Level.addActor(laser);
									laser.params[0] = 0;
									laser.params[3] = Actor.player.posY - (Level.camOffset / 4 & 0xFFFFFC00);
									laser.params[2] = 144 * 40;
									Level.flag = !Level.flag2;
									Renderer.requestSound(0x200d, 1);
								}
							}
						}

						if (fireDelay > 0) fireDelay--;

						// While fire is held, the sprite's current frame supplies two anchor
						// points, and one shot per anchor is added, placed relative to sheet 18's
						// frame height 5 plus 28800 units.
						if (Level.playerReady && (!Level.tutorialMode || ((Level.tutorialStep & 1) != 0))) {
							hit.motionEffect.syncPosition();

							if (fireDelay <= 0 && (!Level.tutorialMode || ((Level.tutorialStep & 1) != 0))) {
								for (int i = 0; i < 2; i++) {
									final short p1x = hit.motionEffect.sheet.extraOffX[hit.motionEffect.sheet.getCellId(hit.motionEffect.animIndex, hit.motionEffect.step)][i];
									final short p1y = hit.motionEffect.sheet.extraOffY[hit.motionEffect.sheet.getCellId(hit.motionEffect.animIndex, hit.motionEffect.step)][i];

									if (facingRight) {
										short next;

										// When advancing headIndex would reach tailIndex the ring
										// is full and the shot is dropped.
										if ((next = (short) ((headIndex + 1) % 54)) != tailIndex) {
											short last = headIndex;
											short slot = (short) ((headIndex - 1 + 54) % 54);

											// Keep the ring sorted by height: shift higher shots up one slot
											for (; last != tailIndex && shotY[slot] > hit.posY; last = slot, slot = (short) ((slot - 1 + 54) % 54)) {
												shotX[last] = shotX[slot];
												shotY[last] = shotY[slot];
												activeShots[last] = activeShots[slot];
											}

											// last is the gap left by the shift, so the new shot
											// lands in height order.
											shotX[last] = hit.posX + (p1x << 10);
											shotY[last] = hit.posY + (-GameCanvas.sprites[18].height[5] << 10) + 28800 + (p1y << 10);
											activeShots[last] = true;
											headIndex = next;
											// The delay is 7 - difficulty frames with a minimum of
											// 1 (speedBonus replaces difficulty when not facing
											// right); difficulty 3 gives a pair of shots every 4
											// frames, and 6 or more a pair every frame.
											fireDelay = (short) ((7 - (facingRight ? difficulty : speedBonus)) <= 1 ? 1 : (7 - (facingRight ? difficulty : speedBonus)));
										}
									} else {
										short next;

										if ((next = (short) ((enemyHead + 1) % 54)) != enemyTail) {
											// This ring is filled in firing order without sorting.
											enemyX[enemyHead] = hit.posX + (p1x << 10);
											enemyY[enemyHead] = hit.posY + (-GameCanvas.sprites[18].height[5] << 10) + 28800 + (p1y << 10);
											enemyAlive[enemyHead] = true;
											enemyHead = next;
											fireDelay = (short) ((7 - (facingRight ? difficulty : speedBonus)) <= 1 ? 1 : (7 - (facingRight ? difficulty : speedBonus)));
										}
									}
								}
							}
						}
					break;

					// State 50 waits for the sprite's animation and then falls through into 51, so
					// the effect animation is positioned and ticked in both states.
					case 50:
						if (hit.checkAnimLastTime()) {
							hit.findActorBySerial(51);
						}
					case 51:
						hit.overlayEffect.setPosition(hit.posX - Level.cameraX >> 10, hit.posY - Level.cameraY >> 10);
						hit.overlayEffect.syncPosition();

						// The exit happens one frame after the animation reports done, through
						// pendingExit; the level then resets, screen 9 opens, and break scene
						// skips the rest of the frame.
						if (pendingExit) {
							pendingExit = false;
							Level.handleKeys();
							Screens.openSub(9);
							GameCanvas.setState(116);
							GameCanvas.waveTimer = 4;

							break scene;
						}

						if (hit.overlayEffect.isFinished()) {
							pendingExit = true;
						}
					break;

					// State 1 returns to 0 when its animation ends, and meanwhile it keeps the
					// checkpoint's previous-frame mark cleared.
					case 1:
						if (hit.checkAnimLastTime()) {
							hit.findActorBySerial(0);
						}

						if (Level.ropeEventActive) {
							Actor.ropeClimber.params[2] = 0;
						}
					break;

					case 2:
						hit.toggleFacing();
					break;
				}

				// Every live shot of the first ring rises 28800 units per frame; a shot that is
				// above the camera top by more than sheet 18's frame height 5 moves tailIndex past
				// it, freeing its slot.
				if (headIndex != tailIndex) {
					for (short slot = tailIndex; slot != headIndex; slot = (short) ((slot + 1) % 54)) {
						shotY[slot] -= 28800;

						if (shotY[slot] < Level.cameraY - (GameCanvas.sprites[18].height[5] << 10)) {
							tailIndex = (short) ((slot + 1) % 54);
						}
					}
				}

				// The second ring is advanced here and again after updateEnemies, so its shots
				// rise 57600 units per frame in total.
				if (enemyHead != enemyTail) {
					for (short slot = enemyTail; slot != enemyHead; slot = (short) ((slot + 1) % 54)) {
						enemyY[slot] -= 28800;

						if (enemyY[slot] < Level.cameraY - (GameCanvas.sprites[18].height[5] << 10)) {
							enemyTail = (short) ((slot + 1) % 54);
						}
					}
				}

				updateEnemies();

				if (enemyHead != enemyTail) {
					for (short slot = enemyTail; slot != enemyHead; slot = (short) ((slot + 1) % 54)) {
						enemyY[slot] -= 28800;

						if (enemyY[slot] < Level.cameraY - (GameCanvas.sprites[18].height[5] << 10))  {
							enemyTail = (short) ((slot + 1) % 54);
						}

						// A shot that touches tile type 1 at its point, or 12 or 24 pixels above
						// it, is no longer drawn or tested, but its slot is freed only by the tail
						// rule.
						if (enemyAlive[slot] && (1 == Level.tileFlagAt(enemyX[slot] >> 10, enemyY[slot] >> 10) || 1 == Level.tileFlagAt(enemyX[slot] >> 10, enemyY[slot] - 12288 >> 10) || 1 == Level.tileFlagAt(enemyX[slot] >> 10, enemyY[slot] - 24576 >> 10))) {
							enemyAlive[slot] = false;
						}
					}
				}

				// Checks the first ten entries of Level.actors that have a target, a params[1] of
				// 0 or 1 and a params[0] other than 1. Touching the target's hitArea finishes the
				// actor without damage; otherwise touching the target deals 1000 of type 1 and
				// clears the target, unless the target's params[1] is 28 and the actor's params[6]
				// is 2. Finishing means params[0] = 1 and sheet 31 animation 1 restarted from
				// frame 0.
				for (int i = 0; i < 10; i++) {
					if ((Level.escorts[i] != null) && ((0 == Level.escorts[i].params[1]) || (1 == Level.escorts[i].params[1])) && Level.escorts[i].targetActor != null && 1 != Level.escorts[i].params[0]) {
						int[][] box = Level.escorts[i].getHitboxes();
						int count = Level.escorts[i].getPolyCount();

						if (null != ((Combatant) Level.escorts[i].targetActor).hitArea && Actor.boxesOverlap(((Combatant) Level.escorts[i].targetActor).hitArea.getHitboxes(), ((Combatant) Level.escorts[i].targetActor).hitArea.getPolyCount(), box, count)) {
							Level.escorts[i].params[0] = 1;
							Level.escorts[i].sheetId = 31;
							Level.escorts[i].setAnimIndex(1);
							Level.escorts[i].animFrameIndex = 0;
							Level.escorts[i].animFrameIndex = 0;
							Level.escorts[i].frameTick = 0;
							Level.escorts[i].animFinished = false;
							Level.escorts[i].applyFrameOffset();
						} else if (Actor.boxesOverlap(box, count, Level.escorts[i].targetActor.getHitboxes(), Level.escorts[i].targetActor.getPolyCount()) && (28 != Level.escorts[i].targetActor.params[1] || 2 != Level.escorts[i].params[6])) {
							((Combatant) Level.escorts[i].targetActor).takeDamage(1000, 1);
							Level.escorts[i].targetActor = null;
							Level.escorts[i].params[0] = 1;
							Level.escorts[i].sheetId = 31;
							Level.escorts[i].setAnimIndex(1);
							Level.escorts[i].animFrameIndex = 0;
							Level.escorts[i].animFrameIndex = 0;
							Level.escorts[i].frameTick = 0;
							Level.escorts[i].animFinished = false;
							Level.escorts[i].applyFrameOffset();
						}
					}
				}

				// Runs after all movement, so the wall test sees this frame's position.
				hit.moveCamera();
			break;

			case 1:
				if (Level.loadedFlags == 1) {
					// In Level.mode 1, a chargeCounter of 0 means idle and lets chargeTimer count
					// down; while charging, the menuIcons animation ticks, switches to play mode 1
					// once done, and sound 0x2010 plays every frame.
					if (0 == chargeCounter) {
						if (chargeTimer > 0) {
							chargeTimer--;
						}
					} else {
						Actor.sharedEffect.syncPosition();

						if (Actor.sharedEffect.isFinished()) {
							Actor.sharedEffect.setAnim((short) 1);
						}

						Renderer.requestSound(0x2010, 1);
					}
				}

				// Key mask 65600 lowers heading by 7 degrees per frame and 32784 raises it, each
				// wrapping back into the 0 to 360 range.
				if (GameCanvas.isDown(65600L)) {
					heading -= 7;

					if (heading < 0) {
						heading += 360;
					}
				}

				if (GameCanvas.isDown(32784L)) {
					heading += 7;

					if (heading > 360) {
						heading -= 360;
					}
				}

				if (Level.loadedFlags == 1) {
					// A charge starts only with the key held, chargeTimer at 0, chargeAmmo not 0
					// and frameCount within chargeLimit; it sets chargeCounter to 2 and
					// chargeTimer to 6 and restarts both animations. Running out of ammo or time
					// forces chargeCounter back to 0.
					if (GameCanvas.isDown(16416L)
							&& 0 == chargeTimer
							&& chargeAmmo != 0
							&& Level.frameCounter <= Level.speedTicks) {
						if (Level.loadedFlags == 1) {
							Actor.sharedEffect.setAnim((short) 0);
							Actor.sharedEffect.reset();
							hit.motionEffect.reset();
							chargeCounter = 2;
							chargeTimer = 6;
						}
					} else if (chargeAmmo == 0 || Level.frameCounter >= Level.speedTicks) {
						chargeCounter = 0;
					}
				} else {
					if (chargeTimer > 0) {
						chargeTimer--;
					}

					// Outside Level.mode 1 a press spawns a type 3 actor, kept as
					// Actor.pendingSpawn, and three type 2 actors at stageHeight: one under the
					// player and two placed 3/5 of sheet 1's width to each side and 5/3 of its
					// height further down, each given the player's y in params[1].
					if (GameCanvas.isHeld(16416L) && 0 == chargeTimer) {
						Actor target;
						int sc, tc;

						sc = GameCanvas.sprites[1].height[0] << 10;
						tc = GameCanvas.sprites[1].width[0] << 10;

						chargeTimer = -6;
						Level.addActor(laser = new Actor(3, Actor.player.posX, Actor.player.posY, 29, 4));
						Actor.markerActor = laser;
						target = new Actor(2, Actor.player.posX, Level.worldH, 1, 20);
						target.setAnimIndex(0);
						target.params[0] = 0;
						target.params[1] = Actor.player.posY;
						target.params[2] = 3;
						Level.addActor(target);
						target = new Actor(2, Actor.player.posX - tc * 3 / 5, Level.worldH + sc * 5 / 3, 1, 20);
						target.setAnimIndex(0);
						target.params[0] = 0;
						target.params[1] = Actor.player.posY;
						target.params[2] = 3;
						Level.addActor(target);
						target = new Actor(2, Actor.player.posX + tc * 3 / 5, Level.worldH + sc * 5 / 3, 1, 20);
						target.setAnimIndex(0);
						target.params[0] = 0;
						target.params[1] = Actor.player.posY;
						target.params[2] = 3;
						Level.addActor(target);
					}
				}

				if (Level.loadedFlags == 1) {
					hit.motionEffect.setPosition(hit.posX - Level.cameraX >> 10, hit.posY - Level.cameraY >> 10);
					hit.motionEffect.syncPosition();

					if (0 != chargeCounter) {
						if (--chargeCount < 0) {
							chargeCount = 0;
						}
					} else {
						// Refills by frameCount % 2, one point on odd frames, so an empty meter
						// takes 100 frames to reach the cap of 50 while a full one lasts 50
						// charging frames.
						if ((chargeCount += (Level.frameCounter % 2)) > 50) {
							chargeCount = 50;
						}
					}

					// Charge released or used up
					if (2 == chargeCounter && (!GameCanvas.isDown(16416L) || chargeCount <= 0)) {
						chargeCounter = 0;
					}
				}

				// While charging, a box of 15 units each way around the craft deals 225 of type 4
				// on every frame to each type 50 enemy it touches.
				if (Level.loadedFlags == 1) {
					if (2 == chargeCounter) {
						if (null == hitArea) {
							hitArea = new int[1][5];
						}

						hitArea[0][0] = hit.posX - 15;
						hitArea[0][1] = hit.posY - 15;
						hitArea[0][2] = hit.posX + 15;
						hitArea[0][3] = hit.posY + 15;

						Actor target;

						for (int i = 0; i < Level.actorCount; i++) {
							if ((target = Level.actors[i]) != null && 50 == target.typeId) {
								int[][] boxes = target.getHitboxes();

								if (Actor.boxesOverlap(hitArea, 1, boxes, target.getPolyCount())) {
									((Combatant) target).takeDamage(225, 4);
								}
							}
						}
					}

					break;
				}

				// Only the variant without the charge reaches updateEnemies; Level.mode 1 leaves
				// earlier through the break above.
				updateEnemies();
			break;

			// Mode 4 repeats the exit handling of modes 0 and 5, but here the plain break leaves
			// only the inner switch, so prevX is still updated.
			case 4:
				switch (state) {
					case 50:
						if (hit.checkAnimLastTime()) {
							hit.findActorBySerial(51);
						}
					case 51:
						hit.overlayEffect.setPosition(hit.posX - Level.cameraX >> 10, hit.posY - Level.cameraY >> 10);
						hit.overlayEffect.syncPosition();

						if (pendingExit) {
							pendingExit = false;
							Level.handleKeys();
							Screens.openSub(9);
							GameCanvas.setState(116);
							GameCanvas.waveTimer = 4;

							break;
						}

						if (hit.overlayEffect.isFinished()) {
							pendingExit = true;
						}
					break;

					case 2:
						hit.toggleFacing();
					break;

					default:
						if (cooldownA > 0) {
							cooldownA--;
						}

						// A negative alarmTimer, set after the cue at the end of this branch, ends
						// the scene on the following frame.
						if (alarmTimer < 0) {
							Level.handleKeys();
							Screens.openSub(9);
							GameCanvas.setState(116);
							GameCanvas.waveTimer = 4;
						}

						if (Actor.levelEndReached) {
							Actor.levelEndReached = false;
							GameCanvas.flashTicks = 60;
							GameCanvas.flashId = facingRight ? 128 : 129;
							hit.findActorBySerial(2);

							break;
						}

						if ((autoPilot && (autoCameraY + 6144 < Level.cameraBias)) || (!autoPilot && GameCanvas.isDown(131076L))) {
							verticalSpeed -= 1152;

							if (verticalSpeed < -maxDescent) {
								verticalSpeed = -maxDescent;
							}
						} else if ((autoPilot && (autoCameraY - 6144 > Level.cameraBias)) || (!autoPilot && GameCanvas.isDown(262400L))) {
							verticalSpeed += 1152;

							if (verticalSpeed > maxAscent) {
								verticalSpeed = maxAscent;
							}
						} else {
							verticalSpeed = 0;
						}

						// Here vertical speed moves the craft itself rather than screenY, and the
						// bottom of its current frame plus 12 pixels is held at stageHeight.
						hit.posY += verticalSpeed;

						if (Level.worldH < hit.posY + (GameCanvas.sprites[hit.sheetId].getCellHeight(hit.animIndex, hit.animFrameIndex) + 12 << 10)) {
							hit.posY = Level.worldH - (GameCanvas.sprites[hit.sheetId].getCellHeight(hit.animIndex, hit.animFrameIndex) + 12 << 10);
						}

						hit.steerInput();
						Level.updateMode();

						// Angular span of this actor's hitboxes as seen from the enemy
						final Combatant viewer = enemyTarget;
						// wrap records whether the first box started near 0 degrees (-1, from
						// below 90) or near 360 (1, from above 270); later boxes are shifted by
						// 360 into the same range, so the union stays one continuous interval. For
						// example a first box spanning 10 to 30 and a later one at 340 to 355
						// become a span of -20 to 30.
						int wrap = 0;
						boolean started = false;
						int[][] boxes = hit.getHitboxes();
						int boxCount = hit.getPolyCount();

						if (null == angleRange) {
							angleRange = new int[2];
						}

						int[] angles = angleRange;

						for (int i = 0; i < boxCount; i++) {
							boolean firstBox = false;

							// Only boxes whose fifth entry is 0 count. For each one, from and to
							// are the angles of its two extreme corners as seen from the enemy,
							// chosen by the side of the enemy the box lies on; when a box to the
							// right straddles the enemy's height, the far end gets 360 added so
							// the interval does not wrap.
							if (boxes[i][4] == 0) {
								int from, to;

								if (boxes[i][0] > viewer.posX) {
									if (boxes[i][1] > viewer.posY) {
										from = Combatant.angleTo(viewer.posX, viewer.posY, boxes[i][2], boxes[i][1]);
										to = Combatant.angleTo(viewer.posX, viewer.posY, boxes[i][0], boxes[i][3]);
									} else if (boxes[i][3] >= viewer.posY && boxes[i][1] != viewer.posY) {
										from = Combatant.angleTo(viewer.posX, viewer.posY, boxes[i][0], boxes[i][1]);
										to = Combatant.angleTo(viewer.posX, viewer.posY, boxes[i][0], boxes[i][3]) + 360;
									} else {
										from = Combatant.angleTo(viewer.posX, viewer.posY, boxes[i][0], boxes[i][1]);
										to = Combatant.angleTo(viewer.posX, viewer.posY, boxes[i][2], boxes[i][3]);
									}
								} else if (boxes[i][2] < viewer.posX) {
									if (boxes[i][1] > viewer.posY) {
										from = Combatant.angleTo(viewer.posX, viewer.posY, boxes[i][2], boxes[i][3]);
										to = Combatant.angleTo(viewer.posX, viewer.posY, boxes[i][0], boxes[i][1]);
									} else if (boxes[i][3] < viewer.posY) {
										from = Combatant.angleTo(viewer.posX, viewer.posY, boxes[i][0], boxes[i][3]);
										to = Combatant.angleTo(viewer.posX, viewer.posY, boxes[i][2], boxes[i][1]);
									} else {
										from = Combatant.angleTo(viewer.posX, viewer.posY, boxes[i][2], boxes[i][3]);
										to = Combatant.angleTo(viewer.posX, viewer.posY, boxes[i][2], boxes[i][1]);
									}
								} else if (boxes[i][1] > viewer.posY) {
									from = Combatant.angleTo(viewer.posX, viewer.posY, boxes[i][2], boxes[i][1]);
									to = Combatant.angleTo(viewer.posX, viewer.posY, boxes[i][0], boxes[i][1]);
								} else {
									// The enemy sits inside this box
									if (boxes[i][3] >= viewer.posY) {
										angles = null;
										break;
									}

									from = Combatant.angleTo(viewer.posX, viewer.posY, boxes[i][0], boxes[i][3]);
									to = Combatant.angleTo(viewer.posX, viewer.posY, boxes[i][2], boxes[i][3]);
								}

								if (!started) {
									started = true;
									firstBox = true;
								}

								if (!firstBox) {
									switch (wrap) {
										case -1:
											if (from > 270) {
												from -= 360;
												to -= 360;
											}
										break;

										case 1:
											if (from < 90) {
												from += 360;
												to += 360;
											}
										break;
									}

									if (from < angleRange[0]) {
										angleRange[0] = from;
									}

									if (to > angleRange[1]) {
										angleRange[1] = to;
									}
								} else {
									wrap = 0;

									if (from < 90) {
										wrap = -1;
									} else if (from > 270) {
										wrap = 1;
									}

									angleRange[0] = from;
									angleRange[1] = to;
								}
							}
						}

						// The enemy's angle in params[8] is moved into the span's 360-degree range
						// and used as a zero-width interval; damage of 25 applies when it lies in
						// the span and activate's distance is within enemyTarget.params[14]. A
						// null span, left by the enemy being inside a box, applies the damage
						// unconditionally.
						if (null != angles) {
							int order = 0;

							if (angles[0] < 90) {
								order = -1;
							} else if (angles[0] > 270) {
								order = 1;
							}

							int a1 = enemyTarget.params[8];
							int a2 = enemyTarget.params[8];

							if (-1 == order && a1 > 270) {
								a1 -= 360;
								a2 -= 360;
							} else if (1 == order && a1 < 90) {
								a1 += 360;
								a2 += 360;
							}

							if (Actor.rangesOverlap(a1, a2, angles[0], angles[1]) && activate() <= enemyTarget.params[14]) {
								applyDamage(25);
							}
						} else {
							applyDamage(25);
						}

						// moveCamera runs before the trace, so the beam starts from the
						// pushed-back position.
						hit.moveCamera();

						// Trace a beam from this actor towards the enemy
						Actor self = hit;

						beamLength = 0;

						// Walks outward in 12-pixel steps along theta, the angle toward the centre
						// of enemyTarget's bounds, together with two rays 10 degrees to either
						// side; cosDegrees and sinDegrees are scaled by 1000. The walk stops when
						// the step reaches the centre distance d (blocked = true), when the
						// central point, clamped into the map, is on tile 1, or when any of the
						// three points leaves the camera view. For example theta 0 at step 12 puts
						// x 12288 units ahead.
						int bl = 12;
						boolean blocked = false;
						int[] b = enemyTarget.getBounds();
						int theta = GameCanvas.atanDegrees((b[0] + b[2]) / 2 - self.posX >> 10, (b[1] + b[3]) / 2 - self.posY >> 10);
						int d = GameCanvas.isqrt(((b[0] + b[2]) / 2 - self.posX >> 10) * ((b[0] + b[2]) / 2 - self.posX >> 10) + ((b[1] + b[3]) / 2 - self.posY >> 10) * ((b[1] + b[3]) / 2 - self.posY >> 10));

						while (true) {
							final int x = self.posX + (bl << 10) * GameCanvas.sinTable(theta) / 1000;
							final int y = self.posY + (bl << 10) * GameCanvas.sinDegrees(theta) / 1000;
							final int x1 = self.posX + (bl << 10) * GameCanvas.sinTable(theta - 10) / 1000;
							final int y1 = self.posY + (bl << 10) * GameCanvas.sinDegrees(theta - 10) / 1000;
							final int x2 = self.posX + (bl << 10) * GameCanvas.sinTable(theta + 10) / 1000;
							final int y2 = self.posY + (bl << 10) * GameCanvas.sinDegrees(theta + 10) / 1000;

							if (d <= bl) {
								beamLength = bl;
								blocked = true;

								break;
							}

							if (1 == Level.tileFlagAt((Level.worldW - 1 <= (0 >= x ? 0 : x) ? Level.worldW - 1 : (0 >= x ? 0 : x)) >> 10, ((Level.worldH >> 10) - 1) <= (0 >= (y >> 10) ? 0 : (y >> 10)) ? (Level.worldH >> 10) - 1 : (0 >= (y >> 10) ? 0 : (y >> 10)))) {
								beamLength = bl;

								break;
							}

							if (x < Level.cameraX || x > Level.cameraX + (GameCanvas.canvasWidth << 10) || y < Level.cameraY || y > Level.cameraY + (GameCanvas.canvasHeight << 10) || x1 < Level.cameraX || x1 > Level.cameraX + (GameCanvas.canvasWidth << 10) || y1 < Level.cameraY || y1 > Level.cameraY + (GameCanvas.canvasHeight << 10) || x2 < Level.cameraX || x2 > Level.cameraX + (GameCanvas.canvasWidth << 10) || y2 < Level.cameraY || y2 > Level.cameraY + (GameCanvas.canvasHeight << 10)) {
								beamLength = bl;

								break;
							}

							bl += 12;
						}

						// The countdown falls only while the beam stops short and alarmTimer is
						// still positive; reaching the enemy refills it to 70.
						if (!blocked && alarmTimer > 0) {
							alarmTimer--;
						}

						if (blocked) {
							alarmTimer = 120 - 50;
						}

						if (0 == alarmTimer) {
							alarmTimer--;
							GameCanvas.startWave(164, 1, 0);
						}

					break;
				}
			break;

			case 3:
				// Same speed rule as modes 0 and 5, but with no scrollLocked exception, and with
				// the 36-pixel margin subtracted in pixels before the shift.
				if ((autoPilot && (autoCameraY + 6144 < Level.cameraBias)) || (!autoPilot && GameCanvas.isDown(131076L))) {
					verticalSpeed -= 1152;

					if (verticalSpeed < -maxDescent) {
						verticalSpeed = -maxDescent;
					}
				} else if ((autoPilot && (autoCameraY - 6144 > Level.cameraBias)) || (!autoPilot && GameCanvas.isDown(262400L))) {
					verticalSpeed += 1152;

					if (verticalSpeed > maxAscent) {
						verticalSpeed = maxAscent;
					}
				} else {
					verticalSpeed = 0;
				}

				if (verticalSpeed >= 0 || Level.cameraBias + verticalSpeed <= 36864) {
					if (verticalSpeed > 0 && Level.cameraBias + verticalSpeed < (GameCanvas.canvasHeight - GameCanvas.sprites[hit.sheetId].height[0] - 36 << 10)) {
						Level.cameraBias += verticalSpeed;
						hit.posY += verticalSpeed;
					}
				} else {
					Level.cameraBias += verticalSpeed;
					hit.posY += verticalSpeed;
				}

				hit.steerInput();

				// Every active box (fifth entry 0) must stay inside cameraTarget's bounds; the
				// 2304-unit (2.25 pixel) tolerance applies only while patience is full at 20, that
				// is, on the first frame outside.
				final int[][] h = hit.getHitboxes();
				final int[] bs = cameraTarget.getBounds();

				if (!autoPilot) {
					int tc;
					boolean oob;

					oob = false;
					tc = 0;

					if (patience == 20) {
						tc = 2304;
					}

					for (int i = 0; i < hit.hitboxCount; i++) {
						if (h[i][4] == 0 && (h[i][0] < bs[0] - tc || h[i][1] < bs[1] - tc || h[i][2] > bs[2] + tc || h[i][3] > bs[3] + tc)) {
							oob = true;
						}
					}

					// Each frame outside costs one point of patience, so 21 consecutive frames end
					// the scene; break skips the refill below.
					if (oob) {
						if (--patience < 0) {
							Level.handleKeys();
							Screens.openSub(9);
							GameCanvas.setState(116);
							GameCanvas.waveTimer = 4;
						}

						break;
					}

					patience = 20;
				}
			break;

			case 6:
				switch (state) {
					case 50:
						if (hit.checkAnimLastTime()) {
							hit.findActorBySerial(51);
						}
					case 51:
						hit.overlayEffect.setPosition(hit.posX - Level.cameraX >> 10, hit.posY - Level.cameraY >> 10);
						hit.overlayEffect.syncPosition();

						if (pendingExit) {
							pendingExit = false;
							Level.handleKeys();
							Screens.openSub(9);
							GameCanvas.setState(116);
							GameCanvas.waveTimer = 4;

							break scene;
						}

						if (hit.overlayEffect.isFinished()) {
							pendingExit = true;
						}
					break;

					default:
						// Animation 0 is the entry sequence: it rewinds once if restoredFlag is
						// set, switches to animation 13 when done, and keeps the craft on its
						// orbit while break scene skips input and shots.
						if (0 == hit.animIndex) {
							if (restoredFlag) {
								restoredFlag = false;
								hit.animFrameIndex = 0;
								hit.frameTick = 0;
							} else if (hit.checkAnimLastTime()) {
								hit.setAnimIndex(13);
							}

							hit.posX = anchor.posX + 24576 * 4 * GameCanvas.sinTable(heading) / 1000;
							hit.posY = anchor.posY + 24576 * 4 * GameCanvas.sinDegrees(heading) / 1000;

							break scene;
						}

						if (cooldownA > 0) {
							cooldownA--;
						}

						if (attackTimer > 0) {
							attackTimer--;
						} else if (GameCanvas.isHeld(2L) && !restoredFlag && !autoPilot) {
							attackTimer = 46;
							laser = new Actor(15, hit.posX, hit.posY, 34, 4);
							laser.setAnimIndex(0);
							laser.params[0] = 0;
							Level.addActor(laser);
							Renderer.requestSound(0x200f, 1);
						}

						// Held keys turn 4 degrees per frame and record the direction in
						// params[0]; on release, the turn continues in that direction until
						// heading is less than 4 degrees past a 22.5-degree step. For example
						// heading 50 floors to f = 45 and keeps turning, while 47 stops.
						if (GameCanvas.isDown(32784L) && !restoredFlag) {
							hit.params[0] = 1;
							heading = (heading + 4) % 360;
						} else if (GameCanvas.isDown(65600L) && !restoredFlag) {
							hit.params[0] = -1;
							heading = (heading - 4 + 360) % 360;
						} else {
							// Snap to the nearest 22.5 degree step
							int f = heading * 10 / 225 * 225 / 10;

							if (f > heading - 4 && f < heading + 4) {
								hit.params[0] = 0;
							} else {
								heading = (heading + 4 * hit.params[0] + 360) % 360;
							}
						}

						// Picks one of 16 facing animations, 1 to 16, from heading offset by 180
						// degrees; heading 90 gives 1 + 270 * 10 / 225 = 13, the animation used on
						// entry.
						hit.setAnimIndex(1 + (180 + heading) % 360 * 10 / 225);
						// The craft sits 96 pixels (24576 * 4 units) from anchor in the heading
						// direction.
						hit.posX = anchor.posX + 24576 * 4 * GameCanvas.sinTable(heading) / 1000;
						hit.posY = anchor.posY + 24576 * 4 * GameCanvas.sinDegrees(heading) / 1000;

						final short last;

						// Unless anchor's params[0] is 34, 1 or 33, each frame adds a shot at the
						// top-left corner of the craft's last hitbox while the ring has room.
						if (34 != anchor.params[0] && 1 != anchor.params[0] && 33 != anchor.params[0] && (last = (short) ((headIndex + 1) % 54)) != tailIndex) {
							final int[] box = hit.getHitboxes()[hit.hitboxCount - 1];

							shotX[headIndex] = box[0];
							shotY[headIndex] = box[1];
							activeShots[headIndex] = true;
							headIndex = last;
						}
					break;
				}

				// Anchor's params[10], snapped down to a 22.5-degree step, centres a 240-degree
				// arc from f - 120 to f + 120 for the shield test below.
				int f = anchor.params[10] * 10 / 225 * 225 / 10;

				if (headIndex != tailIndex) {
					for (short slot = tailIndex; slot != headIndex; slot = (short) ((slot + 1) % 54)) {
						// Dead shots at the tail are reclaimed as the walk reaches them, one slot
						// after another.
						if (slot == tailIndex && !activeShots[slot]) {
							tailIndex = (short) ((slot + 1) % 54);

							continue;
						}

						// Each shot flies toward anchor at 17280 units per frame; b is the
						// direction from anchor back to the shot, tested against the arc with 360
						// added or removed so that wrapped angles also match.
						final int a = GameCanvas.atanDegrees(anchor.posX - shotX[slot] >> 10, anchor.posY - shotY[slot] >> 10);

						shotX[slot] += 17280 * GameCanvas.sinTable(a) / 1000;
						shotY[slot] += 17280 * GameCanvas.sinDegrees(a) / 1000;

						int b = (a + 180) % 360;
						int b1 = f - 120;
						int b2 = f + 120;

						final int[] box = anchor.getBounds();

						// A shot is removed on tile 1 or when b lies strictly between 72 and 114;
						// otherwise, entering anchor's bounds inside the arc removes it, and
						// entering them outside the arc removes it and deals 10 of type 5.
						if (1 != Level.tileFlagAt(shotX[slot] >> 10, shotY[slot] >> 10) && (b >= 114 || b <= 72)) {
							// Shots arriving from the shielded side are absorbed without damage
							if (((b < b2 && b > b1) || (b + 360 < b2 && b + 360 > b1) || (b - 360 < b2 && b - 360 > b1)) && shotX[slot] > box[0] && shotY[slot] > box[1] && shotX[slot] < box[2] && shotY[slot] < box[3]) {
								activeShots[slot] = false;
							} else if (shotX[slot] > box[0] && shotY[slot] > box[1] && shotX[slot] < box[2] && shotY[slot] < box[3]) {
								activeShots[slot] = false;
								anchor.takeDamage(10, 5);
							}
						} else {
							activeShots[slot] = false;
						}
					}
				}
			break;
		}

		// Recorded for moveCamera's push-back on the next frame.
		prevX = posX;
	}


	/**
	 * Returns the distance in whole pixels from enemyTarget's position to the nearest point of the
	 * player's bounds, or 0 when the position lies inside them. Diagonal cases use isqrt on the
	 * offsets to the nearest corner, side cases the plain gap along one axis. For example a corner
	 * 30 pixels across and 40 down gives 50.
	 */
	static int activate() {
		Actor self;
		int[] b;

		self = enemyTarget;
		b = Actor.player.getBounds();

		if (b[0] > self.posX) {
			if (b[1] > self.posY) {
				return GameCanvas.isqrt((b[0] - self.posX >> 10) * (b[0] - self.posX >> 10) + (b[1] - self.posY >> 10) * (b[1] - self.posY >> 10));
			} else if (b[3] < self.posY) {
				return GameCanvas.isqrt((b[0] - self.posX >> 10) * (b[0] - self.posX >> 10) + (b[3] - self.posY >> 10) * (b[3] - self.posY >> 10));
			} else {
				return b[0] - self.posX >> 10 > 0 ? b[0] - self.posX >> 10 : 0 - (b[0] - self.posX >> 10);
			}
		} else if (b[2] < self.posX) {
			if (b[1] > self.posY) {
				return GameCanvas.isqrt((b[2] - self.posX >> 10) * (b[2] - self.posX >> 10) + (b[1] - self.posY >> 10) * (b[1] - self.posY >> 10));
			} else if (b[3] < self.posY) {
				return GameCanvas.isqrt((b[2] - self.posX >> 10) * (b[2] - self.posX >> 10) + (b[3] - self.posY >> 10) * (b[3] - self.posY >> 10));
			} else {
				return b[2] - self.posX >> 10 > 0 ? b[2] - self.posX >> 10 : 0 - (b[2] - self.posX >> 10);
			}
		}

		if (b[1] > self.posY) {
			return b[1] - self.posY >> 10 > 0 ? b[1] - self.posY >> 10 : 0 - (b[1] - self.posY >> 10);
		} else if (b[3] < self.posY) {
			return b[3] - self.posY >> 10 > 0 ? b[3] - self.posY >> 10 : 0 - (b[3] - self.posY >> 10);
		}

		return 0;
	}


	/**
	 * Waits for the current animation to end, then flips facingRight, returns to state 0 and sets
	 * animPlayer's play mode to 2. Turning to face left also sets viewOffset to a third of the
	 * canvas width; turning right leaves it unchanged.
	 */
	private void toggleFacing() {
		if (checkAnimLastTime()) {
			if (!(facingRight = !facingRight)) {
				GameCanvas.waveIndex = GameCanvas.canvasWidth / 3;
			}

			findActorBySerial(0);
			overlayEffect.setAnim((short) 2);
		}
	}


	/**
	 * Only when facing left and not in state 2, walks the hitboxes in order while their fifth
	 * entry is at most 0, stopping at the first larger one. If any corner of a box, in tile
	 * coordinates clamped to the map's left, right and top, lies on tile 1, the player loses 20
	 * percent of maxHealth and is pushed back by three times last frame's movement, or by once
	 * that movement if a triple push would still leave a corner in a wall. For example a move of 2
	 * pixels to the right gives a push of 6 pixels to the left.
	 */
	private void moveCamera() {
		if (!facingRight && state != 2) {
			int[][] boxes = getHitboxes();
			int i = 0;

			while (i < hitboxCount && boxes[i][4] <= 0) {
				if (1 != Level.tileFlagAt((Level.worldW >> 10) - 1 <= (0 >= boxes[i][0] >> 10 ? 0 : boxes[i][0] >> 10) ? (Level.worldW >> 10) - 1
						: 0 >= boxes[i][0] >> 10 ? 0 : boxes[i][0] >> 10, 0 >= boxes[i][1] >> 10 ? 0 : boxes[i][1] >> 10) && 1
						!= Level.tileFlagAt((Level.worldW >> 10) - 1 <= (0 >= boxes[i][0] >> 10 ? 0 : boxes[i][0] >> 10) ? (Level.worldW >> 10) - 1
						: 0 >= boxes[i][0] >> 10 ? 0 : boxes[i][0] >> 10, 0 >= boxes[i][3] >> 10 ? 0 : boxes[i][3] >> 10) && 1
						!= Level.tileFlagAt((Level.worldW >> 10) - 1 <= (0 >= boxes[i][2] >> 10 ? 0 : boxes[i][2] >> 10) ? (Level.worldW >> 10) - 1
						: 0 >= boxes[i][2] >> 10 ? 0 : boxes[i][2] >> 10, 0 >= boxes[i][1] >> 10 ? 0 : boxes[i][1] >> 10) && 1
						!= Level.tileFlagAt((Level.worldW >> 10) - 1 <= (0 >= boxes[i][2] >> 10 ? 0 : boxes[i][2] >> 10) ? (Level.worldW >> 10) - 1
						: 0 >= boxes[i][2] >> 10 ? 0 : boxes[i][2] >> 10, 0 >= boxes[i][3] >> 10 ? 0 : boxes[i][3] >> 10)) {
					i++;
					continue;
				}

				applyDamage(maxHealth * 20 / 100);

				// Push the player back; only a single step if a triple step would still hit a wall
				int factor = 3;

				for (int j = 0; j < hitboxCount; j++) {
					if (boxes[j][4] <= 0 && (1 == Level.tileFlagAt((Level.worldW >> 10) - 1
							<= (0 >= boxes[j][0] + 3 * (prevX - Actor.player.posX) >> 10 ? 0 : boxes[j][0] + 3 * (prevX - Actor.player.posX) >> 10)
							? (Level.worldW >> 10) - 1
							: 0 >= boxes[j][0] + 3 * (prevX - Actor.player.posX) >> 10 ? 0 : boxes[j][0] + 3 * (prevX - Actor.player.posX) >> 10,
							0 >= boxes[j][1] + 3 * (prevY - Actor.player.posY) >> 10 ? 0 : boxes[j][1] + 3 * (prevY - Actor.player.posY) >> 10) || 1
							== Level.tileFlagAt((Level.worldW >> 10) - 1
							<= (0 >= boxes[j][0] + 3 * (prevX - Actor.player.posX) >> 10 ? 0 : boxes[j][0] + 3 * (prevX - Actor.player.posX) >> 10)
							? (Level.worldW >> 10) - 1
							: 0 >= boxes[j][0] + 3 * (prevX - Actor.player.posX) >> 10 ? 0 : boxes[j][0] + 3 * (prevX - Actor.player.posX) >> 10,
							0 >= boxes[j][3] + 3 * (prevY - Actor.player.posY) >> 10 ? 0 : boxes[j][3] + 3 * (prevY - Actor.player.posY) >> 10) || 1
							== Level.tileFlagAt((Level.worldW >> 10) - 1
							<= (0 >= boxes[j][2] + 3 * (prevX - Actor.player.posX) >> 10 ? 0 : boxes[j][2] + 3 * (prevX - Actor.player.posX) >> 10)
							? (Level.worldW >> 10) - 1
							: 0 >= boxes[j][2] + 3 * (prevX - Actor.player.posX) >> 10 ? 0 : boxes[j][2] + 3 * (prevX - Actor.player.posX) >> 10,
							0 >= boxes[j][1] + 3 * (prevY - Actor.player.posY) >> 10 ? 0 : boxes[j][1] + 3 * (prevY - Actor.player.posY) >> 10) || 1
							== Level.tileFlagAt((Level.worldW >> 10) - 1
							<= (0 >= boxes[j][2] + 3 * (prevX - Actor.player.posX) >> 10 ? 0 : boxes[j][2] + 3 * (prevX - Actor.player.posX) >> 10)
							? (Level.worldW >> 10) - 1
							: 0 >= boxes[j][2] + 3 * (prevX - Actor.player.posX) >> 10 ? 0 : boxes[j][2] + 3 * (prevX - Actor.player.posX) >> 10,
							0 >= boxes[j][3] + 3 * (prevY - Actor.player.posY) >> 10 ? 0 : boxes[j][3] + 3 * (prevY - Actor.player.posY) >> 10))) {
						factor = 1;
						break;
					}
				}

				Actor.player.posX += factor * (prevX - Actor.player.posX);

				// screenY follows the same push and is kept between 0 and the canvas height minus
				// the sprite's frame-0 height, in fixed point.
				if ((Level.cameraBias += factor * (prevY - Actor.player.posY)) < 0) {
					Level.cameraBias = 0;
				}

				if (Level.cameraBias > GameCanvas.canvasHeight - GameCanvas.sprites[sheetId].height[0] << 10) {
					Level.cameraBias = GameCanvas.canvasHeight - GameCanvas.sprites[sheetId].height[0] << 10;
				}

				Actor.player.posY += factor * (prevY - Actor.player.posY);
				// Only the first box found in a wall is handled per frame.
				return;
			}
		}
	}


	/**
	 * Copies nextMode into Level.sceneMode and places the player, camera and enemy for modes 3, 4
	 * and 6; other modes get only the restore at the end. Mode 4 also starts the 69-frame
	 * alarmTimer, plays cue 162 and calls Level.prepare. After the switch, health, facing, score,
	 * level, the eight stats and the sound flag are reloaded from their saved copies, so
	 * saveSettings and the saved* fields must be filled before this runs.
	 */
	public final void enterMode() {
		switch (Level.gameMode = nextMode) {
			case 3:
				Actor.player.posY = cameraTarget.posY + 12288;
				Level.cameraBias = GameCanvas.canvasHeight / 2 - 20 << 10;
				Actor.player.posX = Level.worldW / 2;
			break;

			case 4:
				Level.cameraBias = GameCanvas.canvasHeight - GameCanvas.canvasHeight / 3 - 24 << 10;
				// The player starts 216 pixels above stageHeight and 252 pixels from the left, and
				// the enemy 252 pixels above stageHeight at mid-stage; the camera keeps the player
				// horizontally centred with screenY above it.
				Actor.player.posY = Level.worldH - 221184;
				Actor.player.posX = 258048;
				enemyTarget.posY = Level.worldH - 258048;
				enemyTarget.posX = Level.worldW / 2;
				Level.setCamera(Actor.player.posX - (GameCanvas.canvasWidth / 2 << 10), Actor.player.posY - Level.cameraBias);
				facingRight = false;
				Actor.player.setAnimIndex(0);
				alarmTimer = 69;
				GameCanvas.startWave(162, 1, 0);
				Level.handleAllKeys();
			break;

			// Animation 13 is set through setAnimIndex, then animIndex is forced to 0 with frame
			// and timer reset, so the entry branch in isHostile runs first; the craft starts
			// mid-stage, 96 pixels below anchor, at heading 90.
			case 6: {
				posX = Level.worldW / 2;
				posY = anchor.posY + 98304;
				Actor.player.sheetId = 36;
				setAnimIndex(13);
				animIndex = 0;
				frameTick = 0;
				animFinished = false;
				animFrameIndex = 0;
				heading = 90;

				int anchorX = anchor.posX;
				int anchorY = anchor.posY;
				int edgeX = anchorX;
				int edgeY = anchorY;

				// edgeX and edgeY are the player's frame edge on the side away from anchor, or
				// anchor itself when both are aligned on that axis.
				if (Actor.player.posX > anchorX) {
					edgeX = Actor.player.posX + (GameCanvas.sprites[Actor.player.sheetId].getCellWidth(Actor.player.animIndex, Actor.player.animFrameIndex) << 10) / 2;
				} else if (Actor.player.posX < anchorX) {
					edgeX = Actor.player.posX - (GameCanvas.sprites[Actor.player.sheetId].getCellWidth(Actor.player.animIndex, Actor.player.animFrameIndex) << 10) / 2;
				}

				if (Actor.player.posY > anchorY) {
					edgeY = Actor.player.posY + (GameCanvas.sprites[Actor.player.sheetId].getCellHeight(Actor.player.animIndex, Actor.player.animFrameIndex) << 10) / 2;
				} else if (Actor.player.posY < anchorY) {
					edgeY = Actor.player.posY - (GameCanvas.sprites[Actor.player.sheetId].getCellHeight(Actor.player.animIndex, Actor.player.animFrameIndex) << 10) / 2;
				}

				// Center the camera on the anchor while keeping the player's edge in view
				Level.setCamera(anchorX - ((GameCanvas.canvasWidth << 10) / 2 - (0 >= edgeX - anchorX - (GameCanvas.canvasWidth << 10) / 2 ? 0 : edgeX - anchorX - (GameCanvas.canvasWidth << 10) / 2)
						>= anchorX - edgeX
						? (GameCanvas.canvasWidth << 10) / 2 - (0 >= edgeX - anchorX - (GameCanvas.canvasWidth << 10) / 2 ? 0 : edgeX - anchorX - (GameCanvas.canvasWidth << 10) / 2)
						: anchorX - edgeX),
						anchorY - ((GameCanvas.canvasHeight << 10) / 2
						- (0 >= edgeY - anchorY - (GameCanvas.canvasHeight << 10) / 2 ? 0 : edgeY - anchorY - (GameCanvas.canvasHeight << 10) / 2) >= anchorY - edgeY
						? (GameCanvas.canvasHeight << 10) / 2 - (0 >= edgeY - anchorY - (GameCanvas.canvasHeight << 10) / 2 ? 0 : edgeY - anchorY - (GameCanvas.canvasHeight << 10) / 2)
						: anchorY - edgeY));
				// The camera set above stays centred on anchor unless the edge is more than half a
				// screen away, in which case it shifts just enough to show it; for example a
				// 240-pixel-wide canvas with an edge 150 pixels right of anchor gives a camera x
				// of anchor minus 90 pixels. cameraLocked then holds it there.
				Level.ropeReady = true;
			break;
			}
		}

		damageTimer = savedTimer;
		facingRight = savedFacing;
		score = savedScore;
		currentLevel = savedLevel;
		GameCanvas.ammoA = GameCanvas.savedStat1;
		GameCanvas.ammoB = GameCanvas.savedStat2;
		GameCanvas.ammoC = GameCanvas.savedStat3;
		GameCanvas.ammoD = GameCanvas.savedStat4;
		GameCanvas.ammoE = GameCanvas.savedStat5;
		GameCanvas.ammoF = GameCanvas.savedStat6;
		GameCanvas.ammoG = GameCanvas.savedStat7;
		GameCanvas.ammoH = GameCanvas.savedStat8;
		GameCanvas.soundOn = GameCanvas.savedSoundOn;
	}


	/**
	 * Copies the eight GameCanvas stats and the sound flag into their saved slots, which enterMode
	 * copies back, and marks stateSaved.
	 */
	public static void saveSettings() {
		GameCanvas.savedStat1 = GameCanvas.ammoA;
		GameCanvas.savedStat2 = GameCanvas.ammoB;
		GameCanvas.savedStat3 = GameCanvas.ammoC;
		GameCanvas.savedStat4 = GameCanvas.ammoD;
		GameCanvas.savedStat5 = GameCanvas.ammoE;
		GameCanvas.savedStat6 = GameCanvas.ammoF;
		GameCanvas.savedStat7 = GameCanvas.ammoG;
		GameCanvas.savedStat8 = GameCanvas.ammoH;
		GameCanvas.savedSoundOn = GameCanvas.soundOn;
		stateSaved = true;
	}


	/**
	 * Swaps the two companion references so that playerCache is the one with the smaller x, then
	 * sends each into state 10 unless it is already in 1, 8, 10 or 11. setActorState(10) picks its
	 * animation by whether the actor is playerCache, so from rest the left one leaves to the left
	 * and the right one to the right.
	 */
	public static void sortTargets() {
		BattleScene temp1;
		boolean f;

		if (Actor.cachedScene.posX > Actor.savedScene.posX) {
			temp1 = Actor.cachedScene;
			Actor.cachedScene = Actor.savedScene;
			Actor.savedScene = temp1;
		}

		f = false;

		if ((1 == Actor.cachedScene.params[0])) {
			f = true;
		} else if (11 == Actor.cachedScene.params[0]) {
			f = true;
		} else if (8 == Actor.cachedScene.params[0]) {
			f = true;
		} else if (10 == Actor.cachedScene.params[0]) {
			f = true;
		}

		if (!f) Actor.cachedScene.setActorState(10);

		f = false;

		if ((1 == Actor.savedScene.params[0])) {
			f = true;
		} else if (11 == Actor.savedScene.params[0]) {
			f = true;
		} else if (8 == Actor.savedScene.params[0]) {
			f = true;
		} else if (10 == Actor.savedScene.params[0]) {
			f = true;
		}

		if (!f) Actor.savedScene.setActorState(10);
	}


	/**
	 * Moves a companion to a new params[0] state and starts its animation; a call with the current
	 * state is ignored. States 2, 4 and 6 use animations 2, 6 and 4, and states 3, 5 and 7 use 3,
	 * 7 and 5, which updateAi moves leftward and rightward respectively; 1 starts the sheet 32
	 * effect with animation 8, 8 only clears the target, 9 loads the sheet from params[8], and 10
	 * picks an exit animation from the previous state and from which companion this is.
	 */
	private void setActorState(int newState) {
		if (newState == params[0]) {
			return;
		}

		int previous = params[0];
		params[0] = newState;

		switch (newState) {
			case 0:
				setAnimIndex(0);
				motionEffect.setAnim((short) 2);
			return;

			case 1:
				overlayEffect.sheet = GameCanvas.sprites[32];
				overlayEffect.setAnim((short) 0);
				overlayEffect.reset();
				setAnimIndex(8);
			return;

			case 2:
				setAnimIndex(2);
				motionEffect.setAnim((short) 2);
			return;

			case 3:
				setAnimIndex(3);
				motionEffect.setAnim((short) 2);
			return;

			case 4:
				setAnimIndex(6);
				motionEffect.setAnim((short) 2);
			return;

			case 5:
				setAnimIndex(7);
				motionEffect.setAnim((short) 2);
			return;

			case 6:
				setAnimIndex(4);
				motionEffect.setAnim((short) 2);
			return;

			case 7:
				setAnimIndex(5);
				motionEffect.setAnim((short) 2);
			return;

			case 8:
				targetActor = null;
			break;

			case 9:
				sheetId = (short) params[8];
				setAnimIndex(0);
				motionEffect.setAnim((short) 2);
				animFrameIndex = 0;
				frameTick = 0;
			return;

			case 10:
				// playerCache continues its rightward animation 5 when it was moving right (3 or
				// 5) and starts the leftward animation 2 from rest; playerCacheAlt mirrors this
				// with 4 and 3. From any other state the animation is left unchanged.
				if (this == Actor.cachedScene) {
					if (previous != 5 && previous != 3) {
						if (previous == 0) {
							setAnimIndex(2);
							motionEffect.setAnim((short) 2);
							return;
						}

						break;
					}

					setAnimIndex(5);
					motionEffect.setAnim((short) 2);
					return;
				}

				if (previous != 4 && previous != 2) {
					if (previous == 0) {
						setAnimIndex(3);
						motionEffect.setAnim((short) 2);
						return;
					}

					break;
				}

				setAnimIndex(4);
				motionEffect.setAnim((short) 2);
			return;
		}
	}


	/**
	 * Per-frame companion logic keyed on params[0]: the states 0 and 2 to 7 pick a waypoint and a
	 * target, step through the start, cruise and stop states toward it, keep apart from the other
	 * companion and fire; 1 and 11 play the effect and end in 8; 9 rises into place; 10 flies off
	 * along its exit animation. The sprite is ticked once at the end for every state.
	 */
	public final void updateAi() {
		switch (params[0]) {
			case 0:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7: {
				// s is the other companion; d is set when the two overlap horizontally by half
				// their summed frame widths and s is not in state 8.
				final Actor s = this == Actor.cachedScene ? Actor.savedScene : Actor.cachedScene;

				// Without lockFlag the default waypoint lies 24 pixels from the stage centre, on
				// this companion's side of s.
				if (!Level.enemyAlert) {
					if (posX > s.posX) {
						waypointX[waypointIndex] = Level.worldW / 2 + 24576;
					} else {
						waypointX[waypointIndex] = Level.worldW / 2 - 24576;
					}
				}

				int max = GameCanvas.sprites[sheetId].getCellWidth(animIndex, animFrameIndex) << 10;
				int max5 = GameCanvas.sprites[s.sheetId].getCellWidth(s.animIndex, s.animFrameIndex) << 10;
				boolean d = false;

				if (8 != s.params[0] && (posX - s.posX > 0 ? posX - s.posX : 0 - (posX - s.posX)) < (max + max5) / 2) {
					d = true;
				}

				// Unless allowAltFire is set, the companion is held on a line its frame-0 height
				// plus 6 pixels above the horizon.
				if (!Level.allowAltFire) {
					posY = Level.cameraY + Level.camOffset - (GameCanvas.sprites[sheetId].height[0] + 6 << 10);
				}

				// The target is dropped once the companion's y is less than the target's, or when
				// the target has a params[0] of 1, 33 or 2, or a params[1] of 2 together with a
				// params[0] of 9, 10 or 11.
				if (this.targetActor != null && (posY < this.targetActor.posY || (1 == this.targetActor.params[0]) || (33 == this.targetActor.params[0]) || (2 == this.targetActor.params[0]) || (2 == this.targetActor.params[1]) && ((9 == this.targetActor.params[0]) || (10 == this.targetActor.params[0]) || (11 == this.targetActor.params[0])))) {
					this.targetActor = null;
				}

				// Retargeting runs once every 15 frames: params[4] is reset to 13, counts down
				// past 0 to -1, and the next frame runs the pass again.
				if (params[4] < 0) {
					params[4] = 13;

					if (null == this.targetActor) {
						// Pick the nearest target above that the other wingman has not taken
						Actor highest = this == Actor.cachedScene ? Actor.savedScene.targetActor : Actor.cachedScene.targetActor;
						int max1 = -1;
						int dd = 100000;
						Actor[] list = Level.allies;
						int len = Level.allyCount;

						// Candidates must exist, must not be the other companion's target unless
						// their params[1] is 9 or 28, must be at or below the camera top (for
						// params[1] 28, posY plus two thirds of its frame height is enough), must
						// have a smaller y than this companion, must not be hostile, and must not
						// have a params[0] of 9, 10 or 11. dist adds the vertical gap and the
						// signed horizontal gap in pixels; the first candidate is always taken,
						// and later ones replace it only with a smaller dist that is above 48.
						for (int i = 0; i < len; i++) {
							if (list[i] != null
									&& (list[i] != highest || 9 == list[i].params[1] || 28 == list[i].params[1])
									&& (list[i].posY >= Level.cameraY || 28 == list[i].params[1] && list[i].posY
									+ (GameCanvas.sprites[list[i].sheetId].getCellHeight(list[i].animIndex, list[i].animFrameIndex) << 10 << 2) / 6 > Level.cameraY)
									&& list[i].posY < posY && !((Combatant) list[i]).isHostile() && list[i].params[0] != 9
									&& list[i].params[0] != 10 && list[i].params[0] != 11) {
								int dist = (posY - list[i].posY >> 10) + (posX - list[i].posX >> 10);

								if (-1 == max1 || dist < dd && dist > 48) {
									dd = dist;
									max1 = i;
								}
							}
						}

						this.targetActor = max1 != -1 ? list[max1] : null;
					}

					// The waypoint follows the target's x, or stays at the current x when nothing
					// was found.
					if (null != this.targetActor) {
						waypointX[waypointIndex] = this.targetActor.posX;
					} else {
						waypointX[waypointIndex] = posX;
					}
				} else {
					params[4]--;
				}

				int c;

				// c is the width of the band around the waypoint in which the companion stops: the
				// target's frame width, a third of it when the target's params[1] is 9, or the
				// companion's own width when there is no target.
				if (null != this.targetActor) {
					c = GameCanvas.sprites[this.targetActor.sheetId].getCellWidth(this.targetActor.animIndex, this.targetActor.animFrameIndex) << 10;

					if (9 == this.targetActor.params[1]) {
						c /= 3;
					}
				} else {
					c = max;
				}

				// Left of the band the companion works toward the rightward states: leftward
				// movement is stopped first; from rest, state 3 starts only with room before the
				// right map edge and unless it overlaps s while s is still heading right short of
				// its waypoint; 3 becomes cruise 5 after its animation; and reaching the edge
				// slows it to 7. Right of the band mirrors this with 2, 4 and 6, and inside the
				// band any movement is stopped and the stop animation returns it to 0.
				if (posX < waypointX[waypointIndex] - (c / 2)) {
					if (2 == params[0] || 4 == params[0]) {
						setActorState(6);
					} else if (6 == params[0]) {
						if (checkAnimLastTime()) {
							setActorState(0);
						}
					} else if (0 == params[0] && (posX < Level.worldW - (c / 2)) && ((!d) || ((3 == s.params[0]) || (5 == s.params[0]) || (7 == s.params[0])) == false || (s.posX >= s.waypointX[s.waypointIndex] - (max5 / 4)))) {
						setActorState(3);
					} else if (7 == params[0]) {
						if (posX < Level.worldW - (c / 2)) {
							setActorState(3);
						} else if (checkAnimLastTime()) {
							setActorState(0);
						}
					} else if (3 == params[0]) {
						if (posX < Level.worldW - (c / 2)) {
							if (checkAnimLastTime()) {
								setActorState(5);
							}
						} else {
							setActorState(7);
						}
					} else if (5 == params[0] && (posX >= Level.worldW - (c / 2))) {
						setActorState(7);
					}
				} else if (posX > waypointX[waypointIndex] + (c / 2)) {
					if ((3 == params[0]) || (5 == params[0])) {
						setActorState(7);
					} else if (7 == params[0]) {
						if (checkAnimLastTime()) {
							setActorState(0);
						}
					} else if (0 == params[0] && (posX > 0 + (c / 2)) && (!d || ((2 == s.params[0] || 4 == s.params[0] || 6 == s.params[0]) == false) || (s.posX <= s.waypointX[s.waypointIndex] + (max5 / 4)))) {
						setActorState(2);
					} else if (6 == params[0]) {
						if (posX > 0 + (c / 2)) {
							setActorState(2);
						} else if (checkAnimLastTime()) {
							setActorState(0);
						}
					} else if (2 == params[0]) {
						if (posX > 0 + (c / 2)) {
							if (checkAnimLastTime()) {
								setActorState(4);
							}
						} else {
							setActorState(6);
						}
					} else if ((4 == params[0]) && (posX <= 0 + (c / 2))) {
						setActorState(6);
					}
				} else {
					if ((3 == params[0]) || (5 == params[0])) {
						setActorState(7);
					} else if (7 == params[0]) {
						if (checkAnimLastTime()) {
							setActorState(0);
						}
					} else if ((2 == params[0]) || (4 == params[0])) {
						setActorState(6);
					} else if (6 == params[0]) {
						if (checkAnimLastTime()) {
							setActorState(0);
						}
					}
				}

				// Both wingmen idle and overlapping: move apart
				if (0 == params[0] && d && 0 == s.params[0]) {
					if (null == this.targetActor) {
						if (null == s.targetActor) {
							if (posX < s.posX) {
								setActorState(2);
								waypointX[waypointIndex] = s.posX - max - (max5 / 2);
							} else {
								setActorState(3);
								waypointX[waypointIndex] = s.posX + max + (max5 / 2);
							}
						} else if (s.posX > max + (max5 / 2) && posX < s.posX || s.posX > Level.worldW - max - (max5 / 2)) {
							setActorState(2);
							waypointX[waypointIndex] = s.posX - max - (max5 / 2);
						} else {
							setActorState(3);
							waypointX[waypointIndex] = s.posX + max + (max5 / 2);
						}
					} else if (null != s.targetActor) {
						if (posX < s.posX) {
							setActorState(2);
							waypointX[waypointIndex] = s.posX - max - (max5 / 2);
						} else {
							setActorState(3);
							waypointX[waypointIndex] = s.posX + max + (max5 / 2);
						}
					}
				}

				// Cruise states move params[3] per frame and start and stop states half of that,
				// snapping onto animX[0] when they pass it by less than a quarter of s's width;
				// all are clamped to keep half the companion's own width inside the map.
				if (5 == params[0]) {
					posX += params[3];

					if (posX > Level.worldW - (max / 2)) {
						posX = Level.worldW - (max / 2);
					}
				} else if (3 == params[0] || 7 == params[0]) {
					posX += params[3] / 2;

					if (posX > waypointX[0] && posX < waypointX[0] + (max5 / 4)) {
						posX = waypointX[0];
					}

					if (posX > Level.worldW - (max / 2)) {
						posX = Level.worldW - (max / 2);
					}
				} else if (4 == params[0]) {
					posX -= params[3];

					if (posX < 0 + (max / 2)) {
						posX = 0 + (max / 2);
					}
				} else if (2 == params[0] || 6 == params[0]) {
					posX -= params[3] / 2;

					if (posX < waypointX[0] && posX > waypointX[0] - (max5 / 4)) {
						posX = waypointX[0];
					}

					if (posX < 0 + (max / 2)) {
						posX = 0 + (max / 2);
					}
				}

				// params[5] is the launch cooldown. With lockFlag, a companion with params[1] of 1
				// fires a homing launcher at a non-hostile target on a 1-in-7 random chance per
				// frame while Level.shotsLeft is below 2, offset by the shared sideSign; a
				// companion with params[1] of 0 and params[7] set fires a straight launch and then
				// waits 33 frames.
				if (params[5] > 0) {
					params[5]--;
				} else if (Level.enemyAlert && 1 == params[1] && Level.kind13Count < 2 && 0 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 7 == 0) {
					Actor a5, t;

					t = targetActor;

					if (null != t && !((Combatant) t).isHostile()) {
						a5 = new Actor(70, posX + sideSign * 12288, posY + 24576, 8, 11, 1);
						a5.setAnimIndex(28);
						Level.addActor(a5);
						a5.params[6] = 2;
						a5.params[0] = 2;
						a5.params[2] = 144 * 3 * 32;
						a5.targetActor = t;
						Renderer.requestSound(0x2012, 1);
					}
				} else if (0 == params[1] && 0 != params[7] && Level.kind13Count < 2) {
					Actor a5;

					a5 = new Actor(70, posX, posY, 8, 4, 3);
					a5.setAnimIndex(27);
					Level.addActor(a5);
					a5.params[0] = 0;
					a5.params[3] = posY - (Level.camOffset / 4 & 0xFFFFFC00);
					a5.params[2] = 2176;

					params[5] = 11 * 3;

					Renderer.requestSound(0x200d, 1);
				}

				if (params[6] > 0) {
					params[6]--;
				}

				// With lockFlag, shots join the first ring every params[6] frames, where the
				// interval is max(1, (7 - difficulty) * 100 / 150): difficulty 1 gives 4,
				// difficulty 4 gives 2, and difficulty 5 or more gives 1.
				if (Level.enemyAlert && params[6] <= 0) {
					short next;

					for (int i = 0; i < 2; i++) {
						final short p1x1 = motionEffect.sheet.extraOffX[motionEffect.sheet.getCellId(motionEffect.animIndex, motionEffect.step)][i];
						final short p1y1 = motionEffect.sheet.extraOffY[motionEffect.sheet.getCellId(motionEffect.animIndex, motionEffect.step)][i];

						if ((next = (short) ((headIndex + 1) % 54)) != tailIndex) {
							shotX[headIndex] = posX + (p1x1 << 10);

							// While hovering, the phase frameCount / interval % 3 moves shots 2
							// pixels one way at 1, the other way at 0, and leaves them in place at
							// 2.
							if (0 == params[0]) {
								// Wobble the shots sideways while hovering
								if (Level.frameCounter / (1 >= (7 - difficulty) * 100 / 150 ? 1 : (7 - difficulty) * 100 / 150) % 3 == 1) {
									shotX[headIndex] += 2048;
								} else if (Level.frameCounter / (1 >= (7 - difficulty) * 100 / 150 ? 1 : (7 - difficulty) * 100 / 150) % 3 == 0) {
									shotX[headIndex] -= 2048;
								}
							}

							shotY[headIndex] = posY + (-GameCanvas.sprites[18].height[5] << 10) + 28800 + (p1y1 << 10);
							activeShots[headIndex] = true;

							headIndex = next;

							params[6] = 1 >= (7 - difficulty) * 100 / 150 ? 1 : (7 - difficulty) * 100 / 150;
						}
					}
				}

			break;
			}

			// State 1 waits for its own animation and then falls through into 11, where the effect
			// player runs until done and leaves the companion in state 8, which updateAi does not
			// move.
			case 1:
				if (checkAnimLastTime()) {
					setActorState(11);
				}

			case 11:
				overlayEffect.syncPosition();

				if (overlayEffect.isFinished()) {
					setActorState(8);
				}
			break;

			// Rises 3456 units (3.375 pixels) per frame until it reaches the hover line, then
			// snaps onto it in state 0 with a 33-frame launch cooldown and a fresh shot interval.
			case 9:
				posY -= 3456;

				if (posY < Level.cameraY + Level.camOffset - (GameCanvas.sprites[sheetId].height[0] + 6 << 10)) {
					setActorState(0);
					params[5] = 3 * 11;
					params[6] = 1 >= (7 - difficulty) * 100 / 150 ? 1 : (7 - difficulty) * 100 / 150;
					posY = Level.cameraY + Level.camOffset - (GameCanvas.sprites[sheetId].height[0] + 6 << 10);
				}
			break;

			// Chains the animations as each one ends: 0 to 2 or 3 depending on the companion, 2 to
			// 6, 3 to 7, 4 to 3 and 5 to 2. Animations 3, 5 and 7 move right and 2, 4 and 6 move
			// left by params[3]; 6 and 7 also climb, and passing 12 pixels beyond either side of
			// the map gives state 8.
			case 10:
				if (checkAnimLastTime()) {
					switch (animIndex) {
						case 0:
							if (Actor.cachedScene == this) {
								setAnimIndex(2);
								motionEffect.setAnim((short) 2);
							} else {
								setAnimIndex(3);
								motionEffect.setAnim((short) 2);
							}
						break;

						case 2:
							setAnimIndex(6);
							motionEffect.setAnim((short) 2);
						break;

						case 3:
							setAnimIndex(7);
							motionEffect.setAnim((short) 2);
						break;

						case 4:
							setAnimIndex(3);
							motionEffect.setAnim((short) 2);
						break;

						case 5:
							setAnimIndex(2);
							motionEffect.setAnim((short) 2);
						break;
					}
				}

				if (5 == animIndex || 3 == animIndex || 7 == animIndex) {
					posX += params[3];
				} else if (4 == animIndex || 2 == animIndex || 6 == animIndex) {
					posX -= params[3];
				}

				if (6 == animIndex || 7 == animIndex) {
					posY -= params[3];
				}

				if (posX < 0 - (2 * 6 * 1024) || posX > Level.worldW + (2 * 6 * 1024)) {
					setActorState(8);
				}

			break;
		}

		motionEffect.syncPosition();
	}


	/**
	 * Lowers the health in params[2] by dam, stopping at 0; reaching 0 starts state 1 unless the
	 * companion is already in 1 or 11, so repeated hits do not restart it.
	 */
	final void takeDamage(int dam) {
		if (params[2] - dam > 0) {
			params[2] = params[2] - dam;
		} else {
			params[2] = 0;

			if (11 != params[0] && 1 != params[0]) {
				setActorState(1);
			}
		}
	}


	/**
	 * Draws the craft for the current scene mode, only reading the state that isHostile left;
	 * sheet 36 takes Level.paletteIndex first.
	 */
	final void renderScene(Graphics g) {
		BattleScene hit = this;
		int x1, y1;

		if (36 == sheetId) {
			GameCanvas.sprites[36].paletteIndex = Level.paletteIndex;
		}

		switch (Level.gameMode) {
			case 0:
			case 5:
				// In states 50 and 51 the effect is drawn until pendingExit is set, and the craft
				// sprite is hidden from state 51 on.
				if ((50 == state || 51 == state) && !pendingExit) {
					hit.overlayEffect.draw(g);
				}

				if (51 != state && !pendingExit) {
					hit.drawSprite(g);
				}

				// Facing left under manual control, a marker from sheet 28 (frame 3, or frame 4
				// while Level.flag2) is drawn at the craft with the same horizon quarter-offset as
				// getBounds2, plus the animation displacement when flag 0x1000 is set.
				if (!facingRight && !autoPilot) {
					x1 = hit.posX - Level.cameraX >> 10;
					y1 = hit.posY - Level.cameraY - (Level.camOffset / 4 & 0xFFFFFC00) >> 10;

					if ((hit.flags & 0x1000) != 0) {
						x1 += hit.frameOffsetX >> 10;
						y1 += hit.frameOffsetY >> 10;
					}

					if (state != 50 && state != 51 && state != 2) {
						if (!Level.flag2) {
							GameCanvas.sprites[28].drawPart(g, 3, x1, y1, 0);
						} else {
							GameCanvas.sprites[28].drawPart(g, 4, x1, y1, 0);
						}
					}
				}

				// The fire effect is drawn while fire is held outside states 50, 51 and 2, and the
				// attackTimer test hides it on the frame an attack starts at 46.
				if (Level.playerReady && 50 != state && 51 != state && attackTimer < 46 && 2 != state) {
					hit.motionEffect.setPosition(hit.posX - Level.cameraX >> 10, hit.posY - Level.cameraY >> 10);

					if (!Level.tutorialMode || ((Level.tutorialStep & 1) != 0)) {
						hit.motionEffect.draw(g);
					}
				}
			return;

			case 3:
				hit.drawSprite(g);
			return;

			case 4:
				if ((50 == state || 51 == state) && !pendingExit) {
					hit.overlayEffect.draw(g);
				}

				// At renderLevel 90 the beam is drawn as short crosswise lines every 11 pixels up
				// to beamLength, shifted by (3 * frameCount) % 11 so that they crawl along, each
				// joining the points 10 degrees to either side of the enemy direction at distance
				// t. The grey level is 170 + t * 51 / span, so for example t equal to span gives
				// 221.
				if (90 == GameCanvas.gameState && 50 != state && 51 != state) {
					int[] b = enemyTarget.getBounds();
					int c = GameCanvas.atanDegrees((b[0] + b[2]) / 2 - hit.posX >> 10, (b[1] + b[3]) / 2 - hit.posY >> 10);
					int x2, y2, tx, ty, t, tc;

					x1 = hit.posX - Level.cameraX >> 10;
					y1 = hit.posY - Level.cameraY >> 10;

					int span = (GameCanvas.canvasWidth + GameCanvas.canvasHeight) / 2;

					g.setColor(0xFF);

					// Dashed beam that fades towards white with distance
					for (int i = 0; i < beamLength / 11; i++) {
						for (int j = 0; j < 1; j++) {
							t = i * 11 + j + 3 * Level.frameCounter % 11;
							x2 = GameCanvas.sinTable(c - 10) * t / 1000 + x1;
							y2 = GameCanvas.sinDegrees(c - 10) * t / 1000 + y1;
							tx = GameCanvas.sinTable(c + 10) * t / 1000 + x1;
							ty = GameCanvas.sinDegrees(c + 10) * t / 1000 + y1;

							tc = 170 + t * 51 / span;

							g.setColor(tc | tc << 8 | tc << 16);
							g.drawLine(x2, y2, tx, ty);
						}
					}
				}

				if (51 != state && !pendingExit) {
					hit.drawSprite(g);
				}
			return;

			case 6:
				if ((50 == state || 51 == state) && !pendingExit) {
					hit.overlayEffect.draw(g);
				}

				if (51 != state && !pendingExit) {
					hit.drawSprite(g);
				}
			break;

			case 1:
				// The turret base, sheet 35 frame 4, is drawn at the craft, and frame 5 is drawn
				// along heading at half the two frames' heights away, with the sine term
				// subtracted on y.
				x1 = posX - Level.cameraX >> 10;
				y1 = hit.posY - Level.cameraY >> 10;

				// The charge effects are drawn only while a charge is active.
				if (Level.loadedFlags == 1 && 2 == chargeCounter) {
					hit.motionEffect.draw(g);
					Actor.sharedEffect.draw(g);
				}

				GameCanvas.sprites[35].drawPart(g, 4, x1, y1, 0);

				int x2 = hit.posX - Level.cameraX + GameCanvas.sinTable(heading) * (GameCanvas.sprites[35].height[4] / 2 + GameCanvas.sprites[35].height[5] / 2 << 10) / 1000 >> 10;
				int y2 = hit.posY - Level.cameraY - GameCanvas.sinDegrees(heading) * (GameCanvas.sprites[35].height[4] / 2 + GameCanvas.sprites[35].height[5] / 2 << 10) / 1000 >> 10;

				GameCanvas.sprites[35].drawPart(g, 5, x2, y2, 0);
			return;
		}
	}


	/**
	 * Draws every active shot of the first ring from tailIndex to headIndex in screen pixels;
	 * scene mode 6 cycles sheet 8 frames 59, 60, 61, 60 on frameCount % 4, while other modes draw
	 * frame 0 of the craft sprite's own sheet.
	 */
	final void renderShots(Graphics g) {
		int x1, y1;

		if (headIndex != tailIndex) {
			for (short slot = tailIndex; slot != headIndex; slot = (short) ((slot + 1) % 54)) {
				if (activeShots[slot]) {
					x1 = shotX[slot] - Level.cameraX >> 10;
					y1 = shotY[slot] - Level.cameraY >> 10;

					if (6 == Level.gameMode) {
						int phase;

						if ((phase = Level.frameCounter % 4) == 0) {
							GameCanvas.sprites[8].drawPart(g, 59, x1, y1, 0);
						} else if (phase != 1 && phase != 3) {
							GameCanvas.sprites[8].drawPart(g, 61, x1, y1, 0);
						} else {
							GameCanvas.sprites[8].drawPart(g, 60, x1, y1, 0);
						}
					} else {
						motionEffect.sheet.drawPart(g, 0, 0, x1, y1, 0);
					}
				}
			}
		}
	}


	/**
	 * Draws every live entry of the second ring the same way, always with the craft sprite's own
	 * sheet.
	 */
	final void renderEnemies(Graphics g) {
		int x1, y1;

		if (enemyHead != enemyTail) {
			for (short slot = enemyTail; slot != enemyHead; slot = (short) ((slot + 1) % 54)) {
				if (enemyAlive[slot]) {
					x1 = enemyX[slot] - Level.cameraX >> 10;
					y1 = enemyY[slot] - Level.cameraY >> 10;

					motionEffect.sheet.drawPart(g, 0, 0, x1, y1, 0);
				}
			}
		}
	}


	/**
	 * Damages the player craft by dam. Outside the 6-frame cooldownA window the screen shake is
	 * raised to at least dam pixels, keeping the sign of the current shake (negative when it is 0
	 * or less): dam 25 turns shakeX 3000 into 25600 and leaves -30000 as it is; shakeY is forced
	 * to 0 in restricted levels. Health in damageTimer stops at 0, which clears bossAlive and,
	 * unless already in 50 or 51 or in a restricted level, starts state 50. The sound plays only
	 * if the state before the call was not 50 or 51.
	 */
	public static void applyDamage(int dam) {
		int ty;

		ty = state;

		if (0 == cooldownA) {
			Level.camVelX = (Level.camVelX > 0 ? 1 : -1) * ((Level.camVelX > 0 ? Level.camVelX : -Level.camVelX) >= (dam << 10) ? (Level.camVelX > 0 ? Level.camVelX : -Level.camVelX) : (dam << 10));

			if (Level.tutorialMode) {
				Level.camVelY = 0;
			} else {
				Level.camVelY = (Level.camVelY > 0 ? 1 : -1) * ((Level.camVelY > 0 ? Level.camVelY : -Level.camVelY) >= (dam << 10) ? (Level.camVelY > 0 ? Level.camVelY : -Level.camVelY) : (dam << 10));
			}

			cooldownA = 6;
		}

		if (0 == cooldownB) {
			cooldownB = 13;
		}

		if (damageTimer - dam > 0) {
			damageTimer -= dam;
		} else {
			damageTimer = 0;
			GameCanvas.bossAlive = false;

			if (50 != state && 51 != state && !Level.tutorialMode) {
				Actor.player.findActorBySerial(50);
			}
		}

		if (50 != ty && 51 != ty) {
			Renderer.requestSound(0x2015, 1);
		}
	}


	/**
	 * Resolves hits between the two shot rings, launched actors, the player and every type 50
	 * actor that is visible (or any in scene mode 1), skipping params[0] 33 and 34, and params[1]
	 * 6 while params[8] is set. Each shot is a box from half a pixel left to one pixel right of
	 * its x and 28800 units down from its y; a hit deals 5 of type 0, sets wasHit and clears the
	 * shot's active flag. Non-hostile actors are hit by the first ring and hostile ones by the
	 * second.
	 */
	private static void updateEnemies() {
		int[][] playerBoxes = Actor.player.getHitboxes();
		int playerCount = Actor.player.getPolyCount();
		int[][] shotBox = new int[1][4];
		Actor[] list = Level.allies;
		int len = Level.allyCount;

		for (int i = 0; i < len; i++) {
			Actor other;

			if ((other = list[i]) != null && 50 == other.typeId && 34 != other.params[0] && other.params[0] != 33 && 50 == other.typeId
					&& (other.isInView() || 1 == Level.gameMode) && (other.params[1] != 6 || other.params[8] == 0)) {
				// Player shots against friendly targets
				if (!((Combatant) other).isHostile() && headIndex != tailIndex) {
					for (short slot = tailIndex; slot != headIndex; slot = (short) ((slot + 1) % 54)) {
						shotBox[0][0] = shotX[slot] - 512;
						shotBox[0][1] = shotY[slot];
						shotBox[0][2] = shotX[slot] + 1024;
						shotBox[0][3] = shotY[slot] + 28800;

						int[][] boxes = other.getHitboxes();
						int count = other.getPolyCount();

						if (activeShots[slot] && Actor.overlapsWithDrop(shotBox, 1, boxes, count)) {
							((Combatant) other).takeDamage(5, 0);
							((Combatant) other).wasHit = true;
							activeShots[slot] = false;
						}
					}
				}

				if (((Combatant) other).isHostile() && enemyHead != enemyTail) {
					for (short slot = enemyTail; slot != enemyHead; slot = (short) ((slot + 1) % 54)) {
						shotBox[0][0] = enemyX[slot] - 512;
						shotBox[0][1] = enemyY[slot];
						shotBox[0][2] = enemyX[slot] + 1024;
						shotBox[0][3] = enemyY[slot] + 28800;

						// Shots may first hit an attached part of the enemy
						if ((8 == other.params[1] || 9 == other.params[1] || other.params[1] == 4 || other.params[1] == 5 || other.params[1] == 19)
								&& other.children != null) {
							for (int j = 0; j < other.children.length; j++) {
								if (other.children[j] != null && other.children[j].params[0] != 27) {
									int[][] partBoxes = other.children[j].getHitboxes();
									int partCount = other.children[j].getPolyCount();

									if (enemyAlive[slot] && Actor.boxesOverlap(shotBox, 1, partBoxes, partCount)) {
										Combatant part = (Combatant) other.children[j];

										if (part.params[2] - 5 > 0) {
											part.params[2] = part.params[2] - 5;
										} else {
											part.params[2] = 0;
											part.setState(27);
										}

										((Combatant) other).wasHit = true;
										other.params[11] = 15;
										enemyAlive[slot] = false;
									}
								}
							}
						}

						int[][] boxes = other.getHitboxes();
						int count = other.getPolyCount();

						if (enemyAlive[slot] && Actor.overlapsWithDrop(shotBox, 1, boxes, count)) {
							((Combatant) other).takeDamage(5, 0);
							((Combatant) other).wasHit = true;
							enemyAlive[slot] = false;
						}
					}
				}

				// A hostile actor also takes 300 of type 2 from each Level.actors entry with
				// params[1] 6, 2 or 3 that is in state 1 and on the very first tick of its
				// animation.
				if (((Combatant) other).isHostile()) {
					int[][] boxes = other.getHitboxes();
					int count = other.getPolyCount();

					for (short s = 0; s < Level.escortCount; s++) {
						Actor missile;

						if ((missile = Level.escorts[s]) != null && 0 == missile.animFrameIndex && 0 == missile.frameTick
								&& (missile.params[1] == 6 || missile.params[1] == 2 || missile.params[1] == 3) && missile.params[0] == 1
								&& Actor.boxesOverlap(Level.escorts[s].getHitboxes(), missile.getPolyCount(), boxes, count)) {
							((Combatant) other).takeDamage(300, 2);
						}
					}
				} else if (!Level.tutorialMode && !autoPilot && facingRight && other.params[0] != 33 && other.params[1] != 15 && other.params[1] != 23
						&& other.params[0] != 1 && (other.params[1] != 6 || other.params[8] == 0) && Actor.boxesOverlap(playerBoxes, playerCount, other.getHitboxes(), other.getPolyCount())) {
					// A non-hostile actor touching the player, while it faces right under manual
					// control in an unrestricted level, costs the player 20 percent of maxHealth,
					// and the actor itself takes 200 of type 3 unless its params[1] is 28.
					applyDamage(maxHealth * 20 / 100);

					if (other.params[1] != 28) {
						((Combatant) other).takeDamage(200, 3);
					}
				}
			}
		}
	}
}

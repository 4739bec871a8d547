/*
 * Per-tick behaviour and drawing of the player tank and its two side tanks, chosen by
 * GameWorld.gameMode. In modes 0 and 5 the tank moves vertically and steers, launches projectiles,
 * and fills two 54-slot ring buffers of shots that climb the screen and are hit-tested against
 * sprites by fireShots. Mode 1 turns a heading and fires bursts, mode 3 keeps the tank inside the
 * camera unit, mode 4 measures exposure to home, and mode 6 orbits anchor. Almost all state is
 * static, so the hero, leftTank and rightTank instances share timers, score and the shot buffers;
 * the side tanks run updateAI with attr[0] as their sub-state. saveState copies StreamOpener
 * values into saved fields, and enterMode copies them back after switching mode.
 */
import javax.microedition.lcdui.Graphics;

final class PlayerTank extends Sprite {

    /**
     * Main state of the hero: 0 normal, 1 launching, 2 turning round, 50 death effect playing, 51
     * death effect done. Because the field is static, every PlayerTank instance reads the same
     * value.
     */
    static int currentState;
    static int score;
    static int kills;
    /**
     * posX at the end of the previous tick(), written as the last step of tick; pushCamera uses
     * lastX minus hero.posX as the step that undoes this tick's horizontal motion.
     */
    private static int lastX;
    static int lastY;
    /**
     * The mode that enterMode copies into GameWorld.gameMode before it places the tank.
     */
    static byte phase;
    /**
     * savedTimer, savedFacing, savedType and savedKind are copied back into timer, facingRight,
     * savedSide and score by enterMode.
     */
    static int savedTimer;
    static boolean savedFacing;
    static int savedType;
    static int savedKind;
    /**
     * Set to true by saveState once the StreamOpener snapshot has been taken.
     */
    static boolean restored;
    static int hitCount;
    static boolean canFire;
    static int savedSide;
    static int ammo;
    /**
     * One-box hit area for the mode-1 burst, created on first use and then reused so no array is
     * allocated each tick.
     */
    private static int[][] trail = null;
    static int pauseTimer;
    /**
     * Vertical speed in position units (1/1024 pixel), changed by 1331 per tick while a vertical
     * input is held and kept between -maxDrop and maxRise.
     */
    static int verticalSpeed;
    static int jumpSpeed;
    static int maxDrop;
    static int maxRise;
    /**
     * applyDamage receives 20 percent of this on wall contact in pushCamera and on body contact in
     * fireShots; for example damageScale 50 costs 10 per tick of contact.
     */
    static int damageScale;
    /**
     * Fire ranks: the shot spawn delay is 7 minus the rank, never below 1 tick, so rank 4 gives a
     * 3-tick delay and rank 7 or above gives 1.
     */
    static int rankA;
    static int rankB;
    static int cooldownTimer;
    /**
     * Four launch cooldowns, counted down once per tick in tick(): slots 0 and 1 serve the
     * facing-right launcher (46 ticks each), slots 2 and 3 the facing-left one (53 ticks each).
     */
    static int[] cooldowns;
    /**
     * Health-like value lowered by applyDamage; the hit that brings it to 0 or less starts the
     * death state 50.
     */
    static int timer;
    /**
     * Grace counter of updateRetreat: reset to 23 while the tank stays inside the camera unit and
     * counted down while it is outside; going below 0 ends the level.
     */
    static int stuckTimer;
    // ring buffers of 54 entries for the primary and the secondary shots
    static short headIndex;
    static short tailIndex;
    /**
     * Ticks left before updatePlayer may add the next pair of shots; set from the rank after each
     * shot.
     */
    static short spawnCooldown;
    static boolean[] activeFlags;
    static int[] shotXs;
    static int[] shotYs;
    static short writeIndex;
    static short readIndex;
    static boolean[] secondaryFlags;
    static int[] secondaryXs;
    static int[] secondaryYs;
    /**
     * Blocks another side-tank call for 576 ticks after one is started in updatePlayer.
     */
    static short shotTimer;
    /**
     * Started at 230 together with spawnSides; when it reaches 0, reorderSides runs exactly once.
     */
    private static short fuseTimer;
    /**
     * Lockout after launching a type-15 sprite: 53 ticks in which no new launch is accepted, and
     * the render path hides the spawner on the first of them.
     */
    static int reloadTimer;
    /**
     * Angle in degrees used with StreamOpener.cos and sin; those results are divided by 1000
     * wherever they are used, so they act as thousandths.
     */
    static int heading;
    /**
     * Length in pixels that computeSafeRadius reached towards home; render draws the mode-4 beam
     * this long.
     */
    static int orbitRadius;
    /**
     * Mode-4 countdown: computeSafeRadius sets it to 80 while home is reachable and counts it down
     * otherwise; at 0 it shows a message and drops to -1, which updateAttacking treats as the end
     * of the level.
     */
    static int alarmTimer = 0;
    /**
     * Two-entry angular interval [start, end] reused by updateAttacking; it is created on first
     * use.
     */
    private static int[] angles = null;
    static Sprite target = null;
    static Unit camera = null;
    static Unit home = null;
    static Unit anchor = null;
    static int[] slotOrderA = {3, 1, 6, 5, 2, 7, 0};
    static int[] slotOrderB = {3, 1, 6, 5, 2, 7, 0};
    static int flashTimer;
    static int blinkTimer;
    static boolean facingRight = true;
    /**
     * Set one tick after the death effect finishes; the tick that finds it set clears it and ends
     * the level, so the final effect frame is shown for one tick first.
     */
    static boolean dying;
    /**
     * -1 or 1, chosen by which of cooldowns 0 and 1 was free; shifted left by 14 it places a
     * launched sprite 16 pixels to the left or right of the hero.
     */
    private static int side;
    /**
     * Mode-1 firing state: 0 idle, 2 bursting.
     */
    static int mode;
    /**
     * Burst charge from 0 to 50, drained by one per tick while firing and refilled on every other
     * frame while idle.
     */
    static int burst;
    static byte mode2;
    static boolean frozen;
    /**
     * When true, input tests are replaced by comparing posX and scrollY with prevX and prevScroll,
     * with a dead band of 8192 units (8 pixels).
     */
    static boolean autoPilot = false;
    static int prevX;
    static int prevY;
    static int prevScroll;

    /**
     * Track animators, placed by updateTracks at the first two hit boxes of kind 1 and drawn by
     * render.
     */
    Animator leftTrack = null;
    Animator rightTrack = null;
    /**
     * Buffer returned by boundsRect; every call overwrites it, so callers must not keep the result
     * across calls.
     */
    private int[][] rectBuf = new int[1][4];

    /**
     * Delegates with 0 for the first super argument and -1 for the last.
     */
    PlayerTank(int i, int j, int x, int y) {
        this(0, i, j, x, y, -1);
    }

    PlayerTank(int k, int i, int j, int x, int y, int h) {
        super(k, i, j, x, y, h);
    }

    /**
     * Ignores negative states and the current state, so calling it again does not restart an
     * animation. Flag bit 0x400 is cleared on every real change. States 1, 2 and 50 also reset
     * hero.attr[0], the steering sub-state that steer() reads, back to neutral.
     */
    final void setState(int state) {
        if (state < 0) {
            return;
        }
        if (state == currentState) {
            return;
        }
        flags &= ~0x400;
        currentState = state;

        switch (state) {
            case 0:
                setAnim(0);
                return;
            case 1:
                setAnim(10);
                Sprite.hero.attr[0] = 0;
                return;
            case 2:
                setAnim(9);
                Sprite.hero.attr[0] = 0;
                return;
            // The death state restarts the effect animator on frame table 36 from frame 0; in game
            // mode 6 the body uses animation 17, otherwise 8.
            case 50:
                effect.anim = StreamOpener.frameTables[36];
                effect.setFrame((short) 0);
                effect.reset();
                Sprite.hero.attr[0] = 0;
                if (6 == GameWorld.gameMode) {
                    setAnim(17);
                    return;
                }
                setAnim(8);
                break;
            default:
                break;
        }
    }

    /**
     * One tick of normal play for the hero (state 0): restart request, boss-pass scoring,
     * side-tank call, launches, vertical movement, steering, the two launchers, then shot
     * spawning. Some branches return early and skip everything after them for that tick.
     */
    private void updatePlayer() {
        int deltaX;

        if (flashTimer > 0) {
            flashTimer--;
        }
        // A restart request starts a 60-tick transition whose target depends on facing, and state
        // 2 lets handleReturn flip facingRight once the turn animation ends.
        if (Sprite.restartRequested) {
            Sprite.restartRequested = false;
            StreamOpener.transitionTimer = 60;
            StreamOpener.transitionTarget = facingRight ? 128 : 129;
            setState(2);
            return;
        }
        // Boss pass check against partner box 0. The tank must be within 32 pixels horizontally of
        // partner.linked, the top of its bounds must lie inside the box's vertical span, and its x
        // must either be inside the box or have crossed it since prevPlayerX. Each tick that
        // matches adds 10 to score and lowers killCount.
        if (GameWorld.bossActive) {
            if (Sprite.partner.attr[1] == 0) {
                int xs[][] = Sprite.partner.getBoxes();
                int[] meBBox = getBounds();
                deltaX = posX - Sprite.partner.linked.posX;
                if (deltaX < 0) {
                    deltaX = -deltaX;
                }
                // The else branch keeps a pass going while attr[2] is already 1, with the vertical
                // span widened by 1024 units (1 pixel) at each end; any tick that fails both tests
                // clears attr[2].
                if (deltaX >> 10 <= 32 && meBBox[1] >= xs[0][1] && meBBox[1] < xs[0][3] && (posX <= xs[0][2] && posX >= xs[0][0] || Sprite.prevPlayerX <= xs[0][0] && posX >= xs[0][2] || posX <= xs[0][0] && Sprite.prevPlayerX >= xs[0][2])) {
                    score += 10;
                    Sprite.partner.attr[2] = 1;
                    GameWorld.killCount--;
                } else if (1 == Sprite.partner.attr[2] && deltaX >> 10 <= 32 && meBBox[1] >= xs[0][1] - 1024 && meBBox[1] <= xs[0][3] + 1024 && (posX <= xs[0][2] && posX >= xs[0][0] || Sprite.prevPlayerX <= xs[0][0] && posX >= xs[0][2] || posX <= xs[0][0] && Sprite.prevPlayerX >= xs[0][2])) {
                    score += 10;
                    Sprite.partner.attr[2] = 1;
                    GameWorld.killCount--;
                } else {
                    Sprite.partner.attr[2] = 0;
                }
            } else {
                Sprite.partner.attr[2] = 0;
            }
            // Stored after the test so that the next tick can detect a jump across the box between
            // frames.
            Sprite.prevPlayerX = posX;
        }
        if (shotTimer > 0) {
            shotTimer--;
        }
        // Input pattern used throughout: while a Controls latch is set, the isHeld test is enough;
        // otherwise justPressed is required. The latch is cleared once the press is used. The side
        // tanks are called only when not in a boss fight, shotTimer is 0, facing right, not on
        // autopilot, and in multiplayer only when ready.
        if (Controls.fire1Pressed && StreamOpener.isHeld(128L, 128L) || !Controls.fire1Pressed && StreamOpener.justPressed(128L, 128L)) {
            if (!GameWorld.bossActive) {
                if (shotTimer == 0) {
                    if (facingRight) {
                        if (!autoPilot) {
                            if (!GameWorld.multiplayer || GameWorld.ready) {
                                Controls.fire1Pressed = false;
                                if (!GameWorld.multiplayer || (GameWorld.levelFlags & 8) != 0) {
                                    GameWorld.effectCode = 153;
                                    // shotTimer blocks the next call for 576 ticks, and fuseTimer
                                    // makes reorderSides run 230 ticks from now.
                                    shotTimer = 576;
                                    fuseTimer = 230;
                                    spawnSides();
                                    Sounds.play(8218, 1);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (reloadTimer > 0) {
            reloadTimer--;
            // The second type-15 sprite appears when the elapsed ticks (53 minus reloadTimer)
            // equal half the duration of animation 0 of frame table 38; with a duration of 40 that
            // is 20 ticks after the launch, when reloadTimer reaches 33.
            if (Sprite.launched && 53 - reloadTimer == StreamOpener.frameTables[38].durationOf(0) / 2) {
                Sprite lh;
                (lh = new Sprite(15, posX, posY, 38, 4)).setAnim(0);
                lh.attr[0] = 0;
                GameWorld.addObject(lh);
                Sounds.play(8207, 1);
            }
        } else if ((Controls.jumpPressed && StreamOpener.isHeld(2L, 2L) || !Controls.jumpPressed && StreamOpener.justPressed(2L, 2L)) && !autoPilot) {
            // A new launch is read only when reloadTimer is 0, and in multiplayer only when
            // canFire is set.
            if (!GameWorld.multiplayer || canFire) {
                Controls.jumpPressed = false;
                // Facing right also enters state 1 and returns, so the rest of this tick is
                // skipped. Facing left launches without a state change and continues.
                if (facingRight) {
                    reloadTimer = 53;
                    setState(1);
                    Sprite lh;
                    (lh = new Sprite(15, posX, posY, 38, 4)).setAnim(0);
                    lh.attr[0] = 0;
                    GameWorld.addObject(lh);
                    Sprite.launched = true;
                    Sounds.play(8207, 1);
                    return;
                } else {
                    // Here Sprite.launched is set too, so the timed second sprite above also
                    // follows a facing-left launch.
                    reloadTimer = 53;
                    Sprite lh;
                    (lh = new Sprite(15, posX, posY, 38, 4)).setAnim(0);
                    lh.attr[0] = 0;
                    GameWorld.addObject(lh);
                    Sprite.launched = true;
                    Sounds.play(8207, 1);
                }
            }
        }
        // The pre-decrement makes reorderSides run on the single tick when fuseTimer goes from 1
        // to 0.
        if (fuseTimer > 0 && --fuseTimer == 0) {
            reorderSides();
        }
        // On a fresh press of mask 131076 (or, on autopilot, scrollY more than 8 pixels past
        // prevScroll) both track animators restart on frames 0 and 1 and step once.
        if (autoPilot && prevScroll + 8192 < GameWorld.scrollY || !autoPilot && StreamOpener.justPressed(131076L, 131076L)) {
            leftTrack.setFrame((short) 0);
            rightTrack.setFrame((short) 1);
            leftTrack.update();
            rightTrack.update();
        }
        if (autoPilot && prevScroll + 8192 < GameWorld.scrollY || !autoPilot && StreamOpener.isHeld(131076L, 131076L)) {
            // Speed builds up by 1331 per tick; with maxDrop 5324 the limit is reached after four
            // ticks.
            verticalSpeed -= 1331;
            if (!autoPilot || prevX + 8192 >= posX || !autoPilot && StreamOpener.isHeld(32784L, 32784L) && (!autoPilot || prevX - 8192 <= posX)
                    || !autoPilot && StreamOpener.isHeld(65600L, 65600L)) {
                // The loop frames 2 and 3 are put on only after the current track animation has
                // finished, so the start frames play out first.
                if (leftTrack.isFinished()) {
                    leftTrack.setFrame((short) 2);
                }
                if (rightTrack.isFinished()) {
                    rightTrack.setFrame((short) 3);
                }
            }
            if (verticalSpeed < -maxDrop) {
                verticalSpeed = -maxDrop;
            }
        } else if (autoPilot && prevScroll - 8192 > GameWorld.scrollY || !autoPilot && StreamOpener.isHeld(262400L, 262400L)) {
            // The opposite direction builds speed the same way up to maxRise and leaves the tracks
            // alone.
            verticalSpeed += 1331;
            if (verticalSpeed > maxRise) {
                verticalSpeed = maxRise;
            }
        } else {
            // With neither input the speed drops straight to 0; there is no slowing down.
            verticalSpeed = 0;
        }
        // The step moves scrollY and posY together, so the tank keeps its place on screen while
        // the view scrolls. Upward, scrollY must stay above 5120 (5 pixels) unless leftBounded is
        // set. Downward it must stay below the map height minus frames 0 and 1 of table 60 and the
        // tank's frame height, in position units, less 5. A step that would cross a limit is
        // skipped whole rather than cut short.
        if (verticalSpeed < 0 && (GameWorld.scrollY + verticalSpeed > 5120 || GameWorld.leftBounded) || verticalSpeed > 0 && GameWorld.scrollY + verticalSpeed < (StreamOpener.mapHeight - (StreamOpener.frameTables[60].frameHeight(0) + StreamOpener.frameTables[60].frameHeight(1)) - StreamOpener.frameTables[typeId].frameHeight(0) << 10) - 5) {
            GameWorld.scrollY += verticalSpeed;
            posY += verticalSpeed;
        }
        // steer() runs after the vertical step and sets the turn animations and track frames from
        // the horizontal input.
        steer();
        // The facing-right launcher needs fewer than 2 in GameWorld.shotsA and, in multiplayer,
        // level flag 2 and ready.
        if (!autoPilot && (Controls.switchPressed && StreamOpener.isHeld(16416L, 16416L) || !Controls.switchPressed && StreamOpener.justPressed(16416L, 16416L)) && GameWorld.shotsA < 2 && facingRight) {
            Controls.switchPressed = false;
            int slot = 0;
            if (!GameWorld.multiplayer || (GameWorld.levelFlags & 2) != 0 && GameWorld.ready) {
                // Takes the first free of cooldowns 0 and 1 and arms it for 46 ticks; slot 0 gives
                // side -1, slot 1 side 1. With both busy, slot stays 0 and nothing is launched.
                for (int i = 0; i < 2; i++) {
                    if (cooldowns[i] == 0) {
                        cooldowns[i] = 46;
                        slot = 1;
                        if (i == 0) {
                            side = -1;
                            break;
                        }
                        side = 1;
                        break;
                    }
                }
            }
            // The type-70 sprite starts 32768 units (32 pixels) below the hero and 16 pixels to
            // the chosen side; attr[6] 0 marks it as the hero's, unlike the 2 used by updateAI.
            if (slot != 0) {
                Sprite lh;
                (lh = new Sprite(70, Sprite.hero.posX + (side << 14), Sprite.hero.posY + 32768, 8, 11, 0)).setAnim(28);
                GameWorld.addObject(lh);
                lh.attr[0] = 2;
                lh.attr[6] = 0;
                lh.attr[2] = 15974;
                // The target is taken over from GameWorld.lastSprite only when that sprite's
                // attr[0] is 1; otherwise the sprite starts with no target.
                if (GameWorld.lastSprite.attr[0] == 1) {
                    lh.linked = GameWorld.lastSprite.linked;
                } else {
                    lh.linked = null;
                }
                Controls.sound = 5;
                // All ten trail points start on the same pixel, the position of part 2 of its
                // current frame in table 8 plus the animation offset, so the trail begins
                // collapsed at the launch point.
                lh.trailX = new int[1][];
                lh.trailY = new int[1][];
                lh.trailX[0] = new int[10];
                lh.trailY[0] = new int[10];
                short s1 = StreamOpener.frameTables[8].animFrames[lh.frameIndex][lh.subIndex];
                int v1 = lh.flags ^ StreamOpener.frameTables[8].animFlags[lh.frameIndex][lh.subIndex];
                short s2 = StreamOpener.frameTables[8].frameParts[s1][2];
                int v2 = StreamOpener.frameTables[8].offsetX(s2, s1, 2, v1);
                int v3 = StreamOpener.frameTables[8].offsetY(s2, s1, 2, 0, v1);
                for (int i = 0; i <= 9; i++) {
                    lh.trailX[0][i] = (lh.posX >> 10) + v2 + StreamOpener.frameTables[8].animOffsetX[lh.frameIndex][lh.subIndex];
                    lh.trailY[0][i] = (lh.posY >> 10) + v3 + StreamOpener.frameTables[8].animOffsetY[lh.frameIndex][lh.subIndex];
                }
                Sounds.play(8209, 1);
            }
        }
        // The facing-left launcher uses cooldowns 2 and 3 for 53 ticks each, needs fewer than 2 in
        // shotsB, and in multiplayer only ready.
        if (!autoPilot && (Controls.switchPressed && StreamOpener.isHeld(16416L, 16416L) || !Controls.switchPressed && StreamOpener.justPressed(16416L, 16416L)) && GameWorld.shotsB < 2 && !facingRight
                && (!GameWorld.multiplayer || GameWorld.ready)) {
            Controls.switchPressed = false;
            int j1 = 0;
            for (int k1 = 2; k1 < 4; k1++) {
                if (cooldowns[k1] == 0) {
                    cooldowns[k1] = 53;
                    j1 = 1;
                    break;
                }
            }

            if (j1 != 0) {
                Sprite lh;
                (lh = new Sprite(70, Sprite.hero.posX, Sprite.hero.posY, 8, 4, 2)).setAnim(26);
                GameWorld.addObject(lh);
                lh.attr[0] = 0;
                // attr[3] holds the launch height: hero.posY minus a quarter of viewOffset with
                // the low 10 bits cleared, so a whole pixel; viewOffset 10000 gives 2500, rounded
                // down to 2048.
                lh.attr[3] = Sprite.hero.posY - (GameWorld.viewOffset / 4 & ~0x3ff);
                lh.attr[2] = 6655;
                // flipA is set to the opposite of flipB; render uses flipB to choose between
                // frames 3 and 4 of table 32.
                GameWorld.flipA = !GameWorld.flipB;
                Sounds.play(8205, 1);
                Controls.sound = 5;
            }
        }
        if (spawnCooldown > 0) {
            spawnCooldown--;
        }
        // Shots spawn only while canShoot is set and, in multiplayer, level flag 1 is on.
        if (GameWorld.canShoot && (!GameWorld.multiplayer || (GameWorld.levelFlags & 1) != 0)) {
            // The spawner is stepped first so the muzzle anchors read below belong to the frame
            // that is drawn this tick.
            spawner.update();
            if (spawnCooldown <= 0 && (!GameWorld.multiplayer || (GameWorld.levelFlags & 1) != 0)) {
                // Each volley adds two shots, one at each of the spawner frame's anchors 0 and 1.
                for (int i = 0; i < 2; i++) {
                    short x = spawner.anim.anchorX[spawner.anim.frameAt(spawner.animIndex, spawner.frameStep)][i];
                    short y = spawner.anim.anchorY[spawner.anim.frameAt(spawner.animIndex, spawner.frameStep)][i];
                    if (facingRight) {
                        short nextSlot;
                        // The buffer counts as full when head plus 1 equals tail, so one slot
                        // stays empty and at most 53 shots are live; a shot that finds it full is
                        // dropped.
                        if ((nextSlot = (short) ((headIndex + 1) % 54)) != tailIndex) {
                            short dest = headIndex;
                            short src = (short) ((headIndex - 1 + 54) % 54);
                            // keep the buffer ordered by height: shift lower shots up one slot
                            while (dest != tailIndex && shotYs[src] > posY) {
                                shotXs[dest] = shotXs[src];
                                shotYs[dest] = shotYs[src];
                                activeFlags[dest] = activeFlags[src];
                                dest = src;
                                src = (short) ((src - 1 + 54) % 54);
                            }
                            shotXs[dest] = posX + (x << 10);
                            // The shot starts at posY, moved up by the height of frame 13 in table
                            // 17 and down by 33280 units (32.5 pixels) plus the anchor's y; the
                            // same base is used for the secondary buffer below.
                            shotYs[dest] = posY + (-StreamOpener.frameTables[17].frameHeight(13) << 10) + 33280 + (y << 10);
                            activeFlags[dest] = true;
                            headIndex = nextSlot;
                            // The delay is max(1, 7 - rankA), since facingRight is true here;
                            // rankA 2 gives 5 ticks.
                            spawnCooldown = (short) (1 >= (facingRight ? 7 - rankA : 7 - rankB) ? 1 : facingRight ? 7 - rankA : 7 - rankB);
                        }
                    } else {
                        short nextSlot;
                        // The secondary buffer just appends at writeIndex, with no reordering.
                        if ((nextSlot = (short) ((writeIndex + 1) % 54)) != readIndex) {
                            secondaryXs[writeIndex] = posX + (x << 10);
                            secondaryYs[writeIndex] = posY + (-StreamOpener.frameTables[17].frameHeight(13) << 10) + 33280 + (y << 10);
                            secondaryFlags[writeIndex] = true;
                            writeIndex = nextSlot;
                            // facingRight is false in this branch, so the delay is max(1, 7 -
                            // rankB).
                            spawnCooldown = (short) (1 >= (facingRight ? 7 - rankA : 7 - rankB) ? 1 : facingRight ? 7 - rankA : 7 - rankB);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns the hero using attr[0] as a sub-state: 0 straight, -1 and 1 the two turned poses.
     * Entering a side plays a start animation, and once it is ready a hold animation follows;
     * turning from the other side first plays the return animation. With no input the return
     * animation plays and the pose resets to 0 when ready.
     */
    private void steer() {
        // On autopilot the first branch is taken when posX is more than 8 pixels past prevX;
        // otherwise key mask 32784 is used.
        if (autoPilot && prevX + 8192 < posX || !autoPilot && StreamOpener.isHeld(32784L, 32784L)) {
            // From straight, the first tick starts the turn: animation 2, spawner frame 3, track
            // frames 4 and 5. Sprite.grabbed animation 1 is skipped on stage 9.
            if (attr[0] == 0) {
                if (9 != GameWorld.currentStage) {
                    Sprite.grabbed.setAnim(1);
                }
                attr[0] = -1;
                setAnim(2);
                spawner.setFrame((short) 3);
                leftTrack.setFrame((short) 4);
                rightTrack.setFrame((short) 5);
                pauseTimer = 1331;
                return;
            }
            // While already turned and the start animation is done, switch to the hold animation 6
            // with its spawner and track frames.
            if (attr[0] == -1) {
                if (isReady()) {
                    setAnim(6);
                    spawner.setFrame((short) 7);
                    leftTrack.setFrame((short) 12);
                    rightTrack.setFrame((short) 13);
                    return;
                }
            } else if (attr[0] == 1) {
                // Coming from the other side, the return animation 5 plays first, and only when it
                // is ready does the turn to -1 begin.
                setAnim(5);
                leftTrack.setFrame((short) 10);
                rightTrack.setFrame((short) 11);
                if (isReady()) {
                    if (9 != GameWorld.currentStage) {
                        Sprite.grabbed.setAnim(1);
                    }
                    attr[0] = -1;
                    setAnim(2);
                    spawner.setFrame((short) 3);
                    leftTrack.setFrame((short) 4);
                    rightTrack.setFrame((short) 5);
                    pauseTimer = 1331;
                    return;
                }
            }
        } else if (autoPilot && prevX - 8192 > posX || !autoPilot && StreamOpener.isHeld(65600L, 65600L)) {
            // Mirror of the branch above for key mask 65600: sub-state 1, start animation 3, hold
            // animation 7, return animation 4.
            if (attr[0] == 0) {
                if (9 != GameWorld.currentStage) {
                    Sprite.grabbed.setAnim(1);
                }
                attr[0] = 1;
                spawner.setFrame((short) 4);
                leftTrack.setFrame((short) 6);
                rightTrack.setFrame((short) 7);
                setAnim(3);
                pauseTimer = 1331;
                return;
            }
            if (attr[0] == 1) {
                if (isReady()) {
                    setAnim(7);
                    spawner.setFrame((short) 8);
                    leftTrack.setFrame((short) 14);
                    rightTrack.setFrame((short) 15);
                    return;
                }
            } else if (attr[0] == -1) {
                setAnim(4);
                leftTrack.setFrame((short) 8);
                rightTrack.setFrame((short) 9);
                if (isReady()) {
                    if (9 != GameWorld.currentStage) {
                        Sprite.grabbed.setAnim(1);
                    }
                    attr[0] = 1;
                    setAnim(3);
                    spawner.setFrame((short) 4);
                    leftTrack.setFrame((short) 6);
                    rightTrack.setFrame((short) 7);
                    pauseTimer = 1331;
                    return;
                }
            }
        } else {
            // No horizontal input: play the return animation for the current side.
            if (attr[0] == -1) {
                spawner.setFrame((short) 5);
                setAnim(4);
                leftTrack.setFrame((short) 8);
                rightTrack.setFrame((short) 9);
            } else if (attr[0] == 1) {
                spawner.setFrame((short) 6);
                setAnim(5);
                leftTrack.setFrame((short) 10);
                rightTrack.setFrame((short) 11);
            }
            // When the animation is ready the pose resets to 0, which also runs every tick while
            // already straight. The tracks go to idle frame 16 only when no vertical input is
            // active and their current animation has finished.
            if (isReady()) {
                attr[0] = 0;
                setAnim(0);
                Sprite.grabbed.setAnim(0);
                spawner.setFrame((short) 2);
                if ((!autoPilot || prevScroll + 8192 >= GameWorld.scrollY) && (autoPilot || !StreamOpener.isHeld(131076L, 131076L))) {
                    if (leftTrack.isFinished()) {
                        leftTrack.setFrame((short) 16);
                    }
                    if (rightTrack.isFinished()) {
                        rightTrack.setFrame((short) 16);
                    }
                }
            }
        }
    }

    /**
     * Per-frame update, chosen by GameWorld.gameMode. In modes 0 and 5 it runs the state handler,
     * moves both shot buffers, runs fireShots, checks the launched sprites in GameWorld.enemies,
     * and keeps Sprite.grabbed attached. lastX is recorded last, for use by pushCamera on the next
     * tick.
     */
    final void tick() {
        switch (GameWorld.gameMode) {
            case 0:
            case 5: {
                PlayerTank lf = this;
                // The level timer counts down here; once it goes below 0, timerRunning is cleared
                // so levelEnding is set only once.
                if (GameWorld.timerRunning && --GameWorld.timerValue < 0) {
                    GameWorld.timerRunning = false;
                    GameWorld.levelEnding = true;
                }
                // The launch cooldowns run down here rather than in updatePlayer, so they keep
                // counting while the hero is launching, turning or dying.
                for (int i1 = 0; i1 < 4; i1++) {
                    if (cooldowns[i1] > 0) {
                        cooldowns[i1]--;
                    }
                }
                // The labelled block lets the death exit skip shot movement, collisions and
                // pushCamera while alignBase below still runs.
                update: {
                    switch (currentState) {
                        case 0:
                            lf.updatePlayer();
                            break;
                        case 1:
                            // In the launching state only the tracks follow the body; the state
                            // ends when the animation is ready, and a boss-pass contact is
                            // cleared.
                            lf.updateTracks();
                            if (lf.isReady()) {
                                lf.setState(0);
                            }
                            if (GameWorld.bossActive) {
                                Sprite.partner.attr[2] = 0;
                            }
                            break;
                        case 2:
                            lf.handleReturn();
                            break;
                        // Falls through on purpose, so the tick that moves to 51 also places and
                        // steps the effect.
                        case 50:
                            if (lf.isReady()) {
                                lf.setState(51);
                            }
                        case 51:
                            lf.effect.setPosition(lf.posX - GameWorld.cameraX >> 10, lf.posY - GameWorld.cameraY >> 10);
                            lf.effect.update();
                            // The tick after the effect finishes ends the level, opens menu 9,
                            // plays cue 116 and sets nextScreen 4, then leaves the block.
                            if (dying) {
                                dying = false;
                                GameWorld.endLevel();
                                GameController.enterMenu(9);
                                StreamOpener.playCue(116);
                                StreamOpener.nextScreen = 4;
                                break update;
                            }
                            if (lf.effect.isFinished()) {
                                dying = true;
                            }
                            break;
                        default:
                            break;
                    }
                    // Primary shots rise 33280 units (32.5 pixels) per tick. Any shot above the
                    // camera top minus the height of frame 13 of table 17 moves the tail past
                    // itself, which drops every older entry as well.
                    if (headIndex != tailIndex) {
                        for (short l = tailIndex; l != headIndex; l = (short) ((l + 1) % 54)) {
                            shotYs[l] -= 33280;
                            if (shotYs[l] < GameWorld.cameraY - (StreamOpener.frameTables[17].frameHeights[13] << 10)) {
                                tailIndex = (short) ((l + 1) % 54);
                            }
                        }
                    }
                    // Secondary shots are moved here and again after fireShots, so they rise 66560
                    // units (65 pixels) per tick, and only the second pass tests walls.
                    if (writeIndex != readIndex) {
                        for (short l = readIndex; l != writeIndex; l = (short) ((l + 1) % 54)) {
                            secondaryYs[l] -= 33280;
                            if (secondaryYs[l] < GameWorld.cameraY - (StreamOpener.frameTables[17].frameHeights[13] << 10)) {
                                readIndex = (short) ((l + 1) % 54);
                            }
                        }
                    }
                    // Collision of both buffers against the sprite list; it runs between the two
                    // secondary moves.
                    fireShots();
                    if (writeIndex != readIndex) {
                        for (short l = readIndex; l != writeIndex; l = (short) ((l + 1) % 54)) {
                            secondaryYs[l] -= 33280;
                            if (secondaryYs[l] < GameWorld.cameraY - (StreamOpener.frameTables[17].frameHeights[13] << 10)) {
                                readIndex = (short) ((l + 1) % 54);
                            }
                            // A secondary shot is switched off when tile type 1 lies at its point
                            // or 16 or 32 pixels above it. Its slot stays in the buffer until the
                            // tail passes it.
                            if (secondaryFlags[l] && (1 == GameWorld.getTileType(secondaryXs[l] >> 10, secondaryYs[l] >> 10)
                                    || 1 == GameWorld.getTileType(secondaryXs[l] >> 10, secondaryYs[l] - 16384 >> 10)
                                    || 1 == GameWorld.getTileType(secondaryXs[l] >> 10, secondaryYs[l] - 32768 >> 10))) {
                                secondaryFlags[l] = false;
                            }
                        }
                    }
                    // Checks the first ten GameWorld.enemies: those with attr[1] 0 or 1, a target
                    // in linked, and attr[0] not yet 1. Touching the target's guard stops the
                    // sprite without damage; touching the target deals 1000 of kind 1 and clears
                    // the link. Contact with a target whose attr[1] is 28 does nothing for a
                    // sprite with attr[6] 2, which updateAI sets on its launches.
                    for (int i2 = 0; i2 < 10; i2++) {
                        if (GameWorld.enemies[i2] != null && (0 == GameWorld.enemies[i2].attr[1] || 1 == GameWorld.enemies[i2].attr[1]) && GameWorld.enemies[i2].linked != null && 1 != GameWorld.enemies[i2].attr[0]) {
                            int xs[][] = GameWorld.enemies[i2].getBoxes();
                            int cnt = GameWorld.enemies[i2].boxCount();
                            // Either outcome turns the sprite into type 35 with animation 1 from
                            // its first frame, disables it and calls onHit, and attr[0] 1 keeps it
                            // out of this check from then on.
                            if (null != ((Unit) GameWorld.enemies[i2].linked).guard && Sprite.overlaps(((Unit) GameWorld.enemies[i2].linked).guard.getBoxes(), ((Unit) GameWorld.enemies[i2].linked).guard.boxCount(), xs, cnt)) {
                                GameWorld.enemies[i2].attr[0] = 1;
                                GameWorld.enemies[i2].typeId = 35;
                                GameWorld.enemies[i2].setAnim(1);
                                GameWorld.enemies[i2].subIndex = 0;
                                GameWorld.enemies[i2].subIndex = 0;
                                GameWorld.enemies[i2].subFrame = 0;
                                GameWorld.enemies[i2].enabled = false;
                                GameWorld.enemies[i2].onHit();
                            } else if (Sprite.overlaps(xs, cnt, GameWorld.enemies[i2].linked.getBoxes(), GameWorld.enemies[i2].linked.boxCount())
                                    && (28 != GameWorld.enemies[i2].linked.attr[1] || 2 != GameWorld.enemies[i2].attr[6])) {
                                ((Unit) GameWorld.enemies[i2].linked).damage(1000, 1);
                                GameWorld.enemies[i2].linked = null;
                                GameWorld.enemies[i2].attr[0] = 1;
                                GameWorld.enemies[i2].typeId = 35;
                                GameWorld.enemies[i2].setAnim(1);
                                GameWorld.enemies[i2].subIndex = 0;
                                GameWorld.enemies[i2].subIndex = 0;
                                GameWorld.enemies[i2].subFrame = 0;
                                GameWorld.enemies[i2].enabled = false;
                                GameWorld.enemies[i2].onHit();
                            }
                        }
                    }
                    // Pushes the tank back out of walls; it acts only when facing left and not
                    // turning.
                    lf.pushCamera();
                }
                // Runs even after the death exit so Sprite.grabbed is released in states 50 and
                // 51.
                alignBase();
                break;
            }
            // Mode 1: the tank turns a heading and either fires continuous bursts (inputMode 1) or
            // single volleys.
            case 1: {
                Sprite lh = this;
                // In inputMode 1, an idle mode counts the cooldown down, and a firing mode
                // animates the reticle, looping back to frame 1.
                if (GameWorld.inputMode == 1) {
                    if (mode == 0) {
                        if (cooldownTimer > 0) {
                            cooldownTimer--;
                        }
                    } else {
                        Sprite.reticle.update();
                        if (Sprite.reticle.isFinished()) {
                            Sprite.reticle.setFrame((short) 1);
                        }
                    }
                }
                // The heading changes by 6 degrees per tick and is wrapped back into range.
                if (StreamOpener.isHeld(65600L, 65600L)) {
                    heading -= 6;
                    if (heading < 0) {
                        heading += 360;
                    }
                }
                if (StreamOpener.isHeld(32784L, 32784L)) {
                    heading += 6;
                    if (heading > 360) {
                        heading -= 360;
                    }
                }
                if (GameWorld.inputMode == 1) {
                    // A burst starts only with the cooldown at 0, ammo not 0 and frameCounter not
                    // past timeLimit; it restarts the reticle and spawner and sets a 7-tick
                    // cooldown.
                    if (StreamOpener.isHeld(16416L, 16416L) && cooldownTimer == 0 && ammo != 0 && GameWorld.frameCounter <= GameWorld.timeLimit) {
                        if (GameWorld.inputMode == 1) {
                            Sprite.reticle.setFrame((short) 0);
                            Sprite.reticle.reset();
                            lh.spawner.reset();
                            mode = 2;
                            cooldownTimer = 7;
                        }
                    } else if (ammo == 0 || GameWorld.frameCounter >= GameWorld.timeLimit) {
                        // Running out of ammo or time stops the burst even while the key is held.
                        mode = 0;
                    }
                } else {
                    // Other input mode: one volley per fresh press of mask 16416.
                    if (cooldownTimer > 0) {
                        cooldownTimer--;
                    }
                    // The press check needs cooldownTimer to be exactly 0. The -7 set below is not
                    // counted down by the line above, which only lowers positive values, so no
                    // further volley fires while it stays negative.
                    if (StreamOpener.justPressed(16416L, 16416L) && cooldownTimer == 0) {
                        // j2 and k2 are the height and width of frame 0 of table 1, in position
                        // units. The volley is a type-3 sprite at the hero, kept in
                        // Sprite.lastSpawn, and three type-2 sprites starting at mapPixelHeight.
                        // One is level with the hero's x; two sit 3/5 of the width to each side
                        // and 5/3 of the height lower; a 20-pixel width gives 12 pixels. Each gets
                        // hero.posY in attr[1].
                        int j2 = StreamOpener.frameTables[1].frameHeights[0] << 10;
                        int k2 = StreamOpener.frameTables[1].frameWidths[0] << 10;
                        cooldownTimer = -7;
                        Sprite lh1;
                        GameWorld.addObject(lh1 = new Sprite(3, Sprite.hero.posX, Sprite.hero.posY, 33, 4));
                        Sprite.lastSpawn = lh1;

                        Sprite lh9;
                        (lh9 = new Sprite(2, Sprite.hero.posX, GameWorld.mapPixelHeight, 1, 20)).setAnim(0);
                        lh9.attr[0] = 0;
                        lh9.attr[1] = Sprite.hero.posY;
                        lh9.attr[2] = 3;
                        GameWorld.addObject(lh9);

                        Sprite lh8;
                        (lh8 = new Sprite(2, Sprite.hero.posX - k2 * 3 / 5, GameWorld.mapPixelHeight + j2 * 5 / 3, 1, 20)).setAnim(0);
                        lh8.attr[0] = 0;
                        lh8.attr[1] = Sprite.hero.posY;
                        lh8.attr[2] = 3;
                        GameWorld.addObject(lh8);

                        Sprite lh7;
                        (lh7 = new Sprite(2, Sprite.hero.posX + k2 * 3 / 5, GameWorld.mapPixelHeight + j2 * 5 / 3, 1, 20)).setAnim(0);
                        lh7.attr[0] = 0;
                        lh7.attr[1] = Sprite.hero.posY;
                        lh7.attr[2] = 3;
                        GameWorld.addObject(lh7);
                    }
                }
                if (GameWorld.inputMode == 1) {
                    // The spawner is drawn at the tank's screen position, in pixels after the
                    // shift by 10.
                    lh.spawner.setPosition(lh.posX - GameWorld.cameraX >> 10, lh.posY - GameWorld.cameraY >> 10);
                    lh.spawner.update();
                    // With frameCounter % 2 adding 0 or 1, an empty charge refills in about 100
                    // ticks and a full one lasts 50 ticks of firing.
                    if (mode != 0) {
                        burst -= 1;
                        if (burst < 0) {
                            burst = 0;
                        }
                    } else {
                        burst += GameWorld.frameCounter % 2;
                        if (burst > 50) {
                            burst = 50;
                        }
                    }
                    // The burst ends when the key is released or the charge is used up.
                    if (2 == mode && (!StreamOpener.isHeld(16416L, 16416L) || burst <= 0)) {
                        mode = 0;
                    }
                }
                if (GameWorld.inputMode == 1) {
                    Sprite lh1 = lh;
                    if (2 == mode) {
                        // The burst hit box spans 20 units either side of the tank, in the same
                        // scale as posX. Every kind-50 object it overlaps takes 195 damage of kind
                        // 4 each tick of the burst.
                        if (trail == null) {
                            trail = new int[1][5];
                        }
                        trail[0][0] = lh1.posX - 20;
                        trail[0][1] = lh1.posY - 20;
                        trail[0][2] = lh1.posX + 20;
                        trail[0][3] = lh1.posY + 20;
                        for (int i1 = 0; i1 < GameWorld.objectCount; i1++) {
                            Sprite lh2;
                            if ((lh2 = GameWorld.objects[i1]) != null && 50 == lh2.kind) {
                                int xs[][] = lh2.getBoxes();
                                int cnt = lh2.boxCount();
                                if (Sprite.overlaps(trail, 1, xs, cnt)) {
                                    ((Unit) lh2).damage(195, 4);
                                }
                            }
                        }
                    }
                    // inputMode 1 leaves here, so fireShots runs in mode 1 only for the other
                    // input mode.
                    break;
                }
                fireShots();
                break;
            }
            case 3:
                // Mode 3 has its own movement and the camera containment check.
                updateRetreat();
                break;
            case 4:
                // alignBase also runs in mode 4, so Sprite.grabbed follows the hero there too.
                updateAttacking();
                alignBase();
                break;
            case 6:
                // Mode 6 orbits anchor.
                updateFollower();
                break;
            default:
                break;
        }
        // Recorded after every mode's update so pushCamera on the next tick can undo that tick's
        // motion.
        lastX = posX;
    }

    /**
     * Keeps Sprite.grabbed under the hero: 70 pixels (71680) below when facing right, 60 pixels
     * (61440) when facing left. During a turn the offset moves linearly between the two over the
     * animation. In the death states grabbed is released and cleared, so later calls return at
     * once.
     */
    final void alignBase() {
        if (Sprite.grabbed == null) {
            return;
        }
        switch (currentState) {
            case 2: {
                FrameTable lg1 = StreamOpener.frameTables[Sprite.hero.typeId];
                short frame = this.frameIndex;
                FrameTable lg = lg1;

                int i = 0;
                // The total length of the hero's current animation is the sum of its frame
                // durations in the hero's frame table; animTime over that total is the fraction of
                // the turn done.
                for (int i1 = 0; i1 < lg.frameCount[frame]; i1++) {
                    i += lg.frameDurations[frame][i1];
                }
                int j = i;

                // Facing right the offset falls from 70 toward 60 pixels; halfway through, 71680 -
                // 5120 = 66560, which is 65 pixels. Facing left it rises from 60 toward 70. The x
                // offset is always 0.
                if (facingRight) {
                    Sprite.grabbed.posX = Sprite.hero.posX + 0 * Sprite.hero.animTime / j;
                    Sprite.grabbed.posY = Sprite.hero.posY + 71680 + -10240 * Sprite.hero.animTime / j;
                    break;
                }
                Sprite.grabbed.posX = Sprite.hero.posX + 0 * Sprite.hero.animTime / j;
                Sprite.grabbed.posY = Sprite.hero.posY + 61440 + 10240 * Sprite.hero.animTime / j;
                break;
            }
            // In the death states grabbed is marked released and dropped; the early return skips
            // making it visible.
            case 50:
            case 51:
                Sprite.grabbed.released = true;
                Sprite.grabbed = null;
                return;
            default:
                if (facingRight) {
                    Sprite.grabbed.posX = Sprite.hero.posX;
                    Sprite.grabbed.posY = Sprite.hero.posY + 71680;
                    break;
                }
                Sprite.grabbed.posX = Sprite.hero.posX;
                Sprite.grabbed.posY = Sprite.hero.posY + 61440;
                break;
        }
        Sprite.grabbed.visible = true;
    }

    /**
     * Mode 6: the tank circles anchor at 128 pixels (131072 units), turns with input, and feeds
     * one shot per tick into the primary buffer. The shots then home on anchor and are absorbed or
     * deal damage when they reach it. The death states mirror those in tick().
     */
    private void updateFollower() {
        switch (currentState) {
            // Falls through so the effect is placed and stepped on the tick that moves to 51.
            case 50:
                if (isReady()) {
                    setState(51);
                }
            case 51:
                effect.setPosition(posX - GameWorld.cameraX >> 10, posY - GameWorld.cameraY >> 10);
                effect.update();
                if (dying) {
                    dying = false;
                    GameWorld.endLevel();
                    GameController.enterMenu(9);
                    StreamOpener.playCue(116);
                    StreamOpener.nextScreen = 4;
                    return;
                }
                if (effect.isFinished()) {
                    dying = true;
                }
                break;
            default: {
                // Frame 0 is the entry pose: a frozen start restarts its animation once, and
                // animation 13 follows when it is ready. The tank keeps to its circle meanwhile
                // without reading input.
                if (this.frameIndex == 0) {
                    if (frozen) {
                        frozen = false;
                        this.subIndex = 0;
                        this.subFrame = 0;
                    } else if (isReady()) {
                        setAnim(13);
                    }

                    // cos and sin are scaled by 1000, so heading 90 puts the tank straight along
                    // the sine axis, 128 pixels from anchor.
                    posX = anchor.posX + 131072 * StreamOpener.cos(heading) / 1000;
                    posY = anchor.posY + 131072 * StreamOpener.sin(heading) / 1000;
                    return;
                }
                if (flashTimer > 0) {
                    flashTimer--;
                }
                // Launching works like in updatePlayer but with no state change and no timed
                // second sprite.
                if (reloadTimer > 0) {
                    reloadTimer--;
                } else if ((Controls.jumpPressed && StreamOpener.isHeld(2L, 2L) || !Controls.jumpPressed && StreamOpener.justPressed(2L, 2L)) && !frozen && !autoPilot) {
                    Controls.jumpPressed = false;
                    reloadTimer = 53;
                    Sprite lh;
                    (lh = new Sprite(15, posX, posY, 38, 4)).setAnim(0);
                    lh.attr[0] = 0;
                    GameWorld.addObject(lh);
                    Sounds.play(8207, 1);
                }

                // Turning is 3 degrees per tick, and attr[0] keeps the direction. With no input
                // the tank keeps turning that way until the heading lies within 3 degrees of a
                // multiple of 22.5. For 47, 47*10/225 = 2 and 2*225/10 = 45, inside (44, 50), so
                // it stops; for 50 the 45 is outside (47, 53), so it keeps turning.
                if (StreamOpener.isHeld(32784L, 32784L) && !frozen) {
                    attr[0] = 1;
                    heading = (heading + 3) % 360;
                } else if (StreamOpener.isHeld(65600L, 65600L) && !frozen) {
                    attr[0] = -1;
                    heading = (heading - 3 + 360) % 360;
                } else if (heading * 10 / 225 * 225 / 10 > heading - 3 && heading * 10 / 225 * 225 / 10 < heading + 3) {
                    attr[0] = 0;
                } else {
                    heading = (heading + 3 * attr[0] + 360) % 360;
                }
                // Picks one of 16 direction animations: 1 plus ((180 + heading) mod 360) in
                // 22.5-degree steps; heading 90 gives 270*10/225 = 12, so animation 13.
                setAnim(1 + (180 + heading) % 360 * 10 / 225);
                posX = anchor.posX + 131072 * StreamOpener.cos(heading) / 1000;
                posY = anchor.posY + 131072 * StreamOpener.sin(heading) / 1000;

                short nextSlot;
                // No shot is added while anchor.attr[0] is 34, 1 or 33, or when the buffer is
                // full.
                if (34 != anchor.attr[0] && 1 != anchor.attr[0] && 33 != anchor.attr[0] && (nextSlot = (short) ((headIndex + 1) % 54)) != tailIndex) {
                    // The shot starts at the top-left corner of the first hit box of kind 10, or
                    // of the bounds when no such box exists.
                    int xs[][] = this.getBoxes();
                    int[] bounds = this.getBounds();
                    for (int i2 = 0; i2 < this.boxCount(); i2++) {
                        if (xs[i2][4] == 10) {
                            bounds = xs[i2];
                            break;
                        }
                    }
                    shotXs[headIndex] = bounds[0];
                    shotYs[headIndex] = bounds[1];
                    activeFlags[headIndex] = true;
                    headIndex = nextSlot;
                }
                break;
            }
        }
        // anchor.attr[10] snapped down to a multiple of 22.5 degrees; it is the centre of anchor's
        // 240-degree guard.
        int l = anchor.attr[10] * 10 / 225 * 225 / 10;
        if (headIndex != tailIndex) {
            for (short short1 = tailIndex; short1 != headIndex; short1 = (short) ((short1 + 1) % 54)) {
                // Spent shots at the tail are skipped by moving the tail forward, so the buffer
                // shrinks only from its old end.
                if (short1 == tailIndex && !activeFlags[short1]) {
                    tailIndex = (short) ((short1 + 1) % 54);
                } else {
                    // k is the angle from the shot to anchor; the shot moves 19968 units (19.5
                    // pixels) along it each tick.
                    int k = StreamOpener.angleOf(anchor.posX - shotXs[short1] >> 10, anchor.posY - shotYs[short1] >> 10);
                    shotXs[short1] += 19968 * StreamOpener.cos(k) / 1000;
                    shotYs[short1] += 19968 * StreamOpener.sin(k) / 1000;
                    // i1 is the opposite angle, the side of anchor the shot comes from, and j1..k1
                    // is the guard from l-120 to l+120.
                    int i1 = (k + 180) % 360;
                    int j1 = l - 120;
                    int k1 = l + 120;
                    int[] ai1 = anchor.getBounds();
                    // A wall tile, or an approach angle from 73 to 113 degrees, switches the shot
                    // off without any effect on anchor.
                    if (1 != GameWorld.getTileType(shotXs[short1] >> 10, shotYs[short1] >> 10) && (i1 >= 114 || i1 <= 72)) {
                        // The guard test also tries i1 plus and minus 360 so it works across 0;
                        // with l = 0 the guard is (-120, 120), and i1 = 300 passes as -60. A
                        // guarded shot inside anchor's bounds is only absorbed.
                        if ((i1 < k1 && i1 > j1 || i1 + 360 < k1 && i1 + 360 > j1 || i1 - 360 < k1 && i1 - 360 > j1) && shotXs[short1] > ai1[0] && shotYs[short1] > ai1[1] && shotXs[short1] < ai1[2] && shotYs[short1] < ai1[3]) {
                            activeFlags[short1] = false;
                        } else if (shotXs[short1] > ai1[0] && shotYs[short1] > ai1[1] && shotXs[short1] < ai1[2] && shotYs[short1] < ai1[3]) {
                            // An unguarded shot inside the bounds deals 10 damage of kind 5 to
                            // anchor.
                            activeFlags[short1] = false;
                            anchor.damage(10, 5);
                        }
                    } else {
                        activeFlags[short1] = false;
                    }
                }
            }
        }
    }

    /**
     * Mode 4: the tank moves vertically without scrolling and steers. It takes 25 damage per tick
     * while inside home's arc and range, then measures how far it can see toward home. The level
     * ends when alarmTimer goes negative.
     */
    private void updateAttacking() {
        switch (currentState) {
            case 2:
                this.handleReturn();
                return;
            case 50:
                if (isReady()) {
                    setState(51);
                }
            case 51:
                this.effect.setPosition(this.posX - GameWorld.cameraX >> 10, this.posY - GameWorld.cameraY >> 10);
                this.effect.update();
                if (dying) {
                    dying = false;
                    GameWorld.endLevel();
                    GameController.enterMenu(9);
                    StreamOpener.playCue(116);
                    StreamOpener.nextScreen = 4;
                    return;
                }
                if (this.effect.isFinished()) {
                    dying = true;
                    return;
                }
                break;
            default: {
                if (flashTimer > 0) {
                    flashTimer--;
                }
                // The level end here does not return, so the rest of this tick still runs.
                if (alarmTimer < 0) {
                    GameWorld.endLevel();
                    GameController.enterMenu(9);
                    StreamOpener.playCue(116);
                    StreamOpener.nextScreen = 4;
                }
                // A restart request starts the same turn as in updatePlayer and returns.
                if (Sprite.restartRequested) {
                    Sprite.restartRequested = false;
                    StreamOpener.transitionTimer = 60;
                    StreamOpener.transitionTarget = facingRight ? 128 : 129;
                    setState(2);
                    return;
                }
                if (autoPilot && prevScroll + 8192 < GameWorld.scrollY || !autoPilot && StreamOpener.isHeld(131076L, 131076L)) {
                    verticalSpeed -= 1331;
                    if (verticalSpeed < -maxDrop) {
                        verticalSpeed = -maxDrop;
                    }
                } else if (autoPilot && prevScroll - 8192 > GameWorld.scrollY || !autoPilot && StreamOpener.isHeld(262400L, 262400L)) {
                    verticalSpeed += 1331;
                    if (verticalSpeed > maxRise) {
                        verticalSpeed = maxRise;
                    }
                } else {
                    verticalSpeed = 0;
                }
                // Unlike mode 0 the tank itself moves, not scrollY; only the bottom is limited,
                // keeping the sprite's lower edge plus 16 pixels inside mapPixelHeight.
                posY += verticalSpeed;
                if (GameWorld.mapPixelHeight < posY + (StreamOpener.frameTables[typeId].spriteHeight(frameIndex, subIndex) + 16 << 10)) {
                    posY = GameWorld.mapPixelHeight - (StreamOpener.frameTables[typeId].spriteHeight(frameIndex, subIndex) + 16 << 10);
                }
                steer();
                // Mode 4 steps the world objects from here.
                GameWorld.updateObjects();
                Sprite lh3 = home;

                // angular span of this tank's boxes as seen from home, or null when home lies inside one
                boolean flag1 = false;
                // i records which side of 0 degrees the first interval starts on (-1 below 90, 1
                // above 270, else 0), so later intervals can be moved next to it.
                int i = 0;
                int ai1[][] = getBoxes();
                int j = boxCount();

                // Created once and reused; ai2 points at it unless home turns out to lie inside a
                // box.
                if (angles == null) {
                    angles = new int[2];
                }
                int ai2[] = angles;
                // For each box of kind 0, i2 and j2 are the angles from home to the two corners
                // that bound the box as seen from home, picked by where the box lies relative to
                // home.
                for (int l1 = 0; l1 < j; l1++) {
                    boolean flag2 = false;
                    int i2;
                    int j2;
                    if (ai1[l1][4] != 0) {
                        continue;
                    }
                    if (ai1[l1][0] > lh3.posX) {
                        if (ai1[l1][1] > lh3.posY) {
                            i2 = Unit.angleTo(lh3.posX, lh3.posY, ai1[l1][2], ai1[l1][1]);
                            j2 = Unit.angleTo(lh3.posX, lh3.posY, ai1[l1][0], ai1[l1][3]);
                        } else if (ai1[l1][3] >= lh3.posY && ai1[l1][1] != lh3.posY) {
                            // When the box straddles home's y on the right, the interval crosses 0
                            // degrees, so its end gets 360 added to stay above its start.
                            i2 = Unit.angleTo(lh3.posX, lh3.posY, ai1[l1][0], ai1[l1][1]);
                            j2 = Unit.angleTo(lh3.posX, lh3.posY, ai1[l1][0], ai1[l1][3]) + 360;
                        } else {
                            i2 = Unit.angleTo(lh3.posX, lh3.posY, ai1[l1][0], ai1[l1][1]);
                            j2 = Unit.angleTo(lh3.posX, lh3.posY, ai1[l1][2], ai1[l1][3]);
                        }
                    } else if (ai1[l1][2] < lh3.posX) {
                        if (ai1[l1][1] > lh3.posY) {
                            i2 = Unit.angleTo(lh3.posX, lh3.posY, ai1[l1][2], ai1[l1][3]);
                            j2 = Unit.angleTo(lh3.posX, lh3.posY, ai1[l1][0], ai1[l1][1]);
                        } else if (ai1[l1][3] < lh3.posY) {
                            i2 = Unit.angleTo(lh3.posX, lh3.posY, ai1[l1][0], ai1[l1][3]);
                            j2 = Unit.angleTo(lh3.posX, lh3.posY, ai1[l1][2], ai1[l1][1]);
                        } else {
                            i2 = Unit.angleTo(lh3.posX, lh3.posY, ai1[l1][2], ai1[l1][3]);
                            j2 = Unit.angleTo(lh3.posX, lh3.posY, ai1[l1][2], ai1[l1][1]);
                        }
                    } else if (ai1[l1][1] > lh3.posY) {
                        i2 = Unit.angleTo(lh3.posX, lh3.posY, ai1[l1][2], ai1[l1][1]);
                        j2 = Unit.angleTo(lh3.posX, lh3.posY, ai1[l1][0], ai1[l1][1]);
                    } else {
                        // A box that covers home's position leaves no interval; ai2 becomes null
                        // and the tank counts as fully exposed.
                        if (ai1[l1][3] >= lh3.posY) {
                            ai2 = null;
                            break;
                        }
                        i2 = Unit.angleTo(lh3.posX, lh3.posY, ai1[l1][0], ai1[l1][3]);
                        j2 = Unit.angleTo(lh3.posX, lh3.posY, ai1[l1][2], ai1[l1][3]);
                    }

                    // The first box seeds the interval; later boxes are moved by 360 toward the
                    // first one's side and widen it. If the first starts at 350 (i = 1), a later
                    // start of 10 becomes 370.
                    if (!flag1) {
                        flag1 = true;
                        flag2 = true;
                    }
                    if (!flag2) {
                        switch (i) {
                            case -1:
                                if (i2 > 270) {
                                    i2 -= 360;
                                    j2 -= 360;
                                }
                                break;
                            case 1:
                                if (i2 < 90) {
                                    i2 += 360;
                                    j2 += 360;
                                }
                                break;
                            default:
                                break;
                        }
                        if (i2 < angles[0]) {
                            angles[0] = i2;
                        }
                        if (j2 > angles[1]) {
                            angles[1] = j2;
                        }
                    } else {
                        i = 0;
                        if (i2 < 90) {
                            i = -1;
                        } else if (i2 > 270) {
                            i = 1;
                        }
                        angles[0] = i2;
                        angles[1] = j2;
                    }
                }

                // home.attr[8] is a single direction, used as both ends and unwrapped the same way
                // as the interval before the inArc test.
                if (ai2 != null) {
                    int byte0 = 0;

                    if (ai2[0] < 90) {
                        byte0 = -1;
                    } else if (ai2[0] > 270) {
                        byte0 = 1;
                    }
                    int k1 = home.attr[8];
                    int j1 = home.attr[8];

                    if (-1 == byte0 && k1 > 270) {
                        k1 -= 360;
                        j1 -= 360;
                    } else if (1 == byte0 && k1 < 90) {
                        k1 += 360;
                        j1 += 360;
                    }
                    // Damage needs both: the direction falls in the tank's interval and
                    // distanceToHome is within home.attr[14] pixels.
                    if (Sprite.inArc(k1, j1, ai2[0], ai2[1]) && distanceToHome() <= home.attr[14]) {
                        applyDamage(25);
                    }
                } else {
                    // With home inside a box the damage applies with no angle or range test.
                    applyDamage(25);
                }
                pushCamera();
                // Runs last, after pushCamera may have moved the hero.
                computeSafeRadius();
                break;
            }
        }
    }

    /**
     * Walks from the tank toward the centre of home's bounds in 16-pixel steps along three rays,
     * at the direct angle and 10 degrees either side. The walk stops on reaching home, on a wall
     * on the middle ray, or when any ray leaves the visible area; the last step becomes
     * orbitRadius. Only reaching home refreshes alarmTimer.
     */
    private void computeSafeRadius() {
        boolean flag = false;
        orbitRadius = 0;
        int i = 16;

        int[] ai2 = home.getBounds();
        int k = StreamOpener.angleOf((ai2[0] + ai2[2]) / 2 - posX >> 10, (ai2[1] + ai2[3]) / 2 - posY >> 10);
        // Pixel distance to home's centre, rounded down. With home 40 pixels away and no walls the
        // steps are 16, 32, 48, and the walk stops at 48 with orbitRadius 48 and flag set.
        int i2 = (int) Math.sqrt(((ai2[0] + ai2[2]) / 2 - posX >> 10) * ((ai2[0] + ai2[2]) / 2 - posX >> 10) + ((ai2[1] + ai2[3]) / 2 - posY >> 10) * ((ai2[1] + ai2[3]) / 2 - posY >> 10));
        while (true) {
            int j2 = posX + (i << 10) * StreamOpener.cos(k) / 1000;
            int k2 = posY + (i << 10) * StreamOpener.sin(k) / 1000;
            int l2 = posX + (i << 10) * StreamOpener.cos(k - 10) / 1000;
            int i3 = posY + (i << 10) * StreamOpener.sin(k - 10) / 1000;
            int j3 = posX + (i << 10) * StreamOpener.cos(k + 10) / 1000;
            int k3 = posY + (i << 10) * StreamOpener.sin(k + 10) / 1000;
            // Home is checked before walls and the screen edge, so reaching home wins even when
            // the same step would also hit a wall.
            if (i2 <= i) {
                orbitRadius = i;
                flag = true;
                break;
            }
            // The middle-ray point is clamped into [minX, maxX - 1] and into the map's pixel rows
            // before the tile lookup, so the lookup never leaves the map.
            if (1 == GameWorld.getTileType((GameWorld.maxX - 1 <= (GameWorld.minX >= j2 ? GameWorld.minX : j2) ? GameWorld.maxX - 1 : GameWorld.minX >= j2 ? GameWorld.minX : j2) >> 10,
                    (GameWorld.mapPixelHeight >> 10) - 1 <= (0 >= k2 >> 10 ? 0 : k2 >> 10) ? (GameWorld.mapPixelHeight >> 10) - 1 : 0 >= k2 >> 10 ? 0 : k2 >> 10)) {
                orbitRadius = i;
                break;
            }
            // The visible area is screen width wide and the map height less frames 0 and 1 of
            // table 60 tall, starting at the camera; any of the three points outside ends the
            // walk.
            if (j2 < GameWorld.cameraX || j2 > GameWorld.cameraX + (StreamOpener.screenWidth << 10) || k2 < GameWorld.cameraY || k2 > GameWorld.cameraY + (StreamOpener.mapHeight - (StreamOpener.frameTables[60].frameHeights[0] + StreamOpener.frameTables[60].frameHeights[1]) << 10)
                    || l2 < GameWorld.cameraX || l2 > GameWorld.cameraX + (StreamOpener.screenWidth << 10) || i3 < GameWorld.cameraY || i3 > GameWorld.cameraY + (StreamOpener.mapHeight - (StreamOpener.frameTables[60].frameHeights[0] + StreamOpener.frameTables[60].frameHeights[1]) << 10)
                    || j3 < GameWorld.cameraX || j3 > GameWorld.cameraX + (StreamOpener.screenWidth << 10) || k3 < GameWorld.cameraY || k3 > GameWorld.cameraY + (StreamOpener.mapHeight - (StreamOpener.frameTables[60].frameHeights[0] + StreamOpener.frameTables[60].frameHeights[1]) << 10)) {
                orbitRadius = i;
                break;
            }
            i += 16;
        }
        // Without home in reach the alarm counts down; reaching home sets it back to 80.
        if (!flag && alarmTimer > 0) {
            alarmTimer--;
        }
        if (flag) {
            alarmTimer = 80;
        }
        // At exactly 0 the message shows once and the value drops to -1, which updateAttacking
        // treats as the end of the level.
        if (alarmTimer == 0) {
            alarmTimer--;
            StreamOpener.showMessage(164, 1, 0);
        }
    }

    /**
     * Pixel distance from home's position to the nearest point of the hero's bounds: straight-line
     * distance to a corner when home is off a corner, the gap along one axis when it lies beside
     * an edge, and 0 inside. Bounds starting 30 pixels right of and 40 pixels below home give
     * sqrt(900 + 1600) = 50.
     */
    static int distanceToHome() {
        int[] ai = Sprite.hero.getBounds();

        if (ai[0] > home.posX) {
            if (ai[1] > home.posY) {
                return (int) Math.sqrt((ai[0] - home.posX >> 10) * (ai[0] - home.posX >> 10) + (ai[1] - home.posY >> 10) * (ai[1] - home.posY >> 10));
            } else if (ai[3] < home.posY) {
                return (int) Math.sqrt((ai[0] - home.posX >> 10) * (ai[0] - home.posX >> 10) + (ai[3] - home.posY >> 10) * (ai[3] - home.posY >> 10));
            } else if (ai[0] - home.posX >> 10 > 0) {
                return ai[0] - home.posX >> 10;
            } else {
                return -(ai[0] - home.posX >> 10);
            }

        } else if (ai[2] < home.posX) {
            if (ai[1] > home.posY) {
                return (int) Math.sqrt((ai[2] - home.posX >> 10) * (ai[2] - home.posX >> 10) + (ai[1] - home.posY >> 10) * (ai[1] - home.posY >> 10));
            } else if (ai[3] < home.posY) {
                return (int) Math.sqrt((ai[2] - home.posX >> 10) * (ai[2] - home.posX >> 10) + (ai[3] - home.posY >> 10) * (ai[3] - home.posY >> 10));
            } else if (ai[2] - home.posX >> 10 > 0) {
                return ai[2] - home.posX >> 10;
            } else {
                return -(ai[2] - home.posX >> 10);
            }

        } else if (ai[1] > home.posY) {
            if (ai[1] - home.posY >> 10 > 0) {
                return ai[1] - home.posY >> 10;
            } else {
                return -(ai[1] - home.posY >> 10);
            }

        } else if (ai[3] < home.posY) {
            if (ai[3] - home.posY >> 10 > 0) {
                return ai[3] - home.posY >> 10;
            } else {
                return -(ai[3] - home.posY >> 10);
            }

        } else {
            // Home inside the bounds gives 0, so any range check against home.attr[14] passes.
            return 0;
        }
    }

    /**
     * Mode 3: the same vertical control as updatePlayer, without the leftBounded exception,
     * followed by steering. The level ends when the tank stays outside the camera unit's bounds
     * for too long. On autopilot the containment check is skipped.
     */
    private void updateRetreat() {
        if (autoPilot && prevScroll + 8192 < GameWorld.scrollY || !autoPilot && StreamOpener.justPressed(131076L, 131076L)) {
            leftTrack.setFrame((short) 0);
            rightTrack.setFrame((short) 1);
            leftTrack.update();
            rightTrack.update();
        }
        if (autoPilot && prevScroll + 8192 < GameWorld.scrollY || !autoPilot && StreamOpener.isHeld(131076L, 131076L)) {
            verticalSpeed -= 1331;
            if (verticalSpeed < -maxDrop) {
                verticalSpeed = -maxDrop;
            }
            if (leftTrack.isFinished()) {
                leftTrack.setFrame((short) 2);
            }
            if (rightTrack.isFinished()) {
                rightTrack.setFrame((short) 3);
            }
        } else if (autoPilot && prevScroll - 8192 > GameWorld.scrollY || !autoPilot && StreamOpener.isHeld(262400L, 262400L)) {
            verticalSpeed += 1331;
            if (verticalSpeed > maxRise) {
                verticalSpeed = maxRise;
            }
        } else {
            verticalSpeed = 0;
        }
        // The downward limit here is the map height less frames 0 and 1 of table 60, less the
        // tank's frame height and 5 pixels, shifted into position units; a step that would pass a
        // limit is skipped.
        if (verticalSpeed < 0 && GameWorld.scrollY + verticalSpeed > 5120 || verticalSpeed > 0 && GameWorld.scrollY + verticalSpeed < StreamOpener.mapHeight - (StreamOpener.frameTables[60].frameHeights[0] + StreamOpener.frameTables[60].frameHeights[1]) - StreamOpener.frameTables[typeId].frameHeights[0] - 5 << 10) {
            GameWorld.scrollY += verticalSpeed;
            posY += verticalSpeed;
        }
        steer();
        int[][] ai = getBoxes();
        int[] ai1 = camera.getBounds();
        boolean flag = false;
        if (!autoPilot) {
            int i = 0;
            // The 3072-unit (3 pixel) margin applies only while stuckTimer is still 23, on the
            // first tick a box leaves; after that any part outside counts.
            if (stuckTimer == 23) {
                i = 3072;
            }
            for (int i1 = 0; i1 < numBoxes; i1++) {
                // Only boxes of kind 0 are tested against the camera unit's bounds.
                if (ai[i1][4] == 0 && (ai[i1][0] < ai1[0] - i || ai[i1][1] < ai1[1] - i || ai[i1][2] > ai1[2] + i || ai[i1][3] > ai1[3] + i)) {
                    flag = true;
                }
            }
            // From 23 the counter needs 24 ticks outside to go below 0; then the level ends as in
            // the death path.
            if (flag) {
                stuckTimer--;
                if (stuckTimer < 0) {
                    GameWorld.endLevel();
                    GameController.enterMenu(9);
                    StreamOpener.playCue(116);
                    StreamOpener.nextScreen = 4;
                    return;
                }
            } else {
                // Coming back inside resets the grace period in full.
                stuckTimer = 23;
            }
        }
    }

    /**
     * Places the track animators on the first two hit boxes of kind 1, converted to screen pixels.
     * With fewer than two such boxes the missing offsets stay 0, at the tank's own position. The
     * animators are stepped here only when mapType is 90.
     */
    final void updateTracks() {
        int[][] ai = getBoxes();
        int i = 0;
        int j = 0;
        int k = 0;
        int l = 0;
        boolean flag = false;
        for (int i1 = 0; i1 < numBoxes; i1++) {
            if (ai[i1][4] == 1) {
                if (!flag) {
                    i = ai[i1][0] - posX >> 10;
                    j = ai[i1][1] - posY >> 10;
                    flag = true;
                    continue;
                }
                k = ai[i1][0] - posX >> 10;
                l = ai[i1][1] - posY >> 10;
            }
        }

        leftTrack.setPosition((posX - GameWorld.cameraX >> 10) + i, (posY - GameWorld.cameraY >> 10) + j);
        if (90 == StreamOpener.mapType) {
            leftTrack.update();
        }
        rightTrack.setPosition((posX - GameWorld.cameraX >> 10) + k, (posY - GameWorld.cameraY >> 10) + l);

        if (90 == StreamOpener.mapType) {
            rightTrack.update();
        }
    }

    private void handleReturn() {
        updateTracks();
        if (isReady()) {
            // The turn completes only when the animation is ready: facing flips, and a tank now
            // facing left shifts the view by a quarter of the screen width. Effect frame 2 is set
            // and normal state 0 resumes.
            facingRight = !facingRight;
            if (!facingRight) {
                StreamOpener.viewShiftX = StreamOpener.screenWidth / 4;
            }
            setState(0);
            effect.setFrame((short) 2);
        }
    }

    /**
     * Wall collision while facing left and not turning. The first kind-0 or lower box with a
     * corner on tile type 1 costs 20 percent of damageScale. The hero is then moved back along the
     * reverse of this tick's motion, and the loop returns after that first box.
     */
    private void pushCamera() {
        if (facingRight || currentState == 2) {
            return;
        }
        int[][] ai = this.getBoxes();
        for (int i = 0; i < numBoxes; i++) {
            // Each corner is turned into tile coordinates with x clamped into [minX, maxX - 1]
            // pixels and y kept at 0 or above.
            if (ai[i][4] <= 0 && (
                    1 == GameWorld.getTileType((GameWorld.maxX >> 10) - 1 <= (GameWorld.minX >> 10 >= ai[i][0] >> 10 ? GameWorld.minX >> 10 : ai[i][0] >> 10) ? (GameWorld.maxX >> 10) - 1 : GameWorld.minX >> 10 >= ai[i][0] >> 10 ? GameWorld.minX >> 10 : ai[i][0] >> 10,
                            0 >= ai[i][1] >> 10 ? 0 : ai[i][1] >> 10)
                    || 1 == GameWorld.getTileType((GameWorld.maxX >> 10) - 1 <= (GameWorld.minX >> 10 >= ai[i][0] >> 10 ? GameWorld.minX >> 10 : ai[i][0] >> 10) ? (GameWorld.maxX >> 10) - 1 : GameWorld.minX >> 10 >= ai[i][0] >> 10 ? GameWorld.minX >> 10 : ai[i][0] >> 10,
                            0 >= ai[i][3] >> 10 ? 0 : ai[i][3] >> 10)
                    || 1 == GameWorld.getTileType((GameWorld.maxX >> 10) - 1 <= (GameWorld.minX >> 10 >= ai[i][2] >> 10 ? GameWorld.minX >> 10 : ai[i][2] >> 10) ? (GameWorld.maxX >> 10) - 1 : GameWorld.minX >> 10 >= ai[i][2] >> 10 ? GameWorld.minX >> 10 : ai[i][2] >> 10,
                            0 >= ai[i][1] >> 10 ? 0 : ai[i][1] >> 10)
                    || 1 == GameWorld.getTileType((GameWorld.maxX >> 10) - 1 <= (GameWorld.minX >> 10 >= ai[i][2] >> 10 ? GameWorld.minX >> 10 : ai[i][2] >> 10) ? (GameWorld.maxX >> 10) - 1 : GameWorld.minX >> 10 >= ai[i][2] >> 10 ? GameWorld.minX >> 10 : ai[i][2] >> 10,
                            0 >= ai[i][3] >> 10 ? 0 : ai[i][3] >> 10))) {
                applyDamage(damageScale * 20 / 100);
                // push back three steps, or one if that would still hit a wall
                int j = 3;
                // The test repeats the corner checks with every box moved three reverse steps; a
                // hit there reduces the push to one step. If the tank moved 2 pixels right this
                // tick (2048 units), a clear path moves it back 6 pixels.
                for (int k = 0; k < numBoxes; k++) {
                    if (ai[k][4] <= 0 && (
                            1 == GameWorld.getTileType((GameWorld.maxX >> 10) - 1 <= (GameWorld.minX >> 10 >= ai[k][0] + 3 * (lastX - Sprite.hero.posX) >> 10 ? GameWorld.minX >> 10 : ai[k][0] + 3 * (lastX - Sprite.hero.posX) >> 10) ? (GameWorld.maxX >> 10) - 1 : GameWorld.minX >> 10 >= ai[k][0] + 3 * (lastX - Sprite.hero.posX) >> 10 ? GameWorld.minX >> 10 : ai[k][0] + 3 * (lastX - Sprite.hero.posX) >> 10,
                                    0 >= ai[k][1] + 3 * (lastY - Sprite.hero.posY) >> 10 ? 0 : ai[k][1] + 3 * (lastY - Sprite.hero.posY) >> 10)
                            || 1 == GameWorld.getTileType((GameWorld.maxX >> 10) - 1 <= (GameWorld.minX >> 10 >= ai[k][0] + 3 * (lastX - Sprite.hero.posX) >> 10 ? GameWorld.minX >> 10 : ai[k][0] + 3 * (lastX - Sprite.hero.posX) >> 10) ? (GameWorld.maxX >> 10) - 1 : GameWorld.minX >> 10 >= ai[k][0] + 3 * (lastX - Sprite.hero.posX) >> 10 ? GameWorld.minX >> 10 : ai[k][0] + 3 * (lastX - Sprite.hero.posX) >> 10,
                                    0 >= ai[k][3] + 3 * (lastY - Sprite.hero.posY) >> 10 ? 0 : ai[k][3] + 3 * (lastY - Sprite.hero.posY) >> 10)
                            || 1 == GameWorld.getTileType((GameWorld.maxX >> 10) - 1 <= (GameWorld.minX >> 10 >= ai[k][2] + 3 * (lastX - Sprite.hero.posX) >> 10 ? GameWorld.minX >> 10 : ai[k][2] + 3 * (lastX - Sprite.hero.posX) >> 10) ? (GameWorld.maxX >> 10) - 1 : GameWorld.minX >> 10 >= ai[k][2] + 3 * (lastX - Sprite.hero.posX) >> 10 ? GameWorld.minX >> 10 : ai[k][2] + 3 * (lastX - Sprite.hero.posX) >> 10,
                                    0 >= ai[k][1] + 3 * (lastY - Sprite.hero.posY) >> 10 ? 0 : ai[k][1] + 3 * (lastY - Sprite.hero.posY) >> 10)
                            || 1 == GameWorld.getTileType((GameWorld.maxX >> 10) - 1 <= (GameWorld.minX >> 10 >= ai[k][2] + 3 * (lastX - Sprite.hero.posX) >> 10 ? GameWorld.minX >> 10 : ai[k][2] + 3 * (lastX - Sprite.hero.posX) >> 10) ? (GameWorld.maxX >> 10) - 1 : GameWorld.minX >> 10 >= ai[k][2] + 3 * (lastX - Sprite.hero.posX) >> 10 ? GameWorld.minX >> 10 : ai[k][2] + 3 * (lastX - Sprite.hero.posX) >> 10,
                                    0 >= ai[k][3] + 3 * (lastY - Sprite.hero.posY) >> 10 ? 0 : ai[k][3] + 3 * (lastY - Sprite.hero.posY) >> 10))) {
                        j = 1;
                        break;
                    }
                }

                // scrollY is pushed by the same vertical step as posY, so the tank keeps its place
                // on screen, and then clamped into range.
                Sprite.hero.posX += j * (lastX - Sprite.hero.posX);
                GameWorld.scrollY += j * (lastY - Sprite.hero.posY);
                if (GameWorld.scrollY < 0) {
                    GameWorld.scrollY = 0;
                }
                // The upper clamp is the map height less frames 0 and 1 of table 60 and the tank's
                // frame height, in position units.
                if (GameWorld.scrollY > StreamOpener.mapHeight - (StreamOpener.frameTables[60].frameHeights[0] + StreamOpener.frameTables[60].frameHeights[1]) - StreamOpener.frameTables[typeId].frameHeights[0] << 10) {
                    GameWorld.scrollY = StreamOpener.mapHeight - (StreamOpener.frameTables[60].frameHeights[0] + StreamOpener.frameTables[60].frameHeights[1]) - StreamOpener.frameTables[typeId].frameHeights[0] << 10;
                }
                Sprite.hero.posY += j * (lastY - Sprite.hero.posY);
                return;
            }
        }
    }

    /**
     * Lowers timer by the given amount. A result of 0 or less sets timer to 0, clears
     * StreamOpener.loaded and, outside multiplayer, starts the hero's death unless it has already
     * begun. With timer 30, damage 25 leaves 5, and the next 25 reaches 0 and starts it.
     */
    public static void applyDamage(int i) {
        // The state is captured first, because setState(50) below would otherwise let the killing
        // hit skip its sound.
        int state = currentState;
        if (flashTimer == 0) {
            GameWorld.pauseA = 0;
            GameWorld.pauseB = 0;
            flashTimer = 0;
        }
        // blinkTimer is set to 15 only when it has run out, so repeated hits do not extend a
        // running blink.
        if (blinkTimer == 0) {
            blinkTimer = 15;
        }
        if (timer - i > 0) {
            timer -= i;
        } else {
            timer = 0;
            StreamOpener.loaded = false;
            if (50 != currentState && 51 != currentState && !GameWorld.multiplayer) {
                Sprite.hero.setState(50);
            }
        }
        if (50 != state && 51 != state) {
            Sounds.play(8212, 1);
        }
    }

    /**
     * Tests every live kind-50 sprite against both shot buffers, other launched sprites and the
     * hero's body. A hit shot is switched off but stays in its buffer until the tail passes it.
     * Only sprites with attr[0] not 33 or 34 and (attr[1] not 6 or attr[8] 0) are tested, and they
     * must be active unless in game mode 1.
     */
    private static void fireShots() {
        int[][] ai = Sprite.hero.getBoxes();
        int i = Sprite.hero.boxCount();
        // One shot box, reused for every shot in this call.
        int[][] ai1 = new int[1][4];

        Sprite[] list = GameWorld.sprites;
        int l = GameWorld.spriteCount;
        for (int k1 = 0; k1 < l; k1++) {
            Sprite lh;
            if ((lh = list[k1]) != null && 50 == lh.kind && 34 != lh.attr[0] && lh.attr[0] != 33 && 50 == lh.kind
                    && (lh.isActive() || 1 == GameWorld.gameMode) && (lh.attr[1] != 6 || lh.attr[8] == 0)) {
                // Primary shots are tested only against sprites that are not dead.
                if (!((Unit) lh).isDead() && headIndex != tailIndex) {
                    for (short s1 = tailIndex; s1 != headIndex; s1 = (short) ((s1 + 1) % 54)) {
                        // The shot box reaches from half a pixel left to one pixel right of the
                        // shot, and 33280 units (32.5 pixels) down from its y.
                        ai1[0][0] = shotXs[s1] - 512;
                        ai1[0][1] = shotYs[s1];
                        ai1[0][2] = shotXs[s1] + 1024;
                        ai1[0][3] = shotYs[s1] + 33280;
                        int ai2[][] = lh.getBoxes();
                        int k2 = lh.boxCount();
                        // Each hit deals 5 damage of kind 0 and sets hitFlash.
                        if (activeFlags[s1] && Sprite.overlaps(ai1, ai2, k2)) {
                            ((Unit) lh).damage(5, 0);
                            ((Unit) lh).hitFlash = true;
                            activeFlags[s1] = false;
                        }
                    }
                }
                // The secondary buffer is tested when isDead() returns true for the sprite, with
                // the same box shape as the primary shots.
                if (((Unit) lh).isDead() && writeIndex != readIndex) {
                    for (short s1 = readIndex; s1 != writeIndex; s1 = (short) ((s1 + 1) % 54)) {
                        ai1[0][0] = secondaryXs[s1] - 512;
                        ai1[0][1] = secondaryYs[s1];
                        ai1[0][2] = secondaryXs[s1] + 1024;
                        ai1[0][3] = secondaryYs[s1] + 33280;
                        // For attr[1] 8, 9, 4, 5 and 19, parts not in state 27 are tested first;
                        // each hit takes 5 from the part's attr[2] and puts it into state 27 at 0.
                        // The sprite's attr[11] is set to 15, and the shot is spent before the
                        // body test.
                        if ((8 == lh.attr[1] || 9 == lh.attr[1] || lh.attr[1] == 4 || lh.attr[1] == 5 || lh.attr[1] == 19) && lh.parts != null) {
                            for (int i2 = 0; i2 < lh.parts.length; i2++) {
                                if (lh.parts[i2] != null && lh.parts[i2].attr[0] != 27) {
                                    int ai2[][] = lh.parts[i2].getBoxes();
                                    int k2 = lh.parts[i2].boxCount();
                                    if (secondaryFlags[s1] && Sprite.overlaps(ai1, 1, ai2, k2)) {
                                        Unit part;
                                        if ((part = (Unit) lh.parts[i2]).attr[2] - 5 > 0) {
                                            part.attr[2] = part.attr[2] - 5;
                                        } else {
                                            part.attr[2] = 0;
                                            part.setState(27);
                                        }
                                        ((Unit) lh).hitFlash = true;
                                        lh.attr[11] = 15;
                                        secondaryFlags[s1] = false;
                                    }
                                }
                            }
                        }
                        int ai2[][] = lh.getBoxes();
                        int k2 = lh.boxCount();
                        // A shot not spent on a part can still hit the body for 5 of kind 0.
                        if (secondaryFlags[s1] && Sprite.overlaps(ai1, ai2, k2)) {
                            ((Unit) lh).damage(5, 0);
                            ((Unit) lh).hitFlash = true;
                            secondaryFlags[s1] = false;
                        }
                    }
                }
                // Launched sprites on their first frame, with attr[1] 6, 2 or 3 and attr[0] 1,
                // deal 300 of kind 2 to an overlapping sprite.
                if (((Unit) lh).isDead()) {
                    int ai2[][] = lh.getBoxes();
                    int k2 = lh.boxCount();
                    for (short s1 = 0; s1 < GameWorld.enemyCount; s1++) {
                        Sprite lh1;
                        if ((lh1 = GameWorld.enemies[s1]) != null && lh1.subIndex == 0 && lh1.subFrame == 0
                                && (lh1.attr[1] == 6 || lh1.attr[1] == 2 || lh1.attr[1] == 3) && lh1.attr[0] == 1
                                && Sprite.overlaps(GameWorld.enemies[s1].getBoxes(), lh1.boxCount(), ai2, k2)) {
                            ((Unit) lh).damage(300, 2);
                        }
                    }
                } else if (!GameWorld.multiplayer && !autoPilot && facingRight && lh.attr[0] != 33 && lh.attr[1] != 15 && lh.attr[1] != 23
                        && lh.attr[0] != 1 && (lh.attr[1] != 6 || lh.attr[8] == 0) && Sprite.overlaps(ai, i, lh.getBoxes(), lh.boxCount())) {
                    // Body contact, outside multiplayer and autopilot and only facing right, costs
                    // the hero 20 percent of damageScale every tick of overlap; the sprite also
                    // takes 200 of kind 3 unless its attr[1] is 28.
                    applyDamage(damageScale * 20 / 100);
                    if (lh.attr[1] != 28) {
                        ((Unit) lh).damage(200, 3);
                    }
                }
            }
        }
    }

    /**
     * Switches GameWorld.gameMode to phase, places hero, home, camera and this tank for modes 3, 4
     * and 6, and then copies back the values that saveState stored.
     */
    public final void enterMode() {
        switch (GameWorld.gameMode = phase) {
            case 3:
                // Mode 3: hero 16 pixels below the camera unit and centred on the map, with
                // scrollY 20 pixels above the middle of the playfield height (map height less
                // frames 0 and 1 of table 60).
                Sprite.hero.posY = camera.posY + 16384;
                GameWorld.scrollY = (StreamOpener.mapHeight - (StreamOpener.frameTables[60].frameHeights[0] + StreamOpener.frameTables[60].frameHeights[1])) / 2 - 20 << 10;
                Sprite.hero.posX = GameWorld.mapPixelWidth / 2;
                break;
            case 4:
                // Mode 4: scrollY at two thirds of the playfield height, less 32 pixels.
                GameWorld.scrollY = StreamOpener.mapHeight - (StreamOpener.frameTables[60].frameHeights[0] + StreamOpener.frameTables[60].frameHeights[1])
                        - (StreamOpener.mapHeight - (StreamOpener.frameTables[60].frameHeights[0] + StreamOpener.frameTables[60].frameHeights[1])) / 3 - 32 << 10;
                // The hero starts 288 pixels above the map bottom at x 352 pixels; home sits 336
                // pixels above the bottom, centred.
                Sprite.hero.posY = GameWorld.mapPixelHeight - 294912;
                Sprite.hero.posX = 360448;
                home.posY = GameWorld.mapPixelHeight - 344064;
                home.posX = GameWorld.mapPixelWidth / 2;
                GameWorld.setCameraPos(Sprite.hero.posX - (StreamOpener.screenWidth / 2 << 10), Sprite.hero.posY - GameWorld.scrollY);
                facingRight = false;
                Sprite.hero.setAnim(0);
                // Starting at 79 gives computeSafeRadius that many ticks before the alarm message
                // unless home is reached earlier.
                alarmTimer = 79;
                StreamOpener.showMessage(162, 1, 0);
                GameWorld.handleAllKeys();
                break;
            case 6: {
                // Mode 6: this tank is centred and 128 pixels below anchor (heading 90, the orbit
                // radius used by updateFollower). It is disabled on the first frame of animation
                // 13, which updateFollower treats as the entry pose.
                posX = GameWorld.mapPixelWidth / 2;
                posY = anchor.posY + 131072;
                Sprite.hero.typeId = 40;
                setAnim(13);
                frameIndex = 0;
                subFrame = 0;
                enabled = false;
                subIndex = 0;
                heading = 90;
                int i = anchor.posX;
                int j = anchor.posY;
                int l = i;
                int k = j;
                // l and k are the hero's far edge from anchor on each axis, using half the hero's
                // sprite size.
                if (Sprite.hero.posX > i) {
                    l = Sprite.hero.posX + (StreamOpener.frameTables[Sprite.hero.typeId].spriteWidth(Sprite.hero.frameIndex, Sprite.hero.subIndex) << 10) / 2;
                } else if (Sprite.hero.posX < i) {
                    l = Sprite.hero.posX - (StreamOpener.frameTables[Sprite.hero.typeId].spriteWidth(Sprite.hero.frameIndex, Sprite.hero.subIndex) << 10) / 2;
                }
                if (Sprite.hero.posY > j) {
                    k = Sprite.hero.posY + (StreamOpener.frameTables[Sprite.hero.typeId].spriteHeight(Sprite.hero.frameIndex, Sprite.hero.subIndex) << 10) / 2;
                } else if (Sprite.hero.posY < j) {
                    k = Sprite.hero.posY - (StreamOpener.frameTables[Sprite.hero.typeId].spriteHeight(Sprite.hero.frameIndex, Sprite.hero.subIndex) << 10) / 2;
                }
                // The camera is centred on anchor, moved only as far as needed to keep the hero's
                // far edge on screen. With half a screen 120 pixels wide and the edge 150 pixels
                // right of anchor, the shift is 120 - 30 = 90, so the camera starts 90 pixels left
                // of anchor and the edge lands on the right border.
                GameWorld.setCameraPos(i - ((StreamOpener.screenWidth << 10) / 2 - (0 >= l - i - (StreamOpener.screenWidth << 10) / 2 ? 0 : l - i - (StreamOpener.screenWidth << 10) / 2)
                                >= i - l
                                ? (StreamOpener.screenWidth << 10) / 2 - (0 >= l - i - (StreamOpener.screenWidth << 10) / 2 ? 0 : l - i - (StreamOpener.screenWidth << 10) / 2)
                                : i - l),
                        j - ((StreamOpener.mapHeight - (StreamOpener.frameTables[60].frameHeights[0] + StreamOpener.frameTables[60].frameHeights[1]) << 10) / 2 - (0
                                >= k - j - (StreamOpener.mapHeight - (StreamOpener.frameTables[60].frameHeights[0] + StreamOpener.frameTables[60].frameHeights[1]) << 10) / 2 ? 0
                                : k - j - (StreamOpener.mapHeight - (StreamOpener.frameTables[60].frameHeights[0] + StreamOpener.frameTables[60].frameHeights[1]) << 10) / 2) >= j - k
                                ? (StreamOpener.mapHeight - (StreamOpener.frameTables[60].frameHeights[0] + StreamOpener.frameTables[60].frameHeights[1]) << 10) / 2 - (0
                                >= k - j - (StreamOpener.mapHeight - (StreamOpener.frameTables[60].frameHeights[0] + StreamOpener.frameTables[60].frameHeights[1]) << 10) / 2 ? 0
                                : k - j - (StreamOpener.mapHeight - (StreamOpener.frameTables[60].frameHeights[0] + StreamOpener.frameTables[60].frameHeights[1]) << 10) / 2) : j - k));
                GameWorld.cameraFlag = true;
                break;
            }
            default:
                break;
        }
        // The saved fields are copied back as paired here, with savedKind going to score and
        // savedType to savedSide.
        timer = savedTimer;
        facingRight = savedFacing;
        score = savedKind;
        savedSide = savedType;

        // The StreamOpener values go back from the copies made by saveState.
        StreamOpener.stateA = StreamOpener.savedStateA;
        StreamOpener.stateB = StreamOpener.savedStateB;
        StreamOpener.stateC = StreamOpener.savedStateC;
        StreamOpener.stateD = StreamOpener.savedStateD;
        StreamOpener.stateE = StreamOpener.savedStateE;
        StreamOpener.stateF = StreamOpener.savedStateF;
        StreamOpener.stateG = StreamOpener.savedStateG;
        StreamOpener.stateH = StreamOpener.savedStateH;
        StreamOpener.sideTanksActive = StreamOpener.savedSideTanksActive;
    }

    /**
     * A square with sides as long as frame 4 of table 32 is high, centred on the tank and raised
     * by a quarter of viewOffset rounded down to a whole pixel, the same lift used for launched
     * sprites and the facing-left marker.
     */
    final int[][] boundsRect() {
        int i = StreamOpener.frameTables[32].frameHeights[4] / 2 << 10;
        rectBuf[0][0] = posX - i;
        rectBuf[0][1] = posY - i - (GameWorld.viewOffset / 4 & ~0x3ff);
        rectBuf[0][2] = posX + i;
        rectBuf[0][3] = posY + i - (GameWorld.viewOffset / 4 & ~0x3ff);
        return rectBuf;
    }

    /**
     * Takes the snapshot that enterMode restores.
     */
    public static void saveState() {
        StreamOpener.savedStateA = StreamOpener.stateA;
        StreamOpener.savedStateB = StreamOpener.stateB;
        StreamOpener.savedStateC = StreamOpener.stateC;
        StreamOpener.savedStateD = StreamOpener.stateD;
        StreamOpener.savedStateE = StreamOpener.stateE;
        StreamOpener.savedStateF = StreamOpener.stateF;
        StreamOpener.savedStateG = StreamOpener.stateG;
        StreamOpener.savedStateH = StreamOpener.stateH;
        StreamOpener.savedSideTanksActive = StreamOpener.sideTanksActive;
        restored = true;
    }

    final void render(Graphics graphics) {
        // Tanks of type 40 draw with the world's current variant of frame table 40.
        if (40 == typeId) {
            StreamOpener.frameTables[40].variant = GameWorld.currentVariant;
        }
        switch (GameWorld.gameMode) {
            case 0:
            case 5: {
                Graphics graphics1 = graphics;
                PlayerTank lf2 = this;
                // The death effect is drawn until dying is set, and the body is hidden from state
                // 51 on.
                if ((50 == currentState || 51 == currentState) && !dying) {
                    lf2.effect.paint(graphics1);
                }
                if (51 != currentState && !dying) {
                    lf2.paintSelf(graphics1);
                }
                // Tracks show only facing right in state 0; they are placed here from the current
                // camera, since the update path does not always do that.
                if (facingRight && currentState != 2 && 50 != currentState && 51 != currentState && 1 != currentState) {
                    lf2.updateTracks();
                    lf2.leftTrack.paint(graphics1);
                    lf2.rightTrack.paint(graphics1);
                }
                // Facing left and not on autopilot, a marker from table 32 (frame 3, or 4 when
                // flipB is set) is drawn at the tank raised by a quarter of viewOffset. With flag
                // 0x1000 set it is moved on by the current velocity.
                if (!facingRight && !autoPilot) {
                    int j3 = lf2.posX - GameWorld.cameraX >> 10;
                    int k3 = lf2.posY - GameWorld.cameraY - (GameWorld.viewOffset / 4 & ~0x3ff) >> 10;
                    if ((lf2.flags & 0x1000) != 0) {
                        j3 += lf2.velX >> 10;
                        k3 += lf2.velY >> 10;
                    }
                    if (currentState != 50 && currentState != 51 && currentState != 2) {
                        if (!GameWorld.flipB) {
                            StreamOpener.frameTables[32].drawFrame(graphics1, 3, j3, k3, 0);
                        } else {
                            StreamOpener.frameTables[32].drawFrame(graphics1, 4, j3, k3, 0);
                        }
                    }
                }
                // reloadTimer below 53 hides the spawner on the launch tick itself; it is also
                // hidden while turning and dying.
                if (GameWorld.canShoot && 50 != currentState && 51 != currentState && reloadTimer < 53 && 2 != currentState) {
                    lf2.spawner.setPosition(lf2.posX - GameWorld.cameraX >> 10, lf2.posY - GameWorld.cameraY >> 10);
                    if (!GameWorld.multiplayer || (GameWorld.levelFlags & 1) != 0) {
                        lf2.spawner.paint(graphics1);
                    }
                }
                return;
            }
            case 1: {
                Graphics graphics1 = graphics;
                Sprite lh1 = this;
                // Mode 1 draws frame 6 of table 39 at the tank and frame 7 along the heading.
                int i2 = posX - GameWorld.cameraX >> 10;
                int j2 = lh1.posY - GameWorld.cameraY >> 10;
                if (GameWorld.inputMode == 1 && 2 == mode) {
                    lh1.spawner.paint(graphics1);
                    Sprite.reticle.paint(graphics1);
                }
                StreamOpener.frameTables[39].drawFrame(graphics1, 6, i2, j2, 0);
                // The second frame sits half the sum of both frame heights from the first; with
                // heights 20 and 10 that is 15 pixels. y is subtracted, so heading 90 draws upward
                // on screen.
                int k2 = lh1.posX - GameWorld.cameraX + StreamOpener.cos(heading) * (StreamOpener.frameTables[39].frameHeights[6] / 2 + StreamOpener.frameTables[39].frameHeights[7] / 2 << 10) / 1000 >> 10;
                int l2 = lh1.posY - GameWorld.cameraY - StreamOpener.sin(heading) * (StreamOpener.frameTables[39].frameHeights[6] / 2 + StreamOpener.frameTables[39].frameHeights[7] / 2 << 10) / 1000 >> 10;
                StreamOpener.frameTables[39].drawFrame(graphics1, 7, k2, l2, 0);
                return;
            }
            case 3: {
                Graphics graphics1 = graphics;
                PlayerTank lf = this;
                paintSelf(graphics1);
                lf.updateTracks();
                lf.leftTrack.paint(graphics1);
                lf.rightTrack.paint(graphics1);
                return;
            }
            case 4: {
                Graphics graphics1 = graphics;
                Sprite lh1 = this;
                if ((50 == currentState || 51 == currentState) && !dying) {
                    lh1.effect.paint(graphics1);
                }

                // The beam is drawn only on map type 90 while the tank is alive.
                if (90 == StreamOpener.mapType && 50 != currentState && 51 != currentState) {
                    int deltaX;
                    int deltaY;
                    int[] ai = home.getBounds();
                    int j = StreamOpener.angleOf((ai[0] + ai[2]) / 2 - lh1.posX >> 10, (ai[1] + ai[3]) / 2 - lh1.posY >> 10);
                    int k = lh1.posX - GameWorld.cameraX >> 10;
                    int l = lh1.posY - GameWorld.cameraY >> 10;
                    // Half of the screen width plus the playfield height; used to scale the beam's
                    // brightness.
                    int maxVisibleRadius = (StreamOpener.screenWidth + (StreamOpener.mapHeight - (StreamOpener.frameTables[60].frameHeights[0] + StreamOpener.frameTables[60].frameHeights[1]))) / 2;
                    graphics1.setColor(255);

                    // dashed beam towards home, brighter further out
                    for (int i4 = 0; i4 < orbitRadius / 15; i4++) {
                        // Each step draws a line across the 20-degree wedge toward home at radius
                        // r = 15*i4 + (3*frameCounter) % 15. The offset cycles 0, 3, 6, 9, 12, so
                        // the dashes creep outward.
                        for (int j4 = 0; j4 <= 0; j4++) {
                            int r = i4 * 15 + j4 + 3 * GameWorld.frameCounter % 15;
                            deltaX = StreamOpener.cos(j - 10) * r / 1000 + k;
                            deltaY = StreamOpener.sin(j - 10) * r / 1000 + l;
                            int k5 = StreamOpener.cos(j + 10) * r / 1000 + k;
                            int i6 = StreamOpener.sin(j + 10) * r / 1000 + l;
                            // Grey level from 170 upward with distance: r 60 with maxVisibleRadius
                            // 200 gives 170 + 15 = 185 in all three channels.
                            int i5 = 170 + r * 51 / maxVisibleRadius;
                            graphics1.setColor(i5 | i5 << 8 | i5 << 16);
                            graphics1.drawLine(deltaX, deltaY, k5, i6);
                        }
                    }
                }
                if (51 != currentState && !dying) {
                    lh1.paintSelf(graphics1);
                }
                return;
            }
            case 6: {
                Graphics graphics1 = graphics;
                Sprite lh = this;
                if ((50 == currentState || 51 == currentState) && !dying) {
                    lh.effect.paint(graphics1);
                }
                if (51 != currentState && !dying) {
                    lh.paintSelf(graphics1);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws live primary shots from tail to head; mode 6 cycles frames 65, 66, 67, 66 of table 8
     * on frameCounter, and other modes draw part 0 of the spawner's frame table.
     */
    final void renderBullets(Graphics graphics) {
        if (headIndex != tailIndex) {
            for (short s1 = tailIndex; s1 != headIndex; s1 = (short) ((s1 + 1) % 54)) {
                if (activeFlags[s1]) {
                    int i1 = shotXs[s1] - GameWorld.cameraX >> 10;
                    int j1 = shotYs[s1] - GameWorld.cameraY >> 10;
                    if (6 == GameWorld.gameMode) {
                        int i;
                        if ((i = GameWorld.frameCounter % 4) == 0) {
                            StreamOpener.frameTables[8].drawFrame(graphics, 65, i1, j1, 0);
                        } else if (i == 1 || i == 3) {
                            StreamOpener.frameTables[8].drawFrame(graphics, 66, i1, j1, 0);
                        } else {
                            StreamOpener.frameTables[8].drawFrame(graphics, 67, i1, j1, 0);
                        }
                    } else {
                        spawner.anim.drawPart(graphics, 0, 0, i1, j1, 0);
                    }
                }
            }
        }
    }

    /**
     * Draws live secondary shots from read to write index with the spawner's part 0.
     */
    final void renderShells(Graphics graphics) {
        if (writeIndex != readIndex) {
            for (short s1 = readIndex; s1 != writeIndex; s1 = (short) ((s1 + 1) % 54)) {
                if (secondaryFlags[s1]) {
                    int i1 = secondaryXs[s1] - GameWorld.cameraX >> 10;
                    int j1 = secondaryYs[s1] - GameWorld.cameraY >> 10;
                    spawner.anim.drawPart(graphics, 0, 0, i1, j1, 0);
                }
            }
        }
    }

    /**
     * Sets a side tank's sub-state in attr[0] and its matching animation, spawner frame and track
     * frames. 0 is idle, 1 starts the destruction effect, 2 to 7 are movement poses, 8 clears the
     * target, and 9 enters with typeId taken from attr[8]. 10 leaves the screen, its pose chosen
     * from the previous sub-state. Setting the current value again does nothing.
     */
    private void setSubState(int newSub) {
        // Returning early keeps a running animation from restarting every tick updateAI asks for
        // the same pose.
        if (newSub == attr[0]) {
            return;
        }
        int previousSubState = attr[0];
        attr[0] = newSub;
        switch (newSub) {
            case 0:
                setAnim(0);
                spawner.setFrame((short) 2);
                leftTrack.setFrame((short) 16);
                rightTrack.setFrame((short) 16);
                return;
            case 1:
                effect.anim = StreamOpener.frameTables[36];
                effect.setFrame((short) 0);
                effect.reset();
                setAnim(8);
                return;
            case 2:
                setAnim(2);
                spawner.setFrame((short) 3);
                leftTrack.setFrame((short) 4);
                rightTrack.setFrame((short) 5);
                return;
            case 3:
                setAnim(3);
                spawner.setFrame((short) 4);
                leftTrack.setFrame((short) 6);
                rightTrack.setFrame((short) 7);
                return;
            case 4:
                setAnim(6);
                spawner.setFrame((short) 7);
                leftTrack.setFrame((short) 12);
                rightTrack.setFrame((short) 13);
                return;
            case 5:
                setAnim(7);
                spawner.setFrame((short) 8);
                leftTrack.setFrame((short) 14);
                rightTrack.setFrame((short) 15);
                return;
            case 6:
                setAnim(4);
                spawner.setFrame((short) 5);
                leftTrack.setFrame((short) 8);
                rightTrack.setFrame((short) 9);
                return;
            case 7:
                setAnim(5);
                spawner.setFrame((short) 6);
                leftTrack.setFrame((short) 10);
                rightTrack.setFrame((short) 11);
                return;
            case 8:
                linked = null;
                break;
            case 9:
                typeId = (short) attr[8];
                setAnim(0);
                spawner.setFrame((short) 2);
                subIndex = 0;
                subFrame = 0;
                return;
            // Leaving: leftTank coming from 5 or 3 plays animation 5, and from 0 turns with
            // animation 2; the other tank mirrors this with 4 or 2 giving animation 4 and 0 giving
            // 3. Other previous states keep the current animation, and updateAI's case 10 moves on
            // from there.
            case 10:
                if (this == Sprite.leftTank) {
                    if (previousSubState == 5 || previousSubState == 3) {
                        setAnim(5);
                        spawner.setFrame((short) 6);
                        leftTrack.setFrame((short) 10);
                        rightTrack.setFrame((short) 11);
                        return;
                    }
                    if (previousSubState == 0) {
                        setAnim(2);
                        spawner.setFrame((short) 3);
                        leftTrack.setFrame((short) 4);
                        rightTrack.setFrame((short) 5);
                        return;
                    }
                    break;
                }
                if (previousSubState == 4 || previousSubState == 2) {
                    setAnim(4);
                    spawner.setFrame((short) 5);
                    leftTrack.setFrame((short) 8);
                    rightTrack.setFrame((short) 9);
                    return;
                }
                if (previousSubState == 0) {
                    setAnim(3);
                    spawner.setFrame((short) 4);
                    leftTrack.setFrame((short) 6);
                    rightTrack.setFrame((short) 7);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Brings both side tanks in: sub-state 9 with a start height just below cameraY plus
     * viewOffset and an x beside the hero. The target x is their start and attr[2] is set to 30,
     * the health that takeDamage lowers.
     */
    private static void spawnSides() {
        // In multiplayer this needs level flag 8, matching the check in updatePlayer.
        if (GameWorld.multiplayer && (GameWorld.levelFlags & 8) == 0) {
            return;
        }

        StreamOpener.sideTanksActive = true;
        Sprite.leftTank.setSubState(9);
        Sprite.leftTank.posY = GameWorld.cameraY + GameWorld.viewOffset + (StreamOpener.frameTables[Sprite.leftTank.typeId].frameHeights[0] << 10) / 10;
        // The gap is half the side tank's width plus two thirds of the hero's width; 30 and 24
        // pixels give 15 + 16 = 31 pixels, and the result is clamped so the tank stays inside
        // minX.
        Sprite.leftTank.posX = Sprite.hero.posX - (StreamOpener.frameTables[Sprite.leftTank.typeId].frameWidths[0] / 2 + 2 * StreamOpener.frameTables[Sprite.hero.typeId].frameWidths[0] / 3 << 10);
        if (Sprite.leftTank.posX < GameWorld.minX + (StreamOpener.frameTables[Sprite.leftTank.typeId].frameWidths[0] << 10) / 2) {
            Sprite.leftTank.posX = GameWorld.minX + (StreamOpener.frameTables[Sprite.leftTank.typeId].frameWidths[0] << 10) / 2;
        }
        Sprite.leftTank.targetXs[0] = Sprite.leftTank.posX;
        Sprite.leftTank.attr[2] = 30;

        Sprite.rightTank.setSubState(9);
        Sprite.rightTank.posY = GameWorld.cameraY + GameWorld.viewOffset + (StreamOpener.frameTables[Sprite.rightTank.typeId].frameHeights[0] << 10) / 10;
        Sprite.rightTank.posX = Sprite.hero.posX + (StreamOpener.frameTables[Sprite.rightTank.typeId].frameWidths[0] / 2 + 2 * StreamOpener.frameTables[Sprite.hero.typeId].frameWidths[0] / 3 << 10);
        if (Sprite.rightTank.posX > GameWorld.maxX - (StreamOpener.frameTables[Sprite.rightTank.typeId].frameWidths[0] << 10) / 2) {
            Sprite.rightTank.posX = GameWorld.maxX - (StreamOpener.frameTables[Sprite.rightTank.typeId].frameWidths[0] << 10) / 2;
        }
        Sprite.rightTank.targetXs[0] = Sprite.rightTank.posX;
        Sprite.rightTank.attr[2] = 30;
    }

    /**
     * Makes leftTank the one further left by swapping references, then sends each tank to
     * sub-state 10 unless it is dying (1, 11), gone (8) or already leaving (10).
     */
    public static void reorderSides() {
        if (Sprite.leftTank.posX > Sprite.rightTank.posX) {
            PlayerTank swap = Sprite.leftTank;
            Sprite.leftTank = Sprite.rightTank;
            Sprite.rightTank = swap;
        }
        if (1 != Sprite.leftTank.attr[0] && 11 != Sprite.leftTank.attr[0] && 8 != Sprite.leftTank.attr[0] && 10 != Sprite.leftTank.attr[0]) {
            Sprite.leftTank.setSubState(10);
        }
        if (1 != Sprite.rightTank.attr[0] && 11 != Sprite.rightTank.attr[0] && 8 != Sprite.rightTank.attr[0] && 10 != Sprite.rightTank.attr[0]) {
            Sprite.rightTank.setSubState(10);
        }
    }

    /**
     * A side tank's per-tick AI. In sub-states 0 and 2 to 7 it picks a target, walks a
     * start-cruise-stop state machine toward targetXs, moves apart from the other tank, and fires
     * missiles and shots. Sub-states 1 and 11 play the destruction, 9 enters and 10 leaves the
     * screen. The track animators and spawner are stepped every tick.
     */
    public final void updateAI() {
        leftTrack.update();
        rightTrack.update();
        switch (attr[0]) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                Sprite otherTank = this == Sprite.leftTank ? Sprite.rightTank : Sprite.leftTank;
                // Without auto-fire each tank aims 32 pixels to its side of the map centre, so the
                // two spread out.
                if (!GameWorld.autoFireOn) {
                    if (posX > otherTank.posX) {
                        targetXs[slot] = GameWorld.mapPixelWidth / 2 + 32768;
                    } else {
                        targetXs[slot] = GameWorld.mapPixelWidth / 2 - 32768;
                    }
                }
                int width = StreamOpener.frameTables[this.typeId].spriteWidth(this.frameIndex, this.subIndex) << 10;
                int w2 = StreamOpener.frameTables[otherTank.typeId].spriteWidth(otherTank.frameIndex, otherTank.subIndex) << 10;
                boolean flag = false;
                // flag marks overlap: the centres are closer than half the sum of both widths, and
                // the other tank is not gone.
                if (8 != otherTank.attr[0] && (posX - otherTank.posX > 0 ? posX - otherTank.posX : -(posX - otherTank.posX)) < (width + w2) / 2) {
                    flag = true;
                }
                // Until the world is ready the tank is held just above the line at cameraY plus
                // viewOffset, its frame height plus 8 pixels up.
                if (!GameWorld.ready) {
                    posY = GameWorld.cameraY + GameWorld.viewOffset - (StreamOpener.frameTables[typeId].frameHeight(0) + 8 << 10);
                }
                // The target is dropped once it is no longer above the tank (findTarget only picks
                // sprites above), when its attr[0] is 1, 33 or 2, or when its attr[1] is 2 and
                // attr[0] is 9, 10 or 11.
                if (this.linked != null && (posY < this.linked.posY || 1 == this.linked.attr[0] || 33 == this.linked.attr[0] || 2 == this.linked.attr[0] || 2 == this.linked.attr[1] && (9 == this.linked.attr[0] || 10 == this.linked.attr[0] || 11 == this.linked.attr[0]))) {
                    this.linked = null;
                }
                // Retargeting runs when attr[4] drops below 0 and resets it to 15, so once every
                // 17 ticks.
                if (attr[4] < 0) {
                    attr[4] = 15;

                    if (this.linked == null) {
                        // The other tank's target is passed as excluded, so the two tanks spread
                        // over different targets.
                        this.linked = findTarget(this == Sprite.leftTank ? Sprite.rightTank.linked : Sprite.leftTank.linked);
                    }
                    if (this.linked != null) {
                        targetXs[slot] = this.linked.posX;
                    } else {
                        targetXs[slot] = posX;
                    }
                } else {
                    attr[4]--;
                }
                int maxX;

                // Dead zone around the target x: the target's width, a third of it for attr[1] 9,
                // or the tank's own width when it has no target; within half of it the tank stops.
                if (this.linked != null) {
                    maxX = StreamOpener.frameTables[this.linked.typeId].spriteWidth(this.linked.frameIndex, this.linked.subIndex) << 10;
                    if (9 == this.linked.attr[1]) {
                        maxX /= 3;
                    }
                } else {
                    maxX = width;
                }
                // Moving right: idle goes to start pose 3, 3 becomes cruise 5 when its animation
                // ends, and 5 or 3 at the right limit go to stop pose 7, which returns to idle
                // when ready. A tank moving left (2 or 4) first stops with 6.
                if (posX < targetXs[slot] - maxX / 2) {
                    if (2 != attr[0] && 4 != attr[0]) {
                        if (6 == attr[0]) {
                            if (isReady()) {
                                setSubState(0);
                            }
                        } else if (0 == attr[0] && posX < GameWorld.maxX - maxX / 2 && (!flag || 3 != otherTank.attr[0] && 5 != otherTank.attr[0] && 7 != otherTank.attr[0] || otherTank.posX >= otherTank.targetXs[otherTank.slot] - w2 / 4)) {
                            // Idle starts right only away from the limit and when not blocked. It
                            // is blocked while overlapping the other tank when that tank is also
                            // moving right and still left of its target less a quarter of its
                            // width.
                            setSubState(3);
                        } else if (7 == attr[0]) {
                            if (posX < GameWorld.maxX - maxX / 2) {
                                setSubState(3);
                            } else if (isReady()) {
                                setSubState(0);
                            }
                        } else if (3 == attr[0]) {
                            // The limit is maxX less half the dead zone.
                            if (posX < GameWorld.maxX - maxX / 2) {
                                if (isReady()) {
                                    setSubState(5);
                                }
                            } else {
                                setSubState(7);
                            }
                        } else if (5 == attr[0] && posX >= GameWorld.maxX - maxX / 2) {
                            setSubState(7);
                        }
                    } else {
                        setSubState(6);
                    }
                } else if (posX > targetXs[slot] + maxX / 2) {
                    // Mirror for moving left: 2 start, 4 cruise, 6 stop; a tank moving right (3 or
                    // 5) first stops with 7.
                    if (3 != attr[0] && 5 != attr[0]) {
                        if (7 == attr[0]) {
                            if (isReady()) {
                                setSubState(0);
                            }
                        } else if (0 == attr[0] && posX > GameWorld.minX + maxX / 2 && (!flag || 2 != otherTank.attr[0] && 4 != otherTank.attr[0] && 6 != otherTank.attr[0] || otherTank.posX <= otherTank.targetXs[otherTank.slot] + w2 / 4)) {
                            setSubState(2);
                        } else if (6 == attr[0]) {
                            if (posX > GameWorld.minX + maxX / 2) {
                                setSubState(2);
                            } else if (isReady()) {
                                setSubState(0);
                            }
                        } else if (2 == attr[0]) {
                            if (posX > GameWorld.minX + maxX / 2) {
                                if (isReady()) {
                                    setSubState(4);
                                }
                            } else {
                                setSubState(6);
                            }
                        } else if (4 == attr[0] && posX <= GameWorld.minX + maxX / 2) {
                            setSubState(6);
                        }
                    } else {
                        setSubState(7);
                    }
                } else if (3 != attr[0] && 5 != attr[0]) {
                    // Inside the dead zone any motion is brought to a stop through 6 or 7.
                    if (7 == attr[0]) {
                        if (isReady()) {
                            setSubState(0);
                        }
                    } else if (2 != attr[0] && 4 != attr[0]) {
                        if (6 == attr[0] && isReady()) {
                            setSubState(0);
                        }
                    } else {
                        setSubState(6);
                    }
                } else {
                    setSubState(7);
                }
                // Two idle tanks overlapping move apart, the new target being the other tank's x
                // plus or minus this width and half the other width. Without targets on both, they
                // split by position. When only the other has one, this tank moves away from that
                // side unless the map edge is too close.
                if (0 == attr[0] && flag && 0 == otherTank.attr[0]) {
                    if (this.linked == null) {
                        if (otherTank.linked == null) {
                            if (posX < otherTank.posX) {
                                setSubState(2);
                                targetXs[slot] = otherTank.posX - width - w2 / 2;
                            } else {
                                setSubState(3);
                                targetXs[slot] = otherTank.posX + width + w2 / 2;
                            }
                        } else if (otherTank.posX > width + w2 / 2 && posX < otherTank.posX || otherTank.posX > GameWorld.maxX - width - w2 / 2) {
                            setSubState(2);
                            targetXs[slot] = otherTank.posX - width - w2 / 2;
                        } else {
                            setSubState(3);
                            targetXs[slot] = otherTank.posX + width + w2 / 2;
                        }
                    } else if (otherTank.linked != null) {
                        if (posX < otherTank.posX) {
                            setSubState(2);
                            targetXs[slot] = otherTank.posX - width - w2 / 2;
                        } else {
                            setSubState(3);
                            targetXs[slot] = otherTank.posX + width + w2 / 2;
                        }
                    }
                }
                // Cruise poses move a full attr[3] per tick and start or stop poses half of it;
                // all are clamped so half the width stays inside [minX, maxX].
                if (5 == attr[0]) {
                    posX += attr[3];
                    if (posX > GameWorld.maxX - width / 2) {
                        posX = GameWorld.maxX - width / 2;
                    }
                } else if (3 != attr[0] && 7 != attr[0]) {
                    if (4 == attr[0]) {
                        posX -= attr[3];
                        if (posX < GameWorld.minX + width / 2) {
                            posX = GameWorld.minX + width / 2;
                        }
                    } else if (2 == attr[0] || 6 == attr[0]) {
                        posX -= attr[3] / 2;
                        // A start or stop step that lands within a quarter of the other tank's
                        // width short of targetXs[0] snaps onto it.
                        if (posX < targetXs[0] && posX > targetXs[0] - w2 / 4) {
                            posX = targetXs[0];
                        }
                        if (posX < GameWorld.minX + width / 2) {
                            posX = GameWorld.minX + width / 2;
                        }
                    }
                } else {
                    posX += attr[3] / 2;
                    if (posX > targetXs[0] && posX < targetXs[0] + w2 / 4) {
                        posX = targetXs[0];
                    }
                    if (posX > GameWorld.maxX - width / 2) {
                        posX = GameWorld.maxX - width / 2;
                    }
                }
                // attr[5] is the missile cooldown. With auto-fire, attr[1] 1 and fewer than 2
                // spawned, a 1-in-8 random roll launches a homing sprite at a live target; the
                // sign bit is masked off so the remainder is never negative.
                if (attr[5] > 0) {
                    attr[5]--;
                } else if (GameWorld.autoFireOn && 1 == attr[1] && GameWorld.spawnCount < 2 && (StreamOpener.random.nextInt() & 0x7fffffff) % 8 == 0) {
                    Sprite prey;
                    if ((prey = this.linked) != null && !((Unit) prey).isDead()) {
                        Sprite lh;
                        (lh = new Sprite(70, posX + (side << 14), posY + 32768, 8, 11, 1)).setAnim(28);
                        GameWorld.addObject(lh);
                        // attr[6] 2 marks the missile as a side tank's, which tick() checks for
                        // contact with targets whose attr[1] is 28.
                        lh.attr[6] = 2;
                        lh.attr[0] = 2;
                        lh.attr[2] = 15974;
                        lh.linked = prey;
                        lh.trailX = new int[1][];
                        lh.trailY = new int[1][];
                        lh.trailX[0] = new int[10];
                        lh.trailY[0] = new int[10];
                        short s1 = StreamOpener.frameTables[8].animFrames[lh.frameIndex][lh.subIndex];
                        int v1 = lh.flags ^ StreamOpener.frameTables[8].animFlags[lh.frameIndex][lh.subIndex];
                        short s2 = StreamOpener.frameTables[8].frameParts[s1][2];
                        int v2 = StreamOpener.frameTables[8].offsetX(s2, s1, 2, v1);
                        int v3 = StreamOpener.frameTables[8].offsetY(s2, s1, 2, 0, v1);
                        for (int i = 0; i <= 9; i++) {
                            lh.trailX[0][i] = (lh.posX >> 10) + v2 + StreamOpener.frameTables[8].animOffsetX[lh.frameIndex][lh.subIndex];
                            lh.trailY[0][i] = (lh.posY >> 10) + v3 + StreamOpener.frameTables[8].animOffsetY[lh.frameIndex][lh.subIndex];
                        }
                        Sounds.play(8209, 1);
                    }
                } else if (0 == attr[1] && 0 != attr[7] && GameWorld.spawnCount < 2) {
                    // attr[1] 0 with attr[7] set fires the straight shell instead, and attr[5]
                    // gives it a 38-tick cooldown.
                    Sprite lh;
                    (lh = new Sprite(70, posX, posY, 8, 4, 3)).setAnim(26);
                    GameWorld.addObject(lh);
                    lh.attr[0] = 0;
                    // The same whole-pixel launch height as the hero's facing-left launcher, taken
                    // from the side tank's posY.
                    lh.attr[3] = posY - (GameWorld.viewOffset / 4 & ~0x3ff);
                    lh.attr[2] = 2355;
                    attr[5] = 38;
                    Sounds.play(8205, 1);
                }

                // attr[6] is the gun cooldown; with auto-fire both spawner anchors add shots to
                // the shared primary buffer, unsorted, each time it runs out.
                if (attr[6] > 0) {
                    attr[6]--;
                }
                if (GameWorld.autoFireOn && attr[6] <= 0) {
                    for (int i = 0; i < 2; i++) {
                        short x = spawner.anim.anchorX[spawner.anim.frameAt(spawner.animIndex, spawner.frameStep)][i];
                        short y = spawner.anim.anchorY[spawner.anim.frameAt(spawner.animIndex, spawner.frameStep)][i];
                        short nextSlot;
                        if ((nextSlot = (short) ((headIndex + 1) % 54)) != tailIndex) {
                            shotXs[headIndex] = posX + (x << 10);
                            if (0 == attr[0]) {
                                // An idle tank spreads its shots: frameCounter divided by the
                                // cooldown, mod 3, gives +3 pixels for 1, -3 for 0 and none for 2.
                                if (GameWorld.frameCounter / (1 >= (7 - rankA) * 100 / 130 ? 1 : (7 - rankA) * 100 / 130) % 3 == 1) {
                                    shotXs[headIndex] += 3072;
                                } else if (GameWorld.frameCounter / (1 >= (7 - rankA) * 100 / 130 ? 1 : (7 - rankA) * 100 / 130) % 3 == 0) {
                                    shotXs[headIndex] -= 3072;
                                }
                            }
                            shotYs[headIndex] = posY + (-StreamOpener.frameTables[17].frameHeight(13) << 10) + 33280 + (y << 10);
                            activeFlags[headIndex] = true;
                            headIndex = nextSlot;
                            // The cooldown is max(1, (7 - rankA) * 100 / 130); rankA 2 gives 500 /
                            // 130 = 3 ticks.
                            attr[6] = 1 >= (7 - rankA) * 100 / 130 ? 1 : (7 - rankA) * 100 / 130;
                        }
                    }
                }
                break;
            }
            // Falls through so the effect steps on the tick that moves to 11; when it finishes,
            // the tank goes to 8.
            case 1:
                if (this.isReady()) {
                    this.setSubState(11);
                }
            case 11:
                this.effect.update();
                if (!this.effect.isFinished()) {
                    break;
                }
                this.setSubState(8);
                break;
            case 9:
                // Entering, the tank rises 3993 units (about 3.9 pixels) per tick.
                posY -= 3993;
                // Once above the line it snaps to it, goes idle, and primes the missile and gun
                // cooldowns so it does not fire at once.
                if (posY < GameWorld.cameraY + GameWorld.viewOffset - (StreamOpener.frameTables[typeId].frameHeight(0) + 8 << 10)) {
                    setSubState(0);
                    attr[5] = 38;
                    attr[6] = 1 >= (7 - rankA) * 100 / 130 ? 1 : (7 - rankA) * 100 / 130;
                    posY = GameWorld.cameraY + GameWorld.viewOffset - (StreamOpener.frameTables[typeId].frameHeight(0) + 8 << 10);
                }
                break;
            case 10:
                // Each turn animation, when finished, is followed by the cruise animation for that
                // direction.
                if (isReady()) {
                    switch (frameIndex) {
                        case 0:
                            if (this == Sprite.leftTank) {
                                setAnim(2);
                                spawner.setFrame((short) 3);
                                leftTrack.setFrame((short) 4);
                                rightTrack.setFrame((short) 5);
                                break;
                            }
                            setAnim(3);
                            spawner.setFrame((short) 4);
                            leftTrack.setFrame((short) 6);
                            rightTrack.setFrame((short) 7);
                            break;
                        case 2:
                            setAnim(6);
                            spawner.setFrame((short) 7);
                            leftTrack.setFrame((short) 2);
                            rightTrack.setFrame((short) 3);
                            break;
                        case 3:
                            setAnim(7);
                            spawner.setFrame((short) 8);
                            leftTrack.setFrame((short) 2);
                            rightTrack.setFrame((short) 3);
                            break;
                        case 4:
                            setAnim(3);
                            spawner.setFrame((short) 4);
                            leftTrack.setFrame((short) 6);
                            rightTrack.setFrame((short) 7);
                            break;
                        case 5:
                            setAnim(2);
                            spawner.setFrame((short) 3);
                            leftTrack.setFrame((short) 4);
                            rightTrack.setFrame((short) 5);
                            break;
                        default:
                            break;
                    }
                }
                // The frame decides the direction: 5, 3, 7 move right, 4, 2, 6 left, and 6 and 7
                // also move up, all by attr[3] per tick.
                if (frameIndex == 5 || frameIndex == 3 || frameIndex == 7) {
                    posX += attr[3];
                } else if (frameIndex == 4 || frameIndex == 2 || frameIndex == 6) {
                    posX -= attr[3];
                }
                if (frameIndex == 6 || frameIndex == 7) {
                    posY -= attr[3];
                }
                // More than 16 pixels beyond either x limit the tank is marked gone (8).
                if (posX >= GameWorld.minX - 16384 && posX <= GameWorld.maxX + 16384) {
                    break;
                }
                setSubState(8);
                break;
            default:
                break;
        }
        // Stepped every tick so anchor positions for the gun follow the animation.
        spawner.update();
    }

    /**
     * Chooses a target above this tank among live sprites not in attr[0] 9, 10 or 11. The sprite
     * must be on screen, or for attr[1] 28 have its upper two thirds reaching below cameraY. The
     * excluded sprite counts only when its attr[1] is 9 or 28. Returns null when nothing
     * qualifies.
     */
    private Sprite findTarget(Sprite excluded) {
        int j = -1;
        int k = 100000;
        Sprite[] list = GameWorld.sprites;
        int cnt = GameWorld.spriteCount;
        for (int i1 = 0; i1 < cnt; i1++) {
            if (list[i1] != null && (list[i1] != excluded || 9 == list[i1].attr[1] || 28 == list[i1].attr[1])
                    && (list[i1].posY >= GameWorld.cameraY || 28 == list[i1].attr[1] && list[i1].posY + (StreamOpener.frameTables[list[i1].typeId].spriteHeight(list[i1].frameIndex, list[i1].subIndex) << 10 << 2) / 6 > GameWorld.cameraY)
                    && list[i1].posY < posY && !((Unit) list[i1]).isDead() && list[i1].attr[0] != 9 && list[i1].attr[0] != 10 && list[i1].attr[0] != 11) {
                // The score is the vertical gap plus the signed horizontal difference, in pixels.
                int j1 = (posY - list[i1].posY >> 10) + (posX - list[i1].posX >> 10);
                // The first candidate is always taken; a later one replaces it only with a smaller
                // score that is still above 64. Scores 100, 50, 80 in that order pick 80, since 50
                // is not above 64.
                if (-1 == j || j1 < k && j1 > 64) {
                    k = j1;
                    j = i1;
                }
            }
        }

        if (j != -1) {
            return list[j];
        }
        return null;
    }

    /**
     * Lowers the side tank's health in attr[2]; reaching 0 starts the destruction (sub-state 1)
     * unless it is already under way.
     */
    final void takeDamage(int i) {
        if (attr[2] - i > 0) {
            attr[2] = attr[2] - i;
            return;
        }
        attr[2] = 0;
        if (11 != attr[0] && 1 != attr[0]) {
            setSubState(1);
        }
    }
}

/*
 * Runs the player ship, and the two wingman instances built from the same class, for each game
 * mode. tick() updates and paint() draws, both choosing a per-mode routine from GameWorld.mode.
 * Almost all state is static, so the player and the wingmen share one set of fields: health,
 * state, timers, and two 54-slot ring buffers of shots (bullets and missiles). The mode routines
 * feed these queues, move them and test them against enemies, walls and items, then paint reads
 * the same queues. enterStage restores the values that saveCameraState and the other saved fields
 * hold, and must run after GameWorld.mode's saved value (mode2) is set.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Only collisionBox and the inherited GameObject fields belong to one instance. Every static field
 * below is shared by the player and both wingmen (GameObject.cachedPlayerA and cachedPlayerB), so
 * a wingman writing bulletHead or powerLevel changes the player's view of them too.
 */
class PlayerUnit extends GameObject //我方单位
{
    /**
     * Player state for setState3: 0 is normal control, 1 runs the hook animation, 2 switches side
     * once its animation ends, and 50 then 51 run the defeat dialog that applyDamage starts when
     * health reaches zero.
     */
    static int state;
    static int score;
    static int combo;
    static int frameCount;
    static int tickCount;
    static int lastX;
    static int lastY;
    static boolean bounced;
    static byte mode2;
    static int savedHealth;
    static boolean transitioning;
    static int savedCounter;
    static int savedScore;
    static boolean restored;
    static int turnTimer;
    static boolean fastMode;
    static int counter;
    static int weaponAmmo;
    static int[][] attackBox = null;
    static int turnSpeed;
    static int scrollSpeed;
    static int pendingHits;
    static int maxScrollLeft;
    static int maxScrollRight;
    static int maxHealth;
    static int powerLevel;
    static int slowLevel;
    /**
     * In weapon type 1 it counts down only while chargeState is 0, and a new charge needs it to be
     * 0; starting a charge sets it to 9.
     */
    static int fireCooldown;    //射击使用的冷却时间
    /**
     * Four reload timers, decremented in updateStage. Slots 0 and 1 gate the two player-side shots
     * (reloaded to 54 frames) and slots 2 and 3 the enemy-side shots (63 frames).
     */
    static int[] shotTimers;
    static int health;
    static int fallTimer;
    /**
     * Ring buffer indices into bulletX, bulletY and bulletAlive, modulo 54: head is the next free
     * slot and tail the oldest live one. Equal indices mean empty, and a write is refused when
     * (head + 1) % 54 equals tail, so at most 53 bullets are queued.
     */
    static short bulletHead;
    static short bulletTail;
    static short shootDelay;
    static boolean[] bulletAlive;
    static int[] bulletX;
    static int[] bulletY;
    /**
     * Same 54-slot ring layout as the bullet queue. Only the enemy-side stream in update3 writes
     * it, and checkHits tests it only against enemies whose canFire() is true.
     */
    static short missileHead;
    static short missileTail;
    static boolean[] missileAlive;
    static int[] missileX;
    static int[] missileY;
    /**
     * specialTimer is the 681-frame cooldown before the wingmen can be called again.
     * specialDuration is the 272-frame stay, and when it reaches zero update3 calls updateBullets3
     * to send them off.
     */
    static short specialTimer;
    static short specialDuration;
    static int hookTimer;               //钩子使用的计时器
    static int angle;                   //角度
    static int prevAngle;
    /**
     * Length in pixels of the clear path toward targetActor found by updateTargeting; paintBoss
     * draws one beam segment for each 11 pixels of it.
     */
    static int maxTargetRange;
    /**
     * updateTargeting sets it to 95 while the target is reachable and counts it down otherwise. On
     * reaching 0 it plays a sound and drops to -1, and updateCombat treats any negative value as
     * defeat.
     */
    static int lockTimer = 0;
    static int[] cachedX = null;
    static int[] cachedY = null;
    static Monster lockedMonster = null;
    static GameObject lockedObject = null;
    static Monster retreatTarget = null;
    static Monster targetActor = null;
    static Monster homeBase = null;
    static int shotOrderA[] = {3, 1, 6, 5, 2, 7, 0};
    static int shotOrderB[] = {3, 1, 6, 5, 2, 7, 0};
    static int hurtTimer;
    static int hitFlashTimer;
    /**
     * Picks between the two control sides: player side fires paired shots into the sorted bullet
     * queue, enemy side fires single shots and the missile stream. toggleSide flips it and
     * enterStage restores it from transitioning.
     */
    static boolean onPlayerSide = true;
    /**
     * Set once Menu reports the dialog finished; on the following frame the dialog states end the
     * level and clear it again. While it is set, the paint routines skip the dialog and the ship.
     */
    static boolean dialogDone;           //判断是否弹出对话框
    static int shotTimer1;
    static int shotTimer2;
    static boolean invincible = false;
    static int shotDirection;
    static int chargeState;             //当前充能状态
    static int chargeLevel;             //充能阶段
    static byte nextMode;
    static boolean entering;
    /**
     * When true, autoTargetX and autoTargetY replace key input: the ship moves toward them until
     * within 6144 units (6 pixels) on each axis, and firing, the hook and the wall check in
     * updateRetreat are off.
     */
    static boolean autopilot = false;
    static int autoTargetX;
    static int idleTicks;
    static int autoTargetY;
    /**
     * Per-instance buffer that getCollisionBox overwrites and returns on each call, so callers
     * must read it before the next call.
     */
    int[][] collisionBox = new int[1][4];

    PlayerUnit(int x, int y, int type, int sprite, int hp) {
        this(x, y, type, sprite, hp, -1);    //初始化基类（id为-1）
    }

    PlayerUnit(int x, int y, int type, int sprite, int hp, int id) {
        super(x, y, type, sprite, hp, id);    //初始化基类
    }

    /**
     * Ignores negative values and the current state, so repeated requests cost nothing. The old
     * position and old state are read but not used for the result. Each real change clears
     * movement steps so the new state starts from rest, then picks the state's animation.
     */
    void setState3(int s) {
        if (s < 0) {
            return;
        }
        if (s == state) {
            return;
        }

        int oldX = this.posX;
        int oldY = this.posY;
        flags &= ~0x400;

        int old = state;
        state = s;

        moveStepX = 0;
        moveStepY = 0;
        int c = 0;

        switch (s) {
            //站立
            case 0:
                setAnimation3(0);
                break;

            //移动
            case 1:
                setAnimation3(10);
                GameObject.player.vars[0] = 0;
                break;

            case 2:
                setAnimation3(9);
                GameObject.player.vars[0] = 0;
                break;

            // Prepares the dialog sprite (set 32, frame 0) once on entry, so states 50 and 51 only
            // need to position and update Menu each frame. Mode 6 uses animation 17 for the ship
            // and every other mode uses 8.
            case 50:
                Menu.spriteFrame = GameCanvas.sprites[32];
                Menu.setFrame((short) 0);
                Menu.reset();
                Menu.tick();

                GameObject.player.vars[0] = 0;
                if (6 == GameWorld.mode) {
                    setAnimation3(17);
                    break;
                }
                setAnimation3(8);
                break;
            default:
                break;
        }
    }

    /**
     * The state-0 update for stage modes 0 and 5. The steps run in this order: hurt timer,
     * level-complete switch, lift scoring, wingman call, hook, wingman recall, vertical scroll,
     * facing, paired shots, enemy-side shots, then the laser stream. The early returns on level
     * completion and on a player-side hook press skip all later steps for that frame.
     */
    void update3() {
        if (hurtTimer > 0) {
            hurtTimer--;
        }

        // levelComplete is consumed here so it fires once. The flash kind is 128 on the player
        // side and 129 on the enemy side, and state 2 makes updateStage call toggleSide.
        if (GameObject.levelComplete) {
            GameObject.levelComplete = false;
            GameCanvas.flashTimer = 60;
            GameCanvas.flashKind = onPlayerSide ? 128 : 129;
            setState3(2);
            return;
        }
        // Lift scoring: while the lift's vars[1] is 0, the player scores 10 when within 24 pixels
        // of the lift target horizontally, the top of the player's bounds lies inside the lift box
        // vertically, and posX is inside the box or crossed it since prevPlayerX. The second
        // branch repeats the test with one pixel (1024 units) of vertical slack once vars[2] is
        // already 1. Each call where either test passes adds 10 and decrements liftCount.
        if (GameWorld.liftMode) {
            if (GameObject.secondLift.vars[1] == 0) {
                int[][] lb = GameObject.secondLift.getHitboxes();
                int[] pb = getBounds();
                // The absolute x gap is shifted to pixels before comparing: posX 100000 and target
                // 80000 give 20000 >> 10 = 19, within 24, while a gap of 25600 gives 25 and fails.
                if ((posX - GameObject.secondLift.target.posX > 0 ? posX - GameObject.secondLift.target.posX : -(posX - GameObject.secondLift.target.posX)) >> 10 <= 24
                        && pb[1] >= lb[0][1] && pb[1] < lb[0][3]
                        && (posX <= lb[0][2] && posX >= lb[0][0] || GameObject.prevPlayerX <= lb[0][0] && posX >= lb[0][2]
                        || posX <= lb[0][0] && GameObject.prevPlayerX >= lb[0][2])) {
                    score += 10;
                    GameObject.secondLift.vars[2] = 1;
                    GameWorld.liftCount--;
                } else if (1 == GameObject.secondLift.vars[2]
                        && (posX - GameObject.secondLift.target.posX > 0 ? posX - GameObject.secondLift.target.posX : -(posX - GameObject.secondLift.target.posX)) >> 10 <= 24
                        && pb[1] >= lb[0][1] - 1024 && pb[1] <= lb[0][3] + 1024
                        && (posX <= lb[0][2] && posX >= lb[0][0] || GameObject.prevPlayerX <= lb[0][0] && posX >= lb[0][2]
                        || posX <= lb[0][0] && GameObject.prevPlayerX >= lb[0][2])) {
                    score += 10;
                    GameObject.secondLift.vars[2] = 1;
                    GameWorld.liftCount--;
                } else {
                    GameObject.secondLift.vars[2] = 0;
                }
            } else {
                GameObject.secondLift.vars[2] = 0;
            }
            // Stored after the test so that next frame's crossing check compares against this
            // frame's position.
            GameObject.prevPlayerX = posX;
            GameObject.prevPlayerY = posY;
        }
        if (specialTimer > 0) {
            specialTimer--;
        }
        // Calls the wingmen only when the cooldown has run out, the lift is off, the ship is on
        // the player side, autopilot is off and any script allows combat with bit 8 set. Both
        // timers start together, so the wingmen stay 272 frames and the next call is possible 681
        // frames after this one.
        if (GameCanvas.wasPressed(128L, 128L) && !GameWorld.liftMode && 0 == specialTimer && onPlayerSide && !autopilot
                && (!GameWorld.scripted || GameWorld.scriptCombatAllowed) && (!GameWorld.scripted || (GameWorld.scriptFlags & 8) != 0)) {
            GameWorld.pendingEvent = 153;
            specialTimer = 681;
            specialDuration = 272;
            updateBullets2();
        }
        // While the hook timer runs (63 frames from the press), a second hook object is spawned
        // when the elapsed frames equal half the frame count of sprite 34's animation 0. With a
        // 20-frame animation that happens once, 10 frames in, when hookTimer is 53.
        if (hookTimer > 0) {
            hookTimer--;   //钩键发射
            if (GameObject.hookActive && 63 - hookTimer == GameCanvas.sprites[34].getFrameCount(0) / 2) {
                GameObject li = new GameObject(15, posX, posY, 34, 4);
                li.setAnimation3(0);
                li.vars[0] = 0;
                GameWorld.add(li);
            }
        } else if (GameCanvas.wasPressed(2L, 2L) && !autopilot && (!GameWorld.scripted || fastMode)) {
            // On the player side the press also enters state 1, which updateStage returns to state
            // 0 when the animation completes, and returns at once so nothing else runs this frame.
            // The enemy side spawns the same hook but keeps updating.
            if (onPlayerSide) {
                hookTimer = 63;
                setState3(1);
                GameObject li = new GameObject(15, posX, posY, 34, 4);
                li.setAnimation3(0);
                li.vars[0] = 0;
                GameWorld.add(li);

                GameObject.hookActive = true;
                return;
            }
            hookTimer = 63;
            GameObject li = new GameObject(15, posX, posY, 34, 4);
            li.setAnimation3(0);
            li.vars[0] = 0;
            GameWorld.add(li);

            GameObject.hookActive = true;
        }
        if (GameCanvas.wasPressed(8L, 8L)) {

        }
        // The decrement comes before the zero test, so the wingmen are sent away exactly once, on
        // the frame the stay reaches 0.
        if (specialDuration > 0) {
            specialDuration--;
            if (0 == specialDuration) {
                updateBullets3();
            }
        }
        // Scroll speed grows by 844 per frame while the input (or the autopilot target more than 6
        // pixels away) holds, up to the caps, and drops straight to 0 when released. With a cap of
        // 2532 the speed goes 844, 1688, 2532 and reaches the cap on the third frame.
        if (autopilot && autoTargetY + 6144 < GameWorld.cameraY || !autopilot && (GameCanvas.isKeyHeld(131076L, 131076L) || GameCanvas.wasPressed(131076L, 131076L))) {
            scrollSpeed -= 844;
            if (scrollSpeed < -maxScrollLeft) {
                scrollSpeed = -maxScrollLeft;
            }
        } else if (autopilot && autoTargetY - 6144 > GameWorld.cameraY || !autopilot && (GameCanvas.isKeyHeld(262400L, 262400L) || GameCanvas.wasPressed(262400L, 262400L))) {
            scrollSpeed += 844;
            if (scrollSpeed > maxScrollRight) {
                scrollSpeed = maxScrollRight;
            }
        } else {
            scrollSpeed = 0;
        }
        // Camera and ship move by the same amount, so the ship keeps its screen position while the
        // view scrolls. The upward move is refused once the camera would reach 36864 (36 pixels)
        // unless freeScroll is set. The downward move stops near the bottom limit derived from the
        // 260-pixel height minus the ship sprite's height.
        if (scrollSpeed < 0 && (GameWorld.cameraY + scrollSpeed > 36864 || GameWorld.freeScroll)
                || scrollSpeed > 0 && GameWorld.cameraY + scrollSpeed < (260 - GameCanvas.sprites[spriteSet].getHeight(0) << 10) - 36) {
            GameWorld.cameraY += scrollSpeed;
            posY += scrollSpeed;
        }
        updateFacing();

        //我方射击，子弹限制为最大两个
        if (!autopilot && GameCanvas.wasPressed(16416L, 16416L) && GameWorld.allyShotCount < 2 && onPlayerSide) {
            boolean shot = false;
            if (!GameWorld.scripted || (GameWorld.scriptFlags & 2) != 0 && GameWorld.scriptCombatAllowed) {
                for (int i = 0; i < 2; i++) {
                    if (shotTimers[i] == 0) {
                        shotTimers[i] = 54;
                        shot = true;
                        if (i == 0) {
                            shotDirection = -1;
                            break;
                        }
                        shotDirection = 1;
                        break;
                    }
                }
            }
            if (shot) {
                // The shot starts 24 pixels below the player and offset sideways by 12 pixels
                // times shotDirection. It homes on the lock-on target only while lockOn.vars[0] is
                // 1; otherwise its target is cleared.
                GameObject li = new GameObject(70, GameObject.player.posX + shotDirection * 12288, GameObject.player.posY + 24576, 8, 11, 0);
                li.setAnimation3(28);
                GameWorld.add(li);
                li.vars[0] = 2;
                li.vars[6] = 0;
                li.vars[2] = 10137;

                if (GameWorld.lockOn.vars[0] == 1) {
                    li.target = GameWorld.lockOn.target;
                } else {
                    li.target = null;
                }
            }
        }
        //敌方射击
        if (!autopilot && GameCanvas.wasPressed(16416L, 16416L) && GameWorld.enemyShotCount < 2 && !onPlayerSide
                && (!GameWorld.scripted || GameWorld.scriptCombatAllowed)) {
            boolean shot = false;
            for (int i = 2; i < 4; i++) {
                if (shotTimers[i] == 0) {
                    shotTimers[i] = 63;
                    shot = true;
                    break;
                }
            }
            if (shot) {
                GameObject li = new GameObject(70, GameObject.player.posX, GameObject.player.posY, 8, 4, 2);
                li.setAnimation3(27);
                GameWorld.add(li);

                li.vars[0] = 0;
                // Aims the shot a quarter view height above the player. The & ~0x3ff drops the
                // fractional 10 bits, so the offset is a whole pixel: a viewHeight of 266240 gives
                // 66560, exactly 65 pixels.
                li.vars[3] = GameObject.player.posY - (GameWorld.viewHeight / 4 & ~0x3ff);
                li.vars[2] = 4223;
                GameWorld.nextAltFrame = !GameWorld.altFrame;
            }
        }

        if (shootDelay > 0) {
            shootDelay--;
        }

        // The laser stream emits getShotCount() shots per volley, each offset by the current
        // Effects cell's offset tables for that column. Player-side shots go into the bullet queue
        // in y order, and enemy-side shots are appended to the missile queue.
        if (GameWorld.laserEnabled && (!GameWorld.scripted || (GameWorld.scriptFlags & 1) != 0)) {
            Effects.update();
            if (shootDelay <= 0 && (!GameWorld.scripted || (GameWorld.scriptFlags & 1) != 0)) {
                for (int i = 0; i < getShotCount(); i++) {
                    int idx = i;
                    short dx = Effects.sprite.offsetX[Effects.sprite.getCell(Effects.anim, Effects.frame)][i];
                    short dy = Effects.sprite.offsetY[Effects.sprite.getCell(Effects.anim, Effects.frame)][i];

                    if (onPlayerSide) {
                        // A full queue drops this shot without changing shootDelay, so the next
                        // frame tries again.
                        short n = (short) ((bulletHead + 1) % 54);
                        if (n != bulletTail) {
                            short next = bulletHead;
                            short cur = (short) ((bulletHead - 1 + 54) % 54);

                            //按纵坐标插入，保持队列有序
                            for (; next != bulletTail && bulletY[cur] > posY; next = cur, cur = (short) ((cur - 1 + 54) % 54)) {
                                bulletX[next] = bulletX[cur];
                                bulletY[next] = bulletY[cur];
                                bulletAlive[next] = bulletAlive[cur];
                            }

                            bulletX[next] = posX + (dx << 10);
                            bulletY[next] = posY + (-GameCanvas.sprites[18].getHeight(5) << 10) + 21120 + (dy << 10);
                            bulletAlive[next] = true;
                            bulletHead = n;

                            // The delay is 7 minus powerLevel (or slowLevel on the enemy side),
                            // but never less than 1: powerLevel 3 gives a volley every 4 frames,
                            // and powerLevel 7 or more gives one every frame.
                            shootDelay = (short) (1 >= (onPlayerSide ? 7 - powerLevel : 7 - slowLevel) ? 1 : onPlayerSide ? 7 - powerLevel : 7 - slowLevel);
                        }
                    } else {
                        short n = (short) ((missileHead + 1) % 54);
                        if (n != missileTail) {
                            missileX[missileHead] = posX + (dx << 10);
                            missileY[missileHead] = posY + (-GameCanvas.sprites[18].getHeight(5) << 10) + 21120 + (dy << 10);
                            missileAlive[missileHead] = true;
                            missileHead = n;

                            shootDelay = (short) (1 >= (onPlayerSide ? 7 - powerLevel : 7 - slowLevel) ? 1 : onPlayerSide ? 7 - powerLevel : 7 - slowLevel);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shots per volley; the stream loops and the wingmen read columns 0 and 1 of the Effects
     * offset tables with it.
     */
    int getShotCount() {
        return 2;
    }

    /**
     * vars[0] holds the heading: -1 when moving toward smaller x, 1 toward larger x, 0 when level.
     * Starting from 0, a turn animation (2 or 3) plays, then the held loop (6 or 7) once it
     * completes. Reversing first plays the return animation (5 or 4) before the new turn.
     * Releasing plays the return animation and resets the heading to 0 when it ends. Every change
     * also resets Effects to state 2 so the effect follows the new animation.
     */
    void updateFacing() {
        //更新朝向
        if (autopilot && autoTargetX + 6144 < posX || !autopilot && GameCanvas.isKeyHeld(32784L, 32784L)) {
            if (vars[0] == 0) {
                vars[0] = -1;
                setAnimation3(2);
                Effects.setState((short) 2);
                turnSpeed = 844;
            } else if (vars[0] == -1) {
                if (isFrameComplete()) {
                    setAnimation3(6);
                    Effects.setState((short) 2);
                }
            } else if (vars[0] == 1) {
                setAnimation3(5);
                if (isFrameComplete()) {
                    vars[0] = -1;
                    setAnimation3(2);
                    Effects.setState((short) 2);
                    turnSpeed = 844;
                }
            }
        } else if (autopilot && autoTargetX - 6144 > posX || !autopilot && GameCanvas.isKeyHeld(65600L, 65600L)) {
            if (vars[0] == 0) {
                vars[0] = 1;
                Effects.setState((short) 2);
                setAnimation3(3);
                turnSpeed = 844;
            } else if (vars[0] == 1) {
                if (isFrameComplete()) {
                    setAnimation3(7);
                    Effects.setState((short) 2);
                }
            } else if (vars[0] == -1) {
                setAnimation3(4);
                if (isFrameComplete()) {
                    vars[0] = 1;
                    setAnimation3(3);
                    Effects.setState((short) 2);
                    turnSpeed = 844;
                }
            }
        } else {
            if (vars[0] == -1) {
                Effects.setState((short) 2);
                setAnimation3(4);
            } else if (vars[0] == 1) {
                Effects.setState((short) 2);
                setAnimation3(5);
            }

            if (isFrameComplete()) {
                vars[0] = 0;
                setAnimation3(0);
                Effects.setState((short) 2);
            }
        }
    }

    /**
     * 按游戏模式切换更新函数
     */
    void tick() {
        // Each case is one mode's update; modes 2 and anything unlisted do nothing here, and paint
        // uses the same mapping for drawing.
        switch (GameWorld.mode) {
            case 0:
            case 5:
                updateStage();
                break;
            case 1:
                updateFireMode();
                break;
            case 3:
                updateRetreat();
                break;
            case 4:
                updateCombat();
                break;
            case 6:
                updateMove();
                break;
            default:
                break;
        }
        // Saved after the mode update, so chooseMoveStep on the next frame can step the ship back
        // toward this frame's final position.
        lastX = posX;
    }

    /**
     * Mode 6: the ship orbits homeBase at a radius of 98304 units (96 pixels) and feeds the shared
     * bullet queue with shots that moveAlongPath steers into the base. State 50 falls through into
     * 51 to run the defeat dialog. Any other state first plays the entrance animation, then turns
     * the orbit angle 3 degrees per frame under input.
     */
    void updateMove() {
        switch (state) {
            case 50:
                if (isFrameComplete()) {
                    setState3(51);
                }
            case 51:
                Menu.setPosition((posX - GameWorld.viewX >> 10) + 0, posY - GameWorld.viewY >> 10);
                Menu.update();

                // The dialog ends a frame after Menu finishes: the flag set below is seen on the
                // next call, which requests scene 50, shows screen 18 and stops the level. The
                // return also skips moveAlongPath for that frame.
                if (dialogDone) {
                    dialogDone = false;
                    GameCanvas.requestScene(50);
                    GameCanvas.resetInput();
                    GameCore.setScreen(18);
                    GameWorld.stopLevel();
                    Display2.show(32777, 1);
                    return;
                }
                if (Menu.isFinished()) {
                    dialogDone = true;
                }
                break;
            default:
                // Animation 0 is the entrance. The first frame after entering restarts it from
                // frame 0; when it completes, animation 13 is set and later frames take the normal
                // path. Until then the ship is held on the orbit.
                if (0 == animId) {
                    if (entering) {
                        entering = false;
                        frameIndex = 0;
                        frameTick = 0;
                    } else if (isFrameComplete()) {
                        setAnimation3(13);
                    }

                    // sin and cos come back scaled by 1000, so the offset ranges over ±98304. At
                    // angle 90 the x offset is 98304 and the y offset is 0.
                    posX = homeBase.posX + 98304 * GameCanvas.sin(angle) / 1000;
                    posY = homeBase.posY + 98304 * GameCanvas.cos(angle) / 1000;
                    return;
                }
                if (hurtTimer > 0) {
                    hurtTimer--;
                }

                if (hookTimer > 0) {
                    hookTimer--;
                } else if (GameCanvas.wasPressed(2L, 2L) && !entering && !autopilot) {
                    hookTimer = 63;
                    GameObject li = new GameObject(15, posX, posY, 34, 4);
                    li.setAnimation3(0);
                    li.vars[0] = 0;
                    GameWorld.add(li);
                }
                prevAngle = angle;
                if (GameCanvas.isKeyHeld(32784L, 32784L) && !entering) {
                    vars[0] = 1;
                    angle = (angle + 3) % 360;
                } else if (GameCanvas.isKeyHeld(65600L, 65600L) && !entering) {
                    vars[0] = -1;
                    angle = (angle - 3 + 360) % 360;
                } else if (angle * 10 / 225 * 225 / 10 > angle - 3 && angle * 10 / 225 * 225 / 10 < angle + 3) {
                    //角度已对齐扇区
                    vars[0] = 0;
                } else {
                    //继续向扇区边界转动
                    angle = (angle + 3 * vars[0] + 360) % 360;
                }

                //根据角度来选择动画
                setAnimation3(1 + (180 + angle) % 360 * 10 / 225);
                posX = homeBase.posX + 98304 * GameCanvas.sin(angle) / 1000;
                posY = homeBase.posY + 98304 * GameCanvas.cos(angle) / 1000;
                // While homeBase's vars[0] is not 34, 1 or 33, one bullet per frame is queued at
                // the corner of the last hitbox. A full queue ends the case early, and
                // moveAlongPath still runs.
                if (34 != homeBase.vars[0] && 1 != homeBase.vars[0] && 33 != homeBase.vars[0] && 0 == GameWorld.tick % 1) {
                    short next = (short) ((bulletHead + 1) % 54);
                    if (next == bulletTail) {
                        break;
                    }
                    int[] pos = getHitboxes()[partCount - 1];
                    bulletX[bulletHead] = pos[0];
                    bulletY[bulletHead] = pos[1];
                    bulletAlive[bulletHead] = true;
                    bulletHead = next;
                }
                break;
        }

        moveAlongPath();
    }

    /**
     * Steers each queued bullet toward homeBase and removes it on a wall tile, on a reverse
     * heading outside the accepted bands, or on reaching the base. shipAngle is homeBase.vars[10]
     * rounded down to its 22.5-degree sector; a bullet that enters the base bounds while its
     * heading from the base lies within 120 degrees of shipAngle is absorbed without damage,
     * otherwise it deals 10.
     */
    void moveAlongPath() {
        int shipAngle = homeBase.vars[10] * 10 / 225 * 225 / 10;

        if (bulletHead != bulletTail) {
            for (short i = bulletTail; i != bulletHead; i = (short) ((i + 1) % 54)) {
                // Only a dead bullet at the tail is released; dead slots further along stay in
                // place until the tail reaches them, so the queue never needs compacting.
                if (i == bulletTail && !bulletAlive[i]) {
                    bulletTail = (short) ((i + 1) % 54);
                } else {
                    //子弹朝主机移动
                    int dir = GameCanvas.angleOf(homeBase.posX - bulletX[i] >> 10, homeBase.posY - bulletY[i] >> 10);
                    // Each bullet moves 12672 units (about 12.4 pixels) per frame along the fresh
                    // direction to the base, so it tracks a moving base.
                    bulletX[i] += 12672 * GameCanvas.sin(dir) / 1000;
                    bulletY[i] += 12672 * GameCanvas.cos(dir) / 1000;
                    // reverse is the heading from the base back to the bullet. The window test
                    // tries it at -360, 0 and +360 so it works across the wrap: with shipAngle 0
                    // the window is -120 to 120, and reverse 300 matches through 300 - 360 = -60.
                    int reverse = (dir + 180) % 360;
                    int min = shipAngle - 120;
                    int max = shipAngle + 120;
                    int[] rect = homeBase.getBounds();
                    // A bullet on tile 1 is removed, and so is one whose reverse heading is
                    // between 73 and 113 degrees.
                    if (1 != GameWorld.getTile(bulletX[i] >> 10, bulletY[i] >> 10) && (reverse >= 114 || reverse <= 72)) {
                        if ((reverse < max && reverse > min || reverse + 360 < max && reverse + 360 > min || reverse - 360 < max && reverse - 360 > min)
                                && bulletX[i] > rect[0] && bulletY[i] > rect[1] && bulletX[i] < rect[2] && bulletY[i] < rect[3]) {
                            bulletAlive[i] = false;
                        } else if (bulletX[i] > rect[0] && bulletY[i] > rect[1] && bulletX[i] < rect[2] && bulletY[i] < rect[3]) {
                            bulletAlive[i] = false;
                            homeBase.applyDamage(10, 5);
                        }
                    } else {
                        bulletAlive[i] = false;
                    }
                }
            }
        }
    }

    /**
     * Mode 4, the boss fight. State 2 switches side and 50 falls through into the 51 dialog. In
     * any other state the ship scrolls vertically with no camera change, the boss updates, the
     * boss's aim can hurt the ship, walls bounce it, and updateTargeting measures the path to the
     * target.
     */
    void updateCombat() {
        switch (state) {
            case 2:
                toggleSide();
                break;
            case 50:
                if (isFrameComplete()) {
                    setState3(51);
                }
                //不用break，与下面合并
            case 51:
                Menu.setPosition((posX - GameWorld.viewX >> 10) + 0, posY - GameWorld.viewY >> 10);
                Menu.update();

                if (dialogDone) {
                    dialogDone = false;
                    GameCanvas.resetInput();
                    GameCore.setScreen(18);
                    GameWorld.stopLevel();
                    Display2.show(32777, 1);
                    return;
                }
                if (Menu.isFinished()) {
                    dialogDone = true;
                }
                break;
            default: {
                if (hurtTimer > 0) {
                    hurtTimer--;
                }

                // A negative lock timer, set by updateTargeting after its countdown runs out, ends
                // the level, but this frame's update still continues.
                if (lockTimer < 0) {
                    //战败
                    GameCanvas.requestScene(50);
                    GameCanvas.resetInput();
                    GameCore.setScreen(18);
                    GameWorld.stopLevel();
                    Display2.show(32777, 1);
                }

                if (GameObject.levelComplete) {
                    //战斗胜利
                    GameObject.levelComplete = false;
                    GameCanvas.flashTimer = 60;
                    GameCanvas.flashKind = onPlayerSide ? 128 : 129;
                    setState3(2);
                    return;
                }

                if (autopilot && autoTargetY + 6144 < GameWorld.cameraY || !autopilot && (GameCanvas.isKeyHeld(131076L, 131076L) || GameCanvas.wasPressed(131076L, 131076L))) {
                    scrollSpeed -= 844;
                    if (scrollSpeed < -maxScrollLeft) {
                        scrollSpeed = -maxScrollLeft;
                    }
                } else if (autopilot && autoTargetY - 6144 > GameWorld.cameraY || !autopilot && (GameCanvas.isKeyHeld(262400L, 262400L) || GameCanvas.wasPressed(262400L, 262400L))) {
                    scrollSpeed += 844;
                    if (scrollSpeed > maxScrollRight) {
                        scrollSpeed = maxScrollRight;
                    }
                } else {
                    scrollSpeed = 0;
                }
                // Unlike update3, the scroll here moves only the ship; the camera is left to the
                // boss logic.
                posY += scrollSpeed;

                // Keeps the ship's bottom edge, its current cell height plus 12 pixels below posY,
                // above worldBottom.
                if (GameWorld.worldBottom < posY + (GameCanvas.sprites[spriteSet].getCellHeight(animId, frameIndex) + 12 << 10)) {
                    posY = GameWorld.worldBottom - (GameCanvas.sprites[spriteSet].getCellHeight(animId, frameIndex) + 12 << 10);
                }

                updateFacing();

                GameWorld.updateBoss();

                // aimAt returns an angle range from the target to this ship, or null, and a null
                // result counts as a hit. Each call that hits deals 25, and the hurt timer only
                // gates knockback, not health loss.
                int[] angles = targetActor.aimAt(this, 0);

                if (null != angles) {
                    int dir = 0;
                    // Near the 0/360 seam the target's facing (vars[8]) is moved by a full turn to
                    // the same side as the aim angle. With an aim of 10 and a facing of 355 the
                    // range becomes -5..-5, which can then be compared with the aim range
                    // directly. The ±0 offsets make the facing range a single angle.
                    if (angles[0] < 90) {
                        dir = -1;
                    } else if (angles[0] > 270) {
                        dir = 1;
                    }

                    int min = targetActor.vars[8] - 0;
                    int max = targetActor.vars[8] + 0;

                    if (-1 == dir && min > 270) {
                        min -= 360;
                        max -= 360;
                    } else if (1 == dir && min < 90) {
                        min += 360;
                        max += 360;
                    }

                    // Damage needs the facing to fall within the aim range and the ship to be no
                    // farther than targetActor.vars[14] pixels from it, as measured by
                    // distanceToTarget.
                    if (GameObject.rangesOverlap(min, max, angles[0], angles[1]) && distanceToTarget() <= targetActor.vars[14]) {
                        applyDamage(25);
                    }
                } else {
                    applyDamage(25);
                }

                chooseMoveStep();

                updateTargeting();
                break;
            }
        }
    }

    void updateTargeting() {
        maxTargetRange = 0;
        int step = 12;
        boolean reached = false;
        int[] bounds = targetActor.getBounds();
        int dir = GameCanvas.angleOf((bounds[0] + bounds[2]) / 2 - posX >> 10, (bounds[1] + bounds[3]) / 2 - posY >> 10);

        int distance = (int) Math.sqrt(((bounds[0] + bounds[2]) / 2 - posX >> 10) * ((bounds[0] + bounds[2]) / 2 - posX >> 10)
                + ((bounds[1] + bounds[3]) / 2 - posY >> 10) * ((bounds[1] + bounds[3]) / 2 - posY >> 10));

        while (true) {
            int destX = posX + (step << 10) * GameCanvas.sin(dir) / 1000;
            int destY = posY + (step << 10) * GameCanvas.cos(dir) / 1000;
            int destX2 = posX + (step << 10) * GameCanvas.sin(dir - 10) / 1000;
            int destY2 = posY + (step << 10) * GameCanvas.cos(dir - 10) / 1000;
            int destX3 = posX + (step << 10) * GameCanvas.sin(dir + 10) / 1000;
            int destY3 = posY + (step << 10) * GameCanvas.cos(dir + 10) / 1000;
            if (distance <= step) {
                maxTargetRange = step;
                reached = true;
                break;
            }
            // The probe point is clamped to the world before the tile lookup: x to worldLeft ..
            // worldRight - 1, y to row 0 .. the last row above worldBottom.
            if (1 == GameWorld.getTile((GameWorld.worldRight - 1 <= (GameWorld.worldLeft >= destX ? GameWorld.worldLeft : destX) ? GameWorld.worldRight - 1 : GameWorld.worldLeft >= destX ? GameWorld.worldLeft : destX) >> 10,
                    (GameWorld.worldBottom >> 10) - 1 <= (0 >= destY >> 10 ? 0 : destY >> 10) ? (GameWorld.worldBottom >> 10) - 1 : 0 >= destY >> 10 ? 0 : destY >> 10)) {
                maxTargetRange = step;
                break;
            }
            if (destX < GameWorld.viewX || destX > GameWorld.viewX + 245760 || destY < GameWorld.viewY || destY > GameWorld.viewY + 266240
                    || destX2 < GameWorld.viewX || destX2 > GameWorld.viewX + 245760 || destY2 < GameWorld.viewY || destY2 > GameWorld.viewY + 266240
                    || destX3 < GameWorld.viewX || destX3 > GameWorld.viewX + 245760 || destY3 < GameWorld.viewY || destY3 > GameWorld.viewY + 266240) {
                maxTargetRange = step;
                break;
            }
            step += 12;
        }

        // The target must be reachable at least once every 95 frames; each frame it is, the
        // countdown restarts at 95.
        if (!reached && lockTimer > 0) {
            lockTimer--;
        }
        if (reached) {
            lockTimer = 95;
        }

        // Moving to -1 right after the sound means the sound plays once, and updateCombat then
        // reads the negative value as defeat.
        if (0 == lockTimer) {
            lockTimer--;
            GameCanvas.playSound(164, 1, 0);
        }
    }

    /**
     * Returns the pixel distance from targetActor's position to the nearest point of the player's
     * bounds. The target's x is classed as left of, right of, or within the box, and y likewise:
     * diagonal cases use the corner distance, and side cases use the single-axis gap. A target
     * inside the box gives 0. Example: box left edge at 100 pixels, target at x 80 and within the
     * box vertically, gives 20.
     */
    static int distanceToTarget() {
        int distance = 0;

        int[] b1 = GameObject.player.getBounds();
        if (b1[0] > targetActor.posX) {
            if (b1[1] > targetActor.posY) {
                distance = (int) Math.sqrt((b1[0] - targetActor.posX >> 10) * (b1[0] - targetActor.posX >> 10) + (b1[1] - targetActor.posY >> 10) * (b1[1] - targetActor.posY >> 10));
            } else if (b1[3] < targetActor.posY) {
                distance = (int) Math.sqrt((b1[0] - targetActor.posX >> 10) * (b1[0] - targetActor.posX >> 10) + (b1[3] - targetActor.posY >> 10) * (b1[3] - targetActor.posY >> 10));
            } else {
                distance = b1[0] - targetActor.posX >> 10 > 0 ? b1[0] - targetActor.posX >> 10 : -(b1[0] - targetActor.posX >> 10);
            }
        } else if (b1[2] < targetActor.posX) {
            if (b1[1] > targetActor.posY) {
                distance = (int) Math.sqrt((b1[2] - targetActor.posX >> 10) * (b1[2] - targetActor.posX >> 10) + (b1[1] - targetActor.posY >> 10) * (b1[1] - targetActor.posY >> 10));
            } else if (b1[3] < targetActor.posY) {
                distance = (int) Math.sqrt((b1[2] - targetActor.posX >> 10) * (b1[2] - targetActor.posX >> 10) + (b1[3] - targetActor.posY >> 10) * (b1[3] - targetActor.posY >> 10));
            } else {
                distance = b1[2] - targetActor.posX >> 10 > 0 ? b1[2] - targetActor.posX >> 10 : -(b1[2] - targetActor.posX >> 10);
            }
        } else {
            if (b1[1] > targetActor.posY) {
                distance = b1[1] - targetActor.posY >> 10 > 0 ? b1[1] - targetActor.posY >> 10 : -(b1[1] - targetActor.posY >> 10);
            } else if (b1[3] < targetActor.posY) {
                distance = b1[3] - targetActor.posY >> 10 > 0 ? b1[3] - targetActor.posY >> 10 : -(b1[3] - targetActor.posY >> 10);
            }
        }

        return distance;
    }

    /**
     * Mode 3: scrolling and facing work as in update3. Each hitbox whose fifth value is 0 must
     * stay inside retreatTarget's bounds; leaving them starts a 27-frame countdown that ends the
     * level.
     */
    void updateRetreat() {
        if (autopilot && autoTargetY + 6144 < GameWorld.cameraY || !autopilot && (GameCanvas.isKeyHeld(131076L, 131076L)
                || GameCanvas.wasPressed(131076L, 131076L))) {
            scrollSpeed -= 844;
            if (scrollSpeed < -maxScrollLeft) {
                scrollSpeed = -maxScrollLeft;
            }
        } else if (autopilot && autoTargetY - 6144 > GameWorld.cameraY || !autopilot && (GameCanvas.isKeyHeld(262400L, 262400L)
                || GameCanvas.wasPressed(262400L, 262400L))) {
            scrollSpeed += 844;
            if (scrollSpeed > maxScrollRight) {
                scrollSpeed = maxScrollRight;
            }
        } else {
            scrollSpeed = 0;
        }

        // Here the bottom limit is shifted as a whole, (260 - sprite height - 36) pixels, and
        // freeScroll has no effect.
        if (scrollSpeed < 0 && GameWorld.cameraY + scrollSpeed > 36864
                || scrollSpeed > 0 && GameWorld.cameraY + scrollSpeed < 260 - GameCanvas.sprites[spriteSet].getHeight(0) - 36 << 10) {
            GameWorld.cameraY += scrollSpeed;
            posY += scrollSpeed;
        }

        //更新朝向，更新动画
        updateFacing();

        int[][] boxes = getHitboxes();
        int[] bounds = retreatTarget.getBounds();
        if (!autopilot) {
            int baseOffset = 0;
            // fallTimer is exactly 27 only on the first frame outside, so that frame alone gets
            // 2304 units (2.25 pixels) of extra margin.
            if (fallTimer == 27) {
                baseOffset = 2304;
            }

            boolean shouldFall = false;
            for (int i = 0; i < partCount; i++) {
                //某个盒体在区域外
                if (boxes[i][4] == 0
                        && (boxes[i][0] < bounds[0] - baseOffset
                        || boxes[i][1] < bounds[1] - baseOffset
                        || boxes[i][2] > bounds[2] + baseOffset
                        || boxes[i][3] > bounds[3] + baseOffset)) {
                    shouldFall = true;
                }
            }

            // Being outside decrements the timer each frame, and coming back inside resets it to
            // 27. From 27 it takes 28 frames outside to go below 0 and end the level, after which
            // it is reset for the next attempt.
            if (shouldFall) {
                fallTimer--;

                if (fallTimer < 0) {
                    GameCanvas.requestScene(50);
                    GameCanvas.resetInput();
                    GameCore.setScreen(18);
                    GameWorld.stopLevel();
                    Display2.show(32777, 1);

                    fallTimer = 27;
                }
            } else {
                fallTimer = 27;
            }
        }
    }

    /**
     * Mode 1 turns angle 5 degrees per frame under input and runs one of two weapons. Weapon type
     * 1 is a held charge: while chargeState is 2, hitEnemies damages anything touching the ship
     * and chargeLevel drains. Any other weapon fires a volley of three rising objects per press,
     * and checkHits handles collisions.
     */
    void updateFireMode() {
        if (GameWorld.weaponType == 1) {
            if (0 == chargeState) {
                if (fireCooldown > 0) {
                    fireCooldown--;
                }
            } else {
                // While charging, the shared effect sprite plays and is switched to state 1 once
                // it finishes.
                GameObject.sharedSprite.update();
                if (GameObject.sharedSprite.isFinished()) {
                    GameObject.sharedSprite.setState((short) 1);
                }
            }
        }

        prevAngle = angle;
        if (GameCanvas.isKeyHeld(65600L, 65600L)) {
            angle -= 5;
            if (angle < 0) {
                angle += 360;
            }
        }
        if (GameCanvas.isKeyHeld(32784L, 32784L)) {
            angle += 5;
            if (angle > 360) {
                angle -= 360;
            }
        }

        if (GameWorld.weaponType == 1) {
            // Starting a charge needs the fire input held, no cooldown, ammo left and the charge
            // window (chargeEndTick) still open. Running out of ammo or time clears chargeState
            // even if the input is held.
            if (GameCanvas.isKeyHeld(16416L, 16416L) && 0 == fireCooldown && weaponAmmo != 0 && GameWorld.tick <= GameWorld.chargeEndTick) {
                if (GameWorld.weaponType == 1) {
                    GameObject.sharedSprite.setState((short) 0);
                    GameObject.sharedSprite.reset();
                    Effects.reset();
                    chargeState = 2;
                    fireCooldown = 9;
                }
            } else if (weaponAmmo == 0 || GameWorld.tick >= GameWorld.chargeEndTick) {
                chargeState = 0;
            }
        } else {
            if (fireCooldown > 0) {
                fireCooldown--;
            }

            if (GameCanvas.wasPressed(16416L, 16416L) && 0 == fireCooldown) {
                // The three objects start at the ship's x on the world floor: one centred, and two
                // 3/5 of sprite 1's width to either side and 5/3 of its height lower, so they
                // trail behind. Each gets vars[1] set to the ship's y.
                int h = GameCanvas.sprites[1].getHeight(0) << 10;
                int w = GameCanvas.sprites[1].getWidth(0) << 10;

                // After this volley the cooldown is -9, which the decrement above leaves unchanged
                // because it only counts down positive values.
                fireCooldown = -9;

                GameObject li = new GameObject(3, GameObject.player.posX, GameObject.player.posY, 29, 4);
                GameWorld.add(li);
                GameObject.spawner = li;

                GameObject li2 = new GameObject(2, GameObject.player.posX, GameWorld.worldBottom, 1, 20);
                li2.setAnimation3(0);
                li2.vars[0] = 0;
                li2.vars[1] = GameObject.player.posY;
                li2.vars[2] = 3;
                GameWorld.add(li2);

                GameObject li3 = new GameObject(2, GameObject.player.posX - 3 * w / 5, GameWorld.worldBottom + 5 * h / 3, 1, 20);
                li3.setAnimation3(0);
                li3.vars[0] = 0;
                li3.vars[1] = GameObject.player.posY;
                li3.vars[2] = 3;
                GameWorld.add(li3);

                GameObject li4 = new GameObject(2, GameObject.player.posX + 3 * w / 5, GameWorld.worldBottom + 5 * h / 3, 1, 20);
                li4.setAnimation3(0);
                li4.vars[0] = 0;
                li4.vars[1] = GameObject.player.posY;
                li4.vars[2] = 3;
                GameWorld.add(li4);
            }
        }

        if (GameWorld.weaponType == 1) {
            Effects.setPosition((posX - GameWorld.viewX >> 10) + 0, posY - GameWorld.viewY >> 10);
            Effects.update();

            // Charging drains chargeLevel by one per frame, to no less than 0. Idle frames add
            // tick % 2, one on every other frame, up to 50. A full 50 lasts 50 frames of charging
            // and takes about 100 idle frames to refill from empty.
            if (0 != chargeState) {
                chargeLevel--;
                if (chargeLevel < 0) {
                    chargeLevel = 0;
                }
            } else {
                chargeLevel += GameWorld.tick % 2;
                if (chargeLevel > 50) {
                    chargeLevel = 50;
                }
            }

            // The charge ends when the input is released or the level runs dry, whichever comes
            // first.
            if (2 == chargeState && (!GameCanvas.isKeyHeld(16416L, 16416L) || chargeLevel <= 0)) {
                chargeState = 0;
            }
        }

        if (GameWorld.weaponType == 1) {
            hitEnemies();
        } else {
            checkHits();
        }
    }

    //近身伤敌
    void hitEnemies() {
        if (2 != chargeState) {
            return;
        }

        // Created on first use and reused afterwards; only the first four of its five ints are set
        // here.
        if (null == attackBox) {
            attackBox = new int[1][5];
        }

        attackBox[0][0] = posX - 15;
        attackBox[0][1] = posY - 15;
        attackBox[0][2] = posX + 15;
        attackBox[0][3] = posY + 15;

        for (int i = 0; i < GameWorld.objectCount; i++) {
            GameObject li = GameWorld.objects[i];
            if (li != null && 50 == li.type) {
                int[][] hitboxes = li.getHitboxes();
                int hitboxCount = li.getHitboxCount();

                if (GameObject.overlapsAnyBox(attackBox, 1, hitboxes, hitboxCount)) {
                    ((Monster) li).applyDamage(165, 4);
                }
            }
        }
    }

    /**
     * Modes 0 and 5: the countdown and the shot reload timers tick first, then the state routine
     * runs. Afterwards the shots move before collisions are tested, so hits use this frame's
     * positions, and the wall bounce comes last.
     */
    void updateStage() {
        if (GameWorld.countdownActive) {
            // The countdown is finished only after going below zero, so a countdown of N takes N +
            // 1 frames.
            GameWorld.countdown--;
            if (GameWorld.countdown < 0) {
                GameWorld.countdownActive = false;
                GameWorld.countdownDone = true;
            }
        }

        //射击间隔递减
        for (int i = 0; i < 4; i++) {
            if (shotTimers[i] > 0) {
                shotTimers[i]--;
            }
        }

        switch (state) {
            case 0:
                update3();
                break;
            case 1:
                // State 1 holds until its animation ends and keeps the lift's vars[2] at 0
                // meanwhile, so the lift's held-score branch in update3 cannot pass on the frames
                // after the hook.
                if (isFrameComplete()) {
                    setState3(0);
                }
                if (GameWorld.liftMode) {
                    GameObject.secondLift.vars[2] = 0;
                }
                break;
            case 2:
                toggleSide();
                break;
            case 50:
                if (isFrameComplete()) {
                    setState3(51);
                }
                //不用break，与下面合并
            case 51:
                Menu.setPosition((posX - GameWorld.viewX >> 10) + 0, posY - GameWorld.viewY >> 10);
                Menu.update();

                if (dialogDone) {
                    dialogDone = false;
                    GameCanvas.requestScene(50);
                    GameCanvas.resetInput();
                    GameCore.setScreen(18);
                    GameWorld.stopLevel();
                    Display2.show(32777, 1);
                    return;
                }
                if (Menu.isFinished()) {
                    dialogDone = true;
                }
                break;
            default:
                break;
        }
        //更新己方子弹
        advanceBullets();
        //子弹与敌方碰撞的情况
        checkHits();
        advanceMissiles();
        checkAllyHits();

        reset();
        chooseMoveStep();
    }

    /**
     * Called each frame in state 2; nothing changes until the state's animation completes. The
     * flip then sets the scroll rate (30 on the player side, 3 on the enemy side, which also
     * starts an 80-frame warning), returns to state 0 and sets the dialog frame to 2.
     */
    public void toggleSide() {
        if (isFrameComplete()) {
            onPlayerSide = !onPlayerSide;

            if (onPlayerSide) {
                GameWorld.scrollRate = 30;
            } else {
                GameWorld.scrollRate = 3;
                GameCanvas.warningTimer = 80;
            }

            setState3(0);
            Menu.setFrame((short) 2);
        }
    }

    //撞到地形时受伤并退回上一位置
    public void chooseMoveStep() {
        // Only enemy-side control outside state 2 collides with walls. Hitboxes are scanned in
        // order while their fifth value is not positive. For each one, the four tiles under its
        // corners are read, with x clamped to the world and y to row 0 or below.
        if (!onPlayerSide && state != 2) {
            int[][] cornerPoints = getHitboxes();
            int i = 0;
            while (i < partCount && cornerPoints[i][4] <= 0) {
                int maxTileX = (GameWorld.worldRight >> 10) - 1;
                int minTileX = GameWorld.worldLeft >> 10;
                int left = Math.min(maxTileX, Math.max(minTileX, cornerPoints[i][0] >> 10));
                int right = Math.min(maxTileX, Math.max(minTileX, cornerPoints[i][2] >> 10));
                int top = Math.max(0, cornerPoints[i][1] >> 10);
                int bottom = Math.max(0, cornerPoints[i][3] >> 10);
                if (1 != GameWorld.getTile(left, top) && 1 != GameWorld.getTile(left, bottom)
                        && 1 != GameWorld.getTile(right, top) && 1 != GameWorld.getTile(right, bottom)) {
                    i++;
                    continue;
                }

                // The first box touching tile 1 costs 20% of maxHealth, so 20 when maxHealth is
                // 100.
                applyDamage(maxHealth * 20 / 100);

                // dx and dy point from the current position back to the last recorded one. The
                // ship is pushed back three times that step, unless any box would still touch a
                // wall at the tripled offset, in which case it moves back by one step. Example:
                // lastX 200000 and posX 202048 give dx = -2048, so a clear tripled push moves x
                // back 6144 units (6 pixels).
                int dx = lastX - GameObject.player.posX;
                int dy = lastY - GameObject.player.posY;
                int move = 3;
                for (int j = 0; j < partCount; j++) {
                    if (cornerPoints[j][4] <= 0) {
                        int left2 = Math.min(maxTileX, Math.max(minTileX, cornerPoints[j][0] + 3 * dx >> 10));
                        int right2 = Math.min(maxTileX, Math.max(minTileX, cornerPoints[j][2] + 3 * dx >> 10));
                        int top2 = Math.max(0, cornerPoints[j][1] + 3 * dy >> 10);
                        int bottom2 = Math.max(0, cornerPoints[j][3] + 3 * dy >> 10);
                        if (1 != GameWorld.getTile(left2, top2) && 1 != GameWorld.getTile(left2, bottom2)
                                && 1 != GameWorld.getTile(right2, top2) && 1 != GameWorld.getTile(right2, bottom2)) {
                            continue;
                        }
                        move = 1;
                        break;
                    }
                }
                GameObject.player.posX += move * dx;
                // The camera follows the vertical push and is clamped between 0 and the bottom
                // limit set by the ship sprite's height.
                GameWorld.cameraY += move * dy;
                if (GameWorld.cameraY < 0) {
                    GameWorld.cameraY = 0;
                }
                if (GameWorld.cameraY > 260 - GameCanvas.sprites[spriteSet].getHeight(0) << 10) {
                    GameWorld.cameraY = 260 - GameCanvas.sprites[spriteSet].getHeight(0) << 10;
                }
                GameObject.player.posY += move * dy;

                // bounced reports whether this frame pushed the ship; any other path clears it.
                bounced = true;
                return;
            }
            bounced = false;
            return;
        }
        bounced = false;
    }

    public static void reset() {
    }

    /**
     * Knockback keeps the sign of its current value, with 0 counting as negative, and grows to at
     * least damage << 10. With knockbackX 3000 and damage 5 it becomes 5120; with knockbackX 0 it
     * becomes -5120. The 9-frame hurt timer lets knockback change once per hurt window and the hit
     * flash once per 18 frames, but health is reduced on every call unless invincible is set.
     * Health stops at 0, which clears playerAlive and starts the defeat dialog unless it is
     * already showing or a script is running.
     */
    public static void applyDamage(int damage) {
        int oldState = state;
        if (0 == hurtTimer) {
            GameWorld.knockbackX = (GameWorld.knockbackX > 0 ? 1 : -1) * ((GameWorld.knockbackX > 0 ? GameWorld.knockbackX : -GameWorld.knockbackX) >= damage << 10 ? GameWorld.knockbackX > 0 ? GameWorld.knockbackX : -GameWorld.knockbackX : damage << 10);

            if (GameWorld.scripted) {
                GameWorld.knockbackY = 0;
            } else {
                GameWorld.knockbackY = (GameWorld.knockbackY > 0 ? 1 : -1) * ((GameWorld.knockbackY > 0 ? GameWorld.knockbackY : -GameWorld.knockbackY) >= damage << 10 ? GameWorld.knockbackY > 0 ? GameWorld.knockbackY : -GameWorld.knockbackY : damage << 10);
            }

            hurtTimer = 9;
        }

        if (0 == hitFlashTimer) {
            hitFlashTimer = 18;
        }
        if (invincible) {
            return;
        }

        if (health >= 0) {
            Display2.vibrate(500);
        }

        if (health - damage > 0) {
            health -= damage;
        } else {
            health = 0;
            GameCanvas.playerAlive = false;

            if (50 != state && 51 != state && !GameWorld.scripted) {
                GameObject.player.setState3(50);
            }
        }
    }

    /**
     * Moves every queued bullet and missile up 21120 units per frame. An entry that passes above
     * the view by the height of sprite 18's animation 5 moves the tail just past it, discarding it
     * and everything older. The y order kept in update3 makes sure those older entries are higher
     * still.
     */
    public static void advanceBullets() {
        if (bulletHead != bulletTail) {
            for (short i = bulletTail; i != bulletHead; i = (short) ((i + 1) % 54)) {
                bulletY[i] -= 21120;
                if (bulletY[i] < GameWorld.viewY - (GameCanvas.sprites[18].getHeight(5) << 10)) {
                    bulletTail = (short) ((i + 1) % 54);
                }
            }
        }
        if (missileHead != missileTail) {
            for (short i = missileTail; i != missileHead; i = (short) ((i + 1) % 54)) {
                missileY[i] -= 21120;
                if (missileY[i] < GameWorld.viewY - (GameCanvas.sprites[18].getHeight(5) << 10)) {
                    missileTail = (short) ((i + 1) % 54);
                }
            }
        }
    }

    /**
     * Missiles also die when their point, or the points 12 or 24 pixels above it, lies on tile 1;
     * a dead missile keeps its slot until the tail passes it.
     */
    public static void advanceMissiles() {
        if (missileHead != missileTail) {
            for (short i = missileTail; i != missileHead; i = (short) ((i + 1) % 54)) {
                missileY[i] -= 21120;
                if (missileY[i] < GameWorld.viewY - (GameCanvas.sprites[18].getHeight(5) << 10)) {
                    missileTail = (short) ((i + 1) % 54);
                }
                //子弹击中障碍物的情况
                if (missileAlive[i] && (1 == GameWorld.getTile(missileX[i] >> 10, missileY[i] >> 10)
                        || 1 == GameWorld.getTile(missileX[i] >> 10, missileY[i] - 12288 >> 10)
                        || 1 == GameWorld.getTile(missileX[i] >> 10, missileY[i] - 24576 >> 10))) {
                    missileAlive[i] = false;
                }
            }
        }
    }

    /**
     * Tests the shot queues, items and the player's own hitboxes against each enemy of type 50
     * that is not in state 33 or 34, is in view (or the mode is 1), and is not a kind-6 enemy with
     * a nonzero vars[8]. Bullets can hit only enemies whose canFire() is false, and missiles and
     * items only enemies whose canFire() is true. Body contact with the ship matters only on the
     * player side.
     */
    public void checkHits() {
        int[][] pc = GameObject.player.getHitboxes();
        int pn = GameObject.player.getHitboxCount();
        // One reused box: each shot becomes a box from 512 units left to 1024 right of its x, and
        // from its y down by 21120, the distance a shot travels per frame, so the box covers the
        // path swept since the previous frame.
        int[][] b1 = new int[1][4];
        GameObject[] enemies = GameWorld.enemies;
        int enemyCount = GameWorld.enemyCount;

        for (int i = 0; i < enemyCount; i++) {
            GameObject li = enemies[i];
            if (li != null && 50 == li.type && 34 != li.vars[0] && li.vars[0] != 33 && 50 == li.type
                    && (li.isInView() || 1 == GameWorld.mode) && (li.vars[1] != 6 || li.vars[8] == 0)) {
                if (!((Monster) li).canFire() && bulletHead != bulletTail) {
                    for (short j = bulletTail; j != bulletHead; j = (short) ((j + 1) % 54)) {
                        b1[0][0] = bulletX[j] - 512;
                        b1[0][1] = bulletY[j];
                        b1[0][2] = bulletX[j] + 1024;
                        b1[0][3] = bulletY[j] + 21120;
                        int[][] b2 = li.getHitboxes();
                        int c2 = li.getHitboxCount();

                        // A bullet stops after its first hit because bulletAlive is cleared; it
                        // deals 5 damage of kind 0 and marks the enemy as hit.
                        if (bulletAlive[j] && GameObject.collidesWith(b1, 1, b2, c2)) {
                            ((Monster) li).applyDamage(5, 0);
                            ((Monster) li).hitFlag = true;
                            bulletAlive[j] = false;
                        }
                    }
                }

                if (((Monster) li).canFire() && missileHead != missileTail) {
                    for (short j = missileTail; j != missileHead; j = (short) ((j + 1) % 54)) {
                        b1[0][0] = missileX[j] - 512;
                        b1[0][1] = missileY[j];
                        b1[0][2] = missileX[j] + 1024;
                        b1[0][3] = missileY[j] + 21120;

                        // For enemy kinds 8, 9, 4, 5 and 19, missiles first test each child gun
                        // that is not in state 27. A gun hit reduces that gun's health by 5, flags
                        // the parent and sets its vars[11] to 15, and uses up the missile before
                        // the body test below.
                        if ((8 == li.vars[1] || 9 == li.vars[1] || li.vars[1] == 4 || li.vars[1] == 5 || li.vars[1] == 19)
                                && li.children != null) {
                            for (int k = 0; k < li.children.length; k++) {
                                if (li.children[k] != null && li.children[k].vars[0] != 27) {
                                    //获得每个炮的盒体
                                    int[][] gunHitboxes = li.children[k].getHitboxes();
                                    int gunHitboxCount = li.children[k].getHitboxCount();
                                    if (missileAlive[j] && GameObject.overlapsAnyBox(b1, 1, gunHitboxes, gunHitboxCount)) {
                                        ((Monster) li.children[k]).reduceHealth(5);
                                        ((Monster) li).hitFlag = true;
                                        li.vars[11] = 15;
                                        missileAlive[j] = false;
                                    }
                                }
                            }
                        }
                        int[][] b2 = li.getHitboxes();
                        int c2 = li.getHitboxCount();
                        if (missileAlive[j] && GameObject.collidesWith(b1, 1, b2, c2)) {
                            ((Monster) li).applyDamage(5, 0);
                            ((Monster) li).hitFlag = true;
                            missileAlive[j] = false;
                        }
                    }
                }
                if (((Monster) li).canFire()) {
                    int[][] b2 = li.getHitboxes();
                    int c2 = li.getHitboxCount();
                    for (short j = 0; j < GameWorld.itemCount; j++) {
                        GameObject li1 = GameWorld.items[j];
                        // An item of kind 6, 2 or 3 in state 1 hurts the enemy only on its very
                        // first animation frame (frame and tick both 0), so each item deals its
                        // 300 damage once.
                        if (li1 != null && 0 == li1.frameIndex && 0 == li1.frameTick && (li1.vars[1] == 6 || li1.vars[1] == 2 || li1.vars[1] == 3)
                                && li1.vars[0] == 1 && GameObject.overlapsAnyBox(GameWorld.items[j].getHitboxes(), GameWorld.items[j].getHitboxCount(), b2, c2)) {
                            ((Monster) li).applyDamage(300, 2);
                        }
                    }
                } else if (!GameWorld.scripted && !autopilot && onPlayerSide && li.vars[0] != 33 && li.vars[1] != 15 && li.vars[1] != 23 && li.vars[0] != 1
                        && (li.vars[1] != 6 || li.vars[8] == 0) && GameObject.overlapsAnyBox(pc, pn, li.getHitboxes(), li.getHitboxCount())) {
                    applyDamage(maxHealth * 20 / 100);
                    if (li.vars[1] != 28) {
                        ((Monster) li).applyDamage(200, 3);
                    }
                }
            }
        }
    }

    /**
     * Checks the first 10 item slots. Items of kind 0 or 1 that have a target and are not already
     * exploding (vars[0] 1) are tested first against the target's shield, which absorbs them
     * without damage. Otherwise, touching the target deals 1000 damage of kind 1, except for a
     * kind-28 target hit by an item with vars[6] 2. Both outcomes switch the item to sprite set
     * 31, animation 1 from the first frame, and advance one frame.
     */
    public static void checkAllyHits() {
        for (int i = 0; i < 10; i++) {
            if (GameWorld.items[i] != null && (0 == GameWorld.items[i].vars[1] || 1 == GameWorld.items[i].vars[1]) && GameWorld.items[i].target != null
                    && 1 != GameWorld.items[i].vars[0]) {
                int[][] b1 = GameWorld.items[i].getHitboxes();
                int b1n = GameWorld.items[i].getHitboxCount();

                if (null != ((Monster) GameWorld.items[i].target).shield
                        && GameObject.overlapsAnyBox(((Monster) GameWorld.items[i].target).shield.getHitboxes(), ((Monster) GameWorld.items[i].target).shield.getHitboxCount(), b1, b1n)) {
                    //销毁动画
                    GameWorld.items[i].vars[0] = 1;
                    GameWorld.items[i].spriteSet = 31;
                    GameWorld.items[i].setAnimation3(1);
                    GameWorld.items[i].frameIndex = 0;
                    GameWorld.items[i].frameIndex = 0;
                    GameWorld.items[i].frameTick = 0;
                    GameWorld.items[i].frameEnded = false;
                    GameWorld.items[i].advanceFrame();
                } else if (GameObject.overlapsAnyBox(b1, b1n, GameWorld.items[i].target.getHitboxes(), GameWorld.items[i].target.getHitboxCount())
                        && (28 != GameWorld.items[i].target.vars[1] || 2 != GameWorld.items[i].vars[6])) {
                    ((Monster) GameWorld.items[i].target).applyDamage(1000, 1);
                    GameWorld.items[i].target = null;

                    //销毁动画
                    GameWorld.items[i].vars[0] = 1;
                    GameWorld.items[i].spriteSet = 31;
                    GameWorld.items[i].setAnimation3(1);
                    GameWorld.items[i].frameIndex = 0;
                    GameWorld.items[i].frameIndex = 0;
                    GameWorld.items[i].frameTick = 0;
                    GameWorld.items[i].frameEnded = false;
                    GameWorld.items[i].advanceFrame();
                }
            }
        }
    }

    /**
     * Sets the mode from mode2 and places the ship and camera for it. The saved health, side,
     * score, counter and power flags are restored after the switch, so onPlayerSide ends up as
     * transitioning even in mode 4.
     */
    public void enterStage() {
        GameWorld.mode = mode2;

        switch (GameWorld.mode) {
            case 3:
                GameObject.player.posY = retreatTarget.posY + 12288;
                GameWorld.cameraY = 112640;
                GameObject.player.posX = GameWorld.worldWidth / 2;
                break;
            case 4:
                GameWorld.cameraY = 153600;
                GameObject.player.posY = GameWorld.worldBottom - 221184;
                GameObject.player.posX = 258048;

                targetActor.posY = GameWorld.worldBottom - 258048;
                targetActor.posX = GameWorld.worldWidth / 2;
                // 122880 is 120 pixels, so the camera's left edge sits half a 240-pixel view to
                // the left of the ship.
                GameWorld.setCamera(GameObject.player.posX - 122880, GameObject.player.posY - GameWorld.cameraY);

                onPlayerSide = false;
                GameObject.player.setAnimation3(0);

                // The lock countdown starts one below the 95 that updateTargeting uses once the
                // target is reachable.
                lockTimer = 94;
                GameCanvas.playSound(162, 1, 0);

                GameWorld.startBattle();
                break;
            case 6: {
                // The ship starts 96 pixels below the base with the entrance animation reset to
                // frame 0 and the orbit angle at 90. updateMove moves it onto the orbit.
                this.posX = GameWorld.worldWidth / 2;
                this.posY = homeBase.posY + 98304;
                GameObject.player.spriteSet = 36;
                setAnimation3(13);
                animId = 0;
                frameTick = 0;
                frameEnded = false;
                frameIndex = 0;
                angle = 90;
                prevAngle = 90;

                int br = GameWorld.viewX;
                int bu = GameWorld.viewY;

                int lp = homeBase.posX;
                int lq = homeBase.posY;
                int edgeX = lp;
                int edgeY = lq;

                // edgeX and edgeY are the ship's far edges on the side away from the base, or the
                // base position when aligned. The camera then centres on the base (120 pixels
                // left, 130 up), shifted only when the ship's edge would fall outside. Example: an
                // edge 130000 units right of the base exceeds 122880 by 7120, so the left edge
                // goes to base - 115760 and the view's right edge (245760 wide) lands exactly on
                // the ship's edge.
                if (GameObject.player.posX > lp) {
                    edgeX = GameObject.player.posX + (GameCanvas.sprites[GameObject.player.spriteSet].getCellWidth(GameObject.player.animId, GameObject.player.frameIndex) << 10) / 2;
                } else if (GameObject.player.posX < lp) {
                    edgeX = GameObject.player.posX - (GameCanvas.sprites[GameObject.player.spriteSet].getCellWidth(GameObject.player.animId, GameObject.player.frameIndex) << 10) / 2;
                }
                if (GameObject.player.posY > lq) {
                    edgeY = GameObject.player.posY + (GameCanvas.sprites[GameObject.player.spriteSet].getCellHeight(GameObject.player.animId, GameObject.player.frameIndex) << 10) / 2;
                } else if (GameObject.player.posY < lq) {
                    edgeY = GameObject.player.posY - (GameCanvas.sprites[GameObject.player.spriteSet].getCellHeight(GameObject.player.animId, GameObject.player.frameIndex) << 10) / 2;
                }

                GameWorld.setCamera(lp - (122880 - (0 >= edgeX - lp - 122880 ? 0 : edgeX - lp - 122880) >= lp - edgeX
                                ? 122880 - (0 >= edgeX - lp - 122880 ? 0 : edgeX - lp - 122880) : lp - edgeX),
                        lq - (133120 - (0 >= edgeY - lq - 133120 ? 0 : edgeY - lq - 133120) >= lq - edgeY
                                ? 133120 - (0 >= edgeY - lq - 133120 ? 0 : edgeY - lq - 133120) : lq - edgeY));
                GameWorld.cameraLocked = true;
                break;
            }
            default:
                break;
        }
        health = savedHealth;
        onPlayerSide = transitioning;
        score = savedScore;
        counter = savedCounter;

        GameCanvas.powerFlag1 = GameCanvas.savedPowerFlag1;
        GameCanvas.powerFlag2 = GameCanvas.savedPowerFlag2;
        GameCanvas.powerFlag3 = GameCanvas.savedPowerFlag3;
        GameCanvas.powerFlag4 = GameCanvas.savedPowerFlag4;
        GameCanvas.powerFlag5 = GameCanvas.savedPowerFlag5;
        GameCanvas.powerFlag6 = GameCanvas.savedPowerFlag6;
        GameCanvas.powerFlag7 = GameCanvas.savedPowerFlag7;
        GameCanvas.powerFlag8 = GameCanvas.savedPowerFlag8;
        GameCanvas.wingmenEnabled = GameCanvas.savedWingmenEnabled;

        if (!onPlayerSide) {
            GameWorld.scrollRate = 3;
        }
    }

    /**
     * A square whose half-side is half the height of sprite 28's animation 4, centred a quarter
     * view height (rounded down to whole pixels) above posY. paintLevel draws the enemy-side ship
     * at that same shifted spot.
     */
    int[][] getCollisionBox() {
        int radius = GameCanvas.sprites[28].getHeight(4) / 2 << 10;
        collisionBox[0][0] = posX - radius;
        collisionBox[0][1] = posY - radius - (GameWorld.viewHeight / 4 & ~0x3ff);
        collisionBox[0][2] = posX + radius;
        collisionBox[0][3] = posY + radius - (GameWorld.viewHeight / 4 & ~0x3ff);
        return collisionBox;
    }

    /**
     * Copies the eight power flags and the wingmen flag into their saved twins for enterStage to
     * copy back, and marks restored.
     */
    public static void saveCameraState() {
        GameCanvas.savedPowerFlag1 = GameCanvas.powerFlag1;
        GameCanvas.savedPowerFlag2 = GameCanvas.powerFlag2;
        GameCanvas.savedPowerFlag3 = GameCanvas.powerFlag3;
        GameCanvas.savedPowerFlag4 = GameCanvas.powerFlag4;
        GameCanvas.savedPowerFlag5 = GameCanvas.powerFlag5;
        GameCanvas.savedPowerFlag6 = GameCanvas.powerFlag6;
        GameCanvas.savedPowerFlag7 = GameCanvas.powerFlag7;
        GameCanvas.savedPowerFlag8 = GameCanvas.powerFlag8;
        GameCanvas.savedWingmenEnabled = GameCanvas.wingmenEnabled;

        restored = true;
    }

    void paint(Graphics g) {
        // Sprite set 36 is the mode-6 ship; its frame tick follows the world's animation tick, not
        // the object's own.
        if (36 == spriteSet) {
            GameCanvas.sprites[36].setFrameTick(GameWorld.animTick);
        }

        switch (GameWorld.mode) {
            case 0:
            case 5:
                paintLevel(g);
                break;
            case 1:
                paintMap(g);
                break;
            case 3:
                paintBase(g);
                break;
            case 4:
                paintBoss(g);
                break;
            case 6:
                paintCutscene(g);
                break;
            default:
                break;
        }
    }

    /**
     * The dialog draws only while it runs and before it finishes; the ship draws in every state
     * but 51.
     */
    void paintCutscene(Graphics g) {
        if ((50 == state || 51 == state) && !dialogDone) {
            Menu.draw(g);
        }
        if (51 != state && !dialogDone) {
            paintTargeting(g);
        }
    }

    void paintBoss(Graphics g) {
        if ((50 == state || 51 == state) && !dialogDone) {
            Menu.draw(g);
        }

        if (90 == GameCanvas.sceneId && 50 != state && 51 != state) {
            int[] bounds = targetActor.getBounds();
            int dir = GameCanvas.angleOf((bounds[0] + bounds[2]) / 2 - posX >> 10, (bounds[1] + bounds[3]) / 2 - posY >> 10);
            int lx = (posX - GameWorld.viewX >> 10) + 0;
            int ly = posY - GameWorld.viewY >> 10;
            int width = 250;

            g.setColor(255);

            for (int k = 0; k < maxTargetRange / 11; k++) {
                for (int j = 0; j < 1; j++) {
                    int i = k * 11 + j + 2 * GameWorld.tick % 11;
                    int lineStartX = GameCanvas.sin(dir - 10) * i / 1000 + lx;
                    int lineStartY = GameCanvas.cos(dir - 10) * i / 1000 + ly;
                    int lineEndX = GameCanvas.sin(dir + 10) * i / 1000 + lx;
                    int lineEndY = GameCanvas.cos(dir + 10) * i / 1000 + ly;

                    //颜色随距离渐变
                    int shade = 170 + i * 51 / width;

                    g.setColor(shade | shade << 8 | shade << 16);
                    g.drawLine(lineStartX, lineStartY, lineEndX, lineEndY);
                }
            }
        }

        if (51 != state && !dialogDone) {
            paintTargeting(g);
        }
    }

    void paintBase(Graphics g) {
        paintTargeting(g);
    }

    /**
     * The charge effect and shared sprite are drawn first so the gun draws over them. The barrel
     * frame 5 sits along angle, half of each frame's height from the base frame 4; y subtracts
     * cos, so angle 0 points up the screen.
     */
    void paintMap(Graphics g) {
        int x = (posX - GameWorld.viewX >> 10) + 0;
        int y = (posY - GameWorld.viewY >> 10) + 0;
        if (GameWorld.weaponType == 1 && 2 == chargeState) {
            Effects.draw(g);
            GameObject.sharedSprite.draw(g);
        }
        GameCanvas.sprites[35].draw(g, 4, x, y, 0);

        int tipX = (posX - GameWorld.viewX + GameCanvas.sin(angle) * (GameCanvas.sprites[35].getHeight(4) / 2 + GameCanvas.sprites[35].getHeight(5) / 2 << 10) / 1000 >> 10) + 0;
        int tipY = (posY - GameWorld.viewY - GameCanvas.cos(angle) * (GameCanvas.sprites[35].getHeight(4) / 2 + GameCanvas.sprites[35].getHeight(5) / 2 << 10) / 1000 >> 10) + 0;

        GameCanvas.sprites[35].draw(g, 5, tipX, tipY, 0);
    }

    void paintLevel(Graphics g) {
        if ((50 == state || 51 == state) && !dialogDone) {
            Menu.draw(g);
        }
        if (51 != state && !dialogDone) {
            paintTargeting(g);
        }

        // The enemy-side ship draws a quarter view height above posY, matching getCollisionBox,
        // and is shifted by the accumulated offsets while flag 0x1000 is set. Frames 3 and 4 of
        // sprite 28 alternate with altFrame, and nothing is drawn during the dialog or the side
        // switch.
        if (!onPlayerSide && !autopilot) {
            int x = (posX - GameWorld.viewX >> 10) + 0;
            int y = (posY - GameWorld.viewY - (GameWorld.viewHeight / 4 & ~0x3ff) >> 10) + 0;
            if ((flags & 0x1000) != 0) {
                x += accumX >> 10;
                y += accumY >> 10;
            }

            int iFrame = 0;
            if (GameWorld.tick % 4 <= 1) {
                int blinkFrame = 2;
            }

            if (state != 50 && state != 51 && state != 2) {
                if (!GameWorld.altFrame) {
                    GameCanvas.sprites[28].draw(g, 3, x, y, 0);
                } else {
                    GameCanvas.sprites[28].draw(g, 4, x, y, 0);
                }
            }
        }

        // hookTimer < 63 hides the laser effect on the frame the hook is pressed, since update3
        // sets it to 63 on that frame.
        if (GameWorld.laserEnabled && 50 != state && 51 != state && hookTimer < 63 && 2 != state) {
            Effects.setPosition((posX - GameWorld.viewX >> 10) + 0, posY - GameWorld.viewY >> 10);

            if (!GameWorld.scripted || (GameWorld.scriptFlags & 1) != 0) {
                Effects.draw(g);
            }
        }
    }

    void paintBullets(Graphics g) {
        if (bulletHead != bulletTail) {
            for (short i = bulletTail; i != bulletHead; i = (short) ((i + 1) % 54)) {
                if (bulletAlive[i]) {
                    int x = (bulletX[i] - GameWorld.viewX >> 10) + 0;
                    int y = (bulletY[i] - GameWorld.viewY >> 10) + 0;

                    // In mode 6, bullets cycle frames 59, 60, 61, 60 over ticks 0 to 3; every
                    // other mode draws the Effects sprite's first frame.
                    if (6 == GameWorld.mode) {
                        int phase = GameWorld.tick % 4;
                        if (phase == 0) {
                            GameCanvas.sprites[8].draw(g, 59, x, y, 0);
                        } else if (phase != 1 && phase != 3) {
                            GameCanvas.sprites[8].draw(g, 61, x, y, 0);
                        } else {
                            GameCanvas.sprites[8].draw(g, 60, x, y, 0);
                        }
                    } else {
                        Effects.sprite.draw(g, 0, 0, x, y, 0);
                    }
                }
            }
        }
    }

    void paintMissiles(Graphics g) {
        if (missileHead != missileTail) {
            for (short i = missileTail; i != missileHead; i = (short) ((i + 1) % 54)) {
                if (missileAlive[i]) {
                    int x = (missileX[i] - GameWorld.viewX >> 10) + 0;
                    int y = (missileY[i] - GameWorld.viewY >> 10) + 0;
                    Effects.sprite.draw(g, 0, 0, x, y, 0);
                }
            }
        }
    }

    /**
     * Wingman action state, kept in vars[0]; asking for the current action changes nothing.
     * updateAI uses 2 and 3 to start turning toward smaller and larger x, 4 and 5 for full-speed
     * travel, and 6 and 7 to return level. 1 then 11 run the destruction dialog, 8 drops the
     * target and leaves the wingman idle, 9 flies in from below, and 10 flies away.
     */
    public void setAction(int action) {
        if (action == vars[0]) {
            return;
        }
        int oldAction = vars[0];

        vars[0] = action;

        switch (action) {
            case 0:
                //站立
                setAnimation3(0);
                Effects.setState((short) 2);
                break;
            case 1:
                Menu.spriteFrame = GameCanvas.sprites[32];
                Menu.setFrame((short) 0);
                Menu.reset();
                Menu.tick();
                setAnimation3(8);
                break;
            case 2:
                setAnimation3(2);
                Effects.setState((short) 2);
                break;
            case 3:
                setAnimation3(3);
                Effects.setState((short) 2);
                break;
            case 4:
                setAnimation3(6);
                Effects.setState((short) 2);
                break;
            case 5:
                setAnimation3(7);
                Effects.setState((short) 2);
                break;
            case 6:
                setAnimation3(4);
                Effects.setState((short) 2);
                break;
            case 7:
                setAnimation3(5);
                Effects.setState((short) 2);
                break;
            case 8:
                target = null;
                break;
            case 9:
                // Entering takes the sprite set stored in vars[8] and restarts its first animation
                // from frame 0.
                spriteSet = (short) vars[8];
                setAnimation3(0);
                Effects.setState((short) 2);
                frameIndex = 0;
                frameTick = 0;
                break;
            case 10:
                // Leaving depends on which wingman this is, since updateBullets3 has just made
                // cachedPlayerA the one with the smaller x. A wingman already travelling one way
                // plays the level-out animation; one that was idle starts its turn; any other
                // keeps its current animation, and updateAI's case 10 continues from it.
                if (this == GameObject.cachedPlayerA) {
                    if (oldAction != 5 && oldAction != 3) {
                        if (oldAction == 0) {
                            setAnimation3(2);
                            Effects.setState((short) 2);
                        }
                        break;
                    }
                    setAnimation3(5);
                    Effects.setState((short) 2);
                    break;
                }
                if (oldAction != 4 && oldAction != 2) {
                    if (oldAction == 0) {
                        setAnimation3(3);
                        Effects.setState((short) 2);
                    }
                    break;
                }
                setAnimation3(4);
                Effects.setState((short) 2);
                break;
            default:
                break;
        }
    }

    /**
     * Sends both wingmen in (action 9) from just below the view, a tenth of their sprite height
     * down, on either side of the player. The offset is half the wingman's width plus two thirds
     * of the player's width, clamped so each stays inside the world edges. The waypoint starts at
     * that x, and vars[2], the health that takeDamage reduces, starts at 30.
     */
    public static void updateBullets2() {
        if (GameWorld.scripted && (GameWorld.scriptFlags & 8) == 0) {
            return;
        }

        GameCanvas.wingmenEnabled = true;

        GameObject.cachedPlayerA.setAction(9);
        GameObject.cachedPlayerA.posY = GameWorld.viewY + GameWorld.viewHeight + (GameCanvas.sprites[GameObject.cachedPlayerA.spriteSet].getHeight(0) << 10) / 10;
        GameObject.cachedPlayerA.posX = GameObject.player.posX - (GameCanvas.sprites[GameObject.cachedPlayerA.spriteSet].getWidth(0) / 2 + 2 * GameCanvas.sprites[GameObject.player.spriteSet].getWidth(0) / 3 << 10);

        if (GameObject.cachedPlayerA.posX < GameWorld.worldLeft + (GameCanvas.sprites[GameObject.cachedPlayerA.spriteSet].getWidth(0) << 10) / 2) {
            GameObject.cachedPlayerA.posX = GameWorld.worldLeft + (GameCanvas.sprites[GameObject.cachedPlayerA.spriteSet].getWidth(0) << 10) / 2;
        }
        GameObject.cachedPlayerA.waypoints[0] = GameObject.cachedPlayerA.posX;
        GameObject.cachedPlayerA.vars[2] = 30;

        GameObject.cachedPlayerB.setAction(9);
        GameObject.cachedPlayerB.posY = GameWorld.viewY + GameWorld.viewHeight + (GameCanvas.sprites[GameObject.cachedPlayerB.spriteSet].getHeight(0) << 10) / 10;
        GameObject.cachedPlayerB.posX = GameObject.player.posX + (GameCanvas.sprites[GameObject.cachedPlayerB.spriteSet].getWidth(0) / 2 + 2 * GameCanvas.sprites[GameObject.player.spriteSet].getWidth(0) / 3 << 10);

        if (GameObject.cachedPlayerB.posX > GameWorld.worldRight - (GameCanvas.sprites[GameObject.cachedPlayerB.spriteSet].getWidth(0) << 10) / 2) {
            GameObject.cachedPlayerB.posX = GameWorld.worldRight - (GameCanvas.sprites[GameObject.cachedPlayerB.spriteSet].getWidth(0) << 10) / 2;
        }
        GameObject.cachedPlayerB.waypoints[0] = GameObject.cachedPlayerB.posX;
        GameObject.cachedPlayerB.vars[2] = 30;
    }

    /**
     * Swaps the two references first so cachedPlayerA is always the one with the smaller x, which
     * setAction(10) uses to pick the leaving direction. Wingmen already destroyed (1, 11), gone
     * (8) or leaving (10) are left alone.
     */
    public static void updateBullets3() {
        if (GameObject.cachedPlayerA.posX > GameObject.cachedPlayerB.posX) {
            PlayerUnit tp = GameObject.cachedPlayerA;
            GameObject.cachedPlayerA = GameObject.cachedPlayerB;
            GameObject.cachedPlayerB = tp;
        }

        if (1 != GameObject.cachedPlayerA.vars[0] && 11 != GameObject.cachedPlayerA.vars[0] && 8 != GameObject.cachedPlayerA.vars[0] && 10 != GameObject.cachedPlayerA.vars[0]) {
            GameObject.cachedPlayerA.setAction(10);
        }
        if (1 != GameObject.cachedPlayerB.vars[0] && 11 != GameObject.cachedPlayerB.vars[0] && 8 != GameObject.cachedPlayerB.vars[0] && 10 != GameObject.cachedPlayerB.vars[0]) {
            GameObject.cachedPlayerB.setAction(10);
        }
    }

    public void updateAI() {
        // Per-frame wingman logic, chosen by vars[0]. The flying actions 0 and 2 to 7 share one
        // routine: pick a target, steer toward it, keep clear of the other wingman, then shoot. 1
        // falls through to 11 until the dialog ends, 9 climbs into place, and 10 flies off the
        // edge. Effects.update runs at the end of each call.
        switch (vars[0]) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                //另一架僚机
                GameObject li = this == GameObject.cachedPlayerA ? GameObject.cachedPlayerB : GameObject.cachedPlayerA;

                // Outside attack phases each wingman parks 24 pixels from the world centre, on the
                // side where it already is relative to the other.
                if (!GameWorld.wingmenAttack) {
                    if (posX > li.posX) {
                        waypoints[waypointIndex] = GameWorld.worldWidth / 2 + 24576;
                    } else {
                        waypoints[waypointIndex] = GameWorld.worldWidth / 2 - 24576;
                    }
                }

                int w = GameCanvas.sprites[spriteSet].getCellWidth(animId, frameIndex) << 10;
                int w1 = GameCanvas.sprites[li.spriteSet].getCellWidth(li.animId, li.frameIndex) << 10;

                boolean evadeMode = false;

                // evadeMode means the two overlap horizontally: their gap is less than the average
                // of their widths, and the other wingman is not gone.
                if (8 != li.vars[0] && (posX - li.posX > 0 ? posX - li.posX : -(posX - li.posX)) < (w + w1) / 2) {
                    evadeMode = true;
                }
                // When the script forbids combat the wingman is held at its resting height above
                // the view's bottom edge.
                if (!GameWorld.scriptCombatAllowed) {
                    posY = GameWorld.viewY + GameWorld.viewHeight - (GameCanvas.sprites[spriteSet].getHeight(0) + 6 << 10);
                }
                // A target is dropped once it is below the wingman, or in state 1, 2 or 33, or is
                // kind 2 in states 9 to 11.
                if (this.target != null && (posY < this.target.posY || 1 == this.target.vars[0] || 33 == this.target.vars[0]
                        || 2 == this.target.vars[0]
                        || 2 == this.target.vars[1] && (9 == this.target.vars[0] || 10 == this.target.vars[0] || 11 == this.target.vars[0]))) {
                    this.target = null;
                }
                // The target and waypoint are refreshed when the counter goes negative, and the
                // counter restarts at 18. That is once every 20 frames: 18 down to 0, then -1. The
                // other wingman's target is passed in so both do not pick the same one.
                if (vars[4] < 0) {
                    vars[4] = 18;  //目标刷新间隔帧数
                    if (null == this.target) {
                        this.target = findNearest(this == GameObject.cachedPlayerA ? GameObject.cachedPlayerB.target : GameObject.cachedPlayerA.target);
                    }
                    if (null != this.target) {
                        waypoints[waypointIndex] = this.target.posX;
                    } else {
                        waypoints[waypointIndex] = posX;
                    }
                } else {
                    vars[4]--;
                }

                // t2 is the arrival tolerance: the target's cell width (a third of it for kind 9)
                // or the wingman's own width. The wingman counts as in place while within half of
                // it from the waypoint.
                int t2;
                if (null != this.target) {
                    t2 = GameCanvas.sprites[this.target.spriteSet].getCellWidth(this.target.animId, this.target.frameIndex) << 10;
                    if (9 == this.target.vars[1]) {
                        t2 /= 3;
                    }
                } else {
                    t2 = w;
                }

                // Waypoint to the right: an idle wingman starts turning (3) if there is room
                // before the world edge and, when overlapping, the other is not also heading right
                // or is already near its waypoint. A completed turn becomes travel (5). At the
                // edge it levels out (7), and one heading left first returns through 6.
                if (posX < waypoints[waypointIndex] - t2 / 2) {
                    if (2 != vars[0] && 4 != vars[0]) {
                        if (6 == vars[0]) {
                            if (isFrameComplete()) {
                                setAction(0);
                            }
                        } else if (0 == vars[0] && posX < GameWorld.worldRight - t2 / 2 && (!evadeMode
                                || 3 != li.vars[0] && 5 != li.vars[0] && 7 != li.vars[0] || li.posX >= li.waypoints[li.waypointIndex] - w1 / 4)) {
                            setAction(3);
                        } else if (7 == vars[0]) {
                            if (posX < GameWorld.worldRight - t2 / 2) {
                                setAction(3);
                            } else if (isFrameComplete()) {
                                setAction(0);
                            }
                        } else if (3 == vars[0]) {
                            if (posX < GameWorld.worldRight - t2 / 2) {
                                if (isFrameComplete()) {
                                    setAction(5);
                                }
                            } else {
                                setAction(7);
                            }
                        } else if (5 == vars[0] && posX >= GameWorld.worldRight - t2 / 2) {
                            setAction(7);
                        }
                    } else {
                        setAction(6);
                    }
                } else if (posX > waypoints[waypointIndex] + t2 / 2) {
                    if (3 != vars[0] && 5 != vars[0]) {
                        if (7 == vars[0]) {
                            if (isFrameComplete()) {
                                setAction(0);
                            }
                        } else if (0 == vars[0] && posX > GameWorld.worldLeft + t2 / 2 && (!evadeMode
                                || 2 != li.vars[0] && 4 != li.vars[0] && 6 != li.vars[0] || li.posX <= li.waypoints[li.waypointIndex] + w1 / 4)) {
                            setAction(2);
                        } else if (6 == vars[0]) {
                            if (posX > GameWorld.worldLeft + t2 / 2) {
                                setAction(2);
                            } else if (isFrameComplete()) {
                                setAction(0);
                            }
                        } else if (2 == vars[0]) {
                            if (posX > GameWorld.worldLeft + t2 / 2) {
                                if (isFrameComplete()) {
                                    setAction(4);
                                }
                            } else {
                                setAction(6);
                            }
                        } else if (4 == vars[0] && posX <= GameWorld.worldLeft + t2 / 2) {
                            setAction(6);
                        }
                    } else {
                        setAction(7);
                    }
                } else if (3 != vars[0] && 5 != vars[0]) {
                    if (7 == vars[0]) {
                        if (isFrameComplete()) {
                            setAction(0);
                        }
                    } else if (2 != vars[0] && 4 != vars[0]) {
                        if (6 == vars[0] && isFrameComplete()) {
                            setAction(0);
                        }
                    } else {
                        setAction(6);
                    }
                } else {
                    setAction(7);
                }

                //两架僚机重叠时错开
                if (0 == vars[0] && evadeMode && 0 == li.vars[0]) {
                    if (null == this.target) {
                        if (null == li.target) {
                            if (posX < li.posX) {
                                setAction(2);
                                waypoints[waypointIndex] = li.posX - w - w1 / 2;
                            } else {
                                setAction(3);
                                waypoints[waypointIndex] = li.posX + w + w1 / 2;
                            }
                        } else if (li.posX > w + w1 / 2 && posX < li.posX || li.posX > GameWorld.worldRight - w - w1 / 2) {
                            setAction(2);
                            waypoints[waypointIndex] = li.posX - w - w1 / 2;
                        } else {
                            setAction(3);
                            waypoints[waypointIndex] = li.posX + w + w1 / 2;
                        }
                    } else if (null != li.target) {
                        if (posX < li.posX) {
                            setAction(2);
                            waypoints[waypointIndex] = li.posX - w - w1 / 2;
                        } else {
                            setAction(3);
                            waypoints[waypointIndex] = li.posX + w + w1 / 2;
                        }
                    }
                }

                //移动
                if (5 == vars[0]) {
                    posX += vars[3];
                    if (posX > GameWorld.worldRight - w / 2) {
                        posX = GameWorld.worldRight - w / 2;
                    }
                } else if (3 != vars[0] && 7 != vars[0]) {
                    if (4 == vars[0]) {
                        posX -= vars[3];
                        if (posX < GameWorld.worldLeft + w / 2) {
                            posX = GameWorld.worldLeft + w / 2;
                        }
                    } else if (2 == vars[0] || 6 == vars[0]) {
                        posX -= vars[3] / 2;
                        if (posX < waypoints[0] && posX > waypoints[0] - w1 / 4) {
                            posX = waypoints[0];
                        }
                        if (posX < GameWorld.worldLeft + w / 2) {
                            posX = GameWorld.worldLeft + w / 2;
                        }
                    }
                } else {
                    posX += vars[3] / 2;
                    if (posX > waypoints[0] && posX < waypoints[0] + w1 / 4) {
                        posX = waypoints[0];
                    }
                    if (posX > GameWorld.worldRight - w / 2) {
                        posX = GameWorld.worldRight - w / 2;
                    }
                }

                // vars[5] is the single-shot cooldown. In attack phases a wingman with vars[1] 1
                // fires a homing shot with a 1-in-10 chance per frame, from (nextInt() &
                // 0x7fffffff) % 10, but only at a target whose canFire() is false, and the
                // cooldown is not set. A wingman with vars[1] 0 and nonzero vars[7] fires a single
                // shot and waits 45 frames.
                if (vars[5] > 0) {
                    vars[5]--;
                } else if (GameWorld.wingmenAttack && 1 == vars[1] && GameWorld.wingmanShotCount < 2 && 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 10 == 0) {
                    GameObject aim = this.target;
                    if (null != aim && !((Monster) aim).canFire()) {
                        GameObject li2 = new GameObject(70, posX + shotDirection * 12288, posY + 24576, 8, 11, 1);
                        li2.setAnimation3(28);
                        GameWorld.add(li2);
                        li2.vars[6] = 2;
                        li2.vars[0] = 2;
                        li2.vars[2] = 10137;
                        li2.target = aim;
                    }
                } else if (0 == vars[1] && 0 != vars[7] && GameWorld.wingmanShotCount < 2) {
                    GameObject li2 = new GameObject(70, posX, posY, 8, 4, 3);
                    li2.setAnimation3(27);
                    GameWorld.add(li2);
                    li2.vars[0] = 0;
                    li2.vars[3] = posY - (GameWorld.viewHeight / 4 & ~0x3ff);
                    li2.vars[2] = 1868;
                    vars[5] = 45;
                }

                //发射
                if (vars[6] > 0) {
                    vars[6]--;
                }
                if (GameWorld.wingmenAttack && vars[6] <= 0) {
                    for (int j = 0; j < GameObject.player.getShotCount(); j++) {
                        int idx = j;
                        short dx = Effects.sprite.offsetX[Effects.sprite.getCell(Effects.anim, Effects.frame)][j];
                        short dy = Effects.sprite.offsetY[Effects.sprite.getCell(Effects.anim, Effects.frame)][j];

                        short next = (short) ((bulletHead + 1) % 54);
                        if (next != bulletTail) {
                            bulletX[bulletHead] = posX + (dx << 10);
                            if (0 == vars[0]) {
                                if (GameWorld.tick / (1 >= (7 - powerLevel) * 100 / 110 ? 1 : (7 - powerLevel) * 100 / 110) % 3 == 1) {
                                    bulletX[bulletHead] += 2048;
                                } else if (GameWorld.tick / (1 >= (7 - powerLevel) * 100 / 110 ? 1 : (7 - powerLevel) * 100 / 110) % 3 == 0) {
                                    bulletX[bulletHead] -= 2048;
                                }
                            }

                            bulletY[bulletHead] = posY + (-GameCanvas.sprites[18].getHeight(5) << 10) + 21120 + (dy << 10);
                            bulletAlive[bulletHead] = true;
                            bulletHead = next;

                            vars[6] = 1 >= (7 - powerLevel) * 100 / 110 ? 1 : (7 - powerLevel) * 100 / 110;
                        }
                    }
                }
                break;
            }
            case 1:
                if (isFrameComplete()) {
                    setAction(11);
                }
            // Action 1 falls through after its animation completes, and action 11 runs the dialog
            // until Menu finishes, then marks the wingman gone (8).
            case 11:
                Menu.update();
                if (Menu.isFinished()) {
                    setAction(8);
                }
                break;
            case 9:
                // Climbs 2532 units per frame until it reaches the resting height, then snaps to
                // it, goes idle and starts both shot cooldowns.
                posY -= 2532;
                if (posY < GameWorld.viewY + GameWorld.viewHeight - (GameCanvas.sprites[spriteSet].getHeight(0) + 6 << 10)) {
                    setAction(0);
                    vars[5] = 45;
                    vars[6] = 1 >= (7 - powerLevel) * 100 / 110 ? 1 : (7 - powerLevel) * 100 / 110;
                    posY = GameWorld.viewY + GameWorld.viewHeight - (GameCanvas.sprites[spriteSet].getHeight(0) + 6 << 10);
                }
                break;
            case 10:
                if (isFrameComplete()) {
                    // As each leaving animation completes it advances: 0 to a turn (2 for
                    // cachedPlayerA, 3 otherwise), 2 to 6, 3 to 7, 4 to 3 and 5 to 2. Animations
                    // 5, 3 and 7 move by vars[3] toward larger x, 4, 2 and 6 toward smaller x, and
                    // 6 and 7 also climb. Once more than 12 pixels past either world edge the
                    // wingman is marked gone.
                    switch (animId) {
                        case 0:
                            if (this == GameObject.cachedPlayerA) {
                                setAnimation3(2);
                                Effects.setState((short) 2);
                                break;
                            }
                            setAnimation3(3);
                            Effects.setState((short) 2);
                            break;
                        case 2:
                            setAnimation3(6);
                            Effects.setState((short) 2);
                            break;
                        case 3:
                            setAnimation3(7);
                            Effects.setState((short) 2);
                            break;
                        case 4:
                            setAnimation3(3);
                            Effects.setState((short) 2);
                            break;
                        case 5:
                            setAnimation3(2);
                            Effects.setState((short) 2);
                            break;
                        default:
                            break;
                    }
                }
                //移动
                if (animId != 5 && animId != 3 && animId != 7) {
                    if (animId == 4 || animId == 2 || animId == 6) {
                        posX -= vars[3];
                    }
                } else {
                    posX += vars[3];
                }
                if (animId == 6 || animId == 7) {
                    posY -= vars[3];
                }
                if (posX >= GameWorld.worldLeft - 12288 && posX <= GameWorld.worldRight + 12288) {
                    break;
                }
                setAction(8);
                break;
            default:
                break;
        }

        Effects.update();
    }

    /**
     * Picks a target among enemies that are not the excluded actor (kinds 9 and 28 are allowed
     * even so), lie above the wingman yet not above the view (kind 28 counts while its lower third
     * is still visible), have canFire() false, and are not in states 9 to 11. The score is the
     * vertical gap plus the signed horizontal gap, in pixels. The first candidate is always taken,
     * and a later one replaces it only when its score is lower and above 48. Returns null when
     * none qualify.
     */
    GameObject findNearest(GameObject actor) {
        int bestIndex = -1;
        int bestDist = 100000;
        GameObject[] enemies = GameWorld.enemies;
        int enemyCount = GameWorld.enemyCount;
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i] != null && (enemies[i] != actor || 9 == enemies[i].vars[1] || 28 == enemies[i].vars[1])
                    && (enemies[i].posY >= GameWorld.viewY
                    || 28 == enemies[i].vars[1] && enemies[i].posY + (GameCanvas.sprites[enemies[i].spriteSet].getCellHeight(enemies[i].animId, enemies[i].frameIndex) << 10) * 4 / 6 > GameWorld.viewY)
                    && enemies[i].posY < posY && !((Monster) enemies[i]).canFire() && enemies[i].vars[0] != 9 && enemies[i].vars[0] != 10
                    && enemies[i].vars[0] != 11) {
                int dist = (posY - enemies[i].posY >> 10) + (posX - enemies[i].posX >> 10);

                if (-1 == bestIndex || dist < bestDist && dist > 48) {
                    bestDist = dist;
                    bestIndex = i;
                }
            }
        }

        if (bestIndex != -1) {
            return enemies[bestIndex];
        }
        return null;
    }

    /**
     * vars[2] is the wingman's health, set to 30 on arrival. Damage that would take it to 0 or
     * below sets it to 0 and starts the destruction sequence (action 1) unless that has already
     * begun.
     */
    void takeDamage(int damage) {
        if (vars[2] - damage > 0) {
            vars[2] = vars[2] - damage;
        } else {
            vars[2] = 0;
            if (11 != vars[0] && 1 != vars[0]) {
                setAction(1);
            }
        }
    }
}

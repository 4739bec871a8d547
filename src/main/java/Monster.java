import javax.microedition.lcdui.Graphics;

class Monster extends GameObject {
    // Enemy bullet ring buffer with 70 slots
    static short bulletTail;              // write pointer (tail)
    /**
     * The ring is empty when this equals bulletTail; because shootBullet refuses a shot whose next
     * tail would equal this head, at most 69 of the 70 slots hold bullets at any time.
     */
    static short bulletHead;              // read pointer (head)
    static boolean[] bulletActive;        // alive flag per slot
    static int[] bulletX;                 // world X (>> 10 to get screen)
    static int[] bulletY;                 // world Y (>> 10 to get screen)
    static int[] bulletVelX;              // fixed-point velocity X per frame
    static int[] bulletVelY;              // fixed-point velocity Y per frame
    /**
     * Filled from canFire() at the moment of the shot; updateBullets retires a flagged bullet as
     * soon as GameWorld.tileAt returns 1 at its pixel position, while unflagged bullets pass
     * through.
     */
    static boolean[] bulletHoming;        // bullet is stopped by solid tiles

    /**
     * Rebuilt every update: it is cleared first and then set only by the branches that both
     * position and want to show the effect sprite; draw paints that sprite only while this is
     * true.
     */
    boolean showTarget = false;

    /**
     * Shared by all enemies: set on every frame that a kind-29 enemy spends in state 34; kind 19
     * checks it to stop advancing along its waiting path and to stop refreshing its first child.
     */
    static boolean escaped;
    /**
     * Shared flag set once a kind-29 enemy gets more than 30 pixels (30720 >> 10) below the camera
     * top; a kind-19 enemy with a waiting path only starts advancing after this is set.
     */
    static boolean pastLimit;
    /**
     * Secondary sprite used by kinds 12, 21, 22, 24 and 28 as an anchor, part marker or arm head;
     * updateMovement, updateSwing, steerTowardTarget and moveHorizontal read it without a null
     * check for those kinds, so it must be set while they are alive.
     */
    SpriteObject marker = null;
    static boolean paused;
    /**
     * Object spawned by steerTowardTarget for kinds 22 and 24 when something targeting this enemy
     * comes within 72 pixels; it is forgotten once its regs[0] becomes 1, which allows the next
     * one to be spawned.
     */
    GameObject decoy = null;

    int speedLimit = 18;

    Monster(int _type, int _posX, int _posY, int _spriteSet, int _subType) {
        // Passes -1 as the last argument; how GameObject uses that value is decided in its own
        // constructor.
        this(_type, _posX, _posY, _spriteSet, _subType, -1);
    }

    Monster(int _type, int _posX, int _posY, int _spriteSet, int _subType, int _kind) {
        super(_type, _posX, _posY, _spriteSet, _subType, _kind);
    }

    // setState: change FSM state and switch sprite/animation accordingly.
    void setState2(int newState) {
        // Re-entering the current state is ignored, so a caller that sets the same state every
        // frame neither restarts the animation or the effect sprite nor clears the movement steps.
        if (newState == regs[0]) {
            return;
        }
        int oldState = regs[0];
        regs[0] = newState;
        // Every real state change zeroes the per-step movement, so each new state starts from
        // rest.
        moveStepX = 0;
        moveStepY = 0;
        switch (newState) {
            // Every branch of state 0 ends on animation 0; the kind checks only decide which break
            // is taken, so giving one kind its own idle animation means editing its branch.
            case 0:
                if (regs[1] == 6 && regs[8] != 0) {
                    setAnimation(0);
                    break;
                }
                if (regs[1] == 15) {
                    setAnimation(0);
                    break;
                }
                setAnimation(0);
                break;
            // State 1 is the dying state set by applyDamage: besides the body animation, the
            // effect sprite is pointed at sheet 31 or 32 with an animation chosen by kind,
            // restarted, and for most kinds stepped one frame at once with onFrame.
            case 1:
                switch (regs[1]) {
                    case 4:
                        setAnimation(17);
                        sprite.sheet = GameCanvas.sprites[31];
                        sprite.setAnim((short) 2);
                        sprite.reset();
                        sprite.onFrame();
                        break;
                    case 5:
                        setAnimation(17);
                        sprite.sheet = GameCanvas.sprites[31];
                        sprite.setAnim((short) 2);
                        sprite.reset();
                        sprite.onFrame();
                        break;
                    case 8:
                        setAnimation(5 + animId * 2);
                        sprite.sheet = GameCanvas.sprites[31];
                        sprite.setAnim((short) 3);
                        sprite.reset();
                        sprite.onFrame();
                        break;
                    case 9:
                        setAnimation(8);
                        sprite.sheet = GameCanvas.sprites[31];
                        sprite.setAnim((short) 5);
                        sprite.reset();
                        break;
                    case 15:
                    case 23:
                        setAnimation(8);
                        sprite.sheet = GameCanvas.sprites[32];
                        sprite.setAnim((short) 7);
                        sprite.reset();
                        break;
                    case 16:
                    case 17:
                        setAnimation(16);
                        sprite.sheet = GameCanvas.sprites[31];
                        sprite.setAnim((short) 2);
                        sprite.reset();
                        sprite.onFrame();
                        break;
                    case 19:
                        // Kind 19 is moved down by half of its current cell height before the
                        // animation changes; the height is in pixels, so it is shifted into world
                        // units first, e.g. a 40-pixel cell moves posY by (40 << 10) / 2 = 20480.
                        posY += (GameCanvas.sprites[spriteSet].getCellHeight(animId, frameIndex) << 10) / 2;
                        setAnimation(17);
                        sprite.sheet = GameCanvas.sprites[31];
                        sprite.setAnim((short) 2);
                        sprite.reset();
                        sprite.onFrame();
                        break;
                    case 20: {
                        // The effect animation number is read from column 4 of the first hitbox
                        // row, and that read happens before setAnimation(4) switches the body
                        // animation.
                        int[][] curHitboxes = getHitboxes();
                        sprite.sheet = GameCanvas.sprites[32];
                        sprite.setAnim((short) curHitboxes[0][4]);
                        sprite.reset();
                        sprite.onFrame();
                        setAnimation(4);
                        break;
                    }
                    case 22:
                    case 24:
                        setAnimation(17);
                        sprite.sheet = GameCanvas.sprites[32];
                        sprite.setAnim((short) 3);
                        sprite.reset();
                        // Clearing the marker makes draw skip it for these kinds, since draw
                        // null-checks the marker only for kinds 21, 22 and 24.
                        marker = null;
                        sprite.onFrame();
                        break;
                    case 25:
                        setAnimation(19);
                        sprite.sheet = GameCanvas.sprites[31];
                        sprite.setAnim((short) 3);
                        sprite.reset();
                        sprite.onFrame();
                        break;
                    case 26:
                    case 27:
                        setAnimation(17);
                        sprite.sheet = GameCanvas.sprites[32];
                        sprite.setAnim((short) 3);
                        sprite.reset();
                        sprite.onFrame();
                        break;
                    case 28:
                        setAnimation(8);
                        sprite.sheet = GameCanvas.sprites[31];
                        sprite.setAnim((short) 4);
                        sprite.reset();
                        break;
                    case 29:
                        // Kind 29 goes straight on to state 34; the nested call sets regs[0] to 34
                        // and runs state 34's sprite setup, and the frameIndex reset below still
                        // runs after it returns.
                        setState2(34);
                        break;
                    // All other kinds take sheet 32 with the animation from column 4 of the first
                    // hitbox row and end on body animation 8; kind 6 with regs[8] set only differs
                    // in the order of the calls.
                    default: {
                        if (regs[1] == 6 && regs[8] != 0) {
                            int[][] curHitboxes = getHitboxes();
                            sprite.sheet = GameCanvas.sprites[32];
                            sprite.setAnim((short) curHitboxes[0][4]);
                            sprite.reset();
                            setAnimation(8);
                            break;
                        }
                        int[][] curHitboxes = getHitboxes();
                        setAnimation(8);
                        sprite.sheet = GameCanvas.sprites[32];
                        sprite.setAnim((short) curHitboxes[0][4]);
                        sprite.reset();
                        setAnimation(8);
                        break;
                    }
                }
                // The body animation restarts from its first frame for every kind that enters the
                // dying state.
                frameIndex = 0;
                break;
            case 3:
                if (regs[1] == 6 && regs[8] != 0) {
                    setAnimation(2);
                    break;
                }
                setAnimation(2);
                break;
            case 4:
                if (regs[1] == 6 && regs[8] != 0) {
                    setAnimation(3);
                    break;
                }
                setAnimation(3);
                break;
            case 5:
                if (regs[1] == 6 && regs[8] != 0) {
                    setAnimation(6);
                    break;
                }
                setAnimation(6);
                break;
            case 6:
                if (regs[1] == 6 && regs[8] != 0) {
                    setAnimation(7);
                    break;
                }
                setAnimation(7);
                break;
            case 7:
                if (regs[1] == 6 && regs[8] != 0) {
                    setAnimation(4);
                    break;
                }
                setAnimation(4);
                break;
            case 8:
                if (regs[1] == 6 && regs[8] != 0) {
                    setAnimation(5);
                    break;
                }
                setAnimation(5);
                break;
            // Chooses animation 7 on the left half and 6 on the right half; the halfway test
            // compares posX with GameWorld.screenWidth / 2 without any shift, as the other centre
            // tests in this class do.
            case 11:
                if (posX < GameWorld.screenWidth / 2) {
                    setAnimation(7);
                    break;
                }
                setAnimation(6);
                break;
            // Only kind 6 with a non-zero regs[8] gets animation 10 here; any other kind entering
            // state 12 keeps its current animation.
            case 12:
                if (regs[1] == 6 && regs[8] != 0) {
                    setAnimation(10);
                }
                break;
            case 13:
            case 16:
                setAnimation(10);
                break;
            case 14:
                setAnimation(9);
                break;
            case 15:
                setAnimation(1);
                break;
            case 17:
                setAnimation(2);
                break;
            case 18:
                setAnimation(4);
                break;
            case 19:
                setAnimation(3);
                break;
            case 20:
                setAnimation(5);
                break;
            case 21:
                setAnimation(6);
                break;
            case 22:
                setAnimation(7);
                break;
            case 23:
                setAnimation(0);
                break;
            case 24:
                setAnimation(2);
                break;
            case 25:
                setAnimation(1);
                break;
            case 26:
                setAnimation(3);
                break;
            // State 27 is entered from reduceHealth at zero HP: the effect sprite switches to
            // sheet 31 animation 0, and update waits in state 27 until that animation finishes
            // before hiding the sprite.
            case 27:
                setAnimation(16);
                sprite.sheet = GameCanvas.sprites[31];
                sprite.setAnim((short) 0);
                sprite.reset();
                sprite.onFrame();
                break;
            case 30:
                setAnimation(4);
                break;
            // State 33 follows a finished death animation: kinds 4 and 5 switch to animation 18,
            // kinds 16 and 17 to animation 17, and all other kinds keep whatever animation they
            // had.
            case 33:
                switch (regs[1]) {
                    case 4:
                    case 5:
                        setAnimation(18);
                        break;
                    case 16:
                    case 17:
                        setAnimation(17);
                        break;
                    default:
                        break;
                }
                break;
            // State 34 is the final state; kinds 25 and 29 also restart their effect sprite on
            // sheet 31 with animation 7 or 6, which update later loops into a follow-up animation.
            case 34:
                switch (regs[1]) {
                    case 4:
                    case 5:
                        setAnimation(18);
                        break;
                    case 16:
                    case 17:
                        setAnimation(17);
                        break;
                    case 25:
                        setAnimation(21);
                        sprite.sheet = GameCanvas.sprites[31];
                        sprite.setAnim((short) 7);
                        sprite.reset();
                        break;
                    case 29:
                        sprite.sheet = GameCanvas.sprites[31];
                        sprite.setAnim((short) 6);
                        sprite.reset();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    // canFire: true for enemy kinds that are lock-on targets and whose bullets stop at walls.
    // Turret kinds 16/17 defer to their parent if they have one.
    boolean canFire() {
        // Kinds 16 and 17 with a parent return the parent's answer, so a chain of linked turrets
        // resolves at the first ancestor that is not a linked turret; a turret without a parent
        // counts as true.
        switch (regs[1]) {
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
                // The parent is cast to Monster, so a linked turret's parent must be a Monster
                // instance.
                if (null != linked) {
                    return ((Monster) linked).canFire();
                }
                return true;
            default:
                return false;
        }
    }

    // update: per-frame enemy tick — hit-label timers, sprite placement, lock-on request,
    // per-kind behaviour dispatch and the death sequence.
    void update() {
        // regs[11] is the hit-label timer: a positive value counts down the percent label that
        // applyDamage starts at 15, and a negative value drives the text label up toward zero.
        if (regs[11] > 0) {
            regs[11]--;
        } else if (regs[11] < 0) {
            // Values below -36 park the text label until the enemy is inside the map; it then
            // restarts at -27 and counts up, and drawHealthBar shows it only from -27 to -10, i.e.
            // for 18 frames.
            if (regs[11] < -36) {
                if (isInsideMap()) {
                    regs[11] = -27;
                    // regs[13] picks the side the label is drawn on: -1 (to the left) when the
                    // enemy is more than 120 pixels (122880 >> 10) right of the camera's left
                    // edge, otherwise +1.
                    regs[13] = posX > GameWorld.cameraX + 122880 ? -1 : 1;
                }
            } else {
                regs[11]++;
            }
        }
        // Flips the label side near the screen edges: a left-pointing label turns right once the
        // enemy is within 96 pixels of the left edge, a right-pointing one turns left past 144
        // pixels, and the gap between keeps it from flickering.
        if (regs[13] < 0 && posX < GameWorld.cameraX + 98304) {
            regs[13] = 1;
        } else if (regs[13] > 0 && posX > GameWorld.cameraX + 147456) {
            regs[13] = -1;
        }
        // Only the branches below that want the effect sprite visible set this again, so any state
        // not named there leaves the sprite hidden.
        showTarget = false;
        // Only enemies without a parent position their effect sprite here; children keep theirs
        // untouched and are moved by their parent's kind code.
        if (linked == null) {
            if (regs[1] != 16 && regs[1] != 17) {
                if (regs[0] != 1 && regs[0] != 33) {
                    // In state 34 only kinds 25 and 29 keep showing the effect sprite; kind 25 is
                    // centred half the first frame's height below posY, kind 29 at posY itself.
                    if (34 == regs[0]) {
                        if (25 == regs[1]) {
                            showTarget = true;
                            sprite.setPosition((posX - GameWorld.cameraX >> 10) + 0, (posY - GameWorld.cameraY >> 10) + GameCanvas.sprites[spriteSet].getHeight(0) / 2);
                            sprite.syncPosition();
                        }
                        if (29 == regs[1]) {
                            showTarget = true;
                            sprite.setPosition((posX - GameWorld.cameraX >> 10) + 0, posY - GameWorld.cameraY >> 10);
                            sprite.syncPosition();
                        }
                    } else {
                        // While alive the effect sprite is set to animation 1 and kept on the
                        // enemy, half the first frame's height below posY (kind 14 at posY), but
                        // it stays hidden because showTarget is left false.
                        sprite.setAnim((short) 1);
                        if (14 == regs[1]) {
                            sprite.setPosition((posX - GameWorld.cameraX >> 10) + 0, posY - GameWorld.cameraY >> 10);
                        } else {
                            sprite.setPosition((posX - GameWorld.cameraX >> 10) + 0, (posY - GameWorld.cameraY >> 10) + GameCanvas.sprites[spriteSet].getHeight(0) / 2);
                        }
                        sprite.syncPosition();
                    }
                } else if (8 == regs[1]) {
                    showTarget = true;
                    sprite.setPosition((posX - GameWorld.cameraX >> 10) + 0, (posY - GameWorld.cameraY >> 10) + GameCanvas.sprites[spriteSet].getCellHeight(animId, frameIndex) / 2);
                    sprite.syncPosition();
                } else {
                    showTarget = true;
                    sprite.setPosition((posX - GameWorld.cameraX >> 10) + 0, (posY - GameWorld.cameraY >> 10) + GameCanvas.sprites[spriteSet].getHeight(0) / 2);
                    sprite.syncPosition();
                }
            } else if (regs[0] == 27) {
                if (null != sprite) {
                    showTarget = true;
                    sprite.setPosition((posX - GameWorld.cameraX >> 10) + 0, (posY - GameWorld.cameraY >> 10) + GameCanvas.sprites[spriteSet].getHeight(0) / 2);
                    sprite.syncPosition();
                }
            } else {
                // In other states a parentless turret keeps the sprite placed but shows it only in
                // states 1 and 33.
                sprite.setPosition((posX - GameWorld.cameraX >> 10) + 0, (posY - GameWorld.cameraY >> 10) + GameCanvas.sprites[spriteSet].getHeight(0) / 2);
                sprite.syncPosition();
                if (regs[0] == 1 || regs[0] == 33) {
                    showTarget = true;
                }
            }
        }
        // Raises GameWorld.spawnRequested outside stage 9 for a living, parentless lock-on kind
        // other than 13, in game modes 0 or 5, when the player is neither on the player side nor
        // on autopilot and its collision box overlaps one of this enemy's hitboxes; this method
        // only sets the flag.
        if (GameWorld.stageId != 9 && !GameWorld.spawnRequested && canFire() && regs[0] != 34 && null == linked && 13 != regs[1]
                && (GameWorld.gameMode == 0 || GameWorld.gameMode == 5) && !PlayerUnit.onPlayerSide && !PlayerUnit.autopilot
                && GameObject.overlapsAnyBox(GameObject.player.getCollisionBox(), 1, getHitboxes(), getHitboxCount())) {
            GameWorld.spawnRequested = true;
        }
        // The labelled block lets state 33 skip both the behaviour dispatch and the death
        // animation and go straight to the effect-sprite check at the end; every living state
        // returns from inside the switch instead.
        deathHandling: {
            switch (regs[0]) {
                // States 1 and 2 break out of this switch and fall into the death animation below,
                // so they are the only states that play it.
                case 1:
                    break;
                // Kind 18 dies in state 2: once its frame completes it also clears its slot in the
                // 10-entry escort table, searched from the last slot down, before playing the
                // death animation.
                case 2:
                    if (isFrameComplete()) {
                        for (int n = 9; n >= 0; n--) {
                            if (this == GameWorld.escorts[n]) {
                                GameWorld.escorts[n] = null;
                                break;
                            }
                        }
                    }
                    break;
                // Attack state of kind 6 with regs[8] set: it stays at its scroll-relative height,
                // returns to state 0 when the animation ends, and fires on the frame whose index
                // equals getCellWidth(animId) / 2.
                case 12:
                    if (regs[1] == 6 && regs[8] != 0) {
                        // cameraY + prevY - startCameraY keeps the enemy at the screen height it
                        // had when the camera was at startCameraY; e.g. prevY 100 << 10 and
                        // startCameraY 40 << 10 keep it 60 pixels below the camera top as the view
                        // scrolls.
                        posY = GameWorld.cameraY + this.prevY - GameWorld.startCameraY;
                    }
                    if (isFrameComplete()) {
                        setState2(0);
                        return;
                    }
                    if (regs[1] == 6 && regs[8] != 0 && GameCanvas.sprites[spriteSet].getCellWidth(animId) / 2 == frameIndex) {
                        spawnProjectiles();
                    }
                    return;
                // Waits for the effect animation, then shows animation 17 and drops the effect
                // sprite; returning here keeps the final check, which reads the sprite, from
                // running in this state.
                case 27:
                    if (null != sprite && sprite.isFinished()) {
                        setAnimation(17);
                        sprite = null;
                        showTarget = false;
                    }
                    return;
                case 33:
                    break deathHandling;
                // Final state: kinds 8 and 19 are removed once their animation completes, while
                // kinds 25 and 29 loop their effect sprite into animation 11 or 10 when the
                // current one finishes.
                case 34:
                    switch (regs[1]) {
                        case 8:
                        case 19:
                            if (isFrameComplete()) {
                                removed = true;
                            }
                            return;
                        case 25:
                            if (sprite.isFinished()) {
                                sprite.setAnim((short) 11);
                            }
                            return;
                        case 29:
                            // Kind 29 sets the shared escaped flag on each frame here and requests
                            // the next stage once it is more than 260 pixels (266240 >> 10) below
                            // the camera top, the game is not paused and no lock ticks remain.
                            escaped = true;
                            if (sprite.isFinished()) {
                                sprite.setAnim((short) 10);
                            }
                            if (posY > GameWorld.cameraY + 266240 && !GameWorld.pauseFlag && GameWorld.lockTicks <= 0) {
                                GameWorld.advanceStage = true;
                            }
                            return;
                        default:
                            return;
                    }
                // Any living state: first the shared fire timer, then movement chosen by kind;
                // every path below returns, so the death animation is never reached from here.
                default:
                    // Kinds listed here never use this fire timer, kind 25 skips it only on
                    // autopilot, and the timer only runs in game modes 0, 5 and 6.
                    if (regs[1] != 4 && regs[1] != 12 && regs[1] != 13 && regs[1] != 28 && (regs[1] != 25 || !PlayerUnit.autopilot) && regs[1] != 5
                            && regs[1] != 8 && regs[1] != 29 && regs[1] != 19 && regs[1] != 21 && regs[1] != 22 && regs[1] != 16
                            && (0 == GameWorld.gameMode || 5 == GameWorld.gameMode || 6 == GameWorld.gameMode)) {
                        regs[6]--;
                        // When regs[6] runs out the enemy fires only inside the horizontal bounds,
                        // with fewer than 4 alerts, and with the player less than 260 pixels
                        // below; a negative difference also passes, and while the test fails
                        // regs[6] keeps sinking so a shot follows as soon as it passes.
                        if (regs[6] <= 0 && posX > GameWorld.leftBound && posX < GameWorld.rightBound && GameWorld.alertCount < 4
                                && GameObject.player.posY - posY >> 10 < 260) {
                            if (regs[1] == 6 && regs[8] != 0) {
                                // Kind 6 with regs[8] set enters its attack state 12 instead, and
                                // only once it is at least a third of its cell height below the
                                // camera top; the shot itself then comes from state 12.
                                if (GameWorld.cameraY + (GameCanvas.sprites[spriteSet].getCellHeight(animId, frameIndex) << 10) / 3 <= posY) {
                                    setState2(12);
                                }
                            } else {
                                spawnProjectiles();
                            }
                        }
                    }
                    switch (regs[1]) {
                        case 0:
                            // Straight flight at heading regs[8] degrees and speed regs[5]; the
                            // sin and cos helpers return values scaled by 1000, as every use here
                            // divides by 1000, so heading 90 with speed 2048 adds about 2048 to
                            // posX and about 0 to posY.
                            posY += GameCanvas.cosDegrees(regs[8]) * regs[5] / 1000;
                            posX += GameCanvas.sinDegrees(regs[8]) * regs[5] / 1000;
                            return;
                        case 1:
                        case 18:
                            // Kinds 1 and 18 fall by regs[5] each frame while stepping sideways
                            // toward their path points and finishing any pending turn or stop
                            // animation.
                            posY += regs[5];
                            moveAlongWaypoints();
                            checkLanding();
                            return;
                        case 2:
                            posY += regs[5];
                            // Kind 2 dodges only while on screen; once below the view it enters
                            // state 9, for which setState2 changes no animation.
                            if (posY > GameWorld.cameraY && posY < GameWorld.cameraY + GameWorld.viewHeight) {
                                steerTowardTarget();
                            } else if (posY > GameWorld.cameraY + GameWorld.viewHeight) {
                                setState2(9);
                            }
                            checkLanding();
                            return;
                        case 4: {
                            // Kind 4 carries its first child to the corner stored in the hitbox
                            // row count - 2 and refreshes it, so the child follows the body's
                            // animation.
                            int[][] curHitboxes = getHitboxes();
                            int anchorX = curHitboxes[count - 2][0];
                            int anchorY = curHitboxes[count - 2][1];
                            children[0].posX = anchorX;
                            children[0].posY = anchorY;
                            children[0].refresh();
                            return;
                        }
                        case 5: {
                            // Kind 5 does the same as kind 4 but also follows its waypoint path
                            // unless regs[4] is 2.
                            if (2 != regs[4]) {
                                advanceWaypoint();
                            }
                            int[][] curHitboxes = getHitboxes();
                            int anchorX = curHitboxes[count - 2][0];
                            int anchorY = curHitboxes[count - 2][1];
                            children[0].posX = anchorX;
                            children[0].posY = anchorY;
                            children[0].refresh();
                            return;
                        }
                        case 6:
                            clampToGround();
                            steerTowardTarget();
                            checkLanding();
                            return;
                        case 8:
                        case 29: {
                            // While regs[4] is not 2, kind 29 raises the shared bossWarned alert
                            // once (effects reset, sound played) inside the level strip, stays at
                            // screenWidth / 2, and after passing 30 pixels below the camera top is
                            // held at its scroll-relative height with bounds and hitboxes marked
                            // dirty.
                            if (2 != regs[4] && 29 == regs[1]) {
                                if (isInLevelStrip() && !GameWorld.bossWarned) {
                                    GameWorld.resetEffects();
                                    Display2.playSound(32768, -1);
                                    GameWorld.bossWarned = true;
                                }
                                posX = GameWorld.screenWidth / 2;
                                if (posY > GameWorld.cameraY + 30720) {
                                    pastLimit = true;
                                    posY = GameWorld.cameraY + this.prevY - GameWorld.startCameraY;
                                    hitboxesDirty = true;
                                    dirtyBounds = true;
                                }
                            }
                            int[][] curHitboxes = getHitboxes();
                            int curHitboxCount = getHitboxCount();
                            // Children attach to hitbox rows counted from the end, child n at row
                            // count - 2 - n (with 6 rows, child 0 uses row 4 and child 1 row 3);
                            // children of kind 21 are handed to the world list instead and their
                            // slot cleared, so each is released only once.
                            for (int n = 0; n < children.length; n++) {
                                if (children[n] != null) {
                                    if (children[n].regs[1] == 21) {
                                        GameWorld.addMonster(children[n]);
                                        children[n] = null;
                                    } else {
                                        children[n].posX = curHitboxes[curHitboxCount - 2 - n][0];
                                        children[n].posY = curHitboxes[curHitboxCount - 2 - n][1];
                                        children[n].refresh();
                                    }
                                }
                            }
                            return;
                        }
                        case 9:
                            // Kind 9 moves like kind 6 and raises the bossWarned alert; each child
                            // sits at the pixel offset of part n of the current frame, where the
                            // part flags are XORed with variant before computing the offset,
                            // shifted into world units and added to the body position.
                            if (isInLevelStrip() && !GameWorld.bossWarned) {
                                GameWorld.resetEffects();
                                Display2.playSound(32768, -1);
                                GameWorld.bossWarned = true;
                            }
                            clampToGround();
                            steerTowardTarget();
                            checkLanding();
                            if (children != null) {
                                for (int n = 0; n < children.length; n++) {
                                    if (children[n] != null) {
                                        int partIndex = n;
                                        short partCell = GameCanvas.sprites[spriteSet].partCellIds[animId][frameIndex];
                                        int flags = variant ^ GameCanvas.sprites[spriteSet].partFlags[animId][frameIndex];
                                        short cellId = GameCanvas.sprites[spriteSet].cellIds[partCell][partIndex];
                                        int partX = GameCanvas.sprites[spriteSet].computePartX(cellId, partCell, partIndex, 0, flags);
                                        int partY = GameCanvas.sprites[spriteSet].computeCellY(cellId, partCell, partIndex, 0, flags);
                                        children[n].posX = posX + (partX << 10);
                                        children[n].posY = posY + (partY << 10);
                                        children[n].refresh();
                                    }
                                }
                            }
                            return;
                        case 12: {
                            // Kind 12 moves by wander, then its marker is placed at the first
                            // corner of the last hitbox row, in screen pixels.
                            wander();
                            int[][] curHitboxes = getHitboxes();
                            getHitboxCount();
                            int anchorX = curHitboxes[count - 1][0];
                            int anchorY = curHitboxes[count - 1][1];
                            marker.setPosition((anchorX - GameWorld.cameraX >> 10) + 0, anchorY - GameWorld.cameraY >> 10);
                            marker.syncPosition();
                            return;
                        }
                        case 13:
                            updateTargeting();
                            return;
                        case 14:
                            updateHook();
                            return;
                        case 15:
                            updateStageScroll();
                            return;
                        case 16:
                        case 17:
                            // Turrets 16 and 17 re-aim only while on screen and outside game mode
                            // 4 (and not on autopilot with mode2 4); only kind 16 fires, when its
                            // cooldown allows and the game mode is neither 1 nor 4.
                            if (posY > GameWorld.cameraY && posY < GameWorld.cameraY + GameWorld.viewHeight && 4 != GameWorld.gameMode
                                    && (!PlayerUnit.autopilot || 4 != PlayerUnit.mode2)) {
                                updateFacing();
                            }
                            if (regs[1] == 16 && isCooldownOver() && 1 != GameWorld.gameMode && 4 != GameWorld.gameMode
                                    && (!PlayerUnit.autopilot || 4 != PlayerUnit.mode2)) {
                                shootBullet();
                            }
                            return;
                        case 19:
                            // A first path point with negative Y marks a waiting path: the enemy
                            // stays put until the shared pastLimit is set and escaped is not, then
                            // advances and keeps its scroll-relative height; its first child sits
                            // at hitbox row count - 4 and stops refreshing once escaped is set.
                            if (2 != regs[4]) {
                                if (null != pathY && pathY[0] < 0) {
                                    if (pastLimit && !escaped) {
                                        advanceWaypoint();
                                        posY = GameWorld.cameraY + this.prevY - GameWorld.startCameraY;
                                    }
                                    int[][] curHitboxes = getHitboxes();
                                    int curHitboxCount = getHitboxCount();
                                    children[0].posX = curHitboxes[curHitboxCount - 4][0];
                                    children[0].posY = curHitboxes[curHitboxCount - 4][1];
                                    if (!escaped) {
                                        children[0].refresh();
                                    }
                                    return;
                                }
                                advanceWaypoint();
                                int[][] curHitboxes = getHitboxes();
                                int curHitboxCount = getHitboxCount();
                                children[0].posX = curHitboxes[curHitboxCount - 4][0];
                                children[0].posY = curHitboxes[curHitboxCount - 4][1];
                                children[0].refresh();
                            }
                            return;
                        case 20:
                            updateStub();
                            return;
                        case 21:
                            updateHookAlt();
                            return;
                        case 22:
                        case 24:
                            // State 35, set by updateSwing while escapeOn is on, makes kinds 22
                            // and 24 run off the nearer side at twice their speed; they are
                            // removed 24 pixels past either screen edge.
                            if (35 == regs[0]) {
                                if (posX < GameWorld.screenWidth / 2) {
                                    posX -= regs[5] * 2;
                                } else {
                                    posX += regs[5] * 2;
                                }
                                if (posX < -24576 || posX > GameWorld.screenWidth + 24576) {
                                    removed = true;
                                }
                            } else {
                                clampToGround();
                                steerTowardTarget();
                                checkLanding();
                            }
                            updateSwing();
                            // regs[9] rests at 10 until applyDamage lowers it; it then counts down
                            // past 0 to -10 and, in state 0, jumps back to 10 (10 → hit → 9 … 0 …
                            // -10 → 10); steerTowardTarget only dodges player shots while it is 0
                            // or below.
                            if (regs[9] <= 0) {
                                if (regs[9] > -10) {
                                    regs[9]--;
                                }
                                if (regs[0] == 0 && regs[9] <= -10) {
                                    regs[9] = 10;
                                }
                            } else if (regs[9] < 10) {
                                regs[9]--;
                            }
                            // Kind 22 carries its child turret on its own position and fires
                            // through the child's cooldown and burst counters, outside game modes
                            // 1 and 4.
                            if (22 == regs[1]) {
                                children[0].posX = posX;
                                children[0].posY = posY;
                                if (((Monster) children[0]).isCooldownOver() && 1 != GameWorld.gameMode && 4 != GameWorld.gameMode
                                        && (!PlayerUnit.autopilot || 4 != PlayerUnit.mode2)) {
                                    ((Monster) children[0]).shootBullet();
                                    return;
                                }
                            }
                            return;
                        case 23:
                            updateStageScroll();
                            return;
                        case 25:
                            // Kind 25 plays its one-time alarm in game mode 6 during scene state
                            // 90, then sweeps its search beam.
                            if (6 == GameWorld.gameMode && 90 == GameCanvas.sceneState && !GameWorld.alarmSounded) {
                                GameWorld.resetEffects();
                                Display2.playSound(32775, -1);
                                GameWorld.alarmSounded = true;
                            }
                            updateSwingAim();
                            return;
                        case 26:
                        case 27:
                            turnAround();
                            return;
                        case 28:
                            // Kind 28 raises the bossWarned alert once the bottom of its cell,
                            // less 36 pixels, has come below the camera top.
                            if (posY + (GameCanvas.sprites[spriteSet].getCellHeight(animId, frameIndex) - 36 << 10) > GameWorld.cameraY && !GameWorld.bossWarned) {
                                GameWorld.resetEffects();
                                Display2.playSound(32768, -1);
                                GameWorld.bossWarned = true;
                            }
                            updateMovement();
                            return;
                        default:
                            return;
                    }
            }
            // death animation
            switch (regs[1]) {
                // Kinds 9 and 28 shake by 0.75 pixel per frame (768 world units, alternating
                // sign), slide diagonally at 22 degrees from frame 4 on, and set the game-over
                // flag with a 40-frame timer and a vibration once past the right bound or 260
                // pixels below the camera top.
                case 9:
                case 28:
                    if (GameWorld.tick % 2 == 0) {
                        posX -= 768;
                    } else {
                        posX += 768;
                    }
                    if (frameIndex >= 4) {
                        posX += GameCanvas.sinDegrees(22) * 2534 / 1000;
                        posY += GameCanvas.cosDegrees(22) * 2534 / 1000;
                    }
                    if (posX > GameWorld.rightBound + 36864 || posY > GameWorld.cameraY + 266240) {
                        GameWorld.deathTimer = 40;
                        Display2.vibrate(500);
                        GameWorld.gameOver = true;
                        removed = true;
                    }
                    // Their effect sprite loops into a follow-up animation (8 for kind 28, 9 for
                    // kind 9) and they are excluded from the final effect-sprite check below.
                    if (sprite.isFinished()) {
                        if (28 == regs[1]) {
                            sprite.setAnim((short) 8);
                        } else if (9 == regs[1]) {
                            sprite.setAnim((short) 9);
                        }
                    }
                    sprite.setPosition((posX - GameWorld.cameraX >> 10) + 0, posY - GameWorld.cameraY >> 10);
                    break;
                default:
                    // Queues a floating '+score' text at the enemy when the death frame or the
                    // effect sprite finishes, not in demo mode, and for kind 25 only while
                    // scorePopupMode is 0.
                    if ((isFrameComplete() || sprite.isFinished()) && !GameWorld.demoMode && (25 != regs[1] || GameCanvas.scorePopupMode == 0)) {
                        short[] scoreText = Display2.toShorts(new StringBuffer().append("+").append(regs[3]).toString());
                        int offsetY = GameCanvas.sprites[spriteSet].getHeight(frameIndex) * 2 / 3 << 10;
                        GameCanvas.enqueueSprite(scoreText, 0, 0, posX >> 10, posY + offsetY >> 10, 0, -2, 20, 0, 0, 0, 260);
                    }
                    // When the death animation completes, kind 25 goes to state 34 and requests
                    // the next stage; every other kind goes to state 33.
                    if (isFrameComplete()) {
                        if (25 != regs[1]) {
                            setState2(33);
                            break;
                        }
                        setState2(34);
                        GameWorld.advanceStage = true;
                    }
                    break;
            }
        }
        // Once the effect sprite finishes, kinds 8 and 19 move to state 34 instead of being
        // removed, a held deathDrop is placed at the enemy and flagged with regs[2] = 1, and of
        // the kinds that reach this check only 29 also sets advanceStage.
        switch (regs[1]) {
            case 9:
            case 28:
                break;
            default:
                if (sprite.isFinished() && 25 != regs[1]) {
                    if (19 != regs[1] && 8 != regs[1]) {
                        removed = true;
                    } else {
                        setState2(34);
                    }
                    if (deathDrop != null) {
                        deathDrop.regs[2] = 1;
                        deathDrop.posX = posX;
                        deathDrop.posY = posY;
                        deathDrop.hitboxesDirty = true;
                    }
                    if (regs[1] != 9 && regs[1] != 25 && 28 != regs[1] && 29 != regs[1]) {
                        break;
                    }
                    GameWorld.advanceStage = true;
                }
                break;
        }
    }

    // updateMovement: tether enemy — drifts between anchor points, swings its grab arm
    // toward a player, damages on contact and pulls grabbed objects in.
    void updateMovement() {
        // States 1 and 33 skip everything. Otherwise the body drifts between camera-relative
        // waypoints, the arm runs a small state machine keyed on the marker animation (0 reach, 1
        // grab, 2 retract), and objects targeting this enemy are grabbed or released.
        if (1 != regs[0] && 33 != regs[0]) {
            int playerHeight = GameCanvas.sprites[GameObject.player.spriteSet].getCellHeight(GameObject.player.animId, GameObject.player.frameIndex);
            TileMap sheet = marker.sheet;
            short part = sheet.partCellIds[marker.animIndex][marker.step];
            int flippedVariant = variant ^ sheet.partFlags[marker.animIndex][marker.step];
            short offX = 0;
            short offY = 0;
            // regs[6] is a wait timer: at 0 the body moves toward its single waypoint pathX[0],
            // pathY[0] (Y relative to the camera top), otherwise it waits and picks the next
            // waypoint when the timer expires.
            if (0 == regs[6]) {
                // Vertical moves happen only in state 0 after X has arrived: down 844 units per
                // frame, up 1688 (twice as fast); arrival draws a new wait of 7–29 frames after a
                // descent and 40–90 after a climb.
                if (0 == regs[0] && posX == pathX[0]) {
                    if (posY < GameWorld.cameraY + pathY[0]) {
                        posY += 844;
                        if (posY >= GameWorld.cameraY + pathY[0]) {
                            posY = GameWorld.cameraY + pathY[0];
                            // (nextInt() & 0x7fffffff) % n clears the sign bit so the remainder
                            // lies in 0..n-1; 7 + r % 23 therefore gives 7..29.
                            regs[6] = 7 + (GameCanvas.random.nextInt() & 0x7fffffff) % 23;
                        }
                    } else if (posY > GameWorld.cameraY + pathY[0]) {
                        posY -= 1688;
                        if (posY <= GameWorld.cameraY + pathY[0]) {
                            posY = GameWorld.cameraY + pathY[0];
                            regs[6] = 40 + (GameCanvas.random.nextInt() & 0x7fffffff) % 51;
                        }
                    }
                } else {
                    // Horizontal moves keep the body at its scroll-relative height and clamp onto
                    // pathX[0] when a step overshoots it.
                    posY = GameWorld.cameraY + this.prevY - GameWorld.startCameraY;
                    if (posX > pathX[0]) {
                        moveHorizontal(-1);
                        checkLanding();
                        if (posX < pathX[0]) {
                            posX = pathX[0];
                        }
                    } else if (posX < pathX[0]) {
                        moveHorizontal(1);
                        checkLanding();
                        if (posX > pathX[0]) {
                            posX = pathX[0];
                        }
                    } else {
                        moveHorizontal(0);
                        checkLanding();
                        posX = pathX[0];
                    }
                    // Arriving at the screen centre draws a long wait of 40–90 frames, arriving
                    // anywhere else a short one of 7–29.
                    if (posX == pathX[0] && 0 == regs[0]) {
                        if (GameWorld.screenWidth / 2 == pathX[0]) {
                            regs[6] = 40 + (GameCanvas.random.nextInt() & 0x7fffffff) % 51;
                        } else {
                            regs[6] = 7 + (GameCanvas.random.nextInt() & 0x7fffffff) % 23;
                        }
                    }
                }
            } else {
                posY = GameWorld.cameraY + this.prevY - GameWorld.startCameraY;
                regs[6]--;
                // When the wait expires: off-centre means head back to the centre; centred but
                // still below 48 pixels above the camera top means aim 48 pixels above it;
                // otherwise 4 in 5 chances of a side spot 48–72 pixels inside a bound, else a new
                // height 24–48 pixels below the top.
                if (0 == regs[6]) {
                    if (GameWorld.screenWidth / 2 != pathX[0]) {
                        pathX[0] = GameWorld.screenWidth / 2;
                    } else if (posY > GameWorld.cameraY - 49152) {
                        pathY[0] = -49152;
                    } else if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 5 > 0) {
                        if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 2 > 0) {
                            pathX[0] = GameWorld.leftBound + ((48 + (GameCanvas.random.nextInt() & 0x7fffffff) % 25) << 10);
                        } else {
                            pathX[0] = GameWorld.rightBound - ((48 + (GameCanvas.random.nextInt() & 0x7fffffff) % 25) << 10);
                        }
                    } else {
                        pathY[0] = 24576 + (GameCanvas.random.nextInt() & 0x7fffffff) % 24577;
                    }
                }
            }
            marker.syncPosition();
            marker.setPosition((posX - GameWorld.cameraX >> 10) + 0, posY - GameWorld.cameraY >> 10);
            // arm origin is the extra point of kind 3
            for (int n = 0; n < sheet.extraFlags[part]; n++) {
                if (3 == sheet.extraKinds[part][n]) {
                    // With several kind-3 extra points the last one wins; with none the arm origin
                    // stays at the body position (offset 0, 0).
                    offX = sheet.extraOffX[part][n];
                    offY = sheet.extraOffY[part][n];
                }
            }
            // Reaching: a helper not in state 1, 8, 9, 10 or 11 is preferred as target, A before
            // B; without one the arm sweeps for the player.
            if (0 == marker.animIndex) {
                if (null != GameObject.cachedPlayerA && 11 != GameObject.cachedPlayerA.regs[0] && 8 != GameObject.cachedPlayerA.regs[0]
                        && 1 != GameObject.cachedPlayerA.regs[0] && 9 != GameObject.cachedPlayerA.regs[0] && 10 != GameObject.cachedPlayerA.regs[0]) {
                    target = GameObject.cachedPlayerA;
                } else if (null != GameObject.cachedPlayerB && 11 != GameObject.cachedPlayerB.regs[0] && 8 != GameObject.cachedPlayerB.regs[0]
                        && 1 != GameObject.cachedPlayerB.regs[0] && 9 != GameObject.cachedPlayerB.regs[0] && 10 != GameObject.cachedPlayerB.regs[0]) {
                    target = GameObject.cachedPlayerB;
                }
                // A target kept from earlier frames is dropped as soon as it is in state 1, 8 or
                // 11.
                if (target != null) {
                    if (11 != target.regs[0] && 8 != target.regs[0] && 1 != target.regs[0]) {
                        aimAt(target, offX, offY, playerHeight);
                    } else {
                        target = null;
                    }
                } else {
                    // With no target, spawnCount counts down while the player is entirely below
                    // this enemy and overlaps it horizontally, and snaps back to 45 otherwise;
                    // while it is above 0 the arm sweeps randomly, at 0 it homes on the player.
                    int[] curBox = getBounds();
                    int[] playerBox = GameObject.player.getBounds();
                    if (playerBox[1] > curBox[3] && playerBox[0] < curBox[2] && playerBox[2] > curBox[0]) {
                        if (GameObject.spawnCount > 0) {
                            GameObject.spawnCount--;
                        }
                    } else {
                        GameObject.spawnCount = 45;
                    }
                    if (GameObject.spawnCount > 0) {
                        // The sweep turns the arm by 2 degrees times regs[14] (±1) per frame,
                        // wrapped into 0..359, and changes its length regs[9] by regs[8] (-1, 0 or
                        // +1).
                        int angle = (regs[10] + regs[14] * 2 + 360) % 360;
                        int length = regs[9] + regs[8] * 1;
                        // Each frame has a 5 in 101 chance to reverse the sweep and, separately,
                        // to re-roll the length change.
                        if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 101 < 5) {
                            regs[14] = -regs[14];
                        }
                        if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 101 < 5) {
                            regs[8] = -1 + (GameCanvas.random.nextInt() & 0x7fffffff) % 3;
                        }
                        int tipX = (posX - GameWorld.cameraX >> 10) + offX + length * GameCanvas.sinDegrees(angle) / 1000 + 0;
                        int tipY = (posY - GameWorld.cameraY >> 10) + offY + length * GameCanvas.cosDegrees(angle) / 1000;
                        // A tip outside the 240x260 screen forces the arm to shrink.
                        if (tipX < 0 || tipX > 240 || tipY < 0 || tipY > 260) {
                            regs[8] = -1;
                        }
                        // Keeps the sweep inside 45–135 degrees: an angle of 136–270 turns it
                        // downward (regs[14] = -1), one below 45 or above 270 upward, e.g. 140
                        // swings back toward 135 and 30 toward 45.
                        if (angle > 135 || angle < 45) {
                            if (angle <= 270 && angle >= 45) {
                                regs[14] = -1;
                            } else {
                                regs[14] = 1;
                            }
                        }
                        // A length under 72 pixels forces the arm to grow.
                        if (length < 72) {
                            regs[8] = 1;
                        }
                        regs[10] = angle;
                        regs[9] = length;
                        int[] targetBox = GameObject.player.getBounds();
                        int worldX = GameWorld.cameraX + (tipX - 0 << 10);
                        int worldY = GameWorld.cameraY + (tipY << 10);
                        // The tip is treated as a square of 17203 world units (about 16.8 pixels)
                        // around it; touching the player's bounds starts the grab animation 1.
                        int hitSize = 17203;
                        if (worldX - hitSize / 2 <= targetBox[2] && worldX + hitSize / 2 >= targetBox[0] && worldY - hitSize / 2 <= targetBox[3]
                                && worldY + hitSize / 2 >= targetBox[1]) {
                            marker.setAnim((short) 1);
                        }
                    } else {
                        aimAt(GameObject.player, offX, offY, playerHeight);
                    }
                }
            } else if (1 == marker.animIndex) {
                // Grabbing a helper: the arm follows the target exactly, and when the grab
                // animation ends it retracts (animation 2) and removes regs[2] + 1 HP from that
                // target.
                if (target != null) {
                    if (11 != target.regs[0] && 8 != target.regs[0] && 1 != target.regs[0]) {
                        regs[10] = GameCanvas.angleOf(-(posX >> 10) - offX + (target.posX >> 10), -(posY >> 10) - offY + (target.posY >> 10) + playerHeight / 2);
                        regs[9] = (int) Math.sqrt(((posX >> 10) + offX - (target.posX >> 10)) * ((posX >> 10) + offX - (target.posX >> 10))
                                + ((posY >> 10) + offY - (target.posY >> 10) - playerHeight / 2) * ((posY >> 10) + offY - (target.posY >> 10) - playerHeight / 2));
                        if (marker.isFinished()) {
                            marker.setAnim((short) 2);
                            ((PlayerUnit) target).reduceHealth(regs[2] + 1);
                        }
                    } else {
                        target = null;
                        marker.setAnim((short) 0);
                    }
                } else {
                    // A grab on the player deals 25 through takeDamage and resets spawnCount to
                    // 45, so the arm sweeps again before homing.
                    if (marker.isFinished()) {
                        marker.setAnim((short) 2);
                        PlayerUnit currentPlayer = GameObject.player;
                        PlayerUnit.takeDamage(25);
                        GameObject.spawnCount = 45;
                    }
                    regs[10] = GameCanvas.angleOf((GameObject.player.posX - posX >> 10) - offX, (GameObject.player.posY - posY >> 10) - offY + playerHeight / 2);
                    regs[9] = (int) Math.sqrt(((GameObject.player.posX - posX >> 10) - offX) * ((GameObject.player.posX - posX >> 10) - offX)
                            + ((GameObject.player.posY - posY >> 10) - offY + playerHeight / 2) * ((GameObject.player.posY - posY >> 10) - offY + playerHeight / 2));
                }
            } else if (2 == marker.animIndex) {
                // Retracting: when the animation ends the arm resets to 90 degrees and 72 pixels
                // and forgets its target; until then it keeps tracking the player if it has no
                // target.
                if (marker.isFinished()) {
                    marker.setAnim((short) 0);
                    regs[10] = 90;
                    regs[9] = 72;
                    target = null;
                } else if (null == target) {
                    regs[10] = GameCanvas.angleOf((GameObject.player.posX - posX >> 10) - offX, (GameObject.player.posY - posY >> 10) - offY + playerHeight / 2);
                    regs[9] = (int) Math.sqrt(((GameObject.player.posX - posX >> 10) - offX) * ((GameObject.player.posX - posX >> 10) - offX)
                            + ((GameObject.player.posY - posY >> 10) - offY + playerHeight / 2) * ((GameObject.player.posY - posY >> 10) - offY + playerHeight / 2));
                }
            }
            // reach is this enemy's bounds grown by 36 pixels on every side; grabLine lies 12
            // pixels below the bottom of the current cell.
            int[] reach = getBounds();
            reach[0] -= 36864;
            reach[1] -= 36864;
            reach[2] += 36864;
            reach[3] += 36864;
            int grabLine = posY + (GameCanvas.sprites[spriteSet].getCellHeight(animId, frameIndex) + 12 << 10);
            // Objects targeting this enemy: one in state 0 with regs[3] above 3 and regs[6] 2
            // inside reach is switched to state 1 on sheet 31 and let go; one in another state
            // whose regs[6] is 0 gets 2 when above grabLine, else 2 or 1 with about even odds.
            for (int n = 0; n < GameWorld.monsterCount; n++) {
                GameObject other = GameWorld.monsters[n];
                if (null != other && this == other.target) {
                    if (0 == other.regs[0]) {
                        if (3 < other.regs[3] && 2 == other.regs[6] && reach[3] > other.posY && reach[1] < other.posY && reach[2] > other.posX && reach[0] < other.posX) {
                            other.regs[0] = 1;
                            other.spriteSet = 31;
                            other.setAnimation(1);
                            other.frameIndex = 0;
                            other.frameIndex = 0;
                            other.frameTick = 0;
                            other.frameEnded = false;
                            other.applyFrameOffset();
                            other.target = null;
                        }
                    } else if (0 == other.regs[6]) {
                        if (grabLine > other.posY) {
                            other.regs[6] = 2;
                        } else if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 101 < 50) {
                            other.regs[6] = 2;
                        } else {
                            other.regs[6] = 1;
                        }
                    }
                }
            }
            return;
        }
    }

    // aimAt: turns the arm angle and length a step toward the target and starts
    // the grab animation when the arm tip touches it.
    void aimAt(GameObject other, int offX, int offY, int height) {
        // The angle is measured from the arm origin to the target's mid-height (posY + height / 2
        // in pixels); regs[10] moves at most 2 degrees per call and snaps when within 2, e.g. from
        // 80 toward 90 it becomes 82.
        int angle = GameCanvas.angleOf(-(posX >> 10) - offX + (other.posX >> 10), -(posY >> 10) - offY + (other.posY >> 10) + height / 2);
        if (regs[10] < angle - 2) {
            regs[10] += 2;
        } else if (regs[10] > angle + 2) {
            regs[10] -= 2;
        } else {
            regs[10] = angle;
        }
        // The arm length regs[9] moves 1 pixel per call toward the straight-line distance and
        // snaps when within 1, e.g. 50 toward 60 becomes 51.
        int distance = (int) Math.sqrt(((posX >> 10) + offX - (other.posX >> 10)) * ((posX >> 10) + offX - (other.posX >> 10))
                + ((posY >> 10) + offY - (other.posY >> 10) - height / 2) * ((posY >> 10) + offY - (other.posY >> 10) - height / 2));
        if (regs[9] < distance - 1) {
            regs[9]++;
        } else if (regs[9] > distance + 1) {
            regs[9]--;
        } else {
            regs[9] = distance;
        }
        // The tip uses the updated angle and length in screen pixels and is then converted back to
        // world units for the overlap test with the target's bounds.
        int tipX = (posX - GameWorld.cameraX >> 10) + offX + regs[9] * GameCanvas.sinDegrees(regs[10]) / 1000;
        int tipY = (posY - GameWorld.cameraY >> 10) + offY + regs[9] * GameCanvas.cosDegrees(regs[10]) / 1000;
        int[] curBox = other.getBounds();
        int worldX = GameWorld.cameraX + (tipX << 10);
        int worldY = GameWorld.cameraY + (tipY << 10);
        int hitSize = 17203;
        if (worldX - hitSize / 2 <= curBox[2] && worldX + hitSize / 2 >= curBox[0] && worldY - hitSize / 2 <= curBox[3] && worldY + hitSize / 2 >= curBox[1]) {
            marker.setAnim((short) 1);
        }
    }

    // turnAround: turns toward the nearest object that targets this enemy (and knocks
    // it away when close), otherwise turns toward the player while bobbing vertically.
    void turnAround() {
        GameObject nearest = null;
        int nearestDist = 0;
        // regs[5] times a 5-frame knock-back: the frames with 4 to 2 left step one way along
        // regs[8] + 90 degrees, the frame with 1 left steps back, and at 0 the position snaps to
        // the point stored in regs[10], regs[9] and regs[5] becomes -1.
        if (regs[5] > 0) {
            regs[5]--;
            if (0 == regs[5]) {
                posX = regs[10];
                posY = regs[9];
                regs[5] = -1;
            } else if (regs[5] >= 2) {
                posY += 24576 * GameCanvas.cosDegrees(regs[8] + 90) / 1000 / 5;
                posX += 24576 * GameCanvas.sinDegrees(regs[8] + 90) / 1000 / 5;
            } else {
                posY -= 24576 * GameCanvas.cosDegrees(regs[8] + 90) / 1000 / 5;
                posX -= 24576 * GameCanvas.sinDegrees(regs[8] + 90) / 1000 / 5;
            }
        } else {
            // Objects targeting this enemy are only looked for while regs[5] is 0, so after one
            // knock-back (regs[5] = -1) the enemy only turns toward the player; the distance is
            // |dx| + |dy|.
            if (0 == regs[5]) {
                for (int n = 0; n < GameWorld.monsterCount; n++) {
                    GameObject other = GameWorld.monsters[n];
                    if (null != other && 1 != other.regs[0] && this == other.target) {
                        int dist = (other.posX - posX > 0 ? other.posX - posX : -(other.posX - posX)) + (other.posY - posY > 0 ? other.posY - posY : -(other.posY - posY));
                        if (null == nearest || nearestDist > dist) {
                            nearestDist = dist;
                            nearest = other;
                        }
                    }
                }
            }
            if (null != nearest) {
                // Closer than 48 pixels starts the knock-back, faces the object and clears that
                // object's target so it lets go.
                if (nearestDist < 49152) {
                    regs[5] = 5;
                    int angle = GameCanvas.angleOf(nearest.posX - posX >> 10, nearest.posY - posY >> 10);
                    regs[8] = angle;
                    // 1 + angle * 10 / 225 maps 360 degrees onto 16 animations of 22.5 degrees
                    // each, e.g. 90 degrees gives 1 + 4 = 5.
                    setAnimation(1 + angle * 10 / 225);
                    posY += 24576 * GameCanvas.sinDegrees(angle) / 1000 / 5;
                    posX += 24576 * GameCanvas.cosDegrees(angle) / 1000 / 5;
                    nearest.target = null;
                } else {
                    int angle = GameCanvas.angleOf(nearest.posX - posX >> 10, nearest.posY - posY >> 10);
                    int frame = angle * 10 / 225;
                    regs[8] = angle;
                    setAnimation(1 + frame);
                }
            } else {
                int angle = GameCanvas.angleOf(GameObject.player.posX - posX >> 10, GameObject.player.posY - posY >> 10);
                // Unwraps the player angle across 0/360 so the comparison with regs[8] takes the
                // short way, e.g. regs[8] 10 and angle 350 becomes -10.
                if (regs[8] < 90 && angle > 270) {
                    angle -= 360;
                } else if (regs[8] > 270 && angle < 90) {
                    angle += 360;
                }
                int facing;
                // Turns at most 10 degrees per frame toward the player and snaps once within 10;
                // the result is wrapped back into 0..359.
                if ((regs[8] - angle > 0 ? regs[8] - angle : -(regs[8] - angle)) > 10) {
                    if (regs[8] > angle) {
                        facing = regs[8] = (regs[8] - 10 + 360) % 360;
                    } else {
                        facing = regs[8] = (regs[8] + 10 + 360) % 360;
                    }
                } else {
                    facing = (angle + 360) % 360;
                    regs[8] = facing;
                }
                setAnimation(1 + facing * 10 / 225);
                // Kind 26 carries its child turret on its own position and fires through it like
                // kind 22.
                if (26 == regs[1]) {
                    children[0].posX = posX;
                    children[0].posY = posY;
                    if (((Monster) children[0]).isCooldownOver() && 1 != GameWorld.gameMode && 4 != GameWorld.gameMode
                            && (!PlayerUnit.autopilot || 4 != PlayerUnit.mode2)) {
                        ((Monster) children[0]).shootBullet();
                    }
                }
                // On every ninth tick it moves 1 pixel toward the height regs[9] and, once there,
                // jitters by -1, 0 or +1 pixel.
                if (GameWorld.tick % 9 == 0) {
                    if (posY > regs[9]) {
                        posY -= 1024;
                    } else if (posY < regs[9]) {
                        posY += 1024;
                    } else {
                        posY += -1 + (GameCanvas.random.nextInt() & 0x7fffffff) % 3 << 10;
                    }
                }
            }
        }
    }

    // updateSwing: faces the player and places the marker at the first sprite part.
    void updateSwing() {
        // escapeOn turns any living kind 22/24 into state 35 by writing regs[0] directly, so
        // setState2's animation handling is skipped.
        if (GameObject.escapeOn && 1 != regs[0] && 33 != regs[0]) {
            regs[0] = 35;
        }
        // Faces the player with the same 22.5-degree mapping as turnAround, but starting at
        // animation 0.
        setAnimation(0 + GameCanvas.angleOf(GameObject.player.posX - posX >> 10, GameObject.player.posY - posY >> 10) * 10 / 225);
        // Part 0 of the current frame gives the pixel offset of the marker; the part flags are
        // XORed with variant as in kind 9's child placement.
        int partIndex = 0;
        short partCell = GameCanvas.sprites[spriteSet].partCellIds[animId][frameIndex];
        int flags = variant ^ GameCanvas.sprites[spriteSet].partFlags[animId][frameIndex];
        short cellId = GameCanvas.sprites[spriteSet].cellIds[partCell][partIndex];
        int partX = GameCanvas.sprites[spriteSet].computePartX(cellId, partCell, partIndex, 0, flags);
        int partY = GameCanvas.sprites[spriteSet].computeCellY(cellId, partCell, partIndex, 0, flags);
        marker.setPosition((posX + (partX << 10) - GameWorld.cameraX >> 10) + 0, posY + (partY << 10) - GameWorld.cameraY >> 10);
        marker.syncPosition();
    }

    // spawnProjectiles: fires one or more projectiles aimed at the nearest living player.
    void spawnProjectiles() {
        // In demo mode enemies fire only while input flag 0x10 is set.
        if (GameWorld.demoMode && (GameWorld.inputFlags & 0x10) == 0) {
            return;
        }
        // Outside GameWorld.inBounds nothing is fired and regs[6] is not reset, so update tries
        // again on the next frame.
        if (!GameWorld.inBounds(posX)) {
            return;
        }
        // Kind 15 fires three shots fanned 12 pixels apart, kind 25 a pair, any other kind a
        // single shot.
        int shots = 1;
        int spread = 0;
        if (regs[1] == 15) {
            shots = 3;
            spread = 12288;
        } else if (25 == regs[1]) {
            shots = 2;
        }
        for (int n = 0; n < shots; n++) {
            // Each shot resets the shared fire timer to 54 frames.
            regs[6] = 54;
            int offsetX = 0;
            if (25 == regs[1]) {
                // Kind 25 offsets its pair by a third of sheet 17's cell width, one to each side.
                offsetX = (GameCanvas.sprites[17].getCellWidth(17, 0) << 10) / 3;
                if (1 == n) {
                    offsetX = -offsetX;
                }
            } else if (n > 0) {
                // Fan offsets alternate by side: n = 1 gives (2 / 2) * spread * -1 = 12 pixels
                // left, n = 2 gives (3 / 2) * spread = 12 pixels right.
                offsetX = (n + 1) / 2 * spread * (n % 2 == 1 ? -1 : 1);
            }
            int offsetY;
            if (25 == regs[1]) {
                offsetY = 0;
            } else {
                // Shots start two thirds of the frame height below posY; kind 25 fires from posY.
                offsetY = GameCanvas.sprites[spriteSet].getHeight(frameIndex) * 2 / 3 << 10;
            }
            // Each shot is a plain GameObject added to the monster list and linked back to this
            // enemy; regs[4] starts at 90 and is replaced below by the aimed heading.
            GameObject shot = new GameObject(70, posX + offsetX, posY + offsetY, 8, 11, 4);
            shot.linked = this;
            shot.setAnimation(6);
            shot.speedStep = 6;
            shot.regs[2] = 3379;
            shot.regs[4] = 90;
            // Aims at the closest of the player and the two helpers by |dx| + |dy|, skipping
            // helpers in states 1, 8 or 11; cachedPlayerA and cachedPlayerB are read without a
            // null check, so both must exist when an enemy fires.
            int bestDist = (posX - GameObject.player.posX > 0 ? posX - GameObject.player.posX : -(posX - GameObject.player.posX))
                    + (posY - GameObject.player.posY > 0 ? posY - GameObject.player.posY : -(posY - GameObject.player.posY));
            GameObject aimTarget = GameObject.player;
            if (1 != GameObject.cachedPlayerA.regs[0] && 11 != GameObject.cachedPlayerA.regs[0] && 8 != GameObject.cachedPlayerA.regs[0]) {
                int dist = (posX - GameObject.cachedPlayerA.posX > 0 ? posX - GameObject.cachedPlayerA.posX : -(posX - GameObject.cachedPlayerA.posX))
                        + (posY - GameObject.cachedPlayerA.posY > 0 ? posY - GameObject.cachedPlayerA.posY : -(posY - GameObject.cachedPlayerA.posY));
                if (dist < bestDist) {
                    bestDist = dist;
                    aimTarget = GameObject.cachedPlayerA;
                }
            }
            if (1 != GameObject.cachedPlayerB.regs[0] && 11 != GameObject.cachedPlayerB.regs[0] && 8 != GameObject.cachedPlayerB.regs[0]) {
                int dist = (posX - GameObject.cachedPlayerB.posX > 0 ? posX - GameObject.cachedPlayerB.posX : -(posX - GameObject.cachedPlayerB.posX))
                        + (posY - GameObject.cachedPlayerB.posY > 0 ? posY - GameObject.cachedPlayerB.posY : -(posY - GameObject.cachedPlayerB.posY));
                if (dist < bestDist) {
                    aimTarget = GameObject.cachedPlayerB;
                }
            }
            shot.target = aimTarget;
            if (null != aimTarget) {
                int[] box = aimTarget.getBounds();
                // Aims at the centre of the target's bounds and rounds to 15-degree steps: 97
                // keeps step 6 (90 degrees) since 97 % 15 = 7, while 98 becomes 113 and step 7
                // (105); the step picks both the shot animation (0..23) and its heading.
                int angle = GameCanvas.angleOf((box[0] + box[2]) / 2 - shot.posX >> 10, (box[1] + box[3]) / 2 - shot.posY >> 10);
                if (angle % 15 > 7) {
                    angle = (angle + 15) % 360;
                }
                int direction = angle / 15;
                shot.setAnimation(0 + direction);
                shot.regs[4] = direction * 15;
            }
            GameWorld.addMonster(shot);
        }
    }

    // updateStub: fly-by movement — flies across the screen, turning along the path points.
    void updateStub() {
        // States 23 and 24 fly right or left at twice regs[5]; passing the current path X starts
        // turn 25 or 26 and takes the next point, pathIndex -1 meaning none remain, and the enemy
        // is removed 36 pixels past a bound.
        switch (regs[0]) {
            case 23:
                posX += 2 * regs[5];
                if (pathIndex >= 0 && posX > pathX[pathIndex]) {
                    setState2(25);
                    pathIndex++;
                    if (pathIndex >= pathX.length) {
                        pathIndex = -1;
                    }
                }
                if (posX > GameWorld.rightBound + 36864) {
                    removed = true;
                }
                break;
            case 24:
                posX -= 2 * regs[5];
                if (pathIndex >= 0 && posX < pathX[pathIndex]) {
                    setState2(26);
                    pathIndex++;
                    if (pathIndex >= pathX.length) {
                        pathIndex = -1;
                    }
                }
                if (posX < GameWorld.leftBound - 36864) {
                    removed = true;
                }
                break;
            case 25: {
                if (isFrameComplete()) {
                    setState2(24);
                    break;
                }
                // During a turn the heading follows the frame in 22.5-degree steps at five times
                // regs[5], e.g. frame 4 in state 25 gives 360 - 90 = 270; turn 25 ends flying left
                // (24) and turn 26 flying right (23).
                int angle = 360 - frameIndex * 225 / 10;
                posX += 5 * regs[5] * GameCanvas.sinDegrees(angle) / 1000;
                posY += 5 * regs[5] * GameCanvas.cosDegrees(angle) / 1000;
                break;
            }
            case 26: {
                if (isFrameComplete()) {
                    setState2(23);
                    break;
                }
                int angle = 180 + frameIndex * 225 / 10;
                posX += 5 * regs[5] * GameCanvas.sinDegrees(angle) / 1000;
                posY += 5 * regs[5] * GameCanvas.cosDegrees(angle) / 1000;
                break;
            }
            default:
                break;
        }
    }

    // updateHook: moves along its heading and steers toward the current path point
    // in 16-degree steps.
    void updateHook() {
        // Moves along heading regs[8] at speed regs[5]; regs[9] is a 3-frame delay between heading
        // changes.
        posX += regs[5] * GameCanvas.sinDegrees(regs[8]) / 1000;
        posY += regs[5] * GameCanvas.cosDegrees(regs[8]) / 1000;
        if (pathIndex >= 0) {
            if (0 == regs[9]) {
                // The heading to the current path point is snapped down to a 16-degree step, e.g.
                // 100 becomes 96.
                int heading = GameCanvas.angleOf(pathX[pathIndex] - posX >> 10, pathY[pathIndex] - posY >> 10) % 360 / 16 * 16 % 360;
                // A difference of more than 90 and less than 270 degrees from regs[10] counts as
                // having passed the point, and the next point is taken.
                if ((heading - regs[10] > 0 ? heading - regs[10] : -(heading - regs[10])) > 90
                        && (heading - regs[10] > 0 ? heading - regs[10] : -(heading - regs[10])) < 270) {
                    pathIndex++;
                    if (pathIndex >= pathX.length) {
                        pathIndex = -1;
                    } else {
                        int nextHeading = GameCanvas.angleOf(pathX[pathIndex] - posX, pathY[pathIndex] - posY) / 16 * 16 % 360;
                        regs[10] = nextHeading;
                    }
                }
                if (heading != regs[8]) {
                    // Turns 16 degrees per step the short way round; the wrap branches keep
                    // regs[8] in 0..359 when crossing 0, and animation 10 + regs[8] / 16 follows
                    // the heading.
                    if ((heading - regs[8] > 0 ? heading - regs[8] : -(heading - regs[8])) < 180) {
                        if (heading > regs[8]) {
                            regs[8] = regs[8] + 16;
                        } else {
                            regs[8] = regs[8] - 16;
                        }
                    } else if (heading < regs[8]) {
                        regs[8] = (regs[8] + 16) % 360;
                    } else {
                        regs[8] = (regs[8] - 16 + 360) % 360;
                    }
                    setAnimation(10 + regs[8] / 16);
                    regs[9] = 3;
                }
            } else {
                regs[9]--;
            }
        }
    }

    // updateSwingAim: rotating search beam; damages the player when the beam sweeps
    // over the player's angle.
    void updateSwingAim() {
        // The previous beam angle is kept so the whole arc swept this frame can be tested, not
        // just the current ray.
        int previousAngle = regs[8];
        if (34 == regs[0]) {
            return;
        }
        // The emitter is pinned to the horizontal centre and does nothing more outside game mode
        // 6.
        posX = GameWorld.screenWidth / 2;
        if (6 != GameWorld.gameMode) {
            return;
        }
        // A 6 in 1001 chance per frame reverses regs[5]; the cone angle regs[10], drawn by
        // drawTurret, turns by 2 × regs[5] degrees per frame.
        if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 1001 < 6) {
            regs[5] = -regs[5];
        }
        regs[10] = (360 + regs[10] + 2 * regs[5]) % 360;
        // turnAroundTarget rotates the beam angle regs[8] and recasts its length regs[14] before
        // the sweep is tested.
        turnAroundTarget();
        // Unwraps the previous beam angle, and below the current one and the player's angle,
        // across 0/360 so the arc compares numerically, e.g. previous 358 and current 2 give
        // previous -2 and sweep 4.
        if (regs[8] < 90 && previousAngle > 270) {
            previousAngle -= 360;
        }
        if (regs[8] > 270 && previousAngle < 90) {
            previousAngle += 360;
        }
        int sweep = regs[8] - previousAngle;
        int current = regs[8];
        int playerPrevAngle = PlayerUnit.prevAngle;
        if (PlayerUnit.angle < 90 && regs[8] > 270) {
            current = regs[8] - 360;
        }
        if (PlayerUnit.angle < 90 && PlayerUnit.prevAngle > 270) {
            playerPrevAngle = PlayerUnit.prevAngle - 360;
        }
        if (PlayerUnit.angle > 270 && regs[8] < 90) {
            current = regs[8] + 360;
        }
        if (PlayerUnit.angle > 270 && PlayerUnit.prevAngle < 90) {
            playerPrevAngle = PlayerUnit.prevAngle + 360;
        }
        int previous = current - sweep;
        int low = current;
        int high = current;
        if (regs[8] > previous) {
            low = previous;
        } else {
            high = previous;
        }
        // Deals 25 to the player when its angle is within 4 degrees of either end of the arc or
        // inside it, the beam is longer than 96 pixels and bonusCount is 0; a hit sets 9 frames of
        // bonusCount, which count down below.
        if ((current - 4 <= PlayerUnit.angle && current + 4 >= PlayerUnit.angle || previous - 4 <= PlayerUnit.angle && previous + 4 >= PlayerUnit.angle
                || low <= PlayerUnit.angle && high >= PlayerUnit.angle) && regs[14] > 96 && 0 == PlayerUnit.bonusCount) {
            PlayerUnit.bonusCount = 9;
            PlayerUnit.takeDamage(25);
        }
        if (PlayerUnit.bonusCount > 0) {
            PlayerUnit.bonusCount--;
        }
    }

    // updateTargeting: laser turret kind 13 — keeps pace with the scroll outside mode 4,
    // otherwise sweeps its beam.
    void updateTargeting() {
        // Outside game mode 4 on autopilot the turret jumps to 520 pixels below the camera when
        // the player is within 216 pixels of the bottom bound, or back to 260 pixels plus sheet
        // 17's cell height once more than 390 below; with bossActive, posX shifts by posY's change
        // since last frame.
        if (4 != GameWorld.gameMode) {
            if (PlayerUnit.autopilot) {
                if (GameObject.player.posY > GameWorld.bottomBound - 221184) {
                    posY = GameWorld.cameraY + 532480;
                } else if (posY > GameWorld.cameraY + 399360) {
                    posY = GameWorld.cameraY + 266240 + (GameCanvas.sprites[17].getCellHeight(17, 0) << 10);
                }
            } else if (GameObject.bossActive) {
                posX -= regs[6] - posY;
            }
            // regs[6] stores this frame's posY for that difference on the next frame.
            regs[6] = posY;
            return;
        }
        regs[6] = posY;
        // In game mode 4 on autopilot, leaving the view ends the mode: game mode 0, autopilot off
        // and the turret removed.
        if (PlayerUnit.autopilot) {
            if (!isInView()) {
                GameWorld.gameMode = 0;
                PlayerUnit.autopilot = false;
                removed = true;
            }
            return;
        }
        turnAroundTarget();
    }

    // turnAroundTarget: rotates the beam angle regs[8] by regs[9], randomly reversing,
    // then recomputes the beam length.
    void turnAroundTarget() {
        // Near the target in game mode 4 (distance under 36) the beam turns by -2 × regs[9] per
        // frame and reverses with a 17 in 1001 chance; otherwise it turns 3 × regs[9] in mode 6 or
        // -regs[9] elsewhere, reversing with a 5 or 2 in 1001 chance.
        if (4 == GameWorld.gameMode && PlayerUnit.distanceToTarget() < 36) {
            if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 1001 < 17) {
                regs[9] = -regs[9];
            }
            regs[8] = (regs[8] + regs[9] * -2 + 360) % 360;
        } else {
            if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 1001 < (6 == GameWorld.gameMode ? 5 : 2)) {
                regs[9] = -regs[9];
            }
            regs[8] = (regs[8] + regs[9] * (6 == GameWorld.gameMode ? 3 : -1) + 360) % 360;
        }
        computeStepLength();
    }

    // computeStepLength: casts the beam in 12-pixel steps until it hits a solid tile or
    // leaves the view; stores the length in regs[14].
    void computeStepLength() {
        // Marches from the frame's anchor in 12-pixel steps along regs[8]; each probe is clamped
        // into the map before tileAt, and the last probe's length is stored, so a solid tile on
        // the third probe gives 36.
        int length = 12;
        while (true) {
            int rayX = posX + (GameCanvas.sprites[spriteSet].anchorX[animId][frameIndex] << 10) + (length << 10) * GameCanvas.sinDegrees(regs[8]) / 1000;
            int rayY = posY + (GameCanvas.sprites[spriteSet].anchorY[animId][frameIndex] << 10) + (length << 10) * GameCanvas.cosDegrees(regs[8]) / 1000;
            if (1 == GameWorld.tileAt((GameWorld.rightBound - 1 <= (GameWorld.leftBound >= rayX ? GameWorld.leftBound : rayX) ? GameWorld.rightBound - 1 : GameWorld.leftBound >= rayX ? GameWorld.leftBound : rayX) >> 10,
                    (GameWorld.bottomBound >> 10) - 1 <= (0 >= rayY >> 10 ? 0 : rayY >> 10) ? (GameWorld.bottomBound >> 10) - 1 : 0 >= rayY >> 10 ? 0 : rayY >> 10)) {
                regs[14] = length;
                return;
            }
            // Stops when the probe leaves the 240x260 view sideways, or past the top or bottom
            // only when the turret itself is not already beyond that edge; the 512000 limit ends
            // the loop even if neither happens.
            if (rayX < GameWorld.cameraX || rayX > GameWorld.cameraX + 245760 || rayY < GameWorld.cameraY && posY > GameWorld.cameraY
                    || rayY > GameWorld.cameraY + 266240 && posY < GameWorld.cameraY + 266240 || length > 512000) {
                break;
            }
            length += 12;
        }
        regs[14] = length;
    }

    // computeAngleRange: angular range covered by the other object's hitboxes as seen
    // from this enemy; returns null when this enemy is inside a hitbox.
    int[] computeAngleRange(GameObject other, int wrap) {
        // Results go into the shared PlayerUnit.hitBoxTemp array, which is returned, so a later
        // call overwrites the range of an earlier one.
        boolean started = false;
        int[][] curHitboxes = other.getHitboxes();
        int boxCount = other.getHitboxCount();
        if (null == PlayerUnit.hitBoxTemp) {
            PlayerUnit.hitBoxTemp = new int[2];
        }
        for (int n = 0; n < boxCount; n++) {
            boolean first = false;
            // Only hitbox rows whose column 4 is 0 count; from and to are the angles to the two
            // corners that bound the box as seen from this enemy, chosen by which side of the box
            // it stands on.
            if (curHitboxes[n][4] == 0) {
                int from;
                int to;
                if (curHitboxes[n][0] > posX) {
                    if (curHitboxes[n][1] > posY) {
                        from = angleBetween(posX, posY, curHitboxes[n][2], curHitboxes[n][1]);
                        to = angleBetween(posX, posY, curHitboxes[n][0], curHitboxes[n][3]);
                    } else if (curHitboxes[n][3] >= posY && curHitboxes[n][1] != posY) {
                        from = angleBetween(posX, posY, curHitboxes[n][0], curHitboxes[n][1]);
                        to = angleBetween(posX, posY, curHitboxes[n][0], curHitboxes[n][3]) + 360;
                    } else {
                        from = angleBetween(posX, posY, curHitboxes[n][0], curHitboxes[n][1]);
                        to = angleBetween(posX, posY, curHitboxes[n][2], curHitboxes[n][3]);
                    }
                } else if (curHitboxes[n][2] < posX) {
                    if (curHitboxes[n][1] > posY) {
                        from = angleBetween(posX, posY, curHitboxes[n][2], curHitboxes[n][3]);
                        to = angleBetween(posX, posY, curHitboxes[n][0], curHitboxes[n][1]);
                    } else if (curHitboxes[n][3] < posY) {
                        from = angleBetween(posX, posY, curHitboxes[n][0], curHitboxes[n][3]);
                        to = angleBetween(posX, posY, curHitboxes[n][2], curHitboxes[n][1]);
                    } else {
                        from = angleBetween(posX, posY, curHitboxes[n][2], curHitboxes[n][3]);
                        to = angleBetween(posX, posY, curHitboxes[n][2], curHitboxes[n][1]);
                    }
                } else if (curHitboxes[n][1] > posY) {
                    from = angleBetween(posX, posY, curHitboxes[n][2], curHitboxes[n][1]);
                    to = angleBetween(posX, posY, curHitboxes[n][0], curHitboxes[n][1]);
                } else {
                    // With posX inside the box horizontally and posY inside it vertically this
                    // enemy stands within the box, which has no angular range.
                    if (curHitboxes[n][3] >= posY) {
                        return null;
                    }
                    from = angleBetween(posX, posY, curHitboxes[n][0], curHitboxes[n][3]);
                    to = angleBetween(posX, posY, curHitboxes[n][2], curHitboxes[n][3]);
                }
                if (!started) {
                    started = true;
                    first = true;
                }
                // The first qualifying box fixes wrap (-1 when its range starts below 90, +1 above
                // 270), replacing the argument; later ranges are shifted by 360 to join it and the
                // result is their union, smallest from to largest to.
                if (!first) {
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
                        default:
                            break;
                    }
                    if (from < PlayerUnit.hitBoxTemp[0]) {
                        PlayerUnit.hitBoxTemp[0] = from;
                    }
                    if (to > PlayerUnit.hitBoxTemp[1]) {
                        PlayerUnit.hitBoxTemp[1] = to;
                    }
                } else {
                    wrap = 0;
                    if (from < 90) {
                        wrap = -1;
                    } else if (from > 270) {
                        wrap = 1;
                    }
                    PlayerUnit.hitBoxTemp[0] = from;
                    PlayerUnit.hitBoxTemp[1] = to;
                }
            }
        }
        // With no qualifying box the array still holds whatever the previous call left in it.
        return PlayerUnit.hitBoxTemp;
    }

    // angleBetween: angle from one world point to another.
    int angleBetween(int fromX, int fromY, int toX, int toY) {
        // Differences are shifted down to pixels before angleOf.
        return GameCanvas.angleOf(toX - fromX >> 10, toY - fromY >> 10);
    }

    // wander: random patrol for kind 12 — jitters vertically and picks random
    // horizontal directions; retreats upward in state 35.
    void wander() {
        // State 35 climbs at five times regs[5] and is removed once 260 pixels above the camera
        // top.
        if (35 == regs[0]) {
            posY -= 5 * regs[5];
            if (posY < GameWorld.cameraY - 266240) {
                removed = true;
            }
            return;
        }
        // Outside game mode 3, kind 12 only holds the horizontal centre.
        if (3 != GameWorld.gameMode) {
            posX = GameWorld.screenWidth / 2;
            return;
        }
        // On autopilot it climbs and stops walking, and once out of view ends the mode (game mode
        // 0, autopilot off) and enters state 35 directly.
        if (PlayerUnit.autopilot) {
            posY -= 5 * regs[5];
            moveHorizontal(0);
            checkLanding();
            if (!isInView()) {
                GameWorld.gameMode = 0;
                PlayerUnit.autopilot = false;
                regs[0] = 35;
            }
            return;
        }
        // regs[10] counts down to the next vertical choice, made every 5–30 frames: regs[6]
        // becomes -1 or +1 with 9 in 101 chances each, else 0.
        if (regs[10] > 0) {
            regs[10]--;
        } else {
            regs[10] = 5 + (GameCanvas.random.nextInt() & 0x7fffffff) % 26;
            int roll = 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 101;
            if (roll < 9) {
                regs[6] = -1;
            } else if (roll > 91) {
                regs[6] = 1;
            } else {
                regs[6] = 0;
            }
        }
        // The vertical step is regs[6] × 1689 - 844, i.e. -2533 up or +845 down, and is taken only
        // if it keeps the body between 12 pixels below the top and 36 pixels above its lowest
        // fitting position; otherwise, or when regs[6] is 0, it snaps to its scroll-relative
        // height.
        if (0 != regs[6] * 1689 && posY - 844 + regs[6] * 1689 > GameWorld.cameraY + 12288
                && posY - 844 + regs[6] * 1689 < GameWorld.cameraY + (260 - GameCanvas.sprites[spriteSet].getCellHeight(animId, frameIndex) << 10) - 36864) {
            posY += regs[6] * 1689 - 844;
        } else {
            posY = GameWorld.cameraY + prevY - GameWorld.startCameraY;
        }
        // A horizontal choice every 5–30 frames: left or right with 18 in 101 chances each, else
        // stop; a choice bringing sheet 15's half width within 48 pixels of a bound is reversed.
        if (regs[9] > 0) {
            regs[9]--;
        } else {
            regs[9] = 5 + (GameCanvas.random.nextInt() & 0x7fffffff) % 26;
            int roll = 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 101;
            if (roll < 18) {
                regs[8] = -1;
                if (posX - (GameCanvas.sprites[15].getWidth(0) / 2 << 10) < GameWorld.leftBound + 49152) {
                    regs[8] = 1;
                }
            } else if (roll > 82) {
                regs[8] = 1;
                if (posX + (GameCanvas.sprites[15].getWidth(0) / 2 << 10) > GameWorld.rightBound - 49152) {
                    regs[8] = -1;
                }
            } else {
                regs[8] = 0;
            }
        }
        // moveHorizontal also reverses regs[8] at a bound for kind 12, so the next frames walk
        // away from the edge.
        moveHorizontal(regs[8]);
        checkLanding();
    }

    // updateFacing: points the turret frame at the player, or at the parent's current
    // path point in game mode 1.
    void updateFacing() {
        // Kind 16 with regs[14] set keeps its facing, and shootBullet then fires along that
        // facing.
        if (16 == regs[1] && 0 != regs[14]) {
            return;
        }
        int angle;
        // In game mode 1 the turret faces the parent's current path point and keeps its frame when
        // there is no parent or the path is finished.
        if (GameWorld.gameMode == 1) {
            if (linked == null || linked.pathIndex == -1) {
                return;
            }
            angle = GameCanvas.angleOf(linked.pathX[linked.pathIndex] - posX >> 10, linked.pathY[linked.pathIndex] - posY >> 10) % 360;
        } else {
            angle = GameCanvas.angleOf(GameObject.player.posX - posX >> 10, GameObject.player.posY - posY >> 10) % 360;
        }
        int roundUp;
        if (angle % 22 > 22) {
            roundUp = 1;
        } else {
            roundUp = 0;
        }
        // Frames lie 22 degrees apart, e.g. 100 degrees gives frame 4; frame 16 (angles 352–359)
        // wraps to 0 unless in state 1.
        int frame = 0 + angle / 22 + roundUp;
        if (frame == 16 && regs[0] != 1) {
            frame = 0;
        }
        setAnimation(frame);
    }

    // updateStageScroll: pop-up enemy — waits on the ground, sidesteps, then rises
    // off the top of the screen.
    void updateStageScroll() {
        // In state 0 regs[8] counts down the wait at scroll-relative height; at 0 the enemy
        // launches (state 15) with regs[9] = regs[5] - 844, and kind 15 sidesteps left or right
        // with even odds once fewer than 22 frames remain.
        switch (regs[0]) {
            case 0:
                posY = GameWorld.cameraY + prevY - GameWorld.startCameraY;
                regs[8]--;
                if (regs[8] <= 0) {
                    setState2(15);
                    regs[9] = regs[5] - 844;
                    break;
                }
                if (regs[8] < 22 && 15 == regs[1]) {
                    if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 2 == 0) {
                        setState2(17);
                        break;
                    }
                    setState2(19);
                }
                break;
            // State 13 rises by regs[5] until within regs[10] of the camera top; state 14 then
            // grows regs[9] by 1024 per frame while it is at most regs[5], so the rise regs[5] -
            // regs[9] slows and may turn into a small drop.
            case 13:
                posY -= regs[5];
                if (posY - GameWorld.cameraY <= regs[10]) {
                    setState2(14);
                }
                break;
            case 14:
                if (regs[9] <= regs[5]) {
                    regs[9] += 1024;
                }
                posY -= regs[5] - regs[9];
                if (isFrameComplete()) {
                    setState2(0);
                }
                break;
            // State 15 waits for its animation; in 16 regs[9] drops by 2048 while at least 1024,
            // so the rise accelerates: regs[5] 4096 gives steps of 844, 2892 and then 4940 per
            // frame, and the enemy is removed once 144 pixels plus sheet 20's height above the
            // camera top.
            case 15:
                if (isFrameComplete()) {
                    setState2(16);
                }
                break;
            case 16:
                posY -= regs[5] - regs[9];
                if (regs[9] >> 10 > 0) {
                    regs[9] -= 2048;
                }
                if (posY + (GameCanvas.sprites[20].getHeight(0) + 144 << 10) < GameWorld.cameraY) {
                    removed = true;
                }
                break;
            // Sidesteps 17 and 21 move left, 19 and 22 right, 2 pixels per frame at
            // scroll-relative height; the first leg ends with its animation, the second launches
            // when regs[8] reaches 0.
            case 17:
                posY = GameWorld.cameraY + prevY - GameWorld.startCameraY;
                posX -= 2048;
                regs[8]--;
                if (isFrameComplete()) {
                    setState2(21);
                }
                break;
            case 19:
                posY = GameWorld.cameraY + prevY - GameWorld.startCameraY;
                posX += 2048;
                regs[8]--;
                if (isFrameComplete()) {
                    setState2(22);
                }
                break;
            case 21:
                posY = GameWorld.cameraY + prevY - GameWorld.startCameraY;
                posX -= 2048;
                regs[8]--;
                if (regs[8] <= 0) {
                    setState2(15);
                    regs[9] = regs[5] - 844;
                }
                break;
            case 22:
                posX += 2048;
                posY = GameWorld.cameraY + prevY - GameWorld.startCameraY;
                regs[8]--;
                if (regs[8] <= 0) {
                    setState2(15);
                    regs[9] = regs[5] - 844;
                }
                break;
            default:
                break;
        }
    }

    // checkLanding: advances the turn/stop states once their animation completes.
    void checkLanding() {
        // Start states 3 and 4 become walking states 5 and 6, and stop states 7 and 8 become idle
        // 0, each only once the current animation completes.
        if (regs[0] == 3 && isFrameComplete()) {
            setState2(5);
        }
        if (regs[0] == 4 && isFrameComplete()) {
            setState2(6);
        }
        if ((regs[0] == 7 || regs[0] == 8) && isFrameComplete()) {
            setState2(0);
        }
    }

    // advanceWaypoint: moves toward the current path point, turning the 16-direction
    // sprite first; advances (or ping-pongs) the path index on arrival.
    void advanceWaypoint() {
        // pathIndex -1 means the path is finished; bounds and hitboxes are still marked dirty.
        if (pathIndex != -1) {
            // With tolerance 0 arrival must be exact; diagonal steps use 7/10 of regs[5] on each
            // axis, close to 1 / √2.
            int tolerance = 0;
            int targetX = pathX[pathIndex];
            int targetY = pathY[pathIndex];
            int stepX = 0;
            int stepY = 0;
            int oldX = this.posX;
            int oldY = this.posY;
            // The 16-direction animation id doubles as heading (0 right, 4 down, 8 left, 12 up,
            // diagonals in between); the enemy only moves once the animation matches, otherwise
            // turnTowards rotates it.
            if (this.posX > targetX + tolerance) {
                if (this.posY > targetY + tolerance) {
                    if (10 == animId) {
                        stepX = -regs[5] * 7 / 10;
                        stepY = -regs[5] * 7 / 10;
                    } else {
                        turnTowards(10);
                    }
                } else if (this.posY < targetY - tolerance) {
                    if (6 == animId) {
                        stepX = -regs[5] * 7 / 10;
                        stepY = regs[5] * 7 / 10;
                    } else {
                        turnTowards(6);
                    }
                } else if (8 == animId) {
                    stepX = -regs[5];
                } else {
                    turnTowards(8);
                }
            } else if (this.posX < targetX - tolerance) {
                if (this.posY > targetY + tolerance) {
                    if (14 == animId) {
                        stepX = regs[5] * 7 / 10;
                        stepY = -regs[5] * 7 / 10;
                    } else {
                        turnTowards(14);
                    }
                } else if (this.posY < targetY - tolerance) {
                    if (2 == animId) {
                        stepX = regs[5] * 7 / 10;
                        stepY = regs[5] * 7 / 10;
                    } else {
                        turnTowards(2);
                    }
                } else if (0 == animId) {
                    stepX = regs[5];
                } else {
                    turnTowards(0);
                }
            } else if (this.posY > targetY + tolerance) {
                if (12 == animId) {
                    stepY = -regs[5];
                } else {
                    turnTowards(12);
                }
            } else if (this.posY < targetY - tolerance) {
                if (4 == animId) {
                    stepY = regs[5];
                } else {
                    turnTowards(4);
                }
            } else if (0 == regs[9]) {
                pathIndex++;
                if (pathIndex >= pathX.length) {
                    pathIndex = -1;
                }
            } else {
                pathIndex += regs[9];
                if (pathIndex >= pathX.length) {
                    regs[9] = -1;
                    pathIndex = pathX.length - 2;
                } else if (pathIndex < 0) {
                    regs[9] = 1;
                    pathIndex = 1;
                }
            }
            this.posX += stepX;
            this.posY += stepY;
            // A step that overshoots the target on either axis is clamped onto that coordinate.
            if (oldX < targetX && targetX < this.posX || this.posX < targetX && targetX < oldX) {
                this.posX = targetX;
            }
            if (oldY < targetY && targetY < this.posY || this.posY < targetY && targetY < oldY) {
                this.posY = targetY;
            }
        }
        dirtyBounds = true;
        hitboxesDirty = true;
    }

    // turnTowards: rotates the 16-direction animation one step toward the given
    // direction every fifth call.
    void turnTowards(int direction) {
        // regs[8] is a turn delay: one animation step every fifth call, the shorter way round;
        // from 2 toward 6 the distances are 12 and 4, so it steps to 3.
        if (regs[8] == 0) {
            regs[8] = 4;
            if ((animId + 16 - direction) % 16 > (direction + 16 - animId) % 16) {
                setAnimation((animId + 1) % 16);
            } else {
                setAnimation((16 + animId - 1) % 16);
            }
        } else {
            regs[8]--;
        }
    }

    // moveAlongWaypoints: steps horizontally toward the current path point's X,
    // moving to the next point once it has been passed vertically.
    void moveAlongWaypoints() {
        // For kinds 1 and 18 the next point is taken once posY passes the current point's Y,
        // keeping the last point; X moves by regs[5] toward the point, starting a walk from idle
        // and entering stop state 7 or 8 once within regs[5].
        if (pathIndex < pathX.length) {
            if (posY > pathY[pathIndex] && (regs[1] == 1 || regs[1] == 18) && pathIndex + 1 < pathX.length) {
                pathIndex++;
            }
            if (posX < pathX[pathIndex] - regs[5] && posX < pathX[pathIndex] + regs[5]) {
                if (regs[0] == 0 || regs[0] == 5) {
                    setState2(4);
                }
                posX += regs[5];
            } else if (posX > pathX[pathIndex] - regs[5] && posX > pathX[pathIndex] + regs[5]) {
                if (regs[0] == 0 || regs[0] == 6) {
                    setState2(3);
                }
                posX -= regs[5];
            } else {
                if (regs[0] == 5) {
                    setState2(7);
                }
                if (regs[0] == 6) {
                    setState2(8);
                }
            }
        }
    }

    // clampToGround: descends into view and then holds a fixed line below the top edge.
    void clampToGround() {
        // Kind 6 with regs[8] set sinks at regs[5] while above a third of its cell height below
        // the top and rises 844 per frame otherwise, hovering around that line; other kinds
        // descend to 36 pixels below the top and hold there, kinds 22 and 24 jittering by ±844.
        if (regs[1] == 6 && regs[8] != 0) {
            if (GameWorld.cameraY + (GameCanvas.sprites[spriteSet].getCellHeight(animId, frameIndex) << 10) / 3 > posY) {
                posY += regs[5];
            } else {
                posY -= 844;
            }
        } else if (GameWorld.cameraY + 36864 > posY) {
            posY += regs[5];
        } else if (22 != regs[1] && 24 != regs[1]) {
            posY = GameWorld.cameraY + 36864;
        } else {
            posY = GameWorld.cameraY + 36864 + (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 3 - 1) * 844;
        }
    }

    // isCooldownOver: counts down the shot cooldown; returns true when a shot may be fired.
    boolean isCooldownOver() {
        // Each call uses up one cooldown frame, so a turret must call it once per frame; after a
        // four-shot burst (regs[8] at 4) the burst counter is cleared once the long pause ends.
        if (regs[9] > 0) {
            regs[9]--;
            return false;
        }
        if (regs[8] == 4) {
            regs[8] = 0;
        }
        return true;
    }

    // shootBullet: adds a bullet to the ring buffer, aimed at the player or along the
    // turret's facing. Bursts of 4 shots are followed by a longer pause.
    void shootBullet() {
        if (GameWorld.demoMode) {
            return;
        }
        // A full ring, where the next tail would equal the head, drops the shot.
        short nextTail = (short) ((bulletTail + 1) % 70);
        if (nextTail != bulletHead) {
            int dx = GameObject.player.posX - posX;
            int dy = GameObject.player.posY - posY;
            // Distance to the player in whole pixels, shifted back to world units; at zero
            // distance nothing is fired.
            int dist = (int) Math.sqrt((dx >> 10) * (dx >> 10) + (dy >> 10) * (dy >> 10)) << 10;
            if (dist > 0 && GameWorld.inBounds(posX)) {
                // regs[8] counts shots in the burst: shots one to three leave 1 frame of cooldown,
                // the fourth leaves 40.
                regs[8]++;
                if (regs[8] < 4) {
                    regs[9] = 1;
                } else {
                    regs[9] = 40;
                }
                bulletX[bulletTail] = posX;
                bulletY[bulletTail] = posY;
                // Kind 16 with regs[14] set fires along its facing, animation id × 22.5 degrees,
                // at 2534 units per frame (about 2.5 pixels).
                if (16 == regs[1] && 0 != regs[14]) {
                    int angle = animId * 225 / 10;
                    if (angle > 360) {
                        return;
                    }
                    bulletVelX[bulletTail] = 2534 * GameCanvas.sinDegrees(angle) / 1000;
                    bulletVelY[bulletTail] = 2534 * GameCanvas.cosDegrees(angle) / 1000;
                } else {
                    // Aimed shots travel 2 pixels per frame toward the player: with the player 30
                    // pixels right and 40 below, dist is 50 and the velocity is (61440 / 50, 81920
                    // / 50) = (1228, 1638).
                    bulletVelX[bulletTail] = ((dx >> 10) * 2 << 10) / (dist >> 10);
                    bulletVelY[bulletTail] = ((dy >> 10) * 2 << 10) / (dist >> 10);
                }
                if (canFire()) {
                    bulletHoming[bulletTail] = true;
                } else {
                    bulletHoming[bulletTail] = false;
                }
                bulletActive[bulletTail] = true;
                bulletTail = nextTail;
            }
        }
    }

    // updateBullets: moves all active enemy bullets, drops those off-screen or in walls,
    // and applies hits to the player and the helpers.
    static void updateBullets() {
        // Bullets live while within 12 pixels outside the side bounds, 24 pixels above the camera
        // top and 12 pixels below the view.
        if (bulletTail != bulletHead) {
            int minX = GameWorld.leftBound - 12288;
            int minY = GameWorld.cameraY - 24576;
            int maxX = GameWorld.rightBound + 12288;
            int maxY = GameWorld.cameraY + GameWorld.viewHeight + 12288;
            // Walks from head to tail; bullets leaving the bounds, or flagged ones entering a
            // solid tile, are deactivated, and inactive slots at the head advance bulletHead, so
            // the ring shrinks only from its oldest end.
            for (short n = bulletHead; n != bulletTail; n = (short) ((n + 1) % 70)) {
                if (bulletActive[n]) {
                    bulletX[n] += bulletVelX[n];
                    bulletY[n] += bulletVelY[n];
                    if (bulletX[n] >= minX && bulletY[n] >= minY && bulletX[n] <= maxX && bulletY[n] <= maxY
                            && (!bulletHoming[n] || 1 != GameWorld.tileAt(bulletX[n] >> 10, bulletY[n] >> 10))) {
                        // Each bullet hits at most one target, checked in order player, helper A,
                        // helper B; the player is skipped while PlayerUnit.state is 1 and helpers
                        // while in state 8; a hit costs 1 HP and frees the slot.
                        if (1 != PlayerUnit.state && GameObject.player.collidesWith(bulletX[n], bulletY[n])) {
                            PlayerUnit.takeDamage(1);
                            bulletActive[n] = false;
                        } else if (GameObject.cachedPlayerA.regs[0] != 8 && GameObject.cachedPlayerA.collidesWith(bulletX[n], bulletY[n])) {
                            GameObject.cachedPlayerA.reduceHealth(1);
                            bulletActive[n] = false;
                        } else if (GameObject.cachedPlayerB.regs[0] != 8 && GameObject.cachedPlayerB.collidesWith(bulletX[n], bulletY[n])) {
                            GameObject.cachedPlayerB.reduceHealth(1);
                            bulletActive[n] = false;
                        }
                    } else {
                        bulletActive[n] = false;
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

    // steerTowardTarget: picks a horizontal direction that dodges grabbing objects
    // and incoming player shots, then moves that way.
    void steerTowardTarget() {
        // The body size in world units (kinds 22 and 24 use the marker's current cell) sets the
        // shot lane width and the edge margins below.
        int width;
        int height;
        if (regs[1] != 22 && 24 != regs[1]) {
            width = GameCanvas.sprites[spriteSet].getCellWidth(animId, frameIndex) << 10;
            height = GameCanvas.sprites[spriteSet].getCellHeight(animId, frameIndex) << 10;
        } else {
            width = marker.sheet.getCellWidth(marker.animIndex, marker.step) << 10;
            height = marker.sheet.getCellHeight(marker.animIndex, marker.step) << 10;
        }
        int direction = 0;
        short threatShot = 0;
        int blocked = 0;
        int threatened = 0;
        GameObject nearest = null;
        int nearestDist = 0;
        // A decoy whose regs[0] has become 1 is forgotten so a new one can be spawned.
        if (null != decoy && 1 == decoy.regs[0]) {
            decoy = null;
        }
        // Finds the nearest object targeting this enemy within 120 pixels by |dx| + |dy|; for
        // kinds 22 and 24 one closer than 72 pixels spawns a decoy when none exists.
        for (int n = 0; n < GameWorld.monsterCount; n++) {
            GameObject other = GameWorld.monsters[n];
            if (null != other && 1 != other.regs[0] && this == other.target) {
                int dist = (other.posX - posX > 0 ? other.posX - posX : -(other.posX - posX)) + (other.posY - posY > 0 ? other.posY - posY : -(other.posY - posY));
                if (dist < 122880 && (null == nearest || nearestDist > dist)) {
                    if ((22 == regs[1] || 24 == regs[1]) && dist < 73728 && null == decoy) {
                        decoy = new GameObject(16, posX, posY, 34, subType - 1);
                        decoy.setAnimation(0);
                        decoy.regs[0] = 0;
                        GameWorld.addMonster(decoy);
                    }
                    nearestDist = dist;
                    nearest = other;
                }
            }
        }
        // Player shots are examined only when nothing targets this enemy, and for kinds 22 and 24
        // only while regs[9] is 0 or less; the player shot buffer is a 54-slot ring walked like
        // this class's bullets.
        if (null == nearest && blocked == 0 && (22 != regs[1] && 24 != regs[1] || regs[9] <= 0) && PlayerUnit.shotHead != PlayerUnit.shotTail) {
            short shot;
            // Skips ahead to the oldest active shot lying at or below this enemy's bottom edge.
            for (shot = PlayerUnit.shotHead; shot != PlayerUnit.shotTail && (!PlayerUnit.shotActive[shot] || PlayerUnit.shotY[shot] < posY + height); shot = (short) ((shot + 1) % 54)) {
                // skip shots that are inactive or already above this enemy's bottom edge
            }
            if (shot != PlayerUnit.shotTail) {
                // That shot is the threat when it lies within 4/7 of the width horizontally (16
                // pixels for a 28-pixel body) and less than two heights below; otherwise later
                // shots are scanned until one is two heights below or the tail is reached.
                if ((posX - PlayerUnit.shotX[shot] > 0 ? posX - PlayerUnit.shotX[shot] : -(posX - PlayerUnit.shotX[shot])) > 4 * width / 7 || PlayerUnit.shotY[shot] >= posY + 2 * height) {
                    while (true) {
                        if (shot == PlayerUnit.shotTail || PlayerUnit.shotActive[shot] && PlayerUnit.shotY[shot] >= posY + 2 * height) {
                            break;
                        }
                        if (PlayerUnit.shotActive[shot] && (posX - PlayerUnit.shotX[shot] > 0 ? posX - PlayerUnit.shotX[shot] : -(posX - PlayerUnit.shotX[shot])) <= 4 * width / 7 && PlayerUnit.shotY[shot] < posY + 2 * height) {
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
            // Something targets this enemy: move away from it horizontally, and when it is
            // directly in line (closer than half the width) move toward the screen centre.
            if ((nearest.posX - posX > 0 ? nearest.posX - posX : -(nearest.posX - posX)) < width / 2) {
                if (posX > GameWorld.screenWidth >> 1) {
                    direction = -1;
                } else {
                    direction = 1;
                }
            } else if (nearest.posX < posX) {
                direction = 1;
            } else {
                direction = -1;
            }
        } else if (threatened != 0) {
            // Dodging from idle: within 3/4 of the width of a bound the enemy moves inward.
            if (regs[0] == 0) {
                if (posX < GameWorld.leftBound + 3 * width / 4) {
                    direction = 1;
                } else if (posX > GameWorld.rightBound - 3 * width / 4) {
                    direction = -1;
                } else if (threatShot != PlayerUnit.shotHead) {
                    short closest = -1;
                    int closestDist = 0;
                    short scan = (short) ((54 + threatShot - 1) % 54);
                    while (true) {
                        int dist = posX - PlayerUnit.shotX[scan] > 0 ? posX - PlayerUnit.shotX[scan] : -(posX - PlayerUnit.shotX[scan]);
                        if (PlayerUnit.shotActive[scan] && dist < 4 * width / 7) {
                            if (-1 == closest) {
                                closest = scan;
                                closestDist = dist;
                            } else if (closestDist > dist) {
                                closestDist = dist;
                                closest = scan;
                            }
                        }
                        if (scan == PlayerUnit.shotHead || PlayerUnit.shotY[scan] < posY) {
                            break;
                        }
                        scan = (short) ((54 + scan - 1) % 54);
                    }
                    if (-1 != closest && PlayerUnit.shotActive[closest] && posY < PlayerUnit.shotY[closest]) {
                        if (PlayerUnit.shotX[closest] < posX) {
                            direction = 1;
                        } else {
                            direction = -1;
                        }
                    } else if ((posX - PlayerUnit.shotX[threatShot] > 0 ? posX - PlayerUnit.shotX[threatShot] : -(posX - PlayerUnit.shotX[threatShot])) < width) {
                        if (posX > PlayerUnit.shotX[threatShot]) {
                            direction = 1;
                        } else {
                            direction = -1;
                        }
                    } else if (posX > GameWorld.screenWidth >> 1) {
                        direction = -1;
                    } else {
                        direction = 1;
                    }
                } else if ((posX - PlayerUnit.shotX[threatShot] > 0 ? posX - PlayerUnit.shotX[threatShot] : -(posX - PlayerUnit.shotX[threatShot])) < width) {
                    if (posX > PlayerUnit.shotX[threatShot]) {
                        direction = 1;
                    } else {
                        direction = -1;
                    }
                } else if (posX > GameWorld.screenWidth >> 1) {
                    direction = -1;
                } else {
                    direction = 1;
                }
            } else {
                // When already moving, a threat keeps the current direction: states 4, 6 and 8 go
                // right, 3, 5 and 7 go left.
                if (regs[0] == 6 || regs[0] == 4 || regs[0] == 8) {
                    direction = 1;
                }
                if (regs[0] == 5 || regs[0] == 3 || regs[0] == 7) {
                    direction = -1;
                }
            }
        }
        moveHorizontal(direction);
    }

    // moveHorizontal: switches the walk/turn state for the given direction (-1/0/+1),
    // moves and clamps to the play field.
    void moveHorizontal(int direction) {
        int width;
        if (regs[1] != 22 && 24 != regs[1]) {
            width = GameCanvas.sprites[spriteSet].getCellWidth(animId, frameIndex) << 10;
            int height = GameCanvas.sprites[spriteSet].getCellHeight(animId, frameIndex) << 10;
        } else {
            width = marker.sheet.getCellWidth(marker.animIndex, marker.step) << 10;
            int height = marker.sheet.getCellHeight(marker.animIndex, marker.step) << 10;
        }
        // Direction 0 stops a walk (5 → 7, 6 → 8); +1 starts right from idle (4) and turns a
        // leftward walk or start into stop 7; -1 mirrors this.
        if (0 == direction) {
            if (regs[0] == 5) {
                setState2(7);
            } else if (regs[0] == 6) {
                setState2(8);
            }
        } else if (direction > 0) {
            if (regs[0] == 0) {
                setState2(4);
            } else if (regs[0] == 5 || regs[0] == 3) {
                setState2(7);
            }
        } else if (regs[0] == 0) {
            setState2(3);
        } else if (regs[0] == 6 || regs[0] == 4) {
            setState2(8);
        }
        // The state, not the direction, decides the move of 2 × regs[5], so start and stop states
        // keep sliding until their animation ends.
        if (regs[0] == 5 || regs[0] == 7 || regs[0] == 3) {
            posX -= regs[5] * 2;
        } else if (regs[0] == 6 || regs[0] == 8 || regs[0] == 4) {
            posX += regs[5] * 2;
        }
        // Kind 12 keeps extra margins of 24 pixels on the left and 12 on the right and reverses
        // its wander direction regs[8] at a bound; other kinds are clamped half their width inside
        // the bounds.
        if (12 == regs[1]) {
            if (posX < GameWorld.leftBound + width / 2 + 24576) {
                posX = GameWorld.leftBound + width / 2 + 24576;
                regs[8] = 1;
            } else if (posX > GameWorld.rightBound - width / 2 - 12288) {
                posX = GameWorld.rightBound - width / 2 - 12288;
                regs[8] = -1;
            }
        } else if (posX < GameWorld.leftBound + width / 2) {
            posX = GameWorld.leftBound + width / 2;
        } else if (posX > GameWorld.rightBound - width / 2) {
            posX = GameWorld.rightBound - width / 2;
        }
    }

    // reduceHealth: decrements HP; at 0 switches to state 27.
    void reduceHealth(int amount) {
        // Unlike applyDamage, this awards no score or kill counts and goes to state 27 instead of
        // a dying state.
        if (regs[2] - amount > 0) {
            regs[2] = regs[2] - amount;
        } else {
            regs[2] = 0;
            setState2(27);
        }
    }

    // applyDamage: hit handler — decrements HP; on death tallies kill counters by
    // enemy kind and weapon, awards score and starts the death state.
    void applyDamage(int amount, int weapon) {
        // Kinds 22 and 24 lower regs[9] by one per hit while it is positive, which releases its
        // resting value of 10.
        switch (regs[1]) {
            case 22:
            case 24:
                if (regs[9] > 0) {
                    regs[9]--;
                }
                break;
            default:
                break;
        }
        if (regs[2] - amount > 0) {
            // A survivable hit starts the 15-frame percent label unless a text label (negative
            // regs[11]) is running; flashHud fires only when each helper is null or in state 8.
            if (regs[11] >= 0) {
                if ((null == GameObject.cachedPlayerA || 8 == GameObject.cachedPlayerA.regs[0]) && (null == GameObject.cachedPlayerB || 8 == GameObject.cachedPlayerB.regs[0])) {
                    GameWorld.flashHud();
                }
                regs[11] = 15;
            }
            regs[2] = regs[2] - amount;
        } else if (0 != regs[2]) {
            if (regs[1] == 0 || regs[1] == 1 || regs[1] == 2 || regs[1] == 6 || regs[1] == 14 || regs[1] == 20 || regs[1] == 23 || regs[1] == 15
                    || 27 == regs[1] || 26 == regs[1]) {
                GameCanvas.killsA++;
            }
            if (regs[1] == 21 || regs[1] == 22 || regs[1] == 24) {
                GameCanvas.killsB++;
            }
            if (regs[1] == 4 || regs[1] == 5) {
                GameCanvas.killsC++;
            }
            if ((16 == regs[1] || 17 == regs[1]) && null == linked) {
                GameCanvas.killsD++;
            }
            if (regs[1] == 8 || regs[1] == 19 || regs[1] == 29) {
                GameCanvas.killsE++;
            }
            switch (weapon) {
                case 0:
                    GameCanvas.hitsA++;
                    break;
                case 1:
                    GameCanvas.hitsB++;
                    break;
                case 2:
                    GameCanvas.hitsC++;
                    break;
                case 4:
                    GameCanvas.hitsD++;
                    break;
                default:
                    break;
            }
            // Each kill raises the combo and lowers weaponAmmo; outside demo mode regs[3] is added
            // to the score, in demo mode the kill costs a life and, until bonusDone, counts a lost
            // life.
            PlayerUnit.combo++;
            PlayerUnit.weaponAmmo--;
            if (!GameWorld.demoMode) {
                PlayerUnit.score += regs[3];
            } else {
                GameWorld.remainingLives--;
                if (!GameWorld.bonusDone) {
                    GameWorld.lostLives++;
                }
            }
            regs[2] = 0;
            // The dying state is 2 for kind 18 and 1 for every other kind; enemies already in 1 or
            // 33 keep their state.
            if (1 != regs[0] && 33 != regs[0]) {
                if (18 != regs[1]) {
                    setState2(1);
                } else {
                    setState2(2);
                }
            }
        }
    }

    // updateWalk: spawner — while active, periodically creates a copy of its template
    // enemy (with children) until its spawn count runs out.
    void updateWalk() {
        // regs[15] is the remaining spawn count; at 0 the spawner removes itself, and a negative
        // count keeps it alive without spawning.
        if (0 == regs[15]) {
            regs[0] = 0;
            removed = true;
            return;
        }
        switch (type) {
            // Type 55 spawners wait in state 2 while isDead() and resume in state 1 afterwards.
            case 55:
                if (isDead()) {
                    regs[0] = 2;
                    return;
                }
                if (2 == regs[0]) {
                    regs[0] = 1;
                }
                break;
            default:
                break;
        }
        if (1 == regs[0] && regs[15] > 0) {
            // regs[18] counts frames to the next spawn and is reloaded from regs[16]; in demo mode
            // spawning does not use up the count.
            if (regs[18] > 0) {
                regs[18]--;
            } else {
                if (!GameWorld.demoMode) {
                    regs[15]--;
                }
                regs[18] = regs[16];
                Monster spawned = new Monster(50, posX, posY, spriteSet, subType, regs[1]);
                // Copies registers 0–14; regs[4] = 1 keeps kinds 5, 19 and 29 moving along their
                // path. pathX, pathY and scratch are the spawner's own arrays, so any write to
                // them, such as updateMovement's waypoint changes, affects every spawn.
                for (int n = 14; n >= 0; n--) {
                    spawned.regs[n] = regs[n];
                }
                spawned.regs[4] = 1;
                spawned.pathX = pathX;
                spawned.pathY = pathY;
                spawned.scratch = scratch;
                spawned.pathIndex = pathIndex;
                // Kind 20 starts flying toward the far side: right (23) from the left half, else
                // left (24).
                switch (regs[1]) {
                    case 20:
                        if (spawned.posX < GameWorld.screenWidth / 2) {
                            spawned.setState2(23);
                            break;
                        }
                        spawned.setState2(24);
                        break;
                    default:
                        spawned.regs[0] = 0;
                        spawned.setAnimation(animId);
                        break;
                }
                // Children are rebuilt as new Monsters with the same type, position, sheet and
                // subtype, linked to the new spawn and with every register copied.
                if (null != children) {
                    spawned.children = new GameObject[children.length];
                    for (int n = 0; n < spawned.children.length; n++) {
                        spawned.children[n] = new Monster(children[n].type, children[n].posX, children[n].posY, children[n].spriteSet, children[n].subType, children[n].regs[1]);
                        spawned.children[n].linked = spawned;
                        for (int r = children[n].regs.length - 1; r >= 0; r--) {
                            spawned.children[n].regs[r] = children[n].regs[r];
                        }
                    }
                }
                // Each spawn gets its own effect sprite on sheet 18 with animation 1.
                spawned.sprite = new SpriteObject(0, GameCanvas.sprites[18]);
                spawned.sprite.setAnim((short) 1);
                GameWorld.addMonster(spawned);
            }
        }
    }

    // updateHookAlt: in state 30, places the marker at the first sprite part.
    void updateHookAlt() {
        // Only state 30 places the marker, using the same part-0 offset as updateSwing.
        switch (regs[0]) {
            case 30: {
                int partIndex = 0;
                short partCell = GameCanvas.sprites[spriteSet].partCellIds[animId][frameIndex];
                int flags = variant ^ GameCanvas.sprites[spriteSet].partFlags[animId][frameIndex];
                short cellId = GameCanvas.sprites[spriteSet].cellIds[partCell][partIndex];
                int offX = GameCanvas.sprites[spriteSet].computePartX(cellId, partCell, partIndex, 0, flags);
                int offY = GameCanvas.sprites[spriteSet].computeCellY(cellId, partCell, partIndex, 0, flags);
                marker.setPosition((posX + (offX << 10) - GameWorld.cameraX >> 10) + 0, posY + (offY << 10) - GameWorld.cameraY >> 10);
                marker.syncPosition();
                break;
            }
            default:
                break;
        }
    }

    // draw: draws the enemy sprite, the lock-on corner brackets (highlighted while the
    // player overlaps), the kind-specific extras and the effect sprite.
    void draw(Graphics graphics) {
        // mapSize is set to 1 for kind 0 and 4 for kind 1 on every draw; other kinds keep their
        // value.
        int kind = regs[1];
        if (kind == 0) {
            mapSize = 1;
        }
        if (kind == 1) {
            mapSize = 4;
        }
        int scriptActive = GameObject.currentScript != -1 ? 1 : 0;
        // State 33 hides the body except for turret kinds 16 and 17.
        if (regs[0] != 33 || 16 == regs[1] || 17 == regs[1]) {
            drawSprite(graphics);
        }
        // Lock-on brackets use sheet 29 frames 6–9 at the corners of the last hitbox row, for the
        // same enemies that can raise spawnRequested in update; frames 10–13 overlay them on 2 of
        // every 4 frames while the player overlaps.
        if (canFire() && regs[0] != 34 && null == linked && 13 != regs[1]) {
            int[] shieldBox = getHitboxes()[count - 1];
            GameCanvas.sprites[29].draw(graphics, 6, (shieldBox[0] - GameWorld.cameraX >> 10) + 0, shieldBox[1] - GameWorld.cameraY >> 10, 0);
            GameCanvas.sprites[29].draw(graphics, 7, (shieldBox[2] - GameWorld.cameraX >> 10) + 0, shieldBox[1] - GameWorld.cameraY >> 10, 0);
            GameCanvas.sprites[29].draw(graphics, 9, (shieldBox[0] - GameWorld.cameraX >> 10) + 0, shieldBox[3] - GameWorld.cameraY >> 10, 0);
            GameCanvas.sprites[29].draw(graphics, 8, (shieldBox[2] - GameWorld.cameraX >> 10) + 0, shieldBox[3] - GameWorld.cameraY >> 10, 0);
            if (GameWorld.stageId != 9) {
                int[][] playerBoxes = GameObject.player.getCollisionBox();
                int[][] myBoxes = getHitboxes();
                int myCount = getHitboxCount();
                if ((GameWorld.gameMode == 0 || GameWorld.gameMode == 5) && !PlayerUnit.onPlayerSide && !PlayerUnit.autopilot && GameCanvas.frameClock % 4 < 2
                        && GameObject.overlapsAnyBox(playerBoxes, 1, myBoxes, myCount)) {
                    GameCanvas.sprites[29].draw(graphics, 10, (shieldBox[0] - GameWorld.cameraX >> 10) + 0, shieldBox[1] - GameWorld.cameraY >> 10, 0);
                    GameCanvas.sprites[29].draw(graphics, 11, (shieldBox[2] - GameWorld.cameraX >> 10) + 0, shieldBox[1] - GameWorld.cameraY >> 10, 0);
                    GameCanvas.sprites[29].draw(graphics, 13, (shieldBox[0] - GameWorld.cameraX >> 10) + 0, shieldBox[3] - GameWorld.cameraY >> 10, 0);
                    GameCanvas.sprites[29].draw(graphics, 12, (shieldBox[2] - GameWorld.cameraX >> 10) + 0, shieldBox[3] - GameWorld.cameraY >> 10, 0);
                }
            }
        }
        // Kind-specific extras are drawn over the body and brackets, before the effect sprite.
        switch (regs[1]) {
            case 12: {
                int[][] curHitboxes = getHitboxes();
                getHitboxCount();
                int anchorX = curHitboxes[count - 1][0];
                int anchorY = curHitboxes[count - 1][1];
                marker.setPosition((anchorX - GameWorld.cameraX >> 10) + 0, anchorY - GameWorld.cameraY >> 10);
                marker.draw(graphics);
                break;
            }
            case 13:
                drawAlert(graphics);
                break;
            case 21:
            case 22:
            case 24:
                if (marker != null) {
                    marker.draw(graphics);
                }
                break;
            case 25:
                drawTurret(graphics);
                break;
            case 28:
                drawTargeting(graphics);
                break;
            default:
                break;
        }
        // The effect sprite is drawn last, on top, only when update marked it visible.
        if (showTarget) {
            sprite.draw(graphics);
        }
    }

    // drawTargeting: draws the tether arm lines, the lines to grabbed objects and the
    // red ring at the arm tip.
    void drawTargeting(Graphics graphics) {
        // The tip is recomputed from the last kind-3 extra point plus the arm's length regs[9] and
        // angle regs[10], the same point updateMovement uses.
        if (1 != regs[0] && 33 != regs[0]) {
            marker.draw(graphics);
            int tipX = 0;
            int tipY = 0;
            TileMap sheet = marker.sheet;
            short part = sheet.partCellIds[marker.animIndex][marker.step];
            int flippedVariant = variant ^ sheet.partFlags[marker.animIndex][marker.step];
            for (int n = sheet.extraFlags[part] - 1; n >= 0; n--) {
                if (3 == sheet.extraKinds[part][n]) {
                    tipX = (posX - GameWorld.cameraX >> 10) + sheet.extraOffX[part][n] + regs[9] * GameCanvas.sinDegrees(regs[10]) / 1000 + 0;
                    tipY = (posY - GameWorld.cameraY >> 10) + sheet.extraOffY[part][n] + regs[9] * GameCanvas.cosDegrees(regs[10]) / 1000;
                    break;
                }
            }
            int baseX = (posX - GameWorld.cameraX >> 10) + 0;
            int baseY = posY - GameWorld.cameraY >> 10;
            for (int n = sheet.extraFlags[part] - 1; n >= 0; n--) {
                switch (sheet.extraKinds[part][n]) {
                    // Kind-2 points draw a single line to 12 pixels beside the tip (to the left
                    // for negative offsets), except while retracting.
                    case 2:
                        if (2 != marker.animIndex) {
                            int fromX = baseX + sheet.extraOffX[part][n];
                            int fromY = baseY + sheet.extraOffY[part][n];
                            graphics.setColor(11206827);
                            if (sheet.extraOffX[part][n] < 0) {
                                graphics.drawLine(fromX, fromY, tipX - 12, tipY);
                                break;
                            }
                            graphics.drawLine(fromX, fromY, tipX + 12, tipY);
                        }
                        break;
                    case 3: {
                        int fromX = baseX + sheet.extraOffX[part][n];
                        int fromY = baseY + sheet.extraOffY[part][n];
                        // While retracting, the kind-3 line is drawn thick: lines offset by one
                        // and two pixels in two colours with the centre line on top.
                        if (2 == marker.animIndex) {
                            graphics.setColor(7329279);
                            graphics.drawLine(fromX, fromY, tipX, tipY);
                            graphics.drawLine(fromX, fromY, tipX, tipY);
                            graphics.drawLine(fromX, fromY - 2, tipX, tipY - 2);
                            graphics.drawLine(fromX, fromY + 2, tipX, tipY + 2);
                            graphics.drawLine(fromX - 2, fromY, tipX - 2, tipY);
                            graphics.drawLine(fromX + 2, fromY, tipX + 2, tipY);
                            graphics.setColor(11862015);
                            graphics.drawLine(fromX, fromY + 1, tipX, tipY + 1);
                            graphics.drawLine(fromX, fromY - 1, tipX, tipY - 1);
                            graphics.drawLine(fromX + 1, fromY, tipX + 1, tipY);
                            graphics.drawLine(fromX - 1, fromY, tipX - 1, tipY);
                            graphics.setColor(16777215);
                            graphics.drawLine(fromX, fromY, tipX, tipY);
                        }
                        // A line from the arm origin to each object this enemy holds (state 0 with
                        // regs[6] 2).
                        for (int m = 0; m < GameWorld.monsterCount; m++) {
                            GameObject other = GameWorld.monsters[m];
                            if (null != other && this == other.target && 0 == other.regs[0] && 2 == other.regs[6]) {
                                int otherX = (other.posX - GameWorld.cameraX >> 10) + 0;
                                int otherY = other.posY - GameWorld.cameraY >> 10;
                                graphics.setColor(7329279);
                                graphics.drawLine(fromX, fromY, otherX, otherY);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // A 24-pixel circle marks the arm tip.
            graphics.setColor(16711680);
            graphics.drawArc(tipX - 12, tipY - 12, 24, 24, 0, 360);
            return;
        }
    }

    // drawTurret: positions the effect sprite and, in game mode 6, draws the searchlight
    // cone and (in scene state 90) the beam.
    void drawTurret(Graphics graphics) {
        // The effect sprite is placed on every call, even outside game mode 6.
        sprite.setPosition((posX - GameWorld.cameraX >> 10) + 0, posY - GameWorld.cameraY >> 10);
        if (6 != GameWorld.gameMode) {
            return;
        }
        if (34 != regs[0] && 1 != regs[0] && 33 != regs[0]) {
            // The cone frame follows regs[10] in 22.5-degree steps, and the 240-degree arc starts
            // at 248 - 22 × frame degrees, e.g. frame 4 starts at 160.
            int frame = regs[10] * 10 / 225;
            setAnimation(0 + frame);
            int centerX = (posX - GameWorld.cameraX >> 10) + GameCanvas.sprites[spriteSet].anchorX[animId][frameIndex] + 0;
            int centerY = (posY - GameWorld.cameraY >> 10) + 0 + GameCanvas.sprites[spriteSet].anchorY[animId][frameIndex];
            graphics.setColor(26486);
            graphics.fillArc(centerX - 46, centerY - 46, 92, 92, (248 - 22 * frame) % 360, 240);
            if (90 == GameCanvas.sceneState) {
                drawLaser(graphics);
            }
        }
    }

    // drawAlert: draws the beam in game mode 4 when not on autopilot and in scene state 90.
    void drawAlert(Graphics graphics) {
        // Nothing is drawn outside game mode 4 or on autopilot; the beam appears only in scene
        // state 90.
        if (4 != GameWorld.gameMode) {
            return;
        }
        if (PlayerUnit.autopilot) {
            return;
        }
        if (90 == GameCanvas.sceneState) {
            drawLaser(graphics);
        }
    }

    // drawLaser: draws the beam from the anchor point along regs[8] with length regs[14].
    void drawLaser(Graphics graphics) {
        // The beam runs from the frame's anchor along regs[8] for regs[14] pixels; four
        // one-pixel-offset lines form its border and the core line is drawn over them.
        int x1 = (posX - GameWorld.cameraX >> 10) + GameCanvas.sprites[spriteSet].anchorX[animId][frameIndex] + 0;
        int y1 = (posY - GameWorld.cameraY >> 10) + 0 + GameCanvas.sprites[spriteSet].anchorY[animId][frameIndex];
        int x2 = x1 + regs[14] * GameCanvas.sinDegrees(regs[8]) / 1000;
        int y2 = y1 + regs[14] * GameCanvas.cosDegrees(regs[8]) / 1000;
        graphics.setColor(13386820);
        graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
        graphics.drawLine(x1, y1 - 1, x2, y2 - 1);
        graphics.drawLine(x1 - 1, y1, x2 - 1, y2);
        graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
        graphics.setColor(13408665);
        graphics.drawLine(x1, y1, x2, y2);
    }

    // drawBullets: draws all active enemy bullets with a 4-frame flicker.
    static void drawBullets(Graphics graphics) {
        // Same head-to-tail walk as updateBullets; the frame cycles 56, 57, 58, 57 over four
        // ticks.
        if (bulletTail != bulletHead) {
            for (short n = bulletHead; n != bulletTail; n = (short) ((n + 1) % 70)) {
                if (bulletActive[n]) {
                    int sx = (bulletX[n] - GameWorld.cameraX >> 10) + 0;
                    int sy = (bulletY[n] - GameWorld.cameraY >> 10) + 0;
                    int flashPhase = GameWorld.tick % 4;
                    if (flashPhase == 0) {
                        GameCanvas.sprites[8].draw(graphics, 56, sx, sy, 0);
                    } else if (flashPhase != 1 && flashPhase != 3) {
                        GameCanvas.sprites[8].draw(graphics, 58, sx, sy, 0);
                    } else {
                        GameCanvas.sprites[8].draw(graphics, 57, sx, sy, 0);
                    }
                }
            }
        }
    }

    // drawHealthBar: draws the floating label next to the enemy — HP percent after a hit
    // (regs[11] > 0) or a text label (regs[11] < 0) — revealed and hidden with a clip.
    void drawHealthBar(Graphics graphics) {
        // Shown only for living enemies while regs[11] is above 0 (percent) or between -36 and -10
        // (text).
        if (regs[0] != 1 && regs[0] != 33 && regs[0] != 34) {
            if (regs[11] <= 0 && regs[11] >= -9 || regs[11] < -36) {
                return;
            }
            int barWidth = regs[2] * 255 / regs[3];
            graphics.setColor(16711680);
            int[] box = getBounds();
            int anchorX = ((box[0] + box[2]) / 2 - GameWorld.cameraX >> 10) + 0;
            int anchorY = (box[1] + box[3]) / 2 - GameWorld.cameraY >> 10;
            int hidden = 0;
            String text = "";
            int timer = 0;
            Display2.setFont(1);
            Display2.setAlign(0);
            if (regs[11] > 0) {
                // The percent is floored at 1 so a living enemy never shows 0%, e.g. 3 of 400 HP
                // gives 0 and shows 1%.
                text = new StringBuffer().append("").append(1 >= regs[2] * 100 / regs[3] ? 1 : regs[2] * 100 / regs[3]).append("%")
                        .toString();
                timer = regs[11];
            } else if (regs[11] < 0) {
                // A negative label index regs[12] shows nothing; otherwise the timer runs from 18
                // at regs[11] -27 down to 1 at -10.
                if (regs[12] < 0) {
                    return;
                }
                text = Display2.getLabel(regs[12]);
                timer = -regs[11] - 9;
            }
            int textWidth = Display2.stringWidth(text);
            int lineLength = textWidth + 5;
            // The label is a slanted 16-pixel leader plus a line textWidth + 5 long on the side
            // regs[13] picks; in the last 5 timer frames a clip hides a growing share, e.g. timer
            // 3 hides (16 + L) × 3 / 6, half of it.
            if (regs[13] < 0) {
                if (timer <= 5) {
                    hidden = (16 + lineLength) * (6 - timer) / 6;
                    graphics.setClip(anchorX - (16 + lineLength) + hidden, anchorY, 16 + lineLength - hidden, 12);
                }
                graphics.drawLine(anchorX, anchorY, anchorX - 16, anchorY + 11);
                graphics.drawLine(anchorX - 16, anchorY + 11, anchorX - 16 - lineLength, anchorY + 11);
                String shown = text;
                int shownWidth = textWidth;
                // Characters are dropped from the hidden end until the text fits in textWidth -
                // hidden, so the text retreats with the line; a last single character becomes
                // empty.
                while (shownWidth > (0 >= textWidth - hidden ? 0 : textWidth - hidden)) {
                    if ((0 >= shown.length() - 1 ? 0 : shown.length() - 1) == 0) {
                        shown = "";
                        shownWidth = 0;
                        continue;
                    }
                    shown = shown.substring(1, shown.length());
                    shownWidth = Display2.stringWidth(shown);
                }
                if (shown.length() > 0) {
                    Display2.drawText(graphics, Display2.toShorts(shown), anchorX - 16 - lineLength + textWidth, anchorY + 11, 40);
                }
                // Restores the clip to the full 240x260 screen.
                graphics.setClip(0, 0, 240, 260);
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
                    shownWidth = Display2.stringWidth(shown);
                }
                if (shown.length() > 0) {
                    Display2.drawText(graphics, Display2.toShorts(shown), anchorX + 16 + lineLength - textWidth, anchorY + 11, 36);
                }
                graphics.setClip(0, 0, 240, 260);
            }
            return;
        }
    }
}

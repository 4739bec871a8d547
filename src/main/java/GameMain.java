/*
 * Runs the game's canvas. One thread loop gathers key and pointer input into bitmasks, advances a
 * numbered state machine once per frame and then repaints synchronously. Static helpers draw the
 * in-level HUD, the minimaps, the warp streaks, a paged mission text panel and rising text
 * effects. Key events set bits in keyBits and keysPending; run() turns the pending bits into
 * keysPrev for exactly one update, and the query methods pick between two masks by screen
 * orientation. States change only through setNextState, and the change is applied after the
 * frame's handler, so each entry action runs once. The stateFlags bits for running, paused and
 * pause-allowed are shared by run(), paint(), pauseGame() and shutdown().
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameMain extends Canvas implements Runnable {

    /**
     * orientation 0: portrait 横竖屏显示
     */
    public static int orientation;
    /**
     * Bit i is set while a key listed in keyTable row i is down. It is set on press, cleared by
     * releaseKey, and wiped by resetInput and during restartTimer frames.
     */
    public static long keyBits;
    /**
     * Rows pressed since the last frame; run() moves these into keysPrev and clears them, so a
     * press is reported once even if several arrive between frames.
     */
    private static long keysPending;
    /**
     * The presses reported to this frame's update; run() clears it right after the update, so
     * wasPressed is true for one frame only.
     */
    private static long keysPrev;
    private static int keyTableSize;
    /**
     * Per keyTable row, the frameCounter value of the last press, or 0 just after a double press
     * was detected.
     */
    private static long[] keyHoldFrames;
    /**
     * Rows pressed twice within 15 frames; set in run() before the update and cleared after it.
     */
    private static long keysFresh;
    /**
     * Rows released since the last clear; releaseKey sets them and run() clears them every frame
     * before the update.
     */
    private static long keysReleased;
    /**
     * Held rows copied from keyBits on a frame with a new press, or after 300 ms without a
     * refresh, which gives a held key a repeating pulse; wasReleased reads it.
     */
    private static long keysSeen;
    /**
     * Clock time of the last keysSeen refresh; the 300 ms repeat interval is measured from here.
     */
    private static long lastInputMillis;
    /**
     * Frames left during which all key state is thrown away each frame; when it reaches zero,
     * resetInput runs once.
     */
    private static int restartTimer;
    /**
     * A rolling decimal number built from the indices (0 to 9) of the rows of pressed keys, kept
     * below sequenceModulus.
     */
    private static int keySequence;
    /**
     * Becomes 10 to the eighth power in initKeyTables, so keySequence keeps only its last eight
     * digits.
     */
    private static int sequenceModulus;
    private static boolean comboEnabled;
    private static final int[][] keyTable;
    /**
     * Bits set when keySequence matches one of the fixed sequences in keyPressed; initKeyTables
     * clears them.
     */
    private static int comboFlags;

    public static int pointerX;
    public static int pointerY;
    /**
     * 0 none, 1 pressed, 2 dragged, 3 released; run() consumes a release after the frame's update,
     * and a release also resumes the game from the paused screen.
     */
    public static int pointerAction;

    public static GameMain instance;
    /**
     * When true, run() pads each frame out to at least 75 ms.
     */
    private static boolean fixedStep;
    /**
     * nowMillis and lastMillis are the clock at the start of this frame and of the last one; their
     * difference is the dt handed to updateState.
     */
    private static long nowMillis;
    private static long lastMillis;
    /**
     * Bit 0x1 keeps run() looping, 0x2 marks the paused screen, 0x4 permits pausing and the idle
     * timeout, and 0x8 makes run() wait after each update until 0x2 is set. shutdown clears them
     * all.
     */
    private static int stateFlags;
    /**
     * Sums frame times and drops back to zero once it reaches 1000 ms.
     */
    private static long frameAccumulator;
    public static Random random;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Monitor held while screenWidth and screenHeight change; notifyAll on it wakes any thread
     * waiting for a new size.
     */
    public static Object sizeLock;
    /**
     * When positive, a gap between frames longer than this many milliseconds pauses the game, if
     * pausing is allowed; zero or a negative value turns the check off.
     */
    public static short idleTimeoutMillis;
    /**
     * 46 entries, one per two degrees from 0 to 90, falling from 1000 to 0; sinDegrees and
     * atan2Degrees index it with degrees / 2.
     */
    private static final short[] sineTable;
    public static acecombat midlet;

    /**
     * The painting code indexes these sheets by fixed numbers and reads frame sizes through
     * widths, heights, widthOf, heightOf and the frameX, frameY, frameW and frameH tables.
     */
    public static SpriteSheet[] spriteSheets;
    public static Transition primaryPanel;
    public static Transition secondaryPanel;
    public static Transition tertiaryPanel;
    public static int frameCounter;
    public static int gameState;
    /**
     * Next state requested by setNextState; it equals gameState when no change is waiting.
     */
    private static int pendingState;

    public static int bulletCount;
    public static int missileCount;
    public static int enemyCount;
    public static int wingmanCount;
    public static int hitCounter;
    public static int bonusPoints;
    public static int killCount;
    public static int maxHealth;
    public static int currentHealth;
    public static int levelIndex;
    public static int stageCount;
    public static int timeLeft;
    public static int targetCount;
    public static int ammoLeft;
    public static int missedShots;
    public static int hitsTaken;
    public static int rankIndex;
    public static int difficulty;
    public static int scrollOffsetX;

    public static boolean pauseAllowed;
    public static byte transitionMode;
    public static boolean soundEnabled;

    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    public static int fuel;
    public static int altitude;
    public static int speedX;
    public static int speedY;
    public static int heading;
    static boolean tutorialShown;
    public static int missionTime;
    public static int cameraWorldX;
    public static int cameraWorldY;
    public static int lastScore;
    public static int maxStage;

    public static boolean hudHidden;
    public static boolean isPaused;
    static int flashUnused;
    /**
     * Frame countdown used by states 115 and 116; the level sound plays when it reaches 6.
     */
    static int pendingItem;
    static boolean showRadar;
    static boolean showMinimap;
    /**
     * When true, extra presses in states 56 and 70 request a mission replay or add coins and gold.
     */
    static boolean hasCheckpoint;
    /**
     * Set while the mission panel is open; when the panel closes, it replays the mission with the
     * saved arguments instead of moving to state 90.
     */
    private static boolean retryRequested;
    /**
     * missionSeed, missionSeedB and missionSeedC hold the textId, mapId and flags of the last
     * startMission call, so a replay can pass them again.
     */
    private static int missionSeed;
    private static int missionSeedB;
    private static int missionSeedC;
    /**
     * Translucent backdrop for the minimap, built once by ensureOverlayImage and drawn by both HUD
     * layouts.
     */
    private static Image overlayImage;
    /**
     * Frames left for the blinking HUD message flashMessage; paintEffects counts it down on each
     * paint.
     */
    static int flashTimer;
    static int flashMessage;
    /**
     * True while the mission panel is fully shown; both HUD layouts then draw corner arrows.
     */
    static boolean showTip;
    static boolean missionDone;
    /**
     * 30 warp-streak slots. Index 0 is the remaining life, 1 the row, 2 the start x and 3 the
     * length; paintStarfield reads index 4 as a dash count, and updateStarfield writes the
     * companion count at index 6.
     */
    static int[][] starfield;
    /**
     * Mission panel phase: 0 sliding in, 1 showing pages, 2 sliding out.
     */
    private static int phaseIndex;
    /**
     * Slide position from 0 to 6; each step moves the panel by one sixth of the screen width.
     */
    private static int phaseTimer;
    /**
     * Text id shown in the mission panel, taken from startMission's textId.
     */
    private static int radarX;
    /**
     * When nonzero, frame blinkFlag - 1 of sheet 49 is drawn in the panel; startMission sets it to
     * 1.
     */
    private static int blinkFlag;
    /**
     * radarY and radarH hold the text box's left and top edges, and radarW and radarHeight its
     * width and height, each taken from frame 2 of sheet 46 and inset by two pixels.
     */
    private static int radarY;
    private static int radarH;
    private static int radarW;
    private static int radarHeight;
    /**
     * Horizontal inset of the panel; startMission sets it to half of screenWidth minus itself,
     * which is 0.
     */
    private static int radarOffset;
    /**
     * Bit 0x2 hands control to Effect.chainedEffect after the last page instead of sliding the
     * panel out.
     */
    private static int missionFlags;
    /**
     * pageHeight is the number of lines per page, pageCount the page total rounded up, and
     * pageIndex the page currently shown.
     */
    private static int pageCount;
    private static int pageHeight;
    private static int pageIndex;
    /**
     * Frames left before a confirm press turns the page; 0 when no turn is waiting.
     */
    private static int pulseTimer;
    /**
     * Set on every frame of state 56 and cleared while GameLevel.continueAllowed is false; paint
     * draws the scene a second time while it is set.
     */
    private static boolean radarActive;
    /**
     * Number of live text effects, from 0 to 16.
     */
    static int effectCount;
    /**
     * Holds 16 effects; the record of effect i starts at index i * 9.
     */
    private static short[] effectFlags;
    /**
     * Text of effect i, kept at the same index as its record in effectFlags.
     */
    private static short[][] effectFrames;

    /**
     * Sets bit i for every keyTable row i that lists keyCode. A code listed in rows 5 and 14
     * therefore yields 0x4020, and a code found in no row yields 0. A code of 0 matches every
     * padding row from 19 on.
     */
    private static long keyMask(int keyCode) {
        long mask = 0;
        for (int i = 0; i < keyTable.length; i++) {
            for (int j = 0; j < keyTable[i].length; j++) {
                int cell = keyTable[i][j];
                if (cell == keyCode) {
                    mask |= 1L << i;
                }
            }
        }
        return mask;
    }

    /**
     * Clears the key's held bits and records them as released; a code found in no row changes
     * nothing.
     */
    private static void releaseKey(int keyCode) {
        long mask;
        if ((mask = keyMask(keyCode)) == 0L) {
            return;
        }
        keyBits &= ~mask;
        keysReleased |= mask;
    }

    /**
     * Adds the key's rows to the held and pending masks. While comboEnabled is set, it also
     * appends a digit to keySequence for each of rows 0 to 9 that lists the key.
     */
    public final void keyPressed(int keyCode) {
        // Key code 524288 is in no keyTable row and returns here; every other code goes on to the
        // row lookup.
        if (keyCode == 524288) {
            return;
        }
        long bits;
        if (keyCode != 0) {
            if ((bits = keyMask(keyCode)) != 0L) {
                if (comboEnabled) {
                    // Parse key code to find index
                    for (int i = 0; i < 10; i++) {
                        for (int j = 0; j < keyTable[i].length; j++) {
                            int cell = keyTable[i][j];
                            if (cell == keyCode) {
                                keySequence *= 10;
                                keySequence += i;
                                break;
                            }
                        }
                    }
                    // Keeps the last eight digits: 123456789 becomes 23456789.
                    keySequence %= sequenceModulus;
                    // fixed digit sequences set the combo flags
                    switch (keySequence) {
                        case 61363848:
                            comboFlags |= 0x2;
                            keySequence = 0;
                            break;
                        case 84836316:
                            comboFlags |= 0x1;
                            keySequence = 0;
                            break;
                    }
                }
                keyBits |= bits;
                keysPending |= bits;
            }
        }
    }

    public final void keyReleased(int keyCode) {
        releaseKey(keyCode);
    }

    /**
     * Stores the latest pointer position with action 1. Only the most recent pointer event
     * survives until run() reads it.
     */
    protected final void pointerPressed(int x, int y) {
        pointerAction = 1;
        pointerX = x;
        pointerY = y;
    }

    /**
     * Action 3 is what run() checks to resume from pause, and it is cleared after each update.
     */
    protected final void pointerReleased(int x, int y) {
        pointerAction = 3;
        pointerX = x;
        pointerY = y;
    }

    protected final void pointerDragged(int x, int y) {
        pointerAction = 2;
        pointerX = x;
        pointerY = y;
    }

    /**
     * Gives keyHoldFrames one slot per keyTable row, clears the combo state, and builds
     * sequenceModulus as 10 to the eighth power by eight multiplications.
     */
    private static void initKeyTables() {
        keyHoldFrames = new long[keyTableSize = keyTable.length];
        sequenceModulus = 1;
        comboFlags = 0;
        keySequence = 0;

        for (int i = 0; i < 8; i++) {
            sequenceModulus *= 10;
        }
    }

    /**
     * Drops all held, pending, reported, seen and released key bits and any pointer action, and
     * restarts the 300 ms repeat clock. keysFresh and keyHoldFrames are left as they are.
     */
    public static void resetInput() {
        keyBits = keysPending = keysPrev = keysReleased = keysSeen = 0L;
        lastInputMillis = System.currentTimeMillis();
        pointerAction = 0;
    }

    /**
     * Injects a press as if a key had arrived, using altMask in orientation 1 and mask otherwise;
     * it is reported on the next frame.
     */
    public static void markPressed(long mask, long altMask) {
        if (orientation == 1) {
            keysPending |= altMask;
        } else {
            keysPending |= mask;
        }
    }

    /**
     * Sets held bits directly; they stay until a matching release or resetInput clears them.
     */
    public static void markHeld(long mask, long altMask) {
        if (orientation == 1) {
            keyBits |= altMask;
        } else {
            keyBits |= mask;
        }
    }

    /**
     * True only during the update that follows a press of any row in the chosen mask. Outside
     * updateState keysPrev is 0, so the result is false there.
     */
    public static boolean wasPressed(long mask, long altMask) {
        if (orientation == 1) {
            if ((keysPrev & altMask) != 0L) {
                return true;
            }
        } else {
            if ((keysPrev & mask) != 0L) {
                return true;
            }
        }

        return false;
    }

    /**
     * True while any row in the chosen mask is held down.
     */
    public static boolean isHeld(long mask, long altMask) {
        if (orientation == 1) {
            if ((keyBits & altMask) != 0L) {
                return true;
            }
        } else {
            if ((keyBits & mask) != 0L) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tests keysSeen, not keysReleased. It is true on a press frame for rows that are held, and
     * again about every 300 ms while a row stays held.
     */
    public static boolean wasReleased(long mask, long altMask) {
        if (orientation == 1) {
            if ((keysSeen & altMask) != 0L) {
                return true;
            }
        } else {
            if ((keysSeen & mask) != 0L) {
                return true;
            }
        }

        return false;
    }

    protected GameMain() {
    }

    /**
     * Order matters here. The real size must be read before onSizeChanged picks an orientation,
     * and updateFrameTime primes lastMillis so the first frame's dt stays small. Setting 0x4
     * permits pausing from this point on.
     */
    public GameMain(acecombat app) {
        midlet = app;
        instance = this;
        TextRenderer.init();
        random = new Random();
        ((Canvas) this).setFullScreenMode(true);
        screenWidth = ((Displayable) this).getWidth();
        screenHeight = ((Displayable) this).getHeight();
        onSizeChanged(screenWidth, screenHeight);
        initKeyTables();
        updateFrameTime();
        stateFlags |= 0x4;
    }

    /**
     * Returns the milliseconds since the previous call and moves lastMillis forward. Callers use
     * it so that time spent loading or paused is not counted in the next frame's dt.
     */
    public static long updateFrameTime() {
        long elapsed = (nowMillis = System.currentTimeMillis()) - lastMillis;
        lastMillis = nowMillis;
        return elapsed;
    }

    /**
     * Saves and stops through shutdown, then asks the platform to destroy the MIDlet; any
     * exception ends the call without further action.
     */
    public static void exitApp() {
        try {
            shutdown();
            ((MIDlet) midlet).notifyDestroyed();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Looks up "/" + name through the acecombat class, so "x.bin" opens "/x.bin". A missing
     * resource becomes an IOException, and every failure, checked or not, is rethrown unchecked
     * through sneaky, so callers need no throws clause.
     */
    public static DataInputStream openResource(String name) {
        try {
            String path = new StringBuffer().append("/").append(name).toString();
            InputStream resourceAsStream;
            if ((resourceAsStream = Class.forName("acecombat").getResourceAsStream(path)) == null) {
                throw new IOException(new StringBuffer().append("File not found: ").append(path).toString());
            }
            return new DataInputStream(resourceAsStream);
        } catch (Throwable t) {
            throw sneaky(t);
        }
    }

    /**
     * The cast to T is erased, so t is rethrown unchanged, and at the call site T is inferred as
     * RuntimeException, which lets a checked exception escape undeclared. It never returns; the
     * return type only lets callers write throw sneaky(t).
     */
    private static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Chooses what to draw by priority: an active TextRenderer mode first, then the paused status
     * screen, then the gameState branch. Loading states share paintTransition, and unknown states
     * draw nothing. Locking g keeps this painting from interleaving with other code that locks the
     * same Graphics.
     */
    public final void paint(Graphics g) {
        synchronized (g) {
            if (TextRenderer.isExiting()) {
                return;
            }

            if (TextRenderer.mode != 0) {
                TextRenderer.paintMode(g);
            } else if ((stateFlags & 0x2) == 0x2) {
                TextRenderer.paintStatus(g);
            } else {
                switch (gameState) {
                    case 0:
                        // States 0 and 11 fill the whole screen with one colour: black for 0 and
                        // white for 11.
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        break;
                    case 10:
                        GameScreens.paintTransition(g);
                        break;
                    case 11:
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(16777215);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        break;
                    case 20:
                        GameScreens.paintTitle(g);
                        break;
                    case 30:
                        GameScreens.paintIntro(g);
                        break;
                    case 40:
                        GameScreens.paintMainMenu(g);
                        break;
                    case 41:
                    case 51:
                    case 55:
                    case 80:
                    case 85:
                    case 95:
                        GameScreens.paintTransition(g);
                        break;
                    case 50:
                        GameScreens.paintLobby(g);
                        break;
                    case 52:
                        GameScreens.paintLevelSelect(g);
                        break;
                    case 56: {
                        GameLevel.drawScene(g);
                        showRadar = false;
                        // the panel slides in from the right while phaseTimer grows
                        int step = screenWidth / 6;
                        // Example with a width of 240: step is 40, so at phaseTimer 3 with
                        // radarOffset 0 the clip starts at 120 and is 120 wide, and at 6 it covers
                        // the full width.
                        int clipLeft = screenWidth - radarOffset - phaseTimer * step;
                        // Once pages are showing, the clip starts at the panel's left edge
                        // whatever phaseTimer holds.
                        if (phaseIndex == 1) {
                            clipLeft = radarOffset;
                        }
                        if (radarActive) {
                            GameLevel.drawScene(g);
                        }
                        g.setClip(clipLeft, 0, screenWidth - radarOffset - clipLeft, screenHeight);
                        int panelWidth = screenWidth;
                        // Frame 0 is the panel itself; frame 2 is added only while another page
                        // follows the current one.
                        spriteSheets[46].drawFrame(g, 0, screenWidth - radarOffset - panelWidth, 0, 0);
                        if (pageIndex < pageCount - 1) {
                            spriteSheets[46].drawFrame(g, 2, screenWidth - radarOffset - panelWidth, 0, 0);
                        }
                        if (phaseIndex == 1) {
                            if (blinkFlag != 0) {
                                spriteSheets[49].drawFrame(g, blinkFlag - 1, spriteSheets[46].frameX[0][0], spriteSheets[46].frameY[0][0], 0);
                            }
                            TextRenderer.setFontFace(1);
                            TextRenderer.setFontSize(0);
                            // Draws text radarX inside the inset box, skipping pageIndex *
                            // pageHeight lines so each page starts where the previous one ended.
                            TextRenderer.drawBox(g, radarX, radarY, radarH, radarW, radarHeight, pageIndex * pageHeight, 0);
                            TextRenderer.setFontFace(1);
                            TextRenderer.setFontSize(1);
                            // Icon 272 is centred on frame 1 of sheet 46.
                            TextRenderer.drawIcon(g, 272, spriteSheets[46].frameX[0][1] + spriteSheets[46].frameW[0][1] / 2,
                                    spriteSheets[46].frameY[0][1] + spriteSheets[46].frameH[0][1] / 2, 3);
                        }
                        // Restores the full clip so later drawing is not confined to the panel.
                        g.setClip(0, 0, screenWidth, screenHeight);
                        break;
                    }
                    case 60:
                        GameScreens.paintMissionInfo(g);
                        break;
                    case 70:
                        GameScreens.paintShop(g);
                        break;
                    case 90:
                        GameLevel.drawScene(g);
                        break;
                    case 100:
                    case 110:
                    case 111:
                        GameScreens.paintTransition(g);
                        break;
                    case 104:
                        GameLevel.drawMenu(g);
                        break;
                    case 105:
                        GameLevel.drawStatusBar(g);
                        break;
                    case 106:
                        GameLevel.drawBriefing(g);
                        break;
                    case 107:
                        GameLevel.drawResults(g);
                        break;
                    case 108:
                        GameScreens.paintCredits(g);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Each frame runs the exit check, a size poll, the paused handling, sleep and timing, input
     * bookkeeping, one update and then a synchronous repaint. The loop continues until shutdown
     * clears bit 0x1.
     */
    public final void run() {
        while ((stateFlags & 0x1) == 0x1) {
            frameCounter++;

            try {
                if (TextRenderer.isExiting()) {
                    exitApp();
                    return;
                }

                int width = ((Displayable) this).getWidth();
                int height = ((Displayable) this).getHeight();

                // The size is polled every frame as well as through sizeChanged, so a change is
                // caught even without the callback.
                if (screenWidth != width || screenHeight != height) {
                    onSizeChanged(width, height);
                }

                // While paused, the loop polls ten times a second and repaints the status screen;
                // only a pointer release resumes, and nothing else advances.
                if ((stateFlags & 0x2) == 0x2) {
                    Thread.sleep(100L);

                    if (pointerAction == 3) {
                        if ((stateFlags & 0x2) == 0x2) {
                            // Resuming clears input, restarts TextRenderer and leaves stateFlags
                            // at 5 (running and pause allowed, not paused). The frame clock is
                            // reset so the paused time is not passed on as dt.
                            resetInput();
                            TextRenderer.reset();
                            TextRenderer.restart();
                            stateFlags = 1;
                            stateFlags = 5;
                            updateFrameTime();
                        }

                        updateFrameTime();
                    }

                    ((Canvas) this).repaint();
                    ((Canvas) this).serviceRepaints();
                    continue;
                }
            } catch (Exception e) {
            }

            try {
                // A short sleep every frame yields to other threads even when fixedStep is off.
                Thread.sleep(10L);
            } catch (Exception e) {
            }

            nowMillis = System.currentTimeMillis();
            // On the first frame lastMillis is 0; seeding it here keeps dt from being the whole
            // clock value.
            if (lastMillis == 0L) {
                lastMillis = nowMillis;
            }

            long elapsed = nowMillis - lastMillis;
            // A gap longer than the timeout pauses the game before the frame runs.
            if (idleTimeoutMillis > 0 && (stateFlags & 0x4) == 0x4 && elapsed > idleTimeoutMillis) {
                pauseGame();
            }

            // keep at least 75 ms between frames
            if (fixedStep && elapsed < 75L) {
                try {
                    Thread.sleep(75L - elapsed);
                } catch (Exception e) {
                }

                long current;
                // Example: elapsed 30 ms sleeps 45 ms. The new clock reading is taken only if less
                // than 2000 ms passed, so a jump in the clock does not inflate dt.
                if ((current = System.currentTimeMillis()) - nowMillis < 2000L) {
                    nowMillis = current;
                }

                elapsed = nowMillis - lastMillis;
            }

            // Caps the dt passed to updateState at 4000 ms.
            if (elapsed > 4000L) elapsed = 4000L;

            if ((frameAccumulator += elapsed) >= 1000L) {
                frameAccumulator = 0L;
            }

            // A new press, or 300 ms without a refresh, copies the held keys into keysSeen, so a
            // held key is reported again roughly every 300 ms.
            if (keysPending != 0L || (System.currentTimeMillis() - lastInputMillis) > 300L) {
                keysSeen |= keyBits;
                lastInputMillis = System.currentTimeMillis();
            }

            // While restartTimer runs, every press, hold and release is discarded, so keys pressed
            // during a transition cannot act on the next screen. The last frame of the countdown
            // also resets the repeat clock.
            if (restartTimer > 0) {
                --restartTimer;
                keyBits = 0L;
                keysPending = 0L;
                keysReleased = 0L;
                if (restartTimer == 0) {
                    resetInput();
                }
            }

            // Pending presses become this frame's keysPrev, and pending is cleared so that presses
            // arriving during the update wait for the next frame.
            lastMillis = nowMillis;
            keysPrev = keysPending;
            keysPending = 0L;

            // a second press within 15 frames counts as a fresh double press
            for (int i = 0; i < keyTableSize; i++) {
                long mask = 1L << i;
                if ((keysPrev & mask) != 0L) {
                    if (frameCounter - keyHoldFrames[i] < 15L) {
                        keysFresh |= mask;
                        keyHoldFrames[i] = 0L;
                    } else {
                        keyHoldFrames[i] = frameCounter;
                    }
                }
            }

            keysReleased = 0L;

            // While a TextRenderer mode is active it updates instead of the game state; while
            // paused, nothing updates.
            if (TextRenderer.mode != 0) {
                TextRenderer.update();
            } else if ((stateFlags & 0x2) != 0x2) {
                updateState(elapsed);
            }

            // Clearing the one-frame masks after the update is what stops wasPressed, wasReleased
            // and the fresh bits from firing twice.
            keysPrev = 0L;
            keysSeen = keysFresh = 0L;

            // A pointer release is consumed after one update; presses and drags persist until the
            // next event.
            if (pointerAction == 3) {
                pointerAction = 0;
            }

            for (int x = 0; x < 32; x++) {
                if (0L != 0L) {
                    for (int i = 0; i < keyTable[x].length; i++) {
                        releaseKey(keyTable[x][i]);
                    }
                }
            }

            // With bit 0x8 set, the loop waits here, checking every millisecond, until the paused
            // bit is set.
            if ((stateFlags & 0x8) == 0x8) {
                while ((stateFlags & 0x2) != 0x2) {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception e) {
                    }
                }
            }

            TextRenderer.tick();

            // Repaints only while still running, so no frame is drawn after the update's shutdown
            // has cleared the flags.
            if ((stateFlags & 0x1) == 0x1) {
                ((Canvas) this).repaint();
                ((Canvas) this).serviceRepaints();
            }
        }
    }

    /**
     * Called when the canvas leaves the screen; it pauses the game when pausing is allowed.
     */
    public final void hideNotify() {
        pauseGame();
    }

    /**
     * Always clears input. It enters the paused screen only if pausing is allowed, TextRenderer
     * permits hiding, the loop is running, the game is not already paused and bit 0x8 is off.
     */
    public static void pauseGame() {
        resetInput();

        if ((stateFlags & 0x4) == 0x4 && TextRenderer.hideAllowed) {
            if ((stateFlags & 0x1) == 0x1) {
                if ((stateFlags & 0x2) != 0x2) {
                    if ((stateFlags & 0x8) != 0x8) {
                        stateFlags |= 0x2;
                        TextRenderer.pause();
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless the loop is running, so a second call has no effect. Otherwise it stops
     * any music, saves the settings and clears stateFlags, which ends the loop in run().
     */
    public static void shutdown() {
        if ((stateFlags & 0x1) == 0x1) {
            if (TextRenderer.musicPlaying) {
                TextRenderer.stopMusic();
            }

            GameScreens.saveSettings(true);
            updateFrameTime();
            stateFlags = 0;
        }
    }

    /**
     * Example: 240 by 400 gives orientation 0 and 400 by 240 gives 1. Input is reset because the
     * same keys test other masks after a turn, and menus are laid out again only once GameScreens
     * has loaded.
     */
    private static void onSizeChanged(int newWidth, int newHeight) {
        // Width and height change together under sizeLock, and waiting threads are woken only
        // after both are set.
        synchronized (sizeLock) {
            screenWidth = newWidth;
            screenHeight = newHeight;
            sizeLock.notifyAll();
        }

        if (screenWidth - screenHeight < 0) {
            orientation = 0;
        } else {
            orientation = 1;
        }

        resetInput();

        if (GameScreens.loaded) {
            MenuData.layoutForState();
            MenuData.layoutForScreen();
        }
    }

    protected final void sizeChanged(int width, int height) {
        onSizeChanged(width, height);
    }

    /**
     * Shifts the angle by 90 degrees into sinDegrees: cosDegrees(0) returns sinDegrees(90), which
     * is 0, and cosDegrees(90) returns 1000.
     */
    public static final int cosDegrees(int degrees) {
        return sinDegrees(90 - degrees);
    }

    /**
     * Works in thousandths with two-degree steps, so odd degrees round down. Because the table
     * falls from 1000, sinDegrees(0) is 1000, sinDegrees(90) is 0, and sinDegrees(120) is
     * -sineTable[30], which is -500.
     */
    public static int sinDegrees(int degrees) {
        // Folds any int into 0 to 359; Java's % keeps the sign, so -30 stays -30 here and then
        // becomes 330.
        if ((degrees %= 360) < 0) {
            degrees += 360;
        }
        if (degrees < 90) {
            return sineTable[degrees / 2];
        } else if (degrees < 180) {
            return -sineTable[(90 - (degrees - 90)) / 2];
        } else if (degrees < 270) {
            return -sineTable[(degrees - 180) / 2];
        } else {
            return sineTable[(90 - (degrees - 270)) / 2];
        }
    }

    /**
     * Returns an angle in even degrees from 0 to 360 for the vector (x, y), and (0, 0) gives 0. A
     * negative y mirrors the result to 360 minus the angle, and a negative x to 180 minus it.
     * Example: (1, -1) gives a ratio of 500, first matched at index 23, so 46, and the result is
     * 314.
     */
    public static int atan2Degrees(int x, int y) {
        if (x != 0 || y != 0) {
            if (y < 0) {
                return 360 - atan2Degrees(x, -y);
            } else if (x < 0) {
                return 180 - atan2Degrees(-x, y);
            } else {
                // squared cosine scaled by 1000, looked up in the sine table
                long ratio = (long) x * 1000 * x / ((long) x * x + (long) y * y);
                // Finds the first two-degree step whose squared table value drops to the ratio or
                // below. (1, 0) matches index 0 for 0 degrees, and (0, 1) matches only index 45
                // for 90.
                for (int i = 0; i < sineTable.length; i++) {
                    if (ratio >= sineTable[i] * sineTable[i] / 1000) {
                        return i << 1;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Runs the handler for the current state with dt in milliseconds, then applies any requested
     * state change. An exception anywhere skips the rest of the frame, including the change;
     * pendingState keeps it for a later frame.
     */
    private static void updateState(long dt) {
        try {
            MenuData.update();

            switch (gameState) {
                case 0:
                    setNextState(10);
                    break;
                case 10:
                    // Once the splash can be skipped, input is cleared and held off for at least
                    // 10 frames, so the key that ended the splash does not act on the next screen;
                    // pausing becomes allowed.
                    if (GameScreens.updateSkipTicks()) {
                        resetInput();
                        if (restartTimer < 10) {
                            restartTimer = 10;
                        }
                        keyBits = (keysPending = keysPrev = keysReleased = 0);
                        stateFlags |= 4;
                        GameScreens.onSplashDone();
                    }
                    break;
                case 11:
                    setNextState(20);
                    break;
                case 20:
                    GameScreens.updateTitle();
                    break;
                case 30:
                    GameScreens.updateIntro(dt);
                    break;
                case 40:
                    GameScreens.updateMainMenu(dt);
                    break;
                case 41:
                    if (GameScreens.loadMenu()) {
                        GameScreens.showMenu(2);
                        TextRenderer.queueEvent(32773, -1);
                    }
                    break;
                case 42:
                    if (GameScreens.reloadMenu()) {
                        GameScreens.showMenu(2);
                        TextRenderer.queueEvent(32773, -1);
                    }
                    break;
                case 50:
                    GameScreens.updateLobby();
                    break;
                case 51:
                    if (GameScreens.loadLevelSelect()) {
                        setNextState(52);
                        GameScreens.menuColumn = 0;
                        // The cursor starts at the second-to-last unlocked level, or at the last
                        // one when GameLevel.flagR is set, and the scroll keeps three rows in
                        // view. Example: levelCount 5 gives cursor 3 and scroll 3, and with
                        // slotCount 5 the scroll drops to 2.
                        GameScreens.levelCursor = (0 >= GameLevel.levelCount - 2 ? 0 : GameLevel.levelCount - 2);
                        if (GameLevel.flagR) {
                            GameScreens.levelCursor = GameLevel.levelCount - 1;
                        }
                        GameScreens.shopCursor = 0;
                        GameScreens.levelScroll = (0 >= GameLevel.levelCount - 2 ? 0 : GameLevel.levelCount - 2);
                        if (GameScreens.levelCursor + 3 > GameScreens.slotCount) {
                            GameScreens.levelScroll = GameScreens.slotCount - 3;
                        }
                        GameScreens.shopScroll = 0;
                        GameScreens.refreshLevelList();
                    }
                    if (!TextRenderer.canStart(5)) {
                        TextRenderer.queueEvent(32773, -1);
                    }
                    break;
                case 52:
                    GameScreens.updateLevelSelect();
                    break;
                case 55:
                    if (GameScreens.loadMissionInfo()) {
                        // Selects the newest level and wraps its text, id 187 plus the level, to
                        // the inner width of frame 47.
                        GameLevel.selectedLevel = GameLevel.levelCount;
                        GameScreens.slideFrames = 0;
                        GameScreens.prepareText(187 + GameLevel.selectedLevel, spriteSheets[52].widths[47] - 2 * spriteSheets[52].widths[31] - 8, spriteSheets[52].heights[47]);
                        setNextState(60);
                        TextRenderer.queueEvent(32769, -1);
                    }
                    break;
                case 56:
                    // With hasCheckpoint set, this press marks a replay that takes effect when the
                    // panel closes.
                    if (hasCheckpoint && wasPressed(8L, 8L)) {
                        retryRequested = true;
                    }
                    // radarActive is set again every frame and is cleared only on the page-showing
                    // branch below.
                    radarActive = true;
                    switch (phaseIndex) {
                        case 0:
                            // Six frames of slide-in; after that the pages show and the tip arrows
                            // appear.
                            if (++phaseTimer >= 6) {
                                phaseTimer = 6;
                                phaseIndex = 1;
                                showTip = true;
                            }
                            break;
                        case 1:
                            // A confirm press starts a 6-frame countdown, and more presses are
                            // ignored until it ends. The page turns when the countdown reaches 1,
                            // five frames later.
                            if (pulseTimer == 0 && wasPressed(20512L, 20512L)) {
                                pulseTimer = 6;
                            }
                            if (pulseTimer > 1) {
                                pulseTimer--;
                            }
                            if (pulseTimer == 1) {
                                pulseTimer = 0;
                                // Past the last page, a chained effect takes over when flag 0x2 is
                                // set and one exists; otherwise the panel slides out.
                                if (++pageIndex >= pageCount) {
                                    if ((missionFlags & 0x2) != 0 && Effect.chainedEffect != null) {
                                        Effect.chainedEffect.advance();
                                    } else {
                                        phaseIndex = 2;
                                    }
                                }
                                // This break leaves only the phase switch, so the continueAllowed
                                // check below is skipped on a page-turn frame.
                                break;
                            }
                            if (!GameLevel.continueAllowed) {
                                radarActive = false;
                            }
                            break;
                        case 2:
                            showTip = false;
                            // phaseTimer counts from 6 back to 0, sliding the panel out over six
                            // frames.
                            if (--phaseTimer == 0) {
                                if (retryRequested) {
                                    // A replay moves to the next slot, wrapping to 0 after
                                    // slotTotal - 1, and then restarts the mission. The state is
                                    // already 56, so startMission's state request does nothing,
                                    // but its phase reset replays the panel.
                                    if (GameScreens.slotIndices < TextRenderer.slotTotal - 1) {
                                        GameScreens.slotIndices++;
                                    } else {
                                        GameScreens.slotIndices = 0;
                                    }
                                    GameScreens.openScreen(GameScreens.slotIndices);
                                    retryRequested = false;
                                    startMission(missionSeed, missionSeedB, missionSeedC);
                                } else {
                                    missionDone = true;
                                    // Text id 150 with the minimap enabled also sets
                                    // Camera.followPending before play resumes in state 90.
                                    if (GameLevel.minimapEnabled && 150 == radarX) {
                                        Camera.followPending = true;
                                    }
                                    setNextState(90);
                                }
                            }
                            break;
                    }
                    break;

                case 60:
                    GameScreens.updateMissionInfo();
                    break;
                case 70:
                    // With hasCheckpoint set, presses in the shop add 1000 coins or one gold
                    // before the shop's own update runs.
                    if (hasCheckpoint) {
                        if (wasPressed(512L, 512L)) {
                            GameLevel.coins += 1000;
                        } else if (wasPressed(8L, 8L)) {
                            GameScreens.gold++;
                        }
                    }
                    GameScreens.updateShop();
                    break;
                case 80:
                    if (GameScreens.loadScreenAssets()) {
                        setNextState(90);
                        GameLevel.playMenuMusic();
                    }
                    break;
                case 85:
                    if (GameScreens.advanceToMenu()) {
                        setNextState(90);
                        GameLevel.playMenuMusic();
                    }
                    break;
                case 90:
                    // This press opens menu 9 and starts an 8-frame countdown in state 115;
                    // otherwise the level advances by one frame.
                    if (wasPressed(8192L, 8192L)) {
                        MenuData.lastHotKey = false;
                        GameLevel.playLevelMusic();

                        GameScreens.showMenu(9);
                        setNextState(115);
                        pendingItem = 8;
                    } else {
                        GameLevel.updateFrame();
                    }
                    break;
                case 95:
                    if (GameScreens.loadPanelImages()) {
                        setNextState(104);
                    }
                    break;
                case 100:
                    if (GameScreens.loadLobby()) {
                        setNextState(50);
                        TextRenderer.queueEvent(32773, -1);
                        GameScreens.showMenu(2);
                    }
                    break;
                case 104:
                    if (wasPressed(20512L, 20512L)) {
                        // Level 9 with flagR set and flagP clear makes a bonus ready. The next
                        // state is the results screen, the bonus screen or the mission info, in
                        // that order of priority.
                        if (GameLevel.levelNumber == 9 && GameLevel.flagR && !GameLevel.flagP) {
                            GameLevel.bonusReady = true;
                        }
                        if (GameLevel.levelComplete) {
                            setNextState(106);
                            TextRenderer.queueEvent(8203, 1);
                        } else if (GameLevel.bonusReady) {
                            GameLevel.flagP = true;
                            GameScreens.scrollOffset = 0;
                            setNextState(107);
                        } else {
                            setNextState(55);
                        }
                        // Runs after the routing on every confirm. It caps levelNumber at 9 and
                        // raises levelCount to match, so finishing a level unlocks the next one.
                        if (GameLevel.levelNumber < 9) {
                            GameLevel.levelNumber++;
                        }
                        if (GameLevel.levelCount < GameLevel.levelNumber) {
                            GameLevel.levelCount = GameLevel.levelNumber;
                        }
                    }
                    // Tested on the same frame as the confirm press; if both masks match, 105 is
                    // the request made last, so it wins.
                    if (wasPressed(1L, 1L)) {
                        setNextState(105);
                    }
                    break;
                case 105:
                    if (wasPressed(8192L, 8192L)) {
                        setNextState(104);
                    }
                    break;
                case 106:
                    if (wasPressed(20512L, 20512L)) {
                        TextRenderer.cancelEvent(8203);
                        if (GameLevel.bonusReady) {
                            GameLevel.flagP = true;
                            GameScreens.scrollOffset = 0;
                            setNextState(107);
                            break;
                        }
                        setNextState(55);
                    }
                    break;
                case 107:
                    if (wasPressed(20512L, 20512L)) {
                        setNextState(51);
                    }
                    // The scroll never goes below 0.
                    if (wasPressed(131076L, 131076L) && GameScreens.scrollOffset > 0) {
                        GameScreens.scrollOffset--;
                    }
                    if (wasPressed(262400L, 262400L)) {
                        TextRenderer.setFontFace(1);
                        TextRenderer.setFontSize(0);
                        // Counts the lines of text 303 at the box width, and how many lines fit
                        // between the header and the footer. Example: 12 lines with 5 visible
                        // stops scrollOffset at 7.
                        int countLines = TextRenderer.countLines(303, screenWidth - 2 * ((screenWidth - spriteSheets[52].widths[36]) / 2 + 10 + 10));
                        int visibleLines = (20 + spriteSheets[52].heights[36] + (screenHeight - 30 - spriteSheets[52].heights[36] - spriteSheets[55].heights[2])
                                - (20 + spriteSheets[52].heights[36] + 10 + spriteSheets[49].heights[0])) / TextRenderer.fontHeight;
                        if (GameScreens.scrollOffset + visibleLines < countLines) {
                            GameScreens.scrollOffset++;
                        }
                    }
                    break;
                case 108:
                    GameScreens.updateCredits();
                    break;
                case 110:
                    if (GameScreens.returnToLobby()) {
                        setNextState(50);
                        TextRenderer.queueEvent(32773, -1);
                        GameScreens.showMenu(2);
                    }
                    break;
                case 111:
                    if (GameScreens.loadPopup()) {
                        GameScreens.openPopup(2, 2);
                    }
                    break;
                case 115:
                    // Counts from 8 down to 0, playing the level sound at 6, then shows menu 9 on
                    // every later frame until the state changes.
                    if (pendingItem > 0) {
                        if (6 == --pendingItem) {
                            GameLevel.playLevelSfx();
                        }
                    } else {
                        GameScreens
                                .showMenu(9);
                    }
                    break;
                case 116:
                    // The same countdown as state 115, but it ends in the lobby with menu 18 and a
                    // queued event.
                    if (pendingItem > 0) {
                        if (6 == --pendingItem) {
                            GameLevel.playLevelSfx();
                        }
                    } else {
                        setNextState(50);
                        GameScreens
                                .showMenu(18);
                        TextRenderer
                                .queueEvent(32777, 1);
                    }
                    break;
                case 120:
                    exitApp();
                    break;
            }

            applyStateChange();
        } catch (Exception e) {
        }

    }

    /**
     * Records a request only when it differs from the current state. Several requests in one frame
     * leave the last one, and nothing changes until applyStateChange runs.
     */
    public static void setNextState(int state) {
        if (state != gameState) {
            pendingState = state;
        }
    }

    /**
     * Switches gameState and runs the new state's entry action once. Loading states start a
     * transition with their own second argument, menu states call their enter method, and every
     * change lays the screen out again.
     */
    private static void applyStateChange() {
        if (pendingState == gameState) {
            return;
        } else {
            switch (gameState = pendingState) {
                case 10:
                    GameScreens.startTransition(10, 12);
                    break;
                case 20:
                    GameScreens.enterTitle();
                    break;
                case 30:
                    GameScreens.enterIntro();
                    break;
                case 40:
                    GameScreens.enterMainMenu();
                    // Resets the frame clock after entering the main menu so the setup time is not
                    // counted in the next dt.
                    updateFrameTime();
                    break;
                case 41:
                    GameScreens.startTransition(41, 2);
                    break;
                case 42:
                    GameScreens.startTransition(42, 5);
                    break;
                case 51:
                    GameScreens.startTransition(51, 10);
                    break;
                case 55:
                    GameScreens.startTransition(55, 20);
                    break;
                case 80:
                    GameScreens.startTransition(80, 92);
                    break;
                case 85:
                    GameScreens.startTransition(85, 16);
                    break;
                case 95:
                    GameScreens.startTransition(95, 10);
                    break;
                case 100:
                    GameScreens.startTransition(100, 16);
                    break;
                case 110:
                    GameScreens.startTransition(110, 10);
                    break;
                case 111:
                    GameScreens.startTransition(111, 10);
                    break;
            }
            MenuData.layoutForScreen();
            return;
        }
    }

    /**
     * Builds the minimap backdrop once, sized to frame 15 of sheet 48 minus 6 in each direction
     * and filled with one constant ARGB value with alpha processing on. Later calls keep the first
     * image.
     */
    public static void ensureOverlayImage() {
        if (overlayImage == null) {
            int w = spriteSheets[48].widths[15] - 6;
            int h = spriteSheets[48].heights[15] - 6;
            int[] pixels = new int[w * h];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = -1306846437;
            }

            overlayImage = Image.createRGBImage(pixels, w, h, true);
        }
    }

    /**
     * Draws the in-level HUD for GameLevel.gameMode. Modes 0 and 3 to 6 use paintEffects, mode 1
     * draws its own map, score and gauge, and other modes draw nothing. With Camera.skipHud set,
     * nothing is drawn outside state 56.
     */
    static void paintOverlay(Graphics g) {
        if (Camera.skipHud && gameState != 56) {
            return;
        }
        switch (GameLevel.gameMode) {
            case 0:
            case 3:
            case 4:
            case 5:
            case 6:
                paintEffects(g);
                return;
            case 1: {
                TextRenderer.setFontFace(0);
                TextRenderer.setFontSize(2);
                // In mode 1 the score is shown out of 5000.
                TextRenderer.drawText(g, "" + Camera.score + "/" + 5000, screenWidth >> 1, -3, 1);
                // my is the map's top edge, placed 3 pixels above frame 2 of sheet 62 at the
                // bottom of the screen.
                int my = screenHeight - (spriteSheets[48].heights[15] - 6) - 3 - spriteSheets[62].heights[2];
                // The map is square and uses the smaller inner dimension of frame 15.
                int mapSize = spriteSheets[48].widths[15] - 6 <= spriteSheets[48].heights[15] - 6
                        ? spriteSheets[48].widths[15] - 6 : spriteSheets[48].heights[15] - 6;
                g.setClip(3, my - 3, mapSize + 6, mapSize + 6);
                g.drawImage(overlayImage, 6, my, 20);
                spriteSheets[48].drawFrame(g, 16, 3, my - 3, 0);
                // only objects within the player's horizontal range are shown on the map
                for (int k = 0; k < GameLevel.bulletObjects.length; k++) {
                    // World coordinates carry 10 fractional bits, so 983040 is 960 pixels on
                    // either side of the player.
                    if (GameLevel.bulletObjects[k] != null && GameLevel.bulletObjects[k].attrs[2] > 0
                            && GameLevel.bulletObjects[k].worldX > GameLevel.player.worldX - 983040
                            && GameLevel.bulletObjects[k].worldX < GameLevel.player.worldX + 983040) {
                        // Maps world space, less a margin of 320 plus half of sheet 41's frame 6
                        // height on each side, onto mapSize pixels, plus 6 for the border. An
                        // object at the left margin lands at 6, and one at the right margin at
                        // mapSize + 6.
                        int dotX = (GameLevel.bulletObjects[k].worldX - (320 + spriteSheets[41].heights[6] / 2 << 10)) * mapSize
                                / (GameLevel.worldWidth - 2 * (320 + spriteSheets[41].heights[6] / 2 << 10)) + 3 + 3;
                        int dotY = (GameLevel.bulletObjects[k].worldY - (320 + spriteSheets[41].heights[6] / 2 << 10)) * mapSize
                                / (GameLevel.worldHeight - 2 * (320 + spriteSheets[41].heights[6] / 2 << 10));
                        g.setColor(16711680);
                        // Shape depends on the kind: types 8 and 19 get a two-row wedge, types 9,
                        // 13, 25, 28 and 29 a five-row diamond whose rows narrow by one pixel per
                        // side away from the centre, and all others a 2 by 2 dot.
                        switch (GameLevel.bulletObjects[k].attrs[1]) {
                            case 8:
                            case 19:
                                for (int row = 0; row <= 1; row++) {
                                    g.drawLine(dotX - 1 + row - 1, my + dotY - row, dotX + 1 - row, my + dotY - row);
                                }
                                break;
                            case 9:
                            case 13:
                            case 25:
                            case 28:
                            case 29:
                                for (int row = -2; row <= 2; row++) {
                                    g.drawLine(dotX - 2 + (row > 0 ? row : -row), my + dotY - row, dotX + 2 - (row > 0 ? row : -row), my + dotY - row);
                                }
                                break;
                            default:
                                g.fillRect(dotX - 1, my + dotY - 1, 2, 2);
                                break;
                        }
                    }
                }
                g.setColor(16777215);
                int playerX = (GameLevel.player.worldX - (320 + spriteSheets[41].heights[6] / 2 << 10)) * mapSize
                        / (GameLevel.worldWidth - 2 * (320 + spriteSheets[41].heights[6] / 2 << 10)) + 3 + 3;
                int playerY = (GameLevel.player.worldY - (320 + spriteSheets[41].heights[6] / 2 << 10)) * mapSize
                        / (GameLevel.worldHeight - 2 * (320 + spriteSheets[41].heights[6] / 2 << 10));

                g.setColor(16777215);
                // Four lines outline a 5 by 5 square with its corners left open.
                g.drawLine(playerX - 2, my + playerY + 2 - 1, playerX - 2, my + playerY - 2 + 1);
                g.drawLine(playerX + 2, my + playerY + 2 - 1, playerX + 2, my + playerY - 2 + 1);
                g.drawLine(playerX - 2 + 1, my + playerY - 2, playerX + 2 - 1, my + playerY - 2);
                g.drawLine(playerX - 2 + 1, my + playerY + 2, playerX + 2 - 1, my + playerY + 2);

                g.setClip(0, 0, screenWidth, screenHeight);
                // The remaining time is shown in units of 15 frames and never drops below 0.
                if (GameLevel.timeLimit - GameLevel.frameCounter < 0) {
                    TextRenderer.drawText(g, " 0", 0, -3, 4);
                } else {
                    TextRenderer.drawText(g, " " + ((GameLevel.timeLimit - GameLevel.frameCounter) / 15), 0, -3, 4);
                }

                int mw = spriteSheets[48].widths[17];
                int mh = spriteSheets[48].heights[17];
                int mwx = screenWidth - mw - 3;
                int mwy = my - 3 + spriteSheets[48].heights[16] - mh;
                spriteSheets[48].drawFrame(g, 17, mwx, mwy, 0);
                // The gauge is filled light, then dark from the top down to its level: with 40
                // inner pixels and gaugeValue 25, the top 20 pixels are dark.
                g.setColor(1966065);
                g.fillRect(mwx + 3, mwy + 3, mw - 6, mh - 6);
                g.setColor(1776411);
                g.fillRect(mwx + 3, mwy + 3, mw - 6, mh - 6 - Camera.gaugeValue * (mh - 6) / 50);
                if (showTip) {
                    GameScreens.paintCornerArrows(g, 0, 18);
                }
                break;
            }
            default:
                break;
        }

    }

    // edge markers for active objects outside the view
    private static void paintSprites(Graphics g) {
        // Only objects of objectType 50 that are still present are considered.
        for (int i = 0; i < GameLevel.objectCount; i++) {
            if (GameLevel.gameObjects[i] != null && GameLevel.gameObjects[i].objectType == 50 &&
                    !GameLevel.gameObjects[i].isGone()) {
                // Types 15 and 23 with attrs[0] of 13 get an animated marker at their screen x, on
                // the line above the bottom panels; (worldX - cameraX) >> 10 converts world units
                // to pixels.
                if ((15 == GameLevel.gameObjects[i].attrs[1] && 13 == GameLevel.gameObjects[i].attrs[0]) ||
                        (23 == GameLevel.gameObjects[i].attrs[1] && 13 == GameLevel.gameObjects[i].attrs[0])) {
                    int x = GameLevel.gameObjects[i].worldX - GameLevel.cameraX >> 10;
                    int y = screenHeight - (spriteSheets[62].heights[0] + spriteSheets[62].heights[1]);
                    int frame = GameLevel.frameCounter % spriteSheets[36].frameCounts[3];
                    spriteSheets[36].drawFrame(g, 3, frame, x, y, 0);
                } else if (GameLevel.gameObjects[i].isVisible() && GameLevel.gameObjects[i].attrs[2] > 0) {
                    int[] box = GameLevel.gameObjects[i].getBox();
                    int y = (box[3] + box[1]) / 2 - GameLevel.cameraY >> 10;
                    int x = 0;
                    int anim = 1;
                    // Other objects get a marker at the left edge, or at the right edge with
                    // animation 2 once they lie past the middle of the view, at the height of
                    // their box's centre.
                    if (GameLevel.gameObjects[i].worldX > GameLevel.cameraX + (screenWidth << 10) / 2) {
                        x = screenWidth;
                        anim = 2;
                    }
                    int frame = GameLevel.frameCounter % spriteSheets[36].frameCounts[anim];
                    spriteSheets[36].drawFrame(g, anim, frame, x, y, 0);
                }
            }
        }
    }

    /**
     * Draws the live warp streaks only while Camera.warpTimer runs. Each is a line plus trailing
     * dashes, every pixel with a random brightness, limited to the screen width and to rows above
     * the bottom panels.
     */
    static void paintStarfield(Graphics g) {
        if (Camera.warpTimer == 0) {
            return;
        }
        for (int i = 0; i < 30; i++) {
            if (0 != starfield[i][0]) {
                int y = starfield[i][1];
                if (y >= 0) {
                    if (y < screenHeight - (spriteSheets[62].heights[0] + spriteSheets[62].heights[1])) {
                        int start = starfield[i][2];
                        int length = starfield[i][3];

                        for (int k = 0; k <= 0; k++) {
                            int from = start <= 0 ? 0 : start;
                            int to = screenWidth - 1 <= start + length ? screenWidth - 1 : start + length;
                            int x = from;
                            while (x < to) {
                                // brightness is 132 to 255 and 11748 / brightness is 46 to 89, so
                                // the test always passes and every pixel gets a colour weighted
                                // towards green.
                                int brightness = 132 + (random.nextInt() & Integer.MAX_VALUE) % 124;
                                int other = 11748 / brightness;
                                if (brightness <= 127 || other <= 127) {
                                    g.setColor(other << 16 | brightness << 8 | other);
                                    g.fillRect(x, y, 1, 1);
                                }
                                ++x;
                            }

                            // trailing dashes behind the streak
                            int dash = 1;

                            while (dash <= starfield[i][4]) {
                                // Dash n covers 3(2n - 1) up to 6n pixels past the streak's end,
                                // giving 3-pixel dashes and gaps; with the end at 100, dash 1
                                // spans 103 up to 106 and dash 2 spans 109 up to 112.
                                int dashFrom = 0 >= start + length + ((dash << 1) - 1) * 3 ? 0 : start + length + ((dash << 1) - 1) * 3;
                                int dashTo = screenWidth - 1 <= start + length + (dash << 1) * 3 ? screenWidth - 1 : start + length + (dash << 1) * 3;
                                int dx = dashFrom;
                                while (dx < dashTo) {
                                    int brightness2 = 132 + (random.nextInt() & Integer.MAX_VALUE) % 124;
                                    int other2 = 11748 / brightness2;
                                    if (brightness2 <= 127 || other2 <= 127) {
                                        g.setColor(other2 << 16 | brightness2 << 8 | other2);
                                        g.fillRect(dx, y, 1, 1);
                                    }
                                    ++dx;
                                }
                                ++dash;
                            }
                            ++y;
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts warpTimer down once per call and ages every streak; the idle spawner slots 0 to 5
     * start new streaks while more than five ticks remain.
     */
    static void updateStarfield() {
        if (Camera.warpTimer == 0) {
            return;
        }
        Camera.warpTimer--;
        for (int i = 0; i < 30; i++) {
            if (starfield[i][0] == 0 && i < 6) {
                if (5 < Camera.warpTimer) {
                    // Starts at x 0 or at screenWidth at random; a streak on the right is moved
                    // left by its length so that it ends at the edge.
                    int startX = starfield[i][2] = (0 + (random.nextInt() & Integer.MAX_VALUE) % 2) * screenWidth;
                    int maxLength = 90;
                    int maxTrails = 4;
                    if (Camera.warpTimer < 10) {
                        // Streaks shorten in the last ticks: warpTimer 7 gives 90 - 6 * 3 = 72,
                        // never below 10, with at most 2 companions.
                        maxLength = 10 >= 90 - 6 * (10 - Camera.warpTimer) ? 10 : 90 - 6 * (10 - Camera.warpTimer);
                        maxTrails = 2;
                    }
                    starfield[i][1] = 0 + (random.nextInt() & Integer.MAX_VALUE) % (screenHeight - (spriteSheets[62].heights[0] + spriteSheets[62].heights[1]) + 1);
                    // The companion count is random from 0 to maxTrails.
                    starfield[i][6] = 0 + (random.nextInt() & Integer.MAX_VALUE) % (maxTrails + 1);
                    starfield[i][3] = 10 + (random.nextInt() & Integer.MAX_VALUE) % (maxLength - 10 + 1);
                    if (starfield[i][2] > 0) {
                        starfield[i][2] -= starfield[i][3];
                    }
                    // Life is 2 to 5 calls.
                    starfield[i][0] = 2 + (random.nextInt() & Integer.MAX_VALUE) % 4;

                    // companion streaks use the slots after the first six
                    for (int k = 0; k < starfield[i][6]; k++) {
                        // Companions of spawner i use slots 6 + 4i to 9 + 4i, so spawner 5 with 4
                        // companions ends at slot 29, the last of the 30. Each shares the
                        // spawner's start x and lies within 15 pixels above or below it.
                        starfield[6 + (i << 2) + k][1] = starfield[i][1] + (0 + (random.nextInt() & Integer.MAX_VALUE) % 31) - 15;
                        starfield[6 + (i << 2) + k][2] = startX;
                        starfield[6 + (i << 2) + k][3] = 10 + (random.nextInt() & Integer.MAX_VALUE) % (maxLength - 10 + 1);
                        if (starfield[6 + (i << 2) + k][2] > 0) {
                            starfield[6 + (i << 2) + k][2] -= starfield[6 + (i << 2) + k][3];
                        }
                        starfield[6 + (i << 2) + k][0] = 2 + (random.nextInt() & Integer.MAX_VALUE) % 4;
                    }
                }
                continue;
            }
            if (starfield[i][0] <= 0) {
                continue;
            }
            // A live streak loses one call of life; at 0 its slot counts as idle.
            starfield[i][0]--;
        }
    }

    /**
     * Draws the HUD for modes 0 and 3 to 6: edge markers, a top line that depends on the mode, a
     * scrolling minimap, health and gauge frames, a vertical progress track and a blinking
     * message. The minimap spans the world width less 64 pixels per side and two and a half
     * play-area heights from the top of the view.
     */
    private static void paintEffects(Graphics g) {
        paintSprites(g);
        TextRenderer.setFontFace(0);
        TextRenderer.setFontSize(2);
        if (4 == GameLevel.gameMode) {
            // Mode 4 shows text 165 when Camera.timerTicks is 105. Otherwise it blinks a
            // countdown, shown four frames out of every ten, limited to 0 through 6 units of 15
            // ticks.
            if (105 == Camera.timerTicks) {
                TextRenderer.drawBox(g, 165, 0, -3, screenWidth - 40, screenHeight, 0, 1);
            } else if (GameLevel.frameCounter % 10 > 5) {
                int seconds = Camera.timerTicks / 15 <= 6 ? Camera.timerTicks / 15 : 6;
                TextRenderer.drawWrapped(g, TextRenderer.wrapText(TextRenderer.getString(166) + " " + (seconds <= 0 ? 0 : seconds)), 0, -3, screenWidth - 40, screenHeight, 1);
            }
        } else if (3 == GameLevel.gameMode) {
            // Mode 3 shows text 301 with the remaining units only while fuelTicks is under 30.
            if (Camera.fuelTicks < 30) {
                TextRenderer.drawWrapped(g, TextRenderer.wrapText(TextRenderer.getString(301) + " " + (0 >= Camera.fuelTicks / 15 ? 0 : (Camera.fuelTicks / 15))), spriteSheets[62].widthOf(15), 0, (screenWidth - 2 * spriteSheets[62].widthOf(15)) - TextRenderer.textWidth("0"), screenHeight, 1);
            }
        } else if (GameLevel.minimapEnabled) {
            // With the minimap enabled, text fuelValue is shown unless its id is 153.
            if (GameLevel.fuelValue != 153) {
                TextRenderer.drawBox(g, GameLevel.fuelValue, spriteSheets[62].widthOf(15), 0, (screenWidth - 2 * spriteSheets[62].widthOf(15)), screenHeight, 0, 1);
            }
        } else {
            TextRenderer.drawText(g, "" + Camera.score, screenWidth >> 1, -3, 1);
        }
        int mapTop = screenHeight - (spriteSheets[48].heightOf(15) - 6) - 3 - spriteSheets[62].heightOf(2);
        g.setClip(3, mapTop - 3, spriteSheets[48].widthOf(15) - 6 + 6, spriteSheets[48].heightOf(15) - 6 + 6);
        g.drawImage(overlayImage, 6, mapTop, 20);
        spriteSheets[48].drawFrame(g, 15, 3, mapTop - 3, 0);
        g.setClip(6, mapTop, spriteSheets[48].widthOf(15) - 6, spriteSheets[48].heightOf(15) - 6);
        // viewTop is the world y where the minimap starts, worldOffsetY above the camera.
        int viewTop = GameLevel.cameraY - GameLevel.worldOffsetY;

        for (int k = 0; k < GameLevel.bulletObjects.length; ++k) {
            if (GameLevel.bulletObjects[k] != null && GameLevel.bulletObjects[k].attrs[2] > 0) {
                // Only objects between viewTop and 1.5 worldOffsetY below the camera, and more
                // than 64 pixels (65536 units) from the side edges, are plotted.
                if (GameLevel.bulletObjects[k].worldY > viewTop && GameLevel.bulletObjects[k].worldY < GameLevel.cameraY + GameLevel.worldOffsetY * 3 / 2) {
                    if (GameLevel.bulletObjects[k].worldX > 65536 && GameLevel.bulletObjects[k].worldX < GameLevel.worldWidth - 65536) {
                        // Example: in a 1000-pixel-wide world with a 60-pixel map, an object at x
                        // 500 maps to (500 - 64) * 60 / 872 + 6 = 36.
                        int dotX = ((GameLevel.bulletObjects[k].worldX >> 10) - 64) * (spriteSheets[48].widthOf(15) - 6) / ((GameLevel.worldWidth >> 10) - 128) + 3 + 3;
                        // The 24-pixel shift and a divisor of 2.5 play-area heights set the
                        // vertical scale: with a 320-pixel play area, 800 world pixels fill the
                        // map height.
                        int dotY = ((GameLevel.bulletObjects[k].worldY >> 10) + 24 - (viewTop >> 10)) * (spriteSheets[48].heightOf(15) - 6)
                                / (5 * (screenHeight - (spriteSheets[62].heightOf(0) + spriteSheets[62].heightOf(1))) / 2);
                        // Kinds 9, 10 and 11 are drawn blue; all others are red.
                        if (GameLevel.bulletObjects[k].attrs[0] != 9 && GameLevel.bulletObjects[k].attrs[0] != 10 && GameLevel.bulletObjects[k].attrs[0] != 11) {
                            g.setColor(16711680);
                        } else {
                            g.setColor(255);
                        }

                        switch (GameLevel.bulletObjects[k].attrs[1]) {
                            case 8:
                            case 19:
                                for (int row = 0; row <= 1; ++row) {
                                    g.drawLine(dotX - 1 + row - 1, mapTop + dotY - row, dotX + 1 - row, mapTop + dotY - row);
                                }
                                break;
                            case 9:
                            case 13:
                            case 25:
                            case 28:
                            case 29:
                                for (int row = -2; row <= 2; ++row) {
                                    g.drawLine(dotX - 2 + (row > 0 ? row : -row), mapTop + dotY - row, dotX + 2 - (row > 0 ? row : -row), mapTop + dotY - row);
                                }
                                break;
                            default:
                                g.fillRect(dotX - 1, mapTop + dotY - 1, 2, 2);
                                break;
                        }
                    }
                }
            }
        }

        int playerX = ((GameLevel.player.worldX >> 10) - 64) * (spriteSheets[48].widthOf(15) - 6) / ((GameLevel.worldWidth >> 10) - 128) + 3 + 3;
        int playerY = ((GameLevel.player.worldY >> 10) + 24 - (viewTop >> 10)) * (spriteSheets[48].heightOf(15) - 6)
                / (5 * (screenHeight - (spriteSheets[62].heightOf(0) + spriteSheets[62].heightOf(1))) / 2);
        g.setColor(16777215);

        // The player is a white wedge of three rows, narrowing upward from 5 pixels to 1.
        for (int row = 0; row <= 2; ++row) {
            g.drawLine(playerX - 2 + row, mapTop + playerY - row, playerX + 2 - row, mapTop + playerY - row);
        }

        // Lock-on targets, except kinds 8 and 11, are 2 by 2 dots in the current white.
        if (Effect.lockedTarget != null && 11 != Effect.lockedTarget.attrs[0] && 8 != Effect.lockedTarget.attrs[0]) {
            g.fillRect(((Effect.lockedTarget.worldX >> 10) - 64) * (spriteSheets[48].widthOf(15) - 6) / ((GameLevel.worldWidth >> 10) - 128) + 3 + 3 - 1,
                    mapTop + ((Effect.lockedTarget.worldY >> 10) + 24 - (viewTop >> 10)) * (spriteSheets[48].heightOf(15) - 6)
                    / (5 * (screenHeight - (spriteSheets[62].heightOf(0) + spriteSheets[62].heightOf(1))) / 2) - 1, 2, 2);
        }

        if (Effect.secondTarget != null && 11 != Effect.secondTarget.attrs[0] && 8 != Effect.secondTarget.attrs[0]) {
            g.fillRect(((Effect.secondTarget.worldX >> 10) - 64) * (spriteSheets[48].widthOf(15) - 6) / ((GameLevel.worldWidth >> 10) - 128) + 3 + 3 - 1,
                    mapTop + ((Effect.secondTarget.worldY >> 10) + 24 - (viewTop >> 10)) * (spriteSheets[48].heightOf(15) - 6)
                    / (5 * (screenHeight - (spriteSheets[62].heightOf(0) + spriteSheets[62].heightOf(1))) / 2) - 1, 2, 2);
        }

        if (Camera.cameraTarget != null) {
            int targetX;
            int targetY;
            // Type 117 targets are pinned 48 pixels (49152 units) right of the world centre, at
            // the smaller of their own y and the camera's, raised by the height of sheet 14's
            // frame 0.
            if (117 == Camera.cameraTarget.objectType) {
                targetX = ((GameLevel.worldWidth / 2 + 49152 >> 10) - 64) * (spriteSheets[48].widthOf(15) - 6) / ((GameLevel.worldWidth >> 10) - 128) + 3 + 3;
                targetY = (((Camera.cameraTarget.worldY <= GameLevel.cameraY ? Camera.cameraTarget.worldY : GameLevel.cameraY) >> 10) - spriteSheets[14].heightOf(0) + 24 - (viewTop >> 10))
                        * (spriteSheets[48].heightOf(15) - 6) / (5 * (screenHeight - (spriteSheets[62].heightOf(0) + spriteSheets[62].heightOf(1))) / 2);
            } else {
                targetX = ((Camera.cameraTarget.worldX >> 10) - 64) * (spriteSheets[48].widthOf(15) - 6) / ((GameLevel.worldWidth >> 10) - 128) + 3 + 3;
                targetY = ((Camera.cameraTarget.worldY >> 10) + 24 - (viewTop >> 10)) * (spriteSheets[48].heightOf(15) - 6)
                        / (5 * (screenHeight - (spriteSheets[62].heightOf(0) + spriteSheets[62].heightOf(1))) / 2);
            }

            g.setColor(16776960);

            for (int row = 0; row <= 2; ++row) {
                g.drawLine(targetX - 2 + row, mapTop + targetY - row, targetX + 2 - row, mapTop + targetY - row);
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        int healthFrame;
        // Picks the health frame by share of Camera.cameraW: full gives 7, above 59% gives 8,
        // above 39% gives 9, above 19% gives 10, and anything less gives 11. Example: 45 of 100
        // gives 9.
        if (Camera.health == Camera.cameraW) {
            healthFrame = 7;
        } else if (Camera.health * 100 / Camera.cameraW > 59) {
            healthFrame = 8;
        } else if (Camera.health * 100 / Camera.cameraW > 39) {
            healthFrame = 9;
        } else if (Camera.health * 100 / Camera.cameraW > 19) {
            healthFrame = 10;
        } else {
            healthFrame = 11;
        }
        int healthX = screenWidth - spriteSheets[48].widthOf(healthFrame) - spriteSheets[48].widthOf(12) - 6;
        int healthY = screenHeight - (spriteSheets[62].heightOf(0) + spriteSheets[62].heightOf(1)) - spriteSheets[48].heightOf(healthFrame) - 3;
        spriteSheets[48].drawFrame(g, healthFrame, healthX, healthY, 0);
        // The dark part of the bar shrinks as GameLevel.remaining falls. With viewWidth 100 the
        // scale is 110, so remaining 55 darkens half of it, and 0 or less darkens none of it.
        if (GameLevel.showBar && Effect.radarTarget.attrs[2] == 1) {
            int barW = spriteSheets[48].widthOf(17);
            int barH = spriteSheets[48].heightOf(17);
            int barX = screenWidth - barW - 3;
            int barY = healthY - barW - barH;
            spriteSheets[48].drawFrame(g, 17, barX, barY, 0);
            g.setColor(16777215);
            g.fillRect(barX + 3, barY + 3, barW - 6, barH - 6);
            g.setColor(1776411);
            g.fillRect(barX + 3, barY + 3, barW - 6,
                    barH - 6 - (barH - 6) * (11 * GameLevel.viewWidth / 10 - (GameLevel.remaining <= 0 ? 0 : GameLevel.remaining)) / (GameLevel.viewWidth * 11 / 10));
        }

        // The side gauges are skipped in modes 3, 4 and 6.
        if (4 != GameLevel.gameMode && 6 != GameLevel.gameMode && 3 != GameLevel.gameMode) {
            spriteSheets[48].drawFrame(g, 12, healthX - spriteSheets[48].widthOf(12) - 3, healthY, 0);
            int leftX = healthX - spriteSheets[48].widthOf(12) - 3;
            int leftGaugeH = spriteSheets[48].heightOf(12);
            int leftFill;
            int leftFrame;
            if (Camera.boostMode) {
                // The clip below shows only the bottom leftFill pixels: a 30-pixel gauge with
                // gaugeLevels[0] at 20 shows 30 * 40 / 60 = 20 pixels. Boost mode reads levels 0
                // and 1 out of 60 with frame 13, otherwise levels 2 and 3 out of 70 with frame 14.
                leftFill = leftGaugeH * (60 - Camera.gaugeLevels[0]) / 60;
                leftFrame = 13;
            } else {
                leftFill = leftGaugeH * (70 - Camera.gaugeLevels[2]) / 70;
                leftFrame = 14;
            }

            g.setClip(leftX, healthY + spriteSheets[48].heightOf(12) - leftFill, spriteSheets[48].widthOf(12), leftFill);
            spriteSheets[48].drawFrame(g, leftFrame, healthX - spriteSheets[48].widthOf(13) - 3, healthY, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            int rightX = healthX + spriteSheets[48].widthOf(healthFrame) + 3;
            spriteSheets[48].drawFrame(g, 12, rightX, healthY, 0);
            int rightGaugeH = spriteSheets[48].heightOf(12);
            int rightFill;
            int rightFrame;
            if (Camera.boostMode) {
                rightFill = rightGaugeH * (60 - Camera.gaugeLevels[1]) / 60;
                rightFrame = 13;
            } else {
                rightFill = rightGaugeH * (70 - Camera.gaugeLevels[3]) / 70;
                rightFrame = 14;
            }

            g.setClip(rightX, healthY + spriteSheets[48].heightOf(12) - rightFill, spriteSheets[48].widthOf(12), rightFill);
            spriteSheets[48].drawFrame(g, rightFrame, rightX, healthY, 0);
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        // The timer is shown one font height below the top, in units of 15 ticks and never below
        // 0.
        if (GameLevel.showBar && GameLevel.showTimer) {
            TextRenderer.drawText(g, " " + (0 >= GameLevel.timerValue / 15 ? 0 : GameLevel.timerValue / 15), screenWidth / 2, TextRenderer.fontHeight, 1);
        }

        // groundY is the play-area height, 16 pixels more when the minimap is enabled; it is the
        // low end of the range the progress track maps.
        int groundY = screenHeight - (spriteSheets[62].heightOf(0) + spriteSheets[62].heightOf(1));
        if (GameLevel.minimapEnabled) {
            groundY = screenHeight - (spriteSheets[62].heightOf(0) + spriteSheets[62].heightOf(1)) + 16;
        }

        g.setColor(1966065);

        // vertical progress bar on the left edge
        int progress;
        // progress is the marker's height above the bottom of the track. It is the camera's
        // distance from the bottom of the world less groundY, scaled to the track height minus the
        // marker's height. A paused level puts the marker at the top.
        if (GameLevel.levelPaused) {
            progress = screenHeight - spriteSheets[48].heightOf(1) - (spriteSheets[48].heightOf(15) - 6) - 6 - 64
                    - (spriteSheets[62].heightOf(0) + spriteSheets[62].heightOf(1)) - spriteSheets[48].heightOf(22);
        } else {
            progress = ((GameLevel.worldHeight - GameLevel.cameraY >> 10) - groundY) * (screenHeight - spriteSheets[48].heightOf(1) - (spriteSheets[48].heightOf(15) - 6) - 6 - 64
                    - (spriteSheets[62].heightOf(0) + spriteSheets[62].heightOf(1)) - spriteSheets[48].heightOf(22)) / ((GameLevel.worldHeight >> 10) - groundY);
        }

        // Tiles frame 20 down the track from the height of frame 1 plus 48. One more tile is drawn
        // flush with the track bottom to cover any remainder, and frames 18 and 19 cap the two
        // ends.
        for (int k = 0; k < (screenHeight - spriteSheets[48].heightOf(1) - (spriteSheets[48].heightOf(15) - 6) - 6 - 64
                - (spriteSheets[62].heightOf(0) + spriteSheets[62].heightOf(1))) / spriteSheets[48].heightOf(20); k++) {
            spriteSheets[48].drawFrame(g, 20, 3, spriteSheets[48].heightOf(1) + 48 + k * spriteSheets[48].heightOf(20), 0);
        }
        spriteSheets[48].drawFrame(g, 20, 3,
                spriteSheets[48].heightOf(1) + 48
                + (screenHeight - spriteSheets[48].heightOf(1) - (spriteSheets[48].heightOf(15) - 6) - 6 - 64 - (spriteSheets[62].heightOf(0) + spriteSheets[62].heightOf(1)))
                - spriteSheets[48].heightOf(20), 0);
        spriteSheets[48].drawFrame(g, 18, 3, spriteSheets[48].heightOf(1) + 48, 0);
        spriteSheets[48].drawFrame(g, 19, 3,
                spriteSheets[48].heightOf(1) + 48
                + (screenHeight - spriteSheets[48].heightOf(1) - (spriteSheets[48].heightOf(15) - 6) - 6 - 64 - (spriteSheets[62].heightOf(0) + spriteSheets[62].heightOf(1))), 0);

        // Each objectTable entry gets a frame 21 marker on the same scale, measured over the full
        // track height.
        for (int k = 0; k < GameLevel.objectTotal; k++) {
            int offset = ((GameLevel.worldHeight - GameLevel.objectTable[k] >> 10) - groundY)
                    * (screenHeight - spriteSheets[48].heightOf(1) - (spriteSheets[48].heightOf(15) - 6) - 6 - 64 - (spriteSheets[62].heightOf(0) + spriteSheets[62].heightOf(1)))
                    / ((GameLevel.worldHeight >> 10) - groundY);
            int markY = spriteSheets[48].heightOf(1) + 48
                    + (screenHeight - spriteSheets[48].heightOf(1) - (spriteSheets[48].heightOf(15) - 6) - 6 - 64 - (spriteSheets[62].heightOf(0) + spriteSheets[62].heightOf(1))) - offset;
            spriteSheets[48].drawFrame(g, 21, 3, markY, 0);
        }

        int markerY = spriteSheets[48].heightOf(1) + 48
                + (screenHeight - spriteSheets[48].heightOf(1) - (spriteSheets[48].heightOf(15) - 6) - 6 - 64 - (spriteSheets[62].heightOf(0) + spriteSheets[62].heightOf(1))) - progress;
        spriteSheets[48].drawFrame(g, 22, 3, markerY, 0);

        // The message blinks five paints on and five off, is hidden in mode 4, and sits one font
        // height from the top, or two when the minimap is enabled.
        if (flashTimer > 0) {
            --flashTimer;
            int h = TextRenderer.fontHeight;
            if (GameLevel.minimapEnabled) {
                h = 2 * TextRenderer.fontHeight;
            }

            if (flashTimer % 10 >= 5 && 4 != GameLevel.gameMode) {
                int lines = TextRenderer.countLines(flashMessage, screenWidth - 32);
                TextRenderer.drawBox(g, flashMessage, 16, h, screenWidth - 32, h + lines * TextRenderer.fontHeight, 0, 3);
            }
        }

        if (showTip) {
            GameScreens.paintCornerArrows(g, 0, 18);
        }

    }

    /**
     * Opens the mission text panel in state 56 for text textId and saves all three arguments for a
     * replay; outside mode 6 the player is reset first. Pages come from the text box: 11 lines at
     * 4 per page gives 2 full pages plus a remainder, so pageCount is 3.
     */
    static void startMission(int textId, int mapId, int flags) {
        setNextState(56);
        missionSeed = textId;
        missionSeedB = mapId;
        missionSeedC = flags;
        missionDone = false;
        if (GameLevel.gameMode != 6) {
            GameLevel.player.attrs[0] = 0;
            if (Camera.cameraMode == 0) {
                GameLevel.player.setFrame(0);
            }
            GameLevel.player.effectA.shieldFx((short) 16);
            GameLevel.player.effectB.shieldFx((short) 16);
            GameLevel.player.resetPose();
        }
        phaseIndex = 0;
        missionFlags = flags;
        phaseTimer = 0;

        // flag 1 skips the slide-in
        if ((missionFlags & 0x1) != 0) {
            phaseTimer = 6;
            phaseIndex = 1;
        }

        radarX = textId;
        blinkFlag = 1;
        TextRenderer.setFontFace(1);
        radarOffset = (screenWidth - screenWidth) / 2;
        radarW = spriteSheets[46].frameW[0][2] - 4;
        radarHeight = spriteSheets[46].frameH[0][2] - 4;
        radarY = spriteSheets[46].frameX[0][2] + 2;
        radarH = spriteSheets[46].frameY[0][2] + 2;
        pageHeight = radarHeight / TextRenderer.fontHeight;
        int lineCount;
        pageCount = (lineCount = TextRenderer.countLines(textId, radarW)) / pageHeight;
        if (lineCount % pageHeight > 0) {
            ++pageCount;
        }

        pageIndex = 0;
    }

    // each effect uses 9 shorts: font face, font size, x, y, dx, dy, life, wait, unused
    static void spawnEffect(short[] frames, int x, int y) {
        // With all 16 slots in use, the oldest effect is dropped so the new one can be appended.
        if (effectCount == 16) {
            removeEffect(0);
        }

        int idx = effectCount * 9;
        ++effectCount;
        short[][] eff = effectFrames;
        eff[idx / 9] = frames;
        TextRenderer.setFontFace(0);
        int life = 20;
        // Near the top, life is y / 2 instead of 20, so effects spawned higher live shorter: y 30
        // gives 15. A negative y gives a negative life, and the effect is removed on its first
        // update.
        if (y - 40 < 0) {
            life = -y / -2;
        }

        short[] effArray = effectFlags;
        effArray[idx] = 0;
        effArray[idx + 1] = 0;
        effArray[idx + 2] = (short) x;
        effArray[idx + 3] = (short) y;
        effArray[idx + 4] = 0;
        // The effect moves straight up by 2 pixels per update.
        effArray[idx + 5] = -2;
        effArray[idx + 6] = (short) life;
        // If another visible effect covers this y, the new one waits (flag 1) until updateEffects
        // finds the spot free.
        if (isSpotOccupied(effectCount - 1, y)) {
            effArray[idx + 7] = 1;
        } else {
            effArray[idx + 7] = 0;
        }

        effArray[idx + 8] = 0;
    }

    /**
     * Draws each effect that is not waiting at its world position converted to screen pixels,
     * shifting x so the text stays inside the screen width.
     */
    static void paintEffectsList(Graphics g) {
        for (int i = 0; i < effectCount; ++i) {
            int base = i * 9;

            if (effectFlags[base + 7] <= 0) {
                TextRenderer.setFontFace(effectFlags[base]);
                TextRenderer.setFontSize(effectFlags[base + 1]);
                int textHeight = TextRenderer.wrapLineCount(effectFrames[i], screenWidth) * TextRenderer.fontHeight;
                g.setClip(0, 0, screenWidth, screenHeight);
                int x = effectFlags[base + 2] - (GameLevel.cameraX >> 10);
                int y = effectFlags[base + 3] - (GameLevel.cameraY >> 10);

                if (x < 0) {
                    x = 0;
                } else if (x + TextRenderer.measureWidth(effectFrames[i]) > screenWidth) {
                    x = (short) (screenWidth - TextRenderer.measureWidth(effectFrames[i]));
                }

                TextRenderer.drawWrapped(g, effectFrames[i], x, y, screenWidth, textHeight, 6);
            }
        }
    }

    /**
     * True when another effect that is not waiting has its top within one font height above y;
     * skip excludes the caller's own entry. Example: with a 12-pixel font, an effect at 100 blocks
     * y 100 to 112.
     */
    private static boolean isSpotOccupied(int skip, int y) {
        for (int i = 0; i < effectCount; i++) {
            int base = i * 9;
            if (i != skip && effectFlags[base + 7] <= 0) {
                short top = effectFlags[base + 3];
                if (top <= y && y <= top + TextRenderer.fontHeight) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Waiting effects count down only while their spot is free. Others move by dx and dy, lose one
     * life, and are removed once life drops below 0: a life of 20 moves 21 times, rising 42
     * pixels.
     */
    static void updateEffects() {
        for (int i = 0; i < effectCount; i++) {
            int base = i * 9;
            short[] effArray = effectFlags;
            if (effArray[base + 7] > 0) {
                if (!isSpotOccupied(i, effectFlags[base + 3])) {
                    --effectFlags[base + 7];
                }
            } else {
                short dx = effArray[base + 4];
                short dy = effArray[base + 5];
                effArray[base + 2] += dx;
                effArray[base + 3] += dy;
                TextRenderer.setFontFace(effectFlags[base]);
                effectFlags[base + 6]--;
                if (effectFlags[base + 6] < 0) {
                    // removeEffect shifts the later entries down, so slot i is visited again for
                    // the entry moved into it.
                    removeEffect(i--);
                }
            }
        }
    }

    /**
     * Closes the gap at idx by moving every later 9-short record and text reference down one slot,
     * which keeps the two arrays aligned by index.
     */
    private static void removeEffect(int idx) {
        if (effectCount > 0) {
            for (int j = 9 * (idx + 1); j < 9 * effectCount; ++j) {
                short[] effArray = effectFlags;
                short value = effArray[j];
                effArray[j - 9] = value;
            }

            short[][] eff = effectFrames;

            for (int k = idx + 1; k < effectCount; ++k) {
                short[] frames = eff[k];
                eff[k - 1] = frames;
            }

            --effectCount;
        }
    }

    static {
        int[] flagsA = {0, 3, 7};
        int[] flagsB = {0, 6, 15, 17, 20, 37, 40, 53, 63};
        int[] flagsC = {0, 1, 2, 3, 4, 5, 6, 7, 8, 12, 13, 16, 17, 21, 24, 28, 32, 38, 42,
                43, 47, 48, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 62, 63};
        int[] flagsD = {0, 7};
        int[] flagsE = {0, 1, 2, 3, 4};
        int[] flagsF = {0, 6, 12, 15, 21, 27, 30};
        // Input state starts empty, and the combo sequence is active from the start.
        keyBits = 0L;
        keysPending = 0L;
        keysPrev = 0L;
        keysFresh = 0L;
        keysReleased = 0L;
        keysSeen = 0L;
        lastInputMillis = 0L;
        restartTimer = 0;
        comboEnabled = true;
        // Row i of keyTable maps to bit i of the masks. Rows 0 to 18 list one key code each, with
        // some codes in two rows, and rows 19 to 63 hold 0, which keyPressed skips.
        keyTable = new int[][]{{'0'}, {'e'}, {'r'}, {'t'}, {'d'}, {'f'}, {'g'}, {'x'}, {'c'}, {'v'}, {'y'}, {'s'}, {-5}, {-8},
                {'f'}, {'d'}, {'g'}, {'r'}, {'c'}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
                {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
                {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};
        pointerX = 0;
        pointerY = 0;
        pointerAction = 0;
        fixedStep = true;
        lastMillis = 0L;
        // Starts with only the running bit set; the constructor adds 0x4.
        stateFlags = 1;
        frameAccumulator = 0L;
        // Default size until the constructor reads the real canvas size.
        screenWidth = 240;
        screenHeight = 400;
        sizeLock = new Object();
        sineTable = new short[]{1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829,
                809, 788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241,
                207, 173, 139, 104, 69, 34, 0};
        short[] offsetsA = {-4, 1};
        short[] offsetsB = {-4, 0};
        pauseAllowed = false;
        tutorialShown = false;
        hudHidden = false;
        isPaused = false;
        flashUnused = 0;
        showMinimap = false;
        hasCheckpoint = false;
        retryRequested = false;
        overlayImage = null;
        flashTimer = 0;
        int[] sinSteps = {0, 2588, 5000, 7071, 8660, 9659, 10000};
        effectCount = 0;
        // Room for 16 effects of 9 shorts each.
        effectFlags = new short[144];
        effectFrames = new short[16][];
    }
}

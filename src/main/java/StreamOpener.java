/*
 * Runs the game's canvas, main loop, input and in-game overlays, all held in static fields that
 * other classes read and write. Key events become bit masks, with one bit per KEY_MAP row. The
 * loop thread snapshots those masks once per frame, steps a numeric state machine in updateGame,
 * applies any requested state change, and then draws through renderFrame. setState only records
 * the next state, and applySceneChange switches to it at the end of the update, so each state's
 * entry work runs once between two frames. Also here are the integer trig helpers, the radar and
 * HUD drawing, the glitch effect, the sliding briefing panel and a small pool of rising floating
 * texts.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * There is one canvas, and the constructor stores it in instance. Nearly all behaviour is static,
 * so callers reach input, screen size and state through the class rather than through an object.
 */
public final class StreamOpener extends GameCanvas implements Runnable {
    // 0 = portrait, 1 = landscape
    public static int orientation;
    /**
     * Bit i is set while a key listed in KEY_MAP row i is down. keyPressed sets it and keyUp
     * clears it.
     */
    public static long keysHeld;
    /**
     * Collects presses that arrive between frames. run() copies it into framePressed and then
     * clears it, so a press is seen in exactly one update.
     */
    private static long keysPressed;
    /**
     * Holds the presses for the frame being updated. isPressed reads it, and run() zeroes it after
     * updateGame.
     */
    private static long framePressed;
    /**
     * Number of KEY_MAP rows, set by initInput. It bounds the double-press scan in run().
     */
    private static int keyCount;
    /**
     * Per-row frame number of the last counted press. It is reset to 0 after a double press so
     * that a third quick press starts a new pair.
     */
    private static long[] lastPressFrame;
    /**
     * Rows pressed twice within 15 frames during this frame. It is cleared at the end of every
     * loop pass.
     */
    private static long doublePressed;
    private static long keysReleased;
    /**
     * Receives the held bits whenever a new press arrives or 300 ms have passed since the last
     * copy. This gives held keys a repeat pulse, and it is cleared after each update.
     */
    private static long keysRepeated;
    private static long lastRepeatTime;
    /**
     * While positive, run() wipes the key masks every frame and counts this down. When it reaches
     * zero, run() calls resetInput.
     */
    private static int inputBlockFrames;
    /**
     * Rolling decimal number built from the row index (0 to 9) of each key press. keyPressed
     * compares it with two fixed values.
     */
    private static int cheatCode;
    /**
     * Equals 10 to the power 8 after initInput, so taking cheatCode modulo it keeps only the last
     * eight digits typed.
     */
    private static int cheatModulus;
    private static boolean cheatEnabled;
    /**
     * The row index is the bit position in every key mask, and there are exactly 64 rows to match
     * the bits of a long. Some key codes appear in more than one row, so one key can set several
     * bits at once.
     */
    private static final int[][] KEY_MAP;
    /**
     * Bit 1 and bit 2 are set by keyPressed when the rolling digit sequence matches one of its two
     * values. Nothing here clears them except initInput.
     */
    private static int cheatFlags;
    public static int pointerX;
    public static int pointerY;
    /**
     * 0 means no pointer, 1 pressed, 2 dragged and 3 released. run() turns 3 back into 0 after one
     * frame, and a release is also what resumes the game from the pause screen.
     */
    public static int pointerState;
    public static StreamOpener instance;
    /**
     * When true, run() sleeps so that each frame takes at least 65 ms.
     */
    private static boolean limitFrameRate;
    private static long currentTime;
    /**
     * Time of the previous frame. run() and elapsedMillis share it, so calling elapsedMillis also
     * resets the frame delta.
     */
    private static long lastTime;
    /**
     * Bit 1 keeps the loop running, bit 2 means paused, bit 4 allows pausing, and with bit 8 set
     * run() waits until bit 2 is set. It starts at 1, and the constructor adds 4.
     */
    private static int runFlags;
    private static Graphics screenGraphics;
    /**
     * Sums frame deltas and drops back to 0 once it reaches 1000 ms.
     */
    private static long secondAccumulator;
    public static Random random;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * resize updates the screen size inside this lock and notifies all waiters, so another thread
     * can wait here for a size change.
     */
    public static Object sizeLock;
    /**
     * When positive and pausing is allowed, a frame gap longer than this many milliseconds pauses
     * the game, which catches the app coming back from a long stall.
     */
    public static short autoPauseDelay;
    /**
     * Index i holds the cosine of 2*i degrees, so the 46 entries cover 0 to 90 degrees inclusive.
     */
    private static final short[] COS_TABLE;
    public static acecombat midlet;
    public static SpriteSheet[] sprites;
    public static Counter primaryCounter;
    public static Counter secondaryCounter;
    public static Counter thirdCounter;
    /**
     * Incremented once per loop pass, including paused passes. It is the clock for double-press
     * detection.
     */
    public static int frameCount;
    public static int state;
    /**
     * Target written by setState. applySceneChange copies it into state at the end of updateGame
     * and runs that state's entry action.
     */
    private static int nextState;
    public static int sharedInt0;
    public static int sharedInt1;
    public static int sharedInt2;
    public static int sharedInt3;
    public static int sharedInt4;
    public static int sharedInt5;
    public static int sharedInt6;
    public static int sharedInt7;
    public static int sharedInt8;
    public static int sharedInt9;
    public static int sharedInt10;
    public static int sharedInt11;
    public static int sharedInt12;
    public static int sharedInt13;
    public static int sharedInt14;
    public static int sharedInt15;
    public static int sharedInt16;
    public static int sharedInt17;
    public static int sharedInt18;
    public static boolean sharedFlag0;
    public static byte sharedByte;
    public static boolean sharedFlag1;
    public static int sharedInt19;
    public static int sharedInt20;
    public static int sharedInt21;
    public static int sharedInt22;
    public static int sharedInt23;
    public static int sharedInt24;
    public static int sharedInt25;
    public static int sharedInt26;
    static boolean sharedFlag2;
    public static int sharedInt27;
    public static int sharedInt28;
    public static int sharedInt29;
    public static int sharedInt30;
    public static int sharedInt31;
    public static boolean sharedFlag3;
    public static boolean sharedFlag4;
    static int sharedInt32;
    /**
     * Frame countdown used by states 115 and 116 before they move on. Mission resources are
     * released when it reaches 2.
     */
    static int transitionDelay;
    /**
     * Cleared while the briefing panel is drawn over the world.
     */
    static boolean hudPending;
    static boolean sharedFlag5;
    static boolean debugKeys;
    /**
     * Set by a debug key during a briefing. When the panel finishes sliding out, the next entry is
     * selected and the same briefing is shown again.
     */
    private static boolean skipToNextEntry;
    /**
     * These three fields keep the last showBriefing arguments so that the briefing can be replayed
     * after a debug skip.
     */
    private static int lastBriefingText;
    private static int lastBriefingArg;
    private static int lastBriefingFlags;
    /**
     * Translucent backing for the radar. buildOverlayImage creates it once, and both HUD layouts
     * draw it.
     */
    private static Image radarImage;
    /**
     * Frames left for the flashing message. drawMainHud decrements it, so it only runs down while
     * the main HUD is being drawn.
     */
    static int messageTimer;
    static int messageTextId;
    /**
     * Causes the HUD to draw the button prompt. It turns on when the briefing finishes sliding in
     * and off when it starts sliding out.
     */
    static boolean showPrompt;
    static boolean briefingDone;
    /**
     * There are 30 rows, each read as [life, y, x, length, segments, -, branches]. Rows 0 to 5 are
     * main lines. The branches of main row i use rows 6 + 4i to 9 + 4i, so row 5 with 4 branches
     * reaches row 29, the last one.
     */
    static int[][] glitchLines;
    /**
     * Phase 0 slides the panel in, phase 1 shows pages and phase 2 slides it out.
     */
    private static int briefingPhase;
    /**
     * Counts 0 to 7 in steps of screenWidth/7. It rises while sliding in and falls while sliding
     * out.
     */
    private static int briefingSlide;
    private static int briefingTextId;
    private static int briefingIcon;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    /**
     * showBriefing sets it to (screenWidth - screenWidth) / 2, which is zero, so the panel is
     * placed flush with the screen edge.
     */
    private static int briefingOffset;
    private static int briefingFlags;
    private static int pageCount;
    /**
     * Text lines that fit in the panel's text area. The page drawn starts at line currentPage *
     * linesPerPage.
     */
    private static int linesPerPage;
    private static int currentPage;
    /**
     * Frames left before the next page is shown. A confirm press sets it to 7, and the page turns
     * when it reaches 1.
     */
    private static int pageDelay;
    /**
     * Set on every briefing update and cleared only when the page is idle and the world is not
     * animating. renderFrame uses it to decide whether to draw the world a second time.
     */
    private static boolean redrawBriefing;
    /**
     * Number of live floating texts, from 0 to 16. Slots 0 to count-1 are always packed with no
     * gaps.
     */
    static int floatingTextCount;
    // Each floating text uses 9 shorts: font, color, x, y, dx, dy, life, wait, spare
    private static short[] floatingTextData;
    /**
     * Character data for each slot, kept parallel to floatingTextData. removeFloatingText shifts
     * both together.
     */
    private static short[][] floatingTexts;

    static {
        int[] stepTable = {0, 3, 7};
        int[] offsetTable = {0, 6, 15, 17, 20, 35, 38, 51, 61};
        int[] indexTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 12, 13, 16, 17, 21, 24, 30, 36, 40, 41, 45, 46, 48, 49, 50, 51,
                52, 53, 54, 55, 56, 57, 60, 61};
        int[] pairTable = {0, 7};
        int[] sequenceTable = {0, 1, 2, 3, 4};
        int[] spacingTable = {0, 6, 12, 15, 21, 27, 30};
        // Every input mask starts at zero, so nothing reads as pressed before the first event.
        keysHeld = 0L;
        keysPressed = 0L;
        framePressed = 0L;
        doublePressed = 0L;
        keysReleased = 0L;
        keysRepeated = 0L;
        lastRepeatTime = 0L;
        inputBlockFrames = 0;
        // The digit collector in keyPressed runs only while this is true.
        cheatEnabled = true;
        KEY_MAP = new int[][]{{48}, {101}, {114}, {116}, {100}, {102}, {103}, {120}, {99}, {118}, {121}, {115}, {-5},
                {-8}, {102}, {100}, {103}, {114}, {99}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
                {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
                {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};
        pointerX = 0;
        pointerY = 0;
        pointerState = 0;
        limitFrameRate = true;
        lastTime = 0L;
        runFlags = 1;
        screenGraphics = null;
        secondAccumulator = 0L;
        // Placeholder size until the constructor reads the real canvas size.
        screenWidth = 240;
        screenHeight = 400;
        sizeLock = new Object();
        // Cosine in steps of 2 degrees, scaled by 1000
        COS_TABLE = new short[]{1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848,
                829, 809, 788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309,
                275, 241, 207, 173, 139, 104, 69, 34, 0};
        short[] offsetA = {-4, 1};
        short[] offsetB = {-4, 0};
        sharedFlag0 = false;
        sharedFlag2 = false;
        sharedFlag3 = false;
        sharedFlag4 = false;
        sharedInt32 = 0;
        sharedFlag5 = false;
        debugKeys = false;
        skipToNextEntry = false;
        radarImage = null;
        messageTimer = 0;
        int[] sineTable15 = {0, 2588, 5000, 7071, 8660, 9659, 10000};
        floatingTextCount = 0;
        // 16 slots of 9 shorts each makes 144 entries, and floatingTexts holds the 16 matching
        // character arrays.
        floatingTextData = new short[144];
        floatingTexts = new short[16][];
    }

    // Bit i is set when row i of KEY_MAP contains the key code
    private static long keyMask(int keyCode) {
        long mask = 0L;
        // Scans all 64 rows, so a code listed in several rows yields several bits. For example,
        // 102 sits in rows 5 and 14 and gives (1<<5)|(1<<14) = 16416. A code found in no row
        // yields 0.
        for (int i = 0; i < KEY_MAP.length; i++) {
            for (int j = 0; j < KEY_MAP[i].length; j++) {
                if (KEY_MAP[i][j] == keyCode) {
                    mask |= 1L << i;
                }
            }
        }
        return mask;
    }

    /**
     * Keys that are not in KEY_MAP are ignored. A mapped key stops reading as held and is recorded
     * as released.
     */
    private static void keyUp(int keyCode) {
        long mask;
        if ((mask = keyMask(keyCode)) == 0L) {
            return;
        }
        keysHeld &= ~mask;
        keysReleased |= mask;
    }

    public final void keyPressed(int keyCode) {
        // Key code 524288 is in no KEY_MAP row and returns here
        if (keyCode == 524288L) {
            return;
        }
        int code = keyCode;
        long mask;
        // Key code 0 is rejected here, so the zero-filled KEY_MAP rows can never be set by a
        // press.
        if (keyCode != 0 && (mask = keyMask(code)) != 0L) {
            if (cheatEnabled) {
                // Only rows 0 to 9 count as digits, and the row index becomes the digit. If
                // cheatCode is 1234 and the key sits in row 5, the result is 12345. The break only
                // leaves the inner loop, so a key listed in two digit rows appends two digits.
                for (int i = 0; i < 10; i++) {
                    for (int j = 0; j < KEY_MAP[i].length; j++) {
                        if (KEY_MAP[i][j] == code) {
                            cheatCode = cheatCode * 10 + i; // append digit to cheat code
                            break;
                        }
                    }
                }
                cheatCode %= cheatModulus; // keep the last 8 digits
                // A match sets one cheatFlags bit and restarts the sequence from 0. Any other
                // value keeps collecting.
                switch (cheatCode) {
                    case 61363848:
                        cheatFlags |= 2;
                        cheatCode = 0;
                        break;
                    case 84836316:
                        cheatFlags |= 1;
                        cheatCode = 0;
                        break;
                    default:
                        break;
                }
            }
            // The press is still recorded as normal input after the digit check, so typing a
            // sequence does not swallow those key presses.
            keysHeld |= mask;
            keysPressed |= mask;
        }
    }

    public final void keyReleased(int keyCode) {
        keyUp(keyCode);
    }

    /**
     * The three pointer callbacks only record the latest position and phase. Game code polls
     * pointerX, pointerY and pointerState rather than reacting to the events.
     */
    protected final void pointerPressed(int x, int y) {
        pointerState = 1;
        pointerX = x;
        pointerY = y;
    }

    protected final void pointerReleased(int x, int y) {
        pointerState = 3;
        pointerX = x;
        pointerY = y;
    }

    protected final void pointerDragged(int x, int y) {
        pointerState = 2;
        pointerX = x;
        pointerY = y;
    }

    private static void initInput() {
        // Must run before the loop starts, because run() indexes lastPressFrame by every row up to
        // keyCount.
        lastPressFrame = new long[keyCount = KEY_MAP.length];
        cheatModulus = 1;
        cheatFlags = 0;
        cheatCode = 0;
        // Eight multiplications by 10 give cheatModulus = 100000000.
        for (int i = 0; i < 8; i++) {
            cheatModulus *= 10;
        }
    }

    /**
     * Drops every key and pointer state at once. Moving lastRepeatTime to now holds back the 300
     * ms repeat pulse, so a key still down after a reset does not repeat straight away.
     */
    public static void resetInput() {
        keysPressed = 0L;
        framePressed = 0L;
        keysReleased = 0L;
        keysHeld = 0L;
        keysRepeated = 0L;
        lastRepeatTime = System.currentTimeMillis();
        pointerState = 0;
    }

    /**
     * Lets game code fake a press or a hold. Both helpers take one mask per orientation, and only
     * the mask for the current orientation is applied.
     */
    public static void injectPressed(long portraitMask, long landscapeMask) {
        if (orientation == 1) {
            keysPressed |= landscapeMask;
            return;
        }
        keysPressed |= portraitMask;
    }

    public static void injectHeld(long portraitMask, long landscapeMask) {
        if (orientation == 1) {
            keysHeld |= landscapeMask;
            return;
        }
        keysHeld |= portraitMask;
    }

    /**
     * Reads framePressed, so it is true only during the single update after the press. Each query
     * passes separate portrait and landscape masks because the two layouts can use different keys
     * for the same action.
     */
    public static boolean isPressed(long portraitMask, long landscapeMask) {
        if (orientation == 1) {
            if ((framePressed & landscapeMask) != 0L) return true;
            else return false;
        }
        if ((framePressed & portraitMask) != 0L) return true;
        else return false;
    }

    /**
     * Reads keysHeld, so it stays true on every frame for as long as a key is down.
     */
    public static boolean isHeld(long portraitMask, long landscapeMask) {
        if (orientation == 1) {
            if ((keysHeld & landscapeMask) != 0L) return true;
            else return false;
        }
        if ((keysHeld & portraitMask) != 0L) return true;
        else return false;
    }

    /**
     * True on the frames where run() copied the held keys into keysRepeated, that is, when a new
     * press arrives or every 300 ms.
     */
    public static boolean isRepeated(long portraitMask, long landscapeMask) {
        if (orientation == 1) {
            if ((keysRepeated & landscapeMask) != 0L) return true;
            else return false;
        }
        if ((keysRepeated & portraitMask) != 0L) return true;
        else return false;
    }

    protected StreamOpener() {super(false);}

    /**
     * The order of these steps matters. Renderer is set up first. Full-screen mode is switched on
     * before the size is read, because it changes the canvas size. resize then sets the
     * orientation before input begins, and elapsedMillis primes lastTime. Setting bit 4 makes the
     * game pausable, so runFlags is 5 when the thread starts.
     */
    public StreamOpener(acecombat owner) {
        super(false);
        midlet = owner;
        instance = this;
        Renderer.init();
        random = new Random();
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        resize(screenWidth, screenHeight);
        screenGraphics = getGraphics();
        initInput();
        elapsedMillis();
        runFlags |= 4;
    }

    /**
     * Returns the milliseconds since the previous call and moves lastTime forward. lastTime starts
     * at 0, so the first call returns the whole clock value, which is why the constructor calls it
     * once and discards the result.
     */
    public static long elapsedMillis() {
        long elapsed = (currentTime = System.currentTimeMillis()) - lastTime;
        lastTime = currentTime;
        return elapsed;
    }

    /**
     * Stops the loop and sound, then asks the platform to destroy the MIDlet. Any exception on the
     * way is swallowed, so exiting never throws.
     */
    public static void exitApp() {
        try {
            stopGame();
            midlet.notifyDestroyed();
        } catch (Exception localException) {}
    }

    /**
     * The name is made absolute, so "map.bin" becomes "/map.bin", and it is looked up through the
     * owning MIDlet class, which is loaded by name. A missing resource becomes an IOException that
     * sneakyThrow rethrows without a throws clause, so callers get the checked exception without
     * declaring it.
     */
    public static DataInputStream openResource(String fileName) {
        try {
            String path = new StringBuffer().append("/").append(fileName).toString();
            InputStream stream;
            if ((stream = Class.forName("acecombat").getResourceAsStream(path)) == null) {
                throw new IOException(new StringBuffer().append("File not found: ").append(path).toString());
            }
            return new DataInputStream(stream);
        } catch (Throwable thrown) {
            throw StreamOpener.<RuntimeException>sneakyThrow(thrown);
        }
    }

    /**
     * Drawing takes the Graphics lock. The loading screen comes first, then the pause screen, and
     * otherwise the state decides what is drawn. Returning early on an exit request leaves the
     * previous frame on screen.
     */
    private static void renderFrame(Graphics g) {
        synchronized (g) {
            if (Renderer.isExitRequested()) {
                return;
            }
            if (Renderer.loadingState != 0) {
                Renderer.drawLoading(g);
            } else if ((runFlags & 2) == 2) {
                Renderer.drawPauseScreen(g);
            } else {
                switch (state) {
                    case 0:
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        break;
                    case 10:
                        GamePanel.drawLoadingScreen(g);
                        break;
                    case 11:
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(16777215);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        break;
                    case 20:
                        GamePanel.drawSplash(g);
                        break;
                    case 30:
                        GamePanel.drawIntro(g);
                        break;
                    case 40:
                        GamePanel.drawTitle(g);
                        break;
                    case 41:
                    case 51:
                    case 55:
                    case 80:
                    case 85:
                    case 95:
                        GamePanel.drawLoadingScreen(g);
                        break;
                    case 50:
                        GamePanel.drawMenu(g);
                        break;
                    case 52:
                        GamePanel.drawMissionSelect(g);
                        break;
                    // The panel is revealed through a clip that widens from the right edge. With
                    // width 240, slideStep is 34, so slide 3 gives clipX = 240 - 102 = 138 and a
                    // clip 102 px wide. In the page phase the clip covers the full width.
                    case 56: {    // briefing panel sliding over the world
                        Mission.drawWorld(g);
                        hudPending = false;
                        int slideStep = screenWidth / 7;
                        int clipX = screenWidth - briefingOffset - briefingSlide * slideStep;
                        if (briefingPhase == 1) {
                            clipX = briefingOffset;
                        }
                        if (redrawBriefing) {
                            Mission.drawWorld(g);
                        }
                        g.setClip(clipX, 0, screenWidth - briefingOffset - clipX, screenHeight);
                        int panelWidth = screenWidth;
                        sprites[44].drawFrame(g, 0, screenWidth - briefingOffset - panelWidth, 0, 0);
                        // An extra frame is drawn only while pages remain after the current one,
                        // and it marks that there is more to read.
                        if (currentPage < pageCount - 1) {
                            sprites[44].drawFrame(g, 2, screenWidth - briefingOffset - panelWidth, 0, 0);
                        }
                        if (briefingPhase == 1) {
                            if (briefingIcon != 0) {
                                sprites[47].drawFrame(g, briefingIcon - 1, sprites[44].partX[0][0],
                                        sprites[44].partY[0][0], 0);
                            }
                            Renderer.setFont(1);
                            Renderer.setFontColor(0);
                            Renderer.drawTextBlock(g, briefingTextId, textX, textY, textWidth, textHeight,
                                    currentPage * linesPerPage, 0);
                            Renderer.setFont(1);
                            Renderer.setFontColor(1);
                            // Text 272 is centred on part 1 of the panel, because the x and y
                            // given are the middle of that part and the anchor is 3.
                            Renderer.drawText(g, 272, sprites[44].partX[0][1] + sprites[44].partWidth[0][1] / 2,
                                    sprites[44].partY[0][1] + sprites[44].partHeight[0][1] / 2, 3);
                        }
                        g.setClip(0, 0, screenWidth, screenHeight);
                        break;
                    }
                    case 60:
                        GamePanel.drawLoadout(g);
                        break;
                    case 70:
                        GamePanel.drawHangar(g);
                        break;
                    case 90:
                        Mission.drawWorld(g);
                        break;
                    case 100:
                    case 110:
                    case 111:
                        GamePanel.drawLoadingScreen(g);
                        break;
                    case 104:
                        Mission.drawResults(g);
                        break;
                    case 105:
                        Mission.drawResultDetails(g);
                        break;
                    case 106:
                        Mission.drawInterlude(g);
                        break;
                    case 107:
                        Mission.drawEpilogue(g);
                        break;
                    case 108:
                        GamePanel.drawEnding(g);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Game loop, limited to one frame per 65 ms
    public final void run() {
        // Each pass of the loop runs the same steps in order: exit check, size check, pause
        // handling, throttling, input snapshot, update, clearing of the per-frame input, and then
        // drawing. Exceptions in the size and pause section are swallowed so that a failing pass
        // does not end the thread.
        while ((runFlags & 1) == 1) {
            frameCount++;
            try {
                if (Renderer.isExitRequested()) {
                    exitApp();
                    return;
                }
                int width = getWidth();
                int height = getHeight();
                // Polling the size as well as handling sizeChanged catches devices that resize
                // without calling back.
                if (screenWidth != width || screenHeight != height) {
                    resize(width, height);
                }
                // While paused, the loop sleeps 100 ms a pass and only redraws the pause screen. A
                // pointer release resumes the game, and the elapsedMillis calls stop the paused
                // time from counting as one huge frame delta.
                if ((runFlags & 2) == 2) {
                    Thread.sleep(100L);
                    if (pointerState == 3) {
                        if ((runFlags & 2) == 2) {
                            resetInput();
                            Renderer.onResume();
                            Renderer.restoreAfterPause();
                            runFlags = 1;
                            runFlags = 5;
                            elapsedMillis();
                        }
                        elapsedMillis();
                    }
                    renderFrame(screenGraphics);
                    instance.flushGraphics();
                    continue;
                }
            } catch (Exception localException) {}
            try {
                Thread.sleep(20L);
            } catch (Exception localException) {}
            currentTime = System.currentTimeMillis();
            // On the very first frame lastTime is still 0. Setting it to now makes the first delta
            // 0 rather than the whole clock value.
            if (lastTime == 0L) {
                lastTime = currentTime;
            }
            long delta = currentTime - lastTime;
            // A gap longer than autoPauseDelay means the app stalled or was in the background, so
            // it pauses instead of running a large catch-up step.
            if (autoPauseDelay > 0 && (runFlags & 4) == 4 && delta > autoPauseDelay) {
                pauseGame();
            }
            // Pads the frame to at least 65 ms. For example, a delta of 20 sleeps 45 ms. If the
            // sleep overran by 2 s or more, currentTime keeps its value from before the sleep, so
            // the stall is not added to this frame's delta.
            if (limitFrameRate && delta < 65L) {
                try {
                    Thread.sleep(65L - delta);
                } catch (Exception localException) {}
                long now;
                if ((now = System.currentTimeMillis()) - currentTime < 2000L) {
                    currentTime = now;
                }
                delta = currentTime - lastTime;
            }
            // Caps the update step at 4 s so that code scaling by delta cannot jump too far after
            // a stall.
            if (delta > 4000L) {
                delta = 4000L;
            }
            if ((secondAccumulator += delta) >= 1000L) {
                secondAccumulator = 0L;
            }
            if (keysPressed != 0L || System.currentTimeMillis() - lastRepeatTime > 300L) {
                keysRepeated |= keysHeld;
                lastRepeatTime = System.currentTimeMillis();
            }
            // Zeroing the masks every frame while blocked discards key presses made during
            // loading. The final resetInput also restarts the repeat timer.
            if (inputBlockFrames > 0) {
                inputBlockFrames--;
                keysHeld = 0L;
                keysPressed = 0L;
                keysReleased = 0L;
                if (inputBlockFrames == 0) {
                    resetInput();
                }
            }
            lastTime = currentTime;
            // From here until framePressed is cleared, isPressed sees exactly the presses that
            // arrived since the last frame.
            framePressed = keysPressed;
            keysPressed = 0L;
            for (int key = 0; key < keyCount; key++) {
                long bit = 1L << key;
                if ((framePressed & bit) != 0L) {
                    // A second press within 15 frames counts as a double press. For example,
                    // presses at frames 100 and 110 give 10 < 15. The stored frame then becomes 0,
                    // so a third press at frame 112 gives 112 - 0 >= 15 and starts a new pair.
                    if (frameCount - lastPressFrame[key] < 15L) {
                        doublePressed |= bit;
                        lastPressFrame[key] = 0L;
                    } else {
                        lastPressFrame[key] = frameCount;
                    }
                }
            }
            keysReleased = 0L;
            // The game state is not updated while a load is in progress or while paused, but both
            // are still drawn below.
            if (Renderer.loadingState != 0) {
                Renderer.updateLoading();
            } else if ((runFlags & 2) != 2) {
                updateGame(delta);
            }
            framePressed = 0L;
            keysRepeated = 0L;
            doublePressed = 0L;
            // A release is visible for exactly one update. After that the pointer reads as idle.
            if (pointerState == 3) {
                pointerState = 0;
            }
            for (int key = 0; key < 32; key++) {
                if (0L != 0L) {
                    for (int j = 0; j < KEY_MAP[key].length; j++) {
                        keyUp(KEY_MAP[key][j]);
                    }
                }
            }
            // With bit 8 set, the thread spins here until another thread sets the pause bit.
            // pauseGame refuses to do so while bit 8 is set, so something else must set it.
            if ((runFlags & 8) == 8) {
                while ((runFlags & 2) != 2) {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception localException) {}
                }
            }
            Renderer.tick();
            // Checked again because the update may have called stopGame, which clears runFlags. In
            // that case the final frame is not drawn.
            if ((runFlags & 1) == 1) {
                renderFrame(screenGraphics);
                instance.flushGraphics();
            }
        }
    }

    /**
     * The platform calls this when the canvas is hidden, so losing the screen always tries to
     * pause the game.
     */
    public final void hideNotify() {
        pauseGame();
    }

    /**
     * Input is cleared even when pausing is refused. The pause happens only if pausing is allowed,
     * Renderer permits it, the loop is running, the game is not already paused and bit 8 is clear,
     * so Renderer.onPause is called at most once per pause.
     */
    public static void pauseGame() {
        resetInput();
        if ((runFlags & 4) == 4 && Renderer.canPause) {
            if ((runFlags & 1) == 1 && (runFlags & 2) != 2 && (runFlags & 8) != 8) {
                runFlags |= 2;
                Renderer.onPause();
            }
        }
    }

    /**
     * Does nothing unless the loop is running. Setting runFlags to 0 ends run() after its current
     * pass, and the loop does not restart by itself.
     */
    public static void stopGame() {
        if ((runFlags & 1) == 1) {
            if (Renderer.soundPlaying) {
                Renderer.stopAllSounds();
            }
            GamePanel.release(true);
            elapsedMillis();
            runFlags = 0;
        }
    }

    /**
     * Orientation depends only on the aspect ratio: 240x400 gives 0 (portrait) and 400x240 gives
     * 1. A square screen counts as landscape. Input is reset so that keys held under the old
     * orientation's masks do not stay down.
     */
    private static void resize(int width, int height) {
        synchronized (sizeLock) {
            screenWidth = width;
            screenHeight = height;
            sizeLock.notifyAll();
        }
        if (screenWidth - screenHeight < 0) {
            orientation = 0;
        } else {
            orientation = 1;
        }
        resetInput();
        // Menus are laid out again only after GamePanel has finished its first setup. Earlier
        // resizes just store the size.
        if (GamePanel.initialized) {
            MenuSystem.layout();
            MenuSystem.refresh();
        }
    }

    protected final void sizeChanged(int width, int height) {
        resize(width, height);
    }

    /**
     * Uses sin(d) = cos(90 - d). For example, sin 30 gives cos 60, which is COS_TABLE[30] = 500.
     * The result is scaled by 1000.
     */
    public static final int sinDegrees(int degrees) {
        return cosDegrees(90 - degrees);
    }

    public static int cosDegrees(int degrees) {
        int angle;
        // In Java the % operator keeps the sign of its operand, so -30 stays -30 and is moved to
        // 330 before the quadrant test.
        if ((angle = degrees % 360) < 0) {
            angle += 360;
        }
        // Odd angles round down to the even entry below them, so 31 and 30 both read COS_TABLE[15]
        // = 866.
        if (angle < 90) {
            return COS_TABLE[angle / 2];
        }
        // In the second quadrant the table is read backwards and negated. For 120, angle becomes
        // 30, the index is (90 - 30) / 2 = 30, and the result is -500.
        if (angle < 180) {
            angle -= 90;
            return -COS_TABLE[(90 - angle) / 2];
        }
        // In the third quadrant the table is read forwards and negated. For 200, the index is 10
        // and the result is -939.
        if (angle < 270) {
            angle -= 180;
            return -COS_TABLE[angle / 2];
        }
        angle -= 270;
        return COS_TABLE[(90 - angle) / 2];
    }

    /**
     * Returns the direction of (x, y) in even degrees from 0 to 358. The zero vector gives 0.
     * Negative y is mirrored as 360 minus the angle, and negative x as 180 minus the angle.
     */
    public static int atan2Degrees(int x, int y) {
        if (x == 0 && y == 0) {
            return 0;
        }
        if (y < 0) {
            return 360 - atan2Degrees(x, -y);
        }
        if (x < 0) {
            return 180 - atan2Degrees(-x, y);
        }
        int result = 0;
        // The first-quadrant angle comes from the squared cosine, scaled by 1000. The scan takes
        // the first table angle whose squared cosine is at or below it. For (1, 1) the value is
        // 500: index 22 gives 516 and index 23 gives 481, so the result is 46. For (0, 5) the
        // value is 0, which first matches at index 45, giving 90.
        long cosSquared = (long) x * 1000 * x / ((long) x * x + (long) y * y);
        for (int i = 0; i < COS_TABLE.length; i++) {
            if (cosSquared >= COS_TABLE[i] * COS_TABLE[i] / 1000) {
                result = i << 1;
                break;
            }
        }
        return result;
    }

    /**
     * MenuSystem runs before the state step. The state change requested during the step is applied
     * only after it, so the new state first updates on the next frame. An exception anywhere skips
     * the rest of this frame's update, including applySceneChange.
     */
    private static void updateGame(long delta) {
        try {
            MenuSystem.update();
            switch (state) {
                case 0:
                    setState(10);
                    break;
                // Loading states poll their GamePanel loader each frame and act only once it
                // returns true. Here input is also blocked for at least 10 frames so that keys
                // pressed during loading do not act on the title.
                case 10:
                    if (GamePanel.loadStartup()) {
                        resetInput();
                        if (inputBlockFrames < 10) {
                            inputBlockFrames = 10;
                        }
                        keysHeld = 0L;
                        keysPressed = 0L;
                        framePressed = 0L;
                        keysReleased = 0L;
                        runFlags |= 4;
                        GamePanel.startTitle();
                    }
                    break;
                case 11:
                    setState(20);
                    break;
                case 20:
                    GamePanel.updateSplash();
                    break;
                case 30:
                    GamePanel.updateIntro(delta);
                    break;
                case 40:
                    GamePanel.updateTitle(delta);
                    break;
                case 41:
                    if (GamePanel.loadMainMenu()) {
                        GamePanel.openMenu(2);
                        Renderer.playSound(32773, -1);
                    }
                    break;
                case 42:
                    if (GamePanel.loadMainMenuFromGame()) {
                        GamePanel.openMenu(2);
                        Renderer.playSound(32773, -1);
                    }
                    break;
                case 50:
                    GamePanel.updateMenu();
                    break;
                case 51:
                    if (GamePanel.loadMissionSelect()) {
                        setState(52);
                        GamePanel.selectTimer = 0;
                        // The list opens two missions back from the highest reached, and never
                        // below 0. If every mission is cleared, it opens on the last one instead.
                        // For example, with highestMission 5 the selection is 3, or 4 when
                        // everything is cleared.
                        GamePanel.selectedMission = 0 >= Mission.highestMission - 2 ? 0 : Mission.highestMission - 2;
                        if (Mission.allCleared) {
                            GamePanel.selectedMission = Mission.highestMission - 1;
                        }
                        GamePanel.selectOffset = 0;
                        GamePanel.scrollTop = 0 >= Mission.highestMission - 2 ? 0 : Mission.highestMission - 2;
                        // The list scroll is clamped so that three rows stay filled. With 5
                        // missions and selection 3, 3 + 3 > 5, so scrollTop becomes 2.
                        if (GamePanel.selectedMission + 3 > GamePanel.missionCount) {
                            GamePanel.scrollTop = GamePanel.missionCount - 3;
                        }
                        GamePanel.scrollOffset = 0;
                        GamePanel.initMissionSelect();
                    }
                    // Starts the menu music only if it is not already playing, so it continues
                    // without restarting across these screens.
                    if (!Renderer.isPlaying(5)) {
                        Renderer.playSound(32773, -1);
                    }
                    break;
                case 52:
                    GamePanel.updateMissionSelect();
                    break;
                case 55:
                    if (GamePanel.loadBriefingScreen()) {
                        Mission.briefingMission = Mission.highestMission;
                        GamePanel.loadoutCursor = 0;
                        // The text id is offset by the mission number, and the panel width leaves
                        // room for two side frames plus 8 px.
                        GamePanel.initTextPanel(187 + Mission.briefingMission,
                                sprites[50].frameWidths[47] - 2 * sprites[50].frameWidths[31] - 8,
                                sprites[50].frameHeights[47]);
                        setState(60);
                        Renderer.playSound(32769, -1);
                    }
                    break;
                case 56:
                    if (debugKeys && isPressed(8L, 8L)) {
                        skipToNextEntry = true;
                    }
                    redrawBriefing = true;
                    switch (briefingPhase) {
                        case 0:            // slide in
                            // The slide-in takes seven updates. It then enters the page phase and
                            // turns on the button prompt.
                            if (++briefingSlide >= 7) {
                                briefingSlide = 7;
                                briefingPhase = 1;
                                showPrompt = true;
                            }
                            break;
                        case 1:            // pages
                            // A confirm press starts a short delay rather than turning the page at
                            // once. Counting from 7, the page advances on the sixth update
                            // including the press, and further presses are ignored during the
                            // delay.
                            if (pageDelay == 0 && isPressed(20512L, 20512L)) {
                                pageDelay = 7;
                            }
                            if (pageDelay > 1) {
                                pageDelay--;
                            }
                            if (pageDelay == 1) {
                                pageDelay = 0;
                                if (++currentPage >= pageCount) {
                                    // After the last page, briefings with flag 2 and an active
                                    // sequence hand control to that sequence and stay in the page
                                    // phase. Other briefings start sliding out.
                                    if ((briefingFlags & 2) != 0 && Targeting.currentSequence != null) {
                                        Targeting.currentSequence.advance();
                                    } else {
                                        briefingPhase = 2;
                                    }
                                }
                                break;
                            }
                            if (!Mission.worldAnimating) {
                                redrawBriefing = false;
                            }
                            break;
                        case 2:            // slide out
                            showPrompt = false;
                            // When the slide-out finishes, a debug skip replays the briefing on
                            // the next entry, wrapping to entry 0. Otherwise the briefing is
                            // marked done and play resumes in state 90.
                            if (--briefingSlide == 0) {
                                if (skipToNextEntry) {
                                    if (GamePanel.currentEntry < Renderer.entryCount - 1) {
                                        GamePanel.currentEntry++;
                                    } else {
                                        GamePanel.currentEntry = 0;
                                    }
                                    GamePanel.selectEntry(GamePanel.currentEntry);
                                    skipToNextEntry = false;
                                    showBriefing(lastBriefingText, lastBriefingArg, lastBriefingFlags);
                                } else {
                                    briefingDone = true;
                                    if (Mission.tutorialMode && 150 == briefingTextId) {
                                        Status.tutorialDone = true;
                                    }
                                    setState(90);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 60:
                    GamePanel.updateLoadout();
                    break;
                case 70:
                    if (debugKeys) {
                        if (isPressed(512L, 512L)) {
                            Mission.money += 1000;
                        } else if (isPressed(8L, 8L)) {
                            GamePanel.hangarLevel++;
                        }
                    }
                    GamePanel.updateHangar();
                    break;
                case 80:
                    if (GamePanel.loadMissionAssets()) {
                        setState(90);
                        Mission.startMission();
                    }
                    break;
                case 85:
                    if (GamePanel.loadRetryAssets()) {
                        setState(90);
                        Mission.startMission();
                    }
                    break;
                case 90:
                    // Opening the pause menu during a mission suspends it and then moves to state
                    // 115. There, four frames of countdown give time to release mission resources
                    // before the menu takes over.
                    if (isPressed(8192L, 8192L)) {
                        MenuSystem.enabled = false;
                        Mission.suspend();
                        GamePanel.openMenu(9);
                        setState(115);
                        transitionDelay = 4;
                        break;
                    }
                    Mission.update();
                    break;
                case 95:
                    if (GamePanel.loadResults()) {
                        setState(104);
                    }
                    break;
                case 100:
                    if (GamePanel.loadMenuFromResults()) {
                        setState(50);
                        Renderer.playSound(32773, -1);
                        GamePanel.openMenu(2);
                    }
                    break;
                case 104:
                    // On confirm, the next screen is chosen in priority order: interlude, then
                    // epilogue, then the next briefing. Either way the mission index moves on,
                    // stopping at 9, and highestMission is raised to match.
                    if (isPressed(20512L, 20512L)) {
                        // The epilogue is offered only after the last mission index, with
                        // everything cleared, and only if it has not been seen before.
                        if (Mission.missionIndex == 9 && Mission.allCleared && !Mission.epilogueSeen) {
                            Mission.showEpilogue = true;
                        }
                        if (Mission.hasInterlude) {
                            setState(106);
                            Renderer.playSound(8203, 1);
                        } else if (Mission.showEpilogue) {
                            Mission.epilogueSeen = true;
                            GamePanel.textScroll = 0;
                            setState(107);
                        } else {
                            setState(55);
                        }
                        if (Mission.missionIndex < 9) {
                            Mission.missionIndex++;
                        }
                        if (Mission.highestMission < Mission.missionIndex) {
                            Mission.highestMission = Mission.missionIndex;
                        }
                    }
                    if (isPressed(1L, 1L)) {
                        setState(105);
                    }
                    break;
                case 105:
                    if (isPressed(8192L, 8192L)) {
                        setState(104);
                    }
                    break;
                case 106:
                    if (isPressed(20512L, 20512L)) {
                        Renderer.stopSound(8203);
                        if (Mission.showEpilogue) {
                            Mission.epilogueSeen = true;
                            GamePanel.textScroll = 0;
                            setState(107);
                            break;
                        }
                        setState(55);
                    }
                    break;
                case 107:
                    if (isPressed(20512L, 20512L)) {
                        setState(51);
                    }
                    // The scroll stops at 0 at the top. At the bottom it stops when the visible
                    // lines already reach the end of the text.
                    if (isPressed(131076L, 131076L) && GamePanel.textScroll > 0) {
                        GamePanel.textScroll--;
                    }
                    if (isPressed(262400L, 262400L)) {
                        Renderer.setFont(1);
                        Renderer.setFontColor(0);
                        int lineCount = Renderer.countLines(303,
                                screenWidth - 2 * ((screenWidth - sprites[50].frameWidths[36]) / 2 + 10 + 10));
                        // The visible line count is the height of the text box, between the header
                        // area and the bottom frame, divided by the font's line height.
                        int visibleLines = (20 + sprites[50].frameHeights[36]
                                + (screenHeight - 30 - sprites[50].frameHeights[36] - sprites[53].frameHeights[2])
                                - (20 + sprites[50].frameHeights[36] + 10 + sprites[47].frameHeights[0]))
                                / Renderer.lineHeight;
                        if (GamePanel.textScroll + visibleLines < lineCount) {
                            GamePanel.textScroll++;
                        }
                    }
                    break;
                case 108:
                    GamePanel.updateEnding();
                    break;
                case 110:
                    if (GamePanel.loadMenuFromEnding()) {
                        setState(50);
                        Renderer.playSound(32773, -1);
                        GamePanel.openMenu(2);
                    }
                    break;
                case 111:
                    if (GamePanel.loadDialogScreen()) {
                        GamePanel.openDialog(2, 2);
                    }
                    break;
                case 115:
                    // Counts down four frames and releases mission resources when the count hits
                    // 2. Once the delay is used up, pause menu 9 is opened.
                    if (transitionDelay > 0) {
                        transitionDelay--;
                        if (2 == transitionDelay) {
                            Mission.releaseResources();
                        }
                        break;
                    }
                    GamePanel.openMenu(9);
                    break;
                case 116:
                    if (transitionDelay > 0) {
                        transitionDelay--;
                        if (2 == transitionDelay) {
                            Mission.releaseResources();
                        }
                        break;
                    }
                    setState(50);
                    GamePanel.openMenu(18);
                    Renderer.playSound(32777, 1);
                    break;
                case 120:
                    exitApp();
                    break;
                default:
                    break;
            }
            applySceneChange();
        } catch (Exception localException) {
        }
    }

    /**
     * Only records the request. Asking for the current state is ignored, and if several requests
     * come in one frame, the last one wins when applySceneChange runs.
     */
    public static void setState(int newState) {
        if (newState != state) {
            nextState = newState;
        }
    }

    private static void applySceneChange() {
        if (nextState == state) {
            return;
        }
        // Runs the entry action of the new state once. Most loading states start a GamePanel load
        // with their own state number and a per-state second value.
        switch (state = nextState) {
            case 10:
                GamePanel.startLoading(10, 12);
                break;
            case 20:
                GamePanel.enterSplash();
                break;
            case 30:
                GamePanel.enterIntro();
                break;
            case 40: {
                GamePanel.enterTitle();
                // Resets the frame timer so the title's timing does not include the time spent
                // loading.
                elapsedMillis();
                break;
            }
            case 41:
                GamePanel.startLoading(41, 2);
                break;
            case 42:
                GamePanel.startLoading(42, 5);
                break;
            case 51:
                GamePanel.startLoading(51, 10);
                break;
            case 55:
                GamePanel.startLoading(55, 20);
                break;
            case 80:
                GamePanel.startLoading(80, 92);
                break;
            case 85:
                GamePanel.startLoading(85, 16);
                break;
            case 95:
                GamePanel.startLoading(95, 10);
                break;
            case 100:
                GamePanel.startLoading(100, 16);
                break;
            case 110:
                GamePanel.startLoading(110, 10);
                break;
            case 111:
                GamePanel.startLoading(111, 10);
                break;
            default:
                break;
        }
        // Every state change refreshes the menu system, even for states without an entry action.
        MenuSystem.refresh();
    }

    /**
     * Creates the radar backing only once, at the size of radar frame 15 less its 3 px border on
     * each side. Every pixel gets the same ARGB value, and alpha is enabled, so the world shows
     * through.
     */
    public static void buildOverlayImage() {
        if (radarImage == null) {
            int width = sprites[46].frameWidths[15] - 6;
            int height = sprites[46].frameHeights[15] - 6;
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = -1306846437;
            }
            radarImage = Image.createRGBImage(pixels, width, height, true);
        }
    }

    static void drawHud(Graphics g) {
        // The HUD is drawn when it is not hidden, and always during a briefing. Modes 0 and 3 to 6
        // use the main layout, mode 1 has its own layout, and other modes draw nothing.
        if (!Status.hudHidden || state == 56) {
            switch (Mission.gameMode) {
                case 0:
                case 3:
                case 4:
                case 5:
                case 6:
                    drawMainHud(g);
                    return;
                case 1: {
                    Renderer.setFont(0);
                    Renderer.setFontColor(2);
                    Renderer.drawString(g, new StringBuffer().append("").append(Status.score).append("/").append(5000)
                            .toString(), screenWidth >> 1, -3, 1);
                    // The radar sits above the bottom strip, with a 3 px gap. Its inner area is
                    // square, using the smaller of the frame's width and height.
                    int radarY = screenHeight - (sprites[46].frameHeights[15] - 6) - 3 - sprites[60].frameHeights[2];
                    int radarSize = sprites[46].frameWidths[15] - 6 <= sprites[46].frameHeights[15] - 6
                            ? sprites[46].frameWidths[15] - 6 : sprites[46].frameHeights[15] - 6;
                    g.setClip(3, radarY - 3, radarSize + 6, radarSize + 6);
                    g.drawImage(radarImage, 6, radarY, 20);
                    sprites[46].drawFrame(g, 16, 3, radarY - 3, 0);
                    for (int i = 0; i < Mission.enemies.length; i++) {
                        // Only living enemies within 960 px to either side of the player appear.
                        // 983040 is 960 in the 10-bit fixed point used for positions.
                        if (Mission.enemies[i] != null && Mission.enemies[i].attributes[2] > 0
                                && Mission.enemies[i].posX > Mission.player.posX - 983040
                                && Mission.enemies[i].posX < Mission.player.posX + 983040) {
                            // The whole world, minus a margin of 320 px plus half a sprite height
                            // on each side, is scaled onto the radar square. Then 6 is added to
                            // the x value for the border.
                            int dotX = (Mission.enemies[i].posX - (320 + sprites[39].frameHeights[6] / 2 << 10)) * radarSize
                                    / (Mission.worldWidth - 2 * (320 + sprites[39].frameHeights[6] / 2 << 10)) + 3 + 3;
                            int dotY = (Mission.enemies[i].posY - (320 + sprites[39].frameHeights[6] / 2 << 10)) * radarSize
                                    / (Mission.worldHeight - 2 * (320 + sprites[39].frameHeights[6] / 2 << 10));
                            g.setColor(16711680);
                            // Two kinds draw a small two-row wedge, five kinds draw a diamond
                            // whose half-widths are 0, 1, 2, 1 and 0 from top to bottom, and all
                            // others draw a 2x2 dot.
                            switch (Mission.enemies[i].attributes[1]) {
                                case 8:
                                case 19:
                                    for (int row = 0; row <= 1; row++) {
                                        g.drawLine(dotX - 1 + row - 1, radarY + dotY - row, dotX + 1 - row,
                                                radarY + dotY - row);
                                    }
                                    break;
                                case 9:
                                case 13:
                                case 25:
                                case 28:
                                case 29:
                                    for (int row = -2; row <= 2; row++) {
                                        g.drawLine(dotX - 2 + (row > 0 ? row : -row), radarY + dotY - row,
                                                dotX + 2 - (row > 0 ? row : -row), radarY + dotY - row);
                                    }
                                    break;
                                default:
                                    g.fillRect(dotX - 1, radarY + dotY - 1, 2, 2);
                                    break;
                            }
                        }
                    }
                    g.setColor(16777215);
                    int playerX = (Mission.player.posX - (320 + sprites[39].frameHeights[6] / 2 << 10)) * radarSize
                            / (Mission.worldWidth - 2 * (320 + sprites[39].frameHeights[6] / 2 << 10)) + 3 + 3;
                    int playerY = (Mission.player.posY - (320 + sprites[39].frameHeights[6] / 2 << 10)) * radarSize
                            / (Mission.worldHeight - 2 * (320 + sprites[39].frameHeights[6] / 2 << 10));
                    g.setColor(16777215);
                    // The player is drawn as an open 5x5 square made of four edges, so the dot it
                    // marks stays visible.
                    g.drawLine(playerX - 2, radarY + playerY + 2 - 1, playerX - 2, radarY + playerY - 2 + 1);
                    g.drawLine(playerX + 2, radarY + playerY + 2 - 1, playerX + 2, radarY + playerY - 2 + 1);
                    g.drawLine(playerX - 2 + 1, radarY + playerY - 2, playerX + 2 - 1, radarY + playerY - 2);
                    g.drawLine(playerX - 2 + 1, radarY + playerY + 2, playerX + 2 - 1, radarY + playerY + 2);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // Shows the time left as (timeLimit - frameCounter) * 130 / 100 / 15. For
                    // example, 150 frames shows 13, and an overrun shows 0.
                    if (Mission.timeLimit - Mission.frameCounter < 0) {
                        Renderer.drawString(g, " 0", 0, -3, 4);
                    } else {
                        Renderer.drawString(g, new StringBuffer().append(" ")
                                .append((Mission.timeLimit - Mission.frameCounter) * 130 / 100 / 15).toString(), 0, -3, 4);
                    }
                    short gaugeWidth = sprites[46].frameWidths[17];
                    short gaugeHeight = sprites[46].frameHeights[17];
                    int gaugeX = screenWidth - gaugeWidth - 3;
                    int gaugeY = radarY - 3 + sprites[46].frameHeights[16] - gaugeHeight;
                    sprites[46].drawFrame(g, 17, gaugeX, gaugeY, 0);
                    g.setColor(1966065);
                    g.fillRect(gaugeX + 3, gaugeY + 3, gaugeWidth - 6, gaugeHeight - 6);
                    g.setColor(1776411);
                    // The dark cover shrinks as the fill level rises toward 50. With an inner
                    // height of 40 and a fill of 25, the top 20 px are covered.
                    g.fillRect(gaugeX + 3, gaugeY + 3, gaugeWidth - 6,
                            gaugeHeight - 6 - Status.fillLevel * (gaugeHeight - 6) / 50);
                    if (showPrompt) {
                        GamePanel.drawButton(g, 0, 18);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    // Markers at the screen edges for objects outside the view
    private static void drawEdgeMarkers(Graphics g) {
        for (int i = 0; i < Mission.objectCount; i++) {
            if (Mission.objects[i] != null && Mission.objects[i].kind == 50 && !Mission.objects[i].isDead()) {
                if (15 == Mission.objects[i].attributes[1] && 13 == Mission.objects[i].attributes[0]
                        || 23 == Mission.objects[i].attributes[1] && 13 == Mission.objects[i].attributes[0]) {
                    // The two listed attribute pairs are marked along the bottom at the object's
                    // screen x, using animation 3.
                    int x = Mission.objects[i].posX - Mission.cameraX >> 10;
                    int y = screenHeight - (sprites[60].frameHeights[0] + sprites[60].frameHeights[1]);
                    int frame = Mission.frameCounter % sprites[34].animLengths[3];
                    sprites[34].drawAnimFrame(g, 3, frame, x, y, 0);
                } else if (Mission.objects[i].isVisible() && Mission.objects[i].attributes[2] > 0) {
                    int[] bounds;
                    int y = ((bounds = Mission.objects[i].getBounds())[3] + bounds[1]) / 2 - Mission.cameraY >> 10;
                    int x = 0;
                    int anim = 1;
                    if (Mission.objects[i].posX > Mission.cameraX + (screenWidth << 10) / 2) {
                        x = screenWidth;
                        anim = 2;
                    }
                    int frame = Mission.frameCounter % sprites[34].animLengths[anim];
                    sprites[34].drawAnimFrame(g, anim, frame, x, y, 0);
                }
            }
        }
    }

    /**
     * Draws only while Status.glitchTimer runs, and only lines that are alive and above the bottom
     * strip. Each line is one pixel row of random greens.
     */
    static void drawGlitch(Graphics g) {
        if (Status.glitchTimer == 0) {
            return;
        }
        for (int i = 0; i < 30; i++) {
            int y;
            if (0 != glitchLines[i][0] && (y = glitchLines[i][1]) >= 0
                    && y < screenHeight - (sprites[60].frameHeights[0] + sprites[60].frameHeights[1])) {
                int x = glitchLines[i][2];
                int length = glitchLines[i][3];
                int row = 0;
                while (row <= 0) {
                    for (int px = x <= 0 ? 0 : x; px < (screenWidth - 1 <= x + length ? screenWidth - 1 : x + length); px++) {
                        // Green runs from 132 to 255, which makes other between 46 and 89. The
                        // colour test therefore always passes, and every pixel in the span is
                        // drawn.
                        int green = 132 + (random.nextInt() & 0x7fffffff) % 124;
                        int other = 11748 / green;
                        if (green <= 127 || other <= 127) {
                            g.setColor(other << 16 | green << 8 | other);
                            g.fillRect(px, y, 1, 1);
                        }
                    }
                    // Dashes follow the line's end, each 3 px long with a 3 px gap. For x 0 and
                    // length 20, dash 1 covers 23 to 25 and dash 2 covers 29 to 31.
                    for (int segment = 1; segment <= glitchLines[i][4]; segment++) {
                        for (int px = 0 >= x + length + ((segment << 1) - 1) * 3 ? 0 : x + length + ((segment << 1) - 1) * 3;
                                px < (screenWidth - 1 <= x + length + (segment << 1) * 3 ? screenWidth - 1
                                : x + length + (segment << 1) * 3); px++) {
                            int green = 132 + (random.nextInt() & 0x7fffffff) % 124;
                            int other = 11748 / green;
                            if (green <= 127 || other <= 127) {
                                g.setColor(other << 16 | green << 8 | other);
                                g.fillRect(px, y, 1, 1);
                            }
                        }
                    }
                    row++;
                    y++;
                }
            }
        }
    }

    /**
     * Each call takes one tick off the glitch timer. New lines are spawned only in the six main
     * rows, and only while more than 3 ticks remain. All other live rows just age by one.
     */
    static void updateGlitch() {
        if (Status.glitchTimer == 0) {
            return;
        }
        Status.glitchTimer--;
        for (int i = 0; i < 30; i++) {
            if (glitchLines[i][0] == 0 && i < 6) {
                if (3 < Status.glitchTimer) {
                    // A line starts at the left edge or at screenWidth. A right-edge line is then
                    // moved left by its length so that it ends at the edge.
                    int startX = glitchLines[i][2] = (0 + (random.nextInt() & 0x7fffffff) % 2) * screenWidth;
                    int maxLength = 90;
                    int maxBranches = 4;
                    if (Status.glitchTimer < 7) {
                        // In the last ticks, lines get shorter and branch less. With 5 ticks left,
                        // the maximum length is 90 - 14 = 76, and it never drops below 10.
                        maxLength = 10 >= 90 - 7 * (7 - Status.glitchTimer) ? 10 : 90 - 7 * (7 - Status.glitchTimer);
                        maxBranches = 2;
                    }
                    glitchLines[i][1] = 0 + (random.nextInt() & 0x7fffffff)
                            % (screenHeight - (sprites[60].frameHeights[0] + sprites[60].frameHeights[1]) + 1);
                    glitchLines[i][6] = 0 + (random.nextInt() & 0x7fffffff) % (maxBranches + 1);
                    glitchLines[i][3] = 10 + (random.nextInt() & 0x7fffffff) % (maxLength - 10 + 1);
                    if (glitchLines[i][2] > 0) {
                        glitchLines[i][2] -= glitchLines[i][3];
                    }
                    glitchLines[i][0] = 2 + (random.nextInt() & 0x7fffffff) % 4;
                    for (int b = 0; b < glitchLines[i][6]; b++) {
                        // The branches of main row i fill the block of four rows at 6 + 4i. Each
                        // shares the parent's start and lies within 15 px above or below it.
                        int branch = 6 + (i << 2) + b;
                        glitchLines[branch][1] = glitchLines[i][1] + (0 + (random.nextInt() & 0x7fffffff) % 31) - 15;
                        glitchLines[branch][2] = startX;
                        glitchLines[branch][3] = 10 + (random.nextInt() & 0x7fffffff) % (maxLength - 10 + 1);
                        if (glitchLines[branch][2] > 0) {
                            glitchLines[branch][2] -= glitchLines[branch][3];
                        }
                        glitchLines[branch][0] = 2 + (random.nextInt() & 0x7fffffff) % 4;
                    }
                }
            } else if (glitchLines[i][0] > 0) {
                glitchLines[i][0]--;
            }
        }
    }

    /**
     * Draws in layers: edge markers, the mode's top text, the radar with its blips and markers,
     * the health and weapon gauges, the altitude bar, the flashing message, and finally the
     * prompt. Each clip is reset to the full screen afterwards.
     */
    private static void drawMainHud(Graphics g) {
        drawEdgeMarkers(g);
        Renderer.setFont(0);
        Renderer.setFontColor(2);
        if (4 == Mission.gameMode) {
            if (80 == Status.timerValue) {
                Renderer.drawTextBlock(g, 165, 0, -3, screenWidth - 40, screenHeight, 0, 1);
            } else if (Mission.frameCounter % 10 > 5) {
                int seconds = Status.timerValue * 130 / 100 / 15 <= 6 ? Status.timerValue * 130 / 100 / 15 : 6;
                Renderer.drawChars(g,
                        Renderer.toChars(new StringBuffer().append(Renderer.getString(166)).append(" ")
                                .append(seconds <= 0 ? 0 : seconds).toString()), 0, -3, screenWidth - 40, screenHeight, 1);
            }
        } else if (3 == Mission.gameMode) {
            // The ammo line appears only when the value drops below 23 and is never shown below 0.
            if (Status.ammoValue < 23) {
                Renderer.drawChars(g,
                        Renderer.toChars(new StringBuffer().append(Renderer.getString(301)).append(" ")
                                .append(0 >= Status.ammoValue * 130 / 100 / 15 ? 0 : Status.ammoValue * 130 / 100 / 15)
                                .toString()), sprites[60].getFrameWidth(15), 0,
                        screenWidth - 2 * sprites[60].getFrameWidth(15) - Renderer.stringWidth("0"), screenHeight, 1);
            }
        } else if (Mission.tutorialMode) {
            if (Mission.tutorialTextId != 153) {
                Renderer.drawTextBlock(g, Mission.tutorialTextId, sprites[60].getFrameWidth(15), 0,
                        screenWidth - 2 * sprites[60].getFrameWidth(15), screenHeight, 0, 1);
            }
        } else {
            Renderer.drawString(g, new StringBuffer().append("").append(Status.score).toString(), screenWidth >> 1, -3, 1);
        }
        int radarY = screenHeight - (sprites[46].getFrameHeight(15) - 6) - 3 - sprites[60].getFrameHeight(2);
        g.setClip(3, radarY - 3, sprites[46].getFrameWidth(15) - 6 + 6, sprites[46].getFrameHeight(15) - 6 + 6);
        g.drawImage(radarImage, 6, radarY, 20);
        sprites[46].drawFrame(g, 15, 3, radarY - 3, 0);
        g.setClip(6, radarY, sprites[46].getFrameWidth(15) - 6, sprites[46].getFrameHeight(15) - 6);
        // The radar shows a vertical window starting one viewRange above the camera and ending 1.5
        // viewRange below it. Enemies within 64 px of either side of the world are left off.
        int radarTop = Mission.cameraY - Mission.viewRange;
        for (int i = 0; i < Mission.enemies.length; i++) {
            if (Mission.enemies[i] != null && Mission.enemies[i].attributes[2] > 0 && Mission.enemies[i].posY > radarTop
                    && Mission.enemies[i].posY < Mission.cameraY + Mission.viewRange * 3 / 2
                    && Mission.enemies[i].posX > 65536 && Mission.enemies[i].posX < Mission.worldWidth - 65536) {
                // Maps world x, without its 64 px margins, onto the radar width and adds 6 for the
                // border. For example, with a 1024 px world and an inner width of 60, x 544 gives
                // 480 * 60 / 896 = 32, plus 6 = 38.
                int dotX = ((Mission.enemies[i].posX >> 10) - 64) * (sprites[46].getFrameWidth(15) - 6)
                        / ((Mission.worldWidth >> 10) - 128) + 3 + 3;
                // Maps y relative to the window top, shifted down 24 px, onto the radar height.
                // The full height spans two and a half playfield heights.
                int dotY = ((Mission.enemies[i].posY >> 10) + 24 - (radarTop >> 10)) * (sprites[46].getFrameHeight(15) - 6)
                        / (5 * (screenHeight - (sprites[60].getFrameHeight(0) + sprites[60].getFrameHeight(1))) / 2);
                // Enemies with attribute 9, 10 or 11 are drawn in blue, and all others in red.
                if (Mission.enemies[i].attributes[0] != 9 && Mission.enemies[i].attributes[0] != 10
                        && Mission.enemies[i].attributes[0] != 11) {
                    g.setColor(16711680);
                } else {
                    g.setColor(255);
                }
                switch (Mission.enemies[i].attributes[1]) {
                    case 8:
                    case 19:
                        for (int row = 0; row <= 1; row++) {
                            g.drawLine(dotX - 1 + row - 1, radarY + dotY - row, dotX + 1 - row, radarY + dotY - row);
                        }
                        break;
                    case 9:
                    case 13:
                    case 25:
                    case 28:
                    case 29:
                        for (int row = -2; row <= 2; row++) {
                            g.drawLine(dotX - 2 + (row > 0 ? row : -row), radarY + dotY - row,
                                    dotX + 2 - (row > 0 ? row : -row), radarY + dotY - row);
                        }
                        break;
                    default:
                        g.fillRect(dotX - 1, radarY + dotY - 1, 2, 2);
                        break;
                }
            }
        }
        int playerX = ((Mission.player.posX >> 10) - 64) * (sprites[46].getFrameWidth(15) - 6)
                / ((Mission.worldWidth >> 10) - 128) + 3 + 3;
        int playerY = ((Mission.player.posY >> 10) + 24 - (radarTop >> 10)) * (sprites[46].getFrameHeight(15) - 6)
                / (5 * (screenHeight - (sprites[60].getFrameHeight(0) + sprites[60].getFrameHeight(1))) / 2);
        g.setColor(16777215);
        for (int row = 0; row <= 2; row++) {
            g.drawLine(playerX - 2 + row, radarY + playerY - row, playerX + 2 - row, radarY + playerY - row);
        }
        // The locked and secondary targets each get a 2x2 dot on top of their blip, unless their
        // attribute is 8 or 11.
        if (Targeting.lockedTarget != null && 11 != Targeting.lockedTarget.attributes[0]
                && 8 != Targeting.lockedTarget.attributes[0]) {
            g.fillRect(((Targeting.lockedTarget.posX >> 10) - 64) * (sprites[46].getFrameWidth(15) - 6)
                            / ((Mission.worldWidth >> 10) - 128) + 3 + 3 - 1,
                    radarY + ((Targeting.lockedTarget.posY >> 10) + 24 - (radarTop >> 10))
                            * (sprites[46].getFrameHeight(15) - 6)
                            / (5 * (screenHeight - (sprites[60].getFrameHeight(0) + sprites[60].getFrameHeight(1))) / 2) - 1,
                    2, 2);
        }
        if (Targeting.secondaryTarget != null && 11 != Targeting.secondaryTarget.attributes[0]
                && 8 != Targeting.secondaryTarget.attributes[0]) {
            g.fillRect(((Targeting.secondaryTarget.posX >> 10) - 64) * (sprites[46].getFrameWidth(15) - 6)
                            / ((Mission.worldWidth >> 10) - 128) + 3 + 3 - 1,
                    radarY + ((Targeting.secondaryTarget.posY >> 10) + 24 - (radarTop >> 10))
                            * (sprites[46].getFrameHeight(15) - 6)
                            / (5 * (screenHeight - (sprites[60].getFrameHeight(0) + sprites[60].getFrameHeight(1))) / 2) - 1,
                    2, 2);
        }
        if (Status.objective != null) {
            int markerX;
            int markerY;
            // For kind 117 the marker is drawn at the world centre plus 48 px, and at whichever is
            // higher of the objective and the camera, raised by a sprite height.
            if (117 == Status.objective.kind) {
                markerX = ((Mission.worldWidth / 2 + 49152 >> 10) - 64) * (sprites[46].getFrameWidth(15) - 6)
                        / ((Mission.worldWidth >> 10) - 128) + 3 + 3;
                markerY = (((Status.objective.posY <= Mission.cameraY ? Status.objective.posY : Mission.cameraY) >> 10)
                        - sprites[14].getFrameHeight(0) + 24 - (radarTop >> 10)) * (sprites[46].getFrameHeight(15) - 6)
                        / (5 * (screenHeight - (sprites[60].getFrameHeight(0) + sprites[60].getFrameHeight(1))) / 2);
            } else {
                markerX = ((Status.objective.posX >> 10) - 64) * (sprites[46].getFrameWidth(15) - 6)
                        / ((Mission.worldWidth >> 10) - 128) + 3 + 3;
                markerY = ((Status.objective.posY >> 10) + 24 - (radarTop >> 10)) * (sprites[46].getFrameHeight(15) - 6)
                        / (5 * (screenHeight - (sprites[60].getFrameHeight(0) + sprites[60].getFrameHeight(1))) / 2);
            }
            g.setColor(16776960);
            for (int row = 0; row <= 2; row++) {
                g.drawLine(markerX - 2 + row, radarY + markerY - row, markerX + 2 - row, radarY + markerY - row);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        int healthFrame;
        // Full health uses frame 7, then more than 59%, 39% and 19% use frames 8, 9 and 10, and
        // anything lower uses frame 11. For example, 50 of 100 gives frame 9.
        if (Status.healthValue == Status.maxHealthValue) {
            healthFrame = 7;
        } else if (Status.healthValue * 100 / Status.maxHealthValue > 59) {
            healthFrame = 8;
        } else if (Status.healthValue * 100 / Status.maxHealthValue > 39) {
            healthFrame = 9;
        } else if (Status.healthValue * 100 / Status.maxHealthValue > 19) {
            healthFrame = 10;
        } else {
            healthFrame = 11;
        }
        int healthX = screenWidth - sprites[46].getFrameWidth(healthFrame) - sprites[46].getFrameWidth(12) - 6;
        int healthY = screenHeight - (sprites[60].getFrameHeight(0) + sprites[60].getFrameHeight(1))
                - sprites[46].getFrameHeight(healthFrame) - 3;
        sprites[46].drawFrame(g, healthFrame, healthX, healthY, 0);
        if (Mission.specialActive && Targeting.trackedTarget.attributes[2] == 1) {
            int gaugeWidth = sprites[46].getFrameWidth(17);
            int gaugeHeight = sprites[46].getFrameHeight(17);
            int gaugeX = screenWidth - gaugeWidth - 3;
            int gaugeY = healthY - gaugeWidth - gaugeHeight;
            sprites[46].drawFrame(g, 17, gaugeX, gaugeY, 0);
            g.setColor(16777215);
            g.fillRect(gaugeX + 3, gaugeY + 3, gaugeWidth - 6, gaugeHeight - 6);
            g.setColor(1776411);
            // The gauge is measured against 110% of gaugeMax, so it never fills completely. With a
            // max of 100, a value of 55 and an inner height of 40, the top 40 * 55 / 110 = 20 px
            // stay dark.
            g.fillRect(gaugeX + 3, gaugeY + 3, gaugeWidth - 6, gaugeHeight - 6 - (gaugeHeight - 6)
                    * (11 * Mission.gaugeMax / 10 - (Mission.gaugeValue <= 0 ? 0 : Mission.gaugeValue))
                    / (Mission.gaugeMax * 11 / 10));
        }
        if (4 != Mission.gameMode && 6 != Mission.gameMode && 3 != Mission.gameMode) {
            sprites[46].drawFrame(g, 12, healthX - sprites[46].getFrameWidth(12) - 3, healthY, 0);
            int leftX = healthX - sprites[46].getFrameWidth(12) - 3;
            int leftHeight = sprites[46].getFrameHeight(12);
            int leftFill;
            int leftFrame;
            if (Status.altWeaponMode) {
                // Charge counts up to 46 in one mode and 53 in the other. The clip shows only the
                // bottom part of the bar, so a charge of 0 shows it full and the maximum shows it
                // empty.
                leftFill = leftHeight * (46 - Status.weaponCharge[0]) / 46;
                leftFrame = 13;
            } else {
                leftFill = leftHeight * (53 - Status.weaponCharge[2]) / 53;
                leftFrame = 14;
            }
            g.setClip(leftX, healthY + sprites[46].getFrameHeight(12) - leftFill, sprites[46].getFrameWidth(12), leftFill);
            sprites[46].drawFrame(g, leftFrame, healthX - sprites[46].getFrameWidth(13) - 3, healthY, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            int rightX = healthX + sprites[46].getFrameWidth(healthFrame) + 3;
            sprites[46].drawFrame(g, 12, rightX, healthY, 0);
            int rightHeight = sprites[46].getFrameHeight(12);
            int rightFill;
            int rightFrame;
            if (Status.altWeaponMode) {
                rightFill = rightHeight * (46 - Status.weaponCharge[1]) / 46;
                rightFrame = 13;
            } else {
                rightFill = rightHeight * (53 - Status.weaponCharge[3]) / 53;
                rightFrame = 14;
            }
            g.setClip(rightX, healthY + sprites[46].getFrameHeight(12) - rightFill, sprites[46].getFrameWidth(12), rightFill);
            sprites[46].drawFrame(g, rightFrame, rightX, healthY, 0);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (Mission.specialActive && Mission.showCountdown) {
            Renderer.drawString(g, new StringBuffer().append(" ")
                    .append(0 >= Mission.countdown * 130 / 100 / 15 ? 0 : Mission.countdown * 130 / 100 / 15)
                    .toString(), screenWidth / 2, Renderer.lineHeight, 1);
        }
        int groundLevel = screenHeight - (sprites[60].getFrameHeight(0) + sprites[60].getFrameHeight(1));
        if (Mission.tutorialMode) {
            groundLevel = screenHeight - (sprites[60].getFrameHeight(0) + sprites[60].getFrameHeight(1)) + 16;
        }
        g.setColor(1966065);
        // altitude bar on the left edge
        int altitudeOffset;
        // At the top of the climb the marker is pinned at the top of the bar. Otherwise the
        // camera's height above ground is scaled onto the bar's length.
        if (Mission.reachedTop) {
            altitudeOffset = screenHeight - sprites[46].getFrameHeight(1) - (sprites[46].getFrameHeight(15) - 6) - 6 - 64
                    - (sprites[60].getFrameHeight(0) + sprites[60].getFrameHeight(1)) - sprites[46].getFrameHeight(22);
        } else {
            altitudeOffset = ((Mission.worldHeight - Mission.cameraY >> 10) - groundLevel)
                    * (screenHeight - sprites[46].getFrameHeight(1) - (sprites[46].getFrameHeight(15) - 6) - 6 - 64
                    - (sprites[60].getFrameHeight(0) + sprites[60].getFrameHeight(1)) - sprites[46].getFrameHeight(22))
                    / ((Mission.worldHeight >> 10) - groundLevel);
        }
        // Tiles fill the bar's length, and a last tile placed flush with the bottom covers any
        // remainder. End caps are drawn over both ends.
        for (int tile = 0; tile < (screenHeight - sprites[46].getFrameHeight(1) - (sprites[46].getFrameHeight(15) - 6) - 6
                - 64 - (sprites[60].getFrameHeight(0) + sprites[60].getFrameHeight(1))) / sprites[46].getFrameHeight(20); tile++) {
            sprites[46].drawFrame(g, 20, 3, sprites[46].getFrameHeight(1) + 48 + tile * sprites[46].getFrameHeight(20), 0);
        }
        sprites[46].drawFrame(g, 20, 3,
                sprites[46].getFrameHeight(1) + 48
                + (screenHeight - sprites[46].getFrameHeight(1) - (sprites[46].getFrameHeight(15) - 6) - 6 - 64
                - (sprites[60].getFrameHeight(0) + sprites[60].getFrameHeight(1)))
                - sprites[46].getFrameHeight(20), 0);
        sprites[46].drawFrame(g, 18, 3, sprites[46].getFrameHeight(1) + 48, 0);
        sprites[46].drawFrame(g, 19, 3,
                sprites[46].getFrameHeight(1) + 48
                + (screenHeight - sprites[46].getFrameHeight(1) - (sprites[46].getFrameHeight(15) - 6) - 6 - 64
                - (sprites[60].getFrameHeight(0) + sprites[60].getFrameHeight(1))), 0);
        // Each checkpoint gets a tick at its own height, on the same scale as the altitude marker.
        for (int i = 0; i < Mission.checkpointCount; i++) {
            int markerOffset = ((Mission.worldHeight - Mission.checkpoints[i] >> 10) - groundLevel)
                    * (screenHeight - sprites[46].getFrameHeight(1) - (sprites[46].getFrameHeight(15) - 6) - 6 - 64
                    - (sprites[60].getFrameHeight(0) + sprites[60].getFrameHeight(1)))
                    / ((Mission.worldHeight >> 10) - groundLevel);
            int markerY = sprites[46].getFrameHeight(1) + 48
                    + (screenHeight - sprites[46].getFrameHeight(1) - (sprites[46].getFrameHeight(15) - 6) - 6 - 64
                    - (sprites[60].getFrameHeight(0) + sprites[60].getFrameHeight(1))) - markerOffset;
            sprites[46].drawFrame(g, 21, 3, markerY, 0);
        }
        int altitudeY = sprites[46].getFrameHeight(1) + 48
                + (screenHeight - sprites[46].getFrameHeight(1) - (sprites[46].getFrameHeight(15) - 6) - 6 - 64
                - (sprites[60].getFrameHeight(0) + sprites[60].getFrameHeight(1))) - altitudeOffset;
        sprites[46].drawFrame(g, 22, 3, altitudeY, 0);
        if (messageTimer > 0) {
            messageTimer--;
            int messageY = Renderer.lineHeight;
            if (Mission.tutorialMode) {
                messageY = 2 * Renderer.lineHeight;
            }
            // The message shows on half of the frames while its timer runs, and never in mode 4.
            if (messageTimer % 10 >= 5 && 4 != Mission.gameMode) {
                int messageLines = Renderer.countLines(messageTextId, screenWidth - 32);
                Renderer.drawTextBlock(g, messageTextId, 16, messageY, screenWidth - 32,
                        messageY + messageLines * Renderer.lineHeight, 0, 3);
            }
        }
        if (showPrompt) {
            GamePanel.drawButton(g, 0, 18);
        }
    }

    /**
     * Requests state 56, which takes effect at the end of the current update, and stores the
     * arguments for a possible replay. Outside mode 6 the player's stance, ammo and state are
     * reset, and the pose is reset only if there have been no retries.
     */
    static void showBriefing(int textId, int arg, int flags) {
        setState(56);
        lastBriefingText = textId;
        lastBriefingArg = arg;
        lastBriefingFlags = flags;
        briefingDone = false;
        if (Mission.gameMode != 6) {
            Mission.player.attributes[0] = 0;
            if (Status.retryCount == 0) {
                Mission.player.setPose(0);
            }
            Mission.player.primaryGun.setAmmo((short) 16);
            Mission.player.secondaryGun.setAmmo((short) 16);
            Mission.player.resetState();
        }
        briefingPhase = 0;
        briefingFlags = flags;
        briefingSlide = 0;
        // Flag 1 skips the slide-in and opens straight onto the first page.
        if ((briefingFlags & 1) != 0) {
            briefingSlide = 7;
            briefingPhase = 1;
        }
        briefingTextId = textId;
        briefingIcon = 1;
        Renderer.setFont(1);
        briefingOffset = (screenWidth - screenWidth) / 2;
        // The text area is part 2 of the panel sprite, with 2 px of padding on every side.
        textWidth = sprites[44].partWidth[0][2] - 4;
        textHeight = sprites[44].partHeight[0][2] - 4;
        textX = sprites[44].partX[0][2] + 2;
        textY = sprites[44].partY[0][2] + 2;
        linesPerPage = textHeight / Renderer.lineHeight;
        int lineCount;
        // The page count rounds up. For example, 11 lines at 4 per page gives 2 full pages plus 1.
        pageCount = (lineCount = Renderer.countLines(textId, textWidth)) / linesPerPage;
        if (lineCount % linesPerPage > 0) {
            pageCount++;
        }
        currentPage = 0;
    }

    static void addFloatingText(short[] text, int x, int y) {
        // When all 16 slots are used, the oldest text is dropped to make room for the new one.
        if (floatingTextCount == 16) {
            removeFloatingText(0);
        }
        int base = floatingTextCount * 9;
        floatingTextCount++;
        floatingTexts[base / 9] = text;
        Renderer.setFont(0);
        // Texts rise 2 px per frame for 20 frames. Near the top, life is cut to y/2, so y = 30
        // lives 15 frames, and a negative y gets a negative life and is removed on its next
        // update.
        int life = 20;
        if (y - 40 < 0) {
            life = -y / -2;
        }
        floatingTextData[base] = 0;
        floatingTextData[base + 1] = 0;
        floatingTextData[base + 2] = (short) x;
        floatingTextData[base + 3] = (short) y;
        floatingTextData[base + 4] = 0;
        floatingTextData[base + 5] = -2;
        floatingTextData[base + 6] = (short) life;
        // If another active text is on the same row, the new one starts in the waiting state and
        // is neither drawn nor moved until that row is clear.
        if (isRowOccupied(floatingTextCount - 1, y)) {
            floatingTextData[base + 7] = 1;
        } else {
            floatingTextData[base + 7] = 0;
        }
        floatingTextData[base + 8] = 0;
    }

    /**
     * Converts world positions to screen positions and clamps x so that the whole text stays on
     * screen. Waiting texts are skipped.
     */
    static void drawFloatingTexts(Graphics g) {
        for (int i = 0; i < floatingTextCount; i++) {
            int base = i * 9;
            if (floatingTextData[base + 7] <= 0) {
                Renderer.setFont(floatingTextData[base]);
                Renderer.setFontColor(floatingTextData[base + 1]);
                int blockHeight = Renderer.countCharLines(floatingTexts[i], screenWidth) * Renderer.lineHeight;
                g.setClip(0, 0, screenWidth, screenHeight);
                int x = floatingTextData[base + 2] - (Mission.cameraX >> 10);
                int y = floatingTextData[base + 3] - (Mission.cameraY >> 10);
                if (x < 0) {
                    x = 0;
                } else if (x + Renderer.charsWidth(floatingTexts[i]) > screenWidth) {
                    x = (short) (screenWidth - Renderer.charsWidth(floatingTexts[i]));
                }
                Renderer.drawChars(g, floatingTexts[i], x, y, screenWidth, blockHeight, 6);
            }
        }
    }

    /**
     * A row counts as occupied when an active text's y is at or above the given y and no more than
     * one line height above it. For example, with a line height of 12, a text at 100 covers y from
     * 100 to 112.
     */
    private static boolean isRowOccupied(int skipIndex, int y) {
        for (int i = 0; i < floatingTextCount; i++) {
            int base = i * 9;
            short rowY;
            if (i != skipIndex && floatingTextData[base + 7] <= 0 && (rowY = floatingTextData[base + 3]) <= y
                    && y <= rowY + Renderer.lineHeight) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waiting texts tick down only while their row is free. Active texts move by their velocity
     * and lose one frame of life, and are removed once life goes below 0.
     */
    static void updateFloatingTexts() {
        for (int i = 0; i < floatingTextCount; i++) {
            int base = i * 9;
            if (floatingTextData[base + 7] > 0) {
                if (!isRowOccupied(i, floatingTextData[base + 3])) {
                    floatingTextData[base + 7]--;
                }
            } else {
                short dx = floatingTextData[base + 4];
                short dy = floatingTextData[base + 5];
                floatingTextData[base + 2] += dx;
                floatingTextData[base + 3] += dy;
                Renderer.setFont(floatingTextData[base]);
                floatingTextData[base + 6]--;
                if (floatingTextData[base + 6] < 0) {
                    removeFloatingText(i--);
                }
            }
        }
    }

    /**
     * Closes the gap by shifting every later slot back one, keeping the 9-short data and the text
     * references aligned. Calling it with no texts has no effect.
     */
    private static void removeFloatingText(int index) {
        if (floatingTextCount > 0) {
            for (int i = 9 * (index + 1); i < 9 * floatingTextCount; i++) {
                floatingTextData[i - 9] = floatingTextData[i];
            }
            for (int i = index + 1; i < floatingTextCount; i++) {
                floatingTexts[i - 1] = floatingTexts[i];
            }
            floatingTextCount--;
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the checked-exception rule does
        // not apply. The declared return type lets callers write it after throw.
        throw (T) thrown;
    }
}

/*
 * Runs the game's main loop and input handling on a full-screen canvas, and draws the HUD and
 * radar. Key events fill bit masks: each bit is one row of keyMap. run() then, once per frame,
 * turns those masks into single-frame presses and repeating fires, paces the frame, and lets the
 * current gameState update. It applies any state change that setState requested and then repaints.
 * paint() picks a screen from the same gameState. runFlags is shared by the key handlers, the loop
 * and the pause helpers, and controls running and pausing. The file also holds the helpers the
 * rest of the game uses: fixed-point trig, an integer square root, resource loading, and a small
 * queue of floating text records.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Keys physically held now: keyPressed sets a key's bits and keyReleased clears them.
    */
   private static long keysDown;
   /**
    * Presses collected since the last frame. run() copies them into keysLatched and then clears
    * them, so each press is seen by exactly one frame's update.
    */
   private static long keysPressedNow;
   /**
    * Presses for the frame being updated. isHeld reads this mask, and run() zeroes it at the end
    * of every frame, so it is true for a single frame per press.
    */
   private static long keysLatched;
   private static int keyCount;
   /**
    * Per key row, the tickCount of that key's last press. run() uses it to spot a second press
    * within 15 frames; it is sized to keyMap.length in initKeys.
    */
   private static long[] keyHoldTicks;
   private static long keysHeldLong;
   private static long keysReleasedNow;
   private static long keysFiredNow;
   /**
    * Tick stamp of the last time held keys were copied into keysFiredNow; a gap of more than 300
    * ticks makes held keys fire again.
    */
   private static long lastInputStamp;
   /**
    * While above zero, run() discards all key input each frame and counts down. When it reaches
    * zero, resetKeys() runs, so a press carried across a screen change cannot trigger the next
    * screen.
    */
   private static int pauseTicks;
   /**
    * Rolling decimal value of the last typed digit keys. typedModulus keeps it to eight digits,
    * and it is compared against two codes that set cheatFlags bits.
    */
   private static int typedNumber;
   private static int typedModulus;
   private static boolean typingEnabled;
   // Key codes per action; row n sets bit n of the key masks.
   private static final int[][] keyMap;
   private static int cheatFlags;
   public static GameCanvas instance;
   private static boolean sleepEnabled;
   /**
    * TickTimer stamp of the current frame. prevFrameTime holds the previous one, and their
    * difference is the frame length used for pacing and updates.
    */
   private static long frameTime;
   private static long prevFrameTime;
   // Bit 1: running, bit 2: paused, bit 4: pausing allowed, bit 8: wait for pause.
   private static int runFlags;
   public static Random random;
   public static int canvasWidth;
   public static int canvasHeight;
   /**
    * When positive, a frame gap longer than this makes run() pause the game; when zero or
    * negative, hideNotify pauses directly instead.
    */
   public static short idleTimeout;
   /**
    * Cosine of 0 to 90 degrees in 2-degree steps, scaled by 1000; entry i is cos(2i degrees), so
    * entry 30 is 500. sinTable and atanDegrees both index it.
    */
   private static final short[] sineTable;
   public static acecombat midlet;
   public static Sprite2[] sprites;
   public static Effect sceneMain;
   public static Effect sceneAlt;
   public static Effect sceneThird;
   public static int tickCount;
   public static int gameState;
   /**
    * State requested by setState; run() applies it after the current state's update and calls that
    * state's entry routine.
    */
   private static int nextState;
   public static int menuIndex;
   public static int hudX;
   public static int hudY;
   public static int pickCount;
   public static int spawnCount;
   public static int unitCount;
   public static int enemyCount;
   public static int blockCount;
   public static int shotCount;
   public static int scoreA;
   public static int scoreB;
   public static int scoreC;
   public static int scoreD;
   public static int scoreE;
   public static int scoreF;
   public static int scoreG;
   public static int scoreH;
   public static int scoreI;
   public static int scoreJ;
   public static boolean soundOn;
   public static byte soundMode;
   public static boolean vibrateOn;
   public static int ammoA;
   public static int ammoB;
   public static int ammoC;
   public static int ammoD;
   public static int ammoE;
   public static int ammoF;
   public static int ammoG;
   public static int ammoH;
   // Checkpoint copies of ammoA..ammoH and soundOn (BattleScene.saveSettings / enterMode).
   static int savedStat1;
   static int savedStat2;
   static int savedStat3;
   static int savedStat4;
   static int savedStat5;
   static int savedStat6;
   static int savedStat7;
   static int savedStat8;
   static boolean savedSoundOn;
   static boolean paused;
   public static int missionA;
   public static int missionB;
   public static int missionC;
   public static int missionD;
   public static int missionE;
   public static boolean hardMode;
   public static boolean bossAlive;
   static int waveIndex;
   static int waveTimer;
   static boolean waveActive;
   static boolean slowMode;
   static boolean autoFire;
   private static boolean pendingRetry;
   private static int retryX;
   private static int retryY;
   private static int retryZ;
   private static Image radarImage;
   static int flashTicks;
   static int flashId;
   static boolean showHint;
   /** Set by Renderer.resetAfterSave on resume; the next Screens.paintMenu puts the cursor back. */
   static boolean resetMenuCursor;
   /**
    * Phase of the paged text window in state 56: 0 slides in, 1 shows pages, 2 slides out.
    * introTimer counts the slide frames from 0 to 7 and back.
    */
   private static int introPhase;
   private static int introTimer;
   private static int selectedLevel;
   private static int cursorFlag;
   private static int cursorX;
   private static int cursorY;
   private static int cursorW;
   private static int cursorH;
   private static int scrollOffset;
   private static int levelFlags;
   private static int pageCount;
   private static int linesPerPage;
   private static int currentPage;
   private static int blinkTicks;
   private static boolean drawRadar;
   /**
    * Number of live text records, 0 to 16. Records stay packed at the front of bulletData and
    * bulletSprites.
    */
   static int bulletSlots;
   /**
    * Nine shorts per record: layer, layer mode, x, y, dx, dy, frames left, a wait count that holds
    * the record back while its line is taken, and a field cleared on add.
    */
   private static short[] bulletData;
   /**
    * Encoded text of each record, at the same slot index as its nine shorts in bulletData.
    */
   private static short[][] bulletSprites;

   static {
      int[] shortOffsets = new int[]{0, 3, 7};
      int[] midOffsets = new int[]{0, 38, 56};
      int[] longOffsets = new int[]{0, 2, 5, 9, 13, 21, 35, 39, 41, 42, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 56};
      int[] pairOffsets = new int[]{0, 7};
      int[] stepOffsets = new int[]{0, 1, 2, 3, 4};
      int[] spacedOffsets = new int[]{0, 8, 14, 21, 27, 30};
      keysDown = 0L;
      keysPressedNow = 0L;
      keysLatched = 0L;
      keysHeldLong = 0L;
      keysReleasedNow = 0L;
      keysFiredNow = 0L;
      lastInputStamp = 0L;
      pauseTicks = 0;
      typingEnabled = true;
      // Rows 0 to 9 each hold the key codes for one digit, so the row number is the digit typed.
      // Many rows hold only 0, which is why keyPressed ignores key code 0.
      keyMap = new int[][]{{109, 48, 77}, {114, 49, 82}, {116, 50, 84}, {121, 51, 90}, {102, 52, 70}, {103, 53, 71},
            {104, 54, 72}, {118, 55, 86}, {98, 56, 66}, {110, 57, 78}, {106}, {117}, {-6}, {-7}, {-5}, {-3}, {-4},
            {-1}, {-2}, new int[0], {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
            {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
            {0}, {0}, {0}, {0}, {0}, {0}, {0}};
      sleepEnabled = true;
      prevFrameTime = 0L;
      runFlags = 1;
      // Defaults that apply only until the constructor reads the real canvas size.
      canvasWidth = 320;
      canvasHeight = 240;
      sineTable = new short[]{1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829, 809, 788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241, 207, 173, 139, 104, 69, 34, 0};
      short[] shakeUp = new short[]{-4, 1};
      short[] shakeFlat = new short[]{-4, 0};
      soundOn = false;
      paused = false;
      hardMode = false;
      bossAlive = false;
      waveIndex = 0;
      slowMode = false;
      autoFire = false;
      pendingRetry = false;
      radarImage = null;
      flashTicks = 0;
      int[] sineSteps = new int[]{0, 2588, 5000, 7071, 8660, 9659, 10000};
      bulletSlots = 0;
      bulletData = new short[144];
      bulletSprites = new short[16][];
   }

   /**
    * Builds the mask for a key code by scanning every row of keyMap. A code listed in several rows
    * sets several bits, and an unmapped code gives 0, which both key handlers treat as "ignore".
    */
   private static long keyBit(int keyCode) {
      long bits = 0L;

      for(int row = 0; row < keyMap.length; ++row) {
         for(int col = 0; col < keyMap[row].length; ++col) {
            if (keyMap[row][col] == keyCode) {
               bits |= 1L << row;
            }
         }
      }

      return bits;
   }

   /**
    * Called by the platform on a key press. While the game is paused, only a key on row 5 does
    * anything, and it resumes the game. Otherwise the press may feed the typed-number check and is
    * then recorded in both keysDown and keysPressedNow.
    */
   public final void keyPressed(int keyCode) {
      long bits;
      if (keyCode != 0 && (bits = keyBit(keyCode)) != 0L) {
         if ((runFlags & 2) == 2) {
            if ((bits & 32L) != 0L) {
               // To resume, input is reset, the engine is reset and flushed, and runFlags becomes
               // running plus pausing allowed with the paused bit cleared. tickClock() then moves
               // the baseline so the time spent paused is not counted as one long frame.
               if ((runFlags & 2) == 2) {
                  resetKeys();
                  System.gc();
                  Renderer.resetAfterSave();
                  System.gc();
                  Renderer.resumeSounds();
                  runFlags = 5;
                  tickClock();
               }
               return;
            }
            return;
         }

         // Typed digits are matched against two cheat codes.
         if (typingEnabled && bits >= 1L && bits <= 512L) {
            // The new digit is shifted in and the oldest digit drops off through the modulus.
            // Typing 1, 2, 3 gives 1, 12, 123, and a ninth digit pushes out the first. A match
            // sets a cheatFlags bit and starts the number over.
            typedNumber *= 10;
            typedNumber += keyIndex(bits) - keyIndex(1L);
            typedNumber %= typedModulus;
            switch(typedNumber) {
            case 61363848:
               cheatFlags |= 2;
               typedNumber = 0;
               break;
            case 84836316:
               cheatFlags |= 1;
               typedNumber = 0;
               break;
            default:
               break;
            }
         }

         // keysDown tracks the held state, and keysPressedNow makes sure a press shorter than one
         // frame is still seen by the next update.
         keysDown |= bits;
         synchronized(GameCanvas.class) {
            keysPressedNow |= bits;
         }
      }
   }

   /**
    * Clears the key from the held mask and records the release. run() zeroes keysReleasedNow each
    * frame, so it is visible only until the next frame.
    */
   public final void keyReleased(int keyCode) {
      long bits;
      if ((bits = keyBit(keyCode)) != 0L) {
         keysDown &= ~bits;
         keysReleasedNow |= bits;
      }
   }

   /**
    * Must run before the first frame: run() indexes keyHoldTicks for every key row. typedModulus
    * ends as 10 to the 8th, which keeps typedNumber to eight digits.
    */
   private static void initKeys() {
      keyHoldTicks = new long[keyCount = keyMap.length];
      typedModulus = 1;
      cheatFlags = 0;
      typedNumber = 0;

      for(int digit = 0; digit < 8; ++digit) {
         typedModulus *= 10;
      }
   }

   /**
    * Clears every input mask and restarts the repeat timer from now. That means a key still held
    * afterwards will not fire again for another 300 ticks.
    */
   public static void resetKeys() {
      keysPressedNow = 0L;
      keysLatched = 0L;
      keysReleasedNow = 0L;
      keysDown = 0L;
      keysFiredNow = 0L;
      lastInputStamp = TickTimer.ticks;
   }

   /**
    * Returns the row whose single bit equals the argument. A mask with no bit or with several bits
    * matches no row and gets Integer.MIN_VALUE.
    */
   private static int keyIndex(long bit) {
      for(int row = 0; row < keyMap.length; ++row) {
         if (1L << row == bit) {
            return row;
         }
      }

      return -2147483648;
   }

   /**
    * True if any key in the mask was newly pressed in the frame being updated; a key held down for
    * many frames is true only in its first frame.
    */
   public static boolean isHeld(long mask) {
      if ((keysLatched & mask) != 0L) {
         return true;
      }
      return false;
   }

   /**
    * True while any key in the mask is physically down, whatever frame it was pressed in.
    */
   public static boolean isDown(long mask) {
      if ((keysDown & mask) != 0L) {
         return true;
      }
      return false;
   }

   /**
    * True on a frame where held keys were copied into keysFiredNow: any frame with a new press,
    * and after that once every 300 ticks while nothing new is pressed.
    */
   public static boolean isFired(long mask) {
      if ((keysFiredNow & mask) != 0L) {
         return true;
      }
      return false;
   }

   protected GameCanvas() {
   }

   /**
    * Publishes this canvas and the midlet through static fields, so the static helpers and other
    * classes can reach them. The fixed-rate timer then drives TickTimer.ticks, which all frame
    * timing is measured against. Pausing is enabled only after the keys and clock are set up.
    */
   public GameCanvas(acecombat owner) {
      midlet = owner;
      instance = this;
      Renderer.loadSoundSettings();
      random = new Random();
      this.setFullScreenMode(true);
      canvasWidth = this.getWidth();
      canvasHeight = this.getHeight();
      (new Timer()).scheduleAtFixedRate(new TickTimer(), 0L, 100L);
      initKeys();
      tickClock();
      runFlags |= 4;
   }

   /**
    * Returns the ticks since the previous call and makes now the new baseline. Callers use it to
    * throw away a gap, such as a pause or a slow load, so it is not counted as frame time.
    */
   public static long tickClock() {
      long elapsed = (frameTime = TickTimer.ticks) - prevFrameTime;
      prevFrameTime = frameTime;
      return elapsed;
   }

   /**
    * Stops the loop and then ends the MIDlet; any exception on the way out is ignored.
    */
   public static void exitGame() {
      try {
         stopGame();
         midlet.notifyDestroyed();
      } catch (Exception e) {
      }

   }

   /**
    * Loads a resource by absolute path from the acecombat class's JAR. A missing file becomes an
    * IOException, and any Throwable leaves through rethrowUnchecked, so callers need no throws
    * clause.
    */
   public static DataInputStream openResource(String name) {
      try {
         String path = "/" + name;
         InputStream stream;
         if ((stream = Class.forName("acecombat").getResourceAsStream(path)) == null) {
            throw new IOException("File not found: " + path);
         }
         return new DataInputStream(stream);
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * Draws one frame under a lock on the Graphics object. Engine.isBusy() skips the frame
    * entirely, an active transition comes next, the pause screen comes after that, and only then
    * does gameState pick the screen to draw.
    */
   public final void paint(Graphics g) {
      synchronized(g) {
         if (Renderer.isUrlPending()) {
            return;
         }

         if (Renderer.storeState != 0) {
            Renderer.drawErrorScreen(g);
         } else if ((runFlags & 2) == 2) {
            Renderer.drawScreen(g);
         } else {
            switch(gameState) {
            case 0:
               g.setClip(0, 0, canvasWidth, canvasHeight);
               g.setColor(0);
               g.fillRect(0, 0, canvasWidth, canvasHeight);
               break;
            case 10:
               Screens.paintLoading(g);
               break;
            case 11:
               g.setClip(0, 0, canvasWidth, canvasHeight);
               g.setColor(16777215);
               g.fillRect(0, 0, canvasWidth, canvasHeight);
               break;
            case 20:
               Screens.paintLogo(g);
               break;
            case 30:
               Screens.paintSplash(g);
               break;
            case 40:
               Screens.paintIntro(g);
               break;
            case 41:
            case 51:
            case 55:
            case 80:
            case 85:
            case 95:
               Screens.paintLoading(g);
               break;
            case 50:
               Screens.paintMenu(g);
               break;
            case 52:
               Screens.paintResults(g);
               break;
            case 56: {
               Level.paintFrame(g);
               waveActive = false;
               // The text window slides in from the right edge in seven steps. With a width of
               // 240, slideStep is 34; at introTimer 3, clipX is 240 - 102 = 138, so the rightmost
               // 102 pixels show. In phase 1 the clip covers the whole window.
               int slideStep = canvasWidth / 7;
               int clipX = canvasWidth - scrollOffset - introTimer * slideStep;
               if (introPhase == 1) {
                  clipX = scrollOffset;
               }

               if (drawRadar) {
                  Level.paintFrame(g);
               }

               g.setClip(clipX, 0, canvasWidth - scrollOffset - clipX, canvasHeight);
               int panelRight = canvasWidth;
               sprites[40].drawPart(g, 1, canvasWidth - scrollOffset - panelRight, 0, 0);
               // The continuation frame is drawn only while more pages remain after the current
               // one.
               if (currentPage < pageCount - 1) {
                  sprites[40].drawPart(g, 2, canvasWidth - scrollOffset - panelRight + sprites[40].width[1] - sprites[40].width[0], 0, 0);
               }

               if (introPhase == 1) {
                  if (cursorFlag != 0) {
                     sprites[43].drawPart(g, cursorFlag - 1, sprites[40].partOffX[1][0], sprites[40].partOffY[1][0], 0);
                  }

                  Renderer.selectPack(1);
                  Renderer.drawSprite(0);
                  // Draws the current page of text: the start offset is currentPage times
                  // linesPerPage lines, inside the cursor box that startWave computed.
                  Renderer.drawWordIdWrapped(g, selectedLevel, cursorX, cursorY, cursorW, cursorH, currentPage * linesPerPage, 0);
                  Renderer.selectPack(1);
                  Renderer.drawSprite(1);
                  Renderer.drawWordIdWrapped(g, 272, sprites[40].partOffX[1][1], sprites[40].partOffY[0][1], sprites[40].getCellWidth(1, 1), sprites[40].getCellHeight(0, 1), 0, 3);
               }

               g.setClip(0, 0, canvasWidth, canvasHeight);
               break;
            }
            case 60:
               Screens.paintStageSelect(g);
               break;
            case 70:
               Screens.paintStageMap(g);
               break;
            case 90:
               Level.paintFrame(g);
               break;
            case 100:
            case 110:
            case 111:
               Screens.paintLoading(g);
               break;
            case 104:
               Level.paintStageSelect(g);
               break;
            case 105:
               Level.paintStageSummary(g);
               break;
            case 106:
               Level.paintScore(g);
               break;
            case 107:
               Level.paintDialog(g);
               break;
            case 108:
               Screens.paintWait(g);
               break;
            default:
               break;
            }
         }

      }
   }

   /**
    * Main loop, running while bit 1 of runFlags is set. Each pass paces the frame to about 65
    * ticks, derives the per-frame input masks, updates the active state or transition, applies any
    * requested state change, and repaints.
    */
   public final void run() {
      while((runFlags & 1) == 1) {
         ++tickCount;

         try {
            // A busy engine ends the game. While paused, the loop only repaints every 100 ms and
            // skips all input and update work.
            if (Renderer.isUrlPending()) {
               exitGame();
               return;
            }

            if ((runFlags & 2) == 2) {
               Thread.sleep(100L);
               this.repaint();
               this.serviceRepaints();
               continue;
            }
         } catch (Exception e) {
         }

         frameTime = TickTimer.ticks;
         // On the first frame there is no previous stamp, so the baseline is set to now and the
         // first frame length is 0.
         if (prevFrameTime == 0L) {
            prevFrameTime = frameTime;
         }

         long frameMs = frameTime - prevFrameTime;
         // A frame gap longer than idleTimeout means the app was most likely suspended, so the
         // game pauses as if it had been hidden.
         if (idleTimeout > 0 && (runFlags & 4) == 4 && frameMs > idleTimeout) {
            pauseIfHidden();
         }

         // Sleeps out the rest of a 65 ms frame: a 20 ms frame sleeps 45 ms, giving a frame length
         // of about 65. The wake stamp is used only if it is within 1000 ticks of the frame start,
         // so a long stall during the sleep does not stretch the frame.
         if (sleepEnabled && frameMs < 65L) {
            try {
               Thread.sleep(65L - frameMs);
            } catch (Exception e) {
            }

            long wakeStamp;
            if ((wakeStamp = TickTimer.ticks) - frameTime < 1000L) {
               frameTime = wakeStamp;
            }

            frameMs = frameTime - prevFrameTime;
         }

         // The frame length is capped at 4000 so an update never gets a larger step than that.
         if (frameMs > 4000L) {
            frameMs = 4000L;
         }

         // Held keys fire when something new is pressed, and auto-repeat every 300 ticks after
         // that.
         if (keysPressedNow != 0L || TickTimer.ticks - lastInputStamp > 300L) {
            keysFiredNow |= keysDown;
            lastInputStamp = TickTimer.ticks;
         }

         // While input is suppressed, every press and release this frame is dropped. On the last
         // suppressed frame, resetKeys also restarts the repeat timer.
         if (pauseTicks > 0) {
            --pauseTicks;
            keysDown = 0L;
            keysPressedNow = 0L;
            keysReleasedNow = 0L;
            if (pauseTicks == 0) {
               resetKeys();
            }
         }

         prevFrameTime = frameTime;
         // Moves the collected presses into the frame's latched mask. Clearing the source means a
         // press is handled only once, even if the state changes.
         synchronized(GameCanvas.class) {
            keysLatched = keysPressedNow;
            keysPressedNow = 0L;
         }

         // A key pressed twice within 15 ticks counts as a double press.
         for(int key = 0; key < keyCount; ++key) {
            long bit = 1L << key;
            if ((keysLatched & bit) != 0L) {
               if (tickCount - keyHoldTicks[key] < 15L) {
                  keysHeldLong |= bit;
                  // Resetting the stamp after a double press means a third quick press starts a
                  // new pair instead of counting as another double.
                  keyHoldTicks[key] = 0L;
               } else {
                  keyHoldTicks[key] = tickCount;
               }
            }
         }

         keysReleasedNow = 0L;
         // A running transition takes the update instead of the state machine. The state's own
         // update runs only when neither a transition is active nor the game is paused.
         if (Renderer.storeState != 0) {
            Renderer.updateUrlState();
         } else if ((runFlags & 2) != 2) {
            long updateStep = frameMs;

            // Any exception from a state update is swallowed, so the loop goes on with the next
            // frame.
            try {
               switch(gameState) {
               case 0:
                  setState(10);
                  break;
               case 10:
                  if (Screens.loadStepK()) {
                     resetKeys();
                     // Entering the menu suppresses input for at least 10 frames, so a key still
                     // held from the previous screen cannot pick an item.
                     if (pauseTicks < 10) {
                        pauseTicks = 10;
                     }

                     keysDown = 0L;
                     keysPressedNow = 0L;
                     keysLatched = 0L;
                     keysReleasedNow = 0L;
                     runFlags |= 4;
                     Screens.restartMenu();
                  }
                  break;
               case 11:
                  setState(20);
                  break;
               case 20:
                  Screens.updateLogo();
                  break;
               case 30:
                  Screens.updateSplash(updateStep);
                  break;
               case 40:
                  Screens.updateIntro(updateStep);
                  break;
               case 41:
                  if (Screens.loadStepC()) {
                     Screens.openSub(2);
                     Renderer.requestSound(32773, -1);
                  }
                  break;
               case 42:
                  if (Screens.loadStepB()) {
                     Screens.openSub(2);
                     Renderer.requestSound(32773, -1);
                  }
                  break;
               case 50:
                  Screens.handleMenuInput();
                  break;
               case 51:
                  if (Screens.loadStepH()) {
                     Screens.showTopPage = true;
                     setState(52);
                     Screens.selectorRow = 0;
                     // The list starts two entries below the highest level reached, but not below
                     // 0; with a bonus, it starts one below. With highestLevel 5 that is 3, or 4
                     // with a bonus.
                     Screens.listCursorA = 0 >= Level.maxStage - 2 ? 0 : Level.maxStage - 2;
                     if (Level.clearedLast) {
                        Screens.listCursorA = Level.maxStage - 1;
                     }

                     Screens.listCursorB = 0;
                     Screens.listScrollA = 0 >= Level.maxStage - 2 ? 0 : Level.maxStage - 2;
                     // Keeps five rows visible: with itemCount 7 and listFirst 3, 3 + 5 > 7, so
                     // listScrollA becomes 2.
                     if (Screens.listCursorA + 5 > Screens.itemCount) {
                        Screens.listScrollA = Screens.itemCount - 5;
                     }

                     Screens.listScrollB = 0;
                     Screens.updateAchievements();
                  }

                  // This check runs on every frame of state 51. A transition starts unless the
                  // engine reports event 5 as consumed.
                  if (!Renderer.isSoundPlaying(5)) {
                     Renderer.requestSound(32773, -1);
                  }
                  break;
               case 52:
                  Screens.updateListScroll();
                  break;
               case 55:
                  if (Screens.loadStepA()) {
                     Level.spawnVariant = Level.maxStage;
                     Screens.pulseTimer = 0;
                     Screens.setRange(187 + Level.spawnVariant, sprites[46].width[48] - 2 * sprites[46].width[31] - 8, sprites[46].height[48]);
                     setState(60);
                     Renderer.requestSound(32769, -1);
                  }
                  break;
               case 56:
                  // With autoFire on, a press on the row-3 key marks the text window to advance to
                  // the next stage once it closes.
                  if (autoFire && isHeld(8L)) {
                     pendingRetry = true;
                  }

                  drawRadar = true;
                  // Phase 0 slides the window in over 7 frames. Phase 1 pages through the text.
                  // Phase 2 counts introTimer back down from 7 and then hands control on.
                  switch(introPhase) {
                  case 0:
                     if (++introTimer >= 7) {
                        introTimer = 7;
                        introPhase = 1;
                        showHint = true;
                     }
                     break;
                  case 1:
                     // A page turn is delayed: the press sets blinkTicks to 7 and it counts down,
                     // so the page advances on the sixth frame, counting the press frame. Presses
                     // during the countdown are ignored.
                     if (blinkTicks == 0 && isHeld(20512L)) {
                        blinkTicks = 7;
                     }

                     if (blinkTicks > 1) {
                        --blinkTicks;
                     }

                     if (blinkTicks == 1) {
                        blinkTicks = 0;
                        // After the last page, an actor script waiting on this text (levelFlags
                        // bit 2) takes over and the window stays in phase 1. Otherwise the window
                        // starts to close.
                        if (++currentPage >= pageCount) {
                           if ((levelFlags & 2) != 0 && Actor.currentCutscene != null) {
                              Actor.currentCutscene.updateCutscene();
                           } else {
                              introPhase = 2;
                           }
                        }
                        break;
                     }

                     if (!Level.waitingInput) {
                        drawRadar = false;
                     }
                     break;
                  case 2:
                     showHint = false;
                     // Once the slide-out ends, a pending retry moves to the next stage index,
                     // going back to 0 after the last one, and reopens the same text with the
                     // saved arguments. Otherwise play resumes in state 90.
                     if (--introTimer == 0) {
                        if (pendingRetry) {
                           if (Screens.currentStage < Renderer.pageTotal - 1) {
                              ++Screens.currentStage;
                           } else {
                              Screens.currentStage = 0;
                           }

                           Screens.selectStage(Screens.currentStage);
                           pendingRetry = false;
                           startWave(retryX, retryY, retryZ);
                        } else {
                           if (Level.tutorialMode && 149 == selectedLevel) {
                              BattleScene.stageClear = true;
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
                  Screens.handleInput();
                  break;
               case 70:
                  if (autoFire) {
                     if (isHeld(512L)) {
                        Level.totalGold += 1000;
                     } else if (isHeld(8L)) {
                        ++Screens.points;
                     }
                  }

                  Screens.updateStageInput();
                  break;
               case 80:
                  if (Screens.loadStepG()) {
                     setState(90);
                     Level.releaseStageKeysAlt();
                  }
                  break;
               case 85:
                  if (Screens.loadStepF()) {
                     setState(90);
                     Level.releaseStageKeysAlt();
                  }
                  break;
               case 90:
                  // A press on the row-13 key ends the stage and starts state 115 with a 4-frame
                  // countdown. Otherwise the stage updates normally this frame.
                  if (isHeld(8192L)) {
                     Level.handleKeys();
                     Screens.openSub(9);
                     setState(115);
                     waveTimer = 4;
                     break;
                  }

                  Level.updateFrame();
                  break;
               case 95:
                  if (Screens.loadStepD()) {
                     setState(104);
                  }
                  break;
               case 100:
                  if (Screens.loadStepJ()) {
                     setState(50);
                     Renderer.requestSound(32773, -1);
                     Screens.openSub(2);
                  }
                  break;
               case 104:
                  // On confirm, the next state is chosen before the level counter moves. Whatever
                  // branch is taken, currentLevel then goes up by one but never past 9, and
                  // highestLevel follows it upward.
                  if (isHeld(20512L)) {
                     if (Level.currentStage == 9 && Level.clearedLast && !Level.secret) {
                        Level.canContinue = true;
                     }

                     if (Level.stageCleared) {
                        setState(106);
                        Renderer.requestSound(8203, 1);
                     } else if (Level.canContinue) {
                        Level.secret = true;
                        Screens.scrollPos = 0;
                        setState(107);
                     } else {
                        setState(55);
                     }

                     if (Level.currentStage < 9) {
                        ++Level.currentStage;
                     }

                     if (Level.maxStage < Level.currentStage) {
                        Level.maxStage = Level.currentStage;
                     }
                  }

                  if (isHeld(1L)) {
                     setState(105);
                  }
                  break;
               case 105:
                  if (isHeld(8192L)) {
                     setState(104);
                  }
                  break;
               case 106:
                  if (isHeld(20512L)) {
                     Renderer.stopSoundId(8203);
                     if (Level.canContinue) {
                        Level.secret = true;
                        Screens.scrollPos = 0;
                        setState(107);
                        break;
                     }

                     setState(55);
                  }
                  break;
               case 107:
                  if (isHeld(20512L)) {
                     setState(51);
                  }

                  if (isFired(131076L) && Screens.scrollPos > 0) {
                     --Screens.scrollPos;
                  }

                  // Scrolls the hint text down one line. hintCount stops where the last line
                  // reaches the bottom: with 12 lines and 5 visible, hintCount stops at 7.
                  if (isFired(262400L)) {
                     Renderer.selectPack(1);
                     Renderer.drawSprite(0);
                     int lineCount = Renderer.countWordLines(303, canvasWidth - 2 * ((canvasWidth - sprites[46].width[36]) / 2 + 10 + 10));
                     int visibleLines = (20 + sprites[46].height[36] + (canvasHeight - 30 - sprites[46].height[36] - sprites[49].height[2])
                           - (20 + sprites[46].height[36] + 10 + sprites[43].height[0])) / Renderer.baseline;
                     if (Screens.scrollPos + visibleLines < lineCount) {
                        ++Screens.scrollPos;
                     }
                  }
                  break;
               case 108:
                  Screens.updateWaitTick();
                  break;
               case 110:
                  if (Screens.loadStepE()) {
                     setState(50);
                     Renderer.requestSound(32773, -1);
                     Screens.openSub(2);
                  }
                  break;
               case 111:
                  if (Screens.loadStepI()) {
                     Screens.navigateTo(2, 4);
                  }
                  break;
               case 115:
                  // Counts down 4 frames and starts the stage when 2 frames remain. From then on
                  // it sets phase 9 on every frame until another state is chosen.
                  if (waveTimer > 0) {
                     --waveTimer;
                     if (2 == waveTimer) {
                        Level.handleMiddleKeys();
                     }
                     break;
                  }

                  Screens.openSub(9);
                  break;
               case 116:
                  if (waveTimer > 0) {
                     --waveTimer;
                     if (2 == waveTimer) {
                        Level.handleMiddleKeys();
                     }
                     break;
                  }

                  setState(50);
                  Screens.openSub(18);
                  Renderer.requestSound(32777, 1);
                  break;
               case 120:
                  exitGame();
                  break;
               default:
                  break;
               }

               // The requested state takes effect only here, after the current state's update, so
               // the new screen's entry routine runs before its first update or paint.
               if (nextState != gameState) {
                  switch(gameState = nextState) {
                  case 10:
                     Screens.switchScene(10, 12);
                     break;
                  case 20:
                     Screens.startLogo();
                     break;
                  case 30:
                     Screens.startSplash();
                     break;
                  case 40:
                     Screens.startIntro();
                     tickClock();
                     break;
                  case 41:
                     Screens.switchScene(41, 2);
                     break;
                  case 42:
                     Screens.switchScene(42, 5);
                     break;
                  case 51:
                     Screens.switchScene(51, 10);
                     break;
                  case 55:
                     Screens.switchScene(55, 20);
                     break;
                  case 80:
                     Screens.switchScene(80, 92);
                     break;
                  case 85:
                     Screens.switchScene(85, 16);
                     break;
                  case 95:
                     Screens.switchScene(95, 10);
                     break;
                  case 100:
                     Screens.switchScene(100, 16);
                     break;
                  case 110:
                     Screens.switchScene(110, 10);
                     break;
                  case 111:
                     Screens.switchScene(111, 10);
                     break;
                  default:
                     break;
                  }
               }
            } catch (Exception e) {
            }
         }

         // The single-frame masks are cleared so none of them carry over to the next frame.
         keysLatched = 0L;
         keysFiredNow = 0L;
         keysHeldLong = 0L;
         // While the wait-for-pause bit is set, the loop spins in 1 ms sleeps until the paused bit
         // appears.
         if ((runFlags & 8) == 8) {
            while((runFlags & 2) != 2) {
               try {
                  Thread.sleep(1L);
               } catch (Exception e) {
               }
            }
         }

         // Repaints only while still running; stopGame clears runFlags, and the loop then exits at
         // its next check.
         Renderer.openUrl();
         if ((runFlags & 1) == 1) {
            this.repaint();
            this.serviceRepaints();
         }
      }
   }

   /**
    * Called when the canvas is hidden. It pauses directly only when no idle timeout is set;
    * otherwise run() pauses through its frame-gap check.
    */
   public final void hideNotify() {
      if (idleTimeout <= 0) {
         pauseIfHidden();
      }

   }

   /**
    * Always clears input. It pauses only when pausing is allowed and the engine permits it, the
    * loop is running, and the game is neither already paused nor waiting for a pause.
    */
   public static void pauseIfHidden() {
      resetKeys();
      if ((runFlags & 4) == 4 && Renderer.canPause) {
         if ((runFlags & 1) == 1 && (runFlags & 2) != 2 && (runFlags & 8) != 8) {
            runFlags |= 2;
            Renderer.suspendSounds();
         }
      }

   }

   /**
    * Does anything only while running. Clearing runFlags ends the run() loop, and tickClock()
    * resets the baseline.
    */
   public static void stopGame() {
      if ((runFlags & 1) == 1) {
         if (Renderer.soundInitialised) {
            Renderer.stopAllSounds();
         }

         Screens.saveState(true);
         tickClock();
         runFlags = 0;
      }

   }

   /**
    * Sine in thousandths, computed as the cosine of 90 minus the angle. sinDegrees(30) reads the
    * entry for 60 degrees, which is 500.
    */
   public static final int sinDegrees(int degrees) {
      return sinTable(90 - degrees);
   }

   /**
    * Cosine in thousandths at 2-degree resolution: odd degrees round down to the even step below.
    * The angle is brought into 0..359 and then reflected into the table's quadrant. Traced: 120
    * gives -table[30] = -500, 200 gives -table[10] = -939, and 300 gives table[30] = 500.
    */
   public static int sinTable(int degrees) {
      int angle;
      if ((angle = degrees % 360) < 0) {
         angle += 360;
      }

      if (angle < 90) {
         return sineTable[angle / 2];
      }

      if (angle < 180) {
         angle -= 90;
         return -sineTable[(90 - angle) / 2];
      }

      if (angle < 270) {
         angle -= 180;
         return -sineTable[angle / 2];
      }

      angle -= 270;
      return sineTable[(90 - angle) / 2];
   }

   /**
    * Angle in degrees from the positive x axis toward positive y, in steps of 2. Negative dy
    * mirrors the result to 360 minus it, and negative dx mirrors it to 180 minus it, so the search
    * only ever handles the first quadrant.
    */
   public static int atanDegrees(int dx, int dy) {
      if (dx == 0 && dy == 0) {
         return 0;
      }

      if (dy < 0) {
         return 360 - atanDegrees(dx, -dy);
      }

      if (dx < 0) {
         return 180 - atanDegrees(-dx, dy);
      }

      int angle = 0;
      // ratio is the squared cosine of the angle in thousandths. The loop finds the first table
      // step whose squared cosine is not above it, so dx = dy = 1 gives 500, step 23 passes at
      // 481, and the result is 46. dx = 0 gives 90.
      long ratio = (long) dx * 1000 * dx / ((long) dx * dx + (long) dy * dy);

      for(int step = 0; step < sineTable.length; ++step) {
         if (ratio >= sineTable[step] * sineTable[step] / 1000) {
            angle = step << 1;
            break;
         }
      }

      return angle;
   }

   /**
    * Integer square root, rounded down; inputs above 2 to the 30th give -1.
    */
   public static int isqrt(int value) {
      if (value > 1073741824) {
         return -1;
      }

      int bit = 4;
      int root = 0;

      // Raise bit to the first power of four not below value.
      while(value > (bit <<= 2)) {
      }

      // Finds the root one bit at a time, from the highest power of four down. For 10: bit 16 is
      // too big; bit 4 leaves 6 with root 4; bit 1 tries 5, leaving 1 with root 3; the result is
      // 3.
      do {
         int trial = bit + root;
         root >>= 1;
         if (trial <= value) {
            value -= trial;
            root |= bit;
         }
      } while((bit >>= 2) > 0);

      return root;
   }

   /**
    * Only records the request; run() switches after the current update. Passing the current state
    * does not cancel an earlier request made in the same frame.
    */
   public static void setState(int state) {
      if (state != gameState) {
         nextState = state;
      }
   }

   /**
    * Builds the translucent radar backdrop once and reuses it. It fills every pixel with the same
    * colour at alpha 178, sized to the inner area of frame 15 of sprites[42], 6 pixels smaller
    * each way, to match the radar drawn by paintState.
    */
   public static void createRadarImage() {
      if (radarImage == null) {
         int width = sprites[42].width[15] - 6;
         int height = sprites[42].height[15] - 6;
         int color = 1776411;
         int[] pixels = new int[width * height];

         for(int index = 0; index < pixels.length; ++index) {
            pixels[index] = (178 << 24) + color;
         }

         radarImage = Image.createRGBImage(pixels, width, height, true);
      }

   }

   /**
    * Draws the in-play HUD: off-screen markers, the stage counter or score, the weapon gauges, the
    * radar, the health and cooldown gauges, the progress bar, and any flash message. World
    * positions are fixed-point with 10 fraction bits, so a right shift by 10 turns them into
    * pixels.
    */
   static void paintState(Graphics g) {
      if (!BattleScene.autoPilot || gameState == 56) {
         switch(Level.gameMode) {
         case 0:
         case 3:
         case 4:
         case 5:
         case 6: {
            for(int index = 0; index < Level.actorCount; ++index) {
               // Only type-50 actors outside the view get an edge marker. Two parameter pairs get
               // a marker on the bottom edge; others get a side arrow if they are near the view
               // and params[2] is positive.
               if (Level.actors[index] != null && Level.actors[index].typeId == 50 && !Level.actors[index].isInView()) {
                  if (15 == Level.actors[index].params[1] && 13 == Level.actors[index].params[0]
                        || 23 == Level.actors[index].params[1] && 13 == Level.actors[index].params[0]) {
                     int markerX = Level.actors[index].posX - Level.cameraX >> 10;
                     int frame = Level.frameCounter % sprites[30].partCellCounts[3];
                     sprites[30].drawPart(g, 3, frame, markerX, canvasHeight, 0);
                  } else if (Level.actors[index].isNearView() && Level.actors[index].params[2] > 0) {
                     int[] bounds = Level.actors[index].getBounds();
                     int markerY = (bounds[3] + bounds[1]) / 2 - Level.cameraY >> 10;
                     int markerX = 0;
                     int anim = 1;
                     // The arrow goes on the right edge with animation 2 when the actor is right
                     // of the screen's middle; otherwise it goes on the left edge with animation
                     // 1.
                     if (Level.actors[index].posX > Level.cameraX + (canvasWidth << 10) / 2) {
                        markerX = canvasWidth;
                        anim = 2;
                     }

                     int frame = Level.frameCounter % sprites[30].partCellCounts[anim];
                     sprites[30].drawPart(g, anim, frame, markerX, markerY, 0);
                  }
               }
            }

            Renderer.selectPack(0);
            Renderer.drawSprite(0);
            if (4 == Level.gameMode) {
               if (70 == BattleScene.alarmTimer) {
                  Renderer.drawWordIdWrapped(g, 165, 0, 0, canvasWidth, canvasHeight, 0, 1);
               } else if (Level.frameCounter % 10 > 5) {
                  // The alarm count is alarmTimer times 150/100/15, which works out to a tenth
                  // with each step rounded down. An alarmTimer of 45 gives 4. The count is capped
                  // at 6, and it shows on 4 of every 10 frames.
                  int seconds = BattleScene.alarmTimer * 150 / 100 / 15 <= 6 ? BattleScene.alarmTimer * 150 / 100 / 15 : 6;
                  Renderer.drawWrappedRange(g, Renderer.parseText(Renderer.wordText(166) + " " + (0 >= seconds ? 0 : seconds)), 0, 0, canvasWidth, canvasHeight, 0, 1);
               }
            } else if (3 == Level.gameMode) {
               if (BattleScene.patience < 20) {
                  short[] text = Renderer.parseText(Renderer.wordText(301) + " "
                        + (0 >= BattleScene.patience * 150 / 100 / 15 ? 0 : BattleScene.patience * 150 / 100 / 15));
                  Renderer.drawWrappedRange(g, text, sprites[42].width[1] + 3 + 26, 0,
                        canvasWidth - sprites[42].width[1] - sprites[42].width[4] - 3 - 2 * Renderer.textWidth("0") - 26, canvasHeight, 0, 1);
               }
            } else if (Level.tutorialMode) {
               if (Level.bossTimer != 153) {
                  Renderer.drawWordIdWrapped(g, Level.bossTimer, sprites[42].width[1] + 3 + 26, 0,
                        canvasWidth - sprites[42].width[1] - sprites[42].width[4] - 6 - 26, canvasHeight, 0, 1);
               }
            } else {
               Renderer.drawString(g, "" + BattleScene.score, canvasWidth >> 1, 0, 1);
            }

            if (BattleScene.facingRight && Level.gameMode != 3 && Level.gameMode != 6 && Level.gameMode != 4 && !Level.ropeEventActive) {
               sprites[42].drawPart(g, 2, 29, 3, 0);
               // The burst gauge fills from the bottom as burstTimer falls from 300: with a
               // 30-pixel frame and burstTimer 150, 15 pixels show.
               int burstFill = sprites[42].height[2] * (300 - BattleScene.burstTimer) / 300;
               g.setClip(29, 3 + sprites[42].height[2] - burstFill, sprites[42].width[2], burstFill);
               sprites[42].drawPart(g, 1, 29, 3, 0);
            }

            if (Level.gameMode != 3 && Level.gameMode != 4) {
               g.setClip(0, 0, canvasWidth, canvasHeight);
               sprites[42].drawPart(g, 5, canvasWidth - sprites[42].width[4] - 3, 3, 0);
               int attackFill = sprites[42].height[5] * (46 - BattleScene.attackTimer) / 46;
               g.setClip(canvasWidth - sprites[42].width[5] - 3, 3 + sprites[42].height[5] - attackFill, sprites[42].width[5], attackFill);
               sprites[42].drawPart(g, 4, canvasWidth - sprites[42].width[4] - 3, 3, 0);
            }

            // The radar sits above the bottom bar, inset 3 pixels. The image and dots are drawn
            // inside the frame's inner rectangle, 6 pixels smaller each way.
            int radarY = canvasHeight - (sprites[42].height[15] - 6) - 3 - sprites[49].height[19];
            g.setClip(3, radarY - 3, sprites[42].width[15] - 6 + 6, sprites[42].height[15] - 6 + 6);
            g.drawImage(radarImage, 6, radarY, 20);
            sprites[42].drawPart(g, 15, 3, radarY - 3, 0);
            g.setClip(6, radarY, sprites[42].width[15] - 6, sprites[42].height[15] - 6);
            // Only actors from viewRange above the camera to 1.5 times viewRange below it are
            // plotted. That band is scaled onto the radar height, which stands for 2.5 screen
            // heights.
            int radarTop = Level.cameraY - Level.viewRange;

            for(int index = 0; index < Level.allies.length; ++index) {
               if (Level.allies[index] != null && Level.allies[index].params[2] > 0 && Level.allies[index].posY > radarTop
                     && Level.allies[index].posY < Level.cameraY + Level.viewRange * 3 / 2 && Level.allies[index].posX > 0
                     && Level.allies[index].posX < Level.worldW) {
                  // Horizontal radar position is the stage position scaled to the inner width,
                  // plus the 3-pixel frame inset and the 3-pixel border.
                  int dotX = (Level.allies[index].posX >> 10) * (sprites[42].width[15] - 6) / (Level.worldW >> 10) + 3 + 3;
                  int dotY = ((Level.allies[index].posY >> 10) + 18 - (radarTop >> 10)) * (sprites[42].height[15] - 6)
                        / (5 * canvasHeight / 2);
                  // Actors with params[0] of 9, 10 or 11 show in blue; all others show in red.
                  if (Level.allies[index].params[0] != 9 && Level.allies[index].params[0] != 10 && Level.allies[index].params[0] != 11) {
                     g.setColor(16711680);
                  } else {
                     g.setColor(255);
                  }

                  // The shape depends on params[1]: a small two-line triangle, a five-line diamond
                  // up to 5 pixels wide, or a 2x2 square for everything else.
                  switch(Level.allies[index].params[1]) {
                  case 8:
                  case 19:
                     for(int row = 0; row <= 1; ++row) {
                        g.drawLine(dotX - 1 + row - 1, radarY + dotY - row, dotX + 1 - row, radarY + dotY - row);
                     }
                     break;
                  case 9:
                  case 13:
                  case 25:
                  case 28:
                  case 29:
                     for(int row = -2; row <= 2; ++row) {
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

            // The player is a white three-line triangle on the same scale as the actor dots.
            int playerX = (Level.player.posX >> 10) * (sprites[42].width[15] - 6) / (Level.worldW >> 10) + 3 + 3;
            int playerY = ((Level.player.posY >> 10) + 18 - (radarTop >> 10)) * (sprites[42].height[15] - 6) / (5 * canvasHeight / 2);
            g.setColor(16777215);

            for(int row = 0; row <= 2; ++row) {
               g.drawLine(playerX - 2 + row, radarY + playerY - row, playerX + 2 - row, radarY + playerY - row);
            }

            if (null != Actor.cachedScene && 11 != Actor.cachedScene.params[0] && 8 != Actor.cachedScene.params[0]) {
               g.fillRect((Actor.cachedScene.posX >> 10) * (sprites[42].width[15] - 6) / (Level.worldW >> 10) + 3 + 3 - 1,
                     radarY + ((Actor.cachedScene.posY >> 10) + 18 - (radarTop >> 10)) * (sprites[42].height[15] - 6) / (5 * canvasHeight / 2)
                     - 1, 2, 2);
            }

            if (null != Actor.savedScene && 11 != Actor.savedScene.params[0] && 8 != Actor.savedScene.params[0]) {
               g.fillRect((Actor.savedScene.posX >> 10) * (sprites[42].width[15] - 6) / (Level.worldW >> 10) + 3 + 3 - 1,
                     radarY + ((Actor.savedScene.posY >> 10) + 18 - (radarTop >> 10)) * (sprites[42].height[15] - 6) / (5 * canvasHeight / 2)
                     - 1, 2, 2);
            }

            if (null != BattleScene.mainActor) {
               int targetX;
               int targetY;
               // A type-117 target is placed at a fixed offset from the stage centre. Its height
               // is the higher of its own position and the camera, less a sprite height.
               if (117 == BattleScene.mainActor.typeId) {
                  targetX = (Level.worldW / 2 + 36864 >> 10) * (sprites[42].width[15] - 6) / (Level.worldW >> 10) + 3 + 3;
                  targetY = (((BattleScene.mainActor.posY <= Level.cameraY ? BattleScene.mainActor.posY : Level.cameraY) >> 10)
                        - sprites[15].height[0] + 18 - (radarTop >> 10)) * (sprites[42].height[15] - 6) / (5 * canvasHeight / 2);
               } else {
                  targetX = (BattleScene.mainActor.posX >> 10) * (sprites[42].width[15] - 6) / (Level.worldW >> 10) + 3 + 3;
                  targetY = ((BattleScene.mainActor.posY >> 10) + 18 - (radarTop >> 10)) * (sprites[42].height[15] - 6) / (5 * canvasHeight / 2);
               }

               g.setColor(16776960);

               for(int row = 0; row <= 2; ++row) {
                  g.drawLine(targetX - 2 + row, radarY + targetY - row, targetX + 2 - row, radarY + targetY - row);
               }
            }

            g.setClip(0, 0, canvasWidth, canvasHeight);
            int healthFrame;
            // Health frame by percentage of alertLevel: exactly equal gives 7, above 59 gives 8,
            // above 39 gives 9, above 19 gives 10, and anything else gives 11. With damageTimer 45
            // and alertLevel 100, that is 45%, which gives frame 9.
            if (BattleScene.damageTimer == BattleScene.maxHealth) {
               healthFrame = 7;
            } else if (BattleScene.damageTimer * 100 / BattleScene.maxHealth > 59) {
               healthFrame = 8;
            } else if (BattleScene.damageTimer * 100 / BattleScene.maxHealth > 39) {
               healthFrame = 9;
            } else if (BattleScene.damageTimer * 100 / BattleScene.maxHealth > 19) {
               healthFrame = 10;
            } else {
               healthFrame = 11;
            }

            int healthX = canvasWidth - sprites[42].width[healthFrame] - sprites[42].width[12] - 6;
            int healthY = canvasHeight - sprites[49].height[19] - sprites[42].height[healthFrame] - 3;
            sprites[42].drawPart(g, healthFrame, healthX, healthY, 0);
            if (Level.ropeEventActive && Actor.ropeClimber.params[2] == 1) {
               short gaugeW = sprites[42].width[17];
               short gaugeH = sprites[42].height[17];
               int gaugeX = canvasWidth - gaugeW - 3;
               int gaugeY = healthY - gaugeW - gaugeH;
               sprites[42].drawPart(g, 17, gaugeX, gaugeY, 0);
               g.setColor(16777215);
               g.fillRect(gaugeX + 3, gaugeY + 3, gaugeW - 6, gaugeH - 6);
               g.setColor(1776411);
               // The dark overlay covers the share currentHp takes of 1.1 times maxHp, with hp
               // held at 0 or more. With a 40-pixel inner height, maxHp 100 and hp 55, 20 pixels
               // are covered.
               g.fillRect(gaugeX + 3, gaugeY + 3, gaugeW - 6,
                     gaugeH - 6 - (gaugeH - 6) * (11 * Level.ropeTimerMax / 10 - (0 >= Level.ropeTimer ? 0 : Level.ropeTimer)) / (Level.ropeTimerMax * 11 / 10));
            }

            if (4 != Level.gameMode && 6 != Level.gameMode && 3 != Level.gameMode) {
               sprites[42].drawPart(g, 12, healthX - sprites[42].width[12] - 3, healthY, 0);
               int leftX = healthX - sprites[42].width[12] - 3;
               short leftHeight = sprites[42].height[12];
               int leftFill;
               int leftFrame;
               // The side gauges fill from the bottom as their cooldowns fall. They use cooldown
               // slots 0 and 1 out of 40 when facing right, and slots 2 and 3 out of 46 otherwise,
               // each with its own frame.
               if (BattleScene.facingRight) {
                  leftFill = leftHeight * (40 - BattleScene.cooldowns[0]) / 40;
                  leftFrame = 13;
               } else {
                  leftFill = leftHeight * (46 - BattleScene.cooldowns[2]) / 46;
                  leftFrame = 14;
               }

               g.setClip(leftX, healthY + sprites[42].height[12] - leftFill, sprites[42].width[12], leftFill);
               sprites[42].drawPart(g, leftFrame, healthX - sprites[42].width[13] - 3, healthY, 0);
               g.setClip(0, 0, canvasWidth, canvasHeight);
               int rightX = healthX + sprites[42].width[healthFrame] + 3;
               sprites[42].drawPart(g, 12, rightX, healthY, 0);
               short rightHeight = sprites[42].height[12];
               int rightFill;
               int rightFrame;
               if (BattleScene.facingRight) {
                  rightFill = rightHeight * (40 - BattleScene.cooldowns[1]) / 40;
                  rightFrame = 13;
               } else {
                  rightFill = rightHeight * (46 - BattleScene.cooldowns[3]) / 46;
                  rightFrame = 14;
               }

               g.setClip(rightX, healthY + sprites[42].height[12] - rightFill, sprites[42].width[12], rightFill);
               sprites[42].drawPart(g, rightFrame, rightX, healthY, 0);
            }

            g.setClip(0, 0, canvasWidth, canvasHeight);
            if (Level.ropeEventActive && Level.ropeLoop) {
               Renderer.drawString(g, " " + (0 >= Level.ropeDuration * 150 / 100 / 15 ? 0 : Level.ropeDuration * 150 / 100 / 15), canvasWidth / 2, Renderer.baseline, 1);
            }

            int barBase = canvasHeight;
            // On boss stages the bar's zero point moves 12 pixels lower, which shifts both the
            // player and enemy markers.
            if (Level.tutorialMode) {
               barBase = canvasHeight + 12;
            }

            g.setColor(1966065);
            int markerOffset;
            // In hard mode the player marker is fixed at the top of the track. Otherwise it moves
            // with the camera's distance from the stage bottom, scaled to the track length.
            if (Level.scrolledFlag) {
               markerOffset = canvasHeight - sprites[42].height[1] - (sprites[42].height[15] - 6) - 6 - 48 - sprites[49].height[19]
                     - sprites[42].height[22];
            } else {
               markerOffset = ((Level.worldH - Level.cameraY >> 10) - barBase) * (canvasHeight - sprites[42].height[1]
                     - (sprites[42].height[15] - 6) - 6 - 48 - sprites[49].height[19] - sprites[42].height[22])
                     / ((Level.worldH >> 10) - barBase);
            }

            // Repeats the track tile down the bar. A final tile drawn flush with the bottom covers
            // any remainder, and then the top and bottom caps go on top.
            for(int segment = 0; segment < (canvasHeight - sprites[42].height[1] - (sprites[42].height[15] - 6) - 6 - 48
                  - sprites[49].height[19]) / sprites[42].height[20]; ++segment) {
               sprites[42].drawPart(g, 20, 3, sprites[42].height[1] + 36 + segment * sprites[42].height[20], 0);
            }

            sprites[42].drawPart(g, 20, 3, sprites[42].height[1] + 36
                  + (canvasHeight - sprites[42].height[1] - (sprites[42].height[15] - 6) - 6 - 48 - sprites[49].height[19])
                  - sprites[42].height[20], 0);
            sprites[42].drawPart(g, 18, 3, sprites[42].height[1] + 36, 0);
            sprites[42].drawPart(g, 19, 3, sprites[42].height[1] + 36
                  + (canvasHeight - sprites[42].height[1] - (sprites[42].height[15] - 6) - 6 - 48 - sprites[49].height[19]), 0);

            // Each entry of enemyXs is placed on the bar on the same scale as the player marker,
            // measured up from the bar's bottom.
            for(int enemy = 0; enemy < Level.extraCount; ++enemy) {
               int enemyOffset = ((Level.worldH - Level.extraPos[enemy] >> 10) - barBase)
                     * (canvasHeight - sprites[42].height[1] - (sprites[42].height[15] - 6) - 6 - 48 - sprites[49].height[19])
                     / ((Level.worldH >> 10) - barBase);
               int enemyY = sprites[42].height[1] + 36
                     + (canvasHeight - sprites[42].height[1] - (sprites[42].height[15] - 6) - 6 - 48 - sprites[49].height[19])
                     - enemyOffset;
               sprites[42].drawPart(g, 21, 3, enemyY, 0);
            }

            int markerY = sprites[42].height[1] + 36
                  + (canvasHeight - sprites[42].height[1] - (sprites[42].height[15] - 6) - 6 - 48 - sprites[49].height[19]) - markerOffset;
            sprites[42].drawPart(g, 22, 3, markerY, 0);
            // flashTicks counts down once per paint. The message shows on the half of each
            // 10-frame cycle where the count mod 10 is 5 or more, and never on stage kind 4.
            if (flashTicks > 0) {
               --flashTicks;
               int flashY = Renderer.baseline;
               if (Level.tutorialMode) {
                  flashY = 2 * Renderer.baseline;
               }

               if (flashTicks % 10 >= 5 && 4 != Level.gameMode) {
                  int lines = Renderer.countWordLines(flashId, canvasWidth - 24);
                  Renderer.drawWordIdWrapped(g, flashId, 12, flashY, canvasWidth - 24, flashY + lines * Renderer.baseline, 0, 3);
               }
            }

            if (showHint) {
               Screens.drawTitleBar(g, 0, 18);
            }
            break;
         }
         case 1:
            paintRadar(g);
            break;
         default:
            break;
         }
      }

      if (90 == gameState) {
         Screens.drawTitleBar(g, 2, 12);
      }

   }

   /**
    * Radar HUD for stage kind 1. The score is shown against 5000, a square radar maps the whole
    * stage, and a charge gauge sits beside it. Actor dots use the same shapes as paintState but
    * are always red.
    */
   private static void paintRadar(Graphics g) {
      Renderer.selectPack(0);
      Renderer.drawSprite(0);
      Renderer.drawString(g, "" + BattleScene.score + "/" + 5000, canvasWidth >> 1, 0, 1);
      int radarY = canvasHeight - (sprites[42].height[15] - 6) - 3 - sprites[49].height[19];
      // The radar is square, using the smaller inner side of frame 15, so both axes share one
      // scale.
      int radarSize = sprites[42].width[15] - 6 <= sprites[42].height[15] - 6 ? sprites[42].width[15] - 6 : sprites[42].height[15] - 6;
      g.setClip(3, radarY - 3, radarSize + 6, radarSize + 6);
      g.drawImage(radarImage, 6, radarY, 20);
      sprites[42].drawPart(g, 16, 3, radarY - 3, 0);

      for(int index = 0; index < Level.allies.length; ++index) {
         // Only actors within 720 pixels of the player horizontally are plotted; 720 * 1024
         // converts pixels into world units.
         if (Level.allies[index] != null && Level.allies[index].params[2] > 0 && Level.allies[index].posX > Level.player.posX - 720 * 1024
               && Level.allies[index].posX < Level.player.posX + 720 * 1024) {
            // A margin of 240 plus half a sprite height, in world units, is taken off each stage
            // edge before scaling, so the reachable area fills the radar.
            int dotX = (Level.allies[index].posX - (240 + sprites[35].height[4] / 2 << 10)) * radarSize
                  / (Level.worldW - 2 * (240 + sprites[35].height[4] / 2 << 10)) + 3 + 3;
            int dotY = (Level.allies[index].posY - (240 + sprites[35].height[4] / 2 << 10)) * radarSize
                  / (Level.worldH - 2 * (240 + sprites[35].height[4] / 2 << 10));
            g.setColor(16711680);
            switch(Level.allies[index].params[1]) {
            case 8:
            case 19:
               for(int row = 0; row <= 1; ++row) {
                  g.drawLine(dotX - 1 + row - 1, radarY + dotY - row, dotX + 1 - row, radarY + dotY - row);
               }
               break;
            case 9:
            case 13:
            case 25:
            case 28:
            case 29:
               for(int row = -2; row <= 2; ++row) {
                  g.drawLine(dotX - 2 + (row > 0 ? row : -row), radarY + dotY - row, dotX + 2 - (row > 0 ? row : -row), radarY + dotY - row);
               }
               break;
            default:
               g.fillRect(dotX - 1, radarY + dotY - 1, 2, 2);
               break;
            }
         }
      }

      g.setColor(16777215);
      int playerX = (Level.player.posX - (240 + sprites[35].height[4] / 2 << 10)) * radarSize
            / (Level.worldW - 2 * (240 + sprites[35].height[4] / 2 << 10)) + 3 + 3;
      int playerY = (Level.player.posY - (240 + sprites[35].height[4] / 2 << 10)) * radarSize
            / (Level.worldH - 2 * (240 + sprites[35].height[4] / 2 << 10));
      g.setColor(16777215);
      // The player is drawn as a 5-pixel square outline built from four lines with the corners
      // left open.
      g.drawLine(playerX - 2, radarY + playerY + 2 - 1, playerX - 2, radarY + playerY - 2 + 1);
      g.drawLine(playerX + 2, radarY + playerY + 2 - 1, playerX + 2, radarY + playerY - 2 + 1);
      g.drawLine(playerX - 2 + 1, radarY + playerY - 2, playerX + 2 - 1, radarY + playerY - 2);
      g.drawLine(playerX - 2 + 1, radarY + playerY + 2, playerX + 2 - 1, radarY + playerY + 2);
      g.setClip(0, 0, canvasWidth, canvasHeight);
      // Time left is the frame count remaining, turned into tenths the same way as the alarm count
      // and shown as 0 once it runs out.
      if (Level.speedTicks - Level.frameCounter < 0) {
         Renderer.drawString(g, " 0", 26, 0, 4);
      } else {
         Renderer.drawString(g, " " + ((Level.speedTicks - Level.frameCounter) * 150 / 100 / 15), 26, 0, 4);
      }

      short gaugeW = sprites[42].width[17];
      short gaugeH = sprites[42].height[17];
      int gaugeX = canvasWidth - gaugeW - 3;
      int gaugeY = radarY - 3 + sprites[42].height[16] - gaugeH;
      sprites[42].drawPart(g, 17, gaugeX, gaugeY, 0);
      g.setColor(1966065);
      g.fillRect(gaugeX + 3, gaugeY + 3, gaugeW - 6, gaugeH - 6);
      g.setColor(1776411);
      // The dark part shrinks as charge rises toward 50: with a 40-pixel inner height and charge
      // 25, 20 pixels stay dark.
      g.fillRect(gaugeX + 3, gaugeY + 3, gaugeW - 6, gaugeH - 6 - BattleScene.chargeTimer * (gaugeH - 6) / 50);
      if (showHint) {
         Screens.drawTitleBar(g, 0, 18);
      }

   }

   /**
    * Opens the paged text window for a text id and switches to state 56. The three arguments are
    * kept so a retry can reopen it. levelFlags bit 1 skips the slide-in, and bit 2 hands the end
    * of the text to the focus actor's script.
    */
   static void startWave(int textId, int tag, int flags) {
      setState(56);
      retryX = textId;
      retryY = tag;
      retryZ = flags;
      if (Level.gameMode != 6) {
         Level.player.params[0] = 0;
         if (BattleScene.state == 0) {
            Level.player.setAnimIndex(0);
         }
      }

      introPhase = 0;
      levelFlags = flags;
      introTimer = 0;
      if ((levelFlags & 1) != 0) {
         introTimer = 7;
         introPhase = 1;
      }

      selectedLevel = textId;
      cursorFlag = 1;
      Renderer.selectPack(1);
      scrollOffset = (canvasWidth - canvasWidth) / 2;
      cursorW = sprites[40].getCellWidth(1, 2) - 2;
      cursorH = sprites[40].getCellHeight(1, 2) - 2;
      cursorX = sprites[40].partOffX[1][2] + 1;
      cursorY = sprites[40].partOffY[1][2] + 1;
      // Page size is whole lines that fit in the cursor box, inset 1 pixel from cell 2 of row 1 of
      // sprites[40].
      linesPerPage = cursorH / Renderer.baseline;
      int lineCount;
      // Rounds up to whole pages: 7 lines at 3 per page gives 2 full pages plus 1 partial page, so
      // 3.
      pageCount = (lineCount = Renderer.countWordLines(textId, cursorW)) / linesPerPage;
      if (lineCount % linesPerPage > 0) {
         ++pageCount;
      }

      currentPage = 0;
   }

   /**
    * Queues a floating text record at a world pixel position; it rises 2 pixels per update. When
    * all 16 slots are in use, the oldest record is dropped first so the new one goes at the end.
    */
   static void addBullet(short[] text, int kind, int x, int y) {
      if (bulletSlots == 16) {
         removeBullet(0);
      }

      int base = bulletSlots * 9;
      ++bulletSlots;
      bulletSprites[base / 9] = text;
      Renderer.selectPack(0);
      int lifetime = 20;
      // Near the top, the lifetime is cut to half of y, so the text stops about where it reaches
      // the top: y 30 gives 15 frames of 2 pixels.
      if (y - 40 < 0) {
         lifetime = -y / -2;
      }

      bulletData[base] = 0;
      bulletData[base + 1] = 0;
      bulletData[base + 2] = (short)x;
      bulletData[base + 3] = (short)y;
      bulletData[base + 4] = 0;
      bulletData[base + 5] = -2;
      bulletData[base + 6] = (short)lifetime;
      // If another active record already takes the line at this height, the new one waits, and
      // updateBullets releases it once that line is clear.
      if (bulletNear(bulletSlots - 1, y)) {
         bulletData[base + 7] = 1;
      } else {
         bulletData[base + 7] = 0;
      }

      bulletData[base + 8] = 0;
   }

   /**
    * Draws only active records, not waiting ones, converting world position to screen position by
    * the camera. x is clamped so the whole text stays on screen.
    */
   static void paintBullets(Graphics g) {
      for(int slot = 0; slot < bulletSlots; ++slot) {
         int base = slot * 9;
         if (bulletData[base + 7] <= 0) {
            Renderer.selectPack(bulletData[base]);
            Renderer.drawSprite(bulletData[base + 1]);
            int height = Renderer.countLines(bulletSprites[slot], canvasWidth) * Renderer.baseline;
            g.setClip(0, 0, canvasWidth, canvasHeight);
            int x = bulletData[base + 2] - (Level.cameraX >> 10);
            int y = bulletData[base + 3] - (Level.cameraY >> 10);
            if (x < 0) {
               x = 0;
            } else if (x + Renderer.measureWidth(bulletSprites[slot]) > canvasWidth) {
               x = (short)(canvasWidth - Renderer.measureWidth(bulletSprites[slot]));
            }

            Renderer.drawWrappedRange(g, bulletSprites[slot], x, y, canvasWidth, height, 0, 6);
         }
      }

   }

   /**
    * True if an active record other than ignoredSlot has its top within one line height above y,
    * inclusive.
    */
   private static boolean bulletNear(int ignoredSlot, int y) {
      for(int slot = 0; slot < bulletSlots; ++slot) {
         int base = slot * 9;
         short top;
         if (slot != ignoredSlot && bulletData[base + 7] <= 0 && (top = bulletData[base + 3]) <= y && y <= top + Renderer.baseline) {
            return true;
         }
      }

      return false;
   }

   // Level's per-frame warp-streak update in the other builds (GameMain.updateStarfield); this canvas draws no streaks.
   static void updateHoldTimers() {
   }

   /**
    * Waiting records count down only while their line is clear. Active ones move by dx and dy and
    * lose one frame of life, and are removed once that goes below zero.
    */
   static void updateBullets() {
      for(int slot = 0; slot < bulletSlots; ++slot) {
         int base = slot * 9;
         if (bulletData[base + 7] > 0) {
            if (!bulletNear(slot, bulletData[base + 3])) {
               --bulletData[base + 7];
            }
         } else {
            short dx = bulletData[base + 4];
            short dy = bulletData[base + 5];
            bulletData[base + 2] += dx;
            bulletData[base + 3] += dy;
            Renderer.selectPack(bulletData[base]);
            --bulletData[base + 6];
            // Removal shifts later records down into this slot, and the loop visits the slot again
            // so the record shifted in is updated too.
            if (bulletData[base + 6] < 0) {
               removeBullet(slot--);
            }
         }
      }

   }

   /**
    * Shifts the nine shorts and the text reference of every later record down one slot, keeping
    * the records packed; removing from an empty list does nothing.
    */
   private static void removeBullet(int slot) {
      if (bulletSlots > 0) {
         for(int index = 9 * (slot + 1); index < 9 * bulletSlots; ++index) {
            bulletData[index - 9] = bulletData[index];
         }

         for(int index = slot + 1; index < bulletSlots; ++index) {
            bulletSprites[index - 1] = bulletSprites[index];
         }

         --bulletSlots;
      }

   }

   /**
    * Throws any Throwable without the caller declaring it. The cast is unchecked and T is inferred
    * as an unchecked type at the call site. The return type lets callers write throw in front of
    * the call, though the method always throws and never returns.
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }
}

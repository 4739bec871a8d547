import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.Consumer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Pause, resume and the MIDlet's life cycle, driven as MicroEmulator drives them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    private static MIDletAccess access;

    @BeforeClass
    public static void start() throws Exception {
        Emu.startGame();
        Flow.toMainMenu();
        access = MIDletBridge.getMIDletAccess(GameCanvas.midlet); // what the emulator's window calls
    }

    static boolean paused() {
        return ((Integer) Flow.field(GameCanvas.class, null, "runFlags") & 2) != 0;
    }

    static int[] pixels(Consumer<Graphics> painter) {
        Image image = Image.createImage(GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        painter.accept(image.getGraphics());
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /** The canvas shows the pause screen; only the resume key (5) acts, and goes on where it was. */
    static void resume() throws Exception {
        assertArrayEquals(pixels(Renderer::drawScreen), pixels(GameCanvas.instance::paint));
        int item = Flow.item();
        Emu.press(Flow.DOWN);
        Emu.press(Flow.FIRE);
        assertTrue(paused());
        assertTrue(Flow.inMenu(2));
        assertEquals(item, Flow.item());
        Emu.press('5');
        assertFalse(paused());
        assertTrue(Flow.inMenu(2)); // the resume key does not also pick the item
        Flow.pressUntil(Flow.DOWN, () -> Flow.item() != item);
    }

    @Test
    public void a_pauseAppPausesUntilTheResumeKey() throws Exception {
        access.pauseApp();
        assertTrue(paused());
        assertTrue(Renderer.canPause);
        resume();
    }

    @Test
    public void b_hideNotifyPausesAndStartAppReusesTheCanvas() throws Exception {
        GameCanvas canvas = acecombat.gameScreen;
        Display.getDisplay(GameCanvas.midlet).setCurrent(new Form("call"));
        Emu.waitFor(PauseTest::paused, 2000);
        access.pauseApp();
        access.startApp();
        assertSame(canvas, acecombat.gameScreen);
        assertSame(canvas, GameCanvas.instance);
        Emu.waitFor(() -> Display.getDisplay(GameCanvas.midlet).getCurrent() == canvas, 2000);
        Thread.sleep(200);
        assertEquals(1, gameLoops()); // no second game loop
        resume();
    }

    @Test
    public void c_idlePauseAfterALongGap() throws Exception {
        GameCanvas.idleTimeout = 3000; // as resource c.p may set it
        GameCanvas.instance.hideNotify(); // with a timeout, hiding does not pause by itself
        Thread.sleep(500);
        assertFalse(paused()); // frames come every 65 ms
        // The last frame was long ago, as after the phone suspended the MIDlet (set without pause,
        // since the loop itself stamps the time at the end of each frame's sleep).
        long end = System.currentTimeMillis() + 2000;
        while (!paused() && System.currentTimeMillis() < end) setPrevFrameTime(TickTimer.ticks - 5000);
        assertTrue(paused());
        GameCanvas.idleTimeout = -1;
        resume();
    }

    @Test
    public void d_destroyAppStopsTheLoop() throws Exception {
        access.destroyApp(true);
        Thread.sleep(300);
        int frames = GameCanvas.tickCount;
        Thread.sleep(500);
        assertEquals(frames, GameCanvas.tickCount); // no frame runs after destroyApp
        assertEquals(0, Flow.field(GameCanvas.class, null, "runFlags"));
    }

    private static void setPrevFrameTime(long time) {
        try {
            java.lang.reflect.Field field = GameCanvas.class.getDeclaredField("prevFrameTime");
            field.setAccessible(true);
            field.set(null, time);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int gameLoops() {
        int loops = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) loops++;
            }
        }
        return loops;
    }
}

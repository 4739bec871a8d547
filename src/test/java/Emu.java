import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test harness: MicroEmulator's headless device, set up as its Headless main sets it up. Each test
 * class runs in its own JVM (surefire reuseForks=false), so the game's static state starts fresh.
 */
final class Emu {
    private static Common emulator;
    /** MicroEmulator's record store, "memory" or "file" (kept under user.home's .microemulator). */
    static String rms = "memory";

    private Emu() {
    }

    /** Sets up the device (320x240, memory record store) so lcdui images and graphics work. */
    static synchronized Common device() throws Exception {
        return start(new ArrayList<String>());
    }

    /**
     * Starts the MIDlet acecombat as the emulator does, with the suite's properties plus the given
     * extra "Name: value" lines, and waits until the game loop runs.
     */
    static synchronized Common startGame(String... extraProperties) throws Exception {
        File jad = File.createTempFile("acecombat", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        for (String line : java.nio.file.Files.readAllLines(new File("acecombat.jad").toPath())) out.write(line + "\n");
        for (String line : extraProperties) out.write(line + "\n");
        out.close();
        Common common = start(new ArrayList<String>(Arrays.asList("--appclassloader", "system", "acecombat",
                "--propertiesjad", jad.getAbsolutePath())));
        common.initMIDlet(true);
        waitFor(new Check() {
            public boolean done() {
                return GameCanvas.instance != null && GameCanvas.gameState != 0;
            }
        }, 10000);
        return common;
    }

    private static Common start(List<String> params) throws Exception {
        if (emulator == null) {
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            emulator = (Common) field.get(new Headless());
            params.addAll(0, Arrays.asList("--rms", rms, "--resizableDevice", "320", "240"));
            emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        return emulator;
    }

    interface Check {
        boolean done();
    }

    /** Polls the check every 10 ms; fails the test when it is still false after the timeout. */
    static void waitFor(Check check, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!check.done()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    /** Presses and releases a key through the canvas, one frame apart, as the device delivers it. */
    static void press(int keyCode) throws InterruptedException {
        GameCanvas.instance.keyPressed(keyCode);
        Thread.sleep(150);
        GameCanvas.instance.keyReleased(keyCode);
        Thread.sleep(150);
    }

    static void waitState(int state, long ms) throws InterruptedException {
        waitFor(() -> GameCanvas.gameState == state, ms);
    }

    /** Presses the key until the game is in the state (a screen drops keys for its first frames). */
    static void pressUntil(int keyCode, int state, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (GameCanvas.gameState != state) {
            if (System.currentTimeMillis() > end) throw new AssertionError("state " + GameCanvas.gameState + ", not " + state);
            press(keyCode);
        }
    }
}

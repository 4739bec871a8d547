import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Test harness: MicroEmulator's headless device, set up once per JVM, as its Headless main sets it up. */
final class Emu {
    private static Common emulator;

    private Emu() {
    }

    /** Sets up the device (320x240, memory record store) so lcdui images and graphics work. */
    static synchronized Common device() throws Exception {
        if (emulator == null) {
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            emulator = (Common) field.get(new Headless());
            List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "320", "240"));
            emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        return emulator;
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** A write the record store refuses (no space left) shows the error-saving screen; fire lets play go on. */
public class SaveErrorTest {
    @Test
    public void failedWriteShowsErrorAndPlayGoesOn() throws Exception {
        Emu.startGame().setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0;
            }
        });
        Emu.waitState(50, 20000);
        // Choosing the language saves; the store is full, so the write fails.
        Emu.press(StageFlow.FIRE);
        Emu.waitFor(() -> Renderer.storeState == 2, 2000);
        Image screen = Image.createImage(320, 240);
        GameCanvas.instance.paint(screen.getGraphics());
        int[] rgb = new int[320 * 240];
        screen.getRGB(rgb, 0, 320, 0, 0, 320, 240);
        assertEquals(0, rgb[239 * 320 + 319] & 0xFFFFFF);
        boolean text = false;
        for (int y = 10; y < 30; y++) for (int x = 10; x < 100; x++) text |= (rgb[y * 320 + x] & 0xFFFFFF) == 0xFFFFFF;
        assertTrue("error text drawn", text);
        Emu.pressUntil(StageFlow.FIRE, 20, 10000);
        assertEquals(0, Renderer.storeState);
    }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** An empty record store gives a new player's progress, and saving is switched on. */
public class SaveDefaultsTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.startGame();
        Emu.waitState(50, 20000);
    }

    @Test
    public void emptyStoreGivesDefaults() throws Exception {
        assertDefaults();
        assertTrue(GameCanvas.slowMode);
    }

    /** A record cut short after its gold (a damaged store) gives the defaults too, not half a progress. */
    @Test
    public void truncatedRecordGivesDefaults() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        out.writeByte(0);
        out.writeInt(700);
        assertTrue(Renderer.writeRecord(0, bytes));
        Method load = Screens.class.getDeclaredMethod("loadState");
        load.setAccessible(true);
        load.invoke(null);
        assertDefaults();
    }

    private static void assertDefaults() {
        assertEquals(-1, Screens.currentStage);
        assertEquals(0, Screens.selectedMode);
        assertEquals(0, Level.totalGold);
        assertEquals(1, Level.maxStage);
        assertArrayEquals(new byte[] {1, 1, 0, 0, 0, 0, 0}, Level.stageStars);
        assertArrayEquals(new short[10], Level.bestScores);
        assertEquals(0, Screens.points);
        assertEquals(0, GameCanvas.scoreI);
    }
}

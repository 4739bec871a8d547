import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** An empty record store gives a new player's progress, and saving is switched on. */
public class SaveDefaultsTest {
    @Test
    public void emptyStoreGivesDefaults() throws Exception {
        Emu.startGame();
        Emu.waitState(50, 20000);
        assertEquals(-1, Screens.currentStage);
        assertEquals(0, Screens.selectedMode);
        assertEquals(0, Level.totalGold);
        assertEquals(1, Level.maxStage);
        assertArrayEquals(new byte[] {1, 1, 0, 0, 0, 0, 0}, Level.stageStars);
        assertArrayEquals(new short[10], Level.bestScores);
        assertEquals(0, Screens.points);
        assertEquals(0, GameCanvas.scoreI);
        assertTrue(GameCanvas.slowMode);
    }
}

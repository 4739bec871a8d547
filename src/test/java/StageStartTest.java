import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Starting the chosen stage from the stage map: it loads (80) and play begins (90) with the chosen plane. */
public class StageStartTest {
    @Test
    public void chosenStageLoadsAndPlays() throws Exception {
        Emu.startGame();
        StageFlow.toStageMap();
        Emu.press(StageFlow.FIRE);
        Emu.waitState(80, 2000);
        // Stage 1 shows its briefing once loaded and waits for key 5.
        Emu.pressUntil('5', 90, 20000);
        assertEquals(1, Level.currentStage);
        assertNotNull(Level.player);
        // Plane 0 flies with sheet 3, which the stage load brought in.
        assertEquals(3, Level.player.sheetId);
        assertNotNull(GameCanvas.sprites[3]);
    }
}

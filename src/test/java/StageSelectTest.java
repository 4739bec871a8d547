import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Main menu to stage select: the cursor reaches only the stages reached so far; a pick opens the stage map. */
public class StageSelectTest {
    @Test
    public void onlyReachedStagesCanBeChosen() throws Exception {
        Emu.startGame();
        StageFlow.toStageSelect();
        // A fresh record has reached stage 1; the cursor starts there and wraps over 0..1.
        assertEquals(1, Level.maxStage);
        assertEquals(1, Level.spawnVariant);
        Emu.press(StageFlow.RIGHT);
        Emu.waitFor(() -> Level.spawnVariant == 0, 2000);
        Emu.press(StageFlow.RIGHT);
        Emu.waitFor(() -> Level.spawnVariant == 1, 2000);
        // Stage 2 is locked: the cursor wraps to 0 instead.
        Emu.press(StageFlow.RIGHT);
        Emu.waitFor(() -> Level.spawnVariant == 0, 2000);
        Emu.press(StageFlow.LEFT);
        Emu.waitFor(() -> Level.spawnVariant == 1, 2000);
        Emu.pressUntil(StageFlow.FIRE, 70, 5000);
        assertEquals(1, Level.currentStage);
    }
}

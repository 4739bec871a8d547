import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A lost stage offers a retry: the stage reloads (85) and play starts again with full health. */
public class RetryTest {
    @Test
    public void lostStageIsPlayedAgain() throws Exception {
        Emu.startGame();
        StageFlow.loseStage1();
        assertEquals(0, BattleScene.damageTimer);
        Emu.pressUntil(StageFlow.FIRE, 85, 5000);
        Emu.waitState(90, 20000);
        assertEquals(1, Level.currentStage);
        assertTrue(BattleScene.damageTimer > 1);
        assertEquals(0, GameCanvas.scoreI);
    }
}

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Winning a stage: the craft climbs to the stage's exit zone, the closing text shows, the craft
 * flies off the top on autopilot and the results follow (state 95, then 104) with the stage's
 * star saved.
 */
public class StageWinTest {
    @Test
    public void climbingToTheExitWinsTheStage() throws Exception {
        Play.startStage(1);
        Play.playUntil(() -> BattleScene.autoPilot, 120000);
        Play.playUntil(() -> GameCanvas.gameState == 95 || GameCanvas.gameState == 104, 30000);
        Emu.waitState(104, 10000);
        assertTrue(Level.bestScores[1] >= 1);
    }
}

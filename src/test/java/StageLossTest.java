import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Losing a stage: a craft that does not fight back on stage 2 is worn down by the fighters'
 * missiles, goes down (state 116) and the game-over menu offers a retry or quitting; a retry
 * loads the stage again with full health.
 */
public class StageLossTest {
    @Test
    public void craftShotDownIsOfferedARetry() throws Exception {
        Play.toStageSelect();
        // A player who has cleared stage 1 (a shortcut past playing it) picks stage 2.
        Level.maxStage = 2;
        Level.spawnVariant = 2;
        Emu.pressUntil(Play.FIRE, 70, 5000);
        Emu.pressUntil(Play.FIRE, 80, 5000);
        Emu.pressUntil(Play.KEY5, 90, 30000);
        int health = BattleScene.damageTimer;
        Play.playUntil(() -> BattleScene.damageTimer < health, 20000);
        Play.playUntil(() -> GameCanvas.gameState == 116, 90000);
        assertEquals(0, BattleScene.damageTimer);
        Emu.waitState(50, 5000);
        assertEquals(18, ((Number) Play.field(Screens.class, "currentMenu")).intValue());
        // Its two items: retry (action 3) under the cursor, then quit (action 4).
        int item = ((Number) Play.field(Screens.class, "cursorIndex")).intValue();
        assertEquals(3, SkillTree.skillLevels[18][item]);
        assertEquals(4, SkillTree.skillLevels[18][item + 1]);

        Emu.pressUntil(Play.FIRE, 85, 5000);
        Emu.pressUntil(Play.KEY5, 90, 30000);
        assertEquals(2, Level.currentStage);
        assertEquals(BattleScene.maxHealth, BattleScene.damageTimer);
    }
}

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Losing a stage: the enemies' hits take the craft's last health, it goes down (state 116) and
 * the game-over menu offers a retry or quitting; a retry loads the stage again with full health.
 */
public class StageLossTest {
    @Test
    public void lastHitEndsThePlayAndARetryIsOffered() throws Exception {
        Play.startStage(1);
        // The craft is down to its last health point (a shortcut past many hits).
        BattleScene.damageTimer = 1;
        Play.playUntil(() -> BattleScene.damageTimer == 0, 60000);
        Play.waitState(116, 10000);
        Play.waitState(50, 5000);
        assertEquals(18, ((Number) Play.field(Screens.class, "currentMenu")).intValue());
        // Its two items: retry (action 3) under the cursor, then quit (action 4).
        int item = ((Number) Play.field(Screens.class, "cursorIndex")).intValue();
        assertEquals(3, SkillTree.skillLevels[18][item]);
        assertEquals(4, SkillTree.skillLevels[18][item + 1]);

        Play.pressUntil(Play.FIRE, 85, 5000);
        Play.pressUntil(Play.KEY5, 90, 30000);
        assertEquals(1, Level.currentStage);
        assertEquals(BattleScene.maxHealth, BattleScene.damageTimer);
    }
}

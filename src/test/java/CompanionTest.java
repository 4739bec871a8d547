import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The two companion craft: key 7 calls them in, they rise to the hover line, fly after targets and
 * launch homing missiles at them, and after the reload delay leave again. A call while they are
 * out is refused.
 */
public class CompanionTest {
    @Test
    public void companionsFlyInFightAndLeave() throws Exception {
        Play.startStage(0);
        Actor left = Actor.cachedScene, right = Actor.savedScene;
        assertEquals(8, left.params[0]);
        assertEquals(8, right.params[0]);
        Emu.press(Play.KEY7);
        assertTrue(left.params[0] != 8 && right.params[0] != 8);
        // Rising (state 9) ends on the hover line, then they move.
        Play.playUntil(() -> left.params[0] != 9 && right.params[0] != 9, 5000);
        int x = left.posX;
        Play.playUntil(() -> left.posX != x, 10000);
        Play.playUntil(() -> left.targetActor != null || right.targetActor != null, 10000);
        Play.playUntil(CompanionTest::homingMissileOut, 15000);

        int burst = ((Number) Play.field(BattleScene.class, "burstTimer")).intValue();
        Emu.press(Play.KEY7);
        assertTrue("a second call is refused", ((Number) Play.field(BattleScene.class, "burstTimer")).intValue() < burst);

        Play.playUntil(() -> left.params[0] == 10 || right.params[0] == 10, 20000);
        Play.playUntil(() -> left.params[0] == 8 && right.params[0] == 8, 20000);
    }

    /** A companion's launch: a type-70 missile of kind 1 with params[6] 2. */
    private static boolean homingMissileOut() {
        for (int i = 0; i < Level.actorCount; i++) {
            Actor actor = Level.actors[i];
            if (actor != null && actor.typeId == 70 && actor.params[1] == 1 && actor.params[6] == 2) return true;
        }
        return false;
    }
}

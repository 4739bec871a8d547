import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Enemies of a stage (type-50 Combatants): they come into view, fly, shoot at the craft (a hit
 * costs health) and are shot down for points, shown as a floating text.
 */
public class EnemyTest {
    @Test
    public void enemiesFlyShootAndAreShotDown() throws Exception {
        Play.startStage(0);
        Actor flyer = null;
        int inView = 0;
        for (int i = 0; i < Level.actorCount; i++) {
            Actor actor = Level.actors[i];
            if (actor instanceof Combatant && actor.typeId == 50) {
                if (actor.isInView()) inView++;
                if (actor.params[1] == 0 && actor.params[5] > 0) flyer = actor;
            }
        }
        assertTrue(inView > 0);
        assertTrue(flyer != null);
        int y = flyer.posY;
        Thread.sleep(300);
        assertTrue("flies down", flyer.posY > y);

        int health = BattleScene.damageTimer;
        Play.playUntil(() -> BattleScene.damageTimer < health, 20000);
        // The gun fires straight up: the player steers under an enemy to shoot it down.
        long end = System.currentTimeMillis() + 30000;
        while (BattleScene.score == 0 && System.currentTimeMillis() < end) {
            Play.steerUnder(Play.nearestEnemy());
        }
        assertTrue(BattleScene.score > 0);
        // The points rise from the wreck as a floating text.
        Play.playUntil(() -> (Integer) Play.field(GameCanvas.class, "bulletSlots") > 0, 5000);
        Play.playUntil(() -> (Integer) Play.field(GameCanvas.class, "bulletSlots") > 0, 5000);
        assertTrue(GameCanvas.gameState == 90 || GameCanvas.gameState == 56);
    }

    /** The bearing along an enemy's path, whose points are 1024 units a pixel, for a point 64 px away. */
    @Test
    public void bearingToAFarPathPoint() {
        assertEquals(90, GameCanvas.atanDegrees(0, 65536));
        assertEquals(0, GameCanvas.atanDegrees(65536, 0));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage 4 (stage mode 1, no plane): the arrows turn the sight's heading, fire holds the charge
 * beam while its gauge lasts (it refills when let go), the beam destroys the ground target under
 * the sight for 500 points, and time running out below 5000 points restarts the stage.
 */
public class ChargeTest {
    @Test
    public void chargeBeamDestroysTargetsUntilTimeRunsOut() throws Exception {
        Play.toStageSelect();
        // Stage 4 opens after stage 3 has been reached; a new player gets there faster this way.
        Level.maxStage = 4;
        Level.spawnVariant = 4;
        Emu.pressUntil(Play.FIRE, 80, 5000);
        Emu.pressUntil(Play.KEY5, 90, 30000);
        assertEquals(1, Level.gameMode);
        int targets = BattleScene.chargeAmmo;

        int heading = BattleScene.heading;
        Play.hold(Play.LEFT, 300);
        assertTrue(BattleScene.heading != heading);

        GameCanvas.instance.keyPressed(Play.FIRE);
        Play.playUntil(() -> BattleScene.chargeCounter == 2, 2000);
        Play.playUntil(() -> BattleScene.chargeCount < 45, 3000);
        GameCanvas.instance.keyReleased(Play.FIRE);
        int gauge = BattleScene.chargeCount;
        Play.playUntil(() -> BattleScene.chargeCount > gauge, 3000);

        long end = System.currentTimeMillis() + 40000;
        while (BattleScene.score == 0 && System.currentTimeMillis() < end) aimAndFire();
        GameCanvas.instance.keyReleased(Play.FIRE);
        assertTrue(BattleScene.score > 0);
        assertEquals(500 * (targets - BattleScene.chargeAmmo), BattleScene.score);

        // The stage clock is near its end (a shortcut past the wait): below 5000 points the stage restarts.
        Level.frameCounter = Level.speedTicks - 5;
        Play.playUntil(() -> GameCanvas.gameState == 85, 10000);
        Emu.pressUntil(Play.KEY5, 90, 30000);
        assertEquals(0, BattleScene.score);
    }

    /** Turns the sight toward the nearest live target, holding fire once it is close. */
    private static void aimAndFire() throws InterruptedException {
        Actor target = null;
        long best = Long.MAX_VALUE;
        for (int i = 0; i < Level.actorCount; i++) {
            Actor actor = Level.actors[i];
            if (actor != null && actor.typeId == 50 && actor.params[2] > 0) {
                long dx = actor.posX - Level.player.posX >> 10, dy = actor.posY - Level.player.posY >> 10;
                if (dx * dx + dy * dy < best) {
                    best = dx * dx + dy * dy;
                    target = actor;
                }
            }
        }
        GameCanvas.instance.keyReleased(Play.LEFT);
        GameCanvas.instance.keyReleased(Play.RIGHT);
        if (target == null) return;
        // Heading 0 flies up the map and 90 to the right; left turns it up, right down.
        double want = Math.toDegrees(Math.atan2(target.posX - Level.player.posX, Level.player.posY - target.posY));
        double off = ((want - BattleScene.heading) % 360 + 540) % 360 - 180;
        if (off > 8) GameCanvas.instance.keyPressed(Play.LEFT);
        else if (off < -8) GameCanvas.instance.keyPressed(Play.RIGHT);
        if (best < 400) GameCanvas.instance.keyPressed(Play.FIRE);
        else GameCanvas.instance.keyReleased(Play.FIRE);
        Thread.sleep(60);
    }
}

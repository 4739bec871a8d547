import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The craft in stage mode 0: the arrows steer it, its gun fires by itself from sheet 18's muzzle
 * points, 5 and fire launch side missiles on two 40-frame cooldowns, and 1 fires the special weapon.
 */
public class FlightTest {
    @Test
    public void craftSteersAndFiresItsWeapons() throws Exception {
        Play.startStage(0);
        int x = Level.player.posX;
        Play.hold(Play.LEFT, 800);
        assertTrue(Level.player.posX < x);
        // Letting go brings the craft level again before it turns the other way.
        Thread.sleep(800);
        x = Level.player.posX;
        Play.hold(Play.RIGHT, 800);
        assertTrue(Level.player.posX > x);
        int bias = Level.cameraBias;
        Play.hold(Play.UP, 300);
        assertTrue("climbs up the screen", Level.cameraBias < bias);

        // The gun needs no key: shots keep joining the ring.
        int head = BattleScene.headIndex;
        Thread.sleep(400);
        assertNotEquals(head, BattleScene.headIndex);

        // 5 launches from cooldown slot 0, fire from slot 1.
        int launched = Play.count(70);
        Emu.press(Play.KEY5);
        assertTrue(BattleScene.cooldowns[0] > 30);
        Emu.press(Play.FIRE);
        assertTrue(BattleScene.cooldowns[1] > 30);
        assertTrue(Play.count(70) >= launched + 2);
        // A third press while both slots cool down launches nothing.
        int cooling = BattleScene.cooldowns[0];
        Emu.press(Play.KEY5);
        assertTrue(BattleScene.cooldowns[0] < cooling);
        assertTrue(BattleScene.cooldowns[1] < 40);

        // 1 fires the special weapon (a sheet-34 actor) and starts its 46-frame wait; a press during the wait does nothing.
        Emu.press(Play.KEY1);
        assertTrue(BattleScene.attackTimer > 30);
        Emu.waitFor(() -> BattleScene.attackTimer < 40, 3000);
        Emu.press(Play.KEY1);
        assertTrue(BattleScene.attackTimer < 40);
        assertEquals(90, GameCanvas.gameState);
    }
}

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The stage map's buy and upgrade panel: gold pays for a plane and its upgrades; too little gold is refused. */
public class StageMapTest {
    @Test
    public void goldBuysAndUpgradesAPlane() throws Exception {
        Emu.startGame();
        StageFlow.toStageMap();
        assertEquals(0, Level.stageIndex);
        Emu.press(StageFlow.RIGHT);
        Emu.waitFor(() -> Level.stageIndex == 1, 2000);
        Emu.press(StageFlow.RIGHT);
        Emu.waitFor(() -> Level.stageIndex == 2, 2000);
        // Plane 2 is not owned; with no gold the purchase is refused.
        assertEquals(0, Level.totalGold);
        Emu.press(StageFlow.FIRE);
        Thread.sleep(300);
        assertEquals(0, Level.stageStars[2]);
        assertEquals(70, GameCanvas.gameState);
        // Gold earned in play (precondition): buying costs 500.
        Level.totalGold = 2000;
        Emu.press(StageFlow.FIRE);
        Emu.waitFor(() -> Level.stageStars[2] == 1, 2000);
        assertEquals(1500, Level.totalGold);
        // Down switches to the upgrade panel; level 2 costs 1000, level 3 costs 1500 and is refused.
        Emu.press(StageFlow.DOWN);
        Emu.waitFor(() -> Level.subMode == 1, 2000);
        Emu.press(StageFlow.FIRE);
        Emu.waitFor(() -> Level.stageStars[2] == 2, 2000);
        assertEquals(500, Level.totalGold);
        Emu.press(StageFlow.FIRE);
        Thread.sleep(300);
        assertEquals(2, Level.stageStars[2]);
        assertEquals(500, Level.totalGold);
    }
}

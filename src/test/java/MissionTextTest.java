import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The mission text and scripted events: a trigger strip of the stage runs its script, whose text
 * event opens the text window (state 56, the stage stands still); fire pages through it and play
 * goes on once the script ends.
 */
public class MissionTextTest {
    @Test
    public void scriptedTextStopsThePlayUntilPagedThrough() throws Exception {
        Play.startStage(1);
        Emu.waitState(56, 40000);
        assertEquals(241, ((Number) Play.field(GameCanvas.class, "selectedLevel")).intValue());
        assertNotNull(Actor.currentCutscene);
        // The window draws over the stage (its portrait sheet 43 came with the stage).
        Play.screen();
        int y = Level.player.posY;
        Thread.sleep(500);
        assertEquals(y, Level.player.posY);

        Emu.pressUntil(Play.FIRE, 90, 5000);
        Play.playUntil(() -> Actor.currentCutscene == null, 3000);
        int climbing = Level.player.posY;
        Thread.sleep(500);
        assertTrue(Level.player.posY < climbing);
    }
}

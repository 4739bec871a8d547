import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** A stage loads from the start (state 80) and plays (90) in a view that covers the whole canvas. */
public class StageViewTest {
    @Test
    public void stageLoadsAndItsTilesCoverTheCanvas() throws Exception {
        Play.startStage(0);
        assertEquals(0, Level.currentStage);
        assertTilesAcrossTheView();
        // The camera climbs with the craft: rows scrolled into the ring must span the canvas too.
        int cameraY = Level.cameraY;
        Thread.sleep(3000);
        assertEquals(90, GameCanvas.gameState);
        assertNotEquals(cameraY, Level.cameraY);
        assertTilesAcrossTheView();
    }

    /** The band right of x 252 (where a 21-column ring for a 240-wide view ends) shows tiles, not the bare buffer. */
    private static void assertTilesAcrossTheView() {
        BufferedImage screen = Play.screen();
        for (int x = 200; x < 320; x += 3) {
            for (int y = 70; y < 170; y += 10) {
                assertNotEquals("pixel " + x + "," + y, 0xFFFFFF, screen.getRGB(x, y) & 0xFFFFFF);
            }
        }
    }
}

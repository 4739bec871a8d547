import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** The HUD in play: the radar (sheet 42 frame 15, above the soft-key bar) marks the craft in white and follows it. */
public class HudTest {
    @Test
    public void radarMarksTheCraft() throws Exception {
        Play.startStage(0);
        int before = markerX();
        Play.hold(Play.LEFT, 1200);
        int after = markerX();
        assertTrue(before + " -> " + after, after < before);
    }

    /** Mean x of the white pixels inside the radar's inner rectangle of the painted screen. */
    private static int markerX() {
        BufferedImage screen = Play.screen();
        Sprite2 hud = GameCanvas.sprites[42];
        int w = hud.width[15] - 6, h = hud.height[15] - 6;
        int top = GameCanvas.canvasHeight - h - 3 - GameCanvas.sprites[49].height[19];
        int sum = 0, n = 0;
        for (int x = 6; x < 6 + w; x++) {
            for (int y = top; y < top + h; y++) {
                if ((screen.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF) {
                    sum += x;
                    n++;
                }
            }
        }
        assertTrue("no marker on the radar", n > 0);
        return sum / n;
    }
}

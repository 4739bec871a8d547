import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A stage that brings the total score to 250000 wins achievement 12: new on the results, won on the records page. */
public class AchievementTest {
    @Test
    public void achievementShownAsNewThenWon() throws Exception {
        Emu.startGame();
        StageFlow.playStage4();
        StageFlow.endStage4(250000);
        // The results page marks the achievements won by this stage as it draws them.
        GameCanvas.instance.paint(Image.createImage(320, 240).getGraphics());
        byte[] onlyTwelve = new byte[14];
        onlyTwelve[12] = 1;
        assertArrayEquals(onlyTwelve, Screens.newAchievementFlags);
        // Stage select, back to the main menu, its records item: the records page takes it as won.
        Emu.pressUntil(StageFlow.FIRE, 60, 10000);
        Emu.pressUntil(StageFlow.RIGHT_SOFT, 50, 10000);
        Emu.press(StageFlow.DOWN);
        Emu.pressUntil(StageFlow.FIRE, 52, 10000);
        Screens.updateNewAchievements();
        assertEquals(0, Screens.newAchievementFlags[12]);
    }
}

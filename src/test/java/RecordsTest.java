import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The records page (51/52) from the main menu, its statistics page (108), and back to the menu. */
public class RecordsTest {
    @Test
    public void recordsAndStatisticsOpenFromTheMainMenu() throws Exception {
        Emu.startGame();
        Emu.waitState(50, 20000);
        // Progress as a save would bring it (stage results are tested in ResultsTest): stage 5 reached.
        Level.maxStage = 5;
        Level.bestScores[4] = 1;
        GameCanvas.scoreI = 4;
        Emu.pressUntil(StageFlow.FIRE, 20, 10000);
        Emu.waitState(50, 20000);
        Emu.press(StageFlow.DOWN);
        Emu.pressUntil(StageFlow.FIRE, 52, 10000);
        // The stage list opens two stages below the highest reached, on stage 4 with its star.
        assertEquals(3, Screens.listCursorA);
        assertEquals(3, Screens.listScrollA);
        Image screen = Image.createImage(320, 240);
        GameCanvas.instance.paint(screen.getGraphics());
        Emu.pressUntil('0', 108, 5000);
        assertEquals(0, Screens.scrollPos);
        GameCanvas.instance.paint(screen.getGraphics());
        Emu.pressUntil(StageFlow.RIGHT_SOFT, 52, 5000);
        Emu.pressUntil(StageFlow.RIGHT_SOFT, 50, 10000);
        // Back on the main menu, its cursor on the records item; the item above opens stage select.
        Emu.press(StageFlow.UP);
        Emu.pressUntil(StageFlow.FIRE, 60, 10000);
    }
}

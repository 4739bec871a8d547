import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Quitting a lost stage goes through state 100 to the main menu; the stage does not count as played. */
public class QuitTest {
    @Test
    public void quitStageReturnsToTheMainMenu() throws Exception {
        Emu.startGame();
        StageFlow.loseStage1();
        Emu.press(StageFlow.DOWN);
        Emu.pressUntil(StageFlow.FIRE, 100, 5000);
        Emu.waitState(50, 20000);
        assertEquals(0, GameCanvas.scoreI);
        assertEquals(1, Level.maxStage);
        // The main menu: its first item opens stage select.
        Emu.pressUntil(StageFlow.FIRE, 60, 10000);
    }
}

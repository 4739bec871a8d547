import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A won stage ends on the results with its score; the score is the gold earned; the next stage opens. */
public class ResultsTest {
    @Test
    public void wonStageShowsScoreAndGoldEarned() throws Exception {
        Emu.startGame();
        StageFlow.playStage4();
        GameCanvas.shotCount = 3;
        StageFlow.endStage4(6000);
        GameCanvas.instance.paint(Image.createImage(320, 240).getGraphics());
        assertEquals(6000, BattleScene.score);
        assertEquals(6000, Level.totalGold);
        assertEquals(1, Level.bestScores[4]);
        assertEquals(1, Screens.points);
        assertEquals(5, Level.maxStage);
        // The totals the statistics page shows: stages played, score, kills.
        assertEquals(1, GameCanvas.scoreI);
        assertEquals(6000, GameCanvas.scoreJ);
        assertEquals(3, GameCanvas.menuIndex);
        Emu.pressUntil(StageFlow.FIRE, 60, 10000);
        assertEquals(5, Level.spawnVariant);
    }
}

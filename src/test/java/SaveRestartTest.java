import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Progress written to MicroEmulator's file record store on quitting is read back at the next start,
 * which runs in a new JVM (as the user starts the program again) sharing the same store.
 */
public class SaveRestartTest {
    @Test
    public void progressSurvivesQuitAndRestart() throws Exception {
        File home = Files.createTempDirectory("acecombat-home").toFile();
        System.setProperty("user.home", home.getPath());
        Emu.rms = "file";
        Emu.startGame();
        StageFlow.toStageMap();
        // Progress made elsewhere (stage results, options) stands in as a precondition; gold pays for plane 2.
        Level.maxStage = 3;
        Level.bestScores[1] = 2;
        Level.bestScores[2] = 3;
        Level.clearedFirst = true;
        GameCanvas.scoreI = 2;
        GameCanvas.menuIndex = 17;
        Screens.selectedMode = 2;
        Level.totalGold = 700;
        Emu.press(StageFlow.RIGHT);
        Emu.waitFor(() -> Level.stageIndex == 1, 2000);
        Emu.press(StageFlow.RIGHT);
        Emu.waitFor(() -> Level.stageIndex == 2, 2000);
        Emu.press(StageFlow.FIRE);
        Emu.waitFor(() -> Level.totalGold == 200, 2000);
        // Back to the main menu, then its last item (quit) and "yes".
        Emu.pressUntil(StageFlow.RIGHT_SOFT, 60, 5000);
        Emu.pressUntil(StageFlow.RIGHT_SOFT, 50, 10000);
        Emu.press(StageFlow.UP);
        Emu.press(StageFlow.FIRE);
        Emu.press(StageFlow.UP);
        Emu.pressUntil(StageFlow.FIRE, 120, 5000);
        Thread.sleep(1000);

        Process restart = new ProcessBuilder("java", "-Duser.home=" + home.getPath(), "-Djava.awt.headless=true", "-cp",
                System.getProperty("java.class.path"), "SaveRestartTest").redirectErrorStream(true).start();
        String loaded = null;
        BufferedReader out = new BufferedReader(new InputStreamReader(restart.getInputStream()));
        for (String line; (line = out.readLine()) != null;) if (line.startsWith("LOADED ")) loaded = line;
        restart.waitFor();
        assertEquals("LOADED gold 200 plane2 1 plane 2 reached 3 scores 2 3 points 5 played 2 kills 17 first true mode 2 language 0", loaded);
        assertTrue(new File(home, ".microemulator/suite-null/ProjectNameRMS.rs").isFile());
    }

    /** The second start: loads to the first menu from the same store and reports what it read. */
    public static void main(String[] args) throws Exception {
        Emu.rms = "file";
        Emu.startGame();
        Emu.waitState(50, 20000);
        System.out.println("LOADED gold " + Level.totalGold + " plane2 " + Level.stageStars[2] + " plane " + Level.stageIndex
                + " reached " + Level.maxStage + " scores " + Level.bestScores[1] + " " + Level.bestScores[2] + " points "
                + Screens.points + " played " + GameCanvas.scoreI + " kills " + GameCanvas.menuIndex + " first "
                + Level.clearedFirst + " mode " + Screens.selectedMode + " language " + Screens.currentStage);
        System.exit(0);
    }
}

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartupTest {
    @Test
    public void loadsAndOpensTheFirstMenu() throws Exception {
        Emu.startGame();
        Emu.waitFor(new Emu.Check() {
            public boolean done() {
                return GameCanvas.gameState == 50;
            }
        }, 20000);
        assertEquals(50, GameCanvas.gameState);
        assertEquals("1.0.0", GameCanvas.midlet.getAppProperty("MIDlet-Version"));
    }
}

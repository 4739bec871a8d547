import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new user's first run: loading, the language and sound menus, the logo and the intro. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.startGame();
    }

    @Test
    public void a_loadsToTheLanguageMenu() throws Exception {
        assertEquals(10, GameCanvas.gameState);
        Flow.waitState(50);
        assertEquals(0, Flow.menu());
        assertEquals(-1, Screens.currentStage);
        assertEquals(2, SkillTree.skillRows[0][0] - 3); // one item for each of the two language packs
        assertEquals("1.0.0", GameCanvas.midlet.getAppProperty("MIDlet-Version"));
        assertFalse(GameCanvas.autoFire);
        assertArrayEquals(Renderer.parseText("92 1.0.0"), Renderer.expandedWord(92)); // no Internal-Version
        // Back on the first menu has nothing to go back to, so it does nothing.
        Flow.pressUntil(Flow.DOWN, () -> Flow.cursor() == 3);
        Emu.press(Flow.RIGHT_SOFT);
        assertTrue(Flow.inMenu(0));
    }

    @Test
    public void b_languageAndSoundMenusThenLogoIntroAndMainMenu() throws Exception {
        Flow.pressUntil(Flow.FIRE, () -> Flow.inMenu(1));
        assertEquals(1, Screens.currentStage);
        assertArrayEquals(Renderer.parseText("1:27"), Renderer.expandedWord(27));
        assertEquals(36, Flow.item());
        Emu.press(Flow.FIRE);
        Flow.waitState(20);
        assertSame(GameCanvas.sprites[41], GameCanvas.sceneMain.sheet);
        Flow.waitState(40);
        Emu.waitFor(() -> GameCanvas.sceneThird != null, 1000);
        assertSame(GameCanvas.sprites[47], GameCanvas.sceneThird.sheet);
        Emu.waitFor(() -> Flow.inMenu(2), 10000);
        assertNull(GameCanvas.sprites[41]);
        assertNull(GameCanvas.sprites[47]);
        assertEquals(27, Flow.item());
    }
}

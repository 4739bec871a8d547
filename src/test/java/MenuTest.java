/*
 * Drives the main menu as a player does: moving the cursor, opening sub-menus and text pages,
 * switching language, and exiting. The tests share one game and run in name order. Each of the
 * first two tests ends on the main menu (menu 2) for the next one. c_ ends the MIDlet, so it has
 * to run last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu, its sub-menus and text pages, the language choice, and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.startGame();
        Flow.toMainMenu();
    }

    @Test
    public void a_keysMoveThroughTheMenusAndTextPages() throws Exception {
        // After the game starts, the main menu's cursor is on item 27.
        assertEquals(27, Flow.item());
        Flow.pressUntil(Flow.DOWN, () -> Flow.item() == 28); // skips the info item, hidden without an Info-URL
        Flow.pressUntil(Flow.UP, () -> Flow.item() == 27);
        Flow.pressUntil(Flow.UP, () -> Flow.item() == 31); // wraps to the last item
        Flow.pick(30);
        Emu.waitFor(() -> Flow.inMenu(4), 2000);
        // Fire opens the text page (menu 16) for the item under the cursor.
        Flow.pressUntil(Flow.FIRE, () -> Flow.inMenu(16));
        assertEquals(49, ((int[][]) Flow.field(Screens.class, null, "itemLines"))[0][0]); // the page's text
        assertTrue((Integer) Flow.field(Screens.class, null, "totalRows") > 0);
        Flow.pressUntil(Flow.RIGHT_SOFT, () -> Flow.inMenu(4));
        // Returning from the page puts the cursor back on the item that opened it.
        assertEquals(44, Flow.item());
        Flow.pressUntil(Flow.LEFT_SOFT, () -> Flow.inMenu(16)); // the left soft key confirms too
        Flow.pressUntil(Flow.RIGHT_SOFT, () -> Flow.inMenu(4));
        Flow.pressUntil(Flow.RIGHT_SOFT, () -> Flow.inMenu(2));
        // Likewise, the main menu's cursor is back on item 30, which opened menu 4.
        assertEquals(30, Flow.item());
    }

    @Test
    public void b_languageChoiceReloadsTheWords() throws Exception {
        Flow.pick(29);
        Emu.waitFor(() -> Flow.inMenu(3), 2000);
        Flow.pick(38);
        // Menu 0 is the language list, opened from the options (menu 3).
        Emu.waitFor(() -> Flow.inMenu(0), 2000);
        assertEquals(Screens.currentStage + 2, Flow.cursor()); // the cursor starts on the current language
        assertEquals(0, Screens.currentStage);
        // In language 0, word 27 expands to its plain text.
        assertArrayEquals(Renderer.parseText("27"), Renderer.expandedWord(27));
        // Cursor 3 is language 1, since the cursor is offset by 2 from the language index.
        Flow.pressUntil(Flow.DOWN, () -> Flow.cursor() == 3);
        Flow.pressUntil(Flow.FIRE, () -> Flow.inMenu(3)); // back where the choice was opened
        assertEquals(1, Screens.currentStage);
        // The new language's words are loaded, so word 27 now expands differently.
        assertArrayEquals(Renderer.parseText("1:27"), Renderer.expandedWord(27));
        Flow.pressUntil(Flow.RIGHT_SOFT, () -> Flow.inMenu(2));
    }

    @Test
    public void c_exitAsksFirstThenEndsTheMidlet() throws Exception {
        Flow.pick(31);
        Emu.waitFor(() -> Flow.inMenu(7), 2000);
        assertEquals(23, Flow.item()); // the cursor starts on "no"
        // Fire on "no" returns to the main menu and the MIDlet keeps running.
        Flow.pressUntil(Flow.FIRE, () -> Flow.inMenu(2));
        Flow.pick(31);
        Emu.waitFor(() -> Flow.inMenu(7), 2000);
        assertFalse((Boolean) Flow.field(javax.microedition.midlet.MIDlet.class, GameCanvas.midlet, "destroyed"));
        Flow.pressUntil(Flow.DOWN, () -> Flow.item() == 22);
        // After this press the MIDlet ends, so the test waits on the destroyed flag rather than on
        // a menu.
        Emu.press(Flow.FIRE);
        Emu.waitFor(() -> (Boolean) Flow.field(javax.microedition.midlet.MIDlet.class, GameCanvas.midlet, "destroyed"), 3000);
        // Game state 120 is the state the game is left in after exiting.
        assertEquals(120, GameCanvas.gameState);
    }
}

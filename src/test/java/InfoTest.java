/*
 * Checks the version text on a help page and the info item, with a user's own properties given at
 * start. Each message text MicroEmulator reports is collected by a listener. The tests run in name
 * order and share one game: a_ must end back on the main menu (menu 2), because b_ picks the info
 * item from there and ends the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** The version text and the info link, with a user's own properties (and a wrong cheat value). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InfoTest {
    /**
     * The listener appends to this list while a test polls its text, so the list is one that can
     * be read during appends.
     */
    private static final List<String> messages = new CopyOnWriteArrayList<String>();

    @BeforeClass
    public static void start() throws Exception {
        Message.addListener((level, title, text, thrown) -> messages.add(text));
        // These give the info URL the info item needs, the version text's internal version, and a
        // cheat value the code does not accept.
        Emu.startGame("MIDlet-Info-URL: http://localhost/info", "Internal-Version: 7", "AC-Cheats-Enabled: yes");
        Flow.toMainMenu();
    }

    @Test
    public void a_versionTextOnTheLastHelpPage() throws Exception {
        assertFalse(GameCanvas.autoFire); // only the one value the code checks turns cheats on
        Flow.pick(30);
        Emu.waitFor(() -> Flow.inMenu(4), 2000);
        Flow.pick(48);
        Emu.waitFor(() -> Flow.inMenu(5), 2000);
        assertEquals(92, ((int[][]) Flow.field(Screens.class, null, "itemLines"))[0][0]);
        // The page's first word shows the version together with the Internal-Version value 7.
        assertArrayEquals(Renderer.parseText("92 1.0.0, 7"), Renderer.expandedWord(92));
        // The right soft key steps back one level at a time: first to menu 4, then to menu 2.
        Flow.pressUntil(Flow.RIGHT_SOFT, () -> Flow.inMenu(4));
        Flow.pressUntil(Flow.RIGHT_SOFT, () -> Flow.inMenu(2));
    }

    @Test
    public void b_infoItemCallsPlatformRequestAndExits() throws Exception {
        assertEquals(0, SkillTree.skillRows[2][3] & 0x1000); // the item shows once the property is set
        Flow.pick(306);
        Emu.waitFor(() -> (Boolean) Flow.field(javax.microedition.midlet.MIDlet.class, GameCanvas.midlet, "destroyed"), 3000);
        // Picking the item leaves a URL request pending, and the emulator's message then names the
        // URL.
        assertTrue(Renderer.urlPending);
        Emu.waitFor(() -> messages.toString().contains("http://localhost/info"), 2000);
    }
}

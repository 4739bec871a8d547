/*
 * Checks the cheats with the property line appended to the game's jad; the game starts once for
 * the class, and the name-ordered tests share its state, so the second test sees the flags the
 * first set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Cheats, as a user's own property file turns them on (the shipped acecombat.jad does not). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.startGame("AC-Cheats-Enabled: nordennavic");
        Flow.toMainMenu();
    }

    private static int cheatFlags() {
        // A null object reads the static field through reflection, private or not.
        return (Integer) Flow.field(GameCanvas.class, null, "cheatFlags");
    }

    private static void type(String digits) throws InterruptedException {
        for (char digit : digits.toCharArray()) Emu.press(digit);
    }

    @Test
    public void a_typedCodesSetTheCheatFlags() throws Exception {
        type("6136384");
        type("7"); // one wrong digit: no code
        assertEquals(0, cheatFlags());
        type("61363848");
        assertEquals(2, cheatFlags());
        // Flags add up: 2 from the first code, then 3 as this code sets another bit.
        type("84836316");
        assertEquals(3, cheatFlags());
    }

    @Test
    public void b_cheatPropertyLetsKey9OpenEveryStage() throws Exception {
        assertTrue(GameCanvas.autoFire);
        Flow.pressUntil(Flow.UP, () -> Flow.item() == 27);
        Emu.press(Flow.FIRE);
        Flow.waitState(60);
        // A fresh record store opens only stage 1 before key 9 is pressed.
        assertEquals(1, Level.maxStage);
        Flow.pressUntil('9', () -> Level.maxStage == 9);
    }
}

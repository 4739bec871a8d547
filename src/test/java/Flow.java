import java.lang.reflect.Field;

/** Steps through the game's screens with keys, for the start-up, menu, pause and cheat tests. */
final class Flow {
    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private Flow() {
    }

    static void waitState(int state) throws InterruptedException {
        Emu.waitFor(() -> GameCanvas.gameState == state, 20000);
    }

    /** Reads a field of a game object (or a static one, with a null object), private or not. */
    static Object field(Class<?> type, Object object, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The menu Screens shows (its index into SkillTree's tables). */
    static int menu() {
        return (Integer) field(Screens.class, null, "currentMenu");
    }

    /** Text id of the item under the menu cursor. */
    static int item() {
        return SkillTree.skillRows[menu()][(Integer) field(Screens.class, null, "cursorIndex")] & 0x7ff;
    }

    static boolean inMenu(int menu) {
        return GameCanvas.gameState == 50 && menu() == menu;
    }

    static int cursor() {
        return (Integer) field(Screens.class, null, "cursorIndex");
    }

    /**
     * Presses the key, then waits up to two seconds for the check; presses again while it fails (the
     * first menu drops keys for its first frames), up to ten times.
     */
    static void pressUntil(int keyCode, Emu.Check check) throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Emu.press(keyCode);
            long end = System.currentTimeMillis() + 2000;
            while (System.currentTimeMillis() < end) {
                if (check.done()) return;
                Thread.sleep(10);
            }
        }
        throw new AssertionError("key " + keyCode + " had no effect");
    }

    /** Moves the menu cursor down to the item with the given text id and picks it. */
    static void pick(int textId) throws InterruptedException {
        while (item() != textId) {
            int from = cursor();
            pressUntil(DOWN, () -> cursor() != from);
        }
        Emu.press(FIRE);
    }

    /** From the start: the first language, the sound menu, logo and intro, to the main menu (2). */
    static void toMainMenu() throws InterruptedException {
        waitState(50);
        pressUntil(FIRE, () -> inMenu(1));
        Emu.press(FIRE);
        Emu.waitFor(() -> inMenu(2), 20000);
    }
}

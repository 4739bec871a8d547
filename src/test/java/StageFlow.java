/** Key paths from the start to the stage screens, as a player takes them (keys through Emu.press). */
final class StageFlow {
    static final int FIRE = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private StageFlow() {
    }

    static void waitState(final int state, long ms) throws InterruptedException {
        Emu.waitFor(() -> GameCanvas.gameState == state, ms);
    }

    /** Presses the key until the game is in the state (a press may fall in a screen's input pause). */
    static void pressUntil(int keyCode, int state, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (GameCanvas.gameState != state) {
            if (System.currentTimeMillis() > end) throw new AssertionError("state " + GameCanvas.gameState + ", not " + state);
            Emu.press(keyCode);
        }
    }

    /** From the first menu (50) through the language and start menus, the logo and intro, to stage select (60). */
    static void toStageSelect() throws InterruptedException {
        waitState(50, 20000);
        pressUntil(FIRE, 20, 10000);
        waitState(50, 20000);
        pressUntil(FIRE, 60, 10000);
    }

    /** From stage select, picks the stage under the cursor: the stage map (70) opens. */
    static void toStageMap() throws InterruptedException {
        toStageSelect();
        pressUntil(FIRE, 70, 5000);
    }
}

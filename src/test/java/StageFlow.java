/** Key paths from the start to the stage screens, as a player takes them (keys through Emu.press). */
final class StageFlow {
    static final int FIRE = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private StageFlow() {
    }



    /** From the first menu (50) through the language and start menus, the logo and intro, to stage select (60). */
    static void toStageSelect() throws InterruptedException {
        Emu.waitState(50, 20000);
        Emu.pressUntil(FIRE, 20, 10000);
        Emu.waitState(50, 20000);
        Emu.pressUntil(FIRE, 60, 10000);
    }

    /** From stage select, picks the stage under the cursor: the stage map (70) opens. */
    static void toStageMap() throws InterruptedException {
        toStageSelect();
        Emu.pressUntil(FIRE, 70, 5000);
    }

    /** From the start, with stages 1 to 3 already cleared (precondition), into play on stage 4 (90). */
    static void playStage4() throws InterruptedException {
        Emu.waitState(50, 20000);
        Level.maxStage = 4;
        toStageSelect();
        // Stage 4 has no stage map: it loads at once and waits for key 5 after its briefing.
        Emu.pressUntil(FIRE, 80, 5000);
        Emu.pressUntil('5', 90, 20000);
    }

    /**
     * Ends stage 4 as its timer does (Level.pendingEnd) with the score play earned (precondition),
     * pages through the closing text, and waits for the results (104).
     */
    static void endStage4(int score) throws InterruptedException {
        BattleScene.score = score;
        Level.pendingEnd = true;
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvas.gameState != 104) {
            if (System.currentTimeMillis() > end) throw new AssertionError("state " + GameCanvas.gameState);
            if (GameCanvas.gameState == 56) Emu.press(FIRE); else Thread.sleep(50);
        }
    }

    /** From the start into play on stage 1 with plane 0, down to its last hit point, until enemy fire downs it: menu 18 (50). */
    static void loseStage1() throws InterruptedException {
        toStageMap();
        Emu.pressUntil(FIRE, 80, 5000);
        Emu.pressUntil('5', 90, 20000);
        BattleScene.damageTimer = 1;
        Emu.waitState(50, 30000);
    }
}

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Image;

/** Stage play from the start: menus, stage select, stage map and load keyed as a player does. */
final class Play {
    static final int FIRE = -5, LEFT = -3, RIGHT = -4, UP = -1, KEY1 = '1', KEY5 = '5', KEY7 = '7';

    private Play() {
    }



    /** Starts the game and keys through the language and start menus (and the intro) to stage select. */
    static void toStageSelect() throws Exception {
        Emu.startGame();
        long end = System.currentTimeMillis() + 60000;
        while (GameCanvas.gameState != 60) {
            if (System.currentTimeMillis() > end) throw new AssertionError("state " + GameCanvas.gameState);
            if (GameCanvas.gameState == 50) Emu.press(FIRE);
            Thread.sleep(100);
        }
    }

    /** From the start, picks stage 0 or 1 (the stages a new player has), the first plane, and plays. */
    static void startStage(int stage) throws Exception {
        toStageSelect();
        // The cursor starts on the highest stage reached, 1.
        if (stage == 0) Emu.press(LEFT);
        Emu.pressUntil(FIRE, 70, 5000);
        Emu.pressUntil(FIRE, 80, 5000);
        // Stages above 0 show their briefing once loaded and go on with key 5.
        Emu.pressUntil(KEY5, 90, 30000);
        Thread.sleep(500);
    }

    /** Waits for the check while playing on: a text window (state 56) that opens meanwhile is paged through. */
    static void playUntil(Emu.Check check, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!check.done()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out in state " + GameCanvas.gameState);
            if (GameCanvas.gameState == 56) Emu.press(FIRE);
            Thread.sleep(10);
        }
    }

    /** Reads a static field, private or not. */
    static Object field(Class<?> type, String name) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The live type-50 enemy in view nearest the craft, or null. */
    static Actor nearestEnemy() {
        Actor nearest = null;
        long best = Long.MAX_VALUE;
        for (int i = 0; i < Level.actorCount; i++) {
            Actor actor = Level.actors[i];
            if (actor != null && actor.typeId == 50 && actor.params[2] > 0 && actor.isInView()) {
                long dx = actor.posX - Level.player.posX >> 10, dy = actor.posY - Level.player.posY >> 10;
                if (dx * dx + dy * dy < best) {
                    best = dx * dx + dy * dy;
                    nearest = actor;
                }
            }
        }
        return nearest;
    }

    /** Steers the mode-0 craft a little toward the enemy's x (a text window is paged on). */
    static void steerUnder(Actor enemy) throws InterruptedException {
        if (GameCanvas.gameState == 56) Emu.press(FIRE);
        int dx = enemy == null ? 0 : enemy.posX - Level.player.posX >> 10;
        if (dx < -4) hold(LEFT, 100);
        else if (dx > 4) hold(RIGHT, 100);
        else Thread.sleep(100);
    }

    /** Holds a key for the given time, as a player keeps it down. */
    static void hold(int keyCode, long ms) throws InterruptedException {
        GameCanvas.instance.keyPressed(keyCode);
        Thread.sleep(ms);
        GameCanvas.instance.keyReleased(keyCode);
    }

    static int count(int type) {
        int n = 0;
        for (int i = 0; i < Level.actorCount; i++) if (Level.actors[i] != null && Level.actors[i].typeId == type) n++;
        return n;
    }

    /** Paints the current screen into an image, as the device would show it. */
    static BufferedImage screen() {
        Image image = Image.createImage(GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        GameCanvas.instance.paint(image.getGraphics());
        int w = image.getWidth(), h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, w, h, pixels, 0, w);
        return out;
    }
}

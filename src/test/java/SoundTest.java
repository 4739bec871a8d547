import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The sound option and the sound thread. Music (MIDI) plays through MicroEmulator's players even
 * without a sound device; effects (WAV) need one, so for them the test sees that the sound thread
 * sets up a player slot for the effect's WAV file, and that it sets up nothing while effects are off.
 */
public class SoundTest {
    /** The player types (1 for WAV) of the slots, after marking the idle ones unused (-1) as a freed slot is. */
    private static int[] markIdleSlotsUnused() {
        int[] ids = (int[]) Flow.field(Renderer.class, null, "playerIds");
        int[] types = (int[]) Flow.field(Renderer.class, null, "playerTypes");
        for (int i = 0; i < 8; i++) if (ids[i] == -1) types[i] = -1;
        return types.clone();
    }

    private static void setMode(int mode) throws Exception {
        Flow.pressUntil(Flow.RIGHT, () -> Screens.selectedMode == mode);
        Emu.waitFor(() -> Renderer.requestedId == -1, 2000);
        Thread.sleep(200);
    }

    @Test
    public void soundOptionTurnsMusicAndEffectsOnAndOff() throws Exception {
        Emu.startGame();
        Flow.toMainMenu();
        assertEquals(0, Screens.selectedMode); // a new user starts with sound off
        Emu.waitFor(() -> Renderer.requestedId == -1, 2000); // the intro's music request was taken
        assertFalse(Renderer.isSoundPlaying(-1));
        assertTrue(Renderer.soundThread.isAlive());

        Flow.pick(29);
        Emu.waitFor(() -> Flow.inMenu(3), 2000);
        assertEquals(36, Flow.item());
        setMode(1); // music: the option plays the menu music as its cue
        assertTrue(Renderer.isSoundPlaying(32773));

        markIdleSlotsUnused();
        setMode(2); // effects only: the music stops and the effect cue sets up a WAV player
        assertFalse(Renderer.isSoundPlaying(32773));
        boolean opened = false;
        int[] after = (int[]) Flow.field(Renderer.class, null, "playerTypes");
        for (int i = 0; i < 8; i++) opened |= after[i] == 1;
        assertTrue(opened);

        int[] before = markIdleSlotsUnused();
        setMode(0); // off: nothing plays and nothing is opened
        Renderer.requestSound(8209, 1);
        Renderer.requestSound(32773, -1);
        Emu.waitFor(() -> Renderer.requestedId == -1, 2000);
        Thread.sleep(200);
        assertFalse(Renderer.isSoundPlaying(-1));
        assertArrayEquals(before, (int[]) Flow.field(Renderer.class, null, "playerTypes"));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;

/**
 * The sound option and the sound thread. Music (MIDI) plays through MicroEmulator's players even
 * without a sound device; effects (WAV) need one, so for them the test sees that the sound thread
 * opens the effect's file for a player slot, and that it opens nothing while effects are off.
 */
public class SoundTest {
    private static InputStream[] streams() {
        return ((InputStream[]) Flow.field(Renderer.class, null, "playerStreams")).clone();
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

        InputStream[] before = streams();
        setMode(2); // effects only: the music stops and the effect cue opens a player
        assertFalse(Renderer.isSoundPlaying(32773));
        boolean opened = false;
        InputStream[] after = streams();
        for (int i = 0; i < 8; i++) opened |= after[i] != null && after[i] != before[i];
        assertTrue(opened);

        before = streams();
        setMode(0); // off: nothing plays and nothing is opened
        Renderer.requestSound(8209, 1);
        Renderer.requestSound(32773, -1);
        Emu.waitFor(() -> Renderer.requestedId == -1, 2000);
        Thread.sleep(200);
        assertFalse(Renderer.isSoundPlaying(-1));
        after = streams();
        for (int i = 0; i < 8; i++) assertSame(before[i], after[i]);
    }
}

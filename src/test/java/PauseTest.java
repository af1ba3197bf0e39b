import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Job 15: when the phone pauses the MIDlet the pause overlay shows and the music stops; left soft resumes. */
public class PauseTest {
    private static final int WHITE = 0xFFFFFF;

    @Test
    public void pauseShowsOverlayStopsMusicAndLeftSoftResumes() throws Exception {
        Emulator.start();
        Emulator.waitState(5);
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        // Before a language is chosen there is no pause text: resuming brings the picker back.
        midlet.pauseApp();
        midlet.startApp();
        Thread.sleep(200);
        assertEquals(false, Emulator.get("GameCanvas", "loading"));
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(0);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitState(1);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(2);
        Emulator.waitFor("the menu track", () -> Emulator.get("GameCanvas", "player") != null);

        midlet.pauseApp();
        assertNull(Emulator.get("GameCanvas", "player"));
        midlet.startApp();
        Thread.sleep(200);
        assertEquals(true, Emulator.get("GameCanvas", "loading"));
        assertEquals(WHITE, Emulator.screen().getRGB(0, 0) & WHITE);

        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitFor("the menu and its music", () -> Emulator.get("GameCanvas", "loading").equals(false)
                && Emulator.get("GameCanvas", "player") != null);
        Thread.sleep(200);
        assertNotEquals(WHITE, Emulator.screen().getRGB(0, 0) & WHITE);
        assertEquals(2, Emulator.state());
    }
}

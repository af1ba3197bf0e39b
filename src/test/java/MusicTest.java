import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Job 17: the menu track plays on the menus and a game track in play (silent here; the player is still built). */
public class MusicTest {
    @Test
    public void menuTrackOnMenusGameTrackInPlay() throws Exception {
        Emulator.startToMainMenu(true);
        assertNotNull(Emulator.get("GameCanvas", "player"));
        assertEquals(3, Emulator.get("GameCanvas", "lastTrack"));

        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(3);
        assertNotNull(Emulator.get("GameCanvas", "player"));
        assertEquals(Emulator.get("GameCanvas", "musicIndex"), Emulator.get("GameCanvas", "lastTrack"));
    }
}

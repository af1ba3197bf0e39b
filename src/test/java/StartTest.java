/*
 * Starts with no saved records and picks the second entry of the first-start language list, then
 * checks the records written and the French strings, and checks the strings again after a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Jobs 1, 2 and 16: the first start asks for the language, a later start brings back what was saved. */
public class StartTest {
    @Test
    public void firstStartPicksLanguageAndLaterStartRestoresIt() throws Exception {
        Emulator.start();
        Emulator.waitState(5);
        assertNull(Emulator.record(0));
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(0);
        assertEquals("9", Emulator.record(0));
        // All seven other records exist after the first start, not only the one holding the
        // choice.
        for (int id = 1; id <= 7; id++) assertNotNull("record " + id, Emulator.record(id));
        assertEquals("Activer la musique ?", ((String[]) Emulator.get("GameCanvas", "strings"))[19]);

        Emulator.restart();
        Emulator.waitState(0);
        assertEquals("Activer la musique ?", ((String[]) Emulator.get("GameCanvas", "strings"))[19]);
    }
}

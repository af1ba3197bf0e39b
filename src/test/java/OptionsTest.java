/*
 * Works the Options rows from the main menu and checks GameCanvas fields, menu labels and stored
 * records. Records 3 to 7 are first overwritten through GameCanvas.saveRecord, so the reset shows:
 * cancelling keeps the altered values, and confirming restores the defaults read at the start and
 * sets unlockedLevels back to 1. The French confirmation text is detected by one pixel colour
 * taken from the French font sheet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Test;

/** Job 12: Options -> music, effects, language and reset, played with keys from the main menu. */
public class OptionsTest {
    @Test
    public void optionsRowsWorkAndResetWipesOnlyWhenConfirmed() throws Throwable {
        Emulator.startToMainMenu(true);
        // Indexed by record id, so slots 0 to 2 stay unused.
        String[] defaults = new String[8];
        for (int id = 3; id <= 7; id++) defaults[id] = Emulator.record(id);
        // Each table record gets its first matching row renamed and rescored, and records 6 and 7
        // get new strings, so every one differs from its default.
        String[] saved = {null, null, null, defaults[3].replaceFirst("DEX 1800", "ANN 1700"), defaults[4].replaceFirst("DEX 10000", "ANN 12000"),
                defaults[5].replaceFirst("DEX 300", "ANN 310"), "12", "1 4000 2500 0 1 1 2 700"};
        for (int id = 3; id <= 7; id++) Emulator.call("GameCanvas", "saveRecord", saved[id], id);
        Emulator.set("GameState", "unlockedLevels", 12);

        Emulator.keys(Emulator.DOWN, 2);
        Emulator.key(Emulator.FIRE);
        assertEquals(24, Emulator.subState());
        // The music starts on (startToMainMenu(true)), so the first FIRE turns it off and the
        // second turns it back on once the label updates.
        Emulator.key(Emulator.FIRE);
        assertEquals(false, Emulator.get("GameCanvas", "musicOn"));
        assertEquals("Music Off", items()[0]);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the music row", () -> items()[0].equals("Music On"));
        assertEquals(true, Emulator.get("GameCanvas", "musicOn"));

        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        assertEquals("0", Emulator.record(1));
        assertEquals("Hints Off", items()[1]);

        // Row 2 opens the language list (25). Its row 1 stores "9" in record 0 and gives French
        // labels, and the selection stays on row 2.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        assertEquals(25, Emulator.subState());
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        assertEquals(24, Emulator.subState());
        assertEquals("9", Emulator.record(0));
        assertEquals("Réinitialiser", items()[3]);
        assertEquals(2, Emulator.get(Emulator.menu(), "selectedIndex"));

        // The confirmation asks "Vous êtes sûr ?": ê and û come from the French font sheet.
        int frenchGlyph = ImageIO.read(new File("src/main/resources/g_fontfr_6x10.png")).getRGB(15, 15) & 0xffffff;
        // Selecting row 3 alone does not show the colour, while its prompt does. Right soft closes
        // the prompt, and FIRE then CLEAR also backs out with the records unchanged.
        Emulator.key(Emulator.DOWN);
        assertFalse(shows(frenchGlyph));
        Emulator.key(Emulator.FIRE);
        assertTrue(shows(frenchGlyph));
        Emulator.key(Emulator.RIGHT_SOFT);
        assertFalse(shows(frenchGlyph));
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.CLEAR);
        assertEquals(24, Emulator.subState());
        for (int id = 3; id <= 7; id++) assertEquals("record " + id, saved[id], Emulator.record(id));

        // FIRE opens the prompt again and FIRE confirms the reset.
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        for (int id = 3; id <= 7; id++) assertEquals("record " + id, defaults[id], Emulator.record(id));
        assertEquals(1, Emulator.get("GameState", "unlockedLevels"));
        assertEquals(24, Emulator.subState());
    }

    private static String[] items() throws Exception {
        return (String[]) Emulator.get(Emulator.menu(), "items");
    }

    /**
     * Scans every pixel and returns true at the first exact match on the low 24 bits, ignoring
     * alpha.
     */
    private static boolean shows(int rgb) {
        BufferedImage s = Emulator.screen();
        for (int y = 0; y < s.getHeight(); y++)
            for (int x = 0; x < s.getWidth(); x++)
                if ((s.getRGB(x, y) & 0xffffff) == rgb) return true;
        return false;
    }
}

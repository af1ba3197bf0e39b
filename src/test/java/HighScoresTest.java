import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.Test;

/** Job 11: a qualifying result asks for a name, enters its table, and High scores shows the three tables. */
public class HighScoresTest {
    @Test
    public void qualifyingResultIsNamedAndShownInHighScores() throws Exception {
        Emulator.startToMainMenu(false);
        Emulator.set("GameState", "unlockedLevels", 21);
        Emulator.key(Emulator.FIRE);
        Emulator.keys(Emulator.DOWN, 2);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(3);
        Emulator.key(Emulator.FIRE);
        Object screen = Emulator.gameScreen();
        Emulator.field(screen.getClass(), "timeLeft").set(screen, 0);
        Emulator.waitFor("the results", () -> (Boolean) Emulator.get(screen, "showResults"));
        // 211 seconds lies between the rows 225 and 210.
        Emulator.set("GameState", "points", 211);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(8);
        // The name-entry box leaves the same margin above and below its letters and arrows (a
        // pixel apart: the gradient grows one row upward).
        BufferedImage shot = Emulator.screen();
        int bottom = shot.getHeight() - 1;
        while (!boxColour(shot.getRGB(2, bottom))) bottom--;
        int top = bottom;
        while (boxColour(shot.getRGB(2, top - 1))) top--;
        int first = -1, last = -1;
        for (int y = top; y <= bottom; y++) {
            for (int x = 0; x < shot.getWidth(); x++) {
                if (!boxColour(shot.getRGB(x, y))) {
                    if (first < 0) first = y;
                    last = y;
                }
            }
        }
        assertTrue((first - top) + " above, " + (bottom - last) + " below", Math.abs(first - top - (bottom - last)) <= 1);
        // The letters start as "A..": up, down and FIRE make "BOB", FIRE on the arrow confirms.
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        Emulator.keys(Emulator.DOWN, 12);
        Emulator.key(Emulator.FIRE);
        Emulator.keys(Emulator.UP, 2);
        Emulator.keys(Emulator.FIRE, 2);
        Emulator.waitState(2);
        assertEquals("DEX 300 DEX 285 DEX 270 DEX 255 DEX 240 DEX 225 BOB 211 DEX 210 DEX 180 DEX 150", Emulator.record(5));

        // High scores: Arcade and Time attack show times, Survival numbers.
        Object menu = Emulator.menu();
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        String[] tables = new String[3];
        for (int t = 0; t < 3; t++) {
            Emulator.keys(Emulator.DOWN, t);
            Emulator.key(Emulator.FIRE);
            tables[t] = ((String[]) Emulator.get(menu, "items"))[0];
            Emulator.key(Emulator.RIGHT_SOFT);
            Emulator.keys(Emulator.UP, 2);
        }
        assertTrue(tables[0], tables[0].matches("DEX\\.+30:00\n[^\n]*32:00\n(?s).*DEX\\.+01:00:00\n"));
        assertTrue(tables[1], tables[1].matches("DEX\\.+10000\n(?s).*DEX\\.+1000\n"));
        String[] rows = tables[2].split("\n");
        assertEquals(10, rows.length);
        assertTrue(rows[0], rows[0].matches("DEX\\.+5:00"));
        assertTrue(rows[6], rows[6].matches("BOB\\.+3:31"));
    }

    private static boolean boxColour(int rgb) {
        return (rgb >> 16 & 0xff) >= 0xf0 && (rgb & 0xff) < 0x30;
    }
}

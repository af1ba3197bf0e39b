import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import org.junit.Test;

/** The menu rules the jobs rest on: selection, locked rows, text pages, score tables, wrap and replace. */
public class MenuTest {
    @Test
    public void selectionStopsLockedRowsStayShutAndTextPagesScrollToTheirEnd() throws Exception {
        Emulator.startToMainMenu(true);
        Object menu = Emulator.menu();
        Emulator.key(Emulator.UP);
        assertEquals(0, Emulator.get(menu, "selectedIndex"));
        Emulator.keys(Emulator.DOWN, 7);
        assertEquals(5, Emulator.get(menu, "selectedIndex"));

        // Help -> Arcade: a page longer than the box scrolls line by line and stops at its end.
        Emulator.keys(Emulator.UP, 2);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        assertEquals(27, Emulator.subState());
        int lines = ((String[]) Emulator.get(menu, "lines")).length;
        int visible = (Integer) Emulator.get(menu, "visible");
        assertTrue(lines > visible);
        assertEquals(false, Emulator.get(menu, "ready"));
        Emulator.keys(Emulator.DOWN, lines - visible - 1);
        assertEquals(false, Emulator.get(menu, "ready"));
        Emulator.keys(Emulator.DOWN, 3);
        assertEquals(true, Emulator.get(menu, "ready"));
        assertEquals(lines - visible, Emulator.get(menu, "top"));
        Emulator.key(Emulator.UP);
        assertEquals(false, Emulator.get(menu, "ready"));

        // High scores: each row is the name, dots and the score, all ending within one dot.
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.keys(Emulator.UP, 2);
        Emulator.key(Emulator.FIRE);
        Font font = (Font) Emulator.get(menu, "font");
        for (int table = 0; table < 3; table++) {
            Emulator.keys(Emulator.DOWN, table);
            Emulator.key(Emulator.FIRE);
            String[] rows = (String[]) Emulator.get(menu, "lines");
            assertEquals(10, rows.length);
            int min = Integer.MAX_VALUE, max = 0;
            for (String row : rows) {
                assertTrue(row, row.matches("DEX\\.+[0-9:]+"));
                min = Math.min(min, font.stringWidth(row));
                max = Math.max(max, font.stringWidth(row));
            }
            assertTrue(max - min < font.stringWidth("."));
            assertTrue(max <= textColumn(menu));
            Emulator.key(Emulator.RIGHT_SOFT);
        }

        // Play: Survival stays shut before level 10; the level list enters only unlocked levels.
        Emulator.set("GameState", "unlockedLevels", 3);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        assertEquals(21, Emulator.subState());
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        assertEquals(26, Emulator.subState());
        Emulator.keys(Emulator.DOWN, 3);
        Emulator.key(Emulator.FIRE);
        assertEquals(26, Emulator.subState());
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(3);
        assertEquals(3, Emulator.get("GameState", "level"));

        // The static helpers: wrap breaks at spaces and at '\n', a long word gets a line of its own.
        assertArrayEquals(new String[]{"ab", "abcdefghijklmnopqrstuvwxyz", "cd", "", "ef gh"},
                (String[]) Emulator.call("Menu", "wrap", "ab abcdefghijklmnopqrstuvwxyz cd\n\nef gh", font.stringWidth("ef gh"), 1, font, null));
        assertArrayEquals(new String[]{"aaaa", "bbbb"}, (String[]) Emulator.call("Menu", "wrap", "aaaa bbbb", 30, 2, font, Emulator.get("GameScreen", "font")));
        assertEquals("Level done", Emulator.call("Menu", "replace", "Level done", "[NR]", "7"));
        assertEquals("10 of 10", Emulator.call("Menu", "replace", "[NR] of [NR]", "[NR]", "10"));
    }

    /** The width a text page wraps to: the box less the arrow column and a gap on each side. */
    private static int textColumn(Object menu) throws Exception {
        return (Integer) Emulator.get(menu, "width") - (Integer) Emulator.get(Emulator.get(menu, "arrow"), "width") - 2 * (Integer) Emulator.get(menu, "gap");
    }
}

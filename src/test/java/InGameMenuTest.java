/*
 * Drives the in-game menu of level two with key presses and checks each row by reading GameCanvas,
 * GameScreen and GameState fields through Emulator reflection. The rows are tried in a fixed
 * order: continue, the music row, effects and hints, the shop, restart, and finally the last row.
 * Each step leaves the menu open where the next one expects it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 8: the in-game menu that left soft opens in play, row by row through its keys. */
public class InGameMenuTest {
    @Test
    public void inGameMenuRowsWork() throws Exception {
        Object screen = Emulator.playLevelTwo();
        assertEquals(2, Emulator.get("GameState", "level"));
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals(true, Emulator.get("GameCanvas", "inGame"));
        Emulator.key(Emulator.FIRE);
        assertEquals("continue closes the menu", false, Emulator.get("GameCanvas", "inGame"));

        Emulator.key(Emulator.LEFT_SOFT);
        Object menu = Emulator.menu();
        String[] rows = (String[]) Emulator.get(menu, "items");
        assertEquals("Music Off", rows[3]);
        Emulator.keys(Emulator.DOWN, 3);
        Emulator.key(Emulator.FIRE);
        // The wait reads the array fetched once above, so it sees the new label only if the menu
        // writes into that same array.
        Emulator.waitFor("the first track", () -> "Music: Happy".equals(rows[3]));
        assertEquals(true, Emulator.get("GameCanvas", "musicOn"));
        // Two more presses step past the second track to the third, and one more turns the music
        // off.
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the third track", () -> "Music: Secret".equals(rows[3]));
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("music off", () -> "Music Off".equals(rows[3]));
        assertEquals(false, Emulator.get("GameCanvas", "musicOn"));

        // One FIRE on row 4 clears effectsOn, labels the row "Hints Off" and stores "0" in record
        // 1.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        assertEquals(false, Emulator.get("GameCanvas", "effectsOn"));
        assertEquals("Hints Off", rows[4]);
        assertEquals("0", Emulator.record(1));

        // Up three times from row 4 lands on row 1, the shop row.
        Emulator.keys(Emulator.UP, 3);
        Emulator.key(Emulator.FIRE);
        assertEquals("the shop row opens the shop", true, Emulator.get(screen, "finished"));
        // Score is set to 500 before the two FIRE presses in the shop, after which maxMeter reads
        // 6400, against 6000 once the level restarts.
        Emulator.field(screen.getClass(), "score").set(screen, 500);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        assertEquals(6400, Emulator.get("GameScreen", "maxMeter"));
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(false, Emulator.get(screen, "finished"));
        assertEquals("leaving the shop returns to the menu", true, Emulator.get("GameCanvas", "inGame"));

        // timeLeft is lowered to 50 so the restart's reset to 90 can be seen.
        Emulator.field(screen.getClass(), "timeLeft").set(screen, 50);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        assertEquals(false, Emulator.get("GameCanvas", "inGame"));
        assertEquals("restart starts the level again", 90, Emulator.get(screen, "timeLeft"));
        assertEquals("and drops what was bought in it", 0, Emulator.get("GameState", "upgradeLevel"));
        assertEquals(6000, Emulator.get("GameScreen", "maxMeter"));

        // The last row, five below the top, ends play: state 2 with subState 20, the main menu.
        Emulator.skipHints(screen);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.keys(Emulator.DOWN, 5);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(2);
        assertEquals(20, Emulator.get(Emulator.canvas(), "subState"));
    }
}

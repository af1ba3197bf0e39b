import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Where a result goes: Arcade after level 40 (lower is better) and Survival (higher is better). */
public class ResultsTableTest {
    private static Object screen() throws Exception {
        return Emulator.get(Emulator.get(Emulator.get(Emulator.get("Main", "mc"), "gameCanvas"), "game"), "screen");
    }

    @Test
    public void resultEntersItsTableBelowEqualRowsOrGoesBackToTheMenu() throws Exception {
        ModesTest.toMainMenu();
        // Arcade, level 40 won: a total equal to a row goes in below it, the last row drops out.
        Emulator.set("GameState", "unlockedLevels", 40);
        Emulator.keys(Emulator.FIRE, 3);
        Emulator.keys(Emulator.DOWN, 39);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(3);
        assertEquals(40, Emulator.get("GameState", "level"));
        Object banner = Emulator.get(screen(), "banner");
        Emulator.field(banner.getClass(), "done").set(banner, true);
        Emulator.field(banner.getClass(), "closed").set(banner, true);
        Emulator.waitFor("the results", () -> (Boolean) Emulator.get(screen(), "showResults"));
        Emulator.set("GameState", "points", 1800);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(8);
        Emulator.keys(Emulator.FIRE, 4);
        Emulator.waitState(2);
        assertEquals("DEX 1800 A.. 1800 DEX 1920 DEX 2040 DEX 2160 DEX 2280 DEX 2400 DEX 2700 DEX 3000 DEX 3300", Emulator.record(3));

        // Survival: a result equal to the last row does not qualify and goes back to the menu.
        String survival = Emulator.record(4);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.DOWN);
        Emulator.keys(Emulator.FIRE, 2);
        Emulator.waitState(3);
        Emulator.key(Emulator.FIRE);
        Emulator.field(screen().getClass(), "energy").set(screen(), 0);
        Emulator.waitFor("the results", () -> (Boolean) Emulator.get(screen(), "showResults"));
        Emulator.set("GameState", "coins", 1000);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(2);
        assertEquals(survival, Emulator.record(4));
    }
}

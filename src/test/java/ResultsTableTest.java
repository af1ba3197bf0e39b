import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Where a result goes: Arcade after level 40 (lower is better) and Survival (higher is better). */
public class ResultsTableTest {
    @Test
    public void resultEntersItsTableBelowEqualRowsOrGoesBackToTheMenu() throws Exception {
        Emulator.startToMainMenu(false);
        // Arcade, level 40 won: a total equal to a row goes in below it, the last row drops out.
        Emulator.playLevel(40);
        assertEquals(40, Emulator.get("GameState", "level"));
        Object banner = Emulator.get(Emulator.gameScreen(), "banner");
        Emulator.field(banner.getClass(), "done").set(banner, true);
        Emulator.field(banner.getClass(), "closed").set(banner, true);
        Emulator.waitFor("the results", () -> (Boolean) Emulator.get(Emulator.gameScreen(), "showResults"));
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
        Emulator.field(Emulator.gameScreen().getClass(), "energy").set(Emulator.gameScreen(), 0);
        Emulator.waitFor("the results", () -> (Boolean) Emulator.get(Emulator.gameScreen(), "showResults"));
        Emulator.set("GameState", "coins", 1000);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(2);
        assertEquals(survival, Emulator.record(4));
    }
}

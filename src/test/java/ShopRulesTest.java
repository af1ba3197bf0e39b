import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The shop's rules: not enough points, the price of a purchase, the maximum level. */
public class ShopRulesTest {
    @Test
    public void pricesLevelsAndMaximum() throws Exception {
        Object screen = Emulator.playLevelTwo();
        Emulator.key(Emulator.RIGHT_SOFT);
        Object shop = Emulator.get(screen, "shop");

        // Not enough points: the hint says so and a confirm buys nothing (upgrade row, item row).
        Emulator.field(screen.getClass(), "score").set(screen, 499);
        Emulator.key(Emulator.FIRE);
        assertEquals(2, Emulator.get(shop, "mode"));
        Emulator.key(Emulator.FIRE);
        assertEquals(499, Emulator.get(screen, "score"));
        assertEquals(0, Emulator.get("GameState", "upgradeLevel"));
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.keys(Emulator.DOWN, 2);
        Emulator.field(screen.getClass(), "score").set(screen, 999);
        Emulator.field(screen.getClass(), "energy").set(screen, 100);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        assertEquals(999, Emulator.get(screen, "score"));
        assertEquals(100, Emulator.get(screen, "energy"));
        Emulator.key(Emulator.RIGHT_SOFT);

        // Enough: the item row takes 1000, each upgrade level n + 1 takes 500 * (n + 1).
        Emulator.field(screen.getClass(), "score").set(screen, 8500);
        Emulator.key(Emulator.FIRE);
        assertEquals(1, Emulator.get(shop, "mode"));
        Emulator.key(Emulator.FIRE);
        assertEquals(7500, Emulator.get(screen, "score"));
        assertEquals(1600, Emulator.get(screen, "energy"));
        Emulator.keys(Emulator.UP, 2);
        int score = 7500;
        for (int level = 1; level <= 5; level++) {
            Emulator.key(Emulator.FIRE);
            Emulator.key(Emulator.FIRE);
            score -= 500 * level;
            assertEquals(score, Emulator.get(screen, "score"));
            assertEquals(level, Emulator.get("GameState", "upgradeLevel"));
        }
        assertEquals(8000, Emulator.get("GameScreen", "maxMeter"));

        // At the maximum the hint says so and a confirm neither buys nor takes points.
        Emulator.field(screen.getClass(), "score").set(screen, 5000);
        Emulator.key(Emulator.FIRE);
        assertEquals(3, Emulator.get(shop, "mode"));
        Emulator.key(Emulator.FIRE);
        assertEquals(5000, Emulator.get(screen, "score"));
        assertEquals(5, Emulator.get("GameState", "upgradeLevel"));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

/**
 * Job 9: right soft in play opens the shop; buying the two upgrades changes the game, and after
 * the first power-up the shop's keys still work and its message waits for play.
 */
public class ShopTest {
    @Test
    public void rightSoftOpensShopAndUpgradesChangeTheGame() throws Exception {
        Object screen = playLevelTwo();
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(true, Emulator.get(screen, "finished"));
        Emulator.field(screen.getClass(), "score").set(screen, 2000);
        Object arm = Emulator.get("GameScreen", "ringSprite");

        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        assertEquals(1500, Emulator.get(screen, "score"));
        assertEquals(1, Emulator.get("GameState", "upgradeLevel"));
        assertEquals(6400, Emulator.get("GameScreen", "maxMeter"));

        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        assertEquals(1000, Emulator.get(screen, "score"));
        assertEquals(1, Emulator.get("GameState", "magnetLevel"));
        assertEquals(-10, Emulator.get("GameScreen", "tickIncome"));
        assertNotSame("the arm takes the next sprite set", arm, Emulator.get("GameScreen", "ringSprite"));

        Emulator.keys(Emulator.DOWN, 2);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        assertEquals(0, Emulator.get(screen, "score"));
        Object shop = Emulator.get(screen, "background");
        Emulator.key(Emulator.DOWN);
        assertEquals(4, Emulator.get(shop, "selectedIndex"));
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(false, Emulator.get(screen, "finished"));
        assertEquals(false, Emulator.get("GameCanvas", "inGame"));
        assertEquals("the power-up message shows in play", true, Emulator.get(Emulator.get(screen, "levelPlayer"), "playing"));
    }

    /**
     * Starts the game with music off, unlocks level 2 and opens it through Play, Arcade, Continue
     * and the level list, then steps through its hints; returns the GameScreen.
     */
    private static Object playLevelTwo() throws Exception {
        Emulator.start();
        Emulator.waitState(5);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(0);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitState(1);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(2);
        Emulator.set("GameState", "unlockedLevels", 2);
        Emulator.keys(Emulator.FIRE, 3);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(3);
        Object screen = Emulator.get(Emulator.get(Emulator.get(Emulator.get("Main", "mc"), "gameCanvas"), "game"), "screen");
        Object player = Emulator.get(screen, "levelPlayer");
        for (int i = 0; i < 20 && (Boolean) Emulator.get(player, "playing"); i++) Emulator.key(Emulator.FIRE);
        assertFalse((Boolean) Emulator.get(player, "playing"));
        return screen;
    }
}

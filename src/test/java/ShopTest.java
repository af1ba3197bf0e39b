import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.awt.image.BufferedImage;
import org.junit.Test;

/**
 * Job 9: right soft in play opens the shop and its prompt shows whole; buying the two upgrades
 * changes the game, and after the first power-up the shop's keys still work and its message waits
 * for play.
 */
public class ShopTest {
    @Test
    public void rightSoftOpensShopAndUpgradesChangeTheGame() throws Exception {
        Object screen = Emulator.playLevelTwo();
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(true, Emulator.get(screen, "finished"));
        Emulator.field(screen.getClass(), "score").set(screen, 2000);
        Object arm = Emulator.get("GameScreen", "ringSprite");

        Emulator.key(Emulator.FIRE);
        // The purchase prompt's box is drawn whole, with its black top border above it.
        BufferedImage shot = Emulator.screen();
        int border = (shot.getHeight() - shot.getHeight() / 3) / 2 - 2;
        for (int x = 0; x < shot.getWidth(); x++) assertEquals(0, shot.getRGB(x, border) & 0xffffff);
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
        Object shop = Emulator.get(screen, "shop");
        Emulator.key(Emulator.DOWN);
        assertEquals(4, Emulator.get(shop, "selectedIndex"));
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(false, Emulator.get(screen, "finished"));
        assertEquals(false, Emulator.get("GameCanvas", "inGame"));
        assertEquals("the power-up message shows in play", true, Emulator.get(Emulator.get(screen, "levelPlayer"), "playing"));
    }
}

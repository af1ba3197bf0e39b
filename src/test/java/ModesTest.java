import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 10: Survival and Time attack, their three files each, the keys and locks they deal, their end and results. */
public class ModesTest {
    @Test
    public void eachFileDealsKeysAndLocksAndEndsInItsResults() throws Exception {
        Emulator.startToMainMenu(false);
        Emulator.set("GameState", "unlockedLevels", 21);
        String tables = Emulator.record(4) + Emulator.record(5);
        for (int mode = 2; mode <= 3; mode++) {
            for (int file = 1; file <= 3; file++) {
                Emulator.key(Emulator.FIRE);
                Emulator.keys(Emulator.DOWN, mode - 1);
                Emulator.key(Emulator.FIRE);
                Emulator.keys(Emulator.DOWN, file - 1);
                Emulator.key(Emulator.FIRE);
                Emulator.waitState(3);
                assertEquals(mode, Emulator.get("GameState", "mode"));
                assertEquals(file, Emulator.get("GameState", "level"));
                Emulator.key(Emulator.FIRE);
                // The first deal: a key (states 22-26) and a lock of the same slot (27-31).
                Object[] pairs = (Object[]) Emulator.get(Emulator.gameScreen(), "pairPieces");
                Emulator.waitFor("a key and a lock", () -> (Boolean) Emulator.get(Emulator.get(pairs[0], "sprite"), "visible")
                        && (Boolean) Emulator.get(Emulator.get(pairs[3], "sprite"), "visible"));
                assertEquals((Integer) Emulator.get(pairs[0], "state") + 5, Emulator.get(pairs[3], "state"));
                // Survival ends when moving has used the energy up, Time attack when the clock runs out.
                Object banner = Emulator.get(Emulator.gameScreen(), "banner");
                if (mode == 2) {
                    Emulator.field(Emulator.gameScreen().getClass(), "energy").set(Emulator.gameScreen(), 100);
                    Emulator.display().keyPressed(Emulator.RIGHT);
                    Emulator.waitFor("energy out", () -> (Boolean) Emulator.get(banner, "energyOutShown"));
                    Emulator.display().keyReleased(Emulator.RIGHT);
                    // A key during the count skips it; Survival has no time row, so no time bonus.
                    Emulator.waitFor("the count", () -> Emulator.get(Emulator.gameScreen(), "state").equals(3));
                    Emulator.key(Emulator.FIRE);
                    assertEquals(0, Emulator.get(Emulator.gameScreen(), "timeBonus"));
                } else {
                    Emulator.field(Emulator.gameScreen().getClass(), "timeLeft").set(Emulator.gameScreen(), 1);
                    Emulator.waitFor("time out", () -> (Boolean) Emulator.get(banner, "timeOutShown"));
                }
                Emulator.waitFor("the results", () -> (Boolean) Emulator.get(Emulator.gameScreen(), "showResults"));
                // A short game does not reach the tables: back to the main menu.
                Emulator.key(Emulator.FIRE);
                Emulator.waitState(2);
            }
        }
        assertEquals(tables, Emulator.record(4) + Emulator.record(5));
    }
}

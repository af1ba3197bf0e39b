import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6's ends without a win: running out of time, or of energy (a mine), shows its banner and plays the same level again. */
public class RetryTest {
    @Test
    public void timeOutAndEnergyOutRetryTheSameLevel() throws Exception {
        Emulator.startToMainMenu(false);
        Emulator.playLevel(7);
        Object screen = Emulator.gameScreen();
        Emulator.dismissHint(screen);

        Object banner = Emulator.get(screen, "banner");
        Emulator.field(screen.getClass(), "timeLeft").set(screen, 1);
        Emulator.waitFor("the time-out banner", () -> Emulator.get(banner, "timeOutShown").equals(true));
        Emulator.waitFor("the retry", () -> Emulator.get(screen, "banner") != banner && Emulator.state() == 3);
        assertEquals(7, Emulator.get("GameState", "level"));
        assertEquals(90, Emulator.get(screen, "timeLeft"));
        assertTrue((Integer) Emulator.get("GameState", "points") > 0);
        Emulator.dismissHint(screen);

        // The mine lies a third of a turn to the right of the start.
        Object banner2 = Emulator.get(screen, "banner");
        Emulator.display().keyPressed(Emulator.RIGHT);
        Emulator.waitFor("the energy-out banner", () -> Emulator.get(banner2, "energyOutShown").equals(true));
        Emulator.display().keyReleased(Emulator.RIGHT);
        Emulator.waitFor("the retry", () -> {
            if (Emulator.get(Emulator.get(screen, "levelPlayer"), "playing").equals(true)) Emulator.key(Emulator.FIRE);
            return Emulator.get(screen, "banner") != banner2 && Emulator.state() == 3;
        });
        assertEquals(7, Emulator.get("GameState", "level"));
        assertEquals(Emulator.get("GameScreen", "maxMeter"), Emulator.get(screen, "energy"));
    }
}

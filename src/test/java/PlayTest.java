import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: in a level the arrows and the digits turn and bend the arm, the clock runs, and a wall hit leaves a draining mark. */
public class PlayTest {
    @Test
    public void arrowsAndDigitsMoveTheArmAndAWallHitDrainsEnergy() throws Exception {
        Emulator.start();
        Emulator.waitState(5);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(0);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitState(7);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(1);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(2);
        Emulator.set("GameState", "unlockedLevels", 6);
        Emulator.keys(Emulator.FIRE, 3);
        Emulator.keys(Emulator.DOWN, 5);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(3);
        Object screen = screen();
        Emulator.waitFor("the mine hint", () -> Emulator.get(Emulator.get(screen, "levelPlayer"), "playing").equals(true));
        Emulator.key(Emulator.FIRE);

        int base = (Integer) Emulator.get(screen, "baseAngle");
        hold(Emulator.RIGHT, 400);
        int turned = (Integer) Emulator.get(screen, "baseAngle");
        assertTrue(turned > base);
        hold('1', 400);
        assertTrue((Integer) Emulator.get(screen, "baseAngle") < turned);
        hold('3', 400);
        assertTrue((Integer) Emulator.get(screen, "baseAngle") > base);
        int sweep = (Integer) Emulator.get(screen, "sweepAngle");
        hold(Emulator.DOWN, 300);
        int bent = (Integer) Emulator.get(screen, "sweepAngle");
        assertTrue(bent != sweep);
        hold('6', 300);
        int back = Math.abs((Integer) Emulator.get(screen, "sweepAngle") - sweep);
        assertTrue(Math.min(back, 360 - back) <= 6);
        assertTrue((Integer) Emulator.get(screen, "timeLeft") < 90);

        int energy = (Integer) Emulator.get(screen, "energy");
        Emulator.display().keyPressed(Emulator.LEFT);
        Emulator.waitFor("a hit mark on the wall", () -> (Integer) Emulator.get(screen, "markerCount") > 0);
        Emulator.display().keyReleased(Emulator.LEFT);
        assertNotNull(((String[][]) Emulator.get(Emulator.get(screen, "banner"), "slots"))[7]);
        Emulator.waitFor("the mark's drain", () -> (Integer) Emulator.get(screen, "energy") < energy - 200);
    }

    private static Object screen() throws Exception {
        return Emulator.get(Emulator.get(Emulator.get("GameCanvas", "instance"), "game"), "screen");
    }

    private static void hold(int code, int ms) throws Exception {
        Emulator.display().keyPressed(code);
        Thread.sleep(ms);
        Emulator.display().keyReleased(code);
        Thread.sleep(150);
    }
}

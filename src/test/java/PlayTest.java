import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: in a level the arrows and the digits turn and bend the arm, the clock runs, and a wall hit leaves a draining mark. */
public class PlayTest {
    @Test
    public void arrowsAndDigitsMoveTheArmAndAWallHitDrainsEnergy() throws Exception {
        Emulator.startToMainMenu(false);
        Emulator.playLevel(6);
        Object screen = Emulator.gameScreen();
        Emulator.dismissHint(screen);

        // Angles wrap at 360: each hold is compared by the signed turn from the angle before it.
        int base = (Integer) Emulator.get(screen, "baseAngle");
        hold(Emulator.RIGHT, 400);
        int turned = (Integer) Emulator.get(screen, "baseAngle");
        assertTrue(turn(base, turned) > 0);
        hold('1', 400);
        int left = (Integer) Emulator.get(screen, "baseAngle");
        assertTrue(turn(turned, left) < 0);
        hold('3', 400);
        assertTrue(turn(left, (Integer) Emulator.get(screen, "baseAngle")) > 0);
        int sweep = (Integer) Emulator.get(screen, "sweepAngle");
        hold(Emulator.DOWN, 300);
        int bent = (Integer) Emulator.get(screen, "sweepAngle");
        assertTrue(bent != sweep);
        hold('6', 300);
        assertTrue(turn(sweep, bent) * turn(bent, (Integer) Emulator.get(screen, "sweepAngle")) < 0);
        assertTrue((Integer) Emulator.get(screen, "timeLeft") < 90);

        int energy = (Integer) Emulator.get(screen, "energy");
        Emulator.display().keyPressed(Emulator.LEFT);
        Emulator.waitFor("a hit mark on the wall", () -> (Integer) Emulator.get(screen, "markerCount") > 0);
        Emulator.display().keyReleased(Emulator.LEFT);
        assertNotNull(((String[][]) Emulator.get(Emulator.get(screen, "banner"), "slots"))[7]);
        Emulator.waitFor("the mark's drain", () -> (Integer) Emulator.get(screen, "energy") < energy - 200);
    }

    private static int turn(int from, int to) {
        return (to - from + 540) % 360 - 180;
    }

    private static void hold(int code, int ms) throws Exception {
        Emulator.display().keyPressed(code);
        Thread.sleep(ms);
        Emulator.display().keyReleased(code);
        Thread.sleep(150);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: Play -> Arcade -> Continue lists the 40 levels, locked past unlockedLevels; New game asks first when there is progress. */
public class ArcadeTest {
    @Test
    public void continueListsUnlockedLevelsAndNewGameAsksFirst() throws Exception {
        Emulator.start();
        Emulator.waitState(5);
        Emulator.key(Emulator.FIRE);
        toMainMenu();
        Emulator.set("GameState", "unlockedLevels", 3);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Object canvas = Emulator.get("GameCanvas", "instance");
        Object list = Emulator.get(canvas, "introMenu");
        assertEquals(40, ((String[]) Emulator.get(list, "items")).length);
        boolean[] enabled = (boolean[]) Emulator.get(list, "enabled");
        assertTrue(enabled[2]);
        assertFalse(enabled[3]);
        Emulator.keys(Emulator.DOWN, 3);
        Emulator.key(Emulator.FIRE);
        assertEquals(2, Emulator.state());
        assertEquals(26, Emulator.get(canvas, "subState"));
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(3);
        assertEquals(3, Emulator.get("GameState", "level"));

        Emulator.restart();
        toMainMenu();
        Emulator.set("GameState", "unlockedLevels", 3);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        canvas = Emulator.get("GameCanvas", "instance");
        assertEquals(true, Emulator.get(canvas, "inSubMenu"));
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(false, Emulator.get(canvas, "inSubMenu"));
        assertEquals(31, Emulator.get(canvas, "subState"));
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(3);
        assertEquals(1, Emulator.get("GameState", "level"));
    }

    /** From the sound prompt (music off) through the intro and the logo to the main menu. */
    private static void toMainMenu() throws Exception {
        Emulator.waitState(0);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitState(7);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(1);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(2);
    }
}

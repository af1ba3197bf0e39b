/*
 * Plays the Arcade menus through the emulator in two runs: the first checks that Continue lists 40
 * levels with only three unlocked and then opens level 3, the second takes New game through its
 * prompt to level 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: Play -> Arcade -> Continue lists the 40 levels, locked past unlockedLevels; New game asks first when there is progress. */
public class ArcadeTest {
    @Test
    public void continueListsUnlockedLevelsAndNewGameAsksFirst() throws Exception {
        Emulator.startToMainMenu(false);
        Emulator.set("GameState", "unlockedLevels", 3);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Object canvas = Emulator.canvas();
        Object list = Emulator.get(canvas, "menu");
        assertEquals(40, ((String[]) Emulator.get(list, "items")).length);
        boolean[] enabled = (boolean[]) Emulator.get(list, "enabled");
        assertTrue(enabled[2]);
        assertFalse(enabled[3]);
        // Three steps down from index 0 select index 3, a locked level, so FIRE leaves the canvas
        // on the menu screen (state 2).
        Emulator.keys(Emulator.DOWN, 3);
        Emulator.key(Emulator.FIRE);
        assertEquals(2, Emulator.state());
        assertEquals(26, Emulator.get(canvas, "subState"));
        // One step up selects index 2, which opens level 3.
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(3);
        assertEquals(3, Emulator.get("GameState", "level"));

        // The restart keeps the first run's records, so the MIDlet opens at the sound prompt, not
        // the language one.
        Emulator.restart();
        Emulator.toMainMenu(false);
        Emulator.set("GameState", "unlockedLevels", 3);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        canvas = Emulator.canvas();
        assertEquals(true, Emulator.get(canvas, "inSubMenu"));
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(false, Emulator.get(canvas, "inSubMenu"));
        assertEquals(31, Emulator.get(canvas, "subState"));
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(3);
        assertEquals(1, Emulator.get("GameState", "level"));
    }
}

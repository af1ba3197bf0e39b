/*
 * Plays level 2 to a win by holding the right arrow and checks how the results count up and unlock
 * the next level, then goes on to level 3. After a restart it uses Continue and checks that level,
 * coins, carried score and points come back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 6's win and job 5's Continue: the last lock opened leads to the results, which count up and
 * unlock the next level; after a restart Continue brings back the progress saved in record 7.
 */
public class WinTest {
    @Test
    public void lastLockWinUnlocksNextLevelAndContinueReadsItBack() throws Exception {
        Emulator.startToMainMenu(false);
        Emulator.playLevel(2);
        Object screen = Emulator.gameScreen();
        Emulator.dismissHint(screen);

        // Energy, key and lock lie on the way round to the right.
        Emulator.display().keyPressed(Emulator.RIGHT);
        // Right is held until the game screen reaches state 3 and is released only after that.
        Emulator.waitFor("the results", () -> Emulator.get(screen, "state").equals(3));
        Emulator.display().keyReleased(Emulator.RIGHT);
        int first = (Integer) Emulator.get(screen, "levelTotal");
        // The tally must grow before FIRE is pressed; until then the results stay hidden and level
        // 3 stays locked.
        Emulator.waitFor("the tally to count", () -> (Integer) Emulator.get(screen, "levelTotal") > first);
        assertFalse((Boolean) Emulator.get(screen, "showResults"));
        assertEquals(2, Emulator.get("GameState", "unlockedLevels"));
        Emulator.key(Emulator.FIRE);
        assertTrue((Boolean) Emulator.get(screen, "showResults"));
        // The FIRE that shows the results is the same press that unlocks level 3.
        assertEquals(3, Emulator.get("GameState", "unlockedLevels"));
        // These values are kept to compare against what Continue restores after the restart.
        int coins = (Integer) Emulator.get("GameState", "coins");
        int score = (Integer) Emulator.get("GameState", "carriedScore");
        int points = (Integer) Emulator.get("GameState", "points");
        assertTrue(coins > 0 && score > 0 && points > 0);
        Emulator.key(Emulator.FIRE);
        // Both the canvas state and the screen state must change before the level is read.
        Emulator.waitFor("level 3", () -> Emulator.state() == 3 && Emulator.get(screen, "state").equals(1));
        assertEquals(3, Emulator.get("GameState", "level"));

        Emulator.restart();
        Emulator.toMainMenu(false);
        Emulator.keys(Emulator.FIRE, 3);
        boolean[] enabled = (boolean[]) Emulator.get(Emulator.menu(), "enabled");
        // Menu entry 2 is enabled once progress is saved, while entry 3 stays disabled.
        assertTrue(enabled[2]);
        assertFalse(enabled[3]);
        Emulator.keys(Emulator.DOWN, 2);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(3);
        assertEquals(3, Emulator.get("GameState", "level"));
        assertEquals(coins, Emulator.get("GameState", "coins"));
        assertEquals(score, Emulator.get("GameState", "carriedScore"));
        assertEquals(points, Emulator.get("GameState", "points"));
        // The screen starts from the carried score rather than from zero.
        assertEquals(score, Emulator.get(Emulator.gameScreen(), "score"));
    }
}

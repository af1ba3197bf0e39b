/*
 * Changes the effects and language options, unlocks levels, leaves a level with a set score and
 * writes a Survival table row, then restarts the MIDlet and checks that each choice comes back
 * from the record store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 16: language, effects flag, the three tables, unlocked levels and progress survive a restart. */
public class SavingTest {
    @Test
    public void choicesTablesAndProgressSurviveARestart() throws Exception {
        Emulator.startToMainMenu(false);
        // Options: effects off, then Language -> Deutsch.
        Emulator.keys(Emulator.DOWN, 2);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.keys(Emulator.DOWN, 2);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.RIGHT_SOFT);
        // Play level 3 and leave it for the main menu: unlocked levels and progress are saved.
        Emulator.set("GameState", "unlockedLevels", 5);
        Emulator.keys(Emulator.UP, 2);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.keys(Emulator.DOWN, 2);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(3);
        Emulator.set("GameState", "points", 1234);
        Object hints = Emulator.get(Emulator.gameScreen(), "levelPlayer");
        // FIRE is pressed only while the level's messages play, and at most 20 times, so the loop
        // ends even if playing never clears.
        for (int i = 0; i < 20 && (Boolean) Emulator.get(hints, "playing"); i++) Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.keys(Emulator.DOWN, 5);
        Emulator.key(Emulator.FIRE);
        // Waiting for state 2 before reading record 7 lets the save finish first; the score set
        // above must then show in it as a space-separated field.
        Emulator.waitState(2);
        String progress = Emulator.record(7);
        assertTrue(progress, progress.contains(" 1234 "));
        // A table row as name entry would save it.
        Emulator.call("GameCanvas", "saveRecord", "ABC 20000 DEX 9000 DEX 8000 DEX 7000 DEX 6000 DEX 5000 DEX 4000 DEX 3000 DEX 2000 DEX 1000", 4);

        // restart relaunches the MIDlet, so everything checked below must come from what was
        // saved.
        Emulator.restart();
        Emulator.waitState(0);
        // Index 19 holding the German text shows that the language choice was saved.
        assertEquals("Musik einschalten?", ((String[]) Emulator.get("GameCanvas", "strings"))[19]);
        assertEquals(false, Emulator.get("GameCanvas", "effectsOn"));
        assertEquals(5, Emulator.get("GameState", "unlockedLevels"));
        assertEquals(progress, Emulator.record(7));
        // scoresMedium holds the table written as record 4, stored as name and score pairs, and
        // its first two rows match the saved row.
        String[] survival = (String[]) Emulator.get("GameCanvas", "scoresMedium");
        assertArrayEquals(new String[]{"ABC", "20000", "DEX", "9000"}, java.util.Arrays.copyOf(survival, 4));
        // The other two tables keep their own rows, so saving one table leaves the others
        // unchanged.
        assertEquals("DEX", ((String[]) Emulator.get("GameCanvas", "scoresEasy"))[0]);
        assertEquals("300", ((String[]) Emulator.get("GameCanvas", "scoresHard"))[1]);
    }
}

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The Play menu keeps Survival locked until level 11 is open and Time attack until level 21. */
public class PlayMenuTest {
    @Test
    public void playMenuOpensSurvivalAfterLevel10AndTimeAttackAfterLevel20() throws Exception {
        Emulator.startToMainMenu(false);
        Object canvas = Emulator.canvas();
        // Unlocked levels, then the screen that FIRE on Survival and on Time attack leaves: 21 the
        // Play menu itself (the row is locked), 35 the Survival files, 36 the Time attack files.
        int[][] cases = {{10, 21, 21}, {11, 35, 21}, {20, 35, 21}, {21, 35, 36}};
        for (int[] c : cases) {
            Emulator.set("GameState", "unlockedLevels", c[0]);
            for (int row = 1; row <= 2; row++) {
                Emulator.key(Emulator.FIRE);
                Emulator.keys(Emulator.DOWN, row);
                Emulator.key(Emulator.FIRE);
                assertEquals("unlocked " + c[0] + ", row " + row, c[row], Emulator.get(canvas, "subState"));
                // Back to the main menu: a file list goes back to the Play menu first.
                if (c[row] != 21) Emulator.key(Emulator.RIGHT_SOFT);
                Emulator.key(Emulator.RIGHT_SOFT);
                assertEquals(20, Emulator.get(canvas, "subState"));
            }
        }
    }
}

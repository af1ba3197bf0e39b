/**
 * The game in play: its GameScreen, and the values that the game's screens share while it runs
 * (mode, level, totals, upgrade levels, one-time flags and the copy of them that a retried level
 * starts from). Record 7 holds that copy between runs.
 */
public final class GameState {
    public static int mode;
    public static int level;
    public static int unlockedLevels;
    // Mode 1 and 3: the seconds played, summed over the levels. Mode 1 fills the easy table with
    // it, mode 3 the hard one.
    public static int points;
    // The points banked by the results tally; mode 2 fills the medium table with it.
    public static int coins;
    public static int upgradeLevel;
    public static int magnetLevel;
    public static boolean refillEnergy;
    public static boolean sequenceStarted;
    public static boolean warningShown;
    // What setupResults keeps at the end of a mode-1 level and startLevel restores.
    public static int carriedScore;
    public static int savedUpgradeLevel;
    public static int savedMagnetLevel;
    public static boolean savedRefillEnergy;
    public static boolean savedSequenceStarted;
    public static boolean savedWarningShown;
    public GameScreen screen;

    public GameState(int mode, int level, boolean newGame) {
        GameState.mode = mode;
        GameState.level = level;
        // A mode-1 game that continues reads the progress line back, in the order GameCanvas
        // writes it to record 7; a new game and the other modes start from zero.
        String line = mode == 1 && !newGame ? GameCanvas.loadRecord(7) : "0 0 0 0 0 0 0 0";
        int[] values = new int[8];
        for (int i = 0; i < 7; i++) {
            values[i] = Integer.parseInt(line.substring(0, line.indexOf(" ")));
            line = line.substring(line.indexOf(" ") + 1);
        }
        values[7] = Integer.parseInt(line);
        GameState.upgradeLevel = GameState.savedUpgradeLevel = values[0];
        GameState.points = values[1];
        GameState.coins = values[2];
        GameState.refillEnergy = GameState.savedRefillEnergy = values[3] == 1;
        GameState.warningShown = GameState.savedWarningShown = values[4] == 1;
        GameState.sequenceStarted = GameState.savedSequenceStarted = values[5] == 1;
        GameState.magnetLevel = GameState.savedMagnetLevel = values[6];
        GameState.carriedScore = values[7];
        this.screen = new GameScreen();
        this.reload();
    }

    /**
     * Sets what the upgrades decide: the size of the energy meter (upgradeLevel) and the energy
     * that each live hit mark drains per tick (magnetLevel). startLevel fills the meter from it.
     * The meter grows by 400 a level: a retry that restores a lower level can leave the energy at
     * most 2000 above the meter, which the energy bar's colour index still takes.
     */
    public void reload() {
        GameScreen.maxMeter = 6000 + 400 * GameState.upgradeLevel;
        GameScreen.tickIncome = -2 * (6 - GameState.magnetLevel);
    }
}

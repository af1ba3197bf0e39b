import javax.microedition.lcdui.Graphics;

/**
 * The in-level message board. Kinds: 1 key taken, 2 lock opened, 3 level done, 4 time out,
 * 5 energy out, 6 crash, 7 hit mark, 8 last level (with 3 on level 40); each shows its text from
 * GameCanvas.strings for a while. When 3, 4 or 5 has been up its time, closed is set: the level
 * then goes to the results (3, here or at the exit piece) or GameScreen ends it (4, 5). A kind
 * shown while the level player runs waits (queued) until GameScreen calls show(9).
 */
public final class Banner {
    // The string index of each kind's text; kind 9 has none.
    private static int[] texts = {0, 95, 96, 97, 98, 99, 100, 77, 74};

    private GameScreen screen;
    /**
     * The wrapped lines of each kind while it shows (index = kind), else null.
     */
    public String[][] slots = new String[10][];
    /**
     * Ticks left for each kind.
     */
    public int[] ticksLeft = new int[10];
    /**
     * True for a kind whose event lies in the lower half; it is drawn in the upper half.
     */
    public boolean[] drawnOnTop = new boolean[10];
    // The level is won (kind 3 shown).
    public boolean done;
    public boolean timeOutShown;
    public boolean energyOutShown;
    // A crash is under way (kind 6); the crashing piece clears it when its effect ends.
    public boolean locked;
    // Kind 3, 4 or 5 has been up its time.
    public boolean closed;
    // A kind came while the level player ran; it shows after show(9).
    public boolean queued;

    public Banner(GameScreen screen) {
        this.screen = screen;
    }

    /**
     * Shows the text of the kind; lowerHalf tells where its event lies. Kinds 3, 4 and 5 also
     * lock the arm, so that nothing else ends the level.
     */
    public final void show(int kind, boolean lowerHalf) {
        if (kind == 9) {
            this.queued = false;
            return;
        }
        switch (kind) {
            case 3:
                this.done = true;
                GameScreen.setInputLocked(this.screen, true);
                break;
            case 4:
                this.timeOutShown = true;
                GameScreen.setInputLocked(this.screen, true);
                break;
            case 5:
                this.energyOutShown = true;
                GameScreen.setInputLocked(this.screen, true);
                break;
            case 6:
                this.locked = true;
                break;
            default:
                break;
        }
        if (this.screen.levelPlayer.playing) {
            this.queued = true;
        }
        this.slots[kind] = Menu.wrap(GameCanvas.strings[texts[kind]], GameCanvas.screenWidth - 10, 2,
                GameCanvas.defaultFont, GameScreen.font);
        // About 1.3 s for the short kinds, 3 s for the ends of the level.
        this.ticksLeft[kind] = kind == 1 || kind == 2 || kind == 6 || kind == 7 ? 20 : 45;
        this.drawnOnTop[kind] = lowerHalf;
    }

    /**
     * Once a tick. A won level whose banner has closed goes to the results; this is a tick after
     * closed is set, so a level with an exit piece has already gone there (Piece, state 10). The
     * crash text waits while locked, and clears the crash shake when it goes.
     */
    public final void update() {
        if (this.done && this.closed) {
            this.screen.setupResults();
            this.screen.state = 3;
            return;
        }
        if (this.queued) {
            return;
        }
        for (int i = 1; i < 9; i++) {
            if (this.slots[i] != null && (i != 6 || !this.locked) && --this.ticksLeft[i] == 0) {
                switch (i) {
                    case 3:
                    case 4:
                    case 5:
                    case 8:
                        // The end texts stay up until the level is left.
                        this.closed = true;
                        break;
                    case 6:
                        GameScreen.clearCrashed(this.screen, false);
                        this.slots[i] = null;
                        break;
                    default:
                        this.slots[i] = null;
                        break;
                }
            }
        }
    }

    /**
     * Each kind on screen is a band like the results header, stacked down from the top or up
     * from the bottom bar, on the half away from its event.
     */
    public final void draw(Graphics g) {
        if (this.queued) {
            return;
        }
        int step = MenuScreen.lineHeight + 2;
        int top = 7;
        int bottom = GameCanvas.screenHeight - GameScreen.bottomBar.height - 7;
        for (int i = 1; i < 9; i++) {
            if (this.slots[i] != null) {
                int height = step * (this.slots[i].length + 1);
                int y;
                if (this.drawnOnTop[i]) {
                    y = top;
                    top += height + 2;
                } else {
                    bottom -= height;
                    y = bottom;
                    bottom -= 2;
                }
                GameCanvas.drawGradient(g, 0, y, GameCanvas.screenWidth, height, 16635392, 16704256, 10, 10, true);
                for (int j = 0; j < this.slots[i].length; j++) {
                    GameScreen.drawText(g, this.slots[i][j], GameCanvas.screenWidth >> 1, y + step / 2 + j * step,
                            GameScreen.font, 1, -1);
                }
            }
        }
    }
}

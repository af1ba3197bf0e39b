import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas that Main shows. It sizes the game to the screen, runs the loop that ticks and
 * repaints GameCanvas about 15 times a second, and hands keys on as the game's own codes.
 */
public final class Flags extends Canvas implements Runnable {
    /**
     * Set when the exit prompt is confirmed; the loop then ends the MIDlet.
     */
    public static boolean exitRequested = false;
    private final GameCanvas gameCanvas;

    public Flags() {
        setFullScreenMode(true);
        GameCanvas.screenWidth = getWidth();
        GameCanvas.screenHeight = getHeight();
        GameCanvas.centerX = GameCanvas.screenWidth / 2;
        GameCanvas.loadBarY = GameCanvas.screenHeight / 2;
        gameCanvas = new GameCanvas();
        new Thread(this).start();
    }

    public void run() {
        while (!exitRequested) {
            long start = System.currentTimeMillis();
            gameCanvas.checkPendingAction();
            gameCanvas.tick();
            GameCanvas.frameCount++;
            repaint();
            serviceRepaints();
            long rest = 66 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
            }
        }
        Main.main.exitMidlet();
    }

    protected void paint(Graphics g) {
        gameCanvas.paint(g);
    }

    /**
     * Digits, '*' and '#' stay as they are; the soft keys give 19 and 20, clear 11, and the
     * game actions 15 up, 16 right, 17 down, 18 left and 21 fire. Any other key gives 0.
     */
    private int translate(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57 || keyCode == 35 || keyCode == 42) return keyCode;
        if (keyCode == -6) return 19;
        if (keyCode == -7) return 20;
        if (keyCode == -8) return 11;
        try {
            switch (getGameAction(keyCode)) {
                case UP: return 15;
                case RIGHT: return 16;
                case DOWN: return 17;
                case LEFT: return 18;
                case FIRE: return 21;
            }
        } catch (IllegalArgumentException e) {
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        try {
            gameCanvas.keyPressed(translate(keyCode));
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    protected void keyReleased(int keyCode) {
        gameCanvas.keyReleased(translate(keyCode));
    }

    /**
     * Called when the phone pauses the MIDlet: the pause overlay shows until the left soft key.
     * Before a language is chosen there is no text for it yet.
     */
    public void hideNotify() {
        if (GameCanvas.strings != null) gameCanvas.showLoading();
    }
}

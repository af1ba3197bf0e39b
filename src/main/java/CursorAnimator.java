import javax.microedition.lcdui.Graphics;

/**
 * Shows a sprite in one free screen corner, blinks it, then hides it and frees the corner. Corners
 * are shared through bits 1, 2, 4 and 8 of the board's usedCorners value.
 */
final class CursorAnimator {
    public AnimatedSprite sprite;
    private final GameScreen board;

    private int frameTicks;
    private int[] frameDurations;
    private int frameIndex;

    private boolean pending;
    private int claimedBit;

    CursorAnimator(GameScreen board, int resource) {
        this.board = board;

        // The first frame is held for 70 ticks. Each of the next ten lasts one tick and toggles
        // visibility. After the eleventh entry the cursor hides and releases its corner.
        frameDurations = new int[]{70, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

        sprite = GameCanvas.loadSprite(resource);
        sprite.setFrame(0);

        pending = true;
        this.sprite.visible = false;
    }

    /**
     * Restarts the blink from the beginning. A corner is claimed only while pending. If all four
     * bits are taken, the cursor stays pending, unplaced and hidden, and update does nothing.
     */
    public final void reserve() {
        this.frameTicks = 0;
        this.frameIndex = 0;
        if (this.pending) {
            // claim the first free corner bit and place the sprite in that corner
            for (int i = 1; i <= 8; i <<= 1) {
                // True when bit i is clear, meaning that corner is free.
                if ((~GameScreen.usedCornersOf(this.board) & i) == i) {
                    GameScreen.setUsedCornersOf(this.board, GameScreen.usedCornersOf(this.board) | i);
                    this.claimedBit = i;
                    this.pending = false;
                    // 1 is top-left, 2 top-right, 4 bottom-right and 8 bottom-left. The bottom
                    // corners sit above the bottom bar.
                    switch (i) {
                        case 1:
                            this.sprite.setPosition(1, 1);
                            break;
                        case 2:
                            this.sprite.setPosition(GameCanvas.screenWidth - this.sprite.width - 1, 1);
                            break;
                        case 4:
                            this.sprite.setPosition(GameCanvas.screenWidth - this.sprite.width - 1, GameCanvas.screenHeight - GameScreen.bottomBar.height - this.sprite.height - 1);
                            break;
                        default:
                            this.sprite.setPosition(1, GameCanvas.screenHeight - GameScreen.bottomBar.height - this.sprite.height - 1);
                            break;
                    }
                    break;
                }
            }
        }
        this.sprite.visible = !this.pending;
    }

    public final void paint(Graphics g) {
        if (this.sprite.visible) {
            g.setColor(16704256);
            // A one-pixel outline drawn just outside the sprite. Its size is width + 2 by height +
            // 2, as drawRect covers one pixel more than it is given.
            g.drawRect(this.sprite.x - 1, this.sprite.y - 1, this.sprite.width + 1, this.sprite.height + 1);
            g.setColor(this.sprite.y < GameScreen.centerY ? GameScreen.topColorOf(this.board) : GameScreen.bottomColorOf(this.board));
            g.fillRect(this.sprite.x, this.sprite.y, this.sprite.width, this.sprite.height);
            this.sprite.paint(g);
        }
    }

    public final void update() {
        if (!this.pending) {
            this.frameTicks++;
            if (this.frameTicks >= this.frameDurations[this.frameIndex]) {
                this.frameIndex++;
                if (this.frameIndex >= this.frameDurations.length) {
                    this.pending = true;
                    this.sprite.visible = false;
                    // Clears only this cursor's bit, so other cursors keep their corners.
                    GameScreen.setUsedCornersOf(this.board, GameScreen.usedCornersOf(this.board) & ~this.claimedBit);
                } else {
                    this.sprite.visible = !this.sprite.visible;
                    this.frameTicks = 0;
                }
            }
        }
    }
}

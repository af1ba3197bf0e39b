/*
 * Holds one menu item, either a sprite (kind 1) or text wrapped to a width (kind 2), and exposes
 * its size through width and height. paint draws it offset by the caller's origin.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuEntry {
    private int kind;
    private int x;
    private int y;
    public int width;
    public int height;
    public AnimatedSprite item;
    public String[] lines;
    private int maxWidth;

    MenuEntry(int x, int y, AnimatedSprite sprite) {
        this.kind = 1;
        this.x = x;
        this.y = y;
        this.item = sprite;
        this.width = sprite.width;
        this.height = sprite.height;
    }

    MenuEntry(int x, int y, String text, int maxWidth) {
        this.kind = 2;
        this.x = x;
        this.y = y;

        this.lines = Menu.wrap(text, maxWidth, 2, Font.getDefaultFont(), GameScreen.font);
        // Width is estimated as characters times unitWidth: lines of 3 and 5 characters with
        // unitWidth 6 give 30, then it is capped at maxWidth.
        for (int line = 0; line < this.lines.length; line++) {
            this.width = Math.max(this.width, this.lines[line].length() * MenuScreen.unitWidth);
        }

        // For these two strings the entry moves up one lineHeight per extra line, so extra lines
        // grow upward from the given y.
        if ((text.equals(GameCanvas.strings[30])) || (text.equals(GameCanvas.strings[42]))) {
            if (this.lines.length > 1) {
                this.y -= MenuScreen.lineHeight * (this.lines.length - 1);
            }
        }

        this.width = Math.min(maxWidth, this.width);
        // Five pixels of padding beyond the line heights.
        this.height = (this.lines.length * MenuScreen.lineHeight + 5);
        this.maxWidth = maxWidth;
    }

    /**
     * Rewraps at the width given at construction; height and the upward shift for the two special
     * strings are not recomputed.
     */
    public final void setText(String text) {
        this.lines = null;
        this.lines = Menu.wrap(text, this.maxWidth, 2, Font.getDefaultFont(), GameScreen.font);
        this.width = 0;
        for (int line = 0; line < this.lines.length; line++) {
            this.width = Math.max(this.width, this.lines[line].length() * MenuScreen.unitWidth);
        }
        this.width = Math.min(this.maxWidth, this.width);
    }

    public final void paint(Graphics g, int x, int y) {
        int lineY = 0;
        switch (this.kind) {
            case 1:
                // Moves the sprite to the entry's place before each draw, overwriting any position
                // set elsewhere.
                this.item.setPosition(this.x + x, this.y + y);
                this.item.paint(g);
                break;
            case 2:
                for (int line = 0; line < this.lines.length; line++) {
                    GameScreen.drawText(g, this.lines[line].trim(), this.x + x, this.y + y + lineY, GameScreen.font, 4, -1);
                    // Lines are spaced two pixels more than lineHeight.
                    lineY += MenuScreen.lineHeight + 2;
                }
                break;
        }
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    /**
     * Returns the value just assigned.
     */
    static int setXOf(MenuEntry instance, int value) {
        return instance.x = value;
    }

    static int getXOf(MenuEntry instance) {
        return instance.x;
    }
}

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box of a title and rows drawn in the system font: kind 1 is a list of options with the
 * selected row marked, kind 4 a text page wrapped to the box and scrolled line by line. The
 * callers paint the background. The static helpers wrap, replace, measure and draw bitmap text.
 */
public final class Menu {
    public static int barColor = 16742912;
    public static int highlightColor = 16777215;
    public Font font;
    public String[] items;
    public boolean[] enabled;
    public int selectedIndex;
    public int rowHeight;
    /**
     * Horizontal space on each side of the text column.
     */
    public int gap;
    /**
     * The up (frame 0) and down (frame 1) scroll arrows, drawn in a column at the right edge.
     */
    public AnimatedSprite arrow;
    public AnimatedSprite border;
    /**
     * Set by LevelPlayer for its hint box; a text page is always wrapped, so nothing reads it.
     */
    public boolean wrap;
    /**
     * True once the last line is in view: the whole text has been shown.
     */
    public boolean ready;
    private int kind;
    private String title;
    private String[] lines;
    private int top;
    private int visible;
    private int x;
    private int y;
    private int width;
    private int height;

    public Menu(int width, int height, int kind) {
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.arrow = GameCanvas.loadSprite(40);
        this.width = width;
        this.height = height;
        this.gap = 2;
        this.rowHeight = this.font.getHeight() + 2;
        this.show(new String[0], kind);
    }

    /**
     * Kind 1 makes the strings selectable rows, all enabled, the first selected. Kind 4 makes
     * them one text page, each string a paragraph.
     */
    public final void show(String[] items, int kind) {
        this.items = items;
        this.kind = kind;
        this.enabled = new boolean[items.length];
        for (int i = 0; i < items.length; i++) {
            this.enabled[i] = true;
        }
        this.selectedIndex = 0;
        this.top = 0;
        this.layout();
    }

    public final void setTitle(String title) {
        this.title = title;
        this.layout();
    }

    /**
     * One row high, or 0 without a title.
     */
    public final int getTitleHeight() {
        return this.title == null ? 0 : this.rowHeight;
    }

    /**
     * gap is the space on each side of the text; padding is added to the font height of a row.
     */
    public final void setPadding(int gap, int padding) {
        this.gap = gap;
        this.rowHeight = this.font.getHeight() + padding;
        this.layout();
    }

    public final void setSpacing(int gap) {
        this.gap = gap;
        this.layout();
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.layout();
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final void select(int row) {
        this.selectedIndex = row;
        this.fit();
    }

    public final void lock(int row) {
        this.enabled[row] = false;
    }

    public final void unlock(int row) {
        this.enabled[row] = true;
    }

    public final void setItemText(String text, int row) {
        this.items[row] = text;
    }

    /**
     * 15 and 50 go up, 17 and 56 down: a list moves its selection and stops at either end, a
     * text page scrolls by one line.
     */
    public final void handleKey(int key) {
        int step;
        switch (key) {
            case 15:
            case 50:
                step = -1;
                break;
            case 17:
            case 56:
                step = 1;
                break;
            default:
                return;
        }
        if (this.kind == 4) {
            this.top += step;
        } else {
            this.selectedIndex = Math.max(0, Math.min(this.selectedIndex + step, this.items.length - 1));
        }
        this.fit();
    }

    /**
     * Draws the title, the visible rows (locked ones in grey, the selected one on a bar) and,
     * when the rows outgrow the box, the scroll arrows.
     */
    public final void paint(Graphics g) {
        int textY = (this.rowHeight - this.font.getHeight()) / 2;
        int rowsY = this.y + this.getTitleHeight();
        g.setFont(this.font);
        if (this.title != null) {
            g.setColor(-16777216);
            g.drawString(this.title, this.x + this.width / 2, this.y + textY, Graphics.HCENTER | Graphics.TOP);
        }
        for (int i = this.top; i < this.lines.length && i < this.top + this.visible; i++) {
            int rowY = rowsY + (i - this.top) * this.rowHeight;
            if (this.kind == 1 && i == this.selectedIndex) {
                g.setColor(Menu.highlightColor);
                g.fillRect(this.x + this.gap / 2, rowY, this.width - this.arrow.width - this.gap, this.rowHeight - 1);
                g.setColor(-16777216);
                g.drawRect(this.x + this.gap / 2, rowY, this.width - this.arrow.width - this.gap, this.rowHeight - 1);
            }
            g.setColor(this.kind == 1 && !this.enabled[i] ? 8421504 : -16777216);
            g.drawString(this.lines[i], this.x + this.gap, rowY + textY, Graphics.LEFT | Graphics.TOP);
        }
        if (this.lines.length > this.visible) {
            this.arrow.setFrame(0);
            this.arrow.setPosition(this.x + this.width - this.arrow.width - 1, rowsY);
            this.arrow.paint(g);
            this.arrow.setFrame(1);
            this.arrow.setPosition(this.x + this.width - this.arrow.width - 1, rowsY + this.visible * this.rowHeight - this.arrow.height);
            this.arrow.paint(g);
        }
    }

    /**
     * Wraps a text page to the text column, which is the width less the arrow column and a gap
     * on each side.
     */
    private void layout() {
        this.lines = this.items;
        if (this.kind == 4) {
            String text = "";
            for (int i = 0; i < this.items.length; i++) {
                text = i == 0 ? this.items[i] : text + "\n" + this.items[i];
            }
            this.lines = Menu.wrap(text, this.width - this.arrow.width - 2 * this.gap, 1, this.font, null);
        }
        this.fit();
    }

    /**
     * Keeps the scroll position inside the rows and the selected row in view, and sets ready.
     */
    private void fit() {
        this.visible = (this.height - this.getTitleHeight()) / this.rowHeight;
        if (this.kind == 1 && this.selectedIndex >= 0) {
            this.top = Math.max(Math.min(this.top, this.selectedIndex), this.selectedIndex - this.visible + 1);
        }
        this.top = Math.max(0, Math.min(this.top, this.lines.length - this.visible));
        this.ready = this.top + this.visible >= this.lines.length;
    }

    /**
     * Breaks the text at spaces into lines no wider than width, measured with the Font (mode 1)
     * or the glyph sprite (mode 2); '\n' always breaks. A word wider than width gets a line of
     * its own.
     */
    public static String[] wrap(String text, int width, int mode, Font f, AnimatedSprite glyphs) {
        Vector rows = new Vector();
        String line = "";
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i < text.length() && text.charAt(i) != ' ' && text.charAt(i) != '\n') {
                continue;
            }
            String word = text.substring(start, i);
            String joined = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && (mode == 1 ? f.stringWidth(joined) : Menu.measureText(joined, glyphs, -1)) > width) {
                rows.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            if (i < text.length() ? text.charAt(i) == '\n' : line.length() > 0) {
                rows.addElement(line);
                line = "";
            }
            start = i + 1;
        }
        String[] result = new String[rows.size()];
        rows.copyInto(result);
        return result;
    }

    /**
     * Replaces every occurrence of token; the text comes back unchanged when it has none.
     */
    public static String replace(String text, String token, String value) {
        int i = text.indexOf(token);
        while (i >= 0) {
            text = text.substring(0, i) + value + text.substring(i + token.length());
            i = text.indexOf(token, i + value.length());
        }
        return text;
    }

    /**
     * The width drawText gives the text: each character advances by its glyph width plus spacing.
     */
    public static int measureText(String text, AnimatedSprite glyphs, int spacing) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += (GameCanvas.mapKeyCode(text.charAt(i)) >= 0 ? GameCanvas.bannerSprite.width : glyphs.width) + spacing;
        }
        return width;
    }

    /**
     * Draws the text from glyph frames (character - 32) with y at the top, anchored at x on the
     * left (4), centre (1) or right (8). A character the language maps with GameCanvas.mapKeyCode
     * is drawn from GameCanvas.bannerSprite, the language font, instead.
     */
    public static void drawText(Graphics g, String text, int x, int y, AnimatedSprite glyphs, int anchor, int spacing) {
        if (anchor == 1) {
            x -= Menu.measureText(text, glyphs, spacing) / 2;
        } else if (anchor == 8) {
            x -= Menu.measureText(text, glyphs, spacing);
        }
        for (int i = 0; i < text.length(); i++) {
            AnimatedSprite sprite = glyphs;
            int frame = GameCanvas.mapKeyCode(text.charAt(i));
            if (frame >= 0) {
                sprite = GameCanvas.bannerSprite;
            } else {
                frame = text.charAt(i) - 32;
            }
            sprite.setFrame(frame);
            sprite.setPosition(x, y);
            sprite.paint(g);
            x += sprite.width + spacing;
        }
    }
}

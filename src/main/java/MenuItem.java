/*
 * Holds a fixed array of MenuEntry slots, paints the filled ones at one y and empties slots singly
 * or all at once.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuItem {

    public int minHeight = 0;
    private MenuEntry[] items;

    /**
     * x and y are not stored, and minHeight always ends up 65.
     */
    MenuItem(int x, int y, MenuEntry[] items) {
        minHeight = Math.max(minHeight, 65);
        this.items = items;
    }

    public final void paint(Graphics g, int x, int y) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                items[i].paint(g, 0, y);
            }
        }
    }

    /**
     * Clears the entry's lines and item before emptying the slot; an already empty slot is
     * skipped.
     */
    public final void removeItem(int index) {
        if (items[index] != null) {
            items[index].lines = null;
            items[index].item = null;
            items[index] = null;
        }
    }

    public final void clear() {
        for (int i = 0; i < items.length; i++) {
            removeItem(i);
        }
    }

    static MenuEntry[] entriesOf(MenuItem menuItem) {
        return menuItem.items;
    }
}

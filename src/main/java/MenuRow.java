/*
 * Groups a fixed array of labels into one menu row of height 70, paints every non-null label at a
 * shared y, and releases labels by emptying and nulling their slots so later paints skip them.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuRow
{
    private MenuLabel[] labels;
    public int height;
    
    /**
     * The width and height arguments are ignored, and height is always 70.
     */
    MenuRow(final int width, final int height, final MenuLabel[] labels) {
        this.height = 0;
        this.height = Math.max(this.height, 70);
        this.labels = labels;
    }
    
    public final void paint(final Graphics graphics, final int x, final int y) {
        for (int i = 0; i < this.labels.length; ++i) {
            if (this.labels[i] != null) {
                this.labels[i].paint(graphics, 0, y);
            }
        }
    }
    
    public final void clearLabel(final int index) {
        // An empty slot is skipped, and an index outside the array throws.
        if (this.labels[index] != null) {
            this.labels[index].content = null;
            this.labels[index].layer = null;
            this.labels[index] = null;
        }
    }
    
    public final void clear() {
        for (int i = 0; i < this.labels.length; ++i) {
            this.clearLabel(i);
        }
    }
    
    /**
     * Returns the row's own array, so writes through it change what the row paints.
     */
    static MenuLabel[] getLabels(final MenuRow menuRow) {
        return menuRow.labels;
    }
}

/**
 * The placed rectangle under a sprite: position, size and whether it is shown.
 */
public class Bounds {
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean visible = true;

    public Bounds(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
}

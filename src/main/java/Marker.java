import javax.microedition.lcdui.Graphics;

/**
 * A hit mark: the spot where the arm touched a solid piece. GameScreen counts ttl down once a
 * tick and drops the mark below 0; until then its piece stays active and drains energy.
 */
public final class Marker {
    public int x;
    public int y;
    public int ttl;
    public Piece piece;

    public Marker(int x, int y, Piece piece) {
        this.x = x;
        this.y = y;
        this.piece = piece;
        // 30 ticks, about two seconds; GameScreen warns once a mark is below 10.
        this.ttl = 30;
    }

    /**
     * A small spark in the colours of the arm lines, white and yellow by turns.
     */
    public final void draw(Graphics g) {
        g.setColor((this.ttl & 1) == 0 ? -1 : -256);
        g.drawLine(this.x - 2, this.y - 2, this.x + 2, this.y + 2);
        g.drawLine(this.x - 2, this.y + 2, this.x + 2, this.y - 2);
    }
}

/**
 * Counts the frames of a screen: one tick each time it is advanced, from 0.
 */
public final class Clock {
    private int ticks;

    public int ticks() {
        return ticks;
    }

    public void advance() {
        ticks++;
    }
}

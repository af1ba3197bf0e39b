import static org.junit.Assert.assertEquals;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import org.junit.Test;

/** Job 6's moving walls: a wall whose path is its start point alone stays put, and the level runs on. */
public class MovingWallTest {
    @Test
    public void aMovingWallOnAOnePointPathStaysPutAndTheLevelRuns() throws Exception {
        Emulator.startToMainMenu(false);
        Emulator.playLevel(4);
        Object screen = Emulator.gameScreen();
        Emulator.skipHints(screen);
        // Level 4's moving wall (piece 4) restarted on a path of its start point alone.
        Object wall = ((Object[]) Emulator.get(screen, "pieces"))[4];
        Object start = Emulator.get(wall, "position");
        Constructor<?> point = Emulator.type("Point").getDeclaredConstructor(int.class, int.class);
        point.setAccessible(true);
        Object[] path = (Object[]) Array.newInstance(Emulator.type("Point"), 1);
        path[0] = point.newInstance(Emulator.get(start, "x"), Emulator.get(start, "y"));
        for (Method m : wall.getClass().getDeclaredMethods()) {
            if (m.getName().equals("startPath")) m.invoke(wall, Emulator.get(wall, "sprite"), 3, 2, 2, path);
        }
        int time = (Integer) Emulator.get(screen, "timeLeft");
        Emulator.waitFor("the clock", () -> (Integer) Emulator.get(screen, "timeLeft") < time);
        assertEquals(Emulator.get(path[0], "x"), Emulator.get(Emulator.get(wall, "position"), "x"));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 7: the tutorial on level 1 steps through its messages with FIRE (or another key) and waits
 * for each arrow it asks for; later levels hint at the pieces they bring (level 2: energy).
 */
public class TutorialTest {
    static Object screen;
    static String[] strings;

    @Test
    public void tutorialStepsWithTheKeysAndLaterLevelsHint() throws Exception {
        Emulator.startToMainMenu(false);
        Emulator.keys(Emulator.FIRE, 3);
        Emulator.waitState(3);
        screen = Emulator.gameScreen();
        strings = (String[]) Emulator.get("GameCanvas", "strings");
        Emulator.waitFor("the first message", () -> message().equals(strings[43]));
        Emulator.key(Emulator.RIGHT);
        assertEquals(strings[44], message());
        Emulator.key(Emulator.FIRE);
        assertTrue((Boolean) Emulator.get(player(), "paused"));
        holdFor(Emulator.LEFT, 45);
        Emulator.key(Emulator.FIRE);
        holdFor(Emulator.RIGHT, 46);
        // This step goes on only with FIRE or DOWN, so that DOWN is not taken as done at once.
        Emulator.key(Emulator.LEFT);
        assertEquals(strings[46], message());
        assertFalse((Boolean) Emulator.get(player(), "paused"));
        Emulator.key(Emulator.DOWN);
        assertTrue((Boolean) Emulator.get(player(), "paused"));
        holdFor(Emulator.DOWN, 47);
        Emulator.key(Emulator.FIRE);
        holdFor(Emulator.UP, 48);
        for (int id : new int[]{50, 51, 103, 52, 71, 53, 104}) {
            Emulator.key(Emulator.FIRE);
            assertEquals(strings[id], message());
        }
        assertEquals(90, Emulator.get(screen, "timeLeft"));
        Emulator.key(Emulator.FIRE);
        assertFalse((Boolean) Emulator.get(player(), "playing"));

        Emulator.restart();
        Emulator.toMainMenu(false);
        Emulator.playLevel(2);
        screen = Emulator.gameScreen();
        strings = (String[]) Emulator.get("GameCanvas", "strings");
        Emulator.waitFor("the energy hint", () -> message().equals(strings[57]));
        assertEquals(7, Emulator.get(player(), "currentAction"));
        Object[] pointed = (Object[]) Emulator.get(player(), "selectedPieces");
        assertEquals(7, Emulator.get(pointed[0], "state"));
        int base = (Integer) Emulator.get(screen, "baseAngle");
        Emulator.key(Emulator.RIGHT);
        assertFalse((Boolean) Emulator.get(player(), "playing"));
        assertEquals(base, Emulator.get(screen, "baseAngle"));
    }

    private static Object player() throws Exception {
        return Emulator.get(screen, "levelPlayer");
    }

    private static String message() throws Exception {
        return ((String[]) Emulator.get(Emulator.get(player(), "messageBox"), "items"))[0];
    }

    /** Holds the arrow the paused step waits for until its release brings up message id. */
    private static void holdFor(int code, int id) throws Exception {
        Emulator.display().keyPressed(code);
        Thread.sleep(300);
        Emulator.display().keyReleased(code);
        Emulator.waitFor("message " + id, () -> message().equals(strings[id]) && Emulator.get(player(), "paused").equals(false));
    }
}

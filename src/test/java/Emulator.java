import static org.junit.Assert.assertFalse;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the MIDlet as the README's start command does, in MicroEmulator's Headless inside the
 * test JVM, plays keys through its display and reads the program's fields through the MIDlet's
 * own class loader.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;
    static File home;

    /** Starts a first launch with records kept in a new folder (file storage). */
    static void start() throws Exception {
        home = Files.createTempDirectory("arm").toFile();
        restart();
    }

    /** Starts the MIDlet again over the records of the last start. */
    static void restart() throws Exception {
        System.setProperty("user.home", home.getPath());
        final Object before = MIDletBridge.getMIDletAccess();
        Thread emu = new Thread(() -> org.microemu.app.Headless.main(new String[]{"--rms", "file", "--appclasspath", "target/classes", "Main"}));
        emu.setDaemon(true);
        emu.start();
        waitFor("the MIDlet's display", () -> MIDletBridge.getMIDletAccess() != before && MIDletBridge.getMIDletAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess() != null && get("Main", "mc") != null);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void key(int code) throws Exception {
        display().keyPressed(code);
        Thread.sleep(40);
        display().keyReleased(code);
        Thread.sleep(120);
    }

    static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) key(code);
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, MIDletBridge.getMIDletContext().getMIDlet().getClass().getClassLoader());
    }

    static Object get(String cls, String name) {
        try {
            return field(type(cls), name).get(null);
        } catch (Exception e) {
            return null;
        }
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(type(cls), name).set(null, value);
    }

    static Field field(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : type(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                // A method handle: after 15 reflective calls of one method the JVM generates an
                // accessor class, which MicroEmulator's class loader refuses.
                try {
                    return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
                } catch (Exception | Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new RuntimeException(t);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int state() {
        return (Integer) get("GameCanvas", "state");
    }

    /** Waits until the canvas shows the screen. */
    static void waitState(int screen) throws Exception {
        waitFor("screen " + screen, () -> state() == screen && get("GameCanvas", "screenPending").equals(false));
        Thread.sleep(150);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                if (check.ok()) return;
            } catch (Exception e) {
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    static BufferedImage screen() {
        J2SEDeviceDisplay dd = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        java.awt.Image img = ((J2SEMutableImage) dd.getDisplayImage()).getImage();
        BufferedImage bi = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
        bi.getGraphics().drawImage(img, 0, 0, null);
        return bi;
    }

    /** The record the game saved under its own id (RecordStore ids start at 1). */
    static String record(int id) throws Exception {
        return (String) call("GameCanvas", "loadRecord", id);
    }

    /** First start: English, music on or off, through the intro and the logo to the main menu. */
    static void startToMainMenu(boolean music) throws Exception {
        start();
        waitState(5);
        key(FIRE);
        toMainMenu(music);
    }

    /** From the sound prompt (music on or off) through the intro and the logo to the main menu. */
    static void toMainMenu(boolean music) throws Exception {
        waitState(0);
        key(music ? FIRE : RIGHT_SOFT);
        waitState(7);
        waitState(1);
        key(FIRE);
        waitState(2);
    }

    /** From the main menu: unlocks levels up to the level and opens it through Play, Arcade, Continue and the level list. */
    static void playLevel(int level) throws Exception {
        set("GameState", "unlockedLevels", level);
        keys(FIRE, 3);
        keys(DOWN, level - 1);
        key(FIRE);
        waitState(3);
    }

    /** Starts the game with music off, opens level 2 and steps through its hints; returns the GameScreen. */
    static Object playLevelTwo() throws Exception {
        startToMainMenu(false);
        playLevel(2);
        Object screen = gameScreen();
        skipHints(screen);
        return screen;
    }

    /** Steps through the level's hints with FIRE until the level player stops. */
    static void skipHints(Object screen) throws Exception {
        Object player = get(screen, "levelPlayer");
        for (int i = 0; i < 20 && (Boolean) get(player, "playing"); i++) key(FIRE);
        assertFalse((Boolean) get(player, "playing"));
    }

    /** Waits for the level's hint and closes it with FIRE. */
    static void dismissHint(Object screen) throws Exception {
        waitFor("the hint", () -> get(get(screen, "levelPlayer"), "playing").equals(true));
        key(FIRE);
    }

    /** The GameCanvas of the running MIDlet. */
    static Object canvas() {
        return get("GameCanvas", "instance");
    }

    /** The canvas's menu (main menu, submenus, text pages and the in-game menu). */
    static Object menu() throws Exception {
        return get(canvas(), "menu");
    }

    /** The canvas's menu screen (20 the main menu). */
    static int subState() throws Exception {
        return (Integer) get(canvas(), "subState");
    }

    /** The GameScreen of the game in play. */
    static Object gameScreen() throws Exception {
        return get(get(canvas(), "game"), "screen");
    }
}

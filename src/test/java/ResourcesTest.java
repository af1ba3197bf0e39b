/*
 * Reads every language file and every level file through the program's own private readers,
 * reached by reflection, and checks what the rest of the code relies on in them. call finds a
 * method by name and argument count, on a class name or an object, and runs it through a method
 * handle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.Test;

/** The language and level files, read by the program's own readers. */
public class ResourcesTest {
    @BeforeClass
    public static void toMainMenu() throws Exception {
        Emulator.startToMainMenu(true);
    }

    @Test
    public void everyLanguageHoldsEveryTextTheCodeReads() throws Throwable {
        for (String code : new String[]{"en", "fr", "de", "es", "it"}) {
            String[] s = (String[]) call("Main", "readLanguage", "/strings_" + code + ".mas");
            assertTrue(code, s.length >= 115);
            // Each of indices 0 to 114 must be non-empty in every language, and the failure
            // message names the code and the index.
            for (int i = 0; i < 115; i++) assertFalse(code + " " + i, s[i].length() == 0);
            // These entries must keep their marker substrings in every language, so a translation
            // that drops one fails for that language.
            assertTrue(code, s[24].contains("[Ver]") && s[94].contains("[NR]") && s[41].contains(" X ") && s[41].contains(" Y."));
        }
    }

    @Test
    public void everyLevelFileLoadsIntoAPlayableLevel() throws Throwable {
        for (int mode = 1; mode <= 3; mode++) {
            // Mode 1 has levels 1 to 40, and modes 2 and 3 have levels 1 to 3, so 46 levels are
            // checked in all.
            for (int level = 1; level <= (mode == 1 ? 40 : 3); level++) {
                String name = "mode " + mode + " level " + level;
                Object game = MethodHandles.lookup().unreflectConstructor(Emulator.type("GameState").getConstructor(int.class, int.class, boolean.class))
                        .invokeWithArguments(mode, level, true);
                Object screen = Emulator.get(game, "screen");
                call(screen, "startLevel", level);
                call(game, "reload");
                Object[] pieces = (Object[]) Emulator.get(screen, "pieces");
                assertTrue(name, pieces.length > 0);
                assertEquals(name, 1, Emulator.get(pieces[0], "state"));
                int[] keys = new int[5], locks = new int[5];
                boolean exit = false;
                for (Object p : pieces) {
                    int state = (Integer) Emulator.get(p, "state");
                    assertNotNull(name, Emulator.get(p, "position"));
                    // Only pieces in states 16 and 17 may lack a sprite.
                    assertTrue(name, state == 16 || state == 17 || Emulator.get(p, "sprite") != null);
                    // Keys and locks are counted per slot: state 24 adds to keys[2], and state 29
                    // adds to locks[2].
                    if (state >= 22 && state <= 26) keys[state - 22]++;
                    if (state >= 27 && state <= 31) locks[state - 27]++;
                    exit |= state == 10;
                }
                if (mode == 1) {
                    boolean paired = keys[0] + keys[1] + keys[2] + keys[3] + keys[4] > 0;
                    for (int slot = 0; slot < 5; slot++) paired &= keys[slot] == 0 || locks[slot] > 0;
                    // A mode 1 level passes when it has at least one key and every slot with a key
                    // also has a lock, or, from level 2 on, when it has an exit; && binds before
                    // ||.
                    assertTrue(name, paired || level > 1 && exit);
                }
            }
        }
    }

    /**
     * A static (target a class name) or instance method through a method handle: after 15
     * reflective calls of one method the JVM generates an accessor class, which MicroEmulator's
     * class loader refuses.
     */
    private static Object call(Object target, String name, Object... args) throws Throwable {
        Class<?> type = target instanceof String ? Emulator.type((String) target) : target.getClass();
        // Only methods declared on the class itself are searched, matched by name and parameter
        // count but not by parameter types.
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                // A class-name target means a static call, so the arguments pass unchanged;
                // otherwise the object is put first as the receiver.
                if (target instanceof String) return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
                Object[] all = new Object[args.length + 1];
                all[0] = target;
                System.arraycopy(args, 0, all, 1, args.length);
                return MethodHandles.lookup().unreflect(m).invokeWithArguments(all);
            }
        }
        throw new NoSuchMethodException(name);
    }
}

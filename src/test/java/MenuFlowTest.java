/*
 * Walks the main menu's flows: the sound prompt, intro and logo, key navigation and the back keys,
 * the Help pages and About, the exit prompt, and Options -> Language. Every test begins with
 * startToMainMenu, which starts the emulator on the first call and restarts it on later ones, so
 * each test starts from the main menu but records persist between tests. The language test
 * compares the pixels that Menu.drawText produces with sprite frames painted directly onto small
 * images.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs 2 (Options -> Language), 3, 4, 13 and 14: the sound prompt, intro and logo; the main menu
 * and its back keys; Help and About; the exit prompt.
 */
public class MenuFlowTest {
    /**
     * Reads selectedIndex of the current menu: the row the cursor is on.
     */
    private static int row() throws Exception {
        return (Integer) Emulator.get(Emulator.menu(), "selectedIndex");
    }

    /**
     * Set after the first start, so later calls restart instead of answering the first-run prompt
     * at state 5 again.
     */
    private static boolean started;

    /**
     * Starts the MIDlet (the first time in English, later over the same records: the records'
     * folder is fixed for the JVM), turns the music off and goes through the intro and the logo.
     */
    private static void startToMainMenu() throws Exception {
        if (started) {
            Emulator.restart();
        } else {
            Emulator.start();
            Emulator.waitState(5);
            Emulator.key(Emulator.FIRE);
            started = true;
        }
        Emulator.toMainMenu(false);
    }

    @Test
    public void soundPromptIntroAndLogoLeadToTheMainMenu() throws Exception {
        startToMainMenu();
        assertEquals(false, Emulator.get("GameCanvas", "musicOn"));
        assertNull(Emulator.get("GameCanvas", "player"));
        // SubState 20 is the main menu, with six rows.
        assertEquals(20, Emulator.subState());
        assertEquals(6, ((String[]) Emulator.get(Emulator.menu(), "items")).length);
    }

    @Test
    public void menuKeysMoveOpenAndGoBackToTheRowLeft() throws Exception {
        startToMainMenu();
        // Two Up presses from row 0 stay at 0, so the selection stops at the top instead of
        // wrapping.
        Emulator.keys(Emulator.UP, 2);
        assertEquals(0, row());
        Emulator.keys(Emulator.DOWN, 2);
        Emulator.key(Emulator.UP);
        assertEquals(1, row());
        // Left soft opens subState 30, and right soft comes back with row 1 still selected.
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals(30, Emulator.subState());
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(20, Emulator.subState());
        assertEquals(1, row());
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        assertEquals(24, Emulator.subState());
        // CLEAR leaves Options (24) and keeps row 2; right soft followed by CLEAR also ends on the
        // main menu.
        Emulator.key(Emulator.CLEAR);
        assertEquals(20, Emulator.subState());
        assertEquals(2, row());
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.key(Emulator.CLEAR);
        assertEquals(20, Emulator.subState());
    }

    @Test
    public void helpPagesScrollToTheEndAndAboutShowsTheVersion() throws Exception {
        startToMainMenu();
        Emulator.keys(Emulator.DOWN, 3);
        Emulator.key(Emulator.FIRE);
        // Page p sits at row p of the Help list and opens subState 27 + p. Pressing Down once per
        // line always reaches the end. Right soft returns to the list (22) with that row kept, so
        // the next page needs just one Down.
        for (int page = 0; page < 3; page++) {
            if (page > 0) Emulator.key(Emulator.DOWN);
            Emulator.key(Emulator.FIRE);
            assertEquals(27 + page, Emulator.subState());
            int lines = ((String[]) Emulator.get(Emulator.menu(), "lines")).length;
            if (page == 0) assertFalse("the Arcade page is longer than the box", (Boolean) Emulator.get(Emulator.menu(), "ready"));
            Emulator.keys(Emulator.DOWN, lines);
            assertTrue((Boolean) Emulator.get(Emulator.menu(), "ready"));
            Emulator.key(Emulator.RIGHT_SOFT);
            assertEquals(22, Emulator.subState());
            assertEquals(page, row());
        }
        // CLEAR leaves Help. Down from row 3 reaches row 4, About (23), whose text must hold the
        // version in place of its placeholder.
        Emulator.key(Emulator.CLEAR);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        assertEquals(23, Emulator.subState());
        String about = String.join(" ", (String[]) Emulator.get(Emulator.menu(), "lines"));
        assertTrue(about, about.contains("1.14.3") && !about.contains("[Ver]"));
    }

    @Test
    public void exitPromptNoGoesBackAndYesEndsTheMidlet() throws Exception {
        startToMainMenu();
        // Both RIGHT_SOFT and CLEAR answer no: row 5 opens the prompt (state 6), and no returns to
        // state 2, subState 20.
        for (int no : new int[]{Emulator.RIGHT_SOFT, Emulator.CLEAR}) {
            Emulator.keys(Emulator.DOWN, 5);
            Emulator.key(Emulator.FIRE);
            Emulator.waitState(6);
            Emulator.key(no);
            Emulator.waitState(2);
            assertEquals(20, Emulator.subState());
        }
        Emulator.keys(Emulator.DOWN, 5);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(6);
        // The MIDlet is captured before the yes key, because the wait then looks up its context,
        // which turns null once it ends.
        MIDlet main = MIDletBridge.getMIDletContext().getMIDlet();
        Emulator.display().keyPressed(Emulator.LEFT_SOFT);
        Emulator.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(main) == null);
    }

    /** Options -> Language: texts, record 0 and the language font (accented letters only). */
    @Test
    public void optionsLanguageChangesTextsRecordAndFont() throws Exception {
        // Row 2 of the main menu opens Options, whose row 2 opens the language list (25). Picking
        // row 3 returns to Options, stores "5" in record 0 and relabels row 2 "Idioma".
        startToMainMenu();
        Emulator.keys(Emulator.DOWN, 2);
        Emulator.key(Emulator.FIRE);
        Emulator.keys(Emulator.DOWN, 2);
        Emulator.key(Emulator.FIRE);
        assertEquals(25, Emulator.subState());
        Emulator.keys(Emulator.DOWN, 3);
        Emulator.key(Emulator.FIRE);
        assertEquals(24, Emulator.subState());
        assertEquals("5", Emulator.record(0));
        assertEquals("Idioma", ((String[]) Emulator.get(Emulator.menu(), "items"))[2]);

        // GameCanvas.bannerSprite holds the language font sheet. mapKeyCode gives its frame for
        // 'é', while plain 'e' must match GameScreen.font's frame 'e' - 32 (101 - 32 = 69).
        Object language = Emulator.get("GameCanvas", "bannerSprite");
        Object glyphs = Emulator.get("GameScreen", "font");
        assertEquals("g_fontes_6x10", Emulator.get(Emulator.get(language, "sheet"), "name"));
        assertArrayEquals(glyph(language, (Integer) Emulator.call("GameCanvas", "mapKeyCode", (int) 'é')), text("é", glyphs));
        assertArrayEquals(glyph(glyphs, 'e' - 32), text("e", glyphs));
    }

    /** The pixels Menu.drawText gives the text at the top left of a small image. */
    private static int[] text(String text, Object glyphs) throws Exception {
        Image image = Image.createImage(12, 12);
        Emulator.call("Menu", "drawText", image.getGraphics(), text, 0, 0, glyphs, 4, -1);
        return pixels(image);
    }

    /** The pixels of one frame of a sprite painted at the top left of a small image. */
    private static int[] glyph(Object sprite, int frame) throws Exception {
        Image image = Image.createImage(12, 12);
        // setPosition is looked up on the superclass, since the sprite's own class does not
        // provide it.
        sprite.getClass().getMethod("setFrame", int.class).invoke(sprite, frame);
        sprite.getClass().getSuperclass().getMethod("setPosition", int.class, int.class).invoke(sprite, 0, 0);
        sprite.getClass().getMethod("paint", javax.microedition.lcdui.Graphics.class).invoke(sprite, image.getGraphics());
        return pixels(image);
    }

    private static int[] pixels(Image image) {
        // Reads all 144 pixels of the 12×12 image, with a scan length of 12, one row after
        // another.
        int[] rgb = new int[12 * 12];
        image.getRGB(rgb, 0, 12, 0, 0, 12, 12);
        return rgb;
    }
}

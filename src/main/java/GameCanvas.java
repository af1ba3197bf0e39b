/*
 * Runs the game's screens as one state machine. tick advances timers and starts screen changes,
 * paint draws the current state, and keyPressed and keyReleased route input to the menus, the name
 * entry or the running GameState. A change is posted through requestScreen and picked up by tick,
 * which parks state at 4 and starts a worker thread; its run releases the old screen, loads the
 * new one and only then sets state. Language, effects flag, three ten-row tables, unlocked levels
 * and campaign progress are kept as space-separated strings in numbered records of one record
 * store, read back in the constructor. Music uses one shared Player: playerUpdate flags a finished
 * track, and checkPendingAction starts the next one.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so that tick can hand screen loading to a worker thread, and PlayerListener
 * so that the shared Player reports each track's start and end to playerUpdate. Most fields are
 * static, which lets static helpers such as requestScreen, playMusic, stopMusic and saveRecord
 * reach them without an instance.
 */
public final class GameCanvas implements Runnable, PlayerListener {
    public static boolean paused = false;
    /**
     * Set by the constructor; playMusic registers it as the listener on each new Player, so player
     * events reach playerUpdate only after a GameCanvas has been built.
     */
    private static GameCanvas instance;
    /**
     * Screen being left during a transition, which run() releases. It starts at -1, which matches
     * no release case, so the first transition frees nothing.
     */
    private static int lastState = -1;
    /**
     * Current screen: 0 prompt with strings[19], 1 blinking text over logoSprite, 2 menu pages, 3
     * game view, 4 transition, 5 language list, 6 prompt with strings[25], 7 introSprite with the
     * wipe, 8 name entry. It is -1 until the first transition, which tick ignores and paint leaves
     * to its default.
     */
    public static int state = -1;
    /**
     * Screen the running worker builds; paint reads it in state 4 to decide whether the dotted
     * text and progress bar are drawn.
     */
    private int targetState = -1;
    /**
     * Page number of the shared menu: 20 to 36 for the pages of state 2, 40 for the in-game menu.
     * Only showScreen sets it, and keyPressed and paint branch on it.
     */
    private int subState = -1;
    /**
     * Percent from 0 to 100, written by the worker in run() and read by paint for the bar's fill;
     * volatile so the painting thread sees each write.
     */
    public static volatile int loadProgress = 0;
    /**
     * Display size, read by the constructor to size the menu and by every layout step, so it has
     * to hold the real size before a GameCanvas is built.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    /**
     * Top of the progress bar; the loading overlay also starts its text at two thirds of this
     * value.
     */
    public static int loadBarY;
    public static Font defaultFont;
    /**
     * Whether music plays. Screen 0, cycleMusic and playerUpdate change it; music-row texts and
     * run() read it before starting a track.
     */
    private static boolean musicOn = true;
    /**
     * Level passed to VolumeControl.setLevel when a Player is created, so a change takes effect
     * with the next track.
     */
    public static int volume = 100;
    /**
     * One Menu shared by every menu page, the language list and the in-game menu; showScreen
     * refills it, so only one page exists at a time.
     */
    private Menu menu;
    private NameEntry nameEntry;
    /**
     * Text table of the current language, loaded by setLanguage. It stays null until a language is
     * picked, which is why the first-launch language list reads only langNames and sets a null
     * title.
     */
    public static String[] strings;
    /**
     * Set by showLoading. While true, tick does nothing, paint draws only the loading text, and
     * keyPressed only reacts to code 19.
     */
    public static boolean loading = false;
    /**
     * Font image chosen by setLanguage for the current language id.
     */
    public static AnimatedSprite bannerSprite;
    private AnimatedSprite logoSprite;
    private AnimatedSprite introSprite;
    /**
     * Start of the wait on screen 7; the wipe begins idleDelay milliseconds later.
     */
    private long idleStart;
    /**
     * Icon strip, image 26. paint draws frames 0 to 2 at iconLeftX and iconRightX, and the loading
     * overlay uses frame 0. run() loads it for target 5, and for target 0 when it is still null.
     */
    public static AnimatedSprite frameSprite;
    /**
     * When true in the game view, tick stops updating the game and paint lays a box with
     * strings[78] over it.
     */
    public static boolean showHint;
    /**
     * Milliseconds screen 7 waits before its 1000 ms wipe starts.
     */
    private static int idleDelay = 3000;
    /**
     * First padding argument that every showScreen page passes to setPadding.
     */
    private static int menuSpacing = 10;
    /**
     * Fixed offset of 15 pixels: the top of the name-entry title band, and the margin used when
     * run() sizes the in-game menu and the language list.
     */
    private static int menuTop = 15;
    /**
     * Wipe percent for screen 7, fed to drawBackground; tick computes it from animStart.
     */
    private int progressCounter;
    private long animStart;
    private boolean animRunning;
    /**
     * Number of dots, 0 to 3, drawn after strings[78] on the transition screen; tick steps it
     * every 300 ms.
     */
    private int animFrame;
    private long frameTime;
    /**
     * Blink timer for screen 1: blinkOn flips whenever more than blinkInterval (500 ms) has passed
     * since lastBlinkTime.
     */
    private long lastBlinkTime;
    private int blinkInterval = 500;
    private boolean blinkOn;
    /**
     * Wrapped text of the current screen. run() sets it for each target and setLanguage rewraps it
     * on the menu screen, so what it holds depends on state.
     */
    private String[] lines;
    /**
     * Soft-key icon positions: iconY centres the icon inside the bottom bar, the left icon sits at
     * x 1 and the right icon one pixel from the right edge.
     */
    private int iconY;
    private int iconLeftX;
    private int iconRightX;
    /**
     * True while the in-game menu is open over the game view. Keys then go to the menu, tick stops
     * updating the game, and paint draws the menu instead of the game.
     */
    public static boolean inGame;
    /**
     * Running game, created by the select handlers on pages 26, 31, 35 and 36. run() keeps it
     * between levels and drops it only on a return to the menu.
     */
    private GameState game;
    /**
     * Effects flag, stored in record 1 as "1" or "0".
     */
    public static boolean effectsOn;
    /**
     * Asks paint to update and paint the game once behind the in-game menu; paint clears it after
     * that frame.
     */
    private boolean pendingRefresh;
    /**
     * Confirmation step on pages 24 and 31. While set, paint shows MenuScreen.drawHint with lines,
     * menu movement is ignored, and the next select confirms while back closes it.
     */
    private boolean inSubMenu;
    /**
     * Where leaving the shop goes. True when code 20 opened the shop during play, so play resumes.
     * False when row 1 of the in-game menu opened it, so the menu comes back.
     */
    private boolean returnToMenu;
    /**
     * Set when row 0 closes the in-game menu, and cleared when code 19 opens it.
     */
    public static boolean dirty;
    private String[] languageNames;
    /**
     * Each table holds ten rows as pairs, with the name at an even index and the score as text at
     * the next odd one. The insertion in tick keeps easy (mode 1) rising and medium (mode 2) and
     * hard (mode 3) falling.
     */
    private static String[] scoresEasy = new String[10 * 2];
    private static String[] scoresMedium = new String[10 * 2];
    private static String[] scoresHard = new String[10 * 2];
    /**
     * strings[79] wrapped for the loading overlay. showLoading builds it lazily, and the resume on
     * code 19 drops it so the next overlay is wrapped in the language then loaded.
     */
    private static String[] loadingText;
    /**
     * Display names of game tracks 0 to 2, taken from strings[112] to strings[114] by setLanguage.
     */
    private static String[] trackNames = new String[3];
    /**
     * Game track 0 to 2; cycleMusic uses 3 to mean music off in the in-game cycle. Passed to
     * playMusic it also indexes musicFiles, where 3 is the track the menu screens play.
     */
    private static int musicIndex = 0;
    /**
     * Three views of one language list: langNames keeps menu row order, langIdByName maps a shown
     * name to its numeric id, and langCodeById maps that id to the code used in the strings file
     * name.
     */
    private Hashtable langIdByName;
    private Hashtable langCodeById;
    private Vector langNames;
    /**
     * Guard shared by cycleMusic and checkPendingAction, so that a pending track restart does not
     * run while cycleMusic is switching tracks.
     */
    private static boolean inTransition = false;
    /**
     * Set by playerUpdate when a track played to its end; checkPendingAction starts the next track
     * and clears it.
     */
    private static boolean musicEnded;
    public static int frameCount;
    /**
     * Set by showLoading and cleared when code 19 closes the overlay.
     */
    public static boolean busy = false;
    /**
     * Request posted by requestScreen and consumed by tick; a second request before the next tick
     * replaces the first.
     */
    private static boolean screenPending = false;
    /**
     * Keeps the last requested screen even after tick consumes it; showScreen(25) reads it to
     * leave the title off on first launch.
     */
    private static int pendingScreen = 0;
    private Thread worker = null;
    /**
     * The one shared Player, or null after stopMusic(true).
     */
    public static Player player;
    /**
     * Track that playMusic(-1) replays; every other call to playMusic overwrites it.
     */
    private static int lastTrack = 0;
    /**
     * Set while stopMusic(true) tears a Player down, so playerUpdate ignores that Player's end of
     * media; playMusic clears it once the new Player has started.
     */
    private static boolean musicStopping = false;
    /**
     * MIDI resources indexed by track number: 0 to 2 are the game tracks, and 3 is the one run()
     * and checkPendingAction play outside the game.
     */
    private static String[] musicFiles = new String[]{
            "happy.mid",
            "acid.mid",
            "secret.mid",
            "menu.mid"
    };
    /**
     * Time of the last "started" event; an end of media less than 2000 ms after it switches music
     * off.
     */
    private long playStartTime = 0;
    /**
     * Numeric id of the loaded language, saved in record 0 and read by mapKeyCode.
     */
    private static int languageId = 0;
    /**
     * Image resource names. The index into this array is the image id passed to loadSprite and
     * unloadSprite.
     */
    private static String[] imageNames;
    private static int[][] imageSizes;
    // image index for each item id, taken from the third column of imageSizes
    static int[] itemImages;

    static {
        int[] reserved = {0, 2, 0, 54, 0};
        // Each name carries the same width and height as its imageSizes row: index 6 is
        // "g_font_6x10" with the row 6, 10, -1.
        imageNames = new String[]{"s_splash_125x81", "s_logo_100x83", "g_rampa2_97x97_11", "g_rampa3_96x96_12",
                "g_blysk_41x41", "g_rampa1_84x51_10", "g_font_6x10", "g_belka_134x22", "g_bum_23x23", "g_obr_15x15",
                "g_fontfr_6x10", "g_klucz_13x13", "g_klodka_13x13", "g_fontit_6x10", "g_backdoor_11x11_22",
                "g_epup_11x11_18", "g_tpup_11x11_17", "g_ipup_11x11_16", "g_hpup_11x11_15", "g_spup_11x11_14",
                "g_bpup_11x11_13", "g_fontes_6x10", "g_fontde_6x10", "g_tile3_25x25", "g_tile2_25x25", "g_tile1_25x25",
                "g_icons_12x13", "g_box9_19x31_9", "g_box8_31x19_8", "g_box6_19x31_6", "g_box5_31x19_5",
                "g_box3_19x31_3", "g_box2_31x19_2", "g_nakretka2_23x23", "g_strzikony_10x10", "g_cyfry_10x10",
                "g_mina_19x19_20", "g_box7_19x19_7", "g_box4_19x19_4", "g_box1_19x19_1", "g_strztut_9x9",
                "g_ikona2_17x17", "g_ikona1_17x17", "g_magnes3_11x11", "g_magnes2_11x11", "g_magnes1_11x11",
                "g_solpan_13x13_21", "g_emp_13x13_19", "g_nakretka1_13x13", "g_strz_7x5", "g_kulka3_9x9",
                "g_kulka2_9x9", "g_kulka1_9x9", "g_timer_7x7", "g_staricon_7x7", "g_powicon_7x7"};
        // Rows parallel imageNames: width and height, which loadSprite passes to AnimatedSprite,
        // then an item id or -1. Row 39 is 19, 19, 1, and itemImages[1] is 39, so the two tables
        // agree.
        imageSizes = new int[][]{{125, 81, -1}, {100, 83, -1}, {97, 97, 11}, {96, 96, 12}, {41, 41, -1}, {84, 51, 10},
                {6, 10, -1}, {134, 22, -1}, {23, 23, -1}, {15, 15, -1}, {6, 10, -1}, {13, 13, -1}, {13, 13, -1},
                {6, 10, -1}, {11, 11, 22}, {11, 11, 18}, {11, 11, 17}, {11, 11, 16}, {11, 11, 15}, {11, 11, 14},
                {11, 11, 13}, {6, 10, -1}, {6, 10, -1}, {25, 25, -1}, {25, 25, -1}, {25, 25, -1}, {12, 13, -1},
                {19, 31, 9}, {31, 19, 8}, {19, 31, 6}, {31, 19, 5}, {19, 31, 3}, {31, 19, 2}, {23, 23, -1},
                {10, 10, -1}, {10, 10, -1}, {19, 19, 20}, {19, 19, 7}, {19, 19, 4}, {19, 19, 1}, {9, 9, -1},
                {17, 17, -1}, {17, 17, -1}, {11, 11, -1}, {11, 11, -1}, {11, 11, -1}, {13, 13, 21}, {13, 13, 19},
                {13, 13, -1}, {7, 5, -1}, {9, 9, -1}, {9, 9, -1}, {9, 9, -1}, {7, 7, -1}, {7, 7, -1}, {7, 7, -1}};
        // Entry 0 is -1 because no row carries item id 0. Entry 13 is 20, and row 20 is 11, 11,
        // 13.
        itemImages = new int[]{-1, 39, 32, 31, 38, 30, 29, 37, 28, 27, 5, 2, 3, 20, 19, 18, 17, 16, 15, 47, 36, 46, 14};
    }


    /**
     * Builds the menu from the current screen size, sets the default font and registers the
     * instance. It then picks the first screen from record 0. With no saved language it requests
     * the language list (5). Otherwise it restores the language, the effects flag, the three
     * tables and unlockedLevels from records 0, 1 and 3 to 6, then requests screen 0. Nothing is
     * shown until the next tick starts the transition.
     */
    public GameCanvas() {
        GameCanvas.showHint = false;
        this.menu = new Menu(screenWidth, screenHeight * 2 / 3, 1);
        GameCanvas.defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        GameCanvas.instance = this;
        // Record 0 holds the language id. A missing record marks a first launch, because the
        // first-launch path writes records 0 to 7 together.
        final boolean firstLaunch = loadRecord(0) == null;
        if (firstLaunch) {
            this.initLanguages();
            GameCanvas.requestScreen(5);
        } else {
            // initLanguages has to run before setLanguage, which looks up the file code in
            // langCodeById.
            this.initLanguages();
            this.setLanguage(Integer.valueOf(loadRecord(0)));
            loadRecord(2).equals("1");
            // Record 1 is "1" when effects are on; any other text counts as off.
            effectsOn = loadRecord(1).equals("1");
            // Records 3, 4 and 5 hold the easy, medium and hard tables, each as 20 space-separated
            // fields for storeRows.
            for (int idx = 0; idx < 3; ++idx) {
                GameCanvas.storeRows(loadRecord(idx + 3), idx);
            }
            // Record 6 is the count of unlocked levels; Integer.valueOf throws if it is not a
            // number.
            GameState.unlockedLevels = Integer.valueOf(loadRecord(6));
            GameCanvas.requestScreen(0);
        }
    }

    /**
     * Starts a follow-up track once playerUpdate has set musicEnded. In states 3 and 4 it picks a
     * random game track and rewrites row 3 of the menu, which is the music row of page 40; in any
     * other state it replays track 3. While cycleMusic holds inTransition it returns at once and
     * leaves musicEnded set for a later call.
     */
    public final void checkPendingAction() {
        try {
            if (GameCanvas.inTransition) {
                return;
            }
            if (musicEnded) {
                if (state == 3 || state == 4) {
                    musicIndex = GameScreen.randomRange(0, 2);
                    GameCanvas.playMusic(GameCanvas.musicIndex);
                    this.menu.setItemText(musicOn ? trackNames[GameCanvas.musicIndex] : strings[3] + " " + strings[65], 3);
                } else if (state != 4) {
                    GameCanvas.playMusic(3);
                }
                musicEnded = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Fills the three language lookups. The insertion order of langNames is the row order of the
     * language menu. keyPressed turns a row back into an id through the name: row 2 gives
     * "Deutsch", then id 1, then code "de".
     */
    private void initLanguages() {
        langNames = new Vector();
        langIdByName = new Hashtable();
        langCodeById = new Hashtable();
        langNames.addElement("English");
        langIdByName.put("English", new Integer(7));
        langCodeById.put(new Integer(7), "en");
        langNames.addElement("Français");
        langIdByName.put("Français", new Integer(9));
        langCodeById.put(new Integer(9), "fr");
        langNames.addElement("Deutsch");
        langIdByName.put("Deutsch", new Integer(1));
        langCodeById.put(new Integer(1), "de");
        langNames.addElement("Español");
        langIdByName.put("Español", new Integer(5));
        langCodeById.put(new Integer(5), "es");
        langNames.addElement("Italiano");
        langIdByName.put("Italiano", new Integer(4));
        langCodeById.put(new Integer(4), "it");
    }

    /**
     * Splits a record string into the 20 slots of table 0 (easy), 1 (medium) or any other value
     * (hard). Each of the first 19 fields ends at the next space, and what remains fills the last
     * slot. The text needs at least 19 spaces: with fewer, indexOf returns -1 and substring
     * throws. A name containing a space would shift every later field by one.
     */
    private static void storeRows(String text, int table) {
        int p = 0;
        switch (table) {
            case 0: {
                for (p = 0; p < scoresEasy.length - 1; ++p) {
                    scoresEasy[p] = text.substring(0, text.indexOf(" "));
                    text = text.substring(text.indexOf(" ") + 1);
                }
                scoresEasy[scoresEasy.length - 1] = text;
                break;
            }
            case 1: {
                for (p = 0; p < scoresMedium.length - 1; ++p) {
                    scoresMedium[p] = text.substring(0, text.indexOf(" "));
                    text = text.substring(text.indexOf(" ") + 1);
                }
                scoresMedium[scoresMedium.length - 1] = text;
                break;
            }
            default: {
                for (p = 0; p < scoresHard.length - 1; ++p) {
                    scoresHard[p] = text.substring(0, text.indexOf(" "));
                    text = text.substring(text.indexOf(" ") + 1);
                }
                scoresHard[scoresHard.length - 1] = text;
                break;
            }
        }
    }

    /**
     * Inverse of storeRows for the same table numbers: joins the 20 slots with single spaces, so a
     * saved table reads back unchanged as long as no slot contains a space. After initDefaults,
     * table 0 joins to the same string initDefaults passed in.
     */
    private static String joinRows(int table) {
        String[] source = null;
        switch (table) {
            case 0: {
                source = scoresEasy;
                break;
            }
            case 1: {
                source = scoresMedium;
                break;
            }
            default: {
                source = scoresHard;
                break;
            }
        }
        String result = "";
        int p = 0;
        while (p < source.length - 1) {
            result = result + source[p] + " ";
            ++p;
        }
        result += source[source.length - 1];
        return result;
    }

    /**
     * Turns a joined table into one text block of lines made of name, dots and score. Scores of
     * variants 1 and 3 go through GameScreen.formatTime, while variant 2 shows them as stored.
     * tabSpace is the menu width less the arrow and two gaps. The dots fill what name and score
     * leave of it, so every score ends near the same right edge.
     */
    private String formatScoreTable(String text, int variant) {
        String padding = "";
        String name = "";
        String score = "";
        String result = "";
        int colW = 0;
        int nextSpace = 0;
        int tabSpace =
                this.menu.getWidth() - this.menu.arrow.width - 2 * this.menu.gap;
        // Each pass takes one name and one score. The last score is the remaining text, which has
        // no space, so the loop ends after it. "DEX 10000 DEX 9000" makes two passes, and the
        // second reads its score "9000" from the rest.
        while (text.indexOf(" ") != -1) {
            padding = "";
            name = text.substring(0, text.indexOf(" "));
            text = text.substring(text.indexOf(" ") + 1);
            nextSpace = text.indexOf(" ");
            // A space after the score means more pairs follow; without one, this score is the last
            // field.
            if (nextSpace > 0) {
                score = text.substring(0, text.indexOf(" "));
                text = text.substring(text.indexOf(" ") + 1);
                if (variant != 2) {
                    score = GameScreen.formatTime(Integer.parseInt(score), false);
                }
            } else {
                score = text;
                if (variant != 2) {
                    score = GameScreen.formatTime(Integer.parseInt(score), false);
                }
            }
            colW = this.menu.font.stringWidth(name);
            colW = tabSpace -
                    (colW + this.menu.font.stringWidth(score + "\n"));
            // Dots are added until their width reaches colW, and the first one is then dropped, so
            // the run stays just under colW and the line fits inside tabSpace.
            while (this.menu.font.stringWidth(padding) < colW) {
                padding = padding + ".";
            }
            // If name and score already fill tabSpace, colW is zero or less, no dot is added, and
            // substring(1) on the empty string throws StringIndexOutOfBoundsException.
            padding = padding.substring(1);
            result = result + name + padding + score + "\n";
        }
        return result;
    }

    /**
     * Resets the three tables, unlockedLevels and the campaign record to fixed start values and
     * saves them as records 3 to 7. It runs on first launch and on a confirmed select of the last
     * options row. The easy defaults rise from 1800 while medium and hard fall, matching the order
     * the insertion in tick keeps.
     */
    private void initDefaults() {
        GameCanvas.storeRows("DEX 1800 DEX 1920 DEX 2040 DEX 2160 DEX 2280 DEX 2400 DEX 2700 DEX 3000 DEX 3300 DEX 3600", 0);
        GameCanvas.storeRows("DEX 10000 DEX 9000 DEX 8000 DEX 7000 DEX 6000 DEX 5000 DEX 4000 DEX 3000 DEX 2000 DEX 1000", 1);
        GameCanvas.storeRows("DEX 300 DEX 285 DEX 270 DEX 255 DEX 240 DEX 225 DEX 210 DEX 180 DEX 150 DEX 120", 2);
        GameCanvas.saveRecord(GameCanvas.joinRows(0), 3);
        GameCanvas.saveRecord(GameCanvas.joinRows(1), 4);
        GameCanvas.saveRecord(GameCanvas.joinRows(2), 5);
        GameCanvas.saveRecord("1", 6);
        GameState.unlockedLevels = 1;
        // Record 7 holds eight campaign fields in the order that keyPressed and run write them:
        // savedUpgradeLevel, points, coins, three flags as 0 or 1, savedMagnetLevel and
        // carriedScore.
        GameCanvas.saveRecord("0 0 0 0 0 0 0 0", 7);
    }

    /**
     * Puts the loading overlay up. It wraps strings[79] once to the screen width less 10, stops
     * the Player without closing it, and sets busy. Code 19 in keyPressed takes the overlay down
     * and resumes the last track. The wrap reads strings, so a language must already be loaded.
     */
    public final void showLoading() {
        GameCanvas.loading = true;
        if (GameCanvas.loadingText == null) {
            GameCanvas.loadingText = Menu.wrap(strings[79], GameCanvas.screenWidth - 10, 1, this.menu.font, this.menu.border);
        }
        GameCanvas.stopMusic(false);
        GameCanvas.busy = true;
    }

    /**
     * Handles a select on the music row. On the options page (state 2) it flips musicOn: on starts
     * track 3 and sets musicIndex 0, off sets musicIndex 3. In the in-game menu (state 3) it steps
     * musicIndex 0, 1, 2, 3 and back to 0, with 3 meaning off. From 2 a press gives 3 and turns
     * music off; the next press gives 4, wraps to 0 and plays track 0.
     */
    private void cycleMusic() {
        if (GameCanvas.inTransition) {
            return;
        }
        GameCanvas.inTransition = true;
        switch (state) {
            case 2: {
                GameCanvas.musicOn = !GameCanvas.musicOn;
                // The text goes to the selected row, which is the music row because this runs on
                // that row's select.
                final int row = this.menu.selectedIndex;
                if (GameCanvas.musicOn) {
                    GameCanvas.playMusic(3);
                    GameCanvas.musicIndex = 0;
                } else {
                    GameCanvas.musicIndex = 3;
                }
                this.menu.setItemText(strings[3] + " " + (GameCanvas.musicOn ? strings[64] : strings[65]), row);
                break;
            }
            case 3: {
                if (++GameCanvas.musicIndex > 3) {
                    GameCanvas.musicIndex = 0;
                    GameCanvas.musicOn = true;
                } else if (GameCanvas.musicIndex > 2) {
                    GameCanvas.musicOn = false;
                } else {
                    GameCanvas.musicOn = true;
                }
                final int row = this.menu.selectedIndex;
                if (GameCanvas.musicOn) GameCanvas.playMusic(GameCanvas.musicIndex);
                this.menu.setItemText(GameCanvas.musicOn ? trackNames[GameCanvas.musicIndex] : strings[3] + " " + strings[65], row);
                break;
            }
        }
        // If the step ends with music off, the Player is stopped, closed and dropped.
        if (!GameCanvas.musicOn) GameCanvas.stopMusic(true);
        // Cleared at the end so that checkPendingAction can act again.
        GameCanvas.inTransition = false;
    }

    /**
     * Flips effectsOn and stores it in record 1 at once as "1" or "0". It then rewrites the
     * selected row as strings[14] followed by strings[64] when on or strings[65] when off.
     */
    private void toggleEffects() {
        GameCanvas.saveRecord((GameCanvas.effectsOn = !GameCanvas.effectsOn) ? "1" : "0", 1);
        this.menu.setItemText(strings[14] + " " + (GameCanvas.effectsOn ? strings[64] : strings[65]), this.menu.selectedIndex);
    }

    /**
     * Step run once per frame. It advances the timers of the current state, inserts a finished
     * name into its table, and updates the game when nothing covers it. Last, it turns a posted
     * requestScreen into a transition on a worker thread. Nothing happens while the loading
     * overlay is up, including the transition, which waits for the resume.
     */
    public final void tick() {
        try {
            if (GameCanvas.loading) return;
            switch (state) {
                case 7: {
                    // Screen 7 waits idleDelay ms, then runs a 1000 ms wipe and writes its percent
                    // to progressCounter: 400 ms in gives 400 * 100 / 1000 = 40. After 1000 ms it
                    // requests screen 1.
                    if (this.animRunning) {
                        if (System.currentTimeMillis() - this.animStart > 1000L) GameCanvas.requestScreen(1);
                        else
                            this.progressCounter = (int) ((System.currentTimeMillis() - this.animStart) * 100L) / 1000;
                    } else if (System.currentTimeMillis() - this.idleStart > GameCanvas.idleDelay) {
                        this.animStart = System.currentTimeMillis();
                        this.animRunning = true;
                    }
                    break;
                }
                case 1: {
                    // blinkOn flips at most once per call, so the blink rate also depends on how
                    // often tick runs.
                    if (System.currentTimeMillis() - this.lastBlinkTime > this.blinkInterval) {
                        this.lastBlinkTime = System.currentTimeMillis();
                        this.blinkOn = !this.blinkOn;
                    }
                    break;
                }
                case 8: {
                    // requestScreen(2) below is turned into a transition at the end of this same
                    // tick, so state leaves 8 before the next call and the insertion does not
                    // repeat.
                    if (this.nameEntry.finished) {
                        // the name entry is only shown for a qualifying result, so a slot is always found
                        switch (GameState.mode) {
                            case 1: {
                                // Easy keeps the lowest scores first, and entries at or below
                                // points are skipped so ties go after them. With 1800, 1920 and
                                // 2040 on top and points 2000, idx stops at 2. Rows 2 to 8 then
                                // move down one, the old row 9 is dropped, and the new name takes
                                // row 2.
                                int idx = 0;
                                while (0 < GameCanvas.scoresEasy.length / 2) {
                                    if (Integer.parseInt(GameCanvas.scoresEasy[idx * 2 + 1]) <= GameState.points) {
                                        ++idx;
                                        continue;
                                    }
                                    // The shift runs from the bottom up, so each row is copied
                                    // before it is overwritten.
                                    for (int p = GameCanvas.scoresEasy.length / 2 - 1; p > idx; --p) {
                                        GameCanvas.scoresEasy[p * 2] = GameCanvas.scoresEasy[2 * (p - 1)];
                                        GameCanvas.scoresEasy[p * 2 + 1] = GameCanvas.scoresEasy[2 * (p - 1) + 1];
                                    }
                                    GameCanvas.scoresEasy[idx * 2] = this.nameEntry.getText();
                                    GameCanvas.scoresEasy[idx * 2 + 1] = String.valueOf(GameState.points);
                                    break;
                                }
                                GameCanvas.requestScreen(2);
                                break;
                            }
                            case 2: {
                                int idx = 0;
                                while (0 < GameCanvas.scoresMedium.length / 2) {
                                    // The medium table runs in descending order, so the scan skips
                                    // entries greater than or equal to coins. Ties go below
                                    // the existing ones.
                                    if (Integer.parseInt(GameCanvas.scoresMedium[idx * 2 + 1]) >= GameState.coins) {
                                        ++idx;
                                        continue;
                                    }
                                    for (int p = GameCanvas.scoresMedium.length / 2 - 1; p > idx; --p) {
                                        GameCanvas.scoresMedium[p * 2] = GameCanvas.scoresMedium[2 * (p - 1)];
                                        GameCanvas.scoresMedium[p * 2 + 1] = GameCanvas.scoresMedium[2 * (p - 1) + 1];
                                    }
                                    GameCanvas.scoresMedium[idx * 2] = this.nameEntry.getText();
                                    GameCanvas.scoresMedium[idx * 2 + 1] = String.valueOf(GameState.coins);
                                    break;
                                }
                                GameCanvas.requestScreen(2);
                                break;
                            }
                            case 3: {
                                int idx = 0;
                                while (0 < GameCanvas.scoresHard.length / 2) {
                                    // Hard keeps the highest points first, like medium, and ties
                                    // go below the existing entries.
                                    if (Integer.parseInt(GameCanvas.scoresHard[idx * 2 + 1]) >= GameState.points) {
                                        ++idx;
                                        continue;
                                    }
                                    for (int p = GameCanvas.scoresHard.length / 2 - 1; p > idx; --p) {
                                        GameCanvas.scoresHard[p * 2] = GameCanvas.scoresHard[2 * (p - 1)];
                                        GameCanvas.scoresHard[p * 2 + 1] = GameCanvas.scoresHard[2 * (p - 1) + 1];
                                    }
                                    GameCanvas.scoresHard[idx * 2] = this.nameEntry.getText();
                                    GameCanvas.scoresHard[idx * 2 + 1] = String.valueOf(GameState.points);
                                    break;
                                }
                                GameCanvas.requestScreen(2);
                                break;
                            }
                        }
                    }
                    break;
                }
                case 3: {
                    // The game only advances while neither the in-game menu nor the hint box
                    // covers it.
                    if (!GameCanvas.inGame && !GameCanvas.showHint) this.game.screen.update();
                    break;
                }
                case 4: {
                    // Steps the dot count 0, 1, 2, 3, 0 every 300 ms for the transition screen.
                    if (System.currentTimeMillis() - this.frameTime > 300L) {
                        ++this.animFrame;
                        if (this.animFrame > 3) this.animFrame = 0;
                        this.frameTime = System.currentTimeMillis();
                    }
                    break;
                }
            }
            // Starts a screen change. lastState keeps the screen being left so run() can release
            // it, and state is forced to 4 so that paint shows the loading view and keyPressed
            // ignores input until run() finishes. targetState holds the target screen, not the
            // old one.
            if (GameCanvas.screenPending) {
                GameCanvas.loadProgress = 0;
                GameCanvas.lastState = GameCanvas.state;
                GameCanvas.state = 4;
                this.targetState = GameCanvas.pendingScreen;
                // Only targets 2 and 3 show the dotted progress screen, so only they restart its
                // dot count and timer.
                if (GameCanvas.pendingScreen == 2 || GameCanvas.pendingScreen == 3) {
                    this.animFrame = 0;
                    this.frameTime = System.currentTimeMillis();
                }
                (this.worker = new Thread(this)).start();
                // A request posted while the worker runs is taken on a later tick with lastState
                // 4, for which run() releases nothing.
                GameCanvas.screenPending = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Wipe for screen 7: fills 21 horizontal strips in colour -1, spaced screenHeight / 20 apart,
     * each progress percent of the spacing tall, so at 100 they join into one cover. With
     * screenHeight 208 the spacing is 10, and at 50 percent each strip is 5 rows. The 21st strip
     * starts at 20 * spacing and covers the rows the rounded-down spacing leaves at the bottom.
     */
    private static void drawBackground(Graphics g, int x, int y, int progress, int col) {
        g.setColor(-1);
        int spacing = GameCanvas.screenHeight / 20;
        int p = 0;
        while (p < 21) {
            g.fillRect(0, p * spacing, GameCanvas.screenWidth, spacing * progress / 100);
            ++p;
        }
    }

    /**
     * Hands the image name to ImageCache.remove. The magnet upgrade calls it on the old images
     * before loading replacements.
     */
    public static void unloadSprite(int id) {
        ImageCache.remove(GameCanvas.imageNames[id]);
    }

    /**
     * Draws the loading overlay when it is up; otherwise draws the screen for state. State 4 draws
     * text and bar only for targets 2 and 3, and unknown states draw nothing. Any exception is
     * printed and the rest of the frame is skipped.
     */
    public final void paint(Graphics g) {
        try {
            if (GameCanvas.loading) {
                g.setFont(GameCanvas.defaultFont);
                // setColor(int) ignores the top byte, so -1 gives white and -16777216 gives black.
                g.setColor(-1);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(-16777216);
                int i = 0;
                while (i < GameCanvas.loadingText.length) {
                    // Each line is centred on centerX, and the lines are stacked one font height
                    // apart, starting at two thirds of loadBarY.
                    g.drawString(GameCanvas.loadingText[i], GameCanvas.centerX - (GameCanvas.defaultFont.stringWidth(GameCanvas.loadingText[i]) >> 1), i * GameCanvas.defaultFont.getHeight() + (GameCanvas.loadBarY << 1) / 3, 0);
                    ++i;
                }
                GameCanvas.frameSprite.setFrame(0);
                GameCanvas.frameSprite.setPosition(1, GameCanvas.screenHeight - GameCanvas.frameSprite.height - 1);
                GameCanvas.frameSprite.paint(g);
                return;
            }
            switch (GameCanvas.state) {
                case 0: {
                    g.setFont(GameCanvas.defaultFont);
                    g.setColor(-1);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(-16777216);
                    int i = 0;
                    while (i < this.lines.length) {
                        // Lines start a third of the way down and are spaced 1.5 font heights:
                        // with a 12-pixel font they are 18 pixels apart.
                        g.drawString(this.lines[i], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight / 3 + i * (GameCanvas.defaultFont.getHeight() * 3 / 2), Graphics.HCENTER | Graphics.TOP);
                        ++i;
                    }
                    // Frames 0 and 1 of the icon strip go to the left and right soft-key positions
                    // that run() computed for this screen.
                    GameCanvas.frameSprite.setFrame(0);
                    GameCanvas.frameSprite.setPosition(this.iconLeftX, this.iconY);
                    GameCanvas.frameSprite.paint(g);
                    GameCanvas.frameSprite.setFrame(1);
                    GameCanvas.frameSprite.setPosition(this.iconRightX, this.iconY);
                    GameCanvas.frameSprite.paint(g);
                    return;
                }
                case 6: {
                    g.setColor(-1);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(-16777216);
                    g.setFont(this.menu.font);
                    int i = 0;
                    while (i < this.lines.length) {
                        g.drawString(this.lines[i], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight / 3 + i * (GameCanvas.defaultFont.getHeight() * 3 / 2), Graphics.HCENTER | Graphics.TOP);
                        ++i;
                    }
                    GameCanvas.frameSprite.setFrame(0);
                    GameCanvas.frameSprite.setPosition(this.iconLeftX, this.iconY);
                    GameCanvas.frameSprite.paint(g);
                    GameCanvas.frameSprite.setFrame(1);
                    GameCanvas.frameSprite.setPosition(this.iconRightX, this.iconY);
                    GameCanvas.frameSprite.paint(g);
                    return;
                }
                case 7: {
                    g.setColor(-1);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    this.introSprite.setFrame(0);
                    // Centred across and placed a third of the spare height down.
                    this.introSprite.setPosition((GameCanvas.screenWidth - this.introSprite.width) >> 1, (GameCanvas.screenHeight - this.introSprite.height) / 3);
                    this.introSprite.paint(g);
                    // The wipe is drawn over the image, so the screen is covered in white as
                    // progressCounter reaches 100.
                    GameCanvas.drawBackground(g, 0, 20, this.progressCounter, -1);
                    return;
                }
                case 1: {
                    g.setFont(GameCanvas.defaultFont);
                    // 16777215 is white as well. The blinking text alternates between black and
                    // white, and white hides it on this background.
                    g.setColor(16777215);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    this.logoSprite.setPosition((GameCanvas.screenWidth - this.logoSprite.width) >> 1, (GameCanvas.screenHeight - this.logoSprite.height) >> 1);
                    this.logoSprite.paint(g);
                    if (this.blinkOn) {
                        g.setColor(-16777216);
                    } else {
                        g.setColor(-1);
                    }
                    int i = 0;
                    while (i < this.lines.length) {
                        // Lines are stacked upward from the bottom edge: with two lines and a
                        // 12-pixel font they sit at screenHeight - 30 and screenHeight - 15.
                        g.drawString(this.lines[i], 5, GameCanvas.screenHeight - (this.lines.length - i) * (GameCanvas.defaultFont.getHeight() + 3), Graphics.LEFT | Graphics.TOP);
                        ++i;
                    }
                    return;
                }
                case 2: {
                    // This local menuTop centres the menu in the space above the bottom bar and
                    // hides the static field of the same name.
                    final int menuTop = (GameCanvas.screenHeight - this.menu.getHeight() - GameScreen.bottomBar.height) >> 1;
                    // Three gradient bands: the whole background, one font-height band at the
                    // title, and one behind the rows below it.
                    GameCanvas.drawGradient(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 26316, 3394815, 30, 30, true);
                    GameCanvas.drawGradient(g, 0, menuTop, GameCanvas.screenWidth, GameCanvas.defaultFont.getHeight(), 16635392, 16704256, 10, 10, true);
                    GameCanvas.drawGradient(g, 0, menuTop + this.menu.getTitleHeight() + GameCanvas.defaultFont.getHeight(), GameCanvas.screenWidth, this.menu.getHeight() - (this.menu.getTitleHeight() + GameCanvas.defaultFont.getHeight() + 1), 16704256, 16742912, 30, 30, true);
                    GameScreen.bottomBar.paint(g);
                    this.menu.setPosition(0, menuTop);
                    this.menu.paint(g);
                    // The left icon is left out on exactly the single-text pages, the same
                    // subStates that showScreen builds with style 4.
                    switch (this.subState) {
                        case 23:
                        case 27:
                        case 28:
                        case 29:
                        case 32:
                        case 33:
                        case 34: {
                            break;
                        }
                        default: {
                            GameCanvas.frameSprite.setFrame(0);
                            GameCanvas.frameSprite.setPosition(this.iconLeftX, this.iconY);
                            GameCanvas.frameSprite.paint(g);
                            break;
                        }
                    }
                    // The root page 20 has no right icon. Elsewhere the right icon is frame 1
                    // while a confirmation is open and frame 2 otherwise.
                    if (this.subState != 20) {
                        GameCanvas.frameSprite.setFrame(this.inSubMenu ? 1 : 2);
                        GameCanvas.frameSprite.setPosition(this.iconRightX, this.iconY);
                        GameCanvas.frameSprite.paint(g);
                    }
                    if (this.inSubMenu) MenuScreen.drawHint(g, this.lines);
                    return;
                }
                case 3: {
                    if (GameCanvas.inGame) {
                        // The game under the menu is updated and painted only once each time the
                        // menu opens; later frames repaint just the menu over that image.
                        if (this.pendingRefresh) {
                            this.game.screen.update();
                            this.game.screen.paint(g);
                            this.pendingRefresh = false;
                        }
                        g.setFont(GameCanvas.defaultFont);
                        final int menuY = (GameCanvas.screenHeight - GameScreen.bottomBar.height - this.menu.getHeight()) >> 1;
                        g.setColor(16706560);
                        // The backdrop covers the menu rows, with black lines one pixel above and
                        // one below them.
                        g.fillRect((GameCanvas.screenWidth - this.menu.getWidth()) >> 1, menuY - 1, this.menu.getWidth(), this.menu.items.length * this.menu.rowHeight + 2);
                        g.setColor(-16777216);
                        g.drawLine(0, menuY - 2, this.menu.getWidth(), menuY - 2);
                        g.drawLine(0, menuY + this.menu.items.length * this.menu.rowHeight + 1, this.menu.getWidth(), menuY + this.menu.items.length * this.menu.rowHeight + 1);
                        // The gradient band sits just below the rows and is as tall as the title.
                        final int bandY = menuY + this.menu.getTitleHeight() + this.menu.items.length * this.menu.rowHeight;
                        GameCanvas.drawGradient(g, (GameCanvas.screenWidth - this.menu.getWidth()) >> 1, bandY - 1, this.menu.getWidth(), this.menu.getTitleHeight() + 1, 16635392, 16742912, 10, 10, true);
                        this.menu.setPosition((GameCanvas.screenWidth - this.menu.getWidth()) >> 1, (GameCanvas.screenHeight - GameScreen.bottomBar.height - this.menu.getHeight()) >> 1);
                        this.menu.paint(g);
                        return;
                    }
                    this.game.screen.paint(g);
                    if (GameCanvas.showHint) {
                        // Hint box half the screen wide and three font heights tall, centred, with
                        // strings[78] in its middle.
                        GameCanvas.drawGradientBordered(g, GameCanvas.screenWidth >> 2, (GameCanvas.screenHeight - 3 * GameCanvas.defaultFont.getHeight()) >> 1, GameCanvas.screenWidth >> 1, 3 * GameCanvas.defaultFont.getHeight(), 16635392, 16742912, 10, 10, true, false);
                        g.setColor(-16777216);
                        g.drawString(GameCanvas.strings[78], GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight - GameCanvas.defaultFont.getHeight()) >> 1, Graphics.HCENTER | Graphics.TOP);
                    }
                    return;
                }
                case 4: {
                    // Only targets 2 and 3 get the dotted text and the bar; other transitions draw
                    // nothing in this state.
                    switch (this.targetState) {
                        case 2:
                        case 3: {
                            g.setColor(-1);
                            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            g.setFont(GameCanvas.defaultFont);
                            g.setColor(-16777216);
                            final int dotW = GameCanvas.defaultFont.stringWidth(".");
                            // The text is placed using the width with all three dots, so it does
                            // not move as dots appear.
                            final int totalW = GameCanvas.defaultFont.stringWidth(GameCanvas.strings[78] + "...");
                            final int preW = GameCanvas.defaultFont.stringWidth(GameCanvas.strings[78]);
                            final int sx = (GameCanvas.screenWidth - totalW) / 2;
                            g.drawString(GameCanvas.strings[78], sx, GameCanvas.loadBarY - GameCanvas.defaultFont.getHeight() - 2, 0);
                            final int dotsX = sx + preW;
                            int d = 0;
                            while (d < this.animFrame) {
                                g.drawString(".", dotsX + d * dotW, GameCanvas.loadBarY - GameCanvas.defaultFont.getHeight() - 2, 0);
                                ++d;
                            }
                            // The bar is two thirds of the width and a sixteenth of the height.
                            // The fill is (loadBarW - 3) * loadProgress / 100: a 117-pixel bar at
                            // 90 percent gets 102 pixels.
                            final int loadBarW = 2 * GameCanvas.screenWidth / 3;
                            final int loadBarH = GameCanvas.screenHeight / 16;
                            final int loadBarX = (GameCanvas.screenWidth - loadBarW) / 2;
                            g.setColor(-16777216);
                            g.drawRect(loadBarX, GameCanvas.loadBarY, loadBarW, loadBarH);
                            g.setColor(Menu.barColor);
                            g.fillRect(loadBarX + 2, GameCanvas.loadBarY + 2, (loadBarW - 3) * GameCanvas.loadProgress / 100, loadBarH - 3);
                            break;
                        }
                    }
                    return;
                }
                case 5: {
                    g.setColor(-1);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // The language list can run before any strings exist, so it draws only bands,
                    // the bottom bar, the menu and the left icon.
                    final int menuY = (GameCanvas.screenHeight - GameScreen.bottomBar.height - this.menu.getHeight()) >> 1;
                    GameCanvas.drawGradient(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 26316, 3394815, 30, 30, true);
                    GameCanvas.drawGradient(g, 0, menuY - GameCanvas.defaultFont.getHeight() / 2, GameCanvas.screenWidth, this.menu.getTitleHeight() + GameCanvas.defaultFont.getHeight(), 16704256, 16742912, 30, 30, true);
                    GameScreen.bottomBar.paint(g);
                    this.menu.setPosition(0, menuY);
                    this.menu.paint(g);
                    GameCanvas.frameSprite.setFrame(0);
                    GameCanvas.frameSprite.setPosition(this.iconLeftX, this.iconY);
                    GameCanvas.frameSprite.paint(g);
                    return;
                }
                case 8: {
                    GameCanvas.drawGradient(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 26316, 3394815, 30, 30, true);
                    // Title band starting at the fixed top offset, tall enough for the lines plus
                    // one more row of the entry font.
                    GameCanvas.drawGradient(g, 0, GameCanvas.menuTop, GameCanvas.screenWidth, this.nameEntry.font.height * (this.lines.length + 1), 16635392, 16704256, 10, 10, true);
                    int n = 0;
                    while (n < this.lines.length) {
                        GameScreen.drawText(g, this.lines[n], GameCanvas.screenWidth >> 1, GameCanvas.menuTop + this.nameEntry.font.height / 2 + n * this.nameEntry.font.height, this.nameEntry.font, 1, -1);
                        ++n;
                    }
                    // The entry box is centred in the space between menuTop and the bottom bar,
                    // with 5 pixels of margin above and below.
                    final int boxY = GameCanvas.menuTop + (GameCanvas.screenHeight - GameCanvas.menuTop - GameScreen.bottomBar.height - this.nameEntry.getHeight() - 10) / 2;
                    GameCanvas.drawGradient(g, 0, boxY, GameCanvas.screenWidth, this.nameEntry.getHeight() + 10, 16704256, 16742912, 30, 30, true);
                    // Subtraction binds tighter than the shift, so x is (screenWidth - width) / 2.
                    this.nameEntry.paint(g, GameCanvas.screenWidth - this.nameEntry.getWidth() >> 1, boxY + 5);
                    return;
                }
                default: {
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Routes one key code by screen. The overlay, transition state 4, name entry, screen 1 and an
     * active level player are handled first. The rest goes through the switch on code. Codes 15,
     * and 50 outside play, break out to the last switch, which moves up. Codes 54, 56 and 52 fall
     * through into 16, 17 and 18 when their own condition fails. Any exception is rethrown as a
     * RuntimeException without its cause.
     */
    public final void keyPressed(int code) {
        try {
            // While the overlay is up, only code 19 acts. It halts game movement, asks for one
            // repaint behind the menu, replays the last track on the menu or in the game if music
            // is on, and drops the wrapped text.
            if (GameCanvas.loading && code == 19) {
                if (this.game != null && this.game.screen != null) {
                    this.game.screen.stopMovement();
                    this.pendingRefresh = true;
                }
                if (GameCanvas.musicOn && (GameCanvas.state == 2 || GameCanvas.state == 3)) {
                    GameCanvas.playMusic(-1);
                }
                GameCanvas.busy = false;
                GameCanvas.loading = false;
                GameCanvas.loadingText = null;
                return;
            }
            // Input is ignored while the worker builds the next screen.
            if (GameCanvas.state == 4) {
                return;
            }
            if (GameCanvas.state == 8) {
                this.nameEntry.handleKey(code);
                return;
            }
            // Any nonzero code leaves screen 1. showScreen(20) fills the root page before the
            // transition, and run() builds it again for target 2.
            if (GameCanvas.state == 1 && code != 0) {
                this.showScreen(20);
                GameCanvas.requestScreen(2);
                return;
            }
            // While the level player runs and is not halted, and neither the in-game menu nor the
            // shop is open, any key except 15, 50, 19, 21 and 53 advances it. In mode 1 it steps
            // the sequence; in other modes it switches the player off. If input is not ready or the
            // tutorial is at step 4, the key is fed to the input as 17 instead.
            if (GameCanvas.state == 3 && !GameCanvas.inGame && !this.game.screen.finished && this.game.screen.levelPlayer.playing && !this.game.screen.levelPlayer.paused && code != 15 && code != 50 && code != 19 && code != 21 && code != 53) {
                if (this.game.screen.levelPlayer.messageBox.ready && this.game.screen.levelPlayer.stepIndex() != 4) {
                    switch (GameState.mode) {
                        case 1: {
                            this.game.screen.advanceSequence();
                            break;
                        }
                        default: {
                            this.game.screen.levelPlayer.playing = false;
                            break;
                        }
                    }
                } else {
                    this.game.screen.levelPlayer.messageBox.handleKey(17);
                }
                // Movement is halted after every key that reached the level player here.
                this.game.screen.stopMovement();
                return;
            }
            switch (code) {
                // Code 11 steps back one page in state 2, reselecting the row that led to the page
                // being left where one is given. In state 6 it goes back to the menu.
                case 11: {
                    switch (GameCanvas.state) {
                        case 2: {
                            switch (this.subState) {
                                case 21: {
                                    this.showScreen(20);
                                    return;
                                }
                                case 22: {
                                    this.showScreen(20);
                                    this.menu.select(3);
                                    return;
                                }
                                case 23: {
                                    this.showScreen(20);
                                    this.menu.select(4);
                                    return;
                                }
                                case 24: {
                                    // While a confirmation is open, back only closes it and stays
                                    // on the page.
                                    if (this.inSubMenu) {
                                        this.inSubMenu = false;
                                        return;
                                    }
                                    this.showScreen(20);
                                    this.menu.select(2);
                                    return;
                                }
                                case 25: {
                                    this.showScreen(24);
                                    this.menu.select(2);
                                    return;
                                }
                                case 26: {
                                    this.showScreen(31);
                                    return;
                                }
                                case 27: {
                                    this.showScreen(22);
                                    this.menu.select(0);
                                    return;
                                }
                                case 28: {
                                    this.showScreen(22);
                                    this.menu.select(1);
                                    return;
                                }
                                case 29: {
                                    this.showScreen(22);
                                    this.menu.select(2);
                                    return;
                                }
                                case 30: {
                                    this.showScreen(20);
                                    this.menu.select(1);
                                    return;
                                }
                                case 31: {
                                    if (this.inSubMenu) {
                                        this.inSubMenu = false;
                                        return;
                                    }
                                    this.showScreen(21);
                                    return;
                                }
                                case 32: {
                                    this.showScreen(30);
                                    return;
                                }
                                case 33: {
                                    this.showScreen(30);
                                    this.menu.select(1);
                                    return;
                                }
                                case 34: {
                                    this.showScreen(30);
                                    this.menu.select(2);
                                    return;
                                }
                                case 35: {
                                    this.showScreen(21);
                                    this.menu.select(1);
                                    return;
                                }
                                case 36: {
                                    this.showScreen(21);
                                    this.menu.select(2);
                                    return;
                                }
                                default: {
                                    return;
                                }
                            }
                        }
                        case 6: {
                            this.showScreen(20);
                            GameCanvas.requestScreen(2);
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                // Falls to the last switch, which moves selections up.
                case 15: {
                    break;
                }
                case 54: {
                    // In the game view, code 54 sends 15 with plain arrows and alternate targets;
                    // elsewhere it falls into case 16.
                    if (GameCanvas.state == 3 && !GameCanvas.inGame) {
                        if (this.game.screen.levelPlayer.playing) {
                            final int level = GameState.level;
                        }
                        this.game.screen.useAltArrows = false;
                        this.game.screen.alternateTargets = true;
                        this.game.screen.onKeyPressed(15);
                        return;
                    }
                }
                // In the game view, codes 16 and 18 send themselves with useAltArrows set;
                // alternateTargets is set only while the level player runs on level 1.
                case 16: {
                    switch (GameCanvas.state) {
                        case 2: {
                            return;
                        }
                        case 3: {
                            if (!GameCanvas.inGame) {
                                if (this.game.screen.levelPlayer.playing && GameState.level == 1) {
                                    this.game.screen.useAltArrows = true;
                                    this.game.screen.alternateTargets = true;
                                } else {
                                    this.game.screen.useAltArrows = true;
                                    this.game.screen.alternateTargets = false;
                                }
                                this.game.screen.onKeyPressed(16);
                            }
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                case 56: {
                    // During play code 56 is swallowed; otherwise it falls into case 17.
                    if (GameCanvas.state == 3 && !GameCanvas.inGame && !this.game.screen.finished) {
                        return;
                    }
                }
                // Code 17 moves down: in the menus unless a confirmation is open, in the shop
                // unless its hint shows, in the results popup and the game, or in the in-game
                // menu.
                case 17: {
                    switch (GameCanvas.state) {
                        case 2:
                        case 5: {
                            if (!this.inSubMenu) {
                                this.menu.handleKey(17);
                                return;
                            }
                            return;
                        }
                        case 3: {
                            if (this.game.screen.finished) {
                                if (!this.game.screen.shop.showHint) {
                                    this.game.screen.shop.moveDown();
                                    return;
                                }
                                return;
                            }
                            if (!GameCanvas.inGame) {
                                if (this.game.screen.state == 3 && this.game.screen.showPopup) {
                                    this.game.screen.popup.handleKey(17);
                                }
                                this.game.screen.onKeyPressed(17);
                                return;
                            }
                            if (GameCanvas.inGame) {
                                this.menu.handleKey(17);
                            }
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                case 52: {
                    // Like 54 but sending 17; outside the game view it falls into case 18.
                    if (GameCanvas.state == 3 && !GameCanvas.inGame) {
                        if (this.game.screen.levelPlayer.playing) {
                            final int level = GameState.level;
                        }
                        this.game.screen.useAltArrows = false;
                        this.game.screen.alternateTargets = true;
                        this.game.screen.onKeyPressed(17);
                        return;
                    }
                }
                case 18: {
                    switch (GameCanvas.state) {
                        case 2: {
                            return;
                        }
                        case 3: {
                            if (!GameCanvas.inGame) {
                                if (this.game.screen.levelPlayer.playing && GameState.level == 1) {
                                    this.game.screen.useAltArrows = true;
                                    this.game.screen.alternateTargets = true;
                                } else {
                                    this.game.screen.useAltArrows = true;
                                    this.game.screen.alternateTargets = false;
                                }
                                this.game.screen.onKeyPressed(18);
                            }
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                case 19:
                case 21:
                case 53: {
                    switch (GameCanvas.state) {
                        // Screen 0 sets music: select turns it on and code 20 turns it off, and
                        // both then go to screen 7.
                        case 0: {
                            GameCanvas.musicOn = true;
                            GameCanvas.requestScreen(7);
                            return;
                        }
                        case 2: {
                            switch (this.subState) {
                                case 20: {
                                    // Root rows: 0 opens page 21, 1 page 30, 2 the options page
                                    // 24, 3 page 22, 4 page 23, and 5 requests the prompt screen
                                    // 6.
                                    switch (this.menu.selectedIndex) {
                                        case 0: {
                                            this.showScreen(21);
                                            return;
                                        }
                                        case 1: {
                                            this.showScreen(30);
                                            return;
                                        }
                                        case 2: {
                                            this.showScreen(24);
                                            return;
                                        }
                                        case 3: {
                                            this.showScreen(22);
                                            return;
                                        }
                                        case 4: {
                                            this.showScreen(23);
                                            return;
                                        }
                                        case 5: {
                                            GameCanvas.requestScreen(6);
                                            return;
                                        }
                                        default: {
                                            return;
                                        }
                                    }
                                }
                                case 21: {
                                    // Locked rows do nothing; showScreen(21) locks rows 1 and 2 by
                                    // unlockedLevels.
                                    if (this.menu.enabled[this.menu.selectedIndex]) {
                                        switch (this.menu.selectedIndex) {
                                            case 0: {
                                                this.showScreen(31);
                                                return;
                                            }
                                            case 1: {
                                                this.showScreen(35);
                                                return;
                                            }
                                            case 2: {
                                                this.showScreen(36);
                                                return;
                                            }
                                            default: {
                                                return;
                                            }
                                        }
                                    }
                                    return;
                                }
                                case 22: {
                                    switch (this.menu.selectedIndex) {
                                        case 0: {
                                            this.showScreen(27);
                                            return;
                                        }
                                        case 1: {
                                            this.showScreen(28);
                                            return;
                                        }
                                        case 2: {
                                            this.showScreen(29);
                                            return;
                                        }
                                        default: {
                                            return;
                                        }
                                    }
                                }
                                case 24: {
                                    // The second select on the last options row confirms, resets
                                    // tables and progress through initDefaults, and puts the
                                    // selection back on row 0.
                                    if (this.inSubMenu) {
                                        this.initDefaults();
                                        this.menu.select(0);
                                        this.inSubMenu = false;
                                        return;
                                    }
                                    switch (this.menu.selectedIndex) {
                                        case 0: {
                                            this.cycleMusic();
                                            return;
                                        }
                                        case 1: {
                                            this.toggleEffects();
                                            return;
                                        }
                                        case 2: {
                                            this.showScreen(25);
                                            return;
                                        }
                                        case 3: {
                                            this.inSubMenu = true;
                                            return;
                                        }
                                        default: {
                                            return;
                                        }
                                    }
                                }
                                case 25: {
                                    if (this.menu.enabled[this.menu.selectedIndex]) {
                                        // The row is turned into an id through langNames and
                                        // langIdByName. setLanguage then reloads all text, and the
                                        // options page is rebuilt in the new language with the
                                        // language row selected.
                                        this.setLanguage((Integer) this.langIdByName.get(this.langNames.elementAt(this.menu.selectedIndex).toString()));
                                        this.showScreen(24);
                                        this.menu.select(2);
                                        return;
                                    }
                                    return;
                                }
                                case 26: {
                                    if (this.menu.enabled[this.menu.selectedIndex]) {
                                        // Row n of the level list starts mode 1 at level n + 1.
                                        this.game = new GameState(1, this.menu.selectedIndex + 1, false);
                                        GameCanvas.requestScreen(3);
                                        return;
                                    }
                                    return;
                                }
                                case 30: {
                                    switch (this.menu.selectedIndex) {
                                        case 0: {
                                            this.showScreen(32);
                                            return;
                                        }
                                        case 1: {
                                            this.showScreen(33);
                                            return;
                                        }
                                        case 2: {
                                            this.showScreen(34);
                                            return;
                                        }
                                        default: {
                                            return;
                                        }
                                    }
                                }
                                case 31: {
                                    switch (this.menu.selectedIndex) {
                                        case 0: {
                                            if (this.menu.enabled[this.menu.selectedIndex]) {
                                                this.showScreen(26);
                                                return;
                                            }
                                            return;
                                        }
                                        case 1: {
                                            // Row 1 asks for confirmation only while row 0 is
                                            // open; with row 0 locked it starts at once with
                                            // GameState(1, 1, true).
                                            if (!this.inSubMenu && this.menu.enabled[0]) {
                                                this.inSubMenu = true;
                                                return;
                                            }
                                            this.inSubMenu = false;
                                            this.game = new GameState(1, 1, true);
                                            GameCanvas.requestScreen(3);
                                            return;
                                        }
                                        default: {
                                            return;
                                        }
                                    }
                                }
                                case 35: {
                                    // Modes 2 and 3 start at the chosen row plus one.
                                    this.game = new GameState(2, this.menu.selectedIndex + 1, false);
                                    GameCanvas.requestScreen(3);
                                    return;
                                }
                                case 36: {
                                    this.game = new GameState(3, this.menu.selectedIndex + 1, false);
                                    GameCanvas.requestScreen(3);
                                    return;
                                }
                                default: {
                                    return;
                                }
                            }
                        }
                        case 3: {
                            // In-game menu page 40, rows 0 to 6, used only while the game is not
                            // finished.
                            if (GameCanvas.inGame && !this.game.screen.finished) {
                                switch (this.menu.selectedIndex) {
                                    case 0: {
                                        // Row 0 closes the menu and sets dirty.
                                        GameCanvas.inGame = !GameCanvas.inGame;
                                        GameCanvas.dirty = true;
                                        return;
                                    }
                                    case 1: {
                                        // Row 1, when enabled, opens the shop. returnToMenu is
                                        // cleared, so leaving the shop brings this menu back.
                                        if (this.menu.enabled[1]) {
                                            this.game.screen.finished = true;
                                            this.game.screen.state = 2;
                                            GameCanvas.inGame = false;
                                            this.returnToMenu = false;
                                            this.game.screen.shop.reset();
                                            return;
                                        }
                                        return;
                                    }
                                    case 2: {
                                        // Row 2 restarts the level. In mode 1 it first adds 90
                                        // minus elapsedTime to points and saves record 7: 30
                                        // elapsed adds 60, 100 elapsed takes 10 away.
                                        if (GameState.mode == 1) {
                                            GameState.points = GameState.points + 90 - this.game.screen.elapsedTime;
                                            GameCanvas.saveRecord(GameState.savedUpgradeLevel + " " + GameState.points + " " + GameState.coins + " " + (GameState.savedRefillEnergy ? 1 : 0) + " " + (GameState.savedWarningShown ? 1 : 0) + " " + (GameState.savedSequenceStarted ? 1 : 0) + " " + GameState.savedMagnetLevel + " " + GameState.carriedScore, 7);
                                        }
                                        this.game.screen.startLevel(GameState.level);
                                        this.game.reload();
                                        return;
                                    }
                                    case 3: {
                                        this.cycleMusic();
                                        return;
                                    }
                                    case 4: {
                                        this.toggleEffects();
                                        return;
                                    }
                                    // Rows 5 and 6 both go back to the main menu; the root page is
                                    // filled now and again by run().
                                    case 5: {
                                        GameCanvas.requestScreen(2);
                                        this.showScreen(20);
                                        return;
                                    }
                                    case 6: {
                                        GameCanvas.requestScreen(2);
                                        this.showScreen(20);
                                        return;
                                    }
                                    default: {
                                        return;
                                    }
                                }
                            }
                            // In the shop, the first select sets the shop mode from what the
                            // selected item costs. With the hint showing, a second select buys the
                            // item unless the mode is 2.
                            if (this.game.screen.finished) {
                                if (!this.game.screen.shop.showHint) {
                                    switch (this.game.screen.shop.selectedIndex) {
                                        case 0: {
                                            // The first press only sets the shop mode: 1
                                            // when the score covers the next level, 2 when it does
                                            // not, and 3 once level 5 is reached. Upgrade level n
                                            // + 1 costs 500 * (n + 1), so going from 2 to 3 needs
                                            // 1500.
                                            if (GameState.upgradeLevel < 5) {
                                                if (this.game.screen.score >= 500 * (GameState.upgradeLevel + 1)) {
                                                    this.game.screen.shop.setMode(1);
                                                    return;
                                                }
                                                this.game.screen.shop.setMode(2);
                                                return;
                                            }
                                            this.game.screen.shop.setMode(3);
                                            return;
                                        }
                                        case 1: {
                                            // The magnet follows the same price rule as row 0:
                                            // level n + 1 costs 500 * (n + 1).
                                            if (GameState.magnetLevel < 5) {
                                                if (this.game.screen.score >= 500 * (GameState.magnetLevel + 1)) {
                                                    this.game.screen.shop.setMode(1);
                                                    return;
                                                }
                                                this.game.screen.shop.setMode(2);
                                                return;
                                            }
                                            this.game.screen.shop.setMode(3);
                                            return;
                                        }
                                        case 2:
                                        case 3:
                                        case 4:
                                        case 5:
                                        case 6: {
                                            // Items 2 to 6 cost 1000 each and item 7 costs 5000.
                                            if (this.game.screen.score >= 1000) {
                                                this.game.screen.shop.setMode(1);
                                                return;
                                            }
                                            this.game.screen.shop.setMode(2);
                                            return;
                                        }
                                        case 7: {
                                            if (this.game.screen.score >= 5000) {
                                                this.game.screen.shop.setMode(1);
                                                return;
                                            }
                                            this.game.screen.shop.setMode(2);
                                            return;
                                        }
                                        default: {
                                            return;
                                        }
                                    }
                                }
                                // In mode 2 the score is short, so this select does nothing; code
                                // 20 closes the hint.
                                if (this.game.screen.shop.mode != 2) {
                                    switch (this.game.screen.shop.selectedIndex) {
                                        case 0: {
                                            if (GameState.upgradeLevel < 5) {
                                                // The level is raised before the cost is taken, so
                                                // 500 * upgradeLevel is the price of the new level.
                                                // At level 5 nothing is bought.
                                                GameState.upgradeLevel++;
                                                this.game.screen.score -= 500 * GameState.upgradeLevel;
                                                this.game.screen.shop.updateItem(0);
                                            }
                                            break;
                                        }
                                        case 1: {
                                            if (GameState.magnetLevel < 5) {
                                                GameState.magnetLevel++;
                                                this.game.screen.shop.updateItem(1);
                                                this.game.screen.score -= 500 * GameState.magnetLevel;
                                            }
                                            // Magnet levels 1 and 3 swap the ring, player and aim
                                            // images for the next set, and at 3 also load the
                                            // centre image, unloading the old images first. Other
                                            // levels keep the current images. Each branch reloads
                                            // the game and clears the hint itself.
                                            switch (GameState.magnetLevel) {
                                                case 1: {
                                                    GameCanvas.unloadSprite(52);
                                                    GameCanvas.unloadSprite(45);
                                                    GameScreen.ringSprite = null;
                                                    GameScreen.playerSprite = null;
                                                    GameScreen.aimSprite = null;
                                                    // ringSprite and playerSprite are two sprites built
                                                    // from the same image.
                                                    GameScreen.ringSprite = GameCanvas.loadSprite(51);
                                                    GameScreen.playerSprite = GameCanvas.loadSprite(51);
                                                    GameScreen.aimSprite = GameCanvas.loadSprite(44);
                                                    this.game.screen.refreshSprites();
                                                    this.game.reload();
                                                    this.game.screen.shop.showHint = false;
                                                    return;
                                                }
                                                case 3: {
                                                    GameCanvas.unloadSprite(51);
                                                    GameCanvas.unloadSprite(44);
                                                    GameCanvas.unloadSprite(48);
                                                    GameScreen.ringSprite = null;
                                                    GameScreen.playerSprite = null;
                                                    GameScreen.aimSprite = null;
                                                    GameScreen.ringSprite = GameCanvas.loadSprite(50);
                                                    GameScreen.playerSprite = GameCanvas.loadSprite(50);
                                                    GameScreen.aimSprite = GameCanvas.loadSprite(43);
                                                    GameScreen.centerSprite = GameCanvas.loadSprite(33);
                                                    this.game.screen.refreshSprites();
                                                    this.game.reload();
                                                    this.game.screen.shop.showHint = false;
                                                    return;
                                                }
                                                default: {
                                                    this.game.reload();
                                                    this.game.screen.shop.showHint = false;
                                                    return;
                                                }
                                            }
                                        }
                                        // Items 2 to 7 pass event codes 15, 17, 18, 19, 16 and 14
                                        // to onEvent and subtract their price.
                                        case 2: {
                                            this.game.screen.onEvent(15);
                                            this.game.screen.score -= 1000;
                                            break;
                                        }
                                        case 3: {
                                            this.game.screen.onEvent(17);
                                            this.game.screen.score -= 1000;
                                            break;
                                        }
                                        case 4: {
                                            this.game.screen.onEvent(18);
                                            this.game.screen.score -= 1000;
                                            break;
                                        }
                                        case 5: {
                                            this.game.screen.onEvent(19);
                                            this.game.screen.score -= 1000;
                                            break;
                                        }
                                        case 6: {
                                            this.game.screen.onEvent(16);
                                            this.game.screen.score -= 1000;
                                            break;
                                        }
                                        case 7: {
                                            this.game.screen.onEvent(14);
                                            this.game.screen.score -= 5000;
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    this.game.reload();
                                    this.game.screen.shop.showHint = false;
                                    return;
                                }
                                return;
                            }
                            // Results screen. Mode 1 moves on to screen 3 up to level 40. After
                            // that, and in modes 2 and 3, a result that beats the last table row
                            // goes to name entry (8), otherwise to the menu. Easy compares lower
                            // points, medium higher coins and hard higher points, matching each
                            // table's order.
                            if (this.game.screen.state == 3 && this.game.screen.showResults) {
                                switch (GameState.mode) {
                                    case 1: {
                                        if (GameState.level <= 40) {
                                            GameCanvas.requestScreen(3);
                                            return;
                                        }
                                        if (GameState.points < Integer.parseInt(GameCanvas.scoresEasy[GameCanvas.scoresEasy.length - 1])) {
                                            GameCanvas.requestScreen(8);
                                            return;
                                        }
                                        GameCanvas.requestScreen(2);
                                        return;
                                    }
                                    case 2: {
                                        if (GameState.coins > Integer.parseInt(GameCanvas.scoresMedium[GameCanvas.scoresMedium.length - 1])) {
                                            GameCanvas.requestScreen(8);
                                            return;
                                        }
                                        GameCanvas.requestScreen(2);
                                        return;
                                    }
                                    case 3: {
                                        if (GameState.points > Integer.parseInt(GameCanvas.scoresHard[GameCanvas.scoresHard.length - 1])) {
                                            GameCanvas.requestScreen(8);
                                            return;
                                        }
                                        GameCanvas.requestScreen(2);
                                        return;
                                    }
                                    default: {
                                        return;
                                    }
                                }
                            }
                            if (this.game.screen.state == 3) {
                                if (this.game.screen.showPopup) {
                                    // The first select closes the popup and replaces the message
                                    // with strings[94], with "[NR]" set to the level number; later
                                    // selects call tallyBonus.
                                    this.game.screen.messageLines = Menu.wrap(Menu.replace(GameCanvas.strings[94], "[NR]", String.valueOf(GameState.level)), GameCanvas.screenWidth - 10, 2, GameCanvas.defaultFont, GameScreen.font);
                                    this.game.screen.showPopup = false;
                                    return;
                                }
                                this.game.screen.tallyBonus();
                                return;
                            }
                            // While the level player runs and is not halted, select steps its
                            // sequence in mode 1 and stops it in other modes.
                            if (this.game.screen.levelPlayer.playing && !this.game.screen.levelPlayer.paused) {
                                switch (GameState.mode) {
                                    case 1: {
                                        this.game.screen.advanceSequence();
                                        return;
                                    }
                                    default: {
                                        this.game.screen.levelPlayer.playing = false;
                                        return;
                                    }
                                }
                            }
                            // Key 19 opens the in-game menu. The pause-menu row 1 is unlocked only
                            // while the level is not won, timed out, crashing or out of energy and the
                            // level player is not halted.
                            if (code == 19 && this.game.screen.state != 3) {
                                this.pendingRefresh = true;
                                GameCanvas.inGame = !GameCanvas.inGame;
                                this.menu.select(0);
                                this.menu.setItemText(GameCanvas.musicOn ? GameCanvas.trackNames[GameCanvas.musicIndex] : GameCanvas.strings[3] + " " + GameCanvas.strings[65], 3);
                                if (!this.game.screen.banner.done && !this.game.screen.banner.timeOutShown && !this.game.screen.banner.locked && !this.game.screen.banner.energyOutShown && !this.game.screen.levelPlayer.paused)
                                    this.menu.unlock(1);
                                else this.menu.lock(1);
                                GameCanvas.dirty = false;
                            }
                            return;
                        }
                        // First-launch language choice: loads the language and writes records 0, 1
                        // and 2 in that order, then initDefaults writes 3 to 7. Each appended
                        // record therefore lands on the id that saveRecord and loadRecord expect.
                        case 5: {
                            if (this.menu.enabled[this.menu.selectedIndex]) {
                                this.setLanguage((Integer) this.langIdByName.get(this.langNames.elementAt(this.menu.selectedIndex).toString()));
                                GameCanvas.saveRecord(String.valueOf(1), 1);
                                GameCanvas.effectsOn = true;
                                GameCanvas.saveRecord(String.valueOf(1), 2);
                                this.initDefaults();
                                GameCanvas.requestScreen(0);
                                return;
                            }
                            return;
                        }
                        case 6: {
                            // Select on the prompt screen 6 sets Flags.exitRequested.
                            Flags.exitRequested = true;
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                // On menu pages code 20 mirrors code 11. It also turns music off on screen 0,
                // leaves or opens the shop in the game view, and cancels screen 6.
                case 20: {
                    switch (GameCanvas.state) {
                        case 0: {
                            GameCanvas.musicOn = false;
                            GameCanvas.musicIndex = 3;
                            GameCanvas.requestScreen(7);
                            return;
                        }
                        case 2: {
                            switch (this.subState) {
                                case 20: {
                                    return;
                                }
                                case 21: {
                                    this.showScreen(20);
                                    return;
                                }
                                case 22: {
                                    this.showScreen(20);
                                    this.menu.select(3);
                                    return;
                                }
                                case 23: {
                                    this.showScreen(20);
                                    this.menu.select(4);
                                    return;
                                }
                                case 24: {
                                    if (this.inSubMenu) {
                                        this.inSubMenu = false;
                                        return;
                                    }
                                    this.showScreen(20);
                                    this.menu.select(2);
                                    return;
                                }
                                case 25: {
                                    this.showScreen(24);
                                    this.menu.select(2);
                                    return;
                                }
                                case 26: {
                                    this.showScreen(31);
                                    return;
                                }
                                case 27: {
                                    this.showScreen(22);
                                    return;
                                }
                                case 28: {
                                    this.showScreen(22);
                                    this.menu.select(1);
                                    return;
                                }
                                case 29: {
                                    this.showScreen(22);
                                    this.menu.select(2);
                                    return;
                                }
                                case 30: {
                                    this.showScreen(20);
                                    this.menu.select(1);
                                    return;
                                }
                                case 31: {
                                    if (this.inSubMenu) {
                                        this.inSubMenu = false;
                                        return;
                                    }
                                    this.showScreen(21);
                                    return;
                                }
                                case 32: {
                                    this.showScreen(30);
                                    return;
                                }
                                case 33: {
                                    this.showScreen(30);
                                    this.menu.select(1);
                                    return;
                                }
                                case 34: {
                                    this.showScreen(30);
                                    this.menu.select(2);
                                    return;
                                }
                                case 35: {
                                    this.showScreen(21);
                                    this.menu.select(1);
                                    return;
                                }
                                case 36: {
                                    this.showScreen(21);
                                    this.menu.select(2);
                                    return;
                                }
                                default: {
                                    return;
                                }
                            }
                        }
                        case 3: {
                            // Leaving the shop reloads sprites and state, sets the game back to
                            // state 1 with a repaint, and returns to play or to the in-game menu
                            // according to returnToMenu. If the hint is showing, this press only
                            // closes the hint.
                            if (this.game.screen.finished) {
                                if (!this.game.screen.shop.showHint) {
                                    this.game.screen.refreshSprites();
                                    this.game.reload();
                                    this.game.screen.finished = false;
                                    this.game.screen.state = 1;
                                    this.game.screen.repaintDue = true;
                                    this.pendingRefresh = true;
                                    if (this.returnToMenu) {
                                        GameCanvas.inGame = false;
                                        this.returnToMenu = false;
                                        return;
                                    }
                                    GameCanvas.inGame = true;
                                    return;
                                }
                                this.game.screen.shop.showHint = false;
                                return;
                            }
                            // During play, with the level player neither running nor halted, no
                            // menu open, no results and no banner up, code 20 opens the shop and
                            // marks that leaving it returns to play.
                            if (!this.game.screen.levelPlayer.paused && !this.game.screen.levelPlayer.playing && !GameCanvas.inGame && this.game.screen.state != 3 && !this.game.screen.banner.done && !this.game.screen.banner.timeOutShown && !this.game.screen.banner.locked && !this.game.screen.banner.energyOutShown) {
                                this.game.screen.finished = true;
                                this.game.screen.state = 2;
                                this.returnToMenu = true;
                                this.game.screen.shop.reset();
                            }
                            return;
                        }
                        case 6: {
                            this.showScreen(20);
                            GameCanvas.requestScreen(2);
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                // Code 49 sends 18 and code 51 sends 16 in the game view, both with useAltArrows
                // cleared; alternateTargets is set only while the level player runs on level 1.
                case 49: {
                    switch (GameCanvas.state) {
                        case 3: {
                            if (!GameCanvas.inGame) {
                                if (this.game.screen.levelPlayer.playing && GameState.level == 1) {
                                    this.game.screen.useAltArrows = false;
                                    this.game.screen.alternateTargets = true;
                                } else {
                                    this.game.screen.useAltArrows = false;
                                    this.game.screen.alternateTargets = false;
                                }
                                this.game.screen.onKeyPressed(18);
                            }
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                // During play code 50 is swallowed; elsewhere it breaks to the last switch and
                // moves up like 15.
                case 50: {
                    if (GameCanvas.state == 3 && !GameCanvas.inGame && !this.game.screen.finished) {
                        return;
                    }
                    break;
                }
                case 51: {
                    if (GameCanvas.state == 3 && !GameCanvas.inGame) {
                        if (this.game.screen.levelPlayer.playing && GameState.level == 1) {
                            this.game.screen.useAltArrows = false;
                            this.game.screen.alternateTargets = true;
                        } else {
                            this.game.screen.useAltArrows = false;
                            this.game.screen.alternateTargets = false;
                        }
                        this.game.screen.onKeyPressed(16);
                        return;
                    }
                    return;
                }
                default: {
                    return;
                }
            }
            // Reached only from the code cases that break: 15, and 50 outside play. It moves up in
            // the menus and the shop, feeds the results popup, or sends 15 to the game.
            switch (GameCanvas.state) {
                case 2:
                case 5: {
                    if (!this.inSubMenu) {
                        this.menu.handleKey(15);
                        return;
                    }
                    return;
                }
                case 3: {
                    if (GameCanvas.inGame && !this.game.screen.finished) {
                        this.menu.handleKey(15);
                        return;
                    }
                    if (this.game.screen.finished) {
                        if (!this.game.screen.shop.showHint) {
                            this.game.screen.shop.moveUp();
                            return;
                        }
                        return;
                    }
                    if (this.game.screen.state == 3 && this.game.screen.showPopup) {
                        this.game.screen.popup.handleKey(15);
                        return;
                    }
                    // On level 1 with the level player running and not halted, the key goes only
                    // to its message box, and the break skips onKeyPressed. If the player is
                    // halted or not running, 15 is sent with both flags set. On other levels with
                    // the player running, the message box gets the key and 15 is sent as well.
                    if (this.game.screen.levelPlayer.playing && GameState.level == 1) {
                        if (!this.game.screen.levelPlayer.paused) {
                            this.game.screen.levelPlayer.messageBox.handleKey(code);
                            break;
                        }
                        this.game.screen.useAltArrows = true;
                        this.game.screen.alternateTargets = true;
                    } else if (!this.game.screen.levelPlayer.playing) {
                        this.game.screen.useAltArrows = true;
                        this.game.screen.alternateTargets = true;
                    } else {
                        this.game.screen.levelPlayer.messageBox.handleKey(code);
                    }
                    this.game.screen.onKeyPressed(15);
                    return;
                }
                default: {
                    return;
                }
            }
            return;
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }

    /**
     * In the game view, outside the menu, releases are forwarded to onKeyDown. While the level
     * player shows tutorial step 4 outside the shop, only a release of 17 in mode 1 is used, to
     * step the sequence.
     */
    public final void keyReleased(int code) {
        switch (GameCanvas.state) {
            case 3: {
                if (GameCanvas.inGame) break;
                if (!this.game.screen.finished && this.game.screen.levelPlayer.playing && !this.game.screen.levelPlayer.paused && this.game.screen.levelPlayer.stepIndex() == 4) {
                    if (code == 17 && GameState.mode == 1) {
                        if (this.game.screen.levelPlayer.messageBox.ready) {
                            this.game.screen.advanceSequence();
                        } else {
                            this.game.screen.levelPlayer.messageBox.handleKey(17);
                        }
                        // Movement is halted after a release that reached the sequence.
                        this.game.screen.stopMovement();
                    }
                    return;
                }
                this.game.screen.onKeyDown(code);
                return;
            }
        }
    }

    /**
     * Only posts the request; tick starts the transition on its next call, and the caller stays on
     * the old screen until then. A later call before that replaces the target.
     */
    public static void requestScreen(int screen) {
        GameCanvas.screenPending = true;
        GameCanvas.pendingScreen = screen;
    }

    /**
     * Runs on the worker thread started by tick. It releases what the old screen (lastState) held,
     * collects garbage, builds the target screen (targetState), and only then publishes it
     * through state.
     */
    public final void run() {
        try {
            // Release by the screen being left: 1 unloads images 0 and 1, and 2 closes the Player.
            // 3 saves mode 1 progress to records 6 and 7 and disposes the game screen. 8 saves the
            // table of the current mode to record 3, 4 or 5.
            switch (GameCanvas.lastState) {
                case 1: {
                    GameCanvas.unloadSprite(0);
                    GameCanvas.unloadSprite(1);
                    this.logoSprite = null;
                    this.introSprite = null;
                    break;
                }
                case 2: {
                    GameCanvas.stopMusic(true);
                    break;
                }
                case 3: {
                    if (GameState.mode == 1) {
                        GameCanvas.saveRecord(String.valueOf(GameState.unlockedLevels), 6);
                        GameCanvas.saveRecord(GameState.savedUpgradeLevel + " " + GameState.points + " " + GameState.coins + " " + (GameState.savedRefillEnergy ? 1 : 0) + " " + (GameState.savedWarningShown ? 1 : 0) + " " + (GameState.savedSequenceStarted ? 1 : 0) + " " + GameState.savedMagnetLevel + " " + GameState.carriedScore, 7);
                    }
                    this.lines = null;
                    this.game.screen.dispose();
                    // The GameState is kept when the target is 3, so the next level continues with
                    // it; only a return to the menu drops it.
                    if (this.targetState == 2) {
                        this.game = null;
                    }
                    break;
                }
                case 8: {
                    this.nameEntry = null;
                    switch (GameState.mode) {
                        case 1: {
                            GameCanvas.saveRecord(GameCanvas.joinRows(0), 3);
                            break;
                        }
                        case 2: {
                            GameCanvas.saveRecord(GameCanvas.joinRows(1), 4);
                            break;
                        }
                        case 3: {
                            GameCanvas.saveRecord(GameCanvas.joinRows(2), 5);
                            break;
                        }
                    }
                    break;
                }
            }
            // Collection is requested after the release and before anything new is loaded.
            Runtime.getRuntime().gc();
            switch (this.targetState) {
                case 0: {
                    // The icon strip and bottom bar are loaded here only if screen 5 has not
                    // already loaded them on first launch.
                    if (GameCanvas.frameSprite == null) {
                        GameCanvas.frameSprite = GameCanvas.loadSprite(26);
                        (GameScreen.bottomBar = GameCanvas.loadSprite(7)).setPosition(0, GameCanvas.screenHeight - GameScreen.bottomBar.height);
                    }
                    // (screenWidth << 3) / 10 wraps the text to 80 percent of the width: 176 gives
                    // 140.
                    this.lines = Menu.wrap(GameCanvas.strings[19], (GameCanvas.screenWidth << 3) / 10, 1, GameCanvas.defaultFont, null);
                    // Centres the icons inside the bar: with screenHeight 208, a bar 22 high and
                    // an icon 13 high, iconY is 186 + 4 = 190.
                    this.iconY = GameCanvas.screenHeight - GameScreen.bottomBar.height + (GameScreen.bottomBar.height - GameCanvas.frameSprite.height) / 2;
                    this.iconLeftX = 1;
                    this.iconRightX = GameCanvas.screenWidth - 1 - GameCanvas.frameSprite.width;
                    break;
                }
                case 1: {
                    this.blinkOn = true;
                    this.lastBlinkTime = System.currentTimeMillis();
                    this.lines = Menu.wrap(GameCanvas.strings[22], GameCanvas.screenWidth, 1, GameCanvas.defaultFont, null);
                    break;
                }
                case 2: {
                    GameCanvas.loadProgress = 10;
                    GameCanvas.loadProgress = 90;
                    this.inSubMenu = false;
                    // Image 6 is loaded as GameScreen.font each time the menu screen is built.
                    GameScreen.font = GameCanvas.loadSprite(6);
                    this.lines = null;
                    this.lines = Menu.wrap(GameCanvas.strings[29], (GameCanvas.screenWidth << 3) / 10, 1, GameCanvas.defaultFont, null);
                    this.showScreen(20);
                    this.menu.setSize(GameCanvas.screenWidth, GameCanvas.screenHeight * 3 / 4);
                    this.iconY = GameCanvas.screenHeight - GameScreen.bottomBar.height + (GameScreen.bottomBar.height - GameCanvas.frameSprite.height) / 2;
                    this.iconLeftX = 1;
                    this.iconRightX = GameCanvas.screenWidth - 1 - GameCanvas.frameSprite.width;
                    GameCanvas.loadProgress = 100;
                    if (GameCanvas.musicOn) {
                        GameCanvas.playMusic(3);
                        break;
                    }
                    break;
                }
                case 3: {
                    // The shift binds after the addition, so the height is eight rows of rowHeight
                    // + gap plus the title, capped at the space between menuTop and the bar, then
                    // plus 4. With rowHeight 12, gap 2 and title 14 that is 126 + 4 = 130.
                    this.menu.setSize(GameCanvas.screenWidth, Math.min(GameCanvas.screenHeight - GameScreen.bottomBar.height - GameCanvas.menuTop, (this.menu.rowHeight + this.menu.gap << 3) + this.menu.getTitleHeight()) + 4);
                    GameCanvas.inGame = false;
                    this.game.screen.startLevel(GameState.level);
                    this.game.reload();
                    // Music starts only when coming from the menu, whose release closed the
                    // Player; between levels the running track goes on.
                    if (GameCanvas.musicOn && GameCanvas.lastState == 2) {
                        GameCanvas.playMusic(GameCanvas.musicIndex);
                    }
                    this.showScreen(40);
                    break;
                }
                case 5: {
                    GameCanvas.frameSprite = GameCanvas.loadSprite(26);
                    (GameScreen.bottomBar = GameCanvas.loadSprite(7)).setPosition(0, GameCanvas.screenHeight - GameScreen.bottomBar.height);
                    this.iconY = GameCanvas.screenHeight - GameScreen.bottomBar.height + (GameScreen.bottomBar.height - GameCanvas.frameSprite.height) / 2;
                    this.iconLeftX = 1;
                    this.iconRightX = GameCanvas.screenWidth - 1 - GameCanvas.frameSprite.width;
                    this.showScreen(25);
                    // At most six rows: with screenHeight 208 and rowHeight 15, (208 - 30) / 15 is
                    // 11, which is capped to 6, so the menu is 15 * 6 + 4 = 94 pixels tall.
                    final int rows = Math.min((GameCanvas.screenHeight - 2 * GameCanvas.menuTop) / this.menu.rowHeight, 6);
                    this.menu.setSize(GameCanvas.screenWidth, this.menu.rowHeight * rows + 4);
                    break;
                }
                case 6: {
                    this.iconY = GameCanvas.screenHeight - GameScreen.bottomBar.height + (GameScreen.bottomBar.height - GameCanvas.frameSprite.height) / 2;
                    this.lines = Menu.wrap(GameCanvas.strings[25], (GameCanvas.screenWidth << 3) / 10, 1, GameCanvas.defaultFont, null);
                    this.iconLeftX = 1;
                    this.iconRightX = GameCanvas.screenWidth - 1 - GameCanvas.frameSprite.width;
                    break;
                }
                case 7: {
                    this.logoSprite = GameCanvas.loadSprite(0);
                    this.introSprite = GameCanvas.loadSprite(1);
                    this.progressCounter = 0;
                    this.animRunning = false;
                    this.idleStart = System.currentTimeMillis();
                    break;
                }
                case 8: {
                    // Builds the name entry from font image 6, image 49 and the icon strip; the
                    // title lines are wrapped with the entry's font.
                    this.nameEntry = new NameEntry(3, GameCanvas.loadSprite(6), GameCanvas.loadSprite(49), GameCanvas.frameSprite);
                    this.lines = Menu.wrap(GameCanvas.strings[101], (GameCanvas.screenWidth << 3) / 10, 2, GameCanvas.defaultFont, this.nameEntry.font);
                    break;
                }
            }
            // state is set last, so paint and keyPressed see the new screen only once it is
            // complete. If a step above throws, the trace is printed and state stays 4.
            GameCanvas.state = this.targetState;
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.worker = null;
    }

    /**
     * Writes text as record id + 1 of the "armData" store, creating the store when missing. An
     * existing record is overwritten; otherwise the text is appended, which lands on id + 1 only
     * when ids are written in rising order without gaps. A RecordStoreException is printed only
     * from the close, and the caller is not told.
     */
    public static void saveRecord(String text, int id) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("armData", true);
            final int count = store.getNumRecords();
            final byte[] data = text.getBytes();
            // Record IDs start at 1, hence the offset.
            if (id + 1 > count) store.addRecord(data, 0, data.length);
            else store.setRecord(id + 1, data, 0, data.length);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException f) {
                    f.printStackTrace();
                }
            }
            return;
        }
    }

    /**
     * Returns record id + 1 as a string in the platform's default encoding, or null when the
     * record does not exist or reading fails.
     */
    public static String loadRecord(int id) {
        String value = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("armData", true);
            byte[] data = null;
            if (id + 1 > store.getNumRecords() || (data = store.getRecord(id + 1)) == null) return value;
            value = new String(data);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            // Every open is closed again, on each return and after a failure.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException f) {
                    f.printStackTrace();
                }
            }
        }
        return value;
    }

    /**
     * Prefixes a slash, so getResourceAsStream resolves the name from the root of the
     * application's resources rather than from a class's package.
     */
    public static String resourcePath(String id) {
        return new StringBuffer().append("/" + id).toString();
    }

    /**
     * Each call first stops and closes the current Player, then builds a new one for track trk and
     * starts it; -1 replays lastTrack. Because stopMusic(true) sets musicStopping, the old
     * Player's end of media is ignored, and the flag is cleared once the new Player starts.
     * Failures are printed, and music then stays silent.
     */
    public static void playMusic(int trk) {
        GameCanvas.stopMusic(true);
        if (trk == -1) {
            trk = GameCanvas.lastTrack;
        } else {
            GameCanvas.lastTrack = trk;
        }
        try {
            Thread.sleep(50L);
            if (GameCanvas.player == null) {
                // musicFiles.getClass() is String[].class; the leading slash from resourcePath
                // makes the lookup absolute, so the class used does not matter.
                GameCanvas.player = Manager.createPlayer(GameCanvas.musicFiles.getClass().getResourceAsStream(GameCanvas.resourcePath(GameCanvas.musicFiles[trk])), "audio/midi");
                GameCanvas.player.realize();
                GameCanvas.player.prefetch();
                GameCanvas.player.addPlayerListener(GameCanvas.instance);
                ((VolumeControl) GameCanvas.player.getControl("VolumeControl")).setLevel(GameCanvas.volume);
            }
            GameCanvas.player.start();
            GameCanvas.musicStopping = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records when a track starts. At end of media, with music on and no teardown under way, an
     * end less than 2000 ms after the start switches music off and rebuilds the visible page so
     * its music row shows off. A later end sets musicEnded for checkPendingAction. All other
     * events, and ends with music off, clear musicStopping.
     */
    public final void playerUpdate(Player source, String event, Object data) {
        if (event == "stopped") return;
        try {
            if (event == "started") {
                this.playStartTime = System.currentTimeMillis();
            } else {
                if (event == "endOfMedia") {
                    if (musicOn) {
                        if (GameCanvas.musicStopping) return;
                        if (System.currentTimeMillis() - this.playStartTime < 2000L) {
                            GameCanvas.musicOn = false;
                            if (state == 2 && this.subState == 24)
                                this.showScreen(24);
                            else if (state == 3)
                                this.showScreen(40);
                            return;
                        }
                        GameCanvas.musicEnded = true;
                    }
                }
                GameCanvas.musicStopping = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With false the Player is only stopped and kept; with true it is stopped, closed and dropped.
     * The flag is stored in musicStopping either way, so after a false call an end of media is no
     * longer ignored.
     */
    public static void stopMusic(boolean flag) {
        GameCanvas.musicStopping = flag;
        try {
            if (!flag) {
                if (GameCanvas.player != null) {
                    GameCanvas.player.stop();
                }
                return;
            }
            if (GameCanvas.player == null) return;
            GameCanvas.player.stop();
            GameCanvas.player.close();
            GameCanvas.player = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an AnimatedSprite from the cached image of index, using the width and height of its
     * imageSizes row. It then sets the sprite's x and y fields to half its width and height minus
     * mapX and mapY of point 0, 0 under its transform.
     */
    public static AnimatedSprite loadSprite(int index) {
        final AnimatedSprite s = new AnimatedSprite(ImageCache.load(GameCanvas.imageNames[index]), GameCanvas.imageSizes[index][0], GameCanvas.imageSizes[index][1]);
        final int halfW = s.width / 2;
        final int halfH = s.height / 2;
        s.x = halfW - s.mapX(0, 0, s.transform);
        s.y = halfH - s.mapY(0, 0, s.transform);
        return s;
    }

    /**
     * Loads "/strings_<code>.mas" for the id, saves the id to record 0, and refreshes the track
     * names and the menu screen's text. It then picks the font image: 5 gives 21, 4 gives 13, 9
     * gives 10, 1 gives 22 and any other id gives 6. Id 9 loads "/strings_fr.mas" and image 10.
     * Any exception stops the remaining steps without a trace.
     */
    private void setLanguage(Integer languageId) {
        try {
            GameCanvas.strings = Main.readLanguage("/strings_" + (String) this.langCodeById.get(languageId) + ".mas");
            GameCanvas.saveRecord(String.valueOf(GameCanvas.languageId = languageId.intValue()), 0);
            GameCanvas.languageId = languageId.intValue();
            trackNames[0] = GameCanvas.strings[112];
            trackNames[1] = GameCanvas.strings[113];
            trackNames[2] = GameCanvas.strings[114];
            // On the menu screen lines holds strings[29], so it is rewrapped in the new language.
            if (GameCanvas.state == 2) {
                this.lines = null;
                this.lines = Menu.wrap(GameCanvas.strings[29], (GameCanvas.screenWidth << 3) / 10, 1, GameCanvas.defaultFont, null);
            }
            int fontId;
            switch (GameCanvas.languageId) {
                case 5: {
                    fontId = 21;
                    break;
                }
                case 4: {
                    fontId = 13;
                    break;
                }
                case 9: {
                    fontId = 10;
                    break;
                }
                case 1: {
                    fontId = 22;
                    break;
                }
                default: {
                    fontId = 6;
                    break;
                }
            }
            GameCanvas.bannerSprite = GameCanvas.loadSprite(fontId);
        } catch (Exception e) {
        }
    }

    /**
     * Fills the shared menu for one page and records the page in subState. Lists use style 1, and
     * the single-text pages 23, 27 to 29 and 32 to 34 use style 4. Locks follow progress: page 21
     * by unlockedLevels, page 26 from unlockedLevels onward, page 31 while no level is open, and
     * page 40 on level 1 of mode 1.
     */
    private void showScreen(int screen) {
        switch (screen) {
            case 20: {
                this.menu.show(new String[]{
                        GameCanvas.strings[0],
                        GameCanvas.strings[1],
                        GameCanvas.strings[49],
                        GameCanvas.strings[5],
                        GameCanvas.strings[6],
                        GameCanvas.strings[7]
                }, 1);
                this.menu.setTitle(GameCanvas.strings[12]);
                this.menu.setPadding(GameCanvas.menuSpacing, 2);
                this.subState = 20;
                return;
            }
            case 21: {
                this.menu.show(new String[]{
                        GameCanvas.strings[15],
                        GameCanvas.strings[16],
                        GameCanvas.strings[17]
                }, 1);
                this.menu.setTitle(GameCanvas.strings[0]);
                this.menu.setPadding(GameCanvas.menuSpacing, 2);
                this.subState = 21;
                // Up to 10 unlocked levels, rows 1 and 2 are locked; with 15, only row 2; above
                // 20, none.
                if (GameState.unlockedLevels <= 10) {
                    this.menu.lock(1);
                    this.menu.lock(2);
                    return;
                }
                if (GameState.unlockedLevels <= 20) {
                    this.menu.lock(2);
                    return;
                }
                break;
            }
            case 22: {
                this.menu.show(new String[]{
                        GameCanvas.strings[15],
                        GameCanvas.strings[16],
                        GameCanvas.strings[17]
                }, 1);
                this.menu.setTitle(GameCanvas.strings[5]);
                this.menu.setPadding(GameCanvas.menuSpacing, 2);
                this.subState = 22;
                return;
            }
            case 23: {
                // The placeholder is replaced in strings[24] itself, so later calls find nothing
                // to replace.
                GameCanvas.strings[24] = Menu.replace(GameCanvas.strings[24], "[Ver]", "1.14.3");
                this.menu.show(new String[]{GameCanvas.strings[24]}, 4);
                this.menu.setTitle(GameCanvas.strings[6]);
                this.menu.setPadding(GameCanvas.menuSpacing, 2);
                this.subState = 23;
                return;
            }
            case 24: {
                this.inSubMenu = false;
                this.menu.show(new String[]{
                        GameCanvas.strings[3],
                        GameCanvas.strings[14],
                        GameCanvas.strings[4],
                        GameCanvas.strings[2]
                }, 1);
                this.menu.setItemText(GameCanvas.strings[3] + " " + (GameCanvas.musicOn ? GameCanvas.strings[64] : GameCanvas.strings[65]), 0);
                this.menu.setItemText(GameCanvas.strings[14] + " " + (GameCanvas.effectsOn ? GameCanvas.strings[64] : GameCanvas.strings[65]), 1);
                this.menu.setTitle(GameCanvas.strings[49]);
                this.menu.setPadding(GameCanvas.menuSpacing, 2);
                this.subState = 24;
                return;
            }
            case 25: {
                this.languageNames = new String[this.langNames.size()];
                int p = 0;
                while (p < this.languageNames.length) {
                    this.languageNames[p] = this.langNames.elementAt(p).toString();
                    ++p;
                }
                this.menu.show(this.languageNames, 1);
                // pendingScreen still holds 5 only on first launch, when no strings exist yet, so
                // the title is left empty.
                if (GameCanvas.pendingScreen == 5)
                    this.menu.setTitle(null);
                else this.menu.setTitle(GameCanvas.strings[4]);
                this.menu.setPadding(GameCanvas.menuSpacing, 2);
                this.subState = 25;
                return;
            }
            case 26: {
                final String[] levels = new String[40];
                int p = 0;
                while (p < levels.length) {
                    // Each label is strings[31] without its last character, then a space and the
                    // level number 1 to 40.
                    levels[p] = GameCanvas.strings[31].substring(0, GameCanvas.strings[31].length() - 1) + " " + (p + 1);
                    ++p;
                }
                this.menu.show(levels, 1);
                this.menu.setTitle(GameCanvas.strings[15]);
                this.menu.setPadding(GameCanvas.menuSpacing, 2);
                // Rows from unlockedLevels on are locked: with 5, levels 1 to 5 are open.
                p = GameState.unlockedLevels;
                while (p < levels.length) {
                    this.menu.lock(p);
                    ++p;
                }
                this.subState = 26;
                return;
            }
            case 27: {
                this.menu.show(new String[]{GameCanvas.strings[108]}, 4);
                this.menu.setTitle(GameCanvas.strings[15]);
                this.menu.setPadding(GameCanvas.menuSpacing, 2);
                this.subState = 27;
                return;
            }
            case 28: {
                this.menu.show(new String[]{GameCanvas.strings[110]}, 4);
                this.menu.setTitle(GameCanvas.strings[16]);
                this.menu.setPadding(GameCanvas.menuSpacing, 2);
                this.subState = 28;
                return;
            }
            case 29: {
                this.menu.show(new String[]{GameCanvas.strings[109]}, 4);
                this.menu.setTitle(GameCanvas.strings[17]);
                this.menu.setPadding(GameCanvas.menuSpacing, 2);
                this.subState = 29;
                return;
            }
            case 30: {
                this.menu.show(new String[]{
                        GameCanvas.strings[15],
                        GameCanvas.strings[16],
                        GameCanvas.strings[17]
                }, 1);
                this.menu.setTitle(GameCanvas.strings[1]);
                this.menu.setPadding(GameCanvas.menuSpacing, 2);
                this.subState = 30;
                return;
            }
            case 31: {
                this.menu.show(new String[]{
                        GameCanvas.strings[10],
                        GameCanvas.strings[18]
                }, 1);
                this.menu.setTitle(GameCanvas.strings[15]);
                this.menu.setPadding(GameCanvas.menuSpacing, 2);
                this.inSubMenu = false;
                // With no level opened yet, row 0 is locked and row 1 is preselected.
                if (GameState.unlockedLevels <= 1) {
                    this.menu.select(1);
                    this.menu.lock(0);
                }
                this.subState = 31;
                return;
            }
            case 32: {
                this.menu.show(new String[]{this.formatScoreTable(GameCanvas.joinRows(0), 1)}, 4);
                this.menu.setTitle(GameCanvas.strings[15]);
                this.menu.setPadding(GameCanvas.menuSpacing, 2);
                this.subState = 32;
                return;
            }
            case 33: {
                this.menu.show(new String[]{this.formatScoreTable(GameCanvas.joinRows(1), 2)}, 4);
                this.menu.setTitle(GameCanvas.strings[16]);
                this.menu.setPadding(GameCanvas.menuSpacing, 2);
                this.subState = 33;
                return;
            }
            case 34: {
                this.menu.show(new String[]{this.formatScoreTable(GameCanvas.joinRows(2), 3)}, 4);
                this.menu.setTitle(GameCanvas.strings[17]);
                this.menu.setPadding(GameCanvas.menuSpacing, 2);
                this.subState = 34;
                return;
            }
            case 35: {
                this.menu.show(new String[]{
                        GameCanvas.strings[106],
                        GameCanvas.strings[107],
                        GameCanvas.strings[105]
                }, 1);
                this.menu.setTitle(GameCanvas.strings[16]);
                this.menu.setPadding(GameCanvas.menuSpacing, 2);
                this.subState = 35;
                return;
            }
            case 36: {
                this.menu.show(new String[]{
                        GameCanvas.strings[106],
                        GameCanvas.strings[107],
                        GameCanvas.strings[105]
                }, 1);
                this.menu.setTitle(GameCanvas.strings[17]);
                this.menu.setPadding(GameCanvas.menuSpacing, 2);
                this.subState = 36;
                return;
            }
            case 40: {
                this.menu.show(new String[]{
                        GameCanvas.strings[10],
                        GameCanvas.strings[13],
                        GameCanvas.strings[11],
                        "a",
                        GameCanvas.strings[14],
                        GameCanvas.strings[12]
                }, 1);
                // Row 3 starts as a placeholder and at once gets the track name, or strings[3]
                // with the off word when music is off.
                this.menu.setItemText(GameCanvas.musicOn ? GameCanvas.trackNames[GameCanvas.musicIndex] : GameCanvas.strings[3] + " " + GameCanvas.strings[65], 3);
                this.menu.setItemText(GameCanvas.strings[14] + " " + (GameCanvas.effectsOn ? GameCanvas.strings[64] : GameCanvas.strings[65]), 4);
                this.menu.setTitle(GameCanvas.strings[75]);
                this.menu.setPadding(GameCanvas.menuSpacing, 2);
                if (GameState.mode == 1 && GameState.level == 1)
                    this.menu.lock(1);
                this.subState = 40;
                break;
            }
        }
    }

    /**
     * Draws a gradient in horizontal bands with border lines, passing its arguments on to
     * drawGradientBordered.
     */
    static void drawGradient(final Graphics g, final int x, final int y, final int width, final int height, final int start, final int end, final int divisions, final int steps, final boolean vertical) {
        drawGradientBordered(g, x, y, width, height, start, end, divisions, steps, true, true);
    }

    /**
     * Draws steps colour bands using fixed point with 10 fractional bits (<<10). Band i uses start
     * + i * (stop - start) / divisions for each channel. Each band is height / divisions tall, or
     * width / divisions when horizontal is false. Every caller passes steps equal to divisions, so
     * the bands fill the area and the last band stops one step short of stop. steps must not
     * exceed divisions: past it the channels leave 0 to 255 and setColor(r, g, b) throws.
     */
    private static void drawGradientBordered(final Graphics g, int x, int y, int width, int height, int start, final int stop, final int divisions, final int steps, final boolean horizontal, final boolean border) {
        // The border grows the area one row upward. The lines then go one row above that and on
        // the row below the original bottom: with y 50 and height 20, at 48 and 70.
        if (border) {
            ++height;
            --y;
        }
        // Channels are unpacked from 0xRRGGBB, and any top byte is ignored.
        final int startR = start >> 16 & 0xFF;
        final int startG = start >> 8 & 0xFF;
        final int startB = start & 0xFF;
        final int stopR = stop >> 16 & 0xFF;
        final int stopG = stop >> 8 & 0xFF;
        final int stopB = stop & 0xFF;
        final int frac = divisions << 10;
        // u is the current band edge in fixed point, starting at y for horizontal bands and at x
        // otherwise.
        int u = (horizontal ? (y << 10) : (x << 10));
        // Example: height 97, divisions 30 gives 99328 / 30 = 3310, about 3.23 rows per band. Each
        // band is filled (v >> 10) + 1 = 4 rows tall, so truncated positions never leave a gap.
        final int v = horizontal ? ((height << 10) / divisions) : ((width << 10) / divisions);
        for (int i = 0; i < steps; ++i) {
            // The channel is computed as (i * diff << 10) / frac, which equals i * diff /
            // divisions. It truncates toward zero, so falling channels round up and rising ones
            // round down.
            g.setColor(startR + (i * (stopR - startR) << 10) / frac, startG + (i * (stopG - startG) << 10) / frac, startB + (i * (stopB - startB) << 10) / frac);
            if (horizontal) {
                g.fillRect(x, u >> 10, width, (v >> 10) + 1);
            } else {
                g.fillRect(u >> 10, y, (v >> 10) + 1, height);
            }
            u += v;
        }
        if (border) {
            g.setColor(-16777216);
            g.drawLine(x, y - 1, x + width, y - 1);
            g.drawLine(x, y + height, x + width, y + height);
        }
    }

    /**
     * Turns an input value into a small index for the current languageId, returning -1 for any
     * value not listed and for any other language, id 7 included. Language 9 yields 0 to 18,
     * languages 1 and 5 yield 0 to 11, and language 4 yields 0 to 13, each index from exactly one
     * case, which for several indices lists two values.
     */
    public static int mapKeyCode(int c) {
        // Id 9 is the one langCodeById maps to "fr".
        if (GameCanvas.languageId == 9) {
            switch (c) {
                case 199:
                case 231: {
                    return 3;
                }
                case 220:
                case 252: {
                    return 16;
                }
                case 201:
                case 233: {
                    return 7;
                }
                case 194:
                case 226: {
                    return 11;
                }
                case 192:
                case 224: {
                    return 15;
                }
                case 219:
                case 251: {
                    return 12;
                }
                case 212:
                case 244: {
                    return 14;
                }
                case 217:
                case 249: {
                    return 17;
                }
                case 207:
                case 239: {
                    return 1;
                }
                case 203:
                case 235: {
                    return 9;
                }
                case 198:
                case 230: {
                    return 4;
                }
                case 202:
                case 234: {
                    return 18;
                }
                case 171: {
                    return 2;
                }
                case 200:
                case 232: {
                    return 0;
                }
                case 206:
                case 238: {
                    return 8;
                }
                case 128: {
                    return 13;
                }
                case 338:
                case 339: {
                    return 10;
                }
                case 8355: {
                    return 5;
                }
                case 187: {
                    return 6;
                }
            }
            return -1;
        }
        // Id 1 is the one langCodeById maps to "de".
        if (GameCanvas.languageId == 1) {
            switch (c) {
                case 196:
                case 228: {
                    return 11;
                }
                case 220:
                case 252: {
                    return 8;
                }
                case 214:
                case 246: {
                    return 0;
                }
                case 201:
                case 233: {
                    return 7;
                }
                case 223: {
                    return 2;
                }
                case 128: {
                    return 6;
                }
                case 171: {
                    return 1;
                }
                case 187: {
                    return 3;
                }
                case 176: {
                    return 4;
                }
                case 132: {
                    return 10;
                }
                case 147: {
                    return 9;
                }
                case 148: {
                    return 5;
                }
            }
            return -1;
        }
        // Id 5 is the one langCodeById maps to "es".
        if (GameCanvas.languageId == 5) {
            switch (c) {
                case 191: {
                    return 4;
                }
                case 161: {
                    return 5;
                }
                case 241:
                case 209: {
                    return 2;
                }
                case 171: {
                    return 0;
                }
                case 187: {
                    return 3;
                }
                case 205:
                case 237: {
                    return 7;
                }
                case 193:
                case 225: {
                    return 8;
                }
                case 211:
                case 243: {
                    return 11;
                }
                case 201:
                case 233: {
                    return 10;
                }
                case 220:
                case 252: {
                    return 9;
                }
                case 218:
                case 250: {
                    return 1;
                }
                case 128: {
                    return 6;
                }
            }
            return -1;
        }
        // Id 4 is the one langCodeById maps to "it".
        if (GameCanvas.languageId == 4) {
            switch (c) {
                case 8356: {
                    return 2;
                }
                case 201:
                case 233: {
                    return 11;
                }
                case 200:
                case 232: {
                    return 0;
                }
                case 210:
                case 242: {
                    return 1;
                }
                case 192:
                case 224: {
                    return 10;
                }
                case 211:
                case 243: {
                    return 12;
                }
                case 204:
                case 236: {
                    return 6;
                }
                case 205:
                case 237: {
                    return 8;
                }
                case 218:
                case 250: {
                    return 4;
                }
                case 217:
                case 249: {
                    return 13;
                }
                case 187: {
                    return 5;
                }
                case 171: {
                    return 3;
                }
                case 193:
                case 225: {
                    return 9;
                }
                case 128: {
                    return 7;
                }
            }
            return -1;
        }
        return -1;
    }
}

/*
 * Runs one level of a game in which a two-segment arm turns around a central hub: the inner
 * segment ends at a ball 20 pixels from the hub, the outer segment ends at an aim tip, and keys
 * turn either segment. startLevel must run first; it reads a .lev resource into pieces, loads
 * sprites and, in modes 2 and 3, adds three respawning pickups and up to three coin/lock pairs.
 * Each update then moves the arm, tests its sprites and segments against nearby pieces, applies
 * pickups, energy, time and spawning, and rolls the arm back to the last saved pose after a solid
 * contact. paint draws what update left, and the state field picks play (1), the MenuScreen held
 * in shop (2) or the results tally (3). dispose releases sprites and references afterwards.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Game state lives in instance fields, but the sprites, label positions, results layout and hub
 * centre are static, so a second instance would share and overwrite them. The static methods at
 * the end give other classes of the program access to private fields, each taking the screen
 * explicitly.
 */
public final class GameScreen {

    /**
     * Full energy: energy starts here, refills and pickups are capped here, and it divides the bar
     * width, the bar colour index and the results percentage, so it must not be zero.
     */
    public static int maxMeter;
    /**
     * Added to energy once per simulated tick for each active piece, except during tutorial
     * playback, while the magnet is on or while input is locked.
     */
    public static int tickIncome;

    /**
     * centerSprite sits on the hub, ringSprite is centred on the hub too, playerSprite follows the
     * ball and aimSprite follows the arm tip; ringSprite and playerSprite are loaded from the same
     * sprite id in startLevel.
     */
    public static AnimatedSprite centerSprite;
    public static AnimatedSprite ringSprite;
    /**
     * Its collision rectangle is rewritten twice per piece test in update, so its state between
     * tests is not the full frame.
     */
    public static AnimatedSprite playerSprite;
    public static AnimatedSprite aimSprite;
    public static AnimatedSprite bottomBar;
    public static AnimatedSprite scoreLabel;
    public static AnimatedSprite energyLabel;
    public static AnimatedSprite timeLabel;

    /**
     * Background tile chosen by loadLevel from the hub's image; null leaves only the gradient.
     */
    private static AnimatedSprite bgTile;
    /**
     * Hint arrows: arrowSprite normally, arrowLitSprite when useAltArrows is set. Both are drawn
     * at a hint point minus 5 pixels in x and y.
     */
    private static AnimatedSprite arrowSprite;
    private static AnimatedSprite arrowLitSprite;

    /**
     * Indexed in paint by how much of maxMeter has been spent; see the energy bar in paint for the
     * index formula.
     */
    private static int[] energyColors = {0x00FF00, 0xFFFF00, 0xFF0000};

    /**
     * When true and a frame has been painted, update runs neither the simulation nor the level
     * player.
     */
    public boolean finished;
    /**
     * Set when the tally commits its totals, by step 2 in update or by tallyBonus; paint then
     * shows the frame sprite in the results screen.
     */
    public boolean showResults;

    /**
     * Cleared at the start of startLevel and set at its very end, so update does nothing on a
     * half-built screen.
     */
    private static boolean staticReady;

    /**
     * Background gradient colours, set by loadLevel from the hub's image and also read through
     * topColorOf and bottomColorOf.
     */
    private int gradientTop;
    private int gradientBottom;
    /**
     * Half widths of the aim and ball sprites, used to turn a centre point into a top-left sprite
     * position and as contact reach.
     */
    private int aimHalf;
    private int ballHalf;
    /**
     * Frame of the aim sprite, toggled between 0 and 1 every third tick once a coin is taken.
     */
    private int aimFrame;
    /**
     * Direction from the hub to the tip in the closed-form placement, 0..359.
     */
    private int aimAngle;
    /**
     * Angle of the outer segment relative to the inner one, 0..359: 0 is stretched straight out,
     * 180 folds the tip back onto the hub.
     */
    private int sweepAngle;
    /**
     * Direction of the inner segment in degrees, 0 up, 90 right, growing clockwise on screen;
     * loadLevel reads its first value.
     */
    private int baseAngle;
    /**
     * Turning speeds in degrees per tick; update rebuilds their magnitude each tick from their
     * sign and the slow and fast flags.
     */
    private int baseSpeed;
    private int sweepSpeed;
    /**
     * Tick counter for the level; it advances only in simulated ticks, so every tick stamp below
     * pauses while the level player runs.
     */
    private Clock clock;
    /**
     * ballPoint is the joint 20 pixels from the hub; aimPoint is the tip. Both are replaced with
     * new objects most ticks, so references to them are not kept elsewhere here.
     */
    private Point ballPoint;
    private Point aimPoint;
    /**
     * Hint arrow anchors 25 degrees either side of the inner segment (hintBase*) or of the outer
     * segment (hintAim*), recomputed only while the arm is still.
     */
    private Point hintAimLeft;
    private Point hintAimRight;
    private Point hintBaseLeft;
    private Point hintBaseRight;
    /**
     * Points earned in this level only; score additionally carries GameState.carriedScore from
     * earlier levels.
     */
    private int levelScore;
    /**
     * Energy and time left; timeLeft counts seconds of 15 simulated ticks each, elapsedTime counts
     * the same seconds upward.
     */
    public int energy;
    public int timeLeft;
    public int elapsedTime;
    /**
     * Scripted sequence driver: while it plays and is not paused it takes each tick instead of the
     * simulation.
     */
    public LevelPlayer levelPlayer;
    public static AnimatedSprite font;
    /**
     * All pieces in update and draw order. obstacles holds those of state 2 or 15, bonusPieces the
     * three respawning pickups, and pairPieces the coins at 0..2 and their locks at 3..5, coin i
     * pairing with lock i+3.
     */
    private Piece[] pieces;
    private Piece[] obstacles;
    private Piece[] bonusPieces;
    private Piece[] pairPieces;

    // Fixed-point sine (scaled by 65536) for 0..90 degrees
    private static int[] sineTable = {
             0,   1144,   2287,   3430,   4572,   5712,   6850,   7987,
         9121,  10252,  11380,  12505,  13626,  14742,  15855,  16962,
        18064,  19161,  20252,  21336,  22415,  23486,  24550,  25607,
        26656,  27697,  28729,  29753,  30767,  31772,  32768,  33754,
        34729,  35693,  36647,  37590,  38521,  39441,  40348,  41243,
        42126,  42995,  43852,  44695,  45525,  46341,  47143,  47930,
        48703,  49461,  50203,  50931,  51643,  52339,  53020,  53684,
        54332,  54963,  55578,  56175,  56756,  57319,  57865,  58393,
        58903,  59396,  59870,  60326,  60764,  61183,  61584,  61966,
        62328,  62672,  62997,  63303,  63589,  63856,  64104,  64332,
        64540,  64729,  64898,  65048,  65177,  65287,  65376,  65446,
        65496,  65526,  65536
    };

    /**
     * Tick at which each timed effect started; each effect ends 80 ticks later. lastHitTick starts
     * at -100 so no shake shows before the first contact.
     */
    private int shieldStart;
    private int fastStart;
    private int reverseStart;
    private int boostStart;
    private int magnetStart;
    private int lastEnergyTick;
    private int lastBlinkTick;
    private int lastHitTick;

    /**
     * Seeded from the current time and shared by placement, slot picks, screen shake and the
     * zigzag lines.
     */
    private static final Random random = new Random(System.currentTimeMillis());
    /**
     * Distance from the hub to the tip in the closed-form placement, 0..40.
     */
    private int aimRadius;
    /**
     * Set by the outer-segment keys (15, 17), cleared by the inner-segment keys (16, 18); chooses
     * which formula places the tip.
     */
    private boolean manualAim;
    /**
     * Set by an accepted key press and cleared only by stopMovement; while set, further presses
     * are ignored, hints are hidden and moving costs energy.
     */
    private boolean moving;
    /**
     * Set by any contact that falls to the default branch of onActorTouched during the current
     * tick; update then stamps lastHitTick.
     */
    private boolean touchedBySolid;
    private boolean fastActive;
    /**
     * True from taking a coin until clearCoinTaken; blocks a second coin and makes the aim sprite
     * blink.
     */
    private boolean coinTaken;
    private boolean boostActive;
    private boolean magnetActive;
    private boolean shieldActive;
    /**
     * Set by the first contact with a state 14 or 15 piece; it blocks further crash banners and
     * switches paint to the strong shake until clearCrashed.
     */
    private boolean crashed;
    /**
     * Multiplies every key direction; a reverse zone sets it to -1 for 80 ticks.
     */
    private byte directionSign;
    /**
     * Set by slow-zone contact in one tick and read by the speed rules at the start of the next.
     */
    private boolean baseSlowed;
    private boolean sweepSlowed;
    /**
     * When set, the results screen shows popup and the tally waits.
     */
    public boolean showPopup;
    /**
     * Toggles every 8 still ticks between outer-segment hints (true) and inner-segment hints
     * (false).
     */
    public boolean alternateTargets;
    private int hintTick;
    /**
     * While true, key presses are ignored, update zeroes both speeds each tick and active pieces
     * add no energy; set through setInputLocked.
     */
    private boolean inputLocked;
    /**
     * Chooses the lit arrow sprite and its frame order; in the tutorial it flips on every other
     * hint swap.
     */
    public boolean useAltArrows;
    /**
     * Last key seen by onKeyDown after mapping, compared against the key each tutorial step waits
     * for; -1 means none.
     */
    private int lastKey;
    /**
     * spawnPhase runs the respawn logic in update; spawnedMask holds bit 1, 2 or 4 for bonus piece
     * 0, 1 or 2 once that piece is out, and the phase ends at 7.
     */
    private boolean spawnPhase;
    private int spawnedMask;
    /**
     * Up to three contact markers, kept packed in positions 0..markerCount-1; markerPositions
     * holds the contact points computed by onActorTouched alongside them.
     */
    private Marker[] markers;
    private Point[] markerPositions;
    private int markerCount;
    /**
     * Pose saved at the end of each simulated tick and restored by refreshPositions when a contact
     * has to be undone.
     */
    private Point savedBallPoint = new Point(0, 0);
    private Point savedAimPoint = new Point(0, 0);
    private int savedBaseAngle;
    private int savedAimAngle;
    private int savedSweepAngle;
    /**
     * Tick of the last bonus spawn; a new one waits until more than spawnInterval ticks have
     * passed.
     */
    private int lastSpawnTick;
    /**
     * Starts at 16 and grows by 4 per completed spawn round up to 80; pairCount is derived from
     * it.
     */
    private int spawnInterval;
    /**
     * Number of coin/lock pairs placed per round, 1..3, matching the three coins and three locks
     * in pairPieces.
     */
    private int pairCount;
    /**
     * Coins still on the field; when it reaches 0 the next spawn round lays out a fresh batch.
     * Other classes lower it through decrementPending.
     */
    private int pairsLeft;
    /**
     * One flag per coin/lock frame index. The spawn pass uses it to give each pair in a batch a
     * different frame, and locks score only when the flag for their frame is set; it is shared
     * through slotUsedOf.
     */
    private boolean[] slotUsed;
    /**
     * Offset applied to the play field this frame; paint translates back by it before drawing the
     * HUD.
     */
    private int shakeX;
    private int shakeY;
    /**
     * False until the first play frame is drawn; until then update runs the simulation even while
     * the level player plays.
     */
    private boolean painted;
    /**
     * Set at the end of a successful update and cleared by paint, pairing each drawn frame with
     * one update.
     */
    public boolean repaintDue;
    /**
     * Heading lines of the results screen, wrapped by setupResults; the header band height grows
     * with their count.
     */
    public String[] messageLines;
    public Banner banner;
    /**
     * Phase selector read by update and paint: 1 plays, 2 animates and draws shop, 3 runs and
     * draws the results tally. startLevel sets 1; the non-campaign game-over path sets 3.
     */
    public int state;
    /**
     * Results tally values: timeBonus and energyBonus grow in steps of 5 up to 250 each;
     * levelTotal, finalScore and coinTotal are recomputed from them at every step.
     */
    private int timeBonus;
    private int energyBonus;
    private int levelTotal;
    private int finalScore;
    private int coinTotal;
    /**
     * Accumulated play time across levels, shown with hours on the last results row outside
     * survival.
     */
    private int totalTime;
    /**
     * Tally step: 0 converts time, 1 energy, 2 commits the totals, 3 leaves the tally idle.
     * Survival starts at 1.
     */
    private int tallyStep;
    /**
     * Separate clock for the tally; tallyTick is the tick after which the next 20-tick pause is
     * measured.
     */
    private Clock tallyClock;
    private int tallyTick;
    /**
     * Running score shown in the HUD, starting from GameState.carriedScore.
     */
    public int score;
    /**
     * Hub centre, set by loadLevel from pieces[0]; arm positions, banner sides and the quadrant
     * split in edgeMask are all measured from it.
     */
    public static int centerX;
    public Menu popup;
    private boolean gameOver;
    public static int centerY;
    private static int scoreLabelX;
    private static int scoreLabelXAlt;
    private static int energyLabelX;
    private static int energyLabelXAlt;
    private static int timeLabelX;
    private static int scoreLabelY;
    private static int energyLabelY;
    private static int timeLabelY;
    /**
     * Per-effect animators updated and drawn each play frame; reserve() is called when the
     * matching effect starts.
     */
    private CursorAnimator magnetAnim;
    private CursorAnimator shieldAnim;
    private CursorAnimator fastAnim;
    private CursorAnimator boostAnim;
    /**
     * Results layout computed by setupResults: rowGap is a twentieth of the screen height,
     * resultsHeight the box height and resultsPadding the top margin that centres five rows in it.
     */
    private static int rowGap;
    private static int resultsHeight;
    private static int resultsPadding;
    /**
     * Reset to 0 in startLevel and otherwise only read and written through usedCornersOf and
     * setUsedCornersOf.
     */
    private int usedCorners;
    /**
     * Menu screen built fresh for each level; state 2 animates and draws it, and dispose releases
     * it.
     */
    public MenuScreen shop;

    /**
     * Prepares a level. It restores the GameState flags saved at the last results screen, so a
     * retry starts with the upgrades held when the level began, loads sprites while raising
     * loadProgress, reads the level file, adds the mode-specific extras and only then sets
     * staticReady. Callers must call it before update or paint, and refreshSprites runs once
     * ballPoint and aimPoint exist.
     */
    public final void startLevel(int levelId) {
        // staticReady is cleared before anything else so an update arriving during loading returns
        // at once.
        GameCanvas.inGame = false;
        staticReady = false;
        gameOver = false;
        // These saved copies are written by setupResults in the campaign; they let the level
        // restart from the same upgrade state.
        GameState.refillEnergy = GameState.savedRefillEnergy;
        GameState.magnetLevel = GameState.savedMagnetLevel;
        GameState.upgradeLevel = GameState.savedUpgradeLevel;
        GameState.sequenceStarted = GameState.savedSequenceStarted;
        GameState.warningShown = GameState.savedWarningShown;
        GameCanvas.dirty = true;
        painted = false;
        finished = false;
        // A level lasts 90 seconds, each 15 simulated ticks long.
        timeLeft = 90;
        elapsedTime = 0;
        // With lastHitTick at -100, clock.ticks() - lastHitTick is at least 100 at start, above
        // the 12-tick shake window.
        lastHitTick = -100;
        lastEnergyTick = 0;
        aimFrame = 0;
        lastBlinkTick = 0;
        levelScore = 0;
        score = GameState.carriedScore;
        energy = maxMeter;
        directionSign = 1;
        hintTick = 0;
        alternateTargets = false;
        spawnPhase = false;
        repaintDue = false;
        magnetActive = false;
        coinTaken = false;
        boostActive = false;
        crashed = false;
        fastActive = false;
        shieldActive = false;
        baseSlowed = false;
        sweepSlowed = false;
        touchedBySolid = false;
        manualAim = false;
        moving = false;
        showPopup = false;
        markerCount = 0;
        // Three marker slots; onActorTouched and rayHitsActor add markers only while markerCount
        // is below this length.
        markers = new Marker[3];
        markerPositions = new Point[3];
        banner = new Banner(this);
        GameCanvas.loadProgress = 10;
        // The sprite set depends on magnetLevel: below 1, 1..2, or 3 and up.
        if (GameState.magnetLevel < 3) {
            if (GameState.magnetLevel < 1) {
                ringSprite = GameCanvas.loadSprite(52);
                playerSprite = GameCanvas.loadSprite(52);
                aimSprite = GameCanvas.loadSprite(45);
            } else {
                ringSprite = GameCanvas.loadSprite(51);
                playerSprite = GameCanvas.loadSprite(51);
                aimSprite = GameCanvas.loadSprite(44);
            }
            centerSprite = GameCanvas.loadSprite(48);
        } else {
            ringSprite = GameCanvas.loadSprite(50);
            playerSprite = GameCanvas.loadSprite(50);
            aimSprite = GameCanvas.loadSprite(43);
            centerSprite = GameCanvas.loadSprite(33);
        }
        // scoreLabel, energyLabel and timeLabel are positioned by refreshSprites and paint from
        // the static coordinates computed below.
        GameCanvas.loadProgress = 20;
        scoreLabel = GameCanvas.loadSprite(54);
        energyLabel = GameCanvas.loadSprite(55);
        timeLabel = GameCanvas.loadSprite(53);
        arrowSprite = GameCanvas.loadSprite(35);
        arrowLitSprite = GameCanvas.loadSprite(34);
        GameCanvas.loadProgress = 30;
        // Puts the labels so that label, a 3-pixel gap and one text line sit vertically centred
        // inside the bottom bar.
        int labelY = GameCanvas.screenHeight - bottomBar.height
                + (bottomBar.height - 3 - scoreLabel.height - MenuScreen.lineHeight) / 2;
        timeLabelY = labelY;
        energyLabelY = labelY;
        scoreLabelY = labelY;
        // Label positions as fractions of the width; in survival, which has no time label, score
        // and energy move inward by a fifteenth of the width. Example, width 176: score 38 (alt
        // 49), time 80, energy 123 (alt 112).
        scoreLabelX = GameCanvas.screenWidth * 22 / 100;
        scoreLabelXAlt = scoreLabelX + GameCanvas.screenWidth / 15;
        energyLabelX = GameCanvas.screenWidth * 70 / 100;
        energyLabelXAlt = energyLabelX - GameCanvas.screenWidth / 15;
        timeLabelX = GameCanvas.screenWidth * 46 / 100;
        // Shifting right by one halves the width, rounding down for odd widths.
        aimHalf = aimSprite.width >> 1;
        ballHalf = ringSprite.width >> 1;
        sweepAngle = 0;
        baseAngle = 0;
        aimAngle = 0;
        baseSpeed = 0;
        sweepSpeed = 0;
        ballPoint = new Point(0, 0);
        aimPoint = new Point(0, 0);
        savedBallPoint = new Point(0, 0);
        savedAimPoint = new Point(0, 0);
        savedBaseAngle = 0;
        savedAimAngle = 0;
        savedSweepAngle = 0;
        hintAimLeft = new Point(0, 0);
        hintAimRight = new Point(0, 0);
        hintBaseLeft = new Point(0, 0);
        hintBaseRight = new Point(0, 0);
        GameCanvas.frameSprite.setFrame(0);
        bottomBar.setPosition(0, GameCanvas.screenHeight - bottomBar.height);
        shop = new MenuScreen(GameCanvas.screenWidth, null);
        shop.buildLayout();
        GameCanvas.loadProgress = 40;
        // Builds the resource name from mode and level id; campaign ids are zero-padded to two
        // digits, so 7 gives level07.lev and 12 gives level12.lev, while modes 3 and others prefix
        // a single 0.
        if (GameState.mode == 1) {
            loadLevel("level" + (levelId < 10 ? "0" + levelId : String.valueOf(levelId)) + ".lev");
        } else if (GameState.mode == 3) {
            loadLevel("time0" + levelId + ".lev");
        } else {
            loadLevel("survival0" + levelId + ".lev");
        }
        // All five frame flags start clear; in the campaign nothing in this class sets them again.
        slotUsed = new boolean[5];
        for (int i = 0; i < slotUsed.length; i++) {
            slotUsed[i] = false;
        }
        GameCanvas.loadSprite(40);
        refreshSprites();
        switch (GameState.mode) {
            case 1: {
                // Campaign: pairsLeft counts the coins the level file placed.
                pairsLeft = 0;
                for (int i = 0; i < pieces.length; i++) {
                    switch (pieces[i].state) {
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                            pairsLeft++;
                            break;
                        default:
                            break;
                    }
                }
                levelPlayer = new LevelPlayer();
                levelPlayer.init();
                GameCanvas.loadProgress = 90;
                // After the tutorial level the level player only needs the piece list; the
                // tutorial below hands it one coin and one lock instead.
                if (GameState.level > 1) {
                    levelPlayer.updateSelection(pieces);
                    break;
                }
                // Keeps the last coin and the last lock found in pieces; either stays null if the
                // file has none.
                Piece[] pair = new Piece[2];
                for (int i = 0; i < pieces.length; i++) {
                    switch (pieces[i].state) {
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                            pair[0] = pieces[i];
                            break;
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                            pair[1] = pieces[i];
                            break;
                        default:
                            break;
                    }
                }
                levelPlayer.filterSprites(pair);
                levelPlayer.advance();
                break;
            }
            // Time and survival modes: the level player plays from the start, and extra pickups
            // and coin/lock pairs are added.
            case 2:
            case 3: {
                GameState.sequenceStarted = true;
                levelPlayer = new LevelPlayer();
                levelPlayer.playing = true;
                levelPlayer.sendAction(0);
                spawnInterval = 16;
                // Same closed form as update, but the tip is placed by turning the outer segment
                // around the ball, using the angles read from the file.
                aimRadius = Math.abs(scaledSin((sweepAngle - 180) / 2, 40));
                ballPoint = pointOnCircle(centerX, centerY, 20, baseAngle);
                aimPoint = pointOnCircle(ballPoint.x, ballPoint.y, 20, (baseAngle + sweepAngle) % 360);
                aimSprite.setPosition(aimPoint.x - aimHalf, aimPoint.y - aimHalf);
                GameCanvas.loadProgress = 90;
                // Pieces of state 2 or 15 become obstacles; spawned pickups and pairs are kept off
                // them.
                Piece[] found = new Piece[pieces.length];
                int foundCount = 0;
                for (int i = 0; i < pieces.length; i++) {
                    switch (pieces[i].state) {
                        case 2:
                        case 15:
                            found[foundCount] = pieces[i];
                            foundCount++;
                            break;
                        default:
                            break;
                    }
                }
                obstacles = new Piece[foundCount];
                for (int i = 0; i < foundCount; i++) {
                    obstacles[i] = found[i];
                }
                // new pieces go after the leading hub and slow-zone pieces
                int insertAt;
                for (insertAt = 0; insertAt < pieces.length
                        && (pieces[insertAt].state == 1 || pieces[insertAt].state == 17
                        || pieces[insertAt].state == 16); insertAt++) {
                }
                // Opens a gap of 9 at insertAt for three bonus pieces, three coins and three
                // locks. Example: 12 pieces with insertAt 2 become 21, old 0..1 stay, old 2..11
                // move to 11..20, and new pieces fill 2..10, so they update and draw after the hub
                // and zones.
                int length = pieces.length;
                Piece[] oldPieces = pieces;
                pieces = new Piece[length + 9];
                System.arraycopy(oldPieces, 0, pieces, 0, insertAt);
                System.arraycopy(oldPieces, insertAt, pieces, insertAt + 9, length - insertAt);
                bonusPieces = new Piece[3];
                pairPieces = new Piece[6];
                for (int i = 0; i < 3; i++) {
                    pieces[insertAt + i] = new Piece(this);
                    bonusPieces[i] = pieces[insertAt + i];
                }
                // Coins use sprite 11 plus effect sprite 9 and locks use sprite 12 with an
                // overlay; all start hidden until the first spawn round places them.
                for (int i = 0; i < 3; i++) {
                    pieces[insertAt + 3 + i] = new Piece(this);
                    pieces[insertAt + 6 + i] = new Piece(this);
                    pieces[insertAt + 3 + i].startAnimationWithEffect(GameCanvas.loadSprite(11), GameCanvas.loadSprite(9), 0, 0, -1);
                    pieces[insertAt + 6 + i].startAnimation(GameCanvas.loadSprite(12), 0, 0, -1);
                    pairPieces[i] = pieces[insertAt + 3 + i];
                    pairPieces[i + 3] = pieces[insertAt + 6 + i];
                    pairPieces[i].sprite.visible = false;
                    Piece.getEffect(pairPieces[i]).visible = false;
                    pairPieces[i + 3].sprite.visible = false;
                    pairPieces[i + 3].overlay.visible = false;
                }
                // Pieces are positioned by their position field; this copies it into the sprites
                // so the first collision tests see real places.
                for (int i = 0; i < pieces.length; i++) {
                    if (pieces[i].sprite != null) {
                        pieces[i].sprite.setPosition(pieces[i].position.x, pieces[i].position.y);
                    }
                }
                // Loads the sprite ids that placeActor and the pair pieces request later.
                GameCanvas.loadSprite(20);
                GameCanvas.loadSprite(14);
                GameCanvas.loadSprite(15);
                GameCanvas.loadSprite(18);
                GameCanvas.loadSprite(17);
                GameCanvas.loadProgress = 100;
                GameCanvas.loadSprite(19);
                GameCanvas.loadSprite(16);
                GameCanvas.loadSprite(47);
                GameCanvas.loadSprite(11);
                GameCanvas.loadSprite(12);
                // Initial placements: bonus piece 0 is kind 1, bonus piece 1 is random in survival
                // and kind 5 otherwise, bonus piece 2 is random. They are hidden straight away, so
                // the spawn rounds in update bring them back one at a time.
                placeActor(bonusPieces[0], 1);
                if (GameState.mode == 2) {
                    placeActor(bonusPieces[1], -1);
                } else {
                    placeActor(bonusPieces[1], 5);
                }
                placeActor(bonusPieces[2], -1);
                bonusPieces[0].sprite.visible = false;
                bonusPieces[1].sprite.visible = false;
                bonusPieces[2].sprite.visible = false;
                // With pairsLeft 0 the first simulated tick lays out a batch of pairCount (1)
                // pairs, and the first bonus piece appears after more than 16 ticks.
                spawnPhase = true;
                lastSpawnTick = 0;
                pairCount = 1;
                pairsLeft = 0;
                break;
            }
            default:
                break;
        }
        GameCanvas.loadProgress = 100;
        magnetAnim = new CursorAnimator(this, 17);
        shieldAnim = new CursorAnimator(this, 47);
        boostAnim = new CursorAnimator(this, 19);
        fastAnim = new CursorAnimator(this, 18);
        usedCorners = 0;
        GameCanvas.inGame = false;
        // Play begins; the level player and a new clock start fresh, and staticReady is set last
        // so update starts only now.
        state = 1;
        clock = new Clock();
        lastKey = -1;
        inputLocked = false;
        staticReady = true;
    }

    /**
     * Releases a fixed list of sprite ids covering all three sprite-set variants chosen in
     * startLevel, then drops the references this screen holds, including every piece (the bonus
     * and pair pieces live inside pieces too) and the banner's slot arrays.
     */
    public final void dispose() {
        shop.release();
        GameCanvas.unloadSprite(52);
        GameCanvas.unloadSprite(51);
        GameCanvas.unloadSprite(50);
        GameCanvas.unloadSprite(45);
        GameCanvas.unloadSprite(44);
        GameCanvas.unloadSprite(43);
        GameCanvas.unloadSprite(48);
        GameCanvas.unloadSprite(33);
        GameCanvas.unloadSprite(5);
        GameCanvas.unloadSprite(2);
        GameCanvas.unloadSprite(3);
        GameCanvas.unloadSprite(39);
        GameCanvas.unloadSprite(32);
        GameCanvas.unloadSprite(31);
        GameCanvas.unloadSprite(38);
        GameCanvas.unloadSprite(30);
        GameCanvas.unloadSprite(29);
        GameCanvas.unloadSprite(37);
        GameCanvas.unloadSprite(28);
        GameCanvas.unloadSprite(27);
        GameCanvas.unloadSprite(20);
        GameCanvas.unloadSprite(11);
        GameCanvas.unloadSprite(12);
        GameCanvas.unloadSprite(55);
        GameCanvas.unloadSprite(54);
        GameCanvas.unloadSprite(53);
        GameCanvas.unloadSprite(46);
        GameCanvas.unloadSprite(47);
        GameCanvas.unloadSprite(36);
        GameCanvas.unloadSprite(4);
        GameCanvas.unloadSprite(8);
        GameCanvas.unloadSprite(9);
        GameCanvas.unloadSprite(14);
        GameCanvas.unloadSprite(19);
        GameCanvas.unloadSprite(18);
        GameCanvas.unloadSprite(17);
        GameCanvas.unloadSprite(16);
        GameCanvas.unloadSprite(25);
        GameCanvas.unloadSprite(24);
        GameCanvas.unloadSprite(23);
        GameCanvas.unloadSprite(34);
        GameCanvas.unloadSprite(35);
        GameCanvas.unloadSprite(40);
        magnetAnim.sprite = null;
        shieldAnim.sprite = null;
        boostAnim.sprite = null;
        fastAnim.sprite = null;
        levelPlayer.release();
        levelPlayer = null;
        if (shop != null) {
            shop.release();
            shop = null;
        }
        popup = null;
        centerSprite = null;
        ringSprite = null;
        playerSprite = null;
        aimSprite = null;
        scoreLabel = null;
        energyLabel = null;
        timeLabel = null;
        arrowSprite = null;
        arrowLitSprite = null;
        for (int i = 0; i < pieces.length; i++) {
            pieces[i].sprite = null;
            Piece.clearEffect(pieces[i], null);
            pieces[i].overlay = null;
            pieces[i] = null;
        }
        pieces = null;
        bonusPieces = null;
        obstacles = null;
        ballPoint = null;
        aimPoint = null;
        markers = null;
        clock = null;
        Banner oldBanner = banner;
        // The banner keeps ten slots; each is cleared before the array itself is dropped.
        for (int i = 0; i < 10; i++) {
            oldBanner.slots[i] = null;
        }
        oldBanner.slots = null;
        oldBanner.ticksLeft = null;
        oldBanner.drawnOnTop = null;
    }

    /**
     * Starts the level player's sequence once per GameState.sequenceStarted, which startLevel
     * restores from its saved copy; the timed pickups in onEvent call this.
     */
    private void startSequence() {
        if (!GameState.sequenceStarted) {
            levelPlayer.playing = true;
            levelPlayer.paused = false;
            GameState.sequenceStarted = true;
            levelPlayer.sendAction(8192);
        }
    }

    /**
     * Advances one tick. Nothing happens until startLevel sets staticReady. In state 1 the
     * arm-and-pieces simulation runs while the level player is idle or paused, or before the first
     * paint; otherwise the level player ticks instead. State 2 animates shop and state 3 steps the
     * tally. An exception is printed and swallowed, and repaintDue is then left as it was.
     */
    public final void update() {
        if (!staticReady) {
            repaintDue = false;
            return;
        }
        try {
            switch (state) {
                case 1:
                    // state is 1 inside this case, so the state test always passes here. The break
                    // at the end of this block skips levelPlayer.tick(), so the simulation and the
                    // level player never run in the same tick.
                    if (!finished && (!levelPlayer.playing || levelPlayer.paused) && state != 3 || !painted) {
                        banner.update();
                        for (int i = 0; i < markerCount; i++) {
                            // Marker lifetimes count down once per simulated tick. The first time
                            // any marker drops below 10 while GameState.warningShown is false, the
                            // level player is started with action 1 and the arm is halted.
                            markers[i].ttl--;
                            if (!GameState.warningShown && markers[i].ttl < 10) {
                                levelPlayer.sendAction(1);
                                levelPlayer.playing = true;
                                levelPlayer.paused = false;
                                GameState.warningShown = !GameState.warningShown;
                                stopMovement();
                            }
                            // An expired marker frees its piece, which stops that piece's
                            // tickIncome, and the rest of the list shifts down so live markers
                            // stay packed at the front.
                            if (markers[i].ttl < 0) {
                                if (markers[i].piece != null) {
                                    markers[i].piece.active = false;
                                }
                                markers[i] = null;
                                markerPositions[i] = null;
                                for (int j = i; j < markerCount - 1; j++) {
                                    markers[j] = markers[j + 1];
                                    markerPositions[j] = markerPositions[j + 1];
                                }
                                markerCount--;
                                markers[markerCount] = null;
                                markerPositions[markerCount] = null;
                            }
                        }
                        // Locked input freezes the arm every tick, whatever speeds the key
                        // handlers set.
                        if (inputLocked) {
                            baseSpeed = 0;
                            sweepSpeed = 0;
                            moving = false;
                        }
                        // Speeds are rebuilt from their sign. With neither slow flag set, the
                        // inner segment turns 3 degrees per tick, 4 when fast; with either flag
                        // set it turns 1, or 5/2 = 2 when fast. The flags read here were left by
                        // the previous tick's collisions, because they are cleared further down
                        // before this tick's tests.
                        if (!baseSlowed && !sweepSlowed || baseSpeed == 0) {
                            if (baseSpeed != 0) {
                                if (fastActive) {
                                    baseSpeed = baseSpeed > 0 ? 4 : -4;
                                } else {
                                    baseSpeed = baseSpeed > 0 ? 3 : -3;
                                }
                            }
                        } else if (!fastActive) {
                            baseSpeed = baseSpeed > 0 ? 1 : -1;
                        } else {
                            baseSpeed = (baseSpeed > 0 ? 5 : -5) / 2;
                        }
                        // The outer segment is slowed only by sweepSlowed: 1 or 2 degrees per
                        // tick, otherwise 3 or 4.
                        if (sweepSlowed && sweepSpeed != 0) {
                            if (sweepSpeed < 0) {
                                sweepSpeed = fastActive ? -2 : -1;
                            } else {
                                sweepSpeed = fastActive ? 2 : 1;
                            }
                        } else if (sweepSpeed != 0) {
                            if (sweepSpeed < 0) {
                                sweepSpeed = fastActive ? -4 : -3;
                            } else {
                                sweepSpeed = fastActive ? 4 : 3;
                            }
                        }
                        // Adding 360 once is enough to leave a negative angle in range because a
                        // step never exceeds 4 degrees; the modulo then keeps 0..359.
                        baseAngle += baseSpeed;
                        if (baseAngle < 0) {
                            baseAngle += 360;
                        }
                        baseAngle %= 360;
                        sweepAngle += sweepSpeed;
                        if (sweepAngle < 0) {
                            sweepAngle += 360;
                        }
                        sweepAngle %= 360;
                        // Closed form for the tip of two 20-pixel segments: its distance is
                        // 40*|sin((sweep-180)/2)|, which equals 40*|cos(sweep/2)|, and its
                        // direction is half the sweep past baseAngle, turned 180 from sweep 180
                        // on, where the cosine is negative. Example: sweep 0 gives sinLookup(-90)
                        // = -65536, radius 40, direction baseAngle, the arm fully stretched.
                        if (sweepAngle >= 180) {
                            aimAngle = (baseAngle + sweepAngle / 2 + 180) % 360;
                        } else {
                            aimAngle = (baseAngle + sweepAngle / 2) % 360;
                        }
                        aimRadius = Math.abs(scaledSin((sweepAngle - 180) / 2, 40));
                        ballPoint = pointOnCircle(centerX, centerY, 20, baseAngle);
                        // Inner-segment keys leave manualAim clear and place the tip by the closed
                        // form, with sweep 180 put exactly on the hub. Outer-segment keys set it,
                        // and the tip is found by turning the outer segment around the ball.
                        if (!manualAim) {
                            if (sweepAngle != 180) {
                                aimPoint = pointOnCircle(centerX, centerY, aimRadius, aimAngle);
                            } else {
                                aimPoint.setPosition(centerX, centerY);
                            }
                        } else {
                            aimPoint = pointOnCircle(ballPoint.x, ballPoint.y, 20, (baseAngle + sweepAngle) % 360);
                        }
                        // Hints are recomputed only while the arm is still, when effectsOn is set
                        // or during tutorial playback. More than 7 ticks after the last swap, the
                        // hint flips between the inner and the outer segment; 335 is -25 degrees,
                        // so the arrows sit 25 degrees either side.
                        if ((GameCanvas.effectsOn || GameState.level == 1 && levelPlayer != null && levelPlayer.playing)
                                && !moving) {
                            if (clock.ticks() - hintTick > 7) {
                                alternateTargets = !alternateTargets;
                                hintTick = clock.ticks();
                                if (GameState.level == 1 && levelPlayer != null && levelPlayer.playing && alternateTargets) {
                                    useAltArrows = !useAltArrows;
                                }
                            }
                            if (GameState.level == 1 && levelPlayer != null && levelPlayer.playing) {
                                // stepIndex() - 2 of 1 and 2 are the inner-segment steps and 3 and
                                // 4 the outer-segment steps, matching the keys checked at the end
                                // of this block.
                                switch (levelPlayer.stepIndex() - 2) {
                                    case 1:
                                    case 2:
                                        hintBaseLeft = pointOnCircle(centerX, centerY, 20, (baseAngle + 335) % 360);
                                        hintBaseRight = pointOnCircle(centerX, centerY, 20, (baseAngle + 25) % 360);
                                        break;
                                    case 3:
                                    case 4:
                                        hintAimLeft = pointOnCircle(ballPoint.x, ballPoint.y, 20, (baseAngle + sweepAngle + 335) % 360);
                                        hintAimRight = pointOnCircle(ballPoint.x, ballPoint.y, 20, (baseAngle + sweepAngle + 25) % 360);
                                        break;
                                    default:
                                        break;
                                }
                            } else if (alternateTargets) {
                                hintAimLeft = pointOnCircle(ballPoint.x, ballPoint.y, 20, (baseAngle + sweepAngle + 335) % 360);
                                hintAimRight = pointOnCircle(ballPoint.x, ballPoint.y, 20, (baseAngle + sweepAngle + 25) % 360);
                            } else {
                                hintBaseLeft = pointOnCircle(centerX, centerY, 20, (baseAngle + 335) % 360);
                                hintBaseRight = pointOnCircle(centerX, centerY, 20, (baseAngle + 25) % 360);
                            }
                        }
                        // Sprites are placed by their top-left corner, so subtracting the half
                        // widths centres them on the computed points.
                        playerSprite.setPosition(ballPoint.x - ballHalf, ballPoint.y - ballHalf);
                        aimSprite.setPosition(aimPoint.x - aimHalf, aimPoint.y - aimHalf);
                        if (banner.queued && !levelPlayer.playing) {
                            banner.show(9, true);
                        }
                        // All pieces move before the contact tests, so the tests see this tick's
                        // positions.
                        for (int i = 0; i < pieces.length; i++) {
                            if (pieces[i] != null) {
                                pieces[i].update();
                            }
                        }
                        // Broad phase: the quadrant masks of both arm sprites are ORed, and only
                        // pieces whose cell shares a bit and which are visible, or have no sprite,
                        // are tested. Example: an arm wholly right of and above the hub gives mask
                        // 1, so a piece with cell 8 is skipped.
                        int quadrants = edgeMask(playerSprite.x, playerSprite.y,
                                playerSprite.x + playerSprite.width, playerSprite.y + playerSprite.height)
                                | edgeMask(aimSprite.x, aimSprite.y,
                                aimSprite.x + aimSprite.width, aimSprite.y + aimSprite.height);
                        Piece[] candidates = new Piece[pieces.length];
                        int candidateCount = 0;
                        for (int i = 0; i < pieces.length; i++) {
                            if (pieces[i] != null && (pieces[i].cell & quadrants) != 0
                                    && (pieces[i].sprite == null || pieces[i].sprite.visible)) {
                                candidates[candidateCount] = pieces[i];
                                candidateCount++;
                            }
                        }
                        Piece[] nearby = new Piece[candidateCount];
                        for (int i = 0; i < candidateCount; i++) {
                            nearby[i] = candidates[i];
                        }
                        // Contact flags are rebuilt from this tick's tests; the speed rules above
                        // already consumed the previous values.
                        touchedBySolid = false;
                        baseSlowed = false;
                        sweepSlowed = false;
                        for (int i = 0; i < nearby.length; i++) {
                            // Each arm sprite is tested with two collision strips, a tall one and
                            // a wide one, so a piece met by both is reported twice; the pickups
                            // guard against paying twice through animating. Side 1 is the aim tip,
                            // side 2 the ball. A rollback inside onActorTouched moves the sprites,
                            // so later strips test the restored pose.
                            aimSprite.setCollisionRect(3, 0, aimHalf + 4, aimSprite.height);
                            if (collides(aimSprite, nearby[i])) {
                                onActorTouched(1, nearby[i]);
                            }
                            aimSprite.setCollisionRect(0, 3, aimSprite.width, aimHalf + 4);
                            if (collides(aimSprite, nearby[i])) {
                                onActorTouched(1, nearby[i]);
                            }
                            playerSprite.setCollisionRect(3, 0, ballHalf + 2, playerSprite.height);
                            if (collides(playerSprite, nearby[i])) {
                                onActorTouched(2, nearby[i]);
                            }
                            playerSprite.setCollisionRect(0, 3, playerSprite.width, ballHalf + 2);
                            if (collides(playerSprite, nearby[i])) {
                                onActorTouched(2, nearby[i]);
                            }
                            // States 2, 3, 14 and 15 are also tested against the arm segments as
                            // rays, outer segment first; the inner one is tried only when
                            // rayHitsActor returns false.
                            switch (nearby[i].state) {
                                case 2:
                                case 3:
                                case 14:
                                case 15:
                                    if (!rayHitsActor(nearby[i], ballPoint.x, ballPoint.y, aimPoint.x, aimPoint.y)) {
                                        rayHitsActor(nearby[i], centerX, centerY, ballPoint.x, ballPoint.y);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Each active piece adds tickIncome per tick, except during tutorial
                        // playback, under the magnet or with input locked; clearRetreating is then
                        // called with false on every piece.
                        for (int i = 0; i < pieces.length; i++) {
                            if (pieces[i] != null) {
                                if (pieces[i].active && (!levelPlayer.playing || GameState.level != 1) && !magnetActive
                                        && !inputLocked) {
                                    energy += tickIncome;
                                }
                                Piece.clearRetreating(pieces[i], false);
                            }
                        }
                        // Campaign and time modes: more than 2 ticks after the last charge, moving
                        // costs 50 energy unless the magnet is on or the tutorial plays, refill
                        // adds 20 up to maxMeter until the game is over, and energy is clamped at
                        // 0.
                        switch (GameState.mode) {
                            case 1:
                            case 3:
                                if (clock.ticks() - lastEnergyTick > 2) {
                                    lastEnergyTick = clock.ticks();
                                    if (!magnetActive && moving && (!levelPlayer.playing || GameState.level != 1)) {
                                        energy -= 50;
                                    }
                                    if (GameState.refillEnergy && !gameOver) {
                                        energy += 20;
                                        energy = Math.min(maxMeter, energy);
                                    }
                                    energy = Math.max(energy, 0);
                                }
                                // A second passes when ticks % 15 is 14, so once per 15 simulated
                                // ticks, but not during tutorial playback or while any of the
                                // listed banner flags is set. Example: 90 seconds last 1350 such
                                // ticks.
                                if (levelPlayer.playing && GameState.level == 1 || clock.ticks() % 15 != 14
                                        || banner.done || banner.timeOutShown || banner.locked
                                        || banner.energyOutShown) {
                                    break;
                                }
                                timeLeft--;
                                elapsedTime++;
                                break;
                            // Survival charges and refills the same way but counts no time and
                            // does not clamp energy here; the game-over check below resets it to 0
                            // when it shows the energy banner.
                            case 2:
                                if (clock.ticks() - lastEnergyTick > 2) {
                                    lastEnergyTick = clock.ticks();
                                    if (!magnetActive && moving) {
                                        energy -= 50;
                                    }
                                    if (GameState.refillEnergy) {
                                        energy += 20;
                                        energy = Math.min(maxMeter, energy);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        // After a coin is taken, the aim sprite swaps between frames 0 and 1 every
                        // third tick.
                        if (coinTaken && clock.ticks() - lastBlinkTick > 2) {
                            aimFrame++;
                            aimFrame %= 2;
                            aimSprite.setFrame(aimFrame);
                            lastBlinkTick = clock.ticks();
                        }
                        // Each timed effect, reversal included, ends 80 ticks after its start
                        // tick; a new pickup of the same kind restarts the count.
                        if (magnetActive && clock.ticks() - magnetStart > 80) {
                            magnetActive = false;
                        }
                        if (shieldActive && clock.ticks() - shieldStart > 80) {
                            shieldActive = false;
                        }
                        if (fastActive && clock.ticks() - fastStart > 80) {
                            fastActive = false;
                        }
                        if (boostActive && clock.ticks() - boostStart > 80) {
                            boostActive = false;
                        }
                        if (directionSign < 0 && clock.ticks() - reverseStart > 80) {
                            directionSign = 1;
                        }
                        // paint shakes the play field for 12 ticks after this stamp.
                        if (touchedBySolid) {
                            lastHitTick = clock.ticks();
                        }
                        // Spawn round (modes 2 and 3). When no coin is pending, the whole batch of
                        // pairCount pairs is laid out again, and spawnedMask records which bonus
                        // pieces are still visible so only hidden ones respawn.
                        if (spawnPhase) {
                            if (pairsLeft == 0) {
                                spawnedMask = 0;
                                for (int i = 0; i < bonusPieces.length; i++) {
                                    if (bonusPieces[i].sprite.visible) {
                                        switch (i) {
                                            case 0:
                                                spawnedMask |= 1;
                                                break;
                                            case 1:
                                                spawnedMask |= 2;
                                                break;
                                            case 2:
                                                spawnedMask |= 4;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                // slotUsed is cleared before and after the batch; during it, it
                                // gives each pair a different frame.
                                for (int i = 0; i < slotUsed.length; i++) {
                                    slotUsed[i] = false;
                                }
                                for (int i = 0; i < pairCount; i++) {
                                    Piece coin = pairPieces[i];
                                    Piece lock = pairPieces[i + 3];
                                    if (coin.sprite != null) {
                                        coin.sprite.visible = true;
                                        Piece.getEffect(coin).visible = true;
                                    }
                                    // Random spots in the central 84-pixel square are retried
                                    // until the coin overlaps no obstacle, visible bonus or pair
                                    // piece, the hub or the aim, and passes isPlacementValid. The
                                    // retry loop has no limit, so a full field keeps it spinning.
                                    boolean free;
                                    do {
                                        free = true;
                                        coin.position.x = (GameCanvas.screenWidth - 84) / 2 + randomUpTo(84) - coin.getWidth() / 2;
                                        coin.position.y = (GameCanvas.screenHeight - 84 - bottomBar.height) / 2 + randomUpTo(84)
                                                - coin.getHeight() / 2;
                                        coin.sprite.setPosition(coin.position.x, coin.position.y);
                                        for (int j = 0; j < obstacles.length && free; j++) {
                                            if (obstacles[j] != coin && collides(coin.sprite, obstacles[j])) {
                                                free = false;
                                            }
                                        }
                                        for (int j = 0; j < bonusPieces.length && free; j++) {
                                            if (bonusPieces[j].sprite != null && bonusPieces[j].sprite.visible
                                                    && collides(coin.sprite, bonusPieces[j])) {
                                                free = false;
                                            }
                                        }
                                        for (int j = 0; j < pairPieces.length && free; j++) {
                                            if (pairPieces[j].sprite != null && pairPieces[j].sprite.visible
                                                    && pairPieces[j] != coin && collides(coin.sprite, pairPieces[j])) {
                                                free = false;
                                            }
                                        }
                                        if (free && collides(centerSprite, coin)) {
                                            free = false;
                                        }
                                        if (free && collides(aimSprite, coin)) {
                                            free = false;
                                        }
                                        if (free) {
                                            free = isPlacementValid(coin);
                                        }
                                    } while (!free);
                                    // cell holds the quadrant mask used by the broad phase in
                                    // later ticks.
                                    coin.cell = edgeMask(coin.position.x, coin.position.y,
                                            coin.position.x + coin.sprite.width, coin.position.y + coin.sprite.height);
                                    coin.active = false;
                                    Piece.resetFrameIndex(coin, 0);
                                    Piece.resetOverlayIndex(coin, 0);
                                    coin.overlay.setFrame(0);
                                    Piece.resetLastFrameTime(coin, 0L);
                                    if (lock.sprite != null) {
                                        lock.sprite.visible = true;
                                        lock.overlay.visible = true;
                                    }
                                    // Same search for the lock, which must also stay off its own
                                    // coin.
                                    boolean lockFree;
                                    do {
                                        lockFree = true;
                                        lock.position.x = (GameCanvas.screenWidth - 84) / 2 + randomUpTo(84) - lock.sprite.width / 2;
                                        lock.position.y = (GameCanvas.screenHeight - 84 - bottomBar.height) / 2 + randomUpTo(84)
                                                - lock.sprite.height / 2;
                                        lock.sprite.setPosition(lock.position.x, lock.position.y);
                                        for (int j = 0; j < obstacles.length && lockFree; j++) {
                                            if (obstacles[j] != lock && collides(lock.sprite, obstacles[j])) {
                                                lockFree = false;
                                            }
                                        }
                                        for (int j = 0; j < bonusPieces.length && lockFree; j++) {
                                            if (bonusPieces[j].sprite != null && bonusPieces[j].sprite.visible
                                                    && collides(lock.sprite, bonusPieces[j])) {
                                                lockFree = false;
                                            }
                                        }
                                        for (int j = 0; j < pairPieces.length && lockFree; j++) {
                                            if (pairPieces[j].sprite != null && pairPieces[j].sprite.visible
                                                    && pairPieces[j] != lock && collides(lock.sprite, pairPieces[j])) {
                                                lockFree = false;
                                            }
                                        }
                                        if (lockFree && collides(centerSprite, lock)) {
                                            lockFree = false;
                                        }
                                        if (lockFree && collides(aimSprite, lock)) {
                                            lockFree = false;
                                        }
                                        if (lockFree && collides(coin.sprite, lock)) {
                                            lockFree = false;
                                        }
                                        if (lockFree) {
                                            lockFree = isPlacementValid(lock);
                                        }
                                    } while (!lockFree);
                                    lock.cell = edgeMask(lock.position.x, lock.position.y,
                                            lock.position.x + lock.sprite.width, lock.position.y + lock.sprite.height);
                                    lock.active = false;
                                    Piece.resetFrameIndex(lock, 0);
                                    Piece.resetLastFrameTime(lock, 0L);
                                    Piece.resetOverlayIndex(lock, 0);
                                    lock.overlay.setFrame(0);
                                    // Picks a frame index not yet used in this batch; coin state
                                    // 22+slot and lock state 27+slot tie the pair, so slot 2 gives
                                    // coin 24 and lock 29. pairCount reaches at most 3 and
                                    // slotUsed has five entries.
                                    int slot;
                                    do {
                                        slot = randomRange(0, coin.sprite.frameSequence.length - 1);
                                    } while (slotUsed[slot]);
                                    slotUsed[slot] = true;
                                    coin.sprite.setFrame(slot);
                                    coin.state = slot + 22;
                                    lock.sprite.setFrame(slot);
                                    lock.state = slot + 27;
                                }
                                // Other classes lower pairsLeft through decrementPending; at 0 the
                                // next round lays out a new batch.
                                pairsLeft = pairCount;
                                for (int i = 0; i < slotUsed.length; i++) {
                                    slotUsed[i] = false;
                                }
                            }
                            // Once more than spawnInterval ticks have passed, one hidden bonus
                            // piece chosen at random is placed. Draws repeat until a clear bit
                            // comes up, which ends because the mask is not yet 7.
                            if (clock.ticks() - lastSpawnTick > spawnInterval && (spawnedMask & 7) != 7) {
                                int slotBit = 0;
                                do {
                                    switch (randomUpTo(2)) {
                                        case 0:
                                            slotBit = 1;
                                            break;
                                        case 1:
                                            slotBit = 2;
                                            break;
                                        case 2:
                                            slotBit = 4;
                                            break;
                                        default:
                                            break;
                                    }
                                } while ((slotBit & spawnedMask) != 0);
                                switch (slotBit) {
                                    case 1:
                                        placeActor(bonusPieces[0], -1);
                                        lastSpawnTick = clock.ticks();
                                        spawnedMask |= slotBit;
                                        break;
                                    case 2:
                                        // Outside survival bonus piece 1 returns as kind 6;
                                        // survival draws a random kind from 0..5.
                                        if (GameState.mode != 2) {
                                            placeActor(bonusPieces[1], 6);
                                        } else {
                                            placeActor(bonusPieces[1], -1);
                                        }
                                        spawnedMask |= slotBit;
                                        lastSpawnTick = clock.ticks();
                                        break;
                                    case 4:
                                        placeActor(bonusPieces[2], 1);
                                        lastSpawnTick = clock.ticks();
                                        spawnedMask |= slotBit;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // When all three are out the round ends, and the next round waits
                            // longer and may hold more pairs: spawnInterval grows by 4 up to 80
                            // and pairCount = (interval-1)/32 + 1. Example: 20 gives 1 pair, 36
                            // gives 2, 68 and above give 3.
                            if ((spawnedMask & 7) == 7) {
                                spawnPhase = false;
                                spawnInterval += 4;
                                spawnInterval = Math.min(spawnInterval, 80);
                                pairCount = (spawnInterval - 1) / 32 + 1;
                            }
                        }
                        magnetAnim.update();
                        shieldAnim.update();
                        boostAnim.update();
                        fastAnim.update();
                        // Saves the pose reached this tick; refreshPositions restores it when a
                        // later contact is undone.
                        savedBallPoint.setPosition(ballPoint.x, ballPoint.y);
                        savedAimPoint.setPosition(aimPoint.x, aimPoint.y);
                        savedBaseAngle = baseAngle;
                        savedAimAngle = aimAngle;
                        savedSweepAngle = sweepAngle;
                        // The clock advances once per simulated tick, after every stamp of this
                        // tick was taken.
                        clock.advance();
                        // Game over: energy or time shows its banner once (the second argument
                        // tells whether the ball is below the hub). When the banner reports
                        // closed, the campaign adds elapsedTime to GameState.points and asks for
                        // screen 3; other modes set up the results and switch to state 3.
                        if (energy <= 0 || timeLeft < 0 || gameOver) {
                            if (energy <= 0 && !banner.energyOutShown && !banner.locked) {
                                banner.show(5, ballPoint.y > centerY);
                                gameOver = true;
                                energy = 0;
                            }
                            if (timeLeft <= 0 && !banner.timeOutShown && !banner.locked) {
                                banner.show(4, ballPoint.y > centerY);
                                gameOver = true;
                                timeLeft = 0;
                            }
                            if (banner.closed) {
                                if (GameState.mode == 1) {
                                    GameState.points += elapsedTime;
                                    GameCanvas.requestScreen(3);
                                } else {
                                    setupResults();
                                    state = 3;
                                }
                            }
                        }
                        // Paused tutorial steps 1 to 4 resume on keys 18, 16, 17 and 15 in turn;
                        // onKeyDown stores lastKey after mapping the number keys.
                        if (levelPlayer != null && levelPlayer.playing && levelPlayer.paused) {
                            switch (levelPlayer.stepIndex() - 2) {
                                case 1:
                                    if (lastKey == 18) {
                                        levelPlayer.paused = false;
                                    }
                                    break;
                                case 2:
                                    if (lastKey == 16) {
                                        levelPlayer.paused = false;
                                    }
                                    break;
                                case 3:
                                    if (lastKey == 17) {
                                        levelPlayer.paused = false;
                                    }
                                    break;
                                case 4:
                                    if (lastKey == 15) {
                                        levelPlayer.paused = false;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    if (!finished && levelPlayer != null && levelPlayer.playing && !levelPlayer.paused) {
                        levelPlayer.tick();
                    }
                    break;
                case 2:
                    shop.animate();
                    break;
                case 3:
                    // Results tally, held while the popup shows. Steps run once per tick after 20
                    // ticks since tallyTick. Step 0 adds 5 points per 2 seconds, capped at 250,
                    // until timeLeft goes below 0, then restarts the 20-tick wait. Example:
                    // timeLeft 30 ends after 16 steps with 80 points.
                    if (!showPopup) {
                        tallyClock.advance();
                        if (tallyClock.ticks() - tallyTick >= 20) {
                            switch (tallyStep) {
                                case 0:
                                    timeBonus += 5;
                                    timeLeft -= 2;
                                    timeBonus = Math.min(250, timeBonus);
                                    levelTotal = timeBonus + energyBonus + levelScore;
                                    finalScore = timeBonus + energyBonus + score;
                                    coinTotal = GameState.coins + levelTotal;
                                    if (timeLeft < 0) {
                                        tallyStep++;
                                        tallyTick = tallyClock.ticks();
                                        timeLeft = 0;
                                    }
                                    break;
                                // Step 1 adds 5 points per maxMeter/50 energy, capped at 250, and
                                // moves on the tick energy goes below 0. Example: maxMeter 1200
                                // removes 24 per step, so energy 600 takes 26 steps for 130
                                // points.
                                case 1:
                                    energyBonus += 5;
                                    energy -= maxMeter / 50;
                                    if (energy < 0) {
                                        tallyStep++;
                                        energy = 0;
                                    }
                                    energyBonus = Math.min(250, energyBonus);
                                    levelTotal = timeBonus + energyBonus + levelScore;
                                    finalScore = timeBonus + energyBonus + score;
                                    coinTotal = GameState.coins + levelTotal;
                                    break;
                                // Step 2 commits coins and carried score; the campaign also moves
                                // to the next level and raises unlockedLevels. tallyStep 3 leaves
                                // the switch idle.
                                case 2:
                                    GameState.coins = coinTotal;
                                    GameState.carriedScore = finalScore;
                                    if (GameState.mode == 1) {
                                        GameState.level++;
                                        GameState.unlockedLevels = Math.max(GameState.unlockedLevels, GameState.level);
                                    }
                                    showResults = true;
                                    tallyStep++;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            repaintDue = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws only when update has set repaintDue and clears it afterwards, so each update yields at
     * most one frame. State 1 draws the play field, which may shake, then the HUD without shake;
     * state 2 draws shop with the score; state 3 draws the results. Exceptions are printed and
     * swallowed.
     */
    public final void paint(Graphics graphics) {
        try {
            if (repaintDue) {
                switch (state) {
                    case 1: {
                        painted = true;
                        GameCanvas.drawGradient(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight,
                                gradientTop, gradientBottom, 30, 30, true);
                        // Shake applies only while the level player is idle or paused: ±1 pixel
                        // for 12 ticks after a solid contact, ±5 pixels for as long as crashed
                        // stays set.
                        if (!levelPlayer.playing || levelPlayer.paused) {
                            if (clock.ticks() - lastHitTick < 12 && !crashed) {
                                shakeX = randomRange(-1, 1);
                                shakeY = randomRange(-1, 1);
                                graphics.translate(shakeX, shakeY);
                            } else if (crashed) {
                                shakeX = randomRange(-5, 5);
                                shakeY = randomRange(-5, 5);
                                graphics.translate(shakeX, shakeY);
                            } else {
                                graphics.translate(0, 0);
                            }
                        }
                        // Tiles are laid outward from the middle, one copy to the right and a
                        // mirrored copy to the left, so the pattern is symmetric about centerX.
                        if (bgTile != null) {
                            for (int x = 0; x < GameCanvas.centerX; x += bgTile.width) {
                                for (int y = 0; y < GameCanvas.screenHeight; y += bgTile.height) {
                                    bgTile.setPosition(GameCanvas.centerX + x, y);
                                    bgTile.paint(graphics);
                                    bgTile.setPosition(GameCanvas.centerX - x - bgTile.width, y);
                                    bgTile.paint(graphics);
                                }
                            }
                        }
                        for (int i = 0; i < pieces.length; i++) {
                            if (pieces[i] != null) {
                                pieces[i].draw(graphics);
                            }
                        }
                        // Each segment is drawn as a random zigzag in two passes, first colour -1
                        // with divisor 2, then colour -256 with divisor 1; a larger divisor gives
                        // shorter steps along the line. The angle passed chooses the side the
                        // zigzag leans to.
                        drawJaggedLine(graphics, centerX, centerY, ballPoint.x, ballPoint.y, -1, baseAngle, 2);
                        drawJaggedLine(graphics, centerX, centerY, ballPoint.x, ballPoint.y, -256, baseAngle, 1);
                        drawJaggedLine(graphics, ballPoint.x, ballPoint.y, aimPoint.x, aimPoint.y, -1,
                                (baseAngle + sweepAngle) % 360, 2);
                        drawJaggedLine(graphics, ballPoint.x, ballPoint.y, aimPoint.x, aimPoint.y, -256,
                                (baseAngle + sweepAngle) % 360, 1);
                        centerSprite.paint(graphics);
                        ringSprite.paint(graphics);
                        playerSprite.paint(graphics);
                        aimSprite.paint(graphics);
                        // Outside tutorial playback both arrows of the current hint are drawn:
                        // frames 0 and 1 for the inner segment, 2 and 3 for the outer, with the
                        // lit sprite using the frames in swapped order.
                        if (GameCanvas.effectsOn && !moving
                                && (levelPlayer == null || !levelPlayer.playing || GameState.level > 1)) {
                            if (useAltArrows) {
                                if (alternateTargets) {
                                    arrowLitSprite.setPosition(hintAimLeft.x - 5, hintAimLeft.y - 5);
                                    arrowLitSprite.setFrame(3);
                                    arrowLitSprite.paint(graphics);
                                    arrowLitSprite.setPosition(hintAimRight.x - 5, hintAimRight.y - 5);
                                    arrowLitSprite.setFrame(2);
                                    arrowLitSprite.paint(graphics);
                                } else {
                                    arrowLitSprite.setPosition(hintBaseLeft.x - 5, hintBaseLeft.y - 5);
                                    arrowLitSprite.setFrame(1);
                                    arrowLitSprite.paint(graphics);
                                    arrowLitSprite.setPosition(hintBaseRight.x - 5, hintBaseRight.y - 5);
                                    arrowLitSprite.setFrame(0);
                                    arrowLitSprite.paint(graphics);
                                }
                            } else if (!alternateTargets) {
                                arrowSprite.setPosition(hintBaseLeft.x - 5, hintBaseLeft.y - 5);
                                arrowSprite.setFrame(0);
                                arrowSprite.paint(graphics);
                                arrowSprite.setPosition(hintBaseRight.x - 5, hintBaseRight.y - 5);
                                arrowSprite.setFrame(1);
                                arrowSprite.paint(graphics);
                            } else {
                                arrowSprite.setPosition(hintAimLeft.x - 5, hintAimLeft.y - 5);
                                arrowSprite.setFrame(2);
                                arrowSprite.paint(graphics);
                                arrowSprite.setPosition(hintAimRight.x - 5, hintAimRight.y - 5);
                                arrowSprite.setFrame(3);
                                arrowSprite.paint(graphics);
                            }
                        } else if (!moving && levelPlayer != null && levelPlayer.playing && GameState.level <= 1) {
                            switch (levelPlayer.stepIndex() - 2) {
                                case 1:
                                    if (alternateTargets) {
                                        if (useAltArrows) {
                                            arrowLitSprite.setPosition(hintBaseLeft.x - 5, hintBaseLeft.y - 5);
                                            arrowLitSprite.setFrame(1);
                                            arrowLitSprite.paint(graphics);
                                        } else {
                                            arrowSprite.setPosition(hintBaseLeft.x - 5, hintBaseLeft.y - 5);
                                            arrowSprite.setFrame(0);
                                            arrowSprite.paint(graphics);
                                        }
                                    }
                                    break;
                                case 2:
                                    if (alternateTargets) {
                                        if (useAltArrows) {
                                            arrowLitSprite.setPosition(hintBaseRight.x - 5, hintBaseRight.y - 5);
                                            arrowLitSprite.setFrame(0);
                                            arrowLitSprite.paint(graphics);
                                        } else {
                                            arrowSprite.setPosition(hintBaseRight.x - 5, hintBaseRight.y - 5);
                                            arrowSprite.setFrame(1);
                                            arrowSprite.paint(graphics);
                                        }
                                    }
                                    break;
                                case 3:
                                    if (alternateTargets) {
                                        if (useAltArrows) {
                                            arrowLitSprite.setPosition(hintAimLeft.x - 5, hintAimLeft.y - 5);
                                            arrowLitSprite.setFrame(3);
                                            arrowLitSprite.paint(graphics);
                                        } else {
                                            arrowSprite.setPosition(hintAimLeft.x - 5, hintAimLeft.y - 5);
                                            arrowSprite.setFrame(2);
                                            arrowSprite.paint(graphics);
                                        }
                                    }
                                    break;
                                case 4:
                                    if (alternateTargets) {
                                        if (!useAltArrows) {
                                            arrowSprite.setPosition(hintAimRight.x - 5, hintAimRight.y - 5);
                                            arrowSprite.setFrame(3);
                                            arrowSprite.paint(graphics);
                                            break;
                                        }
                                        arrowLitSprite.setPosition(hintAimRight.x - 5, hintAimRight.y - 5);
                                        arrowLitSprite.setFrame(2);
                                        arrowLitSprite.paint(graphics);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Markers show only while the level player is idle or paused.
                        if (markers != null && (!levelPlayer.playing || levelPlayer.paused)) {
                            for (int i = 0; i < markerCount; i++) {
                                markers[i].draw(graphics);
                            }
                        }
                        // Undoes the shake translation, so the bottom bar and HUD never shake, and
                        // clears the offsets for the next frame.
                        graphics.translate(-shakeX, -shakeY);
                        shakeY = 0;
                        shakeX = 0;
                        bottomBar.paint(graphics);
                        int barY = GameCanvas.screenHeight - bottomBar.height
                                + (bottomBar.height - GameCanvas.frameSprite.height) / 2;
                        GameCanvas.frameSprite.setFrame(0);
                        GameCanvas.frameSprite.setPosition(1, barY);
                        GameCanvas.frameSprite.paint(graphics);
                        // frameSprite frame 3 goes on the right end of the bar only while
                        // GameCanvas.dirty is set and inGame is not.
                        if (GameCanvas.dirty && !GameCanvas.inGame) {
                            GameCanvas.frameSprite.setFrame(3);
                            GameCanvas.frameSprite.setPosition(GameCanvas.screenWidth - 1 - GameCanvas.frameSprite.width, barY);
                            GameCanvas.frameSprite.paint(graphics);
                        }
                        switch (GameState.mode) {
                            case 2:
                                scoreLabel.setPosition(scoreLabelXAlt, scoreLabelY);
                                energyLabel.setPosition(energyLabelXAlt, energyLabelY);
                                break;
                            default:
                                scoreLabel.setPosition(scoreLabelX, scoreLabelY);
                                timeLabel.setPosition(timeLabelX, timeLabelY);
                                energyLabel.setPosition(energyLabelX, energyLabelY);
                                break;
                        }
                        energyLabel.paint(graphics);
                        scoreLabel.paint(graphics);
                        if (GameState.mode != 2) {
                            timeLabel.paint(graphics);
                            // Text is centred as if it were 4 glyphs of font.width - 1 pixels each
                            // (the shift multiplies by 4); the score below uses 5 glyphs.
                            drawText(graphics, formatTime(timeLeft, false),
                                    timeLabel.x + (timeLabel.width - (font.width - 1 << 2)) / 2,
                                    timeLabel.y + 3 + timeLabel.height, font, 4, -1);
                        }
                        drawText(graphics, padWithZeros(score, 5),
                                scoreLabel.x + (scoreLabel.width - (font.width - 1) * 5) / 2,
                                scoreLabel.y + 3 + scoreLabel.height, font, 4, -1);
                        // Energy bar: a 28x8 backing with a fill up to 26 pixels wide scaled by
                        // energy. The colour index is (maxMeter - energy) / ((maxMeter + 300) /
                        // 3); with maxMeter 1200 the divisor is 500, so full energy gives 0,
                        // energy 600 gives 1 with a 13-pixel fill, and empty gives 2.
                        graphics.setColor(-16777216);
                        graphics.fillRect(energyLabel.x - 13 - 1 + energyLabel.width / 2,
                                energyLabel.y + energyLabel.height + 2, 28, 8);
                        graphics.setColor(energyColors[(maxMeter - energy) / ((maxMeter + 300) / 3)]);
                        graphics.fillRect(energyLabel.x - 13 + energyLabel.width / 2,
                                energyLabel.y + energyLabel.height + 3, 26 * energy / maxMeter, 6);
                        magnetAnim.paint(graphics);
                        shieldAnim.paint(graphics);
                        boostAnim.paint(graphics);
                        fastAnim.paint(graphics);
                        banner.draw(graphics);
                        if (levelPlayer != null && levelPlayer.playing) {
                            levelPlayer.paint(graphics);
                        }
                        break;
                    }
                    case 2: {
                        shop.paint(graphics);
                        scoreLabel.setPosition(GameCanvas.screenWidth - scoreLabel.width >> 1, scoreLabelY);
                        scoreLabel.paint(graphics);
                        drawText(graphics, padWithZeros(score, 5),
                                scoreLabel.x + (scoreLabel.width - (font.width - 1) * 5) / 2,
                                scoreLabel.y + 3 + scoreLabel.height, font, 4, -1);
                        break;
                    }
                    // Results: a header band holding messageLines, then the results box centred
                    // between the header and the bottom bar.
                    case 3: {
                        GameCanvas.drawGradient(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight,
                                26316, 3394815, 30, 30, true);
                        GameCanvas.drawGradient(graphics, 0, 7, GameCanvas.screenWidth,
                                (MenuScreen.lineHeight + 2) * (messageLines.length + 1), 16635392, 16704256, 10, 10, true);
                        for (int i = 0; i < messageLines.length; i++) {
                            drawText(graphics, messageLines[i],
                                    (GameCanvas.screenWidth - Menu.measureText(messageLines[i].trim(), font, -1)) / 2,
                                    (MenuScreen.lineHeight + 2) / 2 + 7 + i * (MenuScreen.lineHeight + 2), font, 4, -1);
                        }
                        // Same header height that setupResults used when sizing resultsHeight.
                        int headerBottom = 7 + ((MenuScreen.lineHeight + 2) * (messageLines.length + 1) + 7);
                        int boxTop = headerBottom
                                + (GameCanvas.screenHeight - headerBottom - bottomBar.height - 5 - resultsHeight) / 2;
                        GameCanvas.drawGradient(graphics, 0, boxTop, GameCanvas.screenWidth, resultsHeight,
                                16704256, 16742912, 30, 30, true);
                        bottomBar.paint(graphics);
                        if (showResults || showPopup) {
                            GameCanvas.frameSprite.setFrame(0);
                            GameCanvas.frameSprite.setPosition(1, GameCanvas.screenHeight - bottomBar.height
                                    + (bottomBar.height - GameCanvas.frameSprite.height) / 2);
                            GameCanvas.frameSprite.paint(graphics);
                        }
                        // The popup takes the place of the rows.
                        if (showPopup) {
                            popup.setPosition(0, boxTop);
                            popup.paint(graphics);
                            break;
                        }
                        // The time row exists only outside survival; row counts it, so the energy
                        // and score rows move up one row in survival.
                        int row = 0;
                        if (GameState.mode != 2) {
                            timeLabel.setPosition(GameCanvas.screenWidth / 10,
                                    boxTop + resultsPadding - (timeLabel.height - MenuScreen.lineHeight) / 2 - 1);
                            timeLabel.paint(graphics);
                            drawText(graphics, GameCanvas.strings[90], timeLabel.x + timeLabel.width + 10,
                                    boxTop + resultsPadding, font, 4, -1);
                            drawText(graphics, formatTime(timeLeft, false), GameCanvas.screenWidth * 9 / 10 - 5,
                                    boxTop + resultsPadding, font, 8, -1);
                            row++;
                        }
                        energyLabel.setPosition(GameCanvas.screenWidth / 10,
                                boxTop + resultsPadding + row * (MenuScreen.lineHeight + rowGap)
                                - (energyLabel.height - MenuScreen.lineHeight) / 2 - 1);
                        drawText(graphics, GameCanvas.strings[91], energyLabel.x + energyLabel.width + 10,
                                boxTop + resultsPadding + row * (MenuScreen.lineHeight + rowGap), font, 4, -1);
                        // Energy shown as a percentage of maxMeter; 300 of 1200 shows 25.
                        drawText(graphics, String.valueOf(energy * 100 / maxMeter), GameCanvas.screenWidth * 9 / 10 - 5,
                                boxTop + resultsPadding + row * (MenuScreen.lineHeight + rowGap), font, 8, -1);
                        row++;
                        scoreLabel.setPosition(GameCanvas.screenWidth / 10,
                                boxTop + resultsPadding + row * (MenuScreen.lineHeight + rowGap)
                                - (scoreLabel.height - MenuScreen.lineHeight) / 2 - 1);
                        drawText(graphics, GameCanvas.strings[92], scoreLabel.x + scoreLabel.width + 10,
                                boxTop + resultsPadding + row * (MenuScreen.lineHeight + rowGap), font, 4, -1);
                        drawText(graphics, String.valueOf(finalScore), GameCanvas.screenWidth * 9 / 10 - 5,
                                boxTop + resultsPadding + row * (MenuScreen.lineHeight + rowGap), font, 8, -1);
                        energyLabel.paint(graphics);
                        scoreLabel.paint(graphics);
                        // The fifth row (index 4) shows coinTotal in survival and the accumulated
                        // play time with hours elsewhere.
                        if (GameState.mode == 2) {
                            scoreLabel.setPosition(GameCanvas.screenWidth / 10,
                                    boxTop + resultsPadding + 4 * (MenuScreen.lineHeight + rowGap)
                                    - (scoreLabel.height - MenuScreen.lineHeight) / 2 - 1);
                            scoreLabel.paint(graphics);
                            drawText(graphics, GameCanvas.strings[93], scoreLabel.x + scoreLabel.width + 10,
                                    boxTop + resultsPadding + 4 * (MenuScreen.lineHeight + rowGap), font, 4, -1);
                            drawText(graphics, String.valueOf(coinTotal), GameCanvas.screenWidth * 9 / 10 - 5,
                                    boxTop + resultsPadding + 4 * (MenuScreen.lineHeight + rowGap), font, 8, -1);
                            break;
                        }
                        timeLabel.setPosition(GameCanvas.screenWidth / 10,
                                boxTop + resultsPadding + 4 * (MenuScreen.lineHeight + rowGap)
                                - (timeLabel.height - MenuScreen.lineHeight) / 2 - 1);
                        timeLabel.paint(graphics);
                        drawText(graphics, GameCanvas.strings[93], timeLabel.x + timeLabel.width + 10,
                                boxTop + resultsPadding + 4 * (MenuScreen.lineHeight + rowGap), font, 4, -1);
                        drawText(graphics, formatTime(totalTime, true), GameCanvas.screenWidth * 9 / 10 - 5,
                                boxTop + resultsPadding + 4 * (MenuScreen.lineHeight + rowGap), font, 8, -1);
                        break;
                    }
                    default:
                        break;
                }
                repaintDue = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts a turn, ignored while input is locked or the arm already moves; each accepted key
     * sets moving. Keys 16 and 18 turn the inner segment and clear manualAim, keys 15 and 17 turn
     * the outer one and set it. update rewrites the magnitudes each tick, so only the sign chosen
     * here persists: key 15 with baseSpeed negative gives 6, which update turns into 3.
     */
    public final void onKeyPressed(int key) {
        if (!inputLocked) {
            switch (key) {
                case 15:
                    if (!moving) {
                        manualAim = true;
                        if (baseSpeed < 0) {
                            sweepSpeed = 2 * directionSign * 3;
                            break;
                        }
                        sweepSpeed = directionSign * 3;
                        break;
                    }
                    return;
                case 16:
                    if (!moving) {
                        baseSpeed = directionSign * 3;
                        manualAim = false;
                        break;
                    }
                    return;
                case 17:
                    if (!moving) {
                        manualAim = true;
                        if (baseSpeed > 0) {
                            sweepSpeed = -2 * directionSign * 3;
                        } else {
                            sweepSpeed = -directionSign * 3;
                        }
                        moving = true;
                        return;
                    }
                    return;
                case 18:
                    if (!moving) {
                        baseSpeed = -directionSign * 3;
                        moving = true;
                        manualAim = false;
                        return;
                    }
                    return;
                default:
                    return;
            }
            moving = true;
        }
    }

    /**
     * Maps the number-key codes 49, 51, 52 and 54 onto the turn codes 18, 16, 17 and 15, stops the
     * arm and stores the code for the tutorial check. Restarting hintTick delays the next hint
     * swap by 8 ticks.
     */
    public final void onKeyDown(int key) {
        switch (key) {
            case 49:
                key = 18;
                break;
            case 51:
                key = 16;
                break;
            case 52:
                key = 17;
                break;
            case 54:
                key = 15;
                break;
            default:
                break;
        }
        stopMovement();
        lastKey = key;
        hintTick = clock.ticks();
    }

    /**
     * Clearing moving is what lets onKeyPressed accept the next key.
     */
    public final void stopMovement() {
        sweepSpeed = 0;
        baseSpeed = 0;
        moving = false;
    }

    /**
     * Rolls the arm back to the pose saved at the end of the previous simulated tick and moves
     * both arm sprites to match; onActorTouched calls it so a contact with a solid or crash piece
     * undoes this tick's turn.
     */
    private void refreshPositions() {
        baseAngle = savedBaseAngle;
        sweepAngle = savedSweepAngle;
        aimAngle = savedAimAngle;
        ballPoint.setPosition(savedBallPoint.x, savedBallPoint.y);
        aimPoint.setPosition(savedAimPoint.x, savedAimPoint.y);
        playerSprite.setPosition(ballPoint.x - ballHalf, ballPoint.y - ballHalf);
        aimSprite.setPosition(aimPoint.x - aimHalf, aimPoint.y - aimHalf);
    }

    /**
     * Overlap of a sprite and a piece by piece state: zones 16 and 17 use a 22-pixel box at the
     * piece position without reading its sprite; states 14 and 15 tested against an arm sprite use
     * a near-miss box plus a trimmed hit test; everything else calls collidesWith with pixel level
     * off.
     */
    private boolean collides(AnimatedSprite sprite, Piece piece) {
        switch (piece.state) {
            case 16:
            case 17: {
                // An axis passes when the sprite's near edge lies in the zone's span or, failing
                // that, its far edge does. Example: zone at x 100, sprite from 95 to 105 passes on
                // its right edge; a sprite wider than the zone that straddles it fails.
                if (sprite.x < piece.position.x || sprite.x > piece.position.x + 22) {
                    if (sprite.x + sprite.width < piece.position.x) {
                        return false;
                    }
                    if (sprite.x + sprite.width > piece.position.x + 22) {
                        return false;
                    }
                }
                if (sprite.y >= piece.position.y && sprite.y <= piece.position.y + 22) {
                    return true;
                }
                if (sprite.y + sprite.height < piece.position.y) {
                    return false;
                }
                if (sprite.y + sprite.height > piece.position.y + 22) {
                    return false;
                }
                return true;
            }
            default: {
                if (piece.state != 15 && piece.state != 14 || sprite != aimSprite && sprite != playerSprite) {
                    return sprite.collidesWith(piece.sprite, false);
                }
                // A box 10 pixels larger on each side: touching it starts the piece shaking as a
                // warning, and a hit needs overlap both with the piece rectangle trimmed 4 pixels
                // top and bottom and with it trimmed 4 pixels left and right. The full rectangle
                // is restored before returning.
                int left = piece.position.x - 10;
                int top = piece.position.y - 10;
                int right = piece.position.x + piece.sprite.width + 10;
                int bottom = piece.position.y + piece.sprite.height + 10;
                if (rectsOverlap(left, top, right, bottom, sprite.x, sprite.y,
                        sprite.x + sprite.width, sprite.y + sprite.height)) {
                    Piece.setShaking(piece, true);
                    Piece.setShakeStartTime(piece, clock.ticks());
                    piece.sprite.setCollisionRect(0, 4, piece.sprite.width, piece.sprite.height - 8);
                    boolean hit = sprite.collidesWith(piece.sprite, false);
                    piece.sprite.setCollisionRect(4, 0, piece.sprite.width - 8, piece.sprite.height);
                    boolean result = hit && sprite.collidesWith(piece.sprite, false);
                    piece.sprite.setCollisionRect(0, 0, piece.sprite.width, piece.sprite.height);
                    return result;
                }
                return false;
            }
        }
    }

    /**
     * Applies one contact; side is 1 for the aim tip, 2 for the ball and 0 for a segment crossing
     * from rayHitsActor. Pickups answer only to the tip while visible and not yet animating, and
     * setting animating keeps repeat reports from paying again. Pickups pay 25 points, 100 for
     * state 11, 30 for coins and 250 for locks.
     */
    private void onActorTouched(int side, Piece piece) {
        switch (piece.state) {
            case 5:
                if (side == 1 && piece.sprite.visible && !piece.animating) {
                    piece.animating = true;
                    fastActive = true;
                    fastStart = clock.ticks();
                    score += 25;
                    levelScore += 25;
                    fastAnim.reserve();
                    return;
                }
                break;
            case 6:
                if (side == 1 && piece.sprite.visible && !piece.animating) {
                    piece.animating = true;
                    boostActive = true;
                    boostStart = clock.ticks();
                    score += 25;
                    levelScore += 25;
                    boostAnim.reserve();
                    return;
                }
                break;
            case 7:
                if (side == 1 && piece.sprite.visible && !piece.animating) {
                    piece.animating = true;
                    // Energy pickup restores a quarter of maxMeter, capped: with maxMeter 1200,
                    // 1000 becomes 1200, not 1300.
                    energy += maxMeter / 4;
                    energy = Math.min(maxMeter, energy);
                    score += 25;
                    levelScore += 25;
                    return;
                }
                break;
            case 8:
                if (side == 1 && piece.sprite.visible && !piece.animating) {
                    piece.animating = true;
                    magnetActive = true;
                    magnetStart = clock.ticks();
                    score += 25;
                    levelScore += 25;
                    magnetAnim.reserve();
                    return;
                }
                break;
            case 9:
                if (side == 1 && piece.sprite.visible && !piece.animating) {
                    piece.animating = true;
                    timeLeft += 10;
                    score += 25;
                    levelScore += 25;
                    return;
                }
                break;
            case 10:
                if (side == 1 && piece.sprite.visible && !piece.animating) {
                    piece.animating = true;
                    score += 25;
                    levelScore += 25;
                    return;
                }
                break;
            case 11:
                if (side == 1 && piece.sprite.visible && !piece.animating) {
                    score += 100;
                    levelScore += 100;
                    piece.animating = true;
                    return;
                }
                break;
            // A crash piece reacts to any side: the first contact sets crashed and shows banner 6
            // on the piece's side of the hub, and every contact rolls the arm back.
            case 15:
                if (!crashed) {
                    piece.animating = true;
                    crashed = true;
                    banner.show(6, piece.position.y > centerY);
                }
                refreshPositions();
                return;
            // Slow zones only set flags, read by the next tick's speed rules; the arm is not
            // rolled back.
            case 16:
                if (side == 1) {
                    sweepSlowed = true;
                    return;
                }
                if (side == 2) {
                    baseSlowed = true;
                    return;
                }
                break;
            // Any arm contact with a reverse zone flips directions for 80 ticks, restarting the
            // count on each touch.
            case 17:
                if (side != 1 && side != 2) {
                    break;
                }
                directionSign = -1;
                reverseStart = clock.ticks();
                return;
            case 20:
                if (side == 1 && piece.sprite.visible && !piece.animating) {
                    GameState.refillEnergy = true;
                    piece.animating = true;
                    score += 25;
                    levelScore += 25;
                    return;
                }
                break;
            case 21:
                if (side == 1 && piece.sprite.visible && !piece.animating) {
                    shieldActive = true;
                    piece.animating = true;
                    shieldStart = clock.ticks();
                    score += 25;
                    levelScore += 25;
                    shieldAnim.reserve();
                    return;
                }
                break;
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                // A coin is taken only when none is held and the tutorial is not paused; coinTaken
                // stays set until clearCoinTaken.
                if (side == 1 && piece.sprite.visible && !coinTaken && !piece.animating && !levelPlayer.paused) {
                    coinTaken = true;
                    piece.animating = true;
                    score += 30;
                    levelScore += 30;
                    banner.show(1, piece.position.y > centerY);
                    return;
                }
                break;
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
                // A lock scores only when slotUsed holds its frame index; within this class that
                // array is cleared right after each spawn pass.
                if (side == 1 && piece.sprite.visible && slotUsed[piece.sprite.getFrame()] && !piece.animating) {
                    piece.animating = true;
                    score += 250;
                    levelScore += 250;
                    banner.show(2, piece.position.y > centerY);
                    return;
                }
                break;
            default:
                // Any other state counts as solid: touchedBySolid triggers the shake, state 14
                // crashes, other pieces may get a marker, and the arm is rolled back.
                touchedBySolid = true;
                switch (piece.state) {
                    case 14:
                        if (!crashed) {
                            piece.recall(false);
                            piece.animating = true;
                            crashed = true;
                            banner.show(6, piece.position.y > centerY);
                        }
                        break;
                    default: {
                        // An inactive piece gets one marker at the middle of its overlap with the
                        // square point±reach around the touching end. Example: tip (50,50), reach
                        // 6, piece at (40,40) size 20: the corner (44,44) lies inside, so x = 44 +
                        // (min(60,56) - 50 + 6)/2 = 50 and y = 50.
                        if (!piece.active && markerCount < markers.length) {
                            int reach;
                            Point point;
                            switch (side) {
                                case 1:
                                    reach = aimHalf + 1;
                                    point = aimPoint;
                                    break;
                                default:
                                    reach = ballHalf + 1;
                                    point = ballPoint;
                                    break;
                            }
                            if (point.x - reach >= piece.position.x
                                    && point.x - reach <= piece.position.x + piece.sprite.width) {
                                if (point.y - reach >= piece.position.y
                                        && point.y - reach <= piece.position.y + piece.sprite.height) {
                                    markerPositions[markerCount] = new Point(point.x - reach
                                            + (Math.min(piece.position.x + piece.sprite.width, point.x + reach) - point.x + reach) / 2,
                                            point.y - reach
                                            + (Math.min(piece.position.y + piece.sprite.height, point.y + reach) - point.y + reach) / 2);
                                } else if (point.y + reach >= piece.position.y
                                        && point.y + reach <= piece.position.y + piece.sprite.height) {
                                    markerPositions[markerCount] = new Point(point.x - reach
                                            + (Math.min(piece.position.x + piece.sprite.width, point.x + reach) - point.x + reach) / 2,
                                            piece.position.y + (point.y + reach - piece.position.y) / 2);
                                }
                            } else if (point.x + reach >= piece.position.x
                                    && point.x + reach <= piece.position.x + piece.sprite.width) {
                                if (point.y - reach >= piece.position.y
                                        && point.y - reach <= piece.position.y + piece.sprite.height) {
                                    markerPositions[markerCount] = new Point(piece.position.x + (point.x + reach - piece.position.x) / 2,
                                            point.y - reach
                                            + (Math.min(piece.position.y + piece.sprite.height, point.y + reach) - point.y + reach) / 2);
                                } else if (point.y + reach >= piece.position.y
                                        && point.y + reach <= piece.position.y + piece.sprite.height) {
                                    markerPositions[markerCount] = new Point(piece.position.x + (point.x + reach - piece.position.x) / 2,
                                            piece.position.y + (point.y + reach - piece.position.y) / 2);
                                }
                            }
                            // With no corner of the square inside the piece no marker is made and
                            // the piece stays inactive. A new marker makes the piece active, so it
                            // starts adding tickIncome, and banner 7 shows.
                            if (markerPositions[markerCount] != null) {
                                markers[markerCount] = new Marker(markerPositions[markerCount].x,
                                        markerPositions[markerCount].y, piece);
                                markerCount++;
                                // An active piece drains energy every tick until its marker
                                // expires.
                                piece.active = true;
                                banner.show(7, markerPositions[markerCount - 1].y > centerY);
                            }
                        }
                        // State 3 pieces are recalled on contact unless the shield is on.
                        if (piece.state == 3 && !shieldActive) {
                            piece.recall(false);
                        }
                        break;
                    }
                }
                refreshPositions();
                break;
        }
    }

    /**
     * Tests the segment against the piece sprite's rectangle. It returns true as soon as the
     * bounding boxes overlap, even when no edge crossing is found, and update relies on that to
     * skip the second segment. On a crossing, state 3 is recalled, 14 and 15 go to onActorTouched
     * with side 0, and an inactive piece gets a marker at the first crossed edge, checked left,
     * right, top, bottom.
     */
    private boolean rayHitsActor(Piece piece, int x1, int y1, int x2, int y2) {
        int left = piece.sprite.x;
        int right = piece.sprite.x + piece.sprite.width;
        int top = piece.sprite.y;
        int bottom = piece.sprite.y + piece.sprite.height;
        if (Math.max(x1, x2) >= Math.min(left, right) && Math.min(x1, x2) <= Math.max(left, right)
                && Math.max(y1, y2) >= Math.min(top, bottom) && Math.min(y1, y2) <= Math.max(top, bottom)) {
            // Where the line through the segment meets each edge's line; an edge counts as crossed
            // when that point lies within it. A vertical or horizontal segment makes the matching
            // helper return 0, and that 0 is checked like any coordinate.
            int leftY = lerpY(x1, x2, y1, y2, left);
            int rightY = lerpY(x1, x2, y1, y2, right);
            int topX = lerpX(x1, x2, y1, y2, top);
            int bottomX = lerpX(x1, x2, y1, y2, bottom);
            if (leftY >= top && leftY <= bottom || rightY >= top && rightY <= bottom
                    || topX >= left && topX <= right || bottomX >= left && bottomX <= right) {
                if (piece.state == 3) {
                    piece.recall(false);
                } else if (piece.state == 15 || piece.state == 14) {
                    onActorTouched(0, piece);
                }
                if (markerCount < markers.length && !piece.active) {
                    if (leftY >= top && leftY <= bottom) {
                        markers[markerCount] = new Marker(lerpX(x1, x2, y1, y2, leftY), leftY, piece);
                    } else if (rightY >= top && rightY <= bottom) {
                        markers[markerCount] = new Marker(lerpX(x1, x2, y1, y2, rightY), rightY, piece);
                    } else if (topX >= left && topX <= right) {
                        markers[markerCount] = new Marker(topX, lerpY(x1, x2, y1, y2, topX), piece);
                    } else if (bottomX >= left && bottomX <= right) {
                        markers[markerCount] = new Marker(bottomX, lerpY(x1, x2, y1, y2, bottomX), piece);
                    }
                    markerCount++;
                    banner.show(7, markers[markerCount - 1].y > centerY);
                    piece.active = true;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * y on the line through the two points at the given x. Example: (0,0)-(10,20) at x 5 gives
     * 20*5/10 + 0 = 10. Returns 0 when x1 equals x2.
     */
    private static int lerpY(int x1, int x2, int y1, int y2, int x) {
        if (x2 - x1 != 0) {
            return (y2 - y1) * (x - x1) / (x2 - x1) + y1;
        }
        return 0;
    }

    /**
     * x on the line at the given y. Example: (0,0)-(10,20) at y 10 gives 10*10/20 + 0 = 5. Returns
     * 0 when y1 equals y2.
     */
    private static int lerpX(int x1, int x2, int y1, int y2, int y) {
        if (y2 - y1 != 0) {
            return (y - y1) * (x2 - x1) / (y2 - y1) + x1;
        }
        return 0;
    }

    // Draws a random zigzag line from (x1, y1) to (x2, y2)
    private static void drawJaggedLine(Graphics graphics, int x1, int y1, int x2, int y2, int color, int angle,
            int divisor) {
        // Steep lines swap x and y so the walk always advances along x, and the endpoints are
        // ordered left to right; every drawLine swaps back when steep.
        boolean steep = Math.abs(y1 - y2) > Math.abs(x1 - x2);
        if (steep) {
            int swap = x1;
            x1 = y1;
            y1 = swap;
            swap = x2;
            x2 = y2;
            y2 = swap;
        }
        if (x2 < x1) {
            int swap = x2;
            x2 = x1;
            x1 = swap;
            swap = y2;
            y2 = y1;
            y1 = swap;
        }
        int x = x1;
        int y = y1;
        int dir = 1;
        int length = hypot(x2 - x1, y2 - y1);
        int dx = Math.abs(x1 - x2);
        int dy = Math.abs(y1 - y2);
        int side;
        // The side the zigzag leans to comes from the angle's quadrant: 0..90 and 180..270 lean
        // one way, the rest the other.
        if (angle >= 0 && angle <= 90 || angle >= 180 && angle <= 270) {
            side = -1;
        } else {
            side = 1;
        }
        // The walk starts 3 pixels in from the first endpoint.
        x += 3;
        graphics.setColor(color);
        int step = hypot(x - x1, y - y1);
        int prevX = x1 + dx * (x - x1) / length - (y - y1) * (y - y1) / step;
        int prevY = y1 + side * (dy * (x - x1) / length + (x - x1) * (y - y1) / step);
        // Each pass draws up to a peak and back, amplitude 2..4 and alternating direction; x grows
        // by 2*(amplitude/divisor), at least 2, so the loop ends. Example: amplitude 3 with
        // divisor 2 moves x by 2.
        do {
            int amplitude = Math.abs(random.nextInt()) % 3 + 2;
            int advance = amplitude / divisor;
            int dist = hypot(x + advance - x1, y + amplitude * dir - y1);
            int peakX = x1 + dx * (x + advance - x1) / length - amplitude * (y + amplitude * dir - y1) / dist;
            int peakY = y1 + side * (dy * (x + advance - x1) / length + (x + advance - x1) * (y + amplitude * dir - y1) / dist);
            if (steep) {
                graphics.drawLine(prevY, prevX, peakY, peakX);
            } else {
                graphics.drawLine(prevX, prevY, peakX, peakY);
            }
            int midX = x + advance;
            int midY = y + amplitude * dir;
            prevX = x1 + dx * (midX + advance - x1) / length - amplitude * (midY - amplitude * dir - y1) / dist;
            prevY = y1 + side * (dy * (midX + advance - x1) / length + (midX + advance - x1) * (midY - amplitude * dir - y1) / dist);
            if (steep) {
                graphics.drawLine(peakY, peakX, prevY, prevX);
            } else {
                graphics.drawLine(peakX, peakY, prevX, prevY);
            }
            x = midX + advance;
            y = midY - amplitude * dir;
            dir = -dir;
        } while (x < x2);
        // A last stroke joins the final point to the exact endpoint.
        if (steep) {
            graphics.drawLine(prevY, prevX, y2, x2);
            return;
        }
        graphics.drawLine(prevX, prevY, x2, y2);
    }

    // Approximate length of the vector (dx, dy)
    private static int hypot(int dx, int dy) {
        // dx + |dy| - min/2 - min/4 + min/8, with dx used as given, so callers pass it
        // non-negative. Example (30, 40): 70 - 15 - 7 + 3 = 51, against an exact 50.
        int absDy = Math.abs(dy);
        int min = Math.min(dx, absDy);
        return dx + absDy - min / 2 - min / 4 + min / 8;
    }

    /**
     * Angle 0 is up and angles grow clockwise on screen. The four axis angles return exact points;
     * the others build a target along the angle from the sine table, with x from the sine and y
     * from the sine of angle+90, and let pointOnOctant snap to the circle pixel on that ray within
     * octant angle/45.
     */
    private Point pointOnCircle(int cx, int cy, int radius, int angle) {
        switch (angle) {
            case 0:
            case 360:
                return new Point(cx, cy - radius);
            case 90:
                return new Point(cx + radius, cy);
            case 180:
                return new Point(cx, cy + radius);
            case 270:
                return new Point(cx - radius, cy);
            default:
                return pointOnOctant(cx, cy, cx + scaledSin(angle, radius), cy - (sinLookup(angle + 90) * radius >> 16),
                        radius, angle / 45);
        }
    }

    // Walks the midpoint circle and the line to the target together until they meet
    private Point pointOnOctant(int cx, int cy, int targetX, int targetY, int radius, int octant) {
        // Runs the midpoint circle from (0, radius) while a Bresenham line from the centre
        // advances along its major axis until its minor offset passes ox or its step count reaches
        // oy. It stops once the line's step count reaches oy, so (ox, oy) is the circle pixel the
        // line crosses; only the slope of the target matters. The octant mirrors that pair, e.g.
        // octant 1 (45..89 degrees) gives (cx+oy, cy-ox); outside 0..7 it returns null.
        int error = 1 - radius;
        int ddx = 0;
        int ddy = radius * -2;
        int ox = 0;
        int oy = radius;
        int lineStartX = cx;
        int lineStartY = cy;
        boolean steep = Math.abs(cy - targetY) > Math.abs(lineStartX - targetX);
        if (steep) {
            int swap = lineStartX;
            lineStartX = lineStartY;
            lineStartY = swap;
            swap = targetX;
            targetX = targetY;
            targetY = swap;
        }
        int dx = Math.abs(lineStartX - targetX);
        int dy = Math.abs(lineStartY - targetY);
        int lineError = -(dx >> 1);
        int lineY = 0;
        int lineX = 0;
        do {
            if (error >= 0) {
                oy--;
                ddy += 2;
                error += ddy;
            }
            ox++;
            ddx += 2;
            error += ddx + 1;
            do {
                if ((lineError += dy) > 0) {
                    lineY++;
                    lineError -= dx;
                }
                lineX++;
            } while (lineY <= ox && lineX < oy);
        } while (lineX < oy);
        switch (octant) {
            case 0:
                return new Point(cx + ox, cy - oy);
            case 1:
                return new Point(cx + oy, cy - ox);
            case 2:
                return new Point(cx + oy, cy + ox);
            case 3:
                return new Point(cx + ox, cy + oy);
            case 4:
                return new Point(cx - ox, cy + oy);
            case 5:
                return new Point(cx - oy, cy + ox);
            case 6:
                return new Point(cx - oy, cy - ox);
            case 7:
                return new Point(cx - ox, cy - oy);
            default:
                return null;
        }
    }

    /**
     * Wraps an angle into 0..360 and folds it onto the 91-entry table, negating for 181..360.
     * Examples: -90 becomes 270 and returns -sineTable[90]; 200 returns -sineTable[20]; 450
     * becomes 90; 360 returns -sineTable[0], which is 0.
     */
    private static int sinLookup(int n) {
        if (n < 0) {
            n += (Math.abs(n / 360) + 1) * 360;
        } else if (n > 360) {
            n -= n / 360 * 360;
        }
        if (n < 91) {
            return sineTable[n];
        }
        if (n < 181) {
            return sineTable[180 - n];
        }
        if (n < 271) {
            return -sineTable[n - 180];
        }
        if (n < 361) {
            return -sineTable[360 - n];
        }
        return 0;
    }

    /**
     * Sine times scale with the 16 fraction bits shifted off: scaledSin(90, 40) = 65536*40 >> 16 =
     * 40, and scaledSin(-90, 40) = -40.
     */
    private static int scaledSin(int angle, int scale) {
        return sinLookup(angle) * scale >> 16;
    }

    /**
     * Returns 0..n inclusive: the remainder keeps the sign of nextInt(), and abs folds it back.
     * Example: randomUpTo(84) gives 0..84.
     */
    public static int randomUpTo(int n) {
        return Math.abs(random.nextInt() % (n + 1));
    }

    /**
     * Inclusive range: randomRange(-5, 5) is randomUpTo(10) - 5.
     */
    public static int randomRange(int min, int max) {
        return randomUpTo(max - min) + min;
    }

    /**
     * Left-pads with zeros to five characters: 42 becomes "00042"; longer numbers are returned
     * unchanged.
     */
    private static String padWithZeros(int value, int width) {
        String s;
        for (s = String.valueOf(value); s.length() < 5; s = "0" + s) {
        }
        return s;
    }

    /**
     * Raises the text 2 pixels and draws it through Menu.drawText with colour -1.
     */
    public static void drawText(Graphics graphics, String text, int x, int y, AnimatedSprite fontSprite, int anchor,
            int color) {
        y -= 2;
        Menu.drawText(graphics, text, x, y, fontSprite, anchor, -1);
    }

    /**
     * Reads a level: a byte piece count, short baseAngle and sweepAngle, then per piece a byte
     * kind, byte sprite index and short x and y. Kind 1 pieces add byte speed, delay and path
     * length, that many short x,y waypoints and a byte count of linked piece indices. All pieces
     * are created first so links can refer to later records. Exceptions are printed, leaving
     * pieces partly filled.
     */
    private void loadLevel(String fileName) {
        try {
            InputStream input = fileName.getClass().getResourceAsStream("/" + fileName);
            DataInputStream stream = new DataInputStream(input);
            int type = 0;
            // Offsets centre a 95x103 layout above the bottom bar; a width of 176 gives offsetX
            // (176-95)>>1 = 40.
            int offsetX = GameCanvas.screenWidth - 95 >> 1;
            int offsetY = GameCanvas.screenHeight - bottomBar.height - 103 >> 1;
            byte count = stream.readByte();
            pieces = new Piece[count];
            for (int i = 0; i < count; i++) {
                pieces[i] = new Piece(this);
            }
            baseAngle = stream.readShort();
            sweepAngle = stream.readShort();
            int index = 0;
            while (index < count) {
                byte kind = stream.readByte();
                byte spriteIndex = stream.readByte();
                short x = stream.readShort();
                short y = stream.readShort();
                // Sprite indices past itemImages name coin, lock and zone types directly. type is
                // declared outside the loop, so a record that no case matches keeps the previous
                // record's type.
                if (GameCanvas.itemImages.length <= spriteIndex) {
                    switch (spriteIndex) {
                        case 26:
                            type = 22;
                            break;
                        case 27:
                            type = 23;
                            break;
                        case 28:
                            type = 24;
                            break;
                        case 29:
                            type = 25;
                            break;
                        case 30:
                            type = 26;
                            break;
                        case 31:
                            type = 27;
                            break;
                        case 32:
                            type = 28;
                            break;
                        case 33:
                            type = 29;
                            break;
                        case 34:
                            type = 30;
                            break;
                        case 35:
                            type = 31;
                            break;
                        case 36:
                            type = 16;
                            break;
                        case 37:
                            type = 17;
                            break;
                        default:
                            break;
                    }
                } else {
                    // Indices inside itemImages map by image id: the hub images 2, 3 and 5 give
                    // type 1 and also pick the tile and gradient; obstacle images give type 2 or
                    // 3, and image 36 gives 15 or 14, depending on kind 0 or 1.
                    switch (GameCanvas.itemImages[spriteIndex]) {
                        case 2:
                            type = 1;
                            bgTile = GameCanvas.loadSprite(24);
                            gradientTop = 3381504;
                            gradientBottom = 52224;
                            break;
                        case 3:
                            type = 1;
                            bgTile = GameCanvas.loadSprite(23);
                            gradientTop = 16751103;
                            gradientBottom = 13395660;
                            break;
                        case 5:
                            type = 1;
                            bgTile = GameCanvas.loadSprite(25);
                            gradientTop = 26316;
                            gradientBottom = 3394815;
                            break;
                        case 14:
                            type = 10;
                            break;
                        case 15:
                            type = 7;
                            break;
                        case 16:
                            type = 9;
                            break;
                        case 17:
                            type = 8;
                            break;
                        case 18:
                            type = 5;
                            break;
                        case 19:
                            type = 6;
                            break;
                        case 20:
                            type = 11;
                            break;
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 37:
                        case 38:
                        case 39:
                            if (kind == 0) {
                                type = 2;
                                break;
                            }
                            if (kind == 1) {
                                type = 3;
                            }
                            break;
                        case 36:
                            if (kind == 0) {
                                type = 15;
                                break;
                            }
                            if (kind == 1) {
                                type = 14;
                            }
                            break;
                        case 46:
                            type = 20;
                            break;
                        case 47:
                            type = 21;
                            break;
                        default:
                            break;
                    }
                }
                // Moving piece: path[0] is the placed start and the waypoints follow, all shifted
                // by the same offsets.
                if (kind == 1) {
                    byte speed = stream.readByte();
                    byte delay = stream.readByte();
                    byte pathLength = stream.readByte();
                    Point[] path = new Point[pathLength + 1];
                    path[0] = new Point(x + offsetX, y + offsetY);
                    if (pathLength > 0) {
                        for (int j = 0; j < pathLength; j++) {
                            short pathX = stream.readShort();
                            short pathY = stream.readShort();
                            path[j + 1] = new Point(pathX + offsetX, pathY + offsetY);
                        }
                    }
                    pieces[index].startPath(GameCanvas.loadSprite(GameCanvas.itemImages[spriteIndex]), type, speed, delay, path);
                    byte links = stream.readByte();
                    // Link targets are read as piece indices and resolved against the pieces
                    // created upfront.
                    for (int j = 0; j < links; j++) {
                        pieces[index].addChild(pieces[stream.readByte()]);
                    }
                } else {
                    // Static pieces: state 15 adds effect sprite 8, zones are placed without an
                    // animation, coins use sprites 11 and 9, locks sprite 12, and other types use
                    // their own image.
                    switch (type) {
                        case 15:
                            pieces[index].startAnimationWithEffect(GameCanvas.loadSprite(GameCanvas.itemImages[spriteIndex]),
                                    GameCanvas.loadSprite(8), x + offsetX, y + offsetY, type);
                            break;
                        case 16:
                        case 17:
                            pieces[index].placeAt(x + offsetX, y + offsetY, type);
                            break;
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                            pieces[index].startAnimationWithEffect(GameCanvas.loadSprite(11), GameCanvas.loadSprite(9),
                                    x + offsetX, y + offsetY, type);
                            break;
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                            pieces[index].startAnimation(GameCanvas.loadSprite(12), x + offsetX, y + offsetY, type);
                            break;
                        default:
                            pieces[index].startAnimation(GameCanvas.loadSprite(GameCanvas.itemImages[spriteIndex]),
                                    x + offsetX, y + offsetY, type);
                            // A type 1 record also sets the hub centre, taken from pieces[0]
                            // rather than the record just read.
                            if (type == 1) {
                                GameCanvas.loadSprite(4);
                                centerX = pieces[0].position.x + pieces[0].getWidth() / 2;
                                centerY = pieces[0].position.y + pieces[0].getHeight() / 2;
                            }
                            break;
                    }
                }
                index++;
                // Loading fills loadProgress from 40 to 80.
                GameCanvas.loadProgress = 40 + index * 40 / count;
            }
            // make child links mutual
            for (int i = 0; i < pieces.length; i++) {
                // A link the child already holds back is not added again.
                for (int j = 0; j < pieces[i].childCount; j++) {
                    int k;
                    for (k = 0; k < pieces[i].children[j].childCount
                            && pieces[i] != pieces[i].children[j].children[k]; k++) {
                    }
                    if (k == pieces[i].children[j].childCount) {
                        pieces[i].children[j].addChild(pieces[i]);
                    }
                }
            }
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Strict comparisons, so rectangles that only share an edge do not overlap: (0,0,10,10) and
     * (10,0,20,10) give false.
     */
    private static boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2,
            int bottom2) {
        if (left2 < right1 && top2 < bottom1 && right2 > left1 && bottom2 > top1) {
            return true;
        }
        return false;
    }

    // Bit mask of the screen quadrants around the center that the rectangle touches
    private int edgeMask(int left, int top, int right, int bottom) {
        // Bits by quadrant around the hub: 8 top-left, 1 top-right, 4 bottom-left, 2 bottom-right;
        // a rectangle across the hub gets several, and one outside the screen gets 0.
        int mask = 0;
        if (rectsOverlap(0, 0, centerX, centerY, left, top, right, bottom)) {
            mask = 8;
        }
        if (rectsOverlap(centerX, 0, GameCanvas.screenWidth, centerY, left, top, right, bottom)) {
            mask |= 1;
        }
        if (rectsOverlap(0, centerY, centerX, GameCanvas.screenHeight, left, top, right, bottom)) {
            mask |= 4;
        }
        if (rectsOverlap(centerX, centerY, GameCanvas.screenWidth, GameCanvas.screenHeight, left, top, right, bottom)) {
            mask |= 2;
        }
        return mask;
    }

    /**
     * Kinds 0..6 give states 11, 7, 5, 8, 6, 21 and 9; any other kind is drawn at random, from
     * 0..5 in survival and 0..6 elsewhere. The piece is then moved to a random free spot in the
     * central square, with no retry limit, and reset to inactive at frame 0.
     */
    private void placeActor(Piece piece, int kind) {
        if (kind < 0 || kind > 6) {
            switch (GameState.mode) {
                case 2:
                    kind = randomRange(0, 5);
                    break;
                default:
                    kind = randomRange(0, 6);
                    break;
            }
        }
        switch (kind) {
            case 0:
                piece.startAnimation(GameCanvas.loadSprite(20), 0, 0, 11);
                break;
            case 1:
                piece.startAnimation(GameCanvas.loadSprite(15), 0, 0, 7);
                break;
            case 2:
                piece.startAnimation(GameCanvas.loadSprite(18), 0, 0, 5);
                break;
            case 3:
                piece.startAnimation(GameCanvas.loadSprite(17), 0, 0, 8);
                break;
            case 4:
                piece.startAnimation(GameCanvas.loadSprite(19), 0, 0, 6);
                break;
            case 5:
                piece.startAnimation(GameCanvas.loadSprite(47), 0, 0, 21);
                break;
            case 6:
                piece.startAnimation(GameCanvas.loadSprite(16), 0, 0, 9);
                break;
            default:
                break;
        }
        piece.sprite.visible = true;
        boolean free;
        do {
            free = true;
            piece.position.x = (GameCanvas.screenWidth - 84) / 2 + randomUpTo(84) - piece.sprite.width / 2;
            piece.position.y = (GameCanvas.screenHeight - 84 - bottomBar.height) / 2 + randomUpTo(84)
                    - piece.sprite.height / 2;
            piece.sprite.setPosition(piece.position.x, piece.position.y);
            for (int i = 0; i < obstacles.length && free; i++) {
                if (collides(piece.sprite, obstacles[i])) {
                    free = false;
                }
            }
            for (int i = 0; i < bonusPieces.length && free; i++) {
                if (bonusPieces[i].sprite != null && bonusPieces[i].sprite.visible && bonusPieces[i] != piece
                        && collides(piece.sprite, bonusPieces[i])) {
                    free = false;
                }
            }
            for (int i = 0; i < pairPieces.length && free; i++) {
                if (pairPieces[i].sprite != null && pairPieces[i].sprite.visible
                        && collides(piece.sprite, pairPieces[i])) {
                    free = false;
                }
            }
            if (free && collides(centerSprite, piece)) {
                free = false;
            }
            if (free && collides(aimSprite, piece)) {
                free = false;
            }
            if (free) {
                free = isPlacementValid(piece);
            }
        } while (!free);
        piece.cell = edgeMask(piece.position.x, piece.position.y, piece.position.x + piece.sprite.width,
                piece.position.y + piece.sprite.height);
        piece.active = false;
        Piece.resetFrameIndex(piece, 0);
        Piece.resetLastFrameTime(piece, 0L);
    }

    // A piece must stay out of the four corners around the play area
    private boolean isPlacementValid(Piece piece) {
        // Example with a 176x208 screen and a 20-pixel bar: the square spans x 46..130 and y
        // 52..136, so the top-left cut-off reaches x 67 and y 73, 21 pixels into the square.
        int left = (GameCanvas.screenWidth - 84) / 2;
        int right = left + 84;
        int top = (GameCanvas.screenHeight - 84 - bottomBar.height) / 2;
        int bottom = top + 84;
        if (!rectsOverlap(piece.position.x, piece.position.y, piece.position.x + piece.sprite.width,
                piece.position.y + piece.sprite.height, -50, -50, left + 21, top + 21)
                && !rectsOverlap(piece.position.x, piece.position.y, piece.position.x + piece.sprite.width,
                piece.position.y + piece.sprite.height, right - 21, -50, GameCanvas.screenWidth + 50, top + 21)
                && !rectsOverlap(piece.position.x, piece.position.y, piece.position.x + piece.sprite.width,
                piece.position.y + piece.sprite.height, -50, bottom - 21, left + 21, GameCanvas.screenHeight + 50)
                && !rectsOverlap(piece.position.x, piece.position.y, piece.position.x + piece.sprite.width,
                piece.position.y + piece.sprite.height, right - 21, bottom - 21, GameCanvas.screenWidth + 50,
                GameCanvas.screenHeight + 50)) {
            return true;
        }
        return false;
    }

    /**
     * Puts the labels where the mode wants them and centres hub, ring, ball and aim sprites on the
     * current points; ring and ball share one sprite id, so ballHalf centres the ring as well.
     */
    public final void refreshSprites() {
        switch (GameState.mode) {
            case 2:
                scoreLabel.setPosition(scoreLabelXAlt, scoreLabelY);
                energyLabel.setPosition(energyLabelXAlt, energyLabelY);
                break;
            default:
                scoreLabel.setPosition(scoreLabelX, scoreLabelY);
                timeLabel.setPosition(timeLabelX, timeLabelY);
                energyLabel.setPosition(energyLabelX, energyLabelY);
                break;
        }
        centerSprite.setPosition(centerX - centerSprite.width / 2, centerY - centerSprite.height / 2);
        ringSprite.setPosition(centerX - ballHalf, centerY - ballHalf);
        playerSprite.setPosition(ballPoint.x - ballHalf, ballPoint.y - ballHalf);
        aimSprite.setPosition(aimPoint.x - aimHalf, aimPoint.y - aimHalf);
    }

    /**
     * After the tutorial level, action -111 stops the level player; any other action advances it
     * and refilters the sprites from pieces.
     */
    public final void advanceSequence() {
        if (GameState.level > 1) {
            if (levelPlayer.currentAction == -111) {
                levelPlayer.playing = false;
                return;
            }
            levelPlayer.advance();
            levelPlayer.filterSprites(pieces);
            return;
        }
        // In the tutorial, phase −111 resumes at the time of the previous step, paused if that
        // step holds, until sequenceKeys runs out.
        if (levelPlayer.currentAction == -111) {
            if (levelPlayer.stepIndex() >= LevelPlayer.sequenceKeys.length) {
                levelPlayer.playing = false;
                return;
            }
            levelPlayer.sendAction(LevelPlayer.sequenceKeys[Math.max(levelPlayer.stepIndex() - 1, 0)]);
            levelPlayer.currentAction = -1;
            levelPlayer.paused = LevelPlayer.sequenceFlags[Math.max(levelPlayer.stepIndex() - 1, 0)];
            levelPlayer.idle = false;
            levelPlayer.playing = true;
            return;
        }
        // A paused tutorial step does not advance here; update unpauses it when the expected key
        // arrives.
        if (!levelPlayer.paused) {
            levelPlayer.advance();
        }
    }

    /**
     * Applies events signalled from outside the collision code. The four timed power-ups also
     * start the level player's sequence, which happens only once per GameState.sequenceStarted.
     */
    public final void onEvent(int event) {
        switch (event) {
            // Event numbers match the sprite ids placeActor uses for the same pickup: 15 energy,
            // 16 time, 17 magnet, 18 fast, 19 boost, 47 shield. Event 14 shows the win banner
            // once, and at level 40 banner 8 as well.
            case 14:
                if (!banner.done) {
                    banner.show(3, true);
                    if (GameState.level == 40) {
                        banner.show(8, true);
                    }
                }
                break;
            case 15:
                energy += maxMeter / 4;
                energy = Math.min(maxMeter, energy);
                return;
            case 16:
                timeLeft += 10;
                return;
            case 17:
                magnetActive = true;
                magnetStart = clock.ticks();
                magnetAnim.reserve();
                startSequence();
                return;
            case 18:
                fastActive = true;
                fastStart = clock.ticks();
                fastAnim.reserve();
                startSequence();
                return;
            case 19:
                boostActive = true;
                boostStart = clock.ticks();
                boostAnim.reserve();
                startSequence();
                return;
            case 47:
                shieldActive = true;
                shieldStart = clock.ticks();
                shieldAnim.reserve();
                startSequence();
                return;
            default:
                break;
        }
    }

    /**
     * Prepares the results screen: heading text, tally start values, the accumulated play time and
     * the box layout. In the campaign it also saves the current GameState flags, which startLevel
     * restores. At levels 10 and 20 a one-item popup replaces the rows and holds the tally.
     */
    public final void setupResults() {
        if (GameState.level == 10 || GameState.level == 20) {
            showPopup = true;
        }
        switch (GameState.mode) {
            case 1:
                GameState.savedRefillEnergy = GameState.refillEnergy;
                GameState.savedMagnetLevel = GameState.magnetLevel;
                GameState.savedUpgradeLevel = GameState.upgradeLevel;
                GameState.savedSequenceStarted = GameState.sequenceStarted;
                GameState.savedWarningShown = GameState.warningShown;
                if (showPopup) {
                    messageLines = Menu.wrap(GameCanvas.strings[76], GameCanvas.screenWidth - 10, 2, GameCanvas.defaultFont, font);
                    break;
                }
                messageLines = Menu.wrap(Menu.replace(GameCanvas.strings[94], "[NR]", String.valueOf(GameState.level)),
                        GameCanvas.screenWidth - 10, 2, GameCanvas.defaultFont, font);
                break;
            case 2:
                messageLines = Menu.wrap(GameCanvas.strings[16], GameCanvas.screenWidth - 10, 2, GameCanvas.defaultFont, font);
                break;
            case 3:
                messageLines = Menu.wrap(GameCanvas.strings[17], GameCanvas.screenWidth - 10, 2, GameCanvas.defaultFont, font);
                break;
            default:
                break;
        }
        // Survival has no time row, so its tally starts at the energy step.
        if (GameState.mode != 2) {
            tallyStep = 0;
        } else {
            tallyStep = 1;
        }
        timeBonus = 0;
        energyBonus = 0;
        levelTotal = levelScore;
        finalScore = score;
        // The campaign's coin total starts from the coins already held; other modes start from
        // this level's score alone.
        if (GameState.mode == 1) {
            coinTotal = GameState.coins + levelScore;
        } else {
            coinTotal = levelScore;
        }
        // GameState.points accumulates across levels.
        totalTime = GameState.points + elapsedTime;
        GameState.points = totalTime;
        tallyClock = new Clock();
        tallyTick = 0;
        showResults = false;
        int headerBottom = 7 + (MenuScreen.lineHeight + 2) * (messageLines.length + 1) + 7;
        // Example: height 208, lineHeight 12, two heading lines: headerBottom = 7 + 14*3 + 7 = 56,
        // rowGap 10, full box 5*22 + 12 = 122, padding (122 - 88 - 12)/2 = 11.
        rowGap = GameCanvas.screenHeight / 20;
        resultsHeight = Math.min(GameCanvas.screenHeight - headerBottom - bottomBar.height - 5,
                5 * (MenuScreen.lineHeight + rowGap) + MenuScreen.lineHeight);
        resultsPadding = (resultsHeight - 4 * (MenuScreen.lineHeight + rowGap) - MenuScreen.lineHeight) / 2;
        if (GameState.level == 10) {
            popup = new Menu(GameCanvas.screenWidth, resultsHeight, 1);
            popup.show(new String[] { GameCanvas.strings[73] }, 1);
            return;
        }
        if (GameState.level == 20) {
            popup = new Menu(GameCanvas.screenWidth, resultsHeight, 1);
            popup.show(new String[] { GameCanvas.strings[72] }, 1);
        }
    }

    /**
     * Example: 125 seconds without hours gives "2:05"; 3725 with hours gives "01:02:05". Past 99
     * hours every field shows 99; without showHours, hours still appear once there is at least
     * one.
     */
    public static String formatTime(int seconds, boolean showHours) {
        int totalMinutes = seconds / 60;
        int secs = seconds % 60;
        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;
        if (hours > 99) {
            secs = 99;
            minutes = 99;
            hours = 99;
        }
        if (!showHours && hours <= 0) {
            return minutes + ":" + (secs < 10 ? "0" + secs : "" + secs);
        }
        return (hours < 10 ? "0" + hours : "" + hours) + ":"
                + (minutes < 10 ? "0" + minutes : "" + minutes) + ":"
                + (secs < 10 ? "0" + secs : "" + secs);
    }

    /**
     * Runs the whole tally at once and marks it done (tallyStep 3). Example: maxMeter 1200 removes
     * 24 per step, so energy 600 → 25 steps, bonus 125; timeLeft 30 → 15 steps, bonus 75. maxMeter
     * must be at least 50, or energy never drops and the energy loop never ends. Survival has no
     * time row, so its time gives no bonus.
     */
    public final void tallyBonus() {
        while (GameState.mode != 2 && timeLeft > 0) {
            timeBonus += 5;
            timeLeft -= 2;
            timeBonus = Math.min(250, timeBonus);
        }
        timeLeft = 0;
        while (energy > 0) {
            energyBonus += 5;
            energy -= maxMeter / 50;
            energyBonus = Math.min(250, energyBonus);
        }
        energy = 0;
        levelTotal = timeBonus + energyBonus + levelScore;
        finalScore = timeBonus + energyBonus + score;
        // Commits the same GameState values as step 2 of the animated tally in update.
        coinTotal = GameState.coins + levelTotal;
        GameState.coins = coinTotal;
        GameState.carriedScore = finalScore;
        if (GameState.mode == 1) {
            GameState.level++;
            GameState.unlockedLevels = Math.max(GameState.unlockedLevels, GameState.level);
        }
        showResults = true;
        tallyStep = 3;
    }

    /**
     * Static accessors from here down let other classes read or set this screen's private state;
     * each takes the screen explicitly.
     */
    static int edgeMaskOf(GameScreen screen, int left, int top, int right, int bottom) {
        return screen.edgeMask(left, top, right, bottom);
    }

    static Clock clockOf(GameScreen screen) {
        return screen.clock;
    }

    static void startPlaybackOf(GameScreen screen) {
        screen.startSequence();
    }

    static boolean[] slotUsedOf(GameScreen screen) {
        return screen.slotUsed;
    }

    static boolean clearCoinTaken(GameScreen screen, boolean value) {
        screen.coinTaken = false;
        return false;
    }

    /**
     * Post-decrement: a count of 2 returns 2 and leaves 1; at 0 the next simulated tick of a spawn
     * round lays out a new batch.
     */
    static int decrementPending(GameScreen screen) {
        return screen.pairsLeft--;
    }

    static int pendingOf(GameScreen screen) {
        return screen.pairsLeft;
    }

    /**
     * Sets spawnPhase so the next simulated tick starts a spawn round.
     */
    static boolean startSpawnPhase(GameScreen screen, boolean value) {
        screen.spawnPhase = true;
        return true;
    }

    static boolean magnetActiveOf(GameScreen screen) {
        return screen.magnetActive;
    }

    /**
     * With gameOver set, refill stops in modes 1 and 3 and the end-of-tick check in update runs
     * until the banner closes.
     */
    static boolean markLost(GameScreen screen, boolean value) {
        screen.gameOver = true;
        return true;
    }

    /**
     * Clearing crashed allows the next crash banner and ends the strong shake.
     */
    static boolean clearCrashed(GameScreen screen, boolean value) {
        screen.crashed = false;
        return false;
    }

    static boolean shieldActiveOf(GameScreen screen) {
        return screen.shieldActive;
    }

    /**
     * Point at the given distance from (fromX, fromY) toward (toX, toY). Axis-aligned directions
     * are exact; otherwise an index is built (+4 if steep, +1 if rightward, +2 if upward) and
     * mapped to the pointOnOctant octant. Example: rightward, upward and shallow gives index 3,
     * octant 1, so the result is (fromX+oy, fromY-ox).
     */
    static Point directionPoint(GameScreen screen, int fromX, int fromY, int toX, int toY, int distance) {
        if (fromX == toX) {
            if (toY > fromY) {
                return new Point(fromX, fromY + distance);
            }
            return new Point(fromX, fromY - distance);
        }
        if (fromY == toY) {
            if (toX > fromX) {
                return new Point(fromX + distance, fromY);
            }
            return new Point(fromX - distance, fromY);
        }
        int octant = 0;
        if (Math.abs(toX - fromX) < Math.abs(toY - fromY)) {
            octant += 4;
        }
        if (toX > fromX) {
            octant++;
        }
        if (toY < fromY) {
            octant += 2;
        }
        switch (octant) {
            case 0:
                octant = 5;
                break;
            case 1:
                octant = 2;
                break;
            case 2:
                octant = 6;
                break;
            case 3:
                octant = 1;
                break;
            case 4:
                octant = 4;
                break;
            case 5:
                octant = 3;
                break;
            case 6:
                octant = 7;
                break;
            case 7:
                octant = 0;
                break;
            default:
                break;
        }
        return screen.pointOnOctant(fromX, fromY, toX, toY, distance, octant);
    }

    static boolean boostActiveOf(GameScreen screen) {
        return screen.boostActive;
    }

    /**
     * Locking freezes the arm in update, ignores key presses and stops tickIncome from active
     * pieces.
     */
    static boolean setInputLocked(GameScreen screen, boolean inputLocked) {
        screen.inputLocked = inputLocked;
        return inputLocked;
    }

    static int usedCornersOf(GameScreen screen) {
        return screen.usedCorners;
    }

    static int setUsedCornersOf(GameScreen screen, int usedCorners) {
        screen.usedCorners = usedCorners;
        return usedCorners;
    }

    /**
     * Gradient colours chosen by loadLevel from the hub image.
     */
    static int bottomColorOf(GameScreen screen) {
        return screen.gradientBottom;
    }

    static int topColorOf(GameScreen screen) {
        return screen.gradientTop;
    }
}

/*
 * Runs one level of a game in which a two-segment arm, each segment 27 pixels long, rotates around
 * a start point taken from the level's first actor. startLevel loads a binary level file into
 * actors and sets up spawning or the tutorial recorder. update then advances one frame at a time:
 * spins, positions, collisions, energy and time, power-up expiry and spawning, and end checks.
 * render draws the frame that update prepared, and releaseLevel drops everything afterwards. The
 * state field picks among play (1), the shop menu and the results tally. update skips its work
 * until startLevel has finished, and render draws only after update has set needsRedraw.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class GameLevel {

	/**
	 * Size of the level layout in level-file coordinates; loadLevelFile centres it in the space
	 * above the panel, e.g. a 176 pixel wide screen gives an x offset of (176 - 127) >> 1 = 24.
	 */
	private static final int LEVEL_BOUNDARY_X = 127;
	private static final int LEVEL_BOUNDARY_Y = 137;

	/**
	 * Side of the centred square in which placeActor and the turret spawner pick random spots;
	 * each sprite's centre lands inside it.
	 */
	private static final int RECT_MIDDLE = 115;

	/**
	 * Ticks between hint blink toggles; the test is "more than 7", so blinkState flips on every
	 * eighth tick.
	 */
	private static final int POINT_WAIT_TIME = 7;

	/**
	 * hitType values passed to onCollide; segmentHitsActor passes 0, which matches neither, so
	 * only type 14 and 15 actors react to it.
	 */
	private static final int TAIL_COLLISION = 1;

	private static final int HEAD_COLLISION = 2;

	/**
	 * Values of state; 1 means normal play and has no named constant.
	 */
	private static final int SHOP = 2;
	private static final int RESOLVE = 3;

	/**
	 * Energy cap; the health bar is 26 * energy / maxHealth pixels wide and the results row shows
	 * energy as a percentage of it.
	 */
	public static int maxHealth;
	/**
	 * Added to energy once per frame for each actor whose hit flag is still set.
	 */
	public static int healthStep;
	public static Sprite centerSprite;
	public static Sprite pivotSprite;
	public static Sprite headSprite;
	public static Sprite tailSprite;
	public static Sprite panelSprite;
	public static Sprite scoreLabel;
	public static Sprite energyLabel;
	public static Sprite timeLabel;
	private static Sprite dotSprite;

	private static Sprite arrowSprite;
	/**
	 * Health bar colors indexed by (maxHealth - energy) / ((maxHealth + 300) / 3); with maxHealth
	 * 900 the divisor is 400, so full energy picks index 0, 450 picks 1 and 0 picks 2.
	 */
	private static int[] barColors = { 0xff00, 0xffff00, 0xff0000 };
	public boolean paused;
	public boolean levelComplete;

	/**
	 * False while startLevel runs, so update ignores frames that arrive before the level is built.
	 */
	private static boolean initialized;

	private int bgColor;
	private int fgColor;

	/**
	 * Half sprite widths, used to centre the tail and head sprites on their points and to size
	 * their collision bands.
	 */
	private int tailHalfSize;

	private int headHalfSize;

	/**
	 * Tail animation frame (0 or 1), flipped every three ticks while magnetOn is set.
	 */
	private int blinkFrame;

	/**
	 * Direction in degrees from the start point to the tail; 0 is up and angles grow clockwise, as
	 * rotatedPoint shows.
	 */
	private int midAngle;

	/**
	 * tailAngle is the tail segment's turn relative to the head segment, so the tail segment
	 * points at headAngle + tailAngle.
	 */
	private int tailAngle;

	private int headAngle;

	/**
	 * Degrees added to headAngle and tailAngle each frame; the keys set only the sign, and update
	 * replaces the size.
	 */
	private int headSpin;

	private int tailSpin;

	/**
	 * Play clock, ticked once per full play frame; every timer in this class compares against its
	 * ticks.
	 */
	private FrameTimer clock;

	private Point headPos;
	private Point tailPos;

	/**
	 * Positions of the hint markers drawn 25 degrees either side of the head segment and of the
	 * tail segment.
	 */
	private Point hintTailA;
	private Point hintTailB;
	private Point hintHeadA;
	private Point hintHeadB;

	/**
	 * Points gained in this level only; score starts from GameState.totalScore and receives the
	 * same additions.
	 */
	private int bonusScore;
	public int energy;
	public int timeLeft;
	private int elapsedTime;

	public Recorder recorder;
	public static Sprite fontSprite;

	/**
	 * actors is every level actor in paint order; obstacles holds the blocking types 2 and 15 for
	 * placement checks; cannons holds three power-up slots; turrets holds three pairs, turrets[i]
	 * with turrets[i + 3].
	 */
	private Actor[] actors;
	private Actor[] obstacles;
	private Actor[] cannons;
	private Actor[] turrets;

	// sine of 0..90 degrees, scaled by 65536
	private static int[] sinTable = { 0, 1144, 2287, 3430, 4572, 5712,
			6850, 7987, 9121, 10252, 11380, 12505, 13626, 14742, 15855,
			16962, 18064, 19161, 20252, 21336, 22415, 23486, 24550, 25607,
			26656, 27697, 28729, 29753, 30767, 31772, 32768, 33754, 34729,
			35693, 36647, 37590, 38521, 39441, 40348, 41243, 42126, 42995,
			43852, 44695, 45525, 46341, 47143, 47930, 48703, 49461,
			50203, 50931, 51643, 52339, 53020, 53684, 54332, 54963, 55578,
			56175, 56756, 57319, 57865, 58393, 58903, 59396, 59870, 60326,
			60764, 61183, 61584, 61966, 62328, 62672, 62997, 63303, 63589,
			63856, 64104, 64332, 64540, 64729, 64898, 65048, 65177, 65287,
			65376, 65446, 65496, 65526, 65536 };

	/**
	 * Tick at which each power-up started; each one ends 80 ticks later.
	 */
	private int slowMotionTime;
	private int speedBoostTime;
	private int flipTime;
	private int bounceTime;
	private int invincibleTime;
	private int lastEnergyTick;
	private int blinkTick;
	/**
	 * Tick of the last damaging hit; render shakes the screen for 12 ticks after it, and -100
	 * keeps that test from passing at the start.
	 */
	private int hitTime;

	private static final Random random = new Random(System
			.currentTimeMillis());

	/**
	 * Distance from the start point to the tail, |54 * sin((tailAngle - 180) / 2)|, which equals
	 * |54 * cos(tailAngle / 2)|; 54 at tailAngle 0 and 0 at 180.
	 */
	private int tailDistance;
	/**
	 * Chooses how update places the tail: rotated about the head when true, or along midAngle from
	 * the start point when false.
	 */
	private boolean turningTail;
	/**
	 * Set by onKeyAction once a move starts; it blocks further moves until resetMotion, hides
	 * hints and costs 50 energy every third tick.
	 */
	private boolean leaping;
	private boolean hitThisFrame;
	private boolean speedBoost;
	private boolean magnetOn;
	private boolean bounceOn;
	private boolean invincible;
	private boolean slowMotion;
	private boolean frozen;
	/**
	 * 1 normally; -1 for 80 ticks after touching a type 17 area, which reverses every key's spin.
	 */
	private byte direction;
	/**
	 * Set during this frame's collision pass when a type 16 area touches the head or tail; cleared
	 * before the next pass.
	 */
	private boolean headSlowed;
	private boolean tailSlowed;
	public boolean bossLevel;
	public boolean blinkState;
	private int lastPulseTick;
	private boolean suspended;
	/**
	 * Selects arrow sprites instead of dot sprites for hints; on tutorial level 1 it flips on
	 * every other blink.
	 */
	public boolean altView;
	/**
	 * Last action code recorded by onKeyPressed; update compares it with the key the current
	 * tutorial step waits for.
	 */
	private int pendingAction;
	/**
	 * True while cannons and turret pairs are still being spawned in modes 2 and 3.
	 */
	private boolean stageActive;
	/**
	 * Bits 1, 2 and 4 mark cannons 0, 1 and 2 as placed in the current round.
	 */
	private int cannonMask;

	/**
	 * Up to three live hit markers; hitPoints is parallel to it and hitCount is the number in use.
	 */
	private PendingHit[] pendingHits;

	private Point[] hitPoints;

	private int hitCount;

	/**
	 * Pose of the previous frame; restoreSavedAngles puts the arm back to it when something blocks
	 * the move.
	 */
	private Point headSavedPos = new Point(0, 0);
	private Point tailSavedPos = new Point(0, 0);

	private int savedHeadAngle;
	private int savedMidAngle;
	private int savedTailAngle;

	/**
	 * Tick of the last cannon placement; cannonCooldown is the minimum gap between placements and
	 * grows by 4 per round up to 80.
	 */
	private int lastCannonShot;
	private int cannonCooldown;
	/**
	 * Turret pairs spawned per round, (cannonCooldown - 1) / 32 + 1, so 1 to 3.
	 */
	private int activeSpawners;
	/**
	 * Turret-type actors still waiting to be collected; a new round of pairs is spawned only when
	 * it reaches 0.
	 */
	private int pendingSpawns;
	/**
	 * One entry per turret frame; onCollide takes a twin (types 27 to 31) only while the entry for
	 * its frame is set.
	 */
	private boolean[] usedFrames;

	private int shakeX;
	private int shakeY;
	/**
	 * Set by the first play render; until then update runs fully even while the game is held, so
	 * positions exist before the first draw.
	 */
	private boolean started;
	/**
	 * Set by update and cleared by render, so each update is drawn at most once.
	 */
	public boolean needsRedraw;

	public String[] hudLines;

	public HudPanel hud;
	public int state;

	/**
	 * Results tally: timeBonus and energyBonus grow by 5 per step and are capped at 250;
	 * scoreSnapshot is the level's gain, totalScore the new running score and bankTotal the bank
	 * after this level.
	 */
	private int timeBonus;
	private int energyBonus;
	private int scoreSnapshot;
	private int totalScore;
	private int bankTotal;
	private int playTimeTotal;
	/**
	 * Tally stage: 0 counts time, 1 counts energy, 2 commits, 3 is finished.
	 */
	private int resultStep;
	private FrameTimer resultClock;
	private int resultTime;
	public int score;
	/**
	 * Start point, taken as the centre of actors[0] when loadLevelFile initialises a type 1 actor.
	 */
	public static int startX;
	public TextRenderer dialog;
	/**
	 * Set when energy or time runs out; it stops regeneration in modes 1 and 3 and keeps the end
	 * check active.
	 */
	private boolean defeated;
	public static int startY;

	/**
	 * HUD label x positions, set by startLevel as screen-width percentages; a 176 pixel screen
	 * gives scoreX 38, scoreXLarge 49, energyX 123, energyXLarge 112 and timeX 80.
	 */
	private static int scoreX;
	private static int scoreXLarge;
	private static int energyX;
	private static int energyXLarge;
	private static int timeX;

	private static int hudRowY1;
	private static int hudRowY2;
	private static int hudRowY3;

	private Effect invincibilityFx;
	private Effect slowFx;
	private Effect speedBoostFx;
	private Effect bounceFx;

	/**
	 * Results panel layout, computed by finishStage and used by render in the RESOLVE state.
	 */
	private static int rowGap;
	private static int panelHeight;
	private static int rowOffset;
	private int pendingRestart;
	public ShopScreen menu;

	/**
	 * Resets all per-level state, picks sprites by skin level, loads the level file for the
	 * current mode and builds the tutorial recorder (mode 1) or the spawning setup (modes 2 and
	 * 3). It must run before update and render, and it needs panelSprite and the screen size set
	 * beforehand.
	 */
	public final void startLevel(int levelNumber) {
		GameResources.rightKeyHidden = false;
		GameLevel.initialized = false;
		defeated = false;

		// Restores the flags that finishStage saved at the end of the last mode 1 level, so a
		// retry starts from those values.
		GameState.regenActive = GameState.savedRegenActive;
		GameState.skinLevel = GameState.savedSkinLevel;
		GameState.bonusFlag = GameState.savedBonusFlag;
		GameState.powerupHintShown = GameState.savedPowerupHintShown;
		GameState.hitHintShown = GameState.savedHitHintShown;
		GameResources.rightKeyEnabled = true;
		started = false;
		paused = false;
		timeLeft = 90;
		elapsedTime = 0;
		hitTime = -100;
		lastEnergyTick = 0;

		blinkFrame = 0;
		blinkTick = 0;

		bonusScore = 0;
		score = GameState.totalScore;
		energy = GameLevel.maxHealth;
		direction = 1;
		lastPulseTick = 0;
		blinkState = false;
		stageActive = false;
		needsRedraw = false;
		invincible = false;
		magnetOn = false;
		bounceOn = false;
		frozen = false;
		speedBoost = false;
		slowMotion = false;
		headSlowed = false;
		tailSlowed = false;
		hitThisFrame = false;
		turningTail = false;
		leaping = false;
		bossLevel = false;
		hitCount = 0;
		pendingHits = new PendingHit[3];
		hitPoints = new Point[3];
		hud = new HudPanel(this);
		// loadProgress drives a loading indicator; loadLevelFile fills the range from 40 to 80
		// while it reads actors.
		GameResources.loadProgress = 10;
		// Skin level below 1, 1 to 2, or 3 and above picks the arm sprites; only 3 and above
		// changes the centre sprite.
		if (GameState.skinLevel < 3) {
			if (GameState.skinLevel < 1) {
				GameLevel.pivotSprite = GameResources.getSprite(49);
				GameLevel.headSprite = GameResources.getSprite(49);
				GameLevel.tailSprite = GameResources.getSprite(40);
			} else {
				GameLevel.pivotSprite = GameResources.getSprite(48);
				GameLevel.headSprite = GameResources.getSprite(48);
				GameLevel.tailSprite = GameResources.getSprite(39);
			}
			GameLevel.centerSprite = GameResources.getSprite(43);
		} else {
			GameLevel.pivotSprite = GameResources.getSprite(47);
			GameLevel.headSprite = GameResources.getSprite(47);
			GameLevel.tailSprite = GameResources.getSprite(38);

			GameLevel.centerSprite = GameResources.getSprite(27);
		}
		GameResources.loadProgress = 20;
		GameLevel.scoreLabel = GameResources.getSprite(51);
		GameLevel.energyLabel = GameResources.getSprite(52);
		GameLevel.timeLabel = GameResources.getSprite(50);

		GameLevel.dotSprite = GameResources.getSprite(42);
		GameLevel.arrowSprite = GameResources.getSprite(41);

		GameResources.loadProgress = 30;

		// All three rows share one y: the panel top plus half the space left after the label, a 3
		// pixel gap and one text row.
		hudRowY3 = hudRowY2 = hudRowY1 = GameResources.screenHeight
				- GameLevel.panelSprite.getHeight()
				+ (GameLevel.panelSprite.getHeight() - 3
						- GameLevel.scoreLabel.getHeight() - ShopScreen.rowHeight) / 2;

		scoreXLarge = (scoreX = GameResources.screenWidth * 22 / 100)
				+ GameResources.screenWidth / 15;

		energyXLarge = (energyX = GameResources.screenWidth * 70 / 100)
				- GameResources.screenWidth / 15;

		GameLevel.timeX = GameResources.screenWidth * 46 / 100;

		tailHalfSize = GameLevel.tailSprite.getWidth() >> 1;
		headHalfSize = GameLevel.pivotSprite.getWidth() >> 1;

		tailAngle = headAngle = midAngle = headSpin = tailSpin = 0;

		headPos = new Point(0, 0);
		tailPos = new Point(0, 0);

		headSavedPos = new Point(0, 0);
		tailSavedPos = new Point(0, 0);

		savedHeadAngle = savedMidAngle = savedTailAngle = 0;

		hintTailA = new Point(0, 0);
		hintTailB = new Point(0, 0);

		hintHeadA = new Point(0, 0);
		hintHeadB = new Point(0, 0);

		GameResources.softkeySprite.setFrame(0);
		GameLevel.panelSprite.setPosition(0, GameResources.screenHeight
				- GameLevel.panelSprite.getHeight());

		menu = new ShopScreen(GameResources.screenWidth, null);

		menu.buildRows();

		GameResources.loadProgress = 40;
		// load a level file into actors
		if (GameState.mode == 1) {
			// Mode 1 pads the number to two digits, so level 7 reads "level07.lev" and level 12
			// reads "level12.lev"; the other modes prefix a single 0.
			loadLevelFile("level"
					+ (levelNumber < 10 ? ("0" + levelNumber)
							: String.valueOf(levelNumber)) + ".lev");
		} else if (GameState.mode == 3) {
			loadLevelFile("time0" + levelNumber + ".lev");
		} else {
			loadLevelFile("survival0" + levelNumber + ".lev");
		}

		// Five frame slots; a turret sprite's frame sequence must be no longer than this, because
		// the spawner indexes usedFrames by frame.
		usedFrames = new boolean[5];
		for (int i = 0; i < usedFrames.length; i++) {
			usedFrames[i] = false;
		}

		GameResources.getSprite(31);

		// headPos and tailPos are still (0, 0) in mode 1, so the head and tail sprites sit near
		// the corner until the first update moves them.
		placeSprites();

		switch (GameState.mode) {
		// Mode 1 counts the turret actors (types 22 to 26) that come from the level file.
		case 1:
			pendingSpawns = 0;
			for (int i = 0; i < actors.length; i++) {
				switch (actors[i].type) {
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
					pendingSpawns++;
					break;
				}
			}
			recorder = new Recorder();
			recorder.init();
			GameResources.loadProgress = 90;
			// After level 1 the recorder records the actors; on level 1 it gets one turret and one
			// twin to play back (the last one of each group in the file wins).
			if (GameState.level > 1) {
				recorder.recordActors(actors);
			} else {
				Actor[] hitCheckActors = new Actor[2];
				for (int i = 0; i < actors.length; i++) {
					switch (actors[i].type) {
					case 22:
					case 23:
					case 24:
					case 25:
					case 26:
						hitCheckActors[0] = actors[i];
						break;
					case 27:
					case 28:
					case 29:
					case 30:
					case 31:
						hitCheckActors[1] = actors[i];
						break;
					}
				}
				recorder.setPlaybackActors(hitCheckActors);
				recorder.advance();
			}
			break;
		// Modes 2 and 3 start with the recorder showing message 0 and compute the first pose with
		// the same formulas update uses on the turningTail path.
		case 2:
		case 3:
			GameState.powerupHintShown = true;
			recorder = new Recorder();
			recorder.active = true;
			recorder.showMessage(0);

			cannonCooldown = 16;
			tailDistance = Math.abs(GameLevel.scaledSin(
					(tailAngle - 180) / 2, 54));
			headPos = rotatedPoint(GameLevel.startX,
					GameLevel.startY, 27, headAngle);
			tailPos = rotatedPoint(headPos.x, headPos.y, 27,
					(headAngle + tailAngle) % 360);

			GameLevel.tailSprite.setPosition(
					tailPos.x - tailHalfSize,
					tailPos.y - tailHalfSize);

			GameResources.loadProgress = 90;

			// Collects the blocking actors (types 2 and 15) once, so spawn placement tests only
			// these.
			Actor[] found = new Actor[actors.length];
			int count = 0;

			for (int i = 0; i < actors.length; i++) {
				switch (actors[i].type) {
				case 2:
				case 15:
					found[count] = actors[i];
					count++;
					break;
				}
			}

			obstacles = new Actor[count];
			for (int i = 0; i < count; i++) {
				obstacles[i] = found[i];
			}

			// insert the spawned actors after the leading background actors
			int pos;
			// Finds the first actor that is not type 1, 16 or 17, e.g. types [1, 17, 2, ...] give
			// pos 2, so the nine new actors paint after the background and areas but before
			// everything else.
			for (pos = 0; pos < actors.length
					&& (actors[pos].type == 1 || actors[pos].type == 17 || actors[pos].type == 16); pos++) {
			}

			int oldLength = actors.length;
			Actor[] oldActors = actors;

			// Nine new slots: three cannons, three turrets and three twins.
			actors = new Actor[oldLength + 9];
			System.arraycopy(oldActors, 0, actors, 0, pos);
			System.arraycopy(oldActors, pos, actors, pos + 9, oldLength
					- pos);

			cannons = new Actor[3];
			turrets = new Actor[6];
			for (int i = 0; i < 3; i++) {
				actors[pos + i] = new Actor(this);
				cannons[i] = actors[pos + i];
			}

			for (int i = 0; i < 3; i++) {
				actors[pos + 3 + i] = new Actor(this);
				actors[pos + 6 + i] = new Actor(this);
				// Turrets and twins start at (0, 0) with type -1; the spawner gives them positions
				// and types 22 + frame and 27 + frame.
				actors[pos + 3 + i].initWithIcon(
						GameResources.getSprite(11),
						GameResources.getSprite(9), 0, 0, -1);
				actors[pos + 6 + i].initSprite(
						GameResources.getSprite(12), 0, 0, -1);

				turrets[i] = actors[pos + 3 + i];
				turrets[i + 3] = actors[pos + 6 + i];

				turrets[i].sprite.setVisible(false);
				Actor.getOverlay(turrets[i]).setVisible(false);

				turrets[i + 3].sprite.setVisible(false);
				turrets[i + 3].iconSprite.setVisible(false);
			}

			// Moves every sprite to its actor's pos, including the actors shifted up by nine
			// slots.
			for (int i = 0; i < actors.length; i++) {
				if (actors[i].sprite != null) {
					actors[i].sprite.setPosition(actors[i].pos.x,
							actors[i].pos.y);
				}
			}
			GameResources.getSprite(26);
			GameResources.getSprite(20);
			GameResources.getSprite(21);
			GameResources.getSprite(24);
			GameResources.getSprite(23);
			GameResources.loadProgress = 100;

			GameResources.getSprite(25);
			GameResources.getSprite(22);
			GameResources.getSprite(45);

			GameResources.getSprite(11);
			GameResources.getSprite(12);

			// Cannon 0 gets kind 1, cannon 1 a random kind in mode 2 or kind 5 otherwise, cannon 2
			// a random kind; all are then hidden, so the first frame sees cannonMask 0 and starts
			// placing them one by one.
			placeActor(cannons[0], 1);
			if (GameState.mode == 2) {
				placeActor(cannons[1], -1);
			} else {
				placeActor(cannons[1], 5);
			}
			placeActor(cannons[2], -1);

			cannons[0].sprite.setVisible(false);
			cannons[1].sprite.setVisible(false);
			cannons[2].sprite.setVisible(false);
			stageActive = true;
			lastCannonShot = 0;
			activeSpawners = 1;
			pendingSpawns = 0;

			break;
		}

		GameResources.loadProgress = 100;

		// Effects are created with the same item numbers useItem handles (23 invincibility, 45
		// slow motion, 25 bounce, 24 speed boost).
		invincibilityFx = new Effect(this, 23);
		slowFx = new Effect(this, 45);
		bounceFx = new Effect(this, 25);
		speedBoostFx = new Effect(this, 24);

		pendingRestart = 0;
		GameResources.rightKeyHidden = false;
		state = 1;

		clock = new FrameTimer();

		pendingAction = -1;

		suspended = false;
		GameLevel.initialized = true;
	}

	/**
	 * Releases every sprite id the level may have loaded and nulls the references the level holds.
	 * After this call, only a new startLevel makes update and render usable again.
	 */
	public final void releaseLevel() {
		menu.release();

		GameResources.releaseSprite(49);
		GameResources.releaseSprite(48);
		GameResources.releaseSprite(47);
		GameResources.releaseSprite(40);
		GameResources.releaseSprite(39);
		GameResources.releaseSprite(38);
		GameResources.releaseSprite(43);
		GameResources.releaseSprite(27);
		GameResources.releaseSprite(5);
		GameResources.releaseSprite(3);
		GameResources.releaseSprite(2);
		GameResources.releaseSprite(34);
		GameResources.releaseSprite(19);
		GameResources.releaseSprite(18);
		GameResources.releaseSprite(33);
		GameResources.releaseSprite(17);
		GameResources.releaseSprite(16);
		GameResources.releaseSprite(32);
		GameResources.releaseSprite(15);
		GameResources.releaseSprite(14);
		GameResources.releaseSprite(26);
		GameResources.releaseSprite(11);
		GameResources.releaseSprite(12);
		GameResources.releaseSprite(52);
		GameResources.releaseSprite(51);
		GameResources.releaseSprite(50);
		GameResources.releaseSprite(44);
		GameResources.releaseSprite(45);
		GameResources.releaseSprite(35);
		GameResources.releaseSprite(4);
		GameResources.releaseSprite(6);
		GameResources.releaseSprite(9);
		GameResources.releaseSprite(20);
		GameResources.releaseSprite(25);
		GameResources.releaseSprite(24);
		GameResources.releaseSprite(23);
		GameResources.releaseSprite(22);
		GameResources.releaseSprite(41);
		GameResources.releaseSprite(42);
		GameResources.releaseSprite(31);

		invincibilityFx.images = null;
		slowFx.images = null;
		bounceFx.images = null;
		speedBoostFx.images = null;

		recorder.release();
		recorder = null;

		if (menu != null) {
			menu.release();
			menu = null;
		}

		dialog = null;

		centerSprite = null;
		pivotSprite = null;
		headSprite = null;
		tailSprite = null;
		scoreLabel = null;
		energyLabel = null;
		timeLabel = null;
		dotSprite = null;
		arrowSprite = null;

		// Clears each actor's sprites before dropping it, so none of them stays reachable through
		// the actor.
		for (int i = 0; i < actors.length; i++) {
			actors[i].sprite = null;
			Actor.setOverlay(actors[i], null);

			actors[i].iconSprite = null;
			actors[i] = null;
		}

		actors = null;
		cannons = null;
		obstacles = null;
		headPos = null;
		tailPos = null;
		pendingHits = null;

		clock = null;

		HudPanel hud = this.hud;
		// HudPanel is expected to hold exactly 10 entries.
		for (int i = 0; i < 10; i++) {
			hud.entries[i] = null;
		}
		hud.entries = null;
		hud.entryTimes = null;
		hud.entryFlags = null;
	}

	/**
	 * Shows recorder message 8192 the first time a power-up item is used and marks the hint as
	 * shown in GameState.
	 */
	private void showPowerupHint() {
		if (!GameState.powerupHintShown) {
			recorder.active = true;
			recorder.waiting = false;
			GameState.powerupHintShown = true;
			recorder.showMessage(8192);
		}
	}

	/**
	 * Advances one frame for the current state. Exceptions are printed and swallowed, so a failing
	 * frame leaves needsRedraw unchanged and the loop keeps running.
	 */
	public final void update() {
		if (!GameLevel.initialized) {
			needsRedraw = false;
			return;
		}

		try {
			switch (state) {
			// The shop only forwards the frame to the menu.
			case SHOP:
				menu.update();
				break;
			// Boss levels skip the tally and show the dialog instead. Otherwise nothing happens
			// until 20 ticks after resultTime, then the tally advances one step per frame.
			case RESOLVE:

				if (bossLevel) {
					break;
				}
				resultClock.tick();

				if (resultClock.getTicks() - resultTime < 20) {
					break;
				}

				switch (resultStep) {
				case 0:

					// Each frame turns 2 time units into 5 points; timeLeft 10 takes six steps (8,
					// 6, 4, 2, 0, -2) for 30 points, then clamps to 0 and starts the 20 tick pause
					// before the energy count.
					timeBonus += 5;
					timeLeft -= 2;

					timeBonus = Math.min(250, timeBonus);

					scoreSnapshot = timeBonus + energyBonus
							+ bonusScore;
					totalScore = timeBonus + energyBonus + score;
					bankTotal = GameState.bank + scoreSnapshot;

					if (timeLeft < 0) {
						resultStep++;
						resultTime = resultClock.getTicks();
						timeLeft = 0;
					}

					break;
				case 1:

					energyBonus += 5;
					// Each step drains maxHealth / 50, so a full bar takes about 50 steps, which
					// is where the 250 cap is reached. There is no pause after this stage.
					energy -= GameLevel.maxHealth / 50;

					if (energy < 0) {
						resultStep++;
						energy = 0;
					}

					energyBonus = Math.min(250, energyBonus);
					scoreSnapshot = timeBonus + energyBonus
							+ bonusScore;
					totalScore = timeBonus + energyBonus + score;
					bankTotal = GameState.bank + scoreSnapshot;

					break;
				case 2:
					// Commits the tally to GameState; mode 1 also moves to the next level and
					// raises maxLevel.
					GameState.bank = bankTotal;

					GameState.totalScore = totalScore;
					if (GameState.mode == 1) {
						GameState.level++;
						GameState.maxLevel = Math.max(GameState.maxLevel,
								GameState.level);
					}
					levelComplete = true;

					resultStep++;
					break;
				}
				break;
			case 1:
				// The full frame runs when the game is not paused, the recorder is idle or waiting
				// for a key, and the state is not RESOLVE, or at any time before the first render.
				// Otherwise only the recorder advances.
				if (!(!paused
						&& (!recorder.active || recorder.waiting)
						&& state != RESOLVE || !started)) {

					// only the recorder runs while the game is held
					if (!paused && recorder != null
							&& recorder.active
							&& !recorder.waiting) {
						recorder.update();
					}
					break;
				}

				hud.update();

				// Counts down each hit marker. The first time a marker's ttl drops below 10, hint
				// message 1 is shown once and motion stops. An expired marker clears its actor's
				// hit flag, and the later entries shift down.
				for (int i = 0; i < hitCount; i++) {
					pendingHits[i].ttl--;

					if (!GameState.hitHintShown
							&& pendingHits[i].ttl < 10) {
						recorder.showMessage(1);
						recorder.active = true;
						recorder.waiting = false;
						GameState.hitHintShown = !GameState.hitHintShown;

						resetMotion();
					}

					if (pendingHits[i].ttl < 0) {
						if (pendingHits[i].actor != null) {
							pendingHits[i].actor.hit = false;
						}
						pendingHits[i] = null;
						hitPoints[i] = null;

						for (int j = i; j < hitCount - 1; j++) {
							pendingHits[j] = pendingHits[j + 1];
							hitPoints[j] = hitPoints[j + 1];
						}
						hitCount--;

						pendingHits[hitCount] = null;
						hitPoints[hitCount] = null;
					}
				}
				// While suspended, the arm cannot move and no move counts as in progress.
				if (suspended) {
					headSpin = 0;
					tailSpin = 0;
					leaping = false;
				}

				// Only the sign of a spin set by the keys survives, because the size is replaced
				// here every frame. The head spins 1 when slowed (2 with speedBoost, from 5 / 2)
				// and 3 otherwise (4 with speedBoost). The tail is slowed only by tailSlowed.
				if ((headSlowed || tailSlowed)
						&& headSpin != 0) {
					// 5 / 2 is 2 in integer division, so a slowed head with speedBoost turns 2
					// degrees per frame.
					if (!speedBoost) {
						headSpin = headSpin > 0 ? 1 : -1;
					} else {
						headSpin = (headSpin > 0 ? 5 : -5) / 2;
					}
				} else if (headSpin != 0) {
					if (!speedBoost) {
						headSpin = headSpin > 0 ? 3 : -3;
					} else {
						headSpin = headSpin > 0 ? 4 : -4;
					}
				}

				if (tailSlowed && tailSpin != 0) {
					if (tailSpin < 0) {
						tailSpin = speedBoost ? -2 : -1;
					} else {
						tailSpin = speedBoost ? 2 : 1;
					}
				} else if (tailSpin != 0) {
					if (tailSpin < 0) {
						tailSpin = speedBoost ? -4 : -3;
					} else {
						tailSpin = speedBoost ? 4 : 3;
					}

				}

				// apply spin.
				headAngle += headSpin;

				// Spins never exceed 4 degrees, so one +360 and the modulo keep the angle in 0 to
				// 359.
				if (headAngle < 0) {
					headAngle += 360;
				}

				headAngle %= 360;

				tailAngle += tailSpin;
				if (tailAngle < 0) {
					tailAngle += 360;
				}

				tailAngle %= 360;

				// The start-to-tail vector is 27 * (dir(h) + dir(h + t)) = 54 * cos(t / 2) * dir(h
				// + t / 2); cos turns negative for t above 180, so the direction flips by 180. For
				// h 0 and t 90, midAngle is 45 and tailDistance is 39.
				if (tailAngle >= 180) {
					midAngle = (headAngle + tailAngle / 2 + 180) % 360;
				} else {
					midAngle = (headAngle + tailAngle / 2) % 360;
				}

				tailDistance = Math.abs(GameLevel
						.scaledSin((tailAngle - 180) / 2, 54));
				headPos = rotatedPoint(GameLevel.startX,
						GameLevel.startY, 27, headAngle);

				// Both branches describe the same point up to rounding; while the tail itself is
				// turning, it is placed by rotating about the head.
				if (!turningTail) {
					if (tailAngle != 180) {
						tailPos = rotatedPoint(GameLevel.startX,
								GameLevel.startY, tailDistance, midAngle);
					} else {
						// At tailAngle 180 tailDistance is 0, so the tail sits exactly on the
						// start point.
						tailPos.set(GameLevel.startX,
								GameLevel.startY);
					}
				} else {
					tailPos = rotatedPoint(headPos.x, headPos.y, 27,
							(headAngle + tailAngle) % 360);
				}

				// Hint markers are only recomputed when hints are on or the level 1 tutorial is
				// active, and not during a move.
				if ((GameResources.showHints || GameState.level == 1
						&& recorder != null && recorder.active)
						&& !leaping) {
					if (clock.getTicks() - lastPulseTick > POINT_WAIT_TIME) {

						blinkState = !blinkState;
						lastPulseTick = clock.getTicks();
						if (GameState.level == 1
								&& recorder != null
								&& recorder.active
								&& blinkState) {
							altView = !altView;
						}
					}

					if (GameState.level == 1 && recorder != null
							&& recorder.active) {

						// Tutorial steps 3 and 4 aim the head markers and steps 5 and 6 aim the
						// tail markers; +335 is the same as -25 degrees.
						switch (recorder.getStep() - 2) {
						case 1:
						case 2:
							hintHeadA = rotatedPoint(GameLevel.startX,
									GameLevel.startY, 27,
									(headAngle + 335) % 360);
							hintHeadB = rotatedPoint(GameLevel.startX,
									GameLevel.startY, 27,
									(headAngle + 25) % 360);
							break;
						case 3:
						case 4:
							hintTailA = rotatedPoint(headPos.x,
									headPos.y, 27,
									(headAngle + tailAngle + 335) % 360);
							hintTailB = rotatedPoint(headPos.x,
									headPos.y, 27,
									(headAngle + tailAngle + 25) % 360);
							break;
						}
					} else {
						if (blinkState) {
							hintTailA = rotatedPoint(headPos.x,
									headPos.y, 27,
									(headAngle + tailAngle + 335) % 360);
							hintTailB = rotatedPoint(headPos.x,
									headPos.y, 27,
									(headAngle + tailAngle + 25) % 360);
						} else {
							hintHeadA = rotatedPoint(GameLevel.startX,
									GameLevel.startY, 27,
									(headAngle + 335) % 360);
							hintHeadB = rotatedPoint(GameLevel.startX,
									GameLevel.startY, 27,
									(headAngle + 25) % 360);
						}
					}
				}
				GameLevel.headSprite.setPosition(headPos.x
						- headHalfSize, headPos.y - headHalfSize);

				GameLevel.tailSprite.setPosition(tailPos.x
						- tailHalfSize, tailPos.y - tailHalfSize);

				// A pending HUD hint waits until the recorder is idle.
				if (hud.pendingHint && !recorder.active) {
					hud.show(9, true);
				}

				for (int i = 0; i < actors.length; i++) {
					if (actors[i] != null) {
						actors[i].update();
					}
				}

				// only check actors in the screen quarters the head and
				// tail are in
				int mask = 0;
				// Bits from regionMask for the head and tail boxes; actors whose stored mask
				// shares no bit are skipped. Actors without a sprite (areas) pass the visibility
				// test.
				mask |= regionMask(
						GameLevel.headSprite.getX(),
						GameLevel.headSprite.getY(),
						GameLevel.headSprite.getX()
								+ GameLevel.headSprite.getWidth(),
						GameLevel.headSprite.getY()
								+ GameLevel.headSprite.getHeight());
				mask |= regionMask(
						GameLevel.tailSprite.getX(),
						GameLevel.tailSprite.getY(),
						GameLevel.tailSprite.getX()
								+ GameLevel.tailSprite.getWidth(),
						GameLevel.tailSprite.getY()
								+ GameLevel.tailSprite.getHeight());
				Actor[] maskedActors = new Actor[actors.length];
				int count = 0;
				for (int i = 0; i < actors.length; i++) {
					if (actors[i] != null
							&& (actors[i].regionMask & mask) != 0
							&& (actors[i].sprite == null || actors[i].sprite
									.isVisible())) {
						maskedActors[count] = actors[i];
						count++;
					}
				}
				Actor[] trimmed = new Actor[count];
				for (int i = 0; i < count; i++) {
					trimmed[i] = maskedActors[i];
				}
				maskedActors = trimmed;

				// These flags describe only this frame's contacts, so they are cleared before the
				// collision pass sets them again.
				hitThisFrame = false;
				headSlowed = false;
				tailSlowed = false;

				for (int i = 0; i < maskedActors.length; i++) {
					// Head and tail each test two thin bands, a vertical and a horizontal one, so
					// one actor can reach onCollide up to four times per frame. The collected and
					// hit flags keep that from counting twice.
					GameLevel.tailSprite.defineCollisionRectangle(3, 0,
							tailHalfSize + 4,
							GameLevel.tailSprite.getHeight());
					if (collidesWithActor(GameLevel.tailSprite,
							maskedActors[i])) {
						onCollide(TAIL_COLLISION, maskedActors[i]);
					}

					GameLevel.tailSprite.defineCollisionRectangle(0, 3,
							GameLevel.tailSprite.getWidth(),
							tailHalfSize + 4);

					if (collidesWithActor(GameLevel.tailSprite,
							maskedActors[i])) {
						onCollide(TAIL_COLLISION, maskedActors[i]);
					}

					GameLevel.headSprite.defineCollisionRectangle(3, 0,
							headHalfSize + 2,
							GameLevel.headSprite.getHeight());
					if (collidesWithActor(GameLevel.headSprite,
							maskedActors[i])) {
						onCollide(HEAD_COLLISION, maskedActors[i]);
					}

					GameLevel.headSprite.defineCollisionRectangle(0, 3,
							GameLevel.headSprite.getWidth(),
							headHalfSize + 2);

					if (collidesWithActor(GameLevel.headSprite,
							maskedActors[i])) {
						onCollide(HEAD_COLLISION, maskedActors[i]);
					}

					// Blocking types are also tested against the arm's lines: head to tail first,
					// and start to head only if the first bounding-box test failed.
					switch (maskedActors[i].type) {
					case 2:
					case 3:
					case 14:
					case 15:
						if (!segmentHitsActor(maskedActors[i],
								headPos.x, headPos.y,
								tailPos.x, tailPos.y)) {
							segmentHitsActor(maskedActors[i],
									GameLevel.startX,
									GameLevel.startY,
									headPos.x, headPos.y);
						}
						break;

					}
				}

				// An actor's hit flag stays set until its marker expires, so healthStep is added
				// on every frame in between, except in the level 1 tutorial, while invincible or
				// while suspended.
				for (int i = 0; i < actors.length; i++) {

					if (actors[i] != null) {
						if (actors[i].hit
								&& (!recorder.active || GameState.level != 1)
								&& !invincible && !suspended) {
							energy += healthStep;
						}
						Actor.setHitThisFrame(actors[i], false);
					}
				}

				// Energy changes once every three ticks: a move costs 50 unless invincible, and
				// regeneration adds 20 up to maxHealth. Mode 2 has no clock, charges moves even
				// during the tutorial and does not floor energy at 0 here.
				switch (GameState.mode) {
				case 1:
				case 3:
					if (clock.getTicks() - lastEnergyTick > 2) {
						lastEnergyTick = clock.getTicks();
						if (!invincible && leaping) {
							if (!recorder.active
									|| GameState.level != 1) {
								energy -= 50;
							}
						}

						if (GameState.regenActive && !defeated) {
							energy += 20;
							energy = Math.min(maxHealth, energy);
						}

						energy = Math.max(energy, 0);
					}

					if (!recorder.active || GameState.level != 1) {
						// One time unit passes every 15 ticks (on ticks 14, 29, ...).
						// elapsedTime counts the same units and is added to the play time at
						// the end. The count stops as soon as any end message is up.
						if (clock.getTicks() % 15 == 14) {
							// Any end message already on screen stops the clock.
							if (!hud.levelDoneShown
									&& !hud.timeOutShown
									&& !hud.gameOverShown
									&& !hud.energyOutShown) {
								timeLeft--;
								elapsedTime++;
							}
						}
					}

					break;
				case 2:
					if (clock.getTicks() - lastEnergyTick > 2) {
						lastEnergyTick = clock.getTicks();
						if (!invincible && leaping) {
							energy -= 50;
						}
						if (GameState.regenActive) {
							energy += 20;
							energy = Math.min(maxHealth, energy);
						}
					}
					break;
				}

				// The magnet makes the tail flash between frames 0 and 1 every three ticks.
				if (magnetOn) {
					if (clock.getTicks() - blinkTick > 2) {
						blinkFrame++;
						blinkFrame %= 2;
						GameLevel.tailSprite.setFrame(blinkFrame);
						blinkTick = clock.getTicks();
					}
				}

				// Each power-up lasts 80 ticks from the start time set with its flag in onCollide
				// and useItem.
				if (invincible
						&& clock.getTicks() - invincibleTime > 80) {
					// Checked every frame, so each effect ends on the first frame more than 80
					// ticks after its start.
					invincible = false;
				}

				if (slowMotion
						&& clock.getTicks() - slowMotionTime > 80) {
					slowMotion = false;
				}

				if (speedBoost
						&& clock.getTicks() - speedBoostTime > 80) {
					speedBoost = false;
				}
				if (bounceOn
						&& clock.getTicks() - bounceTime > 80) {
					bounceOn = false;
				}

				if (direction < 0
						&& clock.getTicks() - flipTime > 80) {
					direction = 1;
				}

				// Starts the 12 tick screen shake in render.
				if (hitThisFrame) {
					hitTime = clock.getTicks();
				}

				// Once all turrets are collected, cannonMask is rebuilt from the visible cannons,
				// and activeSpawners turret pairs are placed. Each pair goes to random spots clear
				// of obstacles, visible cannons and turrets, the centre, the tail, each other and
				// the corners, and gets its own frame.
				if (stageActive) {
					if (pendingSpawns == 0) {
						cannonMask = 0;
						for (int i = 0; i < cannons.length; i++) {
							if (cannons[i].sprite.isVisible()) {
								switch (i) {
								case 0:
									cannonMask |= 0x1;
									break;
								case 1:
									cannonMask |= 0x2;
									break;
								case 2:
									cannonMask |= 0x4;
									break;
								}
							}
						}
						for (int i = 0; i < usedFrames.length; i++) {
							usedFrames[i] = false;
						}

						for (int i = 0; i < activeSpawners; i++) {
							// put each pair in a spot not colliding with
							// anything
							Actor turret = turrets[i];
							// turrets[i + 3] is the twin of turrets[i] and must share its frame to
							// be collectable.
							Actor twin = turrets[i + 3];
							if (turret.sprite != null) {
								turret.sprite.setVisible(true);
								Actor.getOverlay(turret).setVisible(true);
							}
							// Retries random spots until one passes every test.
							while (true) {
								boolean placed = true;
								// Left edge of the centred square plus 0 to RECT_MIDDLE, minus
								// half the sprite; on a 176 pixel screen the centre x falls
								// between 30 and 145.
								turret.pos.x = (GameResources.screenWidth - RECT_MIDDLE)
										/ 2
										+ GameLevel.randomUpTo(RECT_MIDDLE)
										- turret.getWidth() / 2;
								turret.pos.y = (GameResources.screenHeight
										- RECT_MIDDLE - GameLevel.panelSprite
										.getHeight())
										/ 2
										+ GameLevel.randomUpTo(RECT_MIDDLE)
										- turret.getHeight() / 2;
								turret.sprite.setPosition(turret.pos.x,
										turret.pos.y);
								for (int j = 0; j < obstacles.length
										&& placed; j++) {
									if (obstacles[j] != turret
											&& collidesWithActor(
													turret.sprite,
													obstacles[j])) {
										placed = false;
									}
								}

								for (int j = 0; j < cannons.length
										&& placed; j++) {
									if (cannons[j].sprite != null
											&& cannons[j].sprite.isVisible()
											&& collidesWithActor(
													turret.sprite,
													cannons[j])) {
										placed = false;
									}
								}

								for (int j = 0; j < turrets.length
										&& placed; j++) {
									if (turrets[j].sprite != null
											&& turrets[j].sprite.isVisible()
											&& turrets[j] != turret
											&& collidesWithActor(
													turret.sprite,
													turrets[j])) {
										placed = false;
									}
								}

								if (placed
										&& collidesWithActor(
												GameLevel.centerSprite,
												turret)) {
									placed = false;
								}

								if (placed
										&& collidesWithActor(
												GameLevel.tailSprite,
												turret)) {
									placed = false;
								}

								if (placed) {
									placed = isClearOfCorners(turret);
								}

								if (placed) {
									break;
								}
							}

							turret.regionMask = regionMask(turret.pos.x,
									turret.pos.y,
									turret.pos.x + turret.sprite.getWidth(),
									turret.pos.y + turret.sprite.getHeight());

							// Clears the collision and animation state left from the previous
							// round.
							turret.hit = false;

							Actor.setCounter(turret, 0);

							Actor.setTimer(turret, 0);

							turret.iconSprite.setFrame(0);
							Actor.setStartTime(turret, 0L);

							if (twin.sprite != null) {
								twin.sprite.setVisible(true);
								twin.iconSprite.setVisible(true);
							}
							while (true) {
								boolean placed = true;
								twin.pos.x = (GameResources.screenWidth - RECT_MIDDLE)
										/ 2
										+ GameLevel.randomUpTo(RECT_MIDDLE)
										- twin.sprite.getWidth() / 2;
								twin.pos.y = (GameResources.screenHeight
										- RECT_MIDDLE - GameLevel.panelSprite
										.getHeight())
										/ 2
										+ GameLevel.randomUpTo(RECT_MIDDLE)
										- twin.sprite.getHeight() / 2;
								twin.sprite.setPosition(twin.pos.x,
										twin.pos.y);
								for (int j = 0; j < obstacles.length
										&& placed; j++) {
									if (obstacles[j] != twin
											&& collidesWithActor(
													twin.sprite,
													obstacles[j])) {
										placed = false;
									}
								}

								for (int j = 0; j < cannons.length
										&& placed; j++) {
									if (cannons[j].sprite != null
											&& cannons[j].sprite.isVisible()
											&& collidesWithActor(
													twin.sprite,
													cannons[j])) {
										placed = false;
									}
								}

								for (int j = 0; j < turrets.length
										&& placed; j++) {
									if (turrets[j].sprite != null
											&& turrets[j].sprite.isVisible()
											&& turrets[j] != twin
											&& collidesWithActor(
													twin.sprite,
													turrets[j])) {
										placed = false;
									}
								}
								if (placed
										&& collidesWithActor(
												GameLevel.centerSprite,
												twin)) {
									placed = false;
								}

								if (placed
										&& collidesWithActor(
												GameLevel.tailSprite,
												twin)) {
									placed = false;
								}

								if (placed
										&& collidesWithActor(
												turret.sprite,
												twin)) {
									placed = false;
								}

								if (placed) {
									placed = isClearOfCorners(twin);
								}
								if (placed) {
									break;
								}
							}

							twin.regionMask = regionMask(twin.pos.x,
									twin.pos.y,
									twin.pos.x + twin.sprite.getWidth(),
									twin.pos.y + twin.sprite.getHeight());
							twin.hit = false;
							Actor.setCounter(twin, 0);

							Actor.setStartTime(twin, 0L);

							Actor.setTimer(twin, 0);

							twin.iconSprite.setFrame(0);

							// each pair shows a frame not used by another pair
							int frame = 0;
							// At most three pairs draw from five frames, so a free frame always
							// remains and the loop ends.
							while (true) {
								frame = GameLevel.randomRange(0,
										turret.sprite.getFrameSequenceLength() - 1);
								if (!usedFrames[frame]) {
									usedFrames[frame] = true;
									break;
								}
							}

							turret.sprite.setFrame(frame);
							// The frame is stored in the type, 22 + frame for the turret and 27 +
							// frame for the twin, matching onCollide's groups.
							turret.type = frame + 22;

							twin.sprite.setFrame(frame);
							twin.type = frame + 27;
						}

						// Other classes lower pendingSpawns through decrementPendingSpawns as
						// turrets are used up.
						pendingSpawns = activeSpawners;
						for (int i = 0; i < usedFrames.length; i++) {
							usedFrames[i] = false;
						}
					}

					if (clock.getTicks() - lastCannonShot > cannonCooldown
							&& (cannonMask & 7) != 7) {
						// choose a random cannon that is not active
						int action = 0;
						// randomUpTo(2) returns 0 to 2, one of the three cannon bits, and the loop
						// repeats until the bit is not yet in cannonMask.
						while (true) {
							switch (GameLevel.randomUpTo(2)) {
							case 0:
								action = 0x1;
								break;
							case 1:
								action = 0x2;
								break;
							case 2:
								action = 0x4;
								break;
							}
							if ((action & cannonMask) == 0) {
								break;
							}
						}

						switch (action) {
						case 1:
							placeActor(cannons[0], -1);
							lastCannonShot = clock.getTicks();
							cannonMask |= action;
							break;
						case 2:
							if (GameState.mode != 2) {
								placeActor(cannons[1], 6);
							} else {
								placeActor(cannons[1], -1);
							}
							cannonMask |= action;
							lastCannonShot = clock.getTicks();
							break;
						case 4:
							placeActor(cannons[2], 1);
							lastCannonShot = clock.getTicks();
							cannonMask |= action;
							break;
						}
					}
					// When all three cannons are out, the round ends: the cooldown grows by 4,
					// e.g. 16 becomes 20, and activeSpawners is recomputed ((20 - 1) / 32 + 1 =
					// 1). setStageActive starts the next round.
					if ((cannonMask & 7) == 7) {
						stageActive = false;
						cannonCooldown += 4;
						cannonCooldown = Math.min(cannonCooldown, 80);
						activeSpawners = (cannonCooldown - 1) / 32 + 1;
					}
				}

				invincibilityFx.update();
				slowFx.update();
				bounceFx.update();
				speedBoostFx.update();

				// Saved after the collision pass, so the next frame's blocking hits roll back to
				// this pose.
				headSavedPos.set(headPos.x, headPos.y);
				tailSavedPos.set(tailPos.x, tailPos.y);

				savedHeadAngle = headAngle;
				savedMidAngle = midAngle;

				savedTailAngle = tailAngle;

				clock.tick();

				// Running out of energy shows message 5 and running out of time shows message 4.
				// Once the HUD reports finished, mode 1 adds the play time and switches to screen
				// 3, and the other modes go to the results tally.
				if (energy <= 0 || timeLeft < 0 || defeated) {
					if (energy <= 0 && !hud.energyOutShown
							&& !hud.gameOverShown) {
						hud.show(5, headPos.y > GameLevel.startY);
						defeated = true;
						energy = 0;
					}

					if (timeLeft <= 0 && !hud.timeOutShown
							&& !hud.gameOverShown) {
						hud.show(4, headPos.y > GameLevel.startY);
						defeated = true;
						timeLeft = 0;
					}

					if (hud.finished) {
						if (GameState.mode == 1) {
							GameState.playTime += elapsedTime;

							GameResources.setScreen(3);

						} else {
							finishStage();
							state = RESOLVE;
						}
					}
				}

				// Each tutorial step waits for its key: steps 3 to 6 need actions 18, 16, 17 and
				// 15, which onKeyPressed maps from keys 1, 3, 4 and 6.
				if (recorder != null && recorder.active
						&& recorder.waiting) {
					switch (recorder.getStep() - 2) {
					case 1:
						if (pendingAction == 18) {
							recorder.waiting = false;
						}
						break;
					case 2:
						if (pendingAction == 16) {
							recorder.waiting = false;
						}
						break;
					case 3:
						if (pendingAction == 17) {
							recorder.waiting = false;
						}
						break;
					case 4:
						if (pendingAction == 15) {
							recorder.waiting = false;
						}
						break;
					}
				}

				break;
			default:
				break;
			}

			needsRedraw = true;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws what the last update prepared and then clears needsRedraw. Exceptions are printed and
	 * swallowed, which leaves the flag set so the next call draws again.
	 */
	public final void render(Graphics g) {

		try {
			if (!needsRedraw) {
				return;
			}
			switch (state) {
			case 1:
				// Tells update that a frame has been drawn, so holding the game now stops the full
				// update.
				started = true;
				g.setColor(bgColor);
				g.fillRect(0, 0, GameResources.screenWidth,
						GameResources.screenHeight);

				// Only during free play: a hit shakes by up to 1 pixel for 12 ticks, and being
				// frozen shakes by up to 5 pixels on every frame.
				if (!recorder.active || recorder.waiting) {
					// shake if hit
					if (clock.getTicks() - hitTime < 12
							&& !frozen) {

						shakeX = GameLevel.randomRange(-1, 1);
						shakeY = GameLevel.randomRange(-1, 1);

						g.translate(shakeX, shakeY);
					} else if (frozen) {

						shakeX = GameLevel.randomRange(-5, 5);
						shakeY = GameLevel.randomRange(-5, 5);

						g.translate(shakeX, shakeY);
					} else {
						g.translate(0, 0);
					}
				}

				for (int i = 0; i < actors.length; i++) {
					if (actors[i] != null) {
						actors[i].paint(g);
					}
				}

				// Draws the two arm segments as zigzag lines, from the start to the head and from
				// the head to the tail.
				drawLightning(g, GameLevel.startX, GameLevel.startY,
						headPos.x, headPos.y, -1, headAngle, 2);

				drawLightning(g, headPos.x, headPos.y, tailPos.x,
						tailPos.y, -1, (headAngle + tailAngle) % 360, 2);

				GameLevel.centerSprite.paint(g);

				GameLevel.pivotSprite.paint(g);
				GameLevel.headSprite.paint(g);
				GameLevel.tailSprite.paint(g);

				// draw the hints

				if (GameResources.showHints && !leaping
						&& (recorder == null
								|| !recorder.active || GameState.level > 1)) {

					// The marker pair follows blinkState: true draws the tail pair and false the
					// head pair. Arrows use frames 3/2 for the tail and 1/0 for the head, dots 2/3
					// for the tail and 0/1 for the head.
					if (altView) {

						if (blinkState) {

							arrowSprite.setPosition(hintTailA.x - 5,
									hintTailA.y - 5);

							arrowSprite.setFrame(3);
							arrowSprite.paint(g);

							arrowSprite.setPosition(hintTailB.x - 5,
									hintTailB.y - 5);

							arrowSprite.setFrame(2);
							arrowSprite.paint(g);

						} else {
							arrowSprite.setPosition(hintHeadA.x - 5,
									hintHeadA.y - 5);
							arrowSprite.setFrame(1);
							arrowSprite.paint(g);

							arrowSprite.setPosition(hintHeadB.x - 5,
									hintHeadB.y - 5);
							arrowSprite.setFrame(0);
							arrowSprite.paint(g);
						}
					} else {
						if (!blinkState) {
							dotSprite.setPosition(hintHeadA.x - 5,
									hintHeadA.y - 5);
							dotSprite.setFrame(0);
							dotSprite.paint(g);

							dotSprite.setPosition(hintHeadB.x - 5,
									hintHeadB.y - 5);
							dotSprite.setFrame(1);
							dotSprite.paint(g);
						} else {
							dotSprite.setPosition(hintTailA.x - 5,
									hintTailA.y - 5);
							dotSprite.setFrame(2);
							dotSprite.paint(g);

							dotSprite.setPosition(hintTailB.x - 5,
									hintTailB.y - 5);
							dotSprite.setFrame(3);
							dotSprite.paint(g);
						}
					}
				} else {
					// if playing back the recording

					if (!leaping && recorder != null
							&& recorder.active
							&& GameState.level <= 1) {
						// Each tutorial step blinks a single marker: steps 3 and 4 the head pair,
						// steps 5 and 6 the tail pair.
						switch (recorder.getStep() - 2) {
						case 1:
							if (blinkState) {
								if (altView) {
									arrowSprite.setPosition(
											hintHeadA.x - 5,
											hintHeadA.y - 5);
									arrowSprite.setFrame(1);
									arrowSprite.paint(g);
								} else {
									dotSprite.setPosition(
											hintHeadA.x - 5,
											hintHeadA.y - 5);
									dotSprite.setFrame(0);
									dotSprite.paint(g);
								}
							}
							break;

						case 2:
							if (blinkState) {
								if (altView) {
									arrowSprite.setPosition(
											hintHeadB.x - 5,
											hintHeadB.y - 5);
									arrowSprite.setFrame(0);
									arrowSprite.paint(g);
								} else {
									dotSprite.setPosition(
											hintHeadB.x - 5,
											hintHeadB.y - 5);
									dotSprite.setFrame(1);
									dotSprite.paint(g);
								}
							}

							break;

						case 3:
							if (blinkState) {
								if (altView) {
									arrowSprite.setPosition(
											hintTailA.x - 5,
											hintTailA.y - 5);
									arrowSprite.setFrame(3);
									arrowSprite.paint(g);
								} else {
									dotSprite.setPosition(
											hintTailA.x - 5,
											hintTailA.y - 5);
									dotSprite.setFrame(2);
									dotSprite.paint(g);
								}
							}

							break;
						case 4:

							if (blinkState) {
								if (altView) {
									arrowSprite.setPosition(
											hintTailB.x - 5,
											hintTailB.y - 5);
									arrowSprite.setFrame(2);
									arrowSprite.paint(g);

								} else {
									dotSprite.setPosition(
											hintTailB.x - 5,
											hintTailB.y - 5);
									dotSprite.setFrame(3);
									dotSprite.paint(g);
								}
							}

							break;

						}
					}

				}

				if (pendingHits != null
						&& (!recorder.active || recorder.waiting)) {
					for (int i = 0; i < hitCount; i++) {
						pendingHits[i].paint(g);
					}
				}

				// Undoes the shake so the panel and HUD stay still.
				g.translate(-shakeX, -shakeY);

				shakeY = shakeX = 0;

				GameLevel.panelSprite.paint(g);

				// Centres the softkey icons vertically in the panel.
				int softkeyY = GameResources.screenHeight
						- GameLevel.panelSprite.getHeight()
						+ (GameLevel.panelSprite.getHeight() - GameResources.softkeySprite
								.getHeight()) / 2;
				GameResources.softkeySprite.setFrame(0);
				GameResources.softkeySprite.setPosition(1, softkeyY);
				GameResources.softkeySprite.paint(g);

				if (GameResources.rightKeyEnabled && !GameResources.rightKeyHidden) {
					GameResources.softkeySprite.setFrame(3);
					GameResources.softkeySprite.setPosition(
							GameResources.screenWidth - 1
									- GameResources.softkeySprite.getWidth(),
							softkeyY);
					GameResources.softkeySprite.paint(g);
				}

				// Mode 2 has no time label, so score and energy move closer to the centre.
				switch (GameState.mode) {
				case 2:
					GameLevel.scoreLabel.setPosition(scoreXLarge, hudRowY1);

					GameLevel.energyLabel.setPosition(energyXLarge, hudRowY2);
					break;
				default:
					GameLevel.scoreLabel.setPosition(scoreX, hudRowY1);

					GameLevel.timeLabel.setPosition(timeX, hudRowY3);
					GameLevel.energyLabel.setPosition(energyX, hudRowY2);
					break;
				}

				GameLevel.energyLabel.paint(g);

				GameLevel.scoreLabel.paint(g);

				// no clock in mode 2
				if (GameState.mode != 2) {
					GameLevel.timeLabel.paint(g);
					// Centred under the label assuming four glyphs, each drawn one pixel narrower
					// than the font sprite, e.g. "1:30".
					drawText(
							g,
							formatTime(timeLeft, false),
							GameLevel.timeLabel.getX()
									+ (GameLevel.timeLabel.getWidth() - (GameLevel.fontSprite
											.getWidth() - 1) * 4) / 2,
							GameLevel.timeLabel.getY() + 3
									+ GameLevel.timeLabel.getHeight(),
							GameLevel.fontSprite, 4, -1);
				}

				// Always at least five digits, centred under the label.
				drawText(
						g,
						padNumber(score, 5),
						GameLevel.scoreLabel.getX()
								+ (GameLevel.scoreLabel.getWidth() - (GameLevel.fontSprite
										.getWidth() - 1) * 5) / 2,
						GameLevel.scoreLabel.getY() + 3
								+ GameLevel.scoreLabel.getHeight(),
						GameLevel.fontSprite, 4, -1);

				// erase old health bar
				g.setColor(0xff000000);
				// The black box is one pixel larger on every side than the 26 by 6 bar.
				g.fillRect(energyLabel.getX() - 13 - 1
						+ energyLabel.getWidth() / 2,
						energyLabel.getY() + energyLabel.getHeight() + 2, 28,
						8);
				// draw the new health bar
				g.setColor(barColors[(GameLevel.maxHealth - energy)
						/ ((GameLevel.maxHealth + 300) / 3)]);
				// The bar is drawn in the color picked just above, at 26 * energy / maxHealth
				// pixels wide, e.g. 13 at half energy.
				g.fillRect(energyLabel.getX() - 13
						+ energyLabel.getWidth() / 2, energyLabel.getY()
						+ energyLabel.getHeight() + 3,
						26 * energy / GameLevel.maxHealth, 6);

				invincibilityFx.paint(g);
				slowFx.paint(g);
				bounceFx.paint(g);

				speedBoostFx.paint(g);
				hud.paint(g);

				if (recorder != null && recorder.active) {

					recorder.paint(g);
				}

				break;
			case SHOP:
				menu.paint(g);

				// The subtraction binds before >>, so this centres the label: (screenWidth -
				// labelWidth) / 2.
				GameLevel.scoreLabel.setPosition(
						GameResources.screenWidth
								- GameLevel.scoreLabel.getWidth() >> 1,
						hudRowY1);
				GameLevel.scoreLabel.paint(g);
				drawText(g, padNumber(score, 5),
						GameLevel.scoreLabel.getX()
								+ (GameLevel.scoreLabel.getWidth() - (GameLevel.fontSprite
										.getWidth() - 1) * 5) / 2,
						GameLevel.scoreLabel.getY() + 3
								+ GameLevel.scoreLabel.getHeight(),
						GameLevel.fontSprite, 4, -1);
				break;
			case RESOLVE:
				// background
				GameResources.drawGradient(g, 0, 0, GameResources.screenWidth,
						GameResources.screenHeight, 0x66cc, 0x33ccff, 30,
						30, true);
				// frame behind the message lines
				GameResources.drawGradient(g, 0, 10, GameResources.screenWidth,
						(ShopScreen.rowHeight + 2) * (hudLines.length + 1),
						0xfdd600, 0xfee300, 10, 10, true);

				// Centres each wrapped title line, measuring it without its surrounding spaces.
				for (int i = 0; i < hudLines.length; i++) {
					drawText(
							g,
							hudLines[i],
							(GameResources.screenWidth - TextRenderer
									.stringWidth(hudLines[i].trim(),
											GameLevel.fontSprite, -1)) / 2,
							(ShopScreen.rowHeight + 2) / 2 + 10
									+ i * (ShopScreen.rowHeight + 2),
							GameLevel.fontSprite, 4, -1);
				}

				// The results panel is centred in the space between the title band and the bottom
				// panel.
				int dialogueCompleteY = 10
						+ ((ShopScreen.rowHeight + 2) * (hudLines.length + 1) + 10);

				int newY = dialogueCompleteY
						+ (GameResources.screenHeight - dialogueCompleteY
								- GameLevel.panelSprite.getHeight() - 5 - panelHeight) / 2;

				GameResources.drawGradient(g, 0, newY,
						GameResources.screenWidth, panelHeight, 0xfee300,
						0xff7a00, 30, 30, true);

				GameLevel.panelSprite.paint(g);

				// The softkey appears once the tally is committed, or on a boss level.
				if (levelComplete || bossLevel) {
					GameResources.softkeySprite.setFrame(0);
					GameResources.softkeySprite.setPosition(
							1,
							GameResources.screenHeight
									- GameLevel.panelSprite.getHeight()
									+ (GameLevel.panelSprite.getHeight() - GameResources.softkeySprite
											.getHeight()) / 2);
					GameResources.softkeySprite.paint(g);
				}
				if (bossLevel) {
					dialog.setPosition(0, newY);
					dialog.paint(g);
					break;
				}
				int row = 0;

				// Modes with a clock add a time row, which pushes the energy and score rows down
				// by one.
				if (GameState.mode != 2) {
					GameLevel.timeLabel.setPosition(
							GameResources.screenWidth / 10,
							newY + rowOffset
									- (GameLevel.timeLabel.getHeight() - ShopScreen.rowHeight)
									/ 2 - 1);
					GameLevel.timeLabel.paint(g);
					drawText(g, GameResources.texts[90],
							GameLevel.timeLabel.getX()
									+ GameLevel.timeLabel.getWidth() + 10,
							newY + rowOffset, GameLevel.fontSprite, 4, -1);

					drawText(g, formatTime(timeLeft, false),
							GameResources.screenWidth * 9 / 10 - 5,
							newY + rowOffset, GameLevel.fontSprite, 8, -1);

					row++;
				}
				// left the label, right the value
				GameLevel.energyLabel.setPosition(
						GameResources.screenWidth / 10,
						newY + rowOffset + row * (ShopScreen.rowHeight + rowGap)
								- (GameLevel.energyLabel.getHeight() - ShopScreen.rowHeight)
								/ 2 - 1);

				drawText(g, GameResources.texts[91],
						GameLevel.energyLabel.getX()
								+ GameLevel.energyLabel.getWidth() + 10,
						newY + rowOffset + row * (ShopScreen.rowHeight + rowGap),
						GameLevel.fontSprite, 4, -1);
				// Energy as a percentage, e.g. 450 of 900 shows 50.
				drawText(g, String.valueOf(energy * 100 / GameLevel.maxHealth),
						GameResources.screenWidth * 9 / 10 - 5,
						newY + rowOffset + row * (ShopScreen.rowHeight + rowGap),
						GameLevel.fontSprite, 8, -1);

				row++;

				GameLevel.scoreLabel.setPosition(
						GameResources.screenWidth / 10,
						newY + rowOffset + row * (ShopScreen.rowHeight + rowGap)
								- (GameLevel.scoreLabel.getHeight() - ShopScreen.rowHeight)
								/ 2 - 1);
				drawText(g, GameResources.texts[92],
						GameLevel.scoreLabel.getX()
								+ GameLevel.scoreLabel.getWidth() + 10,
						newY + rowOffset + row * (ShopScreen.rowHeight + rowGap),
						GameLevel.fontSprite, 4, -1);

				drawText(g, String.valueOf(totalScore),
						GameResources.screenWidth * 9 / 10 - 5,
						newY + rowOffset + row * (ShopScreen.rowHeight + rowGap),
						GameLevel.fontSprite, 8, -1);

				GameLevel.energyLabel.paint(g);
				GameLevel.scoreLabel.paint(g);

				// The fifth row shows the bank in mode 2 and the total play time in hh:mm:ss
				// otherwise.
				if (GameState.mode == 2) {
					GameLevel.scoreLabel.setPosition(
							GameResources.screenWidth / 10,
							newY + rowOffset + 4 * (ShopScreen.rowHeight + rowGap)
									- (GameLevel.scoreLabel.getHeight() - ShopScreen.rowHeight)
									/ 2 - 1);
					GameLevel.scoreLabel.paint(g);

					drawText(g, GameResources.texts[93],
							GameLevel.scoreLabel.getX()
									+ GameLevel.scoreLabel.getWidth() + 10,
							newY + rowOffset + 4 * (ShopScreen.rowHeight + rowGap),
							GameLevel.fontSprite, 4, -1);

					drawText(g, String.valueOf(bankTotal),
							GameResources.screenWidth * 9 / 10 - 5,
							newY + rowOffset + 4 * (ShopScreen.rowHeight + rowGap),
							GameLevel.fontSprite, 8, -1);
					break;
				}
				GameLevel.timeLabel.setPosition(
						GameResources.screenWidth / 10,
						newY + rowOffset + 4 * (ShopScreen.rowHeight + rowGap)
								- (GameLevel.timeLabel.getHeight() - ShopScreen.rowHeight)
								/ 2 - 1);
				GameLevel.timeLabel.paint(g);
				drawText(g, GameResources.texts[93],
						GameLevel.timeLabel.getX()
								+ GameLevel.timeLabel.getWidth() + 10,
						newY + rowOffset + 4 * (ShopScreen.rowHeight + rowGap),
						GameLevel.fontSprite, 4, -1);

				drawText(g, formatTime(playTimeTotal, true),
						GameResources.screenWidth * 9 / 10 - 5,
						newY + rowOffset + 4 * (ShopScreen.rowHeight + rowGap),
						GameLevel.fontSprite, 8, -1);

				break;
			default:
				break;
			}
			needsRedraw = false;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts a move unless suspended or a move is already running. Actions 16 and 18 spin the
	 * head, 15 and 17 spin the tail; the sign follows direction, and update resets the size.
	 * Example: direction -1 and action 16 give headSpin -3.
	 */
	public final void onKeyAction(int key) {
		if (!suspended) {
			switch (key) {
			case 15:
				if (leaping) {
					return;
				}
				turningTail = true;

				if (headSpin < 0) {
					tailSpin = 2 * direction * 3;
				} else {
					tailSpin = direction * 3;
				}
				break;
			case 16:
				if (leaping) {
					return;
				}
				headSpin = direction * 3;
				turningTail = false;
				break;
			case 17:
				if (leaping) {
					return;
				}
				turningTail = true;

				if (headSpin > 0) {
					tailSpin = -2 * direction * 3;
				} else {
					tailSpin = -direction * 3;
				}
				break;
			case 18:
				if (leaping) {
					return;
				}
				headSpin = -direction * 3;
				turningTail = false;
				break;
			default:
				return;
			}
			leaping = true;
		}
	}

	public final void onKeyPressed(int key) {
		// map number keys to actions
		switch (key) {
		// Maps the phone number keys (the standard key codes for 1, 3, 4 and 6) to action codes;
		// any other key passes through unchanged.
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
		}

		// Only stops the current move and records the action; it does not start a new one itself.
		resetMotion();
		pendingAction = key;
		lastPulseTick = clock.getTicks();
	}

	public final void resetMotion() {
		tailSpin = 0;
		headSpin = 0;
		leaping = false;
	}

	/**
	 * Puts the arm back to the pose saved at the end of the last frame, so blocking actors cannot
	 * be passed through.
	 */
	private void restoreSavedAngles() {
		headAngle = savedHeadAngle;
		tailAngle = savedTailAngle;
		midAngle = savedMidAngle;
		headPos.set(headSavedPos.x, headSavedPos.y);
		tailPos.set(tailSavedPos.x, tailSavedPos.y);

		GameLevel.headSprite.setPosition(headPos.x - headHalfSize,
				headPos.y - headHalfSize);

		GameLevel.tailSprite.setPosition(tailPos.x - tailHalfSize,
				tailPos.y - tailHalfSize);
	}

	/**
	 * Areas (types 16 and 17) use a fixed 28 by 28 box, and types 14 and 15 use a special test
	 * when the sprite is the head or tail. Every other pair uses the platform's rectangle
	 * collision.
	 */
	private boolean collidesWithActor(Sprite sprite, Actor actor) {

		switch (actor.type) {
		case 16:
		case 17:
			// True when the left or right edge of the sprite lies within the area's x span and its
			// top or bottom edge lies within the y span.
			if ((sprite.getX() >= actor.pos.x
					&& sprite.getX() <= actor.pos.x + 28
					|| sprite.getX() + sprite.getWidth() >= actor.pos.x
					&& sprite.getX() + sprite.getWidth() <= actor.pos.x + 28)
					&& (sprite.getY() >= actor.pos.y
							&& sprite.getY() <= actor.pos.y + 28
							|| sprite.getY() + sprite.getHeight() >= actor.pos.y
							&& sprite.getY() + sprite.getHeight() <= actor.pos.y + 28)) {
				return true;
			}
			return false;
		default:
			if (actor.type != 15 && actor.type != 14
					|| sprite != tailSprite && sprite != headSprite) {
				return sprite.collidesWith(actor.sprite, false);
			}

			// A box 10 pixels larger on each side marks the actor activated at the current tick
			// even when the precise test below fails.
			if (rectsOverlap(actor.pos.x - 10, actor.pos.y - 10,
					actor.pos.x + actor.sprite.getWidth() + 10,
					actor.pos.y + actor.sprite.getHeight() + 10,
					sprite.getX(), sprite.getY(),
					sprite.getX() + sprite.getWidth(),
					sprite.getY() + sprite.getHeight())) {
				Actor.setActivated(actor, true);
				Actor.setActivatedTime(actor, (long) clock.getTicks());

				// test against a cross shape instead of the full rectangle
				actor.sprite.defineCollisionRectangle(0, 4,
						actor.sprite.getWidth(), actor.sprite.getHeight() - 8);
				// Both tests must pass, so the sprite has to touch the wide bar and the tall bar,
				// which cuts the 4 pixel corners off the actor. The full rectangle is restored
				// afterwards for other tests.
				boolean result1 = sprite.collidesWith(actor.sprite, false);
				actor.sprite.defineCollisionRectangle(4, 0,
						actor.sprite.getWidth() - 8, actor.sprite.getHeight());
				boolean result2 = result1
						&& sprite.collidesWith(actor.sprite, false);
				actor.sprite.defineCollisionRectangle(0, 0,
						actor.sprite.getWidth(), actor.sprite.getHeight());
				return result2;
			}
			return false;
		}
	}

	/**
	 * Decides what touching an actor does. Collectibles count only for the tail, while visible and
	 * not yet collected. Areas slow the arm or flip direction, and turrets and twins add points.
	 * Types 14 and 15 freeze the arm and roll it back. Any other type damages: it records a hit
	 * marker and rolls back the pose.
	 */
	private void onCollide(int hitType, Actor actor) {

		switch (actor.type) {
		case 5:
			if (hitType == TAIL_COLLISION
					&& actor.sprite.isVisible() && !actor.collected) {
				actor.collected = true;

				speedBoost = true;
				speedBoostTime = clock.getTicks();

				score += 25;
				bonusScore += 25;

				speedBoostFx.start();
				return;
			}
			break;
		case 6:
			if (hitType == TAIL_COLLISION
					&& actor.sprite.isVisible() && !actor.collected) {
				actor.collected = true;
				bounceOn = true;

				bounceTime = clock.getTicks();

				score += 25;
				bonusScore += 25;

				bounceFx.start();
				return;
			}
			break;
		case 7:
			// add a quarter of the health, up to max health
			if (hitType == TAIL_COLLISION
					&& actor.sprite.isVisible() && !actor.collected) {
				actor.collected = true;
				// Adds a quarter of maxHealth, capped at maxHealth.
				energy += GameLevel.maxHealth / 4;
				energy = Math.min(GameLevel.maxHealth, energy);

				score += 25;
				bonusScore += 25;
				return;
			}
			break;
		case 8:
			if (hitType == TAIL_COLLISION
					&& actor.sprite.isVisible() && !actor.collected) {
				actor.collected = true;
				invincible = true;
				invincibleTime = clock.getTicks();

				score += 25;
				bonusScore += 25;

				invincibilityFx.start();
				return;
			}
			break;
		case 9:
			if (hitType == TAIL_COLLISION
					&& actor.sprite.isVisible() && !actor.collected) {
				actor.collected = true;
				timeLeft += 10;
				score += 25;
				bonusScore += 25;
				return;
			}
			break;
		case 10:
			if (hitType == TAIL_COLLISION
					&& actor.sprite.isVisible() && !actor.collected) {
				actor.collected = true;

				score += 25;
				bonusScore += 25;
				return;
			}
			break;
		case 11:
			if (hitType == TAIL_COLLISION
					&& actor.sprite.isVisible() && !actor.collected) {
				// Worth 100 points instead of the 25 the other collectibles give.
				score += 100;
				bonusScore += 100;
				actor.collected = true;
				return;
			}
			break;
		case 15:
			if (!frozen) {
				actor.collected = true;
				frozen = true;

				hud.show(6, actor.pos.y > GameLevel.startY);
			}

			// Type 15 blocks on every contact, even when the arm is already frozen.
			restoreSavedAngles();
			return;

		case 16:
			if (hitType == TAIL_COLLISION) {
				tailSlowed = true;
				return;
			}
			if (hitType == HEAD_COLLISION) {
				headSlowed = true;
				return;
			}
			break;
		case 17:
			if (hitType != TAIL_COLLISION && hitType != HEAD_COLLISION) {
				break;
			}
			direction = -1;
			flipTime = clock.getTicks();
			return;
		case 20:
			if (hitType == TAIL_COLLISION
					&& actor.sprite.isVisible() && !actor.collected) {
				GameState.regenActive = true;
				actor.collected = true;

				score += 25;
				bonusScore += 25;
				return;
			}
			break;
		case 21:
			if (hitType == TAIL_COLLISION
					&& actor.sprite.isVisible() && !actor.collected) {
				slowMotion = true;
				actor.collected = true;
				slowMotionTime = clock.getTicks();

				score += 25;
				bonusScore += 25;

				slowFx.start();
				return;
			}
			break;
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
			// One turret at a time: the magnet must be off, and the tutorial must not be waiting
			// for a key.
			if (hitType == TAIL_COLLISION
					&& actor.sprite.isVisible() && !magnetOn
					&& !actor.collected && !recorder.waiting) {
				magnetOn = true;
				actor.collected = true;

				score += 30;
				bonusScore += 30;

				hud.show(1, actor.pos.y > GameLevel.startY);
				return;
			}
			break;

		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
			// only collect the pair matching the current frame
			if (hitType == TAIL_COLLISION
					&& actor.sprite.isVisible()
					&& usedFrames[actor.sprite.getFrame()]
					&& !actor.collected) {
				actor.collected = true;

				score += 250;
				bonusScore += 250;

				hud.show(2, actor.pos.y > GameLevel.startY);
				return;
			}
			break;

		default:
			// Every other type counts as a damaging hit for this frame, which also starts the
			// screen shake.
			hitThisFrame = true;

			switch (actor.type) {
			case 14:
				if (!frozen) {
					actor.setEnabled(false);
					actor.collected = true;

					frozen = true;
					hud.show(6, actor.pos.y > GameLevel.startY);
				}
				break;
			default:
				// At most three markers exist at once, and an actor gets a new marker only after
				// its previous one has expired.
				if (!actor.hit && hitCount < pendingHits.length) {
					int size;
					Point collidePoint;
					switch (hitType) {
					case TAIL_COLLISION:
						size = tailHalfSize + 1;
						collidePoint = tailPos;
						break;
					default:
						size = headHalfSize + 1;
						collidePoint = headPos;
						break;
					}
					// mark the middle of the overlap between the sprite box
					// and the actor
					if (collidePoint.x - size >= actor.pos.x
							&& collidePoint.x - size <= actor.pos.x
									+ actor.sprite.getWidth()) {
						if (collidePoint.y - size >= actor.pos.y
								&& collidePoint.y - size <= actor.pos.y
										+ actor.sprite.getHeight()) {
							// Example: tail at (100, 100) with size 6 against an actor at (90, 90)
							// sized 20 by 20 gives the point (100, 100). An actor at (98, 98)
							// would take the other branch and give (102, 102), the middle of the
							// 98 to 106 overlap.
							hitPoints[hitCount] = new Point(collidePoint.x - size
											+ (Math.min(actor.pos.x + actor.sprite.getWidth(),
													collidePoint.x + size)
													- collidePoint.x + size) / 2,
									collidePoint.y - size
											+ (Math.min(actor.pos.y + actor.sprite.getHeight(),
													collidePoint.y + size)
													- collidePoint.y + size) / 2);
						} else if (collidePoint.y + size >= actor.pos.y
								&& collidePoint.y + size <= actor.pos.y
										+ actor.sprite.getHeight()) {
							hitPoints[hitCount] = new Point(collidePoint.x - size
											+ (Math.min(actor.pos.x + actor.sprite.getWidth(),
													collidePoint.x + size)
													- collidePoint.x + size) / 2,
									actor.pos.y
											+ (collidePoint.y + size - actor.pos.y) / 2);
						}
					} else if (collidePoint.x + size >= actor.pos.x
							&& collidePoint.x + size <= actor.pos.x
									+ actor.sprite.getWidth()) {
						if (collidePoint.y - size >= actor.pos.y
								&& collidePoint.y - size <= actor.pos.y
										+ actor.sprite.getHeight()) {
							hitPoints[hitCount] = new Point(actor.pos.x
											+ (collidePoint.x + size - actor.pos.x) / 2,
									collidePoint.y - size
											+ (Math.min(actor.pos.y + actor.sprite.getHeight(),
													collidePoint.y + size)
													- collidePoint.y + size) / 2);
						} else if (collidePoint.y + size >= actor.pos.y
								&& collidePoint.y + size <= actor.pos.y
										+ actor.sprite.getHeight()) {
							hitPoints[hitCount] = new Point(actor.pos.x
											+ (collidePoint.x + size - actor.pos.x) / 2,
									actor.pos.y
											+ (collidePoint.y + size - actor.pos.y) / 2);
						}
					}

					// If no corner of the box lies inside the actor, no marker is made and the hit
					// flag stays clear.
					if (hitPoints[hitCount] != null) {
						pendingHits[hitCount] = new PendingHit(
								hitPoints[hitCount].x,
								hitPoints[hitCount].y, actor);

						hitCount++;
						actor.hit = true;

						hud.show(7, hitPoints[hitCount - 1].y > GameLevel.startY);
					}
				}
				// A moving blocker is switched off on contact unless slow motion is on.
				if (actor.type == 3 && !slowMotion) {
					actor.setEnabled(false);
				}
				break;
			}

			restoreSavedAngles();
			break;
		}
	}

	/**
	 * Returns true whenever the segment's bounding box overlaps the actor's box, even if no edge
	 * is crossed; update uses this to skip the second segment. A real edge crossing switches off
	 * type 3, sends 14 and 15 to onCollide and adds a marker.
	 */
	private boolean segmentHitsActor(Actor hitActor, int x, int y, int x2,
			int y2) {
		int x1 = hitActor.sprite.getX();
		int rightX = hitActor.sprite.getX() + hitActor.sprite.getWidth();

		int y1 = hitActor.sprite.getY();
		int bottomY = hitActor.sprite.getY() + hitActor.sprite.getHeight();

		// fast rect intersection test
		if (Math.max(x, x2) >= Math.min(x1, rightX)
				&& Math.min(x, x2) <= Math.max(x1, rightX)
				&& Math.max(y, y2) >= Math.min(y1, bottomY)
				&& Math.min(y, y2) <= Math.max(y1, bottomY)) {

			// where the line crosses each edge of the actor
			int leftY = interpolateX(x, x2, y, y2, x1);
			// For a vertical segment leftY and rightY come back as 0, and for a horizontal one
			// topX and bottomX do, so those crossings count only if the actor spans coordinate 0.
			int rightY = interpolateX(x, x2, y, y2, rightX);

			int topX = interpolateY(x, x2, y, y2, y1);
			int bottomX = interpolateY(x, x2, y, y2, bottomY);

			// leftY and rightY are the segment's y where it crosses the left and right edges; topX
			// and bottomX are its x at the top and bottom edges. Any crossing inside that edge's
			// span is a hit.
			if ((leftY >= y1 && leftY <= bottomY) || (rightY >= y1 && rightY <= bottomY)
					|| (topX >= x1 && topX <= rightX)
					|| (bottomX >= x1 && bottomX <= rightX)) {
				if (hitActor.type == 3) {
					hitActor.setEnabled(false);
				} else if (hitActor.type == 15
						|| hitActor.type == 14) {
					onCollide(0, hitActor);
				}

				// The marker goes to the first crossing found, checking left, right, top and
				// bottom in that order.
				if (hitCount < pendingHits.length && !hitActor.hit) {
					if (leftY >= y1 && leftY <= bottomY) {
						// left
						pendingHits[hitCount] = new PendingHit(
								interpolateY(x, x2, y, y2, leftY), leftY,
								hitActor);

					} else if (rightY >= y1 && rightY <= bottomY) {
						// right

						pendingHits[hitCount] = new PendingHit(
								interpolateY(x, x2, y, y2, rightY), rightY,
								hitActor);

					} else if (topX >= x1 && topX <= rightX) {
						// top

						pendingHits[hitCount] = new PendingHit(topX,
								interpolateX(x, x2, y, y2, topX), hitActor);

					} else if (bottomX >= x1 && bottomX <= rightX) {
						// bottom

						pendingHits[hitCount] = new PendingHit(bottomX,
								interpolateX(x, x2, y, y2, bottomX), hitActor);
					}
					hitCount++;
					hud.show(7, pendingHits[hitCount - 1].y > GameLevel.startY);
					hitActor.hit = true;
				}

			}

			return true;
		}

		return false;
	}

	/**
	 * Returns the line's y at atX with integer truncation; (0, 0) to (10, 20) at x 5 gives 10. A
	 * vertical line returns 0.
	 */
	private static int interpolateX(int x, int x2, int y, int y2, int atX) {
		if (x2 - x != 0) {
			return (y2 - y) * (atX - x) / (x2 - x) + y;
		}
		return 0;

	}

	/**
	 * Example: (0, 0) to (10, 20) at y 10 gives x 5.
	 */
	private static int interpolateY(int x, int x2, int y, int y2, int atY) {
		// a horizontal line has no single crossing point
		if (y2 - y != 0) {
			return (atY - y) * (x2 - x) / (y2 - y) + x;
		}

		return 0;
	}

	/**
	 * Draws a white zigzag between two points that must differ, because the length divides. It
	 * swaps axes for steep lines, walks left to right in small steps with a random peak each time
	 * and finishes with a straight line to the end point.
	 */
	private static void drawLightning(Graphics g, int x, int y, int x1,
			int y1, int color, int angle, int length) {

		boolean swapXY = Math.abs(y - y1) > Math.abs(x - x1);
		if (swapXY) {
			// swap x and y
			int temp = x;
			x = y;
			y = temp;

			temp = x1;
			x1 = y1;
			y1 = temp;
		}

		// always draw from left to right
		if (x1 < x) {
			// Drawing from left to right lets the loop end on x2 < x1.
			int temp = x1;
			x1 = x;
			x = temp;

			temp = y1;
			y1 = y;
			y = temp;
		}

		int x2 = x;
		int y2 = y;
		int up = 1;
		// Approximate length of the line; all offsets below are projected onto it.
		int leng = approxHypot(x1 - x, y1 - y);

		int deltaX = Math.abs(x - x1);
		int deltaY = Math.abs(y - y1);
		int mult;

		// The segment's quadrant picks the sign of the perpendicular offset.
		if (angle >= 0 && angle <= 90 || angle >= 180 && angle <= 270) {
			mult = -1;
		} else {
			mult = 1;
		}

		x2 += 3;

		g.setColor(-1);

		int moveLine = approxHypot(x2 - x, y2 - y);
		int lastX = x + deltaX * (x2 - x) / leng - (y2 - y) * (y2 - y)
				/ moveLine;
		int lastY = y + mult
				* (deltaY * (x2 - x) / leng + (x2 - x) * (y2 - y) / moveLine);

		// zigzag along the line with random amplitude
		do {
			// Peak height of 2 to 5 pixels, alternating up and down through the sign of up.
			int amplitude = Math.abs(random.nextInt()) % 4 + 2;
			int half = amplitude / 2;
			int segment = approxHypot(x2 + half - x, y2 + amplitude * up - y);
			int peakX = x + deltaX * (x2 + half - x) / leng - amplitude
					* (y2 + amplitude * up - y) / segment;
			int peakY = y + mult
					* (deltaY * (x2 + half - x) / leng + (x2 + half - x)
							* (y2 + amplitude * up - y) / segment);

			if (swapXY) {
				g.drawLine(lastY, lastX, peakY, peakX);
			} else {
				g.drawLine(lastX, lastY, peakX, peakY);
			}

			int nextX = x2 + half;
			int nextY = y2 + amplitude * up;
			lastX = x + deltaX * (nextX + half - x) / leng - amplitude
					* (nextY - amplitude * up - y) / segment;
			lastY = y + mult
					* (deltaY * (nextX + half - x) / leng + (nextX + half - x)
							* (nextY - amplitude * up - y) / segment);

			if (swapXY) {
				g.drawLine(peakY, peakX, lastY, lastX);
			} else {
				g.drawLine(peakX, peakY, lastX, lastY);
			}

			// Each pass advances by twice half: 2 pixels for amplitudes 2 and 3, 4 pixels for 4
			// and 5.
			x2 = nextX + half;
			y2 = nextY - amplitude * up;

			up = -up;

		} while (x2 < x1);

		if (swapXY) {
			g.drawLine(lastY, lastX, y1, x1);
			return;
		}
		g.drawLine(lastX, lastY, x1, y1);
	}

	/**
	 * Approximates the distance as max + 0.375 * min; (30, 40) gives 70 - 15 - 7 + 3 = 51. deltaX
	 * must not be negative, which the callers ensure by drawing left to right.
	 */
	private static int approxHypot(int deltaX, int deltaY) {
		deltaY = Math.abs(deltaY);

		int min = Math.min(deltaX, deltaY);

		return deltaX + deltaY - min / 2 - min / 4 + min / 8;
	}

	private Point rotatedPoint(int x, int y, int radius, int angle) {

		// right angles need no calculation
		switch (angle) {

		// 0 is straight up and 90 is right, so angles turn clockwise on screen.
		case 0:
		case 360:
			return new Point(x, y - radius);
		case 90:
			return new Point(x + radius, y);
		case 180:
			return new Point(x, y + radius);
		case 270:
			return new Point(x - radius, y);
		// Other angles take a target from the sine table; for angle 30 and radius 27 the target is
		// (x + 13, y - 23). circlePoint then snaps it to the circle in octant angle / 45, so the
		// angle must be between 0 and 359.
		default:
			return circlePoint(x, y, x + scaledSin(angle, radius),
					y - (sinFixed(angle + 90) * radius >> 16), radius,
					angle / 45);
		}
	}

	private Point circlePoint(int xo, int yo, int x, int y, int radius,
			int octant) {

		// midpoint circle walk, stopped where the line to (x, y) meets it
		int err = 1 - radius;
		// The arc (x0, y0) starts at the top of the circle and moves one column per outer pass,
		// lowering y0 as the midpoint error requires. A line walk from the centre to (x, y)
		// advances until its minor coordinate passes x0, and the walk stops once the line has
		// taken y0 steps. The octant then mirrors (x0, y0); any octant outside 0 to 7 returns
		// null.
		int ddx = 0;
		int ddy = radius * -2;
		int x0 = 0;
		int y0 = radius;
		int ax = xo;
		int ay = yo;

		// For a steep line x and y swap roles, so dx is always the major axis of the walk.
		boolean swapXY = Math.abs(yo - y) > Math.abs(ax - x);

		if (swapXY) {
			int temp = ax;
			ax = ay;
			ay = temp;

			temp = x;
			x = y;
			y = temp;
		}

		int dx = Math.abs(ax - x);
		int dy = Math.abs(ay - y);

		int e = -(dx >> 1);
		int y1 = 0;
		int steps = 0;
		do {
			if (err >= 0) {
				y0--;
				ddy += 2;
				err += ddy;
			}

			x0++;

			ddx += 2;
			err += ddx + 1;

			do {
				if ((e += dy) > 0) {
					y1++;
					e -= dx;
				}
				steps++;
			} while (y1 <= x0 && steps < y0);
		} while (steps < y0);
		switch (octant) {
		case 0:
			return new Point(xo + x0, yo - y0);
		case 1:
			return new Point(xo + y0, yo - x0);
		case 2:
			return new Point(xo + y0, yo + x0);
		case 3:
			return new Point(xo + x0, yo + y0);
		case 4:
			return new Point(xo - x0, yo + y0);
		case 5:
			return new Point(xo - y0, yo + x0);
		case 6:
			return new Point(xo - y0, yo - x0);
		case 7:
			return new Point(xo - x0, yo - y0);
		default:
			return null;
		}
	}

	/**
	 * Folds any whole-degree angle into 0 to 360 and mirrors the table: 120 reads entry 60, 200
	 * gives -entry 20, and -45 becomes 315 and gives -entry 45.
	 */
	private static int sinFixed(int index) {

		if (index < 0) {

			index += (Math.abs(index / 360) + 1) * 360;
		} else if (index > 360) {

			index -= index / 360 * 360;
		}

		if (index < 91) {
			return sinTable[index];
		}
		if (index < 181) {
			return sinTable[180 - index];
		}
		if (index < 271) {
			return -sinTable[index - 180];
		}
		if (index < 361) {
			return -sinTable[360 - index];
		}
		return 0;
	}

	/**
	 * The shift floors, so negative results round down: sin(-45) * 54 gives -39 while sin(45) * 54
	 * gives 38.
	 */
	private static int scaledSin(int index, int scale) {

		return sinFixed(index) * scale >> 16;
	}

	/**
	 * Returns 0 to max inclusive.
	 */
	public static int randomUpTo(int max) {
		return Math.abs(random.nextInt() % (max + 1));
	}

	public static int randomRange(int min, int max) {
		// Inclusive on both ends; randomRange(-1, 1) is randomUpTo(2) - 1.
		return randomUpTo(max - min) + min;
	}

	/**
	 * Example: 42 becomes "00042"; a longer number is returned unchanged.
	 */
	private static String padNumber(int value, int pad) {

		// pad to 5 digits
		String x = String.valueOf(value);

		while (x.length() < 5) {
			x = "0" + x;
		}
		return x;
	}

	public static void drawText(Graphics g, String text, int x, int y,
			Sprite font, int anchor, int color) {
		// Raises the text by 2 pixels and draws it with color -1.
		TextRenderer.drawString(g, text, x, y - 2, font, anchor, -1);
	}

	/**
	 * Reads the level: a byte with the actor count, shorts for headAngle and tailAngle, then per
	 * actor a byte kind, a byte sprite index and short x and y. Moving actors (kind 1) add speed,
	 * moveMode, a point count with its points, and a link count with actor indices. Errors are
	 * printed, which can leave actors partly built.
	 */
	private void loadLevelFile(String fileName) {
		try {
			// String.class is used only to reach getResourceAsStream, and the leading slash
			// resolves the name from the root of the application's resources.
			InputStream in = fileName.getClass().getResourceAsStream(
					"/" + fileName);
			DataInputStream stream = new DataInputStream(in);
			int type = 0;
			// Offsets that centre the level layout in the screen above the panel.
			int offsetX = GameResources.screenWidth - LEVEL_BOUNDARY_X >> 1;
			int offsetY = GameResources.screenHeight
					- GameLevel.panelSprite.getHeight() - LEVEL_BOUNDARY_Y >> 1;
			byte count = stream.readByte();
			actors = new Actor[count];
			for (int i = 0; i < count; i++) {
				actors[i] = new Actor(this);
			}
			headAngle = stream.readShort();
			tailAngle = stream.readShort();
			int i = 0;
			while (i < count) {
				byte kind = stream.readByte();
				byte spriteIndex = stream.readByte();
				short px = stream.readShort();
				short py = stream.readShort();
				// Indices past the sprite id table map straight to types 22 to 31, 16 and 17;
				// others map through the sprite's id. If no case matches, type keeps the previous
				// actor's value.
				if (GameResources.spriteIds.length <= spriteIndex) {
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
					switch (GameResources.spriteIds[spriteIndex]) {
					case 2:
						type = 1;
						bgColor = 0xff99ff;
						fgColor = 0xcc66cc;
						break;
					case 3:
						type = 1;
						bgColor = 0x339900;
						fgColor = 0xcc00;
						break;
					case 5:
						type = 1;
						bgColor = 0x66cc;
						fgColor = 0x33ccff;
						break;
					case 14:
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 32:
					case 33:
					case 34:
						if (kind == 0) {
							type = 2;
							break;
						}
						if (kind == 1) {
							type = 3;
						}
						break;
					case 20:
						type = 10;
						break;
					case 21:
						type = 7;
						break;
					case 22:
						type = 9;
						break;
					case 23:
						type = 8;
						break;
					case 24:
						type = 5;
						break;
					case 25:
						type = 6;
						break;
					case 26:
						type = 11;
						break;
					case 35:
						if (kind == 0) {
							type = 15;
							break;
						}
						if (kind == 1) {
							type = 14;
						}
						break;
					case 44:
						type = 20;
						break;
					case 45:
						type = 21;
						break;
					default:
						break;
					}
				}
				if (kind == 1) {
					// moving actor with a path
					byte speed = stream.readByte();
					// The path starts at the actor's own position; every point gets the same
					// centring offset.
					byte moveMode = stream.readByte();
					byte pathCount = stream.readByte();
					Point[] path = new Point[pathCount + 1];
					path[0] = new Point(px + offsetX, py + offsetY);
					if (pathCount > 0) {
						for (int j = 0; j < pathCount; j++) {
							short pathX = stream.readShort();
							short pathY = stream.readShort();
							path[j + 1] = new Point(pathX + offsetX,
									pathY + offsetY);
						}
					}
					actors[i].initPath(GameResources
							.getSprite(GameResources.spriteIds[spriteIndex]),
							type, speed, moveMode, path);
					byte linkCount = stream.readByte();
					for (int j = 0; j < linkCount; j++) {
						// Link indices may refer to later actors, which works because every Actor
						// was created before reading.
						actors[i].addLink(actors[stream.readByte()]);
					}
				} else {
					switch (type) {
					case 15:
						actors[i].initWithIcon(GameResources
								.getSprite(GameResources.spriteIds[spriteIndex]),
								GameResources.getSprite(6), px + offsetX, py
										+ offsetY, type);
						break;
					case 16:
					case 17:
						actors[i].initArea(px + offsetX, py + offsetY, type);
						break;
					case 22:
					case 23:
					case 24:
					case 25:
					case 26:
						actors[i].initWithIcon(GameResources.getSprite(11),
								GameResources.getSprite(9), px + offsetX, py
										+ offsetY, type);
						break;
					case 27:
					case 28:
					case 29:
					case 30:
					case 31:
						actors[i].initSprite(GameResources.getSprite(12), px
								+ offsetX, py + offsetY, type);
						break;
					default:
						actors[i].initSprite(GameResources
								.getSprite(GameResources.spriteIds[spriteIndex]),
								px + offsetX, py + offsetY, type);
						// The start point is the centre of actors[0], so the background actor must
						// come first in the file.
						if (type == 1) {
							GameResources.getSprite(4);
							GameLevel.startX = actors[0].pos.x
									+ actors[0].getWidth() / 2;
							GameLevel.startY = actors[0].pos.y
									+ actors[0].getHeight() / 2;
						}
						break;
					}
				}
				i++;
				// Moves the loading indicator from 40 toward 80 as actors are read.
				GameResources.loadProgress = 40 + i * 40 / count;
			}
			// make every link go both ways
			for (int j = 0; j < actors.length; j++) {
				for (int k = 0; k < actors[j].linkCount; k++) {
					int m;
					// Looks for a link back from the linked actor and adds it when none is found.
					for (m = 0; m < actors[j].links[k].linkCount
							&& actors[j] != actors[j].links[k].links[m]; m++) {
					}
					if (m == actors[j].links[k].linkCount) {
						actors[j].links[k].addLink(actors[j]);
					}
				}
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Edges that only touch do not overlap: (0, 0, 10, 10) and (10, 0, 20, 10) give false.
	 */
	private static boolean rectsOverlap(int left1, int top1, int right1,
			int bottom1, int left2, int top2, int right2, int bottom2) {
		if (left2 < right1 && top2 < bottom1 && right2 > left1
				&& bottom2 > top1) {
			return true;
		}
		return false;
	}

	// one bit for each screen quarter around the start point
	private int regionMask(int left, int top, int right, int bottom) {
		// Bit 8 is top left, 1 top right, 4 bottom left and 2 bottom right; a box across the start
		// point gets several bits.
		int mask = 0;
		if (rectsOverlap(0, 0, startX, startY, left, top, right, bottom)) {
			mask = 8;
		}
		if (rectsOverlap(startX, 0, GameResources.screenWidth, startY, left,
				top, right, bottom)) {
			mask |= 1;
		}
		if (rectsOverlap(0, startY, startX, GameResources.screenHeight, left,
				top, right, bottom)) {
			mask |= 4;
		}
		if (rectsOverlap(startX, startY, GameResources.screenWidth,
				GameResources.screenHeight, left, top, right, bottom)) {
			mask |= 2;
		}
		return mask;
	}

	/**
	 * Kinds 0 to 6 map to a sprite and type; any other kind is drawn at random. Mode 2 draws only
	 * 0 to 5, so it never spawns type 9, which adds time. The actor then moves to random spots
	 * until it is clear of obstacles, visible cannons and turrets, the centre, the tail and the
	 * corners.
	 */
	private void placeActor(Actor actor, int kind) {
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
			actor.initSprite(GameResources.getSprite(26), 0, 0, 11);
			break;
		case 1:
			actor.initSprite(GameResources.getSprite(21), 0, 0, 7);
			break;
		case 2:
			actor.initSprite(GameResources.getSprite(24), 0, 0, 5);
			break;
		case 3:
			actor.initSprite(GameResources.getSprite(23), 0, 0, 8);
			break;
		case 4:
			actor.initSprite(GameResources.getSprite(25), 0, 0, 6);
			break;
		case 5:
			actor.initSprite(GameResources.getSprite(45), 0, 0, 21);
			break;
		case 6:
			actor.initSprite(GameResources.getSprite(22), 0, 0, 9);
			break;
		default:
			break;
		}
		actor.sprite.setVisible(true);
		boolean placed;
		do {
			placed = true;
			actor.pos.x = (GameResources.screenWidth - RECT_MIDDLE) / 2
					+ randomUpTo(RECT_MIDDLE) - actor.sprite.getWidth() / 2;
			actor.pos.y = (GameResources.screenHeight - RECT_MIDDLE - GameLevel.panelSprite
					.getHeight())
					/ 2
					+ randomUpTo(RECT_MIDDLE)
					- actor.sprite.getHeight() / 2;
			actor.sprite.setPosition(actor.pos.x, actor.pos.y);
			for (int i = 0; i < obstacles.length && placed; i++) {
				if (collidesWithActor(actor.sprite, obstacles[i])) {
					placed = false;
				}
			}
			for (int i = 0; i < cannons.length && placed; i++) {
				if (cannons[i].sprite != null && cannons[i].sprite.isVisible()
						&& cannons[i] != actor
						&& collidesWithActor(actor.sprite, cannons[i])) {
					placed = false;
				}
			}
			for (int i = 0; i < turrets.length && placed; i++) {
				if (turrets[i].sprite != null && turrets[i].sprite.isVisible()
						&& collidesWithActor(actor.sprite, turrets[i])) {
					placed = false;
				}
			}
			if (placed && collidesWithActor(centerSprite, actor)) {
				placed = false;
			}
			if (placed && collidesWithActor(tailSprite, actor)) {
				placed = false;
			}
			if (placed) {
				placed = isClearOfCorners(actor);
			}
		} while (!placed);
		// The stored region bits let update skip this actor when the arm is in other quarters.
		actor.regionMask = regionMask(actor.pos.x, actor.pos.y, actor.pos.x
				+ actor.sprite.getWidth(),
				actor.pos.y + actor.sprite.getHeight());
		actor.hit = false;
		Actor.setCounter(actor, 0);
		Actor.setStartTime(actor, 0L);
	}

	// keeps the actor out of the four corners of the play area
	private boolean isClearOfCorners(Actor actor) {
		// Each corner box reaches 28 pixels into the square and 50 past the screen edge; on a 176
		// pixel screen the top left box spans x from -50 to 58.
		int left = (GameResources.screenWidth - RECT_MIDDLE) / 2;
		int right = left + RECT_MIDDLE;
		int top = (GameResources.screenHeight - RECT_MIDDLE - GameLevel.panelSprite
				.getHeight()) / 2;
		int bottom = top + RECT_MIDDLE;
		if (!rectsOverlap(actor.pos.x, actor.pos.y,
				actor.pos.x + actor.sprite.getWidth(),
				actor.pos.y + actor.sprite.getHeight(), -50, -50, left + 28,
				top + 28)
				&& !rectsOverlap(actor.pos.x, actor.pos.y, actor.pos.x
						+ actor.sprite.getWidth(),
						actor.pos.y + actor.sprite.getHeight(), right - 28,
						-50, GameResources.screenWidth + 50, top + 28)
				&& !rectsOverlap(actor.pos.x, actor.pos.y, actor.pos.x
						+ actor.sprite.getWidth(),
						actor.pos.y + actor.sprite.getHeight(), -50,
						bottom - 28, left + 28,
						GameResources.screenHeight + 50)
				&& !rectsOverlap(actor.pos.x, actor.pos.y, actor.pos.x
						+ actor.sprite.getWidth(),
						actor.pos.y + actor.sprite.getHeight(), right - 28,
						bottom - 28, GameResources.screenWidth + 50,
						GameResources.screenHeight + 50)) {
			return true;
		}
		return false;
	}

	/**
	 * Places the HUD labels for the current mode and the centre, pivot, head and tail sprites
	 * around their points.
	 */
	public final void placeSprites() {
		switch (GameState.mode) {
		case 2:
			GameLevel.scoreLabel.setPosition(scoreXLarge, hudRowY1);
			GameLevel.energyLabel.setPosition(energyXLarge, hudRowY2);
			break;
		default:
			GameLevel.scoreLabel.setPosition(scoreX, hudRowY1);
			GameLevel.timeLabel.setPosition(timeX, hudRowY3);
			GameLevel.energyLabel.setPosition(energyX, hudRowY2);
			break;
		}
		GameLevel.centerSprite.setPosition(
				startX - GameLevel.centerSprite.getWidth() / 2,
				startY - GameLevel.centerSprite.getHeight() / 2);
		GameLevel.pivotSprite.setPosition(startX - headHalfSize, startY
				- headHalfSize);
		GameLevel.headSprite.setPosition(headPos.x - headHalfSize, headPos.y
				- headHalfSize);
		GameLevel.tailSprite.setPosition(tailPos.x - tailHalfSize, tailPos.y
				- tailHalfSize);
	}

	/**
	 * After level 1, a recorder state of -111 ends the recording; otherwise it advances and
	 * records the actors again. On level 1, state -111 shows the next step's message and wait
	 * flag, or ends once every step is done. Otherwise it advances only when no key is awaited.
	 */
	public final void advanceTutorial() {
		if (GameState.level > 1) {
			if (recorder.state == -111) {
				recorder.active = false;
				return;
			}
			recorder.advance();
			recorder.recordActors(actors);
			return;
		}
		if (recorder.state == -111) {
			if (recorder.getStep() >= Recorder.stepMessages.length) {
				recorder.active = false;
				return;
			}
			recorder.showMessage(Recorder.stepMessages[Math.max(
					recorder.getStep() - 1, 0)]);
			recorder.state = -1;
			recorder.waiting = Recorder.stepWaits[Math.max(
					recorder.getStep() - 1, 0)];
			recorder.done = false;
			recorder.active = true;
			return;
		}
		if (!recorder.waiting) {
			recorder.advance();
		}
	}

	/**
	 * Applies a shop item. Item 20 shows message 3 (and 8 on level 40) if the level-done message
	 * is not already up. 21 adds a quarter of maxHealth, 22 adds 10 time units, and 23, 24, 25 and
	 * 45 start a power-up with its effect and the one-time hint.
	 */
	public final void useItem(int item) {
		switch (item) {
		case 20:
			if (!hud.levelDoneShown) {
				hud.show(3, true);
				if (GameState.level == 40) {
					hud.show(8, true);
				}
			}
			break;
		case 21:
			energy += maxHealth / 4;
			energy = Math.min(maxHealth, energy);
			return;
		case 22:
			timeLeft += 10;
			return;
		case 23:
			invincible = true;
			invincibleTime = clock.getTicks();
			invincibilityFx.start();
			showPowerupHint();
			return;
		case 24:
			speedBoost = true;
			speedBoostTime = clock.getTicks();
			speedBoostFx.start();
			showPowerupHint();
			return;
		case 25:
			bounceOn = true;
			bounceTime = clock.getTicks();
			bounceFx.start();
			showPowerupHint();
			return;
		case 45:
			slowMotion = true;
			slowMotionTime = clock.getTicks();
			slowFx.start();
			showPowerupHint();
			return;
		default:
			break;
		}
	}

	/**
	 * Prepares the results screen: flags boss levels 10 and 20, saves the mode 1 flags that
	 * startLevel restores, wraps the title and computes the panel layout. Mode 2 starts the tally
	 * at the energy step, since it has no time.
	 */
	public final void finishStage() {
		if (GameState.level == 10 || GameState.level == 20) {
			bossLevel = true;
		}
		switch (GameState.mode) {
		case 1:
			GameState.savedRegenActive = GameState.regenActive;
			GameState.savedSkinLevel = GameState.skinLevel;
			GameState.savedBonusFlag = GameState.bonusFlag;
			GameState.savedPowerupHintShown = GameState.powerupHintShown;
			GameState.savedHitHintShown = GameState.hitHintShown;
			if (bossLevel) {
				hudLines = TextRenderer.wrapText(GameResources.texts[76],
						GameResources.screenWidth - 10, 2,
						GameResources.textFont, fontSprite);
				break;
			}
			// The title replaces "[NR]" with the level number.
			hudLines = TextRenderer.wrapText(TextRenderer.replace(
					GameResources.texts[94], "[NR]",
					String.valueOf(GameState.level)),
					GameResources.screenWidth - 10, 2,
					GameResources.textFont, fontSprite);
			break;
		case 2:
			hudLines = TextRenderer.wrapText(GameResources.texts[16],
					GameResources.screenWidth - 10, 2,
					GameResources.textFont, fontSprite);
			break;
		case 3:
			hudLines = TextRenderer.wrapText(GameResources.texts[17],
					GameResources.screenWidth - 10, 2,
					GameResources.textFont, fontSprite);
			break;
		default:
			break;
		}
		if (GameState.mode != 2) {
			resultStep = 0;
		} else {
			resultStep = 1;
		}
		timeBonus = 0;
		energyBonus = 0;
		scoreSnapshot = bonusScore;
		totalScore = score;
		// Only mode 1 builds on the stored bank; other modes show just this level's bonus.
		if (GameState.mode == 1) {
			bankTotal = GameState.bank + bonusScore;
		} else {
			bankTotal = bonusScore;
		}
		// Play time is added to GameState here, so the results screen shows the new total.
		playTimeTotal = GameState.playTime + elapsedTime;
		GameState.playTime = playTimeTotal;
		resultClock = new FrameTimer();
		resultTime = 0;
		levelComplete = false;
		int dialogueCompleteY = 10 + (ShopScreen.rowHeight + 2)
				* (hudLines.length + 1) + 10;
		// Row gap is a fifteenth of the screen height; the panel is five rows high or the space
		// left, whichever is smaller, and rowOffset centres the rows in it.
		rowGap = GameResources.screenHeight / 15;
		panelHeight = Math.min(GameResources.screenHeight - dialogueCompleteY
				- panelSprite.getHeight() - 5,
				5 * (ShopScreen.rowHeight + rowGap) + ShopScreen.rowHeight);
		rowOffset = (panelHeight - 4 * (ShopScreen.rowHeight + rowGap) - ShopScreen.rowHeight) / 2;
		if (GameState.level == 10) {
			dialog = new TextRenderer(GameResources.screenWidth, panelHeight, 1);
			dialog.setText(new String[] { GameResources.texts[73] }, 1);
			return;
		}
		if (GameState.level == 20) {
			dialog = new TextRenderer(GameResources.screenWidth, panelHeight, 1);
			dialog.setText(new String[] { GameResources.texts[72] }, 1);
		}
	}

	/**
	 * Splits seconds into parts: 95 without hours gives "1:35", and 3725 with hours gives
	 * "01:02:05". More than 99 hours shows "99:99:99".
	 */
	public static String formatTime(int value, boolean withHours) {
		int seconds = value % 60;
		int totalMinutes = value / 60;
		int hours = totalMinutes / 60;
		int minutes = totalMinutes % 60;
		if (hours > 99) {
			seconds = 99;
			minutes = 99;
			hours = 99;
		}
		if (!withHours && hours <= 0) {
			return "" + minutes + ":"
					+ (seconds < 10 ? "0" + seconds : "" + seconds);
		}
		return (hours < 10 ? "0" + hours : "" + hours) + ":"
				+ (minutes < 10 ? "0" + minutes : "" + minutes) + ":"
				+ (seconds < 10 ? "0" + seconds : "" + seconds);
	}

	public final void skipResults() {
		// Counts the remaining time and energy at once and commits the totals. Mode 2 has no time
		// row, so its time gives no bonus.
		while (GameState.mode != 2 && timeLeft > 0) {
			// Uses the same steps as the tally, e.g. timeLeft 7 takes four passes (5, 3, 1, -1)
			// for 20 points.
			timeBonus += 5;
			timeLeft -= 2;
			timeBonus = Math.min(250, timeBonus);
		}
		timeLeft = 0;
		while (energy > 0) {
			energyBonus += 5;
			energy -= maxHealth / 50;
			energyBonus = Math.min(250, energyBonus);
		}
		energy = 0;
		scoreSnapshot = timeBonus + energyBonus + bonusScore;
		totalScore = timeBonus + energyBonus + score;
		GameState.bank = bankTotal = GameState.bank + scoreSnapshot;
		GameState.totalScore = totalScore;
		if (GameState.mode == 1) {
			GameState.level++;
			GameState.maxLevel = Math.max(GameState.maxLevel, GameState.level);
		}
		levelComplete = true;
		// Step 3 matches no case in update's tally, so nothing is counted twice.
		resultStep = 3;
	}

	/**
	 * The static methods below give other classes access to this level's private state.
	 */
	static int regionMaskOf(GameLevel level, int left, int top, int right,
			int bottom) {
		return level.regionMask(left, top, right, bottom);
	}

	static FrameTimer getClock(GameLevel level) {
		return level.clock;
	}

	static void showPowerupHintOf(GameLevel level) {
		level.showPowerupHint();
	}

	static boolean[] getUsedFrames(GameLevel level) {
		return level.usedFrames;
	}

	/**
	 * Clears magnetOn and returns false.
	 */
	static boolean setMagnetOn(GameLevel level, boolean value) {
		level.magnetOn = false;
		return false;
	}

	/**
	 * Returns the count from before the decrement.
	 */
	static int decrementPendingSpawns(GameLevel level) {
		return level.pendingSpawns--;
	}

	static int getPendingSpawns(GameLevel level) {
		return level.pendingSpawns;
	}

	/**
	 * Sets stageActive to true, which starts the next spawning round.
	 */
	static boolean setStageActive(GameLevel level, boolean value) {
		level.stageActive = true;
		return true;
	}

	static boolean isInvincible(GameLevel level) {
		return level.invincible;
	}

	static boolean setDefeated(GameLevel level, boolean value) {
		level.defeated = true;
		return true;
	}

	static boolean setFrozen(GameLevel level, boolean value) {
		level.frozen = false;
		return false;
	}

	static boolean isSlowMotion(GameLevel level) {
		return level.slowMotion;
	}

	// point at the given distance from (fromX, fromY) towards (toX, toY)
	static Point pointTowards(GameLevel level, int fromX, int fromY, int toX,
			int toY, int distance) {
		// Points straight along an axis are exact; other directions go through circlePoint.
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
		// Builds a code (steep adds 4, rightward adds 1, upward adds 2) and maps it to
		// circlePoint's clockwise octants. From (0, 0) to (10, -3) the code is 3, which maps to
		// octant 1.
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
		return level.circlePoint(fromX, fromY, toX, toY, distance, octant);
	}

	static boolean isBounceOn(GameLevel level) {
		return level.bounceOn;
	}

	/**
	 * Returns the new value.
	 */
	static boolean setSuspended(GameLevel level, boolean suspended) {
		level.suspended = suspended;
		return suspended;
	}

	static int getPendingRestart(GameLevel level) {
		return level.pendingRestart;
	}

	static int setPendingRestart(GameLevel level, int pendingRestart) {
		level.pendingRestart = pendingRestart;
		return pendingRestart;
	}

	/**
	 * Line and background colors chosen in loadLevelFile from the level's background actor.
	 */
	static int getFgColor(GameLevel level) {
		return level.fgColor;
	}

	static int getBgColor(GameLevel level) {
		return level.bgColor;
	}
}

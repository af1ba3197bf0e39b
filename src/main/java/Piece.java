/*
 * Models one on-screen game object whose behaviour in update and draw is picked by the integer
 * state code. One of placeAt, startAnimation, startAnimationWithEffect or startPath has to run
 * first, because they set the position, sprites and counters that update and draw read. Each
 * frame, update steps frame counters against GameScreen's clock ticks and moves path-following
 * pieces along their point list with GameScreen.directionPoint. When an overlay animation
 * finishes, update writes to shared GameScreen state: slot flags, the pending count, the banner,
 * energy and lost/crashed flags. Path pieces may carry child pieces that recall and retreat
 * together with them.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A single class covers every state code. Fields belong to whichever setup method last ran, so a
 * field that one setup leaves untouched keeps its value from before.
 */
public final class Piece {

    /**
     * Played once when animating is set, with overlayIndex as its frame cursor; loaded as sprite 4
     * by some setups only.
     */
    public AnimatedSprite overlay;

    public AnimatedSprite sprite;

    /**
     * Second sprite: a looping effect for states 22 to 26, and the end animation for states 14 and
     * 15.
     */
    private AnimatedSprite effect;

    public Point position;

    /**
     * Selects the branch taken in update, draw, getWidth and getHeight.
     */
    public int state;

    private int forwardSpeed;

    private int reverseSpeed;

    /**
     * Current per-frame progress increment: forwardSpeed going out, reverseSpeed while reversed.
     */
    private int speed;

    /**
     * Value passed to GameScreen.directionPoint for the current segment; it grows by speed each
     * frame and resets to 0 on arrival.
     */
    private int progress;

    private Point[] path;

    /**
     * Frame cursor for sprite or effect. In states 3 and 14 it also counts frames for the boost
     * remainder.
     */
    private int frameIndex;

    private int overlayIndex;

    private final GameScreen screen;

    /**
     * Clock tick of the last frame step; steps happen only once more than 1 tick has passed since
     * then.
     */
    private long lastFrameTime;

    /**
     * targetIndex and pathIndex are the end and start indices into path of the segment being
     * travelled.
     */
    private int targetIndex;

    private int pathIndex;

    private boolean reversed;

    /**
     * Tick at which a parent piece was recalled; 16 ticks later update calls retreat.
     */
    private long pauseTime;

    private long shakeStartTime;

    /**
     * Set by recall; while it is true, update holds the piece still instead of moving it.
     */
    private boolean returning;

    /**
     * offsetX and offsetY centre the effect sprite on the main sprite.
     */
    private int offsetX;

    private int offsetY;

    public boolean active;

    /**
     * Ring growth for states 16 and 17, cycling 0 to 6.
     */
    private int pulse;

    /**
     * Allocated with 4 slots by startPath only, so addChild needs startPath first.
     */
    public Piece[] children;

    public int childCount;

    /**
     * True for a piece recalled as a child, so that its own update never calls retreat and only
     * the parent's retreat releases it.
     */
    private boolean forcedReturn;

    /**
     * Set by retreat; stops path movement until clearRetreating stores false.
     */
    private boolean retreating;

    /**
     * True when the first and last path points are equal; indices then wrap instead of bouncing.
     */
    private boolean loopPath;

    public boolean animating;

    public int cell;

    /**
     * Position before the latest movement step; recall jumps back to it.
     */
    private Point origin;

    /**
     * These four fields snapshot the path counters taken with origin, so recall restores a
     * consistent segment.
     */
    private int savedProgress;

    private int savedSpeed;

    private int savedTarget;

    private int savedPathIndex;

    private boolean shaking;

    Piece(GameScreen screen) {
        this.screen = screen;
    }

    /**
     * Sets up a sprite-less piece, as used by the ring states. cell is what GameScreen.edgeMaskOf
     * returns for the fixed 22 by 22 box at (x, y), the same size that getWidth and getHeight
     * report for state 16.
     */
    public final void placeAt(int x, int y, int state) {
        this.cell = GameScreen.edgeMaskOf(screen, x, y, x + 22, y + 22);
        this.active = false;
        this.state = state;
        this.position = new Point(x, y);
        this.pulse = 0;
    }

    /**
     * For state 1 the given x and y are ignored and the sprite is centred in the area above the
     * bottom bar. For example, a screen width of 240 and a sprite width of 40 give x = (240 - 40)
     * >> 1 = 100. States 1 and 2 skip loading the overlay.
     */
    public final void startAnimation(AnimatedSprite sprite, int x, int y,
            int state) {
        if (state == 1) {
            this.cell = 0;
            x = (GameCanvas.screenWidth - sprite.width) >> 1;
            y = (GameCanvas.screenHeight - GameScreen.bottomBar.height - sprite.height) >> 1;
        } else {
            this.cell = GameScreen.edgeMaskOf(screen, x, y, x + sprite.width, y
                    + sprite.height);
            if (state != 2) {
                this.overlayIndex = 0;
                this.overlay = GameCanvas.loadSprite(4);
            }
        }
        this.active = false;
        this.sprite = sprite;
        this.position = new Point(x, y);
        this.frameIndex = 0;
        this.state = state;
        this.lastFrameTime = 0L;
        // States 27 to 31 each show their own sprite frame, 0 to 4. update and draw use that frame
        // as the index into GameScreen's slot flags.
        switch (state) {
        case 27:
            this.sprite.setFrame(0);
            return;

        case 28:
            this.sprite.setFrame(1);
            return;

        case 29:
            this.sprite.setFrame(2);
            return;

        case 30:
            this.sprite.setFrame(3);
            return;

        case 31:
            this.sprite.setFrame(4);
            return;
        }
    }

    /**
     * Pairs the sprite with a centred effect sprite. For example, an effect 40 wide on a sprite 24
     * wide gives offsetX = (40 - 24) >> 1 = 8, so the effect is drawn 8 pixels left of position.x.
     * Every state except 15 loads the overlay.
     */
    public final void startAnimationWithEffect(AnimatedSprite sprite,
            AnimatedSprite effectSprite, int x, int y, int state) {
        this.cell = GameScreen.edgeMaskOf(screen, x, y, x + sprite.width, y
                + sprite.height);
        this.shaking = false;
        this.sprite = sprite;
        this.effect = effectSprite;
        this.active = false;
        this.offsetX = (effectSprite.width - sprite.width) >> 1;
        this.offsetY = (effectSprite.height - sprite.height) >> 1;
        this.position = new Point(x, y);
        if (state != 15) {
            this.overlay = GameCanvas.loadSprite(4);
        }
        this.overlayIndex = 0;
        this.frameIndex = 0;
        this.state = state;
        this.lastFrameTime = 0L;
        this.animating = false;
        // States 22 to 26 show frames 0 to 4, and that frame becomes the slot index set when the
        // overlay finishes.
        switch (state) {
        case 22:
            this.sprite.setFrame(0);
            return;

        case 23:
            this.sprite.setFrame(1);
            return;

        case 24:
            this.sprite.setFrame(2);
            return;

        case 25:
            this.sprite.setFrame(3);
            return;

        case 26:
            this.sprite.setFrame(4);
            return;
        }
    }

    /**
     * Starts the piece at path[0] heading for path[1], at forwardSpeed, with no children and every
     * saved counter equal to the live one. The path must hold at least one point. State 14 also
     * loads sprite 8 as its effect.
     */
    public final void startPath(AnimatedSprite sprite, int state, int forwardSpeed,
            int reverseSpeed, Point[] path) {
        this.cell = 15;
        this.sprite = sprite;
        this.position = new Point(path[0].x, path[0].y);
        this.origin = new Point(path[0].x, path[0].y);
        this.frameIndex = 0;
        this.state = state;
        this.active = false;
        this.forwardSpeed = forwardSpeed;
        this.reverseSpeed = reverseSpeed;
        this.speed = forwardSpeed;
        if (state == 14) {
            this.effect = GameCanvas.loadSprite(8);
            this.frameIndex = 0;
        }
        this.path = path;
        this.lastFrameTime = 0L;
        this.progress = 0;
        // targetIndex 1 and pathIndex 0 make the first segment run from path[0] to path[1]; a
        // one-point path targets path[0] and stays put.
        this.targetIndex = Math.min(1, path.length - 1);
        this.pathIndex = 0;
        this.savedProgress = this.progress;
        this.savedSpeed = this.speed;
        this.savedTarget = this.targetIndex;
        this.savedPathIndex = this.pathIndex;
        this.reversed = false;
        this.returning = false;
        this.childCount = 0;
        this.children = new Piece[4];
        this.forcedReturn = false;
        this.retreating = false;
        // A closed path, for example p0, p1, p2, p0, is travelled as a loop; an open one bounces
        // back and forth between its ends.
        if (path[path.length - 1].x == path[0].x && path[path.length - 1].y == path[0].y) {
            this.loopPath = true;
        } else {
            this.loopPath = false;
        }
    }

    /**
     * State 16 pieces come from placeAt with no sprite, so they report the 22-pixel ring box.
     */
    public final int getHeight() {
        switch (this.state) {
        case 16:
            return 22;

        default:
            return this.sprite.height;
        }
    }

    public final int getWidth() {
        switch (this.state) {
        case 16:
            return 22;

        default:
            return this.sprite.width;
        }
    }

    /**
     * Fills at most children.length - 1 slots, which is 3 for the 4-slot array from startPath.
     * Further children are dropped without notice.
     */
    public final void addChild(Piece child) {
        if (childCount < children.length - 1) {
            this.children[childCount] = child;
            this.childCount++;
        }
    }

    /**
     * Advances one frame for the current state, then moves the sprite to position, except in
     * states 14 and 15, which place their sprite themselves.
     */
    public final void update() {
        switch (state) {
        case 16:
        case 17:
            // pulse runs 0, 1, ..., 6, 0, and draw widens the rings by it.
            pulse++;
            pulse = pulse % 7;
            break;

        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
            // The effect loops continuously. The overlay plays only while animating and advances
            // on the same tick as the effect.
            if (GameScreen.clockOf(screen).ticks() - lastFrameTime > 1L) {
                frameIndex = (frameIndex + 1) % effect.frameSequence.length;
                effect.setFrame(frameIndex);
                lastFrameTime = GameScreen.clockOf(screen).ticks();
                if (animating) {
                    if (overlayIndex >= overlay.frameSequence.length) {
                        animating = false;
                        sprite.visible = false;
                        effect.visible = false;
                        overlayIndex = 0;
                        // Once the overlay ends, both sprites hide and the slot indexed by the
                        // sprite's frame is marked used. States 27 to 31 read and clear the same
                        // array.
                        GameScreen.slotUsedOf(screen)[sprite.getFrame()] = true;
                    } else {
                        overlay.setFrame(overlayIndex);
                        overlayIndex++;
                    }
                }
            }
            effect.setPosition(position.x - offsetX, position.y - offsetY);
            break;

        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
            if (animating) {
                if (overlayIndex >= overlay.frameSequence.length) {
                    animating = false;
                    sprite.visible = false;
                    overlay.visible = false;
                    overlayIndex = 0;
                    // This is the reverse of states 22 to 26: the slot is freed and the coin-taken
                    // flag cleared before the pending count is updated.
                    GameScreen.slotUsedOf(screen)[sprite.getFrame()] = false;
                    GameScreen.clearCoinTaken(screen, false);
                    GameScreen.aimSprite.setFrame(0);
                    // In mode 1 the banner appears once pending drops to zero or below, with a
                    // second banner at level 40 or more. In other modes the blocks phase is
                    // switched on instead. The banner's second argument is true when the piece
                    // sits below the screen centre.
                    switch (GameState.mode) {
                    case 1:
                        GameScreen.decrementPending(screen);
                        if (GameScreen.pendingOf(screen) <= 0) {
                            screen.banner.show(3, this.position.y > GameScreen.centerY);
                            if (GameState.level >= 40) {
                                screen.banner.show(8, this.position.y > GameScreen.centerY);
                            }
                        }
                        break;

                    default:
                        GameScreen.decrementPending(screen);
                        if (GameScreen.pendingOf(screen) <= 0) {
                            GameScreen.startSpawnPhase(screen, true);
                        }
                        break;
                    }
                } else {
                    overlay.visible = true;
                    overlay.setFrame(overlayIndex);
                    overlayIndex++;
                }
            } else if (GameScreen.slotUsedOf(screen)[sprite.getFrame()]) {
                // blink the overlay while the slot is taken
                if (GameScreen.clockOf(screen).ticks() - lastFrameTime > 1L) {
                    overlay.setFrame(1);
                    overlay.visible = !overlay.visible;
                    lastFrameTime = GameScreen.clockOf(screen).ticks();
                }
            }
            break;

        case 3:
            // No movement while the shield is active or the banner is done.
            if (!GameScreen.shieldActiveOf(screen)) {
                if (screen.banner.done) {
                    break;
                }
                if (returning) {
                    // A recalled parent waits more than 16 ticks and then retreats. A child, with
                    // forcedReturn set, waits for its parent instead.
                    if (GameScreen.clockOf(screen).ticks() - pauseTime > 16L) {
                        if (!forcedReturn) {
                            retreat(false);
                        }
                    }
                } else if (!retreating) {
                    // The snapshot is taken before the step, so recall undoes exactly the last
                    // step of movement.
                    origin.setPosition(position.x, position.y);
                    savedProgress = progress;
                    savedSpeed = speed;
                    savedTarget = targetIndex;
                    savedPathIndex = pathIndex;
                    position = GameScreen.directionPoint(screen, path[pathIndex].x, path[pathIndex].y,
                            path[targetIndex].x, path[targetIndex].y, progress);
                    // next point
                    if (Math.abs(position.x - path[targetIndex].x) <= 2 && Math.abs(position.y - path[targetIndex].y) <= 2) {
                        progress = 0;
                        if (!this.loopPath) {
                            // Open path of 3 points: target 1 reached gives segment 1 to 2; at
                            // index 2 the ends swap to segment 2 to 1 and reversed turns on with
                            // reverseSpeed; then 1 to 0, and at 0 they swap back to 0 to 1 at
                            // forwardSpeed.
                            if (targetIndex >= path.length - 1 || targetIndex <= 0) {
                                int temp = targetIndex;
                                targetIndex = pathIndex;
                                pathIndex = temp;
                                reversed = !reversed;
                                speed = (reversed) ? reverseSpeed : forwardSpeed;
                            } else {
                                if (reversed) {
                                    targetIndex--;
                                    pathIndex--;
                                } else {
                                    targetIndex++;
                                    pathIndex++;
                                }
                            }
                        } else {
                            // On a loop both indices wrap together. On the closing segment the
                            // start and target are the same point, which is reached at once.
                            targetIndex = ++targetIndex % path.length;
                            pathIndex = ++pathIndex % path.length;
                        }
                        break;
                    }
                    // With boost, speed 6 has 6 % 4 = 2, so progress gains 6 / 4 = 1 each frame
                    // and 1 more every second frame, 1.5 per frame on average; speed 4 gains
                    // exactly 1.
                    if (!GameScreen.boostActiveOf(screen)) {
                        progress += speed;
                    } else {
                        // a quarter of the speed, the remainder is added every few frames
                        switch (speed % 4) {
                        case 0:
                            progress += speed / 4;
                            break;

                        case 1:
                            progress += speed / 4;
                            frameIndex++;
                            if (frameIndex >= 4) {
                                progress += 1;
                                frameIndex = 0;
                            }
                            break;

                        case 2:
                        case 3:
                            progress += speed / 4;
                            frameIndex++;
                            if (frameIndex >= 2) {
                                progress += 1;
                                frameIndex = 0;
                            }
                            break;
                        }
                    }
                }
            }
            break;

        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 11:
            // The sprite's own frames loop every time more than 1 tick has passed; the overlay
            // advances on the same ticks while animating.
            if (GameScreen.clockOf(screen).ticks() - lastFrameTime > 1L) {
                this.frameIndex = (this.frameIndex + 1) % sprite.frameSequence.length;
                sprite.setFrame(frameIndex);
                lastFrameTime = GameScreen.clockOf(screen).ticks();
                if (animating) {
                    if (overlayIndex >= overlay.frameSequence.length) {
                        animating = false;
                        sprite.visible = false;
                        // Only the sprite is hidden here; the overlay keeps its visible flag and
                        // is drawn only while animating.
                        overlayIndex = 0;
                        break;
                    }
                    overlay.setFrame(overlayIndex);
                    overlayIndex++;
                    // In states 5, 6 and 8 playback starts when the second overlay frame has just
                    // been set.
                    if (overlayIndex == 2
                            && (this.state == 5
                                    || this.state == 8 || this.state == 6)) {
                        GameScreen.startPlaybackOf(screen);
                    }
                }
            }
            break;

        case 10:
            // Once the banner is both done and closed, the screen switches to its results setup
            // and state 3. The return also skips the final sprite positioning.
            if (screen.banner.done && screen.banner.closed) {
                screen.setupResults();
                screen.state = 3;
                return;
            }
            if (GameScreen.clockOf(screen).ticks() - lastFrameTime > 1L) {
                this.frameIndex = (this.frameIndex + 1) % sprite.frameSequence.length;
                sprite.setFrame(frameIndex);
                lastFrameTime = GameScreen.clockOf(screen).ticks();
                if (animating) {
                    if (overlayIndex >= overlay.frameSequence.length) {
                        animating = false;
                        sprite.visible = false;
                        overlay.visible = false;
                        overlayIndex = 0;
                        // In mode 1 the banner is shown only if it is not already done, and the
                        // second banner only at level 40 exactly.
                        switch (GameState.mode) {
                        case 1:
                            if (!screen.banner.done) {
                                screen.banner.show(3, this.position.y > GameScreen.centerY);
                                if (GameState.level == 40) {
                                    screen.banner.show(8, this.position.y > GameScreen.centerY);
                                }
                            }
                            break;

                        default:
                            break;
                        }
                        break;
                    }
                    overlay.setFrame(overlayIndex);
                    overlayIndex++;
                }
            }
            break;

        case 14:
            // Same movement as state 3, but it also pauses while animating, and the progress
            // increment sits in the else branch rather than after a break.
            if (!GameScreen.shieldActiveOf(screen) && !animating && !screen.banner.done) {
                if (returning) {
                    if (GameScreen.clockOf(screen).ticks() - pauseTime > 16L) {
                        if (!forcedReturn) {
                            retreat(false);
                        }
                    }
                } else if (!retreating) {
                    origin.setPosition(position.x, position.y);
                    savedProgress = progress;
                    savedSpeed = speed;
                    savedTarget = targetIndex;
                    savedPathIndex = pathIndex;
                    position = GameScreen.directionPoint(screen, path[pathIndex].x, path[pathIndex].y,
                            path[targetIndex].x, path[targetIndex].y, progress);
                    // next point
                    if (Math.abs(position.x - path[targetIndex].x) <= 2 && Math.abs(position.y - path[targetIndex].y) <= 2) {
                        progress = 0;
                        if (!this.loopPath) {
                            if (targetIndex >= path.length - 1 || targetIndex <= 0) {
                                int temp = targetIndex;
                                targetIndex = pathIndex;
                                pathIndex = temp;
                                reversed = !reversed;
                                speed = (reversed) ? reverseSpeed : forwardSpeed;
                            } else {
                                if (reversed) {
                                    targetIndex--;
                                    pathIndex--;
                                } else {
                                    targetIndex++;
                                    pathIndex++;
                                }
                            }
                        } else {
                            targetIndex = ++targetIndex % path.length;
                            pathIndex = ++pathIndex % path.length;
                        }
                    } else {
                        if (!GameScreen.boostActiveOf(screen)) {
                            progress += speed;
                        } else {
                            // a quarter of the speed, the remainder is added every few frames
                            switch (speed % 4) {
                            case 0:
                                progress += speed / 4;
                                break;

                            case 1:
                                progress += speed / 4;
                                frameIndex++;
                                if (frameIndex >= 4) {
                                    progress += 1;
                                    frameIndex = 0;
                                }
                                break;

                            case 2:
                            case 3:
                                progress += speed / 4;
                                frameIndex++;
                                if (frameIndex >= 2) {
                                    progress += 1;
                                    frameIndex = 0;
                                }
                                break;
                            }
                        }
                    }
                }
            }
            // For 10 ticks after setShaking, the sprite is drawn offset from position by
            // GameScreen.randomRange(-1, 1) on each axis.
            if (shaking) {
                if (GameScreen.clockOf(screen).ticks() - shakeStartTime < 10L) {
                    this.sprite.setPosition(this.position.x + GameScreen.randomRange(-1, 1),
                            this.position.y + GameScreen.randomRange(-1, 1));
                } else {
                    this.shaking = false; // stop shaking
                }
            }
            // The effect plays through once. At its end, unless the magnet is active or the banner
            // is done, energy is zeroed and the game marked lost; in every case the sprite hides,
            // the crashed flag clears and the banner unlocks.
            if (animating) {
                if (GameScreen.clockOf(screen).ticks() - lastFrameTime > 1L) {
                    frameIndex++;
                    if (frameIndex >= effect.frameSequence.length) {
                        if (!GameScreen.magnetActiveOf(screen)) {
                            if (!screen.banner.done) {
                                screen.energy = 0;
                                GameScreen.markLost(screen, true);
                            }
                        }
                        frameIndex = 0;
                        animating = false;
                        sprite.visible = false;
                        GameScreen.clearCrashed(screen, false);
                        screen.banner.locked = false;
                    }
                    effect.setFrame(frameIndex);
                    lastFrameTime = GameScreen.clockOf(screen).ticks();
                }
            } else if (!shaking) {
                this.sprite.setPosition(this.position.x, this.position.y);
            }
            break;

        // Same shake and end-effect handling as state 14, without path movement.
        case 15:
            if (shaking) {
                if (GameScreen.clockOf(screen).ticks() - shakeStartTime < 10L) {
                    this.sprite.setPosition(this.position.x + GameScreen.randomRange(-1, 1),
                            this.position.y + GameScreen.randomRange(-1, 1));
                } else {
                    this.shaking = false; // stop shaking
                }
            }
            if (animating) {
                if (GameScreen.clockOf(screen).ticks() - lastFrameTime > 1L) {
                    frameIndex++;
                    if (frameIndex >= effect.frameSequence.length) {
                        if (!GameScreen.magnetActiveOf(screen)) {
                            if (!screen.banner.done) {
                                screen.energy = 0;
                                GameScreen.markLost(screen, true);
                            }
                        }
                        frameIndex = 0;
                        animating = false;
                        sprite.visible = false;
                        GameScreen.clearCrashed(screen, false);
                        screen.banner.locked = false;
                    }
                    effect.setFrame(frameIndex);
                    lastFrameTime = GameScreen.clockOf(screen).ticks();
                }
            } else if (!shaking) {
                this.sprite.setPosition(this.position.x, this.position.y);
            }
            break;

        case 20:
        case 21:
            // Only the overlay is stepped here; the sprite frame stays fixed. State 21 starts
            // playback at the second overlay frame.
            if (animating) {
                if (GameScreen.clockOf(screen).ticks() - lastFrameTime > 1L) {
                    if (overlayIndex >= overlay.frameSequence.length) {
                        animating = false;
                        sprite.visible = false;
                        overlayIndex = 0;
                    } else {
                        overlay.setFrame(overlayIndex);
                        overlayIndex++;
                        if (overlayIndex == 2
                                && this.state == 21) {
                            GameScreen.startPlaybackOf(screen);
                        }
                    }
                    lastFrameTime = GameScreen.clockOf(screen).ticks();
                }
            }
            break;

        default:
            break;
        }
        if (this.sprite != null && state != 15 && state != 14) {
            this.sprite.setPosition(this.position.x, this.position.y);
        }
    }

    /**
     * Marks the piece as retreating, which stops its path movement, and resets the collision box
     * to the full sprite. A parent also releases every child that is still returning. The isChild
     * flag stops that recursion at one level.
     */
    private void retreat(boolean isChild) {
        this.sprite.setCollisionRect(0, 0, this.sprite.width, this.sprite.height);
        returning = false;
        if (!isChild) {
            for (int i = 0; i < childCount; i++) {
                if (children[i].returning) {
                    children[i].retreat(true);
                }
            }
        }
        forcedReturn = false;
        this.retreating = true;
    }

    /**
     * Puts the piece back at origin with the counters saved before the last step, then sets
     * returning so that update pauses it. A parent recalls each child not already returning,
     * passing true so their forcedReturn is set, and stamps pauseTime for the 16-tick wait.
     */
    public final void recall(boolean isChild) {
        this.position.setPosition(this.origin.x, this.origin.y);
        this.progress = savedProgress;
        this.speed = savedSpeed;
        this.targetIndex = savedTarget;
        this.pathIndex = savedPathIndex;
        this.sprite.setPosition(this.position.x, this.position.y);
        forcedReturn = isChild;
        this.retreating = false;
        this.returning = true;
        if (!isChild) {
            for (int i = 0; i < childCount; i++) {
                if (!children[i].returning) {
                    children[i].recall(true);
                }
            }
            this.pauseTime = GameScreen.clockOf(screen).ticks();
        }
    }

    /**
     * Paints according to the same state code as update; overlays are centred on the sprite by
     * half the size difference.
     */
    public final void draw(Graphics g) {
        switch (state) {
        case 2:
        case 3:
            this.sprite.paint(g);
            break;

        case 16:
            // MIDP setColor uses only the low 24 bits, so this draws black.
            g.setColor(0xFF000000);
            // Concentric rings step inward 7 pixels and shrink 14 per step, and all grow by pulse.
            // With pulse 0 the outer ring is 22 wide at position and the next is 8 wide at
            // position plus 7. pulse shifts each ring up-left by pulse and widens it by 2 * pulse,
            // so it grows around the same centre.
            for (int i = 0; i < 5; i++) {
                g.drawArc(position.x + i * 7 - pulse, position.y + i * 7
                        - pulse, 22 - i * 14 + 2 * pulse, 22 - i * 14 + 2
                        * pulse, 0, 360);
            }
            break;

        case 17:
            g.setColor(0xFFFF0000);
            for (int i = 0; i < 5; i++) {
                g.drawArc(position.x + i * 7 - pulse, position.y + i * 7
                        - pulse, 22 - i * 14 + 2 * pulse, 22 - i * 14 + 2
                        * pulse, 0, 360);
            }
            break;

        case 14:
        case 15:
            // While animating, only the end effect is drawn, recentred on the current position.
            if (!animating) {
                this.sprite.paint(g);
            } else {
                effect.setPosition(position.x - offsetX, position.y - offsetY);
                effect.paint(g);
            }
            break;

        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
            if (animating) {
                overlay.setPosition(position.x - (overlay.width - sprite.width) / 2,
                        position.y - (overlay.height - sprite.height) / 2);
                overlay.paint(g);
            }
            this.sprite.paint(g);
            // The effect is painted last, over the sprite.
            effect.paint(g);
            break;

        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
            if (animating) {
                overlay.setPosition(position.x - (overlay.width - sprite.width) / 2,
                        position.y - (overlay.height - sprite.height) / 2);
                overlay.paint(g);
            } else if (GameScreen.slotUsedOf(screen)[sprite.getFrame()]) {
                if (overlay.visible) {
                    overlay.setPosition(
                            position.x - (overlay.width - sprite.width) / 2,
                            position.y - (overlay.height - sprite.height) / 2);
                    overlay.paint(g);
                }
            }
            this.sprite.paint(g);
            break;

        default:
            if (animating) {
                overlay.setPosition(position.x - (overlay.width - sprite.width) / 2,
                        position.y - (overlay.height - sprite.height) / 2);
                overlay.paint(g);
            }
            // The sprite may be null here, since draw can run for a state whose setup gave no
            // sprite.
            if (this.sprite != null) {
                this.sprite.paint(g);
            }
        }
    }

    /**
     * These static helpers let other classes reach private fields. Each setter stores its argument
     * and returns it, so it can be used inside an expression.
     */
    static AnimatedSprite getEffect(Piece piece) {
        return piece.effect;
    }

    static AnimatedSprite clearEffect(Piece piece, AnimatedSprite effect) {
        piece.effect = effect;
        return effect;
    }

    static boolean clearRetreating(Piece piece, boolean retreating) {
        piece.retreating = retreating;
        return retreating;
    }

    static int resetFrameIndex(Piece piece, int frameIndex) {
        piece.frameIndex = frameIndex;
        return frameIndex;
    }

    static int resetOverlayIndex(Piece piece, int overlayIndex) {
        piece.overlayIndex = overlayIndex;
        return overlayIndex;
    }

    static long resetLastFrameTime(Piece piece, long lastFrameTime) {
        piece.lastFrameTime = lastFrameTime;
        return lastFrameTime;
    }

    static boolean setShaking(Piece piece, boolean shaking) {
        piece.shaking = shaking;
        return shaking;
    }

    static long setShakeStartTime(Piece piece, long shakeStartTime) {
        piece.shakeStartTime = shakeStartTime;
        return shakeStartTime;
    }
}

/*
 * Drives in-level help messages and a bobbing pointer sprite that marks what a message is about.
 * updateSelection turns the states of the level's pieces into hint bits and drops the bits masked
 * for the current level. advance then shows one hint at a time through sendAction, which writes
 * the text into messageBox and sets currentAction to the piece state being explained.
 * filterSprites picks the pieces the pointer should mark. On level 1, advance instead walks a
 * fixed list of string keys; init must run before tick and paint, because tick swings the pointer
 * and paint places the pointer and the box so the box stays clear of the marked pieces.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelPlayer {

    /**
     * Indexed by level − 1, with one mask for each level from 1 to 41, so GameState.level must be
     * in that range when updateSelection reads it. Levels 1 and 2 clear nothing and level 3 clears
     * bit 8 (state 7). From level 18 on, 8190 clears bits 2 through 4096, which leaves at most bit
     * 1.
     */
    private static int[] featureMasks = {
        0, 0, 8, 136,
        652, 668, 670, 734,
        990,
        5086, 5118, 5118, 7166,
        7166, 7166, 7166, 7166,
        8190, 8190, 8190, 8190, 8190, 8190,
        8190, 8190, 8190, 8190, 8190, 8190,
        8190, 8190, 8190, 8190, 8190, 8190,
        8190, 8190, 8190, 8190, 8190, 8190
    };
    
    /**
     * Level-1 steps: each value is an index into GameCanvas.strings that advance hands to
     * sendAction, one per call, in this order; paint ties pointer targets to the position reached
     * in this list.
     */
    public static final int[] sequenceKeys = {
        43, 44, 45, 46,
        47, 48, 50, 51, 103, 52, 71, 53, 104
    };
    /**
     * advance reads this at max(sequenceIndex − 2, 0) after incrementing, so steps 0 and 1
     * (counted from 0) both read entry 0 and entry n applies to step n + 1; twelve entries
     * therefore cover the thirteen keys.
     */
    public static final boolean[] sequenceFlags = {
        false, true, true, true, true, false, false, false, false, false, false, false
    };
    /**
     * Hint bits still waiting to be shown; sendAction clears each bit as its message appears,
     * which is how advance moves on to the next one.
     */
    private int pendingHints;
    
    /**
     * Created only in the constructor; init does not rebuild it.
     */
    public Menu messageBox;
    /**
     * playing stays true while a hint or level-1 step is on show, and idle is set once nothing
     * remains; updateSelection resets both and advance sets them when the run ends.
     */
    public boolean playing;
    public boolean idle;
    /**
     * Pieces the pointer marks, filled by filterSprites; paint indexes it whenever screenHalf is 1
     * or 2, or a level-1 step from 7 or 8 points at a piece.
     */
    private Piece[] selectedPieces;
    /**
     * Piece state the current hint explains; −111 marks a message with no piece to point at, and
     * paint also draws no level-1 pointer for 123456.
     */
    public int currentAction;
    /**
     * −1 until filterSprites finds a match, then 1 when the marked pieces lie in the lower half
     * and 2 when they lie in the upper half.
     */
    private byte screenHalf;
    private AnimatedSprite pointer;
    private Clock clock;
    /**
     * pulseStart is the clock tick of the last reversal, pulseOffset the current bob distance and
     * pulseStep its change per tick.
     */
    private int pulseStart;
    private int pulseOffset;
    private int pulseStep;
    /**
     * Number of level-1 steps sent so far; paint overwrites it with 666 on later levels so the
     * level-1 tests against 7 in paint no longer match.
     */
    private int sequenceIndex;
    /**
     * 0 for a normal hint, 1 after the key-1 message and 2 after the key-8192 message; sendAction
     * resets it on each call and paint uses it to place the box.
     */
    private int actionState;
    /**
     * When true, paint still draws the pointer but skips the message box.
     */
    public boolean paused;

    /**
     * The box gets the full screen width and a third of the screen height, built once here.
     */
    public LevelPlayer() {
        messageBox = new Menu(GameCanvas.screenWidth, GameCanvas.screenHeight / 3, 1);
        messageBox.selectedIndex = -1;
        messageBox.wrap = true;
        messageBox.setSpacing(16);
    }

    /**
     * tick and paint use pointer and clock, so this must run first. Resetting sequenceIndex
     * restarts the level-1 steps at the first key, and pulseStep 2 starts the bob at 2 px per tick
     * in the growing direction.
     */
    public final void init() {
        pointer = GameCanvas.loadSprite(40);
        clock = new Clock();
        pulseStep = 2;
        pulseOffset = 0;
        sequenceIndex = 0;
        actionState = 0;
    }

    /**
     * Rebuilds the hint bits: bit 1 means the hit-mark warning is still due, bits 2..4096 stand
     * for one piece state each. sendAction maps each bit back to the same state in currentAction.
     */
    public final void updateSelection(Piece[] pieces) {
        // Back to −1 so paint points at no piece until filterSprites finds a match for the new
        // hint.
        screenHalf = -1;
        pendingHints = 0;
        // Bit 1 stays raised until GameState.warningShown is set.
        if (!GameState.warningShown) {
            pendingHints |= 1;
        }
        playing = false;
        idle = false;
        // Each handled state sets its own bit, so several pieces in one state still raise a single
        // hint; states without a case raise none.
        for (int i = 0; i < pieces.length; i++) {
            switch (pieces[i].state) {
                case 3:
                    pendingHints |= 4;
                    break;
                case 5:
                    pendingHints |= 32;
                    break;
                case 6:
                    pendingHints |= 16;
                    break;
                case 7:
                    pendingHints |= 8;
                    break;
                case 8:
                    pendingHints |= 64;
                    break;
                case 9:
                    pendingHints |= 128;
                    break;
                case 10:
                    pendingHints |= 2048;
                    break;
                case 11:
                    pendingHints |= 256;
                    break;
                case 15:
                    pendingHints |= 2;
                    break;
                case 16:
                    pendingHints |= 4096;
                    break;
                case 20:
                    pendingHints |= 1024;
                    break;
                case 21:
                    pendingHints |= 512;
            }
        }


        // Drops hints this level does not show. Example: on level 4 the mask 136 clears bits 128
        // and 8, so pieces in states 9 and 7 raise nothing.
        pendingHints &= ~featureMasks[GameState.level - 1];
        // Only bits 1 to 4096 can be set, so the value is never negative and > 0 means some hint
        // remains; if only bit 1 is left, advance finds nothing from bit 2 up and ends with idle
        // set.
        if (pendingHints > 0) {
            playing = true;
            advance();
            // Pointer targets are chosen only for a hint tied to a piece state.
            if (currentAction != -111) {
                filterSprites(pieces);
                return;
            }
        } else {
            idle = true;
        }
    }

    /**
     * Appends by copying into an array one slot longer, keeping the order in which filterSprites
     * scans the pieces; the first call creates a one-element array.
     */
    private void addSprite(Piece piece) {
        if (selectedPieces != null) {
            Piece[] temp = selectedPieces;
            selectedPieces = new Piece[temp.length + 1];
            System.arraycopy(temp, 0, selectedPieces, 0, temp.length);
            selectedPieces[temp.length] = piece;
            return;
        }
        selectedPieces = new Piece[1];
        selectedPieces[0] = piece;

    }

    /**
     * On later levels keeps only pieces in currentAction's state that lie on the same screen half
     * as the first match. A first match above centerY gives screenHalf 2, otherwise 1. With no
     * match selectedPieces stays null. Level 1 keeps every piece.
     */
    public final void filterSprites(Piece[] pieces) {
        selectedPieces = null;
        if (GameState.level > 1) {
            screenHalf = -1;
            for (int i = 0; i < pieces.length; i++) {
                if (pieces[i].state == currentAction) {
                    switch (screenHalf) {
                        case -1:
                            // Uses the piece's vertical center: strictly above centerY is the
                            // upper half (2), and on or below it is the lower half (1).
                            if (pieces[i].position.y + pieces[i].getHeight() / 2 < GameScreen.centerY) {
                                screenHalf = 2;
                            } else {
                                screenHalf = 1;
                            }
                            addSprite(pieces[i]);
                            break;

                        // Later matches join only if they fall in the same half as the first; the
                        // split is the same, so a center exactly on centerY counts as lower.
                        case 1:
                            if (pieces[i].position.y + pieces[i].getHeight() / 2 >= GameScreen.centerY) {
                                addSprite(pieces[i]);
                            }
                            break;

                        case 2:
                            if (pieces[i].position.y + pieces[i].getHeight() / 2 < GameScreen.centerY) {
                                addSprite(pieces[i]);
                            }

                    }
                }

            }
            return;
        }
        // Level 1 marks pieces by list position rather than by state; paint's level-1 steps use
        // entries 0 and 1.
        selectedPieces = new Piece[pieces.length];
        for (int i = 0; i < pieces.length; i++) {
            selectedPieces[i] = pieces[i];
        }
    }

    /**
     * On later levels, shows the lowest pending bit from 2 upward, so hints come in the order of
     * states 15, 3, 7, 6, 5, 8, 9, 11, 21, 20, 10, 16; sendAction clears that bit, so the next
     * call moves on. When already idle on a later level, nothing happens.
     */
    public final void advance() {
        if (GameState.level > 1) {
            if (!idle) {
                for (int i = 2; i <= 4096; i <<= 1) {
                    if ((pendingHints & i) != 0) {
                        sendAction(i);
                        return;
                    }
                }
                // No bit left, so the hint run is over.
                idle = true;
                playing = false;
                return;
            }
        } else {
            // Example: the third call sends 45, leaves sequenceIndex at 3 and reads
            // sequenceFlags[1], which is true, so paused is set for that step.
            if (sequenceIndex < sequenceKeys.length) {
                sendAction(sequenceKeys[sequenceIndex]);
                sequenceIndex++;
                paused = sequenceFlags[Math.max(sequenceIndex - 2, 0)];
                idle = false;
                playing = true;
                return;

            }
            // After the thirteenth step the run ends and paused is cleared, so the box is no
            // longer held back.
            idle = true;
            playing = false;
            paused = false;
        }
    }

    /**
     * Shows the message for key and records the piece state the pointer should mark. Keys 1 and
     * 8192 are handled on every level and in every mode. In modes 2 and 3 any other key shows a
     * fixed mode message and leaves pendingHints and currentAction as they were. On later levels
     * each hint bit picks its text and state, and on level 1 key indexes GameCanvas.strings
     * directly.
     */
    public final void sendAction(int key) {
        // Cleared first, so a hint shown after the key-1 or key-8192 message is placed by paint as
        // a normal hint.
        actionState = 0;
        if (key == 1) {
            messageBox.show(new String[]{GameCanvas.strings[54]}, 4);
            pendingHints &= ~1;
            // −111 keeps updateSelection from filtering pieces and keeps paint from pointing at
            // any.
            currentAction = -111;
            actionState = 1;
            return;
        }
        if (key == 8192) {
            messageBox.show(new String[]{GameCanvas.strings[111]}, 4);
            pendingHints &= ~8192;
            currentAction = -111;
            actionState = 2;
            return;
        }
        if (GameState.mode == 2) {
            messageBox.show(new String[]{GameCanvas.strings[89]}, 4);
            return;
        }
        if (GameState.mode == 3) {
            messageBox.show(new String[]{GameCanvas.strings[88]}, 4);
            return;
        }
        if (GameState.level > 1) {
            switch (key) {
                case 2:
                    messageBox.show(new String[]{GameCanvas.strings[55]}, 4);
                    pendingHints &= ~2;
                    currentAction = 15;
                    break;
                case 4:
                    messageBox.show(new String[]{GameCanvas.strings[56]}, 4);
                    pendingHints &= ~4;
                    currentAction = 3;
                    break;
                case 8:
                    messageBox.show(new String[]{GameCanvas.strings[57]}, 4);
                    pendingHints &= ~8;
                    currentAction = 7;
                    break;
                case 16:
                    messageBox.show(new String[]{GameCanvas.strings[58]}, 4);
                    pendingHints &= ~16;
                    currentAction = 6;
                    break;
                case 32:
                    messageBox.show(new String[]{GameCanvas.strings[59]}, 4);
                    pendingHints &= ~32;
                    currentAction = 5;
                    break;
                case 64:
                    messageBox.show(new String[]{GameCanvas.strings[60]}, 4);
                    pendingHints &= ~64;
                    currentAction = 8;
                    break;
                case 128:
                    messageBox.show(new String[]{GameCanvas.strings[61]}, 4);
                    pendingHints &= ~128;
                    currentAction = 9;
                    break;
                case 256:
                    messageBox.show(new String[]{GameCanvas.strings[62]}, 4);
                    pendingHints &= ~256;
                    currentAction = 11;
                    break;
                case 512:
                    messageBox.show(new String[]{GameCanvas.strings[63]}, 4);
                    pendingHints &= ~512;
                    currentAction = 21;
                    break;
                case 1024:
                    messageBox.show(new String[]{GameCanvas.strings[68]}, 4);
                    pendingHints &= ~1024;
                    currentAction = 20;
                    break;
                case 2048:
                    messageBox.show(new String[]{GameCanvas.strings[70]}, 4);
                    pendingHints &= ~2048;
                    currentAction = 10;
                    break;
                case 4096:
                    messageBox.show(new String[]{GameCanvas.strings[69]}, 4);
                    pendingHints &= ~4096;
                    currentAction = 16;
                    break;
            }
            // On later levels a key with no case shows nothing and changes nothing beyond
            // actionState.
            return;
        }
        messageBox.show(new String[]{GameCanvas.strings[key]}, 4);
    }

    /**
     * tick and paint use both fields, and init restores only the pointer, so paint must not run
     * after this.
     */
    public final void release() {
        messageBox = null;
        pointer = null;
    }

    /**
     * pulseOffset moves 2 px per tick and reverses once more than pointer.height / 3 clock ticks
     * have passed. With height 12 it reverses after 5 ticks.
     */
    public final void tick() {
        // Only mode 1 animates; in other modes the offset keeps its last value.
        switch (GameState.mode) {
            case 1:
                if ((clock.ticks() - pulseStart) > pointer.height / 3) {
                    pulseStep = -pulseStep;
                    pulseStart = clock.ticks();
                }
                // Reversing pulseStep turns this into a back-and-forth swing of 2 px per tick
                // around the pointer's base spot.
                pulseOffset += pulseStep;
                clock.advance();
        }
    }

    /**
     * In mode 1, draws the pointer first and then, unless paused, the message box on a gradient,
     * choosing boxY so the box stays clear of what the pointer marks; other modes draw only the
     * box at the top.
     */
    public final void paint(Graphics g) {
        switch (GameState.mode) {
            case 1:
                // The message box starts at the top.
                int boxY = 0;
                if (GameState.level > 1 && currentAction != -111) {
                    // Marks the level-1 sequence as passed, so the bottom placement for
                    // sequenceIndex < 7 further down is skipped and the boxY chosen from the
                    // screen half is kept.
                    sequenceIndex = 666;
                    // screenHalf −1 draws no pointer and leaves the box at the top.
                    switch (screenHalf) {
                        case 1:
                            // The marked pieces are in the lower half, so the box goes at the top,
                            // 1 px down.
                            boxY = 1;
                            for (int i = 0; i < selectedPieces.length; i++) {
                                // Frame 1 sits above the piece and frame 0 below it. With
                                // pointer.height 12 that is 20 px above the top or 8 px under the
                                // bottom, shifted by pulseOffset.
                                if (selectedPieces[i].position.y + selectedPieces[i].getHeight() / 2 > 3 * GameScreen.centerY / 2) {
                                    pointer.setFrame(1);
                                    // Adding pulseOffset here and subtracting it in the frame-0
                                    // case makes both frames move toward the piece together as the
                                    // offset grows.
                                    pointer.setPosition(selectedPieces[i].position.x + selectedPieces[i].getWidth() / 2 - pointer.width / 2, selectedPieces[i].position.y + pulseOffset - 5 * pointer.height / 3);
                                } else {
                                    pointer.setFrame(0);
                                    pointer.setPosition(selectedPieces[i].position.x + selectedPieces[i].getWidth() / 2 - pointer.width / 2, selectedPieces[i].position.y + selectedPieces[i].getHeight() - pulseOffset + (pointer.height << 1) / 3);
                                }
                                pointer.paint(g);

                            }
                            break;

                        case 2:
                            // The marked pieces are in the upper half, so the box sits at the
                            // bottom, 1 px above the bottom bar.
                            boxY = GameCanvas.screenHeight - messageBox.getHeight() - GameScreen.bottomBar.height - 1;
                            for (int i = 0; i < selectedPieces.length; i++) {
                                // A piece whose center is above centerY / 2 gets the pointer under
                                // it (frame 0); any other gets it over it (frame 1).
                                if (selectedPieces[i].position.y + selectedPieces[i].getHeight() / 2 < GameScreen.centerY / 2) {
                                    pointer.setFrame(0);
                                    pointer.setPosition(selectedPieces[i].position.x + selectedPieces[i].getWidth() / 2 - pointer.width / 2, selectedPieces[i].position.y + selectedPieces[i].getHeight() - pulseOffset + (pointer.height << 1) / 3);
                                } else {
                                    pointer.setFrame(1);
                                    pointer.setPosition(selectedPieces[i].position.x + selectedPieces[i].getWidth() / 2 - pointer.width / 2, selectedPieces[i].position.y + pulseOffset - 5 * pointer.height / 3);
                                }
                                pointer.paint(g);

                            }
                    }
                } else if (currentAction != -111 && currentAction != 123456) {
                    // Distance from the pointer's top to the target's top edge; with
                    // pointer.height 12 it is 20 px.
                    int offset = 5 * pointer.height / 3;
                    // Cases 5 to 11 match sequenceIndex 7 to 13, the last seven level-1 steps:
                    // steps 7 and 8 point at the first two pieces from filterSprites, and later
                    // steps point at fixed screen elements.
                    switch (sequenceIndex - 2) {
                        case 5:
                            // Here a piece with its center above centerY gets the pointer below
                            // it, and any other gets it above.
                            if (selectedPieces[0].position.y + selectedPieces[0].getHeight() / 2 < GameScreen.centerY) {
                                pointer.setFrame(0);
                                pointer.setPosition(selectedPieces[0].position.x + selectedPieces[0].getWidth() / 2 - pointer.width / 2, selectedPieces[0].position.y + selectedPieces[0].getHeight() - pulseOffset + (pointer.height << 1) / 3);
                            } else {
                                pointer.setFrame(1);
                                pointer.setPosition(selectedPieces[0].position.x + selectedPieces[0].getWidth() / 2 - pointer.width / 2, selectedPieces[0].position.y + pulseOffset - 5 * pointer.height / 3);
                            }
                            break;

                        case 6:
                            if (selectedPieces[1].position.y + selectedPieces[1].getHeight() / 2 < GameScreen.centerY) {
                                pointer.setFrame(0);
                                pointer.setPosition(selectedPieces[1].position.x + selectedPieces[1].getWidth() / 2 - pointer.width / 2, selectedPieces[1].position.y + selectedPieces[1].getHeight() - pulseOffset + (pointer.height << 1) / 3);
                            } else {
                                pointer.setFrame(1);
                                pointer.setPosition(selectedPieces[1].position.x + selectedPieces[1].getWidth() / 2 - pointer.width / 2, selectedPieces[1].position.y + pulseOffset - 5 * pointer.height / 3);
                            }
                            break;

                        case 7:
                            pointer.setFrame(1);
                            // Centers the pointer over a frameSprite-wide area 1 px from the right
                            // edge, just above the bottom bar.
                            pointer.setPosition(GameCanvas.screenWidth - GameCanvas.frameSprite.width - 1 - (pointer.width - GameCanvas.frameSprite.width) / 2, GameScreen.bottomBar.y - offset + pulseOffset);
                            break;
                        case 8:
                            pointer.setFrame(1);
                            // The label steps put the pointer offset px above the label, bobbing
                            // with pulseOffset.
                            pointer.setPosition(GameScreen.timeLabel.x - (pointer.width - GameScreen.timeLabel.width) / 2, GameScreen.timeLabel.y - offset + pulseOffset);
                            break;
                        case 9:
                            pointer.setFrame(1);
                            pointer.setPosition(GameScreen.energyLabel.x - (pointer.width - GameScreen.timeLabel.width) / 2, GameScreen.energyLabel.y - offset + pulseOffset);
                            break;
                        case 10:
                            pointer.setFrame(1);
                            pointer.setPosition(GameScreen.scoreLabel.x - (pointer.width - GameScreen.timeLabel.width) / 2, GameScreen.scoreLabel.y - offset + pulseOffset);
                            break;
                        case 11:
                            pointer.setFrame(1);
                            // Mirrors the right-edge step at the left edge, 1 px in.
                            pointer.setPosition(1 - (pointer.width - GameCanvas.frameSprite.width) / 2, GameScreen.bottomBar.y - offset + pulseOffset);
                    }
                    // Steps below 7 set no position, so the pointer is painted only from step 7
                    // on.
                    if (sequenceIndex >= 7) {
                        pointer.paint(g);
                    }
                }
                // The key-8192 message puts the pointer near the top-left corner and moves the box
                // to the bottom, right above the bottom bar.
                if (actionState == 2) {
                    pointer.setFrame(0);
                    pointer.setPosition(pointer.width / 8, 5 * pointer.height / 3 + pulseOffset);
                    pointer.paint(g);
                    boxY = GameCanvas.screenHeight - GameScreen.bottomBar.height - messageBox.getHeight();
                }
                // A paused step shows only the pointer.
                if (paused) {
                    return;
                }

                // Early level-1 steps put the box at the bottom, above the bottom bar; the key-1
                // message keeps whatever boxY was chosen above.
                if (actionState == 0) {
                    if (sequenceIndex < 7) {
                        boxY = GameCanvas.screenHeight - GameScreen.bottomBar.height - messageBox.getHeight();
                    }
                }
                // The gradient is filled at the box's size and place before the box paints over
                // it.
                GameCanvas.drawGradient(g, 0, boxY, messageBox.getWidth(), messageBox.getHeight(), 16704256, 16742912, 30, 30, true);
                messageBox.setPosition(0, boxY);
                messageBox.paint(g);
                return;

            // Outside mode 1 there is no pointer and the box stays at the top.
            default:
                GameCanvas.drawGradient(g, 0, 0, messageBox.getWidth(), messageBox.getHeight(), 16704256, 16742912, 30, 30, true);
                messageBox.setPosition(0, 0);
                messageBox.paint(g);
        }
    }

    /**
     * The level-1 step count, or 666 once paint has run its later-level pointer pass.
     */
    public final int stepIndex() {
        return sequenceIndex;
    }
}

/*
 * Lets the player pick a three-letter name from A to Z and '.', with one column per letter plus a
 * fourth confirm column. handleKey moves the selected column and steps its letter through the
 * symbols. paint redraws every column each call, giving the selected one its neighbouring letters,
 * arrows and a blinking center. getText builds the name from the chosen indices, and finished is
 * set when the confirm column is selected and activated.
 */
import javax.microedition.lcdui.Graphics;

public final class NameEntry {

    public AnimatedSprite font;
    private AnimatedSprite arrows;

    // position and size
    private int height;
    private int width;

    //the x and y positions of the characters
    private int[] glyphX = {0, 0, 0, 0, 0, 0, 0};
    private int[] glyphY = {0, 0, 0, 0, 0, 0, 0};

    // the max allowable length (columns)
    private int columnCount = 3;
    /**
     * 27 symbols; alphabetCodes holds each one's character code at the same index, and paint uses
     * code − 32 as the font frame, so 'A' (65) is frame 33 and '.' (46) is frame 14.
     */
    private String[] alphabet = {
        "A", "B", "C", "D", "E", "F", "G", "H", "I",
        "J", "K", "L", "M", "N", "O", "P", "Q", "R",
        "S", "T", "U", "V", "W", "X", "Y", "Z", "."};

    // the character codes
    private int[] alphabetCodes = {65, 66, 67, 68, 69,
        70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80,
        81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 46
    };

    //the selection index for the alphabet table
    private int[] digits;

    // the selected column
    private int selectedColumn;

    // a cursor (blinking)
    private boolean cursorBlink = false;
    private int blinkCounter = 0;

    // set once the name has been confirmed
    public boolean finished = false;

    public NameEntry(int height, AnimatedSprite font,
            AnimatedSprite arrows, AnimatedSprite arrowIcon) {
        // the font, the up and down arrows, and the confirm arrow icon
        this.font = font;
        this.arrows = arrows;
        this.arrowIcon = arrowIcon;
        arrowIcon.setFrame(0);

        // the width and height of everything
        this.height = 3 * font.height + 12 + 2 * arrows.height;
        this.width = 3 * (font.width + 2 + arrows.width) + 10;
        // One slot for each letter and one for the confirm column; the first letter starts at 'A'
        // (0), the next two at '.' (26), and getText never reads slot 3.
        digits = new int[4];
        digits[0] = 0;
        for (int i = 1; i < 3; i++) {
            digits[i] = 26;
        }
        selectedColumn = 0;
    }

    public final void paint(Graphics g, int x, int y) {

        // get the blinky thing alive and well
        if (blinkCounter > 15) {
            cursorBlink = !cursorBlink;
            blinkCounter = 0;
        } else {
            blinkCounter++;
        }

        int startTopX, startTopY, startBottomY;
        startTopY = startBottomY = y + 2;
        startTopX = x + 2;
        // paint each column
        for (int i = 0; i <= columnCount; i++) {
            startBottomY = startTopY;

            // paint the upper column arrow
            if (selectedColumn == i) { // that means I'm in the same X region
                arrows.setFrame(0);
                // On the confirm column the two arrow frames are swapped and the arrows are
                // centered on the icon rather than on a glyph.
                if (i == columnCount) {
                    arrows.setFrame(1);
                    arrows.setPosition((startTopX - ((arrows.width - arrowIcon.width) / 2)),
                            startBottomY);
                } else {
                    arrows.setPosition((startTopX - ((arrows.width - font.width) / 2)),
                            startBottomY);
                }
                // Arrows show on 5 of every 8 frames (frameCount mod 8 from 3 to 7), so they
                // flicker.
                if (GameCanvas.frameCount % 8 > 2) {
                    arrows.paint(g);
                }
            }
            startBottomY += 2 + arrows.height;

            // paint the upper glyph
            if (selectedColumn == i && i != columnCount) {
                // The symbol above is the previous one, matching the up key, which decrements;
                // wrapIndex turns −1 into 26, so 'A' shows '.' above it.
                font.setFrame(alphabetCodes[wrapIndex(digits[i] - 1)] - 32);
                font.setPosition(startTopX, startBottomY);
                font.paint(g);
            }
            startBottomY += 2 + font.height;

            // paint the center glyph
            if (selectedColumn == i && !cursorBlink && i != columnCount) {
                // While selected, the center letter vanishes whenever cursorBlink is true;
                // unselected columns always show it.
                font.setFrame(alphabetCodes[digits[i]] - 32);
                font.setPosition(startTopX, startBottomY);
                font.paint(g);
            }
            if (selectedColumn != i && i != columnCount) {
                font.setFrame(alphabetCodes[digits[i]] - 32);
                font.setPosition(startTopX, startBottomY);
                font.paint(g);
            }

            // load up the character position coordinates
            glyphX[i] = font.x;
            glyphY[i] = font.y;

            // paint the cursor
            if (i == columnCount && selectedColumn != i) {
                arrowIcon.setPosition(startTopX, startBottomY - 4);
                arrowIcon.paint(g);
            }
            if (i == columnCount && selectedColumn == i && !cursorBlink) {
                arrowIcon.setPosition(startTopX, startBottomY - 4);
                arrowIcon.paint(g);
            }

            // paint the bottom glyph
            startBottomY += 2 + font.height;
            if (selectedColumn == i && i != columnCount) {
                // The symbol below is the next one; after '.' (26) it wraps to 'A'.
                font.setFrame(alphabetCodes[wrapIndex(digits[i] + 1)] - 32);
                font.setPosition(startTopX, startBottomY);
                font.paint(g);
            }
            startBottomY += 2 + font.height;

            // paint the bottom arrow
            if (selectedColumn == i) {
                arrows.setFrame(1);
                if (i == columnCount) {
                    arrows.setFrame(0);
                    arrows.setPosition((startTopX - ((arrows.width - arrowIcon.width) / 2)),
                            startBottomY);
                } else {
                    arrows.setPosition((startTopX - ((arrows.width - font.width) / 2)),
                            startBottomY);
                }
                if (GameCanvas.frameCount % 8 > 2) {
                    arrows.paint(g);
                }
            }
            // Columns advance by the arrow width plus 2 px.
            startTopX += 2 + arrows.width;
        }
    }

    /**
     * 53, 50, 56, 52 and 54 are the MIDP number-key codes for 5, 2, 8, 4 and 6, and each shares a
     * case with another code. Column moves are clamped to 0..columnCount, and letter steps wrap
     * over the 27 symbols.
     */
    public final void handleKey(int key) {
        switch (key) {
            case 19:
            case 21:
            case 53:
                // Activating the confirm column sets finished; the name remains available from
                // getText.
                if (selectedColumn == columnCount) {
                    getText();
                    finished = true;
                    return;
                }
                if (digits[selectedColumn] == indexOfCode(96)) {
                    digits[selectedColumn] = indexOfCode(97);
                    if (selectedColumn > 0) {
                        selectedColumn--;
                    }
                    return;
                }
                // Otherwise activation moves to the next column, so pressing it on each letter
                // walks over to the confirm column.
                if (selectedColumn < columnCount) {
                    selectedColumn++;
                }
                return;
            case 17:
            case 56:
                // Up steps back through the symbols, wrapping from 'A' (0) to '.' (26); on the
                // confirm column it changes slot 3, which getText ignores.
                digits[selectedColumn]--;
                if (digits[selectedColumn] == -1) {
                    digits[selectedColumn] = alphabet.length - 1;
                }
                return;
            case 15:
            case 50:
                // Down steps forward, wrapping from '.' (26) to 'A' (0).
                digits[selectedColumn]++;
                if (digits[selectedColumn] == alphabet.length) {
                    digits[selectedColumn] = 0;
                }
                return;
            case 18:
            case 52:
                if (digits[selectedColumn] == indexOfCode(96)) {
                    digits[selectedColumn] = indexOfCode(97);
                    selectedColumn--;
                    if (selectedColumn == -1) {
                        selectedColumn = 0;
                    }
                } else {
                    // Left stops at column 0.
                    selectedColumn--;
                    if (selectedColumn == -1) {
                        selectedColumn = 0;
                    }
                }
                break;
            case 16:
            case 54:
                if (digits[selectedColumn] == indexOfCode(96)) {
                    digits[selectedColumn] = indexOfCode(97);
                    selectedColumn++;
                    if (selectedColumn == columnCount + 1) {
                        selectedColumn = columnCount;
                    }
                } else {
                    // Right stops at the confirm column.
                    selectedColumn++;
                    if (selectedColumn == columnCount + 1) {
                        selectedColumn = columnCount;
                    }
                }
        }
    }

    public final int getHeight() {
        return height;
    }

    public final int getWidth() {
        return width;
    }

    /**
     * Joins the first columnCount symbols; the starting slots {0, 26, 26} give "A..".
     */
    public final String getText() {
        StringBuffer text = new StringBuffer(columnCount);
        for (int i = 0; i < columnCount; i++) {
            text.append(alphabet[digits[i]]);
        }
        return text.toString();
    }

    /**
     * Wraps a neighbour index by one step either way: 27 becomes 0, −1 becomes 26, and values in
     * 0..26 pass through.
     */
    private int wrapIndex(int i) {
        if (i == -1) {
            i = alphabet.length - 1;
        } else if (i == alphabet.length) {
            i = 0;
        }
        return i;
    }

    /**
     * Linear search returning the symbol index for a character code, or −1 when the code is not in
     * alphabetCodes.
     */
    private int indexOfCode(int i) {
        for (int j = 0; j < alphabetCodes.length; j++) {
            if (i == alphabetCodes[j]) {
                return j;
            }
        }
        return -1;
    }
    /**
     * Confirm icon drawn in the last column; the constructor sets it to frame 0.
     */
    private AnimatedSprite arrowIcon;
}

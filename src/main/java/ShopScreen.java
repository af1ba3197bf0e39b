/*
 * Builds and draws a shop menu. buildRows creates one MenuRow per item, taking the item count from
 * GameState.mode and the first two rows' texts from two GameState levels. paint shows only the
 * selected row inside a clipped panel, with a scroll thumb and arrow sprites. selectNext,
 * selectPrevious and reset move selectedIndex and scrollTarget, which paint reads, and
 * updateAnimation cycles the selected row's icon frame. setDialog fills messageLines and sets
 * showMessage, which makes paint draw a centered message box and pick the right-hand button frame.
 * rows stays null until buildRows runs, so buildRows must come before paint, refreshItem or
 * release.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class ShopScreen
{
    /**
     * Height of the title band, gap and item panel together: 2 * rowHeight + 5 + 80, which equals
     * the 70 + 2 * rowHeight + 15 set in the constructor; paint uses it to center that block above
     * the bottom panel sprite.
     */
    private int panelHeight;
    private Sprite downArrow;
    /**
     * thumbHeight, barBottom, barX, barTop, barWidth and thumbY hold the scroll bar geometry,
     * recomputed on every paint from the arrow positions.
     */
    private int thumbHeight;
    private int barBottom;
    /**
     * Wrapped dialog text, set by setDialog and drawn by paint while showMessage is true.
     */
    private String[] messageLines;
    /**
     * Row index the scroll thumb tracks; after every selection change it equals selectedIndex.
     */
    private int scrollTarget;
    /**
     * Index of the one row paint shows; setDialog also picks the item name and price from it.
     */
    public int selectedIndex;
    /**
     * Padding in pixels; paint uses half of it, 2 with integer division, around the highlighted
     * row.
     */
    private int spacing;
    private Sprite upArrow;
    private int barWidth;
    /**
     * Tick value at the last icon frame advance in updateAnimation.
     */
    private int lastTick;
    /**
     * Number of rows, set at the end of buildRows; it bounds the selection and divides the scroll
     * range.
     */
    private int itemCount;
    /**
     * 1 for a prompt built from the selected item's name and price, 2 and 3 for fixed texts; paint
     * picks the right button frame from it.
     */
    public int dialogType;
    private FrameTimer timer;
    public boolean showMessage;
    private int barX;
    private int barTop;
    private int thumbY;
    private int width;
    /**
     * Scratch value: updateAnimation stores the next frame index here, and paint overwrites it
     * with the thumb's pixel offset from barTop.
     */
    private int thumbOffset;
    /**
     * Line height in pixels, the font sprite height minus 4; shared by all instances and set once
     * in the static block.
     */
    private static int rowHeight;
    /**
     * Width in pixels reserved per character when right-aligning the level text.
     */
    private static int charWidth;
    /**
     * 8, 6 or 7 rows for modes 1, 2 and 3.
     */
    private MenuRow[] rows;
    
    public ShopScreen(final int width, final MenuRow[] rows) {
        this.timer = new FrameTimer();
        this.width = width;
        this.panelHeight = (70 + 2 * ShopScreen.rowHeight + 15);
        // rows stays null and itemCount 0 until buildRows runs.
        this.rows = null;
        this.itemCount = 0;
        this.scrollTarget = 0;
        this.selectedIndex = 0;
        this.spacing = 5;
        // Both arrows come from sprite 31, frame 0 for up and frame 1 for down; their widths also
        // set the text width and right margins in buildRows and paint.
        this.upArrow = GameResources.sprite(31);
        this.upArrow.setFrame(0);
        this.downArrow = GameResources.sprite(31);
        this.downArrow.setFrame(1);
    }
    
    /**
     * Clears every label of every row; paint and buildRows both read the arrow widths, so neither
     * may run on this instance afterwards.
     */
    public final void release() {
        this.upArrow = null;
        this.downArrow = null;
        for (int i = 0; i < this.rows.length; ++i) {
            this.rows[i].clear();
        }
    }
    
    /**
     * Updates the two level rows from GameState: label 1 shows texts[31] followed by the level,
     * and label 6 shows the next price 500 * (level + 1), e.g. level 2 gives 1500. Other values of
     * n change nothing.
     */
    public final void refreshItem(final int n) {
        switch (n) {
            case 0: {
                // From level 5 up, label 6 switches to texts[66] and takes the text of label 5,
                // and label 5 is cleared so its sprite is no longer painted.
                if (GameState.levelOne >= 5) {
                    MenuRow.getLabels(this.rows[n])[6].setText(GameResources.texts[66]);
                    MenuLabel.setLabelText(MenuRow.getLabels(this.rows[n])[6], MenuLabel.textOf(MenuRow.getLabels(this.rows[n])[5]));
                    this.rows[n].clearLabel(5);
                }
                else {
                    MenuRow.getLabels(this.rows[n])[6].setText(String.valueOf(500 * (GameState.levelOne + 1)));
                }
                MenuRow.getLabels(this.rows[n])[1].setText(String.valueOf(String.valueOf(new StringBuffer().append(GameResources.texts[31]).append(GameState.levelOne))));
                break;
            }
            case 1: {
                if (GameState.levelTwo >= 5) {
                    MenuRow.getLabels(this.rows[n])[6].setText(GameResources.texts[66]);
                    MenuLabel.setLabelText(MenuRow.getLabels(this.rows[n])[6], MenuLabel.textOf(MenuRow.getLabels(this.rows[n])[5]));
                    this.rows[n].clearLabel(5);
                }
                else {
                    MenuRow.getLabels(this.rows[n])[6].setText(String.valueOf(500 * (GameState.levelTwo + 1)));
                }
                MenuRow.getLabels(this.rows[n])[1].setText(String.valueOf(String.valueOf(new StringBuffer().append(GameResources.texts[31]).append(GameState.levelTwo))));
                break;
            }
        }
    }
    
    /**
     * Any type other than 1, 2 or 3 leaves messageLines as it was, though showMessage still turns
     * on.
     */
    public final void setDialog(final int dialogType) {
        // Stays ERR if type 1 is chosen with selectedIndex outside 0 to 7.
        String s = "ERR";
        this.dialogType = dialogType;
        switch (dialogType) {
            case 1: {
                // Each case fills texts[41]: ' Y.' becomes the item name and ' X ' the price,
                // using the same name text and price buildRows gives the row at that index, e.g.
                // row 1 at levelTwo 3 gives 2000.
                switch (this.selectedIndex) {
                    case 0: {
                        final String replace = TextRenderer.replace(GameResources.texts[41], " Y.", String.valueOf(String.valueOf(new StringBuffer().append(" ").append(GameResources.texts[32]).append("."))));
                        s = TextRenderer.replace(replace, " X ", String.valueOf(String.valueOf(new StringBuffer().append(" ").append(String.valueOf(500 * (GameState.levelOne + 1))).append(" "))));
                        break;
                    }
                    case 1: {
                        final String replace = TextRenderer.replace(GameResources.texts[41], " Y.", String.valueOf(String.valueOf(new StringBuffer().append(" ").append(GameResources.texts[33]).append("."))));
                        s = TextRenderer.replace(replace, " X ", String.valueOf(String.valueOf(new StringBuffer().append(" ").append(String.valueOf(500 * (GameState.levelTwo + 1))).append(" "))));
                        break;
                    }
                    case 2: {
                        final String replace = TextRenderer.replace(GameResources.texts[41], " Y.", String.valueOf(String.valueOf(new StringBuffer().append(" ").append(GameResources.texts[34]).append("."))));
                        s = TextRenderer.replace(replace, " X ", String.valueOf(String.valueOf(new StringBuffer().append(" ").append(String.valueOf(1000)).append(" "))));
                        break;
                    }
                    case 3: {
                        final String replace = TextRenderer.replace(GameResources.texts[41], " Y.", String.valueOf(String.valueOf(new StringBuffer().append(" ").append(GameResources.texts[36]).append("."))));
                        s = TextRenderer.replace(replace, " X ", String.valueOf(String.valueOf(new StringBuffer().append(" ").append(String.valueOf(1000)).append(" "))));
                        break;
                    }
                    case 4: {
                        final String replace = TextRenderer.replace(GameResources.texts[41], " Y.", String.valueOf(String.valueOf(new StringBuffer().append(" ").append(GameResources.texts[37]).append("."))));
                        s = TextRenderer.replace(replace, " X ", String.valueOf(String.valueOf(new StringBuffer().append(" ").append(String.valueOf(1000)).append(" "))));
                        break;
                    }
                    case 5: {
                        final String replace = TextRenderer.replace(GameResources.texts[41], " Y.", String.valueOf(String.valueOf(new StringBuffer().append(" ").append(GameResources.texts[38]).append("."))));
                        s = TextRenderer.replace(replace, " X ", String.valueOf(String.valueOf(new StringBuffer().append(" ").append(String.valueOf(1000)).append(" "))));
                        break;
                    }
                    case 6: {
                        final String replace = TextRenderer.replace(GameResources.texts[41], " Y.", String.valueOf(String.valueOf(new StringBuffer().append(" ").append(GameResources.texts[35]).append("."))));
                        s = TextRenderer.replace(replace, " X ", String.valueOf(String.valueOf(new StringBuffer().append(" ").append(String.valueOf(1000)).append(" "))));
                        break;
                    }
                    // Row 7 costs 5000 here, matching the 5000 buildRows gives the last row in
                    // mode 1.
                    case 7: {
                        final String replace = TextRenderer.replace(GameResources.texts[41], " Y.", String.valueOf(String.valueOf(new StringBuffer().append(" ").append(GameResources.texts[39]).append("."))));
                        s = TextRenderer.replace(replace, " X ", String.valueOf(String.valueOf(new StringBuffer().append(" ").append(String.valueOf(5000)).append(" "))));
                        break;
                    }
                }
                // Lines are wrapped to the screen width less 10 pixels with the game font and font
                // sprite.
                this.messageLines = TextRenderer.wrap(s, GameResources.screenWidth - 10, 2, GameResources.font, GameLevel.fontSprite);
                break;
            }
            case 2: {
                this.messageLines = TextRenderer.wrap(GameResources.texts[40], GameResources.screenWidth - 10, 2, GameResources.font, GameLevel.fontSprite);
                break;
            }
            case 3: {
                this.messageLines = TextRenderer.wrap(GameResources.texts[67], GameResources.screenWidth - 10, 2, GameResources.font, GameLevel.fontSprite);
                break;
            }
        }
        this.showMessage = true;
    }
    
    /**
     * The previously selected row's icon frame is left as it is.
     */
    public final void reset() {
        this.scrollTarget = 0;
        this.selectedIndex = 0;
    }
    
    /**
     * Creates all rows for the current mode and sets their texts from the stored levels;
     * GameResources.loading is true while this runs.
     */
    public final void buildRows() {
        GameResources.loading = true;
        // Label pool: rows 0 and 1 take seven slots each (0 to 13), later rows six each from 14,
        // so eight rows end at slot 49 and fill all 50.
        final MenuLabel[] array = new MenuLabel[50];
        // Any other mode leaves rows as it was.
        switch (GameState.mode) {
            case 1: {
                this.rows = new MenuRow[8];
                break;
            }
            case 2: {
                this.rows = new MenuRow[6];
                break;
            }
            case 3: {
                this.rows = new MenuRow[7];
                break;
            }
        }
        final Sprite[] icons = { GameResources.sprite(36), GameResources.sprite(37), GameResources.sprite(21), GameResources.sprite(23), GameResources.sprite(24), GameResources.sprite(25), GameResources.sprite(22), GameResources.sprite(20) };
        // Name and description pairs: row r uses names[2r] and names[2r + 1].
        final String[] names = { GameResources.texts[32], GameResources.texts[81], GameResources.texts[33], GameResources.texts[80], GameResources.texts[34], GameResources.texts[84], GameResources.texts[36], GameResources.texts[85], GameResources.texts[37], GameResources.texts[82], GameResources.texts[38], GameResources.texts[83], GameResources.texts[35], GameResources.texts[86], GameResources.texts[39], GameResources.texts[87] };
        // Current levels of the two level rows, used for their level text and first price.
        final int[] array4 = { GameState.levelOne, GameState.levelTwo };
        // Text width left of the arrow column; n / 3 << 1 below is two thirds of it, since
        // division binds before the shift, e.g. n 150 gives 100.
        final int n = this.width - 10 - this.upArrow.getWidth();
        for (int i = 0; i < 2; ++i) {
            // Level row layout: name at the top left, level text right-aligned with room for
            // texts[31] plus one more character, icon below the name, description beside the icon
            // using the rest of n.
            array[7 * i] = new MenuLabel(5, 0, names[2 * i], n / 3 << 1);
            array[7 * i + 1] = new MenuLabel(this.width - 10 - this.upArrow.getWidth() - (GameResources.texts[31].length() + 1) * ShopScreen.charWidth, array[7 * i].getY(), GameResources.texts[31] + array4[i], n);
            array[7 * i + 2] = new MenuLabel(10, array[7 * i].getY() + array[7 * i].height, icons[i]);
            array[7 * i + 3] = new MenuLabel(array[7 * i + 2].getX() + array[7 * i + 2].width + 5, array[7 * i + 2].getY(), names[2 * i + 1], n - (array[7 * i + 2].layer.getX() + array[7 * i + 2].layer.getWidth()));
            // The bottom line sits at 70 - rowHeight - 1 so it ends inside the 70-pixel row:
            // texts[30] on the left, sprite 51 centered against the line using the score label
            // height, and the price 5 pixels to its right.
            array[7 * i + 4] = new MenuLabel(10, 70 - ShopScreen.rowHeight - 1, GameResources.texts[30], n >> 1);
            array[7 * i + 5] = new MenuLabel(this.width - 10 - this.upArrow.getWidth() - 5 * ShopScreen.charWidth - GameLevel.scoreLabel.getWidth(), array[7 * i + 4].getY() - (GameLevel.scoreLabel.getHeight() - ShopScreen.rowHeight) / 2, GameResources.sprite(51));
            array[7 * i + 6] = new MenuLabel(array[7 * i + 5].getX() + array[7 * i + 5].layer.getWidth() + 5, array[7 * i + 4].getY(), String.valueOf(500 * (array4[i] + 1)), n);
        }
        // One pass per remaining row: row j + 2 uses names 4 + 2j and 5 + 2j and icon j + 2.
        for (int j = 0; j < this.rows.length - 2; ++j) {
            array[14 + j * 6] = new MenuLabel(5, 0, names[4 + j * 2], n / 3 << 1);
            array[14 + j * 6 + 1] = new MenuLabel(10, array[14 + j * 6].getY() + array[14 + j * 6].height, icons[j + 2]);
            array[14 + j * 6 + 2] = new MenuLabel(array[14 + j * 6 + 1].getX() + array[14 + j * 6 + 1].width + 5, array[14 + j * 6 + 1].getY(), names[5 + j * 2], n - (array[14 + j * 6 + 1].layer.getX() + array[14 + j * 6 + 1].layer.getWidth() + 5));
            array[14 + j * 6 + 3] = new MenuLabel(10, 70 - ShopScreen.rowHeight - 1, GameResources.texts[42], n);
            // The sprite x is copied from row 0's slot 5 so the price column lines up across all
            // rows; this read comes before refreshItem may clear that slot.
            array[14 + j * 6 + 4] = new MenuLabel(array[5].getX(), array[14 + j * 6 + 3].getY() - (GameLevel.scoreLabel.getHeight() - ShopScreen.rowHeight) / 2, GameResources.sprite(51));
            // In mode 1 the last row (j 5, row 7) costs 5000; all others cost 1000.
            if (GameState.mode == 1 && j == this.rows.length - 3) {
                array[14 + j * 6 + 5] = new MenuLabel(array[14 + j * 6 + 4].getX() + array[14 + j * 6 + 4].layer.getWidth() + 5, array[14 + j * 6 + 3].getY(), String.valueOf(5000), n);
            }
            else {
                array[14 + j * 6 + 5] = new MenuLabel(array[14 + j * 6 + 4].getX() + array[14 + j * 6 + 4].layer.getWidth() + 5, array[14 + j * 6 + 3].getY(), String.valueOf(1000), n);
            }
        }
        // Rows 0 and 1 take their seven labels from slot 7k onward, other rows their six from 14 +
        // 6(k - 2).
        for (int k = 0; k < this.rows.length; ++k) {
            switch (k) {
                case 0:
                case 1: {
                    this.rows[k] = new MenuRow(this.width - 20 - this.upArrow.getWidth(), 70, new MenuLabel[] { array[k * 7], array[k * 7 + 1], array[k * 7 + 2], array[k * 7 + 3], array[k * 7 + 4], array[k * 7 + 5], array[k * 7 + 6] });
                    break;
                }
                default: {
                    this.rows[k] = new MenuRow(this.width - 20 - this.upArrow.getWidth(), 70, new MenuLabel[] { array[14 + (k - 2) * 6], array[14 + (k - 2) * 6 + 1], array[14 + (k - 2) * 6 + 2], array[14 + (k - 2) * 6 + 3], array[14 + (k - 2) * 6 + 4], array[14 + (k - 2) * 6 + 5] });
                    break;
                }
            }
        }
        // Applies the stored levels, so rows at level 5 or more show texts[66] instead of a price.
        this.refreshItem(0);
        this.refreshItem(1);
        // itemCount is set only after every row exists.
        this.itemCount = this.rows.length;
        GameResources.loading = false;
    }
    
    /**
     * Once more than 2 ticks have passed since the last advance, moves the selected row's label 1
     * sprite to its next frame, wrapping to 0 after the last frame of its sequence. Rows 0 and 1
     * are skipped because their label 1 holds the level text.
     */
    public final void updateAnimation() {
        if (this.timer.ticks() - this.lastTick > 2) {
            this.lastTick = this.timer.ticks();
            if (this.selectedIndex > 1) {
                this.thumbOffset = MenuRow.getLabels(this.rows[this.selectedIndex])[1].layer.getFrame();
                ++this.thumbOffset;
                if (this.thumbOffset >= MenuRow.getLabels(this.rows[this.selectedIndex])[1].layer.getFrameSequenceLength()) {
                    this.thumbOffset = 0;
                }
                MenuRow.getLabels(this.rows[this.selectedIndex])[1].layer.setFrame(this.thumbOffset);
            }
        }
        this.timer.restart();
    }
    
    /**
     * Resets the current icon to frame 0 before leaving a row, so a later visit starts from the
     * first frame; at the last row nothing moves and no reset is done, e.g. with 8 items index 7
     * stays 7.
     */
    public final void selectNext() {
        if (this.selectedIndex > 1 && this.selectedIndex < this.itemCount - 1) {
            MenuRow.getLabels(this.rows[this.selectedIndex])[1].layer.setFrame(0);
        }
        this.selectedIndex = Math.min(this.selectedIndex + 1, this.itemCount - 1);
        this.scrollTarget = Math.min(this.selectedIndex, this.itemCount - 1);
    }
    
    /**
     * At row 0 the index stays 0; rows 0 and 1 have no icon frame to reset.
     */
    public final void selectPrevious() {
        if (this.selectedIndex > 1) {
            MenuRow.getLabels(this.rows[this.selectedIndex])[1].layer.setFrame(0);
        }
        this.selectedIndex = Math.max(this.selectedIndex - 1, 0);
        this.scrollTarget = this.selectedIndex;
    }
    
    /**
     * Parts are drawn back to front: background, title band, item panel, bottom panel sprite,
     * highlighted row, scroll bar, optional message box, then the soft-key buttons.
     */
    public final void paint(final Graphics graphics) {
        // Centers the panelHeight block in the space above the bottom panel sprite; the
        // subtraction happens before the shift.
        final int titleY = GameResources.screenHeight - GameLevel.panelSprite.getHeight() - this.panelHeight >> 1;
        GameResources.drawPanel(graphics, 0, 0, GameResources.screenWidth, GameResources.screenHeight, 26316, 3394815, 30, 30, true);
        GameResources.drawPanel(graphics, 0, titleY, GameResources.screenWidth, ShopScreen.rowHeight << 1, 16635392, 16704256, 10, 10, true);
        GameLevel.drawText(graphics, GameResources.texts[13], (GameResources.screenWidth - TextRenderer.measure(GameResources.texts[13], GameLevel.fontSprite, -1)) / 2, ShopScreen.rowHeight / 2 + titleY, GameLevel.fontSprite, 4, -1);
        // The item panel starts 5 pixels below the title band, which is 2 * rowHeight tall; with
        // its 80-pixel height the total is panelHeight.
        final int panelY = titleY + (2 * ShopScreen.rowHeight + 5);
        GameResources.drawPanel(graphics, 0, panelY, GameResources.screenWidth, 80, 16704256, 16742912, 30, 30, true);
        GameLevel.panelSprite.paint(graphics);
        final int halfSpacing = this.spacing / 2;
        final int itemAreaY = panelY + halfSpacing;
        // Arrows sit 1 pixel in from the right edge: the up arrow at the top of the item area, the
        // down arrow ending 1 pixel above 70 + 2 * halfSpacing below it.
        this.upArrow.setPosition(this.width - this.upArrow.getWidth() - 1, itemAreaY + 1);
        this.downArrow.setPosition(this.width - this.downArrow.getWidth() - 1, itemAreaY + 70 + halfSpacing * 2 - this.downArrow.getHeight() - 1);
        this.upArrow.paint(graphics);
        this.downArrow.paint(graphics);
        // Keeps the row inside the 81-pixel item area.
        graphics.setClip(0, itemAreaY, this.width, 81);
        final int rowY = itemAreaY + halfSpacing;
        graphics.setColor(TextRenderer.highlightColor);
        // With halfSpacing 2 the highlight is 74 pixels tall around the 70-pixel row, from x 2 to
        // just left of the arrow column.
        graphics.fillRect(2, rowY - halfSpacing, this.width - 7 - this.upArrow.getWidth(), this.rows[this.selectedIndex].height + (halfSpacing << 1));
        // setColor uses only the low 24 bits, which are zero here, so the outline is black.
        graphics.setColor(-16777216);
        graphics.drawRect(2, rowY - halfSpacing, this.width - 7 - this.upArrow.getWidth(), this.rows[this.selectedIndex].height + (halfSpacing << 1));
        this.rows[this.selectedIndex].paint(graphics, 0, rowY);
        // The bar is half the arrow width, centered under the arrows, running from the up arrow's
        // bottom to 1 pixel above the down arrow.
        this.barX = this.upArrow.getX() + this.upArrow.getWidth() / 4;
        this.barTop = this.upArrow.getY() + this.upArrow.getHeight();
        this.barBottom = this.downArrow.getY() - 1;
        this.barWidth = this.upArrow.getWidth() / 2;
        // The thumb is a fifth of the track and moves over the rest in proportion to scrollTarget
        // / (itemCount - 1); e.g. a 50-pixel track gives a 10-pixel thumb, and with 8 items row 7
        // puts it 40 pixels down, at the bottom.
        this.thumbHeight = (this.barBottom - this.barTop) / 5;
        this.thumbOffset = (this.barBottom - this.barTop - this.thumbHeight) * this.scrollTarget / (this.itemCount - 1);
        this.thumbY = this.barTop + this.thumbOffset;
        graphics.setColor(15790080);
        // The track line is dotted; the stroke goes back to solid before the thumb is filled.
        graphics.setStrokeStyle(Graphics.DOTTED);
        graphics.drawLine(this.barX + this.barWidth / 2, this.barTop, this.barX + this.barWidth / 2, this.barBottom);
        graphics.setStrokeStyle(Graphics.SOLID);
        graphics.fillRect(this.barX, this.thumbY, this.barWidth, this.thumbHeight);
        graphics.setColor(-16777216);
        graphics.drawRect(this.barX, this.thumbY, this.barWidth, this.thumbHeight);
        // Clip is reset so the message box and the soft-key buttons below the item area are drawn.
        graphics.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
        if (this.showMessage) {
            drawMessage(graphics, this.messageLines);
        }
        // Buttons are centered vertically within the bottom panel sprite.
        final int buttonY = GameResources.screenHeight - GameLevel.panelSprite.getHeight() + (GameLevel.panelSprite.getHeight() - GameResources.buttonSprite.getHeight()) / 2;
        // The left button, frame 0, is drawn in every state.
        GameResources.buttonSprite.setFrame(0);
        GameResources.buttonSprite.setPosition(1, buttonY);
        GameResources.buttonSprite.paint(graphics);
        // The right button uses frame 1 for dialog type 1 and frame 2 for types 2 and 3 or when no
        // message shows; with a message of any other type it is not drawn.
        if (this.showMessage) {
            switch (this.dialogType) {
                case 1: {
                    GameResources.buttonSprite.setPosition(GameResources.screenWidth - 1 - GameResources.buttonSprite.getWidth(), buttonY);
                    GameResources.buttonSprite.setFrame(1);
                    GameResources.buttonSprite.paint(graphics);
                    break;
                }
                case 2:
                case 3: {
                    GameResources.buttonSprite.setPosition(GameResources.screenWidth - 1 - GameResources.buttonSprite.getWidth(), buttonY);
                    GameResources.buttonSprite.setFrame(2);
                    GameResources.buttonSprite.paint(graphics);
                    break;
                }
            }
        }
        else {
            GameResources.buttonSprite.setFrame(2);
            GameResources.buttonSprite.setPosition(GameResources.screenWidth - 1 - GameResources.buttonSprite.getWidth(), buttonY);
            GameResources.buttonSprite.paint(graphics);
        }
    }
    
    /**
     * Draws a panel a third of the screen tall, centered vertically, with each line centered on
     * the screen's middle x. With 2 lines the first starts at boxY + (boxHeight - 2 * rowHeight) /
     * 2 and the next rowHeight + 2 lower.
     */
    public static void drawMessage(final Graphics graphics, final String[] lines) {
        final int boxHeight = GameResources.screenHeight / 3;
        final int boxY = GameResources.screenHeight - boxHeight >> 1;
        GameResources.drawPanel(graphics, 0, boxY, GameResources.screenWidth, boxHeight, 16704256, 16742912, 10, 10, true);
        int y = boxY + (boxHeight - lines.length * ShopScreen.rowHeight) / 2;
        int row = 0;
        while (row < lines.length) {
            GameLevel.drawText(graphics, lines[row], GameResources.screenWidth >> 1, y, GameLevel.fontSprite, 1, -1);
            ++row;
            y += ShopScreen.rowHeight + 2;
        }
    }
    
    static {
        // Runs when the class is first used, so GameLevel.fontSprite must already be loaded; the
        // constructor's panelHeight depends on rowHeight set here.
        ShopScreen.rowHeight = GameLevel.fontSprite.getHeight() - 4;
        ShopScreen.charWidth = GameLevel.fontSprite.getWidth() - 1;
    }
}

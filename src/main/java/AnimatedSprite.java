/*
 * Cuts a sprite sheet into equal frames and draws one chosen frame at the sprite's position with
 * one of eight flip or rotate codes. It also keeps a collision rectangle that follows the same
 * transform. The constructor splits the sheet through initFrames, then applyTransform derives the
 * transformed box and size from the untransformed anchor rectangle. setFrame picks a position in
 * frameSequence, which paint resolves to a sheet cell. setCollisionRect replaces the anchor
 * rectangle and reapplies the current transform, and collidesWith compares the transformed boxes
 * of two visible sprites.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite extends Bounds {
    private ImageCache sheet;
    private int frameCount;
    /**
     * Top-left pixel of each sheet cell, indexed by frame number in row-major order.
     */
    private int[] frameXs;
    private int[] frameYs;
    private int frameWidth;
    private int frameHeight;
    /**
     * Maps a sequence position to a frame number; initFrames fills it as 0, 1, 2 and so on, and
     * setFrame checks against its current length.
     */
    int[] frameSequence;
    private int sequenceIndex;

    /**
     * Collision rectangle in untransformed frame coordinates; the box fields are derived from it.
     */
    private int anchorX;
    private int anchorY;
    private int anchorWidth;
    private int anchorHeight;
    /**
     * Flip or rotate code from 0 to 7. Box fields, width and height are recomputed only in
     * applyTransform, so writing this field directly leaves them as they were.
     */
    int transform;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;

    public AnimatedSprite(ImageCache image, int frameWidth, int frameHeight) {
        super(frameWidth, frameHeight);
        // Frames must tile the sheet exactly: a 64 by 32 image accepts 16 by 16 frames but rejects
        // 24 by 16, since 64 % 24 is 16.
        if (frameWidth < 1 || frameHeight < 1 || image.getWidth() % frameWidth != 0 || image.getHeight() % frameHeight != 0) {
            throw new IllegalArgumentException(new StringBuffer().append("Sprite ").append(image.name).append(" (iw:").append(image.getWidth()).append(",ih:").append(image.getHeight()).append(", frameSize:").append(frameWidth).append(",").append(frameHeight).append(")").toString());
        }
        // Must run first because applyTransform reads frameWidth and frameHeight.
        initFrames(image, frameWidth, frameHeight, false);
        this.anchorY = 0;
        this.anchorX = 0;
        this.anchorHeight = this.height;
        this.anchorWidth = this.width;
        // The transform field still holds its default 0, so the position does not move and the box
        // copies the anchor rectangle just set.
        applyTransform(0);
    }

    /**
     * The index is a sequence position, not a frame number; paint looks up the sheet cell through
     * it.
     */
    public final void setFrame(int sequenceIndex) {
        if (sequenceIndex < 0 || sequenceIndex >= this.frameSequence.length) {
            throw new IndexOutOfBoundsException(new StringBuffer().append("setFrame frameSequence.length: ").append(this.frameSequence.length).append(", sequenceIndex: ").append(sequenceIndex).append(", ").append(this.sheet.name).toString());
        }
        this.sequenceIndex = sequenceIndex;
    }

    public final int getFrame() {
        return this.sequenceIndex;
    }

    public final void paint(Graphics g) {
        if (g == null) {
            throw new NullPointerException();
        }
        // The cell's top-left corner goes to x and y, with the current transform passed along;
        // hidden sprites draw nothing.
        if (this.visible) {
            this.sheet.drawRegion(g, this.frameXs[this.frameSequence[this.sequenceIndex]], this.frameYs[this.frameSequence[this.sequenceIndex]], this.frameWidth, this.frameHeight, this.transform, this.x, this.y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void setCollisionRect(int boxX, int boxY, int boxWidth, int boxHeight) {
        // Zero width or height is accepted; only negative sizes throw.
        if (boxWidth < 0 || boxHeight < 0) {
            throw new IllegalArgumentException();
        }
        this.anchorX = boxX;
        this.anchorY = boxY;
        this.anchorWidth = boxWidth;
        this.anchorHeight = boxHeight;
        // Old and new codes are equal here, so only the box is rebuilt and the position does not
        // shift.
        applyTransform(this.transform);
    }

    /**
     * Either sprite hidden gives false; otherwise each box is offset by its sprite's position.
     */
    public final boolean collidesWith(AnimatedSprite other, boolean pixelPerfect) {
        if (other.visible && this.visible) {
            int otherLeft = other.x + other.boxX;
            int otherTop = other.y + other.boxY;
            int otherRight = otherLeft + other.boxWidth;
            int otherBottom = otherTop + other.boxHeight;

            int thisLeft = this.x + this.boxX;
            int thisTop = this.y + this.boxY;
            int thisRight = thisLeft + this.boxWidth;
            int thisBottom = thisTop + this.boxHeight;

            // Strict comparisons make touching edges miss: a box spanning 0 to 10 against one
            // starting at 10 gives thisRight 10 > otherLeft 10, which is false.
            boolean collides = thisLeft < otherRight && thisTop < otherBottom && thisRight > otherLeft && thisBottom > otherTop;
            return collides;
        }
        return false;
    }

    /**
     * Example: a 64 by 32 sheet with 16 by 16 frames gives 4 columns, 2 rows and 8 frames, and
     * frame 5 sits at x 16, y 16.
     */
    private void initFrames(ImageCache image, int frameWidth, int frameHeight, boolean useOffsets) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        int columns = imageWidth / frameWidth;
        int rows = imageHeight / frameHeight;

        this.sheet = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.frameCount = columns * rows;
        this.frameXs = new int[this.frameCount];
        this.frameYs = new int[this.frameCount];
        this.sequenceIndex = 0;
        this.frameSequence = new int[this.frameCount];

        int frameIndex = 0;
        for (int y = 0; y < imageHeight; y += frameHeight) {
            for (int x = 0; x < imageWidth; x += frameWidth) {
                this.frameXs[frameIndex] = x;
                this.frameYs[frameIndex] = y;
                this.frameSequence[frameIndex] = frameIndex;
                frameIndex++;
            }
        }
    }

    /**
     * Moves the sprite so frame pixel (0,0) keeps its screen spot, then rebuilds the box. An
     * invalid code throws from mapX before x, y or any box field changes.
     */
    private void applyTransform(int transform) {
        // Example: from code 0 to 2 with frameWidth 16, x changes by 0 - 15; code 2 draws pixel
        // (0,0) 15 columns in, so it stays at the old x.
        this.x += mapX(0, 0, this.transform) - mapX(0, 0, transform);
        this.y += mapY(0, 0, this.transform) - mapY(0, 0, transform);

        // Code 1 flips the box vertically, 2 horizontally and 3 both.
        switch (transform) {
            case 0:
                this.boxX = this.anchorX;
                this.boxY = this.anchorY;
                this.boxWidth = this.anchorWidth;
                this.boxHeight = this.anchorHeight;
                this.width = this.frameWidth;
                this.height = this.frameHeight;
                break;
            case 1:
                this.boxX = this.anchorX;
                this.boxY = this.frameHeight - (this.anchorY + this.anchorHeight);
                this.boxWidth = this.anchorWidth;
                this.boxHeight = this.anchorHeight;
                this.width = this.frameWidth;
                this.height = this.frameHeight;
                break;
            case 2:
                // Example: frameWidth 16, anchorX 2 and anchorWidth 4 give boxX 16 - 6 = 10,
                // mirroring columns 2 to 5 onto 13 to 10.
                this.boxX = this.frameWidth - (this.anchorX + this.anchorWidth);
                this.boxY = this.anchorY;
                this.boxWidth = this.anchorWidth;
                this.boxHeight = this.anchorHeight;
                this.width = this.frameWidth;
                this.height = this.frameHeight;
                break;
            case 3:
                this.boxX = this.frameWidth - (this.anchorX + this.anchorWidth);
                this.boxY = this.frameHeight - (this.anchorY + this.anchorHeight);
                this.boxWidth = this.anchorWidth;
                this.boxHeight = this.anchorHeight;
                this.width = this.frameWidth;
                this.height = this.frameHeight;
                break;
            case 4:
                // Codes 4 to 7 swap the anchor's x and y extents and swap width and height, with
                // flips measured against the swapped frame size.
                this.boxX = this.anchorY;
                this.boxY = this.anchorX;
                this.boxWidth = this.anchorHeight;
                this.boxHeight = this.anchorWidth;
                this.width = this.frameHeight;
                this.height = this.frameWidth;
                break;
            case 5:
                this.boxX = this.frameHeight - (this.anchorY + this.anchorHeight);
                this.boxY = this.anchorX;
                this.boxWidth = this.anchorHeight;
                this.boxHeight = this.anchorWidth;
                this.width = this.frameHeight;
                this.height = this.frameWidth;
                break;
            case 6:
                this.boxX = this.anchorY;
                this.boxY = this.frameWidth - (this.anchorX + this.anchorWidth);
                this.boxWidth = this.anchorHeight;
                this.boxHeight = this.anchorWidth;
                this.width = this.frameHeight;
                this.height = this.frameWidth;
                break;
            case 7:
                this.boxX = this.frameHeight - (this.anchorY + this.anchorHeight);
                this.boxY = this.frameWidth - (this.anchorX + this.anchorWidth);
                this.boxWidth = this.anchorHeight;
                this.boxHeight = this.anchorWidth;
                this.width = this.frameHeight;
                this.height = this.frameWidth;
                break;
            default:
                throw new IllegalArgumentException();
        }
        // Stored last, so the next call's shift measures from this code.
        this.transform = transform;
    }

    /**
     * Returns the drawn column of frame pixel (indexX, indexY); codes 0 and 1 keep indexX.
     * Example: code 5 with frameHeight 16 maps (3, 5) to 16 - 5 - 1 = 10.
     */
    final int mapX(int indexX, int indexY, int transform) {
        switch(transform) {
            case 2:
            case 3:
                indexX = this.frameWidth - indexX - 1;
                break;
            case 4:
                indexX = indexY;
                break;
            case 6:
                indexX = indexY;
                break;
            case 5:
                indexX = this.frameHeight - indexY - 1;
                break;
            case 7:
                indexX = this.frameHeight - indexY - 1;
                break;
            default:
                if (transform < 0 || transform >= 8)
                    throw new IllegalArgumentException();
                break;
        }
        return indexX;
    }

    /**
     * Row counterpart of mapX; codes 0 and 2 keep indexY, and codes outside 0 to 7 throw.
     */
    final int mapY(int indexX, int indexY, int transform) {
        switch (transform) {
            case 0:
                break;
            case 1:
                indexY = this.frameHeight - indexY - 1;
                break;
            case 2:
                break;
            case 3:
                indexY = this.frameHeight - indexY - 1;
                break;
            case 4:
                indexY = indexX;
                break;
            case 5:
                indexY = indexX;
                break;
            case 6:
                indexY = this.frameWidth - indexX - 1;
                break;
            case 7:
                indexY = this.frameWidth - indexX - 1;
                break;
            default:
                if (transform <= 0 || transform >= 8)
                    throw new IllegalArgumentException();
                break;
        }
        return indexY;
    }
}

/*
 * Moves and draws one map actor whose numeric kind selects its sprite sheet, its timings and which
 * animate method update() runs each tick. Each kind-specific animate method compares game.now with
 * the last step, flip or beat time. It then steps the actor along an isometric diagonal, flips its
 * heading, counts down a pause or counts down a blinking "?". Drawing turns posX/posY into screen
 * coordinates by subtracting the camera and intersects that box with the game's dirty rectangle to
 * set the clip. It then draws the whole sprite sheet shifted so that only the current frame column
 * shows. The static tables, sprites and anchor are shared by every instance, and loadSprite must
 * fill sprites[kind] before startIdle, startWalk or any draw, because syncFrameSize reads that
 * image's height. The static anchor is placed by restartJump, shifted by moveAnchor and drawn by
 * drawMarkerFrame.
 */
package pelvivel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An actor on the map. The {@link #kind} field decides which sprite and
 * behaviour is used.
 */
public final class Creature {

    /**
     * Sheet image per kind, filled by loadSprite from the game's image cache; the same Image can
     * back several kinds.
     */
    static Image[] sprites = new Image[5];
    static long[] frameDurations = new long[5]; // ms per walk frame, per creature kind
    static long[] flipDurations = new long[5]; // ms between direction flips while in state 1, per creature kind
    /**
     * Entry i is the left x of column i and entry i+1 its right edge, so width is the difference:
     * kind 0, column 1 spans 12 to 22 and is 10 pixels wide.
     */
    static int[][] frameOffsetTable = {
        {0, 12, 22, 36, 48, 60, 77, 94, 106, 118, 132, 142, 154},
        {0, 12, 22, 39, 51, 63, 82, 101, 113, 125, 142, 152, 164},
        {0, 15, 31, 53, 74, 91, 110, 130, 150},
        {},
        {0, 17, 33, 49, 66, 83, 100, 115, 132}
    }; // animation frame x-offsets in the sprite sheet (per kind, per animation frame)
    /**
     * Maps a walk step to a column inside one direction block: kind 0 steps 0,1,2,3 show columns
     * 0,1,2,1, giving a back-and-forth walk cycle.
     */
    static int[][] frameSequence = {
        {0, 1, 2, 1},
        {0, 1, 2, 1},
        {0, 1},
        {},
        {0, 1}
    }; // frame column for each walk animation step (per kind)
    static int[] framesPerKind = {4, 4, 2, -1, 2}; // number of walk steps per creature kind (-1 for kind 3, which has none)
    /**
     * Direction blocks are laid out 0, 3, 2, 1 from the left, so direction 1 of kind 0 starts at
     * column 3*3=9 and its step 1 uses column 10 (x 142, width 12).
     */
    static int[] variantStride = {3, 3, 2, -1, 2}; // frames per direction block in the sprite sheet, per kind

    /**
     * Sets every default. kind stays 0 and the grid cell stays 0,0 until goRecall or initAt assign
     * them.
     */
    Creature(GameCanvas game) {
        this.pauseFrames = 3; // pause beats before walking resumes
        this.pauseCountdown = this.pauseFrames; // counts down while paused; walking resumes when it reaches 0
        this.pauseDuration = 300L; // ms per pause beat
        this.blinkPeriod = 5; // number of "?" blinks before the creature resumes
        this.blinkCounter = this.blinkPeriod; // counts down during the "?" state
        this.blinkInterval = 300L; // ms between "?" blinks
        this.needsRedraw = true;
        this.initialFrames = new int[]{2, 2, 0, 0, 0}; // starting walk step per kind
        this.kind = 0;
        this.pendingAction = -1;
        this.frameNumber = 0;
        this.animIndex = 0;
        this.baseSpeed = 4;
        this.baseWidth = 3;
        this.baseHeight = 2;
        this.skipNextCheck = false; // while set, turn tiles are ignored until the creature leaves them
        this.cycleLength = 7; // direction flips per cycle in animateWalk
        this.animCounter = this.cycleLength; // counts flips down to zero, then restarts from cycleLength
        this.repeatLimit = 3; // loop-frame hits before the anchor is recomputed
        this.repeatCount = 0; // loop-frame hits counted so far
        this.loopFrame = new int[]{2, 0, 0, 2}; // walk step per direction that counts towards repeatLimit

        this.game = game;
        this.gridX = 0;
        this.gridY = 0;
    }

    /**
     * Same defaults as the other constructor with the given kind, but gridX/gridY are left at
     * their Java default of 0 rather than set explicitly.
     */
    Creature(GameCanvas game, int kind) {
        this.pauseFrames = 3; // pause beats before walking resumes
        this.pauseCountdown = this.pauseFrames; // counts down while paused; walking resumes when it reaches 0
        this.pauseDuration = 300L; // ms per pause beat
        this.blinkPeriod = 5; // number of "?" blinks before the creature resumes
        this.blinkCounter = this.blinkPeriod; // counts down during the "?" state
        this.blinkInterval = 300L; // ms between "?" blinks
        this.needsRedraw = true;
        this.initialFrames = new int[]{2, 2, 0, 0, 0}; // starting walk step per kind
        this.kind = 0;
        this.pendingAction = -1;
        this.frameNumber = 0;
        this.animIndex = 0;
        this.baseSpeed = 4;
        this.baseWidth = 3;
        this.baseHeight = 2;
        this.skipNextCheck = false; // while set, turn tiles are ignored until the creature leaves them
        this.cycleLength = 7; // direction flips per cycle in animateWalk
        this.animCounter = this.cycleLength; // counts flips down to zero, then restarts from cycleLength
        this.repeatLimit = 3; // loop-frame hits before the anchor is recomputed
        this.repeatCount = 0; // loop-frame hits counted so far
        this.loopFrame = new int[]{2, 0, 0, 2}; // walk step per direction that counts towards repeatLimit

        this.game = game;
        this.kind = kind;
    }

    /**
     * One pause beat: game.ready alternates on each beat, so with pauseFrames 3 it toggles three
     * times before animateCheckpoint resumes stepping; lastMoveTime restarts the 300 ms wait.
     */
    final void pauseAction() {
        this.game.ready = !this.game.ready;
        this.pauseCountdown--;
        this.lastMoveTime = this.game.now;
    }

    /**
     * Kind 3 has no walk frames (its table rows are empty) and is drawn entirely by drawSpinFrame.
     */
    final void drawWalkFrame(Graphics g) {
        if (this.kind == 3) {
            drawSpinFrame(g);
            return;
        }
        // Skips drawing when the sprite box does not overlap the dirty rectangle; touching edges
        // still count as overlap.
        if (!isOnCanvas()) {
            return;
        }
        this.clipLeft = Math.max(getDrawLeft(), this.game.dirtyLeft);
        this.clipRight = Math.min(getDrawRight(), this.game.dirtyRight);
        this.clipTop = Math.max(getDrawTop(), this.game.dirtyTop);
        this.clipBottom = Math.min(getDrawBottom(), this.game.dirtyBottom);
        // This clip covers the full box including the "?" area, so the text draws inside it;
        // drawImageClipped then sets its own narrower clip for the sprite.
        g.setClip(this.clipLeft, this.clipTop, this.clipRight - this.clipLeft, this.clipBottom - this.clipTop);
        if (this.state == 3) {
            // The "?" shows on odd counts only, so counting down from 5 it is visible at 5, 3 and
            // 1 and hidden at 4 and 2, which makes it blink.
            if (this.blinkCounter % 2 == 1) {
                g.setColor(0x000000);
                // A black copy one pixel left and one down is drawn under the white one as a
                // shadow; anchor 17 is HCENTER|TOP, centring the text on posX.
                g.drawString("?", (this.posX - this.game.cameraX) - 1, getDrawTop() + 1, 17);
                g.setColor(0xffffff);
                g.drawString("?", this.posX - this.game.cameraX, getDrawTop(), 17);
            }
            // The sprite is pushed down by one font height because getAnchorTop raised the box top
            // by that much in state 3.
            drawImageClipped(g, sprites[this.kind], getWalkFrameX(), getDrawTop() + this.game.largeFont.getHeight(), this.spriteHeight);
            return;
        }
        if (this.state == 0) {
            drawImageClipped(g, sprites[this.kind], getWalkFrameX(), getDrawTop(), this.spriteHeight);
        } else if (this.state == 1 || this.state == 2) {
            // States 1 and 2 both show the fixed idle column for the current heading.
            drawImageClipped(g, sprites[this.kind], getIdleFrameX(), getDrawTop(), this.spriteHeight);
        }
    }

    /**
     * Draws image 27 at the shared static anchor, clipped to the dirty rectangle, independent of
     * this creature's own position.
     */
    final void drawMarkerFrame(Graphics g) {
        this.clipLeft = Math.max(getScreenLeft(), this.game.dirtyLeft);
        this.clipRight = Math.min(getScreenRight(), this.game.dirtyRight);
        this.clipTop = Math.max(getScreenTop(), this.game.dirtyTop);
        this.clipBottom = Math.min(getScreenBottom(), this.game.dirtyBottom);
        g.setClip(this.clipLeft, this.clipTop, this.clipRight - this.clipLeft, this.clipBottom - this.clipTop);
        g.drawImage(this.game.images[27], getScreenLeft(), getScreenTop(), 20);
    }

    final void drawSpinFrame(Graphics g) {
        // On even fade ticks the plain shadow replaces the full drawing, so the two alternate
        // while fading; once finished, only the shadow is drawn.
        if (this.game.finished || (this.game.fading && this.game.fadeCounter % 2 == 0)) {
            drawShadowFrame(g);
            return;
        }
        if (this.game.flashing) {
            return;
        }

        // Drawing order sets layering: for headings 2 and 1 the elevator image goes under the slot
        // sprites, for 0 and 3 it is drawn after them, on top.
        if (this.game.carrying && (this.direction == 2 || this.direction == 1)) {
            drawElevatorFrame(g);
        }

        // Each collected slot draws its current tile image, centred on posX by subtracting half
        // its width and lifted by the slot image height plus a per-frame offset from frameTable.
        for (int i = 0; i < this.game.slotCount; i++) {
            if (this.game.collected[i]) {
                int direction = this.game.animTable[i][this.game.frameIndex];
                this.playerDirection = this.game.player.direction;
                this.halfWidth = this.game.map.tileHeightAt(this.playerDirection, direction, i) >> 1;
                this.drawX = (this.posX - this.game.cameraX) + this.game.map.zeroOffset(this.direction, i, direction) - this.halfWidth;
                this.drawY = (this.posY - this.game.cameraOffsetY) - this.game.imageHeight(22 + i) - this.game.frameTable[i][this.game.adjustY(direction)];
                this.clipHeight = this.game.imageHeight(22 + i);
                this.drawFrame = this.game.map.tileImageAt(this.playerDirection, direction, i);
                this.game.map.drawCellSprite(g, i, this.drawFrame, this.drawX, this.drawY, 2 * this.halfWidth, this.clipHeight);
            }
        }

        if (this.game.carrying && (this.direction == 0 || this.direction == 3)) {
            drawElevatorFrame(g);
        }
    }

    /**
     * Draws the sheet with its left edge at getDrawLeft() - srcX, so column srcX lands exactly on
     * the creature box; the clip width this.width hides the neighbouring columns.
     */
    final void drawImageClipped(Graphics g, Image image, int srcX, int y, int spriteH) {
        this.clipLeft = Math.max(getDrawLeft(), this.game.dirtyLeft);
        // Right edge uses the current frame width, so syncFrameSize must have run for the current
        // state and heading.
        this.clipRight = Math.min(getDrawLeft() + this.width, this.game.dirtyRight);
        this.clipTop = Math.max(y, this.game.dirtyTop);
        this.clipBottom = Math.min(y + spriteH, this.game.dirtyBottom);
        g.setClip(this.clipLeft, this.clipTop, this.clipRight - this.clipLeft, this.clipBottom - this.clipTop);
        // Anchor 20 is TOP|LEFT.
        g.drawImage(image, getDrawLeft() - srcX, y, 20);
    }

    /**
     * The visible window is half the width of image 28 (2 * width/4), and the image is shifted
     * left by levelOffsets[0] for headings 0 and 2 or levelOffsets[1] for 1 and 3.
     */
    final void drawElevatorFrame(Graphics g) {
        this.halfWidth = this.game.imageWidth(28) >> 2;
        this.clipHeight = this.game.imageHeight(28);
        this.drawX = this.game.cameraPixelX - this.game.cameraX;
        this.drawY = this.game.cameraPixelY - this.game.cameraOffsetY;
        if ((this.direction == 0) || (this.direction == 2)) {
            this.animIndex = 0;
        } else {
            this.animIndex = 1;
        }
        this.clipLeft = Math.max(this.drawX, this.game.dirtyLeft);
        this.clipRight = Math.min(this.drawX + 2 * this.halfWidth, this.game.dirtyRight);
        this.clipTop = Math.max(this.drawY, this.game.dirtyTop);
        this.clipBottom = Math.min(this.drawY + this.clipHeight, this.game.dirtyBottom);
        g.setClip(this.clipLeft, this.clipTop, this.clipRight - this.clipLeft, this.clipBottom - this.clipTop);
        g.drawImage(this.game.images[28], this.drawX - this.game.levelOffsets[this.animIndex], this.drawY, 20);
    }

    /**
     * Clip is reset to the whole screen. With anchor 17 (HCENTER|TOP) and y lifted by the image
     * height, the shadow's bottom edge sits on posY, centred on posX.
     */
    final void drawShadowFrame(Graphics g) {
        g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
        int x = this.posX - this.game.cameraX;
        int y = (this.posY - this.game.imageHeight(19)) - this.game.cameraOffsetY;
        g.drawImage(this.game.images[19], x, y, 17);
    }

    /**
     * Applies a queued action and always clears it to -1. Codes 0, 3, 4 and 1 lead to pause,
     * stepping, flipping and blinking; any other code is simply dropped.
     */
    final void finishTransition() {
        if (this.pendingAction == 0) {
            goIdle();
        } else if (this.pendingAction == 3) {
            startIdle(this.direction);
        } else if (this.pendingAction == 4) {
            startWalk(this.direction);
        } else if ((this.pendingAction == 1) && (this.kind != 4 || this.state == 1)) {
            goBlink();
        }
        this.pendingAction = -1;
    }

    /**
     * Keeps the requested heading unless a wall blocks it or it would reverse the current heading;
     * otherwise it tries the two perpendicular headings in a fixed order and returns -2 if both
     * fail. Example: heading 0 and request 2 (its reverse) tries 3, then 1.
     */
    final int getSecondaryDirection(int availableDirection) {
        int result = availableDirection;
        if (isWallInDirection(availableDirection) || availableDirection == getOppositeDirection(this.direction)) {
            switch (availableDirection) {
                case 0:
                    if (!isWallInDirection(1) && getOppositeDirection(this.direction) != 1) {
                        result = 1;
                        break;
                    } else if (!isWallInDirection(3) && getOppositeDirection(this.direction) != 3) {
                        result = 3;
                        break;
                    } else {
                        result = -2;
                        break;
                    }
                case 1:
                    if (!isWallInDirection(2) && getOppositeDirection(this.direction) != 2) {
                        result = 2;
                        break;
                    } else if (!isWallInDirection(0) && getOppositeDirection(this.direction) != 0) {
                        result = 0;
                        break;
                    } else {
                        result = -2;
                        break;
                    }
                case 2:
                    if (!isWallInDirection(3) && getOppositeDirection(this.direction) != 3) {
                        result = 3;
                        break;
                    } else if (!isWallInDirection(1) && getOppositeDirection(this.direction) != 1) {
                        result = 1;
                        break;
                    } else {
                        result = -2;
                        break;
                    }
                case 3:
                    if (!isWallInDirection(0) && getOppositeDirection(this.direction) != 0) {
                        result = 0;
                        break;
                    } else if (!isWallInDirection(2) && getOppositeDirection(this.direction) != 2) {
                        result = 2;
                        break;
                    } else {
                        result = -2;
                        break;
                    }
            }
        }
        return result;
    }

    /**
     * The getScreen* methods give the screen box of image 27 at the shared anchor, used by
     * drawMarkerFrame for its clip.
     */
    final int getScreenBottom() {
        return anchorY + this.game.imageHeight(27) - this.game.cameraOffsetY;
    }

    final int getScreenLeft() {
        return anchorX - this.game.cameraX;
    }

    final int getScreenRight() {
        return anchorX + this.game.imageWidth(27) - this.game.cameraX;
    }

    final int getScreenTop() {
        return anchorY - this.game.cameraOffsetY;
    }

    /**
     * posX is treated as the horizontal centre, so this returns the box's left edge in world
     * space: posX 50 with width 10 gives 45.
     */
    final int getWorldCenterX() {
        return this.posX - (this.width >> 1);
    }

    /**
     * Horizontal probe step used by isWallInDirection and checkTurnTile: 3 pixels, doubled to 6
     * for kind 4.
     */
    final int getMoveStep() {
        int step = this.baseWidth;
        if (this.kind == 4) {
            step *= 2;
        }
        return step;
    }

    /**
     * Vertical probe step: 2 pixels, doubled to 4 for kind 4.
     */
    final int getMoveStepY() {
        int step = this.baseHeight;
        if (this.kind == 4) {
            step *= 2;
        }
        return step;
    }

    /**
     * Headings are isometric diagonals: 0 and 3 move right, 1 and 2 move left. Any other heading
     * gives sign 0 and returns posX unchanged.
     */
    final int getTargetWorldX(int direction, int amount) {
        int sign = 0;
        switch (direction) {
            case 0: sign = 1; break;
            case 1: sign = -1; break;
            case 2: sign = -1; break;
            case 3: sign = 1; break;
        }
        return this.posX + sign * amount;
    }

    /**
     * Headings 0 and 1 move up the screen and 2 and 3 move down, so heading 0 is up-right and 2 is
     * down-left.
     */
    final int getTargetWorldY(int direction, int amount) {
        int sign = 0;
        switch (direction) {
            case 0: sign = -1; break;
            case 1: sign = -1; break;
            case 2: sign = 1; break;
            case 3: sign = 1; break;
        }
        return this.posY + sign * amount;
    }

    /**
     * Pairs 0 with 2 and 1 with 3; anything else gives -1, which never equals a real heading.
     */
    final int getOppositeDirection(int direction) {
        switch (direction) {
            case 0: return 2;
            case 1: return 3;
            case 2: return 0;
            case 3: return 1;
            default: return -1;
        }
    }

    /**
     * In state 3 the box grows upward by one font height to hold the "?", so the bottom stays at
     * the screen position of posY.
     */
    final int getDrawBottom() {
        if (this.state == 3) {
            return getDrawTop() + this.spriteHeight + this.game.largeFont.getHeight();
        }
        return getDrawTop() + this.spriteHeight;
    }

    final int getDrawLeft() {
        return getWorldCenterX() - this.game.cameraX;
    }

    final int getDrawRight() {
        return getDrawLeft() + this.width;
    }

    final int getDrawTop() {
        return getAnchorTop() - this.game.cameraOffsetY;
    }

    /**
     * Same values as getMoveStep and getMoveStepY; moveToDirection uses these as the actual step
     * size.
     */
    final int getCollisionWidth() {
        int w = this.baseWidth;
        if (this.kind == 4) {
            w *= 2;
        }
        return w;
    }

    final int getCollisionHeight() {
        int h = this.baseHeight;
        if (this.kind == 4) {
            h *= 2;
        }
        return h;
    }

    /**
     * posY is the feet line: the sprite extends upward from it, plus the font height while
     * blinking.
     */
    final int getAnchorTop() {
        if (this.state == 3) {
            return this.posY - this.spriteHeight - this.game.largeFont.getHeight();
        }
        return this.posY - this.spriteHeight;
    }

    /**
     * Writes frameNumber and animIndex as side effects; a step count past this kind's cycle is
     * read as step 0. Kind 3 must not reach here, since its rows are empty and framesPerKind is
     * -1.
     */
    final int getWalkFrameX() {
        this.frameNumber = this.frameCounters[this.direction];
        if (this.frameNumber >= framesPerKind[this.kind]) {
            this.frameNumber = 0;
        }
        this.animIndex = frameSequence[this.kind][this.frameNumber];
        if (this.direction == 3) {
            this.animIndex += variantStride[this.kind];
        } else if (this.direction == 2) {
            this.animIndex += 2 * variantStride[this.kind];
        } else if (this.direction == 1) {
            this.animIndex += 3 * variantStride[this.kind];
        }
        return frameOffsetTable[this.kind][this.animIndex];
    }

    /**
     * Same column lookup as getWalkFrameX, returning the gap to the next offset: kind 0, heading
     * 3, step 2 gives column 5, width 77 - 60 = 17.
     */
    final int getWalkFrameWidth() {
        this.frameNumber = this.frameCounters[this.direction];
        if (this.frameNumber >= framesPerKind[this.kind]) {
            this.frameNumber = 0;
        }
        this.animIndex = frameSequence[this.kind][this.frameNumber];
        if (this.direction == 3) {
            this.animIndex += variantStride[this.kind];
        } else if (this.direction == 2) {
            this.animIndex += 2 * variantStride[this.kind];
        } else if (this.direction == 1) {
            this.animIndex += 3 * variantStride[this.kind];
        }
        return frameOffsetTable[this.kind][this.animIndex + 1] - frameOffsetTable[this.kind][this.animIndex];
    }

    /**
     * The idle pose always uses walk step 1's column in the current heading's block, ignoring
     * frameCounters.
     */
    final int getIdleFrameX() {
        this.animIndex = frameSequence[this.kind][1];
        if (this.direction == 3) {
            this.animIndex += variantStride[this.kind];
        } else if (this.direction == 2) {
            this.animIndex += 2 * variantStride[this.kind];
        } else if (this.direction == 1) {
            this.animIndex += 3 * variantStride[this.kind];
        }
        return frameOffsetTable[this.kind][this.animIndex];
    }

    /**
     * Width of the idle column, the offset difference in the same way as getWalkFrameWidth.
     */
    final int getIdleFrameWidth() {
        this.animIndex = frameSequence[this.kind][1];
        if (this.direction == 3) {
            this.animIndex += variantStride[this.kind];
        } else if (this.direction == 2) {
            this.animIndex += 2 * variantStride[this.kind];
        } else if (this.direction == 1) {
            this.animIndex += 3 * variantStride[this.kind];
        }
        return frameOffsetTable[this.kind][this.animIndex + 1] - frameOffsetTable[this.kind][this.animIndex];
    }

    final boolean isOnCanvas() {
        if (getDrawLeft() > this.game.dirtyRight) {
            return false;
        }
        if (getDrawRight() < this.game.dirtyLeft) {
            return false;
        }
        if (getDrawTop() > this.game.dirtyBottom) {
            return false;
        }
        if (getDrawBottom() < this.game.dirtyTop) {
            return false;
        }
        return true;
    }

    /**
     * Compares the map cells under both feet points, so two creatures count as together anywhere
     * within one tile.
     */
    final boolean areOnSameCell(Creature other) {
        int otherRow = this.game.map.screenToRow(other.posX, other.posY);
        int otherCol = this.game.map.screenToCol(other.posX, other.posY);
        int myRow = this.game.map.screenToRow(this.posX, this.posY);
        int myCol = this.game.map.screenToCol(this.posX, this.posY);
        return myRow == otherRow && myCol == otherCol;
    }

    /**
     * Checks the sprite box against the full screen rather than the dirty rectangle.
     */
    final boolean isInBounds() {
        int left = getDrawLeft();
        int top = getDrawTop();
        if (left >= this.game.screenWidth) {
            return false;
        }
        if (left + this.width < 0) {
            return false;
        }
        if (top >= this.game.screenHeight) {
            return false;
        }
        if (top + this.spriteHeight < 0) {
            return false;
        }
        return true;
    }

    /**
     * Row difference is checked before column difference, so diagonal offsets resolve to a row
     * move first. Example: myRow 5, otherRow 3, threshold 0 gives 2 > 0 and heading 0. Returns -1
     * when both differences are within the threshold.
     */
    final int findBestPath(int otherRow, int otherCol, int threshold) {
        int dir = -1;
        int myRow = this.game.map.screenToRow(this.posX, this.posY);
        int myCol = this.game.map.screenToCol(this.posX, this.posY);
        if (myRow - otherRow > threshold) {
            dir = 0;
        } else if (myRow - otherRow < -threshold) {
            dir = 2;
        } else if (myCol - otherCol > threshold) {
            dir = 1;
        } else if (myCol - otherCol < -threshold) {
            dir = 3;
        }
        return dir;
    }

    /**
     * Probes one move step ahead; the caches srcRow, targetRow and the others are left in fields.
     */
    final boolean isWallInDirection(int direction) {
        this.srcRow = this.game.map.screenToRow(this.posX, this.posY);
        this.srcCol = this.game.map.screenToCol(this.posX, this.posY);
        this.targetX = getTargetWorldX(direction, getMoveStep());
        this.targetY = getTargetWorldY(direction, getMoveStepY());
        this.targetRow = this.game.map.screenToRow(this.targetX, this.targetY);
        this.targetCol = this.game.map.screenToCol(this.targetX, this.targetY);
        // Edge rules apply only when the step crosses into another cell: the target must be a
        // valid cell, the source must not block leaving that way, and the target's blocksTo must
        // be true for entry to be allowed.
        if (this.targetRow != this.srcRow || this.targetCol != this.srcCol) {
            if (!this.game.map.isValidCell(this.targetRow, this.targetCol)) {
                return true;
            }
            this.srcValue = this.game.layers[this.game.level][this.srcRow][this.srcCol];
            if (this.game.map.blocksFrom(direction, this.srcValue)) {
                return true;
            }
            this.destValue = this.game.layers[this.game.level][this.targetRow][this.targetCol];
            if (!this.game.map.blocksTo(direction, this.destValue)) {
                return true;
            }
        }
        // Obstacle and marker tiles block even when the probe stays within the current cell.
        return this.game.map.isObstacle(this.targetRow, this.targetCol) || this.game.map.isMarkerTile(this.targetRow, this.targetCol);
    }

    /**
     * Measures distance to the cell's anchor point, the same point initAt places a creature on, so
     * turn tiles trigger only near that point.
     */
    final boolean isNear(int margin, int marginY) {
        this.nearRow = this.game.map.screenToRow(this.posX, this.posY);
        this.nearCol = this.game.map.screenToCol(this.posX, this.posY);
        this.nearCellX = this.game.map.cellLeftX(this.game.map.mapWidthPx, this.nearRow, this.nearCol);
        this.nearCellY = this.game.map.isoScreenYEnd(this.nearRow, this.nearCol);
        return Math.abs(this.posX - this.nearCellX) <= margin && Math.abs(this.posY - this.nearCellY) <= marginY;
    }

    /**
     * Passes -1 through when the target is within the threshold; otherwise the preferred heading
     * may be replaced by a perpendicular one or -2.
     */
    final int selectDirection(int otherRow, int otherCol, int threshold) {
        boolean invalid = false;
        int result;
        if ((result = findBestPath(otherRow, otherCol, threshold)) == -1) {
            invalid = true;
        }
        if (!invalid) {
            result = getSecondaryDirection(result);
        }
        return result;
    }

    /**
     * The unused parameter is ignored; targetState is used as a heading. Kinds 0, 2 and 4 begin
     * stepping, kind 1 begins flipping, and kind 3 only moves to the cell.
     */
    final void goRecall(int kind, int unused, int row, int col, int targetState) {
        this.kind = kind;
        this.needsRedraw = true;
        initAt(this.game.map.mapWidthPx, row, col);
        if (kind == 0 || kind == 2 || kind == 4) {
            startIdle(targetState);
        } else if (kind == 1) {
            startWalk(targetState);
        }
    }

    /**
     * With threshold 0, -1 means the creature already shares the player's row and column, and -2
     * means every candidate heading is blocked.
     */
    final int chaseTarget(int otherRow, int otherCol) {
        boolean invalid = false;
        int result;
        if ((result = selectDirection(otherRow, otherCol, 0)) == -1) {
            invalid = true;
        }
        if (result == -2) {
            invalid = true;
        }
        // The walk frame advances even when no move follows, so a blocked creature still animates
        // in place.
        if (this.state == 0) {
            advanceWalkFrame();
        }
        if (!invalid) {
            this.direction = result;
            moveToDirection(this.direction);
        }
        return result;
    }

    /**
     * Leaves the blink: kinds 0, 2 and 4 resume stepping in the heading saved by startWalk, kind 1
     * restarts flipping, and kind 3 changes state only through the cleared game.chasing flag.
     */
    final void resetWalk() {
        if (this.kind != 0 && this.kind != 2 && this.kind != 4) {
            if (this.kind == 1) {
                startWalk(this.direction);
            }
        } else {
            startIdle(this.savedDirection);
        }
        this.game.chasing = false;
    }

    /**
     * Places the shared anchor riseHeight above the feet and half a sprite width to the side of
     * the current heading, 3 pixels higher again for headings 0 and 1. Example: pos (100, 80),
     * width 20, heading 1 gives anchor (90, 62).
     */
    final void restartJump() {
        this.game.updateFocusView();
        anchorX = this.posX;
        anchorY = this.posY - riseHeight;
        this.lastDirection = this.direction;
        int dx = (width >> 1) * ((lastDirection != 2 && lastDirection != 1) ? 1 : -1);
        int dy = 3 * ((lastDirection == 0 || lastDirection == 1) ? -1 : 0);
        anchorX += dx;
        anchorY += dy;
        this.game.firstFrame = true;
    }

    final void snapToWorld(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * gridX takes the row and gridY the column; the position is the cell's anchor point in world
     * pixels.
     */
    final void initAt(int mapWidthPx, int row, int col) {
        this.gridX = row;
        this.gridY = col;
        this.posX = this.game.map.cellLeftX(mapWidthPx, row, col);
        this.posY = this.game.map.isoScreenYEnd(row, col);
    }

    /**
     * State 2 is the timed pause that animateCheckpoint counts down with pauseAction.
     */
    final void goIdle() {
        this.pauseCountdown = this.pauseFrames;
        this.state = 2;
    }

    /**
     * State 3 is the "?" blink that update counts down before resetWalk.
     */
    final void goBlink() {
        this.blinkCounter = this.blinkPeriod;
        this.state = 3;
    }

    /**
     * State 0 is stepping. Only the current heading's frame counter restarts (kind 0 at step 2,
     * whose column 2 is the far end of its cycle).
     */
    final void startIdle(int direction) {
        if (this.game.focus == this) {
            // The anchor is recomputed from the old heading, before the new one is set.
            restartJump();
        }
        this.direction = direction;
        this.state = 0;
        this.frameCounters[this.direction] = this.initialFrames[this.kind];
        this.needsRedraw = true;
        syncFrameSize();
    }

    /**
     * State 1 is flipping. The previous heading is saved first (kinds 0, 2 and 4) so startIdle can
     * restore it when flipping ends.
     */
    final void startWalk(int direction) {
        if (kind == 0 || kind == 2 || kind == 4) {
            this.savedDirection = this.direction;
        }
        this.frameCounters[0] = this.initialFrames[this.kind];
        this.frameCounters[1] = this.initialFrames[this.kind];
        this.frameCounters[2] = this.initialFrames[this.kind];
        this.frameCounters[3] = this.initialFrames[this.kind];
        this.direction = direction;
        this.state = 1;
        this.needsRedraw = true;
        syncFrameSize();
    }

    /**
     * Reuses an already loaded image at imageIndex. fps must be positive: 1000 / 8 gives 125 ms
     * per frame, and 0 throws ArithmeticException.
     */
    final void loadSprite(String filename, int fps, int spriteIndex, int imageIndex) {
        if (this.game.images[imageIndex] == null) {
            this.game.loadImage(imageIndex, filename);
        }
        sprites[spriteIndex] = this.game.images[imageIndex];
        frameDurations[spriteIndex] = 1000 / fps;
    }

    final void setFlipDelay(int spriteIndex, long delay) {
        flipDurations[spriteIndex] = delay;
    }

    /**
     * Steps by the collision size along the heading, e.g. kind 0 at (50, 40) with heading 3 moves
     * to (53, 42). The move is skipped when the current cell is invalid; the target cell is not
     * checked here.
     */
    final void moveToDirection(int direction) {
        this.direction = direction;
        syncFrameSize();
        int bottomLeftX = getTargetWorldX(direction, getCollisionWidth());
        int bottomLeftY = getTargetWorldY(direction, getCollisionHeight());
        int tileRow = this.game.map.screenToRow(this.posX, this.posY);
        int tileCol = this.game.map.screenToCol(this.posX, this.posY);
        if (!this.game.map.isValidCell(tileRow, tileCol)) {
            return;
        }
        snapToWorld(bottomLeftX, bottomLeftY);
    }

    /**
     * lastTurnTime restarts the blinkInterval wait in update.
     */
    final void tickBlinkTimer() {
        this.blinkCounter--;
        this.lastTurnTime = this.game.now;
    }

    // Moves the anchor one step along lastDirection.
    final void moveAnchor() {
        // Signs match restartJump: left for headings 1 and 2, up for 0 and 1. One call moves the
        // anchor by 15 and 10 pixels, e.g. heading 0 moves it (+15, -10).
        int signX = 1;
        if (this.lastDirection == 2 || this.lastDirection == 1) {
            signX = -1;
        }
        int signY = 1;
        if (this.lastDirection == 0 || this.lastDirection == 1) {
            signY = -1;
        }
        anchorX += signX * stepX;
        anchorY += signY * stepY;
    }

    /**
     * Only states 0 and 1 resize, so states 2 and 3 keep the size of whatever frame was last
     * shown.
     */
    final void syncFrameSize() {
        if (this.state == 0) {
            this.width = getWalkFrameWidth();
            this.spriteHeight = sprites[this.kind].getHeight();
        } else if (this.state == 1) {
            this.width = getIdleFrameWidth();
            this.spriteHeight = sprites[this.kind].getHeight();
        }
    }

    /**
     * Kind 4: while stepping, reaching the player's cell during a carry stops it and starts
     * flipping; while flipping, it goes back to stepping in the saved heading once the player
     * leaves its cell.
     */
    final void animateWalk() {
        if (this.state == 0) {
            // Turn tiles are checked on every tick, not only when a step is due, so a turn can
            // take effect between steps.
            checkTurnTile(getMoveStep(), getMoveStepY());
            if (this.game.now - this.lastStepTime > frameDurations[this.kind]) {
                advanceWalkFrame();
                moveToDirection(this.direction);
                this.needsRedraw = true;
                if (areOnSameCell(this.game.player) && this.game.isCarrying()) {
                    this.game.forceReset |= true;
                    startWalk(this.direction);
                }
            }
        } else if (this.state == 1 && this.game.now - this.lastFlipTime > flipDurations[this.kind]) {
            flipDirection();
            this.animCounter--;
            // After cycleLength flips (7) the counter restarts and a full first-frame redraw is
            // requested.
            if (this.animCounter == 0) {
                this.animCounter = this.cycleLength;
                game.firstFrame = true;
            }
            this.needsRedraw = true;
            if (!areOnSameCell(this.game.player)) {
                this.game.forceReset |= false;
                startIdle(this.savedDirection);
            }
        }
    }

    /**
     * Kinds 0 and 2: game.chasing drives the state, so setting chasing on one tick switches to
     * flipping on the next, and clearing it returns to stepping in the saved heading.
     */
    final void animateTeleporter() {
        if (this.game.chasing && (this.state == 0)) {
            startWalk(this.direction);
        } else if (!this.game.chasing && (this.state == 1)) {
            startIdle(this.savedDirection);
        }
        if (this.state == 0) {
            checkTurnTile(getMoveStep(), getMoveStepY());
            if (this.game.now - this.lastStepTime > frameDurations[this.kind]) {
                advanceWalkFrame();
                moveToDirection(this.direction);
                this.needsRedraw = true;
                // Stepping onto the player's cell while the game reports stuck records the time
                // and starts the chase.
                if (areOnSameCell(this.game.player)) {
                    if (this.game.isStuck()) {
                        this.game.lastChaseTime = this.game.now;
                        this.game.chasing = true;
                    }
                }
            }
        } else if (this.state == 1 && this.game.now - this.lastFlipTime > flipDurations[this.kind]) {
            flipDirection();
            this.needsRedraw = true;
        }
    }

    /**
     * Kind 1: flips in state 1, counts pause beats in state 2 until stepping resumes, and in state
     * 0 hunts the player only while it is the game's focus.
     */
    final void animateCheckpoint() {
        if (this.state == 1) {
            if (this.game.now - this.lastFlipTime > flipDurations[this.kind]) {
                flipDirection();
                this.needsRedraw = true;
            }
        } else if (this.state == 2) {
            if (this.game.now - this.lastMoveTime > this.pauseDuration) {
                pauseAction();
                if (this.pauseCountdown == 0) {
                    startIdle(this.direction);
                }
                this.needsRedraw = true;
            }
        } else if (this.state == 0) {
            // A kind 1 creature that is not the focus drops straight into flipping instead of
            // stepping.
            if (this.game.focus != this) {
                startWalk(this.direction);
            } else if (this.game.now - this.lastStepTime > frameDurations[this.kind]) {
                int playerRow = this.game.map.screenToRow(this.game.player.posX, this.game.player.posY);
                int playerCol = this.game.map.screenToCol(this.game.player.posX, this.game.player.posY);
                // -1 means it is already on the player's cell, which costs one health; a boxed-in
                // result (-2) costs nothing.
                if (chaseTarget(playerRow, playerCol) == -1) {
                    this.game.changeHealth(-1);
                }
                this.game.needsRebuild = true;
                this.game.firstFrame = true;
                this.needsRedraw = true;
            }
        }
    }

    /**
     * Called once per tick. The blink state is handled first for every kind, and a carry in
     * progress cancels it at once.
     */
    final void update() {
        if (this.state == 3) {
            if (this.game.isCarrying()) {
                resetWalk();
            } else if (this.game.now - this.lastTurnTime > this.blinkInterval) {
                tickBlinkTimer();
                if (this.blinkCounter == 0) {
                    resetWalk();
                }
                this.needsRedraw = true;
            }
            return;
        }
        // Kind 3 has no per-tick behaviour here.
        if (this.kind == 0 || this.kind == 2) {
            animateTeleporter();
        } else if (this.kind == 1) {
            animateCheckpoint();
        } else if (this.kind == 4) {
            animateWalk();
        }
    }

    /**
     * Steps the current heading's counter and wraps it. Kind 0 heading 0 counts 2, 3, 0, 1, 2; the
     * focus hits loopFrame 2 every 4 steps, so the anchor is recomputed every 12 steps.
     */
    final void advanceWalkFrame() {
        if (this.game.focus == this) {
            this.game.ready = false;
        }
        this.frameCounters[this.direction]++;
        if (this.frameCounters[this.direction] >= framesPerKind[this.kind]) {
            this.frameCounters[this.direction] = 0;
        }
        // Only the focus counts these hits, and repeatCount is shared across headings.
        if (this == this.game.focus && this.frameCounters[this.direction] == this.loopFrame[this.direction]) {
            this.repeatCount++;
            if (this.repeatCount == this.repeatLimit) {
                this.repeatCount = 0;
                restartJump();
            }
        }
        this.lastStepTime = this.game.now;
        syncFrameSize();
    }

    /**
     * Swaps 0 with 3 and 1 with 2, i.e. mirrors the heading left-right; any other value is kept
     * and only resized.
     */
    final void flipDirection() {
        // The focus marks the game ready on each flip unless a chase is running.
        if (this.game.focus == this && !this.game.chasing) {
            this.game.ready = true;
        }
        if (this.direction == 0) {
            this.direction = 3;
        } else if (this.direction == 3) {
            this.direction = 0;
        } else if (this.direction == 1) {
            this.direction = 2;
        } else if (this.direction == 2) {
            this.direction = 1;
        }
        syncFrameSize();
        this.lastFlipTime = this.game.now;
    }

    /**
     * Cells 100 to 103 turn the creature to headings 3, 0, 1 and 2 once it is within the margins
     * of the cell's anchor point.
     */
    final void checkTurnTile(int hMargin, int vMargin) {
        int row = this.game.map.screenToRow(this.posX, this.posY);
        int col = this.game.map.screenToCol(this.posX, this.posY);
        byte cell = this.game.layers[this.game.level][row][col];
        // While skipNextCheck is set no turn happens, and the flag clears only after the creature
        // stands on a cell other than 100 to 103.
        if (this.skipNextCheck) {
            this.skipNextCheck = cell == 100 || cell == 101 || cell == 102 || cell == 103;
        } else if (cell == 100 && isNear(hMargin, vMargin)) {
            startIdle(3);
        } else if (cell == 101 && isNear(hMargin, vMargin)) {
            startIdle(0);
        } else if (cell == 102 && isNear(hMargin, vMargin)) {
            startIdle(1);
        } else if (cell == 103 && isNear(hMargin, vMargin)) {
            startIdle(2);
        }
    }
    int kind;
    int pendingAction;
    int initialFrames[];
    int frameNumber;
    int animIndex;
    int baseSpeed;
    int baseWidth;
    int baseHeight;
    int cycleLength;
    int animCounter;
    int repeatLimit;
    int repeatCount;
    int loopFrame[];
    /**
     * 0 stepping, 1 flipping in place, 2 timed pause, 3 blinking "?".
     */
    int state;
    /**
     * World pixels: posX is the sprite's horizontal centre, posY its feet line.
     */
    int posX;
    int posY;
    int gridX;
    int gridY;
    int frameCounters[] = new int[4]; // per-direction walk animation step
    int direction; // current heading, 0..3
    int savedDirection; // heading saved by startWalk, restored by startIdle
    int pauseCountdown;
    int pauseFrames;
    int blinkCounter; // countdown of "?" blinks
    int spriteHeight; // visible height of the current frame's sprite
    int width;
    int drawX;
    int drawY;
    int drawFrame;
    int blinkPeriod;
    boolean needsRedraw;
    boolean skipNextCheck;
    int lastDirection;
    int targetX;
    int targetY;
    int targetRow;
    int targetCol;
    int srcRow;
    int srcCol;
    int srcValue;
    int destValue;
    int halfWidth;
    int clipHeight;
    int clipLeft;
    int clipRight;
    int clipTop;
    int clipBottom;
    int playerDirection;
    int nearRow;
    int nearCol;
    int nearCellX;
    int nearCellY;
    long lastMoveTime;
    long pauseDuration;
    long lastStepTime;
    long lastFlipTime;
    long blinkInterval;
    long lastTurnTime;
    GameCanvas game;

    /**
     * riseHeight, stepX and stepY are used by restartJump and moveAnchor for the shared anchor.
     */
    static int riseHeight = 15;
    static int stepX = 15;
    static int stepY = 10;
    /**
     * Shared by every instance: set from whichever creature last called restartJump and drawn by
     * drawMarkerFrame.
     */
    static int anchorX;
    static int anchorY;
}

/*
 * Moves and animates an actor on an isometric tile grid and draws it from a horizontal image strip
 * that every actor of the same kind shares. The kind field selects both the behaviour that
 * updateTick dispatches to and the row used in each static frame table. The state field switches
 * between walking, a frightened phase that flips facing on a timer, a counted wait and a blinking
 * flash. Timing comes from comparing game.frameStart with per-actor timestamps, and the actor that
 * is game.watcher also owns the static marker position that paintMarker draws. loadSprite must
 * fill sprites for a kind before that kind is spawned or started, because refreshFrameSize reads
 * the image height.
 */
package pelvivel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance per actor; the static arrays and the marker are shared by every instance, so
 * setting them for one kind affects all actors of that kind.
 */
class Mover {

    // Sprite images and animation settings
    static Image[] sprites = new Image[6];
    /**
     * Milliseconds between animation steps for each kind, set by loadSprite as 1000 / fps; e.g. 8
     * fps gives 125 ms.
     */
    static long[] frameDelays = new long[6];
    /**
     * Milliseconds between facing flips while frightened, read back as modeDurations[kind].
     */
    static long[] modeDurations = new long[6];

    // Directions on the isometric grid
    final static int UP = 0;
    final static int LEFT = 1;
    final static int DOWN = 2;
    final static int RIGHT = 3;

    static final int WALK = 0;
    static final int FRIGHTEN = 1;
    static final int WAIT = 2;
    static final int TICK = 3;

    /**
     * Pixels above posY where resetPosition anchors the marker; slideStepX and slideStepY are how
     * far each slideOffset call moves it.
     */
    static int markerHeight = 15;
    static int slideStepX = 15;
    static int slideStepY = 10;

    GameCanvas game;      // reference to the game view
    /**
     * Index into every per-kind table; kind 3 has empty sequence and offset rows and is drawn by
     * paintPlayerLayer instead of from a strip.
     */
    int kind = 0;
    int spriteWidth;      //  current sprite frame width
    int frameHeight;      //  current sprite frame height
    int direction;        //  current movement direction
    /**
     * Walk-cycle position that startMoving and startFrightened restore, by kind; kinds 0 and 1
     * restart on sequence entry 2.
     */
    int startFrames[] = {2, 2, 0, 0, 0, 0};
    /**
     * Current position in frameSequences[kind], kept separately for each direction.
     */
    int[] frameIndices = new int[4];

    // Pixel position of the sprite
    int posX;
    int posY;

    // Grid cell coordinates
    int gridCol;
    int gridRow;

    /**
     * One of WALK, FRIGHTEN, WAIT or TICK.
     */
    int state = WALK;
    /**
     * Action code consumed by applyPendingAction; -1 means nothing is queued.
     */
    int pendingAction = -1;

    /**
     * Number of tickWait steps in WAIT, each at least pauseDelay ms after the previous one, before
     * the actor walks again.
     */
    int waitDuration = 3;
    int waitLeft = waitDuration;
    long lastStepTime;
    long pauseStart;
    long pauseDelay = 300L;

    /**
     * Number of tickFlash steps in TICK, each at least flashDelay ms apart; with 5 the flash image
     * shows at counts 5, 3 and 1, and endFrightened runs when the count reaches 0.
     */
    int flashDuration = 5;
    int flashLeft = flashDuration;
    long flashDelay = 300L;

    /**
     * flashStart and reverseTime are the last tickFlash and reverseDirection stamps; lastDirection
     * is the walking direction that startFrightened saves for kinds 0, 2, 4 and 5 and that is
     * restored when walking resumes.
     */
    long flashStart;
    long reverseTime;
    int lastDirection;

    /**
     * Raised whenever position, frame, facing or state changes.
     */
    boolean needsRedraw = true;

    /**
     * Scratch values rewritten by the frame getters and by paintItem; frameOffset is a strip index
     * in the getters but a suitcase offset index in paintItem.
     */
    int frameOffset = 0;
    int frameIndex = 0;

    int cycleLength = 4;
    int cycleLeft = cycleLength;

    // Clip rectangle of the last draw
    int clipLeft;
    int clipRight;
    int clipTop;
    int clipBottom;

    // Values of the last prop or item draw
    int playerDirection;
    int halfWidth;
    int drawX;
    int drawY;
    int drawHeight;
    int propFrameId;

    /**
     * Shared by all movers; resetPosition sets them, slideOffset moves them and paintMarker draws
     * there.
     */
    static int markerX;
    static int markerY;

    /**
     * Length of each kind's frameSequences row; kind 3's -1 forces the index back to 0 in
     * getFrameX and getFrameWidth.
     */
    static int[] frameCounts = {4, 4, 2, -1, 2, 5};
    /**
     * Frames per direction block in the strip. For kinds other than 5 the blocks run UP, RIGHT,
     * DOWN, LEFT, so kind 0 has 4 blocks of 3 frames; kind 5 has one block for UP and RIGHT and a
     * second for DOWN and LEFT.
     */
    static int[] directionFrameOffsets = {3, 3, 2, -1, 2, 5};
    /**
     * Order in which the frames inside one direction block are shown; kinds 0 and 1 rock 0, 1, 2,
     * 1.
     */
    static int[][] frameSequences = {
        {0, 1, 2, 1},
        {0, 1, 2, 1},
        {0, 1},
        {},
        {0, 1},
        {0, 1, 2, 3, 4}
    };

    /**
     * Left x of each frame in the strip, plus one closing value, so a width is the next entry
     * minus this one. Kind 0 has 12 frames and 13 entries; frame 8 spans 106 to 118, so it is 12
     * pixels wide.
     */
    static int[][] frameOffsets = {
        {0, 12, 22, 36, 48, 60, 77, 94, 106, 118, 132, 142, 154},
        {0, 12, 22, 39, 51, 63, 82, 101, 113, 125, 142, 152, 164},
        {0, 15, 31, 53, 74, 91, 110, 130, 150},
        {},
        {0, 17, 33, 49, 66, 83, 100, 115, 132},
        {0, 28, 54, 84, 118, 146, 174, 204, 230, 264, 292}
    };

    /**
     * Pixels moved per step along x and y; kind 4 moves twice these through getStepX and
     * scaledStepX.
     */
    int stepX = 3;
    int stepY = 2;
    /**
     * While true, checkTurnTile ignores turn tiles and instead sets this flag to whether the
     * current tile is not a turn tile, so it turns false once the actor stands on tile 100 to 103
     * and the turn follows on a later call.
     */
    boolean waitingOffTile = false;

    /**
     * Kind 4 raises game.hitCheck on every blinkPeriod-th facing flip while frightened.
     */
    int blinkPeriod = 7;
    int blinkCountdown = blinkPeriod;

    /**
     * The watcher re-anchors the marker when stepCounter reaches turnLimit; a visit counts when
     * the index for the current direction lands on triggerFrames[direction].
     */
    int turnLimit = 3;
    int stepCounter = 0;
    int[] triggerFrames = {2, 0, 0, 2};

    /**
     * Direction captured by resetPosition, so slideOffset keeps sliding the marker the same way
     * after the actor turns.
     */
    int startDirection;

    /**
     * Leaves kind at 0 and the state at WALK; spawn later sets the real kind, cell and state.
     */
    Mover(GameCanvas gameCanvas) {
        game = gameCanvas;
        gridRow = 0;
        gridCol = 0;
    }

    /**
     * Position and cell stay at their defaults until spawn or placeAtCell sets them.
     */
    Mover(GameCanvas gameCanvas, int moverKind) {
        game = gameCanvas;
        kind = moverKind;
    }

    /**
     * Toggles the shared markersVisible on each wait step so the markers blink during WAIT, and
     * restamps pauseStart so the next step waits another pauseDelay.
     */
    void tickWait() {
        game.markersVisible = !game.markersVisible;
        waitLeft--;
        pauseStart = game.frameStart;
    }

    /**
     * Skips actors whose rectangle misses the viewport bounds game.left, right, top and bottom.
     * The clip set here covers the whole actor including the flash image, and drawFrame then sets
     * a narrower clip for the frame itself; mirrored stays false in this method.
     */
    void paint(Graphics graphics) {
        if (kind == 3) {
            paintPlayerLayer(graphics);
            return;
        }
        if (!isInView()) {
            return;
        }
        boolean mirrored = false;
        clipLeft = Math.max(getScreenLeft(), game.left);
        clipRight = Math.min(getScreenRight(), game.right);
        clipTop = Math.max(getScreenTop(), game.top);
        clipBottom = Math.min(getScreenBottom(), game.bottom);
        graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        // In TICK the frame is pushed down by the flash image height, matching getSpriteTop, so
        // the feet stay at posY.
        if (state == TICK) {
            if (flashLeft % 2 == 1) {
                // In TICK state the flash image is drawn only on odd counts, so it blinks as
                // flashLeft counts down.
                graphics.drawImage(game.spriteList[18], posX - game.camOffsetX, getScreenTop(), Graphics.TOP | Graphics.HCENTER);
            }
            drawFrame(graphics, sprites[kind], getFrameX(), getScreenTop() + game.spriteList[18].getHeight(),
                    frameHeight, mirrored);
        } else if (state == WALK) {
            // WALK shows the animated frame; FRIGHTEN and WAIT show the fixed idle frame.
            drawFrame(graphics, sprites[kind], getFrameX(), getScreenTop(), frameHeight, mirrored);
        } else if (state == FRIGHTEN || state == WAIT) {
            drawFrame(graphics, sprites[kind], getIdleFrameX(), getScreenTop(), frameHeight, mirrored);
        }
    }

    /**
     * Clips to the marker image rectangle intersected with the viewport bounds, then draws image
     * 27 at the shared marker position.
     */
    void paintMarker(Graphics graphics) {
        clipLeft = Math.max(getLeftX(), game.left);
        clipRight = Math.min(getRightX(), game.right);
        clipTop = Math.max(getScreenY(), game.top);
        clipBottom = Math.min(getBottomY(), game.bottom);
        graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        graphics.drawImage(game.spriteList[27], getLeftX(), getScreenY(), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the hero with its carried props and suitcase. When the game is won, or on even counts
     * while the timer runs, it falls back to the plain sprite in paintPlayerSprite; with hideHero
     * set it draws nothing.
     */
    void paintPlayerLayer(Graphics graphics) {
        // The props and item are drawn only when the hero is not animating and either not
        // blinking or on an odd blink tick. Otherwise the plain hero sprite is drawn.
        if (!game.gameWon && (!game.timerActive || game.timerCount % 2 != 0)) {
            if (game.hideHero) {
                return;
            }
            // The suitcase is drawn before the props when facing DOWN or LEFT and after them when
            // facing UP or RIGHT, so it sits behind or in front of them.
            if (game.hasSuitcase) {
                if (direction == DOWN || direction == LEFT) {
                    paintItem(graphics);
                }
            }
            // Each busy slot draws one prop frame chosen by animOrder[prop][animFrame]. It is
            // centred on posX plus the level's per-direction offset and raised by its sprite
            // height plus the animFrames lift for that state.
            for (int prop = 0; prop < game.slotCount; prop++) {
                if (game.busy[prop]) {
                    int propState = game.animOrder[prop][game.animFrame];
                    playerDirection = game.mainActor.direction;
                    halfWidth = game.currentLevel.propFrameWidth(playerDirection, propState, prop) >> 1;
                    drawX = posX - game.camOffsetX + game.currentLevel.zeroOffset(direction, prop, propState) - halfWidth;
                    drawY = posY - game.scrollOffset - game.getSpriteHeight(22 + prop)
                            - game.animFrames[prop][game.adjustFrame(propState)];
                    drawHeight = game.getSpriteHeight(22 + prop);
                    propFrameId = game.currentLevel.propFrameX(playerDirection, propState, prop);
                    game.currentLevel.drawTileClipped(graphics, prop, propFrameId, drawX, drawY, 2 * halfWidth, drawHeight);
                }
            }
            if (game.hasSuitcase) {
                if (direction != UP && direction != RIGHT) {
                    return;
                }
                paintItem(graphics);
            }
            return;
        }
        paintPlayerSprite(graphics);
    }

    /**
     * Shows one frame of a strip by drawing the whole image shifted left by frameX, so that frame
     * lands at getScreenLeft, and clipping to a window spriteWidth wide and height tall. E.g. with
     * frameX 106 and left 50, the image is drawn at -56 and strip pixels 106 to 117 appear.
     */
    void drawFrame(Graphics graphics, Image image, int frameX, int y, int height, boolean mirrored) {
        if (mirrored) {
            // Draw one pixel column at a time, taking the columns in reverse order
            for (int col = 0; col < spriteWidth; col++) {
                clipLeft = Math.max(getScreenLeft() + col, game.left);
                clipRight = Math.min(getScreenLeft() + col + 1, game.right);
                clipTop = Math.max(y, game.top);
                clipBottom = Math.min(y + height, game.bottom);
                graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                // Column col shows strip pixel frameX + spriteWidth - 1 - col; with width 12,
                // column 0 shows frameX + 11.
                graphics.drawImage(image, getScreenLeft() - frameX + (col * 2 - (spriteWidth - 1)), y, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        clipLeft = Math.max(getScreenLeft(), game.left);
        clipRight = Math.min(getScreenLeft() + spriteWidth, game.right);
        clipTop = Math.max(y, game.top);
        clipBottom = Math.min(y + height, game.bottom);
        graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        graphics.drawImage(image, getScreenLeft() - frameX, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws one cell of the suitcase image at the actor's screen position; halfWidth is a quarter
     * of the image width, so the clip window is about half the image. Facing LEFT or RIGHT takes
     * offset 1 and facing UP or DOWN takes offset 0 from game.suitcaseFrameOffsets.
     */
    void paintItem(Graphics graphics) {
        halfWidth = game.getSpriteWidth(28) >> 2;
        drawHeight = game.getSpriteHeight(28);
        drawX = game.actorScreenX - game.camOffsetX;
        drawY = game.actorScreenY - game.scrollOffset;
        if (direction != UP && direction != DOWN) {
            frameOffset = 1;
        } else {
            frameOffset = 0;
        }
        clipLeft = Math.max(drawX, game.left);
        clipRight = Math.min(drawX + 2 * halfWidth, game.right);
        clipTop = Math.max(drawY, game.top);
        clipBottom = Math.min(drawY + drawHeight, game.bottom);
        graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        graphics.drawImage(game.spriteList[28], drawX - game.suitcaseFrameOffsets[frameOffset], drawY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Anchors sprite 19 with its bottom at posY and centres it on posX. Once the game is won the
     * image is a strip of cells endingFrameWidth wide; e.g. frame 2 with width 30 is drawn 60
     * pixels left of the clip.
     */
    void paintPlayerSprite(Graphics graphics) {
        graphics.setClip(0, 0, game.viewW, game.viewH);
        int x = posX - game.camOffsetX;
        int y = posY - game.getSpriteHeight(19) - game.scrollOffset;
        if (game.gameWon) {
            int frame = game.endingFrame;
            int left = x - game.endingFrameWidth / 2;
            graphics.setClip(left, y, game.endingFrameWidth, game.getSpriteHeight(19));
            // The clip shows only the endingFrame-th cell of the strip.
            graphics.drawImage(game.spriteList[19], left - frame * game.endingFrameWidth, y, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(game.spriteList[19], x, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Runs the queued action: codes 5 and 3 resume walking in the current direction, 0 enters
     * WAIT, 4 frightens, and 1 starts the flash except for kind 4 when it is not frightened. The
     * code is cleared afterwards, so each queued action runs at most once.
     */
    void applyPendingAction() {
        if (pendingAction == 5) {
            startMoving(direction);
        } else if (pendingAction == 0) {
            enterWait();
        } else if (pendingAction == 3) {
            startMoving(direction);
        } else if (pendingAction == 4) {
            startFrightened(direction);
        } else if (pendingAction == 1 && (kind != 4 || state == FRIGHTEN)) {
            enterFlash();
        }
        pendingAction = -1;
    }

    /**
     * Marker bounds in screen coordinates, from the shared marker position and the size of image
     * 27.
     */
    int getBottomY() {
        return markerY + game.getSpriteHeight(27) - game.scrollOffset;
    }

    int getLeftX() {
        return markerX - game.camOffsetX;
    }

    int getRightX() {
        return markerX + game.getSpriteWidth(27) - game.camOffsetX;
    }

    int getScreenY() {
        return markerY - game.scrollOffset;
    }

    int getFrameHeight() {
        return frameHeight;
    }

    /**
     * Left edge in world pixels of a sprite centred on posX; e.g. posX 100 and width 12 give 94.
     */
    int getCenterX() {
        return posX - (spriteWidth >> 1);
    }

    /**
     * Kind 4 covers double distance per step; getStepX and getStepY return the same values.
     */
    int scaledStepX() {
        return kind == 4 ? stepX * 2 : stepX;
    }

    int scaledStepY() {
        return kind == 4 ? stepY * 2 : stepY;
    }

    /**
     * Returns the x that a move of dist in dir would give, without changing posX; an unknown dir
     * gives posX unchanged.
     */
    int shiftX(int dir, int dist) {
        int dx = 0;
        switch (dir) {
            case UP:
                dx = 1;
                break;
            case LEFT:
                dx = -1;
                break;
            case DOWN:
                dx = -1;
                break;
            case RIGHT:
                dx = 1;
                break;
        }
        return posX + dx * dist;
    }

    int shiftY(int dir, int dist) {
        int dy = 0;
        switch (dir) {
            case UP:
            case LEFT:
                dy = -1;
                break;
            case DOWN:
            case RIGHT:
                dy = 1;
                break;
        }
        return posY + dy * dist;
    }

    /**
     * Returns -1 for an unknown value, which matches no direction in chooseDirection's reverse
     * checks.
     */
    int oppositeDirection(int dir) {
        switch (dir) {
            case UP:
                return DOWN;
            case DOWN:
                return UP;
            case LEFT:
                return RIGHT;
            case RIGHT:
                return LEFT;
            default:
                return -1;
        }
    }

    /**
     * In TICK getScreenTop is already raised by the flash height, so adding it back keeps the
     * bottom at posY minus scrollOffset in every state.
     */
    int getScreenBottom() {
        int frameH = frameHeight;
        if (state == TICK) {
            // Leave room for the image drawn above the sprite in the flash state
            frameH += game.getSpriteHeight(18);
        }
        return getScreenTop() + frameH;
    }

    int getScreenLeft() {
        return getCenterX() - game.camOffsetX;
    }

    int getScreenRight() {
        return getScreenLeft() + spriteWidth;
    }

    int getScreenTop() {
        return getSpriteTop() - game.scrollOffset;
    }

    int getStepX() {
        return kind == 4 ? stepX * 2 : stepX;
    }

    int getStepY() {
        return kind == 4 ? stepY * 2 : stepY;
    }
    
    /**
     * Top of the drawn area in world pixels: the frame stands on posY, with the flash image on top
     * of it in TICK.
     */
    int getSpriteTop() {
        if (state == TICK) {
            return posY - frameHeight - game.spriteList[18].getHeight();
        }
        return posY - frameHeight;
    }

    /**
     * Finds the strip x of the current frame: the direction's sequence index, reset to 0 if out of
     * range, picks an entry of frameSequences, and then the direction block is added. E.g. kind 2
     * facing LEFT at index 1 gives 1 + 2 * 3 = 7 and x 130; kind 5 facing DOWN at index 3 gives 3
     * + 5 = 8 and x 230.
     */
    int getFrameX() {
        frameIndex = frameIndices[direction];
        if (frameIndex >= frameCounts[kind]) {
            frameIndex = 0;
        }
        frameOffset = frameSequences[kind][frameIndex];
        if (kind != 5) {
            if (direction == RIGHT) {
                frameOffset += directionFrameOffsets[kind];
            } else if (direction == DOWN) {
                frameOffset += directionFrameOffsets[kind] * 2;
            } else if (direction == LEFT) {
                frameOffset += directionFrameOffsets[kind] * 3;
            }
        } else if (direction == DOWN) {
            frameOffset += directionFrameOffsets[kind];
        } else if (direction == LEFT) {
            frameOffset += directionFrameOffsets[kind];
        }
        return frameOffsets[kind][frameOffset];
    }

    /**
     * Does the same frame lookup as getFrameX but returns the gap to the next offset; e.g. kind 4
     * facing RIGHT at index 0 gives entry 2 and width 49 - 33 = 16.
     */
    int getFrameWidth() {
        frameIndex = frameIndices[direction];
        if (frameIndex >= frameCounts[kind]) {
            frameIndex = 0;
        }
        frameOffset = frameSequences[kind][frameIndex];
        if (kind != 5) {
            if (direction == RIGHT) {
                frameOffset += directionFrameOffsets[kind];
            } else if (direction == DOWN) {
                frameOffset += directionFrameOffsets[kind] * 2;
            } else if (direction == LEFT) {
                frameOffset += directionFrameOffsets[kind] * 3;
            }
        } else if (direction == DOWN) {
            frameOffset += directionFrameOffsets[kind];
        } else if (direction == LEFT) {
            frameOffset += directionFrameOffsets[kind];
        }

        return frameOffsets[kind][frameOffset + 1] - frameOffsets[kind][frameOffset];
    }

    /**
     * Idle frame for FRIGHTEN and WAIT: a fixed sequence entry, ignoring the animation index,
     * placed in the direction's block; e.g. kind 0 facing UP uses entry 1 and x 12.
     */
    int getIdleFrameX() {
        if (kind != 5) {
            frameOffset = frameSequences[kind][1];
        } else {
            frameOffset = frameSequences[kind][0];
        }
        if (kind != 5) {
            if (direction == RIGHT) {
                frameOffset += directionFrameOffsets[kind];
            } else if (direction == DOWN) {
                frameOffset += directionFrameOffsets[kind] * 2;
            } else if (direction == LEFT) {
                frameOffset += directionFrameOffsets[kind] * 3;
            }
        } else if (direction == DOWN) {
            frameOffset += directionFrameOffsets[kind];
        } else if (direction == LEFT) {
            frameOffset += directionFrameOffsets[kind];
        }
        return frameOffsets[kind][frameOffset];
    }

    /**
     * Width of the frame that getIdleFrameX picks; e.g. kind 0 facing DOWN gives 1 + 3 * 2 = 7 and
     * width 106 - 94 = 12.
     */
    int getIdleFrameWidth() {
        // Sequence entry 1, or entry 0 for kind 5, as getIdleFrameX takes.
        frameOffset = frameSequences[kind][kind != 5 ? 1 : 0];
        if (kind != 5) {
            if (direction == RIGHT) {
                frameOffset += directionFrameOffsets[kind];
            } else if (direction == DOWN) {
                frameOffset += directionFrameOffsets[kind] * 2;
            } else if (direction == LEFT) {
                frameOffset += directionFrameOffsets[kind] * 3;
            }
        } else if (direction == DOWN) {
            frameOffset += directionFrameOffsets[kind];
        } else if (direction == LEFT) {
            frameOffset += directionFrameOffsets[kind];
        }
        return frameOffsets[kind][frameOffset + 1] - frameOffsets[kind][frameOffset];
    }

    int getSpriteWidth() {
        return spriteWidth;
    }

    /**
     * Tests rectangle overlap with the viewport bounds; edges that only touch still count as in
     * view.
     */
    boolean isInView() {
        if (getScreenLeft() > game.right) {
            return false;
        }
        if (getScreenRight() < game.left) {
            return false;
        }
        if (getScreenTop() > game.bottom) {
            return false;
        }
        if (getScreenBottom() < game.top) {
            return false;
        }
        return true;
    }

    /**
     * Compares the cells derived from both actors' pixel positions, not gridRow and gridCol, which
     * only placeAtCell updates.
     */
    boolean isSameTile(Mover mover) {
        int srcRow = game.currentLevel.toRow(mover.posX, mover.posY);
        int srcCol = game.currentLevel.toColumn(mover.posX, mover.posY);
        int dstRow = game.currentLevel.toRow(posX, posY);
        int dstCol = game.currentLevel.toColumn(posX, posY);
        return dstRow == srcRow && dstCol == srcCol;
    }

    /**
     * Like isInView, but tests against the full canvas from 0 to viewW and viewH.
     */
    boolean isOnCanvas() {
        int screenX = getScreenLeft();
        int screenY = getScreenTop();
        if (screenX >= game.viewW) {
            return false;
        }
        if (screenX + getSpriteWidth() < 0) {
            return false;
        }
        if (screenY >= game.viewH) {
            return false;
        }
        if (screenY + getFrameHeight() < 0) {
            return false;
        }
        return true;
    }

    /**
     * The toRow difference is checked against destGridX first, choosing UP or DOWN, and only then
     * the toColumn difference against destGridY, choosing LEFT or RIGHT; -1 means both are within
     * tolerance. E.g. with tolerance 0, at row 5 column 3 with target 5 and 7, the rows match and
     * 3 - 7 < 0, so RIGHT.
     */
    int directionToward(int destGridX, int destGridY, int tolerance) {
        int result = -1;
        int srcGridX = game.currentLevel.toRow(posX, posY);
        int srcGridY = game.currentLevel.toColumn(posX, posY);
        if (srcGridX - destGridX > tolerance) {
            result = UP;
        } else if (srcGridX - destGridX < -tolerance) {
            result = DOWN;
        } else if (srcGridY - destGridY > tolerance) {
            result = LEFT;
        } else if (srcGridY - destGridY < -tolerance) {
            result = RIGHT;
        }
        return result;
    }

    /**
     * Scratch results of the latest isBlocked call.
     */
    int probeX;
    int probeY;
    int probeCellX;
    int probeCellY;
    int curTileX, curTileY;
    int curTileCode;
    int probeTileCode;

    /**
     * Probes one step ahead. Within the same cell only the level's block and goal checks apply.
     * Crossing into another cell also needs the new cell in bounds, the current tile code to allow
     * leaving in dir and the new tile code to allow entering. The bounds check comes first, so the
     * grid is not read for a cell that fails inBounds.
     */
    boolean isBlocked(int dir) {
        curTileX = game.currentLevel.toRow(posX, posY);
        curTileY = game.currentLevel.toColumn(posX, posY);
        probeX = shiftX(dir, scaledStepX());
        probeY = shiftY(dir, scaledStepY());
        probeCellX = game.currentLevel.toRow(probeX, probeY);
        probeCellY = game.currentLevel.toColumn(probeX, probeY);
        if (probeCellX != curTileX || probeCellY != curTileY) {
            if (!game.currentLevel.inBounds(probeCellX, probeCellY)) {
                return true;
            }
            curTileCode = game.grid[game.levelId][curTileX][curTileY];
            if (game.currentLevel.isBlockedFor(dir, curTileCode)) {
                return true;
            }
            probeTileCode = game.grid[game.levelId][probeCellX][probeCellY];
            if (!game.currentLevel.isPassable(dir, probeTileCode)) {
                return true;
            }
        }
        return game.currentLevel.isBlocked(probeCellX, probeCellY)
                || game.currentLevel.isGoalTile(probeCellX, probeCellY);
    }

    int tileX, tileY; // cached grid coords of current tile
    int centerX, centerY; // pixel centre of that tile

    /**
     * True when posX and posY lie within the given pixel distances of the current cell's centre;
     * checkTurnTile passes the step sizes, so the window is one step wide each way.
     */
    boolean isNearCenter(int offsetX, int offsetY) {
        tileX = game.currentLevel.toRow(posX, posY);
        tileY = game.currentLevel.toColumn(posX, posY);
        centerX = game.currentLevel.isoColumnX(game.currentLevel.gridScale, tileX, tileY);
        centerY = game.currentLevel.toScreenY(tileX, tileY);
        return Math.abs(posX - centerX) <= offsetX
                && Math.abs(posY - centerY) <= offsetY;
    }

    /**
     * -1 means the actor is already in the target cell band; otherwise chooseDirection may swap in
     * a side direction or return -2 when boxed in.
     */
    int pickTurn(int destGridX, int destGridY, int tolerance) {
        int dir = directionToward(destGridX, destGridY, tolerance);
        boolean arrived = dir == -1;
        if (!arrived) {
            // First try the direction suggested by the distance check
            dir = chooseDirection(dir);
        }
        return dir;
    }

    /**
     * Kinds 0, 2 and 4 start walking and kinds 1 and 5 start frightened; any other kind, such as
     * 3, only gets its kind and position and keeps its old state.
     */
    void spawn(int newKind, int mapIndex, int tileRow, int tileCol, int dir) {
        kind = newKind;
        needsRedraw = true;
        placeAtCell(game.currentLevel.gridScale, tileRow, tileCol);
        if (newKind != 0 && newKind != 2 && newKind != 4) {
            if (newKind == 1 || newKind == 5) {
                startFrightened(dir);
            }
        } else {
            startMoving(dir);
        }
    }

    /**
     * Tolerance 0 means only the exact cell counts as arrived. A walking actor advances its
     * animation even when no turn is found; on -1 or -2 the direction stays and no step is taken,
     * otherwise turnToward moves one step.
     */
    int tryTurn(int destGridX, int destGridY) {
        int tolerance = 0;
        int previousDir = direction;
        int newDir = pickTurn(destGridX, destGridY, tolerance);
        boolean noValidTurn = newDir == -1 || newDir == -2;
        if (state == WALK) {
            advanceFrame();
        }
        if (!noValidTurn) {
            direction = newDir;
            turnToward(direction);
        }
        return newDir;
    }

    /**
     * Kinds 0, 2 and 4 walk on in the saved direction and kinds 1 and 5 go back to FRIGHTEN, which
     * also leaves TICK; game.alerted is cleared for every kind.
     */
    void endFrightened() {
        if (kind == 0 || kind == 2 || kind == 4) {
            startMoving(lastDirection);
        } else if (kind == 1 || kind == 5) {
            startFrightened(direction);
        }
        game.alerted = false;
    }

    /**
     * Anchors the shared static marker at this mover, raised by markerHeight. It is then moved
     * half a sprite width toward the facing side, and 3 pixels up for UP and LEFT.
     */
    void resetPosition() {
        game.eraseWatcher();
        markerX = posX;
        markerY = posY - markerHeight;
        startDirection = direction;
        // E.g. width 12 facing DOWN puts the marker at posX - 6, posY - 15; facing UP puts it at
        // posX + 6, posY - 18.
        int halfW = spriteWidth >> 1;
        int relX = 1;
        if (startDirection == DOWN) {
            relX = -1;
        } else if (startDirection == LEFT) {
            relX = -1;
        }
        int relY = 0;
        if (startDirection == UP) {
            relY = -1;
        } else if (startDirection == LEFT) {
            relY = -1;
        }
        markerX += relX * halfW;
        markerY += relY * 3;
        game.hitCheck = true;
    }

    // Sets the pixel position.
    void setCell(int x, int y) {
        // Only the pixel position changes; gridRow and gridCol keep their old values.
        posX = x;
        posY = y;
    }

    /**
     * Puts the actor on the centre of a cell as the level maps it and records that cell in gridRow
     * and gridCol.
     */
    void placeAtCell(int scale, int tileRow, int tileCol) {
        gridRow = tileRow;
        gridCol = tileCol;
        posX = game.currentLevel.isoColumnX(scale, tileRow, tileCol);
        posY = game.currentLevel.toScreenY(tileRow, tileCol);
    }

    /**
     * Only the counter and state are reset; pauseStart keeps its old stamp, so the first tickWait
     * can come on the next update if pauseDelay has already passed since then.
     */
    void enterWait() {
        waitLeft = waitDuration;
        state = WAIT;
    }

    /**
     * Follows the same pattern as enterWait, with flashStart keeping its old stamp.
     */
    void enterFlash() {
        flashLeft = flashDuration;
        state = TICK;
    }

    /**
     * The watcher re-anchors the marker before the direction changes, so the marker uses the
     * old direction.
     */
    void startMoving(int dir) {
        if (game.watcher == this) {
            resetPosition();
        }
        direction = dir;
        state = WALK;
        // The direction is set first because the restart frame is stored per direction;
        // refreshFrameSize comes last because the width depends on both.
        frameIndices[direction] = startFrames[kind];
        needsRedraw = true;
        refreshFrameSize();
    }

    /**
     * Resets the animation index for all four directions, since reverseDirection switches among
     * them while frightened; kind 1 does not save lastDirection here. The state is set before
     * refreshFrameSize so that the idle frame's width is taken.
     */
    void startFrightened(int dir) {
        if (kind == 0 || kind == 2 || kind == 4 || kind == 5) {
            lastDirection = direction;
        }
        frameIndices[0] = startFrames[kind];
        frameIndices[1] = startFrames[kind];
        frameIndices[2] = startFrames[kind];
        frameIndices[3] = startFrames[kind];
        direction = dir;
        state = FRIGHTEN;
        needsRedraw = true;
        refreshFrameSize();
    }

    /**
     * The image is loaded once per imgIndex and then reused from game.spriteList; an fps of 0
     * would throw ArithmeticException from the integer division.
     */
    void loadSprite(String path, int fps, int index, int imgIndex) {
        if (game.spriteList[imgIndex] == null) {
            game.loadImage(imgIndex, path);
        }
        sprites[index] = game.spriteList[imgIndex];
        frameDelays[index] = 1000 / fps;
    }

    /**
     * mode is the kind index that updateBehavior, updateWalking and updateByState read back.
     */
    void setModeDuration(int mode, long ms) {
        modeDurations[mode] = ms;
    }

    /**
     * Faces dir and takes one step in it without consulting isBlocked; if the current cell fails
     * inBounds, the facing and width still change but the position does not.
     */
    void turnToward(int dir) {
        direction = dir;
        refreshFrameSize();
        int newX = shiftX(dir, getStepX());
        int newY = shiftY(dir, getStepY());
        // Validity is checked on the tile the mover is on now, not the tile it is moving into.
        int row = game.currentLevel.toRow(posX, posY);
        int col = game.currentLevel.toColumn(posX, posY);
        if (!game.currentLevel.inBounds(row, col)) {
            return;
        }
        setCell(newX, newY);
    }

    /**
     * Restamps flashStart so the next tick waits another flashDelay.
     */
    void tickFlash() {
        flashLeft--;
        flashStart = game.frameStart;
    }

    /**
     * Moves the shared marker by one slide step in the direction saved by resetPosition, with the
     * same sign pattern as shiftX and shiftY; e.g. RIGHT adds 15 and 10, and LEFT subtracts both.
     */
    void slideOffset() {
        int relX = 1;
        if (startDirection == DOWN) {
            relX = -1;
        } else if (startDirection == LEFT) {
            relX = -1;
        }
        int relY = 1;
        if (startDirection == UP) {
            relY = -1;
        } else if (startDirection == LEFT) {
            relY = -1;
        }
        markerX += relX * slideStepX;
        markerY += relY * slideStepY;
    }

    /**
     * Only WALK and FRIGHTEN change the size; WAIT and TICK keep the size from the previous state.
     */
    void refreshFrameSize() {
        if (state == WALK) {
            spriteWidth = getFrameWidth();
            frameHeight = sprites[kind].getHeight();
        } else if (state == FRIGHTEN) {
            spriteWidth = getIdleFrameWidth();
            frameHeight = sprites[kind].getHeight();
        }
    }

    /**
     * Update for kind 4. While walking it may turn on turn tiles and then steps once per frame
     * delay; landing on the hero's cell while game.hasActiveSlot() holds sets contactFlag and
     * frightens it. While frightened it flips facing every modeDurations[4] ms and walks on in the
     * saved direction once the hero has left its cell.
     */
    void updateBehavior() {
        if (state == WALK) {
            checkTurnTile(scaledStepX(), scaledStepY());
            if (game.frameStart - lastStepTime > frameDelays[kind]) {
                advanceFrame();
                turnToward(direction);
                needsRedraw = true;
                if (isSameTile(game.mainActor) && game.hasActiveSlot()) {
                    game.contactFlag = true;
                    startFrightened(direction);
                }
            }
        } else if (state == FRIGHTEN && game.frameStart - reverseTime > modeDurations[kind]) {
            reverseDirection();
            blinkCountdown--;
            if (blinkCountdown == 0) {
                blinkCountdown = blinkPeriod;
                game.hitCheck = true;
            }
            needsRedraw = true;
            // Flipping does not move the actor, so this only changes when the hero moves off the
            // cell.
            if (!isSameTile(game.mainActor)) {
                startMoving(lastDirection);
            }
        }
    }

    /**
     * Tile codes 100 to 103 turn the actor RIGHT, UP, LEFT or DOWN, but only when it is near the
     * cell centre. Each call made while it is still near the centre calls startMoving again, which
     * also restarts the walk cycle.
     */
    void checkTurnTile(int nearX, int nearY) {
        int row = game.currentLevel.toRow(posX, posY);
        int col = game.currentLevel.toColumn(posX, posY);
        byte tile = game.grid[game.levelId][row][col];
        if (!waitingOffTile) {
            if (tile == 100 && isNearCenter(nearX, nearY)) {
                startMoving(RIGHT);
            } else if (tile == 101 && isNearCenter(nearX, nearY)) {
                startMoving(UP);
            } else if (tile == 102 && isNearCenter(nearX, nearY)) {
                startMoving(LEFT);
            } else if (tile == 103 && isNearCenter(nearX, nearY)) {
                startMoving(DOWN);
            }

        } else {
            waitingOffTile = tile != 100 && tile != 101
                    && tile != 102 && tile != 103;
        }
    }

    /**
     * Dispatches one update. TICK is handled here for every kind and ends at once when the game
     * has an active slot; otherwise kinds 0 and 2 use updateWalking, 1 updateByState, 4
     * updateBehavior and 5 updateIdle, and kind 3 does nothing.
     */
    void updateTick() {
        if (state == TICK) {
            if (game.hasActiveSlot()) {
                endFrightened();
            } else if (game.frameStart - flashStart > flashDelay) {
                tickFlash();
                if (flashLeft == 0) {
                    endFrightened();
                }
                needsRedraw = true;
            }
        } else if (kind != 0 && kind != 2) {
            if (kind == 1) {
                updateByState();
            } else if (kind == 4) {
                updateBehavior();
            } else if (kind == 5) {
                updateIdle();
            }
        } else {
            updateWalking();
        }
    }

   
    void updateWalking() {
        // Kinds 0 and 2 follow the alert: frightened while it is on, walking again when it ends.
        if (game.alerted && state == WALK) {
            startFrightened(direction);
        } else if (!game.alerted && state == FRIGHTEN) {
            startMoving(lastDirection);
        }
        // Syncing with the alert first means the branches below see the new state in this same
        // call.
        if (state == WALK) {
            checkTurnTile(scaledStepX(), scaledStepY());
            if (game.frameStart - lastStepTime > frameDelays[kind]) {
                advanceFrame();
                turnToward(direction);
                needsRedraw = true;
                // Reaching the hero's cell while game.isSlotPattern() holds stamps hitAt and
                // raises the shared alert, which frightens each kind 0 or 2 actor on its next
                // updateWalking.
                if (isSameTile(game.mainActor) && game.isSlotPattern()) {
                    game.hitAt = game.frameStart;
                    game.alerted = true;
                }
            }
        } else if (state == FRIGHTEN) {
            if (game.frameStart - reverseTime > modeDurations[kind]) {
                reverseDirection();
                needsRedraw = true;
            }
        }
    }

    /**
     * Kind 5 only animates in place while walking; advanceFrame switches it to FRIGHTEN when its
     * sequence wraps, and nothing in this method leaves FRIGHTEN.
     */
    void updateIdle() {
        if (state == WALK && game.frameStart - lastStepTime > frameDelays[kind]) {
            advanceFrame();
            needsRedraw = true;
        }
    }

    
    /**
     * Update for kind 1. While frightened it flips facing on a timer, and while waiting it counts
     * down and then walks. While walking, only the watcher keeps walking and steps toward the
     * hero's cell once per frame delay; any other kind 1 actor turns frightened.
     */
    void updateByState() {
        if (state == FRIGHTEN) {
            if (game.frameStart - reverseTime > modeDurations[kind]) {
                reverseDirection();
                needsRedraw = true;
            }
        } else if (state == WAIT) {
            if (game.frameStart - pauseStart > pauseDelay) {
                tickWait();
                if (waitLeft == 0) {
                    startMoving(direction);
                }
                needsRedraw = true;
            }
        } else if (state == WALK) {
            if (game.watcher != this) {
                startFrightened(direction);
            } else if (game.frameStart - lastStepTime > frameDelays[kind]) {
                int heroRow = game.currentLevel.toRow(game.mainActor.posX,
                        game.mainActor.posY);
                int heroCol = game.currentLevel.toColumn(game.mainActor.posX,
                        game.mainActor.posY);
                int turnDir = tryTurn(heroRow, heroCol);
                // -1 means the watcher already shares the hero's cell, which costs energy.
                if (turnDir == -1) {
                    game.adjustEnergy(-1);
                }
                game.refreshPending = true;
                game.hitCheck = true;
                needsRedraw = true;
            }
        }
    }

    /**
     * Moves to the next frame of the current direction's sequence, wrapping to 0; for kind 5 the
     * wrap switches to FRIGHTEN, and game.flashPhase and hitCheck are true only while its index is
     * 2. For the watcher each arrival on triggerFrames[direction] counts, and every turnLimit-th
     * one re-anchors the marker; e.g. with turnLimit 3 while facing UP, that happens the third
     * time the UP index reaches 2.
     */
    void advanceFrame() {
        if (game.watcher == this) {
            game.markersVisible = false;
        }
        frameIndices[direction]++;
        if (frameIndices[direction] >= frameCounts[kind]) {
            frameIndices[direction] = 0;
            if (kind == 5) {
                startFrightened(direction);
            }
        }
        if (kind == 5) {
            game.hitCheck = game.flashPhase = frameIndices[direction] == 2;
        }

        if (this == game.watcher) {
            if (frameIndices[direction] == triggerFrames[direction]) {
                stepCounter++;
                if (stepCounter == turnLimit) {
                    stepCounter = 0;
                    resetPosition();
                }
            }
        }
        // Stamping lastStepTime here makes the next step wait a full frame delay; the size is
        // refreshed last because the frame has changed.
        lastStepTime = game.frameStart;
        refreshFrameSize();
    }

    /**
     * Flips facing within two pairs, UP with RIGHT and LEFT with DOWN, without moving; the watcher
     * shows the markers unless the alert is on.
     */
    void reverseDirection() {
        if (game.watcher == this && !game.alerted) {
            game.markersVisible = true;
        }
        if (direction == UP) {
            direction = RIGHT;
        } else if (direction == RIGHT) {
            direction = UP;
        } else if (direction == LEFT) {
            direction = DOWN;
        } else if (direction == DOWN) {
            direction = LEFT;
        }
        refreshFrameSize();
        reverseTime = game.frameStart;
    }

    /**
     * Keeps inputDir if it is open and not the reverse of the current facing. Otherwise it tries
     * two side directions in a fixed order for each input and returns -2 if both are blocked or
     * reversing; e.g. facing DOWN and asked for UP, the reverse, it tries LEFT and then RIGHT.
     */
    int chooseDirection(int inputDir) {
        int mappedDir = inputDir;
        if (isBlocked(inputDir) || inputDir == oppositeDirection(direction)) {
            switch (inputDir) {
                case UP:
                    if (!isBlocked(LEFT) && oppositeDirection(direction) != LEFT) {
                        mappedDir = LEFT;
                    } else if (!isBlocked(RIGHT)
                            && oppositeDirection(direction) != RIGHT) {
                        mappedDir = RIGHT;
                    } else {
                        mappedDir = -2;
                    }
                    break;
                case DOWN:
                    if (!isBlocked(RIGHT) && oppositeDirection(direction) != RIGHT) {
                        mappedDir = RIGHT;
                    } else if (!isBlocked(LEFT) && oppositeDirection(direction) != LEFT) {
                        mappedDir = LEFT;
                    } else {
                        mappedDir = -2;
                    }
                    break;
                case LEFT:
                    if (!isBlocked(DOWN) && oppositeDirection(direction) != DOWN) {
                        mappedDir = DOWN;
                    } else if (!isBlocked(UP) && oppositeDirection(direction) != UP) {
                        mappedDir = UP;
                    } else {
                        mappedDir = -2;
                    }
                    break;
                case RIGHT:
                    if (!isBlocked(UP) && oppositeDirection(direction) != UP) {
                        mappedDir = UP;
                    } else if (!isBlocked(DOWN)
                            && oppositeDirection(direction) != DOWN) {
                        mappedDir = DOWN;
                    } else {
                        mappedDir = -2;
                    }
                    break;
            }
        }
        return mappedDir;
    }

}

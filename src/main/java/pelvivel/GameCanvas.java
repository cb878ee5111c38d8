/*
 * Runs an isometric stealth game on a full-screen canvas. Every scene draw goes into an off-screen
 * back buffer, and paint copies that buffer to the screen before adding queued text, the HUD
 * overlays and the wait message. runLoop drives each frame in a fixed order: timers, key polling,
 * game rules in updateGame, choosing the nearest watcher in selectActor, ticking up to four
 * actors, and redrawing only the dirty rectangle held in left/top/right/bottom, then pacing with
 * frameLimit. Level geometry comes from a MapRenderer and actors are Mover objects that both
 * receive this canvas. Dialogs and the inventory panel run their own nested loops on the same back
 * buffer and key arrays.
 */
package pelvivel;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Core game canvas: state, input, actors, rendering, main loop.
 */
public class GameCanvas extends FullCanvas {

    /**
     * Image table indexed by fixed slot numbers that the whole class hard-codes (for example 2
     * dialog, 3 small font, 28 carried items). loadCommonImages, loadLevelActors and showTitleCard
     * fill it; clearImages, clearHudImages and unloadLevel null entries so memory can be
     * reclaimed.
     */
    Image[] spriteList;
    /**
     * Chunk size for the scratch read in loadResourceBytes; a resource of any length is measured
     * by repeated reads of this many bytes.
     */
    int bufSize;
    int frameCount;
    int frameTotal;
    /**
     * Running timing balance for frameLimit: positive means frames finished early and that many
     * milliseconds remain to wait, negative means the loop is behind.
     */
    long skewMs;
    /**
     * Added to every queued text position and clip in queueText, so all queued text can be shifted
     * together.
     */
    int textOffsetX;
    int textOffsetY;
    /**
     * Slot of the sound last started by playSound, with 0 meaning none; slot 0 is therefore never
     * tracked as the playing sound.
     */
    int playingSound;
    int soundVolume;
    Sound[] soundList;
    /**
     * Per-slot sound priority; loadSound sets it equal to the slot number, so a higher slot may
     * interrupt a lower one in playSound.
     */
    int[] priority;
    InputStream[] soundStreams;
    byte[] buffer;
    boolean soundLoaded;
    boolean dirtyFlag;
    /**
     * Holds the Graphics anchor flags for each queued text entry; the colour is kept in
     * textColors.
     */
    int[] anchors;
    Font[] fonts;
    int[] clipHs;
    /**
     * clipHs, clipWs, clipXs and clipYs are parallel to strings and keep the clip that was active
     * when each text entry was queued.
     */
    int[] clipWs;
    int[] clipXs;
    int[] clipYs;
    int[] textColors;
    int[] textX;
    int[] textY;
    int[] shadows;
    String[] strings;
    /**
     * Indexed by getGameAction of a key, so directional and fire presses can be tested
     * independently of the device's raw key codes.
     */
    boolean[] actionHeld;
    int modeInventory;
    InputStream resourceStream;
    /**
     * Flags for negative (device-specific) key codes, stored at index -code; heldKeys holds
     * non-negative codes at their own index.
     */
    boolean[] gameKeyHeld;
    boolean[] heldKeys;
    int maxEnergy;
    int initLives;
    /**
     * Size of the actor pool in actorObjs and activeFlags; spawn, selection and update loops all
     * iterate up to this bound.
     */
    static int ACTOR_LIMIT = 4;
    int slotCount;
    int endingSteps;
    Font currentFont;
    int textCount;
    int viewW;
    int centerX;
    int viewH;
    int centerY;
    /**
     * Sentinel for moveReq meaning no movement was requested this frame; handleMove is only called
     * when moveReq differs from it.
     */
    static int NONE_MOVE = -4500;
    int itemCount;
    int modePlay;
    int countdownStart;
    /**
     * Per-size table of glyph start positions in the font sheets: row 0 serves sheet 21 and row 1
     * sheet 3. Letters use columns 0 to 25; glyphWidthTable is derived from successive
     * differences.
     */
    int[][] glyphOffsetTable;
    int soundEnabled;
    long frameStart;
    long lastFrame;
    int menuIndex;
    int menuOffset;
    int camX;
    int camY;
    /**
     * Glyph widths built by setViewSize; each row has one fewer entry than the matching
     * glyphOffsetTable row.
     */
    int[][] glyphWidthTable;
    boolean alerted;
    /**
     * Minimum gap in milliseconds between restarts of alarm sound 1 in tickAlarm.
     */
    long alarmInterval;
    /**
     * Marks which actorObjs entries are live; only flagged actors are updated, drawn, selected or
     * kept by spawnActors.
     */
    boolean[] activeFlags;
    MapRenderer currentLevel;
    boolean viewChanged;
    boolean blinking;
    int currentDir;
    int index;
    int tmpX;
    boolean forceView;
    /**
     * Column half of each slot's stored drop cell, paired with the row in itemRows; placeSlots
     * writes both and updateGame resets them to -1 once used.
     */
    int[] itemCols;
    int[][] animFrames;
    int[] propFrameCounts;
    int animFrame;
    int[][] propFrameOffsets;
    /**
     * Slots whose item is currently in use; each busy slot adds its slotDelays time to the energy
     * drain interval and widens the hero's redraw box.
     */
    boolean[] busy;
    int[] itemRows;
    /**
     * Per-slot frame sequence indexed by animFrame; leftBound and rightBound use the resulting
     * frame to size each busy slot's sprite.
     */
    int[][] animOrder;
    int animCount;
    int startAnim;
    int[][] deltaTable;
    /**
     * When true, the watcher's zone rectangle is always merged into its redraw box in updateActor;
     * otherwise forceView has to request it.
     */
    boolean markersVisible;
    /**
     * zoneBottom, zoneLeft, zoneRight and zoneTop are the screen rectangle of the watcher's zone,
     * computed in updateWatcherZone from the cell range zoneMinRow..zoneMaxRow by
     * zoneMinCol..zoneMaxCol.
     */
    int zoneBottom;
    int zoneMaxRow;
    int zoneLeft;
    int zoneMinCol;
    /**
     * Mask over the size-by-size zone: a 1 marks a cell where the hero can be spotted, 0 one where
     * they cannot. checkClear reads it rotated to the watcher's facing.
     */
    int[][] zoneMask;
    int zoneRight;
    int zoneMaxCol;
    /**
     * Side length, in cells, of the watcher's square zone.
     */
    int zoneSize;
    int zoneTop;
    int zoneMinRow;
    int tmpRight;
    /**
     * The nearest active kind-1 actor chosen each frame by selectActor. It is the watcher whose
     * zone is checked, not the hero under the player's control.
     */
    Mover watcher;
    int levelId;
    /**
     * left, top, right and bottom form the dirty rectangle in view coordinates; callers set them
     * and then call redrawDirty, which clears and repaints only that area.
     */
    int bottom;
    int left;
    int right;
    int top;
    int tmpWidth;
    int bestDist;
    int dist2;
    boolean hideHero;
    boolean redrawFlag;
    boolean hint;
    boolean pauseRequested;
    boolean paused;
    boolean canDraw;
    /**
     * Mover that receives the shared sprite loads and mode durations for each level's actor kinds
     * in loadLevelActors.
     */
    Mover spriteLoader;
    /**
     * Draw list passed to the map painter, with mainActor first and then the active pool actors;
     * rebuildActorList refills it and sortActorsByCell reorders it before each paint.
     */
    Mover[] actorArray;
    int ddx;
    int ddy;
    int halfW;
    /**
     * Pixels of HUD bar per unit of energy.
     */
    int energyBarStep;
    int startC;
    int startR;
    /**
     * Energy meter from 0 to maxEnergy. It is drained and refilled in updateGame, drawn as the HUD
     * bar, and reaching 0 costs a life.
     */
    int energy;
    int hudBarHeight;
    long baseDelay;
    /**
     * Extra milliseconds per busy slot added to baseDelay by totalDelay.
     */
    long[] slotDelays;
    long regenDelay;
    int mode;
    Graphics canvasGraphics;
    boolean hasSuitcase;
    boolean[] collected;
    int[] hydeTiles;
    boolean waitScreen;
    boolean touchedItem;
    long blinkInterval;
    int blinkSteps;
    boolean contactFlag;
    boolean flashPhase;
    int blinkStep;
    /**
     * The hero the player moves. Its posX/posY are world pixels that the map converts to cells
     * with toRow and toColumn.
     */
    Mover mainActor;
    int keyD;
    int keyL;
    int actionKey;
    int keyR;
    int keyLS;
    int keyRS;
    int keyU;
    int[] labTiles;
    /**
     * Time of the last alarm sound restart; tickAlarm compares it with frameStart.
     */
    long lastAlarm;
    long lastMoveTime;
    long lastTick;
    long lastBlinkStep;
    long startTime;
    /**
     * Horizontal world-to-view offset set by centerCamera; scrollOffset is the vertical one.
     */
    int camOffsetX;
    int[] leicesterTiles;
    int lives;
    long countdownGap;
    Mover[] actorObjs;
    Font bigFont;
    String[] texts;
    int halfFontHeight;
    /**
     * Owning game; it supplies waitForAnyKey, runOptionsMenu, the playing flag and the game
     * thread.
     */
    PelviVel game = null;
    long alertTimeout;
    int moveReq;
    int levelScore;
    int cellColHero;
    int movedB;
    int movedL;
    int movedR;
    int movedT;
    int cellRowHero;
    int actorCount;
    /**
     * Number of leading actorArray entries handed to drawGrid; sortActorsByCell sets it to one
     * past the last on-canvas actor and addActor resets it to 0.
     */
    int paintCount;
    Image backBuffer;
    int boundB;
    int boundL;
    int boundR;
    int boundT;
    boolean itemPrompted;
    boolean suitcasePrompted;
    /**
     * Per-level cell code grids indexed [levelId][row][col]; spawnActor reads marker codes from
     * them and pickups overwrite cells with 0.
     */
    byte[][][] grid;
    boolean done;
    boolean respawnPending;
    /**
     * Slots holding an item that is available to put into use; the inventory only offers slots
     * that are waiting and not busy.
     */
    boolean[] slotWaiting;
    /**
     * Extra rectangle as left, top, right, bottom that applyMove and updateView merge into the
     * hero's redraw box.
     */
    int[] bounds;
    int slotCursor;
    int[] targetFrameOffsets;
    long countdownStep;
    boolean gameWon;
    /**
     * While true, updateTimer runs each frame, counting timerCount down and redrawing the area
     * above the hero.
     */
    boolean timerActive;
    int timerCount;
    /**
     * Frame time when the watcher last spotted the hero; the alert lapses once no watcher is
     * present for alertTimeout after this.
     */
    long hitAt;
    int suitcaseCol;
    int actorScreenX;
    int[] suitcaseFrameOffsets;
    int suitcaseRow;
    int actorScreenY;
    /**
     * The hit check in updateGame only runs while this is true, and it is cleared after that first
     * pass.
     */
    boolean hitCheck;
    /**
     * Vertical world-to-view offset set by centerCamera; world y minus this gives view y.
     */
    int scrollOffset;
    int[] undergroundTiles;
    boolean refreshPending;
    int stepX2;
    int stepY2;
    boolean lastAuto;
    int endingFrame;
    int endingFrameWidth;

    /**
     * Width-table index of the glyph for digit 0.
     */
    static final int glyphWidthIndexDigit = 26;

    /**
     * Sets tuning constants and preallocates fixed arrays. View-dependent state (back buffer,
     * fonts, glyph widths) is created later by setViewSize, so no drawing method may run before
     * that call.
     */
    public GameCanvas(PelviVel game) {
        currentLevel = null;
        spriteLoader = null;
        initLives = 3;
        lives = initLives;
        modePlay = 0;
        modeInventory = 1;
        mode = modePlay;
        waitScreen = false;
        levelId = 0;
        // Per-level sprite-slot lists handed to MapRenderer by loadLevel; this one serves level 0
        // and the next three serve levels 1, 2 and 3.
        hydeTiles = new int[]{8, 13, 14, 1, 5, 11, 15, 31, 32, 33, 34, 35, 39};
        leicesterTiles = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 36, 37, 38, 31, 39, 40};
        undergroundTiles = new int[]{16, 17, 18, 19, 20, 21, 22, 23, 24};
        labTiles = new int[]{25, 26, 30, 44, 43, 42, 41, 27, 29, 28};
        redrawFlag = false;
        alerted = false;
        alertTimeout = 10000L;
        markersVisible = true;
        hint = false;
        alarmInterval = 700L;
        refreshPending = false;
        blinkSteps = 4;
        blinkStep = 0;
        // Interval in milliseconds between steps of the hit-blink sequence in tickBlink.
        blinkInterval = 250L;
        blinking = false;
        done = false;
        // Minimum gap between starts of the countdown in checkTimer.
        countdownGap = 3000L;
        countdownStep = 200L;
        startTime = 0L;
        timerActive = false;
        paused = false;
        countdownStart = 4;
        timerCount = countdownStart;
        gameWon = false;
        endingSteps = 27;
        endingFrame = 0;
        endingFrameWidth = 0;
        contactFlag = false;
        flashPhase = false;
        hitCheck = true;
        itemPrompted = false;
        suitcasePrompted = false;
        hasSuitcase = false;
        touchedItem = false;
        // Four item slots; busy, slotWaiting, itemRows, itemCols, slotDelays and animOrder are all
        // sized or indexed by this count.
        slotCount = 4;
        busy = new boolean[slotCount];
        slotWaiting = new boolean[slotCount];
        baseDelay = 5000L;
        // Per-slot drain additions; with slots 0 and 3 busy the interval is 5000 + 10000 + 4000 =
        // 19000 ms.
        slotDelays = new long[]{10000L, 10000L, 20000L, 4000L};
        regenDelay = 5000L;
        mainActor = null;
        itemRows = new int[slotCount];
        itemCols = new int[slotCount];
        propFrameCounts = new int[]{3, 3, 3, 1};
        animCount = 4;
        animOrder = new int[][]{{0, 1, 2, 1}, {0, 1, 2, 1}, {0, 1, 2, 1}, {0, 0, 0, 0}};
        animFrame = 1;
        propFrameOffsets = new int[][]{{0, 11, 20, 28, 40, 49, 56, 63, 72, 84, 92, 100, 112},
                {0, 8, 18, 32, 41, 52, 67, 82, 93, 102, 116, 126, 134},
                {0, 14, 27, 40, 54, 68, 82, 96, 110, 123, 137, 150, 164}, {0, 9, 18, 27, 36}};
        startAnim = 1;
        animFrames = new int[][]{{0, 0, 0, 0, 0, 0}, {9, 10, 10, 9, 10, 10}, {3, 4, 3, 4, 4, 4}, {22, 23, 22, 23, 24, 23}};
        deltaTable = new int[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {1, -1, -1, 0, -1, -1, -1, 1, 1, 0, 1, 1},
                {1, -2, -1, -1, -2, 0, -1, 2, 1, 1, 2, 0}, {1, -1, 0, -2, 0, 0, -1, 1, 0, 2, 0, 0}};
        targetFrameOffsets = new int[]{0, 10, 26, 40};
        slotCursor = 0;
        bounds = new int[4];
        suitcaseRow = -1;
        suitcaseCol = -1;
        suitcaseFrameOffsets = new int[]{0, 8, 16};
        itemCount = 4;
        grid = new byte[itemCount][][];
        actorObjs = new Mover[ACTOR_LIMIT];
        activeFlags = new boolean[ACTOR_LIMIT];
        actorArray = new Mover[100];
        paintCount = 0;
        zoneSize = 3;
        watcher = null;
        zoneMask = new int[][]{{1, 1, 1}, {1, 1, 1}, {0, 1, 0}};
        respawnPending = false;
        collected = new boolean[itemCount];
        // Each frame starts with no move request; readInput sets it to 1, 6, 2 or 5.
        moveReq = NONE_MOVE;
        pauseRequested = false;
        hideHero = false;
        viewChanged = false;
        energyBarStep = 5;
        maxEnergy = 10;
        hudBarHeight = 6;
        energy = maxEnergy;
        strings = new String[100];
        anchors = new int[100];
        textColors = new int[100];
        textX = new int[100];
        textY = new int[100];
        shadows = new int[100];
        clipXs = new int[100];
        clipYs = new int[100];
        clipWs = new int[100];
        clipHs = new int[100];
        fonts = new Font[100];
        textCount = 0;
        textOffsetX = 0;
        textOffsetY = 0;
        dirtyFlag = true;
        glyphOffsetTable = new int[][]{{0, 10, 20, 29, 39, 48, 57, 67, 77, 82, 92, 102, 111, 123, 135, 145, 154, 164, 174, 182, 191,
                202, 212, 228, 238, 248, 257},
                {0, 6, 11, 16, 22, 27, 32, 38, 44, 46, 50, 55, 59, 67, 73, 79, 84, 90, 95, 99, 105, 111, 117, 125, 131,
                137, 143, 145, 150, 152}};
        // Negative codes for the directional keys and the soft keys; -6 and -7 serve as the left
        // and right soft keys in readInput, runInventory and the dialogs.
        keyU = -1;
        keyD = -2;
        keyL = -3;
        keyR = -4;
        // Raw key code the device reports for the FIRE game action.
        actionKey = getKeyCode(FIRE);
        keyLS = -6;
        keyRS = -7;
        // Key flag arrays indexed by code (up to 149, as keyPressed keeps) or by negated code.
        heldKeys = new boolean[150];
        gameKeyHeld = new boolean[100];
        actionHeld = new boolean[100];
        spriteList = new Image[100];
        soundList = new Sound[10];
        levelScore = 0;
        soundVolume = 0;
        menuIndex = 0;
        menuOffset = 0;
        frameTotal = 0;
        frameCount = 0;
        soundLoaded = false;
        buffer = null;
        bufSize = 1024;
        playingSound = 0;
        priority = new int[10];
        soundStreams = new InputStream[10];
        // Any non-zero value enables playback in playSound.
        soundEnabled = 80;
        this.game = game;
        // Created last, once this canvas's other fields are set, since the Mover receives the
        // canvas.
        this.spriteLoader = new Mover(this);
    }

    
    /**
     * Narrows the image height to short; the slot must already hold an image.
     */
    short getSpriteHeight(int idx) {
        return (short) (this.spriteList[idx].getHeight());
    }

    
    short getSpriteWidth(int idx) {
        return (short) (this.spriteList[idx].getWidth());
    }

    
    /**
     * Fills the whole view with black, resetting the clip first; skipped on frames where
     * frameLimit has suppressed drawing.
     */
    void clearCanvas() {
        if (!this.canDraw) {
            return;
        }

        this.canvasGraphics.setClip(0, 0, this.viewW, this.viewH);
        this.canvasGraphics.setColor(0, 0, 0);
        this.canvasGraphics.fillRect(0, 0, this.viewW, this.viewH);
    }

    
    /**
     * Returns a resource's length in bytes by reading it to the end in bufSize chunks, or 0 when
     * it is missing or a read fails. Example: a 2500-byte resource with a 1024-byte buffer reads
     * 1024, 1024 and 452, then -1, giving 2500.
     */
    int loadResourceBytes(String name) {
        int status;
        int total;

        status = -2;
        total = 0;

        // References are dropped before the collector runs so the previous buffer can be reclaimed
        // before the new one is allocated.
        buffer = null;
        resourceStream = null;

        System.gc();

        buffer = new byte[bufSize];
        resourceStream = getClass().getResourceAsStream(name.toLowerCase());

        if (resourceStream == null) {
            return 0;
        }

        try {
            // status starts at -2 so the loop runs at least once; it stops on end of stream (-1)
            // or on a read that returns 0 bytes.
            while (status != -1 & status != 0) {
                status = resourceStream.read(buffer);

                if (status != -1) {
                    total += status;
                }
            }

            resourceStream.close();
            return total;
        } catch (IOException ex) {
            this.resourceStream = null;
            return 0;
        }
    }

    
    /**
     * Draws text with a bitmap font and returns its width in pixels. Each glyph is drawn by
     * clipping to its width on screen and shifting the whole sheet left by that glyph's offset.
     * size 1 selects sheet 3 with table row 1, any other value sheet 21 with the row given by
     * size. align below 0 starts at x, 0 centres on x and above 0 ends at x.
     */
    int drawGlyphText(Graphics graphics, int x, int y, String text, int align, int spacing, int size) {

        int sheet = 21;
        if (size == 1) {
            sheet = 3;
        }

        String upper = text.toUpperCase();
        int startX = 0;
        // prefix[k] is the pixel width of the first k characters. Example with size 1: "AB" gives
        // A = 6 - 0 = 6 and B = 11 - 6 = 5, so prefix is {0, 6, 11}.
        int[] prefix = new int[upper.length() + 1];
        prefix[0] = 0;

        // Precompute widths
        for (int k = 1; k <= upper.length(); k++) {
            // Input is upper-cased first, so lowercase letters use the capital glyphs.
            char ch = upper.charAt(k - 1);
            if (ch >= '0' && ch <= '9') {
                prefix[k] = prefix[k - 1] + glyphWidthTable[size][(ch - '0') + glyphWidthIndexDigit];
            } else if (ch >= 'A' && ch <= 'Z') {
                prefix[k] = prefix[k - 1] + glyphWidthTable[size][ch - 'A'];
            } else if (ch == '!') {
                prefix[k] = prefix[k - 1] + glyphWidthTable[size][26];
            } else if (ch == '?') {
                prefix[k] = prefix[k - 1] + glyphWidthTable[size][27];
            } else if (ch == '.') {
                prefix[k] = prefix[k - 1] + glyphWidthTable[size][28];
            } else {
                // Any other character, such as a space, advances 3 pixels and draws nothing in the
                // loop below.
                prefix[k] = prefix[k - 1] + 3;
            }
        }
        
        // Draw each character
        for (int k = 0; k < upper.length(); k++) {
            // Align
            if (align < 0) {
                startX = 0;
            }
            if (align == 0) {
                // Centring shifts left by half the total width: for a total of 11 with spacing 0,
                // startX is -(11 >> 1) = -5. The shift applies to the whole sum.
                startX = -(prefix[prefix.length - 1] + spacing * prefix.length >> 1);
            }
            if (align > 0) {
                startX = -(prefix[prefix.length - 1] + spacing * prefix.length);
            }

            char ch = upper.charAt(k);
            if (ch >= '0' & ch <= '9') {
                // The clip is the glyph's box on screen; drawing the sheet at x minus the glyph's
                // offset makes only that glyph fall inside it.
                graphics.setClip(x + prefix[k] + spacing * k + startX, y, glyphWidthTable[size][(ch - '0') + glyphWidthIndexDigit], spriteList[sheet].getHeight());
                graphics.drawImage(spriteList[sheet], x - glyphOffsetTable[size][(ch - '0') + glyphWidthIndexDigit] + prefix[k] + spacing * k + startX, y, Graphics.LEFT | Graphics.TOP);
            } else if (ch >= 'A' & ch <= 'Z') {
                graphics.setClip(x + prefix[k] + spacing * k + startX, y, glyphWidthTable[size][ch - 'A'], spriteList[sheet].getHeight());
                graphics.drawImage(spriteList[sheet], x - glyphOffsetTable[size][ch - 'A'] + prefix[k] + spacing * k + startX, y, Graphics.LEFT | Graphics.TOP);
            } else if (ch == '!') {
                graphics.setClip(x + prefix[k] + spacing * k + startX, y, glyphWidthTable[size][26], spriteList[sheet].getHeight());
                graphics.drawImage(spriteList[sheet], x - glyphOffsetTable[size][26] + prefix[k] + spacing * k + startX, y, Graphics.LEFT | Graphics.TOP);
            } else if (ch == '?') {
                graphics.setClip(x + prefix[k] + spacing * k + startX, y, glyphWidthTable[size][27], spriteList[sheet].getHeight());
                graphics.drawImage(spriteList[sheet], x - glyphOffsetTable[size][27] + prefix[k] + spacing * k + startX, y, Graphics.LEFT | Graphics.TOP);
            } else if (ch == '.') {
                graphics.setClip(x + prefix[k] + spacing * k + startX, y, glyphWidthTable[size][28], spriteList[sheet].getHeight());
                graphics.drawImage(spriteList[sheet], x - glyphOffsetTable[size][28] + prefix[k] + spacing * k + startX, y, Graphics.LEFT | Graphics.TOP);
            }

            // Restores the full-view clip after each glyph so later drawing is not confined to the
            // last glyph box.
            graphics.setClip(0, 0, this.viewW, this.viewH);
        }

        // The returned width counts spacing once per prefix entry, which is length + 1 times.
        return prefix[prefix.length - 1] + spacing * prefix.length;
    }

    
    /**
     * Queues a string to be drawn later in paint, on top of the back buffer, capturing the current
     * colour, clip and font. align 1 means left, 0 centred and -1 right. Only entries with y
     * between -15 and viewH are kept. Once 99 entries exist, further calls keep overwriting the
     * last one.
     */
    void queueText(int shadow, int x, int y, String str, int align) {
        if (!this.canDraw) {
            return;
        }

        int flags = 0;
        if (align == 1) {
            flags = Graphics.TOP | Graphics.LEFT;
        }
        if (align == 0) {
            flags = Graphics.TOP | Graphics.HCENTER;
        }
        if (align == -1) {
            flags = Graphics.TOP | Graphics.RIGHT;
        }

        if ((y < this.viewH) & (y > -15)) {
            this.shadows[textCount] = shadow;
            this.textX[textCount] = x + this.textOffsetX;
            // halfFontHeight is half the font height, so the given y marks the text's vertical
            // middle.
            this.textY[textCount] = y + this.textOffsetY - this.halfFontHeight;
            this.strings[textCount] = str;
            this.anchors[textCount] = flags;
            this.textColors[textCount] = this.canvasGraphics.getColor();
            this.clipXs[textCount] = this.canvasGraphics.getClipX()
                    + this.textOffsetX;
            this.clipYs[textCount] = this.canvasGraphics.getClipY()
                    + this.textOffsetY;
            this.clipWs[textCount] = this.canvasGraphics.getClipWidth();
            this.clipHs[textCount] = this.canvasGraphics.getClipHeight();
            this.fonts[textCount] = this.currentFont;
            textCount++;
            if (textCount > 99) {
                textCount = 99;
            }
        }
    }

    
    /**
     * Draws and empties the text queue. Style 1 entries first get a black copy offset by one pixel
     * down and right as a shadow, then the text in its recorded colour.
     */
    void flushText(Graphics graphics) {
        for (int k = 0; k < textCount; k++) {
            graphics.setFont(fonts[k]);
            graphics.setClip(clipXs[k], clipYs[k], clipWs[k],
                    clipHs[k]);

            if (shadows[k] == 1) {
                graphics.setColor(0);
                graphics.drawString(strings[k], textX[k] + 1,
                        textY[k] + 1, anchors[k]);
            }

            graphics.setColor(textColors[k]);
            graphics.drawString(strings[k], textX[k], textY[k],
                    anchors[k]);
        }

        // Restores the full canvas clip so later overlay drawing in paint is not confined to the
        // last text's clip.
        graphics.setClip(0, 0, getWidth(), getHeight());
        textCount = 0;
    }

    
    /**
     * Called by the platform when the canvas leaves the screen; it flags the wait screen so loops
     * block in pollWait and paint shows the start message.
     */
    protected void hideNotify() {
        this.markHidden();
    }

    
    protected void showNotify() {
    }

    
    /**
     * Clamps the requested view to the canvas and builds the back buffer, fonts and glyph widths;
     * it must run before any drawing. camX and camY centre the view on the canvas: for example a
     * 176x208 canvas with a 176x200 view gives camY = 4.
     */
    void setViewSize(int w, int h) {
        if (w > getWidth()) {
            this.viewW = getWidth();
        } else {
            this.viewW = w;
        }

        if (h > getHeight()) {
            this.viewH = getHeight();
        } else {
            this.viewH = h;
        }

        // The old buffer is released before allocating the replacement, so both do not stay
        // referenced at once.
        backBuffer = null;

        backBuffer = Image.createImage(this.viewW, this.viewH);
        this.canvasGraphics = backBuffer.getGraphics();
        this.setFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);

        centerX = this.viewW >> 1;
        centerY = this.viewH >> 1;

        dirtyFlag = true;

        bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        halfFontHeight = bigFont.getHeight() / 2;
        canvasGraphics.setFont(bigFont);

        glyphWidthTable = new int[2][];
        glyphWidthTable[0] = new int[glyphOffsetTable[0].length - 1];
        glyphWidthTable[1] = new int[glyphOffsetTable[1].length - 1];

        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < glyphWidthTable[i].length; j++) {
                // Width of glyph j is the next start minus this one; row 1 starting 0, 6, 11 gives
                // widths 6 and 5.
                glyphWidthTable[i][j] = glyphOffsetTable[i][j + 1] - glyphOffsetTable[i][j];
            }
        }
        camX = (getWidth() - this.viewW) / 2;
        camY = (getHeight() - this.viewH) / 2;
    }

    
    /**
     * Resets the frameLimit baseline so time spent outside the loop is not counted as lag, and
     * allows drawing.
     */
    void startTimer() {
        lastFrame = System.currentTimeMillis();
        skewMs = 0L;

        canDraw = true;
    }

    
    /**
     * The sign of the code selects the array: non-negative codes index heldKeys, negative ones
     * index gameKeyHeld at -code.
     */
    boolean isKeyHeld(int code) {
        if (code >= 0) {
            return heldKeys[code];
        } else {
            return gameKeyHeld[-code];
        }
    }

    
    /**
     * Loads /res/png/<name>.png into a slot; on an I/O error it returns false and leaves the slot
     * unchanged.
     */
    boolean loadImage(int slot, String name) {
        String path = "/res/png/" + name + ".png";
        try {
            spriteList[slot] = Image.createImage(path);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    
    /**
     * Replaces the sound in a slot. The length is measured first with loadResourceBytes, then the
     * stream is reopened and read into an array of exactly that size. Any I/O error leaves the
     * slot empty, and the priority becomes the slot number.
     */
    void loadSound(int slot, String name, int type) {
        resourceStream = null;

        if (soundList[slot] != null) {
            soundList[slot].release();
            soundList[slot] = null;
        }

        int len;
        len = loadResourceBytes(name.toLowerCase());
        buffer = null;
        buffer = new byte[len];

        try {
            resourceStream = getClass().getResourceAsStream(name.toLowerCase());
            resourceStream.read(buffer);
            resourceStream.close();

            priority[slot] = slot;
            soundList[slot] = new Sound(buffer, type);
        } catch (IOException ex) {
        }
    }

    
    /**
     * Starts a sound if enabled and loaded. A different slot that is still playing wins only if
     * its priority is higher: with slot 4 playing, a request for slot 2 returns false, while one
     * for slot 5 stops slot 4 and plays. The loops argument is passed to play; any exception from
     * the sound API yields false.
     */
    boolean playSound(int slot, int a, int b, int loops) {
        if (soundEnabled == 0) {
            return false;
        }

        if (soundList[slot] == null) {
            return false;
        }

        if (playingSound > 0) {
            if (playingSound != slot
                    && soundList[playingSound].getState() == Sound.SOUND_PLAYING) {
                if (priority[playingSound] > priority[slot]) {
                    return false;
                } else {
                    soundList[playingSound].stop();
                    playingSound = 0;
                }
            }
        }

        try {
            // Restarting a slot that is already playing stops it first so it starts from the
            // beginning.
            if (soundList[slot] != null && soundList[slot].getState() == Sound.SOUND_PLAYING) {
                soundList[slot].stop();
            }

            soundList[slot].play(loops);
            playingSound = slot;
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    
    boolean isSoundPlaying(int slot) {
        if (soundList[slot] != null) {
            return soundList[slot].getState() == Sound.SOUND_PLAYING;
        }

        return false;
    }

    
    /**
     * Draws a sprite into the back buffer and swallows any exception, such as one from an empty
     * slot, so a missing image skips the draw.
     */
    void drawImage(int slot, int x, int y, int anchorFlags) {
        if (!this.canDraw) {
            return;
        }

        try {
            this.canvasGraphics.drawImage(this.spriteList[slot], x, y, anchorFlags);
        } catch (Exception ex) {
        }
    }

    
    /**
     * Spins until any key flag is set, scanning codes from -99 to 149, then clears all flags and
     * returns the highest held code found in that scan; it blocks the calling thread until then.
     */
    int waitForKey() {
        int pressed;

        pressed = 0;

        while (pressed == 0) {
            for (int code = -gameKeyHeld.length + 1; code < heldKeys.length; code++) {
                if (isKeyHeld(code)) {
                    pressed = code;
                }
            }
        }

        this.clearAllKeys();

        return pressed;
    }

    
    void clearKey(int code) {
        if (code >= 0) {
            heldKeys[code] = false;
        } else {
            gameKeyHeld[-code] = false;
        }
    }

    
    void clearAllKeys() {
        for (int k = 0; k < heldKeys.length; k++) {
            heldKeys[k] = false;
        }

        for (int k = 0; k < gameKeyHeld.length; k++) {
            gameKeyHeld[k] = false;
        }

        for (int k = 0; k < actionHeld.length; k++) {
            actionHeld[k] = false;
        }
    }

    
    /**
     * Records the game action for every code before the range check, so codes above 149 still
     * register as actions while their raw flag is skipped.
     */
    public void keyPressed(int code) {
        actionHeld[getGameAction(code)] = true;

        if (code > 149) {
            return;
        }

        if (code >= 0) {
            heldKeys[code] = true;
        } else {
            gameKeyHeld[-code] = true;
        }
    }

    
    /**
     * Mirrors keyPressed, clearing the action and raw flags.
     */
    public void keyReleased(int code) {
        actionHeld[getGameAction(code)] = false;

        if (code > 149) {
            return;
        }

        if (code >= 0) {
            heldKeys[code] = false;
        } else {
            gameKeyHeld[-code] = false;
        }
    }

    
    /**
     * Stops a slot and, if it was playing, resets playingSound to 0 so playSound's priority check
     * no longer sees it.
     */
    void stopSound(int slot) {
        if (soundList[slot] != null) {
            if (isSoundPlaying(slot)) {
                playingSound = 0;
            }
            soundList[slot].stop();
        }
    }

    
    /**
     * Paces the loop to ms per frame. A frame that ends early busy-waits the surplus; a late frame
     * suppresses drawing on the next one until the debt exceeds eight frames, then draws anyway
     * and clears it. Example at 100 ms: a 60 ms frame waits about 40 ms; a 150 ms frame sets
     * skewMs to -50 and canDraw false; below -800 drawing is forced and the balance reset.
     */
    void frameLimit(int ms) {
        long now = System.currentTimeMillis();
        long elapsed = now - lastFrame;
        skewMs += ms - elapsed;

        if (skewMs > 0) {

            if (canDraw) {
                long spent = 0;
                while (skewMs - spent > 0) {
                    spent = System.currentTimeMillis() - now;
                }
                // The measured wait is subtracted so any overshoot carries into the next frame's
                // balance.
                skewMs -= spent;
            }
            canDraw = true;
        } else {
            canDraw = false;
            if (skewMs < -(ms << 3)) {
                canDraw = true;
                skewMs = 0;
            }
        }
        lastFrame = System.currentTimeMillis();
    }

    
    /**
     * Repaints only the view area in canvas coordinates and blocks until the paint has run, so the
     * back buffer shows before the caller continues.
     */
    void requestRepaint() {

        if (!this.canDraw) {
            return;
        }

        dirtyFlag = true;

        this.repaint(camX, camY, viewW, viewH);
        this.serviceRepaints();
    }

    
    /**
     * Only sets the flag; it is cleared by drawStartMessage when messages are missing, or
     * elsewhere.
     */
    void markHidden() {

        if (!this.waitScreen) {
            this.waitScreen = true;
        }
    }

    
    /**
     * Appends to the draw list and silently drops actors once 100 are held; paintCount is reset so
     * the next sort recomputes it.
     */
    void addActor(Mover actor) {
        if (actorCount == 100) {
            return;
        }

        actorArray[actorCount] = actor;

        actorCount++;
        this.paintCount = 0;
    }

    
    /**
     * Modal yes/no dialog redrawn every pass until a soft key is pressed: left returns true and
     * right false. The question is texts[27] and the button labels are texts[1] and [2].
     */
    boolean showConfirm() {
        int done = 0;
        halfFontHeight = bigFont.getHeight() / 2;

        boolean result = false;
        while (done == 0) {
            // Blocks here while the canvas is marked hidden, so the dialog resumes cleanly when it
            // returns.
            pollWait();
            this.canvasGraphics.setClip(0, 0, this.viewW, this.viewH);
            // This loop never calls frameLimit, so canDraw is forced on; otherwise drawImage and
            // requestRepaint could stay suppressed from the last game frame.
            canDraw = true;

            // Dialog background
            this.drawImage(2, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);

            // Exit icon
            tmpWidth = getSpriteWidth(17) >> 1;
            // Sprite 17 is drawn through a window the size of half its width, times two, placed 13
            // pixels inside the dialog's left edge and centred on that point.
            short boxH = getSpriteHeight(17);
            int boxY = centerY - (boxH / 2);
            int boxX = centerX - (getSpriteWidth(2) / 2) + 13 - tmpWidth;
            this.canvasGraphics.setClip(boxX, boxY, tmpWidth * 2, boxH);
            this.canvasGraphics.drawImage(this.spriteList[17], boxX, boxY, Graphics.LEFT | Graphics.TOP);

            // Question text
            measureText(texts[1], 0, 1);
            drawGlyphText(this.canvasGraphics, centerX, centerY - (getSpriteHeight(21) / 2) + 2, this.texts[27], 0, 0, 1);

            // Left button
            this.drawImage(5, 0, this.viewH, Graphics.BOTTOM | Graphics.LEFT);
            drawGlyphText(this.canvasGraphics, 10, this.viewH - getSpriteHeight(3) - 6, texts[1], -1, 0, 1);

            // Right button
            this.drawImage(5, this.viewW, this.viewH, Graphics.BOTTOM | Graphics.RIGHT);
            drawGlyphText(this.canvasGraphics, this.viewW - getSpriteWidth(5) + 10, this.viewH - getSpriteHeight(3) - 6, texts[2], -1, 0, 1);

            this.requestRepaint();

            // Input polling
            if (this.isKeyHeld(this.keyLS)) {
                this.clearKey(this.keyLS);
                result = true;
                done = 1;
            } else if (this.isKeyHeld(this.keyRS)) {
                this.clearKey(this.keyRS);
                done = 1;
            }
        }

        this.requestRepaint();

        return result;
    }

    
    /**
     * Gives every active actor pending action 1, which applyPendingAction consumes on the next
     * updateActor.
     */
    void flagActorsPending() {
        for (int k = 0; k < ACTOR_LIMIT; k++) {
            if (activeFlags[k]) {
                actorObjs[k].pendingAction = 1;
            }
        }
    }

    
    /**
     * Converts the static Mover pixel position, shifted down by markerHeight, to a cell and
     * reports whether the map marks that cell blocked.
     */
    boolean isMarkerBlocked() {
        int cellRow = this.currentLevel.toRow(Mover.markerX, Mover.markerY + Mover.markerHeight);
        int cellCol = this.currentLevel.toColumn(Mover.markerX, Mover.markerY + Mover.markerHeight);

        if (this.currentLevel.isBlocked(cellRow, cellCol)) {
            return true;
        }

        return false;

    }

    
    /**
     * While the canvas is marked hidden, hands control to the game's waitForAnyKey; otherwise
     * returns at once.
     */
    void pollWait() {
        if (this.waitScreen) {
            game.waitForAnyKey();
        }
    }

    
    /**
     * Sets the dirty rectangle to the watcher's current bounds and redraws it with hint cleared,
     * erasing its previous image before refreshWatcher moves it.
     */
    void eraseWatcher() {
        left = watcher.getLeftX();
        top = watcher.getScreenY();
        right = watcher.getRightX();
        bottom = watcher.getBottomY();

        hint = false;
        redrawDirty();
    }

    
    /**
     * Drain interval for the energy meter: baseDelay plus the slotDelays entry of each busy slot.
     */
    long totalDelay() {
        long total = baseDelay;
        for (int k = 0; k < slotCount; k++) {
            if (busy[k]) {
                total += slotDelays[k];
            }
        }
        return total;
    }

    
    /**
     * Rebuilds the draw list with mainActor always first, followed by the active pool actors in
     * slot order.
     */
    void rebuildActorList() {
        actorCount = 0;
        addActor(mainActor);
        for (int k = 0; k < ACTOR_LIMIT; k++) {
            if (activeFlags[k]) {
                addActor(actorObjs[k]);
            }
        }
    }

    
    /**
     * Releases the current level: optionally its cell grid, then map and sound resources through
     * the renderer. Leaving level 1 also drops Mover sprite slots 0 to 2 and canvas slots 30 to
     * 32. All actors are deactivated and the watcher cleared, so loadLevel can start fresh.
     */
    void unloadLevel(boolean releaseSounds, boolean releaseMap, boolean clearGrid) {
        if (clearGrid) {
            grid[levelId] = null;
            System.gc();
        }
        currentLevel.unload(releaseMap, releaseSounds);

        if (levelId == 1) {
            Mover.sprites[0] = null;
            Mover.sprites[2] = null;
            Mover.sprites[1] = null;
            this.spriteList[30] = null;
            this.spriteList[31] = null;
            this.spriteList[32] = null;
            System.gc();
        }

        for (int k = 0; k < ACTOR_LIMIT; k++) {
            activeFlags[k] = false;
        }
        watcher = null;
    }

    
    /**
     * Same modal loop as showConfirm but shows texts[id] with an icon: ids 8 to 11 show item
     * sprite 22 + (id - 8) using the map's frame sizes, and id 3 shows sprite 28. Looping sound 1
     * is stopped first. Afterwards redrawFlag makes the next frame repaint the scene over the
     * dialog.
     */
    boolean showMessage(int id) {

        if (this.isSoundPlaying(1)) {
            this.stopSound(1);
        }

        int done = 0;
        halfFontHeight = bigFont.getHeight() / 2;

        boolean result = false;
        while (done == 0) {
            pollWait();
            this.canvasGraphics.setClip(0, 0, this.viewW, this.viewH);
            canDraw = true;

            // Dialog background
            this.drawImage(2, this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);

            // Clothing item icon
            if (id >= 8 && id <= 11) {
                // Example: id 10 draws sprite 24 with frame index 2, clipped to the frame width
                // the map reports for facing 2.
                int sideFlag = 1;
                int half = this.currentLevel.propFrameWidth(2, sideFlag, id - 8) >> 1;
                int halfH = getSpriteHeight(22 + (id - 8)) >> 1;
                int drawX = this.centerX - (getSpriteWidth(2) / 2) + 13 - half;
                int drawY = this.centerY - halfH;
                this.canvasGraphics.setClip(drawX, drawY, half * 2, halfH * 2);
                this.canvasGraphics.drawImage(this.spriteList[22 + (id - 8)], drawX - this.currentLevel.propFrameX(2, sideFlag, id - 8), drawY, Graphics.LEFT | Graphics.TOP);
            } else if (id == 3) {
                // Suitcase icon
                int half = getSpriteWidth(28) >> 2;
                // The window is half the sprite's width (twice a quarter), starting at
                // suitcaseFrameOffsets[0]; a 40-pixel sprite shows its first 20 pixels.
                short spriteH = getSpriteHeight(28);
                int drawX = this.centerX - (getSpriteWidth(2) / 2) + 13 - half;
                int drawY = this.centerY - (spriteH / 2);
                this.canvasGraphics.setClip(drawX, drawY, half * 2, spriteH);
                this.canvasGraphics.drawImage(this.spriteList[28],
                        drawX - suitcaseFrameOffsets[0],
                        drawY,
                        Graphics.LEFT | Graphics.TOP);
            }

            // Message text
            measureText(texts[1], 0, 1);
            // measureText's result above is not used for placement; the text is centred on centerX
            // by drawGlyphText itself.
            drawGlyphText(this.canvasGraphics, this.centerX, this.centerY - (getSpriteHeight(21) / 2) + 2, this.texts[id], 0, 0, 1);

            // Left button
            this.drawImage(5, 0, this.viewH, Graphics.BOTTOM | Graphics.LEFT);
            drawGlyphText(this.canvasGraphics, 10, this.viewH - getSpriteHeight(3) - 6, texts[1], -1, 0, 1);

            // Right button
            this.drawImage(5, this.viewW, this.viewH, Graphics.BOTTOM | Graphics.RIGHT);
            drawGlyphText(this.canvasGraphics, this.viewW - getSpriteWidth(5) + 10, this.viewH - getSpriteHeight(3) - 6, texts[2], -1, 0, 1);

            this.requestRepaint();

            // Key polling
            if (this.isKeyHeld(this.keyLS)) {
                this.clearKey(this.keyLS);
                result = true;
                done = 1;
            } else if (this.isKeyHeld(this.keyRS)) {
                this.clearKey(this.keyRS);
                done = 1;
            }
        }

        // Only redrawFlag is set, so the dialog stays in the back buffer until the next flushFrame
        // redraws the whole view.
        this.redrawFlag = true;

        return result;
    }

    
    /**
     * Marks the whole view dirty and redraws it; when asked, it also pushes the result to the
     * screen at once.
     */
    void redrawAll(boolean repaintNow) {
        left = 0;
        top = 0;
        right = this.viewW;
        bottom = this.viewH;
        redrawDirty();

        if (repaintNow) {
            this.repaint(camX, camY, viewW, viewH);
            this.serviceRepaints();
        }
    }

    
    /**
     * Sprite 29 holds two arrows side by side; clipping a half-width window at x = 2 and shifting
     * the sprite left by halfW shows its right half.
     */
    void drawLeftArrow(Graphics graphics, int y) {
        this.canDraw = true;

        int halfW = getSpriteWidth(29) >> 1;

        graphics.setClip(2, y, halfW, getSpriteHeight(29));
        graphics.drawImage(this.spriteList[29], 2 - halfW, y, Graphics.LEFT | Graphics.TOP);
    }

    
    /**
     * Shows the left half of sprite 29 in the bottom-left corner, one pixel in from the edges.
     */
    void drawBottomArrow(Graphics graphics) {
        this.canDraw = true;

        int halfW = getSpriteWidth(29) >> 1;
        short spriteH = getSpriteHeight(29);

        graphics.setClip(1, this.viewH - spriteH - 1, halfW, spriteH);
        graphics.drawImage(this.spriteList[29],
                1,
                this.viewH - spriteH - 1,
                Graphics.LEFT | Graphics.TOP);
    }

    
    /**
     * Draws the HUD bar sprite, then five one-pixel lines as the energy bar, each energy *
     * energyBarStep long from x = 43; full energy is 10 * 5 = 50 pixels, ending at x = 93.
     */
    void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, this.viewW, this.viewH);
        graphics.drawImage(this.spriteList[1], 0, 0, Graphics.TOP | Graphics.LEFT);

        graphics.setColor(1024239);
        graphics.drawLine(43, 3, 43 + this.energy * this.energyBarStep, 3);
        graphics.setColor(11263738);
        graphics.drawLine(43, 4, 43 + this.energy * this.energyBarStep, 4);
        graphics.setColor(1024239);
        graphics.drawLine(43, 5, 43 + this.energy * this.energyBarStep, 5);
        graphics.setColor(886987);
        graphics.drawLine(43, 6, 43 + this.energy * this.energyBarStep, 6);
        graphics.setColor(882867);
        graphics.drawLine(43, 7, 43 + this.energy * this.energyBarStep, 7);
    }

    
    /**
     * Draws lives - 1 icons from the right edge, stepping left by the icon width plus 11; 3 lives
     * shows 2 icons and 1 life shows none.
     */
    void drawLives(Graphics graphics) {
        graphics.setClip(0, 0, this.viewW, getSpriteHeight(20));

        for (int k = 0; k < this.lives - 1; k++) {
            this.canDraw = true;
            graphics.drawImage(this.spriteList[20], this.viewW - 6 - k
                    * (getSpriteWidth(20) + 11), 0,
                    Graphics.TOP | Graphics.RIGHT);
        }
    }

    
    /**
     * Clamps the dirty rectangle to the view, fills it black, sorts actors and asks the map to
     * paint. The clip set here stays in effect for drawGrid, so only the dirty area changes.
     * Nothing happens before a level is loaded.
     */
    void redrawDirty() {

        if (this.currentLevel == null) {
            return;
        }

        // viewChanged is set and then tested, so the black fill always runs on this path.
        viewChanged = true;
        left = Math.max(left, 0);
        top = Math.max(top, 0);
        right = Math.min(right, viewW);
        bottom = Math.min(bottom, viewH);

        if (viewChanged) {
            this.canvasGraphics.setColor(0);
            this.canvasGraphics.setClip(left, top, right - left, bottom - top);
            this.canvasGraphics.fillRect(left, top, right - left, bottom - top);

            viewChanged = false;
        }

        // Sorting before painting keeps draw order consistent with cell positions as actors move.
        sortActorsByCell();

        this.currentLevel.render(this.canvasGraphics);
        this.currentLevel.drawGrid(this.canvasGraphics, this.actorArray, this.paintCount);
    }

    
    /**
     * Drawn on the screen graphics after the back buffer copy, so the HUD never enters the back
     * buffer and needs no dirty-rectangle redraw.
     */
    void drawOverlays(Graphics graphics) {
        drawHud(graphics);
        drawLives(graphics);

        if (mode == modePlay && hasSuitcase) {
            drawBottomArrow(graphics);
        }
    }

    
    /**
     * Covers the view in white and shows texts[29] and [30]. If the messages are not loaded
     * yet it clears waitScreen instead, so pollWait does not block.
     */
    void drawStartMessage(Graphics graphics) {
        if (texts == null) {
            // Resources not loaded yet
            waitScreen = false;
            return;
        }
        graphics.setColor(0xffffff);
        graphics.setClip(0, 0, viewW, viewH);
        graphics.fillRect(0, 0, viewW, viewH);

        graphics.setColor(0x000000);

        graphics.drawString(texts[29], centerX, centerY, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString(texts[30], centerX, centerY + bigFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
    }

    
    /**
     * Stores the hero's current cell as row in suitcaseRow and column in suitcaseCol, turns off
     * hasSuitcase and sets suitcasePrompted, so the suitcase prompt does not reappear while the
     * hero stays on that cell.
     */
    void leaveSuitcase() {
        int cellRow = this.currentLevel.toRow(this.mainActor.posX,
                this.mainActor.posY);
        int cellCol = this.currentLevel.toColumn(this.mainActor.posX,
                this.mainActor.posY);

        this.suitcaseRow = cellRow;
        this.suitcaseCol = cellCol;
        this.hasSuitcase = false;
        this.suitcasePrompted = true;

        this.redrawFlag = true;
    }

    
    /**
     * Handles at most one key per frame, in priority order. Action keys are cleared once handled,
     * but direction keys are not, so a held direction repeats every frame. Movement codes 1, 6, 2
     * and 5 are mapped to facings 0, 2, 1 and 3 by handleMove.
     */
    void readInput() {
        moveReq = NONE_MOVE;

        if (isKeyHeld(keyLS)) {
            clearKey(keyLS);

            if (hasSuitcase) {
                runInventory();
            }
        } else if (isKeyHeld(keyRS)) {
            clearKey(keyRS);

            pauseRequested = true;
        } else if (isKeyHeld(KEY_NUM5) || isKeyHeld(actionKey) || isKeyHeld(-5)) {
            // A fire or 5 press is consumed without effect in play, so it cannot linger into later
            // checks.
            clearKey(KEY_NUM5);
            clearKey(actionKey);
            clearKey(-5);
        } else if (isKeyHeld(KEY_NUM9)) {
            // Key 9: with the suitcase, stores the hero's cell through leaveSuitcase; if that
            // leaves no slot in use and an alert is on (or on level 2), all actors get pending
            // action 1.
            clearKey(KEY_NUM9);

            if (hasSuitcase) {
                leaveSuitcase();
            }

            if (!hasActiveSlot()) {
                if (this.alerted || levelId == 2) {
                    flagActorsPending();
                }
            }
        } else if (isKeyHeld(KEY_NUM7)) {
            // Key 7: with the suitcase, clears all busy slots; otherwise scatters them with
            // placeSlots. It also resets the drain timer.
            clearKey(KEY_NUM7);

            if (hasSuitcase) {
                clearBusy();
            } else {
                this.placeSlots();
            }

            lastMoveTime = System.currentTimeMillis();

            if (!hasSuitcase) {
                if (this.alerted || levelId == 2) {
                    flagActorsPending();
                }
            }
        } else if (isKeyHeld(KEY_NUM2) || isKeyHeld(keyU)) {
            // Up on the keypad or the up key requests move code 1; the branches below handle down,
            // left and right in the same way.
            moveReq = 1;
        } else if (isKeyHeld(KEY_NUM8) || isKeyHeld(keyD)) {
            moveReq = 6;
        } else if (isKeyHeld(KEY_NUM4) || isKeyHeld(keyL)) {
            moveReq = 2;
        } else if (isKeyHeld(KEY_NUM6) || isKeyHeld(keyR)) {
            moveReq = 5;
        }

    }

    
    /**
     * Animation after stepping on a deadly cell. Every 125 ms frame moves the hero down by step
     * and lowers energy by one, ending once the hero has dropped more than the tallest item height.
     * Example: height 30 with energy 10 gives step 3, so it ends after 11 frames and 33 pixels.
     */
    void fallIntoPit() {

        if (this.isSoundPlaying(1)) {
            this.stopSound(1);
        }

        startTimer();

        int step = this.currentLevel.computeMaxHeight() / this.energy;
        int startPosY = this.mainActor.posY;
        int half = this.currentLevel.computeMaxSpan() >> 1;
        int itemH = this.currentLevel.computeMaxHeight();
        int startY = this.mainActor.posY - this.scrollOffset - itemH;
        int done = 0;

        while (done == 0) {
            this.frameStart = System.currentTimeMillis();

            Thread.yield();

            // Honours the hidden state inside this loop too, as it runs outside runLoop.
            pollWait();

            this.mainActor.posY += step;
            this.actorScreenY += step;
            done = this.mainActor.posY - itemH > startPosY ? 1 : 0;
            this.energy--;

            // Redraws a column around the hero from its start height downward, widened to the
            // carried-items box when hasSuitcase.
            left = this.mainActor.posX - this.camOffsetX - half;
            right = left + 2 * half;
            top = startY;
            bottom = startPosY - this.scrollOffset;

            if (hasSuitcase) {
                left = Math.min(left, heroLeft());
                right = Math.max(right, heroRight());
            }

            redrawDirty();

            // Then redraws the top-left HUD strip, since energy changed this frame.
            left = 0;
            right = this.centerX;
            top = 0;
            bottom = this.hudBarHeight + 1;

            redrawDirty();

            repaint();
            serviceRepaints();

            frameLimit(125);
        }

    }

    
    /**
     * Cyclic search forward from after from for a slot that is waiting and not busy, or -1 if none
     * exists. Example with slots 1 and 3 free: from 1 returns 3, from 3 wraps to 1, and from -1
     * starts at 0 and returns 1.
     */
    int nextFreeSlot(int from) {
        int anyFree = 0;
        for (int k = 0; k < slotCount; k++) {
            if (slotWaiting[k] && !busy[k]) {
                anyFree = 1;
            }
        }

        if (anyFree == 0) {
            return -1;
        }

        int slot;
        // The earlier scan guarantees a match, so this search ends within one lap.
        for (slot = (from + 1) % slotCount; !slotWaiting[slot] || busy[slot]; slot = (slot + 1) % slotCount) ;
        return slot;
    }

    
    /**
     * Same as nextFreeSlot but searching backward; adding slotCount before the modulo keeps the
     * index non-negative, so from 0 starts at slot 3.
     */
    int prevFreeSlot(int from) {
        int anyFree = 0;
        for (int k = 0; k < slotCount; k++) {
            if (slotWaiting[k] && !busy[k]) {
                anyFree = 1;
            }
        }

        if (anyFree == 0) {
            return -1;
        }

        int slot;
        for (slot = (from + slotCount - 1) % slotCount; !slotWaiting[slot] || busy[slot]; slot = (slot + slotCount - 1) % slotCount) ;

        return slot;
    }

    
    /**
     * Redraws the union of the hero's items box, the bounds rectangle and, with hasSuitcase, the
     * carried-items sprite; used while the hit blink runs and the hero is not moving.
     */
    void updateView() {
        int halfH = this.currentLevel.computeMaxHeight();

        left = Math.min(
                leftBound(), bounds[0]);
        top = Math.min(this.mainActor.posY - this.scrollOffset - halfH,
                bounds[1]);
        right = Math.max(rightBound(), bounds[2]);
        bottom = Math.max(boundT + halfH, bounds[3]);

        if (hasSuitcase) {
            left = Math.min(left, heroLeft());
            top = Math.min(top, heroTop());
            right = Math.max(right, heroRight());
            bottom = Math.max(bottom, heroBottom());
        }

        redrawDirty();
    }

    
    /**
     * Facings 2 and 3 use frames three higher than the given frame; other facings use it as is.
     */
    int adjustFrame(int frame) {
        if (this.mainActor.direction != 3 && this.mainActor.direction != 2) {
            return frame;
        }

        return frame + 3;
    }

    
    /**
     * Leftmost view x over all busy slots' sprites, each centred on the hero plus the map's slot
     * offset. With nothing busy it returns 2 * viewW, so a later Math.min with other edges ignores
     * it.
     */
    int leftBound() {
        int best = 2 * this.viewW;

        this.currentDir = this.mainActor.direction;

        for (int k = 0; k < slotCount; k++) {
            if (busy[k]) {
                this.index = this.animOrder[k][animFrame];

                halfW = this.currentLevel.propFrameWidth(this.currentDir, this.index, k) >> 1;

                tmpX = this.mainActor.posX - halfW + this.currentLevel.zeroOffset(this.currentDir, k, this.index) - this.camOffsetX;

                if (tmpX < best) {
                    best = tmpX;
                }
            }
        }
        return best;
    }

    
    /**
     * Rightmost view x over busy slots, or -2 * viewW when none are busy. Odd widths round the
     * right half up: a 7-pixel sprite uses 4 here while leftBound uses 3, so the two cover all 7
     * pixels.
     */
    int rightBound() {
        int best = -2 * this.viewW;

        this.currentDir = this.mainActor.direction;

        for (int k = 0; k < slotCount; k++) {
            if (busy[k]) {
                this.index = this.animOrder[k][animFrame];
                tmpWidth = this.currentLevel.propFrameWidth(this.currentDir, this.index, k);

                halfW = tmpWidth >> 1;

                if (!isEven(tmpWidth)) {
                    halfW++;
                }

                tmpRight = this.mainActor.posX + halfW + this.currentLevel.zeroOffset(this.currentDir, k, this.index) - this.camOffsetX;

                if (tmpRight > best) {
                    best = tmpRight;
                }

            }
        }

        return best;
    }

    
    /**
     * Tests whether the watcher can see a cell: walks from it toward the zone's far side for the
     * facing, and returns 0 at any valid blocked tile. Otherwise it returns the zoneMask mask value
     * rotated to the facing. Example: size 3, facing 0, zoneMinRow 5 and row 6 scans rows 6 and 7,
     * then reads zoneMask[1][col - zoneMinCol].
     */
    int checkClear(int row, int col, int dir) {

        switch (dir) {
            case 0:
                for (int r = row; r < this.zoneMinRow + this.zoneSize; r++) {
                    if (this.currentLevel.inBounds(r, col) && this.currentLevel.isBlocked(r, col)) {
                        return 0;
                    }
                }
                return zoneMask[row - this.zoneMinRow][col - this.zoneMinCol];

            case 1:
                for (int c = col; c < this.zoneMinCol + this.zoneSize; c++) {
                    if (this.currentLevel.inBounds(row, c) && this.currentLevel.isBlocked(row, c)) {
                        return 0;
                    }
                }

                return zoneMask[col - this.zoneMinCol][row - this.zoneMinRow];

            case 2:
                for (int r = row; r >= this.zoneMinRow; r--) {
                    if (this.currentLevel.inBounds(r, col) && this.currentLevel.isBlocked(r, col)) {
                        return 0;
                    }
                }

                return zoneMask[this.zoneSize - 1 - row + this.zoneMinRow][col - this.zoneMinCol];

            case 3:
                for (int c = col; c >= this.zoneMinCol; c--) {
                    if (this.currentLevel.inBounds(row, c) && this.currentLevel.isBlocked(row, c)) {
                        return 0;
                    }
                }

                return zoneMask[this.zoneSize - 1 - col + this.zoneMinCol][row - this.zoneMinRow];

            default:
                return 0;
        }
    }

    
    /**
     * Applies checkClear with the watcher's own facing.
     */
    int checkClearAt(int row, int col) {
        return checkClear(row, col, watcher.direction);
    }

    
    /**
     * Width of a slot taken from targetFrameOffsets differences; slot 1 gives 26 - 10 = 16.
     */
    int slotWidth(int slot) {
        return this.targetFrameOffsets[slot + 1] - this.targetFrameOffsets[slot];
    }

    
    /**
     * Same width sum as drawGlyphText without drawing. Here every character that is not a letter
     * or digit counts 8 pixels, where drawGlyphText uses table widths for punctuation and 3 for
     * others.
     */
    public int measureText(String text, int spacing, int size) {
        String upper = text.toUpperCase();
        int startX = 0;
        int[] prefix = new int[upper.length() + 1];
        prefix[0] = 0;

        for (int k = 1; k <= upper.length(); k++) {
            char ch = upper.charAt(k - 1);
            if (ch >= '0' && ch <= '9') {
                prefix[k] = prefix[k - 1] + glyphWidthTable[size][(ch - '0') + glyphWidthIndexDigit];
            } else if (ch >= 'A' && ch <= 'Z') {
                prefix[k] = prefix[k - 1] + glyphWidthTable[size][ch - 'A'];
            } else {
                prefix[k] = prefix[k - 1] + 8;
            }
        }

        return prefix[prefix.length - 1] + spacing * prefix.length;
    }

    
    /**
     * heroBottom, heroLeft, heroRight and heroTop give the carried-items sprite's box in view
     * coordinates. The width is half of sprite 28, matching the half-width window it is drawn
     * through.
     */
    int heroBottom() {
        return this.actorScreenY + getSpriteHeight(28) - this.scrollOffset;
    }

    
    int heroLeft() {
        return this.actorScreenX - this.camOffsetX;
    }

    
    int heroRight() {
        int half = getSpriteWidth(28) >> 1;
        return this.actorScreenX + half - this.camOffsetX;
    }

    
    int heroTop() {
        return this.actorScreenY - this.scrollOffset;
    }

    
    /**
     * Non-interactive notice that shows "texts[first] texts[second]" beside an icon
     * chosen by first (4, 6 or 12), then blocks for 2 seconds. No frames or input run in that
     * time; redrawFlag restores the scene afterwards.
     */
    void showResult(int first, int second) {
        if (this.isSoundPlaying(1)) {
            this.stopSound(1);
        }

        halfFontHeight = bigFont.getHeight() / 2;

        this.canvasGraphics.setClip(0, 0, this.viewW, this.viewH);
        canDraw = true;

        // Dialog background
        this.drawImage(2, this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
        int baseX = this.centerX - (getSpriteWidth(2) / 2) + 13;

        if (first == 4) {
            // Suitcase icon
            int half = getSpriteWidth(28) >> 2;
            // Same half-width window onto sprite 28 as in showMessage.
            short spriteH = getSpriteHeight(28);
            int drawX = baseX - half;
            int drawY = this.centerY - (spriteH / 2);

            this.canvasGraphics.setClip(drawX, drawY, half * 2, spriteH);
            this.canvasGraphics.drawImage(this.spriteList[28],
                    drawX - suitcaseFrameOffsets[0],
                    drawY,
                    Graphics.LEFT | Graphics.TOP);
        } else if (first == 6) {
            // Ingredient of the current level
            tmpWidth = getSpriteWidth(21) >> 2;
            // Sprite 21 holds four quarter-width frames and the current level picks one: a
            // 64-pixel sheet gives 16-pixel frames and level 2 shifts the sheet left by 32.
            short spriteH = getSpriteHeight(21);
            int drawX = baseX - tmpWidth / 2;
            int drawY = this.centerY - spriteH / 2;
            this.canvasGraphics.setClip(drawX, drawY, tmpWidth, spriteH);
            this.canvasGraphics.drawImage(this.spriteList[21],
                    drawX - this.levelId * tmpWidth,
                    drawY,
                    Graphics.LEFT | Graphics.TOP);
        } else if (first == 12) {
            // Exit icon
            tmpWidth = getSpriteWidth(17) >> 1;
            short spriteH = getSpriteHeight(17);
            int drawY = this.centerY - (spriteH / 2);
            int drawX = baseX - tmpWidth;
            this.canvasGraphics.setClip(drawX, drawY, tmpWidth * 2, spriteH);
            this.canvasGraphics.drawImage(this.spriteList[17], drawX, drawY, Graphics.LEFT | Graphics.TOP);
        }

        // Text starts 12 pixels right of the icon anchor and is left-aligned.
        drawGlyphText(this.canvasGraphics, baseX + 12, this.centerY - (getSpriteHeight(21) / 2) + 2, texts[first] + " " + texts[second], -1, 0, 1);

        this.requestRepaint();

        this.busyWait(2000);

        this.redrawFlag = true;
    }

    
    /**
     * Builds the renderer for level id from its map file and sprite list, loads it, places the
     * exit and indexes spawns, then places the hero with a one-pixel step scale. The flags make
     * the next frame clear, repaint and respawn. Ids outside 0 to 3 keep the previous renderer.
     */
    void loadLevel(int id) {

        this.levelId = id;

        if (this.levelId == 0) {
            this.currentLevel = new MapRenderer(this, "/res/levels/hyde.map", this.hydeTiles);
        } else if (this.levelId == 1) {
            this.currentLevel = new MapRenderer(this, "/res/levels/leicester.map", this.leicesterTiles);
        } else if (this.levelId == 2) {
            this.currentLevel = new MapRenderer(this, "/res/levels/underground.map", this.undergroundTiles);
        } else if (this.levelId == 3) {
            this.currentLevel = new MapRenderer(this, "/res/levels/laboratory.map", this.labTiles);
        }

        this.currentLevel.loadFrames(this.currentLevel.tileIds);
        this.currentLevel.load(true, true, true);

        this.currentLevel.placeRandomGoal();
        this.currentLevel.registerItems();

        setStep(1);

        placeHero(id);

        this.viewChanged = true;
        this.redrawFlag = true;
        this.respawnPending = true;
        this.alerted = false;
    }

    
    /**
     * Rectangle overlap test between the watcher's screen box and the hero's items box (plus the
     * busy slots' horizontal extent): it returns false as soon as the boxes are separated on any
     * side, and true when they overlap.
     */
    boolean watcherOverlapsHero() {
        if (watcher.getBottomY() < this.mainActor.posY - this.scrollOffset - this.currentLevel.computeMaxHeight()) {
            return false;
        }

        if (watcher.getScreenY() > this.mainActor.posY - this.scrollOffset) {
            return false;
        }

        if (watcher.getLeftX() > rightBound()) {
            return false;
        }

        if (watcher.getRightX() < leftBound()) {
            return false;
        }

        return true;
    }

    
    /**
     * Computes the hero's items box, widened to the carried sprite with hasSuitcase, into boundL,
     * boundT, boundR and boundB. It returns true when the box touches a view edge; the top uses a
     * 10-pixel margin for the HUD. handleMove then recentres the camera.
     */
    boolean isHeroOffScreen() {
        int half = this.currentLevel.computeMaxSpan() >> 1;
        boundL = this.mainActor.posX - this.camOffsetX - half;
        boundT = this.mainActor.posY - this.scrollOffset - this.currentLevel.computeMaxHeight();
        boundR = this.mainActor.posX - this.camOffsetX + half;
        boundB = this.mainActor.posY - this.scrollOffset;

        if (hasSuitcase) {
            boundL = Math.min(boundL, heroLeft());
            boundT = Math.min(boundT, heroTop());
            boundR = Math.max(boundR, heroRight());
            boundB = Math.max(boundB, heroBottom());
        }

        if (boundL <= 0) {
            return true;
        }

        if (boundR >= this.viewW) {
            return true;
        }

        if (boundT <= 10) {
            return true;
        }

        if (boundB >= this.viewH) {
            return true;
        }
        return false;
    }

    
    boolean isEven(int value) {
        return (value & 1) == 0;
    }

    
    /**
     * The exit only counts with hasSuitcase and this level's ingredient (index itemCount - 1 -
     * levelId, so 3 on level 0) is collected. Each level then checks its own cell code and, for
     * levels 0, 2 and 3, a facing. Levels 0 and 3 check the cell one column back.
     */
    boolean isExitTile(int row, int col) {
        if (hasSuitcase && collected[this.itemCount - 1 - this.levelId]) {
            if (this.levelId == 0) {
                return grid[0][row][col - 1] == 127 && this.mainActor.direction == 1;
            }
            if (this.levelId == 1) {
                return grid[1][row][col] == 13;
            }
            if (this.levelId == 2) {
                return grid[2][row][col] == 127 && this.mainActor.direction == 0;
            }
            if (this.levelId == 3) {
                return grid[3][row][col - 1] == 127 && this.mainActor.direction == 1;
            }
            return false;
        }

        return false;
    }

    
    /**
     * True when the watcher exists and the cell lies inside its zone, zoneMinRow to zoneMaxRow - 1
     * by zoneMinCol to zoneMaxCol - 1, and is visible according to checkClearAt.
     */
    boolean canTargetCell(int row, int col) {
        if (watcher == null) {
            return false;
        }

        // Logical bounds check
        if (row < this.zoneMinRow) {
            return false;
        }
        if (row >= zoneMaxRow) {
            return false;
        }
        if (col < this.zoneMinCol) {
            return false;
        }
        if (col >= this.zoneMaxCol) {
            return false;
        }

        return checkClearAt(row, col) == 1;
    }

    
    boolean allSlotsBusy() {
        for (int k = 0; k < slotCount; k++) {
            if (!busy[k]) {
                return false;
            }
        }

        return true;
    }

    
    boolean noSlotsBusy() {
        for (int k = 0; k < slotCount; k++) {
            if (busy[k]) {
                return false;
            }
        }

        return true;
    }

    
    /**
     * Returns true when the busy flags are not all equal. When all are equal, it is true only if
     * none are busy and hasSuitcase is set; for example, busy {T, T, F, F} gives true.
     */
    boolean isSlotPattern() {

        int k = 1;
        int k1 = 1;
        for (; k != 0 && k1 < slotCount; k1++) {
            k = busy[k1 - 1] == busy[k1] ? 1 : 0;
        }

        return k == 0 ? true : !busy[0] && k != 0 && hasSuitcase;
    }

    
    /**
     * True when the suitcase is carried or any slot is busy.
     */
    boolean hasActiveSlot() {
        if (hasSuitcase) {
            return true;
        }

        return !noSlotsBusy();
    }

    
    /**
     * Loads the shared images into the fixed slots that the rest of the class refers to by number.
     */
    void loadCommonImages() {
        loadImage(1, "bar");

        loadImage(2, "mess");
        this.loadImage(3, "fontsmall");
        this.loadImage(5, "box_yes_no");
        this.loadImage(17, "exit");
        loadImage(18, "why");
        loadImage(19, "outline");
        loadImage(20, "life");
        loadImage(21, "ingredients");
        loadImage(22, "trousers");
        loadImage(23, "bandage");
        loadImage(24, "coat");
        loadImage(25, "hat");
        this.loadImage(26, "shadow");
        loadImage(27, "shot");
        loadImage(28, "valigia");
        loadImage(29, "arrows");
    }

    
    /**
     * Loads the actor sprites and mode durations for a level into the shared hero Mover, creating
     * the actor pool once and deactivating every slot. Levels 0 and 1 use three kinds, level 2 one
     * kind and level 3 two.
     */
    void loadLevelActors(int level) {
        if (this.spriteList[40] == null) {
            this.loadImage(40, "cone");
        }

        if (level < 2) {
            this.spriteLoader.loadSprite("police", 4, 1, 32);
            this.spriteLoader.loadSprite("people", 4, 0, 30);
            this.spriteLoader.loadSprite("lady", 4, 2, 31);
            this.spriteLoader.setModeDuration(1, 2000L);
            this.spriteLoader.setModeDuration(0, 500L);
            this.spriteLoader.setModeDuration(2, 500L);
        } else if (level == 2) {
            this.spriteLoader.loadSprite("mouse", 4, 4, 30);
            this.spriteLoader.setModeDuration(4, 250L);
        } else if (level == 3) {
            this.spriteLoader.loadSprite("police", 4, 1, 32);
            this.spriteLoader.setModeDuration(1, 2000L);
            this.spriteLoader.loadSprite("plant", 4, 5, 33);
        }

        for (int k = 0; k < ACTOR_LIMIT; k++) {
            if (this.actorObjs[k] == null) {
                this.actorObjs[k] = new Mover(this);
            }

            activeFlags[k] = false;
        }
    }

    
    /**
     * Adds delta to energy and caps it at maxEnergy, then redraws the HUD strip: 10 * 5 + 2 = 52
     * pixels wide by hudBarHeight + 2 = 8 high.
     */
    void adjustEnergy(int delta) {
        energy += delta;

        if (energy > this.maxEnergy) {
            energy = this.maxEnergy;
        }

        left = 0;
        top = 0;
        right = maxEnergy * this.energyBarStep + 2;
        bottom = this.hudBarHeight + 2;
        redrawDirty();
    }

    
    /**
     * Maps the move code to a facing and asks the map whether that move is allowed. After moving,
     * the camera is recentred if the hero's box touches a view edge.
     */
    void handleMove(int move) {
        int dir = NONE_MOVE;
        boolean ok = true;

        if (move == 1) {
            dir = 0;
            ok = currentLevel.tryMove(0);
        } else if (move == 6) {
            dir = 2;
            ok = currentLevel.tryMove(2);
        } else if (move == 2) {
            dir = 1;
            ok = currentLevel.tryMove(1);
        } else if (move == 5) {
            dir = 3;
            ok = currentLevel.tryMove(3);
        }

        if (ok) {
            applyMove(dir);

            if (isHeroOffScreen()) {
                this.markHeroCell();
            }
        }
    }

    
    /**
     * Captures the hero's box before and after moveHero and redraws their union in one pass, so
     * the old image is erased and the new one drawn together. The bounds are refreshed through
     * updateLabelBounds before each capture.
     */
    void applyMove(int dir) {
        this.currentLevel.updateLabelBounds();

        int halfH = this.currentLevel.computeMaxHeight();
        boundL = Math.min(leftBound(), bounds[0]);
        boundT = Math.min(this.mainActor.posY - this.scrollOffset - halfH, bounds[1]);
        boundR = Math.max(rightBound(), bounds[2]);
        boundB = Math.max(boundT + halfH, bounds[3]);

        if (hasSuitcase) {
            boundL = Math.min(boundL, heroLeft());
            boundT = Math.min(boundT, heroTop());
            boundR = Math.max(boundR, heroRight());
            boundB = Math.max(boundB, heroBottom());
        }

        moveHero(dir);
        this.currentLevel.updateLabelBounds();

        int halfH2 = this.currentLevel.computeMaxHeight();

        movedL = Math.min(leftBound(), bounds[0]);
        movedT = Math.min(this.mainActor.posY - this.scrollOffset - halfH2, bounds[1]);
        movedR = Math.max(rightBound(), bounds[2]);
        movedB = Math.max(movedT + halfH2, bounds[3]);

        if (hasSuitcase) {
            movedL = Math.min(movedL, heroLeft());
            movedT = Math.min(movedT, heroTop());
            movedR = Math.max(movedR, heroRight());
            movedB = Math.max(movedB, heroBottom());
        }

        left = Math.min(boundL, movedL);

        top = Math.min(boundT, movedT);

        right = Math.max(boundR, movedR);
        bottom = Math.max(boundB, movedB);
        redrawDirty();
    }

    
    /**
     * Returns the first active kind-5 actor standing in the neighbour cell at (cellRow + rowDelta,
     * cellCol + colDelta) whose cell point lies within tileWidth of the hero's position by
     * Manhattan distance; null if none qualifies.
     */
    Mover findTargetActor(int rowDelta, int colDelta, int cellRow, int cellCol) {
        Mover found = null;

        for (int k = 0; found == null && k < ACTOR_LIMIT; k++) {
            if (activeFlags[k] && actorObjs[k].kind == 5) {
                int cellR = currentLevel.toRow(actorObjs[k].posX, actorObjs[k].posY);
                int cellC = currentLevel.toColumn(actorObjs[k].posX, actorObjs[k].posY);

                int isoX = currentLevel.isoColumnX(currentLevel.gridScale, cellR, cellC);
                int isoY = currentLevel.toScreenY(cellR, cellC);

                if (cellRow + rowDelta == cellR && cellCol + colDelta == cellC) {

                    int dist = Math.abs(this.mainActor.posX - isoX) + Math.abs(this.mainActor.posY - isoY);

                    if (dist < MapRenderer.tileWidth) {
                        found = actorObjs[k];
                    }

                }
            }
        }

        return found;
    }

    
    /**
     * Column step for a facing: 1 moves one column back, 3 one forward, and any other facing
     * leaves it.
     */
    int shiftCol(int col, int dir) {
        if (dir == 1) {
            return col - 1;
        }
        if (dir == 3) {
            return col + 1;
        }
        return col;
    }

    
    /**
     * Row step for a facing: 0 moves one row back, 2 one forward, and any other facing leaves it.
     */
    int shiftRow(int row, int dir) {
        if (dir == 0) {
            return row - 1;
        }
        if (dir == 2) {
            return row + 1;
        }
        return row;
    }

    
    /**
     * Translates to camX/camY so the view sits centred on the canvas, then copies the back buffer
     * with anchor TOP | LEFT. Queued text, overlays and the wait message follow in that
     * order, so each later layer draws over the earlier ones.
     */
    protected void paint(Graphics graphics) {
        graphics.translate(this.camX, this.camY);
        graphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

        flushText(graphics);

        if (game.playing) {
            drawOverlays(graphics);
        }

        if (this.waitScreen) {
            drawStartMessage(graphics);
        }
    }

    
    /**
     * Places the carried-items sprite just above the hero's head; facings 2 and 3 shift it left by
     * the item extent minus 7, and facing 2 raises it 2 more pixels.
     */
    void syncHeroScreen() {
        this.actorScreenX = this.mainActor.posX;
        this.actorScreenY = this.mainActor.posY - getSpriteHeight(28) - 5;

        if (this.mainActor.direction == 2) {
            this.actorScreenX -= this.currentLevel.computeMaxSpan() - 7;
            this.actorScreenY -= 2;
        } else if (this.mainActor.direction == 3) {
            this.actorScreenX -= this.currentLevel.computeMaxSpan() - 7;
        }
    }

    
    /**
     * While alerted, restarts alarm sound 1 at most once per alarmInterval (700 ms).
     */
    void tickAlarm() {
        if (this.frameStart - this.lastAlarm > this.alarmInterval) {

            if (this.isSoundPlaying(1)) {
                this.stopSound(1);
            }
            this.playSound(1, 0, 0, 1);

            this.lastAlarm = this.frameStart;
        }
    }

    
    /**
     * Main play loop; it returns when a life is lost or the game ends. Each frame runs timers,
     * alarm and blink, hidden-state wait, input, options menu, game rules, watcher choice, actor
     * updates, the pending watcher refresh, move and redraw, then the queued respawn, and paces to
     * 100 ms.
     */
    void runLoop() {
        startTimer();

        boolean finished = false;

        // Both timers start at loop entry so time spent in menus or loading does not count toward
        // energy drain or regeneration.
        lastTick = lastMoveTime = System.currentTimeMillis();

        if (hasSuitcase) {
            syncHeroScreen();
        }

        while (!finished) {
            this.frameStart = System.currentTimeMillis();

            this.lastAuto = this.markersVisible;

            checkTimer();

            if (this.alerted) {
                tickAlarm();
            } else if (this.isSoundPlaying(1)) {
                this.stopSound(1);
            }

            if (this.blinking) {
                tickBlink();
            }

            // Yields so other threads, such as the one delivering key events, get to run in this
            // busy loop.
            Thread.yield();

            pollWait();

            readInput();

            if (this.pauseRequested) {
                if (this.isSoundPlaying(1)) {
                    this.stopSound(1);
                }

                this.pauseRequested = false;
                this.game.runOptionsMenu();
            }

            // Set by playEnding; zero lives tells the caller the game is over.
            if (this.done) {
                this.lives = 0;
                finished = true;
            }

            finished |= updateGame();

            if (!finished) {
                selectActor();

                for (int k = 0; k < ACTOR_LIMIT; k++) {
                    updateActor(k);
                }

                if (watcher != null && this.refreshPending) {
                    refreshWatcher();
                    this.refreshPending = false;
                }

                flushFrame();

                // Respawning happens after this frame's redraw, and the draw list is rebuilt at
                // once so newly spawned actors paint next frame.
                if (this.respawnPending) {
                    spawnActors();
                    rebuildActorList();
                    this.respawnPending = false;
                }

                frameLimit(100);
            } else {
                if (this.isSoundPlaying(1)) {
                    this.stopSound(1);
                }
                break;
            }

        }

    }

    
    /**
     * Clears every busy slot, requests a full redraw and plays sound 2.
     */
    void clearBusy() {

        for (int k = 0; k < slotCount; k++) {
            busy[k] = false;
        }

        redrawFlag = true;
        playSound(2, 0, 0, 1);

    }

    
    /**
     * Recentres the camera one cell up and left of the hero's cell and queues a respawn and full
     * redraw for the new view.
     */
    void markHeroCell() {
        cellRowHero = currentLevel.toRow(mainActor.posX, mainActor.posY);
        cellColHero = currentLevel.toColumn(mainActor.posX, mainActor.posY);

        viewChanged = true;
        centerCamera(cellRowHero - 1, cellColHero - 1);

        respawnPending = true;
        redrawFlag = true;
    }

    
    void loadHudImages() {
        loadImage(20, "life");
        loadImage(21, "ingredients");
        loadImage(22, "trousers");
    }

    
    /**
     * Resets per-game state: full lives and energy, no items in use or waiting, and no ingredients
     * collected, and the plain hero again after a won game's ending.
     */
    void resetLevelState() {

        done = false;
        gameWon = false;
        lives = initLives;
        energy = maxEnergy;
        hasSuitcase = false;

        for (int k = 0; k < slotCount; k++) {
            busy[k] = false;
            slotWaiting[k] = false;
        }

        for (int k = 0; k < itemCount; k++) {
            collected[k] = false;
        }
    }

    
    /**
     * Restarts the current level after losing a life, with full energy, the hero at the level
     * start, alarm and blink cleared, and a full redraw and respawn queued.
     */
    void restartLevel() {
        energy = maxEnergy;
        placeHero(levelId);

        alerted = false;
        viewChanged = true;
        redrawFlag = true;
        respawnPending = true;
        blinking = false;
        hideHero = false;

        if (watcher != null) {
            watcher.resetPosition();
        }

    }

    
    /**
     * Deactivates actors the map reports out of range, then fills each free slot by scanning for
     * spawn markers, starting each time from the map's minimum cell.
     */
    void spawnActors() {

        this.startR = this.currentLevel.minRow;
        this.startC = this.currentLevel.minCol;

        for (int k = 0; k < ACTOR_LIMIT; k++) {
            if (activeFlags[k]) {
                activeFlags[k] = this.currentLevel.containsUnit(this.actorObjs[k]);
            }

            if (!activeFlags[k]) {
                spawnActor(k);
            }
        }
    }

    
    void setFont(int face, int style, int size) {
        this.currentFont = Font.getFont(face, style, size);
        this.canvasGraphics.setFont(this.currentFont);
    }

    
    /**
     * Sets the hero's per-move pixel step; x uses the map's isoY and y its isoX.
     */
    void setStep(int step) {
        this.stepX2 = step * this.currentLevel.isoY;
        this.stepY2 = step * this.currentLevel.isoX;
    }

    
    /**
     * Sets the view hydeTiles so the given cell's screen point lands at the view centre, then lets
     * the map update its visible range.
     */
    void centerCamera(int row, int col) {
        camOffsetX = this.currentLevel.isoColumnX(this.currentLevel.gridScale, row, col) - this.centerX;
        this.scrollOffset = this.currentLevel.toScreenY(row, col) - this.centerY;

        this.currentLevel.updateViewport();
    }

    
    /**
     * Puts the hero on its start cell for a level: fixed cells on levels 0 and 3, a point 30
     * pixels up and left of the map centre shifted two columns on level 1, and the bottom row next
     * to the last column on level 2. It then centres the camera and spawns actors.
     */
    void placeHero(int level) {
        int row = 0;
        int col = 0;

        if (level == 0) {
            row = 14;
            col = 26;
        } else if (level == 1) {
            this.mainActor.posX = this.currentLevel.gridScale / 2 - 30;
            this.mainActor.posY = this.currentLevel.tileSpan / 2
                    - 30;

            row = this.currentLevel.toRow(this.mainActor.posX,
                    this.mainActor.posY);

            col = this.currentLevel.toColumn(this.mainActor.posX,
                    this.mainActor.posY) + 2;
        } else if (level == 2) {
            row = this.currentLevel.rows - 1;
            col = this.currentLevel.cols - 2;
        } else if (level == 3) {
            row = 19;
            col = 10;
        }

        this.mainActor.placeAtCell(this.currentLevel.gridScale, row, col);

        centerCamera(row - 1, col - 1);

        spawnActors();
        rebuildActorList();
    }

    
    /**
     * Modal inventory panel that slides up by 7 pixels per 150 ms frame until it is 28 pixels
     * tall, then handles keys until the left soft key slides it back down. With viewH 208 it rises
     * from 208 to 180 in 4 frames. Left and right pick waiting slots, fire puts one into use, and
     * 7 clears all.
     */
    void runInventory() {

        if (this.isSoundPlaying(1)) {
            this.stopSound(1);
        }

        mode = modeInventory;

        int done = 0;
        int sliding = 1;
        int sliding2 = 0;
        int baseY = viewH;

        int selected = nextFreeSlot(-1);
        int boxH = 16;
        int boxW = 21;
        int slotW = 11;
        int slotH = 19;

        // Fill colours of the four ingredient boxes.
        int[] colorsTab = {16305613, 13232630, 16770763, 11922631};

        while (done == 0) {
            pollWait();

            // While the panel slides down, the 10-pixel strip above it is redrawn to erase the
            // panel's previous top lines.
            if (sliding2 != 0) {
                left = 0;
                top = baseY - 10;
                right = viewW;
                bottom = baseY;
                redrawDirty();
            }

            canvasGraphics.setClip(0, 0, viewW, viewH);

            // Panel header
            canvasGraphics.setColor(6630656);
            canvasGraphics.drawLine(0, baseY, viewW, baseY);
            canvasGraphics.drawLine(0, baseY + 1, viewW, baseY + 1);
            canvasGraphics.drawLine(0, baseY + 3, viewW, baseY + 3);
            canvasGraphics.setColor(14865859);
            canvasGraphics.drawLine(0, baseY + 2, viewW, baseY + 2);
            canvasGraphics.fillRect(0, baseY + 4, viewW, viewH - baseY + 4);
            drawLeftArrow(canvasGraphics, baseY - 3);

            // Clothing slots
            for (int k = 0; k < slotCount; k++) {
                // Slot k's box starts at x = 1 + k * 18 and is 16 by 21 pixels.
                canvasGraphics.setClip(0, 0, viewW, viewH);

                // Slot outline
                canvasGraphics.setColor(6630656);
                canvasGraphics.drawRect(1 + k * (2 + boxH), baseY + 5, boxH, boxW);
                canvasGraphics.setColor(16052458);
                canvasGraphics.fillRect(2 + k * (2 + boxH), baseY + 6, boxH - 1, boxW - 1);

                // Icon sprite
                if (slotWaiting[k] && !busy[k]) {
                    // Only slots that are waiting and not busy show their item icon, clipped to
                    // one frame as in showMessage.
                    int sideFlag = 1;
                    int iconHalfW = this.currentLevel.propFrameWidth(2, sideFlag, k) >> 1;
                    int iconHalfH = getSpriteHeight(22 + k) >> 1;
                    int drawX = 2 + k * (2 + boxH) + boxH / 2 - iconHalfW;
                    int drawY = baseY + 6 + boxW / 2 - iconHalfH;
                    canvasGraphics.setClip(drawX, drawY, iconHalfW * 2, iconHalfH * 2);
                    canvasGraphics.drawImage(spriteList[22 + k], drawX - this.currentLevel.propFrameX(2, sideFlag, k), drawY, Graphics.LEFT | Graphics.TOP);
                }
            }

            // Highlight border
            if (selected >= 0) {
                canvasGraphics.setClip(0, 0, viewW, viewH);
                canvasGraphics.setColor(16711680);
                canvasGraphics.drawRect(1 + selected * (2 + boxH), baseY + 5, boxH, boxW);
            }

            // Ingredients box
            for (int k = 0; k < itemCount; k++) {
                // Ingredient boxes run right to left: box k starts at viewW - (k + 1) * 13, so
                // with viewW 176 box 0 starts at 163.
                canvasGraphics.setClip(0, 0, viewW, viewH);
                canvasGraphics.setColor(6630656);
                canvasGraphics.drawRect(viewW - (k + 1) * (2 + slotW), baseY + 6, slotW, slotH);
                canvasGraphics.setColor(colorsTab[k]);
                canvasGraphics.fillRect(viewW + 1 - (k + 1) * (2 + slotW), baseY + 7, slotW - 1, slotH - 1);

                if (collected[k]) {
                    int iconW = getSpriteWidth(21) >> 2;
                    short spriteH = getSpriteHeight(21);
                    int drawX = viewW - (k + 1) * (2 + slotW) + (slotW - iconW) / 2;
                    int drawY = baseY + 9;
                    // Ingredient k belongs to level itemCount - 1 - k, matching the index
                    // updateGame sets, so its frame in sprite 21 is that level number.
                    int lvlOff = itemCount - 1 - k;
                    canvasGraphics.setClip(drawX, drawY, iconW, spriteH);
                    canvasGraphics.drawImage(spriteList[21], drawX - lvlOff * iconW, drawY, Graphics.LEFT | Graphics.TOP);
                }
            }

            requestRepaint();

            frameLimit(150);

            // Slide animation
            if (sliding != 0) {
                // Stop once the panel top reaches 28 pixels above the view bottom.
                baseY -= 7;
                if (baseY <= viewH - 28) {
                    sliding = 0;
                }
            } else if (sliding2 != 0) {
                baseY += 7;
                if (baseY >= viewH) {
                    sliding2 = 0;
                    done = 1;
                }
            }

            // Input handling
            if (this.isKeyHeld(keyLS)) {
                // Left soft key starts the slide-down; the loop ends when the panel is fully below
                // the view.
                clearKey(keyLS);
                sliding2 = 1;
            } else if (this.isKeyHeld(keyRS)) {
                clearKey(keyRS);
                this.game.runOptionsMenu();
                this.redrawAll(false);
            } else if (this.isKeyHeld(KEY_NUM4) || this.actionHeld[LEFT]) {
                // All keys are cleared rather than just this one, so a held direction does not
                // keep stepping the selection on every frame.
                clearAllKeys();
                selected = prevFreeSlot(selected);
            } else if (this.isKeyHeld(KEY_NUM6) || this.actionHeld[RIGHT]) {
                clearAllKeys();
                selected = nextFreeSlot(selected);
            } else if (this.isKeyHeld(KEY_NUM5) || this.actionHeld[FIRE]) {
                clearAllKeys();

                if (selected >= 0) {
                    // Puts the selected item into use, realigns the carried sprite and moves the
                    // selection to the next free slot, which is -1 when none remains.
                    busy[selected] = true;
                    this.syncHeroScreen();

                    selected = nextFreeSlot(selected);
                    this.canDraw = true;
                    this.redrawAll(true);
                }
            } else if (this.isKeyHeld(KEY_NUM7)) {
                clearKey(KEY_NUM7);

                clearBusy();

                selected = nextFreeSlot(selected);
                this.canDraw = true;
                this.redrawAll(true);
            }
        }

        mode = modePlay;
        redrawFlag = true;
    }

    
    /**
     * Fills the view with a 4 by 8 tiling of a temporary image, writes texts[id] in the
     * centre, shows it, and then frees the image. playing is off meanwhile so paint skips the HUD
     * overlays.
     */
    void showTitleCard(int id) {
        this.game.playing = false;
        this.loadImage(41, "ret_white");

        // Tile the background
        this.canvasGraphics.setClip(0, 0, viewW, viewH);

        for (int k = 0; k < 4; k++) {
            for (int k2 = 0; k2 < 8; k2++) {
                this.canvasGraphics.drawImage(this.spriteList[41],
                        k * getSpriteWidth(41),
                        k2 * getSpriteHeight(41),
                        Graphics.LEFT | Graphics.TOP);
            }
        }

        // Title text
        this.canvasGraphics.setColor(0);
        this.canvasGraphics.drawString(texts[id],
                this.centerX,
                this.centerY,
                Graphics.HCENTER | Graphics.TOP);

        this.canDraw = true;
        this.requestRepaint();

        this.spriteList[41] = null;
        System.gc();

        this.game.playing = true;
    }

    
    /**
     * Blocks the calling thread for just over ms milliseconds without painting or reading input.
     */
    void busyWait(int ms) {
        long start = System.currentTimeMillis();

        while (true) {
            if (System.currentTimeMillis() - start > ms) {
                return;
            }
        }
    }

    
    /**
     * Compares each later actor with position k by row, then column, then posY, and swaps it
     * forward when it sorts earlier. paintCount ends as one past the last position holding an
     * on-canvas actor.
     */
    void sortActorsByCell() {
        for (int k = 0; k < actorCount; k++) {
            int cellR = currentLevel.toRow(actorArray[k].posX, actorArray[k].posY);
            int cellC = currentLevel.toColumn(actorArray[k].posX, actorArray[k].posY);

            for (int k2 = k; k2 < actorCount; k2++) {
                int cellR2 = currentLevel.toRow(actorArray[k2].posX, actorArray[k2].posY);
                int cellC2 = currentLevel.toColumn(actorArray[k2].posX, actorArray[k2].posY);

                if (cellR2 < cellR
                        || (cellR2 == cellR && cellC2 < cellC)
                        || (cellR2 == cellR && cellC2 == cellC && actorArray[k2].posY < actorArray[k].posY)) {

                    Mover swap = actorArray[k2];
                    actorArray[k2] = actorArray[k];
                    actorArray[k] = swap;
                }
            }

            if (actorArray[k].isOnCanvas()) {
                this.paintCount = k + 1;
            }
        }
    }

    
    /**
     * Restarts the walk cycle at the frame startAnim.
     */
    void resetFrame() {
        this.animFrame = this.startAnim;
    }

    
    /**
     * A press in a new direction only turns the hero and resets the walk frame. Further presses in
     * the same direction advance the animation and move by the step: facing 0 moves +x and -y, 2
     * -x and +y, 3 +x and +y, and 1 -x and -y.
     */
    void moveHero(int dir) {
        if (this.mainActor.direction != dir) {
            resetFrame();
            this.mainActor.direction = dir;

            if (hasSuitcase) {
                syncHeroScreen();
            }
        } else {
            advanceAnim();

            if (hasSuitcase) {
                shiftScreen(dir);
            }

            if (dir == 0) {
                this.mainActor.posX += this.stepX2;
                this.mainActor.posY -= this.stepY2;
            } else if (dir == 2) {
                this.mainActor.posX -= this.stepX2;
                this.mainActor.posY += this.stepY2;
            } else if (dir == 3) {
                this.mainActor.posX += this.stepX2;
                this.mainActor.posY += this.stepY2;
            } else if (dir == 1) {
                this.mainActor.posX -= this.stepX2;
                this.mainActor.posY -= this.stepY2;
            }
        }
    }

    
    /**
     * Moves the carried-items sprite by the same step as moveHero so it stays above the hero.
     */
    void shiftScreen(int dir) {
        if (dir == 0) {
            this.actorScreenX += this.stepX2;
            this.actorScreenY -= this.stepY2;
        } else if (dir == 2) {
            this.actorScreenX -= this.stepX2;
            this.actorScreenY += this.stepY2;
        } else if (dir == 3) {
            this.actorScreenX += this.stepX2;
            this.actorScreenY += this.stepY2;
        } else if (dir == 1) {
            this.actorScreenX -= this.stepX2;
            this.actorScreenY -= this.stepY2;
        }
    }

    
    /**
     * Resumes the marker scan at startR/startC and spawns into slot at the first marker cell not
     * already held by an active actor. Codes 90 to 93 and 80 to 83 give types 2, 0 and 1 with a
     * facing, 48 gives type 5, and level 2 forces type 4. Afterward the cursor sits just past the
     * spawn cell, so the next call continues from there.
     */
    void spawnActor(int slot) {
        int found = 0;
        int spawnType = -1;
        int spawnParam = -1;
        int cellR = this.startR;
        int cellC = this.startC;
        int spawnDir = -1;

        for (; cellR <= this.currentLevel.lastRow && found == 0; cellR++) {
            // The column resumes at startC only on the first row; a row finished without a match
            // resets it to minCol below.
            for (; cellC <= this.currentLevel.lastCol && found == 0; cellC++) {
                if (grid[levelId][cellR][cellC] == 90) {
                    spawnType = 2;
                    spawnDir = 3;
                    found = slot < ACTOR_LIMIT ? 1 : 0;
                } else if (grid[levelId][cellR][cellC] == 91) {
                    spawnType = 0;
                    spawnDir = 0;
                    found = slot < ACTOR_LIMIT ? 1 : 0;
                } else if (grid[levelId][cellR][cellC] == 92) {
                    spawnType = 2;
                    spawnDir = 1;
                    found = slot < ACTOR_LIMIT ? 1 : 0;
                } else if (grid[levelId][cellR][cellC] == 93) {
                    spawnType = 0;
                    spawnDir = 2;
                    found = slot < ACTOR_LIMIT ? 1 : 0;
                } else if (grid[levelId][cellR][cellC] == 80) {
                    spawnType = 1;
                    spawnDir = 3;
                    found = slot < ACTOR_LIMIT ? 1 : 0;
                } else if (grid[levelId][cellR][cellC] == 81) {
                    spawnType = 1;
                    spawnDir = 0;
                    found = slot < ACTOR_LIMIT ? 1 : 0;
                } else if (grid[levelId][cellR][cellC] == 82) {
                    spawnType = 1;
                    spawnDir = 1;
                    found = slot < ACTOR_LIMIT ? 1 : 0;
                } else if (grid[levelId][cellR][cellC] == 83) {
                    spawnType = 1;
                    spawnDir = 2;
                    found = slot < ACTOR_LIMIT ? 1 : 0;
                } else if (grid[levelId][cellR][cellC] == 48) {
                    spawnType = 5;
                    spawnDir = 3;
                    found = slot < ACTOR_LIMIT ? 1 : 0;
                }

                // Applied to every scanned cell, but only marker cells set found, so other cells
                // still never spawn.
                if (levelId == 2) {
                    spawnType = 4;
                }

                // duplicate check
                for (int k = 0; k < ACTOR_LIMIT; k++) {
                    // An active actor already on this cell cancels the spawn, so the same marker
                    // is not used twice.
                    if (activeFlags[k] && actorObjs[k].gridRow == cellR
                            && actorObjs[k].gridCol == cellC) {
                        found = 0;
                    }
                }

                if (found != 0) {
                    this.actorObjs[slot].spawn(spawnType, spawnParam, cellR, cellC, spawnDir);
                    activeFlags[slot] = true;
                }

            }

            if (found == 0) {
                cellC = this.currentLevel.minCol;
            }
        }
        // After a spawn the outer loop has advanced one row too far and the inner loop one column
        // past the match, so this stores the spawn row and the column after it.
        this.startR = cellR - 1;
        this.startC = cellC;
    }

    
    /**
     * Drops every image reference and asks the collector to reclaim them.
     */
    void clearImages() {
        for (int k = 0; k < this.spriteList.length; k++) {
            this.spriteList[k] = null;
        }

        System.gc();
    }

    
    /**
     * Drops the HUD images that loadHudImages reloads.
     */
    void clearHudImages() {
        this.spriteList[20] = null;
        this.spriteList[21] = null;
        this.spriteList[22] = null;
        System.gc();
    }

    
    /**
     * For each busy slot, draws a random facing from a time-seeded generator offset by the slot
     * index. The first valid, open, non-deadly neighbour cell becomes that slot's drop cell in
     * itemRows/itemCols, and the slot is marked neither busy nor waiting. It then plays sound 2 and
     * queues a full redraw.
     */
    void placeSlots() {
        int done = 0;
        int cellR = this.currentLevel.toRow(this.mainActor.posX,
                this.mainActor.posY);
        int cellC = this.currentLevel.toColumn(this.mainActor.posX,
                this.mainActor.posY);

        int k = 0;
        while (done == 0) {
            while (busy[k]) {
                int rnd = (Math.abs(new Random(System.currentTimeMillis()).nextInt()) + k) % 4;
                int tryR = shiftRow(cellR, rnd);
                int tryC = shiftCol(cellC, rnd);

                if (!this.currentLevel.inBounds(tryR, tryC)) {
                    int nextDir = (rnd + 1) % 4;
                    shiftRow(cellR, nextDir);
                    shiftCol(cellC, nextDir);
                } else if (this.currentLevel.isBlocked(tryR, tryC)
                        || this.currentLevel.isTrapTile(tryR, tryC)) {
                    shiftRow(tryR, rnd);
                    shiftCol(tryC, rnd);
                } else {
                    this.itemRows[k] = tryR;
                    this.itemCols[k] = tryC;
                    busy[k] = false;
                    slotWaiting[k] = false;
                }

            }

            k++;
            if (k == slotCount) {
                done = 1;
            }
        }

        this.itemPrompted = true;
        this.redrawFlag = true;
        this.playSound(2, 0, 0, 1);
    }

    
    /**
     * Erases the watcher's old image, lets the watcher refresh itself, alerts it if its cell is
     * blocked, and then redraws its new bounds with hint set.
     */
    void refreshWatcher() {
        eraseWatcher();
        this.watcher.slideOffset();

        if (isMarkerBlocked()) {
            this.watcher.resetPosition();
        }

        left = this.watcher.getLeftX();
        top = this.watcher.getScreenY();
        right = this.watcher.getRightX();
        bottom = this.watcher.getBottomY();

        hint = true;
        redrawDirty();
    }

    
    /**
     * Computes the watcher's size-by-size zone in cells in front of it by facing, then its screen
     * rectangle. Example with size 3 at cell (10, 7) facing 2: zoneMinRow 10, zoneMinCol 6,
     * zoneMaxRow 13, zoneMaxCol 9.
     */
    void updateWatcherZone() {
        int cellR = this.currentLevel.toRow(this.watcher.posX,
                this.watcher.posY);
        int cellC = this.currentLevel.toColumn(this.watcher.posX,
                this.watcher.posY);
        int half = this.zoneSize >> 1;

        switch (this.watcher.direction) {
            case 0:
                this.zoneMinRow = cellR - this.zoneSize + 1;
                this.zoneMinCol = cellC - half;
                break;
            case 1:
                this.zoneMinRow = cellR - half;
                this.zoneMinCol = cellC - this.zoneSize + 1;
                break;
            case 2:
                this.zoneMinRow = cellR;
                this.zoneMinCol = cellC - half;
                break;
            case 3:
                this.zoneMinRow = cellR - half;
                this.zoneMinCol = cellC;
                break;
            default:
                break;
        }

        this.zoneMaxRow = this.zoneMinRow + this.zoneSize;
        this.zoneMaxCol = this.zoneMinCol + this.zoneSize;
        this.zoneLeft = this.currentLevel.screenXOffset(this,
                this.currentLevel.gridScale, this.zoneMaxRow,
                this.zoneMinCol);

        int isoY = this.currentLevel.isoCenterY(this.zoneMinRow, this.zoneMinCol);
        this.zoneTop = isoY - MapRenderer.tileUnit
                - this.scrollOffset;

        int isoX = this.currentLevel.screenXOffset(this,
                this.currentLevel.gridScale, this.zoneMinRow,
                this.zoneMaxCol);
        this.zoneRight = isoX + MapRenderer.tileWidth;

        this.zoneBottom = this.currentLevel.isoCenterY(this.zoneMaxRow,
                this.zoneMaxCol)
                - this.scrollOffset;
    }

    
    /**
     * When no slot is busy, starts the countdown at most once every countdownGap (3000 ms) and
     * restarts its clock.
     */
    void checkTimer() {
        if (noSlotsBusy() && !timerActive
                && this.frameStart - startTime > this.countdownGap) {
            timerActive = true;
            startTime = frameStart;
        }
    }

    
    /**
     * Picks the active kind-1 actor nearest the hero by squared pixel distance. When the choice
     * changes, the old watcher gets action 4 and a new one, if an alert is on, gets action 3 and
     * is alerted. When it stays, an alerted watcher in state 1 gets action 3; otherwise a visible
     * hero inside the zone raises the alert, records the time and gives action 0.
     */
    void selectActor() {
        Mover previous = this.watcher;
        this.watcher = null;

        boolean pendingBlock = this.alerted;
        this.bestDist = 10000000;

        for (int k = 0; k < ACTOR_LIMIT; k++) {
            if (activeFlags[k] && actorObjs[k].kind == 1
                    && actorObjs[k] != this.watcher) {
                this.ddx = actorObjs[k].posX - this.mainActor.posX;
                this.ddy = actorObjs[k].posY - this.mainActor.posY;
                this.dist2 = this.ddx * this.ddx + this.ddy * this.ddy;

                if (this.dist2 < this.bestDist) {
                    this.watcher = actorObjs[k];
                    this.bestDist = this.dist2;
                }
            }
        }

        int changed = this.watcher != previous ? 1 : 0;

        // The alert lapses only when no watcher is present and alertTimeout has passed since the
        // hero was last spotted.
        if (this.watcher == null && frameStart - hitAt > this.alertTimeout) {
            this.alerted = false;
        }

        if (changed != 0) {

            if (previous != null) {
                previous.pendingAction = 4;
            }

            if (this.watcher != null && this.alerted) {
                this.watcher.pendingAction = 3;
                this.watcher.resetPosition();
            }

            redrawFlag = true;
        } else if (this.watcher != null) {
            if (this.alerted) {
                if (this.watcher.state == Mover.FRIGHTEN) {
                    this.watcher.pendingAction = 3;
                }
            } else if (hasActiveSlot() && canTargetCell(
                    currentLevel.toRow(this.mainActor.posX,
                            this.mainActor.posY),
                    currentLevel.toColumn(this.mainActor.posX,
                            this.mainActor.posY))) {
                this.alerted = true;
                this.hitAt = frameStart;

                this.watcher.pendingAction = 0;
            }
        }
    }

    
    /**
     * Applies the frame's move, runs a queued full redraw, then repaints and blocks until the
     * screen is updated.
     */
    void flushFrame() {

        if (this.moveReq != NONE_MOVE) {
            handleMove(this.moveReq);
        }

        if (redrawFlag) {
            redrawAll(false);
            redrawFlag = false;
        }

        this.repaint();
        this.serviceRepaints();
    }

    
    /**
     * Steps the blink index once per blinkInterval (250 ms); after blinkSteps (4) steps it wraps to
     * 0 and stops, so a blink lasts about one second.
     */
    void tickBlink() {
        if (this.frameStart - lastBlinkStep > this.blinkInterval) {
            blinkStep++;

            if (this.blinkStep == this.blinkSteps) {
                blinkStep = 0;
                blinking = false;
                hideHero = false;
            }

            lastBlinkStep = this.frameStart;
        }

    }

    
    /**
     * Cycles animFrame through 0 to animCount - 1.
     */
    void advanceAnim() {
        animFrame++;
        if (animFrame == this.animCount) {
            animFrame = 0;
        }
    }

    
    /**
     * Applies one frame of game rules and returns true when the loop must end: a life lost to a
     * deadly cell or to empty energy, or the ending played. Rules run in order: countdown, exit,
     * lab guards, deadly cell, item, ingredient, start position, energy, hit check, blink.
     */
    boolean updateGame() {
        if (timerActive) {
            updateTimer();
        }

        int cellR = this.currentLevel.toRow(this.mainActor.posX,
                this.mainActor.posY);
        int cellC = this.currentLevel.toColumn(this.mainActor.posX,
                this.mainActor.posY);

        // level exit
        if (isExitTile(cellR, cellC)) {

            // Reaching the exit of level 3 or beyond plays the ending instead of loading another
            // level.
            if (levelId >= 3) {
                playEnding();
                return true;
            }

            this.showTitleCard(0);

            this.unloadLevel(true, true, true);
            this.loadLevelActors(levelId + 1);
            this.loadLevel(levelId + 1);

            if (hasSuitcase) {
                syncHeroScreen();
            }
        }

        // laboratory guards next to the hero
        if (levelId == 3 && hasActiveSlot()) {
            // On level 3 with the hero visible, kind-5 actors in state 1 in the cell one row or
            // one column back turn toward the hero and get action 5.
            Mover upper = findTargetActor(-1, 0, cellR, cellC);
            Mover side = findTargetActor(0, -1, cellR, cellC);

            if (upper != null && upper.state == Mover.FRIGHTEN) {
                upper.direction = 2;
                upper.pendingAction = 5;
            }

            if (side != null && side.state == Mover.FRIGHTEN) {
                side.direction = 3;
                side.pendingAction = 5;
            }
        }

        // deadly cell: lose a life
        if (this.currentLevel.isTrapTile(cellR, cellC)) {
            // Snaps the hero onto the deadly cell's point so the fall animation starts there.
            this.mainActor.posX = this.currentLevel.isoColumnX(
                    this.currentLevel.gridScale, cellR, cellC);
            this.mainActor.posY = this.currentLevel.toScreenY(cellR, cellC);

            redrawAll(true);
            fallIntoPit();

            this.lives--;

            return true;
        }

        // clothing item
        if (!itemPrompted) {
            // itemPrompted blocks the item prompt from repeating while the hero stays on an item
            // cell; it clears once the hero leaves.
            int itemIdx = this.currentLevel.findTileIndexAt(cellR, cellC);

            if (itemIdx >= 0) {
                itemPrompted = true;
                boolean hasPick = showMessage(8 + itemIdx);

                // The item becomes waiting and the hero jumps to the item's stored drop cell, which
                // is then cleared.
                if (hasPick || hasSuitcase) {
                    slotWaiting[itemIdx] = true;

                    this.mainActor.posX = this.currentLevel.isoColumnX(this.currentLevel.gridScale,
                            this.itemRows[itemIdx], this.itemCols[itemIdx]);
                    this.mainActor.posY = this.currentLevel.toScreenY(this.itemRows[itemIdx],
                            this.itemCols[itemIdx]);

                    this.itemCols[itemIdx] = -1;
                    this.itemRows[itemIdx] = -1;

                    if (hasPick) {
                        busy[itemIdx] = true;
                        if (hasSuitcase) {
                            this.syncHeroScreen();
                        }
                        markHeroCell();
                    }
                }
            }
        } else if (this.currentLevel.findTileIndexAt(cellR, cellC) == -1) {
            itemPrompted = false;
        }

        // ingredient pickup
        if (!this.touchedItem) {
            // touchedItem plays the same role for pickup cells as itemPrompted for items. With the
            // suitcase, the level's ingredient is collected and its cell cleared; otherwise only a
            // notice is shown.
            if (this.currentLevel.isGoalTile(cellR, cellC)) {
                this.touchedItem = true;

                if (hasSuitcase) {
                    playSound(2, 0, 0, 1);

                    this.collected[itemCount - 1 - this.levelId] = true;
                    grid[levelId][cellR][cellC] = 0;

                    showResult(6, 7);
                    showResult(12, 13 + this.levelId);

                    if (levelId == 1) {
                        this.currentLevel.relocateMarker();
                        this.redrawFlag = true;
                    }
                } else {
                    showResult(4, 5);
                }
            }
        } else if (!this.currentLevel.isGoalTile(cellR, cellC)) {
            this.touchedItem = false;
        }

        // suitcase
        if (!this.suitcasePrompted) {
            // Same once-per-visit guard for the start position; accepting the prompt activates the
            // carried items and clears the stored target cell.
            if (this.currentLevel.isSuitcaseAt(cellR, cellC)) {
                this.suitcasePrompted = true;

                if (showMessage(3)) {
                    this.hasSuitcase = true;

                    syncHeroScreen();

                    this.suitcaseCol = -1;
                    this.suitcaseRow = -1;
                }
            }
        } else if (!this.currentLevel.isSuitcaseAt(cellR, cellC)) {
            this.suitcasePrompted = false;
        }

        // energy tick
        if (levelId < 3) {
            // Below level 3: with every slot busy, energy regains 1 each regenDelay (5 s);
            // otherwise it drops 1 each totalDelay since the last move or drain.
            if (allSlotsBusy()) {
                if (this.frameStart - this.lastTick > this.regenDelay) {
                    adjustEnergy(1);
                    this.lastTick = this.frameStart;
                }
            } else if (this.frameStart - lastMoveTime > totalDelay()) {
                adjustEnergy(-1);
                lastMoveTime = this.frameStart;
            }
        }

        // hit check
        if (hitCheck) {
            // Triggers when the watcher in WALK overlaps the hero, or when contactFlag or
            // flashPhase is set: it starts the blink if not running, alerts the watcher and costs
            // one energy.
            if ((watcher != null && watcher.state == Mover.WALK && watcherOverlapsHero()) || this.contactFlag || this.flashPhase) {
                if (!this.blinking) {
                    this.blinkStep = 0;
                    this.lastBlinkStep = this.frameStart;
                    this.blinking = true;
                }

                if (watcher != null) {
                    watcher.resetPosition();
                }

                adjustEnergy(-1);
            }
            hitCheck = false;
        }

        // hit blinking
        if (this.blinking) {
            // The hero shows as hit on blink steps 0 and 2, and the view is redrawn while standing
            // still so the blink is visible.
            this.hideHero = this.blinkStep == 0
                    || this.blinkStep == 2;

            if (this.moveReq == NONE_MOVE) {
                updateView();
            }
        } else {
            this.hideHero = false;
        }

        // Empty energy costs a life and ends the loop; restartLevel is then expected to refill
        // energy.
        if (energy <= 0) {
            this.lives--;
            return true;
        }
        return false;
    }

    
    /**
     * Ticks one active actor and, if it changed, redraws the union of its box before and after the
     * tick. For the watcher, the zone rectangle is added when markersVisible or forceView is set. A
     * watcher that is not in state 0 also recomputes its zone first.
     */
    void updateActor(int k) {
        if (activeFlags[k]) {

            boundL = actorObjs[k].getScreenLeft();
            boundT = actorObjs[k].getScreenTop();
            boundR = actorObjs[k].getScreenRight();
            boundB = actorObjs[k].getScreenBottom();


            if (actorObjs[k] == watcher && (this.markersVisible || forceView)) {
                boundL = Math.min(boundL, this.zoneLeft);
                boundT = Math.min(boundT, this.zoneTop);
                boundR = Math.max(boundR, this.zoneRight);
                boundB = Math.max(boundB, this.zoneBottom);
            }


            actorObjs[k].applyPendingAction();
            actorObjs[k].updateTick();

            if (actorObjs[k].needsRedraw) {

                if (actorObjs[k] == watcher
                        && actorObjs[k].state != Mover.WALK) {

                    updateWatcherZone();

                    // When markersVisible was turned off during this frame, the zone is still drawn
                    // once through forceView so its old outline is erased.
                    if (this.lastAuto && !this.markersVisible) {
                        forceView = true;
                        this.lastAuto = false;
                    }
                }


                movedL = actorObjs[k].getScreenLeft();
                movedT = actorObjs[k].getScreenTop();
                movedR = actorObjs[k].getScreenRight();
                movedB = actorObjs[k].getScreenBottom();

                if (actorObjs[k] == watcher
                        && (this.markersVisible || forceView)) {
                    movedL = Math.min(movedL, this.zoneLeft);
                    movedT = Math.min(movedT, this.zoneTop);
                    movedR = Math.max(movedR, this.zoneRight);
                    movedB = Math.max(movedB,
                            this.zoneBottom);
                }

                this.left = Math.min(boundL, movedL);
                this.top = Math.min(boundT, movedT);
                this.right = Math.max(boundR, movedR);
                this.bottom = Math.max(boundB, movedB);

                redrawDirty();

                if (actorObjs[k] == watcher
                        && actorObjs[k].state != Mover.WALK) {
                    forceView = false;
                }
                actorObjs[k].needsRedraw = false;
            }

        }
    }

    
    /**
     * Counts timerCount down one step per countdownStep (200 ms) from countdownStart (4), then
     * resets it and stops the countdown. Each frame redraws a box above the hero whose height and
     * approximate width equal sprite 19's height.
     */
    void updateTimer() {

        if (timerCount > 0) {
            if (this.frameStart - this.startTime > this.countdownStep) {

                this.startTime = this.frameStart;
                timerCount--;
            }
        } else {
            this.timerCount = this.countdownStart;
            timerActive = false;
        }


        int half = getSpriteHeight(19) >> 1;

        left = this.mainActor.posX - half - this.camOffsetX;
        top = this.mainActor.posY - getSpriteHeight(19)
                - this.scrollOffset;
        right = left + 2 * half;
        bottom = this.mainActor.posY - this.scrollOffset;

        redrawDirty();
    }

    
    /**
     * Plays the ending: a result notice, the items dropped, a replacement image in slot 19, then
     * endingSteps (27) redraws 200 ms apart (about 5.4 s) with sound 4, and finally sound 5 and a 3
     * s pause. Setting done and zero lives makes runLoop stop.
     */
    void playEnding() {
        this.showResult(31, 32);

        this.leaveSuitcase();
        this.placeSlots();

        this.loadImage(19, "donnina");

        this.gameWon = true;
        this.endingFrame = 0;
        // Pixels of the new sprite revealed per step; a 54-pixel-wide image gives 2 pixels over
        // the 27 steps.
        this.endingFrameWidth = getSpriteWidth(19) / this.endingSteps;

        while (this.endingFrame < this.endingSteps) {
            this.playSound(4, 0, 0, 1);
            this.redrawAll(true);

            this.busyWait(200);
            this.endingFrame++;
        }

        this.stopSound(4);
        this.playSound(5, 0, 0, 1);
        this.busyWait(3000);

        this.lives = 0;
        this.done = true;

    }

}

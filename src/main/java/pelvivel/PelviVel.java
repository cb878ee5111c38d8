/*
 * Runs the game's MIDlet. The constructor builds the canvas and starts a game thread, which spins
 * until startApp has shown the canvas. That thread then loads the sounds, shows the splash, and
 * loops through the main menu and end screen until Exit is chosen. Menus and info screens draw
 * into the canvas's shared Graphics through drawFrame and its helpers before requesting a repaint.
 * Text comes through the shared buffer: readResource fills it and readLines splits it, so each
 * read must be split before the next one overwrites it. Save and load use one RecordStore holding
 * level, lives and score as little-endian ints.
 */
package pelvivel;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class PelviVel extends MIDlet
implements Runnable
{
    GameCanvas canvas;
    /**
     * Size in bytes of the record saveGame writes.
     */
    int saveBufferSize;
    /**
     * Length of buffer, and the largest start-to-end range readResource will accept.
     */
    int bufferSize;
    Display display;
    /**
     * Written by startApp on the UI thread and read by run's spin loop on the game thread;
     * volatile makes the write visible to that loop.
     */
    volatile boolean started;
    /**
     * Refreshed each time the main menu opens; when false, moving the selection skips the continue
     * entry.
     */
    boolean hasSave;
    /**
     * Cursor for readInt; loadGame sets it to 0 before reading a record.
     */
    int readOffset;
    int recordId;
    /**
     * True while playLevel runs. It is cleared while the options menu is open.
     */
    boolean playing;
    /**
     * Set only by the Exit entry of the main menu, and ends the loop in runGame.
     */
    boolean exitRequested;
    String storeName;
    /**
     * Shared text buffer: readResource fills it and readLines reads it from index 0.
     */
    byte[] buffer;
    Thread gameThread = null;

    public PelviVel()
    {
        started = false;
        playing = false;
        exitRequested = false;
        bufferSize = 6000;
        buffer = new byte[bufferSize];
        storeName = "a";
        saveBufferSize = 2048;
        readOffset = 0;
        hasSave = false;
        canvas = new GameCanvas(this);
        display = Display.getDisplay(this);
        // The thread starts before startApp runs; run waits on started, so it doesn't touch the
        // display until the canvas is current.
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Sounds 1 to 5 and image slot 3 are loaded once. The splash shows once, and then each round
     * of the loop is a visit to the main menu.
     */
    void runGame() {
        canvas.setViewSize(300, 300);
        canvas.startTimer();
        canvas.loadSound(1, "/res/music/bip.ott", 1);
        canvas.loadSound(2, "/res/music/naked.ott", 1);
        canvas.loadSound(3, "/res/music/maintheme.ott", 1);
        canvas.loadSound(4, "/res/music/reappear.ott", 1);
        canvas.loadSound(5, "/res/music/end.ott", 1);
        canvas.loadImage(3, "fontsmall");
        showSplash();
        while (!exitRequested) {
            runMainMenu();
            // A round that ended with Exit skips the end screen. Any other round was a finished
            // game, so the end screen is shown and the common images cleared by clearImages are
            // loaded again.
            if (!exitRequested) {
                showEndScreen();
                canvas.clearImages();
                canvas.loadCommonImages();
            }
        }
        destroyApp(false);
    }

    // Writes value as four little-endian bytes and returns the next offset.
    int writeInt(int value, byte[] bytes, int offset) {
        // For value 258 the bytes are 2, 1, 0, 0; readInt reads them back in the same order.
        bytes[offset] = (byte) value;
        bytes[offset + 1] = (byte) (value >> 8);
        bytes[offset + 2] = (byte) (value >> 16);
        bytes[offset + 3] = (byte) (value >> 24);
        return offset + 4;
    }

    /**
     * Splits the start of buffer into count strings. Each line ends at a byte 13, and the byte
     * after it is skipped, so lines are expected to end in a two-byte pair. Each byte is widened
     * to a char on its own, so only single-byte characters come out as written. The count usually
     * comes from readResource, which returns the number of byte-10 line ends it copied.
     */
    String[] readLines(int count) {
        // A zero or negative count gives null rather than an empty array.
        if (count <= 0) {
            return null;
        }
        String[] lines = new String[count];
        int pos = 0;
        for (int n = 0; n < count; n++) {
            lines[n] = "";
            while (buffer[pos] != 13) {
                lines[n] = new StringBuffer().append(lines[n]).append((char) buffer[pos++]).toString();
            }
            // Steps over the 13 and the byte after it: 'a' 'b' 13 10 'c' 13 10 gives "ab" and "c".
            pos += 2;
        }
        return lines;
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * Opens the store without creating it. If the store is missing, the exception is swallowed and
     * count stays 0, so the result is true only when at least one record exists.
     */
    boolean hasSaveData() {
        RecordStore store = null;
        int count = 0;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            count = store.getNumRecords();
        } catch (Exception e) {
        }
        if (count > 0) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return count > 0;
    }

    /**
     * Draws the corner sprite 20 at x, y, mirrored across x, across y, or both. The mirroring is
     * built from clipped strips, each showing one column or row of the image.
     */
    void drawBorderTile(int x, int y, boolean flipX, boolean flipY) {
        short w = canvas.getSpriteWidth(20);
        short h = canvas.getSpriteHeight(20);
        if (!flipX && !flipY) {
            canvas.canvasGraphics.setClip(x, y, w, h);
            canvas.drawImage(20, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            if (flipX && !flipY) {
                for (int i = 0; i < w; i++) {
                    canvas.canvasGraphics.setClip(x + i, y, 1, h);
                    // Each 1-pixel column i is clipped and the whole image drawn at x + 2i - (w -
                    // 1), which puts source column w - 1 - i at x + i. With w = 4, column 0 gets
                    // the image at x - 3 (source column 3), and column 3 gets it at x + 3 (source
                    // column 0).
                    canvas.canvasGraphics.drawImage(canvas.spriteList[20], x + (i * 2 - (w - 1)), y, Graphics.TOP | Graphics.LEFT);
                }
                return;
            }
            if (flipX && flipY) {
                for (int i = 0; i < w; i++) {
                    for (int j = 0; j < h; j++) {
                        // Flipping both ways clips a single pixel per draw, so this branch makes w
                        // * h drawImage calls.
                        canvas.canvasGraphics.setClip(x + i, y + j, 1, 1);
                        canvas.canvasGraphics.drawImage(canvas.spriteList[20], x + (i * 2 - (w - 1)), y + (j * 2 - (h - 1)), Graphics.TOP | Graphics.LEFT);
                    }
                }
                return;
            }
            if (!flipX && flipY) {
                for (int i = 0; i < h; i++) {
                    canvas.canvasGraphics.setClip(x, y + i, w, 1);
                    // Rows are mirrored the same way as the columns above, using h in place of w.
                    canvas.canvasGraphics.drawImage(canvas.spriteList[20], x, y + (i * 2 - (h - 1)), Graphics.TOP | Graphics.LEFT);
                }
                return;
            }
        }
    }

    /**
     * Scrolls the credits (screen 0) or the help text (screen 1) up from the bottom of the frame.
     * It ends when the last line has passed above the top, or when 5 or fire is pressed.
     * Any other screen value leaves lines null, and the loop then fails.
     */
    void showInfoScreen(int screen) {
        int margin = 2;
        int maxOffset = 5;
        int scroll = margin;
        int upPressed = 0;
        int downPressed = 0;
        String[] lines = null;
        if (screen == 0) {
            // With start and end of -1, the whole file is read, and the number of line ends it
            // holds decides how many lines there are.
            lines = readLines(readResource("/res/texts/credits.txt", -1L, -1L));
            lines[5] = new StringBuffer().append(lines[5]).append(getAppProperty("MIDlet-Version")).toString();
        } else if (screen == 1) {
            lines = readLines(readResource("/res/texts/help.txt", -1L, -1L));
        }
        // Text starts just above the bottom border. Each frame, textY then drops by scroll, which
        // is margin (2 pixels) unless up or down is held.
        int textY = canvas.viewH - 2 * canvas.getSpriteHeight(20) - 1;
        // A line counts as scrolled away once its y is above minus one font height.
        int topLimit = -canvas.currentFont.getHeight();
        drawFrame();
        int scrollW = canvas.getSpriteWidth(22) / 2;
        int scrollX = canvas.viewW - scrollW - 4;
        int done = 0;
        while (done == 0) {
            canvas.pollWait();
            clearTextArea(canvas.getSpriteHeight(20), canvas.viewH - 2 * canvas.getSpriteHeight(20) + 1);
            canvas.canvasGraphics.setColor(6630656);
            for (int n = 0; n < lines.length; n++) {
                // Lines are 20 pixels apart. Only those from topLimit down to the bottom of the
                // view are queued for drawing.
                int lineY = textY + n * 20;
                if (lineY >= topLimit && lineY < canvas.viewH) {
                    canvas.queueText(0, canvas.centerX, lineY, lines[n], 0);
                }
                // The screen finishes by itself once the last line has left the top.
                if (n == lines.length - 1 && lineY < topLimit) {
                    done = 1;
                }
            }
            // Arrow offsets follow scroll - margin. At rest (scroll 2) both are 0. Holding down
            // brings scroll to 5, so max is 3 and the lower arrow drops 3. Holding up brings
            // scroll to -5, so min is -7 and the upper arrow rises 7.
            int min = Math.min(scroll - margin, 0);
            int max = Math.max(scroll - margin, 0);
            canvas.canvasGraphics.setClip(scrollX, 0, scrollW, canvas.viewH);
            canvas.canvasGraphics.setColor(15654348);
            // Clears the arrow strip to the interior colour before the arrows are redrawn at their
            // new offsets.
            canvas.canvasGraphics.fillRect(scrollX, canvas.centerY - 3 * canvas.getSpriteHeight(22), scrollW, 6 * canvas.getSpriteHeight(22));
            canvas.drawImage(22, scrollX, canvas.centerY - 2 + min, Graphics.BOTTOM | Graphics.LEFT);
            canvas.canvasGraphics.setClip(scrollX, 0, scrollW, canvas.viewH);
            // scrollW is half the width of sprite 22. Drawing it scrollW to the left shows its
            // right half inside the clip, while the draw above shows its left half.
            canvas.drawImage(22, scrollX - scrollW, canvas.centerY + 2 + max, Graphics.TOP | Graphics.LEFT);
            // A negative scroll, from holding up, raises textY, so the text moves back down.
            textY -= scroll;
            if ((canvas.isKeyHeld(Canvas.KEY_NUM5) || canvas.actionHeld[Canvas.FIRE])) {
                canvas.clearAllKeys();
                done = 1;
            } else {
                if (canvas.actionHeld[Canvas.UP]) {
                    upPressed = 1;
                } else {
                    if (canvas.actionHeld[Canvas.DOWN]) {
                        downPressed = 1;
                    } else {
                        // With no key held, scrolling returns to the default 2 pixels per frame.
                        canvas.clearAllKeys();
                        upPressed = 0;
                        downPressed = 0;
                        scroll = margin;
                    }
                }
            }
            // scroll moves one step per frame toward 5 (down) or -5 (up), so the speed ramps
            // rather than jumps.
            if (downPressed != 0) {
                if (scroll < maxOffset) {
                    scroll++;
                }
            } else {
                if (upPressed != 0) {
                    if (scroll > -maxOffset) {
                        scroll--;
                    }
                }
            }
            canvas.requestRepaint();
            canvas.frameLimit(150);
        }
        // After the loop, the frame is redrawn over the text so the caller's menu gets a clean
        // background.
        System.gc();
        canvas.clearCanvas();
        drawFrame();
        canvas.requestRepaint();
    }

    /**
     * Menu shown while a game is paused. The entries are resume, save, help and a fourth one that
     * calls showConfirm. Entry labels come from texts 20, 26, 24 and 25. On leaving, the game state
     * is restored and play goes on in state 3.
     */
    void runOptionsMenu() {
        // Sound 3 is the main theme, stopped again as the menu closes.
        canvas.playSound(3, 0, 0, 1);
        playing = false;
        boolean done = false;
        // HUD images give way to the menu images; both swaps are reversed at the end of the
        // method.
        canvas.clearHudImages();
        loadImages(true);
        int count = 4;
        int[] itemY = new int[count];
        // The rows share the screen height evenly. Items start 20 pixels plus getSpriteHeight(4)
        // down, with 2 extra pixels between rows.
        int rowHeight = (canvas.viewH - 2 * canvas.getSpriteHeight(4)) / count;
        for (int i = 0; i < count; i++) {
            // With viewH 300 and a sprite 4 height of 40, rowHeight is (300 - 80) / 4 = 55, so the
            // items sit at y 60, 117, 174 and 231.
            int y = 20 + canvas.getSpriteHeight(4) + i * (rowHeight + 2);
            itemY[i] = y;
        }
        int sel = 0;
        int minX = -90;
        int maxX = canvas.viewW;
        // The highlight sweep restarts from a quarter of the view width.
        int quarterW = canvas.centerX >> 1;
        int decorX = quarterW;
        int step = 5;
        int dir = 1;
        int[] textIds = {20, 26, 24, 25};
        canvas.clearCanvas();
        int firstFrame = 1;
        // The timer restarts for the menu's own frame pacing.
        canvas.startTimer();
        while (!done) {
            canvas.pollWait();
            // The frame is drawn only on the first frame and after the confirm screen, since later
            // frames only redraw labels and the highlight.
            if (firstFrame != 0) {
                drawFrame();
                firstFrame = 0;
            }
            for (int i = 0; i < count; i++) {
                // Labels are redrawn every frame, because drawTitleDecor paints
                // background-coloured bars over the selected row.
                canvas.drawGlyphText(canvas.canvasGraphics, canvas.centerX, itemY[i], canvas.texts[textIds[i]], 0, 1, 0);
            }
            drawTitleDecor(decorX, itemY[sel]);
            canvas.requestRepaint();
            canvas.frameLimit(100);
            if (canvas.actionHeld[Canvas.FIRE]) {
                canvas.clearAllKeys();
                if (sel == 0) {
                    // Resuming resets both canvas timestamps to the current time before play
                    // continues.
                    canvas.startTime = canvas.lastMoveTime = System.currentTimeMillis();
                    done = true;
                } else {
                    if (sel == 1) {
                        saveGame();
                        done = true;
                    } else {
                        if (sel == 2) {
                            // Help returns here with the menu still open, and its last drawFrame
                            // leaves the background in place.
                            showInfoScreen(1);
                        } else {
                            if (sel == 3) {
                                // If showConfirm returns false the menu stays open. firstFrame = 1
                                // then redraws the frame that the previous screen may have
                                // covered.
                                done = canvas.done = canvas.showConfirm();
                                firstFrame = done ? 0 : 1;
                            }
                        }
                    }
                }
            } else {
                if (canvas.actionHeld[Canvas.DOWN]) {
                    // The action flag is cleared here, so one press moves the selection one row
                    // rather than one row per frame.
                    canvas.actionHeld[Canvas.DOWN] = false;
                    sel = (sel + 1) % count;
                    decorX = quarterW;
                    dir = 1;
                } else {
                    if (canvas.actionHeld[Canvas.UP]) {
                        canvas.actionHeld[Canvas.UP] = false;
                        // Adding count keeps the remainder non-negative: up from entry 0 wraps to
                        // entry 3.
                        sel = (sel - 1 + count) % count;
                        decorX = quarterW;
                        dir = 1;
                    }
                }
            }
            // decorX sweeps the highlight decoration from -90 up to the canvas width and back, 5
            // pixels per 100 ms frame. It is restarted at a quarter of the width whenever the
            // selection changes.
            if (dir != 0) {
                // With viewW 300, decorX goes 295, 300, then 305 is past maxX, so it is set back
                // to 295 and turns downward.
                decorX += step;
                if (decorX > maxX) {
                    decorX -= 2 * step;
                    dir = 0;
                }
            } else {
                decorX -= step;
                if (decorX < minX) {
                    decorX += 2 * step;
                    dir = 1;
                }
            }
        }
        // Menu images are freed and the HUD restored, and redrawFlag is set so the game screen is
        // redrawn.
        unloadImages(true);
        canvas.loadHudImages();
        canvas.redrawFlag = true;
        playing = true;
        canvas.stopSound(3);
    }

    /**
     * Main menu with new game, continue, credits, help and exit. Labels are texts 21 to 25 of
     * menuTexts.txt. It returns after a game ends (when done is set) or after Exit.
     */
    void runMainMenu() {
        canvas.playSound(3, 0, 0, 1);
        boolean done = false;
        // Refreshed on every visit, so a save made from the options menu enables continue on the
        // next visit.
        hasSave = hasSaveData();
        canvas.startTimer();
        // Texts are reloaded on each visit. Indexes 21 to 25 are the menu labels; other screens
        // use entries such as 19, 20, 24 to 26, 28, 33 and 34 from the same array.
        canvas.texts = readLines(readResource("/res/texts/menuTexts.txt", -1L, -1L));
        loadImages(true);
        // Only prints the heap in use to standard output; nothing reaches the screen.
        drawHeapDebug(canvas.canvasGraphics);
        int count = 5;
        int[] itemY = new int[count];
        // With five rows, viewH 300 and a sprite 4 height of 40, rowHeight is 44, so the items sit
        // at y 60, 106, 152, 198 and 244.
        int rowHeight = (canvas.viewH - 2 * canvas.getSpriteHeight(4)) / count;
        for (int i = 0; i < count; i++) {
            int y = 20 + canvas.getSpriteHeight(4) + i * (rowHeight + 2);
            itemY[i] = y;
        }
        int sel = 0;
        int minX = -90;
        int maxX = canvas.viewW;
        int quarterW = canvas.centerX >> 1;
        int decorX = quarterW;
        int step = 5;
        int dir = 1;
        canvas.clearCanvas();
        drawFrame();
        canvas.requestRepaint();
        while (!done) {
            canvas.pollWait();
            for (int i = 0; i < count; i++) {
                canvas.drawGlyphText(canvas.canvasGraphics, canvas.centerX, itemY[i], canvas.texts[21 + i], 0, 1, 0);
            }
            drawTitleDecor(decorX, itemY[sel]);
            canvas.requestRepaint();
            canvas.frameLimit(100);
            if ((canvas.isKeyHeld(Canvas.KEY_NUM5) || canvas.actionHeld[Canvas.FIRE])) {
                canvas.clearAllKeys();
                // New game stops the theme, shows title card 0, frees the menu images and blocks
                // in playLevel until the game ends. The theme then restarts, and done takes
                // canvas.done, which playLevel sets to true.
                if (sel == 0) {
                    canvas.stopSound(3);
                    canvas.showTitleCard(0);
                    unloadImages(true);
                    playLevel(0);
                    canvas.playSound(3, 0, 0, 1);
                    done = canvas.done;
                } else {
                    if (sel == 1) {
                        canvas.stopSound(3);
                        // Continue goes through loadGame, which restores level, lives and score
                        // and then runs playLevel the same way as a new game.
                        loadGame();
                        canvas.playSound(3, 0, 0, 1);
                        done = canvas.done;
                    } else {
                        if (sel == 2) {
                            showInfoScreen(0);
                        } else {
                            if (sel == 3) {
                                showInfoScreen(1);
                            } else {
                                if (sel == 4) {
                                    done = true;
                                    exitRequested = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if ((canvas.isKeyHeld(Canvas.KEY_NUM8) || canvas.actionHeld[Canvas.DOWN])) {
                    // Clearing both the digit key and the action flag makes each press move the
                    // selection once.
                    canvas.clearKey(Canvas.KEY_NUM8);
                    canvas.actionHeld[Canvas.DOWN] = false;
                    sel = (sel + 1) % count;
                    // skip "continue" when there is no saved game
                    if (sel == 1 && !hasSave) {
                        // With no save, moving down from entry 0 goes to 1 and then on to 2.
                        sel = (sel + 1) % count;
                    }
                    decorX = quarterW;
                    dir = 1;
                } else {
                    if ((canvas.isKeyHeld(Canvas.KEY_NUM2) || canvas.actionHeld[Canvas.UP])) {
                        canvas.clearKey(Canvas.KEY_NUM2);
                        canvas.actionHeld[Canvas.UP] = false;
                        sel = (sel - 1 + count) % count;
                        if (sel == 1 && !hasSave) {
                            // With no save, moving up from entry 2 goes to 1 and then on to 0.
                            sel = (sel - 1 + count) % count;
                        }
                        decorX = quarterW;
                        dir = 1;
                    } else {
                        if (canvas.isKeyHeld(Canvas.KEY_POUND)) {
                            canvas.clearKey(Canvas.KEY_POUND);
                            // The pound key switches soundEnabled between 0 and 80. A nonzero value
                            // plays the main theme with that value as a parameter.
                            canvas.soundEnabled = canvas.soundEnabled > 0 ? 0 : 80;
                            if (canvas.soundEnabled == 0) {
                                canvas.stopSound(3);
                            } else {
                                canvas.playSound(3, 1, canvas.soundEnabled, 100);
                            }
                        }
                    }
                }
            }
            // The highlight sweep works the same way as in runOptionsMenu: 5 pixels per frame
            // between -90 and the view width.
            if (dir != 0) {
                decorX += step;
                if (decorX > maxX) {
                    decorX -= 2 * step;
                    dir = 0;
                }
            } else {
                decorX -= step;
                if (decorX < minX) {
                    decorX += 2 * step;
                    dir = 1;
                }
            }
        }
        canvas.stopSound(3);
    }

    /**
     * Fills the whole view and puts sprite 20 in the four corners, each mirrored toward its own
     * corner. It then fills the edges and interior between the corners in a second colour and
     * draws three lines at 0, 1 and 3 pixels in from each edge, leaving a gap at 2. The logo,
     * sprite 4, goes last, centred at the top.
     */
    void drawFrame() {
        canvas.canvasGraphics.setColor(12759192);
        canvas.canvasGraphics.setClip(0, 0, canvas.viewW, canvas.viewH);
        canvas.canvasGraphics.fillRect(0, 0, canvas.viewW, canvas.viewH);
        drawBorderTile(0, 0, false, false);
        drawBorderTile(canvas.viewW - canvas.getSpriteWidth(20), 0, true, false);
        drawBorderTile(0, canvas.viewH - canvas.getSpriteHeight(20), false, true);
        drawBorderTile(canvas.viewW - canvas.getSpriteWidth(20), canvas.viewH - canvas.getSpriteHeight(20), true, true);
        canvas.canvasGraphics.setColor(15654348);
        canvas.canvasGraphics.setClip(0, 0, canvas.viewW, canvas.viewH);
        canvas.canvasGraphics.fillRect(canvas.getSpriteWidth(20), 0, canvas.viewW - 2 * canvas.getSpriteWidth(20), canvas.getSpriteHeight(20));
        canvas.canvasGraphics.fillRect(canvas.getSpriteWidth(20), canvas.getSpriteHeight(20), canvas.viewW - 2 * canvas.getSpriteWidth(20), canvas.viewH - 2 * canvas.getSpriteHeight(20));
        canvas.canvasGraphics.fillRect(canvas.getSpriteWidth(20), canvas.viewH - canvas.getSpriteHeight(20), canvas.viewW - 2 * canvas.getSpriteWidth(20), canvas.getSpriteHeight(20));
        canvas.canvasGraphics.fillRect(0, canvas.getSpriteHeight(20), canvas.getSpriteWidth(20), canvas.viewH - 2 * canvas.getSpriteHeight(20));
        canvas.canvasGraphics.fillRect(canvas.viewW - canvas.getSpriteWidth(20), canvas.getSpriteHeight(20), canvas.getSpriteWidth(20), canvas.viewH - 2 * canvas.getSpriteHeight(20));
        canvas.canvasGraphics.setColor(6630656);
        canvas.canvasGraphics.drawLine(canvas.getSpriteWidth(20), 0, canvas.viewW - canvas.getSpriteWidth(20), 0);
        canvas.canvasGraphics.drawLine(canvas.getSpriteWidth(20), 1, canvas.viewW - canvas.getSpriteWidth(20), 1);
        canvas.canvasGraphics.drawLine(canvas.getSpriteWidth(20), 3, canvas.viewW - canvas.getSpriteWidth(20), 3);
        canvas.canvasGraphics.drawLine(canvas.getSpriteWidth(20), canvas.viewH - 1, canvas.viewW - canvas.getSpriteWidth(20), canvas.viewH - 1);
        canvas.canvasGraphics.drawLine(canvas.getSpriteWidth(20), canvas.viewH - 2, canvas.viewW - canvas.getSpriteWidth(20), canvas.viewH - 2);
        canvas.canvasGraphics.drawLine(canvas.getSpriteWidth(20), canvas.viewH - 4, canvas.viewW - canvas.getSpriteWidth(20), canvas.viewH - 4);
        canvas.canvasGraphics.drawLine(0, canvas.getSpriteHeight(20), 0, canvas.viewH - canvas.getSpriteHeight(20));
        canvas.canvasGraphics.drawLine(1, canvas.getSpriteHeight(20), 1, canvas.viewH - canvas.getSpriteHeight(20));
        canvas.canvasGraphics.drawLine(3, canvas.getSpriteHeight(20), 3, canvas.viewH - canvas.getSpriteHeight(20));
        canvas.canvasGraphics.drawLine(canvas.viewW - 1, canvas.getSpriteHeight(20), canvas.viewW - 1, canvas.viewH - canvas.getSpriteHeight(20));
        canvas.canvasGraphics.drawLine(canvas.viewW - 2, canvas.getSpriteHeight(20), canvas.viewW - 2, canvas.viewH - canvas.getSpriteHeight(20));
        canvas.canvasGraphics.drawLine(canvas.viewW - 4, canvas.getSpriteHeight(20), canvas.viewW - 4, canvas.viewH - canvas.getSpriteHeight(20));
        canvas.canvasGraphics.setClip(0, 0, canvas.viewW, canvas.viewH);
        canvas.dirtyFlag = true;
        canvas.drawImage(4, canvas.centerX, 0, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Fills a band of height h from y in the interior colour, leaving 10 pixels free at the left
     * and right edges. The clip stays set to that band afterwards.
     */
    void clearTextArea(int y, int h) {
        canvas.canvasGraphics.setClip(10, y, canvas.viewW - 20, h);
        canvas.canvasGraphics.setColor(15654348);
        canvas.canvasGraphics.fillRect(10, y, canvas.viewW - 20, h);
    }

    /**
     * Draws a bar pattern that is symmetric around x + 50 over 100 pixels. It is clipped to the
     * menu row at y with a height of getSpriteHeight(21).
     */
    void drawTitleDecor(int x, int y) {
        short h = canvas.getSpriteHeight(21);
        canvas.canvasGraphics.setClip(10, y, canvas.viewW - 20, h);
        canvas.canvasGraphics.setColor(15654348);
        // Bar widths run 1, 2, 4, 8, 40, 8, 4, 2, 1, and the bars are painted in the background
        // colour over the label just drawn on that row, so the moving bars cut through the
        // selected text.
        canvas.canvasGraphics.fillRect(x, y, 1, h);
        canvas.canvasGraphics.fillRect(x + 3, y, 2, h);
        canvas.canvasGraphics.fillRect(x + 7, y, 4, h);
        canvas.canvasGraphics.fillRect(x + 14, y, 8, h);
        canvas.canvasGraphics.fillRect(x + 30, y, 40, h);
        canvas.canvasGraphics.fillRect(x + 78, y, 8, h);
        canvas.canvasGraphics.fillRect(x + 89, y, 4, h);
        canvas.canvasGraphics.fillRect(x + 94, y, 2, h);
        canvas.canvasGraphics.fillRect(x + 99, y, 1, h);
    }

    // Reads a little-endian int at readOffset and advances it by four bytes.
    int readInt(byte[] bytes) {
        int v3;
        // Each byte below zero has 256 added, bringing it into 0 to 255 before it is shifted in.
        // Bytes 2, 1, 0, 0 give 258.
        if (bytes[readOffset + 3] < 0) {
            v3 = bytes[readOffset + 3] + 256;
        } else {
            v3 = bytes[readOffset + 3];
        }
        int v2 = v3 << 8;
        int v1;
        if (bytes[readOffset + 2] < 0) {
            v1 = v2 + (bytes[readOffset + 2] + 256);
        } else {
            v1 = v2 + bytes[readOffset + 2];
        }
        int v0 = v1 << 8;
        int v;
        if (bytes[readOffset + 1] < 0) {
            v = v0 + (bytes[readOffset + 1] + 256);
        } else {
            v = v0 + bytes[readOffset + 1];
        }
        int result = v << 8;
        int low;
        if (bytes[readOffset] < 0) {
            low = result + (bytes[readOffset] + 256);
        } else {
            low = result + bytes[readOffset];
        }
        readOffset += 4;
        return low;
    }

    /**
     * Reads the newest record (next record id minus one) as level, lives and score, in the order
     * saveGame writes them. Any store or record failure is swallowed, leaving the unread canvas
     * fields unchanged, and play then starts at canvas.levelId.
     */
    void loadGame() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, false);
        } catch (Exception e) {
        }
        try {
            recordId = store.getNextRecordID() - 1;
            byte[] record = store.getRecord(recordId);
            readOffset = 0;
            canvas.levelId = readInt(record);
            canvas.lives = readInt(record);
            canvas.levelScore = readInt(record);
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        canvas.showTitleCard(0);
        unloadImages(true);
        playLevel(canvas.levelId);
    }

    /**
     * Loads the logo, corner and font into slots 4, 20 and 21, plus the arrows into slot 22 when
     * large is true. unloadImages frees the same slots.
     */
    void loadImages(boolean large) {
        canvas.loadImage(4, "logo");
        canvas.loadImage(20, "corner");
        canvas.loadImage(21, "font");
        if (large) {
            canvas.loadImage(22, "arrows");
        }
    }

    /**
     * Copies a resource into buffer and returns how many line-feed bytes (10) it copied. The
     * buffer is first filled with 10. With start at -1, the stream is read to its end. With both
     * start and end set, the stream skips to start and reads at most end - start bytes. A range
     * longer than bufferSize returns 0 at once.
     */
    int readResource(String path, long start, long end) {
        for (int i = 0; i < bufferSize; i++) {
            buffer[i] = 10;
        }
        if (end - start > bufferSize) {
            return 0;
        }
        int count = 0;
        InputStream resourceAsStream = getClass().getResourceAsStream(path);
        int pos = 0;
        try {
            if (start != -1L) {
                resourceAsStream.skip(start);
            }
            byte b = (byte) resourceAsStream.read();
            // The stop test is also made before the first store, so an empty stream or a
            // zero-length range copies nothing.
            int stop = (b == -1) ? 1 : 0;
            if (start != -1L) {
                if (end != -1L) {
                    stop |= (pos >= end - start) ? 1 : 0;
                }
            }
            while (stop == 0) {
                buffer[pos++] = b;
                if (b == 10) {
                    count++;
                }
                b = (byte) resourceAsStream.read();
                stop = (b == -1) ? 1 : 0;
                if (start != -1L) {
                    if (end != -1L) {
                        stop |= (pos >= end - start) ? 1 : 0;
                    }
                }
            }
            resourceAsStream.close();
            // On an IOException, the count of line ends copied so far is returned.
            return count;
        } catch (IOException e) {
        }
        return count;
    }

    protected void pauseApp() {
        // The canvas is told it is hidden before the platform is notified that the MIDlet has
        // paused.
        canvas.markHidden();
        notifyPaused();
    }

    public void run() {
        // wait until startApp has shown the canvas
        while (!started) {
        }
        // Runs on the game thread until runGame finishes and destroyApp calls notifyDestroyed.
        runGame();
    }

    /**
     * Writes level, lives and score as little-endian ints at offsets 0, 4 and 8 of a 2048-byte
     * record. The first save adds the record; later ones write over the newest record, the one
     * loadGame reads.
     */
    void saveGame() {
        RecordStore store = null;
        // Bytes 12 onward of the record stay zero.
        byte[] data = new byte[saveBufferSize];
        try {
            store = RecordStore.openRecordStore(storeName, true);
        } catch (Exception e) {
        }
        int p1 = writeInt(canvas.levelId, data, 0);
        int p2 = writeInt(canvas.lives, data, p1);
        writeInt(canvas.levelScore, data, p2);
        int offset = 0;
        try {
            recordId = store.getNextRecordID() - 1;
            // On an empty store, addRecord creates the record and supplies its id, and setRecord
            // then writes the same data to it. Otherwise the newest record is overwritten.
            if (store.getNumRecords() == 0) {
                recordId = store.addRecord(data, offset, saveBufferSize);
            }
            store.setRecord(recordId, data, offset, saveBufferSize);
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Shown after every finished game. loadImages(false) skips the arrows, and waitForKey holds
     * the message until a key is pressed.
     */
    void showEndScreen() {
        int textIndex = 28;
        if (canvas.gameWon) {
            textIndex = 33;
        }
        canvas.clearHudImages();
        loadImages(false);
        canvas.clearCanvas();
        drawFrame();
        // Texts 28 and 33 are the two end messages. 33 is used when gameWon is set.
        canvas.drawGlyphText(canvas.canvasGraphics, canvas.centerX, canvas.centerY - canvas.getSpriteHeight(21) / 2, canvas.texts[textIndex], 0, 1, 0);
        canvas.dirtyFlag = true;
        canvas.requestRepaint();
        // Sound 3 is the main theme.
        canvas.playSound(3, 0, 0, 1);
        canvas.waitForKey();
        canvas.stopSound(3);
    }

    /**
     * Sets a font and colour without drawing anything. It prints the heap in use in thousands of
     * bytes, so 1234567 bytes prints "Heap: 1234".
     */
    void drawHeapDebug(Graphics graphics) {
        graphics.setClip(0, 0, canvas.viewW, canvas.viewH);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        graphics.setColor(16763904);
        System.gc();
        int heap = (int) Runtime.getRuntime().totalMemory() - (int) Runtime.getRuntime().freeMemory();
        String text = new StringBuffer().append("").append(heap / 1000).toString();
        System.out.println(new StringBuffer().append("Heap: ").append(text).toString());
    }

    /**
     * Sprite 0 is loaded only for the splash and set to null once a key is pressed, so the garbage
     * collector can reclaim it.
     */
    void showSplash() {
        canvas.loadImage(0, "splash");
        canvas.clearCanvas();
        canvas.canvasGraphics.setClip(0, 0, canvas.viewW, canvas.viewH);
        canvas.drawImage(0, canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
        canvas.dirtyFlag = true;
        canvas.requestRepaint();
        canvas.waitForKey();
        canvas.stopSound(3);
        canvas.spriteList[0] = null;
        System.gc();
    }

    public void startApp() {
        try {
            // started is set even if showing the canvas throws, so the game thread never stays
            // blocked in run.
            display.setCurrent(canvas);
        } catch (Exception e) {
        }
        this.started = true;
    }

    /**
     * Starts a fresh game at the given level and blocks until lives reach zero. For level n > 0,
     * the last n entries of collected are set before play begins.
     */
    void playLevel(int level) {
        canvas.loadCommonImages();
        // The level state is reset and the main actor created before the level's actors and map
        // are loaded.
        canvas.resetLevelState();
        canvas.mainActor = new Mover(canvas, 3);
        canvas.loadLevelActors(level);
        canvas.loadLevel(level);
        if (level > 0) {
            // A later start level counts as already having the suitcase and the items of the
            // levels before it.
            canvas.hasSuitcase = true;
            for (int i = 0; i < level; i++) {
                // Needs level <= itemCount, or the index goes below zero.
                canvas.collected[canvas.itemCount - 1 - i] = true;
            }
        }
        playing = true;
        // Each runLoop returns when a life or the level ends. If canvas.done is still false, card
        // 34 shows for 1500; then, while lives remain, the level restarts behind card 19.
        while (canvas.lives > 0) {
            canvas.runLoop();
            if (!canvas.done) {
                canvas.showTitleCard(34);
                canvas.busyWait(1500);
            }
            if (canvas.lives > 0) {
                canvas.restartLevel();
                canvas.showTitleCard(19);
                canvas.busyWait(1500);
            }
        }
        playing = false;
        // Setting done makes runMainMenu leave after the game, so runGame then shows the end
        // screen.
        canvas.done = true;
    }

    void unloadImages(boolean large) {
        // Frees the same slots loadImages fills, then requests a collection so the memory is
        // available to the level that follows.
        canvas.spriteList[4] = null;
        canvas.spriteList[20] = null;
        canvas.spriteList[21] = null;
        if (large) {
            canvas.spriteList[22] = null;
        }
        System.gc();
    }

    /**
     * Despite the name, only the star key ends the wait. Keys are then cleared, waitScreen is
     * reset and the whole screen is redrawn.
     */
    void waitForAnyKey() {
        canvas.repaint();
        canvas.serviceRepaints();
        // Polls every 100 ms until the star key is down.
        for (boolean done = false; !done; done = canvas.isKeyHeld(Canvas.KEY_STAR)) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }
        canvas.clearAllKeys();
        canvas.waitScreen = false;
        canvas.redrawAll(true);
    }
}

package pelvivel;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode, in this JVM's class loader, and plays it
 * through its canvas as a player would: key presses, and waits for the state a job must reach.
 */
class Phone {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int STAR = 42;
    static final int HASH = 35;

    final PelviVel midlet;
    final GameCanvas canvas;

    private Phone(PelviVel midlet) {
        this.midlet = midlet;
        this.canvas = midlet.canvas;
    }

    /** Starts the MIDlet and waits for its splash screen. */
    static Phone start() {
        System.setProperty("java.awt.headless", "true");
        Thread host = new Thread(() -> Headless.main(new String[] {
            "--appclassloader", "system", "--rms", "memory", "pelvivel.PelviVel"}));
        host.setDaemon(true);
        host.start();
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof PelviVel);
        Phone phone = new Phone((PelviVel) MIDletBridge.getCurrentMIDlet());
        waitFor("the splash screen", () -> phone.screen().equals("showSplash") && phone.waitsForKey());
        return phone;
    }

    /** Starts the MIDlet and leaves the splash screen for the main menu. */
    static Phone atMainMenu() {
        Phone phone = start();
        phone.tap(FIRE);
        phone.waitForScreen("runMainMenu");
        return phone;
    }

    /** Starts a new game from the main menu and waits until level 0 is played. */
    static Phone inNewGame() {
        Phone phone = atMainMenu();
        phone.tap(FIRE);
        phone.waitForScreen("runLoop");
        return phone;
    }

    /**
     * Starts the MIDlet, saves a game at the level as the pause menu's Save does (while the splash
     * waits, before the main menu looks for a save) and continues it from the main menu.
     */
    static Phone continuedAt(int level) {
        Phone phone = start();
        phone.canvas.levelId = level;
        phone.midlet.saveGame();
        phone.tap(FIRE);
        phone.waitForScreen("runMainMenu");
        phone.tap(DOWN);
        phone.tap(FIRE);
        phone.waitForScreen("runLoop");
        return phone;
    }

    static void waitFor(String what, BooleanSupplier done) {
        waitFor(what, done, 20000);
    }

    static void waitFor(String what, BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!holds(done)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    /** The game may be half way through loading a level while the condition reads it. */
    static boolean holds(BooleanSupplier done) {
        try {
            return done.getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses a key and holds it until the game has taken it, then lets it go. */
    void tap(int code) {
        int action = canvas.getGameAction(code);
        canvas.keyPressed(code);
        waitFor("key " + code + " to be taken",
                () -> !canvas.isKeyHeld(code) || (action != 0 && !canvas.actionHeld[action]));
        canvas.keyReleased(code);
    }

    /**
     * The innermost game method the game thread is in, of those that stand for a screen or a
     * part of play.
     */
    String screen() {
        return innermost(SCREENS);
    }

    private static final String SCREENS = ",showSplash,runMainMenu,showInfoScreen,runOptionsMenu,"
            + "showEndScreen,showMessage,showResult,showConfirm,runInventory,waitForAnyKey,playEnding,"
            + "runLoop,";

    boolean waitsForKey() {
        return !innermost(",waitForKey,").isEmpty();
    }

    /** The innermost method of the game thread's stack named in the comma-framed list, or "". */
    private String innermost(String names) {
        for (StackTraceElement frame : midlet.gameThread.getStackTrace()) {
            String name = frame.getMethodName();
            if (names.contains("," + name + ",")) {
                return name;
            }
        }
        return "";
    }

    void waitForScreen(String name) {
        waitFor("screen " + name, () -> name.equals(screen()));
    }

    int heroRow() {
        return canvas.currentLevel.toRow(canvas.mainActor.posX, canvas.mainActor.posY);
    }

    int heroCol() {
        return canvas.currentLevel.toColumn(canvas.mainActor.posX, canvas.mainActor.posY);
    }

    /** Walks the hero along the row to the column, then along the column, holding arrow keys. */
    void walkTo(int row, int col) {
        walkToRow(row);
        walkToCol(col);
    }

    void walkToRow(int row) {
        while (heroRow() != row) {
            hold(heroRow() > row ? UP : DOWN, () -> heroRow() == row);
        }
    }

    void walkToCol(int col) {
        while (heroCol() != col) {
            hold(heroCol() > col ? LEFT : RIGHT, () -> heroCol() == col);
        }
    }

    /** Holds a key until the condition holds; fails once the wait's time limit has passed. */
    void hold(int code, BooleanSupplier done) {
        canvas.keyPressed(code);
        try {
            waitFor("the hero to walk with key " + code, done);
        } finally {
            canvas.keyReleased(code);
        }
    }

    /** The game's back buffer, row by row. */
    int[] backBuffer() {
        int[] view = new int[canvas.viewW * canvas.viewH];
        canvas.backBuffer.getRGB(view, 0, canvas.viewW, 0, 0, canvas.viewW, canvas.viewH);
        return view;
    }

    /** The colour of the sprite's first pixel; each placeholder has one colour. */
    int colourOf(int sprite) {
        int[] colour = new int[1];
        canvas.spriteList[sprite].getRGB(colour, 0, 1, 0, 0, 1, 1);
        return colour[0];
    }

    /** The cell holding the given object value on the current level. */
    int[] find(int value) {
        byte[][] grid = canvas.grid[canvas.levelId];
        for (int r = 0; r < grid.length; r++) {
            for (int c = 0; c < grid[r].length; c++) {
                if (grid[r][c] == value) {
                    return new int[] {r, c};
                }
            }
        }
        fail("no object " + value + " on level " + canvas.levelId);
        return null;
    }

    /** Answers the yes/no question on screen. */
    void answer(boolean yes) {
        waitForScreen("showMessage");
        tap(yes ? SOFT_LEFT : SOFT_RIGHT);
    }

    /** Walks from level 0's start onto the suitcase and takes it. */
    void takeSuitcase() {
        walkTo(15, 24);
        answer(true);
        waitFor("the suitcase carried", () -> canvas.hasSuitcase);
    }

    /** Quits the game through the pause menu's last entry and its question. */
    void quitGame() {
        tap(SOFT_RIGHT);
        waitForScreen("runOptionsMenu");
        tap(UP);
        tap(FIRE);
        waitForScreen("showConfirm");
        tap(SOFT_LEFT);
        waitForScreen("showEndScreen");
        tap(FIRE);
        waitForScreen("runMainMenu");
    }
}

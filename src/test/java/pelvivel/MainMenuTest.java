/*
 * Walks the main menu of a game with no save. A letter key is pressed and released before the menu
 * is used. One DOWN skips the absent Continue to Credits. # turns the theme in sound slot 3 off
 * and on again. Exit ends the game thread with exitRequested set.
 */
package pelvivel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;
import org.junit.Test;

public class MainMenuTest {

    @Test
    public void downSkipsContinueHashTogglesMusicExitEnds() {
        Phone phone = Phone.atMainMenu();
        GameCanvas canvas = phone.canvas;
        assertFalse(phone.midlet.hasSave);
        // A letter key of a keyboard phone reports its character code.
        canvas.keyPressed('x');
        canvas.keyReleased('x');
        // One step down from New Game lands on Credits, not on Continue.
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        phone.waitForScreen("showInfoScreen");
        phone.tap(53);
        phone.waitForScreen("runMainMenu");

        Phone.waitFor("the theme", () -> canvas.isSoundPlaying(3));
        phone.tap(Phone.HASH);
        Phone.waitFor("the music to stop", () -> canvas.soundEnabled == 0 && !canvas.isSoundPlaying(3));
        phone.tap(Phone.HASH);
        // Turning sound back on restarts the theme, read here from the Sound object's own state.
        Phone.waitFor("the music to play again", () -> canvas.soundList[3].getState() == Sound.SOUND_PLAYING);

        // Two DOWNs from Credits, where the cursor stays, reach Exit.
        phone.tap(Phone.DOWN);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", () -> !phone.midlet.gameThread.isAlive());
        assertTrue(phone.midlet.exitRequested);
    }
}

/*
 * Hides the canvas behind another screen to put the game into its wait for a key, then shows the
 * canvas again. It checks that a held arrow neither ends the wait nor moves the hero within half a
 * second, and that * resumes play.
 */
package pelvivel;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseScreenTest {

    @Test
    public void hiddenCanvasWaitsForStar() {
        Phone phone = Phone.inNewGame();
        Display display = Display.getDisplay(phone.midlet);
        display.setCurrent(new Form("call"));
        phone.waitForScreen("waitForAnyKey");
        display.setCurrent(phone.canvas);
        // An arrow held while waiting does not move the hero.
        phone.canvas.keyPressed(Phone.LEFT);
        Phone.pause(500);
        assertEquals("waitForAnyKey", phone.screen());
        // Column 27 is the hero's starting column on level 0, so the arrow moved nothing.
        assertEquals(27, phone.heroCol());
        phone.tap(Phone.STAR);
        phone.waitForScreen("runLoop");
    }
}

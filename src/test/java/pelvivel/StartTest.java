/*
 * Starts the MIDlet and checks that the splash sprite is loaded and that fire leads to the main
 * menu. The loaded text table must hold 35 entries, with the five menu labels at indices 21 to 25.
 */
package pelvivel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashThenMainMenuWithItsTexts() {
        Phone phone = Phone.start();
        assertNotNull("splash image", phone.canvas.spriteList[0]);
        phone.tap(Phone.FIRE);
        phone.waitForScreen("runMainMenu");
        assertEquals(35, phone.canvas.texts.length);
        assertArrayEquals(new String[] {"NEW GAME", "CONTINUE", "CREDITS", "HELP", "EXIT"},
                Arrays.copyOfRange(phone.canvas.texts, 21, 26));
    }
}

/*
 * Drives the pause menu opened by the right soft key. Fire on the first entry resumes play. The
 * third entry shows help, which key 5 closes. The fourth entry asks a question: the right soft key
 * returns to the menu without ending the game, and the left soft key ends it at the end screen.
 */
package pelvivel;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PauseMenuTest {

    @Test
    public void resumeHelpAndQuitAfterTheQuestion() {
        Phone phone = Phone.inNewGame();
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitForScreen("runOptionsMenu");
        phone.tap(Phone.FIRE);
        phone.waitForScreen("runLoop");

        phone.tap(Phone.SOFT_RIGHT);
        phone.waitForScreen("runOptionsMenu");
        phone.tap(Phone.DOWN);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        phone.waitForScreen("showInfoScreen");
        phone.tap(53);
        phone.waitForScreen("runOptionsMenu");

        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        phone.waitForScreen("showConfirm");
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitForScreen("runOptionsMenu");
        assertFalse(phone.canvas.done);
        // The cursor stays on the quit entry, so fire asks the question again.
        phone.tap(Phone.FIRE);
        phone.waitForScreen("showConfirm");
        phone.tap(Phone.SOFT_LEFT);
        phone.waitForScreen("showEndScreen");
        phone.tap(Phone.FIRE);
        phone.waitForScreen("runMainMenu");
    }
}

/*
 * Checks the suitcase question on level 0: no leaves the suitcase lying, and stepping off and back
 * on asks again, where yes carries it.
 */
package pelvivel;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SuitcaseTest {

    @Test
    public void steppingOnTheSuitcaseAsksAndYesCarriesIt() {
        Phone phone = Phone.inNewGame();
        phone.walkTo(15, 24);
        phone.answer(false);
        phone.waitForScreen("runLoop");
        assertFalse(phone.canvas.hasSuitcase);
        // Stepping off to column 25 first makes the return onto the suitcase a new arrival that
        // asks again.
        phone.walkTo(15, 25);
        phone.walkTo(15, 24);
        phone.answer(true);
        Phone.waitFor("the suitcase to be carried", () -> phone.canvas.hasSuitcase);
    }
}

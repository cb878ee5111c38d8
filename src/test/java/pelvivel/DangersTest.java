/*
 * Costs lives on level 0 by three dangers in turn: the pit at row 17, an energy bar run down to
 * empty, and police hits after the suitcase is taken. Lives count down 2, 1, 0. After the last one
 * the end screen shows with gameWon false, and fire returns to the main menu.
 */
package pelvivel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DangersTest {

    @Test
    public void pitEmptyEnergyAndPoliceCostLivesUntilGameOver() {
        Phone phone = Phone.inNewGame();
        GameCanvas canvas = phone.canvas;

        phone.walkToRow(17);
        Phone.waitFor("a life lost in the pit", () -> canvas.lives == 2);
        Phone.waitFor("the hero back at the start", () -> phone.heroRow() == 15 && phone.heroCol() == 27);
        phone.waitForScreen("runLoop");

        // Energy set to 1 leaves a single drain step before the loss, which the 12-second wait
        // allows for.
        canvas.energy = 1;
        Phone.waitFor("a life lost to empty energy", () -> canvas.lives == 1, 12000);
        phone.waitForScreen("runLoop");

        phone.takeSuitcase();
        phone.walkTo(17, 24);
        Phone.waitFor("the police to spot the hero", () -> canvas.alerted);
        // Energy read at the moment of the alert is the baseline for the three-unit drop; the wait
        // also ends if lives reach 0 first.
        int energy = canvas.energy;
        // Energy alone drains one unit in five seconds, two at most in eight; the hits take more.
        Phone.waitFor("the police's hits", () -> canvas.energy <= energy - 3 || canvas.lives == 0, 8000);
        Phone.waitFor("the last life lost", () -> canvas.lives == 0);
        phone.waitForScreen("showEndScreen");
        assertFalse(canvas.gameWon);
        assertTrue(canvas.done);
        phone.tap(Phone.FIRE);
        phone.waitForScreen("runMainMenu");
    }
}

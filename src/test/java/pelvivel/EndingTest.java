/*
 * Continues a save at level 3, collects its ingredient and leaves by the exit, expecting the
 * ending and then the winning end screen. A second game from the main menu then checks that
 * nothing of the ending carries over. In that game gameWon is false, and the suitcase and trousers
 * it picks up are drawn. Quitting through the pause menu still gives no win. drawn looks for a
 * sprite's colour anywhere in the back buffer.
 */
package pelvivel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest {

    @Test
    public void levelThreeExitPlaysTheEndingThenTheWinningEndScreen() {
        Phone phone = Phone.continuedAt(3);
        GameCanvas canvas = phone.canvas;
        assertTrue(canvas.levelId == 3 && canvas.hasSuitcase);
        // Object 12 marks the ingredient's cell; on this level collecting it sets collected[0].
        int[] goal = phone.find(12);
        phone.walkTo(goal[0], goal[1]);
        Phone.waitFor("the ingredient", () -> canvas.collected[0]);
        phone.walkTo(15, 2);
        // Holding left from row 15, column 2 crosses the exit; the hold ends as soon as the game
        // thread is in playEnding.
        phone.hold(Phone.LEFT, () -> phone.screen().equals("playEnding"));
        phone.waitForScreen("showEndScreen");
        assertTrue("the winning end text", canvas.gameWon);
        phone.tap(Phone.FIRE);
        phone.waitForScreen("runMainMenu");

        // The next game's hero wears and carries what it picks up, and quitting is no win.
        phone.tap(Phone.FIRE);
        phone.waitForScreen("runLoop");
        assertFalse("the ending's hero in a new game", canvas.gameWon);
        phone.takeSuitcase();
        phone.walkTo(14, 27);
        phone.walkTo(13, 27);
        phone.answer(true);
        Phone.waitFor("the suitcase and trousers drawn", () -> drawn(phone, 28) && drawn(phone, 22));
        phone.quitGame();
        assertFalse("the game over text", canvas.gameWon);
    }

    /** Whether the back buffer shows the colour of the sprite's first pixel. */
    static boolean drawn(Phone phone, int sprite) {
        // This works because each placeholder sprite has one colour, so any pixel of that colour
        // counts as drawn; another sprite of the same colour would match too.
        int colour = phone.colourOf(sprite);
        for (int pixel : phone.backBuffer()) {
            if (pixel == colour) {
                return true;
            }
        }
        return false;
    }
}

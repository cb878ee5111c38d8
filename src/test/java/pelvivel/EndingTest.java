package pelvivel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest {

    @Test
    public void levelThreeExitPlaysTheEndingThenTheWinningEndScreen() {
        Phone phone = Phone.continuedAt(3);
        GameCanvas canvas = phone.canvas;
        assertTrue(canvas.levelId == 3 && canvas.active);
        int[] goal = phone.find(12);
        phone.walkTo(goal[0], goal[1]);
        Phone.waitFor("the ingredient", () -> canvas.collected[0]);
        phone.walkTo(15, 2);
        phone.hold(Phone.LEFT, () -> phone.screen().equals("playEnding"));
        phone.waitForScreen("showEndScreen");
        assertTrue("the winning end text", canvas.heroTouched);
        phone.tap(Phone.FIRE);
        phone.waitForScreen("runMainMenu");

        // The next game's hero wears and carries what it picks up, and quitting is no win.
        phone.tap(Phone.FIRE);
        phone.waitForScreen("runLoop");
        assertFalse("the ending's hero in a new game", canvas.heroTouched);
        phone.takeSuitcase();
        phone.walkTo(14, 27);
        phone.walkTo(13, 27);
        phone.answer(true);
        Phone.waitFor("the suitcase and trousers drawn", () -> drawn(canvas, 28) && drawn(canvas, 22));
        phone.quitGame();
        assertFalse("the game over text", canvas.heroTouched);
    }

    /** Whether the back buffer shows the colour of the sprite's first pixel. */
    static boolean drawn(GameCanvas canvas, int sprite) {
        int[] colour = new int[1];
        canvas.spriteList[sprite].getRGB(colour, 0, 1, 0, 0, 1, 1);
        int[] view = new int[canvas.viewW * canvas.viewH];
        canvas.backBuffer.getRGB(view, 0, canvas.viewW, 0, 0, canvas.viewW, canvas.viewH);
        for (int pixel : view) {
            if (pixel == colour[0]) {
                return true;
            }
        }
        return false;
    }
}

package pelvivel;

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
    }
}

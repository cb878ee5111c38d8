/*
 * Steps on level 0's ingredient without the suitcase, expecting only a result message while object
 * 12 stays on the grid. It then steps on it again carrying the suitcase, which collects it and
 * clears the cell to 0.
 */
package pelvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class IngredientTest {

    @Test
    public void collectedWithTheSuitcaseOnlyNoticedWithout() {
        Phone phone = Phone.inNewGame();
        GameCanvas canvas = phone.canvas;
        phone.takeSuitcase();
        int[] goal = phone.find(12);
        phone.walkToCol(26);
        // Stopping one row below the ingredient lets the suitcase be dropped beside it with key 9
        // (code 57).
        phone.walkTo(goal[0] + 1, goal[1]);
        phone.tap(57);
        Phone.waitFor("the suitcase left", () -> !canvas.hasSuitcase);

        phone.walkToRow(goal[0]);
        phone.waitForScreen("showResult");
        phone.waitForScreen("runLoop");
        assertFalse(canvas.collected[3]);
        assertEquals(12, canvas.grid[0][goal[0]][goal[1]]);

        // Back on the dropped suitcase, the yes/no question offers to take it again.
        phone.walkToRow(goal[0] + 1);
        phone.answer(true);
        Phone.waitFor("the suitcase", () -> canvas.hasSuitcase);
        phone.walkToRow(goal[0]);
        Phone.waitFor("the ingredient", () -> canvas.collected[3]);
        assertEquals(0, canvas.grid[0][goal[0]][goal[1]]);
    }
}

/*
 * Takes the suitcase, collects level 0's ingredient (object 12, which sets collected[3]) and holds
 * left from row 10, column 16 through the exit. It expects level 1 to load with the hero on row 9.
 */
package pelvivel;

import org.junit.Test;

public class ExitTest {

    @Test
    public void withTheIngredientTheExitLoadsTheNextLevel() {
        Phone phone = Phone.inNewGame();
        GameCanvas canvas = phone.canvas;
        phone.takeSuitcase();
        int[] goal = phone.find(12);
        phone.walkToCol(26);
        phone.walkTo(goal[0], goal[1]);
        Phone.waitFor("the ingredient", () -> canvas.collected[3]);
        phone.walkTo(10, 16);
        phone.hold(Phone.LEFT, () -> canvas.levelId == 1);
        Phone.waitFor("the hero on level 1's start row", () -> canvas.levelId == 1 && phone.heroRow() == 9);
        // Stepping down to row 10 shows the hero can walk on the new level.
        phone.walkToRow(10);
    }
}

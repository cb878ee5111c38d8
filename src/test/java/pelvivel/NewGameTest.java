/*
 * Starts a new game and checks level 0. The hero begins at row 15, column 27, and floor tiles
 * cover over a quarter of the view. Each walking key moves the hero one cell its way, and energy
 * falls below its maximum within 12 seconds.
 */
package pelvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void levelZeroLoadsHeroWalksEnergyDrains() {
        Phone phone = Phone.inNewGame();
        GameCanvas canvas = phone.canvas;
        assertEquals(0, canvas.levelId);
        assertEquals(15, phone.heroRow());
        assertEquals(27, phone.heroCol());
        // The floor tile (id 8 on level 0) is drawn over much of the view.
        int floor = phone.colourOf(50 + 8);
        int[] view = phone.backBuffer();
        int floorPixels = 0;
        for (int pixel : view) {
            floorPixels += pixel == floor ? 1 : 0;
        }
        assertTrue("floor tiles drawn", floorPixels > view.length / 4);
        // Each arrow is paired with its digit key (codes 52, 54, 50, 56 for 4, 6, 2, 8), and each
        // pair of moves brings the hero back to the start cell.
        phone.hold(Phone.LEFT, () -> phone.heroCol() == 26);
        phone.hold(54, () -> phone.heroCol() == 27);
        phone.hold(50, () -> phone.heroRow() == 14);
        phone.hold(Phone.DOWN, () -> phone.heroRow() == 15);
        phone.hold(52, () -> phone.heroCol() == 26);
        phone.hold(Phone.RIGHT, () -> phone.heroCol() == 27);
        phone.hold(Phone.UP, () -> phone.heroRow() == 14);
        phone.hold(56, () -> phone.heroRow() == 15);
        Phone.waitFor("energy to drain", () -> canvas.energy < canvas.maxEnergy, 12000);
    }
}

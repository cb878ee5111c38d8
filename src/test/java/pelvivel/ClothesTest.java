/*
 * Plays level 0 with the suitcase carried to check the clothes. Saying no to an item stores it in
 * suitcase slot 0, and saying yes wears it (slot 1). Fire in the inventory wears a stored slot.
 * Key 7 (code 55) puts everything worn back into the suitcase. Key 9 (code 57) drops the suitcase
 * on the hero's cell. Each step waits on canvas state instead of sleeping.
 */
package pelvivel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClothesTest {

    @Test
    public void askWearInventoryTakeOffLeaveSuitcase() {
        Phone phone = Phone.inNewGame();
        GameCanvas canvas = phone.canvas;
        phone.takeSuitcase();
        // No to the trousers puts them in the suitcase; yes to the bandage wears it.
        phone.walkTo(14, 27);
        phone.walkTo(13, 27);
        phone.answer(false);
        Phone.waitFor("the trousers in the suitcase", () -> canvas.slotWaiting[0]);
        phone.walkTo(14, 24);
        phone.walkTo(13, 24);
        phone.answer(true);
        Phone.waitFor("the bandage worn", () -> canvas.busy[1]);
        // Only the bandage in slot 1 is worn at this point; the trousers in slot 0 wait unworn.
        assertArrayEquals(new boolean[] {false, true, false, false}, canvas.busy);

        phone.tap(Phone.SOFT_LEFT);
        phone.waitForScreen("runInventory");
        // Fire wears the slot the inventory has selected, which the wait expects to be the
        // trousers' slot 0.
        phone.tap(Phone.FIRE);
        Phone.waitFor("the trousers worn", () -> canvas.busy[0]);
        phone.tap(Phone.SOFT_LEFT);
        phone.waitForScreen("runLoop");

        phone.tap(55);
        Phone.waitFor("the clothes off", () -> !canvas.busy[0] && !canvas.busy[1]);
        assertTrue(canvas.slotWaiting[0] && canvas.slotWaiting[1]);

        phone.tap(57);
        Phone.waitFor("the suitcase left", () -> !canvas.hasSuitcase);
        // The dropped suitcase must lie on the hero's current row and column.
        assertEquals(phone.heroRow(), canvas.suitcaseRow);
        assertEquals(phone.heroCol(), canvas.suitcaseCol);
    }
}

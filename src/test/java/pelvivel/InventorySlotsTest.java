/*
 * Checks the free-slot search on a fresh canvas. Both directions return -1 when no slot waits.
 * They skip slots that are worn or not waiting, and wrap round the four slots.
 */
package pelvivel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InventorySlotsTest {

    @Test
    public void searchSkipsBusyAndEmptySlotsAndWraps() {
        GameCanvas canvas = new GameCanvas(Phone.start().midlet);
        // With nothing waiting, a forward search from -1 and a backward search from 0 both find no
        // slot.
        assertEquals(-1, canvas.nextFreeSlot(-1));
        assertEquals(-1, canvas.prevFreeSlot(0));
        // Slots 1 and 3 wait in the suitcase; slot 0 is worn, slot 2 never found.
        canvas.slotWaiting[0] = canvas.slotWaiting[1] = canvas.slotWaiting[3] = true;
        canvas.busy[0] = true;
        assertEquals(1, canvas.nextFreeSlot(-1));
        assertEquals(3, canvas.nextFreeSlot(1));
        // Searching forward from 3 wraps past slot 0, which is worn, and slot 2, which never
        // waited, back to 1.
        assertEquals(1, canvas.nextFreeSlot(3));
        assertEquals(3, canvas.prevFreeSlot(0));
        assertEquals(1, canvas.prevFreeSlot(3));
        assertEquals(3, canvas.prevFreeSlot(1));
    }
}

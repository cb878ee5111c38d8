/*
 * Continues a save at level 1 and reaches level 2 through its exit. It saves from the pause menu
 * and checks that the record store still holds one record. It then quits and continues again,
 * expecting play to resume at level 2's start cell, row 13, column 13.
 */
package pelvivel;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveContinueTest {

    @Test
    public void continueStartsPlayAtTheSavedLevel() throws Exception {
        Phone phone = Phone.continuedAt(1);
        GameCanvas canvas = phone.canvas;
        assertEquals(1, canvas.levelId);

        // Level 1's exit, then Save in the pause menu and Quit.
        int[] goal = phone.find(12);
        phone.walkTo(goal[0], goal[1]);
        Phone.waitFor("the ingredient", () -> canvas.collected[2]);
        phone.walkTo(3, 8);
        phone.hold(Phone.UP, () -> canvas.levelId == 2);
        phone.waitForScreen("runLoop");
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitForScreen("runOptionsMenu");
        // The pause menu's second entry saves and returns straight to play.
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        phone.waitForScreen("runLoop");
        // The second save writes over the first one.
        RecordStore store = RecordStore.openRecordStore(phone.midlet.storeName, false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        phone.quitGame();

        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        phone.waitForScreen("runLoop");
        Phone.waitFor("the hero at level 2's start",
            () -> canvas.levelId == 2 && phone.heroRow() == 13 && phone.heroCol() == 13);
    }
}

/*
 * Checks sound priority on the main menu, where slot 3 plays the theme. A lower slot neither
 * starts nor stops it, and a higher slot replaces it. After # turns sound off, no slot starts.
 * playSound's result tells whether the sound started.
 */
package pelvivel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {

    @Test
    public void higherSlotInterruptsLowerDoesNotHashSilences() {
        Phone phone = Phone.atMainMenu();
        GameCanvas canvas = phone.canvas;
        Phone.waitFor("the theme", () -> canvas.isSoundPlaying(3));
        assertFalse(canvas.playSound(1, 0, 0, 1));
        assertTrue(canvas.isSoundPlaying(3));
        assertTrue(canvas.playSound(5, 0, 0, 1));
        assertFalse(canvas.isSoundPlaying(3));
        assertTrue(canvas.isSoundPlaying(5));
        phone.tap(Phone.HASH);
        Phone.waitFor("the sound off", () -> canvas.soundEnabled == 0);
        assertFalse(canvas.playSound(5, 0, 0, 1));
        assertFalse(canvas.playSound(2, 0, 0, 1));
    }
}

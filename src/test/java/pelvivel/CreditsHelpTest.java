/*
 * Opens the credits and then the help from the main menu. It checks their text by searching the
 * canvas's queue of strings to draw, each paired with its y. Both screens are closed with key 5
 * (code 53), which returns to the main menu.
 */
package pelvivel;

import org.junit.Test;

public class CreditsHelpTest {

    /** The y at which the line is queued for drawing, or MIN_VALUE while it is not queued. */
    static int queuedY(GameCanvas canvas, String line) {
        // Returns the y of the first matching entry, so a line queued twice reports the lower
        // index's y.
        for (int k = 0; k < canvas.strings.length; k++) {
            if (line.equals(canvas.strings[k])) {
                return canvas.textY[k];
            }
        }
        return Integer.MIN_VALUE;
    }

    @Test
    public void linesScrollAndFiveClosesThem() {
        Phone phone = Phone.atMainMenu();
        GameCanvas canvas = phone.canvas;
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        phone.waitForScreen("showInfoScreen");
        Phone.waitFor("the first credits line", () -> queuedY(canvas, "PelviVel") != Integer.MIN_VALUE);
        int firstY = queuedY(canvas, "PelviVel");
        // A fall of more than 10 pixels from the first y seen shows the lines scrolling, not
        // merely being placed.
        Phone.waitFor("the credits to scroll up", () -> queuedY(canvas, "PelviVel") < firstY - 10);
        // The version line is built from the MIDlet-Version application property, so the expected
        // text follows the descriptor.
        String version = "Version " + phone.midlet.getAppProperty("MIDlet-Version");
        Phone.waitFor("the version line", () -> queuedY(canvas, version) != Integer.MIN_VALUE);
        phone.tap(53);
        phone.waitForScreen("runMainMenu");

        // One DOWN now reaches Help, so this relies on the menu keeping Credits selected after the
        // credits close.
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        phone.waitForScreen("showInfoScreen");
        Phone.waitFor("the help lines", () -> queuedY(canvas, "7: take clothes off") != Integer.MIN_VALUE);
        phone.tap(53);
        phone.waitForScreen("runMainMenu");
    }
}

/*
 * Checks that the partial drawing done during a walk leaves the same back buffer as a full redraw.
 * After the walk, a serial call parks the event thread so the game thread stalls in
 * serviceRepaints at the end of a frame. The test copies the buffer, redraws everything and copies
 * again, then releases the event thread. endsAFrame reads the game thread's stack to tell when it
 * is stalled there.
 */
package pelvivel;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class PartialRedrawTest {

    @Test
    public void afterAWalkTheBackBufferMatchesAFullRedraw() throws InterruptedException {
        Phone phone = Phone.inNewGame();
        GameCanvas canvas = phone.canvas;
        phone.walkToCol(25);
        phone.walkToRow(12);

        // Holding the event thread stops the game at the end of a frame, in serviceRepaints.
        CountDownLatch release = new CountDownLatch(1);
        // The latch keeps this runnable blocked, so the event thread serves nothing else until
        // countDown.
        Display.getDisplay(phone.midlet).callSerially(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        Phone.waitFor("a frame drawn", () -> endsAFrame(phone.midlet.gameThread));
        int[] walked = phone.backBuffer();
        // The game thread is stalled, so the two copies differ only by how they were drawn:
        // incrementally or all at once.
        canvas.redrawAll(false);
        int[] whole = phone.backBuffer();
        release.countDown();

        // The hero's blinking outline may leave a pixel behind as the hero walks; it is left out.
        int outline = phone.colourOf(19);
        int differing = 0;
        for (int i = 0; i < whole.length; i++) {
            // A pixel counts only when neither copy shows the outline colour there.
            boolean hero = walked[i] == outline || whole[i] == outline;
            differing += !hero && walked[i] != whole[i] ? 1 : 0;
        }
        assertEquals("pixels that differ from a full redraw", 0, differing);
    }

    static boolean endsAFrame(Thread game) {
        boolean repaints = false;
        // Stack frames run innermost first, so serviceRepaints must appear before the first
        // pelvivel frame, and that frame must be flushFrame; anywhere else in the game gives
        // false.
        for (StackTraceElement frame : game.getStackTrace()) {
            repaints |= frame.getMethodName().equals("serviceRepaints");
            if (frame.getClassName().startsWith("pelvivel.")) {
                return repaints && frame.getMethodName().equals("flushFrame");
            }
        }
        return false;
    }
}

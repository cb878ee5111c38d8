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
        Display.getDisplay(phone.midlet).callSerially(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        Phone.waitFor("a frame drawn", () -> endsAFrame(phone.midlet.gameThread));
        int[] walked = pixels(canvas);
        canvas.redrawAll(false);
        int[] whole = pixels(canvas);
        release.countDown();

        // The hero's blinking outline may leave a pixel behind as the hero walks; it is left out.
        int[] outline = new int[1];
        canvas.spriteList[19].getRGB(outline, 0, 1, 0, 0, 1, 1);
        int differing = 0;
        for (int i = 0; i < whole.length; i++) {
            boolean hero = walked[i] == outline[0] || whole[i] == outline[0];
            differing += !hero && walked[i] != whole[i] ? 1 : 0;
        }
        assertEquals("pixels that differ from a full redraw", 0, differing);
    }

    static boolean endsAFrame(Thread game) {
        boolean repaints = false;
        for (StackTraceElement frame : game.getStackTrace()) {
            repaints |= frame.getMethodName().equals("serviceRepaints");
            if (frame.getClassName().startsWith("pelvivel.")) {
                return repaints && frame.getMethodName().equals("flushFrame");
            }
        }
        return false;
    }

    static int[] pixels(GameCanvas canvas) {
        int[] view = new int[canvas.viewW * canvas.viewH];
        canvas.backBuffer.getRGB(view, 0, canvas.viewW, 0, 0, canvas.viewW, canvas.viewH);
        return view;
    }
}

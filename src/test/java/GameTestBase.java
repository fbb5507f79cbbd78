import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in MicroEmulator, headless and in-process (records in memory), and
 * drives it as a player does: taps on the canvas, waiting for what the screen shows.
 */
public abstract class GameTestBase {
    static GameCanvas game;

    interface Condition {
        boolean holds();
    }

    static GameCanvas start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet" });
        for (int i = 0; i < 200 && game == null; i++) {
            Thread.sleep(50);
            if (MIDletBridge.getCurrentMIDlet() != null) {
                Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
                if (current instanceof GameCanvas && ((GameCanvas) current).state != null) {
                    game = (GameCanvas) current;
                }
            }
        }
        return game;
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static void waitForScreen(final int screenState) throws InterruptedException {
        waitFor("screen " + screenState, new Condition() {
            public boolean holds() {
                return game.state.screenState == screenState;
            }
        });
    }

    static void tap(int x, int y) throws InterruptedException {
        game.pointerPressed(x, y);
        game.pointerReleased(x, y);
        Thread.sleep(100);
    }

    static void sleep(int ms) throws InterruptedException {
        Thread.sleep(ms);
    }
}

import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Starts the game's MIDlet in MicroEmulator, headless and in-process (records in memory), and
 * drives it as a player does: taps on the canvas, waiting for what the screen shows.
 */
public abstract class GameTestBase {
    static GameCanvas game;
    /** URLs handed to platformRequest. */
    static final Vector<String> urls = new Vector<String>();

    interface Condition {
        boolean holds();
    }

    static GameCanvas start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (System.getProperty("http.proxyHost") == null) {
            useProxy(freePort()); // no score server: a closed local port
        }
        Message.addListener((level, title, text, e) -> {
            if (text != null && text.contains("URL: ")) {
                urls.add(text.substring(text.indexOf("URL: ") + 5));
            }
        });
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

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void useProxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        waitFor(what, 30000, condition);
    }

    static void waitFor(String what, int ms, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    static void waitForScreen(int screen) throws InterruptedException {
        waitFor("screen " + screen, () -> game.state.screenState == screen);
    }

    /** The menu answers once its buttons have flown in. */
    static void menuReady() throws InterruptedException {
        waitForScreen(0);
        sleep(50);
        waitFor("menu buttons", () -> game.state.screenState == 0
                && game.getAnimationTime(209) >= (game.state.dataLoaded ? 2650 : 2280));
    }

    /** Taps main-menu button i: 0 play, 1 help, 2 store, 3 settings, 4 about, 5 high scores. */
    static void menu(int i) throws InterruptedException {
        tap(191, 289 + 52 * i);
    }

    static void answer(boolean yes) throws InterruptedException {
        tap(180, yes ? 374 : 451);
    }

    static void back() throws InterruptedException {
        tap(317, 73);
    }

    static void tap(int x, int y) throws InterruptedException {
        game.pointerPressed(x, y);
        game.pointerReleased(x, y);
        Thread.sleep(100);
    }

    static void sleep(int ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    static int lives() {
        return game.state.levelCode;
    }

    /** Picks stage 0 on the level select. */
    static void playStage0() throws InterruptedException {
        tap(91, 310);
        loads();
    }

    static void loads() throws InterruptedException {
        waitForScreen(1);
        waitForScreen(2);
    }

    static boolean standing() {
        return game.state.screenState == 2 && game.mode == 6 && game.scrollLock == 0
                && game.getAnimationTime(0) >= 100;
    }

    /** Waits until the player can jump, closing tutorials; returns how many. */
    static int stand() throws InterruptedException {
        int tutorials = 0;
        while (true) {
            waitFor("standing", () -> standing() || game.state.screenState == 19);
            if (game.state.screenState == 19) {
                tutorials++;
                tap(180, 400);
                waitForScreen(2);
            } else {
                sleep(100);
                if (standing()) {
                    return tutorials;
                }
            }
        }
    }

    /** x of a row after k more frames. */
    static int rowX(int row, int k) {
        int[] r = game.rowData[row];
        int x = r[1];
        int dir = r[3];
        for (int i = 0; i < k; i++) {
            if (x >= r[6] && dir == 0 || x <= r[7] && dir == 4) {
                dir ^= 4;
            } else {
                x += dir == 4 ? -r[8] : r[8];
            }
        }
        return x;
    }

    /** Whether a jump now surely lands on the next row (or misses it): the tap is taken 0..2 frames
     * on, the player passes its height 3..14 frames later going up and about 20..30 coming down. */
    static boolean willLand(boolean land) {
        int row = game.selectedRow;
        for (int a = 0; a <= 2; a++) {
            int px = rowX(row, a) + 11;
            for (int k = 3; k <= 31; k++) {
                int nx = rowX(row + 1, k);
                boolean reach = px > nx - 12 && px < nx + 99;
                if (land ? k <= 14 && !reach : reach) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Taps to jump at the moment; again if a tutorial took the tap. */
    static void jump(Condition moment) throws InterruptedException {
        for (int i = 0; game.mode == 6 || i == 0; i++) {
            assertTrue("take-off", i < 3);
            stand();
            waitFor("the moment to jump", moment);
            tap(180, 400);
            for (int t = 0; t < 50 && game.mode == 6; t++) {
                sleep(10);
            }
        }
    }

    static void climbTo(int row) throws InterruptedException {
        while (game.selectedRow < row) {
            int next = game.selectedRow + 1;
            int before = lives();
            jump(() -> willLand(true));
            waitFor("landing on row " + next, () -> game.selectedRow == next || lives() < before);
            assertTrue("missed row " + next, game.selectedRow == next);
        }
    }

    /** Jumps when the next row is out of reach. */
    static void miss() throws InterruptedException {
        int before = lives();
        jump(() -> willLand(false));
        waitFor("a life lost", () -> lives() < before || game.state.screenState != 2);
    }
}

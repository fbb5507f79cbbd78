/*
 * Plays a fixed-order session about scores against a local HTTP server on the port the game's
 * proxy points to. Setup picks a free port, sets the proxy before start, and answers the sound
 * prompt. t1 first finds nothing listening, then a server answering "Error", and then a
 * ScoreServer seeded with seven scores. Later tests lose every life, enter a name whose score goes
 * to the local and online tables, and finally reset the local table from settings. Each test
 * leaves the menu or stage where the next one begins.
 */
import static org.junit.Assert.*;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One run about lives and scores: online table, game overs, name entry, tables, reset. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoresTest extends GameTestBase {
    /**
     * Shared by the proxy and by the server t1 starts, which keeps running for t5.
     */
    static int port;

    @BeforeClass
    public static void startGame() throws Exception {
        port = freePort();
        // Set before start, so the base class does not proxy to a closed port of its own.
        useProxy(port);
        start();
        waitForScreen(18);
        tap(183, 235);
        menuReady();
    }

    static void onlinePage(String first) throws Exception {
        // A page counts as shown once its first row holds the expected name and fetchTicks has
        // reached 30.
        waitFor("online page from " + first,
                () -> first.equals(game.playerNames[0]) && game.state.fetchTicks >= 30);
    }

    @Test
    public void t1_onlineTableRetriesAfterConnectionProblemAndPages() throws Exception {
        menu(5);
        waitForScreen(10);
        assertEquals("XXXX", game.state.playerNames[0]);
        // Switches to the online table with nothing listening yet, so serverStatus goes negative
        // and menuMode is 1.
        tap(180, 432);
        waitFor("connection problem", () -> game.serverStatus < 0);
        assertEquals(1, game.state.menuMode);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/highscores/", exchange -> {
            byte[] body = "Error".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The game retries by itself; a 200 answer with no separators gives zero scores.
        waitFor("retry answered without separators", () -> game.serverStatus == 200);
        assertEquals(0, game.totalScores);
        server.removeContext("/highscores/");
        server.createContext("/highscores/", new ScoreServer());
        String[] names = { "Ada", "Bo", "Cy", "Di", "Ed", "Flo", "Gus" };
        for (int i = 0; i < 7; i++) {
            // Seeds scores 900 down to 300 straight to the server, bypassing the proxy.
            URL url = new URL("http://127.0.0.1:" + port + "/highscores/updateScore.php?name="
                    + names[i] + "&score=" + (900 - 100 * i));
            HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            assertEquals(200, c.getResponseCode());
        }
        // One tap shows the local table (menuMode 2); the next fetches the online one.
        tap(180, 432);
        waitFor("local table", () -> game.state.menuMode == 2);
        tap(180, 432);
        onlinePage("Ada");
        assertEquals(7, game.totalScores);
        // The fifth of five on the first page is 900 − 4 × 100.
        assertEquals("500", game.highScores[4]);
        tap(308, 523);
        onlinePage("Flo");
        // The second page starts at the sixth score; with seven in all, its third row is empty.
        assertEquals("", game.playerNames[2]);
        tap(75, 523);
        onlinePage("Ada");
        back();
        menuReady();
    }

    /** Plays stage 0 up to row 2, from where misses are quick. */
    static void playToRow2() throws Exception {
        menu(0);
        waitForScreen(5);
        playStage0();
        climbTo(2);
    }

    /** Misses until the game is over; each miss costs one life. */
    static void loseAllLives() throws Exception {
        while (lives() > 0) {
            int before = lives();
            miss();
            assertEquals(before - 1, lives());
        }
        waitForScreen(4);
        assertEquals(0, lives());
        // Game over is screen 4; its buttons take taps once animation 214 has run 500.
        waitFor("game-over buttons", () -> game.getAnimationTime(214) >= 500);
    }

    @Test
    public void t2_missesCostLivesUntilGameOverAndRetry() throws Exception {
        playToRow2();
        loseAllLives();
        // Retry restarts stage 0 at row 0 with 12 lives.
        tap(270, 537);
        loads();
        assertEquals(12, lives());
        assertEquals(0, game.stage);
        assertEquals(0, game.selectedRow);
    }

    @Test
    public void t3_gameOverMenuWithNewHighScoreOpensNameEntry() throws Exception {
        climbTo(2);
        loseAllLives();
        assertTrue(game.score > 0);
        // With a score above the table, the other button opens name entry (screen 17).
        tap(270, 598);
        waitForScreen(17);
        assertEquals("", GameScreen.typedText);
    }

    /** Types on the on-screen keyboard: a press picks a key, the release types it; - deletes. */
    static void type(String keys) throws Exception {
        String[] rows = { "qwertyuiop", "asdfghjkl", "zxcvbnm-" };
        for (int k = 0; k < keys.length(); k++) {
            for (int r = 0; r < 3; r++) {
                int i = rows[r].indexOf(keys.charAt(k));
                if (i >= 0) {
                    // Delete (-) sits at index 7 of the third row but is tapped at x 334. For
                    // example, b is index 4 there: x = 65 + 144 = 209, y = 549.
                    int x = i == 7 ? 334 : new int[] { 21, 35, 65 }[r] + 36 * i;
                    tap(x, new int[] { 431, 489, 549 }[r]);
                }
            }
        }
    }

    @Test
    public void t4_nameEntryTypesDeletesRefusesEmptyNameAndCancels() throws Exception {
        type("bob");
        assertEquals("Bob", GameScreen.typedText);
        type("-");
        assertEquals("Bo", GameScreen.typedText);
        type("--");
        assertEquals("", GameScreen.typedText);
        tap(180, 278);
        // OK with an empty name shows a message while pendingDelay ≥ 0 and stays on screen 17.
        waitFor("the empty-name message", () -> game.state.pendingDelay >= 0);
        sleep(300);
        assertEquals(17, game.state.screenState);
        waitFor("the message to end", () -> game.state.pendingDelay == -1);
        // Cancel returns to the menu without adding a score.
        tap(180, 344);
        menuReady();
        assertEquals("XXXX", game.state.playerNames[0]);
    }

    @Test
    public void t5_nameEntryOkSubmitsScoreToBothTables() throws Exception {
        playToRow2();
        loseAllLives();
        int score = game.score;
        tap(270, 598);
        waitForScreen(17);
        type("ann");
        tap(180, 278);
        waitForScreen(10);
        assertEquals("Ann", game.state.playerNames[0]);
        assertEquals(score, game.state.highScores[0]);
        waitFor("the rank", () -> game.rankText.length() > 0);
        // Ann's score is the lowest of eight online, so rank 8; on page two it follows Flo and
        // Gus.
        assertEquals("8", game.rankText.trim());
        tap(180, 432);
        onlinePage("Flo");
        assertEquals("Ann", game.playerNames[2]);
        assertEquals("" + score, game.highScores[2]);
        assertEquals(8, game.totalScores);
        back();
        menuReady();
    }

    @Test
    public void t6_settingsToggleSoundAndMusicAndResetScores() throws Exception {
        menu(3);
        waitForScreen(9);
        waitFor("settings buttons", () -> game.waitingInput);
        // Sound was left off by setup and music on, so these taps turn sound on and music off.
        tap(192, 265);
        waitFor("sound on", () -> game.soundOn);
        tap(192, 317);
        waitFor("music off", () -> !game.musicOn);
        tap(192, 369);
        waitForScreen(20);
        // No keeps the table; yes clears it and shows table screen 10.
        answer(false);
        waitForScreen(9);
        assertEquals("Ann", game.state.playerNames[0]);
        waitFor("settings buttons", () -> game.waitingInput);
        tap(192, 369);
        waitForScreen(20);
        answer(true);
        waitForScreen(10);
        assertEquals("XXXX", game.state.playerNames[0]);
        assertEquals(0, game.state.highScores[0]);
        back();
        menuReady();
        menu(5);
        waitForScreen(10);
        assertEquals("XXXX", game.state.playerNames[0]);
    }
}

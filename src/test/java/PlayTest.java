/*
 * Plays one continuous session in the emulated game, with JUnit running the tests in name order so
 * that each one starts on the screen the previous one left. The shared canvas carries state from
 * test to test. t02 ends on a loaded stage 0, and t05 writes the checkpoint record 8 that t08 and
 * t09 rely on. t10 deletes that record before t11 plays a fresh stage 0 to its goal. Taps go to
 * fixed screen coordinates, and the assertions read fields of the canvas and its state directly.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One run: level select, stage 0 over the checkpoint to the hazard, pause, quit, continue, new
 * game over the saved one, stage 0 to the goal. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameTestBase {
    @BeforeClass
    public static void startGame() throws Exception {
        // Runs once for the class; every later test uses the canvas this finds.
        start();
    }

    @Test
    public void t01_soundPromptNoTurnsSoundOff() throws Exception {
        waitForScreen(18);
        // Screen 18 is the first screen after start; this tap answers its prompt so that sound
        // stays off, as the assertion checks.
        tap(183, 235);
        menuReady();
        assertFalse(game.soundOn);
    }

    @Test
    public void t02_levelSelectLockedModeAndStage0() throws Exception {
        menu(0);
        waitForScreen(5);
        // Tapping the second tile on the level select opens screen 22 instead of a stage.
        // Answering yes there hands a store URL to platformRequest, which the base class's message
        // listener records, yet the screen stays on 22.
        tap(268, 310);
        waitForScreen(22);
        answer(true);
        waitFor("store URL", () -> urls.size() == 1);
        assertTrue(urls.get(0), urls.get(0).startsWith("http://") && urls.get(0).contains("store"));
        // Gives any screen change time to happen before the test asserts that none did.
        sleep(200);
        assertEquals("still locked", 22, game.state.screenState);
        answer(false);
        waitForScreen(5);
        playStage0();
        // Stage 0 has 10 rows and starts with 12 in levelCode, which lives() reports.
        assertEquals(0, game.stage);
        assertEquals(10, game.rowData.length);
        assertEquals(12, lives());
    }

    @Test
    public void t03_carrierDropsPlayerInAndJumpScrollsCamera() throws Exception {
        // Mode 5 is the carrier's drop; tutorial screen 19 with option 0 follows the first
        // landing.
        waitFor("the carrier's drop", () -> game.mode == 5);
        waitForScreen(19);
        assertEquals("first-landing tutorial", 0, game.state.selectedOption);
        assertEquals(0, game.selectedRow);
        // Closes the tutorial by hand instead of through stand(), so its option could be checked
        // first.
        tap(180, 400);
        waitForScreen(2);
        stand();
        tap(180, 400);
        waitFor("the jump", () -> game.mode != 6);
        waitFor("landing on row 1", () -> game.selectedRow == 1);
        // Right after landing, the camera has not moved; once standing, it has scrolled -120 for
        // the one row climbed.
        assertEquals(0, game.cameraY);
        stand();
        assertEquals(-120, game.cameraY);
    }

    @Test
    public void t04_coinGivesLifeBack() throws Exception {
        climbTo(2);
        // Row 2 shows exactly one tutorial (option 3), which stand() closes and counts.
        assertEquals(1, stand());
        assertEquals("coin tutorial", 3, game.state.selectedOption);
        // A deliberate miss takes lives from 12 to 11, so that the coin's restore to 12 at row 3
        // can be seen.
        miss();
        assertEquals(11, lives());
        climbTo(3);
        waitFor("the coin", 5000, () -> lives() == 12);
        assertNotEquals(0, game.pickupData[0][3]);
    }

    @Test
    public void t05_checkpointSaves() throws Exception {
        climbTo(4);
        waitFor("the save", 5000, () -> game.loadRecord(8) != null);
        assertTrue(game.state.dataLoaded);
        // Element 5 of progress record 8 holds the row of the save.
        assertEquals("row saved", 4, game.loadRecord(8)[5]);
        assertEquals(1, stand());
        assertEquals("checkpoint tutorial", 2, game.state.selectedOption);
    }

    @Test
    public void t06_hazardCostsLife() throws Exception {
        climbTo(7);
        // Jumps only while row 7's x stays under 60 for each of the 0..2 frames the tap may take,
        // which is where this stage's hazard hits (mode 8).
        jump(() -> rowX(7, 0) < 60 && rowX(7, 2) < 60);
        waitFor("the hazard's hit", () -> game.mode == 8);
        waitFor("a life lost", 3000, () -> lives() == 11);
        stand();
        // After the hit, the player stays on row 7 with one life fewer.
        assertEquals(7, game.selectedRow);
    }

    static void pause() throws Exception {
        // Opens pause screen 13; its buttons take taps only once waitingInput is set.
        tap(303, 59);
        waitForScreen(13);
        waitFor("pause menu buttons", () -> game.waitingInput);
    }

    static void quit() throws Exception {
        // Opens the quit confirmation, screen 14; yes returns to the main menu.
        tap(184, 530);
        waitForScreen(14);
        answer(true);
        menuReady();
    }

    @Test
    public void t07_pauseResumeTogglesAndQuit() throws Exception {
        pause();
        tap(184, 374);
        waitForScreen(2);
        // The platform's hide event pauses a running game, and showNotify brings the pause menu
        // back.
        game.hideNotify();
        waitForScreen(13);
        game.showNotify();
        waitFor("pause menu buttons", () -> game.waitingInput);
        // Sound goes from off (set in t01) to on, and music from on to off.
        tap(184, 426);
        waitFor("sound on", () -> game.soundOn);
        tap(184, 478);
        waitFor("music off", () -> !game.musicOn);
        tap(184, 530);
        waitForScreen(14);
        // No on the quit confirmation returns to the pause screen.
        answer(false);
        waitForScreen(13);
        quit();
        // Quitting keeps the saved game.
        assertTrue(game.state.dataLoaded);
    }

    @Test
    public void t08_newGameNoKeepsSavedGame() throws Exception {
        menu(0);
        // With a save present, play asks first on screen 15; no keeps record 8 and its row 4.
        waitForScreen(15);
        answer(false);
        menuReady();
        assertTrue(game.state.dataLoaded);
        assertEquals(4, game.loadRecord(8)[5]);
    }

    @Test
    public void t09_continueResumesOnCheckpointRow() throws Exception {
        // Taps the continue button above the main menu's buttons.
        tap(194, 238);
        loads();
        stand();
        assertEquals("resumed on the checkpoint row", 4, game.selectedRow);
        // -480 is 4 rows × -120. Lives are 12 as at the t05 save, before the hazard cost one.
        assertEquals(-480, game.cameraY);
        assertEquals(12, lives());
    }

    @Test
    public void t10_newGameYesDropsSavedGame() throws Exception {
        pause();
        quit();
        menu(0);
        waitForScreen(15);
        answer(true);
        waitForScreen(5);
        // Answering yes clears the save and leaves difficulty at -1 until a stage is picked.
        assertEquals("no stage chosen yet", -1, game.difficulty);
        assertFalse(game.state.dataLoaded);
        assertNull(game.loadRecord(8));
    }

    @Test
    public void t11_levelCompleteShowsBreakdownAndLoadsNextStage() throws Exception {
        playStage0();
        climbTo(9);
        // From the top row, any jump ends the level, so the jump is made at once.
        jump(() -> true);
        waitForScreen(3);
        assertEquals(8 * 100 + 250, game.bonusPoints);
        assertEquals(1000, game.timeBonus);
        assertEquals(0, game.attemptCount);
        int seconds = game.state.minutes * 60 + game.state.seconds;
        // For example, a 1050 bonus plus a 1000 time bonus after 45 seconds would give 2005.
        assertEquals(game.bonusPoints + game.timeBonus - seconds, game.score);
        tap(180, 300);
        // Tapping the breakdown loads stage 1: 12 rows, camera back at 0 and 12 lives.
        loads();
        assertEquals(1, game.stage);
        assertEquals(12, game.rowData.length);
        assertEquals(0, game.cameraY);
        assertEquals(12, lives());
    }
}

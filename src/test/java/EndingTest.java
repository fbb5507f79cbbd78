import static org.junit.Assert.*;

import org.junit.Test;

/** One run through the five stages to the last stage's ending. */
public class EndingTest extends GameTestBase {
    /** Climbs the stage and jumps into its goal, trying again after a lost life. */
    static void clearStage() throws InterruptedException {
        while (game.state.screenState != 3 && game.state.screenState != 16) {
            final int top = game.rowData.length - 1;
            if (game.selectedRow == top) {
                jump(() -> true);
            } else {
                jump(() -> willLand(true));
            }
            waitFor("the jump to end", () -> game.state.screenState == 3 || game.state.screenState == 16
                    || game.mode != 2 && game.mode != 3 && game.mode != 8 && game.state.screenState == 2
                    || game.state.screenState == 19);
        }
    }

    @Test
    public void lastStageEndsTheGame() throws Exception {
        start();
        waitForScreen(18);
        tap(183, 235);
        menuReady();
        menu(0);
        waitForScreen(5);
        playStage0();
        for (int stage = 0; stage < 4; stage++) {
            clearStage();
            assertEquals("level complete after stage " + stage, 3, game.state.screenState);
            tap(180, 300);
            loads();
            assertEquals(stage + 1, game.stage);
        }
        clearStage();
        assertEquals("the ending", 16, game.state.screenState);
        assertNotNull(game.state.backdropSprites);
        waitFor("the ending's second phase", () -> game.state.introPhase == 1);
        tap(288, 534);
        waitForScreen(17);
        assertFalse("the saved climb is gone", game.state.dataLoaded);
        assertNull(game.loadRecord(8));
        assertTrue(game.score > 0);
    }
}

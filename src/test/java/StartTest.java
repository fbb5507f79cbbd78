import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameTestBase {
    @Test
    public void logoRunsIntoSoundPromptAndMenu() throws Exception {
        start();
        assertEquals(6, game.state.screenState);
        waitForScreen(18);
        tap(183, 370);
        waitForScreen(0);
        assertEquals(true, game.soundOn);
    }
}

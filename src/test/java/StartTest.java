/*
 * Drives one started game from the logo through the main-menu screens to exit, checking screens
 * through game.state.screenState. Name ordering runs t1 to t4 in turn. Every test but the last
 * leaves the menu ready for the next one, and t4 ends the MIDlet, so it must stay last.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** One run from the logo through every main-menu screen to the exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameTestBase {
    /**
     * Runs once for the class, so every test shares one game instance.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Test
    public void t1_logoRunsIntoSoundPromptAndMenu() throws Exception {
        assertEquals(6, game.state.screenState);
        waitForScreen(18);
        tap(183, 370);
        waitForScreen(0);
        // The tap at (183, 370) is expected to have switched sound on.
        assertEquals(true, game.soundOn);
        menuReady();
    }

    /**
     * Goes back and waits for the menu again so that each visit starts from the same ready menu.
     */
    static void visit(int button, int screen) throws Exception {
        menu(button);
        waitForScreen(screen);
        back();
        menuReady();
    }

    @Test
    public void t2_eachMenuButtonOpensItsScreen() throws Exception {
        visit(0, 5);
        visit(1, 7);
        visit(4, 8);
        visit(5, 10);
        menu(3);
        waitForScreen(9);
        waitFor("settings buttons", () -> game.waitingInput);
        tap(192, 421);
        menuReady();
        menu(2);
        waitFor("store URL", () -> urls.size() == 1);
        assertTrue(urls.get(0), urls.get(0).startsWith("http://") && urls.get(0).contains("store"));
        tap(194, 238);
        // With no saved game, this tap leaves screenState at 0.
        assertEquals("no saved game, no continue", 0, game.state.screenState);
        tap(335, 615);
        waitForScreen(21);
        // Answering no returns to the menu; t4 answers yes instead.
        answer(false);
        menuReady();
    }

    /** A drag inside the about screen's drag areas (they span the device's 176x220 screen). */
    static void drag(int dy) throws Exception {
        // A dy of -30 moves the pointer through y 110, 95 and 80.
        game.pointerPressed(100, 110);
        game.pointerDragged(100, 110 + dy / 2);
        game.pointerDragged(100, 110 + dy);
        game.pointerReleased(100, 110 + dy);
        sleep(350);
    }

    @Test
    public void t3_aboutScrollsByDragging() throws Exception {
        menu(4);
        waitForScreen(8);
        drag(-30);
        // One 30-pixel drag scrolls by 3.
        assertEquals(3, game.state.scrollOffset);
        for (int i = 0; i < 10; i++) {
            drag(-30);
        }
        int end = game.state.scrollOffset;
        // The offset stops at lastLine - 12 however many more drags follow.
        assertTrue("scrolled to the end: " + end, end > 3 && end == game.state.lastLine - 12);
        drag(30);
        assertEquals(end - 3, game.state.scrollOffset);
        back();
        menuReady();
        // Leaving the about screen resets the offset to 0.
        assertEquals(0, game.state.scrollOffset);
    }

    @Test
    public void t4_exitYesEndsTheMidlet() throws Exception {
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
        tap(335, 615);
        waitForScreen(21);
        answer(true);
        waitFor("the end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
    }
}

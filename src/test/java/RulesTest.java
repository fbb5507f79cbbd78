/*
 * Tests game rules by calling GameCanvas and GameScreen methods directly on a second canvas that
 * is never displayed. host starts the MIDlet, then interrupts and joins each live thread running
 * BaseCanvas.run, so the shown game's frame loop stops moving shared state. It then builds a Probe
 * whose state the tests drive by hand. Probe records every string passed to drawString and returns
 * a test-set string for text id 999, so the wrapping and clock tests read their results from the
 * drawn list. The tests share c, s and g, and each one sets the fields it depends on first.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Game rules on a GameCanvas that is never shown: scores, saves, text, keyboard, clock. */
public class RulesTest extends GameTestBase {
    /**
     * The undisplayed canvas under test; s is its state and g draws off screen.
     */
    static Probe c;
    static GameScreen s;
    static Graphics g;

    /** The game's canvas, recording the strings it draws; text 999 is set by the test. */
    static class Probe extends GameCanvas {
        /**
         * Returned for text id 999, so tests can wrap arbitrary strings.
         */
        String text = "";
        /**
         * Gathers every drawn string in order; wrap clears it, and clock reads its last element.
         */
        Vector drawn = new Vector();

        Probe() {
            // Binds to the running MIDlet, so host must call start before building a Probe.
            super(MIDletBridge.getCurrentMIDlet());
        }

        public String getText(int id) {
            return id == 999 ? text : super.getText(id);
        }

        public void drawString(Graphics gr, String str, int x, int y, int anchor) {
            drawn.addElement(str);
            super.drawString(gr, str, x, y, anchor);
        }
    }

    /** Starts the MIDlet, stops the shown game's frame loop, readies a canvas as the loop would. */
    static Probe host() throws Exception {
        start();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement f : e.getValue()) {
                // Keeps interrupting a thread whose stack is inside BaseCanvas.run, and waits 50
                // ms each time, until that thread has ended.
                while ("BaseCanvas".equals(f.getClassName()) && "run".equals(f.getMethodName())
                        && e.getKey().isAlive()) {
                    e.getKey().interrupt();
                    e.getKey().join(50);
                }
            }
        }
        c = new Probe();
        // Readies the canvas for state 0 as the frame loop would, so that state and its arrays
        // exist.
        c.onStateChange(0);
        s = c.state;
        // A 360×640 off-screen image, matching the coordinates the taps use.
        g = Image.createImage(360, 640).getGraphics();
        return c;
    }

    @BeforeClass
    public static void setUp() throws Exception {
        host();
    }

    @Test
    public void recordScoreRanksAboveEqualEntryShiftsDownAndSaves() {
        // Deletes record 9, so the saved table is read back from a store holding only this test's
        // write.
        c.deleteRecordStore(9);
        s.highScores = new int[] { 500, 300, 200, 100, 50 };
        s.playerNames = new String[] { "A", "B", "C", "D", "E" };
        c.attemptCount = 4;
        c.score = 300;
        s.playerName = "Zo\u00eb";
        // 300 ties the second entry; it goes above the old 300, the rows below shift down and 50
        // drops off. 99 is below the last entry, 100, so the table is unchanged.
        assertTrue(s.recordScore());
        int[] scores = { 500, 300, 300, 200, 100 };
        String[] names = { "A", "Zo\u00eb", "B", "C", "D" };
        assertArrayEquals(scores, s.highScores);
        assertArrayEquals(names, s.playerNames);
        c.score = 99;
        assertFalse(s.recordScore());
        assertArrayEquals(scores, s.highScores);
        // A new GameScreen reading record 9 (mode 0) gets the same table. It also restores
        // attemptCount 4, so that count is stored with the scores.
        GameScreen fresh = new GameScreen(c);
        c.attemptCount = 0;
        fresh.readWriteScores((byte) 0, 9);
        assertArrayEquals(scores, fresh.highScores);
        assertArrayEquals(names, fresh.playerNames);
        assertEquals(4, c.attemptCount);
    }

    @Test
    public void newHighScoreIsStrictAndNeverZero() {
        // An all-zero table does not take a score of 0, and a score equal to the last entry does
        // not count either.
        s.highScores = new int[5];
        c.score = 0;
        assertEquals(0, s.isNewHighScore());
        s.highScores = new int[] { 500, 300, 200, 100, 100 };
        c.score = 100;
        assertEquals(0, s.isNewHighScore());
        c.score = 101;
        assertEquals(1, s.isNewHighScore());
        // newScoreRank is the zero-based slot: 101 passes the 100 at index 3. 500 only ties the
        // top entry, so it lands at index 1.
        assertEquals(3, s.newScoreRank);
        c.score = 500;
        assertEquals(1, s.isNewHighScore());
        assertEquals(1, s.newScoreRank);
    }

    /**
     * Gives each saved field a distinct value offset by k, with the booleans set by k's parity, so
     * any field not restored shows up as a snapshot mismatch.
     */
    void fill(int k) {
        c.difficulty = (byte) k;
        c.stage = (byte) (k + 1);
        c.selectedRow = k + 2;
        c.lastRowHit = k + 3;
        c.cameraY = -k - 4;
        c.playerX = k + 5;
        c.playerY = k + 6;
        s.hours = k + 7;
        s.minutes = k + 8;
        s.seconds = k + 9;
        s.frameTick = k + 10;
        c.bonusPoints = k + 11;
        c.score = k + 12;
        c.playerActive = k % 2 == 1;
        c.playerType = (byte) (k + 13);
        c.mode = (byte) (k + 14);
        s.levelCode = k + 15;
        c.cloudY1 = -k - 16;
        c.cloudY3 = -k - 17;
        c.slotX = (byte) (k + 18);
        c.slotY = (byte) (k + 19);
        s.wasGameOver = k % 2 == 1;
        for (int i = 0; i < 5; i++) {
            s.savedScores[i] = (k + i) % 2;
        }
        for (int i = 0; i < 12; i++) {
            s.gridState[i / 3][i % 3] = k + 20 + i;
        }
    }

    /**
     * Joins all the fields that fill sets into one comparable string.
     */
    String snapshot() {
        int[] v = { c.difficulty, c.stage, c.selectedRow, c.lastRowHit, c.cameraY, c.playerX, c.playerY,
                s.hours, s.minutes, s.seconds, s.frameTick, c.bonusPoints, c.score, c.playerActive ? 1 : 0,
                c.playerType, c.mode, s.levelCode, c.cloudY1, c.cloudY3, c.slotX, c.slotY, s.wasGameOver ? 1 : 0 };
        return Arrays.toString(v) + Arrays.toString(s.savedScores) + Arrays.deepToString(s.gridState);
    }

    @Test
    public void progressReadRestoresEveryWrittenField() {
        s.screenState = 6;
        fill(1);
        String saved = snapshot();
        // Writes with k = 1 (mode 1), overwrites the fields with k = 40 and clears dataLoaded. A
        // read must then bring back the first values and set dataLoaded.
        s.readWriteProgress((byte) 1, 8);
        fill(40);
        s.dataLoaded = false;
        s.readWriteProgress((byte) 0, 8);
        assertEquals(saved, snapshot());
        assertTrue(s.dataLoaded);
    }

    @Test
    public void progressReadWithoutRecordResetsTheLevel() {
        s.screenState = 6;
        // With no record 8, a read resets the level: camera 0, row 0, player at (248, 485), clock
        // at zero, levelCode 12, mode 5, five objects, and every grid cell 1.
        c.deleteRecordStore(8);
        fill(1);
        Arrays.fill(s.savedScores, 1);
        s.readWriteProgress((byte) 0, 8);
        assertArrayEquals(new int[] { 0, 0, 248, 485, 0, 0, 0, 0, 0, 12, 5 }, new int[] { c.cameraY,
                c.selectedRow, c.playerX, c.playerY, s.hours, s.minutes, s.seconds, s.frameTick,
                c.bonusPoints, s.levelCode, c.mode });
        assertEquals(5, c.objectData.length);
        assertFalse(s.wasGameOver || c.playerActive);
        assertEquals("[[1, 1, 1], [1, 1, 1], [1, 1, 1], [1, 1, 1]]", Arrays.deepToString(s.gridState));
        // Only the first four saved scores are checked to be cleared.
        assertTrue(Arrays.toString(s.savedScores).startsWith("[0, 0, 0, 0,"));
    }

    Vector wrap(int id, int width, int lines) {
        s.screenState = 6;
        c.drawn.removeAllElements();
        // Clears the drawn list, so the result holds only the lines this call draws.
        s.drawWrappedText(g, id, width, lines, 100, -1, 2);
        return c.drawn;
    }

    @Test
    public void wrappedTextKeepsWordsWithinLineWidth() {
        // text 0 in the 12 px title font: 29 letters make 348 px
        Vector lines = wrap(0, 348, 5);
        // lastLine is zero-based, so three drawn lines give 2.
        assertEquals(2, s.lastLine);
        assertEquals("[Tap the screen to jump to the, next row. Land on it to climb, on.]", lines.toString());
    }

    @Test
    public void caretBreaksLineAndAmpersandCodesAreStripped() {
        // ^ forces a line break, and each & code is dropped with its hex digits. That leaves two
        // spaces between aa and bb and a trailing space after cc.
        c.text = "aa &ff0000 bb^cc &1";
        assertEquals("[aa  bb, cc ]", wrap(999, 360, 5).toString());
        assertEquals(1, s.lastLine);
    }

    @Test
    public void scrollOffsetIsClampedToTheLinesThatExist() {
        c.text = "a^b^c^d^e^f";
        // Six lines with two shown allow offsets 0..4, so 99 clamps to 4 and -3 to 0. With all six
        // shown, only 0 is possible.
        s.scrollOffset = 99;
        assertEquals("[e, f]", wrap(999, 360, 2).toString());
        assertEquals(4, s.scrollOffset);
        s.scrollOffset = -3;
        assertEquals("[a, b]", wrap(999, 360, 2).toString());
        assertEquals(0, s.scrollOffset);
        s.scrollOffset = 3;
        assertEquals("[a, b, c, d, e, f]", wrap(999, 360, 6).toString());
        assertEquals(0, s.scrollOffset);
    }

    /**
     * Feeds one pointer event, then polls and processes keys as a frame would.
     */
    static void event(int type, int x, int y) {
        if (type == 1) {
            c.pointerPressed(x, y);
        } else if (type == 2) {
            c.pointerDragged(x, y);
        } else {
            c.pointerReleased(x, y);
        }
        InputHandler.poll();
        c.processKeys();
    }

    int press(int x, int y) {
        event(1, x, y);
        // Resets pendingChar, so a press that hits no key reads as -1.
        s.pendingChar = -1;
        c.handleNameKey();
        return s.pendingChar;
    }

    void nameScreen() {
        // Enters name-entry screen 17, lays out its buttons and resets the typed name.
        s.screenState = 17;
        c.refreshButtons();
        c.resetNameEntry();
    }

    @Test
    public void keyboardMapsKeyRectanglesToQwertyLetters() {
        nameScreen();
        String[] rows = { "QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM" };
        int[] left = { 6, 20, 50 };
        int[] top = { 407, 465, 525 };
        for (int r = 0; r < 3; r++) {
            for (int k = 0; k < rows[r].length(); k++) {
                // Keys are 30 px wide on a 36 px pitch and 48 px tall, so x..x+29 and top..top+47
                // hit. One pixel further either way misses.
                int x = left[r] + 36 * k;
                assertEquals(rows[r].charAt(k), press(x, top[r]));
                assertEquals(rows[r].charAt(k), press(x + 29, top[r] + 47));
                assertEquals(-1, press(x - 1, top[r] + 20));
                assertEquals(-1, press(x + 30, top[r] + 20));
            }
            assertEquals(-1, press(left[r] + 5, top[r] - 1));
            assertEquals(-1, press(left[r] + 5, top[r] + 48));
        }
        // After the first letter, keys give lower case.
        GameScreen.typedText = "Q";
        assertEquals('w', press(42, 430));
        assertEquals('a', press(20, 470));
        assertEquals('z', press(50, 530));
        // The wide key (-100, space) spans x 79..287 down to y 639; -101 at (330, 550) deletes.
        assertEquals(-100, press(79, 585));
        assertEquals(-100, press(287, 639));
        assertEquals(-1, press(78, 600));
        assertEquals(-1, press(288, 600));
        assertEquals(-101, press(330, 550));
        // At six letters, letters and space are refused but delete still works.
        GameScreen.typedText = "Qwerty";
        assertEquals(-1, press(6, 407));
        assertEquals(-1, press(180, 600));
        assertEquals(-101, press(330, 550));
    }

    void tap(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            // Maps Q..U to the first keyboard row, space to (180, 600) and _ to the delete key.
            int k = "QWERTYU _".indexOf(keys.charAt(i));
            int x = k < 7 ? 6 + 36 * k : k == 7 ? 180 : 330;
            int y = k < 7 ? 420 : k == 7 ? 600 : 550;
            c.pointerPressed(x, y);
            c.pointerReleased(x, y);
            // Runs two update-and-draw frames after each tap, so the key is applied before the
            // next tap.
            for (int f = 0; f < 2; f++) {
                c.update();
                s.drawNameEntry(g);
            }
        }
    }

    @Test
    public void typedNameStartsUpperCaseTakesSpaceAndDeleteUpToSixLetters() {
        nameScreen();
        tap("QW ");
        assertEquals("Qw ", GameScreen.typedText);
        tap("_");
        assertEquals("Qw", GameScreen.typedText);
        // Only four of the five letters fit; the name stops at six characters.
        tap("ERTYU");
        assertEquals("Qwerty", GameScreen.typedText);
    }

    String clock(int calls) {
        for (int i = 0; i < calls; i++) {
            s.drawClock(g);
        }
        // Returns the time text from the last draw.
        return (String) c.drawn.lastElement();
    }

    @Test
    public void clockCarriesSecondsAndMinutesEvery33CallsInPlay() {
        s.screenState = 2;
        s.hours = 0;
        s.minutes = 58;
        s.seconds = 59;
        s.frameTick = 0;
        // In play (screen 2), seconds advance on every 33rd draw: 32 draws leave 58:59, and the
        // 33rd carries to 59:00. Another 33 carry seconds and minutes into the hours.
        assertEquals("00:58:59", clock(32));
        assertEquals("00:59:00", clock(1));
        s.seconds = 59;
        assertEquals("01:00:00", clock(33));
        // On screen 13 the clock stays still however often it is drawn.
        s.screenState = 13;
        assertEquals("01:00:00", clock(100));
    }

    int goalScore(int score, int bonus, int attempts, int minutes) {
        s.screenState = 2;
        c.stage = 0;
        c.difficulty = 1;
        // Resets stage 0 at difficulty 1, keeps only the type-3 object and puts the camera 100
        // above it before the timed updates.
        c.resetLevel();
        for (int i = 0; i < c.objectData.length; i++) {
            if (c.objectData[i][0] == 3) {
                c.objectData = new int[][] { c.objectData[i] };
            }
        }
        c.loadAnimation(11264);
        c.cameraY = c.objectData[0][2] - 100;
        c.setObjectFrame(0, 3, 1);
        c.score = score;
        c.bonusPoints = bonus;
        c.attemptCount = attempts;
        s.minutes = minutes;
        s.seconds = 30;
        c.updateAnimation(1500, 1074);
        c.drawPickups(g);
        // The first update leaves play running; one more time unit reaches the goal and shows
        // screen 3.
        assertEquals(2, s.screenState);
        c.updateAnimation(1500, 1);
        c.drawPickups(g);
        assertEquals(3, s.screenState);
        return c.score;
    }

    @Test
    public void reachingTheGoalAddsBonusesLessAttemptsAndTimeNeverBelowZero() {
        // Expected score = score + bonus + time bonus − 100 per attempt − elapsed seconds. The
        // first case gives 1000 + 300 + 1000 − 200 − 150 = 1950. The second gives 590 with a 500
        // time bonus at 3 minutes. A negative total is raised to 0.
        assertEquals(1000 + 300 + 1000 - 200 - 150, goalScore(1000, 300, 2, 2));
        assertEquals(300 + 500 - 210, goalScore(0, 300, 0, 3));
        assertEquals(0, goalScore(0, 0, 3, 5));
    }
}

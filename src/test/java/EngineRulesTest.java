import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Engine rules of BaseCanvas and the touch widgets, on the game's unshown canvas. */
public class EngineRulesTest {
    static GameCanvas c;

    @BeforeClass
    public static void setUp() throws Exception {
        c = RulesTest.host();
        c.loadAnimation(11264);
        c.loadAnimation(9216);
        c.loadAnimation(17408);
        c.loadAnimation(22528);
    }

    void played(int slot, int ms, boolean playing, int time, int frame, int dx, int dy) {
        assertEquals(playing, c.updateAnimation(slot, ms));
        assertEquals(time, c.getAnimationTime(slot));
        assertEquals(frame, c.getAnimationFrame(slot));
        assertEquals(dx, c.getAnimationDx(slot));
        assertEquals(dy, c.getAnimationDy(slot));
    }

    @Test
    public void actionPlaysToItsLengthReportsMovesAndStopsAfterLastFrame() {
        // 11264 action 1: 16 frames of 60 ms; frames 1-8 move (-25, 0), frames 9-15 (0, -150)
        c.setAnimation(3, 11264, 1);
        played(3, 120, true, 120, 2, -50, 0);
        played(3, 420, true, 540, 9, -150, -150);
        played(3, 419, true, 959, 15, 0, -900);
        played(3, 1, false, 960, 15, 0, 0);
        played(3, 500, false, 960, 15, 0, 0);
        c.setAnimationFrame(3, 9);
        assertEquals(540, c.getAnimationTime(3));
        played(3, 60, true, 600, 10, 0, -150);
    }

    @Test
    public void loopingActionWrapsAndKeepsPlaying() {
        c.setAnimationLoop(11264, true);
        c.setAnimation(4, 11264, 1);
        played(4, 1020, true, 960, 1, -225, -1050);
        played(4, 120, true, 960, 3, -50, 0);
        c.setAnimationLoop(11264, false);
    }

    @Test
    public void collisionBoxFollowsTheCurrentFrame() {
        short[] box = new short[5];
        c.setAnimation(5, 9216, 4);
        c.getCollisionBox(box, 5, 7);
        assertArrayEquals(new short[] { 0, 0, 0, 0, 7 }, box);
        c.updateAnimation(5, 1200);
        c.getCollisionBox(box, 5, 2);
        assertArrayEquals(new short[] { 0, -15, 30, 30, 2 }, box);
    }

    int[] bounds(int set, int action, int transform) {
        int[] out = new int[4];
        c.setAnimation(6, set, action);
        Sprite[] sheet = ImageLoader.loadSprites(set + 1);
        c.getBounds(sheet, 6, 180, 320, transform, out);
        Image image = Image.createImage(360, 640);
        c.drawAnimation(image.getGraphics(), sheet, 6, 180, 320, transform);
        int[] rgb = new int[360 * 640];
        image.getRGB(rgb, 0, 360, 0, 0, 360, 640);
        int left = 360, top = 640, right = 0, bottom = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) != 0xffffff) {
                left = Math.min(left, i % 360);
                right = Math.max(right, i % 360 + 1);
                top = Math.min(top, i / 360);
                bottom = Math.max(bottom, i / 360 + 1);
            }
        }
        assertArrayEquals(new int[] { left, top, right - left, bottom - top }, out);
        return out;
    }

    @Test
    public void boundsCoverTheDrawnFrameAndMirrorAboutTheAnchor() {
        assertArrayEquals(new int[] { 210, 308, 42, 12 }, bounds(17408, 11, 0));
        assertArrayEquals(new int[] { 108, 308, 42, 12 }, bounds(17408, 11, 2));
        assertArrayEquals(new int[] { 148, 244, 178, 317 }, bounds(22528, 0, 0));
        assertArrayEquals(new int[] { 34, 244, 178, 317 }, bounds(22528, 0, 2));
    }

    @Test
    public void intersectsNeedsOverlapNotTouchingEdges() {
        assertTrue(BaseCanvas.intersects(0, 0, 10, 10, 9, 9, 5, 5));
        assertFalse(BaseCanvas.intersects(0, 0, 10, 10, 10, 0, 5, 5));
        assertFalse(BaseCanvas.intersects(0, 0, 10, 10, 0, 10, 5, 5));
        assertFalse(BaseCanvas.intersects(10, 0, 5, 5, 0, 0, 10, 10));
        assertFalse(BaseCanvas.intersects(0, 10, 5, 5, 0, 0, 10, 10));
    }

    @Test
    public void parseIntReadsDecimalAndHexAndGivesZeroForOtherText() {
        assertEquals(-42, BaseCanvas.parseInt("-42", 0));
        assertEquals(17, BaseCanvas.parseInt("17", 10));
        assertEquals(255, BaseCanvas.parseInt("fF", 16));
        assertEquals(0, BaseCanvas.parseInt("12a", 10));
        assertEquals(0, BaseCanvas.parseInt("", 0));
    }

    @Test
    public void recordsAreOverwrittenLoadedAndDeleted() {
        c.deleteRecordStore(77);
        assertNull(c.loadRecord(77));
        c.saveRecord(77, new byte[] { 1, 2, 3 });
        c.saveRecord(77, new byte[] { 9 });
        assertArrayEquals(new byte[] { 9 }, c.loadRecord(77));
        assertArrayEquals(new byte[] { 9 }, GameTestBase.game.loadRecord(77));
        c.deleteRecordStore(77);
        assertNull(c.loadRecord(77));
    }

    boolean key(int id) {
        return c.isKeyPressed((byte) id);
    }

    @Test
    public void buttonAnswersOnlyThePressOrDragEventInsideIt() {
        // screen 18: button 17 at 130,189 107x91, button 18 at 130,324 107x91
        c.state.screenState = 18;
        c.refreshButtons();
        RulesTest.event(1, 130, 189);
        assertTrue(key(17));
        assertFalse(key(18));
        c.resetKeys();
        assertFalse(key(17));
        RulesTest.event(2, 236, 279);
        assertTrue(key(17));
        InputHandler.poll();
        c.processKeys();
        assertFalse(key(17));
        RulesTest.event(3, 200, 200);
        assertFalse(key(17));
        RulesTest.event(1, 237, 200);
        assertFalse(key(17));
        RulesTest.event(1, 200, 280);
        assertFalse(key(17));
    }

    @Test
    public void dragAreaFiresInItsDirectionOncePerInterval() throws Exception {
        // screen 8: area 1 fires on drags down, area 6 on drags up, each at most every 250 ms
        c.state.screenState = 8;
        c.refreshButtons();
        RulesTest.event(1, 50, 100);
        assertFalse(key(1) || key(6));
        RulesTest.event(2, 50, 120);
        assertFalse(key(6));
        assertTrue(key(1));
        RulesTest.event(2, 50, 140);
        assertFalse(key(1));
        Thread.sleep(300);
        RulesTest.event(2, 50, 130);
        assertFalse(key(1));
        assertTrue(key(6));
        RulesTest.event(2, 50, 150);
        assertTrue(key(1));
    }
}

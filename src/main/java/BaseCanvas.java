import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's engine: a full-screen canvas with a frame loop, touch input, animations, bitmap
 * text, records and HTTP requests.
 *
 * Animation sets are /res/N.anm, a line a frame or an action, in order:
 * "f boxX boxY boxW boxH [sprite dx dy]..." and "a [frame ms dx dy]...". An action's dx/dy of a
 * frame is the movement made on entering that frame.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {
	public static final int FRAME_MS = 30;

	public static byte[] readBuffer;
	public static int readPos;
	public static byte[] writeBuffer;
	public static int writePos;

	private static String[] texts;

	private final MIDlet midlet;
	private final Display display;
	private final Object lock = new Object();
	private Thread thread;
	private volatile boolean running;
	private int stateChanges;
	private long lastFrame;
	private int frameDelta;
	private final Image buffer = Image.createImage(360, 640);

	private boolean touch;
	private boolean keysReset;

	private boolean animations;
	private final Hashtable sets = new Hashtable();
	private int[] slotSet, slotAction, slotFrame, slotFrameTime, slotTime;
	private boolean[] slotDone;
	private int moveX, moveY;

	private Sprite[] font;

	private int responseStatus;
	private byte[] responseBody;
	private boolean responseReady;

	public BaseCanvas(MIDlet midlet) {
		this.midlet = midlet;
		display = Display.getDisplay(midlet);
		setFullScreenMode(true);
	}

	public abstract void update();

	public abstract void drawScreen(Graphics g);

	public abstract void onServerData(int status, byte[] data);

	/** 0 before the first frame, 1 hidden, 2 resized, 5 shown again. */
	public void onStateChange(int sid) {
	}

	// ---------------------------------------------------------------- frame loop

	public void run() {
		synchronized (lock) {
			onStateChange(0);
		}
		lastFrame = System.currentTimeMillis();
		while (running) {
			long start = System.currentTimeMillis();
			frameDelta = (int) Math.min(start - lastFrame, 100);
			lastFrame = start;
			synchronized (lock) {
				int changes;
				synchronized (this) {
					changes = stateChanges;
					stateChanges = 0;
				}
				for (int sid = 1; sid <= 5; sid++) {
					if ((changes & (1 << sid)) != 0) {
						onStateChange(sid);
					}
				}
				if (responseReady) {
					responseReady = false;
					onServerData(responseStatus, responseBody);
				}
				update();
				drawScreen(buffer.getGraphics());
			}
			repaint();
			serviceRepaints();
			long rest = FRAME_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(Math.max(rest, 1));
			} catch (InterruptedException e) {
				running = false;
			}
		}
	}

	protected void paint(Graphics g) {
		synchronized (lock) {
			g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
		}
	}

	private synchronized void stateChanged(int sid) {
		stateChanges |= 1 << sid;
	}

	protected void showNotify() {
		if (thread == null) {
			running = true;
			thread = new Thread(this);
			thread.start();
		} else {
			stateChanged(5);
		}
	}

	protected void hideNotify() {
		stateChanged(1);
	}

	protected void sizeChanged(int w, int h) {
		stateChanged(2);
	}

	public int getFrameDelta() {
		return frameDelta;
	}

	public int getScreenWidth() {
		return getWidth();
	}

	public int getScreenHeight() {
		return getHeight();
	}

	public void platformRequest(String url) {
		try {
			midlet.platformRequest(url);
		} catch (Exception e) {
		}
	}

	public void performExit(int reason) {
		running = false;
		midlet.notifyDestroyed();
	}

	// ---------------------------------------------------------------- input

	public void enableTouch(boolean on) {
		touch = on;
	}

	protected void pointerPressed(int x, int y) {
		if (touch) {
			InputHandler.push(1, x, y);
		}
	}

	protected void pointerDragged(int x, int y) {
		if (touch) {
			InputHandler.push(2, x, y);
		}
	}

	protected void pointerReleased(int x, int y) {
		if (touch) {
			InputHandler.push(3, x, y);
		}
	}

	/** Starts a frame's input: the widgets answer the event that the frame polls. */
	public void processKeys() {
		keysReset = false;
	}

	public boolean isKeyPressed(byte id) {
		return !keysReset && ScreenPainter.isPressed(id);
	}

	/** The current event has been handled: no widget answers it again this frame. */
	public void resetKeys() {
		keysReset = true;
	}

	public void resetPointer() {
		InputHandler.reset();
	}

	public void keyFeedback() {
		display.vibrate(15);
	}

	public void vibrate(int ms) {
		display.vibrate(ms);
	}

	// ---------------------------------------------------------------- animation

	public void enableAnimations(boolean on) {
		animations = on;
	}

	public void allocateAnimations(int count) {
		slotSet = new int[count];
		slotAction = new int[count];
		slotFrame = new int[count];
		slotFrameTime = new int[count];
		slotTime = new int[count];
		slotDone = new boolean[count];
		releaseAnimations();
	}

	/** Reads set N: frames { box x, y, w, h, then sprite, dx, dy for each piece } and actions. */
	public void loadAnimation(int set) {
		Integer key = new Integer(set);
		if (sets.get(key) != null) {
			return;
		}
		String[] lines = ImageLoader.readLines("/res/" + set + ".anm");
		Vector frames = new Vector();
		Vector actions = new Vector();
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.startsWith("f")) {
				frames.addElement(parseNumbers(line.substring(1)));
			} else if (line.startsWith("a")) {
				actions.addElement(parseNumbers(line.substring(1)));
			}
		}
		int[][][] data = new int[2][][];
		data[0] = new int[frames.size()][];
		frames.copyInto(data[0]);
		data[1] = new int[actions.size()][];
		actions.copyInto(data[1]);
		sets.put(key, new Object[] { data, Boolean.FALSE });
	}

	public void setAnimationLoop(int set, boolean loop) {
		((Object[]) sets.get(new Integer(set)))[1] = loop ? Boolean.TRUE : Boolean.FALSE;
	}

	/** Stops every slot; the loaded sets stay. */
	public void releaseAnimations() {
		for (int i = 0; i < slotSet.length; i++) {
			slotSet[i] = -1;
		}
	}

	private int[][][] set(int slot) {
		Object[] entry = slotSet[slot] < 0 ? null : (Object[]) sets.get(new Integer(slotSet[slot]));
		return entry == null ? null : (int[][][]) entry[0];
	}

	private int[] action(int slot) {
		int[][][] data = set(slot);
		return data == null ? null : data[1][slotAction[slot]];
	}

	public void setAnimation(int slot, int set, int action) {
		slotSet[slot] = set;
		slotAction[slot] = action;
		setAnimationFrame(slot, 0);
	}

	/** Moves to a frame of the current action, with the time played up to it. */
	public void setAnimationFrame(int slot, int frame) {
		slotFrame[slot] = frame;
		slotFrameTime[slot] = 0;
		slotDone[slot] = false;
		slotTime[slot] = 0;
		int[] a = action(slot);
		for (int i = 0; a != null && i < frame; i++) {
			slotTime[slot] += a[i * 4 + 1];
		}
	}

	/**
	 * Plays ms of the slot's action and records the movement of the frames it enters. Returns
	 * true while the action plays; false once a non-looping action has shown its last frame.
	 */
	public boolean updateAnimation(int slot, int ms) {
		moveX = 0;
		moveY = 0;
		int[] a = action(slot);
		if (a == null || slotDone[slot]) {
			return false;
		}
		if (!animations) {
			return true;
		}
		boolean loop = ((Object[]) sets.get(new Integer(slotSet[slot])))[1] == Boolean.TRUE;
		int frames = a.length / 4;
		int length = 0;
		for (int i = 0; i < frames; i++) {
			length += a[i * 4 + 1];
		}
		slotTime[slot] = Math.min(slotTime[slot] + ms, length);
		slotFrameTime[slot] += ms;
		while (slotFrameTime[slot] >= a[slotFrame[slot] * 4 + 1] && !(loop && length == 0)) {
			if (slotFrame[slot] == frames - 1 && !loop) {
				slotDone[slot] = true;
				return false;
			}
			slotFrameTime[slot] -= a[slotFrame[slot] * 4 + 1];
			slotFrame[slot] = (slotFrame[slot] + 1) % frames;
			moveX += a[slotFrame[slot] * 4 + 2];
			moveY += a[slotFrame[slot] * 4 + 3];
		}
		return true;
	}

	/** Time played in the current action, up to the action's length. */
	public int getAnimationTime(int slot) {
		return slotTime[slot];
	}

	public int getAnimationFrame(int slot) {
		return slotFrame[slot];
	}

	public int getAnimationDx(int slot) {
		return moveX;
	}

	public int getAnimationDy(int slot) {
		return moveY;
	}

	private int[] currentFrame(int slot) {
		int[] a = action(slot);
		return a == null ? null : set(slot)[0][a[slotFrame[slot] * 4]];
	}

	public void drawAnimation(Graphics g, Sprite[] sprites, int slot, int x, int y, int transform) {
		drawPieces(g, sprites, currentFrame(slot), x, y, transform);
	}

	public void drawFrame(Graphics g, Sprite[] sprites, int set, int frame, int x, int y, int transform) {
		Object[] entry = (Object[]) sets.get(new Integer(set));
		if (entry != null) {
			drawPieces(g, sprites, ((int[][][]) entry[0])[0][frame], x, y, transform);
		}
	}

	private void drawPieces(Graphics g, Sprite[] sprites, int[] frame, int x, int y, int transform) {
		for (int i = 4; frame != null && sprites != null && i + 2 < frame.length; i += 3) {
			int dx = transform == 2 ? -frame[i + 1] : frame[i + 1];
			sprites[frame[i]].draw(g, x + dx, y + frame[i + 2], transform);
		}
	}

	/** The current frame's collision box relative to its anchor; w and h 0 when it has none. */
	public void getCollisionBox(short[] box, int slot, int index) {
		int[] frame = currentFrame(slot);
		for (int i = 0; i < 4; i++) {
			box[i] = (short) (frame == null ? 0 : frame[i]);
		}
		box[4] = (short) index;
	}

	/** The rectangle that the current frame's sprites cover when drawn at x, y. */
	public void getBounds(Sprite[] sprites, int slot, int x, int y, int transform, int[] out) {
		int[] frame = currentFrame(slot);
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
		for (int i = 4; frame != null && sprites != null && i + 2 < frame.length; i += 3) {
			Sprite s = sprites[frame[i]];
			int sx = transform == 2 ? x - frame[i + 1] - s.offsetX - s.width : x + frame[i + 1] + s.offsetX;
			int sy = y + frame[i + 2] + s.offsetY;
			left = Math.min(left, sx);
			top = Math.min(top, sy);
			right = Math.max(right, sx + s.width);
			bottom = Math.max(bottom, sy + s.height);
		}
		if (left == Integer.MAX_VALUE) {
			out[0] = x;
			out[1] = y;
			out[2] = 0;
			out[3] = 0;
		} else {
			out[0] = left;
			out[1] = top;
			out[2] = right - left;
			out[3] = bottom - top;
		}
	}

	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	// ---------------------------------------------------------------- text

	/** String id of the game's text (/res/text.txt, a line a string). */
	public String getText(int id) {
		if (texts == null) {
			texts = ImageLoader.readLines("/res/text.txt");
		}
		return id < texts.length ? texts[id] : "";
	}

	/** A bitmap font: a sprite for each character from 32 on. null: the device font. */
	public void setFont(Sprite[] sprites) {
		font = sprites;
	}

	/** The bitmap font needs no preparation; the device font is measured as it is. */
	public void prepareText() {
	}

	public int getCharWidth(char c) {
		if (font == null) {
			return Font.getDefaultFont().charWidth(c);
		}
		int i = c - 32;
		return i >= 0 && i < font.length ? font[i].width : 0;
	}

	public int getStringWidth(String s) {
		int width = 0;
		for (int i = 0; i < s.length(); i++) {
			width += getCharWidth(s.charAt(i));
		}
		return width;
	}

	/** anchor is MIDP's: LEFT, HCENTER or RIGHT with TOP. */
	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		if (font == null) {
			g.setFont(Font.getDefaultFont());
			g.drawString(s, x, y, anchor);
			return;
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= getStringWidth(s) / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= getStringWidth(s);
		}
		for (int i = 0; i < s.length(); i++) {
			int c = s.charAt(i) - 32;
			if (c >= 0 && c < font.length) {
				font[c].draw(g, x, y, 0);
				x += font[c].width;
			}
		}
	}

	/** A translucent fill of the current colour; alpha 0..255. */
	public void fillBox(Graphics g, int x, int y, int w, int h, int alpha) {
		int[] rgb = new int[w * h];
		int argb = (alpha << 24) | (g.getColor() & 0xffffff);
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] = argb;
		}
		g.drawRGB(rgb, 0, w, x, y, w, h, true);
	}

	// ---------------------------------------------------------------- records

	private static String recordName(int id) {
		return "game" + id;
	}

	public byte[] loadRecord(int id) {
		try {
			RecordStore store = RecordStore.openRecordStore(recordName(id), false);
			try {
				return store.getNumRecords() > 0 ? store.getRecord(1) : null;
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public void saveRecord(int id, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(recordName(id), true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public void deleteRecordStore(int id) {
		try {
			RecordStore.deleteRecordStore(recordName(id));
		} catch (Exception e) {
		}
	}

	public static int readInt() {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			value = (value << 8) | (readBuffer[readPos++] & 0xff);
		}
		return value;
	}

	public static byte readByte() {
		return readBuffer[readPos++];
	}

	public static boolean readBoolean() {
		return readBuffer[readPos++] != 0;
	}

	public static String readString() {
		int length = readInt();
		StringBuffer s = new StringBuffer(length);
		for (int i = 0; i < length; i++) {
			s.append((char) (((readBuffer[readPos++] & 0xff) << 8) | (readBuffer[readPos++] & 0xff)));
		}
		return s.toString();
	}

	public static void writeInt(int value) {
		for (int i = 24; i >= 0; i -= 8) {
			writeBuffer[writePos++] = (byte) (value >> i);
		}
	}

	public static void writeByte(byte value) {
		writeBuffer[writePos++] = value;
	}

	public static void writeBoolean(boolean value) {
		writeBuffer[writePos++] = (byte) (value ? 1 : 0);
	}

	public static void writeString(String s) {
		writeInt(s.length());
		for (int i = 0; i < s.length(); i++) {
			writeBuffer[writePos++] = (byte) (s.charAt(i) >> 8);
			writeBuffer[writePos++] = (byte) s.charAt(i);
		}
	}

	/** Decimal with radix 0 or 10, hex with 16; text that is no number gives 0. */
	public static int parseInt(String s, int radix) {
		try {
			return Integer.parseInt(s, radix == 0 ? 10 : radix);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The whole numbers in a line of a resource, separated by spaces. */
	static int[] parseNumbers(String line) {
		Vector numbers = new Vector();
		int start = -1;
		for (int i = 0; i <= line.length(); i++) {
			boolean digit = i < line.length() && line.charAt(i) > ' ';
			if (digit && start < 0) {
				start = i;
			} else if (!digit && start >= 0) {
				numbers.addElement(new Integer(parseInt(line.substring(start, i), 10)));
				start = -1;
			}
		}
		int[] result = new int[numbers.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ((Integer) numbers.elementAt(i)).intValue();
		}
		return result;
	}

	// ---------------------------------------------------------------- network

	/** An HTTP GET off the frame loop; its answer reaches onServerData on the next frame. */
	public void sendRequest(final String url, final byte[] body) {
		new Thread() {
			public void run() {
				int status = -1;
				byte[] data = null;
				try {
					HttpConnection c = (HttpConnection) Connector.open(url);
					try {
						status = c.getResponseCode();
						data = ImageLoader.readAll(c.openInputStream());
					} finally {
						c.close();
					}
				} catch (Exception e) {
					status = -1;
					data = null;
				}
				synchronized (lock) {
					responseStatus = status;
					responseBody = data;
					responseReady = true;
				}
			}
		}.start();
	}

	public int getResponseLength() {
		return responseBody == null ? 0 : responseBody.length;
	}
}

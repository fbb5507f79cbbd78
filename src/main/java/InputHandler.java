import java.util.Vector;

/**
 * Pointer events of the canvas, queued as they arrive and taken one a frame by poll().
 * Event types: 1 pressed, 2 dragged, 3 released, 0 none.
 */
public class InputHandler {
	private static final Vector queue = new Vector();
	private static boolean enabled;
	private static int type, x, y;
	private static int lastY = -1;

	public static synchronized void setEnabled(boolean on) {
		enabled = on;
		if (!on) {
			queue.removeAllElements();
		}
	}

	static synchronized void push(int eventType, int px, int py) {
		if (enabled) {
			queue.addElement(new int[] { eventType, px, py });
		}
	}

	/** Takes the next queued event; with none left the event type is 0. */
	public static synchronized void poll() {
		if (type == 1 || type == 2) {
			lastY = y;
		}
		if (queue.isEmpty()) {
			type = 0;
			return;
		}
		int[] e = (int[]) queue.elementAt(0);
		queue.removeElementAt(0);
		type = e[0];
		x = e[1];
		y = e[2];
	}

	/** The current event has been handled: it is no longer current, and the next drag has no direction yet. */
	static synchronized void reset() {
		type = 0;
		lastY = -1;
	}

	public static int getEventType() {
		return type;
	}

	public static int getPointerX() {
		return x;
	}

	public static int getPointerY() {
		return y;
	}

	/** Vertical movement of the current drag since the previous event, 0 when there is none. */
	static int getDragY() {
		return type == 2 && lastY >= 0 ? y - lastY : 0;
	}
}

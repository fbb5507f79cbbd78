import java.util.Vector;

/** Holds the touch widgets of the current screen and tests the current pointer event on them. */
public class ScreenPainter {
	private static final Vector widgets = new Vector();

	public static synchronized void add(int[] widget) {
		widgets.addElement(widget);
	}

	public static synchronized void clear(byte layer) {
		widgets.removeAllElements();
	}

	/** True when the current pointer event presses a button or fires an area with this id. */
	static synchronized boolean isPressed(byte id) {
		int type = InputHandler.getEventType();
		int x = InputHandler.getPointerX();
		int y = InputHandler.getPointerY();
		for (int i = 0; i < widgets.size(); i++) {
			int[] w = (int[]) widgets.elementAt(i);
			if (w[1] != id || x < w[2] || y < w[3] || x >= w[2] + w[4] || y >= w[3] + w[5]) {
				continue;
			}
			if (w[0] == 0 && (type == 1 || type == 2)) {
				return true;
			}
			int dy = InputHandler.getDragY();
			int now = (int) System.currentTimeMillis();
			if (w[0] == 1 && (w[6] == 1 ? dy > 0 : dy < 0) && (w[8] == 0 || now - w[8] >= w[7])) {
				w[8] = now;
				return true;
			}
		}
		return false;
	}
}

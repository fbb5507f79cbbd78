/**
 * Touch widgets of a screen: { kind, id, x, y, width, height, direction, interval, last fire time }.
 * A button (kind 0) is pressed while the pointer is pressed or dragged inside it; an area (kind 1)
 * fires when a drag inside it moves in its direction (1 down, 0 up), at most once an interval (ms).
 */
public class WidgetFactory {
	public static int[] createButton(byte id, int x, int y, int width, int height) {
		return new int[] { 0, id, x, y, width, height, 0, 0, 0 };
	}

	public static int[] createArea(byte id, int x, int y, int width, int height, byte direction, int interval) {
		return new int[] { 1, id, x, y, width, height, direction, interval, 0 };
	}
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** One region of a sprite sheet image, drawn at its offset from the anchor. */
public class Sprite {
	final Image image;
	final int x, y, width, height, offsetX, offsetY;

	public Sprite(Image image, int x, int y, int width, int height, int offsetX, int offsetY) {
		this.image = image;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	/** transform is MIDP's: 0 as it is, 2 mirrored about the anchor's x. */
	public void draw(Graphics g, int ax, int ay, int transform) {
		if (transform == 2) {
			g.drawRegion(image, x, y, width, height, 2, ax - offsetX - width, ay + offsetY, Graphics.LEFT | Graphics.TOP);
		} else {
			g.drawRegion(image, x, y, width, height, 0, ax + offsetX, ay + offsetY, Graphics.LEFT | Graphics.TOP);
		}
	}
}

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.microedition.lcdui.Image;

/**
 * STAND-IN for the outside ad and progress service that the game calls; the real service can't
 * be had here. Banners are the blank placeholder images beside this file, their links come from
 * storage.properties beside it, and the progress that the game submits is kept in memory.
 */
public class Storage {
	static int level, score, stage;

	public static Image loadImage(String name, int timeout) throws IOException {
		return Image.createImage("/" + name);
	}

	public static String getLink(String name) throws IOException {
		Properties links = new Properties();
		InputStream in = Storage.class.getResourceAsStream("/storage.properties");
		links.load(in);
		in.close();
		return links.getProperty(name);
	}

	public static void submitProgress(int level, int score, int stage) {
		Storage.level = level;
		Storage.score = score;
		Storage.stage = stage;
	}

	public static void clear() {
		level = 0;
		score = 0;
		stage = 0;
	}
}

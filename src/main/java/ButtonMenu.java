import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * CommandMenu on MMAPI players: each sound is a MIDI resource (/res/N.mid); a channel plays one
 * sound at a time, and a new one stops what played there.
 */
public class ButtonMenu implements CommandMenu {
	private final Player[] players;
	private final int[] loops;
	private final Player[] channels = new Player[1];
	private boolean enabled;

	public ButtonMenu(BaseCanvas canvas, int size) {
		players = new Player[size];
		loops = new int[size];
	}

	public void add(int index, int resource, int loopCount, int channel) {
		try {
			players[index] = Manager.createPlayer(getClass().getResourceAsStream("/res/" + resource + ".mid"), "audio/midi");
			players[index].realize();
			players[index].prefetch();
			loops[index] = loopCount;
		} catch (Exception e) {
			players[index] = null;
		}
	}

	public void play(int channel, int index) {
		stop(channel);
		Player player = players[index];
		if (!enabled || player == null) {
			return;
		}
		try {
			player.setLoopCount(loops[index]);
			player.setMediaTime(0);
			player.start();
			channels[channel] = player;
		} catch (Exception e) {
			channels[channel] = null;
		}
	}

	public void stop(int channel) {
		Player player = channels[channel];
		channels[channel] = null;
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
		}
	}

	public boolean isPlaying(int channel) {
		return channels[channel] != null && channels[channel].getState() == Player.STARTED;
	}

	public void setEnabled(boolean on) {
		enabled = on;
		if (!on) {
			stop(0);
		}
	}
}

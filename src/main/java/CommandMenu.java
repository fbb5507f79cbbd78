/** The game's sound player: numbered sounds played on channels. */
public interface CommandMenu {
	void add(int index, int resource, int loopCount, int channel);

	void play(int channel, int index);

	void stop(int channel);

	boolean isPlaying(int channel);

	void setEnabled(boolean enabled);
}

package components.sound;

import components.OutputListener;

import java.util.LinkedList;

/**
 * What the MSX sound chips share: their output listeners and the sound frame timing. update
 * counts the cycles of the current sound frame and fires the chip's sample timing event with that
 * count; when a frame is full it fires -1 first, which ends the frame.
 */
abstract class SoundChip {

	private final LinkedList<OutputListener> listenerList = new LinkedList<OutputListener>();
	private OutputListener[] listeners = new OutputListener[0];
	private final int timingEvent;
	private final int cyclesPerFrame;
	private int frameCycles;

	SoundChip(int clock, int fps, int timingEvent) {
		this.cyclesPerFrame = clock / fps;
		this.timingEvent = timingEvent;
	}

	public void addOutputListener(OutputListener listener) {
		listenerList.add(listener);
		listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
	}

	public void removeOutputListener(OutputListener listener) {
		if (listenerList.remove(listener)) {
			listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
		}
	}

	/**
	 * Length of a sound frame in cycles; a frame ended by -1 runs up to this count.
	 */
	public int getCyclesPerFrame() {
		return cyclesPerFrame;
	}

	void fire(int type, int value) {
		for (OutputListener listener : listeners) {
			listener.outputAvailable(type, value, 0);
		}
	}

	public void update(int cycles) {
		frameCycles += cycles;
		if (frameCycles >= cyclesPerFrame) {
			frameCycles -= cyclesPerFrame;
			fire(timingEvent, -1);
		}
		fire(timingEvent, frameCycles);
	}

	/**
	 * Runs the chip's generators for the given cycles; getSample then tells each channel's mean
	 * level over them.
	 */
	public abstract void advanceChannels(int cycles);

	public abstract int getSample(int channel);

}

package components.sound;

import components.OutputListener;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.function.Function;
import java.util.function.IntUnaryOperator;

/**
 * What the MSX sound chips share: their output listeners and the sound frame timing. update
 * counts the cycles of the current sound frame and fires the chip's sample timing event with that
 * count; when a frame is full it fires -1 first, which ends the frame.
 */
abstract class SoundChip {

	private final LinkedList<OutputListener> listenerList = new LinkedList<OutputListener>();
	/**
	 * A copy rebuilt on each change, so fire loops without touching the list.
	 */
	private OutputListener[] listeners = new OutputListener[0];
	private final int timingEvent;
	private final int cyclesPerFrame;
	private int frameCycles;
	private final long[] sums;
	final int[] samples;
	/**
	 * Cycles short of a full tick, carried to the next advance.
	 */
	private int subTickCycles;

	SoundChip(int clock, int fps, int timingEvent, int channels) {
		// Integer division drops the remainder. 3579545 at 60 fps gives 59659 cycles.
		this.cyclesPerFrame = clock / fps;
		this.timingEvent = timingEvent;
		sums = new long[channels];
		samples = new int[channels];
	}

	public void addOutputListener(OutputListener listener) {
		// Adding a listener twice makes it hear each event twice.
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
		// One call ends at most one frame. With 1000-cycle frames, 900 plus 250 fires -1 and then
		// 150.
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

	/**
	 * Mean level of a channel over the last advanceChannels.
	 */
	public int getSample(int channel) {
		return samples[channel];
	}

	/**
	 * Runs tick every cyclesPerTick cycles; each channel's sample is the mean of its levels after
	 * the ticks.
	 */
	void advance(int cycles, int cyclesPerTick, Runnable tick, IntUnaryOperator level) {
		int ticks = 0;
		subTickCycles += cycles;
		// Example: 16 cycles per tick and 40 cycles run 2 ticks and carry 8.
		while (subTickCycles >= cyclesPerTick) {
			subTickCycles -= cyclesPerTick;
			tick.run();
			ticks++;
			for (int i = 0; i < sums.length; i++) {
				sums[i] += level.applyAsInt(i);
			}
		}
		// With no tick the previous samples stay.
		if (ticks > 0) {
			for (int i = 0; i < sums.length; i++) {
				samples[i] = (int)(sums[i] / ticks);
				sums[i] = 0;
			}
		}
	}

	void resetSamples() {
		subTickCycles = 0;
		Arrays.fill(sums, 0);
		Arrays.fill(samples, 0);
	}

	/**
	 * The registers; the chip's own state reads them live, a clone keeps a copy.
	 */
	static class Registers<S> {

		final int[] regs;
		private final Function<int[], S> copy;

		Registers(int[] regs, Function<int[], S> copy) {
			this.regs = regs;
			this.copy = copy;
		}

		public int getReg(int reg) {
			return regs[reg];
		}

		@Override
		public S clone() {
			// Copies the registers, so the clone does not follow later writes.
			return copy.apply(regs.clone());
		}
	}
}

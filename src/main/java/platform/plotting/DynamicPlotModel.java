package platform.plotting;

import plotting.PlotModel;

import util.queue.CyclicIntBuffer;

/**
 * A live plot of a ring buffer of samples, oldest on the left, taken from the buffer on each
 * {@link #firePlotModelChanged()}. So that a periodic wave stands still from one redraw to the
 * next, the newest point drawn is the newest upward crossing of the wave's middle level among the
 * newest {@code triggerRange} samples (the newest sample when there is none); the points are
 * x = 0 up to the buffer's size less triggerRange.
 */
public class DynamicPlotModel extends PlotModel {
	private final CyclicIntBuffer buffer;
	private final int triggerRange;
	private volatile int[] values;

	public DynamicPlotModel(CyclicIntBuffer buffer, int triggerRange) {
		this.buffer = buffer;
		this.triggerRange = triggerRange;
		// buffer.size() must exceed triggerRange: findTrigger reads samples[triggerRange] at most.
		values = new int[buffer.size() - triggerRange];
	}

	@Override
	public int getPointCount() {
		return values.length;
	}

	@Override
	public double getX(int index) {
		return index;
	}

	@Override
	public double getY(int index) {
		return values[index];
	}

	@Override
	public void firePlotModelChanged() {
		// the emulation goes on adding samples, so they are copied once here
		int[] samples = new int[buffer.size()];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = buffer.get(i);
		}
		int trigger = findTrigger(samples);
		int[] newValues = new int[buffer.size() - triggerRange];
		for (int i = 0; i < newValues.length; i++) {
			// newValues[0] takes the oldest sample and the last entry takes samples[trigger]. With
			// size 10, triggerRange 2 and trigger 1, there are 8 points, and samples[8] down to
			// samples[1] are drawn left to right.
			newValues[i] = samples[trigger + newValues.length - 1 - i];
		}
		// Readers see either the old or the new array in full, never one half filled.
		values = newValues;
		super.firePlotModelChanged();
	}

	/**
	 * @param samples newest first
	 */
	private int findTrigger(int[] samples) {
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (int value : samples) {
			min = Math.min(min, value);
			max = Math.max(max, value);
		}
		// Summed as a double so min + max cannot overflow int.
		double middle = (min + (double) max) / 2;
		for (int i = 0; i < triggerRange; i++) {
			// samples[i + 1] is older than samples[i], so this is a crossing from below the middle
			// to at or above it.
			if (samples[i + 1] < middle && samples[i] >= middle) {
				return i;
			}
		}
		return 0;
	}
}

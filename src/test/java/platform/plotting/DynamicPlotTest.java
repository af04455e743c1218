/*
 * Checks that DynamicPlotModel draws a cyclic buffer as points whose x is their index, holding a
 * periodic square wave still across redraws and showing the newest samples, oldest first, when
 * there is no crossing.
 */
package platform.plotting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import util.queue.CyclicIntBuffer;

public class DynamicPlotTest {

	private static int[] points(DynamicPlotModel model) {
		int[] points = new int[model.getPointCount()];
		for (int i = 0; i < points.length; i++) {
			assertEquals(i, model.getX(i), 0);
			points[i] = (int) model.getY(i);
		}
		return points;
	}

	@Test
	public void periodicWaveStandsStillBetweenRedrawsWithOldestOnTheLeft() {
		CyclicIntBuffer buffer = new CyclicIntBuffer(64);
		DynamicPlotModel model = new DynamicPlotModel(buffer, 10);
		for (int i = 0; i < 64; i++) {
			buffer.add(i % 8 < 4 ? 5 : -5);
		}
		model.firePlotModelChanged();
		int[] first = points(model);
		// 64 buffered samples less the 10 given to the model leave 54 points; for the ramp these
		// are samples 10 to 63.
		assertEquals(54, first.length);
		// the newest point drawn is the rise to the upper level
		assertEquals(5, first[53]);
		assertEquals(-5, first[52]);
		// Three new samples shift the buffer, yet the drawn points stay identical.
		for (int i = 0; i < 3; i++) {
			buffer.add(5);
		}
		model.firePlotModelChanged();
		assertArrayEquals(first, points(model));

		// without a crossing the newest samples are drawn, oldest first
		for (int i = 0; i < 64; i++) {
			buffer.add(i);
		}
		model.firePlotModelChanged();
		int[] ramp = points(model);
		assertEquals(10, ramp[0]);
		assertEquals(63, ramp[53]);
	}
}

package platform.plotting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import org.junit.Test;

import plotting.Plot;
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
		assertEquals(54, first.length);
		// the newest point drawn is the rise to the upper level
		assertEquals(5, first[53]);
		assertEquals(-5, first[52]);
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

	private static int[] paint(Plot plot) {
		BufferedImage image = new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		plot.paint(g);
		g.dispose();
		return image.getRGB(0, 0, 100, 50, null, 0, 100);
	}

	@Test
	public void zoomAndPanFollowTheirSwitches() {
		CyclicIntBuffer buffer = new CyclicIntBuffer(128);
		for (int i = 0; i < 128; i++) {
			buffer.add(i);
		}
		DynamicPlotModel model = new DynamicPlotModel(buffer, 0);
		model.firePlotModelChanged();
		Plot plot = new Plot(model);
		plot.setSize(100, 50);
		plot.setMinX(0);
		plot.setMaxX(128);
		plot.setMinY(0);
		plot.setMaxY(128);
		plot.setZoomEnabled(false);
		plot.setPanEnabled(false);
		int[] before = paint(plot);
		MouseWheelEvent wheel = new MouseWheelEvent(plot, MouseEvent.MOUSE_WHEEL, 0, 0, 50, 25, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -2);
		MouseEvent press = new MouseEvent(plot, MouseEvent.MOUSE_PRESSED, 0, 0, 50, 25, 1, false);
		MouseEvent drag = new MouseEvent(plot, MouseEvent.MOUSE_DRAGGED, 0, 0, 70, 10, 1, false);
		plot.dispatchEvent(wheel);
		plot.dispatchEvent(press);
		plot.dispatchEvent(drag);
		assertArrayEquals(before, paint(plot));

		plot.setZoomEnabled(true);
		plot.dispatchEvent(wheel);
		int[] zoomed = paint(plot);
		assertFalse(java.util.Arrays.equals(before, zoomed));
		plot.setPanEnabled(true);
		plot.dispatchEvent(press);
		plot.dispatchEvent(drag);
		assertFalse(java.util.Arrays.equals(zoomed, paint(plot)));
	}
}

/*
 * Paints a PlotModel as a polyline, scaling each point from the set x and y ranges to the
 * component's pixels, and repaints whenever the model reports a change. The range setters do not
 * repaint by themselves.
 */
package plotting;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Draws a model's points as a line over a given range of x and y.
 */
@SuppressWarnings("serial")
public class Plot extends JComponent {
	private final PlotModel model;
	/**
	 * By default, each axis runs from 0 to 1.
	 */
	private double minX, maxX = 1, minY, maxY = 1;

	public Plot(PlotModel model) {
		this.model = model;
		setBackground(Color.WHITE);
		setForeground(Color.BLUE);
		setOpaque(true);
		setPreferredSize(new Dimension(256, 96));
		model.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				repaint();
			}
		});
	}

	public void setMinX(double minX) {
		this.minX = minX;
	}

	public void setMaxX(double maxX) {
		this.maxX = maxX;
	}

	public void setMinY(double minY) {
		this.minY = minY;
	}

	public void setMaxY(double maxY) {
		this.maxY = maxY;
	}

	// The plots neither zoom nor pan: the Sound Viewer turns both off.
	public void setZoomEnabled(boolean zoomEnabled) {
	}

	public void setPanEnabled(boolean panEnabled) {
	}

	@Override
	protected void paintComponent(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		g.setColor(getBackground());
		g.fillRect(0, 0, width, height);
		// An empty range would divide by zero, and a size below 2 leaves no pixel span, so only
		// the background is painted.
		if (width < 2 || height < 2 || maxX == minX || maxY == minY) {
			return;
		}
		// Scaling example: with a width of 257, minX 0 and maxX 256, scaleX is 1, so x = 256 lands
		// on the last column.
		double scaleX = (width - 1) / (maxX - minX);
		double scaleY = (height - 1) / (maxY - minY);
		// the zero line
		g.setColor(Color.LIGHT_GRAY);
		// Rows run downward, so maxY maps to row 0 and minY to row height - 1; a y value of 0
		// outside the range puts the zero line outside the component.
		int zero = (int) Math.round((maxY - 0) * scaleY);
		g.drawLine(0, zero, width - 1, zero);

		int count = model.getPointCount();
		int[] xs = new int[count];
		int[] ys = new int[count];
		for (int i = 0; i < count; i++) {
			xs[i] = (int) Math.round((model.getX(i) - minX) * scaleX);
			ys[i] = (int) Math.round((maxY - model.getY(i)) * scaleY);
		}
		g.setColor(getForeground());
		g.drawPolyline(xs, ys, count);
	}
}

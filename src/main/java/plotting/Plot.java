package plotting;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Draws a model's points as a line over a given range of x and y. When enabled, the mouse wheel
 * zooms the x range around the pointer and dragging pans both ranges.
 */
@SuppressWarnings("serial")
public class Plot extends JComponent {
	private final PlotModel model;
	private double minX, maxX = 1, minY, maxY = 1;
	private boolean zoomEnabled = true;
	private boolean panEnabled = true;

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
		MouseAdapter mouse = new MouseAdapter() {
			private int lastX, lastY;

			@Override
			public void mousePressed(MouseEvent e) {
				lastX = e.getX();
				lastY = e.getY();
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (panEnabled && getWidth() > 1 && getHeight() > 1) {
					double dx = (e.getX() - lastX) * (maxX - minX) / (getWidth() - 1);
					double dy = (e.getY() - lastY) * (maxY - minY) / (getHeight() - 1);
					minX -= dx;
					maxX -= dx;
					minY += dy;
					maxY += dy;
					repaint();
				}
				lastX = e.getX();
				lastY = e.getY();
			}

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				if (zoomEnabled && getWidth() > 1) {
					double factor = Math.pow(1.25, e.getPreciseWheelRotation());
					double x = minX + e.getX() * (maxX - minX) / (getWidth() - 1);
					minX = x - (x - minX) * factor;
					maxX = x + (maxX - x) * factor;
					repaint();
				}
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		addMouseWheelListener(mouse);
	}

	public void setMinX(double minX) {
		this.minX = minX;
		repaint();
	}

	public void setMaxX(double maxX) {
		this.maxX = maxX;
		repaint();
	}

	public void setMinY(double minY) {
		this.minY = minY;
		repaint();
	}

	public void setMaxY(double maxY) {
		this.maxY = maxY;
		repaint();
	}

	public void setZoomEnabled(boolean zoomEnabled) {
		this.zoomEnabled = zoomEnabled;
	}

	public void setPanEnabled(boolean panEnabled) {
		this.panEnabled = panEnabled;
	}

	@Override
	protected void paintComponent(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		g.setColor(getBackground());
		g.fillRect(0, 0, width, height);
		if (width < 2 || height < 2 || maxX == minX || maxY == minY) {
			return;
		}
		double scaleX = (width - 1) / (maxX - minX);
		double scaleY = (height - 1) / (maxY - minY);
		// the zero line
		g.setColor(Color.LIGHT_GRAY);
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

package plotting;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The points a plot draws as a line, in the order they are joined.
 */
public abstract class PlotModel {
	private final CopyOnWriteArrayList<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();

	public abstract int getPointCount();

	public abstract double getX(int index);

	public abstract double getY(int index);

	public void addChangeListener(ChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * Tells the plots showing this model that its points changed.
	 */
	public void firePlotModelChanged() {
		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener listener : listeners) {
			listener.stateChanged(event);
		}
	}
}

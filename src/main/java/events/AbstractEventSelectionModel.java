/*
 * Keeps the selection listeners in a list, and fireEventSelectionChanged hands each change to them
 * in the order they were added.
 */
package events;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the selection listeners; subclasses decide how the selection itself is stored.
 */
public abstract class AbstractEventSelectionModel implements EventSelectionModel {
	private final List<EventSelectionListener> listeners = new ArrayList<>();
	
	@Override
	public void addEventSelectionListener(EventSelectionListener l) {
		// Adding a listener a second time keeps a single entry, so it hears each change only once.
		if (!listeners.contains(l))
			listeners.add(l);
	}
	
	@Override
	public void removeEventSelectionListener(EventSelectionListener l) {
		listeners.remove(l);
	}
	
	protected void fireEventSelectionChanged(int event, boolean selected) {
		for (EventSelectionListener l : listeners)
			l.selectionChanged(event, selected);
	}
}

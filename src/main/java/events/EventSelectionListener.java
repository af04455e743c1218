package events;

/**
 * Notified when an event is selected or deselected.
 */
public interface EventSelectionListener {
	/**
	 * event is an index as used by EventSelectionModel.
	 */
	void selectionChanged(int event, boolean selected);
}

package events;

/**
 * Decides which events (by index in the shown frame) are selected.
 */
public interface EventSelectionModel {
	boolean isEventSelected(int event);
	
	void setEventSelected(int event, boolean selected);
	
	/**
	 * Deselects every event.
	 */
	void clearSelection();
	
	void addEventSelectionListener(EventSelectionListener l);
	
	void removeEventSelectionListener(EventSelectionListener l);
}

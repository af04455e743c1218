package events;

/**
 * An event filter model providing access to the current filter states.
 * Supports (de)registration of additional delegate methods which will be
 * notified about that specific event type filter changes (toggles).
 * 
 * @see EventFilterListener
 */
public interface EventFilterModel {
	
	/**
	 * Checks whether a given event type (filter) is enabled.
	 * 
	 * @param eventType
	 *            the event type ID
	 * @return true iff the queried event type is enabled
	 */
	boolean isEventTypeFilterEnabled(int eventType);
	
	/**
	 * (Re)Enable or disable a given event type using the specified filter.
	 * 
	 * @param eventType
	 *            the event type ID
	 * @param enabled
	 *            the desired enabled state
	 */
	void setEventTypeFilterEnabled(int eventType, boolean enabled);
	
	/**
	 * Registers a new event filter listener listening on changes in this event
	 * filter model.
	 * 
	 * @param l
	 *            the event filter listener
	 * @see EventFilterListener
	 */
	void addEventFilterListener(EventFilterListener l);
	
	/**
	 * Deregisters the given event filter listener, unregistering it from any
	 * future notifications within this event filter model.
	 * 
	 * @param l
	 *            the event filter listener
	 */
	void removeEventFilterListener(EventFilterListener l);
}

package events;

/**
 * Notified when an event type is shown or hidden.
 */
public interface EventFilterListener {
	/**
	 * enabled is true when events of the type are shown.
	 */
	void eventFilterChanged(int eventType, boolean enabled);
}

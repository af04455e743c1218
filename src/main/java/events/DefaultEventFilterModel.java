package events;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default event filter model that handles all basic filter type methods.
 * 
 * <p>
 * A list of filter delegate methods can be registered as
 * {@link EventFilterListener} to get notified of changes of the state of a
 * specific filter.
 */
public class DefaultEventFilterModel implements EventFilterModel {
	/** The current state of all event type filters */
	private final boolean[] filters;
	private final List<EventFilterListener> eventFilterListeners = new ArrayList<>();
	
	public DefaultEventFilterModel(EventModel eventModel) {
		// Counts IDs across all groups; this matches the type count only if each type sits in
		// exactly one group.
		int numEventTypes = 0;
		for (int i = 0; i < eventModel.getNumberOfEventGroups(); i++)
			numEventTypes += eventModel.getEventTypes(i).length;
		// Default to an enabled filter
		filters = new boolean[numEventTypes];
		// Every type starts enabled; updateFromString can only disable types.
		Arrays.fill(filters, true);
	}
	
	@Override
	public boolean isEventTypeFilterEnabled(int eventType) {
		// The CURRENT pseudo event's type ID equals the number of types, so it is always treated
		// as enabled and never indexes past the array.
		return eventType == filters.length || filters[eventType];
	}
	
	@Override
	public void setEventTypeFilterEnabled(int eventType, boolean enabled) {
		filters[eventType] = enabled;
		// Listeners are notified even when the state does not change.
		fireEventFilterChanged(eventType, enabled);
	}
	
	/**
	 * Fires a filter changed event to all listeners.
	 * 
	 * @param eventType
	 *            the event type ID
	 * @param enabled
	 *            the new enabled state
	 * @see #eventFilterListeners
	 */
	protected void fireEventFilterChanged(int eventType, boolean enabled) {
		for (EventFilterListener l : eventFilterListeners)
			l.eventFilterChanged(eventType, enabled);
	}
	
	@Override
	public void addEventFilterListener(EventFilterListener l) {
		// A listener registered twice is notified only once.
		if (!eventFilterListeners.contains(l))
			eventFilterListeners.add(l);
	}
	
	@Override
	public void removeEventFilterListener(EventFilterListener l) {
		eventFilterListeners.remove(l);
	}
	
	/**
	 * Lists the names of disabled types, comma separated and in group order; updateFromString
	 * reads this format back.
	 */
	public String toString(EventModel eventModel) {
		StringBuilder sb = new StringBuilder();
		for (int group = 0; group < eventModel.getNumberOfEventGroups(); group++) {
			for (int eventType : eventModel.getEventTypes(group)) {
				if (!isEventTypeFilterEnabled(eventType)) {
					if (sb.length() > 0)
						sb.append(',');
					sb.append(eventModel.getEventTypeName(eventType));
				}
			}
		}
		return sb.toString();
	}
	
	public void updateFromString(String s,
			EventModel eventModel) {
		if (s == null || s.isEmpty())
			return;
		
		Map<String, Integer> eventNamesToId = new HashMap<>();
		for (int group = 0; group < eventModel.getNumberOfEventGroups(); group++) {
			for (int eventType : eventModel.getEventTypes(group)) {
				eventNamesToId.put(eventModel.getEventTypeName(eventType),
						eventType);
			}
		}
		
		// Names are matched exactly, so spaces after commas make a name unknown. An empty string
		// leaves every filter unchanged.
		for (String n : s.split(",")) {
			Integer id = eventNamesToId.get(n);
			if (id != null)
				setEventTypeFilterEnabled(id, false);
			else
				System.err.println("Unknown event type filter: " + n);
		}
	}
	
}

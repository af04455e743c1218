package events;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An {@link EventModel} skeleton implementation.
 * Most of the methods operate on {@link ArrayList}s thus allowing easy
 * implementation of the {@link EventModel} interface.
 * 
 * <p>
 * The {@link EventModel} interface is based on "event types", "event name" and
 * "event groups". It is assumed that event types are strongly linked with
 * specific event names (and vice versa) and therefore only event types are
 * referenced in the API while the names act as aliases for event types.
 * Event groups are just helpful to manage large lists of different event
 * types.
 */
public abstract class AbstractArrayListEventModel implements EventModel {
	/** All available event type groups */
	final String[] eventGroupNames;
	/** All available event type IDs grouped by event groups */
	final int[][] eventTypes;
	/** List of all current events */
	List<Event> events = new ArrayList<>();
	/** Number of current events */
	int numEvents;
	/** List of all events of the last frame */
	List<Event> exEvents = new ArrayList<>();
	/** Number of events at last frame */
	int exNumEvents;
	/** The names of all available event type IDs */
	final String[] eventNames;
	/** Event reference to current state */
	private final Event CURRENT = new Event() {
		@Override
		public int getType() {
			// One past the last real type ID, so it never clashes with an EventType ordinal;
			// getEventTypeName maps this value to "Curr".
			return eventNames.length;
		}
		
		@Override
		public int getOldValue() {
			return -1;
		}
		
		@Override
		public int getNewValue() {
			return -1;
		}
		
		@Override
		public int getScanline() {
			return getCurrentScanline();
		}
		
		@Override
		public int getDot() {
			return getCurrentDot();
		}
		
		@Override
		public int getPC() {
			return getCurrentPC();
		}
	};
	
	/**
	 * Creates a new event model with the given event types.
	 * 
	 * @param eventTypes
	 *            all {@link EventType}s that can occur
	 */
	public AbstractArrayListEventModel(EventType[] eventTypes) {
		// Create the event group lists
		final Map<String, List<EventType>> eventGroups = new LinkedHashMap<>();
		// Indexed by ordinal, so the given types must have distinct ordinals below
		// eventTypes.length, or this throws or leaves a null name.
		eventNames = new String[eventTypes.length];
		for (EventType type : eventTypes) {
			List<EventType> group = eventGroups.get(type.getGroup());
			if (group == null) {
				group = new ArrayList<>();
				eventGroups.put(type.getGroup(), group);
			}
			group.add(type);
			eventNames[type.ordinal()] = type.toString();
		}
		
		// Create the lookup tables based on the event groups and event types
		this.eventGroupNames = new String[eventGroups.size()];
		this.eventTypes = new int[eventGroups.size()][];
		int index = 0;
		for (Map.Entry<String, List<EventType>> group : eventGroups.entrySet()) {
			List<EventType> l = group.getValue();
			this.eventTypes[index] = new int[l.size()];
			// Example: types A(g1), B(g2), C(g1) give eventTypes {{0,2},{1}} and eventGroupNames
			// {g1,g2}.
			for (int i = 0; i < this.eventTypes[index].length; i++)
				this.eventTypes[index][i] = l.get(i).ordinal();
			
			eventGroupNames[index++] = group.getKey();
		}
	}
	
	@Override
	public int getNumberOfEventGroups() {
		return eventGroupNames.length;
	}
	
	@Override
	public String getEventGroupName(int eventGroup) {
		return eventGroupNames[eventGroup];
	}
	
	@Override
	public int[] getEventTypes(int eventGroup) {
		// Returns the internal array itself, so a caller that writes to it changes the model.
		return eventTypes[eventGroup];
	}
	
	@Override
	public String getEventTypeName(int eventType) {
		// Type IDs equal to the number of names belong to the CURRENT pseudo event.
		if (eventType == eventNames.length) {
			return "Curr";
		}
		return eventNames[eventType];
	}
	
	@Override
	synchronized public int getNumberOfEvents(int eventGroup) {
		// Group 0 reports one extra entry for the CURRENT pseudo event; any other group returns
		// the last frame's count without it.
		return eventGroup == 0 ? numEvents + 1 : exNumEvents;
	}
	
	/**
	 * Internal helper method to retrieve an event from the model.
	 * 
	 * @param eventGroup
	 *            the event group to query: 0 current events, otherwise list of
	 *            events of the last frame
	 * @param event
	 *            the event ID retrieve from the list of events
	 * @return the {@link Event} from the list of current events/events of the
	 *         last frame or the {@link #CURRENT} event reference
	 */
	synchronized private Event getEvent(int eventGroup, int event) {
		List<Event> list = eventGroup == 0 ? events : exEvents;
		// For group 0 the slot at numEvents is the CURRENT pseudo event, since the list keeps
		// Event objects from earlier frames past numEvents. Any index at or past the list size
		// also yields CURRENT, so out-of-range reads never throw.
		if (eventGroup == 0 && event == numEvents || event >= list.size())
			return CURRENT; // We reached the "CURRENT" Event
		return list.get(event);
	}
	
	@Override
	public int getEventType(int eventGroup, int event) {
		return getEvent(eventGroup, event).getType();
	}
	
	@Override
	public int getPC(int eventGroup, int event) {
		return getEvent(eventGroup, event).getPC();
	}
	
	@Override
	public String getPCasString(int eventGroup, int event) {
		return pcToString(getPC(eventGroup, event));
	}
	
	/**
	 * Converts a given PC into a simple human readable String representation.
	 * 
	 * @return a {@link String} figuring the given PC
	 */
	protected abstract String pcToString(int pc);
	
	@Override
	public int getScanline(int eventGroup, int event) {
		return getEvent(eventGroup, event).getScanline();
	}
	
	@Override
	public int getDot(int eventGroup, int event) {
		return getEvent(eventGroup, event).getDot();
	}
	
	@Override
	public String getEventName(int eventGroup, int event) {
		return getEventTypeName(getEvent(eventGroup, event).getType());
	}
	
	@Override
	public int getOldValue(int eventGroup, int event) {
		return getEvent(eventGroup, event).getOldValue();
	}
	
	@Override
	public int getNewValue(int eventGroup, int event) {
		return getEvent(eventGroup, event).getNewValue();
	}
	
	@Override
	public String getDetails(int eventGroup, int event) {
		Event e = getEvent(eventGroup, event);
		// Details supplied with the event win; the subclass builds them only when none were given.
		return e.getDetails() != null ? e.getDetails() : getDetails(e);
	}
	
	/**
	 * An internal event detail fallback method for the case no details are
	 * provided by the event itself.
	 * 
	 * <p>
	 * Subclasses implement this method to provide details based on the type,
	 * position, (old/new) value of the given event.
	 * 
	 * @param event
	 *            {@link Event} to describe
	 * @return created (additional) details for the given Event
	 * @see #addEvent(EventType, int, int, int, int, int, int, String)
	 */
	protected abstract String getDetails(Event event);
	
	/**
	 * Returns the current scanline.
	 * 
	 * @return the current scanline number
	 */
	protected abstract int getCurrentScanline();
	
	/**
	 * Returns the current dot.
	 * 
	 * @return the current dot
	 */
	protected abstract int getCurrentDot();
	
	/**
	 * Returns the current PC.
	 * 
	 * @return the most recent PC known
	 * @see #getPCasString(int, int)
	 */
	protected abstract int getCurrentPC();
	
	/**
	 * Adds a new event to the set of current events. All events provided by
	 * this method call are treated as current events and can be accessed using
	 * the first group (0) using the event IDs from 0 to
	 * {@link #getNumberOfEvents(int) numberOfEvents(0)}.
	 * 
	 * <p>
	 * The {@link #finishFrame()} method must be called once all events of
	 * the current frame have been added to the event model to properly finish
	 * up the current event set.
	 * 
	 * @param type
	 *            the type of the current event
	 * @param dot
	 *            the (current) dot of the PPU pipeline on which the event
	 *            occurred
	 * @param scanline
	 *            the current scanline at which the event occurred
	 * @param pc
	 *            the current PC at which the event occurred
	 * @param old
	 *            the previous value at that time
	 * @param value
	 *            the new (current) value at that time
	 * @param position
	 *            the (current) position of the event
	 * @param details
	 *            additional event details (supplied by the event sender)
	 * @see #getDetails(int, int)
	 */
	synchronized public void addEvent(EventType type, int dot, int scanline, int pc,
			int old, int value, int position, String details) {
		// Event objects are reused across frames: a new one is allocated only when this frame has
		// more events than any earlier frame using this list.
		if (events.size() <= numEvents)
			events.add(new Event());
		events.get(numEvents++).set(type.ordinal(), dot, scanline, pc, old,
				value, position, details);
	}
	
	/**
	 * This method is used to notify the model to finish the list of events for
	 * the current frame. After this method returned, the current frame events
	 * have moved to the list of events of the last frame (group one) and the
	 * list of current events is empty.
	 * 
	 * <p>
	 * This method <b>MUST be called</b> after each event set to properly finish
	 * and clean up the current frame!
	 */
	synchronized public void finishFrame() {
		// Swaps the lists instead of clearing them so the Event objects of the frame before last
		// are reused by addEvent; their stale contents stay past numEvents and are never read.
		List<Event> el = events;
		events = exEvents;
		exEvents = el;
		exNumEvents = numEvents;
		numEvents = 0;
	}
}

package events;

/**
 * Event model based on event types and names. Assumes a strong link between an
 * event type and an event name hence all access via this interface will be made
 * via the event type ID.
 */
public interface EventModel {
	int getNumberOfEventGroups();
	
	String getEventGroupName(int eventGroup);
	
	/**
	 * Returns a list of all available event type IDs within the given event
	 * group. Assumes a strong link between the event type and the event name,
	 * hence all queries querying the state of an event do make use of the event
	 * types.
	 * 
	 * @param eventGroup
	 *            the event group
	 * @return an array of integer values figuring the <b>complete</b> list of
	 *         event type IDs
	 */
	int[] getEventTypes(int eventGroup);
	
	String getEventTypeName(int eventType);
	
	/**
	 * For group 0 the count includes the CURRENT pseudo event.
	 */
	int getNumberOfEvents(int eventGroup);
	
	/**
	 * The second argument is an event index within the group.
	 */
	int getEventType(int eventGroup, int event);
	
	int getPC(int eventGroup, int event);
	
	String getPCasString(int eventGroup, int event);
	
	int getScanline(int eventGroup, int event);
	
	int getDot(int eventGroup, int event);
	
	String getEventName(int eventGroup, int event);
	
	int getOldValue(int eventGroup, int event);
	
	int getNewValue(int eventGroup, int event);
	
	String getDetails(int eventGroup, int event);
	
	/**
	 * Returns a type ID used for breakpoint events.
	 */
	int getBreakpointEventId();
	
	int getExceptionEventId();
}

package events;

/**
 * A kind of event a system reports, shown in the named group of the event viewer.
 */
public interface EventType {

	String getGroup();

	/**
	 * Matches Enum.ordinal, so an enum implements it without code; it serves as the type ID.
	 */
	int ordinal();
}

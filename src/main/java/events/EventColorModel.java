package events;

import java.awt.Color;

/**
 * Assigns a color to each event type.
 */
public interface EventColorModel {
	/**
	 * eventType is the type ID as stored in Event.
	 */
	Color getColor(int eventType);
}

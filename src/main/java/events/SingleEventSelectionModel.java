/*
 * Holds at most one selected event, with -1 meaning none, and reports changes through the base
 * class's firing.
 */
package events;

public class SingleEventSelectionModel extends AbstractEventSelectionModel
{
    private int selectedEvent = -1;

    public boolean isEventSelected(int event)
    {
        if (event == selectedEvent)
            return true;
        return false;
    }

    /**
     * Selecting replaces the previous event and reports that one deselected first; the final
     * notice fires even when nothing changed.
     */
    public void setEventSelected(int event, boolean sel)
    {
        if (sel)
        {
            int previous = selectedEvent;
            selectedEvent =  event;
            if (previous != -1 && previous != event)
                fireEventSelectionChanged(previous, false);
        }
        else
            if (event == selectedEvent)
                selectedEvent = -1;

        fireEventSelectionChanged(event, sel);
    }

    public void clearSelection()
    {
        selectedEvent = -1;
    }
}

package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * The last row of the mapping entry was deleted.
 */
public class EmptyRowEvent extends PCPageEvent {

    /**
     * Carries no data; the event type alone tells the receiver that the entry is now empty.
     */
    public EmptyRowEvent() {
    }
}

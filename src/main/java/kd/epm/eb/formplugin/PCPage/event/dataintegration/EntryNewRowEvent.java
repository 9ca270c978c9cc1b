package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * A row was added to the mapping entry at {@code rowIndex}.
 */
public class EntryNewRowEvent extends PCPageEvent {

    /**
     * -1 means no row index was given, which is what the no-arg constructor leaves.
     */
    private int rowIndex = -1;

    public EntryNewRowEvent() {
    }

    public EntryNewRowEvent(int insertRow) {
        this.rowIndex = insertRow;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}

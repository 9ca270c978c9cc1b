package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

public class EntryNewRowEvent extends PCPageEvent {

    public EntryNewRowEvent() {
    }

    public EntryNewRowEvent(int insertRow) {
    }

    public void setTargetContainerKey(String sourcePanelKey) {
    }

    public Object getRowIndex() {
        return null;
    }
}

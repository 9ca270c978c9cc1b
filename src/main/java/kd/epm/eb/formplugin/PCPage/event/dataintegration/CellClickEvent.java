package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

public class CellClickEvent extends PCPageEvent {

    public CellClickEvent() {
    }

    public CellClickEvent(int currentRowIndex, String colKey, boolean isRef) {
    }

    public void setCurrentNumbVal(String numberVal) {
    }

    public void setTargetContainerKey(Object object) {
    }

    public boolean isRef() {
        return false;
    }

    public String getCurrentNumbVal() {
        return null;
    }

    public String getColKey() {
        return null;
    }
}

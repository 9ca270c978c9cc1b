package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

public class UpBizFieldValEvent extends PCPageEvent {

    public UpBizFieldValEvent() {
    }

    public UpBizFieldValEvent(String fieldVal) {
    }

    public Object getRowIndex() {
        return null;
    }

    public Object getFieldVal() {
        return null;
    }

    public void setRowIndex(Object rowIndex) {
    }
}

package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

public class EntryExpEvent extends PCPageEvent {

    public void setShowRefField(boolean useAssistField) {
    }

    public void setShowBizFieldCol(boolean usemMultBizField) {
    }

    public void setShowRangeCol(boolean flag) {
    }
}

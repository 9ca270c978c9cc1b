package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

public class RefBizFieldBoxChangeEvent extends PCPageEvent {

    public RefBizFieldBoxChangeEvent() {
    }

    public RefBizFieldBoxChangeEvent(boolean isOpen, boolean isInit) {
    }

    public boolean isOpen() {
        return false;
    }

    public boolean isInit() {
        return false;
    }
}

package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

public class MulBizFieldBoxChangeEvent extends PCPageEvent {

    public MulBizFieldBoxChangeEvent() {
    }

    public MulBizFieldBoxChangeEvent(boolean isOpen, boolean isInit) {
    }

    public boolean isOpen() {
        return false;
    }

    public boolean isInit() {
        return false;
    }
}

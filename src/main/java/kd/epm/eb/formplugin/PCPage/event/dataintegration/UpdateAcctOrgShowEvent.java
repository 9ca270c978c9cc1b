package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

public class UpdateAcctOrgShowEvent extends PCPageEvent {

    public UpdateAcctOrgShowEvent() {
    }

    public UpdateAcctOrgShowEvent(Object object, boolean isInit, boolean isRef) {
    }

    public boolean isShowCol() {
        return false;
    }

    public boolean isRef() {
        return false;
    }

    public boolean isInit() {
        return false;
    }
}

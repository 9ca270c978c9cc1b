package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import java.util.Set;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

public class CheckRefBizFieldEvent extends PCPageEvent {

    public CheckRefBizFieldEvent() {
    }

    public void setBizFieldsVal(Set allBizField) {
    }

    public void setTargetContainerKey(String sourcePanelKey) {
    }

    public Object getBizFieldsVal() {
        return null;
    }
}

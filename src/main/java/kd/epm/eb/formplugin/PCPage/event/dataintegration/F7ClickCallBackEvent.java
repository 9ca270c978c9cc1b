package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.common.pojo.MemberMapF7ValPojo;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

public class F7ClickCallBackEvent extends PCPageEvent {

    public F7ClickCallBackEvent() {
    }

    public F7ClickCallBackEvent(Object pojo, Object colKey) {
    }

    public String getColKey() {
        return null;
    }

    public MemberMapF7ValPojo getF7Val() {
        return null;
    }
}

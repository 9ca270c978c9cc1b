/*
 * No setters exist, so the two-argument constructor is the only way to set the chosen value and
 * the column key; the no-argument constructor leaves both null.
 */
package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.common.pojo.MemberMapF7ValPojo;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * The member chosen in the child's F7 for column {@code colKey}.
 */
public class F7ClickCallBackEvent extends PCPageEvent {

    private MemberMapF7ValPojo f7Val;
    private String colKey;

    public F7ClickCallBackEvent() {
    }

    public F7ClickCallBackEvent(MemberMapF7ValPojo f7Val, String colKey) {
        this.f7Val = f7Val;
        this.colKey = colKey;
    }

    public String getColKey() {
        return colKey;
    }

    public MemberMapF7ValPojo getF7Val() {
        return f7Val;
    }
}

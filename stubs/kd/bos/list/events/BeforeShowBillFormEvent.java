// Stand-in, not the real class: only what this project calls; the show parameter of the bill a list opens, which a plug-in may cancel.
package kd.bos.list.events;

import kd.bos.bill.BillShowParameter;

public class BeforeShowBillFormEvent extends java.util.EventObject {

    private final BillShowParameter parameter;
    private boolean cancel;

    public BeforeShowBillFormEvent(Object source, BillShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    public BillShowParameter getParameter() {
        return parameter;
    }

    public void setCancel(boolean cancelled) {
        cancel = cancelled;
    }

    public boolean isCancel() {
        return cancel;
    }
}

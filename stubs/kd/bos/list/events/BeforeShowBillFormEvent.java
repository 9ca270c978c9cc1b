// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.list.events;

import kd.bos.bill.BillShowParameter;

public class BeforeShowBillFormEvent {

    public BillShowParameter getParameter() {
        return null;
    }

    public void setCancel(boolean flag) {
    }
}

package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * Shows or hides the account-org columns (assist ones when {@code isRef}) of the mapping entry.
 */
public class UpdateAcctOrgShowEvent extends PCPageEvent {

    private boolean showCol;
    /**
     * The three flags are fixed at construction, and isInit marks the state sent during page
     * setup. The no-arg constructor leaves all three false.
     */
    private boolean isInit;
    private boolean isRef;

    public UpdateAcctOrgShowEvent() {
    }

    public UpdateAcctOrgShowEvent(boolean showCol, boolean isInit, boolean isRef) {
        this.showCol = showCol;
        this.isInit = isInit;
        this.isRef = isRef;
    }

    public boolean isShowCol() {
        return showCol;
    }

    public boolean isRef() {
        return isRef;
    }

    public boolean isInit() {
        return isInit;
    }
}

// Stand-in, not the real class: only what this project calls, a plain data holder (success, cancel, messages, event args).
package kd.epm.eb.common.applybill;

import java.util.List;

public class BillVerifyResult {

    private boolean success = true;
    private boolean cancel;
    private final List<String> resultInfo = new java.util.ArrayList<>();
    private BillSaveEventArgs eventArgs;

    public BillVerifyResult() {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<String> getResultInfo() {
        return resultInfo;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public BillSaveEventArgs getEventArgs() {
        return eventArgs;
    }

    public void addResutInfo(Object info) {
        resultInfo.add(String.valueOf(info));
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setEventArgs(BillSaveEventArgs eventArgs) {
        this.eventArgs = eventArgs;
    }
}

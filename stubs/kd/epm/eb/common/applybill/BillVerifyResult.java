// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

import java.util.List;

public class BillVerifyResult {

    public BillVerifyResult() {
    }

    public boolean isSuccess() {
        return false;
    }

    public void setSuccess(boolean flag) {
    }

    public List<String> getResultInfo() {
        return null;
    }

    public void setCancel(boolean flag) {
    }

    public BillSaveEventArgs getEventArgs() {
        return null;
    }

    public void addResutInfo(Object object) {
    }

    public boolean isCancel() {
        return false;
    }

    public void setEventArgs(BillSaveEventArgs eventArgs) {
    }
}

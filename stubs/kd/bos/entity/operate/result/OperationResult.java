// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    public OperationResult() {
    }

    public String getMessage() {
        return null;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return null;
    }

    public List<Object> getSuccessPkIds() {
        return null;
    }

    public Map<Object, String> getBillNos() {
        return null;
    }

    public void addErrorInfo(OperateErrorInfo operateErrorInfo) {
    }

    public void addSuccessPkId(int i) {
    }

    public void setBillNos(Map billNos) {
    }

    public void setBillCount(Object value) {
    }

    public void setSuccessPkIds(List list) {
    }

    public Object getMessageType() {
        return null;
    }

    public int getBillCount() {
        return 0;
    }

    public ValidateResultCollection getValidateResult() {
        return null;
    }

    public void setMessage(Object object) {
    }

    public boolean isSuccess() {
        return false;
    }

    public Object getAllErrorInfo() {
        return null;
    }

    public void setShowMessage(boolean flag) {
    }

    public void setSuccessPkIds(ArrayList arrayList) {
    }

    public boolean isShowMessage() {
        return false;
    }
}

// Stand-in, not the real class: an operation's result (success, message, successful ids, bill numbers and count, the errors added, its validation result). Serializable, as the platform's result passed to a parent page.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.entity.validate.ValidateResultCollection;

/**
 * Keeps the success flag, message, ids, bill numbers, count and added errors as they are set, but
 * setShowMessage drops its flag and isShowMessage always gives false, unlike the platform's
 * result, which keeps that flag.
 */
public class OperationResult extends kd.bos.entity.operate.AbstractOperationResult implements java.io.Serializable {
    private boolean success;
    private Object message;
    private List<Object> successPkIds = new java.util.ArrayList<>();

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String toString() {
        return "success=" + success + (message == null ? "" : ", message=" + message);
    }

    public OperationResult() {
    }

    public String getMessage() {
        return message == null ? null : message.toString();
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() { // the errors added, then the validation errors
        List<IOperateInfo> infos = new ArrayList<>(errorInfos);
        validateResult.getValidateErrors().forEach(r -> infos.addAll(r.getAllErrorInfo()));
        return infos;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    private Map<Object, String> billNos = new java.util.HashMap<>();
    private int billCount;

    public Map<Object, String> getBillNos() {
        return billNos;
    }

    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();

    public void addErrorInfo(OperateErrorInfo operateErrorInfo) {
        errorInfos.add(operateErrorInfo);
    }

    public void addSuccessPkId(int i) {
        successPkIds.add(i);
    }

    public void setBillNos(Map billNos) {
        this.billNos = billNos;
    }

    public void setBillCount(Object value) {
        billCount = ((Number) value).intValue();
    }

    public void setSuccessPkIds(List successPkIds) {
        this.successPkIds = successPkIds;
    }

    public int getMessageType() {
        return 0;
    }

    public int getBillCount() {
        return billCount;
    }

    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void setMessage(Object message) {
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public java.util.List<kd.bos.entity.operate.result.OperateErrorInfo> getAllErrorInfo() {
        return errorInfos;
    }

    public void setShowMessage(boolean showMessage) {
    }

    public void setSuccessPkIds(ArrayList successPkIds) {
        this.successPkIds = successPkIds;
    }

    public boolean isShowMessage() {
        return false;
    }
}

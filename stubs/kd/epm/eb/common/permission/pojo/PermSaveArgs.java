// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.permission.pojo;

import java.util.List;
import java.util.Set;

public class PermSaveArgs {

    public PermSaveArgs() {
    }

    public void setCallBackKey(String callBackKey) {
    }

    public boolean isCancel() {
        return false;
    }

    public void setCancel(boolean flag) {
    }

    public java.util.List<Object> getCheckErrorMsg() {
        return null;
    }

    public java.util.List<Object> getConfirmMsg() {
        return null;
    }

    public String getCallBackActionKey() {
        return null;
    }

    public void setModelId(Long modelId) {
    }

    public void setDimNums(List lastDimNums) {
    }

    public void setDimValStr(String lastDimNum) {
    }

    public void setTargetUserId(Long targetPersonId) {
    }

    public void setBizCtrlRangeId(Long bizCtrlRangeId) {
    }

    public void setCurrentUserId(Object userId) {
    }

    public void setManagerForm(boolean manageForm) {
    }

    public DimMembPermRecord getToSavePermRecrod() {
        return null;
    }

    public Set<Long> getRefMainRecordIds() {
        return null;
    }

    public Long getTargetUserId() {
        return null;
    }

    public Long getModelId() {
        return null;
    }

    public String getDimValStr() {
        return null;
    }

    public java.util.List<String> getDimNums() {
        return null;
    }

    public Long getBizCtrlRangeId() {
        return null;
    }

    public Long getCurrentUserId() {
        return null;
    }
}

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

    public Object getCheckErrorMsg() {
        return null;
    }

    public Object getConfirmMsg() {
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

    public Object getTargetUserId() {
        return null;
    }

    public Object getModelId() {
        return null;
    }

    public Object getDimValStr() {
        return null;
    }

    public Object getDimNums() {
        return null;
    }

    public Object getBizCtrlRangeId() {
        return null;
    }

    public Object getCurrentUserId() {
        return null;
    }
}

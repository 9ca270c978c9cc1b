// Stand-in, not the real class: only what this project calls; keeps what is set and gives it back. getCheckErrorMsg and getConfirmMsg are lists to add to;
// the row check sets the record to save.
package kd.epm.eb.common.permission.pojo;

import java.util.List;
import java.util.Set;

public class PermSaveArgs implements java.io.Serializable {

    /** What is set, by property name. */
    private final java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();

    public PermSaveArgs() {
    }

    public void setCallBackKey(String callBackKey) {
        values.put("callBackKey", callBackKey);
    }

    public boolean isCancel() {
        return kd.epm.eb.common.utils.convert.Convert.toBool(values.get("cancel"), false);
    }

    public void setCancel(boolean cancel) {
        values.put("cancel", cancel);
    }

    public java.util.List<Object> getCheckErrorMsg() {
        return (java.util.List<Object>) values.computeIfAbsent("checkErrorMsg", k -> new java.util.ArrayList<>());
    }

    public java.util.List<Object> getConfirmMsg() {
        return (java.util.List<Object>) values.computeIfAbsent("confirmMsg", k -> new java.util.ArrayList<>());
    }

    public String getCallBackActionKey() {
        return (String) values.get("callBackKey");
    }

    public void setModelId(Long modelId) {
        values.put("modelId", modelId);
    }

    public void setDimNums(List lastDimNums) {
        values.put("dimNums", lastDimNums);
    }

    public void setDimValStr(String lastDimNum) {
        values.put("dimValStr", lastDimNum);
    }

    public void setTargetUserId(Long targetPersonId) {
        values.put("targetUserId", targetPersonId);
    }

    public void setBizCtrlRangeId(Long bizCtrlRangeId) {
        values.put("bizCtrlRangeId", bizCtrlRangeId);
    }

    public void setCurrentUserId(Object userId) {
        values.put("currentUserId", userId);
    }

    public void setManagerForm(boolean manageForm) {
        values.put("managerForm", manageForm);
    }

    public DimMembPermRecord getToSavePermRecrod() {
        return (DimMembPermRecord) values.get("toSavePermRecrod");
    }

    /** The record the row check builds from the page's rows. */
    public void setToSavePermRecrod(DimMembPermRecord record) {
        values.put("toSavePermRecrod", record);
    }

    public Set<Long> getRefMainRecordIds() {
        return (Set<Long>) values.computeIfAbsent("refMainRecordIds", k -> new java.util.HashSet<>());
    }

    public boolean isManagerForm() {
        return kd.epm.eb.common.utils.convert.Convert.toBool(values.get("managerForm"), false);
    }

    public Long getTargetUserId() {
        return values.get("targetUserId") == null ? null : kd.epm.eb.common.utils.IDUtils.toLong(values.get("targetUserId"));
    }

    public Long getModelId() {
        return values.get("modelId") == null ? null : kd.epm.eb.common.utils.IDUtils.toLong(values.get("modelId"));
    }

    public String getDimValStr() {
        return kd.epm.eb.common.utils.convert.Convert.toStr(values.get("dimValStr"));
    }

    public java.util.List<String> getDimNums() {
        return values.get("dimNums") == null ? null : ((java.util.Collection<?>) values.get("dimNums")).stream().map(String::valueOf).collect(java.util.stream.Collectors.toCollection(java.util.ArrayList::new));
    }

    public Long getBizCtrlRangeId() {
        return values.get("bizCtrlRangeId") == null ? null : kd.epm.eb.common.utils.IDUtils.toLong(values.get("bizCtrlRangeId"));
    }

    public Long getCurrentUserId() {
        return values.get("currentUserId") == null ? null : kd.epm.eb.common.utils.IDUtils.toLong(values.get("currentUserId"));
    }
}

// Stand-in, not the real class: keeps what is set, by the setter's name (getValues).
package kd.epm.eb.common.decompose.entity;

import java.util.List;

public class AdjustDecomposeDetail {

    private final java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();

    public AdjustDecomposeDetail() {
    }

    public java.util.Map<String, Object> getValues() {
        return values;
    }

    public void setModifyOperator(Object userId) {
        values.put("modifyOperator", userId);
    }

    public void setApproveBillId(Long approveBillId) {
        values.put("approveBillId", approveBillId);
    }

    public void setModifytime(Object modifytime) {
        values.put("modifytime", modifytime);
    }

    public void setId(long detailId) {
        values.put("id", detailId);
    }

    public void setType(Object number) {
        values.put("type", number);
    }

    public void setAdjustExplain(Object adjRemark) {
        values.put("adjustExplain", adjRemark);
    }

    public void setAttachmentIds(List attachmentIds) {
        values.put("attachmentIds", attachmentIds);
    }

    public void setNode(Object node) {
        values.put("node", node);
    }

    public void setReportProcessId(Object reportProcessId) {
        values.put("reportProcessId", reportProcessId);
    }

    public void setAdjustTrial(Object adjustTrial) {
        values.put("adjustTrial", adjustTrial);
    }

    public void setPendingTrial(Object pendingTrial) {
        values.put("pendingTrial", pendingTrial);
    }

    public void setFixTrial(Object fixTrial) {
        values.put("fixTrial", fixTrial);
    }

    public void setEntityViewId(Object viewId) {
        values.put("entityViewId", viewId);
    }

    public void setViewMap(Object viewMap) {
        values.put("viewMap", viewMap);
    }

    public void setStatus(Object value) {
        values.put("status", value);
    }

    public void setDecomposeTaskId(Long logId) {
        values.put("decomposeTaskId", logId);
    }
}

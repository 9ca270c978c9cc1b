// Stand-in, not the real class: only what this project calls, with plain defaults; the approval bill statuses and central
// bill types give their codes, the allocation records hold their templates, the submit info, its dimensions and report
// temps keep what is set (also when read from JSON: typed report temps, ids as Longs).
package kd.epm.eb.common.approveBill;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.epm.eb.common.enums.ApproveOpTypeEnum;
import kd.epm.eb.common.enums.LocalRecordTypeEnum;
import kd.epm.eb.common.pojo.TemplateEntryPojo;

public class Entity {

    private static Long toLong(Object value) {
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    public static class ApproveBillInfo {

        public boolean isCentralBill() {
            return false;
        }

        public String getStatus4Rpt() {
            return null;
        }

        public Long getBillId() {
            return null;
        }

        public String getBillStatus() {
            return null;
        }

        public Object getFid() {
            return null;
        }

        public Long getCentralOrgId() {
            return null;
        }

        public Object getOrgViewId() {
            return null;
        }

        public CentralBillType getCentralBillType() {
            return null;
        }

        public String getNodeId() {
            return null;
        }

        public Object getCreateTime() {
            return null;
        }

        public Object getCreatorId() {
            return null;
        }

        public Object getBillNo() {
            return null;
        }

        public Object getBudgetOrgId() {
            return null;
        }

        public Object getTemplates() {
            return null;
        }

        public Object getPeriodId() {
            return null;
        }

        public Object getVersionId() {
            return null;
        }

        public Object getDataTypeId() {
            return null;
        }
    }

    public static class ApproveBillRptTemp implements java.io.Serializable {

        private final java.util.Map<String, Object> values = new java.util.HashMap<>();

        public ApproveBillRptTemp() {
        }

        public String getStatus() {
            return values.get("status") == null ? null : String.valueOf(values.get("status"));
        }

        public void setOrgId(Object orgId) {
            values.put("orgId", orgId);
        }

        public void setApproveDesc(Object approveDesc) {
            values.put("approveDesc", approveDesc);
        }

        public Long getTempId() {
            return toLong(values.get("tempId"));
        }

        public Long getSubTaskId() {
            return toLong(values.get("subTaskId"));
        }

        public Long getOrgId() {
            return toLong(values.get("orgId"));
        }

        public String getApproveDesc() {
            return values.get("approveDesc") == null ? null : String.valueOf(values.get("approveDesc"));
        }

        public String getTempName() {
            return values.get("tempName") == null ? null : String.valueOf(values.get("tempName"));
        }

        public void setApproveBillId(Object approveBillId) {
            values.put("approveBillId", approveBillId);
        }

        public void setTempName(Object reportName) {
            values.put("tempName", reportName);
        }

        public Long getRptId() {
            return toLong(values.get("rptId"));
        }

        public void setTempNumber(Object tempNumber) {
            values.put("tempNumber", tempNumber);
        }

        public void setRptId(Object id) {
            values.put("rptId", id);
        }

        public void setRptType(Object templateType) {
            values.put("rptType", templateType);
        }

        public void setTaskListId(Object value) {
            values.put("taskListId", value);
        }

        public void setStatus(Object status) {
            values.put("status", status);
        }

        public void setSubTaskId(Object orDefault) {
            values.put("subTaskId", orDefault);
        }

        public void setTempId(Object templateId) {
            values.put("tempId", templateId);
        }

        public Long getTaskListId() {
            return toLong(values.get("taskListId"));
        }
    }

    /** The bill statuses by their billstatus codes: saved A, submitted B, audited C, rejected D, discarded E. */
    public enum ApproveBillStatus {
        SAVE, REJECT, AUDIT, SUBMIT, DISCARD;

        public String getNumber() {
            return this == SAVE ? "A" : this == SUBMIT ? "B" : this == AUDIT ? "C" : this == REJECT ? "D" : "E";
        }
    }

    public static class ApproveBillSubMitInfo implements java.io.Serializable {

        private final java.util.Map<String, Object> values = new java.util.HashMap<>();

        public ApproveBillSubMitInfo() {
        }

        public void setRptTemps(List<Entity.ApproveBillRptTemp> approveBillRptTemps) {
            values.put("rptTemps", approveBillRptTemps);
        }

        public void setBailOrgIds(Set bailOrgIds) {
            values.put("bailOrgIds", bailOrgIds);
        }

        public void setView(boolean view) {
            values.put("view", view);
        }

        public void setBtnKey(String btnKey) {
            values.put("btnKey", btnKey);
        }

        public void setSubmitDims(Entity.ApproveBillSubMitDim submitDims) {
            values.put("submitDims", submitDims);
        }

        public void setRptTemps(Collection<Entity.ApproveBillRptTemp> rptTemps) {
            values.put("rptTemps", rptTemps == null ? null : new java.util.ArrayList<>(rptTemps));
        }

        public boolean isSubmitInApproveBill() {
            return Boolean.TRUE.equals(values.get("submitInApproveBill"));
        }

        public void setCreaterId(Object userId) {
            values.put("createrId", userId);
        }

        public void setCreateOrgId(Object createOrgId) {
            values.put("createOrgId", createOrgId);
        }

        public void setDepartment(Object department) {
            values.put("department", department);
        }

        public void setPosition(Object position) {
            values.put("position", position);
        }

        public void setApproveNote(Object approveNote) {
            values.put("approveNote", approveNote);
        }

        public CharSequence getApproveNote() {
            return (CharSequence) values.get("approveNote");
        }

        public Entity.ApproveBillSubMitDim getSubmitDims() {
            return (Entity.ApproveBillSubMitDim) values.get("submitDims");
        }

        public List<Entity.ApproveBillRptTemp> getRptTemps() {
            return (List<Entity.ApproveBillRptTemp>) values.get("rptTemps");
        }

        public void setRptProcessType(Object processType) {
            values.put("rptProcessType", processType);
        }

        public String getBtnKey() {
            return values.get("btnKey") == null ? null : String.valueOf(values.get("btnKey"));
        }

        public Integer getRptProcessType() {
            return values.get("rptProcessType") == null ? null : Integer.valueOf(String.valueOf(values.get("rptProcessType")));
        }

        public void setSubmitInApproveBill(boolean approveBill) {
            values.put("submitInApproveBill", approveBill);
        }
    }

    public static class RejectStatus {

        public RejectStatus() {
        }

        public boolean getCanEdit() {
            return false;
        }

        public boolean getCanAdjust() {
            return false;
        }

        public boolean isRejectOnReport() {
            return false;
        }

        public boolean isReportCurDeal() {
            return false;
        }

        public boolean isSubmitNode() {
            return false;
        }

        public boolean isAuditor() {
            return false;
        }
    }

    /** A data holder: the templates allocated by one approval type (its name). */
    public static class AllocateDetailRecord {

        private final List<TemplateEntryPojo> templates = new java.util.ArrayList<>();
        private String typeName;

        public List<TemplateEntryPojo> getTemplates() {
            return templates;
        }

        public String getTypeName() {
            return typeName;
        }

        public void setTypeName(String typeName) {
            this.typeName = typeName;
        }
    }

    /** A data holder: the template allocations (one detail record per approval type). */
    public static class AllocateRecord {

        private final List<Entity.AllocateDetailRecord> templateRecords = new java.util.ArrayList<>();

        public List<Entity.AllocateDetailRecord> getTemplateRecords() {
            return templateRecords;
        }
    }

    public static class ApproveBillCreateInfo {

        public ApproveBillCreateInfo() {
        }

        public void setId(long billId) {
        }

        public void setBillNo(Object billNo) {
        }

        public void setBillStatus(Object billStatus) {
        }

        public void setTemplates(HashSet templates) {
        }

        public void setApproveType(Object approveType) {
        }

        public void setApproveTypeVersion(Object approveTypeVersion) {
        }

        public Set<Long> getTemplates() {
            return null;
        }
    }

    public static class ApproveBillSubMitDim implements java.io.Serializable {

        private final java.util.Map<String, Object> values = new java.util.HashMap<>();

        public ApproveBillSubMitDim() {
        }

        public void setViewId(Long entityViewId) {
            values.put("viewId", entityViewId);
        }

        public void setModelId(Long modelId) {
            values.put("modelId", modelId);
        }

        public void setBizModelId(Long bizModelId) {
            values.put("bizModelId", bizModelId);
        }

        public void setCommitType(String commitType) {
            values.put("commitType", commitType);
        }

        public void setVersionId(Long versionId) {
            values.put("versionId", versionId);
        }

        public void setDataTypeId(Long dataTypeId) {
            values.put("dataTypeId", dataTypeId);
        }

        public void setYearPeriodId(Long periodId) {
            values.put("yearPeriodId", periodId);
        }

        public Long getModelId() {
            return toLong(values.get("modelId"));
        }

        public Set<Long> getTempIds() {
            return (Set<Long>) values.get("tempIds");
        }

        public Long getViewId() {
            return toLong(values.get("viewId"));
        }

        public Long getOrgId() {
            return toLong(values.get("orgId"));
        }

        public Long getYearPeriodId() {
            return toLong(values.get("yearPeriodId"));
        }

        public Long getDataTypeId() {
            return toLong(values.get("dataTypeId"));
        }

        public Long getVersionId() {
            return toLong(values.get("versionId"));
        }

        public void setTempIds(Object tempIds) {
            values.put("tempIds", tempIds instanceof Collection ? ((Collection<?>) tempIds).stream().map(id -> id instanceof Number ? toLong(id) : id)
                    .collect(java.util.stream.Collectors.toCollection(java.util.LinkedHashSet::new)) : tempIds);
        }

        public void setOrgId(Object orgId) {
            values.put("orgId", orgId);
        }

        public void setDataTypeNumber(String dataTypeNumber) {
            values.put("dataTypeNumber", dataTypeNumber);
        }

        public void setVersionNumber(String versionNumber) {
            values.put("versionNumber", versionNumber);
        }

        public void setYearPeriodNumber(String periodNumber) {
            values.put("yearPeriodNumber", periodNumber);
        }

        public void setOrgNumber(String orgNumber) {
            values.put("orgNumber", orgNumber);
        }

        public void setSelectOrg(String selectOrg) {
            values.put("selectOrg", selectOrg);
        }
    }

    /** A central bill's type; its code (centralbilltype) is its name in lower case. */
    public enum CentralBillType {
        Main, Child, Reject;

        public String getNumber() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    public static class ApproveOpinion {

        public ApproveOpinion() {
        }

        public Object getApproveBillNo() {
            return null;
        }

        public void setTempName(String tempName) {
        }

        public void setOpName(Object opName) {
        }

        public Date getRecordTime() {
            return null;
        }

        public String getUserName() {
            return null;
        }

        public String getNodeName() {
            return null;
        }

        public ApproveOpTypeEnum getOpType() {
            return null;
        }

        public String getOpName() {
            return null;
        }

        public Object getSubmitDesc() {
            return null;
        }

        public Object getApproveOpinion() {
            return null;
        }

        public Object getApproveDesc() {
            return null;
        }

        public Object getRejectOpinion() {
            return null;
        }

        public boolean isShowAdjust() {
            return false;
        }

        public Object getTempName() {
            return null;
        }

        public boolean isCanExpand() {
            return false;
        }

        public Object getEntity() {
            return null;
        }

        public Object getSubmitEntity() {
            return null;
        }

        public Object getView() {
            return null;
        }

        public void setApproveOpinion(Object opinion) {
        }

        public void setEntity(Object entityName) {
        }

        public void setRejectOpinion(String suitRejectOpinion) {
        }

        public void setRecordTime(Object createTime) {
        }

        public void setUserId(Object submitUser) {
        }

        public void setUserName(Object userName) {
        }

        public void setSubmitDesc(Object submitDesc) {
        }

        public void setApproveDesc(Object approveDesc) {
        }

        public void setApproveBillNo(Object billNo) {
        }

        public void setSubmitEntity(Object submitEntity) {
        }

        public void setView(Object orgView) {
        }

        public void setNodeId(Object activityId) {
        }

        public void setNodeName(Object activityName) {
        }

        public void setEnterTime(Object enterTime) {
        }

        public void setCanExpand(boolean canExpand) {
        }

        public void setExpandType(String expandType) {
        }

        public void setOpType(Object opType) {
        }

        public void setGroup(Object group) {
        }

        public Object getUserId() {
            return null;
        }

        public Date getEnterTime() {
            return null;
        }

        public String getNodeId() {
            return null;
        }

        public String getExpandType() {
            return null;
        }

        public void setCentralOrgId(Long centralOrgId) {
        }

        public void setMainNodeId(Object nodeId) {
        }

        public Object getGroup() {
            return null;
        }

        public Long getCentralOrgId() {
            return null;
        }

        public String getMainNodeId() {
            return null;
        }
    }

    public static class LocalApproveRecord {

        public Object getApproveTime() {
            return null;
        }

        public Object getApproveUser() {
            return null;
        }

        public Object getUserName() {
            return null;
        }

        public Object getMainJob() {
            return null;
        }

        public Object getOpinion() {
            return null;
        }

        public Object getEntityName() {
            return null;
        }

        public Object getBillNo() {
            return null;
        }

        public Object getSubmitEntityName() {
            return null;
        }

        public Object getViewName() {
            return null;
        }

        public LocalRecordTypeEnum getType() {
            return null;
        }
    }

    public static class RejectOpinionRecord {

        public boolean isRejectOnReport() {
            return false;
        }

        public Date getTime() {
            return null;
        }

        public Long getUserId() {
            return null;
        }

        public String getNodeId() {
            return null;
        }

        public String getOpinion() {
            return null;
        }
    }

    public static class ApproveBillSubMitInfoEB extends ApproveBillSubMitInfo {
    }

    public static class CentralBillFilterInfo {

        public CentralBillFilterInfo() {
        }

        public CentralBillFilterInfo(Object approveBillInfo, List centralDimRange) {
        }
    }
}

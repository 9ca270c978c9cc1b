// Stand-in, not the real class: only what this project calls, with plain defaults.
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

    public static class ApproveBillRptTemp {

        public ApproveBillRptTemp() {
        }

        public String getStatus() {
            return null;
        }

        public void setOrgId(Object longValue) {
        }

        public void setApproveDesc(Object object) {
        }

        public Long getTempId() {
            return null;
        }

        public Long getSubTaskId() {
            return null;
        }

        public Long getOrgId() {
            return null;
        }

        public String getApproveDesc() {
            return null;
        }

        public String getTempName() {
            return null;
        }

        public void setApproveBillId(Object object) {
        }

        public void setTempName(Object reportName) {
        }

        public Long getRptId() {
            return null;
        }

        public void setTempNumber(Object string) {
        }

        public void setRptId(Object id) {
        }

        public void setRptType(Object templateType) {
        }

        public void setTaskListId(Object value) {
        }

        public void setStatus(Object status) {
        }

        public void setSubTaskId(Object orDefault) {
        }

        public void setTempId(Object templateId) {
        }

        public Long getTaskListId() {
            return null;
        }
    }

    public enum ApproveBillStatus {
        SAVE, REJECT, AUDIT, SUBMIT, DISCARD;

        public String getNumber() {
            return null;
        }
    }

    public static class ApproveBillSubMitInfo {

        public ApproveBillSubMitInfo() {
        }

        public void setRptTemps(List approveBillRptTemps) {
        }

        public void setBailOrgIds(Set set) {
        }

        public void setView(boolean flag) {
        }

        public void setBtnKey(String string) {
        }

        public void setSubmitDims(Entity.ApproveBillSubMitDim submitDims) {
        }

        public void setRptTemps(Collection rptTemps) {
        }

        public boolean isSubmitInApproveBill() {
            return false;
        }

        public void setCreaterId(Object userId) {
        }

        public void setCreateOrgId(Object object) {
        }

        public void setDepartment(Object object) {
        }

        public void setPosition(Object object) {
        }

        public void setApproveNote(Object object) {
        }

        public CharSequence getApproveNote() {
            return null;
        }

        public Entity.ApproveBillSubMitDim getSubmitDims() {
            return null;
        }

        public List<Entity.ApproveBillRptTemp> getRptTemps() {
            return null;
        }

        public void setRptProcessType(Object processType) {
        }

        public String getBtnKey() {
            return null;
        }

        public Integer getRptProcessType() {
            return null;
        }

        public void setSubmitInApproveBill(boolean approveBill) {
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

    public static class AllocateDetailRecord {

        public List<TemplateEntryPojo> getTemplates() {
            return null;
        }
    }

    public static class AllocateRecord {

        public List<Entity.AllocateDetailRecord> getTemplateRecords() {
            return null;
        }
    }

    public static class ApproveBillCreateInfo {

        public ApproveBillCreateInfo() {
        }

        public void setId(long billId) {
        }

        public void setBillNo(Object string) {
        }

        public void setBillStatus(Object string) {
        }

        public void setTemplates(HashSet hashSet) {
        }

        public void setApproveType(Object longValue) {
        }

        public void setApproveTypeVersion(Object longValue) {
        }

        public Set<Long> getTemplates() {
            return null;
        }
    }

    public static class ApproveBillSubMitDim {

        public ApproveBillSubMitDim() {
        }

        public void setViewId(Long entityViewId) {
        }

        public void setModelId(Long modelId) {
        }

        public void setBizModelId(Long bizModelId) {
        }

        public void setCommitType(String string) {
        }

        public void setVersionId(Long versionId) {
        }

        public void setDataTypeId(Long dataTypeId) {
        }

        public void setYearPeriodId(Long periodId) {
        }

        public Long getModelId() {
            return null;
        }

        public Set<Long> getTempIds() {
            return null;
        }

        public Long getViewId() {
            return null;
        }

        public Long getOrgId() {
            return null;
        }

        public Long getYearPeriodId() {
            return null;
        }

        public Long getDataTypeId() {
            return null;
        }

        public Long getVersionId() {
            return null;
        }

        public void setTempIds(Object tempIds) {
        }

        public void setOrgId(Object orgId) {
        }

        public void setDataTypeNumber(String dataTypeNumber) {
        }

        public void setVersionNumber(String versionNumber) {
        }

        public void setYearPeriodNumber(String periodNumber) {
        }

        public void setOrgNumber(String string) {
        }

        public void setSelectOrg(String selectOrg) {
        }
    }

    public enum CentralBillType {
        Main, Child, Reject;

        public String getNumber() {
            return null;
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

        public void setOpName(Object string) {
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

        public void setUserName(Object string) {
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

        public void setEnterTime(Object object) {
        }

        public void setCanExpand(boolean flag) {
        }

        public void setExpandType(String string) {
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

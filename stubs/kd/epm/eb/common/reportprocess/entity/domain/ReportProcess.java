// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.reportprocess.entity.domain;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;

public class ReportProcess implements Cloneable {

    @Override
    public ReportProcess clone() throws CloneNotSupportedException {
        return (ReportProcess) super.clone();
    }

    public ReportProcess() {
    }

    public ReportProcess(Long modelId, Object templateId, Object orgId, Object periodId, Object dataTypeId, Object versionId) {
    }

    public Long getEntityId() {
        return null;
    }

    public Long getTemplateId() {
        return null;
    }

    public String getStatus() {
        return null;
    }

    public Long getId() {
        return null;
    }

    public void setApproveBillId(Object billId) {
    }

    public void setProcessQuote(ReportProcessQuote reportProcessQuote) {
    }

    public Long getApproveBillId() {
        return null;
    }

    public Long getPeriodId() {
        return null;
    }

    public Long getDataTypeId() {
        return null;
    }

    public Long getVersionId() {
        return null;
    }

    public static ReportProcess createProcessFromDynamicObjectV2(DynamicObject dynamicObject) {
        return null;
    }

    public java.util.Date getSubmitDate() {
        return null;
    }

    public String getSubmitUserName() {
        return null;
    }

    public String getSubmitEntityName() {
        return null;
    }

    public String getBillno() {
        return null;
    }

    public static void addOtherMessage(List reportProcessList) {
    }

    public Long getSubmitEntity() {
        return null;
    }

    public ReportProcessQuote getProcessQuote() {
        return null;
    }

    public String getEntityName() {
        return null;
    }

    public String getEntityNumber() {
        return null;
    }

    public boolean isReadOnly() {
        return false;
    }

    public String getTemplateName() {
        return null;
    }

    public static ReportProcess buildReportProcessCombination(Object modelId, Long templateId, Object budgetOrgId, Object periodId, Object dataTypeId, Object versionId) {
        return null;
    }
}

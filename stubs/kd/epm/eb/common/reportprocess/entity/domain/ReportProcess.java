// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.reportprocess.entity.domain;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;

public class ReportProcess {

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

    public static Object createProcessFromDynamicObjectV2(DynamicObject dynamicObject) {
        return null;
    }

    public Object getSubmitDate() {
        return null;
    }

    public Object getSubmitUserName() {
        return null;
    }

    public Object getSubmitEntityName() {
        return null;
    }

    public Object getBillno() {
        return null;
    }

    public static void addOtherMessage(List reportProcessList) {
    }

    public Object getSubmitEntity() {
        return null;
    }

    public ReportProcessQuote getProcessQuote() {
        return null;
    }

    public Object getEntityName() {
        return null;
    }

    public Object getEntityNumber() {
        return null;
    }

    public boolean isReadOnly() {
        return false;
    }

    public Object getTemplateName() {
        return null;
    }

    public static ReportProcess buildReportProcessCombination(Object modelId, Long templateId, Object budgetOrgId, Object periodId, Object dataTypeId, Object versionId) {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults; createProcessFromDynamicObjectV2 gives a
// process over an eb_reportprocess record of the runner's store (id, template, entity, status and their names, the entity's number; period,
// datatype, version); a process equals another of the same combination (model, template, entity, period, data type,
// version), as one built by buildReportProcessCombination or the constructor with those ids, whose template, entity, period,
// data type and version ids it gives; the source (process quote) set on it is kept.
package kd.epm.eb.common.reportprocess.entity.domain;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;

public class ReportProcess implements Cloneable, java.io.Serializable {

    @Override
    public ReportProcess clone() throws CloneNotSupportedException {
        return (ReportProcess) super.clone();
    }

    private DynamicObject record;

    public ReportProcess() {
    }

    private Long refId(String field) {
        Object v = record == null ? null : record.get(field);
        return v instanceof DynamicObject ? Long.valueOf(((DynamicObject) v).getLong("id")) : v instanceof Number ? Long.valueOf(((Number) v).longValue()) : null;
    }

    private String refName(String field) {
        Object v = record == null ? null : record.get(field);
        return v instanceof DynamicObject ? ((DynamicObject) v).getString("name") : null;
    }

    private Long[] ids;

    public ReportProcess(Long modelId, Object templateId, Object orgId, Object periodId, Object dataTypeId, Object versionId) {
        ids = new Long[] {modelId, toLong(templateId), toLong(orgId), toLong(periodId), toLong(dataTypeId), toLong(versionId)};
    }

    private static Long toLong(Object id) {
        return id == null ? null : id instanceof Number ? Long.valueOf(((Number) id).longValue()) : Long.valueOf(id.toString());
    }

    private java.util.List<Long> combination() {
        return java.util.Arrays.asList(ids != null ? ids : new Long[] {refId("model"), refId("template"), refId("entity"),
                refId("period"), refId("datatype"), refId("version")});
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ReportProcess && combination().equals(((ReportProcess) o).combination());
    }

    @Override
    public int hashCode() {
        return combination().hashCode();
    }

    public Long getEntityId() {
        return combination().get(2);
    }

    public Long getTemplateId() {
        return combination().get(1);
    }

    public String getStatus() {
        return record == null ? null : record.getString("status");
    }

    public Long getId() {
        return refId("id");
    }

    public void setApproveBillId(Object billId) {
    }

    private ReportProcessQuote processQuote;

    public void setProcessQuote(ReportProcessQuote reportProcessQuote) {
        this.processQuote = reportProcessQuote;
    }

    public Long getApproveBillId() {
        return null;
    }

    public Long getPeriodId() {
        return combination().get(3);
    }

    public Long getDataTypeId() {
        return combination().get(4);
    }

    public Long getVersionId() {
        return combination().get(5);
    }

    public static ReportProcess createProcessFromDynamicObjectV2(DynamicObject dynamicObject) {
        ReportProcess process = new ReportProcess();
        process.record = dynamicObject;
        return dynamicObject == null ? null : process;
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
        return processQuote;
    }

    public String getEntityName() {
        return refName("entity");
    }

    public String getEntityNumber() {
        return record != null && record.get("entity") instanceof DynamicObject ? record.getDynamicObject("entity").getString("number") : null;
    }

    public boolean isReadOnly() {
        return false;
    }

    public String getTemplateName() {
        return refName("template");
    }

    public static ReportProcess buildReportProcessCombination(Object modelId, Long templateId, Object budgetOrgId, Object periodId, Object dataTypeId, Object versionId) {
        return new ReportProcess(toLong(modelId), templateId, budgetOrgId, periodId, dataTypeId, versionId);
    }
}

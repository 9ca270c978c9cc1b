// Stand-in, not the real class: only what this project calls, with plain defaults; keeps what is set (constructor
// arguments in the callers' order: template, entity, entity view, report process, task process, ...), Serializable.
package kd.epm.eb.spread.report.excel.entity.request;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;

public class ReportExportDataRequest implements java.io.Serializable {

    private Long templateId, entityId, entityViewId, processId, reportProcessId, modelId, schemeId, periodId, dataTypeId,
            versionId, dataSetId, exportTimeout;
    private Object processType, exportTypeEnum, userId, formId, dataUnit;
    private Boolean divideCell;
    private boolean includePageDim, exportData, showEmptyRow, showEmptyCol, showDimNumber, showDimName, showDimNameNumber,
            showDimSimNameNumber, showDimLongName, showDimLongNumber, showDimLongNameNumber, showSimName;
    private Map defaultDimMemberMap;
    private String fileName, sheetName;
    private List filterMemberList;
    private Set exportByOrgTemplateIdSet;
    private RangeEnum exportByOrgRange;
    private int maxExportSize, maxExportFloatRowSize;

    private void init(Long templateId, Long entityId, Long entityViewId, Long processId, Long reportProcessId,
            Object processType, Long modelId, Boolean divideCell, boolean includePageDim, Map defaultDimMemberMap,
            Object fileName, Object sheetName, Object exportTypeEnum, boolean exportData) {
        this.templateId = templateId;
        this.entityId = entityId;
        this.entityViewId = entityViewId;
        this.processId = processId;
        this.reportProcessId = reportProcessId;
        this.processType = processType;
        this.modelId = modelId;
        this.divideCell = divideCell;
        this.includePageDim = includePageDim;
        this.defaultDimMemberMap = defaultDimMemberMap;
        this.fileName = (String) fileName;
        this.sheetName = (String) sheetName;
        this.exportTypeEnum = exportTypeEnum;
        this.exportData = exportData;
    }

    public ReportExportDataRequest(Long templateId, Long entityId, Long entityViewId, Long processId, Long reportProcessId, Object processType, Long modelId, Boolean isDivideCell, Boolean isIncludePageDim, Map defaultDimMemberMap, String fileName, String sheetName, Object exportTypeEnum, boolean exportData) {
        init(templateId, entityId, entityViewId, processId, reportProcessId, processType, modelId, isDivideCell,
                Boolean.TRUE.equals(isIncludePageDim), defaultDimMemberMap, fileName, sheetName, exportTypeEnum, exportData);
    }

    public ReportExportDataRequest() {
    }

    public ReportExportDataRequest(long templateId, long entityId, long orgViewId, long reportProcessId, long taskProcessId, Object processType, Long modelId, boolean divideCell, boolean includePageDim, Map pageDimMemberMap, String fileName, String sheetName, Object exportTypeEnum, boolean exportData) {
        init(templateId, entityId, orgViewId, reportProcessId, taskProcessId, processType, modelId, divideCell,
                includePageDim, pageDimMemberMap, fileName, sheetName, exportTypeEnum, exportData);
    }

    public ReportExportDataRequest(long templateId, long entityId, Long orgView, Long selectedProcess, long taskProcessId, Object processType, Long modelId, boolean divideCell, boolean includePageDim, Map pageDimMemberMap, Object fileName, Object sheetName, Object exportType, boolean exportData) {
        init(templateId, entityId, orgView, selectedProcess, taskProcessId, processType, modelId, divideCell, includePageDim,
                pageDimMemberMap, fileName, sheetName, exportType, exportData);
    }

    public ReportExportDataRequest(Long templateId, Long currentOrgId, Long orgViewId, Long reportProcessId, Long processId, Object processTypeEnum, Long modelId, boolean divideCell, boolean includePageDim, Map defaultDimMemberMap, Integer dataUnit, String excelFileName, String excelSheetName, Object exportTypeEnum, boolean flag, boolean exportData) {
        init(templateId, currentOrgId, orgViewId, reportProcessId, processId, processTypeEnum, modelId, divideCell,
                includePageDim, defaultDimMemberMap, excelFileName, excelSheetName, exportTypeEnum, exportData);
        this.dataUnit = dataUnit;
    }

    public ReportExportDataRequest(long templateId, Long entityId, Long entityViewId, Long processId, long reportProcessId, Object processType, long modelId, boolean divideCell, boolean includePageDim, Map pageDimMemberMap, String fileName, String sheetName, Object exportTypeEnum, boolean exportData) {
        init(templateId, entityId, entityViewId, processId, reportProcessId, processType, modelId, divideCell, includePageDim,
                pageDimMemberMap, fileName, sheetName, exportTypeEnum, exportData);
    }

    public void setFilterMemberList(List reportFilter) {
        this.filterMemberList = reportFilter;
    }

    public void setProcessType(Object processType) {
        this.processType = processType;
    }

    public void setExportTypeEnum(Object exportTypeEnum) {
        this.exportTypeEnum = exportTypeEnum;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setExportByOrgTemplateIdSet(Set templateIdSet) {
        this.exportByOrgTemplateIdSet = templateIdSet;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public void setUserId(Object userId) {
        this.userId = userId;
    }

    public void setExportByOrgRange(RangeEnum rangeByVal) {
        this.exportByOrgRange = rangeByVal;
    }

    public void setFormId(Object bizEntityNumber) {
        this.formId = bizEntityNumber;
    }

    public String getSheetName() {
        return sheetName;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public ProcessTypeEnum getProcessType() {
        return (ProcessTypeEnum) processType;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public Object getProcessId() {
        return processId;
    }

    public Long getEntityViewId() {
        return entityViewId;
    }

    public ReportExportTypeEnum getExportTypeEnum() {
        return (ReportExportTypeEnum) exportTypeEnum;
    }

    public Map<String, String> getDefaultDimMemberMap() {
        return (Map<String, String>) defaultDimMemberMap;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public boolean isExportData() {
        return exportData;
    }

    public List<Map<String, List<MemberCondition>>> getFilterMemberList() {
        return (List<Map<String, List<MemberCondition>>>) filterMemberList;
    }

    public String getFileName() {
        return fileName;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setProcessId(Object id) {
        this.processId = id == null ? null : Long.valueOf(id.toString());
    }

    public void setReportProcessId(Object reportProcessId) {
        this.reportProcessId = reportProcessId == null ? null : Long.valueOf(reportProcessId.toString());
    }

    public void setDefaultDimMemberMap(Map dimMemberNumberMap) {
        this.defaultDimMemberMap = dimMemberNumberMap;
    }

    public void setExportData(Object exportData) {
        this.exportData = Boolean.TRUE.equals(exportData);
    }

    public void setEntityViewId(Object entityViewId) {
        this.entityViewId = entityViewId == null ? null : Long.valueOf(entityViewId.toString());
    }

    public void setEntityId(Object id) {
        this.entityId = id == null ? null : Long.valueOf(id.toString());
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public void setSheetName(Object sheetName) {
        this.sheetName = (String) sheetName;
    }

    public RangeEnum getExportByOrgRange() {
        return exportByOrgRange;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public Set<Long> getExportByOrgTemplateIdSet() {
        return (Set<Long>) exportByOrgTemplateIdSet;
    }

    public boolean getIncludePageDim() {
        return includePageDim;
    }

    public Object getDataUnit() {
        return dataUnit;
    }

    public Boolean getDivideCell() {
        return divideCell;
    }

    public boolean isRemoveRange() {
        return false;
    }

    public boolean isShowDimName() {
        return showDimName;
    }

    public boolean isShowDimNumber() {
        return showDimNumber;
    }

    public boolean isShowDimNameNumber() {
        return showDimNameNumber;
    }

    public boolean isShowDimSimNameNumber() {
        return showDimSimNameNumber;
    }

    public boolean isShowDimLongNumber() {
        return showDimLongNumber;
    }

    public boolean isShowDimLongName() {
        return showDimLongName;
    }

    public boolean isShowDimLongNameNumber() {
        return showDimLongNameNumber;
    }

    public boolean isShowSimName() {
        return showSimName;
    }

    public boolean isShowEmptyRow() {
        return showEmptyRow;
    }

    public boolean isShowEmptyCol() {
        return showEmptyCol;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public void setDataTypeId(long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public void setVersionId(long versionId) {
        this.versionId = versionId;
    }

    public boolean isOpenReport() {
        return false;
    }

    public void setShowEmptyRow(boolean showEmptyRow) {
        this.showEmptyRow = showEmptyRow;
    }

    public void setShowEmptyCol(boolean showEmptyCol) {
        this.showEmptyCol = showEmptyCol;
    }

    public void setShowDimNumber(Object showDimNumber) {
        this.showDimNumber = Boolean.TRUE.equals(showDimNumber);
    }

    public void setShowDimName(Object showDimName) {
        this.showDimName = Boolean.TRUE.equals(showDimName);
    }

    public void setShowDimNameNumber(Object showDimNameNumber) {
        this.showDimNameNumber = Boolean.TRUE.equals(showDimNameNumber);
    }

    public void setShowDimSimNameNumber(Object showDimSimNameNumber) {
        this.showDimSimNameNumber = Boolean.TRUE.equals(showDimSimNameNumber);
    }

    public void setShowDimLongName(Object showDimLongName) {
        this.showDimLongName = Boolean.TRUE.equals(showDimLongName);
    }

    public void setShowDimLongNumber(Object showDimLongNumber) {
        this.showDimLongNumber = Boolean.TRUE.equals(showDimLongNumber);
    }

    public void setShowDimLongNameNumber(Object showDimLongNameNumber) {
        this.showDimLongNameNumber = Boolean.TRUE.equals(showDimLongNameNumber);
    }

    public void setShowSimName(Object showSimName) {
        this.showSimName = Boolean.TRUE.equals(showSimName);
    }

    public void setMaxExportSize(int maxExportSize) {
        this.maxExportSize = maxExportSize;
    }

    public void setExportTimeout(int exportTimeout) {
        this.exportTimeout = (long) exportTimeout;
    }

    public void setMaxExportFloatRowSize(int maxExportFloatRowSize) {
        this.maxExportFloatRowSize = maxExportFloatRowSize;
    }

    public Object getFormId() {
        return formId;
    }

    public void setFileName(Object securityHeader) {
        this.fileName = (String) securityHeader;
    }

    public Long getExportTimeout() {
        return exportTimeout;
    }
}

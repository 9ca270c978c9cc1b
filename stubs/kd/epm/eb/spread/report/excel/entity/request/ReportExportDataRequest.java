// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.report.excel.entity.request;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;

public class ReportExportDataRequest {

    public ReportExportDataRequest(Long templateId, Long entityId, Long entityViewId, Long processId, Long reportProcessId, Object processType, Long modelId, Boolean isDivideCell, Boolean isIncludePageDim, Map defaultDimMemberMap, String fileName, String sheetName, Object object, boolean flag) {
    }

    public ReportExportDataRequest() {
    }

    public ReportExportDataRequest(long templateId, long entityId, long orgViewId, long reportProcessId, long taskProcessId, Object processType, Long modelId, boolean divideCell, boolean includePageDim, Map pageDimMemberMap, String name, String name2, Object exportTypeEnum, boolean exportData) {
    }

    public ReportExportDataRequest(long templateId, long entityId, Long orgView, Long selectedProcess, long taskProcessId, Object processType, Long modelId, boolean flag, boolean flag2, Map pageDimMemberMap, Object object, Object sheetName, Object exportType, boolean flag3) {
    }

    public ReportExportDataRequest(Long templateId, Long currentOrgId, Long orgViewId, Long reportProcessId, Long processId, Object processTypeEnum, Long modelId, boolean divideCell, boolean includePageDim, Map defaultDimMemberMap, Integer dataUnit, String excelFileName, String excelSheetName, Object exportTypeEnum, boolean flag, boolean exportData) {
    }

    public ReportExportDataRequest(long templateId, Long entityId, Long entityViewId, Long processId, long reportProcessId, Object processType, long modelId, boolean flag, boolean flag2, Map pageDimMemberMap, String fileName, String sheetName, Object object, boolean flag3) {
    }

    public void setFilterMemberList(List reportFilter) {
    }

    public void setProcessType(Object object) {
    }

    public void setExportTypeEnum(Object object) {
    }

    public void setModelId(Long modelId) {
    }

    public void setExportByOrgTemplateIdSet(Set templateIdSet) {
    }

    public void setSchemeId(Long schemeId) {
    }

    public void setPeriodId(Long periodId) {
    }

    public void setDataTypeId(Long dataTypeId) {
    }

    public void setVersionId(Long versionId) {
    }

    public void setDataSetId(Long dataSetId) {
    }

    public void setUserId(Object userId) {
    }

    public void setExportByOrgRange(RangeEnum rangeByVal) {
    }

    public void setFormId(Object bizEntityNumber) {
    }

    public String getSheetName() {
        return null;
    }

    public Long getTemplateId() {
        return null;
    }

    public Long getEntityId() {
        return null;
    }

    public ProcessTypeEnum getProcessType() {
        return null;
    }

    public Long getReportProcessId() {
        return null;
    }

    public Object getProcessId() {
        return null;
    }

    public Long getEntityViewId() {
        return null;
    }

    public ReportExportTypeEnum getExportTypeEnum() {
        return null;
    }

    public Map<String, String> getDefaultDimMemberMap() {
        return null;
    }

    public Long getPeriodId() {
        return null;
    }

    public boolean isExportData() {
        return false;
    }

    public List<Map<String, List<MemberCondition>>> getFilterMemberList() {
        return null;
    }

    public String getFileName() {
        return null;
    }

    public Long getModelId() {
        return null;
    }

    public Long getDataTypeId() {
        return null;
    }

    public Long getVersionId() {
        return null;
    }

    public Long getSchemeId() {
        return null;
    }

    public void setProcessId(Object id) {
    }

    public void setReportProcessId(Object reportProcessId) {
    }

    public void setDefaultDimMemberMap(Map dimMemberNumberMap) {
    }

    public void setExportData(Object exportData) {
    }

    public void setEntityViewId(Object entityViewId) {
    }

    public void setEntityId(Object id) {
    }

    public void setTemplateId(Long templateId) {
    }

    public void setSheetName(Object object) {
    }

    public RangeEnum getExportByOrgRange() {
        return null;
    }

    public Long getDataSetId() {
        return null;
    }

    public Set<Long> getExportByOrgTemplateIdSet() {
        return null;
    }

    public boolean getIncludePageDim() {
        return false;
    }

    public Object getDataUnit() {
        return null;
    }

    public Boolean getDivideCell() {
        return null;
    }

    public boolean isRemoveRange() {
        return false;
    }

    public boolean isShowDimName() {
        return false;
    }

    public boolean isShowDimNumber() {
        return false;
    }

    public boolean isShowDimNameNumber() {
        return false;
    }

    public boolean isShowDimSimNameNumber() {
        return false;
    }

    public boolean isShowDimLongNumber() {
        return false;
    }

    public boolean isShowDimLongName() {
        return false;
    }

    public boolean isShowDimLongNameNumber() {
        return false;
    }

    public boolean isShowSimName() {
        return false;
    }

    public boolean isShowEmptyRow() {
        return false;
    }

    public boolean isShowEmptyCol() {
        return false;
    }

    public void setPeriodId(long periodId) {
    }

    public void setDataTypeId(long dataTypeId) {
    }

    public void setVersionId(long versionId) {
    }

    public boolean isOpenReport() {
        return false;
    }

    public void setShowEmptyRow(boolean showEmptyRow) {
    }

    public void setShowEmptyCol(boolean showEmptyCol) {
    }

    public void setShowDimNumber(Object object) {
    }

    public void setShowDimName(Object object) {
    }

    public void setShowDimNameNumber(Object object) {
    }

    public void setShowDimSimNameNumber(Object object) {
    }

    public void setShowDimLongName(Object object) {
    }

    public void setShowDimLongNumber(Object object) {
    }

    public void setShowDimLongNameNumber(Object object) {
    }

    public void setShowSimName(Object object) {
    }

    public void setMaxExportSize(int value) {
    }

    public void setExportTimeout(int value) {
    }

    public void setMaxExportFloatRowSize(int value) {
    }

    public Object getFormId() {
        return null;
    }

    public void setFileName(Object securityHeader) {
    }

    public Long getExportTimeout() {
        return null;
    }
}

package kd.epm.eb.formplugin.report.excel.domain;

import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.report.excel.constants.ImportDataTypeEnum;
import kd.epm.eb.formplugin.report.excel.controller.BgmReportImportDataTask;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;

public class ImportBaseManager {

    public ImportBaseManager() {
    }

    public void setImportErrorManager(ImportErrorManager importErrorManager) {
    }

    public void setImportTypeEnum(ReportImportTypeEnum importType) {
    }

    public void setFormView(IFormView formView) {
    }

    public void setCurrentPeriodId(Long currentPeriodId) {
    }

    public void setCurrentDataTypeId(Long currentDataTypeId) {
    }

    public void setCurrentVersionId(Long currentVersionId) {
    }

    public void setCurrentEntityId(Long currentEntityId) {
    }

    public void setCurrentEntityViewId(Long currentEntityViewId) {
    }

    public void setModelId(Long modelId) {
    }

    public void setCurrentReportProcessId(Long processId) {
    }

    public void setTaskProcessId(Long taskProcessId) {
    }

    public void setCurrentTemplateNumber(String currentTemplateNumber) {
    }

    public void setCurrentDataUnit(String currentDataUnit) {
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
    }

    public void setSchemeId(Long schemeId) {
    }

    public void setSchemeAssignId(Long schemeAssignId) {
    }

    public void setSchemeBizRange(Long schemeBizRange) {
    }

    public void setProcessType(String processType) {
    }

    public void setBgmReportImportDataTask(BgmReportImportDataTask bgmReportImportDataTask) {
    }

    public void setMaxFileCount(int maxFileCount) {
    }

    public void setMaxSheetCount(int maxSheetCount) {
    }

    public void setMaxCellCount(int maxCellCount) {
    }

    public void setImportDataTypeEnum(ImportDataTypeEnum importDataTypeEnum) {
    }

    public int getMaxSheetCount() {
        return 0;
    }

    public int getTotalSheetCount() {
        return 0;
    }

    public void setTotalSheetCount(int totalSheetCount) {
    }

    public Object getImportErrorManager() {
        return null;
    }

    public ReportImportTypeEnum getImportTypeEnum() {
        return null;
    }

    public Object getMaxCellCount() {
        return null;
    }

    public Object getCurrentWorkBookIndex() {
        return null;
    }

    public int getGlobalSheetIndex() {
        return 0;
    }

    public void setGlobalSheetIndex(int value) {
    }

    public Long getCurrentEntityId() {
        return null;
    }

    public Long getModelId() {
        return null;
    }

    public ImportDataTypeEnum getImportDataTypeEnum() {
        return null;
    }

    public IFormView getFormView() {
        return null;
    }

    public Long getCurrentEntityViewId() {
        return null;
    }

    public String getCurrentDataUnit() {
        return null;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return null;
    }

    public String getCurrentTemplateNumber() {
        return null;
    }

    public Long getCurrentReportProcessId() {
        return null;
    }

    public Long getSchemeId() {
        return null;
    }

    public Long getSchemeBizRange() {
        return null;
    }

    public Long getCurrentDataTypeId() {
        return null;
    }

    public Long getCurrentVersionId() {
        return null;
    }

    public Long getCurrentPeriodId() {
        return null;
    }

    public String getProcessType() {
        return null;
    }

    public Object getTaskProcessId() {
        return null;
    }

    public int getImportProgress() {
        return 0;
    }

    public Object getBgmReportImportDataTask() {
        return null;
    }

    public void setImportFileCount(int value) {
    }

    public void setCurrentWorkBookIndex(int value) {
    }
}

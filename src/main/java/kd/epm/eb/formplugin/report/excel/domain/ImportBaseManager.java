/*
 * Holds the context of one report import as a plain bean that the import steps share: the error
 * collector, the form view, the model and the current report's period, data type, version, entity
 * and entity view, the template, data unit, scheme and process ids, the file, sheet and cell
 * limits, and counters over workbooks and sheets. Nothing is checked or derived; each getter
 * returns what the last matching setter stored, or null for an unset object field and 0 for an
 * unset int. The caller therefore has to set every value a later step reads before that step runs.
 */
package kd.epm.eb.formplugin.report.excel.domain;

import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.report.excel.constants.ImportDataTypeEnum;
import kd.epm.eb.formplugin.report.excel.controller.BgmReportImportDataTask;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;

public class ImportBaseManager {

    /**
     * Shared by every step that reads it through getImportErrorManager, so errors from all files
     * and sheets gather in one collector.
     */
    private ImportErrorManager importErrorManager;

    private ReportImportTypeEnum importTypeEnum;

    private IFormView formView;

    /**
     * The current report's dimension member ids; boxed Longs, so an unset one is null and unboxing
     * it throws NullPointerException.
     */
    private Long currentPeriodId;

    private Long currentDataTypeId;

    private Long currentVersionId;

    private Long currentEntityId;

    private Long currentEntityViewId;

    private Long modelId;

    private Long currentReportProcessId;

    private Long taskProcessId;

    private String currentTemplateNumber;

    private String currentDataUnit;

    /**
     * Model cache set by the caller and handed out as is; this class does not look anything up in
     * it.
     */
    private IModelCacheHelper modelCacheHelper;

    private Long schemeId;

    private Long schemeAssignId;

    private Long schemeBizRange;

    private String processType;

    private BgmReportImportDataTask bgmReportImportDataTask;

    /**
     * Limits kept as ints, 0 until set; this class only stores them.
     */
    private int maxFileCount;

    private int maxSheetCount;

    private int maxCellCount;

    private ImportDataTypeEnum importDataTypeEnum;

    /**
     * Counters that callers set and read back; nothing here increments them, so a caller that
     * moves to the next sheet or workbook must store the new value itself.
     */
    private int totalSheetCount;

    private int globalSheetIndex;

    private int importFileCount;

    private int currentWorkBookIndex;

    private int importProgress;

    /**
     * No-argument constructor; all state arrives through the setters.
     */
    public ImportBaseManager() {
    }

    public void setImportErrorManager(ImportErrorManager importErrorManager) {
        this.importErrorManager = importErrorManager;
    }

    public void setImportTypeEnum(ReportImportTypeEnum importType) {
        this.importTypeEnum = importType;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public void setCurrentPeriodId(Long currentPeriodId) {
        this.currentPeriodId = currentPeriodId;
    }

    public void setCurrentDataTypeId(Long currentDataTypeId) {
        this.currentDataTypeId = currentDataTypeId;
    }

    public void setCurrentVersionId(Long currentVersionId) {
        this.currentVersionId = currentVersionId;
    }

    public void setCurrentEntityId(Long currentEntityId) {
        this.currentEntityId = currentEntityId;
    }

    public void setCurrentEntityViewId(Long currentEntityViewId) {
        this.currentEntityViewId = currentEntityViewId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setCurrentReportProcessId(Long processId) {
        this.currentReportProcessId = processId;
    }

    public void setTaskProcessId(Long taskProcessId) {
        this.taskProcessId = taskProcessId;
    }

    public void setCurrentTemplateNumber(String currentTemplateNumber) {
        this.currentTemplateNumber = currentTemplateNumber;
    }

    public void setCurrentDataUnit(String currentDataUnit) {
        this.currentDataUnit = currentDataUnit;
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public void setSchemeAssignId(Long schemeAssignId) {
        this.schemeAssignId = schemeAssignId;
    }

    public void setSchemeBizRange(Long schemeBizRange) {
        this.schemeBizRange = schemeBizRange;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    /**
     * The task object is kept by reference, so any step can reach the same task object through
     * getBgmReportImportDataTask.
     */
    public void setBgmReportImportDataTask(BgmReportImportDataTask bgmReportImportDataTask) {
        this.bgmReportImportDataTask = bgmReportImportDataTask;
    }

    public void setMaxFileCount(int maxFileCount) {
        this.maxFileCount = maxFileCount;
    }

    public void setMaxSheetCount(int maxSheetCount) {
        this.maxSheetCount = maxSheetCount;
    }

    public void setMaxCellCount(int maxCellCount) {
        this.maxCellCount = maxCellCount;
    }

    public void setImportDataTypeEnum(ImportDataTypeEnum importDataTypeEnum) {
        this.importDataTypeEnum = importDataTypeEnum;
    }

    public int getMaxSheetCount() {
        return maxSheetCount;
    }

    public int getTotalSheetCount() {
        return totalSheetCount;
    }

    public void setTotalSheetCount(int totalSheetCount) {
        this.totalSheetCount = totalSheetCount;
    }

    /**
     * Returns the collector set earlier, or null if setImportErrorManager was never called.
     */
    public ImportErrorManager getImportErrorManager() {
        return importErrorManager;
    }

    public ReportImportTypeEnum getImportTypeEnum() {
        return importTypeEnum;
    }

    public int getMaxCellCount() {
        return maxCellCount;
    }

    public int getCurrentWorkBookIndex() {
        return currentWorkBookIndex;
    }

    public int getGlobalSheetIndex() {
        return globalSheetIndex;
    }

    /**
     * Overwrites the index outright; advancing it is up to the caller, e.g. reading 4 and storing
     * 5.
     */
    public void setGlobalSheetIndex(int value) {
        this.globalSheetIndex = value;
    }

    public Long getCurrentEntityId() {
        return currentEntityId;
    }

    public Long getModelId() {
        return modelId;
    }

    public ImportDataTypeEnum getImportDataTypeEnum() {
        return importDataTypeEnum;
    }

    public IFormView getFormView() {
        return formView;
    }

    public Long getCurrentEntityViewId() {
        return currentEntityViewId;
    }

    public String getCurrentDataUnit() {
        return currentDataUnit;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    public String getCurrentTemplateNumber() {
        return currentTemplateNumber;
    }

    public Long getCurrentReportProcessId() {
        return currentReportProcessId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public Long getSchemeBizRange() {
        return schemeBizRange;
    }

    public Long getCurrentDataTypeId() {
        return currentDataTypeId;
    }

    public Long getCurrentVersionId() {
        return currentVersionId;
    }

    public Long getCurrentPeriodId() {
        return currentPeriodId;
    }

    public String getProcessType() {
        return processType;
    }

    public Long getTaskProcessId() {
        return taskProcessId;
    }

    public int getImportProgress() {
        return importProgress;
    }

    public BgmReportImportDataTask getBgmReportImportDataTask() {
        return bgmReportImportDataTask;
    }

    public void setImportFileCount(int value) {
        this.importFileCount = value;
    }

    /**
     * Same pattern as the sheet index: the caller stores each new workbook index itself.
     */
    public void setCurrentWorkBookIndex(int value) {
        this.currentWorkBookIndex = value;
    }
}

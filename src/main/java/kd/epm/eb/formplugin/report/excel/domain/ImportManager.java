/*
 * Runs an import of one or more Excel workbooks and reports the outcome. The constructor gives the
 * shared ImportBaseManager a fresh ImportErrorManager and builds one ImportExcelManager per file.
 * Building stops once an error is recorded. execute checks the preconditions, runs each workbook
 * in list order and then turns the error state into an ImportExcelResult. If the page cache holds
 * errorFileId, afterImport writes status, message, error-file URL and progress to that
 * t_eb_exportfilelist row and clears its cache entry; it always reports progress 100.
 */
package kd.epm.eb.formplugin.report.excel.domain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.formplugin.report.excel.entity.ImportExcelFileInfo;
import kd.epm.eb.formplugin.report.excel.entity.ImportExcelResult;
import kd.epm.eb.formplugin.report.excel.entity.ReportImportDataErrorInfo;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ImportManager {

    private static final Log log = LogFactory.getLog(ImportManager.class);
    /**
     * Shared state passed to every ImportExcelManager: error manager, file count, process type,
     * ids and current workbook index.
     */
    private final ImportBaseManager importBaseManager;
    private final List<ImportExcelFileInfo> importExcelFileInfos;
    /**
     * One entry per file, in the order of importExcelFileInfos; it can be shorter than that list
     * when build stops early.
     */
    private final List<ImportExcelManager> importExcelManagers = new ArrayList<>(16);

    public ImportManager(List<ImportExcelFileInfo> importExcelFileInfos,ImportBaseManager importBaseManager) {
        this.importExcelFileInfos = importExcelFileInfos;
        this.importBaseManager = importBaseManager;
        // Installed before build(), because build() checks hasErrorInfo on this manager while
        // creating the per-file managers.
        this.importBaseManager.setImportErrorManager(new ImportErrorManager());
        build();
    }

    private void build() {
        // A null or empty list creates no managers and leaves the file count unset, so doImport
        // does nothing.
        if(CollectionUtils.isEmpty(importExcelFileInfos)){
            return;
        }
        // Set to the full list size, even if the loop below stops early.
        importBaseManager.setImportFileCount(importExcelFileInfos.size());
        for(ImportExcelFileInfo importExcelFileInfo : importExcelFileInfos){
            // Checked before each file, so an error recorded while constructing an earlier
            // ImportExcelManager stops any later ones from being built.
            if(importBaseManager.getImportErrorManager().hasErrorInfo()) {
                break;
            }
            importExcelManagers.add(new ImportExcelManager(importExcelFileInfo,importBaseManager));
        }
    }

    /**
     * afterImport runs even when the check fails, so a rejection still reaches the result and the
     * file-list row.
     */
    public ImportExcelResult execute(){
        // 导入前检查
        boolean isPass=beforeImport();
        // 导入数据
        if (isPass){
            doImport();
        }
        return afterImport();
    }


    private boolean beforeImport() {
        // 若前面发生异常，就停止导入
        if(importBaseManager.getImportErrorManager().hasErrorInfo()){
            return false;
        }
        if(Objects.equals(importBaseManager.getProcessType(), ProcessTypeEnum.REPORT.getNumber())) {
            // Report processes check the scheme's status flag; if no scheme row is found, the
            // import is allowed.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_rptscheme", "status",
                    new QFilter[]{new QFilter("id", "=", importBaseManager.getSchemeId())});
            if (dynamicObject != null) {
                boolean status = dynamicObject.getBoolean("status");
                if (!status) {
                    String errorInfo = ResManager.loadKDString("编制方案已被禁用或关闭，不允许导入数据。",
                            "BgmReportImportDataTask_003",
                            "epm-eb-formplugin",
                            new Object[0]);
                    importBaseManager.getImportErrorManager().addErrorInfo(errorInfo);
                    return false;
                }
            }
        }else {
            // For other process types, only single imports are checked: the task must be enabled
            // and at most one file may be given.
            if(importBaseManager.getImportTypeEnum() == ReportImportTypeEnum.IMPORT_SINGLE) {
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_taskprocess",
                        "task", new QFilter[]{new QFilter("id",
                                "=", importBaseManager.getTaskProcessId())});

                if (dynamicObject != null) {
                    boolean taskNotEnable = BgTaskExecuteHelper.isTaskNotEnable(dynamicObject.getLong("task"));
                    if (taskNotEnable) {
                        String errorInfo = ResManager.loadKDString("任务未启用，不允许导入数据。", "BgmReportImportDataTask_004", "epm-eb-formplugin", new Object[0]);
                        importBaseManager.getImportErrorManager().addErrorInfo(errorInfo);
                        return false;
                    }
                }

                // For example, two files under IMPORT_SINGLE are rejected before any workbook is
                // imported.
                if (importExcelFileInfos.size() > 1) {
                    String errorInfo = ResManager.loadKDString("不允许导入多个模板。", "BgmReportImportDataPlugin_05", "epm-eb-formplugin", new Object[0]);
                    importBaseManager.getImportErrorManager().addErrorInfo(errorInfo);
                    return false;
                }
            }
        }
        return true;
    }

    public void doImport() {
        int index = 0;
        for(ImportExcelManager importExcelManager : importExcelManagers){
            //导入excel
            importExcelManager.execute();
            // The index is stored after each workbook finishes, so after the loop it holds the
            // last workbook's position (for example 2 for three files).
            importBaseManager.setCurrentWorkBookIndex(index++);
        }
    }


    private ImportExcelResult afterImport() {

        ImportExcelResult result = new ImportExcelResult();
        Map<String, Object> returnDataMap = new HashMap<>(16);
        returnDataMap.put("success", true);
        IPageCache pageCache = importBaseManager.getFormView().getPageCache();
        String exportFileId = pageCache.get("errorFileId");
        // A recorded error message takes precedence: its first entry becomes errorMessage, and
        // error workbooks are then ignored.
        if(importBaseManager.getImportErrorManager().hasErrorInfo()){
            returnDataMap.put("success", false);
            returnDataMap.put("errorMessage", importBaseManager.getImportErrorManager().getImportDataErrorInfos().get(0).getErrorDesc());
        }else{
            Map<String, Workbook> errorWorkBookMap = importBaseManager.getImportErrorManager().getErrorWorkBookMap();
            // Error workbooks are keyed by name, and each output file is named key + "_" + the
            // localized file-name text.
            if(errorWorkBookMap.size() > 0){
                String url = "";
                String fileName = ResManager.loadKDString("导入数据-错误日志文件","BgmReportImportDataPlugin_12", "epm-eb-formplugin", new Object[0]);
                // More than one error workbook is bundled into a single zip; exactly one is
                // uploaded as it is.
                if(errorWorkBookMap.size() > 1) {
                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    ZipOutputStream zipOutputStream = new ZipOutputStream(outStream);
                    try {
                        POIExportCommand poiExportCommand = new POIExportCommand();
                        for(Map.Entry<String, Workbook> entry : errorWorkBookMap.entrySet()){
                            XSSFWorkbook xssfWorkbook = (XSSFWorkbook)entry.getValue();
                            poiExportCommand.zipWorkBook(zipOutputStream, xssfWorkbook, entry.getKey() + "_" + fileName);
                        }
                    } finally {
                        // Runs even if zipping throws, so whatever was written still gets
                        // uploaded. zipOutputStream must be closed before toByteArray so that the
                        // zip's closing entries are in the bytes. Closing the
                        // ByteArrayOutputStream first does not stop toByteArray from working.
                        try {
                            outStream.close();
                            zipOutputStream.close();
                            ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
                            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".zip", inStream,43200);
                            inStream.close();

                        } catch (IOException e) {
                            // On failure, url stays empty, which skips the URL update below.
                            log.error(e);
                        }
                    }
                }else{
                    // The map has exactly one entry here, so this loop runs once.
                    for(Map.Entry<String, Workbook> entry : errorWorkBookMap.entrySet()){
                        try {
                             url = ImportAndExportUtil.writeFile(entry.getValue(), entry.getKey() + "_" + fileName,43200);
                        } catch (IOException e) {
                            log.error(e);
                        }
                    }
                }

                // The URL and file name are saved only when a file-list row exists and the upload
                // produced a URL.
                if(StringUtils.isNotEmpty(exportFileId) && StringUtils.isNotBlank(url)){
                    DB.update(
                            BgBaseConstant.epm,
                            "update t_eb_exportfilelist set fmodifydate = ? ,fstatus = ? ,furl =? ,ffilename = ? where fid = ?",
                            new Object[] { TimeServiceHelper.now(), ExportFileStatusEnum.IMPORT_FAIL.getIndex(),url,fileName, IDUtils.toLong(exportFileId)});
                }
                returnDataMap.put("success", false);
                returnDataMap.put("errorMessage", ResManager.loadKDString("导入失败，详情查看错误日志。",
                        "BgmReportImportDataTask_4", "epm-eb-formplugin", new Object[] {}));
                result.setCode("failed");
                // Progress is set to 100% whenever error workbooks exist, without the exportFileId
                // check used above.
                DB.update(BgBaseConstant.epm,
                        "update t_eb_exportfilelist set fprogress = ?  where fid = ?",
                        new Object[]{"100%",IDUtils.toLong(exportFileId)});
            }
        }
        // True only when there is no error info and no error workbooks.
        boolean isSuccess = (boolean)returnDataMap.get("success");
        if(StringUtils.isNotEmpty(exportFileId)){
            if(isSuccess) {
                DB.update(BgBaseConstant.epm, "update t_eb_exportfilelist set fmodifydate = ? ,fstatus = ? where fid = ?",
                        new Object[]{TimeServiceHelper.now(), ExportFileStatusEnum.IMPORT_END.getIndex(), IDUtils.toLong(exportFileId)});
            }else{
                // On failure, this sets fstatus again, to the same IMPORT_FAIL value used above,
                // and adds the error message.
                DB.update(BgBaseConstant.epm, "update t_eb_exportfilelist set fmodifydate = ? ,fstatus = ? ,ferrormsg = ? where fid = ?",
                        new Object[]{TimeServiceHelper.now(), ExportFileStatusEnum.IMPORT_FAIL.getIndex(), returnDataMap.get("errorMessage"), IDUtils.toLong(exportFileId)});
            }
            // Removes the progress cache entry for this file id once its final status is written.
            Cache.get().remove("importprocess_" + exportFileId);
        }
        // Both values are read from the page cache; the URL uploaded above is not placed in this
        // map.
        returnDataMap.put("errorFileUrl", pageCache.get("errorFileUrl"));
        returnDataMap.put("errorFileId", pageCache.get("errorFileId"));
        result.setData(returnDataMap);
        // Reported for every outcome, including a failed check.
        importBaseManager.getBgmReportImportDataTask().feedBackProgress(100);
        return result;
    }


}
